package com.selnera.chess;

/**
 * Helpers for the piece codes stored on a board. Code 0 is an empty square,
 * codes 1 through 6 are the white king, queen, rook, bishop, knight and pawn,
 * and codes 7 through 12 are the black pieces in the same order.
 *
 * @see Board
 */
public final class PieceCodes {

	static {
		// The code of the same piece in the other colour.
		char opposite[] = new char[13];
		// Each colour swap adds or subtracts 6, e.g. white queen 2 maps to black queen 8; index 0
		// stays 0.
		opposite[1]  = 7;
		opposite[2]  = 8;
		opposite[3]  = 9;
		opposite[4]  = 10;
		opposite[5]  = 11;
		opposite[6]  = 12;
		opposite[7]  = 1;
		opposite[8]  = 2;
		opposite[9]  = 3;
		opposite[10] = 4;
		opposite[11] = 5;
		opposite[12] = 6;

		// The letter of each piece code.
		String letters[] = {"", "k", "q", "r", "b", "n", "p", "k", "q", "r", "b", "n", "p"};
	}

	private PieceCodes() {
		// Never called.
	}

	/**
	 * Returns true if the specified piece code represents a white piece.
	 *
	 * @param piece the piece code to test.
	 * @return true if the specified piece code represents a white piece.
	 */
	public static boolean isWhitePiece(char piece) {
		// Char is unsigned, so excluding 0 leaves exactly codes 1 through 6; the empty square
		// counts as neither colour.
		return piece != Board.EMPTY & piece <= Board.P;
	}

	/**
	 * Returns true if the specified piece code represents a black piece.
	 *
	 * @param piece the piece code to test.
	 * @return true if the specified piece code represents a black piece.
	 */
	public static boolean isBlackPiece(char piece) {
		// Every code of 7 or more counts as black, so this also returns false for the empty
		// square.
		return piece >= Board.K_BLACK;
	}
}
