/*
 * Checks, in name order on one game, that the help and about pages open from the title, scroll
 * with held keys, and return to the title entry they came from by select, the left soft key or a
 * tap. Each test begins with the title selection where the previous one left it.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The help and about pages from the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        // The sound prompt's right soft key turns sound off and shows the title.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(4, GameHarness.state());
        assertFalse((Boolean)GameHarness.get("GameCanvas", "soundEnabled"));
    }

    private static int scroll() {
        // scroll is read from the page's menu object, so the asserted amounts depend on how far it
        // scrolls per frame.
        return GameHarness.number(GameHarness.get("GameCanvas", "menu"), "scroll");
    }

    @Test
    public void a_helpScrollsAndSelectReturnsToItsEntry() throws Exception {
        // Three LEFT presses bring the selection to help, which the last assertion confirms is
        // entry 3.
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(9, GameHarness.state());
        assertEquals(0, scroll());
        assertTrue(GameHarness.number(GameHarness.get("GameCanvas", "menu"), "maxScroll") > 0);
        // Ten held frames must scroll at least 20; three frames of UP must undo some of it.
        GameHarness.hold(GameHarness.DOWN, 10);
        int scrolled = scroll();
        assertTrue(scrolled >= 20);
        GameHarness.hold(GameHarness.UP, 3);
        assertTrue(scroll() < scrolled);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, GameHarness.state());
        assertEquals(3, GameHarness.number("GameCanvas", "selectedItem"));
    }

    @Test
    public void b_aboutScrollsAndLeftSoftKeyReturnsToItsEntry() throws Exception {
        // From entry 3, left by a_, RIGHT selects about.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(10, GameHarness.state());
        GameHarness.hold(GameHarness.DOWN, 10);
        assertTrue(scroll() >= 20);
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(4, GameHarness.state());
        assertEquals(4, GameHarness.number("GameCanvas", "selectedItem"));
    }

    @Test
    public void c_aTapOnThePageReturns() throws Exception {
        // The selection is still on about from b_, so FIRE reopens that page.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(10, GameHarness.state());
        // (88, 100) lies on the page body.
        GameHarness.tap(88, 100);
        assertEquals(4, GameHarness.state());
        assertEquals(4, GameHarness.number("GameCanvas", "selectedItem"));
    }
}
