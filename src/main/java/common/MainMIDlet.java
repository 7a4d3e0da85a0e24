/*
 * MIDlet entry point that picks a language index from the application properties, builds the
 * single GameCanvas, and forwards the platform lifecycle calls to it.
 */
package common;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import canvas.GameCanvas;

public class MainMIDlet extends MIDlet {
    public final GameCanvas gameCanvas;

    public MainMIDlet() {
        String defaultLang = null;
        try {
            GameSettings.version = getAppProperty("MIDlet-Version");
            defaultLang = getAppProperty("default-lang");
            // A missing or non-numeric property makes parseInt throw into the catch; the two range
            // checks leave 0 as the only value stored in any case.
            GameSettings.language = Integer.parseInt(defaultLang);
            if (GameSettings.language >= 1)
                GameSettings.language = 0;
            if (GameSettings.language < 0)
                GameSettings.language = 0;

        } catch (Exception e) {
            GameSettings.language = 0;
        }
        gameCanvas = new GameCanvas(this);
    }

    /**
     * Each startApp shows the canvas and calls start, which launches the loop only the first time.
     */
    public final void startApp() throws MIDletStateChangeException {
        setScreen(gameCanvas);
        gameCanvas.start();
    }

    public final void setScreen(Displayable screen) {
        Display.getDisplay(this).setCurrent(screen);
    }

    public final void pauseApp() {
        gameCanvas.pause();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        gameCanvas.stop();
    }

    /**
     * destroyApp stops the loop thread before notifyDestroyed tells the platform to end the
     * MIDlet.
     */
    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
