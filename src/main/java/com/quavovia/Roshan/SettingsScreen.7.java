package com.quavovia.Roshan;

import core.BaseScreen;
import core.DisplayManager;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import tyg.app.AccountSettings;
import tyg.app.BuddyInfo;
import tyg.app.BuddyList;
import tyg.app.ChatItem;
import tyg.app.ChatSession;
import tyg.app.ChatTree;
import tyg.app.ContactList;
import tyg.app.FileTransfer;
import tyg.app.StatusPanel;

/**
 * Screen controller that draws whichever view screenId selects and then sets the soft keys to
 * match. repaintFlags is a bitmask of what needs redrawing, and Integer.MAX_VALUE means a full
 * repaint. paint clears it to 0 on every path that reaches the end, so each request is drawn once.
 */
public final class SettingsScreen extends BaseScreen implements CommandListener, Runnable {

  /**
   * Bits used by paint: 1 redraws the list header, 2, 0x40 and 0x80 redraw the selected item's
   * body, 4 redraws the menu, 8 the alert, 0x10 the dialog or loading notice, and 32 skips
   * soft-key updates. 0 means nothing to draw, and Integer.MAX_VALUE sets every bit and forces a
   * full redraw.
   */
  private static int repaintFlags;

  private static String[] commandArgs;

  /**
   * Last selection seen on screen 7. paint only compares against it here and never writes it, so a
   * non-null selection counts as new whenever this is null.
   */
  private static String lastSelection;

  public static int connectionType;

  public static String title;

  public static byte mode;

  public static Font smallFont;

  public static Graphics g;

  public static Hashtable imageCache;

  public static Image cursorImage;

  public static ChatSession localeStore;

  public static boolean autoConnect = true;

  public static int maxItems;

  public static Font boldFont;

  public static Image splashImage;

  public static int canvasWidth;

  public static boolean hasPending;

  public static Font defaultFont;

  public static ChatSession activeSession;

  public static String statusText;

  public static boolean hasUnread;

  public static int canvasHeight;

  public static boolean filterOn;

  public static int listTop;

  public static int footerTop;

  public static int screenId;

  public static int headerHeight;

  public static int dialogType;

  private Command backCommand;

  private Command activeCommand;

  private boolean reinitRequested;

  private boolean needsRefresh;

  private Command cancelCommand;

  private FileTransfer resources;

  private StatusPanel statusPanel;

  private TextBox inputBox2;

  private Config dispatcher;

  private Command[] commands;

  private Command okCommand;

  private TextBox inputBox;

  private Command nextCommand;

  private ChatItem customView;

  private Command deleteCommand;

  private Command refreshCommand;

  private Command exitCommand;

  private Command menuCommand;

  private Command openCommand;

  private Command browseCommand;

  private Command viewCommand;

  private Command moreCommand;

  private Command closeCommand;

  private Command reloadCommand;

  private Vector pendingItems;

  private Command homeCommand2;

  private Command optionsCommand;

  private Command listCommand;

  public ChatTree activeDialog;

  public long lastSeenTime;

  public Form detailForm;

  public DisplayManager display;

  public AccountSettings accountSettings;

  public BuddyList buddyList;

  public ContactList actionHandler;

  public ChatItem activeMenu;

  public ChatTree loadingNotice;

  public ChatTree chatTree;

  public ChatItem pageView;

  public ChatTree errorNotice;

  public Vector menuItems;

  public Vector alerts;

  public Vector confirmQueue;

  public int scrollY;

