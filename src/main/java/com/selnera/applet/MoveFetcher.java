package com.selnera.applet;

import com.selnera.chess.Board;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This object is responsible for fetching moves from the server
 * given a board position. It will keep an internal cache that
 * stores previously 'hit' positions, to avoid unnecessary trips
 * to the server.
 *
 */
public final class MoveFetcher {

	/**
	 * Volatile so each fetch thread sees the counter as last incremented by the caller.
	 */
	private volatile int requestCounter;
	/**
	 * Hashtable is synchronized, so fetch threads can read and write it concurrently. Entries are
	 * never removed.
	 */
	private Hashtable cache;
	
	public MoveFetcher() {
		cache = new Hashtable();
	}
    
	/**
	 * Fetches the moves for a given board (as a FEN string) from the
	 * webserver and passes the resulting lines to the viewer.
	 * This method is done asynchroneously, which means that the method
	 * spawns a seperate thread.
     *
	 * Each request gets a sequence number. When the thread is done
	 * it compares its sequence number with the latest sequence number
	 * issued. If the two are not the same it will not pass the results
	 * to the viewer.
	 * 
	 * @param openingViewer
	 * @param currentBoard
	 */
	public final void fetchMoves(OpeningViewer openingViewer, final Board currentBoard) {
		// Increasing the internal counter of this object
		this.requestCounter++;
		Thread t = new Thread("getMoves") {
			// Only the thread holding the latest number passes its lines on at the end. The
			// number is read here, when fetchMoves is called, not when the thread starts running.
			private final int requestCounterContext = requestCounter;
			public final void run() {
				Vector moveRecords = new Vector();
				// Request the moves available given this position.
                String key = openingViewer.getProbeUrl() + currentBoard.toFen() + "_" + openingViewer.getSelectedBook() + "_" + openingViewer.getSelectedLanguage();
                // The key is also the URL fetched below, so a different book, language or position
                // never hits an older entry.
                String cacheData = (String)cache.get(key);
                if (cacheData != null) {
                	// Ah, it was in the cache!
                	try {
                		// Open a buffered reader to parse thru the cached lines
                		BufferedReader d = new BufferedReader(new StringReader(cacheData));                		
                		String inputLine = d.readLine();
                		while (inputLine != null) {
                		   moveRecords.addElement(inputLine); 
                		   inputLine = d.readLine();
                		}                	
                	}
                	catch (Exception e) {
                		// Oops, something went wrong; ah well
						moveRecords = new Vector();
						moveRecords.addElement("Error");
                	}
					// Before we write anything to the output, first make sure 
					// that no newer request has been issued;
					if (requestCounterContext == requestCounter) {
					   openingViewer.showOpeningName(moveRecords, currentBoard);
				    }
					// Done reading from cache, return;
					return;
                }
                // Lines are rejoined with "\n" so the cached copy splits back into the same lines
                // through readLine.
                String htmlPage = "";
				try	{	
		           URL shredderWalk = new URL(key);
		           InputStream stream = shredderWalk.openStream();
		           // Now read the data from the webpage;
		           BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		           String inputLine = in.readLine();
		           while (inputLine != null) {
		              moveRecords.addElement(inputLine); 
		              htmlPage += (inputLine + "\n");
		              inputLine = in.readLine();
		           }
		           in.close();
		           // Only a fully read page is cached; on an exception nothing is stored and the
		           // next request goes to the server again.
		           cache.put(key, htmlPage);
		        }
				catch	(Exception e) {
					// Oops, someone went wrong;
					moveRecords = new Vector();
					// On failure the partial lines are dropped and replaced by the single line
					// "Error".
					moveRecords.addElement("Error");
				}
				// Before we write anything to the output, first make sure 
				// that no newer request has been issued;
				if (requestCounterContext == requestCounter) {
				   openingViewer.showOpeningName(moveRecords, currentBoard);
			    }
			}
		};
		t.start();
	}
	
}
