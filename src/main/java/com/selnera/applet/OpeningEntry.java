package com.selnera.applet;

/**
 * Immutable record of one opening line; every field is final and set only by parse.
 */
public final class OpeningEntry {

	public final String  openingName;
	public final int     whiteWins;
	public final int     blackWins;
	public final String  eco;
	public final double  popularity;
	public final int     mainMoveRank;
	public final double  performance;
	public final int     depth;
	public final int     plyCount; 
	public final int     averageRating;
	public final int     minRating;
	public final int     maxRating;
	public final int     yearFirstPlayed;
	
	private OpeningEntry(String _openingName, int _whiteWins, int _blackWins, int _draws, String _eco, double _popularity, int _mainMoveRank, double _performance,
	             int _depth, int _plyCount, int _averageRating, int _minRating, int _maxRating, int _yearFirstPlayed) {
     
        // The name is stored after OpeningViewer.translatePieces, not as read from the line.
        openingName     = OpeningViewer.translatePieces(_openingName);
        whiteWins       = _whiteWins; 
        blackWins       = _blackWins;
        eco             = _eco;
        popularity      = (_popularity);
        mainMoveRank    = _mainMoveRank;
        performance     = (_performance);
        depth           = _depth;
        plyCount        = _plyCount; 
        averageRating   = _averageRating;
        minRating       = _minRating;
        maxRating       = _maxRating;
        yearFirstPlayed = _yearFirstPlayed; 
	}
	
	/**
	 * Returns null only for a null line or one under 2 characters. Any other line needs at least
	 * 14 '#'-separated fields, or it throws ArrayIndexOutOfBoundsException; a non-numeric count
	 * throws NumberFormatException.
	 */
	public static OpeningEntry parse(String line) {
		if ((line != null) && (line.length() >= 2)) {
		     // Format of an opening walk line:
		     // [nameOpening]#[whiteWins]#[blackWins]#[draws]#[ECO]#[openingPopularity]#[mainMoveRank]#
		     // [mainmovePerformance]#[mainmoveOpeningDepth]#[mainmoveAveragePlycount]#[mainmoveAverageRating]#
		     // [mainmoveMinRating]#[mainMoveMaxRating]#[firstPlayedYear]                    		 
			 String[] tokens = StringUtils.split(line, "#");
			 String nameOpening     = tokens[0];
			 int    whiteWins       = Integer.parseInt(tokens[1]);
			 int    blackWins       = Integer.parseInt(tokens[2]);
		     int    draws           = Integer.parseInt(tokens[3]);
		     String eco             = tokens[4];
		     // Popularity and performance arrive as tenths, so "523" becomes 52.3.
		     double popularity      = Double.valueOf(tokens[5]).doubleValue() / 10;
		     int    mainMoveRank    = Integer.parseInt(tokens[6]);
		     double performance     = Double.valueOf(tokens[7]).doubleValue() / 10;
		     int    depth           = Integer.parseInt(tokens[8]);
		     int    plyCount        = Integer.parseInt(tokens[9]); 
		     int    averageRating   = Integer.parseInt(tokens[10]);
		     int    minRating       = Integer.parseInt(tokens[11]);
		     int    maxRating       = Integer.parseInt(tokens[12]);
		     int    firstPlayedYear = Integer.parseInt(tokens[13]); 
		     return new OpeningEntry(nameOpening, whiteWins, blackWins, draws, eco, popularity, mainMoveRank, performance,
		                             depth, plyCount, averageRating, minRating, maxRating, firstPlayedYear);		     
		}
		return null;
   }
}
