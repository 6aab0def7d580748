package app.music;

import javax.microedition.lcdui.Graphics;

import jukebox.SoundSettings;

/**
 * The menu and flow screens MusicScreen.dispatchScreen sends here, each called with event 0 when
 * it starts, 1 and 2 every frame (update, then draw), 3 when it ends and 6 when the canvas is
 * shown again.
 *
 * Every screen pushed with its base runs screen 1 (it sets up the load list of the screen queued
 * after it) and screen 0 (the loading screen) first. The flow: 3 logo, 2 title, 140 name entry
 * (no name stored yet) or 14 greeting, 5 main menu; from there 6 group, 7 game of the group, 8 way
 * to play, then the game screen 15 to 29 (ColorBar) and 10 (its question); 13 profile with 140 and
 * 55 (date entry); 11 statistics; 12 settings; 41 quit question, 1000 end of the program. Screen 40
 * is the pause screen put in front of a game.
 */
final class ScreenController {

    /** The header and hint box use their neutral colors while a timed test runs. */
    static boolean sessionActive;
    /** True while a timed test runs; its question then leads straight back to the menu. */
    static boolean inProgress;
    /** True on menu screens: updateTrack plays the menu sound and no notches are drawn in games. */
    static boolean inMenu;
    /** Set by the pause screen when the player leaves the game; the game then ends. */
    static boolean pendingReturn;
    /** The group whose timed-test level is kept at save byte 578 + introIndex. */
    static int introIndex;
    /** The group chosen last, where the group menu starts; 6 before any choice. */
    static int lastStage;
    static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /** "<MIDlet-Version>|", set by MusicScreen.run. */
    static String versionString;
    /** The title screen's version line, built once from versionString. */
    static String versionLine;

    /** Resource index and cache mask pairs, in the order loadStep reads them. */
    private static final int[] BITMAPS = {1, 0, 2, 0, 3, 0, 10, 0, 4, 0, 8, 0, 5, 0, 6, 0, 7, 0, 9, 0, 11, 0, 14, 0,
            12, 0, 13, 0, 16, 0, 17, 0, 18, 0};
    private static final int[] ARRAYS = {42, 15};
    private static final int[] PALETTES = {19, 0};
    private static final int[] LOGO = {0, 0};
    private static final int[] MENU = {20, 0, 21, 0, 22, 0};
    /**
     * The program's files do not say which sprites each game draws: every game loads the
     * countdown, grade and question sprites and one of the game sprite chunks, given in table
     * order.
     */
    private static final int[] GAME_FILES = {25, 26, 27, 29, 30, 31, 34, 35, 36, 37, 41, 47, 49, 50, 28};
    private static final int[] SOUNDS = {51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69,
            70};

    /** Strings of the screens written here. */
    private static final int STR_TITLE = 208;
    private static final int STR_VERSION = 209;
    private static final int STR_MAIN = 210;
    private static final int STR_WAYS = 215;
    private static final int STR_SETTINGS = 220;
    private static final int STR_PAUSE = 224;
    private static final int STR_QUIT = 226;
    private static final int STR_PROFILE = 229;
    private static final int STR_NAME = 232;
    private static final int STR_DATE = 233;
    private static final int STR_STATS = 234;
    private static final int STR_HEADERS = 237;

    private static int timer;
    private static int[] targets;

    /** The first group of a date field in saveData, its length and the limit pickDigit uses. */
    private static final int[] DATE_START = {3, 5, 7};
    private static final int[] DATE_DIGITS = {2, 2, 4};
    private static final int[] DATE_LIMIT = {13, 32, 10000};

