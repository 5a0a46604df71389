/*
 * Static drawing helpers paint themed widgets such as sprite icons, tiled fills, framed panels,
 * buttons and bevels, using images and ints read from SettingsScreen.theme. Six decoded images and
 * the sprite sheet stay cached in static fields until clearImageCache drops them. Text helpers
 * measure, ellipsize and wrap strings by font width, while readLines splits markup into text and
 * tag tokens that parseAttributes can break into attributes, keeping its scan position in a shared
 * static field. The rest covers url, colour and time formatting, record-store persistence for
 * single entries and for the SettingsScreen.imageCache index, and a worker thread: the constructor
 * starts run, which takes items that enqueue adds to the instance's queue.
 */
package com.quavovia.Roshan4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.quavovia.Roshan.SettingsScreen;
import tyg.app.ChatItem;
import tyg.app.BuddyList;
import tyg.app.BuddyInfo;
import tyg.app.ChatSession;

/**
 * Provides general utility functions.
 */
public final class RoshanUtils implements Runnable{
	/**
	 * Decoded theme image for id 132. This and the other cachedImage fields are filled by
	 * loadImage on first request and dropped by clearImageCache.
	 */
	private static Image cachedImage132;
	/**
	 * Sprite sheet of 12-pixel cells, loaded lazily by drawSpriteCell rather than through
	 * loadImage's per-id cache.
	 */
	private static Image iconSheet;
	/**
	 * Position of the space before the last token parseAttributes found. Each pass resumes from
	 * here, and being static it is shared by every call.
	 */
	private static int parseCursor = -1;
	private static Image cachedImage131;
	private static Image cachedImage126;
	private static Image cachedImage74;
	private static Image cachedImage130;
	private static Image cachedImage133;

	/**
	 * Pending items for this instance's worker thread. All access synchronizes on the Vector
	 * itself, which is also the monitor that enqueue notifies and run waits on.
	 */
	private Vector queue = new Vector();

