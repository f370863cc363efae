package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * Job 12 from the game's start: the SMS purchase menu (/smsmenu.s, NoteMenu) opened by the map's right soft key
 * and by a lost battle's revive offer. The send thread is the billing stand-in and answers unpaid (2); only the
 * last test's own host answers paid. The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsMenuTest {
    @BeforeClass
    public static void start() throws Throwable {
        Phone.start("basic.BeginMidlet");
        Phone.run(BattleTest.Code.class, "newGame");
    }

    @Test
    public void a_purchaseThroughMenuIsRefusedAndGrantsNothing() throws Throwable {
        Phone.run(Code.class, "unpaid");
    }

    @Test
    public void b_lostBattleReviveOfferRefusedGoesOnToReviveScript() throws Throwable {
        Phone.run(Code.class, "revive");
    }

    @Test
    public void c_paidAnswerFromTestHostGrantsTheItem() throws Throwable {
        Phone.run(Code.class, "paid");
    }

    @Test
    public void d_longMenuNoteListAndColoredPageTakeKeys() throws Throwable {
        Phone.run(Code.class, "pages");
    }

    /** The game code, run in the MIDlet's class loader. */
    public static class Code {
        static final int UP = -1, DOWN = -2, OK = -5, LSK = -6, RSK = -7;

        static NoteMenu menu;

        static void note(String fn) throws Exception {
            ScriptManager2.getInstance().createActor("/sms/note.s", (ApiHandler) menu).callFunctionByName(fn);
        }

        static int menuField(String name) throws Exception {
            Field f = NoteMenu.class.getDeclaredField(name);
            f.setAccessible(true);
            return ((Number) f.get(menu)).intValue();
        }

        /** Waits until the menu is on top showing screen state s (0 list, 1 item page). */
        static void shows(final int s) {
            Phone.until("menu state " + s, new Phone.Condition() {
                public boolean holds() {
                    try {
                        if (!(Screen2.getTopLayer() instanceof NoteMenu)) {
                            return false;
                        }
                        menu = (NoteMenu) Screen2.getTopLayer();
                        return menuField("screenState") == s;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            Phone.sleep(200);
        }

        static void map() {
            BattleTest.Code.mapControl();
        }

        static byte[] buyRecord() throws Exception {
            try {
                RecordStore rs = RecordStore.openRecordStore("jb2_buyRecordName0", false);
                byte[] b = rs.getRecord(1);
                rs.closeRecordStore();
                return b;
            } catch (Exception e) {
                return null;
            }
        }

        /** Opens the list with the right soft key and the item page of row n. */
        static void openItem(int n) throws Exception {
            Phone.press(RSK);
            shows(0);
            for (int i = 0; i < n; i++) {
                Phone.press(DOWN);
            }
            assertEquals(n, menuField("selectedIndex"));
            Phone.press(OK);
            shows(1);
        }

        public static void unpaid() throws Exception {
            byte[] config = (byte[]) NoteMenu.configBytes.clone();
            byte[] record = buyRecord();
            openItem(0); // shield
            assertEquals(1, menuField("standard"));
            Phone.press(LSK);
            shows(0); // after the failure notice, back to the list
            int[] rows = { 1, 3 }; // money multiple, key
            for (int i = 0; i < rows.length; i++) {
                Phone.press(DOWN);
                Phone.press(OK);
                shows(1);
                Phone.press(LSK);
                shows(0);
            }
            assertEquals(2, menu.getThreadState());
            Phone.press(RSK);
            map();
            assertEquals(0, NoteMenu.shield);
            assertEquals(0, NoteMenu.moneyMultiple);
            assertEquals(0, NoteMenu.haveKey);
            assertTrue(Arrays.equals(config, NoteMenu.configBytes));
            assertTrue(Arrays.equals(record, buyRecord()));
        }

        public static void revive() throws Exception {
            final Block s = BattleTest.Code.soldier();
            s.takeDamage(1 - s.currentHp);
            ScriptManager2.getInstance().createActor("/sms/t.s", BeginMidlet.getInstance()).callFunctionByName("fight");
            Phone.until("battle", new Phone.Condition() {
                public boolean holds() {
                    return Screen2.getTopLayer() instanceof BattleScene;
                }
            });
            BattleTest.Code.myTurn();
            Target enemy = ((Target[]) BattleTest.Code.field("enemies"))[0];
            enemy.hp = enemy.maxHp = 9999;
            Phone.press(OK); // attack; the enemy's answer ends the soldier
            shows(1); // the revive offer
            assertEquals(10, menuField("selectedIndex"));
            Phone.press(LSK);
            shows(1); // refused: the offer again
            assertTrue(s.dead);
            Phone.press(RSK);
            BattleTest.Code.mapAgain();
            assertFalse(s.dead);
            assertEquals(s.getMaxHp(), s.currentHp); // /npcss/fuhuo.s ran
        }

        /** A menu of seven entries, the note list page (/sms/note.s) and a page with six colored spans. */
        public static void pages() throws Exception {
            Phone.press(RSK);
            shows(0);
            Field count = NoteMenu.class.getDeclaredField("menuCount");
            count.setAccessible(true);
            count.setInt(menu, 0);
            note("seven");
            Phone.sleep(200);
            Phone.press(DOWN);
            assertEquals(1, menuField("selectedIndex"));
            note("notes");
            shows(3);
            Phone.press(DOWN);
            assertEquals(2, menuField("noteListIndex"));
            Phone.press(UP);
            assertEquals(0, menuField("noteListIndex"));
            Phone.press(RSK);
            shows(0);
            note("colors");
            shows(1);
            assertEquals("abcdefghijkl", RichTextLayout.lines[0]);
            Phone.press(RSK);
            shows(0);
            Phone.press(RSK);
            map();
        }

        /** A host standing in for the send thread with a paid answer; every other call goes to the menu. */
        static Object paidHost(final Object menu) {
            return new ApiHandler() {
                public void callApi(ApiCall call, String name) {
                    if (name.equals("sendSMS")) {
                        call.readString();
                        call.readString();
                        call.returnInt(1);
                        return;
                    }
                    ((ApiHandler) menu).callApi(call, name);
                }
            };
        }

        public static void paid() throws Exception {
            openItem(0); // shield
            ScriptManager2.getInstance().createActor("/smsmenu.s", (ApiHandler) paidHost(menu)).callFunctionByName("sms");
            shows(0);
            assertEquals(1, NoteMenu.shield);
            assertEquals(1, NoteMenu.configBytes[2]);
            assertEquals(1, buyRecord()[buyRecord().length - 7]);
            Phone.press(RSK);
            map();
        }
    }
}
