/*
 * Draws a scrolling list whose rows hold a table base and a count, added through addEntry. select
 * and entryAt map keys and taps to rows, and painting falls back to TextBox text while r is set.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A TextBox that lists table entries (bases into Character.itemTable) when textMode is false: the name on the
 * left and, by the entry's count, the count, the price or MP cost, or the stat bonuses.
 */
public final class Menu extends TextBox {
    private Sprite panel;
    private BitmapFont listFont;

    public Menu(int entries, Sprite panel, BitmapFont listFont, Font font) {
        super(entries, 0, font);
        this.panel = panel;
        this.listFont = listFont;
    }

    /**
     * count above 0 is how many are owned, -1 marks shop stock, -2 a skill and 0 an equipped item.
     */
    public void addEntry(int base, int count) {
        this.addRow(base, count);
    }

    public int d(int column) {
        // Column 0 is the entry's base and column 1 its count. With nothing selected it returns 0
        // for either.
        return this.selected < 0 ? 0 : this.rows[this.selected][column];
    }

    /**
     * Selects entry, or the last one when the list got shorter. With top the entry scrolls to the
     * top of the box, otherwise only into view.
     */
    public void select(int entry, boolean top) {
        // The entry is clamped into the list: entry 5 of 3 entries selects 2, and an empty list
        // clears the selection to -1.
        this.selected = this.count == 0 ? -1 : Math.max(0, Math.min(entry, this.count - 1));
        if (this.selected >= 0) {
            if (top) {
                this.scrollTo(this.selected * this.lineHeight);
            } else {
                this.show(this.selected);
            }
        }
    }

    public int entryAt(int x, int y) {
        if (x < this.x || x >= this.x + this.width || y < this.y || y >= this.y + this.height) {
            return -1;
        }
        // The tap's offset in the box plus the scroll, in whole rows. With lineHeight 12 and
        // scroll 24, a tap 10 px below the top is row 2. Blank space under the last row gives -1.
        int row = (y - this.y + this.scroll) / this.lineHeight;
        return row < this.count ? row : -1;
    }

    public void a(Graphics graphics) {
        if (this.r) {
            super.a(graphics);
            return;
        }
        graphics.setClip(this.x, this.y, this.width, this.height);
        for (int row = this.scroll / this.lineHeight; row < this.count; row++) {
            int y = this.y + row * this.lineHeight - this.scroll;
            if (y >= this.y + this.height) break;
            int base = this.rows[row][0];
            int count = this.rows[row][1];
            this.listFont.a(GameCanvas.getItemName(base), graphics, this.x + this.margin, y, 20);
            // Both negative counts, shop stock and skills, show the table value at base + 7.
            String detail = count > 0 ? "x" + count : count == 0 ? GameCanvas.describeStats(base) : String.valueOf(Character.itemTable[base + 7]);
            // 20 and 24 match Graphics TOP|LEFT and TOP|RIGHT, and the detail is placed 4 px in
            // from the box's right edge.
            this.listFont.a(detail, graphics, this.x + this.width - 4, y, 24);
            if (row == this.selected) {
                this.panel.draw(graphics, 47, this.x, y, false);
            }
        }
    }
}
