/*
 * Walks the menus from a fresh start: submenus, confirms, text pages, the vibration option, erase
 * all data and exit. The tests read MainCanvas's static menu state and the record stores "ropt"
 * and "sal". Each step in open waits until its key has acted before the next key is pressed.
 * Values written directly into MainCanvas.options before or between steps let a test see whether
 * an action reset them or whether a saved record overrides them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Job 2: menus, text pages, options, erase all data, exit. */
public class MenuTest {

    // Root menu rows while no game is saved: play, endless, help, options, extras, exit.
    private static final int OPTIONS = 3, EXTRAS = 4, EXIT = 5;

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    /**
     * The item id shown on the highlighted row, since visibleItems maps rows to ids.
     */
    private static int item() {
        return MainCanvas.visibleItems[MainCanvas.selection];
    }

    /**
     * The depth is read before selecting. A row that asks first opens a confirm without a deeper
     * menu, so either one ends the wait.
     */
    private static void open(GameHost game, int row) {
        int depth = MainCanvas.menuDepth;
        game.select(row);
        GameHost.waitFor("the menu to open", () -> MainCanvas.menuDepth == depth + 1 || MainCanvas.confirmActive);
        GameHost.pause(200);
    }

    @Test
    public void navigatesSubmenusScrollsTextPagesAndAnswersAConfirm() {
        game = GameHost.fresh();
        // Levels are set to 7 so that the reset below is visible as a change to 1.
        MainCanvas.options[3] = 7;
        MainCanvas.options[4] = 7;

        open(game, OPTIONS);
        assertEquals(16, item());
        open(game, 1);                                   // reset levels asks first
        assertTrue(MainCanvas.confirmActive);
        game.press(GameHost.SOFT_RIGHT);                 // no
        GameHost.waitFor("the confirm to close", () -> !MainCanvas.confirmActive);
        // Answering no leaves the level option at 7.
        assertEquals(7, MainCanvas.options[3]);
        // The same row is still selected, so fire asks again.
        game.press(GameHost.FIRE);
        assertTrue(MainCanvas.confirmActive);
        game.press(GameHost.FIRE);                       // yes
        GameHost.waitFor("the levels to be reset", () -> MainCanvas.options[3] == 1 && MainCanvas.options[4] == 1);
        assertFalse(MainCanvas.confirmActive);

        game.press(GameHost.SOFT_RIGHT);                 // back to the root
        GameHost.waitFor("the root menu", () -> MainCanvas.menuDepth == 0);
        assertEquals(19, item());

        open(game, EXTRAS);
        Play.call("buildStatusText", 1);                 // the score hint drops the table's cache
        open(game, 0);                                   // high scores: read again
        assertNotNull(MainCanvas.scoreTable);
        game.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the extras menu", () -> MainCanvas.menuDepth == 1);
        open(game, 2);                                   // statistics: a text page
        // menuType 1 is the text-page kind.
        assertEquals(1, MainCanvas.menuType);
        game.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the extras menu", () -> MainCanvas.menuDepth == 1);
        game.press(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the root menu", () -> MainCanvas.menuDepth == 0);
        open(game, 2);                                   // help
        open(game, 1);                                   // how to play: a long text
        int line = MainCanvas.currentLine;
        // Three downs must move currentLine past where the page started.
        game.press(GameHost.DOWN, 3);
        GameHost.waitFor("the text to scroll", () -> MainCanvas.currentLine > line);
    }

    @Test
    public void anOptionIsKeptAcrossARestart() {
        game = GameHost.fresh();
        // A fresh start has vibration on.
        assertEquals(1, MainCanvas.options[0]);
        open(game, OPTIONS);
        // DeviceControl.vibraCount counts vibrations; only turning vibration on vibrates, once.
        int vibrations = DeviceControl.vibraCount;
        game.press(GameHost.FIRE);                       // vibration off
        GameHost.waitFor("vibration off", () -> MainCanvas.options[0] == 0);
        game.press(GameHost.FIRE);                       // on again: it vibrates
        GameHost.waitFor("vibration on", () -> MainCanvas.options[0] == 1);
        assertEquals(vibrations + 1, DeviceControl.vibraCount);
        game.press(GameHost.FIRE);                       // and off
        GameHost.waitFor("vibration off", () -> MainCanvas.options[0] == 0);

        game.stop();
        // This runs after stop, so only the option loaded from "ropt" at restart can turn it back
        // to 0.
        MainCanvas.options[0] = 1;                        // only the saved record may decide
        game.restart();
        assertEquals(0, MainCanvas.options[0]);
    }

    @Test
    public void eraseAllDataClearsProgressScoresAndTheSave() throws Exception {
        game = GameHost.fresh();
        // Progress, money and the last option byte are set, and a "sal" record is written, so
        // erasing has data to clear and a save to remove.
        MainCanvas.options[3] = 9;
        MainCanvas.options[8] = 100;                      // money
        MainCanvas.options[112] = 12;
        RecordStore save = RecordStore.openRecordStore("sal", true);
        save.addRecord(new byte[] {1}, 0, 1);
        save.closeRecordStore();

        open(game, OPTIONS);
        open(game, 2);                                   // erase all data asks first
        assertTrue(MainCanvas.confirmActive);
        game.press(GameHost.FIRE);
        GameHost.waitFor("the data to be erased", () -> MainCanvas.options[3] == 0);
        // Every byte from 3 up to 112 must be cleared.
        for (int i = 3; i < 113; i++) {
            assertEquals("option " + i, 0, MainCanvas.options[i]);
        }
        assertEquals(1, MainCanvas.options[0]);           // the vibration option stays
        // readRecord gives null when the store is gone.
        assertNull(GameHost.readRecord("sal"));
        // The saved record holds one byte per option, indexes 0 to 112, and the last one is
        // cleared too.
        assertEquals(113, GameHost.readRecord("ropt").length);
        assertEquals(0, GameHost.readRecord("ropt")[112]);
    }

    @Test
    public void exitAsksThenDestroysTheMidletAndSavesTheOptions() throws Exception {
        game = GameHost.fresh();
        // Vibration is turned off in memory only, so byte 0 of "ropt" reads 0 after the exit only
        // if exiting saved the options.
        MainCanvas.options[0] = 0;
        open(game, EXIT);
        assertTrue(MainCanvas.confirmActive);
        game.press(GameHost.FIRE);
        GameHost.waitFor("the game thread to end", () -> MainCanvas.gameThread == null);
        // With the canvas gone, the @After stop skips destroyApp and only waits.
        assertNull(GameMidlet.canvas);
        assertEquals(0, GameHost.readRecord("ropt")[0]);
    }
}
