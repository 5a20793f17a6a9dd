import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A TextBox that lists table entries (bases into Character.aa) when r is false: the name on the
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
    public void c(int base, int count) {
        this.addRow(base, count);
    }

    public int d(int column) {
        return this.i < 0 ? 0 : this.rows[this.i][column];
    }

    /**
     * Selects entry, or the last one when the list got shorter. With top the entry scrolls to the
     * top of the box, otherwise only into view.
     */
    public void a(int entry, boolean top) {
        this.i = this.count == 0 ? -1 : Math.max(0, Math.min(entry, this.count - 1));
        if (this.i >= 0) {
            if (top) {
                this.b(this.i * this.j_2);
            } else {
                this.show(this.i);
            }
        }
    }

    public int b(int x, int y) {
        if (x < this.a || x >= this.a + this.c || y < this.b || y >= this.b + this.d) {
            return -1;
        }
        int row = (y - this.b + this.g_2) / this.j_2;
        return row < this.count ? row : -1;
    }

    public void a(Graphics graphics) {
        if (this.r) {
            super.a(graphics);
            return;
        }
        graphics.setClip(this.a, this.b, this.c, this.d);
        for (int row = this.g_2 / this.j_2; row < this.count; row++) {
            int y = this.b + row * this.j_2 - this.g_2;
            if (y >= this.b + this.d) break;
            int base = this.rows[row][0];
            int count = this.rows[row][1];
            this.listFont.a(GameCanvas.getItemName(base), graphics, this.a + this.e, y, 20);
            String detail = count > 0 ? "x" + count : count == 0 ? GameCanvas.describeStats(base) : String.valueOf(Character.aa[base + 7]);
            this.listFont.a(detail, graphics, this.a + this.c - 4, y, 24);
            if (row == this.i) {
                this.panel.b(graphics, 47, this.a, y, false);
            }
        }
    }
}
