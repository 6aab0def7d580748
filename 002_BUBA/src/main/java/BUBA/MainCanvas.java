/*
 * Runs several game screens as static event handlers that share one set of static fields and are
 * driven by an event code: 0 sets a screen up, 1 releases what it held, 2 polls keys and changes
 * state, 3 paints. The screens are a yes/no dialog, an info panel with an animated overlay, a
 * scrolling text screen (optionally chained into a second one), a map loader, and a level-select
 * board with an unlock animation. Handlers move between screens through pushState, enterState and
 * popState, and pass parameters by writing the shared fields before the push, so those fields must
 * be set before the target screen receives event 0.
 */
package BUBA;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import jukebox.cMIDlet;

/**
 * All state lives in static fields and every method shown is static, so handlers communicate only
 * through these fields.
 */
public final class MainCanvas extends Canvas implements Runnable {
	public static cMIDlet midlet;
	public static Thread gameThread;
	public static Graphics graphics;
	public static boolean running = true;
	public static int frameCount;
	public static int elapsedTicks;
	public static long lastFrameTime;
	/**
	 * Indexed by the entryFlag argument; when the high bit 0x80000000 is set, the dialog, text and
	 * level screens also paint the score bar.
	 */
	public static int[] entryFlags;
	public static Sprite[] sprites = new Sprite[3];
	public static int gameState;
	public static int gameSubState;
	public static boolean paused;
	public static Sprite activeMenu;
	public static Graphics backBuffer;
	public static int currentLayer;
	public static boolean needsRedraw2;
	public static int angleStep;
	public static int bulletX;
	public static int currentStage;
	public static int currentLevel2;
	public static int aiDelay;
	public static int ballTargetY;
	public static int aimAngle;
	public static int aiStep;
	public static Sprite auxSprite;
	public static int healthBonus;
	public static int activeWeight;
	public static boolean pendingFlag;
	public static boolean active2;
	public static int firstRow;
	public static int gridOffset;
	public static Sprite titleSprite;
	static int[] slotValues = new int[20];
	static Actor[] actors = new Actor[60];
	static int[] rectBuf = new int[4];
	public static int scrollOffsetX;
	public static int scrollOffsetY;
	public static int scrollLimit;
	static int[] offsetsX = new int[50];
	static int[] offsetsY = new int[50];
	static int[] offsetFlags = new int[50];
	public static int cursorX;
	public static int cursorY;
	public static int cursorTargetX;
	public static int cursorTargetY;
	public static int cursorStep;
	public static Actor selectedActor;
	static Actor[] actorGroup = new Actor[10];
	public static int mapX;
	public static int mapY;
	public static int mapStep;
	public static int mapTarget = -1;
	public static int bonusCount;
	public static int bonusTimer;
	public static int bonusValue;
	public static byte byteStateA;
	public static short shortState;
	static short[] levelCosts = new short[11];
	public static Image bufferImage;
	public static int[] fontOffsets;
	static Image[] effectImages = new Image[18];
	public static int entryCount;
	public static int mapEntryId;
	public static int mapExitId;
	public static boolean loaded;
	public static short[] mapSpawnListX;
	public static short[] mapSpawnListY;
	public static short[] mapSpawnListKind;
	public static short[] mapSpawnListFlags;
	public static byte[] mapDataA;
	public static byte[] mapDataB;
	public static Sprite currentBlock;
	public static int bossId;
	public static int bossTimer2;
	public static int itemExtra;
	public static byte itemStyle;
	public static byte bossState;
	public static byte itemMode;
	public static byte itemCount2;
	public static boolean confirmFlag;
	public static boolean cancelFlag;
	public static short[] effectTable;
	public static boolean effectPending;
	public static int effectBase;
	public static int effectIndex;
	public static int effectCount2;
	public static byte[] menuData;
	public static boolean confirmPending;
	public static boolean exitPending;
	public static int rowCount;
	public static int uiAnimY;
	public static int downTarget;
	public static int defaultTarget;
	public static Sprite backMenu;
	public static Sprite overlaySprite;
	public static int counterEx;
	public static int spriteX;
	public static int spriteY;
	public static int panelIdA;
	public static int backTarget;
	public static int overlayFlag;
	public static int overlayTicks;
	public static int scrollY;
	public static int scrollMax;
	public static byte[] textData;
	public static boolean firstEntry = true;
	public static int menuItemA;
	public static int labelId;
	public static int actionA;
	public static int actionB;
	public static boolean hasAction;
	public static int textOffset = 0;
	public static String appVersion = null;
	public static Sprite gridSprite;
	public static Actor focusTile;
	/**
	 * Used as a bit index into shortState, as a row of four links in levelLinks, and minus one as
	 * an index into levelCosts (11 entries), so painting needs it in 1..11.
	 */
	public static int selectedCol = 11;
	public static int scoreValue;
	public static boolean confirmMode;
	public static boolean gameOver;
	public static byte[] levelLinks;
	public static Sprite gridSprite2;
	public static int animPhase;
	public static int counterTicks;
	public static Sprite dialogFont;
	public static Actor confirmButton;

