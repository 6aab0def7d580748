package app.music;

import javax.microedition.lcdui.Graphics;

/**
 * The fifteen game screens 15 to 29 (five groups of three) and the box drawBonus draws on. What
 * each game asks is not in the program's files, so all of them play one puzzle built from
 * MusicScreen's helpers: the explanation panel, the lock countdown, then questions until the time
 * limit or ROUNDS answers: a number of squares is shown and the answer is the panel at that
 * position, chosen with up and down and confirmed with fire or '5'. Each answer is scored by
 * onRoundTick; the end shows the score box and the answer time, stores the figures of the way to
 * play through finishRound, opens the next game of the group and goes on to the question of
 * screen 10.
 */
final class ColorBar {

    static final int ROUNDS = 10;
    static final int TIME_LIMIT = 60;
    static final int ANSWERS = 4;

    static final int EXPLAIN = 0;
    static final int COUNTDOWN = 1;
    static final int ASK = 2;
    static final int FEEDBACK = 3;
    static final int RESULT = 4;

    static int phase;
    /** True from a game's start to its end, so the start event after the pause screen resumes it. */
    static boolean running;
    /** Index of the right answer, 0 to ANSWERS - 1. */
    static int target;
    static boolean lastWon;
    static int answered;

    /**
     * A box of color rgb at the top fading to shade percent of it at the bottom.
     */
    static void drawBar(Graphics g, int rgb, int x, int y, int w, int h, int shade) {
        for (int row = 0; row < h; row++) {
            int scale = 100 - (100 - shade) * row / h;
            g.setColor((rgb >> 16 & 0xff) * scale / 100, (rgb >> 8 & 0xff) * scale / 100, (rgb & 0xff) * scale / 100);
            g.fillRect(x, y + row, w, 1);
        }
    }

    static void handleGame15(int event) {
        play(event);
    }

    static void handleGame16(int event) {
        play(event);
    }

    static void handleGame17(int event) {
        play(event);
    }

    static void handleGame18(int event) {
        play(event);
    }

    static void handleGame19(int event) {
        play(event);
    }

    static void handleGame20(int event) {
        play(event);
    }

    static void handleGame21(int event) {
        play(event);
    }

    static void handleGame22(int event) {
        play(event);
    }

    static void handleGame23(int event) {
        play(event);
    }

    static void handleGame24(int event) {
        play(event);
    }

    static void handleGame25(int event) {
        play(event);
    }

    static void handleGame26(int event) {
        play(event);
    }

    static void handleGame27(int event) {
        play(event);
    }

    static void handleGame28(int event) {
        play(event);
    }

    static void handleGame29(int event) {
        play(event);
    }

    static void play(int event) {
        if (event == 0) {
            start();
        } else if (event == 1) {
            update();
        } else if (event == 2) {
            draw();
        } else if (event == 3) {
            running = false;
        }
    }

    private static void start() {
        ScreenController.inMenu = false;
        if (running) {
            // Back from the pause screen: leaving there ends the game without a score.
            if (ScreenController.pendingReturn) {
                ScreenController.pendingReturn = false;
                ScreenController.go(7, true);
            }
            MusicScreen.setAnchor(-5, -1);
            return;
        }
        running = true;
        MusicScreen.keyEvents = 0;
        MusicScreen.startRound();
        ScreenController.setBackground(MusicScreen.modeIndex);
        MusicScreen.setTimer(1, TIME_LIMIT);
        MusicScreen.setAnchor(-5, -1);
        MusicScreen.hoverFrames = 0;
        answered = 0;
        phase = EXPLAIN;
    }

