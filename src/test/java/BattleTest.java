/*
 * Drives whole battles through the emulator with key presses and taps, then reads the game's
 * fields by reflection to check damage, skill costs, healing, flight, rewards and defeat. The
 * tests run in name order and share one game. start walks the hero next to a bandit and saves
 * there. Each test picks up the party's stats, items and position left by the one before, and
 * later tests reload that save. Outcomes are pinned by dice, which swaps the game's random source
 * so every roll comes up its lowest or highest face; waitTurn then blocks until a named member is
 * to choose a command.
 */
import java.util.Random;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Battles with the bandits: meeting them, each command, the enemies' turns, victory and defeat.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    // Command popup lines.
    private static final int ATTACK = 0;
    private static final int SKILL = 1;
    private static final int ITEM = 2;
    private static final int DEFEND = 3;
    private static final int FLEE = 4;

    /**
     * Runs once for the class. hold walks for a set number of frames, so a change to walking speed
     * or to the map moves where the hero stops. The spot saved here is where loseABattle and j_
     * start again.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.newGame(GameHarness.LEFT_SOFT);
        // To the bandit at tile (12, 11), then save there.
        GameHarness.hold(GameHarness.RIGHT, 48);
        GameHarness.hold(GameHarness.DOWN, 15);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
    }

    /**
     * Dice that always roll their lowest (true) or highest face. Lowest: the bandit stops a
     * flight and uses its whole-side skill on the heroine's side; highest: flights succeed and
     * the bandits strike the hero.
     */
    private static void dice(boolean lowest) throws Exception {
        // The field is looked up through the MIDlet's class loader, so the swap reaches the
        // Character class the emulator runs rather than a copy loaded by the test's own loader.
        // The field is static, hence the null receiver.
        java.lang.reflect.Field field = GameHarness.midlet.getClass().getClassLoader().loadClass("Character").getDeclaredField("random");
        field.setAccessible(true);
        field.set(null, new Random() {
            // Only nextInt(int) is overridden. Any roll through it gives 0 or bound - 1; for
            // example, bound 6 gives 0 or 5. Other Random methods keep their usual results.
            public int nextInt(int bound) {
                return lowest ? 0 : bound - 1;
            }
        });
    }

    private static Object member(int side, int index) {
        return GameHarness.member(side, index);
    }

    /**
     * Reads one entry of the member's live stats array. The sums asserted below treat index 8 as
     * the value blows lower and 13 as what skills spend.
     */
    private static int stat(int side, int index, int stat) {
        return GameHarness.stats(side, index)[stat];
    }

    /**
     * The tests expect 0 while a member picks a command, 2 while an attack's target is picked, 5
     * and 6 while the enemies act, and 7 for the rewards.
     */
    private static int battleState() {
        return GameHarness.number("GameCanvas", "battleState");
    }

    private static boolean battle() {
        return (Boolean)GameHarness.get("GameCanvas", "battleActive");
    }

    private static void waitTurn(int member) throws Exception {
        // Polls until the phase is 0 and heroIndex equals member. The 20-second limit leaves room
        // for the enemies' whole turn and its animations.
        GameHarness.waitFor("member " + member + "'s turn", 20000, () -> battleState() == 0 && GameHarness.number("GameCanvas", "heroIndex") == member);
    }

    /**
     * Opens the command popup and picks a line.
     */
    private static void command(int line) throws Exception {
        // FIRE opens the popup, DOWN moves line steps from its first line, and FIRE picks; for
        // example, FLEE presses DOWN four times.
        GameHarness.press(GameHarness.FIRE);
        for (int step = 0; step < line; step++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
    }

    private static void meetBySelect() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the battle", 5000, BattleTest::battle);
        // The second wait lets the opening wipe finish before the caller's first command; a_ shows
        // the battle is already active while the wipe still runs.
        GameHarness.waitFor("the wipe to end", 5000, () -> GameHarness.number("GameCanvas", "wipePosition") < 0);
    }

    @Test
    public void a_meetingTheBanditWipesIntoTheBattle() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        // The meeting starts on the press itself, before battleActive turns true, with the wipe
        // already under way.
        assertTrue((Boolean)GameHarness.get("Character", "encounterStarting"));
        assertTrue(GameHarness.number("GameCanvas", "wipePosition") >= 0);
        GameHarness.waitFor("the battle", 5000, BattleTest::battle);
        // The battle begins while the wipe still covers the screen.
        assertTrue(GameHarness.number("GameCanvas", "wipePosition") >= 176);
        // The enemy side, index 1, holds two bandits.
        assertEquals(2, ((int[])GameHarness.get("Character", "sideCounts"))[1]);
        GameHarness.waitFor("the wipe to end", 5000, () -> GameHarness.number("GameCanvas", "wipePosition") < 0);
        // Once the wipe has ended, the second player in the players array is running.
        assertEquals(Player.STARTED, ((Player[])GameHarness.get("GameCanvas", "players"))[1].getState());
    }

    @Test
    public void b_attackPicksItsTargetByKeysAndTouch() throws Exception {
        dice(false);
        command(ATTACK);
        // Phase 2: choosing the attack's target.
        assertEquals(2, battleState());
        // DOWN and UP move the target between the two bandits, as actorIndex shows.
        GameHarness.press(GameHarness.DOWN);
        assertEquals(1, GameHarness.number("GameCanvas", "actorIndex"));
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameHarness.number("GameCanvas", "actorIndex"));
        // Bandits stand at x 40 on the battle field, 44 apart; the second one's body is 106 to 134.
        GameHarness.tap(40, 120);
        // The first tap only moves the target to bandit 1; the phase stays at target choice.
        assertEquals(1, GameHarness.number("GameCanvas", "actorIndex"));
        assertEquals(2, battleState());
        // A tap on the bandit already chosen confirms the attack.
        GameHarness.tap(40, 120);
        // S leaves 0 once the blow lands.
        GameHarness.waitFor("the blow", 5000, () -> GameHarness.number(member(1, 1), "S") != 0);
        // Attack 12 less half of defence 4.
        assertEquals(-10, GameHarness.number(member(1, 1), "S"));
        // 12 - 4/2 = 10 damage leaves bandit 1's stat 8 at 30, which d_ later counts down from.
        assertEquals(30, stat(1, 1, 8));
        assertTrue(GameHarness.number(member(1, 1), "floatTicks") > 0);
        // The test ends on the heroine's turn, which c_ relies on, since its DEFEND is checked on
        // member 1.
        waitTurn(1);
    }

    @Test
    public void c_defendHalvesTheEnemiesWholeSideSkill() throws Exception {
        // With lowest faces the enemy turn that follows hits both members; waitTurn(0) returns
        // after it, with the hero to move.
        dice(true);
        command(DEFEND);
        // defending is set as soon as the command is chosen, before the enemies move.
        assertTrue((Boolean)GameHarness.field(member(0, 1), "defending"));
        waitTurn(0);
        // Skill power 4 on attack 14: the hero (defence 12) takes 12 a blow, the defending
        // heroine (defence 5) half of 16.
        assertEquals(60 - 24, stat(0, 0, 8));
        // Integer halving of defence 5 gives 2, so each blow is 14 - 2 + 4 = 16, halved to 8 while
        // she defends; two blows make 16.
        assertEquals(45 - 16, stat(0, 1, 8));
        // The first bandit's stat 13 is left at 5 after it uses its skill.
        assertEquals(5, stat(1, 0, 13));
        // defending lasts only through the round in which it was chosen.
        assertFalse((Boolean)GameHarness.field(member(0, 1), "defending"));
    }

    @Test
    public void d_skillsPayTheirMagicPower() throws Exception {
        // Highest faces: the hero's skill takes the first bandit's stat 8 to 0, and the bandit
        // left strikes the hero.
        dice(false);
        command(SKILL);
        // 17 is the scene the skill command opens; the two FIREs carry the choice through.
        assertEquals(17, GameHarness.state());
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        waitTurn(1);
        // The hero's skill costs 8 of stat 13, taking it from 20 to 12.
        assertEquals(20 - 8, stat(0, 0, 13));
        assertEquals(0, stat(1, 0, 8));
        // The heroine's whole-side skill: every living bandit takes her attack 8 less 2, plus 20.
        command(SKILL);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        waitTurn(0);
        // Her skill costs 12 of stat 13: 30 - 12 = 18.
        assertEquals(30 - 12, stat(0, 1, 13));
        // Bandit 1 still had 30 from b_'s blow; 26 leaves 4.
        assertEquals(30 - 26, stat(1, 1, 8));
        // The bandit left strikes the hero: 14 less half of 12.
        assertEquals(36 - 8, stat(0, 0, 8));
    }

    @Test
    public void e_itemsAndTheHealingSkillRestore() throws Exception {
        // The highest faces from d_ stay in place. The first item line is used on the hero.
        command(ITEM);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        waitTurn(1);
        // The hero's stat 8 is back at 60 from 28, and itemCounts[1] falls by one to 2.
        assertEquals(60, stat(0, 0, 8));
        assertEquals(2, ((int[])GameHarness.get("Character", "itemCounts"))[1]);
        command(SKILL);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        waitTurn(0);
        // The heroine's healing brings her from 29 back to 45 and costs 6 of stat 13, taking it
        // from 18 to 12.
        assertEquals(45, stat(0, 1, 8));
        assertEquals(18 - 6, stat(0, 1, 13));
    }

    @Test
    public void f_fleeFailsWithAMessageThenTheEnemyActsThenSucceeds() throws Exception {
        // Lowest faces make the bandit stop the flight.
        dice(true);
        command(FLEE);
        // The failure popup shows at once; its first line is compared with the game's message
        // literal.
        assertEquals("\u9003\u8dd1\u5931\u8d25", ((String[])GameHarness.get("GameCanvas", "popupLines"))[0]);
        // The whole party's turn is lost: the bandits act (phases 5 and 6).
        assertTrue(battleState() == 5 || battleState() == 6);
        // Dismisses the message; waitTurn(0) then sees the round come back to the hero.
        GameHarness.press(GameHarness.FIRE);
        waitTurn(0);
        dice(false);
        // With highest faces the flight succeeds and the battle closes.
        command(FLEE);
        GameHarness.waitFor("the flight", 5000, () -> !battle());
        // Two frames let the scene switch to play, state 7.
        GameHarness.frames(2);
        assertEquals(7, GameHarness.state());
        // Back on the map, the bandit still in reach.
        assertTrue(GameHarness.get("Character", "personInReach") != null);
    }

    @Test
    public void g_aTapMeetsTheBanditAndVictoryRewards() throws Exception {
        // The bandit still in reach after f_ is the one tapped. Its screen point is its map
        // position less the camera's view, 12 pixels above its y.
        Object bandit = GameHarness.get("Character", "personInReach");
        GameHarness.tap(GameHarness.number(bandit, "x") - GameHarness.number("Camera", "viewX"), GameHarness.number(bandit, "y") - 12 - GameHarness.number("Camera", "viewY"));
        GameHarness.waitFor("the battle", 5000, BattleTest::battle);
        GameHarness.waitFor("the wipe to end", 5000, () -> GameHarness.number("GameCanvas", "wipePosition") < 0);
        dice(false);
        // The hero's fire fells the first bandit and the heroine's thunder hurts the second, which
        // two plain attacks finish.
        command(SKILL);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        waitTurn(1);
        command(SKILL);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        waitTurn(0);
        command(ATTACK);
        GameHarness.press(GameHarness.FIRE);
        waitTurn(1);
        command(ATTACK);
        GameHarness.press(GameHarness.FIRE);
        // Phase 7 is the rewards. Ten seconds cover both bandits falling.
        GameHarness.waitFor("the rewards", 10000, () -> battleState() == 7);
        String[] lines = (String[])GameHarness.get("GameCanvas", "popupLines");
        // The three reward lines are compared with the game's literals. The hero's stat 0 reads 2
        // here and 1 again once h_ reloads the save.
        assertEquals("\u83b7\u5f97\u7ecf\u9a8c25\u70b9", lines[0]);
        assertEquals("\u5347\u7ea7\u52302\u7ea7", lines[1]);
        assertEquals("\u5b66\u4f1a\u6280\u80fd:\u96f7\u66b4\u672f", lines[2]);
        assertEquals(2, stat(0, 0, 0));
        // ad is read before the popups are passed; the next two FIREs must add exactly 60 to it.
        int gold = GameHarness.number("Character", "ad");
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(gold + 60, GameHarness.number("Character", "ad"));
        // Three more FIREs close the remaining popups and end the battle.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the map", 5000, () -> !battle());
        // One potion per bandit: 2 left from e_, plus 2.
        assertEquals(2 + 2, ((int[])GameHarness.get("Character", "itemCounts"))[1]);
        // The beaten bandit's slot 3 in people is cleared.
        assertNull(((Object[])GameHarness.get("Character", "people"))[3]);
        // Back on the map, the third player is running.
        assertEquals(Player.STARTED, ((Player[])GameHarness.get("GameCanvas", "players"))[2].getState());
    }

    /**
     * Loads the save by the bandit, meets it, and lets both members fall to its first blow.
     */
    private static void loseABattle() throws Exception {
        // These five presses load the save made in start, so they must match the pause menu's
        // layout.
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("play", 5000, () -> GameHarness.state() == 7);
        meetBySelect();
        // Lowest faces make the bandits use their whole-side skill.
        dice(true);
        // f is called with 8 and 1 on each member before either acts.
        GameHarness.call(member(0, 0), "f", 8, 1);
        GameHarness.call(member(0, 1), "f", 8, 1);
        // Each member defends in turn, so the enemies act next.
        command(DEFEND);
        command(DEFEND);
        // State 12 is the scene the loss leads to; twenty seconds cover the enemies' turn.
        GameHarness.waitFor("game over", 20000, () -> GameHarness.state() == 12);
    }

    @Test
    public void h_defeatEndsTheGameAndTheLeftSoftKeyContinuesFromTheSave() throws Exception {
        // Both h_ and i_ go through loseABattle, so i_ starts again from the same save.
        loseABattle();
        GameHarness.press(GameHarness.LEFT_SOFT);
        GameHarness.waitFor("play", 5000, () -> GameHarness.state() == 7);
        // The save was made before any battle: the hero's stat 8 is at 60, stat 0 is 1, and
        // peopleCount is 4.
        assertEquals(60, stat(0, 0, 8));
        assertEquals(1, stat(0, 0, 0));
        assertEquals(4, GameHarness.number("Character", "peopleCount"));
    }

    @Test
    public void i_defeatThenTheRightSoftKeyGoesToTheTitle() throws Exception {
        loseABattle();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        // 4 is the title scene.
        assertEquals(4, GameHarness.state());
    }

    /**
     * Continues from the save by the bandit; bandits that carry no gold still drop one potion
     * each, and each drop is given once.
     */
    @Test
    public void j_aWinWithoutGoldGivesEachDropOnce() throws Exception {
        // These presses start from the title left by i_.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("play", 5000, () -> GameHarness.state() == 7);
        meetBySelect();
        dice(false);
        for (int bandit = 0; bandit < 2; bandit++) {
            // f is called with (8, 1) and (10, 0) on both bandits before the first command.
            GameHarness.call(member(1, bandit), "f", 8, 1);
            GameHarness.call(member(1, bandit), "f", 10, 0);
        }
        // counts is the game's own array, read once. The last assertion sees the drops only
        // because the game adds them to that same array.
        int[] counts = (int[])GameHarness.get("Character", "itemCounts");
        int potions = counts[1];
        command(ATTACK);
        GameHarness.press(GameHarness.FIRE);
        waitTurn(1);
        command(ATTACK);
        GameHarness.press(GameHarness.FIRE);
        // The reward popups move on by themselves after 30 frames each.
        GameHarness.waitFor("the map", 30000, () -> !battle());
        assertEquals(potions + 2, counts[1]);
    }
}
