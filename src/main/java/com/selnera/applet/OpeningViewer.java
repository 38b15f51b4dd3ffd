/*
 * Runs an applet in which the user plays moves on a board and sees, for each position, a table of
 * candidate continuations with their statistics plus the position's ECO code. init reads the
 * applet parameters, builds the board, buttons, move list and OpeningTable, and then calls reset.
 * Every change of position (a square click, a table double-click, undo, FEN input, a book or
 * language switch) ends in OpeningTable.showGame, mostly through refreshTable, which first saves
 * and clears the ECO field. showOpeningName takes the received lines, fills the table and sets the
 * ECO field. The Board game and the moveHistory strings are shared state that each handler keeps
 * in step.
 */
package com.selnera.applet;

import com.selnera.book.BookNotation;
import com.selnera.chess.Board;
import com.selnera.chess.Fen;
import com.selnera.chess.Move;
import com.selnera.chess.MoveGenerator;
import com.selnera.chess.MoveList;
import com.selnera.chess.PieceCodes;
import com.selnera.chess.Squares;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

/**
 * The main class for the opening move viewer applet
 */
public class OpeningViewer extends Applet implements ActionListener,ItemListener {

    Button fenButton,resetButton,undoButton,flipButton;
    BoardCanvas boardView;
    TextField fenField,ecoField;

    protected Image[] pieceImages;
    OpeningTable openingTable;
    /**
     * Path segment placed into the probe URL; it stays "games" unless init sees the one site value
     * that switches it to "online".
     */
    private String folder = "games";
    public int languageCode; // 1=de 2=en

    TextArea moveList;
    ScrollPane tableScroll;

    private String lastEco = "";

    Choice bookChoice,languageChoice;
    Vector bookNames,bookFiles;

    Board game;

    // colors
    Color whiteColor,blackColor,buttonColor,tableHeaderColor,tableSelectedColor;

    /** a list containing all the moves made on the board */
    private Vector moveHistory = new Vector();

    /**
     * Returns the URL used to probe the opening data for a FEN position.
     */
    public final String getProbeUrl() {
        // The URL is the code base text, then folder, then the script path, and it ends with an
        // empty fen parameter, so the position text must be appended to it by whoever uses it.
        return getCodeBase().toString() + folder +
            "/OpeningViewerprobe.php?fen=";
    }

