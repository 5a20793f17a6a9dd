/*
 * Draws parts of one image from GameCanvas.images and builds larger pieces from them: placed
 * single parts, repeated tiles, nine-part frames and three-part bars. The placing methods take
 * six-slot rects: the x, y, width and height of a space, then a size that 0 leaves to the space
 * and that they overwrite with the size used. They also share the static scratch arrays bounds and
 * cell, so one drawing call must finish before the next one starts.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One image cut into numbered parts. Each part is a region of the image with an anchor offset,
 * so draw(...) draws it at x + offset. Frame and tile parts use offset 0.
 */
public final class Sprite {
    // Scratch bounds written by getBounds: x offset, y offset, width, height.
    static int[] bounds = new int[4];
    // Scratch rect for the edges and the middle of frames and bars.
    private static int[] cell = new int[6];
    // Index into GameCanvas.images.
    int image;
    // Six values per part: x, y, width and height in the image, then the x and y offset.
    private short[] parts;

    /**
     * Format: the image index and the part count as unsigned bytes, then six shorts per part.
     */
    public void read(DataInputStream dataInputStream) throws IOException {
        this.image = dataInputStream.readUnsignedByte();
        // The part count is an unsigned byte, so a sprite holds at most 255 parts.
        this.parts = new short[dataInputStream.readUnsignedByte() * 6];
        for (int index = 0; index < this.parts.length; index++) {
            this.parts[index] = dataInputStream.readShort();
        }
    }

    /**
     * Mirrored parts keep their anchor: the offset is taken off x the other way, so a part drawn
     * at x = Screen.b with flip ends at the right edge.
     */
    public void draw(Graphics graphics, int part, int x, int y, boolean flip) {
        int base = part * 6;
        int width = this.parts[base + 2];
        // Anchor 20 is TOP|LEFT. With offset 0 and width 16 at x = 100, the part covers 100 to
        // 116, and mirrored it covers 84 to 100, so it flips around x.
        graphics.drawRegion(GameCanvas.images[this.image], this.parts[base], this.parts[base + 1], width, this.parts[base + 3], flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, flip ? x - this.parts[base + 4] - width : x + this.parts[base + 4], y + this.parts[base + 5], 20);
    }

    public void getBounds(int[] out, int part) {
        int base = part * 6;
        // The order differs from parts: the offsets come first, then the size.
        out[0] = this.parts[base + 4];
        out[1] = this.parts[base + 5];
        out[2] = this.parts[base + 2];
        out[3] = this.parts[base + 3];
    }

    /**
     * Fills rect with copies of the part.
     */
    public void fill(Graphics graphics, int part, int[] rect) {
        this.tile(graphics, part, rect, true, true, true);
    }

