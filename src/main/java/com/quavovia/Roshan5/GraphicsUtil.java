package com.quavovia.Roshan5;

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
import tyg.app.ChatSession;
import tyg.app.ChatItem;
import tyg.app.BuddyList;
import tyg.app.BuddyInfo;

/**
 * Miscellaneous drawing primitives, string utilities, persistence helpers,
 * image loading, and background worker used to keep record stores in sync.
 */
public final class GraphicsUtil implements Runnable {
  private static int parseIndex = -1;

  private Vector pendingQueue;

  private static Image spriteSheet;

  private static Image cachedImage74;

  private static Image cachedImage126;

  private static Image cachedImage130;

  private static Image cachedImage131;

  private static Image cachedImage132;

  private static Image cachedImage133;

  /**
   * Draws sprite index 68 with its top left corner at the given coordinates.
   */
  public static void drawUpArrow(Graphics g, int x, int y) {
    drawSprite(g, 68, x, y, 20);
  }

  /**
   * Draws sprite index 69 with its top left corner at the given coordinates.
   */
  public static void drawDownArrow(Graphics g, int x, int y) {
    drawSprite(g, 69, x, y, 20);
  }

  /**
   * Draws sprite index 59 with its top left corner at the given coordinates.
   */
  public static void drawCheckIcon(Graphics g, int x, int y) {
    drawSprite(g, 59, x, y, 20);
  }

  /**
   * Draws the checked or unchecked checkbox sprite.
   */
  public static void drawCheckbox(Graphics g, boolean checked, int x, int y) {
    drawSprite(g, (checked ? 61 : 60), x, y, 20);
  }

  /**
   * Draws the checked or unchecked radio button sprite.
   */
  public static void drawRadio(Graphics g, boolean checked, int x, int y) {
    drawSprite(g, (checked ? 63 : 62), x, y, 20);
  }

  /**
   * Tiles image 130 to fill the rectangle.
   */
  public static void drawTiledPattern(Graphics g, int x, int y, int w, int h) {
    int row = 0;
    Image img = loadImage(130);
    // col is reset to -1 so the loop increment brings it to 0 for the next row of 6 pixel tiles;
    // the 100 limit bounds the work.
    for (int col = 0; col < 100; col++) {
      g.drawImage(img, (col * 6) + x, (row * 6) + y, 20);
      if (col * 6 > w) {
        row++;
        col = -1;
      }
      if (row * 6 > h) {
        break;
      }
    }
  }

  /**
   * Tiles image 133 along an 8 pixel high bar and draws bracket sprite 70 or 71
   * in its middle.
   */
  public static void drawTiledBar(Graphics g, int x, int y, int w, int h, int bracketType) {
    int col = 0;
    // The clip keeps the tiles to the 8 pixel bar height whatever h is.
    g.setClip(x, y, w, 8);
    Image img = loadImage(133);
    int row = 0;
    for (; col < 1000; col++) {
      // The 1000 limit bounds the loop when the image is very small or w is very large.
      g.drawImage(img, (col * img.getWidth()) + x, (row * img.getHeight()) + y, 20);
      if (col * img.getWidth() > w) {
        row++;
        col = -1;
      }
      if (row * img.getHeight() > 8) {
        break;
      }
    }
    switch (bracketType) {
      case 0:
        // Sprites are 12 wide, so w / 2 - 6 centres the bracket; type 1 sits 4 pixels higher.
        drawSprite(g, 70, x + (w / 2) - 6, y, 20);
        break;
      case 1:
        drawSprite(g, 71, x + (w / 2) - 6, y - 4, 20);
        break;
      default:
    }
  }

  /**
   * Draws a framed box with the given inner fill color.
   */
  public static void drawFramedBox(Graphics g, int x, int y, int fillL, int w, int h, Image cornerImg, int fillColor, boolean fillBg) {
    // outline
    g.setClip(0, y, w, h);
    g.setColor(getStoredInt(124));
    g.fillRect(0, y, w, h);
    // inner
    g.setClip(2, y + 2, w - 4, h - 4);
    g.setColor(fillColor);
    g.fillRect(2, y + 2, w - 4, h - 4);
    // top left
    g.setColor(getStoredInt(124));
    g.drawLine(2, y + 2, 2, y + 2);
    // bottom left
    g.drawLine(2, y + h - 4 + 1, 2, y + h - 4 + 1);
    // top right
    g.drawLine(w - 4 + 1, y + 2, w - 4 + 1, y + 2);
    // bottom right
    g.drawLine(w - 4 + 1, y + h - 4 + 1, w - 4 + 1, y + h - 4 + 1);
  }

