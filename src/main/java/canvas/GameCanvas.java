/*
 * Full-screen canvas that owns the game loop thread, passes key and command events to the
 * GameController, and paints each frame through it. start() launches the loop on its first call
 * and afterwards only notifies the engine. pause() sets a flag that the loop polls, and stop()
 * clears the thread field so the loop exits. Each unpaused pass advances engine.board twice when
 * engine.s is 10, then repaints synchronously and sleeps to keep about 50 ms per pass. paint()
 * draws into an offscreen image when the device does not double buffer, and records frameTime
 * between paints.
 */
package canvas;

import common.GameSettings;
import common.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameController;

public final class GameCanvas extends Canvas implements Runnable,
        CommandListener {
    private final MainMIDlet midlet;
    public GameController engine;
    private Thread thread;
    private int frameCounter;
    private long fpsWindowStart;
    private boolean fastForward;
    private boolean forceOffscreen;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    /**
     * Created with three empty slots; commandAction only looks at slots 0 and 1.
     */
    private Command[] softKeys;
    public boolean paused;
    private long lastPaintTime;
    /**
     * Milliseconds between the last two paints, kept within 0 to 100.
     */
    public long frameTime;

    public GameCanvas(MainMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        setCommandListener(this);
        GameSettings.setCanvas(this);
        engine = new GameController(this.midlet);
        softKeys = new Command[3];
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Labels are compared with ==, so only a command whose label is the same String object as
        // slot 0's label sends -11, and every other command sends -12. With slot 0 empty, -12 is
        // sent only when slot 1 is set. With both slots empty the command is ignored.
        if (softKeys[0] != null) {
            if (command.getLabel() == softKeys[0].getLabel()) {
                engine.handleKeyPress(-11, -99);
            } else {
                engine.handleKeyPress(-12, -99);
            }
        } else if (softKeys[1] != null) {
            engine.handleKeyPress(-12, -99);
        }
    }

    protected final void sizeChanged(int width, int height) {
        GameSettings.screenWidth = width;
        GameSettings.screenHeight = height;
    }

    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        start();
    }

    public final void start() {
        paused = false;
        // The first start calls engine.changeState(-1) and creates the loop thread. Later starts,
        // such as the one from showNotify, only call engine.onShow because the running thread
        // keeps polling paused. Since stop() nulls thread, a start after stop launches a new loop.
        if (thread == null) {
            engine.changeState(-1);
            thread = new Thread(this);
            thread.start();
        } else {
            engine.onShow();
        }
    }

    public final void pause() {
        paused = true;
        engine.onHide();
        // When engine.s is 10 at pause time, changeState(9) is called after onHide.
        if (engine.s == 10) {
            engine.changeState(9);
        }
    }

    public final void run() {
        try {
            Thread currentThread = Thread.currentThread();
            long prevTime = System.currentTimeMillis();
            frameCounter = 0;
            // The loop runs only while thread still refers to this thread, so stop() ends it at
            // the next check without an interrupt. Any Throwable, including an interrupt during
            // sleep, also ends it through the empty catch.
            while (currentThread == thread) {
                if (paused) {
                    // While paused the loop polls every 500 ms and keeps resetting prevTime, so
                    // the length of the pause is not fed into the next update.
                    Thread.sleep(500L);
                    prevTime = System.currentTimeMillis();
                } else {
                    long startTime = System.currentTimeMillis();
                    engine.releaseResources();
                    if (engine.s == 10) {
                        // prevTime advances only on passes where engine.s is 10, so time spent in
                        // other states also lands in elapsed; the cap below bounds it.
                        long elapsed = System.currentTimeMillis() - prevTime;
                        prevTime = System.currentTimeMillis();
                        // Half of the elapsed time, capped at 100 ms, is applied in two update
                        // calls. For example, 80 ms elapsed gives two steps of 40, while 300 ms
                        // gives two steps of 100 and the rest is dropped.
                        long deltaTime = Math.min(100L, elapsed >> 1);
                        engine.board.update((int) deltaTime);
                        engine.board.update((int) deltaTime);
                    }
                    // serviceRepaints blocks until paint has run, so rendering is inside the time
                    // measured for the frame budget.
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    // Sleep fills the rest of a 50 ms budget, so a pass that took 12 ms sleeps 38
                    // ms. Any result of 5 or less, including negatives and the 0 forced by
                    // fastForward, sleeps 5 ms instead.
                    int sleepTime = (int) (50L - (System.currentTimeMillis() - startTime));
                    if (fastForward)
                        sleepTime = 0;
                    if (sleepTime > 5) {
                        Thread.sleep(sleepTime);
                    } else
                        Thread.sleep(5L);
                    // frameCounter counts passes since fpsWindowStart and is zeroed once that
                    // window is older than 2000 ms.
                    if (System.currentTimeMillis() - fpsWindowStart > 2000L) {
                        fpsWindowStart = System.currentTimeMillis();
                        frameCounter = 0;
                    }
                    frameCounter++;
                }
            }
        } catch (Throwable e) {

        }
    }

    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        if (lastPaintTime == 0L) {
            lastPaintTime = System.currentTimeMillis();
        }
        try {
            Graphics origGraphics = g;
            // Without platform double buffering, or with forceOffscreen, drawing goes to an image
            // created once at the screen size of that moment and is then copied to the real
            // Graphics in one call.
            if (!isDoubleBuffered() || forceOffscreen) {
                if (offscreenImage == null) {
                    offscreenImage = Image.createImage(
                            GameSettings.screenWidth,
                            GameSettings.screenHeight);
                    offscreenGraphics = offscreenImage.getGraphics();
                }
                g = offscreenGraphics;
                g.setClip(0, 0, GameSettings.screenWidth,
                        GameSettings.screenHeight);
            }
            // The first paint sees frameTime near 0 because lastPaintTime was just set. A clock
            // step backwards or a gap over 100 ms is reported as 100.
            frameTime = System.currentTimeMillis() - lastPaintTime;
            if (frameTime < 0L || frameTime > 100L)
                frameTime = 100L;
            lastPaintTime = System.currentTimeMillis();
            engine.renderScreen(g);
            if (!isDoubleBuffered() || forceOffscreen)
                origGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Throwable e) {

        }
    }

    protected final void keyPressed(int keyCode) {
        if (paused)
            return;
        int gameAction;

        // -11 and -7 both become action -12 and -6 becomes -11, the same values commandAction
        // sends; other codes go through getGameAction.
        switch (keyCode) {
            case -11:
            case -7:
                gameAction = -12;
                break;
            case -6:
                gameAction = -11;
                break;
            default:
                gameAction = getGameAction(keyCode);
                break;
        }
        // When no game action is found, the digit keys 2, 4, 6, 8 and 5 still give UP, LEFT,
        // RIGHT, DOWN and FIRE. Other keys pass action 0 along with their raw code.
        if (gameAction == 0) {
            switch (keyCode) {
                case '2':
                    gameAction = UP;
                    break;
                case '4':
                    gameAction = LEFT;
                    break;
                case '6':
                    gameAction = RIGHT;
                    break;
                case '8':
                    gameAction = DOWN;
                    break;
                case '5':
                    gameAction = FIRE;
                    break;
            }
        }
        engine.handleKeyPress(gameAction, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (paused)
            return;
        int gameAction;
        // Releases skip the -11/-7/-6 remapping done on press, so the engine receives
        // getGameAction's result for those codes.
        if ((gameAction = getGameAction(keyCode)) == 0) {
            switch (keyCode) {
                case '2':
                    gameAction = UP;
                    break;
                case '4':
                    gameAction = LEFT;
                    break;
                case '6':
                    gameAction = RIGHT;
                    break;
                case '8':
                    gameAction = DOWN;
                    break;
                case '5':
                    gameAction = FIRE;
                    break;
            }
        }
        engine.handleKeyRelease(gameAction, keyCode);
    }

    public final void stop() {
        try {
            // Clearing the field is the only stop signal. The loop sees it at its next condition
            // check, which may come after a sleep of up to 500 ms.
            thread = null;
            return;
        } catch (Throwable e) {

        }
    }
}
