/*
 * Drives each game screen through the Phone helpers. play walks from the main menu to a game's
 * question phase, answer moves the selection to the right answer or to the one after it and waits
 * out the feedback, and timeOut runs frames until the result phase. The tests then check counters,
 * difficulty and bank in MusicScreen and figures in the save record, read through getByte,
 * getShort and getInt at fixed offsets. Boot runs once per JVM and state carries over between
 * tests, so a test first writes the save offsets it asserts on.
 */
package app.music;

import static app.music.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The game screens 15 to 29 (ColorBar), their scoring through MusicScreen, and the question after them. */
public class GameTest {

    /**
     * boot returns at once once a screen exists, so only the first test in the JVM pays for
     * starting MicroEmulator.
     */
    @Before
    public void start() throws Exception {
        boot();
    }

    /** From the main menu: group, game and way to play, then past the explanation and the countdown. */
    static void play(int group, int game, int way) throws Exception {
        MusicScreen.setInt(541, 0x7fff);
        menu();
        // Opens the group menu. The DOWN count that follows wraps over five groups: with selected
        // 3 and group 1 it is (1 - 3 + 5) % 5 = 3 presses, 3 to 4 to 0 to 1.
        key(FIRE);
        // The group menu starts at the group chosen last.
        keys(DOWN, (group - MusicScreen.selected + 5) % 5);
        key(FIRE);
        keys(DOWN, game);
        key(FIRE);
        keys(DOWN, way);
        key(FIRE);
        // Three games per group, so the game screen is 15 + group * 3 + game: group 2, game 1
        // gives 22, and groups 0 to 4 cover 15 to 29.
        until(15 + group * 3 + game, 200);
        assertEquals(ColorBar.EXPLAIN, ColorBar.phase);
        key(FIRE);
        assertEquals(ColorBar.COUNTDOWN, ColorBar.phase);
        // At most 200 frames of 30 ms, about 6 s, for the countdown to reach the question.
        for (int i = 0; i < 200 && ColorBar.phase != ColorBar.ASK; i++) {
            frames(1);
        }
        assertEquals(ColorBar.ASK, ColorBar.phase);
        assertEquals(0, MusicScreen.lockStage);
    }

    static void answer(boolean right) throws Exception {
        frames(1);
        // A wrong answer is the index after the target, wrapping to 0 when the target is ANSWERS -
        // 1.
        int want = right ? ColorBar.target : (ColorBar.target + 1) % ColorBar.ANSWERS;
        // Each key moves one step toward want and runs ten frames; the loop has no frame limit.
        while (MusicScreen.selectIndex != want) {
            key(MusicScreen.selectIndex < want ? DOWN : UP);
        }
        key(FIRE);
        while (ColorBar.phase == ColorBar.FEEDBACK) {
            frames(1);
        }
    }

    /** Runs the game's clock out. */
    static void timeOut() throws Exception {
        // The cap of 2500 frames is 75 s of game clock at 30 ms a frame.
        for (int i = 0; i < 2500 && ColorBar.phase != ColorBar.RESULT; i++) {
            frames(1);
        }
        assertEquals(ColorBar.RESULT, ColorBar.phase);
    }

