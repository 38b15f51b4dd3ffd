/*
 * Builds the legal moves for the side to move on a Board in two stages. generatePseudoLegalMoves
 * scans all 64 squares and hands each of the mover's pieces to a pawn, knight-offset or
 * ray-sliding helper, and each helper appends Move objects to one shared MoveList.
 * removeIllegalMoves then makes each candidate on a board copy and drops the ones the board
 * reports illegal, plus castling moves whose start or crossed square is attacked. Squares are
 * indexed 0 to 63 with row = index / 8 and column = index & 7, so +8 is one row toward black's
 * side and ±1 is one column. isSquareAttacked treats the side to move as the attacker, so callers
 * must switch the side before asking whether their own king's squares are hit.
 */
package com.selnera.chess;

import java.util.Vector;

/**
 * Contains the methods necessary for generating the legal moves for a
 * position.
 *
 * @see Board
 * @see Move
 * @see MoveList
 */
public final class MoveGenerator extends MoveGeneratorBase {

	/**
	 * Adds each pawn move for the specified square to the specified move list.
	 *
	 * @param fromSquare the square that contains the piece to move.
	 * @param board the array of squares of the board containing the piece to move.
	 * @param white true if the piece at fromSquare is white, false if black.
	 * @param epSquare the target square of an en passant move, if possible.
	 * @param moves the move list to add the move to.
	 */
	private static void addPawnMoves(int fromSquare, char board[], boolean white, int epSquare, MoveList moves) {
		// Row 0 is white's back rank and row 7 is black's; for white, row 6 is the last step
		// before promotion.
		final int row = fromSquare / 8;

		if (white) {
			// A single push needs an empty square ahead. The double push is nested inside it, so a
			// pawn on row 1 cannot jump over a blocker on row 2.
			if (board[fromSquare + 8] == Board.EMPTY) {
				// Rows 1 to 5 push to a non-last rank. From row 6 the push lands on row 7 and
				// becomes four promotion moves instead; for example, 52 pushes to 60.
				if (row < 6) {
					moves.addAny(new Move(fromSquare, fromSquare + 8,
						board[fromSquare], board[fromSquare + 8], false,
						Board.EMPTY));

					// Only from the starting row, and only if the second square is also empty; for
					// example, 12 can reach both 20 and 28.
					if (row == 1 && board[fromSquare + 16] == Board.EMPTY) {
						moves.addAny(new Move(fromSquare, fromSquare + 16,
							board[fromSquare], board[fromSquare + 16], false,
							Board.EMPTY));
					}
				} else { // promotion to queen, rook, bishop and knight
					// Each promotion is a separate move that differs only in the last argument, so
					// one push yields four list entries.
					moves.addAny(new Move(fromSquare, fromSquare + 8,
						board[fromSquare], board[fromSquare + 8], false,
						Board.Q));
					moves.addAny(new Move(fromSquare, fromSquare + 8,
						board[fromSquare], board[fromSquare + 8], false,
						Board.R));
					moves.addAny(new Move(fromSquare, fromSquare + 8,
						board[fromSquare], board[fromSquare + 8], false,
						Board.B));
					moves.addAny(new Move(fromSquare, fromSquare + 8,
						board[fromSquare], board[fromSquare + 8], false,
						Board.N));
				}
			}

			// +7 is one row up and one column left, so a pawn on file A would wrap to file H of
			// the next row; the guard prevents that. Only a black piece gives a capture, so empty
			// squares and own pieces add nothing here.
			if (!Squares.isFileA(fromSquare) &&
					PieceCodes.isBlackPiece(board[fromSquare + 7])) {
				// Same promotion split as the push: a capture from row 6 yields four moves.
				if (row < 6) {
					moves.addAny(new Move(fromSquare, fromSquare + 7,
						board[fromSquare], board[fromSquare + 7], false,
						Board.EMPTY));
				} else {
					moves.addAny(new Move(fromSquare, fromSquare + 7,
						board[fromSquare], board[fromSquare + 7], false,
						Board.Q));
					moves.addAny(new Move(fromSquare, fromSquare + 7,
						board[fromSquare], board[fromSquare + 7], false,
						Board.R));
					moves.addAny(new Move(fromSquare, fromSquare + 7,
						board[fromSquare], board[fromSquare + 7], false,
						Board.B));
					moves.addAny(new Move(fromSquare, fromSquare + 7,
						board[fromSquare], board[fromSquare + 7], false,
						Board.N));
				}
			}

			// +9 is up and to the right; the file-H guard stops a wrap to file A.
			if (!Squares.isFileH(fromSquare) &&
					PieceCodes.isBlackPiece(board[fromSquare + 9])) {
				if (row < 6) {
					moves.addAny(new Move(fromSquare, fromSquare + 9,
						board[fromSquare], board[fromSquare + 9], false,
						Board.EMPTY));
				} else {
					moves.addAny(new Move(fromSquare, fromSquare + 9,
						board[fromSquare], board[fromSquare + 9], false,
						Board.Q));
					moves.addAny(new Move(fromSquare, fromSquare + 9,
						board[fromSquare], board[fromSquare + 9], false,
						Board.R));
					moves.addAny(new Move(fromSquare, fromSquare + 9,
						board[fromSquare], board[fromSquare + 9], false,
						Board.B));
					moves.addAny(new Move(fromSquare, fromSquare + 9,
						board[fromSquare], board[fromSquare + 9], false,
						Board.N));
				}
			}

			// An en passant square of 0 or below means none is available. The target square is
			// empty, so the captured piece is passed explicitly as a black pawn, and the true flag
			// marks the move as en passant.
			if (epSquare > 0) {
				// en passant captures a black pawn
				if (!Squares.isFileA(fromSquare) && fromSquare + 7 == epSquare) {
					moves.addAny(new Move(fromSquare, fromSquare + 7,
						board[fromSquare], Board.P_BLACK, true,
						Board.EMPTY));
				}

				if (!Squares.isFileH(fromSquare) && fromSquare + 9 == epSquare) {
					moves.addAny(new Move(fromSquare, fromSquare + 9,
						board[fromSquare], Board.P_BLACK, true,
						Board.EMPTY));
				}
			}
		} else {
			// Black mirrors white. Forward is -8, row 6 is the starting row and row 1 is the last
			// step before promotion, and promoted pieces use black codes.
			if (board[fromSquare - 8] == Board.EMPTY) {
				if (row > 1) {
					moves.addAny(new Move(fromSquare, fromSquare - 8,
						board[fromSquare], board[fromSquare - 8], false,
						Board.EMPTY));

					// For example, a black pawn on 52 can reach 44 and 36.
					if (row == 6 && board[fromSquare - 16] == Board.EMPTY) {
						moves.addAny(new Move(fromSquare, fromSquare - 16,
							board[fromSquare], board[fromSquare - 16], false,
							Board.EMPTY));
					}
				} else { // promotion to queen, rook, bishop and knight
					moves.addAny(new Move(fromSquare, fromSquare - 8,
						board[fromSquare], board[fromSquare - 8], false,
						Board.Q_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 8,
						board[fromSquare], board[fromSquare - 8], false,
						Board.R_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 8,
						board[fromSquare], board[fromSquare - 8], false,
						Board.B_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 8,
						board[fromSquare], board[fromSquare - 8], false,
						Board.N_BLACK));
				}
			}

			// -9 is down and left, guarded by file A; the -7 capture below is down and right,
			// guarded by file H.
			if (!Squares.isFileA(fromSquare) &&
					PieceCodes.isWhitePiece(board[fromSquare - 9])) {
				if (row > 1) {
					moves.addAny(new Move(fromSquare, fromSquare - 9,
						board[fromSquare], board[fromSquare - 9], false,
						Board.EMPTY));
				} else {
					moves.addAny(new Move(fromSquare, fromSquare - 9,
						board[fromSquare], board[fromSquare - 9], false,
						Board.Q_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 9,
						board[fromSquare], board[fromSquare - 9], false,
						Board.R_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 9,
						board[fromSquare], board[fromSquare - 9], false,
						Board.B_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 9,
						board[fromSquare], board[fromSquare - 9], false,
						Board.N_BLACK));
				}
			}

			if (!Squares.isFileH(fromSquare) &&
					PieceCodes.isWhitePiece(board[fromSquare - 7])) {
				if (row > 1) {
					moves.addAny(new Move(fromSquare, fromSquare - 7,
						board[fromSquare], board[fromSquare - 7], false,
						Board.EMPTY));
				} else {
					moves.addAny(new Move(fromSquare, fromSquare - 7,
						board[fromSquare], board[fromSquare - 7], false,
						Board.Q_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 7,
						board[fromSquare], board[fromSquare - 7], false,
						Board.R_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 7,
						board[fromSquare], board[fromSquare - 7], false,
						Board.B_BLACK));
					moves.addAny(new Move(fromSquare, fromSquare - 7,
						board[fromSquare], board[fromSquare - 7], false,
						Board.N_BLACK));
				}
			}

			// Black en passant targets the square -9 or -7 from the pawn and records a white pawn
			// as captured.
			if (epSquare > 0) {
				// en passant captures a white pawn
				if (!Squares.isFileA(fromSquare) && fromSquare - 9 == epSquare) {
					moves.addAny(new Move(fromSquare, fromSquare - 9,
						board[fromSquare], Board.P, true,
						Board.EMPTY));
				}

				if (!Squares.isFileH(fromSquare) && fromSquare - 7 == epSquare) {
					moves.addAny(new Move(fromSquare, fromSquare - 7,
						board[fromSquare], Board.P, true,
						Board.EMPTY));
				}
			}
		}
	}

