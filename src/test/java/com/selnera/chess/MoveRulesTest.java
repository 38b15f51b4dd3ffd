/*
 * Checks MoveGenerator's legal moves and Board's make and undo for castling, en passant, promotion
 * and pins. board builds positions from FEN and fails at once if the FEN does not read back the
 * same; legal looks a move up by square names and returns null when no legal move matches, which
 * every assertNull case rests on.
 */
package com.selnera.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The legal moves and their undo, on the board that the viewer moves on. */
public class MoveRulesTest {

	public static Board board(String fen) {
		Board board = new Board();
		Fen.parse(fen, board);
		// The round trip makes a mistyped FEN fail here rather than show up as a wrong move
		// result.
		assertEquals(fen, Fen.format(board));
		return board;
	}

	static int square(String name) {
		// Squares.names is ordered by rank * 8 + file, so "e4" gives 28; an unknown name gives -1.
		return Arrays.asList(Squares.names).indexOf(name);
	}

	public static Move legal(Board board, String from, String to, char promotion) {
		return MoveGenerator.generateLegalMoves(board).findMove(square(from), square(to), promotion);
	}

	/**
	 * Each move is one string of from and to names, e.g. "e2e4"; no promotion piece is given, so a
	 * pawn move to the last rank finds no move and assertNotNull fails.
	 */
	static Board play(Board board, String... moves) {
		for (String m : moves) {
			Move move = legal(board, m.substring(0, 2), m.substring(2), Board.EMPTY);
			assertNotNull(m, move);
			board.makeMove(move);
		}
		return board;
	}

