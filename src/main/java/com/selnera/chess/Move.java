package com.selnera.chess;

/**
 * A move on the board.
 *
 * The information here is sufficient to perform the move on a 2D board
 * representation if it is legal.
 */
public final class Move {
	/** The source square constant (0-63). */
	public final int fromSquare;
	
	/** The target square constant (0-63). */
	public final int toSquare;

	/** The moved chess figure constant (K, Q, R, B, N, P). */
	public final char piece;

	/** Contains the captured piece (P, N, B, R, Q). */
	public final char capturedPiece;

	/** The promotion piece constant. */
	public final char promotionPiece;
	
	/** En passant flag. */
	public final boolean enPassant;
	
	/**
	 * Contains state that was saved in makeMove for use by undoMove().
	 */
	protected int savedState;

	
	/**
	 * Constructs a move.
	 *
	 * @param fromSquare The source square constant (0-63).
	 * @param toSquare The target square constant (0-63).
	 * @param piece The moved chess figure constant (K, Q, R, B, N, P).
	 * @param capturedPiece The piece that was captured or Board.EMPTY.
	 * @param enPassant En passant flag.
	 * @param promotionPiece The promotion piece constant.
	 */
	public Move(int fromSquare, int toSquare, char piece, char capturedPiece, boolean enPassant, char promotionPiece) {
		this.fromSquare = fromSquare;
		this.toSquare = toSquare;
		this.piece = piece;
		this.capturedPiece = capturedPiece;
		this.enPassant = enPassant;
		this.promotionPiece = promotionPiece;
	}

	
	/**
	 * Gets the state that was saved by the makeMove() function.
	 *
	 * @return The state.
	 */
	public final int getSavedState() {
		return savedState;
	}
	
	
	/**
	 * Sets the state that was saved by the makeMove() function.
	 *
	 * @param savedState The saved state.
	 */
	public final void setSavedState(int savedState) {
		// Bits 0-3 hold the castle rights, bits 4-9 the en passant square, and bit 10 upward the
		// halfmove clock. Example: both white rights, square 20, clock 3 gives 3 + 320 + 3072 =
		// 3395.
		this.savedState = savedState;
	}


	/**
	 * Checks if the move has a capture.
	 *
	 * @return true or false.
	 */
	public final boolean hasCapture() {
		// Board.undoMove writes capturedPiece back onto the target square, so EMPTY must mean no
		// capture.
		if (capturedPiece == Board.EMPTY) return false;
		return true;
	}
	
	
	/**
	 * Checks whether the instance is a promotion move.
	 *
	 * @return true if it is a promotion move, else false.
	 */
	public final boolean isPromotion() {
		// With Board.EMPTY here, makeMove puts the moved piece itself on the target square.
		if (promotionPiece == Board.EMPTY) {
		  return false;
		} else {
		  return true;
		}
	}
}
