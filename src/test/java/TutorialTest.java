/*
 * Drives the tutorial from the help menu to its last step by answering text pages, style dialogs
 * and the player's steps in a polling loop, and separately skips it from the pause menu on a fresh
 * game's first level; both check that option 25 ends at 1, and the host is stopped after each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 8: the tutorial, from its menu item to its end, and skipped. */
public class TutorialTest {

    /**
     * Main-menu index handed to select to open the help menu.
     */
    private static final int HELP = 2;

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    private void startTheTutorial() {
        game = GameHost.fresh();
        game.select(HELP);
        GameHost.waitFor("the help menu", () -> MainCanvas.menuDepth == 1);
        game.press(GameHost.FIRE);                       // tutorial
        Play.until(game, "the tutorial", () -> MainCanvas.inTutorial && Play.phase() == 5);
    }

    /** One step of the player's part: the cell the step points at, or the service it waits for. */
    private void act() {
        int step = MainCanvas.stepId;
        // While input is locked, no key is pressed, so the poll waits for the tutorial to unlock.
        if (MainCanvas.inputLocked) {
            return;
        }
        if (step == 5) {
            // Slot 9 of the step's target is a record index, and the cursor moves to the cell held
            // in fields 3 and 2 of that record.
            int record = Play.slot(MainCanvas.stepTarget, 9);
            Play.moveTo(game, Play.record(record, 3), Play.record(record, 2));
        } else if (step == 9) {
            Play.moveTo(game, Play.record(MainCanvas.selectedId, 3), Play.record(MainCanvas.selectedId, 2));
        } else if (!MainCanvas.fireLocked) {
            Play.serve(game);
        }
    }

    @Test
    public void theTutorialRunsToItsEnd() {
        startTheTutorial();
        // A three-minute deadline ends the loop even if the tutorial stalls, so the assertion on
        // the step fails instead of the test hanging.
        long end = System.currentTimeMillis() + 180000;
        while (MainCanvas.inTutorial && System.currentTimeMillis() < end) {
            if (Play.phase() == 7 && MainCanvas.phaseTime >= 500) {
                game.press(GameHost.FIRE);               // the step's text read
            } else if (Play.phase() == 8 && MainCanvas.phaseTime >= 800) {
                int option = MainCanvas.selectedOption;  // a style the customer likes, then select
                // The range check keeps the array read inside six options; option 2 with outcome 1
                // and no prompt gives FIRE, anything else moves RIGHT to the next style.
                boolean liked = option >= 0 && option < 6 && MainCanvas.optionOutcomes[option] > 0;
                game.press(liked && !MainCanvas.promptShown ? GameHost.FIRE : GameHost.RIGHT);
            } else if (Play.phase() == 5) {
                act();
            }
            GameHost.pause(100);
        }
        assertEquals("the last step", 32, MainCanvas.stepId);
        GameHost.waitFor("the main menu", () -> !MainCanvas.inGame && MainCanvas.menuDepth == 0);
        assertEquals(1, MainCanvas.options[25]);          // done
    }

    @Test
    public void skipTutorialOnTheFirstGameEndsItAndStartsTheLevel() {
        game = GameHost.fresh();
        game.press(GameHost.FIRE);                       // play: the welcome, then level 1's page
        Play.until(game, "the level page", () -> {
            // The welcome in phase 1 is confirmed only once it has lasted 500 ms, until phase 0
            // appears.
            if (Play.phase() == 1 && MainCanvas.phaseTime >= 500) {
                game.press(GameHost.FIRE);
            }
            return Play.phase() == 0;
        });
        game.press(GameHost.FIRE);
        GameHost.waitFor("the tutorial", () -> MainCanvas.inTutorial);
        game.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the pause menu", () -> !MainCanvas.inGame);
        // select(2) below only skips the tutorial if item 26 sits at index 2.
        assertEquals(26, MainCanvas.visibleItems[2]);    // skip tutorial
        game.select(2);
        GameHost.waitFor("level 1 without the tutorial", () -> MainCanvas.inGame && Play.phase() == 5
                && !MainCanvas.inTutorial);
        assertEquals(1, MainCanvas.options[25]);          // done
        assertEquals(1, MainCanvas.options[4]);
    }
}
