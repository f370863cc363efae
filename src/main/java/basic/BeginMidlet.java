package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MidiPlayer;
import unnamed.BitFlags;
import unnamed.BattleUnit;
import unnamed.Config;
import unnamed.SpeechBubble;
import unnamed.ScriptManager;
import unnamed.ScriptManager2;
import unnamed.ApiCall;
import unnamed.ActorTable;
import unnamed.ShopScreen;
import unnamed.LogoScene;
import unnamed.BoxStore;
import unnamed.ProgressState;
import unnamed.NoteMenu;
import unnamed.Screen;
import unnamed.ApiHandler;
import unnamed.BattleScene;
import unnamed.EffectScene;
import unnamed.Bonuses;
import unnamed.NormalNpc;
import unnamed.Block;
import unnamed.MapApiHandler;
import unnamed.Actor2;
import unnamed.ResourceLoader;
import unnamed.GameSaveManager;
import unnamed.ActorBase;
import unnamed.EnemyNpc;
import unnamed.GameUtil;
import unnamed.SelectMenu;
import unnamed.MenuScreen;
import unnamed.Screen2;
import unnamed.FontHolder;
import unnamed.Log;

/**
 * 游戏的入口。整个游戏所用到的模块的初始化；
 * 主菜单界面；显示logo；显示地图；战斗场景；音乐；
 * 动画效果的显示；事件处理；发送短信；退出游戏。
 */
public class BeginMidlet extends MIDlet implements ApiHandler {

	public static BeginMidlet instance;
	private static SpeechBubble tipBox;
	private static LogoScene logoScene;
	private static MenuScreen mainMenu;
	public static MapApiHandler mapScene;
	private static SelectMenu popupBox;
	public SelectMenu altPopupBox;
	private static ScriptManager2 scriptManager;
	private static BattleScene battleScene;
	private static EffectScene effectScene;
	public static ShopScreen missionScene;
	private static ScriptManager tempCache;
	public static ApiCall pendingScript;
	private static BoxStore eventScene;
	private static int selectIndex;
	private static ApiCall selectScript;
	private static ApiCall effectScript;
	private static NoteMenu noteScene = null;
	private ApiCall battleScript;
	private boolean battleWon = false;
	private static byte pendingFlag = 0;
	public static Screen2 gameCanvas;
	public static int canvasMode = 1;
	public static boolean exitRequested = false;
	public static volatile boolean loopHalted = false;
	public static byte screenMode = 3;
	public static String playerName;
	public static short transitionStep = 0;
	public int currentState;
	public int previousState;

	public static final BeginMidlet getInstance() {
		return instance;
	}

	public static void updateScripts() {
		ScriptManager2.updateActors();
	}

	/**
	 * 每个窗口类的初始化，为下次调用做准备；
	 */
	public BeginMidlet() {
		instance = this;
		BitFlags.keyCodes = new int[20];
		Config keyConfig = ResourceLoader.loadConfig("/phone/keyset.ini");
		int i = BitFlags.keyCodes.length - 1;
		for (; i > -1; i--) {
			String value = (String) keyConfig.values.get(i + "");
			BitFlags.keyCodes[i] = value == null ? 0 : Integer.parseInt(value);
		}
		ShopScreen.helpText = ResourceLoader.loadConfig("/phone/help.ini")
				.joinValues();
		Config tipConfig = ResourceLoader.loadConfig("/phone/cue.ini");
		Screen.tips = new String[tipConfig.values.size()];
		tipConfig.fillArray(Screen.tips);
		ResourceLoader.soundEnabled = true;
		ResourceLoader.debugMode = true;
		ResourceLoader.testMode = true;
		scriptManager = ScriptManager2.getInstance();
		scriptManager.register(this, "main");
		tempCache = new ScriptManager();
		scriptManager.register(tempCache, "temp");
		initEventScenes();
		noteScene = new NoteMenu();
		noteScene.bindMidlet(this);
		scriptManager.register(noteScene, "note");
		if (gameCanvas == null) {
			gameCanvas = new Screen2();
			gameCanvas.startThread();
		}
		ResourceLoader.initScreens();
		missionScene = new ShopScreen();
		missionScene.setMidlet(this);
		NoteMenu.loadNoteData();
		NoteMenu.loadCpInfo();
		initMainMenu();
		if (logoScene == null) {
			logoScene = new LogoScene();
			logoScene.setMidlet(this);
		}
		logoScene.actor = ResourceLoader.loadScript("/logo.s", logoScene);
		logoScene.actor.callFunctionByName("main");
	}

	private void initMainMenu() {
		if (mainMenu == null) {
			mainMenu = new MenuScreen();
			mainMenu.setLevel(1101);
			mainMenu.setMidlet(this);
			mainMenu.loadForm("/mainMenu.s");
		}
	}

	private static void initEventScenes() {
		BoxStore.clearActors();
		BoxStore.start("/regActor.s");
		if (mapScene == null) {
			mapScene = new MapApiHandler();
			scriptManager.register(mapScene, "map");
		}
		if (eventScene != null) {
			BoxStore.reset();
		}
		eventScene = new BoxStore();
		scriptManager.register(eventScene, "event");
	}