    /**
     * Sets up the load list of the given screen. The first pass also loads the shared bitmaps, the
     * string table and layout; every pass loads the palette and the sounds, since resetLoad drops
     * the players.
     */
    static void prepareLoad(int screen) {
        MusicScreen.resetLoad();
        if (MusicScreen.bitmaps == null) {
            MusicScreen.bitmapCount = BITMAPS.length / 2;
            MusicScreen.bitmapTypes = BITMAPS;
            MusicScreen.arrayCount = ARRAYS.length;
            MusicScreen.arrayTypes = ARRAYS;
        }
        MusicScreen.paletteCount = 1;
        MusicScreen.paletteTypes = PALETTES;
        int[] scenes = MENU;
        if (screen == 3) {
            scenes = LOGO;
        } else if (screen >= 15 && screen <= 29) {
            scenes = new int[]{23, 0, 24, 0, 45, 0, 46, 0, 40, 0, GAME_FILES[screen - 15], 0};
        }
        MusicScreen.sceneCount = scenes.length / 2;
        MusicScreen.sceneTypes = scenes;
        MusicScreen.extraCount = SOUNDS.length;
        MusicScreen.extraTypes = SOUNDS;
    }

    /** Maps a game screen 15 to 29 to its group 0 to 4. */
    static int stageGroup(int screenId) {
        return (screenId - 15) / 3;
    }

    /** Ends the current screen and runs the given one next, loading it first when asked. */
    static void go(int screen, boolean load) {
        MusicScreen.pushScreen(screen, load);
        MusicScreen.advanceScreen();
    }

    private static boolean anyKey() {
        return (MusicScreen.keyBits | MusicScreen.heldBits) != 0;
    }

    /** Fire, '5' or the left soft key. */
    private static boolean confirmKey() {
        return (MusicScreen.keyBits & 0x42020) != 0;
    }

    /** The right soft key. */
    private static boolean backKey() {
        return (MusicScreen.keyBits & 0x1000) != 0;
    }

    /** The colors of drawMessage's background, by group (0 outside a group). */
    static void setBackground(int group) {
        if (group < 0 || group > 4) {
            group = 0;
        }
        MusicScreen.msgX = MusicScreen.barColorsD[group];
        MusicScreen.msgY = MusicScreen.barColorsE[group];
    }

    private static void startMenu(int count, int start, int[] next) {
        setBackground(MusicScreen.modeIndex);
        inMenu = true;
        targets = next;
        MusicScreen.initTrack(1, count, start, 0);
        MusicScreen.setAnchor(-2, -1);
    }

    /**
     * Returns the chosen entry once a confirm has played out, or -1. The right soft key goes to
     * the screen back, unless back is -1.
     */
    private static int updateChoice(int back) {
        if (back >= 0 && backKey()) {
            go(back, false);
            return -1;
        }
        MusicScreen.checkKeyPress();
        if (MusicScreen.updateTrack()) {
            return MusicScreen.selected;
        }
        return -1;
    }

    /** Background and header with the title, then one framed entry per label, the chosen one on a bar. */
    private static void drawMenu(String title, int firstLabel, int count) {
        Graphics g = MusicScreen.graphics;
        MusicScreen.drawMessage(g, title);
        for (int i = 0; i < count; i++) {
            int y = 50 + i * 44;
            if (i == MusicScreen.selected) {
                MusicScreen.drawRange(y - 4, 28);
            }
            MusicScreen.drawPanelSmall(120, y, 0, i == MusicScreen.selected);
            MusicScreen.bitmaps[0].currentPalette = 6;
            MusicScreen.bitmaps[0].drawTextBox(g, MusicScreen.strings[firstLabel + i], 120, y + 10, 3);
        }
        MusicScreen.drawNotches();
    }

    /** Screen 0: loads one chunk a frame and ends when all are in. */
    static void handleScreen0(int event) {
        if (event == 1) {
            if (MusicScreen.loadStep()) {
                MusicScreen.loaded = false;
                MusicScreen.advanceScreen();
            }
        } else if (event == 2) {
            MusicScreen.drawProgress(MusicScreen.graphics);
        }
    }

