/*
 * Runs the whole game as a state machine keyed by the integer s. changeState moves the old states
 * into ps and pps and runs the entry setup for the new state. handleKeyPress and handleKeyRelease
 * route input by state, and renderScreen draws the current state each frame and makes the timed
 * moves to the next one. Menu screens are built on the shared MenuPanel by the show* methods, and
 * handleMenuAction acts on the same item ids, usually ending in another changeState. Settings and
 * campaign progress sit in one record-store record, which saveSettings and loadSettings write and
 * read field by field in the same order; the high score list goes through RecordList.
 */
package main;

import common.GameSettings;
import common.Icons;
import common.MainMIDlet;
import common.MenuPanel;
import common.RecordList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 *  This class is the main handler of the game loops. Its main duty is to handle the steps the user can take through
 *  the menus and following of the game, so all menu display handling is done in this class, that also updates the
 *  main game logic (level) and send rendering commands to the renderer itself.
 */
public final class GameController
{
    /**
     * Rebuilt by the show* methods; the item ids they add are the ids that handleMenuAction
     * switches on.
     */
    public MenuPanel menu;
    public Board board;
    public Renderer renderer;
    public static boolean creditsShown = false;
    /**
     * ps and pps change only inside changeState, so they keep the history even where s is written
     * directly: state 2 becomes 29, and the loading screen jumps to 10.
     */
    public int s        = 0;  // current screen state
    public int ps       = 0;  // previous menu state
    public int pps      = 0;  // anteprevious menu state
    public MainMIDlet midlet;        // (used to leave the game)
    public static Font titleFont;
    public static Font largeFont; //   large font (it's the font used most of the time)
    public static Font mediumFont; //   mid size font, for other titles and stuff
    public static Font smallFont;     //    font used for the loading and level screens
    /**
     * Scroll physics for text screens 4, 63 and 64. Each frame velocity is added to offset, scaled
     * by frameTime >> 4, and offset >> 4 is the scroll position passed to drawText. Every show*
     * method that opens such a screen sets acceleration to 0.
     */
    private int acceleration;
    private int velocity;
    private int offset;
    /**
     * Scroll speed used when a text screen opens; FIRE toggles velocity between this value and 0.
     */
    private int holdSpeed = 6;
    public boolean showingPauseScreen = false;
    public long stateStartTime;  // time when a new state is reached (usually to wait before returning)
    public int animatedScore; // is used as an "animated score" so the bonus score appears slowly.
    /**
     * Set by setupMenu from the screen size and menu.listTop; showNewGameQuestion lays its
     * question text out at this point.
     */
    private int menuX = 0; // position of the hint text
    private int menuY = 0;
    public boolean inputLocked = false; // set this to delay any user input.
    /**
     * Reset by resetProgress. State 66 waits for it to reach exactly 3, and the loading screen
     * waits for it to pass loadDelay.
     */
    private int frameCounter; // this count number of frames for the purpose of waiting some frames before switching state
    /**
     * Set to 8 in the constructor, so the loading screen does its work on the ninth frame after
     * resetProgress.
     */
    private int loadDelay; // number of frames to wait in the "loading" screen before continuing to next screen
    public String scrollText = ""; //  text to be animated. This must be set before activating the state
    /**
     * Fixed-point x position of the scrolling message, with 5 fraction bits. It is drawn at
     * scrollOffset >> 5 and moved by scrollSpeed every frame, so the starting speed of -64 moves
     * the text 2 pixels left per frame.
     */
    private int scrollOffset = 0;
    private int scrollSpeed = 0;
    /**
     * Set by LEFT or RIGHT presses in state 16, each clearing the other, and cleared on release.
     * While one is held, scrollSpeed changes by 3 every frame: LEFT pushes it toward positive and
     * RIGHT toward more negative.
     */
    private boolean holdingLeft;
    private boolean holdingRight;
    public RecordItem[] playerInfo; // copy of the high score list
    public RecordItem playerInfoStore; // item used to do actual (de)serialization to read/write data from the store.
    public int listCount = 0; //  length of the score list
    public String currentName; //   name entered for the high score list
    /**
     * Index 0-6 of the name slot under the cursor; handleKeyPress wraps it to stay in that range.
     */
    public int curPos;
    public int[] curChars; // current positions in the alphabet for each "letter" (curChars[0] is the first)
    /**
     * Set when a name is confirmed in state 20. submitHighScore writes nothing unless this is set,
     * and it clears the flag, so one confirmation stores one entry even though submitHighScore is
     * called from two places.
     */
    public boolean playerRegistered;
    public boolean storeError = false; // set if the settings store could not be read.
    public short unlockLevels;    // level a continued game starts from
    public short maxLevel;    // highest level offered for quick play
    /**
     * Summed by addProgress and capped at 100; the loading screen draws it as the filled share of
     * its bar.
     */
    public int loadProgress = 0; // used for show the loading screen with a progress bar
    /**
     * Marks that the loading screen has done its one-time work, so later frames only redraw the
     * bar; resetProgress clears it.
     */
    public boolean loadComplete = false;
    /**
     * Built once in the constructor and drawn by renderScreen for state 4.
     */
    private static String creditsText; // credits text
    // Array of characters for letter selection (0 to 36) first is blank and last numeric
    public char[] letters = {'_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
              'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
              'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    
    // set until the main menu has started the menu music
    public boolean menuMusicPending;


    /**
     *  Construct the whole game structure and do the initial creation of all the renderer and so on.
     */
    public GameController(MainMIDlet midlet)
    {
        menuMusicPending = true;
        this.midlet = midlet;

        // No name has been entered yet, so submitHighScore does nothing until state 20 confirms
        // one.
        playerRegistered = false;
        // The menu and board are created before the renderer because the Renderer constructor
        // receives both.
        menu = new MenuPanel(this);
        // The board must exist before loadSettings runs below, because stored progress is read
        // straight into board fields.
        board = new Board(this);
        renderer = new Renderer(this, menu, board);

        // cache some game texts
        creditsText = "Absolute LightUp\n" +
                    "Winter Edition\n" +
                    "\n" +
                    "Version " + GameSettings.version + "\n" +
                    "info@studio.example" + "\n" +
                    "www.studio.example\n" + 
                    "\n" +
                    "Producer\n" +
                    "Alex Doe\n" +
                    "\n" +
                    "Lead Programmer\n" +
                    "Sam Roe\n" +
                    "\n" +
                    "Lead Designer\n" +
                    "Kim Poe\n" +
                    "\n" +
                    "Art Director\n" +
                    "Lee Ray\n" +
                    "\n" +
                    "Porting\n" +
                    "Dana Fox\n" +
                    "\n" +
                    "Composer\n" +
                    "Jo Hale\n" +
                    "\n" +
                    "Executive Producer\n" +
                    "Pat Vale";

        // general settings
        loadDelay = 8;

        // set default fonts used in the program
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The title, large and medium fonts all use the same small bold proportional font;
        // smallFont is the medium-sized bold one.
        mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        // available levels and game options
        loadSettings();

        // name entering stuff
        // player info is a particular object whose only purpose is to read/write from the store.
        playerInfoStore = new RecordItem();
        // Name entry starts empty, with the cursor on the first of seven slots.
        currentName = "";
        curChars = new int[7];
        curPos = 0;
        // Every slot starts at index 0 of letters, the '_' placeholder, which submitHighScore
        // turns into a space.
        curChars[6] = curChars[5] = curChars[4] = curChars[3] = curChars[2] = curChars[1] = curChars[0] = 0;
    }

    /**
     *  Reset the frame counter and the loading progress.
     */
    public final void resetProgress()
    {
        // frameCounter is shared by the loading screen and the state 66 delay, and every path into
        // those states shown here calls this first.
        frameCounter = 0;
        loadProgress = 0;
        loadComplete = false;
    }

    /**
     *  Add some progress (0-100%) to the loading progress bar and repaints.
     */
    public final void addProgress(int percent)
    {
        // Example: at 90, adding 15 gives 105, which is clamped to 100.
        loadProgress += percent;
        if (loadProgress > 100) loadProgress = 100;
        // Loading work runs inside renderScreen for states 254 and 134, so the bar needs a forced
        // repaint to move while that work runs. The repaint is asked for only after loadComplete
        // has been set there.
        if ((s == 254 || s == 134) && loadComplete)
        {
            midlet.gameCanvas.refresh();
            midlet.gameCanvas.serviceRepaints();
        }
    }

    /**
     *  Set a new state in the game and do necessary preparation to go there. The two
     *  previous states are kept in ps and pps.
     *
     *      state           new state to set
     */
    public final void changeState(int state)
    {
        // The history shifts on every call, including the nested calls some states make. Example:
        // changeState(10) from the main menu gives ps 29, then moves on to 254, so the loading
        // screen sees ps == 10 and pps == 29.
        pps = ps;
        ps = s;
        s = state;

        // leaving the intro screen
        if (ps == 26)
        {
            renderer.background = null;
            menu.show(true, false);
        }

        // change state from high score
        if (ps == 20)
        {
            submitHighScore();
            if (s != 20) playerInfo = null;
        }

        // True only while the credits screen is current; every state change recomputes it.
        creditsShown = s == 4;

        // initialize the common status of the game
        switch (s)
        {
        // Splash entry: records the start time for the 2.5 second wait in renderScreen and starts
        // sound 0.
        case -1:
            stateStartTime = System.currentTimeMillis();
            SoundManager.load(0, 0, 0);
            SoundManager.queue(0, false);
            break;

        case 2:
        {
            // State 2 is replaced by 29 without shifting ps and pps a second time, so the main
            // menu built here runs as state 29.
            s = 29;
            showMainMenu();
            break;
        }

        case 3:
        {
            // initialize the menu state
            showOptionsMenu(true);
            break;
        }

        case 4: // CREDITS
        {
            // initialize credits screen
            showCredits();
            break;
        }

        case 9: // PAUSE_MENU
        {
            // initialize the pause menu
            showPauseMenu();
            break;
        }

        case 10:
        {
            // Play starts directly unless the previous state was the main menu or the difficulty
            // menu. Those two go through the loading screen, which later calls loadAndStart itself
            // and writes s = 10. The return skips the rest of this method.
            if (ps != 29 && ps != 100)
            {
                loadAndStart();
                return;
            }
            // reset load progress
            resetProgress();
            changeState(254);
            break;
        }

        case 12:
        {
            showGameOverMenu();
            break;
        }

        case 13:
        {
            showSoundTypeMenu();
            break;
        }

        case 15:
        {
            // Resets the renderer, drops any kept board, stops track 1 and flags a score check
            // before moving on to state 19.
            renderer.reset();
            board.savedBoard = null;
            board.savedLayout = null;
            menu.selected = 0;
            SoundManager.requestStop(1);
            board.scoreCheckPending = true;
            changeState(19);
        }

        // falls through
        case 16:
        {
            // Initialize text scroll parameters
            scrollOffset = GameSettings.screenWidth;
            // The start position is the screen width plus one charWidth per character, shifted
            // into 5-bit fixed point. Example: width 176, charWidth 6 and 10 characters give (176
            // + 60) << 5 = 7552; at -64 per frame the offset drops below -32 after 119 frames.
            for (int i = 0; i < scrollText.length(); i++)
            {
                scrollOffset += GameSettings.charWidth;
            }
            scrollOffset <<= 5;
            // negative scroll speed for scrolling to the left.
            scrollSpeed = -64;
        }
        break;

        case 19:
        {
            // show high score if it was game over
            if (board.scoreCheckPending) changeState(20);
            // Reads the stored list, adding defaults first if it is short, so the new points can
            // be compared with its last entry.
            initScoreList();
            loadHighScores();
            // Example: 450 points against a last entry of 300 leads to the name screen. With 250
            // points the list copy is dropped, and the loading screen, entered with ps 19, leads
            // on to the score list.
            if (board.scoreCheckPending && listCount > 0 && playerInfo[listCount - 1] != null &&
                    board.points > playerInfo[listCount - 1].getScore())
            {
                // user got into highscore. Ask for name in the next screen
                changeState(20);
            }
            else
            {
                // we are not into high scores, continue loading.
                playerInfo = null;
                resetProgress();
                changeState(254);
            }
            // Cleared so the check runs once per finished game.
            if (board.scoreCheckPending) board.scoreCheckPending = false;
        }
            break;

        case 20: // GET_SCORE
        {
            // Only the cursor is reset; the letters of the previous entry stay selected.
            curPos = 0;
            break;
        }

        case 21:
        {
            showHighScores();
            break;
        }

        case 25:
        {
            showQuitQuestion();
            break;
        }

        case 26:
        {
            stateStartTime = System.currentTimeMillis();
            break;
        }

        case 29:
        {
            // Coming from the intro keeps the renderer as it is; every other entry resets it.
            if (ps != 26) renderer.reset();
            showMainMenu();
            break;
        }

        case 30:
        {
            // The campaign total is raised on entry, so the count-up drawn in renderScreen runs
            // toward the new total.
            animatedScore = 0;
            stateStartTime = System.currentTimeMillis();
            if (board.campaign)
            {
                board.points += board.levelScore;
            }
            break;
        }

        case 34:
        {
            // Starts sound 3, then falls into the start-time setup shared with states 31 and 33.
            SoundManager.load(3, 0, 0);
            SoundManager.queue(3, false);
        }
        // falls through
        case 31:
        case 33:
        {
            // Start of the 5 second waits for states 31 and 33 and of the 2.5 second wait for
            // state 34 in renderScreen.
            stateStartTime = System.currentTimeMillis();
            break;
        }

        case 32:
        {
            showNewGameQuestion();
            break;
        }

        case 35:
        {
            // Start of the wait before the level-finished screen, with sound 2 queued.
            stateStartTime = System.currentTimeMillis();
            SoundManager.load(2, 0, 0);
            SoundManager.queue(2, false);
            break;
        }
        case 63:
            showPauseHelp();
            break;
        case 64:
            showInstructions();
            break;
        case 100:
        {
            showDifficultyMenu();
            break;
        }

        case 131:
            showSoundQuestion();
            break;

        case 133:
            // reset load progress
            resetProgress();
            stateStartTime = System.currentTimeMillis();
            break;

        default:
            break;
        }
    }

    /**
     * Handle user releasing a key. See handleKeyPress.
     */
    public final void handleKeyRelease(int gameAction, int keyCode)
    {
        // Only the scroll state reacts to key releases.
        if (inputLocked) return;
        switch (s)
        {
        case 16:
            if (gameAction == Canvas.LEFT)
            {
                holdingLeft = false;
            }
            else if (gameAction == Canvas.RIGHT)
            {
                holdingRight = false;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handle a key press in the current state.
     */
    public final void handleKeyPress(int gameAction, int keyCode)
    {
        // Presses are dropped while input is locked; renderScreen clears the lock on the next
        // frame in state 10.
        if (inputLocked) return;
        // The first key after onShow only closes the pause screen and requeues track 1; the key
        // does nothing else.
        if (showingPauseScreen)
        {
            showingPauseScreen = false;
            SoundManager.queue(1, true);
            return;
        }
        switch (s)
        {
        case 2:
        case 3:
        case 5:
        case 9:
        case 12:
        case 13:
        case 25:
        case 29:
        case 100:
        case 131:
        case 132:
            // Menu screens: -12 leaves toward a parent state, and the other actions are turned
            // into the menu panel's own key codes.
            switch (gameAction)
            {
            case -12:
                switch (s)
                {
                case 3:
                case 131:
                    changeState(2);
                    break;
                case 5:
                case 13:
                    changeState(3);
                    break;
                case 7:
                    changeState(2);
                    break;
                case 9:
                {
                    // the restart question is shown inside the level menu
                    if (menu.caption == GameSettings.getText(45))
                    {
                        showPauseMenu();
                        break;
                    }
                    changeState(10);
                    break;
                }
                case 25:
                    changeState(2);
                    break;
                case 29:
                    changeState(25);
                    break;
                case 64:
                    changeState(2);
                    break;
                case 100:
                    changeState(29);
                    break;
                default:
                    break;
                }
                break;
            case -11:
            case Canvas.FIRE:
                // FIRE and -11 both select the current item.
                menu.handleKey(253);
                break;
            case Canvas.UP:
                menu.handleKey(255);
                break;
            case Canvas.LEFT:
                menu.handleKey(250);
                break;
            case Canvas.RIGHT:
                menu.handleKey(249);
                break;
            case Canvas.DOWN:
                menu.handleKey(254);
                break;
            default:
                break;
            }
            break;
        case 4:
        case 63:
        case 64:
            // FIRE pauses or resumes the scroll. -12 sets offset high enough that renderScreen
            // treats the text as finished and leaves the screen on the next frame.
            if (gameAction == -11 || gameAction == Canvas.FIRE)
            {
                velocity = (velocity == 0) ? holdSpeed : 0;
            }
            else if (gameAction == -12)
            {
                offset = 268435456;
            }
            break;
        case 7:
            switch (gameAction)
            {
            case -12:
            case -11:
            case Canvas.FIRE:
                changeState(2);
                break;
            default:
                break;
            }
            break;
        case 10:
            // During play the board handles keys itself.
            board.handleKeyPress(gameAction, keyCode);
            break;
        case 16:
            // Any select or back key ends the message and returns to play; LEFT and RIGHT change
            // the scroll speed through the hold flags.
            if (gameAction == Canvas.FIRE || gameAction == -11 || gameAction == -12) changeState(10);
            if (gameAction == Canvas.LEFT)
            {
                holdingRight = false;
                holdingLeft = true;
            }
            else if (gameAction == Canvas.RIGHT)
            {
                holdingLeft = false;
                holdingRight = true;
            }
            break;
        case 18:
            switch (gameAction)
            {
            case -12:
                changeState(2);
                break;
            case -11:
            case Canvas.FIRE:
                menu.handleKey(253);
                break;
            case Canvas.LEFT:
                menu.handleKey(250);
                break;
            case Canvas.RIGHT:
                menu.handleKey(249);
                break;
            default:
                break;
            }
            break;
        case 20: // name entering state
        {
            int minChar = 0;
            int maxChar = 0;
            switch (gameAction)
            {
            case -12:
            case -11:
            case Canvas.FIRE:
            {
                // FIRE on the last slot, or -11 on any slot, confirms the name; FIRE on any other
                // slot moves the cursor right. -12 reaches this block but passes neither test, so
                // it has no effect.
                if ((gameAction == Canvas.FIRE && curPos == 6) || gameAction == -11)
                {
                    StringBuffer name = new StringBuffer();
                    // All seven slots go into the name, with unused ones as '_'.
                    for (int i = 0; i < 7; i++) name.append(letters[curChars[i]]);
                    currentName = name.toString();
                    playerRegistered = true;
                    resetProgress();
                    // The loading screen is entered with ps == 20, which sends it on to the score
                    // list; leaving state 20 here also runs submitHighScore inside changeState.
                    changeState(254);
                }
                else if (gameAction == Canvas.FIRE) curPos++;
            }
            break;
            case Canvas.UP:
                // UP steps back in the alphabet and DOWN steps forward; values that leave the
                // range are wrapped below.
                curChars[curPos]--;
                break;
            case Canvas.LEFT:
                curPos--;
                break;
            case Canvas.RIGHT:
                curPos++;
                break;
            case Canvas.DOWN:
                curChars[curPos]++;
                break;
            default:
            }
            // wrap around cursor position (0-6, 7 positions only)
            while (curPos < 0)
                curPos += 7;
            curPos %= 7;
            // wrap character selection (0-36, 37 characters)
            if (curChars[curPos] < 0) curChars[curPos] = letters.length - 1;
            else curChars[curPos] = (curChars[curPos] % letters.length);
        }
        break;
        case 21:
        {
            if (gameAction == Canvas.FIRE || gameAction == -11 || gameAction == -12)
            {
                // Leaving the score list drops the logo and the list copy before the main menu
                // opens.
                renderer.logo = null;
                changeState(29);
                playerInfo = null;
            }
        }
        break;
        case 30:
        case 31:
        case 33:
        {
            // Setting stateStartTime to -1 makes the elapsed-time check pass at once, ending the
            // wait early.
            if (gameAction == Canvas.FIRE || gameAction == -11 || gameAction == -12)
            {
                stateStartTime = -1;
            }
        }
        break;
        case 32:
        {
            if (gameAction == -11 || gameAction == Canvas.FIRE)
            {
                // Passing id 2 while s is 32 makes handleMenuAction skip the question and open the
                // difficulty menu.
                handleMenuAction(GameSettings.getText(2), new Integer(2));
            }
            else if (gameAction == -12)
            {
                changeState(29);
            }
            break;
        }
        default:
        }
    }

    /**
     * Load the current level unless a saved board is present, then let the renderer draw again.
     */
    public final boolean loadAndStart()
    {
        // When savedBoard is set, no level is loaded and play resumes on the kept board; only the
        // renderer flags below are cleared.
        if (board.savedBoard == null)
        {
            try
            {
                SoundManager.requestStop(1);

                renderer.reset();

                loadGameSounds();
                addProgress(10);

                int difficulty = GameSettings.difficulty;
                // Level mode uses its own difficulty setting.
                if (GameSettings.levelMode) difficulty = GameSettings.levelDifficulty;
                // some levels have a replacement on these difficulties
                if (difficulty == 2 || difficulty == 3)
                {
                    switch (board.level)
                    {
                    case 4:
                        board.level = 31;
                        break;
                    case 12:
                        board.level = 32;
                        break;
                    case 17:
                        board.level = 33;
                        break;
                    default:
                        break;
                    }
                }
                // A random quick level resets the board before loading.
                if (GameSettings.randomLevel)
                {
                    board.resetLevel();
                }

                board.loadLevel(board.level);
                // Tops the bar up to 100, whatever was added before.
                addProgress(100);
            }
            catch (Exception e)
            {
            }
        }
        // Reached even when loading throws, because the exception is swallowed above; play is then
        // unfrozen on whatever the board holds.
        renderer.frozen = false;
        renderer.animating = false;
        return true;
    }

    /**
     *  Stop the music and load the game sounds.
     */
    public final void loadGameSounds()
    {
        // Adds 37 percent in all, spread around the loads of sounds 5 and 4 so the bar moves
        // between them.
        SoundManager.requestStop(1);
        addProgress(5);
        addProgress(8);
        addProgress(8);
        SoundManager.load(5, 0, 0);
        addProgress(8);
        SoundManager.load(4, 0, 0);
        addProgress(8);
    }

    /**
     *  Release the sound effects and load the menu sound.
     */
    public final void loadMenuSound()
    {
        // Frees the effects and loads sound 1, adding 65 percent to the bar.
        SoundManager.unloadEffects();
        addProgress(45);
        SoundManager.load(1, 0, 0);
        addProgress(20);
    }

    /**
     * Render the current screen status and perform minor transitions associated with the state (like waiting to load something or
     * waiting to return to another state).
     */
    public final void renderScreen(Graphics g)
    {
        // The pause screen replaces every state's drawing and skips the state's timed checks until
        // a key closes it.
        if (showingPauseScreen)
        {
            renderer.drawLogo(g);
            g.setColor(16777215);
            g.setFont(mediumFont);
            // Two centred lines; the second sits one line height plus 2 lower.
            g.drawString(GameSettings.getText(78), GameSettings.screenWidth >> 1, GameSettings.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(GameSettings.getText(79), GameSettings.screenWidth >> 1, (GameSettings.screenHeight >> 1) + 2 + GameSettings.lineHeight, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        switch (s)
        {
        case -1:
            renderer.drawSplash(g);
            // After 2.5 seconds the splash image is freed and state 133 begins.
            if ((System.currentTimeMillis() - stateStartTime) > 2500L)
            {
                renderer.splashImage = null;
                stateStartTime = System.currentTimeMillis();
                changeState(133);
            }
            break;

            // Menus
        case 2:
        case 3:
        case 5:
        case 7:
        case 13:
        case 25:
        case 29:
        case 32:
        case 100:
        case 131:
        case 132:
        {
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            // The sound question draws the logo instead of the background.
            if (s == 131) renderer.drawLogo(g);
            else renderer.drawBackground(g);
            menu.render(g);
            // Errors while drawing the moves text are ignored, so the menu still appears.
            try
            {
                g.setFont(largeFont);
                g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                GameSettings.drawText(g, board.moves, GameSettings.screenWidth >> 1,
                    (s == 4) ? ((GameSettings.screenHeight * 3) >> 3) : GameSettings.lineHeight, 16777215, 0, Graphics.HCENTER | Graphics.TOP);
            }
            catch (Exception e)
            {
            }
            break;
        }
        case 4: // CREDITS
        case 63:
        case 64:
        {
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            renderer.drawBackground(g);
            // update text offset
            velocity += (acceleration * midlet.gameCanvas.frameTime) >> 4;
            offset += (velocity * midlet.gameCanvas.frameTime) >> 4;
            // limit offset
            if (offset < 0)
            {
                offset = 0;
                velocity = 0;
            }
            int topY = 10;
            // Screens 130 wide or less get a 1 pixel margin and the full width for text; wider
            // screens get 10 on each side.
            int leftX = (GameSettings.screenWidth <= 130) ? 1 : 10;
            String text = "";
            if (s == 64)
            {
                text = GameSettings.getText(0);
            }
            else if (s == 63)
            {
                text = GameSettings.getText(1);
            }
            else if (s == 4)
            {
                text = creditsText;
                GameSettings.drawText(g, "(c)2006 Sample Studio", GameSettings.screenWidth / 2, 10, 1);
                topY = 10 + GameSettings.lineHeight * 2;
            }
            // the text returns true once it has scrolled out
            if (offset >= 268435456 || GameSettings.drawText(g, text, leftX, topY,
                GameSettings.screenWidth - ((GameSettings.screenWidth <= 130) ? 0 : 20),
                GameSettings.screenHeight - topY - GameSettings.lineHeight,
                offset >> 4, 1))
            {
                if (s == 4)
                {
                    changeState(3);
                }
                else if (pps == 100)
                {
                    changeState(100);
                }
                else if (s == 63)
                {
                    changeState(9);
                }
                else
                {
                    changeState(29);
                }
            }
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            menu.drawSoftKeys(g);
        }
        break;

        case 9:
        case 12:
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            renderer.drawBackground(g);
            menu.render(g);
            break;

            // gameplay
        case 10:
        {
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            // The first play frame after input was locked unlocks it. When a message is set, it
            // switches to the scroll state, whose entry setup places the text.
            if (inputLocked)
            {
                inputLocked = false;
                if (scrollText != "")
                {
                    scrollOffset = 0;
                    changeState(16);
                }
            }
            renderer.drawPlayScreen(g);
            break;
        }

            // scrolling text
        case 16:
        {
            // Message band: two lines high, starting one line above the middle of the screen.
            int top = GameSettings.screenHeight / 2 - GameSettings.lineHeight;
            int right = GameSettings.screenWidth - 2;
            int bottom = top + GameSettings.lineHeight / 2;
            int width = GameSettings.screenWidth;
            int height = GameSettings.lineHeight * 2;
            if (!renderer.frozen)
            {
                renderer.drawPlayScreen(g);
            }
            g.setColor(0);
            g.setClip(0, top, width + 2, height + 2);
            g.fillRect(0, top, width, height);
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            g.setColor(0);
            // Holding LEFT adds 3 per frame; from -64 the speed reaches +2 after 22 frames, and
            // the text then moves right.
            if (holdingLeft)
            {
                scrollSpeed += 3;
            }
            else if (holdingRight)
            {
                scrollSpeed -= 3;
            }
            scrollOffset += scrollSpeed;
            // The message ends, and play resumes, once scrollOffset drops below -32.
            if (scrollOffset < -32)
            {
                changeState(10);
            }
            GameSettings.drawText(g, scrollText, scrollOffset >> 5, bottom, 2);
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.drawLine(0, top, right, top);
            g.drawLine(0, top, 0, bottom);
            g.setColor(0);
            g.drawLine(0, top - 1, right, top - 1);
            g.drawLine(-1, top, -1, bottom);
            g.setColor(0);
            g.drawLine(right, top, right, bottom);
            g.drawLine(right, bottom, 0, bottom);
            g.setColor(0);
            g.drawLine(right + 1, top, right + 1, bottom);
            g.drawLine(right, bottom + 1, 0, bottom + 1);
            break;
        }

        case 20:
            renderer.drawNameEntry(g);
            break;

        case 21:
            renderer.drawScoreList(g);
            break;

        case 26:
        {
            renderer.drawIntro(g);
            // The intro shows for 5 seconds, then the main menu opens.
            if ((System.currentTimeMillis() - stateStartTime) > 5000L)
            {
                changeState(29);
            }
            break;
        }

        case 30:   // level finished
        {
            // game finished text box
            int topPad = (GameSettings.lineHeight * 3);
            int sidePad = (GameSettings.screenWidth < 128) ? 2 : GameSettings.screenWidth / 12;
            int top = (GameSettings.screenHeight / 2) - (topPad);
            int boxHeight = topPad * 2;
            if (board.newBest)
            {
                top -= GameSettings.lineHeight;
                boxHeight += GameSettings.lineHeight;
            }
            if (board.firstBonus)
            {
                top -= GameSettings.lineHeight;
                boxHeight += GameSettings.lineHeight;
            }
            if (top < 2) top = 2;
            renderer.drawBox(g, sidePad, top, (GameSettings.screenWidth - ((sidePad * 2))), boxHeight);

            int yLine = top;
            int lineSpacing = (GameSettings.lineHeight + (GameSettings.lineHeight / 4));
            // Without the campaign total line, the text starts three quarters of a line lower.
            if (board.campaign == false)
            {
                yLine += GameSettings.lineHeight / 2 + (GameSettings.lineHeight / 4);
            }

            g.setFont(mediumFont);
            int difficulty = GameSettings.difficulty;
            if (GameSettings.levelMode) difficulty = GameSettings.levelDifficulty;

            // map the replacement levels back to their numbers
            int level = board.level;
            if (difficulty == 2 || difficulty == 3)
            {
                switch (level)
                {
                case 31:
                    level = 4;
                    break;
                case 32:
                    level = 12;
                    break;
                case 33:
                    level = 17;
                    break;
                default:
                    break;
                }
            }

            String text;
            // Level 30 shows its own text; other levels show the whole seconds left, for example
            // 45678 ms as 45.
            if (level == 30)
            {
                text = GameSettings.getText(3);
            }
            else
            {
                text = GameSettings.getText(57) + (board.timeLeftMs / 1000) + GameSettings.getText(25);
            }

            int textY = yLine + (GameSettings.lineHeight / 2);
            // Without a bonus line, the first line moves down half a line.
            if (board.bonus == 0)
            {
                textY += GameSettings.lineHeight / 2;
            }
            GameSettings.drawText(g, text, GameSettings.screenWidth / 2, textY + 1, 1);
            if (board.newBest)
            {
                textY += lineSpacing;
                GameSettings.drawText(g, GameSettings.getText(67), GameSettings.screenWidth / 2, textY, 1);
            }

            if (board.bonus > 0)
            {
                textY += lineSpacing;
                String bonusLabel = GameSettings.getText(58);
                GameSettings.drawText(g, bonusLabel + board.bonus, GameSettings.screenWidth / 2, textY, 1);
            }

            if (board.firstBonus)
            {
                textY += lineSpacing;
                GameSettings.drawText(g, GameSettings.getText(68), GameSettings.screenWidth / 2, textY, 1);
            }

            int scoreY = textY + lineSpacing;
            GameSettings.drawText(g, GameSettings.getText(23) + ": " + board.levelScore, GameSettings.screenWidth / 2, scoreY, 1);
            if (board.campaign)
            {
                // animate adding the score to the total.
                animatedScore += board.points / 33 + 1;
                if (animatedScore > board.points)
                {
                    animatedScore = board.points;
                }
                else if (stateStartTime > 0)
                {
                    stateStartTime = System.currentTimeMillis();
                }
                GameSettings.drawText(g, GameSettings.getText(24) + animatedScore, GameSettings.screenWidth / 2, scoreY + lineSpacing, 1);
            }

            // Level 30 or above ends the game. A campaign is marked finished and flagged for the
            // score check, progress is saved, and endGame leads to state 19.
            if ((System.currentTimeMillis() - stateStartTime) > 5000L)
            {
                // check here for the last level.
                if (board.level >= 30)
                {
                    if (board.campaign)
                    {
                        board.campaignFinished = true;
                        board.scoreCheckPending = true;
                    }
                    saveSettings(false);
                    endGame();
                    break;
                }

                if (GameSettings.randomLevel)
                {
                    board.resetLevel();
                }

                changeState(31);
            }
            break;
        }

        case 31: // next level notice
        {
            g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
            renderer.drawBackground(g);
            g.setFont(smallFont);
            // In quick play on the last level, the notice adds three more lines and the game then
            // ends instead of loading a next level. The shown number is the next level unless the
            // level is random.
            if ((board.level == maxLevel) && !board.campaign && !GameSettings.randomLevel)
            {
                GameSettings.drawText(g, GameSettings.getText(20) + " " + (board.level + (GameSettings.randomLevel ? 0 : 1)),
                    GameSettings.screenWidth / 2, GameSettings.screenHeight / 2 - GameSettings.lineHeight - GameSettings.lineHeight * 2, 1);
                GameSettings.drawText(g, GameSettings.getText(70), GameSettings.screenWidth / 2, GameSettings.screenHeight / 2 - GameSettings.lineHeight, 1);
                GameSettings.drawText(g, GameSettings.getText(71), GameSettings.screenWidth / 2, GameSettings.screenHeight / 2 - GameSettings.lineHeight + GameSettings.lineHeight, 1);
                GameSettings.drawText(g, GameSettings.getText(72), GameSettings.screenWidth / 2, GameSettings.screenHeight / 2 - GameSettings.lineHeight + GameSettings.lineHeight * 2, 1);
            }
            else
            {
                GameSettings.drawText(g, GameSettings.getText(20) + " " + (board.level + (GameSettings.randomLevel ? 0 : 1)),
                    GameSettings.screenWidth / 2, GameSettings.screenHeight / 2 - GameSettings.lineHeight, 1);
            }

            if ((System.currentTimeMillis() - stateStartTime) > 5000L)
            {
                if (board.level == maxLevel && !board.campaign && !GameSettings.randomLevel)
                {
                    endGame();
                    break;
                }
                // Otherwise the board moves on and play restarts through state 10, which loads
                // directly because ps is 31.
                board.nextLevel();
                changeState(10);
            }
            break;
        }

        case 33:
        {
            g.setFont(mediumFont);
            int centerY = GameSettings.screenHeight / 2;
            int boxWidth = 120;
            // Box width is 200 at 240 pixels wide or more, 150 from 176, otherwise 120; the box is
            // 64 high and centred.
            if (GameSettings.screenWidth >= 240)
            {
                boxWidth = 200;
            }
            else if (GameSettings.screenWidth >= 176)
            {
                boxWidth = 150;
            }
            int boxX = GameSettings.screenWidth / 2 - boxWidth / 2;
            int boxY = GameSettings.screenHeight / 2 - 32;
            renderer.drawBox(g, boxX, boxY, boxWidth, 64);
            // When time ran out, an extra text sits above the game-over line.
            if (board.timeUp)
            {
                GameSettings.drawText(g, GameSettings.getText(56), GameSettings.screenWidth / 2, centerY - 1, 9);
                GameSettings.drawText(g, GameSettings.getText(4), GameSettings.screenWidth / 2, centerY + 1, 1);
            }
            else
            {
                GameSettings.drawText(g, GameSettings.getText(4), GameSettings.screenWidth / 2, centerY - GameSettings.lineHeight / 2, 1);
            }

            if ((System.currentTimeMillis() - stateStartTime) > 5000L)
            {
                // After 5 seconds the game-over menu follows.
                changeState(12);
            }
            break;
        }

        case 34:
            renderer.drawPlayScreen(g);
            // Shows the play screen for 2.5 seconds before the game-over box.
            if ((System.currentTimeMillis() - stateStartTime) > 2500L)
            {
                changeState(33);
            }
            break;

        case 35:
            renderer.drawPlayScreen(g);
            // The wait is 5 seconds while the sound is on, for the win tune, and 0.5
            // seconds otherwise.
            if ((System.currentTimeMillis() - stateStartTime) > (GameSettings.soundOn ? 5000L : 500L))
            {
                changeState(30);
            }
            break;

        case 66:
        {
            menu.show(false, false);
            g.setFont(smallFont);
            GameSettings.drawText(g, GameSettings.getText(16),
                GameSettings.screenWidth / 2, (GameSettings.screenHeight / 2) - (GameSettings.lineHeight / 2), 1);
            // handleMenuAction reset frameCounter before entering, so the loading text shows for 3
            // frames before the text screen. If the previous state was neither 29 nor 100, such as
            // the pause menu, the pause help opens instead of the instructions.
            frameCounter++;
            // only if 3 frames were drawn we can go on
            if (frameCounter == 3)
            {
                if (ps != 29 && ps != 100)
                {
                    changeState(63);
                }
                else
                {
                    changeState(64);
                }
            }
            break;
        }

        case 133:
        {
            // After 5 seconds, a settings store that could not be read leads to the sound
            // question; otherwise the menu sound is loaded and the intro starts.
            if (System.currentTimeMillis() - stateStartTime > 5000L)
            {
                if (storeError)
                {
                    changeState(131);
                }
                else
                {
                    loadMenuSound();
                    changeState(26);
                }
            }
            break;
        }

        case 134:
        case 254: // loading screen
        {
            SoundManager.requestStop(1);
            if (loadComplete == false)
            {
                renderer.drawBackground(g);
                g.setFont(smallFont);
                GameSettings.drawText(g, GameSettings.getText(16),
                    GameSettings.screenWidth / 2, (GameSettings.screenHeight / 2) - (GameSettings.lineHeight / 2), 1);
            }
            // The bar spans the middle half of the screen. Example: width 176 gives x 44 and width
            // 88, so 50 percent fills 44 pixels.
            int barX = (GameSettings.screenWidth / 4);
            int barWidth = GameSettings.screenWidth - barX - barX;
            int barY = (GameSettings.screenHeight / 2) + GameSettings.lineHeight;

            g.setColor(10847552);
            g.drawRect(barX - 1, barY - 1, barWidth + 1, 7);
            g.setColor(16762442);
            g.fillRect(barX, barY, (loadProgress * barWidth) / 100, 6);

            // count until complete...
            frameCounter++;
            // The work runs once, on the first frame after loadDelay frames, and loadComplete
            // blocks any repeat.
            if (frameCounter > loadDelay && loadComplete == false)
            {
                // State 134 shuts the game down through abortGame.
                if (s == 134)
                {
                    loadComplete = true;
                    SoundManager.requestStop(1);
                    abortGame();
                    break;
                }
                // Unless coming from the score check or name entry, the level is loaded and s is
                // set to 10 directly, so no entry code runs and ps and pps keep their values.
                if (ps != 20 && ps != 19)
                {
                    SoundManager.requestStop(1);
                    loadComplete = true;
                    addProgress(15);
                    menu.releaseTitle();
                    addProgress(10);
                    loadAndStart();
                    s = 10;
                    break;
                }
                // From the score check or name entry, the menu sound is loaded and the score list
                // is shown. submitHighScore here writes only if a name is still registered, since
                // the changeState that left state 20 has already used it.
                loadComplete = true;
                loadMenuSound();
                if (ps == 20)
                {
                    submitHighScore();
                    addProgress(15);
                }
                addProgress(100);
                changeState(21);
                menu.selected = 0;
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     *  Common setup of the menu panel for the text screens.
     *
     *      newGame         whether the soft keys are those of the main menu.
     */
    private final void setupMenu(boolean newGame)
    {
        // Shared start for text screens: clears the progress counters, reopens the menu panel in
        // caption mode and computes the hint text position from the screen size.
        resetProgress();
        menu.show(true, false);
        menu.captionMode = true;
        menuY = (GameSettings.screenHeight - ((GameSettings.lineHeight * 2) + menu.listTop + 3));
        menuX = GameSettings.screenWidth - GameSettings.lineHeight;
        GameSettings.reset();
        // newGame selects the main-menu soft keys and resets the selection; otherwise board.moves
        // is zeroed, and the menu screens draw that value.
        if (newGame)
        {
            menu.selected = 0;
            menu.setLeftText(GameSettings.getText(29));
            menu.setRightText(GameSettings.getText(6));
        }
        else
        {
            board.moves = 0;
            menu.setLeftText(GameSettings.getText(30));
            menu.setRightText(GameSettings.getText(6));
        }
    }

    private final void showCredits()
    {
        setupMenu(false);
        menu.caption = "";
        // Credits scroll from the top at holdSpeed with no acceleration.
        velocity = holdSpeed;
        acceleration = 0;
        offset = 0;
        menu.setLeftText(GameSettings.getText(8));
        menu.setRightText(GameSettings.getText(9));
    }

    private final void showNewGameQuestion()
    {
        setupMenu(false);
        menu.caption = "";
        // The question text is laid out at the hint position set by setupMenu.
        GameSettings.layoutText(GameSettings.getText(73), menuX, menuY, largeFont, 2);
        menu.setLeftText(GameSettings.getText(74));
        menu.setRightText(GameSettings.getText(75));
    }

    private final void showInstructions()
    {
        setupMenu(false);
        // Same scroll start as the credits; renderScreen draws getText(0) for this screen.
        menu.caption = GameSettings.getText(7);
        velocity = holdSpeed;
        acceleration = 0;
        offset = 0;
        menu.setLeftText(GameSettings.getText(8));
        menu.setRightText(GameSettings.getText(9));
    }

    private final void showPauseHelp()
    {
        setupMenu(false);
        // Same scroll start as the instructions; renderScreen draws getText(1) here and returns to
        // the pause menu.
        menu.caption = GameSettings.getText(7);
        velocity = holdSpeed;
        acceleration = 0;
        offset = 0;
        menu.setLeftText(GameSettings.getText(8));
        menu.setRightText(GameSettings.getText(9));
    }

    private final void showDifficultyMenu()
    {
        setupMenuLayout();
        menu.caption = GameSettings.getText(76);
        menu.applyIndentedLayout(0);
        menu.captionMode = true;
        menu.titleMode = false;
        GameSettings.reset();
        // Items 12, 15, 14 and 13 set difficulty 0, 2, 1 and 3 in handleMenuAction; item 7 opens
        // the instructions.
        menu.addItem(12);
        menu.addItem(15);
        menu.addItem(14);
        menu.addItem(13);
        menu.addItem(7);
        menu.copyValues(Icons.images, 8);
        menu.setLeftText(GameSettings.getText(5));
        menu.setRightText(GameSettings.getText(6));
    }

    private final void showMainMenu()
    {
        setupMenu(true);
        setupMenuLayout();
        menu.caption = GameSettings.getText(64);
        menu.applyIndentedLayout(0);
        menu.titleMode = true;
        menu.copyValues(Icons.images, 8);
        // Entering the main menu leaves any campaign: board.campaign is cleared and the level is
        // reset to 1.
        board.campaign = false;
        board.level = 1;
        // continue is offered only when there is progress to continue
        if (unlockLevels > 1 && !board.campaignFinished)
        {
            menu.addItem(17);
        }
        menu.addItem(2);
        if (maxLevel > 1)
        {
            // The level picker runs from 1 to maxLevel + 1; handleMenuAction treats the top value
            // as a random level.
            menu.addValueItem(31, (short) 1, (short) (maxLevel + 1), false, GameSettings.getText(31), "");
        }
        menu.addItem(49);
        menu.addItem(27);
        menu.addItem(7);
        menu.setLeftText(GameSettings.getText(29));
        menu.setRightText(GameSettings.getText(28));
    }

    private final void setupMenuLayout()
    {
        menu.show(true, true);
        menu.selected = 0;
        menu.padding = 4;

        // Screens 130 high or less start the list at the top with items spaced -2; taller screens
        // use a list top of 5 and a quarter-line spacing.
        if (GameSettings.screenHeight <= 130) menu.listTop = 0;
        else menu.listTop = 5;

        menu.captionFont = mediumFont;
        menu.softKeyFont = largeFont;

        menu.indent = menu.padding;
        if (GameSettings.screenHeight <= 130)
        {
            menu.itemSpacing = -2;
        }
        else
        {
            menu.itemSpacing = GameSettings.lineHeight >> 2;
        }
    }

    private final void showPauseMenu()
    {
        setupMenuLayout();
        // Replacement levels 31, 32 and 33 are shown as 4, 12 and 17, whatever the difficulty.
        int level = board.level;
        if (level == 31)
        {
            level = 4;
        }
        else if (level == 32)
        {
            level = 12;
        }
        else if (level == 33)
        {
            level = 17;
        }

        // Narrow screens leave the level number out of the caption.
        if (GameSettings.screenWidth < 128)
        {
            menu.caption = GameSettings.getText(33);
        }
        else
        {
            menu.caption = GameSettings.getText(33) + ", " + GameSettings.getText(21) +
                " " + level;
        }
        menu.captionMode = true;
        menu.copyValues(Icons.images, 8);
        menu.applyIndentedLayout(0);
        menu.addItem(17);
        menu.addItem(34);
        menu.addItem(35);
        // sound toggle
        if (!GameSettings.soundOn)
        {
            // The toggle shows item 55 while sound is off and 54 while it is on; selecting one
            // switches the sound and swaps the item to the other.
            menu.addValueItem(55, (short) 0, (short) 0, false, null, null);
        }
        else
        {
            menu.addValueItem(54, (short) 0, (short) 0, false, null, null);
        }
        menu.addItem(7);
        menu.setLeftText(GameSettings.getText(36));
        menu.setRightText(GameSettings.getText(6));
    }

    private final void showSoundQuestion()
    {
        setupMenuLayout();
        // Items 38 and 39 turn sound on or off, save, and go on to the intro.
        menu.caption = GameSettings.getText(37);
        menu.captionMode = true;
        menu.titleMode = false;
        menu.hasHeader = true;
        menu.applyIndentedLayout(0);
        menu.copyValues(Icons.images, 8);
        menu.applyIndentedLayout(0);
        menu.addItem(38);
        menu.addItem(39);
        menu.setLeftText(GameSettings.getText(5));
    }

    private final void showSoundTypeMenu()
    {
        menu.show(true, false);
        menu.captionMode = true;
        menu.caption = GameSettings.getText(40);
        menu.selected = 0;
        // Items 42, 41, 43 and 44 set soundMode 0, 1, 2 and 3 and return to the options menu.
        menu.addItem(42);
        menu.addItem(41);
        menu.addItem(43);
        menu.addItem(44);
        menu.setLeftText(GameSettings.getText(5));
        menu.setRightText(GameSettings.getText(6));
    }

    private final void showGameOverMenu()
    {
        menu.show(true, false);
        // Item 18 replays the level with the kept board dropped; item 35 ends the game, since s is
        // 12 here.
        menu.addItem(18);
        menu.addItem(35);
        if (GameSettings.screenWidth <= 130) menu.titleX = 5;
        menu.clearSoftKeys();
        menu.setLeftText(GameSettings.getText(29));
    }

    private final void showQuitQuestion()
    {
        menu.show(true, false);
        menu.listTop = 5;
        menu.captionMode = true;
        menu.caption = GameSettings.getText(45);
        // Items 46 and 47 depend on s. In the pause menu they end the game or return to the pause
        // menu; elsewhere they quit or go back to state 2.
        menu.addItem(46);
        menu.addItem(47);
        menu.selected = 0;
        menu.clearSoftKeys();
        menu.setLeftText(GameSettings.getText(29));
        menu.setRightText(GameSettings.getText(6));
    }

    private final void showOptionsMenu(boolean allowReset)
    {
        menu.show(allowReset, false);
        menu.captionMode = true;
        menu.caption = GameSettings.getText(27);
        menu.selected = 0;
        // sound toggle
        if (!GameSettings.soundOn)
        {
            menu.addValueItem(55, (short) 0, (short) 0, false, null, null);
        }
        else
        {
            menu.addValueItem(54, (short) 0, (short) 0, false, null, null);
        }
        // Item 53 opens the credits.
        menu.addItem(53);
        menu.setLeftText(GameSettings.getText(29));
        menu.setRightText(GameSettings.getText(6));
    }

    /**
     *  When some difficulty was selected (normal or level mode), set parameters and start a new game.
     */
    final void onDifficultySelected()
    {
        // Level mode keeps the level chosen in the picker and starts from zero points, with no
        // campaign progress.
        if (GameSettings.levelMode)
        {
            board.points = 0;
            board.totalScore = 0;
            board.savedBoard = null;
            board.savedLayout = null;
            renderer.scrollPos = 0;
            menu.show(true, false);
            // ps is 100 here, so play starts through the loading screen.
            changeState(10);
        }
        else
        {
            // A new campaign restarts at level 1, clears the finished flag and saves at once, so
            // the main menu offers continue only once unlockLevels is above 1 again.
            board.campaign = true;
            board.level = 1;
            unlockLevels = 1;
            board.campaignFinished = false;
            board.totalScore = 0;
            board.points = 0;
            menu.show(true, false);
            changeState(10);

            saveSettings(false);
        }
    }

    /**
     *  Drop the saved game and go on to the high score check.
     */
    public final void endGame()
    {
        // State 19 asks for a name only when board.scoreCheckPending is set, and this method does
        // not set it; state 30 sets it before calling here for a finished campaign.
        renderer.reset();
        board.savedBoard = null;
        board.savedLayout = null;
        menu.selected = 0;
        SoundManager.requestStop(1);
        changeState(19);
    }

    /**
     *  Do the requested menu handling action for the menu item with specified id and optional text.
     */
    public final void handleMenuAction(String text, Integer id)
    {
        switch (id.intValue())
        {
        case 2: // new game
        {
            GameSettings.levelMode = false;
            GameSettings.randomLevel = false;
            // ask first when there is progress to continue
            if (s != 32 && unlockLevels > 1 && !board.campaignFinished)
            {
                changeState(32);
                break;
            }
            changeState(100);
            break;
        }
        case 7:
        {
            // Resetting the counter starts the 3-frame delay of state 66 from zero.
            resetProgress();
            changeState(66);
            break;
        }
        case 11:
            break;
        case 12:
        {
            SoundManager.requestStop(1);
            if (GameSettings.levelMode) GameSettings.levelDifficulty = 0;
            else GameSettings.difficulty = 0;
            onDifficultySelected();
            break;
        }
        case 13:
        {
            SoundManager.requestStop(1);
            if (GameSettings.levelMode) GameSettings.levelDifficulty = 3;
            else GameSettings.difficulty = 3;
            onDifficultySelected();
            break;
        }
        case 14:
        {
            SoundManager.requestStop(1);
            if (GameSettings.levelMode) GameSettings.levelDifficulty = 1;
            else GameSettings.difficulty = 1;
            onDifficultySelected();
            break;
        }
        case 15:
        {
            SoundManager.requestStop(1);
            if (GameSettings.levelMode) GameSettings.levelDifficulty = 2;
            else GameSettings.difficulty = 2;
            onDifficultySelected();
            break;
        }
        case 17:
        case 26:
        {
            // continue a previous game unless a board is still kept
            if (board.savedBoard == null)
            {
                board.campaign = true;
                GameSettings.levelMode = false;
                GameSettings.randomLevel = false;
                board.savedLayout = null;
                board.points = board.levelStartScore;
                board.level = unlockLevels;
                loadAndStart();
                menu.show(true, false);
            }
            changeState(10);
            break;
        }
        case 18:
        {
            board.savedBoard = null;
            menu.show(true, false);
            changeState(10);
            break;
        }
        case 27:
        {
            changeState(3);
            break;
        }
        case 28:
            break;
        case 31: // quick level
        {
            GameSettings.levelMode = true;
            // Values up to maxLevel pick that level and open the difficulty menu; the extra top
            // value picks a random level and difficulty and starts at once.
            if (menu.getSelectedValue() <= maxLevel)
            {
                GameSettings.randomLevel = false;
                board.level = menu.getSelectedValue();
                changeState(100);
            }
            else
            {
                // the value past the last level picks a random level
                GameSettings.randomLevel = true;
                GameSettings.levelDifficulty = GameSettings.randomInt(8);
                // Any result above 3 becomes difficulty 0.
                if (GameSettings.levelDifficulty > 3) GameSettings.levelDifficulty = 0;

                board.level = GameSettings.randomInt(maxLevel);
                board.points = 0;
                board.totalScore = 0;
                board.campaign = false;
                board.savedBoard = null;
                board.savedLayout = null;
                renderer.scrollPos = 0;
                menu.show(true, false);
                changeState(10);
            }
            break;
        }
        case 34:
        {
            board.savedBoard = null;
            board.savedLayout = null;
            menu.show(true, false);
            changeState(10);
            break;
        }
        case 35:
        {
            // From the game-over menu this ends the game; from the pause menu it asks first.
            if (s == 12)
            {
                endGame();
            }
            else
            {
                showQuitQuestion();
            }
            break;
        }
        case 38:
        {
            GameSettings.soundOn = true;
            menu.selected = 0;
            saveSettings(false);
            loadMenuSound();
            changeState(26);
            break;
        }
        case 39:
        {
            GameSettings.soundOn = false;
            menu.selected = 0;
            saveSettings(false);
            changeState(26);
            break;
        }
        case 40:
        {
            changeState(13);
            break;
        }
        case 41:
        {
            GameSettings.soundMode = 1;
            saveSettings(false);
            changeState(3);
            break;
        }
        case 42:
        {
            GameSettings.soundMode = 0;
            saveSettings(false);
            changeState(3);
            break;
        }
        case 43:
        {
            GameSettings.soundMode = 2;
            saveSettings(false);
            changeState(3);
            break;
        }
        case 44:
        {
            GameSettings.soundMode = 3;
            saveSettings(false);
            changeState(3);
            break;
        }
        case 46: // yes
        {
            // In the pause menu, yes ends the game; elsewhere it silences the sound and enters
            // state 134, which quits after the loading delay.
            if (s == 9)
            {
                endGame();
            }
            else
            {
                GameSettings.soundOn = false;
                SoundManager.requestStop(1);
                resetProgress();
                changeState(134);
            }
            break;
        }
        case 47: // no
        {
            if (s == 9)
            {
                showPauseMenu();
            }
            else
            {
                changeState(2);
            }
            break;
        }
        case 48:
        {
            changeState(2);
            break;
        }
        case 49:
        {
            menu.selected = 0;
            SoundManager.requestStop(1);
            changeState(21);
            break;
        }
        case 53:
        {
            changeState(4);
            break;
        }
        case 54:
        {
            // Track 1 is stopped only outside the pause menu.
            if (s != 9) SoundManager.requestStop(1);
            GameSettings.soundOn = false;
            saveSettings(false);
            menu.setSelectedCode(55);
            break;
        }
        case 55:
        {
            GameSettings.soundOn = true;
            saveSettings(false);
            // Outside the pause menu the menu music restarts; in the pause menu the game sounds
            // are reloaded instead.
            if (s != 9)
            {
                loadMenuSound();
                SoundManager.queue(1, true);
            }
            else
            {
                loadGameSounds();
            }
            menu.setSelectedCode(54);
            break;
        }
        default:
            break;
        }
    }

    /**
     *  Stop the sound and leave the game through the midlet.
     */
    private final void abortGame()
    {
        // Runs from the loading screen in state 134 after loadComplete is set, so each addProgress
        // call repaints the bar before the midlet quits.
        GameSettings.soundOn = false;
        SoundManager.requestStop(1);
        addProgress(10);
        renderer.reset();
        addProgress(100);
        midlet.quit();
    }

    private final void showHighScores()
    {
        // The list is read from the store again each time it is shown, with defaults added first
        // if it is short.
        initScoreList();
        loadHighScores();
        menu.show(true, false);
        menu.captionMode = true;
        menu.caption = GameSettings.getText(49);
        renderer.reset();
        renderer.prepare();
        menu.setLeftText(GameSettings.getText(36));
        menu.setRightText(GameSettings.getText(28));
        menuMusicPending = true;
    }

    /**
     *  Fill the score list with default entries while it has fewer than five.
     */
    private final void initScoreList()
    {
        // Missing entries are filled from the front of the defaults. Example: with 3 stored
        // entries the loop runs i = 2 to 4 and inserts the first three defaults before saving.
        String storeName = "apd_lightup";
        RecordList list = new RecordList(playerInfoStore, 5, storeName);
        String[] nicks = {"ACE", "BOLT", "COMET", "DASH", "FLASH"};
        int[] levelReached = {15, 12, 9, 6, 3};
        if (storeName == "apd_clear")
        {
            levelReached = new int[]{0, 0, 0, 0, 0};
        }
        int[] scores = {1500, 1200, 900, 600, 300};
        int index = 0;
        if (list.count < 5)
        {
            // The loop starts at count - 1, so when the list is empty it runs from -1. The i >=
            // 0 test skips that pass, and index still counts from the first default entry.
            for (int i = list.count - 1; i < 5; i++)
            {
                if (i >= 0 && i < 5)
                {
                    if (storeName == "apd_clear" || storeName == "apd_clear2")
                    {
                        levelReached[index] = 0;
                    }
                    list.insert(new RecordItem(nicks[index], levelReached[index], scores[index]));
                    index++;
                }
            }
            list.saveToStore(storeName, true);
        }
    }

    /**
     *  Load high scores on initialization or score list retrieval.
     */
    public final void loadHighScores()
    {
        String storeName = "apd_lightup";
        try
        {
            // Each item is copied into a new RecordItem, so playerInfo does not share objects with
            // the list; an exception leaves listCount and playerInfo as far as they were set.
            RecordList list = new RecordList(playerInfoStore, 5, storeName);

            // copy data from the store into the array.
            listCount = list.count;
            playerInfo = new RecordItem[listCount];

            for (int i = 0; i < list.count; i++)
            {
                final RecordItem src = list.items[i];
                playerInfo[i] = new RecordItem(src.getName(), src.getLevel(), src.getScore());
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     *  Store the player score. Nothing is done unless a name was entered.
     */
    public final void submitHighScore()
    {
        String storeName = "apd_lightup";
        if (!playerRegistered)
        {
            return;
        }
        playerRegistered = false;
        RecordList list = new RecordList(playerInfoStore, 5, storeName);
        String playerName = new String(currentName);
        // take out all the '_' characters
        playerName = playerName.replace('_', ' ');
        int level = board.level;
        int difficulty = GameSettings.difficulty;
        if (GameSettings.levelMode) difficulty = GameSettings.levelDifficulty;
        // Replacement levels are stored under their original numbers, as on the level-finished
        // screen.
        if (difficulty == 2 || difficulty == 3)
        {
            switch (level)
            {
            case 31:
                level = 4;
                break;
            case 32:
                level = 12;
                break;
            case 33:
                level = 17;
                break;
            default:
                break;
            }
        }

        list.insert(new RecordItem(playerName, level, board.points));
        list.saveToStore(storeName, false);
    }

    /**
     *  Read game configuration and user data from the system.
     */
    public final void loadSettings()
    {
        RecordStore file = null;
        RecordEnumeration enumeration = null;
        try
        {
            file = RecordStore.openRecordStore("apd_lightup_cfg", true);
            enumeration = file.enumerateRecords(null, null, false);

            // Only the first record from the enumeration is read.
            ByteArrayInputStream bais = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream in = new DataInputStream(bais);

            try
            {
                // Fields are read in the exact order and types that saveSettings writes: six
                // shorts, two booleans, then three bytes. Changing one side without the other
                // shifts every later field.
                unlockLevels = in.readShort();
                maxLevel = in.readShort();
                board.bestLevelScore = in.readShort();
                board.totalScore = in.readShort();
                board.levelStartScore = in.readShort();
                board.lastLevelScore = in.readShort();

                board.gotBonus = in.readBoolean();
                // campaignFinished is stored, so after a finished game the main menu
                // stops offering continue across restarts.
                board.campaignFinished = in.readBoolean();
                byte fm = in.readByte();
                GameSettings.soundOn = (fm > 0);
                GameSettings.soundMode = in.readByte();
                GameSettings.difficulty = in.readByte();
            }
            catch (IOException e)
            {
                // A short or damaged record keeps the values already read and fills in minimum
                // levels and sound defaults; storeError leads to the sound question after the
                // splash.
                if (unlockLevels < 2) unlockLevels = 1;
                if (maxLevel < 2) maxLevel = 1;
                storeError = true;
                GameSettings.soundOn = false;
                GameSettings.soundMode = GameSettings.defaultSoundMode;
            }
        }
        catch (RecordStoreException e)
        {
            // no settings stored yet
            unlockLevels = 1;
            maxLevel = 1;
            board.totalScore = 0;
            GameSettings.soundOn = false;
            storeError = true;
            GameSettings.soundMode = GameSettings.defaultSoundMode;
            // When the store cannot be opened or has no record yet, nextRecord fails with a
            // RecordStoreException. Defaults are then written as a new first record, which later
            // saves overwrite as record 1.
            saveSettings(true);
        }
        try
        {
            if (enumeration != null)
            {
                // The enumeration and the store are released after both paths; a failure here also
                // sets storeError.
                enumeration.destroy();
            }
            if (file != null)
            {
                file.closeRecordStore();
            }
        }
        catch (RecordStoreException e)
        {
            storeError = true;
        }
    }

    /**
     *  Store game configuration and game settings and progress to the system.
     *
     *      resetStore      if set, add a new record instead of replacing record 1
     */
    public final void saveSettings(boolean resetStore)
    {
        try
        {
            RecordStore file = RecordStore.openRecordStore("apd_lightup_cfg", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try
            {
                out.writeShort(unlockLevels);
                out.writeShort(maxLevel);
                out.writeShort(board.bestLevelScore);
                out.writeShort(board.totalScore);
                out.writeShort(board.levelStartScore);
                out.writeShort(board.lastLevelScore);
                out.writeBoolean(board.gotBonus);
                out.writeBoolean(board.campaignFinished);
                // sound flag (as a byte)
                int fm = 0;
                if (GameSettings.soundOn) fm = 1;
                out.writeByte(fm);
                out.writeByte(GameSettings.soundMode);
                out.writeByte(GameSettings.difficulty);

                byte[] b = baos.toByteArray();
                // true appends a record, as loadSettings does for an empty store; otherwise record
                // 1 is overwritten.
                if (resetStore == true)
                {
                    file.addRecord(b, 0, b.length);
                }
                else
                {
                    file.setRecord(1, b, 0, b.length);
                }
            }
            catch (IOException e)
            {
            }
            file.closeRecordStore();
        }
        catch (Exception ex)
        {
            // Failures are dropped, and the settings are then not saved.
            return;
        }
    }

    /**
     *  Show the "press a key" screen when the game comes back on a menu.
     */
    public final void onShow()
    {
        switch (s)
        {
        case 2:
        case 3:
        case 4:
        case 5:
        case 13:
        case 25:
        case 29:
        case 32:
        case 63:
        case 64:
            // Coming back to these text and menu screens shows the pause screen. The next key press
            // only clears it and restarts the music.
            showingPauseScreen = true;
            break;
        default:
            break;
        }
        if (renderer != null)
        {
            // Whatever the state, drawing is unfrozen and any animation flag is cleared when the
            // game is shown again.
            renderer.frozen = false;
            renderer.animating = false;
        }
    }

    public final void onHide()
    {
        switch (s)
        {
        case 2:
        case 3:
        case 4:
        case 5:
        case 13:
        case 25:
        case 29:
        case 32:
        case 63:
        case 64:
            // Hiding a menu stops track 1. It starts again when the pause screen is closed by a key
            // press.
            SoundManager.requestStop(1);
            break;
        default:
            break;
        }
    }

    public final void releaseResources()
    {
        SoundManager.update();
    }
}
