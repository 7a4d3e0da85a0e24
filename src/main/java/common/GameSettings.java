/*
 * Keeps the game-wide settings in static fields, measures the screen and a reference font in
 * setCanvas, returns the fixed texts by id, and draws all text as white over a black shadow. Long
 * text goes through breakLines, which splits it at newlines and wraps it by pixel width. The boxed
 * drawText scrolls and clips those lines. layoutText stores a broken text with its place so that
 * drawLayout can redraw it on each background until reset clears it.
 */
package common;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's shared settings, screen metrics and texts, and the text drawing that every screen
 * uses. The game's own text anchors: 0 top-left, 1 centred, 2 right, plus 8 for y at the bottom.
 */
public final class GameSettings {
    public static String version;
    public static int language;
    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public static int charWidth;
    public static boolean soundOn;
    public static byte soundMode;
    public static byte defaultSoundMode = 0;
    /**
     * Board's time limit and scores read levelDifficulty in place of this while levelMode is set.
     */
    public static int difficulty;
    public static int levelDifficulty;
    public static boolean levelMode;
    public static boolean randomLevel;

    /**
     * One generator serves the whole game, so every randomInt call draws from a single sequence;
     * Board picks its layout lamps from it.
     */
    private static final Random random = new Random();

    // lines kept by layoutText, drawn with the screen background until reset()
    private static Vector layoutLines = new Vector();
    /**
     * Position, font and anchor of the kept lines, read by drawLayout.
     */
    private static int layoutX;
    private static int layoutY;
    private static Font layoutFont;
    private static int layoutAnchor;

    /**
     * One row per language, indexed by getText's id, and the null slots give null. Board uses id
     * 20 for its start text, and the renderer uses 22, 23, 25 and 77, where "L" prefixes a level
     * as in "L4". Only row 0 exists, so language must stay 0.
     */
    private static final String[][] texts = {{
            "Light every lamp before the time runs out.\n"
                    + "Pressing a lamp switches it and its four neighbours: up, down, left "
                    + "and right.\n\nKeys:\nArrows move the cursor\nFire presses a lamp\n"
                    + "Left soft key pauses\n\nFewer moves earn a bonus.",
            "Light every lamp. Fire switches a lamp and its four neighbours.",
            "New game", "All levels done!", "Game over", "OK", "Back", "Help", "Pause",
            "Skip", null, null, "Easy", "Expert", "Normal", "Hard", "Loading...", "Continue",
            "Try again", null, "Level", "level", "Enter your name", "Score", "Total: ", " s",
            null, "Options", "Exit", "Select", "OK", "Quick play", "Random", "Paused",
            "Restart level", "Quit game", "OK", "Sound?", "Yes", "No", "Sound type", "Tones",
            "Music", "Effects", "Silent", "Quit game?", "Yes", "No", null, "High scores",
            null, null, null, "Credits", "Sound: on", "Sound: off", "Time is up!",
            "Time left: ", "Bonus: ", null, null, null, null, null, "Main menu", null, null,
            "New best score!", "First perfect level!", null, "That was the last",
            "unlocked level. Play the", "game to unlock more.",
            "A new game loses the saved progress. Go on?", "Yes", "No", "Difficulty", "L",
            "Paused", "Press any key"}};

    /**
     * Must run before text is wrapped or scrolled, since lineHeight spaces those lines; both
     * metrics come from the small bold proportional font, not from the font a Graphics later
     * holds.
     */
    public static final void setCanvas(Canvas canvas) {
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        charWidth = font.charWidth('0');
    }

    public static final String getText(int id) {
        return texts[language][id];
    }

    /**
     * Gives 0 to n - 1; n must be positive, or Random.nextInt throws.
     */
    public static final int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * Bit 1 is tested before bit 2, so 3 centres; for example 9 gives HCENTER | BOTTOM, and 2
     * gives RIGHT | TOP.
     */
    private static final int midpAnchor(int anchor) {
        int h = (anchor & 1) != 0 ? Graphics.HCENTER : (anchor & 2) != 0 ? Graphics.RIGHT
                : Graphics.LEFT;
        return h | ((anchor & 8) != 0 ? Graphics.BOTTOM : Graphics.TOP);
    }