    /** Screen 1: sets up what the loading screen loads, for the screen queued after it. */
    static void handleScreen1(int event) {
        if (event == 0) {
            prepareLoad(MusicScreen.nextQueuedScreen());
        } else if (event == 1) {
            MusicScreen.advanceScreen();
        } else if (event == 2) {
            MusicScreen.drawProgress(MusicScreen.graphics);
        }
    }

    /** Screen 3: the maker's logo for two seconds or until a key; the stored sound setting is taken over. */
    static void handleScreen3(int event) {
        if (event == 0) {
            timer = 0;
            setBackground(0);
            MusicScreen.soundOn = MusicScreen.deviceValue != 0;
        } else if (event == 1) {
            timer += (int) MusicScreen.deltaMs;
            if (timer > 2000 || anyKey()) {
                go(2, true);
            }
        } else if (event == 2) {
            Graphics g = MusicScreen.graphics;
            g.setClip(0, 0, 240, 320);
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
            MusicScreen.scenes[0].drawGlyphParts(g, 0, 120, 160, 0, 0, 0);
        }
    }

    /** Screen 2: the title and version, until a key. */
    static void handleScreen2(int event) {
        if (event == 0) {
            inMenu = false;
            if (versionLine == null) {
                versionLine = new StringBuffer().append(versionString).append(MusicScreen.strings[STR_VERSION])
                        .toString();
            }
        } else if (event == 1) {
            if (anyKey()) {
                go(MusicScreen.readString(7).length() == 0 ? 140 : 14, false);
            }
        } else if (event == 2) {
            Graphics g = MusicScreen.graphics;
            MusicScreen.drawMessage(g, MusicScreen.strings[STR_TITLE]);
            MusicScreen.bitmaps[0].currentPalette = 6;
            MusicScreen.bitmaps[0].drawWrappedText(g, versionLine, 120, 200, 220, 40, 0, true);
            MusicScreen.drawBlink(MusicScreen.bitmaps[0], 120, 291, 3);
        }
    }

    /** Screen 14: the greeting by hour with the name, today's date and the days since the profile began. */
    static void handleScreen14(int event) {
        if (event == 0) {
            inMenu = false;
            MusicScreen.readClock();
            MusicScreen.loadStats();
        } else if (event == 1) {
            if (anyKey()) {
                go(5, false);
            }
        } else if (event == 2) {
            Graphics g = MusicScreen.graphics;
            MusicScreen.drawMessage(g, MusicScreen.getTimeText());
            MusicScreen.bitmaps[0].currentPalette = 6;
            MusicScreen.bitmaps[0].drawTextBox(g, MusicScreen.dateText, 120, 120, 3);
            MusicScreen.bitmaps[0].drawTextBox(g, MusicScreen.dayText, 120, 160, 3);
            MusicScreen.drawBlink(MusicScreen.bitmaps[0], 120, 291, 3);
        }
    }

    /** Screen 5: the main menu: play, profile, statistics, settings, quit. */
    static void handleScreen5(int event) {
        if (event == 0) {
            sessionActive = false;
            inProgress = false;
            MusicScreen.isTimed = false;
            startMenu(5, 0, new int[]{6, 13, 11, 12, 41});
        } else if (event == 1) {
            int choice = updateChoice(-1);
            if (choice == 4) {
                MusicScreen.insertScreen(41);
            } else if (choice >= 0) {
                go(targets[choice], false);
            }
        } else if (event == 2) {
            drawMenu(MusicScreen.strings[STR_HEADERS + 5], STR_MAIN, 5);
        }
    }

    /** Screen 6: the five groups, starting at the one chosen last. */
    static void handleScreen6(int event) {
        if (event == 0) {
            startMenu(5, lastStage < 5 ? lastStage : 0, null);
        } else if (event == 1) {
            int choice = updateChoice(5);
            if (choice >= 0) {
                MusicScreen.modeIndex = choice;
                lastStage = choice;
                go(7, false);
            }
        } else if (event == 2) {
            drawMenu(MusicScreen.strings[STR_HEADERS], 58, 5);
        }
    }

