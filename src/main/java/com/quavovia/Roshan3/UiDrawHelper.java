/*
 * Collects static drawing, text, URL and record-store helpers, plus one background worker. The
 * drawing methods take colors from getStoredInt and images from loadCachedImage, both backed by
 * SettingsScreen.theme, and keep some decoded images in static fields until clearCaches drops
 * them. The text helpers measure with the current Graphics or Font to fit, truncate and wrap
 * strings, while readTaggedLines and parseAttributes break a stream into text runs and tags, then
 * a tag into attributes. Constructing an instance starts a thread that drains objects handed to
 * enqueue. The cache-entry methods write and read one record per store with a layout whose field
 * order saveCachedEntry and loadCachedEntry must keep in step.
 */
package com.quavovia.Roshan3;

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

public final class UiDrawHelper implements Runnable
{
    /**
     * Scan position that parseAttributes sets while it walks a string. Being static, it is shared
     * by every call.
     */
    private static int lastIndex = -1;
	/**
	 * Icon sheet for drawRegionIcon, loaded lazily from theme entry 129 on first use and released
	 * by clearCaches.
	 */
	private static Image regionSheet;
	/**
	 * Per-id caches that loadCachedImage fills. A null field means the image is decoded again on
	 * the next request.
	 */
	private static Image image131;
	private static Image buttonBackgroundImage;
	private static Image image74;
	private static Image image132;
	private static Image gridDotImage;
	private static Image tileStripImage;

	/**
	 * Hand-off queue between enqueue and run. It is also the monitor that both methods lock and
	 * that enqueue notifies and run waits on.
	 */
	private Vector pendingQueue = new Vector();

