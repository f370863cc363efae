/*
 * Runs the walking map scene: it holds the tile map camera, the lists of NPCs, boxes, enemies,
 * sprites and party units, draws them each frame, moves the party leader from key flags, and
 * carries out script API calls by name. Scripts reach it through callApi, which reads arguments
 * from an ApiCall and edits the static lists and arrays; resetNpcArray then rebuilds the flat
 * allItems array that onDrawLayer sorts by pixel Y and paints. The party is the actionPlan table,
 * whose rows pair a kind (0 for roles, 1 for soldierArray) with an index; row 0 is the leader held
 * in cursor. onHide slides the leader one tile at a time and, on arrival, runs tile scripts or
 * starts a random encounter, while update walks the followers along waypoints and drives the
 * camera according to focusMode. Almost all state is static and shared, with instance pointing at
 * the last object constructed.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Map and actor management, rendering, and API dispatch for one scene.
 */
public final class MapApiHandler extends Screen implements ApiHandler {

	/**
	 * Value of actionPlan[i][0] that selects the roles array; linkSteps and playSteps compare with
	 * these names, while most other methods use the literals 0 and 1 for the same meaning.
	 */
	private static final byte STEP_ALLY = 0;
	/**
	 * Value of actionPlan[i][0] that selects soldierArray; walkerAt, checkEntryRule and the API
	 * branches all treat 1 this way.
	 */
	private static final byte STEP_ENEMY = 1;

	/**
	 * Pixel width and height of one map tile. Only addBoxAt uses the name; every other conversion
	 * in this class writes 24 directly, so a new size must be changed in all those places
	 * together.
	 */
	static final short TILE_SIZE = 24;

	/**
	 * The row value at which a ProgressState counts as fully raised; hasPieceBelowMaxLevel tests
	 * rows against it with != and shiftFramesOf with <.
	 */
	static final byte MAX_LEVEL = 9;

	/**
	 * The loaded tile map; its viewX and viewY are the scroll offset subtracted from every world
	 * pixel position before drawing. It is null from reset until the next loadMap, and most
	 * methods expect it to be loaded.
	 */
	public static TileMap camera = null;
	/**
	 * Set by the constructor to the newest object, so static code such as saveSlot and the addTeam
	 * and appendActor branches can reach instance fields and methods.
	 */
	public static MapApiHandler instance;
	/**
	 * Horizontal camera scroll speed in thousandths of a pixel per update; clampCamera divides by
	 * 1000, so 12000 moves the view at most 12 pixels per call. Set by the setCameraSpeed API.
	 */
	public static int cameraSpeed = 12000;
	/**
	 * Vertical counterpart of cameraSpeed, also in thousandths of a pixel per update.
	 */
	public static int cameraSpeedY = 12000;
	/**
	 * Flat array of every drawable actor, filled by resetNpcArray or rebuildItemList in the order
	 * NPCs, boxes, enemies, extras, soldiers, roles; onDrawLayer sorts it in place on every paint,
	 * so the order does not survive a frame.
	 */
	private static Actor2[] allItems;
	/**
	 * Actor held back from the sorted pass of onDrawLayer so render can paint it after the whole
	 * map, which puts it above everything else; render clears it after each use.
	 */
	private static Actor2 focusItem;
	/**
	 * The party leader. Direction input moves it, onHide steps it, and addToTeam, removeFromTeam,
	 * lineUpTeam and the vehicle methods repoint it at the unit in actionPlan row 0.
	 */
	public static Bonuses cursor;
	/**
	 * NormalNpc objects added through addNpc; findNpc searches from the end, so when two share an
	 * id the later one wins.
	 */
	private static Vector npcs = new Vector();
	/**
	 * BoxActor objects for chests and rocks; any box on a tile blocks movement there through
	 * isFreeOfTriggers and is what stepCursor touches.
	 */
	private static Vector actorList = new Vector();
	/**
	 * EnemyNpc objects; they are part of allItems only when built by resetNpcArray, not by
	 * rebuildItemList.
	 */
	private static Vector enemyList = new Vector();
	/**
	 * LoopSprites painted in the object layer just before the sorted actors, filled by the
	 * addArrow API and by addEntity kind 4 with layer 1.
	 */
	public static Vector arrowList = new Vector();
	/**
	 * Marker sprites from the addTarget API, painted in the top pass of onDrawLayer and removed by
	 * delTarget, which matches the id against startFrame.
	 */
	private static Vector queueList = new Vector();
	/**
	 * Looping sprites from the setLoopSprite API; onDrawLayer drops each one once it is no longer
	 * visible and clears blastActive when the list is empty.
	 */
	private static Vector blastList = new Vector();
	/**
	 * Sprites from addEntity kind 4 with layer 0; unlike arrowList they go into allItems and are
	 * depth sorted with the actors.
	 */
	public static Vector extraItems = new Vector();
	/**
	 * Tile tags from addMapTileTag, each a byte array {tag id, x, y, entry rule}; checkLink
	 * matches x and y and passes the rule to checkEntryRule.
	 */
	private static Vector links = new Vector();
	/**
	 * Shield markers built by buildShields, one per actionPlan row; each copies its target's
	 * position when drawn.
	 */
	public static Vector overlays;
	/**
	 * Particles spawned by update while running is true; they hold screen coordinates rather than
	 * world coordinates and are created on first spawn.
	 */
	private static Vector particles;
	/**
	 * Party units addressed by actionPlan kind 0; spriteCount tracks their number, and a role's
	 * soldierIndex names the soldier riding it or is -1.
	 */
	public static BattleUnit[] roles = null;
	/**
	 * Party units addressed by actionPlan kind 1; mode tracks their number, and a soldier's
	 * targetId names the role it rides or is -1.
	 */
	public static Block[] soldierArray = null;
	/**
	 * Count of soldiers; resetFlags allocates soldierArray with this length, appendActor increases
	 * it and the delNpc branch for soldiers lowers it.
	 */
	public static int mode = 0;
	/**
	 * Count of roles; resetFlags allocates roles with this length, appendTkActor increases it and
	 * the delNpc branch for roles lowers it.
	 */
	public static int spriteCount = 0;
	/**
	 * Party order as rows {kind, index}; row 0 is the leader and each later row follows the row
	 * before it. Null means no party, and addToTeam, removeFromTeam and removeOrphanAction replace
	 * the whole array rather than editing it in place.
	 */
	public static int[][] actionPlan;
	/**
	 * Drives onHide: 0 leaves the leader alone, 1 reads input, and 2 slides the leader toward its
	 * target tile; moves set 2 and arrival sets 1 again.
	 */
	public static int controlMode = 0;
	/**
	 * Camera behaviour in update: 0 fixed, 1 follow a party row or soldier through focusIndex, 2
	 * follow followTarget, 3 pan through the queued viewPositions.
	 */
	private static int focusMode;
	/**
	 * NPC the camera tracks in focus mode 2; it may be a temporary NPC built only to mark a tile.
	 */
	private static NormalNpc followTarget;
	/**
	 * True when followTarget was built just to mark a tile, so update drops it once the camera has
	 * arrived.
	 */
	private boolean viewTargetIsNew;
	/**
	 * Script call paused until the camera reaches its target; update resumes it with
	 * setRunning(true) and clears the field.
	 */
	private static ApiCall apiRequest;
	/**
	 * With viewPlayer true this is an actionPlan row, otherwise a soldierArray index; focus mode 1
	 * reads it.
	 */
	private static int focusIndex = 0;
	private static boolean viewPlayer = true;
	/**
	 * Script loaded for the last tile object the leader stopped on; it is unlocked before a new
	 * one loads so only one such script is held.
	 */
	private static ApiCall lastNpc;
	/**
	 * Script of the last box touched by stepCursor, unlocked the same way before a new box script
	 * loads.
	 */
	private static ApiCall dialog;
	/**
	 * Holds controlMode across a script run; saveControlState fills it and restoreControlState
	 * puts it back.
	 */
	private static int savedControlMode;
	private static int savedFocusMode;
	/**
	 * Not read by the code shown here.
	 */
	private static int counter = 0;
	/**
	 * Sprite drawn in the lower left corner by render, loaded on first use.
	 */
	private static Sprite mainMapSprite;
	/**
	 * Sprite drawn in the lower right corner by render, loaded on first use.
	 */
	private static Sprite buySprite;
	/**
	 * Id of the box whose touch script last started, returned to scripts by getBoxId.
	 */
	private static int boxId = 0;
	/**
	 * Image cache of ObjectEntry records matched by name in loadImage and by object identity in
	 * removeImage.
	 */
	private static Vector actorList2 = new Vector();
	/**
	 * Set by the setControl API; when false, onHide in mode 1 skips input although the mode stays
	 * 1.
	 */
	private static boolean controlEnabled = true;
	/**
	 * True while some NPC may still have a look sprite to paint; onDrawLayer clears it after a
	 * pass that finds none.
	 */
	private static boolean lookChanged;
	/**
	 * Cleared by stepCursor after bumping a box or an NPC, which blocks the encounter check on
	 * that step; reset to true whenever a step ends with no encounter.
	 */
	private static boolean canMove = true;
	/**
	 * Script tiles from addScriptTile; stopping on one runs the script named in its entry.
	 */
	private static Vector overlayList = new Vector();
	/**
	 * Created on the first addEntity call.
	 */
	private static EmptyHolder cursorEffect;
	/**
	 * The move methods call stepCursor after a blocked step only while this equals 2; it starts at
	 * 2.
	 */
	private static int direction = 2;
	/**
	 * Ring buffer of 20 view positions in tiles for focus mode 3; viewWriteIndex counts writes and
	 * viewReadIndex counts reads, both taken modulo the length, so more than 20 unread entries
	 * overwrite the oldest.
	 */
	private int[][] viewPositions = new int[20][2];
	private int viewReadIndex;
	private int viewWriteIndex;
	/**
	 * Set by the setPlayerSpeed API in thousandths of a pixel.
	 */
	public static int playerSpeed = 6000;
	public static int playerSpeedY = 6000;
	/**
	 * Plan kind and index of a fallen role found under the leader; onAction with action 0 adds
	 * that unit to the team.
	 */
	private int towType = 0;
	private int towIndex = 0;
	/**
	 * Map names from column 1 of the enemy layout table; random encounters run only while the
	 * current map's name is in this list.
	 */
	private String[] encounterMaps;
	/**
	 * True while a popup waits for an answer; onHide then does nothing, and onAction clears it.
	 */
	private boolean suspended;
	/**
	 * Counts finished leader steps; the encounter check compares it with idleTimer and sets it
	 * back to 0 when a battle starts.
	 */
	private static int tickCount = 0;
	/**
	 * Together with syncTick this makes the encounter check alternate: on one step the tick is
	 * captured and nothing happens, on the next tickCount differs, the check runs and the flag is
	 * set again. With ticks 5, 6, 7, 8 the check runs at 6 and 8.
	 */
	private boolean syncPending = true;
	private int syncTick;
	/**
	 * Set when the leader stops on a fallen role; render then counts frames in moveState and shows
	 * the popup on the fourth call, because moveState++ > 2 is first true when moveState is 3.
	 */
	private boolean pendingMove = false;
	private byte moveState = 0;
	/**
	 * Last name given to the loadMap API, with a leading "/map" removed.
	 */
	public static String mapName;
	/**
	 * Rows {plan slot, kind, index} stored by removeTeam so addTeam can put the same unit back.
	 */
	public static int[][] teamTable;
	/**
	 * Frames left for the map name banner; render counts it down by one per frame, so showMapName
	 * with 50 shows the name for 50 frames.
	 */
	public int mapNameId = 0;
	private String mapNameText;
	private static Npc shieldMarker;
	private static Image shieldImage;
	private static Sprite shieldSprite;
	/**
	 * Reset to 0 on each loadMap.
	 */
	private static int carCount = 0;
	/**
	 * Flipped by key flag 4 in handleInput; becoming true makes every unit leave its vehicle,
	 * becoming false boards every walking soldier.
	 */
	private boolean autoMode = true;
	/**
	 * Map on which the rectangle from moveStart to moveEnd spawns background effects while the
	 * leader stands inside it.
	 */
	public String blowMapName;
	/**
	 * True while the leader's tile lies inside that rectangle; update spawns effects only then.
	 */
	private boolean moving = false;
	/**
	 * Tile corners of the effect rectangle; min and max are taken before use, so either corner may
	 * be the larger one.
	 */
	public short moveStartX;
	public short moveStartY;
	public short moveEndX;
	public short moveEndY;
	/**
	 * Image and sprite prototype for the spawned effects, loaded by loadResources, which therefore
	 * has to run before moving can become true.
	 */
	private Image backImage;
	private Sprite backgroundSprite;
	/**
	 * An effect spawns whenever moveCounter is a multiple of moveStep, so with 2 one spawns every
	 * second update; the counter goes back to 0 once it passes 100 on a spawn update.
	 */
	private byte moveCounter = 0;
	private byte moveStep = 2;
	private Vector moveEffects = new Vector();
	/**
	 * Encounters need this, a matching map name and the conditions in onHide.
	 */
	private boolean encountersEnabled = true;
	/**
	 * Particles spawn when timerCounter passes nextSpawnDelay; the delay is then drawn again
	 * between spawnDelayMin and spawnDelayMax, which the addThree API sets.
	 */
	private static int timerCounter = 0;
	private static short spawnDelayMin;
	private static short spawnDelayMax;
	private static int nextSpawnDelay = 10;
	/**
	 * Particle prototype from addThree, cloned for each particle and released by reset.
	 */
	private static Sprite mainSprite;
	/**
	 * Turns particle spawning on; set by addThree, cleared by reset.
	 */
	private static boolean running;
	/**
	 * Sign multiplied into particle velocities; addThree sets the vertical one from its argument
	 * and the horizontal one at random.
	 */
	private static byte randomDirX = 1;
	private static byte randomDirY = 1;
	/**
	 * True hides the shield overlays; random encounters also require it, so shown shields prevent
	 * battles.
	 */
	public static boolean shieldOff = true;
	/**
	 * Random encounters require it; addEntity kind 2 clears it, loadMap sets it and the touchEnemy
	 * API assigns it.
	 */
	public static boolean touchEnabled = true;
	/**
	 * Step threshold for an encounter, drawn again between 6 and 50 on every sixth step.
	 */
	private int idleTimer = 99;
	public static boolean busy = false;
	/**
	 * When true, the next update snaps every follower onto the unit ahead, refills hit points and
	 * clears the flag.
	 */
	public static boolean frozen = false;
	/**
	 * When true, update skips the loop that walks followers in plan order.
	 */
	public static boolean teamStopped = false;
	/**
	 * True while blastList holds sprites; onDrawLayer skips that list otherwise.
	 */
	private static boolean blastActive = false;
	/**
	 * Map names from api1_setMapNameId; getMapID returns the position of the current map here or
	 * -1.
	 */
	private static String[] mapNameParts;
	/**
	 * Set by resetFlags and cleared by the popup and the menu key.
	 */
	public boolean paused;

	public MapApiHandler() {
		instance = this;
		if (encounterMaps == null) {
			// The enemy layout table is loaded once into a static field of BattleScene, so later
			// instances and battles reuse it.
			if (BattleScene.enemyLayoutDb == null) {
				try {
					BattleScene.enemyLayoutDb = DataTable.load("/data/EnemyLayout.db");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			encounterMaps = (String[]) BattleScene.enemyLayoutDb.getColumn(1);
		}
	}

	public final void loadMap(String mapName) {
		System.out.println("initBGX :" + mapName);
		// The previous map and the shared tile cache are released before loading so the old map's
		// tiles are not kept alongside the new ones.
		if (camera != null) {
			camera.release();
			TileMap.cache = null;
			camera = null;
		}
		// The loader receives this handler twice; the view is then sized to the screen and
		// allItems rebuilt for the new map.
		camera = ResourceLoader.loadTileMap(mapName, this, this);
		camera.setViewSize(Screen2.screenWidth, Screen2.screenHeight);
		resetNpcArray();
		carCount = 0;
	}

	/**
	 * Undoes saveControlState; calls should pair, because a second save before a restore
	 * overwrites the values held from the first.
	 */
	public static void restoreControlState() {
		controlMode = savedControlMode;
		focusMode = savedFocusMode;
	}

	/**
	 * Stores and zeroes both modes, so input and camera following stop while a script runs until
	 * restoreControlState or setControl resumes them.
	 */
	public static void saveControlState() {
		savedControlMode = controlMode;
		controlMode = 0;
		savedFocusMode = focusMode;
		focusMode = 0;
	}

	/**
	 * Starts a camera mode; with wait the calling script is paused and kept in apiRequest, and
	 * update resumes it once the camera reaches its target, otherwise nothing waits.
	 */
	private static void startViewFocus(boolean wait, int mode, ApiCall request) {
		focusMode = mode;
		if (wait) {
			apiRequest = request;
			request.setRunning(false);
		} else {
			apiRequest = null;
		}
	}

	/**
	 * Appends and rebuilds allItems at once so the NPC is painted on the next frame.
	 */
	public static void addNpc(NormalNpc npcItem) {
		npcs.addElement(npcItem);
		resetNpcArray();
	}

	/**
	 * Removes every NPC with the id, walking backwards so removals do not skip entries; allItems
	 * is not rebuilt here, so callers follow with resetNpcArray as delNpc does.
	 */
	private static void removeNpc(int id) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc entry = (NormalNpc) npcs.elementAt(i);
			if (entry.id == id) {
				npcs.removeElementAt(i);
			}
		}
	}

	/**
	 * Returns the most recently added NPC with the id, or null when none has it.
	 */
	public static NormalNpc findNpc(int id) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc entry = (NormalNpc) npcs.elementAt(i);
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Appends a box and rebuilds allItems so it is drawn and blocks its tile at once.
	 */
	public static void addBox(BoxActor actorItem) {
		actorList.addElement(actorItem);
		resetNpcArray();
	}

	/**
	 * Removes only the newest box with the id, because of the break, then rebuilds allItems.
	 */
	private static void removeRock(int id) {
		for (int i = actorList.size() - 1; i >= 0; i--) {
			BoxActor entry = (BoxActor) actorList.elementAt(i);
			if (entry.id == id) {
				actorList.removeElementAt(i);
				break;
			}
		}
		resetNpcArray();
	}

