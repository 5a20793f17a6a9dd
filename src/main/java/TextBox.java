/*
 * Holds rows as pairs of ints and draws the rows in view, clipped to the box and offset by a pixel
 * scroll. For text, a(String) wraps the string by font width into (start, end) rows, and endRows
 * sets how far scrolling may go. Menu reuses the same rows, scroll and selection for its entries.
 * setBounds must come before a(String), since wrapping and maxScroll use the box size, and a()
 * must come before refilling.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of rows scrolled by pixels: wrapped lines of a text, or the entries of a Menu.
 */
public class TextBox {
    // Bounds: x, y, width, height.
    int x;
    int y;
    int width;
    int height;
    // Margin left free inside the box on the left and right.
    int margin;
    // Scroll position and its largest value, in pixels.
    int scroll;
    int maxScroll;
    // Selected row, -1 for none.
    int selected = -1;
    int lineHeight;
    // Anchor of the lines: 20 from the left, 17 centred.
    int anchor = 20;
    // A char that breaks lines as '\n' does.
    char breakChar;
    // While set, each new text makes the page size the box height.
    boolean m = true;
    // Page size in pixels.
    int pageSize;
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
        // Rows are spaced by this height, and scroll positions are in pixels, not rows.
        this.lineHeight = font.getHeight() + spacing;
    }

    public void setBounds(int x, int y, int width, int height, int margin) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.margin = margin;
    }

    /**
     * Drops the rows and the scroll. The selection stays, so a rebuilt list keeps its cursor.
     */
    public void a() {
        // The row arrays are kept and overwritten by later rows.
        this.count = 0;
        this.scroll = 0;
        this.maxScroll = 0;
    }

    /**
     * Wraps text into lines as wide as the box less its margins. Rows past the last one are
     * dropped.
     */
    public void a(String text) {
        this.text = text;
        // The usable width: a 100 px box with margin 4 wraps at 92 px.
        int width = this.width - (this.margin << 1);
        int start = 0;
        int lineWidth = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            // The break char ends the row and belongs to no line.
            if (character == '\n' || character == this.breakChar) {
                this.addRow(start, index);
                start = index + 1;
                lineWidth = 0;
                continue;
            }
            int charWidth = this.font.charWidth(character);
            // index > start keeps at least one char on every line, so a char wider than the box
            // sits alone on its line. With 10 px chars in 92 px, 9 chars fit and the tenth starts
            // the next line.
            if (lineWidth + charWidth > width && index > start) {
                this.addRow(start, index);
                start = index;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        // The last line is always added, so empty text or a trailing '\n' gives an empty row.
        this.addRow(start, text.length());
        // With m cleared, a page size set elsewhere is kept.
        if (this.m) {
            this.pageSize = this.height;
        }
        this.endRows();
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
    public void endRows() {
        // For example, 10 rows of 12 px in a 50 px box can scroll to 70, and rows that all fit
        // give 0.
        this.maxScroll = Math.max(0, this.count * this.lineHeight - this.height);
    }

    /**
     * Draws the lines in view in the current colour, clipped to the box.
     */
    public void a(Graphics graphics) {
        graphics.setClip(this.x, this.y, this.width, this.height);
        graphics.setFont(this.font);
        // Centred lines are drawn from the box middle and other lines from the margin. Only the
        // horizontal anchor bits are kept, together with TOP.
        int x = (this.anchor & Graphics.HCENTER) != 0 ? this.x + (this.width >> 1) : this.x + this.margin;
        // Starts at the first row in view, and a row partly above the box is cut by the clip.
        for (int row = this.scroll / this.lineHeight; row < this.count; row++) {
            int y = this.y + row * this.lineHeight - this.scroll;
            if (y >= this.y + this.height) break;
            graphics.drawSubstring(this.text, this.rows[row][0], this.rows[row][1] - this.rows[row][0], x, y, this.anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
        }
    }

    public void scrollTo(int position) {
        this.scroll = Math.max(0, Math.min(position, this.maxScroll));
    }

    public void a(int amount) {
        this.scrollTo(this.scroll + amount);
    }

    public boolean b() {
        // Also true when nothing needs scrolling.
        return this.scroll >= this.maxScroll;
    }

    /**
     * Moves the selection by delta within the rows and scrolls it into view.
     */
    public void c(int delta) {
        if (this.count > 0) {
            // From no selection (-1), a delta of 1 selects row 0.
            this.selected = Math.max(0, Math.min(this.selected + delta, this.count - 1));
            this.show(this.selected);
        }
    }

    final void show(int row) {
        // Scrolls the least that shows the row. With lineHeight 12, a 50 px box and scroll 0, row
        // 4 ends at 60, so the scroll moves to 10.
        if (row * this.lineHeight < this.scroll) {
            this.scrollTo(row * this.lineHeight);
        } else if ((row + 1) * this.lineHeight > this.scroll + this.height) {
            this.scrollTo((row + 1) * this.lineHeight - this.height);
        }
    }

    public int entry(int row, int column) {
        return this.rows[row][column];
    }
}
