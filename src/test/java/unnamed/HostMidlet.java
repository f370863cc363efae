package unnamed;

import javax.microedition.midlet.MIDlet;

/** An empty MIDlet: gives the tests of single parts the emulator's MIDlet class loader without starting the game. */
public class HostMidlet extends MIDlet {
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
