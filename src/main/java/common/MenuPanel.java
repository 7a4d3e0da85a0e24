/*
 * Vertical menu that keeps a list of rows, each a text id and optionally a value range, and draws
 * them under a title image or caption with soft key labels at the bottom. show() clears the list
 * and sets up an entry slide; the caller then adds rows, calls render each frame and forwards keys
 * to handleKey. Confirming an actionable row slides the rows apart and reports the row to
 * game.handleMenuAction once the slide passes the screen height; other rows report at once. The
 * selected row blinks, and value rows step through their range with wrap-around.
 */
package common;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.GameController;
import main.SoundManager;

public final class MenuPanel {
    public boolean titleMode = false;
    private GameController game;
    /**
     * Holds Item objects; selected must index one of them before getSelectedValue, the value and
     * confirm keys, or the end of an outward slide reads it.
     */
    public Vector items;
    private int itemX;
    public int titleX;
    private int itemAnchor;
    public int titleAnchor;
    public String caption;
    public boolean captionMode;
    public Sprite titleSprite;
    public int rightMargin;
    public int leftMargin;
    public int bottomMargin;
    public boolean hasHeader;
    public Font captionFont;
    public Font softKeyFont;
    public int indent;
    public int listTop;
    /**
     * Starts at -1 and becomes pendingSelected, 0 after show, when a closing slide finishes.
     */
    public int selected;
    public int pendingSelected;
    /**
     * Chooses the slide direction: when set, slideOffset shrinks toward 0; when clear, it grows
     * until it passes the screen height.
     */
    private boolean closing;
    public int slideOffset;
    private boolean animating;
    /**
     * When false, drawItems draws only the header, and the header moves down by the offset instead
     * of up.
     */
    public boolean expanded;
    public int itemSpacing;
    public String leftText;
    public String rightText;
    private boolean hasRightText;
    private boolean hasLeftText;
    public int padding;
    public long now;
    public long lastTick;
    public long elapsedMs;
    private char[] codeChars;
    /**
     * The selected row is drawn only while blinkOn is set, and blinkOn flips once blinkStart is
     * more than 400 ms old.
     */
    public long blinkStart;
    public boolean blinkOn;
    private int[] copiedValues;

    /**
     * One menu row. A max of 0 marks a plain row with no value selector, value starts at min, and
     * action decides whether confirming runs the slide before reporting.
     */
    private static final class Item {
        public int id;
        public short min;
        public short max;
        public short value;
        public boolean action;
        public String extra;

        Item(int id) {
            this.id = id;
            this.max = 0;
            this.min = 0;
            this.value = 0;
            this.action = true;
            this.extra = null;
        }

        Item(int id, short min, short max, boolean actionable, String extra) {
            this.id = id;
            this.max = max;
            this.min = min;
            this.value = min;
            this.action = actionable;
            this.extra = extra;
        }
    }

    /**
     * indent is still 0 here, so rows and title start at x 0, with rows at 2 on screens narrower
     * than 128 pixels.
     */
    public MenuPanel(GameController game) {
        rightMargin = 1;
        leftMargin = 1;
        hasHeader = false;
        this.game = game;
        items = new Vector();
        codeChars = new char[3];
        selected = -1;
        lastTick = 0;
        now = 0;
        itemAnchor = 8;
        titleAnchor = 8;
        itemX = indent;
        titleX = itemX;
        if (GameSettings.screenWidth < 128)
            itemX = 2;
    }

    /**
     * Height kept for the header: the title image height once loaded, otherwise one text line.
     * computeListY uses it.
     */
    public final int getTitleHeight() {
        if (titleSprite != null)
            return titleSprite.getHeight();
        return GameSettings.lineHeight;
    }

    public final void addItem(int textId) {
        items.addElement(new Item(textId));
    }

    /**
     * Adds a row whose value cycles from minVal to maxVal through handleKey; a maxVal of 0 makes
     * it draw as a plain row.
     */
    public final void addValueItem(int textId, short minVal, short maxVal,
                                   boolean actionable, String unit, String extra) {
        items.addElement(new Item(textId, minVal, maxVal, actionable, extra));
    }

