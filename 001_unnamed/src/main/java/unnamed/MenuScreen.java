/*
 * Implements a scrolling form screen that holds a linked list of items, positions them into rows,
 * paints them above a three-slot soft-key bar, and routes key presses to the focused item, then to
 * commands, then to focus movement. Adding, inserting or removing items marks the layout dirty,
 * and the next paint runs layoutItems, which places every item, sets the viewTop..viewBottom
 * scroll band and refreshes the soft-key commands. Soft-key presses are held for 250 ms and
 * replayed by onUpdate. Commands go to the focused item first and otherwise to commandListener.
 * Fonts, colours and the shared commands are static and must be set before any screen is built; a
 * static list of global items is painted on top of whichever screen paints.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen holding a doubly linked list of TimedComponent items plus soft-key commands. Traversal
 * order is firstItem then each item's "nextItem"; lastItem is reached from firstItem by following
 * "nextItem", and firstItem from lastItem by following "prevItem". Items below anchorItem form a block pinned to the bottom of the view.
 */
public final class MenuScreen extends BaseScreen implements CommandHandler {
   /**
    * Counts linked items; addItemWithFocus drops any item once this reaches 500.
    */
   public int itemCount = 0;
   /**
    * Gets onKey first in onKeyPressed, and is painted with focused set to true.
    */
   public TimedComponent focusedItem;
   /**
    * Current navigation position. Arrow navigation moves from it, and it may be an item whose
    * visible flag is false, which focusedItem is not set to on that path.
    */
   public TimedComponent activeItem;
   public TimedComponent firstItem;
   public TimedComponent lastItem;
   /**
    * Item that a clip-limited paint redraws on its own; set by showOverlay and cleared at the end
    * of every paint.
    */
   public TimedComponent overlayItem;
   public Object userData;
   public CommandHandler commandListener;
   /**
    * Step by which scrollIntoView moves scrollOffset; initDefaults takes it from mainFont's
    * height.
    */
   public static int lineHeight;
   /**
    * First enabled item that is not the anchor. layoutItems uses its y as viewTop, and
    * scrollIntoView uses it as the upper scroll limit.
    */
   public TimedComponent firstFocusable;
   /**
    * First non-enabled item whose alignment is 1. It and every item after it are stacked up from
    * the bottom edge by layoutItems, and enabled items added later are linked in before it.
    */
   public TimedComponent anchorItem;
   /**
    * While false, layoutItems returns at once; markLayoutDirty and resetCommands set it.
    */
   public boolean needsLayout = true;
   /**
    * Set by layoutItems when the enabled rows reach the available height; paint then narrows the
    * content width for the scroll gutter.
    */
   public boolean scrollable = false;
   public boolean hasSideBar = false;
   /**
    * Mode 0 draws up/down arrows in a scrollBarWidth gutter, and mode 1 draws a 5-pixel bar in a
    * 7-pixel gutter; any other value reserves no gutter.
    */
   public int scrollMode = defaultScrollMode;
   public static int scrollBarWidth;
   public static int arrowHeight;
   public static int contentPadding;
   public static short defaultScrollMode;
   /**
    * Top of the scroll band in screen coordinates; -1 until layoutItems runs, and clamped to 0
    * there.
    */
   public int viewTop = -1;
   public int viewBottom = 0;
   /**
    * Pixels by which enabled items are shifted up when painted; non-enabled items ignore it.
    */
   public int scrollOffset = 0;
   public boolean hasMoreBelow;
   /**
    * Set by ensureVisible and focusNewItem after scrolling, so the next clip-limited paint asks
    * for a full repaint instead of redrawing only the overlay.
    */
   public boolean redrawPending = false;
   public boolean wrapAround = false;
   /**
    * When true, layoutItems centres rows horizontally and the content vertically; when false, item
    * weight 3 centres an item and weight 2 right-aligns it.
    */
   public boolean autoAlign = true;
   /**
    * Icon drawn centred behind the items; -1 means none.
    */
   public int imageId = -1;
   public int textColor = defaultTextColor;
   /**
    * Screen-level commands, appended after the focused item's and the listener's commands when the
    * visible list is built.
    */
   private Vector commands;
   /**
    * Right soft-key command unless the focused item supplies its own default.
    */
   private Command defaultCommand;
   /**
    * Rising counter passed as the third Command constructor argument by newCommand, starting at 1.
    */
   private int commandId;
   /**
    * Popup list built when selectCommand fires; non-null while it is shown, and cleared by
    * onCommand.
    */
   private MenuScreen subMenu;
   /**
    * Ordered command list shown in the popup. Null means stale: resetCommands clears it and
    * updateCommands rebuilds it.
    */
   private Vector visibleCommands;
   private Command leftCommand;
   private Command rightCommand;
   /**
    * Becomes true once updateCommands has filled the soft-key slots; a partial paint is only taken
    * when it is true.
    */
   private boolean commandsReady;
   /**
    * When middleLocked is true, this command survives resetCommands and fires directly on key -5.
    */
   private Command middleCommand;
   private boolean middleLocked;
   /**
    * When true, an arrow key that leaves activeItem unchanged dispatches emptyCommand.
    */
   private boolean closable;
   /**
    * Absolute time in ms at which onUpdate dispatches emptyCommand; 0 disables it.
    */
   private long timeoutAt;
   /**
    * Set by clearCommandsAndLock; while true, keys -1 to -4 do not move focus.
    */
   private boolean focusNavDisabled = false;
   /**
    * Used by paint in place of the clip size only when both fixedWidth and fixedHeight differ from
    * -1.
    */
   private int fixedWidth = -1;
   private int fixedHeight = -1;
   /**
    * Makes applyBackgroundColor choose highlightColor instead of backgroundColor.
    */
   private boolean highlighted = false;
   /**
    * Head and tail of the global item list painted over every screen, linked through the items'
    * own nextItem/prevItem.
    */
   private static TimedComponent globalHead;
   private static TimedComponent globalTail;
   private static boolean initialized;
   /**
    * Copied into imageId by the handler constructor; set through setDefaultImageId.
    */
   private static int pendingImageId;
   /**
    * When it differs from -1, the handler constructor adds an image item built from this value as
    * the screen's first item.
    */
   private static int pendingItemId;
   private static String ellipsis;
   /**
    * When true, truncateToWidth keeps the end of the string after the ellipsis.
    */
   private static boolean keepTail;
   private static boolean suppressed;
   public static Command selectCommand;
   public static Command submitCommand;
   public static Command closeCommand;
   public static Command exitCommand;
   public static Command moreCommand;
   public static Command nextCommand;
   public static Command menuCommandOne;
   public static Command menuCommandTwo;
   public static Command menuCommandThree;
   public static Command okCommand;
   public static Command secondaryCommand;
   public static Command tertiaryCommand;
   public static Command emptyCommand;
   public static Command OK_COMMAND, CANCEL_COMMAND, BACK_COMMAND;
   public static int borderColor;
   public static int backgroundColor;
   public static int titleColor;
   public static int shadowColor;
   public static int separatorColor;
   public static int captionColor;
   public static int disabledColor;
   public static int focusBorderColor;
   public static int selectionColor;
   public static int highlightColor;
   public static int arrowColor;
   public static int borderWidth;
   public static int menuBorderColor;
   public static int scrollThumbColor;
   public static int scrollbarTrackColor;
   public static int defaultBackgroundColor;
   public static int defaultTextColor;
   public static int softKeyBarColor;
   public static int softKeyLineColor;
   public static int softKeyShadowColor;
   public static int softKeyBorderColor;
   public static Font labelFont;
   public static Font softKeyFont;
   public static Font boldFont;
   public static Font centerKeyFont;
   public static Font mainFont;
   public static Font largeFont;
   public static Font headingFont;
   public static Font captionFont;
   public static Font tinyFont;
   /**
    * Soft key held for delayed handling; 10000 means none is pending.
    */
   private int pendingKey = 10000;
   /**
    * Time in ms after which onUpdate replays pendingKey.
    */
   private long pendingKeyDeadline = -1L;
   private static int middleKeyBackground;
   private static int middleKeyTextColor;
   /**
    * True between a soft-key press and its replay; onKeyPressed drops every key while it is set.
    */
   private boolean keyPending = false;
   /**
    * Marks the popup built in onKeyPressed; key 10000 then fires defaultCommand instead of
    * selectCommand.
    */
   public boolean isSubMenu = false;

   /**
    * Skips initDefaults and leaves commands, commandListener and commandId at their Java defaults,
    * unlike the handler constructor.
    */
   public MenuScreen() {
   }

