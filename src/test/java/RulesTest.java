/*
 * Exercises rule code through GameHarness, which is addressed with class and member names as
 * strings, on one game started once for the whole class through newGame. Tests run in name order
 * on that shared game, so each inherits what the last one left: the save test runs first, then the
 * experience test on member 1, then the fallen checks. Every member and stat read here belongs to
 * side 0.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules under the game that the other tests do not reach: saves of another layout, experience
 * over several levels, and how the sides treat fallen members.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.newGame(GameHarness.RIGHT_SOFT);
    }

    private static Object member(int index) {
        return GameHarness.member(0, index);
    }

    private static int[] stats(int index) {
        return GameHarness.stats(0, index);
    }

    @Test
    public void aSaveOfAnotherVersionOrNoneIsRefusedAndChangesNothing() {
        // The save comes first, so the accepted load at the end must bring itemCounts[1] back from
        // 8 to 3 and leave the number read from ad unchanged.
        GameHarness.call("Character", "save", "sj1", 2);
        int gold = GameHarness.number("Character", "ad");
        GameHarness.call("Character", "h", 1, 5);
        // Each refused load differs from the accepted one in a single argument: the third, then
        // the second, then the store name. After all three, itemCounts[1] is still 8.
        assertFalse((Boolean)GameHarness.call("Character", "load", "sj1", 2, 2, null));
        assertFalse((Boolean)GameHarness.call("Character", "load", "sj1", 3, 1, null));
        assertFalse((Boolean)GameHarness.call("Character", "load", "other", 2, 1, null));
        assertEquals(3 + 5, ((int[])GameHarness.get("Character", "itemCounts"))[1]);
        assertTrue((Boolean)GameHarness.call("Character", "load", "sj1", 2, 1, null));
        assertEquals(3, ((int[])GameHarness.get("Character", "itemCounts"))[1]);
        assertEquals(gold, GameHarness.number("Character", "ad"));
    }

    @Test
    public void experienceCanRaiseSeveralLevelsAtOnce() {
        int[] before = stats(1).clone();
        // Levels are left at 10, 40 and 90 experience, the next at 160.
        assertEquals(4, GameHarness.call(member(1), "addExperience", 100));
        int[] after = stats(1);
        assertEquals(4, after[0]);
        // Passing 10, 40 and 90 makes three level-ups, so the expected gains of 30, 6 and 3 work
        // out to 10, 2 and 1 per level.
        assertEquals(before[9] + 30, after[9]);
        assertEquals(before[18] + 6, after[18]);
        assertEquals(before[23] + 3, after[23]);
        // The total is now 100 + 50 = 150, still below 160, so the expected result is 0.
        assertEquals(0, GameHarness.call(member(1), "addExperience", 50));
    }

    @Test
    public void fallenMembersAreSkippedAndHoldTheSideBack() {
        // Side 0 starts with no fallen member. The final j check only turns true once member 1 has
        // had the same f call as member 0.
        assertFalse((Boolean)GameHarness.call("Character", "hasFallen", 0));
        assertEquals(1, GameHarness.call("Character", "a", 0, 0, 1, false));
        GameHarness.call(member(0), "f", 8, 0);
        assertEquals(1, GameHarness.call("Character", "b", 0, false));
        // From the last living member there is no other: the ring gives it back.
        assertEquals(1, GameHarness.call("Character", "a", 0, 1, 1, false));
        assertEquals(0, GameHarness.call("Character", "a", 0, 1, 1, true));
        assertTrue((Boolean)GameHarness.call("Character", "hasFallen", 0));
        assertFalse((Boolean)GameHarness.call("Character", "j", 0));
        GameHarness.call(member(1), "f", 8, 0);
        assertTrue((Boolean)GameHarness.call("Character", "j", 0));
    }
}