    /**
     * The list is emptied, so rows must be added after this call. With instant false, rows are
     * visible and close in from half a screen apart. With instant true, rows stay hidden and only
     * the header slides from a full screen height until the slide sets expanded. The slide runs
     * only when animated is set.
     */
    public final void show(boolean animated, boolean instant) {
        items.removeAllElements();
        elapsedMs = 0L;
        closing = animated;
        hasHeader = false;
        captionMode = false;
        titleMode = false;
        pendingSelected = 0;
        clearSoftKeys();
        blinkStart = System.currentTimeMillis();
        blinkOn = false;
        for (int i = 0; i < 3; i++)
            codeChars[i] = 'A';
        expanded = !instant;
        animating = animated;
        if (!instant)
            slideOffset = GameSettings.screenHeight >> 1;
        else
            slideOffset = GameSettings.screenHeight;
    }

    /**
     * selected must index an existing row; Vector.elementAt throws ArrayIndexOutOfBoundsException
     * for -1 or an index past the end.
     */
    public final short getSelectedValue() {
        return ((Item) items.elementAt(selected)).value;
    }

    /**
     * Loads only once; later calls keep the existing sprite even for another name until
     * releaseTitle clears it.
     */
    public final void loadTitle(String imageName) {
        if (titleSprite == null) {
            titleSprite = new Sprite(imageName, 0);
        }
    }

    /**
     * After this, the next draw in title mode loads "title.png" again.
     */
    public final void releaseTitle() {
        titleSprite = null;
        System.gc();
    }

    /**
     * Copies the first count entries into a new array, so values must hold at least count entries.
     */
    public final void copyValues(int[] values, int count) {
        copiedValues = new int[count];
        for (int i = 0; i < count; i++)
            copiedValues[i] = values[i];
    }

    /**
     * The step is computed from total elapsed time, not from the frame delta, so motion speeds up
     * quadratically. At 400 ms the step is 20·400²/1,000,000 = 3 px, and at 1000 ms it is 20 px.
     * Each frame's dt is capped at 200 ms, and because show does not reset lastTick, the first
     * frame after idle counts as 200 ms.
     */
    private final void updateSlide() {
        now = System.currentTimeMillis();
        long dt = now - lastTick;
        if (dt > 200L)
            dt = 200L;
        lastTick = now;
        elapsedMs += dt;
        int delta = (int) (20L * (elapsedMs * elapsedMs) / 1000000L);
        if (delta < 0)
            delta = 0;
        if (!closing)
            slideOffset += delta;
        else
            slideOffset -= delta;
    }

    /**
     * Returns true when a slide completes so that render clears animating; rows are not drawn on
     * that frame. Ending a closing slide selects pendingSelected. Ending an outward slide reports
     * the selected row to handleMenuAction and resets the offset and elapsed time with closing
     * set.
     */
    private final boolean animate(Graphics g) {
        updateSlide();
        if (closing && slideOffset <= 0) {
            selected = pendingSelected;
            closing = false;
            expanded = true;
            return true;
        }
        if (!closing && slideOffset > GameSettings.screenHeight) {
            Item selectedItem = (Item) items.elementAt(selected);
            game.handleMenuAction(caption, new Integer(selectedItem.id));
            slideOffset = 0;
            elapsedMs = 0L;
            closing = true;
            expanded = true;
            return true;
        }
        drawItems(g, slideOffset);
        return false;
    }

    // Resets anchors and shifts the item and title column by 10 pixels; the argument is not used.
    public final void applyIndentedLayout(int mode) {
        itemAnchor = 8;
        titleAnchor = 8;
        itemX = indent + 10;
        titleX = itemX;
        if (GameSettings.screenWidth < 128)
            itemX = 2;
    }

    public final void setLeftText(String text) {
        leftText = text;
        hasLeftText = true;
    }

    public final void setRightText(String text) {
        rightText = text;
        hasRightText = true;
    }

    public final void clearSoftKeys() {
        leftText = "";
        rightText = "";
        hasLeftText = false;
        hasRightText = false;
    }

    /**
     * The left label is placed from the left margin and the right one back from the right edge,
     * both bottomMargin above the bottom. Labels draw only after setLeftText or setRightText,
     * because clearSoftKeys, which show calls, drops both flags.
     */
    public final void drawSoftKeys(Graphics g) {
        g.setFont(softKeyFont);
        if (hasLeftText) {

            GameSettings.drawText(g, leftText, leftMargin,
                    GameSettings.screenHeight - bottomMargin, 8);
        }
        if (hasRightText)
            GameSettings.drawText(g, rightText, GameSettings.screenWidth
                            - rightMargin, GameSettings.screenHeight - bottomMargin,
                    10);
    }