    /**
     * Draws in the game's text colour, white over a black shadow, whatever colour g holds.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int anchor) {
        int a = midpAnchor(anchor);
        // The shadow sits one pixel right and down, and the Graphics is left holding white.
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, a);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, a);
    }

    public static final void drawText(Graphics g, int value, int x, int y, int color,
                                      int shadowColor, int anchor) {
        String text = Integer.toString(value);
        g.setColor(shadowColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Breaks the text at '\n' and before a word that would pass width.
     */
    private static final Vector breakLines(String text, Font font, int width) {
        // For example, "one\ntwo\n\nfour" gives four lines with the third empty, and an empty text
        // gives one empty line.
        Vector lines = new Vector();
        int start = 0;
        // The <= lets a text ending in '\n' add a final empty line; start passes the length only
        // after the last paragraph.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String para = text.substring(start, end);
            StringBuffer line = new StringBuffer();
            int pos = 0;
            while (pos < para.length()) {
                int space = para.indexOf(' ', pos);
                if (space < 0)
                    space = para.length();
                String word = para.substring(pos, space);
                // A word moves down only when the line already holds one, so a word wider than
                // width stays unbroken on its own line. With width set to the pixel width of "a
                // long", "a long line" becomes "a long" and "line".
                if (line.length() > 0
                        && font.stringWidth(line.toString() + " " + word) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0)
                    line.append(' ');
                line.append(word);
                pos = space + 1;
            }
            lines.addElement(line.toString());
            start = end + 1;
        }
        return lines;
    }

    /**
     * Draws the lines from y - scroll inside the box only; true once the last line has scrolled
     * out above the box top.
     */
    public static final boolean drawText(Graphics g, String text, int x, int y, int width,
                                         int height, int scroll, int anchor) {
        Vector lines = breakLines(text, g.getFont(), width);
        // The caller's clip is saved and restored after the loop, because clipRect only narrows
        // it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // Lines are placed across the box by the game anchor, then drawn with anchor & 3, so the
        // bottom flag is dropped and each line hangs from its top.
        int lineX = (anchor & 1) != 0 ? x + width / 2 : (anchor & 2) != 0 ? x + width : x;
        for (int i = 0; i < lines.size(); i++) {
            int lineY = y - scroll + i * lineHeight;
            // A line partly inside the box is still drawn and the clip cuts it.
            if (lineY + lineHeight > y && lineY < y + height)
                drawText(g, (String) lines.elementAt(i), lineX, lineY, anchor & 3);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // Four lines end at a scroll of 4 * lineHeight; at one pixel less, the last line's bottom
        // row is still inside.
        return scroll >= lines.size() * lineHeight;
    }

    /**
     * Keeps the text broken into lines that fit left of x, for drawLayout.
     */
    public static final void layoutText(String text, int x, int y, Font font, int anchor) {
        // Replaces any lines kept before; x = 120 wraps at 118 pixels.
        layoutLines = breakLines(text, font, x - 2);
        layoutX = x;
        layoutY = y;
        layoutFont = font;
        layoutAnchor = anchor;
    }

    /**
     * Draws the kept lines upwards from y, so the last line stands at y.
     */
    public static final void drawLayout(Graphics g) {
        // Lines are spaced by layoutFont's height, not lineHeight: three lines at y = 200 with a
        // 15-pixel font stand at 170, 185 and 200.
        for (int i = 0; i < layoutLines.size(); i++) {
            g.setFont(layoutFont);
            drawText(g, (String) layoutLines.elementAt(i), layoutX, layoutY
                    - (layoutLines.size() - 1 - i) * layoutFont.getHeight(), layoutAnchor);
        }
    }

    public static final void reset() {
        layoutLines.removeAllElements();
    }
}