    /**
     * Called when the applet is loaded in the browser
     */
    public void init() {

        bookNames = new Vector();
        bookFiles = new Vector();
        bookChoice = new Choice();
        languageChoice = new Choice();

        setBackground(Color.white);

        // language
        String language = getParameter("lang");
        // A missing lang parameter falls back to "en", and any value other than "de" loads the
        // English messages with languageCode 2; Messages must be loaded here, before any label or
        // button text below is read.
        if(language == null) language = "en";
        if (language.equals("de")) {
           Messages.loadGerman();
           languageCode = 1;
        }
        else {
           Messages.loadEnglish();
           languageCode = 2;
        }

        // site identifier
        String site = getParameter("site");
        if (site == null) site = "";
        // A missing site parameter is treated as empty and keeps the default folder.
        if (site.equals("selnera")) folder = "online";

        // openings books
        String books = getParameter("books");
        if (books != null) {
           // The books parameter alternates display names and file names separated by "#", e.g.
           // "Main#main.bk#Gambits#gb.bk" gives the names Main and Gambits with the files main.bk
           // and gb.bk; the two vectors stay index-aligned so that getSelectedBook can map a
           // chosen name to its file.
           String[] bookList = StringUtils.split(books, "#");
           for (int i=0;i<bookList.length;i+=2) {
             bookNames.addElement(bookList[i]);
             bookChoice.add(bookList[i]);
             bookFiles.addElement(bookList[i+1]);
           }
        }

        // colors
        String colorWhite = getParameter("colorWhite");
        // Each color parameter is "red,green,blue" in decimal, e.g. "240,217,181"; a missing
        // parameter leaves the field null, and later steps apply only non-null colors, so the
        // components keep their own defaults.
        if(colorWhite != null) {
            String[] wc = StringUtils.split(colorWhite,",");
            whiteColor = new Color(Integer.parseInt(wc[0]),
                                   Integer.parseInt(wc[1]),
                                   Integer.parseInt(wc[2]));
        }
        String colorBlack = getParameter("colorBlack");
        if(colorBlack != null) {
            String[] bc = StringUtils.split(colorBlack,",");
            blackColor = new Color(Integer.parseInt(bc[0]),
                                   Integer.parseInt(bc[1]),
                                   Integer.parseInt(bc[2]));
        }
        String colorButton = getParameter("colorButton");
        if(colorButton != null) {
            String[] btc = StringUtils.split(colorButton,",");
            buttonColor = new Color(Integer.parseInt(btc[0]),
                                   Integer.parseInt(btc[1]),
                                   Integer.parseInt(btc[2]));
        }
        String colorTableHeader = getParameter("colorTableHeader");
        if(colorTableHeader != null) {
            String[] thc = StringUtils.split(colorTableHeader,",");
            tableHeaderColor = new Color(Integer.parseInt(thc[0]),
                                   Integer.parseInt(thc[1]),
                                   Integer.parseInt(thc[2]));
        }
        String colorTableSelected = getParameter("colorTableSelected");
        if(colorTableSelected != null) {
            String[] tsc = StringUtils.split(colorTableSelected,",");
            tableSelectedColor = new Color(Integer.parseInt(tsc[0]),
                                   Integer.parseInt(tsc[1]),
                                   Integer.parseInt(tsc[2]));
        }

        // initialize the game
        game = new Board();

        // initialize gui components
        setLayout(new BorderLayout(10,10));

        // piece images
        pieceImages = new Image[13];
        // Each image is stored at the index of its Board piece code and loaded as a class resource
        // next to OpeningViewer.
        pieceImages[Board.K] = getToolkit().getImage(
            OpeningViewer.class.getResource("wk.gif"));
        pieceImages[Board.Q] = getToolkit().getImage(
            OpeningViewer.class.getResource("wq.gif"));
        pieceImages[Board.R] = getToolkit().getImage(
            OpeningViewer.class.getResource("wr.gif"));
        pieceImages[Board.B] = getToolkit().getImage(
            OpeningViewer.class.getResource("wb.gif"));
        pieceImages[Board.N] = getToolkit().getImage(
            OpeningViewer.class.getResource("wn.gif"));
        pieceImages[Board.P] = getToolkit().getImage(
            OpeningViewer.class.getResource("wp.gif"));
        pieceImages[Board.K_BLACK] = getToolkit().getImage(
            OpeningViewer.class.getResource("bk.gif"));
        pieceImages[Board.Q_BLACK] = getToolkit().getImage(
            OpeningViewer.class.getResource("bq.gif"));
        pieceImages[Board.R_BLACK] = getToolkit().getImage(
            OpeningViewer.class.getResource("br.gif"));
        pieceImages[Board.B_BLACK] = getToolkit().getImage(
            OpeningViewer.class.getResource("bb.gif"));
        pieceImages[Board.N_BLACK] = getToolkit().getImage(
            OpeningViewer.class.getResource("bn.gif"));
        pieceImages[Board.P_BLACK] = getToolkit().getImage(
            OpeningViewer.class.getResource("bp.gif"));

        // board
        boardView = new BoardCanvas(this,game,false,true);
        if(whiteColor != null) boardView.setLightColor(whiteColor);
        if(blackColor != null) boardView.setDarkColor(blackColor);

        // input FEN field
        fenField = new TextField("");
        fenButton = new Button(Messages.inputFen);
        fenButton.addActionListener(this);
        Panel fenPanel = new Panel(new BorderLayout(10,10));
        fenPanel.add(fenField,BorderLayout.CENTER);
        fenPanel.add(fenButton,BorderLayout.EAST);

        // eco field
        ecoField = new TextField("");
        ecoField.setEditable(false);
        ecoField.setBackground(Color.white);
        // Four languages are offered, but only "de" or "en" is preselected, following
        // languageCode; picking any entry only refetches the table through itemStateChanged and
        // does not reload Messages.
        languageChoice.add("de");
        languageChoice.add("en");
        languageChoice.add("es");
        languageChoice.add("fr");
        if(languageCode == 1) languageChoice.select("de");
        else languageChoice.select("en");

        Panel ecoPanel = new Panel(new BorderLayout());
        ecoPanel.add(ecoField,BorderLayout.CENTER);
        ecoPanel.add(languageChoice,BorderLayout.EAST);

        resetButton = new Button(Messages.startPosition);
        resetButton.addActionListener(this);

        undoButton = new Button(Messages.takeBack);
        undoButton.addActionListener(this);

        flipButton = new Button(Messages.flipBoard);
        flipButton.addActionListener(this);

        moveList = new TextArea("", 3, 40);
        moveList.setEditable(false);
        moveList.setBackground(Color.white);

        Panel buttonPanel = new Panel(new GridLayout(5,1,10,10));
        buttonPanel.add(resetButton);
        buttonPanel.add(undoButton);
        buttonPanel.add(bookChoice);
        buttonPanel.add(flipButton);
        buttonPanel.add(fenPanel);

        bookChoice.addItemListener(this);
        languageChoice.addItemListener(this);

        Panel copyRight = new Panel(new GridLayout(3,1,5,5));
        copyRight.add(new Label(""));
        copyRight.add(new Label(Messages.copyright));
        copyRight.add(new Label(Messages.website));

        Panel buttonPanel1 = new Panel(new BorderLayout(10,10));
        buttonPanel1.add(buttonPanel,BorderLayout.NORTH);
        buttonPanel1.add(copyRight,BorderLayout.SOUTH);
        buttonPanel1.add(moveList,BorderLayout.CENTER);

        Panel boardPanel = new Panel(new BorderLayout(10,10));
        boardPanel.add(boardView,BorderLayout.CENTER);
        boardPanel.add(ecoPanel,BorderLayout.SOUTH);

        // top panel
        Panel topPanel = new Panel(new BorderLayout(10,10));
        topPanel.add(boardPanel,BorderLayout.WEST);
        topPanel.add(buttonPanel1,BorderLayout.CENTER);

        // opening table
        openingTable = new OpeningTable(this);
        // Each optional color is applied only when its parameter was given; buttonColor covers all
        // four buttons and both choices.
        if(tableHeaderColor != null) openingTable.setHeaderColor(tableHeaderColor);
        if(tableSelectedColor != null) openingTable.setHighlightColor(tableSelectedColor);
        if(buttonColor != null) {
            fenButton.setBackground(buttonColor);
            flipButton.setBackground(buttonColor);
            resetButton.setBackground(buttonColor);
            undoButton.setBackground(buttonColor);
            languageChoice.setBackground(buttonColor);
            bookChoice.setBackground(buttonColor);
        }
        tableScroll = new ScrollPane();
        tableScroll.add(openingTable);

        // window
        add(topPanel,BorderLayout.NORTH);
        add(tableScroll,BorderLayout.CENTER);

        validate();

        // reset uses game, boardView, fenField, moveList and openingTable, so it must run after
        // all of them are built; it also starts the first fetch, for the start position.
        reset();

        super.init();
    }

