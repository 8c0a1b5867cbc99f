import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Job 5: the shop between levels, as the level page's play reaches it with a career score. */
public class ShopTest {

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    /** From the main menu with level 2 open, this much money and a career score: the shop. */
    private void openTheShopWith(int money) {
        game = Play.openLevel(2);
        Play.setOption(5, money);
        Play.setOption(9, 100);
        // The welcome needs FIRE to move on, so the loop below keeps pressing until the shop
        // shows.
        game.press(GameHost.FIRE);                       // play: the shop's welcome comes first
        Play.until(game, "the shop", () -> {
            // Press only during the welcome: a FIRE in the shop itself would start a purchase of
            // the item under the cursor.
            if (Play.phase() == 11) {
                game.press(GameHost.FIRE);
            }
            return Play.phase() == 10;
        });
    }

    @Test
    public void aPurchaseTakesTheMoneyIsKeptAndActsInTheNextLevel() {
        openTheShopWith(700);
        Play.moveTo(game, 0, 8);                         // the charm, 250
        game.press(GameHost.FIRE);
        // The question ignores keys for its first 500 ms of phase time, so the yes must wait.
        GameHost.waitFor("the question to buy", () -> Play.phase() == 12 && MainCanvas.phaseTime >= 500);
        game.press(GameHost.FIRE);                       // yes
        GameHost.waitFor("the purchase", () -> MainCanvas.options[14] == 1);
        // 700 - 250 for the charm = 450.
        assertEquals(450, Play.option(5));
        game.press(GameHost.SOFT_RIGHT);                 // done: the level starts
        Play.until(game, "the level", () -> Play.phase() == 5 && MainCanvas.levelStatus == 2);
        assertEquals(1, MainCanvas.charmCharges);        // the level has the charm's charge

        // The restart reloads what was saved, so the owned charm and the lower money must both
        // survive it.
        game = game.restart();
        assertEquals(1, MainCanvas.options[14]);          // kept in ropt
        assertEquals(450, Play.option(5));
    }

    @Test
    public void aPurchaseIsRefusedWithoutTheMoney() {
        // One short of the 500 the shoes cost, so FIRE is refused.
        openTheShopWith(499);                            // the cursor starts on the shoes, 500
        game.press(GameHost.FIRE);
        GameHost.waitFor("the refusal", () -> Play.phase() == 13);
        assertEquals(0, MainCanvas.options[13]);
        assertEquals(499, Play.option(5));
        GameHost.waitFor("the refusal to take keys", () -> MainCanvas.phaseTime >= 500);
        game.press(GameHost.FIRE);
        GameHost.waitFor("the shop again", () -> Play.phase() == 10);
    }
}