	@Test
	public void castlingNeedsRightsAndNoCheckOnTheKingsWay() {
		Board free = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
		assertNotNull(legal(free, "e1", "g1", Board.EMPTY));
		assertNotNull(legal(free, "e1", "c1", Board.EMPTY));
		// through check: f1 and d8 attacked
		assertNull(legal(board("5r1k/8/8/8/8/8/8/R3K2R w KQ - 0 1"), "e1", "g1", Board.EMPTY));
		assertNotNull(legal(board("5r1k/8/8/8/8/8/8/R3K2R w KQ - 0 1"), "e1", "c1", Board.EMPTY));
		assertNull(legal(board("r3k2r/8/8/8/8/8/8/3RK3 b kq - 0 1"), "e8", "c8", Board.EMPTY));
		assertNotNull(legal(board("r3k2r/8/8/8/8/8/8/3RK3 b kq - 0 1"), "e8", "g8", Board.EMPTY));
		// out of check, and into it
		Board checked = board("4r2k/8/8/8/8/8/8/R3K2R w KQ - 0 1");
		assertNull(legal(checked, "e1", "g1", Board.EMPTY));
		assertNull(legal(checked, "e1", "c1", Board.EMPTY));
		// The rook on g8 attacks g1, so castling short would end in check.
		assertNull(legal(board("6rk/8/8/8/8/8/8/R3K2R w KQ - 0 1"), "e1", "g1", Board.EMPTY));
		// after the king or a rook moved, even when back home
		Board kingMoved = play(board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"), "e1f1", "e8f8", "f1e1", "f8e8");
		assertNull(legal(kingMoved, "e1", "g1", Board.EMPTY));
		assertNull(legal(kingMoved, "e1", "c1", Board.EMPTY));
		// Moving h1 and back drops white's short right and a8 and back drops black's long right,
		// though each rook is home again; the FEN keeps only Qk, with a clock of 4.
		Board rookMoved = play(board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1"), "h1h2", "a8a7", "h2h1", "a7a8");
		assertNull(legal(rookMoved, "e1", "g1", Board.EMPTY));
		assertNotNull(legal(rookMoved, "e1", "c1", Board.EMPTY));
		assertNull(legal(rookMoved, "e8", "c8", Board.EMPTY));
		assertEquals("r3k2r/8/8/8/8/8/8/R3K2R w Qk - 4 3", Fen.format(rookMoved));
	}

	@Test
	public void enPassantOnlyRightAfterTheDoubleStep() {
		// d7d5 lands beside the pawn on e5 and sets d6 as the en passant square.
		Board board = play(board("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1"), "d7d5");
		assertEquals("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", Fen.format(board));
		Move capture = legal(board, "e5", "d6", Board.EMPTY);
		assertTrue(capture.enPassant);
		board.makeMove(capture);
		assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 2", Fen.format(board));

		// With a move by each side in between, the capture on d6 is gone.
		Board late = play(board("4k3/3p4/8/4P3/8/8/8/4K2R b - - 0 1"), "d7d5", "h1h2", "e8d8");
		assertNull(legal(late, "e5", "d6", Board.EMPTY));

		Board black = play(board("4k3/8/8/8/4p3/8/3P4/4K3 w - - 0 1"), "d2d4");
		black.makeMove(legal(black, "e4", "d3", Board.EMPTY));
		assertEquals("4k3/8/8/8/8/3p4/8/4K3 w - - 0 2", Fen.format(black));
	}

	@Test
	public void aPawnOnTheLastRankPromotesToEachOfFourPieces() {
		Board board = board("1r2k3/P7/8/8/8/8/8/4K3 w - - 0 1");
		assertNull(legal(board, "a7", "a8", Board.EMPTY));
		// The push to a8 and the capture on b8 both exist for each of the four pieces; king, pawn,
		// and a white piece for a black pawn match no move.
		char[] pieces = {Board.Q, Board.R, Board.B, Board.N};
		for (char piece : pieces) {
			assertNotNull(legal(board, "a7", "a8", piece));
			assertNotNull(legal(board, "a7", "b8", piece));
		}
		assertNull(legal(board, "a7", "a8", Board.K));
		assertNull(legal(board, "a7", "a8", Board.P));
		Board black = board("4k3/8/8/8/8/8/6p1/4K3 b - - 0 1");
		assertNotNull(legal(black, "g2", "g1", Board.N_BLACK));
		assertNull(legal(black, "g2", "g1", Board.N));
	}

	@Test
	public void aPinnedPieceMovesOnlyAlongThePin() {
		Board bishop = board("4k3/4r3/8/8/8/8/4B3/4K3 w - - 0 1");
		// The bishop on e2 is pinned on the e-file, where it can't move at all, so no legal move
		// starts from e2.
		for (Object move : MoveGenerator.generateLegalMoves(bishop)) {
			assertFalse(((Move) move).fromSquare == square("e2"));
		}
		Board rook = board("4k3/4r3/8/8/8/8/4R3/4K3 w - - 0 1");
		// The pinned rook can still move along the pin and take the rook on e7, but not leave the
		// file.
		assertNotNull(legal(rook, "e2", "e7", Board.EMPTY));
		assertNull(legal(rook, "e2", "d2", Board.EMPTY));
	}

	@Test
	public void undoRestoresThePositionExactly() {
		// Each move changes more than one square or right: both castlings, en passant for each
		// side, a capturing promotion and a rook capture that ends castling rights on both sides.
		String[][] cases = {
			{"r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 3 9", "e1g1"},
			{"r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 3 9", "e8c8"},
			{"4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 2", "e5d6"},
			{"4k3/8/8/8/3Pp3/8/8/4K3 b - d3 0 2", "e4d3"},
			{"1r2k3/P7/8/8/8/8/8/4K3 w - - 5 40", "a7b8"},
			{"r3k3/8/8/8/8/8/8/R3K3 w Qq - 7 20", "a1a8"},
		};
		for (String[] c : cases) {
			Board board = board(c[0]);
			// Both the standard FEN and the probe form from toFen must match after undo.
			String probeForm = board.toFen();
			// Only a7b8 needs a promotion piece, and a rook is chosen.
			Move move = legal(board, c[1].substring(0, 2), c[1].substring(2), c[1].equals("a7b8") ? Board.R : Board.EMPTY);
			board.makeMove(move);
			board.undoMove();
			assertEquals(c[1], c[0], Fen.format(board));
			assertEquals(probeForm, board.toFen());
		}
	}
}