    /** Screen 7: the three games of the group; the games not open yet are skipped and show the lock. */
    static void handleScreen7(int event) {
        if (event == 0) {
            startMenu(3, 0, null);
            MusicScreen.initTrack(0, 3, 0, MusicScreen.getInt(541) >> MusicScreen.modeIndex * 3 & 7);
        } else if (event == 1) {
            int choice = updateChoice(6);
            if (choice >= 0) {
                MusicScreen.subIndex = choice;
                go(8, false);
            }
        } else if (event == 2) {
            drawMenu(MusicScreen.strings[STR_HEADERS + 1], MusicScreen.modeIndex * 3, 3);
            for (int i = 0; i < 3; i++) {
                if ((MusicScreen.getInt(541) >> MusicScreen.modeIndex * 3 + i & 1) == 0) {
                    MusicScreen.drawLock(MusicScreen.graphics, 20, 60 + i * 44, 3);
                }
            }
        }
    }

    /** Screen 8: training by saved difficulty, a fixed difficulty of three, or the timed test. */
    static void handleScreen8(int event) {
        if (event == 0) {
            startMenu(5, 0, null);
        } else if (event == 1) {
            int choice = updateChoice(7);
            if (choice >= 0) {
                startGame(choice);
                go(15 + MusicScreen.modeIndex * 3 + MusicScreen.subIndex, true);
            }
        } else if (event == 2) {
            drawMenu(MusicScreen.strings[STR_HEADERS + 2], STR_WAYS, 5);
        }
    }

    /** Sets the way to play: 0 training, 1 to 3 a fixed third of the difficulty, 4 the timed test. */
    static void startGame(int way) {
        MusicScreen.isTimed = way == 4;
        sessionActive = MusicScreen.isTimed;
        inProgress = MusicScreen.isTimed;
        pendingReturn = false;
        if (way == 0) {
            MusicScreen.gameMode = 0;
            MusicScreen.fixedRate = -1;
            MusicScreen.trackType = 0;
        } else if (way < 4) {
            MusicScreen.gameMode = 1;
            MusicScreen.fixedRate = way - 1;
            MusicScreen.trackType = 0;
        } else {
            MusicScreen.gameMode = 2;
            MusicScreen.fixedRate = -1;
            MusicScreen.trackType = 1;
            introIndex = MusicScreen.modeIndex;
        }
    }

    /**
     * Screen 10: after a game, the yes/no question (skipped when save byte 584 is 1, and in training
     * of groups 0 to 2, where drawScreen draws only the explanation). A normal game
     * then shows its explanation again and a key plays it again; the timed test, a game left from
     * the pause screen or the right soft key go back to the game menu. The answered question
     * (quitHint) waits for the next game's end here: the select key then shows its outcome and
     * follow-up text, and a key goes back to the game menu.
     */
    static void handleScreen10(int event) {
        if (event == 0) {
            inMenu = false;
            MusicScreen.flagAlt = false;
            // A key still held from the game's result is not taken here.
            MusicScreen.heldBits = 0;
            MusicScreen.keyBits = 0;
            MusicScreen.holdCount = 0;
            MusicScreen.lastKeyCode = 0;
            MusicScreen.releasedBits = 0;
            MusicScreen.pressedBits = 0;
            if (MusicScreen.gameMode == 0 && MusicScreen.modeIndex < 3) {
                // drawScreen shows training in groups 0 to 2 only the explanation, so no question is asked.
                MusicScreen.nextScreen = 7;
                MusicScreen.screenMode = 4;
                return;
            }
            MusicScreen.startPrompt(7, 7);
            MusicScreen.screenMode = MusicScreen.quitHint ? 2 : 0;
        } else if (event == 1) {
            if (MusicScreen.saveBytes[584] == 1 || MusicScreen.screenMode == 4 && backKey()) {
                go(MusicScreen.nextScreen, true);
                return;
            }
            boolean replay = MusicScreen.screenMode == 4;
            if (MusicScreen.updateMenu()) {
                if (replay) {
                    go(15 + MusicScreen.modeIndex * 3 + MusicScreen.subIndex, false);
                } else {
                    go(MusicScreen.nextScreen, true);
                }
            }
        } else if (event == 2) {
            MusicScreen.drawMessage(MusicScreen.graphics, MusicScreen.strings[STR_HEADERS + 4]);
            MusicScreen.drawScreen();
        }
    }

