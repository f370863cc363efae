/*
 * Runs the title menu. A script opened by loadForm calls back into callApi to supply the images,
 * the number of menu entries, the entry each action is bound to and the texts, and it ends with
 * initEnd, which sets ready. Until ready is set, render paints only a loading message. After that,
 * render and onHide both branch on state2: onHide consumes bits of the shared BitFlags.flags and
 * either changes sub-state or passes the choice to midlet.handleEvent or to a named script
 * function, and render paints the current sub-state. The synopsis scroll position and layout sizes
 * are static and are shared with layoutSynopsis.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单屏幕（主菜单 / 游戏说明 / 退出确认 等状态集合）。
 *
 * 子状态（state2）：
 *   0  => 主菜单（左右切换选项，选中项通过 selectSprite 的动画表现出来）
 *   1  => 是否使用默认名字对话框
 *   2  => 初始启动画面（显示背景 + "任意键开始" 提示，闪烁）
 *   3  => 游戏说明滚动显示（synopsis）
 *   4  => 是否进入更多游戏提示
 *   5  => 退出确认
 *   6  => 与 3 相同的滚动按键处理，不绘制
 *   7/8  => 不绘制也不处理按键
 *
 * onHide() 处理按键输入并根据按键与选择项调用 midlet.handleEvent(...) 或切换子状态。
 */
public final class MenuScreen extends Screen implements ApiHandler {
	/** 当前菜单实例 */
	public static MenuScreen instance;
	/** 菜单主干背景图 */
	private Image backgroundImage;
	/** "任意键开始" 提示图像 */
	private Image anyStartImage;
	/** 选择按钮精灵所用的图像 */
	private Image selectButtonImage;
	/** LOGO 图像 */
	private Image logoImage;
	/** 默认名字对话框中当前选中的选项（0 = 是，1 = 否） */
	private byte selectedIndex;
	/** 选中项动画精灵 */
	private Sprite selectSprite;
	/** 另一动画精灵（仅在释放时置空） */
	private Sprite overlaySprite;
	/** 不同菜单项在 selectImages 中的索引（脚本注册时填入） */
	private static byte newGameIndex;
	/**
	 * Positions in selectImages stored by the register commands in callApi; onHide compares
	 * selectIndex against them in a fixed if-else order, so if two commands register the same
	 * value the earlier test in that chain wins.
	 */
	public static byte readMsIndex, volumeIndex;
	private static byte aboutIndex, helpIndex, moreGameIndex, exitIndex, qqForumIndex, qqRankIndex;
	/** 当前菜单脚本 */
	private ApiCall currentForm;
	/** 用于显示综述文本的富文本布局器 */
	private static RichTextLayout textRenderer;
	/** 综述文本内容（来自脚本注入） */
	private String synopsisText;
	/** 文本可见行数（布局结果） */
	private static short visibleHeight;
	/** 文本滚动位置 */
	private static short scrollOffset;
	/** 文本布局后总行数（用于滚动边界计算） */
	private static short totalHeight;
	/** 箭头绘制节奏计数器（动画） */
	private short topArrowTick, bottomArrowTick;
	/** 退出或进入更多游戏前选定的文本（结束文本或更多游戏文本） */
	public static String pendingText;
	/** endText/moreText：脚本给出的结束文本与更多游戏文本 */
	private String endText, moreText;
	/** endGameFlag 控制是否在退出流程中提示结束文本（脚本注入） */
	private boolean endGameFlag = false;
	/** ready：脚本初始化完成后设置为 true，菜单开始渲染和接受输入 */
	public boolean ready = false;
	/** 当前选中项的文字图像 */
	private Image currentImage;
	/** 闪烁计数器（用于 anyStart 模式） */
	private int blinkCounter = 0;
	/// <summary>
	/// 选择项图片数组（由脚本 getSelectNum/addSelectImage 填充）
	/// </summary>
	private Image[] selectImages;
	/// <summary>
	/// 当前选中在 selectImages 中的索引
	/// </summary>
	private int selectIndex;
	/// <summary>
	/// 标记需要重绘背景与菜单项
	/// </summary>
    public boolean needsRedraw;
    /** 当前子状态（参见类注释） */
	public byte state2;
    /** 为 5 时表示由退出确认进入提示 */
	private byte subState;
	/**
	 * Starts at 255 and drops by 20 on each redraw frame while above 20: 255, 235, …, 35 gives 12
	 * frames that paint only the background, then it stays at 15 and drawing continues.
	 */
	private int fadeAlpha;