    private static void update() {
        if (MusicScreen.keyBits != 0) {
            MusicScreen.keyEvents++;
        }
        switch (phase) {
            case EXPLAIN:
                if (MusicScreen.updateMenu()) {
                    phase = COUNTDOWN;
                }
                break;
            case COUNTDOWN:
                if (MusicScreen.tickLock()) {
                    ask();
                }
                break;
            case ASK:
                MusicScreen.updateRollTimer();
                if (MusicScreen.tickTimer(true)) {
                    end();
                    break;
                }
                MusicScreen.updateSelect(1, ANSWERS);
                if ((MusicScreen.keyBits & 0x40020) != 0) {
                    lastWon = MusicScreen.isSelected(target);
                    answered++;
                    phase = FEEDBACK;
                }
                break;
            case FEEDBACK:
                MusicScreen.updateRollTimer();
                if (MusicScreen.tickTimer(false)) {
                    end();
                } else if (MusicScreen.tickCountdown()) {
                    if (answered >= ROUNDS) {
                        end();
                    } else {
                        ask();
                    }
                }
                break;
            case RESULT:
                if (MusicScreen.keyBits != 0) {
                    ScreenController.go(10, false);
                }
                break;
            default:
                break;
        }
    }

    /** A new question with its answer clock running. */
    static void ask() {
        target = MusicScreen.randomRange(0, ANSWERS - 1);
        MusicScreen.selectIndex = -1;
        MusicScreen.rollTimer = 0;
        phase = ASK;
    }

    /** Stores the round (training's saved difficulty included) and opens the next game of the group. */
    static void end() {
        MusicScreen.finishRound();
        if (MusicScreen.gameMode == 0) {
            // startRound takes training's saved difficulty from the row save byte 535 chooses, never
            // from row 0, which finishRound writes: row 0 is handed on as row 1.
            System.arraycopy(MusicScreen.saveBytes, 481, MusicScreen.saveBytes, 487, 6);
            MusicScreen.setByte(535, 1);
        }
        if (MusicScreen.subIndex < 2) {
            MusicScreen.markPlayed(MusicScreen.modeIndex, MusicScreen.subIndex + 1);
        }
        MusicScreen.setTimer(0, TIME_LIMIT);
        MusicScreen.animFrame = 0;
        MusicScreen.animLoops = 2;
        phase = RESULT;
    }

    private static void draw() {
        Graphics g = MusicScreen.graphics;
        if (phase == EXPLAIN) {
            MusicScreen.drawScreen();
            return;
        }
        MusicScreen.drawMessage(g, MusicScreen.strings[MusicScreen.modeIndex * 3 + MusicScreen.subIndex]);
        MusicScreen.scenes[5].drawGlyphParts(g, 0, 120, 160, 0, 0, 0);
        MusicScreen.drawCounter();
        MusicScreen.drawDifficulty();
        if (phase == COUNTDOWN) {
            MusicScreen.drawSprite(MusicScreen.scenes[0], MusicScreen.lockStage, 120, 160, 0, 0, 0);
            g.setColor(16777215);
            for (int i = MusicScreen.lockStage; i < 4; i++) {
                g.fillRect(60 + i * 36, 150, 20, 20);
            }
        } else if (phase == ASK || phase == FEEDBACK) {
            g.setColor(16777215);
            for (int i = 0; i <= target; i++) {
                g.fillRect(120 - (target + 1) * 12 + i * 24, 60, 16, 16);
            }
            for (int i = 0; i < ANSWERS; i++) {
                int y = 110 + i * 44;
                if (i == MusicScreen.selectIndex) {
                    MusicScreen.drawRange(y - 4, 28);
                }
                MusicScreen.drawPanelMini(120, y, 0, i == MusicScreen.selectIndex);
                MusicScreen.bitmaps[0].drawNumber(g, i + 1, 120, y + 10, 3);
            }
            if (phase == FEEDBACK) {
                MusicScreen.drawTimer(lastWon);
            }
        } else if (phase == RESULT) {
            int total = MusicScreen.winCount + MusicScreen.lossCount;
            MusicScreen.drawScoreBox(120, 70, total == 0 ? 0 : MusicScreen.winCount * 100 / total, true);
            MusicScreen.drawResult(MusicScreen.tickDelta == 0 ? 0 : MusicScreen.timeDelta / MusicScreen.tickDelta);
            MusicScreen.drawBlink(MusicScreen.bitmaps[0], 120, 291, 3);
        }
    }
}
