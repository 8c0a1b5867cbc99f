/*
 * Runs the game's MIDlet lifecycle: the constructor gets the Display, builds the MainCanvas and
 * starts its game thread, and the lifecycle callbacks show, pause or tear down that canvas while
 * setting MainCanvas.hidden.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    /**
     * Static and shared with other code; set in the constructor and cleared in destroyApp.
     */
    public static MainCanvas canvas;
    public static Display display;

    public final void startApp() {
        display.setCurrent(canvas);
        MainCanvas.hidden = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            // The canvas is told it is hidden before the platform is notified of the pause.
            canvas.hideNotify();
        }
        notifyPaused();
        MainCanvas.hidden = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            // Shutdown goes through MainCanvas statically, guarded only by the canvas reference
            // being set.
            MainCanvas.shutdown();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void shutdown() {
        destroyApp(false);
    }

    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new MainCanvas(this);
            // The game thread starts during construction, before startApp first shows the canvas.
            MainCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