	/**
	 * Adds one jump move given by a column and row offset. Column and row are checked separately
	 * instead of adding an index delta, because a raw delta wraps. A knight on 7 (column 7) with
	 * offset (+1, +2) would reach index 24 on file A, but here column 8 is rejected. The target
	 * must be empty or hold an enemy piece; an own piece yields nothing.
	 */
	private static void addOffsetMove(int fromSquare, int colOffset, int rowOffset,
			char board[], boolean white, MoveList moves) {
		final int col = (fromSquare & 7) + colOffset;
		final int row = fromSquare / 8 + rowOffset;

		if (col < 0 || col > 7 || row < 0 || row > 7) {
			return;
		}

		final int toSquare = row * 8 + col;

		if (board[toSquare] == Board.EMPTY) {
			moves.addAny(new Move(fromSquare, toSquare, board[fromSquare],
				board[toSquare], false, Board.EMPTY));
		} else if (white && PieceCodes.isBlackPiece(board[toSquare])) {
			moves.addAny(new Move(fromSquare, toSquare, board[fromSquare],
				board[toSquare], false, Board.EMPTY));
		} else if (!white && PieceCodes.isWhitePiece(board[toSquare])) {
			moves.addAny(new Move(fromSquare, toSquare, board[fromSquare],
				board[toSquare], false, Board.EMPTY));
		}
	}

