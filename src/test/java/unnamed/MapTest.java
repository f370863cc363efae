package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * Jobs 3-5 and boarding (7) from the game's start: new game from the main menu runs /begin.s, then the keys walk
 * the town map (start (5,7), wall (4,6)-(4,8), talk NPC (5,4), box 1 (8,4),
 * tank (7,7), trigger (5,12) to the field). The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, NO = -7, KEY1 = 49;

    @BeforeClass
    public static void start() throws Throwable {
        Phone.start("basic.BeginMidlet");
        Phone.run(MapTest.class, "newGame");
    }

    public static void newGame() {
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return Screen2.menuMusic != null && Screen2.getTopLayer() instanceof LogoScene;
            }
        }));
        Phone.press(NO); // the music question: no
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return Screen2.getTopLayer() instanceof MenuScreen;
            }
        }));
        for (int i = 0; i < 3 && MapApiHandler.cursor == null; i++) {
            Phone.press(OK); // new game (and its confirmation)
            Phone.sleep(1000);
        }
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return MapApiHandler.cursor != null && Screen2.getTopLayer() == BeginMidlet.mapScene;
            }
        }));
    }

    /** One tile of walking (a walker takes 2 frames of 80 ms a tile and goes on while the key is held). */
    static void step(int code) {
        Phone.hold(code, 110);
    }

    static void at(int col, int row) {
        Phone.sleep(300);
        assertEquals("col", col, MapApiHandler.cursor.getTileX());
        assertEquals("row", row, MapApiHandler.cursor.getTileY());
    }

    static void walk(int key, int times) {
        for (int i = 0; i < times; i++) {
            step(key);
        }
    }

    /** The text of the speech bubble on top, after waiting for it. */
    static String bubble() throws Exception {
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return Screen2.getTopLayer() instanceof SpeechBubble;
            }
        }));
        Phone.sleep(800); // a new bubble ignores keys for 8 frames
        Field f = SpeechBubble.class.getDeclaredField("pages");
        f.setAccessible(true);
        StringBuffer sb = new StringBuffer();
        String[] pages = (String[]) f.get(null);
        for (int i = 0; i < pages.length; i++) {
            sb.append(pages[i]);
        }
        return sb.toString();
    }

    /** Waits for the choice popup; it too ignores keys for 8 frames. */
    static void menu() {
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return Screen2.getTopLayer() instanceof SelectMenu;
            }
        }));
        Phone.sleep(800);
    }

    /** Presses OK until the bubble is gone and the player has control again. */
    static void closeAll() {
        for (int i = 0; i < 8 && MapApiHandler.controlMode != 1; i++) {
            if (Screen2.getTopLayer() instanceof SpeechBubble) {
                Phone.press(OK);
            }
            Phone.sleep(400);
        }
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return MapApiHandler.controlMode == 1 && Screen2.getTopLayer() == BeginMidlet.mapScene;
            }
        }));
    }

    @Test
    public void a_newGamePutsPlayerOnStartTile() throws Throwable {
        Phone.run(getClass(), "startTile");
    }

    public static void startTile() {
        assertEquals("town", MapApiHandler.camera.mapName);
        at(5, 7);
        assertTrue(MapApiHandler.cursor.active);
    }

    @Test
    public void b_keysWalkOneTileWallsStop() throws Throwable {
        Phone.run(getClass(), "walkAndWall");
    }

    public static void walkAndWall() {
        assertFalse(MapApiHandler.isPassable(4, 7));
        assertTrue(MapApiHandler.isPassable(6, 7));
        assertFalse(MapApiHandler.isPassable(0, 0));
        assertFalse(MapApiHandler.isPassable(5, 4)); // the NPC stands there
        step(LEFT);
        at(5, 7);
        step(RIGHT);
        at(6, 7);
        step(LEFT);
        at(5, 7);
    }

    @Test
    public void c_npcAsksAndEachAnswerHasItsReply() throws Throwable {
        Phone.run(getClass(), "talk");
    }

    public static void talk() throws Exception {
        walk(UP, 2);
        at(5, 5);
        step(UP); // against the NPC: its "touch"
        assertEquals("Hello, hunter.", bubble());
        Phone.press(OK);
        menu();
        Phone.press(OK); // first option
        assertEquals("Look around, then.", bubble());
        closeAll();
        assertEquals(0, Bonuses.money);
        assertEquals(0, ShopScreen.eventCount);

        Phone.press(UP);
        bubble();
        Phone.press(OK);
        menu();
        Phone.press(DOWN);
        Phone.press(OK); // second option
        assertEquals("Here is money for a job.", bubble());
        closeAll();
        assertEquals(100, Bonuses.money);
        assertEquals(1, ShopScreen.eventCount);
        assertEquals(1, ShopScreen.eventIds[0]);
        assertEquals("Field", ShopScreen.eventNames[0]);
        at(5, 5);
    }

    @Test
    public void d_boxOpensOnce() throws Throwable {
        Phone.run(getClass(), "box");
    }

    public static void box() throws Exception {
        walk(RIGHT, 3);
        at(8, 5);
        assertFalse(BoxStore.isBoxOpen(1));
        Phone.press(UP);
        assertEquals("The box holds 50 money.", bubble());
        closeAll();
        assertTrue(BoxStore.isBoxOpen(1));
        assertEquals(150, Bonuses.money);
        Phone.press(UP);
        Phone.sleep(1000);
        assertSame(BeginMidlet.mapScene, Screen2.getTopLayer());
        assertEquals(150, Bonuses.money);
    }

    @Test
    public void e_tankIsBoardedAndLeft() throws Throwable {
        Phone.run(getClass(), "tank");
    }

    public static void tank() {
        walk(LEFT, 1);
        walk(DOWN, 2);
        at(7, 7);
        Bonuses soldier = MapApiHandler.cursor;
        Phone.press(KEY1);
        Phone.sleep(300);
        assertTrue(MapApiHandler.cursor instanceof BattleUnit);
        assertFalse(soldier.active);
        Phone.press(KEY1);
        Phone.sleep(300);
        assertSame(soldier, MapApiHandler.cursor);
        assertTrue(soldier.active);
    }

    @Test
    public void f_triggerMovesPartyToOtherMapAndBack() throws Throwable {
        Phone.run(getClass(), "trigger");
    }

    public static void trigger() {
        walk(LEFT, 2);
        at(5, 7);
        int viewY = MapApiHandler.camera.viewY;
        walk(DOWN, 4);
        at(5, 11);
        assertTrue("the camera follows", MapApiHandler.camera.viewY > viewY);
        Phone.press(DOWN);
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return MapApiHandler.camera != null && "field".equals(MapApiHandler.camera.mapName) && MapApiHandler.controlMode == 1;
            }
        }));
        at(5, 2);
        Phone.press(UP);
        assertTrue(Phone.until(new Phone.Condition() {
            public boolean holds() {
                return MapApiHandler.camera != null && "town".equals(MapApiHandler.camera.mapName) && MapApiHandler.controlMode == 1;
            }
        }));
        at(5, 11);
        assertTrue(BoxStore.isBoxOpen(1));
    }

    @Test
    public void g_effectsChoiceAndBubbleAsAScriptCallsThem() throws Throwable {
        Phone.run(getClass(), "effects");
    }

    static final StringBuffer log = new StringBuffer();

    /** The colour of the screen's centre as the top layer draws it. */
    static int centre() {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(Screen2.screenWidth, Screen2.screenHeight);
        Screen2.getTopLayer().render(img.getGraphics());
        int[] px = new int[1];
        img.getRGB(px, 0, 1, Screen2.screenWidth / 2, Screen2.screenHeight / 2, 1, 1);
        return px[0] & 0xFFFFFF;
    }

    /** The script's host: records its own calls. (Object: no game type where the test's loader verifies.) */
    static Object recorder() {
        return new ApiHandler() {
            public void callApi(ApiCall call, String name) {
                log.append(name.equals("chose") ? name + call.readInt() + " " : name + " ");
            }
        };
    }

    static void logged(final String s) {
        assertTrue(log.toString(), Phone.until(new Phone.Condition() {
            public boolean holds() {
                return log.toString().endsWith(s);
            }
        }));
    }

    public static void effects() throws Exception {
        ScriptManager2.getInstance().createActor("/mtest/fx.s", (ApiHandler) recorder()).callFunctionByName("main");
        logged("closed ");
        Phone.sleep(500);
        assertTrue(Screen2.getTopLayer() instanceof EffectScene);
        assertEquals(0, centre()); // black until the map is shown again
        logged("opened ");
        menu();
        assertSame(BeginMidlet.mapScene, Screen2.layers.elementAt(1)); // the map is back, under the popup
        for (int i = 0; i < Screen2.layers.size(); i++) {
            assertFalse(Screen2.layers.elementAt(i) instanceof EffectScene);
        }
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(DOWN); // stays on the last of three
        Phone.press(UP);
        Phone.press(OK);
        logged("chose1 ");
        assertEquals("Typed text", bubble());
        Phone.sleep(1000);
        assertTrue("stays until a key", Screen2.getTopLayer() instanceof SpeechBubble);
        Phone.press(OK);
        logged("said ");
        assertEquals("closed opened chose1 said ", log.toString());
    }

    @Test
    public void h_wanderingNpcDoesNotReleaseAnEarlierMoveCall() throws Throwable {
        Phone.run(getClass(), "wander");
    }

    /** NPC 7 ends a waited moveTo and wanders; the script's next waited moveTo (NPC 8) must wait for NPC 8. */
    public static void wander() {
        ApiCall script = ScriptManager2.getInstance().createActor("/npctest/npc.s", (ApiHandler) recorder());
        script.callFunctionByName("main");
        logged("moved ");
        logged("moved2 ");
        int col = MapApiHandler.findNpc(8).getTileX();
        script.callFunctionByName("clear");
        logged("cleared ");
        assertEquals("NPC 8 arrived", 6, col);
    }

    @Test
    public void x_mapScriptsMoveTheViewAndTheParty() throws Throwable {
        Phone.run(getClass(), "party");
    }

    static Object party; // an ApiCall (Object: no game type where the test's loader verifies)

    /** Runs function f of /maptest/party.s (a path under "/map" names its archive: /maptest.rc) and waits for its last host call. */
    static void script(String f, String last) {
        ((ApiCall) party).callFunctionByName(f);
        logged(last + " ");
    }

    public static void party() {
        party = ScriptManager2.getInstance().createActor("/map/maptest/party.s", (ApiHandler) recorder());
        script("view", "viewed"); // the view reaches the clamped corner and lets the script go on
        assertFalse(ApiCall.halted);
        assertEquals(0, Bonuses.countEquipGoods(2));
        script("goods", "deleted");
        assertEquals(1, Bonuses.countEquipGoods(2));

        script("join", "joined");
        Block follower = MapApiHandler.soldierArray[1];
        script("route", "routed");
        Phone.sleep(1000);
        at(4, 10);

        follower.currentHp = 1;
        script("board", "landed"); // a plan of a tank and a soldier; a tank slot is empty
        assertEquals(follower.getMaxHp(), follower.currentHp);
        assertEquals(1, MapApiHandler.actionPlan[1][0]);
        MapApiHandler.roles[0].dead = true; // a wreck: the player walks onto it and tows it
        step(LEFT);
        menu();
        Phone.press(OK);
        Phone.sleep(500);
        assertEquals(3, MapApiHandler.actionPlan.length);
        assertEquals(-1, MapApiHandler.roles[MapApiHandler.actionPlan[2][1]].soldierIndex);
        follower.currentHp = 1;
        script("heal", "healed");
        assertEquals(follower.getMaxHp(), follower.currentHp);

        script("leave", "appended"); // the only soldier deleted, then a new one
        assertEquals(1, MapApiHandler.soldierArray.length);
        assertEquals(1, MapApiHandler.mode);
    }
}