    /**
     * Screen 11: statistics, with a chart of the saved difficulty per group (training, then timed
     * test) and the fixed-difficulty counts: the leading group and game, and per game and group.
     */
    static void handleScreen11(int event) {
        if (event == 0) {
            inMenu = true;
            MusicScreen.loadStats();
            // Fixed difficulty: the group and the game finished most often, with their counts.
            MusicScreen.labelText = new StringBuffer().append(MusicScreen.strings[58 + MusicScreen.topQuizId])
                    .append(" ").append(MusicScreen.bestWins).toString();
            MusicScreen.labelTextA = new StringBuffer().append(MusicScreen.strings[MusicScreen.topItemId])
                    .append(" ").append(MusicScreen.bestStreak).toString();
            MusicScreen.setAnchor(-2, -5);
        } else if (event == 1) {
            if (backKey() || confirmKey()) {
                go(5, false);
            }
        } else if (event == 2) {
            Graphics g = MusicScreen.graphics;
            MusicScreen.drawMessage(g, MusicScreen.strings[STR_STATS]);
            AudioCleaner font = MusicScreen.bitmaps[0];
            font.currentPalette = 6;
            font.drawTextBox(g, MusicScreen.dayText, 120, 34, 17);
            font.drawTextBox(g, MusicScreen.timeText, 120, 50, 17);
            font.drawNumber(g, MusicScreen.scoreBase, 60, 66, 17);
            font.drawNumber(g, MusicScreen.livesTotal, 180, 66, 17);
            font.drawTextBox(g, MusicScreen.labelText, 120, 82, 17);
            font.drawTextBox(g, MusicScreen.labelTextA, 120, 98, 17);
            MusicScreen.drawMeter(30, 280, 180, 100, true, true, 5, 5, 8, 8, true, -1, 2,
                    MusicScreen.strings[STR_STATS + 1], MusicScreen.strings[STR_STATS + 2]);
            for (int i = 0; i < 5; i++) {
                int training = MusicScreen.getByte(481 + i);
                int timed = MusicScreen.getByte(578 + i);
                g.setColor(MusicScreen.barColorsA[i]);
                g.fillRect(35 + i * 36, 279 - training, 14, training);
                g.setColor(MusicScreen.barColorsC[i]);
                g.fillRect(50 + i * 36, 279 - timed, 8, timed);
                // Fixed difficulty: each game's count above the group's column, the group's under it.
                for (int k = 0; k < 3; k++) {
                    font.drawNumber(g, MusicScreen.itemCounts[i * 3 + k], 46 + i * 36, 126 + k * 14, 17);
                }
                font.drawNumber(g, MusicScreen.quizCounts[i], 46 + i * 36, 286, 17);
            }
            MusicScreen.drawNotches();
        }
    }

