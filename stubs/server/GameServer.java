package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server, on localhost. Usage: GameServer PORT NAME, where NAME is the
 * player's name (at most 6 characters). It answers the game's three requests as Base reads them:
 * infos.php gives the pack's block count, the name and four flag bytes (no credit line);
 * data.php?n=K gives block K of the data pack (DataPack); score.php?s=S keeps the score and
 * answers with its rank among the scores received so far. Any other address gets a plain page.
 */
public final class GameServer {

    private static final int BLOCK = 10240;

    private final byte[] pack;
    private final String name;
    private final List<Integer> scores = new ArrayList<>();

    private GameServer(String name) throws IOException {
        this.name = name;
        pack = DataPack.build();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || args[1].length() > 6) {
            System.err.println("usage: GameServer PORT NAME (a name of at most 6 characters)");
            System.exit(2);
        }
        HttpServer http = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("game server on http://localhost:" + http.getAddress().getPort() + "/");
    }

    /** Starts the server on port (0 picks a free one). */
    public static HttpServer start(int port, String name) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", handler(name));
        http.start();
        return http;
    }

    /** What answers the game's requests, for a server made elsewhere. */
    public static HttpHandler handler(String name) throws IOException {
        return new GameServer(name)::answer;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (path.endsWith("/infos.php")) {
            out.writeInt((pack.length + BLOCK - 1) / BLOCK);
            out.writeBytes(name);
            out.write(0);
            out.write(new byte[] { 0, 0, 0, 0 }); // the second 0: no credit line
        } else if (path.endsWith("/data.php")) {
            int block = Integer.parseInt(parameter(query, "n"));
            int from = block * BLOCK;
            out.write(pack, from, Math.min(BLOCK, pack.length - from));
        } else if (path.endsWith("/score.php")) {
            int score = Integer.parseInt(parameter(query, "s"));
            int rank = 1;
            synchronized (scores) {
                for (int other : scores) {
                    if (other > score) {
                        rank++;
                    }
                }
                scores.add(score);
                out.write(new byte[] { 1, 0 });
                out.writeBytes("Rank " + rank + " of " + scores.size());
            }
            out.write(0);
        } else {
            out.writeBytes("<html><body>rft</body></html>");
        }
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream body = exchange.getResponseBody()) {
            bytes.writeTo(body);
        }
    }

    private static String parameter(String query, String key) {
        return Arrays.stream(query.split("&")).filter(p -> p.startsWith(key + "=")).findFirst().orElse("=0").split("=", 2)[1];
    }
}
