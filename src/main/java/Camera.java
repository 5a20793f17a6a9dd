import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The world: the level's tile map, its people and exits, the view over them, and the battle
 * field while a battle runs. Positions are world pixels; characters stand on their (l, m).
 */
public final class Camera {
    // Tiles are square, this many pixels.
    private static final int TILE = 16;
    // Pixels the leader walks a frame, and how near (across plus down) a person must be to talk.
    private static final int STEP = 3;
    private static final int REACH = 24;
    private static final int BATTLE_GROUND = 4013373;
    // While set the leader takes the arrows and taps.
    static boolean a;
    // The view's top-left corner in the world.
    static int b;
    static int c;
    // A raised exit and its target: a level, -1 the next stage, -2 a lost battle.
    static boolean g;
    static int h;
    private static int viewWidth;
    private static int viewHeight;
    private static Sprite tileSprite;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] tiles;
    private static int startX;
    private static int startY;
    // Triples of (tile x, tile y, target).
    private static byte[] exits;
    private static int[] tap = new int[2];

    public static void a(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Format (unsigned bytes unless said): the tile area, the map width and height in tiles, the
     * tiles row by row (parts of the tile area), the start tile, the people count and per person
     * its definition, kind (signed), tile x, tile y and three signed data bytes, then the exit
     * count and per exit its tile x, tile y and target (signed).
     */
    public static void a(DataInputStream dataInputStream) throws IOException {
        tileSprite = GameCanvas.areas[dataInputStream.readUnsignedByte()];
        mapWidth = dataInputStream.readUnsignedByte();
        mapHeight = dataInputStream.readUnsignedByte();
        tiles = new byte[mapWidth * mapHeight];
        dataInputStream.readFully(tiles);
        startX = dataInputStream.readUnsignedByte() * TILE + (TILE >> 1);
        startY = dataInputStream.readUnsignedByte() * TILE + TILE - 2;
        for (int count = dataInputStream.readUnsignedByte(); count > 0; count--) {
            Character.addPerson(dataInputStream.readUnsignedByte(), dataInputStream.readByte(), dataInputStream.readUnsignedByte() * TILE + (TILE >> 1), dataInputStream.readUnsignedByte() * TILE + TILE - 2, dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
        }
        exits = new byte[dataInputStream.readUnsignedByte() * 3];
        dataInputStream.readFully(exits);
    }

    /**
     * Puts the leader on the start tile, or on the saved spot when continuing a save
     * (GameCanvas.stageMode -2, used once), and starts the level music.
     */
    public static void b() {
        Character leader = Character.K;
        if (GameCanvas.stageMode == -2) {
            GameCanvas.stageMode = -1;
            leader.a(Character.Y[3], Character.Y[4], false);
        } else {
            leader.a(startX, startY, false);
        }
        leader.e(0);
        g = false;
        a = true;
        Camera.follow();
        GameCanvas.playLevelMusic();
    }

    public static void a(int target) {
        g = true;
        h = target;
    }

    public static void c() {
        g = false;
    }

    /**
     * One frame: the battle field, or the map with the leader taking input while a is set.
     */
    public static void a(Graphics graphics) {
        if (GameCanvas.battleActive) {
            Screen.c(BATTLE_GROUND);
            for (int side = 0; side < 2; side++) {
                for (int member = 0; member < Character.J[side]; member++) {
                    Character character = Character.I[side][member];
                    character.b(graphics, -b, -c);
                    if (character.U > 0) {
                        GameCanvas.effectSprite.b(graphics, character.U >> 2 & 1, character.l - b, character.m - c - 12, false);
                    }
                }
            }
            return;
        }
        Character.L = null;
        Character.af = null;
        // A quest changed by the talk that just ended is announced once the talk is over.
        if (a && Character.questShown != Character.u()) {
            Character.questShown = Character.u();
            GameCanvas.showQuestUpdate(Character.questShown);
        }
        if (a) {
            Camera.walk();
        }
        Camera.follow();
        Screen.c(0);
        for (int row = c / TILE; row < mapHeight && row * TILE < c + viewHeight; row++) {
            for (int column = b / TILE; column < mapWidth && column * TILE < b + viewWidth; column++) {
                tileSprite.b(graphics, tiles[row * mapWidth + column], column * TILE - b, row * TILE - c, false);
            }
        }
        for (int index = 0; index < Character.peopleCount; index++) {
            if (Character.people[index] != null) {
                Character.people[index].b(graphics, -b, -c);
            }
        }
        Character.K.b(graphics, -b, -c);
    }

    /**
     * Moves the leader with the arrows around solid tiles, raises an exit it steps on, and finds
     * the person in reach and the tap.
     */
    private static void walk() {
        Character leader = Character.K;
        int dx = Screen.a(32770) ? -STEP : Screen.a(32771) ? STEP : 0;
        int dy = Screen.a(32768) ? -STEP : Screen.a(32769) ? STEP : 0;
        if (dx != 0 || dy != 0) {
            // Each axis moves on its own, so the leader slides along walls.
            if (Camera.walkable(leader.l + dx, leader.m)) {
                leader.l += dx;
            }
            if (Camera.walkable(leader.l, leader.m + dy)) {
                leader.m += dy;
            }
            if (dx != 0) {
                leader.Q = dx < 0;
            }
            if (leader.action != 4) {
                leader.e(4);
            }
            for (int exit = 0; exit < exits.length; exit += 3) {
                if (exits[exit] == leader.l / TILE && exits[exit + 1] == leader.m / TILE) {
                    Camera.a(exits[exit + 2]);
                }
            }
        } else if (leader.action != 0) {
            leader.e(0);
        }
        int nearest = REACH;
        for (int index = 0; index < Character.peopleCount; index++) {
            Character person = Character.people[index];
            int distance;
            if (person != null && (distance = Math.abs(person.l - leader.l) + Math.abs(person.m - leader.m)) < nearest) {
                nearest = distance;
                Character.L = person;
            }
        }
        if (Screen.b(63)) {
            tap[0] = Screen.g + b;
            tap[1] = Screen.h + c;
            Character.af = tap;
        }
    }

    /**
     * The feet, 5 pixels either side of x, must stand on the map and off solid tiles.
     */
    private static boolean walkable(int x, int y) {
        for (int side = -5; side <= 5; side += 10) {
            int column = (x + side) / TILE;
            int row = y / TILE;
            if (x + side < 0 || y < 0 || column >= mapWidth || row >= mapHeight || MathUtil.a(MathUtil.solidTiles, tiles[row * mapWidth + column])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Centres the view on the leader, kept inside the map.
     */
    private static void follow() {
        b = Math.max(0, Math.min(Character.K.l - (viewWidth >> 1), mapWidth * TILE - viewWidth));
        c = Math.max(0, Math.min(Character.K.m - (viewHeight >> 1), mapHeight * TILE - viewHeight));
    }
}
