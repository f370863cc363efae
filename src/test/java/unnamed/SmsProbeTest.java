package unnamed;

import org.junit.Test;
import basic.BeginMidlet;

public class SmsProbeTest {
    @Test
    public void probe() throws Throwable {
        Phone.start("basic.BeginMidlet");
        Phone.sleep(4000);
        Phone.run(getClass(), "dump");
        Phone.run(getClass(), "open");
        Phone.sleep(2000);
        Phone.run(getClass(), "dump");
        Phone.press(-6);
        Phone.sleep(4000);
        Phone.run(getClass(), "dump");
    }

    public static void dump() {
        System.out.println("PROBE top=" + Screen2.getTopLayer() + " state=" + BeginMidlet.getInstance().currentState
            + " shield=" + NoteMenu.shield + " thread alive? layers=" + Screen2.layers);
    }

    public static void open() {
        BeginMidlet.getInstance().handleEvent(1901, 1701, 0, null);
    }
}