  /**
   * Rebuilds the buddy details list (screen 17) from the given buddy info.
   */
  private void updateBuddyRow(BuddyInfo info) {
    // When autoConnect is false the rows are left alone and a message is queued for the current
    // screen instead.
    if (autoConnect) {
      // Becomes false once the detail row is removed. The status row then skips dropping the
      // following type 5 row.
      boolean handled = true;
      screenId = 17;
      this.clearHistory();
      this.chatTree = new ChatTree(StringTable.get(186), 17, null, null);
      // Only rows of type 0 or 3 are matched. The loop stops at the first status row, so rows
      // after it are never visited.
      for (int i = 0; i < this.chatTree.size(); i++) {
        if (this.chatTree.typeAt(i) == 0 || this.chatTree.typeAt(i) == 3) {

          if (this.chatTree.textAt(i) != null
              && this.chatTree.textAt(i).equals(StringTable.get(200))) {
            if (info.status == 1 && info.detail != null) {
              this.chatTree.setText(i, info.detail);
              if (info.nickname != null || info.alias != null) {
                // Alias wins over nickname. With alias "Ann" and detail "away" the sub text reads
                // "Ann (away)".
                this.chatTree.setSubText(i, new StringBuffer().append(info.alias == null ? info.nickname : info.alias).append(" (").append(info.detail).append(")").toString());
              }

            }
            else if (info.status == 1) {
              // Reached only with a non-null alias, so the nickname fallback in the two ternaries
              // below never applies here.
              if (info.alias != null) {
                ChatTree tree = this.chatTree;
                tree.setText(i, info.alias == null ? info.nickname : info.alias);

                tree = this.chatTree;
                tree.setSubText(i, info.alias == null ? info.nickname : info.alias);
              }

            }
            else {
              // Removing shifts later rows down by one. The index still advances, so the row that
              // moves into slot i is skipped.
              this.chatTree.removeAt(i);
              handled = false;
            }

          }
          else if (this.chatTree.textAt(i) != null
              && this.chatTree.textAt(i).equals(StringTable.get(201))) {
            this.chatTree.setText(i, statusText);
            this.chatTree.setSubText(i,
                new StringBuffer().append("+").append(statusText).toString());

            if (handled) {
              // skip ahead to the next row of type 5 and drop it
              for (; this.chatTree.typeAt(i) != 5; i++) {
              }

              this.chatTree.removeAt(i);
            }

            // The status row is the last one handled, so the scan ends here.
            break;
          }

        }

      }

      // Integer.MAX_VALUE forces a full repaint so the rebuilt list is drawn whole.
      this.requestRepaint(Integer.MAX_VALUE);
      return;
    }

    this.needsRefresh = true;
    this.addMessage(StringTable.get(7), 23, StringTable.get(152), screenId, 3, -1);
    this.requestRepaint(Integer.MAX_VALUE);
  }

