package com.selnera.chess;

import java.util.Vector;

/**
 * A data structure to describe the current position of
 * all pieces on the board. It also stores additional information to help with
 * validating moves. 
 *
 */
public final class Board {
	/** Piece constants. */
	public static final char EMPTY = '\0';
	public static final char K = '\u0001';
	public static final char Q = '\u0002';
	public static final char R = '\u0003';
	public static final char B = '\u0004';
	public static final char N = '\u0005';
	public static final char P = '\u0006';
	public static final char K_BLACK = '\u0007';
	public static final char Q_BLACK = '\b';
	public static final char R_BLACK = '\t';
	public static final char B_BLACK = '\n';
	public static final char N_BLACK = '\u000b';
	public static final char P_BLACK = '\f';

	/** The chess position.
	 * Character constants are defined for each figure (K = white king,
	 * K_BLACK = black king etc.). Index 0 is a1, index 63 is h8. */
	private char[] squares;
	/** Is it white to move next? */
	private boolean whiteToMove;
	   
   /** The en passant square. 0 = none. */
	private int enPassantSquare;
   
	/** Castling rights. */
	private boolean whiteKingCastle;
	private boolean whiteQueenCastle;
	private boolean blackKingCastle;
	private boolean blackQueenCastle;
   
	/** Counts the ply made in a game. */
	protected int plyCount;
	
	/** Halfmove clock for the 50-move rule. */
   protected int halfMoveClock;

	/** Listeners to be told about changes. */
	private Vector listeners;

	/** Root node of the move tree. */
	private MoveTree rootNode;

	/** Node of the last move made, null at the root. */
	private MoveTree currentNode;

	/** Whether listeners are notified about changes. */
	protected boolean notifyEnabled = true;
	
	   
	/**
	 * Translates the piece constant to the character that is used in FEN.
	 *
	 * @param piece The piece constant to be translated.
	 * @return The character used in FEN for this piece constant.
	 */
	private static char pieceToChar(char piece) {
		switch (piece) {
	      case K: return 'K';
	      case Q: return 'Q';
	      case R: return 'R';
	      case B: return 'B';
	      case N: return 'N';
	      case P: return 'P';
	      case K_BLACK: return 'k';
	      case Q_BLACK: return 'q';
	      case R_BLACK: return 'r';
	      case B_BLACK: return 'b';
	      case N_BLACK: return 'n';
	      case P_BLACK: return 'p';
	      case EMPTY: return '1'; 
		}
		return '\u0001';
	}
	
	/**
	 * Creates a Forsyth-Edwards Notation string of this position.
	 *
	 * @return The Forsyth-Edwards Notation string.
	 */
	public final String toFen() {
		String fen = "";
		for (int i = 56; i < 64; i++) {
			fen += pieceToChar(squares[i]);
		}
		fen += ",";
		for (int i = 48; i < 56; i++) {
			fen += pieceToChar(squares[i]);
		}
		fen += ",";
		for (int i = 40; i < 48; i++) {
			fen += pieceToChar(squares[i]);
		}
		fen += ",";
		for (int i = 32; i < 40; i++) {
			fen += pieceToChar(squares[i]);
		}
		fen += ",";
		for (int i = 24; i < 32; i++) {
			fen += pieceToChar(squares[i]);
		}
		fen += ",";
		for (int i = 16; i < 24; i++) {
			fen += pieceToChar(squares[i]);
		}
		fen += ",";
		for (int i = 8; i < 16; i++) {
			fen += pieceToChar(squares[i]);
		}
		fen += ",";
		for (int i = 0; i < 8; i++) {
			fen += pieceToChar(squares[i]);
		}
		String enPassant = "-";
		if (enPassantSquare > 0) enPassant = Squares.names[enPassantSquare];
		String castle = castleRights();
		if (whiteToMove) {
			fen += ",w," + castle + "," + enPassant + "," + halfMoveClock + "," + ((plyCount / 2) + 1);
		} else {
			fen += ",b," + castle + "," + enPassant + "," + halfMoveClock + "," + ((plyCount / 2) + 1);
		}
		return fen;
	}

