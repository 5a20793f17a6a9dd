/*
 * Runs the game loop on its own thread. Each pass repaints synchronously, and paint freezes the
 * input gathered since the last frame before handing the graphics to GameCanvas.processFrame. Key
 * and pointer callbacks on the event thread turn events into action bits through game actions, the
 * key map, the soft keys and the touch zones, and store them under the class lock in pressedSince
 * and held. The static queries read those bits during the frame, so the key map and touch zones
 * must be set before the input they decode arrives.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas. Its loop paints one frame at a time, and each paint hands the frame's keys
 * and taps to GameCanvas.processFrame. Codes 0x8000|n and 0x4000|n are the same action n (0 up,
 * 1 down, 2 left, 3 right, 4 select, 5 and 6 the soft keys); 63 is the pointer.
 */
public final class Screen extends Canvas implements Runnable {
    // Milliseconds a frame lasts at least.
    private static final int FRAME_TIME = 50;
    static int b;
    static int c;
    static int centerX;
    static int centerY;
    static Font font = Font.getDefaultFont();
    // Where the pointer last went down.
    static int pointerX;
    static int pointerY;
    // The touch zones in use, and a set saved aside.
    static short[] touchZones;
    static short[] savedZones;
    // The loop runs while this is set.
    static boolean running = true;
    // Pairs of (key code, action code) from GameCanvas.init.
    private static int[][] keyMap = new int[8][];
    // One bit per action (code & 63): pressed during this frame, pressed since, and held down.
    private static long pressed;
    private static long pressedSince;
    private static long held;
    // The bits the pointer press set, cleared when it is let go.
    private static long pointerBits;
    private static Graphics graphics;
    private final MIDlet midlet;
    private final GameCanvas game;

