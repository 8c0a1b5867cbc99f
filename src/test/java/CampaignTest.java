/*
 * Checks the campaign by driving the game through GameHost and Play. Level 1 is really played past
 * its tutorial to its results. Other levels are ended early by writing the score, served count and
 * elapsed time straight into MainCanvas, so a chosen score decides pass or miss. Each test starts
 * from fresh record stores, and the @After hook stops the MIDlet before the next test starts
 * another. The last three tests first hide the game with pauseApp and then call private MainCanvas
 * methods by reflection on the shared static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Job 3: level select, a level played to its results, unlocking, best scores. */
public class CampaignTest {

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    /**
     * The four-byte int option at offsets 5 to 8, which the tests compare with the scores earned.
     */
    private static int money() {
        return Play.option(5);
    }

    @Test
    public void playsLevelOneToItsResults() {
        game = GameHost.fresh();
        game.press(GameHost.FIRE);                       // play: the level page
        GameHost.waitFor("the welcome message", () -> Play.phase() == 1);
        // The welcome message ignores keys for its first 500 ms, so a plain press here could be
        // lost.
        game.pressWhenReady(GameHost.FIRE);
        GameHost.waitFor("the level page", () -> Play.phase() == 0);
        game.press(GameHost.FIRE);                       // level 1 starts with the tutorial
        GameHost.waitFor("the tutorial", () -> MainCanvas.inTutorial);
        game.press(GameHost.SOFT_RIGHT);                 // pause menu: skip tutorial
        GameHost.waitFor("the pause menu", () -> !MainCanvas.inGame);
        // Row 2 of the pause menu skips the tutorial, so the wait below needs phase 5 with
        // inTutorial cleared.
        game.select(2);
        GameHost.waitFor("level 1 to start", () -> Play.phase() == 5 && !MainCanvas.inTutorial);

        // Unlike the other tests, this serves real customers until phase 15 or 16, allowing up to
        // three minutes.
        Play.untilResults(game);
        // Phase 16 is the passed result; the next test gets 15 at 79 and 16 at 80 on level 2.
        assertEquals(16, Play.phase());
        assertTrue("customers paid", MainCanvas.servedCount > 0);
        int score = MainCanvas.earnedScore + MainCanvas.tipScore;
        assertTrue(score >= 40);
        // On a first pass the best score and the money both equal the whole score, since there was
        // nothing before.
        assertEquals(score, Play.best(1));
        assertEquals(score, money());

        Play.backToTheLevelPage(game);
        // Both options, set together by Play.openLevel, move on to 2 after the pass.
        assertEquals(2, MainCanvas.options[3]);           // level 2 open and current
        assertEquals(2, MainCanvas.options[4]);
    }

    @Test
    public void aLevelUnlocksTheNextAtItsPassScoreAndNotBelow() {
        game = Play.openLevel(2);                        // level 2 passes at 80
        // The score is written and levelElapsed is set to endTime, so the level ends at once with
        // exactly 79.
        Play.playLevelScoring(game, 79, 0);
        assertEquals(15, Play.phase());                  // missed
        assertEquals(0, MainCanvas.options[109]);
        assertEquals(0, Play.best(2));
        // Fire retries from the missed screen, which leads straight into the level, so
        // endLevelScoring is used instead of playLevelScoring.
        game.pressWhenReady(GameHost.FIRE);              // try again
        Play.endLevelScoring(game, 80, 0);
        assertEquals(16, Play.phase());
        Play.backToTheLevelPage(game);
        assertEquals(3, MainCanvas.options[3]);
        assertEquals(3, MainCanvas.options[4]);
        assertEquals(80, Play.best(2));
    }

    @Test
    public void aMissedLevelLeftUnlocksNothing() {
        game = Play.openLevel(2);
        Play.playLevelScoring(game, 10, 0);
        assertEquals(15, Play.phase());
        // backToTheLevelPage presses SOFT_RIGHT on phase 15.
        Play.backToTheLevelPage(game);                   // go on without retrying
        assertEquals(2, MainCanvas.options[3]);
        assertEquals(2, MainCanvas.options[4]);
        // A miss adds nothing to the money.
        assertEquals(0, money());
    }

    @Test
    public void theBestScoreIsKeptOnlyWhenBeaten() {
        game = Play.openLevel(2);
        Play.playLevelScoring(game, 100, 0);
        Play.backToTheLevelPage(game);
        assertEquals(100, Play.best(2));
        assertEquals(100, money());
        game.press(GameHost.LEFT);                       // back to level 2: replay
        assertEquals(2, MainCanvas.options[4]);
        // best(2) is now above 0, so playLevelScoring answers the replay question (phase 2) before
        // the level starts.
        Play.playLevelScoring(game, 90, 0);
        Play.backToTheLevelPage(game);
        assertEquals(100, Play.best(2));
        assertEquals(100, money());
        assertEquals(2, MainCanvas.options[4]);           // still on level 2
        // With 100 best, 90 changes nothing, while 130 adds 130 - 100 = 30 to the money of 100.
        Play.playLevelScoring(game, 130, 0);
        Play.backToTheLevelPage(game);
        assertEquals(130, Play.best(2));
        assertEquals(130, money());                      // money grows by the improvement
    }

