package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Units, equipment, enemies and items as the game's classes build them from the game's /data tables. */
public class UnitsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("unnamed.HostMidlet");
    }

    @Test
    public void unitsAreBuiltFromChushi() throws Throwable {
        Phone.run(Code.class, "built");
    }

    @Test
    public void equippingMovesThePieceAndChangesStats() throws Throwable {
        Phone.run(Code.class, "equip");
    }

    @Test
    public void enemyTakesHitsLessDefenseAndDies() throws Throwable {
        Phone.run(Code.class, "enemy");
    }

    @Test
    public void healingItemsHealSoldierAndTank() throws Throwable {
        Phone.run(Code.class, "heal");
    }

    @Test
    public void unitWithEquipmentSavesAndLoads() throws Throwable {
        Phone.run(Code.class, "save");
    }

    /** The game code, run in the MIDlet's class loader (surefire verifies UnitsTest where the game's classes are not). */
    public static class Code {

        static Block soldier() {
            Block b = new Block(100);
            b.setTypeId(100);
            b.loadStats();
            return b;
        }

        static BattleUnit tank() {
            BattleUnit t = new BattleUnit(1);
            t.setTypeId(120);
            t.initFromTable();
            return t;
        }

        static ProgressState piece(int id, int kind) {
            ProgressState p = new ProgressState(id);
            p.kind = kind;
            p.loadData();
            return p;
        }

        public static void built() throws Exception {
            String[] row = DataTable.load("/data/chushi.db").lookup("100");
            Block b = soldier();
            assertEquals(row[8], b.name);
            assertEquals(Integer.parseInt(row[1]), b.getMaxHp());
            assertEquals(Integer.parseInt(row[2]), b.attack);
            BattleUnit t = tank();
            // a tank's HP is its engine's (slot 3, starting piece 16 for type 120)
            assertEquals(16, t.equipSlots[3].id);
            assertEquals(t.equipSlots[3].getCurrentRow()[0], t.getMaxHp());
            assertEquals(t.getMaxHp(), t.hp);
            // the starting pieces follow the unit's type (101: none), whatever its id says
            Block plain = new Block(101);
            plain.loadStats();
            assertNull(plain.equipment[0]);
        }

        public static void equip() {
            Bonuses.reset();
            Block b = soldier();
            ProgressState gun = piece(4, 1);
            Bonuses.addEquipment(gun);
            int attack = b.attack;
            Bonuses.applyEquipment(gun, true, true, b, -1);
            assertSame(gun, b.equipment[0]);
            assertEquals(attack + gun.getCurrentRow()[0], b.attack);
            assertEquals(0, Bonuses.countGoods(4));
            Bonuses.applyEquipment(null, true, true, b, 0);
            assertNull(b.equipment[0]);
            assertEquals(attack, b.attack);
            assertEquals(1, Bonuses.countGoods(4));

            // a tank's new engine changes its maximum HP; the old one goes to the tank list
            BattleUnit t = tank();
            ProgressState engine = piece(17, 3);
            Bonuses.addEquipment(engine);
            Bonuses.applyEquipment(engine, true, false, t, -1);
            assertEquals(engine.getCurrentRow()[0], t.getMaxHp());
            assertEquals(0, Bonuses.countEquipGoods(17));
            assertEquals(1, Bonuses.countEquipGoods(16));
            // without an engine the tank has no HP; the next engine starts full
            Bonuses.applyEquipment(null, true, false, t, 3);
            assertEquals(0, t.hp);
            Bonuses.applyEquipment(engine, true, false, t, -1);
            assertEquals(t.getMaxHp(), t.hp);
        }

        public static void enemy() throws Exception {
            Target.npcTable = DataTable.load("/data/NPC.db");
            Target.npcSkillTable = DataTable.load("/data/NPCSkill.db");
            Target e = new Target(2);
            assertEquals(e.maxHp, e.hp);
            assertTrue(e.skills[0][0] > 0); // its skill row was copied from NPCSkill.db
            e.takeHit(e.defense + 7, false);
            assertEquals(e.maxHp - 7, e.hp);
            e.takeHit(e.hp + e.defense, false);
            assertEquals(0, e.hp);
            assertTrue(e.dead);
        }

        public static void heal() {
            Block b = soldier();
            b.takeDamage(-60);
            Item kit = new Item(1);
            kit.kind = 0;
            kit.loadFields();
            int hp = b.currentHp;
            Item.applyToMachine(b, kit);
            assertEquals(hp + kit.getValue(), b.currentHp);

            BattleUnit t = tank();
            t.applyHpChange(-100);
            Item repair = new Item(1);
            repair.kind = 2;
            repair.loadFields();
            hp = t.hp;
            Item.applyToHero(t, repair);
            assertEquals(hp + repair.getValue(), t.hp);
        }

        public static void save() throws Exception {
            Block b = soldier();
            b.mapName = "town";
            b.equipSlot0(piece(4, 1).moveTo(true, (short) 3), false);
            b.takeDamage(-30);
            RecordDataStream out = new RecordDataStream();
            out.open("unitsTest", 6);
            b.writeState(out);
            out.close();
            RecordDataStream in = new RecordDataStream();
            assertTrue(in.open("unitsTest", 1));
            Block c = new Block(100);
            c.readState(in);
            in.close();
            assertEquals(b.name, c.name);
            assertEquals(b.attack, c.attack);
            assertEquals(b.currentHp, c.currentHp);
            assertEquals(b.getMaxHp(), c.getMaxHp());
            assertEquals("town", c.mapName);
            assertEquals(4, c.equipment[0].id);
            assertEquals(3, c.equipment[0].row);
            assertEquals(b.equipment[0].getCurrentRow()[0], c.equipment[0].getCurrentRow()[0]);
            assertFalse(c.dead);
        }
    }
}
