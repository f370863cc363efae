/*
 * Runs a turn-based battle screen. onShow loads resources one step per call. update charges a
 * progress bar for each party slot and each enemy, and when a bar fills it drives that actor's
 * turn. onHide turns pending BitFlags key masks into menu, list and target choices, and render
 * draws the field, menus, projectiles and floating numbers. The turn is a state machine in
 * battleState (1 charging, 2 enemy acting, 3 party unit acting, 4 showing numbers, 6 to 9 results
 * and hand-offs), with battleSubState holding the party unit's menu step. An action flows through
 * setupEffect, spawnProjectiles and updateProjectiles, whose hitPending flag makes update apply
 * the hit, while drawDamage raises hasTarget when no number is left so update can close the
 * action.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ApiHandler so that a battle script started from update can call back through callApi.
 */
public final class BattleScene extends Screen implements ApiHandler {
    /**
     * Enemy ids used instead of the layout table when enemyCountSeed is nonzero; createEnemies
     * copies the whole array, so its length sets the enemy count.
     */
    public static int[] scriptedEnemyIds = {1, 2, -1, 1};
    public static int turnCounter = 0;
    /**
     * Checked only by the machine menu's escape entry.
     */
    public static boolean canEscape = true;
    /**
     * Gates switching from the hero menu and the automatic dismount of dead heroes in checkDefeat.
     */
    public static boolean canUseMachines = true;
    /**
     * Gates cursor slot 5 in the command menu and decides whether a defeat leads to state 8 or
     * state 7.
     */
    public static boolean canUseUltimate = true;
    /**
     * Third argument of the 1901 event raised in state 8: true after the player picked slot 5,
     * false when state 8 came from a defeat.
     */
    private boolean ultimateChosen = false;
    /**
     * Suffix of the background image /battle/ui/bg<suffix>.png; createEnemies overwrites it with
     * the last column of the map's layout row.
     */
    public static String battleBackground = "1";
    /**
     * Party-turn step: 0 command menu, 1 item list, 2 missile list, 3 target choice, 4 action
     * playing, 5 bomb sequence, 6 menu opening animation.
     */
    private short battleSubState;
    /**
     * Set by render once the focus animation has come to rest on the chosen slot; onHide ignores
     * command-menu keys while it is false.
     */
    private boolean pendingFlag = false;
    /**
     * Holds previousState while a battle script runs, so callApi("returnState") can put it back.
     */
    private byte savedState;
    /**
     * The value 1 pauses update, input and the command menu while a battle script runs.
     */
    private byte previousState;
    /**
     * 1 charging bars, 2 enemy turn, 3 party turn, 4 floating numbers, 6 victory rewards, 7
     * defeat, 8 hand-off through event 1901, 9 escape.
     */
    public byte battleState;
    /**
     * State to return to after a state-4 display of the damage an actor took at the start of its
     * own turn.
     */
    private byte resumeState;
    /**
     * Index of the acting slot in turnOrder during a party turn, or of the acting enemy in enemies
     * during an enemy turn.
     */
    private int currentUnit;
    private boolean battleVisible;
    /**
     * Enemies of this battle in layout order; their indexes also select enemyXs, enemyYs and the
     * enemy bar arrays.
     */
    private Target[] enemies;
    /**
     * Death explosions; render draws each until it finishes and then drops it.
     */
    private Vector flyingSprites = new Vector();
    /**
     * Number of enemies placed so far by createEnemies, used as the next write index.
     */
    private int enemyAdded;
    /**
     * Raw tick counters of the enemy bars; enemyProgress holds the same bars scaled to 0..49.
     */
    private int[] enemyProgressBars;
    private int[] enemyProgress;
    /**
     * Enemy turn step: 2 picks the action, 1 plays it until the hit lands.
     */
    private int attackPhase;
    /**
     * Raised by updateProjectiles when the hit should be applied; update clears it after applying.
     */
    private boolean hitPending = false;
    /**
     * Set once the hit has been applied so drawProjectiles starts drawing the damage numbers.
     */
    private boolean actionDone = false;
    /**
     * Melee delay for enemies: 0 waits one tick, 1 plays the attack.
     */
    private int attackStep;
    /**
     * Spot where a melee enemy is drawn during its attack, next to its target.
     */
    private int hintX;
    private int hintY;
    /**
     * Party heroes, the same array as MapApiHandler.roles; indexed by the second column of a
     * kind-0 turnOrder row.
     */
    private BattleUnit[] heroes;
    /**
     * Party machines, the same array as MapApiHandler.soldierArray; indexed by the second column
     * of a kind-1 turnOrder row.
     */
    private Block[] machines;
    /**
     * One row per party slot: column 0 is the kind (0 hero, 1 machine) and column 1 the index into
     * heroes or machines. The row index is also the on-screen slot.
     */
    private int[][] turnOrder;
    /**
     * Party bars scaled to 0..49; unitProgressBars holds their raw tick counters.
     */
    private int[] unitProgress;
    private int[] unitProgressBars;
    /**
     * All battle sprites, addressed by the spriteIndex stored on units and enemies; spriteCount is
     * the next free index.
     */
    private Sprite[] sprites;
    private int spriteCount;
    /**
     * Highlighted command slot: 0 to 4 for heroes, 0 to 3 for machines, 5 for the ultimate entry.
     */
    private int menuCursor;
    /**
     * Slot the focus sprite animates from; the move is finished when it equals menuCursor.
     */
    private int previousMenuCursor;
    /**
     * Equipment slot of the chosen weapon: 0 main, 1 secondary, 2 missile launcher.
     */
    private int weaponSlot;
    /**
     * Highlighted row within the visible page of a list.
     */
    private int pageIndex;
    /**
     * Index of the first visible row; the chosen entry is pageIndex + pageOffset.
     */
    private int pageOffset;
    /**
     * Chosen target: an enemies index when targetingEnemy is set, a turnOrder index otherwise.
     */
    private int targetIndex;
    private Image background;
    private Image missImage;
    private Image delNumImage;
    private Image doubleImage;
    private Image addNumImage;
    private Image planBarImage;
    /**
     * One portrait per turnOrder slot, drawn in the status panel.
     */
    private Image[] heroPortraits;
    /**
     * Bomb effect loaded by start(true), also the first element of effects.
     */
    private Sprite bombSprite;
    /**
     * Sprites of the bomb sequence; the newest element decides when the sequence ends.
     */
    private Vector effects;
    private Image bloodImage;
    private Sprite battleMenu;
    private Sprite statusPanel;
    /**
     * Step of the focus move animation in the command menu; 0 and 1 draw intermediate positions.
     */
    private short menuAnimTick;
    private Sprite focusSprite;
    private Sprite tipSprite;
    private Sprite arrowSprite;
    private Sprite enemyFocusSprite;
    /**
     * Screen positions of the three party slots, indexed by turnOrder row.
     */
    private final int[] heroXs = {147, 129, 150};
    private final int[] heroYs = {82, 125, 169};
    /**
     * Enemy positions set by createEnemies; when enemyOverride is set, the values present
     * beforehand are read as offsets.
     */
    public int[] enemyXs;
    public int[] enemyYs;
    /**
     * When false, the layout path of createEnemies creates no enemies.
     */
    public static boolean randomEnemies = false;
    /**
     * Nonzero selects the scripted enemy list instead of the layout table.
     */
    public static int enemyCountSeed = 0;
    /**
     * EnemyLayout table, loaded on first use and kept between battles.
     */
    public static DataTable enemyLayoutDb = null;
    private int[] enemyIds;
    /**
     * Values of 0 or more switch enemy placement to offset mode; a positive value also marks the
     * enemy with that id as escaped.
     */
    public static short enemyOverride = -1;
    /**
     * Text of the centred message box; messageTimer counts its remaining frames and blocks update
     * and input while positive.
     */
    private static String messageText = "";
    private static short messageTimer = 0;
    /**
     * Kind of the unit whose command menu is shown: 0 hero, 1 machine.
     */
    private int targetKind;
    /**
     * Rows per list page, computed from the space under the background image.
     */
    private int pageSize;
    /**
     * Usable items for the acting unit; itemIndices holds each item's index in the inventory array
     * it came from.
     */
    private Item[] items;
    private int[] itemIndices;
    /**
     * Missiles on offer for the launcher; bagIndices holds each one's index in Bonuses.equips.
     */
    private Item[] bagItems;
    private int[] bagIndices;
    /**
     * Equipment slot whose data row gives the target scope for weapons.
     */
    private ProgressState selectedWeapon;
    /**
     * Effect id passed to setupEffect for the current action.
     */
    private int effectId;
    /**
     * Sprite index of the muzzle animation drawn at effectX and effectY, or -1.
     */
    private int weaponIndex = -1;
    /**
     * While set, drawProjectiles plays the muzzle sprite once.
     */
    private boolean muzzleShown = false;
    /**
     * Sprite action that startAction plays on the acting unit, and which the enemy plays when its
     * projectiles go out.
     */
    private int weaponAction;
    /**
     * What the action does: 0 main weapon, 1 secondary, 2 missile, 3 machine weapon or enemy
     * attack, 4 item on enemies, 5 item on the party, 6 start-of-turn damage, 7 enemy heal, 8
     * bomb.
     */
    private int workingAction;
    /**
     * Anchor of the muzzle sprite on the acting hero.
     */
    private int effectX;
    private int effectY;
    /**
     * True when targetIndex and the damage numbers refer to enemies, false when they refer to
     * party slots.
     */
    private boolean targetingEnemy;
    /**
     * 0 hits one target, 1 hits every candidate on the target side.
     */
    private int targetScope;
    /**
     * Set once the menu's closing animation has finished, so render stops calling animateMenu
     * during the action.
     */
    private boolean messageShown = false;
    /**
     * Frames drawn so far; its parity drives the shake offsets.
     */
    private int frameCounter;
    /**
     * Reward lines shown in state 6; messageCount is the next free entry.
     */
    private String[] messages;
    private int messageCount;
    /**
     * Battle script run when the HP-loss hook in update fires; release unlocks it.
     */
    public ApiCall battleApi;
    /**
     * HP an enemy tagged enemyTag must have lost before the script runs; a negative value disables
     * the check.
     */
    public static short offHp;
    public static short enemyTag;
    /**
     * Set when projectiles reach their impact stage; it starts the attack delay and allows
     * hitPending.
     */
    private boolean projectilePending;
    /**
     * Makes render shake the background; set by falling shots on impact and by the bomb.
     */
    private boolean shakeScreen;
    /**
     * Horizontal jitter applied to enemies under attack during a party action.
     */
    private short shakeOffset;
    private boolean actionConfirmed;
    /**
     * Tick count between extra projectile waves.
     */
    private static int burstTick;
    /**
     * Settings chosen by setupEffect for the next wave: drawing mode, movement, sprite action,
     * speed, spread and start offsets.
     */
    private static int projectileMode;
    private static int moveType;
    private static int projectileAction;
    private short speedX;
    private short speedY;
    private short spreadX;
    private short spreadY;
    private short offsetY;
    private short offsetX;
    /**
     * How arrival of travelling shots is tested: 0 on y only, 2 on x and y.
     */
    private int hitCheck;
    /**
     * Waves still to spawn for the current effect; it ends at 0 once the hit has been raised.
     */
    private int burstCount;
    /**
     * Sprite sheet copied for every projectile and death explosion.
     */
    private Sprite bulletSprite;
    /**
     * Reward animation; it also gates closing the reward box.
     */
    private Sprite moneySprite;
    /**
     * Active projectile frames of the current action.
     */
    private Vector projectiles = new Vector();
    /**
     * 0 when projectiles go to enemy positions, 1 when they go to party slot positions.
     */
    private int targetSide;
    /**
     * Ticks counted against projectileMax, the delay before projectiles advance.
     */
    private int projectileTimer;
    private int projectileMax;
    /**
     * True until the effect's first wave has been spawned.
     */
    private boolean drawPending = true;
    /**
     * True when no projectile is left; together with hasTarget it lets update close the action.
     */
    private boolean projectilesDone = true;
    /**
     * Raised by drawDamage when no floating number is left.
     */
    private boolean hasTarget = true;
    /**
     * Lets the enemy start its attack animation only once per turn.
     */
    private boolean firstFrame = true;
    /**
     * True until the enemy turn has fixed its targets and hit reactions.
     */
    private boolean reactionsPending = true;
    /**
     * X of the scrolling item description; reset to half the screen width whenever the highlighted
     * entry changes.
     */
    private static short textScroll = (short) (Screen2.screenWidth >> 1);
    /**
     * Frame of the floating number currently being stepped, copied from the unit.
     */
    private short currentDamageFrame;

    /**
     * Prepares a new battle for onShow: progress 0 restarts the staged loading, battleState 1
     * starts with charging bars, and spriteCount and enemyAdded at 0 make addSprite and
     * createEnemies fill from index 0.
     */
    public final void reset() {
        active = true;
        frameCounter = 0;
        state = 0;
        battleVisible = true;
        firstFrame = true;
        drawPending = true;
        projectilesDone = true;
        hasTarget = false;
        messageCount = 0;
        progress = 0;
        battleSubState = 0;
        battleState = 1;
        projectileTimer = 0;
        enemyAdded = 0;
        spriteCount = 0;
        menuCursor = 0;
        previousMenuCursor = 0;
        weaponSlot = 0;
        pageIndex = 0;
        targetIndex = 0;
        previousState = 0;
    }

