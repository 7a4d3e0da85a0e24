package main;

import common.GameSettings;

import javax.microedition.lcdui.Canvas;

/**
 *  The puzzle played in state 10: a 5 x 5 grid of lamps and a cursor. Pressing a lamp switches it
 *  and its up, down, left and right neighbours; the level is won when every lamp is lit.
 */
public final class Board
{
    /**
     * Lamps are a row-major array of SIZE * SIZE = 25, with index = row * 5 + col.
     */
    public static final int SIZE = 5;

    private GameController game;
    public int level;
    public int points;
    public int levelScore;
    public int totalScore;
    public int levelStartScore;
    public int bestLevelScore;
    public int lastLevelScore;
    public int bonus;           // for a level solved in no more moves than the layout took
    public int timeLeftMs;
    public int moves;
    public boolean campaign;    // the level score is added to the points
    public boolean campaignFinished;
    public boolean scoreCheckPending;
    public boolean gotBonus;
    public boolean newBest;     // new best level score
    public boolean firstBonus;  // first bonus earned
    public boolean timeUp;
    public boolean[] savedBoard;  // the lamps of the level in play, null when none is
    public boolean[] savedLayout; // the level's starting layout
    public int cursor;
    private int presses;        // presses that built the layout

    public Board(GameController game)
    {
        this.game = game;
    }

    /**
     *  The level number as the player knows it: 31, 32 and 33 are played for 4, 12 and 17.
     */
    static final int shownLevel(int level)
    {
        switch (level)
        {
        case 31:
            return 4;
        case 32:
            return 12;
        case 33:
            return 17;
        default:
            return level;
        }
    }

    private final int difficulty()
    {
        return GameSettings.levelMode ? GameSettings.levelDifficulty : GameSettings.difficulty;
    }

    /**
     *  Switch the lamp at index and its four neighbours.
     */
    static final void press(boolean[] lamps, int index)
    {
        // The edge checks keep the cross on the grid. A corner press switches 3 lamps, an edge
        // press 4 and any other press 5. Pressing the same lamp twice undoes it.
        int row = index / SIZE;
        int col = index % SIZE;
        lamps[index] = !lamps[index];
        if (row > 0) lamps[index - SIZE] = !lamps[index - SIZE];
        if (row < SIZE - 1) lamps[index + SIZE] = !lamps[index + SIZE];
        if (col > 0) lamps[index - 1] = !lamps[index - 1];
        if (col < SIZE - 1) lamps[index + 1] = !lamps[index + 1];
    }

    /**
     *  Build the layout of level n unless one is kept (a lit grid with distinct lamps pressed, so
     *  it can always be solved), and start playing it.
     */
    public final void loadLevel(int n)
    {
        // A kept layout is replayed as it was. presses keeps its value from when the layout was
        // built, and the time and the bonus use it.
        if (savedLayout == null)
        {
            savedLayout = new boolean[SIZE * SIZE];
            boolean[] chosen = new boolean[SIZE * SIZE];
            // Level 1 gets 3 presses, and level 18 and on get 20. presses must stay at most 25, or
            // the loop below never finds enough distinct lamps.
            presses = Math.min(n + 2, 20);
            for (int i = 0; i < savedLayout.length; i++) savedLayout[i] = true;
            // i counts only a lamp not yet chosen, so exactly presses distinct lamps are switched.
            // Pressing them again lights every lamp.
            for (int i = 0; i < presses; )
            {
                int lamp = GameSettings.randomInt(SIZE * SIZE);
                if (!chosen[lamp])
                {
                    chosen[lamp] = true;
                    press(savedLayout, lamp);
                    i++;
                }
            }
        }
        savedBoard = new boolean[SIZE * SIZE];
        System.arraycopy(savedLayout, 0, savedBoard, 0, savedBoard.length);
        cursor = (SIZE * SIZE) / 2;
        moves = 0;
        // Example: 3 presses give 70 000 ms at difficulty 0 and 46 000 ms at difficulty 2.
        timeLeftMs = (10 + presses * (20 - 4 * difficulty())) * 1000;
        timeUp = false;
        newBest = false;
        firstBonus = false;
        bonus = 0;
        levelScore = 0;
        game.scrollText = GameSettings.getText(20) + " " + shownLevel(n);
        game.inputLocked = true;
    }

    public final void handleKeyPress(int gameAction, int keyCode)
    {
        switch (gameAction)
        {
        case Canvas.UP:
            // The cursor stays within 0 to 24. A move at the edge leaves it in place, but the
            // sound still plays.
            if (cursor >= SIZE) cursor -= SIZE;
            SoundManager.queue(5, false);
            break;
        case Canvas.DOWN:
            if (cursor < SIZE * (SIZE - 1)) cursor += SIZE;
            SoundManager.queue(5, false);
            break;
        case Canvas.LEFT:
            if (cursor % SIZE > 0) cursor--;
            SoundManager.queue(5, false);
            break;
        case Canvas.RIGHT:
            if (cursor % SIZE < SIZE - 1) cursor++;
            SoundManager.queue(5, false);
            break;
        case Canvas.FIRE:
            press(savedBoard, cursor);
            moves++;
            SoundManager.queue(4, false);
            // The level is won only when no lamp is dark; the first dark lamp ends the check.
            for (int i = 0; i < savedBoard.length; i++)
            {
                if (!savedBoard[i]) return;
            }
            levelWon();
            break;
        case -11:
        case -12:
            game.changeState(9);
            break;
        default:
            break;
        }
    }

    private final void levelWon()
    {
        int d = difficulty();
        // Example: difficulty 2, 6 moves for 6 presses and 40 s left give a bonus of 150 and a
        // score of 40 * 3 + 150 = 270.
        bonus = (moves <= presses) ? 50 * (d + 1) : 0;
        // True only on the level where gotBonus is first set.
        firstBonus = bonus > 0 && !gotBonus;
        if (bonus > 0) gotBonus = true;
        levelScore = (timeLeftMs / 1000) * (d + 1) + bonus;
        newBest = levelScore > bestLevelScore;
        if (newBest) bestLevelScore = levelScore;
        lastLevelScore = levelScore;
        // states 30 and 31 and nextLevel go on from the number the player knows
        level = shownLevel(level);
        game.changeState(35);
    }

    /**
     *  Count the time down while the level is played; at zero the level is lost.
     */
    public final void update(int ms)
    {
        // Once the state has left 10, later calls do nothing, so state 34 is entered only once.
        if (game.s != 10) return;
        timeLeftMs -= ms;
        if (timeLeftMs <= 0)
        {
            timeLeftMs = 0;
            timeUp = true;
            game.changeState(34);
        }
    }

    public final void nextLevel()
    {
        // random quick play has already shown the level that comes next
        if (!GameSettings.randomLevel) level++;
        // Both are dropped so that the next loadLevel builds a new layout.
        savedBoard = null;
        savedLayout = null;
        if (campaign)
        {
            // Only the campaign saves progress. The reached level is unlocked, and the points
            // become the level's starting score.
            game.unlockLevels = (short) level;
            levelStartScore = points;
            if (game.maxLevel < level) game.maxLevel = (short) level;
            game.saveSettings(false);
        }
    }

    public final void resetLevel()
    {
        // The board in play stays as it is; only the next loadLevel builds a new layout.
        savedLayout = null;
    }
}
