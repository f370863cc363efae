/*
 * Three jobs in one class:
 * 1. the static UI kit every screen draws with: the frame images, the colours, framed boxes,
 *    selection bars, the soft-key corner marks and the battle gauge holders;
 * 2. the in-game system menu, the Screen held by BeginMidlet.missionScene (level 1701);
 * 3. the mission log that the script API appendMission/updataMission/delMission writes and the
 *    game save stores.
 *
 * Pages (menuState): 0 root menu, 1 goods (Bonuses.goods), 2 equipment (Bonuses.equips),
 * 3 chips, 4 help, 5 save, 6 shop (openShop), 7 missions (key bit 8), 8 load (loadOrVolume 0) or
 * volume (loadOrVolume 1). From the main menu (fromMainMenu) only page 8 is shown. RSK goes back to the
 * root menu from a page picked there, and leaves from any page the menu was opened on.
 *
 * Image layouts: cueFrame.png (and any frame given to drawFramedBox) is a 3x3 grid of equal
 * cells: the corner cells go in the box corners, the edge cells are repeated along the sides,
 * the centre cell is not drawn. selorback.png holds the LSK mark in its left half and the RSK
 * mark in its right half.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends Screen {

	/** frame of every dialog box: /ui/cueFrame.png */
	public static Image dialogBackground;
	/** /ui/yellowB.png */
	public static Image imgYellowBar;
	/** /ui/arrow0..3.png: up, down, left, right */
	public static Image[] arrowImages;
	/** soft-key marks: /ui/selorback.png */
	public static Image cornerImage;
	/** speech-bubble frame: /ui/say.png */
	public static Image imgSay;
	/** frames of the unselected and the selected popup rows */
	public static Image frameDimImage, frameHighlightImage;
	/** battle gauges, status icons, panels and portraits (BattleScene loads and frees them) */
	public static Image hpBar, spBar, statusIcons;
	public static Image[] panelImages, portraits;

	public static int borderColor = 0x372C2D;
	public static int colorDisabled = 0x382F44;
	public static int colorTitle = 0xB73648;
	public static int highlightColor = 0xB73648;

	/** mission log: titles, descriptions, ids and count; missionCursor/missionTop are the log's cursor and top row */
	public static String[] eventNames, eventValues;
	public static int[] eventIds;
	public static byte eventCount, missionCursor, missionTop;

	/** help page text (/phone/help.ini or the main-menu script's menuHelp) */
	public static String helpText;
	/** the page shown */
	public static byte menuState;
	/** opened from the main menu: leaving goes back there */
	public boolean fromMainMenu;
	/** page 8: 0 load, 1 volume */
	public byte loadOrVolume;
	/** swallow the keys left over when the screen comes back to the top */
	public boolean skipKeys;
	/** accepts keys */
	public boolean focused;
	/** the page's data is built */
	public boolean ready;

	private static final String[] ROOT_ITEMS = {"任务", "物品", "装备", "灵佩", "帮助", "保存", "读取", "音量", "商城"};
	// page opened by each root row; the last row is the SMS shop
	private static final byte[] ROOT_PAGES = {7, 1, 2, 3, 4, 5, 8, 8, -1};
	private static final String[] TITLES = {"系统菜单", "物品", "装备", "灵佩", "帮助", "保存", "商店", "任务", "读取"};
	private static final int SELL = -100;

	private static int volumeLevel = 5;

	private boolean fromRoot;
	private String[] rows;
	private String[] notes;
	private int cursor, top, listRows;
	private RichTextLayout textPanel;
	private int textY, textTop, textLines, textPage;
	// pages 1, 2 and selling: {0 = Bonuses.goods / 1 = Bonuses.equips, slot} per row
	private Vector entries;
	// choosing who wears `equipment`, picked on row `chosen`
	private Bonuses[] members;
	private ProgressState equipment;
	private int chosen;
	private int shopType, shopCount;
	private ActorBase[] shopGoods;
	private String[][] slotNames;

	public ShopScreen() {
		setLevel(1701);
	}

	// ---------------------------------------------------------------- UI kit

	public static void loadImages() {
		dialogBackground = ResourceLoader.loadImage(dialogBackground, "/ui/cueFrame.png");
		cornerImage = ResourceLoader.loadImage(cornerImage, "/ui/selorback.png");
		if (arrowImages == null) {
			arrowImages = new Image[4];
		}
		for (int i = 0; i < arrowImages.length; i++) {
			arrowImages[i] = ResourceLoader.loadImage(arrowImages[i], "/ui/arrow" + i + ".png");
		}
		frameDimImage = dialogBackground;
		frameHighlightImage = dialogBackground;
	}

	/** Fills the box with color if fill, then draws the frame image (if any) around it. */
	public static void drawFramedBox(Graphics g, Image frame, int x, int y, int w, int h, boolean fill, int color) {
		if (fill) {
			fillRectColor(g, x, y, w, h, color);
		}
		if (frame == null || frame.getWidth() < 3 || frame.getHeight() < 3) {
			return;
		}
		int cw = frame.getWidth() / 3;
		int ch = frame.getHeight() / 3;
		for (int i = x + cw; i < x + w - cw; i += cw) {
			int len = Math.min(cw, x + w - cw - i);
			g.drawRegion(frame, cw, 0, len, ch, 0, i, y, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(frame, cw, 2 * ch, len, ch, 0, i, y + h - ch, Graphics.TOP | Graphics.LEFT);
		}
		for (int j = y + ch; j < y + h - ch; j += ch) {
			int len = Math.min(ch, y + h - ch - j);
			g.drawRegion(frame, 0, ch, cw, len, 0, x, j, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(frame, 2 * cw, ch, cw, len, 0, x + w - cw, j, Graphics.TOP | Graphics.LEFT);
		}
		g.drawRegion(frame, 0, 0, cw, ch, 0, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(frame, 2 * cw, 0, cw, ch, 0, x + w - cw, y, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(frame, 0, 2 * ch, cw, ch, 0, x, y + h - ch, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(frame, 2 * cw, 2 * ch, cw, ch, 0, x + w - cw, y + h - ch, Graphics.TOP | Graphics.LEFT);
	}

	public static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/** Soft-key marks in the bottom corners of the box: select (LSK) on the left, back (RSK) on the right. */
	public static void drawCornerMarks(Graphics g, int x, int y, int w, int h, boolean select, boolean back) {
		if (cornerImage == null) {
			return;
		}
		int cw = cornerImage.getWidth() / 2;
		int ch = cornerImage.getHeight();
		if (select) {
			g.drawRegion(cornerImage, 0, 0, cw, ch, 0, x, y + h - ch, Graphics.TOP | Graphics.LEFT);
		}
		if (back) {
			g.drawRegion(cornerImage, cw, 0, cw, ch, 0, x + w - cw, y + h - ch, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws the left w pixels of a gauge image. */
	public static void drawBar(Graphics g, Image bar, int x, int y, int w) {
		GameUtil.drawClippedImage(g, bar, x, y, 0, 0, w, bar.getHeight());
	}

	// ---------------------------------------------------------------- mission log

	public static void addEvent(int id, String value, String name) {
		int n = eventCount;
		String[] names = new String[n + 1];
		String[] values = new String[n + 1];
		int[] ids = new int[n + 1];
		if (n > 0) {
			System.arraycopy(eventNames, 0, names, 0, n);
			System.arraycopy(eventValues, 0, values, 0, n);
			System.arraycopy(eventIds, 0, ids, 0, n);
		}
		names[n] = name;
		values[n] = value;
		ids[n] = id;
		eventNames = names;
		eventValues = values;
		eventIds = ids;
		eventCount++;
	}

	public static void updateEvent(int id, String value, String name) {
		for (int i = 0; i < eventCount; i++) {
			if (eventIds[i] == id) {
				eventNames[i] = name;
				eventValues[i] = value;
			}
		}
	}

	public static void removeEvent(int id) {
		for (int i = 0; i < eventCount; i++) {
			if (eventIds[i] == id) {
				int n = eventCount - 1;
				String[] names = new String[n];
				String[] values = new String[n];
				int[] ids = new int[n];
				System.arraycopy(eventNames, 0, names, 0, i);
				System.arraycopy(eventValues, 0, values, 0, i);
				System.arraycopy(eventIds, 0, ids, 0, i);
				System.arraycopy(eventNames, i + 1, names, i, n - i);
				System.arraycopy(eventValues, i + 1, values, i, n - i);
				System.arraycopy(eventIds, i + 1, ids, i, n - i);
				eventNames = names;
				eventValues = values;
				eventIds = ids;
				eventCount--;
				return;
			}
		}
	}

	public static void resetData() {
		eventNames = null;
		eventValues = null;
		eventIds = null;
		eventCount = 0;
		missionCursor = 0;
		missionTop = 0;
	}

	// ---------------------------------------------------------------- system menu

	/** Called before every push. */
	public final void init() {
		fromMainMenu = false;
		loadOrVolume = 0;
		fromRoot = false;
		cursor = 0;
		top = 0;
		members = null;
		skipKeys = false;
		ready = false;
		focused = true;
		visible = true;
		redraw = true;
	}

	/** Shows page; its data is built on the next update. */
	public final void setAction(byte page) {
		menuState = page;
		cursor = 0;
		top = 0;
		members = null;
		ready = false;
	}

	/** Opens the shop: type is the goods kind on sale (ids 1..count), or -100 to sell the party's goods. */
	public final void openShop(int type, int count) {
		shopType = type;
		shopCount = count;
		midlet.handleEvent(1701, 6, 0, null);
		setAction((byte) 6);
	}

	/** Called back by MapApiHandler.saveSlot with the new title of slot id. */
	public final void updateSlot(String[] names, int id) {
		if (slotNames != null) {
			setSlot(id, names);
		}
	}

	public final void releaseResources() {
		rows = null;
		notes = null;
		entries = null;
		members = null;
		equipment = null;
		shopGoods = null;
		slotNames = null;
		textPanel = null;
		textLines = 0;
		ready = false;
		focused = false;
	}

	public final void update() {
		if (focused && !ready) {
			prepare();
		}
	}

	public final void onShow() {
	}

	// builds rows (list) and notes (text of each row, or of the whole page when rows is null)
	private void prepare() {
		rows = null;
		notes = null;
		entries = null;
		slotNames = null;
		switch (menuState) {
		case 0:
			rows = ROOT_ITEMS;
			break;
		case 1:
		case 2:
			if (members != null) {
				rows = new String[members.length];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = members[i].name;
				}
			} else {
				listParty(menuState == 1, menuState == 2, false);
			}
			break;
		case 3:
			FontHolder.loadTables();
			StringBuffer text = new StringBuffer();
			for (int i = 0; i < FontHolder.visited.length; i++) {
				if (FontHolder.visited[i] == 1) {
					text.append(FontHolder.descriptions[i]).append("/n");
				}
			}
			notes = new String[] {text.toString()};
			break;
		case 4:
			notes = new String[] {helpText};
			break;
		case 6:
			if (shopType == SELL) {
				listParty(true, true, true);
			} else {
				shopGoods = new ActorBase[shopCount];
				rows = new String[shopCount];
				notes = new String[shopCount];
				for (int i = 0; i < shopCount; i++) {
					shopGoods[i] = newGoods(shopType, i + 1);
					rows[i] = shopGoods[i].name + "  " + shopGoods[i].price;
					notes[i] = shopGoods[i].description;
				}
			}
			break;
		case 7:
			rows = new String[eventCount];
			notes = new String[eventCount];
			if (eventCount > 0) {
				System.arraycopy(eventNames, 0, rows, 0, eventCount);
				System.arraycopy(eventValues, 0, notes, 0, eventCount);
			}
			cursor = missionCursor;
			top = missionTop;
			break;
		case 5:
		case 8:
			if (menuState == 5 || loadOrVolume == 0) {
				slotNames = new String[3][];
				rows = new String[3];
				notes = new String[3];
				for (int i = 0; i < 3; i++) {
					setSlot(i, GameSaveManager.loadNames(i));
				}
			}
			break;
		}
		int rowH = Screen2.fontHeight + 4;
		int area = Screen2.screenHeight - (rowH + 8) - 24;
		listRows = (rows == null) ? 0 : (notes == null ? area : area / 2) / rowH;
		textY = rowH + 8 + listRows * rowH + 4;
		if (rows != null && cursor >= rows.length) {
			cursor = 0;
		}
		if (cursor < top || cursor >= top + listRows) {
			top = cursor;
		}
		layoutNote();
		ready = true;
	}

	private void listParty(boolean goods, boolean equips, boolean sell) {
		entries = new Vector();
		for (int which = 0; which < 2; which++) {
			ActorBase[] list = which == 0 ? Bonuses.goods : Bonuses.equips;
			if (list == null || (which == 0 ? !goods : !equips)) {
				continue;
			}
			for (int i = 0; i < list.length; i++) {
				if (list[i] != null) {
					entries.addElement(new int[] {which, i});
				}
			}
		}
		rows = new String[entries.size()];
		notes = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			int[] e = (int[]) entries.elementAt(i);
			ActorBase item = entry(i);
			rows[i] = item.name + " x" + (e[0] == 0 ? Bonuses.goodsCounts : Bonuses.equipCounts)[e[1]]
					+ (sell ? "  " + item.price / 2 : "");
			notes[i] = item.description;
		}
	}

	private ActorBase entry(int row) {
		int[] e = (int[]) entries.elementAt(row);
		return (e[0] == 0 ? Bonuses.goods : Bonuses.equips)[e[1]];
	}

	private static ActorBase newGoods(int kind, int id) {
		if (kind == 1 || kind == 3) {
			ProgressState equipment = new ProgressState(id);
			equipment.kind = kind;
			equipment.loadData();
			return equipment;
		}
		Item item = new Item(id);
		item.kind = kind;
		item.loadFields();
		return item;
	}

	private void setSlot(int i, String[] names) {
		slotNames[i] = names;
		rows[i] = (i + 1) + ". " + (names[0] == null ? "空" : names[1]);
		notes[i] = names[0];
		if (i == cursor) {
			layoutNote();
		}
	}

	private void layoutNote() {
		textTop = 0;
		textLines = 0;
		int i = rows == null ? 0 : cursor;
		if (notes == null || i >= notes.length || notes[i] == null) {
			return;
		}
		if (textPanel == null) {
			textPanel = new RichTextLayout();
		}
		textPage = textPanel.layout(notes[i], Screen2.screenWidth - 20, Screen2.screenHeight - 24 - textY,
				0, 0, "", "");
		textLines = RichTextLayout.getLineCount();
	}

	public final void onHide() {
		if (skipKeys) {
			skipKeys = false;
			BitFlags.flags = 0;
			return;
		}
		if (!focused || !ready || BitFlags.flags == 0 || BitFlags.flags == 1) {
			return;
		}
		if (BitFlags.testAndClearFlag(8200)) {
			move(-1);
		} else if (BitFlags.testAndClearFlag(16896)) {
			move(1);
		} else if (BitFlags.testAndClearFlag(32800)) {
			changeVolume(-1);
		} else if (BitFlags.testAndClearFlag(65664)) {
			changeVolume(1);
		} else if (BitFlags.testAndClearFlag(393280)) {
			confirm();
		} else if (BitFlags.testAndClearFlag(524288)) {
			back();
		} else {
			BitFlags.flags = 0;
		}
	}

	private void move(int step) {
		if (rows == null) {
			if (textTop + step >= 0 && (step < 0 || textTop + textPage < textLines)) {
				textTop += step;
			}
			return;
		}
		if (rows.length == 0) {
			return;
		}
		cursor = (cursor + step + rows.length) % rows.length;
		if (cursor < top) {
			top = cursor;
		} else if (cursor >= top + listRows) {
			top = cursor - listRows + 1;
		}
		if (menuState == 7) {
			missionCursor = (byte) cursor;
			missionTop = (byte) top;
		}
		layoutNote();
	}

	private void changeVolume(int step) {
		if (menuState == 8 && loadOrVolume == 1 && volumeLevel + step >= 0 && volumeLevel + step <= 5) {
			volumeLevel += step;
			MidiPlayer.setVolume(volumeLevel * 20);
		}
	}

	private void confirm() {
		if (rows == null || cursor >= rows.length) {
			return;
		}
		switch (menuState) {
		case 0:
			if (ROOT_PAGES[cursor] < 0) {
				visible = false;
				redraw = false;
				focused = false;
				midlet.handleEvent(1901, 1701, 0, null);
				return;
			}
			loadOrVolume = (byte) (cursor == 7 ? 1 : 0);
			fromRoot = true;
			setAction(ROOT_PAGES[cursor]);
			return;
		case 1:
		case 2:
			if (members != null) {
				ProgressState copy = new ProgressState();
				equipment.copyTo(copy);
				Bonuses.applyEquipment(copy, true, equipment.kind == 1, members[cursor], -1);
				members = null;
				cursor = chosen;
				ready = false;
			} else if (entry(cursor).kind == 1 || entry(cursor).kind == 3) {
				equipment = (ProgressState) entry(cursor);
				members = partyOf(equipment.kind);
				chosen = cursor;
				cursor = 0;
				top = 0;
				ready = false;
			}
			return;
		case 5:
			MapApiHandler.saveSlot(null, cursor);
			return;
		case 6:
			if (shopType == SELL) {
				int[] e = (int[]) entries.elementAt(cursor);
				Bonuses.money += entry(cursor).price / 2;
				if (Bonuses.money > 9999999) {
					Bonuses.money = 9999999;
				}
				if (e[0] == 0) {
					Bonuses.removeGoods(e[1]);
				} else {
					Bonuses.removeEquip(e[1]);
				}
				ready = false;
			} else if (Bonuses.money >= shopGoods[cursor].price && Bonuses.hasSpace(shopType)) {
				Bonuses.money -= shopGoods[cursor].price;
				ActorBase bought = newGoods(shopType, cursor + 1);
				if (bought instanceof Item) {
					Bonuses.addItem((Item) bought);
				} else {
					Bonuses.addEquipment((ProgressState) bought);
				}
			}
			return;
		case 8:
			if (slotNames != null && slotNames[cursor][0] != null) {
				midlet.handleEvent(1801, cursor, 0, null);
				BeginMidlet.transitionStep = 0;
				Screen2.paused = false;
				Screen.state = 3;
			}
			return;
		}
	}

	// the party members who can wear equipment of kind 1 (soldiers) or 3 (tanks)
	private static Bonuses[] partyOf(int kind) {
		Vector found = new Vector();
		for (int i = 0; MapApiHandler.actionPlan != null && i < MapApiHandler.actionPlan.length; i++) {
			int index = MapApiHandler.actionPlan[i][1];
			if (MapApiHandler.actionPlan[i][0] == 0) {
				if (kind == 3) {
					found.addElement(MapApiHandler.roles[index]);
				} else if (MapApiHandler.roles[index].soldierIndex != -1) {
					found.addElement(MapApiHandler.soldierArray[MapApiHandler.roles[index].soldierIndex]);
				}
			} else if (kind == 1) {
				found.addElement(MapApiHandler.soldierArray[index]);
			}
		}
		Bonuses[] party = new Bonuses[found.size()];
		found.copyInto(party);
		return party;
	}

	private void back() {
		if (members != null) {
			members = null;
			cursor = chosen;
			ready = false;
		} else if (menuState != 0 && fromRoot) {
			setAction((byte) 0);
		} else {
			focused = false;
			if (fromMainMenu) {
				releaseResources();
				midlet.handleEvent(1002, loadOrVolume == 0 ? MenuScreen.readMsIndex : MenuScreen.volumeIndex, 0, null);
			} else {
				midlet.handleEvent(1201, 0, 0, null);
			}
		}
	}

	public final void render(Graphics g) {
		int w = Screen2.screenWidth;
		int h = Screen2.screenHeight;
		int rowH = Screen2.fontHeight + 4;
		g.setClip(0, 0, w, h);
		drawFramedBox(g, dialogBackground, 0, 0, w, h, true, borderColor);
		drawCornerMarks(g, 0, 0, w, h, true, true);
		if (!ready) {
			return;
		}
		String title = TITLES[menuState];
		if (menuState == 6) {
			title = "金钱 " + Bonuses.money;
		} else if (menuState == 8 && loadOrVolume == 1) {
			title = "音量";
		}
		g.setColor(0xFFFFFF);
		g.drawString(title, w / 2, 6, Graphics.TOP | Graphics.HCENTER);
		for (int i = top; rows != null && i < rows.length && i < top + listRows; i++) {
			int y = rowH + 8 + (i - top) * rowH;
			if (i == cursor) {
				fillRectColor(g, 8, y, w - 16, rowH, highlightColor);
				g.setColor(0xFFE400);
			} else {
				g.setColor(0x64D0B8);
			}
			g.drawString(rows[i], 12, y + 2, Graphics.TOP | Graphics.LEFT);
		}
		if (textLines > 0) {
			textPanel.draw(g, 10, textY, textTop);
			if (textTop > 0) {
				g.drawImage(arrowImages[0], w / 2, textY, Graphics.BOTTOM | Graphics.HCENTER);
			}
			if (textTop + textPage < textLines) {
				g.drawImage(arrowImages[1], w / 2, h - 24, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if (menuState == 8 && loadOrVolume == 1) {
			int x = (w - 5 * 12) / 2;
			for (int i = 0; i < 5; i++) {
				fillRectColor(g, x + i * 12, h / 2, 10, 10, i < volumeLevel ? highlightColor : colorDisabled);
			}
			g.drawImage(arrowImages[2], x - 4, h / 2 + 5, Graphics.VCENTER | Graphics.RIGHT);
			g.drawImage(arrowImages[3], x + 5 * 12 + 2, h / 2 + 5, Graphics.VCENTER | Graphics.LEFT);
		}
	}
}
