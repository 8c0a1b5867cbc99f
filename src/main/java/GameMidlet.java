import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public static GameCanvas canvas;
    public static Display display;

    public final void startApp() {
        display.setCurrent(canvas);
        // The flag is cleared only after the canvas is current; pauseApp sets it back to true.
        GameCanvas.paused = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        notifyPaused();
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            GameCanvas.cleanUp();
        }
        canvas = null;
        if (display != null) {
            // Passing null clears the current screen so the canvas is no longer shown once the
            // fields below are dropped.
            display.setCurrent((javax.microedition.lcdui.Displayable) null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void shutdown() {
        // The argument false asks for a conditional destroy, though destroyApp here ignores it and
        // always exits.
        destroyApp(false);
    }

    public GameMidlet() {
        display = Display.getDisplay(this);
        try {
            canvas = new GameCanvas(this);
            // If construction fails, canvas stays null, which is why pauseApp and destroyApp check
            // it before use.
            GameCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
