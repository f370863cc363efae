/*
 * Abstract base for game screens, where the static state shared by all screens picks between a
 * loading view and normal play. draw and tick dispatch on that state: state 0 shows a loading
 * screen and calls onShow each tick, and state 1 calls render and update. The loading screen draws
 * a striped progress bar from progress and a randomly chosen tip from the shared tips array, laid
 * out once in messageBox.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	
	public static byte pausedState;
	/**
	 * Static, so one value governs every screen. Any value other than 0 or 1, including this
	 * initial -1, makes draw and tick do nothing.
	 */
	public static byte state = -1;
	public int progress;
	public boolean active = true;
	public boolean visible = true;
	public boolean redraw = true;
	public int level;
	public BeginMidlet midlet;
	private RichTextLayout messageBox;
	public static String[] tips;
	private short tipIndex;
	public boolean refreshTip = true;
	
	
	public abstract void render(Graphics g);

	public abstract void update();

	public abstract void onShow();

	public abstract void onHide();

	public final void draw(Graphics g) {

		switch (state) {
		
		case 0://loading
			drawLoading(g);
			return;
		case 1://playing
			this.render(g);
			break;
		}

	}
	/**
	 * A new tip is picked only while progress is 0 or 1 and refreshTip is set. Clearing refreshTip
	 * keeps the same tip for the rest of the loading.
	 */
	public void drawLoading(Graphics g) {
		if ((progress == 0) | (progress == 1)
				&& this.refreshTip) {
					this.tipIndex = (short) GameUtil.randomRangeAbs(0,Screen.tips.length);
					// Keeps the index inside tips even if the random value reaches tips.length.
					if(this.tipIndex >= Screen.tips.length){
						this.tipIndex = 0;
					}
					if (this.messageBox == null) {
						this.messageBox = new RichTextLayout();
					}
					this.messageBox.layout(Screen.tips[this.tipIndex], 
						Screen2.screenWidth - 20, 
							Screen2.screenHeight - 60,0,0,"","");
					this.refreshTip = false;
				}
		g.setColor(0);
		g.fillRect(0, 0, Screen2.screenWidth,  Screen2.screenHeight);
		g.setColor(0x1E8A7C);
		g.fillRect(5, 28, Screen2.screenWidth - 10,10);
		g.setColor(0x14220B);
		g.fillRect(10, 28 + 1, Screen2.screenWidth - 20,10 - 2);
		int step = progress;
		// Progress is capped at 10 steps, so the fill never exceeds the bar. For example, with a
		// screen width of 240 the bar is 218 px wide, and progress 5 fills 109 px.
		if (step > 10) step = 10;
		drawProgressBar(g, 10 + 1, 28 + 2, Screen2.screenWidth - 22 ,
				10 - 4, step * (Screen2.screenWidth - 22) / 10);
		// Covers the case where refreshTip was already false, so a tip is laid out before the draw
		// below.
		if (this.messageBox == null) {
			this.messageBox = new RichTextLayout();
			this.tipIndex = (short) GameUtil.randomRangeAbs(0,Screen.tips.length);
			if(this.tipIndex >= Screen.tips.length){
				this.tipIndex = 0;
			}
			this.messageBox.layout(Screen.tips[this.tipIndex], 
				Screen2.screenWidth - 20, Screen2.screenHeight - 60,0,0,"","");
		}
		this.messageBox.draw(g, 10,45,0);
}
	public final void tick() {

		switch (state) {
		case 0:
			this.onShow();
			return;
		case 1:
			this.update();
			break;
		}

	}
	public void setLevel(int i) {
		this.level = i;
	}
	public void setMidlet(BeginMidlet midlet) {
		this.midlet = midlet;
	}
	// draws the striped fill of the loading bar, clipped to the given fill width
	public static void drawProgressBar(Graphics g, int x,
			int y, int w, int h, int fillWidth) {
		
		int boxW = 12;
		// Number of 12 px stripes, rounded up. For example, w = 218 gives 18 full stripes plus one
		// partial, so 19.
		int num = w / boxW;
		if(w % boxW != 0){
			num += 1;
		}
		// The clip origin and stripe rows use the fixed positions 11 and 30, which match the call
		// in drawLoading. Only fillWidth px of the stripes show.
		g.setClip(10 + 1, 30, fillWidth, 6);
		for(int i = 0;i < num;i++){
			g.setColor(0xFFFC00);
			for(int xy = 0;xy < 3;xy++){
			g.fillRect(x + xy, 30 + xy, 7, 1);
			}
			g.setColor(0xE69D11);
			for(int xy = 0;xy < 3;xy++){
			g.fillRect(x + 3 + xy, 30+ 3 + xy, 7, 1);
			}
			x += 12;
		}
	
		// Restores a full-screen clip, not the clip that was set before the call.
		g.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
		}
	}