	/**
	 * Newest box with the id, or null; openBox and closeBox only log a miss.
	 */
	private static BoxActor findBox(int id) {
		for (int i = actorList.size() - 1; i >= 0; i--) {
			BoxActor entry = (BoxActor) actorList.elementAt(i);
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Appends an enemy and rebuilds allItems.
	 */
	public static void addEnemy(EnemyNpc enemyItem) {
		enemyList.addElement(enemyItem);
		resetNpcArray();
	}

	/**
	 * Allocates a new array sized to all six sources and copies them in fixed order; with 3 NPCs,
	 * 2 boxes, 1 enemy, 0 extras, 2 soldiers and 1 role it has 9 slots, soldiers at 6 and 7 and
	 * the role at 8. Null slots in roles or soldierArray are copied as null, and onDrawLayer skips
	 * them.
	 */
	public static void resetNpcArray() {
		int npcCount = npcs.size();
		int effectCount = actorList.size();
		int enemyCount = enemyList.size();
		int extraCount = extraItems.size();
		int soldierCount = soldierArray != null ? soldierArray.length : 0;
		int roleCount = roles != null ? roles.length : 0;
		allItems = new Actor2[npcCount + 0 + effectCount + enemyCount + extraCount + soldierCount + roleCount];
		for (int i = 0; i < npcCount; i++) {
			allItems[i] = (Actor2) npcs.elementAt(i);
		}
		for (int i = 0; i < effectCount; i++) {
			allItems[i + npcCount] = (Actor2) actorList.elementAt(i);
		}
		for (int i = 0; i < enemyCount; i++) {
			allItems[i + npcCount + effectCount] = (Actor2) enemyList.elementAt(i);
		}
		for (int i = 0; i < extraCount; i++) {
			allItems[i + npcCount + effectCount + enemyCount] = (Actor2) extraItems.elementAt(i);
		}
		for (int i = 0; i < soldierCount; i++) {
			allItems[i + npcCount + effectCount + enemyCount + extraCount] = soldierArray[i];
		}
		for (int i = 0; i < roleCount; i++) {
			allItems[i + npcCount + effectCount + enemyCount + extraCount + soldierCount] = roles[i];
		}
	}

	/**
	 * Resets the screen's counters and camera mode; when mode or spriteCount is positive it
	 * allocates fresh null-filled party arrays of that length, so earlier units are dropped, and
	 * it clears actionPlan and the view queue storage.
	 */
	public final void resetFlags(boolean isNew) {
		progress = 0;
		redraw = true;
		paused = true;
		active = true;
		focusMode = 0;
		if (mode > 0) {
			soldierArray = new Block[mode];
		}
		if (spriteCount > 0) {
			roles = new BattleUnit[spriteCount];
		}
		viewPositions = new int[20][2];
		actionPlan = null;
	}

	/**
	 * Removes every script tile with the name; going backwards keeps indices valid while removing.
	 */
	private static void removeScriptTile(String name) {
		for (int i = overlayList.size() - 1; i >= 0; i--) {
			ObjectEntry entry = (ObjectEntry) overlayList.elementAt(i);
			if (entry.name.equals(name)) {
				overlayList.removeElementAt(i);
			}
		}
	}

	/**
	 * Removes only the first cache entry holding this very Image object, compared by reference
	 * rather than by name.
	 */
	public static void removeImage(Image image) {
		for (int i = 0, size = actorList2.size(); i < size; i++) {
			ObjectEntry entry = (ObjectEntry) actorList2.elementAt(i);
			if (entry.image == image) {
				actorList2.removeElementAt(i);
				break;
			}
		}
	}

	/**
	 * Returns a cached image by name or loads it and adds a new entry; a name that is cached is
	 * found again by the loop, so the logged branch is reached only if the two scans disagree.
	 */
	public static Image loadImage(String imageName) {
		System.out.println("imageName =" + imageName);
		if (hasImage(imageName)) {
			for (int i = actorList2.size() - 1; i >= 0; i--) {
				ObjectEntry entry = (ObjectEntry) actorList2.elementAt(i);
				if (entry.name.equals(imageName)) {
					return entry.image;
				}
			}
			Log.log("getNpcImage wrong:" + imageName);
			return null;
		}
		ObjectEntry entry = new ObjectEntry();
		entry.name = imageName;
		entry.image = ResourceLoader.loadImage(entry.image, imageName);
		actorList2.addElement(entry);
		return entry.image;
	}

	/**
	 * Linear scan of the image cache by name, from the newest entry.
	 */
	private static boolean hasImage(String imageName) {
		for (int i = actorList2.size() - 1; i >= 0; i--) {
			ObjectEntry entry = (ObjectEntry) actorList2.elementAt(i);
			if (entry.name.equals(imageName)) {
				return true;
			}
		}
		return false;
	}

	public final void render(Graphics graphics) {
		// Shake offset applies to the map and focusItem only; resetShake before the interface
		// parts keeps banners and corner sprites still.
		Screen2.applyShake(graphics);
		if (camera != null) {
			camera.paint(graphics);
		}
		// drawn once on top of the map, then cleared
		if (focusItem != null) {
			focusItem.paint(graphics, focusItem.getPixelX() - camera.viewX, focusItem.getPixelY() - camera.viewY);
			focusItem = null;
		}
		Screen2.resetShake(graphics);
		if (suspended) {
			// Popup appears on the fourth render after the stop; clearing pendingMove and
			// moveState makes it show once per stop, and paused is cleared with it.
			if (pendingMove && moveState++ > 2) {
				BeginMidlet.getInstance().showPopup("\u7275\u5f15,\u4e0d\u7275\u5f15", true, 0);
				paused = false;
				pendingMove = false;
				moveState = 0;
			}
		}
		// Map name banner: the box is font height plus 6 pixels tall and 40 pixels narrower than
		// the screen, and the text is centred at the top with anchor 17, which is Graphics.HCENTER
		// combined with Graphics.TOP.
		if (mapNameId > 0) {
			int boxHeight = Screen2.font.getHeight() + 6;
			ShopScreen.drawFramedBox(graphics, ShopScreen.dialogBackground, 20, 5, Screen2.screenWidth - 40, boxHeight, true,
					ShopScreen.borderColor);
			graphics.setColor(16776960);
			graphics.drawString(mapNameText, Screen2.screenWidth / 2, 10, 17);
			mapNameId--;
		}
		// Effects are drawn only on the blow map; ones that leave the view are dropped without
		// drawing, and finished ones are dropped after their last frame is drawn.
		if ((blowMapName != null) && (camera.mapName.equals(blowMapName))) {
			for (int i = moveEffects.size() - 1; i >= 0; i--) {
				Sprite effect = (Sprite) moveEffects.elementAt(i);
				if (isOutOfView(effect.getX(), effect.getY())) {
					moveEffects.removeElementAt(i);
				} else {
					effect.drawAt(graphics, effect.getX() - camera.viewX, effect.getY() - camera.viewY);
					if (effect.isFinished()) {
						moveEffects.removeElementAt(i);
					} else {
						effect.nextFrame();
					}
				}
			}
		}
		// Corner sprites are hidden while a MenuScreen is the top layer, and each is loaded on the
		// first frame it is needed.
		if (!(Screen2.getTopLayer() instanceof MenuScreen)) {
			if (mainMapSprite == null) {
				mainMapSprite = ResourceLoader.loadSprite("/role/mainMapKsp.sprite", "/role/mainMapKsp.png");
			}
			mainMapSprite.drawAt(graphics, 2, Screen2.screenHeight);
			mainMapSprite.nextFrame();
			if (buySprite == null) {
				buySprite = ResourceLoader.loadSprite("/role/buy.sprite", "/role/buy.png");
			}
			buySprite.drawAt(graphics, Screen2.screenWidth, Screen2.screenHeight);
			buySprite.nextFrame();
		}
	}

	/**
	 * Takes world pixels; the right margin of 24 and bottom margin of 48 keep bottom-anchored
	 * sprites drawn while partly on screen. With viewX 100 and a 240 wide screen, x from 100 to
	 * 364 counts as visible.
	 */
	private static boolean isOutOfView(int x, int y) {
		if ((x >= camera.viewX) && (x <= camera.viewX + Screen2.screenWidth + 24) && (y >= camera.viewY)
				&& (y <= camera.viewY + Screen2.screenHeight + 48)) {
			return false;
		}
		return true;
	}

	// x is the horizontal centre and y the bottom edge of the box
	private static boolean isBoxOutOfView(int x, int y, int width, int height) {
		// A sprite 32 wide at x 90 spans 74 to 106, so with viewX 100 its right half reaches the
		// view and it counts as visible; the bottom must be at or below viewY and the top within
		// the screen plus 24.
		if ((x + width / 2 >= camera.viewX) && (x - width / 2 <= camera.viewX + Screen2.screenWidth + 24)
				&& (y >= camera.viewY) && (y - height <= camera.viewY + Screen2.screenHeight + 24)) {
			return false;
		}
		return true;
	}

	public final void update() {
		// Row 0 is the leader, which onHide moves, so this loop starts at 1; each walking follower
		// steps with its row index so stepWalker can hand its tile to the next row, and an idle
		// one is stopped.
		if (!teamStopped) {
			for (int i = 1; (actionPlan != null) && (i < actionPlan.length); i++) {
				int kind = actionPlan[i][0];
				int target = actionPlan[i][1];
				switch (kind) {
					case 0 :
						if ((roles[target] != null) && (roles[target].isWalking())) {
							stepWalker(roles[target], i);
						} else if ((roles[target] != null) && (!roles[target].isWalking())) {
							roles[target].stop();
						}
						break;
					case 1 :
						if ((soldierArray[target] != null) && (soldierArray[target].isWalking())) {
							stepWalker(soldierArray[target], i);
						} else if ((soldierArray[target] != null) && (!soldierArray[target].isWalking())) {
							soldierArray[target].stop();
						}
						break;
					default :
						break;
				}
			}
		}

		int x;
		// Follow a unit: the waiting script resumes once the unit is near the screen centre,
		// otherwise the camera scrolls toward centring it and resumes the script when the clamped
		// target is reached.
		if (focusMode == 1) {
			if (cursor != null) {
				x = 0;
				int y = 0;
				// viewPlayer selects the meaning of focusIndex: a plan row to look up, or a direct
				// soldierArray index.
				if (viewPlayer) {
					int kind = actionPlan[focusIndex][0];
					int target = actionPlan[focusIndex][1];
					if (kind == 0) {
						x = roles[target].getPixelX();
						y = roles[target].getPixelY();
					} else if (kind == 1) {
						x = soldierArray[target].getPixelX();
						y = soldierArray[target].getPixelY();
					}
				} else {
					x = soldierArray[focusIndex].getPixelX();
					y = soldierArray[focusIndex].getPixelY();
				}
				// Near-centre window: x between viewX + width/2 - 12 and + 36, y within 36 of
				// viewY + height/2. On a 240 by 320 screen at view (0, 0), x must lie in 108..156
				// and y in 124..196.
				if ((camera != null) && (x > camera.viewX + Screen2.screenWidth / 2 + 12 - 24)
						&& (x < camera.viewX + Screen2.screenWidth / 2 + 12 + 24)
						&& (y > camera.viewY + Screen2.screenHeight / 2 - 24 - 12)
						&& (y < camera.viewY + Screen2.screenHeight / 2 + 24 + 12)) {
					if (apiRequest != null) {
						apiRequest.setRunning(true);
						apiRequest = null;
					}
				} else {
					int[] pos = clampCamera(x - Screen2.screenWidth / 2, y - Screen2.screenHeight / 2);
					x = pos[0];
					y = pos[1];
					x = Math.max(x, 0);
					y = Math.max(y, 0);
					if ((camera.viewX == x) && (camera.viewY == y) && (apiRequest != null)) {
						apiRequest.setRunning(true);
						apiRequest = null;
					}
				}
			}
		} else if (focusMode == 2) {
			// Follow an NPC: scroll toward centring it, resume the waiting script once the clamped
			// target is reached, and drop a temporary marker NPC there.
			if (followTarget != null) {
				int[] pos = clampCamera(followTarget.getPixelX() - Screen2.screenWidth / 2,
						followTarget.getPixelY() - Screen2.screenHeight / 2);
				x = pos[0];
				int y = pos[1];
				if ((camera.viewX == x) && (camera.viewY == y)) {
					if (apiRequest != null) {
						apiRequest.setRunning(true);
						apiRequest = null;
					}
					if (viewTargetIsNew) {
						followTarget = null;
					}
				}
			}
		} else if (focusMode == 3) {
			// Pan through queued tile positions; the head entry is read without being consumed
			// until the camera counts as arrived.
			int[] pos = null;
			if (viewReadIndex < viewWriteIndex) {
				pos = viewPositions[(viewReadIndex % viewPositions.length)];
			}
			if (pos != null) {
				// Queued positions are view corners in tiles, so multiplying by 24 gives pixels:
				// tile (10, 3) targets view (240, 72).
				x = pos[0] * 24;
				int y = pos[1] * 24;
				int[] clamped = clampCamera(x, y);
				x = clamped[0];
				y = clamped[1];
				boolean reached;
				// An axis whose target lies past the map edge can never match after clamping, so a
				// target beyond the last rows or columns or a negative tile also counts as
				// reached; when X already matches, Y may be matched or unreachable, otherwise Y
				// must match and X must be unreachable.
				if (camera.viewX == x) {
					reached = (camera.viewY == y) || (pos[1] + camera.getViewHeight() / 24 >= camera.getRows())
							|| (pos[0] < 0);
				} else {
					reached = (camera.viewY == y)
							&& ((pos[0] + camera.getViewWidth() / 24 >= camera.getColumns()) || (pos[1] < 0));
				}
				// Arrival consumes the head entry by advancing viewReadIndex; the next update
				// starts on the following one.
				if (reached) {
					pos = null;
					if (viewReadIndex < viewWriteIndex) {
						pos = viewPositions[(viewReadIndex % viewPositions.length)];
						viewReadIndex += 1;
					}
				}
			} else {
				// Queue empty: focus mode and both indices go back to 0 and scripts halted by
				// setFocusToSite run again.
				x = 0;
				focusMode = x;
				viewReadIndex = 0;
				viewWriteIndex = x;
				ApiCall.halted = false;
			}
		}
		// Every live role and soldier is stepped here with an index equal to the plan length, so
		// no waypoint is passed on; party members therefore pass through stepWalker here as well
		// as in the loop above.
		for (int i = 0; (roles != null) && (i < roles.length); i++) {
			if ((roles[i] != null) && (!roles[i].dead)) {
				stepWalker(roles[i], actionPlan.length);
			}
		}
		for (int i = 0; (soldierArray != null) && (i < soldierArray.length); i++) {
			if ((soldierArray[i] != null) && (!soldierArray[i].dead)) {
				stepWalker(soldierArray[i], actionPlan.length);
			}
		}
		// frozen requests a single snap: followers jump onto the unit ahead and hit points refill
		// before the flag clears.
		if (frozen) {
			linkSteps();
			updateSprites();
			frozen = false;
		}
		if (camera != null) {
			camera.updateTiles();
		}
		// Marks whether the leader's tile lies inside the effect rectangle, inclusive on all
		// sides.
		if ((blowMapName != null) && (camera.mapName.equals(blowMapName))) {
			int actorX = cursor.getTileX();
			int actorY = cursor.getTileY();
			if ((actorX <= Math.max(moveStartX, moveEndX)) && (actorX >= Math.min(moveStartX, moveEndX))
					&& (actorY <= Math.max(moveStartY, moveEndY)) && (actorY >= Math.min(moveStartY, moveEndY))) {
				moving = true;
			} else {
				moving = false;
			}
		}
		if (moving) {
			moveCounter = (byte) (moveCounter + 1);
			if (moveCounter % moveStep == 0) {
				// Spawn position is a random tile in the rectangle, placed at the tile's bottom
				// centre: tile (3, 5) gives pixel (84, 144).
				int tx = moveStartX <= moveEndX ? GameUtil.randomRangeAbs(moveStartX, moveEndX)
						: GameUtil.randomRangeAbs(moveEndX, moveStartX);
				int ty = moveStartY <= moveEndY ? GameUtil.randomRangeAbs(moveStartY, moveEndY)
						: GameUtil.randomRangeAbs(moveEndY, moveStartY);
				Sprite effect = new Sprite(backgroundSprite);
				effect.setPosition(tx * 24 + 12, (ty + 1) * 24);
				effect.setFrame(0);
				moveEffects.addElement(effect);
				if (moveCounter > 100) {
					moveCounter = 0;
				}
			}
		}

		// Particle weather: after nextSpawnDelay updates, a batch of one to three clones of the
		// prototype is created with horizontal speed 1 to 5 and vertical speed 4 to 10 times the
		// direction signs, each starting at a random frame.
		if (running) {
			Sprite proto = mainSprite;
			timerCounter += 1;
			if (timerCounter > nextSpawnDelay) {
				nextSpawnDelay = GameUtil.randomRangeAbs(spawnDelayMin, spawnDelayMax);
				timerCounter = 0;
				if (particles == null) {
					particles = new Vector();
				}
				int count = GameUtil.randomRangeAbs(1, 3);
				for (int k = 0; k < count; k++) {
					Sprite s = ResourceLoader.cloneSprite(proto);
					Particle a = new Particle();
					a.sprite = s;
					short vx = (short) GameUtil.randomRangeAbs(1, 5);
					short vy = (short) GameUtil.randomRangeAbs(4, 10);
					a.velocityX = ((short) (vx * randomDirX));
					a.setFrame(GameUtil.randomBelow(s.getActionCount()));
					a.velocityY = ((short) (vy * randomDirY));
					int ax;
					int ay;
					// particles in the middle start at the top or bottom edge, the rest anywhere on a side
					if (((ax = GameUtil.randomRangeAbs(0, Screen2.screenWidth)) > 10)
							&& (ax < Screen2.screenWidth - 10)) {
						// Particles starting between the two 10 pixel side strips begin at the top
						// edge when falling down and at the bottom edge when rising.
						ay = randomDirY > 0 ? 0 : Screen2.screenHeight;
					} else {
						ay = GameUtil.randomRangeAbs(0, Screen2.screenHeight);
					}
					a.setPixelPosition(ax, ay);
					particles.addElement(a);
				}
			}
		}
	}

	/**
	 * Clamps the target to the map, scrolls at most speed/1000 pixels per axis, and returns the
	 * clamped target so callers compare it with viewX and viewY to detect arrival. On a 40 column
	 * map and 240 wide screen the largest X is 720; a target of 800 becomes 720, and from viewX
	 * 700 the view moves min(12, 20) = 12 to 712.
	 */
	private static int[] clampCamera(int targetX, int targetY) {
		int[] result = new int[2];
		targetX = Math.min(targetX, camera.getColumns() * 24 - Screen2.screenWidth);
		targetY = Math.min(targetY, camera.getRows() * 24 - Screen2.screenHeight);
		// The max runs after the min, so on a map narrower than the screen the target becomes 0.
		targetX = Math.max(targetX, 0);
		targetY = Math.max(targetY, 0);
		if (camera.viewY < targetY) {
			camera.scrollBy(0, Math.min(cameraSpeedY / 1000, targetY - camera.viewY));
		} else if (camera.viewY > targetY) {
			camera.scrollBy(0, Math.max(-cameraSpeedY / 1000, targetY - camera.viewY));
		}
		if (camera.viewX < targetX) {
			camera.scrollBy(Math.min(cameraSpeed / 1000, targetX - camera.viewX), 0);
		} else if (camera.viewX > targetX) {
			camera.scrollBy(Math.max(-cameraSpeed / 1000, targetX - camera.viewX), 0);
		}
		result[0] = targetX;
		result[1] = targetY;
		return result;
	}

	/**
	 * Left step: a passable tile starts a slide in controlMode 2 facing frame 5; an NPC or box
	 * there makes the leader face it and stop, possibly touching it through stepCursor; a blocked
	 * map tile makes it try to slip past the corner downward, then upward, before stopping.
	 */
	private void moveLeft() {
		int targetX = cursor.getTileX() - 1;
		int targetY = cursor.getTileY();
		if (isPassable(targetX, targetY)) {
			cursor.setTileTarget(targetX, targetY);
			cursor.setFrame(5);
			controlMode = 2;
			return;
		}
		if ((!isFreeOfWalls(targetX, targetY)) || (!isFreeOfTriggers(targetX, targetY))) {
			cursor.setFrame(5);
			cursor.stop();
			if (direction == 2) {
				stepCursor();
			}
			return;
		}
		// Both the diagonal tile and the tile straight below must be free; moveDown then finds its
		// first tile passable and steps at once, so the retry does not recurse further.
		if ((isPassable(targetX, targetY + 1)) && (isPassable(targetX + 1, targetY + 1))) {
			moveDown();
			return;
		}
		if ((isPassable(targetX, targetY - 1)) && (isPassable(targetX + 1, targetY - 1))) {
			moveUp();
			return;
		}
		cursor.setFrame(5);
		cursor.stop();
		if (direction == 2) {
			stepCursor();
		}
	}


	/**
	 * Linear search returning the position of dbId in ids, or -1 with a console line when absent.
	 */
	private static int findIndex(int dbId, int[] ids) {
		int i = 0;
		for (i=0; i< ids.length; i++) {
			if (dbId==ids[i]) {
				return i;
			}
		}
		System.out.println("没有找到该dbid=" + dbId);
		return -1;
	}

	/**
	 * Same layout as resetNpcArray but without the enemy list, so hideEnemy stops enemies being
	 * drawn until showEnemy rebuilds with resetNpcArray; with 3 NPCs, 2 boxes, 0 extras and 2
	 * soldiers the soldiers sit at 5 and 6.
	 */
	private static void rebuildItemList() {
		int npcCount = 0;
		int actorCount = 0;

		int extraCount = 0;
		int soldierCount = 0;
		int roleCount = 0;

		npcCount = npcs.size();
		actorCount = actorList.size();

		extraCount = extraItems.size();
		if (soldierArray != null) {
			soldierCount = soldierArray.length;
		}
		if (roles != null) {
			roleCount = roles.length;
		}
		allItems = new Actor2[npcCount + 0 + actorCount + extraCount + soldierCount
				+ roleCount];
		for (int k = 0; k < npcCount; k++) {
			allItems[k] = (Actor2) npcs.elementAt(k);
		}

		for (int k = 0; k < actorCount; k++) {
			allItems[k + npcCount] = (Actor2) actorList.elementAt(k);
		}

		for (int k = 0; k < extraCount; k++) {
			allItems[k + npcCount + actorCount] = (Actor2) extraItems.elementAt(k);
		}

		for (int k = 0; k < soldierCount; k++) {
			allItems[k + npcCount + actorCount + extraCount] = soldierArray[k];
		}
		for (int k = 0; k < roleCount; k++) {
			allItems[k + npcCount + actorCount + extraCount + soldierCount] = roles[k];
		}
	}


	/**
	 * Only sortKey 0 compares, by pixel Y; onDrawLayer passes descending false, so units with a
	 * smaller Y come first and units lower on screen are painted later, overlapping those behind
	 * them. Equal Y or other keys give 0.
	 */
	public final int compareItems(Object itemA, Object itemB, int sortKey,
			boolean descending) {
		if (sortKey == 0) {
			Actor2 actorA = (Actor2) itemA;
			Actor2 actorB = (Actor2) itemB;
			if (actorA.getPixelY() < actorB.getPixelY()) {
				return descending ? 1 : -1;
			} else if (actorA.getPixelY() > actorB.getPixelY()) {
				return descending ? -1 : 1;
			}
		}

		return 0;
	}

	private static void clearLists() {
		// Empties the per-map lists and sprite cache; roles, soldierArray, actionPlan, particles
		// and blastList are left alone, so the party carries over into the next map.
		actorList2.removeAllElements();
		if (ResourceLoader.spriteCache != null) {
			ResourceLoader.spriteCache.clear();
		}
		npcs.removeAllElements();
		arrowList.removeAllElements();
		queueList.removeAllElements();
		actorList.removeAllElements();
		enemyList.removeAllElements();
		extraItems.removeAllElements();
		links.removeAllElements();
		overlayList.removeAllElements();
		if (allItems != null) {
			for (int i = 0; i < allItems.length; i++) {
				allItems[i] = null;
			}
			allItems = null;
		}
		lastNpc = null;
		dialog = null;
	}

	/**
	 * Full teardown used by clearMemory: control off, map released, per-map lists cleared, camera
	 * target dropped and particle spawning stopped with its prototype released.
	 */
	public static void reset() {
		controlMode = 0;
		
		if (camera != null) {
			camera.release();
		}
		camera = null;
		allItems = null;

		clearLists();

		followTarget = null;
		if (mainSprite != null) {
			mainSprite.release();
			mainSprite = null;
		}
		running = false;
	}

	/**
	 * Drops the party: every plan row and unit slot is nulled, the counts go to 0 and
	 * Bonuses.reset is called.
	 */
	public static void clearArrays() {
		if (actionPlan != null) {
			for (int i = 0; i < actionPlan.length; i++) {
				actionPlan[i] = null;
			}
		}
		actionPlan = null;
		if (soldierArray != null) {
			for (int i = 0; i < soldierArray.length; i++) {
				soldierArray[i] = null;
			}
		}
		soldierArray = null;
		if (roles != null) {
			for (int i = 0; i < roles.length; i++) {
				roles[i] = null;
			}
		}
		roles = null;
		mode = 0;
		spriteCount = 0;
		Bonuses.reset();
	}

	public final void onShow() {
		// progress counts onShow calls and resetFlags sets it back to 0; from the call where it is
		// at least 20 the state becomes 1 and the screen inactive.
		if (progress != 1 && progress != 2 && progress != 3 && progress >= 20) {
			state = 1;
			active = false;
		}
		progress++;
	}


	/**
	 * Refills hit points for the party: a soldier row refills that soldier, a role row refills the
	 * soldier riding it, and an empty role is left as it is.
	 */
	private static void updateSprites() {
		int j = 0;
		for (int i = 0; i < actionPlan.length; i++) {
			j = actionPlan[i][1];
			switch (actionPlan[i][0]) {
			case 0:
				if (roles[j].soldierIndex != -1) {
					soldierArray[roles[j].soldierIndex].currentHp = soldierArray[roles[j].soldierIndex]
							.getMaxHp();
				}
				break;
			case 1:
				soldierArray[j].currentHp = soldierArray[j].getMaxHp();
				break;
			}
		}
	}


	/**
	 * For each role in the plan, pieces of kinds 5 to 8 copy one value from their current row back
	 * into mapCounters, chosen by mask: kinds 5 to 7 take index 2 for mask 1 and index 1 for mask
	 * 2, kind 8 takes index 0, 2 or 3 for masks 0, 1 or 2. Soldier rows are left untouched.
	 */
	private static void applyStateMask(int mask) {
		ProgressState t;
		for (int i = 0; i < actionPlan.length; i++) {
			switch (actionPlan[i][0]) {
			case 0:
				int[] values;
				for (ProgressState part : roles[actionPlan[i][1]].equipSlots) {
					if (part == null) {
						continue;
					}
					t = part;
					values = part.getCurrentRow();
					switch (t.kind) {
					case 5:
					case 6:
					case 7:
						switch (mask) {
						case 1:
							t.mapCounters[2] = values[2];
							break;
						case 2:
							t.mapCounters[1] = values[1];
							break;
						}
						break;
					case 8:
						switch (mask) {
						case 0:
							t.mapCounters[0] = values[0];
							break;
						case 1:
							t.mapCounters[2] = values[2];
							break;
						case 2:
							t.mapCounters[3] = values[3];
							break;
						}
						break;

					}
				}
				break;
			case 1:

			}
		}
	}


	/**
	 * Position of name in mapNameParts or -1; the list must have been set by api1_setMapNameId
	 * first.
	 */
	private static int indexOfName(String name) {
		int i = -1;
		int length = mapNameParts.length;
		for (int j = 0; j < length; j++) {
			if (name.equals(mapNameParts[j])) {
				i = j;
				break;
			}
		}
		return i;

	}

	/**
	 * Stacks the party: each follower takes the pixel position, tile and speeds of the row ahead,
	 * so with plan {{1,0},{0,2}} role 2 moves onto soldier 0; a plan with fewer than two rows is
	 * left alone.
	 */
	public static void linkSteps() {
		if ((actionPlan == null) || !(actionPlan.length > 1))
			return;
		for (int i = 1; (actionPlan != null)&& (i < actionPlan.length); i++) {
			int stepType =  actionPlan[i][0];
			int last = actionPlan[i-1][0];
			int roleIdx =  actionPlan[i][1];
			int idx =  actionPlan[i - 1][1];
			NormalNpc role = last == 0 ? roles[idx]
					 : soldierArray[idx];

			switch (stepType) {
			case STEP_ALLY:
				roles[roleIdx].setPixelPosition(role.getPixelX(), role.getPixelY());
				roles[roleIdx].setGridPosition(role.getTileX(), role.getTileY());
				roles[roleIdx].setGridPosition(role.getTileX(), role.getTileY());
				roles[roleIdx].speedX = role.speedX;
				roles[roleIdx].speedY = role.speedY;
				break;
			case STEP_ENEMY:
				soldierArray[roleIdx].setPixelPosition(role.getPixelX(), role.getPixelY());
				soldierArray[roleIdx].setGridPosition(role.getTileX(), role.getTileY());
				soldierArray[roleIdx].speedX = role.speedX;
				soldierArray[roleIdx].speedY = role.speedY;
				break;
			}
		}
	}

	/**
	 * Single-tile step from one tile toward another, horizontal first: (3,4) to (2,4) gives "L1",
	 * (3,4) to (3,6) gives "D1", equal tiles give an empty string.
	 */
	private static String directionOf(int fromX, int fromY, int toX, int toY) {
		int horizontal = 0;
		int vertical = 0;
		horizontal = toX - fromX;
		vertical = toY - fromY;

		if (horizontal != 0) {
			return horizontal > 0 ? "R1" : "L1";
		} else if (vertical != 0) {
			return vertical > 0 ? "D1" : "U1";
		} else {
			return "";
		}
	}

	/**
	 * Shortens a route by one tile using only its final character, which must be a digit or
	 * Integer.valueOf throws NumberFormatException: "R3" gives "R2", "D2L1" loses its last token
	 * to give "D2", and two-character routes ending in 1 give an empty string.
	 */
	private static String decrementName(String s) {
		System.out.println(" oldS   " + s);

		StringBuffer sb = new StringBuffer(s);
		int i = s.length();
		int j = 0;
		if (i < 2) {
			return "";
		} else {
			j = Integer.valueOf(String.valueOf(sb.charAt(i - 1)));
			if (j > 1) {
				return new StringBuffer().append(sb.deleteCharAt(sb.length() - 1))
						.append(String.valueOf(j - 1)).toString();
			} else if (s.length() > 2) {
				sb.setLength(i - 2); // R101 → R1
				return sb.toString();
			} else {
				return "";
			}
		}
	}

	/**
	 * Walks the party along one route in single file: row 0 gets moveForward and the callback, and
	 * each later row gets one step onto the tile of the routed unit ahead plus that unit's route
	 * shortened by one tile. With the leader at (5,5) on "R3" and a follower at (4,5), the
	 * follower gets "R1R2" and ends at (7,5), one tile behind.
	 */
	private void playSteps(boolean isMoveLoop, String moveForward,
			int id, ApiCall callback) {
		int lastX = 0;
		int lastY = 0;
		int curX = 0;
		int curY = 0;
		int direction = 0;
		// Camera follow mode is switched on, so focusIndex decides which unit it tracks during the
		// walk.
		focusMode = 1;

		String[] moveSteps= new String[actionPlan.length];
		moveSteps[0] = moveForward;// 0是已经确定的

		for (int i = 0, length = actionPlan.length; i < length; i++) {
			if (actionPlan[i][0] == STEP_ALLY) {
				curX = (roles[actionPlan[i][1]]).getTileX();
				curY = (roles[actionPlan[i][1]]).getTileY();
				if (i != 0) {
					moveSteps[i] = new StringBuffer()
							.append(
									moveSteps[i - 1].length() > 2 ? directionOf(
											curX, curY, lastX, lastY)
											: "").append(
									decrementName(moveSteps[i - 1]))
							.toString(); // 移到下一个节点
				}
				// Only row 0 gets the callback, so the script resumes when the leader finishes; a
				// row whose route came out empty is skipped and lastX/lastY still refer to the
				// unit before it.
				if ((moveSteps[i] != null) && (moveSteps[i].length() > 0)) {
					(roles[actionPlan[i][1]]).setRoute(isMoveLoop,
							moveSteps[i], i == 0?callback:null);
				} else {
					continue;
				}
				// When id is not -1 it is stored in each routed unit's pendingMoveAction.
				if (id != -1) {
					(roles[actionPlan[i][1]]).pendingMoveAction = id;
				}
				lastX = curX;
				lastY = curY;
			} else if (actionPlan[i][0] == 1) {
				curX = soldierArray[actionPlan[i][1]].getTileX();
				curY = soldierArray[actionPlan[i][1]].getTileY();
				if (i != 0) {
					moveSteps[i] = new StringBuffer()
							.append(
									moveSteps[i - 1].length() > 2 ? directionOf(
											curX, curY, lastX, lastY)
											: "").append(
									decrementName(moveSteps[i - 1]))
							.toString(); // 移到下一个节点
					System.out
							.println("11" + " =" +(moveSteps[i - 1].length() > 2 ? directionOf(
											curX, curY, lastX, lastY)
											: ""));

				}
				if ((moveSteps[i] != null) && (moveSteps[i].length() > 0)) {
					(soldierArray[actionPlan[i][1]]).setRoute(isMoveLoop,
							moveSteps[i], i == 0?callback:null);
				} else {
					continue;
				}
				if (id != -1) {
					(soldierArray[actionPlan[i][1]]).pendingMoveAction = id;
				}
				lastX = curX;
				lastY = curY;
			}
		}
	}

	/**
	 * Loads the prototype used for the blow-map effects; must run before update spawns any.
	 */
	public final void loadResources() {
		backImage = ResourceLoader.loadImage(backImage, "/role/bz.png");
		backgroundSprite = ResourceLoader.createSprite("/role/bz.sprite", backImage);
	}

	// true while any unit in the plan still has a piece below MAX_LEVEL
	private static boolean hasPieceBelowMaxLevel() {
		// A role's check also covers the equipment of the soldier riding it, and the scan returns
		// true at the first piece whose row differs from MAX_LEVEL.
		for (int i = 0; i < actionPlan.length; i++) {
			switch (actionPlan[i][0]) {
			case 0: {
				ProgressState[] array = roles[actionPlan[i][1]].equipSlots;
				for (int j = 0; j < array.length; j++) {
					if ((array[j] != null) && (array[j].row != MAX_LEVEL)) {
						return true;
					}
				}
				int index = roles[actionPlan[i][1]].soldierIndex;
				if (index != -1) {
					ProgressState[] slots = soldierArray[index].equipment;
					for (int j = 0; j < slots.length; j++) {
						if ((slots[j] != null) && (slots[j].row != MAX_LEVEL)) {
							return true;
						}
					}
				}
				break;
			}
			case 1: {
				ProgressState[] array = soldierArray[actionPlan[i][1]].equipment;
				for (int j = 0; j < array.length; j++) {
					if ((array[j] != null) && (array[j].row != MAX_LEVEL)) {
						return true;
					}
				}
				break;
			}
			}
		}
		return false;
	}

	/**
	 * Applies shiftFramesOf to each party unit's equipment with gap, and for a role also to the
	 * riding soldier's equipment, flagging soldier equipment with isBlock true.
	 */
	private void shiftFrames(short frameGap) {
		for (int i = 0; i < actionPlan.length; i++) {
			switch (actionPlan[i][0]) {
			case 0:
				ProgressState[] array = roles[actionPlan[i][1]].equipSlots;
				shiftFramesOf(array, false, frameGap, roles[actionPlan[i][1]]);

				BattleUnit bu = roles[actionPlan[i][1]];
				int index = bu.soldierIndex;
				if (index != -1) {
					Block block = soldierArray[index];
					array = block.equipment;
					shiftFramesOf(array, true, frameGap, soldierArray[index]);

				}
				break;
			case 1:

				Block block = soldierArray[actionPlan[i][1]];
				array = block.equipment;
				shiftFramesOf(array, true, frameGap,
						soldierArray[actionPlan[i][1]]);

				break;
			}
		}
	}

	/**
	 * For each piece below MAX_LEVEL, the first moveTo is followed by a copy into temp and then a
	 * second moveTo with gap; Bonuses.applyEquipment receives the snapshot taken between the two
	 * calls. Null arrays and pieces at or above MAX_LEVEL are skipped.
	 */
	private static void shiftFramesOf(ProgressState[] parts, boolean isBlock, short gap, Bonuses role) {
		for (int j = 0; (parts != null) && (j < parts.length); j++) {
			if ((parts[j] != null) && (parts[j].row < MAX_LEVEL)) {
				parts[j].moveTo(true, (short) (parts[j].row + gap));
				ProgressState temp = new ProgressState();
				parts[j].copyTo(temp);
				parts[j].moveTo(false, gap);// 被移动
				
				Bonuses.applyEquipment(temp, false, isBlock, role, -1);
			}
		}
	}

	public static void saveSlot(String[][] slotNames, int id) {
		// With no names given, all three slots are read from storage, so id must be 0 to 2 in that
		// case.
		if (slotNames == null) {
			slotNames = new String[3][2];
			for (int i = 0; i < slotNames.length; i++) {
				slotNames[i] = GameSaveManager.loadNames(i);
			}
		}

		// Play time from ticks at 80 ms each: 45000 ticks give 3,600,000 ms, which is 1 hour and 0
		// minutes, written "1:0" since minutes are not padded.
		long millis = (Screen2.frameCount + Screen2.tickCount) * 80L;
		int hour = (int) (millis / (1000 * 3600));
		int minute = (int) ((millis % (1000 * 3600)) / (1000 * 60));

		slotNames[id][0] = "主角名       " + soldierArray[0].name;
		System.out.println(" hour =" + hour + "   minute=" + minute);
		slotNames[id][1] = hour
				+ ":" + minute + "  " + instance.mapNameText;
		// The slot is written as time, then names, then map, then the mission scene's copy, then
		// chips; soldierArray[0] must exist for the name.
		GameSaveManager.saveTime(Screen2.frameCount + Screen2.tickCount, (byte) id);
		GameSaveManager.saveNames(slotNames[id], id);
		GameSaveManager.saveMap("jb2_game" + id);
		if (BeginMidlet.missionScene != null) {
			BeginMidlet.missionScene.updateSlot(slotNames[id], id);
		}
		GameSaveManager.saveChip(id);
	}

	/**
	 * Types 0 and 2 add an item and types 1 and 3 an equipment piece, count times; a non-zero
	 * level moves the piece first and a copy of it is what gets added. Any other type adds nothing
	 * and leaves the label empty.
	 */
	private static void giveReward(int type, int id, int count,
			short level, boolean showToast) {
		Object t = null;
		String label = "";
		switch (type) {
		case 0:
		case 2:
			t = new Item(id);
			((Item) t).kind = type;
			((Item) t).loadFields();
			label = ((Item) t).name;

			// The same Item object is passed to Bonuses.addItem count times.
			for (int i = 0; i < count; i++) {
				Bonuses.addItem((Item) t);
			}
			break;
		case 1:
		case 3:
			t = new ProgressState(id);
			((ProgressState) t).kind = type;
			((ProgressState) t).loadData();
			label = ((ProgressState) t).name;
			if (level != 0) {
				((ProgressState) t).moveTo(true, level);
				ProgressState frame = new ProgressState();
				((ProgressState) t).copyTo(frame);
				t = frame;
			}
			for (int i = 0; i < count; i++) {
				Bonuses.addEquipment((ProgressState) t);
			}

		}
		// Shows a timed tip with the label and count; callers that request it have already paused
		// the script.
		if (showToast) {
			SpeechBubble.showMoney = true;
			BeginMidlet.getInstance()
					.showTimedTip(60, 0, "获得：" + label + "X" + count);
		}

	}

	/**
	 * Reads the NPC id, logs and returns when it is missing, otherwise forwards the remaining
	 * arguments to the NPC's own callApi; setOnLoop also keeps the call as onLoop.
	 */
	private static void setNpc(ApiCall call, String api, boolean setOnLoop) {
		int id = call.readInt();
		NormalNpc npc = findNpc(id);
		if (npc == null) {
			Log.log("setNpc id :" + id);
			Log.log(api + " wrong:" + id);
			return;
		}
		if (setOnLoop) {
			npc.onLoop = call;
		}
		npc.callApi(call, api);
	}

	private static void addBoxAt(ApiCall call,
			String spritePath, String imagePath) {
		// Arguments are read row, column, script name, id; the box stands at the bottom centre of
		// its tile, so row 4 column 2 gives pixel (60, 120).
		int row = call.readInt();
		int column = call.readInt();
		String script = call.readString();
		int id = call.readInt();
		BoxActor box = new BoxActor(id);
		box.setGridPosition(column, row);
		box.setPixelPosition(column * MapApiHandler.TILE_SIZE + MapApiHandler.TILE_SIZE / 2,
				(row + 1) * MapApiHandler.TILE_SIZE);
		box.sprite = ResourceLoader.loadSprite(spritePath, imagePath);
		box.name = ""+ script;
		// Opened state comes from BoxStore, so a chest opened earlier shows frame 1 after every
		// map load.
		if (BoxStore.isBoxOpen(id)) {
			box.setFrame(1);
		} else {
			box.setFrame(0);
		}
		addBox(box);
	}


	/**
	 * Moves a walker toward its pixel target by speed/1000 per axis without overshooting, picking
	 * frame 7 right, 5 left, 4 down or 6 up, with the vertical choice winning. With speed 6000
	 * from x 100 to 108 it reaches 106 and then 108.
	 */
	private void stepWalker(Bonuses walker, int index) {
		if (walker.getPixelX() < walker.getTargetX()) {
			walker.setPixelPosition(Math.min(walker.getPixelX() + walker.getSpeedX() / 1000, walker.getTargetX()),
					walker.getPixelY());
			walker.setFrame(7);
		} else if (walker.getPixelX() > walker.getTargetX()) {
			walker.setPixelPosition(
					Math.max(walker.getPixelX() - walker.getSpeedX() / 1000, walker.getTargetX()),
					walker.getPixelY());
			walker.setFrame(5);
		}
		if (walker.getPixelY() < walker.getTargetY()) {
			walker.setPixelPosition(
					walker.getPixelX(),
					Math.min(walker.getTargetY(), walker.getPixelY() + walker.getSpeedY()
							/ 1000));
			walker.setFrame(4);
		} else if (walker.getPixelY() > walker.getTargetY()) {
			walker.setPixelPosition(
					walker.getPixelX(),
					Math.max(walker.getTargetY(), walker.getPixelY() - walker.getSpeedY()
							/ 1000));
			walker.setFrame(6);
		}
		// On arrival it snaps to the target and updates its tile; an unlocked walker stops, while
		// a locked party walker takes its next waypoint.
		if (isAtTarget(walker)) {
			walker.setPixelPosition(walker.getTargetX(), walker.getTargetY());
			walker.setGridPosition(walker.getTargetTileX(), walker.getTargetTileY());
			if (!walker.locked) {
				walker.stop();
			} else {
				int oldX = walker.getTargetTileX();
				int oldY = walker.getTargetTileY();
				int[] triggerZone;
				// oldX and oldY are the tile just reached, taken before the new target is set, so
				// the next row in the plan gets it as its newest waypoint.
				if ((triggerZone = walker.nextStep()) != null) {
					walker.setTileTarget(triggerZone[0], triggerZone[1]);
					// the next one in the chain follows onto the tile just left
					if (index < actionPlan.length - 1) {
						Bonuses next = walkerAt(actionPlan[index + 1][0],
								actionPlan[index + 1][1]);
						next.addWaypoint(oldX, oldY);
					}
				}
			}
		}
	}

	public final void onAction(final int action) {
		// Action 0 adds the fallen role found under the leader to the team; any action ends the
		// suspension and forces a redraw.
		if (action == 0) {
			addToTeam(towType, towIndex);
			resetNpcArray();
			updateShield();
		}
		suspended = false;
		redraw = true;
	}

	public final void onHide() {
		// Per-frame leader control; nothing runs while a popup is pending.
		if (suspended) {
			return;
		}
		switch (controlMode) {
		case 1:
			if (controlEnabled) {
				handleInput();
			}
			break;
		case 2:
			// slide the cursor toward its target without turning it
			if (cursor.getPixelX() < cursor.getTargetX()) {
				cursor.setPixelPosition(Math.min(cursor.getPixelX() + cursor.getSpeedX() / 1000, cursor.getTargetX()),
						cursor.getPixelY());
			} else if (cursor.getPixelX() > cursor.getTargetX()) {
				cursor.setPixelPosition(Math.max(cursor.getPixelX() - cursor.getSpeedX() / 1000, cursor.getTargetX()),
						cursor.getPixelY());
			}
			if (cursor.getPixelY() < cursor.getTargetY()) {
				cursor.setPixelPosition(cursor.getPixelX(),
						Math.min(cursor.getTargetY(), cursor.getPixelY() + cursor.getSpeedY() / 1000));
			} else if (cursor.getPixelY() > cursor.getTargetY()) {
				cursor.setPixelPosition(cursor.getPixelX(),
						Math.max(cursor.getTargetY(), cursor.getPixelY() - cursor.getSpeedY() / 1000));
			}
			if (isAtTarget(cursor)) {
				// At this point target and position are equal, so these are the leader's arrival
				// pixels.
				int atX = cursor.getTargetX();
				int atY = cursor.getPixelY();
				int[] battleInfo = null;
				if (roles != null) {
					// Looks for a fallen, unselected role on this map at the leader's exact pixel;
					// the last match wins and suspends input until the popup is answered.
					for (int i = 0; i < roles.length; i++) {
						if (roles[i] != null
								&& roles[i].mapName.equals(camera.mapName)
								&& roles[i].getPixelX() == atX
								&& roles[i].getPixelY() == atY
								&& roles[i].dead
								&& !roles[i].selected) {
							battleInfo = new int[2];
							battleInfo[0] = 0;
							battleInfo[1] = i;
						}
					}
				}
				if (battleInfo != null) {
					suspended = true;
					pendingMove = true;
					moveState = 0;
					towType = battleInfo[0];
					towIndex = battleInfo[1];
				}
				// tickCount counts every finished step, on any map.
				tickCount++;
				cursor.setPixelPosition(cursor.getTargetX(), cursor.getTargetY());
				cursor.setGridPosition(cursor.getTargetTileX(), cursor.getTargetTileY());
				// The leader's arrival tile becomes the newest waypoint of the first follower,
				// which is how the chain starts moving.
				if (actionPlan.length > 1) {
					Bonuses leader = walkerAt(
							actionPlan[0][0],
							actionPlan[0][1]);
					Bonuses follower = walkerAt(
							actionPlan[1][0],
							actionPlan[1][1]);
					if (follower != null && leader != null) {
						follower.addWaypoint(leader.getTargetTileX(), leader.getTargetTileY());
					}
				}
				controlMode = 1;
				int cursorTX = cursor.getTileX();
				int cursorTY = cursor.getTileY();
				boolean hitObs = false;
				// Stopping on a map object or a script tile runs its script; a map object is
				// checked first and wins over a script tile on the same tile.
				if (camera.findObject(cursorTX, cursorTY) != null) {
					hitObs = true;
				} else {
					for (int i = overlayList.size() - 1; i >= 0; i--) {
						ObjectEntry tile;
						if ((tile = (ObjectEntry) overlayList
								.elementAt(i)).x == cursorTX
								&& tile.y == cursorTY) {
							hitObs = true;
							break;
						}
					}
				}
				if (hitObs) {
					cursor.stop();
					int ox = cursor.getTargetTileX();
					int oy = cursor.getTargetTileY();
					// The previous tile script is unlocked before a new one loads, and
					// saveControlState stops input until the script restores control.
					if (lastNpc != null) {
						BeginMidlet.unlockScript(lastNpc);
						lastNpc = null;
					}
					ResourceEntry r = null;
					if ((r = camera.findObject(ox, oy)) != null) {
						lastNpc = ResourceLoader.loadScript(
								r.path, this);
					}
					if (lastNpc != null) {
						saveControlState();
						lastNpc.callFunctionByName("main");
					} else {
						for (int i = overlayList.size() - 1; i >= 0; i--) {
							ObjectEntry tile;
							if ((tile = (ObjectEntry) overlayList
									.elementAt(i)).x == ox
									&& tile.y == oy) {
								lastNpc = ResourceLoader.loadScript(
										tile.name,
										this);
								if (lastNpc != null) {
									saveControlState();
									lastNpc.callFunctionByName("main");
								}
								break;
							}
						}
					}
				} else {
					boolean canTrigger = true;
					// random encounter check on the listed maps
					if (encountersEnabled && encounterMaps != null) {
						for (int i = 0; i < encounterMaps.length; i++) {
							if (camera.mapName
									.equals(encounterMaps[i])) {
								// The check runs only on every second step, see syncPending.
								if (syncPending) {
									syncTick = tickCount;
									syncPending = false;
								}
								if (tickCount != syncTick) {
									syncPending = true;
									// On steps where tickCount is a multiple of 6 the threshold is
									// drawn again between 6 and 50.
									if (tickCount % 6 == 0) {
										idleTimer = GameUtil.randomRange(6, 50);
									}
									// A battle needs shields off, no bump this step, enemy touch
									// enabled, and either more than 6 steps with the threshold
									// reached or 36 steps. Because >= is used, a threshold passed
									// on an unchecked step fires on the next checked one.
									if (shieldOff && canMove
											&& touchEnabled
											&& ((tickCount >= idleTimer && tickCount > 6) || tickCount >= 36)) {
										// Battle options are reset, tickCount returns to 0 and
										// event 1601 goes to the midlet.
										BattleScene.turnCounter = 1;
										BattleScene.randomEnemies = true;
										BattleScene.canUseMachines = true;
										BattleScene.canEscape = true;
										BattleScene.canUseUltimate = true;
										BattleScene.enemyCountSeed = 0;
										tickCount = 0;
										midlet.handleEvent(1601, 0,
												0, null);
										canTrigger = false;
										break;
									}
								}
							}
						}
					}
					// An encounter stops the leader; otherwise input is read at once so a held
					// direction continues without a pause frame.
					if (!canTrigger) {
						cursor.stop();
					} else {
						canMove = true;
						handleInput();
					}
				}
			}
			break;
		default:
		}
	}

	public final void lineUpTeam() {
		// Rebuilds each follower's waypoint queue toward the unit ahead and locks both so
		// stepWalker keeps feeding waypoints; row 0 becomes cursor.
		for (int i = 1; actionPlan != null && i < actionPlan.length; i++) {
			Bonuses prev = walkerAt(actionPlan[i - 1][0],
					actionPlan[i - 1][1]);
			if (i - 1 == 0) {
				cursor = prev;
			}
			Bonuses cur = walkerAt(actionPlan[i][0],
					actionPlan[i][1]);
			// rebuild the follower's path toward the tile of the one ahead
			cur.clearPath();
			// A straight run of tiles ending on the tile ahead: from (2,5) toward (5,5) the
			// waypoints are (3,5), (4,5), (5,5). When both axes differ only the horizontal run is
			// queued.
			if (cur.getTileX() != prev.getTileX()) {
				if (cur.getTileX() < prev.getTileX()) {
					for (int x = cur.getTileX() + 1; x <= prev.getTileX(); x++) {
						cur.addWaypoint(x, cur.getTileY());
					}
				} else {
					for (int x = cur.getTileX() - 1; x >= prev.getTileX(); x--) {
						cur.addWaypoint(x, cur.getTileY());
					}
				}
			} else if (cur.getTileY() != prev.getTileY()) {
				if (cur.getTileY() < prev.getTileY()) {
					for (int y = cur.getTileY() + 1; y <= prev.getTileY(); y++) {
						cur.addWaypoint(cur.getTileX(), y);
					}
				} else {
					for (int y = cur.getTileY() - 1; y >= prev.getTileY(); y--) {
						cur.addWaypoint(cur.getTileX(), y);
					}
				}
			} else if (cur.getTileY() == prev.getTileY() && cur.getTileX() == prev.getTileX()) {
				// A follower already on the same tile gets that tile as its only waypoint.
				cur.addWaypoint(cur.getTileX(), cur.getTileY());
			}
			int[] action;
			// The first waypoint becomes the current target straight away.
			if ((action = cur.nextStep()) != null) {
				cur.setTileTarget(action[0], action[1]);
			}
			cur.locked = true;
			prev.locked = true;
		}
	}

	/**
	 * Maps a plan kind and index to its unit; any kind other than 0 or 1 gives null.
	 */
	private static Bonuses walkerAt(final int type, final int index) {
		switch (type) {
		case 0:
			return roles[index];
		case 1:
			return soldierArray[index];
		default:
			return null;
		}
	}

	/**
	 * Draws map content for the layer arguments. All three at -1 selects the top pass for look
	 * animations, loop sprites, markers and particles; otherwise only layer 1 with width above 0,
	 * layer 1 with width -1 and prevWidth at most 0, or all three at 100 draw the object layer.
	 */
	public final void onDrawLayer(final Graphics g, final int layer,
			final int prevWidth, final int width, final TileMap tileMap) {
		if (layer == -1 && prevWidth == -1 && width == -1) {
			if (soldierArray != null) {
				for (int n = soldierArray.length, i = 0; i < n; ++i) {
					if (soldierArray[i].lookSprite != null) {
						soldierArray[i].paintAnimation(
								g,
								soldierArray[i].getPixelX()
										- camera.viewX,
								soldierArray[i].getPixelY()
										- camera.viewY);
					}
				}
			}
			if (roles != null) {
				for (int n = roles.length, i = 0; i < n; ++i) {
					if (roles[i].lookSprite != null) {
						roles[i].paintAnimation(g,
								roles[i].getPixelX()
										- camera.viewX,
								roles[i].getPixelY()
										- camera.viewY);
					}
				}
			}
			if (lookChanged) {
				// NPC look sprites are painted only while lookChanged is set; a pass that finds
				// none clears the flag so later frames skip the scan.
				boolean loaded = true;
				for (int i = npcs.size() - 1; i >= 0; --i) {
					final NormalNpc o = (NormalNpc) npcs.elementAt(i);
					if (o.lookSprite != null) {
						o
								.paintAnimation(g,
										o.getPixelX()
												- camera.viewX,
										o.getPixelY()
												- camera.viewY);
						loaded = false;
					}
				}
				if (loaded == true) {
					lookChanged = false;
				}
			}
			if (blastActive) {
				// Each loop sprite is painted, dropped once invisible and then advanced;
				// blastActive is cleared once the list is empty.
				for (int i = blastList.size() - 1; i >= 0; --i) {
					final LoopSprite item = (LoopSprite) blastList.elementAt(i);
					item
							.paint(
									g,
									item.getPixelX()
											- camera.viewX,
									item.getPixelY()
											- camera.viewY);
					if (item.visible == false) {
						blastList.removeElement(item);
					}
					item.advanceFrame();
				}
				if (blastList.size() == 0) {
					blastActive = false;
				}
			}
			// Markers animate only while in view, so off-screen ones keep their frame.
			for (int size = queueList.size(), i = size - 1; i >= 0; --i) {
				final LoopSprite blast = (LoopSprite) queueList.elementAt(i);
				if (isOutOfView(blast.getPixelX(), blast.getPixelY()) == false) {
					blast.advanceFrame();
					blast
							.paint(
									g,
									blast.getPixelX()
											- camera.viewX,
									blast.getPixelY()
											- camera.viewY);
				}
			}
			if (particles != null) {
				for (int i = particles.size() - 1; i >= 0; --i) {
					final Particle particle = (Particle) particles
							.elementAt(i);
					// Particles hold screen coordinates, so they are painted directly and
					// converted to world coordinates by adding the view offset for the visibility
					// test; off-screen ones are removed.
					particle.paint(g, particle.getPixelX(),
							particle.getPixelY());
					particle.advanceFrame();
					particle.setPixelPosition(particle.getPixelX()
							+ particle.velocityX,
							particle.getPixelY()
									+ particle.velocityY);
					if (isOutOfView(
							particle.getPixelX()
									+ camera.viewX,
							particle.getPixelY()
									+ camera.viewY) == true) {
						particles.removeElementAt(i);
					}
				}
			}
			return;
		} else {
			if ((layer != 1 || width <= 0)
					&& (layer != 1 || width != -1 || prevWidth > 0)
					&& (layer != 100 || prevWidth != 100 || width != 100)) {
				return;
			}
			// Arrows are painted before the sorted actors, so actors overlap them.
			for (int size = arrowList.size(), i = size - 1; i >= 0; --i) {
				final LoopSprite blast = (LoopSprite) arrowList.elementAt(i);
				if (isBoxOutOfView(blast.getPixelX(), blast
						.getPixelY(), blast.sprite.getWidth(), blast.sprite
						.getHeight()) == false) {
					blast.advanceFrame();
					blast
							.paint(
									g,
									blast.getPixelX()
											- camera.viewX,
									blast.getPixelY()
											- camera.viewY);
				}
			}
			if (allItems != null) {
				// Sorting by Y on each paint lets units lower on screen overlap those above them.
				GameUtil.sortObjects(allItems, 0, allItems.length - 1, false,
						0, this);
				for (int n4 = allItems.length, j = 0; j < n4; ++j) {
					// Inactive Blocks and roles on another map are skipped; enemies animate only
					// while EnemyNpc.roaming is set.
					if (allItems[j] != null
							&& (!(allItems[j] instanceof Block) || ((Block) allItems[j]).active == true)
							&& (!(allItems[j] instanceof BattleUnit) || ((BattleUnit) allItems[j]).mapName
									.equals(tileMap.mapName))) {
						if (!(allItems[j] instanceof EnemyNpc)
								|| EnemyNpc.roaming == true) {
							allItems[j].advanceFrame();
						}
						if (isBoxOutOfView(allItems[j].getPixelX(),
								allItems[j].getPixelY(), allItems[j].sprite
										.getWidth(), allItems[j].sprite.getHeight()) == false) {
							// NPC 90 on map "ankena" and NPC 40 on map "lvguan" are held back for
							// render to paint on top of the whole map.
							if (allItems[j] instanceof NormalNpc && ((NormalNpc) allItems[j]).getId() == 90
									&& tileMap.mapName.equals("ankena")
									|| allItems[j] instanceof NormalNpc && ((NormalNpc) allItems[j]).getId() == 40
									&& tileMap.mapName
											.equals("lvguan")) {
								focusItem = allItems[j];
							} else {
								allItems[j].paint(
										g,
										allItems[j]
												.getPixelX()
												- tileMap.viewX,
										allItems[j]
												.getPixelY()
												- tileMap.viewY);
							}
						}
					}
				}
			}
			// Shields are skipped while shieldOff is set; each marker follows its target and is
			// shown only while that target is active and locked.
			if (shieldOff == true) {
				return;
			}
			if (overlays != null) {
				for (int size2 = overlays.size(), j = size2 - 1; j >= 0; --j) {
					final Npc npc = (Npc) overlays.elementAt(j);
					if (npc.target.active
							&& npc.target.locked) {
						npc.setPixelPosition(
								npc.target.getPixelX(),
								npc.target.getPixelY());
						npc
								.paint(
										g,
										npc.getPixelX()
												- camera.viewX,
										npc.getPixelY()
												- camera.viewY);
						npc.advanceFrame();
					}
				}
			}
			return;
		}
	}

	/**
	 * Builds a map entity from pixel coordinates turned into tiles by /24: kind 1 an NPC, kind 2
	 * an enemy, kind 4 a loop sprite. NPCs and enemies are created and their main script run, but
	 * not added to npcs or enemyList here. Returns true for every kind.
	 */
	public final boolean addEntity(final int kind, final int variant, final int pixelX,
			final int pixelY, final String name, final int layer) {
		if (cursorEffect == null) {
			cursorEffect = new EmptyHolder();
		}
		switch (kind) {
		case 1: {
			final int col = pixelX / 24;
			final int row = pixelY / 24;
			final NormalNpc npc = new NormalNpc();
			npc.speedX = 1000;
			npc.speedY = 0;
			npc.setGridPosition(col, row);
			npc.setPixelPosition(col * 24 + 12,
					(row + 1) * 24);
			final ApiCall handler = ResourceLoader.loadScript("" + name,
					npc);
			npc.onFinish = handler;
			npc.callFunction("main");
			break;
		}
		case 2: {
			System.out.println("add ENEMY");
			// Adding an enemy turns off random encounter touch until touchEnemy or loadMap sets it
			// again.
			touchEnabled = false;
			final int col = pixelX / 24;
			final int row = pixelY / 24;
			final EnemyNpc enemy = new EnemyNpc();
			enemy.setSpeed(2000, 2000);
			enemy.setGridPosition(col, row);
			enemy.setGridPos(col, row);
			enemy.setPixelPosition(col * 24 + 12,
					(row + 1) * 24);
			enemy.setListener(ResourceLoader.loadScript(
					"" + name, enemy));
			enemy.notifyEvent("main");
			break;
		}
		case 4: {
			final int col = pixelX / 24;
			final int row = pixelY / 24;
			final LoopSprite loopSprite = new LoopSprite();
			// Loop sprites are anchored at the tile's top-left corner: pixel (100, 50) gives tile
			// (4, 2), pixel position (96, 48) and grid (3, 1).
			loopSprite.setGridPosition(col - 1, row - 1);
			loopSprite.setPixelPosition(col * 24, row * 24);
			loopSprite.sprite = ResourceLoader.loadSprite(name + ".sprite", name
					+ ".png");
			loopSprite.setFrame(variant);
			// Layer 0 sprites are depth sorted with actors; layer 1 sprites go to arrowList and
			// are drawn beneath them.
			if (layer == 0) {
				extraItems.addElement(loopSprite);
			} else if (layer == 1) {
				arrowList.addElement(loopSprite);
			}
			resetNpcArray();
			break;
		}
		}
		return true;
	}

	/**
	 * Appends a row to actionPlan by copying into a longer array, marks the unit selected, makes
	 * the first row's unit cursor, then relines the whole team.
	 */
	private void addToTeam(final int type, final int index) {
		boolean first = false;
		if (MapApiHandler.actionPlan == null) {
			(MapApiHandler.actionPlan = new int[1][2])[0][0] = type;
			MapApiHandler.actionPlan[0][1] = index;
			first = true;
		} else {
			final int[][] oldPlan = MapApiHandler.actionPlan;
			MapApiHandler.actionPlan = new int[oldPlan.length + 1][2];
			System.arraycopy(oldPlan, 0, MapApiHandler.actionPlan, 0,
					oldPlan.length);
			MapApiHandler.actionPlan[oldPlan.length][0] = type;
			MapApiHandler.actionPlan[oldPlan.length][1] = index;
		}
		switch (type) {
		case 0:
			roles[index].selected = true;
			break;
		case 1:
			soldierArray[index].selected = true;
			break;
		}
		if (first == true) {
			cursor = walkerAt(type, index);
		}
		lineUpTeam();
	}

	/**
	 * Unlocks the unit at the row and removes the row by copying around it; the new row 0's unit
	 * becomes cursor, so at least one row must remain.
	 */
	private static void removeFromTeam(final int index) {
		switch (MapApiHandler.actionPlan[index][0]) {
		case 0:
			roles[MapApiHandler.actionPlan[index][1]].locked = false;
			break;
		case 1:
			soldierArray[MapApiHandler.actionPlan[index][1]].locked = false;
			break;
		}
		final int[][] oldPlan = MapApiHandler.actionPlan;
		if (index == 0 && MapApiHandler.actionPlan.length >= 2) {
			MapApiHandler.actionPlan = new int[oldPlan.length - 1][2];
			System.arraycopy(oldPlan, 1, MapApiHandler.actionPlan,
					0, oldPlan.length - 1);
		} else if (index == MapApiHandler.actionPlan.length - 1) {
			if (index == 0) {
				MapApiHandler.actionPlan = null;
			} else {
				MapApiHandler.actionPlan = new int[oldPlan.length - 1][2];
				System.arraycopy(oldPlan, 0, MapApiHandler.actionPlan,
						0, oldPlan.length - 1);
			}
		} else {
			MapApiHandler.actionPlan = new int[oldPlan.length - 1][2];
			System.arraycopy(oldPlan, 0, MapApiHandler.actionPlan, 0,
					index);
			System.arraycopy(oldPlan, index + 1, MapApiHandler.actionPlan,
					index, oldPlan.length - 1 - index);
		}
		cursor = walkerAt(MapApiHandler.actionPlan[0][0],
				MapApiHandler.actionPlan[0][1]);
	}

   
    /**
     * Mirror of moveLeft facing frame 7; the corner retries check the diagonal and the tile
     * straight below or above the leader, so the nested call steps at once.
     */
    private void moveRight() {
        int nx = cursor.getTileX() + 1;
        int ny = cursor.getTileY();
        if (isPassable(nx, ny)) {
            cursor.setTileTarget(nx, ny);
            cursor.setFrame(7);
            MapApiHandler.controlMode = 2;
            return;
        }
        if (!isFreeOfWalls(nx, ny) || !isFreeOfTriggers(nx, ny)) {
            cursor.setFrame(7);
            cursor.stop();
            if (direction == 2) {
                this.stepCursor();
            }
            return;
        }
        if (isPassable(nx, ny + 1) && isPassable(nx - 1, ny + 1)) {
            this.moveDown();
            return;
        }
        if (isPassable(nx, ny - 1) && isPassable(nx - 1, ny - 1)) {
            this.moveUp();
            return;
        }
        cursor.setFrame(7);
        cursor.stop();
        if (direction == 2) {
            this.stepCursor();
        }
    }

    /**
     * Up step facing frame 6; when the map blocks, it tries slipping left, then right, checking
     * the diagonal and the tile beside the leader.
     */
    private void moveUp() {
        int nx = cursor.getTileX();
        int ny = cursor.getTileY() - 1;
        if (isPassable(nx, ny)) {
            cursor.setTileTarget(nx, ny);
            cursor.setFrame(6);
            MapApiHandler.controlMode = 2;
            return;
        }
        if (!isFreeOfWalls(nx, ny) || !isFreeOfTriggers(nx, ny)) {
            cursor.setFrame(6);
            cursor.stop();
            if (direction == 2) {
                this.stepCursor();
            }
            return;
        }
        if (isPassable(nx - 1, ny) && isPassable(nx - 1, ny + 1)) {
            this.moveLeft();
            return;
        }
        if (isPassable(nx + 1, ny) && isPassable(nx + 1, ny + 1)) {
            this.moveRight();
            return;
        }
        cursor.setFrame(6);
        cursor.stop();
        if (direction == 2) {
            this.stepCursor();
        }
    }

   
    /**
     * Down step facing frame 4, with the same corner retries as moveUp but mirrored vertically.
     */
    private void moveDown() {
        int nx = cursor.getTileX();
        int ny = cursor.getTileY() + 1;
        if (isPassable(nx, ny)) {
            cursor.setTileTarget(nx, ny);
            cursor.setFrame(4);
            MapApiHandler.controlMode = 2;
            return;
        }
        if (!isFreeOfWalls(nx, ny) || !isFreeOfTriggers(nx, ny)) {
            cursor.setFrame(4);
            cursor.stop();
            if (direction == 2) {
                this.stepCursor();
            }
            return;
        }
        if (isPassable(nx - 1, ny) && isPassable(nx - 1, ny - 1)) {
            this.moveLeft();
            return;
        }
        if (isPassable(nx + 1, ny) && isPassable(nx + 1, ny - 1)) {
            this.moveRight();
            return;
        }
        cursor.setFrame(4);
        cursor.stop();
        if (direction == 2) {
            this.stepCursor();
        }
    }

    
    /**
     * A tile is passable when it is inside the map, no layer blocks it, no box stands on it and no
     * solid NPC covers it. pathMode 1 skips every check but the bounds. The entry rule can show a
     * tip, so this test can produce a message as a side effect.
     */
    public static boolean isPassable(int tx, int ty) {
        boolean passable = true;
        if (tx < 0 || tx >= camera.getColumns() || ty < 0 || ty >= camera.getRows()) {
            return false;
        }
        if (cursor.pathMode == 1)
        {
            passable = true;
            return passable;
        }
        loop0 :
        {
            if (tx < 0 || tx >= camera.getColumns() || ty < 0 || ty >= camera.getRows())//超出边界，返回false
            {
                passable = false;
            } else {

                int layerCount = camera.getLayerCount();
                PackedArray tile = null;
                // layer 1 is only checked when it exists
                for (int j = 0; j < layerCount && (j != 1 || camera.getLayer(1) != null); j++) {
                    tile = camera.getTile(j, tx, ty);
                    if (tile != null) {
                        // The tile's height field is the entry rule attribute; type 0 blocks, and
                        // strict loading also blocks any tile with a width above 0.
                        int entryAtt = tile.getHeight();

                        if (tile.type == 0 || !MapApiHandler.checkEntryRule(entryAtt, (byte)0) || !MapApiHandler.checkLink(tx, ty, (byte)0)) {
                            passable = false;
                            break loop0;
                        }
                        if (ResourceLoader.strict && tile.getWidth() > 0) {
                            passable = false;
                            break loop0;
                        }

                    }
                }
                passable = true;
            }
        }
        if (!passable) {
            return false;
        }
        if (!MapApiHandler.isFreeOfTriggers(tx, ty)) {
            return false;
        }
        passable = MapApiHandler.isFreeOfWalls(tx, ty);
        return passable;
    }

  
    /**
     * A solid NPC blocks its own tile and the rectangle from rectX to rectX + rectWidth and rectY
     * to rectY + rectHeight, inclusive with either sign: rectX 3 with width -2 covers x 1 to 3.
     * Passable NPCs are ignored.
     */
    private static boolean isFreeOfWalls(int x, int y) {
        int n = MapApiHandler.npcs.size();
        for (int i = n - 1; i >= 0; i--) {
            NormalNpc npc = (NormalNpc) MapApiHandler.npcs.elementAt(i);
            if (npc.passable) {
                continue;
            }
            if (npc.getTileX() == x && npc.getTileY() == y) {
                return false;
            }
            if (x > Math.max(npc.rectX, npc.rectX + npc.rectWidth)
                    || x < Math.min(npc.rectX, npc.rectX + npc.rectWidth)
                    || y > Math.max(npc.rectY, npc.rectY + npc.rectHeight)
                    || y < Math.min(npc.rectY, npc.rectY + npc.rectHeight)) {
                continue;
            }
            return false;
        }
        return true;
    }


    /**
     * Any box on the tile blocks it.
     */
    private static boolean isFreeOfTriggers(int x, int y) {
        int n = MapApiHandler.actorList.size();
        for (int i = n - 1; i >= 0; i--) {
            BoxActor box = (BoxActor) MapApiHandler.actorList.elementAt(i);
            if (box.getTileX() == x && box.getTileY() == y) {
                return false;
            }
        }
        return true;
    }


    /**
     * Decides whether the party may enter a tile with this attribute; carmode 0 means walking and
     * 1 means boarding. Attribute 0 or no party always allows entry; a role row leading the plan
     * can enter attribute 2, and soldier rows walking need attribute 1. Units in state 1 need
     * attribute 3. Refusals with a message show it through showMessage.
     */
    private static boolean checkEntryRule(int tileAtt, byte carmode) {
        if (tileAtt == 0) {
            return true;
        }
        if (actionPlan == null) {
            return true;
        }
        for (int i = 0; i < actionPlan.length; i++) {
            switch (actionPlan[i][0]) {
                case 0: // entry points into roles
                    if (roles[actionPlan[i][1]].state == 1 && tileAtt != 3) {
                        return false;
                    }
                    if (tileAtt != 2) {
                        MapApiHandler.showMessage("请断开拖引或下机关人(兽)才能进入", 50);
                        return false;
                    }
                    if (tileAtt == 2 && i == 0) {
                        return true;
                    }
                    break;

                case 1: // entry points into soldierArray
                    if (soldierArray[actionPlan[i][1]].state == 1 && tileAtt != 3) {
                        return false;
                    }
                    if (tileAtt != 1 && carmode == 0) {
                        MapApiHandler.showMessage("请第一主角乘坐坦克才能通行", 50);
                        return false;
                    }
                    if (tileAtt == 1 && carmode == 1) {
                        MapApiHandler.showMessage("此处不可乘降战车", 50);
                        return false;
                    }
            }
        }
        return true;
    }

    /**
     * Sets the speech bubble to type at speed 50 from the start before showing the tip.
     */
    private static void showMessage(String msg, int dt) {
        SpeechBubble.speed = 50;
        SpeechBubble.tickCounter = 0;
        SpeechBubble.typing = true;
        SpeechBubble.mode = 0;

        BeginMidlet.getInstance().showTip(msg);
    }


    /**
     * The first tag on the tile decides by passing its rule to checkEntryRule; a tile without a
     * tag passes.
     */
    private static boolean checkLink(int x, int y, byte carmode) {
        boolean flag = true;
        for (int i = 0; i < MapApiHandler.links.size(); i++) {
            byte[] tag = (byte[]) MapApiHandler.links.elementAt(i);
            if (tag[1] == x && tag[2] == y) {
                flag = MapApiHandler.checkEntryRule(tag[3], carmode);
                break;
            }

        }
        return flag;
    }


    /**
     * Needs a party; every walking soldier's tile must pass the boarding rule on each layer and
     * its tag. An exception from getTile counts as allowed, and role rows are not checked.
     */
    private static boolean checkAllowed() {
        if (actionPlan == null) {
            return false;
        }
        int i = 0;
        while (i < actionPlan.length) {
            switch (actionPlan[i][0]) {

                case 1: {
                    int trgX = soldierArray[actionPlan[i][1]].getTileX();
                    int trgY = soldierArray[actionPlan[i][1]].getTileY();
                    int len = camera.getLayerCount();
                    PackedArray tc = null;
                    for (int j = 0; j < len; j++) {
                        try {
                            tc = MapApiHandler.camera.getTile(j, trgX, trgY);
                        } catch (Exception e) {
                            return true;
                        }
                        if (tc == null) {
                            continue;
                        }
                        int att = tc.getHeight();
                        if (MapApiHandler.checkEntryRule(att, (byte)1) && MapApiHandler.checkLink(trgX, trgY, (byte)1)) {
                            continue;
                        }
                        return false;
                    }
                    break;
                }
                case 0: {
                    break;
                }
            }
            ++i;
        }
        return true;
    }

    /**
     * Swaps the soldier's sprite for its dead sprite, loaded once per soldier, keeping the action
     * index taken from state.
     */
    public static void refreshVehicle(int id) {
        int frame = ((Actor2) soldierArray[id]).state;

        soldierArray[id].sprite.setAction(frame);
		if (soldierArray[id].deadSprite==null)
		{
			soldierArray[id].deadSprite = ResourceLoader.loadSprite("/role/actorDead.sprite", "/role/actorDead.png");
		}
        soldierArray[id].sprite = soldierArray[id].deadSprite;
        soldierArray[id].sprite.setAction(frame);
    }

    /**
     * Key flags are tested in order: the four direction flags with isFlagSet, so a held key keeps
     * walking, and the rest with testAndClearFlag, so each press acts once. Flags 2048 and 4096
     * are consumed and do nothing.
     */
    private void handleInput() {
        if (cursor == null) {
            return;
        }
        if (BitFlags.isFlagSet(32800)) {
            this.moveLeft();
            return;
        }
        if (BitFlags.isFlagSet(65664)) {
            this.moveRight();
            return;
        }
        if (BitFlags.isFlagSet(8200)) {
            this.moveUp();
            return;
        }
        if (BitFlags.isFlagSet(16896)) {
            this.moveDown();
            return;
        }
        if (!BitFlags.testAndClearFlag(2048)) {
            if (BitFlags.testAndClearFlag(1024)) {
                // toggles the shield markers; they are rebuilt when switched on
                if ((NoteMenu.shield == 1 || NoteMenu.spareByteI == 1) && !(shieldOff = !shieldOff)) {
                    buildShields();
                    return;
                }
            } else if (!BitFlags.testAndClearFlag(4096)) {
                if (BitFlags.testAndClearFlag(262144)) {
                    // These two flags send events 1701 and 1901 to the midlet; flag 256 sends 1701
                    // with 7 and unpauses the map scene.
                    midlet.handleEvent(1701, 0, 0, null);
                    return;
                }
                if (BitFlags.testAndClearFlag(524288)) {
                    midlet.handleEvent(1901, 0, 0, null);
                    return;
                }
                if (BitFlags.testAndClearFlag(256)) {
                    midlet.handleEvent(1701, 7, 0, null);
                    ((MapApiHandler) BeginMidlet.mapScene).paused = false;
                    return;
                }
                // Flag 4 toggles vehicles: all units leave when autoMode becomes true, otherwise
                // every live walking soldier boards if checkAllowed passes.
                if (BitFlags.testAndClearFlag(4)) {
                    autoMode = !autoMode;
                    if (autoMode) {
                        exitAllVehicles();
                        return;
                    }
                    if (checkAllowed()) {
                        if (soldierArray != null) {
                            for (int i = 0; i < actionPlan.length; i++) {
                                if (actionPlan[i][0] == 1 && soldierArray[actionPlan[i][1]] != null && soldierArray[actionPlan[i][1]].onFoot
                                        && !soldierArray[actionPlan[i][1]].dead) {
                                    boardVehicle(actionPlan[i][1], i);
                                }
                            }
                        }
                        updateShield();
                    }
                    return;
                }
                // With no key acted on and the leader at rest, stop ends its walking animation.
                if (isAtTarget(cursor)) {
                    cursor.stop();
                }
            }
        }
    }

    /**
     * The shield image and sprite load once; markers are rebuilt as one per plan row, each with
     * its own Sprite built from the shared prototype. An IOException is printed and leaves
     * shieldImage null.
     */
    private static void buildShields() {
        try {
            if (shieldImage == null) {
                shieldImage = Image.createImage("/role/shield.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (shieldSprite == null) {
            shieldSprite = ResourceLoader.createSprite("/role/shield.sprite", shieldImage);
        }
        if (overlays != null) {
            overlays.removeAllElements();
        }
        overlays = new Vector();
        for (int i = 0; i < actionPlan.length; i++) {
            switch (actionPlan[i][0]) {
                case 0:
                    shieldMarker = new Npc();
                    shieldMarker.target = roles[actionPlan[i][1]];
                    shieldMarker.sprite = new Sprite(shieldSprite);
                    shieldMarker.setPixelPosition(roles[actionPlan[i][1]].getPixelX(), roles[actionPlan[i][1]].getPixelY());
                    shieldMarker.setFrame(0);
                    overlays.addElement(shieldMarker);
                    shieldSprite.setFrame(0);
                    break;
                case 1:
                    shieldMarker = new Npc();
                    shieldMarker.target = soldierArray[actionPlan[i][1]];
                    shieldMarker.sprite = new Sprite(shieldSprite);
                    shieldMarker.setPixelPosition(soldierArray[actionPlan[i][1]].getPixelX(), soldierArray[actionPlan[i][1]].getPixelY());
                    shieldMarker.setFrame(0);
                    overlays.addElement(shieldMarker);
                    shieldSprite.setFrame(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called after team changes so the markers match the current plan, but only while the option
     * is on and shields shown.
     */
    public static void updateShield() {
        if ((NoteMenu.shield == 1 || NoteMenu.spareByteI == 1) && !shieldOff) {
            buildShields();
        }
    }

    /**
     * Every plan row holding a live role that carries a live soldier is handed back to that
     * soldier.
     */
    private static void exitAllVehicles() {
        if (roles != null) {
            for (int i = 0; i < actionPlan.length; i++) {
                int soldierId;
                if (actionPlan[i][0] == 0 && roles[actionPlan[i][1]] != null && !roles[actionPlan[i][1]].dead
                        && (soldierId = roles[actionPlan[i][1]].soldierIndex) != -1 && soldierArray[soldierId] != null
                        && !soldierArray[soldierId].dead) {
                    exitVehicle(actionPlan[i][1], soldierId, i);
                }
            }
        }
        updateShield();
    }

    /**
     * Leaves the vehicle for one plan slot; slots outside the plan or holding a soldier are
     * ignored.
     */
    public static void exitVehicleAt(int slot) {
        if (roles != null) {
            if (slot >= actionPlan.length || actionPlan[slot][0] != 0) {
                return;
            }
            int soldierId;
            if (roles[actionPlan[slot][1]] != null && (soldierId = roles[actionPlan[slot][1]].soldierIndex) != -1
                    && soldierArray[soldierId] != null && !soldierArray[soldierId].dead) {
                exitVehicle(actionPlan[slot][1], soldierId, slot);
            }
        }
        updateShield();
    }

    // drops role entries without a soldier from the action plan
    public static void removeOrphanAction() {
        // Going backwards keeps later rows in place while a row is removed; the role is also
        // deactivated, stopped and snapped onto its target tile. Plan {{1,0},{0,2},{1,1}} with
        // role 2 empty becomes {{1,0},{1,1}}.
        if (MapApiHandler.actionPlan == null) {
            return;
        }
        for (int i = MapApiHandler.actionPlan.length - 1; i >= 0; i--) {
            int kind = MapApiHandler.actionPlan[i][0];
            int id = MapApiHandler.actionPlan[i][1];
            if (kind == 0 && roles[id].soldierIndex == -1) {
                roles[id].linked = false;
                roles[id].active = false;
                roles[id].stop();
                roles[id].setPixelPosition(roles[id].getTargetX(), roles[id].getTargetY());
                roles[id].placeOnTile(roles[id].getTargetTileX(), roles[id].getTargetTileY());
                int[][] oldPlan = MapApiHandler.actionPlan;
                MapApiHandler.actionPlan = null;
                MapApiHandler.actionPlan = new int[oldPlan.length - 1][2];
                if (i == oldPlan.length - 1) {
                    System.arraycopy(oldPlan, 0, MapApiHandler.actionPlan, 0, oldPlan.length - 1);
                } else {
                    System.arraycopy(oldPlan, 0, MapApiHandler.actionPlan, 0, i);
                    System.arraycopy(oldPlan, i + 1, MapApiHandler.actionPlan, i, oldPlan.length - 1 - i);
                }
            }
        }
        updateShield();
    }

    /**
     * The soldier takes over the role's position, action, targets and map, and the plan row
     * switches to that soldier; the role is left standing inactive. Soldier 0 becomes cursor
     * again.
     */
    public static boolean exitVehicle(int roleId, int soldierId, int slot) {
        if (roleId != -1 && soldierId != -1) {
            roles[roleId].soldierIndex = -1;
            soldierArray[soldierId].onFoot = true;
            soldierArray[soldierId].setPixelPosition(roles[roleId].getPixelX(), roles[roleId].getPixelY());
            // The tile is recovered from the bottom-centre pixel: (108, 144) gives tile (4, 5).
            soldierArray[soldierId].placeOnTile((roles[roleId].getPixelX() - 12) / 24, roles[roleId].getPixelY() / 24 - 1);
            soldierArray[soldierId].targetId = -1;
            soldierArray[soldierId].setAction(roles[roleId].getAction(), roles[roleId].actionFrame, roles[roleId].actionTime);
            soldierArray[soldierId].setPixelTarget(roles[roleId].getTargetX(), roles[roleId].getTargetY());
            soldierArray[soldierId].setTileTarget(roles[roleId].getTargetTileX(), roles[roleId].getTargetTileY());
            soldierArray[soldierId].stepX = roles[roleId].stepX;
            soldierArray[soldierId].stepY = roles[roleId].stepY;
            soldierArray[soldierId].active = true;
            roles[roleId].active = false;
            roles[roleId].linked = false;
            actionPlan[slot][0] = 1;
            actionPlan[slot][1] = soldierId;
            soldierArray[soldierId].mapName = roles[roleId].mapName;
            roles[roleId].setPixelTarget(roles[roleId].getPixelX(), roles[roleId].getPixelY());
            roles[roleId].setTileTarget(roles[roleId].getTileX(), roles[roleId].getTileY());
            soldierArray[soldierId].setFrame(((Actor2) roles[roleId]).state);
            roles[roleId].stop();
            if (soldierId == 0) {
                cursor = walkerAt(1, soldierId);
            }
            return true;
        }
        return false;
    }

    /**
     * Boards the soldier at one plan slot, only after checkAllowed and only for a live walking
     * soldier row.
     */
    public static void boardVehicleAt(int slot) {
        if (!checkAllowed()) {
            return;
        }
        if (soldierArray != null) {
            if (actionPlan[slot][0] != 1) {
                return;
            }
            if (soldierArray[actionPlan[slot][1]] != null && soldierArray[actionPlan[slot][1]].onFoot
                    && !soldierArray[actionPlan[slot][1]].dead) {
                boardVehicle(actionPlan[slot][1], slot);
            }
        }
        updateShield();
    }

    public static boolean boardVehicle(int soldierId, int slot) {
        int x = soldierArray[soldierId].getPixelX();
        int y = soldierArray[soldierId].getPixelY();
        int found = -1;
        // looks for a free role standing on the same spot of the current map
        for (int i = 0; roles != null && i < roles.length; i++) {
            if (roles[i] != null) {
                int rx = roles[i].getPixelX();
                int ry = roles[i].getPixelY();
                System.out.println("m_cTank[i].getSoldier() =" + roles[i].soldierIndex);
                if (roles[i].mapName.equals(camera.mapName) && x == rx && y == ry && roles[i].soldierIndex == -1) {
                    found = i;
                    break;
                }
            }
        }
        if (found != -1 && roles[found] != null && !roles[found].dead) {
            // The role takes the soldier's action, targets and step, the soldier is marked riding
            // and inactive, and the plan row switches to the role; soldier 0 makes the role
            // cursor.
            roles[found].soldierIndex = soldierId;
            soldierArray[soldierId].targetId = found;
            roles[found].setAction(soldierArray[soldierId].getAction(), soldierArray[soldierId].actionFrame, soldierArray[soldierId].actionTime);
            roles[found].setPixelTarget(soldierArray[soldierId].getTargetX(), soldierArray[soldierId].getTargetY());
            roles[found].setTileTarget(soldierArray[soldierId].getTargetTileX(), soldierArray[soldierId].getTargetTileY());
            roles[found].stepX = soldierArray[soldierId].stepX;
            roles[found].stepY = soldierArray[soldierId].stepY;
            roles[found].active = true;
            roles[found].linked = true;
            soldierArray[soldierId].linked = true;
            soldierArray[soldierId].onFoot = false;
            soldierArray[soldierId].active = false;
            roles[found].mapName = camera.mapName;
            actionPlan[slot][0] = 0;
            actionPlan[slot][1] = found;
            if (soldierId == 0) {
                cursor = walkerAt(0, found);
            }
            return true;
        }
        return false;
    }
    
   
    private void stepCursor() {
       
        // Looks at the tile the leader faces, with state 0 down, 2 up and 3 right, and returns at
        // once when state is 1.
        if (MapApiHandler.cursor.state == 1) {
            return;
        }
        int nx = 0;
        int ny = 0;
        switch (((Actor2) MapApiHandler.cursor).state) {
            case 2: 
                nx = MapApiHandler.cursor.getTileX();
                ny = MapApiHandler.cursor.getTileY() - 1;
                break;
            case 1:     
                nx = MapApiHandler.cursor.getTileX() - 1;
                ny = MapApiHandler.cursor.getTileY();
                break;
            case 3:     
                nx = MapApiHandler.cursor.getTileX() + 1;
                ny = MapApiHandler.cursor.getTileY();
                break;
            case 0:     
                nx = MapApiHandler.cursor.getTileX();
                ny = MapApiHandler.cursor.getTileY() + 1;
                break;
            default:
                return;
        }
		// A box ahead runs its touch script only while it is unopened, saving control state and
		// recording boxId; a solid NPC ahead is touched instead. Either case clears canMove so no
		// encounter fires on that step.
		if (!isFreeOfTriggers(nx, ny))
		{
			for (int i = MapApiHandler.actorList.size() - 1; i >= 0; i--) 
			{
				BoxActor box = (BoxActor)MapApiHandler.actorList.elementAt(i);
				if (box.getTileX() == nx && box.getTileY() == ny)
				{
				   if (!BoxStore.isBoxOpen(box.id)) {//宝箱未打开则打开
					if (dialog!=null)BeginMidlet.unlockScript(dialog);
					System.out.println("scripte =" + box.name);
					System.out.println("box id =" + box.id);
					if ((dialog = ResourceLoader.loadScript(box.name, this)) != null) 
					{
						saveControlState();
						boxId = box.id;
						dialog.callFunctionByName("touch");
					}
				   }
				   break;
				}
			}
			MapApiHandler.canMove = false;
			return;
		}
		if (!isFreeOfWalls(nx, ny))
		{
			MapApiHandler.touchWall(nx, ny, ((Actor2) MapApiHandler.cursor).state);
			MapApiHandler.canMove = false;
			return;
		}
    }

    /**
     * The newest NPC whose tile or rectangle covers the tile runs its touch script with the facing
     * direction in NormalNpc.playerDirection; unlike isFreeOfWalls, passable NPCs are included.
     */
    private static void touchWall(int x, int y, int direction) {
        int n = MapApiHandler.npcs.size();
        for (int i = n - 1; i >= 0; i--) {
            NormalNpc npc = (NormalNpc) MapApiHandler.npcs.elementAt(i);
            if (npc.getTileX() != x || npc.getTileY() != y) {
                if (x > Math.max(npc.rectX, npc.rectX + npc.rectWidth)
                        || x < Math.min(npc.rectX, npc.rectX + npc.rectWidth)
                        || y > Math.max(npc.rectY, npc.rectY + npc.rectHeight)
                        || y < Math.min(npc.rectY, npc.rectY + npc.rectHeight)) {
                    continue;
                }
            }
            MapApiHandler.saveControlState();
            NormalNpc.playerDirection = direction;
            npc.callFunction("touch");
            return;

        }
        return;
    }
	
    /**
     * True when both pixel coordinates equal the target.
     */
    private static boolean isAtTarget(Bonuses act2) {
        if (act2.getPixelX() == act2.getTargetX()
                && act2.getPixelY() == act2.getTargetY()) {
            return true;
        }
        return false;
    }
    

    /*
     * Runs one script API call by name, reading its arguments from the calling script.
     */
    public final void callApi(ApiCall call, String api) {
        // Each branch reads its arguments with readInt, readString and readBoolean in a fixed
        // order that scripts must match; coordinates are read y first, then x.
        System.out.println("mapDraw callApi:" + api);
        // Of the api1 group only api1_setMapNameId is handled; it splits its comma list into
        // mapNameParts.
        if (api.startsWith("api1")) {
            if (api.equals("api1_setMapNameId")) {
                String v = call.readString();
                mapNameParts = GameUtil.splitString(v, ',');
            }
        } else if (api.equals("addThree")) {           //增加
            // Arguments: direction sign, delay range, image and sprite file. The prototype loads
            // once, the vertical sign follows the argument, the horizontal one is a coin toss, and
            // spawning starts.
            int dir = call.readInt();
            spawnDelayMin = (short) call.readInt();
            spawnDelayMax = (short) call.readInt();
            String imgName = call.readString();
            String fileName = call.readString();
            if (mainSprite == null) {
                mainSprite = ResourceLoader.loadSprite(fileName, imgName);
            }
            if (dir > 0) {
                randomDirY = 1;
            } else {
                randomDirY = -1;
            }
            if (GameUtil.randomRangeAbs(0, 100) < 50) {
                randomDirX = 1;
            } else {
                randomDirX = -1;
            }
            running = true;

        } else if (api.equals("upCar")) {
            // Boards the soldier at the given plan slot.
            int teams = call.readInt();
            System.out.println("index =" + teams);
            boardVehicleAt(teams);
        } else if (api.equals("addMapTileTag")) {
            // Arguments are read rule, y, x, id and stored as {id, x, y, rule}: rule 2, y 7, x 3,
            // id 5 gives {5, 3, 7, 2}. The byte casts wrap values above 127.
            byte first = (byte) call.readInt();
            byte second = (byte) call.readInt();
            byte third = (byte) call.readInt();
            byte tagId = (byte) call.readInt();
            byte[] link = new byte[]{tagId, third, second, first};
            links.addElement(link);
        } else if (api.equals("delMapTileTag")) {
            // Removes every tag with the id; i-- revisits the index that removal shifted.
            byte id = (byte) call.readInt();
            for (int i = 0; i < links.size(); i++) {
                byte[] tag = (byte[]) links.elementAt(i);
                if (tag[0] == id) {
                    links.removeElementAt(i--);
                }
            }
        } else if (api.equals("openSysMenu")) {
            midlet.handleEvent(1701, 0, 0, null);
        } else if (api.equals("downCar")) {//下車
            exitVehicleAt(call.readInt());
        } else if (api.equals("downAllCar")) {//下全部车
            exitAllVehicles();
        } else if (api.equals("isUpCar")) {
            int index = call.readInt();
            boolean flag = false;
            if (index >= 0) {
                if (actionPlan[index][0] == 0) {
                    flag = true;
                }
            } else {
                for (int j = 0; actionPlan != null && j < actionPlan.length; j++) {
                    if (actionPlan[j][0] == 0) {
                        flag = true;
                    } else if (actionPlan[j][0] == 1) {
                        flag = false;
                        break;
                    }
                }
            }
            call.returnBoolean(flag);
        } else if (api.equals("getNpcNum")) {
            // Tile X of an NPC for ids below 100; other ids return nothing.
            int id;
            if ((id = call.readInt()) < 100) {
                call.returnInt(findNpc(id).getTileX());
            }
        } else if (api.equals("getActionIndex")) {
            int id = call.readInt();
            NormalNpc npc = findNpc(id);
            call.returnInt(((Actor2) npc).state);
        } else if (api.equals("getNpcPosition")) {
            int id;
            if ((id = call.readInt()) < 100) {
                call.returnInt(findNpc(id).getDirection());
            } else {
                byte res = 0;
                int id2, index;
                if (id >= 120) {
                    id2 = ActorTable.indexOfBlock(id);
                    res = roles[id2].getDirection();
                } else {
                    id2 = ActorTable.indexOfStageActor(id);
                    index = id2;

                    if (soldierArray[index].targetId != -1) {
                        res = roles[soldierArray[index].targetId].getDirection();
                    } else {
                        res = soldierArray[index].getDirection();
                    }
                }
                call.returnInt(res);
            }
        } else if (api.equals("getActorX")) {
            // Pixel X over 24 gives the tile column, since x sits at the tile's centre: 108 gives
            // 4. A soldier outside the team riding a role reports the role's position, and a role
            // outside the team reports its rider's.
            int id;
            if ((id = call.readInt()) >= 100) {
                int res = 0;
                int index;
                if (id < 120) {
                    index = ActorTable.indexOfStageActor(id);

                    if (!soldierArray[index].inTeam && soldierArray[index].targetId != -1) {
                        res = roles[soldierArray[index].targetId].getPixelX() / 24;
                    } else {
                        res = soldierArray[index].getPixelX() / 24;
                    }
                } else {
                    index = ActorTable.indexOfBlock(id);

                    if (roles[index].inTeam) {
                        res = roles[index].getPixelX() / 24;
                    } else {
                        res = soldierArray[roles[index].soldierIndex].getPixelX() / 24;
                    }
                }
                call.returnInt(res);
            }
        } else if (api.equals("getPlayerX")) {
            // Leader column from its centre pixel.
            int res = 0;
            res = cursor.getPixelX() / 24;
            call.returnInt(res);
        } else if (api.equals("getPlayerY")) {
            int res = 0;
            // The leader's pixel Y is its tile's bottom edge, so one is subtracted: tile 5 sits at
            // 144, and 144 / 24 - 1 is 5.
            res = cursor.getPixelY() / 24 - 1;
            call.returnInt(res);
        } else if (api.equals("getNpcX")) {
            int id;
            if ((id = call.readInt()) < 100) {
                call.returnInt(findNpc(id).getTileX());
            }
        } else if (api.equals("getNpcY")) {
            int id;
            if ((id = call.readInt()) < 100) {
                call.returnInt(findNpc(id).getTileY());
            }
        } else if (api.equals("getActorY")) {
            int id;
            if ((id = call.readInt()) >= 100) {
                // Same id ranges and rider rules as getActorX, converting the bottom-edge pixel Y
                // to a row.
                int res = 0;
                int index;
                if (id < 120) {
                    index = ActorTable.indexOfStageActor(id);

                    if (!soldierArray[index].inTeam && soldierArray[index].targetId != -1) {
                        res = roles[soldierArray[index].targetId].getPixelY() / 24 - 1;
                    } else {
                        res = soldierArray[index].getPixelY() / 24 - 1;
                    }
                } else {
                    index = ActorTable.indexOfBlock(id);

                    if (roles[index].inTeam) {
                        res = roles[index].getPixelY() / 24 - 1;
                    } else {
                        res = soldierArray[roles[index].soldierIndex].getPixelY() / 24 - 1;
                    }
                }
                call.returnInt(res);
            }
        } else if (api.equals("linkTeamPos")) {
            // Snaps the party together, then rebuilds the follower waypoints.
            linkSteps();
            lineUpTeam();
        } else if (api.equals("getMapID")) {
            call.returnInt(indexOfName(camera.mapName));
        } else if (api.equals("existNpc")) {
            // Type 0 looks for an NPC in allItems with the id and actorKind 0, type 1 checks the
            // soldier id table and type 2 the role id table.
            int id = call.readInt();
            int type = call.readInt();
            boolean exist = false;
            switch (type) {
                case 0: {
                    for (int i = 0; i < allItems.length; i++) {
                        if (((NormalNpc) allItems[i]).id == id && ((NormalNpc) allItems[i]).actorKind == 0) {
                            exist = true;
                            break;
                        }
                    }
                    break;
                }
                case 1:
                    for (int i = 0; i < ActorTable.actorIds.length; i++) {
                        if (id == ActorTable.actorIds[i]) {
                            exist = true;
                            break;
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < ActorTable.tkActorIds.length; i++) {
                        if (id == ActorTable.tkActorIds[i]) {
                            exist = true;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            call.returnBoolean(exist);
        } else if (api.equals("sayAt")) {
            // Same as say, but the bubble is marked finished at speed 0 so the text appears
            // complete at once.
            SpeechBubble.typing = true;
            SpeechBubble.finished = true;
            SpeechBubble.speed = 0;
            SpeechBubble.tickCounter = 0;
            callApi(call, "say");
        } else if (api.equals("say")) {
            // Arguments: two unused ints, bubble mode, look, text, speaker. Speakers below 100 are
            // NPCs whose look sprite is set when id and look allow; the script pauses in
            // BeginMidlet.pendingScript until the tip ends.
            call.readInt();
            call.readInt();
            SpeechBubble.mode = call.readInt();
            int look = call.readInt();
            String info = call.readString();
            int index;
            SpeechBubble.lastSelected = index = call.readInt();
            if (index < 100) {
                if (index > 0 && look > -1) {
                    NormalNpc npc;
                    if ((npc = findNpc(index)) == null) {
                        Log.log("setNpcLook id wrong:" + index);
                        return;
                    }
                    lookChanged = true;
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    npc.lookSprite = sprite;
                    npc.setLookAction(look);
                }
                SpeechBubble.typing = false;
                BeginMidlet.pendingScript = call;
                call.setRunning(false);
                BeginMidlet.getInstance().showTip(info);
                return;
            }
            // Other speakers are soldiers; when one rides a role, the look goes on the role and
            // the role's id becomes the selected speaker.
            if ((index = ActorTable.indexOfStageActor(index)) != -1 && look > -1) {
                lookChanged = true;
                if (soldierArray[index].targetId == -1) {
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    soldierArray[index].lookSprite = sprite;
                    soldierArray[index].setLookAction(look);
                } else {
                    lookChanged = true;
                    SpeechBubble.lastSelected = roles[soldierArray[index].targetId].getId();
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    roles[soldierArray[index].targetId].lookSprite = sprite;
                    roles[soldierArray[index].targetId].setLookAction(look);
                }
            }
            BeginMidlet.pendingScript = call;
            call.setRunning(false);
            BeginMidlet.getInstance().showTip(info);
        } else if (api.equals("delNpc")) {
            // Removes by type: 0 an NPC, 1 a soldier, 2 a role, rebuilding allItems after a
            // removal.
            int id = call.readInt();
            int id2 = call.readInt();
            switch (id2) {
                case 0:
                    removeNpc(id);
                    resetNpcArray();
                    break;
                case 1: {
                    Block[] oldSoldierArray;
                    int[][] oldActions;
                    int index = -1;
                    // When more than one soldier exists, soldierArray closes the gap and
                    // actionPlan keeps its first length - 1 rows; cursor moves to soldier 0 when
                    // the new first row is a soldier, mode drops by one and shields are rebuilt.
                    // The only soldier leaves soldierArray null and mode 0.
                    boolean found = false;
                    for (int i = 0; i < soldierArray.length; i++) {
                        if (id == soldierArray[i].getId()) {
                            found = true;
                            index = i;
                            break;
                        }
                    }
                    if (!found) {
                        break;
                    }
                    if (soldierArray.length <= 1) {
                        soldierArray = null;
                        mode = 0;
                    } else {
                        oldSoldierArray = soldierArray;
                        oldActions = actionPlan;
                        soldierArray = new Block[soldierArray.length - 1];
                        actionPlan = new int[actionPlan.length - 1][actionPlan[0].length];
                        if (index == 0) {
                            System.arraycopy(oldSoldierArray, index + 1, soldierArray, 0, oldSoldierArray.length - 1);
                            System.arraycopy(oldActions, 0, actionPlan, 0, oldActions.length - 1);
                            if (actionPlan[0][0] == 1) {
                                cursor = soldierArray[0];
                            }
                        } else if (index == oldSoldierArray.length - 1) {
                            System.arraycopy(oldSoldierArray, 0, soldierArray, 0, oldSoldierArray.length - 1);
                            System.arraycopy(oldActions, 0, actionPlan, 0, oldActions.length - 1);
                        } else {
                            System.arraycopy(oldSoldierArray, 0, soldierArray, 0, index);
                            System.arraycopy(oldSoldierArray, index + 1, soldierArray, index, oldSoldierArray.length - index - 1);
                            System.arraycopy(oldActions, 0, actionPlan, 0, oldActions.length - 1);
                            if (actionPlan[0][0] == 1) {
                                cursor = soldierArray[0];
                            }
                        }
                        if (mode > 0) {
                            mode--;
                        }
                        updateShield();
                    }
                    resetNpcArray();
                    break;
                }
                case 2: { //role
                    BattleUnit[] oldRoles;
                    int index = -1;
                    boolean found = false;
                    for (int i = 0; roles != null && i < roles.length; i++) {
                        if (id == roles[i].getId()) {
                            found = true;
                            index = i;
                            break;
                        }
                    }
                    if (!found) {
                        break;
                    }
                    // The role's sprite and equipment are released before the array is rebuilt one
                    // shorter; the last role leaves roles null.
                    oldRoles = roles;
                    roles[index].sprite.release();
                    roles[index].clearEquipment();
                    roles[index] = null;
                    if (spriteCount > 0) {
                        spriteCount--;
                    }
                    if (oldRoles.length == 1) {
                        roles = null;
                    } else {
                        roles = new BattleUnit[oldRoles.length - 1];
                        if (index == 0) {
                            System.arraycopy(oldRoles, index + 1, roles, 0, oldRoles.length - 1);
                        } else if (index == oldRoles.length - 1) {
                            System.arraycopy(oldRoles, 0, roles, 0, oldRoles.length - 1);
                        } else {
                            System.arraycopy(oldRoles, 0, roles, 0, index);
                            System.arraycopy(oldRoles, index + 1, roles, index, oldRoles.length - index - 1);
                        }
                    }
                    resetNpcArray();
                    break;
                }
                default:
                    break;
            }
        } else if (api.equals("hideNpc")) {
            // Scope by index: 0 a plain NPC by id, 1 plan rows, 2 roles by id, 3 soldiers by id or
            // the role they ride.
            boolean hide = call.readBoolean();
            int id = call.readInt();
            int index = call.readInt();

            switch (index) {
                case 0: {
                    int count = npcs.size();
                    for (int i = 0; i < count; i++) {
                        NormalNpc npc = (NormalNpc) npcs.elementAt(i);
                        if (npc.id == id && npc.actorKind == 0) {
                            npc.visible = !hide;
                            break;
                        }
                    }
                    break;
                }
                case 1:
                    // Role rows match on the riding soldier's id; an empty role row changes
                    // whatever the id.
                    for (int i = 0; actionPlan != null && i < actionPlan.length; i++) {
                        switch (actionPlan[i][0]) {
                            case 0:
                                if (roles[actionPlan[i][1]].soldierIndex != -1) {
                                    if (soldierArray[roles[actionPlan[i][1]].soldierIndex].getId() == id) {
                                        roles[actionPlan[i][1]].visible = !hide;
                                    }
                                } else {
                                    roles[actionPlan[i][1]].visible = !hide;
                                }
                                break;
                            case 1:
                                if (soldierArray[actionPlan[i][1]].getId() == id) {
                                    soldierArray[actionPlan[i][1]].visible = !hide;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; roles != null && i < roles.length; i++) {
                        if (roles[i].getId() == id) {
                            roles[i].visible = !hide;
                            break;
                        }
                    }
                    break;
                case 3:
                    for (int i = 0; i < soldierArray.length; i++) {
                        if (soldierArray[i].getId() == id) {
                            if (soldierArray[i].targetId != -1) {
                                roles[soldierArray[i].targetId].visible = !hide;
                            } else {
                                soldierArray[i].visible = !hide;
                            }
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (api.equals("setActorSite")) {
            // Places a soldier relative to a plan row's tile: base (5,5) with r -1 and fw_back 1
            // puts it on (4,6), shown and facing dir.
            short dir = (short) call.readInt();
            short fw_back = (short) call.readInt();
            short r = (short) call.readInt();
            short index = (short) call.readInt(); //action index
            short actorId = (short) call.readInt();
            int baseX = 0, baseY = 0;
            switch (actionPlan[index][0]) {
                case 0:
                    baseX = roles[actionPlan[index][1]].getTileX();
                    baseY = roles[actionPlan[index][1]].getTileY();
                    break;
                case 1:
                    baseX = soldierArray[actionPlan[index][1]].getTileX();
                    baseY = soldierArray[actionPlan[index][1]].getTileY();
                    break;
                default:
                    break;
            }
            for (int i = 0; i < soldierArray.length; i++) {
                if (soldierArray[i].getId() == actorId) {
                    Block soldier = soldierArray[i];
                    soldier.visible = true;
                    soldier.setGridPosition(baseX + r, baseY + fw_back);
                    soldier.setTileTarget(baseX + r, baseY + fw_back);
                    soldier.setFrame(dir);
                    break;
                }
            }
        } else if (api.equals("getGoodsNum")) {
            int id = call.readInt();
            int type = call.readInt();
            int result = 0;
            // Types 0 and 1 count goods, 2 and 3 equipment; others answer 0.
            switch (type) {
                case 0:
                case 1:
                    result = Bonuses.countGoods(id);
                    break;
                case 2:
                case 3:
                    result = Bonuses.countEquipGoods(id);
                    break;
                default:
                    break;
            }
            call.returnInt(result);
        } else if (api.equals("addGoods")) {
            boolean showToast = false;
            // With a toast requested the script pauses until the tip is done; arguments follow as
            // count, id and type.
            if (showToast = call.readBoolean()) {
                BeginMidlet.pendingScript = call;
                call.setRunning(false);
            }

            int count = call.readInt();
            int id = call.readInt();
            int type = call.readInt();
            giveReward(type, id, count, (short) 0, showToast);
        } else if (api.equals("addGoodsLv")) {
            boolean showToast = false;
            if ((showToast = call.readBoolean())) {
                BeginMidlet.pendingScript = call;
                call.setRunning(false);
            }
            // Same as addGoods with a level read first, applied to equipment only.
            int level = call.readInt();
            int count = call.readInt();
            int id = call.readInt();
            int type = call.readInt();
            giveReward(type, id, count, (short) level, showToast);
        } else if (api.equals("delGoods")) {
            int count = call.readInt();
            int goodsId = call.readInt();
            int itemtype = call.readInt();
            // Picks the last slot holding the id with at least count units and removes count from
            // it; nothing is removed when no single slot holds enough.
            int index = -1;
            switch (itemtype) {
                case 0:
                case 1:
                    for (int i = 0; i < Bonuses.goods.length; i++) {
                        if (Bonuses.goods[i] != null
                                && Bonuses.goods[i].id == goodsId
                                && Bonuses.goodsCounts[i] >= count) {
                            index = i;
                        }
                    }
                    if (index != -1) {
                        for (int i = 0; i < count; i++) {
                            Bonuses.removeGoods(index);
                        }
                    }
                    break;
                case 2:
                case 3:
                    for (int i = 0; i < Bonuses.equips.length; i++) {
                        if (Bonuses.equips[i] != null
                                && Bonuses.equips[i].id == goodsId
                                && Bonuses.equipCounts[i] >= count) {
                            index = i;
                        }
                    }
                    if (index != -1) {
                        for (int i = 0; i < count; i++) {
                            Bonuses.removeEquip(index);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (api.equals("clearGoods")) {
            // Empties the inventory into fresh 99-slot arrays.
            Bonuses.goodsCount = 0;
            Bonuses.equipCount = 0;
            Bonuses.goods = null;
            Bonuses.goodsCounts = null;
            Bonuses.equips = null;
            Bonuses.equipCounts = null;
            Bonuses.goods = new ActorBase[99];
            Bonuses.goodsCounts = new int[99];
            Bonuses.equips = new ActorBase[99];
            Bonuses.equipCounts = new int[99];
        } else if (api.equals("showMapName")) {
            // Frame count first, then the text shown by render.
            mapNameId = call.readInt();
            mapNameText = call.readString();
        } else if (api.equals("appendTkActor")) {
            // Arguments: y, x, type id, facing. The new role gets id spriteCount - 1, stats and
            // sprite from the role table, this map, and a bottom-centre position; the array grows
            // by copying.
            int y = call.readInt();
            int x = call.readInt();
            int look = call.readInt();
            int dir = call.readInt();
            spriteCount++;
            int index = findIndex(look, ActorTable.tkActorIds);
            if (roles == null) {
                roles = new BattleUnit[spriteCount];
                roles[0] = new BattleUnit(1);
                roles[0].setId(0, 2);
                roles[0].setTypeId(ActorTable.tkActorIds[index]);
                roles[0].initFromTable();
                Sprite sprite = ResourceLoader.loadSprite(ActorTable.tkSprites[index], ActorTable.tkImages[index]);
                roles[0].sprite = sprite;
                roles[0].mapName = camera.mapName;
                roles[0].setPixelPosition(x * 24 + 12, (y + 1) * 24);
                roles[0].setFrame(dir);
                roles[0].setGridPosition(x, y);
                roles[0].setTileTarget(x, y);
                roles[0].typeIndex = index;
                resetNpcArray();
            } else {
                BattleUnit npc = new BattleUnit(1);
                BattleUnit[] copy = roles;
                npc.setId(spriteCount - 1, 2);
                npc.setTypeId(ActorTable.tkActorIds[index]);
                npc.initFromTable();
                Sprite sprite = ResourceLoader.loadSprite(ActorTable.tkSprites[index], ActorTable.tkImages[index]);
                npc.sprite = sprite;
                npc.mapName = camera.mapName;
                npc.setPixelPosition(x * 24 + 12, (y + 1) * 24);
                npc.setFrame(dir);
                npc.typeIndex = index;
                npc.setGridPosition(x, y);
                npc.setTileTarget(x, y);
                roles = new BattleUnit[copy.length + 1];
                System.arraycopy(copy, 0, roles, 0, copy.length);
                roles[copy.length] = null;
                roles[copy.length] = npc;
                resetNpcArray();
            }
        } else if (api.equals("moveDrTKTo")) {//移动
            // Same arguments and behaviour as moveTKTo.
            callApi(call, "moveTKTo");
        } else if (api.equals("moveTKTo")) {
            // A positive UnitId moves that role if it is outside the team; otherwise every role
            // outside the team is placed along the row starting at x and shifted by its array
            // index, so roles 0 and 2 with x 10 land on 10 and 12.
            int y = call.readInt();
            int x = call.readInt();
            String mapId = call.readString();
            int UnitId = call.readInt();
            int look = call.readInt();
            int index = -1;
            if (UnitId > 0) {
                for (int i = 0; i < roles.length; i++) {
                    if (roles[i].inTeam || roles[i].getId() != UnitId) {
                        continue;
                    }
                    index = i;
                    break;
                }
                if (index == -1) {
                    return;
                }
                roles[index].mapName = mapId;
                roles[index].setGridPosition(x, y);
                roles[index].setPixelPosition(x * 24 + 12, (y + 1) * 24);
                roles[index].setTileTarget(x, y);
                roles[index].setFrame(look);
            } else {
                for (int i = 0; i < roles.length; i++) {
                    if (roles[i].inTeam) {
                        continue;
                    }
                    roles[i].mapName = mapId;
                    roles[i].setGridPosition(x + i, y);
                    roles[i].setPixelPosition(x * 24 + 12 + i * 24, (y + 1) * 24);
                    roles[i].setTileTarget(x + i, y);
                    roles[i].setFrame(look);
                }
            }
        } else if (api.equals("resetNpcArray")) {
            resetNpcArray();
        } else if (api.equals("removeTeam")) {//移出队伍
            // id is a plan slot, read after removeOrphanAction may have shortened the plan. The
            // unit leaves any vehicle, its kind and index are remembered in teamTable, updating
            // the entry for that slot or appending one, and its row is removed.
            int id;
            id = call.readInt();
            removeOrphanAction();

            exitVehicleAt(id);
            for (int i = 0; teamTable != null && i < teamTable.length; i++) {
                if (teamTable[i][0] == id) {
                    teamTable[i][1] = actionPlan[id][0];
                    teamTable[i][2] = actionPlan[id][1];
                    removeFromTeam(id);
                    updateShield();
                    return;
                }
            }
            if (teamTable == null) {
                teamTable = new int[1][3];
            } else {
                int[][] oldTeamTable = teamTable;
                teamTable = new int[oldTeamTable.length + 1][3];
                System.arraycopy(oldTeamTable, 0, teamTable, 0, oldTeamTable.length);
            }
            teamTable[teamTable.length - 1][0] = id;
            teamTable[teamTable.length - 1][1] = actionPlan[id][0];
            teamTable[teamTable.length - 1][2] = actionPlan[id][1];
            removeFromTeam(id);
            updateShield();
        } else if (api.equals("addTeam")) {//加到队伍
            // Finds the remembered entry whose stored index names a soldier with this id and adds
            // that kind and index back; teamTable must exist.
            int id = call.readInt();
            removeOrphanAction();
            for (int i = 0; i < teamTable.length; i++) {
                int x = teamTable[i][2];
                if (id == soldierArray[x].getId()) {
                    instance.addToTeam(teamTable[i][1], teamTable[i][2]);
                    break;
                }
            }
            updateShield();
        } else if (api.equals("appendActor")) {
            // The first soldier creates soldierArray, takes the player name and becomes leader;
            // later ones are appended, added to the team, placed on the previous soldier's tile
            // and lined up. mode counts soldiers.
            int id = call.readInt();
            mode++;
            int index = findIndex(id, ActorTable.actorIds);

            if (soldierArray == null) {
                soldierArray = new Block[mode];
                soldierArray[0] = new Block(ActorTable.actorIds[index]);
                soldierArray[0].setId(0, 1);
                soldierArray[0].setTypeId(ActorTable.actorIds[index]);
                soldierArray[0].loadStats();
                Sprite sprite = ResourceLoader.loadSprite(ActorTable.actorSprites[index], ActorTable.actorImages[index]);
                soldierArray[0].sprite = sprite;
                soldierArray[0].inTeam = true;
                soldierArray[0].mapName = camera.mapName;
                soldierArray[0].typeIndex = index;
                if (BeginMidlet.playerName != null) {
                    soldierArray[0].name = BeginMidlet.playerName.toString();
                }

                instance.addToTeam(1, 0);
                resetNpcArray();
            } else {
                removeOrphanAction();
                Block npc = new Block(ActorTable.actorIds[index]);
                npc.setId(mode - 1, 1);
                npc.setTypeId(ActorTable.actorIds[index]);
                npc.loadStats();
                Sprite sprite = ResourceLoader.loadSprite(ActorTable.actorSprites[index], ActorTable.actorImages[index]);
                npc.sprite = sprite;
                npc.mapName = camera.mapName;
                Block[] oldSoldierArray = soldierArray;
                soldierArray = new Block[soldierArray.length + 1];
                System.arraycopy(oldSoldierArray, 0, soldierArray, 0, oldSoldierArray.length);
                soldierArray[oldSoldierArray.length] = null;
                soldierArray[oldSoldierArray.length] = npc;

                instance.addToTeam(1, npc.id);

                int newIndex = mode - 1;
                soldierArray[newIndex].inTeam = true;
                soldierArray[newIndex].setPixelPosition(soldierArray[newIndex - 1].getPixelX(), soldierArray[newIndex - 1].getPixelY());
                soldierArray[newIndex].setGridPosition(soldierArray[newIndex - 1].getTileX(), soldierArray[newIndex - 1].getTileY());
                soldierArray[newIndex].typeIndex = index;
                resetNpcArray();
                lineUpTeam();
            }
            updateShield();
        } else if (api.equals("resumeRoleHP")) {//补血
            // Refills hit points for the party.
            updateSprites();
        } else if (api.equals("resumeTankSX")) {
            int index;
            index = call.readInt();
            // Copies counters for the given mask, see applyStateMask.
            applyStateMask(index);
        } else if (api.equals("addArrow")) {
            // Arguments facing, y, x; the arrow stands at the tile's bottom centre.
            int dir = call.readInt();
            int y = call.readInt();
            int x = call.readInt();

            LoopSprite blast = new LoopSprite();
            blast.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            Sprite sprite = ResourceLoader.loadSprite("/role/arrow.sprite", "/role/arrow.png");
            blast.sprite = sprite;
            blast.setFrame(dir);
            arrowList.addElement(blast);
        } else if (api.equals("addTarget")) {
            // The id given to the sprite is what delTarget matches against startFrame.
            int id = call.readInt();
            int dir = call.readInt();
            int y = call.readInt();
            int x = call.readInt();
            LoopSprite blast = new LoopSprite(id);
            blast.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            Sprite sprite = ResourceLoader.loadSprite("/role/renwubiaoshi.sprite", "/role/renwubiaoshi.png");
            blast.sprite = sprite;
            blast.setFrame(dir);
            queueList.addElement(blast);
        } else if (api.equals("delTarget")) {
            int id = call.readInt();
            for (int i = 0; i < queueList.size(); i++) {
                LoopSprite blast = (LoopSprite) queueList.elementAt(i);
                if (blast.startFrame == id) {
                    queueList.removeElementAt(i);
                    break;
                }
            }
        } else if (api.equals("setFocusToSite")) {
            // Turns the target tile into a view corner in tiles by keeping its offset from the
            // current centre tile, clamps it to the map and queues it. On a 240 by 320 screen at
            // view (0,0) the centre tile is (5,6), so target (15,6) queues corner (10,0).
            focusMode = 3;
            // tile at the centre of the current view
            int stx = (camera.viewX + (Screen2.screenWidth >> 1)) / 24;
            int sty = (camera.viewY + (Screen2.screenHeight >> 1)) / 24;
            boolean loc = call.readBoolean();
            int starty = call.readInt();
            int startx = call.readInt();
            // loc halts scripts through ApiCall.halted until update has drained the queue.
            if (loc) {
                ApiCall.halted = true;
            }
            int offsetx = startx - stx;
            int offsety = starty - sty;
            int x1 = camera.viewX / 24 + offsetx;
            int y1 = camera.viewY / 24 + offsety;
            if (x1 < 0) {
                x1 = 0;
            } else if ((x1 + camera.getViewWidth() / 24) > camera.getColumns()) {
                x1 = camera.getColumns() - camera.getViewWidth() / 24;
            }
            if (y1 < 0) {
                y1 = 0;
            } else if ((y1 + camera.getViewHeight() / 24) > camera.getRows()) {
                y1 = camera.getRows() - camera.getViewHeight() / 24;
            }
            viewPositions[viewWriteIndex % viewPositions.length][0] = x1;
            viewPositions[viewWriteIndex % viewPositions.length][1] = y1;
            viewWriteIndex++;
        } else if (api.equals("setWindowPosition")) {
            // Sets the view in pixels directly, y first.
            int y = call.readInt();
            int x = call.readInt();
            if (camera != null) {
                camera.setViewPosition(x, y);
            }
        } else if (api.equals("addBox")) {
            // Chests use the plain box sprite; addSpecialBox uses the mbox sprite, with the same
            // arguments.
            addBoxAt(call, "/role/box.sprite", "/role/box.png");
        } else if (api.equals("addSpecialBox")) {
            addBoxAt(call, "/role/mbox.sprite", "/role/mbox.png");
        } else if (api.equals("openBox")) {
            // Records the box as opened, then shows frame 1; a box not on this map is only logged.
            int id;
            BoxActor boxs;
            id = call.readInt();
            BoxStore.openBox(id);
            if ((boxs = findBox(id)) != null) {
                boxs.setFrame(1);
            } else {
                Log.log("openBox :" + id + "没有找到");
            }
        } else if (api.equals("closeBox")) {
            int id;
            BoxActor boxs;
            id = call.readInt();
            // Records the box as closed, then shows frame 0.
            BoxStore.closeBox(id);
            if ((boxs = findBox(id)) != null) {
                boxs.setFrame(0);
            } else {
                Log.log("openBox :" + id + "没有找到");
            }
        } else if (api.equals("addRock")) {
            // A rock already opened in BoxStore is not created; otherwise it keeps the call, loads
            // its script and runs main, without being added to actorList here.
            int y = call.readInt();
            int x = call.readInt();
            String imgName = call.readString();
            int id = call.readInt();
            if (BoxStore.isBoxOpen(id)) {
                return;
            }
            BoxActor boxs = new BoxActor(id);
            boxs.setGridPosition(x, y);
            boxs.name = "" + imgName;
            boxs.waitingCall = call;
            ApiCall script = ResourceLoader.loadScript("" + imgName, boxs);
            boxs.onFinish = script;
            boxs.callFunction("main");
        } else if (api.equals("openRock")) {
            // Marks the rock opened and lets it handle openRock with the caller kept in
            // waitingCall.
            int id;
            BoxActor b;
            id = call.readInt();
            BoxStore.openBox(id);
            if ((b = findBox(id)) != null) {
                b.waitingCall = call;
                b.callApi(call, "openRock");
            } else {
                Log.log("openBox :" + id + "没有找到");
            }
        } else if (api.equals("delRock")) {
            int id;
            id = call.readInt();
            System.out.println("del Rock  id=" + id);
            // Removes the newest box with the id.
            removeRock(id);
        } else if (api.equals("setMapView")) {
            // Centres the view on a tile, reading row then column: column 10 on a 240 wide screen
            // gives viewX 252 - 120 = 132. Only the bottom of Y is clamped, and camera following
            // stops.
            int row = call.readInt();
            int viewX = call.readInt() * 24 + 12 - Screen2.screenWidth / 2;
            int viewY = Math.min(row * 24 + 12 - Screen2.screenHeight / 2, camera.getRows() * 24 - Screen2.screenHeight);
            camera.setViewPosition(viewX, viewY);
            focusMode = 0;
        } else if (api.equals("addNpc")) {
            // The script pauses and is kept in pendingKsp; the NPC loads its own script and runs
            // main, and is not put into npcs here.
            int y = call.readInt();
            int x = call.readInt();
            String name2 = call.readString();
            int id = call.readInt();
            call.setRunning(false);
            NormalNpc npc = new NormalNpc();
            npc.setId(id, 0);
            npc.setGridPosition(x, y);
            npc.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            npc.pendingKsp = call;
            ApiCall script = ResourceLoader.loadScript("" + name2, npc);
            npc.onFinish = script;
            npc.callFunction("main");
        } else if (api.equals("addEnemy")) {
            // The enemy loads its script and gets main; it is not put into enemyList here.
            int y = call.readInt();
            int x = call.readInt();
            String name2 = call.readString();
            int id = call.readInt();
            EnemyNpc enemy = new EnemyNpc();
            enemy.setId(id);
            enemy.setGridPosition(x, y);
            enemy.setGridPos(x, y);
            enemy.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            enemy.setListener(ResourceLoader.loadScript("" + name2, enemy));
            enemy.notifyEvent("main");
        } else if (api.equals("delEnemy")) {
            // Removes the first enemy with the id and rebuilds allItems.
            int id = call.readInt();
            int len = enemyList.size();
            for (int i = 0; i < len; i++) {
                EnemyNpc npc = (EnemyNpc) enemyList.elementAt(i);
                if (npc.getId() == id) {
                    enemyList.removeElementAt(i);
                    resetNpcArray();
                    break;
                }
            }
        } else if (api.equals("getBoxId")) {
            call.returnInt(boxId);
        } else if (api.equals("setViewToNpc")) {
            // Id -1 builds a temporary NPC at the given tile only to aim the camera; otherwise a
            // missing NPC is logged and nothing moves.
            boolean wait = call.readBoolean();
            int id = call.readInt();
            NormalNpc npc = null;
            int x = 0, y = 0;
            boolean find = false;
            if (id == -1) {
                y = call.readInt();
                x = call.readInt();
                npc = new NormalNpc();
                npc.setGridPosition(x, y);
                npc.setPixelPosition(x * 24 + 12, (y + 1) * 24);
                find = true;
            } else {
                if ((npc = findNpc(id)) == null) {
                    Log.log("setViewToNpc id 错误：" + id);
                    return;
                }
            }
            followTarget = npc;
            viewTargetIsNew = find;
            startViewFocus(wait, 2, call);
        } else if (api.equals("setViewToSoldier")) {
            // focusIndex becomes a soldierArray index.
            boolean wait = call.readBoolean();
            int id = call.readInt();
            focusIndex = ActorTable.indexOfStageActor(id);
            viewPlayer = false;
            startViewFocus(wait, 1, call);
        } else if (api.equals("setViewToPlayer")) {
            // focusIndex is a plan row.
            boolean wait = call.readBoolean();
            int id = call.readInt();
            focusIndex = id;
            viewPlayer = true;
            startViewFocus(wait, 1, call);
        } else if (api.equals("setActorAction")) {
            // Forwards to the unit at a valid plan row.
            int id = 0;
            if ((id = call.readInt()) >= 0 && id < actionPlan.length) {
                int pos = actionPlan[id][1];
                if (actionPlan[id][0] == 0) {
                    roles[pos].callApi(call, "setAction");
                } else if (actionPlan[id][0] == 1) {
                    soldierArray[pos].callApi(call, "setAction");
                }
            }
        } else if (api.equals("setSoldierAction")) {
            // Forwards to the soldier with the id.
            int id = call.readInt();
            soldierArray[ActorTable.indexOfStageActor(id)].callApi(call, "setAction");
        } else if (api.equals("setNpcAction")) {
            // The NPC wrappers below forward to the NPC's callApi; only setNpcPlay keeps the call
            // as onLoop.
            setNpc(call, "setAction", false);
        } else if (api.equals("setNpcRect")) {
            setNpc(call, "setRect", false);
        } else if (api.equals("setNpcPlay")) {
            setNpc(call, "playAction", true);
        } else if (api.equals("setNpcRoute")) {
            setNpc(call, "setRoute", false);
        } else if (api.equals("setNpcPass")) {
            setNpc(call, "setPass", false);
        } else if (api.equals("setControl")) {
            // True gives control back with the camera on plan row 0; false only blocks input,
            // leaving controlMode as it is.
            boolean control = false;
            if (control = call.readBoolean()) {
                controlEnabled = true;
                controlMode = 1;
                focusMode = 1;
                focusIndex = 0;
            } else {
                controlEnabled = false;
            }
        } else if (api.equals("loadMap")) {
            // Resets map flags, strips a leading "/map", clears the per-map lists, loads the map
            // and moves every party unit onto it; the screen stays inactive until setMapShow.
            touchEnabled = true;
            EnemyNpc.roaming = true;
            Screen2.loading = false;
            mapName = call.readString();
            if (mapName.startsWith("/map")) {
                mapName = mapName.substring(4, mapName.length());
            }
            clearLists();
            loadMap(mapName + "");
            if (actionPlan != null) {
                for (int i = 0, l = actionPlan.length; i < l; i++) {
                    int type = actionPlan[i][0];
                    int index = actionPlan[i][1];
                    switch (type) {
                        case 0:
                            roles[index].mapName = camera.mapName;
                            break;
                        case 1:
                            soldierArray[index].mapName = camera.mapName;
                            break;
                        default:
                            break;
                    }
                }
            }
            this.active = false;
        } else if (api.equals("setMapShow")) {
            // Activates and shows the map screen.
            this.active = true;
            visible = true;
        } else if (api.equals("setNpcTo")) {
            // Moves the NPC to the tile at once, setting grid, target and bottom-centre pixel.
            int y = call.readInt();
            int x = call.readInt();
            int id = call.readInt();
            NormalNpc npc;
            (npc = findNpc(id)).setGridPosition(x, y);
            npc.setTileTarget(x, y);
            npc.setPixelPosition(x * 24 + 12, (y + 1) * 24);
        } else if (api.equals("setActorTo")) {
            // Slot outside the plan returns early; otherwise the unit is placed on the tile.
            int id = 0;
            int y = call.readInt();
            int x = call.readInt();
            if ((id = call.readInt()) >= actionPlan.length) {
                return;
            }
            switch (actionPlan[id][0]) {
                case 0:
                    roles[actionPlan[id][1]].placeOnTile(x, y);
                    break;
                case 1:
                    soldierArray[actionPlan[id][1]].placeOnTile(x, y);
                    break;
                default:
                    return;
            }
        } else if (api.equals("setPlayerTo")) {
            // Moves the leader to the tile at once.
            int y = call.readInt();
            int x = call.readInt();
            if (cursor != null) {
                cursor.setGridPosition(x, y);
                cursor.setTileTarget(x, y);
                cursor.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            }
        } else if (api.equals("setRoleTo")) {
            // Type 0 moves a role by id only when it is on this map; type 1 moves a soldier by id.
            int dir = call.readInt();
            int y = call.readInt();
            int x = call.readInt();
            int type = call.readInt();
            int id = call.readInt();
            switch (type) {
                case 0:
                    int eindex = ActorTable.indexOfBlock(id);
                    if (eindex < roles.length && roles[eindex] != null) {
                        if (roles[eindex].mapName.equals(camera.mapName)) {
                            roles[eindex].setGridPosition(x, y);
                            roles[eindex].setPixelPosition(x * 24 + 12, (y + 1) * 24);
                            roles[eindex].setFrame(dir);
                        }
                    }
                    break;
                case 1:
                    eindex = ActorTable.indexOfStageActor(id);
                    if (eindex < soldierArray.length && soldierArray[eindex] != null) {
                        soldierArray[eindex].setGridPosition(x, y);
                        soldierArray[eindex].setPixelPosition(x * 24 + 12, (y + 1) * 24);
                        soldierArray[eindex].setFrame(dir);
                    }
                    break;
                default:
                    break;
            }
        } else if (api.equals("setPlayerAction")) {
            int id = call.readInt();
            // Sets the leader's frame.
            cursor.setFrame(id);
        } else if (api.equals("toLand")) {
            // Leaves ride mode by swapping the leader's sprite for the walking one, loaded through
            // the image cache, keeping the facing from state.
            if (cursor.rideMode != 0) {
                cursor.rideMode = 0;
                int frame = ((Actor2) cursor).state;
                Image image = loadImage("/role/actor1.png");
                Sprite sprite = ResourceLoader.createSprite("/role/actor1.sprite", image);
                cursor.sprite = sprite;
                cursor.sprite.setAction(frame);
            }
        } else if (api.equals("setActorRoute")) {
            // Route for a plan row; the call goes to the unit so it can resume the script; an
            // invalid row is logged.
            int i = 0;
            int index = call.readInt();
            boolean loc = call.readBoolean();
            String path = call.readString();
            if (index >= 0 && index < actionPlan.length) {
                i = index;
                if (actionPlan[i][0] == 0) {
                    System.out.println("route =" + path);
                    roles[actionPlan[i][1]].setRoute(loc, path, call);

                } else if (actionPlan[i][0] == 1) {
                    soldierArray[actionPlan[i][1]].setRoute(loc, path, call);
                }
                return;
            }
            Log.log("setActorAction index1 :" + index);
            Log.log("setActorAction wrong:" + index);
        } else if (api.equals("setTKRoute")) {
            // Route for a role by id.
            int index = call.readInt();
            boolean loc = call.readBoolean();
            String path = call.readString();
            roles[ActorTable.indexOfBlock(index)].setRoute(loc, path, call);
        } else if (api.equals("setSoldierRoute")) {
            // A soldier riding a role hands the route to the role.
            int index = call.readInt();
            boolean loc = call.readBoolean();
            String path = call.readString();
            if (soldierArray[ActorTable.indexOfStageActor(index)].targetId != -1) {
                roles[soldierArray[ActorTable.indexOfStageActor(index)].targetId].setRoute(loc, path, call);
            } else {
                soldierArray[ActorTable.indexOfStageActor(index)].setRoute(loc, path, call);
            }
        } else if (api.equals("setPlayerRoute")) {
            // Forwards to the leader.
            cursor.callApi(call, "setRoute");
        } else if (api.equals("moveTeamTo")) {//移动
            // Builds a route from the leader to the tile: horizontal first, then vertical. Leader
            // (5,5) to (2,7) gives p1 3 and p2 -2, so the path is "L3D2".
            int id = call.readInt();
            boolean loc = call.readBoolean();
            int y = call.readInt();
            int x = call.readInt();
            int p1 = cursor.getTileX() - x;
            int p2 = cursor.getTileY() - y;
            String left = p1 == 0 ? "" : p1 > 0 ? "L" : "R";
            String up = p2 == 0 ? "" : p2 > 0 ? "U" : "D";
            String path;
            if ((p1 != 0 && p2 != 0)) {
                path = left + Math.abs(p1) + up + Math.abs(p2);
            } else {
                if (p1 != 0) {
                    path = left + Math.abs(p1);
                } else {
                    path = up + Math.abs(p2);
                }
            }
            // The team walks the route in single file, with id stored on each unit.
            if (path != null && path != "") {
                playSteps(loc, path, id, call);
            }
        } else if (api.equals("setTeamRouteBy")) {
            // Team walks a given route with an id.
            int index = call.readInt();
            boolean loc = call.readBoolean();
            String path = call.readString();
            playSteps(loc, path, index, call);
        } else if (api.equals("setTeamRoute")) {
            // Team walks a given route with no id.
            boolean loc = call.readBoolean();
            String path = call.readString();
            playSteps(loc, path, -1, call);
        } else if (api.equals("setNpcLook")) {
            // Look sprite for an NPC; lookChanged makes onDrawLayer paint it.
            int index = call.readInt();
            int id = call.readInt();
            NormalNpc npc;
            if ((npc = findNpc(id)) == null) {
                Log.log("setNpcLook id wrong:" + id);
                return;
            }
            lookChanged = true;
            Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
            npc.lookSprite = sprite;
            npc.setLookAction(index);
        } else if (api.equals("closeNpcLook")) {
            // Removes the NPC's look sprite.
            NormalNpc npc;
            int id = call.readInt();
            if ((npc = findNpc(id)) == null) {
                Log.log("closeNpcLook id wrong:" + id);
                return;
            }
            npc.lookSprite = null;
        } else if (api.equals("setPlayerLook")) {
            // Look sprite for the leader.
            int id = call.readInt();
            if (cursor != null) {
                Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                cursor.lookSprite = sprite;
                cursor.setLookAction(id);
            }
        } else if (api.equals("setActorLook")) {
            // Look sprite for the unit at a plan row.
            int id = call.readInt();
            int index = call.readInt();
            if (index >= 0 && index < actionPlan.length) {
                int i = actionPlan[index][1];
                if (actionPlan[index][0] == 0) {
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    roles[i].lookSprite = sprite;
                    roles[i].setLookAction(id);
                } else if (actionPlan[index][0] == 1) {
                    Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    soldierArray[i].lookSprite = sprite;
                    soldierArray[i].setLookAction(id);
                }
            }
        } else if (api.equals("closePlayerLook")) {
            // Removes the leader's look sprite.
            if (cursor != null) {
                cursor.lookSprite = null;
            }
        } else if (api.equals("closeActorLook")) {
            // Removes the look sprite of the unit at a plan row.
            int index = call.readInt();
            if (index < actionPlan.length) {
                int i = actionPlan[index][1];
                if (actionPlan[index][0] == 0) {
                    roles[i].lookSprite = null;
                } else if (actionPlan[index][0] == 1) {
                    soldierArray[i].lookSprite = null;
                }
            }
        } else if (api.equals("addScriptTile")) {
            // Stopping on tile (x, y) will run the named script through onHide.
            int y = call.readInt();
            int x = call.readInt();
            String itemImgPath = call.readString();
            ObjectEntry item = new ObjectEntry("" + itemImgPath, x, y);
            overlayList.addElement(item);
        } else if (api.equals("delectScriptTile")) {
            // Removes every script tile with the name.
            String name2 = call.readString();
            removeScriptTile("" + name2);
        } else if (api.equals("hideEnemy")) {
            // Rebuilds allItems without enemies, so they vanish until showEnemy.
            rebuildItemList();
        } else if (api.equals("showEnemy")) {
            resetNpcArray();
        } else if (api.equals("moveNpcTo")) { //移动
            // Forwards to the NPC's move handler; a missing NPC is logged.
            NormalNpc npc;
            int id = call.readInt();
            if ((npc = findNpc(id)) == null) {
                Log.log("moveNpcTo id wrong:" + id);
                return;
            }
            npc.callApi(call, "moveTo");
        } else if (api.equals("movePlayerTo")) {
            // Forwards to the leader's move handler.
            cursor.callApi(call, "moveTo");
        } else if (api.equals("moveActorTo")) {
            // Moves the unit at a plan row to the tile with the given type and the call.
            int type = call.readInt();
            boolean loc = call.readBoolean();
            int y = call.readInt();
            int x = call.readInt();
            int id = call.readInt();
            if (actionPlan[id][0] == 0) {
                roles[actionPlan[id][1]].moveTo(x, y, loc, type, call);
            } else if (actionPlan[id][0] == 1) {
                soldierArray[actionPlan[id][1]].moveTo(x, y, loc, type, call);
            }
        } else if (api.equals("setActorDispose")) {
            // The main unit moves by an offset from its tile; the second and third go to offsets
            // from the main unit's destination. Main at (5,5) with mainDx 1 heads to (6,5), and
            // secondDx -1 sends the second to (5,5).
            int secondType = call.readInt();
            int thirdType = call.readInt();
            int mainType = call.readInt();
            int secondDy = call.readInt();
            int secondDx = call.readInt();
            int thirdDy = call.readInt();
            int thirdDx = call.readInt();
            int mainDy = call.readInt();
            int mainDx = call.readInt();
            int second = call.readInt();
            int third = call.readInt();
            int id = call.readInt();
            int index = actionPlan[id][1];
            int sourceCx = 0;
            int sourceCy = 0;

            if (actionPlan[id][0] == 0) {
                sourceCx = roles[index].getTileX() + mainDx;
                sourceCy = roles[index].getTileY() + mainDy;
                roles[index].moveTo(sourceCx, sourceCy, false, mainType, call);
            } else if (actionPlan[id][0] == 1) {
                sourceCx = soldierArray[index].getTileX() + mainDx;
                sourceCy = soldierArray[index].getTileY() + mainDy;
                soldierArray[index].moveTo(sourceCx, sourceCy, false, mainType, call);
            }
            // the last actor that moves is the one that blocks the script
            boolean pass = true;
            if (second >= 0 && second < actionPlan.length) {
                int cx1 = sourceCx + secondDx;
                int cy1 = sourceCy + secondDy;
                int slot = actionPlan[second][1];
                if (actionPlan[second][0] == 0) {
                    roles[slot].moveTo(cx1, cy1, true, secondType, call);
                } else if (actionPlan[second][0] == 1) {
                    soldierArray[slot].moveTo(cx1, cy1, true, secondType, call);
                }
                pass = false;
            }
            if (third >= 0 && third < actionPlan.length) {
                int cx1 = sourceCx + thirdDx;
                int cy1 = sourceCy + thirdDy;
                int slot = actionPlan[third][1];
                if (actionPlan[third][0] == 0) {
                    roles[slot].moveTo(cx1, cy1, pass, thirdType, call);
                } else if (actionPlan[third][0] == 1) {
                    soldierArray[slot].moveTo(cx1, cy1, pass, thirdType, call);
                }
            }
        } else if (api.equals("setNpcSpeed")) {
            // Forwards to the NPC's speed handler.
            NormalNpc npc;
            int id = call.readInt();
            if ((npc = findNpc(id)) == null) {
                Log.log("setNpcSpeed id wrong:" + id);
                return;
            }
            npc.callApi(call, "setSpeed");
        } else if (api.equals("setNpcMove")) {
            // Forwards to the NPC's move handler.
            NormalNpc npc;
            int id = call.readInt();
            if ((npc = findNpc(id)) == null) {
                Log.log("setNpcSpeed id wrong:" + id);
                return;
            }
            npc.callApi(call, "setMove");
        } else if (api.equals("setPlayerSpeed")) {
            // Y first, then X, in thousandths of a pixel per update.
            playerSpeedY = call.readInt();
            playerSpeed = call.readInt();
        } else if (api.equals("setCameraSpeed")) {
            // Y first, then X; 12000 moves at most 12 pixels per update.
            cameraSpeedY = call.readInt();
            cameraSpeed = call.readInt();
        } else if (api.equals("onTeam")) {
            // Rebuilds follower waypoints.
            lineUpTeam();
        } else if (api.equals("stopOnTeam")) {
            // Pauses or resumes the follower loop in update.
            teamStopped = call.readBoolean();
        } else if (api.equals("clearMemory")) { //清除内存
            // Locks the calling script, tears down the map and sets the loading flag.
            BeginMidlet.lockScript(call);
            reset();
            Screen2.loading = true;
        } else if (api.equals("isHasSpace")) {
            // Answers whether inventory of the given type has room.
            int type = call.readInt();
            boolean enoughSpace = Bonuses.hasSpace(type);
            call.returnBoolean(enoughSpace);
        } else if (api.equals("enterShop")) {
            // The first int is overwritten, so the second is the shop index and the third the
            // type.
            int index = call.readInt();
            index = call.readInt();
            int type = call.readInt();
            BeginMidlet.missionScene.openShop(type, index);
        } else if (api.equals("saleGoods")) {
            // Opens the shop with type -100 and index 0.
            BeginMidlet.missionScene.openShop(-100, 0);
        } else if (api.equals("setLoopSprite")) {
            // lock pauses the script and keeps it as onFinish; range sets how many loops to play.
            boolean lock = call.readBoolean();
            int dir = call.readInt();
            int range = call.readInt();
            int y = call.readInt();
            int x = call.readInt();
            String imgName = call.readString();
            String name2 = call.readString();
            LoopSprite blast = new LoopSprite();
            if (lock) {
                call.setRunning(false);
                blast.onFinish = call;
            }
            Sprite sprite = ResourceLoader.loadSprite(name2, imgName);
            blast.sprite = sprite;
            blast.setFrame(dir);
            blast.setGridPosition(x, y);
            blast.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            blast.loopLimit = range;
            blastActive = true;
            blastList.addElement(blast);
        } else if (api.equals("isEquipment")) {
            // Both codes are trimmed; true at the first slot of the actor with a matching code,
            // false otherwise.
            boolean isRole = call.readBoolean();
            String code = call.readString();
            int actorId = call.readInt();
            String itemCode = "";
            code = code.trim();
            if (isRole) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        if (roles[i].getId() == actorId) {
                            ProgressState[] items = roles[i].equipSlots;
                            for (int j = 0; j < items.length; j++) {
                                if (items[j] != null) {
                                    itemCode = items[j].code.trim();
                                    if (itemCode.equals(code)) {
                                        call.returnBoolean(true);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (soldierArray != null) {
                for (int i = 0; i < soldierArray.length; i++) {
                    if (soldierArray[i].getId() == actorId) {
                        ProgressState[] items = soldierArray[i].equipment;
                        for (int j = 0; j < items.length; j++) {
                            if (items[j] != null) {
                                itemCode = items[j].code.trim();
                                if (itemCode.equals(code)) {
                                    call.returnBoolean(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            call.returnBoolean(false);
        } else if (api.equals("getEquipmentLv")) {
            // Returns the row of the first matching piece, or false when none matches.
            boolean isRole = call.readBoolean();
            String code = call.readString();
            int actorId = call.readInt();
            String itemCode = "";
            code = code.trim();
            if (isRole) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        if (roles[i].getId() == actorId) {
                            ProgressState[] items = roles[i].equipSlots;
                            for (int j = 0; j < items.length; j++) {
                                if (items[j] != null) {
                                    itemCode = items[j].code.trim();
                                    if (itemCode.equals(code)) {
                                        call.returnInt(items[j].row);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (soldierArray != null) {
                for (int i = 0; i < soldierArray.length; i++) {
                    if (soldierArray[i].getId() == actorId) {
                        ProgressState[] items = soldierArray[i].equipment;
                        for (int j = 0; j < items.length; j++) {
                            if (items[j] != null) {
                                itemCode = items[j].code.trim();
                                if (itemCode.equals(code)) {
                                    call.returnInt(items[j].row);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            call.returnBoolean(false);
        } else if (api.equals("isHaveEquip")) {
            // For roles, types 5 to 8 check slots 0 to 3; for soldiers, types 1, 3 and 4 check
            // slots 0, 1 and 2. True if any unit has that slot filled.
            boolean roleID = call.readBoolean();
            int type = call.readInt();
            if (roleID) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        ProgressState[] items = roles[i].equipSlots;
                        switch (type) {
                            case 5:
                                if (items[0] != null) {
                                    call.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 6:
                                if (items[1] != null) {
                                    call.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 7:
                                if (items[2] != null) {
                                    call.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 8:
                                if (items[3] != null) {
                                    call.returnBoolean(true);
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (soldierArray != null) {
                for (int i = 0; i < soldierArray.length; i++) {
                    ProgressState[] items = soldierArray[i].equipment;
                    switch (type) {
                        case 1:
                            if (items[0] != null) {
                                call.returnBoolean(true);
                                return;
                            }
                            break;
                        case 3:
                            if (items[1] != null) {
                                call.returnBoolean(true);
                                return;
                            }
                            break;
                        case 4:
                            if (items[2] != null) {
                                call.returnBoolean(true);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            call.returnBoolean(false);
        } else if (api.equals("getPlaneEnterX")) {
            // Uses 16 pixel units: viewX 160 on a 240 wide screen gives 10 + 15 + 1 = 26.
            call.returnInt(camera.viewX / 16 + Screen2.screenWidth / 16 + 1);
        } else if (api.equals("getPlaneEnterXStr")) {
            // Distance in 16 pixel units from the leader's column to the right edge for dir 0, or
            // from the left edge otherwise, written as "L9" chunks plus a rest: 20 gives "L9L9L2".
            int dir = call.readInt();
            int x2 = 0;
            int coord = cursor.getTileX();
            if (dir == 0) {
                int x1 = camera.viewX / 16 + Screen2.screenWidth / 16 + 1;
                coord = x1 - coord;

            } else {
                coord = coord - camera.viewX / 16;
            }
            String s = "";
            int cyc = coord / 9;
            x2 = coord % 9;
            for (int i = 0; i < cyc; i++) {
                s += "L9";
            }
            call.returnString(s + "L" + x2);
        } else if (api.equals("getPlaneEnterY")) {
            // Vertical counterpart of getPlaneEnterX.
            call.returnInt(camera.viewY / 16 + Screen2.screenHeight / 16 + 1);
        } else if (api.equals("getPlaneEnterYStr")) {
            // Same as getPlaneEnterXStr with rows and "U" chunks, measured to the bottom edge for
            // dir 0.
            int dir = call.readInt();
            int x2 = 0;
            int coord = cursor.getTileY();
            if (dir == 0) {
                int y1 = camera.viewY / 16 + Screen2.screenHeight / 16 + 1;
                coord = y1 - coord;

            } else {
                coord = coord - camera.viewY / 16;
            }
            String s = "";
            int cyc = coord / 9;
            x2 = coord % 9;
            for (int i = 0; i < cyc; i++) {
                s += "U9";
            }
            call.returnString(s + "U" + x2);
        } else if (api.equals("hideAllActor")) {
            // Shows or hides every unit in the plan.
            boolean hide = false;
            if (!(hide = call.readBoolean())) {
                //显示所有人物
                for (int i = 0; i < actionPlan.length; i++) {
                    switch (actionPlan[i][0]) {
                        case 0:
                            roles[actionPlan[i][1]].visible = true;
                            break;
                        case 1:
                            soldierArray[actionPlan[i][1]].visible = true;
                            break;
                        default:
                            break;
                    }
                }
            } else {
                //隐藏所有人物
                for (int i = 0; i < actionPlan.length; i++) {
                    switch (actionPlan[i][0]) {
                        case 0:
                            roles[actionPlan[i][1]].visible = false;
                            break;
                        case 1:
                            soldierArray[actionPlan[i][1]].visible = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (api.equals("cutTow")) {
            // Drops role rows with no soldier from the plan.
            removeOrphanAction();
        } else if (api.equals("upDateShield")) {
            updateShield();
        } else if (api.equals("alterShield")) {
            // Shields are rebuilt when the argument turns them on.
            if (!(shieldOff = call.readBoolean())) {
                buildShields();
            }
        } else if (api.equals("getMoveTKCost")) {
            // Costs 200 per role outside the team: three such roles give 600.
            int i = 0;
            for (int j = 0; roles != null && j < roles.length; j++) {
                if (!roles[j].inTeam) {
                    i++;
                }
            }
            call.returnInt(i * 200);
        } else if (api.equals("touchEnemy")) {
            // Enables or disables enemy touch for random encounters.
            touchEnabled = call.readBoolean();
        } else if (api.equals("isHaveGoods")) {
            // True when any goods, equipment or party item exists; when Bonuses.goods is null
            // nothing is returned.
            if (Bonuses.goods != null) {
                for (int i = 0; i < Bonuses.goods.length; i++) {
                    if (Bonuses.goods[i] != null) {
                        call.returnBoolean(true);
                        return;
                    }
                }
                if (Bonuses.equips != null) {
                    for (int i = 0; i < Bonuses.equips.length; i++) {
                        if (Bonuses.equips[i] != null) {
                            call.returnBoolean(true);
                            return;
                        }
                    }
                }
                for (int i = 0; i < actionPlan.length; i++) {
                    Bonuses[] members = null;
                    if (actionPlan[i][0] == 0) {
                        members = roles;
                    } else {
                        members = soldierArray;
                    }
                    ProgressState[] items = members[actionPlan[i][1]].getItems();
                    for (int j = 0; items != null && j < items.length; j++) {
                        if (items[j] != null) {
                            call.returnBoolean(true);
                            return;
                        }
                    }
                }
                call.returnBoolean(false);
            }
        } else if (api.equals("isMaxLv")) {
            // Answers true while some piece is still below MAX_LEVEL.
            call.returnBoolean(hasPieceBelowMaxLevel());
        } else if (api.equals("updateLv")) {
            // Shifts party equipment rows by the gap, see shiftFramesOf.
            shiftFrames((short) call.readInt());
        } else if (api.equals("clearBgBuff")) {
            // Clears the current background effect.
            EffectScene.currentEffect = null;
        } else if (api.equals("registerTime")) {
            // Starts a countdown from the current frame with state 1201, reading seconds and then
            // the next scene's name.
            BeginMidlet.gameCanvas.startTime = Screen2.frameCount;
            BeginMidlet.gameCanvas.timerVisible = true;
            BeginMidlet.getInstance().currentState = 1201;
            BeginMidlet.gameCanvas.countdownSeconds = call.readInt();
            BeginMidlet.gameCanvas.nextSceneName = call.readString();
        } else if (api.equals("clearRegister")) {
            // Stops and hides the countdown and drops its scene name and digit image.
            BeginMidlet.gameCanvas.startTime = 0L;
            BeginMidlet.gameCanvas.timerVisible = false;
            BeginMidlet.gameCanvas.countdownSeconds = 0;
            BeginMidlet.gameCanvas.nextSceneName = null;
            BeginMidlet.gameCanvas.timeNumberImage = null;
        } else if (api.equals("isHaveKey")) {
            // Returns NoteMenu.haveKey.
            System.out.println("NoteMenu.haveKey =" + NoteMenu.haveKey);
            call.returnInt(NoteMenu.haveKey);
        }
    }
}