	/**
	 * effectTable holds triples of frame offset, x and y; effectCount2 counts shorts, not triples.
	 * At most one triple fires per call, and only on the exact frame effectBase plus its offset.
	 */
	private static void playQueuedEffect() {
		if(effectIndex >= effectCount2) {
			effectPending = false;
			return;
		}
		if(frameCount == effectBase + (int) effectTable[effectIndex]) {
			allocSlot(Unit.effectSheet, 0, effectTable[effectIndex + 1], effectTable[effectIndex + 2], 0, 1, 1, true, true, -1, -1, 0);
			effectIndex += 3;
		}
	}

	private static void resetSelection(int slot, int value) {
		activeWeight = 3;
		currentBlock = null;
		updateGame(value);
	}

	/**
	 * onOk and onBack are stored in uiAnimY and downTarget; a value of -1 makes that choice just
	 * pop the dialog.
	 */
	private static void openMenu(int resId, int onOk, int onBack) {
		menuData = getCachedBlock(resId);
		uiAnimY = onOk;
		downTarget = onBack;
		defaultTarget = -1;
		pushState(24);
	}

	private static void openMenuSimple(int resId) {
		openMenu(resId, -1, -1);
	}

	private static void dispatchEvent(int entryFlag, int event) {
		if(event == 2) {
			// Key mask 1028 highlights the first option and 4352 the second; each switch forces a
			// full repaint.
			if(!confirmPending && isHeld(1028)) {
				confirmPending = true;
				needsRedraw2 = true;
			} else if(confirmPending && isHeld(4352)) {
				confirmPending = false;
				needsRedraw2 = true;
			}
			// Mask 393248 confirms: the highlighted option's target state is entered if it was
			// given, otherwise the dialog closes.
			if(isHeld(393248)) {
				if(confirmPending && uiAnimY >= 0)
					enterState(uiAnimY);
				else if(!confirmPending && downTarget >= 0)
					enterState(downTarget);
				else
					popState();
			}
			return;
		}

		if(event == 3) {
			if(needsRedraw2) {
				scrollBoard(1);
				resetClip();
				// The panel grows 16 px per text row and is centred on y 160; for rowCount 2, h is
				// 96, top is 112, the message sits at 136 and the two options at 176 and 192.
				int h = 16 * (4 + rowCount);
				int top = 160 - (h >> 1);
				fillPanel(graphics, 0, top, 240, h);
				Sprite font = sprites[0];
				font.setFrame(0);
				drawText(font, graphics, menuData, 120, top + ((16 * (1 + rowCount)) >> 1), 3);
				int labelY = top + 16 * (2 + rowCount);
				int noY = labelY + 16;
				// Frame 3 of titleSprite marks the highlighted option, and font frame 1 draws its
				// label while the other uses frame 0.
				titleSprite.drawFrame(graphics, 3, 120, confirmPending ? labelY : noY);
				font.setFrame(confirmPending ? 1 : 0);
				font.drawText(graphics, getCachedBlock(2064), 120, labelY, 3);
				font.setFrame(confirmPending ? 0 : 1);
				font.drawText(graphics, getCachedBlock(2065), 120, noY, 3);
				if((entryFlags[entryFlag] & 0x80000000) != 0)
					drawScores(graphics, -1, 1588);
			}
		} else if(event == 0) {
			activeMenu = fetchSprite(63);
			// Wraps the message at 192 px and keeps the row count for the panel height; the
			// initial highlight comes from exitPending.
			rowCount = sprites[0].measureText(menuData, 192);
			confirmPending = exitPending;
			needsRedraw2 = true;
		} else if(event == 1)
			exitPending = false;
		else if(event == 7 && defaultTarget != -1)
			confirmPending = defaultTarget == 1;
	}

