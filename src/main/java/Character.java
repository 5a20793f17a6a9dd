/*
 * Holds both per-character state and the game-wide statics that Camera, GameCanvas and the battle
 * code read. People and enemies are set up from template rows on pooled actors taken after the
 * party's slots. In battle, chooseMove sets GameCanvas.battleStep and S, advance lands the hit
 * once the attack has played, and hit applies damage and starts the float. d ends a battle at the
 * spot p stored, and save and load use one field order. Stats: 0 level, 1 experience, 8/9 HP and
 * maximum, 13/14 MP and maximum, 17/18 and 22/23 base and effective attack and defence, 29 skill
 * count, skills from 30.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * A person of the level, a party member or an enemy. The statics hold the game's tables, the two
 * battle sides (0 the party, 1 the enemies), the inventory and the save.
 */
public final class Character extends Window {
    /**
     * Items and skills, rows of 9: 0 HP effect or bonus, 1 MP effect or bonus, 2 attack and 3
     * defence bonus, 4 name text, 5 hint text, 6 slot (0 battle item, 1 weapon, 2 armour, 3 mount,
     * -2 the whole side), 7 price or MP cost. Row 0 is "nothing".
     */
    static final short[] itemTable = new short[]{
            0, 0, 0, 0, -1, -1, 0, 0, 0,
            50, 0, 0, 0, 33, 42, 0, 20, 0,
            0, 30, 0, 0, 34, 43, 0, 40, 0,
            0, 0, 8, 0, 35, 44, 1, 100, 0,
            0, 0, 0, 6, 36, 45, 2, 80, 0,
            0, 0, 2, 2, 37, 46, 3, 150, 0,
            -30, 0, 0, 0, 38, 47, 0, 8, 0,
            40, 0, 0, 0, 39, 48, 0, 6, 0,
            -20, 0, 0, 0, 40, 49, -2, 12, 0,
            -4, 0, 0, 0, 41, -1, -2, 5, 0};
    /**
     * Cutscenes: rows of (flags, portrait part, text) triples. Flag bit 0 takes the npc portrait
     * and bit 1024 puts it on the right; a negative flag shows none.
     */
    static final short[][] ae = new short[][]{{0, 0, 60, 1025, 0, 61, 1025, 0, 62, 0, 1, 63}};
    // Experience needed to leave each level.
    static final short[] experienceNeeded = new short[]{0, 10, 40, 90, 160, 250, 360, 490, 640, 810};
    // Starting stats: a Window definition, then (stat, value) pairs. Rows 0 and 1 are the party.
    private static final short[][] templates = new short[][]{
            {1, 0, 1, 3, 4, 5, 0, 6, 30, 7, 52, 8, 60, 9, 60, 13, 20, 14, 20, 17, 12, 22, 6, 15, 2, 16, 8, 29, 1, 30, 6},
            {2, 0, 1, 5, 1, 6, 31, 7, 53, 8, 45, 9, 45, 13, 30, 14, 30, 17, 8, 22, 5, 29, 2, 30, 7, 31, 8},
            {6, 0, 1, 1, 25, 6, 32, 8, 40, 9, 40, 10, 30, 11, 1, 12, 1, 13, 10, 14, 10, 17, 14, 22, 4, 29, 1, 30, 9}};
    // Template rows of the enemies each troop brings.
    private static final byte[][] troops = new byte[][]{{2, 2}};
    // Item ids each shop sells.
    private static final short[][] stocks = new short[][]{{1, 2}, {3, 4, 5}};
    // Save layout version, written first.
    private static final int SAVE_VERSION = 1;
    /**
     * The party side has room for two and the enemy side for four; sideCounts says how many slots
     * are in use.
     */
    static Character[][] sides = new Character[][]{new Character[2], new Character[4]};
    static int[] sideCounts = new int[2];
    static Character leader;
    static Character personInReach;
    static int enemyMetIndex = -1;
    static boolean encounterStarting;
    static Character O;
    /**
     * Room for experience, gold and four (item, count) drops; collectRewards stops adding drops
     * once it is full.
     */
    static int[] rewards = new int[10];
    static int rewardsEnd;
    /**
     * Filled by load with version, stage, level, leader x and leader y.
     */
    static int[] saveInfo = new int[5];
    static short[] shopStock;
    /**
     * One count per itemTable row, indexed by item id.
     */
    static int[] itemCounts = new int[itemTable.length / 9];
    /**
     * Gold: 100 in newGame, saved and loaded as an int.
     */
    static int ad;
    /**
     * The tap in world pixels from Camera.walk, or null; it shares Camera's array.
     */
    static int[] tap;
    // The level's people; null where one left the map.
    static Character[] people = new Character[30];
    static int peopleCount;
    /**
     * -1 before any quest; only a quest giver's cutscene or load changes it.
     */
    private static int quest = -1;
    // The quest the last quest-update popup showed; Camera shows a new one after the talk.
    static int questShown = -1;
    private static Random random = new Random();
    // Where the leader stood on the map when the battle began.
    private static int mapX;
    private static int mapY;
    private static boolean mapFacing;
    int[] stats = new int[40];
    Character target;
    boolean defending;
    /**
     * While attacking, S holds the skill's HP effect, which is negative, so subtracting it adds
     * power. After a hit it holds the negative damage taken.
     */
    int S;
    int T;
    /**
     * Frames the damage number and marker still show; hit sets it to 25.
     */
    int floatTicks;
    int kind;
    private int side;
    /**
     * Set once this action's hit is applied, so advance applies it only once; startAction clears
     * it.
     */
    private boolean landed;

