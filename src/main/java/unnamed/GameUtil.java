/*
 * Static helpers for drawing, randomness, text and binary input. The image helpers narrow the
 * clip, draw, then reset the clip to the full Screen2 size. Every random value comes from one
 * shared Random. readString builds on readUnsignedByte and readShort, and sortObjects leaves
 * ordering to MapApiHandler.compareItems with extra tie rules for Block and BattleUnit.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {
	private static Random random = new Random();

	/**
	 * Draws the decimal digits of value from a strip image whose glyphs are glyphWidth wide and
	 * ordered by digit value, and returns digit count times glyphWidth.
	 */
	public static int drawNumber(Graphics g, Image img, int value, int x, int y, int glyphWidth) {
		int width = 0;
		String str = String.valueOf(value);
		StringBuffer ns;
		// A leading minus is dropped, so -42 draws "42" and returns 2*glyphWidth.
		if ((ns = new StringBuffer(str)).charAt(0) == '-')
			ns.deleteCharAt(0);
		char[] digits;
		int j;
		for (int i = 0, length = (digits = (str = ns.toString()).toCharArray()).length; i < length; i++) {
			width += glyphWidth;
			String s = "";
			s = s + "" + digits[i];
			
			j = x + i * glyphWidth;
			int digit = Integer.parseInt(s);
			g.setClip(j,y,glyphWidth,img.getHeight());
			// Shifting the image left by digit*glyphWidth puts that glyph in the clipped cell:
			// digit 3, width 8, cell at x 20 draws the image at x -4, showing its columns 24 to
			// 31.
			g.drawImage(img, j - digit * glyphWidth, y, Graphics.LEFT | Graphics.TOP);
		    g.setClip(0,0,Screen2.screenWidth,Screen2.screenHeight);
		}
		return width;
	}

	/**
	 * Copies the width by height region at (offsetX, offsetY) of img to (x, y).
	 */
	public static void drawClippedImage(Graphics g, Image img, int x, int y, int offsetX, int offsetY, int width, int height) {
		g.setClip(x,y,width,height);
		g.drawImage(img, x - offsetX, y - offsetY, 0);
		g.setClip(0,0,Screen2.screenWidth,Screen2.screenHeight);
	}

	private GameUtil() {
	}

	public static int randomBelow(int maxValue) {
		// Clearing the sign bit keeps the result in 0..maxValue-1; maxValue 0 throws
		// ArithmeticException.
		return (random.nextInt() & Integer.MAX_VALUE) % maxValue;
	}

	public static int randomRange(int min, int max) {
		// Inclusive at both ends: randomRange(4,7) adds 4 to a value in 0..3.
		return randomBelow(max - min + 1) + min;
	}

	/**
	 * 获取m-n之间的随机数
	 */
	public static int randomRangeAbs(int m, int n) {
		int k = Math.abs(random.nextInt());
		return (k % (n + 1 - m)) + m; // 随机数k对[0,n-m]求余结果加上m的范围就是[m,n]
	}

	public static long getTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Replaces only the first occurrence of each key, keys in order, so later keys see earlier
	 * replacements: "a-b-a" with key "a" and value "x" gives "x-b-a".
	 */
	public static String replaceAll(String text, String[] keys, String[] values) {
		for (int i = 0; i < keys.length; i++) {
			short index;
			if ((index = (short) text.indexOf(keys[i])) != -1) {
				StringBuffer buffer;
				(buffer = new StringBuffer()).append(text.substring(0, index));
				buffer.append(values[i]);
				buffer.append(text.substring(index + keys[i].length(), text.length()));
				text = buffer.toString();
			}
		}

		return text;
	}

	/**
	 * Empty pieces from leading, trailing or doubled separators are skipped: "a,,b," split on ','
	 * gives {"a","b"}. Null input, or a string yielding no pieces, returns null.
	 */
	public static String[] splitString(String line, char 分割符) {
		if (line == null) {
			return null;
		} else {
			Vector parts = new Vector();
			int j = 0;
			int len = line.length();
			for (int i = 0; i < len; i++) {
				if (line.charAt(i) == 分割符) {
					if (i - j >= 1) {
						parts.addElement(line.substring(j, i));
					}
					j = i + 1;
				} else if (i == len - 1) {
					parts.addElement(line.substring(j, len));
				}
			}
			if ((len = parts.size()) == 0) {
				return null;
			} else {
				String[] str = new String[len];
				for (int i = 0; i < len; i++)
					str[i] = (String) parts.elementAt(i);
				return str;
			}
		}
	}

	/** 计算一组字符串数组中最长的字符串长度 */
	public static int maxLength(String[] strings) {
		int max = 0;
		for (int i = 0; i < strings.length; i++) {
			if (strings[i].length() > max) {
				max = strings[i].length();
			}
		}
		return max;
	}

	/**
	 * Quicksort of items[start..end], both ends inclusive, in the order compareItems gives for
	 * sortKey and descending.
	 */
	public static void sortObjects(Object[] items, int start, int end, boolean descending, int sortKey, MapApiHandler model) {
		int i = start;
		int j = end;
		if (end > start) {
			Object pivot = items[(start + end) / 2];
			while (i <= j) {
				for (; i < end && model.compareItems(items[i], pivot, sortKey, descending) < 0; i++);
				for (; j > start && model.compareItems(items[j], pivot, sortKey, descending) > 0; j--);
				if (i <= j) {
					Object swap;
					// A pair that compares equal is still swapped to put a BattleUnit ahead of a
					// Block, or an object that is neither ahead of one that is either; other equal
					// pairs stay put.
					if (model.compareItems(items[i], items[j], sortKey, descending) != 0) {
						swap = items[i];
						items[i] = items[j];
						items[j] = swap;
					}
					else if(items[i] instanceof Block && items[j] instanceof BattleUnit){
						swap = items[i];
						items[i] = items[j];
						items[j] = swap;
					}
					else if((items[i] instanceof Block || items[i] instanceof BattleUnit) 
							&& !(items[j] instanceof Block) && !(items[j] instanceof BattleUnit)){
						swap = items[i];
						items[i] = items[j];
						items[j] = swap;
					}
					i++;
					j--;
				}
			}
			if (start < j) {
				sortObjects(items, start, j, descending, sortKey, model);
			}
			if (i < end) {
				sortObjects(items, i, end, descending, sortKey, model);
			}
		}

	}

	public static int readUnsignedByte(InputStream is) throws IOException {
		int ch1;
		if ((ch1 = is.read()) < 0) {
			throw new EOFException();
		}
		return ch1;
	}

	/**
	 * byteOrder 0 reads big-endian, any other value little-endian: bytes 01 02 03 04 give
	 * 0x01020304 or 0x04030201. read returns -1 at end, so OR-ing the four is negative if any byte
	 * is missing.
	 */
	public static int readInt(InputStream is, int byteOrder) throws IOException {
		int ch1 = is.read();
		int ch2 = is.read();
		int ch3 = is.read();
		int ch4 = is.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		} else {
			return byteOrder == 0 ? (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4 : ch1 + (ch2 << 8) + (ch3 << 16) + (ch4 << 24);
		}
	}

	public static int readShort(InputStream is, int byteOrder) throws IOException {
		int ch1 = is.read();
		int ch2 = is.read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		} else {
			// Low byte first, unsigned: bytes 34 12 give 0x1234.
			return ch1 + (ch2 << 8);
		}
	}

	/**
	 * Reads a length byte, then that many 16-bit characters low byte first; any IOException,
	 * including a short stream, is logged and yields null.
	 */
	public static String readString(InputStream is, int charLength) {
		try {
			StringBuffer temp;
			(temp = new StringBuffer()).setLength(charLength = readUnsignedByte(is));
			for (int i = 0; i < charLength; i++){
				temp.setCharAt(i, (char) readShort(is, 1));
			}

			return temp.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.log("字符串格式错误:" + 0);
			return null;
		}
	}

	/**
	 * Fills a triangle with horizontal lines. When all x differ, it draws only if two corners
	 * share a y; otherwise two corners share an x and the triangle points sideways.
	 */
	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.setClip(0,0,Screen2.screenWidth,Screen2.screenHeight);
		if ((x1 != x2) && (x1 != x3) && (x2 != x3)) {
			if ((y1 == y2) || (y1 == y3) || (y2 == y3)) {
				int minX = 0;
				short startX = 0;
				short startY = 0;
				int k = 0;
				if (y1 == y2){
					minX = (short) Math.abs(x2 - x1);
					int minY = Math.abs(y3 - y1);
					if (y1 < y3)
						k = 0;
					else if (y1 > y3) {
						k = 1;
					}
					if (x1 < x2) {
						startX = (short) x1;
						startY = (short) y1;
					} else if (x1 > x2) {
						startX = (short) x2;
						startY = (short) y2;
					}
				} else if (y1 == y3) {
					minX = (short) Math.abs(x3 - x1);
					int minY = Math.abs(y2 - y1);
					if (y1 < y2)
						k = 0;
					else if (y1 > y2)
						k = 1;
					if (x1 < x3) {
						startX = (short) x1;
						startY = (short) y1;
					} else if (x1 > x3) {
						startX = (short) x3;
						startY = (short) y3;
					}
				} else if (y2 == y3) {
					minX = (short) Math.abs(x3 - x2);
					int minY = Math.abs(y2 - y1);
					if (y2 < y1) {
						k = 0;
					} else if (y2 > y1) {
						k = 1;
					}
					if (x2 < x3) {
						startX = (short) x2;
						startY = (short) y2;
					} else if (x2 > x3) {
						startX = (short) x3;
						startY = (short) y3;
					}
				}
				// Each row is 2 pixels shorter and starts 1 pixel further right, moving one row
				// toward the third corner: k 0 when that corner has larger y, k 1 when smaller.
				// Base width 6 draws rows of 6, 4, 2 and 0.
				int spaceY = minX;
				while (true) {
					if (spaceY < 0) {
						break;
					}
					g.drawLine(startX, startY, startX + spaceY, startY);
					switch (k) {
					case 0:
						startX++; // 左上
						startY++;
						break;
					case 1:
						startX++; // 左下
						startY--;
						break;
					}
					spaceY -= 2;
				}
			}
		} else {
			int minX = 0;
			short startX = 0;
			short startY = 0;
			int k = 0;
			// x相同
			if (x1 == x2) {
				int minY = Math.abs(y2 - y1);
				minX = (short) Math.abs(x3 - x1);
				if (x1 < x3)
					k = 1;
				else {
					k = 0;
				}

				if (y1 < y2) {
					startX = (short) x1;
					startY = (short) y1;
				} else if (y1 > y2) {
					startX = (short) x2;
					startY = (short) y2;
				}
			} else if (x1 == x3) {
				int minY = Math.abs(y3 - y1);
				minX = (short) Math.abs(x2 - x1);
				if (x1 < x2)
					k = 1;
				else
					k = 0;
				if (y1 < y3) {
					startX = (short) x1;
					startY = (short) y1;
				} else if (y1 > y3) {
					startX = (short) x3;
					startY = (short) y3;
				}
			} else if (x2 == x3) {
				int minY = Math.abs(y3 - y2);
				minX = (short) Math.abs(x2 - x1);
				if (x2 < x1)
					k = 1;
				else
					k = 0;
				if (y2 < y3) {
					startX = (short) x2;
					startY = (short) y2;
				} else if (y2 > y3) {
					startX = (short) x3;
					startY = (short) y3;
				}
			}

			int j;
			// Rows grow from length 0 to minX-1, then the next loop shrinks them from minX to 0:
			// minX 3 gives 0,1,2,3,2,1,0. With k 1 the left end stays fixed; with k 0, case 0
			// falls through to case 1, so startX moves as the length changes and the right end
			// stays fixed.
			for (j = 0; j < minX; j++) {
				g.drawLine(startX, startY, startX + j, startY);
				switch (k) {
				case 0:
					startX--; // -1
				case 1:
					startY++; // 1
					break;
				}
			}

			for (int i = j; i >= 0; i--) {
				g.drawLine(startX, startY, startX + i, startY);
				switch (k) {
				case 0:
					startX++; // 1
				case 1:
					startY++; // 1
					break;
				}
			}
		}
	}
}
