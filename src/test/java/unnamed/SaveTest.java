package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.SystemMenuTest.rows;
import static unnamed.SystemMenuTest.waitTop;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * Job 9 from the game's start: the main menu's "read save" on a new RMS, then a save from the system menu's save
 * page in slot 1, back to the main menu and "read save" slot 1: BeginMidlet's step loader puts the party back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void start() throws Throwable {
        Phone.start("basic.BeginMidlet");
        Phone.run(SystemMenuTest.class, "toMainMenu");
    }

    @Test
    public void a_freshStartListsNoSaves() throws Throwable {
        Phone.run(getClass(), "noSaves");
    }

    public static void noSaves() {
        SystemMenuTest.menuTo(MenuScreen.readMsIndex);
        waitTop(1701);
        assertEquals(0, BeginMidlet.missionScene.loadOrVolume);
        for (int i = 0; i < 3; i++) {
            assertNull(GameSaveManager.loadNames(i)[0]);
            assertEquals((i + 1) + ". 空", rows()[i]);
        }
        Phone.press(-5); // an empty slot loads nothing
        assertEquals(1701, Screen2.getTopLayer().level);
        Phone.press(-7);
        waitTop(1101);
    }

    @Test
    public void b_slotSavedFromMenuLoadsBack() throws Throwable {
        Phone.run(getClass(), "saveAndLoad");
    }

    public static void saveAndLoad() {
        SystemMenuTest.menuTo(0);
        waitTop(1201);
        SystemMenuTest.script("missions");
        Bonuses.money = 345;
        Phone.press(-2); // down from the start (5,7)
        Phone.sleep(500);
        int x = MapApiHandler.cursor.getTileX(), y = MapApiHandler.cursor.getTileY();
        assertTrue(y > 7);
        Phone.press(-6);
        waitTop(1701);
        for (int i = 0; i < 5; i++) {
            Phone.press(-2);
        }
        Phone.press(-5); // "save"
        waitTop(1701);
        assertEquals(5, ShopScreen.menuState);
        Phone.press(-2);
        Phone.press(-5); // slot 2 (index 1)
        String[] names = GameSaveManager.loadNames(1);
        assertEquals("2. " + names[1], rows()[1]);
        Phone.press(-7);
        Phone.press(-7);
        waitTop(1201);

        Bonuses.money = 0;
        ShopScreen.resetData();
        SystemMenuTest.script("menu");
        waitTop(1101);
        SystemMenuTest.menuTo(MenuScreen.readMsIndex);
        waitTop(1701);
        assertEquals("2. " + names[1], rows()[1]);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue("loaded", Phone.until(new Phone.Condition() {
            public boolean holds() {
                return SystemMenuTest.top(1201) && Screen.state == 1;
            }
        }));
        assertEquals("town", MapApiHandler.camera.mapName);
        assertEquals(x, MapApiHandler.cursor.getTileX());
        assertEquals(y, MapApiHandler.cursor.getTileY());
        assertEquals(345, Bonuses.money);
        assertEquals(1, ShopScreen.eventCount);
        assertEquals("C", ShopScreen.eventNames[0]);
        Phone.press(-1); // the keys move the player again
        Phone.sleep(500);
        assertTrue(MapApiHandler.cursor.getTileY() < y);
    }
}
