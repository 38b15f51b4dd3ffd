package com.selnera.chess;

import java.util.Vector;

/**
 * An list of moves.
 *
 */
public final class MoveList extends Vector {
	/**
	 * Adds an object to the end of the Vector. The return value
	 * is false, not true as specified by {@link java.util.Vector Vector}.
	 *
	 * @param move The move to be added.
	 * @return false
	 */
	public final boolean addAny(Object move) {
		addElement(move);
		// Always returns false, even though the move was added.
		return false;
	}


	/**
	 * Removes all the elements contained in a second Vector from
	 * this Vector.
	 *
	 * @param set The vector to be subtracted.
	 */
	public final void removeEach(Vector set) {
		for (int i = 0; i < set.size(); i++) {
			Object obj = set.elementAt(i);
			// Only the first occurrence is removed. Move defines no equals, so only the same
			// instance is removed.
			removeElement(obj);
		}
	}


	/**
	 * Finds a move in the move list.
	 *
	 * @param fromSquare The source square of the move.
	 * @param toSquare The target square of the move.
	 * @param promotionPiece The promotion piece of the move.
	 * @return The move, or null if it is not in the list.
	 */
	public final Move findMove(int fromSquare, int toSquare, char promotionPiece) {
		for (int i = 0; i < this.size(); i++) {
			Move move = (Move) this.elementAt(i);
			// Non-promotion moves must be looked up with Board.EMPTY as the promotion piece.
			if (move.fromSquare == fromSquare && move.toSquare == toSquare && move.promotionPiece == promotionPiece) 
				return move;
		}
		return null;
	}
}