	/**
	 * Info panel whose title and footer text ids (spriteX, spriteY) are filled by loadFrames.
	 */
	private static void handleSettingsEvent(int event) {
		if(event == 2) {
			overlayTicks++;
			if(isHeld(393248)) {
				popState();
				return;
			}
		} else if(event == 3) {
			if(needsRedraw2) {
				scrollBoard(1);
				resetClip();
				fillPanel(graphics, 0, 104, 240, 98);
				Sprite font = sprites[0];
				font.style = 0;
				font.drawCentered(graphics, getCachedBlock(spriteX), 120, 111, 17);
				font.style = 0;
				font.drawText(graphics, getCachedBlock(spriteY), 120, 196, 33);
				drawScores(graphics, -1, 1608);
			}
			// overlayTicks, advanced on every update, drives the overlay animation on the band
			// behind backMenu.
			if(backMenu != null) {
				graphics.setColor(0xffc93a);
				graphics.fillRect(0, 141, 240, 38);
				backMenu.drawFrame(graphics, backTarget, 120, 160);
				overlaySprite.drawAnimFrame(graphics, 0, overlayTicks, 120, 160);
			}
		} else if(event == 0) {
			overlayTicks = 0;
			// Opening with an unset counterEx bit, or during the unlock sequence, bumps byteStateA
			// and plays sound 231; otherwise the panel closes at once, though the confirm button
			// is still drawn below.
			if(counterEx >= 0 && (!isBitSet(counterEx) || gameOver)) {
				byteStateA++;
				queueSound(231, false);
			} else {
				popState();
			}
			if(confirmButton != null) {
				drawActor(confirmButton);
				allocSlot(dialogFont, 0, 120, 160, 4, 3, 2, true, false, -1, -1, 0);
			}
		} else if(event == 1) {
			backMenu = null;
			overlaySprite = null;
		}
	}

	/**
	 * Reads records of 10 bytes each from stream 31's neighbour resource 32, looping resId+1 times
	 * so the fields end up holding record resId. If resId is past the count nothing changes; a
	 * read error is swallowed and leaves whatever was read.
	 */
	private static void loadFrames(int resId) {
		try {
			DataInputStream in = openStream(32);
			int n = in.readInt();
			if(resId >= n)
				return;
			for(int i = resId; i >= 0; i--) {
				spriteX = in.readShort();
				spriteY = in.readShort();
				in.skip(2L);
				panelIdA = in.readShort();
				backTarget = in.readByte();
				overlayFlag = in.readByte();
				in.skip(1L);
			}
			// The 240x18 image and pixel buffer exist only while the icon is rendered into
			// effectImages[17] and are dropped right after.
			bufferImage = Image.createImage(240, 18);
			fontOffsets = new int[240 * 18];
			effectImages[17] = renderIcon(spriteY, 0, 0);
			bufferImage = null;
			fontOffsets = null;
		} catch(Exception e) {}
	}

	private static void handleLoadEvent(int event) {
		if(event == 2) {
			updateMapView();
			return;
		}
		if(event == 3) {
			drawMapView();
			return;
		}
		if(event == 0) {
			try {
				DataInputStream in = openStream(31);
				entryCount = in.readInt();
				mapEntryId = 24;
				mapExitId = 9;
				loaded = true;
				// The lists must be allocated before the loop fills entryCount records of 8 bytes
				// each; only mapSpawnListX[0] is set here.
				allocMapLists();
				mapSpawnListX[0] = 2058;
				for(int i = 0; i < entryCount; i++) {
					mapSpawnListY[i] = in.readShort();
					mapSpawnListKind[i] = in.readShort();
					mapSpawnListFlags[i] = in.readShort();
					mapDataA[i] = in.readByte();
					mapDataB[i] = in.readByte();
				}
			} catch(Exception e) {}
		} else if(event == 1)
			freeMapLists();
	}

