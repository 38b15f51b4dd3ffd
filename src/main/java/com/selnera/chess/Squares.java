package com.selnera.chess;

/**
 * Names and edge tests of the squares. Index = rank * 8 + file, so 0 is a1
 * and 63 is h8.
 */
public final class Squares {

	/** The square names by index. */
	public static final String[] names = new String[64];

	static {
		for (int i = 0; i < 64; i++) {
			names[i] = "" + (char) ('a' + (i & 7)) + (char) ('1' + i / 8);
		}
	}

	private Squares() {
	}

	public static boolean isFileA(int square) {
		return (square & 7) == 0;
	}

	public static boolean isFileH(int square) {
		return (square & 7) == 7;
	}

	public static boolean isRank1(int square) {
		return square / 8 == 0;
	}

	public static boolean isRank8(int square) {
		return square / 8 == 7;
	}
}