	public final void showPopup(String text, boolean showCp, int layer) {
		String[] options = GameUtil.splitString(text, ',');
		if (layer == 0) {
			if (popupBox == null) {
				popupBox = new SelectMenu();
				popupBox.setLevel(1401);
				popupBox.setMidlet(this);
			}
			popupBox.confirmOnSelect = showCp;
			popupBox.setItemSize(Screen2.fontHeight
					* GameUtil.maxLength(options) + Screen2.fontHeight,
					(Screen2.fontHeight << 2) / 3);
			popupBox.setPosition((Screen2.screenWidth - popupBox.itemWidth) / 2,
					(Screen2.screenHeight - popupBox.itemHeight * options.length) / 2);
			popupBox.setOptions(options);
			popupBox.cooldown = 8;
			Screen2.bringLayerToFront(popupBox);
		} else if (layer == 1) {
			if (altPopupBox == null) {
				altPopupBox = new SelectMenu();
				altPopupBox.setLevel(2001);
				altPopupBox.setMidlet(this);
			}
			altPopupBox.confirmOnSelect = showCp;
			altPopupBox.setItemSize(Screen2.fontHeight
					* GameUtil.maxLength(options) + Screen2.fontHeight,
					(Screen2.fontHeight << 2) / 3);
			altPopupBox.setPosition((Screen2.screenWidth - altPopupBox.itemWidth) / 2,
					(Screen2.screenHeight - altPopupBox.itemHeight * options.length) / 2);
			altPopupBox.setOptions(options);
			altPopupBox.cooldown = 8;
			Screen2.bringLayerToFront(altPopupBox);
		}
	}

	private void executeMapView() {
		mapScene.setLevel(1201);
		mapScene.setMidlet(this);
		mapScene.paused = false;
		MapApiHandler.resetNpcArray();
		Screen2.bringLayerToFront(mapScene);
	}

	public final void showTimedTip(int delay, int position, String text) {
		SpeechBubble.speed = delay;
		SpeechBubble.tickCounter = 0;
		SpeechBubble.typing = true;
		SpeechBubble.mode = position;
		showTip(text);
	}

	public final void showTip(String text) {
		if (tipBox == null) {
			tipBox = new SpeechBubble();
			tipBox.setLevel(1301);
			tipBox.setMidlet(this);
		}
		tipBox.setLayout(20, Screen2.screenHeight - (Screen2.font.getHeight() + 3 << 1) - 4
				- 8, (Screen2.font.getHeight() + 3 << 1) + 10);
		tipBox.setText(text);
		tipBox.waitFrames = 8;
		Screen2.bringLayerToFront(tipBox);
	}

