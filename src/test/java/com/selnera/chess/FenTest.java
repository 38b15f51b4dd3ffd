/*
 * Checks Fen.format on positions reached by legal moves and Fen.parse on good and bad text.
 * Parsing is expected to start a new game, so a take-back right after it changes nothing, and text
 * that is no FEN must leave the board and its earlier moves untouched.
 */
package com.selnera.chess;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The FEN field's text: written from the board and read back into it. */
public class FenTest {

	@Test
	public void formatsThePositionsOfAGame() {
		Board board = new Board();
		board.reset();
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", Fen.format(board));
		MoveRulesTest.play(board, "e2e4", "c7c5", "g1f3");
		// After g1f3 the half-move clock is 1 and the full-move number 2, since black now makes
		// its second move.
		assertEquals("rnbqkbnr/pp1ppppp/8/2p5/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", Fen.format(board));
		MoveRulesTest.play(board, "d7d5", "e4d5", "d8d5", "f1e2", "c5c4", "b2b4");
		// The double step b2b4 shows as the en passant square b3.
		assertEquals("rnb1kbnr/pp2pppp/8/3q4/1Pp5/5N2/P1PPBPPP/RNBQK2R b KQkq b3 0 5", Fen.format(board));
		MoveRulesTest.play(board, "e8d8", "e1g1");
		// Both kings have moved, so no castling right is left and the field is '-'.
		assertEquals("rnbk1bnr/pp2pppp/8/3q4/1Pp5/5N2/P1PPBPPP/RNBQ1RK1 b - - 2 6", Fen.format(board));
	}

	@Test
	public void parsesAFenIntoANewGame() {
		String[] fens = {
			"r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R w KQkq - 0 1",
			"rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R w KQ - 1 8",
			"8/8/8/8/k2Pp3/8/8/4K3 b - d3 0 12",
			"8/8/8/8/8/8/8/8 w - - 0 1",
		};
		for (String fen : fens) {
			Board board = new Board();
			board.reset();
			MoveRulesTest.play(board, "e2e4");
			Fen.parse(fen, board);
			assertEquals(fen, Fen.format(board));
			board.undoMove();
			assertEquals("take back reaches no move made before the FEN", fen, Fen.format(board));
		}
		Board board = new Board();
		// Outer spaces are trimmed and missing fields take new-game values, so "b" alone gives ply
		// count (1 - 1) * 2 + 1 = 1.
		Fen.parse("  4k3/8/8/8/8/8/8/4K2R   b  ", board);
		assertEquals("4k3/8/8/8/8/8/8/4K2R b - - 0 1", Fen.format(board));
		assertEquals(1, board.getPlyCount());
		// Index 7 is h1.
		assertEquals(Board.R, board.getPiece(7));
	}

	@Test
	public void textThatIsNoFenLeavesTheBoardAlone() {
		// Each text fails one check of Fen.parse: empty, a short rank, the digit 9, nine squares
		// in a rank, seven ranks, an unknown letter, then the side, castling, en passant and
		// number fields.
		String[] bad = {
			"",
			"   ",
			"rnbqkbnr/ppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
			"rnbqkbnr/pppppppp/9/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
			"rnbqkbnrr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
			"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP w KQkq - 0 1",
			"rnbqkbnr/ppppxppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1",
			"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR x KQkq - 0 1",
			"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KX - 0 1",
			"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq e9 0 1",
			"rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - zero 1",
		};
		Board board = new Board();
		board.reset();
		MoveRulesTest.play(board, "e2e4");
		String before = Fen.format(board);
		for (String text : bad) {
			Fen.parse(text, board);
			assertEquals(text, before, Fen.format(board));
		}
		// Undo still reaches the start, so the failed parses kept the game's history too.
		board.undoMove();
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", Fen.format(board));
	}
}
