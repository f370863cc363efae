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

	private static final byte STEP_ALLY = 0;
	private static final byte STEP_ENEMY = 1;

	static final short TILE_SIZE = 24;

	static final byte SPRITE_DEAD = 9;

	public static TileMap camera = null;
	public static MapApiHandler instance;
	public static int cameraSpeed = 12000;
	public static int cameraSpeedY = 12000;
	private static Actor2[] allItems;
	private static Actor2 focusItem;
	public static Bonuses cursor;
	private static Vector npcs = new Vector();
	private static Vector actorList = new Vector();
	private static Vector enemyList = new Vector();
	public static Vector arrowList = new Vector();
	private static Vector queueList = new Vector();
	private static Vector blastList = new Vector();
	public static Vector extraItems = new Vector();
	private static Vector links = new Vector();
	public static Vector overlays;
	private static Vector particles;
	public static BattleUnit[] roles = null;
	public static Block[] soldierArray = null;
	public static int mode = 0;
	public static int spriteCount = 0;
	public static int[][] actionPlan;
	public static int controlMode = 0;
	private static int pending;
	private static NormalNpc followTarget;
	private boolean viewTargetIsNew;
	private static ApiCall apiRequest;
	private static int lastTick = 0;
	private static boolean viewPlayer = true;
	private static ApiCall lastNpc;
	private static ApiCall dialog;
	private static int savedControlMode;
	private static int savedPending;
	private static int counter = 0;
	private static Sprite mainMapSprite;
	private static Sprite buySprite;
	private static int boxId = 0;
	private static Vector actorList2 = new Vector();
	private static boolean controlEnabled = true;
	private static boolean lookChanged;
	private static boolean canMove = true;
	private static Vector overlayList = new Vector();
	private static EmptyHolder cursorEffect;
	private static int direction = 2;
	private int[][] viewPositions = new int[20][2];
	private int cursorX;
	private int cursorY;
	public static int playerSpeed = 6000;
	public static int playerSpeedY = 6000;
	private int offsetX = 0;
	private int offsetY = 0;
	private String[] allowedItems;
	private boolean suspended;
	private static int tickCount = 0;
	private boolean syncPending = true;
	private int syncTick;
	private boolean pendingMove = false;
	private byte moveState = 0;
	public static String mapName;
	public static int[][] teamTable;
	public int mapNameId = 0;
	private String mapNameText;
	private static Npc hintSprite;
	private static Image shieldImage;
	private static Sprite shieldSprite;
	private static int carCount = 0;
	private boolean autoMode = true;
	public String activeNpcName;
	private boolean moving = false;
	public short moveStartX;
	public short moveStartY;
	public short moveEndX;
	public short flagShort;
	private Image backImage;
	private Sprite backgroundSprite;
	private byte moveCounter = 0;
	private byte moveStep = 2;
	private Vector moveEffects = new Vector();
	private boolean encountersEnabled = true;
	private static int timerCounter = 0;
	private static short spawnX;
	private static short spawnY;
	private static int nextSpawnDelay = 10;
	private static Sprite mainSprite;
	private static boolean running;
	private static byte randomDirX = 1;
	private static byte randomDirY = 1;
	public static boolean shieldOff = true;
	public static boolean touchEnabled = true;
	private int idleTimer = 99;
	public static boolean busy = false;
	public static boolean frozen = false;
	public static boolean teamStopped = false;
	private static boolean blastActive = false;
	private static String[] mapNameParts;
	public boolean paused;

	public MapApiHandler() {
		instance = this;
		if (allowedItems == null) {
			if (BattleScene.enemyLayoutDb == null) {
				try {
					BattleScene.enemyLayoutDb = DataTable.load("/data/EnemyLayout.db");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			allowedItems = (String[]) BattleScene.enemyLayoutDb.getColumn(1);
		}
	}

	public final void loadMap(String mapName) {
		System.out.println("initBGX :" + mapName);
		if (camera != null) {
			camera.release();
			TileMap.cache = null;
			camera = null;
		}
		camera = ResourceLoader.createFrameBox(mapName, this, this);
		camera.setViewSize(Screen2.screenWidth, Screen2.screenHeight);
		resetNpcArray();
		carCount = 0;
	}

	public static void restoreControlState() {
		controlMode = savedControlMode;
		pending = savedPending;
	}

	public static void saveControlState() {
		savedControlMode = controlMode;
		controlMode = 0;
		savedPending = pending;
		pending = 0;
	}

	private static void startViewFocus(boolean clearOverlays, int direction, ApiCall request) {
		pending = direction;
		if (clearOverlays) {
			apiRequest = request;
			request.setRunning(false);
		} else {
			apiRequest = null;
		}
	}

	public static void addNpc(NormalNpc npcItem) {
		npcs.addElement(npcItem);
		resetNpcArray();
	}

	private static void removeNpc(int id) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc entry = (NormalNpc) npcs.elementAt(i);
			if (entry.id == id) {
				npcs.removeElementAt(i);
			}
		}
	}

	public static NormalNpc findNpc(int id) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc entry = (NormalNpc) npcs.elementAt(i);
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	public static void addBox(BoxActor actorItem) {
		actorList.addElement(actorItem);
		resetNpcArray();
	}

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

	private static BoxActor findBox(int id) {
		for (int i = actorList.size() - 1; i >= 0; i--) {
			BoxActor entry = (BoxActor) actorList.elementAt(i);
			if (entry.id == id) {
				return entry;
			}
		}
		return null;
	}

	public static void addEnemy(EnemyNpc enemyItem) {
		enemyList.addElement(enemyItem);
		resetNpcArray();
	}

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

	public final void resetFlags(boolean isNew) {
		progress = 0;
		redraw = true;
		paused = true;
		active = true;
		pending = 0;
		if (mode > 0) {
			soldierArray = new Block[mode];
		}
		if (spriteCount > 0) {
			roles = new BattleUnit[spriteCount];
		}
		viewPositions = new int[20][2];
		actionPlan = null;
	}

	private static void removeScriptTile(String name) {
		for (int i = overlayList.size() - 1; i >= 0; i--) {
			ObjectEntry entry = (ObjectEntry) overlayList.elementAt(i);
			if (entry.name.equals(name)) {
				overlayList.removeElementAt(i);
			}
		}
	}

	public static void removeImage(Image image) {
		for (int i = 0, size = actorList2.size(); i < size; i++) {
			ObjectEntry entry = (ObjectEntry) actorList2.elementAt(i);
			if (entry.image == image) {
				actorList2.removeElementAt(i);
				break;
			}
		}
	}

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
		ObjectEntry entry = new ObjectEntry(null);
		entry.name = imageName;
		entry.image = ResourceLoader.loadImage(entry.image, imageName);
		actorList2.addElement(entry);
		return entry.image;
	}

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
			if (pendingMove && moveState++ > 2) {
				BeginMidlet.getInstance().showPopup("\u7275\u5f15,\u4e0d\u7275\u5f15", true, 0);
				paused = false;
				pendingMove = false;
				moveState = 0;
			}
		}
		if (mapNameId > 0) {
			int boxHeight = Screen2.font.getHeight() + 6;
			ShopScreen.drawFramedBox(graphics, ShopScreen.dialogBackground, 20, 5, Screen2.screenWidth - 40, boxHeight, true,
					ShopScreen.borderColor);
			graphics.setColor(16776960);
			graphics.drawString(mapNameText, Screen2.screenWidth / 2, 10, 17);
			mapNameId--;
		}
		if ((activeNpcName != null) && (camera.mapName.equals(activeNpcName))) {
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

	private static boolean isOutOfView(int x, int y) {
		if ((x >= camera.viewX) && (x <= camera.viewX + Screen2.screenWidth + 24) && (y >= camera.viewY)
				&& (y <= camera.viewY + Screen2.screenHeight + 48)) {
			return false;
		}
		return true;
	}

	// x is the horizontal centre and y the bottom edge of the box
	private static boolean isBoxOutOfView(int x, int y, int width, int height) {
		if ((x + width / 2 >= camera.viewX) && (x - width / 2 <= camera.viewX + Screen2.screenWidth + 24)
				&& (y >= camera.viewY) && (y - height <= camera.viewY + Screen2.screenHeight + 24)) {
			return false;
		}
		return true;
	}

	public final void update() {
		if (!teamStopped) {
			for (int i = 1; (actionPlan != null) && (i < actionPlan.length); i++) {
				int moverIndex = actionPlan[i][0];
				int target = actionPlan[i][1];
				switch (moverIndex) {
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

		int index;
		if (pending == 1) {
			if (cursor != null) {
				index = 0;
				int y = 0;
				if (viewPlayer) {
					int moverIndex = actionPlan[lastTick][0];
					int target = actionPlan[lastTick][1];
					if (moverIndex == 0) {
						index = roles[target].getPixelX();
						y = roles[target].getPixelY();
					} else if (moverIndex == 1) {
						index = soldierArray[target].getPixelX();
						y = soldierArray[target].getPixelY();
					}
				} else {
					index = soldierArray[lastTick].getPixelX();
					y = soldierArray[lastTick].getPixelY();
				}
				if ((camera != null) && (index > camera.viewX + Screen2.screenWidth / 2 + 12 - 24)
						&& (index < camera.viewX + Screen2.screenWidth / 2 + 12 + 24)
						&& (y > camera.viewY + Screen2.screenHeight / 2 - 24 - 12)
						&& (y < camera.viewY + Screen2.screenHeight / 2 + 24 + 12)) {
					if (apiRequest != null) {
						apiRequest.setRunning(true);
						apiRequest = null;
					}
				} else {
					int[] pos = clampCamera(index - Screen2.screenWidth / 2, y - Screen2.screenHeight / 2);
					index = pos[0];
					y = pos[1];
					index = Math.max(index, 0);
					y = Math.max(y, 0);
					if ((camera.viewX == index) && (camera.viewY == y) && (apiRequest != null)) {
						apiRequest.setRunning(true);
						apiRequest = null;
					}
				}
			}
		} else if (pending == 2) {
			if (followTarget != null) {
				int[] pos = clampCamera(followTarget.getPixelX() - Screen2.screenWidth / 2,
						followTarget.getPixelY() - Screen2.screenHeight / 2);
				index = pos[0];
				int y = pos[1];
				if ((camera.viewX == index) && (camera.viewY == y)) {
					if (apiRequest != null) {
						apiRequest.setRunning(true);
						apiRequest = null;
					}
					if (viewTargetIsNew) {
						followTarget = null;
					}
				}
			}
		} else if (pending == 3) {
			int[] pos = null;
			if (cursorX < cursorY) {
				pos = viewPositions[(cursorX % viewPositions.length)];
			}
			if (pos != null) {
				index = pos[0] * 24;
				int y = pos[1] * 24;
				int[] clamped = clampCamera(index, y);
				index = clamped[0];
				y = clamped[1];
				boolean reached;
				if (camera.viewX == index) {
					reached = (camera.viewY == y) || (pos[1] + camera.getViewHeight() / 24 >= camera.getRows())
							|| (pos[0] < 0);
				} else {
					reached = (camera.viewY == y)
							&& ((pos[0] + camera.getViewWidth() / 24 >= camera.getColumns()) || (pos[1] < 0));
				}
				if (reached) {
					pos = null;
					if (cursorX < cursorY) {
						pos = viewPositions[(cursorX % viewPositions.length)];
						cursorX += 1;
					}
				}
			} else {
				index = 0;
				pending = index;
				cursorX = 0;
				cursorY = index;
				ApiCall.halted = false;
			}
		}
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
		if (frozen) {
			linkSteps();
			updateSprites();
			frozen = false;
		}
		if (camera != null) {
			camera.updateTiles();
		}
		if ((activeNpcName != null) && (camera.mapName.equals(activeNpcName))) {
			int actorX = cursor.getTileX();
			int actorY = cursor.getTileY();
			if ((actorX <= Math.max(moveStartX, moveEndX)) && (actorX >= Math.min(moveStartX, moveEndX))
					&& (actorY <= Math.max(moveStartY, flagShort)) && (actorY >= Math.min(moveStartY, flagShort))) {
				moving = true;
			} else {
				moving = false;
			}
		}
		if (moving) {
			moveCounter = (byte) (moveCounter + 1);
			if (moveCounter % moveStep == 0) {
				int tx = moveStartX <= moveEndX ? GameUtil.randomRangeAbs(moveStartX, moveEndX)
						: GameUtil.randomRangeAbs(moveEndX, moveStartX);
				int ty = moveStartY <= flagShort ? GameUtil.randomRangeAbs(moveStartY, flagShort)
						: GameUtil.randomRangeAbs(flagShort, moveStartY);
				Sprite effect = new Sprite(backgroundSprite);
				effect.setPosition(tx * 24 + 12, (ty + 1) * 24);
				effect.setFrame(0);
				moveEffects.addElement(effect);
				if (moveCounter > 100) {
					moveCounter = 0;
				}
			}
		}

		if (running) {
			Sprite proto = mainSprite;
			timerCounter += 1;
			if (timerCounter > nextSpawnDelay) {
				nextSpawnDelay = GameUtil.randomRangeAbs(spawnX, spawnY);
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

	private static int[] clampCamera(int targetX, int targetY) {
		int[] result = new int[2];
		targetX = Math.min(targetX, camera.getColumns() * 24 - Screen2.screenWidth);
		targetY = Math.min(targetY, camera.getRows() * 24 - Screen2.screenHeight);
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
		if (progress != 1 && progress != 2 && progress != 3 && progress >= 20) {
			state = 1;
			active = false;
		}
		progress++;
	}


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


	private static void applyStateMask(int mask) {
		ProgressState t;
		for (int i = 0; i < actionPlan.length; i++) {
			switch (actionPlan[i][0]) {
			case 0:
				int[] values;
				for (ProgressState part : (roles[actionPlan[i][1]]).equipSlots) {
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

	public static void linkSteps() {
		if ((actionPlan == null) || !(actionPlan.length > 1))
			return;
		int x = 0, y = 0, offsetX = 0, offsetY = 0,direction;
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

	private void playSteps(boolean isMoveLoop, String moveForward,
			int id, ApiCall callback) {
		int lastX = 0;
		int lastY = 0;
		int curX = 0;
		int curY = 0;
		int direction = 0;
		pending = 1;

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
				if ((moveSteps[i] != null) && (moveSteps[i].length() > 0)) {
					(roles[actionPlan[i][1]]).setRoute(isMoveLoop,
							moveSteps[i], i == 0?callback:null);
				} else {
					continue;
				}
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

	public final void loadResources() {
		backImage = ResourceLoader.loadImage(backImage, "/role/bz.png");
		backgroundSprite = ResourceLoader.createSprite("/role/bz.sprite", backImage);
	}

	// true while any unit in the plan still has a slot that is not dead
	private static boolean hasActiveSlots() {
		for (int i = 0; i < actionPlan.length; i++) {
			switch (actionPlan[i][0]) {
			case 0: {
				ProgressState[] array = (roles[actionPlan[i][1]]).equipSlots;
				for (int j = 0; j < array.length; j++) {
					if ((array[j] != null) && (array[j].row != SPRITE_DEAD)) {
						return true;
					}
				}
				int index = (roles[actionPlan[i][1]]).soldierIndex;
				if (index != -1) {
					ProgressState[] slots = (soldierArray[index]).equipment;
					for (int j = 0; j < slots.length; j++) {
						if ((slots[j] != null) && (slots[j].row != SPRITE_DEAD)) {
							return true;
						}
					}
				}
				break;
			}
			case 1: {
				ProgressState[] array = (soldierArray[actionPlan[i][1]]).equipment;
				for (int j = 0; j < array.length; j++) {
					if ((array[j] != null) && (array[j].row != SPRITE_DEAD)) {
						return true;
					}
				}
				break;
			}
			}
		}
		return false;
	}

	private void shiftFrames(short frameGap) {
		for (int i = 0; i < actionPlan.length; i++) {
			switch (actionPlan[i][0]) {
			case 0:
				ProgressState[] array = (roles[actionPlan[i][1]]).equipSlots;
				shiftFramesOf(array, false, frameGap, roles[actionPlan[i][1]]);

				BattleUnit bu = (roles[actionPlan[i][1]]);
				int index = bu.soldierIndex;
				if (index != -1) {
					Block block = (soldierArray[index]);
					array = block.equipment;
					shiftFramesOf(array, true, frameGap, soldierArray[index]);

				}
				break;
			case 1:

				Block block = (soldierArray[actionPlan[i][1]]);
				array = block.equipment;
				shiftFramesOf(array, true, frameGap,
						soldierArray[actionPlan[i][1]]);

				break;
			}
		}
	}

	private static void shiftFramesOf(ProgressState[] parts, boolean isBlock, short gap, Bonuses role) {
		for (int j = 0; (parts != null) && (j < parts.length); j++) {
			if (((parts[j]) != null) && ((parts[j]).row < SPRITE_DEAD)) {
				(parts[j]).moveTo(true, (short) ((parts[j]).row + gap));
				ProgressState temp = new ProgressState();
				(parts[j]).copyTo(temp);
				(parts[j]).moveTo(false, gap);// 被移动
				
				Bonuses.applyEquipment(temp, false, isBlock, role, -1);
			}
		}
	}

	public static void saveSlot(String[][] slotNames, int id) {
		if (slotNames == null) {
			slotNames = new String[3][2];
			for (int i = 0; i < slotNames.length; i++) {
				slotNames[i] = GameSaveManager.loadNames(i);
			}
		}

		long millis = (Screen2.frameCount + Screen2.tickCount) * 80L;
		int hour = (int) (millis / (1000 * 3600));
		int minute = (int) ((millis % (1000 * 3600)) / (1000 * 60));

		slotNames[id][0] = "主角名       " + soldierArray[0].name;
		System.out.println(" hour =" + hour + "   minute=" + minute);
		slotNames[id][1] = hour
				+ ":" + minute + "  " + instance.mapNameText;
		GameSaveManager.saveTime(Screen2.frameCount + Screen2.tickCount, (byte) id);
		GameSaveManager.saveNames(slotNames[id], id);
		GameSaveManager.saveMap("jb2_game" + id);
		if (BeginMidlet.missionScene != null) {
			BeginMidlet.missionScene.updateSlot(slotNames[id], id);
		}
		GameSaveManager.saveChip(id);
	}

	private static void giveReward(int type, int id, int count,
			short frameGap, boolean showToast) {
		Object t = null;
		String label = "";
		switch (type) {
		case 0:
		case 2:
			t = new Item(id);
			(((Item) t)).kind = type;
			((Item) t).loadFields();
			label = ((Item) t).name;

			for (int i = 0; i < count; i++) {
				Bonuses.addItem(((Item) t));
			}
			break;
		case 1:
		case 3:
			t = new ProgressState(id);
			(((ProgressState) t)).kind = type;
			((ProgressState) t).loadData();
			label = ((ProgressState) t).name;
			if (frameGap != 0) {
				(((ProgressState) t)).moveTo(true, frameGap);
				ProgressState frame = new ProgressState();
				((ProgressState) t).copyTo(frame);
				t = frame;
			}
			for (int i = 0; i < count; i++) {
				Bonuses.addEquipment(((ProgressState) t));
			}

		}
		if (showToast) {
			SpeechBubble.showMoney = true;
			BeginMidlet.getInstance()
					.showTimedTip(60, 0, "获得：" + label + "X" + count);
		}

	}

	private static void setNpc(ApiCall callback, String text, boolean b) {
		int id = callback.readInt();
		NormalNpc npc = findNpc(id);
		if (npc == null) {
			Log.log("setNpc id :" + id);
			Log.log(text + " wrong:" + id);
			return;
		}
		if (b) {
			npc.onLoop = callback;
		}
		npc.callApi(callback, text);
	}

	private static void addNpcLabel(ApiCall callback,
			String prefix, String suffix) {
		int row = callback.readInt();
		int column = callback.readInt();
		String text = callback.readString();
		int labelId = callback.readInt();
		BoxActor box = new BoxActor(labelId);
		box.setGridPosition(column, row);
		box.setPixelPosition(column * MapApiHandler.TILE_SIZE + MapApiHandler.TILE_SIZE / 2,
				(row + 1) * MapApiHandler.TILE_SIZE);
		Sprite sprite = ResourceLoader.loadSprite(prefix, suffix);
		box.sprite = sprite;
		box.name = ""+ text;
		if (BoxStore.isBoxOpen(labelId)) {
			box.setFrame(1);
		} else {
			box.setFrame(0);
		}
		addBox(box);
	}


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
		if (isAtTarget(walker)) {
			walker.setPixelPosition(walker.getTargetX(), walker.getTargetY());
			walker.setGridPosition(walker.getTargetTileX(), walker.getTargetTileY());
			if (!walker.locked) {
				walker.stop();
			} else {
				int oldX = walker.getTargetTileX();
				int oldY = walker.getTargetTileY();
				int[] triggerZone;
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
		if (action == 0) {
			addToTeam(offsetX, offsetY);
			resetNpcArray();
			updateShield();
		}
		suspended = false;
		redraw = true;
	}

	public final void onHide() {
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
				int cursorX2 = cursor.getTargetX();
				int cursorY = cursor.getPixelY();
				int[] battleInfo = null;
				if (roles != null) {
					for (int i = 0; i < roles.length; i++) {
						if (roles[i] != null
								&& roles[i].mapName.equals(camera.mapName)
								&& roles[i].getPixelX() == cursorX2
								&& roles[i].getPixelY() == cursorY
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
					offsetX = battleInfo[0];
					offsetY = battleInfo[1];
				}
				tickCount++;
				cursor.setPixelPosition(cursor.getTargetX(), cursor.getTargetY());
				cursor.setGridPosition(cursor.getTargetTileX(), cursor.getTargetTileY());
				if (actionPlan.length > 1) {
					Bonuses walker_ = walkerAt(
							actionPlan[0][0],
							actionPlan[0][1]);
					Bonuses nextTarget_ = walkerAt(
							actionPlan[1][0],
							actionPlan[1][1]);
					if (nextTarget_ != null && walker_ != null) {
						nextTarget_.addWaypoint(walker_.getTargetTileX(), walker_.getTargetTileY());
					}
				}
				controlMode = 1;
				int cursorTX = cursor.getTileX();
				int cursorTY = cursor.getTileY();
				boolean hitObs = false;
				if (camera.findObject(cursorTX, cursorTY) != null) {
					hitObs = true;
				} else {
					for (int i = overlayList.size() - 1; i >= 0; i--) {
						ObjectEntry blast;
						if ((blast = (ObjectEntry) overlayList
								.elementAt(i)).x == cursorTX
								&& blast.y == cursorTY) {
							hitObs = true;
							break;
						}
					}
				}
				if (hitObs) {
					cursor.stop();
					int ox = cursor.getTargetTileX();
					int oy = cursor.getTargetTileY();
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
							ObjectEntry blast;
							if ((blast = (ObjectEntry) overlayList
									.elementAt(i)).x == ox
									&& blast.y == oy) {
								lastNpc = ResourceLoader.loadScript(
										blast.name,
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
					if (encountersEnabled && allowedItems != null) {
						for (int i = 0; i < allowedItems.length; i++) {
							if (camera.mapName
									.equals(allowedItems[i])) {
								if (syncPending) {
									syncTick = tickCount;
									syncPending = false;
								}
								if (tickCount != syncTick) {
									syncPending = true;
									if (tickCount % 6 == 0) {
										idleTimer = GameUtil.randomRange(6, 50);
									}
									if (shieldOff && canMove
											&& touchEnabled
											&& ((tickCount >= idleTimer && tickCount > 6) || tickCount >= 36)) {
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
				cur.addWaypoint(cur.getTileX(), cur.getTileY());
			}
			int[] action;
			if ((action = cur.nextStep()) != null) {
				cur.setTileTarget(action[0], action[1]);
			}
			cur.locked = true;
			prev.locked = true;
		}
	}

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

	public final void onDrawLayer(final Graphics g, final int t,
			final int x, final int y, final TileMap tileMap) {
		if (t == -1 && x == -1 && y == -1) {
			Graphics g2 = g;
			if (soldierArray != null) {
				for (int n = soldierArray.length, i = 0; i < n; ++i) {
					if (soldierArray[i].lookSprite != null) {
						soldierArray[i].paintAnimation(
								g2,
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
						roles[i].paintAnimation(g2,
								roles[i].getPixelX()
										- camera.viewX,
								roles[i].getPixelY()
										- camera.viewY);
					}
				}
			}
			if (lookChanged) {
				boolean loaded = true;
				for (int i = npcs.size() - 1; i >= 0; --i) {
					final NormalNpc o = (NormalNpc) npcs.elementAt(i);
					if (o.lookSprite != null) {
						o
								.paintAnimation(g2,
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
				for (int i = blastList.size() - 1; i >= 0; --i) {
					final LoopSprite item = (LoopSprite) blastList.elementAt(i);
					item
							.paint(
									g2,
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
			for (int size = queueList.size(), i = size - 1; i >= 0; --i) {
				final LoopSprite blast = (LoopSprite) queueList.elementAt(i);
				if (isOutOfView(blast.getPixelX(), blast.getPixelY()) == false) {
					blast.advanceFrame();
					blast
							.paint(
									g2,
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
					particle.paint(g2, particle.getPixelX(),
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
			if ((t != 1 || y <= 0)
					&& (t != 1 || y != -1 || x > 0)
					&& (t != 100 || x != 100 || y != 100)) {
				return;
			}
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
				GameUtil.sortObjects(allItems, 0, allItems.length - 1, false,
						0, this);
				for (int n4 = allItems.length, j = 0; j < n4; ++j) {
					if (allItems[j] != null
							&& (!(allItems[j] instanceof Block) || ((Block) allItems[j]).active == true)
							&& (!(allItems[j] instanceof BattleUnit) || ((BattleUnit) allItems[j]).mapName
									.equals(tileMap.mapName))) {
						if (!(allItems[j] instanceof EnemyNpc)
								|| EnemyNpc.debugMode == true) {
							allItems[j].advanceFrame();
						}
						if (isBoxOutOfView(allItems[j].getPixelX(),
								allItems[j].getPixelY(), allItems[j].sprite
										.getWidth(), allItems[j].sprite.getHeight()) == false) {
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

	public final boolean addEntity(final int kind, final int variant, final int pixelX,
			final int pixelY, final String name, final int layer) {
		if (cursorEffect == null) {
			cursorEffect = new EmptyHolder();
		}
		switch (kind) {
		case 1: {
			final int hit = pixelX / 24;
			final int captured = pixelY / 24;
			final String path = name;
			final NormalNpc npc = new NormalNpc();
			npc.speedX = 1000;
			npc.speedY = 0;
			npc.setGridPosition(hit, captured);
			npc.setPixelPosition(hit * 24 + 12,
					(captured + 1) * 24);
			final ApiCall handler = ResourceLoader.loadScript("" + path,
					npc);
			npc.onFinish = handler;
			npc.showMessage("main");
			break;
		}
		case 2: {
			System.out.println("add ENEMY");
			touchEnabled = false;
			final int hit2 = pixelX / 24;
			final int row2 = pixelY / 24;
			final String fileName = name;
			final EnemyNpc enemy = new EnemyNpc();
			enemy.setSpeed(2000, 2000);
			enemy.setGridPosition(hit2, row2);
			enemy.setGridPos(hit2, row2);
			enemy.setPixelPosition(hit2 * 24 + 12,
					(row2 + 1) * 24);
			enemy.setListener(ResourceLoader.loadScript(
					"" + fileName, enemy));
			enemy.notifyEvent("main");
			break;
		}
		case 4: {
			final int hit3 = pixelX / 24;
			final int captured2 = pixelY / 24;
			final LoopSprite aLoopSprite = new LoopSprite();
			aLoopSprite.setGridPosition(hit3 - 1, captured2 - 1);
			aLoopSprite.setPixelPosition(hit3 * 24, captured2 * 24);
			aLoopSprite.sprite = ResourceLoader.loadSprite(name + ".sprite", name
					+ ".png");
			aLoopSprite.setFrame(variant);
			if (layer == 0) {
				extraItems.addElement(aLoopSprite);
			} else if (layer == 1) {
				arrowList.addElement(aLoopSprite);
			}
			resetNpcArray();
			break;
		}
		}
		return true;
	}

	private void addToTeam(final int type, final int index) {
		boolean b = false;
		if (MapApiHandler.actionPlan == null) {
			(MapApiHandler.actionPlan = new int[1][2])[0][0] = type;
			MapApiHandler.actionPlan[0][1] = index;
			b = true;
		} else {
			final int[][] actionPlan2D = MapApiHandler.actionPlan;
			MapApiHandler.actionPlan = new int[actionPlan2D.length + 1][2];
			System.arraycopy(actionPlan2D, 0, MapApiHandler.actionPlan, 0,
					actionPlan2D.length);
			MapApiHandler.actionPlan[actionPlan2D.length][0] = type;
			MapApiHandler.actionPlan[actionPlan2D.length][1] = index;
		}
		switch (type) {
		case 0:
			roles[index].selected = true;
			break;
		case 1:
			soldierArray[index].selected = true;
			break;
		}
		if (b == true) {
			cursor = walkerAt(type, index);
		}
		lineUpTeam();
	}

	private static void removeFromTeam(final int index) {
		switch (MapApiHandler.actionPlan[index][0]) {
		case 0:
			roles[MapApiHandler.actionPlan[index][1]].locked = false;
			break;
		case 1:
			soldierArray[MapApiHandler.actionPlan[index][1]].locked = false;
			break;
		}
		final int[][] actionPlan2D = MapApiHandler.actionPlan;
		if (index == 0 && MapApiHandler.actionPlan.length >= 2) {
			MapApiHandler.actionPlan = new int[actionPlan2D.length - 1][2];
			System.arraycopy(actionPlan2D, 1, MapApiHandler.actionPlan,
					0, actionPlan2D.length - 1);
		} else if (index == MapApiHandler.actionPlan.length - 1) {
			if (index == 0) {
				MapApiHandler.actionPlan = null;
			} else {
				MapApiHandler.actionPlan = new int[actionPlan2D.length - 1][2];
				System.arraycopy(actionPlan2D, 0, MapApiHandler.actionPlan,
						0, actionPlan2D.length - 1);
			}
		} else {
			MapApiHandler.actionPlan = new int[actionPlan2D.length - 1][2];
			System.arraycopy(actionPlan2D, 0, MapApiHandler.actionPlan, 0,
					index);
			System.arraycopy(actionPlan2D, index + 1, MapApiHandler.actionPlan,
					index, actionPlan2D.length - 1 - index);
		}
		cursor = walkerAt(MapApiHandler.actionPlan[0][0],
				MapApiHandler.actionPlan[0][1]);
	}

   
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

    
    public static boolean isPassable(int tx, int ty) {
        Boolean flag = true;
        if (tx < 0 || tx >= camera.getColumns() || ty < 0 || ty >= camera.getRows()) {
            return false;
        }
        int ffy = ty;
        int ffx = tx;
        if (cursor.pathMode == 1)
        {
            flag = true;
            return flag.booleanValue();
        }
        loop0 :
        {
            if (tx < 0 || ffx >= camera.getColumns() || ffy < 0 || ffy >= camera.getRows())//超出边界，返回false
            {
                flag = false;
            } else {

                int tileLength = camera.getLayerCount();
                PackedArray tcc = null;
                // layer 1 is only checked when it exists
                for (int j = 0; j < tileLength && (j != 1 || camera.getLayer(1) != null); j++) {
                    tcc = camera.getTile(j, ffx, ffy);
                    if (tcc != null) {
                        int heigth = tcc.getHeight();

                        if (tcc.type == 0 || !MapApiHandler.checkEntryRule(heigth, (byte)0) || !MapApiHandler.checkLink(ffx, ffy, (byte)0)) {
                            flag = false;
                            break loop0;
                        }
                        if (ResourceLoader.strict && tcc.getWidth() > 0) {
                            flag = false;
                            break loop0;
                        }

                    }
                }
                flag = true;
            }
        }
        if (!flag.booleanValue()) {
            return false;
        }
        if (!MapApiHandler.isFreeOfTriggers(tx, ty)) {
            return false;
        }
        flag = MapApiHandler.isFreeOfWalls(tx, ty);
        return flag.booleanValue();
    }

  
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


    private static boolean checkEntryRule(int att, byte carmode) {
        int tileAtt = att;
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

    private static void showMessage(String msg, int dt) {
        SpeechBubble.speed = 50;
        SpeechBubble.tickCounter = 0;
        SpeechBubble.typing = true;
        SpeechBubble.mode = 0;

        BeginMidlet.getInstance().showTip(msg);
    }


    private static boolean checkLink(int x, int y, byte carmode) {
        boolean flag = true;
        for (int i = 0; i < MapApiHandler.links.size(); i++) {
            byte[] lk = (byte[]) MapApiHandler.links.elementAt(i);
            if (lk[1] == x && lk[2] == y) {
                flag = MapApiHandler.checkEntryRule(lk[3], carmode);
                break;
            }

        }
        return flag;
    }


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

    public static void refreshVehicle(int id) {
        int fm = ((Actor2) soldierArray[id]).state;

        soldierArray[id].sprite.setAction(fm);
		if (soldierArray[id].deadSprite==null)
		{
			soldierArray[id].deadSprite = ResourceLoader.loadSprite("/role/actorDead.sprite", "/role/actorDead.png");
		}
        soldierArray[id].sprite = soldierArray[id].deadSprite;
        soldierArray[id].sprite.setAction(fm);
    }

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
                if (isAtTarget(cursor)) {
                    cursor.stop();
                }
            }
        }
    }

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
                    hintSprite = new Npc();
                    hintSprite.target = roles[actionPlan[i][1]];
                    hintSprite.sprite = new Sprite(shieldSprite);
                    hintSprite.setPixelPosition(roles[actionPlan[i][1]].getPixelX(), roles[actionPlan[i][1]].getPixelY());
                    hintSprite.setFrame(0);
                    overlays.addElement(hintSprite);
                    shieldSprite.setFrame(0);
                    break;
                case 1:
                    hintSprite = new Npc();
                    hintSprite.target = soldierArray[actionPlan[i][1]];
                    hintSprite.sprite = new Sprite(shieldSprite);
                    hintSprite.setPixelPosition(soldierArray[actionPlan[i][1]].getPixelX(), soldierArray[actionPlan[i][1]].getPixelY());
                    hintSprite.setFrame(0);
                    overlays.addElement(hintSprite);
                    shieldSprite.setFrame(0);
                    break;
                default:
                    break;
            }
        }
    }

    public static void updateShield() {
        if ((NoteMenu.shield == 1 || NoteMenu.spareByteI == 1) && !shieldOff) {
            buildShields();
        }
    }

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

    public static boolean exitVehicle(int roleId, int soldierId, int slot) {
        if (roleId != -1 && soldierId != -1) {
            roles[roleId].soldierIndex = -1;
            soldierArray[soldierId].onFoot = true;
            soldierArray[soldierId].setPixelPosition(roles[roleId].getPixelX(), roles[roleId].getPixelY());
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
            npc.showMessage("touch");
            return;

        }
        return;
    }
	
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
    public final void callApi(ApiCall route, String name) {
        final String routeKey = name;
        System.out.println("mapDraw callApi:" + routeKey);
        if (routeKey.startsWith("api1")) {
            final String handler = routeKey;
            final ApiCall args = route;
            if (handler.equals("api1_setMapNameId")) {
                String v = args.readString();
                mapNameParts = GameUtil.splitString(v, ',');
            }
        } else if (routeKey.equals("addThree")) {           //增加
            int dir = route.readInt();
            spawnX = (short) route.readInt();
            spawnY = (short) route.readInt();
            String imgName = route.readString();
            String fileName = route.readString();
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

        } else if (routeKey.equals("upCar")) {
            int teams = route.readInt();
            System.out.println("index =" + teams);
            boardVehicleAt(teams);
        } else if (routeKey.equals("addMapTileTag")) {
            byte first = (byte) route.readInt();
            byte second = (byte) route.readInt();
            byte third = (byte) route.readInt();
            byte tagId = (byte) route.readInt();
            byte[] link = new byte[]{tagId, third, second, first};
            links.addElement(link);
        } else if (routeKey.equals("delMapTileTag")) {
            byte id = (byte) route.readInt();
            for (int i = 0; i < links.size(); i++) {
                byte[] tag = (byte[]) links.elementAt(i);
                if (tag[0] == id) {
                    links.removeElementAt(i--);
                }
            }
        } else if (routeKey.equals("openSysMenu")) {
            midlet.handleEvent(1701, 0, 0, null);
        } else if (routeKey.equals("downCar")) {//下車
            int count;
            exitVehicleAt(count = route.readInt());
        } else if (routeKey.equals("downAllCar")) {//下全部车
            exitAllVehicles();
        } else if (routeKey.equals("isUpCar")) {
            int index = route.readInt();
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
            route.returnBoolean(flag);
        } else if (routeKey.equals("getNpcNum")) {
            int id;
            if ((id = route.readInt()) < 100) {
                route.returnInt(findNpc(id).getTileX());
            }
        } else if (routeKey.equals("getActionIndex")) {
            int id = route.readInt();
            NormalNpc npc = findNpc(id);
            route.returnInt(((Actor2) npc).state);
        } else if (routeKey.equals("getNpcPosition")) {
            int id;
            if ((id = route.readInt()) < 100) {
                route.returnInt(findNpc(id).getDirection());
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
                route.returnInt(res);
            }
        } else if (routeKey.equals("getActorX")) {
            int id;
            if ((id = route.readInt()) >= 100) {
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
                route.returnInt(res);
            }
        } else if (routeKey.equals("getPlayerX")) {
            int res = 0;
            res = cursor.getPixelX() / 24;
            route.returnInt(res);
        } else if (routeKey.equals("getPlayerY")) {
            int res = 0;
            res = cursor.getPixelY() / 24 - 1;
            route.returnInt(res);
        } else if (routeKey.equals("getNpcX")) {
            int id;
            if ((id = route.readInt()) < 100) {
                route.returnInt(findNpc(id).getTileX());
            }
        } else if (routeKey.equals("getNpcY")) {
            int id;
            if ((id = route.readInt()) < 100) {
                route.returnInt(findNpc(id).getTileY());
            }
        } else if (routeKey.equals("getActorY")) {
            int id;
            if ((id = route.readInt()) >= 100) {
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
                route.returnInt(res);
            }
        } else if (routeKey.equals("linkTeamPos")) {
            linkSteps();
            lineUpTeam();
        } else if (routeKey.equals("getMapID")) {
            route.returnInt(indexOfName(camera.mapName));
        } else if (routeKey.equals("existNpc")) {
            int id = route.readInt();
            int type = route.readInt();
            boolean exist = false;
            switch (type) {
                case 0: {
                    for (int i = 0; i < allItems.length; i++) {
                        if (((NormalNpc) allItems[i]).id == id && ((NormalNpc) allItems[i]).extraFlag == 0) {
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
            route.returnBoolean(exist);
        } else if (routeKey.equals("sayAt")) {
            SpeechBubble.typing = true;
            SpeechBubble.finished = true;
            SpeechBubble.speed = 0;
            SpeechBubble.tickCounter = 0;
            callApi(route, "say");
        } else if (routeKey.equals("say")) {
            route.readInt();
            route.readInt();
            SpeechBubble.mode = route.readInt();
            int look = route.readInt();
            String info = route.readString();
            int index;
            SpeechBubble.lastSelected = index = route.readInt();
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
                BeginMidlet.pendingScript = route;
                route.setRunning(false);
                BeginMidlet.getInstance().showTip(info);
                return;
            }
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
            BeginMidlet.pendingScript = route;
            route.setRunning(false);
            BeginMidlet.getInstance().showTip(info);
        } else if (routeKey.equals("delNpc")) {
            int id = route.readInt();
            int id2 = route.readInt();
            switch (id2) {
                case 0:
                    removeNpc(id);
                    resetNpcArray();
                    break;
                case 1: {
                    Block[] oldSoldierArray;
                    int[][] oldActions;
                    int index = -1;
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
        } else if (routeKey.equals("hideNpc")) {
            boolean hide = route.readBoolean();
            int id = route.readInt();
            int index = route.readInt();

            switch (index) {
                case 0: {
                    int count = npcs.size();
                    for (int i = 0; i < count; i++) {
                        NormalNpc npc = (NormalNpc) npcs.elementAt(i);
                        if (npc.id == id && npc.extraFlag == 0) {
                            npc.visible = !hide;
                            break;
                        }
                    }
                    break;
                }
                case 1:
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
        } else if (routeKey.equals("setActorSite")) {
            short dir = (short) route.readInt();
            short fw_back = (short) route.readInt();
            short r = (short) route.readInt();
            short index = (short) route.readInt(); //action index
            short Id = (short) route.readInt();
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
                if (soldierArray[i].getId() == Id) {
                    Block soldier = soldierArray[i];
                    soldier.visible = true;
                    soldier.setGridPosition(baseX + r, baseY + fw_back);
                    soldier.setTileTarget(baseX + r, baseY + fw_back);
                    soldier.setFrame(dir);
                    break;
                }
            }
        } else if (routeKey.equals("getGoodsNum")) {
            int id = route.readInt();
            int type = route.readInt();
            int result = 0;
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
            route.returnInt(result);
        } else if (routeKey.equals("addGoods")) {
            boolean have = false;
            if (have = route.readBoolean()) {
                BeginMidlet.pendingScript = route;
                route.setRunning(false);
            }

            int color = route.readInt();
            int id = route.readInt();
            int amount = route.readInt();
            giveReward(amount, id, color, (short) 0, have);
        } else if (routeKey.equals("addGoodsLv")) {
            boolean have = false;
            if ((have = route.readBoolean())) {
                BeginMidlet.pendingScript = route;
                route.setRunning(false);
            }
            int color = route.readInt();
            int lv = route.readInt();
            int id = route.readInt();
            int amount = route.readInt();
            giveReward(amount, id, lv, (short) color, have);
        } else if (routeKey.equals("delGoods")) {
            int count = route.readInt();
            int goodsId = route.readInt();
            int itemtype = route.readInt();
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
        } else if (routeKey.equals("clearGoods")) {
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
        } else if (routeKey.equals("showMapName")) {
            mapNameId = route.readInt();
            mapNameText = route.readString();
        } else if (routeKey.equals("appendTkActor")) {
            int y = route.readInt();
            int x = route.readInt();
            int look = route.readInt();
            int dir = route.readInt();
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
        } else if (routeKey.equals("moveDrTKTo")) {//移动
            callApi(route, "moveTKTo");
        } else if (routeKey.equals("moveTKTo")) {
            int y = route.readInt();
            int x = route.readInt();
            String mapId = route.readString();
            int UnitId = route.readInt();
            int look = route.readInt();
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
        } else if (routeKey.equals("resetNpcArray")) {
            resetNpcArray();
        } else if (routeKey.equals("removeTeam")) {//移出队伍
            int id;
            id = route.readInt();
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
        } else if (routeKey.equals("addTeam")) {//加到队伍
            int id = route.readInt();
            removeOrphanAction();
            for (int i = 0; i < teamTable.length; i++) {
                int x = teamTable[i][2];
                if (id == soldierArray[x].getId()) {
                    instance.addToTeam(teamTable[i][1], teamTable[i][2]);
                    break;
                }
            }
            updateShield();
        } else if (routeKey.equals("appendActor")) {
            int id = route.readInt();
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

                int Nindex = mode - 1;
                soldierArray[Nindex].inTeam = true;
                soldierArray[Nindex].setPixelPosition(soldierArray[Nindex - 1].getPixelX(), soldierArray[Nindex - 1].getPixelY());
                soldierArray[Nindex].setGridPosition(soldierArray[Nindex - 1].getTileX(), soldierArray[Nindex - 1].getTileY());
                soldierArray[Nindex].typeIndex = index;
                resetNpcArray();
                lineUpTeam();
            }
            updateShield();
        } else if (routeKey.equals("resumeRoleHP")) {//补血
            updateSprites();
        } else if (routeKey.equals("resumeTankSX")) {
            int index;
            index = route.readInt();
            applyStateMask(index);
        } else if (routeKey.equals("addArrow")) {
            int dir = route.readInt();
            int y = route.readInt();
            int x = route.readInt();

            LoopSprite blast = new LoopSprite();
            blast.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            Sprite sprite = ResourceLoader.loadSprite("/role/arrow.sprite", "/role/arrow.png");
            blast.sprite = sprite;
            blast.setFrame(dir);
            arrowList.addElement(blast);
        } else if (routeKey.equals("addTarget")) {
            int id = route.readInt();
            int dir = route.readInt();
            int y = route.readInt();
            int x = route.readInt();
            LoopSprite blast = new LoopSprite(id);
            blast.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            Sprite sprite = ResourceLoader.loadSprite("/role/renwubiaoshi.sprite", "/role/renwubiaoshi.png");
            blast.sprite = sprite;
            blast.setFrame(dir);
            queueList.addElement(blast);
        } else if (routeKey.equals("delTarget")) {
            int id = route.readInt();
            for (int i = 0; i < queueList.size(); i++) {
                LoopSprite blast = (LoopSprite) queueList.elementAt(i);
                if (blast.startFrame == id) {
                    queueList.removeElementAt(i);
                    break;
                }
            }
        } else if (routeKey.equals("setFocusToSite")) {
            pending = 3;
            // tile at the centre of the current view
            int stx = (camera.viewX + (Screen2.screenWidth >> 1)) / 24;
            int sty = (camera.viewY + (Screen2.screenHeight >> 1)) / 24;
            boolean loc = route.readBoolean();
            int starty = route.readInt();
            int startx = route.readInt();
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
            viewPositions[cursorY % viewPositions.length][0] = x1;
            viewPositions[cursorY % viewPositions.length][1] = y1;
            cursorY++;
        } else if (routeKey.equals("setWindowPosition")) {
            int y = route.readInt();
            int x = route.readInt();
            if (camera != null) {
                camera.setViewPosition(x, y);
            }
        } else if (routeKey.equals("addBox")) {
            addNpcLabel(route, "/role/box.sprite", "/role/box.png");
        } else if (routeKey.equals("addSpecialBox")) {
            addNpcLabel(route, "/role/mbox.sprite", "/role/mbox.png");
        } else if (routeKey.equals("openBox")) {
            int id;
            BoxActor boxs;
            id = route.readInt();
            BoxStore.openBox(id);
            if ((boxs = findBox(id)) != null) {
                boxs.setFrame(1);
            } else {
                Log.log("openBox :" + id + "没有找到");
            }
        } else if (routeKey.equals("closeBox")) {
            int id;
            BoxActor boxs;
            id = route.readInt();
            BoxStore.closeBox(id);
            if ((boxs = findBox(id)) != null) {
                boxs.setFrame(0);
            } else {
                Log.log("openBox :" + id + "没有找到");
            }
        } else if (routeKey.equals("addRock")) {
            int y = route.readInt();
            int x = route.readInt();
            String imgName = route.readString();
            int id = route.readInt();
            if (BoxStore.isBoxOpen(id)) {
                return;
            }
            BoxActor boxs = new BoxActor(id);
            boxs.setGridPosition(x, y);
            boxs.name = "" + imgName;
            boxs.attachment = route;
            ApiCall script = ResourceLoader.loadScript("" + imgName, boxs);
            boxs.onFinish = script;
            boxs.showMessage("main");
        } else if (routeKey.equals("openRock")) {
            int id;
            BoxActor b;
            id = route.readInt();
            BoxStore.openBox(id);
            if ((b = findBox(id)) != null) {
                b.attachment = route;
                b.callApi(route, "openRock");
            } else {
                Log.log("openBox :" + id + "没有找到");
            }
        } else if (routeKey.equals("delRock")) {
            int id;
            id = route.readInt();
            System.out.println("del Rock  id=" + id);
            removeRock(id);
        } else if (routeKey.equals("setMapView")) {
            int row = route.readInt();
            int viewX = route.readInt() * 24 + 12 - Screen2.screenWidth / 2;
            int viewY = Math.min(row * 24 + 12 - Screen2.screenHeight / 2, camera.getRows() * 24 - Screen2.screenHeight);
            camera.setViewPosition(viewX, viewY);
            pending = 0;
        } else if (routeKey.equals("addNpc")) {
            int y = route.readInt();
            int x = route.readInt();
            String name2 = route.readString();
            int id = route.readInt();
            route.setRunning(false);
            NormalNpc npc = new NormalNpc();
            npc.setId(id, 0);
            npc.setGridPosition(x, y);
            npc.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            npc.pendingKsp = route;
            ApiCall script = ResourceLoader.loadScript("" + name2, npc);
            npc.onFinish = script;
            npc.showMessage("main");
        } else if (routeKey.equals("addEnemy")) {
            int y = route.readInt();
            int x = route.readInt();
            String name2 = route.readString();
            int id = route.readInt();
            EnemyNpc enemy = new EnemyNpc();
            enemy.setId(id);
            enemy.setGridPosition(x, y);
            enemy.setGridPos(x, y);
            enemy.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            enemy.setListener(ResourceLoader.loadScript("" + name2, enemy));
            enemy.notifyEvent("main");
        } else if (routeKey.equals("delEnemy")) {
            int id = route.readInt();
            int len = enemyList.size();
            for (int i = 0; i < len; i++) {
                EnemyNpc npc = (EnemyNpc) enemyList.elementAt(i);
                if (npc.getId() == id) {
                    enemyList.removeElementAt(i);
                    resetNpcArray();
                    break;
                }
            }
        } else if (routeKey.equals("getBoxId")) {
            route.returnInt(boxId);
        } else if (routeKey.equals("setViewToNpc")) {
            boolean visible = route.readBoolean();
            int id = route.readInt();
            NormalNpc npc = null;
            int x = 0, y = 0;
            boolean find = false;
            if (id == -1) {
                y = route.readInt();
                x = route.readInt();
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
            boolean visible2 = find;
            NormalNpc npc2 = npc;
            followTarget = npc2;
            MapApiHandler map = this;
            map.viewTargetIsNew = visible2;
            startViewFocus(visible, 2, route);
        } else if (routeKey.equals("setViewToSoldier")) {
            boolean visible = route.readBoolean();
            int id = route.readInt();
            lastTick = ActorTable.indexOfStageActor(id);
            viewPlayer = false;
            startViewFocus(visible, 1, route);
        } else if (routeKey.equals("setViewToPlayer")) {
            boolean visible = route.readBoolean();
            int id = route.readInt();
            lastTick = id;
            viewPlayer = true;
            startViewFocus(visible, 1, route);
        } else if (routeKey.equals("setActorAction")) {
            int id = 0;
            if ((id = route.readInt()) >= 0 && id < actionPlan.length) {
                int pos = actionPlan[id][1];
                if (actionPlan[id][0] == 0) {
                    roles[pos].callApi(route, "setAction");
                } else if (actionPlan[id][0] == 1) {
                    soldierArray[pos].callApi(route, "setAction");
                }
            }
        } else if (routeKey.equals("setSoldierAction")) {
            int id = route.readInt();
            soldierArray[ActorTable.indexOfStageActor(id)].callApi(route, "setAction");
        } else if (routeKey.equals("setNpcAction")) {
            setNpc(route, "setAction", false);
        } else if (routeKey.equals("setNpcRect")) {
            setNpc(route, "setRect", false);
        } else if (routeKey.equals("setNpcPlay")) {
            setNpc(route, "playAction", true);
        } else if (routeKey.equals("setNpcRoute")) {
            setNpc(route, "setRoute", false);
        } else if (routeKey.equals("setNpcPass")) {
            setNpc(route, "setPass", false);
        } else if (routeKey.equals("setControl")) {
            boolean control = false;
            if (control = route.readBoolean()) {
                controlEnabled = true;
                controlMode = 1;
                pending = 1;
                lastTick = 0;
            } else {
                controlEnabled = false;
            }
        } else if (routeKey.equals("loadMap")) {
            touchEnabled = true;
            EnemyNpc.debugMode = true;
            Screen2.loading = false;
            mapName = route.readString();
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
        } else if (routeKey.equals("setMapShow")) {
            this.active = true;
            visible = true;
        } else if (routeKey.equals("setNpcTo")) {
            int y = route.readInt();
            int x = route.readInt();
            int id = route.readInt();
            NormalNpc npc;
            (npc = findNpc(id)).setGridPosition(x, y);
            npc.setTileTarget(x, y);
            npc.setPixelPosition(x * 24 + 12, (y + 1) * 24);
        } else if (routeKey.equals("setActorTo")) {
            int id = 0;
            int y = route.readInt();
            int x = route.readInt();
            if ((id = route.readInt()) >= actionPlan.length) {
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
        } else if (routeKey.equals("setPlayerTo")) {
            int y = route.readInt();
            int x = route.readInt();
            if (cursor != null) {
                cursor.setGridPosition(x, y);
                cursor.setTileTarget(x, y);
                cursor.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            }
        } else if (routeKey.equals("setRoleTo")) {
            int dir = route.readInt();
            int y = route.readInt();
            int x = route.readInt();
            int type = route.readInt();
            int id = route.readInt();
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
        } else if (routeKey.equals("setPlayerAction")) {
            int id = route.readInt();
            cursor.setFrame(id);
        } else if (routeKey.equals("toLand")) {
            if (cursor.rideMode != 0) {
                cursor.rideMode = 0;
                int frame = ((Actor2) cursor).state;
                Image image = loadImage("/role/actor1.png");
                Sprite sprite = ResourceLoader.createSprite("/role/actor1.sprite", image);
                cursor.sprite = sprite;
                cursor.sprite.setAction(frame);
            }
        } else if (routeKey.equals("setActorRoute")) {
            int i = 0;
            int index = route.readInt();
            boolean loc = route.readBoolean();
            String path = route.readString();
            if (index >= 0 && index < actionPlan.length) {
                i = index;
                if (actionPlan[i][0] == 0) {
                    System.out.println("route =" + path);
                    roles[actionPlan[i][1]].setRoute(loc, path, route);

                } else if (actionPlan[i][0] == 1) {
                    soldierArray[actionPlan[i][1]].setRoute(loc, path, route);
                }
                return;
            }
            Log.log("setActorAction index1 :" + index);
            Log.log("setActorAction wrong:" + index);
        } else if (routeKey.equals("setTKRoute")) {
            int index = route.readInt();
            boolean loc = route.readBoolean();
            String path = route.readString();
            roles[ActorTable.indexOfBlock(index)].setRoute(loc, path, route);
        } else if (routeKey.equals("setSoldierRoute")) {
            int index = route.readInt();
            boolean loc = route.readBoolean();
            String path = route.readString();
            if (soldierArray[ActorTable.indexOfStageActor(index)].targetId != -1) {
                roles[soldierArray[ActorTable.indexOfStageActor(index)].targetId].setRoute(loc, path, route);
            } else {
                soldierArray[ActorTable.indexOfStageActor(index)].setRoute(loc, path, route);
            }
        } else if (routeKey.equals("setPlayerRoute")) {
            cursor.callApi(route, "setRoute");
        } else if (routeKey.equals("moveTeamTo")) {//移动
            int id = route.readInt();
            boolean loc = route.readBoolean();
            int y = route.readInt();
            int x = route.readInt();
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
            if (path != null && path != "") {
                playSteps(loc, path, id, route);
            }
        } else if (routeKey.equals("setTeamRouteBy")) {
            int index = route.readInt();
            boolean loc = route.readBoolean();
            String path = route.readString();
            playSteps(loc, path, index, route);
        } else if (routeKey.equals("setTeamRoute")) {
            boolean loc = route.readBoolean();
            String path = route.readString();
            playSteps(loc, path, -1, route);
        } else if (routeKey.equals("setNpcLook")) {
            int index = route.readInt();
            int id = route.readInt();
            NormalNpc npc;
            if ((npc = findNpc(id)) == null) {
                Log.log("setNpcLook id wrong:" + id);
                return;
            }
            lookChanged = true;
            Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
            npc.lookSprite = sprite;
            npc.setLookAction(index);
        } else if (routeKey.equals("closeNpcLook")) {
            NormalNpc npc;
            int id = route.readInt();
            if ((npc = findNpc(id)) == null) {
                Log.log("closeNpcLook id wrong:" + id);
                return;
            }
            Sprite sprite = null;
            npc.lookSprite = sprite;
        } else if (routeKey.equals("setPlayerLook")) {
            int id = route.readInt();
            if (cursor != null) {
                Sprite sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                cursor.lookSprite = sprite;
                cursor.setLookAction(id);
            }
        } else if (routeKey.equals("setActorLook")) {
            int id = route.readInt();
            int index = route.readInt();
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
        } else if (routeKey.equals("closePlayerLook")) {
            if (cursor != null) {
                Sprite sprite = null;
                cursor.lookSprite = sprite;
            }
        } else if (routeKey.equals("closeActorLook")) {
            int index = route.readInt();
            if (index < actionPlan.length) {
                int i = actionPlan[index][1];
                if (actionPlan[index][0] == 0) {
                    Sprite sprite = null;
                    roles[i].lookSprite = sprite;
                } else if (actionPlan[index][0] == 1) {
                    Sprite sprite = null;
                    soldierArray[i].lookSprite = sprite;
                }
            }
        } else if (routeKey.equals("addScriptTile")) {
            int y = route.readInt();
            int x = route.readInt();
            String itemImgPath = route.readString();
            ObjectEntry item = new ObjectEntry(this, "" + itemImgPath, x, y);
            overlayList.addElement(item);
        } else if (routeKey.equals("delectScriptTile")) {
            String name2 = route.readString();
            removeScriptTile("" + name2);
        } else if (routeKey.equals("hideEnemy")) {
            rebuildItemList();
        } else if (routeKey.equals("showEnemy")) {
            resetNpcArray();
        } else if (routeKey.equals("moveNpcTo")) { //移动
            NormalNpc npc;
            int id = route.readInt();
            if ((npc = findNpc(id)) == null) {
                Log.log("moveNpcTo id wrong:" + id);
                return;
            }
            npc.callApi(route, "moveTo");
        } else if (routeKey.equals("movePlayerTo")) {
            cursor.callApi(route, "moveTo");
        } else if (routeKey.equals("moveActorTo")) {
            int type = route.readInt();
            boolean loc = route.readBoolean();
            int y = route.readInt();
            int x = route.readInt();
            int id = route.readInt();
            if (actionPlan[id][0] == 0) {
                roles[actionPlan[id][1]].moveTo(x, y, loc, type, route);
            } else if (actionPlan[id][0] == 1) {
                soldierArray[actionPlan[id][1]].moveTo(x, y, loc, type, route);
            }
        } else if (routeKey.equals("setActorDispose")) {
            int secondType = route.readInt();
            int thirdType = route.readInt();
            int mainType = route.readInt();
            int secondDy = route.readInt();
            int secondDx = route.readInt();
            int thirdDy = route.readInt();
            int thirdDx = route.readInt();
            int mainDy = route.readInt();
            int mainDx = route.readInt();
            int second = route.readInt();
            int third = route.readInt();
            int id = route.readInt();
            int index = actionPlan[id][1];
            int sourceCx = 0;
            int sourceCy = 0;

            if (actionPlan[id][0] == 0) {
                sourceCx = roles[index].getTileX() + mainDx;
                sourceCy = roles[index].getTileY() + mainDy;
                roles[index].moveTo(sourceCx, sourceCy, false, mainType, route);
            } else if (actionPlan[id][0] == 1) {
                sourceCx = soldierArray[index].getTileX() + mainDx;
                sourceCy = soldierArray[index].getTileY() + mainDy;
                soldierArray[index].moveTo(sourceCx, sourceCy, false, mainType, route);
            }
            // the last actor that moves is the one that blocks the script
            boolean pass = true;
            if (second >= 0 && second < actionPlan.length) {
                int cx1 = sourceCx + secondDx;
                int cy1 = sourceCy + secondDy;
                int slot = actionPlan[second][1];
                if (actionPlan[second][0] == 0) {
                    roles[slot].moveTo(cx1, cy1, true, secondType, route);
                } else if (actionPlan[second][0] == 1) {
                    soldierArray[slot].moveTo(cx1, cy1, true, secondType, route);
                }
                pass = false;
            }
            if (third >= 0 && third < actionPlan.length) {
                int cx1 = sourceCx + thirdDx;
                int cy1 = sourceCy + thirdDy;
                int slot = actionPlan[third][1];
                if (actionPlan[third][0] == 0) {
                    roles[slot].moveTo(cx1, cy1, pass, thirdType, route);
                } else if (actionPlan[third][0] == 1) {
                    soldierArray[slot].moveTo(cx1, cy1, pass, thirdType, route);
                }
            }
        } else if (routeKey.equals("setNpcSpeed")) {
            NormalNpc npc;
            int id = route.readInt();
            if ((npc = findNpc(id)) == null) {
                Log.log("setNpcSpeed id wrong:" + id);
                return;
            }
            npc.callApi(route, "setSpeed");
        } else if (routeKey.equals("setNpcMove")) {
            NormalNpc npc;
            int id = route.readInt();
            if ((npc = findNpc(id)) == null) {
                Log.log("setNpcSpeed id wrong:" + id);
                return;
            }
            npc.callApi(route, "setMove");
        } else if (routeKey.equals("setPlayerSpeed")) {
            playerSpeedY = route.readInt();
            playerSpeed = route.readInt();
        } else if (routeKey.equals("setCameraSpeed")) {
            cameraSpeedY = route.readInt();
            cameraSpeed = route.readInt();
        } else if (routeKey.equals("onTeam")) {
            lineUpTeam();
        } else if (routeKey.equals("stopOnTeam")) {
            teamStopped = route.readBoolean();
        } else if (routeKey.equals("clearMemory")) { //清除内存
            BeginMidlet.lockScript(route);
            reset();
            Screen2.loading = true;
        } else if (routeKey.equals("isHasSpace")) {
            int type = route.readInt();
            boolean enoughSpace = Bonuses.hasSpace(type);
            route.returnBoolean(enoughSpace);
        } else if (routeKey.equals("enterShop")) {
            int index = route.readInt();
            index = route.readInt();
            int type = route.readInt();
            BeginMidlet.missionScene.openShop(type, index);
        } else if (routeKey.equals("saleGoods")) {
            BeginMidlet.missionScene.openShop(-100, 0);
        } else if (routeKey.equals("setLoopSprite")) {
            boolean lock = route.readBoolean();
            int dir = route.readInt();
            int range = route.readInt();
            int y = route.readInt();
            int x = route.readInt();
            String imgName = route.readString();
            String name2 = route.readString();
            LoopSprite blast = new LoopSprite();
            if (lock) {
                route.setRunning(false);
                blast.onFinish = route;
            }
            Sprite sprite = ResourceLoader.loadSprite(name2, imgName);
            blast.sprite = sprite;
            blast.setFrame(dir);
            blast.setGridPosition(x, y);
            blast.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            blast.loopLimit = range;
            blastActive = true;
            blastList.addElement(blast);
        } else if (routeKey.equals("isEquipment")) {
            boolean id = route.readBoolean();
            String ID = route.readString();
            int id2 = route.readInt();
            String type = "";
            ID = ID.trim();
            if (id) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        if (roles[i].getId() == id2) {
                            ProgressState[] items = roles[i].equipSlots;
                            for (int j = 0; j < items.length; j++) {
                                if (items[j] != null) {
                                    type = items[j].code.trim();
                                    if (type.equals(ID)) {
                                        route.returnBoolean(true);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (soldierArray != null) {
                for (int i = 0; i < soldierArray.length; i++) {
                    if (soldierArray[i].getId() == id2) {
                        ProgressState[] items = soldierArray[i].equipment;
                        for (int j = 0; j < items.length; j++) {
                            if (items[j] != null) {
                                type = items[j].code.trim();
                                if (type.equals(ID)) {
                                    route.returnBoolean(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            route.returnBoolean(false);
        } else if (routeKey.equals("getEquipmentLv")) {
            boolean id = route.readBoolean();
            String ID = route.readString();
            int id2 = route.readInt();
            String type = "";
            ID = ID.trim();
            if (id) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        if (roles[i].getId() == id2) {
                            ProgressState[] items = roles[i].equipSlots;
                            for (int j = 0; j < items.length; j++) {
                                if (items[j] != null) {
                                    type = items[j].code.trim();
                                    if (type.equals(ID)) {
                                        route.returnInt(items[j].row);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (soldierArray != null) {
                for (int i = 0; i < soldierArray.length; i++) {
                    if (soldierArray[i].getId() == id2) {
                        ProgressState[] items = soldierArray[i].equipment;
                        for (int j = 0; j < items.length; j++) {
                            if (items[j] != null) {
                                type = items[j].code.trim();
                                if (type.equals(ID)) {
                                    route.returnInt(items[j].row);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            route.returnBoolean(false);
        } else if (routeKey.equals("isHaveEquip")) {
            boolean roleID = route.readBoolean();
            int type = route.readInt();
            if (roleID) {
                if (roles != null) {
                    for (int i = 0; i < roles.length; i++) {
                        ProgressState[] items = roles[i].equipSlots;
                        switch (type) {
                            case 5:
                                if (items[0] != null) {
                                    route.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 6:
                                if (items[1] != null) {
                                    route.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 7:
                                if (items[2] != null) {
                                    route.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 8:
                                if (items[3] != null) {
                                    route.returnBoolean(true);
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
                                route.returnBoolean(true);
                                return;
                            }
                            break;
                        case 3:
                            if (items[1] != null) {
                                route.returnBoolean(true);
                                return;
                            }
                            break;
                        case 4:
                            if (items[2] != null) {
                                route.returnBoolean(true);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            route.returnBoolean(false);
        } else if (routeKey.equals("getPlaneEnterX")) {
            route.returnInt(camera.viewX / 16 + Screen2.screenWidth / 16 + 1);
        } else if (routeKey.equals("getPlaneEnterXStr")) {
            int dir = route.readInt();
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
            route.returnString(s + "L" + x2);
        } else if (routeKey.equals("getPlaneEnterY")) {
            route.returnInt(camera.viewY / 16 + Screen2.screenHeight / 16 + 1);
        } else if (routeKey.equals("getPlaneEnterYStr")) {
            int dir = route.readInt();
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
            route.returnString(s + "U" + x2);
        } else if (routeKey.equals("hideAllActor")) {
            boolean hide = false;
            if (!(hide = route.readBoolean())) {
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
        } else if (routeKey.equals("cutTow")) {
            removeOrphanAction();
        } else if (routeKey.equals("upDateShield")) {
            updateShield();
        } else if (routeKey.equals("alterShield")) {
            if (!(shieldOff = route.readBoolean())) {
                buildShields();
            }
        } else if (routeKey.equals("getMoveTKCost")) {
            int i = 0;
            for (int j = 0; roles != null && j < roles.length; j++) {
                if (!roles[j].inTeam) {
                    i++;
                }
            }
            route.returnInt(i * 200);
        } else if (routeKey.equals("touchEnemy")) {
            touchEnabled = route.readBoolean();
        } else if (routeKey.equals("isHaveGoods")) {
            if (Bonuses.goods != null) {
                for (int i = 0; i < Bonuses.goods.length; i++) {
                    if (Bonuses.goods[i] != null) {
                        route.returnBoolean(true);
                        return;
                    }
                }
                if (Bonuses.equips != null) {
                    for (int i = 0; i < Bonuses.equips.length; i++) {
                        if (Bonuses.equips[i] != null) {
                            route.returnBoolean(true);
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
                            route.returnBoolean(true);
                            return;
                        }
                    }
                }
                route.returnBoolean(false);
            }
        } else if (routeKey.equals("isMaxLv")) {
            route.returnBoolean(hasActiveSlots());
        } else if (routeKey.equals("updateLv")) {
            shiftFrames((short) route.readInt());
        } else if (routeKey.equals("clearBgBuff")) {
            EffectScene.currentEffect = null;
        } else if (routeKey.equals("registerTime")) {
            BeginMidlet.gameCanvas.startTime = Screen2.frameCount;
            BeginMidlet.gameCanvas.timerVisible = true;
            BeginMidlet.getInstance().currentState = 1201;
            BeginMidlet.gameCanvas.countdownSeconds = route.readInt();
            BeginMidlet.gameCanvas.nextSceneName = route.readString();
        } else if (routeKey.equals("clearRegister")) {
            BeginMidlet.gameCanvas.startTime = 0L;
            BeginMidlet.gameCanvas.timerVisible = false;
            BeginMidlet.gameCanvas.countdownSeconds = 0;
            BeginMidlet.gameCanvas.nextSceneName = null;
            BeginMidlet.gameCanvas.timeNumberImage = null;
        } else if (routeKey.equals("isHaveKey")) {
            System.out.println("NoteMenu.haveKey =" + NoteMenu.haveKey);
            route.returnInt(NoteMenu.haveKey);
        }
    }
}
