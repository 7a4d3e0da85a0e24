/*
 * Drives one running copy of the game for the whole class. Each test starts where the previous one
 * left the shared controller, board and record stores, so later tests rely on earlier progress.
 * Input goes through key, which sends a press and a release to the canvas, or through choose,
 * which runs the open menu's action without moving its selection. waitFor polls the controller's
 * state number and fails with the state it found, so each step is checked by the state it should
 * reach.
 */
package canvas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import common.GameSettings;
import common.MainMIDlet;
import common.RecordList;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.GameController;
import main.RecordItem;
import main.SoundManager;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet in MicroEmulator's headless host, as a phone does, and plays its jobs through
 * the keys and the menus' actions. The tests run in name order: the first one answers the sound
 * question of the first start, the last one leaves the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * The tests also send -3 for left and -4 for right.
     */
    private static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static MainMIDlet midlet;
    private static GameController game;
    private static long started;

    @BeforeClass
    public static void startInTheEmulator() {
        started = System.currentTimeMillis();
        // The JAD's path comes from the lamps.jad system property.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                System.getProperty("lamps.jad"), "common.MainMIDlet"});
        midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        // All assertions read this controller, the same object the running game updates.
        game = midlet.gameCanvas.engine;
    }

    private static void key(int keyCode) {
        midlet.gameCanvas.keyPressed(keyCode);
        midlet.gameCanvas.keyReleased(keyCode);
    }

    private static void waitFor(int state, long ms) {
        long end = System.currentTimeMillis() + ms;
        // This returns at once if the state already matches, and a state passed through between
        // two 10 ms polls is never seen.
        while (game.s != state) {
            if (System.currentTimeMillis() > end)
                fail("state " + game.s + " where " + state + " was awaited");
            pause(10);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** What a menu does once its item has been chosen. */
    private static void choose(int id) {
        // The open menu's caption is used, so the id acts on whichever menu is showing.
        game.handleMenuAction(game.menu.caption, new Integer(id));
    }

    private static void mainMenu() {
        // Jumps straight to state 29, so each test begins at the main menu whatever the last one
        // left.
        game.changeState(29);
        waitFor(29, 1000);
    }

    /** From the difficulty menu: past the loading screen and the level start text into play. */
    private static void play(int difficultyItem) {
        choose(difficultyItem);
        waitFor(16, 5000);
        key(FIRE);
        waitFor(10, 1000);
    }

    /** Lights every lamp, then presses the cursor's lamp twice. */
    private static void winLevel() {
        // The first FIRE unlights the cursor's cross, so play must go on; the second lights it
        // again, the grid is full, and levelWon moves to state 35.
        Arrays.fill(game.board.savedBoard, true);
        key(FIRE);
        assertEquals(10, game.s);
        key(FIRE);
        waitFor(35, 1000);
    }

    @Test
    public void test01StartAsksForSoundOnAFirstRunThenShowsTheIntroAndTheMainMenu() {
        waitFor(133, 5000);
        // State 133 must not come before 2.5 s have passed since the emulator was started.
        assertTrue(System.currentTimeMillis() - started >= 2500);
        waitFor(131, 8000);
        // storeError is set on this first run; test12 checks that it is clear once settings have
        // been saved.
        assertTrue(game.storeError);
        while (game.s == 131) { // the menu takes keys once it has slid in
            // DOWN then FIRE picks the second item, which leaves soundOn false as asserted below.
            key(DOWN);
            key(FIRE);
            pause(50);
        }
        waitFor(26, 3000);
        waitFor(29, 6000);
        assertFalse(GameSettings.soundOn);
        assertEquals("1.0.0", GameSettings.version);
    }

    @Test
    public void test02NewGameWinsLevelOneAndGoesOnToLevelTwo() {
        mainMenu();
        choose(2);
        waitFor(100, 1000);
        play(12);
        // loadLevel builds this from text 20 and the shown level.
        assertEquals("Level 1", game.scrollText);
        winLevel();
        waitFor(30, 2000);
        assertTrue(game.board.levelScore > 0);
        // After the first campaign level, the points equal its score.
        assertEquals(game.board.levelScore, game.board.points);
        key(LEFT_SOFT); // a soft key ends the wait
        waitFor(31, 1000);
        key(RIGHT_SOFT);
        waitFor(16, 2000);
        assertEquals(2, game.board.level);
        // nextLevel moved on to level 2 and, in a campaign, stored it as unlockLevels.
        assertEquals(2, game.unlockLevels);
    }

    @Test
    public void test03NewGameAsksFirstWhenThereIsProgressToLose() {
        mainMenu();
        choose(2);
        // With level 2 unlocked, New game first asks in state 32; RIGHT_SOFT returns to the main
        // menu and LEFT_SOFT goes on to 100.
        waitFor(32, 1000);
        key(RIGHT_SOFT);
        waitFor(29, 1000);
        choose(2);
        waitFor(32, 1000);
        key(LEFT_SOFT);
        waitFor(100, 1000);
    }

    @Test
    public void test04ContinueOnHardPlaysLevelFourAsItsReplacementAndSavesLevelFive()
            throws Exception {
        game.unlockLevels = 4;
        // Continue starts the points from levelStartScore, as the assertion below on points shows.
        game.board.levelStartScore = 26000; // a late-campaign total
        game.board.savedBoard = null; // as after the game is started again
        GameSettings.difficulty = 2;
        mainMenu();
        choose(17);
        waitFor(16, 5000);
        // Level 4 is played as 31, which shownLevel maps back to 4 for the start text.
        assertEquals(31, game.board.level);
        assertEquals(26000, game.board.points);
        assertEquals("Level 4", game.scrollText);
        key(FIRE);
        waitFor(10, 1000);
        winLevel();
        waitFor(30, 2000);
        key(FIRE);
        waitFor(31, 1000);
        // levelWon turned 31 into 4, so nextLevel goes on to 5 rather than 32.
        assertEquals(4, game.board.level);
        key(FIRE);
        waitFor(16, 2000);
        assertEquals(5, game.board.level);
        // Record 1 of this store begins with two shorts, and both are now 5.
        RecordStore store = RecordStore.openRecordStore("apd_lightup_cfg", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(5, in.readShort());
        assertEquals(5, in.readShort());
        // A new controller reads the stored settings, so its levelStartScore shows the saved
        // points.
        GameController next = new GameController(midlet); // the next start
        assertEquals(game.board.points, next.board.levelStartScore);
    }

    @Test
    public void test05APressSwitchesExactlyTheCrossAndOnlyAFullyLitGridWins() {
        // test04 left the start text of level 5 showing.
        key(FIRE);
        waitFor(10, 1000);
        boolean[] lamps = game.board.savedBoard;
        Arrays.fill(lamps, true);
        game.board.cursor = 0;
        // Cursor 0 is a corner, so only lamps 0, 1 and 5 switch.
        key(FIRE);
        boolean[] corner = new boolean[25];
        Arrays.fill(corner, true);
        corner[0] = corner[1] = corner[5] = false;
        assertArrayEquals(corner, lamps);
        key(DOWN);
        key(-4); // right
        assertEquals(6, game.board.cursor);
        key(FIRE);
        corner[1] = corner[5] = true;
        // Pressing 6 switches 1, 5, 6, 7 and 11: 1 and 5 light again, the other three go dark, and
        // 0 stays dark.
        corner[6] = corner[7] = corner[11] = false;
        assertArrayEquals(corner, lamps);
        key(UP);
        key(UP);
        // The second UP from 1 stays at 1, and the second left from 0 stays at 0.
        assertEquals(1, game.board.cursor);
        key(-3); // left
        key(-3);
        assertEquals(0, game.board.cursor);
        key(FIRE);
        // Pressing 0 lights 0 but darkens 1 and 5, leaving 1, 5, 6, 7 and 11 dark; pressing 6 then
        // lights exactly those five and wins.
        assertEquals(10, game.s);
        game.board.cursor = 6;
        key(FIRE);
        waitFor(35, 1000);
    }

    @Test
    public void test06QuickPlayOfTheLastUnlockedLevelEndsOnTheScoreList() {
        // maxLevel 2 makes level 2 the last unlocked level.
        game.maxLevel = 2;
        mainMenu();
        while (!game.menu.expanded)
            pause(10);
        key(DOWN);
        key(DOWN); // Continue, New game, Quick play
        key(-4);
        key(FIRE);
        waitFor(100, 1000);
        assertTrue(GameSettings.levelMode);
        play(12);
        assertEquals(2, game.board.level);
        game.board.points = 0;
        winLevel();
        waitFor(30, 2000);
        key(FIRE);
        waitFor(31, 1000);
        key(FIRE);
        waitFor(21, 3000);
        // Points were zeroed before the win and are still 0, so this level score was not added to
        // them.
        assertEquals(0, game.board.points);
    }

    @Test
    public void test07PauseMenuShowsHelpResumesRestartsAndQuits() {
        mainMenu();
        choose(2);
        choose(2); // yes to the question of state 32
        waitFor(100, 1000);
        play(12);
        boolean[] lamps = game.board.savedBoard;
        key(LEFT_SOFT);
        waitFor(9, 1000);
        assertEquals("Paused, level 1", game.menu.caption);
        choose(7);
        waitFor(63, 1000);
        key(RIGHT_SOFT);
        waitFor(9, 1000);
        key(RIGHT_SOFT);
        waitFor(10, 1000);
        // Resuming keeps the same lamps array, so the level is not reloaded.
        assertSame(lamps, game.board.savedBoard);
        key(RIGHT_SOFT);
        waitFor(9, 1000);
        boolean[] layout = game.board.savedLayout;
        choose(34);
        waitFor(16, 1000);
        // Restarting builds a new layout array.
        assertNotSame(layout, game.board.savedLayout);
        key(FIRE);
        key(LEFT_SOFT);
        waitFor(9, 1000);
        choose(35);
        assertEquals("Quit game?", game.menu.caption);
        choose(47);
        // Declining the quit question stays in state 9 with the pause caption back.
        assertEquals(9, game.s);
        assertEquals("Paused, level 1", game.menu.caption);
        choose(35);
        choose(46);
        waitFor(21, 3000);
    }

    @Test
    public void test08TimeOutLosesOnceTryAgainReplaysTheLayoutAndQuitShowsTheScores() {
        mainMenu();
        choose(2);
        waitFor(100, 1000);
        play(12);
        boolean[] layout = game.board.savedLayout;
        // The first update empties the clock and moves to 34; the second returns at once because
        // the state is no longer 10, so the level is lost only once.
        game.board.update(game.board.timeLeftMs);
        game.board.update(100);
        assertEquals(34, game.s);
        assertEquals(10, game.ps);
        assertTrue(game.board.timeUp);
        waitFor(33, 4000);
        key(RIGHT_SOFT); // ends the game-over wait at once
        waitFor(12, 500);
        choose(18);
        waitFor(16, 3000);
        // Try again keeps the same layout array and copies it into a fresh savedBoard.
        assertSame(layout, game.board.savedLayout);
        assertArrayEquals(layout, game.board.savedBoard);
        key(FIRE);
        waitFor(10, 1000);
        // The game's own updates now find no time left and lose the level again.
        game.board.timeLeftMs = 0;
        waitFor(33, 4000);
        key(FIRE);
        waitFor(12, 500);
        choose(35);
        waitFor(21, 3000);
    }

    @Test
    public void test09AfterTheLastLevelABestTotalIsEnteredByName() {
        mainMenu();
        choose(49);
        waitFor(21, 2000);
        pause(100); // the list is read just after the state is set
        assertEquals(5, game.listCount);
        assertEquals("ACE", game.playerInfo[0].getName());
        assertEquals(300, game.playerInfo[4].getScore());
        key(FIRE);
        waitFor(29, 1000);
        choose(2);
        waitFor(100, 1000);
        play(12);
        game.board.level = 30;
        game.board.points = 500; // the total before the last level
        winLevel();
        waitFor(30, 2000);
        key(FIRE);
        waitFor(20, 2000);
        pause(200); // state 19 enters 20 before it has read the list
        key(DOWN); // A
        // FIRE steps to the next slot, and LEFT_SOFT ends the entry.
        key(FIRE);
        key(DOWN);
        key(DOWN); // B
        key(LEFT_SOFT);
        waitFor(21, 3000);
        pause(100);
        RecordItem entered = game.playerInfo[3]; // about 70 s left: 120 points more
        // The name keeps all seven slots, with the unused ones as spaces.
        assertEquals("AB     ", entered.getName());
        assertEquals(30, entered.getLevel());
        assertEquals(game.board.points, entered.getScore());
        // The list still holds five entries after the insert.
        assertEquals("DASH", game.playerInfo[4].getName());
    }

    @Test
    public void test10OptionsTurnTheMusicOnAndOffAndShowTheCredits() throws Exception {
        mainMenu();
        choose(27);
        waitFor(3, 1000);
        choose(55);
        // Choosing 55 turns sound on and 54 turns it off, and the music follows soundOn.
        assertTrue(GameSettings.soundOn);
        assertTrue(musicPlays(true));
        choose(54);
        assertFalse(GameSettings.soundOn);
        assertFalse(musicPlays(false));
        choose(55);
        assertTrue(musicPlays(true));
        SoundManager.load(4, 0, 0);
        SoundManager.requestStop(1);
        SoundManager.queue(4, false); // an effect in the same frame leaves the music's stop held
        assertFalse(musicPlays(false));
        choose(54);
        choose(53);
        // 53 opens the credits in state 4, and RIGHT_SOFT returns to the options.
        waitFor(4, 1000);
        key(FIRE);
        key(RIGHT_SOFT);
        waitFor(3, 1000);
    }

    /** Whether the looping music plays, once it does as awaited or 3 s have passed. */
    private static boolean musicPlays(boolean awaited) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // Polls until the player's presence matches awaited or 3 s pass, then reports what it
        // finds, so a wrong outcome fails only after the timeout.
        while ((music() != null) != awaited && System.currentTimeMillis() < end)
            pause(10);
        return music() != null;
    }

    /** The Player of the looping music, while one plays. */
    private static Object music() throws Exception {
        Field slots = SoundManager.class.getDeclaredField("slots");
        slots.setAccessible(true);
        // Slot 1 of SoundManager's private array holds the music, and its player field is null
        // while nothing plays.
        Object slot = ((Object[]) slots.get(null))[1];
        Field player = slot.getClass().getDeclaredField("player");
        player.setAccessible(true);
        return player.get(slot);
    }

    @Test
    public void test11HelpReturnsWhereItCameFrom() {
        mainMenu();
        choose(7);
        // Help from the main menu is state 64 and returns to 29; from state 100 it returns to 100.
        waitFor(64, 1000);
        key(RIGHT_SOFT);
        waitFor(29, 1000);
        choose(2);
        choose(2);
        waitFor(100, 1000);
        choose(7);
        waitFor(64, 1000);
        key(RIGHT_SOFT);
        waitFor(100, 1000);
    }

    @Test
    public void test12SettingsProgressAndScoresLastToTheNextStart() {
        // A second controller reads the stores the running one wrote.
        GameController next = new GameController(midlet);
        assertEquals(game.unlockLevels, next.unlockLevels);
        assertEquals(game.maxLevel, next.maxLevel);
        assertEquals(game.board.campaignFinished, next.board.campaignFinished);
        assertFalse(next.storeError);
        next.loadHighScores();
        assertEquals("AB     ", next.playerInfo[3].getName());
    }

    @Test
    public void test13ABetterScoreGoesInAtItsPlaceAndAWorseOneNot() {
        RecordList list = new RecordList(new RecordItem(), 3);
        list.insert(new RecordItem("A", 3, 300));
        list.insert(new RecordItem("C", 1, 100));
        list.insert(new RecordItem("B", 2, 200));
        // insert returns the index taken: 250 reaches B's 200, so D goes in at 1, B moves to 2 and
        // C falls off the full list. A score of 50 reaches no entry and gives -1.
        assertEquals(1, list.insert(new RecordItem("D", 2, 250)));
        assertEquals(-1, list.insert(new RecordItem("E", 1, 50)));
        assertEquals(3, list.count);
        assertEquals("D", list.items[1].getName());
        assertEquals("B", list.items[2].getName());
    }

    @Test
    public void test14ASavedListLoadsBackInOrder() {
        RecordList list = new RecordList(new RecordItem(), 3);
        list.insert(new RecordItem("ZED", 7, 700));
        list.insert(new RecordItem("AMY", 9, 900));
        list.saveToStore("test_scores", true);
        RecordList loaded = new RecordList(new RecordItem(), 3, "test_scores");
        // Entries come back best first, AMY 900 ahead of ZED 700, with level and score intact.
        assertEquals(2, loaded.count);
        assertEquals("AMY", loaded.items[0].getName());
        assertEquals(9, loaded.items[0].getLevel());
        assertEquals(900, loaded.items[0].getScore());
        assertEquals("ZED", loaded.items[1].getName());
        loaded.insert(new RecordItem("BEN", 8, 800));
        loaded.saveToStore("test_scores", false); // one more entry than the store holds
        RecordList again = new RecordList(new RecordItem(), 3, "test_scores");
        // BEN 800 lands between them, so ZED is third.
        assertEquals(3, again.count);
        assertEquals("ZED", again.items[2].getName());
    }

    @Test
    public void test15TheScrollingTextEndsOnlyOnceItsLastLineIsOutAboveTheBox() {
        Graphics g = Image.createImage(176, 220).getGraphics();
        g.setFont(GameController.largeFont);
        int h = GameSettings.lineHeight;
        String text = "one\ntwo\n\nfour";
        // The text breaks into four lines with the third empty, so it ends at 4 * h and not one
        // pixel before.
        assertFalse(GameSettings.drawText(g, text, 0, 20, 150, 100, 4 * h - 1, 1));
        assertTrue(GameSettings.drawText(g, text, 0, 20, 150, 100, 4 * h, 1));
        int width = g.getFont().stringWidth("a long");
        // A width that fits only "a long" splits this into two lines, which end at 2 * h.
        assertFalse(GameSettings.drawText(g, "a long line", 0, 20, width, 100, h, 0));
        assertTrue(GameSettings.drawText(g, "a long line", 0, 20, width, 100, 2 * h, 0));
    }

    @Test
    public void test99ExitAsksFirstThenLeaves() {
        mainMenu();
        key(RIGHT_SOFT);
        waitFor(25, 1000);
        // The first answer returns to the main menu; the second reaches state 134, and the
        // emulator then drops the MIDlet.
        choose(47);
        waitFor(29, 1000);
        key(RIGHT_SOFT);
        waitFor(25, 1000);
        choose(46);
        waitFor(134, 1000);
        long end = System.currentTimeMillis() + 3000;
        // Polls for up to 3 s until the emulator no longer reports this MIDlet as current.
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end)
            pause(10);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
