/*
 * Draws themed interface pieces, measures and wraps text, parses colours, URLs and markup, and
 * keeps resources in device record stores. It also runs a background worker that handles queued
 * updates. Most drawing goes through loadImage and getStoredInt, which read images and numbers
 * from SettingsScreen.theme by numeric id. loadImage keeps six of those images, and drawSprite
 * keeps its sheet, in static fields until clearImageCache drops them. Creating an instance starts
 * a thread running run, which takes items added by enqueue one at a time, passing BuddyInfo items
 * to BuddyList.updateBuddy and ChatSession items to SettingsScreen.saveStats. storeResource writes
 * a resource as one record in a store named "e" plus a key, and loadResource reads that record
 * back field by field in the same order.
 */
package com.quavovia.Roshan;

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

import tyg.app.BuddyInfo;
import tyg.app.BuddyList;
import tyg.app.ChatItem;
import tyg.app.ChatSession;

public final class GraphicsHelper implements Runnable {
    /**
     * Shared scan position for parseAttributes: it holds the index of the space before the token
     * most recently reached, or -1 before the first token, so the next token can be found without
     * rescanning from the start.
     */
    private static int parseOffset = -1;
    /**
     * These fields are filled on first use by loadImage and set back to null by clearImageCache; a
     * null field means the image is decoded again on the next request.
     */
    private static Image image131;
    private static Image barImage;
    private static Image image132;
    /**
     * Filled by drawSprite from theme id 129, since loadImage itself does not cache that id.
     */
    private static Image regionSheet;
    private static Image buttonBackgroundImage;
    private static Image tileImage;
    private static Image image74;
    /**
     * FIFO of pending work shared by enqueue and the worker thread; it also serves as the monitor
     * for their wait and notify.
     */
    private Vector messageQueue = new Vector();

    public static void drawUpArrow(Graphics graphics, int x, int y) {
        // drawSprite ignores its anchor argument, so the 20 here, Graphics.TOP | Graphics.LEFT,
        // matches what it uses anyway.
        drawSprite(graphics, 68, x, y, 20);
    }

    public static void drawDownArrow(Graphics graphics, int x, int y) {
        drawSprite(graphics, 69, x, y, 20);
    }

    public static void drawCheckIcon(Graphics graphics, int x, int y) {
        drawSprite(graphics, 59, x, y, 20);
    }

    public static void drawCheckbox(Graphics graphics, boolean checked, int x, int y) {
        // Sprite 61 is used when checked and 60 when not; drawRadio below follows the same pattern
        // with 63 and 62.
        drawSprite(graphics, checked ? 61 : 60, x, y, 20);
    }

    public static void drawRadio(Graphics graphics, boolean selected, int x, int y) {
        drawSprite(graphics, selected ? 63 : 62, x, y, 20);
    }

    /**
     * Tiles are placed on a fixed 6-pixel grid whatever the tile's real size. Each row runs until
     * a tile starts past width, so one tile may overhang the right edge, and rows stop once a row
     * would start past height. For example width 10 and height 5 draws tiles at x offsets 0, 6 and
     * 12 in row 0 and x offsets 0, 6 and 12 in row 1, then returns when row 2 starts at 12.
     */
    public static void drawTiledBackground(Graphics graphics, int x, int y, int width, int height) {
        int row = 0;
        Image tile = loadImage(130);
        for (int column = 0; column < 100; column++) {
            graphics.drawImage(tile, (column * 6) + x, (row * 6) + y, 20);
            if (column * 6 > width) {
                row++;
                // Resetting to -1 lets the loop's increment bring the column back to 0 for the new
                // row, so the 100 limit bounds only a single row.
                column = -1;
            }
            if (row * 6 > height) {
                return;
            }
        }
    }

