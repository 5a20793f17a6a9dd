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
    static final short[] aa = new short[]{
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
    static final short[] Z = new short[]{0, 10, 40, 90, 160, 250, 360, 490, 640, 810};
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
    static Character[][] I = new Character[][]{new Character[2], new Character[4]};
    static int[] J = new int[2];
    static Character K;
    static Character L;
    static int M = -1;
    static boolean N;
    static Character O;
    static int[] V = new int[10];
    static int W;
    static int[] Y = new int[5];
    static short[] ab;
    static int[] ac = new int[aa.length / 9];
    static int ad;
    static int[] af;
    // The level's people; null where one left the map.
    static Character[] people = new Character[30];
    static int peopleCount;
    private static int quest = -1;
    // The quest the last quest-update popup showed; Camera shows a new one after the talk.
    static int questShown = -1;
    private static Random random = new Random();
    // Where the leader stood on the map when the battle began.
    private static int mapX;
    private static int mapY;
    private static boolean mapFacing;
    int[] X = new int[40];
    Character P;
    boolean R;
    int S;
    int T;
    int U;
    int u;
    private int side;
    private boolean landed;

    public int f(int stat) {
        return this.X[stat];
    }

    public void f(int stat, int value) {
        this.X[stat] = value;
    }

    /**
     * For HP (8) and MP (13): adds delta within 0 and the maximum in the next stat.
     */
    public void g(int stat, int delta) {
        this.X[stat] = Math.max(0, Math.min(this.X[stat] + delta, this.X[stat + 1]));
    }

    /**
     * The table base of what stat slot (2 weapon, 3 armour, 4 mount) holds.
     */
    public int g(int slot) {
        return this.X[slot] * 9;
    }

    /**
     * Attack (18) and defence (23) are the base values (17, 22) plus the equipped items' bonuses.
     */
    public void a(boolean attack, boolean defence) {
        if (attack) {
            this.X[18] = this.X[17] + this.bonus(2);
        }
        if (defence) {
            this.X[23] = this.X[22] + this.bonus(3);
        }
    }

    private int bonus(int column) {
        int sum = 0;
        for (int slot = 2; slot <= 4; slot++) {
            sum += aa[this.X[slot] * 9 + column];
        }
        return sum;
    }

    /**
     * Adds experience and returns the new level, or 0 when it did not rise. Each level adds 10
     * HP, 5 MP, 2 attack and 1 defence to the maximum and base values.
     */
    public int h(int experience) {
        this.X[1] += experience;
        int level = 0;
        while (this.X[0] < Z.length && this.X[1] >= Z[this.X[0]]) {
            level = ++this.X[0];
            this.X[9] += 10;
            this.X[14] += 5;
            this.X[17] += 2;
            this.X[22] += 1;
            this.a(true, true);
        }
        return level;
    }

    /**
     * The skill learnt at level (stats 15 and 16), or -1.
     */
    public int n(int level) {
        return this.X[15] == level ? this.X[16] : -1;
    }

    public void i(int skill) {
        this.X[30 + this.X[29]++] = skill;
    }

    /**
     * Actions: 0 stand, 1 use, 2 skill attack, 3 attack, 4 walk, 6 fallen, 7 victory, 8 hurt.
     */
    public void e(int action) {
        this.a(action, 0);
        this.landed = false;
    }

    /**
     * One tick: the number float counts down, and an attack lands once its action has played.
     */
    public void a() {
        super.a();
        if (this.U > 0) {
            --this.U;
        }
        if (this.d && !this.landed && (this.action == 2 || this.action == 3)) {
            this.landed = true;
            if (aa[GameCanvas.battleStep + 6] == -2) {
                for (int member = 0; member < J[this.P.side]; member++) {
                    if (I[this.P.side][member].X[8] > 0) {
                        this.hit(I[this.P.side][member]);
                    }
                }
            } else {
                this.hit(this.P);
            }
        }
    }

    /**
     * Damage is attack less half the target's defence, plus the skill's power (S below 0), at
     * least 1, and halved for a defender.
     */
    private void hit(Character target) {
        int damage = Math.max(1, this.X[18] - (target.X[23] >> 1) - this.S);
        if (target.R) {
            damage = Math.max(1, damage >> 1);
        }
        target.S = -damage;
        target.T = 0;
        target.U = 25;
        target.g(8, -damage);
        target.e(target.X[8] > 0 ? 8 : 6);
    }

    /**
     * Over once the action has played and the numbers on this character and its target are gone.
     */
    public boolean q() {
        return this.d && this.U == 0 && (this.P == null || this.P.U == 0);
    }

    /**
     * The enemy's move: half the time a known attack skill it has the MP for, else a plain attack.
     */
    public void o() {
        GameCanvas.battleStep = 0;
        this.S = 0;
        if (this.X[29] > 0 && random.nextInt(2) == 0) {
            int base = this.X[30 + random.nextInt(this.X[29])] * 9;
            if (aa[base] < 0 && this.X[13] >= aa[base + 7]) {
                GameCanvas.battleStep = base;
                this.S = aa[base];
                this.g(13, -aa[base + 7]);
            }
        }
    }

    /**
     * This enemy stops the side's flight: a roll against its level and the side leader's, odds
     * times in favour of the enemy.
     */
    public boolean k(int side, int odds) {
        return random.nextInt(this.X[0] + I[side][0].X[0]) < this.X[0] * odds;
    }

    /**
     * A side with a fallen member cannot run.
     */
    public static boolean k(int side) {
        for (int member = 0; member < J[side]; member++) {
            if (I[side][member].X[8] <= 0) {
                return true;
            }
        }
        return false;
    }

    public static Character i(int side, int index) {
        return I[side][index];
    }

    /**
     * The first member, living unless all.
     */
    public static int b(int side, boolean all) {
        for (int member = 0; member < J[side]; member++) {
            if (all || I[side][member].X[8] > 0) {
                return member;
            }
        }
        return 0;
    }

    /**
     * The next member after index going step around the side, living unless all; index itself
     * when there is no other.
     */
    public static int a(int side, int index, int step, boolean all) {
        int next = index;
        for (int tries = 0; tries < J[side]; tries++) {
            next = MathUtil.a(next + step, J[side]);
            if (all || I[side][next].X[8] > 0) {
                return next;
            }
        }
        return index;
    }

    /**
     * The member under the pointer, living unless all, or -1.
     */
    public static int c(int side, boolean all) {
        for (int member = 0; member < J[side]; member++) {
            if ((all || I[side][member].X[8] > 0) && I[side][member].covers(Screen.g + Camera.b, Screen.h + Camera.c)) {
                return member;
            }
        }
        return -1;
    }

    /**
     * A random member, living unless all.
     */
    public static Character a(int side, boolean all) {
        return I[side][Character.a(side, random.nextInt(J[side]), 1, all)];
    }

    public static boolean j(int side) {
        for (int member = 0; member < J[side]; member++) {
            if (I[side][member].X[8] > 0) {
                return false;
            }
        }
        return true;
    }

    public static void j(int side, int action) {
        for (int member = 0; member < J[side]; member++) {
            if (I[side][member].X[8] > 0) {
                I[side][member].e(action);
            }
        }
    }

    public static void a(int side, int dx, int dy) {
        for (int member = 0; member < J[side]; member++) {
            I[side][member].b(I[side][member].l + dx, I[side][member].m + dy);
        }
    }

    /**
     * Start of the side's turn: its defenders stop defending.
     */
    public static void l(int side) {
        for (int member = 0; member < J[side]; member++) {
            I[side][member].R = false;
        }
    }

    /**
     * After a turn: the fallen lie down, and those whose action is over stand again.
     */
    public static void m(int side) {
        for (int member = 0; member < J[side]; member++) {
            Character character = I[side][member];
            if (character.X[8] <= 0) {
                if (character.action != 6) {
                    character.e(6);
                }
            } else if (character.d) {
                character.e(0);
            }
        }
    }

    /**
     * Rewards of the beaten enemies: V holds experience, gold, then (item, count) pairs up to W,
     * which is 0 when nothing dropped.
     */
    public static void t() {
        V[0] = 0;
        V[1] = 0;
        W = 2;
        for (int member = 0; member < J[1]; member++) {
            Character enemy = I[1][member];
            V[0] += enemy.X[1];
            V[1] += enemy.X[10];
            if (enemy.X[11] > 0 && W < V.length) {
                V[W++] = enemy.X[11];
                V[W++] = enemy.X[12];
            }
        }
        if (W == 2) {
            W = 0;
        }
    }

    /**
     * Ends a battle: the enemies leave with their images, the enemy met leaves the map after a
     * win, and the leader stands where the battle began. music resumes the level music.
     */
    public static void d(boolean music) {
        boolean won = Character.j(1);
        GameCanvas.startBattle(false, 0);
        for (int member = 0; member < J[1]; member++) {
            GameCanvas.unloadImage(I[1][member].a.a);
            I[1][member].a(true);
        }
        J[1] = 0;
        if (won) {
            people[M].a(true);
            people[M] = null;
        }
        for (int member = 0; member < J[0]; member++) {
            I[0][member].e(0);
            I[0][member].R = false;
            I[0][member].U = 0;
        }
        K.a(mapX, mapY, mapFacing);
        if (music) {
            GameCanvas.playLevelMusic();
        }
    }

    /**
     * Sets party member (every member for -1) to its starting stats. The keep argument is not
     * read: every caller builds a fresh party.
     */
    public static void d(int member, boolean keep) {
        for (int index = 0; index < I[0].length; index++) {
            if (member < 0 || member == index) {
                actors[index].setup(templates[index]);
                I[0][index] = actors[index];
            }
        }
        J[0] = I[0].length;
        K = I[0][0];
    }

    /**
     * New-game state: no quest, 100 gold, three potions, an ether and a sword.
     */
    public static void v() {
        quest = -1;
        questShown = -1;
        ad = 100;
        for (int item = 0; item < ac.length; item++) {
            ac[item] = 0;
        }
        ac[1] = 3;
        ac[2] = 1;
        ac[3] = 1;
        M = -1;
        N = false;
    }

    public static int u() {
        return quest;
    }

    public static void h(int item, int delta) {
        ac[item] = Math.max(0, ac[item] + delta);
    }

    /**
     * Clears the level's people, freeing their actors.
     */
    public static void s() {
        for (int index = 0; index < peopleCount; index++) {
            if (people[index] != null) {
                people[index].a(true);
                people[index] = null;
            }
        }
        peopleCount = 0;
        L = null;
    }

    /**
     * A person at (x, y). kind 27 and 28 are shop keepers (first: the stock row), 29 an enemy
     * (first: the troop row), 1 a quest giver and any other kind a talker (first: the cutscene;
     * a quest giver moves the quest from second to third).
     */
    static void addPerson(int definition, int kind, int x, int y, int first, int second, int third) {
        Character person = Character.take(new short[]{(short)definition});
        person.u = kind;
        person.X[10] = first;
        person.X[11] = second;
        person.X[12] = third;
        person.b(x, y);
        people[peopleCount++] = person;
    }

    /**
     * A free actor after the party's, set up from a template row.
     */
    private static Character take(short[] template) {
        int index = I[0].length;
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
        this.a(false);
        this.setDefinition(template[0]);
        this.X = new int[40];
        for (int index = 1; index < template.length; index += 2) {
            this.X[template[index]] = template[index + 1];
        }
        this.a(true, true);
        this.P = null;
        this.R = false;
        this.S = 0;
        this.T = 0;
        this.U = 0;
        this.u = 0;
        this.Q = false;
        this.e(0);
    }

    private boolean covers(int x, int y) {
        int part = this.part();
        if (part < 0) {
            return false;
        }
        this.a.a(Sprite.f, part);
        int left = this.Q ? this.l - Sprite.f[0] - Sprite.f[2] : this.l + Sprite.f[0];
        int top = this.m + Sprite.f[1];
        return x >= left && x < left + Sprite.f[2] && y >= top && y < top + Sprite.f[3];
    }

    /**
     * A tap (world position, null for none) on this character.
     */
    public boolean a(int[] tap) {
        return tap != null && this.covers(tap[0], tap[1]);
    }

    /**
     * Both turn to face each other; a shop keeper puts out its stock.
     */
    public void a(Character other) {
        this.Q = other.l < this.l;
        other.Q = this.l < other.l;
        if (other.u == 27 || other.u == 28) {
            ab = stocks[other.X[10]];
        }
    }

    /**
     * The person's cutscene. A quest giver (kind 1) moves the quest on when it stands at the
     * giver's first quest.
     */
    public int n() {
        if (this.u == 1 && quest == this.X[11]) {
            quest = this.X[12];
        }
        return this.X[10];
    }

    /**
     * The leader meets enemy: the wipe starts, and the battle begins under it (p).
     */
    public static void b(Character enemy) {
        N = true;
        O = enemy;
        M = 0;
        while (people[M] != enemy) {
            ++M;
        }
        K.a(enemy);
        GameCanvas.startWipe();
    }

    /**
     * Starts the battle with this enemy's troop: the enemies (images loaded) on the left facing
     * right, the party on the right facing left.
     */
    public void p() {
        N = false;
        mapX = K.l;
        mapY = K.m;
        mapFacing = K.Q;
        byte[] troop = troops[this.X[10]];
        J[1] = troop.length;
        for (int member = 0; member < troop.length; member++) {
            Character enemy = Character.take(templates[troop[member]]);
            enemy.side = 1;
            enemy.a(Camera.b + 40, Camera.c + 90 + member * 44, false);
            I[1][member] = enemy;
        }
        for (int member = 0; member < J[0]; member++) {
            Character character = I[0][member];
            character.a(Camera.b + Screen.b - 40, Camera.c + 80 + member * 44, true);
            character.e(character.X[8] > 0 ? 0 : 6);
        }
        GameCanvas.startBattle(true, 0);
        GameCanvas.playSound(1, -1);
    }

    /**
     * Saves the stage, level, leader's spot, quest, gold, inventory and party stats in record of
     * store.
     */
    public static void a(String store, int record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(bytes);
            dataOutputStream.writeByte(SAVE_VERSION);
            dataOutputStream.writeByte(GameCanvas.stageIndex);
            dataOutputStream.writeByte(GameCanvas.currentLevel);
            dataOutputStream.writeShort(K.l);
            dataOutputStream.writeShort(K.m);
            dataOutputStream.writeByte(quest);
            dataOutputStream.writeInt(ad);
            for (int item = 0; item < ac.length; item++) {
                dataOutputStream.writeShort(ac[item]);
            }
            for (int member = 0; member < J[0]; member++) {
                for (int stat = 0; stat < I[0][member].X.length; stat++) {
                    dataOutputStream.writeInt(I[0][member].X[stat]);
                }
            }
            Screen.a(store, true, record, bytes.toByteArray(), 0, bytes.size());
        }
        catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the save from record of store, or from data when given. Y takes the version, stage,
     * level and the leader's spot. False when there is no save or it has another version.
     */
    public static boolean a(String store, int record, int version, byte[] data) {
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
            if (dataInputStream.readByte() != version) {
                return false;
            }
            Y[0] = version;
            for (int index = 1; index < 5; index++) {
                Y[index] = index < 3 ? dataInputStream.readByte() : dataInputStream.readShort();
            }
            quest = dataInputStream.readByte();
            questShown = quest;
            ad = dataInputStream.readInt();
            for (int item = 0; item < ac.length; item++) {
                ac[item] = dataInputStream.readShort();
            }
            Character.d(-1, false);
            for (int member = 0; member < J[0]; member++) {
                for (int stat = 0; stat < I[0][member].X.length; stat++) {
                    I[0][member].X[stat] = dataInputStream.readInt();
                }
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }
}
