/*
 * Draws each screen straight onto a Graphics from the board's, the controller's and GameSettings'
 * fields. Images load from the jar on first use and are kept until reset drops them; a missing
 * image is simply not drawn. Menus and text screens share drawBackground, which repaints the lines
 * kept by GameSettings.layoutText. The play grid is sized from the metrics GameSettings.setCanvas
 * measured.
 */
package main;

import common.GameSettings;
import common.MenuPanel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Draws the screens that the controller does not draw itself: images, the play screen, boxes,
 *  the score list and the name entry.
 */
public final class Renderer
{
    /**
     * Fills screens and boxes; the other three colours mark borders and lit and dark lamps.
     */
    private static final int BACKGROUND = 0x102040;
    private static final int BORDER = 0xA0C0FF;
    private static final int LIT = 0xFFE040;
    private static final int DARK = 0x303850;

    private GameController game;
    private MenuPanel menu;
    private Board board;
    public Image splashImage;
    public Image logo;
    public Image background;
    public boolean frozen;
    public boolean animating;
    public int scrollPos;

    public Renderer(GameController game, MenuPanel menu, Board board)
    {
        this.game = game;
        this.menu = menu;
        this.board = board;
    }

    /**
     * A failed load returns null without caching it, so the next draw tries again.
     */
    private static final Image load(Image image, String name)
    {
        if (image != null) return image;
        try
        {
            return Image.createImage(name);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static final void fill(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
    }

    /**
     * Centred both ways, so a larger image spills evenly past every edge.
     */
    private static final void drawCentred(Graphics g, Image image)
    {
        if (image != null)
        {
            g.drawImage(image, GameSettings.screenWidth / 2, GameSettings.screenHeight / 2,
                Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void drawSplash(Graphics g)
    {
        splashImage = load(splashImage, "/splash.png");
        fill(g, 0);
        drawCentred(g, splashImage);
    }

    public final void drawLogo(Graphics g)
    {
        logo = load(logo, "/logo.png");
        fill(g, BACKGROUND);
        drawCentred(g, logo);
    }

    public final void drawIntro(Graphics g)
    {
        background = load(background, "/intro.png");
        fill(g, BACKGROUND);
        drawCentred(g, background);
    }

    /**
     *  The background of menus and text screens, with the lines kept by GameSettings.layoutText.
     */
    public final void drawBackground(Graphics g)
    {
        fill(g, BACKGROUND);
        GameSettings.drawLayout(g);
    }

    /**
     *  The play screen: a status line and the lamps with the cursor.
     */
    public final void drawPlayScreen(Graphics g)
    {
        fill(g, BACKGROUND);
        g.setFont(GameController.largeFont);
        // Shows "L" with the level the player knows (31 shows as L4), whole seconds left ("69 s"
        // for 69 999 ms), and the moves at the right.
        GameSettings.drawText(g, GameSettings.getText(77) + Board.shownLevel(board.level), 2, 2, 0);
        GameSettings.drawText(g, board.timeLeftMs / 1000 + GameSettings.getText(25),
            GameSettings.screenWidth / 2, 2, 1);
        GameSettings.drawText(g, Integer.toString(board.moves), GameSettings.screenWidth - 2, 2, 2);
        // Before a level is loaded, only the status line is drawn.
        if (board.savedBoard == null) return;
        int top = GameSettings.lineHeight + 6;
        // The square grid fits both ways: on a 176 x 220 screen with lineHeight 12, top is 18,
        // cell is min(168, 198) / 5 = 33, and left is (176 - 165) / 2 = 5.
        int cell = Math.min(GameSettings.screenWidth - 8, GameSettings.screenHeight - top - 4)
            / Board.SIZE;
        int left = (GameSettings.screenWidth - cell * Board.SIZE) / 2;
        for (int i = 0; i < Board.SIZE * Board.SIZE; i++)
        {
            int x = left + (i % Board.SIZE) * cell;
            int y = top + (i / Board.SIZE) * cell;
            g.setColor(board.savedBoard[i] ? LIT : DARK);
            // Each lamp is inset 2 pixels, leaving room for the two-pixel cursor frame.
            g.fillRoundRect(x + 2, y + 2, cell - 4, cell - 4, 8, 8);
            if (i == board.cursor)
            {
                g.setColor(0xFFFFFF);
                // drawRect covers width + 1 pixels, so cell - 1 keeps the outer frame inside the
                // cell.
                g.drawRect(x, y, cell - 1, cell - 1);
                g.drawRect(x + 1, y + 1, cell - 3, cell - 3);
            }
        }
    }

    public final void drawBox(Graphics g, int x, int y, int w, int h)
    {
        g.setColor(BACKGROUND);
        g.fillRect(x, y, w, h);
        g.setColor(BORDER);
        // w - 1 and h - 1 keep the border inside the filled area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     *  Load what the score list shows.
     */
    public final void prepare()
    {
        logo = load(logo, "/logo.png");
    }

    /**
     *  The score list: place, name, level and score of each entry.
     */
    public final void drawScoreList(Graphics g)
    {
        drawBackground(g);
        drawCentred(g, logo);
        menu.render(g);
        g.setFont(GameController.largeFont);
        int y = GameSettings.lineHeight * 3;
        // Rows start three lines down and step by lineHeight + 4. listCount bounds the loop, and
        // nothing is drawn while playerInfo is null.
        for (int i = 0; game.playerInfo != null && i < game.listCount; i++)
        {
            RecordItem item = game.playerInfo[i];
            GameSettings.drawText(g, (i + 1) + ".", 4, y, 0);
            GameSettings.drawText(g, item.getName(), 20, y, 0);
            GameSettings.drawText(g, GameSettings.getText(77) + item.getLevel(),
                GameSettings.screenWidth * 5 / 8, y, 0);
            GameSettings.drawText(g, Integer.toString(item.getScore()),
                GameSettings.screenWidth - 4, y, 2);
            y += GameSettings.lineHeight + 4;
        }
    }

    /**
     *  The name entry: a heading, the score and the seven letters with the current one marked.
     */
    public final void drawNameEntry(Graphics g)
    {
        drawBackground(g);
        g.setFont(GameController.largeFont);
        int centre = GameSettings.screenWidth / 2;
        int y = GameSettings.screenHeight / 4;
        GameSettings.drawText(g, GameSettings.getText(22), centre, y, 1);
        y += GameSettings.lineHeight * 2;
        GameSettings.drawText(g, GameSettings.getText(23) + ": " + board.points, centre, y, 1);
        y += GameSettings.lineHeight * 2;
        int step = GameSettings.lineHeight + 4;
        // The slots are step pixels apart and centred as a row. curChars holds one index into
        // letters per slot, and each letter is centred in its slot.
        int x = centre - (step * 7) / 2;
        for (int i = 0; i < 7; i++)
        {
            if (i == game.curPos)
            {
                g.setColor(BORDER);
                g.drawRect(x + i * step, y - 2, step - 2, GameSettings.lineHeight + 3);
            }
            GameSettings.drawText(g, String.valueOf(game.letters[game.curChars[i]]),
                x + i * step + step / 2 - 1, y, 1);
        }
    }

    /**
     *  Drop the loaded images; they are loaded again when next drawn.
     */
    public final void reset()
    {
        splashImage = null;
        logo = null;
        background = null;
    }
}