    @Test
    public void trainingGamePlayedToItsEndMovesScoreDifficultyAndStatistics() throws Exception {
        // These offsets start at 0 so the figures written at the game's end are exactly the
        // asserted ones.
        MusicScreen.setByte(482, 0);
        MusicScreen.setByte(535, 0);
        MusicScreen.setInt(648, 0);
        MusicScreen.setByte(584, 0);
        play(1, 0, 0);
        assertEquals(1, MusicScreen.modeIndex);
        // Each right answer adds 100 to bankTotal, so ten of them give the 1000 asserted below.
        for (int i = 0; i < ColorBar.ROUNDS; i++) {
            answer(true);
        }
        assertEquals(ColorBar.RESULT, ColorBar.phase);
        assertEquals(10, MusicScreen.winCount);
        assertEquals(10, MusicScreen.streak);
        assertEquals(10, MusicScreen.difficultyLevel);
        assertEquals(1000, MusicScreen.bankTotal);
        // finishRound: (1000 - 200) * 75 / 100 = 600 gives 6 more saved training difficulty.
        assertEquals(6, MusicScreen.getByte(482));
        assertEquals(60, MusicScreen.getInt(648));
        // Kept so the test can show the explanation screen leaves this byte unchanged.
        int prompt = MusicScreen.getByte(647);
        // A press held 300 ms on the result stops at screen 10.
        screen.keyPressed(FIRE);
        frames(10);
        screen.keyReleased(FIRE);
        frames(1);
        assertEquals(10, head());
        // Training in groups 0 to 2 draws only the explanation there: no question, a key plays again.
        assertEquals(4, MusicScreen.screenMode);
        assertEquals(prompt, MusicScreen.getByte(647));
        // scoreBase, reread from the save, equals the 60 written at offset 648.
        MusicScreen.loadStats();
        assertEquals(60, MusicScreen.scoreBase);
        // A key plays again, from the difficulty the game saved.
        key(FIRE);
        // Screen 18 is group 1, game 0 again.
        assertEquals(18, head());
        assertEquals(6, MusicScreen.difficultyLevel);
    }

    @Test
    public void everyGameCanBeChosenAndAnswered() throws Exception {
        for (int screen = 15; screen <= 29; screen++) {
            int group = ScreenController.stageGroup(screen);
            // The game index inside the group is screen - 15 - group * 3; winCount restarts at
            // each game, so it is 1 after one right answer.
            play(group, screen - 15 - group * 3, 1);
            assertEquals(screen, head());
            answer(true);
            assertEquals(1, MusicScreen.winCount);
        }
    }

    @Test
    public void lockedGamesAreSkippedUntilTheOneBeforeIsFinished() throws Exception {
        MusicScreen.resetSave(false);
        menu();
        key(FIRE);
        // Group 4; with a fresh save a DOWN in the game list stays on game 0, so games 1 and 2 are
        // skipped.
        keys(DOWN, (4 - MusicScreen.selected + 5) % 5);
        key(FIRE);
        key(DOWN);
        assertEquals(0, MusicScreen.selected);
        key(FIRE);
        key(FIRE);
        until(27, 200);
        key(FIRE);
        timeOut();
        MusicScreen.setByte(584, 1);
        key(FIRE);
        until(7, 200);
        // After game 0 has been played, DOWN reaches game 1, but a second DOWN stays there: game 2
        // is still skipped.
        key(DOWN);
        assertEquals(1, MusicScreen.selected);
        key(DOWN);
        assertEquals(1, MusicScreen.selected);
    }

    @Test
    public void rightWrongAndTimeOutAreScored() throws Exception {
        MusicScreen.setByte(585, 0);
        MusicScreen.setByte(535, 0);
        play(0, 0, 0);
        answer(true);
        assertEquals(1, MusicScreen.winCount);
        assertEquals(1, MusicScreen.streak);
        assertEquals(1, MusicScreen.difficultyLevel);
        assertEquals(100, MusicScreen.bankTotal);
        // A wrong answer clears the streak and takes back one difficulty step and 100 from the
        // bank; the second wrong answer shows both stop at 0.
        answer(false);
        assertEquals(1, MusicScreen.lossCount);
        assertEquals(0, MusicScreen.streak);
        assertEquals(0, MusicScreen.difficultyLevel);
        assertEquals(0, MusicScreen.bankTotal);
        answer(false);
        assertEquals(0, MusicScreen.difficultyLevel);
        assertEquals(0, MusicScreen.bankTotal);
        assertEquals(ColorBar.ASK, ColorBar.phase);
        // A key held from play into the result does not pass it.
        screen.keyPressed(DOWN);
        timeOut();
        frames(10);
        screen.keyReleased(DOWN);
        assertEquals(15, head());
        assertEquals(3, ColorBar.answered);
        // Training and fixed play count a game that ran out of time per group.
        assertEquals(1, MusicScreen.getByte(585));
    }

