import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of rows scrolled by pixels: wrapped lines of a text, or the entries of a Menu.
 */
public class TextBox {
    // Bounds: x, y, width, height.
    int a;
    int b;
    int c;
    int d;
    // Margin left free inside the box on the left and right.
    int e;
    // Scroll position and its largest value, in pixels.
    int g_2;
    int h_2;
    // Selected row, -1 for none.
    int i = -1;
    int j_2;
    // Anchor of the lines: 20 from the left, 17 centred.
    int k = 20;
    // A char that breaks lines as '\n' does.
    char l;
    // While set, each new text makes the page size the box height.
    boolean m = true;
    // Page size in pixels.
    int n;
    // Text mode. A Menu shows its entries instead when this is false.
    boolean r = true;
    // Per row: start and end of a text line, or a Menu entry's table base and count.
    int[][] rows;
    int count;
    private String text = "";
    private Font font;

    /**
     * Up to rowCount rows, each the font's height plus spacing high.
     */
    public TextBox(int rowCount, int spacing, Font font) {
        this.rows = new int[rowCount][2];
        this.font = font;
        this.j_2 = font.getHeight() + spacing;
    }

    public void a(int x, int y, int width, int height, int margin) {
        this.a = x;
        this.b = y;
        this.c = width;
        this.d = height;
        this.e = margin;
    }

    /**
     * Drops the rows and the scroll. The selection stays, so a rebuilt list keeps its cursor.
     */
    public void a() {
        this.count = 0;
        this.g_2 = 0;
        this.h_2 = 0;
    }

    /**
     * Wraps text into lines as wide as the box less its margins. Rows past the last one are
     * dropped.
     */
    public void a(String text) {
        this.text = text;
        int width = this.c - (this.e << 1);
        int start = 0;
        int lineWidth = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character == '\n' || character == this.l) {
                this.addRow(start, index);
                start = index + 1;
                lineWidth = 0;
                continue;
            }
            int charWidth = this.font.charWidth(character);
            if (lineWidth + charWidth > width && index > start) {
                this.addRow(start, index);
                start = index;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        this.addRow(start, text.length());
        if (this.m) {
            this.n = this.d;
        }
        this.c();
    }

    /**
     * Appends a row unless the box is full: a line's start and end, or an entry's base and count.
     */
    final void addRow(int first, int second) {
        if (this.count < this.rows.length) {
            this.rows[this.count][0] = first;
            this.rows[this.count++][1] = second;
        }
    }

    /**
     * Ends the rows: the largest scroll shows the last row at the bottom of the box.
     */
    public void c() {
        this.h_2 = Math.max(0, this.count * this.j_2 - this.d);
    }

    /**
     * Draws the lines in view in the current colour, clipped to the box.
     */
    public void a(Graphics graphics) {
        graphics.setClip(this.a, this.b, this.c, this.d);
        graphics.setFont(this.font);
        int x = (this.k & 1) != 0 ? this.a + (this.c >> 1) : this.a + this.e;
        for (int row = this.g_2 / this.j_2; row < this.count; row++) {
            int y = this.b + row * this.j_2 - this.g_2;
            if (y >= this.b + this.d) break;
            graphics.drawSubstring(this.text, this.rows[row][0], this.rows[row][1] - this.rows[row][0], x, y, this.k & 13 | 16);
        }
    }

    public void b(int position) {
        this.g_2 = Math.max(0, Math.min(position, this.h_2));
    }

    public void a(int amount) {
        this.b(this.g_2 + amount);
    }

    public boolean b() {
        return this.g_2 >= this.h_2;
    }

    /**
     * Moves the selection by delta within the rows and scrolls it into view.
     */
    public void c(int delta) {
        if (this.count > 0) {
            this.i = Math.max(0, Math.min(this.i + delta, this.count - 1));
            this.show(this.i);
        }
    }

    final void show(int row) {
        if (row * this.j_2 < this.g_2) {
            this.b(row * this.j_2);
        } else if ((row + 1) * this.j_2 > this.g_2 + this.d) {
            this.b((row + 1) * this.j_2 - this.d);
        }
    }

    public int a(int row, int column) {
        return this.rows[row][column];
    }
}