	protected void startApp() {
		gameCanvas.resumeGame();
		// setCurrent on the canvas already shown re-runs showNotify and then hideNotify, which pauses the loop again
		if (canvasMode == 1 && Display.getDisplay(this).getCurrent() != gameCanvas) {
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
	}

	protected void pauseApp() {
		Screen2.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	/**
	 * 关闭游戏，调用destroyApp来关闭MIDLET
	 * ；抛出异常时系统打印异常信息，程序继续运行
	 */
	public final void exitGame() {
		MidiPlayer.stop();
		if (canvasMode == 1) {
			Screen2.clearLayers();
		}
		try {
			this.destroyApp(true);
		} catch (Exception e) {
			Log.log("BeginMidlet destroyApp wrong");
			e.printStackTrace();
		}
	}

	/**
	 * 处理各界面返回的事件
	 */
	public final void handleEvent(int sysEventID, int tempEventID,
			int value, String text) {
		if (sysEventID == 1002) {
			if (missionScene != null) {
				Screen2.removeLayer(missionScene);
			}
			if (logoScene != null) {
				Screen2.removeLayer(logoScene);
				if (logoScene != null) {
					unlockScript(logoScene.actor);
				}
				LogoScene.image = null;
				logoScene = null;
				LogoScene.logo1 = null;
				LogoScene.logo2 = null;
				LogoScene.logo3 = null;
				logoScene = null;
			}
			if (mapScene != null) {
				MapApiHandler.reset();
				Screen2.removeLayer(mapScene);
				Screen2.loading = false;
			}
			if (effectScene != null) {
				Screen2.removeLayer(effectScene);
				EffectScene.currentEffect = null;
				effectScene = null;
			}
			Screen2.clearLayers();
			FontHolder.visited = null;
			Screen2.getInstance().timerVisible = false;
			if (mainMenu == null) {
				initMainMenu();
			}
			mainMenu.setSelectIndex(tempEventID);
			Screen2.bringLayerToFront(mainMenu);
		} else {
			if (sysEventID == 1101) {
				switch (tempEventID) {
				case 0:
					playerName = "墨言";
					unlockScript(battleScript);
					Screen2.removeLayer(mainMenu);
					mainMenu.release(true);
					mainMenu = null;
					String mapPath = "/begin.s";
					if (MapApiHandler.overlays != null) {
						MapApiHandler.overlays.removeAllElements();
						MapApiHandler.shieldOff = true;
					}
					Screen2.frameCount = 0L;
					Screen2.tickCount = 0L;
					initEventScenes();
					ShopScreen.resetData();
					GameSaveManager.loadBuyRecord();
					FontHolder.resetState();
					MapApiHandler.clearArrays();
					scriptManager.unregisterHandler("map");
					mapScene = null;
					mapScene = new MapApiHandler();
					mapScene.resetFlags(true);
					scriptManager.register(mapScene, "map");
					Screen2.bringLayerToFront(mapScene);
					ApiCall script = ResourceLoader.loadScript("" + mapPath, this);
					if (script != null) {
						script.callFunctionByName("main");
					}
					break;
				default:
					Screen2.removeLayer(mainMenu);
					ShopScreen.loadImages();
					mapScene.paused = false;
					if (tempEventID == MenuScreen.readMsIndex) {
						handleEvent(1701, 8, 1, null);
					} else if (tempEventID == MenuScreen.volumeIndex) {
						handleEvent(1701, 8, 2, null);
					}
					break;
				}
			} else if (sysEventID == 1401) {
				Screen2.removeLayer(popupBox);
				BeginMidlet.selectIndex = value;
				if (selectScript != null) {
					selectScript.setRunning(true);
					System.out.println("selectKsox =" + selectScript);
					selectScript = null;
				}
			} else if (sysEventID == 2001) {
				Screen2.removeLayer(altPopupBox);
				altPopupBox = null;
				if (currentState == 1701) {
					MapApiHandler.instance.paused = true;
				}
				if (missionScene != null) {
					missionScene.update();
					missionScene.skipKeys = true;
				}
				if (value != 1) {
					Screen2.requestMusic(Screen2.savedMusic);
				}
				Screen2.paused = false;
				Screen2.pauseCount = 0;
				Screen.state = Screen.pausedState;
				return;
			} else if (sysEventID == 1501) {
				if (effectScript != null) {
					effectScript.setRunning(true);
					effectScript = null;
				}
				if (tempEventID == 2 || tempEventID == 4) {
					EffectScene.currentEffect = null;
					Screen2.removeLayer(effectScene);
					executeMapView();
					mapScene.paused = true;
				}
				effectScene = null;
				Screen current = Screen2.getTopLayer();
				sysEventID = current.level;
			} else if (sysEventID == 1601) {
				if (tempEventID == 1901) {
					Screen2.removeLayer(noteScene);
					if (value == 1) {
						battleScene.restoreParty();
						battleScene.battleState = 1;
					} else if (value == 0) {
						battleScene.battleState = 7;
					} else if (value == 2) {
						battleScene.start(true);
					} else if (value == 3) {
						battleScene.start(false);
					}
					Screen2.paused = false;
					battleScene.visible = true;
					battleScene.redraw = true;
				} else {
					if (battleScene == null) {
						battleScene = new BattleScene();
						battleScene.setMidlet(this);
					}
					battleScene.reset();
					if (text != null) {
						battleScene.battleApi = ResourceLoader.loadScript(text
								, battleScene);
					}
					if (mapScene != null) {
						mapScene.visible = false;
						mapScene.paused = false;
						mapScene.redraw = false;
					}
					EnemyNpc.roaming = false;
					Screen2.savedMusic = Screen2.currentMusic;
					Screen2.requestMusic("/music/fight.mid");
					Screen2.bringLayerToFront(battleScene);
				}
			} else if (sysEventID == 1801) {
				Screen2.loadProgress = tempEventID;
			} else if (sysEventID == 1201) {
				if (value == 1101) {
					Screen2.removeLayer(mainMenu);
					mainMenu.release(false);
					mainMenu = null;
					mapScene.paused = true;
					mapScene.visible = true;
					mapScene.redraw = true;
					Screen2.paused = false;
					EnemyNpc.roaming = true;
				} else if (value == 1601) {
					battleWon = battleScene.battleState == 6;
					if (!battleWon && BattleScene.turnCounter == 1
							&& tempEventID == 0) {
						if (gameCanvas.timerVisible
								&& gameCanvas.remainingSeconds == 0) {
							gameCanvas.timerVisible = false;
						}
						// 战斗失败时载入复活脚本
						ApiCall reviveScript = ResourceLoader.loadScript("/npcss/fuhuo.s",
								this);
						reviveScript.callFunctionByName("main");
						EnemyNpc.roaming = false;
					} else {
						EnemyNpc.roaming = true;
					}
					battleScene.restoreMachineSprites();
					Screen2.removeLayer(battleScene);
					if (Screen2.savedMusic != null) {
						Screen2.requestMusic(Screen2.savedMusic);
					}
					mapScene.visible = true;
					mapScene.redraw = true;
					mapScene.paused = true;
					battleScene.release();
					MapApiHandler.updateShield();
					if (battleScript != null) {
						battleScript.setRunning(true);
					}
				} else if (currentState == 1701) {
					Screen2.removeLayer(missionScene);
					missionScene.releaseResources();
					mapScene.paused = true;
					mapScene.visible = true;
					mapScene.redraw = true;
					Screen2.paused = false;
					EnemyNpc.roaming = true;
				} else if (currentState == 1901) {
					Screen2.removeLayer(noteScene);
					mapScene.paused = true;
					mapScene.visible = true;
					mapScene.redraw = true;
					Screen2.paused = false;
					EnemyNpc.roaming = true;
				} else if (tempEventID == 1301) {
					if (pendingScript != null) {
						pendingScript.setRunning(true);
					}
					Screen2.removeLayer(tipBox);
					if (!SpeechBubble.typing || SpeechBubble.finished) {
						if (SpeechBubble.lastSelected > 0) {
							if (SpeechBubble.lastSelected < 100) {
								NormalNpc npc = MapApiHandler
										.findNpc(SpeechBubble.lastSelected);
								npc.sprite = null;
							} else if (SpeechBubble.lastSelected < 120) {
								Block block = MapApiHandler.soldierArray[ActorTable
										.indexOfStageActor(SpeechBubble.lastSelected)];
								block.sprite = null;
							} else {
								BattleUnit unit = MapApiHandler.roles[ActorTable
										.indexOfBlock(SpeechBubble.lastSelected)];
								unit.sprite = null;
							}
						}
						SpeechBubble.finished = false;
					}
					SpeechBubble.typing = false;
					SpeechBubble.showMoney = false;
					if (SpeechBubble.moneySprite != null) {
						SpeechBubble.moneySprite.release();
						SpeechBubble.moneySprite = null;
					}
				}
			} else if (sysEventID == 1701) {
				if (tempEventID == 1901 && value == 0) {
					Screen2.removeLayer(noteScene);
					// 从记事界面返回任务界面
					if (Screen2.layers.contains(missionScene)) {
						ShopScreen.loadImages();
						missionScene.visible = true;
						missionScene.redraw = true;
						missionScene.focused = true;
						missionScene.ready = true;
						missionScene.skipKeys = true;
						MapApiHandler.instance.paused = true;
					}
					previousState = this.currentState;
					currentState = sysEventID;
					return;
				}
				if (missionScene == null) {
					missionScene = new ShopScreen();
					missionScene.setMidlet(this);
				}
				ShopScreen.loadImages();
				missionScene.init();
				mapScene.visible = false;
				mapScene.redraw = false;
				EnemyNpc.roaming = false;
				Screen2.paused = true;
				Screen2.bringLayerToFront(missionScene);
				ShopScreen.menuState = (byte) tempEventID;
				if (value == 1) {
					missionScene.fromMainMenu = true;
					missionScene.loadOrVolume = 0;
				} else if (value == 2) {
					missionScene.fromMainMenu = true;
					missionScene.loadOrVolume = 1;
				}
				if (tempEventID == 8) {
					missionScene.setAction((byte) 8);
				} else if (tempEventID == 7) {
					missionScene.setAction((byte) 7);
				}
			} else if (sysEventID == 1901) {
				if (noteScene == null) {
					noteScene = new NoteMenu();
					noteScene.bindMidlet(this);
				}
				int eventCode = tempEventID;
				noteScene.initResources();
				if (eventCode == 1601 && value == 0) {
					noteScene.selectItem((short) 1, (byte) 10);
				} else if (eventCode == 1601 && value == 1) {
					noteScene.selectItem((short) 1, (byte) 13);
				} else if (eventCode == 1701) {
					noteScene.selectItem((short) 1, (byte) 12);
				} else if (eventCode == 11) {
					noteScene.selectItem((short) 1, (byte) 11);
				} else if (eventCode == 14) {
					noteScene.selectItem((short) 1, (byte) 14);
				} else {
					noteScene.enterScreen();
					mapScene.visible = false;
					mapScene.redraw = false;
				}
				EnemyNpc.roaming = false;
				Screen2.paused = true;
			}
		}
		previousState = currentState;
		currentState = sysEventID;
	}

	public static ApiCall loadScript(String scriptPath, ApiHandler handler) {
		ApiCall script = null;
		try {
			script = scriptManager.createActor(scriptPath, handler);
		} catch (Exception e) {
			Log.log("载入脚本错误:" + scriptPath);
			e.printStackTrace();
		}
		return script;
	}

	/**
	 * 处理脚本的API调用
	 * 
	 * @param api
	 * @param action
	 */
	public final void callApi(ApiCall api, String action) {
		System.out.println("main callApi:" + action);
		if (action.equals("appendMission")) {
			String title = api.readString();
			String desc = api.readString();
			int startLevel = api.readInt();
			ShopScreen.addEvent(startLevel, desc, title);
			return;
		}
		if (action.equals("updataMission")) {
			String taskMessage = api.readString();
			String taskName = api.readString();
			int taskId = api.readInt();
			ShopScreen.updateEvent(taskId, taskName, taskMessage);
			return;
		}
		if (action.equals("delMission")) {
			int missionId = api.readInt();
			ShopScreen.removeEvent(missionId);
			return;
		}
		if (action.equals("addMoney")) {
			int amount = api.readInt();
			Bonuses.money += amount;
			if (Bonuses.money > 9999999) {
				Bonuses.money = 9999999;
			}
			return;
		}
		if (action.equals("addMoneyStr")) {
			String amountText = api.readString();
			amountText=amountText.trim();
			int amount = Integer.parseInt(amountText);
			Bonuses.money += amount;
			if (Bonuses.money > 9999999) {
				Bonuses.money = 9999999;
			}
			return;
		}
		if (action.equals("getMoney")) {
			System.out.println(Bonuses.money);
			api.returnInt(Bonuses.money);
			return;
		}
		if (action.equals("minusMoney")) {
			int amount = api.readInt();
			Bonuses.money -= amount;
			if (Bonuses.money < 0) {
				Bonuses.money = 0;
			}
			return;
		}
		if (action.equals("getMoneyNum")) {
			api.returnInt(Bonuses.money);
			return;
		}
		if (action.equals("setWordsColor")) {
			api.readInt();
			SpeechBubble.defaultColor = api.readInt();
			return;
		}
		if (action.equals("adviceAt")) {
			pendingScript = api;
			pendingScript.setRunning(false);
			int speed = api.readInt();
			String text = api.readString();
			showTimedTip(speed, api.readInt(), text);
			return;
		}
		if (action.equals("return")) {
			if (mapScene == null) {
				return;
			}
			MapApiHandler.restoreControlState();
			return;
		}
		if (action.equals("showMap")) {
			executeMapView();
			return;
		}
		if (action.equals("toSelect")) {
			selectScript = api;
			selectScript.setRunning(false);
			System.out.println("selectKsox =" + selectScript);
			String text = api.readString();
			showPopup(text, false, 0);
			return;
		}
		if (action.equals("getSelect")) {
			System.out.println("selectIndex =" + selectIndex);
			api.returnInt(selectIndex);
			return;
		}
		//动画效果
		if (action.equals("toEffect")) {
			int effectType = api.readInt();
			if (mapScene != null && mapScene.mapNameId > 0) {
				mapScene.mapNameId = 0;
			}
			effectScript = api;
			effectScript.setRunning(false);
			EffectScene.lastMapScene = mapScene;
			Screen2.loading = false;
			if (effectScene == null) {
				effectScene = new EffectScene();
				effectScene.setLevel(1501);
				effectScene.setMidlet(this);
			}
			if (effectType % 2 != 0) {
				effectScene.effectType = 1;
				effectScene.centerX = 0;
				effectScene.centerY = 0;
			} else if (effectType % 2 == 0) {
				effectScene.effectType = 2;
				effectScene.centerX = Screen2.screenWidth;
				effectScene.centerY = Screen2.screenHeight;
			}
			switch (effectType) {
			case 1:
			case 2:
				effectScene.phase = 0;
				break;
			case 3:
			case 4:
				effectScene.phase = 1;
				break;
			case 5:
			case 6:
				effectScene.phase = 2;
				break;
			case 7:
			case 8:
				effectScene.phase = 3;
				effectScene.tileWidth = 16;
				effectScene.tileHeight = 16;
				effectScene.cols = (short) (Screen2.screenWidth
						/ effectScene.tileWidth / 2);
				if (Screen2.screenWidth / effectScene.tileWidth % 2 != 0) {
					effectScene.cols = (short) (effectScene.cols + 1);
				}
				effectScene.rows = (short) (Screen2.screenHeight
						/ effectScene.tileWidth / 2);
				if (Screen2.screenHeight / effectScene.tileWidth % 2 != 0) {
					effectScene.rows = (short) (effectScene.rows + 1);
				}
				effectScene.cells = new short[effectScene.cols][effectScene.rows];
				if (effectType == 8) {
					effectScene.effectType = 4;
					effectScene.maxX = effectScene.cols;
					effectScene.maxY = effectScene.rows;
					for (int i = 0; i < effectScene.cells.length; i++) {
						for (int j = 0; j < effectScene.cells[i].length; j++) {
							effectScene.cells[i][j] = (short) (effectScene.tileWidth + 4);
						}
					}
				} else if (effectType == 7) {
					effectScene.effectType = 3;
					effectScene.maxX = 0;
					effectScene.maxY = 0;
					for (int i = 0; i < effectScene.cells.length; i++) {
						for (int j = 0; j < effectScene.cells[i].length; j++) {
							effectScene.cells[i][j] = -4;
						}
					}
				}
				break;
			default:
				break;
			}
			effectScene.duration = 16000;
			Screen2.clearLayers();
			Screen2.bringLayerToFront(effectScene);
			return;
		}
		if (action.equals("toBlack")) {
			api.readBoolean();
			EffectScene.currentEffect = null;
			return;
		}
		if (action.equals("saveRMS")) {
			int index = api.readInt();
			MapApiHandler.saveSlot(null, index);
			return;
		}
		if (action.equals("clearScript")) {
			clearScriptState(api);
			return;
		}
		//发送短信
		if (action.equals("sendSms")) {
			if (ResourceLoader.testMode) {
				String port = api.readString();
				String number = api.readString();
				noteScene.startSend(port, number);
			}
			return;
		}
		if (action.equals("getSmsState")) {
			if (ResourceLoader.testMode) {
				api.returnInt(noteScene.getThreadState());
			}
			return;
		}
		if (action.equals("setBlowArea")) {
			mapScene.moveEndY = (short) api.readInt();
			mapScene.moveEndX = (short) api.readInt();
			mapScene.moveStartY = (short) api.readInt();
			mapScene.moveStartX = (short) api.readInt();
			mapScene.blowMapName = api.readString();
			mapScene.loadResources();
			return;
		}
		if (action.equals("enterBattle")) {
			BattleScene.turnCounter = 1;
			BattleScene.randomEnemies = true;
			BattleScene.canUseMachines = true;
			BattleScene.canEscape = true;
			BattleScene.canUseUltimate = true;
			BattleScene.enemyCountSeed = 0;
			this.handleEvent(1601, 0, 0, null);
			api.setRunning(false);
			battleScript = api;
			return;
		}
		if (action.equals("enterSpecialBattleBy")) {
			short len = (short) api.readInt();
			if (battleScene == null) {
				battleScene = new BattleScene();
				battleScene.setMidlet(this);
			}
			battleScene.enemyXs = new int[len];
			battleScene.enemyYs = new int[len];
			int i = len - 1;
			for (; i >= 0; i--) {
				battleScene.enemyYs[i] = api.readInt();
				battleScene.enemyXs[i] = api.readInt();
			}
			BattleScene.enemyOverride = (short) api.readInt();
			callApi(api, "enterBattleBy");
			return;
		}
		if (action.equals("enterBattleBy")) {
			String enemyTag = null;
			if (api.readBoolean()) {
				BattleScene.offHp = (short) api.readInt();
				BattleScene.enemyTag = (short) api.readInt();
				enemyTag = api.readString();
			}
			BattleScene.turnCounter = api.readInt();
			BattleScene.randomEnemies = (api.readInt() != 0);
			BattleScene.battleBackground = String.valueOf(api.readInt());
			BattleScene.canUseMachines = api.readBoolean();
			BattleScene.canUseUltimate = api.readBoolean();
			BattleScene.canEscape = false;
			final int len = api.readInt();
			BattleScene.enemyCountSeed = 1;
			BattleScene.scriptedEnemyIds = null;
			BattleScene.scriptedEnemyIds = new int[len];
			for (int i = len - 1; i >= 0; i--) {
				BattleScene.scriptedEnemyIds[i] = api.readInt();
			}
			this.handleEvent(1601, 0, 0, enemyTag);
			api.setRunning(false);
			battleScript = api;
			return;
		}
		if (action.equals("isWin")) {
			api.returnBoolean(battleWon);
			return;
		}
		//复活玩家
		if (action.equals("reLivePlayer")) {
			for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
				if (MapApiHandler.actionPlan[i][0] == 1) {
					Block block = MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]];
					if (block.dead) {
						int spIndex = ActorTable.indexOfActorId(block.getId());
						block.revive();
						block.sprite = ResourceLoader.loadSprite(
								ActorTable.actorSprites[spIndex],
								ActorTable.actorImages[spIndex]);
						block.setFrame(((Actor2) block).state);
					}
				}
			}
			return;
		}
		//复活单一玩家
		if (action.equals("reLiveSinglePlayer")) {
			int soldierIndex = api.readInt();
			Block role = MapApiHandler.soldierArray[MapApiHandler.actionPlan[soldierIndex][1]];
			if (role.dead) {
				int idx = MapApiHandler.actionPlan[soldierIndex][1];
				role.revive();
				role.sprite = ResourceLoader.loadSprite(ActorTable.actorSprites[idx],
						ActorTable.actorImages[idx]);
				role.setFrame(((Actor2) role).state);
			}
			return;
		}
		if (action.equals("killSoldier")) {
			int soldierIndex = api.readInt();
			for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
				if (MapApiHandler.actionPlan[i][0] == 1) {
					Block block = MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]];
					if (block.id == soldierIndex) {
						block = MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]];
						if (block.currentHp > 0 && !block.dead) {
							block.dead = true;
							block.currentHp = 0;
						}
						MapApiHandler.refreshVehicle(MapApiHandler.actionPlan[i][1]);
					}
				}
			}
			return;
		}
		if (action.equals("isDriveTK")) {
			for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
				if (MapApiHandler.actionPlan[i][0] == 0) {
					api.returnBoolean(true);
					return;
				}
			}
			api.returnBoolean(false);
			return;
		}
		if (action.equals("repairAllTK")) {
			int scope = api.readInt();
			if (scope >= 0) {
				for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
					if (MapApiHandler.actionPlan[i][0] == 0) {
						MapApiHandler.roles[MapApiHandler.actionPlan[i][1]].restoreHp();
					}
				}
			} else if (MapApiHandler.roles != null) {
				for (int i = 0; i < MapApiHandler.roles.length; i++) {
					MapApiHandler.roles[i].restoreHp();
				}
			}
			MapApiHandler.removeOrphanAction();
			return;
		}
		if (action.equals("operateHP")) {
			int mode = api.readInt();
			int value = api.readInt();
			for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
				if (MapApiHandler.actionPlan[i][0] == 1) {
					if (mode == 0) {
						MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]].takeDamage(value);
					} else {
						MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]].healFully();
					}
				} else if (MapApiHandler.actionPlan[i][0] == 0 && mode != 0) {
					BattleUnit unit = MapApiHandler.roles[MapApiHandler.actionPlan[i][1]];
					int actionBar = unit.soldierIndex;
					if (actionBar != -1) {
						MapApiHandler.soldierArray[actionBar].healFully();
					}
				}
			}
			return;
		}
		if (action.equals("getMaxHp")) {
			short maxHp = 0;
			short unitMaxHp = 0;
			for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
				if (MapApiHandler.actionPlan[i][0] == 1) {
					unitMaxHp = (short) MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]].getMaxHp();
				} else if (MapApiHandler.actionPlan[i][0] == 0) {
					BattleUnit unit = MapApiHandler.roles[MapApiHandler.actionPlan[i][1]];
					int solIdx = unit.soldierIndex;
					if (solIdx != -1) {
						unitMaxHp = (short) MapApiHandler.soldierArray[solIdx].getMaxHp();
					}
				}
				if (maxHp < unitMaxHp) {
					maxHp = unitMaxHp;
				}
			}
			api.returnInt(maxHp);
			return;
		}
		if (action.equals("getCostMoney")) {
			int statType = api.readInt();
			int totalCost = 0;
			for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
				if (statType == 1) {
					if (MapApiHandler.actionPlan[i][0] == 1) {
						totalCost += MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]].getHealCost();
					} else if (MapApiHandler.actionPlan[i][0] == 0) {
						BattleUnit unit = MapApiHandler.roles[MapApiHandler.actionPlan[i][1]];
						int selectedIdx = unit.soldierIndex;
						if (selectedIdx != -1) {
							totalCost += MapApiHandler.soldierArray[selectedIdx].getHealCost();
						}
					}
				}
				else if (statType == 0 && MapApiHandler.actionPlan[i][0] == 0) {
					BattleUnit unit = MapApiHandler.roles[MapApiHandler.actionPlan[i][1]];
					totalCost += (unit.getMaxHp() - unit.hp) / 3;
				}
			}
			api.returnInt(totalCost);
			return;
		}
		if (action.equals("getState")) {
			callApi(api, "getCostMoney");
			return;
		}
		if (action.equals("getTeamDeadNum")) {
			byte deadCount = 0;
			for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
				switch (MapApiHandler.actionPlan[i][0]) {
				case 0:
					if (MapApiHandler.roles[MapApiHandler.actionPlan[i][1]].dead) {
						deadCount++;
					}
					break;
				case 1:
					if (MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]].dead) {
						deadCount++;
					}
					break;
				default:
					break;
				}
			}
			api.returnInt(deadCount);
			return;
		}
		if (action.equals("getTeamNum")) {
			return;
		}
		if (action.equals("whiteScreen")) {
			Screen2.flashing = true;
			Screen2.flashTimer = 0;
			Screen2.flashDuration = (short) api.readInt();
			return;
		}
		if (action.equals("bIsScreenVibrate")) {
			Screen2.shakeOffsetX = (short) api.readInt();
			Screen2.shakeOffsetY = (short) api.readInt();
			Screen2.shaking = api.readBoolean();
			Screen2.shakeDuration = (short) api.readInt();
			if (!Screen2.shaking) {
				Screen2.shakeCounter = 0;
				return;
			}
		} else if (action.equals("playMusic")) {
			String musicPath = api.readString();
			if (!musicPath.equals(Screen2.currentMusic)) {
				Screen2.requestMusic(musicPath);
			}
			return;
		} else if (action.equals("stopMusic")) {
			Screen2.stopMusic();
			return;
		} else if (action.equals("wearEquipment")) {
			int kind = api.readInt();
			int eqIndex = api.readInt();
			int heroId = api.readInt();
			ActorBase[] targetArray = null;
			boolean isWeapon = false;
			if (kind == 1) {
				targetArray = Bonuses.goods;
				isWeapon = true;
			} else if (kind == 3) {
				targetArray = Bonuses.equips;
				isWeapon = false;
			}
			Bonuses actor = findUnitById(kind, heroId);
			if (targetArray != null && actor != null) {
				int l = 0;
				for (; l < targetArray.length; l++) {
					if (targetArray[l] == null || targetArray[l].kind != kind) {
						continue;
					}
					ProgressState equipment = new ProgressState();
					ProgressState target = (ProgressState)targetArray[l];
					target.copyTo(equipment);
					if (equipment.slot == eqIndex) {
						Bonuses.applyEquipment(equipment, true, isWeapon
								, actor, -1);
						return;
					}
				}
			}
			return;
		} else if (action.equals("uninstallEquipment")) {
			int mode = api.readInt();
			Bonuses target = null;
			boolean isSoldier = false;
			switch (mode) {
			case 0: {
				int index = api.readInt();
				int typeCode = api.readInt();
				int idCode = api.readInt();
				if (typeCode == 1) {
					isSoldier = true;
				} else if (typeCode == 3) {
					isSoldier = false;
				}
				target = findUnitById(typeCode, idCode);
				Bonuses.applyEquipment(null, true, isSoldier, target
						, index);
				break;
			}
			case 1: {
				for (int i = 0; i < MapApiHandler.actionPlan.length; i++) {
					switch (MapApiHandler.actionPlan[i][0]) {
					case 0: {
						Bonuses.applyEquipment(null, true, false, MapApiHandler.roles[MapApiHandler.actionPlan[i][1]], -1);
						int soldierSlot = MapApiHandler.roles[MapApiHandler.actionPlan[i][1]].soldierIndex;
						if (soldierSlot != -1) {
							Bonuses.applyEquipment(null, true, false, MapApiHandler.soldierArray[soldierSlot], -1);
						}
						break;
					}
					case 1:
						Bonuses.applyEquipment(null, true, true, MapApiHandler.soldierArray[MapApiHandler.actionPlan[i][1]], -1);
						break;
					default:
						break;
					}
				}
				break;
			}
			default: {
				break;
			}
			}
			return;
		} else if (action.equals("toGameMenu")) {
			Screen2.removeLayer(mapScene);
			handleEvent(1002, 0, 0, null);
			return;
		} else if (action.equals("getModel")) {
			api.returnInt(20);
			return;
		} else if (action.equals("getBuyPlay")) {
			api.returnInt(NoteMenu.spareByteF);
			return;
		} else if (action.equals("setBuyPlay")) {
			NoteMenu.spareByteF = (byte) api.readInt();
			NoteMenu.configBytes[5] = NoteMenu.spareByteF;
			GameSaveManager.saveBuyRecord();
			return;
		} else if (action.equals("addChip")) {
			boolean showNotice = api.readBoolean();
			FontHolder newChip = new FontHolder((short) api.readInt());
			newChip.loadRecord();
			FontHolder.count += 5;
			if (showNotice) {
				pendingScript = api;
				pendingScript.setRunning(false);
				SpeechBubble.showMoney = true;
				instance.showTimedTip(60, 0, "获得：<yellow>"
						+ newChip.name
						+ "<yellow>,已自动装备在您身上.可通过调用系统菜单查看该灵佩功能");
			}
			return;
		} else if (action.equals("getChannel")) {
			api.returnInt(0);
			return;
		} else if (action.equals("upLoadScore")) {
			String synopsis = api.readString();
			if (mainMenu == null) {
				mainMenu = new MenuScreen();
				mainMenu.setLevel(1101);
				mainMenu.setMidlet(this);
			}
			api.setRunning(false);
			mainMenu.setCurrentForm(api);
			mainMenu.state2 = 7;
			mainMenu.ready = true;
			mainMenu.needsRedraw = false;
			mainMenu.redraw = true;
			MenuScreen.layoutSynopsis(synopsis);
			mapScene.paused = false;
			mapScene.visible = false;
			mapScene.redraw = false;
			EnemyNpc.roaming = false;
			Screen2.bringLayerToFront(mainMenu);
			return;
		} else if (action.equals("getScoreRecord")) {
			api.returnInt(FontHolder.count);
			return;
		} else if (action.equals("getVersion")) {
			api.returnInt(1);
			return;
		} else if (action.equals("startTempShield")) {
			NoteMenu.spareByteI = 1;
			MapApiHandler.shieldOff = false;
			NoteMenu.configBytes[8] = NoteMenu.spareByteI;
			GameSaveManager.saveBuyRecord();
			MapApiHandler.updateShield();
			return;
		} else if (action.equals("closeTempShield")) {
			NoteMenu.spareByteI = 0;
			NoteMenu.configBytes[8] = NoteMenu.spareByteI;
			MapApiHandler.shieldOff = true;
			GameSaveManager.saveBuyRecord();
			return;
		} else if (action.equals("getIsShield")) {
			if ((NoteMenu.shield == 1 || NoteMenu.spareByteI == 1)
					&& !MapApiHandler.shieldOff) {
				api.returnBoolean(true);
			} else {
				api.returnBoolean(false);
			}
			return;
		}
	}

	private static Bonuses findUnitById(int type, int id) {
		Bonuses unit = null;
		if (type == 1) {
			for (int i = 0; MapApiHandler.soldierArray != null && i < MapApiHandler.soldierArray.length; i++) {
				if (MapApiHandler.soldierArray[i].id == id) {
					unit = MapApiHandler.soldierArray[i];
					break;
				}
			}
		} else if (type == 3) {
			for (int i = 0; MapApiHandler.roles != null && i < MapApiHandler.roles.length; i++) {
				if (MapApiHandler.roles[i].id == id) {
					unit = MapApiHandler.roles[i];
					break;
				}
			}
		}
		return unit;
	}

	private static void clearScriptState(ApiCall keepApi) {
		ScriptManager.scriptStack.removeAllElements();
		if (keepApi == null) {
			for (int i = 0, count = ScriptManager2.scripts.length, slot = count; i < slot; i++) {
				ScriptManager2.scriptUsed[i] = false;
				ScriptManager2.scripts[i] = null;
			}
			for (int i = 0, count2 = ScriptManager2.actors.length, slot2 = count2; i < slot2; i++) {
				ScriptManager2.actorUsed[i] = false;
				ScriptManager2.actors[i] = null;
			}
		} else {
			for (int i = 0, count = ScriptManager2.scripts.length, slot = count; i < slot; i++) {
				if (keepApi.getScriptIndex() != i) {
					ScriptManager2.scriptUsed[i] = false;
					ScriptManager2.scripts[i] = null;
				}
			}
			for (int i = 0, slot2 = ScriptManager2.actors.length; i < slot2; i++) {
				if (keepApi.getActorSlot() != i) {
					ScriptManager2.actorUsed[i] = false;
					ScriptManager2.actors[i] = null;
				}
			}
		}
	}

	public static void lockScript(ApiCall api) {
		ScriptManager.scriptStack.removeAllElements();
		if (api == null) {
			return;
		}
		ScriptManager2.releaseOthers(api);
		NoteMenu.scriptScreen = null;
	}

	public static void unlockScript(ApiCall api) {
		if (api == null) {
			return;
		}
		ScriptManager2.releaseActor(api);
	}

	/**
	 * 分步载入游戏，每次调用执行一步
	 */
	public static void loadGameStep(int slot) {
		switch (transitionStep) {
		case 0:
			if (missionScene != null) {
				Screen2.removeLayer(missionScene);
				Screen2.removeLayer(mapScene);
				scriptManager.unregisterHandler("map");
				MapApiHandler.reset();
			}
			break;
		case 4:
			mapScene = null;
			mapScene = new MapApiHandler();
			scriptManager.register(mapScene, "map");
			break;
		case 6:
			EffectScene.currentEffect = null;
			break;
		case 8:
			MapApiHandler.linkSteps();
			mapScene.lineUpTeam();
			break;
		case 12:
			GameSaveManager save = new GameSaveManager();
			save.loadMap("jb2_game" + slot);
			GameSaveManager.loadChip(slot);
			GameSaveManager.loadBuyRecord();
			Screen2.tickCount = GameSaveManager.loadTime((byte) slot);
			mapScene.paused = true;
			mapScene.visible = true;
			mapScene.redraw = true;
			Screen.state = 1;
			missionScene.fromMainMenu = true;
			missionScene.fromMainMenu = false;
			if (mainMenu != null) {
				mainMenu.release(true);
				mainMenu = null;
			}
			MapApiHandler.shieldOff = true;
			EnemyNpc.roaming = true;
			Screen2.frameCount = 0L;
			gameCanvas.startTime = Screen2.frameCount;
			if (missionScene != null) {
				missionScene.releaseResources();
			}
			break;
		default:
			break;
		}
		++transitionStep;
	}

}
