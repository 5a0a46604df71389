/*
 * Static drawing, text, URL, color and storage helpers for a MIDP user interface, plus a small
 * worker thread. Widget painters read colors and images from the theme in SettingsScreen.theme
 * through getStoredInt and loadImage; loadImage and drawSprite keep decoded images in static
 * fields until clearImageCache drops them. Text helpers measure strings with the current Font to
 * fit, wrap or shorten them. RecordStore helpers save a settings string, an index of the image
 * cache, and serialized ChatItem resources. Creating an instance starts a thread that takes
 * objects handed to enqueue off a shared queue and dispatches them by type.
 */
package com.quavovia.Roshan2;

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
import tyg.app.BuddyList;
import tyg.app.ChatItem;
import tyg.app.BuddyInfo;

/**
 * Besides the static helpers, each instance owns one messageQueue and one worker thread; enqueue
 * adds to the queue and run takes items off it.
 */
public final class UiUtils implements Runnable {

   /**
    * Decoded theme images kept between calls; loadImage fills the fields for resources 131, 133,
    * 130, 132, 126 and 74, drawSprite fills regionSheet with resource 129, and clearImageCache
    * nulls every one so the next call decodes again from the current theme.
    */
   private static Image image131;
   private static Image barImage;
   private static Image tileImage;
   private static Image image132;
   private static Image regionSheet;
   /**
    * Holds the position reached by the previous token search in parseAttributes, so each token
    * resumes from there; it is static and shared by every call, and starts at -1 so the first
    * search begins at index 0.
    */
   private static int parseCursor = -1;
   private static Image buttonBackgroundImage;
   private static Image image74;
   /**
    * Items passed from enqueue to run; every access is made while holding this Vector's own
    * monitor.
    */
   private Vector messageQueue;


   public static void drawUpArrow(Graphics g, int x, int y) {
      drawSprite(g, 68, x, y, 20);
   }

   public static void drawDownArrow(Graphics g, int x, int y) {
      drawSprite(g, 69, x, y, 20);
   }

   public static void drawCheckIcon(Graphics g, int x, int y) {
      drawSprite(g, 59, x, y, 20);
   }

   public static void drawCheckbox(Graphics g, boolean selected, int x, int y) {
      // Sprite 61 is the checked box and 60 the empty one; drawRadio uses 63 and 62 the same way.
      drawSprite(g, selected? 61 : 60, x, y, 20);
   }

   public static void drawRadio(Graphics g, boolean selected, int x, int y) {
      drawSprite(g, selected? 63 : 62, x, y, 20);
   }

   /**
    * Tiles theme image 130 in a 6-pixel grid. Each row runs until a tile starts past w, so one
    * tile may extend beyond the right edge. Example: w=20 and h=10 draw columns 0 to 4 (4*6=24>20)
    * on rows 0 and 1; row 2 gives 12>10 and stops the loop before drawing.
    */
   public static void drawTiledPattern(Graphics g, int x, int y, int w, int h) {
      Image tile = loadImage(130);
      int row = 0;

      // The column counter restarts at -1 on each new row
      for(int col = 0; col < 100; ++col) {
         g.drawImage(tile, x + col * 6, y + row * 6, 20);
         if(col * 6 > w) {
            col = -1;
            ++row;
         }

         if(row * 6 > h) {
            break;
         }
      }

   }

   /**
    * Paints an 8-pixel-high strip of tiled image 133 and then an optional 12-pixel marker sprite
    * at its centre; styles other than 0 and 1 draw no marker.
    */
   public static void drawBarWithMarker(Graphics g, int x, int y, int w, int h, int style) {
      int stripHeight = 8;
      // The clip keeps the tiles, which may overshoot in both directions, inside the strip; it is
      // still set when the method returns.
      g.setClip(x, y, w, 8);
      Image tile = loadImage(133);
      int row = 0;

      // The column counter restarts at -1 on each new row
      for(int col = 0; col < 1000; ++col) {
         g.drawImage(tile, x + col * tile.getWidth(), y + row * tile.getHeight(), 20);
         if(col * tile.getWidth() > w) {
            col = -1;
            ++row;
         }

         if(row * tile.getHeight() > stripHeight) {
            break;
         }
      }

      switch(style) {
      case 0:
         // w/2 - 6 centres the 12-pixel sprite; style 1 draws a different sprite 4 pixels higher.
         drawSprite(g, 70, x + w / 2 - 6, y, 20);
         break;
      case 1:
         drawSprite(g, 71, x + w / 2 - 6, y - 4, 20);
      }

   }

   /**
    * Fills the whole rectangle with border color 124, fills the area inset by 2 pixels with fill,
    * then paints one pixel in the border color at each inner corner so the inner area looks
    * rounded. Example: w=100 puts the corner dots at x=2 and x=97.
    */
   public static void drawPanel(Graphics g, int x, int y, int z, int w, int h, Image bg, int fill, boolean fade) {
      // x is not used; the panel starts at the left edge
      g.setClip(0, y, w, h);
      g.setColor(getStoredInt(124));
      g.fillRect(0, y, w, h);
      g.setClip(2, y + 2, w - 4, h - 4);
      g.setColor(fill);
      g.fillRect(2, y + 2, w - 4, h - 4);
      g.setColor(getStoredInt(124));
      g.drawLine(2, y + 2, 2, y + 2);
      g.drawLine(2, y + h - 4 + 1, 2, y + h - 4 + 1);
      g.drawLine(w - 4 + 1, y + 2, w - 4 + 1, y + 2);
      g.drawLine(w - 4 + 1, y + h - 4 + 1, w - 4 + 1, y + h - 4 + 1);
   }