	/**
	 * Scrolling text screen configured through menuItemA, labelId, actionA, actionB, firstRow,
	 * gridOffset and hasAction before pushState(27).
	 */
	private static void handleGameEvent(int entryFlag, int event) {
		if(event == 2) {
			if(firstEntry) {
				// Auto-scroll runs one pixel per update, five while mask 4352 is held.
				scrollY++;
				if(isKeyHeld(4352))
					scrollY += 4;
			}
			int finished = 0;
			if(!hasAction && scrollY >= scrollMax)
				finished = 1;
			// Without a confirm press or finished scroll nothing happens except the mask 65536
			// jump to actionB; gridOffset of -1 disables the confirm exit entirely.
			if((!isHeld(393248) && finished == 0) || gridOffset == -1) {
				if((isHeld(65536) || finished != 0) && firstRow != -1)
					enterState(actionB);
				return;
			}
			if(actionA >= 0)
				enterState(actionA);
			else
				popState();
		} else if(event == 3) {
			if(needsRedraw2) {
				clipFull();
				if((entryFlags[entryFlag] & 0x80000000) != 0)
					drawScores(graphics, firstRow, gridOffset);
				drawBanner(graphics, labelId);
			}
			// The clip spans y 54 to 285, so at scrollY 0 the text starts just below the window
			// and rises as scrollY grows.
			int y = 285 - scrollY;
			graphics.setClip(0, 54, 240, 231);
			if(!needsRedraw2)
				flipBackBuffer();
			drawTextLines(sprites[0], graphics, textData, 120, y, 17, 0, textOffset);
		} else if(event == 0) {
			textData = getCachedBlock(menuItemA);
			if(menuItemA == 2102) {
				// Replace the '%' placeholder with the MIDlet version and blank the rest of that line
				for(int i = 0; i < textData.length; i++) {
					// 37 is '%', 10 ends the line and 32 is a space; the version overwrites bytes
					// in place, so the line must have room for it before its newline.
					if(textData[i] == 37) {
						if(appVersion == null)
							appVersion = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
						String ver = appVersion;
						int k;
						for(k = 0; k < ver.length(); k++)
							textData[i + k] = (byte) ver.charAt(k);
						for(; textData[i + k] != 10; k++)
							textData[i + k] = 32;
						break;
					}
				}
			}
			Sprite font = sprites[0];
			int lines = font.layoutText(textData, 220, false);
			textOffset = lines + 2;
			// scrollMax adds the 231 px window height so the last line scrolls fully out before
			// the screen counts as finished.
			int textHeight = (font.lineHeight + (font.charWidths[0] & 0xff)) * lines;
			scrollMax = textHeight + 231;
			font.style = 0;
			setBackBuffer(5);
			if(!firstEntry) {
				// Centres the block on y 169; for textHeight 100, scrollY is 166 and the text
				// starts at y 119.
				scrollY = 285 - (169 - (textHeight >> 1));
			} else {
				scrollY = 0;
				font.setBounds(0, 0, -1, -1);
			}
		} else if(event == 1) {
			textData = null;
			firstEntry = true;
			// active2, set by handleIntroEvent, chains the first text screen into the 2102 screen
			// that shows the version.
			if(active2) {
				active2 = false;
				menuItemA = 2102;
				labelId = 2059;
				actionA = -1;
				firstRow = -1;
				gridOffset = 1605;
				hasAction = false;
				pushState(27);
			} else {
				sprites[0].reset();
			}
		}
	}

	/**
	 * Sets up the text screen for block 1617 and flags active2 so leaving it opens the version
	 * screen.
	 */
	private static void handleIntroEvent(int event) {
		if(event == 2) {
			enterState(9);
		} else if(event == 3) {
			graphics.setClip(0, 305, 240, 15);
			flipBackBuffer();
		} else if(event == 0) {
			menuItemA = 1617;
			labelId = 1622;
			actionA = -1;
			firstRow = -1;
			gridOffset = 1605;
			hasAction = false;
			pushState(27);
			active2 = true;
		}
	}