	public static void drawUpArrow(Graphics g, int x, int y)
	{
	    drawRegionIcon(g, 68, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawDownArrow(Graphics g, int x, int y)
	{
	    drawRegionIcon(g, 69, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawCheckIcon(Graphics g, int x, int y)
	{
	    drawRegionIcon(g, 59, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawCheckbox(Graphics g, boolean selected, int x, int y)
	{
	    // Cells 60 and 61 of the icon sheet are the unchecked and checked boxes. drawRadio uses 62
	    // and 63 in the same way.
	    drawRegionIcon(g, selected ? 61 : 60, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawRadio(Graphics g, boolean selected, int x, int y)
	{
	    drawRegionIcon(g, selected ? 63 : 62, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawDotGrid(Graphics g, int x, int y, int width, int height)
	{
	    int col = 0;
	    int row = 0;
	    // Tiles image 130 on a 6-pixel pitch. Column index col is compared before it is
	    // incremented, so one dot past width is still drawn. For example, width 12 gives dots at
	    // x, x+6, x+12 and x+18.
	    Image dotImage = loadCachedImage(130);
	    for(int i = -1; ++i < 100;)
	    {
	        g.drawImage(dotImage, col * 6 + x, row * 6 + y, Graphics.TOP | Graphics.LEFT);
	        if(col++ * 6 > width)
	        {
	            ++row;
	            col = 0;
	            // Resetting i restarts the 100-dot cap for each row, so the cap limits dots per
	            // row, not the total.
	            i = -1;
	        }
	        // Stops once the next row would start below height. For example, height 6 draws rows 0
	        // and 1 and stops at row 2, since 12 > 6.
	        if(row * 6 > height) break;
	    }
	}

	public static void drawTiledStrip(Graphics g, int x, int y, int width, int height, int position)
	{
	    int col = 0;
	    int row = 0;
	    // Tiles fill an 8-pixel-high band, and the clip cuts off anything past it. The clip is not
	    // restored before returning.
	    g.setClip(x, y, width, 8);
	    Image stripImage = loadCachedImage(133);
	    for (int i = -1; ++i < 1000;)
	    {
	        g.drawImage(stripImage, (col) * stripImage.getWidth() + x, row * stripImage.getHeight() + y, Graphics.TOP | Graphics.LEFT);
	        if ((col++) * stripImage.getWidth() > width)
	        {
	            row++;
	            col = 0;
	            i = -1;
	        }
	        if (row * stripImage.getHeight() > 8) break;
	    }

	    // The 12-pixel icon is centered by offsetting half the width by 6. Position 1 raises it 4
	    // pixels, and any other position draws no icon.
	    switch (position)
	    {
	        case 0:
	            drawRegionIcon(g, 70, x + width/2 - 6, y, Graphics.TOP | Graphics.LEFT);
	            break;
	        case 1:
	            drawRegionIcon(g, 71, x + width/2 - 6, y - 4, Graphics.TOP | Graphics.LEFT);
	            break;
	    }
	}

	public static void drawFramedBox(Graphics g, int x, int y, int parentPadding, int width, int height, Image image, int backgroundColor, boolean tiled)
	{
	    // Fills the whole rectangle with border color 124, then fills an inner rectangle inset by
	    // 2 pixels with backgroundColor. The border is drawn from x 0 across width, and the clip
	    // is left on the inner area.
	    g.setClip(0, y, width, height);
	    g.setColor(getStoredInt(124));
	    g.fillRect(0, y, width, height);

	    g.setClip(2, y + 2, width - 4, height - 4);
	    g.setColor(backgroundColor);
	    g.fillRect(2, y + 2, width - 4, height - 4);

	    // Border pixels
	    g.setColor(getStoredInt(124));
	    // Repaints the four corner pixels of the inner area in the border color to round it. With
	    // width 100 and height 20, these are (2,y+2), (2,y+17), (97,y+2) and (97,y+17).
	    g.drawLine(2, y + 2, 2, y + 2);
	    g.drawLine(2, y + height - 4 + 1, 2, y + height - 4 + 1);
	    g.drawLine(width - 4 + 1, y + 2, width - 4 + 1, y + 2);
	    g.drawLine(width - 4 + 1, y + height - 4 + 1, width - 4 + 1, y + height - 4 + 1);
	}

	public static void drawButtonBackground(Graphics g, int x, int y, int parentPadding, int width, int height, boolean selected, boolean disabled)
	{
        Image inactiveImageBackground = null;

	    // A background image is used only in the normal state, that is neither selected nor
	    // disabled.
	    if (!selected && !disabled)
	        inactiveImageBackground = loadCachedImage(126);

        g.setClip(0, y, width, height);
        g.setColor(getStoredInt(124));
        g.fillRect(0, y, width, height);

        g.setClip(2, y + 2, width - 4, height - 4);

        // Fill color is stored color 43 when disabled, white when selected, and stored color 123
        // otherwise.
        if (!disabled)
        {
            if (!selected)
                g.setColor(getStoredInt(123));
            else
                g.setColor(0xFFFFFF);
        }
        else
        {
            g.setColor(getStoredInt(43));
        }
        g.fillRect(2, y + 2, width - 4, height - 4);

        int tileBackground = getStoredInt(127);
        int backgroundAnchor = getStoredInt(128);
        if (inactiveImageBackground != null)
        {
            // A non-zero theme value 127 tiles the image over the inner area. Otherwise theme
            // value 128 gives the anchor for one placement.
            if (tileBackground != 0)
            {
                try
                {
                    int col = 0;
                    int row = 0;
                    for (int i = -1; ++i < 500;)
                    {
                        g.drawImage(inactiveImageBackground, 2 + (col) * inactiveImageBackground.getWidth(), y + 2 + row * inactiveImageBackground.getHeight(), Graphics.TOP | Graphics.LEFT);

                        // Same tiling pattern as drawDotGrid, stepping by the image size. Tiles
                        // that run past the 2-pixel-inset area are cut by the clip set above.
                        if ((col++) * inactiveImageBackground.getWidth() > width - 4)
                        {
                            row++;
                            col = 0;
                            i = -1;
                        }
                        if (row * inactiveImageBackground.getHeight() > height - 4) break;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // The image is placed flush against one inner corner chosen by the anchor value.
                // Anchor values other than these four corners draw no image.
                switch (backgroundAnchor)
                {
                    case Graphics.TOP | Graphics.LEFT:
                        g.drawImage(inactiveImageBackground, 2, y + 2, backgroundAnchor);
                        break;
                    case Graphics.TOP | Graphics.RIGHT:
                        g.drawImage(inactiveImageBackground, width - 2, y + 2, backgroundAnchor);
                        break;
                    case Graphics.BOTTOM | Graphics.LEFT:
                        g.drawImage(inactiveImageBackground, 2, y + height - 2, backgroundAnchor);
                        break;
                    case Graphics.BOTTOM | Graphics.RIGHT:
                        g.drawImage(inactiveImageBackground, width - 2, y + height - 2, backgroundAnchor);
                        break;
                }
            }
        }
	}

    /**
     * Redraws only the four rounded-corner pixels that drawFramedBox paints, leaving the fill and
     * the clip unchanged.
     */
    public static void drawFrameCorners(Graphics g, int x, int y, int parentPadding, int width, int height)
	{
	    // Border pixels
	    g.setColor(getStoredInt(124));
	    g.drawLine(2, y + 2, 2, y + 2);
	    g.drawLine(2, y + height - 4 + 1, 2, y + height - 4 + 1);
	    g.drawLine(width - 4 + 1, y + 2, width - 4 + 1, y + 2);
	    g.drawLine(width - 4 + 1, y + height - 4 + 1, width - 4 + 1, y + height - 4 + 1);
	}


    /**
     * Draws two nested outlines in stored color 51, inset by 1 and 2 pixels, then repaints the top
     * edge of the outer outline in color 50. Parameters come as left, right, top, bottom, not as
     * x, y, width, height.
     */
    public static void drawBorderRect(Graphics g, int left, int right, int top, int bottom)
    {
        g.setColor(getStoredInt(51));
        g.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
        g.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
        g.setColor(getStoredInt(50));
        g.drawLine(left + 1, top + 1, right - 1, top + 1);
    }

    /**
     * Each edge stops one pixel short of the corners, so the four corner pixels stay unpainted.
     * The top and left edges take topLeftColor, the bottom and right edges bottomRightColor.
     */
    public static void drawBevel(Graphics g, int left, int right, int top, int bottom, int topLeftColor, int bottomRightColor)
    {
        g.setColor(topLeftColor);
        g.drawLine(left, bottom - 1, left, top + 1);
        g.drawLine(left + 1, top, right - 1, top);

        g.setColor(bottomRightColor);
        g.drawLine(right, top + 1, right, bottom - 1);
        g.drawLine(right - 1, bottom, left + 1, bottom);
    }

    public static void drawFilledBevel(Graphics g, int left, int right, int top, int bottom, int fillColor, int topLeftColor, int bottomRightColor)
    {
        g.setColor(fillColor);
        // The fill covers rows top+1 through bottom-1 and columns left through right-1. The bevel
        // lines are then drawn over its edges.
        g.fillRect(left, top + 1, right - left, bottom - top - 1);
        drawBevel(g, left, right, top, bottom, topLeftColor, bottomRightColor);
    }

    public static int colorForCode(int code)
    {
        switch(code)
        {
        case 0:
            return 0x086834;
        case 1:
            return 0x406AC0;
        case 3:
            return 0xFF7300;
        case 4:
            return 0xFCC504;
        case 5:
            return 0x993300;
        case 6:
            return 0x000000;
        case 7:
            return 0x9F9F9F;
        }
        // Any code not listed, including 2 and negative values, falls back to 0xFF0000.
        return 0xFF0000;
    }

    /**
     * Drops every cached image, including the icon sheet, so the next draw decodes it again from
     * SettingsScreen.theme.
     */
    public static void clearCaches()
    {
        regionSheet = null;

        image131 = null;
        buttonBackgroundImage = null;
        image74 = null;
        image132 = null;

        gridDotImage = null;
        tileStripImage = null;
    }

    public static void drawRegionIcon(Graphics g, int index, int x, int y, int anchor)
    {
        if (regionSheet == null)
            regionSheet = loadCachedImage(129);

        // The sheet is a grid of 12x12 cells with four cells per column. index/4 picks the column
        // and index%4 the row, so index 69 reads from x 204, y 12.
        g.drawRegion(regionSheet, (index/4)*12, (index%4)*12, 12, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static Image loadCachedImage(int imageResId)
    {
       // Returns null whenever the theme has no entry for the id, before any cache is checked.
       if (SettingsScreen.theme.get((short) imageResId) == null) return null;

        switch (imageResId)
        {
            case 130:
                if (gridDotImage != null) return gridDotImage;
                break;
            case 133:
                if (tileStripImage != null) return tileStripImage;
                break;
            case 126:
                if (buttonBackgroundImage != null) return buttonBackgroundImage;
                break;
            case 74:
                if (image74 != null) return image74;
                break;
            case 132:
                if (image132 != null) return image132;
                break;
            case 131:
                if (image131 != null) return image131;
                break;
        }

        byte[] data = SettingsScreen.theme.getEntryBytes((short) imageResId);

        Image image;
        try
        {
            // A failed decode yields null. For a cached id that null is also stored, so decoding
            // is tried again on the next call.
            image = Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {
            image = null;
        }

        // Only these six ids are kept in static fields. Any other id is decoded afresh on every
        // call.
        switch (imageResId)
        {
            case 130:
                return gridDotImage = image;
            case 133:
                return tileStripImage = image;
            case 126:
                return buttonBackgroundImage = image;
            case 74:
                return image74 = image;
            case 132:
                return image132 = image;
            case 131:
                return image131 = image;
            default:
                return image;
        }
    }

	/**
	 * Builds steps colors from colorBottom toward colorTop, returning null when colorBottom is -1
	 * or steps is 0.
	 */
	public static final int[] gradientColors(int colorBottom, int colorTop, int steps)
	{
		int[] gColors = new int[steps];

	    if (colorBottom == -1 || steps == 0) return null;

		if (steps == 1)
		{
		    gColors[0] = colorBottom;
		    return gColors;
		}

		// Each channel is held in 8.8 fixed point, the value shifted left by 8, so small per-step
		// increments keep their fraction.
		int a1 = (colorBottom >>> 24) << 8;
		int r1 = (colorBottom >>> 16 & 0xFF) << 8;
		int g1 = (colorBottom >>>  8 & 0xFF) << 8;
		int b1 = (colorBottom & 0xFF) << 8;

		// Per-step increment for each channel. For example, blue going from 0x00 to 0xFF in 3
		// steps gives (0xFF00 - 0) / 2 = 0x7F80.
		int a2 = (((colorTop >>> 24) << 8) - a1) / (steps - 1);
		int r2 = (((colorTop >>> 16 & 0xFF) << 8) - r1) / (steps - 1);
		int g2 = (((colorTop >>>  8 & 0xFF) << 8) - g1) / (steps - 1);
		int b2 = (((colorTop & 0xFF) << 8) - b1) / (steps - 1);

		gColors[0] = colorBottom;

		for (int i = 1; i < steps; i++)
		{
			a1 += a2;
			r1 += r2;
			g1 += g2;
			b1 += b2;

			// Shifts each channel back into place and drops the fraction. With the blue example
			// above, step 1 gives 0x7F and step 2 gives 0xFF.
			gColors[i] = (a1 << 16) & 0xFF000000 | (r1 << 8) & 0x00FF0000 | g1 & 0x0000FF00 | b1 >>> 0x8;
		}

		return gColors;
   	}

	public final static int charsFitWidth(final String str, final int width, final Graphics g)
	{
		// Returns the number of leading characters of str that fit in width with the Graphics
		// font, or -1 for a null string.
		if (str == null) return -1;

		final int strWidth = g.getFont().stringWidth(str);

		if (strWidth <= width) return str.length();

		// Since strWidth exceeds width here, the integer division gives 0 for any non-negative
		// width, so the search starts from the empty prefix.
		int startLen = (width / strWidth) * str.length();

		if (g.getFont().stringWidth(str.substring(0, startLen)) <= width)
		{
			int len = startLen + 1;

			while (g.getFont().stringWidth(str.substring(0, len)) <= width) len++;

			return len - 1;
		}
		else
		{
			int len = startLen - 1;

			while (g.getFont().stringWidth(str.substring(0, len)) <= width) len--;

			return len + 1;
		}
	}

	public final static String truncateWithEllipsis(final String str, final int width,final Graphics g)
	{
		if (str == null) return null;

		int strWidth = g.getFont().stringWidth(str);

		if (strWidth > width)
		{
		    // Width reserved for the "..." suffix, which is larger for bold fonts.
		    final int plainPad = SettingsScreen.smallEllipsisWidth;
		    final int boldPad = SettingsScreen.ellipsisWidth;
			int padding = (g.getFont().getStyle() == Font.STYLE_BOLD) ? boldPad : plainPad;
			// First guess is proportional to the width left after the suffix. For 20 characters
			// 100 pixels wide, width 50 and padding 10, the guess is 40*20/100 = 8 characters.
			int len = (width - padding) *  str.length() / strWidth;
			int orgLen = str.length();
			// When the guess overflows, the code steps down to a prefix that fits. Otherwise it
			// steps up to the first prefix that overflows and keeps the one before it.
			if (g.getFont().stringWidth(str.substring(0, len))+padding > width)
			{
				len--;
				while ( len > 0 && g.getFont().stringWidth(str.substring(0, len))+padding > width )
				{
					len--;
				}
				// len is the first prefix that fits, or 0 when none does.
				return str.substring(0, Math.max(len, 0)).concat("...");
			}
			else
			{
				len++;
				while (len <= orgLen)
				{
					if (g.getFont().stringWidth(str.substring(0, len))+padding > width)
					{
						return str.substring(0, len-1).concat("...");
					}
					len++;
				}
				return str.substring(0, orgLen).concat("...");
			}
		}
		return str;
	}

	 /**
	  * Splits str on each occurrence of splitter. Adjacent splitters produce empty strings, and a
	  * string without the splitter returns a one-element array holding str.
	  */
	 public static String[] splitString(String str, String splitter)
	 {
		 int start = 0;
		 int end;
		 Vector stringVector = new Vector();

		 end = str.indexOf(splitter);
		 while (end < str.length() && end != -1)
		 {
			 stringVector.addElement(str.substring(start, end));
			 start = end + splitter.length();
			 end = str.indexOf(splitter, start);
		 }
		 // The text after the last splitter. An empty trailing piece is still added, so "a,b,"
		 // gives three elements.
		 stringVector.addElement(str.substring(start));

		 String[] strArray = new String[stringVector.size()];
		 stringVector.copyInto(strArray);
		 return (strArray);
	 }

	 /**
	  * Breaks pText into lines no wider than screenWidth. A newline ends a line early when the
	  * text before it fits, and a non-empty pDelimiter moves each break back to just after the
	  * last delimiter character.
	  */
	 public static Vector wrapText(String pText, Font pFont, int screenWidth, String pDelimiter, int pElementWidth)
	 {
		 Vector vLines = new Vector();
		 String vUpdatedText = pText;
		 int vDynamicLength = 1;
		 try
		 {
			 while (!vUpdatedText.equals(""))
			 {
				 int vEncounteredStopChar = -1;
				 if (vLines.size() == 0)
				 {
				 }
				 else
				 {

				 }

				 // Check and break the line if this comes
				 if ((vEncounteredStopChar = vUpdatedText.indexOf("\n")) > 0)
				 {
					 if (pFont.stringWidth(vUpdatedText.substring(0, vEncounteredStopChar)) > screenWidth)
					 {
						 vEncounteredStopChar = -1;
					 }
				 }
				 if (vEncounteredStopChar == -1)
				 {
					 // /////////////////////////////////////
					 // Get the maximum that can be displayed
					 // For this increase text length
					 if (vDynamicLength <= vUpdatedText.length())
					 {
						 int vLenChange = 1;
						 if (pFont.stringWidth(vUpdatedText.substring(0, vDynamicLength)) <= screenWidth)
						 {
							 vLenChange = 1;
						 }
						 else
						 {
							 vLenChange = -1;
						 }
						 if (vDynamicLength < vUpdatedText.length())
						 {
							 do
							 {
								 // Stops at the length where this prefix fits and one more
								 // character would not. If that boundary is never met, the loop
								 // runs until the whole text is taken.
								 if (pFont.stringWidth(vUpdatedText.substring(0, vDynamicLength)) <= screenWidth
										 && pFont.stringWidth(vUpdatedText.substring(0, vDynamicLength + 1)) > screenWidth)
								 {
									 break;
								 }

								 vDynamicLength += vLenChange;
							 } while (vDynamicLength != vUpdatedText.length());
						 }
					 }
					 else
					 {
						 vDynamicLength = vUpdatedText.length();
					 }

					 if (!pDelimiter.equals(""))
					 {
						 vDynamicLength = vEncounteredStopChar = backOnStopChar(vUpdatedText, pDelimiter, vDynamicLength);
					 }
				 }
				 else
				 {
					 vDynamicLength = vEncounteredStopChar;
				 }
				 // ///////////
				 // Split Text
				 vLines.addElement(vUpdatedText.substring(0, vDynamicLength));
				 if (vDynamicLength != vUpdatedText.length())
				 {
					 vUpdatedText = vUpdatedText.substring(vDynamicLength);
					 // Removes the newline that ended this line, so it does not start the next
					 // one.
					 if (vUpdatedText.substring(0, 1).equals("\n"))
						 vUpdatedText = vUpdatedText.substring(1);

				 }
				 else
				 {
					 vUpdatedText = "";
				 }

			 }
		 }
		 // catching all the exceptions that can happen in the paragraph parsing
		 // and return whatever we wrapped.
		 catch (Exception e)
		 {
		 }
		 return vLines;
	 }

	 /**
	  * Scans back from pLen for the last character of pText that appears in pDelimiter and returns
	  * the index just after it. For "hello world" with pLen 8 and delimiter " ", it returns 6,
	  * giving "hello ". If no delimiter is found, or the text is no longer than pLen, pLen is
	  * returned.
	  */
	 private static int backOnStopChar(String pText, String pDelimiter, int pLen)
	 {
		 if (pText.length() > pLen)
		 {
			 int vStopCharEncountered = pLen;
			 do
			 {
				 if (pDelimiter.indexOf(pText.substring(vStopCharEncountered - 1, vStopCharEncountered)) != -1)
					 return vStopCharEncountered;
				 vStopCharEncountered--;
			 } while (vStopCharEncountered != 0);
			 return pLen;
		 }
		 else
			 return pLen;
	 }

		public static String replaceAll(String sourceString, String pattern, String replacement)
		{
			// Replaces every occurrence of a substring within the given string.

			String workingString = sourceString;
			String result = "";

			if (workingString == null)
			{
				return sourceString;
			}

			int index = -1;
			index = workingString.indexOf(pattern);

			// Each match cuts the text before it into result along with the replacement, and the
			// search continues on what remains, so replaced text is never searched again.
			while (index != -1)
			{
				String leftSide = workingString.substring(0, index);
				workingString = workingString.substring(index + pattern.length());
				result += leftSide + replacement;

				index = workingString.indexOf(pattern);
			}

			result += workingString;
			return result;
		}

		/**
		 * Reads the stream line by line and returns text runs and tags as separate elements. For
		 * "a<b>c" the elements are "a", "<b>" and "c". Text and tags that span lines are joined
		 * with a single space.
		 */
		public static Vector readTaggedLines(InputStreamReader netStreamReader)
		{
			String line = "";
			Vector linesVector = new Vector();
			String wholeLine = "";

			while (true)
			{
				line = readLine(netStreamReader);

				if (line == null) break;

				line = line.trim();

				if (line.length() == 0) continue;

				if (wholeLine.length() > 0)
				{
					wholeLine += " ";
				}

				// Alternately cuts off the text before a "<" and the tag up to a ">". A tag still
				// open at the end of the line stays in wholeLine and is completed on a later line.
				while (true)
				{
					int endIndex = line.indexOf("<");

					if (endIndex != -1)
					{
						String tempStr = wholeLine + line.substring(0, endIndex);

						if (tempStr.length() > 0)
						{
							linesVector.addElement(tempStr);
						}

						wholeLine = "<";
						line = line.substring(endIndex + 1);
					}

					endIndex = line.indexOf(">");

					if (endIndex != -1)
					{
						String tempStr = wholeLine + line.substring(0, endIndex + 1);

						if (tempStr.length() > 0)
						{
							linesVector.addElement(tempStr);
						}

						wholeLine = "";
						line = line.substring(endIndex + 1);
					}

					if (line.indexOf("<") == -1 && line.indexOf(">") == -1) break;
				}

				wholeLine += line;
			}

			if (wholeLine.length() > 0)
			{
				linesVector.addElement(wholeLine);
			}

			return linesVector;
		}

		/**
		 * Splits one tag into space-separated words and joins words while double quotes are
		 * unbalanced. For example, <font color="dark red" size=2> yields "font", color="dark red"
		 * and "size=2".
		 */
		public static Vector parseAttributes(String item)
		{
			int quotes = 0;
			int count = 1;
			String value;
			Vector vParameter = new Vector(1);

			// Turns "a= b" into "a=b" so the value stays in the same word as its name.
			item = replaceAll(item, "= ", "=");

			String buf = item;

			buf = replaceAll(buf, "<", "");
			buf = replaceAll(buf, "/>", ">");
			buf = replaceAll(buf, ">", "");

			String whole = "";

			while (true)
			{
				int index;
				int index_start = 1;
				// Each outer pass rescans from the start and stops at the count-th word. lastIndex
				// is left just before that word so the substring can be cut.
				if (count > 1)
				{
					index_start = count - 1;
					index = lastIndex;
				}
				else
				{
					index = -1;
				}

				while (true)
				{
					lastIndex = index;

					index = buf.indexOf(' ', lastIndex + 1);

					if (count == index_start)
					{
						if (index == -1)
						{
							value = buf.substring(lastIndex + 1, buf.length());
							break;
						}
						else
						{
							value = buf.substring(lastIndex + 1, index);
							break;
						}
					}
					else
					{
						if (index == -1)
						{
							value = null;
							break;
						}
						++index_start;
					}
				}

				if (value == null) break;

				int counterDoubleQuotes = 0;
				int quoteIndex = 0;

				do
				{
					quoteIndex = value.indexOf("\"", quoteIndex);

					if (quoteIndex == -1) break;

					quoteIndex++;
					counterDoubleQuotes++;

				} while (quoteIndex != value.length());

				quotes += counterDoubleQuotes;

				if (whole.length() > 0)
				{
					whole += " " + value;
				}
				else
				{
					whole = value;
				}

				// An element is added only once the running quote count is even. Words after an
				// unclosed quote are never added.
				if ((quotes % 2) == 0)
				{
					vParameter.addElement(whole);
					whole = "";
				}

				++count;
			}

			return vParameter;
		}

		/**
		 * Formats a 12-hour time with zero-padded minutes. For example, 13:05 becomes "1:05 PM",
		 * and hour 0 shows as 12.
		 */
		public static String formatTime(Calendar c) {
		    int hr = c.get(Calendar.HOUR);
		    int min = c.get(Calendar.MINUTE);
		    if (hr == 0) hr = 12;

		    StringBuffer buf = new StringBuffer();
		    buf.append(hr).append(":");
		    if (min < 10)
		        buf.append("0").append(min);
		    else
		        buf.append("").append(min);

		    int ap = c.get(Calendar.AM_PM);
		    buf.append(" ").append((ap == Calendar.AM) ? "AM" : "PM");
		    return buf.toString();
		}

		/**
		 * Returns the directory part of a URL, ending in "/". Any URL whose first 43 characters
		 * differ from SettingsScreen.defaultUrl is replaced by that default.
		 */
		public static String baseUrl(String theUrl) {
		    if (theUrl == null) return "";
		    boolean isHttps = false;
		    if (theUrl.startsWith("http://")) {
		        theUrl = theUrl.substring(7);
		    } else if (theUrl.startsWith("https://")) {
		        isHttps = true;
		        theUrl = theUrl.substring(8);
		    }
		    if (theUrl.length() == 0) return "";

		    String u = "";
		    int lastSlash = theUrl.lastIndexOf('/');
		    if (lastSlash == -1) {
		        u = theUrl + "/";
		    } else {
		        u = theUrl.substring(0, lastSlash + 1);
		    }
		    if (isHttps) {
		        u = "https://" + u;
		    } else {
		        u = "http://" + u;
		    }

		    // Don't allow urls that don't match default server
		    if (!u.regionMatches(false, 0, SettingsScreen.defaultUrl, 0, 43)) {
		        return SettingsScreen.defaultUrl;
		    }

		    return u;
		}

		/**
		 * Accepts the listed color names in any case, or hex with an optional "#" or "0x" prefix,
		 * so "#FF8800" gives 0xFF8800. null gives white, and text that is not hex makes
		 * Integer.parseInt throw NumberFormatException.
		 */
		public static int parseColor(String colorStr)
		{
			if (colorStr != null)
			{
				colorStr = colorStr.toLowerCase();

				if (colorStr.equals("black"))
					return 0x000000;
				else if (colorStr.equals("blue"))
					return 0x0000FF;
				else if (colorStr.equals("cyan"))
					return 0x00FFFF;
				else if (colorStr.equals("gray") || colorStr.equals("grey"))
					return 0x808080;
				else if (colorStr.equals("green"))
					return 0x00FF00;
				else if (colorStr.equals("magenta"))
					return 0xFF00FF;
				else if (colorStr.equals("red"))
					return 0xFF0000;
				else if (colorStr.equals("white"))
					return 0xFFFFFF;
				else if (colorStr.equals("yellow"))
					return 0xFFFF00;
				else
				{
					if (colorStr.startsWith("#") && colorStr.length() > 1)
					{
						colorStr = colorStr.substring(1);
					}

					if (colorStr.startsWith("0x") && colorStr.length() > 2)
					{
						colorStr = colorStr.substring(2);
					}

					return Integer.parseInt(colorStr, 16);
				}
			}

			return 0xFFFFFF;
		}

		 /**
		  * Appends to the queue and wakes the worker thread started by the constructor.
		  */
		 public boolean enqueue(Object entry)
		 {
		     synchronized (pendingQueue) {
		         pendingQueue.addElement(entry);
		     	 pendingQueue.notify();
		     }
		     return true;
		 }

	     public void run()
	     {
	         Object item;
	         for (;;) {
	             item = null;
	             synchronized (pendingQueue) {
	                 // Takes the oldest item. When the queue is empty the thread waits, then finds
	                 // no item on that pass and sleeps before checking again.
	                 if (pendingQueue.size() > 0) {
	                     item = pendingQueue.elementAt(0);
	                     pendingQueue.removeElementAt(0);
	                 } else {
	                	 try
	                	 {
	                		 pendingQueue.wait();
	                	 }
	                	 catch(InterruptedException ioe)
	                	 {

	                	 }
	                 }
	             }
	             if (item != null) {
	                 // Only BuddyInfo and ChatSession items have an effect. Items of any other
	                 // type are removed and dropped.
	                 if (item instanceof BuddyInfo) {
	                     BuddyList.updateBuddy((BuddyInfo) item);
	                 } else if (item instanceof ChatSession) {
	                     SettingsScreen.saveStats(((ChatSession)item).getInt((short) 1), ((ChatSession)item).getEntryTimestamp((short) 2));
	                 }
	             }
	             try
	             {
	            	 // Pauses 200 ms after every pass, whether or not an item was handled.
	            	 Thread.sleep(200);
	             }
	             catch (Exception ee)
	             {
	             }
	         }

	     }

	 /**
	  * Rounds up only for a positive remainder. For example, 7 by 2 gives 4, while -7 by 2 gives
	  * -3.
	  */
	 public final static int ceilDiv(int dividend, int divisor)
	 {
	    return (dividend%divisor > 0) ? 1+dividend/divisor : dividend/divisor;
	 }

	 /**
	  * Returns 0 when the theme has no entry for id, so draw calls get black for a missing color.
	  */
	 public static int getStoredInt(final int id)
	 {
	    if (SettingsScreen.theme.get((short) id) != null)
	        return SettingsScreen.theme.getInt((short) id);
	    else
	        return 0;
	 }

	 public static String getStringResource(final int id)
	 {
	     if (SettingsScreen.localeStore != null)
	         return SettingsScreen.localeStore.getString((short) id);
	     return null;
	 }

	 public static boolean supportsFileConnection()
	 {
		 try
		 {
			 // File access is reported as available only when this system property is present.
			 String fileConnectionVersion = System.getProperty("microedition.io.file.FileConnection.version");
			 if (fileConnectionVersion == null)
			 {
				return false;
			 }
			 return true;
		 }
		 catch (Exception e)
		 {
			return false;
		 }
	  }

	 public static boolean isEmpty(String word)
	 {
		 if(word == null || word.length() == 0) return true;

		 return false;
	 }

    public static boolean supportsVideoCapture()
    {
        try
        {
            // Check to see if microedition.media.version exists
            if (System.getProperty("microedition.media.version") == null)
            {
                // doesn't support the microedition.media package
                return false;
            }
            // Check if the media API can support video capture
            String supportsVideoCaptureVal = "";
            if (System.getProperty("supports.video.capture") != null)
            {
                supportsVideoCaptureVal = System.getProperty("supports.video.capture");
            }
            return "true".equals(supportsVideoCaptureVal);
        }
        catch (Exception se)
        {
            return false;
        }
    }

	public static void saveSettingsRecord(String data)
	{
	    RecordStore store = null;
	    try {
	        // Settings are kept as a single record in store "47". The first save adds record 1,
	        // and later saves overwrite it.
	        store = RecordStore.openRecordStore("47", true);

    		// Converts with the platform default encoding, which loadSettingsRecord uses again
    		// through new String.
    		byte[] bytes = data.getBytes();
    		if (store.getNumRecords() == 0) {
    			store.addRecord(bytes, 0, bytes.length);
    		} else {
    			store.setRecord(1, bytes, 0, bytes.length);
    		}
        } catch(Exception e) {
        } finally {
            SettingsScreen.closeStore(store);
        }
	}

	public static String loadSettingsRecord()
	{
	    RecordStore store = null;
        try {
            // Opening with false throws when the store does not exist, and the catch then ends
            // with null.
            store = RecordStore.openRecordStore("47", false);

    		if (store.getNumRecords() == 0)
    			return null;

    		return new String(store.getRecord(1));
        } catch(Exception e) {
        } finally {
            SettingsScreen.closeStore(store);
        }
        return null;
	}

	/**
	 * Relative URLs are resolved against SettingsScreen.defaultUrl, then the first "%s" is replaced
	 * with urlParam.
	 */
	public static String resolveUrl(String urlIn, String urlParam) {
	    String url = urlIn;
        // Any URL starting with "http", including https, is left as is.
        if (!url.startsWith("http")) {
            // Resolve relative to base url
            url = UiDrawHelper.joinUrl(url, SettingsScreen.defaultUrl);
        }
        if (urlParam != null) {
            url = replacePlaceholder(url, urlParam);
        }
        return url;
	}

	public static String joinUrl(String url, String baseUrl)
	{
		if (!url.startsWith("http"))
		{
			if (baseUrl.endsWith("/"))
			{
				if (url.startsWith("/"))
				{
					url = baseUrl + url.substring(1, url.length());
				}
				else
				{
					url = baseUrl + url;
				}
			}
			else
			{
				if (url.startsWith("/"))
				{
					url = baseUrl + url;
				}
				else
				{
					url = baseUrl + "/" + url;
				}
			}
		}
		return url;
	}

	/**
	 * Only the first "%s" is replaced. A null substitution or a URL without "%s" is returned
	 * unchanged.
	 */
	public static String replacePlaceholder(String url, String substitution)
	{
	    if (substitution != null) {
    		int index = -1;
    		index = url.indexOf("%s", 0);

    		if (index >= 0)
    		{
    			url = url.substring(0, index) + substitution + url.substring(index + 2, url.length());
    		}
	    }
		return url;
	}

	public static String encodeSpaces(String str)
	{
		StringBuffer u = new StringBuffer();

		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);

			switch (c)
			{
				case ' ':
					u.append("%20");
					break;

				default:
					u.append(c);
					break;
			}
		}

		return u.toString();
	}

	/**
	 * Reads one line up to '\n' and drops every '\r'. It returns "" for a blank line and null only
	 * when the stream ends before any character is read.
	 */
	private static synchronized String readLine(InputStreamReader streamReader)
	{
		StringBuffer sb = new StringBuffer();
		int data = -1;
		int prevData = -1;

		try
		{
			while ((data = streamReader.read()) != -1)
			{
				prevData = data;

				char c = (char) data;

				if (c == '\n') break;

				if (c != '\r')
				{
					sb.append(c);
				}
			}
		}
		catch (Exception ioe)
		{
			// fall back to the last character that was read, or -1 if none
			data = prevData;
		}

		if (sb.length() != 0) return sb.toString();

		if (data != -1) return "";

		return null;
	}

	public UiDrawHelper()
    {
      // Field initializers run before this body, so pendingQueue exists before the worker thread
      // can reach it.
      new Thread(this).start();
    }

    /**
     * Deletes every store named by a value in SettingsScreen.imageCache, clears the map and then saves the
     * now-empty index. This always returns true.
     */
    public static boolean clearStore()
    {
      synchronized(SettingsScreen.imageCache)
      {
          Enumeration e = SettingsScreen.imageCache.keys();
          while (e.hasMoreElements())
          {
              Object obj = e.nextElement();
              try
              {
                  // Failed deletions, such as a store that is already gone, are ignored so the
                  // other entries are still removed.
                  RecordStore.deleteRecordStore(SettingsScreen.imageCache.get(obj).toString());
              }
              catch (Exception rsnofe)
              {
              }
          }
          SettingsScreen.imageCache.clear();
          UiDrawHelper.persistStoreRecords();
      }
      return true;
    }



      /**
       * Rebuilds store "40" from scratch, with one record per imageCache entry holding the UTF key followed
       * by the UTF value. Deleting first keeps stale records from remaining.
       */
      public static void persistStoreRecords()
      {
          synchronized(SettingsScreen.imageCache)
          {
              RecordStore rs = null;
              try
              {
                  try
                  {
                      // A missing store makes the delete throw, and that is ignored. Any later
                      // failure leaves store "40" holding only the records added so far.
                      RecordStore.deleteRecordStore("40");
                  }
                  catch (Exception rsnofe)
                  {
                  }
                  rs = RecordStore.openRecordStore("40", true);

                  Enumeration e = SettingsScreen.imageCache.keys();
                  while (e.hasMoreElements())
                  {

                      Object obj = e.nextElement();
                      ByteArrayOutputStream baos = new ByteArrayOutputStream();
                      DataOutputStream dos = new DataOutputStream(baos);

                      dos.writeUTF(obj.toString());
                      dos.writeUTF(SettingsScreen.imageCache.get(obj).toString());

                      dos.flush();
                      dos.close();

                      byte[] data = baos.toByteArray();

                      rs.addRecord(data, 0, data.length);
                  }
              }
              catch(Exception e)
              {
              }
              finally
              {
                  SettingsScreen.closeStore(rs);
              }
          }
      }

      public static synchronized boolean saveCachedEntry(final int type, final String key, final String label, final String extension, final byte[] bytes)
      {
          RecordStore rs = null;

          byte[] payload = null;

          ByteArrayOutputStream baos = null;
          DataOutputStream dos = null;

          Image image = null;
          Image[] frames = null;

          try
          {
              // Types 0 to 2 decode one image, type 3 a frame array and type 4 the first element
              // of a stream decode. An undecodable payload throws before anything is written.
              switch (type) {
                  case 0:
                  case 1:
                  case 2:
                      image = Image.createImage(bytes, 0, bytes.length);
                      break;
                  case 3:
                      frames = SettingsScreen.decodeImageArray(bytes);
                      break;
                  case 4:
                      image = (Image) SettingsScreen.decodeImageWithStream(bytes)[0];
                      break;
              }

              ChatItem cacheEntry = new ChatItem(type, key, label, extension, image, frames, bytes);

              baos = new ByteArrayOutputStream();
              dos = new DataOutputStream(baos);


              // Record layout is int kind, UTF name and UTF id. Kinds 1 to 4 add UTF text, an int
              // length and the raw bytes. loadCachedEntry must read these fields in the same
              // order.
              switch (cacheEntry.kind)
              {
                  case 0:
                      dos.writeInt(cacheEntry.kind);
                      dos.writeUTF(cacheEntry.name);
                      dos.writeUTF(cacheEntry.id);
                      break;
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                      dos.writeInt(cacheEntry.kind);
                      dos.writeUTF(cacheEntry.name);
                      dos.writeUTF(cacheEntry.id);
                      dos.writeUTF(cacheEntry.text);
                      dos.writeInt(bytes.length);

                      dos.write(bytes);
                      break;
                  default:
					break;
              }
              dos.flush();

              payload = baos.toByteArray();

              // Type 0 entries are stored under "e" plus label, and all others under "e" plus key.
              if (type == 0)
              {
                  rs = RecordStore.openRecordStore("e" + label, true);
              }
              else
              {
                  rs = RecordStore.openRecordStore("e" + key, true);
              }

              // Each store holds one record, so an existing record 1 is overwritten.
              if (rs.getNumRecords() != 0)
              {
                  rs.setRecord(1, payload, 0, payload.length);
              }
              else
              {
                  rs.addRecord(payload, 0, payload.length);
              }

          }
          catch (RecordStoreFullException ex)
          {
              return false;
          }
          catch (Exception e)
          {
              return true;
          }
          finally
          {
              try
              {
                  if (baos != null) baos.close();
              }
              catch (final Exception ignored) {}
              try
              {
                  if (dos != null) dos.close();
              }
              catch (final Exception ignored) {}
              SettingsScreen.closeStore(rs);
          }
          return true;
      }
      /**
       * Reads record 1 of store "e" plus name and rebuilds the entry by kind. A missing store or a
       * decode error returns null.
       */
      public static synchronized ChatItem loadCachedEntry(String name)
      {
          ChatItem cacheEntry = null;
          RecordStore rs = null;
          ByteArrayInputStream bais = null;
          DataInputStream dis = null;

          try {
              rs = RecordStore.openRecordStore(("e" + name), false);
              bais = new ByteArrayInputStream(rs.getRecord(1));
              dis = new DataInputStream(bais);

              cacheEntry = new ChatItem();
              int type = dis.readInt();
              // Each case reads the fields in the order saveCachedEntry writes them. An unknown
              // kind returns an entry with its fields left at their defaults.
              switch (type) {
                  case 0:
                      cacheEntry.kind = type;
                      cacheEntry.name = dis.readUTF();
                      cacheEntry.id = dis.readUTF();
                      break;
                  case 1:
                      cacheEntry.kind = type;
                      cacheEntry.name = dis.readUTF();
                      cacheEntry.id = dis.readUTF();
                      cacheEntry.text = dis.readUTF();

                      int imgBSize = dis.readInt();
                      byte[] bImg = new byte[imgBSize];
                      dis.read(bImg, 0, imgBSize);
                      cacheEntry.image = Image.createImage(bImg, 0, imgBSize);
                      break;
                  case 2:
                      cacheEntry.kind = type;
                      cacheEntry.name = dis.readUTF();
                      cacheEntry.id = dis.readUTF();
                      cacheEntry.text = dis.readUTF();

                      int imgBSize2 = dis.readInt();
                      byte[] bImg2 = new byte[imgBSize2];
                      dis.read(bImg2, 0, imgBSize2);
                      cacheEntry.image = Image.createImage(bImg2, 0, imgBSize2);
                      break;
                  case 3:
                      cacheEntry.kind = type;
                      cacheEntry.name = dis.readUTF();
                      cacheEntry.id = dis.readUTF();
                      cacheEntry.text = dis.readUTF();

                      int imgBSize3 = dis.readInt();
                      byte[] bImg3 = new byte[imgBSize3];
                      dis.read(bImg3, 0, imgBSize3);
                      cacheEntry.frames = SettingsScreen.decodeImageArray(bImg3);
                      break;
                  case 4:
                      cacheEntry.kind = type;
                      cacheEntry.name = dis.readUTF();
                      cacheEntry.id = dis.readUTF();
                      cacheEntry.text = dis.readUTF();

                      int imgBSize4 = dis.readInt();
                      byte[] bImg4 = new byte[imgBSize4];
                      dis.read(bImg4, 0, imgBSize4);

                      cacheEntry.image = (Image) (SettingsScreen.decodeImageWithStream(bImg4))[0];
                      // Only kind 4 keeps its raw bytes alongside the decoded image.
                      cacheEntry.data = bImg4;
                      break;
                  default:
					break;
              }
          } catch (Exception e) {
              return null;
          } finally {
              try {
                  if (bais != null) bais.close();
              } catch (Exception ignored) {}
              try {
                  if (dis != null) dis.close();
              } catch (Exception ignored) {}
              SettingsScreen.closeStore(rs);
          }
          return cacheEntry;
      }


}
