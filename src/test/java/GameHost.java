import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Runs the game as its users do: the MIDlet in a headless MicroEmulator, with record stores kept in
 * files (under user.home/.microemulator), so a restart finds what the game saved. The MIDlet's
 * classes are the test's own (--usesystemclassloader), so a test reads MainCanvas's state and
 * presses keys through MainCanvas.instance, as the host does.
 */
final class GameHost {

    // MicroEmulator key codes.
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;

    /** A first start: no record stores yet. */
    static GameHost fresh() {
        deleteStores(Config.getConfigPath());
        return new GameHost().start();
    }

    private static void deleteStores(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            deleteStores(files[i]);
            if (files[i].getName().endsWith(".rs")) {
                files[i].delete();
            }
        }
    }

    /** Ends the game and starts it again on the same record stores. */
    GameHost restart() {
        stop();
        return start();
    }

    /** Starts the MIDlet, leaves the title screen with a key and waits for the main menu. */
    private GameHost start() {
        MainCanvas.instance = null;
        Thread host = new Thread(() -> Headless.main(new String[] {
            "--usesystemclassloader", "--rms", "file", "GameMidlet"}));
        host.setDaemon(true);
        host.start();
        waitFor("the title screen", () -> MainCanvas.instance != null && MainCanvas.splashActive
                && MainCanvas.splashReady);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.splashActive && MainCanvas.menuDepth == 0
                && MainCanvas.itemCount > 0 && MainCanvas.menuDrawn);
        pause(200);
        return this;
    }

    /** Ends the MIDlet as the host does when it is closed (destroyApp), unless it has ended. */
    void stop() {
        if (GameMidlet.canvas != null) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        waitFor("the game thread to end", () -> MainCanvas.gameThread == null);
        pause(300);
    }

    void press(int key) {
        MainCanvas.instance.keyPressed(key);
        pause(60);
        MainCanvas.instance.keyReleased(key);
        pause(120);
    }

    /** Moves a menu's selection to this row, one key at a time, each seen to act, and selects it. */
    void select(int row) {
        while (MainCanvas.selection != row) {
            int before = MainCanvas.selection;
            press(before > row ? UP : DOWN);
            waitFor("the selection to move", () -> MainCanvas.selection != before);
        }
        press(FIRE);
    }

    /** Presses the key once the screen takes keys (half a second after it opened). */
    void pressWhenReady(int key) {
        waitFor("the screen to take keys", () -> MainCanvas.phaseTime >= 500);
        press(key);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (in game " + MainCanvas.inGame
                        + ", menu depth " + MainCanvas.menuDepth + ", states " + MainCanvas.phaseDepth + ": "
                        + java.util.Arrays.toString(MainCanvas.phaseStack) + ")");
            }
            pause(20);
        }
    }

    /** Record 1 of a record store the game keeps, or null when there is none. */
    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