    public int f(int stat) {
        return this.stats[stat];
    }

    public void f(int stat, int value) {
        this.stats[stat] = value;
    }

    /**
     * For HP (8) and MP (13): adds delta within 0 and the maximum in the next stat.
     */
    public void g(int stat, int delta) {
        // Example: HP 45 of a maximum of 60, with delta +30, gives 60; delta -50 gives 0.
        this.stats[stat] = Math.max(0, Math.min(this.stats[stat] + delta, this.stats[stat + 1]));
    }

    /**
     * The table base of what stat slot (2 weapon, 3 armour, 4 mount) holds.
     */
    public int equippedBase(int slot) {
        return this.stats[slot] * 9;
    }

    /**
     * Attack (18) and defence (23) are the base values (17, 22) plus the equipped items' bonuses.
     */
    public void applyEquipment(boolean attack, boolean defence) {
        if (attack) {
            // Recomputed from the base each time, so calling it again never stacks bonuses.
            this.stats[18] = this.stats[17] + this.bonus(2);
        }
        if (defence) {
            this.stats[23] = this.stats[22] + this.bonus(3);
        }
    }

    private int bonus(int column) {
        int sum = 0;
        for (int slot = 2; slot <= 4; slot++) {
            // Columns 2 and 3 are the attack and defence bonuses; an empty slot holds 0, and row 0
            // adds nothing.
            sum += itemTable[this.stats[slot] * 9 + column];
        }
        return sum;
    }

    /**
     * Adds experience and returns the new level, or 0 when it did not rise. Each level adds 10
     * HP, 5 MP, 2 attack and 1 defence to the maximum and base values.
     */
    public int addExperience(int experience) {
        this.stats[1] += experience;
        int level = 0;
        // Loops, so one large gain can raise several levels; it stops at the end of the table.
        // Example: level 1 with 5 experience gains 40, reaching 45 and passing 10 and 40, so 3 is
        // returned.
        while (this.stats[0] < experienceNeeded.length && this.stats[1] >= experienceNeeded[this.stats[0]]) {
            level = ++this.stats[0];
            this.stats[9] += 10;
            this.stats[14] += 5;
            this.stats[17] += 2;
            this.stats[22] += 1;
            this.applyEquipment(true, true);
        }
        return level;
    }

    /**
     * The skill learnt at level (stats 15 and 16), or -1.
     */
    public int skillAtLevel(int level) {
        return this.stats[15] == level ? this.stats[16] : -1;
    }

    public void learnSkill(int skill) {
        // Writes at the count held in stat 29, then increments the count.
        this.stats[30 + this.stats[29]++] = skill;
    }

    /**
     * Actions: 0 stand, 1 use, 2 skill attack, 3 attack, 4 walk, 6 fallen, 7 victory, 8 hurt.
     */
    public void startAction(int action) {
        this.play(action, 0);
        // Clearing landed lets a new attack action hit again.
        this.landed = false;
    }

