/*
 * Drives an OpeningViewer through its applet entry point inside a real AWT frame, with a loopback
 * HttpServer acting as the book site. start builds the parameters and stub, shows the frame, calls
 * init and waits for the first answer; the tests then act through handleSquareClick,
 * actionPerformed, itemStateChanged and dispatched mouse events, and read back the FEN field, move
 * list, table cells and painted pixels. Answers arrive on other threads, so checks on the table or
 * ECO field go through await, which polls with a five-second limit, while asked records every
 * request for the probe checks.
 */
package com.selnera.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selnera.chess.Board;
import com.sun.net.httpserver.HttpServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Each job of the viewer, through OpeningViewer as init builds it; the test is the applet host and the site. */
public class OpeningViewerTest {

	/**
	 * START_FEN and E4_FEN are the standard FEN the field shows; START, E4 and E4_E5 are the probe
	 * form of the same positions, with one '1' per empty square and commas between ranks and
	 * fields, which is what the site looks its answers up by.
	 */
	static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
	static final String E4_FEN = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1";
	static final String START = "rnbqkbnr,pppppppp,11111111,11111111,11111111,11111111,PPPPPPPP,RNBQKBNR,w,KQkq,-,0,1";
	static final String E4 = "rnbqkbnr,pppppppp,11111111,11111111,1111P111,11111111,PPPP1PPP,RNBQKBNR,b,KQkq,-,0,1";
	static final String E4_E5 = "rnbqkbnr,pppp1ppp,11111111,1111p111,1111P111,11111111,PPPP1PPP,RNBQKBNR,w,KQkq,-,0,2";

	/**
	 * Builds one answer line of 14 '#'-separated fields holding the move text, its from and to
	 * square indexes and, in the seventh field, the count; row("e4", 12, 28, 300) is e2 to e4 with
	 * count 300, which the table shows in column 3.
	 */
	static String row(String move, int from, int to, int count) {
		return move + "#" + from + "#" + to + "#0#=#500#" + count + "#500#2400#2400#2000#1#1#1\n";
	}

	/** The site's answers by position; book "missing" answers 404. */
	static final Map<String, String> ANSWERS = Map.of(
		START, "BEGIN\n" + row("d4", 11, 27, 200) + row("e4", 12, 28, 300) + row("Nf3", 6, 21, 100) + "END\nECO\nA00\n",
		E4, "BEGIN\n" + row("c5", 50, 34, 40) + row("e5", 52, 36, 50) + "END\nECO\nB00\n",
		E4_E5, "BEGIN\n" + row("Nf3", 6, 21, 70) + "END\nECO\n-\n");

	HttpServer site;
	/**
	 * Every request's path and raw query in arrival order; a copy-on-write list because the server
	 * thread appends while the test thread reads.
	 */
	final List<String> asked = new CopyOnWriteArrayList<>();
	Frame frame;
	OpeningViewer viewer;

	@Before
	public void startSite() throws Exception {
		// Port 0 lets the system pick a free port, which start reads back through getAddress to
		// build the code base.
		site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		site.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			asked.add(exchange.getRequestURI().getPath() + "?" + query);
			// The query is "fen=" then position, book and language joined by '_', e.g. START +
			// "_main_en"; the position form has no '_', so probe[0] is the position and probe[1]
			// the book.
			String[] probe = query.substring("fen=".length()).split("_");
			// Book "missing" gets a 404 with no body; a position with no entry gets an empty
			// BEGIN/END list, so the table shows no rows.
			String answer = probe[1].equals("missing") ? null : ANSWERS.getOrDefault(probe[0], "BEGIN\nEND\n");
			byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows, which holds for the 404.
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
	}

	@After
	public void stop() {
		// stop(0) closes the server without waiting; disposing the frame releases its window so
		// the next test builds its own.
		site.stop(0);
		if (frame != null) frame.dispose();
	}

	/** Starts the viewer as the host does, with the books Main, Gambits and Broken (no such book on the site). */
	void start(String... parameters) throws Exception {
		// Pairs given to start overwrite the default books, and a name not in the map makes
		// getParameter return null.
		Map<String, String> values = new HashMap<>();
		values.put("books", "Main#main#Gambits#gambits#Broken#missing");
		for (int i = 0; i < parameters.length; i += 2) values.put(parameters[i], parameters[i + 1]);
		// Both document base and code base point at the loopback site, so the viewer's probes
		// reach the handler set up in startSite.
		URL codeBase = new URL("http://127.0.0.1:" + site.getAddress().getPort() + "/");
		viewer = new OpeningViewer();
		viewer.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return values.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		frame = new Frame();
		frame.add(viewer);
		frame.setSize(800, 700);
		// Shown first, as the host shows its panel: init then makes each field's peer before the
		// first answer sets its text.
		frame.setVisible(true);
		viewer.init();
		// init probes the start position in the first book, Main; waiting for its three rows and
		// ECO A00 lets every test begin from a settled table.
		awaitAnswer(3, "A00");
	}

