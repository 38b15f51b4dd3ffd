/*
 * Checks the text BookNotation gives for castling, piece moves that need a file, rank or full
 * square to tell them apart, captures, checks, en passant and promotions. Each case reads a
 * position from FEN, finds the legal move through MoveRulesTest, formats it and checks that
 * formatting left the board as it was.
 */
package com.selnera.book;

import static org.junit.Assert.assertEquals;

import com.selnera.chess.Board;
import com.selnera.chess.Fen;
import com.selnera.chess.MoveRulesTest;

import org.junit.Test;

/** The move list's notation of each kind of move. */
public class BookNotationTest {

	/**
	 * Any change formatMove leaves on the board makes the FEN written afterwards differ from the
	 * one read in, failing the case.
	 */
	static String format(String fen, String from, String to, char promotion) {
		Board board = MoveRulesTest.board(fen);
		String text = new BookNotation().formatMove(board, MoveRulesTest.legal(board, from, to, promotion));
		assertEquals("formatting leaves the position", fen, Fen.format(board));
		return text;
	}

	@Test
	public void castling() {
		assertEquals("O-O", format("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "e1", "g1", Board.EMPTY));
		assertEquals("O-O-O", format("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "e1", "c1", Board.EMPTY));
		assertEquals("O-O", format("r3k2r/8/8/8/8/8/8/R3K2R b KQkq - 0 1", "e8", "g8", Board.EMPTY));
		assertEquals("O-O-O+", format("r3k2r/8/8/8/8/8/8/R2K3R b kq - 0 1", "e8", "c8", Board.EMPTY));
	}

	@Test
	public void pieceMovesNameTheFileThenTheRankThenTheSquareWhenAnotherCouldMoveThere() {
		assertEquals("Nf3", format("4k3/8/8/8/8/8/8/1N2K1N1 w - - 0 1", "g1", "f3", Board.EMPTY));
		assertEquals("Nbd2", format("4k3/8/8/8/8/8/8/1N2KN2 w - - 0 1", "b1", "d2", Board.EMPTY));
		assertEquals("R1a3", format("4k3/8/8/R7/8/8/8/R3K3 w - - 0 1", "a1", "a3", Board.EMPTY));
		// Queens on a1, a5 and e1 all reach e5, so neither the file nor the rank alone picks out
		// a1 and the full square is written.
		assertEquals("Qa1e5", format("8/7k/8/Q7/8/8/7K/Q3Q3 w - - 0 1", "a1", "e5", Board.EMPTY));
		assertEquals("Rxd8+", format("3rk3/8/8/8/8/8/8/3RK3 w - - 0 1", "d1", "d8", Board.EMPTY));
	}

	@Test
	public void pawnMoves() {
		assertEquals("e4", format("4k3/8/8/8/8/8/4P3/4K3 w - - 0 1", "e2", "e4", Board.EMPTY));
		assertEquals("exd5", format("4k3/8/8/3p4/4P3/8/8/4K3 w - - 0 1", "e4", "d5", Board.EMPTY));
		assertEquals("exd6 e.p.", format("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1", "e5", "d6", Board.EMPTY));
		// The promoted piece follows in parentheses; a white piece constant is passed for a white
		// pawn and a black one for a black pawn.
		assertEquals("e8(Q)+", format("7k/4P3/8/8/8/8/8/4K3 w - - 0 1", "e7", "e8", Board.Q));
		assertEquals("e8(N)", format("7k/4P3/8/8/8/8/8/4K3 w - - 0 1", "e7", "e8", Board.N));
		assertEquals("bxa1(R)+", format("4k3/8/8/8/8/8/1p6/R3K3 b - - 0 1", "b2", "a1", Board.R_BLACK));
	}
}
