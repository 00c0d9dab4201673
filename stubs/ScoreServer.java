/*
 * Stand-in for the game's score server (the record.php named in ScoreReporter), which is not to be
 * had: a small HTTP server on loopback. It keeps each mobile's best score and answers the records
 * table, best first, one "mobile score" line an entry, as GameCanvas.parseRecords reads it.
 *
 * Start: java -cp target/classes ScoreServer [port]    (port 8088 when none is given)
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {
    static final int TABLE_SIZE = 10;

    private final Map<String, Integer> best = new HashMap<String, Integer>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/game/score/record.php", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Score server on 127.0.0.1:" + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        // a submission (proc=1) with a phone number of digits and a whole score is kept if it is that phone's best
        String mobile = query.get("mobile");
        String score = query.get("score");
        if ("1".equals(query.get("proc")) && mobile != null && mobile.matches("[0-9]+") && score != null && score.matches("[0-9]+")) {
            int value = Integer.parseInt(score);
            synchronized (best) {
                Integer old = best.get(mobile);
                if (old == null || value > old.intValue())
                    best.put(mobile, Integer.valueOf(value));
            }
        }
        byte[] body = table().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String table() {
        List<Map.Entry<String, Integer>> entries;
        synchronized (best) {
            entries = new ArrayList<Map.Entry<String, Integer>>(best.entrySet());
        }
        Collections.sort(entries, (a, b) -> b.getValue().compareTo(a.getValue()));
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < entries.size() && i < TABLE_SIZE; i++)
            table.append(entries.get(i).getKey()).append(' ').append(entries.get(i).getValue()).append('\n');
        return table.toString();
    }
}
