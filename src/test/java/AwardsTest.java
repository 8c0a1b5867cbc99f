import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 10: awards unlocked at a level's end and shown once; tips shown once. */
public class AwardsTest {

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    /** Plays level 2 from its page to the level page again, ending it with this many customers served. */
    private boolean playServing(int served) {
        Play.playLevelScoring(game, 100, served);
        return Play.backToTheLevelPage(game);
    }

    @Test
    public void anAwardIsUnlockedShownOnceAndListed() {
        game = Play.openLevel(2);
        assertTrue("the award popup", playServing(10));  // ten customers served: award 11
        assertTrue(MainCanvas.awardsEarned[10]);
        game.press(GameHost.LEFT);                       // level 2 again
        assertFalse("shown once only", playServing(10));

        game = game.restart();                           // extras, awards: listed as unlocked
        game.select(4);
        GameHost.waitFor("the extras", () -> MainCanvas.menuDepth == 1);
        game.select(1);
        GameHost.waitFor("the awards viewer", () -> MainCanvas.menuDepth == 2);
        assertTrue(MainCanvas.awardsEarned[10]);
        assertFalse(MainCanvas.awardsEarned[11]);
        game.press(GameHost.RIGHT);
        assertEquals(1, MainCanvas.cursorIndex);
    }

    @Test
    public void aTipIsShownOnceOnly() {
        game = Play.openLevel(2);
        MainCanvas.options[15] = 1;                       // a coffee machine owned: its tip
        game.press(GameHost.FIRE);
        GameHost.waitFor("the tip", () -> Play.phase() == 7);
        int shown = Play.option(17);
        assertTrue(shown != 0);
        Play.until(game, "the level", () -> Play.phase() == 5);
        game.press(GameHost.SOFT_RIGHT);                 // pause, back to the main menu
        GameHost.waitFor("the pause menu", () -> !MainCanvas.inGame);
        game.select(5);                                  // main menu, the last row
        GameHost.waitFor("the main menu", () -> MainCanvas.menuDepth == 0 && MainCanvas.visibleItems[0] != 9);
        GameHost.pause(200);
        game.select(MainCanvas.visibleItems[0] == 1 ? 0 : 1);   // play again (past continue): no tip
        GameHost.waitFor("the level page", () -> Play.phase() == 0);
        game.press(GameHost.FIRE);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            assertTrue("no tip again", Play.phase() != 7);
            GameHost.pause(20);
        }
        assertEquals(shown, Play.option(17));
    }
}
