/*
 * Builds each binary resource in memory through Out, a DataOutputStream over a byte buffer, then
 * writes the bytes to a file in FOLDER; images go straight to PNG through ImageIO. The files refer
 * to one another by index. The call order in areas() numbers the areas that cfg's definitions and
 * fonts and each level's tile byte name, and each area names the image it cuts from. Multi-byte
 * numbers are big-endian, and fields written with writeByte keep only their low eight bits, so
 * every such value must fit in one byte.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into src/main/resources/res. Run it by hand from the
 * project folder: java tools/MakeResources.java. Images are flat-colour placeholders and the
 * sounds silent MIDI files; the layouts are the ones GameCanvas, Sprite, Window, BitmapFont,
 * MathUtil and Camera read.
 */
public class MakeResources {
    /**
     * mkdirs in main creates this folder with any missing parents, and write replaces files
     * already there.
     */
    static final File FOLDER = new File("src/main/resources/res");
    /**
     * Written into cfg as the level count and used to size its image flags, while main writes
     * exactly l0 and l1, so the two must change together.
     */
    static final int LEVELS = 2;

    public static void main(String[] arguments) throws IOException {
        FOLDER.mkdirs();
        writeImages();
        write("a", areas());
        write("cfg", config());
        write("t", texts());
        write("snd", sounds());
        write("l0", level0());
        write("l1", level1());
    }

    // ---- images: {width, height}, then blocks of {x, y, width, height, rgb}

    static void writeImages() throws IOException {
        // The splash fills the 176 by 220 screen the tests tap and measure against.
        image("splash", 176, 220, new int[][]{{0, 0, 176, 220, 0x302040}});
        image("i1", 96, 64, new int[][]{{0, 0, 96, 64, 0x203a70}});
        // i2 is the panel sheet: the parts from panelParts cut their frames out of these blocks by
        // pixel position, so moving a block means moving those parts too.
        image("i2", 176, 128, new int[][]{
                {0, 0, 176, 40, 0x283c78}, {0, 40, 32, 32, 0x14285a}, {32, 40, 32, 32, 0x5070b0},
                {64, 40, 48, 20, 0x3c5aa0}, {0, 72, 16, 16, 0xffd200}, {16, 72, 8, 8, 0xe03030},
                {24, 72, 8, 8, 0x3060e0}, {32, 72, 8, 8, 0xffffff}, {40, 72, 20, 20, 0x4070ff},
                {60, 72, 20, 20, 0xff70b0}, {80, 72, 64, 20, 0x909090}, {144, 72, 16, 16, 0x40c040}});
        // Glyphs: '|' a bar, then '[' HP, ']' MP, '{' attack and '}' defence as coloured squares.
        image("i3", 38, 14, new int[][]{{2, 1, 2, 12, 0xffffff}, {6, 3, 7, 7, 0xe03030}, {14, 3, 7, 7, 0x3060e0},
                {22, 3, 7, 7, 0xf09030}, {30, 3, 7, 7, 0xa0a0a0}});
        // Two 48 by 64 portraits side by side, matching the two parts of area 3.
        image("i4", 96, 64, new int[][]{{0, 0, 48, 64, 0x4070ff}, {48, 0, 48, 64, 0xff70b0}});
        image("i5", 48, 64, new int[][]{{0, 0, 48, 64, 0xe8e8d0}});
        image("i6", 24, 12, new int[][]{{0, 0, 12, 12, 0xffe040}, {12, 0, 12, 12, 0xffffff}});
        // Four 16 by 16 tiles in kind order 0 to 3, cut by area 6.
        image("i7", 64, 16, new int[][]{{0, 0, 16, 16, 0x3c8c3c}, {16, 0, 16, 16, 0x707070}, {32, 0, 16, 16, 0xc8b070}, {48, 0, 16, 16, 0xe0d020}});
        // One 32-pixel column per party member, so every frame of a member in area 7 starts at x 0
        // or 32.
        image("i8", 64, 32, new int[][]{{0, 0, 32, 32, 0x4070ff}, {32, 0, 32, 32, 0xff70b0}});
        // Three 16-pixel columns for people, parts 0 to 2 of area 8.
        image("i9", 48, 32, new int[][]{{0, 0, 16, 32, 0xe8e8d0}, {16, 0, 16, 32, 0xf09030}, {32, 0, 16, 32, 0x9050c0}});
        image("i10", 16, 24, new int[][]{{0, 0, 16, 24, 0x802020}});
        image("i11", 32, 32, new int[][]{{0, 0, 32, 32, 0xd03030}});
    }