    /**
     * Get the file of the selected book
     */
    public final String getSelectedBook() {
        // Maps the displayed book name back to its file through the parallel bookNames and
        // bookFiles vectors; a name not in the list gives the empty string.
        String book = bookChoice.getSelectedItem();
        for(int i=0;i<bookNames.size();i++) {
          if (book.equals(bookNames.elementAt(i)))
            return (String)bookFiles.elementAt(i);
        }
        return "";
    }

    /**
     * Get the selected language
     */
    public final String getSelectedLanguage() {
        return languageChoice.getSelectedItem();
    }

    /**
     * Reset the game
     */
    private void reset() {
        // With lastEco cleared, a reply with no usable code for the start position shows an empty
        // field rather than a code carried over from the previous game.
        lastEco = "";
        moveHistory.removeAllElements();
        game.reset();
        refreshFields();
        boardView.repaintBoard();
        // showGame is called directly rather than through refreshTable, so the ECO field keeps its
        // text until showOpeningName replaces it, and lastEco stays empty.
        openingTable.showGame(game);
    }

    /**
     * Process button presses
     */
    public final void actionPerformed(ActionEvent e) {
        if(e.getSource() == fenButton) {
            // The field is emptied before parsing; refreshFields, reached through applyFen, then
            // writes the board's own FEN back into it.
            String fen = fenField.getText();
            fenField.setText("");
            applyFen(fen);
        }
        else if(e.getSource() == resetButton) {
            reset();
        }
        else if(e.getSource() == undoButton) {
            game.undoMove();
            // The size check keeps an undo with an empty history from calling removeElementAt(-1),
            // which would throw.
            if(moveHistory.size() > 0) {
                moveHistory.removeElementAt(moveHistory.size()-1);
            }
            boardView.repaint();
            // The table is refetched for the position after the undo, and the fields then show its
            // FEN and the shortened history.
            refreshTable();
            refreshFields();
        }
        else if(e.getSource() == flipButton) {
            boardView.flip();
        }
    }

