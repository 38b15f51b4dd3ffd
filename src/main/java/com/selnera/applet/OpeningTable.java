package com.selnera.applet;

import com.selnera.chess.Board;

import java.util.Vector;

/**
 * A MoveTable which will automatically update itself with information
 * from the server
 */
public final class OpeningTable extends MoveTable {
    /**
     * A MoveFetcher object to retrieve the moves for a position
     */
    MoveFetcher fetcher;
    /**
     * These are the x offsets of the 11 columns. They must stay in step with
     * columnNames and the 11 returned by getColumnCount.
     */
    final int[] columnOffsets =
        {5,65,97,150,210,260,302,360,400,455,510};
    final String[] columnNames =
        {Messages.move,
         Messages.value,
         Messages.probability,
         Messages.count,
         Messages.percent,
         Messages.elo,
         Messages.performance,
         Messages.year,
         Messages.wins,
         Messages.draws,
         Messages.losses};
    private Vector entries;
    private OpeningViewer viewer;

    /**
     * Initializes the position of each column and the column headers
     */
    public OpeningTable(OpeningViewer viewer) {
        fetcher = new MoveFetcher();
        setColumnX(columnOffsets);
        setHeaders(columnNames);
        entries = new Vector();
        this.viewer = viewer;
    }

    /**
     * Add a row to the table
     */
    private void addRow(OpeningEntry row) {
        entries.addElement(row);
    }

    // Returns the data cell object in the specified row and column
    public final Object getCell(int row, int col) {

        // A row past the end gives an empty cell instead of an index error.
        if(row > getRowCount()-1) {
            return "";
        }

        switch(col) {
            case 0: return ((OpeningEntry)entries.elementAt(row)).move;
            case 1: return ((OpeningEntry)entries.elementAt(row)).value;
            // A value of "-" shows "-" here instead of a percentage.
            case 2: if(((OpeningEntry)entries.elementAt(row)).value.equals("-"))
                      return "-";
                    return (((OpeningEntry)entries.elementAt(row)).probability + "%");
            case 3: return String.valueOf(((OpeningEntry)entries.elementAt(row)).count);
            case 4: return (((OpeningEntry)entries.elementAt(row)).percent + "%");
            case 5: return String.valueOf(((OpeningEntry)entries.elementAt(row)).elo);
            case 6: return String.valueOf(((OpeningEntry)entries.elementAt(row)).performance);
            case 7: return String.valueOf(((OpeningEntry)entries.elementAt(row)).year);
            case 8: return String.valueOf(((OpeningEntry)entries.elementAt(row)).wins);
            case 9: return String.valueOf(((OpeningEntry)entries.elementAt(row)).draws);
            case 10: return String.valueOf(((OpeningEntry)entries.elementAt(row)).losses);
        }

        // Any column outside 0..10 shows "**".
        return "**";
    }

    // Returns the number of rows in the table
    public final int getRowCount() {
        return entries.size();
    }

    // Returns the number of columns in the table
    public final int getColumnCount() {

        // If there are no rows yet, there are no columns
        if(entries.size() == 0) return 0;

        return 11;
    }

    // highlight the selected row
    public final void onRowSelected(int row) {
        resetHighlights();
        setHighlighted(row,true);
        repaint();
    }

    // play the move of the double-clicked row
    public final void onRowDoubleClicked(int row) {
        int fromSquare = ((OpeningEntry)(entries.elementAt(row))).fromSquare;
        int toSquare = ((OpeningEntry)(entries.elementAt(row))).toSquare;
        viewer.handleSquareClick(fromSquare,toSquare,Board.EMPTY);
    }

    // erase the current move data
    private void clearRows()
    {
        entries.removeAllElements();
        clearHighlights();
        repaint();
    }

    // request the available moves for the current game position
    public final void showGame(Board game) {
        // remove existing moves
        clearRows();
        // Old rows are already cleared, so when kingsApart is false the table stays empty and
        // nothing is fetched.
        if(game.kingsApart() == false) return;
        fetcher.fetchMoves(viewer,game);
    }

    // called when a move list from the server has been obtained
    public final void loadRows(Vector openingLines) {
        clearRows();
        for(int i=0; i<openingLines.size(); i++) {
          String line = (String)openingLines.elementAt(i);
          // BEGIN and ERROR markers are skipped. END or ECO ends the move rows, and
          // showOpeningName reads the lines after ECO.
          if(line.equalsIgnoreCase("BEGIN")) {
              continue;
          }
          else if(line.equalsIgnoreCase("ERROR")) {
              continue;
          }
          else if(line.equalsIgnoreCase("END")) {
              break;
          }
          else if(line.equalsIgnoreCase("ECO")) {
              break;
          }

            OpeningEntry row = OpeningEntry.parse((String)openingLines.elementAt(i));
            
            // Lines that OpeningEntry.parse rejects with null are dropped.
            if(row != null) {
                addRow(row);
            }
        }

       // sort the moves by count, largest first
       sortByFrequency(entries);

        repaint();
    }

    /**
     * This is a selection sort by count, largest first, and it takes O(n²) time. The list
     * is first emptied into a copy and then refilled in order.
     */
    private static void sortByFrequency(Vector list) {
        Vector listCopy = new Vector();

        while(list.size() > 0) {
            listCopy.addElement(list.elementAt(0));
            list.removeElementAt(0);
        }

        while(listCopy.size() > 0) {
            OpeningEntry largestEntry =
                ((OpeningEntry)(listCopy.elementAt(0)));

            int largestCount = largestEntry.count;

            for(int i = 1; i < listCopy.size(); i++) {
                OpeningEntry entry =
                    ((OpeningEntry)(listCopy.elementAt(i)));
                // The strict > keeps the earlier entry on ties, so equal counts keep their received
                // order.
                if(entry.count > largestCount) {
                    largestEntry = entry;
                    largestCount = entry.count;
                }
            }

            list.addElement(largestEntry);
            listCopy.removeElement(largestEntry);
        }
    }
}