    /**
     * 构造器：加载基础图像资源（对话背景、选择箭头等）并注册到静态字段。
     */
    public MenuScreen() {
        // 初始子状态为启动画面（state2=2）
        this.state = 1;
        // Starts on the blinking start screen; onHide ignores confirm there until blinkCounter
        // reaches 5.
        this.state2 = 2;
        this.needsRedraw = true;
        // The inherited redraw flag stays false until render finishes the fade and sets it true.
        this.redraw = false;
        // 加载若干公共 UI 图像
        ShopScreen.dialogBackground = MapApiHandler.loadImage("/ui/cueFrame.png");
        ShopScreen.imgYellowBar = MapApiHandler.loadImage("/ui/yellowB.png");
        // The array is allocated only once and then reused, but all four arrow images are reloaded
        // on every construction; render uses entries 0 and 1 as the up and down scroll arrows.
        if (ShopScreen.arrowImages == null) {
            ShopScreen.arrowImages = new Image[4];
        }
        for (int i = 0; i < ShopScreen.arrowImages.length; i++) {
            ShopScreen.arrowImages[i] = MapApiHandler.loadImage("/ui/arrow" + i + ".png");
        }
        ShopScreen.cornerImage = MapApiHandler.loadImage("/ui/selorback.png");
        // release sets this back to null.
        MenuScreen.instance = this;
        fadeAlpha = 255;
    }

    /**
     * 切换选中项并触发重绘
     */
    public final void setSelectIndex(int index) {
        // No range check here; render indexes selectImages with this value, so it must lie in
        // 0..selectImages.length-1.
        this.selectIndex = index;
        this.needsRedraw = true;
    }

