package unnamed;

import basic.BeginMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapApiHandler extends Screen implements ApiHandler {
	public static TileMap camera;
	public static MapApiHandler instance;
	public static int cameraSpeed = 12000;
	public static int cameraSpeedY = 12000;
	private static Actor[] allItems;
	private static Actor activeUnit;
	public static Bonuses cursor;
	private static Vector npcs = new Vector();
	public static Vector arrowList = new Vector();
	private static Vector queueList = new Vector();
	private static Vector blastList = new Vector();
	public static Vector extraItems = new Vector();
	private static Vector links = new Vector();
	public static Vector overlays;
	private static Vector particles;
	public static BattleUnit[] roles;
	public static Block[] soldierArray;
	public static int mode = 0;
	public static int[][] actionPlan;
	public static int controlMode;
	private static int lastTick = 0;
	private static ApiCall lastNpc;
	private static int counter;
	private static boolean controlEnabled;
	private static boolean lookChanged;
	private static Vector overlayList = new Vector();
	private static CursorEffect cursorEffect;
	private int cursorX;
	private int offsetX;
	private int offsetY;
	private String[] allowedItems;
	private boolean suspended;
	private static int tickCount = 0;
	private boolean syncPending = true;
	private int syncTick;
	public short spawnSeed;
	private boolean pendingMove = false;
	private byte moveState = 0;
	public static boolean touchEnabled = true;
	public static boolean shieldOff = true;
	private static boolean canMove = true;
	private int idleTimer = 99;
	public static boolean frozen = false;
	private static boolean blastActive = false;

	private void stepWalker(Bonuses walker, int index) {
		if (walker.getX() < walker.getTargetX()) {
			walker.setPosition(Math.min(walker.getX() + walker.getSpeedX() / 1000, walker.getTargetX()),
					walker.getY());
			walker.setDirection(7);
		} else if (walker.getX() > walker.getTargetX()) {
			walker.setPosition(
					Math.max(walker.getX() - walker.getSpeedX() / 1000, walker.getTargetX()),
					walker.getY());
			walker.setDirection(5);
		}
		if (walker.getY() < walker.getTargetY()) {
			walker.setPosition(
					walker.getX(),
					Math.min(walker.getTargetY(), walker.getY() + walker.getSpeedY()
							/ 1000));
			walker.setDirection(4);
		} else if (walker.getY() > walker.getTargetY()) {
			walker.setPosition(
					walker.getX(),
					Math.max(walker.getTargetY(), walker.getY() - walker.getSpeedY()
							/ 1000));
			walker.setDirection(6);
		}
		if (isAtTarget(walker)) {
			walker.setPosition(walker.getTargetX(), walker.getTargetY());
			walker.setTile(walker.getTargetTileX(), walker.getTargetTileY());
			if (!walker.locked) {
				walker.stop();
			} else {
				int oldX = walker.getTargetTileX();
				int oldY = walker.getTargetTileY();
				int[] triggerZone;
				if ((triggerZone = walker.nextStep()) != null) {
					walker.moveTo(triggerZone[0], triggerZone[1]);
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
			appendAction(offsetX, offsetY);
			refreshView();
			refreshPaths();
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
			if (cursor.getX() < cursor.getTargetX()) {
				cursor.setPosition(Math.min(cursor.getX() + cursor.getSpeedX() / 1000, cursor.getTargetX()),
						cursor.getY());
			} else if (cursor.getX() > cursor.getTargetX()) {
				cursor.setPosition(Math.max(cursor.getX() - cursor.getSpeedX() / 1000, cursor.getTargetX()),
						cursor.getY());
			}
			if (cursor.getY() < cursor.getTargetY()) {
				cursor.setPosition(cursor.getX(),
						Math.min(cursor.getTargetY(), cursor.getY() + cursor.getSpeedY() / 1000));
			} else if (cursor.getY() > cursor.getTargetY()) {
				cursor.setPosition(cursor.getX(),
						Math.max(cursor.getTargetY(), cursor.getY() - cursor.getSpeedY() / 1000));
			}
			if (isAtTarget(cursor)) {
				int cursorX2 = cursor.getTargetX();
				int cursorY = cursor.getY();
				int[] battleInfo = null;
				if (roles != null) {
					for (int i = 0; i < roles.length; i++) {
						if (roles[i] != null
								&& roles[i].mapName.equals(camera.mapName)
								&& roles[i].getX() == cursorX2
								&& roles[i].getY() == cursorY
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
				cursor.setPosition(cursor.getTargetX(), cursor.getTargetY());
				cursor.setTile(cursor.getTargetTileX(), cursor.getTargetTileY());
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
						BeginMidlet.release(lastNpc);
						lastNpc = null;
					}
					ResourceEntry r = null;
					if ((r = camera.findObject(ox, oy)) != null) {
						lastNpc = ResourceLoader.load(
								r.path, this);
					}
					if (lastNpc != null) {
						clearUi();
						lastNpc.run("main");
					} else {
						for (int i = overlayList.size() - 1; i >= 0; i--) {
							ObjectEntry blast;
							if ((blast = (ObjectEntry) overlayList
									.elementAt(i)).x == ox
									&& blast.y == oy) {
								lastNpc = ResourceLoader.load(
										blast.name,
										this);
								if (lastNpc != null) {
									clearUi();
									lastNpc.run("main");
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
										idleTimer = RandomUtil.randomInt(6, 50);
									}
									if (shieldOff && canMove
											&& touchEnabled
											&& ((tickCount >= idleTimer && tickCount > 6) || tickCount >= 36)) {
										BattleScene.encounterType = 1;
										BattleScene.encounterRandom = true;
										BattleScene.encounterPending = true;
										BattleScene.encounterStarted = true;
										BattleScene.encounterFresh = true;
										BattleScene.encounterRound = 0;
										tickCount = 0;
										midlet.changeState(1601, 0,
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

	public final void relinkWalkers() {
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
				cur.moveTo(action[0], action[1]);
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

	public final void renderLayer(final Graphics g, final int t,
			final int x, final int y, final TileMap tileMap) {
		if (t == -1 && x == -1 && y == -1) {
			Graphics g2 = g;
			if (soldierArray != null) {
				for (int n = soldierArray.length, i = 0; i < n; ++i) {
					if (soldierArray[i].animation != null) {
						soldierArray[i].paintAnimation(
								g2,
								soldierArray[i].getX()
										- camera.viewX,
								soldierArray[i].getY()
										- camera.viewY);
					}
				}
			}
			if (roles != null) {
				for (int n = roles.length, i = 0; i < n; ++i) {
					if (roles[i].animation != null) {
						roles[i].paintAnimation(g2,
								roles[i].getX()
										- camera.viewX,
								roles[i].getY()
										- camera.viewY);
					}
				}
			}
			if (lookChanged) {
				boolean loaded = true;
				for (int i = npcs.size() - 1; i >= 0; --i) {
					final NormalNpc o = (NormalNpc) npcs.elementAt(i);
					if (o.animation != null) {
						o
								.paintAnimation(g2,
										o.getX()
												- camera.viewX,
										o.getY()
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
					final Blast item = (Blast) blastList.elementAt(i);
					item
							.paint(
									g2,
									item.getX()
											- camera.viewX,
									item.getY()
											- camera.viewY);
					if (item.active == false) {
						blastList.removeElement(item);
						--i;
					}
					item.update();
				}
				if (blastList.size() == 0) {
					blastActive = false;
				}
			}
			for (int size = queueList.size(), i = size - 1; i >= 0; --i) {
				final Blast blast = (Blast) queueList.elementAt(i);
				if (isFreeOfQueue(blast.getX(), blast.getY()) == false) {
					blast.update();
					blast
							.paint(
									g2,
									blast.getX()
											- camera.viewX,
									blast.getY()
											- camera.viewY);
				}
			}
			if (particles != null) {
				for (int i = particles.size() - 1; i >= 0; --i) {
					final Particle particle = (Particle) particles
							.elementAt(i);
					particle.paint(g2, particle.getX(),
							particle.getY());
					particle.update();
					particle.setPosition(particle.getX()
							+ particle.velocityX,
							particle.getY()
									+ particle.velocityY);
					if (isFreeOfQueue(
							particle.getX()
									+ camera.viewX,
							particle.getY()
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
				final Blast blast = (Blast) arrowList.elementAt(i);
				if (isBlocked(blast.getX(), blast
						.getY(), blast.sprite.getWidth(), blast.sprite
						.getHeight()) == false) {
					blast.update();
					blast
							.paint(
									g,
									blast.getX()
											- camera.viewX,
									blast.getY()
											- camera.viewY);
				}
			}
			if (allItems != null) {
				RandomUtil.sort(allItems, 0, allItems.length - 1, false,
						0, this);
				for (int n4 = allItems.length, j = 0; j < n4; ++j) {
					if (allItems[j] != null
							&& allItems[j].active == true
							&& (!(allItems[j] instanceof BattleUnit) || allItems[j].mapName
									.equals(tileMap.mapName))) {
						if (!(allItems[j] instanceof EnemyNpc)
								|| EnemyNpc.debugMode == true) {
							allItems[j].update();
						}
						if (isBlocked(allItems[j].getX(),
								allItems[j].getY(), allItems[j].sprite
										.getWidth(), allItems[j].sprite.getHeight()) == false) {
							if (allItems[j].getId() == 90
									&& tileMap.mapName.equals("ankena")
									|| allItems[j].getId() == 40
									&& tileMap.mapName
											.equals("lvguan")) {
								activeUnit = allItems[j];
							} else {
								allItems[j].paint(
										g,
										allItems[j]
												.getX()
												- tileMap.viewX,
										allItems[j]
												.getY()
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
						npc.setPosition(
								npc.target.getX(),
								npc.target.getY());
						npc
								.paint(
										g,
										npc.getX()
												- camera.viewX,
										npc.getY()
												- camera.viewY);
						npc.update();
					}
				}
			}
			return;
		}
	}

	public final boolean spawnObject(final int kind, final int variant, final int pixelX,
			final int pixelY, final String name, final int layer) {
		if (cursorEffect == null) {
			cursorEffect = new CursorEffect();
		}
		switch (kind) {
		case 1: {
			final int hit = pixelX / 24;
			final int captured = pixelY / 24;
			final String path = name;
			final NormalNpc npc = new NormalNpc();
			npc.setSpeed(1000, 0);
			npc.setTile(hit, captured);
			npc.setPosition(hit * 24 + 12,
					(captured + 1) * 24);
			final ApiCall handler = ResourceLoader.load("" + path,
					npc);
			npc.replyCall = handler;
			npc.start("main");
			break;
		}
		case 2: {
			System.out.println("add ENEMY");
			touchEnabled = false;
			final int hit2 = pixelX / 24;
			final int row2 = pixelY / 24;
			final String fileName = name;
			final EnemyNpc enemy = new EnemyNpc();
			enemy.setSpeed(2000);
			enemy.setTile(hit2, row2);
			enemy.setHome(hit2, row2);
			enemy.setPosition(hit2 * 24 + 12,
					(row2 + 1) * 24);
			enemy.setScript(ResourceLoader.load(
					"" + fileName, enemy));
			enemy.start("main");
			break;
		}
		case 4: {
			final int hit3 = pixelX / 24;
			final int captured2 = pixelY / 24;
			final Blast aBlast = new Blast();
			aBlast.setTile(hit3 - 1, captured2 - 1);
			aBlast.setPosition(hit3 * 24, captured2 * 24);
			aBlast.sprite = ResourceLoader.loadSprite(name + ".sprite", name
					+ ".png");
			aBlast.setDirection(variant);
			if (layer == 0) {
				extraItems.addElement(aBlast);
			} else if (layer == 1) {
				arrowList.addElement(aBlast);
			}
			refreshView();
			break;
		}
		}
		return true;
	}

	private void appendAction(final int type, final int index) {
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
		relinkWalkers();
	}

	private static void removeAction(final int index) {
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
}
