package unnamed;

import basic.BeginMidlet;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class MapApiHandler extends Screen implements ApiHandler {

	private static final byte STEP_ALLY = 0;
	private static final byte STEP_ENEMY = 1;
	public static int controlMode;

	static final short TILE_SIZE = 24;

	static final byte SPRITE_DEAD = 9;

	private int offsetY;

	private Image backImage;
	private Sprite backgroundSprite;
	private static Sprite mainSprite;

	private int priority = 99;
	public static boolean busy = false;

	public static Camera camera;
	public static MapApiHandler instance;
	public static int timeLimit = 12000;

	private static Actor2[] allItems;
	private static Vector npcs = new Vector();
	private static Vector actorList = new Vector();
	private static Vector enemyList = new Vector();
	public static Vector arrowList = new Vector();
	private static Vector queueList = new Vector();

	public static Vector overlays;
	public static Vector extraItems = new Vector();
	private static Vector links = new Vector();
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

	
	public static Block[] soldierArray;
	private static Vector actorList2 = new Vector();
	private static Vector overlayList = new Vector();
	private static boolean running;

	public final int compareItems(Object itemA, Object itemB, int sortKey,
			boolean descending) {
		if (sortKey == 0) {
			Actor2 actorA = (Actor2) itemA;
			Actor2 actorB = (Actor2) itemB;
			if (actorA.getY() < actorB.getY()) {
				return descending ? 1 : -1;
			} else if (actorA.getY() > actorB.getY()) {
				return descending ? -1 : 1;
			}
		}

		return 0;
	}

	private static void clearLists() {
		actorList2.removeAllElements();
		if (ResourceLoader.cache != null) {
			ResourceLoader.cache.clear();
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

		focusRole = null;
		if (mainSprite != null) {
			mainSprite.dispose();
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
		PathWalker.reset();
		PathWalker.stepCounter = 0;
	}

	public final void onShow() {
		if (progress != 1 && progress != 2 && progress != 3 && progress >= 20) {
			state = 1;
			active = false;
		}
		progress++;
	}

	

	public static BattleUnit[] roles;
	private static NormalNpc focusRole;
	private static int lastTick = 0;
	private static ApiCall lastNpc;
	private static ApiCall dialog;

	public static int mode = 0;
	public static int spriteCount = 0;

	private static void updateSprites() {
		int j = 0;
		for (int i = 0; i < actionPlan.length; i++) {
			j = actionPlan[i][1];
			switch (actionPlan[0][0]) {
			case 0:
				soldierArray[roles[j].selectedIndex].selectedIndex = soldierArray[roles[j].selectedIndex]
						.getMaxHp();
				break;
			case 1:
				soldierArray[j].selectedIndex = soldierArray[j].getMaxHp();
				break;
			}
		}
	}

	public static int[][] actionPlan;

	private static void applyStateMask(int mask) {
		ProgressState t;
		for (int i = 0; i < actionPlan.length; i++) {
			switch (actionPlan[0][0]) {
			case 0:
				int[] values;
				for (ProgressState part : (roles[actionPlan[i][1]]).equipSlots) {
					t = part;
					values = part.getCurrentRow();
					switch (t.kind) {
					case 5:
					case 6:
					case 7:
						switch (mask) {
						case 1:
							t.rowFour[2] = values[2];
							break;
						case 2:
							t.rowFour[1] = values[1];
							break;
						}
						break;
					case 8:
						switch (mask) {
						case 0:
							t.rowFour[0] = values[0];
							break;
						case 1:
							t.rowFour[2] = values[2];
							break;
						case 2:
							t.rowFour[3] = values[3];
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

	private static int pending;
	private static String[] mapNameParts;
	private static int counter;
	private static Vector actorList2Placeholder;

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
				roles[roleIdx].setPosition(role.getX(), role.getY());
				roles[roleIdx].setTile(role.getTileX(), role.getTileY());
				roles[roleIdx].setTile(role.getTileX(), role.getTileY());
				roles[roleIdx].speedX = role.speedX;
				roles[roleIdx].speedY = role.speedY;
				break;
			case STEP_ENEMY:
				soldierArray[roleIdx].setPosition(role.getX(), role.getY());
				soldierArray[roleIdx].setTile(role.getTileX(), role.getTileY());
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
				if ((moveSteps[i] != null) && (moveSteps[i] != "")) {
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
				if ((moveSteps[i] != null) && (moveSteps[i] != "")) {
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
		backgroundSprite = ResourceLoader.loadSprite("/role/bz.sprite", backImage);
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
				int index = (roles[actionPlan[i][1]]).selectedIndex;
				if (index != -1) {
					ProgressState[] slots = (soldierArray[index]).slots;
					for (int j = 0; j < slots.length; j++) {
						if ((slots[j] != null) && (slots[j].row != SPRITE_DEAD)) {
							return true;
						}
					}
				}
				break;
			}
			case 1: {
				ProgressState[] array = (soldierArray[actionPlan[i][1]]).slots;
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
				int index = bu.selectedIndex;
				if (index != -1) {
					Block block = (soldierArray[index]);
					array = block.slots;
					shiftFramesOf(array, true, frameGap, soldierArray[index]);

				}
				break;
			case 1:

				Block block = (soldierArray[actionPlan[i][1]]);
				array = block.slots;
				shiftFramesOf(array, true, frameGap,
						soldierArray[actionPlan[i][1]]);

				break;
			}
		}
	}

	private static void shiftFramesOf(ProgressState[] parts, boolean isBlock, short gap, PathWalker role) {
		for (int j = 0; (parts != null) && (j < parts.length); j++) {
			if (((parts[j]) != null) && ((parts[j]).row < SPRITE_DEAD)) {
				(parts[j]).moveTo(true, (short) ((parts[j]).row + gap));
				ProgressState temp = new ProgressState();
				(parts[j]).copyTo(temp);
				(parts[j]).moveTo(false, gap);// 被移动
				
				PathWalker.attachEquipment(temp, false, isBlock, role, -1);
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

		long millis = (Screen2.frameCount + Screen2.savedFrames) * 80L;
		int hour = (int) (millis / (1000 * 3600));
		int minute = (int) ((millis % (1000 * 3600)) / (1000 * 60));

		slotNames[id][0] = "主角名       " + soldierArray[0].name;
		System.out.println(" hour =" + hour + "   minute=" + minute);
		slotNames[id][1] = hour
				+ ":" + minute + "  " + instance.mapNameText;
		GameSaveManager.saveTime(Screen2.frameCount + Screen2.savedFrames, (byte) id);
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
			(((Item) t)).type = type;
			((Item) t).loadFields();
			label = ((Item) t).name;

			for (int i = 0; i < count; i++) {
				PathWalker.addItem(((Item) t));
			}
			break;
		case 1:
		case 3:
			t = new ProgressState(id);
			(((ProgressState) t)).type = type;
			((ProgressState) t).loadData();
			label = ((ProgressState) t).name;
			if (frameGap != 0) {
				(((ProgressState) t)).moveTo(true, frameGap);
				ProgressState frame = new ProgressState();
				((ProgressState) t).copyTo(frame);
				t = frame;
			}
			for (int i = 0; i < count; i++) {
				PathWalker.addEquipment(((ProgressState) t));
			}

		}
		if (showToast) {
			SpeechBubble.showMoney = true;
			BeginMidlet.getInstance()
					.showMessage(60, 0, "获得：" + label + "X" + count);
		}

	}

	private static void setNpc(ApiCall callback, String text, boolean b) {
		int id = callback.readInt();
		NormalNpc npc = findNpc(id);
		if (npc == null) {
			Log.print("setNpc id :" + id);
			Log.print(text + " wrong:" + id);
			return;
		}
		if (b) {
			npc.pendingCall = callback;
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
		box.setTile(column, row);
		box.setPosition(column * MapApiHandler.TILE_SIZE + MapApiHandler.TILE_SIZE / 2,
				(row + 1) * MapApiHandler.TILE_SIZE);
		Sprite sprite = ResourceLoader.loadSpriteFiles(prefix, suffix);
		box.sprite = sprite;
		box.label = ""+ text;
		if (BoxStore.isBoxOpen(labelId)) {
			box.setState(1);
		} else {
			box.setState(0);
		}
		addBox(box);
	}

}