	/**
	 * Gives the castle rights as FEN writes them.
	 *
	 * @return The letters of the rights left, in the order KQkq, or "-" for none.
	 */
	final String castleRights() {
		String castle = (whiteKingCastle ? "K" : "") + (whiteQueenCastle ? "Q" : "")
				+ (blackKingCastle ? "k" : "") + (blackQueenCastle ? "q" : "");
		return castle.length() == 0 ? "-" : castle;
	}
	
	/**
	 * Checks if each king is on the board exactly once and the two kings
	 * are not adjacent.
	 * 
	 * @return Whether both kings exist once and are non-adjacent. 
	 */
	public final boolean kingsApart() {
		int whiteKing = -1;
		int blackKing = -1;
		for (int i = 0; i < 64; i++) {
			if (squares[i] == K) {
				if (whiteKing >= 0) return false; // there may be at most one
				whiteKing = i;
			} else if (squares[i] == K_BLACK) {
				if (blackKing >= 0) return false; // there may be at most one
				blackKing = i;
			}
		}
		// Neither king may be missing.
		if (whiteKing < 0) return false;
		if (blackKing < 0) return false;
		
		int whiteRow = whiteKing / 8;
		int whiteCol = whiteKing % 8;
		int blackRow = blackKing / 8;
		int blackCol = blackKing % 8;
		
		// die Quadrate der Abstände in Spalte und Reihe gezählt
		if ((whiteRow - blackRow) * (whiteRow - blackRow) + (whiteCol - blackCol) * (whiteCol - blackCol) < 4) return false;
		return true;		
	}
	
		
	/**
	 * Makes a copy of the object.
	 *
	 * @return The copy of the object.
	 */
	public final synchronized Board copy() {
		Board board = new Board();
		board.notifyEnabled = false;
		System.arraycopy(squares, 0, board.squares, 0, 64);
		board.whiteToMove = whiteToMove;
		board.enPassantSquare = enPassantSquare;
		board.blackKingCastle = blackKingCastle;
		board.blackQueenCastle = blackQueenCastle;
		board.whiteKingCastle = whiteKingCastle;
		board.whiteQueenCastle = whiteQueenCastle;
		board.plyCount = plyCount;
		board.halfMoveClock = halfMoveClock;
		return board;
	}
	
	
	/**
	 * Checks if this board is legal. Legal chess means that
	 * <ul>
	 * <li>Both kings are on the board exactly once. 
	 * <li>The king which is not to move is not attacked by an opponent piece.
	 * </ul>
	 * If the material is checked, it also means that
	 * <ul>
	 * <li>There are not more than 9 queens, 10 rooks, 10 bishops, 10 knights
	 * 		or 8 pawns of one side.
	 * <li>The surplus queens, rooks, bishops, and knights plus the pawns
	 * 		of one side are at most 8.
	 * <li>There are no pawns on the first or last rank.
	 * <li>There are at most 16 pieces of one side.
	 * </ul>   
	 * Only this board is checked, the history is not taken into account.
	 * 
	 * @param checkMaterial
	 * 			If true, the material is checked for legality, too.
	 * @return
	 * 			True if the board is legal chess.
	 */
	public final synchronized boolean isLegal(boolean checkMaterial) {
		
		// Find both kings.
		int whiteKing = -1;
		int blackKing = -1;
		for (int i = 0; i < 64; i++) {
			if (squares[i] == K) {
				if (whiteKing >= 0) return false; // there may be at most one
				whiteKing = i;
			} else if (squares[i] == K_BLACK) {
				if (blackKing >= 0) return false; // there may be at most one
				blackKing = i;
			}
		}
		// Neither king may be missing.
		if (whiteKing == -1 || blackKing == -1) return false;
		
		// Check if the king of the side that is not to move is attacked.
		if (MoveGenerator.isSquareAttacked(this, 
				whiteToMove ? blackKing : whiteKing)) return false;
		
		if (checkMaterial) {
			// Count all pieces.
			int[] pieces = new int[13];
			for (int square = 0; square < 64; square++) {
				pieces[squares[square]]++;
			}
			// Check the maximum count of each piece type.
			if (pieces[Board.Q] > 9) return false;
			if (pieces[Board.R] > 10) return false;
			if (pieces[Board.B] > 10) return false;
			if (pieces[Board.N] > 10) return false;
			if (pieces[Board.P] > 8) return false;
			if (pieces[Board.Q_BLACK] > 9) return false;
			if (pieces[Board.R_BLACK] > 10) return false;
			if (pieces[Board.B_BLACK] > 10) return false;
			if (pieces[Board.N_BLACK] > 10) return false;
			if (pieces[Board.P_BLACK] > 8) return false;
			// Check if the surplus Q/R/B/N plus the number of pawns is <= 8.
			int whiteMissing = 0;
			if (pieces[Board.Q] > 1) whiteMissing += pieces[Board.Q] - 1;
			if (pieces[Board.R] > 2) whiteMissing += pieces[Board.R] - 2;
			if (pieces[Board.B] > 2) whiteMissing += pieces[Board.B] - 2;
			if (pieces[Board.N] > 2) whiteMissing += pieces[Board.N] - 2;
			if (pieces[Board.P] + whiteMissing > 8) return false;
			int blackMissing = 0;
			if (pieces[Board.Q_BLACK] > 1) blackMissing += pieces[Board.Q_BLACK] - 1;
			if (pieces[Board.R_BLACK] > 2) blackMissing += pieces[Board.R_BLACK] - 2;
			if (pieces[Board.B_BLACK] > 2) blackMissing += pieces[Board.B_BLACK] - 2;
			if (pieces[Board.N_BLACK] > 2) blackMissing += pieces[Board.N_BLACK] - 2;
			if (pieces[Board.P_BLACK] + blackMissing > 8) return false;
			// Check if there are no pawns on the first or last rank.
			for (int square = 0; square <= 7; square++) {
				if (squares[square] == Board.P || squares[square] == Board.P_BLACK)
					return false;
				if (squares[square + 56] == Board.P || squares[square + 56] == Board.P_BLACK)
					return false;
			}
			// There must be at most 16 white pieces.
			if (pieces[Board.K] + pieces[Board.Q] + pieces[Board.R] + pieces[Board.B] + pieces[Board.N] + pieces[Board.P] > 16) return false;
			// There must be at most 16 black pieces.
			if (pieces[Board.K_BLACK] + pieces[Board.Q_BLACK] + pieces[Board.R_BLACK] + pieces[Board.B_BLACK] + pieces[Board.N_BLACK] + pieces[Board.P_BLACK] > 16) return false;
		}				
		return true;
	}

	
	/**
	 * Tells listeners that the board contents have changed.
	 *
	 * @param event The event to send to listeners.
	 */
	private void fireChange(GameEvent event) {
		if (!notifyEnabled || listeners.size() == 0) return;
		
		// Visit all listeners in a separate thread.
	    (new Thread("fireChange") {

	         public final void run() {
	        	 
	            for (int i = 0; i < listeners.size(); i++) {
	                listeners.elementAt(i);
	            }            	
	         }
	    }).start();          
	}
	
	
	/**
	 * Creates a new Board instance with empty squares.
	 */
	public Board() {
		// Erzeuge das Array, das das Brett beinhaltet.
		squares = new char[64];
		listeners = new Vector();
		rootNode = MoveTree.createRoot();
		currentNode = null;
	}
	
	
	/**
	 * Resets this instance to the initial chess position.
	 */
	public final synchronized void reset() {
		squares[0] = R;
	   squares[1] = N;
	   squares[2] = B;
	   squares[3] = Q;
	   squares[4] = K;
	   squares[5] = B;
	   squares[6] = N;
	   squares[7] = R;
	   for (int i = 0; i < 8; i++) {
	      squares[8 + i] = P;
	      squares[48 + i] = P_BLACK;
		}
		for (int i = 0; i < 32; i++) {
	      squares[16 + i] = EMPTY;		 	      
		}
		squares[56] = R_BLACK;
	   squares[57] = N_BLACK;
	   squares[58] = B_BLACK;
	   squares[59] = Q_BLACK;
	   squares[60] = K_BLACK;
	   squares[61] = B_BLACK;
	   squares[62] = N_BLACK;
		squares[63] = R_BLACK;
		   
		whiteToMove = true;
		enPassantSquare = 0;
		whiteKingCastle = true;
		whiteQueenCastle = true;
		blackKingCastle = true;
		blackQueenCastle = true;
	   plyCount = 0;
	   halfMoveClock = 0;
		rootNode = MoveTree.createRoot();
		currentNode = null;
		fireChange(new GameEvent(this));
	}
	
		
	/**
	 * Makes the move on the board and switches to the next side. The move
	 * saves the state of castle rights, the en passant square and the
	 * halfmove clock which is required for undoing the move.
	 * <p>
	 * The function does not check if the move is legal. This must be done 
	 * before. 
	 *
	 * @param move The move to be made.
	 */
	public final synchronized void makeMove(Move move) {
		if (move == null) return;
		// Save the state.
		int savedState = 0;
		if (whiteKingCastle) savedState |= 1;
		if (whiteQueenCastle) savedState |= 2;
		if (blackKingCastle) savedState |= 4;
		if (blackQueenCastle) savedState |= 8;
		savedState |= (enPassantSquare << 4);
		savedState |= (halfMoveClock << 10);
		
		// Execute the move on the board.
		int fromSquare = move.fromSquare;
		int toSquare = move.toSquare;
		boolean enPassant = move.enPassant;
		boolean promotion = move.isPromotion();
		
		squares[fromSquare] = EMPTY;
		if (promotion) {
			squares[toSquare] = move.promotionPiece;
		} else {
			squares[toSquare] = move.piece;
		}
		
		if (enPassant) {
			if (move.piece == P) {
				squares[toSquare - 8] = EMPTY;
			} else {
				squares[toSquare + 8] = EMPTY;
			}
		}
		
		// Handle castling.
		if (move.piece == K  && fromSquare == 4 && toSquare == 6) {
			squares[5] = R;
			squares[7] = EMPTY;					
		} else if (move.piece == K   && fromSquare ==  4 && toSquare == 2) {
			squares[3] = R;
			squares[0] = EMPTY;					
		} else if (move.piece == K_BLACK   && fromSquare == 60 && toSquare == 62) {
			squares[61] = R_BLACK;
			squares[63] = EMPTY;					
		} else if (move.piece == K_BLACK   && fromSquare == 60 && toSquare == 58) {
			squares[59] = R_BLACK;
			squares[56] = EMPTY;					
		}

		// Handle white castle rights.
		if (move.piece == K || fromSquare == 7 || toSquare == 7) {
			whiteKingCastle = false;
		}
		if (move.piece == K || fromSquare == 0 || toSquare == 0) {
			whiteQueenCastle = false;
		}

		// Handle black castle rights.
		if (move.piece == K_BLACK || fromSquare == 63 || toSquare == 63) {
			blackKingCastle = false;
		}
		if (move.piece == K_BLACK || fromSquare == 56 || toSquare == 56) {
			blackQueenCastle = false;
		}
		
		// Handle en passant.
		enPassantSquare = 0;
		if (move.piece == P && toSquare - fromSquare == 16) {
			if (!Squares.isFileA(toSquare) && squares[toSquare - 1] == P_BLACK) {
				enPassantSquare = fromSquare + 8;
			}
			if (!Squares.isFileH(toSquare) && squares[toSquare + 1] == P_BLACK) {
				enPassantSquare = fromSquare + 8;
			}
		} else if (move.piece == P_BLACK && fromSquare - toSquare == 16) {
			if (!Squares.isFileA(toSquare) && squares[toSquare - 1] == P) {
				enPassantSquare = fromSquare - 8;
			}
			if (!Squares.isFileH(toSquare) && squares[toSquare + 1] == P) {
				enPassantSquare = fromSquare - 8;
			}
		}

		move.setSavedState(savedState);
		plyCount++;
		toggleSide();
		// Pawn moves and captures reset the half-move clock.
		if (move.piece == Board.P || move.piece == Board.P_BLACK || move.hasCapture()) {
			halfMoveClock = 0;
		} else {
			halfMoveClock++;
		}
		
		// Append the move into the game tree.
		if (currentNode == null) {
			// The current node is the root node.
			MoveTree lineStart = rootNode.findLineStart();
			if (lineStart == null) {
				currentNode = rootNode.addChild(move);
			} else if (lineStart.matchesMove(move)) {
				// The move matches the main line.
				currentNode = lineStart;
			} else {
				MoveTree lineNode = lineStart.findVariation(move);
				if (lineNode != null) {
					// Follow the variation.
					currentNode = lineNode;
				} else {
					// Add the move as variation.
					 MoveTree newNode = new MoveTree(move);
					 lineStart.addVariation(newNode);
					 currentNode = newNode;
				}
			}
		} else {
			// Not root node: try to make child.
			MoveTree lineNode = currentNode.getFirstChild(); 
			if (lineNode == null) {
				// No children -> add child
				currentNode = currentNode.addChild(move);
			} else if (lineNode.matchesMove(move)) {
				// The move matches the main line.
				currentNode = lineNode;
			} else {
				MoveTree variation = lineNode.findVariation(move);
				if (variation == null) {
					// Append the move as variation.
					MoveTree newNode = new MoveTree(move);
					lineNode.addVariation(newNode);
					currentNode = newNode;
				} else {
					// Follow the variation.
					currentNode = variation;
				}
			}
		}

		if (notifyEnabled) fireChange(new GameEvent(this));
	}
	
	
	/**
	 * Takes back a move on the board and switches to the previous
	 * side. The move to be undone is supposed to be the last one made
	 * on the board. 
	 */
	public final synchronized void undoMove() {
		if (currentNode == null) return;
		Move move = currentNode.getMove();
		if (move == null) return;
		
		int savedState = move.getSavedState();
		int fromSquare = move.fromSquare;
		int toSquare = move.toSquare;
		boolean enPassant = move.enPassant;
		
		// Restore the moved pieces.
		squares[fromSquare] = move.piece;
		squares[toSquare] = move.capturedPiece;
		
		// Restore the captured piece in an En passant capture.
		if (enPassant) {
			if (move.piece == P) {
				squares[toSquare - 8] = P_BLACK;
			} else {
				squares[toSquare + 8] = P;
			}
			squares[toSquare] = EMPTY;
		}
		
		// Handle white castling.
		if (move.piece == K && fromSquare == 4 && toSquare == 6) {
			squares[7] = R;
			squares[5] = EMPTY;					
		} else if (move.piece == K && fromSquare ==  4 && toSquare == 2) {
			squares[0] = R;
			squares[2] = EMPTY;					
			squares[3] = EMPTY;					
		}
		
		// Handle black castling.
		if (move.piece == K_BLACK && fromSquare == 60 && toSquare == 62) {
			squares[63] = R_BLACK;
			squares[61] = EMPTY;					
		} else if (move.piece == K_BLACK   && fromSquare == 60  && toSquare == 58) {
			squares[56] = R_BLACK;
			squares[58] = EMPTY;					
			squares[59] = EMPTY;					
		}

		// Restore castle rights.
		whiteKingCastle = ((savedState & 0x0001) != 0);
		whiteQueenCastle = ((savedState & 0x0002) != 0);
		blackKingCastle = ((savedState & 0x0004) != 0);
		blackQueenCastle = ((savedState & 0x0008) != 0);
		enPassantSquare = (savedState >> 4) & 0x003F;
		halfMoveClock = savedState >> 10;
		
		plyCount--;
		toggleSide();

		MoveTree parent = currentNode.getParent();
		if (parent == null || parent.isRoot()) {
			currentNode = null;
		} else {
			currentNode = parent;
		}
		fireChange(new GameEvent(this));
	}


