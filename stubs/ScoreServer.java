/*
 * Stand-in for the game's online score server at www.scores.example, which cannot be had. It runs
 * on the JDK alone, listens on 127.0.0.1 at the port it is given, keeps every submission in memory
 * and lists the best ten of a game and series. The game reaches it through the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=<port>, so the URLs in the code stay as written.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    private static final int SCORES_LISTED = 10;

    private final HttpServer server;
    /** Each entry is {game, series, name, score}. */
    private final List<String[]> entries = new ArrayList<String[]>();

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // GET /backend/scoresubmission.asp?game=..&name=..&score=..&series=..&email=..&country=..
        server.createContext("/backend/scoresubmission.asp", exchange -> {
            Map<String, String> query = parse(exchange);
            try {
                Integer.parseInt(query.get("score"));
            } catch (NumberFormatException badScore) {
                answer(exchange, 400, "bad score\n");
                return;
            }
            synchronized (entries) {
                entries.add(new String[] {query.get("game"), query.get("series"), query.get("name"), query.get("score")});
            }
            answer(exchange, 200, "OK\n");
        });
        // GET /backend/scorelist.asp?game=..&series=..: one "name,score" line an entry, best first
        server.createContext("/backend/scorelist.asp", exchange -> {
            Map<String, String> query = parse(exchange);
            List<String[]> listed = new ArrayList<String[]>();
            synchronized (entries) {
                for (String[] entry : entries) {
                    if (entry[0].equals(query.get("game")) && entry[1].equals(query.get("series"))) {
                        listed.add(entry);
                    }
                }
            }
            listed.sort((a, b) -> Integer.parseInt(b[3]) - Integer.parseInt(a[3]));
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < listed.size() && i < SCORES_LISTED; i++) {
                body.append(listed.get(i)[2]).append(',').append(listed.get(i)[3]).append('\n');
            }
            answer(exchange, 200, body.toString());
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String text = exchange.getRequestURI().getQuery();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new ScoreServer(port);
        System.out.println("Score server stand-in on 127.0.0.1:" + port);
    }
}