    /**
     * The caller's clip and font are saved first and restored at the end, so the full-screen clip
     * set here does not persist. During a slide only animate draws, so the soft key labels are
     * hidden until the slide ends.
     */
    public final void render(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        Font savedFont = g.getFont();
        g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        if (!animating) {
            // The menu music is queued once on screen 29 and the flag cleared so it is not
            // repeated every frame.
            if (game.menuMusicPending && game.s == 29) {
                SoundManager.queue(1, true);
                game.menuMusicPending = false;
            }
            drawItems(g, 0);
            g.setFont(softKeyFont);
            if (hasLeftText) {

                GameSettings.drawText(g, leftText, leftMargin,
                        GameSettings.screenHeight - bottomMargin, 8);
            }
            if (hasRightText)
                GameSettings.drawText(g, rightText, GameSettings.screenWidth
                                - rightMargin, GameSettings.screenHeight - bottomMargin,
                        10);
        } else {
            animating = !animate(g);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        g.setFont(savedFont);
    }

    /**
     * itemY tracks each row's unshifted position, and offset is added only to the drawn y. Rows at
     * or above selected move up by offset and rows below move down, which splits the list at the
     * selection.
     */
    private final void drawItems(Graphics g, int offset) {
        int itemY = 0;
        int titleHeight = 0;
        g.setClip(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
        if (titleMode) {
            if (titleSprite == null)
                loadTitle("title.png");
            if (titleSprite != null) {
                if (expanded) {
                    titleSprite
                            .draw(g, GameSettings.screenWidth / 2
                                            - titleSprite.getWidth() / 2, listTop
                                    - offset);
                } else {
                    titleSprite
                            .draw(g, GameSettings.screenWidth / 2
                                            - titleSprite.getWidth() / 2, listTop
                                    + offset);
                }
            }
        } else if (captionMode) {
            titleHeight = 0;
            itemY = GameSettings.lineHeight;
            g.setFont(captionFont);
            if (expanded) {
                GameSettings.drawText(g, caption, titleX, listTop + itemY
                        - offset, titleAnchor);
            } else {
                GameSettings.drawText(g, caption, titleX, listTop + itemY
                        + offset, titleAnchor);
            }
        }
        // With expanded false only the header is drawn, so an instant show keeps rows hidden until
        // its slide ends.
        if (!expanded)
            return;
        itemY = computeListY();
        // Screens 160 to 176 pixels high push the list down 10 px more than the centred start.
        if (GameSettings.screenHeight >= 160
                && GameSettings.screenHeight <= 176)
            itemY += 10;
        for (int i = 0; i < items.size(); i++) {
            // titleHeight here holds the unshifted y of the current row: the previous base plus
            // one line.
            titleHeight = itemY + GameSettings.lineHeight;
            Item item = (Item) items.elementAt(i);
            if (i <= selected) {
                itemY = titleHeight - offset;
                // While animating, the selected row is kept no higher than one line below listTop,
                // so it stays in view while the rows above move off.
                if (animating && i == selected
                        && itemY < listTop + GameSettings.lineHeight) {
                    itemY = listTop + GameSettings.lineHeight;
                }
            } else {
                itemY = titleHeight + offset;
            }
            String itemText = GameSettings.getText(item.id);
            // Row text id 17 gets " (", text 77, game.unlockLevels and ")" appended unless game.s
            // is 9.
            if (item.id == 17 && game.s != 9) {
                itemText = new StringBuffer().append(itemText).append(" (")
                        .append(GameSettings.getText(77))
                        .append(game.unlockLevels).append(")").toString();
            }
            if (selected == i) {
                // The blink flips at most every 400 ms and only when the selected row is drawn, so
                // it follows the paint rate.
                if (System.currentTimeMillis() - blinkStart > 400L) {
                    blinkOn = !blinkOn;
                    blinkStart = System.currentTimeMillis();
                }
                if (blinkOn)
                    GameSettings.drawText(g, itemText, itemX, itemY, itemAnchor);
            } else {
                GameSettings.drawText(g, itemText, itemX, itemY, itemAnchor);
            }
            // Value layout counts character cells. With charWidth 6 and a 5-character label, "<"
            // sits at itemX+36 and the value at +42. For a 2-character value, ">" is at +54 and
            // any extra text at +66. Values above game.maxLevel show text 32 instead of a number,
            // and extra appears only at the maximum when max exceeds 2.
            if (item.max != 0) {
                int valX = GameSettings.charWidth
                        + GameSettings.charWidth * itemText.length();
                GameSettings.drawText(g, "<", itemX + valX, itemY,
                        8);
                valX += GameSettings.charWidth;
                String valueText;
                if (item.value > game.maxLevel) {
                    valueText = GameSettings.getText(32);
                } else
                    valueText = new StringBuffer()
                            .append(GameSettings.getText(77))
                            .append(Integer.toString(item.value))
                            .toString();
                GameSettings.drawText(g, valueText, itemX + valX, itemY,
                        8);
                valX += GameSettings.charWidth * valueText.length();
                GameSettings.drawText(g, ">", itemX + valX, itemY,
                        8);
                valX += GameSettings.charWidth * 2;
                if (item.extra != null && item.value == item.max
                        && item.max > 2) {
                    GameSettings.drawText(g, item.extra, itemX + valX,
                            itemY, 8);
                }
            }
            int shift = 0;
            if (GameSettings.screenHeight == 160)
                shift = 6;
            // Row pitch is lineHeight + itemSpacing, 6 px tighter on 160-pixel-high screens.
            itemY = titleHeight + (itemSpacing - shift);
        }
    }

    /**
     * Keys are ignored during a slide. 254 and 255 move selected by one within bounds without
     * wrapping. 249 and 250 step the value with wrap-around: with min 1 and max 3, 249 on 3 gives
     * 1 and 250 on 1 gives 3. 253 on an actionable row starts the outward slide and reports the
     * row at its end; on any other row it reports at once.
     */
    public final void handleKey(int keyCode) {
        if (animating)
            return;
        Item item;
        switch (keyCode) {
            case 254:
                if (selected < items.size() - 1) {
                    selected++;
                }
                break;
            case 255:
                if (selected > 0) {
                    selected--;
                }
                break;
            case 253:
                item = (Item) items.elementAt(selected);
                if (item.action) {
                    // An offset of 0 with closing cleared starts the outward slide from the rest
                    // position, and resetting elapsedMs restarts the quadratic step at 0.
                    slideOffset = 0;
                    closing = false;
                    animating = true;
                    elapsedMs = 0L;
                    break;
                }
                elapsedMs = 0L;
                game.handleMenuAction(caption, new Integer(item.id));
                break;
            case 249:
                item = (Item) items.elementAt(selected);
                if (item.value < item.max)
                    item.value++;
                else
                    item.value = item.min;
                break;
            case 250:
                item = (Item) items.elementAt(selected);
                if (item.value > item.min)
                    item.value--;
                else
                    item.value = item.max;
                break;
        }
    }

    /**
     * Replacing the id changes both the row's text and the id passed to handleMenuAction.
     */
    public final void setSelectedCode(int code) {
        ((Item) items.elementAt(selected)).id = code;
    }

    /**
     * Centres the list in the space below the header. With listTop 20, a 40 px header, a 208 px
     * screen, lineHeight 16, bottomMargin 4, itemSpacing 4 and 5 rows: top is 60, available space
     * is 208-60-12 = 136, the list is 100, so rows start at 60+18 = 78. The local listTop hides
     * the field. The subtraction binds before >>, and a list taller than the space gives a
     * negative half that moves it up; hasHeader adds 1.5 lines.
     */
    private final int computeListY() {
        int top = 0;
        top += listTop;
        top += getTitleHeight();
        int listTop = top;
        int listArea = GameSettings.screenHeight - listTop;
        int spacer = GameSettings.lineHeight - bottomMargin;
        int availableSpace = listArea - spacer;
        int elementHeight = GameSettings.lineHeight + itemSpacing;
        int listHeight = items.size() * elementHeight;
        if (hasHeader)
            top += (GameSettings.lineHeight * 3) >> 1;
        top += availableSpace - listHeight >> 1;
        return top;
    }
}