    Screen(MIDlet midlet, GameCanvas game) {
        this.midlet = midlet;
        this.game = game;
        this.setFullScreenMode(true);
        // b and c keep the canvas width and height, used for clearing, clipping and touch zones
        // anchored to the right or bottom edge.
        b = this.getWidth();
        c = this.getHeight();
        centerX = b >> 1;
        centerY = c >> 1;
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            // serviceRepaints returns only after paint has run, so the frame's work is counted in
            // spent. A 30 ms frame then sleeps 20 ms, and a frame over 50 ms still sleeps 1 ms.
            this.repaint();
            this.serviceRepaints();
            long spent = System.currentTimeMillis() - frameStart;
            try {
                Thread.sleep(Math.max(1, FRAME_TIME - spent));
            }
            catch (InterruptedException exception) {
            }
        }
        // Clearing running ends the loop after the current frame and closes the MIDlet.
        this.midlet.notifyDestroyed();
    }

    protected void paint(Graphics graphics) {
        synchronized (Screen.class) {
            // This swap holds the same lock as press, so a key arriving mid-frame goes to the next
            // frame. A tap pressed and let go between two frames still shows for one frame.
            pressed = pressedSince;
            pressedSince = 0;
        }
        // Kept for c(int), which may only run once a paint has stored it.
        Screen.graphics = graphics;
        this.game.processFrame(graphics);
    }

    public static void setTouchZones(short[][] table) {
        // Only the first table becomes the active zones, and savedZones is left as it was.
        touchZones = table[0];
    }

    public static void mapKey(int index, int[] entry) {
        keyMap[index] = entry;
    }

    private static long bit(int code) {
        // Only the low six bits count, so 0x8000|n, 0x4000|n and n share a bit; for example, 16389
        // & 63 is 5.
        return 1L << (code & 63);
    }

    public static boolean b(int code) {
        // True only for presses frozen into this frame, not for keys that are merely held.
        return (pressed & bit(code)) != 0;
    }

    /**
     * Held now, or pressed during this frame even when already let go.
     */
    public static boolean a(int code) {
        return ((held | pressed) & bit(code)) != 0;
    }

    public static boolean a(int x1, int y1, int x2, int y2) {
        // Needs a pointer press this frame (code 63) at a point inside the half-open box, where x1
        // and y1 are inside and x2 and y2 are outside.
        return b(63) && pointerX >= x1 && pointerX < x2 && pointerY >= y1 && pointerY < y2;
    }

    public static boolean a(int[] rect) {
        // rect holds x, y, width and height.
        return a(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
    }

    /**
     * Makes code count as pressed in this frame. Every caller passes type 2, pressed.
     */
    public static void a(int type, int code) {
        // This writes the frame's set directly, so the press lasts until the next paint replaces
        // pressed.
        pressed |= bit(code);
    }

    public static synchronized void a() {
        // Keys still down count as released until they are pressed again, because their later
        // release only clears bits that are already clear.
        pressed = 0;
        pressedSince = 0;
        held = 0;
    }

    public static void a(Graphics graphics) {
        // Puts the clip back to the whole screen after boxes such as TextBox and Menu have set it
        // to their own bounds.
        graphics.setClip(0, 0, b, c);
    }

    public static void c(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, b, c);
    }

    public static Image a(String path) {
        try {
            InputStream inputStream = GameCanvas.openResource(Screen.class, path);
            // Returns null when the resource is missing or cannot be decoded, since every
            // exception is caught.
            return inputStream == null ? null : Image.createImage(inputStream);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Writes one record of store, adding empty records until record exists.
     */
    public static void writeRecord(String store, boolean create, int record, byte[] data, int offset, int length) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(store, create);
            // Record IDs start at 1, so a new store asked for record 3 gets empty records 1, 2 and
            // 3 before record 3 is set. Any failure is printed and otherwise dropped.
            while (recordStore.getNextRecordID() <= record) {
                recordStore.addRecord(null, 0, 0);
            }
            recordStore.setRecord(record, data, offset, length);
            recordStore.closeRecordStore();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Game actions (up, down, left, right, fire), the key map, and -6 and -7 for the soft keys.
     */
    private long actions(int keyCode) {
        long bits = 0;
        int gameAction = 0;
        try {
            // Keys with no game action throw IllegalArgumentException. gameAction then stays 0,
            // which none of UP, DOWN, LEFT, RIGHT and FIRE equal.
            gameAction = this.getGameAction(keyCode);
        }
        catch (IllegalArgumentException exception) {
        }
        int[] gameActions = new int[]{UP, DOWN, LEFT, RIGHT, FIRE};
        // The position in this list is the action number, so FIRE sets action 4, select.
        for (int action = 0; action < gameActions.length; action++) {
            if (gameAction == gameActions[action]) {
                bits |= bit(action);
            }
        }
        for (int index = 0; index < keyMap.length; index++) {
            if (keyMap[index] != null && keyMap[index][0] == keyCode) {
                bits |= bit(keyMap[index][1]);
            }
        }
        // One key can set several bits: its game action, every key map pair naming it, and a soft
        // key action. 16389 and 16390 mask to actions 5 and 6.
        if (keyCode == -6 || keyCode == -7) {
            bits |= bit(keyCode == -6 ? 16389 : 16390);
        }
        return bits;
    }

    protected void keyPressed(int keyCode) {
        press(this.actions(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // Release recomputes the same bits as the press, so held drops exactly what the press set.
        release(this.actions(keyCode));
    }

    /**
     * A press at (x, y) gives code 63, and the code of the touch zone it falls in.
     */
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        long bits = bit(63);
        // Each zone is six shorts. The first short packs two anchors: the high byte for the left
        // and top edges and the low byte for the right and bottom edges. Then come x1, y1, x2, y2
        // and the action code, and a trailing partial group is skipped. For example, anchors 0x10
        // with x1 -40 and x2 0 span the last 40 px at the right edge.
        for (int zone = 0; touchZones != null && zone + 5 < touchZones.length; zone += 6) {
            if (x >= zoneX(touchZones[zone] >> 8, touchZones[zone + 1]) && x < zoneX(touchZones[zone], touchZones[zone + 3]) && y >= zoneY(touchZones[zone] >> 8, touchZones[zone + 2]) && y < zoneY(touchZones[zone], touchZones[zone + 4])) {
                bits |= bit(touchZones[zone + 5]);
            }
        }
        // Remembered so that the release drops these bits wherever the pointer is let go.
        pointerBits = bits;
        press(bits);
    }

    protected void pointerReleased(int x, int y) {
        release(pointerBits);
    }

    private static synchronized void press(long bits) {
        // pressedSince feeds the next frame's pressed, and held stays set until release.
        pressedSince |= bits;
        held |= bits;
    }

    private static synchronized void release(long bits) {
        held &= ~bits;
    }

    /**
     * 0x20 in anchor counts x from the screen centre, else 0x10 from the right edge, else from the
     * left.
     */
    private static int zoneX(int anchor, int x) {
        // The centre bit wins when both bits are set. x may be negative to count back from the
        // edge.
        return (anchor & 0x20) != 0 ? centerX + x : (anchor & 0x10) != 0 ? b + x : x;
    }

    /**
     * 0x02 in anchor counts y from the bottom edge, else from the top.
     */
    private static int zoneY(int anchor, int y) {
        return (anchor & 0x02) != 0 ? c + y : y;
    }
}