    /**
     * One tick: the number float counts down, and an attack lands once its action has played.
     */
    public void advance() {
        // The animation ticks first, so done reflects this frame.
        super.advance();
        if (this.floatTicks > 0) {
            --this.floatTicks;
        }
        if (this.done && !this.landed && (this.action == 2 || this.action == 3)) {
            this.landed = true;
            // battleStep is the itemTable base of the move. Slot -2 hits every living member of
            // the target's side; otherwise only the target is hit. A plain attack uses base 0,
            // whose slot is 0.
            if (itemTable[GameCanvas.battleStep + 6] == -2) {
                for (int member = 0; member < sideCounts[this.target.side]; member++) {
                    if (sides[this.target.side][member].stats[8] > 0) {
                        this.hit(sides[this.target.side][member]);
                    }
                }
            } else {
                this.hit(this.target);
            }
        }
    }

    /**
     * Damage is attack less half the target's defence, plus the skill's power (S below 0), at
     * least 1, and halved for a defender.
     */
    private void hit(Character target) {
        // Example: attack 20 against defence 10 with a skill S of -30 gives 20 - 5 + 30 = 45, or
        // 22 against a defender. A plain attack has S 0.
        int damage = Math.max(1, this.stats[18] - (target.stats[23] >> 1) - this.S);
        if (target.defending) {
            damage = Math.max(1, damage >> 1);
        }
        target.S = -damage;
        target.T = 0;
        target.floatTicks = 25;
        target.g(8, -damage);
        // HP left at 0 starts the fallen action 6; otherwise the hurt action 8.
        target.startAction(target.stats[8] > 0 ? 8 : 6);
    }

    /**
     * Over once the action has played and the numbers on this character and its target are gone.
     */
    public boolean q() {
        return this.done && this.floatTicks == 0 && (this.target == null || this.target.floatTicks == 0);
    }

    /**
     * The enemy's move: half the time a known attack skill it has the MP for, else a plain attack.
     */
    public void chooseMove() {
        // Resets to the plain attack first, so a failed roll or too little MP falls back to it.
        GameCanvas.battleStep = 0;
        this.S = 0;
        if (this.stats[29] > 0 && random.nextInt(2) == 0) {
            // Picks uniformly among the known skills. Only one with a negative HP effect, an
            // attack, whose MP cost it can pay is used, and the cost is paid now.
            int base = this.stats[30 + random.nextInt(this.stats[29])] * 9;
            if (itemTable[base] < 0 && this.stats[13] >= itemTable[base + 7]) {
                GameCanvas.battleStep = base;
                this.S = itemTable[base];
                this.g(13, -itemTable[base + 7]);
            }
        }
    }

    /**
     * This enemy stops the side's flight: a roll against its level and the side leader's, odds
     * times in favour of the enemy.
     */
    public boolean blocksFlight(int side, int odds) {
        // Example: enemy level 3, side leader level 2, odds 1: a roll in 0..4 below 3 blocks, 3
        // times in 5. With odds 2 the limit is 6, so it always blocks.
        return random.nextInt(this.stats[0] + sides[side][0].stats[0]) < this.stats[0] * odds;
    }

    /**
     * A side with a fallen member cannot run.
     */
    public static boolean hasFallen(int side) {
        for (int member = 0; member < sideCounts[side]; member++) {
            if (sides[side][member].stats[8] <= 0) {
                return true;
            }
        }
        return false;
    }

    public static Character i(int side, int index) {
        return sides[side][index];
    }

    /**
     * The first member, living unless all.
     */
    public static int b(int side, boolean all) {
        for (int member = 0; member < sideCounts[side]; member++) {
            if (all || sides[side][member].stats[8] > 0) {
                return member;
            }
        }
        // With no match, 0 is returned, the same as the first member.
        return 0;
    }

    /**
     * The next member after index going step around the side, living unless all; index itself
     * when there is no other.
     */
    public static int a(int side, int index, int step, boolean all) {
        int next = index;
        // Tries at most sideCounts members, and the last try lands back on index, so index comes
        // back when it is the only match or when nothing matches.
        for (int tries = 0; tries < sideCounts[side]; tries++) {
            next = MathUtil.wrap(next + step, sideCounts[side]);
            if (all || sides[side][next].stats[8] > 0) {
                return next;
            }
        }
        return index;
    }

    /**
     * The member under the pointer, living unless all, or -1.
     */
    public static int memberAtPointer(int side, boolean all) {
        for (int member = 0; member < sideCounts[side]; member++) {
            // The pointer is turned into world pixels as in Camera; where members overlap, the
            // first one in order wins.
            if ((all || sides[side][member].stats[8] > 0) && sides[side][member].covers(Screen.pointerX + Camera.viewX, Screen.pointerY + Camera.viewY)) {
                return member;
            }
        }
        return -1;
    }