    /**
     * Draws the part from the top-left corner of rect, repeated across and down as asked, and
     * clipped to rect when clip is set. The previous clip is restored after.
     */
    public void tile(Graphics graphics, int part, int[] rect, boolean tileX, boolean tileY, boolean clip) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (clip) {
            // clipRect intersects with the current clip, so copies never draw outside the old clip
            // either. The saved clip is put back at the end.
            graphics.clipRect(rect[0], rect[1], rect[2], rect[3]);
        }
        int width = this.parts[part * 6 + 2];
        int height = this.parts[part * 6 + 3];
        // At least one copy is always drawn, even for an empty rect. Copies stop once one reaches
        // the far edge: a 50 px width with a 16 px part draws at 0, 16, 32 and 48, and the clip
        // trims the last copy.
        for (int y = rect[1]; ; y += height) {
            for (int x = rect[0]; ; x += width) {
                this.draw(graphics, part, x, y, false);
                if (!tileX || x + width >= rect[0] + rect[2]) break;
            }
            if (!tileY || y + height >= rect[1] + rect[3]) break;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Places the part's box at a Graphics anchor inside rect (its offset is not used). rect[4] and
     * rect[5] take the part's size, and out, when given, its box.
     */
    public void a(Graphics graphics, int part, int[] rect, int anchor, int[] out) {
        this.getBounds(cell, part);
        int width = cell[2];
        int height = cell[3];
        // HCENTER, RIGHT, VCENTER and BOTTOM are the Graphics anchor bits, so anchor takes the
        // same values as drawString. rect must have six slots.
        int x = Sprite.place(rect[0], rect[2], width, anchor, Graphics.HCENTER, Graphics.RIGHT);
        int y = Sprite.place(rect[1], rect[3], height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        // Subtracting the offset makes the part's box start exactly at the placed x and y.
        this.draw(graphics, part, x - cell[0], y - cell[1], false);
        rect[4] = width;
        rect[5] = height;
        Sprite.setRect(out, x, y, width, height);
    }

    /**
     * A nine-part frame of size rect[4] by rect[5] (0 takes rect's size) at anchor inside rect.
     * layout holds the parts: 0 top-left, 1 top, 2 top-right, 3 left, 4 right, 5 bottom-left,
     * 6 bottom, 7 bottom-right and 8 the centre (-1 for none). source is the sprite whose parts
     * are drawn, null for this one. fill, unless -1, is a colour painted under the centre. The
     * size used goes back into rect[4], rect[5], and the inner rect into out.
     */
    public void a(Graphics graphics, int[] rect, int[] layout, int anchor, Sprite source, int[] out, int fill) {
        Sprite sprite = source == null ? this : source;
        // A zero size means the whole rect: a 100 by 60 rect with 8 px corners gives an 84 by 44
        // inside.
        int width = rect[4] == 0 ? rect[2] : rect[4];
        int height = rect[5] == 0 ? rect[3] : rect[5];
        int x = Sprite.place(rect[0], rect[2], width, anchor, Graphics.HCENTER, Graphics.RIGHT);
        int y = Sprite.place(rect[1], rect[3], height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        // Border widths come from the top-left and bottom-right corners only. The other two
        // corners are placed using those sizes.
        sprite.getBounds(bounds, layout[0]);
        int left = bounds[2];
        int top = bounds[3];
        sprite.getBounds(bounds, layout[7]);
        int right = bounds[2];
        int bottom = bounds[3];
        int innerWidth = width - left - right;
        int innerHeight = height - top - bottom;
        // The fill and the centre go down first, then the edges and corners on top of them.
        if (fill >= 0) {
            graphics.setColor(fill);
            graphics.fillRect(x + left, y + top, innerWidth, innerHeight);
        }
        if (layout[8] >= 0) {
            // setRect returns cell, which fill and tile read before the next setRect reuses it.
            sprite.fill(graphics, layout[8], Sprite.setRect(cell, x + left, y + top, innerWidth, innerHeight));
        }
        // Edges are tiled along their own span and clipped to it, so they stop where the corners
        // begin.
        sprite.tile(graphics, layout[1], Sprite.setRect(cell, x + left, y, innerWidth, top), true, false, true);
        sprite.tile(graphics, layout[6], Sprite.setRect(cell, x + left, y + height - bottom, innerWidth, bottom), true, false, true);
        sprite.tile(graphics, layout[3], Sprite.setRect(cell, x, y + top, left, innerHeight), false, true, true);
        sprite.tile(graphics, layout[4], Sprite.setRect(cell, x + width - right, y + top, right, innerHeight), false, true, true);
        sprite.draw(graphics, layout[0], x, y, false);
        sprite.draw(graphics, layout[2], x + width - right, y, false);
        sprite.draw(graphics, layout[5], x, y + height - bottom, false);
        sprite.draw(graphics, layout[7], x + width - right, y + height - bottom, false);
        rect[4] = width;
        rect[5] = height;
        Sprite.setRect(out, x + left, y + top, innerWidth, innerHeight);
    }

    /**
     * A three-part bar from layout[first] (left end), layout[first + 1] (middle, repeated across,
     * and down when tileY) and layout[first + 2] (right end), rect[4] wide (0 takes rect's width)
     * and as high as the left end, at anchor inside rect. source is the sprite whose parts are
     * drawn, null for this one; clip keeps the middle inside its span. The size used goes back
     * into rect[4], rect[5], and the span between the ends into out.
     */
    public void drawBar(Graphics graphics, int[] rect, int[] layout, int first, int anchor, Sprite source, int[] out, boolean tileY, boolean clip) {
        Sprite sprite = source == null ? this : source;
        sprite.getBounds(bounds, layout[first]);
        int left = bounds[2];
        int height = bounds[3];
        sprite.getBounds(bounds, layout[first + 2]);
        int right = bounds[2];
        // The height comes only from the left end, and the right end and the middle are drawn at
        // the same y.
        int width = rect[4] == 0 ? rect[2] : rect[4];
        int x = Sprite.place(rect[0], rect[2], width, anchor, Graphics.HCENTER, Graphics.RIGHT);
        int y = Sprite.place(rect[1], rect[3], height, anchor, Graphics.VCENTER, Graphics.BOTTOM);
        sprite.draw(graphics, layout[first], x, y, false);
        sprite.draw(graphics, layout[first + 2], x + width - right, y, false);
        // tileY lets the middle repeat downward from that height. Without clip, the last copy can
        // run past the right end.
        sprite.tile(graphics, layout[first + 1], Sprite.setRect(cell, x + left, y, width - left - right, height), true, tileY, clip);
        rect[4] = width;
        rect[5] = height;
        Sprite.setRect(out, x + left, y, width - left - right, height);
    }

    /**
     * Start of a box of the given size inside (start, length): centred when the anchor has the
     * centre bit, at the far end with the end bit, else at start.
     */
    private static int place(int start, int length, int size, int anchor, int centre, int end) {
        if ((anchor & centre) != 0) {
            // - binds before >>. With start 10, length 100 and size 30, centring gives 10 + 35 =
            // 45 and the end bit gives 80. An odd leftover puts the extra pixel after the box.
            return start + (length - size >> 1);
        }
        return (anchor & end) != 0 ? start + length - size : start;
    }

    private static int[] setRect(int[] rect, int x, int y, int width, int height) {
        // A null out is skipped, so callers may pass null when they do not need the box.
        if (rect != null) {
            rect[0] = x;
            rect[1] = y;
            rect[2] = width;
            rect[3] = height;
            // Clearing slots 4 and 5 lets a returned rect go straight into another placing call,
            // where 0 means its own size.
            rect[4] = 0;
            rect[5] = 0;
        }
        return rect;
    }
}
