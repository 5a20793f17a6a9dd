/*
 * Walks the hero to the people on the starting map and checks conversation, the quest log, both
 * shops and the pause menu's status and items tabs, reading game state through GameHarness. Tests
 * run in name order on one game with sound off, and each inherits the position, gold, items and
 * equipment the previous one left. e_ walks on from the person b_ met, f_ spends what e_ left, and
 * g_ to i_ move the same items between stock and equipment. The party's stats are read as raw
 * arrays by index.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Talking, the quest, both shops, and the status and items tabs of the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PeopleTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.newGame(GameHarness.RIGHT_SOFT);
    }

    private static String text(int index) {
        // Tests compare against entries of the game's text table by index, not against literals.
        return ((String[])GameHarness.get("GameCanvas", "texts"))[index];
    }

    private static int[] counts() {
        return (int[])GameHarness.get("Character", "itemCounts");
    }

    private static int gold() {
        return GameHarness.number("Character", "ad");
    }

    private static int[] stats(int member) {
        return GameHarness.stats(0, member);
    }

    private static boolean popupOpen() {
        return (Boolean)GameHarness.get("GameCanvas", "popupOpen");
    }

    private static boolean talking() {
        return (Boolean)GameHarness.get("GameCanvas", "cutsceneActive");
    }

    private static String questPage() throws Exception {
        // Opens the pause menu, moves two tabs right, reads the page text and closes the menu
        // again, so the hero is back on the map for the next step.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        String page = (String)GameHarness.field(GameHarness.get("GameCanvas", "menu"), "text");
        GameHarness.press(GameHarness.LEFT_SOFT);
        return page;
    }

    @Test
    public void a_questTabShowsNoQuestBeforeTalking() throws Exception {
        assertEquals(text(509), questPage());
    }

    @Test
    public void b_selectNextToThePersonPagesItsCutsceneThenTheQuestUpdates() throws Exception {
        // Walking is timed in frames: 16 right and 10 up end next to the person.
        GameHarness.hold(GameHarness.RIGHT, 16);
        GameHarness.hold(GameHarness.UP, 10);
        assertNotNull(GameHarness.get("Character", "personInReach"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(talking());
        // The speaker's portrait stands on the dialog panel: the hero's on the left first.
        int panelTop = 220 - ((int[])GameHarness.get("GameCanvas", "popupRect"))[5];
        assertEquals(0x4070ff, GameHarness.pixel(10, panelTop - 10));
        GameHarness.press(GameHarness.FIRE);
        // A single FIRE takes cutsceneStep to 3, and the portrait shown moves to the right side.
        assertEquals(3, GameHarness.number("GameCanvas", "cutsceneStep"));
        assertEquals(0xe8e8d0, GameHarness.pixel(165, panelTop - 10));
        int presses = 0;
        // Capped at 12 presses, so a cutscene that never ends fails the test instead of looping;
        // exactly 4 more presses end it.
        while (talking() && presses++ < 12) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertFalse(talking());
        // Line 62 takes two pages of the two-line box, the others one each.
        assertEquals(4, presses);
        // Two frames let the quest popup open after the cutscene.
        GameHarness.frames(2);
        assertTrue(popupOpen());
        assertEquals(text(510), ((String[])GameHarness.get("GameCanvas", "popupLines"))[0]);
        GameHarness.press(GameHarness.FIRE);
        assertFalse(popupOpen());
    }

    @Test
    public void c_questTabShowsTheQuest() throws Exception {
        // The quest page joins entries 510 and 511 with a blank line.
        assertEquals(text(510) + "\n \n" + text(511), questPage());
    }

    @Test
    public void d_aTapOnThePersonTalksAndTheRightSoftKeySkips() throws Exception {
        Object person = GameHarness.get("Character", "personInReach");
        // The person's screen point is its map position less the camera's view, 12 pixels above
        // its y, as in BattleTest.
        GameHarness.tap(GameHarness.number(person, "x") - GameHarness.number("Camera", "viewX"), GameHarness.number(person, "y") - 12 - GameHarness.number("Camera", "viewY"));
        assertTrue(talking());
        // A new talk starts again from step 0.
        assertEquals(0, GameHarness.number("GameCanvas", "cutsceneStep"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertFalse(talking());
        assertEquals(7, GameHarness.state());
    }

    @Test
    public void e_itemShopSellsForGoldAndBuysBackAtHalfPrice() throws Exception {
        // From the person, 16 frames right and 11 up reach the item shop. menuIndex 4 is the page
        // entered first, and 5 is the one RIGHT moves to.
        GameHarness.hold(GameHarness.RIGHT, 16);
        GameHarness.hold(GameHarness.UP, 11);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(16, GameHarness.state());
        assertEquals(4, GameHarness.number("GameCanvas", "menuIndex"));
        assertEquals(text(42), GameHarness.get("GameCanvas", "hintText"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(popupOpen());
        // The second FIRE confirms the popup, leaving 80 gold and 4 of item 1.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(80, gold());
        assertEquals(4, counts()[1]);
        GameHarness.press(GameHarness.DOWN);
        assertEquals(text(43), GameHarness.get("GameCanvas", "hintText"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(5, GameHarness.number("GameCanvas", "menuIndex"));
        GameHarness.press(GameHarness.FIRE);
        // Back on the other page: gold goes from 80 to 90 and item 1 from 4 to 3.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(90, gold());
        assertEquals(3, counts()[1]);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(4, GameHarness.number("GameCanvas", "menuIndex"));
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(7, GameHarness.state());
    }

    @Test
    public void f_equipmentShopSellsOnlyWhatTheGoldPays() throws Exception {
        // 16 more frames to the right reach the equipment shop.
        GameHarness.hold(GameHarness.RIGHT, 16);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(16, GameHarness.state());
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // The second row takes gold from 90 to 10 and leaves one of item 4.
        GameHarness.press(GameHarness.FIRE);
        assertEquals(10, gold());
        assertEquals(1, counts()[4]);
        GameHarness.press(GameHarness.DOWN);
        // The third row costs more than the 10 gold left, so no popup opens and item 5 stays at 0.
        GameHarness.press(GameHarness.FIRE);
        assertFalse(popupOpen());
        assertEquals(0, counts()[5]);
        GameHarness.press(GameHarness.LEFT_SOFT);
    }

    @Test
    public void g_statusTabUnequipsAndTheRightSoftKeySwitchesMember() throws Exception {
        // The pause menu opens on tab 0.
        GameHarness.press(GameHarness.LEFT_SOFT);
        assertEquals(0, GameHarness.number("GameCanvas", "menuIndex"));
        assertEquals(12, stats(0)[23]);
        GameHarness.press(GameHarness.DOWN);
        // Second row: FIRE opens a popup and FIRE confirms. stats[3] goes to 0, stats[23] drops
        // from 12 to 6, and item 4 returns to stock, 1 to 2.
        GameHarness.press(GameHarness.FIRE);
        assertTrue(popupOpen());
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, stats(0)[3]);
        assertEquals(6, stats(0)[23]);
        assertEquals(2, counts()[4]);
        // RIGHT_SOFT moves the page to member 1.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(1, GameHarness.number("GameCanvas", "heroIndex"));
    }

    @Test
    public void h_itemsTabUsesAnItemOnThePickedMember() throws Exception {
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(1, GameHarness.number("GameCanvas", "menuIndex"));
        // g is called on the heroine with 8 and -30 before each use; afterwards her stats[8] is 45
        // both times.
        GameHarness.call(GameHarness.member(0, 1), "g", 8, -30);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(popupOpen());
        // RIGHT moves the picker to member 1 before FIRE uses the item: item 1 from 3 to 2.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(45, stats(1)[8]);
        assertEquals(2, counts()[1]);
        // The picker's right arrow, on the first line under the title, picks and uses at once.
        GameHarness.call(GameHarness.member(0, 1), "g", 8, -30);
        GameHarness.press(GameHarness.FIRE);
        int[] inner = (int[])GameHarness.get("GameCanvas", "innerRect");
        // The first line under the title sits one line height below the inner top plus 2; the
        // arrow is tapped 140 across and 5 down into it.
        int lineY = inner[1] + 2 + GameHarness.number(GameHarness.get("GameCanvas", "menu"), "lineHeight");
        GameHarness.tap(inner[0] + 140, lineY + 5);
        assertFalse(popupOpen());
        assertEquals(45, stats(1)[8]);
        assertEquals(1, counts()[1]);
    }

    @Test
    public void i_itemsTabEquipsPuttingBackTheOldItem() throws Exception {
        // Rows: potion, ether, sword, armour.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        // Equipping row 3 on member 0 sets stats[3] to 4, the same index as the counts entry
        // spent, and stats[23] is 12 again.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, stats(0)[3]);
        assertEquals(12, stats(0)[23]);
        assertEquals(1, counts()[4]);
        // Equipping the same row again puts the worn item back into stock and takes a new one, so
        // stats[3] and counts[4] stay the same.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(4, stats(0)[3]);
        assertEquals(1, counts()[4]);
        GameHarness.press(GameHarness.UP);
        // Row 2 on member 1 sets stats[2] to 3, again the index of the counts entry spent, which
        // falls to 0.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(3, stats(1)[2]);
        assertEquals(16, stats(1)[18]);
        assertEquals(0, counts()[3]);
    }
}