    @Test
    public void fixedAndTimedPlayKeepTheirOwnFigures() throws Exception {
        // Int slots 4 bytes apart: game index 7 is group 2, game 1 (screen 22), and the group slot
        // is index 2.
        int item = MusicScreen.getInt(666 + 4 * 7);
        int group = MusicScreen.getInt(746 + 4 * 2);
        play(2, 1, 2);
        // Way 2 starts at difficulty 33, and a wrong answer leaves it there, unlike training,
        // which lowers it.
        assertEquals(33, MusicScreen.difficultyLevel);
        answer(false);
        assertEquals(33, MusicScreen.difficultyLevel);
        answer(true);
        assertEquals(34, MusicScreen.difficultyLevel);
        timeOut();
        assertEquals(item + 1, MusicScreen.getInt(666 + 4 * 7));
        assertEquals(group + 1, MusicScreen.getInt(746 + 4 * 2));

        // Group 3's byte at 578 + 3 sets the starting difficulty of the way-4 game; two right
        // answers write 52 back there and at 566, and the bank of 200 at 568.
        MusicScreen.setByte(578 + 3, 50);
        MusicScreen.setInt(568, 0);
        MusicScreen.setShort(566, 0);
        play(3, 2, 4);
        assertTrue(ScreenController.sessionActive);
        assertEquals(50, MusicScreen.difficultyLevel);
        answer(true);
        answer(true);
        timeOut();
        assertEquals(52, MusicScreen.getByte(578 + 3));
        assertEquals(52, MusicScreen.getShort(566));
        assertEquals(MusicScreen.bankTotal, MusicScreen.getInt(568));
        assertEquals(200, MusicScreen.bankTotal);
    }

    @Test
    public void pauseResumesTheGameOrLeavesIt() throws Exception {
        play(4, 0, 1);
        answer(true);
        // Soft-left opens pause screen 40; fire resumes screen 27 still in the question, with the
        // win kept.
        key(SOFT_LEFT);
        assertEquals(40, head());
        key(FIRE);
        assertEquals(27, head());
        assertEquals(ColorBar.ASK, ColorBar.phase);
        assertEquals(1, MusicScreen.winCount);

        key(UP);
        // Hiding and showing the screen again brings back pause screen 40 within two frames; down
        // and fire then leave the game for screen 7.
        screen.hideNotify();
        screen.showNotify();
        frames(2);
        assertEquals(40, head());
        key(DOWN);
        key(FIRE);
        until(7, 100);
        assertFalse(ColorBar.running);
    }

    @Test
    public void questionAfterAGameCyclesItsPromptsAndShowsItsAnswerAfterTheNextGame() throws Exception {
        MusicScreen.setByte(584, 0);
        // Set to 49, the byte reads 0 after the game while promptId is 369.
        MusicScreen.setByte(647, 49);
        play(0, 1, 1);
        timeOut();
        key(FIRE);
        assertEquals(10, head());
        assertEquals(369, MusicScreen.promptId);
        assertEquals(0, MusicScreen.getByte(647));
        assertEquals(0, MusicScreen.screenMode);
        // Up lights the upper answer, down the lower one.
        key(UP);
        assertTrue(MusicScreen.flagAlt);
        key(DOWN);
        assertFalse(MusicScreen.flagAlt);
        key(UP);
        key(SOFT_LEFT);
        assertEquals(1, MusicScreen.screenMode);
        key(FIRE);
        assertEquals(4, MusicScreen.screenMode);
        key(FIRE);
        // Screen 16 is group 0, game 1, played again from its explanation.
        assertEquals(16, head());
        assertEquals(ColorBar.EXPLAIN, ColorBar.phase);

        // The game played again ends in the same question; select shows the outcome of the answer.
        key(FIRE);
        timeOut();
        key(FIRE);
        assertEquals(10, head());
        assertEquals(2, MusicScreen.screenMode);
        assertEquals(369, MusicScreen.promptId);
        assertEquals(0, MusicScreen.getByte(647));
        key(FIRE);
        assertEquals(3, MusicScreen.screenMode);
        // flagValue reads true, the upper answer having been lit when soft-left was pressed in the
        // first round.
        assertTrue(MusicScreen.flagValue);
        key(FIRE);
        until(7, 100);
    }
}