	// Adds the move to toSquare if possible; returns true if the square was empty.
	private static boolean addSlideSquare(int fromSquare, int toSquare,
			char board[], boolean white, MoveList moves) {
		// Only an empty square returns true, and that is what keeps a ray going. A capture is
		// still added but returns false, and an own piece adds nothing and returns false, so
		// either one ends the ray.
		if (board[toSquare] == Board.EMPTY) {
			moves.addAny(new Move(fromSquare, toSquare, board[fromSquare],
				board[toSquare], false, Board.EMPTY));
			return true;
		} else if (white && PieceCodes.isBlackPiece(board[toSquare])) {
			moves.addAny(new Move(fromSquare, toSquare, board[fromSquare],
				board[toSquare], false, Board.EMPTY));
		} else if (!white && PieceCodes.isWhitePiece(board[toSquare])) {
			moves.addAny(new Move(fromSquare, toSquare, board[fromSquare],
				board[toSquare], false, Board.EMPTY));
		}

		return false;
	}

	/**
	 * Step i of a westward ray. The square already reached at step i is fromSquare - i; if it is
	 * on file A there is nothing further west, so the ray stops without reading the board. From
	 * 10, steps 0 and 1 reach 9 and 8, and step 2 stops because 8 is on file A.
	 */
	private static boolean slideWest(int fromSquare, int i, char board[], boolean white, MoveList moves) {
		if (Squares.isFileA(fromSquare - i)) return false;
		return addSlideSquare(fromSquare, fromSquare - 1 - i, board, white, moves);
	}

	/**
	 * Mirror of slideWest, with file H as the edge.
	 */
	private static boolean slideEast(int fromSquare, int i, char board[], boolean white, MoveList moves) {
		if (Squares.isFileH(fromSquare + i)) return false;
		return addSlideSquare(fromSquare, fromSquare + 1 + i, board, white, moves);
	}