    /**
     * Refresh the whole window
     */
    public final void refresh() {
        refreshFields();
        refreshTable();
    }

    /**
     * Update the move table
     */
    public final void refreshTable() {
        // The current ECO text is saved before it is cleared, so showOpeningName can restore it
        // when the reply for the new position has no usable code; e.g. if one position showed a
        // code and the reply for the next has an empty code line, the earlier code is shown again.
        lastEco = ecoField.getText();
        ecoField.setText("");
        openingTable.showGame(game);
    }

    /**
     * Set up the board from a position in text form
     */
    public final void applyFen(String fen) {
        // Fen.parse fills the existing game; history and lastEco are cleared because moves and
        // codes from before the FEN do not belong to the new position.
        Fen.parse(fen,game);
        lastEco = "";
        moveHistory.removeAllElements();
        boardView.repaintBoard();
        refresh();
    }

    /**
     * Handle the pressing of squares on the chess board
     */
    public final void handleSquareClick(int sourceSquare,
                                        int destSquare,
                                        char promoPiece) {     

        // get a promotion if necessary
        if(promoPiece == Board.EMPTY &&
           (
            (game.getPiece(sourceSquare) == Board.P && 
             (Squares.isRank8(destSquare))) ||
            (game.getPiece(sourceSquare) == Board.P_BLACK &&
             (Squares.isRank1(destSquare)))
           )) {
            // A piece is asked for only when none was passed and a white pawn moves to rank 8 or a
            // black pawn to rank 1; the dialog is modal, so setVisible blocks here until it is
            // closed, and the choice is read afterwards.
            ResultDialog resultDialog = new ResultDialog(this);
            resultDialog.setVisible(true);
            resultDialog.toFront();
            // The color comes from the pawn on the source square, so a black pawn yields a black
            // promotion code.
            promoPiece = resultDialog.getResultChar(
                PieceCodes.isWhitePiece(game.getPiece(sourceSquare)));
        }

        // attempt to make the move
        MoveList movesAvailable = MoveGenerator.generateLegalMoves(game);

        // findMove returns null for a from/to/promotion triple that is not legal, so such clicks
        // change nothing; for a legal one the Move is looked up a second time to be played.
        if(movesAvailable.findMove(sourceSquare,destSquare,promoPiece) != null) {

            Move move = movesAvailable.findMove(
                sourceSquare,destSquare,promoPiece);

            // update the moves list
          String prefix = ((game.getPlyCount()/2)+1)+".";
          // The number comes from the ply count before the move: ply 0 with white to move gives
          // "1.", ply 1 with black to move gives "1...". When history already has entries and
          // black moves, the prefix is dropped because white's entry carries the number, giving
          // "1.e4 e5"; only a black move that is the first recorded entry, as after a FEN, keeps
          // the "n..." form.
          if (game.isWhiteToMove() == false) prefix = prefix+"..";
          if (moveHistory.size() > 0 &&
              game.isWhiteToMove() == false)
            prefix = "";
          // The text is formatted before makeMove, so formatMove is given the position the move is
          // played from; translatePieces then swaps the piece letters for the loaded language.
          String moveText = prefix+
                OpeningViewer.translatePieces(new BookNotation().formatMove(game, move));
          moveHistory.addElement(moveText);

            // update the board
            game.makeMove(move);
            boardView.repaint();

            // update the move table
            refreshTable();

            // update the text fields
            refreshFields();
        }
    }