    /**
     * Consumes pending key masks from BitFlags for the current state: command menu, item and
     * missile lists and target choice during a party turn, and the result screens that leave
     * through midlet.handleEvent. Within each step the masks are tested in a fixed order, so an
     * earlier test wins when several keys are pending.
     */
    public final void onHide() {
        // Nothing is read when the flags are 0 or exactly 1. While a script runs or a message is
        // counting down, the keys stay pending.
        if (BitFlags.flags != 0 && BitFlags.flags != 1) {
            if (previousState == 1) {
                return;
            }
            if (messageTimer > 0) {
                return;
            }
            switch (battleState) {
                case 3: {
                    boolean ready;
                    // A party unit with status 5 takes no commands; other kinds count as ready.
                    switch (turnOrder[currentUnit][0]) {
                        case 0:
                            ready = !heroes[turnOrder[currentUnit][1]].hasStatus(5);
                            break;
                        case 1:
                            ready = !machines[turnOrder[currentUnit][1]].hasStatus(5);
                            break;
                        default:
                            ready = true;
                            break;
                    }
                    if (ready) {
                        subState:
                        switch (battleSubState) {
                            // Command menu; keys are taken only after render has settled the focus
                            // and set pendingFlag.
                            case 0:
                                if (pendingFlag) {
                                    switch (targetKind) {
                                        case 0:
                                            // selectIndex keeps the cursor from before the key and
                                            // savedCursor the one after it. update copies them
                                            // into previousMenuCursor and menuCursor, and render
                                            // animates the focus between them until it sets
                                            // selectIndex equal again.
                                            heroes[turnOrder[currentUnit][1]].selectIndex = (byte) menuCursor;
                                            // Mask 16896 takes slot 5 back to slot 0, mask 8200
                                            // jumps to slot 5, and 32800 and 65664 step left and
                                            // right within 0..4, never into or out of slot 5. Each
                                            // move restarts the description marquee.
                                            if (BitFlags.testAndClearFlag(16896)) {
                                                if (menuCursor == 5) {
                                                    menuCursor = 0;
                                                    heroes[turnOrder[currentUnit][1]].selectIndex = (byte) menuCursor;
                                                }
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                            } else if (BitFlags.testAndClearFlag(8200)) {
                                                menuCursor = 5;
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                            } else if (BitFlags.testAndClearFlag(32800)) {
                                                if (menuCursor > 0 && menuCursor != 5) {
                                                    menuCursor--;
                                                }
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                            } else if (BitFlags.testAndClearFlag(65664)) {
                                                if (menuCursor < 4 && menuCursor != 5) {
                                                    menuCursor++;
                                                }
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                            }
                                            heroes[turnOrder[currentUnit][1]].savedCursor = (byte) menuCursor;
                                            break;
                                        case 1:
                                            machines[turnOrder[currentUnit][1]].selectIndex = (byte) menuCursor;
                                            if (BitFlags.testAndClearFlag(16896)) {
                                                if (menuCursor == 5) {
                                                    menuCursor = 0;
                                                    machines[turnOrder[currentUnit][1]].selectIndex = (byte) menuCursor;
                                                }
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                            } else if (BitFlags.testAndClearFlag(8200)) {
                                                menuCursor = 5;
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                            } else if (BitFlags.testAndClearFlag(32800)) {
                                                if (menuCursor > 0 && menuCursor != 5) {
                                                    menuCursor--;
                                                }
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                            } else if (BitFlags.testAndClearFlag(65664)) {
                                                // Machines have four regular slots, so the rightward
                                                // step stops at 3.
                                                if (menuCursor < 3 && menuCursor != 5) {
                                                    menuCursor++;
                                                }
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                            }
                                            machines[turnOrder[currentUnit][1]].savedCursor = (byte) menuCursor;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Confirm. projectileMax 3 delays the party action: update
                                    // spawns the projectiles on the tick where projectileTimer has
                                    // counted 0, 1 and 2 and reaches 3.
                                    if (BitFlags.testAndClearFlag(131136)) {
                                        actionConfirmed = true;
                                        projectileMax = 3;
                                        int unit = turnOrder[currentUnit][1];
                                        if (targetKind == 0) {
                                            ProgressState[] slots = heroes[unit].equipSlots;
                                            switch (menuCursor) {
                                                case 0:
                                                    if (slots[0] == null) {
                                                        // A refusal shows its message for eight frames, and
                                                        // break subState also skips the slot-5 check at the
                                                        // end of the confirm block.
                                                        messageTimer = 8;
                                                        messageText = "无主炮";
                                                        break subState;
                                                    }
                                                    // The main weapon needs ammunition in counter 1,
                                                    // which applyPlayerAction lowers after each shot.
                                                    if (heroes[unit].equipSlots[0].getCounters()[1] <= 0) {
                                                        messageTimer = 8;
                                                        messageText = "没有弹药";
                                                        break subState;
                                                    }
                                                    selectedWeapon = slots[0];
                                                    effectId = selectedWeapon.effectId;
                                                    weaponIndex = selectedWeapon.projectileSprite;
                                                    muzzleShown = true;
                                                    weaponSlot = 0;
                                                    weaponAction = 1;
                                                    // The muzzle sprite plays at an anchor point read
                                                    // from the hero's own sprite.
                                                    effectX = heroes[unit].posX
                                                            + sprites[heroes[unit].spriteIndex].getAnchorX(0, 1, 0);
                                                    effectY = heroes[unit].posY
                                                            + sprites[heroes[unit].spriteIndex].getAnchorY(0, 1, 0);
                                                    workingAction = 0;
                                                    selectTarget();
                                                    break;
                                                case 1:
                                                    // The secondary weapon has no ammunition check and
                                                    // no muzzle sprite.
                                                    if (slots[1] == null) {
                                                        messageTimer = 8;
                                                        messageText = "无副炮";
                                                        break subState;
                                                    }
                                                    selectedWeapon = slots[1];
                                                    effectId = selectedWeapon.effectId;
                                                    weaponSlot = 1;
                                                    weaponAction = 2;
                                                    workingAction = 1;
                                                    selectTarget();
                                                    break;
                                                case 2:
                                                    // The launcher opens a list of owned missiles; the
                                                    // missile chosen there supplies the effect.
                                                    if (slots[2] == null) {
                                                        messageTimer = 8;
                                                        messageText = "无导弹发射架";
                                                        break subState;
                                                    }
                                                    selectedWeapon = slots[2];
                                                    weaponIndex = selectedWeapon.projectileSprite;
                                                    weaponSlot = 2;
                                                    weaponAction = 3;
                                                    workingAction = 2;
                                                    effectX = heroes[unit].posX
                                                            + sprites[heroes[unit].spriteIndex].getAnchorX(0, 3, 0);
                                                    effectY = heroes[unit].posY
                                                            + sprites[heroes[unit].spriteIndex].getAnchorY(0, 3, 0);
                                                    bagItems = null;
                                                    bagIndices = null;
                                                    // collect the missiles from the hero item list
                                                    ActorBase[] list = Bonuses.equips;
                                                    for (int i = 0; i < list.length; i++) {
                                                        if (list[i] != null && list[i].kind == 2 && list[i].type == 4) {
                                                            Item missile = (Item) list[i];
                                                            // The arrays grow by one per match.
                                                            if (bagItems == null) {
                                                                bagItems = new Item[1];
                                                                bagIndices = new int[1];
                                                                bagItems[0] = missile;
                                                                bagIndices[0] = i;
                                                            } else {
                                                                Item[] oldItems = bagItems;
                                                                int[] oldIndices = bagIndices;
                                                                bagItems = new Item[oldItems.length + 1];
                                                                bagIndices = new int[oldIndices.length + 1];
                                                                System.arraycopy(oldItems, 0, bagItems, 0, oldItems.length);
                                                                System.arraycopy(oldIndices, 0, bagIndices, 0, oldIndices.length);
                                                                bagItems[bagItems.length - 1] = missile;
                                                                bagIndices[bagIndices.length - 1] = i;
                                                            }
                                                        }
                                                    }
                                                    if (bagItems != null) {
                                                        // Rows that fit under the background image: a
                                                        // 320-pixel screen, a 240-pixel background and a
                                                        // 15-pixel font give 80 / 16 = 5 rows.
                                                        pageSize = (Screen2.screenHeight - background.getHeight())
                                                                / (Screen2.font.getHeight() + 1);
                                                    }
                                                    if (bagItems == null) {
                                                        messageTimer = 8;
                                                        messageText = "没有弹药";
                                                        break;
                                                    }
                                                    // The list opens at its top, with battleMenu reset
                                                    // to action 0.
                                                    pageIndex = 0;
                                                    pageOffset = 0;
                                                    battleSubState = 2;
                                                    battleMenu.setAction(0);
                                                    break;
                                                case 3:
                                                    // weaponAction 4 is the sprite action played when
                                                    // the item is used.
                                                    weaponAction = 4;
                                                    openItemMenu();
                                                    break;
                                                case 4:
                                                    if (canUseMachines) {
                                                        switchMachine();
                                                        break;
                                                    }
                                                    messageTimer = 8;
                                                    messageText = "有机关人（兽）时可以操控";
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // Machine menu: weapon, items, switch to the hero,
                                            // escape.
                                            ProgressState[] slots = machines[unit].equipment;
                                            switch (menuCursor) {
                                                case 0:
                                                    if (slots[0] == null) {
                                                        messageTimer = 8;
                                                        messageText = "没有装备武器";
                                                        break subState;
                                                    }
                                                    selectedWeapon = slots[0];
                                                    effectId = selectedWeapon.effectId;
                                                    weaponSlot = 0;
                                                    weaponAction = 1;
                                                    workingAction = 3;
                                                    selectTarget();
                                                    break;
                                                case 1:
                                                    weaponAction = 2;
                                                    openItemMenu();
                                                    break;
                                                case 2:
                                                    switchMachine();
                                                    break;
                                                case 3:
                                                    if (canEscape) {
                                                        // Escape succeeds when randomRange(0, 100) reaches
                                                        // 65 minus escapeBonus; with a bonus of 15, any roll
                                                        // of 50 or more wins. Success goes to state 9 and
                                                        // failure ends the machine's turn.
                                                        if (GameUtil.randomRange(0, 100) >= 65 - Bonuses.escapeBonus) {
                                                            battleState = 9;
                                                            break;
                                                        }
                                                        messageTimer = 8;
                                                        messageText = "逃跑失败";
                                                        endTurn();
                                                        break;
                                                    }
                                                    messageTimer = 8;
                                                    messageText = "不可进行逃跑";
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        // Slot 5 is the ultimate: state 8 makes update raise event
                                        // 1901 with ultimateChosen set.
                                        if (menuCursor == 5) {
                                            if (canUseUltimate) {
                                                battleState = 8;
                                                ultimateChosen = true;
                                                break;
                                            }
                                            messageTimer = 8;
                                            messageText = "该剧情不能使用究级功能";
                                        }
                                    }
                                }
                                break;
                            case 1:
                                // The back mask returns to the command menu, but the checks below
                                // still run in the same call.
                                if (BitFlags.testAndClearFlag(524288)) {
                                    battleSubState = 0;
                                }
                                if (items != null) {
                                    // Moving down first walks the highlight to the last visible
                                    // row, then scrolls; 8 items with pageSize 5 scroll until
                                    // pageOffset reaches 3. A list that fits on one page only
                                    // moves the highlight.
                                    if (BitFlags.testAndClearFlag(16896)) {
                                        if (pageSize < items.length) {
                                            if (pageIndex < pageSize - 1) {
                                                pageIndex++;
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                                break;
                                            }
                                            if (pageOffset < items.length - pageSize) {
                                                pageOffset++;
                                                textScroll = (short) (Screen2.screenWidth >> 1);
                                                break;
                                            }
                                        } else if (pageIndex < items.length - 1) {
                                            pageIndex++;
                                            textScroll = (short) (Screen2.screenWidth >> 1);
                                            break;
                                        }
                                    } else if (BitFlags.testAndClearFlag(8200)) {
                                        // Moving up mirrors this: the highlight rises to row 0
                                        // before the page scrolls back.
                                        if (pageIndex > 0) {
                                            pageIndex--;
                                            textScroll = (short) (Screen2.screenWidth >> 1);
                                            break;
                                        }
                                        if (pageOffset > 0) {
                                            pageOffset--;
                                            textScroll = (short) (Screen2.screenWidth >> 1);
                                            break;
                                        }
                                    } else if (BitFlags.testAndClearFlag(131136)) {
                                        // An item with range 3 is aimed at enemies (workingAction
                                        // 4), any other range at the party (workingAction 5).
                                        // Target scope 1, or a single candidate, starts the action
                                        // at once; otherwise target choice opens.
                                        targetScope = items[pageIndex + pageOffset].target;
                                        if (items[pageIndex + pageOffset].range == 3) {
                                            targetingEnemy = true;
                                            workingAction = 4;
                                        } else {
                                            targetingEnemy = false;
                                            workingAction = 5;
                                        }
                                        effectId = items[pageIndex + pageOffset].effectId;
                                        targetIndex = firstTarget();
                                        if (targetScope == 1 || singleTarget()) {
                                            startAction();
                                            break;
                                        }
                                        battleSubState = 3;
                                    }
                                }
                                break;
                            case 2:
                                if (BitFlags.testAndClearFlag(524288)) {
                                    battleSubState = 0;
                                }
                                if (bagItems == null) {
                                    // With no missile list, every pending flag is cleared so no
                                    // stale key carries into the next state.
                                    BitFlags.flags = 0;
                                    break;
                                }
                                // Same paging as the item list, without restarting the description
                                // marquee.
                                if (BitFlags.testAndClearFlag(16896)) {
                                    if (pageSize < bagItems.length) {
                                        if (pageIndex < pageSize - 1) {
                                            pageIndex++;
                                            break;
                                        }
                                        if (pageOffset < bagItems.length - pageSize) {
                                            pageOffset++;
                                        }
                                        break;
                                    }
                                    if (pageIndex < bagItems.length - 1) {
                                        pageIndex++;
                                    }
                                    break;
                                }
                                if (BitFlags.testAndClearFlag(8200)) {
                                    if (pageIndex > 0) {
                                        pageIndex--;
                                        break;
                                    }
                                    if (pageOffset > 0) {
                                        pageOffset--;
                                    }
                                    break;
                                }
                                if (BitFlags.testAndClearFlag(393280)) {
                                    // The missile's effect id replaces the launcher's;
                                    // selectTarget still reads the scope from the launcher's data
                                    // row.
                                    effectId = bagItems[pageIndex + pageOffset].effectId;
                                    muzzleShown = true;
                                    selectTarget();
                                }
                                break;
                            case 3:
                                // Back returns to where the action was chosen: the item list for
                                // actions 4 and 5, the command menu for weapons 0, 1 and 3 with
                                // the muzzle hidden, and the missile list for 2.
                                if (BitFlags.testAndClearFlag(524288)) {
                                    if (workingAction != 4 && workingAction != 5) {
                                        if (workingAction != 0 && workingAction != 1 && workingAction != 3) {
                                            if (workingAction == 2) {
                                                battleSubState = 2;
                                            }
                                            break;
                                        }
                                        battleSubState = 0;
                                        muzzleShown = false;
                                        break;
                                    }
                                    battleSubState = 1;
                                    break;
                                }
                                // Among enemy targets, only single-target scope 0 lets the player
                                // move the choice.
                                if (targetingEnemy) {
                                    switch (targetScope) {
                                        case 0:
                                            if (BitFlags.testAndClearFlag(16896)) {
                                                // next enemy that can still be hit
                                                int next = (targetIndex + 1) % enemies.length;
                                                // found starts at the current index, so when no
                                                // other enemy is alive, present and visible the
                                                // choice stays put; the search wraps around the
                                                // array.
                                                int found = targetIndex;
                                                while (next != targetIndex) {
                                                    if (!enemies[next].dead && !enemies[next].escaped
                                                            && !enemies[next].hidden) {
                                                        found = next;
                                                        break;
                                                    }
                                                    next++;
                                                    next %= enemies.length;
                                                }
                                                targetIndex = found;
                                                break;
                                            }
                                            if (BitFlags.testAndClearFlag(8200)) {
                                                // Stepping back wraps from index 0 to the last enemy
                                                // in the same way.
                                                int next = targetIndex - 1;
                                                if (next < 0) {
                                                    next = enemies.length - 1;
                                                }
                                                int found = targetIndex;
                                                while (next != targetIndex) {
                                                    if (!enemies[next].dead && !enemies[next].escaped
                                                            && !enemies[next].hidden) {
                                                        found = next;
                                                        break;
                                                    }
                                                    if (--next < 0) {
                                                        next = enemies.length - 1;
                                                    }
                                                }
                                                targetIndex = found;
                                                break;
                                            }
                                            if (BitFlags.testAndClearFlag(393280)) {
                                                startAction();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                // Party targets step through turnOrder slots, skipping dead heroes
                                // and machines. If the search comes back to its start, the choice
                                // resets to slot 0 instead of staying.
                                if (BitFlags.testAndClearFlag(16896)) {
                                    int next = targetIndex + 1;
                                    if (next >= turnOrder.length) {
                                        next = 0;
                                    }
                                    int found;
                                    search:
                                    while (true) {
                                        if (next == targetIndex) {
                                            found = 0;
                                            break;
                                        }
                                        switch (turnOrder[next][0]) {
                                            case 0:
                                                if (!heroes[turnOrder[next][1]].dead) {
                                                    found = next;
                                                    break search;
                                                }
                                                break;
                                            case 1:
                                                if (!machines[turnOrder[next][1]].dead) {
                                                    found = next;
                                                    break search;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        next++;
                                        next %= turnOrder.length;
                                    }
                                    targetIndex = found;
                                    break;
                                }
                                // Stepping back mirrors the forward search, with the same
                                // fall-back to slot 0.
                                if (BitFlags.testAndClearFlag(8200)) {
                                    int next = targetIndex - 1;
                                    if (next < 0) {
                                        next = turnOrder.length - 1;
                                    }
                                    int found;
                                    search:
                                    while (true) {
                                        if (next == targetIndex) {
                                            found = 0;
                                            break;
                                        }
                                        switch (turnOrder[next][0]) {
                                            case 0:
                                                if (!heroes[turnOrder[next][1]].dead) {
                                                    found = next;
                                                    break search;
                                                }
                                                break;
                                            case 1:
                                                if (!machines[turnOrder[next][1]].dead) {
                                                    found = next;
                                                    break search;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        if (--next < 0) {
                                            next = turnOrder.length - 1;
                                        }
                                    }
                                    targetIndex = found;
                                    break;
                                }
                                // The item's range is checked against the slot kind: range 0 acts
                                // only on kind-1 slots and ranges 1 and 2 only on kind-0 slots. A
                                // mismatch shows a message and keeps the choice open.
                                if (BitFlags.testAndClearFlag(393280)) {
                                    switch (items[pageIndex + pageOffset].range) {
                                        case 0:
                                            if (turnOrder[targetIndex][0] == 1) {
                                                startAction();
                                                break;
                                            }
                                            messageTimer = 8;
                                            messageText = "该药品不能作用于战车";
                                            break;
                                        case 1:
                                        case 2:
                                            if (turnOrder[targetIndex][0] == 0) {
                                                startAction();
                                                break;
                                            }
                                            messageTimer = 8;
                                            messageText = "该药品不能作用于人身上";
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Sub-state 6 is the menu opening animation played by render; keys are
                            // ignored during it.
                            case 6:
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                case 6:
                    // Victory: a key closes the reward box only after the money animation has
                    // reached its last frame.
                    if (moneySprite.getFrame() >= moneySprite.getFrameCount() - 1) {
                        midlet.handleEvent(1201, 0, 1601, null);
                    }
                    return;
                case 7:
                    // Defeat without the ultimate: an accepted key raises event 1201 with the same
                    // arguments as the victory exit.
                    midlet.handleEvent(1201, 0, 1601, null);
                    return;
                case 8:
                    return;
                case 9:
                    // Escape raises event 1201 with 1 as its second argument, where the victory
                    // and defeat exits pass 0.
                    midlet.handleEvent(1201, 1, 1601, null);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Advances the battle by one tick: it charges bars in state 1, runs the enemy turn in state 2,
     * drives the party unit's action in state 3 and hands over in state 8. A shared check at the
     * end closes a finished action, either resuming the saved state after start-of-turn numbers or
     * ending the turn and testing for victory and defeat.
     */
    public final void update() {
        // Paused while a script runs or a message is up; render counts the message down, so a
        // message blocks for eight drawn frames.
        if (previousState == 1) {
            return;
        }
        if (messageTimer > 0) {
            return;
        }
        main:
        switch (battleState) {
            case 1: {
                // Script hook: when an enemy carrying enemyTag has lost at least offHp points
                // (maxHp 300 and hp 180 against offHp 100 is a loss of 120), the script's main
                // runs and the battle pauses until returnState. The check repeats on later ticks
                // unless offHp changes.
                if (battleApi != null && offHp >= 0) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null && enemies[i].tag == enemyTag
                                && enemies[i].maxHp - enemies[i].hp >= offHp) {
                            savedState = previousState;
                            previousState = 1;
                            battleApi.callFunctionByName("main");
                            return;
                        }
                    }
                }
                // Party bars charge first; once one fills, the method leaves the state switch, so
                // enemies do not charge on that tick.
                int speed = 0;
                for (int i = 0; i < unitProgressBars.length; i++) {
                    switch (turnOrder[i][0]) {
                        case 0:
                            if (!heroes[turnOrder[i][1]].dead) {
                                BattleUnit hero = heroes[turnOrder[i][1]];
                                // Hero speed is counter 5 of equipment slot 3 plus the shared flat
                                // bonus, or 1 when the hero has no equipment array. Dead units
                                // neither charge nor act.
                                speed = hero.equipSlots != null ? hero.equipSlots[3].getCounters()[5] + BattleUnit.speedBonusFlat : 1;
                                break;
                            }
                            continue;
                        case 1:
                            if (!machines[turnOrder[i][1]].dead) {
                                speed = machines[turnOrder[i][1]].baseSpeed + Block.speedBonusFlat;
                                break;
                            }
                            continue;
                        default:
                            break;
                    }
                    // Ticks are scaled to 0..49. Speed 10 gives progressRate 10, so the bar reads
                    // counter * 49 / 10 and fills on the tick where the counter is 10. Speed 20
                    // gives rate 5 and fills twice as fast.
                    int progressRate = 100 / speed;
                    unitProgress[i] = unitProgressBars[i] * 49 / progressRate;
                    unitProgressBars[i]++;
                    // A full bar starts this unit's turn; the command menu first plays its opening
                    // animation in sub-state 6.
                    if (unitProgress[i] >= 49) {
                        currentUnit = i;
                        unitProgress[i] = 49;
                        battleState = 3;
                        menuAnimTick = 2;
                        battleSubState = 6;
                        menuCursor = 0;
                        targetKind = turnOrder[currentUnit][0];
                        boolean canAct;
                        switch (turnOrder[currentUnit][0]) {
                            case 0: {
                                BattleUnit hero = heroes[turnOrder[currentUnit][1]];
                                boolean act = true;
                                // Status bits are applied before the unit may act. Bit 8 costs 5
                                // HP less hpLossResist, never below 0. Bit 2 is cleared through
                                // removeBuff and skips this turn. Bit 4 costs 5 HP per turn and
                                // clears once statusTurns passes 2.
                                if ((hero.status & 8) != 0) {
                                    hero.takeDamage(Math.max(5 - BattleUnit.hpLossResist, 0), true);
                                }
                                if ((hero.status & 2) != 0) {
                                    hero.status &= ~2;
                                    hero.removeBuff();
                                    act = false;
                                }
                                if ((hero.status & 4) != 0) {
                                    hero.takeDamage(5, true);
                                    hero.statusTurns++;
                                    if (hero.statusTurns > 2) {
                                        hero.status &= ~4;
                                        hero.removeBuff();
                                    }
                                }
                                canAct = act;
                                break;
                            }
                            case 1: {
                                Block machine = machines[turnOrder[currentUnit][1]];
                                boolean act = true;
                                // Machines: bit 0x20 skips one turn. Bit 4 takes 5 percent of
                                // current HP plus 1 for three turns (200 HP loses 11). Bit 0x10
                                // takes (5 minus hpLossResist, at least 0) percent plus 1 each
                                // turn and does not expire.
                                if ((machine.status & 0x20) != 0) {
                                    machine.status &= ~0x20;
                                    machine.popAttackDepth();
                                    act = false;
                                }
                                if ((machine.status & 4) != 0) {
                                    machine.takeDamage(-(machine.currentHp * 5 / 100 + 1));
                                    machine.burnTurns++;
                                    if (machine.burnTurns > 2) {
                                        machine.status &= ~4;
                                        machine.popAttackDepth();
                                    }
                                }
                                if ((machine.status & 0x10) != 0) {
                                    machine.takeDamage(-(machine.currentHp * Math.max(0, 5 - Block.hpLossResist) / 100 + 1));
                                }
                                canAct = act;
                                break;
                            }
                            default:
                                canAct = false;
                                break;
                        }
                        // A unit that cannot act ends its turn at once, which resets its bar and
                        // returns to state 1.
                        if (!canAct) {
                            endTurn();
                        }
                        // workingAction 6 marks numbers on the acting unit itself. If status
                        // damage left a number, state 4 shows it, and the end-of-tick check
                        // restores resumeState: 3, or 1 when the turn was skipped.
                        targetingEnemy = false;
                        workingAction = 6;
                        switch (turnOrder[currentUnit][0]) {
                            case 0:
                                if (heroes[turnOrder[currentUnit][1]].lastDamage != 0) {
                                    resumeState = battleState;
                                    battleState = 4;
                                    projectilesDone = true;
                                    heroes[turnOrder[currentUnit][1]].damageOffsetY = 0;
                                }
                                break;
                            case 1:
                                if (machines[turnOrder[currentUnit][1]].lastDamage != 0) {
                                    resumeState = battleState;
                                    battleState = 4;
                                    projectilesDone = true;
                                    machines[turnOrder[currentUnit][1]].damageOffsetY = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break main;
                    }
                }
                // Enemies charge the same way from their own speed; only the first enemy to fill
                // on a tick takes the turn, since the loop stops there.
                for (int i = 0; i < enemyProgressBars.length; i++) {
                    if (enemies[i] != null && !enemies[i].dead && !enemies[i].hidden) {
                        int progressRate = 100 / enemies[i].speed;
                        enemyProgress[i] = enemyProgressBars[i] * 49 / progressRate;
                        enemyProgressBars[i]++;
                        if (enemyProgress[i] >= 49) {
                            enemyProgress[i] = 49;
                            battleState = 2;
                            attackPhase = 2;
                            currentUnit = i;
                            // fleeChance counts per thousand, so 50 hides the enemy on about one
                            // turn in twenty. A hidden enemy is out of targeting, drawing and the
                            // victory test, and gives no reward.
                            if (GameUtil.randomRange(0, 1000) < enemies[currentUnit].fleeChance) {
                                enemies[currentUnit].hidden = true;
                                messageTimer = 8;
                                messageText = "胆小的" + enemies[currentUnit].name + "逃跑了";
                                endTurn();
                                checkVictory();
                                break;
                            }
                            Target enemy = enemies[currentUnit];
                            boolean act = true;
                            // Enemy status: 0x20 skips one turn; 8, 2 and 4 each take 5 percent of
                            // current HP plus 1 and clear after their third turn; 0x10 takes the
                            // same every turn. At 100 HP each active bit costs 6.
                            if ((enemy.status & 0x20) != 0) {
                                enemy.status &= ~0x20;
                                enemy.refreshStatus();
                                act = false;
                            }
                            if ((enemy.status & 8) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.poisonTurns++;
                                if (enemy.poisonTurns > 2) {
                                    enemy.status &= ~8;
                                    enemy.refreshStatus();
                                }
                            }
                            if ((enemy.status & 2) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.bleedTurns++;
                                if (enemy.bleedTurns > 2) {
                                    enemy.status &= ~2;
                                    enemy.refreshStatus();
                                }
                            }
                            if ((enemy.status & 4) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                                enemy.burnTurns++;
                                if (enemy.burnTurns > 2) {
                                    enemy.status &= ~4;
                                    enemy.refreshStatus();
                                }
                            }
                            if ((enemy.status & 0x10) != 0) {
                                enemy.changeHp(-(enemy.hp * 5 / 100 + 1));
                            }
                            if (!act) {
                                endTurn();
                            }
                            // A number left by these ticks is shown first in state 4;
                            // targetingEnemy makes drawDamage read it from enemies[currentUnit].
                            if (enemies[currentUnit].damageValue != 0) {
                                targetingEnemy = true;
                                resumeState = battleState;
                                battleState = 4;
                                workingAction = 6;
                                projectilesDone = true;
                                enemies[currentUnit].damageOffsetY = 0;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 2:
                // Enemy turn: phase 2 picks the action on one tick, then phase 1 plays it until
                // the hit is applied.
                switch (attackPhase) {
                    case 1: {
                        switch (attackStep) {
                            case 0:
                                attackStep = 1;
                                break;
                            case 1: {
                                // The enemy's animation falls back to action 0 once it reaches its
                                // last frame.
                                if (sprites[enemies[currentUnit].spriteIndex].getFrame()
                                        >= sprites[enemies[currentUnit].spriteIndex].getFrameCount() - 1) {
                                    sprites[enemies[currentUnit].spriteIndex].setAction(0);
                                }
                                int skill = enemies[currentUnit].skillIndex;
                                // When the first wave is pending, the enemy plays action 0 for a
                                // skill with column 2 set and action 1 otherwise, once per turn
                                // through firstFrame.
                                if (!projectilesDone && projectilePending && firstFrame) {
                                    if (skill != -1 && enemies[currentUnit].skills[skill][2] != 0) {
                                        weaponAction = 0;
                                    } else {
                                        weaponAction = 1;
                                    }
                                    sprites[enemies[currentUnit].spriteIndex].setAction(weaponAction);
                                    firstFrame = false;
                                }
                                // Once projectilePending is set, the next attackDelay ticks pass
                                // without moving the projectiles. The timer is only reset by
                                // resetAction, so this delay happens once per action.
                                if (projectilePending && projectileTimer++ < projectileMax) {
                                    break;
                                }
                                // On the first tick the targets are fixed: a column-2 skill picks
                                // the weakest enemy, and any other action plays the party's
                                // reaction animations. This runs before spawnProjectiles, so the
                                // shots go to the chosen target.
                                if (reactionsPending) {
                                    if (skill != -1 && enemies[currentUnit].skills[skill][2] != 0) {
                                        chooseHealTarget();
                                    } else {
                                        playHitReactions();
                                    }
                                    reactionsPending = false;
                                }
                                // The first tick builds the effect and spawns its first wave;
                                // later ticks move the projectiles.
                                if (drawPending) {
                                    setupEffect(effectId, effectPhase(effectId));
                                    spawnProjectiles();
                                } else {
                                    updateProjectiles();
                                }
                                // When the effect is done, party sprites return to action 0
                                // (action 4 if dead) and the enemy returns to action 0.
                                if (projectilesDone) {
                                    resetUnitSprites();
                                    sprites[enemies[currentUnit].spriteIndex].setAction(0);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        // The hit is applied when updateProjectiles raises hitPending; a negative
                        // targetIndex skips it. actionDone then lets drawProjectiles draw the
                        // numbers.
                        if (hitPending) {
                            if (targetIndex >= 0) {
                                if (targetingEnemy) {
                                    applyEnemySkill();
                                } else {
                                    applyEnemyAttack();
                                }
                            }
                            actionDone = true;
                            hitPending = false;
                        }
                        break;
                    }
                    case 2: {
                        // One skill row is drawn at random. If its column 0 is positive, it is
                        // used when a 0..10 roll falls under column 1; otherwise the plain attack
                        // is used (skillIndex -1, effect -1). Column 7 gives the effect and column
                        // 3 the scope.
                        Target enemy = enemies[currentUnit];
                        int roll = GameUtil.randomRange(0, enemy.skills.length - 1);
                        if (enemy.skills[roll][0] > 0) {
                            if (GameUtil.randomRange(0, 10) < enemy.skills[roll][1]) {
                                enemy.skillIndex = roll;
                            } else {
                                enemy.skillIndex = -1;
                            }
                        } else {
                            enemy.skillIndex = -1;
                        }
                        int skill = enemies[currentUnit].skillIndex;
                        if (skill == -1) {
                            effectId = -1;
                            targetScope = 0;
                        } else {
                            effectId = enemies[currentUnit].skills[skill][7];
                            targetScope = enemies[currentUnit].skills[skill][3];
                        }
                        // Skills aimed at all slots start at slot 0 since everyone is hit; single
                        // actions pick a random living party slot.
                        if (skill != -1 && enemies[currentUnit].skills[skill][3] != 0) {
                            targetingEnemy = false;
                            targetIndex = 0;
                        } else {
                            targetingEnemy = false;
                            targetIndex = randomAliveUnit();
                        }
                        projectileMax = enemies[currentUnit].attackDelay;
                        // Melee enemies are drawn 55 pixels left of and 5 below their target,
                        // starting one tick later through attackStep 0; ranged enemies start
                        // straight at step 1.
                        if (enemies[currentUnit].isMelee()) {
                            attackStep = 0;
                            switch (turnOrder[targetIndex][0]) {
                                case 0:
                                    hintX = heroes[turnOrder[targetIndex][1]].posX - 55;
                                    hintY = heroes[turnOrder[targetIndex][1]].posY + 5;
                                    break;
                                case 1:
                                    hintX = machines[turnOrder[targetIndex][1]].posX - 55;
                                    hintY = machines[turnOrder[targetIndex][1]].posY + 5;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            attackStep = 1;
                        }
                        attackPhase = 1;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 3:
                switch (battleSubState) {
                    // Every tick reloads the cursor pair stored on the acting unit, so each unit's
                    // menu reopens where it was left.
                    case 0:
                        switch (targetKind) {
                            case 0:
                                menuCursor = heroes[turnOrder[currentUnit][1]].savedCursor;
                                previousMenuCursor = heroes[turnOrder[currentUnit][1]].selectIndex;
                                break;
                            case 1:
                                menuCursor = machines[turnOrder[currentUnit][1]].savedCursor;
                                previousMenuCursor = machines[turnOrder[currentUnit][1]].selectIndex;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // The action starts once projectileTimer has passed projectileMax. While
                        // in-place effects play, shakeOffset alternates between 1 and 3 so render
                        // jitters the targeted enemies.
                        if (actionConfirmed) {
                            if (projectileTimer++ >= projectileMax) {
                                if (drawPending) {
                                    setupEffect(effectId, effectPhase(effectId));
                                    spawnProjectiles();
                                } else {
                                    updateProjectiles();
                                }
                                if (!projectilesDone && projectilePending) {
                                    if (frameCounter % 2 == 0) {
                                        shakeOffset = 1;
                                    } else {
                                        shakeOffset = 3;
                                    }
                                } else {
                                    shakeOffset = 0;
                                }
                                if (projectilesDone) {
                                    resetUnitSprites();
                                }
                            }
                            // Enemy targets go through applyPlayerAction. A party target receives
                            // the chosen item, a machine only for item types 0 and 1, and
                            // consumeItem spends one of it.
                            if (hitPending) {
                                if (targetingEnemy) {
                                    applyPlayerAction();
                                } else {
                                    switch (turnOrder[targetIndex][0]) {
                                        case 0:
                                            Item.applyToHero(heroes[turnOrder[targetIndex][1]], items[pageIndex + pageOffset]);
                                            consumeItem(pageIndex + pageOffset, 0);
                                            break;
                                        case 1:
                                            switch (items[pageIndex + pageOffset].type) {
                                                case 0:
                                                case 1:
                                                    Item.applyToMachine(machines[turnOrder[targetIndex][1]],
                                                            items[pageIndex + pageOffset]);
                                                    consumeItem(pageIndex + pageOffset, 1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                actionDone = true;
                                hitPending = false;
                            }
                        }
                        break;
                    case 5:
                        // Sub-state 5 is the bomb sequence prepared by start(true).
                        updateBomb();
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // State 8 hides the screen and hands over through event 1901, whose third argument
                // is 1 after a chosen ultimate and 0 otherwise.
                visible = false;
                redraw = false;
                if (ultimateChosen) {
                    midlet.handleEvent(1901, 1601, 1, null);
                    break;
                }
                midlet.handleEvent(1901, 1601, 0, null);
                break;
            default:
                break;
        }
        // End of an action: projectilesDone says the effect finished, and hasTarget says no number
        // is still floating. Start-of-turn numbers (workingAction 6) resume the saved state; any
        // other action ends the turn, checks victory and defeat, and may expose a shielded enemy.
        if (projectilesDone && hasTarget) {
            if (workingAction == 6) {
                battleState = resumeState;
                resetAction();
            } else {
                endTurn();
                checkVictory();
                releaseShield();
            }
            messageShown = false;
        }
    }

    /**
     * Picks the living enemy with the lowest HP, later indexes winning ties, and points the action
     * at enemies. A dead starting choice gives way to any living one: with HP 30 (dead), 50 and 50
     * the result is index 2. If all are dead it stays 0.
     */
    private void chooseHealTarget() {
        int targetIdx = 0;
        for (int i = 1; i < enemies.length; i++) {
            if (!enemies[i].dead && (enemies[targetIdx].dead || enemies[i].hp <= enemies[targetIdx].hp)) {
                targetIdx = i;
            }
        }
        targetingEnemy = true;
        targetIndex = targetIdx;
    }

    /**
     * Sets party sprites to their reaction actions, 4 for heroes and 3 for machines: every slot,
     * dead or alive, for a scope-1 skill, none for other nonzero scopes, and only the target slot
     * for single actions.
     */
    private void playHitReactions() {
        int skillIdx;
        if ((skillIdx = enemies[currentUnit].skillIndex) != -1 && enemies[currentUnit].skills[skillIdx][3] != 0) {
            if (enemies[currentUnit].skills[skillIdx][3] == 1) {
                for (int i = 0; i < turnOrder.length; i++) {
                    switch (turnOrder[i][0]) {
                        case 0:
                            sprites[heroes[turnOrder[i][1]].spriteIndex].setAction(4);
                            break;
                        case 1:
                            sprites[machines[turnOrder[i][1]].spriteIndex].setAction(3);
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (targetIndex >= 0) {
            switch (turnOrder[targetIndex][0]) {
                case 0:
                    sprites[heroes[turnOrder[targetIndex][1]].spriteIndex].setAction(4);
                    return;
                case 1:
                    sprites[machines[turnOrder[targetIndex][1]].spriteIndex].setAction(3);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws random turnOrder slots until one holds a living hero or machine. It has no other exit,
     * so at least one unit must be alive.
     */
    private int randomAliveUnit() {
        while (true) {
            int targetIdx = GameUtil.randomRange(0, turnOrder.length - 1);
            switch (turnOrder[targetIdx][0]) {
                case 0:
                    if (!heroes[turnOrder[targetIdx][1]].dead) {
                        return targetIdx;
                    }
                    continue;
                case 1:
                    if (!machines[turnOrder[targetIdx][1]].dead) {
                        return targetIdx;
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Heals for a column-2 skill: each target gains maxHp times column 4 percent (200 max HP and
     * 25 give +50). Scope 0 heals targetIndex and scope 1 every living enemy; workingAction 7
     * sends drawDamage to its scope branch.
     */
    private void applyEnemySkill() {
        int skillIdx;
        if ((skillIdx = enemies[currentUnit].skillIndex) != -1 && enemies[currentUnit].skills[skillIdx][2] != 0) {
            workingAction = 7;
            switch (enemies[currentUnit].skills[skillIdx][3]) {
                case 0:
                    enemies[targetIndex].changeHp(
                            enemies[targetIndex].maxHp * enemies[currentUnit].skills[skillIdx][4] / 100);
                    break;
                case 1:
                    for (int i = 0; i < enemies.length; i++) {
                        if (!enemies[i].dead) {
                            enemies[i].changeHp(enemies[i].maxHp * enemies[currentUnit].skills[skillIdx][4] / 100);
                        }
                    }
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Hits the party with the enemy's attack: the target slot for plain attacks and scope-0
     * skills, every living slot otherwise. workingAction 3 with targetingEnemy false makes
     * drawDamage look for the numbers on party slots.
     */
    private void applyEnemyAttack() {
        targetingEnemy = false;
        workingAction = 3;
        int skillIdx;
        if ((skillIdx = enemies[currentUnit].skillIndex) == -1 || enemies[currentUnit].skills[skillIdx][3] == 0) {
            switch (turnOrder[targetIndex][0]) {
                case 0:
                    heroes[turnOrder[targetIndex][1]].attack(enemies[currentUnit].getAttack(), enemies[currentUnit]);
                    return;
                case 1:
                    machines[turnOrder[targetIndex][1]].attackTarget(enemies[currentUnit].getAttack(), enemies[currentUnit]);
                    break;
                default:
                    break;
            }
            return;
        }
        for (int i = 0; i < turnOrder.length; i++) {
            switch (turnOrder[i][0]) {
                case 0:
                    if (!heroes[turnOrder[i][1]].dead) {
                        heroes[turnOrder[i][1]].attack(enemies[currentUnit].getAttack(), enemies[currentUnit]);
                    }
                    break;
                case 1:
                    if (!machines[turnOrder[i][1]].dead) {
                        machines[turnOrder[i][1]].attackTarget(enemies[currentUnit].getAttack(), enemies[currentUnit]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plays the bomb sequence one tick at a time. Frame 4 of the first effect starts the shake,
     * and frames 5 and 8 each add a copy at another spot. When the newest effect ends, the hit is
     * applied, the turn ends, and state 4 shows the numbers before returning to state 1.
     */
    private void updateBomb() {
        if (effects.size() >= 1) {
            Sprite effectSprite = (Sprite) effects.elementAt(0);
            if (effectSprite.getFrame() == 4) {
                projectilePending = true;
                shakeScreen = true;
            } else if (effectSprite.getFrame() == 5) {
                Sprite roarSprite = new Sprite(effectSprite);
                roarSprite.setPosition(Screen2.screenWidth >> 1, Screen2.screenHeight * 5 / 8);
                roarSprite.setAction(0);
                roarSprite.setFrame(0);
                effects.addElement(roarSprite);
            } else if (effectSprite.getFrame() == 8) {
                Sprite explosionSprite = new Sprite(effectSprite);
                explosionSprite.setPosition(Screen2.screenWidth / 4, Screen2.screenHeight * 6 / 8);
                explosionSprite.setAction(0);
                explosionSprite.setFrame(0);
                effects.addElement(explosionSprite);
            }
        }
        // Every effect stops looping once it reaches its last frame.
        for (int i = 0; i < effects.size(); i++) {
            Sprite effectSprite = (Sprite) effects.elementAt(i);
            if (effectSprite.getFrame() == effectSprite.getFrameCount() - 1) {
                effectSprite.setLoop(false);
            }
        }
        // The newest effect decides when the sequence ends, so each added copy lengthens it.
        Sprite lastSprite = (Sprite) effects.elementAt(effects.size() - 1);
        if (lastSprite != null && lastSprite.getFrame() < lastSprite.getFrameCount() - 1) {
            if (projectilePending) {
                if (frameCounter % 2 == 0) {
                    shakeOffset = 1;
                } else {
                    shakeOffset = 3;
                }
            }
            for (int i = 0; i < effects.size(); i++) {
                Sprite effectSprite = (Sprite) effects.elementAt(i);
                if (effectSprite.getFrame() < effectSprite.getFrameCount() - 1) {
                    effectSprite.nextFrame();
                }
            }
            return;
        }
        effects.removeAllElements();
        // workingAction 8, set by start(true), makes applyPlayerAction strike every enemy.
        if (targetingEnemy) {
            applyPlayerAction();
        }
        endTurn();
        resetUnitSprites();
        releaseShield();
        resumeState = battleState;
        battleState = 4;
    }

    /**
     * Applies the acting party unit's hit on enemies according to workingAction: weapons 0 to 3
     * through attack, items on enemies (4) through useItemOn, and the bomb (8). It also pays for
     * the action: a missile or item is spent, and the main weapon's counter 1 drops by one.
     */
    private void applyPlayerAction() {
        switch (workingAction) {
            case 0:
            case 1:
            case 2:
            case 3: {
                switch (targetScope) {
                    case 0:
                        // Scope 0 skips a target that has died or hidden meanwhile; scope 1 hits
                        // every enemy still present.
                        if (!enemies[targetIndex].dead && !enemies[targetIndex].hidden) {
                            attack(turnOrder[currentUnit][0], turnOrder[currentUnit][1], enemies[targetIndex]);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < enemies.length; i++) {
                            if (!enemies[i].dead && !enemies[i].escaped && !enemies[i].hidden) {
                                attack(turnOrder[currentUnit][0], turnOrder[currentUnit][1], enemies[i]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                switch (turnOrder[currentUnit][0]) {
                    case 0: {
                        if (workingAction == 2) {
                            // When useHeroItem reports none left, the missile is cut from bagItems
                            // and bagIndices, or both become null when it was the last entry;
                            // removing entry 1 of 4 keeps entries 0, 2 and 3 in order.
                            int targetIdx = pageIndex + pageOffset;
                            if (!Bonuses.useHeroItem(bagIndices[targetIdx])) {
                                if (bagItems.length <= 1) {
                                    bagItems = null;
                                    bagIndices = null;
                                    break;
                                }
                                Item[] oldItems = bagItems;
                                int[] oldIndices = bagIndices;
                                bagItems = new Item[oldItems.length - 1];
                                bagIndices = new int[oldIndices.length - 1];
                                if (targetIdx == 0) {
                                    System.arraycopy(oldItems, 1, bagItems, 0, oldItems.length - 1);
                                    System.arraycopy(oldIndices, 1, bagIndices, 0, oldIndices.length - 1);
                                    break;
                                }
                                if (targetIdx == oldItems.length - 1) {
                                    System.arraycopy(oldItems, 0, bagItems, 0, oldItems.length - 1);
                                    System.arraycopy(oldIndices, 0, bagIndices, 0, oldIndices.length - 1);
                                    break;
                                }
                                System.arraycopy(oldItems, 0, bagItems, 0, targetIdx);
                                System.arraycopy(oldItems, targetIdx + 1, bagItems, targetIdx,
                                        oldItems.length - targetIdx - 1);
                                System.arraycopy(oldIndices, 0, bagIndices, 0, targetIdx);
                                System.arraycopy(oldIndices, targetIdx + 1, bagIndices, targetIdx,
                                        oldIndices.length - targetIdx - 1);
                            }
                            return;
                        }
                        // Main weapon shots use up counter 1, which never goes below 0.
                        if (workingAction == 0
                                && heroes[turnOrder[currentUnit][1]].equipSlots[0].getCounters()[1] > 0) {
                            heroes[turnOrder[currentUnit][1]].equipSlots[0].getCounters()[1]--;
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 4: {
                switch (targetScope) {
                    case 0:
                        if (!enemies[targetIndex].hidden) {
                            useItemOn(enemies[targetIndex]);
                        }
                        break;
                    case 1:
                        for (int i = 0; i < enemies.length; i++) {
                            if (!enemies[i].dead && !enemies[i].escaped && !enemies[i].hidden) {
                                useItemOn(enemies[i]);
                            }
                        }
                        break;
                    default:
                        break;
                }
                consumeItem(pageIndex + pageOffset, 1);
                break;
            }
            case 8: {
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].dead && !enemies[i].hidden) {
                        // The bomb passes HP plus defense to takeHit for each living, visible
                        // enemy, the same defense add-on that useItemOn uses.
                        enemies[i].takeHit(enemies[i].hp + enemies[i].defense, false);
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Resolves one hit by the acting unit on enemy. turn is the slot kind and targetIndex the
     * index of the acting hero or machine, not of the enemy. Damage reaches the enemy only through
     * takeHit, with the critical flag choosing the number image.
     */
    private void attack(int turn, int targetIndex, Target enemy) {
        switch (turn) {
            case 0: {
                // A missile's status is written into counter 5 of the launcher slot when its own
                // chance roll succeeds, and it is read back below through the same slot.
                if (weaponSlot == 2 && GameUtil.randomRange(0, 100) <= bagItems[pageIndex + pageOffset].statusChance) {
                    selectedWeapon.getCounters()[5] = bagItems[pageIndex + pageOffset].carriedStatus;
                }
                BattleUnit hero = heroes[targetIndex];
                int equipIdx = weaponSlot;
                Block machine = machines[heroes[targetIndex].soldierIndex];
                enemy.showDamage = true;
                int[] stats = hero.equipSlots[equipIdx].getCounters();
                // Hit chance is the hero's baseRate plus counter 3 of the weapon minus the enemy's
                // evasion, against a 0..100 roll.
                int hitChance = hero.baseRate + stats[3] - enemy.evasion;
                if (GameUtil.randomRange(0, 100) <= hitChance) {
                    int damage = BattleUnit.computeStat(equipIdx, stats[0]);
                    // Crit chance is critRate scaled by critBonusPercent. A crit adds damage times
                    // (100 + critDamageBonus) percent, so with no bonus 40 becomes 80.
                    if (GameUtil.randomRange(0, 100) <= hero.critRate * (100 + BattleUnit.critBonusPercent) / 100) {
                        damage += damage * (100 + BattleUnit.critDamageBonus) / 100;
                        hero.critical = true;
                    }
                    // Damage is scaled by the level of the same slot on the machine at the hero's
                    // soldierIndex: 80 at level 120 gives 96.
                    int total = damage * machine.skillLevels[equipIdx] / 100;
                    boolean critical = hero.critical;
                    hero.critical = false;
                    // missiles carry their status effect in the top byte
                    if (equipIdx == 2 && stats[5] != 0) {
                        total |= stats[5] << 24;
                    }
                    // Counter 5 is cleared once a hit lands, so a missile's status rides on one
                    // shot only.
                    hero.equipSlots[equipIdx].getCounters()[5] = 0;
                    enemy.takeHit(total, critical);
                }
                return;
            }
            case 1: {
                Block machine = machines[targetIndex];
                enemy.showDamage = true;
                // Machines hit with baseHitRate minus evasion against a 1..100 roll. Their crit,
                // with chance getValue(0, 4), is rolled before the hit roll, and the flag is
                // consumed either way.
                int hitChance = machine.baseHitRate - enemy.evasion;
                int damage = Block.applyAttackBonus(machine.attack);
                if (GameUtil.randomRange(0, 100) <= machine.getValue(0, 4)) {
                    damage += damage * (100 + Block.critDamageBonus) / 100;
                    machine.critical = true;
                }
                boolean critical = machine.critical;
                machine.critical = false;
                if (GameUtil.randomRange(1, 100) <= hitChance) {
                    enemy.takeHit(damage, critical);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the battle in steps, one per call, chosen by progress: number images; turn order and
     * party sprites; enemies and background; bar arrays; portraits and bar images; menu sprites;
     * projectile and reward sprites; focus and status images. Steps 7 and 9 load nothing, and step
     * 10 sets state 1. progress only advances when the step did not throw, so a failed step runs
     * again.
     */
    public final void onShow() {
        try {
            if (progress == 0) {
                delNumImage = ResourceLoader.loadImage(delNumImage, "/battle/ui/delnum.png");
                doubleImage = ResourceLoader.loadImage(doubleImage, "/battle/ui/double.png");
                addNumImage = ResourceLoader.loadImage(addNumImage, "/battle/ui/addnum.png");
                ShopScreen.dialogBackground = MapApiHandler.loadImage("/ui/cueFrame.png");
                missImage = ResourceLoader.loadImage(missImage, "/battle/ui/miss.png");
            } else if (progress == 1) {
                String[] rolePrefixes = {"/zhupao", "/daodanfashe"};
                int[] projectileIds = new int[2];
                // Only units that can fight keep a slot: heroes whose soldierIndex is not -1, and
                // every machine; other kinds are dropped. The rows are the actionPlan arrays
                // themselves, so changes to a row are shared with MapApiHandler.
                turnOrder = new int[MapApiHandler.actionPlan.length][2];
                short count = 0;
                for (short i = 0; i < MapApiHandler.actionPlan.length; i++) {
                    switch (MapApiHandler.actionPlan[i][0]) {
                        case 0:
                            if (MapApiHandler.roles[MapApiHandler.actionPlan[i][1]].soldierIndex != -1) {
                                break;
                            }
                            continue;
                        case 1:
                            break;
                        default:
                            continue;
                    }
                    turnOrder[count] = MapApiHandler.actionPlan[i];
                    count++;
                }
                int[][] tmpOrder = new int[count][2];
                System.arraycopy(turnOrder, 0, tmpOrder, 0, count);
                turnOrder = tmpOrder;
                machines = MapApiHandler.soldierArray;
                heroes = MapApiHandler.roles;
                // The two projectile sprites are added first, so after reset they take sprite
                // indexes 0 and 1; a hero's slot 0 and slot 2 equipment point at them for the
                // muzzle animation.
                for (int i = 0; i < rolePrefixes.length; i++) {
                    projectileIds[i] = addSprite(ResourceLoader.loadSprite("/battle/role" + rolePrefixes[i] + ".sprite",
                            "/battle/role" + rolePrefixes[i] + ".png"));
                }
                // slot is the on-screen position and matches the turnOrder index, since every row
                // left after the filter advances it.
                byte slot = 0;
                for (int i = 0; i < turnOrder.length; i++) {
                    int unitId = turnOrder[i][1];
                    switch (turnOrder[i][0]) {
                        case 0:
                            if (heroes[unitId].soldierIndex != -1) {
                                Sprite sprite = ResourceLoader.loadSprite(ActorTable.tkSkins[heroes[unitId].typeIndex],
                                        ActorTable.tkScripts[heroes[unitId].typeIndex]);
                                heroes[unitId].spriteIndex = addSprite(sprite);
                                heroes[unitId].showDamage = false;
                                heroes[unitId].lastDamage = 0;
                                ProgressState[] slots = heroes[unitId].equipSlots;
                                if (slots[0] != null) {
                                    slots[0].projectileSprite = projectileIds[0];
                                }
                                if (slots[2] != null) {
                                    slots[2].projectileSprite = projectileIds[1];
                                }
                                heroes[unitId].posX = heroXs[slot];
                                heroes[unitId].posY = heroYs[slot];
                                // the rider takes the tank's place when he gets out in battle
                                machines[heroes[unitId].soldierIndex].posX = heroXs[slot];
                                machines[heroes[unitId].soldierIndex].posY = heroYs[slot];
                                break;
                            }
                            continue;
                        case 1: {
                            Sprite sprite = ResourceLoader.loadSprite(ActorTable.actorSkins[machines[unitId].typeIndex],
                                    ActorTable.actorScripts[machines[unitId].typeIndex]);
                            machines[unitId].spriteIndex = addSprite(sprite);
                            machines[unitId].showDamage = false;
                            machines[unitId].lastDamage = 0;
                            machines[unitId].posX = heroXs[slot];
                            machines[unitId].posY = heroYs[slot];
                            break;
                        }
                        default:
                            break;
                    }
                    slot++;
                }
            } else if (progress == 2) {
                // createEnemies runs before the background is loaded because it may set
                // battleBackground from the layout row.
                createEnemies();
                background = ResourceLoader.loadImage(background, "/battle/ui/bg" + battleBackground + ".png");
                statusPanel = ResourceLoader.loadSprite("/battle/ui/sxPanel.sprite", "/battle/ui/sxPanel.png");
                if (ShopScreen.panelImages == null) {
                    ShopScreen.panelImages = new Image[5];
                }
            } else if (progress == 3) {
                // The bar arrays follow turnOrder, so they depend on step 1.
                unitProgressBars = new int[turnOrder.length];
                unitProgress = new int[turnOrder.length];
            } else if (progress == 4) {
                // Portraits are shared with ShopScreen when it already holds them; otherwise one
                // image per slot is loaded.
                if (ShopScreen.portraits != null) {
                    heroPortraits = ShopScreen.portraits;
                } else {
                    heroPortraits = new Image[turnOrder.length];
                    for (int i = 0; i < heroPortraits.length; i++) {
                        heroPortraits[i] = ResourceLoader.loadImage(heroPortraits[i], "/battle/ui/zhujue" + i + ".png");
                    }
                }
                planBarImage = ResourceLoader.loadImage(planBarImage, "/battle/ui/planbar.png");
                ShopScreen.spBar = ResourceLoader.loadImage(ShopScreen.spBar, "/ui/SP.png");
                ShopScreen.hpBar = ResourceLoader.loadImage(ShopScreen.hpBar, "/ui/HP.png");
            } else if (progress == 5) {
                // The menu, focus and tip sprites are kept when already present; release nulls
                // them, so a new battle loads them again.
                if (battleMenu == null) {
                    battleMenu = ResourceLoader.loadSprite("/battle/ui/battleMenu.sprite", "/battle/ui/battleMenu.png");
                }
                battleMenu.setAction(0);
                if (focusSprite == null) {
                    focusSprite = ResourceLoader.loadSprite("/battle/ui/focusImg.sprite", "/battle/ui/focusImg.png");
                }
                if (tipSprite == null) {
                    tipSprite = ResourceLoader.loadSprite("/battle/ui/jiu.sprite", "/battle/ui/jiu.png");
                }
                arrowSprite = ResourceLoader.loadSprite("/battle/ui/jiantou.sprite", "/battle/ui/jiantou.png");
            } else if (progress == 6) {
                bulletSprite = ResourceLoader.loadSprite("/battle/role/tankSkill.sprite", "/battle/role/tankSkill.png");
                ShopScreen.imgYellowBar = ResourceLoader.loadImage(ShopScreen.imgYellowBar, "/ui/yellowB.png");
                moneySprite = ResourceLoader.loadSprite("/role/moneyEffect.sprite", "/role/moneyEffect.png");
            } else if (progress == 8) {
                enemyFocusSprite = ResourceLoader.loadSprite("/battle/ui/enemyFocus.sprite", "/battle/ui/enemyFocus.png");
                bloodImage = ResourceLoader.loadImage(bloodImage, "/battle/ui/blood.png");
                ShopScreen.statusIcons = ResourceLoader.loadImage(ShopScreen.statusIcons, "/ui/status.png");
            } else if (progress == 10) {
                state = 1;
            }
            progress++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Draws one frame: the background and party, the enemies and death explosions, then what the
     * state needs (projectiles, menus, numbers, reward or result box), the bottom panel or list,
     * and any message box. The message timer drops by one for each frame it is drawn.
     */
    public final void render(Graphics g) {
        frameCounter++;
        if (battleVisible) {
            // Only the background shakes, by 2 pixels diagonally with the sign flipping each
            // frame, while shakeScreen is set.
            int shakeAmt = frameCounter % 2 == 0 ? 2 : -2;
            if (shakeScreen) {
                g.translate(shakeAmt, shakeAmt);
            }
            g.drawImage(background, 0, 0, 0);
            if (shakeScreen) {
                g.translate(-shakeAmt, -shakeAmt);
            }
            int spriteIdx = 0;
            for (int i = 0; i < turnOrder.length; i++) {
                switch (turnOrder[i][0]) {
                    case 0: {
                        spriteIdx = heroes[turnOrder[i][1]].spriteIndex;
                        int x = heroes[turnOrder[i][1]].posX;
                        int y = heroes[turnOrder[i][1]].posY;
                        // Dead units are drawn in their dead pose (action 5 for a hero with a
                        // soldierIndex, action 4 for a machine) and their animation is not
                        // advanced.
                        if (heroes[turnOrder[i][1]].dead && heroes[turnOrder[i][1]].soldierIndex != -1) {
                            sprites[spriteIdx].setAction(5);
                            sprites[spriteIdx].drawAt(g, x, y);
                            continue;
                        }
                        if (heroes[turnOrder[i][1]].soldierIndex != -1) {
                            sprites[spriteIdx].drawAt(g, x, y);
                        }
                        // Status icons are hidden for the unit whose action is playing.
                        if (!isActing(i)) {
                            heroes[turnOrder[i][1]].drawStatus(g, ShopScreen.statusIcons, x - 25, y);
                        }
                        break;
                    }
                    case 1: {
                        spriteIdx = machines[turnOrder[i][1]].spriteIndex;
                        int x = machines[turnOrder[i][1]].posX;
                        int y = machines[turnOrder[i][1]].posY;
                        if (machines[turnOrder[i][1]].dead) {
                            sprites[spriteIdx].setAction(4);
                            sprites[spriteIdx].drawAt(g, x, y);
                            continue;
                        }
                        sprites[spriteIdx].drawAt(g, x, y);
                        if (!isActing(i)) {
                            machines[turnOrder[i][1]].drawStatus(g, ShopScreen.statusIcons,
                                    machines[turnOrder[i][1]].posX - 25, machines[turnOrder[i][1]].posY);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The acting unit goes back to action 0 when its action animation ends; every
                // other sprite just advances a frame.
                if (battleSubState == 4 && currentUnit == i && battleState == 3
                        && sprites[spriteIdx].getFrame() >= sprites[spriteIdx].getFrameCount() - 1) {
                    sprites[spriteIdx].setAction(0);
                } else {
                    sprites[spriteIdx].nextFrame();
                }
            }
            for (int i = 0; i < enemies.length; i++) {
                // Enemies are drawn while alive and present, or while fadeTimer counts down after
                // death. During a party action the targets are shifted left by shakeOffset, and a
                // melee enemy on its attack is drawn at the hint spot.
                if (enemies[i] != null && (!enemies[i].dead && !enemies[i].hidden || enemies[i].fadeTimer > 0)) {
                    int enemyImgIdx = enemies[i].spriteIndex;
                    if (battleState == 3 && (battleSubState == 4 || battleSubState == 5) && targetingEnemy) {
                        switch (targetScope) {
                            case 0:
                                if (targetIndex != i) {
                                    sprites[enemyImgIdx].drawAt(g, enemies[i].posX, enemies[i].posY);
                                    break;
                                }
                                sprites[enemyImgIdx].drawAt(g, enemies[i].posX - shakeOffset, enemies[i].posY);
                                break;
                            case 1:
                                sprites[enemyImgIdx].drawAt(g, enemies[i].posX - shakeOffset, enemies[i].posY);
                                break;
                            default:
                                break;
                        }
                    } else if (battleState == 2 && attackPhase == 1 && currentUnit == i && enemies[i].isMelee()
                            && attackStep == 1) {
                        sprites[enemyImgIdx].drawAt(g, hintX, hintY);
                    } else {
                        sprites[enemyImgIdx].drawAt(g, enemies[i].posX, enemies[i].posY);
                    }
                    sprites[enemyImgIdx].nextFrame();
                    // fadeTimer drops on every drawn frame, living enemies included, and snaps
                    // back to 0 below -100.
                    enemies[i].fadeTimer--;
                    if (enemies[i].fadeTimer < -100) {
                        enemies[i].fadeTimer = 0;
                    }
                }
                // A newly dead enemy spawns one explosion (bullet sheet action 17) and keeps being
                // drawn for 20 more frames through fadeTimer.
                if (enemies[i] != null && enemies[i].dead && enemies[i].deathPending) {
                    Sprite bombExp = new Sprite(bulletSprite);
                    bombExp.setAction(17);
                    bombExp.setPosition(enemies[i].posX, enemies[i].posY);
                    flyingSprites.addElement(bombExp);
                    enemies[i].deathPending = false;
                    enemies[i].fadeTimer = 20;
                }
            }
            // Walks backwards so that removing a finished explosion does not skip the next one.
            for (int i = flyingSprites.size() - 1; i >= 0; i--) {
                Sprite flySprite = (Sprite) flyingSprites.elementAt(i);
                flySprite.draw(g);
                if (flySprite.isFinished()) {
                    flyingSprites.removeElementAt(i);
                } else {
                    flySprite.nextFrame();
                }
            }
        }
        switch (battleState) {
            case 2:
                switch (attackPhase) {
                    case 1:
                        drawProjectiles(g);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (battleSubState) {
                    case 0: {
                        // Command menu, not drawn while a script runs: heroes get five icons 29
                        // pixels apart and machines four icons 35 apart, 53 pixels above the
                        // bottom edge.
                        if (previousState != 1) {
                            int menuY = Screen2.screenHeight - 53;
                            int[] menuIconXs;
                            int[] menuIconYs;
                            if (targetKind == 0) {
                                menuIconXs = new int[]{14, 43, 72, 101, 130};
                                menuIconYs = new int[]{menuY, menuY, menuY, menuY, menuY};
                                battleMenu.setAction(5);
                            } else {
                                menuIconXs = new int[]{19, 54, 89, 124};
                                menuIconYs = new int[]{menuY, menuY, menuY, menuY};
                                battleMenu.setAction(4);
                            }
                            battleMenu.setPosition(0, Screen2.screenHeight);
                            battleMenu.draw(g);
                            if (menuCursor != 5) {
                                // When the cursor pair matches, the focus rests on the slot and
                                // pendingFlag opens input. Otherwise tick 0 draws it at the
                                // average of both x values (14 and 43 give 28, since + binds
                                // tighter than >>), and tick 1 draws it 5 pixels short of the new
                                // slot and makes the pair match.
                                if (previousMenuCursor == menuCursor) {
                                    menuAnimTick = 0;
                                    pendingFlag = true;
                                    focusSprite.drawAt(g, menuIconXs[menuCursor], menuIconYs[menuCursor]);
                                } else {
                                    pendingFlag = false;
                                    switch (menuAnimTick) {
                                        case 0:
                                            focusSprite.drawAt(g, menuIconXs[previousMenuCursor] + menuIconXs[menuCursor] >> 1,
                                                    menuIconYs[previousMenuCursor] + menuIconYs[menuCursor] >> 1);
                                            break;
                                        case 1:
                                            if (previousMenuCursor < menuCursor) {
                                                focusSprite.drawAt(g, menuIconXs[menuCursor] - 5, menuIconYs[menuCursor]);
                                            } else {
                                                focusSprite.drawAt(g, menuIconXs[menuCursor] + 5, menuIconYs[menuCursor]);
                                            }
                                            switch (targetKind) {
                                                case 0:
                                                    heroes[turnOrder[currentUnit][1]].selectIndex = (byte) menuCursor;
                                                    break;
                                                case 1:
                                                    machines[turnOrder[currentUnit][1]].selectIndex = (byte) menuCursor;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    menuAnimTick++;
                                }
                                if (focusSprite.getFrame() >= focusSprite.getFrameCount() - 1) {
                                    focusSprite.setFrame(0);
                                }
                                focusSprite.nextFrame();
                            }
                            // The tip sprite sits 15 pixels above the icons and uses action 1 for
                            // slot 5, which also opens input since no focus move runs there.
                            menuY -= 15;
                            if (menuCursor == 5) {
                                tipSprite.setAction(1);
                                pendingFlag = true;
                            } else {
                                tipSprite.setAction(0);
                            }
                            tipSprite.drawAt(g, Screen2.screenWidth >> 1, menuY);
                            if (tipSprite.getFrame() >= tipSprite.getFrameCount() - 1) {
                                tipSprite.setFrame(0);
                            }
                            tipSprite.nextFrame();
                            short arrowY = 0;
                            short arrowX = 0;
                            // An arrow marks the acting unit, 5 pixels above a hero's sprite or 10
                            // above a machine's.
                            switch (turnOrder[currentUnit][0]) {
                                case 0:
                                    arrowX = (short) heroes[turnOrder[currentUnit][1]].posX;
                                    arrowY = (short) (heroes[turnOrder[currentUnit][1]].posY
                                            - sprites[heroes[turnOrder[currentUnit][1]].spriteIndex].getHeight() - 5);
                                    break;
                                case 1:
                                    arrowX = (short) machines[turnOrder[currentUnit][1]].posX;
                                    arrowY = (short) (machines[turnOrder[currentUnit][1]].posY
                                            - sprites[machines[turnOrder[currentUnit][1]].spriteIndex].getHeight() - 10);
                                    break;
                                default:
                                    break;
                            }
                            arrowSprite.drawAt(g, arrowX, arrowY);
                            arrowSprite.nextFrame();
                        }
                        break;
                    }
                    case 3: {
                        // Sub-states 3 to 5 play the menu's closing animation once; messageShown
                        // stops further calls.
                        if (!messageShown) {
                            messageShown = animateMenu(g, false);
                        }
                        g.setColor(16711680);
                        // A single enemy choice gets the enemy focus sprite; a party choice gets
                        // an arrow 40 pixels above a hero or 45 above a machine.
                        if (targetingEnemy) {
                            switch (targetScope) {
                                case 0:
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (targetIndex == i) {
                                            enemyFocusSprite.drawAt(g, enemies[i].posX, enemies[i].posY);
                                            enemyFocusSprite.nextFrame();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (turnOrder[targetIndex][0]) {
                            case 0:
                                arrowSprite.drawAt(g, heroes[turnOrder[targetIndex][1]].posX,
                                        heroes[turnOrder[targetIndex][1]].posY - 40);
                                arrowSprite.nextFrame();
                                break;
                            case 1:
                                arrowSprite.drawAt(g, machines[turnOrder[targetIndex][1]].posX,
                                        machines[turnOrder[targetIndex][1]].posY - 45);
                                arrowSprite.nextFrame();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 4:
                        if (!messageShown) {
                            messageShown = animateMenu(g, false);
                        }
                        drawProjectiles(g);
                        break;
                    case 5: {
                        if (!messageShown) {
                            messageShown = animateMenu(g, false);
                        }
                        for (int i = 0; i < effects.size(); i++) {
                            Sprite effect = (Sprite) effects.elementAt(i);
                            effect.draw(g);
                        }
                        break;
                    }
                    case 6:
                        animateMenu(g, true);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                drawDamage(g);
                break;
            case 6:
                // Reward box, sized to the widest line plus a two-character margin and to the line
                // count, at least 100 by 100; a 12-pixel font and 3 lines give 15 * 3 + 30 = 75,
                // raised to 100. The text appears once the money animation reaches frame 3.
                if (messageTimer <= 0) {
                    int boxWidth = 100;
                    int lines = 0;
                    for (int i = 0; messages != null && i < messages.length; i++) {
                        if (messages[i] != null) {
                            boxWidth = Math.max(Screen2.font.stringWidth(messages[i] + "你好"), boxWidth);
                            lines++;
                        }
                    }
                    int boxHeight = Math.max((Screen2.font.getHeight() + 3) * lines + 30, 100);
                    // The subtraction binds before the shift, so the box is centred.
                    int boxX = Screen2.screenWidth - boxWidth >> 1;
                    int boxY = Screen2.screenHeight - boxHeight >> 1;
                    ShopScreen.drawFramedBox(g, ShopScreen.dialogBackground, boxX, boxY, boxWidth, boxHeight, true,
                            ShopScreen.borderColor);
                    if (moneySprite.getFrame() < moneySprite.getFrameCount() - 1) {
                        moneySprite.drawAt(g, boxX, boxY);
                        moneySprite.nextFrame();
                    }
                    if (moneySprite.getFrame() >= 3) {
                        g.setColor(16580352);
                        boxY += 20;
                        for (int i = 0; messages != null && i < messages.length; i++) {
                            if (messages[i] != null) {
                                // Anchor 17 is TOP | HCENTER of the MIDP Graphics class, centring
                                // each line on the box.
                                g.drawString(messages[i], boxX + boxWidth / 2, boxY, 17);
                                boxY += Screen2.font.getHeight() + 3;
                            }
                        }
                    }
                }
                break;
            case 7:
                if (messageTimer <= 0) {
                    drawResult(g);
                }
                break;
            case 9:
                drawResult(g);
                break;
            default:
                break;
        }
        if (battleVisible) {
            // The menu strip is drawn here except in the command menu, which draws it itself;
            // lists start one pixel under the background image.
            int listY = background.getHeight();
            if (battleState != 3 || battleSubState != 0) {
                battleMenu.setPosition(0, Screen2.screenHeight);
                battleMenu.draw(g);
            }
            battleMenu.nextFrame();
            listY++;
            switch (battleSubState) {
                case 1:
                    drawItemList(g, 16, listY);
                    break;
                case 2:
                    drawMissileList(g, 16, listY);
                    break;
                default:
                    // For a hero with the main weapon highlighted, counter 1 of slot 0 is shown at
                    // the top right, anchored 24 (TOP | RIGHT).
                    if (battleState == 3 && turnOrder[currentUnit][0] == 0) {
                        g.setFont(Screen2.font);
                        if (menuCursor == 0) {
                            int powder = 0;
                            if (menuCursor == 0 && heroes[turnOrder[currentUnit][1]].equipSlots[0] != null) {
                                powder = heroes[turnOrder[currentUnit][1]].equipSlots[0].getCounters()[1];
                            }
                            // outlined text: four shadow passes, then the face
                            g.setColor(1852443);
                            g.drawString("火药量:" + powder, Screen2.screenWidth - 2, 5, 24);
                            g.drawString("火药量:" + powder, Screen2.screenWidth, 5, 24);
                            g.drawString("火药量:" + powder, Screen2.screenWidth - 1, 4, 24);
                            g.drawString("火药量:" + powder, Screen2.screenWidth - 1, 6, 24);
                            g.setColor(3729946);
                            g.drawString("火药量:" + powder, Screen2.screenWidth - 1, 5, 24);
                        }
                    }
                    drawStatusPanel(g);
                    break;
            }
        }
        // Message box: at least 100 wide, 40 high and centred; each drawn frame lowers
        // messageTimer by one.
        if (messageTimer > 0) {
            int centerX = Screen2.screenWidth >> 1;
            int centerY = Screen2.screenHeight >> 1;
            int boxWidth = Math.max(100, Screen2.font.stringWidth(messageText + "我"));
            ShopScreen.drawFramedBox(g, ShopScreen.dialogBackground, centerX - boxWidth / 2, centerY - 20, boxWidth, 40, true,
                    ShopScreen.borderColor);
            g.setColor(3729946);
            if (messageText != null) {
                g.drawString(messageText, centerX, centerY - 10, 17);
            }
            messageTimer--;
        }
    }

    /**
     * Draws a portrait, charge bar and HP bar for each turnOrder slot, with x positions for three
     * slots. The charge bar is clipped to unitProgress pixels (0..49), and the HP bar to hp *
     * barWidth / maxHp: 30 of 60 HP on a 40-pixel bar shows 20. Heroes use the SP image and
     * machines the HP image.
     */
    private void drawStatusPanel(Graphics layer) {
        int[] panelYs = {Screen2.screenHeight, Screen2.screenHeight, Screen2.screenHeight};
        statusPanel.setAction(0);
        statusPanel.drawAt(layer, 0, panelYs[0]);
        int[] panelXs = {13, 64, 115};
        int bloodWidth = bloodImage.getWidth();
        for (int i = 0; i < turnOrder.length; i++) {
            layer.drawImage(heroPortraits[i], panelXs[i], panelYs[i] - 22, 20);
            GameUtil.drawClippedImage(layer, planBarImage, panelXs[i] - 1, panelYs[i] - 27, 0, 0, unitProgress[i],
                    planBarImage.getHeight());
            layer.drawImage(bloodImage, panelXs[i], panelYs[i] - 12, 20);
            switch (turnOrder[i][0]) {
                case 0:
                    ShopScreen.drawBar(layer, ShopScreen.spBar, panelXs[i] + bloodWidth - 2, panelYs[i] - 12,
                            heroes[turnOrder[i][1]].hp * ShopScreen.spBar.getWidth() / heroes[turnOrder[i][1]].getMaxHp());
                    break;
                case 1:
                    ShopScreen.drawBar(layer, ShopScreen.hpBar, panelXs[i] + bloodWidth - 2, panelYs[i] - 12,
                            machines[turnOrder[i][1]].currentHp * ShopScreen.hpBar.getWidth()
                                    / machines[turnOrder[i][1]].getMaxHp());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the visible page of missiles from pageOffset, at most pageSize rows and stopping at
     * the list end. It highlights the chosen row and shows each owned count through bagIndices.
     */
    private void drawMissileList(Graphics layer, int x, int y) {
        if (bagItems == null) {
            return;
        }
        int ypos = y;
        for (int i = pageOffset; i < pageOffset + pageSize; i++) {
            if (i >= bagItems.length) {
                return;
            }
            if (i == pageIndex + pageOffset) {
                ShopScreen.fillRectColor(layer, 8, ypos - 1, Screen2.screenWidth - 16, Screen2.font.getHeight() + 2,
                        ShopScreen.highlightColor);
                layer.setColor(16770048);
            } else {
                layer.setColor(12737547);
            }
            layer.drawString(bagItems[i].name, 29, ypos, 0);
            layer.drawString(Bonuses.equipCounts[bagIndices[i]] + "", Screen2.screenWidth - 40, ypos, 0);
            ypos += Screen2.font.getHeight() + 2;
        }
    }

    /**
     * Draws the visible item page like drawMissileList. The chosen item's description runs along
     * the top edge: centred when it fits, otherwise moved 2 pixels left per frame from textScroll
     * and restarted at the right edge once it has passed off the left. Counts come from
     * equipCounts for a hero and goodsCounts for a machine.
     */
    private void drawItemList(Graphics layer, int x, int y) {
        if (items == null) {
            return;
        }
        int ypos = y;
        for (int i = pageOffset; i < pageOffset + pageSize; i++) {
            if (i >= items.length) {
                return;
            }
            if (i == pageIndex + pageOffset) {
                ShopScreen.fillRectColor(layer, 8, ypos - 1, Screen2.screenWidth - 16, Screen2.font.getHeight() + 2,
                        ShopScreen.highlightColor);
                // the description of the selected item runs along the top edge
                layer.setColor(0);
                layer.fillRect(0, 0, Screen2.screenWidth, Screen2.font.getHeight() + 4);
                layer.setColor(3729946);
                if (Screen2.font.stringWidth(items[i].description) < Screen2.screenWidth) {
                    layer.drawString(items[i].description, Screen2.screenWidth >> 1, 0, 17);
                } else {
                    layer.drawString(items[i].description, textScroll, 3, 0);
                    if (textScroll < -Screen2.font.stringWidth(items[i].description)) {
                        textScroll = (short) Screen2.screenWidth;
                    } else {
                        textScroll -= 2;
                    }
                }
                layer.setColor(16770048);
            } else {
                layer.setColor(12737547);
            }
            switch (turnOrder[currentUnit][0]) {
                case 0:
                    layer.drawString(items[i].name, 29, ypos, 0);
                    layer.drawString(Bonuses.equipCounts[itemIndices[i]] + "", Screen2.screenWidth - 40, ypos, 0);
                    break;
                case 1:
                    layer.drawString(items[i].name, 29, ypos, 0);
                    layer.drawString(Bonuses.goodsCounts[itemIndices[i]] + "", Screen2.screenWidth - 40, ypos, 0);
                    break;
                default:
                    break;
            }
            ypos += Screen2.font.getHeight() + 1;
        }
    }

    /**
     * Shows a 100 by 100 box centred on screen with one fixed text for state 7, another for state
     * 9 and an empty string otherwise, anchored 33 (BOTTOM | HCENTER) at the screen centre.
     */
    private void drawResult(Graphics g) {
        String msg = "";
        switch (battleState) {
            case 7:
                msg = "全体阵亡";
                break;
            case 9:
                msg = "逃跑成功";
                break;
            default:
                break;
        }
        int boxX = Screen2.screenWidth - 100 >> 1;
        int boxY = Screen2.screenHeight - 100 >> 1;
        ShopScreen.drawFramedBox(g, ShopScreen.dialogBackground, boxX, boxY, 100, 100, true, ShopScreen.borderColor);
        g.setColor(16580352);
        g.drawString(msg, Screen2.screenWidth >> 1, Screen2.screenHeight >> 1, 33);
    }

    /**
     * Plays the muzzle sprite once through its frames, then hides and rewinds it. Projectiles are
     * hidden while pending and still inside their delay, and the damage numbers appear once the
     * hit has been applied.
     */
    private void drawProjectiles(Graphics g) {
        if (muzzleShown) {
            sprites[weaponIndex].drawAt(g, effectX, effectY);
            if (sprites[weaponIndex].getFrame() < sprites[weaponIndex].getFrameCount() - 1) {
                sprites[weaponIndex].nextFrame();
            } else {
                muzzleShown = false;
                sprites[weaponIndex].setFrame(0);
            }
        }
        if (projectilePending && projectileTimer < projectileMax) {
            return;
        }
        for (int i = 0; i < projectiles.size(); i++) {
            Frame frame = (Frame) projectiles.elementAt(i);
            frame.sprite.draw(g);
        }
        if (actionDone) {
            drawDamage(g);
        }
    }

    /**
     * Plays the menu strip's opening (drawPanel true) or closing animation; render's bottom panel
     * draws and advances its frames. Opening uses action 2 for heroes and 1 for machines, and on
     * its last frame switches to the command menu with input closed until the focus settles.
     * Closing uses action 3 and returns true on its last frame after resetting to action 0.
     * Returns false while a script runs.
     */
    private boolean animateMenu(Graphics g, boolean drawPanel) {
        if (previousState == 1) {
            return false;
        }
        if (drawPanel) {
            if (targetKind == 0) {
                battleMenu.setPosition(0, Screen2.screenHeight);
                battleMenu.setAction(2);
            } else if (workingAction != 4 && workingAction != 5 && workingAction != 2) {
                battleMenu.setAction(1);
            }
        } else {
            battleMenu.setAction(3);
        }
        if (drawPanel) {
            if (battleMenu.getFrame() >= battleMenu.getFrameCount() - 1) {
                battleMenu.draw(g);
                pendingFlag = false;
                battleSubState = 0;
            }
            return false;
        }
        if (battleMenu.getFrame() >= battleMenu.getFrameCount() - 1) {
            battleMenu.setAction(0);
            return true;
        }
        return false;
    }

    /**
     * Draws the numbers that belong to the current action and raises hasTarget when none is left.
     * Enemies are read when targetingEnemy is set and party slots otherwise. workingAction 6 means
     * the acting unit's own start-of-turn damage; otherwise scope 0 reads targetIndex and scope 1
     * every unit with showDamage.
     */
    private void drawDamage(Graphics g) {
        g.setColor(16711680);
        boolean triggered = false;
        if (targetingEnemy) {
            switch (workingAction) {
                case 6:
                    if (enemies[currentUnit].showDamage) {
                        drawEnemyDamage(g, currentUnit);
                        triggered = true;
                    }
                    break;
                default:
                    switch (targetScope) {
                        case 0:
                            if (enemies[targetIndex].showDamage) {
                                drawEnemyDamage(g, targetIndex);
                                triggered = true;
                            }
                            break;
                        case 1:
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i].showDamage) {
                                    drawEnemyDamage(g, i);
                                    triggered = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else {
            switch (workingAction) {
                case 6:
                    triggered = drawUnitDamage(g, currentUnit);
                    break;
                default:
                    switch (targetScope) {
                        case 0:
                            triggered = drawUnitDamage(g, targetIndex);
                            break;
                        case 1:
                            for (int i = 0; i < turnOrder.length; i++) {
                                // heroes and machines are both read as Bonuses[], the shared type
                                // that holds showDamage, with the array picked by the slot kind.
                                Bonuses[] units = turnOrder[i][0] == 1 ? (Bonuses[]) machines : (Bonuses[]) heroes;
                                if (units[turnOrder[i][1]].showDamage) {
                                    triggered = drawUnitDamage(g, i);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        // Once no number is drawn, hasTarget lets update close the action and actionDone stops
        // further calls from drawProjectiles.
        if (!triggered) {
            hasTarget = true;
            actionDone = false;
        }
    }

    /**
     * A positive damageValue uses the add image and a negative one the minus image, or the double
     * image for a critical; 0 shows the miss image. Glyphs are a tenth of the image width, placed
     * 15 left and 25 above the enemy plus its animation offsets.
     */
    private void drawEnemyDamage(Graphics g, int defenderIdx) {
        boolean increaseHp = false;
        if (enemies[defenderIdx].damageValue != 0) {
            Image img;
            if (enemies[defenderIdx].damageValue >= 0) {
                increaseHp = true;
                img = addNumImage;
            } else {
                img = delNumImage;
                if (enemies[defenderIdx].critical) {
                    img = doubleImage;
                }
            }
            GameUtil.drawNumber(g, img, enemies[defenderIdx].damageValue,
                    enemies[defenderIdx].posX - 15 + enemies[defenderIdx].damageOffsetX,
                    enemies[defenderIdx].posY - 25 + enemies[defenderIdx].damageOffsetY, img.getWidth() / 10);
        } else {
            g.drawImage(missImage, enemies[defenderIdx].posX - 15 + enemies[defenderIdx].damageOffsetX,
                    enemies[defenderIdx].posY - 25 + enemies[defenderIdx].damageOffsetY, 0);
        }
        advanceDamage(defenderIdx, increaseHp, 2);
    }

    /**
     * Same for a party slot, placed around the unit's own sprite: x = posX + 10 - width / 2 - 20
     * plus offset, y = posY - height plus offset. Returns true when the slot had a number to show.
     */
    private boolean drawUnitDamage(Graphics g, int defenderIdx) {
        boolean triggered = false;
        switch (turnOrder[defenderIdx][0]) {
            case 0: {
                if (heroes[turnOrder[defenderIdx][1]] != null && heroes[turnOrder[defenderIdx][1]].showDamage) {
                    boolean increaseHp = false;
                    int h = heroes[turnOrder[defenderIdx][1]].sprite.getHeight();
                    int w = heroes[turnOrder[defenderIdx][1]].sprite.getWidth();
                    if (heroes[turnOrder[defenderIdx][1]].lastDamage != 0) {
                        Image img;
                        if (heroes[turnOrder[defenderIdx][1]].lastDamage >= 0) {
                            increaseHp = true;
                            img = addNumImage;
                        } else {
                            img = delNumImage;
                        }
                        GameUtil.drawNumber(g, img, heroes[turnOrder[defenderIdx][1]].lastDamage,
                                heroes[turnOrder[defenderIdx][1]].posX + 10 - w / 2
                                        + heroes[turnOrder[defenderIdx][1]].damageOffsetX - 20,
                                heroes[turnOrder[defenderIdx][1]].posY - h
                                        + heroes[turnOrder[defenderIdx][1]].damageOffsetY,
                                img.getWidth() / 10);
                    } else {
                        g.drawImage(missImage,
                                heroes[turnOrder[defenderIdx][1]].posX + 10 - w / 2
                                        + heroes[turnOrder[defenderIdx][1]].damageOffsetX - 20,
                                heroes[turnOrder[defenderIdx][1]].posY - h
                                        + heroes[turnOrder[defenderIdx][1]].damageOffsetY, 0);
                    }
                    advanceDamage(defenderIdx, increaseHp, 0);
                    triggered = true;
                }
                break;
            }
            case 1: {
                if (machines[turnOrder[defenderIdx][1]] != null && machines[turnOrder[defenderIdx][1]].showDamage) {
                    boolean increaseHp = false;
                    int h = machines[turnOrder[defenderIdx][1]].sprite.getHeight();
                    int w = machines[turnOrder[defenderIdx][1]].sprite.getWidth();
                    if (machines[turnOrder[defenderIdx][1]].lastDamage != 0) {
                        Image img;
                        if (machines[turnOrder[defenderIdx][1]].lastDamage >= 0) {
                            increaseHp = true;
                            img = addNumImage;
                        } else {
                            img = delNumImage;
                        }
                        GameUtil.drawNumber(g, img, machines[turnOrder[defenderIdx][1]].lastDamage,
                                machines[turnOrder[defenderIdx][1]].posX + 10 - w / 2
                                        + machines[turnOrder[defenderIdx][1]].damageOffsetX - 20,
                                machines[turnOrder[defenderIdx][1]].posY - h
                                        + machines[turnOrder[defenderIdx][1]].damageOffsetY,
                                img.getWidth() / 10);
                    } else {
                        g.drawImage(missImage,
                                machines[turnOrder[defenderIdx][1]].posX + 10 - w / 2
                                        + machines[turnOrder[defenderIdx][1]].damageOffsetX - 20,
                                machines[turnOrder[defenderIdx][1]].posY - h
                                        + machines[turnOrder[defenderIdx][1]].damageOffsetY, 0);
                    }
                    advanceDamage(defenderIdx, increaseHp, 1);
                    triggered = true;
                }
                break;
            }
            default:
                break;
        }
        return triggered;
    }

    /**
     * Steps one frame of a floating number's path and clears it after the last frame. delta is 20
     * for every type, so a damage number follows y offsets -10, -16, -20, -22, -20, -16, -10, 0,
     * 13, 10, 8, 10, 13, 11, 13 over 15 frames; a heal number rises through 9 offsets to -22. type
     * 0 is a hero slot, 1 a machine slot and 2 an enemy index.
     */
    private void advanceDamage(int defenderIdx, boolean increaseHp, int type) {
        int delta = 0;
        switch (type) {
            case 0:
                delta = 20;
                break;
            case 1:
                delta = 20;
                break;
            case 2:
                delta = 20;
                break;
            default:
                break;
        }
        int[] xs = null;
        int[] ys;
        // damage numbers bounce, heal numbers float upwards
        if (!increaseHp) {
            ys = new int[]{-delta * 5 / 10,
                    -delta * 8 / 10,
                    -delta * 10 / 10,
                    -delta * 11 / 10,
                    -delta * 10 / 10,
                    -delta * 8 / 10,
                    -delta * 5 / 10,
                    0,
                    delta - 7,
                    delta - 10, delta - 12, delta - 10, delta - 7, delta - 9, delta - 7};
            // Damage numbers also drift 2 pixels per frame: left for party units, right for
            // enemies.
            xs = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        } else {
            ys = new int[]{-4, -8, -12, -14, -16, -18, -20, -21, -22};
        }
        switch (type) {
            case 0:
                currentDamageFrame = heroes[turnOrder[defenderIdx][1]].damageFrame;
                break;
            case 1:
                currentDamageFrame = machines[turnOrder[defenderIdx][1]].damageFrame;
                break;
            case 2:
                currentDamageFrame = enemies[defenderIdx].damageFrame;
                break;
            default:
                break;
        }
        // At the end the value, offsets and frame reset and showDamage drops, which is what
        // drawDamage waits for; enemies also clear critical.
        if (currentDamageFrame == ys.length) {
            switch (type) {
                case 0:
                    heroes[turnOrder[defenderIdx][1]].lastDamage = 0;
                    heroes[turnOrder[defenderIdx][1]].damageOffsetX = 0;
                    heroes[turnOrder[defenderIdx][1]].damageOffsetY = 0;
                    heroes[turnOrder[defenderIdx][1]].damageFrame = 0;
                    heroes[turnOrder[defenderIdx][1]].showDamage = false;
                    return;
                case 1:
                    machines[turnOrder[defenderIdx][1]].lastDamage = 0;
                    machines[turnOrder[defenderIdx][1]].damageOffsetX = 0;
                    machines[turnOrder[defenderIdx][1]].damageOffsetY = 0;
                    machines[turnOrder[defenderIdx][1]].damageFrame = 0;
                    machines[turnOrder[defenderIdx][1]].showDamage = false;
                    return;
                case 2:
                    enemies[defenderIdx].damageValue = 0;
                    enemies[defenderIdx].damageOffsetX = 0;
                    enemies[defenderIdx].damageOffsetY = 0;
                    enemies[defenderIdx].damageFrame = 0;
                    enemies[defenderIdx].critical = false;
                    enemies[defenderIdx].showDamage = false;
                    break;
                default:
                    break;
            }
            return;
        }
        switch (type) {
            case 0:
                if (xs != null) {
                    heroes[turnOrder[defenderIdx][1]].damageOffsetX -= xs[heroes[turnOrder[defenderIdx][1]].damageFrame];
                }
                // y is taken from the table each frame, while x accumulates the drift.
                heroes[turnOrder[defenderIdx][1]].damageOffsetY = ys[heroes[turnOrder[defenderIdx][1]].damageFrame++];
                return;
            case 1:
                if (xs != null) {
                    machines[turnOrder[defenderIdx][1]].damageOffsetX -= xs[machines[turnOrder[defenderIdx][1]].damageFrame];
                }
                machines[turnOrder[defenderIdx][1]].damageOffsetY = ys[machines[turnOrder[defenderIdx][1]].damageFrame++];
                return;
            case 2:
                if (xs != null) {
                    enemies[defenderIdx].damageOffsetX += xs[enemies[defenderIdx].damageFrame];
                }
                enemies[defenderIdx].damageOffsetY = ys[enemies[defenderIdx].damageFrame++];
                break;
            default:
                break;
        }
    }

    /**
     * True for the turnOrder slot whose action is playing (state 3, sub-state 4).
     */
    private boolean isActing(int unitIdx) {
        if (battleState == 3 && battleSubState == 4 && currentUnit == unitIdx) {
            return true;
        }
        return false;
    }

    /**
     * Frees the battle: sprites are released, images and the shared ShopScreen images dropped,
     * enemies stripped of their tables, statuses cleared on party units and the script unlocked.
     * The status loop reads turnOrder, heroes and machines, so it runs before they are nulled.
     */
    public final void release() {
        textScroll = (short) (Screen2.screenWidth >> 1);
        background = null;
        arrowSprite.release();
        arrowSprite = null;
        unitProgressBars = null;
        unitProgress = null;
        enemyProgressBars = null;
        enemyProgress = null;
        progress = 0;
        tipSprite.release();
        tipSprite = null;
        items = null;
        itemIndices = null;
        enemyIds = null;
        enemyOverride = -1;
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                Target enemy = enemies[i];
                enemy.skills = null;
                enemy.itemDrop = null;
                enemy.equipDrop = null;
                enemies[i] = null;
            }
            enemies = null;
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
            sprites = null;
        }
        for (int i = 0; i < turnOrder.length; i++) {
            switch (turnOrder[i][0]) {
                case 0:
                    clearBattleStatus(heroes[turnOrder[i][1]]);
                    break;
                case 1:
                    clearBattleStatus(machines[turnOrder[i][1]]);
                    break;
                default:
                    break;
            }
        }
        messages = null;
        machines = null;
        heroes = null;
        turnOrder = null;
        flyingSprites.removeAllElements();
        if (bombSprite != null) {
            bombSprite.release();
            bombSprite = null;
        }
        if (battleApi != null) {
            BeginMidlet.unlockScript(battleApi);
            battleApi = null;
        }
        battleMenu.release();
        battleMenu = null;
        statusPanel.release();
        statusPanel = null;
        bulletSprite.release();
        bulletSprite = null;
        focusSprite.release();
        focusSprite = null;
        delNumImage = null;
        doubleImage = null;
        addNumImage = null;
        ShopScreen.dialogBackground = null;
        missImage = null;
        ShopScreen.statusIcons = null;
        ShopScreen.panelImages[2] = null;
        ShopScreen.panelImages = null;
        planBarImage = null;
        for (int i = 0; heroPortraits != null && i < heroPortraits.length; i++) {
            heroPortraits[i] = null;
        }
        heroPortraits = null;
        ShopScreen.portraits = null;
        moneySprite.release();
        moneySprite = null;
        enemyFocusSprite.release();
        enemyFocusSprite = null;
    }

    /**
     * Clears status bits 3, 1, 2 and 5 (masks 8, 2, 4 and 32) and keeps the rest: 0x2D becomes
     * 0x01.
     */
    private static void clearBattleStatus(Bonuses u) {
        int[] statuses = {3, 1, 2, 5};
        for (int i = 0; i < statuses.length; i++) {
            u.status &= ~(1 << statuses[i]);
        }
    }

    /**
     * Builds this battle's enemies. With randomEnemies the count is randomRange(1, living party
     * units + 1) capped at 3, otherwise 0; a nonzero enemyCountSeed uses scriptedEnemyIds and
     * their count instead. Ids come from the EnemyLayout row for the current map. The NPC tables
     * are loaded only while the Targets are built.
     */
    private void createEnemies() throws java.io.IOException {
        int alive = 0;
        for (int i = 0; i < turnOrder.length; i++) {
            switch (turnOrder[i][0]) {
                case 0:
                    if (!heroes[turnOrder[i][1]].dead) {
                        alive++;
                    }
                    break;
                case 1:
                    if (!machines[turnOrder[i][1]].dead) {
                        alive++;
                    }
                    break;
                default:
                    break;
            }
        }
        // at most three enemies
        int monsterCount = Math.min(randomEnemies ? GameUtil.randomRange(1, alive + 1) : 0, 3);
        if (enemyCountSeed == 0) {
            if (enemyLayoutDb == null) {
                enemyLayoutDb = DataTable.load("/data/EnemyLayout.db");
            }
            // Column 1 holds map names; the matching row lists id and chance pairs from column 2
            // on.
            String[] mapNames = (String[]) enemyLayoutDb.getColumn(1);
            for (int j = 0; j < mapNames.length; j++) {
                if (MapApiHandler.camera.mapName.equals(mapNames[j])) {
                    String[] row = enemyLayoutDb.getRow(j);
                    int[] ids = new int[row.length - 7];
                    int[] chances = new int[row.length - 7];
                    int pos = 0;
                    for (int i = 2; i < row.length - 1; i += 2) {
                        ids[pos] = Integer.parseInt(row[i]);
                        chances[pos] = Integer.parseInt(row[i + 1]);
                        pos++;
                    }
                    enemyIds = new int[monsterCount];
                    for (int i = 0; i < enemyIds.length; i++) {
                        // Chances act as cumulative thresholds against a 0..100 roll: with 40, 80
                        // and 100, a roll of 55 picks the second id. An id stays 0 when no
                        // threshold reaches the roll.
                        int roll = GameUtil.randomRange(0, 100);
                        for (int v = 0; v < chances.length; v++) {
                            if (roll <= chances[v]) {
                                enemyIds[i] = ids[v];
                                break;
                            }
                        }
                    }
                    // the last column names the battle background
                    battleBackground = row[row.length - 1];
                    break;
                }
            }
        } else {
            enemyIds = new int[scriptedEnemyIds.length];
            for (int i = 0; i < scriptedEnemyIds.length; i++) {
                enemyIds[i] = scriptedEnemyIds[i];
            }
            monsterCount = enemyIds.length;
        }
        if (Target.npcTable == null) {
            try {
                Target.npcTable = DataTable.load("/data/NPC.db");
                Target.npcSkillTable = DataTable.load("/data/NPCSkill.db");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (enemyOverride >= 0) {
            // In offset mode the first enemy sits at 27,122, and each further one at that spot
            // plus the previous enemyXs and enemyYs values, kept before the arrays are replaced.
            int[] prevExtraX = enemyXs;
            int[] prevExtraY = enemyYs;
            enemyXs = new int[monsterCount];
            enemyYs = new int[monsterCount];
            enemyXs[0] = 27;
            enemyYs[0] = 122;
            for (int i = 1; i < monsterCount; i++) {
                enemyXs[i] = enemyXs[0] + prevExtraX[i - 1];
                enemyYs[i] = enemyYs[0] + prevExtraY[i - 1];
            }
        } else {
            switch (monsterCount) {
                case 1:
                    enemyXs = new int[]{27};
                    enemyYs = new int[]{122};
                    break;
                case 2:
                    enemyXs = new int[]{45, 48};
                    enemyYs = new int[]{91, 158};
                    break;
                case 3:
                    enemyXs = new int[]{35, 56, 40};
                    enemyYs = new int[]{75, 113, 169};
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < monsterCount; i++) {
            Target enemy = new Target(enemyIds[i]);
            // The enemy matching a positive enemyOverride starts escaped, so target choice and
            // area hits skip it until releaseShield clears the flag.
            if (enemyOverride > 0 && enemyOverride == enemyIds[i]) {
                enemy.escaped = true;
            }
            enemy.spriteIndex = addSprite(ResourceLoader.loadSprite("/battle/enemy" + enemy.spriteFile,
                    "/battle/enemy" + enemy.imageFile));
            // The first enemy creates one-slot arrays; each later one grows enemies by one and
            // replaces both bar arrays with zeroed arrays of the new length.
            if (enemies == null) {
                enemies = new Target[1];
                enemyProgressBars = new int[1];
                enemyProgress = new int[1];
                enemies[0] = enemy;
            } else if (enemyAdded < enemies.length) {
                enemies[enemyAdded] = enemy;
            } else {
                Target[] prevEnemies = enemies;
                enemies = new Target[prevEnemies.length + 1];
                System.arraycopy(prevEnemies, 0, enemies, 0, prevEnemies.length);
                enemies[enemyAdded] = enemy;
                enemyProgressBars = null;
                enemyProgress = null;
                enemyProgressBars = new int[enemies.length];
                enemyProgress = new int[enemies.length];
            }
            enemyAdded++;
            enemy.posX = enemyXs[i];
            enemy.posY = enemyYs[i];
        }
        System.out.println("m_cEnemy =" + enemies.length);
        // The NPC tables are released again, so Targets can only be built inside this call.
        if (Target.npcTable != null) {
            Target.npcTable.release();
            Target.npcTable = null;
        }
        if (Target.npcSkillTable != null) {
            Target.npcSkillTable.release();
            Target.npcSkillTable = null;
        }
    }

    /**
     * Appends a sprite and returns its index, growing the array by 10 when full; existing indexes
     * keep pointing at the same sprites.
     */
    private int addSprite(Sprite sprite) {
        if (sprites == null) {
            sprites = new Sprite[10];
            sprites[spriteCount] = sprite;
        } else if (spriteCount < sprites.length) {
            sprites[spriteCount] = sprite;
        } else {
            Sprite[] temp = sprites;
            sprites = new Sprite[temp.length + 10];
            System.arraycopy(temp, 0, sprites, 0, temp.length);
            sprites[spriteCount] = sprite;
        }
        spriteCount++;
        return spriteCount - 1;
    }

    /**
     * Lists usable items for the acting unit. A hero gets kind-2 entries of Bonuses.equips except
     * type 4, which the missile list takes; a machine gets kind-0 entries of Bonuses.goods except
     * type 5. A non-empty list opens sub-state 1 at its top, and an empty one only shows a
     * message.
     */
    private void openItemMenu() {
        items = null;
        itemIndices = null;
        switch (turnOrder[currentUnit][0]) {
            case 0: {
                ActorBase[] src = Bonuses.equips;
                for (int i = 0; i < src.length; i++) {
                    if (src[i] != null && src[i].kind == 2 && src[i].type != 4) {
                        addItem((Item) src[i], i);
                    }
                }
                break;
            }
            case 1: {
                ActorBase[] src = Bonuses.goods;
                for (int i = 0; i < src.length; i++) {
                    if (src[i] != null && src[i].kind == 0 && src[i].type != 5) {
                        addItem((Item) src[i], i);
                    }
                }
                break;
            }
            default:
                break;
        }
        if (items != null) {
            pageSize = (Screen2.screenHeight - background.getHeight()) / (Screen2.font.getHeight() + 1);
            battleSubState = 1;
            battleMenu.setAction(0);
            pageIndex = 0;
            pageOffset = 0;
            return;
        }
        messageTimer = 8;
        messageText = "无可用道具";
    }

    /**
     * Appends the item and its inventory index, keeping both arrays the same length.
     */
    private void addItem(Item detail, int idx) {
        if (items == null) {
            items = new Item[1];
            itemIndices = new int[1];
            items[0] = detail;
            itemIndices[0] = idx;
            return;
        }
        Item[] oldItems = items;
        int[] oldIndices = itemIndices;
        items = new Item[oldItems.length + 1];
        itemIndices = new int[oldIndices.length + 1];
        System.arraycopy(oldItems, 0, items, 0, oldItems.length);
        System.arraycopy(oldIndices, 0, itemIndices, 0, oldIndices.length);
        items[items.length - 1] = detail;
        itemIndices[itemIndices.length - 1] = idx;
    }

    /**
     * Swaps the acting slot between hero and machine through MapApiHandler.exitVehicle or
     * boardVehicle, then reads that slot's row again from actionPlan at the same position. On
     * success the old sprite is released and the new unit's sprite goes into the same sprites
     * index, and the menu restarts at slot 0 for the new kind.
     */
    private void switchMachine() {
        int index = turnOrder[currentUnit][1];
        switch (turnOrder[currentUnit][0]) {
            case 0: {
                int spriteIdx = heroes[index].spriteIndex;
                boolean result = MapApiHandler.exitVehicle(index, heroes[index].soldierIndex, currentUnit);
                turnOrder[currentUnit] = MapApiHandler.actionPlan[currentUnit];
                if (result) {
                    sprites[spriteIdx].release();
                    sprites[spriteIdx] = null;
                    int machineIdx = turnOrder[currentUnit][1];
                    Sprite sprite = ResourceLoader.loadSprite(ActorTable.actorSkins[machines[machineIdx].typeIndex],
                            ActorTable.actorScripts[machines[machineIdx].typeIndex]);
                    sprites[spriteIdx] = sprite;
                    machines[machineIdx].spriteIndex = spriteIdx;
                    targetKind = 1;
                    menuCursor = 0;
                    messageTimer = 8;
                    messageText = "换乘成功";
                    machines[turnOrder[currentUnit][1]].selectIndex = 0;
                    machines[turnOrder[currentUnit][1]].savedCursor = 0;
                    menuCursor = 0;
                    previousMenuCursor = 0;
                }
                break;
            }
            case 1: {
                int spriteIdx = machines[index].spriteIndex;
                boolean result = MapApiHandler.boardVehicle(index, currentUnit);
                turnOrder[currentUnit] = MapApiHandler.actionPlan[currentUnit];
                if (result) {
                    sprites[spriteIdx].release();
                    sprites[spriteIdx] = null;
                    int heroIdx = turnOrder[currentUnit][1];
                    Sprite sprite = ResourceLoader.loadSprite(ActorTable.tkSkins[heroes[heroIdx].typeIndex],
                            ActorTable.tkScripts[heroes[heroIdx].typeIndex]);
                    sprites[spriteIdx] = sprite;
                    heroes[heroIdx].spriteIndex = spriteIdx;
                    targetKind = 0;
                    menuCursor = 0;
                    messageTimer = 8;
                    messageText = "换乘成功";
                    heroes[turnOrder[currentUnit][1]].selectIndex = 0;
                    heroes[turnOrder[currentUnit][1]].savedCursor = 0;
                    menuCursor = 0;
                    previousMenuCursor = 0;
                    break;
                }
                messageTimer = 8;
                messageText = "无机关人(兽)不可操控";
                break;
            }
            default:
                break;
        }
        resetUnitSprites();
    }

    /**
     * Puts each party sprite into action 4 when its unit is dead and into action 0 otherwise.
     */
    private void resetUnitSprites() {
        for (int i = 0; i < turnOrder.length; i++) {
            int spriteIdx;
            switch (turnOrder[i][0]) {
                case 0:
                    spriteIdx = heroes[turnOrder[i][1]].spriteIndex;
                    if (heroes[turnOrder[i][1]].dead) {
                        sprites[spriteIdx].setAction(4);
                        continue;
                    }
                    if (heroes[turnOrder[i][1]].hp >= heroes[turnOrder[i][1]].getMaxHp() * 40 / 100) {
                        sprites[spriteIdx].setAction(0);
                        continue;
                    }
                    break;
                case 1: {
                    spriteIdx = machines[turnOrder[i][1]].spriteIndex;
                    if (machines[turnOrder[i][1]].dead) {
                        sprites[spriteIdx].setAction(4);
                        continue;
                    }
                    int hp = machines[turnOrder[i][1]].currentHp;
                    int threshold = machines[turnOrder[i][1]].getMaxHp() * 40 / 100;
                    break;
                }
                default:
                    continue;
            }
            sprites[spriteIdx].setAction(0);
        }
    }

    /**
     * Starts target choice for a weapon, with the scope taken from the weapon's data row (column 4
     * for heroes, 3 for machines). Scope 1, or a single candidate, starts the action at once;
     * scope 0 with several candidates opens sub-state 3.
     */
    private void selectTarget() {
        targetingEnemy = true;
        int[] data = selectedWeapon.getCurrentRow();
        switch (turnOrder[currentUnit][0]) {
            case 0:
                targetScope = data[4];
                break;
            case 1:
                targetScope = data[3];
                break;
            default:
                break;
        }
        targetIndex = firstTarget();
        if (targetScope != 1 && !singleTarget()) {
            if (targetScope == 0) {
                battleSubState = 3;
            }
            return;
        }
        startAction();
    }

    /**
     * Returns the first candidate: an enemy not dead, escaped or hidden, or a living party slot; 0
     * when there is none.
     */
    private int firstTarget() {
        if (targetingEnemy) {
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].dead && !enemies[i].escaped && !enemies[i].hidden) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < turnOrder.length; i++) {
                switch (turnOrder[i][0]) {
                    case 0:
                        if (!heroes[turnOrder[i][1]].dead) {
                            return i;
                        }
                        break;
                    case 1:
                        if (!machines[turnOrder[i][1]].dead) {
                            return i;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return 0;
    }

    /**
     * True unless scope 0 has at least two candidates; counting stops at the second.
     */
    private boolean singleTarget() {
        int targeted = 0;
        if (targetingEnemy) {
            switch (targetScope) {
                case 0:
                    for (int i = 0; i < enemies.length; i++) {
                        if (!enemies[i].dead && !enemies[i].escaped && !enemies[i].hidden && ++targeted >= 2) {
                            return false;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (targetScope) {
                case 0:
                    for (int i = 0; i < turnOrder.length; i++) {
                        switch (turnOrder[i][0]) {
                            case 0:
                                if (!heroes[turnOrder[i][1]].dead && ++targeted >= 2) {
                                    return false;
                                }
                                break;
                            case 1:
                                if (!machines[turnOrder[i][1]].dead && ++targeted >= 2) {
                                    return false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Enters sub-state 4 and, during a party turn, plays weaponAction on the acting unit's sprite,
     * such as 1 for the main weapon or 4 for a hero's item.
     */
    private final void startAction() {
        battleSubState = 4;
        int spriteIdx = 0;
        switch (battleState) {
            case 3:
                switch (turnOrder[currentUnit][0]) {
                    case 0:
                        spriteIdx = heroes[turnOrder[currentUnit][1]].spriteIndex;
                        break;
                    case 1:
                        spriteIdx = machines[turnOrder[currentUnit][1]].spriteIndex;
                        break;
                    default:
                        break;
                }
                sprites[spriteIdx].setAction(weaponAction);
                break;
            default:
                break;
        }
    }

    /**
     * Ends the current actor's turn: its bar counter restarts from 0 (enemy in state 2, party slot
     * in state 3), the action flags reset and charging resumes in state 1.
     */
    private final void endTurn() {
        switch (battleState) {
            case 2:
                enemyProgressBars[currentUnit] = 0;
                break;
            case 3:
                unitProgressBars[currentUnit] = 0;
                break;
            default:
                break;
        }
        resetAction();
        battleState = 1;
    }

    /**
     * Clears the per-action flags so that the next action spawns fresh projectiles, waits its
     * delay again and fixes its targets once more.
     */
    private void resetAction() {
        weaponIndex = -1;
        projectileTimer = 0;
        drawPending = true;
        projectilePending = false;
        firstFrame = true;
        hasTarget = false;
        reactionsPending = true;
        shakeScreen = false;
        muzzleShown = false;
    }

    /**
     * Handles calls from the battle script: returnState restores previousState from savedState,
     * which resumes update and input, and alterOffHP sets the HP-loss threshold of the hook in
     * update.
     */
    public final void callApi(ApiCall req, String api) {
        System.out.println("main callApi:" + api);
        if (api.equals("returnState")) {
            previousState = savedState;
            return;
        }
        if (api.equals("alterOffHP")) {
            offHp = (short) req.readInt();
        }
    }

    /**
     * Victory when every enemy is dead or hidden: state 6, with rewards added to Bonuses and
     * listed in messages. Otherwise a defeat leads to state 8 when the ultimate is allowed and to
     * state 7 when it is not.
     */
    private void checkVictory() {
        boolean allDead = true;
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead && !enemies[i].hidden) {
                allDead = false;
                break;
            }
        }
        if (allDead) {
            battleState = 6;
            int money = 0;
            messages = new String[20];
            Item.openItemDb();
            Item.openCombatDb();
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].hidden) {
                    // Money per present enemy: base + base * moneyMultiple% + base *
                    // moneyBonusPercent% + moneyBonusFlat, so 100 with 50, 10 and 5 gives 165.
                    money += enemies[i].money + enemies[i].money * NoteMenu.moneyMultiple / 100
                            + enemies[i].money * Bonuses.moneyBonusPercent / 100 + Bonuses.moneyBonusFlat;
                    Target enemy = enemies[i];
                    int itemId = enemy.itemDrop[0];
                    // Each drop holds an id and a chance out of 100; an id of 0 or less drops
                    // nothing.
                    if (GameUtil.randomRange(0, 100) <= enemy.itemDrop[1] && itemId > 0) {
                        Item item = new Item(itemId);
                        item.kind = 0;
                        item.loadFields();
                        Bonuses.addItem(item);
                        addMessage("获得:" + item.name);
                    }
                    int equipId = enemy.equipDrop[0];
                    if (GameUtil.randomRange(0, 100) <= enemy.equipDrop[1] && equipId > 0) {
                        Item item = new Item(equipId);
                        item.kind = 2;
                        item.loadFields();
                        Bonuses.addItem(item);
                        addMessage("获得:" + item.name);
                    }
                }
            }
            // Money is capped at 9,999,999 and the reported gain shrinks by the overflow: at
            // 9,999,900, a gain of 165 overshoots by 66 and reports 99.
            if (Bonuses.money >= 9999999) {
                addMessage("金钱已达上限");
            } else {
                if ((Bonuses.money += money) >= 9999999) {
                    money -= Bonuses.money - 9999999;
                    Bonuses.money = 9999999;
                }
                addMessage("获得金钱: " + money);
            }
            Item.closeDb(0);
            Item.closeDb(1);
            return;
        }
        if (checkDefeat()) {
            if (canUseUltimate) {
                battleState = 8;
                return;
            }
            battleState = 7;
        }
    }

    /**
     * When enemyOverride is set and no living enemy is left outside the escaped ones, the last
     * escaped enemy becomes targetable again so the battle can finish.
     */
    private void releaseShield() {
        int aliveCount = 0;
        int escapedIdx = -1;
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].escaped) {
                escapedIdx = i;
            } else if (!enemies[i].dead) {
                aliveCount++;
            }
        }
        if (enemyOverride >= 0 && aliveCount == 0 && escapedIdx >= 0) {
            enemies[escapedIdx].escaped = false;
        }
    }

    /**
     * First dismounts dead heroes still in a machine when canUseMachines allows, swapping the slot
     * and its sprite as switchMachine does. It then reports defeat only when every slot's unit is
     * dead.
     */
    private boolean checkDefeat() {
        for (int i = 0; i < turnOrder.length; i++) {
            switch (turnOrder[i][0]) {
                case 0: {
                    if (heroes[turnOrder[i][1]].soldierIndex != -1 && heroes[turnOrder[i][1]].dead && canUseMachines) {
                        int index = turnOrder[i][1];
                        int spriteIdx = heroes[index].spriteIndex;
                        boolean result = MapApiHandler.exitVehicle(index, heroes[index].soldierIndex, i);
                        // The slot's row is read again from actionPlan at the same position after
                        // the swap.
                        turnOrder[i] = MapApiHandler.actionPlan[i];
                        if (result) {
                            sprites[spriteIdx].release();
                            sprites[spriteIdx] = null;
                            int machineIdx = turnOrder[i][1];
                            Sprite sprite = ResourceLoader.loadSprite(ActorTable.actorSkins[machines[machineIdx].typeIndex],
                                    ActorTable.actorScripts[machines[machineIdx].typeIndex]);
                            sprites[spriteIdx] = sprite;
                            machines[machineIdx].spriteIndex = spriteIdx;
                            targetKind = 1;
                            menuCursor = 0;
                            messageTimer = 8;
                            messageText = "机甲人(兽)已损坏";
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        for (int i = 0; i < turnOrder.length; i++) {
            switch (turnOrder[i][0]) {
                case 0:
                    if (!heroes[turnOrder[i][1]].dead) {
                        return false;
                    }
                    break;
                case 1:
                    if (!machines[turnOrder[i][1]].dead) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Stores text in the 20-entry messages array at messageCount.
     */
    private void addMessage(String text) {
        messages[messageCount] = text;
        messageCount++;
    }

    /**
     * Opens the battle in the party action state. With bomb, the bomb plays at once as an area
     * action (workingAction 8) through updateBomb, placed at a quarter of the width and half the
     * height, since (h << 2) / 8 is h / 2.
     */
    public final void start(boolean bomb) {
        battleState = 3;
        ultimateChosen = false;
        if (bomb) {
            targetScope = 1;
            workingAction = 8;
            bombSprite = ResourceLoader.loadSprite("/battle/role/zhadan.sprite", "/battle/role/zhadan.png");
            bombSprite.setAction(0);
            bombSprite.setFrame(0);
            bombSprite.setPosition(Screen2.screenWidth / 4, (Screen2.screenHeight << 2) / 8);
            bombSprite.setLoop(true);
            effects = new Vector();
            effects.addElement(bombSprite);
            battleSubState = 5;
            targetingEnemy = true;
        }
    }

    /**
     * Spends one of items[idx] through Bonuses.useHeroItem (side 0) or useMachineItem (side 1).
     * When none remain, the entry is removed from both arrays, or both become null when it was the
     * last: removing index 1 of 4 keeps 0, 2 and 3.
     */
    private void consumeItem(int idx, int side) {
        boolean remaining = false;
        switch (side) {
            case 0:
                remaining = Bonuses.useHeroItem(itemIndices[idx]);
                break;
            case 1:
                remaining = Bonuses.useMachineItem(itemIndices[idx]);
                break;
            default:
                break;
        }
        if (!remaining) {
            if (items.length <= 1) {
                items = null;
                itemIndices = null;
                return;
            }
            Item[] oldItems = items;
            int[] oldIndices = itemIndices;
            items = new Item[oldItems.length - 1];
            itemIndices = new int[oldIndices.length - 1];
            if (idx == 0) {
                System.arraycopy(oldItems, 1, items, 0, oldItems.length - 1);
                System.arraycopy(oldIndices, 1, itemIndices, 0, oldIndices.length - 1);
                return;
            }
            if (idx == oldItems.length - 1) {
                System.arraycopy(oldItems, 0, items, 0, oldItems.length - 1);
                System.arraycopy(oldIndices, 0, itemIndices, 0, oldIndices.length - 1);
                return;
            }
            System.arraycopy(oldItems, 0, items, 0, idx);
            System.arraycopy(oldItems, idx + 1, items, idx, oldItems.length - idx - 1);
            System.arraycopy(oldIndices, 0, itemIndices, 0, idx);
            System.arraycopy(oldIndices, idx + 1, itemIndices, idx, oldIndices.length - idx - 1);
        }
    }

    /**
     * Power is the item's getValue; when the status roll succeeds, carriedStatus << 24 is ORed
     * into the top byte. Defense is added before takeHit.
     */
    private void useItemOn(Target enemy) {
        Item item = items[pageIndex + pageOffset];
        int power = item.getValue();
        if (GameUtil.randomRange(0, 100) <= item.statusChance) {
            power |= item.carriedStatus << 24;
        }
        enemy.takeHit(power + enemy.defense, false);
    }

    /**
     * Sets up the projectiles of one phase: 0 travelling (mode 0), 2 lead-in animation (mode 2), 1
     * impact in place (mode 1). Only offsetX is cleared on entry; other offsets, spreads and
     * speeds keep earlier values unless the case sets them. Phase 1 changes only action and mode,
     * so burstCount keeps counting down.
     */
    private void setupEffect(int effect, int phase) {
        drawPending = false;
        projectilesDone = false;
        offsetX = 0;
        switch (effect) {
            // Effect -1 is the plain enemy attack.
            case -1:
                projectileAction = 2;
                burstCount = 1;
                projectileMode = 1;
                moveType = 0;
                return;
            case 0:
                projectileAction = 2;
                burstCount = 1;
                projectileMode = 1;
                moveType = 0;
                return;
            case 1:
                projectileAction = 3;
                burstCount = 1;
                projectileMode = 1;
                moveType = 0;
                return;
            case 2:
                projectileAction = 7;
                burstCount = 1;
                offsetY = -5;
                projectileMode = 1;
                moveType = 1;
                return;
            case 3:
                projectileAction = 0;
                burstCount = 1;
                projectileMode = 1;
                moveType = 0;
                return;
            case 4:
                projectileAction = 0;
                burstCount = 1;
                projectileMode = 1;
                moveType = 0;
                return;
            case 5:
                projectileAction = 18;
                burstCount = 1;
                projectileMode = 1;
                moveType = 0;
                return;
            case 6:
                projectileAction = 15;
                burstCount = 1;
                projectileMode = 1;
                moveType = 1;
                return;
            case 7:
                projectileAction = 18;
                burstCount = 1;
                projectileMode = 1;
                moveType = 1;
                return;
            case 8:
            // Effects 8 and 9 arc from the first party slot, moving 10 pixels left per frame, and
            // need both x and y to arrive (hitCheck 2).
            case 9:
                if (phase == 0) {
                    projectileAction = 1;
                    burstCount = 1;
                    speedX = -10;
                    offsetX = -10;
                    offsetY = -10;
                    projectileMode = 0;
                    moveType = 3;
                    hitCheck = 2;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 2;
                    projectileMode = 1;
                }
                break;
            case 10:
                // Effects 10 to 12, and 15 below, drop shots from above within 50 pixels of the
                // target in several waves, and arrive on y alone (hitCheck 0).
                if (phase == 0) {
                    projectileAction = 10;
                    burstCount = 4;
                    speedX = 0;
                    speedY = 5;
                    spreadX = 50;
                    spreadY = 100;
                    projectileMode = 0;
                    moveType = 1;
                    hitCheck = 0;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 2;
                    projectileMode = 1;
                    return;
                }
                break;
            case 11:
                if (phase == 0) {
                    projectileAction = 10;
                    burstCount = 4;
                    speedX = 0;
                    speedY = 4;
                    spreadX = 50;
                    spreadY = 100;
                    projectileMode = 0;
                    moveType = 1;
                    hitCheck = 0;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 3;
                    projectileMode = 1;
                    return;
                }
                break;
            case 12:
                if (phase == 0) {
                    projectileAction = 10;
                    burstCount = 4;
                    speedX = 0;
                    speedY = 4;
                    spreadX = 50;
                    spreadY = 100;
                    projectileMode = 0;
                    moveType = 1;
                    hitCheck = 0;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 12;
                    projectileMode = 1;
                    return;
                }
                break;
            case 13:
                projectileAction = 14;
                burstCount = 1;
                offsetY = -8;
                spreadX = 10;
                spreadY = 5;
                projectileMode = 1;
                moveType = 2;
                return;
            case 14:
                projectileAction = 13;
                burstCount = 1;
                offsetY = -8;
                projectileMode = 1;
                moveType = 1;
                return;
            case 15:
                if (phase == 0) {
                    projectileAction = 16;
                    burstCount = 2;
                    speedX = 0;
                    speedY = 4;
                    spreadX = 50;
                    spreadY = 100;
                    projectileMode = 0;
                    moveType = 1;
                    hitCheck = 0;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 11;
                    projectileMode = 1;
                    return;
                }
                break;
            case 16:
                projectileAction = 6;
                burstCount = 1;
                projectileMode = 1;
                moveType = 0;
                return;
            case 17:
                if (phase == 2) {
                    projectileAction = 8;
                    burstCount = 1;
                    offsetY = -25;
                    projectileMode = 2;
                    moveType = 1;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 6;
                    projectileMode = 1;
                    return;
                }
                break;
            case 18:
                if (phase == 2) {
                    projectileAction = 8;
                    burstCount = 1;
                    offsetY = -25;
                    projectileMode = 2;
                    moveType = 1;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 2;
                    projectileMode = 1;
                    return;
                }
                break;
            case 19:
                projectileAction = 4;
                burstCount = 1;
                spreadX = 20;
                spreadY = 10;
                projectileMode = 1;
                moveType = 3;
                return;
            case 20:
                projectileAction = 5;
                burstCount = 3;
                spreadX = 20;
                spreadY = 5;
                offsetY = -8;
                projectileMode = 1;
                moveType = 2;
                return;
            case 21:
                projectileAction = 12;
                burstCount = 1;
                projectileMode = 1;
                moveType = 0;
                return;
            case 22:
                projectileAction = 15;
                burstCount = 3;
                spreadX = 10;
                spreadY = 10;
                projectileMode = 1;
                moveType = 3;
                return;
            case 23:
                if (phase == 2) {
                    projectileAction = 8;
                    burstCount = 1;
                    offsetY = -25;
                    projectileMode = 2;
                    moveType = 1;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 18;
                    projectileMode = 1;
                    return;
                }
                break;
            case 24:
                projectileAction = 2;
                burstCount = 3;
                spreadX = 20;
                spreadY = 15;
                projectileMode = 1;
                moveType = 3;
                return;
            case 25:
                if (phase == 2) {
                    projectileAction = 8;
                    burstCount = 1;
                    offsetY = -25;
                    projectileMode = 2;
                    moveType = 1;
                    return;
                }
                if (phase == 1) {
                    projectileAction = 18;
                    projectileMode = 1;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the phase an effect starts in: 2 for 17, 18, 23 and 25, which open with a lead-in
     * animation, and 0 for all others.
     */
    private static int effectPhase(int effect) {
        int phase = 0;
        switch (effect) {
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
                phase = 0;
                break;
            case 17:
            case 18:
            case 23:
            case 25:
                phase = 2;
                break;
            default:
                break;
        }
        return phase;
    }

    /**
     * Creates one wave: a Frame per target position, placed according to projectileMode and
     * moveType. One position is used for scope 0 and every present target for scope 1. An in-place
     * wave sets projectilePending, which lets the hit fire once the waves are down to one.
     */
    private void spawnProjectiles() {
        int[] xs = null;
        int[] ys = null;
        int[] tx = null;
        int[] ty = null;
        if (targetingEnemy) {
            targetSide = 0;
        } else {
            targetSide = 1;
        }
        if (targetScope == 0) {
            xs = new int[1];
            ys = new int[1];
            if (targetSide == 0) {
                // Enemy positions are read from enemyXs by enemy index and party positions from
                // heroXs by slot, both wrapped by the array length.
                xs[0] = enemyXs[targetIndex % enemyXs.length];
                ys[0] = enemyYs[targetIndex % enemyYs.length];
            } else if (targetSide == 1) {
                xs[0] = heroXs[targetIndex % heroXs.length];
                ys[0] = heroYs[targetIndex % heroYs.length];
            }
        } else if (targetScope == 1) {
            int targetCount = 0;
            if (targetSide == 0) {
                tx = new int[enemyXs.length];
                ty = new int[enemyYs.length];
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].dead && !enemies[i].escaped && !enemies[i].hidden) {
                        tx[targetCount] = enemyXs[i];
                        ty[targetCount] = enemyYs[i];
                        targetCount++;
                    }
                }
            } else if (targetSide == 1) {
                tx = new int[heroXs.length];
                ty = new int[heroYs.length];
                for (int i = 0; i < turnOrder.length; i++) {
                    switch (turnOrder[i][0]) {
                        case 0:
                            if (!heroes[turnOrder[i][1]].dead) {
                                tx[targetCount] = heroXs[i];
                                ty[targetCount] = heroYs[i];
                                targetCount++;
                            }
                            break;
                        case 1:
                            if (!machines[turnOrder[i][1]].dead) {
                                tx[targetCount] = heroXs[i];
                                ty[targetCount] = heroYs[i];
                                targetCount++;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // The candidate positions are trimmed to the number found.
            xs = new int[targetCount];
            ys = new int[targetCount];
            System.arraycopy(tx, 0, xs, 0, targetCount);
            System.arraycopy(ty, 0, ys, 0, targetCount);
        }
        for (int i = 0; i < xs.length; i++) {
            Frame frame = new Frame(bulletSprite);
            if (projectileMode == 0) {
                switch (moveType) {
                    case 1: {
                        // Falling shots start 10 to 10 + spreadY pixels above the top edge, within
                        // spreadX of the target x, and aim at the target's y.
                        short startY = (short) (-10 + GameUtil.randomRange(-spreadY, 0));
                        frame.sprite.setPosition(xs[i] + GameUtil.randomRange(-spreadX, spreadX), startY);
                        frame.setTarget((short) frame.sprite.getX(), (short) ys[i]);
                        break;
                    }
                    case 3: {
                        // arcs from the first party slot towards the target
                        int sx = heroXs[0] + offsetX;
                        int sy = heroYs[0] + offsetY;
                        int dx = xs[i];
                        int dy = ys[i];
                        frame.sprite.setPosition(sx, sy);
                        frame.setTarget((short) dx, (short) dy);
                        // ctrlX lies half the horizontal distance past the target x (start 137 and
                        // target 27 give 82), and ctrlY 100 pixels above the start; together they
                        // are the top of the arc.
                        int midX = Math.abs(sx - dx) / 2 + dx;
                        frame.ctrlX = (short) midX;
                        frame.ctrlY = (short) (sy - 100);
                        break;
                    }
                    default:
                        break;
                }
            } else if (projectileMode == 1) {
                projectilePending = true;
                switch (moveType) {
                    case 0:
                        frame.sprite.setPosition(xs[i], ys[i]);
                        break;
                    case 1:
                        frame.sprite.setPosition(xs[i] + offsetX, ys[i] + offsetY);
                        break;
                    case 2:
                        frame.sprite.setX(xs[i] + GameUtil.randomRange(-spreadX, spreadX));
                        frame.sprite.setY(ys[i] + offsetY + GameUtil.randomRange(0, spreadY));
                        break;
                    case 3:
                        frame.sprite.setX(xs[i] + GameUtil.randomRange(-spreadX, spreadX));
                        frame.sprite.setY(ys[i] + GameUtil.randomRange(-spreadY, spreadY));
                        break;
                    default:
                        break;
                }
            } else if (projectileMode == 2) {
                switch (moveType) {
                    case 0:
                        frame.sprite.setPosition(xs[i], ys[i]);
                        frame.setTarget((short) xs[i], (short) ys[i]);
                        break;
                    case 1:
                        frame.sprite.setPosition(xs[i], ys[i] + offsetY);
                        frame.setTarget((short) xs[i], (short) ys[i]);
                        break;
                    default:
                        break;
                }
            }
            // Each frame copies the speed values, so a later setupEffect call does not change
            // shots already flying.
            frame.sprite.setAction(projectileAction);
            frame.mode = projectileMode;
            frame.moveType = moveType;
            frame.speedX = speedX;
            frame.speedY = speedY;
            projectiles.addElement(frame);
        }
    }

    /**
     * Advances every projectile one frame. Impact frames are removed after their last frame;
     * travelling frames move and, on arrival, switch to the impact stage at their target; lead-in
     * frames switch when their animation ends. Extra waves spawn while burstCount is above 1, and
     * an empty list marks the effect done.
     */
    private void updateProjectiles() {
        for (int i = 0; i < projectiles.size(); i++) {
            Frame frame = (Frame) projectiles.elementAt(i);
            if (frame.mode == 1) {
                if (frame.sprite.getFrame() >= frame.sprite.getFrameCount() - 1) {
                    projectiles.removeElementAt(i);
                }
            } else if (frame.mode == 0) {
                boolean reachedX = false;
                boolean reachedY = false;
                if (frame.moveType == 1) {
                    frame.sprite.move(frame.speedX, frame.speedY);
                    // Falling shots gain 1 per frame on an axis only when that axis's shared start
                    // speed is nonzero.
                    if (speedX != 0) {
                        frame.speedX = (short) (frame.speedX + 1);
                    }
                    if (speedY != 0) {
                        frame.speedY = (short) (frame.speedY + 1);
                    }
                } else if (frame.moveType == 3) {
                    int x = frame.sprite.getX() + frame.speedX;
                    // Arcs follow y = (x - ctrlX)^2 / 70 + ctrlY, highest at x = ctrlX; 70 pixels
                    // to either side, y is 70 below ctrlY.
                    int y = (x - frame.ctrlX) * (x - frame.ctrlX) / 70 + frame.ctrlY;
                    frame.sprite.setPosition(x, y);
                }
                // hitCheck 2 needs the shot at or left of targetX and at or below targetY;
                // hitCheck 0 needs only the y test.
                if (hitCheck != 0) {
                    if (hitCheck == 2 && frame.sprite.getX() <= frame.targetX) {
                        reachedX = true;
                    }
                } else {
                    reachedX = true;
                }
                if (hitCheck == 0 || hitCheck == 2) {
                    if (frame.sprite.getY() >= frame.targetY) {
                        reachedY = true;
                    }
                }
                if (reachedX && reachedY) {
                    projectilePending = true;
                    if (frame.moveType == 1) {
                        shakeScreen = true;
                    }
                    setupEffect(effectId, 1);
                    frame.mode = projectileMode;
                    frame.sprite.setAction(projectileAction);
                    frame.sprite.setPosition(frame.targetX, frame.targetY);
                }
            } else if (frame.mode == 2 && frame.sprite.getFrame() >= frame.sprite.getFrameCount() - 1) {
                projectilePending = true;
                setupEffect(effectId, 1);
                frame.mode = projectileMode;
                frame.sprite.setAction(projectileAction);
                frame.sprite.setPosition(frame.targetX, frame.targetY);
            }
            frame.sprite.nextFrame();
        }
        // burstTick is post-incremented, so a new wave comes every fourth call while more than one
        // wave remains.
        if (burstCount > 1 && burstTick++ > 2) {
            spawnProjectiles();
            burstTick = 0;
            burstCount--;
        }
        // With one wave left and a shot at its impact, hitPending is raised and burstCount set to
        // 0, so the hit is raised only once.
        if (burstCount == 1 && projectilePending) {
            hitPending = true;
            burstCount = 0;
        }
        if (projectiles.size() == 0) {
            projectilesDone = true;
        }
    }

    /**
     * Resets every party slot after the battle: battle state and statuses cleared and sprites back
     * to action 0, then every role in MapApiHandler.roles, then removeOrphanAction. It reads
     * turnOrder and sprites, so it has to run before release.
     */
    public final void restoreParty() {
        for (int i = 0; i < turnOrder.length; i++) {
            switch (turnOrder[i][0]) {
                case 0:
                    heroes[turnOrder[i][1]].resetBattle();
                    sprites[heroes[turnOrder[i][1]].spriteIndex].setAction(0);
                    break;
                case 1:
                    machines[turnOrder[i][1]].clearStatus();
                    machines[turnOrder[i][1]].resetBattle();
                    sprites[machines[turnOrder[i][1]].spriteIndex].setAction(0);
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; MapApiHandler.roles != null && i < MapApiHandler.roles.length; i++) {
            heroes[i].resetBattle();
        }
        MapApiHandler.removeOrphanAction();
    }

    /**
     * Gives each living machine in the turn order its field sprite back, loading it once into
     * fieldSprite, with the action taken from its Actor2 state; dead machines go to refreshVehicle
     * instead. It reads turnOrder, so it has to run before release.
     */
    public final void restoreMachineSprites() {
        int length = turnOrder.length;
        for (int i = 0; i < length; i++) {
            switch (turnOrder[i][0]) {
                case 1: {
                    int index = turnOrder[i][1];
                    if (machines[index].dead) {
                        MapApiHandler.refreshVehicle(index);
                        break;
                    }
                    int action = ((Actor2) machines[index]).state;
                    int roleId = machines[index].typeIndex;
                    Sprite fieldSprite = machines[index].fieldSprite;
                    if (fieldSprite == null) {
                        machines[index].fieldSprite = ResourceLoader.loadSprite(ActorTable.actorSprites[roleId],
                                ActorTable.actorImages[roleId]);
                        fieldSprite = machines[index].fieldSprite;
                    }
                    Actor2 actor = machines[index];
                    actor.sprite = fieldSprite;
                    machines[index].sprite.setAction(action);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