   /**
    * Runs initDefaults first, because the shared commands and fonts must exist before any item or
    * command is built.
    */
   public MenuScreen(CommandHandler handler) {
      if (!initialized) {
         initDefaults();
      }

      this.commandListener = handler;
      this.imageId = pendingImageId;
      if (pendingItemId != -1) {
         this.addItem(FormItem.createImageItemSimple(this, pendingItemId, (String)null, false));
      }

      this.commands = new Vector();
      this.commandId = 1;
   }

   /**
    * Drops the screen's references to its items; the items' own nextItem/prevItem links, the
    * commands and the scroll state are left as they are.
    */
   public final void reset() {
      this.imageId = -1;
      this.firstFocusable = null;
      this.anchorItem = null;
      this.activeItem = null;
      this.focusedItem = null;
      this.lastItem = null;
      this.firstItem = null;
      this.itemCount = 0;
   }

   public final void clearImageId() {
      this.imageId = -1;
   }

   /**
    * A null array is ignored; otherwise each element is added in order with the same focusable
    * flag.
    */
   public final void addItems(TimedComponent[] items, boolean focusable) {
      if (items != null) {
         for(int i = 0; i < items.length; ++i) {
            this.addItemWithFocus(items[i], focusable);
         }
      }

   }

   public final void addItem(TimedComponent item) {
      this.addItemWithFocus(item, true);
   }

   /**
    * Appends an item to the list, or links an enabled item in before the anchor block, and updates
    * the first-item, anchor and focus pointers.
    */
   public final void addItemWithFocus(TimedComponent item, boolean focusable) {
      if (this.itemCount < 500) {
         if (this.activeItem == null && (item.enabled || item.visible)) {
            this.activeItem = item;
         }

         // Only the first qualifying item becomes the anchor. Because of the else, an item that
         // becomes the anchor is never also taken as firstFocusable.
         if (this.anchorItem == null && !item.enabled && item.alignment == 1) {
            this.anchorItem = item;
         } else if (this.firstFocusable == null && item.enabled) {
            this.firstFocusable = item;
         }

         if (this.lastItem == null) {
            this.lastItem = item;
            this.firstItem = item;
         } else if (item.enabled && this.anchorItem != null) {
            TimedComponent beforeAnchor = this.anchorItem.prevItem;
            if (beforeAnchor == null) {
               item.nextItem = this.firstItem;
               this.firstItem.prevItem = item;
               this.firstItem = item;
            } else {
               beforeAnchor.nextItem = item;
               item.prevItem = beforeAnchor;
               item.nextItem = this.anchorItem;
               this.anchorItem.prevItem = item;
            }
         } else {
            // Non-enabled items, and all items while there is no anchor, go to the tail.
            this.lastItem.nextItem = item;
            item.prevItem = this.lastItem;
            this.lastItem = item;
         }

         ++this.itemCount;
         // Passes a started item's timeout to setScrollY when it is below the current scrollY or
         // scrollY is not positive, so scrollY ends at the smallest such timeout.
         if (item.started && (item.timeout < scrollY || scrollY <= 0)) {
            this.setScrollY(item.timeout);
         }

         // With focusable false, the item never takes focus here and this call does not mark the
         // layout dirty.
         if (focusable) {
            if (this.focusedItem == null && item.visible) {
               this.focusedItem = item;
               this.resetCommands();
            }

            this.markLayoutDirty(item);
         }

      }
   }

