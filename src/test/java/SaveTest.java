/*
 * Checks saving and pausing on level 2, played by serving customers until one pays and then paused
 * from the pause menu. Values are read from MainCanvas statics before an action and compared with
 * them after it. The actions are save and quit followed by continue after a restart, the private
 * buildSave and restoreSave round trip, and play time stopping while paused by the menu or by the
 * host. The saved game is read back from record 1 of store "sal".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 6 and 7: save and quit, continue; pause and resume. */
public class SaveTest {

    /**
     * Rows of the pause menu.
     */
    private static final int RESUME = 0, SAVE_AND_QUIT = 2;

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    /** Level 2 played until a customer has paid, then paused. */
    private void playLevelTwoAWhileAndPause() {
        game = Play.openLevel(2);
        game.press(GameHost.FIRE);
        // The condition serves at every poll, so customers are served while waiting; a score above
        // 0 means someone paid.
        Play.until(game, "a customer to pay", () -> {
            Play.serve(game);
            return score() > 0;
        });
        // A tip may still be open, so the wait returns to plain play before pausing.
        Play.until(game, "the level", () -> Play.phase() == 5);
        game.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the pause menu", () -> !MainCanvas.inGame);
        GameHost.pause(200);
    }

    private static int score() {
        return MainCanvas.earnedScore + MainCanvas.tipScore;
    }

    /**
     * Counts slots 2 to 31 whose type is 5 or more, the same test serve uses for customers.
     */
    private static int customers() {
        int count = 0;
        for (int slot = 2; slot <= 31; slot++) {
            count += Play.slot(slot, 0) >= 5 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void saveAndQuitThenContinueRestoresTheLevel() {
        playLevelTwoAWhileAndPause();
        int time = MainCanvas.levelElapsed, score = score(), customers = customers();
        int column = MainCanvas.cursorCol, row = MainCanvas.cursorRow;
        game.select(SAVE_AND_QUIT);
        GameHost.waitFor("the confirm", () -> MainCanvas.confirmActive);
        game.press(GameHost.FIRE);
        Play.until(game, "the level page", () -> Play.phase() == 0 && MainCanvas.inGame);
        assertNotNull(GameHost.readRecord("sal"));

        game = game.restart();
        // After the restart, item 18 (continue) is on the first row, where the plain fire below
        // selects it.
        assertEquals(18, MainCanvas.visibleItems[0]);    // continue is offered first
        game.press(GameHost.FIRE);
        GameHost.waitFor("the level again", () -> Play.phase() == 5 && MainCanvas.inGame);
        game.press(GameHost.SOFT_RIGHT);                 // pause at once to look at it
        GameHost.waitFor("the pause menu", () -> !MainCanvas.inGame);
        assertEquals(2, MainCanvas.options[4]);
        // Some ticks pass between continuing and the pause landing, so up to 1000 ms more is
        // allowed.
        assertTrue(MainCanvas.levelElapsed - time < 1000);
        assertEquals(score, score());
        assertEquals(customers, customers());
        assertEquals(column, MainCanvas.cursorCol);
        assertEquals(row, MainCanvas.cursorRow);
    }

    @Test
    public void aSavedGameReadsBackAsItWasWritten() {
        playLevelTwoAWhileAndPause();
        int time = MainCanvas.levelElapsed, score = score();
        for (int i = 0; i < 130; i++) {                  // effects in slots past 127 are kept too
            Play.call("addEffect", 3, 100, -1, 100000);
        }
        // dirtyFlag is set before each buildSave call.
        MainCanvas.dirtyFlag = true;
        Play.call("buildSave");
        byte[] written = GameHost.readRecord("sal");

        // Clearing the slots, unit records, effects, time and scores means only restoreSave can
        // bring back the checked values.
        Arrays.fill(MainCanvas.slots, 0);                // a level in another state
        Arrays.fill(MainCanvas.unitRecords, 0);
        Arrays.fill(MainCanvas.effectSlots, 0);
        MainCanvas.levelElapsed = MainCanvas.earnedScore = MainCanvas.tipScore = 0;
        MainCanvas.resumingSave = true;                 // as continue restores it
        assertEquals(true, Play.call("restoreSave"));
        assertEquals(time, MainCanvas.levelElapsed);
        assertEquals(score, score());

        MainCanvas.dirtyFlag = true;                     // written again, it is the same save
        Play.call("buildSave");
        byte[] again = GameHost.readRecord("sal");
        // If written[0] is 2, bytes 11 to 14 hold the phase time and are blanked in both records
        // before comparing.
        int ticks = 3 + 4 * written[0];                  // phaseTime restarts with the phase
        Arrays.fill(written, ticks, ticks + 4, (byte) 0);
        Arrays.fill(again, ticks, ticks + 4, (byte) 0);
        assertArrayEquals(written, again);
    }

    @Test
    public void pauseStopsPlayTimeAndResumeGoesOn() {
        playLevelTwoAWhileAndPause();
        int time = MainCanvas.levelElapsed;
        GameHost.pause(1000);
        // A second in the pause menu adds nothing to the play time.
        assertEquals(time, MainCanvas.levelElapsed);
        game.select(RESUME);
        GameHost.waitFor("play again", () -> MainCanvas.inGame && MainCanvas.levelElapsed > time);
        assertEquals(5, Play.phase());

        // pauseApp leaves play at once, as inGame reads false right after it.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();   // the host pauses: the same pause menu
        assertFalse(MainCanvas.inGame);
        int hiddenAt = MainCanvas.levelElapsed;
        GameHost.pause(1000);
        assertEquals(hiddenAt, MainCanvas.levelElapsed);
        MainCanvas.instance.showNotify();                // shown again
        GameHost.pause(300);
        // Being shown again does not resume play; resuming still needs the pause menu's first row.
        assertFalse(MainCanvas.inGame);                  // shown again in the pause menu
        game.select(RESUME);
        GameHost.waitFor("play again", () -> MainCanvas.inGame && MainCanvas.levelElapsed > hiddenAt);
    }
}
