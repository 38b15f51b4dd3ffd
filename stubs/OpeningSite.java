// A plain stand-in for the opening viewer's web site, not the site's real server. It serves the
// project's files by path (the JNLP, the jar) and answers the book probe
// games/OpeningViewerprobe.php?fen=POSITION_BOOK_LANG (and the same under online/) from the books
// in stubs/books/. Run it from the project's root: java stubs/OpeningSite.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class OpeningSite {

    static final Path ROOT = Paths.get("").toAbsolutePath().normalize();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OpeningSite::serveFile);
        server.createContext("/games/OpeningViewerprobe.php", OpeningSite::probe);
        server.createContext("/online/OpeningViewerprobe.php", OpeningSite::probe);
        server.start();
        System.out.println("Serving " + ROOT + " at http://localhost:" + port + "/");
    }

    /** Sends a project file, with Last-Modified so that javaws loads a rebuilt jar. */
    static void serveFile(HttpExchange exchange) throws IOException {
        Path file = ROOT.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(ROOT) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".jnlp") ? "application/x-java-jnlp-file"
            : name.endsWith(".jar") ? "application/java-archive" : "application/octet-stream";
        Instant modified = Files.getLastModifiedTime(file).toInstant();
        exchange.getResponseHeaders().set("Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    /** Answers BEGIN, the book's rows for the position, END, ECO and the position's ECO code. */
    static void probe(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String value = query == null || !query.startsWith("fen=") ? ""
            : URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
        int first = value.indexOf('_');
        int last = value.lastIndexOf('_');
        if (first < 0 || first == last) {
            send(exchange, 400, "text/plain", "Expected fen=POSITION_BOOK_LANG\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String position = value.substring(0, first);
        String book = value.substring(first + 1, last);
        String language = value.substring(last + 1);
        String said = exchange.getRequestURI().getPath() + " " + position + " book=" + book + " lang=" + language;
        Path file = ROOT.resolve(Paths.get("stubs", "books", book + ".txt"));
        if (!Files.isRegularFile(file)) {
            System.out.println(said + ": no such book, 404");
            send(exchange, 404, "text/plain", "No such book\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A book holds blocks: a position as Board.toFen() writes it, a line "ECO code", then
        // one line per book move with the 14 '#' fields of OpeningEntry.
        List<String> rows = new ArrayList<>();
        String eco = null;
        String key = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.contains("#")) {
                if (position.equals(key)) rows.add(line);
            } else if (line.startsWith("ECO ")) {
                if (position.equals(key)) eco = line.substring(4).trim();
            } else {
                key = line;
            }
        }
        StringBuilder answer = new StringBuilder("BEGIN\n");
        for (String row : rows) answer.append(row).append('\n');
        answer.append("END\n");
        if (eco != null) answer.append("ECO\n").append(eco).append('\n');
        System.out.println(said + ": " + rows.size() + " rows");
        send(exchange, 200, "text/plain", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        if (head) exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }
}
