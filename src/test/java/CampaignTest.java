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

    private static int best(int level) {
        return MainCanvas.highScores[(level - 1) * 2] + MainCanvas.highScores[(level - 1) * 2 + 1];
    }

    /** Plays the current level from its page, ending it at once with this score. */
    private void playLevelScoring(int score) {
        int played = MainCanvas.flags2[4];
        game.press(GameHost.FIRE);
        if (best(played) > 0) {
            GameHost.waitFor("the replay question", () -> Play.phase() == 2);
            game.pressWhenReady(GameHost.FIRE);
        }
        endLevelScoring(score);
    }

    private void endLevelScoring(int score) {
        Play.until(game, "the level to start", () -> Play.phase() == 5 && MainCanvas.credits == 2);
        MainCanvas.audioVolume = score;
        MainCanvas.baseB = 0;
        MainCanvas.distanceTravelled = MainCanvas.endTime;
        Play.until(game, "the level to end", () -> Play.phase() == 15 || Play.phase() == 16);
    }

    private void backToTheLevelPage() {
        while (Play.phase() != 0) {
            int phase = Play.phase();
            game.pressWhenReady(phase == 15 ? GameHost.SOFT_RIGHT : GameHost.FIRE);
            GameHost.waitFor("the next screen", () -> Play.phase() != phase);
        }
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
        assertEquals(score, best(1));
        assertEquals(score, money());

        backToTheLevelPage();
        assertEquals(2, MainCanvas.flags2[3]);           // level 2 open and current
        assertEquals(2, MainCanvas.flags2[4]);
    }

    @Test
    public void aLevelUnlocksTheNextAtItsPassScoreAndNotBelow() {
        game = Play.openLevel(2);                                  // level 2 passes at 80
        playLevelScoring(79);
        assertEquals(15, Play.phase());                  // missed
        assertEquals(0, MainCanvas.flags2[109]);
        assertEquals(0, best(2));
        game.pressWhenReady(GameHost.FIRE);      // try again
        endLevelScoring(80);
        assertEquals(16, Play.phase());
        backToTheLevelPage();
        assertEquals(3, MainCanvas.flags2[3]);
        assertEquals(3, MainCanvas.flags2[4]);
        assertEquals(80, best(2));
    }

    @Test
    public void aMissedLevelLeftUnlocksNothing() {
        game = Play.openLevel(2);
        playLevelScoring(10);
        assertEquals(15, Play.phase());
        backToTheLevelPage();                            // go on without retrying
        assertEquals(2, MainCanvas.flags2[3]);
        assertEquals(2, MainCanvas.flags2[4]);
        assertEquals(0, money());
    }

    @Test
    public void theBestScoreIsKeptOnlyWhenBeaten() {
        game = Play.openLevel(2);
        playLevelScoring(100);
        backToTheLevelPage();
        assertEquals(100, best(2));
        assertEquals(100, money());
        game.press(GameHost.LEFT);                       // back to level 2: replay
        assertEquals(2, MainCanvas.flags2[4]);
        playLevelScoring(90);
        backToTheLevelPage();
        assertEquals(100, best(2));
        assertEquals(100, money());
        assertEquals(2, MainCanvas.flags2[4]);           // still on level 2
        playLevelScoring(130);
        backToTheLevelPage();
        assertEquals(130, best(2));
        assertEquals(130, money());                      // money grows by the improvement
    }
}
