/*
 * Walks the start-up screens on one emulated MIDlet that is started once, and each test begins in
 * the state the previous one left. NAME_ASCENDING makes the letter prefixes the run order. The
 * states checked are 1 and 2 for the intro, 15 after it, 4 for the title and 13 for the exit
 * prompt. Title entries form a ring of six, 0 to 5, that wraps at both ends for keys and for taps.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Splash, loading, intro, sound prompt, title, resume and exit, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void a_splashThenLoading() {
        assertTrue("splash shown " + GameHarness.splashMillis + " ms", GameHarness.splashMillis >= 2000 && GameHarness.splashMillis < 6000);
        // 516 texts, five players and four fonts match the counts MakeResources writes into t, snd
        // and cfg.
        assertEquals(516, ((String[])GameHarness.get("GameCanvas", "texts")).length);
        assertEquals(5, ((Player[])GameHarness.get("GameCanvas", "players")).length);
        Object[] fonts = (Object[])GameHarness.get("GameCanvas", "fonts");
        assertEquals(4, fonts.length);
        Object[] areas = (Object[])GameHarness.get("GameCanvas", "areas");
        for (Object area : areas) {
            assertNotNull(area);
        }
    }

    @Test
    public void b_introPlaysBothPartsThenFreesItsImage() {
        // Only the states from the first 1 onward are compared, so whatever was seen during splash
        // and loading does not matter.
        assertEquals("[1, 2, 15]", GameHarness.statesSeen.subList(GameHarness.statesSeen.indexOf(1), GameHarness.statesSeen.size()).toString());
        Object[] images = (Object[])GameHarness.get("GameCanvas", "images");
        assertNull(images[1]);
    }

    @Test
    public void c_leftSoftKeyTurnsSoundOnAndShowsTitle() throws Exception {
        // Answering the prompt with the left soft key both enables sound and moves straight to the
        // title.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(4, GameHarness.state());
        assertTrue((Boolean)GameHarness.get("GameCanvas", "soundEnabled"));
    }

    @Test
    public void d_titleCyclesEntriesAndTogglesMusic() throws Exception {
        // From entry 0, right gives 1, and two lefts wrap 1 to 0 to 5.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameHarness.number("GameCanvas", "selectedItem"));
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(5, GameHarness.number("GameCanvas", "selectedItem"));
        // The touch arrows of soft-key row 1: right of the centre, then left of it, at the bottom.
        GameHarness.tap(88 + 50, 200);
        assertEquals(0, GameHarness.number("GameCanvas", "selectedItem"));
        // The right arrow has just wrapped 5 to 0; three left taps then go 0, 5, 4, 3.
        GameHarness.tap(88 - 50, 200);
        GameHarness.tap(88 - 50, 200);
        GameHarness.tap(88 - 50, 200);
        assertEquals(3, GameHarness.number("GameCanvas", "selectedItem"));
        // One more left reaches entry 2. Each FIRE there flips soundEnabled, and title music on
        // player 0 stops or starts with it.
        GameHarness.press(GameHarness.LEFT);
        Player music = ((Player[])GameHarness.get("GameCanvas", "players"))[0];
        assertEquals(Player.STARTED, music.getState());
        GameHarness.press(GameHarness.FIRE);
        assertFalse((Boolean)GameHarness.get("GameCanvas", "soundEnabled"));
        assertTrue(music.getState() != Player.STARTED);
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean)GameHarness.get("GameCanvas", "soundEnabled"));
        assertEquals(Player.STARTED, music.getState());
    }

    @Test
    public void e_resumeShowsTheGameAgain() throws Exception {
        // Pausing and restarting must keep the same canvas, the title state and the selection of
        // entry 2 left by the previous test.
        Displayable game = GameHarness.display().getCurrent();
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameHarness.midlet);
        access.pauseApp();
        access.startApp();
        GameHarness.frames(3);
        assertSame(game, GameHarness.display().getCurrent());
        assertEquals(4, GameHarness.state());
        assertEquals(2, GameHarness.number("GameCanvas", "selectedItem"));
    }

    @Test
    public void f_exitAsksThenEndsTheMidlet() throws Exception {
        // Three lefts from entry 2 wrap to entry 5, the last, whose FIRE opens the exit prompt.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(13, GameHarness.state());
        // The right soft key cancels back to the title without ending anything, so the prompt can
        // be opened again.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(4, GameHarness.state());
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(13, GameHarness.state());
        // No frame follows this key: the loop ends and the emulator drops the MIDlet.
        GameHarness.display().keyPressed(GameHarness.LEFT_SOFT);
        // The test allows up to 3000 ms for the emulator to drop the MIDlet's context.
        // Screen.running must then read false.
        GameHarness.waitFor("the MIDlet to end", 3000, () -> MIDletBridge.getMIDletContext(GameHarness.midlet) == null);
        assertFalse((Boolean)GameHarness.get("Screen", "running"));
    }
}