    /** Level 2 started, then hidden by the host: the game thread draws and moves nothing. */
    private void hideInLevelTwo() {
        // Each test built on this starts fresh on level 2 and waits out any tips until phase 5.
        game = Play.openLevel(2);
        game.press(GameHost.FIRE);
        Play.until(game, "the level", () -> Play.phase() == 5);
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        // Gives the game thread time to take the pause before the test writes to the shared state.
        GameHost.pause(300);
    }

    /**
     * The view is drawn into an off-screen 128 by 128 image by pointing MainCanvas.graphics at it.
     * The image's ARGB pixels are returned so that two draws can be compared.
     */
    private static int[] drawTheBoard() {
        Image screen = Image.createImage(128, 128);
        MainCanvas.graphics = screen.getGraphics();
        MainCanvas.graphics.setColor(0);                 // black, as drawGame clears it
        MainCanvas.graphics.fillRect(0, 0, 128, 128);
        Play.call("drawBoard");
        int[] pixels = new int[128 * 128];
        screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
        return pixels;
    }

    @Test
    public void theMapsHeldDecorationIsDrawnWithTheOverlays() {
        hideInLevelTwo();
        int[] corners = MainCanvas.mapArt;
        int held = corners[11] - corners[4] + 1;         // the bottom row's blockers
        MainCanvas.viewOrigin[0] = 0;
        // Puts the view's top at mapRows * 10 - 70, near the map's bottom where the held
        // decoration lies.
        MainCanvas.viewOrigin[1] = MainCanvas.mapRows * 10 - 70;
        int[] withIt = drawTheBoard();
        for (int i = 0; i < MainCanvas.cells.length; i++) {
            // Bits 16 to 23 of a cell hold its decoration, so clearing those that equal held
            // removes only that one; the second draw must then differ.
            if ((MainCanvas.cells[i] >> 16 & 255) == held) {
                MainCanvas.cells[i] &= ~0xFF0000;
            }
        }
        assertFalse(Arrays.equals(withIt, drawTheBoard()));
    }

    @Test
    public void pathsEndOnTheirLastPointAndBlockersNearTheTopFitTheGrid() {
        hideInLevelTwo();
        short[] path = MainCanvas.pathPoints;
        // Each slot has 20 points of three shorts, 60 shorts, so slot 30 starts at 29 * 60 = 1740.
        int first = 29 * 60;                             // slot 30's 20 points, all in use
        for (int p = 0; p < 20; p++) {
            path[first + 3 * p] = (short) (10 * (p + 1));
            path[first + 3 * p + 1] = (short) p;
            path[first + 3 * p + 2] = 1;
        }
        path[first + 60] = 5;                            // slot 31's first point
        // 200 is the last point's first value, 10 * 20, so the point written into slot 31 is not
        // read as part of slot 30.
        assertEquals(200, Play.call("pathEndTime", 30));
        assertEquals(true, Play.call("stepAlongPath", 30, 500));
        // At time 500, past the end, field 4 holds the last point's 19 shifted by 14, plus 8192,
        // which is half of 1 << 14.
        assertEquals((19 << 14) + 8192, Play.slot(30, 4));

        int tall = 309 - MainCanvas.mapArt[4] + 1;   // blocks its row and five above
        // Cells are indexed row by row, so 2 + mapCols is column 2 of row 1; the decoration goes
        // into bits 16 to 23.
        MainCanvas.cells[2 + MainCanvas.mapCols] |= tall << 16;
        Play.call("buildBlockMask", false);
        assertEquals(true, Play.call("isBlocked", 3, 1));
        // Row -2 lies above the map; the blocker's reach upward from row 1 goes past row 0, and
        // the call must answer true there.
        assertEquals(true, Play.call("isBlocked", 3, -2));
    }

    @Test
    public void aUnitLevelEventAskingForMoreThanThereAreEnds() throws Exception {
        hideInLevelTwo();
        // The call runs on its own daemon thread so that a call that never returns fails the
        // assertion after five seconds instead of hanging the run.
        Thread event = new Thread(() -> Play.call("applyStationCounts", 7));   // seven of type 1
        event.setDaemon(true);
        event.start();
        event.join(5000);
        assertFalse(event.isAlive());
    }
}