    /**
     * 渲染入口（根据 state2 分支）
     *  - state2 == 0 : 渲染主菜单选择 sprite
     *  - state2 == 1 : 是否使用默认名字对话框
     *  - state2 == 2 : 初始启动画面（闪烁提示）
     *  - state2 == 3 : 显示游戏综述（滚动文本）
     *  - state2 == 4 / 5 : 更多游戏 / 退出提示
     *  - state2 == 6/7/8 : 不绘制
     */
    @Override
    public final void render(final Graphics graphics) {
		// render returns here until the script sends initEnd; anchor 17 is HCENTER|TOP, so the
		// text is centered horizontally with its top at mid-screen.
		if (!this.ready) {
			// 脚本还未完成初始化，显示加载文字
            graphics.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
			graphics.setColor(65535);
            graphics.drawString("\u8f7d\u5165\u4e2d ...", Screen2.screenWidth / 2, Screen2.screenHeight / 2, 17);
			return;
		}
        if (this.needsRedraw) {
            graphics.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
			// While the fade counter is above 20 the frame ends after the background, so no
			// sub-state is drawn during the first frames.
			if (fadeAlpha > 20) {
				fadeAlpha -= 20;
				return;
			}
			this.redraw = true;
		}
		switch (this.state2) {
		case 0: {
			// 更新当前选中图像并使用 sprite 动画绘制
			this.currentImage = this.selectImages[this.selectIndex];
            // The sprite and the entry's caption are both drawn, horizontally centered, near the
            // bottom edge; anchor 33 is HCENTER|BOTTOM.
            this.selectSprite.drawAt(graphics, Screen2.screenWidth / 2, Screen2.screenHeight - 10);
			// 同时直接叠加一层静态图（选中项文字）
            graphics.drawImage(this.currentImage, Screen2.screenWidth / 2, Screen2.screenHeight - 9, 33);
			// 如果 sprite 处于非 idle（动画中），判断是否跑完一次循环，然后切回 idle
			if (this.selectSprite.getAction() != 0 && this.selectSprite.getFrame() >= this.selectSprite.getFrameCount() - 1) {
				this.selectSprite.setAction(0);
				this.selectSprite.setFrame(0);
			}
			this.selectSprite.nextFrame();
			graphics.setColor(255);
			return;
		}
		case 1: {
            // 是否使用默认名字对话框
			graphics.setColor(0);
            graphics.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
			final String[] array = { "\u662f", "\u5426" };
			// 计算对话框尺寸并居中
            final int stringWidth = Screen2.font.stringWidth("\u662f\u662f\u5426\u4f7f\u7528\u9ed8\u8ba4\u540d\u5b57\u5426");
            // Works out to 5 + 4·(h+4) for font height h: with h = 16 that is 5 + 80 = 85 pixels,
            // enough for the title row, the name row and the two option rows.
            final int boxHeight = 5 + (Screen2.font.getHeight() + 4 + (Screen2.font.getHeight() + 4 << 1)) + Screen2.font.getHeight() + 4;
            // Shift binds more loosely than subtraction, so this is (screenWidth - stringWidth) /
            // 2: for 240 and 160 the box starts at x = 40.
            final int boxX = Screen2.screenWidth - stringWidth >> 1;
            final int boxY = Screen2.screenHeight - boxHeight >> 1;
			ShopScreen.drawFramedBox(graphics, ShopScreen.dialogBackground, boxX, boxY, stringWidth, boxHeight, true, ShopScreen.borderColor);
			graphics.setColor(3664666);
            graphics.drawString("\u662f\u5426\u4f7f\u7528\u9ed8\u8ba4\u540d\u5b57", boxX + Screen2.font.stringWidth("\u662f"), boxY + 4, 0);
			graphics.setColor(16777215);
            graphics.drawString("\u58a8\u8a00", Screen2.screenWidth >> 1, boxY + (Screen2.font.getHeight() + 4) + 2, 17);
			for (int i = 0; i < array.length; ++i) {
				if (i == this.selectedIndex) {
                    // The highlight bar fills the row of the selected option (row 2 or 3 of the
                    // box) and is inset 8 pixels on each side.
                    ShopScreen.fillRectColor(graphics, boxX + 8, boxY + (Screen2.font.getHeight() + 4) * (2 + this.selectedIndex), stringWidth - 16, Screen2.font.getHeight() + 4, ShopScreen.highlightColor);
					graphics.setColor(16770048);
				}
				else {
					graphics.setColor(0);
				}
                graphics.drawString(array[i], Screen2.screenWidth >> 1, boxY + (Screen2.font.getHeight() + 4) * (i + 2) + 2, 17);
			}
			return;
		}
		case 2: {
            // 启动画面：显示 anyStartImage 并闪烁
            if (this.blinkCounter++ % 5 > 1) {
                graphics.drawImage(this.anyStartImage, Screen2.screenWidth / 2, Screen2.screenHeight - 12, 33);
			}
			// Keeping needsRedraw set repaints the background every frame, which erases the hint
			// on its hidden frames.
			this.needsRedraw = true;
			return;
		}
		case 3: {
            ShopScreen.drawFramedBox(graphics, ShopScreen.dialogBackground, 0, 0, Screen2.screenWidth, Screen2.screenHeight, true, ShopScreen.borderColor);
            ShopScreen.drawCornerMarks(graphics, 0, 0, Screen2.screenWidth, Screen2.screenHeight, false, true);
            // The text sits at a 20-pixel margin, matching the width and height minus 40 given to
            // layout in layoutSynopsis.
            MenuScreen.textRenderer.draw(graphics, 20, 20, MenuScreen.scrollOffset);
			// The up arrow shows only when scrolled down and the down arrow only while lines
			// remain below; both blink in the same three-of-five pattern as the start hint.
			if (MenuScreen.scrollOffset > 0 && this.topArrowTick % 5 > 1) {
				graphics.drawImage(ShopScreen.arrowImages[0], Screen2.screenWidth / 2, 10, 33);
			}
            if (MenuScreen.scrollOffset + MenuScreen.visibleHeight < MenuScreen.totalHeight && this.bottomArrowTick % 5 > 1) {
                graphics.drawImage(ShopScreen.arrowImages[1], Screen2.screenWidth / 2, Screen2.screenHeight - 8, 3);
			}
			this.topArrowTick++;
			this.bottomArrowTick++;
			return;
		}
        case 4: {
            // 提示是否进入更多游戏页面
            graphics.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
			graphics.setColor(0);
            graphics.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
			graphics.setColor(65535);
            graphics.drawString("\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f", Screen2.screenWidth / 2, Screen2.screenHeight / 2, 17);
            graphics.drawString("\u662f", 3, Screen2.screenHeight - 3, 36);
            graphics.drawString("\u5426", Screen2.screenWidth - 3, Screen2.screenHeight - 3, 40);
			return;
		}
		case 5: {
            // 提示是否退出游戏
            graphics.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
			graphics.setColor(65535);
            graphics.drawString("\u662f\u5426\u786e\u5b9a\u9000\u51fa\u6e38\u620f", Screen2.screenWidth / 2, Screen2.screenHeight / 2, 17);
            graphics.drawString("\u786e\u5b9a", 3, Screen2.screenHeight - 3, 36);
            graphics.drawString("\u8fd4\u56de", Screen2.screenWidth - 3, Screen2.screenHeight - 3, 40);
			return;
		}
		case 6:
		case 7:
		case 8: {
			return;
		}
		default: {
		}
		}
	}

