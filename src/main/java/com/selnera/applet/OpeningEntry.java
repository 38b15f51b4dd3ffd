/*
 * Holds one move line of an opening walk as immutable typed fields. parse splits the line on '#'
 * with StringUtils.split and converts each field, returning null only for a null line or one
 * shorter than two characters.
 */
package com.selnera.applet;

public final class OpeningEntry {

	public final String  move;
	public final int     fromSquare;
	public final int     toSquare;
	public final String  value;
	public final double  probability;
	public final int     count;
	public final double  percent;
	public final int     elo;
	public final int     performance; 
	public final int     year;
	public final int     wins;
	public final int     draws;
	public final int     losses;
	
	/**
	 * The fourth field is taken in line order but not kept.
	 */
	private OpeningEntry(String _move, int _fromSquare, int _toSquare, int _unused, String _value, double _probability, int _count, double _percent,
	             int _elo, int _performance, int _year, int _wins, int _draws, int _losses) {
     
        // The move is stored after OpeningViewer.translatePieces, not as read from the line.
        move            = OpeningViewer.translatePieces(_move);
        fromSquare      = _fromSquare; 
        toSquare        = _toSquare;
        value           = _value;
        probability     = _probability;
        count           = _count;
        percent         = _percent;
        elo             = _elo;
        performance     = _performance; 
        year            = _year;
        wins            = _wins;
        draws           = _draws;
        losses          = _losses; 
	}
	
	public static OpeningEntry parse(String line) {
		if ((line != null) && (line.length() >= 2)) {
		     // Format of an opening walk line, one field per column of the table but for the
		     // squares and the unused fourth field:
		     // [move]#[fromSquare]#[toSquare]#[unused]#[value]#[probability]#[count]#
		     // [percent]#[elo]#[performance]#[year]#[wins]#[draws]#[losses]
			 String[] tokens = StringUtils.split(line, "#");
			 // The indexes below need at least 14 '#'-separated fields in the line.
			 String move            = tokens[0];
			 // Integer.parseInt and Double.valueOf throw NumberFormatException on a non-numeric
			 // field; parse does not catch it, so the caller gets the exception rather than null.
			 int    fromSquare      = Integer.parseInt(tokens[1]);
			 int    toSquare        = Integer.parseInt(tokens[2]);
		     // Though dropped, the fourth field is still parsed and so must be an integer.
		     int    unused          = Integer.parseInt(tokens[3]);
		     String value           = tokens[4];
		     // Probability and percent arrive as tenths, so "523" becomes 52.3.
		     double probability     = Double.valueOf(tokens[5]).doubleValue() / 10;
		     int    count           = Integer.parseInt(tokens[6]);
		     double percent         = Double.valueOf(tokens[7]).doubleValue() / 10;
		     int    elo             = Integer.parseInt(tokens[8]);
		     int    performance     = Integer.parseInt(tokens[9]); 
		     int    year            = Integer.parseInt(tokens[10]);
		     int    wins            = Integer.parseInt(tokens[11]);
		     int    draws           = Integer.parseInt(tokens[12]);
		     int    losses          = Integer.parseInt(tokens[13]); 
		     return new OpeningEntry(move, fromSquare, toSquare, unused, value, probability, count, percent,
		                             elo, performance, year, wins, draws, losses);		     
		}
		return null;
   }
}
