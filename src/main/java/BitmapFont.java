/*
 * Draws text by mixing sprite glyphs with the system font, measuring the whole string first so the
 * anchor can move the start point. read builds the font from a stream and binds it to the first
 * listed area. After that, a and lineHeight work through that area's part bounds. Sprite.bounds is
 * shared scratch that getBounds fills and the caller reads straight away. Each char is looked up
 * twice per draw, once to measure and once to draw, so both passes use the same widths.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A font of sprite glyphs: char i of the glyph map is part i of the bound area. Other chars are
 * drawn with Screen.font in the font's colour.
 */
public final class BitmapFont {
    /**
     * The sprite whose part i draws glyph char i; every measure and draw reads it, so a bound area
     * is needed before a or lineHeight runs.
     */
    Sprite area;
    // Area indices; b[0] is the glyph area.
    int[] areaIndices;
    private int color;
    private String glyphs;

    /**
     * Format: an area count and the area indices as unsigned bytes, the colour as an int, then the
     * glyph map in UTF. The font binds to whatever areas already holds; GameCanvas.init binds it
     * again once the areas are loaded.
     */
    public static BitmapFont read(DataInputStream dataInputStream, Sprite[] areas) throws IOException {
        BitmapFont font = new BitmapFont();
        // The count byte sizes the array, and the bind below reads entry 0, so at least one index
        // is expected.
        font.areaIndices = new int[dataInputStream.readUnsignedByte()];
        for (int index = 0; index < font.areaIndices.length; index++) {
            font.areaIndices[index] = dataInputStream.readUnsignedByte();
        }
        font.color = dataInputStream.readInt();
        font.glyphs = dataInputStream.readUTF();
        // Binding now lets the font measure and draw with whatever sprite that slot holds at read
        // time.
        font.bind(areas[font.areaIndices[0]]);
        return font;
    }

    public void bind(Sprite sprite) {
        this.area = sprite;
    }

    /**
     * Draws text at a Graphics anchor (left, right or centre across; top, bottom or centre down).
     */
    public void a(String text, Graphics graphics, int x, int y, int anchor) {
        // First pass: the total width, summing each char's glyph width or system-font width, which
        // right and centred anchors need before anything is drawn.
        int width = 0;
        int length = text.length();
        for (int index = 0; index < length; index++) {
            width += this.charWidth(text.charAt(index));
        }
        // Example: with width 50, HCENTER starts x 25 left of the anchor and RIGHT starts it 50
        // left; otherwise x is the left edge. HCENTER is tested first, so it wins when both bits
        // are set.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.lineHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineHeight();
        }
        // The colour is set once for the whole string, before the first char.
        graphics.setColor(this.color);
        graphics.setFont(Screen.font);
        for (int index = 0; index < length; index++) {
            char character = text.charAt(index);
            int glyph = this.glyphs.indexOf(character);
            if (glyph >= 0) {
                this.area.draw(graphics, glyph, x, y, false);
            } else {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, which matches the top-left point the
                // adjustments above worked out.
                graphics.drawChar(character, x, y, 20);
            }
            // Advancing by the same width the measuring pass used makes the last char end exactly
            // at the measured width.
            x += this.charWidth(character);
        }
    }

    /**
     * Line height: the system font's, or the tallest glyph's when that is taller.
     */
    public int lineHeight() {
        int height = Screen.font.getHeight();
        // All glyph parts are scanned on every call; bounds index 3 is the part's height.
        for (int glyph = 0; glyph < this.glyphs.length(); glyph++) {
            this.area.getBounds(Sprite.bounds, glyph);
            height = Math.max(height, Sprite.bounds[3]);
        }
        return height;
    }

    private int charWidth(char character) {
        // indexOf returns the first match, so a char listed twice in the map always uses its first
        // part.
        int glyph = this.glyphs.indexOf(character);
        if (glyph < 0) {
            return Screen.font.charWidth(character);
        }
        this.area.getBounds(Sprite.bounds, glyph);
        return Sprite.bounds[2];
    }
}
