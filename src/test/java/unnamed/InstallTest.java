/*
 * Checks the first install and later starts, against the HTTP server that Phone starts before each
 * test or against a proxy built around GameServer's handler. The tests watch menu.screenState, the
 * loadProgress bar, the scratchpad records read through Base and the printed dialog lines.
 * Together they cover the full download, a start with no server at all, and a download cut off
 * partway and picked up again on the next start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.dalnevia.rftD.Base;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/** Installing the game from the server and starting it. */
public class InstallTest extends Phone {

    @Test
    public void firstStartDownloadsThePackAndReachesTheMenuThroughTheLogoAndSlide() throws Exception {
        // launch is used instead of start because start would skip the screens shown on the way to
        // the menu.
        launch();
        MainCanvas menu = menu();
        List<Byte> shown = new ArrayList<>();
        waitFor("the main menu", () -> {
            // A state is added only when it differs from the last one, so the list holds the order
            // of screens without repeats.
            if (shown.isEmpty() || shown.get(shown.size() - 1) != menu.screenState) {
                shown.add(menu.screenState);
            }
            return menu.screenState == 0;
        }, 30000);
        assertEquals(List.of((byte) 10, (byte) 6, (byte) 7, (byte) 0), shown);
        int[] bar = get(menu, "loadProgress");
        assertTrue(bar[0] >= bar[1]);
        // Records 8 and 12 both hold 8 after a full download. The cut test below shows that record
        // 12 holds the next block to fetch: 3 once blocks 0 to 2 have arrived.
        assertEquals(8, Base.readIntRecord(8));
        assertEquals(8, Base.readIntRecord(12));
        assertEquals("TESTER", Base.readPlayerName());
        assertEquals("Valley", ((String[]) app.stageNames)[1]);
    }

    @Test
    public void secondStartNeedsNoServer() throws Exception {
        start();
        // The second start runs from the scratchpad alone. Setting server to null keeps endPhone
        // from stopping it twice.
        server.stop(0);
        server = null;
        MainCanvas menu = start();
        assertEquals(0, menu.screenState);
    }

    @Test
    public void firstStartWithoutServerShowsTheConnectionErrorAndEnds() throws Exception {
        server.stop(0);
        server = null;
        launch();
        // With no server, the game ends by itself after printing the connection-error dialog.
        waitFor("the end", app::isTerminated, 30000);
        assertTrue(printed(), printed().contains("[dialog] " + Base.textChunk7 + ": " + Base.textChunk11));
    }

    @Test
    public void cutOffDownloadGoesOnFromTheNextBlock() throws Exception {
        server.stop(0);
        List<String> asked = new ArrayList<>();
        boolean[] cut = { true };
        HttpHandler game = GameServer.handler("TESTER");
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            // The greedy .* keeps only what follows the last "&n=". A query without "&n=" stays
            // whole, and a missing query becomes "null" through String.valueOf.
            String block = query.replaceAll(".*&n=", "");
            if (exchange.getRequestURI().getPath().endsWith("data.php")) {
                asked.add(block);
                // cut is a one-element array so the handler sees the change made later in the
                // test. From block 3 on, each data.php request gets a bare 503.
                if (cut[0] && Integer.parseInt(block) >= 3) {
                    exchange.sendResponseHeaders(503, -1);
                    exchange.close();
                    return;
                }
            }
            game.handle(exchange);
        });
        server.start();
        // The game reads server.port, so the next launch connects to this proxy.
        System.setProperty("server.port", String.valueOf(server.getAddress().getPort()));
        launch();
        MainCanvas menu = menu();
        waitFor("the end", app::isTerminated, 30000);
        assertEquals(3, Base.readIntRecord(12));
        int[] bar = get(menu, "loadProgress");
        assertTrue(bar[0] > 0 && bar[0] < bar[1]);
        cut[0] = false;
        asked.clear();
        start();
        // The second start asks only for blocks 3 to 7, so the download picks up at the block
        // saved in record 12 rather than at 0.
        assertEquals(List.of("3", "4", "5", "6", "7"), asked);
    }
}