    /**
     * update()：空实现
     */
    @Override
    public final void update() {

    }

	/**
	 * 按键处理函数，通过 BitFlags 读取当前按键并执行对应逻辑。
	 * 该函数较大，使用 switch(state2) 分发到各个子状态的键处理。
	 */
	@Override
	public final void onHide() {
        // Returns without consuming anything when flags is 0 or exactly 1.
        if (BitFlags.flags == 0 || BitFlags.flags == 1) {
			return;
		}
		switch (this.state2) {
		case 0: {
            // 主菜单：左右/确认切换
			if (BitFlags.testAndClearFlag(65664)) {
				if (this.selectIndex < this.selectImages.length - 1) {
					++this.selectIndex;
				}
				else {
					this.selectIndex = 0;
				}
				this.needsRedraw = true;
				this.selectSprite.setAction(2);
				this.selectSprite.setFrame(0);
				return;
			}
			if (BitFlags.testAndClearFlag(32800)) {
				if (this.selectIndex > 0) {
					--this.selectIndex;
				}
				else {
					this.selectIndex = this.selectImages.length - 1;
				}
				this.needsRedraw = true;
				this.selectSprite.setAction(1);
				this.selectSprite.setFrame(0);
				return;
			}
			// Nothing happens on confirm if selectIndex matches none of the registered indices.
			if (!BitFlags.testAndClearFlag(131136)) {
				return;
			}
			if (this.selectIndex == MenuScreen.newGameIndex) {
				this.midlet.handleEvent(this.level, this.selectIndex, 0, null);
			}
			else if (this.selectIndex == MenuScreen.readMsIndex) {
				this.midlet.handleEvent(this.level, this.selectIndex, 0, null);
			}
			else if (this.selectIndex == MenuScreen.exitIndex) {
				// Choosing the exit entry only opens the confirmation sub-state; the exit itself
				// happens in case 5.
				this.state2 = 5;
			}
			else if (this.selectIndex == MenuScreen.aboutIndex) {
				// These entries run named functions in the script; any callback they make arrives
				// through callApi, where synopsis switches to state 3 and more switches to state 4
				// or leaves at once.
				this.currentForm.callFunctionByName("About");
			}
			else if (this.selectIndex == MenuScreen.helpIndex) {
				this.currentForm.callFunctionByName("help");
			}
			else if (this.selectIndex == MenuScreen.moreGameIndex) {
				this.currentForm.callFunctionByName("moreGame");

			}
			else if (this.selectIndex == MenuScreen.volumeIndex) {
				this.midlet.handleEvent(this.level, this.selectIndex, 0, null);
			}
			return;
		}
		case 1: {
			// Either mask flips the choice between 0 and 1, so the dialog wraps in both
			// directions.
			if (BitFlags.testAndClearFlag(16896) || BitFlags.testAndClearFlag(8200)) {
				this.selectedIndex = ((this.selectedIndex == 0) ? (byte) 1 : (byte) 0);
				return;
			}
			if (!BitFlags.testAndClearFlag(393280)) {
				return;
			}
			switch (this.selectedIndex) {
			case 0: {
				// Choosing "yes" sets the player name and sends a fixed event; clearing ready
				// makes render show the loading text again.
				BeginMidlet.playerName = "\u58a8\u8a00";
				this.midlet.handleEvent(1101, 0, 0, "New Game");
				this.ready = false;
				return;
			}
			case 1: {
				this.midlet.handleEvent(this.level, this.selectIndex, 0, null);
				this.ready = false;
				return;
			}
			default: {
				return;
			}
			}
		}
		case 2: {
			// Confirm is ignored until the start screen has drawn five frames, which stops a key
			// press carried over from earlier from skipping it; leaving resets the counter.
			if (this.blinkCounter < 5 || !BitFlags.testAndClearFlag(131136)) {
				return;
			}
			this.state2 = 0;
			this.needsRedraw = true;
			this.blinkCounter = 0;
			return;
		}
		case 3:
		case 6: {
            // State 6 uses the same keys as state 3, but render draws nothing for it.
            if (BitFlags.testAndClearFlag(524288)) {
				this.resetToMenu();
				return;
			}
			if (BitFlags.testAndClearFlag(8200)) {
				// Scrolling stops at 0 at the top and at the point where offset + visibleHeight
				// equals totalHeight at the bottom: with 30 lines and 12 visible, the largest
				// offset is 18.
				if (MenuScreen.scrollOffset > 0) {
					--MenuScreen.scrollOffset;
					return;
				}
			}
			else if (BitFlags.testAndClearFlag(16896)) {
				if (MenuScreen.scrollOffset + MenuScreen.visibleHeight < MenuScreen.totalHeight) {
					++MenuScreen.scrollOffset;
					return;
				}
			}
			else {
				// Any other key clears all pending flags at once; a scroll key at its limit is
				// cleared by testAndClearFlag and nothing else happens.
				BitFlags.flags = 0;
			}
			return;
		}
		case 4: {
			if (BitFlags.testAndClearFlag(262144)) {
				// subState 5 marks a prompt reached from the exit confirmation, so accepting it
				// selects endText instead of moreText for pendingText.
				if (this.subState == 5) {
					MenuScreen.pendingText = this.endText;
				}
				else {
					MenuScreen.pendingText = this.moreText;
				}
                requestExit();
                Screen2.platformRequestPending = true;
				return;
			}
			if (BitFlags.testAndClearFlag(524288)) {
				// Declining the prompt on the exit path still exits, while on the more-game path
				// it returns to the main menu.
				if (this.subState == 5) {
					requestExit();
				} else {
					this.resetToMenu();
				}
			}
			return;
		}
		case 5: {
			if (BitFlags.testAndClearFlag(262144)) {
				this.subState = 5;
				// With endGameFlag set, confirming exit first shows the state 4 prompt; otherwise
				// break leaves the switch and reaches requestExit below.
				if (this.endGameFlag) {
					this.state2 = 4;
					return;
				}
				break;
			}
			else {
				if (!BitFlags.testAndClearFlag(524288)) {
					return;
				}
				this.resetToMenu();
				return;
			}
		}
		case 7: {
            return;
        }
		case 8: {
            return;
        }
		default:

			return;
		}
        // Only the break in case 5 reaches this line; every other case returns inside the switch.
        requestExit();
	}