    /** Screen 12: sound and vibration, each switched by a confirm; the sound setting goes to SoundSettings. */
    static void handleScreen12(int event) {
        if (event == 0) {
            startMenu(2, 0, null);
        } else if (event == 1) {
            int choice = updateChoice(5);
            if (choice == 0) {
                MusicScreen.soundOn = !MusicScreen.soundOn;
                SoundSettings.soundOn = MusicScreen.soundOn;
                MusicScreen.pushDevice(MusicScreen.deviceId);
                MusicScreen.deviceValue = MusicScreen.getDeviceValue(MusicScreen.deviceId);
            } else if (choice == 1) {
                MusicScreen.vibrateEnabled = !MusicScreen.vibrateEnabled;
                MusicScreen.vibrate();
            }
        } else if (event == 2) {
            drawMenu(MusicScreen.strings[STR_HEADERS + 3], STR_SETTINGS, 2);
            boolean[] on = {MusicScreen.soundOn, MusicScreen.vibrateEnabled};
            Graphics g = MusicScreen.graphics;
            for (int i = 0; i < 2; i++) {
                MusicScreen.bitmaps[0].drawTextBox(g, MusicScreen.strings[on[i] ? STR_SETTINGS + 2 : STR_SETTINGS + 3],
                        220, 60 + i * 44, 10);
                g.setColor(on[i] ? 65280 : 0);
                g.fillRect(206, 55 + i * 44, 10, 10);
            }
        }
    }

    /** Screen 13: the profile: greeting and date on top, entries for the name and the birth date. */
    static void handleScreen13(int event) {
        if (event == 0) {
            MusicScreen.readClock();
            startMenu(2, 0, new int[]{140, 55});
        } else if (event == 1) {
            int choice = updateChoice(5);
            if (choice >= 0) {
                go(targets[choice], false);
            }
        } else if (event == 2) {
            drawMenu(MusicScreen.getTimeText(), STR_PROFILE + 1, 2);
            MusicScreen.bitmaps[0].drawTextBox(MusicScreen.graphics, MusicScreen.dateText, 120, 250, 3);
        }
    }