    /**
     * Gets the moves made so far, four per line
     */
    public final String getMoveHistoryText() {
        // Four entries are four half-moves, e.g. "1.e4 e5 2.Nf3 Nc6 " and then a newline before
        // "3.Bb5"; every entry is followed by a space.
        String s = "";
        for (int i=0;i<moveHistory.size();i++) {
          if (i % 4 == 0 && i > 0)
            s += "\n";
          s += ((String)moveHistory.elementAt(i))+" ";
        }
        return s;
    }

    /**
     * Refresh the text fields
     */
    public final void refreshFields() {
        // Both fields are rewritten in full from the current game and moveHistory each time.
        fenField.setText(Fen.format(game));
        moveList.setText(getMoveHistoryText());
    }

    /**
     * Handle changing of the selected opening book or language
     */
    public final void itemStateChanged(ItemEvent e) {
        // A book change and a language change both only refetch the table for the current
        // position; neither touches the board or the history.
        if (e.getSource() == bookChoice) {
          refreshTable();
        }
        else if (e.getSource() == languageChoice) {
          refreshTable();
        }
    }

    /**
     * Show the lines received for a position and its ECO code
     */
    public final void showOpeningName(Vector lines,Board position) {
        // loadRows parses the rows itself and stops at the ECO line, so here only the line after
        // "ECO" is read, as the code.
        openingTable.loadRows(lines);

        // The loop stops one short of the end so that elementAt(i+1) stays in range; an "ECO" on
        // the last line is therefore ignored.
        for(int i = 0; i < lines.size()-1; i++) {
           String line = (String)lines.elementAt(i);
           
          if(line.equalsIgnoreCase("ECO")) {
              // A code of one character or less counts as none, and lastEco is shown instead; only
              // the first ECO marker is used, and without any marker the field keeps whatever text
              // it had.
              if(((String)lines.elementAt(i+1)).length() > 1) {
                ecoField.setText((String)lines.elementAt(i+1));
              }
              else {
                ecoField.setText(lastEco);
              }
              return;
          }
        }
    }

    /**
     * Translate the piece letters into those of the current language
     */
    public static String translatePieces(String moveText) {
       // The replacement runs in two passes through the placeholders z, y, t, w, v and u, so a
       // translated letter that equals another English piece letter is not translated again. E.g.
       // if the pawn letter were "B", direct replacement would turn P into B and then into the
       // bishop letter. Here P becomes u and B becomes w; w is replaced before u, so the pawn's B
       // is never re-read. Only uppercase letters are matched, so the file letters a to h are left
       // alone.
       return moveText.replace('K','z')
                      .replace('Q','y')
                      .replace('R','t')
                      .replace('B','w')
                      .replace('N','v')
                      .replace('P','u')
                      .replace('z',Messages.letterKing.charAt(0))
                      .replace('y',Messages.letterQueen.charAt(0))
                      .replace('t',Messages.letterRook.charAt(0))
                      .replace('w',Messages.letterBishop.charAt(0))
                      .replace('v',Messages.letterKnight.charAt(0))
                      .replace('u',Messages.letterPawn.charAt(0));
    }
}
