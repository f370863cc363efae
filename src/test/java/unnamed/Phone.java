package unnamed;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test harness: runs a MIDlet in MicroEmulator (headless, fresh in-memory RMS) and runs test code inside
 * that MIDlet's class loader, the one that loads the game. A test class keeps its game code in static
 * methods and calls them through {@link #run}; those methods use no lambdas (the emulator's loader reads
 * class files with an old ASM).
 */
public final class Phone {
    private static boolean started;

    /** Starts the MIDlet in MicroEmulator, once per test JVM (surefire forks one JVM a test class). */
    public static synchronized void start(String midletClass) throws Exception {
        if (!started) {
            started = true;
            final String[] args = { "--rms", "memory", "--appclasspath", System.getProperty("appclasspath"), midletClass };
            Thread t = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(args);
                }
            };
            t.setDaemon(true);
            t.start();
        }
        for (int i = 0; i < 200 && !midletClass.equals(midletName()); i++) {
            Thread.sleep(50);
        }
    }

    /** Calls static method {@code name} of {@code code} as the MIDlet's class loader loads it. */
    public static void run(Class code, String name) throws Throwable {
        try {
            midlet().getClass().getClassLoader().loadClass(code.getName()).getMethod(name).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static String midletName() {
        MIDlet m = midlet();
        return m == null ? null : m.getClass().getName();
    }

    /** Presses and releases a key as the phone's keypad does, with time for the game's frames between. */
    public static void press(int keyCode) {
        DisplayAccess d = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
        d.keyPressed(keyCode);
        sleep(250);
        d.keyReleased(keyCode);
        sleep(250);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to ten seconds for a condition the game reaches on its own thread. */
    public static boolean until(Condition c) {
        for (int i = 0; i < 200; i++) {
            if (c.holds()) {
                return true;
            }
            sleep(50);
        }
        return c.holds();
    }

    public interface Condition {
        boolean holds();
    }
}