	/**
	 * Checks the condition every 20 ms and fails with the given text once five seconds have
	 * passed.
	 */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until MoveFetcher's threads, which read the live board, have ended. */
	static void awaitFetches() throws InterruptedException {
		// Polls until no live thread is named getMoves, so a later assertion can't race a fetch
		// that is still reading the board or filling the table.
		await("the fetches to end", () -> Thread.getAllStackTraces().keySet().stream()
			.noneMatch(thread -> thread.getName().equals("getMoves")));
	}

	/**
	 * Both the row count and the ECO text must match, since either alone may still belong to the
	 * previous answer.
	 */
	void awaitAnswer(int rows, String eco) throws InterruptedException {
		await(rows + " rows and ECO " + eco,
			() -> viewer.openingTable.getRowCount() == rows && viewer.ecoField.getText().equals(eco));
	}

	String lastAsked() {
		return asked.get(asked.size() - 1);
	}

	void press(Object button) {
		// Calls actionPerformed directly with the given source, skipping the AWT event queue, so
		// the action has run on the test thread when press returns.
		viewer.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
	}

	/** Picks an item as the user does: the choice changes, then the viewer hears of it. */
	void choose(Choice choice, String item) {
		// An AWT Choice fires no ItemEvent when selected from code, so the event is built and
		// passed to the viewer by hand.
		choice.select(item);
		viewer.itemStateChanged(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
	}

	static void mouse(Component component, int id, int x, int y) {
		// dispatchEvent delivers to the component's listeners at once; every event is a
		// left-button one with click count 1, so a double click is sent as two separate events.
		component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(),
			InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/**
	 * Paints into an 800 by 500 off-screen image and returns the colour at (x, y) without alpha: a
	 * MoveTable through paintTable, any other component through update.
	 */
	static int pixel(Component component, boolean table, int x, int y) {
		BufferedImage image = new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB);
		if (table) ((MoveTable) component).paintTable(image.getGraphics());
		else component.update(image.getGraphics());
		return image.getRGB(x, y) & 0xffffff;
	}

	/**
	 * Masks off the alpha byte as pixel does, so the two results compare equal.
	 */
	static int rgb(int r, int g, int b) {
		return new Color(r, g, b).getRGB() & 0xffffff;
	}

	@Test
	public void startShowsTheStartPositionAndTheFirstBooksRowsByCount() throws Exception {
		// The site sends d4, e4, Nf3 in that order, but the table lists them by count: 300, 200,
		// 100.
		start("lang", "en");
		assertEquals(START_FEN, viewer.fenField.getText());
		assertEquals("/games/OpeningViewerprobe.php?fen=" + START + "_main_en", asked.get(0));
		assertEquals("e4", viewer.openingTable.getCell(0, 0));
		assertEquals("d4", viewer.openingTable.getCell(1, 0));
		assertEquals("Nf3", viewer.openingTable.getCell(2, 0));
		assertEquals("300", viewer.openingTable.getCell(0, 3));

		// Square indexes are rank * 8 + file: 12 to 28 is e2-e4, 52 to 36 is e7-e5.
		viewer.handleSquareClick(12, 28, Board.EMPTY);
		awaitAnswer(2, "B00");
		viewer.handleSquareClick(52, 36, Board.EMPTY);
		// the answer's ECO of "-" keeps the code shown before
		awaitAnswer(1, "B00");
	}

	@Test
	public void aMoveByTwoSquaresIsMadeWhenLegal() throws Exception {
		start();
		// 12 to 36 is e2-e5, which is not legal, so neither the FEN nor the move list changes.
		viewer.handleSquareClick(12, 36, Board.EMPTY);
		assertEquals(START_FEN, viewer.fenField.getText());
		assertEquals("", viewer.moveList.getText());
		viewer.handleSquareClick(12, 28, Board.EMPTY);
		assertEquals(E4_FEN, viewer.fenField.getText());
		awaitAnswer(2, "B00");
		assertEquals("/games/OpeningViewerprobe.php?fen=" + E4 + "_main_en", lastAsked());
		viewer.handleSquareClick(52, 36, Board.EMPTY);
		// 6 to 21 is g1-f3; after the knight move the FEN's half-move clock is 1.
		viewer.handleSquareClick(6, 21, Board.EMPTY);
		assertEquals("1.e4 e5 2.Nf3 ", viewer.moveList.getText());
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R b KQkq - 1 2", viewer.fenField.getText());
	}

	@Test
	public void promotionTakesThePieceChosenInTheDialog() throws Exception {
		start();
		viewer.fenField.setText("7k/4P3/8/8/8/8/8/4K3 w - - 0 1");
		press(viewer.fenButton);
		// The move runs on its own thread because the promotion dialog is modal and would block
		// the test thread until OK.
		Thread move = new Thread(() -> viewer.handleSquareClick(52, 60, Board.EMPTY));
		move.start();
		ResultDialog[] dialog = new ResultDialog[1];
		await("the promotion dialog", () -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof ResultDialog && window.isShowing()) dialog[0] = (ResultDialog) window;
			}
			// the dialog is open and the move waits in its modal loop, which OK ends
			return dialog[0] != null && Arrays.stream(move.getStackTrace())
				.anyMatch(call -> call.getClassName().equals("java.awt.WaitDispatchSupport"));
		});
		// Selecting the knight and firing OK ends the modal loop, so join returns and square 60,
		// e8, holds a white knight.
		dialog[0].resultChoice.select(Messages.knight);
		dialog[0].okButton.dispatchEvent(new ActionEvent(dialog[0].okButton, ActionEvent.ACTION_PERFORMED, ""));
		move.join(5000);
		assertEquals(Board.N, viewer.game.getPiece(60));
		assertEquals("1.e8(N) ", viewer.moveList.getText());
	}

	@Test
	public void takeBackStartPositionAndFlipBoard() throws Exception {
		start();
		viewer.handleSquareClick(12, 28, Board.EMPTY);
		awaitAnswer(2, "B00");
		viewer.handleSquareClick(52, 36, Board.EMPTY);
		await("the rows after 1.e4 e5", () -> viewer.openingTable.getRowCount() == 1);

		// Undo takes back only e5; the probe for 1.e4 is sent again and brings back its two rows.
		press(viewer.undoButton);
		assertEquals(E4_FEN, viewer.fenField.getText());
		assertEquals("1.e4 ", viewer.moveList.getText());
		await("the rows after 1.e4", () -> viewer.openingTable.getRowCount() == 2);

		press(viewer.resetButton);
		assertEquals(START_FEN, viewer.fenField.getText());
		assertEquals("", viewer.moveList.getText());
		awaitAnswer(3, "A00");

		// Flipped, e2 is drawn where d7 was and e4 where d5 was.
		press(viewer.flipButton);
		// The presses go through boardView's own mouse handling, so they check how the flipped
		// board maps pixels to squares.
		mouse(viewer.boardView, MouseEvent.MOUSE_PRESSED, 156, 66);
		mouse(viewer.boardView, MouseEvent.MOUSE_PRESSED, 156, 156);
		assertEquals(E4_FEN, viewer.fenField.getText());
	}

	@Test
	public void inputFenSetsThePositionOnlyForAFen() throws Exception {
		start();
		viewer.handleSquareClick(12, 28, Board.EMPTY);
		awaitAnswer(2, "B00");

		// A FEN with its own full-move number replaces the played line: the move list empties, and
		// the next white move is numbered from that field, giving 3.Bb5.
		String fen = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";
		viewer.fenField.setText(fen);
		press(viewer.fenButton);
		assertEquals(fen, viewer.fenField.getText());
		assertEquals("", viewer.moveList.getText());
		await("the probe of the new position", () -> lastAsked().contains(
			"r1bqkbnr,pppp1ppp,11n11111,1111p111,1111P111,11111N11,PPPP1PPP,RNBQKB1R,w,KQkq,-,2,3_main_en"));
		// Square 5 to 33 is f1-b5.
		viewer.handleSquareClick(5, 33, Board.EMPTY);
		assertEquals("3.Bb5 ", viewer.moveList.getText());

		String before = viewer.fenField.getText();
		// Empty text leaves both the position and the field as they were, as Fen.parse does for
		// any text that is no FEN.
		viewer.fenField.setText("");
		press(viewer.fenButton);
		assertEquals(before, viewer.fenField.getText());

		// Lets fetches for earlier positions end, so none of them can still change the table after
		// the next FEN is set.
		awaitFetches();
		viewer.fenField.setText("8/8/8/8/8/8/3k4/4K3 w - - 0 1");
		press(viewer.fenButton);
		assertEquals("8/8/8/8/8/8/3k4/4K3 w - - 0 1", viewer.fenField.getText());
		awaitFetches();
		assertEquals(0, viewer.openingTable.getRowCount());
		// The probe form of the kings-only position would contain "111k1111,1111K111"; no request
		// carried it, and the table still ends with no rows.
		for (String probe : asked) assertTrue(probe, !probe.contains("111k1111,1111K111"));
	}

	@Test
	public void tableRowsAreHighlightedByAClickAndPlayedByADoubleClick() throws Exception {
		start();
		// Broken maps to book "missing", which the site answers with 404, leaving an empty table.
		choose(viewer.bookChoice, "Broken");
		await("the failed probe", () -> lastAsked().endsWith("_missing_en"));
		awaitFetches();
		assertEquals(0, viewer.openingTable.getRowCount());

		choose(viewer.bookChoice, "Main");
		awaitAnswer(3, "A00");
		// A click at y 54 falls in the second row, whose pixels at y 49 turn yellow, while y 35
		// and y 40 lie in the first row.
		int yellow = Color.yellow.getRGB() & 0xffffff;
		assertTrue(pixel(viewer.openingTable, true, 300, 49) != yellow);
		mouse(viewer.openingTable, MouseEvent.MOUSE_CLICKED, 10, 54);
		assertEquals("the second row is highlighted", yellow, pixel(viewer.openingTable, true, 300, 49));
		assertTrue(pixel(viewer.openingTable, true, 300, 35) != yellow);
		// A single click only highlights a row, so the position is unchanged.
		assertEquals(START_FEN, viewer.fenField.getText());

		mouse(viewer.openingTable, MouseEvent.MOUSE_CLICKED, 10, 40);
		mouse(viewer.openingTable, MouseEvent.MOUSE_CLICKED, 10, 40);
		assertEquals("the first row, e4, is played", E4_FEN, viewer.fenField.getText());
	}

	@Test
	public void theProbeCarriesTheChosenBookAndLanguage() throws Exception {
		start();
		// Each choice sends a new probe for the same start position with only the book or the
		// language changed.
		choose(viewer.bookChoice, "Gambits");
		await("the Gambits probe", () -> lastAsked().endsWith(START + "_gambits_en"));
		choose(viewer.languageChoice, "fr");
		await("the French probe", () -> lastAsked().endsWith(START + "_gambits_fr"));
	}

	@Test
	public void germanOnTheSelneraSite() throws Exception {
		// Site "selnera" moves the probe from /games/ to /online/, and lang "de" gives German
		// labels and S for the knight in both the table and the move list.
		start("lang", "de", "site", "selnera");
		assertEquals("/online/OpeningViewerprobe.php?fen=" + START + "_main_de", asked.get(0));
		assertEquals("Zug zur\u00fcck", viewer.undoButton.getLabel());
		assertEquals("FEN eingeben", viewer.fenButton.getLabel());
		assertEquals("Sf3", viewer.openingTable.getCell(2, 0));
		viewer.handleSquareClick(12, 28, Board.EMPTY);
		viewer.handleSquareClick(52, 36, Board.EMPTY);
		viewer.handleSquareClick(6, 21, Board.EMPTY);
		assertEquals("1.e4 e5 2.Sf3 ", viewer.moveList.getText());
	}

	@Test
	public void colourParametersReachTheButtonsBoardAndTable() throws Exception {
		// Colours are passed as "r,g,b" text.
		start("colorWhite", "240,217,181", "colorBlack", "181,136,99", "colorButton", "10,20,30",
			"colorTableHeader", "255,200,200", "colorTableSelected", "180,255,180");
		assertEquals(new Color(10, 20, 30), viewer.undoButton.getBackground());
		assertEquals(new Color(10, 20, 30), viewer.bookChoice.getBackground());
		// With the board unflipped these pixels lie on a1 and b1, so they show colorBlack and
		// colorWhite.
		assertEquals("a1 is dark", rgb(181, 136, 99), pixel(viewer.boardView, false, 23, 338));
		assertEquals("b1 is light", rgb(240, 217, 181), pixel(viewer.boardView, false, 68, 338));
		// y 5 falls in the table header; after the click at y 40 selects the first row, y 35 shows
		// the selected colour.
		assertEquals(rgb(255, 200, 200), pixel(viewer.openingTable, true, 300, 5));
		mouse(viewer.openingTable, MouseEvent.MOUSE_CLICKED, 10, 40);
		assertEquals(rgb(180, 255, 180), pixel(viewer.openingTable, true, 300, 35));
	}
}
