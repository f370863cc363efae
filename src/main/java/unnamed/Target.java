package unnamed;

/**
 * One enemy of a battle, built from its row of /data/NPC.db and the rows of its skills in
 * /data/NPCSkill.db (layout: the README's "Layouts the code reads"). BattleScene opens both tables
 * before the enemies are created and releases them afterwards.
 */
public final class Target {
    public static DataTable npcTable;
    public static DataTable npcSkillTable;

    public int tag; // the enemy id, matched against BattleScene.enemyTag
    public String name;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int hitRate;
    public int accuracy; // counts twice against the defender's armor
    public int evasion;
    public int speed;
    public int fleeChance; // per mille
    public int attackDelay;
    private boolean melee;
    public int money;
    public int[] itemDrop; // {item id, chance %}
    public int[] equipDrop; // {item id, chance %}
    public String spriteFile;
    public String imageFile;
    // per skill slot: [0] skill id (0 = empty), [1] chance 0..10, [2] heal flag, [3] scope (0 one, 1 all),
    // [4] heal % of maxHp, [5] attack %, [6] status type, [7] effect id
    public int[][] skills;
    public int skillIndex = -1;

    public int status; // bits: 2 bleed, 4 burn, 8 poison, 0x10, 0x20 stun
    public int poisonTurns;
    public int bleedTurns;
    public int burnTurns;

    public boolean dead;
    public boolean hidden;
    public boolean escaped;
    public boolean deathPending;
    public int fadeTimer;
    public int posX;
    public int posY;
    public int spriteIndex;
    public boolean showDamage;
    public int damageValue;
    public int damageOffsetX;
    public int damageOffsetY;
    public short damageFrame;
    public boolean critical;

    public Target(int enemyId) {
        tag = enemyId;
        String[] row = npcTable.lookup("" + enemyId);
        name = row[1];
        maxHp = Integer.parseInt(row[2]);
        hp = maxHp;
        attack = Integer.parseInt(row[3]);
        defense = Integer.parseInt(row[4]);
        hitRate = Integer.parseInt(row[5]);
        accuracy = Integer.parseInt(row[6]);
        evasion = Integer.parseInt(row[7]);
        speed = Integer.parseInt(row[8]);
        fleeChance = Integer.parseInt(row[9]);
        attackDelay = Integer.parseInt(row[10]);
        melee = Integer.parseInt(row[11]) != 0;
        money = Integer.parseInt(row[12]);
        itemDrop = new int[]{Integer.parseInt(row[13]), Integer.parseInt(row[14])};
        equipDrop = new int[]{Integer.parseInt(row[15]), Integer.parseInt(row[16])};
        spriteFile = row[17];
        imageFile = row[18];
        skills = new int[3][8];
        for (int i = 0; i < skills.length; i++) {
            int skillId = Integer.parseInt(row[19 + i]);
            if (skillId > 0) {
                String[] skill = npcSkillTable.lookup("" + skillId);
                for (int j = 0; j < skills[i].length; j++) {
                    skills[i][j] = Integer.parseInt(skill[j]);
                }
            }
        }
    }

    /**
     * @return the power of this turn's attack: the chosen skill scales it and may carry a status
     * type in the top byte
     */
    public final int getAttack() {
        if (skillIndex == -1) {
            return attack;
        }
        int[] skill = skills[skillIndex];
        return attack * skill[5] / 100 | skill[6] << 24;
    }

    public final int getHitRate() {
        return hitRate;
    }

    public final boolean isMelee() {
        return melee;
    }

    /**
     * A negative amount damages and a positive one heals; HP is kept within 0..maxHp and a dead
     * enemy ignores the call.
     */
    public final void changeHp(int amount) {
        if (dead) {
            return;
        }
        hp += amount;
        damageValue = amount;
        showDamage = true;
        if (hp <= 0) {
            hp = 0;
            dead = true;
            deathPending = true;
        } else if (hp > maxHp) {
            hp = maxHp;
        }
    }

    /**
     * The low 24 bits are the damage, reduced by defense (a hit that defense absorbs still deals
     * 1 to 9, or 10 to 20 for 100 or more); the top byte is a status type 1..5 that sets bit 1 << type.
     */
    public final void takeHit(int damage, boolean crit) {
        int type = damage >>> 24;
        if (type > 0) {
            status |= 1 << type;
        }
        damage &= 0xFFFFFF;
        int loss;
        if (damage - defense > 0) {
            loss = damage - defense;
        } else if (damage < 100) {
            loss = GameUtil.randomRangeAbs(1, 9);
        } else {
            loss = GameUtil.randomRangeAbs(10, 20);
        }
        critical = crit;
        changeHp(-loss);
    }

    /**
     * Called after status bits were cleared: the turn counters of the cleared effects start again.
     */
    public final void refreshStatus() {
        if ((status & 2) == 0) {
            bleedTurns = 0;
        }
        if ((status & 4) == 0) {
            burnTurns = 0;
        }
        if ((status & 8) == 0) {
            poisonTurns = 0;
        }
    }
}
