package com.selnera.book;

import com.selnera.chess.Board;
import com.selnera.chess.Move;
import com.selnera.chess.MoveGenerator;
import com.selnera.chess.Squares;

import java.util.Vector;

/**
 * Formats a book move to algebraic notation.
 */
public final class BookNotation {
	
	/** Piece letters. */
	private String[] pieceLetters = new String[13];
	
	/**
	 * Initializes the piece letters to be used for book notation.
	 */
	private void initPieceLetters() {
		// Slot 0 (Board.EMPTY) stays null. The 13 slots cover EMPTY plus the twelve piece
		// constants, which index the array directly.
		pieceLetters[Board.K] = "K";
		pieceLetters[Board.Q] = "Q";
		pieceLetters[Board.R] = "R";
		pieceLetters[Board.B] = "B";
		pieceLetters[Board.N] = "N";
		// Pawns get no letter, so a pawn move is just its target square, e.g. e4.
		pieceLetters[Board.P] = "";
		pieceLetters[Board.K_BLACK] = "K";
		pieceLetters[Board.Q_BLACK] = "Q";
		pieceLetters[Board.R_BLACK] = "R";
		pieceLetters[Board.B_BLACK] = "B";
		pieceLetters[Board.N_BLACK] = "N";
		pieceLetters[Board.P_BLACK] = "";
	}
	
	
	/**
	 * Creates a book notationm formatter. 
	 */
	public BookNotation() {
		initPieceLetters();
	}
	
	
	/**
	 * Formats a move to algebraic notation. The promotion piece is in
	 * brackets and en passant is indicated, too.  
	 * @param board The board where to move is to be the initial position.
	 * @param move The move to be formatted.
	 * @return The algebraic notation of the move.
	 */
	public final String formatMove(Board board, Move move) {
		if (board == null || move == null) return "";
		// Holding the board's monitor also blocks its synchronized methods, so no other thread
		// sees the position during the makeMove/undoMove check test below.
		synchronized (board) {
			// Move information.
			char piece = move.piece;
			int from = move.fromSquare;
			// Index = row * 8 + column, e.g. 12 gives row 1, column 4, which is e2.
			int fromRow = from / 8;
			int fromCol = from & 7;
			int to = move.toSquare;
			boolean capture = move.hasCapture();
			boolean promotion = move.isPromotion();
			
			// Check if another piece of the same type can move to the square.
			boolean anotherInSameColumn = false;
			boolean anotherInSameRow = false;
			boolean anotherPiece = false;
			// Rivals are other moves of the same piece constant to the same target square.
			Vector<Move> moves = MoveGenerator.generateLegalMoves(board);
			for (int i = 0; i < moves.size(); i++) {
				Move m = moves.elementAt(i);
				if (m.toSquare == to && m.piece == piece && m.fromSquare != from) {
					anotherPiece = true;
					int mFromRow = m.fromSquare / 8;
					int mFromCol = m.fromSquare & 7;
					if (mFromRow == fromRow) {
						anotherInSameRow = true;
					}
					if (mFromCol == fromCol) {
						anotherInSameColumn = true;
					}
				}
			}
			
			// Format move.
			StringBuffer buffer = new StringBuffer(10);
			boolean isCastle = false;
			if (piece == Board.K && from == 4 && to == 6) {
				buffer.append("O-O");
				isCastle = true;
			} else if (piece == Board.K && from == 4 && to == 2) {
				buffer.append("O-O-O");
				isCastle = true;
			} else if (piece == Board.K_BLACK && from == 60 && to == 62) {
				buffer.append("O-O");
				isCastle = true;
			} else if (piece == Board.K_BLACK && from == 60 && to == 58) {
				buffer.append("O-O-O");
				isCastle = true;
			} 
			if (!isCastle) {
				buffer.append(pieceLetters[piece]);
				// Disambiguate the source square of pieces other than pawns.
				if (anotherPiece && piece != Board.P && piece != Board.P_BLACK) {
					// Try file, then rank, then the full square. Knights on b1 and f1 both
					// reaching d2 give Nbd2; rooks on a1 and a5 reaching a3 give R1a3.
					if (!anotherInSameColumn) {
						buffer.append(Squares.names[from].charAt(0));
					} else if (!anotherInSameRow) {
						buffer.append(Squares.names[from].charAt(1));
					} else {
						buffer.append(Squares.names[from]);
					}
				}
				if (capture) {
					// A pawn capture names the source file, e.g. exd5.
					if (piece == Board.P || piece == Board.P_BLACK) {
						buffer.append(Squares.names[from].charAt(0));
					}
					buffer.append("x");
				}
				buffer.append(Squares.names[to]);
				if (move.enPassant) buffer.append(" e.p.");
			}
			// A promotion is shown in brackets, e.g. e8(Q).
			if (promotion) {
				buffer.append("(");
				buffer.append(pieceLetters[move.promotionPiece]);
				buffer.append(")");
			}
			// undoMove takes back the move at currentNode, which makeMove has just set to this
			// move.
			board.makeMove(move);
			if (board.isInCheck()) buffer.append("+");
			board.undoMove();
			return buffer.toString();
		}
	}

}
