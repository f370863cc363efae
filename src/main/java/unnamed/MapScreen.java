package unnamed;

import basic.BeginMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends GameScreen implements ApiHandler {

	public static TileMap camera;
	public static MapScreen instance;
	public static int cameraSpeed = 12000;
	public static int cameraSpeedY = 12000;
	private static Block[] allItems;
	private static Block focusItem;
	public static Actor2 activeUnit;
	private static Vector npcs = new Vector();
	private static Vector actorList = new Vector();
	private static Vector enemyList = new Vector();
	public static Vector queueList = new Vector();
	private static Vector arrowList = new Vector();
	private static Vector blastList = new Vector();
	public static Vector extraItems = new Vector();
	private static Vector links = new Vector();
	public static Vector overlays;
	private static Vector projectileList;
	public static BattleUnit[] roles;
	public static Soldier[] soldierArray;
	public static int mode = 0;
	public static int spriteCount = 0;
	public static int[][] actionPlan;
	public static int controlMode;
	private static int pending;
	private static NormalNpc cursorEffect;
	private boolean viewTargetIsNew;
	private static ApiCall apiRequest;
	private static int lastTick = 0;
	private static boolean viewPlayer = true;
	private static ApiCall lastNpcCall;
	private static ApiCall nextNpcCall;
	private static int savedControlMode;
	private static int savedPending;
	private static AnimatedSprite mainMapSprite;
	private static AnimatedSprite buySprite;
	private static int boxId;
	private static Vector actorList2 = new Vector();
	private static boolean canMove;
	private static boolean lookChanged;
	private static Vector overlayList = new Vector();
	private static BgxAssistant assistant;
	private static int direction = 2;
	private int[][] viewPositions;
	private int cursorX;
	private int cursorY;
	public static int playerSpeed = 6000;
	public static int playerSpeedY = 6000;
	private int offsetX;
	private int offsetY;
	private String[] layoutRows;
	private boolean waitingReply;
	public static String mapName;
	public static int[][] gridData;
	public int mapNameId = 0;
	private String mapNameText;
	private static InfoPanel infoPanel;
	private static Image shieldImage;
	private static AnimatedSprite shieldSprite;
	private static int carCount = 0;
	private boolean firstFrame = true;
	private int frameIndex;
	public String activeNpcName;
	private boolean moving = false;
	public short moveStartX;
	public short moveStartY;
	public short moveEndX;
	public short flagShort;
	private Image backImage;
	private AnimatedSprite backgroundSprite;
	private byte moveCounter = 0;
	private byte moveStep = 2;
	private Vector moveEffects = new Vector();
	private boolean effectsEnabled = true;
	private static int timerCounter = 0;
	private static short spawnX;
	private static short spawnY;
	private static int nextSpawnDelay = 10;
	private static AnimatedSprite sprite;
	private static boolean running;
	private static byte randomDirX = 1;
	private static byte randomDirY = 1;
	private boolean dragPending = false;
	private byte clickCount = 0;
	public static boolean shieldOff = true;
	public static boolean touchEnabled = true;
	private static boolean controlEnabled = true;
	private int lastSelection = 99;
	public static boolean inputLocked = false;
	public static boolean frozen = false;
	public static boolean showOverlay = false;
	private static boolean refreshPending = false;
	private static String[] hintTexts;

	public MapScreen() {
		instance = this;
		if (layoutRows == null) {
			if (GameData.enemyLayout == null) {
				try {
					GameData.enemyLayout = DbReader.read("/data/EnemyLayout.db");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			layoutRows = (String[]) GameData.enemyLayout.getRecord(1);
		}
	}

	public final void loadMap(String mapName) {
		System.out.println("initBGX :" + mapName);
		if (camera != null) {
			camera.release();
			TileMap.cache = null;
			camera = null;
		}
		camera = ResourceLoader.loadMap(mapName, this, this);
		camera.setViewSize(BootScreen.screenWidth, BootScreen.screenHeight);
		rebuildActorList();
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

	private static void setApiRequest(boolean clearOverlays, int direction, ApiCall request) {
		pending = direction;
		if (clearOverlays) {
			apiRequest = request;
			request.setActive(false);
		} else {
			apiRequest = null;
		}
	}

	public static void addNpc(NormalNpc npcItem) {
		npcs.addElement(npcItem);
		rebuildActorList();
	}

	private static void removeNpcById(int id) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc entry = (NormalNpc) npcs.elementAt(i);
			if (entry.npcId == id) {
				npcs.removeElementAt(i);
			}
		}
	}

	public static NormalNpc findNpcById(int id) {
		for (int i = npcs.size() - 1; i >= 0; i--) {
			NormalNpc entry = (NormalNpc) npcs.elementAt(i);
			if (entry.npcId == id) {
				return entry;
			}
		}
		return null;
	}

	public static void addEffect(BoxActor actorItem) {
		actorList.addElement(actorItem);
		rebuildActorList();
	}

	private static void removeEffectById(int id) {
		for (int i = actorList.size() - 1; i >= 0; i--) {
			BoxActor entry = (BoxActor) actorList.elementAt(i);
			if (entry.id == id) {
				actorList.removeElementAt(i);
				break;
			}
		}
		rebuildActorList();
	}

	private static BoxActor findEffectById(int id) {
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
		rebuildActorList();
	}

	public static void rebuildActorList() {
		int npcCount = npcs.size();
		int effectCount = actorList.size();
		int enemyCount = enemyList.size();
		int extraCount = extraItems.size();
		int soldierCount = soldierArray != null ? soldierArray.length : 0;
		int roleCount = roles != null ? roles.length : 0;
		allItems = new Block[npcCount + 0 + effectCount + enemyCount + extraCount + soldierCount + roleCount];
		for (int i = 0; i < npcCount; i++) {
			allItems[i] = (Block) npcs.elementAt(i);
		}
		for (int i = 0; i < effectCount; i++) {
			allItems[i + npcCount] = (Block) actorList.elementAt(i);
		}
		for (int i = 0; i < enemyCount; i++) {
			allItems[i + npcCount + effectCount] = (Block) enemyList.elementAt(i);
		}
		for (int i = 0; i < extraCount; i++) {
			allItems[i + npcCount + effectCount + enemyCount] = (Block) extraItems.elementAt(i);
		}
		for (int i = 0; i < soldierCount; i++) {
			allItems[i + npcCount + effectCount + enemyCount + extraCount] = soldierArray[i];
		}
		for (int i = 0; i < roleCount; i++) {
			allItems[i + npcCount + effectCount + enemyCount + extraCount + soldierCount] = roles[i];
		}
	}

	public final void resetFlags(boolean isNew) {
		tick = 0;
		needRepaint = true;
		inputEnabled = true;
		active = true;
		pending = 0;
		if (mode > 0) {
			soldierArray = new Soldier[mode];
		}
		if (spriteCount > 0) {
			roles = new BattleUnit[spriteCount];
		}
		viewPositions = new int[20][2];
		actionPlan = null;
	}

	private static void removeOverlay(String name) {
		for (int i = overlayList.size() - 1; i >= 0; i--) {
			OverlayEntry entry = (OverlayEntry) overlayList.elementAt(i);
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

	public static Image getImage(String imageName) {
		System.out.println("imageName =" + imageName);
		if (hasImage(imageName)) {
			for (int i = actorList2.size() - 1; i >= 0; i--) {
				ObjectEntry entry = (ObjectEntry) actorList2.elementAt(i);
				if (entry.name.equals(imageName)) {
					return entry.image;
				}
			}
			Log.write("getNpcImage wrong:" + imageName);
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

	public final void paint(Graphics graphics) {
		BootScreen.prePaint(graphics);
		if (camera != null) {
			camera.draw(graphics);
		}
		// drawn once on top of the map, then cleared
		if (focusItem != null) {
			focusItem.draw(graphics, focusItem.getX() - camera.viewX, focusItem.getY() - camera.viewY);
			focusItem = null;
		}
		BootScreen.postPaint(graphics);
		if (waitingReply) {
			if (dragPending && clickCount++ > 2) {
				BeginMidlet.getInstance().showMessage("\u7275\u5f15,\u4e0d\u7275\u5f15", true, 0);
				inputEnabled = false;
				dragPending = false;
				clickCount = 0;
			}
		}
		if (mapNameId > 0) {
			int boxHeight = TextRenderer.font.getHeight() + 6;
			UiFrame.drawBox(graphics, UiFrame.boxImage, 20, 5, BootScreen.screenWidth - 40, boxHeight, true,
					UiFrame.boxStyle);
			graphics.setColor(16776960);
			graphics.drawString(mapNameText, BootScreen.screenWidth / 2, 10, 17);
			mapNameId--;
		}
		if ((activeNpcName != null) && (camera.mapName.equals(activeNpcName))) {
			for (int i = moveEffects.size() - 1; i >= 0; i--) {
				AnimatedSprite effect = (AnimatedSprite) moveEffects.elementAt(i);
				if (isOutOfView(effect.getX(), effect.getY())) {
					moveEffects.removeElementAt(i);
				} else {
					effect.draw(graphics, effect.getX() - camera.viewX, effect.getY() - camera.viewY);
					if (effect.isFinished()) {
						moveEffects.removeElementAt(i);
					} else {
						effect.nextFrame();
					}
				}
			}
		}
		if (!(BootScreen.currentScreen() instanceof MenuScreen)) {
			if (mainMapSprite == null) {
				mainMapSprite = ResourceLoader.createSprite("/role/mainMapKsp.sprite", "/role/mainMapKsp.png");
			}
			mainMapSprite.draw(graphics, 2, BootScreen.screenHeight);
			mainMapSprite.nextFrame();
			if (buySprite == null) {
				buySprite = ResourceLoader.createSprite("/role/buy.sprite", "/role/buy.png");
			}
			buySprite.draw(graphics, BootScreen.screenWidth, BootScreen.screenHeight);
			buySprite.nextFrame();
		}
	}

	private static boolean isOutOfView(int x, int y) {
		if ((x >= camera.viewX) && (x <= camera.viewX + BootScreen.screenWidth + 24) && (y >= camera.viewY)
				&& (y <= camera.viewY + BootScreen.screenHeight + 48)) {
			return false;
		}
		return true;
	}

	// x is the horizontal centre and y the bottom edge of the box
	private static boolean isBoxOutOfView(int x, int y, int width, int height) {
		if ((x + width / 2 >= camera.viewX) && (x - width / 2 <= camera.viewX + BootScreen.screenWidth + 24)
				&& (y >= camera.viewY) && (y - height <= camera.viewY + BootScreen.screenHeight + 24)) {
			return false;
		}
		return true;
	}

	public final void update() {
		if (!showOverlay) {
			for (int i = 1; (actionPlan != null) && (i < actionPlan.length); i++) {
				int moverIndex = actionPlan[i][0];
				int target = actionPlan[i][1];
				switch (moverIndex) {
					case 0 :
						if ((roles[target] != null) && (roles[target].checkAllowed())) {
							planAction(roles[target], i);
						} else if ((roles[target] != null) && (!roles[target].checkAllowed())) {
							roles[target].resetTurn();
						}
						break;
					case 1 :
						if ((soldierArray[target] != null) && (soldierArray[target].checkAllowed())) {
							planAction(soldierArray[target], i);
						} else if ((soldierArray[target] != null) && (!soldierArray[target].checkAllowed())) {
							soldierArray[target].resetTurn();
						}
						break;
					default :
						break;
				}
			}
		}

		int index;
		if (pending == 1) {
			if (activeUnit != null) {
				index = 0;
				int y = 0;
				if (viewPlayer) {
					int moverIndex = actionPlan[lastTick][0];
					int target = actionPlan[lastTick][1];
					if (moverIndex == 0) {
						index = roles[target].getX();
						y = roles[target].getY();
					} else if (moverIndex == 1) {
						index = soldierArray[target].getX();
						y = soldierArray[target].getY();
					}
				} else {
					index = soldierArray[lastTick].getX();
					y = soldierArray[lastTick].getY();
				}
				if ((camera != null) && (index > camera.viewX + BootScreen.screenWidth / 2 + 12 - 24)
						&& (index < camera.viewX + BootScreen.screenWidth / 2 + 12 + 24)
						&& (y > camera.viewY + BootScreen.screenHeight / 2 - 24 - 12)
						&& (y < camera.viewY + BootScreen.screenHeight / 2 + 24 + 12)) {
					if (apiRequest != null) {
						apiRequest.setActive(true);
						apiRequest = null;
					}
				} else {
					int[] pos = clampCamera(index - BootScreen.screenWidth / 2, y - BootScreen.screenHeight / 2);
					index = pos[0];
					y = pos[1];
					index = Math.max(index, 0);
					y = Math.max(y, 0);
					if ((camera.viewX == index) && (camera.viewY == y) && (apiRequest != null)) {
						apiRequest.setActive(true);
						apiRequest = null;
					}
				}
			}
		} else if (pending == 2) {
			if (cursorEffect != null) {
				int[] pos = clampCamera(cursorEffect.getX() - BootScreen.screenWidth / 2,
						cursorEffect.getY() - BootScreen.screenHeight / 2);
				index = pos[0];
				int y = pos[1];
				if ((camera.viewX == index) && (camera.viewY == y)) {
					if (apiRequest != null) {
						apiRequest.setActive(true);
						apiRequest = null;
					}
					if (viewTargetIsNew) {
						cursorEffect = null;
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
				clampCamera(index, y);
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
				ApiCall.waiting = false;
			}
		}
		for (int i = 0; (roles != null) && (i < roles.length); i++) {
			if ((roles[i] != null) && (!roles[i].dead)) {
				planAction(roles[i], actionPlan.length);
			}
		}
		for (int i = 0; (soldierArray != null) && (i < soldierArray.length); i++) {
			if ((soldierArray[i] != null) && (!soldierArray[i].dead)) {
				planAction(soldierArray[i], actionPlan.length);
			}
		}
		if (frozen) {
			linkSteps();
			updateSprites();
			frozen = false;
		}
		if (camera != null) {
			camera.update();
		}
		if ((activeNpcName != null) && (camera.mapName.equals(activeNpcName))) {
			int actorX = activeUnit.getX();
			int actorY = activeUnit.getY();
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
				AnimatedSprite effect = new AnimatedSprite(backgroundSprite);
				effect.setPosition(tx * 24 + 12, (ty + 1) * 24);
				effect.setFrame(0);
				moveEffects.addElement(effect);
				if (moveCounter > 100) {
					moveCounter = 0;
				}
			}
		}

		if (running) {
			AnimatedSprite proto = sprite;
			timerCounter += 1;
			if (timerCounter > nextSpawnDelay) {
				nextSpawnDelay = GameUtil.randomRangeAbs(spawnX, spawnY);
				timerCounter = 0;
				if (projectileList == null) {
					projectileList = new Vector();
				}
				int count = GameUtil.randomRangeAbs(1, 3);
				for (int k = 0; k < count; k++) {
					AnimatedSprite s = ResourceLoader.loadSprite(proto);
					Particle a = new Particle();
					a.sprite = s;
					short vx = (short) GameUtil.randomRangeAbs(1, 5);
					short vy = (short) GameUtil.randomRangeAbs(4, 10);
					a.speedX = ((short) (vx * randomDirX));
					a.setDirection(GameUtil.randomBelow(s.getFrames()));
					a.speedY = ((short) (vy * randomDirY));
					int ax;
					int ay;
					// particles in the middle start at the top or bottom edge, the rest anywhere on a side
					if (((ax = GameUtil.randomRangeAbs(0, BootScreen.screenWidth)) > 10)
							&& (ax < BootScreen.screenWidth - 10)) {
						ay = randomDirY > 0 ? 0 : BootScreen.screenHeight;
					} else {
						ay = GameUtil.randomRangeAbs(0, BootScreen.screenHeight);
					}
					a.setPosition(ax, ay);
					projectileList.addElement(a);
				}
			}
		}
	}

	private static int[] clampCamera(int targetX, int targetY) {
		int[] result = new int[2];
		targetX = Math.min(targetX, camera.getColumns() * 24 - BootScreen.screenWidth);
		targetY = Math.min(targetY, camera.getRows() * 24 - BootScreen.screenHeight);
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

	private void handleMoveStep() {
		int targetX = activeUnit.getX() - 1;
		int targetY = activeUnit.getY();
		if (isPassable(targetX, targetY)) {
			activeUnit.moveTo(targetX, targetY);
			activeUnit.setSpeed(5);
			controlMode = 2;
			return;
		}
		if ((!isFreeOfWalls(targetX, targetY)) || (!isFreeOfTriggers(targetX, targetY))) {
			activeUnit.setSpeed(5);
			activeUnit.stop();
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
		activeUnit.setSpeed(5);
		activeUnit.stop();
		if (direction == 2) {
			stepCursor();
		}
	}

}