    /**
     * 恢复到主菜单（重置菜单状态并触发重绘）
     */
	private void resetToMenu() {
		this.state2 = 0;
		this.needsRedraw = true;
	}

    /**
     * onShow：空实现
     */
    @Override
    public final void onShow() {

    }

    /**
     * 设置当前菜单脚本
     */
    public final void setCurrentForm(final ApiCall currentForm) {
		this.currentForm = currentForm;
	}

    /**
     * 加载指定名称的 api 脚本并执行 init 命令
     */
	public final void loadForm(final String path) {
        // The script is created with this screen as its handler, so its commands come back through
        // callApi; init must run after currentForm is assigned and locked.
        this.currentForm = ResourceLoader.loadScript(path, this);
		BeginMidlet.lockScript(this.currentForm);
		// 执行 init 命令，脚本会填充 selectImages、背景图、精灵资源等
		this.currentForm.callFunctionByName("init");
	}

    /**
     * 处理脚本通过 ApiCall 发回的命令，用于初始化菜单资源
     *
     * commandName 支持：
     *  - addFengMian: 设置背景图
     *  - initLogo5: 设置 logo
     *  - addFengMianKSpriteX: 空实现
     *  - addSelectButton: 加载选择按钮图像及 sprite
     *  - addAnyStart: 加载启动提示图像
     *  - getSelectNum: 初始化 selectImages 数组长度
     *  - addSelectImage: 向 selectImages 填充具体图像
     *  - registerNewGame/ReadMS/...: 设置对应菜单项索引
     *  - setGameInfo: 读取两个数值并丢弃
     *  - synopsis: 注册并显示综述文本
     *  - more: 注册 more 文本，并提示或直接进入更多游戏
     *  - endGame: 注册 endGameFlag 与 endText
     *  - initEnd: 表示脚本初始化完成
     *  - menuHelp: 设置菜单帮助文本
     */
	@Override
	public final void callApi(final ApiCall apiCall, final String action) {
		// Each command reads its arguments from apiCall in the order the script wrote them and
		// returns after the first match; an unknown action reads nothing and is ignored.
		if (action.equals("addFengMian")) {
			final String backgroundPath = apiCall.readString();
			this.backgroundImage = ResourceLoader.loadImage(this.backgroundImage, backgroundPath);
			return;
		}
		if (action.equals("initLogo5")) {
			final String logoPath = apiCall.readString();
			this.logoImage = ResourceLoader.loadImage(this.logoImage, logoPath);
			return;
		}
		if (action.equals("addFengMianKSpriteX")) {
			return;
		}
		if (action.equals("addSelectButton")) {
			final String imagePath = apiCall.readString();
			final String spritePath = apiCall.readString();
			this.selectButtonImage = ResourceLoader.loadImage(this.selectButtonImage, imagePath);
			this.selectSprite = ResourceLoader.createSprite(spritePath, this.selectButtonImage);
			// 默认 sprite 为静止
			this.selectSprite.setAction(0);
			return;
		}
		if (action.equals("addAnyStart")) {
			final String imagePath = apiCall.readString();
			this.anyStartImage = ResourceLoader.loadImage(this.anyStartImage, imagePath);
			return;
		}
		if (action.equals("getSelectNum")) {
			// Must come before addSelectImage, which uses this array's length.
			this.selectImages = new Image[apiCall.readInt()];
			return;
		}
		if (action.equals("addSelectImage")) {
			// The slots are filled from last to first: with length 3 and numbers a, b, c, slot 2
			// gets words a, slot 1 words b and slot 0 words c.
			for (int length = this.selectImages.length, i = length - 1; i >= 0; i--) {
				this.selectImages[i] = ResourceLoader.loadImage(this.selectImages[i], "/logo/words" + apiCall.readInt() + ".png");
			}
			return;
		}
        // 以下命令仅存储菜单项索引（供 onHide 中根据 selectIndex 做映射）
		if (action.equals("registerNewGame")) {
            // The index is stored as a byte, so values outside -128..127 wrap on the cast.
            MenuScreen.newGameIndex = (byte) apiCall.readInt();
			return;
		}
		if (action.equals("registerReadMS")) {
            MenuScreen.readMsIndex = (byte) apiCall.readInt();
			return;
		}
		if (action.equals("registerTeach")) {
			// Reads and discards the argument.
			apiCall.readInt();
			return;
		}
		if (action.equals("registerAbout")) {
            MenuScreen.aboutIndex = (byte) apiCall.readInt();
			return;
		}
		if (action.equals("registerHelp")) {
            MenuScreen.helpIndex = (byte) apiCall.readInt();
			return;
		}
		if (action.equals("registerMore")) {
            MenuScreen.moreGameIndex = (byte) apiCall.readInt();
			return;
		}
		if (action.equals("registerExite")) {
            MenuScreen.exitIndex = (byte) apiCall.readInt();
			return;
		}
        if (action.equals("registerVolume")) {
            MenuScreen.volumeIndex = (byte) apiCall.readInt();
			return;
		}
        if (action.equals("registerQQForum")) {
            MenuScreen.qqForumIndex = (byte) apiCall.readInt();
			return;
		}
        if (action.equals("registerQQRank")) {
            MenuScreen.qqRankIndex = (byte) apiCall.readInt();
			return;
		}
		if (action.equals("setGameInfo")) {
			apiCall.readInt();
			apiCall.readInt();
			return;
		}
		if (action.equals("synopsis")) {
            // 读取综述文本并直接进入显示状态 state2 = 3
            this.synopsisText = apiCall.readString();
            // Resetting both ticks to 0 starts each arrow in its hidden phase; layoutSynopsis also
            // resets scrollOffset to 0.
            this.topArrowTick = this.bottomArrowTick = 0;
            MenuScreen.layoutSynopsis(this.synopsisText);
			this.state2 = 3;
			return;
        }
        if (action.equals("more")) {
			// The boolean has to be read before the string to match the argument order; when it is
			// true the prompt is skipped and the menu leaves at once.
			final boolean skipPrompt = apiCall.readBoolean();
            this.moreText = apiCall.readString();
			if (!skipPrompt) {
				this.state2 = 4;
				return;
			}

			// 不经提示直接进入更多游戏
            MenuScreen.pendingText = this.moreText;
            requestExit();
            Screen2.platformRequestPending = true;
            return;
        }
		if (action.equals("endGame")) {
			this.endGameFlag = apiCall.readBoolean();
			this.endText = apiCall.readString();
			return;
		}
        if (action.equals("initEnd")) {
			// From this point render draws the menu instead of the loading text.
			this.ready = true;
			return;
		}
		if (action.equals("menuHelp")) {
			// The help text is stored in ShopScreen's static field, not on this screen.
			ShopScreen.helpText = apiCall.readString();
		}
            }

