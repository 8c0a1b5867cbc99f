/*
 * Plays level 3, serving customers until a styling service opens the style dialog, then picks the
 * next style and checks that the customer's slot 20 grows by the service's pay adjusted by that
 * style's outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 4: the style-choice dialog that a styling service opens (level 3 orders them). */
public class StyleTest {

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void aStyleChosenSetsTheServicesPay() {
        game = Play.openLevel(3);
        game.press(GameHost.FIRE);
        // Serves customers until one's styling service opens the dialog.
        Play.until(game, "a style dialog", () -> {
            if (Play.phase() != 8) {
                Play.serve(game);
            }
            return Play.phase() == 8;
        });
        int customer = MainCanvas.dialogEntity;
        // Slot 20 is read before the choice, so the later difference holds only what this service
        // added.
        int pay = Play.slot(customer, 20);
        GameHost.waitFor("the options", () -> MainCanvas.phaseTime >= 800);
        game.press(GameHost.RIGHT);                      // the next style
        // FIRE below is meant to pick the style, so no prompt may be showing after the move.
        assertTrue(!MainCanvas.promptShown);
        int outcome = MainCanvas.optionOutcomes[MainCanvas.selectedOption];
        game.press(GameHost.FIRE);
        GameHost.waitFor("the result", () -> Play.phase() == 9);
        Play.until(game, "the result to close", () -> Play.phase() == 5);
        Play.until(game, "the service to end", () -> Play.slot(customer, 20) != pay);
        // The pay is 45 plus 5 times the outcome's sign: an outcome of 3 gives 50, 0 gives 45 and
        // -2 gives 40.
        assertEquals(45 + 5 * Integer.signum(outcome), Play.slot(customer, 20) - pay);
    }
}
