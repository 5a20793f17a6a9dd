/*
 * Plays frame animations for actors and scene pieces. readDefinitions loads each definition's area
 * index and, per action, its (part, ticks) pairs. setDefinition binds a window to its area Sprite,
 * play picks an action, and each draw shows the current frame's part and then advances one tick.
 * Scene windows are reused from a fixed pool through takeScene and setFree, and definitions must
 * be read before any window is set up.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated instance of a definition from /res/cfg: an area (Sprite) and its actions, each a
 * list of (part, ticks) frames. Actors (the Characters) and scene windows come from two pools.
 */
public class Window {
    // Per definition: row 0 holds the area index, row 1 + action that action's frames.
    private static short[][][] definitions;
    static Character[] actors;
    private static Window[] scenes;
    Sprite area;
    // True once the current action has played through, hold ticks included. It stays true while
    // the action loops on.
    boolean done;
    int x;
    int y;
    // Facing: true draws the parts mirrored.
    boolean flipped;
    // Free for the pools to hand out.
    boolean free = true;
    private int definition;
    // The action playing, -1 for none.
    int action = -1;
    private int frame;
    private int tick;
    private int holdLeft;

    public static void makePools(int actorCount, int sceneCount) {
        actors = new Character[actorCount];
        scenes = new Window[sceneCount];
        for (int index = 0; index < sceneCount; index++) {
            scenes[index] = new Window();
        }
    }

    public static void setActor(int index, Character character) {
        actors[index] = character;
    }

    /**
     * Format: the definition count, then per definition its area and action count, and per action
     * a frame count and (part, ticks) byte pairs. All counts are unsigned bytes.
     */
    public static void readDefinitions(DataInputStream dataInputStream) throws IOException {
        definitions = new short[dataInputStream.readUnsignedByte()][][];
        for (int index = 0; index < definitions.length; index++) {
            int area = dataInputStream.readUnsignedByte();
            // Row 0 holds only the area, and row 1 + a holds the frames of action a, two shorts
            // per frame.
            short[][] rows = definitions[index] = new short[1 + dataInputStream.readUnsignedByte()][];
            rows[0] = new short[]{(short)area};
            for (int row = 1; row < rows.length; row++) {
                rows[row] = new short[dataInputStream.readUnsignedByte() * 2];
                for (int value = 0; value < rows[row].length; value++) {
                    // Parts and ticks are read unsigned, from 0 to 255.
                    rows[row][value] = (short)dataInputStream.readUnsignedByte();
                }
            }
        }
    }

    /**
     * Takes a free scene window, shows definition at (x, y) playing action (-1 for none), and
     * loads the area's image.
     */
    public static Window takeScene(int definition, int action, int x, int y) {
        int index = 0;
        // Takes the first free window in the pool that makePools sized. setFree(true) gives a
        // window back.
        while (!scenes[index].free) {
            ++index;
        }
        Window window = scenes[index];
        window.setFree(false);
        window.setDefinition(definition);
        // With hold 0, done turns true right after the last frame's ticks.
        window.play(action, 0);
        window.moveTo(x, y);
        return window;
    }

    public static int areaOf(int definition) {
        return definitions[definition][0][0];
    }

    final void setDefinition(int definition) {
        this.definition = definition;
        this.area = GameCanvas.areas[Window.areaOf(definition)];
        // GameCanvas.loadImage is called for the area's image here, before the first draw uses it.
        GameCanvas.loadImage(this.area.image);
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Starts action from its first frame. After its last frame it stays there hold more ticks
     * before done turns true.
     */
    public void play(int action, int hold) {
        this.action = action;
        this.frame = 0;
        this.tick = 0;
        this.holdLeft = hold;
        this.done = false;
    }

    public void draw(Graphics graphics, int dx, int dy) {
        // Drawing comes before advancing, so a fresh action shows its first frame at least once.
        this.drawAt(graphics, this.x + dx, this.y + dy);
        this.advance();
    }

    public void drawAt(Graphics graphics, int x, int y) {
        int part = this.part();
        if (part >= 0) {
            this.area.draw(graphics, part, x, y, this.flipped);
        }
    }

    /**
     * One tick of the current action. An action with no frames counts as played through.
     */
    public void advance() {
        if (this.action < 0) {
            return;
        }
        short[] frames = definitions[this.definition][this.action + 1];
        // When there are frames, ++tick counts this tick against frame f's ticks at 2f + 1. When
        // there are none, || stops before the increment and done turns true at once.
        if (frames.length == 0 || ++this.tick < frames[this.frame * 2 + 1]) {
            this.done |= frames.length == 0;
            return;
        }
        this.tick = 0;
        // 2f + 2 is where the next frame would start, so the frame moves on unless this one was
        // the last.
        if (this.frame * 2 + 2 < frames.length) {
            ++this.frame;
        } else if (this.holdLeft > 0) {
            --this.holdLeft;
            // Setting tick one short means the next advance comes straight back here, so each hold
            // costs one tick. With 3 ticks and hold 2, the last frame draws 5 times.
            this.tick = frames[this.frame * 2 + 1] - 1;
        } else {
            this.done = true;
            // The action loops from its first frame, and done stays true until play is called
            // again.
            this.frame = 0;
        }
    }

    public void place(int x, int y, boolean flip) {
        this.x = x;
        this.y = y;
        this.flipped = flip;
    }

    /**
     * Marks the window free (true) for the pools, or taken (false).
     */
    public void setFree(boolean free) {
        this.free = free;
    }

    /**
     * The part the current frame shows, or -1 while no action plays.
     */
    final int part() {
        // An action with no frames has no part, so nothing is drawn.
        if (this.action < 0 || definitions[this.definition][this.action + 1].length == 0) {
            return -1;
        }
        // Frame f's part is at 2f.
        return definitions[this.definition][this.action + 1][this.frame * 2];
    }
}