	private static void handleLevelEvent(int entryFlag, int event) {
		if(event == 2) {
			updateAllActors();
			if(!gameOver) {
				// confirmMode is set on confirm; on the next update a cancel clears it, otherwise
				// the column's bit is recorded in shortState and state 32 is entered.
				if(confirmMode) {
					if(cancelFlag) {
						confirmMode = false;
						cancelFlag = false;
					} else {
						shortState |= 1 << selectedCol;
						enterState(32);
					}
					confirmFlag = false;
				} else if(isHeld(65536)) {
					stopSound();
					enterState(9);
				}
				int dir = -1;
				if(isHeld(1028))
					dir = 0;
				else if(isHeld(4352))
					dir = 1;
				else if(isHeld(8256))
					dir = 2;
				else if(isHeld(2064))
					dir = 3;
				if(dir >= 0) {
					// Each column owns four link bytes in levelLinks, one per direction; a
					// negative link or one past countSlots()+1 is ignored.
					byte next = levelLinks[(selectedCol << 2) + dir];
					int max = countSlots();
					if(next >= 0 && next <= max + 1) {
						selectedCol = next;
						needsRedraw2 = true;
					}
				}
				if(isHeld(393248)) {
					currentStage = selectedCol - 1;
					currentLevel2 = 0;
					// Reads the 9-byte record for this column at 4 + 9*selectedCol from resource
					// 33 only if the column's bit is not yet set, then opens state 20.
					if((shortState & 1 << selectedCol) == 0) {
						try {
							DataInputStream in = openStream(33);
							in.skip(4 + 9 * selectedCol);
							bossId = in.readShort();
							bossTimer2 = in.readShort();
							itemExtra = in.readByte();
							itemStyle = in.readByte();
							bossState = in.readByte();
							itemMode = in.readByte();
							itemCount2 = in.readByte();
						} catch(Exception e) {}
						confirmFlag = true;
						pushState(20);
					}
					confirmMode = true;
				}
				drawActorFrame(focusTile, selectedCol);
				return;
			} else {
				// Unlock sequence: while effect 57 (spawned by drawCounter at phase 15) plays,
				// animPhase advances here as well.
				if(isEffectActive(57)) {
					animPhase++;
					return;
				}
				// At phase 19 the new entry's 16 ints are copied from pixels[1] into pixels[0];
				// for idx 4 that is offset 64. The board is then redrawn and the sequence ends.
				if(animPhase == 19) {
					gridSprite.setFrame(0);
					int idx = countSlots() + 1;
					int[] frame2 = gridSprite.pixels[0];
					int[] src = gridSprite.pixels[1];
					int off = idx << 4;
					System.arraycopy(src, off, frame2, off, 16);
					gridSprite.drawFrame(backBuffer, 0, 120, 160);
					gridSprite2.drawFrame(backBuffer, 1, 120, 160);
					drawScoreLabel();
					focusTile = createActor(gridSprite, 2, 120, 160, idx, 0, 2, true);
					gameOver = false;
					needsRedraw2 = true;
				}
				return;
			}
		} else if(event == 3) {
			if(needsRedraw2) {
				clipFull();
				Sprite font = sprites[0];
				font.style = 0;
				// Shows the cost text of the highlighted column from levelCosts.
				font.drawText(graphics, getCachedBlock(levelCosts[selectedCol - 1]), 120, 280, 3);
				if((entryFlags[entryFlag] & 0x80000000) != 0) {
					if(!gameOver)
						drawScores(graphics, 1594, 1588);
				}
			}
			applyAllOffsets();
			refreshAllGroups();
			if(gameOver) {
				drawCounter();
				return;
			}
		} else if(event == 0) {
			clearSpritePool();
			int last;
			int startIdx = last = countSlots();
			gridSprite = readSpriteOptional(248, false);
			gridSprite.locked = true;
			gridSprite.dirty = true;
			gridSprite2 = readSpriteOptional(54, false);
			gridSprite2.locked = true;
			gridSprite2.dirty = true;
			gridSprite.setFrame(0);
			if(gameOver) {
				startIdx--;
				animPhase = 0;
				counterTicks = 0;
			} else {
				focusTile = createActor(gridSprite, 2, 120, 160, 0, 0, 2, true);
			}
			int[] frame2 = gridSprite.pixels[0];
			int[] src = gridSprite.pixels[1];
			int off = 16;
			// Copies the 16-int block of entries 1..startIdx+1; with countSlots() 3 that is
			// offsets 16 to 64. During the unlock startIdx is one lower, so the newest entry waits
			// for phase 19.
			for(int i = 1; i <= startIdx + 1; i++) {
				System.arraycopy(src, off, frame2, off, 16);
				off += 16;
			}
			currentLayer = -1;
			backBuffer.setColor(0x66bbff);
			backBuffer.fillRect(0, 0, 240, 320);
			gridSprite.drawFrame(backBuffer, 0, 120, 160);
			gridSprite2.drawFrame(backBuffer, 1, 120, 160);
			fillPanel(backBuffer, 0, 268, 240, 24);
			// Keeps the cursor on a reachable column and puts it on the newest one during the
			// unlock.
			if(selectedCol > last + 1 || gameOver)
				selectedCol = last + 1;
			confirmMode = false;
			// Scales the three bit counts into a percentage of 110; a total of 55 gives 50.
			scoreValue = (countBits2(8) + countBits2(4) + countBits2(2)) * 100 / 110;
			drawScoreLabel();
			queueSound(232, false);
		} else if(event == 1) {
			gridSprite = null;
			gridSprite2 = null;
			focusTile = null;
		}
	}

