/*
 * Draws an interactive chess board with file and rank labels, an optional side-to-move marker
 * column and an optional eight-slot piece bar, all double-buffered through an offscreen image, and
 * turns mouse presses into calls on the viewer. squareBounds maps square numbers (0 is a1, 7 is
 * h1, 63 is h8, as the labels drawn in drawSquare show) to screen rectangles; layoutSquares
 * rebuilds it on flip, and every draw method and hit test reads it. Left presses pick a
 * from-square and then send a from/to pair to the viewer. Presses on the bar choose the piece type
 * or colour that right presses place on or remove from the Board. addNotify must run before
 * update, since it creates the offscreen image that update draws on and paint copies.
 */
package com.selnera.applet;

import com.selnera.chess.Board;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class BoardCanvas extends Canvas {
   /**
    * Edge of one square in pixels, fixed at 45 in the constructor; every rectangle, the canvas
    * size and the label offsets are derived from it.
    */
   private int    squareSize;   
   private Color  darkSquareColor;
   private Color  lightSquareColor;
   private Color  highlightColor;
   
   /**
    * Screen rectangle of each square, indexed by square number; each is shifted by 1 pixel so the
    * one-pixel border drawn in drawSquares stays outside the squares.
    */
   private Rectangle[] squareBounds;      
   /**
    * Eight slots in one row below the board: slots 0 to 5 hold king, queen, rook, bishop, knight
    * and pawn in that order (see selectedPieceCode), slot 6 picks white and slot 7 picks black;
    * only allocated when showPieceBar is set.
    */
   private Rectangle[] pieceBarBounds;
   /**
    * Cells in the column right of the board, level with its bottom and top rows, where drawToggle
    * marks the side to move; only built when showToggle is set.
    */
   private Rectangle   bottomToggleBounds;
   private Rectangle   topToggleBounds;   
   
   private Board   board;
   private boolean whiteAtBottom;
   /**
    * Square chosen by the first left press of a move, or -1 while none is pending.
    */
   private int     selectedSquare;   
   /**
    * Piece-bar slot, 0 to 5, of the piece that right presses place; it starts at 0, the king.
    */
   private int     selectedPiece;   
   private boolean showPieceBar;   
   private boolean showToggle;
   /**
    * True when the bar shows and places white pieces, false for black.
    */
   private boolean pieceBarWhite;
   
   protected Graphics offscreenGraphics;
   protected Image    offscreenImage;   
   
   private OpeningViewer viewer;
   
   public BoardCanvas(OpeningViewer viewer, Board board, boolean showPieceBar, boolean showToggle) {
      this.viewer       = viewer;
      this.board        = board;
      this.squareSize   = 45;
      this.whiteAtBottom = true;
      this.showPieceBar = showPieceBar;
      this.pieceBarWhite = true;
      this.showToggle   = showToggle;
      
      // init reads squareSize, whiteAtBottom and both flags, so they must all be set before this
      // call.
      init();
   }   
   
   public final void addNotify() {
      super.addNotify();
      // The offscreen image can only be created once the native peer exists, so it is made here
      // and filled at once.
      createOffscreen();
   }
   
   /**
    * Paints this component. First, the component is completly painted 
    * on an offscreen object, then the offscreen object is drawn 
    * (using a single drawImage call) onto the screen. This reduces
    * flickering caused by frequent repaints. 
    */
   public final void paint(Graphics g) {
      g.drawImage(offscreenImage, 0, 0, this);
   } 
   
   private void layoutSquares() {
      int x, y;
      
      if (whiteAtBottom) {
         // Layout the square bounds with white at the bottom;
         for (int i = 0; i < 64; i++) {
            // With white at the bottom the file gives x and the rank counts up from the bottom: at
            // size 45, square 0 (a1) lands at (1, 316) and square 63 (h8) at (316, 1).
            x = ((i % 8) * squareSize) + 1;
            y = (7 * squareSize) - ((i / 8) * squareSize) + 1; 
            
            squareBounds[i] = new Rectangle(x, y, squareSize, squareSize);
         }
      }
      else {
         // Layout the square bounds with black at the bottom;
         for (int i = 0; i < 64; i++) {
            // Black at the bottom mirrors the board by placing square i where square 63 - i would
            // go, so a1 moves to (316, 1) in the top right corner.
            x = (((63 - i) % 8) * squareSize) + 1;
            y = (7 * squareSize) - (((63 - i) / 8) * squareSize) + 1; 
            
            squareBounds[i] = new Rectangle(x, y, squareSize, squareSize);
         }            
      }
      // Now Compute the rectangles for the 2 toggle squares;
      if (showToggle) {
         // At size 45 the toggle cells sit at x 360, just right of the 362-pixel board, with the
         // top cell at y 0 and the bottom one at y 315.
         bottomToggleBounds = new Rectangle(8 * squareSize, 7 * squareSize, squareSize, squareSize);
         topToggleBounds    = new Rectangle(8 * squareSize, 0, squareSize, squareSize);
      }
      
   }

   public final void flip() {
      whiteAtBottom = !whiteAtBottom;
      // Only the square rectangles change on a flip; the piece bar keeps its place.
      layoutSquares();
      repaint();
   }
   
   public final void repaintBoard() {
      // Covers the eight squares plus the two border pixels, 362 by 362 at size 45.
      repaint(0, 0, (squareSize * 8) + 2, (squareSize * 8) + 2);
      repaintToggle();
   }
   
   public final void setLightColor(Color color) {
      lightSquareColor = color;
   }  
   
   public final void setDarkColor(Color color) {
      darkSquareColor = color;
   }  
   
   private void init() {
      int h;

      // With the bar, the height is nine and a half squares plus the border, (int)(427.5 + 2) =
      // 429 at size 45; the toggle column adds one square to the width, giving 407.
      h = (showPieceBar) ? (int) ((squareSize * 9.5) + 2) : ((squareSize * 8) + 2); 
      setSize((squareSize * 8) + 2 + ((showToggle) ? squareSize : 0), h);
     
      // Initialize square colors;
      darkSquareColor  = Color.gray;
      lightSquareColor = Color.lightGray;
      highlightColor   = Color.red;
      
      // Initialize square bounds;
      int x, y;
      // Allocated here because layoutSquares fills the array but does not create it.
      squareBounds = new Rectangle[64];
      layoutSquares();

      // Initialize the Piece Bar (if we're showing it at all);
      if (showPieceBar) {
         pieceBarBounds = new Rectangle[8];
         
         for (int i = 0; i < 8; i++) {
            x = ((i % 8) * squareSize) + 1;
            // i / 8 is 0 for every slot, so all slots share one row; the half-square term leaves a
            // 22-pixel gap under the board, so at size 45 the bar starts at y 383 and slot i at x
            // 45i + 1.
            y = (8 * squareSize) - ((i / 8) * squareSize) + 1 + (squareSize / 2); 
            pieceBarBounds[i] = new Rectangle(x, y, squareSize, squareSize);
         }
      }  
      
      // Initialize the selections
      selectedSquare = -1;
      // No square is selected yet, and the king is the default bar piece.
      selectedPiece  = 0;
      
      // Install Listener;
      this.addMouseListener(mouseHandler);
   }
   
   private void paintContents(Graphics g) {
      // Layers are painted back to front: squares first, then pieces over them, then the selection
      // frame on top; the bar and toggle lie outside the board.
      this.drawSquares(g);
      this.drawPieces(g);
      this.drawSelection(g);
      this.drawPieceBar(g);    
      this.drawToggle(g);
   }
   
   public final void update(Graphics g) {
      // The offscreen image is redrawn first and then copied through paint, so the clip of g only
      // limits the copy.
      paintContents(offscreenGraphics);
      paint(g);
   }
   
   private void createOffscreen() {
      offscreenImage = createImage(getSize().width, getSize().height);
      offscreenGraphics = offscreenImage.getGraphics();
      paintContents(offscreenGraphics);
   }
   
   /**
    * Maps the bar slot and colour to a Board piece code; a slot outside 0 to 5 yields Board.EMPTY.
    */
   private char selectedPieceCode() {
      if (pieceBarWhite) {
         switch (selectedPiece) {
            case 0 : 
               return Board.K;
            case 1 :
               return Board.Q;
            case 2 :   
               return Board.R;
            case 3 :   
               return Board.B;
            case 4 :   
               return Board.N;
            case 5 :   
               return Board.P;
         }
      }
      else {
         switch (selectedPiece) {
            case 0 : 
               return Board.K_BLACK;
            case 1 :
               return Board.Q_BLACK;
            case 2 :   
               return Board.R_BLACK;
            case 3 :   
               return Board.B_BLACK;
            case 4 :   
               return Board.N_BLACK;
            case 5 :   
               return Board.P_BLACK;
         }         
      }
      return Board.EMPTY;      
   }
      
   private void drawPieceBar(Graphics g) {
      if (!showPieceBar) {
         return;
      }
      // To prevent a 'hole' in the surface, draw the squares first;
      for (int i = 0; i <= 7; i++) {
         if ((g.getClipBounds() == null) || (g.getClipBounds().intersects(pieceBarBounds[i]))) {
            // Slots alternate colours, starting dark at slot 0.
            boolean isWhite = (i % 2) != 0;
            g.setColor((isWhite) ? lightSquareColor : darkSquareColor);
            g.fillRect(pieceBarBounds[i].x, pieceBarBounds[i].y, squareSize, squareSize);
            // Next, draw the pieces (if we're not drawing the 2 round toggels; 
            if (i < 6) {
               // Slot i draws image 1 + i for the white set and 7 + i for black, scaled into the
               // square with a 3-pixel margin.
               g.drawImage(viewer.pieceImages[(i + ((pieceBarWhite) ? 1 : 7))], pieceBarBounds[i].x + 3, pieceBarBounds[i].y + 3, squareSize - 6, squareSize - 6, this);
            }
         }
      }
      // Next draw a solid/hollow circle on top of the 2 remaining squares;
      g.setColor(Color.white);
      // Slot 6 gets a white disc and slot 7 a black one, each inset 8 pixels (29 pixels across at
      // size 45); unlike the squares, these are drawn whatever the clip.
      g.fillOval(pieceBarBounds[6].x + 8, pieceBarBounds[6].y + 8, squareSize - 16, squareSize - 16);
      g.setColor(Color.black);
      g.fillOval(pieceBarBounds[7].x + 8, pieceBarBounds[7].y + 8, squareSize - 16, squareSize - 16);
      // Finally, draw a border around the whole piecebar
      g.drawRect(0, pieceBarBounds[0].y - 1, 8 * squareSize + 1, squareSize + 1);
      // And draw the selected piece
      if (selectedPiece >= 0) {
         g.setColor(highlightColor);
         // The frame is four 3-pixel strips along the left, top, bottom and right edges, drawn
         // inside the slot so neighbouring slots are untouched.
         g.fillRect(pieceBarBounds[selectedPiece].x, pieceBarBounds[selectedPiece].y, 3, squareSize);
         g.fillRect(pieceBarBounds[selectedPiece].x, pieceBarBounds[selectedPiece].y, squareSize, 3);
         g.fillRect(pieceBarBounds[selectedPiece].x, pieceBarBounds[selectedPiece].y + squareSize - 3, squareSize, 3);
         g.fillRect(pieceBarBounds[selectedPiece].x + squareSize - 3, pieceBarBounds[selectedPiece].y, 3, squareSize);
         // And the toggle;
         int toToggle = 6;
         // The disc of the current bar colour, slot 6 for white and 7 for black, gets the same
         // frame.
         if (!pieceBarWhite) {
            toToggle = 7;
         }
         g.setColor(highlightColor);
         g.fillRect(pieceBarBounds[toToggle].x, pieceBarBounds[toToggle].y, 3, squareSize);
         g.fillRect(pieceBarBounds[toToggle].x, pieceBarBounds[toToggle].y, squareSize, 3);
         g.fillRect(pieceBarBounds[toToggle].x, pieceBarBounds[toToggle].y + squareSize - 3, squareSize, 3);
         g.fillRect(pieceBarBounds[toToggle].x + squareSize - 3, pieceBarBounds[toToggle].y, 3, squareSize);      
      }
   }
 
   private void drawSelection(Graphics g) {
       if (selectedSquare < 0) {
         return;
      }
      // Skipped when the clip misses the square; a null clip means everything is drawn.
      if ((g.getClipBounds() == null) || (g.getClipBounds().intersects(squareBounds[selectedSquare]))) {
         // Draw a square around the selected square
         g.setColor(highlightColor);
         g.fillRect(squareBounds[selectedSquare].x, squareBounds[selectedSquare].y, 3, squareSize);
         g.fillRect(squareBounds[selectedSquare].x, squareBounds[selectedSquare].y, squareSize, 3);
         g.fillRect(squareBounds[selectedSquare].x, squareBounds[selectedSquare].y + squareSize - 3, squareSize, 3);
         g.fillRect(squareBounds[selectedSquare].x + squareSize - 3, squareBounds[selectedSquare].y, 3, squareSize);                
      }
   }
   
   private void drawPiece(Graphics g, int piece, int square) {
      // Empty squares get no image, leaving the colour painted by drawSquare.
      if (piece == Board.EMPTY) {
         return;
      }
      // The Board piece code itself is the index into pieceImages.
      g.drawImage(viewer.pieceImages[piece], squareBounds[square].x + 3, squareBounds[square].y + 3, squareSize - 6, squareSize - 6, this);
   }
   
   private void drawSquare(Graphics g, int square) {
      if ((g.getClipBounds() == null) || (g.getClipBounds().intersects(squareBounds[square]))) {
         // Squares whose rank plus file is odd are light, so a1 (0 + 0) is dark and b1 is light.
         boolean isWhite = (((square / 8) + (square % 8)) % 2 > 0);
         g.setColor((isWhite) ? lightSquareColor : darkSquareColor);              
         g.fillRect(squareBounds[square].x, squareBounds[square].y, squareBounds[square].width, squareBounds[square].height);
         // Draw the chessfield chars at the rightcorner of each square
         if (((0 <= square) && (square < 8) && whiteAtBottom) || ((56 <= square) && (square < 64) && !whiteAtBottom)) {
            // File letters go only on the row shown at the bottom, rank 1 with white at the bottom
            // and rank 8 otherwise; square & 07 is the file, so square 58 gives 'c'; labels take
            // the other square colour to stay readable.
            g.setColor((isWhite) ? darkSquareColor : lightSquareColor);              
            g.drawString(String.valueOf((char) ('a' + (square & 07))),
                         squareBounds[square].x + squareSize - 12, 
                         squareBounds[square].y + squareSize - 5);
         }
         // Draw the chessrank digits in the leftcorner of each square
         if (((square % 8) == 0 && whiteAtBottom) || ((square % 8) == 7 && !whiteAtBottom)) {
            // Rank digits go on the file shown at the left, a with white at the bottom and h
            // otherwise; square 24 gives 24 / 8 + 1 = 4.
            g.setColor((isWhite) ? darkSquareColor : lightSquareColor);              
            g.drawString(String.valueOf ((square / 8) + 1), 
                         squareBounds[square].x + 2, squareBounds[square].y + 15);
         }
      }
   }
   
   private void drawSquares(Graphics g) {
      for (int i = 0; i <= 63; i++) {
         drawSquare(g, i);
      }
      // Draw a border around the board
      g.setColor(Color.black);
      // A black outline 362 pixels square at size 45, just around the squares that start at offset
      // 1.
      g.drawRect(0, 0, 8 * squareSize + 1, 8 * squareSize + 1);
   }

   private void drawToggle(Graphics g) {
      if (!showToggle) {
         return;
      }
      // Both marker areas are wiped with the background first so the previous marker disappears;
      // the wiped area is 2 pixels wider than the 15-pixel circle.
      g.setColor(getBackground());
      g.fillRect(bottomToggleBounds.x + 15 - 1, bottomToggleBounds.y + 15 - 1, 
                  bottomToggleBounds.width - 30 + 2, bottomToggleBounds.height - 30 + 2);
      g.fillRect(topToggleBounds.x + 15 - 1, topToggleBounds.y + 15 - 1, 
                  topToggleBounds.width - 30 + 2, topToggleBounds.height - 30 + 2);
      
      g.setColor(Color.black);
      
      // The marker goes in the cell nearer the side to move, hollow for white and filled for
      // black; for example, black to move with black at the bottom fills the bottom circle.
      if ((board.isWhiteToMove() && whiteAtBottom) || (!board.isWhiteToMove() && !whiteAtBottom)) {
         // The side to move is at the bottom;
         if (board.isWhiteToMove()) {
            g.drawOval(bottomToggleBounds.x + 15, bottomToggleBounds.y + 15, 
                       bottomToggleBounds.width - 30, bottomToggleBounds.height - 30);
         }
         else {
            g.fillOval(bottomToggleBounds.x + 15, bottomToggleBounds.y + 15, 
                       bottomToggleBounds.width - 30, bottomToggleBounds.height - 30);
         }
      }
      else {
         // The side to move is at the top;
         if (board.isWhiteToMove()) {
            g.drawOval(topToggleBounds.x + 15, topToggleBounds.y + 15, 
                       topToggleBounds.width - 30, topToggleBounds.height - 30);
         }
         else {
            g.fillOval(topToggleBounds.x + 15, topToggleBounds.y + 15, 
                       topToggleBounds.width - 30, topToggleBounds.height - 30);
         }
      }      
   }   
   
   private void drawPieces(Graphics g) {
      for (int i = 0; i <= 63; i++) {
         if ((g.getClipBounds() == null) || (g.getClipBounds().intersects(squareBounds[i]))) {
            drawPiece(g, board.getPiece(i), i);
         }
      }
   }
   
   private void onMove(int fromSquare, int toSquare) {
      // Forwards the from/to pair with Board.EMPTY as the third argument; the board itself is not
      // changed here.
      viewer.handleSquareClick(fromSquare, toSquare, Board.EMPTY);
   }
   
   private void repaintPromotionPair(int piece1, int piece2) {
      // Repaints the slot losing the frame and the slot gaining it.
      repaint(pieceBarBounds[piece1].x, pieceBarBounds[piece1].y, pieceBarBounds[piece1].width, pieceBarBounds[piece1].height);
      repaint(pieceBarBounds[piece2].x, pieceBarBounds[piece2].y, pieceBarBounds[piece2].width, pieceBarBounds[piece2].height);      
   }
   
   private void repaintPromotionBar() {
      // One request covering slots 0 to 7, 360 pixels wide at size 45, since a colour change swaps
      // every image and both disc frames.
      repaint(pieceBarBounds[0].x, pieceBarBounds[0].y, 8 * pieceBarBounds[0].width, pieceBarBounds[0].height);      
   }   
   
   public final void repaintSquare(int fieldID) {
      repaint(squareBounds[fieldID].x, squareBounds[fieldID].y, squareBounds[fieldID].width, squareBounds[fieldID].height);
   }
   
   public final void repaintToggle() {
      if (!showToggle) {
         return;
      }
      // The union spans both toggle cells and the column between them, so a single request covers
      // the marker column.
      Rectangle r = topToggleBounds.getBounds().union(bottomToggleBounds);
      repaint(r.x, r.y, r.width, r.height);      
   }
   
   private void placePiece(int field) {
      char pieceAtTo = board.getPiece(field);
      char oldPiece  = selectedPieceCode();
      // Placing the piece a square already holds removes it, so a second right press undoes the
      // first; any other content is overwritten.
      if (pieceAtTo == oldPiece) {
         board.setPiece(field, Board.EMPTY);
      }
      else {
         board.setPiece(field, oldPiece);
      }
      repaintSquare(field);
      viewer.refresh();
   }
   
   private int findSquare(int x, int y) {
      for (int i = 0; i < 64; i++) {
         // Board squares return 0 to 63 and bar slots 100 to 107, keeping the ranges apart for
         // mousePressed; presses elsewhere, the toggle cells included, return -1.
         if (squareBounds[i].contains(x, y)) {
            return i;
         }
      }
      if (showPieceBar) {
         for (int i = 0; i < 8; i++) {
            if (pieceBarBounds[i].contains(x, y)) {
               return 100 + i;
            }
         }
         return -1;
      }
      return -1;
   }

   MouseAdapter mouseHandler = new MouseAdapter() {      
      public final void mousePressed(MouseEvent e) {
         int field = findSquare(e.getX(), e.getY());
         // User has leftmouse-button clicked on the 64 squares;
         if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
            if ((field >= 0) && (field <= 63)) {
               char sqrValue = board.getPiece(field);
               // A pending selection turns any left press on the board into a move, even onto an
               // empty square or the same square, and the selection is then cleared.
               if ((selectedSquare >= 0) && (selectedSquare <= 63)) {
                  onMove(selectedSquare, field);
                  int fromField = selectedSquare;
                  // Reset selection;                 
                  selectedSquare = -1;
                  // Repaint the fields that have been changed (to update the mark);
                  repaintSquare(fromField);
                  // Both ends are repainted to erase the old frame and show any piece change; the
                  // toggle is repainted because the side to move may have changed.
                  repaintSquare(field);
                  repaintToggle();
               }
               else if (sqrValue != Board.EMPTY) {
                     // Without a pending selection, only a square holding a piece can be selected.
                     selectedSquare = field;
                     // Repaint the field that has been changed (to update the mark);
                     repaintSquare(selectedSquare);    
               }
            }
         }      
         // User has clicked on the promotion piecebar;
         if (showPieceBar && (field >= 100) && (field <= 107)) {
            // The bar reacts to any mouse button; slots 100 to 105 set the piece type and 106 or
            // 107 the colour, leaving the other unchanged.
            boolean oldIsWhite  = pieceBarWhite;
            int     oldPiece = selectedPiece;
            switch (field) {
               case 100 :  
                  selectedPiece = 0;
                  break;
               case 101 :  
                  selectedPiece = 1;
                  break;               
               case 102 :  
                  selectedPiece = 2;
                  break;               
               case 103 :  
                  selectedPiece = 3;
                  break;               
               case 104 :  
                  selectedPiece = 4;
                  break;               
               case 105 :  
                  selectedPiece = 5;
                  break;                           
               case 106 :
                  pieceBarWhite = true;
                  break;               
               case 107 :
                  pieceBarWhite = false;
                  break;               
            }
            // The the user has (de)selected the black or white piece bar, refresh whole piecebar;
            if (pieceBarWhite != oldIsWhite) {
               repaintPromotionBar();
            }
            if (oldPiece != selectedPiece) {
               repaintPromotionPair(oldPiece, selectedPiece);
            }
         }      
         // Right presses edit the board only when the bar is shown, since the bar supplies the
         // piece to place.
         if (showPieceBar && ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)) {
            if ((field >= 0) && (field <= 63)) {
               // Pawns cannot be placed on the first or last rank
               if (((selectedPieceCode() == Board.P) || (selectedPieceCode() == Board.P_BLACK)) && !((8 <= field) && (field <= 55))) {
                  return;
               }
               // Any pending move selection is dropped before the edit.
               selectedSquare = -1;
               placePiece(field);                           
            }
         }      
      }
   };  
   
}