	/**
	 * Vertical rays move 8 per step; the edge test uses the square reached so far, fromSquare - 8
	 * * i.
	 */
	private static boolean slideSouth(int fromSquare, int i, char board[], boolean white, MoveList moves) {
		if (Squares.isRank1(fromSquare - 8 * i)) return false;
		return addSlideSquare(fromSquare, fromSquare - 8 - 8 * i, board, white, moves);
	}

	private static boolean slideNorth(int fromSquare, int i, char board[], boolean white, MoveList moves) {
		if (Squares.isRank8(fromSquare + 8 * i)) return false;
		return addSlideSquare(fromSquare, fromSquare + 8 + 8 * i, board, white, moves);
	}

	/**
	 * Diagonal rays move 7 or 9 per step and must stop at either of two edges, because each step
	 * crosses both a row and a column. Northwest from 10 reaches 17 and then 24, and stops there
	 * because 24 is on file A.
	 */
	private static boolean slideNorthWest(int fromSquare, int i, char board[], boolean white, MoveList moves) {
		if (Squares.isRank8(fromSquare + 7 * i) || Squares.isFileA(fromSquare + 7 * i)) return false;
		return addSlideSquare(fromSquare, fromSquare + 7 + 7 * i, board, white, moves);
	}

	private static boolean slideNorthEast(int fromSquare, int i, char board[], boolean white, MoveList moves) {
		if (Squares.isRank8(fromSquare + 9 * i) || Squares.isFileH(fromSquare + 9 * i)) return false;
		return addSlideSquare(fromSquare, fromSquare + 9 + 9 * i, board, white, moves);
	}

	private static boolean slideSouthWest(int fromSquare, int i, char board[], boolean white, MoveList moves) {
		if (Squares.isRank1(fromSquare - 9 * i) || Squares.isFileA(fromSquare - 9 * i)) return false;
		return addSlideSquare(fromSquare, fromSquare - 9 - 9 * i, board, white, moves);
	}

	private static boolean slideSouthEast(int fromSquare, int i, char board[], boolean white, MoveList moves) {
		if (Squares.isRank1(fromSquare - 7 * i) || Squares.isFileH(fromSquare - 7 * i)) return false;
		return addSlideSquare(fromSquare, fromSquare - 7 - 7 * i, board, white, moves);
	}

	/**
	 * Holding the board's monitor keeps other code that synchronizes on the same board from
	 * changing it between generating and filtering. The returned list holds only moves that pass
	 * removeIllegalMoves, and it is empty when none do.
	 */
	public static MoveList generateLegalMoves(Board board) {
		synchronized (board) {
			MoveList moves = generatePseudoLegalMoves(board);
			removeIllegalMoves(moves, board);
			return moves;
		}
	}

