package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import basic.BeginMidlet;

/**
 * Jobs 1, 2 and 13 from the MIDlet's start, driven by the keys of MicroEmulator's default device: logo pages and
 * the music question, the main menu of /mainMenu.s (left/right, help and about scroll and go back, exit asks and
 * ends the MIDlet), and the continue prompt after the phone pauses and resumes the MIDlet. The methods run in
 * order on one MIDlet. Keys and the MIDlet's pause/resume go through the emulator on the test side (the MIDlet's
 * class loader has its own copy of MIDletBridge); the public static methods check the game in that loader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static final int LEFT = -3, RIGHT = -4, OK = -5, LSK = -6, RSK = -7;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start("basic.BeginMidlet");
    }

    @Test
    public void a_logoAndMusicQuestionLeadToMainMenu() throws Throwable {
        Phone.run(getClass(), "musicQuestion");
        key(LSK, "mainMenuReady", 0);
        key(OK, "page", 0); // leaves the "press a key" page
        Phone.run(getClass(), "musicReplaced");
    }

    @Test
    public void b_mainMenuMovesShowsHelpAboutAndAsksBeforeExit() throws Throwable {
        for (int i = 1; i <= 3; i++) {
            key(RIGHT, "entry", i);
        }
        key(OK, "page", 3);
        Phone.run(getClass(), "helpShown");
        key('8', "scrolled", 1);
        key(RSK, "page", 0);
        key(RIGHT, "entry", 4);
        key(OK, "page", 3);
        Phone.run(getClass(), "aboutShown");
        key(RSK, "page", 0);
        for (int i = 3; i >= 0; i--) {
            key(LEFT, "entry", i);
        }
        key(LEFT, "entry", 5); // wraps from the first entry to the last
        key(OK, "page", 5); // exit asks
        key(RSK, "page", 0);
        Phone.run(getClass(), "stillRunning");
    }

    @Test
    public void c_pauseAndResumeShowContinuePrompt() throws Throwable {
        key(RIGHT, "entry", 0);
        key(OK, "mapShown", 0);
        key(LSK, "systemMenuShown", 0);
        MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
        Phone.sleep(3000);
        MIDletBridge.getMIDletAccess(Phone.midlet()).startApp();
        Phone.run(getClass(), "continuePrompt");
        Phone.sleep(1000); // the prompt ignores keys for its first frames
        key(OK, "backInSystemMenu", 0);
    }

    @Test
    public void d_exitConfirmedDestroysMidlet() throws Throwable {
        Phone.run(getClass(), "toGameMenu");
        Phone.run(getClass(), "mainMenuReady");
        key(OK, "page", 0);
        key(LEFT, "entry", 5);
        key(OK, "page", 5);
        Phone.press(LSK);
        assertTrue("MIDlet destroyed", Phone.until(new Phone.Condition() {
            public boolean holds() {
                return !"basic.BeginMidlet".equals(Phone.midletName());
            }
        }));
    }

    /** Presses the key until check(value) holds (again only when a press was lost between two frames). */
    static void key(int key, String check, int value) throws Throwable {
        AssertionError last = null;
        for (int i = 0; i < 3; i++) {
            Phone.press(key);
            try {
                Phone.midlet().getClass().getClassLoader().loadClass(StartTest.class.getName())
                        .getDeclaredField("want").setInt(null, value);
                Phone.run(StartTest.class, check);
                return;
            } catch (AssertionError e) {
                last = e;
            }
        }
        throw last;
    }

    // ---- run in the MIDlet's class loader

    public static int want;

    public static void page() {
        Phone.until("main menu page " + want, new Phone.Condition() {
            public boolean holds() {
                return MenuScreen.instance.state2 == want;
            }
        });
    }

    public static void entry() {
        Phone.until("main menu entry " + want, new Phone.Condition() {
            public boolean holds() {
                return get(MenuScreen.instance, "selectIndex").equals(new Integer(want));
            }
        });
    }

    public static void scrolled() {
        Phone.until("text scrolled to line " + want, new Phone.Condition() {
            public boolean holds() {
                return get(null, "scrollOffset").equals(new Short((short) want));
            }
        });
    }

    public static void musicQuestion() {
        Phone.until("music question after the logo pages", new Phone.Condition() {
            public boolean holds() {
                return Screen2.menuMusic != null && Screen2.getTopLayer() instanceof LogoScene;
            }
        });
        assertEquals("/music/menu.mid", Screen2.menuMusic);
    }

    public static void mainMenuReady() {
        Phone.until("main menu ready on top", new Phone.Condition() {
            public boolean holds() {
                return MenuScreen.instance != null && MenuScreen.instance.ready && MenuScreen.instance.redraw
                        && Screen2.getTopLayer() == MenuScreen.instance;
            }
        });
        Phone.sleep(600); // the "press a key" page takes keys after a few frames
        assertTrue("LSK answered yes: music on", Screen2.started);
        Object[] images = (Object[]) get(MenuScreen.instance, "selectImages");
        assertEquals(6, images.length);
        for (int i = 0; i < images.length; i++) {
            assertNotNull("entry image " + i, images[i]);
        }
        String[] roles = { "newGameIndex", "readMsIndex", "volumeIndex", "helpIndex", "aboutIndex", "exitIndex" };
        for (int i = 0; i < roles.length; i++) {
            assertEquals(roles[i], i, ((Number) get(null, roles[i])).intValue());
        }
    }

    /** Music that starts again closes the player of the music before it. */
    public static void musicReplaced() throws Exception {
        Field f = MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        Player old = (Player) f.get(null); // the menu music's
        MidiPlayer.play("/music/menu.mid", -1);
        assertEquals(Player.CLOSED, old.getState());
    }

    public static void helpShown() {
        assertEquals("游戏帮助", RichTextLayout.lines[0]);
    }

    public static void aboutShown() {
        assertEquals("关于", RichTextLayout.lines[0]);
    }

    public static void stillRunning() {
        assertTrue("RSK at the exit question does not exit", !BeginMidlet.exitRequested);
    }

    public static void mapShown() {
        Phone.until("new game shows the map", new Phone.Condition() {
            public boolean holds() {
                return MenuScreen.instance == null && Screen2.getTopLayer() == BeginMidlet.mapScene
                        && MapApiHandler.cursor != null;
            }
        });
    }

    static Object systemMenu;

    public static void systemMenuShown() {
        Phone.until("LSK opens the system menu", new Phone.Condition() {
            public boolean holds() {
                return Screen2.getTopLayer() instanceof ShopScreen;
            }
        });
        systemMenu = Screen2.getTopLayer();
    }

    public static void continuePrompt() {
        Phone.until("continue prompt", new Phone.Condition() {
            public boolean holds() {
                return BeginMidlet.getInstance().altPopupBox != null;
            }
        });
    }

    public static void backInSystemMenu() {
        Phone.until("OK closes the prompt", new Phone.Condition() {
            public boolean holds() {
                return BeginMidlet.getInstance().altPopupBox == null;
            }
        });
        assertTrue("back where it was", Screen2.getTopLayer() == systemMenu && Screen.state == 1 && !BeginMidlet.loopHalted);
    }

    public static void toGameMenu() {
        // a script's toGameMenu returns from the game to the main menu
        ResourceLoader.loadScript("/starttest/menu.s", (ApiHandler) (Object) BeginMidlet.getInstance()).callFunctionByName("main");
    }

    static Object get(Object o, String name) {
        try {
            Field f = MenuScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