  /**
   * Draws the screen.
   */
  public final void paint(Graphics graphics) {
    ChatItem currentItem = null;
    int contentHeight = 0;
    boolean updateKeys = true;

    if (this.actionHandler != null) {
      // Fetched before the early return because the case 7 item branch and the screen 48 soft keys
      // read currentItem.listView. currentItem stays null when actionHandler is null.
      currentItem = this.actionHandler.getItem(this.actionHandler.selected);
    }

    // No pending request means nothing is drawn and soft keys stay as they are.
    if (repaintFlags == 0) {
      return;
    }

    // Buddy updates are flushed on a full repaint or any repaint without bit 0x40, except on
    // screen 10.
    if ((repaintFlags == Integer.MAX_VALUE || (repaintFlags & 0x40) <= 0)
        && screenId != 10 && this.buddyList != null && this.buddyList.pendingCount() > 0) {
      this.buddyList.clearPending();
      this.buddyList.refresh();
    }

    // Queued confirmations and pending items only become a message on the list screens 10, 6 and
    // 50, and only when no dialog, loading notice, alert, menu or text box is showing. Only the
    // first queued entry is turned into a message per paint.
    if ((!this.confirmQueue.isEmpty() || !this.pendingItems.isEmpty())
        && this.activeDialog == null && this.loadingNotice == null
        && this.alerts.isEmpty() && this.menuItems.isEmpty()
        && this.display.getCurrent() != this.inputBox2
        && this.display.getCurrent() != this.inputBox
        && (screenId == 10 || screenId == 6 || screenId == 50)) {

      if (!this.confirmQueue.isEmpty()) {
        // The entry is only read here, not removed. Removing it is left to whatever handles the
        // message.
        ChatItem queued = (ChatItem) this.confirmQueue.firstElement();

        if (queued.kind == 2) {
          if (queued.ready == 1) {
            if (queued.variant == 0) {
              // Variant 0 falls back to string 152 and variant 1 to string 337. Other variants add
              // nothing.
              this.addMessage(queued.caption,
                  43,
                  queued.prompt == null ? StringTable.get(152) : queued.prompt,
                  screenId,
                  7,
                  -1);
            }
            else if (queued.variant == 1) {
              this.addMessage(queued.caption,
                  43,
                  queued.prompt == null ? StringTable.get(337) : queued.prompt,
                  screenId,
                  7,
                  -1);
            }

          }

        }
        else if (queued.kind == 1) {
          if (queued.subKind == 1) {
            this.addMessage(queued.headingItemTitle,
                51,
                queued.note == null ? StringTable.get(241) : queued.note,
                screenId,
                9,
                -1);
          }
          else if (queued.subKind == 2) {
            this.addMessage(queued.headingItemTitle,
                51,
                queued.note == null ? StringTable.get(241) : queued.note,
                screenId,
                8,
                -1);
          }
        }

        // The new message needs a full repaint of its own on the next pass.
        this.requestRepaint(Integer.MAX_VALUE);
      }
      else if (!this.pendingItems.isEmpty()) {
        // Locked because pendingItems can be changed from another thread while the message is
        // built.
        synchronized (this.pendingItems) {
          this.addMessage(this.peekState().stringAt((short) 4),
              dialogType,
              StringTable.get(124),
              screenId,
              5,
              -1);
        }

        this.requestRepaint(Integer.MAX_VALUE);
      }

    }

    // The main content is drawn on a full repaint, on flag 2 exactly, when none of the overlay
    // bits 4, 8 or 0x10 are set, or whenever a loading notice is shown.
    if (repaintFlags == Integer.MAX_VALUE || repaintFlags == 2
        || (repaintFlags & 4) <= 0 && (repaintFlags & 0x10) <= 0 && (repaintFlags & 8) <= 0
        || this.loadingNotice != null) {

      // A partial repaint under an open alert, menu or dialog skips the content. It only flushes
      // buddy updates and returns without clearing repaintFlags.
      if (repaintFlags != Integer.MAX_VALUE
          && (!this.alerts.isEmpty() || !this.menuItems.isEmpty() || this.activeDialog != null)
          && (repaintFlags & 4) == 0 && (repaintFlags & 0x10) == 0 && (repaintFlags & 8) == 0) {
        if (this.buddyList != null && this.buddyList.pendingCount() > 0) {
          this.buddyList.clearPending();
          this.buddyList.refresh();
        }

        return;
      }

      // Screens 10, 6, 50, 55 and 48 use the tabbed list in the else branch. All other screens
      // draw a single full-height view.
      if (screenId != 10 && screenId != 6 && screenId != 50 && screenId != 55 && screenId != 48) {
        if (screenId == 45) {
          if (this.statusPanel.state >= 1) {
            this.statusPanel.draw(graphics);
            contentHeight = canvasHeight;
          }
        }
        else if (screenId == 47) {
          this.resources.draw(graphics);
          contentHeight = canvasHeight;
        }
        else if (screenId == 7 || screenId == 59) {
          if (screenId == 7) {
            String selection = this.pageView.render(graphics);
            // Each new selection is acted on once per change compared with lastSelection.
            if (selection != null && (lastSelection == null || !lastSelection.equals(selection))) {
              if (this.findChat(selection) != null) {
                // An existing chat wakes the thread waiting on this object to reinitialise it. Any
                // other selection is handled directly.
                this.reinitRequested = true;
                synchronized (this) {
                  try {
                    this.notify();
                  } catch (Exception e) {
                  }
                }
              }
              else {
                this.handleSelection(selection, 0);
              }
            }
          }
          else if (screenId == 59) {
            this.customView.render(graphics);
          }

          contentHeight = canvasHeight;
          if (repaintFlags != Integer.MAX_VALUE) {
            updateKeys = false;
          }
        }
        else {
          // The tree is rebuilt only when it belongs to another screen, so its selection survives
          // repaints on the same screen.
          if (this.chatTree == null || this.chatTree.screenType != screenId) {
            switch (screenId) {
              case 1:
                this.chatTree = new ChatTree(StringTable.get(372),
                    screenId,
                    null,
                    this.buddyList.pendingTarget());
                break;

              case 9:
                this.chatTree = new ChatTree(StringTable.get(87), screenId, null, null);
                break;

              case 13:
              case 54:
                this.chatTree = new ChatTree(StringTable.get(86), screenId, null, null);
                break;

              case 14:
                this.chatTree = new ChatTree(StringTable.get(126), screenId, null, null);
                break;

              case 15:
                // Screen 15 builds its tree through showSavedCredentials rather than the
                // constructor.
                this.showSavedCredentials();
                break;

              case 17:
                this.chatTree = new ChatTree(StringTable.get(186), screenId, null, null);
                break;

              case 23:
                this.chatTree = new ChatTree(StringTable.get(158), screenId, null, null);
                break;

              case 30:
                this.chatTree = new ChatTree(StringTable.get(248), screenId, null, null);
                break;

              case 40:
                this.chatTree = new ChatTree(StringTable.get(262), screenId, null, null);
                break;

              case 41:
                this.chatTree = new ChatTree(StringTable.get(8), screenId, null, null);
                break;

              case 43:
                this.chatTree = new ChatTree(StringTable.get(340), screenId, null, null);
                break;

              case 52:
                this.chatTree = new ChatTree(StringTable.get(15),
                    screenId,
                    null,
                    this.buddyList.pendingTarget());
                break;

              case 57:
                this.chatTree = new ChatTree(StringTable.get(11),
                    screenId,
                    null,
                    this.buddyList.pendingTarget());
                break;

              default:
                break;
            }
          }

          // Screens 18 and 36 reuse the existing errorNotice, so it must already be set for them.
          // Only 49 creates one.
          if ((this.errorNotice == null || this.errorNotice.screenType != screenId) && screenId == 49) {
            this.errorNotice = new ChatTree(StringTable.get(193), screenId, null, null);
          }

          switch (screenId) {
            case 18:
            case 36:
            case 49:
              this.errorNotice.draw(graphics);
              break;
            default:
              this.chatTree.draw(graphics);
              break;
          }

          contentHeight = canvasHeight;
        }
      }
      else {
        if ((repaintFlags & 1) > 0) {
          this.actionHandler.draw(graphics);
          // A header-only request ends here and clears the flags itself, skipping overlays and
          // soft keys.
          if (repaintFlags == 1) {
            repaintFlags = 0;
            return;
          }

          // A list with more items never shows the footer panel.
          if (this.actionHandler.hasMore && this.actionHandler.showing) {
            this.actionHandler.showing = false;
          }

          if (this.actionHandler.showing) {
            StringTable.drawButtonBackground(graphics, 0, listTop, 2, canvasWidth, canvasHeight - listTop, false, false);
            StringTable.drawTiledRow(graphics, 0, listTop, canvasWidth, canvasHeight - listTop);
            this.actionHandler.drawFooter(graphics);
            // The footer view returns early, so overlays and soft keys are not updated on this
            // path.
            this.finishPaint();
            return;
          }
        }

        if ((repaintFlags & 2) > 0 || (repaintFlags & 0x40) > 0 || (repaintFlags & 0x80) > 0) {
          int itemType = this.actionHandler.typeOf(this.actionHandler.selected);

          if (itemType == 1) {
            if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 0x40) > 0) {
              // A partial repaint with bit 0x40 passes true to drawList, while a full repaint
              // always passes false.
              contentHeight = this.buddyList.drawList(graphics, true);
            }
            else {
              contentHeight = this.buddyList.drawList(graphics, false);
            }

            if (repaintFlags != Integer.MAX_VALUE) {
              updateKeys = false;
            }
          }
          else if (itemType == 2) {
            this.accountSettings.draw(graphics);
            contentHeight = canvasHeight;
            if (repaintFlags != Integer.MAX_VALUE) {
              updateKeys = false;
            }
          }
          else if (itemType == 8) {
            // Item type 8 starts the dispatcher only while the menu status is 0 and flag 713 is
            // not set.
            if (this.activeMenu.getStatus() == 0 && !this.dispatcher.hasFlag((short) 713)) {
              this.dispatcher.start();
            }

            this.activeMenu.drawPanel(graphics);
            contentHeight = canvasHeight;
          }
          else if (itemType == 7) {
            // currentItem must be non-null here. It is null only when actionHandler is, and that
            // would already fail above.
            currentItem.listView.draw(graphics);
            // The clip is reset because the list view may have narrowed it before the header draws
            // over it.
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            this.actionHandler.draw(graphics);
            if (repaintFlags == 128) {
              updateKeys = false;
            }

            contentHeight = canvasHeight;
          }
          else {
            this.actionHandler.itemAt(this.actionHandler.selected).drawDetail(graphics);
            contentHeight = canvasHeight;
            if (repaintFlags != Integer.MAX_VALUE) {
              updateKeys = false;
            }
          }
        }
      }
    }

    int menuLeft = 3;
    int menuTop;
    if (this.loadingNotice != null) {
      // Menus start below the loading notice plus a 2 pixel gap when one is shown.
      menuTop = this.loadingNotice.height + 2;
    }
    else {
      menuTop = 2;
    }

    // The labelled block lets the dialog and alert cases jump to the loading notice and soft keys
    // after a full draw, instead of returning.
    overlays: {
      if (this.activeDialog != null) {
        synchronized (this.activeDialog) {
          // Partial repaints for the dialog (bit 0x10) and alert (bit 8) redraw only that overlay,
          // clear the flags and return.
          if (repaintFlags == Integer.MAX_VALUE || (repaintFlags & 0x10) <= 0) {
            this.activeDialog.drawOverlay(graphics, true);
            break overlays;
          }

          this.activeDialog.drawOverlay(graphics, false);
          repaintFlags = 0;
        }

        return;
      }

      if (!this.alerts.isEmpty()) {
        synchronized (this.alerts) {
          if (repaintFlags == Integer.MAX_VALUE) {
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            StringTable.drawTiledRow(graphics, 0, 0, canvasWidth, canvasHeight);
          }

          ((ChatItem) this.alerts.lastElement()).drawAlert(graphics, 0);
          if (repaintFlags == Integer.MAX_VALUE || (repaintFlags & 8) <= 0) {
            break overlays;
          }

          repaintFlags = 0;
        }

        return;
      }

      if (!this.menuItems.isEmpty()) {
        synchronized (this.menuItems) {
          // menus are stacked, each one shifted 10 pixels to the right
          int index = 0;
          // On partial repaints only the top menu is drawn, since the ones beneath are unchanged.
          // With three menus they sit at x = 3, 13 and 23.
          while (index < this.menuItems.size()) {
            if (index == this.menuItems.size() - 1) {
              if (repaintFlags == Integer.MAX_VALUE) {
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                StringTable.drawTiledRow(graphics, 0, 0, canvasWidth, canvasHeight);
              }

              ((ChatItem) this.menuItems.elementAt(index)).drawMenu(graphics, menuLeft, menuTop);
            }
            else if (repaintFlags == Integer.MAX_VALUE) {
              ((ChatItem) this.menuItems.elementAt(index)).drawMenu(graphics, menuLeft, menuTop);
            }

            index++;
            menuLeft += 10;
          }

          if (repaintFlags != Integer.MAX_VALUE && (repaintFlags & 4) > 0) {
            updateKeys = false;
          }
        }
      }
    }

    if (this.loadingNotice != null) {
      synchronized (this.loadingNotice) {
        this.loadingNotice.drawOverlay(graphics,
            this.loadingNotice.height < canvasHeight - listTop - 2 - contentHeight);
        if (repaintFlags == 16) {
          updateKeys = false;
        }
      }
    }

    // Soft keys follow precedence: dialog, then pending action, then history, then the per-screen
    // rules.
    if (updateKeys) {
      graphics.setClip(0, 0, canvasWidth, canvasHeight);
      if (repaintFlags != 32) {
        ChatItem history = this.peekHistory();
        ChatItem pending = this.peekPending();

        if (this.activeDialog == null) {
          if (pending == null) {
            if (history == null) {
              switch (screenId) {
                case 1:
                case 9:
                case 13:
                case 14:
                case 15:
                case 17:
                case 23:
                case 30:
                case 40:
                case 41:
                case 43:
                case 52:
                case 53:
                case 54:
                case 57:
                  // Row types 5 and 10 get Back. Type 12 on screens 57, 52, 30 and 1 gets Delete.
                  // Other rows get Refresh.
                  if (this.chatTree.typeAt(this.chatTree.selectedIndex()) != 5
                      && this.chatTree.typeAt(this.chatTree.selectedIndex()) != 10) {
                    // textAt is called without a null check here. A null row text on screen 9
                    // would throw.
                    if (screenId == 9 && this.chatTree.textAt(this.chatTree.selectedIndex()).compareTo(StringTable.get(197)) == 0) {
                      this.setSoftKeys(this.nextCommand, null);
                      break;
                    }

                    if ((screenId != 57 && screenId != 52 && screenId != 30 && screenId != 1)
                        || this.chatTree.typeAt(this.chatTree.selectedIndex()) != 12) {
                      if (screenId != 15) {
                        if (screenId != 41) {
                          this.setSoftKeys(this.refreshCommand, this.nextCommand);
                        }
                        else {
                          this.setSoftKeys(this.refreshCommand, null);
                        }

                      }
                      else {
                        this.setSoftKeys(this.refreshCommand, this.exitCommand);
                      }

                      this.activeCommand = this.refreshCommand;
                      break;
                    }

                    this.setSoftKeys(this.deleteCommand, this.nextCommand);
                    this.activeCommand = this.deleteCommand;
                    break;
                  }

                  if (screenId != 15) {
                    if (screenId == 41) {
                      this.setSoftKeys(this.backCommand, null);
                    }
                    else {
                      this.setSoftKeys(this.backCommand, this.nextCommand);
                    }

                  }
                  else {
                    this.setSoftKeys(this.backCommand, this.exitCommand);
                  }

                  this.activeCommand = this.backCommand;
                  break;

                case 6:
                  switch (this.actionHandler.typeOf(this.actionHandler.selected)) {
                    case 4:
                    case 5:
                      // When options are disabled, every item on screen 6 shows only OK.
                      if (Config.optionsEnabled) {
                        if (!this.actionHandler.itemAt(this.actionHandler.selected).active) {
                          if (this.actionHandler.typeOf(this.actionHandler.selected) != 4) {
                            this.setSoftKeys(this.listCommand, this.cancelCommand);
                            this.activeCommand = this.listCommand;
                            break;
                          }

                          this.setSoftKeys(null, this.cancelCommand);
                          this.activeCommand = this.cancelCommand;
                          break;
                        }

                        this.setSoftKeys(this.okCommand, this.optionsCommand);
                        this.activeCommand = this.optionsCommand;
                        break;
                      }

                      this.setSoftKeys(this.okCommand, null);
                      this.activeCommand = this.okCommand;
                      break;

                    default:
                      if (Config.optionsEnabled) {
                        this.setSoftKeys(this.okCommand, this.optionsCommand);
                        this.activeCommand = this.optionsCommand;
                        break;
                      }

                      this.setSoftKeys(this.okCommand, null);
                      this.activeCommand = this.okCommand;
                      break;
                  }

                  break;

                case 7:
                  this.setSoftKeys(this.reloadCommand, this.cancelCommand);
                  this.activeCommand = this.reloadCommand;
                  break;

                case 10:
                  this.setSoftKeys(this.okCommand, null);
                  this.activeCommand = this.okCommand;
                  break;

                case 18:
                case 36:
                  this.setSoftKeys(this.cancelCommand, null);
                  break;

                case 45:
                  if (this.statusPanel.state == 2) {
                    this.setSoftKeys(this.backCommand, this.cancelCommand);
                    this.activeCommand = this.backCommand;
                    break;
                  }

                  this.setSoftKeys(this.cancelCommand, null);
                  break;

                case 47:
                  if (this.resources.stage != 0) {
                    if (this.resources.lastError != null) {
                      this.setSoftKeys(this.backCommand, this.nextCommand);
                      this.activeCommand = this.backCommand;
                      break;
                    }

                    this.setSoftKeys(this.nextCommand, null);
                    this.activeCommand = this.nextCommand;
                    break;
                  }

                  this.setSoftKeys(this.backCommand, this.cancelCommand);
                  this.activeCommand = this.backCommand;
                  break;

                case 48:
                  // Screen 48 shows the second key only when the unlocked list has more than one
                  // entry.
                  if (!currentItem.listView.locked) {
                    if (currentItem.listView.entries.size() > 1) {
                      this.setSoftKeys(this.okCommand, this.homeCommand2);
                    }
                    else {
                      this.setSoftKeys(this.okCommand, null);
                    }

                    this.activeCommand = this.okCommand;
                    break;
                  }

                  this.setSoftKeys(this.deleteCommand, this.nextCommand);
                  this.activeCommand = this.deleteCommand;
                  break;

                case 49:
                  this.setSoftKeys(this.backCommand, this.exitCommand);
                  this.activeCommand = this.backCommand;
                  break;

                case 50:
                  this.setSoftKeys(this.okCommand, null);
                  this.activeCommand = this.okCommand;
                  break;

                case 55:
                  if (Config.optionsEnabled) {
                    this.setSoftKeys(this.okCommand, this.menuCommand);
                  }
                  else {
                    this.setSoftKeys(this.okCommand, null);
                  }

                  this.activeCommand = this.okCommand;
                  break;

                case 59:
                  this.setSoftKeys(this.deleteCommand, this.cancelCommand);
                  this.activeCommand = this.deleteCommand;
                  break;

                default:
                  break;
              }
            }
            else {
              this.setSoftKeys(this.deleteCommand, this.nextCommand);
              this.activeCommand = this.deleteCommand;
            }

          }
          else {
            switch (pending.actionType) {
              case 1:
                this.setSoftKeys(this.backCommand, null);
                this.activeCommand = this.backCommand;
                break;
              case 2:
                this.setSoftKeys(this.nextCommand, null);
                this.activeCommand = this.nextCommand;
                break;
              case 3:
                this.setSoftKeys(this.backCommand, this.nextCommand);
                this.activeCommand = this.backCommand;
                break;
              case 5:
                this.setSoftKeys(this.openCommand, this.browseCommand);
                this.activeCommand = this.openCommand;
                break;
              case 6:
                this.setSoftKeys(this.backCommand, this.moreCommand);
                this.activeCommand = this.backCommand;
                break;
              case 7:
                this.setSoftKeys(this.closeCommand, null);
                this.activeCommand = this.closeCommand;
                break;
              case 8:
                this.setSoftKeys(this.viewCommand, this.moreCommand);
                this.activeCommand = this.viewCommand;
                break;
              case 9:
                this.setSoftKeys(this.openCommand, this.browseCommand);
                this.activeCommand = this.openCommand;
                break;
              default:
                this.setSoftKeys(this.deleteCommand, this.nextCommand);
                this.activeCommand = this.deleteCommand;
                break;
            }

          }

        }
        else if (this.activeDialog.kind != 4) {
          this.setSoftKeys(this.nextCommand, null);
          this.activeCommand = this.nextCommand;
        }
      }
    }

    // Clearing here means every later paint draws nothing until new flags are requested.
    repaintFlags = 0;
  }
}
