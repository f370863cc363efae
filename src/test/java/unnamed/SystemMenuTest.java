package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * Jobs 8, 10 and 11 from the game's start: the system menu on the map (left soft key) with the missions the
 * script API writes, the shop the shop NPC's script opens, and the main menu's volume page.
 * Test script: /sys/t.s (tools/test-res/sys.rc). Keys: -5 OK, -6 LSK, -7 RSK, -1/-2 up/down, -3/-4 left/right.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {

    @BeforeClass
    public static void start() throws Throwable {
        Phone.start("basic.BeginMidlet");
        Phone.run(SystemMenuTest.class, "newGame");
    }

    public static void newGame() {
        toMainMenu();
        menuTo(0);
        waitTop(1201);
    }

    /** Logo pages, music question (no), main menu on top. */
    public static void toMainMenu() {
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return Screen2.menuMusic != null && Screen2.getTopLayer() instanceof LogoScene;
            }
        });
        Phone.press(-7);
        waitTop(1101);
    }

    /** On the main menu: leaves "press any key", moves right to entry index and opens it. */
    static void menuTo(int index) {
        MenuScreen menu = (MenuScreen) Screen2.getTopLayer();
        for (int i = 0; i < 20 && menu.state2 != 0; i++) {
            Phone.press(-5);
        }
        while (((Integer) get(menu, MenuScreen.class, "selectIndex")).intValue() != index) {
            Phone.press(-4);
        }
        Phone.press(-5);
    }

    static boolean top(int level) {
        Screen s = Screen2.getTopLayer();
        return s != null && s.level == level && (level != 1201 || s == BeginMidlet.mapScene);
    }

    static void waitTop(final int level) {
        boolean ok = Phone.until(new Phone.Condition() {
            public boolean holds() {
                return top(level) && (level != 1701 || BeginMidlet.missionScene.ready);
            }
        });
        Screen t = Screen2.getTopLayer();
        assertTrue("top layer " + level + ", not " + (t == null ? null : t.getClass() + " " + t.level) + " frames "
                + Screen2.frameCount + " state " + Screen.state, ok);
    }

    /** Runs function fn of /sys/t.s (host BeginMidlet) on the game thread and waits for it to end. */
    static void script(String fn) {
        ApiCall call = ScriptManager2.getInstance().createActor("/sys/t.s", (ApiHandler) (Object) BeginMidlet.getInstance());
        call.callFunctionByName(fn);
        Phone.sleep(600);
    }

    static Object get(Object o, Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String[] rows() {
        return (String[]) get(BeginMidlet.missionScene, ShopScreen.class, "rows");
    }

    @Test
    public void a_missionsFromScriptShowOnMissionsPageAndBackReturnsToMap() throws Throwable {
        Phone.run(getClass(), "missions");
    }

    public static void missions() {
        script("missions");
        assertEquals(1, ShopScreen.eventCount);
        assertEquals(2, ShopScreen.eventIds[0]);
        assertEquals("C", ShopScreen.eventNames[0]);
        assertEquals("c", ShopScreen.eventValues[0]);
        Phone.press(-6);
        waitTop(1701);
        assertEquals(0, ShopScreen.menuState);
        Phone.press(-5); // first row: missions
        waitTop(1701);
        assertEquals(7, ShopScreen.menuState);
        assertEquals("C", rows()[0]);
        assertEquals(1, rows().length);
        Phone.press(-7); // back to the root page
        waitTop(1701);
        assertEquals(0, ShopScreen.menuState);
        Phone.press(-7); // leaves: 1201 puts the map back
        waitTop(1201);
        assertEquals(1201, BeginMidlet.getInstance().currentState);
        assertTrue(BeginMidlet.mapScene.visible);
    }

    @Test
    public void b_shopBuysWithMoneyAndRefusesWhenShort() throws Throwable {
        Phone.run(getClass(), "shop");
    }

    /** The shop NPC of town (9,9), /npcss/shop.s "touch": choice "buy", then ShopScreen's shop page. */
    public static void shop() {
        NormalNpc shopNpc = null;
        java.util.Vector npcs = (java.util.Vector) get(null, MapApiHandler.class, "npcs");
        for (int i = 0; i < npcs.size(); i++) {
            NormalNpc npc = (NormalNpc) npcs.elementAt(i);
            if (npc.getTileX() == 9 && npc.getTileY() == 9) {
                shopNpc = npc;
            }
        }
        assertNotNull("shop NPC", shopNpc);
        Bonuses.money = 19; // first item of /data/rdaoju.db costs 20
        int had = Bonuses.countGoods(1);
        shopNpc.callFunction("touch");
        waitTop(1401);
        Phone.sleep(800); // the popup drops keys for its first 8 frames
        Phone.press(-5); // "buy"
        waitTop(1701);
        assertEquals(6, ShopScreen.menuState);
        Phone.press(-5);
        assertEquals(19, Bonuses.money);
        assertEquals(had, Bonuses.countGoods(1));
        Bonuses.money = 50;
        Phone.press(-5);
        assertEquals(30, Bonuses.money);
        assertEquals(had + 1, Bonuses.countGoods(1));
        Phone.press(-7);
        waitTop(1201);
    }

    @Test
    public void c_volumePageSetsMidiPlayerVolume() throws Throwable {
        Phone.run(getClass(), "volume");
    }

    public static void volume() {
        script("menu");
        waitTop(1101);
        menuTo(MenuScreen.volumeIndex);
        waitTop(1701);
        assertEquals(1, BeginMidlet.missionScene.loadOrVolume);
        Phone.press(-3);
        assertEquals(80, ((Integer) get(null, MidiPlayer.class, "volume")).intValue());
        Phone.until(new Phone.Condition() { // music on again: the player is made on the game thread
            public boolean holds() {
                return !((Boolean) get(null, Screen2.class, "hasPendingMessage")).booleanValue();
            }
        });
        Phone.sleep(300);
        Phone.press(-7);
        waitTop(1101);
    }
}
