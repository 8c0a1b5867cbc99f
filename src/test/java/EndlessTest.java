/*
 * Checks endless mode's end in the high-score table. Each test starts endless mode from a fresh
 * start and writes the score into earnedScore. It then waits up to three minutes for a customer to
 * walk out, which ends the round on the results screen (phase 16). The table is then checked in
 * the game's fields and in record 1 of store "4200", read as ten big-endian ints. A score of 5500
 * takes row 5 and asks for a name, while 1000 ties the last row and asks for none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

/** Job 9: endless mode, ending in the high-score table (record 4200). */
public class EndlessTest {

    /**
     * The row of endless mode in the root menu, next to play.
     */
    private static final int ENDLESS = 1;

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    /** Starts endless mode from the main menu and lets it end (a customer walks out) with this score. */
    private void playEndlessScoring(int score) {
        game = GameHost.fresh();
        game.select(ENDLESS);
        // The score is written only once the level runs, with levelStatus at 2 or more.
        Play.until(game, "endless mode", () -> Play.phase() == 5 && MainCanvas.endlessMode && MainCanvas.levelStatus >= 2);
        MainCanvas.earnedScore = score;
        GameHost.waitFor("a customer to walk out", () -> Play.phase() == 16, 180000);
        // The results ignore keys for their first 500 ms.
        GameHost.waitFor("the results to take keys", () -> MainCanvas.phaseTime >= 500);
        game.press(GameHost.FIRE);
    }

    private static int[] savedScores() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHost.readRecord("4200")));
        int[] scores = new int[10];
        for (int i = 0; i < 10; i++) {
            scores[i] = in.readInt();
        }
        return scores;
    }

    @Test
    public void aPlaceInTheTableAsksForANameAndKeepsIt() throws Exception {
        playEndlessScoring(5500);
        GameHost.waitFor("the name entry", () -> MainCanvas.inNameEntry);
        // Multi-tap: '2' twice gives B, RIGHT moves on to the next letter, and '6' three times
        // gives O.
        game.press('2', 2);                              // B
        game.press(GameHost.RIGHT);
        game.press('2');                                 // A
        game.press(GameHost.SOFT_RIGHT);                 // deleted
        game.press('6', 3);                              // O
        game.press(GameHost.FIRE);                       // done
        GameHost.waitFor("the table", () -> !MainCanvas.inNameEntry && Play.phase() == 19);
        // The A was deleted, so the name kept is "BO", on the row the score took.
        assertEquals("BO", MainCanvas.scoreNames[5]);
        int[] scores = savedScores();
        assertEquals(5500, scores[5]);
        assertEquals(5000, scores[6]);                   // the rows below move down
        // Inserting 5500 pushes the old last row (1000, as the next test reads it) out, and 2000
        // from row 8 becomes row 9.
        assertEquals(2000, scores[9]);
        GameHost.waitFor("the table to take keys", () -> MainCanvas.phaseTime >= 500);
        game.press(GameHost.FIRE);
        GameHost.waitFor("the main menu", () -> !MainCanvas.inGame && MainCanvas.menuDepth == 0);
    }

    @Test
    public void aScoreTooLowForTheTableAsksNoName() throws Exception {
        playEndlessScoring(1000);                        // equal to the last row: no place
        GameHost.waitFor("the table", () -> Play.phase() == 19);
        // Gives a name entry time to open, so that the check below would see it.
        GameHost.pause(500);
        assertFalse(MainCanvas.inNameEntry);
        // The last row still holds 1000, so the table is unchanged.
        assertEquals(1000, savedScores()[9]);
    }
}