    public static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int frame) {
        // The clip is limited to an 8-pixel strip and is left that way on return, so tiles that
        // extend below the strip are cut off.
        graphics.setClip(x, y, width, 8);
        Image tile = loadImage(133);
        int column = 0;
        int row = 0;
        while (column < 1000) {
            graphics.drawImage(tile, (column * tile.getWidth()) + x, (row * tile.getHeight()) + y, 20);
            if (column * tile.getWidth() > width) {
                row++;
                column = -1;
            }
            if (row * tile.getHeight() > 8) {
                break;
            }
            column++;
        }
        // Frame 0 draws sprite 70 and frame 1 draws sprite 71 raised by 4 pixels; the -6 centres
        // the 12-pixel sprite on the bar. Any other frame draws the tiles alone.
        switch (frame) {
            case 0:
                drawSprite(graphics, 70, (x + (width / 2)) - 6, y, 20);
                return;
            case 1:
                drawSprite(graphics, 71, (x + (width / 2)) - 6, y - 4, 20);
                return;
            default:
                return;
        }
    }

    /**
     * Only y, width, height and fillColor are used: the box always starts at x 0. For example y
     * 10, width 100 and height 20 fills 0..99 by 10..29 in theme colour 124, fills 2..97 by 12..27
     * in fillColor, then sets the corner pixels (2,12), (2,27), (97,12) and (97,27) back to colour
     * 124. The clip stays on the inner area afterwards.
     */
    public static void drawFramedBox(Graphics graphics, int x, int y, int unused, int width, int height, Image image, int fillColor, boolean unusedFlag) {
        int left = 0;
        graphics.setClip(0, y, width, height);
        graphics.setColor(getStoredInt(124));
        graphics.fillRect(0, y, width, height);
        graphics.setClip(2, y + 2, width - 4, height - 4);
        graphics.setColor(fillColor);
        graphics.fillRect(2, y + 2, width - 4, height - 4);
        graphics.setColor(getStoredInt(124));
        graphics.drawLine(2 + left, y + 2, 2 + left, y + 2);
        graphics.drawLine(2 + left, ((y + height) - 4) + 1, 2 + left, ((y + height) - 4) + 1);
        graphics.drawLine(((left + width) - 4) + 1, y + 2, ((left + width) - 4) + 1, y + 2);
        graphics.drawLine(((left + width) - 4) + 1, ((y + height) - 4) + 1, ((left + width) - 4) + 1, ((y + height) - 4) + 1);
    }

    public static void drawButtonBackground(Graphics graphics, int x, int y, int unused, int width, int height, boolean focused, boolean highlighted) {
        Image background = null;
        // The theme image 126 is only loaded for the plain state; focused or highlighted buttons
        // get a solid fill with no image.
        if (!focused && !highlighted) {
            background = loadImage(126);
        }
        graphics.setClip(0, y, width, height);
        graphics.setColor(getStoredInt(124));
        graphics.fillRect(0, y, width, height);
        graphics.setClip(2, y + 2, width - 4, height - 4);
        // Highlighted wins over focused: highlighted uses theme colour 43, focused alone uses the
        // fixed 16777215, and the plain state uses theme colour 123.
        if (!highlighted) {
            if (!focused) {
                graphics.setColor(getStoredInt(123));
            } else {
                graphics.setColor(16777215);
            }
        } else {
            graphics.setColor(getStoredInt(43));
        }
        graphics.fillRect(2, y + 2, width - 4, height - 4);
        // Theme value 127 chooses between one anchored image (0) and tiling, and value 128 gives
        // the anchor for the single-image case; a missing id reads as 0.
        int tiled = getStoredInt(127);
        int anchor = getStoredInt(128);
        if (background != null) {
            if (tiled == 0) {
                // a single image placed at the corner given by the stored anchor
                switch (anchor) {
                    // The four cases are the MIDP anchor sums TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
                    // BOTTOM|RIGHT, each placed 2 pixels inside the matching corner of the border;
                    // any other anchor value draws no image.
                    case 20:
                        graphics.drawImage(background, 2, y + 2, anchor);
                        break;
                    case 24:
                        graphics.drawImage(background, width - 2, y + 2, anchor);
                        break;
                    case 36:
                        graphics.drawImage(background, 2, (y + height) - 2, anchor);
                        break;
                    case 40:
                        graphics.drawImage(background, width - 2, (y + height) - 2, anchor);
                        break;
                }
            } else {
                try {
                    int row = 0;
                    // Same row-wrapping tiling as drawTiledBackground, but stepping by the image's
                    // own size and starting inside the 2-pixel border; the clip set above trims
                    // the overhanging tiles.
                    for (int column = 0; column < 500; column++) {
                        graphics.drawImage(background, 2 + (column * background.getWidth()), y + 2 + (row * background.getHeight()), 20);
                        if (column * background.getWidth() > width - 4) {
                            row++;
                            column = -1;
                        }
                        if (row * background.getHeight() > height - 4) {
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws only the four inner corner pixels used by drawFramedBox, without fills or clip
     * changes, so it can restore rounded corners over content drawn later; x and the unused
     * argument are ignored.
     */
    public static void drawFrameCorners(Graphics graphics, int x, int y, int unused, int width, int height) {
        int left = 0;
        graphics.setColor(getStoredInt(124));
        graphics.drawLine(2 + left, y + 2, 2 + left, y + 2);
        graphics.drawLine(2 + left, ((y + height) - 4) + 1, 2 + left, ((y + height) - 4) + 1);
        graphics.drawLine(((left + width) - 4) + 1, y + 2, ((left + width) - 4) + 1, y + 2);
        graphics.drawLine(((left + width) - 4) + 1, ((y + height) - 4) + 1, ((left + width) - 4) + 1, ((y + height) - 4) + 1);
    }

    /**
     * Arguments are edges, not a size. With left 0, right 10, top 0 and bottom 10, the outlines
     * cover 1..9 and 2..8 on each axis in theme colour 51, and then the top edge from (1,1) to
     * (9,1) is redrawn in colour 50.
     */
    public static void drawBorderRect(Graphics graphics, int left, int right, int top, int bottom) {
        graphics.setColor(getStoredInt(51));
        graphics.drawRect(left + 1, top + 1, ((right - left) - 1) - 1, ((bottom - top) - 1) - 1);
        graphics.drawRect(left + 2, top + 2, ((right - left) - 2) - 2, ((bottom - top) - 2) - 2);
        graphics.setColor(getStoredInt(50));
        graphics.drawLine(left + 1, top + 1, right - 1, top + 1);
    }

    /**
     * Each line stops one pixel short of the corners, so the four corner pixels of the box are
     * never drawn; the top and left edges take the first colour and the right and bottom edges the
     * second.
     */
    public static void drawBevel(Graphics graphics, int left, int right, int top, int bottom, int topLeftColor, int bottomRightColor) {
        graphics.setColor(topLeftColor);
        graphics.drawLine(left, bottom - 1, left, top + 1);
        graphics.drawLine(left + 1, top, right - 1, top);
        graphics.setColor(bottomRightColor);
        graphics.drawLine(right, top + 1, right, bottom - 1);
        graphics.drawLine(right - 1, bottom, left + 1, bottom);
    }

    public static void drawFilledBevel(Graphics graphics, int left, int right, int top, int bottom, int fillColor, int topLeftColor, int bottomRightColor) {
        graphics.setColor(fillColor);
        // The fill skips the top row and stops before the right column and bottom row, which
        // drawBevel then covers with its edge lines.
        graphics.fillRect(left, top + 1, right - left, (bottom - top) - 1);
        drawBevel(graphics, left, right, top, bottom, topLeftColor, bottomRightColor);
    }

    /**
     * Fixed table of colours; code 2 has no case, so it and every unknown code get the default
     * value.
     */
    public static int colorForCode(int code) {
        switch (code) {
            case 0:
                return 550964;
            case 1:
                return 4221632;
            case 3:
                return 16741120;
            case 4:
                return 16565508;
            case 5:
                return 10040064;
            case 6:
                return 0;
            case 7:
                return 10461087;
            default:
                return 16711680;
        }
    }

    /**
     * Clears every cached image, including the sprite sheet, so the next loadImage or drawSprite
     * call decodes current theme bytes again.
     */
    public static void clearImageCache() {
        image131 = null;
        buttonBackgroundImage = null;
        image74 = null;
        image132 = null;
        tileImage = null;
        barImage = null;
        regionSheet = null;
    }

    /**
     * The anchor argument is not used; drawRegion always anchors at the top left. Sprites are laid
     * out four to a column, so index 68 reads the cell at (204, 0), 69 the cell at (204, 12) and
     * 63 the cell at (180, 36).
     */
    public static void drawSprite(Graphics graphics, int index, int x, int y, int anchor) {
        if (regionSheet == null) {
            regionSheet = loadImage(129);
        }
        // the sheet holds 12x12 sprites, four per column
        graphics.drawRegion(regionSheet, (index / 4) * 12, (index % 4) * 12, 12, 12, 0, x, y, 20);
    }

    /**
     * Returns null when the theme has no entry for the id or when its bytes fail to decode. Only
     * ids 74, 126 and 130 to 133 are cached; every other id is decoded from theme bytes on each
     * call.
     */
    public static Image loadImage(int imageId) {
        // This presence check runs before the cache lookup, so a cached image is not returned once
        // its theme entry is gone.
        if (SettingsScreen.theme.get((short) imageId) == null) {
            return null;
        }
        switch (imageId) {
            case 74:
                if (image74 != null) {
                    return image74;
                }
                break;
            case 126:
                if (buttonBackgroundImage != null) {
                    return buttonBackgroundImage;
                }
                break;
            case 130:
                if (tileImage != null) {
                    return tileImage;
                }
                break;
            case 131:
                if (image131 != null) {
                    return image131;
                }
                break;
            case 132:
                if (image132 != null) {
                    return image132;
                }
                break;
            case 133:
                if (barImage != null) {
                    return barImage;
                }
                break;
        }
        byte[] imageBytes = SettingsScreen.theme.getEntryBytes((short) imageId);
        Image image = null;
        try {
            image = Image.createImage(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
        }
        // A failed decode stores null here, which leaves the cache empty so the next call tries to
        // decode again.
        switch (imageId) {
            case 74:
                image74 = image;
                break;
            case 126:
                buttonBackgroundImage = image;
                break;
            case 130:
                tileImage = image;
                break;
            case 131:
                image131 = image;
                break;
            case 132:
                image132 = image;
                break;
            case 133:
                barImage = image;
                break;
        }
        return image;
    }

    /**
     * Returns count colours stepping from startColor toward endColor, with the first entry exactly
     * startColor. The array is allocated before the checks, so a negative count throws
     * NegativeArraySizeException rather than returning null. A start of -1 or a count of 0 gives
     * null.
     */
    public static final int[] createGradient(int startColor, int endColor, int count) {
        int[] colors = new int[count];
        if (startColor == -1 || count == 0) {
            return null;
        }
        if (count == 1) {
            colors[0] = startColor;
        } else {
            // channels are stepped in 8.8 fixed point
            int startAlpha = startColor >>> 24;
            int alpha = startAlpha << 8;
            // Integer division truncates each step, so the last entry can fall short of endColor.
            // For a blue channel going from 0 to 254 over 4 entries, the step is 65024 / 3 =
            // 21674, and the last entry has blue 65022 >>> 8 = 253.
            int alphaStep = (((endColor >>> 24) - startAlpha) << 8) / (count - 1);
            int startRed = (startColor >>> 16) & 255;
            int red = startRed << 8;
            int redStep = ((((endColor >>> 16) & 255) - startRed) << 8) / (count - 1);
            int startGreen = (startColor >>> 8) & 255;
            int greenStep = ((((endColor >>> 8) & 255) - startGreen) << 8) / (count - 1);
            int green = startGreen << 8;
            int startBlue = startColor & 255;
            int blue = startBlue << 8;
            int blueStep = (((endColor & 255) - startBlue) << 8) / (count - 1);
            colors[0] = startColor;
            for (int i = 1; i < count; i++) {
                alpha += alphaStep;
                red += redStep;
                green += greenStep;
                blue += blueStep;
                // Each channel's integer part is moved into place: red's high byte is shifted to
                // bits 16 to 23, green's is masked in place, blue's is shifted down, and alpha is
                // shifted into the top byte. For blue from 0 to 255 over 3 entries the step is
                // 32640, giving blue values 0, 127 and 255.
                colors[i] = ((red << 8) & 16711680) | ((green & 65280) | (blue >>> 8)) | ((alpha << 16) & -16777216);
            }
        }
        return colors;
    }

    /**
     * Returns the number of leading characters that fit within maxWidth in the current font, the
     * whole length when the text fits, or -1 for null. With 6-pixel characters, "abcdef" and
     * maxWidth 20, the search grows 1, 2, 3, stops at 4 because 24 exceeds 20, and returns 3.
     * maxWidth must not be negative, since the downward branch would then ask for a substring
     * ending at -1.
     */
    public static final int charsFittingWidth(String text, int maxWidth, Graphics graphics) {
        int fittingLength;
        if (text == null) {
            return -1;
        }
        int stringWidth = graphics.getFont().stringWidth(text);
        if (stringWidth <= maxWidth) {
            return text.length();
        }
        // This first guess uses integer division, so maxWidth / stringWidth is 0 whenever the text is
        // wider than the limit. The guess therefore starts at 0, and the upward search in the next
        // branch does the real work.
        int length = (maxWidth / stringWidth) * text.length();
        if (graphics.getFont().stringWidth(text.substring(0, length)) <= maxWidth) {
            do {
                length++;
            } while (graphics.getFont().stringWidth(text.substring(0, length)) <= maxWidth);
            fittingLength = length - 1;
        } else {
            do {
                length--;
            } while (graphics.getFont().stringWidth(text.substring(0, length)) <= maxWidth);
            fittingLength = length + 1;
        }
        return fittingLength;
    }

    /**
     * Returns the text unchanged when it fits; otherwise returns the longest prefix that fits with
     * the reserved ellipsis width, followed by "...". With 6-pixel characters, a 10-character
     * text, maxWidth 40 and an ellipsis width of 9, the guess is (31 * 10) / 60 = 5; 30 + 9 fits,
     * 36 + 9 does not, so five characters plus "..." come back. maxWidth must be at least the
     * ellipsis width, or the guess is negative and substring throws.
     */
    public static final String truncateWithEllipsis(String text, int maxWidth, Graphics graphics) {
        if (text == null) {
            return null;
        }
        int stringWidth = graphics.getFont().stringWidth(text);
        if (stringWidth <= maxWidth) {
            return text;
        }
        // The width reserved for the ellipsis depends on whether the font style is bold.
        int ellipsisWidth = graphics.getFont().getStyle() == Font.STYLE_BOLD ? SettingsScreen.ellipsisWidth : SettingsScreen.smallEllipsisWidth;
        // first guess scales the length by the width available beside the ellipsis
        int length = ((maxWidth - ellipsisWidth) * text.length()) / stringWidth;
        int textLength = text.length();
        if (graphics.getFont().stringWidth(text.substring(0, length)) + ellipsisWidth > maxWidth) {
            do {
                length--;
                // The loop stops at length 0, so the shortest result is "..." alone.
                if (length <= 0) {
                    break;
                }
            } while (graphics.getFont().stringWidth(text.substring(0, length)) + ellipsisWidth > maxWidth);
            return text.substring(0, Math.max(length, 0)).concat("...");
        }
        do {
            length++;
            // Stops the upward search at the full text so substring never runs past the end.
            if (length > textLength) {
                break;
            }
        } while (graphics.getFont().stringWidth(text.substring(0, length)) + ellipsisWidth <= maxWidth);
        return text.substring(0, length - 1).concat("...");
    }

    /**
     * Splits on the literal separator and keeps empty pieces, so "a,,b," split on "," gives "a",
     * "", "b" and "". The result always has at least one element. The separator must not be empty,
     * because an empty match is found again at the same index and the loop never advances.
     */
    public static String[] splitString(String text, String separator) {
        int start = 0;
        Vector pieces = new Vector();
        int end = text.indexOf(separator);
        while (end < text.length() && end != -1) {
            pieces.addElement(text.substring(start, end));
            start = end + separator.length();
            end = text.indexOf(separator, start);
        }
        pieces.addElement(text.substring(start));
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    /**
     * Breaks text into lines no wider than maxWidth in the given font, returned as a Vector of
     * strings. Any exception ends the work and returns the lines collected so far; a null text
     * throws at the first equals call and yields an empty Vector.
     */
    public static Vector wrapText(String text, Font font, int maxWidth, String breakChars, int unused) {
        int lineLength = 1;
        Vector lines = new Vector();
        String remaining = text;
        try {
            if (!remaining.equals("")) {
                do {
                    if (lines.size() != 0) {
                    }
                    int lineEnd = remaining.indexOf("\n");
                    // A newline is used as the line end only if the text before it fits. A newline
                    // at index 0 is kept as lineEnd 0, which produces an empty line.
                    if (lineEnd > 0 && font.stringWidth(remaining.substring(0, lineEnd)) > maxWidth) {
                        lineEnd = -1;
                    }
                    if (lineEnd == -1) {
                        // lineLength carries the previous line's length as the starting guess for this
                        // line, and starts at 1 for the first line.
                        if (lineLength <= remaining.length()) {
                            // walk forward or backward from the previous line length
                            int step = font.stringWidth(remaining.substring(0, lineLength)) <= maxWidth ? 1 : -1;
                            if (lineLength < remaining.length()) {
                                do {
                                    // The line ends at the longest prefix that fits within maxWidth where
                                    // adding one more character would not fit.
                                    if (font.stringWidth(remaining.substring(0, lineLength)) <= maxWidth && font.stringWidth(remaining.substring(0, lineLength + 1)) > maxWidth) {
                                        break;
                                    }
                                    lineLength += step;
                                } while (lineLength != remaining.length());
                            }
                        } else {
                            lineLength = remaining.length();
                        }
                        // With no break characters the line is cut exactly at the fitted width,
                        // even in the middle of a word.
                        if (breakChars.equals("")) {
                            lineEnd = lineLength;
                        } else if (lineLength < remaining.length()) {
                            // break after the last separator character that still fits
                            lineEnd = lineLength;
                            while (true) {
                                // A character counts as a break point when it appears anywhere in
                                // breakChars, so breakChars acts as a set of separator characters.
                                if (breakChars.indexOf(remaining.substring(lineEnd - 1, lineEnd)) != -1) {
                                    break;
                                }
                                // Scans back for the last break character. For "hello world foo"
                                // with 13 characters fitting and breakChars " ", the "f" at index
                                // 12 is not a break but the space at 11 is, so the line is "hello
                                // world " with its space, and "foo" starts the next line. A line
                                // with no break character falls back to the plain cut.
                                lineEnd--;
                                if (lineEnd == 0) {
                                    lineEnd = lineLength;
                                    break;
                                }
                            }
                        } else {
                            lineEnd = lineLength;
                        }
                    }
                    lineLength = lineEnd;
                    lines.addElement(remaining.substring(0, lineLength));
                    if (lineLength != remaining.length()) {
                        String rest = remaining.substring(lineLength);
                        // Only one newline at the cut is dropped, so "\n\n" still produces an
                        // empty line between the two lines it separates.
                        if (rest.substring(0, 1).equals("\n")) {
                            rest = rest.substring(1);
                        }
                        remaining = rest;
                    } else {
                        remaining = "";
                    }
                } while (!remaining.equals(""));
            }
        } catch (Exception e) {
        }
        return lines;
    }

    /**
     * Replaces every non-overlapping occurrence from left to right without rescanning inserted
     * text, so ("aaa", "aa", "b") gives "ba". A null rawString is returned as null. lookFor must
     * not be empty, because an empty match never shortens the remaining text and the loop would
     * not end.
     */
    public static String replaceAll(String rawString, String lookFor, String replaceWith) {
        String before;
        String retVal = "";
        if (rawString == null) {
            return rawString;
        }
        int index = -1;
        String remaining = rawString;
        while (true) {
            index = remaining.indexOf(lookFor);
            if (index == -1) {
                return new StringBuffer().append(retVal).append(remaining).toString();
            }
            before = remaining.substring(0, index);
            remaining = remaining.substring(index + lookFor.length());
            retVal = new StringBuffer().append(retVal).append(before).append(replaceWith).toString();
        }
    }

    /**
     * Reads the whole stream and splits it into tag tokens, which keep their angle brackets, and
     * text tokens. Each line is trimmed, blank lines are skipped, and text or tags that continue
     * onto the next line are joined with one space. For example the lines "<b>Hi" and "there</b>"
     * give "<b>", "Hi there" and "</b>".
     */
    public static Vector readTokens(InputStreamReader reader) {
        Vector tokens = new Vector();
        String pending = "";
        while (true) {
            String line = readLine(reader);
            if (line != null) {
                String rest = line.trim();
                if (rest.length() == 0) {
                    continue;
                } else {
                    if (pending.length() > 0) {
                        pending = new StringBuffer().append(pending).append(" ").toString();
                    }
                    do {
                        int open = rest.indexOf("<");
                        if (open != -1) {
                            String text = new StringBuffer().append(pending).append(rest.substring(0, open)).toString();
                            if (text.length() > 0) {
                                tokens.addElement(text);
                            }
                            pending = "<";
                            rest = rest.substring(open + 1);
                        }
                        int close = rest.indexOf(">");
                        if (close != -1) {
                            String tag = new StringBuffer().append(pending).append(rest.substring(0, close + 1)).toString();
                            if (tag.length() > 0) {
                                tokens.addElement(tag);
                            }
                            pending = "";
                            rest = rest.substring(close + 1);
                        }
                    } while (!(rest.indexOf("<") == -1 && rest.indexOf(">") == -1));
                    // Whatever follows the last bracket, such as the start of an unclosed tag like
                    // "<a", is carried into the next line, or is emitted as the final token at end
                    // of stream.
                    pending = new StringBuffer().append(pending).append(rest).toString();
                }
            } else {
                if (pending.length() > 0) {
                    tokens.addElement(pending);
                }
                return tokens;
            }
        }
    }

    /**
     * Splits tag markup into space-separated parts, keeping quoted values with spaces together.
     * For <img src="a b.png" w=3/> the cleaned text is img src="a b.png" w=3, and the result is
     * "img", src="a b.png" and "w=3". Consecutive spaces yield empty entries, empty input yields
     * one empty string, and parts after an unmatched quote are never added.
     */
    public static Vector parseAttributes(String rawAttributes) {
        int quoteCount = 0;
        Vector attributes = new Vector(1);
        // Removes one space after each "=", then strips the angle brackets and the self-closing
        // slash.
        String cleaned = replaceAll(replaceAll(replaceAll(replaceAll(rawAttributes, "= ", "="), "<", ""), "/>", ">"), ">", "");
        String pending = "";
        int tokenNumber = 1;
        while (true) {
            // parseOffset marks the space before the previous token, so scanning resumes there
            int current = 1;
            int nextSpace = -1;
            if (tokenNumber > 1) {
                current = tokenNumber - 1;
                nextSpace = parseOffset;
            }
            String token;
            while (true) {
                int previousSpace = nextSpace;
                parseOffset = previousSpace;
                // After token n is extracted, parseOffset holds the space just before it. The next
                // pass starts from that space with current set to n and moves one space further,
                // reaching token n + 1.
                nextSpace = cleaned.indexOf(32, previousSpace + 1);
                if (tokenNumber == current) {
                    token = nextSpace == -1 ? cleaned.substring(previousSpace + 1, cleaned.length()) : cleaned.substring(previousSpace + 1, nextSpace);
                    break;
                }
                if (nextSpace == -1) {
                    token = null;
                    break;
                }
                current++;
            }
            if (token == null) {
                break;
            }
            int quoteIndex = 0;
            int tokenQuotes = 0;
            do {
                quoteIndex = token.indexOf("\"", quoteIndex);
                if (quoteIndex == -1) {
                    break;
                }
                quoteIndex++;
                tokenQuotes++;
            } while (quoteIndex != token.length());
            quoteCount += tokenQuotes;
            if (pending.length() > 0) {
                token = new StringBuffer().append(pending).append(" ").append(token).toString();
            }
            pending = token;
            // an odd quote count means the value continues in the next token
            if (quoteCount % 2 == 0) {
                attributes.addElement(pending);
                pending = "";
            }
            tokenNumber++;
        }
        return attributes;
    }

    public static String formatTime(Calendar calendar) {
        // An hour of 0 is shown as 12, for example 0:05 PM becomes "12:05 PM".
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        // Minutes are padded to two digits but hours are not, so 9:07 in the morning gives "9:07
        // AM".
        String clockText = new StringBuffer().append(hour == 0 ? 12 : hour).append(":").append(minute < 10 ? new StringBuffer().append("0").append(minute).toString() : new StringBuffer().append("").append(minute).toString()).append(" ").toString();
        return new StringBuffer().append(clockText).append(calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM").toString();
    }

    public static String getBaseUrl(String url) {
        boolean secure = false;
        if (url == null) {
            return "";
        }
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
            secure = true;
        }
        if (url.length() == 0) {
            return "";
        }
        int lastSlash = url.lastIndexOf(47);
        String base = lastSlash == -1 ? new StringBuffer().append(url).append("/").toString() : url.substring(0, lastSlash + 1);
        if (secure) {
            base = new StringBuffer().append("https://").append(base).toString();
        }
        String baseUrl = secure ? base : new StringBuffer().append("http://").append(base).toString();
        // only bases sharing the first 43 characters of the default URL are accepted
        return (baseUrl.regionMatches(false, 0, SettingsScreen.defaultUrl, 0, 43)) ? baseUrl : SettingsScreen.defaultUrl;
    }

    /**
     * Accepts nine colour names in any case, and otherwise hexadecimal with an optional "#" or
     * "0x" prefix, so "#FF8000" gives 16744448. A null value gives the same colour as "white".
     * Unparseable text, including a lone "#", throws NumberFormatException to the caller.
     */
    public static int parseColor(String value) {
        int color;
        if (value != null) {
            String lowerCase = value.toLowerCase();
            if (lowerCase.equals("black")) {
                return 0;
            }
            if (lowerCase.equals("blue")) {
                return 255;
            }
            if (lowerCase.equals("cyan")) {
                return 65535;
            }
            if (lowerCase.equals("gray") || lowerCase.equals("grey")) {
                return 8421504;
            }
            if (lowerCase.equals("green")) {
                return 65280;
            }
            if (lowerCase.equals("magenta")) {
                return 16711935;
            }
            if (lowerCase.equals("red")) {
                return 16711680;
            }
            if (lowerCase.equals("white")) {
                return 16777215;
            }
            if (lowerCase.equals("yellow")) {
                return 16776960;
            }
            if (lowerCase.startsWith("#") && lowerCase.length() > 1) {
                lowerCase = lowerCase.substring(1);
            }
            if (lowerCase.startsWith("0x") && lowerCase.length() > 2) {
                lowerCase = lowerCase.substring(2);
            }
            color = Integer.parseInt(lowerCase, 16);
        } else {
            color = 16777215;
        }
        return color;
    }

    /**
     * Appends the item and wakes the worker while holding the queue monitor the worker waits on;
     * it always returns true.
     */
    public boolean enqueue(Object item) {
        synchronized (messageQueue) {
            messageQueue.addElement(item);
            messageQueue.notify();
        }
        return true;
    }

    /**
     * Rounds up only when the remainder is positive: 10 and 3 give 4, 9 and 3 give 3, and -7 and 2
     * give -3. A zero divisor throws ArithmeticException.
     */
    public static final int ceilDiv(int dividend, int divisor) {
        return dividend % divisor > 0 ? (dividend / divisor) + 1 : dividend / divisor;
    }

    public static int getStoredInt(int id) {
        // An id missing from the theme reads as 0.
        return SettingsScreen.theme.get((short) id) != null ? SettingsScreen.theme.getInt((short) id) : 0;
    }

    public static String getStoredString(int id) {
        if (SettingsScreen.localeStore != null) {
            // Returns null when no locale store has been loaded.
            return SettingsScreen.localeStore.getString((short) id);
        }
        return null;
    }

    public static boolean supportsFileConnection() {
        try {
            // Any exception from the property lookup is treated as no support.
            return System.getProperty("microedition.io.file.FileConnection.version") != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmptyString(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean supportsVideoCapture() {
        try {
            // Both properties must be present, and the capture flag must be exactly the lowercase
            // text "true".
            return System.getProperty("microedition.media.version") != null && "true".equals(System.getProperty("supports.video.capture") != null ? System.getProperty("supports.video.capture") : "");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Errors, including a null text, are ignored and leave the stored value unchanged. getBytes
     * uses the platform default encoding, matching the default-encoding String built in
     * loadSelectedNames.
     */
    public static void saveSelectedNames(String text) {
        RecordStore recordStore = null;
        try {
            // The names are kept as record 1 of store "47": it is added the first time and
            // overwritten after that.
            recordStore = RecordStore.openRecordStore("47", true);
            byte[] bytes = text.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            SettingsScreen.closeStore(recordStore);
        }
    }

    public static String loadSelectedNames() {
        RecordStore recordStore = null;
        try {
            // Opening without create throws when the store does not exist yet, which the catch
            // turns into null.
            recordStore = RecordStore.openRecordStore("47", false);
            if (recordStore.getNumRecords() != 0) {
                return new String(recordStore.getRecord(1));
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            SettingsScreen.closeStore(recordStore);
        }
    }

    public static String resolveUrl(String rawUrl, String urlParam) {
        String res = rawUrl;
        if (!res.startsWith("http")) {
            res = joinUrl(res, SettingsScreen.defaultUrl);
        }
        return urlParam != null ? replacePlaceholder(res, urlParam) : res;
    }

    public static String joinUrl(String urlPath, String baseUrl) {
        return !urlPath.startsWith("http") ?
                !baseUrl.endsWith("/") ?
                        !urlPath.startsWith("/") ?
                                new StringBuffer().append(baseUrl).append("/").append(urlPath).toString() :
                                new StringBuffer().append(baseUrl).append(urlPath).toString() :
                        urlPath.startsWith("/") ?
                                new StringBuffer().append(baseUrl).append(urlPath.substring(1, urlPath.length())).toString() :
                                new StringBuffer().append(baseUrl).append(urlPath).toString() :
                urlPath;
    }

    public static String replacePlaceholder(String url, String placeholderValue) {
        if (placeholderValue != null) {
            // Only the first "%s" is replaced; any later ones remain in the URL.
            int i = url.indexOf("%s", 0);
            if (i >= 0) {
                return new StringBuffer().append(url.substring(0, i)).append(placeholderValue).append(url.substring(i + 2, url.length())).toString();
            }
        }
        return url;
    }

    public static String encodeSpaces(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Only spaces become "%20"; every other character, including "%", passes through
            // unchanged.
            switch (s.charAt(i)) {
                case 32:
                    sb.append("%20");
                    break;
                default:
                    sb.append(s.charAt(i));
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Reads one line a character at a time, dropping every "\r" and ending at "\n" or end of
     * stream. An empty line ending in "\n" gives "", and null comes back only when the stream is
     * already at its end, so a last line without a newline is still returned before null.
     */
    private static synchronized String readLine(InputStreamReader in) {
        int previous;
        int read = -1;
        StringBuffer line = new StringBuffer();
        while (true) {
            previous = read;
            try {
                read = in.read();
            } catch (Exception e) {
                // a read error ends the line as if the last character read were the final one
                read = previous;
                break;
            }
            if (read == -1) {
                break;
            }
            char c = (char) read;
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.append(c);
            }
        }
        if (line.length() != 0) {
            return line.toString();
        }
        return read != -1 ? "" : null;
    }

    public GraphicsHelper() {
        // Each instance starts its own worker thread on its own queue as soon as it is built.
        new Thread(this).start();
    }

    /**
     * Deletes the record store named by each cache value, ignoring stores that fail to delete,
     * then empties the map and rewrites the index store so it is empty as well; it always returns
     * true. The nested lock taken by persistCache is the same monitor, which Java allows to be
     * re-entered.
     */
    public static boolean clearStoredCache() {
        synchronized (SettingsScreen.imageCache) {
            Enumeration keys = SettingsScreen.imageCache.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                try {
                    RecordStore.deleteRecordStore(SettingsScreen.imageCache.get(key).toString());
                } catch (Exception e) {
                }
            }
            SettingsScreen.imageCache.clear();
            persistCache();
        }
        return true;
    }

    /**
     * Handles at most one item per pass and then sleeps 200 ms, so the worker processes no more
     * than about five items a second. When the queue is empty, a pass only waits for notify, so
     * the item is handled on the following pass. Items of any other type are taken and dropped.
     */
    public void run() {
        while (true) {
            Object item = null;
            synchronized (messageQueue) {
                if (messageQueue.size() > 0) {
                    item = messageQueue.elementAt(0);
                    messageQueue.removeElementAt(0);
                } else {
                    try {
                        messageQueue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (item != null) {
                if (!(item instanceof BuddyInfo)) {
                    if (item instanceof ChatSession) {
                        SettingsScreen.saveStats(((ChatSession) item).getInt((short) 1), ((ChatSession) item).getEntryTimestamp((short) 2));
                    }
                } else {
                    BuddyList.updateBuddy((BuddyInfo) item);
                }
            }
            try {
                Thread.sleep(200);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Rebuilds store "40" from scratch: the old store is deleted, ignoring the error if it is
     * absent, and each map entry becomes one record holding its key and value as two UTF strings.
     * An error midway leaves the records written so far.
     */
    public static void persistCache() {
        synchronized (SettingsScreen.imageCache) {
            RecordStore recordStore = null;
            try {
                RecordStore.deleteRecordStore("40");
            } catch (Exception e) {
            }
            try {
                recordStore = RecordStore.openRecordStore("40", true);
                Enumeration keys = SettingsScreen.imageCache.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                    dataOutputStream.writeUTF(key.toString());
                    dataOutputStream.writeUTF(SettingsScreen.imageCache.get(key).toString());
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
                }
            } catch (Exception e2) {
            } finally {
                SettingsScreen.closeStore(recordStore);
            }
        }
    }

    /**
     * Decodes the data first, so data that fails to decode is never written. It then writes one
     * record: the kind, name and id, and for kinds 1 to 4 also the text, the data length and the
     * raw bytes. A kind outside 0 to 4 writes an empty record. Being static and synchronized, it
     * shares the class monitor with loadResource.
     */
    public static synchronized boolean storeResource(int resourceType, String storePrefix, String cacheKey, String url, byte[] rawData) {
        Image decodedImage = null;
        Image[] decodedFrames = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataStreamWriter = null;
        RecordStore recordStore = null;
        try {
            switch (resourceType) {
                case 1:
                case 2:
                    // Kinds 1 and 2 are decoded as plain images, kind 3 as an image array, and kind
                    // 4 through a stream decoder; kind 0 (an alias) has no data.
                    decodedImage = Image.createImage(rawData, 0, rawData.length);
                    break;
                case 3:
                    decodedFrames = SettingsScreen.decodeImageArray(rawData);
                    break;
                case 4:
                    decodedImage = (Image) SettingsScreen.decodeImageWithStream(rawData)[0];
                    break;
            }
            ChatItem chatItem = new ChatItem(resourceType, storePrefix, cacheKey, url, decodedImage, decodedFrames, rawData);
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataStreamWriter = new DataOutputStream(byteArrayOutputStream);
            switch (chatItem.kind) {
                case 0:
                    dataStreamWriter.writeInt(chatItem.kind);
                    dataStreamWriter.writeUTF(chatItem.name);
                    dataStreamWriter.writeUTF(chatItem.id);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    dataStreamWriter.writeInt(chatItem.kind);
                    dataStreamWriter.writeUTF(chatItem.name);
                    dataStreamWriter.writeUTF(chatItem.id);
                    dataStreamWriter.writeUTF(chatItem.text);
                    dataStreamWriter.writeInt(rawData.length);
                    dataStreamWriter.write(rawData);
                    break;
            }
            dataStreamWriter.flush();
            byte[] recordBytes = byteArrayOutputStream.toByteArray();
            // An alias of kind 0 is stored under its cache key and every other kind under the
            // store prefix; loadResource looks up "e" plus its argument, so the matching name must
            // be passed to find it again.
            if (resourceType == 0) {
                recordStore = RecordStore.openRecordStore(new StringBuffer().append("e").append(cacheKey).toString(), true);
            } else {
                recordStore = RecordStore.openRecordStore(new StringBuffer().append("e").append(storePrefix).toString(), true);
            }
            // Each store holds a single resource in record 1, which is replaced on later writes.
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
            } else {
                recordStore.addRecord(recordBytes, 0, recordBytes.length);
            }
            return true;
        } catch (RecordStoreFullException rse) {
            return false;
        } catch (Exception e) {
            // only a full store is reported as a failure
            return true;
        } finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (Exception e2) {
                }
            }
            if (dataStreamWriter != null) {
                try {
                    dataStreamWriter.close();
                } catch (Exception e3) {
                }
            }
            SettingsScreen.closeStore(recordStore);
        }
    }

    /**
     * Reads record 1 of store "e" plus the key and rebuilds the item in the order storeResource
     * wrote it. A missing store or any read or decode error gives null. Kinds 1 and 2 keep only
     * the decoded image, kind 3 only the frames, and kind 4 both the image and the raw data. A
     * record with any other kind returns an item that has none of these fields set here.
     */
    public synchronized static ChatItem loadResource(String cacheKey) {
        RecordStore recordStore = null;
        DataInputStream dataStreamReader = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("e").append(cacheKey).toString(), false);
            byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
            dataStreamReader = new DataInputStream(byteArrayInputStream);
            ChatItem chatItem = new ChatItem();
            int kind = dataStreamReader.readInt();
            switch (kind) {
                case 0:
                    chatItem.kind = 0;
                    chatItem.name = dataStreamReader.readUTF();
                    chatItem.id = dataStreamReader.readUTF();
                    break;
                case 1:
                case 2:
                    chatItem.kind = kind;
                    chatItem.name = dataStreamReader.readUTF();
                    chatItem.id = dataStreamReader.readUTF();
                    chatItem.text = dataStreamReader.readUTF();
                    int imageLength = dataStreamReader.readInt();
                    byte[] imageBytes = new byte[imageLength];
                    // A single read call may fill fewer than imageLength bytes; the image is then decoded
                    // from a partly filled buffer.
                    dataStreamReader.read(imageBytes, 0, imageLength);
                    chatItem.image = Image.createImage(imageBytes, 0, imageLength);
                    break;
                case 3:
                    chatItem.kind = 3;
                    chatItem.name = dataStreamReader.readUTF();
                    chatItem.id = dataStreamReader.readUTF();
                    chatItem.text = dataStreamReader.readUTF();
                    int framesLength = dataStreamReader.readInt();
                    byte[] framesBytes = new byte[framesLength];
                    dataStreamReader.read(framesBytes, 0, framesLength);
                    chatItem.frames = SettingsScreen.decodeImageArray(framesBytes);
                    break;
                case 4:
                    chatItem.kind = 4;
                    chatItem.name = dataStreamReader.readUTF();
                    chatItem.id = dataStreamReader.readUTF();
                    chatItem.text = dataStreamReader.readUTF();
                    int dataLength = dataStreamReader.readInt();
                    byte[] data = new byte[dataLength];
                    dataStreamReader.read(data, 0, dataLength);
                    chatItem.image = (Image) SettingsScreen.decodeImageWithStream(data)[0];
                    chatItem.data = data;
                    break;
            }
            return chatItem;
        } catch (Exception e) {
            return null;
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                } catch (Exception e2) {
                }
            }
            if (dataStreamReader != null) {
                try {
                    dataStreamReader.close();
                } catch (Exception e3) {
                }
            }
            SettingsScreen.closeStore(recordStore);
        }
    }
}
