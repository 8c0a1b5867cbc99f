import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as its users do: the MIDlet in a headless MicroEmulator, with record stores kept in
 * files under the emulator id, so a second start finds what the first one saved. The MIDlet's classes
 * are the test's own (--usesystemclassloader), so a test reads MainCanvas's state and presses keys
 * through MainCanvas.instance, as the host does.
 */
final class GameHost {

    // MicroEmulator key codes.
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int STAR = 42, POUND = 35;

    private final String id;

    GameHost(String id) {
        this.id = id;
    }

    /** Starts the MIDlet, leaves the title screen with a key and waits for the main menu. */
    GameHost start() {
        MainCanvas.instance = null;
        Thread host = new Thread(() -> Headless.main(new String[] {
            "--usesystemclassloader", "--rms", "file", "--id", id, "GameMidlet"}));
        host.setDaemon(true);
        host.start();
        waitFor("the title screen", () -> MainCanvas.instance != null && MainCanvas.splashActive
                && MainCanvas.splashReady);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.splashActive && MainCanvas.menuDepth == 0
                && MainCanvas.itemCount > 0);
        return this;
    }

    /** Ends the MIDlet as the host does when it is closed: destroyApp. */
    void stop() {
        try {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        waitFor("the game thread to end", () -> MainCanvas.gameThread == null);
    }

    void press(int key) {
        MainCanvas.instance.keyPressed(key);
        pause(60);
        MainCanvas.instance.keyReleased(key);
        pause(120);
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
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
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
