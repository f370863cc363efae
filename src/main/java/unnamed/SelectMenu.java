/*
 * Vertical option menu. setOptions builds one SelectItem per string, stacked down from menuX/menuY
 * by itemHeight, so setPosition and setItemSize must come first. render frames every item and
 * highlights selectedIndex. Each onHide call reads BitFlags to move the selection or confirm it to
 * the BeginMidlet listener with this menu's level.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectMenu extends Screen {

	public int itemWidth;
	public int itemHeight;

	/**
	 * Number of onHide calls that ignore input; each one also clears BitFlags.flags, so input
	 * arriving during the wait is dropped.
	 */
	public int cooldown;//间隔时间

	private BeginMidlet listener;
	public final void setMidlet(BeginMidlet midlet) {
		listener = midlet;
	}

	/**
	 * Static, so all SelectMenu instances share one list and setOptions on any of them replaces
	 * it.
	 */
	private static Vector items = new Vector();
	private int menuX, menuY;
	private int selectedIndex;
	public boolean confirmOnSelect = false;
	
	public final void setLevel(int level){
		this.level = level;
	}

	public SelectMenu() {
		state = 1;
		ShopScreen.dialogBackground = MapApiHandler.loadImage("/ui/cueFrame.png");
	}

	public final void setPosition(int x, int y) {
		menuX = x;
		menuY = y;
	}

	public final void setItemSize(int width, int height) {
		itemWidth = width;
		itemHeight = height;
	}

	public final void setOptions(String[] options) {
		// Selection resets to 0 even when options is null, which leaves the old items in place.
		selectedIndex = 0;
		if (options == null) {
			Log.log("addSelect wrong :null");
			return;
		}
		if (items != null) {
			items.removeAllElements();
		}
		SelectItem item;
		int size = options.length;
		for (int i = 0; i < size; i++) {
			// Item i sits at menuY + i*itemHeight: menuY 100 with itemHeight 30 puts item 2 at y
			// 160.
			item = new SelectItem(this, menuX, menuY + i * itemHeight,
					itemWidth, itemHeight, options[i]);
			if (items == null) {
				items = new Vector();
			}
			items.addElement(item);
		}
		if (ShopScreen.dialogBackground == null) {
			ShopScreen.dialogBackground = ResourceLoader.loadImage(ShopScreen.dialogBackground,
					"/ui/cueFrame.png");
		}
	}

	public final void render(Graphics g) {
		g.setClip(0,0,Screen2.screenWidth,Screen2.screenHeight);
		int size = items.size();
		// 每项先画底框，再画文字
		for (int i = size-1; i >= 0; i--) {
			SelectItem item = (SelectItem) items.elementAt(i);
			if(i!=selectedIndex){
				ShopScreen.drawFramedBox(g,
					ShopScreen.frameDimImage, item.x, item.y, 
					item.width, item.height, true,ShopScreen.colorDisabled);
				g.setColor(0xFFFFFF);
				// Text bottom sits one eighth of the height above the item's bottom edge, 28
				// pixels down a 32-pixel item; selected text is shifted one pixel up and left.
				g.drawString(item.text, item.x+item.width/2, 
						item.y+item.height-item.height/8 , Graphics.BOTTOM|Graphics.HCENTER);
			}
			else {
				ShopScreen.drawFramedBox(g,
					ShopScreen.frameHighlightImage, item.x, item.y,
					item.width, item.height, true,ShopScreen.colorTitle);
				g.setColor(0x0FFFF000);
				g.drawString(item.text, item.x+item.width/2-1, 
						item.y+item.height-item.height/8-1 , Graphics.BOTTOM|Graphics.HCENTER);
			}
		}
	}

	public final void update() {
	}

	public final void onHide() {
		if(cooldown>0){
			cooldown--;
			BitFlags.flags = 0;
			return;
		}
		
		// Only the first matching flag is handled per call, and the selection is clamped to the
		// item range.
		if(BitFlags.testAndClearFlag(16896)){
			if(selectedIndex<items.size()-1)selectedIndex++;
		}
		else if(BitFlags.testAndClearFlag(8200)){
			if(selectedIndex>0)selectedIndex--;
		}
		else if(BitFlags.testAndClearFlag(131136)){
			// The map scene gets the index before the listener, which must already be set through
			// setMidlet.
			if(confirmOnSelect){
				BeginMidlet.mapScene.onAction(selectedIndex);
			}
			listener.handleEvent(level, 131136, selectedIndex, null);
		}
		else{
			// Any other input is discarded by clearing all flags.
			BitFlags.flags = 0;
		}
	}

	public final void onShow() {
		
	}
}