	private static void drawScoreLabel() {
		drawBanner(backBuffer, 1606);
		Sprite font = sprites[0];
		font.style = 0;
		byte[][] parts;
		(parts = new byte[2][])[0] = getCachedBlock(1628);
		// The five bytes are a leading space, the number written from index 1, and '%' in the last
		// byte.
		parts[1] = new byte[5];
		writeDecimal(scoreValue, parts[1], 1);
		stripZeros(parts[1], 1);
		parts[1][0] = 32;
		parts[1][4] = 37;
		font.drawText(backBuffer, concatBytes(parts), 120, 262, 3);
	}

	/**
	 * Paints one step of the unlock animation and advances animPhase: phases 0 to 15 and 17 step
	 * every call, phase 16 waits for the update handler, and phase 18 blinks until counterTicks
	 * reaches 21.
	 */
	private static void drawCounter() {
		boolean lit = false;
		switch(animPhase) {
		case 0:
		case 16:
		case 17:
			lit = true;
			break;
		case 15:
			{
				int frame = gridSprite.getFrameCount(countSlots() + 2) - 1;
				gridSprite.getFrameRect(rectBuf, countSlots() + 2, frame, 0, 0, 0, 0, 0);
				// Rect values are fixed-point shifted by 8; a left of 0x1000 and right of 0x3000
				// give 16 + 16, so cx is 152.
				int cx = 120 + (rectBuf[0] >> 8) + (((rectBuf[2] - rectBuf[0]) >> 8) >> 1);
				int cy = 160 + (rectBuf[1] >> 8) + (((rectBuf[3] - rectBuf[1]) >> 8) >> 1);
				allocSlot(gridSprite, 0, cx, cy, 0, 0, 1, true, false, -1, -1, 57);
				break;
			}
		case 18:
			// Alternates frames 1 and 2 every three ticks to blink the new entry.
			gridSprite.setFrame(1 + ((counterTicks / 3) & 1));
			gridSprite.drawFrame(graphics, countSlots() + 22, 120, 160);
			counterTicks++;
			break;
		default:
			break;
		}
		// Phases 0, 16 and 17 and any full repaint redraw the cursor tile in frame 2.
		if(lit || needsRedraw2) {
			gridSprite.setFrame(2);
			gridSprite.drawFrame(graphics, selectedCol, 120, 160);
		}
		if(animPhase <= 15 || animPhase == 17 || counterTicks == 21)
			animPhase++;
	}
}
