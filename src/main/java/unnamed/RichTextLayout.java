package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RichTextLayout {

    private static int charWidth = Screen2.font.stringWidth("我") + 1;
    private static int lineHeight =Screen2.fontHeight + 1;
    private int linesPerPage;
    public static String[] lines;
    private int color = 0x64D0B8;
    private byte tagCount = 0;
    private byte[] tagStart = new byte[5];
    private byte[] tagEnd = new byte[5];
    private int[] tagColor = new int[5];

    public final void setColor(int newColor) {
        color = newColor;
    }

    /**
     * Formats the passed in text and position the data in the given text area.
     * Sets the number of lines per screen to fit in the given height.
     * @param displayText The text to lay out
     * @param clientWidth The width (in pixels) of the text area
     * @param clientHeight The height (in pixels) of the text area
     * @param atValue The value inserted in place of '@'
     * @param dollarValue The value inserted in place of '$'
     * @param prefix The text inserted in place of 'L'
     * @param suffix The text inserted in place of '&'
     * @return int The number of lines / page (at least 1)
     */
    public final int layout(String displayText, int clientWidth, int clientHeight,
       int atValue, int dollarValue, String prefix, String suffix)
    {
        lines = null;
        StringBuffer txt = new StringBuffer(displayText);
        tagCount = 0;
        for (int f = 0; f < tagStart.length; f++) {
            tagStart[f] = 0;
            tagEnd[f] = 0;
        }
        String tag;
        boolean inTag = false;

        Vector processedText = new Vector();
        for (int f = 0; f < txt.length(); f++) {
            if (txt.charAt(f) == '<') {
                if (!inTag) {
                    if ((tag = findTagEnd(txt, f + 1, true)) != null) {
                        inTag = true;
                        int tagLen = tag.length();
                        for (int t = 0; t < tagLen + 2; t++) {
                            txt.deleteCharAt(f);
                        }
                        if (tagCount < tagStart.length) {
                            tagStart[tagCount] = (byte) f;
                            tagColor[tagCount] = (tag.equals("red")) ? 0xFF0000 : ((tag.equals("yellow")) ? 0xFFFF00 : ((tag.equals("blue")) ? 0x0000FF : ((tag.equals("black") ? 0 : 0xFFFFFF))));
                        }
                        f--;

                    }
                } else if ((tag = findTagEnd(txt, f + 1, false)) != null) {
                    inTag = false;
                    int tagLen = tag.length();
                    for (int t = 0; t < tagLen + 2; t++) {
                        txt.deleteCharAt(f);
                    }
                    if (tagCount < tagEnd.length) {
                        tagEnd[tagCount] = (byte) f;
                        tagCount++;
                    }
                    f--;
                }
            } else if (txt.charAt(f) == '#') {
                txt.deleteCharAt(f);
                txt.insert(f, BeginMidlet.playerName);
                f += BeginMidlet.playerName.length() - 1;
            } else if (txt.charAt(f) == '@') {
                txt.deleteCharAt(f);
                txt.insert(f, atValue);
            } else if (txt.charAt(f) == '$') {
                txt.deleteCharAt(f);
                txt.insert(f, dollarValue);
            } else if (txt.charAt(f) == '^') {
                txt.deleteCharAt(f);
                txt.insert(f, '@');
            } else if (txt.charAt(f) == 'L') {
                txt.deleteCharAt(f);
                txt.insert(f, prefix);
                f += prefix.length() - 1;
            } else if (txt.charAt(f) == '&') {
                txt.deleteCharAt(f);
                txt.insert(f, suffix);
                f += suffix.length() - 1;
            }
        }
        int lastIndex = 0;
        for (int i = 0; i < txt.length() - 1; i++) {
            if (txt.charAt(i) == '/' && txt.charAt(i + 1) == 'n') {
                // had newline
                processedText.addElement(txt.toString().substring(lastIndex, i));
                txt.delete(i, i + 2);
                lastIndex = i--;
            }
        }
        processedText.addElement(txt.toString().substring(lastIndex, txt.length()));
        Vector wrappedLines = wrapLines(clientWidth, processedText);
        lines = new String[wrappedLines.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String) wrappedLines.elementAt(i);
        }
        //height of text area / height of one line
        linesPerPage = clientHeight / lineHeight;
        //at least one line per page
        linesPerPage = Math.max(linesPerPage, 1);
        return linesPerPage;
    }

    /**
     * Breaks each piece of text into lines that fit in the given width.
     * @param clientWidth The clipping (viewport) width
     * @param processedText The pieces of text to format
     * @return Vector containing each line of broken text
     */
    private static Vector wrapLines(int clientWidth, Vector processedText) {
        String curLine;
        Vector wrappedText = new Vector();
        int start = 0;
        int end = 0;
        // go through each piece of text
        for (int i = 0; i < processedText.size(); i++) {
            curLine = (String) processedText.elementAt(i);
            /*
             * go through each char in a String until the end or the line does
             * not fit in the given clipping width
             */
            while (end < curLine.length()) {
                while (clientWidth - Screen2.font.stringWidth(curLine.substring(start, end)) >= Screen2.font.stringWidth("我")) {
                    end++;
                    /*
                     * the rest of the String fits on the line, so it is added
                     * here and the index is not used past the end of the String
                     */
                    if (end >= curLine.length()) {
                        wrappedText.addElement(curLine.substring(start, end));
                        break;
                    }
                }
                /*
                 * If the whole remaining String fit on the line, we are done
                 * with this String, if not we use this remaining String and go
                 * through it again
                 */
                if (end >= curLine.length()) {
                    break;
                }
                wrappedText.addElement(curLine.substring(start, end));
                start = end;
                end++;
                /*
                 * if only the last character is left, add it as its own line
                 */
                if (end == curLine.length()) {
                    if (!curLine.substring(start, end).equals("")) {
                        wrappedText.addElement(curLine.substring(start, end));
                    }
                }
            }
            start = 0;
            end = 0;
        }
        return wrappedText;
    }

    public static int getLineCount() {
        return lines.length;
    }

    private static String findTagEnd(StringBuffer txt, int start, boolean opening) {
        String tag;
        for (int f = start; f < Math.min(start + 10, txt.length()); f++) {
            if (txt.charAt(f) == '>') {
                if (opening) {
                    tag = txt.toString().substring(start, f);
                    return tag;
                } else {
                    if (txt.charAt(f - 1) == '/') {
                        tag = txt.toString().substring(start, f);
                        return tag;
                    }
                }
            }
        }
        return null;
    }

    public final void draw(Graphics g, int x, int y, int firstLine) {
        int space;
        g.setColor(color);// default text color
        int goal = Math.min(firstLine + linesPerPage, lines.length);
        tagCount = 0;
        for (int i = firstLine; i < goal; i++) {
            space = x;
            g.drawString(lines[i], space, y + ((i - firstLine) * lineHeight), Graphics.TOP | Graphics.LEFT);
        }
    }
}
