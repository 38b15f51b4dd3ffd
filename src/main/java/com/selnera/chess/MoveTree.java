package com.selnera.chess;

import java.util.Vector;

/**
 * A game in a tree data structure.
 * A variation contains all its moves and all the variants of the current
 * move. These variants are stored in a {@link java.util.Vector Vector}
 * representing the variants of a move.
 */
public final class MoveTree {

	/** The move of this node, null for the root node. */
	private final Move move;

	/** A list of variations. */
	private final Vector variations = new Vector();

	/**
	 * Each addChild call replaces firstChild; other continuations hang off it as variations.
	 */
	private MoveTree firstChild;
	private MoveTree parent;
	
	/** Creates a headline node. */
	protected MoveTree() {
		move = null;
	}

	/**
	 * Initializes a move tree node to save and retrieve one move.
	 * 
	 * @param move
	 *            The move to be saved in the node.
	 */
	public MoveTree(Move move) {
		if (move == null) throw new NullPointerException();
		this.move = move;
	}

	public final Move getMove() {
		return move;
	}
	
	/**
	 * Adds a variation to a move.
	 * 
	 * @param newVar
	 *            The new variation at the end of the list.
	 */
	public final void addVariation(MoveTree newVar) {
		if (move == null)
			throw new NullPointerException("Trying to add variant the MoveTree Head");
		if (newVar == null) 
			throw new NullPointerException();
		// Add the variation.
		newVar.parent = parent;
		// A variation takes this node's parent, so undoing it returns to the same position.
		// Inserting at size() appends to the end of the list.
		variations.insertElementAt(newVar, variations.size());
	}
	
	
	public final MoveTree addChild(Move newMove) {
		MoveTree newNode = new MoveTree(newMove);
		newNode.parent = this;
		// Any earlier first child is no longer reachable through firstChild.
		firstChild = newNode;
		return newNode;
	}
	
	
	/**
	 * Finds the start of a line consisting of all first children and the
	 * node itself. If this node has a first child, the search starts there.
	 * 
	 * @return The node whose parent is missing or is the root node, or
	 * 			null if this is the root node and there are no children.
	 */
	public final MoveTree findLineStart() {
		// Return null if there are no children: the root node is empty.
		if (move == null && firstChild == null) return null;
		// Start at the first child if there is one.
		MoveTree node = this;
		// Climbs until the parent is missing or is the root.
		if (firstChild != null) node = firstChild;
		// Locate the first child with no parent or whose parent is the root node.  
		while (node.parent != null && node.parent.move != null) 
			node = node.parent;
		return node;
	}
	
	
	public final MoveTree getFirstChild() {
		return firstChild;
	}


	public final MoveTree getParent() {
		// A node directly below the root reports null, the same as a node without a parent.
		if (parent == null || parent.move == null) return null;
		return parent;
	}
	
	
	/**
	 * Creates a special root node as artificial head of the MoveTree.
	 * 
	 * @return The root node of the MoveTree.
	 */
	public static MoveTree createRoot() {
		return new MoveTree();
	}


	public final boolean isRoot() {
		return (move == null);		
	}
	

	/**
	 * Searches the variations for a move with the same squares and
	 * promotion piece.
	 * 
	 * @param moveToSearch
	 *            The move to search.
	 * @return The matching variation node, or null if there is none.
	 */
	public final MoveTree findVariation(Move moveToSearch) {
		// Only squares and promotion piece are compared; the moved and captured pieces are
		// ignored.
		if (variations.size() == 0) return null;
		int fromSquare = moveToSearch.fromSquare;
		int toSquare = moveToSearch.toSquare;
		char promotion = moveToSearch.promotionPiece;
		for (int i = 0; i < variations.size(); i++) {
			MoveTree var = (MoveTree) variations.elementAt(i);
			Move otherMove = var.getMove();
			if (otherMove.fromSquare == fromSquare && otherMove.toSquare == toSquare
					&& otherMove.promotionPiece == promotion) return var;
		}
		return null;  
	}


	/**
	 * Checks if this node matches the next move in the game.
	 * @param moveToSearch
	 * 			The move to search.
	 * @return
	 * 			True if this node matches the move.
	 */
	public final boolean matchesMove(Move moveToSearch) {
		// The root holds no move, so it never matches.
		if (move == null) return false;
		if (move.fromSquare == moveToSearch.fromSquare
				&& move.toSquare == moveToSearch.toSquare
				&& move.promotionPiece == moveToSearch.promotionPiece) return true;
		return false;
	}
}