    /**
     * A random member, living unless all.
     */
    public static Character randomMember(int side, boolean all) {
        // Starts at a random member and takes the next match after it, so the start itself comes
        // back only when it is the only match or when none match.
        return sides[side][Character.a(side, random.nextInt(sideCounts[side]), 1, all)];
    }

    /**
     * True when no member has HP left, which includes an empty side.
     */
    public static boolean j(int side) {
        for (int member = 0; member < sideCounts[side]; member++) {
            if (sides[side][member].stats[8] > 0) {
                return false;
            }
        }
        return true;
    }

    public static void startSideAction(int side, int action) {
        for (int member = 0; member < sideCounts[side]; member++) {
            if (sides[side][member].stats[8] > 0) {
                sides[side][member].startAction(action);
            }
        }
    }

    public static void moveSide(int side, int dx, int dy) {
        for (int member = 0; member < sideCounts[side]; member++) {
            // Every member moves, the fallen too.
            sides[side][member].moveTo(sides[side][member].x + dx, sides[side][member].y + dy);
        }
    }

    /**
     * Start of the side's turn: its defenders stop defending.
     */
    public static void l(int side) {
        for (int member = 0; member < sideCounts[side]; member++) {
            sides[side][member].defending = false;
        }
    }

    /**
     * After a turn: the fallen lie down, and those whose action is over stand again.
     */
    public static void m(int side) {
        for (int member = 0; member < sideCounts[side]; member++) {
            Character character = sides[side][member];
            if (character.stats[8] <= 0) {
                // The fallen action is started only once, so its animation is not started over.
                if (character.action != 6) {
                    character.startAction(6);
                }
            } else if (character.done) {
                character.startAction(0);
            }
        }
    }

    /**
     * Rewards of the beaten enemies: rewards holds experience, gold, then (item, count) pairs up
     * to rewardsEnd, which is 0 when nothing dropped.
     */
    public static void collectRewards() {
        // Experience is stat 1 and gold stat 10; an enemy with stat 11 above 0 drops that item,
        // stat 12 of it. Example: two enemies of template row 2 give 50 experience, 60 gold and
        // drops (1, 1), (1, 1), leaving rewardsEnd at 6.
        rewards[0] = 0;
        rewards[1] = 0;
        rewardsEnd = 2;
        for (int member = 0; member < sideCounts[1]; member++) {
            Character enemy = sides[1][member];
            rewards[0] += enemy.stats[1];
            rewards[1] += enemy.stats[10];
            if (enemy.stats[11] > 0 && rewardsEnd < rewards.length) {
                rewards[rewardsEnd++] = enemy.stats[11];
                rewards[rewardsEnd++] = enemy.stats[12];
            }
        }
        if (rewardsEnd == 2) {
            rewardsEnd = 0;
        }
    }

    /**
     * Ends a battle: the enemies leave with their images, the enemy met leaves the map after a
     * win, and the leader stands where the battle began. music resumes the level music.
     */
    public static void d(boolean music) {
        // The win is read before startBattle(false, 0) and before the enemies are freed below.
        boolean won = Character.j(1);
        GameCanvas.startBattle(false, 0);
        for (int member = 0; member < sideCounts[1]; member++) {
            GameCanvas.unloadImage(sides[1][member].area.image);
            // Each enemy's actor goes back to the pool for take.
            sides[1][member].setFree(true);
        }
        sideCounts[1] = 0;
        if (won) {
            // Only after a win. enemyMetIndex comes from meetEnemy, and the emptied slot becomes
            // null, which Camera and s skip.
            people[enemyMetIndex].setFree(true);
            people[enemyMetIndex] = null;
        }
        for (int member = 0; member < sideCounts[0]; member++) {
            sides[0][member].startAction(0);
            sides[0][member].defending = false;
            sides[0][member].floatTicks = 0;
        }
        // The battle moved the leader, so this restores the map spot and facing that p saved.
        leader.place(mapX, mapY, mapFacing);
        if (music) {
            GameCanvas.playLevelMusic();
        }
    }

    /**
     * Sets party member (every member for -1) to its starting stats. The keep argument is not
     * read: every caller builds a fresh party.
     */
    public static void resetParty(int member, boolean keep) {
        // Party actors are the first pool slots and match template rows 0 and 1 by index; take
        // starts after them, so it never hands them out.
        for (int index = 0; index < sides[0].length; index++) {
            if (member < 0 || member == index) {
                actors[index].setup(templates[index]);
                sides[0][index] = actors[index];
            }
        }
        // The count is the full party size even when only one member was reset.
        sideCounts[0] = sides[0].length;
        leader = sides[0][0];
    }