   /**
    * Linear walk from firstItem that compares with equals; an empty list returns false.
    */
   public final boolean containsItem(TimedComponent child) {
      boolean found = false;

      TimedComponent current;
      for(current = this.firstItem; current != null; current = current.nextItem) {
         if (current.equals(child)) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Links insert directly before existing, which therefore must already be in the list; lastItem
    * is unchanged and the 500-item cap is not checked.
    */
   public final void insertItemAfter(TimedComponent insert, TimedComponent existing) {
      insert.nextItem = existing;
      insert.prevItem = existing.prevItem;
      if (existing.prevItem != null) {
         existing.prevItem.nextItem = insert;
      }

      existing.prevItem = insert;
      if (existing == this.firstItem) {
         this.firstItem = insert;
      }

      // A non-enabled item placed in front of the anchor becomes the new anchor, so the bottom
      // block grows upward.
      if (existing == this.anchorItem && !insert.enabled) {
         this.anchorItem = insert;
      }

      if (existing == this.firstFocusable && insert.enabled) {
         this.firstFocusable = insert;
      }

      ++this.itemCount;
      this.markLayoutDirty(insert);
      // Passing true makes showOverlay notify commandListener and rebuild the commands.
      this.showOverlay(insert, true);
   }

   /**
    * Unlinks the item, moving every screen pointer that referred to it to a neighbour. Focus and
    * active item go to "nextItem" when there is one, else to "prevItem". The item's own links are
    * cleared so it can be added again.
    */
   public final void removeItem(TimedComponent item) {
      TimedComponent repaintFrom = null;
      // The count drops only if the item is found, but the unlinking below runs either way.
      if (this.containsItem(item)) {
         --this.itemCount;
      }

      if (item.nextItem != null) {
         item.nextItem.prevItem = item.prevItem;
         // Assigned before the prevItem case, so the previous neighbour wins when both neighbours
         // exist.
         repaintFrom = item.nextItem;
      }

      if (item.prevItem != null) {
         item.prevItem.nextItem = item.nextItem;
         repaintFrom = item.prevItem;
      }

      if (this.anchorItem == item) {
         // May become null when the anchor was the last item, which removes the bottom block.
         this.anchorItem = item.nextItem;
      }

      if (this.firstItem == item) {
         this.firstItem = item.nextItem;
      }

      if (this.firstFocusable == item) {
         // Only a directly following enabled item takes over; otherwise firstFocusable becomes
         // null until another enabled item is added.
         if (item.nextItem != null && item.nextItem.enabled) {
            this.firstFocusable = item.nextItem;
         } else {
            this.firstFocusable = null;
         }
      }

      if (this.lastItem == item) {
         this.lastItem = item.prevItem;
      }

      if (this.activeItem == item) {
         if (item.nextItem != null) {
            this.activeItem = item.nextItem;
         } else {
            this.activeItem = item.prevItem;
         }
      }

      if (this.focusedItem == item) {
         if (item.nextItem != null) {
            this.focusedItem = item.nextItem;
         } else {
            this.focusedItem = item.prevItem;
         }
      }

      // Cleared so the item can be linked into this or another list again.
      item.nextItem = null;
      item.prevItem = null;
      if (repaintFrom == null) {
         // Falls back to firstItem when the item had no neighbours; on an empty list nothing is
         // repainted.
         repaintFrom = this.firstItem;
      }

      if (repaintFrom != null) {
         this.markLayoutDirty(repaintFrom);
         this.showOverlay(repaintFrom, false);
      }

   }

   /**
    * True sends key -2 (next) and false sends key -1 (previous) through the full onKeyPressed
    * path, so the focused item may consume the key.
    */
   public final void moveFocus(boolean vertical) {
      int keyCode = -1;
      if (vertical) {
         keyCode = -2;
      }

      this.onKeyPressed(keyCode);
   }

   /**
    * Null clears focus after calling onShow(-2) on the old item. A non-null item whose visible
    * flag is false is ignored, and a visible one receives onSizeChanged(-2) and is scrolled into
    * view.
    */
   public final void setFocusedItem(TimedComponent newFocus) {
      if (newFocus == null) {
         if (this.focusedItem != null) {
            this.focusedItem.onShow(-2);
         }

         this.focusedItem = null;
      } else if (newFocus.visible) {
         if (this.focusedItem != null) {
            this.focusedItem.onShow(-2);
         }

         this.focusedItem = newFocus;
         this.activeItem = newFocus;
         newFocus.onSizeChanged(-2);
         this.focusItem(this.focusedItem);
      }

   }

   /**
    * Lays the items out first (a no-op unless needsLayout) so that item.y is current, then scrolls
    * until the item's whole height lies in the band.
    */
   public final void focusItem(TimedComponent item) {
      if (item != null) {
         this.activeItem = item;
         if (item.visible) {
            this.focusedItem = item;
         }

         this.layoutItems(this.getViewWidth(), this.getViewHeight());
         this.ensureVisible(item.y, item.y + item.getItemHeight());
      }

   }

   /**
    * 0 cancels the timeout. Any other value arms it relative to now and calls setScrollY(500).
    */
   public final void setTimeout(int ms) {
      if (ms == 0) {
         this.timeoutAt = 0L;
      } else {
         this.setScrollY(500);
         this.timeoutAt = System.currentTimeMillis() + (long)ms;
      }

   }

   /**
    * Returns its argument so callers can keep the reference; resetCommands makes the next
    * updateCommands rebuild the soft keys.
    */
   public final Command addCommand(Command cmd) {
      this.commands.addElement(cmd);
      this.resetCommands();
      return cmd;
   }

   public final Command setDefaultCommand(Command cmd) {
      this.defaultCommand = cmd;
      this.resetCommands();
      return cmd;
   }

   public final void clearCommands() {
      this.commands = new Vector();
      this.defaultCommand = null;
      this.resetCommands();
   }

   /**
    * Also sets focusNavDisabled, which nothing in this class clears again.
    */
   public final void clearCommandsAndLock() {
      this.commands = new Vector();
      this.defaultCommand = null;
      this.focusNavDisabled = true;
      this.resetCommands();
   }

   /**
    * Builds a command of type 1 with the next commandId; the command is not added to the screen.
    */
   public final Command createCommand(String name) {
      return this.newCommand(name, 1);
   }

   public final Command createCommandWithLongLabel(String name, String longLabel) {
      return this.newCommandWithLongLabel(name, longLabel, 1);
   }

   /**
    * Same as createCommand except that the Command type is 8.
    */
   public final Command createBackCommand(String name) {
      return this.newCommand(name, 8);
   }

   public final Command createBackCommandWithLongLabel(String name, String longLabel) {
      return this.newCommandWithLongLabel(name, longLabel, 8);
   }

   /**
    * Same as createCommand except that the Command type is 2.
    */
   public final Command createExitCommand(String name) {
      return this.newCommand(name, 2);
   }

   /**
    * Repaints either the overlay item alone, when the clip is smaller than the screen, or
    * everything: background, icon, items, soft-key bar, scroll indicators and global items.
    */
   public final void paint(Graphics g) {
      // Frames the screen one pixel outside its bounds, then clips and translates so that the
      // content is drawn from (0,0).
      if (this.fullScreen) {
         this.applyBorderColor(g);
         g.drawRect(this.left - 1, this.top - 1, this.fullWidth + 1, fullHeight + 1);
         g.setClip(this.left, this.top, this.fullWidth, fullHeight);
         g.translate(this.left, this.top);
      }

      int clipWidth;
      int clipHeight;
      if (this.fixedWidth != -1 && this.fixedHeight != -1) {
         clipWidth = this.fixedWidth;
         clipHeight = this.fixedHeight;
      } else {
         clipWidth = g.getClipWidth();
         clipHeight = g.getClipHeight();
      }

      int contentWidth = clipWidth;
      // only the overlay item needs repainting when the clip is smaller than the screen
      boolean partialPaint = this.overlayItem != null && (g.getClipWidth() < clipWidth || g.getClipHeight() < clipHeight) && !this.needsLayout && this.commandsReady;
      // The view scrolled since the last paint, so a full repaint is requested instead of
      // redrawing only the overlay.
      if (partialPaint && this.redrawPending) {
         this.redrawPending = false;
         this.repaint();
      } else if (partialPaint) {
         if (this.isItemVisible(this.overlayItem, clipWidth, clipHeight)) {
            // An enabled overlay is cleared over the scroll band; any other overlay is cleared
            // over the current clip height.
            boolean customOverlay = this.overlayItem.enabled;
            int overlayClipX = g.getClipX();
            int overlayClipY = g.getClipY();
            int overlayY = customOverlay ? this.viewTop : overlayClipY;
            int overlayHeight = customOverlay ? this.viewBottom - this.viewTop : g.getClipHeight();
            if (this.overlayItem.isActive()) {
               g.setColor(backgroundColor);
               g.fillRect(g.getClipX(), overlayY, this.overlayItem.getItemWidth(), overlayHeight);
               if (this.imageId != -1) {
                  g.drawImage(TextUtil.getIcon(this.imageId), clipWidth / 2, clipHeight / 2 + 0, 3);
               }
            }

            g.clipRect(g.getClipX(), overlayY, g.getClipWidth(), overlayHeight);
            // Moves the origin to the clip's top-left corner before painting the overlay.
            g.translate(overlayClipX, overlayClipY);
            this.overlayItem.paint(g, this.focusedItem == this.overlayItem);
         }

         this.overlayItem = null;
      } else {
         g.setClip(0, 0, clipWidth, clipHeight);
         this.applyBackgroundColor(g);
         if (this.fullScreen) {
            g.fillRect(0, 0, this.fullWidth, fullHeight);
         } else {
            g.setClip(0, 0, clipWidth, clipHeight);
            g.fillRect(0, 0, clipWidth, clipHeight);
         }

         this.applyBorderColor(g);
         if (this.imageId != -1) {
            g.drawImage(TextUtil.getIcon(this.imageId), clipWidth / 2, clipHeight / 2 + 0, 3);
         }

         if (this.itemCount <= 0) {
            return;
         }

         // If layout has just switched scrolling on, the width is recomputed with the gutter and
         // the layout runs again. With clipWidth 240: mode 0 gives 240-10-2=228, and mode 1 gives
         // 233.
         boolean previouslyScrollable = this.scrollable;
         if (this.scrollMode == 1) {
            contentWidth = this.scrollable ? clipWidth - 5 - 2 : clipWidth;
         } else if (this.scrollMode == 0) {
            contentWidth = this.scrollable ? clipWidth - scrollBarWidth - 2 : clipWidth;
         }

         // The second layout only happens if the first one ran (needsLayout was true).
         if (this.layoutItems(contentWidth, clipHeight) && !previouslyScrollable && this.scrollable) {
            if (this.scrollMode == 1) {
               contentWidth = this.scrollable ? clipWidth - 5 - 2 : clipWidth;
            } else if (this.scrollMode == 0) {
               contentWidth = this.scrollable ? clipWidth - scrollBarWidth - 2 : clipWidth;
            }

            this.layoutItems(contentWidth, clipHeight);
         }

         TimedComponent iter = this.firstItem;
         // minY and maxY receive the scrolled top of the first enabled item and the bottom of the
         // last one, which paintScrollBar uses as the content span.
         int minY = -1;
         int maxY = -1;

         while(iter != null) {
            boolean enabled = iter.enabled;
            if (enabled) {
               if (minY == -1) {
                  minY = iter.y - this.scrollOffset;
               }

               maxY = iter.y - this.scrollOffset + iter.getPreferredHeight();
            }

            int tx = iter.x;
            // Enabled items scroll with scrollOffset; the others keep their laid-out position.
            int ty = enabled ? iter.y - this.scrollOffset : iter.y;
            if (this.isItemVisible(iter, clipWidth, clipHeight)) {
               if (enabled) {
                  // clipRect intersects with the current clip, so each enabled item is also cut to
                  // the scroll band.
                  g.clipRect(0, this.viewTop, contentWidth, this.viewBottom - this.viewTop + 1);
               } else {
                  g.setClip(0, 0, clipWidth, clipHeight);
               }

               g.translate(tx, ty);
               boolean focused = this.focusedItem == iter;
               // An item linked to row neighbours is painted as focused when any item in its left
               // or right neighbour chain has focus.
               if (!focused && (iter.rightNeighbor != null || iter.leftNeighbor != null)) {
                  focused = this.isChildFocused(iter);
               }

               iter.paint(g, focused);
               g.translate(-tx, -ty);
            }

            iter = iter.nextItem;
         }

         g.setClip(0, 0, clipWidth, clipHeight);
         // Undoes the screen offset and clips to the whole canvas, so the soft-key bar spans the
         // display instead of the framed area.
         if (this.fullScreen) {
            g.translate(-this.left, -this.top);
            int width = ((Displayable)DisplayManager.getCanvas()).getWidth();
            int height = ((Displayable)DisplayManager.getCanvas()).getHeight();
            g.setClip(0, 0, width, height);
            clipHeight = height;
            clipWidth = width;
         }

         Font oldFont = g.getFont();
         g.setFont(softKeyFont);
         this.updateCommands(false);
         // The bar is at least 18 pixels tall even with a smaller font.
         int softKeyHeight = Math.max(softKeyFont.getHeight(), 18);
         g.setColor(softKeyLineColor);
         g.drawLine(0, clipHeight - softKeyHeight, clipWidth, clipHeight - softKeyHeight);
         g.setColor(softKeyBarColor);
         g.fillRect(0, clipHeight - softKeyHeight + 1, clipWidth, softKeyHeight);
         int midWidth = 0;
         int notchLeft = -1;
         // Highlights the pending key's label. For a 40-pixel label: the left notch is 42 wide at
         // x 0, the right notch starts at clipWidth-42, and the middle notch is 44 wide and
         // centred.
         if (this.pendingKey != 10000) {
            if (this.pendingKey == -6 && this.leftCommand != null) {
               midWidth = softKeyFont.stringWidth(this.leftCommand.getLabel()) + 2;
               notchLeft = 0;
            } else if (this.pendingKey == -7 && this.rightCommand != null) {
               midWidth = softKeyFont.stringWidth(this.rightCommand.getLabel()) + 2;
               notchLeft = clipWidth - midWidth - 1 + 1;
            } else if (this.pendingKey == -5 && this.middleCommand != null) {
               midWidth = softKeyFont.stringWidth(this.middleCommand.getLabel()) + 4;
               notchLeft = clipWidth / 2 - midWidth / 2;
            }

            if (notchLeft >= 0) {
               g.setColor(middleKeyBackground);
               g.fillRect(notchLeft, clipHeight - softKeyHeight, midWidth, softKeyHeight);
            }
         }

         g.setColor(this.textColor);
         Command left = this.leftCommand;
         if (left != null) {
            if (this.pendingKey == -6) {
               g.setColor(middleKeyTextColor);
            }

            // Anchor 36 is Graphics.BOTTOM|LEFT; 40 below is BOTTOM|RIGHT and 33 is
            // BOTTOM|HCENTER. Each label sits on the bottom edge.
            g.drawString(left.getLabel(), 1, clipHeight - 1, 36);
            g.setColor(this.textColor);
         }

         Command right = this.rightCommand;
         if (right != null) {
            if (this.pendingKey == -7) {
               g.setColor(middleKeyTextColor);
            }

            g.drawString(right.getLabel(), clipWidth - 1, clipHeight - 1, 40);
            g.setColor(this.textColor);
         }

         g.setFont(centerKeyFont);
         Command middle = this.middleCommand;
         if (middle != null) {
            if (this.pendingKey == -5) {
               g.setColor(middleKeyTextColor);
            }

            g.drawString(middle.getLabel(), clipWidth / 2, clipHeight - 1, 33);
            g.setColor(this.textColor);
         }

         g.setFont(oldFont);
         // Restores the screen translation so the scroll indicators are drawn in content
         // coordinates.
         if (this.fullScreen) {
            g.translate(this.left, this.top);
            g.setClip(0, 0, this.fullWidth, fullHeight);
            clipWidth = g.getClipWidth();
            clipHeight = g.getClipHeight();
         }

         int scrollBarX = clipWidth - scrollBarWidth - 2;
         if (this.scrollMode == 0) {
            // The up arrow shows while scrolled down and is placed 2 pixels below firstFocusable's
            // y; the down arrow shows when hasMoreBelow is set.
            if (this.scrollOffset > 0) {
               this.paintArrow(g, scrollBarX, this.firstFocusable.y + 2, true);
            }

            if (this.hasMoreBelow) {
               this.paintArrow(g, scrollBarX, this.viewBottom - scrollBarWidth - 2, false);
            }
         } else if (this.scrollable) {
            this.paintScrollBar(g, clipWidth - 5 - 2, this.viewTop, this.viewBottom, minY, maxY);
         }

         // Resets the translation to zero so global items are placed in absolute screen
         // coordinates.
         g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
         g.setClip(0, 0, clipWidth, clipHeight);

         for(TimedComponent global = globalHead; global != null; global = global.nextItem) {
            g.setColor(65280);
            int tx = global.x;
            int ty = global.y;
            // negative coordinates are measured from the right / bottom edge
            if (tx < 0) {
               // For example, x = -5 with clipWidth 240 and an item width of 50 gives 185.
               tx = tx + clipWidth - global.getItemWidth();
            }

            if (ty < 0) {
               ty = ty + clipHeight - global.getItemHeight();
            }

            g.translate(tx, ty);
            global.paint(g, this.focusedItem == global);
            g.translate(-tx, -ty);
         }

         this.overlayItem = null;
      }
   }

   /**
    * Scans the right neighbour chain, then the left chain, for focusedItem; null returns false.
    */
   private boolean isChildFocused(TimedComponent item) {
      if (item == null) {
         return false;
      } else {
         for(TimedComponent right = item.rightNeighbor; right != null; right = right.rightNeighbor) {
            if (this.focusedItem == right) {
               return true;
            }
         }

         TimedComponent left = item.leftNeighbor;

         while(left != null) {
            if (this.focusedItem == left) {
               return true;
            }

            left = left.leftNeighbor;
         }

         return false;
      }
   }

   /**
    * Non-enabled items pass if either coordinate is inside the size. Enabled items pass if their
    * scrolled span overlaps the band: y 100, offset 40 and height 20 give 60..80, which is visible
    * in a band of 20..280.
    */
   public final boolean isItemVisible(TimedComponent item, int width, int height) {
      if (item == null) {
         return false;
      } else {
         boolean isVisible;
         if (!item.enabled) {
            isVisible = item.x < width || item.y < height;
         } else {
            int visibleTop = item.y - this.scrollOffset;
            int visibleBottom = visibleTop + item.getItemHeight();
            isVisible = visibleBottom > this.viewTop && visibleTop < this.viewBottom;
         }

         return isVisible;
      }
   }

   /**
    * Keys -6, -7 and -5 are not acted on at once: the first press is stored in pendingKey,
    * highlighted in the soft-key bar, and replayed by onUpdate after 250 ms. While keyPending is
    * true every other key is dropped, so a second press inside the window does nothing.
    */
   public final synchronized void onKeyPressed(int keyCode) {
      // soft keys are first highlighted and handled after a short delay
      if (this.pendingKey == 10000 && (keyCode == -6 || keyCode == -7 || keyCode == -5)) {
         this.pendingKey = keyCode;
         this.keyPending = true;
         // Sets scrollY to 250 when it is 0 or above 250, and leaves smaller positive values
         // alone.
         if (this.scrollY == 0 || this.scrollY > 250) {
            this.setScrollY(250);
         }

         this.pendingKeyDeadline = System.currentTimeMillis() + 250L;
         DisplayManager.setCanvasFlag(false);
         this.repaint();
      } else {
         // Drops any key while a soft key is waiting for replay, arrow keys included.
         if (this.keyPending) {
            return;
         }

         boolean handled = false;
         if (this.focusedItem != null) {
            handled = this.focusedItem.onKey(keyCode);
         }

         if (!handled) {
            Command cmd = null;
            // Rebuilds the soft-key slots only if visibleCommands was cleared.
            this.updateCommands(false);
            if (keyCode == -6) {
               cmd = this.leftCommand;
            } else if (keyCode == -7) {
               cmd = this.rightCommand;
            } else if (keyCode == -5) {
               // Unless locked, the centre key takes the first visible command, the same one that
               // updateCommands put in the middle slot.
               if (this.middleLocked) {
                  cmd = this.middleCommand;
               } else {
                  if (this.visibleCommands == null) {
                     this.updateCommands(true);
                  }

                  if (this.visibleCommands.size() > 0) {
                     cmd = getCommandAt(this.visibleCommands, 0);
                     if (cmd == null) {
                        return;
                     }
                  }
               }
            } else if (keyCode == 10000) {
               // Key 10000 opens the command popup, except inside the popup itself, where it fires
               // the popup's default.
               cmd = selectCommand;
               if (this.isSubMenu) {
                  cmd = this.defaultCommand;
               }
            } else if (keyCode == -11) {
               cmd = this.defaultCommand;
            }

            // Nothing is dispatched while the visible command list is empty, even if a slot holds
            // a command.
            if (cmd != null && this.visibleCommands.size() > 0) {
               handled = true;
               if (cmd == selectCommand) {
                  // Builds the popup: a title label, then one selector per visible command whose
                  // title holds its index as text, which onCommand parses back.
                  this.subMenu = new MenuScreen(this);
                  this.subMenu.fullScreen = true;
                  this.subMenu.reset();
                  this.subMenu.isSubMenu = true;
                  this.subMenu.scrollMode = 0;
                  this.subMenu.autoAlign = false;
                  this.subMenu.wrapAround = true;
                  this.subMenu.addItem(FormItem.createLabel(this.subMenu, selectCommand.getLabel()));
                  // Rebuilds the list just before indexing it, so the selector indices match
                  // visibleCommands.
                  this.updateCommands(true);
                  this.subMenu.addCommand(submitCommand);
                  this.subMenu.setDefaultCommand(closeCommand);

                  for(int i = 0; i < this.visibleCommands.size(); ++i) {
                     Command ref = getCommandAt(this.visibleCommands, i);
                     String title = ref.getLongLabel();
                     if (TextUtil.isEmpty(title)) {
                        title = ref.getLabel();
                     }

                     FormItem mi = FormItem.createSelector(this.subMenu, title);
                     mi.title = String.valueOf(i);
                     mi.selectable = false;
                     this.subMenu.addItem(mi);
                  }

                  // Height is the title row plus one row per command, at most 6, plus 4. A
                  // 20-pixel title, 18-pixel rows and 3 commands give 78, placed above the
                  // soft-key bar at x 30 with width 180.
                  int prefHeight = this.subMenu.firstItem.getPreferredHeight();
                  if (this.visibleCommands.size() < 6) {
                     prefHeight += this.subMenu.firstItem.nextItem.getPreferredHeight() * this.visibleCommands.size();
                  } else {
                     prefHeight += this.subMenu.firstItem.nextItem.getPreferredHeight() * 6;
                  }

                  prefHeight = prefHeight + 4;
                  int menuTop = this.getViewHeight() - prefHeight - Math.max(softKeyFont.getHeight(), 18);
                  this.subMenu.setBounds(30, menuTop, 180, prefHeight);
                  DisplayManager.setScreen(this.subMenu);
               } else {
                  this.dispatchCommand(cmd);
               }
            }
         }

         if (!handled) {
            // The first item whose visible flag is false and busy flag is set gets the key; the
            // search stops there whether or not it consumed the key.
            for(TimedComponent v = this.firstItem; v != null; v = v.nextItem) {
               if (!v.visible && v.busy) {
                  handled = v.onKey(keyCode);
                  break;
               }
            }
         }

         if (!handled && this.activeItem != null) {
            TimedComponent previousFocus = this.focusedItem;
            TimedComponent previouslyActive = this.activeItem;
            if (!this.focusNavDisabled && (keyCode == -3 || keyCode == -1 || keyCode == -2 || keyCode == -4)) {
               boolean backward = keyCode == -1 || keyCode == -3;
               // Navigation starts from the focused item when it is on screen; otherwise from
               // activeItem.
               if (this.isItemVisible(this.focusedItem, this.getViewWidth(), this.getViewHeight())) {
                  this.activeItem = this.focusedItem;
               }

               TimedComponent start;
               // Advances the start with findNeighbor while it has a left (backward) or right
               // (forward) neighbour and stays on screen.
               for(start = this.activeItem; (backward && start.leftNeighbor != null || !backward && start.rightNeighbor != null) && this.isItemVisible(start, this.getViewWidth(), this.getViewHeight()); start = this.findNeighbor(keyCode, start)) {
               }

               TimedComponent active = this.findNeighbor(keyCode, start);

               // An item with the visible flag is taken at once. An enabled item is taken only if
               // scrollIntoView had to scroll toward it; it then becomes active without getting
               // focus.
               while(active != null) {
                  boolean scrolledTo = false;
                  if (active.visible) {
                     scrolledTo = true;
                  } else if (active.enabled) {
                     scrolledTo = this.scrollIntoView(backward, active);
                  }

                  if (scrolledTo) {
                     this.activeItem = active;
                     if (active.visible) {
                        this.focusedItem = active;
                     }
                     break;
                  }

                  active = this.findNeighbor(keyCode, active);
               }

               // Wrapping forward resets scrolling to the top and takes the first visible item.
               // Wrapping backward starts from lastItem, and ensureVisible below scrolls to it.
               if (active == null && this.wrapAround) {
                  TimedComponent wrapped;
                  if (backward) {
                     wrapped = this.lastItem;
                  } else {
                     wrapped = this.firstItem;
                     this.scrollOffset = 0;
                  }

                  while(wrapped != null) {
                     if (wrapped.visible) {
                        this.focusedItem = wrapped;
                        this.activeItem = wrapped;
                        break;
                     }

                     wrapped = this.findNeighbor(keyCode, wrapped);
                  }
               }

               // The old focus gets onShow and the new focus gets onSizeChanged, each with the key
               // code.
               if (previousFocus != this.focusedItem) {
                  if (previousFocus != null) {
                     previousFocus.onShow(keyCode);
                  }

                  if (this.focusedItem != null) {
                     this.focusedItem.onSizeChanged(keyCode);
                  }
               }
            }

            if (previouslyActive != this.activeItem) {
               this.ensureVisible(this.activeItem.y, this.activeItem.y + this.activeItem.getItemHeight());
               this.updateScrollIndicator();
               this.resetCommands();
               this.repaint();
            } else if (this.closable) {
               this.dispatchCommand(emptyCommand);
            }
         }

      }
   }

   /**
    * Scrolls by one lineHeight toward an item lying beyond the band, clamped at the list ends, and
    * returns whether it scrolled.
    */
   private boolean scrollIntoView(boolean backward, TimedComponent item) {
      if (backward) {
         if (item.y - this.scrollOffset < this.viewTop) {
            // Backward clamp: with viewTop 20, first item y 20, offset 10 and lineHeight 16, the
            // offset becomes -6; 20+6 > 20, so it is clamped to 0.
            this.scrollOffset -= lineHeight;
            TimedComponent first = this.firstFocusable == null ? this.firstItem : this.firstFocusable;
            int firstTop = first.y;
            if (firstTop - this.scrollOffset > this.viewTop) {
               this.scrollOffset = firstTop - this.viewTop;
            }

            return true;
         }

         return false;
      } else if (item.y + item.getItemHeight() - this.scrollOffset > this.viewBottom) {
         // Forward clamp against the last item above the anchor block: viewBottom 280, last bottom
         // 300, offset 10 and lineHeight 16 give 26; 300-26 < 280, so the offset becomes 20.
         this.scrollOffset += lineHeight;
         TimedComponent last = this.anchorItem == null ? this.lastItem : this.anchorItem.prevItem;
         int lastBottom = last.y + last.getItemHeight();
         if (lastBottom - this.scrollOffset < this.viewBottom) {
            this.scrollOffset = lastBottom - this.viewBottom;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Keys -3 and -4 step to the adjacent item. Keys -1 and -2 keep stepping past visible,
    * non-focusable items that share the start's row, so the move lands on the next row. Null when
    * there is no neighbour.
    */
   private TimedComponent findNeighbor(int keyCode, TimedComponent item) {
      if (item == null) {
         return null;
      } else {
         TimedComponent found = null;
         if (-3 == keyCode && item.prevItem != null) {
            found = item.prevItem;
         } else if (-1 == keyCode && item.prevItem != null) {
            for(found = item.prevItem; found.prevItem != null && found.prevItem.visible && !found.focusable && (found.y >= item.y || found.x > item.x); found = found.prevItem) {
            }
         } else if (-4 == keyCode && item.nextItem != null) {
            found = item.nextItem;
         } else if (-2 == keyCode && item.nextItem != null) {
            for(found = item.nextItem; found.nextItem != null && found.nextItem.visible && !found.focusable && (found.y <= item.y || found.x < item.x); found = found.nextItem) {
            }
         }

         return found;
      }
   }

   /**
    * A release the focused item does not consume is processed as a press.
    */
   public final void onKeyReleased(int keyCode) {
      boolean handled = false;
      if (this.focusedItem != null) {
         handled = this.focusedItem.onKeyUp(keyCode);
      }

      if (!handled) {
         this.onKeyPressed(keyCode);
      }

   }

   /**
    * Measures against the last item above the anchor block, since the bottom block does not
    * scroll.
    */
   public final void updateScrollIndicator() {
      this.hasMoreBelow = false;
      TimedComponent last = this.lastItem;
      if (this.anchorItem != null) {
         last = this.anchorItem.prevItem;
      }

      if (last != null && last.y + last.getItemHeight() - this.scrollOffset > this.viewBottom) {
         this.hasMoreBelow = true;
      }

   }

   /**
    * Replays a due soft key, fires item timers whose deadline passed, then checks the screen
    * timeout.
    */
   public final void onUpdate() {
      long now = System.currentTimeMillis();
      TimedComponent cursor = this.firstItem;
      boolean anyExpired = false;
      boolean consumed = false;
      if (this.pendingKey != 10000 && this.pendingKeyDeadline <= now) {
         // keyPending is cleared before the replay so the key is not dropped. pendingKey is reset
         // only afterwards, so during the call it still differs from 10000 and the key takes the
         // handling branch instead of being held again.
         this.keyPending = false;
         this.onKeyPressed(this.pendingKey);
         this.pendingKey = 10000;
         consumed = true;
      }

      while(cursor != null) {
         // Each started item past its deadline is re-armed and told whether it has focus.
         if (cursor.started && cursor.deadline <= now) {
            cursor.resetDeadline();
            cursor.setFocus(this.focusedItem == cursor);
            anyExpired = true;
         }

         cursor = cursor.nextItem;
      }

      // A due timeout dispatches emptyCommand and takes the place of the repaint below.
      if (this.timeoutAt != 0L && now > this.timeoutAt) {
         this.timeoutAt = 0L;
         this.dispatchCommand(emptyCommand);
      } else {
         // Repaints for a replayed key only when no item timer fired in the same tick.
         if (consumed && !anyExpired) {
            this.repaint();
         }

      }
   }

   public final void onCommand(Command cmd, TimedComponent item, MenuScreen owner) {
      // The popup's submit carries the chosen selector; its title is the index into
      // visibleCommands built when the popup opened.
      if (owner == this.subMenu && cmd == submitCommand) {
         int choice = Integer.parseInt(item.title);
         this.dispatchCommand(getCommandAt(this.visibleCommands, choice));
      } else {
         DisplayManager.setScreen(this);
      }

      this.updateCommands(false);
      this.subMenu = null;
   }

   /**
    * Supplies no extra commands when this screen acts as its popup's listener.
    */
   public final Command[] getCommands(TimedComponent item, MenuScreen container) {
      return null;
   }

   public final void onItemChanged(TimedComponent item, MenuScreen focusItem) {
   }

   /**
    * Ignores the item and only flags the whole screen for layout.
    */
   public final void markLayoutDirty(TimedComponent item) {
      this.needsLayout = true;
   }

   /**
    * Optionally notifies commandListener and rebuilds the commands, then records the item so a
    * clip-limited paint can redraw it alone.
    */
   public final void showOverlay(TimedComponent item, boolean notifyListener) {
      if (notifyListener) {
         this.commandListener.onItemChanged(item, this);
         this.resetCommands();
      }

      if (this.needsLayout) {
         this.getViewHeight();
      } else {
         item.getItemHeight();
      }

      this.repaint();
      this.overlayItem = item;
   }

   /**
    * Top is checked first and bottom second, so a range taller than the band ends up
    * bottom-aligned. With band 20..280 and a range of 300..340 at offset 0, the offset becomes 60.
    */
   public final void ensureVisible(int top, int bottom) {
      if (top - this.scrollOffset < this.viewTop) {
         this.scrollOffset = top - this.viewTop;
         this.redrawPending = true;
      }

      if (bottom - this.scrollOffset > this.viewBottom) {
         this.scrollOffset = bottom - this.viewBottom;
         this.redrawPending = true;
      }

      if (this.redrawPending) {
         this.updateScrollIndicator();
         this.repaint();
      }

   }

   /**
    * An item below viewTop is revealed by scrolling down by the smaller of how far the list end
    * lies beyond viewBottom and how far the item lies below viewTop. Item top 200, viewTop 20,
    * list end 400 and viewBottom 280 give min(120, 180) = 120.
    */
   public final void focusNewItem(FormItem choiceItem) {
      this.layoutItems(this.getViewWidth(), this.getViewHeight());
      int top = choiceItem.y - this.scrollOffset;
      choiceItem.getItemHeight();
      this.activeItem = choiceItem;
      if (choiceItem.visible) {
         this.focusedItem = choiceItem;
      }

      if (top > this.viewTop) {
         int above = this.lastItem.y + this.lastItem.getItemHeight() - this.scrollOffset;
         int overflowAbove = 0;
         if (above - this.viewBottom > 0) {
            overflowAbove = Math.min(above - this.viewBottom, top - this.viewTop);
         }

         this.scrollOffset += overflowAbove;
         this.redrawPending = true;
         this.updateScrollIndicator();
         this.repaint();
      } else {
         this.focusItem(choiceItem);
      }

   }

   public final void dispatchCommand(Command cmd) {
      if (this.focusedItem != null) {
         // Returns from the popup to this screen and flushes its repaint before the command runs.
         if (this.subMenu != null) {
            DisplayManager.setScreen(this);
            this.serviceRepaints();
         }

         // A command the focused item handles itself stops here; otherwise it goes to
         // commandListener with the focused item.
         if (this.focusedItem.handleCommand(cmd)) {
            this.showOverlay(this.focusedItem, true);
            return;
         }
      }

      this.commandListener.onCommand(cmd, this.focusedItem, this);
   }

   public final void applyBackgroundColor(Graphics g) {
      if (this.highlighted) {
         g.setColor(highlightColor);
      } else {
         g.setColor(backgroundColor);
      }

   }

   public final void applyBorderColor(Graphics g) {
      g.setColor(borderColor);
   }

   /**
    * The thumb length is the band squared divided by the content span, and its position is the
    * band times scrollOffset divided by the span. Band 22..279 (257) and span 20..597 (577) give a
    * length of 114; offset 100 puts the thumb at 22+44=66.
    */
   private void paintScrollBar(Graphics g, int x, int top, int bottom, int minY, int maxY) {
      this.applyBackgroundColor(g);
      this.applyBorderColor(g);
      top += 2;
      bottom -= 1;
      maxY -= 3;
      g.drawRect(x, top - 1, 5, bottom - top);
      int thumbHeight = (bottom - top) * (bottom - top) / (maxY - minY);
      int thumbY = top + (bottom - top) * this.scrollOffset / (maxY - minY);
      // Shortens the thumb so it ends one pixel above the track bottom.
      if (thumbY + thumbHeight >= bottom) {
         thumbHeight = bottom - thumbY - 1;
      }

      g.setColor(scrollThumbColor);
      g.fillRect(x + 1, thumbY, 4, thumbHeight);
   }

   /**
    * Subtracts contentPadding and, when hasSideBar is set, the gutter from getScrollBarWidth.
    */
   public final int getViewWidth() {
      int viewWidth = super.getViewWidth() - contentPadding;
      if (this.hasSideBar) {
         viewWidth -= this.getScrollBarWidth();
      }

      return viewWidth;
   }

   public static final void setDefaultScrollMode(short mode) {
      defaultScrollMode = mode;
   }

   /**
    * 7 in mode 1, scrollBarWidth+2 (12 by default) in mode 0, and 0 otherwise.
    */
   public final int getScrollBarWidth() {
      int w = 0;
      if (this.scrollMode == 1) {
         w = 7;
      } else if (this.scrollMode == 0) {
         w = scrollBarWidth + 2;
      }

      return w;
   }

   /**
    * Draws a triangle in the background colour, then one inset by a pixel in arrowColor. An up
    * arrow at (100,50) with width 10 and height 6 is (105,50),(100,56),(110,56), with inner
    * triangle (101,55),(109,55),(105,51).
    */
   private void paintArrow(Graphics g, int x, int y, boolean up) {
      int odd = scrollBarWidth / 2;
      this.applyBackgroundColor(g);
      int tx1;
      int ty1;
      int tx2;
      int ty2;
      int tx3;
      int ty3;
      if (up) {
         tx1 = x + odd;
         ty1 = y;
         tx2 = x;
         ty2 = y + arrowHeight;
         tx3 = x + scrollBarWidth;
         ty3 = y + arrowHeight;
      } else {
         tx1 = x;
         ty2 = y;
         ty1 = y;
         tx2 = x + scrollBarWidth;
         tx3 = x + odd;
         ty3 = y + arrowHeight;
      }

      this.fillTriangle(g, tx1, ty1, tx2, ty2, tx3, ty3);
      if (up) {
         ++ty1;
         --ty3;
         ty2 = ty3;
         ++tx2;
         --tx3;
      } else {
         ++ty2;
         ty1 = ty2;
         --ty3;
         ++tx1;
         --tx2;
      }

      g.setColor(arrowColor);
      if (up) {
         this.fillTriangle(g, tx2, ty2, tx3, ty3, tx1, ty1);
      } else {
         this.fillTriangle(g, tx1, ty1, tx2, ty2, tx3, ty3);
      }

   }

   public final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      g.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   /**
    * Positions the anchor block from the bottom, flows the other items into rows, sets the scroll
    * band and scrollable, optionally centres the content, then refreshes commands. Returns false
    * without work unless needsLayout is set.
    */
   public final boolean layoutItems(int width, int height) {
      if (!this.needsLayout) {
         return false;
      } else {
         this.viewTop = -1;
         this.viewBottom = 0;
         int x = 0;
         int y = 0;
         // space reserved for the soft key bar
         int reserved = 3 + Math.max(18, Math.max(centerKeyFont.getHeight(), softKeyFont.getHeight()));
         if (this.anchorItem != null) {
            // Stacks lastItem back to the anchor upward from the bar. With height 320, reserved 21
            // and two 20-pixel items, the last item sits at y 279 and the anchor at 259.
            TimedComponent anchor = this.lastItem;
            int anchorBottom = height - reserved;

            while(anchor != this.anchorItem.prevItem) {
               anchorBottom -= anchor.getItemHeight();
               anchor.x = 0;
               anchor.y = anchorBottom;
               anchor = anchor.prevItem;
            }
         }

         TimedComponent item = this.firstItem;
         int rowTotalHeight = 0;
         int menuHeightTotal = 0;

         while(item != this.anchorItem) {
            // Dirty items are skipped and keep whatever position they had.
            if (item.dirty) {
               item = item.nextItem;
            } else {
               // Focusable items claim the full row width; the others use their own width, capped
               // at the row.
               int w = item.focusable ? width : item.getItemWidth();
               if (w > width) {
                  w = width;
               }

               short weight = item.weight;
               // An item that does not fit starts a new row: y advances by the previous item's
               // height, and that item is flagged pressed as the end of its row.
               if (x + w > width) {
                  y += item.prevItem.getItemHeight();
                  if (item.enabled) {
                     menuHeightTotal += item.prevItem.getItemHeight();
                  }

                  x = 0;
                  item.prevItem.pressed = true;
               }

               if (!this.autoAlign) {
                  if (weight == 3) {
                     x = (width - item.getItemWidth()) / 2;
                  } else if (weight == 2) {
                     x = width - item.getItemWidth();
                  }
               }

               item.x = x;
               item.y = y;
               // Non-focusable items that are not row ends and not last share the row. Otherwise
               // the row closes, and y advances by the tallest item seen in it.
               if (!item.focusable && !item.pressed && item.nextItem != null) {
                  x += w;
                  if (item.getItemHeight() > rowTotalHeight) {
                     rowTotalHeight = item.getItemHeight();
                  }
               } else {
                  if (item.getItemHeight() > rowTotalHeight) {
                     rowTotalHeight = item.getItemHeight();
                  }

                  y += rowTotalHeight;
                  if (item.enabled) {
                     menuHeightTotal += rowTotalHeight;
                  }

                  rowTotalHeight = 0;
                  x = 0;
               }

               item = item.nextItem;
            }
         }

         if (this.firstFocusable != null) {
            // The band runs from the first enabled item down to one pixel above the anchor.
            // Without an anchor it runs to the view height, less the bar unless the screen is
            // full-screen.
            this.viewTop = this.firstFocusable.y;
            if (this.anchorItem != null) {
               this.viewBottom = this.anchorItem.y - 1;
            } else {
               this.viewBottom = this.getViewHeight() - (this.fullScreen ? 0 : reserved);
            }

            // menuHeightTotal counts only enabled rows.
            if (menuHeightTotal >= this.getViewHeight() - this.viewTop - reserved) {
               this.scrollable = true;
            } else {
               this.scrollable = false;
            }

            if (this.autoAlign) {
               item = this.firstFocusable;

               // center each row horizontally
               while(item != this.anchorItem) {
                  // Each run of non-focusable items on one y is shifted by half the spare width: a
                  // row spanning 0..180 in width 240 moves 30 right.
                  if (!item.focusable) {
                     int rowStartX = item.x;
                     TimedComponent lastRow;

                     for(lastRow = item; lastRow != this.anchorItem && !lastRow.pressed && lastRow.nextItem != null && lastRow.y == lastRow.nextItem.y; lastRow = lastRow.nextItem) {
                     }

                     int offset = (width - (lastRow.x + lastRow.getItemWidth() - rowStartX)) / 2;

                     for(TimedComponent tmpItem = item; tmpItem != lastRow.nextItem; tmpItem = tmpItem.nextItem) {
                        tmpItem.x += offset;
                     }

                     item = lastRow.nextItem;
                  } else {
                     item = item.nextItem;
                  }
               }

               TimedComponent last;
               int bottom;
               if (this.anchorItem != null) {
                  last = this.anchorItem.prevItem;
                  bottom = this.anchorItem.y;
               } else {
                  last = this.lastItem;
                  bottom = this.getViewHeight() - reserved;
               }

               // center the content vertically in the remaining space
               int emptySpace = bottom - (last.y + last.getItemHeight());
               if (emptySpace > 0) {
                  int offset = emptySpace / 2;
                  this.viewBottom += offset;

                  for(TimedComponent tmpItem = this.firstFocusable; tmpItem != this.anchorItem; tmpItem = tmpItem.nextItem) {
                     tmpItem.y += offset;
                  }
               }
            }
         }

         // Stays -1 from the reset above when there is no focusable item, so it is clamped here.
         if (this.viewTop < 0) {
            this.viewTop = 0;
         }

         this.updateCommands(false);
         this.updateScrollIndicator();
         return true;
      }
   }

   private static Command getCommandAt(Vector list, int index) {
      return (Command)list.elementAt(index);
   }

   private Command newCommand(String label, int type) {
      return new Command(label, type, this.commandId++);
   }

   private Command newCommandWithLongLabel(String label, String longLabel, int type) {
      return new Command(label, longLabel, type, this.commandId++);
   }

   /**
    * Empties every slot except a locked middle, so the next updateCommands rebuilds them; it also
    * forces a new layout.
    */
   private void resetCommands() {
      this.commandsReady = false;
      this.leftCommand = null;
      if (!this.middleLocked) {
         this.middleCommand = null;
      }

      this.rightCommand = null;
      this.visibleCommands = null;
      this.needsLayout = true;
   }

   /**
    * The visible list is the focused item's commands, then the listener's commands for that item,
    * then the screen's. The first goes to the middle slot unless it is locked. Left gets
    * selectCommand if more than one remain, or the single remaining one. Right gets the item's
    * default, else the screen default.
    */
   private void updateCommands(boolean generateList) {
      if (generateList || this.visibleCommands == null) {
         Command leftCommandTemp = null;
         Command middleCommandTemp = null;
         this.visibleCommands = null;
         Command[] focusedCustom = null;
         Command focusedDefault = null;
         // Only a focused item inside the band contributes commands.
         if (this.focusedItem != null && this.isItemVisible(this.focusedItem, this.getViewWidth(), this.getViewHeight())) {
            focusedCustom = this.focusedItem.getCommands();
            focusedDefault = this.focusedItem.getDefaultCommand();
         }

         int customCommandCount = 0;
         if (!this.middleLocked) {
            ++customCommandCount;
         }

         Command rightCommandTemp;
         // Reached only when middleLocked is set; visibleCommands then stays null.
         if (!generateList && customCommandCount == 0 && this.commands != null && this.commands.size() > 0 && focusedDefault == null) {
            leftCommandTemp = selectCommand;
            rightCommandTemp = this.defaultCommand;
         } else {
            this.visibleCommands = new Vector();
            Vector custom = new Vector();
            Vector custom1 = new Vector();
            if (this.focusedItem != null) {
               this.copyNonNull(focusedCustom, custom, true);
               this.copyNonNull(focusedCustom, this.visibleCommands, true);
               if (this.commandListener != null && this.isItemVisible(this.focusedItem, this.getViewWidth(), this.getViewHeight())) {
                  Command[] currentCustom = this.commandListener.getCommands(this.focusedItem, this);
                  this.copyNonNull(currentCustom, custom1, true);
                  this.copyNonNull(currentCustom, this.visibleCommands, true);
               }
            }

            for(int i = 0; i < this.commands.size(); ++i) {
               this.visibleCommands.addElement(this.commands.elementAt(i));
            }

            int visibleCount = this.visibleCommands.size();
            int offset = 0;
            if (!this.middleLocked && visibleCount > 0 && this.visibleCommands.size() > 0) {
               middleCommandTemp = getCommandAt(this.visibleCommands, 0);
               ++offset;
            }

            // Example: item command A, listener command B and screen command C give middle A and
            // left selectCommand, with B and C reachable through the popup.
            if (visibleCount - offset > 1) {
               leftCommandTemp = selectCommand;
            } else if (visibleCount - offset == 1) {
               leftCommandTemp = getCommandAt(this.visibleCommands, offset);
            }

            if (focusedDefault != null) {
               rightCommandTemp = focusedDefault;
               // When the item's default takes the right slot, the screen default is moved into
               // the popup list, at most once.
               if (this.defaultCommand != null && !this.visibleCommands.contains(this.defaultCommand)) {
                  this.visibleCommands.addElement(this.defaultCommand);
               }
            } else {
               rightCommandTemp = this.defaultCommand;
            }
         }

         if (middleCommandTemp != null) {
            this.assignCommand(middleCommandTemp, -5);
         }

         // Right is always overwritten, possibly with null; left and middle only when a command
         // was chosen.
         this.assignCommand(rightCommandTemp, -7);
         if (leftCommandTemp != null) {
            this.assignCommand(leftCommandTemp, -6);
         }

         this.commandsReady = true;
      }

   }

   /**
    * Key 10000 maps to the middle slot like -5; a locked middle is never overwritten.
    */
   private void assignCommand(Command cmd, int location) {
      switch (location) {
         case -7:
            this.rightCommand = cmd;
            break;
         case -6:
            this.leftCommand = cmd;
            break;
         case -5:
         case 10000:
            if (!this.middleLocked) {
               this.middleCommand = cmd;
            }
      }

   }

   /**
    * With skipNull false, null elements would be copied too; a null array copies nothing.
    */
   private void copyNonNull(Object[] fromArray, Vector destVector, boolean skipNull) {
      if (fromArray != null) {
         for(int i = 0; i < fromArray.length; ++i) {
            if (!skipNull || fromArray[i] != null) {
               destVector.addElement(fromArray[i]);
            }
         }
      }

   }

   public static final void setDefaultImageId(int imageId) {
      pendingImageId = imageId;
   }

   /**
    * Only items flagged dirty are accepted, and duplicates are ignored. The global list is shared
    * by all screens and uses the same nextItem/prevItem links, so an item cannot be in a screen list at
    * the same time.
    */
   public static final void addGlobalItem(TimedComponent item) {
      if (item != null) {
         if (!item.dirty) {
            return;
         }

         if (globalHead != null) {
            for(TimedComponent listed = globalHead; listed != null; listed = listed.nextItem) {
               if (listed == item) {
                  return;
               }
            }

            // Appended at the tail, so global items paint in insertion order.
            globalTail.nextItem = item;
            item.prevItem = globalTail;
            globalTail = item;
            item.nextItem = null;
         } else {
            globalHead = item;
            globalTail = item;
            globalTail.nextItem = null;
            item.prevItem = null;
         }
      }

   }

   /**
    * Repairs head, tail and the neighbours' links; the removed item's own nextItem/prevItem are
    * left as they were.
    */
   public static final void removeGlobalItem(TimedComponent item) {
      if (item != null) {
         if (globalHead == item) {
            globalHead = item.nextItem;
         }

         if (globalTail == item) {
            globalTail = item.prevItem;
         }

         if (item.nextItem != null) {
            item.nextItem.prevItem = item.prevItem;
         }

         if (item.prevItem != null) {
            item.prevItem.nextItem = item.nextItem;
         }

      }
   }

   public static final void setPendingItemId(int p) {
      pendingItemId = p;
   }

   /**
    * Arguments are stored by name, not in field order. middleKeyText and middleKeyBg colour the
    * highlighted pending soft key; selectionColor, softKeyBarColor and softKeyLineColor are not
    * touched here.
    */
   public static final void setColors(int border, int background, int arrow, int borderWidthValue, int menuBorder, int scrollThumb, int scrollbarTrack, int defaultBackground, int title, int shadow, int separator, int caption, int softKeyShadow, int softKeyBorder, int disabled, int focusBorder, int highlight, int middleKeyText, int middleKeyBg) {
      borderColor = border;
      backgroundColor = background;
      arrowColor = arrow;
      borderWidth = borderWidthValue;
      menuBorderColor = menuBorder;
      scrollThumbColor = scrollThumb;
      scrollbarTrackColor = scrollbarTrack;
      defaultBackgroundColor = defaultBackground;
      titleColor = title;
      shadowColor = shadow;
      separatorColor = separator;
      captionColor = caption;
      disabledColor = disabled;
      focusBorderColor = focusBorder;
      highlightColor = highlight;
      middleKeyTextColor = middleKeyText;
      middleKeyBackground = middleKeyBg;
      softKeyShadowColor = softKeyShadow;
      softKeyBorderColor = softKeyBorder;
   }

   /**
    * Fonts are stored by position: the third argument goes to labelFont, the fourth to
    * softKeyFont, the fifth to centerKeyFont, the sixth to largeFont, the seventh to headingFont
    * and the eighth to captionFont. Call this before initDefaults so that lineHeight follows
    * mainFont.
    */
   public static final void setFonts(Font main, Font bold, Font large, Font iconFontNormal, Font label, Font softKey, Font icon, Font iconLarge, Font small, Font fontCompact) {
      mainFont = main;
      boldFont = bold;
      labelFont = large;
      softKeyFont = iconFontNormal;
      centerKeyFont = label;
      largeFont = softKey;
      headingFont = icon;
      captionFont = iconLarge;
      tinyFont = small;
   }

   public static final void setSuppressed(boolean suppressed) {
      if (suppressed) {
         MenuScreen.suppressed = true;
      } else {
         MenuScreen.suppressed = false;
      }

   }

   public static final boolean isSuppressed() {
      return suppressed;
   }

   public static final String truncate(String str, int maxwidth) {
      return truncateToWidth(mainFont, str, maxwidth);
   }

   /**
    * Returns the string if it fits; otherwise the longest prefix whose width stays below the space
    * left after the ending, plus the ending. At 10 pixels per character, "abcdefgh" in width 50
    * with a 30-pixel ellipsis becomes "a...".
    */
   public static final String truncateToWidth(Font font, String str, int width) {
      int stringWidth = font.stringWidth(str);
      if (stringWidth <= width) {
         return str;
      } else {
         int used = str.length() - 1;
         if (str.length() == 0) {
            return "";
         } else {
            String end;
            if (keepTail) {
               // The kept tail grows leftward until it is at least a quarter of the width: in
               // width 80 that gives "gh", and the result is "ab...gh".
               int endWidth = width / 4;

               for(end = str.substring(used); used > 0 && font.stringWidth(end) < endWidth; end = str.substring(used)) {
                  --used;
               }

               end = ellipsis + end;
            } else {
               end = ellipsis;
            }

            int finalWidth = width - font.stringWidth(end);
            String result = str;

            // If no prefix reaches the limit, the whole string is kept before the ending.
            for(int length = 1; length <= str.length(); ++length) {
               if (font.stringWidth(str.substring(0, length)) >= finalWidth) {
                  result = str.substring(0, length - 1);
                  break;
               }
            }

            return result + end;
         }
      }
   }

   /**
    * Idempotent and synchronized. Fonts are filled with the default font only when mainFont is
    * unset, then the shared commands are built from LocaleStrings, and lineHeight is taken from
    * mainFont.
    */
   public static synchronized void initDefaults() {
      if (!initialized) {
         if (mainFont == null) {
            Font fontDef = Font.getDefaultFont();
            mainFont = fontDef;
            largeFont = fontDef;
            tinyFont = fontDef;
            captionFont = fontDef;
            headingFont = fontDef;
            boldFont = fontDef;
            labelFont = fontDef;
            softKeyFont = fontDef;
            centerKeyFont = fontDef;
         }

         okCommand = new Command(LocaleStrings.get(45), 1, 1);
         secondaryCommand = new Command(LocaleStrings.get(46), 1, 1);
         BACK_COMMAND = new Command(LocaleStrings.get(47), 2, 1);
         tertiaryCommand = new Command(LocaleStrings.get(48), 1, 1);
         OK_COMMAND = new Command(LocaleStrings.get(1027), 1, 1);
         CANCEL_COMMAND = new Command(LocaleStrings.get(1026), 1, 1);
         menuCommandOne = new Command(LocaleStrings.get(66), 1, 1);
         menuCommandTwo = new Command(LocaleStrings.get(67), 1, 1);
         menuCommandThree = new Command(LocaleStrings.get(65), 1, 1);
         submitCommand = new Command(LocaleStrings.get(48), 4, 1);
         nextCommand = new Command(LocaleStrings.get(49), 7, 9);
         moreCommand = new Command(LocaleStrings.get(50), 4, 1);
         selectCommand = new Command(LocaleStrings.get(1067), 1, 1);
         closeCommand = new Command(LocaleStrings.get(51), 2, 1);
         exitCommand = new Command(LocaleStrings.get(52), 7, 14);
         // Sent on screen timeout and on closable edge navigation.
         emptyCommand = new Command("", 1, 1);
         lineHeight = mainFont.getHeight();
         initialized = true;
      }
   }

   static {
      // Class-load defaults that setColors, setFonts and the other static setters overwrite;
      // middleKeyBackground starts as the scroll thumb colour.
      scrollBarWidth = 10;
      arrowHeight = 6;
      contentPadding = 2;
      defaultScrollMode = 0;
      globalHead = null;
      globalTail = null;
      pendingItemId = -1;
      ellipsis = "...";
      suppressed = false;
      borderColor = 0;
      backgroundColor = 16777215;
      titleColor = 16777215;
      shadowColor = 0;
      separatorColor = 10658466;
      captionColor = 0;
      disabledColor = 16777215;
      focusBorderColor = 8026746;
      selectionColor = 16777215;
      highlightColor = 16777215;
      arrowColor = 3355443;
      borderWidth = 128;
      menuBorderColor = 10658466;
      scrollThumbColor = 2105599;
      scrollbarTrackColor = 8421504;
      defaultBackgroundColor = backgroundColor;
      defaultTextColor = 0;
      softKeyBarColor = 10658466;
      softKeyLineColor = 8026746;
      softKeyShadowColor = 0;
      softKeyBorderColor = 8026746;
      middleKeyBackground = scrollThumbColor;
      middleKeyTextColor = 16777215;
   }
}