    /**
     * Screen 140: the six-letter name typed on the keypad (multi-tap, left deletes). A confirm stores
     * it; the first name also stores the day the profile began. Then the greeting.
     */
    static void handleScreen140(int event) {
        if (event == 0) {
            inMenu = false;
            MusicScreen.inputText = MusicScreen.readString(7);
            MusicScreen.resetInput();
            MusicScreen.setAnchor(-1, -1);
        } else if (event == 1) {
            if ((MusicScreen.keyBits & 0x42000) != 0 && MusicScreen.inputNext.length() > 0) {
                MusicScreen.writeString(7, MusicScreen.inputNext);
                if (MusicScreen.getByte(641) == 0) {
                    MusicScreen.setByte(641, 1);
                    MusicScreen.setInt(774, (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24);
                }
                go(14, false);
                return;
            }
            MusicScreen.pollKeys();
        } else if (event == 2) {
            Graphics g = MusicScreen.graphics;
            MusicScreen.drawMessage(g, MusicScreen.strings[STR_NAME]);
            MusicScreen.drawPanelMini(120, 140, 0, true);
            MusicScreen.bitmaps[0].currentPalette = 6;
            MusicScreen.bitmaps[0].drawTextBox(g, MusicScreen.inputNext, 120, 150, 3);
            for (int i = 0; i < 6; i++) {
                g.setColor(i < MusicScreen.inputNext.length() ? 0 : 16777215);
                g.fillRect(66 + i * 18, 180, 12, 12);
            }
            MusicScreen.drawNotches();
        }
    }

    /**
     * Screen 55: the birth date, month, day and year, each typed with the digit keys; left and right
     * move between them, a confirm stores the date, the right soft key leaves it unchanged.
     */
    static void handleScreen55(int event) {
        int[] d;
        if (event == 0) {
            inMenu = false;
            MusicScreen.saveData = d = new int[11];
            putDigits(3, 2, MusicScreen.getByte(16));
            putDigits(5, 2, MusicScreen.getByte(17));
            putDigits(7, 4, MusicScreen.getShort(14));
            MusicScreen.normalizeDate(4);
            MusicScreen.setChoice(0);
            MusicScreen.setAnchor(-2, -1);
        } else if (event == 1) {
            d = MusicScreen.saveData;
            int field = d[0];
            if (backKey()) {
                go(13, false);
            } else if ((MusicScreen.keyBits & 0x42000) != 0) {
                MusicScreen.normalizeDate(4);
                MusicScreen.setShort(14, d[7] * 1000 + d[8] * 100 + d[9] * 10 + d[10]);
                MusicScreen.setByte(16, d[3] * 10 + d[4]);
                MusicScreen.setByte(17, d[5] * 10 + d[6]);
                go(13, false);
            } else if ((MusicScreen.keyBits & 0x18000) != 0) {
                MusicScreen.normalizeDate(4);
                d[0] = (field + ((MusicScreen.keyBits & 0x8000) != 0 ? 2 : 1)) % 3;
                MusicScreen.setChoice(0);
            } else {
                int value = MusicScreen.pickDigit(DATE_LIMIT[field]);
                if (value >= 0) {
                    putDigits(DATE_START[field], DATE_DIGITS[field], value);
                    if (field < 2) {
                        MusicScreen.normalizeDate(field * 2);
                    }
                }
            }
        } else if (event == 2) {
            d = MusicScreen.saveData;
            Graphics g = MusicScreen.graphics;
            MusicScreen.drawMessage(g, MusicScreen.strings[STR_DATE]);
            int x = 30;
            for (int f = 0; f < 3; f++) {
                int w = DATE_DIGITS[f] * 14 + 8;
                g.setColor(f == d[0] ? 16776960 : 16777215);
                g.fillRect(x, 140, w, 30);
                for (int i = 0; i < DATE_DIGITS[f]; i++) {
                    MusicScreen.bitmaps[0].drawNumber(g, d[DATE_START[f] + i], x + 11 + i * 14, 155, 3);
                }
                x += w + 16;
            }
            MusicScreen.drawNotches();
        }
    }

    /** Writes value as count decimal digits into saveData from index start. */
    private static void putDigits(int start, int count, int value) {
        for (int i = start + count - 1; i >= start; i--) {
            MusicScreen.saveData[i] = value % 10;
            value /= 10;
        }
    }

    /** Screen 40: the pause screen in front of a game: go on, or leave the game. */
    static void handleScreen40(int event) {
        if (event == 0) {
            startMenu(2, 0, null);
        } else if (event == 1) {
            if (backKey()) {
                MusicScreen.advanceScreen();
                return;
            }
            int choice = updateChoice(-1);
            if (choice >= 0) {
                pendingReturn = choice == 1;
                MusicScreen.advanceScreen();
            }
        } else if (event == 2) {
            drawMenu(MusicScreen.strings[STR_HEADERS + 6], STR_PAUSE, 2);
        }
    }

    /** Screen 41: the quit question in front of the main menu; yes ends the program. */
    static void handleScreen41(int event) {
        if (event == 0) {
            startMenu(2, 1, null);
        } else if (event == 1) {
            if (backKey()) {
                MusicScreen.advanceScreen();
                return;
            }
            int choice = updateChoice(-1);
            if (choice == 0) {
                // The menu behind this screen is dropped, so the end screen runs next.
                MusicScreen.truncateQueue();
                go(1000, false);
            } else if (choice == 1) {
                MusicScreen.advanceScreen();
            }
        } else if (event == 2) {
            drawMenu(MusicScreen.strings[STR_QUIT + 2], STR_QUIT, 2);
        }
    }

    /** Screen 1000: ends the run loop, which stops the players and destroys the MIDlet. */
    static void handleScreen1000(int event) {
        if (event == 0) {
            MusicScreen.pauseFlags &= ~1;
        }
    }

    // No screen of the program queues the ids below; dispatchScreen still names them.

    static void handleScreen44(int event) {
    }

    static void handleScreen65(int event) {
    }

    static void handleScreen100(int event) {
    }

    static void handleScreen101(int event) {
    }

    static void handleScreen105(int event) {
    }

    static void handleScreen141(int event) {
    }
}
