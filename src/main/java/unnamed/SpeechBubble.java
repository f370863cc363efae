/*
 * Draws a dialog box whose text is cut into fixed-width lines and shown a page of lines at a time,
 * reporting the end to a BeginMidlet listener as event 1201 with the callback tag. setLayout must
 * run before setText, since setText derives characters per line from the width and lines per page
 * from the height; render then draws every frame. Pages advance on their own in render when typing
 * with a positive speed, or on key input in onHide. Colored ranges found by setText are kept as
 * character positions and applied while drawing; most layout state is static and shared by all
 * instances.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public final class SpeechBubble extends Screen {

    private static Sprite animSprite;
    private static int charWidth;
    private static int lineHeight;
    private int linesPerPage;
    private static int bubbleX;
    private static int bubbleY;
    private int bubbleWidth;
    private int bubbleHeight;
    private int pageStart;
    private static String[] pages;
    private int callbackTag;
    private BeginMidlet listener;
    public int waitFrames;
    public static int defaultColor;
    private boolean colorActive;
    /**
     * Parallel arrays with room for ten colored ranges: start and end positions in the text after
     * tags are removed, and the RGB color of each range.
     */
    private byte[] colorStarts;
    private byte[] colorEnds;
    private int[] colorValues;
    /**
     * Range index reached at the end of the last drawn page; paging copies it to nextTag so
     * coloring resumes from there.
     */
    private byte pageEndTag;
    private byte colorIndex;
    private byte nextTag;
    private int charsPerLine;
    public static int lastSelected;
    public static boolean typing;
    public static boolean showMoney;
    public static Sprite moneySprite;
    public static boolean finished;

    public static int mode;
    public static int tickCounter;
    public static int speed;

    static {
        // Every character takes a fixed step of font height plus one, and a line two pixels more:
        // a font height of 12 gives steps of 13 and lines of 15.
        lineHeight = (charWidth = Screen2.fontHeight + 1) + 2;
        defaultColor = 6607032;
        SpeechBubble.lastSelected = -1;
        SpeechBubble.typing = false;
        SpeechBubble.showMoney = false;
        SpeechBubble.finished = false;
        SpeechBubble.mode = 0;
        SpeechBubble.tickCounter = 0;
        SpeechBubble.speed = 0;
    }

    public SpeechBubble() {
        this.colorActive = false;
        this.colorStarts = new byte[10];
        this.colorEnds = new byte[10];
        this.colorValues = new int[10];
        this.pageEndTag = 0;
        this.colorIndex = 0;
        this.nextTag = 0;
        this.charsPerLine = 0;
        this.state = 1;
    }

    /**
     * Passed back as the second argument of event 1201.
     */
    public final void setLevel(final int callbackTag) {
        this.callbackTag = callbackTag;
    }

    public final void setMidlet(final BeginMidlet listener) {
        this.listener = listener;
    }

    /**
     * The box always starts 20 px from the left and spans the screen width minus 40. While typing,
     * mode picks the y: 0 centers the box using the given height, 1 puts its top at three quarters
     * of the screen height minus 2, -1 puts it 2 px from the top.
     */
    public final void setLayout(final int bubbleX, final int bubbleY, final int bubbleHeight) {
        SpeechBubble.bubbleX = 20;
        SpeechBubble.bubbleY = bubbleY;
        this.bubbleWidth = Screen2.screenWidth - 40;
        this.bubbleHeight = bubbleHeight + 3;
        if (SpeechBubble.typing) {
            switch (SpeechBubble.mode) {
                case 0:
                    SpeechBubble.bubbleY = (Screen2.screenHeight - bubbleHeight >> 1) - 0;
                    break;
                case 1:
                    SpeechBubble.bubbleY = Screen2.screenHeight * 3 / 4 - 2;
                    break;
                case -1:
                    SpeechBubble.bubbleY = 0 + 2;
                    break;
            }
        }
    }

    /**
     * splits the text into lines; <color>...</color> tags mark colored ranges and '#' is replaced by the player name
     */
    public final void setText(final String s) {
        final StringBuffer sb = new StringBuffer(s);
        // Example: a width of 200 and a step of 13 give (200 - 4) / 13 = 15 characters per line.
        this.charsPerLine = (this.bubbleWidth - 4) / SpeechBubble.charWidth;
        this.colorIndex = 0;
        this.nextTag = 0;
        for (int i = 0; i < this.colorStarts.length; ++i) {
            this.colorStarts[i] = 0;
            this.colorEnds[i] = 0;
        }
        boolean insideTag = false;
        // Tags are deleted as they are found, so stored positions index the text without tags; j
        // steps back after a deletion so the character now at j is examined.
        for (int j = 0; j < sb.length(); ++j) {
            if (sb.charAt(j) == '<') {
                String tag;
                if (!insideTag) {
                    if ((tag = findTag(sb, j + 1, true)) != null) {
                        insideTag = true;

                        // Deletes the tag name plus '<' and '>': "<red>" removes 5 characters.
                        for (int k = 0; k < tag.length() + 2; ++k) {
                            sb.deleteCharAt(j);
                        }
                        this.colorStarts[this.colorIndex] = (byte) j;
                        // Any name other than red, yellow, blue or black gives white (16777215).
                        this.colorValues[this.colorIndex] = tag.equals("red") ? 16711680
                                : (tag.equals("yellow") ? 16580352
                                : (tag.equals("blue") ? 255
                                : (tag.equals("black") ? 0 : 16777215)));
                        ++this.nextTag;
                        --j;
                    }
                } else if ((tag = findTag(sb, j + 1, false)) != null) {
                    insideTag = false;

                    for (int l = 0; l < tag.length() + 2; ++l) {
                        sb.deleteCharAt(j);
                    }
                    this.colorEnds[this.colorIndex] = (byte) j;
                    ++this.colorIndex;
                    --j;
                }
            } else if (sb.charAt(j) == '#') {
                // The name is inserted and j moves past it, so a '#' inside the name is not
                // expanded again.
                sb.deleteCharAt(j);
                sb.insert(j, BeginMidlet.playerName);
                j += BeginMidlet.playerName.length() - 1;
            }
        }
        this.colorIndex = 0;
        int lineCount;
        // Lines are cut every charsPerLine characters, ignoring words: 32 characters at 15 per
        // line give two full lines plus one of 2, so 3 lines.
        lineCount = sb.toString().length() / this.charsPerLine;
        if (sb.toString().length() % this.charsPerLine != 0) {
            ++lineCount;
        }
        SpeechBubble.pages = new String[lineCount];
        for (int line = 0; line < lineCount; ++line) {
            SpeechBubble.pages[line] = sb.toString().substring(line * this.charsPerLine, Math.min((line + 1) * this.charsPerLine, sb.toString().length()));
        }
        // At least one line per page, even when the box is shorter than one line.
        this.linesPerPage = this.bubbleHeight / SpeechBubble.lineHeight;
        this.linesPerPage = Math.max(this.linesPerPage, 1);
        this.pageStart = 0;
        this.nextTag = 0;
    }

    /**
     * @return the text between start and the next '>' within 10 characters, or null if there is none
     */
    private static String findTag(final StringBuffer sb, final int start, final boolean opening) {
        // Searches at most 10 characters past '<', so a '<' without a '>' in that span stays as
        // text.
        for (int i = start; i < Math.min(start + 10, sb.length()); ++i) {
            if (sb.charAt(i) == '>') {
                if (!opening && sb.charAt(i - 1) == '/') {
                    return sb.toString().substring(start, i);
                }
                return sb.toString().substring(start, i);
            }
        }
        return null;
    }

    /**
     * In money mode the money effect plays once, stopping at its last frame; otherwise an
     * indicator sprite animates at the box's bottom-right corner.
     */
    public final void render(final Graphics graphics) {
        int color = 0;
        if (SpeechBubble.showMoney) {
            if (ShopScreen.imgSay == null) {
                ShopScreen.imgSay = ResourceLoader.loadImage(ShopScreen.imgSay, "/ui/say.png");
            }
            ShopScreen.drawFramedBox(graphics, ShopScreen.imgSay, SpeechBubble.bubbleX - 10, SpeechBubble.bubbleY, this.bubbleWidth + 20, this.bubbleHeight, true, ShopScreen.borderColor);
            if (SpeechBubble.moneySprite == null) {
                SpeechBubble.moneySprite = ResourceLoader.loadSprite("/role/moneyEffect.sprite", "/role/moneyEffect.png");
            }
            if (SpeechBubble.moneySprite.getFrame() < SpeechBubble.moneySprite.getFrameCount() - 1) {
                SpeechBubble.moneySprite.drawAt(graphics, SpeechBubble.bubbleX - 10, SpeechBubble.bubbleY);
                SpeechBubble.moneySprite.nextFrame();
            }
        } else {
            color = SpeechBubble.defaultColor;
            graphics.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
            ShopScreen.drawFramedBox(graphics, ShopScreen.imgSay, SpeechBubble.bubbleX - 10, SpeechBubble.bubbleY, this.bubbleWidth + 20, this.bubbleHeight, true, ShopScreen.borderColor);
            if (SpeechBubble.animSprite == null) {
                SpeechBubble.animSprite = ResourceLoader.getOrCreateSprite(SpeechBubble.animSprite, "/ui/an.sprite", "/ui/an.png");
            }
            SpeechBubble.animSprite.drawAt(graphics, SpeechBubble.bubbleX + this.bubbleWidth + 10 - 10, SpeechBubble.bubbleY + this.bubbleHeight - 6);
            SpeechBubble.animSprite.nextFrame();
        }
        // In money mode the text appears only once the effect reaches frame 3.
        if (!SpeechBubble.showMoney || SpeechBubble.moneySprite.getFrame() >= 3) {
            this.drawText(graphics, color);
        }
        // Every speed frames while typing, the next page is shown; on the last page event 1201
        // fires and typing stops. Example: speed 30 advances once per 30 render calls.
        if (SpeechBubble.speed > 0 && SpeechBubble.typing && ++SpeechBubble.tickCounter >= SpeechBubble.speed) {
            if (this.pageStart + this.linesPerPage >= SpeechBubble.pages.length) {
                this.listener.handleEvent(1201, this.callbackTag, 0, null);
                SpeechBubble.typing = false;
            } else {
                this.pageStart += this.linesPerPage;
                // Keeps pageStart inside the lines array.
                this.pageStart = Math.min(this.pageStart, SpeechBubble.pages.length - 1);
                this.nextTag = this.pageEndTag;
            }
            SpeechBubble.tickCounter = 0;
        }
    }

    /**
     * colorIndex restarts at 0 on each draw, and nextTag offsets it to the first range of the
     * current page.
     */
    private void drawText(final Graphics graphics, final int color) {
        graphics.setClip(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        graphics.setColor(color);
        this.colorIndex = 0;
        for (int end = Math.min(this.pageStart + this.linesPerPage, SpeechBubble.pages.length), i = this.pageStart; i < end; ++i) {
            final char[] charArray = SpeechBubble.pages[i].toCharArray();
            final int lineX = SpeechBubble.bubbleX + 7;
            int charX;
            final int lineY = SpeechBubble.bubbleY + 7 + (i - this.pageStart) * SpeechBubble.lineHeight;
            for (int j = 0; j < charArray.length; ++j) {
                // Equals the character's index in the whole text because every line but the last
                // is full.
                final int position = i * this.charsPerLine + j;
                if (this.colorStarts[this.colorIndex + this.nextTag] == position) {
                    this.colorActive = true;
                }
                if (this.colorEnds[this.colorIndex + this.nextTag] == position) {
                    this.colorActive = false;
                    ++this.colorIndex;
                }
                if (this.colorActive) {
                    graphics.setColor(this.colorValues[this.colorIndex + this.nextTag]);
                    charX = lineX + j * SpeechBubble.charWidth;
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    graphics.drawChar(charArray[j], charX, lineY, 20);
                } else {
                    graphics.setColor(SpeechBubble.defaultColor);
                    charX = lineX + j * SpeechBubble.charWidth;
                    graphics.drawChar(charArray[j], charX, lineY, 20);
                }
            }
            // After the page's last line, saves the range index for the next page.
            if (i == end - 1) {
                this.colorActive = false;
                this.pageEndTag = (byte) (this.colorIndex + this.nextTag);
            }
        }
    }

    public final void update() {
    }

    /**
     * Handles key input: waitFrames swallows that many calls, clearing the flags each time.
     */
    public final void onHide() {
        if (this.waitFrames > 0) {
            --this.waitFrames;
            BitFlags.flags = 0;
            return;
        }
        // Unless one of these flag masks is set, the flags are cleared and the page stays.
        if (!BitFlags.isFlagSet(131136) && !BitFlags.isFlagSet(16896) && !BitFlags.isFlagSet(8200) && !BitFlags.isFlagSet(32800) && !BitFlags.isFlagSet(65664)) {
            BitFlags.flags = 0;
            return;
        }
        // On the last page event 1201 fires; unlike the timed path in render, typing is left as it
        // is.
        if (this.pageStart + this.linesPerPage >= SpeechBubble.pages.length) {
            this.listener.handleEvent(1201, this.callbackTag, 0, null);
            return;
        }
        this.pageStart += this.linesPerPage;
        this.pageStart = Math.min(this.pageStart, SpeechBubble.pages.length - 1);
        this.nextTag = this.pageEndTag;
    }

    public final void onShow() {
    }
}
