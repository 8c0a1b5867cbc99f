import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 3: level select, a level played to its results, unlocking, best scores. */
public class CampaignTest {

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    private static int money() {
        return Play.option(5);
    }

    @Test
    public void playsLevelOneToItsResults() {
        game = GameHost.fresh();
        game.press(GameHost.FIRE);                       // play: the level page
        GameHost.waitFor("the welcome message", () -> Play.phase() == 1);
        game.pressWhenReady(GameHost.FIRE);
        GameHost.waitFor("the level page", () -> Play.phase() == 0);
        game.press(GameHost.FIRE);                       // level 1 starts with the tutorial
        GameHost.waitFor("the tutorial", () -> MainCanvas.blocked);
        game.press(GameHost.SOFT_RIGHT);                 // pause menu: skip tutorial
        GameHost.waitFor("the pause menu", () -> !MainCanvas.inGame);
        game.select(2);
        GameHost.waitFor("level 1 to start", () -> Play.phase() == 5 && !MainCanvas.blocked);

        Play.untilResults(game);
        assertEquals(16, Play.phase());
        assertTrue("customers paid", MainCanvas.clockTicks > 0);
        int score = MainCanvas.audioVolume + MainCanvas.baseB;
        assertTrue(score >= 40);
        assertEquals(score, Play.best(1));
        assertEquals(score, money());

        Play.backToTheLevelPage(game);
        assertEquals(2, MainCanvas.flags2[3]);           // level 2 open and current
        assertEquals(2, MainCanvas.flags2[4]);
    }

    @Test
    public void aLevelUnlocksTheNextAtItsPassScoreAndNotBelow() {
        game = Play.openLevel(2);                        // level 2 passes at 80
        Play.playLevelScoring(game, 79, 0);
        assertEquals(15, Play.phase());                  // missed
        assertEquals(0, MainCanvas.flags2[109]);
        assertEquals(0, Play.best(2));
        game.pressWhenReady(GameHost.FIRE);              // try again
        Play.endLevelScoring(game, 80, 0);
        assertEquals(16, Play.phase());
        Play.backToTheLevelPage(game);
        assertEquals(3, MainCanvas.flags2[3]);
        assertEquals(3, MainCanvas.flags2[4]);
        assertEquals(80, Play.best(2));
    }

    @Test
    public void aMissedLevelLeftUnlocksNothing() {
        game = Play.openLevel(2);
        Play.playLevelScoring(game, 10, 0);
        assertEquals(15, Play.phase());
        Play.backToTheLevelPage(game);                   // go on without retrying
        assertEquals(2, MainCanvas.flags2[3]);
        assertEquals(2, MainCanvas.flags2[4]);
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
        assertEquals(2, MainCanvas.flags2[4]);
        Play.playLevelScoring(game, 90, 0);
        Play.backToTheLevelPage(game);
        assertEquals(100, Play.best(2));
        assertEquals(100, money());
        assertEquals(2, MainCanvas.flags2[4]);           // still on level 2
        Play.playLevelScoring(game, 130, 0);
        Play.backToTheLevelPage(game);
        assertEquals(130, Play.best(2));
        assertEquals(130, money());                      // money grows by the improvement
    }
}
