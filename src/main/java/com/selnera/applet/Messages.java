package com.selnera.applet;

/**
 * This class stores the language specific messages. The labels are
 * filled with the messages of a specified language.
 */
public final class Messages {

    /** Label for the "Flip board" command. */
    public static String flipBoard;
	
    /** Label for the "Input FEN" command. */
    public static String inputFen;
	
    /** Label for the "Start position" command. */
    public static String startPosition;
	
    /** Label for the "Take back" command. */
    public static String takeBack;
	
    /** Label for a queen. */
    public static String queen;
	
    /** Label for a rook. */
    public static String rook;
	
    /** Label for a bishop. */
    public static String bishop;
	
    /** Label for a knight. */
    public static String knight;
	
    /** Label for the promotion prompt. */
    public static String promotionPrompt;
	
    /** Label for the OK button. */
    public static String ok;
	
    /** Letter for a king (move notation). */
    public static String letterKing;
	
    /** Letter for a queen (move notation). */
    public static String letterQueen;
	
    /** Letter for a rook (move notation). */
    public static String letterRook;
	
    /** Letter for a bishop (move notation). */
    public static String letterBishop;
	
    /** Letter for a knight (move notation). */
    public static String letterKnight;
	
    /** Letter for a pawn (move notation). */
    public static String letterPawn;
	
    /** The copyright notice. */
    public static String copyright;
	
    /** The web site. */
    public static String website;

    /** Table heading for a move. */
    public static String move;
	
    /** Table heading for the value of a move. */
    public static String value;
	
    /** Table heading for the probability of a move. */
    public static String probability;
	
    /** Table heading for the number of games. */
    public static String count;
	
    /** Table heading for the percentage. */
    public static String percent;
	
    /** Table heading for the Elo rating. */
    public static String elo;
	
    /** Table heading for the performance. */
    public static String performance;
	
    /** Table heading for the year. */
    public static String year;
	
    /** A game won. */
    public static String wins;
	
    /** A game drawn. */
    public static String draws;
	
    /** A game lost. */
    public static String losses;
	
	
    /**
     * Loads the German labels.
     */
    public static void loadGerman() {
        // Both load methods assign every field, so either call fully replaces the other language's
        // labels. Until one of them has run, every field stays null.
        flipBoard = "Brett drehen";
        inputFen = "FEN eingeben";
        startPosition = "Grundstellung";
        takeBack = "Zug zur\u00fcck";
        queen = "Dame";
        rook = "Turm";
        bishop = "L\u00e4ufer";
        knight = "Springer";
        promotionPrompt = "Bitte Umwandlungsfigur w\u00e4hlen";
        ok = "OK";
        // The German notation letters differ from the English ones for every piece but the king.
        // BookNotation keeps its own fixed letters and does not read these.
        letterKing = "K";
        letterQueen = "D";
        letterRook = "T";
        letterBishop = "L";
        letterKnight = "S";
        letterPawn = "B";
        copyright = "\u00a9 Max Mustermann 2005";
        website = "www.chessapp.example";
        move = "Zug";
        value = "Wert";
        probability = "Wahrsch.";
        count = "Anzahl";
        percent = "Proz.";
        elo = "Elo";
        performance = "Leistung";
        year = "Jahr";
        wins = "Gewinne";
        draws = "Remisen";
        losses = "Verluste";
    }
    
    
    /**
     * Loads the English labels.
     */
    public static void loadEnglish() {
        // Keep this list in step with loadGerman: a field assigned in only one method would keep
        // the other language's text after switching.
        flipBoard = "Flip board";
        inputFen = "Input FEN";
        startPosition = "Start position";
        takeBack = "Take back";
        queen = "Queen";
        rook = "Rook";
        bishop = "Bishop";
        knight = "Knight";
        promotionPrompt = "Please select promotion type";
        ok = "OK";
        letterKing = "K";
        letterQueen = "Q";
        letterRook = "R";
        letterBishop = "B";
        letterKnight = "N";
        letterPawn = "P";
        copyright = "\u00a9 Max Mustermann 2005";
        website = "www.chessapp.example";
        move= "Move";
        value = "Value";
        probability= "Prob.";
        count = "No.";
        percent = "Perc.";
        elo = "Elo";
        performance = "Perf.";
        year = "Year";
        wins = "Wins";
        draws = "Draws";
        losses = "Losses";
    }

}
