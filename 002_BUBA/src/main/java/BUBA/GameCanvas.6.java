/*
 * Drives two independent scrollable menu lists and a small pool of animated overlay images for a
 * MIDP canvas, all held in static parallel arrays. A list slot is filled by loadLevel from a data
 * stream. handleInput then moves the selection or cycles the selected cell's value and queues
 * events, and renderRows repaints only the rows marked dirty unless a full redraw is forced.
 * Overlay images are claimed with addSprite and configureSprite, advanced once per tick by
 * updateSprites through enter, hold and exit phases, then handed to flushSprites and painted per
 * layer by drawSprites. Every list array is indexed first by slot (0 or 1), and the per-cell
 * arrays hold at most 15 cells.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import jukebox.cMIDlet;

public final class GameCanvas extends Canvas implements Runnable {
  public static cMIDlet midlet;
  public static Thread gameThread;
  public static Graphics graphics;
  public static boolean running = true;

  public static int elapsedTicks;
  public static int bubbleCount;
  public static Sprite[] sprites = new Sprite[3];
  public static int combo;
  public static boolean dirty2;
  public static int mode;
  public static int cameraX3;
  public static int xPos;
  public static int cameraWidth;
  public static int gameMode;
  public static boolean active;
  public static boolean introDone2;
  public static boolean fireHeld;
  public static int bonusMultiplier;
  public static int[] hiScores;

  public static boolean clipActive;

  public static int activeWeight;
  public static int bulletCount;
  public static int defaultFrame;
  public static int doorState;
  static int[] keyBuffer = new int[50];
  static int[] enemyVy = new int[50];

  public static int cameraY2;
  static Actor[] bullets = new Actor[10];
  /**
   * Per-cell tables indexed [slot][cell]: animFrames holds the text block id drawn for the cell,
   * cellKeys its key, cellXs the value queued when the cell is activated, cellKinds how its value
   * is printed, and cellFrames the index of its currently chosen value.
   */
  static short[][] animFrames = new short[2][15];
  static short[][] cellXs = new short[2][15];
  static short[][] cellKeys = new short[2][15];
  static boolean[][] cellDirty = new boolean[2][15];
  static short[][] cellKinds = new short[2][15];
  static short[][] cellFrames = new short[2][15];
  static byte[][] cellFrameCounts = new byte[2][15];
  /**
   * For each cell, cellValueArrays holds the selectable values and cellFrameData the event queued
   * when each value is chosen; loadLevel only allocates them when the cell has at least one value.
   */
  static short[][][] cellFrameData = new short[2][15][];

  static short[][][] cellValueArrays = new short[2][15][];

  static Image[] frameImages = new Image[2];
  static int[] bgColor = new int[2];
  static byte[] frameDelay = new byte[2];
  static short[] frameWidth = new short[2];
  static int[] frameHeight = new int[2];
  static boolean[] frameFlip = new boolean[2];
  static short[] frameHotX = new short[2];
  static short[] frameHotY = new short[2];
  static byte[] frameAlpha = new byte[2];

  static byte[] frameGroup = new byte[2];
  static byte[] drawMode = new byte[2];
  static Sprite[] frameObjects = new Sprite[2];
  static Actor[] frameSpritesA = new Actor[2];
  static Actor[] downWidgets = new Actor[2];
  static int[] colWidth = new int[2];
  static int[] downFrame = new int[2];
  static int[] fontIndex = new int[2];
  static byte[] frameCountA = new byte[2];
  static byte[] focusColor = new byte[2];
  static byte[] frameCountC = new byte[2];
  static byte[] frameLoop = new byte[2];
  static int[] frameIdA = new int[2];
  static int[] frameIdB = new int[2];
  static int[] cursorIds = new int[2];
  static short[] frameSeqA = new short[2];
  static short[] frameSeqB = new short[2];
  static byte[] flagBits = new byte[2];
  /**
   * frameXA holds the selected cell index and frameYA the index of the topmost visible row;
   * handleInput scrolls frameYA so the selection stays within the frameAlpha visible rows.
   */
  static int[] frameXA = new int[2];
  static int[] frameYA = new int[2];
  static int[] frameXB = new int[2];
  static Sprite[] frameObjectsB = new Sprite[2];
  static byte[] frameFlagA = new byte[2];
  static byte[] frameFlagB = new byte[2];

  public static int currentLevel = -1;
  public static boolean useAltStyle;
  /**
   * Setting redrawRow makes the next renderRows repaint every visible row of the slot, not just
   * the dirty ones.
   */
  static boolean[] redrawRow = new boolean[2];
  /**
   * Counts the overlay slots in use, from 0 to 9.
   */
  public static int delayTicks;
  /**
   * Overlay pool: buttonX is a permutation of the nine slot ids whose first delayTicks entries are
   * in use, while every other button array is indexed by slot id rather than by position.
   */
  static short[] buttonX = new short[9];
  static Image[] buttonImages = new Image[9];
  static byte[] buttonState = new byte[9];
  static short[] buttonW = new short[9];
  static short[] buttonH = new short[9];
  static short[] buttonMinX = new short[9];
  static byte[] buttonKind = new byte[9];
  static short[] buttonMaxX = new short[9];
  static short[] buttonMinY = new short[9];
  static short[] buttonMaxY = new short[9];
  static byte[] buttonGroup = new byte[9];
  static short[] buttonTargetX = new short[9];
  static short[] buttonTargetY = new short[9];
  static short[] buttonTargetW = new short[9];
  static byte[] buttonTargetKind = new byte[9];
  static short[] buttonCursorX = new short[9];
  static short[] buttonCursorY = new short[9];
  static short[] buttonCursorW = new short[9];
  static short[] buttonCursorH = new short[9];
  static short[] buttonHoverX = new short[9];
  static short[] buttonHoverY = new short[9];
  static short[] buttonHoverW = new short[9];
  static short[] buttonHoverH = new short[9];
  static byte[] buttonHoverKind = new byte[9];
  static byte[] buttonHoverGroup = new byte[9];
  static short[] buttonPressX = new short[9];
  static short[] buttonPressY = new short[9];
  static short[] buttonPressW = new short[9];
  static boolean[] buttonEnabled = new boolean[9];
  static boolean[] buttonVisible = new boolean[9];
  static boolean[] buttonFocused = new boolean[9];
  static boolean[] buttonPressed = new boolean[9];
  static int[] buttonAnim = new int[9];
  static Image[] effectImages = new Image[18];
  public static int eventTimer;
  /**
   * In renderRows, keyMode 1 places the lock icon relative to frameWidth; any other value places
   * it relative to frameHotX and the row text.
   */
  public static int keyMode = -1;

  /**
   * Reads one list definition from stream streamId into slot: first header fields, then
   * frameHeight cell records, each with key, payload, kind and an optional value list. From these
   * it derives the layout and creates the up and down indicator actors. padTop and padBottom rows
   * around baseY give frameAlpha = 1 + padTop + padBottom visible rows. For example, baseY 160,
   * pads 2 and 2 and a row pitch of 20 give 5 rows from y 120 to 200, with the up actor placed at
   * 100 and the down actor at 220 before their offsets.
   */
  private static void loadLevel(int slot, int streamId) {
    try {
      DataInputStream stream = openStream(streamId);
      frameHotX[slot] = stream.readShort();
      short baseY = stream.readShort();
      byte padTop = stream.readByte();
      byte padBottom = stream.readByte();
      frameGroup[slot] = stream.readByte();
      drawMode[slot] = stream.readByte();
      frameWidth[slot] = stream.readShort();
      frameDelay[slot] = stream.readByte();
      int spriteId = stream.readInt();
      short leftOffX = stream.readShort();
      short leftOffY = stream.readShort();
      short rightOffX = stream.readShort();
      short rightOffY = stream.readShort();
      fontIndex[slot] = stream.readInt();

      frameCountA[slot] = stream.readByte();
      focusColor[slot] = stream.readByte();
      frameCountC[slot] = stream.readByte();
      frameLoop[slot] = stream.readByte();
      frameIdA[slot] = stream.readInt();
      frameIdB[slot] = stream.readInt();
      cursorIds[slot] = stream.readInt();
      frameSeqA[slot] = stream.readShort();
      frameSeqB[slot] = stream.readShort();
      flagBits[slot] = stream.readByte();
      short downSpriteId = stream.readShort();
      frameFlagA[slot] = stream.readByte();
      frameFlagB[slot] = stream.readByte();
      frameFlip[slot] = stream.readByte() == 1;
      frameHeight[slot] = stream.readInt();
      // The stored count must fit the 15-cell arrays, counting the extra entry dropped below.
      for (int cell = 0; cell < frameHeight[slot]; cell++) {
        animFrames[slot][cell] = stream.readShort();
        cellXs[slot][cell] = stream.readShort();
        cellKeys[slot][cell] = stream.readShort();
        cellKinds[slot][cell] = (short) stream.readByte();
        // The count is read as an int but narrowed to a byte; with zero or fewer values no arrays
        // are allocated, and handleInput will not cycle this cell.
        byte valueCount = (byte) stream.readInt();
        cellFrameCounts[slot][cell] = valueCount;
        if (valueCount > 0) {
          cellValueArrays[slot][cell] = new short[valueCount];
          cellFrameData[slot][cell] = new short[valueCount];
          for (int k = 0; k < valueCount; k++) {
            cellValueArrays[slot][cell][k] = stream.readShort();
          }
          // Each cell with values starts on its first value.
          cellFrames[slot][cell] = 0;
        }
        // Only the first shown events are in the stream; the remaining value positions get event
        // 0.
        byte shown = (byte) stream.readInt();
        for (int k = 0; k < valueCount; k++) {
          cellFrameData[slot][cell][k] = k < shown ? stream.readShort() : (short) 0;
        }
        // an entry matching currentLevel is read but its slot is overwritten by the next one
        if (animFrames[slot][cell] == currentLevel) {
          cell--;
        }
      }
      frameAlpha[slot] = (byte) (1 + padTop + padBottom);
      frameHotY[slot] = (short) (baseY - padTop * frameGroup[slot]);
      if (currentLevel != -1) {
        frameHeight[slot]--;
      }
      // A fresh load selects the first cell and scrolls to the top before the indicator frames are
      // derived.
      frameXA[slot] = 0;
      frameYA[slot] = 0;
      frameXB[slot] = 0;
      updateRowFlags(slot);
      frameSpritesA[slot] = null;
      downWidgets[slot] = null;
      // A negative sprite id means no indicators; otherwise the up actor sits one row above the
      // first visible row and the down actor one row below the last, each shifted by its stored
      // offset.
      if (spriteId >= 0) {
        frameObjects[slot] = fetchSprite(spriteId);
        frameSpritesA[slot] = allocSlot(frameObjects[slot], 0, frameHotX[slot] + leftOffX,
          baseY - (padTop + 1) * frameGroup[slot] + leftOffY, colWidth[slot], 0, 2, true, false, -1, -1, 0);
        downWidgets[slot] = allocSlot(frameObjects[slot], 0, frameHotX[slot] + rightOffX,
          baseY + (padBottom + 1) * frameGroup[slot] + rightOffY, downFrame[slot], 0, 2, true, false, -1, -1, 0);
      }
      if (downSpriteId >= 0) {
        frameObjectsB[slot] = fetchSprite(downSpriteId);
      }
      frameImages[slot] = null;
      bgColor[slot] = 0;
      drainEvent(12);
      useAltStyle = false;
    } catch (Exception ex) {
      frameHeight[slot] = 0;
      frameObjects[slot] = null;
      frameSpritesA[slot] = null;
      downWidgets[slot] = null;
      frameObjectsB[slot] = null;
    }
  }

  private static int getSelectedIndex(int slot) {
    return frameXA[slot];
  }

  /**
   * These accessors read fields of the selected cell, so frameXA must be a valid index into the
   * loaded list.
   */
  private static int getCellKey(int slot) {
    return cellKeys[slot][frameXA[slot]];
  }

  private static int getCellX(int slot) {
    return cellXs[slot][frameXA[slot]];
  }

  private static int getCellFrame(int slot) {
    return cellFrames[slot][frameXA[slot]];
  }

  /**
   * Sets a cell's value index modulo its value count, e.g. value 7 with 3 values gives 1; cells
   * without values are left unchanged. Java's remainder keeps the sign, so only a non-negative
   * value lands in 0..count-1.
   */
  private static void setCellFrame(int slot, int cell, int value) {
    byte count;
    if ((count = cellFrameCounts[slot][cell]) > 0) {
      cellFrames[slot][cell] = (short) (byte) (value % count);
    }
  }

  /**
   * Returns the first loaded cell whose key matches, or -1; only the first frameHeight cells are
   * searched.
   */
  private static int findCellIndex(int slot, int key) {
    for (int cell = 0; cell < frameHeight[slot]; cell++) {
      if (cellKeys[slot][cell] == key) {
        return cell;
      }
    }
    return -1;
  }

  /**
   * colWidth becomes 0 at the top of a non-wrapping list and 1 otherwise; downFrame becomes 3 at
   * the bottom of a non-wrapping list and 4 otherwise. Both are passed as frame numbers to the up
   * and down actors.
   */
  private static void updateRowFlags(int slot) {
    colWidth[slot] = frameXA[slot] <= 0 && !frameFlip[slot] ? 0 : 1;
    downFrame[slot] = frameXA[slot] >= frameHeight[slot] - 1 && !frameFlip[slot] ? 3 : 4;
  }

  /**
   * Empties the slot and releases its indicator actors; currentLevel returns to -1, so a later
   * loadLevel drops no entry.
   */
  private static void clearLevel(int slot) {
    frameHeight[slot] = 0;
    frameObjects[slot] = null;
    if (frameSpritesA[slot] != null) {
      releaseActor(frameSpritesA[slot]);
    }
    if (downWidgets[slot] != null) {
      releaseActor(downWidgets[slot]);
    }
    frameObjectsB[slot] = null;
    currentLevel = -1;
  }

  /**
   * Applies one tick of held input to slot. The first test routes the cycle case to the final else
   * branch: when mask 8256 or 393248 is held and the selected cell has values, the value index
   * advances with wrap. Otherwise the masks are checked in this order, so only one action runs per
   * call: 393248 activates the cell, 1028 moves the selection up, 4352 moves it down, and 2064
   * steps the value back.
   */
  private static void handleInput(int slot) {
    if (!isHeld(8256) && !isHeld(393248) || !(cellFrameCounts[slot][frameXA[slot]] > 0)) {
      if (isHeld(393248)) {
        // A cell with payload 0 and key -1 counts as empty and queues nothing; otherwise event 12
        // is queued, followed by the payload.
        if (getCellX(slot) != 0 || getCellKey(slot) != -1) {
          queueEvent(12);
          queueEvent(getCellX(slot));
        }
      } else {
        if (isHeld(1028)) {
          int moved = 0;
          if (frameXA[slot] > 0) {
            frameXA[slot]--;
            // Moving above the first visible row scrolls so the selection becomes the top row and
            // forces a full redraw; otherwise only the old and new rows are marked dirty.
            if (frameXA[slot] < frameYA[slot]) {
              frameYA[slot] = frameXA[slot];
              redrawRow[slot] = true;
            } else {
              cellDirty[slot][frameXA[slot] + 1] = true;
              cellDirty[slot][frameXA[slot]] = true;
            }
            moved = 1;
          } else {
            // At the top, a wrapping list jumps to the last cell and scrolls so it is the bottom
            // visible row; e.g. 8 cells and 5 rows give selection 7 and top row 3.
            if (frameFlip[slot]) {
              frameXA[slot] = frameHeight[slot] - 1;
              if (frameAlpha[slot] < frameHeight[slot]) {
                frameYA[slot] = frameXA[slot] - frameAlpha[slot] + 1;
              }
              redrawRow[slot] = true;
              moved = 1;
            }
          }
          if (moved != 0) {
            updateRowFlags(slot);
            moveActor(frameSpritesA[slot], 2, 1);
            setActorFrame(frameSpritesA[slot], colWidth[slot], 2);
            moveActor(downWidgets[slot], downFrame[slot], 2);
          }
        } else {
          if (isHeld(4352)) {
            int moved = 0;
            if (frameXA[slot] < frameHeight[slot] - 1) {
              frameXA[slot]++;
              // Moving past the last visible row scrolls by one; e.g. with 5 rows and top row 0,
              // reaching cell 5 sets the top row to 1.
              if (frameXA[slot] - frameYA[slot] >= frameAlpha[slot]) {
                frameYA[slot] = frameXA[slot] - frameAlpha[slot] + 1;
                redrawRow[slot] = true;
              } else {
                cellDirty[slot][frameXA[slot] - 1] = true;
                cellDirty[slot][frameXA[slot]] = true;
              }
              moved = 1;
            } else {
              // Wrapping down returns to cell 0; the scroll resets only when the list is longer
              // than the visible window.
              if (frameFlip[slot]) {
                frameXA[slot] = 0;
                if (frameAlpha[slot] < frameHeight[slot]) {
                  frameYA[slot] = 0;
                }
                redrawRow[slot] = true;
                moved = 1;
              }
            }
            if (moved != 0) {
              updateRowFlags(slot);
              moveActor(downWidgets[slot], 5, 1);
              setActorFrame(downWidgets[slot], downFrame[slot], 2);
              moveActor(frameSpritesA[slot], colWidth[slot], 2);
            }
          } else {
            // Stepping back wraps from index 0 to the last value, then queues the chosen value's
            // event followed by event 13, and marks the row for repaint.
            if (isHeld(2064) && cellFrameCounts[slot][frameXA[slot]] > 0) {
              cellFrames[slot][frameXA[slot]]--;
              if (cellFrames[slot][frameXA[slot]] < 0) {
                cellFrames[slot][frameXA[slot]] = (short) (cellFrameCounts[slot][frameXA[slot]] - 1);
              }
              short index = cellFrames[slot][frameXA[slot]];
              queueEvent(cellFrameData[slot][frameXA[slot]][index]);
              queueEvent(13);
              cellDirty[slot][frameXA[slot]] = true;
            }
          }
        }
      }
    } else {
      // Stepping forward wraps past the last value to 0, e.g. with 3 values, 2 goes to 0.
      cellFrames[slot][frameXA[slot]]++;
      if (cellFrames[slot][frameXA[slot]] >= cellFrameCounts[slot][frameXA[slot]]) {
        cellFrames[slot][frameXA[slot]] = 0;
      }
      short index = cellFrames[slot][frameXA[slot]];
      queueEvent(cellFrameData[slot][frameXA[slot]][index]);
      queueEvent(13);
      cellDirty[slot][frameXA[slot]] = true;
    }
  }

  /**
   * Repaints the visible rows of slot. With force, the background is drawn (unless its id is 1560)
   * and every row is redrawn; otherwise only rows flagged in cellDirty are painted, so callers
   * mark rows dirty instead of clearing the screen.
   */
  private static void renderRows(int slot, boolean force) {
    if (force) {
      if (frameIdA[slot] != 1560) {
        drawBackground(graphics, frameIdA[slot]);
      }
      redrawRow[slot] = true;
    }
    saveClip();
    boolean forceRow = redrawRow[slot];
    for (int line = 0; line < frameAlpha[slot]; line++) {
      int cell;
      if ((cell = frameYA[slot] + line) < frameHeight[slot] && (cellDirty[slot][cell] || forceRow)) {
        // rowY is the row's anchor and textY lies half a pitch above it, so the row band is
        // centred on rowY; e.g. rowY 140 and pitch 20 give a band from 130 to 150.
        int textY = frameHotY[slot] + line * frameGroup[slot] - (frameGroup[slot] >> 1);
        int rowY = frameHotY[slot] + line * frameGroup[slot];
        int selected = cell == frameXA[slot] ? 1 : 0;
        int hasValue = cellXs[slot][cell] == 0 && cellKeys[slot][cell] == -1 ? 0 : 1;
        // A background image is redrawn through a clip limited to the row band; failing that, a
        // nonzero bgColor fills the band one pixel taller. With neither, nothing clears the band.
        if (frameImages[slot] != null) {
          graphics.setClip(0, textY, 240, frameGroup[slot]);
          graphics.drawImage(frameImages[slot], 0, 0, 0);
          restoreClip();
        } else {
          if (bgColor[slot] != 0) {
            graphics.setColor(bgColor[slot]);
            graphics.fillRect(0, textY - 1, 240, frameGroup[slot] + 1);
          }
        }
        byte textColor;
        byte flag;
        // Unselected rows, and every row while useAltStyle is set, use the normal color pair; the
        // selected row uses the focus pair. Empty cells (payload 0 and key -1) take the second
        // color of each pair.
        if (selected == 0 || useAltStyle) {
          textColor = hasValue != 0 ? frameCountA[slot] : frameCountC[slot];
          flag = frameFlagB[slot];
        } else {
          textColor = hasValue != 0 ? focusColor[slot] : frameLoop[slot];
          flag = frameFlagA[slot];
        }
        if (frameObjectsB[slot] != null) {
          frameObjectsB[slot].drawFrameAt(graphics, flag, frameHotX[slot], rowY);
        }
        byte[] text = getCachedBlock(animFrames[slot][cell]);
        sprites[fontIndex[slot]].color = textColor;
        sprites[fontIndex[slot]].drawText(graphics, text, frameHotX[slot], rowY, drawMode[slot]);
        // Cells with values also draw their current value at frameWidth and set dirty2.
        if (cellFrameCounts[slot][cell] > 0) {
          sprites[fontIndex[slot]].textWidth(text, 0, text.length - 1);
          drawCellLabel(slot, cell, frameWidth[slot], rowY + 3, frameDelay[slot], cell == frameXA[slot]);
          dirty2 = true;
        }
        // Without keyMode 1, measureText runs on the row text first, and the icon is offset from
        // frameHotX by half of Sprite.lastWidth.
        if (isActionKey(animFrames[slot][cell])) {
          if (keyMode == 1) {
            drawLockIcon(graphics, frameWidth[slot] + Sprite.lastWidth / 2 + 15, rowY + 1, 6);
          } else {
            sprites[fontIndex[slot]].measureText(text, false);
            drawLockIcon(graphics, frameHotX[slot] + Sprite.lastWidth / 2 + 5, rowY + 1, 6);
          }
        }
        // Clearing the flag means the row is not repainted again until input marks it or a full
        // redraw is forced.
        cellDirty[slot][cell] = false;
      }
    }
    // The forced-redraw flag is dropped only after every visible row has been handled.
    redrawRow[slot] = false;
    restoreClip();
  }

  /**
   * Draws a cell's current value: kind 1 looks up a text block by the value, kind 2 prints the
   * value in decimal, and any other kind draws nothing. Frames 6 and 7 of the slot's indicator
   * sprite serve as the arrows.
   */
  private static void drawCellLabel(int slot, int cell, int x, int y, int align, boolean selected) {
    byte[] text;
    if (cellKinds[slot][cell] == 1) {
      text = getCachedBlock(cellValueArrays[slot][cell][cellFrames[slot][cell]]);
    } else {
      if (cellKinds[slot][cell] == 2) {
        // count decimal digits of the value
        int digits = 1;
        int value = cellValueArrays[slot][cell][cellFrames[slot][cell]];
        // For example, 305 divides down to 30 and then 3, giving 3 digits, so the buffer is
        // exactly sized for writeDecimal.
        while (value >= 10) {
          value /= 10;
          digits++;
        }
        text = new byte[digits];
        writeDecimal(cellValueArrays[slot][cell][cellFrames[slot][cell]], text, 0);
      } else {
        return;
      }
    }
    sprites[fontIndex[slot]].drawText(graphics, text, x, y - 1, align);
    if (selected) {
      // arrows on both sides of the selected value
      int width = sprites[fontIndex[slot]].textWidth(text, 0, text.length - 1);
      // left starts 9 pixels before x and moves back by the full text width for right alignment
      // (bit 8), or by half of it rounded up for centred alignment (bit 1). For example, x 100,
      // width 21 and centred give 100 - 9 - 11 = 80.
      int left = x - 9;
      if ((align & 1) != 0) {
        left -= (width >> 1) + ((width & 1) == 0 ? 0 : 1);
      } else {
        if ((align & 8) != 0) {
          left -= width;
        }
      }
      // The right arrow lands 3 pixels past the text's end; in the example the text spans 89 to
      // 110 and right = 80 + 12 + 21 = 113.
      int right = left + 7 + 4 + width + 1;
      int top = y;
      byte frameGroupValue = frameGroup[slot];
      // Alignment bit 2 raises the arrows by 6 pixels and bit 32 by a full row pitch.
      if ((align & 2) != 0) {
        top -= 6;
      } else {
        if ((align & 32) != 0) {
          top -= frameGroupValue;
        }
      }
      frameObjects[slot].drawFrame(graphics, 6, 0, left, top, 0, 0, 0);
      frameObjects[slot].drawFrame(graphics, 7, 0, right, top, 0, 0, 0);
    }
  }

  /**
   * Empties the overlay pool and restores buttonX to the identity order 0..8, so the next
   * addSprite returns id 0.
   */
  private static void clearSprites() {
    delayTicks = 0;
    for (short i = 0; i < 9; i++) {
      buttonX[i] = i;
      buttonImages[i] = null;
    }
  }

  /**
   * Claims the next free overlay slot, or returns -1 when all nine are taken. x and y give the
   * rest position, scale the hold duration after scaleTime, state the layer drawSprites paints it
   * in, and group the display mode during the hold. Without configureSprite the enter and exit
   * offsets stay zero, so the sprite never moves.
   */
  private static short addSprite(Image image, int state, int x, int y, int scale, int group) {
    if (delayTicks >= 9) {
      return -1;
    }
    short id = buttonX[delayTicks];
    delayTicks++;
    buttonImages[id] = image;
    buttonState[id] = (byte) state;
    buttonW[id] = 0;
    buttonH[id] = 0;
    buttonMinX[id] = 0;
    buttonKind[id] = 0;
    buttonMaxX[id] = (short) x;
    buttonMinY[id] = (short) y;
    buttonMaxY[id] = (short) scaleTime(scale);
    buttonGroup[id] = (byte) group;
    buttonTargetX[id] = 0;
    buttonTargetY[id] = 0;
    buttonTargetW[id] = 0;
    buttonTargetKind[id] = 0;
    buttonHoverX[id] = 0;
    buttonHoverY[id] = 0;
    buttonHoverW[id] = 0;
    buttonHoverH[id] = 0;
    buttonHoverKind[id] = 0;
    buttonHoverGroup[id] = 0;
    buttonPressX[id] = 0;
    buttonPressY[id] = -1000;
    buttonPressW[id] = -1000;
    buttonCursorX[id] = -1000;
    buttonCursorY[id] = -1000;
    // A true buttonEnabled makes drawSprites skip the sprite on its first pass and clear the flag.
    buttonEnabled[id] = true;
    buttonVisible[id] = false;
    buttonFocused[id] = false;
    buttonPressed[id] = false;
    buttonAnim[id] = 0;
    return id;
  }

  /**
   * Sets the enter and exit motion of slot id, ignoring the negative id returned by a full pool.
   * The enter phase uses display mode kind, offset (x, y) and duration scaleTime(scaleX); the exit
   * phase uses display mode scaleY, offset (targetX, targetY) and duration scaleTime(targetScale).
   */
  private static void configureSprite(short id, int kind, int x, int y, int scaleX, int scaleY, int targetX, int targetY, int targetScale) {
    if (id < 0) {
      return;
    }
    buttonKind[id] = (byte) kind;
    buttonW[id] = (short) x;
    buttonH[id] = (short) y;
    buttonMinX[id] = (short) scaleTime(scaleX);
    buttonTargetKind[id] = (byte) scaleY;
    buttonTargetX[id] = (short) targetX;
    buttonTargetY[id] = (short) targetY;
    buttonTargetW[id] = (short) scaleTime(targetScale);
    buttonHoverKind[id] = 0;
    buttonHoverGroup[id] = (byte) kind;
    // The phase timer starts at the enter duration and counts down in updateSprites.
    buttonPressX[id] = buttonMinX[id];
  }

  // swaps the freed slot id to the end of the active range
  private static void removeSprite(int index) {
    // Because another id moves into index, a caller scanning forward must recheck that index. For
    // example, active [4,1,7] with index 0 removed gives [7,1], with 4 parked just past the active
    // range.
    delayTicks--;
    short id = buttonX[index];
    buttonX[index] = buttonX[delayTicks];
    buttonX[delayTicks] = id;
    buttonImages[id] = null;
  }

  /**
   * Resets the pool and shows effectImages[index] at (120, 160). It stays hidden in mode 0 for an
   * enter of scaleTime(0), blinks in mode 2 for a hold of scaleTime(2000), then shows in mode 1
   * for an exit of scaleTime(500). Event 52 is queued when it retires.
   */
  private static void showEffect(int index) {
    clearSprites();
    short id;
    configureSprite(id = addSprite(effectImages[index], 0, 120, 160, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
    buttonAnim[id] = 52;
  }

  /**
   * Advances every active overlay by one tick: it retires finished sprites, then computes each
   * position, phase change and on-screen rectangle, and flags those whose rectangle differs from
   * the one last drawn.
   */
  private static void updateSprites() {
    // Event 30 adds an effectImages[2] sprite with the same timings as showEffect; its start y is
    // 252, or eventTimer - 320 + 252 in mode 3, held in the variable named x.
    if (consumeEvent(30)) {
      int x = mode != 3 ? 252 : eventTimer - 320 + 252;
      short id;
      configureSprite(id = addSprite(effectImages[2], 0, 50, x, 2000, 2), 0, 0, 0, 0, 1, 0, 0, 500);
    }
    int i = 0;
    // A retired sprite queues its buttonAnim event before removal; i does not advance after a
    // removal because removeSprite moves another id into position i.
    while (i < delayTicks) {
      if (buttonFocused[buttonX[i]]) {
        queueEvent(buttonAnim[buttonX[i]]);
        removeSprite(i);
      } else {
        i++;
      }
    }
    for (int ix = 0; ix < delayTicks; ix++) {
      short id = buttonX[ix];
      byte kind = buttonHoverKind[id];
      short x = buttonMaxX[id];
      short y = buttonMinY[id];
      short time = buttonPressX[id];
      // phase 0 moves in, phase 2 moves out, phase 1 holds
      if (kind == 0) {
        short span = buttonMinX[id];
        short dx;
        // Enter: the timer counts down from span, so the sprite slides from rest plus offset to
        // the rest position; e.g. dx 100 and span 10 give +100 at time 10, +50 at 5 and 0 at 0.
        // The division runs only for a nonzero offset, which needs a nonzero duration alongside
        // it.
        if ((dx = buttonW[id]) != 0) {
          x += dx * time / span;
        }
        short dy;
        if ((dy = buttonH[id]) != 0) {
          y += dy * time / span;
        }
      } else if (kind == 2) {
        // Exit runs the other way, moving from the rest position out to rest plus offset as time
        // falls from span to 0.
        short span = buttonTargetW[id];
        short dx;
        if ((dx = buttonTargetX[id]) != 0) {
          x += dx * (buttonTargetW[id] - time) / span;
        }
        short dy;
        if ((dy = buttonTargetY[id]) != 0) {
          y += dy * (buttonTargetW[id] - time) / span;
        }
      }
      buttonPressY[id] = x;
      buttonPressW[id] = y;
      // Retirement takes several ticks: the tick the exit timer ends sets buttonPressed, the next
      // sets buttonFocused, and the one after that removes the sprite.
      if (buttonPressed[id]) {
        buttonFocused[id] = true;
      }
      // At zero the phase advances: enter to hold with the hold duration and display mode, hold to
      // exit with the exit values, and exit to finished.
      if (buttonPressX[id] == 0) {
        switch (kind) {
        case 0:
          buttonHoverKind[id] = 1;
          buttonHoverGroup[id] = buttonGroup[id];
          buttonPressX[id] = buttonMaxY[id];
          break;
        case 1:
          buttonHoverKind[id] = 2;
          buttonHoverGroup[id] = buttonTargetKind[id];
          buttonPressX[id] = buttonTargetW[id];
          break;
        case 2:
          buttonPressed[id] = true;
          break;
        }
      } else {
        buttonPressX[id]--;
      }
      Image image;
      int width = (image = buttonImages[id]).getWidth();
      int height = image.getHeight();
      int drawX = buttonPressY[id] - (width >> 1);
      int drawY = buttonPressW[id] - (height >> 1);
      // a zero width hides the sprite; modes 2 and 3 blink
      switch (buttonHoverGroup[id]) {
      case 0:
        width = 0;
        break;
      case 2:
        // Mode 2 toggles every 4 ticks and mode 3 every 2 ticks, while mode 1 always shows.
        if ((buttonPressX[id] & 4) != 0) {
          width = 0;
        }
        break;
      case 3:
        if ((buttonPressX[id] & 2) != 0) {
          width = 0;
        }
        break;
      }
      buttonCursorX[id] = (short) drawX;
      buttonCursorY[id] = (short) drawY;
      buttonCursorW[id] = (short) width;
      buttonCursorH[id] = (short) height;
      // A rectangle different from the last drawn one flags the sprite for flushSprites; the flag
      // accumulates until flushed.
      buttonVisible[id] |= width != buttonHoverW[id] || height != buttonHoverH[id] || drawX != buttonHoverX[id] || drawY != buttonHoverY[id];
    }
  }

  /**
   * For each flagged sprite, passes its last drawn rectangle to clipToRect and clears the flag. It
   * reads the rectangle recorded by drawSprites, so it must run before drawSprites records the new
   * one.
   */
  private static void flushSprites() {
    if (delayTicks == 0) {
      return;
    }
    for (int i = 0; i < delayTicks; i++) {
      short id = buttonX[i];
      if (buttonVisible[id]) {
        short w = buttonHoverW[id];
        short h = buttonHoverH[id];
        if (w != 0 && h != 0) {
          clipToRect(buttonHoverX[id], buttonHoverY[id], w, h);
        }
        buttonVisible[id] = false;
      }
    }
  }

  /**
   * Paints the active, unfinished sprites of one layer at the rectangle computed by updateSprites
   * and records that rectangle as last drawn; a zero width or height skips the image but is still
   * recorded.
   */
  private static void drawSprites(byte group) {
    if (delayTicks == 0) {
      return;
    }
    setClipToGame();
    for (int i = 0; i < delayTicks; i++) {
      short id = buttonX[i];
      // The first pass after addSprite only clears this flag, so nothing is drawn or recorded for
      // the sprite on that pass.
      if (buttonEnabled[id]) {
        buttonEnabled[id] = false;
      } else {
        if (!buttonPressed[id] && buttonState[id] == group) {
          short x = buttonCursorX[id];
          short y = buttonCursorY[id];
          short w = buttonCursorW[id];
          short h = buttonCursorH[id];
          if (w != 0 && h != 0) {
            graphics.drawImage(buttonImages[id], x, y, 0);
          }
          buttonHoverX[id] = x;
          buttonHoverY[id] = y;
          buttonHoverW[id] = w;
          buttonHoverH[id] = h;
        }
      }
    }
  }
}