    /**
     * 将综述文本布局，用于主菜单的“游戏说明”显示
     */
    public static void layoutSynopsis(final String text) {
        if (MenuScreen.textRenderer == null) {
            MenuScreen.textRenderer = new RichTextLayout();
        }
        // visibleHeight is the value returned by layout, and totalHeight is RichTextLayout's
        // static line count read right after that call; the scroll checks compare these two.
        MenuScreen.textRenderer.setColor(3729433);
        MenuScreen.visibleHeight = (short) MenuScreen.textRenderer.layout(text, Screen2.screenWidth - 40, Screen2.screenHeight - 40, 0, 0, "", "");
        MenuScreen.totalHeight = (short) RichTextLayout.getLineCount();
        MenuScreen.scrollOffset = 0;
    }

    /** 设置 BeginMidlet 的两个状态标志（退出确认或进入更多游戏后调用） */
	private static void requestExit() {
        // Both the exit path and the more-game path set these two flags together.
        BeginMidlet.exitRequested = true;
        BeginMidlet.loopHalted = true;
	}

	/**
	 * 释放资源：清空图像引用、取消脚本锁定并置空静态单例等
	 */
	public final void release(final boolean unlockScript) {
		this.backgroundImage = null;
		this.anyStartImage = null;
		this.selectButtonImage = null;
		this.overlaySprite = null;
		this.logoImage = null;
		if (this.selectImages != null) {
			for (int i = 0; i < this.selectImages.length; ++i) {
				this.selectImages[i] = null;
			}
		}
		this.selectImages = null;
		this.selectSprite = null;
		this.currentImage = null;
		// Unlocking is optional so the caller decides whether to undo the lockScript made in
		// loadForm.
		if (unlockScript) {
			BeginMidlet.unlockScript(this.currentForm);
		}
		// Clearing the static layout makes layoutSynopsis build a new RichTextLayout on its next
		// call.
		MenuScreen.textRenderer = null;
		MenuScreen.instance = null;
		// Only these two shared images are cleared; the arrow images and cornerImage loaded in the
		// constructor stay set.
		ShopScreen.dialogBackground = null;
		ShopScreen.imgYellowBar = null;
	}
}
