package com.selnera.chess;

import java.util.Arrays;

/**
 * Reads and writes positions in the standard Forsyth-Edwards Notation, with
 * ranks split by '/' and fields by spaces. {@link Board#toFen()} writes the
 * different form that the probe URL carries.
 */
public final class Fen {

	/** The FEN letter of each piece constant; index 0 is the empty square. */
	private static final String LETTERS = " KQRBNPkqrbnp";

	private Fen() {
	}

	/**
	 * Creates the FEN of a position.
	 *
	 * @param board The position.
	 * @return The FEN, e.g. "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1".
	 */
	public static String format(Board board) {
		StringBuffer fen = new StringBuffer(90);
		for (int rank = 7; rank >= 0; rank--) {
			int empty = 0;
			for (int file = 0; file < 8; file++) {
				char piece = board.getPiece(rank * 8 + file);
				if (piece == Board.EMPTY) {
					empty++;
					continue;
				}
				if (empty > 0) fen.append(empty);
				empty = 0;
				fen.append(LETTERS.charAt(piece));
			}
			if (empty > 0) fen.append(empty);
			if (rank > 0) fen.append('/');
		}
		fen.append(board.isWhiteToMove() ? " w " : " b ");
		fen.append(board.castleRights());
		int enPassant = board.getEnPassantSquare();
		fen.append(' ').append(enPassant > 0 ? Squares.names[enPassant] : "-");
		fen.append(' ').append(board.getHalfMoveClock());
		fen.append(' ').append(board.getPlyCount() / 2 + 1);
		return fen.toString();
	}

	/**
	 * Sets a board to the position of a FEN and starts a new game there.
	 * Fields missing at the end take the values of a new game. Text that is
	 * not a FEN leaves the board as it was.
	 *
	 * @param text The FEN.
	 * @param board The board to be set.
	 */
	public static void parse(String text, Board board) {
		String[] fields = {"", "w", "-", "-", "0", "1"};
		String[] given = text.trim().split("\\s+");
		System.arraycopy(given, 0, fields, 0, Math.min(given.length, fields.length));
		Board position = new Board();

		String[] ranks = fields[0].split("/", -1);
		if (ranks.length != 8) return;
		for (int i = 0; i < 8; i++) {
			int square = (7 - i) * 8;
			int rankEnd = square + 8;
			for (int j = 0; j < ranks[i].length(); j++) {
				char c = ranks[i].charAt(j);
				if (c >= '1' && c <= '8') {
					square += c - '0';
					continue;
				}
				int piece = LETTERS.indexOf(c);
				if (piece < 1 || square >= rankEnd) return;
				position.setPiece(square++, (char) piece);
			}
			if (square != rankEnd) return;
		}

		if (!fields[1].equals("w") && !fields[1].equals("b")) return;
		boolean white = fields[1].equals("w");
		position.setWhiteToMove(white);

		if (!fields[2].matches("-|K?Q?k?q?")) return;
		position.setCastleRight(true, true, fields[2].indexOf('K') >= 0);
		position.setCastleRight(true, false, fields[2].indexOf('Q') >= 0);
		position.setCastleRight(false, true, fields[2].indexOf('k') >= 0);
		position.setCastleRight(false, false, fields[2].indexOf('q') >= 0);

		if (!fields[3].equals("-")) {
			int enPassant = Arrays.asList(Squares.names).indexOf(fields[3]);
			if (enPassant < 0) return;
			position.setEnPassantSquare(enPassant);
		}

		try {
			position.setHalfMoveClock(Integer.parseInt(fields[4]));
			position.setPlyCount((Integer.parseInt(fields[5]) - 1) * 2 + (white ? 0 : 1));
		} catch (NumberFormatException e) {
			return;
		}
		board.copyFrom(position);
	}
}