	/**
	 * Produces every move allowed by piece movement for the side to move, without regard to
	 * leaving the own king attacked. Castling is added only on rights and empty squares; the
	 * attack tests are left to removeIllegalMoves.
	 */
	private static MoveList generatePseudoLegalMoves(Board board) {
		MoveList moves = new MoveList();
		char squares[] = board.getSquares();

		if (board.isWhiteToMove()) {
			// Squares whose code matches no case, which are empty squares and enemy pieces, fall
			// through the switch untouched.
			for (int i = 0; i < 64; i++) {
				switch (squares[i]) {
					case Board.K: // white king
						// The king calls each slide helper once with step 0 and ignores the
						// result, so it gets at most one square per direction.
						slideWest(i, 0, squares, true, moves);
						slideEast(i, 0, squares, true, moves);
						slideNorth(i, 0, squares, true, moves);
						slideSouth(i, 0, squares, true, moves);
						slideNorthWest(i, 0, squares, true, moves);
						slideNorthEast(i, 0, squares, true, moves);
						slideSouthWest(i, 0, squares, true, moves);
						slideSouthEast(i, 0, squares, true, moves);
						
						// Kingside castling needs the right, empty squares 5 and 6, the king on 4
						// and a white rook on 7. It is encoded as a plain king move from 4 to 6.
						if (
							board.canCastle(true, true) &&
							squares[5] == Board.EMPTY &&
							squares[6] == Board.EMPTY &&
							i == 4 &&
							squares[7] == Board.R
						) {
							moves.addAny(new Move(i, 6, squares[i], squares[6], false, Board.EMPTY));
						}

						// Queenside castling needs squares 1 to 3 empty and a white rook on 0, and
						// is encoded as a king move from 4 to 2.
						if (
							board.canCastle(true, false) &&
							squares[3] == Board.EMPTY &&
							squares[2] == Board.EMPTY &&
							squares[1] == Board.EMPTY &&
							i == 4 &&
							squares[0] == Board.R
						) {
							moves.addAny(new Move(i, 2, squares[i], squares[2], false, Board.EMPTY));
						}
						break;

					case Board.Q: { // white queen
						int j;
						// Each loop keeps stepping while the previous square was empty. The j++ in
						// the argument advances the step, and the loop body is empty.
						for (j = 0; slideWest(i, j++, squares, true, moves); );
						for (j = 0; slideEast(i, j++, squares, true, moves); );
						for (j = 0; slideNorth(i, j++, squares, true, moves); );
						for (j = 0; slideSouth(i, j++, squares, true, moves); );
						for (j = 0; slideNorthWest(i, j++, squares, true, moves); );
						for (j = 0; slideNorthEast(i, j++, squares, true, moves); );
						for (j = 0; slideSouthWest(i, j++, squares, true, moves); );
						for (j = 0; slideSouthEast(i, j++, squares, true, moves); );
						break;
					}

					case Board.R: { // white rook
						int j;
						for (j = 0; slideWest(i, j++, squares, true, moves); );
						for (j = 0; slideEast(i, j++, squares, true, moves); );
						for (j = 0; slideNorth(i, j++, squares, true, moves); );
						for (j = 0; slideSouth(i, j++, squares, true, moves); );
						break;
					}

					case Board.B: { // white bishop
						int j;
						for (j = 0; slideNorthWest(i, j++, squares, true, moves); );
						for (j = 0; slideNorthEast(i, j++, squares, true, moves); );
						for (j = 0; slideSouthWest(i, j++, squares, true, moves); );
						for (j = 0; slideSouthEast(i, j++, squares, true, moves); );
						break;
					}

					case Board.N: // white knight
						// The eight knight jumps, each bounds-checked by addOffsetMove.
						addOffsetMove(i, 1, 2, squares, true, moves);
						addOffsetMove(i, 2, 1, squares, true, moves);
						addOffsetMove(i, 2, -1, squares, true, moves);
						addOffsetMove(i, 1, -2, squares, true, moves);
						addOffsetMove(i, -1, -2, squares, true, moves);
						addOffsetMove(i, -2, -1, squares, true, moves);
						addOffsetMove(i, -2, 1, squares, true, moves);
						addOffsetMove(i, -1, 2, squares, true, moves);
						break;

					case Board.P: // white pawn
						// The en passant square comes from the board; only a pawn diagonally
						// adjacent to it can produce the capture.
						addPawnMoves(i, squares, true, board.getEnPassantSquare(), moves);
						break;
				}
			}
		} else {
			// Black repeats the white scan with black piece codes and false as the colour flag.
			for (int i = 0; i < 64; i++) {
				switch (squares[i]) {
					case Board.K_BLACK: // black king
						slideWest(i, 0, squares, false, moves);
						slideEast(i, 0, squares, false, moves);
						slideNorth(i, 0, squares, false, moves);
						slideSouth(i, 0, squares, false, moves);
						slideNorthWest(i, 0, squares, false, moves);
						slideNorthEast(i, 0, squares, false, moves);
						slideSouthWest(i, 0, squares, false, moves);
						slideSouthEast(i, 0, squares, false, moves);

						// Black castling mirrors white on row 7: the king starts on 60, the rook
						// sits on 63 or 56, and the king lands on 62 or 58.
						if (
							board.canCastle(false, true) &&
							squares[61] == Board.EMPTY &&
							squares[62] == Board.EMPTY &&
							i == 60 &&
							squares[63] == Board.R_BLACK
						) {
							moves.addAny(new Move(i, 62, squares[i], squares[62], false, Board.EMPTY));
						}

						if (
							board.canCastle(false, false) &&
							squares[59] == Board.EMPTY &&
							squares[58] == Board.EMPTY &&
							squares[57] == Board.EMPTY &&
							i == 60 &&
							squares[56] == Board.R_BLACK
						) {
							moves.addAny(new Move(i, 58, squares[i], squares[58], false, Board.EMPTY));
						}
						break;

					case Board.Q_BLACK: { // black queen
						int j;
						for (j = 0; slideWest(i, j++, squares, false, moves); );
						for (j = 0; slideEast(i, j++, squares, false, moves); );
						for (j = 0; slideNorth(i, j++, squares, false, moves); );
						for (j = 0; slideSouth(i, j++, squares, false, moves); );
						for (j = 0; slideNorthWest(i, j++, squares, false, moves); );
						for (j = 0; slideNorthEast(i, j++, squares, false, moves); );
						for (j = 0; slideSouthWest(i, j++, squares, false, moves); );
						for (j = 0; slideSouthEast(i, j++, squares, false, moves); );
						break;
					}

					case Board.R_BLACK: { // black rook
						int j;
						for (j = 0; slideWest(i, j++, squares, false, moves); );
						for (j = 0; slideEast(i, j++, squares, false, moves); );
						for (j = 0; slideNorth(i, j++, squares, false, moves); );
						for (j = 0; slideSouth(i, j++, squares, false, moves); );
						break;
					}

					case Board.B_BLACK: { // black bishop
						int j;
						for (j = 0; slideNorthWest(i, j++, squares, false, moves); );
						for (j = 0; slideNorthEast(i, j++, squares, false, moves); );
						for (j = 0; slideSouthWest(i, j++, squares, false, moves); );
						for (j = 0; slideSouthEast(i, j++, squares, false, moves); );
						break;
					}

					case Board.N_BLACK: // black knight
						addOffsetMove(i, 1, 2, squares, false, moves);
						addOffsetMove(i, 2, 1, squares, false, moves);
						addOffsetMove(i, 2, -1, squares, false, moves);
						addOffsetMove(i, 1, -2, squares, false, moves);
						addOffsetMove(i, -1, -2, squares, false, moves);
						addOffsetMove(i, -2, -1, squares, false, moves);
						addOffsetMove(i, -2, 1, squares, false, moves);
						addOffsetMove(i, -1, 2, squares, false, moves);
						break;

					case Board.P_BLACK: // black pawn
						addPawnMoves(i, squares, false, board.getEnPassantSquare(), moves);
						break;
				}
			}
		}

		return moves;
	}
	