   /**
    * Fill color depends on state: disabled uses theme color 43, focused uses white, otherwise
    * color 123. Theme image 126 is drawn over the fill only in the normal state, since bg stays
    * null when focused or disabled.
    */
   public static void drawButtonBackground(Graphics g, int x, int y, int z, int w, int h, boolean focus, boolean disabled) {
      Image bg = null;
      if(!focus && !disabled) {
         bg = loadImage(126);
      }

      // x is not used; the button starts at the left edge
      g.setClip(0, y, w, h);
      g.setColor(getStoredInt(124));
      g.fillRect(0, y, w, h);
      g.setClip(2, y + 2, w - 4, h - 4);
      if(!disabled) {
         if(!focus) {
            g.setColor(getStoredInt(123));
         } else {
            g.setColor(16777215);
         }
      } else {
         g.setColor(getStoredInt(43));
      }

      g.fillRect(2, y + 2, w - 4, h - 4);

      // Resource 127 switches on tiling; otherwise resource 128 is the anchor
      int tileBackground = getStoredInt(127);
      int backgroundAnchor = getStoredInt(128);
      if(bg != null) {
         if(tileBackground != 0) {
            try {
               int row = 0;

               // Same row-by-row tiling as drawTiledPattern but with the image's own size; the 500
               // limit on i only matters if a row never wraps.
               for(int i = 0; i < 500; ++i) {
                  g.drawImage(bg, 2 + i * bg.getWidth(), y + 2 + row * bg.getHeight(), 20);
                  if(i * bg.getWidth() > w - 4) {
                     i = -1;
                     ++row;
                  }

                  if(row * bg.getHeight() > h - 4) {
                     break;
                  }
               }
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         } else {
            // The anchors are the Graphics constants TOP|LEFT (20), TOP|RIGHT (24), BOTTOM|LEFT
            // (36) and BOTTOM|RIGHT (40), each matched with the inner corner inside the 2-pixel
            // border; any other value draws no image.
            switch(backgroundAnchor) {
            case 20:
               g.drawImage(bg, 2, y + 2, backgroundAnchor);
               break;
            case 24:
               g.drawImage(bg, w - 2, y + 2, backgroundAnchor);
               break;
            case 36:
               g.drawImage(bg, 2, y + h - 2, backgroundAnchor);
               break;
            case 40:
               g.drawImage(bg, w - 2, y + h - 2, backgroundAnchor);
            }
         }
      }

   }

   /**
    * Repaints only the four rounding pixels that drawPanel and drawButtonBackground place at the
    * inner corners, leaving everything else as it is.
    */
   public static void drawCorners(Graphics g, int x, int y, int z, int w, int h) {
      g.setColor(getStoredInt(124));
      g.drawLine(2, y + 2, 2, y + 2);
      g.drawLine(2, y + h - 4 + 1, 2, y + h - 4 + 1);
      g.drawLine(w - 4 + 1, y + 2, w - 4 + 1, y + 2);
      g.drawLine(w - 4 + 1, y + h - 4 + 1, w - 4 + 1, y + h - 4 + 1);
   }

   /**
    * Draws two nested rectangles 1 and 2 pixels inside the bounds in theme color 51, then repaints
    * the outer rectangle's top edge in color 50. Arguments come in left, right, top, bottom order.
    */
   public static void drawInsetFrame(Graphics g, int left, int right, int top, int bottom) {
      g.setColor(getStoredInt(51));
      g.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
      g.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
      g.setColor(getStoredInt(50));
      g.drawLine(left + 1, top + 1, right - 1, top + 1);
   }

   /**
    * Top and left edges use the first color, right and bottom the second; every line stops one
    * pixel short of the corners, so the four corner pixels stay unpainted and the box looks
    * rounded.
    */
   public static void drawBevel(Graphics g, int left, int right, int top, int bottom, int topLeftColor, int bottomRightColor) {
      g.setColor(topLeftColor);
      g.drawLine(left, bottom - 1, left, top + 1);
      g.drawLine(left + 1, top, right - 1, top);
      g.setColor(bottomRightColor);
      g.drawLine(right, top + 1, right, bottom - 1);
      g.drawLine(right - 1, bottom, left + 1, bottom);
   }

   public static void fillBevel(Graphics g, int left, int right, int top, int bottom, int fillColor, int topLeftColor, int bottomRightColor) {
      g.setColor(fillColor);
      // Covers columns left to right-1 and rows top+1 to bottom-1; the bevel then draws over the
      // edges.
      g.fillRect(left, top + 1, right - left, bottom - top - 1);
      drawBevel(g, left, right, top, bottom, topLeftColor, bottomRightColor);
   }

   /**
    * Maps codes 0 to 7 to fixed RGB values; code 2 and any unknown code share the same pure red
    * 0xFF0000, and code 6 is black.
    */
   public static int getPaletteColor(int code) {
      switch(code) {
      case 0:
         return 550964;
      case 1:
         return 4221632;
      case 2:
      default:
         return 16711680;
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
      }
   }

   /**
    * After a theme change, calling this makes loadImage and drawSprite decode fresh images instead
    * of returning old ones.
    */
   public static void clearImageCache() {
      regionSheet = null;
      image131 = null;
      buttonBackgroundImage = null;
      image74 = null;
      image132 = null;
      tileImage = null;
      barImage = null;
   }

   /**
    * The sheet is a grid of 12x12 cells arranged four to a column.
    */
   public static void drawSprite(Graphics g, int icon, int x, int y, int anchor) {
      if(regionSheet == null) {
         regionSheet = loadImage(129);
      }

      // icon / 4 picks the column and icon % 4 the row. Example: icon 69 reads the cell at (204,
      // 12). The drawing always uses anchor 20.
      g.drawRegion(regionSheet, icon / 4 * 12, icon % 4 * 12, 12, 12, 0, x, y, 20);
   }

   /**
    * Returns null when the theme has no entry for rid. The six cached IDs return their stored
    * image when one exists; every other ID is decoded from the theme bytes on each call.
    */
   public static Image loadImage(int rid) {
      if(SettingsScreen.theme.get((short)rid) != null) {
         if(rid == 126 && buttonBackgroundImage != null) {
            return buttonBackgroundImage;
         }

         if(rid == 132 && image132 != null) {
            return image132;
         }

         if(rid == 133 && barImage != null) {
            return barImage;
         }

         if(rid == 130 && tileImage != null) {
            return tileImage;
         }

         if(rid == 131 && image131 != null) {
            return image131;
         }

         if(rid == 74 && image74 != null) {
            return image74;
         }

         byte[] data = SettingsScreen.theme.getEntryBytes((short)rid);
         Image image;
         try {
            // A decode failure yields null; for a cached ID that null is stored, and because the
            // cache check needs a non-null field, the next call tries to decode again.
            image = Image.createImage(data, 0, data.length);
         } catch (Exception ex) {
            image = null;
         }

         if(rid == 126) {
            buttonBackgroundImage = image;
         }

         if(rid == 132) {
            image132 = image;
         }

         if(rid == 133) {
            barImage = image;
         }

         if(rid == 130) {
            tileImage = image;
         }

         if(rid == 131) {
            image131 = image;
         }

         if(rid == 74) {
            image74 = image;
         }

         return image;
      } else {
         return null;
      }
   }

   /**
    * Builds a gradient of steps ARGB colors from sc towards ec. Returns null when sc is -1 or
    * steps is 0; a negative steps fails at the array allocation.
    */
   public static final int[] interpolateColors(int sc, int ec, int steps) {
      int[] cols = new int[steps];
      if(sc == -1) {
         return null;
      } else {
         if(steps == 0) {
            return null;
         } else if(steps == 1) {
            cols[0] = sc;
            return cols;
         } else {
            // Each channel is shifted left 8 bits to give 8 fraction bits, so small per-step
            // deltas are not lost. Example, blue from 0 to 255 in 3 steps: the delta is
            // 65280/2=32640, giving 127 and then 255.
            int sa = sc >>> 24;
            sa <<= 8;
            int ea = ec >>> 24;
            ea <<= 8;
            int da = (ea - sa) / (steps - 1);
            int sr = sc >>> 16 & 255;
            sr <<= 8;
            int er = ec >>> 16 & 255;
            er <<= 8;
            int dr = (er - sr) / (steps - 1);
            int sg = sc >>> 8 & 255;
            sg <<= 8;
            int eg = ec >>> 8 & 255;
            eg <<= 8;
            int dg = (eg - sg) / (steps - 1);
            int sb = sc & 255;
            sb <<= 8;
            int eb = ec & 255;
            eb <<= 8;
            int db = (eb - sb) / (steps - 1);
            // The first entry is exactly sc, while later entries come from the accumulated deltas,
            // so the last can differ slightly from ec because of the truncating division.
            cols[0] = sc;

            for(int i = 1; i < steps; ++i) {
               sa += da;
               sr += dr;
               sg += dg;
               sb += db;
               // Keeps the integer part of each fixed-point channel: alpha moves from bits 8-15 to
               // 24-31, red to 16-23, green stays at 8-15, and blue is shifted down to 0-7.
               cols[i] = sa << 16 & -16777216 | sr << 8 & 16711680 | sg & '\uff00' | sb >>> 8;
            }

            return cols;
         }
      }
   }

   /**
    * Returns how many leading characters of s fit in width pixels with the current font, the full
    * length when all fit, or -1 for null.
    */
   public static final int charsThatFit(String s, int width, Graphics g) {
      if(s == null) {
         return -1;
      } else {
         int slen = s.length();
         int swidth = g.getFont().stringWidth(s);
         if(swidth <= width) {
            return slen;
         } else {
            // Width is smaller than swidth at this point, so the integer division makes the
            // estimate 0 and the scan counts up from the empty prefix. Example: six 6-pixel
            // characters and width 20 give prefixes up to 3 (18 px); 4 reaches 24, so 3 is
            // returned.
            int chars = width / swidth * slen;

            if(g.getFont().stringWidth(s.substring(0, chars)) <= width) {
               do {
                  ++chars;
               } while(g.getFont().stringWidth(s.substring(0, chars)) <= width);

               return chars - 1;
            }

            do {
               --chars;
            } while(g.getFont().stringWidth(s.substring(0, chars)) <= width);

            return chars + 1;
         }
      }
   }

   /**
    * Returns t unchanged when it fits; otherwise the longest prefix that fits together with the
    * ellipsis, plus "...". The ellipsis width comes from SettingsScreen, with a separate value for
    * bold fonts.
    */
   public static final String ellipsize(String t, int width, Graphics g) {
      if(t == null) {
         return null;
      } else if(g.getFont().stringWidth(t) <= width) {
         return t;
      } else {
         int ellipsisW;
         if(g.getFont().getStyle() == Font.STYLE_BOLD) {
            ellipsisW = SettingsScreen.ellipsisWidth;
         } else {
            ellipsisW = SettingsScreen.smallEllipsisWidth;
         }

         // Proportional first guess, corrected by the loops below. Example: ten 6-pixel characters
         // (60 px), width 40 and ellipsis 12 give (28*10)/60=4; 24+12=36 fits, 5 gives 42, so
         // "...." is appended to the first 4 characters.
         int chars = (width - ellipsisW) * t.length() / g.getFont().stringWidth(t);
         int totalChars = t.length();
         int testlen = g.getFont().stringWidth(t.substring(0, chars)) + ellipsisW;
         if(testlen <= width) {
            while(++chars <= totalChars) {
               testlen = g.getFont().stringWidth(t.substring(0, chars)) + ellipsisW;
               if(testlen > width) {
                  return t.substring(0, chars - 1).concat("...");
               }
            }

            return t.substring(0, totalChars).concat("...");
         } else {
            // If no prefix fits, chars ends at 0 and the result is "..." alone.
            while(--chars > 0) {
               testlen = g.getFont().stringWidth(t.substring(0, chars)) + ellipsisW;
               if(testlen <= width) {
                  break;
               }
            }

            // The backward loop exits on the first fitting length, which is kept.
            return t.substring(0, Math.max(chars, 0)).concat("...");
         }
      }
   }

   /**
    * Returns one more element than there are delimiters, in order; adjacent or trailing delimiters
    * produce empty strings. Example: "a,,b" split on "," gives {"a", "", "b"}; text without a
    * delimiter gives a one-element array.
    */
   public static String[] split(String str, String delimiter) {
      int start = 0;
      Vector textLines = new Vector();
      int end = str.indexOf(delimiter);

      while(end < str.length() && end != -1) {
         textLines.addElement(str.substring(start, end));
         start = end + delimiter.length();
         end = str.indexOf(delimiter, start);
      }

      // the text after the last delimiter
      textLines.addElement(str.substring(start));
      String[] result = new String[textLines.size()];
      textLines.copyInto(result);
      return result;
   }

   /**
    * Breaks text into lines no wider than width. Each pass of the outer loop emits one line and
    * removes it, together with a following newline, from text. Any exception ends the wrapping and
    * returns the lines built so far.
    */
   public static Vector wrapText(String text, Font font, int width, String wordBoundaries, int maxLines) {
      Vector lines = new Vector();
      int count = 1;

      try {
         while(!text.equals("")) {
            if(lines.size() != 0) {
               ;
            }

            int index = text.indexOf("\n");
            // A newline is honoured only when the text before it fits in width; otherwise the line
            // is broken by measurement instead.
            if(index > 0 && font.stringWidth(text.substring(0, index)) > width) {
               index = -1;
            }

            findBreak: {
               if(index == -1) {
                  if(count <= text.length()) {
                     // Scans forward when the current guess fits and backward when it does not,
                     // stopping at the first count whose prefix fits while one more character
                     // would not, or at the end of the text.
                     int step = font.stringWidth(text.substring(0, count)) <= width?1:-1;
                     if(count < text.length()) {
                        do {
                           if(font.stringWidth(text.substring(0, count)) <= width && font.stringWidth(text.substring(0, count + 1)) > width) {
                              break;
                           }

                           count += step;
                        } while(count != text.length());
                     }
                  } else {
                     // The previous line's length may be longer than what is left, so the guess is
                     // clamped to the remaining length.
                     count = text.length();
                  }

                  if(wordBoundaries.equals("")) {
                     index = count;
                     break findBreak;
                  }

                  // Walks back from the measured break to the nearest character listed in
                  // wordBoundaries and breaks just after it, so that character stays at the end of
                  // the current line; with no such character the break falls at the measured
                  // position.
                  if(count < text.length()) {
                     int searchPos = count;

                     do {
                        if(wordBoundaries.indexOf(text.substring(searchPos - 1, searchPos)) != -1) {
                           index = searchPos;
                           break findBreak;
                        }

                        --searchPos;
                     } while(searchPos != 0);

                     index = count;
                  } else {
                     index = count;
                  }
               }
            }

            // The search for the next line starts from this line's length
            count = index;
            lines.addElement(text.substring(0, count));
            if(count != text.length()) {
               text = text.substring(count);
               // Drops the newline that ended the line. When text starts with a newline, index is
               // 0, so an empty line is emitted first and then the newline is removed.
               if(text.substring(0, 1).equals("\n")) {
                  text = text.substring(1);
               }
            } else {
               text = "";
            }
         }
      } catch (Exception ex) {
         ;
      }

      return lines;
   }

   /**
    * Replaces every non-overlapping occurrence from left to right; replaced text is not scanned
    * again, and null input comes back as null. Example: "a==b" with "=" to "-" gives "a--b".
    */
   public static String replaceAll(String source, String pattern, String replacement) {
      if(source == null) {
         return source;
      } else {
         String returnval = "";

         while(true) {
            int i = source.indexOf(pattern);
            if(i == -1) {
               returnval = returnval + source;
               return returnval;
            }

            String first = source.substring(0, i);
            String last = source.substring(i + pattern.length());
            returnval = returnval + first + replacement;
            source = last;
         }
      }
   }

   /**
    * Turns a character stream into tokens: each "<...>" tag becomes one element with its brackets,
    * and the text between tags becomes its own element. Input lines are trimmed and joined with a
    * single space, so a tag or text run spanning several lines comes out as one element.
    */
   public static Vector readTagLines(InputStreamReader reader) {
      String substr = "";
      Vector lines = new Vector();
      String linebuf = readLine(reader);

      while(true) {
         while(linebuf != null) {
            linebuf = linebuf.trim();
            if(linebuf.length() != 0) {
               if(substr.length() > 0) {
                  substr = substr + " ";
               }

               int endIndex;
               do {
                  endIndex = linebuf.indexOf("<");
                  String s;
                  if(endIndex != -1) {
                     s = substr + linebuf.substring(0, endIndex);
                     if(s.length() > 0) {
                        lines.addElement(s);
                     }

                     // After a "<", substr holds the open tag so that its remainder, possibly on
                     // later lines, is appended before the closing ">".
                     substr = "<";
                     linebuf = linebuf.substring(endIndex + 1);
                  }

                  endIndex = linebuf.indexOf(">");
                  if(endIndex != -1) {
                     s = substr + linebuf.substring(0, endIndex + 1);
                     if(s.length() > 0) {
                        lines.addElement(s);
                     }

                     substr = "";
                     linebuf = linebuf.substring(endIndex + 1);
                  }
               } while(linebuf.indexOf("<") != -1 || linebuf.indexOf(">") != -1);

               substr = substr + linebuf;
            }
            linebuf = readLine(reader);
         }

         // Text left after the last tag at end of input is returned as a final element.
         if(substr.length() > 0) {
            lines.addElement(substr);
         }

         return lines;
      }
   }

   /**
    * Splits a tag into space-separated parts, keeping quoted values that contain spaces together.
    * Example: <img src="a b" w=3/> gives "img", "src=\"a b\"" and "w=3". An empty input yields one
    * empty element.
    */
   public static Vector parseAttributes(String input) {
      int count = 0;
      int quotes = 0;
      Vector results = new Vector(1);
      // Removing the brackets and the space after "=" means a part like "w= 3" stays one token.
      input = replaceAll(input, "= ", "=");
      input = replaceAll(input, "<", "");
      input = replaceAll(input, "/>", ">");
      input = replaceAll(input, ">", "");
      String arg = "";

      String sub;
      do {
         sub = "";
         ++count;
         int start = 1;
         int offset = -1;
         // Continue from the space found for the previous token
         if(count > 1) {
            start = count - 1;
            offset = parseCursor;
         }

         int end;
         while(true) {
            end = offset;
            parseCursor = offset;
            // Token number count is the text between space count-1 and space count; the loop
            // advances one space at a time from parseCursor until it reaches that position, and
            // yields null once the spaces run out.
            offset = input.indexOf(' ', offset + 1);
            if(count == start) {
               break;
            }

            if(offset == -1) {
               sub = null;
               break;
            }

            ++start;
         }

         if(sub != null) {
            if(offset == -1) {
               sub = input.substring(end + 1, input.length());
            } else {
               sub = input.substring(end + 1, offset);
            }

            start = 0;
            int index = 0;
            int lineQuotes = 0;

            // Counts the double quotes in this token; an odd running total means a quoted value is
            // still open.
            do {
               index = sub.indexOf("\"", start);
               if(index == -1) {
                  break;
               }

               start = index + 1;
               ++lineQuotes;
            } while(start != sub.length());

            quotes += lineQuotes;
            if(arg.length() > 0) {
               arg = arg + " " + sub;
            } else {
               arg = sub;
            }

            // Only emit once all opened quotes are closed
            if(quotes % 2 == 0) {
               results.addElement(arg);
               arg = "";
            }
         }
      } while(sub != null);

      return results;
   }

   public static String formatTime(Calendar cal) {
      // HOUR runs 0-11; hour 0 is shown as 12 for 12-hour format.
      int hour = cal.get(Calendar.HOUR);
      int min = cal.get(Calendar.MINUTE);
      if(hour == 0) {
         hour = 12;
      }

      // Minutes are padded to two digits. Example: 13:05 gives hour 1 and returns "1:05 PM".
      String sTime = hour + ":";
      if(min < 10) {
         sTime = sTime + "0" + min;
      } else {
         sTime = sTime + min;
      }

      String amPm = " ";
      if(cal.get(Calendar.AM_PM) != Calendar.AM) {
         amPm = "PM";
      } else {
         amPm = "AM";
      }

      return sTime + " " + amPm;
   }

   public static String getBaseUrl(String pageUrl) {
      boolean ssl = false;
      if(pageUrl == null) {
         return "";
      } else {
         if(pageUrl.startsWith("http://")) {
            pageUrl = pageUrl.substring("http://".length());
         } else if(pageUrl.startsWith("https://")) {
            pageUrl = pageUrl.substring("https://".length());
            ssl = true;
         }

         if(pageUrl.length() == 0) {
            return "";
         } else {
            // 47 is the character code of "/"; a URL with no "/" after the host gets one appended.
            int pos = pageUrl.lastIndexOf(47);
            if(pos == -1) {
               pageUrl = pageUrl + "/";
            } else {
               pageUrl = pageUrl.substring(0, pos + 1);
            }

            if(ssl) {
               pageUrl = "https://" + pageUrl;
            } else {
               pageUrl = "http://" + pageUrl;
            }
            // Unless the first 43 characters match SettingsScreen.defaultUrl, the default base is
            // returned instead of the page's own base.
            return !pageUrl.regionMatches(false, 0, SettingsScreen.defaultUrl, 0, 43)?SettingsScreen.defaultUrl:pageUrl;
         }
      }
   }

   /**
    * Returns white for null. Names are matched without regard to case; anything else is read as
    * hexadecimal after removing a leading "#" and then a leading "0x". Example: "#FF8000" gives
    * 16744448. Text that is not hex throws NumberFormatException to the caller.
    */
   public static int parseColor(String rgb) {
      int result;
      if(rgb == null) {
         result = 16777215;
      } else {
         rgb = rgb.toLowerCase();
         if(rgb.equals("black")) {
            result = 0;
         } else if(rgb.equals("blue")) {
            result = 255;
         } else if(rgb.equals("cyan")) {
            result = 65535;
         } else if(!rgb.equals("gray") && !rgb.equals("grey")) {
            if(rgb.equals("green")) {
               result = '\uff00';
            } else if(rgb.equals("magenta")) {
               result = 16711935;
            } else if(rgb.equals("red")) {
               result = 16711680;
            } else if(rgb.equals("white")) {
               result = 16777215;
            } else if(rgb.equals("yellow")) {
               result = 16776960;
            } else {
               if(rgb.startsWith("#") && rgb.length() > "#".length()) {
                  rgb = rgb.substring("#".length());
               }

               if(rgb.startsWith("0x") && rgb.length() > "0x".length()) {
                  rgb = rgb.substring("0x".length());
               }

               result = Integer.parseInt(rgb, 16);
            }
         } else {
            result = 8421504;
         }
      }

      return result;
   }

   /**
    * Always returns true; notify wakes the worker if it is waiting in run on an empty queue.
    */
   public boolean enqueue(Object obj) {
      synchronized(messageQueue) {
         messageQueue.addElement(obj);
         messageQueue.notify();
         return true;
      }
   }

   /**
    * Rounds up for positive y. Example: 7 and 2 give 4, and -7 and 2 give -3, because the
    * remainder is not positive and integer division already truncates towards zero. y = 0 throws
    * ArithmeticException.
    */
   public static final int ceilDiv(int x, int y) {
      return x % y <= 0?x / y:x / y + 1;
   }

   /**
    * Reads a numeric theme entry, or 0 when the theme has no such entry.
    */
   public static int getStoredInt(int resourceID) {
      return SettingsScreen.theme.get((short)resourceID) != null?SettingsScreen.theme.getInt((short)resourceID):0;
   }

   /**
    * Returns null until SettingsScreen.localeStore is set.
    */
   public static String getStoredString(int resourceID) {
      return SettingsScreen.localeStore != null?SettingsScreen.localeStore.getString((short)resourceID):null;
   }

   /**
    * A non-null property means the optional FileConnection API is present; a failure reading the
    * property counts as no support.
    */
   public static boolean supportsFileConnection() {
      try {
         return System.getProperty("microedition.io.file.FileConnection.version") == null?false:true;
      } catch (Exception ex) {
         return false;
      }
   }

   public static boolean isEmpty(String val) {
      return val != null && val.length() != 0?false:true;
   }

   /**
    * Requires the media API version property and the capture property to equal exactly "true"; a
    * missing capture property is compared as the empty string and fails.
    */
   public static boolean supportsVideoCapture() {
      try {
         return System.getProperty("microedition.media.version") != null && "true".equals(System.getProperty("supports.video.capture") != null?System.getProperty("supports.video.capture"):"")?true:false;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * The settings live in record 1 of store "47": the first save adds that record and later saves
    * overwrite it. Failures are ignored, and the store is closed in every case.
    */
   public static void saveSettings(String settings) {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("47", true);
         byte[] data = settings.getBytes();
         if(rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }
      } catch (Exception ex) {
         ;
      } finally {
         SettingsScreen.closeStore(rs);
      }

   }

   /**
    * Returns null when the store does not exist (it is opened without creating), when it is empty,
    * or on any error; the finally block closes the store even after a return.
    */
   public static String loadSettings() {
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("47", false);
         if(rs.getNumRecords() != 0) {
            // Uses the platform default encoding, the same one saveSettings uses for getBytes.
            return new String(rs.getRecord(1));
         }

         return null;
      } catch (Exception ex) {
         return null;
      } finally {
         SettingsScreen.closeStore(rs);
      }
   }

   /**
    * Example: with defaultUrl ending in "/", the path "/a?q=%s" and the parameter "cat" give
    * defaultUrl followed by "a?q=cat".
    */
   public static String resolveUrl(String rawUrl, String urlParam) {
      if (!rawUrl.startsWith("http")) {
         rawUrl = joinUrl(rawUrl, SettingsScreen.defaultUrl);
      }
      if (urlParam != null) {
         return replacePlaceholder(rawUrl, urlParam);
      }
      return rawUrl;
   }

   /**
    * Anything starting with "http" is returned unchanged; otherwise path and base are joined with
    * exactly one "/" between them, whether base and path already have one or not.
    */
   public static String joinUrl(String urlPath, String baseUrl) {
      if (!urlPath.startsWith("http")) {
         if (baseUrl.endsWith("/")) {
            if (urlPath.startsWith("/")) return baseUrl+urlPath.substring(1, urlPath.length());
            return baseUrl +urlPath;
         }
         if (!urlPath.startsWith("/")) return baseUrl +"/"+urlPath;
         return baseUrl +urlPath;
      }
      return urlPath;
   }

   public static String replacePlaceholder(String str, String insert) {
      if (insert != null){
         // Only the first "%s" is replaced.
         int placeholder_index = str.indexOf("%s", 0);
         if (placeholder_index >= 0) {
            return str.substring(0, placeholder_index) + insert + str.substring(placeholder_index + 2, str.length());
         }
      }
      return str;
   }

   /**
    * Only spaces are encoded; every other character, including "%", is copied unchanged.
    */
   public static String encodeSpaces(String str) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < str.length(); i++) {
         switch (str.charAt(i)) {
         case ' ':
            sb.append("%20");
            break;
         default:
            sb.append(str.charAt(i));
            break;
         }
      }
      return sb.toString();
   }

   /**
    * Reads one line without its "\r" characters. Returns "" for a blank line and null only at end
    * of stream with nothing read; after a read error, the characters collected so far are
    * returned. Being synchronized and static, one reader at a time in the class can use it.
    */
   private synchronized static String readLine(InputStreamReader in) {
      int prev = 0;
      int curr = -1;
      StringBuffer sb = new StringBuffer();

      try {
         while (true) {
            prev = curr;
            curr = in.read();
            if (curr == -1) break;
            char ch = (char)curr;
            if (ch == '\n') break;
            if (ch != '\r') sb.append(ch);
         }
      }
      catch (Exception ex) {
         // Falling back to the previous character makes an error on the very first read look like
         // end of stream, so null is returned.
         curr = prev;
      }
      if (sb.length() != 0) return sb.toString();
      if (curr != -1) return "";
      return null;
   }

   /**
    * The queue is created before the thread starts, so run never sees a null queue; each instance
    * gets its own thread.
    */
   public UiUtils() {
      messageQueue = new Vector();
      new Thread(this).start();
   }

   /**
    * Each cache value names a RecordStore; those stores are deleted (failures ignored), the map is
    * emptied, and the now empty index is rewritten. persistCache locks the same map, which is
    * allowed because Java monitors are reentrant. Always returns true.
    */
   public static boolean clearCache() {
      synchronized(SettingsScreen.imageCache) {
         Enumeration keys = SettingsScreen.imageCache.keys();

         while(keys.hasMoreElements()) {
            Object url = keys.nextElement();

            try {
               RecordStore.deleteRecordStore(SettingsScreen.imageCache.get(url).toString());
            } catch (Exception ex) {
               ;
            }
         }

         SettingsScreen.imageCache.clear();
         persistCache();
      }

      return true;
   }

   /**
    * Processes the queue in first-in, first-out order. Work is done outside the lock, so enqueue
    * is not blocked while an item is handled.
    */
   public void run() {
      while(true) {
         Object item = null;
         synchronized(messageQueue) {
            if (messageQueue.size()>0) {
               item = messageQueue.elementAt(0);
               messageQueue.removeElementAt(0);
            }
            else {
               try {
                  // After waking, item is still null, so this pass only sleeps and the next pass
                  // takes the new element.
                  messageQueue.wait();
               }
               catch (InterruptedException ex) {;}
            }
         }

         if (item == null);
         else if (item instanceof BuddyInfo) {
            // Objects that are neither BuddyInfo nor ChatSession are removed and ignored.
            BuddyList.updateBuddy((BuddyInfo)item);
         }
         else if (item instanceof ChatSession) {
            SettingsScreen.saveStats(((ChatSession)item).getInt((short)1), ((ChatSession)item).getEntryTimestamp((short)2));
         }
         // Pause briefly between queue items
         try{Thread.sleep(200);}catch(Exception ex){;}
      }
   }

   /**
    * Rewrites store "40" from scratch with one record per cache entry, each holding the key and
    * then the value as UTF strings. A failed delete, such as when the store does not exist yet, is
    * ignored; a write error stops the remaining entries without reporting.
    */
   public static void persistCache() {
      synchronized(SettingsScreen.imageCache) {
         RecordStore rs = null;

         try {
            RecordStore.deleteRecordStore("40");
         } catch (Exception ex) {
            ;
         }

         try {
            rs = RecordStore.openRecordStore("40", true);

            for(Enumeration keys = SettingsScreen.imageCache.keys(); keys.hasMoreElements();) {
               Object url = keys.nextElement();
               ByteArrayOutputStream baos = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(baos);
               out.writeUTF(url.toString());
               out.writeUTF(SettingsScreen.imageCache.get(url).toString());
               out.flush();
               out.close();
               rs.addRecord(baos.toByteArray(), 0, baos.size());
            }
         } catch (Exception ex) {
            ;
         } finally {
            SettingsScreen.closeStore(rs);
         }

      }
   }

   /**
    * Decodes resContent by type, builds a ChatItem from the arguments and its decoded image or
    * frames, and saves it as the only record of store "e" plus the URL for type 0, or "e" plus the
    * name for other types. Returns false only when storage is full; any other exception, including
    * a decode failure, still returns true.
    */
   public static synchronized boolean storeResource(int resType, String resName, String resURL, String resContentType, byte[] resContent) {
      DataOutputStream dos = null;
      ByteArrayOutputStream baos = null;
      Image img = null;
      Image[] imgAry = null;
      RecordStore rs = null;

      try {
         switch(resType) {
         case 0:
         case 1:
         case 2:
            img = Image.createImage(resContent, 0, resContent.length);
            break;
         case 3:
            imgAry = SettingsScreen.decodeImageArray(resContent);
            break;
         case 4:
            img = (Image) SettingsScreen.decodeImageWithStream(resContent)[0];
            break;
         }

         ChatItem item = new ChatItem(resType, resName, resURL, resContentType, img, imgAry, resContent);
         baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);
         // Kind 0 stores only name and id; kinds 1 to 4 add the text and the raw content with its
         // length in front, which loadResource reads back in the same order. Any other kind leaves
         // the record empty.
         switch(item.kind) {
         case 0:
            dos.writeInt(item.kind);
            dos.writeUTF(item.name);
            dos.writeUTF(item.id);
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            dos.writeInt(item.kind);
            dos.writeUTF(item.name);
            dos.writeUTF(item.id);
            dos.writeUTF(item.text);
            dos.writeInt(resContent.length);
            dos.write(resContent);
            break;
         }

         dos.flush();
         byte[] data = baos.toByteArray();
         if(resType == 0) {
            rs = RecordStore.openRecordStore("e" + resURL, true);
         } else {
            rs = RecordStore.openRecordStore("e" + resName, true);
         }

         // One record per store: a new store gets record 1 added, an existing one has it
         // overwritten.
         if(rs.getNumRecords() != 0) {
            rs.setRecord(1, data, 0, data.length);
         } else {
            rs.addRecord(data, 0, data.length);
         }
      } catch (RecordStoreFullException ex) {
         return false;
      } catch (Exception ex) {
         return true;
      } finally {
         if(baos != null) {
            try {
               baos.close();
            } catch (Exception ex) {
               ;
            }
         }

         if(dos != null) {
            try {
               dos.close();
            } catch (Exception ex) {
               ;
            }
         }

         SettingsScreen.closeStore(rs);
      }

      return true;
   }

   /**
    * Reads the record written by storeResource from store "e" plus resURL, so a resource saved
    * under its name must be looked up by that name. A missing store or any read or decode error
    * returns null.
    */
   public static synchronized ChatItem loadResource(String resURL) {
      RecordStore rs = null;
      ByteArrayInputStream bais = null;
      DataInputStream dis = null;
      ChatItem item;

      try {
         rs = RecordStore.openRecordStore("e" + resURL, false);
         bais = new ByteArrayInputStream(rs.getRecord(1));
         dis = new DataInputStream(bais);
         item = new ChatItem();
         int itemType = dis.readInt();
         // Raw bytes are decoded again by kind: one image for 1 and 2, an image array for 3, and
         // for 4 the first decoded object is kept as the image along with the raw bytes. A kind
         // outside 0 to 4 returns an item with only its defaults.
         switch(itemType) {
         case 0:
            item.kind = itemType;
            item.name = dis.readUTF();
            item.id = dis.readUTF();
            break;
         case 1:
         case 2: {
            item.kind = itemType;
            item.name = dis.readUTF();
            item.id = dis.readUTF();
            item.text = dis.readUTF();
            int len = dis.readInt();
            byte[] data = new byte[len];
            dis.read(data, 0, len);
            item.image = Image.createImage(data, 0, len);
            break;
         }
         case 3: {
            item.kind = itemType;
            item.name = dis.readUTF();
            item.id = dis.readUTF();
            item.text = dis.readUTF();
            int len = dis.readInt();
            byte[] frames = new byte[len];
            dis.read(frames, 0, len);
            item.frames = SettingsScreen.decodeImageArray(frames);
            break;
         }
         case 4: {
            item.kind = itemType;
            item.name = dis.readUTF();
            item.id = dis.readUTF();
            item.text = dis.readUTF();
            int len = dis.readInt();
            byte[] data = new byte[len];
            dis.read(data, 0, len);
            item.image = (Image) SettingsScreen.decodeImageWithStream(data)[0];
            item.data = data;
            break;
         }
         }
      } catch (Exception ex) {
         return null;
      } finally {
         if(bais != null) {
            try {
               bais.close();
            } catch (Exception ex) {
               ;
            }
         }

         if(dis != null) {
            try {
               dis.close();
            } catch (Exception ex) {
               ;
            }
         }

         SettingsScreen.closeStore(rs);
      }

      return item;
   }
}