    static void image(String name, int width, int height, int[][] blocks) throws IOException {
        // TYPE_INT_ARGB starts fully transparent, so pixels no block covers stay transparent. new
        // Color(rgb) is opaque, and later blocks paint over earlier ones.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        for (int[] block : blocks) {
            graphics.setColor(new Color(block[4]));
            graphics.fillRect(block[0], block[1], block[2], block[3]);
        }
        graphics.dispose();
        ImageIO.write(image, "png", new File(FOLDER, name + ".png"));
    }

    // ---- /res/a: per area its image and parts {x, y, width, height, x offset, y offset}

    static final int AREA_COUNT = 11;
    /**
     * One splash plus i1 to i11. cfg writes this count and sizes its flag table by it.
     */
    static final int IMAGE_COUNT = 12;

    /**
     * Areas are numbered by call order from 0, and here area n always cuts from image n + 1: area
     * 2 is the glyph sheet i3 and area 6 the tiles i7. There are 11 calls, matching AREA_COUNT.
     */
    static byte[] areas() throws IOException {
        Out out = new Out();
        // Offsets of minus half the width and height centre each intro frame on its anchor.
        area(out, 1, new int[][]{{0, 0, 96, 48, -48, -24}, {0, 0, 80, 40, -40, -20}, {0, 0, 96, 64, -48, -32}});
        area(out, 2, panelParts());
        // Five glyph parts, 6 pixels wide for the bar and 8 for each square, one for each
        // character of the fonts' glyph string in cfg.
        area(out, 3, new int[][]{{0, 0, 6, 14, 0, 0}, {6, 0, 8, 14, 0, 0}, {14, 0, 8, 14, 0, 0}, {22, 0, 8, 14, 0, 0}, {30, 0, 8, 14, 0, 0}});
        // Offsets 0 and -64 put the portrait's bottom-left corner at the anchor.
        area(out, 4, new int[][]{{0, 0, 48, 64, 0, -64}, {48, 0, 48, 64, 0, -64}});
        area(out, 5, new int[][]{{0, 0, 48, 64, 0, -64}});
        area(out, 6, new int[][]{{0, 0, 12, 12, -6, -12}, {12, 0, 12, 12, -6, -12}});
        area(out, 7, new int[][]{{0, 0, 16, 16, 0, 0}, {16, 0, 16, 16, 0, 0}, {32, 0, 16, 16, 0, 0}, {48, 0, 16, 16, 0, 0}});
        // Ten parts, five per member, so member 1's frames are parts 5 to 9, which fighter(5)
        // uses.
        int[][] party = new int[10][];
        for (int member = 0; member < 2; member++) {
            int x = member * 32;
            // stand, step, attack (reaching forward), fallen, hurt
            party[member * 5] = new int[]{x, 0, 16, 24, -8, -24};
            party[member * 5 + 1] = new int[]{x, 0, 16, 22, -8, -22};
            party[member * 5 + 2] = new int[]{x, 0, 26, 24, -8, -24};
            // The fallen frame is 24 wide and 12 high, centred on the anchor's x.
            party[member * 5 + 3] = new int[]{x, 0, 24, 12, -12, -12};
            party[member * 5 + 4] = new int[]{x, 0, 14, 24, -7, -24};
        }
        area(out, 8, party);
        area(out, 9, new int[][]{{0, 0, 16, 24, -8, -24}, {16, 0, 16, 24, -8, -24}, {32, 0, 16, 24, -8, -24}});
        area(out, 10, new int[][]{{0, 0, 16, 24, -8, -24}});
        // Five frames in the same order as a party member's, used by fighter(0) in definition 6.
        area(out, 11, new int[][]{{0, 0, 20, 28, -10, -28}, {0, 0, 20, 26, -10, -26}, {0, 0, 30, 28, -10, -28}, {0, 0, 28, 12, -14, -12}, {0, 0, 18, 28, -9, -28}});
        return out.bytes();
    }

    /**
     * The panel's 54 parts. Frames: 7-14 (4 wide edges), 15-22 and 23-30 (6 wide); 34 the menu
     * background; 41-44 the loading bar and its fill; 45 the more-text marker; 46 and 48 the
     * target marker; 47 the cursor; 52 and 53 the party's small portraits.
     */
    static int[][] panelParts() {
        // Every part starts as an 8 by 8 cut at (0, 40) of i2, so the indices not set below still
        // read as valid parts.
        int[][] parts = new int[54][];
        for (int part = 0; part < parts.length; part++) {
            parts[part] = new int[]{0, 40, 8, 8, 0, 0};
        }
        // The 176 by 40 header is shifted left by half its width, so its anchor is the top centre.
        parts[0] = new int[]{0, 0, 176, 40, -88, 0};
        parts[1] = new int[]{0, 0, 176, 4, -88, 0};
        parts[3] = new int[]{0, 72, 6, 6, 0, 0};
        parts[4] = new int[]{64, 40, 48, 20, 0, 0};
        // Both frame edge sizes cut the same block of i2 at (32, 40), 4 pixels for parts 7 to 14
        // and 6 pixels for parts 15 to 30.
        for (int part = 7; part <= 14; part++) {
            parts[part] = new int[]{32, 40, 4, 4, 0, 0};
        }
        for (int part = 15; part <= 30; part++) {
            parts[part] = new int[]{32, 40, 6, 6, 0, 0};
        }
        parts[31] = new int[]{16, 72, 8, 3, 0, 0};
        parts[32] = new int[]{24, 72, 8, 3, 0, 0};
        parts[34] = new int[]{0, 40, 16, 16, 0, 0};
        parts[41] = new int[]{80, 72, 15, 20, 0, 0};
        parts[42] = new int[]{95, 72, 8, 20, 0, 0};
        parts[43] = new int[]{129, 72, 15, 20, 0, 0};
        parts[44] = new int[]{144, 72, 8, 8, 0, 0};
        parts[45] = new int[]{32, 72, 8, 6, -4, 0};
        parts[46] = new int[]{0, 72, 10, 8, -5, -8};
        parts[47] = new int[]{0, 72, 8, 8, 3, 3};
        // Parts 46 and 48 differ only in y offset, -8 against -11. Definition 39's action 46
        // alternates them every 6 ticks, so the marker bobs by 3 pixels.
        parts[48] = new int[]{0, 72, 10, 8, -5, -11};
        parts[52] = new int[]{40, 72, 20, 20, 0, 0};
        parts[53] = new int[]{60, 72, 20, 20, 0, 0};
        return parts;
    }

    static void area(Out out, int image, int[][] parts) throws IOException {
        // Per area: an image byte, a part count byte, then six big-endian shorts per part.
        // Negative offsets go in as two's complement, and a part count over 255 would not fit its
        // byte.
        out.writeByte(image);
        out.writeByte(parts.length);
        for (int[] part : parts) {
            for (int value : part) {
                out.writeShort(value);
            }
        }
    }

    // ---- /res/cfg

    static byte[] config() throws IOException {
        Out out = new Out();
        // cfg opens with the area, image and level counts.
        out.writeByte(AREA_COUNT);
        out.writeByte(IMAGE_COUNT);
        out.writeByte(LEVELS);
        // Images each level loads: tiles (7), party (8), people (9), the enemy on the map (10).
        int[] flags = new int[(IMAGE_COUNT * LEVELS + 31) / 32];
        for (int image = 7; image <= 10; image++) {
            for (int level = 0; level < LEVELS; level++) {
                int bit = image * LEVELS + level;
                flags[bit >> 5] |= 1 << (bit & 31);
            }
        }
        for (int value : flags) {
            out.writeInt(value);
        }
        windowDefinitions(out);
        // Four tile kinds; tile 1 (wall) is solid.
        out.writeByte(4);
        // The solid mask holds one bit per tile kind: 1 << 1 is 2, which is bit 1 for kind 1.
        out.writeInt(1 << 1);
        // Fonts: the glyph area (2), colour and glyph map. 0 plain, 1 names, 2 and 3 tabs.
        int[] colours = {0xf0f0f0, 0xffe080, 0x8090a0, 0xffffff};
        // Four fonts, each written as a byte 1, the glyph area byte, the colour as an int and the
        // glyph string in writeUTF's length-prefixed modified UTF-8.
        out.writeByte(colours.length);
        for (int colour : colours) {
            out.writeByte(1);
            out.writeByte(2);
            out.writeInt(colour);
            out.writeUTF("|[]{}");
        }
        return out.bytes();
    }

    /**
     * 40 definitions: per definition its area and actions, each a list of (part, ticks).
     */
    static void windowDefinitions(Out out) throws IOException {
        // Every definition starts as the shared empty list, so unused numbers still write an area
        // byte of 0 and an action count of 0.
        int[][][] definitions = new int[40][][];
        int[][] none = new int[0][];
        for (int index = 0; index < definitions.length; index++) {
            definitions[index] = none;
        }
        int[] areaOf = new int[40];
        // 0: the intro, two parts.
        areaOf[0] = 0;
        // Each action is a flat list of (part, ticks) pairs. Action 0 shows part 0 for 10 ticks
        // and then part 1 for 10; action 1 shows part 2 for 20.
        definitions[0] = new int[][]{{0, 10, 1, 10}, {2, 20}};
        // 1, 2: the party; 6: the bandit in battle. Actions: 0 stand, 1 use, 2 skill attack,
        // 3 attack, 4 walk, 5 none, 6 fallen, 7 victory, 8 hurt.
        areaOf[1] = 7;
        definitions[1] = fighter(0);
        areaOf[2] = 7;
        definitions[2] = fighter(5);
        areaOf[6] = 10;
        definitions[6] = fighter(0);
        // 3: the village elder, 4 and 7: the shop keepers, 5: the bandit on the map.
        areaOf[3] = 8;
        definitions[3] = new int[][]{{0, 30}};
        areaOf[4] = 8;
        definitions[4] = new int[][]{{1, 30}};
        areaOf[7] = 8;
        definitions[7] = new int[][]{{2, 30}};
        areaOf[5] = 9;
        definitions[5] = new int[][]{{0, 30}};
        // 30: the hit effect; 37, 38: the portraits (only their areas are used); 39: the panel,
        // action 46 the target marker.
        areaOf[30] = 5;
        areaOf[37] = 3;
        areaOf[38] = 4;
        areaOf[39] = 1;
        // 47 slots so that index 46 exists; actions 0 to 45 stay empty.
        definitions[39] = new int[47][];
        for (int action = 0; action < 46; action++) {
            definitions[39][action] = new int[0];
        }
        definitions[39][46] = new int[]{46, 6, 48, 6};
        // Written as the definition count, then per definition its area byte and action count,
        // then per action its pair count (length / 2) and the pairs as bytes. Parts and ticks must
        // therefore fit in one byte.
        out.writeByte(definitions.length);
        for (int index = 0; index < definitions.length; index++) {
            out.writeByte(areaOf[index]);
            out.writeByte(definitions[index].length);
            for (int[] frames : definitions[index]) {
                out.writeByte(frames.length / 2);
                for (int value : frames) {
                    out.writeByte(value);
                }
            }
        }
    }

    /**
     * Parts are counted from first, so fighter(0) uses parts 0 to 4 and fighter(5) uses parts 5 to
     * 9; first + 3 is the fallen frame and first + 4 the hurt frame. Action 1 runs step, stand,
     * step for 4 ticks each, 12 in all, and action 5 has no frames.
     */
    static int[][] fighter(int first) {
        int stand = first;
        int step = first + 1;
        int attack = first + 2;
        return new int[][]{{stand, 30}, {step, 4, stand, 4, step, 4}, {step, 4, attack, 6}, {step, 3, attack, 6},
                {step, 5, stand, 5}, {}, {first + 3, 30}, {step, 6, stand, 6}, {first + 4, 8}};
    }

    // ---- /res/t

    static byte[] texts() throws IOException {
        // The array is fixed at 516 entries, the count StartTest expects; any index not set below
        // stays empty.
        String[] texts = new String[516];
        java.util.Arrays.fill(texts, "");
        String[] title = {"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u58f0\u97f3:", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
        // The used indices are title entries 0 to 5, then 6 and 7, system entries 9 to 13, the
        // prompts and buttons 16 to 29, names 30 to 41, hints 42 to 49, talk 60 to 63, popup
        // choices 145 to 154, and 509 to 511.
        System.arraycopy(title, 0, texts, 0, title.length);
        texts[6] = "\u5f00";
        texts[7] = "\u5173";
        String[] system = {"\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u58f0\u97f3:", "\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
        System.arraycopy(system, 0, texts, 9, system.length);
        texts[16] = "\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f";
        texts[18] = "\u961f\u4f0d\u5168\u519b\u8986\u6ca1\u4e86\u3002\n\u662f\u5426\u8bfb\u53d6\u8fdb\u5ea6\u7ee7\u7eed\uff1f";
        texts[19] = "\u786e\u5b9a\u8981\u8fd4\u56de\u6807\u9898\u753b\u9762\u5417\uff1f\n\u672a\u4fdd\u5b58\u7684\u8fdb\u5ea6\u5c06\u4f1a\u4e22\u5931\u3002";
        texts[20] = "\u786e\u5b9a\u8981\u8bfb\u53d6\u8fdb\u5ea6\u5417\uff1f\n\u5f53\u524d\u7684\u8fdb\u5ea6\u5c06\u4f1a\u4e22\u5931\u3002";
        texts[21] = "\u53d6\u6d88";
        texts[22] = "\u786e\u5b9a";
        texts[23] = "\u8fd4\u56de";
        texts[27] = "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f";
        // Help and about: '+' breaks the lines on these pages.
        texts[28] = "\u64cd\u4f5c\u8bf4\u660e++\u65b9\u5411\u952e\u6216 2 4 6 8 \u952e\uff1a\u884c\u8d70\u3001\u9009\u62e9+"
                + "5 \u952e\u6216\u786e\u5b9a\u952e\uff1a\u5bf9\u8bdd\u3001\u786e\u8ba4+\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u83dc\u5355+"
                + "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u3001\u8df3\u8fc7\u5bf9\u8bdd++\u6e38\u620f\u8bf4\u660e++"
                + "\u548c\u6751\u91cc\u7684\u4eba\u5bf9\u8bdd\u53ef\u4ee5\u63a5\u5230\u4efb\u52a1\u3002"
                + "\u5546\u5e97\u91cc\u53ef\u4ee5\u4e70\u5356\u7269\u54c1\u548c\u88c5\u5907\u3002"
                + "\u8d70\u5230\u5c71\u8d3c\u8eab\u8fb9\u6309\u786e\u5b9a\u952e\u5c31\u4f1a\u8fdb\u5165\u6218\u6597\u3002"
                + "\u6218\u6597\u4e2d\u53ef\u4ee5\u653b\u51fb\u3001\u4f7f\u7528\u6280\u80fd\u548c\u7269\u54c1\u3001\u9632\u5fa1\u6216\u8005\u9003\u8dd1\u3002"
                + "\u6253\u8d25\u654c\u4eba\u53ef\u4ee5\u5f97\u5230\u7ecf\u9a8c\u3001\u91d1\u94b1\u548c\u7269\u54c1\uff0c"
                + "\u7ecf\u9a8c\u591f\u4e86\u89d2\u8272\u5c31\u4f1a\u5347\u7ea7\uff0c\u8fd8\u53ef\u80fd\u5b66\u4f1a\u65b0\u7684\u6280\u80fd\u3002+"
                + "\u8bf7\u8bb0\u5f97\u5728\u83dc\u5355\u91cc\u968f\u65f6\u4fdd\u5b58\u8fdb\u5ea6\u3002";
        texts[29] = "\u5173\u4e8e\u672c\u6e38\u620f++\u7248\u672c 1.0++\u6797\u98ce\u548c\u82cf\u6708\u751f\u6d3b\u5728\u4e00\u4e2a\u5b81\u9759\u7684\u5c0f\u6751\u5e84\u91cc\u3002"
                + "\u67d0\u5929\uff0c\u4e00\u4f19\u5c71\u8d3c\u6765\u5230\u6751\u5916\uff0c\u62a2\u8d70\u4e86\u6751\u6c11\u7684\u7cae\u98df\u3002"
                + "\u4e24\u4eba\u51b3\u5b9a\u51fa\u53d1\uff0c\u51fb\u9000\u5c71\u8d3c\uff0c\u4fdd\u62a4\u6751\u5b50\u7684\u5e73\u5b89\u3002++"
                + "\u56fe\u50cf\u548c\u58f0\u97f3\u90fd\u662f\u5360\u4f4d\u7d20\u6750\uff1a\u7eaf\u8272\u7684\u56fe\u7247\u548c\u65e0\u58f0\u7684\u4e50\u66f2\u3002++"
                + "\u8c22\u8c22\u60a8\u7684\u6e38\u73a9\uff01";
        String[] names = {"\u6797\u98ce", "\u82cf\u6708", "\u5c71\u8d3c", "\u836f\u6c34", "\u9b54\u6cd5\u6c34", "\u94c1\u5251", "\u76ae\u7532",
                "\u5feb\u9a6c", "\u706b\u7403\u672f", "\u6cbb\u7597\u672f", "\u96f7\u66b4\u672f", "\u65cb\u98ce\u65a9"};
        System.arraycopy(names, 0, texts, 30, names.length);
        String[] hints = {"\u6062\u590d50\u70b9\u4f53\u529b", "\u6062\u590d30\u70b9\u9b54\u529b", "\u653b\u51fb\u529b+8\u7684\u957f\u5251",
                "\u9632\u5fa1\u529b+6\u7684\u62a4\u7532", "\u653b\u51fb\u548c\u9632\u5fa1\u5404+2\u7684\u5750\u9a91",
                "\u5bf9\u4e00\u4e2a\u654c\u4eba\u9020\u6210\u706b\u7130\u4f24\u5bb3", "\u6062\u590d\u4e00\u540d\u540c\u4f34\u7684\u4f53\u529b",
                "\u5bf9\u6240\u6709\u654c\u4eba\u9020\u6210\u96f7\u7535\u4f24\u5bb3"};
        System.arraycopy(hints, 0, texts, 42, hints.length);
        String[] talk = {"\u8001\u4eba\u5bb6\uff0c\u6751\u91cc\u51fa\u4e86\u4ec0\u4e48\u4e8b\uff1f",
                "\u6751\u5916\u6765\u4e86\u4e00\u4f19\u5c71\u8d3c\uff0c\u62a2\u8d70\u4e86\u5927\u5bb6\u7684\u7cae\u98df\uff0c\u6751\u6c11\u4eec\u90fd\u4e0d\u6562\u51fa\u95e8\u4e86\u3002",
                "\u4e24\u4f4d\u5c11\u4fa0\u82e5\u80fd\u8d76\u8d70\u4ed6\u4eec\uff0c\u5168\u6751\u611f\u6fc0\u4e0d\u5c3d\uff01"
                        + "\u5c71\u8d3c\u5c31\u5728\u6751\u5b50\u7684\u4e1c\u5357\u8fb9\uff0c\u4ed6\u4eec\u4eba\u591a\u52bf\u4f17\uff0c\u5343\u4e07\u8981\u5c0f\u5fc3\u3002",
                "\u653e\u5fc3\u5427\uff0c\u4ea4\u7ed9\u6211\u4eec\u3002"};
        System.arraycopy(talk, 0, texts, 60, talk.length);
        String[] popup = {"\u5378\u4e0b", "\u88c5\u5907", "\u4f7f\u7528", "\u4e70\u5165", "\u5356\u51fa", "\u653b\u51fb", "\u6280\u80fd",
                "\u7269\u54c1", "\u9632\u5fa1", "\u9003\u8dd1"};
        System.arraycopy(popup, 0, texts, 145, popup.length);
        texts[509] = "\u6682\u65e0\u4efb\u52a1";
        texts[510] = "\u51fb\u9000\u5c71\u8d3c";
        texts[511] = "\u6751\u957f\u8bf7\u4f60\u4eec\u8d76\u8d70\u6751\u5916\u7684\u5c71\u8d3c\u3002\u5c71\u8d3c\u5c31\u5728\u6751\u5b50\u7684\u4e1c\u5357\u8fb9\u3002";
        Out out = new Out();
        // Written as a short count, then per text a short length in chars followed by the chars as
        // big-endian UTF-16 from writeChars, so no text may exceed 65535 chars.
        out.writeShort(texts.length);
        for (String text : texts) {
            out.writeShort(text.length());
            out.writeChars(text);
        }
        return out.bytes();
    }

    // ---- /res/snd: the clip count, an int (the clips' total size), the clips

    static final int[] SOUND_SIZES = {14205, 6254, 3301, 5592, 738};

    /**
     * The total is 14205 + 6254 + 3301 + 5592 + 738 = 30090 bytes, exactly what follows the
     * header, since each clip comes out at its given size.
     */
    static byte[] sounds() throws IOException {
        Out out = new Out();
        out.writeShort(SOUND_SIZES.length);
        int total = 0;
        for (int size : SOUND_SIZES) {
            total += size;
        }
        out.writeInt(total);
        for (int size : SOUND_SIZES) {
            out.write(silentMidi(size));
        }
        return out.bytes();
    }

    /**
     * A format 0 MIDI file of exactly size bytes and no notes: one track holding a text event of
     * spaces (its length a two-byte number) and the end of the track.
     */
    static byte[] silentMidi(int size) throws IOException {
        // The 14 header bytes (tag, length 6, format 0, one track, 96 ticks per quarter note) plus
        // 8 for the track tag and length make the 22 subtracted below.
        Out out = new Out();
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        int trackLength = size - 22;
        out.writeInt(trackLength);
        // The track holds 5 bytes before the text (delta 0, FF 01 and two length bytes) and 4
        // after it (delta 0, FF 2F 00), 9 in all. For size 738 that gives a track of 716 and text
        // of 707, and 22 + 9 + 707 = 738.
        int textLength = trackLength - 9;
        // Two variable-length bytes carry 14 bits, so textLength must stay below 16384, which
        // means sizes up to 16414. The largest here, 14205, gives 14174.
        out.write(new byte[]{0, (byte)0xff, 0x01, (byte)(0x80 | textLength >> 7), (byte)(textLength & 0x7f)});
        for (int index = 0; index < textLength; index++) {
            out.writeByte(' ');
        }
        out.write(new byte[]{0, (byte)0xff, 0x2f, 0});
        return out.bytes();
    }

    // ---- levels: tiles 0 grass, 1 wall (solid), 2 path, 3 exit

    static byte[] level0() throws IOException {
        // 20 by 16 tiles of 16 pixels make the 320 by 256 map WorldTest walks.
        int width = 20;
        int height = 16;
        byte[] tiles = walledMap(width, height);
        // The path runs along row 8 through column 19, replacing the east wall there before that
        // tile becomes the exit.
        for (int column = 1; column < width; column++) {
            tiles[8 * width + column] = 2;
        }
        tiles[8 * width + 19] = 3;
        // A short wall north of the path.
        for (int column = 14; column <= 16; column++) {
            tiles[6 * width + column] = 1;
        }
        // Start tile (3, 8) lies on the path.
        Out out = level(width, height, tiles, 3, 8);
        // People: definition, kind, tile x, tile y, three data bytes.
        out.writeByte(4);
        // Four people of 7 bytes each. Their first bytes, 3, 4, 7 and 5, are the definition
        // numbers cfg gives areas 8 and 9.
        out.write(new byte[]{3, 1, 6, 6, 0, -1, 0});
        out.write(new byte[]{4, 27, 9, 4, 0, 0, 0});
        out.write(new byte[]{7, 28, 12, 4, 1, 0, 0});
        out.write(new byte[]{5, 29, 12, 11, 0, 0, 0});
        // Exits: tile x, tile y, target level.
        out.writeByte(1);
        // One exit of 3 bytes, on the exit tile (19, 8) set above.
        out.write(new byte[]{19, 8, 1});
        return out.bytes();
    }

    static byte[] level1() throws IOException {
        int width = 12;
        int height = 12;
        byte[] tiles = walledMap(width, height);
        for (int column = 1; column < width; column++) {
            tiles[6 * width + column] = 2;
        }
        tiles[6 * width + 11] = 3;
        // Level 1 starts at tile (2, 6) and lists no people.
        Out out = level(width, height, tiles, 2, 6);
        out.writeByte(0);
        // The exit at the east end leaves the stage.
        out.writeByte(1);
        // writeByte stores -1 as 0xFF.
        out.write(new byte[]{11, 6, -1});
        return out.bytes();
    }

    static byte[] walledMap(int width, int height) {
        // Row-major, indexed by row * width + column: the outer ring is wall (1) and the rest
        // grass (0).
        byte[] tiles = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                boolean edge = row == 0 || column == 0 || row == height - 1 || column == width - 1;
                tiles[row * width + column] = (byte)(edge ? 1 : 0);
            }
        }
        return tiles;
    }

    static Out level(int width, int height, byte[] tiles, int startX, int startY) throws IOException {
        Out out = new Out();
        // The tile area.
        out.writeByte(6);
        // Width, height and the start tile take one byte each; the tiles go between them in
        // row-major order.
        out.writeByte(width);
        out.writeByte(height);
        out.write(tiles);
        out.writeByte(startX);
        out.writeByte(startY);
        // Returns the stream still open, so the caller appends people and exits before taking the
        // bytes.
        return out;
    }

    static void write(String name, byte[] bytes) throws IOException {
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream file = new FileOutputStream(new File(FOLDER, name))) {
            file.write(bytes);
        }
    }

    /**
     * A DataOutputStream over its own ByteArrayOutputStream, which stays reachable through the
     * inherited out field. bytes() returns a copy of everything written so far.
     */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream)out).toByteArray();
        }
    }
}
