package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import basic.BeginMidlet;

/** The script VM as the game drives it: /vmtest/a.s from archive /vmtest.rc (tools/test-res/vmtest.rc). */
public class ScriptVmTest {
    static StringBuffer log = new StringBuffer();

    /**
     * An ApiHandler logging its calls into log; "foo" pops (int, string) and returns int * 10. Typed Object
     * (cast at the call) because surefire links this class where the game's classes are not.
     */
    static Object host(final StringBuffer log) {
        return new ApiHandler() {
            public void callApi(ApiCall call, String name) {
                if (name.equals("foo")) {
                    int n = call.readInt();
                    log.append("foo(" + n + "," + call.readString() + ")");
                    call.returnInt(n * 10);
                } else {
                    log.append(name + "(" + call.readInt() + ")");
                }
            }
        };
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("unnamed.HostMidlet");
    }

    @Test
    public void scriptCallsHostAndPrefixHandler() throws Throwable {
        Phone.run(getClass(), "hostCalls");
    }

    public static void hostCalls() {
        log.setLength(0);
        ScriptManager2 sm = ScriptManager2.getInstance();
        StringBuffer vmt = new StringBuffer();
        sm.register((ApiHandler) host(vmt), "vmt");
        ApiCall a = sm.createActor("/vmtest/a.s", (ApiHandler) host(log));
        a.callFunctionByName("main");
        assertEquals("", log.toString());
        BeginMidlet.updateScripts();
        assertEquals("foo(5,hi)got(50)", log.toString());
        assertEquals("ping(7)", vmt.toString());
    }

    @Test
    public void waitHoldsScriptUntilItsTime() throws Throwable {
        Phone.run(getClass(), "waitHolds");
    }

    public static void waitHolds() throws Exception {
        log.setLength(0);
        ApiCall a = ScriptManager2.getInstance().createActor("/vmtest/a.s", (ApiHandler) host(log));
        a.callFunctionByName("waiter");
        BeginMidlet.updateScripts();
        Thread.sleep(100);
        BeginMidlet.updateScripts();
        BeginMidlet.updateScripts();
        assertEquals("tick(1)", log.toString());
        Thread.sleep(300);
        BeginMidlet.updateScripts(); // ends the wait
        BeginMidlet.updateScripts(); // runs on
        assertEquals("tick(1)tick(2)", log.toString());
    }

    @Test
    public void configReadsUtf16Lines() throws Throwable {
        Phone.run(getClass(), "config");
    }

    /** /vmtest/t.ini: UTF-16LE with BOM, CR LF; a comment, " 0 = 甲乙 ", a line without '=', "1=b". */
    public static void config() {
        Config c = ResourceLoader.loadConfig("/vmtest/t.ini");
        assertEquals(2, c.values.size());
        assertEquals("\u7532\u4e59", c.values.get("0"));
        assertEquals("\u7532\u4e59b", c.joinValues());
    }

    @Test
    public void recordStreamReadsBackWhatWasWritten() throws Throwable {
        Phone.run(getClass(), "rms");
    }

    public static void rms() throws Exception {
        RecordDataStream s = new RecordDataStream();
        assertFalse(s.open("vmt", 1));
        RecordDataStream.delete("vmt");
        assertTrue(s.open("vmt", 6));
        s.writeInt(-123456);
        s.writeUTF("a\u7532");
        s.writeBoolean(true);
        s.close();
        assertTrue(s.open("vmt", 1));
        assertEquals(-123456, s.readInt());
        assertEquals("a\u7532", s.readUTF());
        assertTrue(s.readBoolean());
        assertEquals(-1, s.readUnsignedByte());
        s.close();
    }
    @Test
    public void complementStoresAndMissingScriptLoadsEmpty() throws Throwable {
        Phone.run(getClass(), "complement");
    }

    /** Opcode 13 writes ~x back to its operand; a script whose archive is missing loads with no functions. */
    public static void complement() {
        log.setLength(0);
        ApiCall a = ScriptManager2.getInstance().createActor("/vmtest/a.s", (ApiHandler) host(log));
        a.callFunctionByName("complement");
        BeginMidlet.updateScripts();
        assertEquals("tick(6)", log.toString());
        ScriptManager2.getInstance().createActor("/nothere/x.s", (ApiHandler) host(log));
    }

    @Test
    public void unsignedKeysLookUp() throws Throwable {
        Phone.run(getClass(), "unsignedKeys");
    }

    /** u8 key 200 and u16 key 40000 are found under the values getRow shows. */
    public static void unsignedKeys() throws Exception {
        assertEquals("200", DataTable.load("/vmtest/key8.db").lookup("200")[0]);
        assertEquals("40000", DataTable.load("/vmtest/key16.db").lookup("40000")[0]);
    }
}
