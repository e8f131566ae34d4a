import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the MIDlet headless in MicroEmulator (whose class loader finds the game's
 * resources), presses keys frame by frame and reads or calls GameCanvas statics by reflection.
 */
final class Phone {
    /**
     * These are the MIDP key codes the game receives; -6 and -7 are the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Class<?> game;
    static Object canvas;

    static synchronized void start() throws Exception {
        if (game != null) {
            return;
        }
        // An in-memory record store keeps saves out of later runs; the screen is 240 by 320.
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "JJSeedRPG"});
        // Polls the static gameCanvas field for up to 500 x 20 ms = 10 s. If it stays null,
        // getClass below throws.
        for (int i = 0; i < 500 && canvas == null; i++) {
            Thread.sleep(20);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                Field f = midlet.getClass().getDeclaredField("gameCanvas");
                f.setAccessible(true);
                canvas = f.get(null);
            }
        }
        game = canvas.getClass();
    }

    /** Starts the game and waits for the sound question, then the main menu (sound stays off). */
    static void toMainMenu() throws Exception {
        start();
        waitScreen(23, 200);
        tap(RIGHT_SOFT);
        waitScreen(2, 400);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(game, name).get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(game, name).set(null, value);
    }

    /** Reads a field of an object of another game class (Actor, Unit). */
    static Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static int numOf(Object target, String name) throws Exception {
        return ((Number) of(target, name)).intValue();
    }

    /** Calls a GameCanvas method (static or on the canvas) by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        return invoke(game, canvas, name, args);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object... args) throws Exception {
        // The first method whose name and argument count match is taken. Overloads with the same
        // count are picked in the order reflection lists them, which is not fixed.
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a method of an object of another game class (Actor, Unit). */
    static Object callOn(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    /** From the main menu: new game, through the two prologue pages and loading, to the map. */
    static void newGame() throws Exception {
        while (num("selection") != 0) {
            tap(LEFT);
        }
        tap(FIRE);
        waitScreen(33, 10);
        tap(RIGHT_SOFT);
        tap(RIGHT_SOFT);
        waitScreen(9, 10);
        waitScreen(8, 200);
    }

    /** Stands the player just left of the actor with this uid, facing it. */
    static void besideActor(int uid) throws Exception {
        Object actor = call("findActor", uid);
        Object player = get("player");
        // 14 pixels left of the actor, facing right (direction 1) towards it.
        callOn(player, "setPosition", numOf(actor, "posX") - 14, numOf(actor, "posY"));
        field(player.getClass(), "direction").set(player, 1);
    }

    /** Waits until the int field holds the value. */
    static void waitFor(String name, int value, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && num(name) != value; i++) {
            frames(1);
        }
        if (num(name) != value) {
            throw new AssertionError(name + " " + num(name) + " instead of " + value);
        }
    }

    /** Waits until n more frames have started. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // A frame counts as started when frameStart changes. Each frame waits at most 1000 x 2
            // ms and then goes on without failing.
            long start = ((Long) get("frameStart")).longValue();
            for (int t = 0; t < 1000 && ((Long) get("frameStart")).longValue() == start; t++) {
                Thread.sleep(2);
            }
        }
    }

    static void press(int key) throws Exception {
        call("keyPressed", key);
    }

    static void release(int key) throws Exception {
        call("keyReleased", key);
    }

    /** A press seen by the game for one frame, then released. */
    static void tap(int key) throws Exception {
        // The press starts on a fresh frame and is held over two frame starts, so the game loop
        // sees it.
        frames(1);
        press(key);
        frames(2);
        release(key);
        frames(1);
    }

    static void waitScreen(int screen, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && num("screenId") != screen; i++) {
            frames(1);
        }
        if (num("screenId") != screen) {
            throw new AssertionError("screen " + num("screenId") + " instead of " + screen);
        }
    }

    /** Stops the game loop, so that a test can call game code on its own thread. */
    static void pause() throws Exception {
        set("paused", true);
        // The sleep gives a frame already under way time to end before the test touches game
        // state.
        frames(1);
        Thread.sleep(150);
    }

    static void resume() throws Exception {
        set("paused", false);
    }
}
