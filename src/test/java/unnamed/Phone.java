package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;


/**
 * Test harness: runs a MIDlet in MicroEmulator (headless, fresh in-memory RMS) and runs test code inside
 * that MIDlet's class loader, the one that loads the game. A test class keeps its game code in static
 * methods and calls them through {@link #run}; those methods use no lambdas (the emulator's loader reads
 * class files with an old ASM). The emulator's classes are reached through the system class loader, since the
 * MIDlet's loader holds a copy of MIDletBridge of its own.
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
        return (MIDlet) emulator("org.microemu.MIDletBridge", "getCurrentMIDlet", null, null);
    }

    private static Object emulator(String type, String method, Object target, Object arg) {
        try {
            Class c = ClassLoader.getSystemClassLoader().loadClass(type);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == (arg == null ? 0 : 1)) {
                    return arg == null ? m.invoke(target) : m.invoke(target, arg);
                }
            }
            throw new NoSuchMethodException(type + "." + method);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String midletName() {
        MIDlet m = midlet();
        return m == null ? null : m.getClass().getName();
    }

    /** Presses and releases a key as the phone's keypad does, with time for the game's frames between. */
    public static void press(int keyCode) {
        hold(keyCode, 250);
    }

    /** Holds a key down for ms (a walker keeps walking while its key is held: 110 ms is one tile). */
    public static void hold(int keyCode, int ms) {
        Object access = emulator("org.microemu.MIDletBridge", "getMIDletAccess", null, midlet());
        Object display = emulator("org.microemu.MIDletAccess", "getDisplayAccess", access, null);
        emulator("org.microemu.DisplayAccess", "keyPressed", display, new Integer(keyCode));
        sleep(ms);
        emulator("org.microemu.DisplayAccess", "keyReleased", display, new Integer(keyCode));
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

    /** Waits as until(c) does and fails the test with the message what when c does not come to hold. */
    public static void until(String what, Condition c) {
        if (!until(c)) {
            throw new AssertionError(what);
        }
    }

    public interface Condition {
        boolean holds();
    }
}