	/**
	 * Removes the illegal moves from a <code>MoveList</code> containing
	 * pseudo-legal moves.
	 * <p>
	 * A move is removed if the board reports it as illegal after it is made.
	 * Castling is also removed if the king is currently in check or if the
	 * square the king passes through is attacked.
	 *
	 * @param moves the move list containing the pseudo-legal moves.
	 * @param board the board that the pseudo-legal moves are based on.
	 * @see Board#isLegal
	 */
	private static void removeIllegalMoves(MoveList moves, Board board) {
		// Moves are made and undone on the copy rather than on the caller's board. The one copy is
		// reused for every move, which relies on undoMove restoring it each time.
		Board temp = board.copy();
		// Illegal moves are collected and removed after the loop, because removing by index while
		// iterating would shift later elements and skip moves.
		Vector deleteMoves = new Vector(20, 10);

		for (int i = 0; i < moves.size(); i++) {
			final Move nextMove = (Move)moves.elementAt(i);

			// A king move from its home square to 6 or 2 (62 or 58 for black) is castling. Other
			// king moves from the home square skip both inner branches and are tested like any
			// other move.
			if (nextMove.piece == Board.K && nextMove.fromSquare == 4) {
				// Check for the legality of white castling.
				if (nextMove.toSquare == 6) {
					// isSquareAttacked counts attacks by the side to move, so the side is switched
					// to the opponent first and switched back on both paths; leaving it switched
					// would corrupt the tests of later moves. The move is dropped if the king's
					// square 4 or the crossed square 5 is attacked; the landing square is covered
					// by the general test below.
					temp.toggleSide();
					if (
						isSquareAttacked(temp, 4) ||
						isSquareAttacked(temp, 5)
					) {
						// continue skips the make-and-test step for a move that is already
						// rejected.
						deleteMoves.addElement(nextMove);
						temp.toggleSide();
						continue;
					} else {
						temp.toggleSide();
					}
				} else if (nextMove.toSquare == 2) {
					// Queenside castling tests squares 4 and 3; square 2, where the king lands, is
					// left to the general test.
					temp.toggleSide();
					if (
						isSquareAttacked(temp, 4) ||
						isSquareAttacked(temp, 3)
					) {
						deleteMoves.addElement(nextMove);
						temp.toggleSide();
						continue;
					} else {
						temp.toggleSide();
					}
				}
			} else if (nextMove.piece == Board.K_BLACK && nextMove.fromSquare == 60) {
				// Check for the legality of black castling.
				if (nextMove.toSquare == 62) {
					// Black castling checks 60 and 61 for kingside and 60 and 59 for queenside, in
					// the same toggle, test, toggle order.
					temp.toggleSide();
					if (
						isSquareAttacked(temp, 60) ||
						isSquareAttacked(temp, 61)
					) {
						deleteMoves.addElement(nextMove);
						temp.toggleSide();
						continue;
					} else {
						temp.toggleSide();
					}
				} else if (nextMove.toSquare == 58) {
					temp.toggleSide();
					if (
						isSquareAttacked(temp, 60) ||
						isSquareAttacked(temp, 59)
					) {
						deleteMoves.addElement(nextMove);
						temp.toggleSide();
						continue;
					} else {
						temp.toggleSide();
					}
				}
			}

			// Every remaining candidate, castling included, is made on the copy and dropped if
			// temp.isLegal(false) then returns false. undoMove runs either way so the next move
			// starts from the same position.
			temp.makeMove(nextMove);
			if (!temp.isLegal(false)) deleteMoves.addElement(nextMove);
			temp.undoMove();
		}

		moves.removeEach(deleteMoves);
	}
	