	/**
	 * Retrieves the en passant target square. This is the square a pawn
	 * has passed during the last move, 0 if there is none.
	 *
	 * @return The en passant square.
	 */
	public final synchronized int getEnPassantSquare() {
		return enPassantSquare;
	}


	/**
	 * Gets the number of plies played in the game.
	 * 
	 * @return The number of plies played in the game.
	 */
	public final synchronized int getPlyCount() {
		return plyCount;
	}


	/**
	 * Retrieves the chess figure currently on a square.
	 *
	 * @param square The square to read.
	 * @return The chess figure on the square.
	 */
	public final synchronized char getPiece(int square) {
		return squares[square];
	}
	
	
	/**
	 * Checks whether it is white to move.
	 *
	 * @return true if it is white to move else false.
	 */
	public final synchronized boolean isWhiteToMove() {
		return whiteToMove;
	}
	
	
	/**
	 * Determines if a side may castle on one side.
	 *
	 * @param isWhite Flag for white side.
	 * @param isKingSide Flag for king side.
	 * @return true if side may castle on the side.
	 */
	public final synchronized boolean canCastle(boolean isWhite, boolean isKingSide) {
		if (isWhite) {
			if (isKingSide) {
				return whiteKingCastle;
			} else {
				return whiteQueenCastle;
			}
		} else {
			if (isKingSide) {
				return blackKingCastle;
			} else {
				return blackQueenCastle;
			}
		}
	}