    /**
     * New-game state: no quest, 100 gold, three potions, an ether and a sword.
     */
    public static void newGame() {
        quest = -1;
        questShown = -1;
        ad = 100;
        for (int item = 0; item < itemCounts.length; item++) {
            itemCounts[item] = 0;
        }
        itemCounts[1] = 3;
        itemCounts[2] = 1;
        itemCounts[3] = 1;
        enemyMetIndex = -1;
        encounterStarting = false;
    }

    public static int currentQuest() {
        return quest;
    }

    public static void h(int item, int delta) {
        // Counts never drop below 0: taking 5 from 3 leaves 0.
        itemCounts[item] = Math.max(0, itemCounts[item] + delta);
    }

    /**
     * Clears the level's people, freeing their actors.
     */
    public static void s() {
        for (int index = 0; index < peopleCount; index++) {
            if (people[index] != null) {
                people[index].setFree(true);
                people[index] = null;
            }
        }
        peopleCount = 0;
        personInReach = null;
    }

    /**
     * A person at (x, y). kind 27 and 28 are shop keepers (first: the stock row), 29 an enemy
     * (first: the troop row), 1 a quest giver and any other kind a talker (first: the cutscene;
     * a quest giver moves the quest from second to third).
     */
    static void addPerson(int definition, int kind, int x, int y, int first, int second, int third) {
        // The template holds only the definition, so every stat starts at 0 before the person data
        // is stored in stats 10 to 12.
        Character person = Character.take(new short[]{(short)definition});
        person.kind = kind;
        person.stats[10] = first;
        person.stats[11] = second;
        person.stats[12] = third;
        person.moveTo(x, y);
        people[peopleCount++] = person;
    }

    /**
     * A free actor after the party's, set up from a template row.
     */
    private static Character take(short[] template) {
        int index = sides[0].length;
        // Scans from the first slot after the party for a free actor; the pool is expected to have
        // one.
        while (!actors[index].free) {
            ++index;
        }
        actors[index].setup(template);
        return actors[index];
    }

    /**
     * Fresh stats from a template row: its definition, then (stat, value) pairs.
     */
    private void setup(short[] template) {
        this.setFree(false);
        this.setDefinition(template[0]);
        // A new array each time, so stats from an earlier use of the actor never carry over.
        this.stats = new int[40];
        for (int index = 1; index < template.length; index += 2) {
            this.stats[template[index]] = template[index + 1];
        }
        this.applyEquipment(true, true);
        this.target = null;
        this.defending = false;
        this.S = 0;
        this.T = 0;
        this.floatTicks = 0;
        this.kind = 0;
        this.flipped = false;
        this.startAction(0);
    }

    private boolean covers(int x, int y) {
        int part = this.part();
        if (part < 0) {
            return false;
        }
        this.area.getBounds(Sprite.bounds, part);
        // When flipped, the part's offset is mirrored around x: offset 4 and width 20 at x 100
        // give left 76 instead of 104.
        int left = this.flipped ? this.x - Sprite.bounds[0] - Sprite.bounds[2] : this.x + Sprite.bounds[0];
        int top = this.y + Sprite.bounds[1];
        return x >= left && x < left + Sprite.bounds[2] && y >= top && y < top + Sprite.bounds[3];
    }

    /**
     * A tap (world position, null for none) on this character.
     */
    public boolean isTapped(int[] tap) {
        return tap != null && this.covers(tap[0], tap[1]);
    }

    /**
     * Both turn to face each other; a shop keeper puts out its stock.
     */
    public void interact(Character other) {
        this.flipped = other.x < this.x;
        other.flipped = this.x < other.x;
        if (other.kind == 27 || other.kind == 28) {
            shopStock = stocks[other.stats[10]];
        }
    }

    /**
     * The person's cutscene. A quest giver (kind 1) moves the quest on when it stands at the
     * giver's first quest.
     */
    public int cutscene() {
        // The quest moves only from stat 11 to stat 12, so talking to the giver again changes
        // nothing unless the quest stands at stat 11 again.
        if (this.kind == 1 && quest == this.stats[11]) {
            quest = this.stats[12];
        }
        return this.stats[10];
    }

