/*
 * Plays one game from the title on a single emulated MIDlet, in name order, with each test
 * starting where the last stopped. It covers continue without a save, walking, the view, both
 * exits, then the pause menu's save, load, sound, help and quit entries. State 7 is play, 8 the
 * pause menu and 4 the title. Positions are map pixels on 16-pixel tiles, so tile t is centred at
 * t * 16 + 8. Test f writes the save that tests g and k read back.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * New game and continue, walking, exits, and the pause menu's system tab.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        // The left soft key answers the sound prompt and leaves the title on entry 0.
        GameHarness.press(GameHarness.LEFT_SOFT);
    }

    private static Object leader() {
        return GameHarness.get("Character", "leader");
    }

    private static int x() {
        return GameHarness.number(leader(), "x");
    }

    private static int y() {
        return GameHarness.number(leader(), "y");
    }

    private static Player music(int clip) {
        return ((Player[])GameHarness.get("GameCanvas", "players"))[clip];
    }

    @Test
    public void a_continueWithoutSaveStartsNewGameOnLevelZero() throws Exception {
        // Entry 1 continues. With no save it starts level 0 at start tile (3, 8), so x is 3 * 16 +
        // 8 = 56.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", 5000, () -> GameHarness.state() == 7);
        assertEquals(0, GameHarness.number("GameCanvas", "currentLevel"));
        assertEquals(3 * 16 + 8, x());
        Object[] images = (Object[])GameHarness.get("GameCanvas", "images");
        // Images 7 to 10 are the ones cfg flags for every level.
        for (int image = 7; image <= 10; image++) {
            assertNotNull(images[image]);
        }
        // Four people, as l0 lists them.
        assertEquals(4, GameHarness.number("Character", "peopleCount"));
        assertEquals(Player.STARTED, music(2).getState());
        // The leader's blue stands on the map at the start tile, below the view's origin.
        assertEquals(0x4070ff, GameHarness.pixel(x() - GameHarness.number("Camera", "viewX"), y() - 5 - GameHarness.number("Camera", "viewY")));
    }

    @Test
    public void b_arrowsAndNumberKeysWalkAroundWalls() throws Exception {
        int startX = x();
        int startY = y();
        // Five frames right and then five with key code 52 (MIDP's KEY_NUM4) must land on the same
        // x, so left and right steps are equal. 50 and 56 are KEY_NUM2 and KEY_NUM8.
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertTrue(x() > startX + 10);
        GameHarness.hold(52, 5);
        assertEquals(startX, x());
        GameHarness.hold(50, 4);
        assertTrue(y() < startY - 8);
        GameHarness.hold(56, 4);
        assertEquals(startY, y());
        // The wall along the west edge (tile column 0) stops the leader's feet at its side.
        GameHarness.hold(GameHarness.LEFT, 25);
        // Three more frames against the wall must not move the leader. The check allows x - 5 from
        // 16 to 18, just right of the wall tile spanning pixels 0 to 15.
        int stopped = x();
        GameHarness.hold(GameHarness.LEFT, 3);
        assertEquals(stopped, x());
        assertTrue(stopped - 5 >= 16 && stopped - 5 < 19);
    }

    @Test
    public void c_viewFollowsTheLeaderInsideTheMap() throws Exception {
        // The view stays at 0 while the leader is within 88 pixels of the west edge, half the
        // 176-pixel view width.
        assertEquals(0, GameHarness.number("Camera", "viewX"));
        GameHarness.hold(GameHarness.RIGHT, 50);
        // Mid-map the view keeps the leader centred, so viewX is x - 88.
        assertEquals(x() - 88, GameHarness.number("Camera", "viewX"));
        GameHarness.hold(GameHarness.RIGHT, 30);
        // The map is 320 wide and 256 high; the view 176 by 220.
        assertTrue(x() > 232);
        // viewX is clamped at 320 - 176 = 144 once x passes 320 - 88 = 232. Vertically viewY
        // follows y - 110 (half of 220) until it stops at 256 - 220 = 36 going south.
        assertEquals(144, GameHarness.number("Camera", "viewX"));
        assertEquals(y() - 110, GameHarness.number("Camera", "viewY"));
        GameHarness.hold(GameHarness.DOWN, 10);
        assertEquals(36, GameHarness.number("Camera", "viewY"));
        // Ten frames up undo the ten down, so the leader is back on the path row that holds the
        // exit.
        GameHarness.hold(GameHarness.UP, 10);
    }

    @Test
    public void d_exitsLeadToLevelOneThenTheStageEnds() throws Exception {
        // Thirty more frames reach exit tile (19, 8), which l0 points at level 1. There the leader
        // starts on tile (2, 6), x = 2 * 16 + 8 = 40.
        GameHarness.hold(GameHarness.RIGHT, 30);
        assertEquals(7, GameHarness.state());
        assertEquals(1, GameHarness.number("GameCanvas", "currentLevel"));
        assertEquals(2 * 16 + 8, x());
        // Level 1's exit at (11, 6) has target -1, which ends the stage and returns to the title.
        GameHarness.hold(GameHarness.RIGHT, 50);
        assertEquals(4, GameHarness.state());
    }

    @Test
    public void e_pauseMenuTabsCycleByKeysAndTaps() throws Exception {
        // FIRE on the title's current entry must start play on level 0 again.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", 5000, () -> GameHarness.state() == 7);
        assertEquals(0, GameHarness.number("GameCanvas", "currentLevel"));
        // The menu opens on tab 0. Left wraps to tab 3, and two rights go 3, 0, 1, so there are
        // four tabs.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(8, GameHarness.state());
        assertEquals(0, GameHarness.number("GameCanvas", "menuIndex"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(3, GameHarness.number("GameCanvas", "menuIndex"));
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameHarness.number("GameCanvas", "menuIndex"));
        // Tabs sit at fifths of the width, 10 to 30 from the top.
        GameHarness.tap(176 * 3 / 5, 20);
        // Integer arithmetic gives 176 * 3 / 5 = 105 for tab 2 and 176 * 4 / 5 = 140 for tab 3.
        assertEquals(2, GameHarness.number("GameCanvas", "menuIndex"));
        GameHarness.tap(176 * 4 / 5, 20);
        assertEquals(3, GameHarness.number("GameCanvas", "menuIndex"));
    }

    @Test
    public void f_saveWritesTheGameToRecordStore() throws Exception {
        // Tab 3 is the system tab. FIRE on its first entry saves and opens a popup while the state
        // stays at play.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(7, GameHarness.state());
        assertTrue((Boolean)GameHarness.get("GameCanvas", "popupOpen"));
        assertEquals("\u5df2\u4fdd\u5b58\u5f53\u524d\u6e38\u620f", ((String[])GameHarness.get("GameCanvas", "popupLines"))[0]);
        // The save is read from record 2 of store sj1.
        RecordStore store = RecordStore.openRecordStore("sj1", false);
        byte[] save = store.getRecord(2);
        store.closeRecordStore();
        // Version 1, stage 0, level 0, then the leader's x and y.
        assertEquals(1, save[0]);
        assertEquals(0, save[1]);
        assertEquals(0, save[2]);
        // Each coordinate is two big-endian bytes, masked with 255 to undo sign extension; x = 56
        // would be stored as 0 then 56.
        assertEquals(x(), (save[3] & 255) << 8 | save[4] & 255);
        assertEquals(y(), (save[5] & 255) << 8 | save[6] & 255);
        // A second FIRE closes the popup.
        GameHarness.press(GameHarness.FIRE);
        assertFalse((Boolean)GameHarness.get("GameCanvas", "popupOpen"));
    }

    @Test
    public void g_loadRestoresTheSavedSpot() throws Exception {
        // The leader walks away from the saved spot first. Then the menu goes left to the system
        // tab and down to its second entry, and FIRE opens confirmation state 19, which the left
        // soft key accepts.
        int savedX = x();
        GameHarness.hold(GameHarness.RIGHT, 5);
        assertTrue(x() > savedX);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(19, GameHarness.state());
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("play", 5000, () -> GameHarness.state() == 7);
        assertEquals(savedX, x());
    }

    @Test
    public void h_soundEntryTogglesTheLevelMusic() throws Exception {
        // The same path reaches the third entry. Each FIRE flips soundEnabled, level music on
        // player 2 follows, and the menu stays open for the next test.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertFalse((Boolean)GameHarness.get("GameCanvas", "soundEnabled"));
        assertTrue(music(2).getState() != Player.STARTED);
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean)GameHarness.get("GameCanvas", "soundEnabled"));
        assertEquals(Player.STARTED, music(2).getState());
    }

    @Test
    public void i_helpReturnsToTheSystemTab() throws Exception {
        // The fourth entry opens help (state 9). FIRE leaves it back on the system tab with the
        // entry still selected.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, GameHarness.state());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(8, GameHarness.state());
        assertEquals(3, GameHarness.number("GameCanvas", "menuIndex"));
        assertEquals(3, GameHarness.number("GameCanvas", "selectedItem"));
    }

    @Test
    public void j_quitAsksThenReturnsToTheTitle() throws Exception {
        // The fifth entry asks before quitting (state 18). The right soft key cancels and keeps
        // the entry; FIRE and then the left soft key confirm and land on the title.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(18, GameHarness.state());
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(8, GameHarness.state());
        assertEquals(4, GameHarness.number("GameCanvas", "selectedItem"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(4, GameHarness.state());
    }

    @Test
    public void k_continueWithSaveGoesToTheSavedSpot() throws Exception {
        // Continue now finds the record written in test f and must place the leader at its stored
        // x on its stored level.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", 5000, () -> GameHarness.state() == 7);
        RecordStore store = RecordStore.openRecordStore("sj1", false);
        byte[] save = store.getRecord(2);
        store.closeRecordStore();
        assertEquals((save[3] & 255) << 8 | save[4] & 255, x());
        assertEquals(save[2], GameHarness.number("GameCanvas", "currentLevel"));
    }
}