  /**
   * Draws a button whose fill color depends on its state.
   */
  public static void drawButton(Graphics g, int x, int y, int fillX, int w, int h, boolean highlighted, boolean disabled) {
    Image cornersImg = null;
    // The tile image is only used for the normal state, so highlighted or disabled buttons get a
    // plain fill.
    if (!highlighted && !disabled) {
      cornersImg = loadImage(126);
    }
    g.setClip(0, y, w, h);
    g.setColor(getStoredInt(124));
    g.fillRect(0, y, w, h);
    g.setClip(2, y + 2, w - 4, h - 4);
    if (!disabled) {
      if (!highlighted) {
        g.setColor(getStoredInt(123));
      } else {
        g.setColor(0xFFFFFF);
      }
    } else {
      g.setColor(getStoredInt(43));
    }
    g.fillRect(2, y + 2, w - 4, h - 4);
    int backgroundMode = getStoredInt(127);
    int cornerAnchor = getStoredInt(128);
    if (cornersImg != null) {
      // A nonzero resource 127 tiles the image over the inside; zero places one copy at the corner
      // named by resource 128.
      if (backgroundMode != 0) {
        try {
          int j = 0;
          int i = 0;
          for (i = 0; i < 500; i++) {
            g.drawImage(cornersImg, 2 + (i * cornersImg.getWidth()), y + 2 + (j * cornersImg.getHeight()), 20);
            if (i * cornersImg.getWidth() > w - 4) {
              i = -1;
              j++;
            }
            if (j * cornersImg.getHeight() > h - 4) {
              break;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        switch (cornerAnchor) {
          // top left
          case 20:
            g.drawImage(cornersImg, 2, y + 2, cornerAnchor);
            break;
          // top right
          case 24:
            g.drawImage(cornersImg, w - 2, y + 2, cornerAnchor);
            break;
          // bottom left
          case 36:
            g.drawImage(cornersImg, 2, y + h - 2, cornerAnchor);
            break;
          // bottom right
          case 40:
            g.drawImage(cornersImg, w - 2, y + h - 2, cornerAnchor);
            break;
          default:
        }
      }
    }
  }

  /**
   * Draws the four corner dots to make the drawn area appear inset.
   */
  public static void drawInsetCorners(Graphics g, int x, int y, int fillL, int w, int h) {
    g.setColor(getStoredInt(124));
    // top left
    g.drawLine(2, y + 2, 2, y + 2);
    // bottom left
    g.drawLine(2, y + h - 4 + 1, 2, y + h - 4 + 1);
    // top right
    g.drawLine(w - 4 + 1, y + 2, w - 4 + 1, y + 2);
    // bottom right
    g.drawLine(w - 4 + 1, y + h - 4 + 1, w - 4 + 1, y + h - 4 + 1);
  }

  /**
   * Used to make some area appear inset.
   */
  public static void drawInsetRect(Graphics g, int x, int x2, int y, int y2) {
    g.setColor(getStoredInt(51));
    g.drawRect(x + 1, y + 1, x2 - x - 2, y2 - y - 2);
    g.drawRect(x + 2, y + 2, x2 - x - 4, y2 - y - 4);
    g.setColor(getStoredInt(50));
    g.drawLine(x + 1, y + 1, x2 - 1, y + 1);
  }

  /**
   * Semi-3D border
   */
  public static void drawBevel(Graphics g, int x, int x2, int y, int y2, int lightColor, int darkColor) {
    g.setColor(lightColor);
    g.drawLine(x, y2 - 1, x, y + 1);
    g.drawLine(x + 1, y, x2 - 1, y);
    g.setColor(darkColor);
    g.drawLine(x2, y + 1, x2, y2 - 1);
    g.drawLine(x2 - 1, y2, x + 1, y2);
  }

  /**
   * Semi-3D rectangle.
   */
  public static void drawBeveledRect(Graphics g, int x, int x2, int y, int y2, int fillColor, int lightColor, int darkColor) {
    g.setColor(fillColor);
    g.fillRect(x, y + 1, x2 - x, y2 - y - 1);
    drawBevel(g, x, x2, y, y2, lightColor, darkColor);
  }

  /**
   * Returns the palette color value.
   */
  public static int getPaletteColor(int i) {
    switch (i) {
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
      // Index 2 and anything above 7 fall through to red.
      default:
        return 0xFF0000;
    }
  }

  public static void clearImageCache() {
    spriteSheet = null;
    cachedImage131 = null;
    cachedImage126 = null;
    cachedImage74 = null;
    cachedImage132 = null;
    cachedImage130 = null;
    cachedImage133 = null;
  }

  /**
   * Draws one 12x12 cell of the sprite sheet (image 129); the anchor is always
   * top left.
   */
  public static void drawSprite(Graphics g, int index, int x, int y, int anchor) {
    if (spriteSheet == null) {
      spriteSheet = loadImage(129);
    }
    // Column is index / 4 and row is index % 4, each cell 12 pixels, so index 69 is cut from (204,
    // 12). The anchor argument is ignored; 20 is Graphics.TOP | Graphics.LEFT.
    g.drawRegion(spriteSheet, 12 * (index / 4), 12 * (index % 4), 12, 12, 0, x, y, 20);
  }

  public static Image loadImage(int resIndex) {
    // Returns null when the resource entry is missing. Only indices 74, 126, 130, 131, 132 and 133
    // are cached; any other index is decoded again on every call.
    if (SettingsScreen.theme.get((short) resIndex) != null) {
      switch (resIndex) {
        case 74:
          if (cachedImage74 != null) {
            return cachedImage74;
          }
          break;
        case 126:
          if (cachedImage126 != null) {
            return cachedImage126;
          }
          break;
        case 130:
          if (cachedImage130 != null) {
            return cachedImage130;
          }
          break;
        case 131:
          if (cachedImage131 != null) {
            return cachedImage131;
          }
          break;
        case 132:
          if (cachedImage132 != null) {
            return cachedImage132;
          }
          break;
        case 133:
          if (cachedImage133 != null) {
            return cachedImage133;
          }
      }
      Image image = null;
      byte[] bytes = SettingsScreen.theme.getEntryBytes((short) resIndex);
      // A decode failure leaves image null, and that null is stored, so the next call for the same
      // index tries to decode again.
      try {
        image = Image.createImage(bytes, 0, bytes.length);
      } catch (Exception e) {
      }
      switch (resIndex) {
        case 74:
          cachedImage74 = image;
          break;
        case 126:
          cachedImage126 = image;
          break;
        case 130:
          cachedImage130 = image;
          break;
        case 131:
          cachedImage131 = image;
          break;
        case 132:
          cachedImage132 = image;
          break;
        case 133:
          cachedImage133 = image;
      }
      return image;
    }
    return null;
  }

  /**
   * Generates a gradient of the given number of steps from one color to
   * another.
   *
   * @param fromColor the color to start fading from
   * @param toColor the color to end the fading to
   * @param steps the total number of steps to generate
   * @return the colors, or null when fromColor is -1 or steps is 0
   */
  public static final int[] makeGradient(int fromColor, int toColor, int steps) {
    // The array is allocated before the checks, so a negative steps throws
    // NegativeArraySizeException instead of returning null.
    int[] gradient = new int[steps];
    if (fromColor == -1 || steps == 0) {
      return null;
    }
    // A single step holds only the start colour.
    if (steps == 1) {
      gradient[0] = fromColor;
      return gradient;
    }
    // Each channel is held in 8.8 fixed point so fractional steps add up. For 0x000000 to 0xFF0000
    // in 3 steps, dR = (255 << 8) / 2 = 32640, giving 0x7F0000 and then 0xFF0000.
    int a = (fromColor >>> 24) << 8;
    int dA = (((toColor >>> 24) - (fromColor >>> 24)) << 8) / (steps - 1);
    int r = (fromColor >>> 16 & 0xFF) << 8;
    int dR = (((toColor >>> 16 & 0xFF) - (fromColor >>> 16 & 0xFF)) << 8) / (steps - 1);
    int g = (fromColor >>> 8 & 0xFF) << 8;
    int dG = (((toColor >>> 8 & 0xFF) - (fromColor >>> 8 & 0xFF)) << 8) / (steps - 1);
    int b = (fromColor >>> 0 & 0xFF) << 8;
    int dB = (((toColor >>> 0 & 0xFF) - (fromColor >>> 0 & 0xFF)) << 8) / (steps - 1);
    gradient[0] = fromColor;
    // channels are kept in 8.8 fixed point
    for (int i = 1; i < steps; i++) {
      a += dA;
      g += dG;
      r += dR;
      b += dB;
      // a, r and g carry 8 fraction bits, so a shifts left 16 to reach bits 24 to 31 and b shifts
      // right 8 to drop its fraction.
      gradient[i] = (a << 16 & 0xFF000000) | (r << 8 & 0x00FF0000) | (g << 0 & 0x0000FF00) | (b >>> 8);
    }
    return gradient;
  }

  /**
   * Returns the number of characters of the String that fit in the pixel
   * lengthLimit when measured with the current font of g.
   */
  public static final int getFittingLength(String s, int lengthLimit, Graphics g) {
    if (s == null) {
      return -1;
    }
    int length = g.getFont().stringWidth(s);
    if (length <= lengthLimit) {
      return s.length();
    }
    // The guess is then walked one character at a time up or down until the prefix width crosses
    // lengthLimit.
    int l = lengthLimit / length * s.length(); // initial guess

    if (g.getFont().stringWidth(s.substring(0, l)) <= lengthLimit) {
      do {
        l++;
      } while (g.getFont().stringWidth(s.substring(0, l)) <= lengthLimit);
      return l - 1;
    }
    do {
      l--;
    } while (g.getFont().stringWidth(s.substring(0, l)) <= lengthLimit);
    return l + 1;
  }

  /**
   * Similar to getFittingLength only that it returns the String that has ellipsis appended when truncated.
   */
  public static final String truncateWithEllipsis(String s, int lengthLimit, Graphics g) {
    if (s == null) {
      return null;
    }
    int length = g.getFont().stringWidth(s);
    if (length > lengthLimit) {
      int dotsLength = (g.getFont().getStyle() == Font.STYLE_BOLD) ? SettingsScreen.ellipsisWidth : SettingsScreen.smallEllipsisWidth;
      // Scales the character count by the width ratio. Example: 40 characters 200 pixels wide,
      // limit 100, ellipsis 10 gives a first guess of 90 * 40 / 200 = 18.
      int l = (lengthLimit - dotsLength) * s.length() / length; // initial guess
      int totalLength = g.getFont().stringWidth(s.substring(0, l));
      int sLength = s.length();
      if (totalLength + dotsLength > lengthLimit) {
        do {
          l--;
        } while (l > 0 && g.getFont().stringWidth(s.substring(0, l)) + dotsLength > lengthLimit);
        return s.substring(0, Math.max(l, 0)) + "...";
      }
      do {
        l++;
        // The whole string fits with the ellipsis, so it is returned whole with "..." added.
        if (l > sLength) {
          return s.substring(0, sLength) + "...";
        }
        totalLength = g.getFont().stringWidth(s.substring(0, l));
      } while (totalLength + dotsLength <= lengthLimit);
      return s.substring(0, l - 1) + "...";
    }
    return s;
  }

  /**
   * Consecutive delimiters give empty pieces and the tail is always added, so "a,,b" gives {"a",
   * "", "b"} and "" gives {""}.
   */
  public static String[] splitString(String str, String delimiter) {
    Vector resultVector = new Vector();
    int endIndex = str.indexOf(delimiter);
    int startIndex = 0;
    int i = 0;
    while (i < str.length()) {
      if (endIndex == -1) {
        i = str.length();
      } else {
        resultVector.addElement(str.substring(startIndex, endIndex));
        startIndex = endIndex + delimiter.length();
        endIndex = str.indexOf(delimiter, endIndex + delimiter.length());
        i += delimiter.length();
      }
    }
    resultVector.addElement(str.substring(startIndex));
    String[] result = new String[resultVector.size()];
    resultVector.copyInto(result);
    return result;
  }

  /**
   * Wraps a string with the specified font within the width provided.
   */
  public static Vector wrapText(String text, Font f, int width, String breaks, int graphicsType) {
    int index = 1;
    String nl = "\n";
    String remainingText = text;
    Vector splitText = new Vector();
    try {
      while (!remainingText.equals("")) {
        if (splitText.size() == 0) {
        }
        int newIndex = remainingText.indexOf(nl);
        // A newline at index 0 is not taken as a break here; the width test below decides that
        // line.
        if (newIndex > 0) {
          if (f.stringWidth(remainingText.substring(0, newIndex)) > width) {
            newIndex = -1;
          }
        }
        if (newIndex == -1) {
          if (index <= remainingText.length()) {
            if (f.stringWidth(remainingText.substring(0, index)) <= width) {
              newIndex = 1; // we want the text to get bigger
            } else {
              newIndex = -1; // we want the text to get smaller
            }
            if (index < remainingText.length()) {
              do {
                if (f.stringWidth(remainingText.substring(0, index)) <= width && f.stringWidth(remainingText.substring(0, index + 1)) > width) {
                  break;
                }
                index += newIndex;
              } while (index != remainingText.length());
            }

          } else {
            index = remainingText.length();
          }
          newIndex = index;
          // move back to the last break character, if any
          if (!breaks.equals("") && index < remainingText.length()) {
            int breakIndex = index;
            do {
              if (breaks.indexOf(remainingText.substring(breakIndex - 1, breakIndex)) != -1) {
                newIndex = breakIndex;
                break;
              }
              breakIndex--;
            } while (breakIndex != 0);
          }
        }
        index = newIndex;
        splitText.addElement(remainingText.substring(0, index));
        if (index == remainingText.length()) {
          remainingText = "";
        } else {
          remainingText = remainingText.substring(index);
          // The newline that ended the line is consumed so the next line does not start with it.
          if (remainingText.substring(0, 1).equals(nl)) {
            remainingText = remainingText.substring(1);
          }
        }
      }
    } catch (Exception e) {
    }
    return splitText;
  }

  /**
   * Replaces any occurences of the "replace" String with the "with" String
   * present in the passed in "str" String.
   */
  public static String replaceString(String str, String replace, String with) {
    String newString = "";
    if (str == null) {
      return str;
    }
    while (true) {
      int idx = str.indexOf(replace);
      if (idx != -1) {
        String firstPart = str.substring(0, idx);
        str = str.substring(idx + replace.length());
        newString += (firstPart + with);
      } else {
        newString += str;
        return newString;
      }
    }
  }

  /**
   * HTML line reader which splits on the < and > tags, adding each piece to
   * the vector individually.
   */
  public static Vector readLines(InputStreamReader in) {
    String text = null;
    Vector tokens = new Vector();
    String pending = "";
    // Returns text and tags as separate elements; a tag keeps its angle brackets, text spanning
    // lines is joined with a single space, and blank lines are skipped.
    while ((text = readLine(in)) != null) {
      text = text.trim();
      if (text.length() == 0) {
        continue;
      }
      if (pending.length() > 0) {
        pending += " ";
      }
      int ind = 0;
      do {
        ind = text.indexOf("<");
        if (ind != -1) {
          String token = pending + text.substring(0, ind);
          if (token.length() > 0) {
            tokens.addElement(token);
          }
          // The "<" was cut off by the substring, so it is put back as the start of the tag piece.
          pending = "<";
          text = text.substring(ind + 1);
        }
        ind = text.indexOf(">");
        if (ind != -1) {
          String token = pending + text.substring(0, ind + 1);
          if (token.length() > 0) {
            tokens.addElement(token);
          }
          pending = "";
          text = text.substring(ind + 1);
        }
      } while (text.indexOf("<") != -1 || text.indexOf(">") != -1);
      pending += text;
    }
    if (pending.length() > 0) {
      tokens.addElement(pending);
    }
    return tokens;
  }

  /**
   * Splits a tag into its space separated parts, keeping quoted values that
   * contain spaces together. parseIndex holds the scan position between parts.
   * Assume a tag of the most complicated form: <sometag attr1="this is attr" attr =2 >
   */
  public static Vector parseTagAttributes(String tagLine) {
    int countAttr = 1;
    int quoteCount = 0;
    Vector attrFound = new Vector(1);
    // "= " becomes "=" so that a value after a spaced equals sign stays in the same part as its
    // name.
    tagLine = replaceString(tagLine, "= ", "=");
    tagLine = replaceString(tagLine, "<", "");
    tagLine = replaceString(tagLine, "/>", ">");
    tagLine = replaceString(tagLine, ">", "");
    String attribute = "";
    while (true) {
      int endGroup = 1;
      int idx = -1;
      // continue from the space that preceded the previous part
      if (countAttr > 1) {
        endGroup = countAttr - 1;
        // Resumes at the space recorded on the previous pass instead of rescanning from the start
        // of the tag.
        idx = parseIndex;
      }
      String token;
      while (true) {
        int beginGroup = idx;
        parseIndex = beginGroup;
        idx = tagLine.indexOf(' ', beginGroup + 1);
        if (countAttr == endGroup) {
          if (idx != -1) {
            token = tagLine.substring(beginGroup + 1, idx);
          } else {
            token = tagLine.substring(beginGroup + 1, tagLine.length());
          }
          break;
        }
        if (idx == -1) {
          token = null;
          break;
        }
        endGroup++;
      }
      if (token == null) {
        break;
      }
      int i = 0;
      int count = 0;
      do {
        i = token.indexOf("\"", i);
        if (i != -1) {
          count++;
          i++;
        }
      } while (i != token.length() && i != -1);
      quoteCount += count;
      if (attribute.length() > 0) {
        token = attribute + " " + token;
      }
      attribute = token;
      if (quoteCount % 2 == 0) {
        attrFound.addElement(attribute);
        attribute = "";
      }
      countAttr++;
    }
    return attrFound;
  }

  /**
   * Formats the time of day as h:mm AM/PM.
   */
  public static String formatTime(Calendar timeStamp) {
    String timeH = "";
    String timeM = "";
    String timeS = "";
    String amPm = "AM";
    // Calendar.HOUR runs 0 to 11, so hour 0 shows as 12; 13:05 gives "1:05 PM".
    int hours = timeStamp.get(Calendar.HOUR);
    int minutes = timeStamp.get(Calendar.MINUTE);
    if (hours == 0) {
      hours = 12;
    }
    timeH += hours;
    timeM = "" + minutes;
    if (minutes < 10) {
      timeM = "0" + minutes;
    }
    timeS += timeH + ":" + timeM + " ";
    if (timeStamp.get(Calendar.AM_PM) != 0) {
      amPm = "PM";
    }
    timeS += amPm;
    return timeS;
  }

  /**
   * Cuts the url back to its last /, prefixes it with http:// and falls back to
   * SettingsScreen.defaultUrl when it does not share its first 43 characters.
   */
  public static String normalizeUrl(String url) {
    boolean overSSL = false;
    String str = null;
    if (url == null) {
      return "";
    }
    if (url.startsWith("http://")) {
      str = url.substring(7);
    } else if (url.startsWith("https://")) {
      overSSL = true;
      str = url.substring(8);
    } else {
      str = url;
    }
    if (str.length() == 0) {
      return "";
    }
    // now get rid of all but 1 slash on the righthand side
    int slashIndex = str.lastIndexOf('/');
    if (slashIndex == -1) {
      // slash not found tack one on the end
      str = str + "/";
    } else {
      str = str.substring(0, slashIndex + 1);
    }
    if (overSSL) {
      str = "https://" + str;
    } else {
      str = "http://" + str;
    }
    // must contain the first 43 characters of SettingsScreen.defaultUrl
    if (!str.regionMatches(false, 0, SettingsScreen.defaultUrl, 0, 43)) {
      return SettingsScreen.defaultUrl;
    } else {
      return str;
    }
  }

  /**
   * Parses #FF00FF color value into 24 bit integer color value.
   */
  public static int parseColor(String s) {
    if (s == null) {
      return 0xFFFFFF;
    }
    s = s.toLowerCase();
    if (s.equals("black")) {
      return 0x000000;
    } else if (s.equals("blue")) {
      return 0x0000FF;
    } else if (s.equals("cyan")) {
      return 0x00FFFF;
    } else if (s.equals("gray")
        || s.equals("grey")) {
      return 0x808080;
    } else if (s.equals("green")) {
      return 0x00FF00;
    } else if (s.equals("magenta")) {
      return 0xFF00FF;
    } else if (s.equals("red")) {
      return 0xFF0000;
    } else if (s.equals("white")) {
      return 0xFFFFFF;
    } else if (s.equals("yellow")) {
      return 0xFFFF00;
    }
    // parse #FF00FF
    if (s.startsWith("#") && s.length() > 1) {
      s = s.substring(1);
    }
    // parse 0xFF00FF
    if (s.startsWith("0x") && s.length() > 2) {
      s = s.substring(2);
    }
    // Anything not a known name is read as hex; a bad value throws NumberFormatException to the
    // caller.
    return Integer.parseInt(s, 16);
  }

  /**
   * Queues an object for the background thread.
   */
  public boolean enqueue(Object request) {
    synchronized (pendingQueue) {
      pendingQueue.addElement(request);
      // Wakes the worker if it is waiting on the empty queue; the lock must be held for notify.
      pendingQueue.notify();
    }
    return true;
  }

  /**
   * Rounds up for a positive remainder: ceilDiv(7, 2) = 4 and ceilDiv(6, 2) = 3. A negative
   * remainder falls back to truncating division.
   */
  public static final int ceilDiv(int numerator, int denominator) {
    if (numerator % denominator > 0) {
      return (numerator / denominator + 1);
    } else {
      return numerator / denominator;
    }
  }

  /**
   * Returns the integer value of a resource, or 0 when it is missing.
   */
  public static int getStoredInt(int index) {
    // Missing entries read as 0, which callers use directly as a colour (black).
    if (SettingsScreen.theme.get((short) index) != null) {
      return SettingsScreen.theme.getInt((short) index);
    } else {
      return 0x000000;
    }
  }

  /**
   * Returns a string resource, or null when no config record is loaded.
   */
  public static String getStringResource(int index) {
    if (SettingsScreen.localeStore != null) {
      return SettingsScreen.localeStore.getString((short) index);
    } else {
      return null;
    }
  }

  public static boolean supportsFileConnection() {
    try {
      // The property is only set on devices with the JSR-75 FileConnection API.
      if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
        return false;
      }
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  public static boolean isEmpty(String s) {
    if (s == null || s.length() == 0) {
      return true;
    }
    return false;
  }

  public static boolean supportsVideoCapture() {
    try {
      if (System.getProperty("microedition.media.version") == null) {
        return false;
      }
      if ("true".equals(System.getProperty("supports.video.capture") != null ? System.getProperty("supports.video.capture") : "")) {
        return true;
      }
    } catch (Exception e) {
    }
    return false;
  }

  public static void saveText(String txt) {
    RecordStore prefStore = null;
    try {
      // Keeps a single record with id 1, overwritten on each save.
      prefStore = RecordStore.openRecordStore("47", true);
      byte[] data = txt.getBytes();
      if (prefStore.getNumRecords() == 0) {
        prefStore.addRecord(data, 0, data.length);
      } else {
        prefStore.setRecord(1, data, 0, data.length);
      }
    } catch (Exception ignore) {

    } finally {
      SettingsScreen.closeStore(prefStore);
    }
    return;
  }

  public static String loadText() {
    String txt = null;
    RecordStore prefStore = null;
    try {
      // Not creating the store means a missing store throws, is caught, and yields null.
      prefStore = RecordStore.openRecordStore("47", false);
      if (prefStore.getNumRecords() == 0) {
        return null;
      }
      txt = new String(prefStore.getRecord(1));
    } catch (Exception ignore) {
    } finally {
      SettingsScreen.closeStore(prefStore);
    }
    return txt;
  }

  /**
   * Resolves a relative URL against SettingsScreen.defaultUrl and fills in the
   * access key.
   */
  public static String buildUrl(String currentPage, String accesskey) {
    String url = currentPage;
    if (!url.startsWith("http")) {
      url = joinUrl(url, SettingsScreen.defaultUrl);
    }
    if (accesskey != null) {
      return replacePlaceholder(url, accesskey);
    }

    return url;
  }

  /**
   * Joins a relative url onto a base url with exactly one slash between them.
   */
  public static String joinUrl(String url, String baseUrl) {
    if (!url.startsWith("http")) {
      if (baseUrl.endsWith("/")) {
        if (url.startsWith("/")) {
          url = baseUrl + url.substring(1, url.length());
        } else {
          url = baseUrl + url;
        }
      } else if (!url.startsWith("/")) {
        url = baseUrl + "/" + url;
      } else {
        url = baseUrl + url;
      }
    }
    return url;
  }

  /**
   * Replaces the first %s in the url with the access key.
   */
  public static String replacePlaceholder(String url, String accesskey) {
    if (accesskey != null) {
      int pos = 0;
      // Only the first %s is replaced; later ones stay as they are.
      if ((pos = url.indexOf("%s", 0)) >= 0) {
        return url.substring(0, pos) + accesskey + url.substring(pos + 2, url.length());
      }
    }
    return url;
  }

  /**
   * Replaces spaces with %20.
   */
  public static String encodeSpaces(String text) {
    StringBuffer encoded = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case 0x20:
          encoded.append("%20");
          break;
        default:
          encoded.append(c);
          break;
      }
    }
    return (encoded.toString());
  }

  /**
   * lastChar starts as (char) -1, a value never produced by a successful read, so an empty buffer can
   * tell end of stream (null) from a blank line (""). A carriage return is dropped and a line feed
   * ends the line.
   */
  private static synchronized String readLine(InputStreamReader in) {
    char lastChar = (char) -1;
    String s = null;
    StringBuffer sb = new StringBuffer();
    try {
      while (true) {
        int charCode = in.read();
        if (charCode == -1) {
          break;
        }
        lastChar = (char) charCode;
        if (lastChar == '\n') {
          break;
        }
        if (lastChar != '\r') {
          sb.append(lastChar);
        }
      }
    } catch (Exception ex) {
    }
    if (sb.length() == 0) {
      if (lastChar == (char) -1) {
        return null;
      }
      return "";
    } else {
      s = sb.toString();
    }
    return s;
  }

  /**
   * Each instance starts its own worker thread, which runs for the life of the program.
   */
  public GraphicsUtil() {
    pendingQueue = new Vector();
    new Thread(this).start();
  }

  public static boolean clearRecords() {
    // Holds the cache lock over the deletes and the rewrite so no other writer sees a half cleared
    // map.
    synchronized (SettingsScreen.imageCache) {
      // delete the record store of every cached entry
      Enumeration persistEntries = SettingsScreen.imageCache.keys();
      while (persistEntries.hasMoreElements()) {
        Object key = persistEntries.nextElement();
        try {
          // The cache values are record store names, so each entry's own store is deleted before
          // the map is cleared and saved empty.
          RecordStore.deleteRecordStore(SettingsScreen.imageCache.get(key).toString());
        } catch (Exception e1) {
        }
      }

      SettingsScreen.imageCache.clear();
      persistCache();
    }

    return true;

  }

  /**
   * Handles queued objects one at a time on the background thread.
   */
  public void run() {
    // The loop never ends. After a wait with no work, item stays null, and the 200 ms sleep
    // spaces out the passes.
    do {
      Object item;
      synchronized (pendingQueue) {
        item = null;
        if (pendingQueue.size() > 0) {
          item = pendingQueue.elementAt(0);
          pendingQueue.removeElementAt(0);
        } else {
          try {
            pendingQueue.wait();
          } catch (InterruptedException e) {
          }
        }
      }
      if (item != null) {
        // Only BuddyInfo and ChatSession items are acted on; any other queued object is dropped.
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
      } catch (Exception ex) {
      }
    } while (true);
  }

  /**
   * Rewrites record store "40" with every key and value of SettingsScreen.imageCache.
   */
  public static void persistCache() {
    ByteArrayOutputStream out = null;
    DataOutputStream dos = null;
    synchronized (SettingsScreen.imageCache) {
      RecordStore recordStore = null;
      try {
        // The store is deleted and rebuilt so no stale record survives; each key and value pair
        // becomes one record of two UTF strings.
        RecordStore.deleteRecordStore("40");
      } catch (Exception e) {
      }
      try {
        recordStore = RecordStore.openRecordStore("40", true);
        Enumeration persistEntries = SettingsScreen.imageCache.keys();
        while (persistEntries.hasMoreElements()) {
          Object key = persistEntries.nextElement();
          out = new ByteArrayOutputStream();
          dos = new DataOutputStream(out);
          dos.writeUTF(key.toString());
          dos.writeUTF(SettingsScreen.imageCache.get(key).toString());
          dos.flush();
          dos.close();
          recordStore.addRecord(out.toByteArray(), 0, out.size());
        }
      } catch (Exception ignore) {
      } finally {
        SettingsScreen.closeStore(recordStore);
      }
    }
  }

  /**
   * Saves an entry in its own record store named "e" plus its url; returns
   * false only when the store is full.
   */
  public static synchronized boolean storeEntry(int type, String srcUrl, String cacheUrl, String mimeType, byte[] rawData) {
    Image img = null;
    Image[] imgs = null;
    ByteArrayOutputStream out = null;
    DataOutputStream dos = null;
    RecordStore recordStore = null;
    try {
      switch (type) {
        case 0:
        case 1:
        case 2:
          img = Image.createImage(rawData, 0, rawData.length);
          break;
        case 3:
          imgs = SettingsScreen.decodeImageArray(rawData);
          break;
        case 4:
          img = (Image) (SettingsScreen.decodeImageWithStream(rawData))[0];
          break;
        default:
          break;
      }

      ChatItem entry = new ChatItem(type, srcUrl, cacheUrl, mimeType, img, imgs, rawData);

      out = new ByteArrayOutputStream();

      dos = new DataOutputStream(out);

      switch (entry.kind) {
        case 0:
          dos.writeInt(entry.kind);
          dos.writeUTF(entry.name);
          dos.writeUTF(entry.id);
          break;
        case 1:
        case 2:
        case 3:
        case 4:
          dos.writeInt(entry.kind);
          dos.writeUTF(entry.name);
          dos.writeUTF(entry.id);
          dos.writeUTF(entry.text);
          dos.writeInt(rawData.length);
          dos.write(rawData);
          break;
        default:
          break;
      }

      dos.flush();

      final byte[] bytes = out.toByteArray();

      // Type 0 entries are stored under the cache url, all others under the source url; loadEntry
      // is keyed by whichever url was used here.
      if (type == 0) {
        recordStore = RecordStore.openRecordStore("e" + cacheUrl, true);
      } else {
        recordStore = RecordStore.openRecordStore("e" + srcUrl, true);
      }
      // RMS record ids start at 1, so an existing store is overwritten in place and each store
      // holds one record.
      if (recordStore.getNumRecords() != 0) {
        recordStore.setRecord(1, bytes, 0, bytes.length);
      } else {
        recordStore.addRecord(bytes, 0, bytes.length);
      }
    } catch (RecordStoreFullException e) {
      // the store is full
      return false;
    } catch (Exception e) {
    } finally {
      try {
        out.close();
      } catch (Exception ignore) {
      }
      try {
        dos.close();
      } catch (Exception ignore) {
      }
      SettingsScreen.closeStore(recordStore);
    }
    return true;
  }

  /**
   * Loads an entry saved by storeEntry, or returns null when it cannot be read.
   */
  public static synchronized ChatItem loadEntry(String url) {
    ChatItem entry = null;
    RecordStore recordStore = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      recordStore = RecordStore.openRecordStore("e" + url, false);
      byte[] data = recordStore.getRecord(1);
      bais = new ByteArrayInputStream(data);
      dis = new DataInputStream(bais);
      entry = new ChatItem();
      int type = dis.readInt();
      switch (type) {
        case 0:
          entry.kind = type;
          entry.name = dis.readUTF();
          entry.id = dis.readUTF();
          break;
        case 1:
        case 2:
          entry.kind = type;
          entry.name = dis.readUTF();
          entry.id = dis.readUTF();
          entry.text = dis.readUTF();
          int length = dis.readInt();
          data = new byte[length];
          // A single read is not required to fill the buffer; a short read leaves trailing zero
          // bytes.
          dis.read(data, 0, length);
          entry.image = Image.createImage(data, 0, length);
          break;
        case 3:
          entry.kind = type;
          entry.name = dis.readUTF();
          entry.id = dis.readUTF();
          entry.text = dis.readUTF();
          length = dis.readInt();
          data = new byte[length];
          dis.read(data, 0, length);
          entry.frames = SettingsScreen.decodeImageArray(data);
          break;
        case 4:
          entry.kind = type;
          entry.name = dis.readUTF();
          entry.id = dis.readUTF();
          entry.text = dis.readUTF();
          length = dis.readInt();
          data = new byte[length];
          dis.read(data, 0, length);
          // rawData is kept only for type 4; types 1 to 3 keep just the decoded images.
          entry.image = (Image) (SettingsScreen.decodeImageWithStream(data))[0];
          entry.data = data;
          break;
        default:
          break;
      }
    } catch (Exception ignore) {
      return null;
    } finally {
      try {
        bais.close();
      } catch (Exception ignore2) {
      }
      try {
        dis.close();
      } catch (Exception ignore2) {
      }
      SettingsScreen.closeStore(recordStore);
    }
    return entry;
  }
}