    /**
     * The leader meets enemy: the wipe starts, and the battle begins under it (p).
     */
    public static void meetEnemy(Character enemy) {
        encounterStarting = true;
        O = enemy;
        enemyMetIndex = 0;
        // The index is found by identity in people, so the enemy must be listed there.
        while (people[enemyMetIndex] != enemy) {
            ++enemyMetIndex;
        }
        leader.interact(enemy);
        GameCanvas.startWipe();
    }

    /**
     * Starts the battle with this enemy's troop: the enemies (images loaded) on the left facing
     * right, the party on the right facing left.
     */
    public void p() {
        encounterStarting = false;
        // The map spot is stored before the leader moves to the battle field, so d can restore it.
        mapX = leader.x;
        mapY = leader.y;
        mapFacing = leader.flipped;
        byte[] troop = troops[this.stats[10]];
        sideCounts[1] = troop.length;
        for (int member = 0; member < troop.length; member++) {
            Character enemy = Character.take(templates[troop[member]]);
            enemy.side = 1;
            // Enemies stand 40 pixels in from the view's left edge, 44 apart starting 90 down, so
            // member 1 is at viewY + 134.
            enemy.place(Camera.viewX + 40, Camera.viewY + 90 + member * 44, false);
            sides[1][member] = enemy;
        }
        for (int member = 0; member < sideCounts[0]; member++) {
            Character character = sides[0][member];
            // The party stands at viewX + Screen.b - 40, 44 apart starting 80 down, flipped;
            // fallen members start lying down.
            character.place(Camera.viewX + Screen.b - 40, Camera.viewY + 80 + member * 44, true);
            character.startAction(character.stats[8] > 0 ? 0 : 6);
        }
        GameCanvas.startBattle(true, 0);
        GameCanvas.playSound(1, -1);
    }

    /**
     * Saves the stage, level, leader's spot, quest, gold, inventory and party stats in record of
     * store.
     */
    public static void save(String store, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bytes);
            dataOutputStream.writeByte(SAVE_VERSION);
            // Stage, level and quest are written as single bytes, so load's readByte gives back
            // values above 127 as negative.
            dataOutputStream.writeByte(GameCanvas.stageIndex);
            dataOutputStream.writeByte(GameCanvas.currentLevel);
            dataOutputStream.writeShort(leader.x);
            dataOutputStream.writeShort(leader.y);
            dataOutputStream.writeByte(quest);
            dataOutputStream.writeInt(ad);
            for (int item = 0; item < itemCounts.length; item++) {
                dataOutputStream.writeShort(itemCounts[item]);
            }
            // Every stat of each member is written, in the order load reads them back.
            for (int member = 0; member < sideCounts[0]; member++) {
                for (int stat = 0; stat < sides[0][member].stats.length; stat++) {
                    dataOutputStream.writeInt(sides[0][member].stats[stat]);
                }
            }
            Screen.writeRecord(store, true, record, bytes.toByteArray(), 0, bytes.size());
        }
        catch (IOException exception) {
            // A failed write only prints the trace; the caller gets no error.
            exception.printStackTrace();
        }
    }

    /**
     * Loads the save from record of store, or from data when given. saveInfo takes the version,
     * stage, level and the leader's spot. False when there is no save or it has another version.
     */
    public static boolean load(String store, int record, int version, byte[] data) {
        try {
            if (data == null) {
                RecordStore recordStore = RecordStore.openRecordStore(store, false);
                try {
                    data = recordStore.getRecord(record);
                }
                finally {
                    recordStore.closeRecordStore();
                }
            }
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            // A different version returns false before any state changes.
            if (dataInputStream.readByte() != version) {
                return false;
            }
            saveInfo[0] = version;
            for (int index = 1; index < 5; index++) {
                // Indexes 1 and 2 are bytes (stage, level) and 3 and 4 are shorts (x, y), in
                // save's order.
                saveInfo[index] = index < 3 ? dataInputStream.readByte() : dataInputStream.readShort();
            }
            quest = dataInputStream.readByte();
            questShown = quest;
            ad = dataInputStream.readInt();
            for (int item = 0; item < itemCounts.length; item++) {
                itemCounts[item] = dataInputStream.readShort();
            }
            // resetParty rebuilds the party from the templates first, which sets the member count
            // the stat loop below reads over.
            Character.resetParty(-1, false);
            for (int member = 0; member < sideCounts[0]; member++) {
                for (int stat = 0; stat < sides[0][member].stats.length; stat++) {
                    sides[0][member].stats[stat] = dataInputStream.readInt();
                }
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }
}