	/**
	 * Returns true if the side to move on the specified board has a piece
	 * that attacks the specified square.
	 *
	 * @param board the board to test.
	 * @param square the square to test from board.
	 * @return true if a piece of the side to move on <code>board</code> attacks <code>square</code>.
	 */
	public static boolean isSquareAttacked(Board board, int square) {
		// The side to move is the attacker. To ask whether a king is attacked, a caller first
		// makes the opponent the side to move, as removeIllegalMoves does with toggleSide.
		synchronized (board) {
			final char squares[] = board.getSquares();

			final int attackingKing, attackingQueen, attackingRook, attackingBishop, attackingKnight, attackingPawn;

			// The six piece codes of the attacking colour are chosen once, so every check below
			// compares against the same set.
			if (board.isWhiteToMove()) {
				attackingKing = Board.K;
				attackingQueen = Board.Q;
				attackingRook = Board.R;
				attackingBishop = Board.B;
				attackingKnight = Board.N;
				attackingPawn = Board.P;
			} else {
				attackingKing = Board.K_BLACK;
				attackingQueen = Board.Q_BLACK;
				attackingRook = Board.R_BLACK;
				attackingBishop = Board.B_BLACK;
				attackingKnight = Board.N_BLACK;
				attackingPawn = Board.P_BLACK;
			}

			// Check for attacking rooks and queens to the left.
			for (int i = square; !Squares.isFileA(i); i--) {
				// Each ray walks outward from the square over empty squares, and the first
				// occupied square decides the ray. An attacking rook or queen returns true;
				// anything else ends the ray. For square 3 with 2 empty and an attacking rook on
				// 1, the result is true, but any piece on 2 would block it.
				if (squares[i-1] == Board.EMPTY) continue;

				if (squares[i-1] == attackingRook || squares[i-1] == attackingQueen) return true;
				break;
			}

			// A king attacks only adjacent squares, so it is tested apart from the ray.
			if (!Squares.isFileA(square) && squares[square - 1] == attackingKing) return true;

			// Check for attacking rooks and queens to the right.
			for (int i = square; !Squares.isFileH(i); i++) {
				if (squares[i+1] == Board.EMPTY) continue;

				if (squares[i+1] == attackingRook || squares[i+1] == attackingQueen) return true;
				break;
			}

			if (!Squares.isFileH(square) && squares[square + 1] == attackingKing) return true;

			// Check for attacking rooks and queens above.
			for (int i = square; !Squares.isRank8(i); i += 8) {
				if (squares[i+8] == Board.EMPTY) continue;

				if (squares[i+8] == attackingRook || squares[i+8] == attackingQueen) return true;
				break;
			}

			if (!Squares.isRank8(square) && squares[square + 8] == attackingKing) return true;

			// Check for attacking rooks and queens beneath.
			for (int i = square; !Squares.isRank1(i); i -= 8) {
				if (squares[i-8] == Board.EMPTY) continue;

				if (squares[i-8] == attackingRook || squares[i-8] == attackingQueen) return true;
				break;
			}

			if (!Squares.isRank1(square) && squares[square - 8] == attackingKing) return true;
			
			// Check for attacking bishops and queens to the northwest.
			for (int i = square; !Squares.isFileA(i) && !Squares.isRank8(i); i += 7) {
				// Diagonal rays stop at either of two edges because each step changes both row and
				// column, and bishops count here instead of rooks.
				if (squares[i+7] == Board.EMPTY) continue;

				if (squares[i+7] == attackingBishop || squares[i+7] == attackingQueen) return true;
				break;
			}

			if (!Squares.isFileA(square) && !Squares.isRank8(square) && squares[square + 7] == attackingKing) return true;

			// Check for attacking bishops and queens to the northeast.
			for (int i = square; !Squares.isFileH(i) && !Squares.isRank8(i); i += 9) {
				if (squares[i+9] == Board.EMPTY) continue;

				if (squares[i+9] == attackingBishop || squares[i+9] == attackingQueen) return true;
				break;
			}

			if (!Squares.isFileH(square) && !Squares.isRank8(square) && squares[square + 9] == attackingKing) return true;

			// Check for attacking bishops and queens to the southwest.
			for (int i = square; !Squares.isFileA(i) && !Squares.isRank1(i); i -= 9) {
				if (squares[i-9] == Board.EMPTY) continue;

				if (squares[i-9] == attackingBishop || squares[i-9] == attackingQueen) return true;
				break;
			}

			if (!Squares.isFileA(square) && !Squares.isRank1(square) && squares[square - 9] == attackingKing) return true;

			// Check for attacking bishops and queens to the southeast.
			for (int i = square; !Squares.isFileH(i) && !Squares.isRank1(i); i -= 7) {
				if (squares[i-7] == Board.EMPTY) continue;

				if (squares[i-7] == attackingBishop || squares[i-7] == attackingQueen) return true;
				break;
			}

			if (!Squares.isFileH(square) && !Squares.isRank1(square) && squares[square - 7] == attackingKing) return true;

			// Check for attacking pawns threatening the square.
			if (board.isWhiteToMove()) {
				// Pawns attack diagonally forward, so a white pawn hits the square from one row
				// below (-9 or -7) and a black pawn from one row above (+7 or +9). A square on row
				// 0 cannot be hit by a white pawn.
				if (!Squares.isRank1(square)) { // white pawns attack from the rank below
					if (!Squares.isFileA(square) && squares[square - 9] == attackingPawn) return true;
					if (!Squares.isFileH(square) && squares[square - 7] == attackingPawn) return true;
				}
			} else {
				if (!Squares.isRank8(square)) { // black pawns attack from the rank above
					if (!Squares.isFileA(square) && squares[square + 7] == attackingPawn) return true;
					if (!Squares.isFileH(square) && squares[square + 9] == attackingPawn) return true;
				}
			}

			// Check for attacking knights.
			final int col = square & 7;
			final int row = square / 8;
			
			// Each knight test checks column and row limits before indexing, so the jump neither
			// wraps across files nor leaves the array. For example, +15 is two rows up and one
			// column left, which needs col >= 1 and row <= 5.
			if (col >= 1 && row <= 5 && squares[square + 15] == attackingKnight) return true;
			if (col <= 6 && row <= 5 && squares[square + 17] == attackingKnight) return true;
			if (col <= 5 && row <= 6 && squares[square + 10] == attackingKnight) return true;
			if (col >= 2 && row <= 6 && squares[square + 6] == attackingKnight) return true;
			if (col <= 6 && row >= 2 && squares[square - 15] == attackingKnight) return true;
			if (col >= 1 && row >= 2 && squares[square - 17] == attackingKnight) return true;
			if (col >= 2 && row >= 1 && squares[square - 10] == attackingKnight) return true;
			if (col <= 5 && row >= 1 && squares[square - 6] == attackingKnight) return true;

			// Reached only when no ray, king, pawn or knight test found an attacker.
			return false;
		}
	}
}
