package unnamed;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import com.dalnevia.rftD.Base;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Launcher;
import com.nttdocomo.util.Timer;
import com.sun.net.httpserver.HttpServer;

import server.GameServer;

/**
 * Base of the tests: each test gets a new scratchpad and the game's server stand-in, starts the
 * game as the phone does, and plays it with the keys. Keys: 16 left, 17 up, 18 right, 19 down,
 * 20 select, 21 and 22 the soft keys.
 */
public abstract class Phone {

    protected Path scratchpad;
    protected HttpServer server;
    protected Base app;
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void newPhone() throws Exception {
        // The file is created only to get a unique path and then deleted, so every test begins
        // with no scratchpad, as on a first start.
        scratchpad = Files.createTempFile("rft", ".sp");
        Files.delete(scratchpad);
        System.setProperty("scratchpad", scratchpad.toString());
        startServer();
        console = System.out;
        // Captures the console with autoflush, so the tests can check the "[sound]", "[dialog]"
        // and "[browser]" lines the game prints.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
    }

    @After
    public void endPhone() throws Exception {
        // Stops every timer first, so nothing from this test keeps running into the next.
        Timer.stopAll();
        System.setOut(console);
        if (server != null) {
            server.stop(0);
        }
        // The file may never have been created, for example when the download failed.
        Files.deleteIfExists(scratchpad);
    }

    protected void startServer() throws Exception {
        // Port 0 takes any free port. The property tells the game which one was chosen.
        server = GameServer.start(0, "TESTER");
        System.setProperty("server.port", String.valueOf(server.getAddress().getPort()));
    }

    protected String printed() throws Exception {
        return printed.toString("UTF-8");
    }

    /** Starts the game and waits for the main menu. */
    protected MainCanvas start() throws Exception {
        launch();
        MainCanvas menu = menu();
        // animFrames 0 means no slide is running. Keys pressed during a slide are not taken.
        waitFor("the main menu", () -> menu.screenState == 0 && (short) get(menu, "animFrames") == 0, 30000);
        return menu;
    }

    protected void launch() throws Exception {
        // Stops the timers of an earlier launch in this JVM before the game starts again.
        Timer.stopAll();
        app = (Base) Launcher.launch(null);
    }

    protected MainCanvas menu() throws Exception {
        waitFor("the menu canvas", () -> get(app, "mainScreen") != null, 10000);
        return (MainCanvas) get(app, "mainScreen");
    }

    /** Presses and releases a key, and waits until the game has handled it. */
    protected static void press(int... keys) throws Exception {
        for (int key : keys) {
            Display.keyPressed(key);
            Display.keyReleased(key);
            idle();
        }
    }

    /** Waits until the event thread has handled everything queued so far. */
    protected static void idle() throws Exception {
        // The empty task runs only after every event queued before it, so the return means those
        // events were handled.
        EventQueue.invokeAndWait(() -> { });
    }

    protected static void waitFor(String what, BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 20 ms until done or the time is up.
            Thread.sleep(20);
        }
    }

    /** Presses a key and waits for the slide it starts to end. */
    protected static void move(MainCanvas menu, int key) throws Exception {
        press(key);
        settle(menu);
    }

    /** Waits for a menu slide to end, so that the next key is taken. */
    protected static void settle(MainCanvas menu) throws Exception {
        waitFor("the slide", () -> (short) get(menu, "animFrames") == 0, 5000);
    }

    /** Picks a stage from the level list (item 0: a championship) and starts it with the sliders as they are. */
    protected GameScreen pick(MainCanvas menu, int item) throws Exception {
        press(20);
        waitFor("the level list", () -> menu.screenState == 1, 5000);
        settle(menu);
        // The loop also ends if the list is left. The item wraps, so any listed item is reached.
        while (menu.screenState == 1 && (byte) get(menu, "selectedIndex") != item) {
            move(menu, 18);
        }
        press(20);
        waitFor("the sliders", () -> menu.screenState == 5, 5000);
        settle(menu);
        press(20);
        return race();
    }

    /** Waits for the race screen and takes its timer over: from here on the test ticks it. */
    protected GameScreen race() throws Exception {
        waitFor("the race", () -> app.engine != null && Display.getCurrent() == app.engine, 20000);

        GameScreen race = app.engine;
        // State 2 is the intro. The game's timer is stopped so that only tick() advances the race,
        // one step at a time.
        waitFor("the intro", () -> (int) get(race, "state") == 2, 10000);
        ((Timer) get(race, "gameTimer")).stop();
        return race;
    }

    /** Ticks through the intro and the four start steps. */
    protected static void go(GameScreen race) throws Exception {
        for (int i = 0; i < 200 && state(race) != 1; i++) {
            tick(race, 1);
        }
    }

    /** Drives to the end of the race and ticks on until the outcome shows: results or run over. */
    protected static void finish(GameScreen race, int target) throws Exception {
        drive(race, target, () -> state(race) != 1, 3000);
        // State 4 is ticked through for at most 300 ticks, then 20 more let the outcome screen
        // show.
        for (int i = 0; i < 300 && state(race) == 4; i++) {
            tick(race, 1);
        }
        tick(race, 20);
    }

    /** Goes from the main menu to the level list and back, so that the menu reads the save again. */
    protected static void reload(MainCanvas menu) throws Exception {
        press(20);
        waitFor("the level list", () -> menu.screenState == 1, 5000);
        press(22);
        waitFor("the main menu", () -> menu.screenState == 0, 5000);
        settle(menu);
    }

    /** One game tick, on the event thread. */
    protected static void tick(GameScreen race, int count) throws Exception {
        Timer timer = get(race, "gameTimer");
        for (int i = 0; i < count; i++) {
            // Calls the handler the timer would call. invokeAndWait makes each tick end before the
            // next starts.
            EventQueue.invokeAndWait(() -> race.timerExpired(timer));
        }
    }

    protected static int state(GameScreen race) {
        return get(race, "state");
    }

    /**
     * Races at full boost, steering to keep the player about target pixels beside the road's
     * centre, until done or the ticks run out.
     */
    protected static void drive(GameScreen race, int target, BooleanSupplier done, int ticks) throws Exception {
        Display.keyPressed(17);
        int before = 0;
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            int now = get(race, "cameraOffsetX");
            // Guesses the offset four ticks ahead from the last change. For example, now 30 and
            // before 26 give 46. With target 40, no key is pressed anywhere from 32 to 48, which
            // keeps the steering from swinging.
            int ahead = now + 4 * (now - before);
            before = now;
            steer(ahead < target - 8 ? 16 : ahead > target + 8 ? 18 : 0);
            tick(race, 1);
        }
        // Leaves no key held once driving ends.
        steer(0);
        Display.keyReleased(17);
    }

    private static void steer(int key) {
        // Presses at most one of left and right and releases the other.
        for (int k : new int[] { 16, 18 }) {
            if (k == key) {
                Display.keyPressed(k);
            } else {
                Display.keyReleased(k);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T get(Object target, String name) {
        try {
            // A Class as target reads a static field, with a null receiver.
            return (T) field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared in that class itself, not inherited ones.
        Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