	/**
	 * Sets the castle rights for one side.
	 *
	 * @param isWhite Flag for white side.
	 * @param isKingSide
	 *          Flag for king side.
	 * @param value
	 *          Flag if castle is allowed.
	 */
	public final synchronized void setCastleRight(boolean isWhite, boolean isKingSide, boolean value) {
		if (isWhite) {
			if (isKingSide) {
				whiteKingCastle = value;
			} else {
				whiteQueenCastle = value;
			}
		} else {
			if (isKingSide) {
				blackKingCastle = value;
			} else {
				blackQueenCastle = value;
			}
		}
	}


	/**
	 * Sets the en passant square for a new position.
	 *
	 * @param square The en passant square to set.
	 */
	public final synchronized void setEnPassantSquare(int square) {
	  this.enPassantSquare = square;
	}


	/**
	 * Sets the ply count for a new position.
	 *
	 * @param ply The ply count to set.
	 */
	public final synchronized void setPlyCount(int ply) {
	  this.plyCount = ply;
	}


	/**
	 * Sets the contents of one square.
	 *
	 * @param square The square to set.
	 * @param piece The piece to be put on the square.
	 */
	public final synchronized void setPiece(int square, char piece) {
	   squares[square] = piece;
		fireChange(new GameEvent(this));
	}