	public static void drawUpArrow(Graphics g, int x, int y) {
		drawSpriteCell(g, 68, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawDownArrow(Graphics g, int x, int y) {
		drawSpriteCell(g, 69, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawCheckIcon(Graphics g, int x, int y) {
		drawSpriteCell(g, 59, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawCheckbox(Graphics g, boolean checked, int x, int y) {
		int spriteIndex;
		if (checked)
			spriteIndex = 61;
		else
			spriteIndex = 60;
		drawSpriteCell(g, spriteIndex, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRadio(Graphics g, boolean checked, int x, int y) {
		int spriteIndex;
		if (!checked)
			spriteIndex = 62;
		else
			spriteIndex = 63;
		drawSpriteCell(g, spriteIndex, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Tiles theme image 130 on a fixed 6-pixel pitch, whatever the image's real size, rightwards
	 * and downwards from (x, y). No clip is set, so the last column and row may draw past width
	 * and height.
	 */
	public static void drawPatternFill(Graphics g, int x, int y, int width, int height) {
		int i = 0;
		int j = 0;
		Image fillImage = loadImage(130);
		do {
			// The column cap is checked before any wrap, so a row needing 100 columns (width 594
			// or more) ends the whole fill after that row.
			if (i >= 100)
				break;
			g.drawImage(fillImage, x + (i * 6), y + (j * 6), Graphics.TOP | Graphics.LEFT);
			// A row ends once the tile just drawn starts past width, and i is set to -1 so the
			// increment restarts at column 0. For width 10, columns 0, 1 and 2 (offsets 0, 6, 12)
			// are drawn before wrapping.
			if (i * 6 > width) {
				j++;
				i = -1;
			}
			// Checked right after a wrap, so for height 10 only rows 0 and 1 (offsets 0 and 6) are
			// drawn: finishing row 1 makes j 2, and 12 > 10 ends the loop.
			if (j * 6 > height)
				break;
			i++;
		} while (true);
	}

	/**
	 * Paints an 8-pixel-high strip by tiling theme image 133 at its own size, clipped to (x, y,
	 * width, 8). The clip stays set on return.
	 */
	public static void drawTiledStrip(Graphics g, int x, int y, int width, int height, int indicatorStyle) {
		int i = 0;
		int j = 0;
		int stripHeight = 8;
		g.setClip(x, y, width, stripHeight);
		Image fillImage = loadImage(133);
		do {
			if (i >= 1000)
				break;
			g.drawImage(fillImage, x + (i * fillImage.getWidth()), (y + (j * fillImage.getHeight())),
					Graphics.TOP | Graphics.LEFT);
			if (i * fillImage.getWidth() > width) {
				j++;
				i = -1;
			}
			if (j * fillImage.getHeight() > stripHeight)
				break;
			i++;
		} while (true);
		// Both indicator sprites shift left by 6, half a 12-pixel cell, to centre on the strip.
		// Style 1 is drawn 4 pixels above y, so under the strip's clip only its lower 8 rows show.
		// Any other style adds no sprite.
		switch (indicatorStyle) {
		default:
			break;

		case 0:
			drawSpriteCell(g, 70, x + (width / 2) - 6, y, Graphics.TOP | Graphics.LEFT);
			break;

		case 1:
			drawSpriteCell(g, 71, x + (width / 2) - 6, y - 4, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}

	/**
	 * Fills the whole rectangle in theme colour 124, then the area inset 2 pixels in bgColor, then
	 * sets one frame-coloured pixel in each inner corner. The left edge is always 0, so only y,
	 * width and height place it.
	 */
	public static void drawFramedPanel(Graphics g, int x, int y, int x1, int width, int height,
			Image cornerImage, int bgColor, boolean drawCorners) {
		int offx = 0;

		// Draw outer border and background
		int offx1 = offx;
		int offy1 = y;
		int width1 = width;
		int height1 = height;
		// Each fill sets its own clip first, so the clip left in place on return is the inner
		// rectangle, and callers drawing outside it must reset it.
		g.setClip(offx1, offy1, width1, height1);
		g.setColor(getStoredInt(124));
		g.fillRect(offx1, offy1, width1, height1);
		
		int offx2 = offx + 2;
		int offy2 = y + 2;
		int width2 = width - 4;
		int height2 = height - 4;
		g.setClip(offx2, offy2, width2, height2);
		g.setColor(bgColor);
		g.fillRect(offx2, offy2, width2, height2);
		g.setColor(getStoredInt(124));
		// Corner dots sit at x 2 and width - 3, y + 2 and y + height - 3. For width 40 and height
		// 20 at y 0 they are (2,2), (2,17), (37,2) and (37,17), the outermost pixels of the inner
		// fill.
		g.drawLine(offx + 2, y + 2, offx + 2, y + 2);
		g.drawLine(offx + 2, (y + height) - 4 + 1, offx + 2, (y + height) - 4 + 1);
		g.drawLine((offx + width) - 4 + 1, y + 2, (offx + width) - 4 + 1, y + 2);
		g.drawLine((offx + width) - 4 + 1, (y + height) - 4 + 1, (offx + width) - 4 + 1,
				(y + height) - 4 + 1);
	}

	/**
	 * The corner or tile image is used only when the button is neither focused nor disabled. With
	 * tileMode non-zero it is tiled over the inner area, otherwise it is drawn once at the corner
	 * named by cornerAnchor.
	 */
	public static void drawButtonBackground(Graphics g, int x, int y, int x1, int width, int height,
			boolean isFocused, boolean isDisabled) {
		// Uses the same geometry as drawFramedPanel: a 2-pixel frame in theme colour 124 at x 0,
		// and an inner fill starting at (2, y + 2) that is left as the clip.
		Image cornerImage = null;
		if (!isFocused && !isDisabled)
			cornerImage = loadImage(126);

		// Draw outer border and background
		int offx1 = 0;
		int offy1 = y;
		int width1 = width;
		int height1 = height;
		g.setClip(offx1, offy1, width1, height1);
		g.setColor(getStoredInt(124));
		g.fillRect(offx1, offy1, width1, height1);

		int offx2 = 0 + 2;
		int offy2 = y + 2;
		int width2 = width - 4;
		int height2 = height - 4;
		g.setClip(offx2, offy2, width2, height2);
		// Disabled is checked first, so a button that is both disabled and focused gets theme
		// colour 43. Focused alone gets 16777215, the value parseColor gives for white, and the
		// normal state gets theme colour 123.
		if (!isDisabled) {
			if (!isFocused)
				g.setColor(getStoredInt(123));
			else
				g.setColor(16777215);
		} else {
			g.setColor(getStoredInt(43));
		}
		g.fillRect(offx2, offy2, width2, height2);
		// Both layout settings are theme ints, and getStoredInt turns a missing entry into 0. That
		// selects the single-image mode and then the default case below, which draws nothing.
		int tileMode = getStoredInt(127);
		int cornerAnchor = getStoredInt(128);

		if (cornerImage != null) {
			if (tileMode != 0) {
				int row = 0;
				try {
					// Tiles from (2, y + 2) at the image's own size. When a tile starts past width
					// - 4 the row advances and col resets to -1 so the increment restarts at
					// column 0, and tiling ends once a row starts past height - 4. The 500 limit
					// ends everything if one row would need that many columns. The inner clip
					// trims any overhang.
					for (int col = 0; col < 500; col++) {
						g.drawImage(cornerImage, 2 + (col * cornerImage.getWidth()), y
								+ 2 + (row * cornerImage.getHeight()),
								Graphics.TOP | Graphics.LEFT);
						if (col * cornerImage.getWidth() > width - 4) {
							row++;
							col = -1;
						}
						if (row * cornerImage.getHeight() > height - 4)
							break;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// The image is anchored 2 pixels inside the chosen corner, and cornerAnchor is
				// also passed to drawImage, so that same corner of the image meets the point.
				switch (cornerAnchor) {
				default:
					break;

				case (Graphics.TOP | Graphics.LEFT):
					g.drawImage(cornerImage, 0 + 2, y + 2, cornerAnchor);
					break;

				case (Graphics.TOP | Graphics.RIGHT):
					g.drawImage(cornerImage, 0 + width - 2, y + 2, cornerAnchor);
					break;

				case (Graphics.BOTTOM | Graphics.LEFT):
					g.drawImage(cornerImage, 0 + 2, y + height - 2, cornerAnchor);
					break;

				case (Graphics.BOTTOM | Graphics.RIGHT):
					g.drawImage(cornerImage, 0 + width - 2, y + height - 2,
							cornerAnchor);
					break;
				}
			}
		}
	}

	/**
	 * Redraws only the four inner-corner dots that drawFramedPanel sets, in theme colour 124 with
	 * the same x 0 origin. The clip is not touched, so the caller's current clip applies.
	 */
	public static void drawFrameCorners(Graphics g, int x, int y, int x1, int width, int height) {
		int offx = 0;

		g.setColor(getStoredInt(124));
		g.drawLine(offx + 2, y + 2, offx + 2, y + 2);
		g.drawLine(offx + 2, (y + height) - 4 + 1, offx + 2, (y + height) - 4 + 1);
		g.drawLine((offx + width) - 4 + 1, y + 2, (offx + width) - 4 + 1, y + 2);
		g.drawLine((offx + width) - 4 + 1, (y + height) - 4 + 1, (offx + width) - 4 + 1,
				(y + height) - 4 + 1);
	}

	/**
	 * Takes both x bounds first, then both y bounds. It draws two nested rectangles in theme
	 * colour 51, inset 1 and 2 pixels; since drawRect spans width + 1 pixels, the outer one runs
	 * from x0 + 1 to x1 - 1. The top edge of the outer one is then redrawn in theme colour 50.
	 */
	public static void drawBorder(Graphics g, int x0, int x1, int y0, int y1) {
		g.setColor(getStoredInt(51));
		g.drawRect(x0 + 1, y0 + 1, (x1 - x0) - 2, (y1 - y0) - 2);
		g.drawRect(x0 + 2, y0 + 2, (x1 - x0) - 4, (y1 - y0) - 4);
		g.setColor(getStoredInt(50));
		g.drawLine(x0 + 1, y0 + 1, x1 - 1, y0 + 1);
	}

	/**
	 * Light lines go on the left and top, dark on the right and bottom. Each line stops 1 pixel
	 * short of its ends, so the four corner pixels (x0, y0), (x1, y0), (x0, y1) and (x1, y1) stay
	 * unpainted.
	 */
	public static void drawBevel(Graphics g, int x0, int x1, int y0, int y1, int lightColor, int darkColor) {
		g.setColor(lightColor);
		g.drawLine(x0, y1 - 1, x0, y0 + 1);
		g.drawLine(x0 + 1, y0, x1 - 1, y0);
		g.setColor(darkColor);
		g.drawLine(x1, y0 + 1, x1, y1 - 1);
		g.drawLine(x1 - 1, y1, x0 + 1, y1);
	}

	/**
	 * The fill covers x0 to x1 - 1 and rows y0 + 1 to y1 - 1, leaving the top and bottom edge rows
	 * to drawBevel. The bevel is drawn last so its lines sit on top of the fill.
	 */
	public static void fillBevelRect(Graphics g, int x0, int x1, int y0, int y1, int fillColor,
			int lightColor, int darkColor) {
		g.setColor(fillColor);
		g.fillRect(x0, y0 + 1, x1 - x0, (y1 - y0) - 1);
		drawBevel(g, x0, x1, y0, y1, lightColor, darkColor);
	}

	/**
	 * Codes 0 to 7 map to fixed RGB values. Code 2 and any code outside that range return the same
	 * value, because default shares case 2's return.
	 */
	public static int paletteColor(int code) {
		switch (code) {
		case 0:
			return 0x086834;

		case 1:
			return 0x406ac0;

		case 2:
		default:
			return 0xff0000;

		case 3:
			return 0xff7300;

		case 4:
			return 0xfcc504;

		case 5:
			return 0x993300;

		case 6:
			return 0x000000;

		case 7:
			return 0x9f9f9f;
		}
	}

	/**
	 * Nulls every cache, including the sprite sheet, so the next draw re-reads from
	 * SettingsScreen.theme. Without this, a changed theme entry would still be drawn from the old
	 * cached image.
	 */
	public static void clearImageCache() {
		iconSheet = null;
		cachedImage131 = null;
		cachedImage126 = null;
		cachedImage74 = null;
		cachedImage132 = null;
		cachedImage130 = null;
		cachedImage133 = null;
	}

	/**
	 * Cells are 12 by 12 and laid out four to a column: column index / 4, row index % 4, so index
	 * 69 reads from (204, 12). If the theme has no sheet, iconSheet stays null and loading is
	 * retried on the next call.
	 */
	public static void drawSpriteCell(Graphics g, int index, int x, int y, int anchor) {
		if (iconSheet == null) {
			iconSheet = loadImage(129);
		}
		g.drawRegion(iconSheet, (index / 4) * 12, (index % 4) * 12, 12, 12, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns null when the theme has no entry for imageId. Only ids 130, 133, 126, 131, 74 and
	 * 132 are cached; any other id is decoded from the theme bytes on every call.
	 */
	public static Image loadImage(int imageId) {
		Image image = null;
		if (SettingsScreen.theme.get((short) imageId) != null) {
			switch (imageId) {
			case 130:
				if (cachedImage130 != null)
					return cachedImage130;
				break;

			case 133:
				if (cachedImage133 != null)
					return cachedImage133;
				break;

			case 126:
				if (cachedImage126 != null)
					return cachedImage126;
				break;

			case 131:
				if (cachedImage131 != null)
					return cachedImage131;
				break;

			case 74:
				if (cachedImage74 != null)
					return cachedImage74;
				break;

			case 132:
				if (cachedImage132 != null)
					return cachedImage132;
				break;

			default:
				break;
			}
			byte[] bytes = SettingsScreen.theme.getEntryBytes((short) imageId);
			// A decode failure yields null, and that null is stored. The cache check above only
			// returns non-null images, so the next call tries to decode again.
			try {
				image = Image.createImage(bytes, 0, bytes.length);
			} catch (Exception e) {
				image = null;
			}
			switch (imageId) {
			case 130:
				cachedImage130 = image;
				return image;

			case 133:
				cachedImage133 = image;
				return image;

			case 126:
				cachedImage126 = image;
				return image;

			case 131:
				cachedImage131 = image;
				return image;

			case 74:
				cachedImage74 = image;
				return image;

			case 132:
				cachedImage132 = image;
				return image;

			default:
				return image;
			}
		
		}
		return null;
	}

	/**
	 * Interpolates each channel in 8.8 fixed point. For example, red from 0 to 255 over range 3
	 * gives a step of 65280/2 = 32640, so entry 1 has red 127. The result starts with fromColor exactly.
	 * A fromColor of -1 or a range of 0 returns null.
	 */
	public static final int[] gradientColors(int fromColor, int toColor, int range) {
		// intervals is the number of steps between the first and last entry. A negative range
		// throws NegativeArraySizeException at the allocation, before the null check below.
		int intervals = range - 1;
		int result[] = new int[range];
		if (fromColor != -1 && range != 0) {
			if (range == 1) {
				result[0] = fromColor;
				return result;
			} else {
				int alpha1 = fromColor >>> 24;
				int alpha2 = toColor >>> 24;
				int red1 = 0xff & fromColor >>> 16;
				int red2 = 0xff & toColor >>> 16;
				int green1 = 0xff & fromColor >>> 8;
				int green2 = 0xff & toColor >>> 8;
				int blue1 = 0xff & fromColor;
				int blue2 = 0xff & toColor;
				// Channels are kept in 8.8 fixed point so fractional steps add up. Truncation in
				// the step division can still leave the last entry short of toColor: red 0 to 100
				// over 4 entries steps by 25600/3 = 8533 and ends at 25599, which is red 99.
				int alpha = alpha1 << 8;
				int aInc = ((alpha2 << 8) - (alpha1 << 8)) / intervals;
				int red = red1 << 8;
				int rInc = ((red2 << 8) - (red1 << 8)) / intervals;
				int green = green1 << 8;
				int gInc = ((green2 << 8) - (green1 << 8)) / intervals;
				int blue = blue1 << 8;
				int bInc = ((blue2 << 8) - (blue1 << 8)) / intervals;
				result[0] = fromColor;
				for (int i = 1; i < range; i++) {
					alpha += aInc;
					red += rInc;
					green += gInc;
					blue += bInc;
					// Repacking moves each channel's integer byte into place: alpha << 16 lifts
					// bits 8 to 15 into 24 to 31, red << 8 into 16 to 23, green stays in 8 to 15,
					// and blue >>> 8 drops its fraction. The masks then discard the fractional
					// bytes.
					result[i] = ((alpha << 16) & 0xff000000)
							| ((red << 8) & 0xff0000)
							| ((green << 0) & 0xff00) | ((blue >>> 8) & 0xff);
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Returns how many leading chars of value fit in pixLength pixels under g's current font. It
	 * gives value.length() when the whole string fits and -1 for null.
	 */
	public static final int getFittingCharCount(String value, int pixLength, Graphics g) {
		int lastIndex = -1;
		if (value != null) {
			int length = g.getFont().stringWidth(value);
			if (length <= pixLength)
				lastIndex = value.length();
			else {
				int guessIndex = (pixLength / length) * value.length();
				int guessLength = g.getFont().stringWidth(
						value.substring(0, guessIndex));
				// When the estimated prefix fits, it grows one char at a time until the width
				// first exceeds pixLength, then steps back one. With 5-pixel chars and pixLength
				// 12, prefixes of 0, 1 and 2 chars fit and 3 chars take 15 pixels, so the result
				// is 2.
				if (guessLength <= pixLength) {
					do
						guessLength = g.getFont().stringWidth(
								value.substring(0, ++guessIndex));
					while (guessLength <= pixLength);
					lastIndex = guessIndex - 1;
				} else {
					do
						guessLength = g.getFont().stringWidth(
								value.substring(0, --guessIndex));
					while (guessLength <= pixLength);
					lastIndex = guessIndex + 1;
				}
			}
		}
		return lastIndex;
	}

	/**
	 * Returns inval unchanged if it fits, null for null, and otherwise the longest prefix whose
	 * width plus the ellipsis width fits, followed by "...". ellipsisWidth is used only when the
	 * style is exactly bold; every other style, bold italic included, uses smallEllipsisWidth.
	 */
	public static final String ellipsize(String inval, int pixLength, Graphics g) {
		String retval = null;
		if (inval != null) {
			int length = g.getFont().stringWidth(inval);
			if (length > pixLength) {
				int ellipsisLength = 0;
				if (g.getFont().getStyle() == Font.STYLE_BOLD)
					ellipsisLength = SettingsScreen.ellipsisWidth;
				else
					ellipsisLength = SettingsScreen.smallEllipsisWidth;
				// The first guess scales the char count by the pixels left after the ellipsis. For
				// example, 20 chars 100 pixels wide, with pixLength 60 and ellipsis 10, give (50 *
				// 20) / 100 = 10.
				int guessIndex = ((pixLength - ellipsisLength) * inval.length())
						/ length;
				int lastIndex = inval.length();
				if (g.getFont().stringWidth(inval.substring(0, guessIndex))
						+ ellipsisLength <= pixLength) {
					// Grows until the prefix no longer fits or passes the end, leaving guessIndex
					// one past the last fitting count, hence guessIndex - 1. The bound is tested
					// first, so substring never runs past the string.
					do
						guessIndex++;
					while (guessIndex <= lastIndex
							&& g.getFont().stringWidth(
									inval.substring(0, guessIndex))
									+ ellipsisLength <= pixLength);
					retval = inval.substring(0, guessIndex - 1).concat(
							"...");
				} else {
					// Shrinks until the prefix plus ellipsis fits, stopping at 0 regardless, so a
					// width narrower than the ellipsis yields just "...". Math.max covers a first
					// guess of 0, which the decrement takes to -1.
					do
						guessIndex--;
					while (guessIndex > 0
							&& g.getFont().stringWidth(
									inval.substring(0, guessIndex))
									+ ellipsisLength > pixLength);
					retval = inval.substring(0, Math.max(guessIndex, 0)).concat(
							"...");
				}
			} else {
				retval = inval;
			}
		}
		return retval;
	}

	/**
	 * Always returns at least one element. Adjacent separators give empty strings, and a trailing
	 * separator gives a trailing empty one, so "a,,b," with "," yields a, "", b and "". A null
	 * value throws NullPointerException.
	 */
	public static String[] splitString(String value, String separator) {
		Vector buffer = new Vector();
		int startIndex = 0;
		int endIndex = value.indexOf(separator);
		do {
			if (endIndex >= value.length() || endIndex == -1)
				break;
			buffer.addElement(value.substring(startIndex, endIndex));
			startIndex = endIndex + separator.length();
			endIndex = value.indexOf(separator, startIndex);
		} while (true);
		buffer.addElement(value.substring(startIndex));
		String result[] = new String[buffer.size()];
		buffer.copyInto(result);
		return result;
	}

	/**
	 * Splits value into lines no wider than maxPixWidth. A "\n" forces a break and is dropped from
	 * the output. When breakChars is non-empty, a line ends after the last char found in breakChars,
	 * or at the width limit if none is found. Any exception ends wrapping and returns the lines
	 * found so far.
	 */
	public static Vector wrapText(String value, Font f, int maxPixWidth, String breakChars,
			int maxLines) {
		// startLength carries over between lines: after each cut it holds the length just taken,
		// so the next line's width search starts from that count instead of 1.
		Vector result = new Vector();
		int startLength = 1;
		try {
			while (value.equals("") == false) {
				// An explicit newline is honoured only if the text before it fits; a wider first
				// line falls through to the width search. A newline at index 0 gives endLength 0,
				// which adds an empty line.
				int endLength = value.indexOf("\n");
				if (endLength > 0
						&& f.stringWidth(value.substring(0, endLength)) > maxPixWidth)
					endLength = -1;
				if (endLength == -1) {
					if (startLength <= value.length()) {
						// The search moves up when the current prefix fits and down when it does
						// not. It stops at a prefix that fits while one more char would not, or at
						// the end of value: for "abcdef" with 10-pixel chars and width 35 it stops
						// at 3.
						int step = 1;
						if (f.stringWidth(value.substring(0, startLength)) > maxPixWidth)
							step = -1;
						if (startLength < value.length()) {
							do {
								if (f.stringWidth(value.substring(0, startLength)) <= maxPixWidth
										&& f.stringWidth(value.substring(0,
												startLength + 1)) > maxPixWidth)
									break;
								startLength += step;
							} while (startLength != value.length());
						}
					} else {
						startLength = value.length();
					}
					// breakChars is a set of single chars, matched one char at a time by indexOf.
					if (breakChars.equals("") == false) {
						if (startLength < value.length()) {
							// Scans backwards from the width cut for the last char found in
							// breakChars, and the line keeps that char. For "one two" cut at 6
							// chars with breakChars " ", the space makes the line "one " and the
							// next line starts at "two".
							int breakLength = startLength;
							do {
								if (breakChars.indexOf(value.substring(
										breakLength - 1, breakLength)) != -1) {
									endLength = breakLength;
									break;
								} else {
									if (--breakLength == 0) {
										endLength = startLength;
										break;
									}
								}
							} while (true);
						} else {
							endLength = startLength;
						}
					} else {
						endLength = startLength;
					}
				}
				// The rest becomes value. One newline right at its start is dropped so the break
				// it marks does not become an extra empty line.
				startLength = endLength;
				result.addElement(value.substring(0, startLength));
				if (startLength != value.length()) {
					value = value.substring(startLength);
					if (value.substring(0, 1).equals("\n"))
						value = value.substring(1);
				} else {
					value = "";
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Replaces each non-overlapping match left to right, searching only the text after each match,
	 * so inserted text is never rescanned. "a= b= c" with "= " and "=" gives "a=b=c". A null value
	 * is returned as null.
	 */
	public static String replaceAll(String value, String oldSubstring, String newSubstring) {
		if (value == null)
			return value;
		int index = value.indexOf(oldSubstring);
		String result = "";
		do {
			if (index == -1)
				break;
			String startString = value.substring(0, index);
			value = value.substring(index + oldSubstring.length());
			result = result + startString + newSubstring;
			index = value.indexOf(oldSubstring);
		} while (true);
		result += value;
		return result;
	}

	/**
	 * Produces text runs and whole tags with their brackets. Lines are trimmed and blank ones
	 * skipped, and text carried to the next line is joined with one space, so runs and tags can
	 * span lines. For example, lines "Hello <b>world" and "</b>" give "Hello ", "<b>", "world "
	 * and "</b>".
	 */
	public static Vector readLines(InputStreamReader reader) {
		Vector result = new Vector();
		String buffer = "";
		do {
			String line;
			if ((line = readLine(reader)) == null)
				break;
			String text = line.trim();
			if (text.length() != 0) {
				if (buffer.length() > 0)
					buffer = buffer + " ";
				do {
					// Text before a "<" is flushed together with any carried buffer. buffer then
					// holds "<", so the tag is rebuilt even if its ">" arrives on a later line.
					int index = text.indexOf("<");
					if (index != -1) {
						String textToken = buffer + text.substring(0, index);
						if (textToken.length() > 0)
							result.addElement(textToken);
						buffer = "<";
						text = text.substring(index + 1);
					}
					// A ">" closes the tag: buffer plus everything up to and including ">" is
					// added, and buffer empties.
					index = text.indexOf(">");
					if (index != -1) {
						String tagToken = buffer + text.substring(0, index + 1);
						if (tagToken.length() > 0)
							result.addElement(tagToken);
						buffer = "";
						text = text.substring(index + 1);
					}
				} while (text.indexOf("<") != -1 || text.indexOf(">") != -1);
				// Whatever follows the last bracket waits in buffer for the next line, or for the
				// final flush after the stream ends.
				buffer += text;
			}
		} while (true);
		if (buffer.length() > 0)
			result.addElement(buffer);
		return result;
	}

	/**
	 * Splits a tag's text into its name and its attributes, one string each. Brackets and "/>" are
	 * stripped and "= " becomes "=". The text is then cut at single spaces, and tokens are
	 * rejoined with a space while the running count of double quotes is odd. So <font color="dark
	 * red" size=2> gives font, color="dark red" and size=2.
	 */
	public static Vector parseAttributes(String value) {
		int offset = 1;
		int index = -1;
		int quotes = 0;
		String token = null;
		Vector list = new Vector(1);
		value = replaceAll(value, "= ", "=");
		value = replaceAll(value, "<", "");
		value = replaceAll(value, "/>", ">");
		value = replaceAll(value, ">", "");
		String attribute = "";
		do {
			int startPos = 1;
			int searchPos = -1;
			// For every token after the first, the scan resumes at parseCursor, the space before
			// the previous token, and steps over one more space. The first token starts at index 0
			// through searchPos -1.
			if (offset > startPos) {
				startPos = offset - 1;
				searchPos = parseCursor;
			}
			do {
				index = searchPos;
				parseCursor = index;
				searchPos = value.indexOf(' ', index + 1);
				if (offset == startPos) {
					if (searchPos != -1)
						token = value.substring(index + 1, searchPos);
					else
						token = value.substring(index + 1, value.length());
					break;
				}
				if (searchPos == -1) {
					token = null;
					break;
				}
				startPos++;
			} while (true);
			// If the quotes never balance, the pending attribute is never added and is lost when
			// the text runs out. Two spaces in a row yield an empty token, which is added as an
			// element of its own.
			if (token != null) {
				int tokenQuotes = 0;
				int curPos = 0;
				do {
					curPos = token.indexOf("\"", curPos);
					if (curPos != -1) {
						curPos++;
						tokenQuotes++;
					}
					if (curPos == token.length())
						break;
				} while (curPos != -1);
				quotes += tokenQuotes;
				if (attribute.length() > 0)
					token = attribute + " " + token;
				attribute = token;
				if (quotes % 2 == 0) {
					list.addElement(attribute);
					attribute = "";
				}
				offset++;
			} else {
				break;
			}
		} while (true);
		return list;
	}
	
	/**
	 * Formats 12-hour time with zero-padded minutes and no leading zero on the hour. Calendar.HOUR
	 * is 0 at noon and midnight, so 0 becomes 12, and 13:05 gives "1:05 PM".
	 */
	public static String formatTime(Calendar date) {
		int hour = date.get(Calendar.HOUR);
		int minute = date.get(Calendar.MINUTE);
		if (hour == 0)
			hour = 12;
		String minuteString;
		if (minute < 10)
			minuteString = "0" + minute;
		else
			minuteString = "" + minute;
		return hour + ":" + minuteString + " "
				+ ((date.get(Calendar.AM_PM) != 0) ? "PM" : "AM");
	}

   	/**
   	 * Keeps the url up to and including its last slash, with "/" added when there is none. If the
   	 * first 43 chars do not match SettingsScreen.defaultUrl, that default url is returned instead. Null
   	 * input gives "", and so does a bare scheme.
   	 */
   	public static String getBaseUrl(String url) {
		boolean isSecure = false;
		if (url != null) {
			if (url.startsWith("http://")) {
				url = url.substring(7);
			} else if (url.startsWith("https://")) {
				url = url.substring(8);
				isSecure = true;
			}
			if (url.length() == 0)
				return "";
			int slashIndex = url.lastIndexOf('/');
			if (slashIndex == -1)
				url = url + "/";
			else
				url = url.substring(0, slashIndex + 1);
			if (isSecure)
				url = "https://" + url;
			else
				url = "http://" + url;
			// The comparison is case-sensitive over exactly 43 chars. If either string is shorter,
			// regionMatches returns false and the default url is returned.
			if (!url.regionMatches(false, 0, SettingsScreen.defaultUrl, 0, 43))
				return SettingsScreen.defaultUrl;
			else
				return url;
		} else {
			return "";
		}
	}

   	/**
   	 * Colour names match case-insensitively. Anything else is read as hex after stripping one
   	 * leading "#" and then one leading "0x", so "#FF8000" gives 16744448. Invalid hex throws
   	 * NumberFormatException, and null gives 0xffffff.
   	 */
   	public static int parseColor(String value) {
		if (value != null) {
			value = value.toLowerCase();
			if (value.equals("black"))
				return 0; 
			if (value.equals("blue"))
				return 255; 
			if (value.equals("cyan"))
				return 65535;
			if (value.equals("gray") || value.equals("grey"))
				return 8421504;
			if (value.equals("green"))
				return 65280;
			if (value.equals("magenta"))
				return 16711935;
			if (value.equals("red"))
				return 16711680;
			if (value.equals("white"))
				return 16777215;
			if (value.equals("yellow"))
				return 16776960;
			if (value.startsWith("#") && value.length() > 1)
				value = value.substring(1);
			if (value.startsWith("0x") && value.length() > 2)
				value = value.substring(2);
			return Integer.parseInt(value, 16);
		} else {
			return 0xffffff;
		}
	}

	/**
	 * Appends to the end of the queue and wakes one thread waiting on it, normally the worker
	 * started by the constructor. It never waits for an item to be processed and always returns
	 * true.
	 */
	public boolean enqueue(Object item) {
		synchronized (queue) {
			queue.addElement(item);
			queue.notify();
		}
		return true;
	}

   	/**
   	 * Rounds up only for positive remainders: 7/2 gives 4, while -7/2 gives -3. A denominator of 0 throws
   	 * ArithmeticException.
   	 */
   	public static final int ceilDiv(int numerator, int denominator) {
		// numerator % denominator takes the sign of numerator, which is why negative quotients are
		// never rounded.
		int result = numerator / denominator;
		if (numerator % denominator > 0)
			result++;
		return result;
	}

   	/**
   	 * A missing theme entry gives 0, which the drawing code then uses as a colour or setting.
   	 */
   	public static int getStoredInt(int id) {
		if (SettingsScreen.theme.get((short) id) != null) {
			return SettingsScreen.theme.getInt((short) id);
		} else {
			return 0;
		}
	}

	public static String getLocalizedString(int textId) {
		if (SettingsScreen.localeStore != null) {
			return SettingsScreen.localeStore.getString((short) textId);
		} else {
			return null;
		}
	}

	/**
	 * The property's presence marks the optional FileConnection API. A SecurityException or any
	 * other failure while reading it counts as unsupported.
	 */
	public static boolean supportsFileConnection() {
		try {
			return System.getProperty("microedition.io.file.FileConnection.version") != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isEmpty(String value){
		return (value == null || value.length() == 0);
	}

	/**
	 * Supported only when the media API property exists and supports.video.capture is exactly
	 * "true", case-sensitive. Any failure gives false.
	 */
	public static boolean supportsVideoCapture() {
		try {
			boolean flag = false;
			String property = "";
			if (System.getProperty("microedition.media.version") != null) {
				if (System.getProperty("supports.video.capture") != null)
					property = System.getProperty("supports.video.capture");
				if ("true".equals(property))
					flag = true;
			}
			return flag;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Keeps one string in record 1 of store "47", adding it on the first save and overwriting it
	 * afterwards. The bytes use the platform default encoding, which loadStringRecord also decodes
	 * with. Any failure, a null value included, is swallowed, and the store is closed in every
	 * case.
	 */
	public static void saveStringRecord(String value) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("47", true);
			byte bytes[] = value.getBytes();
			if(recordStore.getNumRecords() == 0)
				recordStore.addRecord(bytes, 0, bytes.length);
			else
				recordStore.setRecord(1, bytes, 0, bytes.length);
		} catch (Exception e) {
		} finally {
			SettingsScreen.closeStore(recordStore);
		}
	}

	/**
	 * Opens without creating, so a missing store throws inside the try and gives null, as does an
	 * empty store.
	 */
	public static String loadStringRecord() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("47", false);
			if (recordStore.getNumRecords() != 0) {
				return new String(recordStore.getRecord(1));
			}
		} catch (Exception e) {
		} finally {
			SettingsScreen.closeStore(recordStore);
		}
		return null;
	}

	/**
	 * A url not starting with "http" is joined to SettingsScreen.defaultUrl before the parameter is
	 * inserted.
	 */
	public static String resolveUrl(String url, String paramValue) {
		if (!url.startsWith("http"))
			url = joinUrl(url, SettingsScreen.defaultUrl);
		if (paramValue != null)
			url = replacePlaceholder(url, paramValue);
		return url;
	}

	/**
	 * Joins with exactly one slash between the parts: base "x/" with "/y" or "y", and base "x"
	 * with "/y" or "y", all give "x/y". A suffix starting with "http" is returned as is.
	 */
	public static String joinUrl(String suffix, String baseUrl) {
		if (suffix.startsWith("http"))
			return suffix;
		if (baseUrl.endsWith("/")) {
			if (suffix.startsWith("/"))
				return baseUrl + suffix.substring(1, suffix.length());
			else
				return baseUrl + suffix;
		} else {
			if (suffix.startsWith("/"))
				return baseUrl + suffix;
			else
				return baseUrl + "/" + suffix;
		}
	}

	/**
	 * Replaces only the first "%s"; any later ones stay. A null paramValue, or a url without "%s",
	 * returns the url unchanged.
	 */
	public static String replacePlaceholder(String url, String paramValue) {
		if (paramValue != null) {
			int placeholderPos = url.indexOf("%s", 0);
			if (placeholderPos >= 0)
				return url.substring(0, placeholderPos) + paramValue
						+ url.substring(placeholderPos + 2, url.length());
		}
		return url;
	}

	/**
	 * Only spaces become %20; every other char is copied as is.
	 */
	public static String encodeSpaces(String url) {
		StringBuffer newurl = new StringBuffer();
		for (int i = 0; i < url.length(); i++) {
			char ch = url.charAt(i);
			switch (ch) {
			case ' ':
				newurl.append("%20");
				break;

			default:
				newurl.append(ch);
				break;
			}
		}
		return newurl.toString();
	}

	/**
	 * Reads chars until '\n' or end of stream, dropping '\r' anywhere in the line. It returns null
	 * only when the stream ends before any char is read, and "" for an empty line. As static
	 * synchronized, it takes the class lock that storeEntry and loadEntry also hold.
	 */
	private static synchronized String readLine(InputStreamReader reader) {
		StringBuffer buffer = new StringBuffer();
		int r = -1;
		int prev = 0;
		do
			try {
				prev = r;
				if ((r = reader.read()) == -1)
					break;
				char c = (char) r;
				if (c == '\n')
					break;
				if (c != '\r') {
					prev = r;
					buffer.append(c);
				}
			} catch (Exception e) {
				// r goes back to the last char read, so an error right after a lone '\r' still
				// yields "" rather than null. An error on the very first read leaves r at -1 and
				// gives null.
				r = prev;
				break;
			}
		while (true);
		if (buffer.length() != 0) {
			return buffer.toString();
		} else {
			if (r != -1)
				return "";
			else
				return null;
		}
	}

	/**
	 * Each instance starts its own worker thread running run, which loops forever on this
	 * instance's queue. The thread starts before the constructor returns.
	 */
	public RoshanUtils() {
		new Thread(this).start();
	}

	/**
	 * Deletes the record store named by each value in SettingsScreen.imageCache, ignoring
	 * failures, then empties the map and rewrites the index through saveEntries, which leaves
	 * store "40" empty. saveEntries takes the same lock again, which Java's reentrant monitors
	 * allow. Always returns true.
	 */
	public static boolean clearAllRecords() {
		synchronized (SettingsScreen.imageCache) {
			Enumeration keys = SettingsScreen.imageCache.keys();
			do {
				if (keys.hasMoreElements() == false)
					break;
				Object key = keys.nextElement();
				try {
					RecordStore.deleteRecordStore(SettingsScreen.imageCache.get(key)
							.toString());
				} catch (Exception e) {
				}
			} while (true);
			SettingsScreen.imageCache.clear();
			saveEntries();
		}
		return true;
	}

	/**
	 * Worker loop: it takes one queued item at a time, oldest first. BuddyInfo items go
	 * to BuddyList.updateBuddy, and ChatSession items pass fields 1 and 2 to saveStats. An empty queue
	 * blocks in wait() until enqueue notifies, and the loop pauses 200 ms after each pass.
	 */
	public void run() {
		// After a wait, item is still null, so that pass only sleeps and the new item is taken on
		// the next pass. Items of any other type are dropped.
		do {
			Object item = null;
			synchronized (queue) {
				// The item is removed while the lock is held but processed after it is released,
				// so enqueue never waits on item processing.
				if (queue.size() > 0) {
					item = queue.elementAt(0);
					queue.removeElementAt(0);
				} else {
					try {
						queue.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (item != null) {
				if (item instanceof BuddyInfo) {
					BuddyList.updateBuddy((BuddyInfo) item);
				} else if (item instanceof ChatSession) {
					SettingsScreen.saveStats(((ChatSession) item).getInt((short) 1), ((ChatSession) item).getEntryTimestamp((short) 2));
				}
			}
			try {
				Thread.sleep(200L);
			} catch (Exception e) {
			}
		} while (true);
	}

	/**
	 * Rewrites store "40" as an index of SettingsScreen.imageCache. The old store is deleted
	 * first, with any error from a missing store ignored. Then each entry gets one record holding
	 * the key and the value's toString, both written with writeUTF. A failure part way through
	 * leaves only the records written so far.
	 */
	public static void saveEntries() {
		synchronized (SettingsScreen.imageCache) {
			RecordStore recordStore = null;
			try {
				RecordStore.deleteRecordStore("40");
			} catch (Exception e) {
			}
			try {
				recordStore = RecordStore.openRecordStore("40", true);
				Enumeration keys = SettingsScreen.imageCache.keys();
				do {
					if (keys.hasMoreElements() == false)
						break;
					Object currentKey = keys.nextElement();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream daos = new DataOutputStream(baos);
					daos.writeUTF(currentKey.toString());
					daos.writeUTF(SettingsScreen.imageCache.get(currentKey).toString());
					daos.flush();
					daos.close();
					byte bytes[] = baos.toByteArray();
					recordStore.addRecord(bytes, 0, bytes.length);
				} while (true);
			} catch (Exception e) {				
			} finally {
				SettingsScreen.closeStore(recordStore);
			}
		}
	}

	/**
	 * Serialises one entry into record 1 of store "e" plus url for type 0, or "e" plus name
	 * otherwise, replacing any earlier record. The layout is int kind, UTF name, UTF id, then for
	 * kinds 1 to 4 UTF text, an int byte count and the raw imageBytes, which loadEntry reads back
	 * in the same order.
	 */
	public static synchronized boolean storeEntry(int type, String name, String url, String mimeType, byte imageBytes[]) {

		ByteArrayOutputStream baos = null;
		DataOutputStream daos = null;
		RecordStore recordStore = null;
		boolean retval = false;
		try {
			Image image = null;
			Image[] imageArray = null;
			// Types 0 to 2 decode as a single image, type 3 as an image array and type 4 through
			// decodeImageWithStream. Any other type leaves both image fields null.
			switch (type) {
			case 0:
			case 1:
			case 2:
				image = Image.createImage(imageBytes, 0, imageBytes.length);
				break;

			case 3:
				imageArray = SettingsScreen.decodeImageArray(imageBytes);
				break;

			case 4:
				image = (Image) SettingsScreen.decodeImageWithStream(imageBytes)[0];
				break;

			default:
				break;
			}
			ChatItem entry = new ChatItem(type, name, url, mimeType, image,
					imageArray, imageBytes);
			baos = new ByteArrayOutputStream();
			daos = new DataOutputStream(baos);
			// The byte count written is imageBytes.length. A kind outside 0 to 4 writes nothing,
			// so an empty record is stored.
			switch (entry.kind) {
			case 0:
				daos.writeInt(entry.kind);
				daos.writeUTF(entry.name);
				daos.writeUTF(entry.id);
				break;

			case 1:
			case 2:
			case 3:
			case 4:
				daos.writeInt(entry.kind);
				daos.writeUTF(entry.name);
				daos.writeUTF(entry.id);
				daos.writeUTF(entry.text);
				daos.writeInt(imageBytes.length);
				daos.write(imageBytes);
				break;
			}
			daos.flush();
			byte bytes[] = baos.toByteArray();
			if (type == 0)
				recordStore = RecordStore.openRecordStore("e"
						+ url, true);
			else
				recordStore = RecordStore.openRecordStore("e"
						+ name, true);
			if (recordStore.getNumRecords() != 0){
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}else{
				recordStore.addRecord(bytes, 0, bytes.length);
			}
			retval = true;
		} catch (RecordStoreFullException e) {
		} catch (Exception e) {
			// only a full record store is reported as a failure
			retval = true;
		} finally {
			try {
				if (baos != null)
					baos.close();
			} catch (Exception e) {
			}
			try {
				if (daos != null)
					daos.close();
			} catch (Exception e) {
			}
			SettingsScreen.closeStore(recordStore);
		}
		return retval;
	}

	/**
	 * Reads the layout that storeEntry writes; type 0 stores are keyed by url, so entryName must
	 * be that url. A missing store, since it is opened without creating, or any read or decode
	 * failure returns null.
	 */
	public static synchronized ChatItem loadEntry(String entryName) {
		RecordStore recordStore = null;
		ByteArrayInputStream bais = null;
		DataInputStream dais = null;
		try {
			recordStore = RecordStore.openRecordStore("e"
					+ entryName, false);
			bais = new ByteArrayInputStream(recordStore.getRecord(1));
			dais = new DataInputStream(bais);
			ChatItem entry = new ChatItem();
			int type = dais.readInt();
			// Type 0 records carry no image bytes, so no image is set. Types 1 and 2 decode one
			// image, 3 a frame array, and 4 an image plus its raw bytes in data. An unknown type
			// returns a ChatItem with no fields read.
			switch (type) {
			case 0:
				entry.kind = type;
				entry.name = dais.readUTF();
				entry.id = dais.readUTF();
				break;

			case 1:
			case 2:
				entry.kind = type;
				entry.name = dais.readUTF();
				entry.id = dais.readUTF();
				entry.text = dais.readUTF();
				int dataSize = dais.readInt();
				byte bytes[] = new byte[dataSize];
				dais.read(bytes, 0, dataSize);
				entry.image = Image.createImage(bytes, 0, bytes.length);
				break;

			case 3:
				entry.kind = type;
				entry.name = dais.readUTF();
				entry.id = dais.readUTF();
				entry.text = dais.readUTF();
				int dataSize2 = dais.readInt();
				byte bytes2[] = new byte[dataSize2];
				dais.read(bytes2, 0, dataSize2);
				entry.frames = SettingsScreen.decodeImageArray(bytes2);
				break;

			case 4:
				entry.kind = type;
				entry.name = dais.readUTF();
				entry.id = dais.readUTF();
				entry.text = dais.readUTF();
				int dataSize3 = dais.readInt();
				byte bytes3[] = new byte[dataSize3];
				dais.read(bytes3, 0, dataSize3);
				entry.image = (Image) SettingsScreen.decodeImageWithStream(bytes3)[0];
				entry.data = bytes3;
				break;
			}
			return entry;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (bais != null)
					bais.close();
			} catch (Exception e) {
			}
			try {
				if (dais != null)
					dais.close();
			} catch (Exception e) {
			}
			SettingsScreen.closeStore(recordStore);
		}
	}
}
