package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import basic.BeginMidlet;

/**
 * Jobs 6 and 7 from the game's start (new game, town map): the tank, equipment through the script API, the
 * sparring NPC's fixed battle (/npcss/fight.s) won with an item and attacks, and lost (/npcss/fuhuo.s).
 * /battletest/t.s places the player and makes the script calls. The methods run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    @BeforeClass
    public static void start() throws Throwable {
        Phone.start("basic.BeginMidlet");
        Phone.run(Code.class, "newGame");
    }

    @Test
    public void a_tankIsBoardedAndLeftAndStaysOnTheMap() throws Throwable {
        Phone.run(Code.class, "tank");
    }

    @Test
    public void b_weaponWornAndRemovedByScriptChangesAttack() throws Throwable {
        Phone.run(Code.class, "weapon");
    }

    @Test
    public void c_fixedBattleHealedAndWonPaysTheReward() throws Throwable {
        Phone.run(Code.class, "win");
    }

    @Test
    public void d_lostBattleRunsReviveScript() throws Throwable {
        Phone.run(Code.class, "lose");
    }

    /** The game code, run in the MIDlet's class loader (surefire verifies BattleTest where the game's classes are not). */
    public static class Code {
        static final int LEFT = -3, RIGHT = -4, OK = -5, KEY1 = 49;

        public static void newGame() {
            MapTest.newGame();
            mapControl();
        }

        static void mapControl() {
            Phone.until("map", new Phone.Condition() {
                public boolean holds() {
                    return MapApiHandler.controlMode == 1 && Screen2.getTopLayer() == BeginMidlet.mapScene;
                }
            });
        }

        static void script(String function) {
            ScriptManager2.getInstance().createActor("/battletest/t.s", BeginMidlet.getInstance()).callFunctionByName(function);
            Phone.sleep(300);
        }

        static Block soldier() {
            return MapApiHandler.soldierArray[0];
        }

        /** The colour the map draws on a spot of the tank the soldier standing on it does not cover (22 px wide, he 16). */
        static int tankPixel() {
            Image img = Image.createImage(Screen2.screenWidth, Screen2.screenHeight);
            BeginMidlet.mapScene.render(img.getGraphics());
            int[] px = new int[1];
            BattleUnit tank = MapApiHandler.roles[0];
            img.getRGB(px, 0, 1, tank.getPixelX() - 10 - MapApiHandler.camera.viewX, tank.getPixelY() - 10 - MapApiHandler.camera.viewY, 1, 1);
            return px[0];
        }

        public static void tank() {
            final BattleUnit tank = MapApiHandler.roles[0];
            int parked = tankPixel();
            script("toTank");
            assertEquals(7, soldier().getTileX());
            Phone.press(KEY1);
            Phone.until("in the tank", new Phone.Condition() {
                public boolean holds() {
                    return tank.soldierIndex == 0 && MapApiHandler.actionPlan[0][0] == 0;
                }
            });
            assertFalse(soldier().onFoot);
            Phone.press(KEY1);
            Phone.until("out of the tank", new Phone.Condition() {
                public boolean holds() {
                    return tank.soldierIndex == -1 && MapApiHandler.actionPlan[0][0] == 1;
                }
            });
            assertTrue(soldier().onFoot);
            assertEquals("the tank is still drawn", parked, tankPixel());
        }

        public static void weapon() {
            final Block s = soldier();
            int attack = s.attack - s.equipment[0].getCurrentRow()[0]; // he starts with weapon 1 (/begin.s)
            script("wear");
            Phone.until("worn", new Phone.Condition() {
                public boolean holds() {
                    return s.equipment[0] != null;
                }
            });
            assertEquals(4, s.equipment[0].id);
            assertEquals(attack + s.equipment[0].getCurrentRow()[0], s.attack);
            assertEquals(0, Bonuses.countGoods(4));
            script("remove");
            Phone.until("removed", new Phone.Condition() {
                public boolean holds() {
                    return s.equipment[0] == null;
                }
            });
            assertEquals(attack, s.attack);
            assertEquals(1, Bonuses.countGoods(4));
        }

        static Object battle() throws Exception {
            Field f = BeginMidlet.class.getDeclaredField("battleScene");
            f.setAccessible(true);
            return f.get(null);
        }

        static Object field(String name) throws Exception {
            Field f = BattleScene.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(battle());
        }

        /** Talks to the sparring NPC and picks its first answer: the fixed battle. */
        static void startFight() throws Exception {
            script("toFighter");
            Phone.press(LEFT);
            Phone.until("choice", new Phone.Condition() {
                public boolean holds() {
                    return Screen2.getTopLayer() instanceof SelectMenu;
                }
            });
            Phone.sleep(800);
            Phone.press(OK);
            Phone.until("battle", new Phone.Condition() {
                public boolean holds() {
                    return Screen2.getTopLayer() instanceof BattleScene;
                }
            });
        }

        /** Waits for the soldier's menu, or for the win (state 6); true on the win. */
        static boolean myTurn() throws Exception {
            Phone.until("my turn", new Phone.Condition() {
                public boolean holds() {
                    try {
                        BattleScene b = (BattleScene) battle();
                        return b.battleState == 6 || b.battleState == 3 && ((Short) field("battleSubState")).intValue() == 0
                                && ((Boolean) field("pendingFlag")).booleanValue() && ((Short) field("messageTimer")).intValue() == 0;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            return ((BattleScene) battle()).battleState == 6;
        }

        /** Closes the battle's result box and the notices after it until the player walks again. */
        static void mapAgain() {
            for (int i = 0; i < 8 && !(MapApiHandler.controlMode == 1 && Screen2.getTopLayer() == BeginMidlet.mapScene); i++) {
                Phone.press(OK);
                Phone.sleep(500);
            }
            mapControl();
        }

        public static void win() throws Exception {
            final Block s = soldier();
            script("wear");
            script("kit");
            int ones = Bonuses.countGoods(1);
            s.takeDamage(40 - s.currentHp);
            int money = Bonuses.money, pistols = Bonuses.countGoods(4);
            startFight();
            myTurn();
            Phone.press(RIGHT); // item
            myTurn();
            Phone.press(OK);
            Phone.until("item list", new Phone.Condition() {
                public boolean holds() {
                    try {
                        return ((Short) field("battleSubState")).intValue() == 1;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            Phone.press(OK);
            Phone.until("healed", new Phone.Condition() {
                public boolean holds() {
                    return s.currentHp > 40;
                }
            });
            assertEquals(90, s.currentHp);
            assertEquals(ones - 1, Bonuses.countGoods(1));
            for (int i = 0; i < 10 && !myTurn(); i++) {
                Phone.press(LEFT); // back to attack
                myTurn();
                Phone.press(OK);
            }
            assertEquals(6, ((BattleScene) battle()).battleState);
            assertEquals(money + 50, Bonuses.money);
            mapAgain();
            // the NPC's first-win gifts: a pistol and chip 1 (+5 soldier attack)
            assertEquals(pistols + 1, Bonuses.countGoods(4));
            assertEquals(5, Block.attackBonusFlat);
        }

        public static void lose() throws Exception {
            final Block s = soldier();
            s.takeDamage(1 - s.currentHp);
            startFight();
            myTurn();
            Target enemy = ((Target[]) field("enemies"))[0];
            enemy.hp = enemy.maxHp = 9999; // the soldier's attack cannot end this battle
            Phone.press(OK);
            Phone.until("all dead", new Phone.Condition() {
                public boolean holds() {
                    try {
                        return ((BattleScene) battle()).battleState == 7 || s.dead;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            mapAgain();
            assertFalse(s.dead);
            assertEquals(s.getMaxHp(), s.currentHp);
        }
    }
}