	/**
	 * Sets the side to move.
	 *
	 * @param whiteToMove true if it is white to move else false.
	 */
	public final synchronized void setWhiteToMove(boolean whiteToMove) {
	  this.whiteToMove = whiteToMove;
	}


	/**
	 * Switches the side to move.
	 */
	public final synchronized void toggleSide() {
		whiteToMove = !whiteToMove;
	}
	
	
	/**
	 * Gets the position. Only read access should be performed on the array.
	 *
	 * @return The squares array.
	 */
	public final synchronized char[] getSquares() {
		return squares;
	}
	   
	
	/**
	 * Sets this position to a new one.
	 * @param patternBoard The board whose position is copied.
	 */
	public final synchronized void copyFrom(Board patternBoard) {
		System.arraycopy(patternBoard.squares, 0, squares, 0, 64);
		whiteToMove = patternBoard.whiteToMove;
		enPassantSquare = patternBoard.enPassantSquare;
		whiteKingCastle = patternBoard.whiteKingCastle;
		whiteQueenCastle = patternBoard.whiteQueenCastle;
		blackKingCastle = patternBoard.blackKingCastle;
		blackQueenCastle = patternBoard.blackQueenCastle;
		plyCount = patternBoard.plyCount;
		halfMoveClock = patternBoard.halfMoveClock;		
		rootNode = MoveTree.createRoot();
		currentNode = null;
		fireChange(new GameEvent(this));
	}
	
	
	/**
	 * Gets the halfmove clock of the position.
	 *
	 * @return The halfmove clock.
	 */
	public final synchronized int getHalfMoveClock() {
		return halfMoveClock;
	}

	
	/**
	 * Sets a value for the halfmove clock.
	 * @param halfMoveClock The halfmove clock to set.
	 */
	public final synchronized void setHalfMoveClock(int halfMoveClock) {
		this.halfMoveClock = halfMoveClock;
	}

	
	/**
	 * Checks if the king of the side to move is in check.
	 * 
	 * @return
	 * 			True if the king is in check.
	 */
	public final synchronized boolean isInCheck() {
		int kingSquare;
		if (whiteToMove) {
			// Locate white king.
			for (kingSquare = 0; squares[kingSquare] != Board.K; kingSquare++);
		} else {
			// Locate black king.
			for (kingSquare = 0; squares[kingSquare] != Board.K_BLACK; kingSquare++);			
		}
		Board otherBoard = copy();
		otherBoard.toggleSide();
		return MoveGenerator.isSquareAttacked(otherBoard, kingSquare);
	}
}
