import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the packaged game in MicroEmulator's Headless host in this JVM, as a user starts it, and
 * reads and drives it through the MIDlet's class loader. Keys go through the host's display, as
 * the phone sends them.
 */
class GameHost {

    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    /** everything the game and the host printed */
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    static MIDlet midlet;

    static void start() throws Exception {
        if (midlet == null) {
            PrintStream both = new PrintStream(new Tee(System.out), true);
            System.setOut(both);
            System.setErr(new PrintStream(new Tee(System.err), true));
            Headless.main(new String[] { "target/pop2.jar" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Pop2MIDlet")
            && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas", () -> get("GameCanvas", "ready").equals(true));
    }

    /** Starts the game and waits for the main menu. */
    static void startToMenu() throws Exception {
        start();
        waitFor("the main menu", () -> screen() == 2, 60000);
        frames(2); // the update after the copyright pages unlocks the keys
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    static Field field(String cls, String name) throws NoSuchFieldException {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** a static field, or an instance field of the canvas */
    static Object get(String cls, String name) {
        try {
            return field(cls, name).get(cls.equals("GameCanvas") ? canvas() : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(cls.equals("GameCanvas") ? canvas() : null, value);
    }

    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(cls.equals("GameCanvas") ? canvas() : null, args);
            }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() throws ReflectiveOperationException {
        Field f = type("Pop2MIDlet").getDeclaredField("canvas");
        f.setAccessible(true);
        return f.get(null);
    }

    static int screen() {
        return getInt("GameCanvas", "screen");
    }

    /** Presses a key for one update and releases it, as a person taps it. */
    static void press(int code) throws Exception {
        hold(code);
        frames(2);
        release(code);
        frames(2);
    }

    static void hold(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Waits until the game loop has run n more updates. */
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long before = (Long) get("GameCanvas", "now");
            waitFor("a frame", () -> (Long) get("GameCanvas", "now") != before);
        }
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        waitFor(what, done, 20000);
    }

    static void waitFor(String what, BooleanSupplier done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ")");
            Thread.sleep(5);
        }
    }

    static String output() {
        synchronized (output) {
            return output.toString();
        }
    }

    /** Copies what is printed into output as well. */
    static class Tee extends java.io.OutputStream {
        final PrintStream to;

        Tee(PrintStream to) {
            this.to = to;
        }

        public void write(int b) {
            to.write(b);
            synchronized (output) {
                output.write(b);
            }
        }
    }
}
