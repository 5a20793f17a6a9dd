/*
 * Runs the game screen of a MIDlet: processFrame draws one frame of the state in sceneState and
 * handles its input, and changeState runs each state's setup before switching. Static fields hold
 * the resources, menu, popup, cutscene and battle data that every state shares. init reads the
 * configuration, text, area and sound resources, and loadStep loads a level's images and map while
 * state 5 draws the bar. Before any of that, the MIDlet constructor decrypts an embedded payload
 * with RC4 under a key derived with SHA-1, checks its SHA-1 tag and shows the splash image it
 * holds. The splash thread counts 32 frames, then sets startCount, which openResource and paint
 * test, and hands over through shutdown; battles, rewards and cutscenes run as sub-states inside
 * state 7.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas implements Runnable {
    /**
     * Five rows of touch-zone data in groups of six shorts (row lengths 12, 18, 12, 6 and 12).
     * init hands the whole table to Screen.setTouchZones, and changeState and startCutscene pick
     * one row as Screen.touchZones: row 0 for the dialog states, 1 for the title, 2 for the menus
     * and text screens, 3 for the field and 4 while a cutscene runs.
     */
    private static short[][] softKeys = new short[][]{{514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390}, {12850, -80, -50, -35, 0, 16386, 12850, 35, -50, 80, 0, 16387, 12850, -35, -50, 35, 0, 16388}, {514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0, 16390}, {514, 0, -30, 30, 0, 16389}, {4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388}};
    static int imageCount;
    /**
     * Indexed by image number. loadImage fills entries lazily from /res/i<n>.png, and unloadImage
     * or state 2 of processFrame sets them back to null so they can be collected.
     */
    static Image[] images;
    /**
     * Bit table read in init with imageCount rows of stride bits each; loadStep tests bit image *
     * stride + level.
     */
    static int[] levelImages;
    private static int areaCount;
    /**
     * Sprite definitions read from /res/a. The fonts, panel, portraits and effect sprite all point
     * into this array.
     */
    static Sprite[] areas;
    /**
     * All game strings from /res/t, addressed by fixed indices: 6 and 7 for the sound suffix, 22
     * and 23 for dialog labels, and 509 onward for quests and stage text.
     */
    static String[] texts;
    /**
     * Scratch space for loadTexts. Each text entry must have at most 512 characters, or the copy
     * loop runs past the end of the buffer.
     */
    private static char[] charBuffer;
    /**
     * Number of levels. It is the width of a levelImages row, the level-select limit set for state
     * 6, and the bound that decides whether an exit target in state 7 names a level.
     */
    static int stride;
    /**
     * Stays -1 until a level is loaded. loadStep sets it once the level file has been read, and
     * state 6 and selectStage set it before loading.
     */
    static int currentLevel;
    /**
     * Highest level reached. State 11 passes it to Screen.writeRecord only when it grows.
     */
    private static int bestLevel;
    /**
     * One Window from Window's pools. It serves first as the opening animation in states 0 to 2,
     * then, from the first title screen on, as the source of panel and as the battle target
     * marker.
     */
    private static Window currentScene;
    /**
     * Area of the scene taken in changeState. Nearly every frame, label, bar and cursor in this
     * class is drawn from it.
     */
    private static Sprite panel;
    private static Sprite heroPortrait;
    private static Sprite npcPortrait;
    /**
     * Area of Window definition 30. Its image is loaded in changeState; other classes read the
     * field.
     */
    static Sprite effectSprite;
    private static Image splashImage;
    private static Image titleImage;
    /**
     * Only byte 0 is written, holding bestLevel cast to a byte, and one byte is passed to
     * Screen.writeRecord.
     */
    private static byte[] saveBuffer;
    /**
     * Shared scratch rectangles reused by every drawing routine, so each caller must refill every
     * entry it reads. Entries 0 to 3 are used as x, y, width and height in fillRect calls; entries
     * 4 and 5 are passed to panel calls and read back.
     */
    private static int[] rect;
    private static int[] innerRect;
    private static BitmapFont[] fonts;
    /**
     * Text box shared by cutscenes and the full-screen dialogs. Whichever runs last sets its
     * bounds, so each one resets the box before showing text.
     */
    private static TextBox dialogBox;
    private static Menu menu;
    /**
     * Set by changeState for the dialog states so that drawDialog lays out dialogBox once, on the
     * first frame, instead of on every frame.
     */
    private static boolean dialogPending;
    private static int[] clipRect;
    /**
     * Hint line for the selected menu entry and its pixel width in Screen.font. measureHint
     * refreshes both, and drawMenu scrolls the text when it is wider than the bar.
     */
    private static String hintText;
    private static int hintWidth;
    /**
     * True while a popup is shown. processFrame draws it over the current screen and skips that
     * screen's own input until closePopup clears the flag.
     */
    static boolean popupOpen;
    private static String popupTitle;
    private static String[] popupLines;
    /**
     * True for the equipment and item popups, which draw their rows left aligned and show the
     * party member picker on rows of type 1 or 3.
     */
    private static boolean popupHasItems;
    /**
     * Action type for each popup row, copied from commandRows; the confirmed row's type becomes
     * lastAction.
     */
    private static byte[] popupTypes;
    /**
     * Value passed to openCommands: an itemTable base for item commands, or heroIndex for battle
     * commands. Item actions divide it by 9 to get the item id.
     */
    private static int popupBase;
    private static int popupCount;
    /**
     * Popup box. startCutscene also reuses it as the full-screen cutscene frame, with entry 5
     * holding the height of the dialog band.
     */
    private static int[] popupRect;
    /**
     * Highlighted popup row, or -1 for message popups, which only close.
     */
    private static int popupSelection;
    /**
     * Party member shown between the arrows on rows of type 1 or 3. The equip and use actions
     * apply to this member.
     */
    private static int cursorIndex;
    /**
     * Action type of the last confirmed popup row. openPopup resets it to -1, battle state 1
     * switches on it once the popup has closed, and battle states 2 and 4 and state 17 read it
     * again later.
     */
    private static int lastAction;
    private static boolean cutsceneActive;
    /**
     * Row of Character.ae being played, and the index of the current triple within it;
     * cutsceneStep moves in steps of 3.
     */
    private static int cutsceneIndex;
    private static int cutsceneStep;
    /**
     * True when the current triple's flags have bit 1024 clear. The portrait is then drawn
     * unmirrored at the left edge; otherwise it is drawn mirrored at Screen.b.
     */
    private static boolean cutsceneFlip;
    /**
     * Set by startBattle. While it is true, state 7 runs the battle machine and draws the party
     * strip.
     */
    static boolean battleActive;
    /**
     * Party member or reward index during the reward phase; startBattle resets it to 0.
     */
    private static int battleCounter;
    /**
     * Battle machine state, 0 to 8, run inside state 7 of processFrame.
     */
    private static int battleState;
    /**
     * Reused by several battle states: the itemTable base of the chosen skill or item (0 for a
     * plain attack), the frame counter of the reward screens, and the frame counter while fleeing.
     */
    static int battleStep;
    /**
     * Chooses which side target selection and whole-side actions walk: side 1 when true, side 0
     * when false.
     */
    static boolean targetEnemies;
    /**
     * Index and Character of the chosen target during target selection. In the reward phase,
     * actorIndex counts the phases instead.
     */
    private static int actorIndex;
    private static Character actor;
    /**
     * Row of stageTable in play. selectStage sets it, and state 7 advances it when an exit names
     * neither a level nor -2.
     */
    static int stageIndex;
    /**
     * Mode last passed to selectStage: -3 starts a new game, -2 loads, and -1 enters the stage at
     * stageIndex. A failed load turns into -1.
     */
    static int stageMode;
    static final short[][] stageTable;
    private static boolean soundEnabled;
    /**
     * One Player slot per sound; only the one at currentSound is kept open. soundData keeps the
     * raw bytes read once in loadSounds, and a new Player is built from them each time a different
     * sound starts.
     */
    private static Player[] players;
    private static byte[][] soundData;
    private static int currentSound;
    static int sceneState;
    /**
     * Counts frames since the state began, wherever changeState resets it. drawMenu's hint scroll
     * and the story screen's auto-scroll use it, and state 5 overwrites it with loadStep progress.
     */
    private static int frameTick;
    /**
     * State that opened a help, about or story screen. changeState records it so that states 9 and
     * 10 can return to it.
     */
    private static int returnState;
    /**
     * Page of the menu screens: 0 to 3 for the main menu, 4 and 5 for the shop, 6 and 7 for the
     * battle lists. During the enemy turn in battle it holds the index of the acting enemy
     * instead.
     */
    private static int menuIndex;
    /**
     * menuDirty makes the next drawMenu rebuild the list through layoutMenu; menuForce makes that
     * rebuild select entry 0 instead of keeping the old selection.
     */
    private static boolean menuDirty;
    private static boolean menuForce;
    /**
     * Party member whose turn it is in battle, or whose stats and equipment the menu shows.
     */
    private static int heroIndex;
    /**
     * Highlighted option of the title, the system page and the level select. updateSelection moves
     * it between 0 and selectionLimit by way of MathUtil.wrap.
     */
    private static int selectedItem;
    private static int selectionLimit;
    /**
     * Pairs that init passes, each with its index, to Screen.mapKey.
     */
    private static int[][] keyMap;
    /**
     * Byte count of each sound in /res/snd, in file order. There must be an entry for every sound
     * the file declares.
     */
    private static int[] soundSizes;
    /**
     * Sound index per level, used by playLevelMusic. A level at or past the end of the table
     * leaves the music unchanged.
     */
    private static byte[] levelMusic;
    /**
     * Index lists handed to panel drawing calls: row 0 for menu frames, 1 for the load bar, 2 for
     * popups and the battle strip, and 5 for the two bars of each member. Rows 6 to 13 are empty.
     */
    static final int[][] layouts;
    /**
     * Tab and page titles, indexed by the drawMenu page number 0 to 9.
     */
    private static String[] mMenuTitles;
    /**
     * One row per popup type, as pairs of text index and action type. Row 0 carries type 2, row 1
     * type 1, row 2 type 3, row 3 type 4, row 4 type 5, and row 5 the battle types; drawPopup
     * applies these types. Pairs with type 0 close the popup with no effect. The popup arrays hold
     * at most 8 pairs.
     */
    private static short[][] commandRows;
    /**
     * Row 0 holds the prefix that describeStats writes before each of the first four item values.
     */
    private static String[][] mBracketTexts;
    /**
     * -1 while no wipe runs; otherwise the wipe front in pixels, growing by wipeSpeed each frame
     * of state 7.
     */
    static int wipePosition;
    private static int wipeSpeed;
    /**
     * Number of paint calls that have decoded a verifyStrings entry, capped at 20.
     */
    private int paintCount = 0;
    /**
     * Twenty check strings. initSplash fills them with decimal numbers taken from the decrypted
     * payload, paint passes each one once through decodeString, and the checkHash methods hash
     * them.
     */
    private static String[] verifyStrings;
    /**
     * Embedded payload for decryptResource. initSplash replaces it with the decrypted body and
     * then sets it to null.
     */
    private static byte[] mEncryptedData;
    /**
     * Splash timing: run adds frameDelay to elapsedTime for each shown frame and stops at
     * runLimit, so the splash lasts 2048 / 64 = 32 frames of at least 64 ms each.
     */
    private int frameDelay;
    private long runLimit;
    /**
     * Static splash clock. It grows in steps of 64, so after run ends it holds exactly 2048, and
     * the checkHash methods subtract it.
     */
    private static long elapsedTime;
    private static MIDlet midlet;
    private Image mSplashImage;
    /**
     * First byte a payload must carry for decryptResource to accept it.
     */
    private byte mArchiveType = 2;
    /**
     * RC4 permutation and its two indices. rc4Crypt continues the keystream from the saved
     * indices, so data must be processed in order after a single rc4Init.
     */
    private final byte[] rc4Box = new byte[256];
    private int rc4I;
    private int rc4J;
    /**
     * SHA-1 chaining values, then the count of hashed bits (byteCount counts bits despite its
     * name), the partial block, its fill level and the message schedule.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    private long byteCount;
    private int bufferLength;
    private byte[] block;
    private int[] words;
    /**
     * Stays 0 until the splash thread ends. openResource, currentTime, currentDisplayable and
     * paint behave differently until it reaches 1.
     */
    private static int startCount;
    /**
     * Constants that the checkHash methods compare against; checkSeed14, 15 and 16 are the ones
     * read in this class.
     */
    private static int checkSeed0 = -779149751;
    private static long checkSeed1 = -118880052;
    private static int checkSeed2 = -779149751;
    private static long checkSeed3 = 1760009450;
    private static int checkSeed4 = -1480140048;
    private static long checkSeed5 = -1814324598;
    private static int checkSeed6 = -1340881207;
    private static long checkSeed7 = 1788025160;
    private static int checkSeed8 = -1938690742;
    private static long checkSeed9 = -270746416;
    private static int checkSeed10 = 19526;
    private static long checkSeed11 = 466737406;
    private static int checkSeed12 = 299178279;
    private static long checkSeed13 = 19526;
    private static int checkSeed14 = 1319798952;
    private static long checkSeed15 = 1760009450;
    private static int checkSeed16 = 285017570;
    private static long checkSeed17 = 815846602;
    private static int checkSeed18 = -779149751;
    private static long checkSeed19 = 299178279;

    static {
        // Rows 1, 2 and 5 of layouts are read at fixed positions, such as layouts[1][3] and
        // layouts[5][1], so those rows must keep at least that many entries.
        layouts = new int[][]{{7, 8, 9, 11, 13, 12, 10, 14, -1}, {41, 42, 43, 44}, {23, 25, 24, 29, 26, 30, 27, 28, 34}, {15, 17, 16, 19, 18, 20, 21, 22, 34}, {50, 49, 51, 6}, {31, 32}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
        // Filled in initSplash from the first 80 bytes of the decrypted payload, four bytes per
        // entry.
        verifyStrings = new String[20];
        mEncryptedData = new byte[]{
                2, -79, 85, 35, 46, -19, 44, 86, -40, -98,
                9, -101, -93, 79, 31, -7, 33, -39, -90, -33,
                -120, -127, 79, 43, 70, 112, 104, -13, 28, -8,
                -127, -11, 46, 101, -104, 43, 18, 12, 88, 119,
                -127, 73, 37, -79, 15, 124, 8, 82, -60, 73,
                123, -99, 81, 124, -118, 71, -16, -34, 30, -42,
                38, 87, -115, 46, -7, 48, 46, -70, 82, 12,
                -92, -12, -66, -2, -125, -115, -45, -75, -114, -48,
                28, 6, 122, 83, 21, -20, -126, 39, -22, 4,
                -44, 108, -60, 31, 39, 38, 96, -76, 10, 87,
                -46, -11, 124, -24, 99, 125, 116, -86, -73, 124,
                81, -63, -22, -111, -123, -12, 44, 84, 1, 18,
                97, 9, 87, -85, 114, -87, -87, -65, -2, -70,
                -24, 98, -110, -13, 64, 106, 52, 26, -17, 90,
                89, -56, 106, -26, -88, 66, 91, -75, 54, 122,
                107, -11, 0, 87, 38, 69, 103, -106, -71, -70,
                -68, -103, 26, 78, 104, 71, 27, 97, 116, -103,
                -71, -98, 58, -56, -13, -112, 67, 105, -64, 117,
                -125, 21, 96, -80, 50, 72, 75, -95, 28, -102,
                27, 99, -53, 7, -48, -114, -60, -56, -117, -60,
                25, 58, 27, 78, 104, 97, -128, 58, -38, -122,
                -6, -83, 14, -46, 97, -30, -78, -77, 73, 18,
                45, -117, -67, 33, -17, -107, -78, -19, 95, -12,
                20, 16, 52, 14, 53, -111, 78, 105, 9, 88,
                24, -38, -35, 119, -93, -101, 111, -36, -103, -3,
                24, -10, -34, -111, 124, -127, 56, -125, -25, 34,
                18, 39, 8, 62, 81, -77, 30, -114, 79, 19,
                -91, 19, -120, -54, 112, 91, 116, -126, -76, -114,
                43, 53, 125, 2, -16, -50, 98, -66, 8, 59,
                105, -38, -105, 82, 112, 91, 125, -100, 100, 100,
                -62, -13, 106, 84, -60, 31, -64, 15, -22, 91,
                -61, 71, 18, 125, 105, -98, -68, -38, 25, -107,
                63, 96, -91, -28, -58, -44, -31, -122, 96, 43,
                -24, 15, -56, -77, 72, 50, -108, 105, 28, -116,
                24, -72, 34, -10, -35, 124, 103, 123, -16, 23,
                -41, -90, -77, 52, 101, -67, 51, 41, -87, 11,
                17, 78, 23, -125, -94, 9, -43, 96, -93, 49,
                124, 62, -56, -115, 16, -70, 95, -127, 115, 78,
                -120, -82, 19, 95, -48, 39, -8, -13, 44, 88,
                -50, 17, 15, -84, -108, -42, 89, 37, -49, -64,
                1, 112, -1, 93, 63, 63, 22, -19, -118, 52,
                5, 72, -27, 32, -109, 77, -114, -78, 102, -21,
                56, 21, -119, -59, -100, 36, 87, -51, -79, -51,
                59, 5, -66, 0, 44, -66, -60, 88, 65, -74,
                -105, -76, -97, 32, 126, -101, -104, 95, 97, 14,
                -33, 116, -89, 60, -56, 90, 29, 123, 2, 1,
                116, 12, 105, 1, -14, 32, 72, 26, 59, -65,
                64, 84, 90, -39, -105, 104, 51, -123, -15, 49,
                86, -2, -58, -74, -35, -2, -124, -81, -91, 81,
                -80, 107, -43, 9, 114, 85, -55, -45, -24, -67,
                12, -25, -99, -46, 113, 74, -102, 35, 117, 85,
                -3, -92, -90, 66, -13, 57, -1, 61, 22, -48,
                82, -82, -85, -109, -82, 71, -122, -18, -125, -89,
                30, -84, 73, -8, -16, 63, -81, 20, -99, -60,
                100, -37, 30, -128, -123, -78, -7, 109, 115, 108,
                94, 125, -45, 66, -23, -111, 12, 17, -51, 3,
                31, -66, 49, -87, 88, 68, 123, -35, 86, 13,
                29, 86, 2, -58, 28, -50, 109, 105, -116, 118,
                7, 67, 119, -120, 60, 25, -28, -3, 105, 44,
                -116, -67, -23, -58, -19, -1, 119, -20, 37, 36,
                -91, 62, 30, 7, -47, -23, -37, 109, -95, 34,
                25, 12, 108, -11, -90, 38, 110, 100, 13, -53,
                -32, -56, -9, -12, 20, 61, -61, 50, 15, -82,
                -35, -89, 33, -127, 106, 105, 66, -110, 38, 43,
                -112, -89, 89, 56, -10, 63, -97, -113, -85, 31,
                94, -115, -2, 84, -107, 117, -61, 31, 4, -16,
                82, 83, 8, 56, 26, -76, -96, 125, -61, -4,
                16, 119, 45, -90, -97, 34, 84, 78, -127, 50,
                -98, -26, -102, -121, -48, 18, 111, -115, 32, 68,
                61, 126, 112, 69, 74, 120, 32, -45, -12, 59,
                -76, -79, -48, -50, 69, 70, -84, -2, -87, 73,
                49, -38, -119, -58, 93, 43, -61, 30, 56, -64,
                48, 119, 36, 71, -128, 49, 104, -70, 73, -18,
                -20, 36, 75, 103, 78, 19, -126, 107, -70, 65,
                65, -114, 78, 120, 100, -13, -30, -2, -128, 62,
                -111, -12, -10, 122, 9, -55, 117, -74, -19, -52,
                51, -102, 45, 96, 23, -14, -108, 111, 99, -16,
                5, 84, -86, -58, -15, -83, -7, 106, 66, 84,
                -9, 82, 22, 84, -107, 99, 117, 109, -37, -19,
                -42, 37, 122, 97, -121, 24, -85, -77, 56, 67,
                -18, -89, 11, 1, 71, 127, 90, 0, 26, 19,
                -67, 31, 91, 38, 58, -36, 85, -40, 87, -52,
                32, -26, -43, -65, -90, -39, -49, 85, -63, 31,
                -67, 108, -85, -128, 88, -115, -12, -53, -100, 6,
                16, 114, -71, 115, 118, -5, -114, 39, 57, -15,
                -36, -125, -19, -122, -74, -89, 126, 56, -53, 60,
                -47, -79, -27, 66, -20, 22, -29, 71, 12, 96,
                93, 32, 73, -19, -15, 62, -57, -41, -111, -90,
                -66, -52, 127, 23, 35, 27, -9, -48, 44, -27,
                82, 13, -4, -62, 32, 103, -71, 29, 5, -76,
                -75, -48, 73, -37, 36, -36, 32, 28, 20, 9,
                43, -9, -108, 106, 65, 56, 81, 81, 41, 112,
                -107, 97, 16, -111, 24, -52, -23, -109, -60, -98,
                92, 105, 43, 53, 123, 73, 57, -127, 49, 77,
                62, -119, -10, 78, -37, -91, 33, -104, -38, -110,
                39, 63, -125, 32, 109, 33, 48, 86, -86, 28,
                111, 30, -53, 82, -36, -91, -121, -39, 81, -39,
                -6, 121, 64, -91, -52, 114, 60, 89, 78, -6,
                1, -75, 16, -35, -13, 53, 104, 19, 114, 127,
                -119, 121, 78, -106, -22, 63, -120, 125, -68, -128,
                -17, 49, 58, -123, -86, 119, 109, 107, -113, -50,
                100, -78, 32, 123, -20, 71, -62, 66, 40, -45,
                21, 44, -44, 126, 101, -9, -63, 29, -48, 31,
                -69, 63, 89, -121, 36, 62, -29, -15, -81, -94,
                -84, -89, 48, -49, 23, -21, -95, -96, 82, 37,
                30, -62, 107, -84, -119, 75, 119, 12, -40, 75,
                119, -32, 63, -120, 102, -3, 54, 64, -50, 47,
                77, -9, -62, -73, -75, 120, -7, -68, 4, 18,
                -57, 31, -125};
        startCount = 0;
        charBuffer = new char[512];
        currentLevel = -1;
        saveBuffer = new byte[4];
        rect = new int[6];
        innerRect = new int[6];
        clipRect = new int[4];
        popupLines = new String[8];
        popupTypes = new byte[8];
        popupRect = new int[6];
        // Each row is one stage, and selectStage reads column 0 as its first level. With a single
        // row, stage 0 is also the last, so a plain exit from it returns to the title.
        stageTable = new short[][]{{0, 3, 2, 220, 260}};
        keyMap = new int[][]{{50, 16384}, {56, 16385}, {52, 16386}, {54, 16387}, {53, 16388}};
        // loadSounds reads exactly these byte counts after the header, so their sum must match the
        // sound data in the file.
        soundSizes = new int[]{14205, 6254, 3301, 5592, 738};
        // Eleven entries, so levels 0 to 10 each have a sound. Values 2 to 4 all fall inside
        // playSound's MIDI range of 0 to 4.
        levelMusic = new byte[]{2, 2, 3, 2, 3, 3, 3, 4, 4, 4, 4};
        mMenuTitles = new String[]{"\u72b6\u6001", "\u7269\u54c1", "\u4efb\u52a1", "\u7cfb\u7edf", "\u4e70\u5165", "\u5356\u51fa", "\u6280\u80fd", "\u4f7f\u7528", "\u5e2e\u52a9", "\u5173\u4e8e"};
        // Row 5 holds six pairs. Their action types 6 to 10 are the battle commands handled in
        // battle state 1, and the pair with text 21 has type 0.
        commandRows = new short[][]{{145, 2, 21, 0}, {146, 1, 21, 0}, {147, 3, 21, 0}, {148, 4, 21, 0}, {149, 5, 21, 0}, {150, 6, 151, 7, 152, 8, 153, 9, 154, 10, 21, 0}};
        mBracketTexts = new String[][]{{"[ ", "] ", "{ ", "} "}, {"\u6b66\u5668", "\u76d4\u7532", "\u5750\u9a91"}};
        wipePosition = -1;
    }

    /**
     * Builds a canvas without running initSplash or registering with Display, so midlet stays as
     * an earlier construction left it.
     */
    public GameCanvas() {
    }

    /**
     * Sets up input, the camera and the actor pool, then reads /res/cfg and the text, area and
     * sound files. openResource returns null until startCount reaches 1, so init must run after
     * the splash; any failure is printed and leaves the remaining resources unloaded.
     */
    public final void init() {
        Screen.setTouchZones(softKeys);
        Camera.setViewport(Screen.b, Screen.c);
        Window.makePools(40, 10);
        int index = 0;
        // Fills all 40 actor slots that Window.makePools reserved.
        while (index < 40) {
            Window.setActor(index, new Character());
            ++index;
        }
        index = 0;
        while (index < keyMap.length) {
            Screen.mapKey(index, keyMap[index]);
            ++index;
        }
        try {
            DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), "/res/cfg"));
            // The counts and stride are read as signed bytes, so a value above 127 comes out
            // negative and the array allocation throws.
            GameCanvas.areas = new Sprite[areaCount = dataInputStream.readByte()];
            GameCanvas.images = new Image[imageCount = dataInputStream.readByte()];
            GameCanvas.stride = dataInputStream.readByte();
            // One row per image and one column per level: entry image * stride + level decides
            // whether loadStep loads that image for the level.
            GameCanvas.levelImages = MathUtil.readBits(dataInputStream, imageCount * GameCanvas.stride);
            // The reads below must stay in the file's order: definitions, then solid tiles, then
            // fonts.
            Window.readDefinitions(dataInputStream);
            MathUtil.readSolidTiles(dataInputStream);
            // Fonts are read against the areas array, which is still empty at this point.
            // loadAreas fills it just below, and the fonts are bound afterwards.
            GameCanvas.loadFonts(dataInputStream);
            dataInputStream.close();
            this.loadTexts();
            this.loadAreas();
            this.loadSounds();
            index = 0;
            // Binding waits until areas is filled. Each font takes the area named by its first
            // area index and loads that area's image.
            while (index < GameCanvas.fonts.length) {
                GameCanvas.fonts[index].bind(GameCanvas.areas[GameCanvas.fonts[index].areaIndices[0]]);
                GameCanvas.loadImage(GameCanvas.fonts[index].area.image);
                ++index;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Format: an unsigned 16-bit count, then, for each text, an unsigned 16-bit length followed by
     * that many chars read with readChar.
     */
    private void loadTexts() throws IOException {
        DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), "/res/t"));
        GameCanvas.texts = new String[dataInputStream.readShort() & 65535];
        int index = 0;
        while (index < GameCanvas.texts.length) {
            int length = dataInputStream.readShort() & 65535;
            int charIndex = 0;
            while (charIndex < length) {
                GameCanvas.charBuffer[charIndex] = dataInputStream.readChar();
                ++charIndex;
            }
            GameCanvas.texts[index] = new String(GameCanvas.charBuffer, 0, length);
            ++index;
        }
        dataInputStream.close();
    }

    /**
     * Reads exactly areaCount sprites in file order into the array that init already sized.
     */
    private void loadAreas() throws IOException {
        DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), "/res/a"));
        int index = 0;
        while (index < areaCount) {
            GameCanvas.areas[index] = new Sprite();
            GameCanvas.areas[index].read(dataInputStream);
            ++index;
        }
        dataInputStream.close();
    }

    /**
     * An unsigned byte gives the font count; with a count of 0, fonts is left unassigned.
     */
    private static void loadFonts(DataInputStream dataInputStream) throws IOException {
        int count = dataInputStream.readByte() & 255;
        if (count > 0) {
            GameCanvas.fonts = new BitmapFont[count];
            int index = 0;
            while (index < count) {
                GameCanvas.fonts[index] = BitmapFont.read(dataInputStream, GameCanvas.areas);
                ++index;
            }
        }
    }

    /**
     * Image 0 is never loaded. Index 25 always ends up as the same object as image 2, whatever
     * file was loaded for it, and stays null if image 2 is not loaded yet.
     */
    public static void loadImage(int index) {
        if (images[index] == null && index != 0) {
            images[index] = Screen.a("/res/i" + index + ".png");
        }
        if (index == 25) {
            images[25] = images[2];
        }
    }

    public static void unloadImage(int index) {
        images[index] = null;
    }

    /**
     * Advances level loading by one step and returns the last step it covered; the -1 driver adds
     * 1 to get the next. Step 0 calls Character.s() and jumps to 9. Steps 10 to 9 + imageCount
     * load each image whose bit is set for the level. The first step past that reads /res/l<level>
     * and returns 100. Example: with imageCount 30 it runs step 0, steps 10 to 39, then step 40
     * reads the level.
     */
    private static int loadStep(int level, int step) {
        try {
            if (step == -1) {
                // Runs every loading step in one go.
                int current = 0;
                while (current <= 100) {
                    current = GameCanvas.loadStep(level, current);
                    ++current;
                }
                return 100;
            }
            if (step == 0) {
                Character.s();
                return 9;
            }
            if (step >= 10 && step < 10 + imageCount) {
                int image = step - 10;
                if (MathUtil.testBit(levelImages, image * stride + level)) {
                    GameCanvas.loadImage(image);
                }
                return step;
            }
            // Steps 1 to 9 pass through unchanged.
            if (step < 10 + imageCount) {
                return step;
            }
            // The level file is loaded through the String class; the path is absolute.
            DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource("".getClass(), "/res/l" + level));
            Camera.readLevel(dataInputStream);
            dataInputStream.close();
            currentLevel = level;
            return 100;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Runs one frame of the current state: draws it, reads its input and may call changeState. The
     * rest of the current case still runs after that call. Always returns true.
     */
    public final boolean processFrame(Graphics graphics) {
        ++frameTick;
        switch (sceneState) {
            case 0: {
                (GameCanvas.currentScene = Window.takeScene(0, 0, 0, 0)).moveTo(Screen.centerX, Screen.centerY);
                sceneState = 1;
                break;
            }
            case 1: {
                Screen.c(16777215);
                currentScene.draw(graphics, 0, 0);
                if (currentScene.done) {
                    currentScene.play(1, 15);
                    currentScene.moveTo(Screen.centerX, Screen.centerY);
                    sceneState = 2;
                }
                break;
            }
            case 2: {
                Screen.c(16777215);
                currentScene.draw(graphics, 0, 0);
                if (currentScene.done) {
                    // Drops the animation's image and returns the Window to its pool, so the next
                    // changeState(4) builds the panel scene.
                    images[currentScene.area.image] = null;
                    currentScene.setFree(true);
                    currentScene = null;
                    System.gc();
                    GameCanvas.changeState(15, 0);
                }
                break;
            }
            // Title screen with six options in selectedItem: a new game through selectStage(-3),
            // loading through selectStage(-2), the sound toggle, and states 9, 10 and 13.
            case 4: {
                GameCanvas.updateSelection(3);
                Screen.c(0);
                graphics.drawImage(splashImage, Screen.centerX, 0, 17);
                String label = texts[0 + selectedItem];
                if (selectedItem == 2) {
                    label = label + (soundEnabled ? texts[6] : texts[7]);
                }
                // The label's top sits 40 pixels above Screen.c when Screen.c exceeds 220,
                // otherwise 30; with Screen.c 320 it is drawn at 280.
                fonts[0].a(label, graphics, Screen.centerX, Screen.c - (Screen.c > 220 ? 40 : 30), 17);
                if (Screen.b(32772)) {
                    switch (GameCanvas.selectedItem) {
                        case 0: {
                            GameCanvas.selectStage(-3);
                            break;
                        }
                        case 1: {
                            GameCanvas.selectStage(-2);
                            break;
                        }
                        case 2: {
                            // The assignment toggles soundEnabled inside the test. Turning sound
                            // on starts sound 0; turning it off stops the current sound.
                            if (soundEnabled = !soundEnabled) {
                                GameCanvas.playSound(0, -1);
                                break;
                            }
                            GameCanvas.stopSound();
                            break;
                        }
                        case 3: {
                            GameCanvas.changeState(9, 0);
                            break;
                        }
                        case 4: {
                            GameCanvas.changeState(10, 0);
                            break;
                        }
                        case 5: {
                            GameCanvas.changeState(13, 0);
                            break;
                        }
                    }
                }
                break;
            }
            case 5: {
                // loadStep(-1) always returns 100, so the whole level loads in this frame and
                // the bar is drawn full at once. Example: Screen.b 240 gives rect[2] = 270 * 100 /
                // 100 = 270.
                GameCanvas.frameTick = GameCanvas.loadStep(currentLevel, -1);
                Screen.c(0);
                GameCanvas.rect[0] = 0;
                GameCanvas.rect[1] = Screen.centerY;
                GameCanvas.rect[2] = Screen.b;
                GameCanvas.rect[3] = 100;
                GameCanvas.rect[4] = 120;
                GameCanvas.rect[5] = 0;
                GameCanvas.panel.drawBar(graphics, GameCanvas.rect, layouts[1], 0, 17, null, GameCanvas.rect, false, true);
                // The bar fill sits inside the frame: 9 pixels lower, 15 pixels wider on each
                // side, then scaled by frameTick out of 100.
                GameCanvas.rect[1] += 9;
                GameCanvas.rect[0] -= 15;
                GameCanvas.rect[2] += 30;
                GameCanvas.rect[2] = GameCanvas.rect[2] * GameCanvas.frameTick / 100;
                GameCanvas.panel.tile(graphics, layouts[1][3], GameCanvas.rect, true, false, true);
                if (GameCanvas.frameTick == 100) {
                    // Character.enemyMetIndex is set to -1 before Camera.startLevel runs, so the
                    // new level starts with that value.
                    Character.enemyMetIndex = -1;
                    Camera.startLevel();
                    GameCanvas.changeState(7, 0);
                }
                break;
            }
            // Level select. The highlighted level becomes currentLevel, and changeState turns the
            // requested 14 into the loading state 5.
            case 6: {
                if (Screen.b(32772) || Screen.b(16390)) {
                    currentLevel = selectedItem;
                    GameCanvas.changeState(14, 0);
                    break;
                }
                if (!Screen.b(16389)) break;
                GameCanvas.changeState(4, 0);
                break;
            }
            // Field screen. The draw order sets the layers: map, cutscene, battle with its party
            // strip, popup, and the wipe on top. Exits and interaction are handled last.
            case 7: {
                if (wipePosition >= 0) {
                    Screen.a();
                }
                Camera.draw(graphics);
                if (cutsceneActive) {
                    // The cutscene frame covers the screen, with the dialog band of height
                    // popupRect[5] along the bottom; the skip label sits at the bottom right
                    // (anchor 40).
                    panel.a(graphics, popupRect, layouts[2], 36, null, innerRect, -1);
                    graphics.setColor(16773570);
                    dialogBox.a(graphics);
                    Screen.a(graphics);
                    GameCanvas.drawLabel("\u8df3\u8fc7", graphics, innerRect, 40);
                    // Each cutscene step is a triple of flags, portrait frame and text index. A
                    // negative flag hides the portrait; bit 0 picks heroPortrait when clear and
                    // npcPortrait when set.
                    if (Character.ae[cutsceneIndex][cutsceneStep] >= 0) {
                        Sprite portrait = (Character.ae[cutsceneIndex][cutsceneStep] & 1) == 0 ? heroPortrait : npcPortrait;
                        if (cutsceneFlip) {
                            portrait.draw(graphics, Character.ae[cutsceneIndex][cutsceneStep + 1], 0, popupRect[3] - popupRect[5], false);
                        } else {
                            portrait.draw(graphics, Character.ae[cutsceneIndex][cutsceneStep + 1], Screen.b, popupRect[3] - popupRect[5], true);
                        }
                    }
                    // The marker is drawn while dialogBox.b() is false or while later triples
                    // remain, so it is absent only on the last triple once dialogBox.b() holds.
                    if (!dialogBox.b() || cutsceneStep < Character.ae[cutsceneIndex].length - 3) {
                        panel.draw(graphics, 45, Screen.centerX, Screen.c - 10, false);
                    }
                    if (Screen.b(32769) || Screen.b(32772)) {
                        if (dialogBox.b()) {
                            // When dialogBox.b() holds, the press moves to the next triple or, on
                            // the last one at length - 3, ends the cutscene.
                            if (cutsceneStep == Character.ae[cutsceneIndex].length - 3) {
                                GameCanvas.endCutscene();
                            } else {
                                cutsceneStep += 3;
                                dialogBox.a();
                                // Rebuilds the box for the new text with the same two-line page
                                // that startCutscene uses.
                                dialogBox.pageSize = dialogBox.lineHeight << 1;
                                dialogBox.m = false;
                                dialogBox.a(texts[Character.ae[cutsceneIndex][cutsceneStep + 2]]);
                                cutsceneFlip = (Character.ae[cutsceneIndex][cutsceneStep] & 1024) == 0;
                            }
                        } else {
                            // Scrolls the dialog text forward by one page.
                            dialogBox.scrollTo(dialogBox.scroll + dialogBox.pageSize);
                        }
                    }
                    if (Screen.b(16390)) {
                        GameCanvas.endCutscene();
                    }
                }
                if (battleActive) {
                    Character hero = Character.i(0, heroIndex);
                    // Battle states: 0 waits for a command, 1 acts on the closed popup, 2 picks a
                    // target, 3 starts the action, 4 shows its result, 5 and 6 run each enemy's
                    // turn, 7 shows rewards and 8 flees. Breaking to the label ends this frame's
                    // battle logic and skips the reset to 0 at the end of state 1.
                    battle: switch (battleState) {
                        case 0: {
                            // The command popup uses commandRows row 5, titled with the hero's name
                            // text.
                            if (!Screen.b(32772) && !Screen.b(63)) break;
                            // popupBase is heroIndex here; the battle action types never read it.
                            GameCanvas.openCommands(5, heroIndex, hero.f(6));
                            battleState = 1;
                            break;
                        }
                        case 1: {
                            if (!popupOpen) {
                                // Action types from commandRows row 5: 6 targets an enemy with a
                                // plain attack, 7 and 8 open the skill and item lists, 9 sets
                                // defending, 10 tries to flee, and 0 closes with nothing.
                                switch (lastAction) {
                                    case 0: {
                                        break;
                                    }
                                    case 6: {
                                        battleState = 2;
                                        targetEnemies = true;
                                        actorIndex = Character.b(1, false);
                                        actor = Character.i(1, actorIndex);
                                        break battle;
                                    }
                                    case 7:
                                    case 8: {
                                        GameCanvas.changeState(17, 0);
                                        // changeState(17) sets menuIndex to 4, so the page is
                                        // chosen after the call: 6 for the skill list and 7 for
                                        // the item list.
                                        menuIndex = lastAction == 7 ? 6 : 7;
                                        break;
                                    }
                                    case 9: {
                                        hero.defending = true;
                                        // Defending ends this member's turn. pickNextActor moves
                                        // on to the next member or to the enemy turn.
                                        hero = GameCanvas.pickNextActor(false);
                                        break battle;
                                    }
                                    case 10: {
                                        // Fleeing needs blocksFlight(0, 1) of the first enemy and
                                        // Character.hasFallen(0) both to be false. Otherwise a
                                        // message shows and pickNextActor(true) starts the enemy
                                        // turn at once.
                                        if (!Character.i(1, 0).blocksFlight(0, 1) && !Character.hasFallen(0)) {
                                            battleStep = 0;
                                            battleState = 8;
                                            break battle;
                                        }
                                        GameCanvas.showMessage("\u9003\u8dd1\u5931\u8d25");
                                        hero = GameCanvas.pickNextActor(true);
                                        break battle;
                                    }
                                    default: {
                                        break battle;
                                    }
                                }
                                // Reached for types 0, 7 and 8, so the next command waits in state
                                // 0; after a list, state 17 moves on to state 2 directly.
                                battleState = 0;
                            }
                            break;
                        }
                        case 2: {
                            // Starting from 0, this returns a direction rather than a position:
                            // delta -1 or +1 handed to MathUtil.wrap with the range -2 to 2, or 0
                            // when nothing was pressed.
                            int direction = GameCanvas.selectWithInput(0, -2, 2, 3);
                            int side = targetEnemies ? 1 : 0;
                            if (direction != 0) {
                                actorIndex = Character.a(side, actorIndex, direction, false);
                                actor = Character.i(side, actorIndex);
                            } else {
                                int touched;
                                // A touch on the target already chosen confirms it; a touch on
                                // another member only moves the choice there.
                                if (Screen.a(63) && (touched = Character.memberAtPointer(side, false)) >= 0) {
                                    if (actorIndex == touched) {
                                        battleState = 3;
                                    } else {
                                        actorIndex = touched;
                                        actor = Character.i(side, actorIndex);
                                    }
                                }
                            }
                            // Screen.b(32772) or Screen.b(16389) confirms the target, and
                            // Screen.b(16390) goes back to waiting for a command.
                            if (!Screen.b(32772) && !Screen.b(16389)) {
                                if (Screen.b(16390)) {
                                    battleState = 0;
                                }
                                break;
                            }
                            battleState = 3;
                            break;
                        }
                        case 3: {
                            // battleStep is an itemTable base, id * 9. Offset 0 is applied with
                            // g(8, …), offset 1 with g(13, …), offset 6 is -2 for actions on a
                            // whole side, and offset 7 is a cost or price.
                            hero.target = actor;
                            switch (lastAction) {
                                case 6: {
                                    battleStep = 0;
                                    hero.S = 0;
                                    hero.startAction(3);
                                    break;
                                }
                                case 7: {
                                    // A skill first pays the offset-7 cost through g(13, …). A
                                    // negative offset-0 value starts it with startAction(2);
                                    // otherwise it falls through to the item path.
                                    hero.g(13, -Character.itemTable[battleStep + 7]);
                                    if (Character.itemTable[battleStep] < 0) {
                                        hero.S = Character.itemTable[battleStep];
                                        hero.startAction(2);
                                        break;
                                    }
                                }
                                // falls through: healing skills work like items
                                case 8: {
                                    if (lastAction == 8) {
                                        // Character.h gets the item id battleStep / 9 with -1.
                                        Character.h(battleStep / 9, -1);
                                    }
                                    hero.startAction(1);
                                    hero.floatTicks = 25;
                                    // A whole-side action applies to every member of the target
                                    // side whose f(8) is above 0; when the acting hero is one of
                                    // them, it does not get startAction(8).
                                    if (Character.itemTable[battleStep + 6] == -2) {
                                        int side = targetEnemies ? 1 : 0;
                                        for (int member = 0; member < Character.sideCounts[side]; member++) {
                                            Character target;
                                            if ((target = Character.sides[side][member]).f(8) > 0) {
                                                if (target != hero) {
                                                    target.startAction(8);
                                                }
                                                target.floatTicks = 25;
                                                target.S = Character.itemTable[battleStep];
                                                target.T = Character.itemTable[battleStep + 1];
                                                target.g(8, target.S);
                                                target.g(13, target.T);
                                            }
                                        }
                                    } else {
                                        if (actor != hero) {
                                            actor.startAction(8);
                                        }
                                        actor.floatTicks = 25;
                                        actor.S = Character.itemTable[battleStep];
                                        actor.T = Character.itemTable[battleStep + 1];
                                        actor.g(8, actor.S);
                                        actor.g(13, actor.T);
                                    }
                                    break;
                                }
                            }
                            battleState = 4;
                            break;
                        }
                        case 4: {
                            // Numbers float with the target's floatTicks for harmful actions and
                            // plain attacks, and with the hero's otherwise. drawDamageNumbers
                            // skips a count of zero or below.
                            if (Character.itemTable[battleStep + 6] == -2) {
                                int side = targetEnemies ? 1 : 0;
                                for (int member = 0; member < Character.sideCounts[side]; member++) {
                                    Character target;
                                    if ((target = Character.sides[side][member]).f(8) > 0) {
                                        GameCanvas.drawDamageNumbers(graphics, target, lastAction != 8 && Character.itemTable[battleStep] < 0 ? hero.target.floatTicks : hero.floatTicks);
                                    }
                                }
                            } else {
                                GameCanvas.drawDamageNumbers(graphics, hero.target, lastAction != 8 && (Character.itemTable[battleStep] < 0 || battleStep <= 0) ? hero.target.floatTicks : hero.floatTicks);
                            }
                            // Once hero.q() reports true, Character.j(1) decides between the
                            // reward phase and the next turn.
                            if (hero.q()) {
                                if (Character.j(1)) {
                                    // The reward phase starts at phase 0 with the experience popup
                                    // of party member 0.
                                    battleState = 7;
                                    actorIndex = 0;
                                    battleStep = 0;
                                    battleCounter = 0;
                                    Character.startSideAction(0, 7);
                                    Character.collectRewards();
                                    GameCanvas.showReward(battleCounter, 0);
                                    break;
                                }
                                hero = GameCanvas.pickNextActor(false);
                            }
                            break;
                        }
                        case 5: {
                            // Enemy turn: the enemy at menuIndex acts on a target chosen by
                            // Character.randomMember(0, false).
                            Character enemy;
                            (enemy = Character.i(1, menuIndex)).chooseMove();
                            enemy.startAction(3);
                            enemy.target = Character.randomMember(0, false);
                            battleState = 6;
                            break;
                        }
                        case 6: {
                            Character enemy = Character.i(1, menuIndex);
                            if (Character.itemTable[battleStep + 6] == -2) {
                                for (int member = 0; member < Character.sideCounts[0]; member++) {
                                    Character target;
                                    if ((target = Character.sides[0][member]).f(8) > 0) {
                                        GameCanvas.drawDamageNumbers(graphics, target, enemy.target.floatTicks);
                                    }
                                }
                            } else {
                                GameCanvas.drawDamageNumbers(graphics, enemy.target, enemy.target.floatTicks);
                            }
                            // If Character.j(0) holds, raiseExit(-2) is called, and the exit check
                            // below turns that into state 12.
                            if (enemy.q()) {
                                if (Character.j(0)) {
                                    Character.d(true);
                                    Camera.raiseExit(-2);
                                    break;
                                }
                                // When Character.a gives an index not above menuIndex, the enemy
                                // round is over and the party acts again from Character.b(0,
                                // false); otherwise the next enemy acts through state 5.
                                int nextEnemy = Character.a(1, menuIndex, 1, false);
                                if (menuIndex >= nextEnemy) {
                                    battleState = 0;
                                    heroIndex = Character.b(0, false);
                                    hero = Character.i(0, heroIndex);
                                    Character.l(0);
                                } else {
                                    menuIndex = nextEnemy;
                                    battleState = 5;
                                }
                                Character.m(0);
                                Character.m(1);
                            }
                            break;
                        }
                        case 7: {
                            // Reward screens advance after 30 frames or on confirm. actorIndex is
                            // the reward phase here (0 experience, 1 gold, 2 items, 3 close), and
                            // battleCounter is the member or rewards index.
                            boolean advance = false;
                            if (++battleStep > 30 || Screen.b(32772)) {
                                advance = true;
                                battleStep = 0;
                            }
                            // Example: two members, 50 gold and one item pair. Phase 0 runs twice,
                            // one popup per member, then phase 1 shows the gold, phase 2 the item,
                            // and phase 3 closes. Without gold, phase 0 jumps to phase 2 when
                            // items exist, or to phase 3 when none do.
                            switch (actorIndex) {
                                case 0: {
                                    if (advance) {
                                        int nextMember;
                                        if ((nextMember = Character.a(0, battleCounter, 1, true)) > battleCounter) {
                                            battleCounter = nextMember;
                                            GameCanvas.showReward(nextMember, 0);
                                            advance = false;
                                            break;
                                        }
                                        if (Character.rewards[1] > 0) {
                                            GameCanvas.showReward(battleCounter, 1);
                                            break;
                                        }
                                        if (Character.rewardsEnd > 0) {
                                            battleCounter = 2;
                                            GameCanvas.showReward(2, 2);
                                            // No gold: skip phase 1; the advance below moves on to the items.
                                            ++actorIndex;
                                            break;
                                        }
                                        actorIndex += 2;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (advance) {
                                        if (Character.rewardsEnd > 0) {
                                            battleCounter = 2;
                                            GameCanvas.showReward(2, 2);
                                            break;
                                        }
                                        ++actorIndex;
                                    }
                                    break;
                                }
                                case 2: {
                                    // Items are stored as (id, count) pairs in Character.rewards from
                                    // index 2 up to rewardsEnd. Each step moves two entries on.
                                    if (advance && (battleCounter += 2) < Character.rewardsEnd) {
                                        GameCanvas.showReward(battleCounter, 2);
                                        advance = false;
                                    }
                                    break;
                                }
                                case 3: {
                                    GameCanvas.closePopup();
                                    Character.d(true);
                                    break;
                                }
                            }
                            if (advance) {
                                ++actorIndex;
                            }
                            break;
                        }
                        case 8: {
                            // Runs for 16 frames after a successful flee, then calls
                            // Character.d(true).
                            Character.moveSide(0, 8, 0);
                            if (++battleStep > 15) {
                                Character.d(true);
                            }
                            break;
                        }
                    }
                    // The marker scene is drawn 60 pixels above the member it points at: the hero
                    // in states 0 and 1, the chosen target in state 2, or every living member of
                    // the target side for whole-side skills and items.
                    if (battleState < 3) {
                        if (battleState != 0 && battleState != 1) {
                            if (lastAction != 6 && Character.itemTable[battleStep + 6] == -2) {
                                int side = targetEnemies ? 1 : 0;
                                for (int member = 0; member < Character.sideCounts[side]; member++) {
                                    Character target;
                                    if ((target = Character.sides[side][member]).f(8) > 0) {
                                        currentScene.drawAt(graphics, target.x - Camera.viewX, target.y - Camera.viewY - 60);
                                    }
                                }
                                currentScene.advance();
                            } else {
                                currentScene.place(actor.x, actor.y, false);
                                currentScene.draw(graphics, -Camera.viewX, -Camera.viewY - 60);
                            }
                        } else {
                            currentScene.place(hero.x, hero.y, false);
                            currentScene.draw(graphics, -Camera.viewX, -Camera.viewY - 60);
                        }
                    }
                    // Party strip: a 64-pixel band at the bottom, split into slots of rect[2] / 3
                    // pixels, one slot per member.
                    GameCanvas.rect[0] = 0;
                    GameCanvas.rect[2] = Screen.b;
                    GameCanvas.rect[3] = 64;
                    GameCanvas.rect[1] = Screen.c - GameCanvas.rect[3];
                    GameCanvas.rect[4] = 0;
                    GameCanvas.rect[5] = 0;
                    panel.a(graphics, rect, layouts[2], 20, null, rect, -1);
                    int slotWidth = rect[2] / 3;
                    int slotRight = rect[0] + slotWidth;
                    rect[1] += 3;
                    rect[3] -= 6;
                    for (int member = 0; member < Character.sideCounts[0]; member++) {
                        Character partyMember = Character.sides[0][member];
                        rect[0] += 2;
                        graphics.setColor(1416634);
                        graphics.fillRect(rect[0], rect[1], slotWidth - 2, rect[3]);
                        graphics.setColor(729952);
                        graphics.fillRect(rect[0], rect[1] + 14, slotWidth - 2, rect[3] - 19);
                        // The member icon is drawn only when Screen.b is at least 208. rect[4], as
                        // that call leaves it, shifts the name and bars right, and it is reset to
                        // 0 for the next slot.
                        if (Screen.b >= 208) {
                            panel.a(graphics, partyMember.f(7), rect, 6, null);
                            rect[0] += rect[4];
                        }
                        fonts[1].a(texts[partyMember.f(6)], graphics, slotRight - 2, rect[1], 24);
                        int slotTop = rect[1];
                        innerRect[1] = rect[1] + 28;
                        innerRect[0] = rect[0] + 3;
                        innerRect[3] = 3;
                        int barWidth = slotRight - rect[0] - 8;
                        graphics.setColor(0);
                        graphics.fillRect(innerRect[0], innerRect[1], barWidth, innerRect[3]);
                        // Bar fills scale current over maximum: f(8) over f(9), then f(13) over
                        // f(14). Example: 30 of 120 with barWidth 60 fills 15 pixels. The maximum
                        // must not be 0.
                        innerRect[2] = partyMember.f(8) * barWidth / partyMember.f(9);
                        panel.tile(graphics, layouts[5][0], innerRect, true, false, true);
                        innerRect[1] += 12;
                        graphics.setColor(0);
                        graphics.fillRect(innerRect[0], innerRect[1], barWidth, innerRect[3]);
                        innerRect[2] = partyMember.f(13) * barWidth / partyMember.f(14);
                        panel.tile(graphics, layouts[5][1], innerRect, true, false, true);
                        rect[0] = slotRight;
                        rect[4] = 0;
                        rect[1] = slotTop;
                        slotRight += slotWidth;
                    }
                }
                if (popupOpen) {
                    GameCanvas.drawPopup(graphics);
                }
                // Even rows slide in from the left and odd rows from the right. Example: Screen.b
                // 240 gives wipeSpeed 15. At 240 the screen is covered and Character.O.p() runs
                // once; at 480 the wipe ends and Camera.a is set to true.
                if (wipePosition >= 0) {
                    wipePosition += wipeSpeed;
                    Screen.a(graphics);
                    graphics.setColor(0);
                    // One row more than needed to cover Screen.c: with Screen.c 320 it draws 41
                    // rows of 8 pixels.
                    int rows = (Screen.c + 8) / 8;
                    for (int row = 0; row < rows; row++) {
                        if ((row & 1) == 0) {
                            graphics.fillRect(wipePosition - Screen.b, row << 3, Screen.b + wipeSpeed, 8);
                        } else {
                            graphics.fillRect(Screen.b - wipePosition, row << 3, Screen.b + wipeSpeed, 8);
                        }
                    }
                    if (wipePosition >= Screen.b) {
                        if (wipePosition < Screen.b + wipeSpeed) {
                            Character.O.p();
                        } else if (wipePosition >= Screen.b << 1) {
                            wipePosition = -1;
                            Camera.a = true;
                        }
                    }
                }
                // Exit targets 0 to stride - 1 load that level, and -2 shows state 12. Any other
                // value moves to the next stageTable row, or to the title after the last row.
                if (Camera.exitRaised) {
                    Camera.clearExit();
                    if (Camera.exitTarget >= 0 && Camera.exitTarget < stride) {
                        currentLevel = Camera.exitTarget;
                        GameCanvas.changeState(5, 0);
                        break;
                    }
                    if (Camera.exitTarget == -2) {
                        GameCanvas.changeState(12, 0);
                        break;
                    }
                    if (stageIndex == stageTable.length - 1) {
                        GameCanvas.changeState(4, 0);
                        break;
                    }
                    ++stageIndex;
                    GameCanvas.selectStage(-1);
                    break;
                }
                // Menus and interaction open only when no battle, popup or Character.encounterStarting is active.
                if (!battleActive && !popupOpen && !Character.encounterStarting) {
                    if (Screen.b(16389)) {
                        GameCanvas.changeState(8, 0);
                        break;
                    }
                    // Kinds 27 and 28 open the buy/sell screen, 29 goes to Character.meetEnemy, and every
                    // other kind starts the cutscene returned by n().
                    if (Character.personInReach != null && (Screen.b(32772) || Character.personInReach.isTapped(Character.tap))) {
                        switch (Character.personInReach.kind) {
                            case 27:
                            case 28: {
                                Character.leader.interact(Character.personInReach);
                                GameCanvas.changeState(16, 0);
                                break;
                            }
                            case 29: {
                                Character.meetEnemy(Character.personInReach);
                                break;
                            }
                            default: {
                                Character.leader.interact(Character.personInReach);
                                GameCanvas.startCutscene(Character.personInReach.cutscene());
                                break;
                            }
                        }
                    }
                }
                break;
            }
            // Main menu pages 0 to 3. While a popup is open, only the popup gets input, and tab
            // keys are ignored.
            case 8: {
                GameCanvas.drawMenu(graphics, menuIndex, 0, 3, true);
                if (menuIndex == 2) {
                    GameCanvas.scrollHeld(menu);
                }
                if (popupOpen) {
                    GameCanvas.drawPopup(graphics);
                    break;
                }
                switch (menuIndex) {
                    case 0: 
                    case 1: {
                        if (Screen.b(32772)) {
                            int item;
                            // The value from menu.d(0) is used as an itemTable base, and 0 opens
                            // nothing. Page 0 offers row 0; page 1 offers row 1 for items whose
                            // offset-6 value is at least 1, and row 2 for the rest.
                            if ((item = menu.d(0)) > 0) {
                                if (menuIndex == 0) {
                                    GameCanvas.openCommands(0, item, Character.itemTable[item + 4]);
                                    break;
                                }
                                GameCanvas.openCommands(Character.itemTable[item + 6] >= 1 ? 1 : 2, item, Character.itemTable[item + 4]);
                                break;
                            }
                        } else if (Screen.b(16390) && Character.sideCounts[0] > 1) {
                            menuDirty = true;
                            menuForce = false;
                            // Screen.b(16390) cycles the shown party member. The list is rebuilt
                            // but keeps its selection index.
                            heroIndex = MathUtil.wrap(++heroIndex, Character.sideCounts[0]);
                        }
                        GameCanvas.navigateList(menu);
                        break;
                    }
                    case 3: {
                        GameCanvas.updateSelection(1);
                        if (Screen.b(32772)) {
                            // System page options 0 to 4: save to sj1 and return to the field, the
                            // prompt in state 19 that can load the save, the sound toggle, text
                            // page 8 in state 9, and the prompt in state 18.
                            switch (selectedItem) {
                                case 0: {
                                    Character.save("sj1", 2);
                                    GameCanvas.changeState(7, 0);
                                    GameCanvas.showMessage("\u5df2\u4fdd\u5b58\u5f53\u524d\u6e38\u620f");
                                    break;
                                }
                                case 1: {
                                    GameCanvas.changeState(19, 0);
                                    break;
                                }
                                case 2: {
                                    if (soundEnabled = !soundEnabled) {
                                        if (battleActive) {
                                            // Sound turned back on resumes sound 1 in battle and
                                            // the level's music otherwise.
                                            GameCanvas.playSound(1, -1);
                                            break;
                                        }
                                        GameCanvas.playLevelMusic();
                                        break;
                                    }
                                    GameCanvas.stopSound();
                                    break;
                                }
                                case 3: {
                                    GameCanvas.changeState(9, 0);
                                    break;
                                }
                                case 4: {
                                    GameCanvas.changeState(18, 0);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
                if (Screen.b(32771)) {
                    // Screen.b(32771) and Screen.b(32770) step through the four main pages, and
                    // each rebuilt list selects its first entry.
                    menuIndex = MathUtil.wrap(++menuIndex, 4);
                    menuDirty = true;
                    menuForce = true;
                    break;
                }
                if (Screen.b(32770)) {
                    menuIndex = MathUtil.wrap(--menuIndex, 4);
                    menuDirty = true;
                    menuForce = true;
                    break;
                }
                if (!Screen.b(16389)) break;
                GameCanvas.changeState(7, 0);
                break;
            }
            case 9: 
            case 10: {
                GameCanvas.scrollHeld(menu);
                GameCanvas.drawMenu(graphics, sceneState == 9 ? 8 : 9, 0, 0, false);
                if (!Screen.b(16389) && !Screen.b(32772)) break;
                // From the main menu, the system page comes back with option 3 highlighted, after
                // changeState has reset menuIndex. From the title, option 3 or 4 is highlighted
                // again, matching the option that opened state 9 or 10.
                if (returnState == 8) {
                    GameCanvas.changeState(returnState, 3);
                    menuIndex = 3;
                    break;
                }
                GameCanvas.changeState(returnState, sceneState == 9 ? 3 : 4);
                break;
            }
            case 12: {
                // Reached through exit target -2: Screen.b(16390) goes to the title, and
                // Screen.b(16389) loads the save through selectStage(-2).
                GameCanvas.drawDialog(graphics, texts[18], texts[22], texts[23]);
                if (Screen.b(16390)) {
                    GameCanvas.changeState(4, 0);
                    break;
                }
                if (!Screen.b(16389)) break;
                GameCanvas.selectStage(-2);
                break;
            }
            case 13: {
                GameCanvas.drawDialog(graphics, texts[16], texts[22], texts[23]);
                if (Screen.b(16390)) {
                    GameCanvas.changeState(4, 0);
                    break;
                }
                if (!Screen.b(16389)) break;
                // Clears Screen.running. Every other key leaves this dialog waiting.
                Screen.running = false;
                break;
            }
            // Story screen for the stage: two header texts, an optional band with the title image,
            // and a scrolling text page built by layoutMenu page 10.
            case 14: {
                Screen.c(0);
                fonts[1].a(texts[stageIndex + 527], graphics, Screen.centerX, 8, 17);
                fonts[1].a(texts[stageIndex + 528], graphics, Screen.centerX, 24, 17);
                int top = 50;
                if (titleImage == null) {
                    titleImage = Screen.a("/res/title.png");
                }
                if (titleImage != null) {
                    int height = titleImage.getHeight();
                    graphics.setColor(9138519);
                    graphics.fillRect(0, 50, Screen.b, height + 8);
                    graphics.drawImage(titleImage, Screen.centerX, height + 4, 17);
                    // Example: an image 40 pixels high gets a band from 50 to 98, and the text
                    // area starts at 100.
                    top = 50 + (height + 10);
                }
                GameCanvas.rect[0] = 0;
                GameCanvas.rect[1] = top;
                GameCanvas.rect[2] = Screen.b;
                GameCanvas.rect[3] = Screen.c - top;
                GameCanvas.rect[4] = 0;
                GameCanvas.rect[5] = 0;
                Screen.a(graphics);
                GameCanvas.drawLabel("\u8fd4\u56de", graphics, rect, 36);
                GameCanvas.drawLabel("\u7ee7\u7eed", graphics, rect, 40);
                GameCanvas.rect[4] = 0;
                GameCanvas.rect[5] = 0;
                GameCanvas.rect[3] -= 20;
                GameCanvas.rect[2] -= 8;
                if (menuDirty) {
                    menuDirty = false;
                    GameCanvas.layoutMenu(rect, 10);
                }
                // Auto-scrolls the story text before manual scrolling takes over.
                int scroll = frameTick < 5 ? 0 : frameTick - 5;
                // Example: with menu.maxScroll at 40, frames 5 to 45 scroll by themselves, and the held
                // keys move the text only after that.
                if (scroll >= 0 && scroll <= menu.maxScroll) {
                    menu.scrollTo(scroll);
                } else if (Screen.a(32768)) {
                    menu.a(-4);
                } else if (Screen.a(32769)) {
                    menu.a(4);
                }
                graphics.setColor(13407540);
                menu.a(graphics);
                if (Screen.b(16389)) {
                    GameCanvas.changeState(4, 0);
                    break;
                }
                // Screen.b(16389) returns to the title; Screen.b(16390) or Screen.b(32772) starts
                // loading the stage.
                if (!Screen.b(16390) && !Screen.b(32772)) break;
                GameCanvas.changeState(5, 0);
                break;
            }
            // First prompt after the opening animation. Screen.b(16389) turns sound on, and
            // Screen.b(16390) or Screen.b(32772) turns it off. Both go to the title, which starts
            // sound 0 only when sound is on.
            case 15: {
                GameCanvas.drawDialog(graphics, texts[27], texts[22], texts[23]);
                if (Screen.b(16390) || Screen.b(32772)) {
                    soundEnabled = false;
                    GameCanvas.changeState(4, 0);
                    break;
                }
                if (!Screen.b(16389)) break;
                soundEnabled = true;
                GameCanvas.changeState(4, 0);
                break;
            }
            // Shop with page 4 (the stock, offering row 3) and page 5 (owned items, offering row
            // 4). The stock page opens commands only when the offset-7 price is at most
            // Character.ad.
            case 16: {
                GameCanvas.drawMenu(graphics, menuIndex, 4, 5, false);
                if (popupOpen) {
                    GameCanvas.drawPopup(graphics);
                    break;
                }
                switch (menuIndex) {
                    case 4: 
                    case 5: {
                        int item;
                        if (Screen.b(32772) && (item = menu.d(0)) > 0) {
                            if (menuIndex == 5) {
                                GameCanvas.openCommands(4, item, Character.itemTable[item + 4]);
                                break;
                            }
                            if (Character.itemTable[item + 7] <= Character.ad) {
                                GameCanvas.openCommands(3, item, Character.itemTable[item + 4]);
                                break;
                            }
                        }
                        GameCanvas.navigateList(menu);
                        break;
                    }
                }
                if (Screen.b(32771) || Screen.b(32770)) {
                    // Both keys move the page forward, wrapped by MathUtil.wrap with bounds 4 and
                    // 6.
                    menuIndex = MathUtil.wrap(++menuIndex, 4, 6);
                    menuDirty = true;
                    menuForce = true;
                    break;
                }
                if (!Screen.b(16389)) break;
                GameCanvas.changeState(7, 0);
                break;
            }
            // Skill or item list opened from battle, as page 6 or 7. Confirming stores the value
            // from menu.d(0) in battleStep and goes to target selection. Screen.b(16389) returns
            // to the field with battleState already 0.
            case 17: {
                GameCanvas.drawMenu(graphics, menuIndex, menuIndex, menuIndex, false);
                GameCanvas.navigateList(menu);
                if (Screen.b(32772) || Screen.b(16390)) {
                    GameCanvas.battleStep = menu.d(0);
                    Character character = Character.i(0, heroIndex);
                    // A skill whose offset-7 cost exceeds the hero's f(13) is refused, and the
                    // list stays open.
                    if (menuIndex == 6 && character.f(13) < Character.itemTable[GameCanvas.battleStep + 7]) break;
                    battleState = 2;
                    // Harmful skills (negative offset-0 value) and base 0 start on the enemy from
                    // Character.b(1, false); everything else starts on the acting hero.
                    if (lastAction != 8 && (Character.itemTable[GameCanvas.battleStep] < 0 || GameCanvas.battleStep <= 0)) {
                        actorIndex = Character.b(1, false);
                        targetEnemies = true;
                        actor = Character.i(1, actorIndex);
                    } else {
                        actorIndex = heroIndex;
                        targetEnemies = false;
                        actor = Character.i(0, actorIndex);
                    }
                    GameCanvas.changeState(7, 0);
                    break;
                }
                if (!Screen.b(16389)) break;
                GameCanvas.changeState(7, 0);
                break;
            }
            case 18: {
                GameCanvas.drawDialog(graphics, texts[19], texts[22], texts[23]);
                // Screen.b(16389) clears any raised exit and goes to the title. Screen.b(16390)
                // goes back to the system page with option 4 highlighted; these fields are set
                // after changeState resets them.
                if (Screen.b(16389)) {
                    Camera.clearExit();
                    GameCanvas.changeState(4, 0);
                    break;
                }
                if (!Screen.b(16390)) break;
                GameCanvas.changeState(8, 0);
                menuIndex = 3;
                selectedItem = 4;
                break;
            }
            case 19: {
                GameCanvas.drawDialog(graphics, texts[20], texts[22], texts[23]);
                // Screen.b(16389) loads the save through selectStage(-2); Screen.b(16390) goes
                // back to the system page with option 4 highlighted.
                if (Screen.b(16389)) {
                    GameCanvas.selectStage(-2);
                    break;
                }
                if (!Screen.b(16390)) break;
                GameCanvas.changeState(8, 0);
                menuIndex = 3;
                selectedItem = 4;
                break;
            }
        }
        return true;
    }

    /**
     * Calls Character.load on sj1 for every mode. Mode -3, or -2 when the load fails, starts a new
     * game at stage 0 and then continues as -1. Mode -1 loads stageTable[stageIndex][0]. A
     * successful -2 loads the saved stage and level. Example: selectStage(-2) with no save resets
     * the party and loads stage 0's first level.
     */
    private static void selectStage(int mode) {
        stageMode = mode;
        boolean loaded = Character.load("sj1", 2, 1, null);
        if (stageMode != -3 && (stageMode != -2 || loaded)) {
            if (stageMode == -2) {
                stageIndex = Character.saveInfo[1];
                currentLevel = Character.saveInfo[2];
                GameCanvas.changeState(5, 0);
            }
        } else {
            Character.resetParty(-1, false);
            Character.newGame();
            stageIndex = 0;
            stageMode = -1;
        }
        if (stageMode == -1) {
            currentLevel = GameCanvas.stageTable[stageIndex][0];
            GameCanvas.changeState(5, 0);
        }
    }

    /**
     * Switches states after running the new state's setup; a request for 14 becomes 5. The first
     * title request while currentScene is null takes Window scene 39 and builds the panel,
     * portraits, effect sprite, menu and dialog box, so the menus depend on a visit to the title.
     * selectedItem always takes the given selection.
     */
    private static void changeState(int state, int selection) {
        if (state == 14) {
            state = 5;
        }
        if (state == 4 && currentScene == null) {
            panel = (currentScene = Window.takeScene(39, -1, 0, 0)).area;
            GameCanvas.loadImage((heroPortrait = areas[Window.areaOf(37)]).image);
            GameCanvas.loadImage((npcPortrait = areas[Window.areaOf(38)]).image);
            GameCanvas.loadImage((effectSprite = areas[Window.areaOf(30)]).image);
            menu = new Menu(128, panel, fonts[0], Screen.font);
            if (dialogBox == null) {
                dialogBox = new TextBox(20, 0, Screen.font);
            }
        }
        selectedItem = selection;
        switch (state) {
            case 4: {
                frameTick = 0;
                selectionLimit = 6;
                if (splashImage == null) {
                    splashImage = Screen.a("/res/splash.png");
                }
                GameCanvas.playSound(0, -1);
                Screen.touchZones = softKeys[1];
                break;
            }
            case 5: {
                GameCanvas.stopSound();
                // The title images are released before the level loads, so their memory is free
                // for the level's images.
                splashImage = null;
                titleImage = null;
                System.gc();
                frameTick = -1;
                break;
            }
            case 12: 
            case 13: 
            case 15: 
            case 18: 
            case 19: {
                dialogPending = true;
                Screen.touchZones = softKeys[0];
                break;
            }
            case 10: 
            case 14: 
            case 9: {
                menuDirty = true;
                // Records the calling state so that states 9 and 10 know where to go back.
                returnState = sceneState;
                frameTick = 0;
                Screen.touchZones = softKeys[2];
                break;
            }
            case 7: {
                Screen.touchZones = softKeys[3];
                break;
            }
            case 6: {
                selectionLimit = GameCanvas.stride;
                break;
            }
            case 8: {
                menuIndex = 0;
                menuDirty = true;
                menuForce = true;
                heroIndex = 0;
                selectionLimit = 5;
                Screen.touchZones = softKeys[2];
                break;
            }
            case 16: 
            case 17: {
                menuIndex = 4;
                menuDirty = true;
                menuForce = true;
                break;
            }
            // Only a new best level is written. The break sits inside the test, and either way
            // sceneState is set below.
            case 11: {
                if (bestLevel < currentLevel) {
                    bestLevel = currentLevel;
                    GameCanvas.saveBuffer[0] = (byte)bestLevel;
                    Screen.writeRecord("sj1", true, 1, saveBuffer, 0, 1);
                    break;
                }
            }
        }
        sceneState = state;
        Screen.a();
    }

    /**
     * Bit 0 of axes polls Screen.b(32768) and Screen.b(32769); bit 1 polls Screen.b(32770) and
     * Screen.b(32771). With both bits set and both pairs pressed, the second pair wins.
     */
    private static void updateSelection(int axes) {
        selectedItem = GameCanvas.selectWithInput(selectedItem, 0, selectionLimit, axes);
    }

    /**
     * Format of /res/snd: an unsigned 16-bit count, one int that is skipped, then the raw bytes of
     * each sound back to back, with lengths taken from soundSizes. A failure is printed and leaves
     * the remaining entries null.
     */
    private void loadSounds() {
        try {
            currentSound = -1;
            DataInputStream dataInputStream = new DataInputStream(GameCanvas.openResource(this.getClass(), "/res/snd"));
            GameCanvas.players = new Player[dataInputStream.readShort() & 65535];
            GameCanvas.soundData = new byte[GameCanvas.players.length][];
            dataInputStream.readInt();
            int index = 0;
            while (index < GameCanvas.players.length) {
                soundData[index] = new byte[soundSizes[index]];
                dataInputStream.readFully(soundData[index], 0, soundData[index].length);
                ++index;
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The same sound is restarted only if its Player is not already started. A different sound
     * stops and closes the current Player and builds a new one from soundData. Indices 0 to 4 play
     * as MIDI and higher ones as WAV, and every sound loops without end.
     */
    public static void playSound(int sound, int loop) {
        if (soundEnabled) {
            try {
                if (sound == currentSound && GameCanvas.players[sound] != null) {
                    if (GameCanvas.players[sound].getState() != Player.STARTED) {
                        GameCanvas.players[sound].setLoopCount(-1);
                        GameCanvas.players[sound].start();
                    }
                    return;
                }
                GameCanvas.stopSound();
                if (currentSound >= 0 && players[currentSound] != null) {
                    players[currentSound].close();
                }
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(soundData[sound]);
                players[sound] = Manager.createPlayer(byteArrayInputStream, sound <= 4 ? "audio/midi" : "audio/x-wav");
                players[sound].realize();
                players[sound].setLoopCount(-1);
                players[sound].start();
                currentSound = sound;
                byteArrayInputStream.close();
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Needs currentLevel to be at least 0. A level past the table, or a negative table entry,
     * leaves the current music playing.
     */
    public static void playLevelMusic() {
        if (GameCanvas.currentLevel < levelMusic.length && levelMusic[GameCanvas.currentLevel] >= 0) {
            GameCanvas.playSound(levelMusic[currentLevel], -1);
        }
    }

    /**
     * Stopping keeps currentSound, so a later playSound of the same index restarts that Player. A
     * failed stop is ignored.
     */
    public static void stopSound() {
        if (currentSound < 0) {
            return;
        }
        try {
            players[currentSound].stop();
        }
        catch (Exception exception) {
        }
    }

    /**
     * Draws a full-screen menu page and handles its touch input. Pages below 8 get the title
     * sprite, with tab rows for pages 0 to 3 and 4 to 5; page 3 draws its options by hand; the
     * other pages use menu, laid out by layoutMenu whenever menuDirty is set. A 26-pixel hint bar
     * ends pages below 8, except pages 2 and 3.
     */
    private static void drawMenu(Graphics graphics, int page, int firstTab, int lastTab, boolean mainMenu) {
        GameCanvas.rect[0] = 0;
        GameCanvas.rect[1] = 0;
        GameCanvas.rect[2] = Screen.b;
        GameCanvas.rect[3] = Screen.c;
        GameCanvas.rect[4] = 0;
        GameCanvas.rect[5] = 0;
        GameCanvas.panel.fill(graphics, 34, GameCanvas.rect);
        rect[3] -= 2;
        rect[2] -= 2;
        ++rect[0];
        ++rect[1];
        if (page < 8) {
            // When Screen.c is 220 or less, the header moves 10 pixels up.
            int titleY = Screen.c > 220 ? 0 : -10;
            GameCanvas.panel.draw(graphics, 0, Screen.centerX, titleY, false);
            GameCanvas.panel.getBounds(Sprite.bounds, 0);
            rect[1] += Sprite.bounds[3] + titleY;
            rect[3] -= Sprite.bounds[3] + titleY;
            if (page < 4) {
                for (int tab = 0; tab < 4; tab++) {
                    // Example: Screen.b 240 places the four tabs at 48, 96, 144 and 192. A touch
                    // in the 26-by-20 box of an inactive tab switches the page and redraws it at
                    // once, skipping the rest of this call.
                    int tabX = Screen.b * (tab + 1) / 5;
                    GameCanvas.fonts[tab == page ? 3 : 2].a(mMenuTitles[tab], graphics, tabX, titleY + 10, 17);
                    if (!popupOpen && Screen.a(tabX - 13, 10, tabX + 13, 30) && tab != page) {
                        menuIndex = tab;
                        menuDirty = true;
                        menuForce = true;
                        GameCanvas.drawMenu(graphics, menuIndex, firstTab, lastTab, mainMenu);
                        return;
                    }
                }
            } else if (page < 6) {
                for (int tab = 4; tab < 6; tab++) {
                    // Shop tabs sit at thirds: with Screen.b 240, tab 4 is at 80 and tab 5 at 160.
                    int tabX = Screen.b * (tab - 3) / 3;
                    GameCanvas.fonts[tab == page ? 3 : 2].a(mMenuTitles[tab], graphics, tabX, titleY + 10, 17);
                    if (!popupOpen && Screen.a(tabX - 13, 10, tabX + 13, 30) && tab != page) {
                        menuIndex = tab;
                        menuDirty = true;
                        menuForce = true;
                        GameCanvas.drawMenu(graphics, menuIndex, firstTab, lastTab, mainMenu);
                        return;
                    }
                }
            } else {
                fonts[3].a(mMenuTitles[page], graphics, Screen.centerX, 10, 17);
            }
        }
        // drawLabel overwrites innerRect, so the labels are drawn before the list frame computes
        // it.
        GameCanvas.drawLabel("\u8fd4\u56de", graphics, rect, 36);
        if (page == 0 && Character.sideCounts[0] > 1) {
            GameCanvas.drawLabel("\u89d2\u8272", graphics, rect, 40);
        }
        // The list frame ends above the labels, and rect[4] and rect[5] are cleared before the
        // frame call reads them.
        rect[3] -= rect[5] + 2;
        GameCanvas.rect[4] = 0;
        GameCanvas.rect[5] = 0;
        panel.a(graphics, rect, layouts[0], 20, null, innerRect, -1);
        panel.draw(graphics, 3, innerRect[0], innerRect[1], false);
        panel.draw(graphics, 3, innerRect[0] + innerRect[2], innerRect[1], true);
        innerRect[0] += 2;
        innerRect[2] -= 4;
        ++innerRect[1];
        innerRect[3] -= 2;
        // The hint bar is the bottom 26 pixels of the frame; innerRect and rect both lose 28 so
        // the list ends above it. Example: innerRect at y 40 with height 200 puts the bar at y
        // 213.
        clipRect[0] = innerRect[0];
        clipRect[2] = innerRect[2];
        clipRect[3] = 26;
        clipRect[1] = innerRect[1] + innerRect[3] - clipRect[3] - 1;
        innerRect[3] -= clipRect[3] + 2;
        rect[3] -= clipRect[3] + 2;
        Character hero = Character.i(0, heroIndex);
        switch (page) {
            case 0: {
                int textX;
                // When Screen.c is 320 or more, the stat block is 117 pixels tall with the large
                // portrait, the extra line and sprite 1; otherwise it is 80 pixels with the small
                // icon.
                if (Screen.c >= 320) {
                    GameCanvas.innerRect[3] = 117;
                    GameCanvas.heroPortrait.draw(graphics, hero.f(5), GameCanvas.innerRect[0] + 15, GameCanvas.innerRect[1] + 102, false);
                    textX = GameCanvas.innerRect[0] + (GameCanvas.innerRect[2] >> 1) - 10;
                } else {
                    GameCanvas.innerRect[3] = 80;
                    GameCanvas.panel.draw(graphics, hero.f(7), GameCanvas.innerRect[0] + 8, GameCanvas.innerRect[1] + 20, false);
                    textX = GameCanvas.innerRect[0] + (GameCanvas.innerRect[2] >> 1) - 30;
                }
                // The two-entry list below starts under the stat block.
                rect[3] -= innerRect[3];
                rect[1] += innerRect[3];
                // The name is centred in the space left of textX.
                GameCanvas.fonts[1].a(texts[hero.f(6)], graphics, GameCanvas.innerRect[0] + (textX - GameCanvas.innerRect[0]) / 2, GameCanvas.innerRect[1] + 2, 17);
                int level = hero.f(0);
                int lineY = innerRect[1] + 2;
                GameCanvas.fonts[0].a("\u7b49\u7ea7 : " + level, graphics, textX, lineY, 20);
                lineY += 15;
                if (Screen.c >= 320) {
                    // Character.experienceNeeded holds the requirement per level. Past the end of the table the
                    // target shows as 0.
                    GameCanvas.fonts[0].a("\u7ecf\u9a8c : " + hero.f(1) + "|" + (level >= Character.experienceNeeded.length ? 0 : Character.experienceNeeded[level]), graphics, textX, lineY, 20);
                    lineY += 15;
                }
                GameCanvas.fonts[0].a("\u4f53\u529b : " + hero.f(8) + "|" + hero.f(9), graphics, textX, lineY, 20);
                lineY += 15;
                GameCanvas.fonts[0].a("\u9b54\u529b : " + hero.f(13) + "|" + hero.f(14), graphics, textX, lineY, 20);
                lineY += 15;
                GameCanvas.fonts[0].a("\u6b66 : " + hero.f(18), graphics, textX, lineY, 20);
                lineY += 15;
                GameCanvas.fonts[0].a("\u9632 : " + hero.f(23), graphics, textX, lineY, 20);
                if (Screen.c < 320) break;
                GameCanvas.panel.draw(graphics, 1, Screen.centerX, GameCanvas.innerRect[1] + 105, false);
                break;
            }
            case 1: 
            case 4: 
            case 5: 
            case 6: {
                if (page == 6) {
                    // Page 6 shows f(13)|f(14) of the hero; pages 1, 4 and 5 show Character.ad.
                    GameCanvas.fonts[0].a("\u9b54\u529b:", graphics, GameCanvas.innerRect[0] + 15, GameCanvas.innerRect[1] + 6, 20);
                    GameCanvas.fonts[0].a(new StringBuffer().append(hero.f(13)).append("|").append(hero.f(14)).toString(), graphics, GameCanvas.innerRect[0] + 55, GameCanvas.innerRect[1] + 6, 20);
                } else {
                    GameCanvas.fonts[0].a("\u91d1\u94b1:", graphics, GameCanvas.innerRect[0] + 15, GameCanvas.innerRect[1] + 6, 20);
                    GameCanvas.fonts[0].a(String.valueOf(Character.ad), graphics, GameCanvas.innerRect[0] + 55, GameCanvas.innerRect[1] + 6, 20);
                }
                GameCanvas.innerRect[3] = 25;
                rect[3] -= innerRect[3];
                rect[1] += innerRect[3];
                break;
            }
            case 2: 
            case 8: 
            case 9: {
                graphics.setColor(16708723);
                break;
            }
            case 3: {
                int lineHeight = GameCanvas.fonts[0].lineHeight();
                // Centres the five options vertically. Example: rect[3] 200 with a line height of
                // 14 leaves 200 - 100 = 100 spare pixels, so the first option sits 50 below
                // rect[1].
                int spare = GameCanvas.rect[3] - (lineHeight + 6) * 5;
                int lineY = GameCanvas.rect[1] + (spare >> 1);
                for (int option = 0; option < 5; option++) {
                    String label = texts[option + 9];
                    if (option == 2) {
                        label = new StringBuffer().append(label).append(texts[soundEnabled ? 6 : 7]).toString();
                    }
                    GameCanvas.fonts[0].a(label, graphics, Screen.centerX, lineY, 17);
                    if (selectedItem == option) {
                        GameCanvas.panel.draw(graphics, 47, Screen.centerX - 50, lineY + (lineHeight >> 1), false);
                    }
                    // A touch on an option selects it; a second touch on the selected option calls
                    // Screen.a(2, 16388).
                    if (!popupOpen && Screen.a(Screen.centerX - 60, lineY, Screen.centerX + 60, lineY + 20)) {
                        if (selectedItem == option) {
                            Screen.a(2, 16388);
                        }
                        selectedItem = option;
                    }
                    lineY += GameCanvas.fonts[1].lineHeight() + 6;
                }
                break;
            }
        }
        if (menuDirty) {
            menuDirty = false;
            GameCanvas.layoutMenu(rect, page);
        }
        menu.a(graphics);
        // On text pages 8 and 9, any Screen.b(63) calls Screen.a(2, 16388). Pages 2 and 3 ignore
        // it. On list pages it selects the touched entry, or calls Screen.a(2, 16388) when that
        // entry is already selected.
        if (!popupOpen && Screen.b(63)) {
            if (page != 8 && page != 9) {
                int touched;
                if (page != 2 && page != 3 && (touched = menu.entryAt(Screen.pointerX, Screen.pointerY)) >= 0) {
                    if (touched == menu.selected) {
                        Screen.a(2, 16388);
                    } else {
                        menu.select(touched, false);
                        GameCanvas.measureHint(menu);
                    }
                }
            } else {
                Screen.a(2, 16388);
            }
        }
        if (page < 8 && page != 2 && page != 3) {
            graphics.setClip(GameCanvas.clipRect[0], GameCanvas.clipRect[1], GameCanvas.clipRect[2], GameCanvas.clipRect[3]);
            graphics.setColor(7049643);
            graphics.fillRect(GameCanvas.clipRect[0], GameCanvas.clipRect[1], GameCanvas.clipRect[2], GameCanvas.clipRect[3]);
            graphics.setColor(16772727);
            Screen.font.getHeight();
            int visibleWidth = clipRect[2] - 4;
            int scrollOffset;
            // Long hints scroll through the hint bar.
            if (hintWidth > visibleWidth) {
                // Example: a 200-pixel bar and a 300-pixel hint repeat every 500 frames, with the
                // text starting at offset 200 and moving left to -299.
                scrollOffset = visibleWidth - frameTick % (hintWidth + visibleWidth);
            } else {
                scrollOffset = 0;
            }
            graphics.drawString(hintText, GameCanvas.clipRect[0] + scrollOffset + 2, GameCanvas.clipRect[1] + 1, 20);
        }
    }

    /**
     * Rebuilds menu for a page inside bounds, which it shrinks in place by 2 on each side, so the
     * caller's array changes. List entries pair an itemTable base (id * 9) with a count, -1 for
     * shop stock or -2 for skills. Text pages 2 and 8 to 10 end with no selection, scrolled to the
     * top. List pages select entry 0 when menuForce is set, or keep the old selection, then
     * refresh the hint.
     */
    private static void layoutMenu(int[] bounds, int page) {
        bounds[0] += 2;
        bounds[2] -= 4;
        bounds[1] += 2;
        bounds[3] -= 4;
        menu.margin = 16;
        menu.x = bounds[0];
        menu.y = bounds[1];
        menu.width = bounds[2];
        menu.height = bounds[3];
        menu.a();
        menu.r = false;
        Character hero = Character.i(0, heroIndex);
        switch (page) {
            case 0: {
                // Page 0 lists the two bases from equippedBase(2) and equippedBase(3).
                menu.addEntry(hero.equippedBase(2), 0);
                menu.addEntry(hero.equippedBase(3), 0);
                break;
            }
            case 1: 
            case 5: {
                menu.m = false;
                // Pages 1 and 5 list every item id with a count above 0, together with that count.
                for (int item = 0; item < Character.itemCounts.length; item++) {
                    if (Character.itemCounts[item] > 0) {
                        menu.addEntry(item * 9, Character.itemCounts[item]);
                    }
                }
                break;
            }
            case 2: {
                menu.r = true;
                menu.anchor = 17;
                int quest;
                if ((quest = Character.currentQuest()) == -1) {
                    menu.a(texts[509]);
                    break;
                }
                // Quest q uses text 510 + 2q as its title and 511 + 2q as its body. Example: quest
                // 3 uses texts 516 and 517. A quest of -1 shows text 509 alone.
                menu.a(texts[510 + (quest << 1)] + "\n \n" + texts[511 + (quest << 1)]);
                break;
            }
            case 4: {
                menu.m = false;
                for (int item = 0; item < Character.shopStock.length; item++) {
                    menu.addEntry(Character.shopStock[item] * 9, -1);
                }
                break;
            }
            case 6: {
                menu.m = false;
                // stats[29] is the number of learned skills, and their ids start at stats[30].
                for (int skill = 0; skill < hero.stats[29]; skill++) {
                    menu.addEntry(hero.stats[skill + 30] * 9, -2);
                }
                break;
            }
            case 7: {
                menu.m = false;
                for (int item = 0; item < Character.itemCounts.length; item++) {
                    // The battle item list keeps only items whose offset-6 value is 0.
                    if (Character.itemCounts[item] > 0 && Character.itemTable[item * 9 + 6] == 0) {
                        menu.addEntry(item * 9, Character.itemCounts[item]);
                    }
                }
                break;
            }
            case 8: 
            case 9: {
                menu.r = true;
                menu.anchor = 17;
                menu.breakChar = '+';
                // Page 8 shows text 28 and page 9 text 29, both with '+' as menu.breakChar.
                menu.a(texts[page == 8 ? 28 : 29]);
                break;
            }
            case 10: {
                menu.r = true;
                menu.anchor = 17;
                // Stage text 526 + stageIndex sits just before the two header texts that state 14
                // draws.
                menu.a(texts[526 + stageIndex]);
                break;
            }
        }
        menu.endRows();
        if (page >= 8 && page <= 10 || page == 2) {
            menu.selected = -1;
            menu.scrollTo(0);
            return;
        }
        menu.select(menuForce ? 0 : menu.selected, false);
        GameCanvas.measureHint(menu);
    }

    /**
     * Places sprite 4 in area at anchor, which leaves its box in innerRect, frames that box, and
     * centres the label in it (anchor 3). Callers lose whatever innerRect held before.
     */
    private static void drawLabel(String label, Graphics graphics, int[] area, int anchor) {
        panel.a(graphics, 4, area, anchor, innerRect);
        panel.a(graphics, innerRect, layouts[0], 20, null, null, -1);
        fonts[1].a(label, graphics, innerRect[0] + (innerRect[2] >> 1), innerRect[1] + (innerRect[3] >> 1), 3);
    }

    /**
     * Moves the selection by one per press and refreshes the hint for the new entry.
     */
    private static void navigateList(TextBox textBox) {
        if (Screen.b(32768)) {
            textBox.c(-1);
            GameCanvas.measureHint(textBox);
        } else if (Screen.b(32769)) {
            textBox.c(1);
            GameCanvas.measureHint(textBox);
        }
    }

    /**
     * Polls Screen.a instead of Screen.b and scrolls 4 pixels on every call while it reports true.
     */
    private static void scrollHeld(TextBox textBox) {
        if (Screen.a(32768)) {
            textBox.a(-4);
        } else if (Screen.a(32769)) {
            textBox.a(4);
        }
    }

    /**
     * The hint is text itemTable[base + 5] of the selected entry; it is empty when nothing is
     * selected or the index is -1. The width is the sum of Screen.font.charWidth over its
     * characters.
     */
    private static void measureHint(TextBox textBox) {
        int selected = textBox.selected;
        short textIndex;
        hintText = selected == -1 ? "" : ((textIndex = Character.itemTable[textBox.entry(selected, 0) + 5]) == -1 ? "" : texts[textIndex]);
        int length = hintText.length();
        hintWidth = 0;
        int index = 0;
        while (index < length) {
            hintWidth += Screen.font.charWidth(hintText.charAt(index));
            ++index;
        }
    }

    /**
     * Copies the pairs of commandRows[menuType] into the popup rows, so the row count is half the
     * row length; example: row 5 has 12 shorts, giving six rows. Rows 1 and 2 open with the party
     * member picker. A titleText of -1 gives no title.
     */
    private static void openCommands(int menuType, int base, int titleText) {
        popupBase = base;
        int index = 0;
        while (index < commandRows[menuType].length) {
            popupLines[index >> 1] = texts[commandRows[menuType][index]];
            popupTypes[index >> 1] = (byte)commandRows[menuType][index + 1];
            index += 2;
        }
        GameCanvas.openPopup(index >> 1, titleText >= 0 ? texts[titleText] : null, 0, menuType == 1 || menuType == 2);
    }

    /**
     * Example: 3 lines with a title and menu.lineHeight of 16 give height 4 * 16 + 15 = 79. Selectable
     * popups are 160 wide; messages (selection -1) take the full Screen.b.
     */
    private static void openPopup(int count, String title, int selection, boolean hasItems) {
        Screen.a();
        popupTitle = title;
        popupCount = count;
        popupHasItems = hasItems;
        popupRect[3] = (popupCount + (title != null ? 1 : 0)) * menu.lineHeight + 15;
        popupRect[2] = selection < 0 ? Screen.b : 160;
        popupRect[0] = Screen.centerX - (popupRect[2] >> 1);
        popupRect[1] = Screen.centerY - (popupRect[3] >> 1);
        popupRect[4] = 0;
        popupRect[5] = 0;
        popupOpen = true;
        popupSelection = selection;
        // lastAction -1 marks a popup closed without a confirmed row. Camera.a stays false until
        // closePopup.
        lastAction = -1;
        cursorIndex = 0;
        Camera.a = false;
    }

    /**
     * Builds and opens a message popup for one reward, and applies the reward at the same moment.
     * Kind 0 gives a member a share of the experience, adding lines for a new level and a learned
     * skill. Kind 1 adds the gold to Character.ad. Kind 2 passes the item pair at index to
     * Character.h. Calling it twice for the same reward applies it twice.
     */
    private static void showReward(int index, int kind) {
        int lineCount;
        switch (kind) {
            case 0: {
                Character character = Character.sides[0][index];
                popupTitle = texts[character.f(6)];
                // Experience is split evenly by integer division over sideCounts[0]. Example: 100 over 3
                // members gives 33 each, and the remainder is dropped.
                int experience = Character.rewards[0] / Character.sideCounts[0];
                lineCount = 1;
                popupLines[0] = "\u83b7\u5f97\u7ecf\u9a8c" + experience + "\u70b9";
                int newLevel;
                // A positive result from addExperience is the new level. The skill for that level,
                // if any, is learned and named on a third line.
                if ((newLevel = character.addExperience(experience)) > 0) {
                    ++lineCount;
                    popupLines[1] = "\u5347\u7ea7\u5230" + newLevel + "\u7ea7";
                    int skill;
                    if ((skill = character.skillAtLevel(newLevel)) >= 0) {
                        character.learnSkill(skill);
                        ++lineCount;
                        popupLines[2] = "\u5b66\u4f1a\u6280\u80fd:" + GameCanvas.getItemName(skill * 9);
                    }
                }
                break;
            }
            case 1: {
                popupTitle = null;
                lineCount = 1;
                popupLines[0] = "\u83b7\u5f97\u91d1\u5e01" + Character.rewards[1] + "\u679a";
                Character.ad += Character.rewards[1];
                break;
            }
            case 2: {
                popupTitle = null;
                lineCount = 1;
                popupLines[0] = "\u83b7\u5f97:" + GameCanvas.getItemName(Character.rewards[index] * 9) + "x" + Character.rewards[index + 1];
                // rewards[index] is the item id, and rewards[index + 1] its count.
                Character.h(Character.rewards[index], Character.rewards[index + 1]);
                break;
            }
            default: {
                lineCount = 0;
                break;
            }
        }
        GameCanvas.openPopup(lineCount, popupTitle, -1, false);
    }

    /**
     * The title line is the quest's text 510 + 2 * quest.
     */
    public static void showQuestUpdate(int quest) {
        GameCanvas.popupTitle = "\u4efb\u52a1\u66f4\u65b0";
        GameCanvas.popupLines[0] = GameCanvas.texts[510 + (quest << 1)];
        GameCanvas.openPopup(1, popupTitle, -1, false);
    }

    /**
     * One-line message popup with no title and no selection. It closes on Screen.b(32772) or a
     * touch inside popupRect.
     */
    public static void showMessage(String message) {
        popupLines[0] = message;
        GameCanvas.openPopup(1, null, -1, false);
    }

    /**
     * Draws the popup and handles its input each frame. Screen.b(32772) applies the selected row's
     * action type when a row is selected, and closes the popup in every case.
     */
    private static void drawPopup(Graphics graphics) {
        Screen.a(graphics);
        GameCanvas.panel.a(graphics, popupRect, layouts[2], 20, null, innerRect, -1);
        int centerX = GameCanvas.innerRect[0] + (GameCanvas.innerRect[2] >> 1);
        int lineY = GameCanvas.innerRect[1] + 2;
        if (popupTitle != null) {
            graphics.setColor(45567);
            graphics.drawString(popupTitle, centerX, lineY, 17);
            lineY += menu.lineHeight;
        }
        boolean choosingTarget = false;
        graphics.setColor(16772727);
        int line = 0;
        while (line < popupCount) {
            if (popupHasItems) {
                if (popupSelection >= 0) {
                    GameCanvas.fonts[1].a(popupLines[line], graphics, GameCanvas.innerRect[0] + 15, lineY, 20);
                } else {
                    graphics.drawString(popupLines[line], GameCanvas.innerRect[0] + 15, lineY, 20);
                }
                byte type;
                // Rows of type 1 or 3 show the chosen party member between arrows. On the selected
                // row, touching an arrow box calls Screen.a(2, 16386) or Screen.a(2, 16387), and
                // the keys checked below move cursorIndex.
                if ((type = popupTypes[line]) == 1 || type == 3) {
                    graphics.drawString("<", GameCanvas.innerRect[0] + 56, lineY, 24);
                    graphics.drawString(">", GameCanvas.innerRect[0] + 144, lineY, 20);
                    graphics.drawString(texts[Character.i(0, cursorIndex).f(6)], GameCanvas.innerRect[0] + 100, lineY, 17);
                    if (popupSelection == line) {
                        choosingTarget = true;
                        if (Screen.a(GameCanvas.innerRect[0] + 70, lineY, GameCanvas.innerRect[0] + 90, lineY + 20)) {
                            Screen.a(2, 16386);
                        } else if (Screen.a(GameCanvas.innerRect[0] + 130, lineY, GameCanvas.innerRect[0] + 150, lineY + 20)) {
                            Screen.a(2, 16387);
                        }
                    }
                }
            } else if (popupSelection >= 0) {
                GameCanvas.fonts[1].a(popupLines[line], graphics, centerX, lineY, 17);
            } else {
                graphics.drawString(popupLines[line], centerX, lineY, 17);
            }
            if (popupSelection == line) {
                GameCanvas.panel.draw(graphics, 47, GameCanvas.innerRect[0], lineY, false);
            }
            // A message popup responds to a touch anywhere in popupRect. On a selectable popup, a
            // touch selects its row, and a second touch on the selected row calls Screen.a(2,
            // 16388).
            if (popupSelection < 0) {
                if (Screen.a(popupRect)) {
                    Screen.a(2, 16388);
                }
            } else if (Screen.a(GameCanvas.innerRect[0], lineY, GameCanvas.innerRect[0] + GameCanvas.innerRect[2], lineY + 20)) {
                if (popupSelection == line) {
                    Screen.a(2, 16388);
                }
                popupSelection = line;
            }
            lineY += menu.lineHeight;
            ++line;
        }
        if (popupSelection >= 0) {
            popupSelection = GameCanvas.selectWithInput(popupSelection, 0, popupCount, 1);
        }
        if (choosingTarget) {
            if (Screen.b(32771)) {
                cursorIndex = Character.a(0, cursorIndex, 1, true);
            } else if (Screen.b(32770)) {
                cursorIndex = Character.a(0, cursorIndex, -1, true);
            }
        }
        if (Screen.b(32772)) {
            if (popupSelection >= 0) {
                byte action = popupTypes[popupSelection];
                Character character = Character.i(0, heroIndex);
                lastAction = action;
                switch (action) {
                    case 1: {
                        Character target = Character.i(0, cursorIndex);
                        // Type 1: the item's offset-6 value s maps to f(s + 1) of the target. Any
                        // id already stored there goes to Character.h with +1, the new id is
                        // stored, Character.h gets -1 for it, and applyEquipment runs on the
                        // target.
                        short slot = Character.itemTable[popupBase + 6];
                        int equipped;
                        if ((equipped = target.f(slot + 2 - 1)) != 0) {
                            Character.h(equipped, 1);
                        }
                        target.f(slot + 2 - 1, popupBase / 9);
                        Character.h(popupBase / 9, -1);
                        target.applyEquipment(true, true);
                        break;
                    }
                    case 2: {
                        // Type 2 clears the slot on the menu's hero, not on cursorIndex, and
                        // passes the id with +1 to Character.h.
                        character.f(Character.itemTable[popupBase + 6] + 2 - 1, 0);
                        Character.h(popupBase / 9, 1);
                        character.applyEquipment(true, true);
                        break;
                    }
                    case 3: {
                        Character target = Character.i(0, cursorIndex);
                        short health;
                        // Type 3 applies only positive offset-0 and offset-1 values.
                        if ((health = Character.itemTable[popupBase]) > 0) {
                            target.g(8, health);
                        }
                        short mana;
                        if ((mana = Character.itemTable[popupBase + 1]) > 0) {
                            target.g(13, mana);
                        }
                        Character.h(popupBase / 9, -1);
                        break;
                    }
                    case 4: {
                        short price;
                        // Type 4 does nothing when the price is above Character.ad, but the popup
                        // still closes and the list is marked dirty.
                        if ((price = Character.itemTable[popupBase + 7]) <= Character.ad) {
                            Character.ad -= price;
                            Character.h(popupBase / 9, 1);
                        }
                        break;
                    }
                    case 5: {
                        short price = Character.itemTable[popupBase + 7];
                        // Type 5 adds half the price, rounded down: a price of 25 gives 12.
                        Character.ad += price / 2;
                        Character.h(popupBase / 9, -1);
                        break;
                    }
                }
                // Any non-zero action rebuilds the list on the next draw and keeps its selection.
                if (action != 0) {
                    menuDirty = true;
                    menuForce = false;
                }
            }
            GameCanvas.closePopup();
        }
    }

    /**
     * Returns value moved by -1 or +1 and wrapped by MathUtil.wrap between min and max, or value
     * unchanged when no key of the chosen axes is pressed.
     */
    private static int selectWithInput(int value, int min, int max, int axes) {
        int delta = 0;
        if ((axes & 1) != 0) {
            if (Screen.b(32768)) {
                delta = -1;
            } else if (Screen.b(32769)) {
                delta = 1;
            }
        }
        if ((axes & 2) != 0) {
            if (Screen.b(32770)) {
                delta = -1;
            } else if (Screen.b(32771)) {
                delta = 1;
            }
        }
        if (delta != 0) {
            return MathUtil.wrap(value + delta, min, max);
        }
        return value;
    }

    /**
     * Saves the current soft keys in Screen.savedZones and restores them in endCutscene, so a second start
     * before the end loses the first saved set.
     */
    public static void startCutscene(int index) {
        cutsceneActive = true;
        Camera.a = false;
        cutsceneIndex = index;
        cutsceneStep = 0;
        popupRect[0] = 0;
        popupRect[1] = 0;
        popupRect[2] = Screen.b;
        popupRect[3] = Screen.c;
        popupRect[4] = 0;
        // The dialog band is two lines plus 30 pixels. With a line height of 16 it is 62 high, and
        // the 32-pixel text box starts 56 pixels above the bottom.
        popupRect[5] = (menu.lineHeight << 1) + 30;
        dialogBox.setBounds(popupRect[0] + 8, popupRect[3] - popupRect[5] + 6, popupRect[2] - 16, menu.lineHeight << 1, 0);
        dialogBox.a();
        dialogBox.pageSize = dialogBox.lineHeight << 1;
        dialogBox.m = false;
        // The first triple is read directly: its text from index 2 and its flags from index 0.
        dialogBox.a(texts[Character.ae[cutsceneIndex][2]]);
        cutsceneFlip = (Character.ae[cutsceneIndex][0] & 1024) == 0;
        Screen.savedZones = Screen.touchZones;
        Screen.touchZones = softKeys[4];
    }

    /**
     * Restores the touch zones saved by startCutscene and sets Camera.a back to true.
     */
    private static void endCutscene() {
        cutsceneActive = false;
        Camera.a = true;
        Screen.touchZones = Screen.savedZones;
    }

    /**
     * Resets the battle machine to state 0 with party member 0 and starts animation 46 on
     * currentScene, which then serves as the target marker.
     */
    public static void startBattle(boolean active, int mode) {
        battleActive = active;
        battleCounter = 0;
        battleState = 0;
        heroIndex = 0;
        currentScene.play(46, 0);
    }

    private static void closePopup() {
        popupOpen = false;
        Camera.a = true;
    }

    /**
     * Draws S in red when negative and in green with a plus sign otherwise, then T in blue 30
     * pixels lower, each twice one pixel apart. y is 55 above the character plus offset. Example:
     * a character at y 200 with Camera.viewY 0 and an offset of 25 gets its text at 170.
     */
    private static void drawDamageNumbers(Graphics graphics, Character character, int offset) {
        if (character == null || offset <= 0) {
            return;
        }
        int x = character.x - Camera.viewX + (character.flipped ? -15 : -10);
        int y = character.y - Camera.viewY - 25 - 30 + offset;
        if (character.S != 0) {
            graphics.setColor(character.S < 0 ? 16711680 : 65280);
            String text = new StringBuffer().append(character.S < 0 ? "" : "+").append(character.S).toString();
            graphics.drawString(text, x, y, 20);
            graphics.drawString(text, x + 1, y, 20);
        }
        if (character.T != 0) {
            graphics.setColor(255);
            String text = new StringBuffer().append(character.T < 0 ? "" : "+").append(character.T).toString();
            graphics.drawString(text, x, y + 30, 20);
            graphics.drawString(text, x + 1, y + 30, 20);
        }
    }

    /**
     * Looks for the next party member through Character.a(0, heroIndex, 1, false). A failed flee,
     * or a result not above heroIndex, starts the enemy turn in state 5 from Character.b(1,
     * false); otherwise that member acts in state 0.
     */
    private static Character pickNextActor(boolean failed) {
        int next = Character.a(0, heroIndex, 1, false);
        if (failed || next <= heroIndex) {
            heroIndex = 0;
            menuIndex = Character.b(1, false);
            battleState = 5;
        } else {
            battleState = 0;
            heroIndex = next;
        }
        Character.m(1);
        Character.m(0);
        return Character.i(0, heroIndex);
    }

    /**
     * Lays out the text only on the first frame after changeState set dialogPending, then draws it
     * every frame, with leftLabel at the bottom left and rightLabel at the bottom right.
     */
    private static void drawDialog(Graphics graphics, String text, String leftLabel, String rightLabel) {
        if (dialogPending) {
            dialogPending = false;
            if (dialogBox == null) {
                dialogBox = new TextBox(20, 0, Screen.font);
            }
            dialogBox.setBounds(10, 10, Screen.b - 20, Screen.c - dialogBox.lineHeight - 20, 10);
            dialogBox.a();
            dialogBox.anchor = 17;
            dialogBox.a(text);
        }
        Screen.c(0);
        graphics.setColor(0xFFFFFF);
        dialogBox.a(graphics);
        Screen.a(graphics);
        if (leftLabel != null) {
            graphics.drawString(leftLabel, 2, Screen.c - dialogBox.lineHeight, 20);
        }
        if (rightLabel != null) {
            graphics.drawString(rightLabel, Screen.b - 2, Screen.c - dialogBox.lineHeight, 24);
        }
    }

    /**
     * The name text index sits at base + 4; -1 gives an empty string.
     */
    public static String getItemName(int base) {
        short textIndex;
        if ((textIndex = Character.itemTable[base + 4]) == -1) {
            return "";
        }
        return texts[textIndex];
    }

    /**
     * Lists the non-zero values among the first four offsets, each after its prefix from
     * mBracketTexts row 0, with a plus sign on positive values. Example: values 5, 0, -3, 0 give
     * "[ +5  { -3  ".
     */
    public static String describeStats(int base) {
        StringBuffer stringBuffer = new StringBuffer(30);
        int stat = 0;
        while (stat < 4) {
            int value;
            if ((value = Character.itemTable[base + stat]) != 0) {
                stringBuffer.append(mBracketTexts[0][stat]);
                if (value > 0) {
                    stringBuffer.append("+");
                }
                stringBuffer.append(value);
                stringBuffer.append("  ");
            }
            ++stat;
        }
        return stringBuffer.toString();
    }

    /**
     * Starts the wipe drawn in state 7. Moving Screen.b >> 4 per frame, it covers the screen after
     * 16 frames and ends after 32; Camera.a stays false until then.
     */
    public static void startWipe() {
        wipePosition = 0;
        wipeSpeed = Screen.b >> 4;
        Camera.a = false;
    }

    /**
     * Standard RC4 key schedule. The box holds signed bytes, but masking each sum with 255 keeps
     * the index arithmetic modulo 256. The key must not be empty.
     */
    private void rc4Init(byte[] key) {
        int index = 0;
        while (index < 256) {
            this.rc4Box[index] = (byte)index;
            ++index;
        }
        int swapIndex = 0;
        index = 0;
        while (index < 256) {
            swapIndex = swapIndex + this.rc4Box[index] + key[index % key.length] & 255;
            byte value = this.rc4Box[index];
            this.rc4Box[index] = this.rc4Box[swapIndex];
            this.rc4Box[swapIndex] = value;
            ++index;
        }
        this.rc4I = 0;
        this.rc4J = 0;
    }

    /**
     * Hashes the default-encoded bytes from last to first, as hash = hash * 147 xor byte, starting
     * from 147 with int overflow. Example: "a" (byte 97) gives 147 * 147 = 21609, and 21609 xor 97
     * = 21512.
     */
    private static final int hashString(String string) {
        byte[] bytes = string.getBytes();
        int hash = 147;
        try {
            int index = bytes.length;
            while (index > 0) {
                hash = hash * 147 ^ bytes[--index];
            }
            return hash;
        }
        catch (Exception exception) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has finished, then the system clock.
     */
    public static long currentTime() {
        if (startCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null until the splash has finished. With a null class, it adds a leading slash if
     * one is missing and loads through the String class.
     */
    public static InputStream openResource(Class clazz, String string) {
        if (startCount >= 1) {
            if (clazz != null) {
                return clazz.getResourceAsStream(string);
            }
            if (!string.startsWith("/")) {
                string = "/" + string;
            }
            return "".getClass().getResourceAsStream(string);
        }
        return null;
    }

    /**
     * Subtracts 1 from each character, then xors it with its position. Example: "bc" becomes "ac",
     * since b - 1 = 97 xor 0 = 97 and c - 1 = 98 xor 1 = 99.
     */
    private String decodeString(String string) {
        char[] chars = new char[string.length()];
        string.getChars(0, string.length(), chars, 0);
        int key = 0;
        int index = 0;
        while (index < chars.length) {
            chars[index] = (char)(chars[index] - 1 ^ key++);
            ++index;
        }
        return new String(chars);
    }

    /**
     * Standard RC4 stream step. It continues from the saved indices, xors length bytes from input
     * into output, and saves the indices back. Each byte is read before it is written, so input
     * and output may be the same array.
     */
    private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        int i = this.rc4I;
        int j = this.rc4J;
        int index = 0;
        while (index < length) {
            i = i + 1 & 255;
            j = j + this.rc4Box[i] & 255;
            byte value = this.rc4Box[i];
            this.rc4Box[i] = this.rc4Box[j];
            this.rc4Box[j] = value;
            output[outputOffset + index] = (byte)(input[inputOffset + index] ^ this.rc4Box[this.rc4Box[i] + this.rc4Box[j] & 255]);
            ++index;
        }
        this.rc4I = i;
        this.rc4J = j;
    }

    /**
     * Standard SHA-1 initial values; hashE is written twice and ends with the standard fifth
     * value. The block and schedule are allocated here because sha1Finish releases them.
     */
    private final void sha1Init() {
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = 0;
        this.byteCount = 0L;
        this.bufferLength = 0;
        this.hashE = -1009589776;
        this.block = new byte[64];
        this.words = new int[80];
    }

    private static void writeIntBE(byte[] byArray, int offset, int value) {
        byArray[offset] = (byte)(value >>> 24);
        byArray[offset + 1] = (byte)(value >>> 16);
        byArray[offset + 2] = (byte)(value >>> 8);
        byArray[offset + 3] = (byte)value;
    }

    /**
     * Standard SHA-1 compression of the 64-byte block at offset: it expands the block to 80 words,
     * runs four rounds of 20 steps and adds the result to the chaining values. byteCount grows by
     * 512, the block's size in bits.
     */
    private void sha1Block(byte[] input, int offset) {
        int[] w = this.words;
        int t = 0;
        while (t < 16) {
            // The top byte needs no mask, because the shift by 24 pushes its sign bits out.
            w[t] = input[offset] << 24 | (input[offset + 1] & 255) << 16 | (input[offset + 2] & 255) << 8 | input[offset + 3] & 255;
            ++t;
            offset += 4;
        }
        t = 16;
        while (t < 80) {
            int mixed = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = mixed << 1 | mixed >>> 31;
            ++t;
        }
        int a = this.hashA;
        int b = this.hashB;
        int c = this.hashC;
        int d = this.hashD;
        int e = this.hashE;
        t = 0;
        while (t < 20) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }
        while (t < 40) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }
        while (t < 60) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }
        while (t < 80) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
            ++t;
        }
        this.hashA += a;
        this.hashB += b;
        this.hashC += c;
        this.hashD += d;
        this.hashE += e;
        this.byteCount += 512L;
    }

    private final void sha1Finish(byte[] output, int offset) {
        byte[] pad = this.block;
        if (pad != null) {
            int position = this.bufferLength;
            // bitLength is the bits already hashed plus the bits buffered. Example: 7 buffered
            // bytes and no full block give 56.
            long bitLength = this.byteCount + (position << 3);
            pad[position++] = -128;
            // The marker is followed by zeros up to byte 56, then the 64-bit length. When the
            // marker ends past byte 56, an extra block is hashed first. Example: 60 buffered bytes
            // end at 61 and take two blocks.
            if (position > 56) {
                while (position < 64) {
                    pad[position++] = 0;
                }
                this.sha1Block(pad, 0);
                position = 0;
            }
            while (position < 56) {
                pad[position++] = 0;
            }
            GameCanvas.writeIntBE(pad, 56, (int)(bitLength >> 32));
            GameCanvas.writeIntBE(pad, 60, (int)bitLength);
            this.sha1Block(pad, 0);
            // The buffers are released here, so only sha1Init may follow before more updates;
            // finishing again only writes the same digest.
            this.block = null;
            this.words = null;
        }
        GameCanvas.writeIntBE(output, offset, this.hashA);
        GameCanvas.writeIntBE(output, offset + 4, this.hashB);
        GameCanvas.writeIntBE(output, offset + 8, this.hashC);
        GameCanvas.writeIntBE(output, offset + 12, this.hashD);
        GameCanvas.writeIntBE(output, offset + 16, this.hashE);
    }

    private final byte[] sha1Digest() {
        byte[] byArray = new byte[20];
        this.sha1Finish(byArray, 0);
        return byArray;
    }

    /**
     * Tops up a partial block first, hashes whole 64-byte blocks straight from input, and keeps
     * the remainder in block. When the input cannot fill the partial block, it is only appended.
     */
    private final void sha1Update(byte[] input, int offset, int length) {
        if (this.bufferLength > 0) {
            int fill = 64 - this.bufferLength;
            if (length >= fill) {
                System.arraycopy(input, offset, this.block, this.bufferLength, fill);
                this.sha1Block(this.block, 0);
                this.bufferLength = 0;
                offset += fill;
                length -= fill;
            }
        }
        while (length >= 64) {
            this.sha1Block(input, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(input, offset, this.block, this.bufferLength, length);
        this.bufferLength += length;
    }

    /**
     * Returns null until the splash has finished, or while nothing is current.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : startCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void markStarted() {
        ++startCount;
    }

    private static int readIntBE(byte[] byArray, int offset) {
        return (byArray[offset] & 255) << 24 | (byArray[offset + 1] & 255) << 16 | (byArray[offset + 2] & 255) << 8 | byArray[offset + 3] & 255;
    }

    // Checks the SHA-1 tag of the payload and returns its RC4-decrypted body.
    private byte[] decryptResource(byte[] key, byte[] payload) {
        int length = payload.length;
        // Payload layout: byte 0 is the type, bytes 1 to 7 are a salt, and the rest is encrypted.
        // The RC4 key is the SHA-1 of the salt followed by key. The last 20 plain bytes must equal
        // the SHA-1 of the 8-byte header plus all plain bytes before them. The plain bytes start
        // with a size and a marker that must be -1. Example: a 100-byte payload gives 92 plain
        // bytes, the tag at 72 to 91, and 64 data bytes.
        if (length >= 36 && payload[0] == this.mArchiveType) {
            this.sha1Init();
            this.sha1Update(payload, 1, 7);
            this.sha1Update(key, 0, key.length);
            this.rc4Init(this.sha1Digest());
            byte[] plain = new byte[length - 8];
            this.rc4Crypt(payload, 8, plain, 0, length - 8);
            this.sha1Init();
            this.sha1Update(payload, 0, 8);
            this.sha1Update(plain, 0, length - 28);
            byte[] digest = this.sha1Digest();
            int index = 0;
            while (index < 20) {
                if (digest[index] != plain[length - 28 + index]) {
                    throw new IllegalArgumentException();
                }
                ++index;
            }
            int size = GameCanvas.readIntBE(plain, 0);
            int marker = GameCanvas.readIntBE(plain, 4);
            // size comes from the data. A size below length - 36 makes the copy throw; a larger
            // one leaves zero bytes at the end.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            // The 16-byte key joins the first 8 bytes of two decoded strings. Any failure returns
            // null.
            System.arraycopy(this.decodeString("66h;88e4").getBytes(), 0, key, 0, 8);
            System.arraycopy(this.decodeString("fd1h61dc").getBytes(), 0, key, 8, 8);
            return this.decryptResource(key, mEncryptedData);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Decrypts the payload and turns its first 80 bytes into 20 decimal strings, each from 4
     * big-endian bytes. The image is decoded from byte 80 onward. The payload reference is then
     * dropped, and any exception ends the MIDlet through notifyDestroyed.
     */
    private void initSplash() {
        try {
            mEncryptedData = this.loadEncryptedData();
            int offset = 0;
            for (int i = 0; i < verifyStrings.length; ++i) {
                verifyStrings[i] = new StringBuffer().append("").append((mEncryptedData[offset] & 255) << 24 | (mEncryptedData[offset + 1] & 255) << 16 | (mEncryptedData[offset + 2] & 255) << 8 | mEncryptedData[offset + 3] & 255).toString();
                offset += 4;
            }
            this.mSplashImage = Image.createImage(mEncryptedData, 80, mEncryptedData.length - 80);
            mEncryptedData = null;
            if (this.mSplashImage == null) {
                midlet.notifyDestroyed();
            }
        }
        catch (Exception exception) {
            mEncryptedData = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws the string in white over four black copies offset by one pixel up, down, left and
     * right, giving a one-pixel outline.
     */
    private static final void drawOutlined(Graphics graphics, String string, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(string, x, y - 1, 20);
        graphics.drawString(string, x - 1, y, 20);
        graphics.drawString(string, x + 1, y, 20);
        graphics.drawString(string, x, y + 1, 20);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(string, x, y, 20);
    }

    /**
     * Hands control to CMidlet: buildGame, then showGame. run ignores any exception they throw.
     */
    public void shutdown() throws Exception {
        ((CMidlet)midlet).buildGame();
        ((CMidlet)midlet).showGame();
    }

    /**
     * Per-frame hook of the splash loop; its body is empty.
     */
    private void update() {
    }

    /**
     * Sets up the 32-frame splash: 64 ms per frame up to 2048. initSplash runs before the canvas
     * becomes current, so a failed decryption calls notifyDestroyed before setCurrent.
     */
    public GameCanvas(MIDlet midlet) {
        this.frameDelay = 64;
        this.runLimit = 2048L;
        GameCanvas.elapsedTime = 0L;
        GameCanvas.midlet = midlet;
        this.initSplash();
        this.setFullScreenMode(true);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this);
    }

    /**
     * Splash loop. While the canvas is shown, it repaints once per frame and sleeps for the rest
     * of frameDelay, and elapsedTime grows by frameDelay per frame whatever the real time. While
     * hidden, it loops without sleeping or counting. Afterwards startCount becomes 1 and shutdown
     * starts the game.
     */
    public void run() {
        while (GameCanvas.elapsedTime < this.runLimit) {
            if (this.isShown()) {
                long frameStart = System.currentTimeMillis();
                this.update();
                this.repaint();
                this.serviceRepaints();
                int spent = (int)(System.currentTimeMillis() - frameStart);
                if (spent < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - spent);
                    }
                    catch (Exception exception) {
                    }
                    GameCanvas.elapsedTime += (long)this.frameDelay;
                    continue;
                }
                GameCanvas.elapsedTime += (long)this.frameDelay;
            }
        }
        this.markStarted();
        try {
            this.shutdown();
        }
        catch (Exception exception) {
        }
    }

    /**
     * run blocks until the splash ends, so it gets its own thread.
     */
    public void startSplash() {
        new Thread(this).start();
    }

    /**
     * Before the start, each call decodes one verifyStrings entry until all 20 are done, clears
     * the screen to black and centres the splash image. After the start, it draws nothing here.
     */
    public void paint(Graphics graphics) {
        if (GameCanvas.startCount < 1) {
            if (this.paintCount < 20) {
                verifyStrings[this.paintCount] = this.decodeString(verifyStrings[this.paintCount]);
                ++this.paintCount;
            }
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0xFFFFFF);
            if (this.mSplashImage != null) {
                graphics.drawImage(this.mSplashImage, this.getWidth() / 2, this.getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * True when checkSeed14 differs from the hash of verifyStrings[14] minus elapsedTime, which is
     * 2048 after the splash. paint must have decoded the entry first, which takes 15 paint calls.
     */
    public static boolean checkHash14() {
        return (long)checkSeed14 != (long)GameCanvas.hashString(verifyStrings[14]) - GameCanvas.elapsedTime;
    }

    /**
     * Same test for entry 16 and checkSeed16; the entry is decoded after 17 paint calls.
     */
    public static boolean checkHash16() {
        return (long)checkSeed16 != (long)GameCanvas.hashString(verifyStrings[16]) - GameCanvas.elapsedTime;
    }

    /**
     * Same test for entry 15 and checkSeed15; the entry is decoded after 16 paint calls.
     */
    public static boolean checkHash15() {
        return (long)checkSeed15 != (long)GameCanvas.hashString(verifyStrings[15]) - GameCanvas.elapsedTime;
    }
}
