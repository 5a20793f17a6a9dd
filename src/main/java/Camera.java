/*
 * Keeps the world as statics. readLevel fills the tile map, people and exits, and startLevel
 * places the leader. draw then runs once per frame: on the map it first announces a changed quest,
 * then walk moves the leader, raises exits and sets Character.personInReach and Character.tap for
 * others to read, then follow recentres the view before tiles, people and the leader are drawn in
 * that order. In battle, draw only paints both sides with their float markers. setViewport must
 * run before follow or draw use the view size.
 */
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
    static int viewX;
    static int viewY;
    // A raised exit and its target: a level, -1 the next stage, -2 a lost battle.
    static boolean exitRaised;
    static int exitTarget;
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
    /**
     * Reused for every tap's world position; Character.tap points at this same array, so the next
     * tap overwrites it.
     */
    private static int[] tap = new int[2];

    public static void setViewport(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Format (unsigned bytes unless said): the tile area, the map width and height in tiles, the
     * tiles row by row (parts of the tile area), the start tile, the people count and per person
     * its definition, kind (signed), tile x, tile y and three signed data bytes, then the exit
     * count and per exit its tile x, tile y and target (signed).
     */
    public static void readLevel(DataInputStream dataInputStream) throws IOException {
        // The tile area must already be loaded in GameCanvas.areas.
        tileSprite = GameCanvas.areas[dataInputStream.readUnsignedByte()];
        mapWidth = dataInputStream.readUnsignedByte();
        mapHeight = dataInputStream.readUnsignedByte();
        tiles = new byte[mapWidth * mapHeight];
        dataInputStream.readFully(tiles);
        // The start spot is the middle of the tile across and 2 pixels above its bottom edge, the
        // feet line: tile (3, 5) gives (56, 94).
        startX = dataInputStream.readUnsignedByte() * TILE + (TILE >> 1);
        startY = dataInputStream.readUnsignedByte() * TILE + TILE - 2;
        for (int count = dataInputStream.readUnsignedByte(); count > 0; count--) {
            // People go on the same feet line as the start; their three data bytes are read
            // signed.
            Character.addPerson(dataInputStream.readUnsignedByte(), dataInputStream.readByte(), dataInputStream.readUnsignedByte() * TILE + (TILE >> 1), dataInputStream.readUnsignedByte() * TILE + TILE - 2, dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
        }
        // Three bytes per exit; targets are read signed, so -1 and -2 fit.
        exits = new byte[dataInputStream.readUnsignedByte() * 3];
        dataInputStream.readFully(exits);
    }

    /**
     * Puts the leader on the start tile, or on the saved spot when continuing a save
     * (GameCanvas.stageMode -2, used once), and starts the level music.
     */
    public static void startLevel() {
        Character leader = Character.leader;
        // Setting stageMode to -1 here means only the first level after a load uses saveInfo 3 and
        // 4, the saved x and y.
        if (GameCanvas.stageMode == -2) {
            GameCanvas.stageMode = -1;
            leader.place(Character.saveInfo[3], Character.saveInfo[4], false);
        } else {
            leader.place(startX, startY, false);
        }
        leader.startAction(0);
        exitRaised = false;
        a = true;
        // follow runs now, so the first frame's view already sits on the leader.
        Camera.follow();
        GameCanvas.playLevelMusic();
    }

    public static void raiseExit(int target) {
        exitRaised = true;
        exitTarget = target;
    }

    public static void clearExit() {
        exitRaised = false;
    }

    /**
     * One frame: the battle field, or the map with the leader taking input while a is set.
     */
    public static void draw(Graphics graphics) {
        if (GameCanvas.battleActive) {
            Screen.c(BATTLE_GROUND);
            // Both sides are drawn with the map's view offset, because Character.p placed them
            // relative to viewX and viewY.
            for (int side = 0; side < 2; side++) {
                for (int member = 0; member < Character.sideCounts[side]; member++) {
                    Character character = Character.sides[side][member];
                    character.draw(graphics, -viewX, -viewY);
                    if (character.floatTicks > 0) {
                        // The marker switches between effect parts 0 and 1 every 4 ticks
                        // (floatTicks >> 2 & 1), 12 pixels above the feet.
                        GameCanvas.effectSprite.draw(graphics, character.floatTicks >> 2 & 1, character.x - viewX, character.y - viewY - 12, false);
                    }
                }
            }
            return;
        }
        // Cleared on every map frame, so a reach or tap from an earlier frame never carries over;
        // only walk sets them again, and only while a is set.
        Character.personInReach = null;
        Character.tap = null;
        // A quest changed by the talk that just ended is announced once the talk is over.
        if (a && Character.questShown != Character.currentQuest()) {
            Character.questShown = Character.currentQuest();
            GameCanvas.showQuestUpdate(Character.questShown);
        }
        if (a) {
            Camera.walk();
        }
        // follow runs even while a is clear, so the view keeps tracking a leader that other code
        // moves.
        Camera.follow();
        Screen.c(0);
        // Only tiles reaching into the view are drawn: the loops start at the tile under the view
        // corner and stop at the map edge or past the far edge. With viewX 40 and width 176,
        // columns 2 to 13 are drawn.
        for (int row = viewY / TILE; row < mapHeight && row * TILE < viewY + viewHeight; row++) {
            for (int column = viewX / TILE; column < mapWidth && column * TILE < viewX + viewWidth; column++) {
                tileSprite.draw(graphics, tiles[row * mapWidth + column], column * TILE - viewX, row * TILE - viewY, false);
            }
        }
        // People are drawn in list order and the leader last, so the leader covers them.
        for (int index = 0; index < Character.peopleCount; index++) {
            if (Character.people[index] != null) {
                Character.people[index].draw(graphics, -viewX, -viewY);
            }
        }
        Character.leader.draw(graphics, -viewX, -viewY);
    }

    /**
     * Moves the leader with the arrows around solid tiles, raises an exit it steps on, and finds
     * the person in reach and the tap.
     */
    private static void walk() {
        Character leader = Character.leader;
        // When both keys of one axis are held, the first test wins, so the negative step is taken.
        int dx = Screen.a(32770) ? -STEP : Screen.a(32771) ? STEP : 0;
        int dy = Screen.a(32768) ? -STEP : Screen.a(32769) ? STEP : 0;
        if (dx != 0 || dy != 0) {
            // Each axis moves on its own, so the leader slides along walls.
            if (Camera.walkable(leader.x + dx, leader.y)) {
                leader.x += dx;
            }
            if (Camera.walkable(leader.x, leader.y + dy)) {
                leader.y += dy;
            }
            // Facing changes only on moves across, so walking straight down keeps the last facing.
            if (dx != 0) {
                leader.flipped = dx < 0;
            }
            // The action is started only when it changes, so the walk is not started over every
            // frame.
            if (leader.action != 4) {
                leader.startAction(4);
            }
            // Exits are checked only on frames with movement input, against the tile under the
            // feet point; if several match, the last one stays raised.
            for (int exit = 0; exit < exits.length; exit += 3) {
                if (exits[exit] == leader.x / TILE && exits[exit + 1] == leader.y / TILE) {
                    Camera.raiseExit(exits[exit + 2]);
                }
            }
        } else if (leader.action != 0) {
            leader.startAction(0);
        }
        // Picks the nearest person by across-plus-down distance below REACH, and a tie keeps the
        // earlier one. Example: a person 10 across and 8 down (18) beats one at 20.
        int nearest = REACH;
        for (int index = 0; index < Character.peopleCount; index++) {
            Character person = Character.people[index];
            int distance;
            if (person != null && (distance = Math.abs(person.x - leader.x) + Math.abs(person.y - leader.y)) < nearest) {
                nearest = distance;
                Character.personInReach = person;
            }
        }
        // The pointer is in screen pixels; adding the view corner turns it into world pixels,
        // which isTapped compares against.
        if (Screen.b(63)) {
            tap[0] = Screen.pointerX + viewX;
            tap[1] = Screen.pointerY + viewY;
            Character.tap = tap;
        }
    }

    /**
     * The feet, 5 pixels either side of x, must stand on the map and off solid tiles.
     */
    private static boolean walkable(int x, int y) {
        // y is the feet line, so only the row under the feet is tested. The negative test comes
        // before the division matters, because integer division turns -3 / 16 into 0 and would
        // read column or row 0.
        for (int side = -5; side <= 5; side += 10) {
            int column = (x + side) / TILE;
            int row = y / TILE;
            if (x + side < 0 || y < 0 || column >= mapWidth || row >= mapHeight || MathUtil.testBit(MathUtil.solidTiles, tiles[row * mapWidth + column])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Centres the view on the leader, kept inside the map.
     */
    private static void follow() {
        // Min then max: on a map narrower than the view, the max pins the corner at 0. Example: a
        // map 320 pixels wide, view 176 and leader x 300 give min(212, 144) = 144.
        viewX = Math.max(0, Math.min(Character.leader.x - (viewWidth >> 1), mapWidth * TILE - viewWidth));
        viewY = Math.max(0, Math.min(Character.leader.y - (viewHeight >> 1), mapHeight * TILE - viewHeight));
    }
}
