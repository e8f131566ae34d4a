/*
 * Runs the whole game on one full-screen canvas. run() asks for a repaint about every 66 ms and
 * waits until paint has finished. paint dispatches on screenId to the title, intro, main menu,
 * map, loading, status menu, battle and ending screens. Nearly all state is static and shared, so
 * the map renderer, the track and event script interpreters, the battle phases and the menus all
 * read and write the same fields. Level loading runs one step per frame in screen 9. Key presses
 * become visible to paint only after advanceInput latches them at the end of each frame, and
 * progress is saved as two byte buffers in a record store.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * State that paint dispatches on. 11 ends run's loop, 8 is the map, 9 level loading, 14 the
     * system menu over the map, 31 battle, and 35 and 36 the status menu and its pages.
     */
    public static int screenId;
    public static int subScreen;
    /**
     * State that the last setScreen left. Screens 5, 6, 37, 102 and 104 return to it when the
     * right soft key is pressed.
     */
    public static int backScreen;
    /**
     * Row on the main menu (7 entries) and page on the status menu (0 equipment, 1 items, 2
     * skills, 3 shop, 4 save); setScreen resets it for states 2 and 35.
     */
    public static int selection;
    /**
     * Second-level index: the hero shown on the equipment and skill pages, or the row on the save
     * and system menu.
     */
    public static int subSelection;
    public static boolean paused;
    public static boolean dirty;
    private static int startupDelay;
    private static Random random;
    public static Graphics graphics;
    /**
     * Frames since the last setScreen. paint increments it before dispatching, so a new state sees
     * 1 on its first frame; load steps and timed battle phases are keyed to it.
     */
    public static int stateTicks;
    public static long frameStart;
    public static long elapsedTime;
    /**
     * Cleared by run before each repaint and set at the very end of paint; run sleeps until it is
     * set again.
     */
    public static boolean frameReady;
    private static Sprite bgSprite;
    private static Sprite headerSprite;
    private static Sprite effectSprite;
    /**
     * -1 means no flash. Any other value makes renderFrame fill the whole screen once, yellow for
     * 0 and red otherwise, and then it returns to -1.
     */
    private static int screenFlash = -1;
    public static long elapsed;
    /**
     * Command list of the open submenu. Its cells are patched with setShort before each
     * drawCommands call, so the same table shows the current hero or price.
     */
    public static short[][] menuTable;
    /**
     * Index into popupTextIds for the notice that drawPopup shows. 0 means no notice, and a
     * non-zero value also freezes moveIndex.
     */
    public static byte popupType;
    /**
     * Frames left for the save-done notice; drawSaveMenu counts it down and ignores menu keys
     * meanwhile.
     */
    public static int savedMessageTimer;
    /**
     * Equipment slot 0 to 4 under the cursor, which also indexes slotPositions and slotIconFrames.
     */
    public static int slotIndex;
    public static int cursorColumn;
    public static int cursorRow;
    /**
     * Row in the small confirm box or party choice box; 0 is the top row.
     */
    public static int choiceIndex;
    // screen positions of the five equipment slots
    public static final int[][] slotPositions = {{73, 96}, {96, 115}, {93, 145}, {55, 145}, {49, 115}};
    /**
     * Stage bits of the open status page: 1 browsing, 2 choosing or confirming, 4 the last step.
     * hasFlags(7) tells whether any stage is active; 0 shows the page summary.
     */
    public static int flags;
    /**
     * Set when an empty list entry is confirmed while the slot holds an item, so the confirm box
     * asks about removal and the yes answer clears the slot.
     */
    public static boolean modified;
    // items available per hero and slot, zero-terminated
    public static byte[][][] slotItems = new byte[3][5][10];
    /**
     * Item equipped by each hero in each slot; saved and restored by the checkpoint code.
     */
    public static byte[][] unitEquipment = new byte[3][5];
    public static final int[] memberNameIds = {1030, 1035, 1238};
    /**
     * Y of the scrolling description text. 200 is the top of the bottom box, and cursor moves
     * reset it there.
     */
    public static int scrollY = 200;
    public static final int[] itemTypeTextIds = {1249, 1252, 1251, 1248, 1250};
    /**
     * Price per shop grid cell. Only cells 0 to 6 can be bought, since the shop returns early for
     * gridIndex above 6.
     */
    public static final int[] itemPrices = {30, 50, 100, 30, 50, 100, 200, 9999, 9999, 9999};
    /**
     * Entry 0 is never read because popupType 0 means no notice.
     */
    public static final int[] popupTextIds = {-1, 1258, 1259, 1261};
    /**
     * Text id shown on the next loading screen; -1 makes drawLoadingScreen pick one by level.
     */
    public static int loadingTextId;
    public static final int[] loadingTextIds = {1220, 1221, 1222, 1223};
    public static String[] texts;
    public static String[] levelStrings;
    /**
     * String chunk of archive /18 for each level, loaded into levelStrings at load step 1.
     */
    public static final int[] textBankIds = {2, 1, 3, 4, 4, 4, 4, 7, 6, 6, 7, 5};
    /**
     * Start and end positions in the laid-out string, two per line, written by layoutText and read
     * by drawWrappedText.
     */
    public static int[] scratchValues = new int[40];
    public static int textLines;
    /**
     * String last passed to layoutText, compared by reference to skip repeating the layout.
     */
    public static String currentMessage;
    public static int color;
    /**
     * Colour that a "\CR" code in drawTextRange returns to.
     */
    public static int savedColor = 2;
    public static short fontHeight;
    public static short glyphWidth;
    public static short fontSize;
    /**
     * Digits of the number being drawn, least significant first.
     */
    static char[] digitBuffer = new char[16];
    /**
     * Cutscene tracks: trackScripts[track][entry] holds an entry's bytes plus two trailing bytes
     * with its first command offset.
     */
    public static byte[][][] trackScripts;
    public static short[] trackIds;
    /**
     * Per track: the tick count while running, -1 when never started, -2 after it finished.
     */
    public static short[] trackTicks;
    /**
     * Current read offset into each entry's bytes; updateTracks moves it past a command group once
     * the group's start tick is reached.
     */
    public static int[][] scriptOffsets;
    /**
     * Set while a dialogue box or timed message is up. It stops player updates and makes
     * hasActiveTracks report false, which pauses cutscenes.
     */
    public static boolean busy;
    /**
     * When set, updateWorld runs the remaining track ticks at once and then clears it; updateFade
     * treats it as an immediate confirm.
     */
    public static boolean confirmed;
    public static int letterboxTarget;
    public static int letterboxHeight;
    /**
     * 5 shows the speaker dialogue box, 6 the timed centred message, and -1 or any value below 5
     * nothing.
     */
    public static int hintState;
    public static String hintText;
    public static int speakerIndex;
    public static int hintLinesLeft;
    public static int hintFirstLine;
    /**
     * One 240 by 10 strip of a single ARGB value; drawPanel and command 28 tile it with alpha
     * processing on, so panels tint what lies beneath.
     */
    private static int[] panelPixels = new int[2400];
    /**
     * Speaker name text for each speakerIndex, matching the portrait frame of the same index in
     * levelSprites[3].
     */
    public static final int[] nameTextIds = {1030, 1031, 1035, 1033, 1037, 1034, 1032, 1029, 1038, 1036, 1066, 1064, 1230, 1065,
            1231, 1232, 1233, 1234, 1235, 1236, 1237, 1238};
    /**
     * Track id started when the pending battle is won or escaped; 0 means none.
     */
    public static int pendingReward;
    public static int countdown;
    /**
     * Argument byte count for script opcodes 100 to 106, indexed by opcode minus 100.
     */
    static final int[] stepOffsets = {6, 2, 2, 0, 2, 4, 2};
    /**
     * Name of the open archive; loadResource does nothing when asked for the same name again.
     */
    private static String resourceName;
    private static InputStream resourceStream;
    /**
     * Bytes consumed from the current chunk file, used by seekTo to skip forward or reopen.
     */
    private static int streamPos;
    private static short resourceCount;
    /**
     * Byte offsets of the entries of the current chunk, with one extra value marking the end of
     * the last entry.
     */
    private static int[] resourceOffsets;
    private static short chunkCount;
    /**
     * First entry index of each chunk; chunk n other than 0 lives in a separate file named like
     * the archive plus "." and n.
     */
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] readBuffer;
    /**
     * 256 values per full turn, read from archive /20 by loadSinTable.
     */
    static int[] sinTable;
    /**
     * Battle background sprite for each level; -1 means the level has none.
     */
    public static final int[] battleBgIds = {-1, 4, -1, 5, -1, 5, 4, 4, 7, -1, 6, 5};
    /**
     * Archive holding each level's actor data, scripts and map layers.
     */
    private static String[] resourcePaths = {"/5", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/6", "/7"};
    public static int currentLevel = 1;
    public static Actor player;
    public static Actor interactTarget;
    public static Actor talkActor;
    /**
     * Raw actor records of the level, read by scanUsedFlags and loadEntities.
     */
    private static byte[] actorData;
    /**
     * Map actors, 200 slots. Removed actors leave null slots whose indices go to freeSlots.
     */
    public static Actor[] actorPool;
    /**
     * Temporary actors spawned by type-3 track entries, at most 10.
     */
    public static Actor[] activeActors;
    /**
     * Actors sorted by depth for the current frame, rebuilt by buildDrawList.
     */
    public static Actor[] drawList;
    /**
     * Highest pool slot used so far, not the number of live actors.
     */
    public static int mobCount;
    public static int activeCount;
    public static int drawCount;
    public static int[] freeSlots;
    public static int freeCount;
    /**
     * Per-actor state indexed by an actor's flagIndex; removeActor writes -99 for the removed
     * actor.
     */
    public static byte[] actorFlags;
    /**
     * Width of the current map in 16-pixel tiles; the alternate map's sizes are kept apart and
     * exchanged by swapLayers.
     */
    public static int mapTileWidth;
    public static int mapHeight;
    public static int altMapWidth;
    public static int altMapHeight;
    public static int altMapPixelWidth;
    public static int altMapPixelHeight;
    public static int warpX;
    public static int warpY;
    public static int warpDir;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * World x of the current map's left edge: 0 for the main map, and the main map's pixel width
     * while the alternate map is shown.
     */
    public static int mapOriginX;
    /**
     * mapOriginX counted in tiles, used by getCollisionTile to turn world tile columns into layer
     * columns.
     */
    public static int cameraOffset;
    public static int mapOriginY;
    public static boolean altMapActive;
    /**
     * Set when a saved game was on the alternate map; processLoadStep swaps once loading finishes.
     */
    public static boolean swapMapOnLoad;
    /**
     * Track to start when loading finishes; -1 means none, and it also decides whether loading
     * ends with a fade.
     */
    public static int pendingMusic;
    /**
     * Five layers of the current map: 0 and 1 tile ids, 2 and 3 their mirror bits at four tiles
     * per byte, 4 collision types.
     */
    public static byte[][] mapLayers;
    private static byte[][] altMapLayers;
    private static byte[] currentMapLayer;
    /**
     * Undo stack of collision edits as (old value, index) pairs; undoLayerEdits pops them.
     */
    static int[] layerEdits;
    static int editTop;
    /**
     * Camera limits from the map size or a save; updateMapCamera clamps to them every frame.
     */
    public static int minCameraX;
    public static int maxCameraX;
    public static int minCameraY;
    public static int maxCameraY;
    public static int cameraX;
    public static int cameraY;
    /**
     * Point the camera moves towards; it moves by at most followSpeed pixels per frame.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraSpeedX;
    public static int cameraSpeedY;
    /**
     * One-shot camera targets; non-zero values replace the computed target once and are then
     * cleared.
     */
    public static int targetOverrideX;
    public static int targetOverrideY;
    /**
     * Extra camera limits set elsewhere; 0 means no extra limit, and updateMapCamera zeroes them
     * all on a snap.
     */
    public static int clampMinX;
    public static int clampMaxX;
    public static int clampMinY;
    public static int clampMaxY;
    /**
     * Largest camera step per frame, 14 when the focus stands still and growing to 28 while it
     * moves.
     */
    public static int followSpeed;
    public static int lastPlayerX;
    public static int lastPlayerY;
    /**
     * Actor the camera follows; updateMapCamera(2) sets it to the player.
     */
    public static Actor focusActor;
    public static Actor focusEntity;
    /**
     * Set while a cutscene track drives the camera, which skips following.
     */
    public static boolean cameraLocked;
    public static boolean cameraSnap;
    public static boolean cameraHold;
    /**
     * Visible world rectangle as left, top, right, bottom, refreshed at the end of
     * updateMapCamera.
     */
    public static int[] viewRect = new int[4];
    /**
     * Track started when the current one stops; -1 means none.
     */
    public static int queuedTrack;
    /**
     * Frames of shake left; shakeMode true shakes vertically, false horizontally.
     */
    static int cameraShift;
    static boolean shakeMode;
    /**
     * Tile cache of 256 by 336 pixels, 16 columns by 21 rows of tiles, one more each way than the
     * 240 by 320 screen; it wraps in both directions.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Forces the next updateTileWindow to redraw every visible tile into the back buffer.
     */
    public static boolean fullRedraw;
    /**
     * Tile columns and rows already present in the back buffer.
     */
    private static int drawTileX1;
    private static int drawTileY1;
    private static int drawTileX2;
    private static int drawTileY2;
    /**
     * Settings for remapping back buffer rows in 20-row bands; cacheLast -1, as after resetCamera,
     * turns the remapping off.
     */
    public static int cacheFirst = -1;
    public static int cacheLast = -1;
    public static int cacheOld = -1;
    public static int cacheBoundary = -1;
    public static int cacheOffset;
    /**
     * Four tile sprite ids per level: main map layers 0 and 1, then alternate map layers 0 and 1;
     * -1 means none.
     */
    private static final byte[] tilesetIds = {0, 1, 2, 3, 8, 1, -1, -1, 9, 10, -1, -1, 11, 12, -1, -1, 2, 3, -1, -1, 0, 14, 2,
            3, 8, 1, -1, -1, 8, 1, -1, -1, 15, 16, -1, -1, 17, 18, 2, 3, 4, 5, -1, -1, 6, 7, -1, -1};
    /**
     * Tile images for the current map's two layers; swapLayers exchanges them with rightSprites
     * along with the layers.
     */
    public static Sprite[] leftSprites = new Sprite[2];
    public static Sprite[] rightSprites = new Sprite[2];
    /**
     * Palette applied when tile sprites are built; some levels and script command 18 change it.
     */
    public static int tilePalette = 0;
    /**
     * Which of the 13 level sprites this level's actors need, filled by scanUsedFlags.
     */
    private static int[] levelLoadFlags;
    public static Sprite[] levelSprites;
    public static Sprite[] battleSprites;
    /**
     * Flags pressed during the previous frame; isPressed reads them.
     */
    static int keysPressed;
    /**
     * Flags collected by keyPressed since the last advanceInput.
     */
    static int tempKeysPressed;
    /**
     * Flags currently held, kept up to date by the key callbacks.
     */
    static int cacheKeyState;
    /**
     * Held flags as of the last frame; isHeld reads them.
     */
    static int keysState;
    /**
     * Frames the current held combination has lasted.
     */
    static int heldFrames;
    static int keysReleased;
    /**
     * Frames since the last frame that had a new press.
     */
    static int consecutiveFrames;
    /**
     * Set when the level is loaded from a save; load step 61 consumes it and loadLevel keeps the
     * saved camera limits.
     */
    public static boolean loadedFromSave;
    /**
     * Record 1 of the save store: script variables, cell counters and carried items, written by
     * packHeader.
     */
    public static byte[] saveBuffer;
    /**
     * Record 2 of the save store. Byte 0 is 1 when a save exists, and the main menu reads it to
     * choose between new game and continue.
     */
    public static byte[] recordBuffer;
    /**
     * Player position and direction read from a save.
     */
    public static int savedSpawnX;
    public static int savedSpawnY;
    public static int savedSpawnDir;
    public static byte saveFlag;
    /**
     * Strength 0 to 255 of the interlaced fade bars in renderFrame.
     */
    public static int fadeLevel;
    public static int fadeColor;
    /**
     * Overlay or fade mode run by updateFade: 4 fade out, 5 fade in, 6 paged text, 11 choice menu,
     * 13 info text, 0 none.
     */
    public static int fadeMode;
    public static int fadeParam;
    private static int fadeTimer;
    /**
     * Highlighted entry in the choice overlay of fade mode 11.
     */
    public static int cursorIndex;
    /**
     * Event scripts of each map cell, one byte array per entry; the last byte of each holds the
     * offset where a suspended script resumes.
     */
    public static byte[][][] mapCells;
    /**
     * Item records of 13 bytes, read by runEvent for names, bonuses and flags.
     */
    public static byte[] itemTable;
    /**
     * One counter per map cell, changed by event opcode 7 and tested by entry conditions.
     */
    public static byte[] flagBuf;
    /**
     * Hero stat rows loaded by loadTables; saveCheckpoint copies live stats back before saving.
     */
    public static short[][] unitStats;
    /**
     * Caps used by levelUp and addXp: [0] level, [1] experience, [2] max HP, [3] max MP, [4]
     * attack, [5] defense, [6] agility, [7] speed.
     */
    public static final short[] statLimits;
    /**
     * Script variables. [255] holds the last answer of a popup or choice, and the previous answers
     * wait in historyBuffer.
     */
    public static int[] scriptVars;
    public static int cmd14Value;
    /**
     * Saved active flags of enclosing event branches; condDepth indexes the innermost.
     */
    public static boolean[] condStack;
    public static int condDepth;
    /**
     * Stack of earlier scriptVars[255] values; historyIndex starts at 0 and is pre-incremented on
     * push.
     */
    public static byte[] historyBuffer;
    public static int historyIndex;
    public static int notifyTimer;
    /**
     * Item carried in the first slot, -1 for none; runEvent's condition bit 32 and opcodes 17, 27
     * and 28 read it.
     */
    public static int primaryItem;
    public static int secondaryItem;
    /**
     * Flag byte of the item being offered: bit 1 picks popup 11 over 5, bit 2 marks the first item
     * slot.
     */
    public static int dialogFlags;
    public static String[] menuLabels;
    /**
     * Command list drawn over the map by drawScene; null means no dialog.
     */
    public static short[][] overlayCommands;
    public static short[][] primaryItemResource;
    public static short[][] secondaryItemResource;
    public static String primaryItemName;
    public static String secondaryItemName;
    /**
     * Null, so assigning it clears a list and comparing with it is a null test.
     */
    public static final short[][] emptyCommandList;
    public static short[][][] cmdTable;
    /**
     * Value stack shared with drawCommands opcode 100, which pops values into command cells;
     * registerIndex is the stack size.
     */
    public static int[] registers;
    public static int registerIndex;
    public static int money;
    public static int itemCost;
    public static int gridIndex;
    /**
     * Stock of each consumable kind; the item grid shows kinds 0 to 6.
     */
    public static byte[] itemCounts;
    /**
     * MP cost of each skill column in the battle skill menu.
     */
    public static final int[] skillCosts;
    public static int levelCap;
    public static Unit[] enemies;
    public static Unit[] party;
    /**
     * Living heroes in turn order, built by prepareHeroTurns; actingCount is their number.
     */
    public static Unit[] actingHeroes;
    public static int heroTurn;
    public static int actingCount;
    /**
     * Markers drawn over the selected unit and the highlighted battle command.
     */
    public static Unit cursorMarker;
    public static Unit commandMarker;
    public static int partySize;
    public static int totalCheckpoint;
    public static int enemyCount;
    /**
     * Counters compared with actingCount and enemyCount to end a battle.
     */
    public static int fallenHeroes;
    public static int defeatedEnemies;
    public static int xpReward;
    public static int goldReward;
    public static int dropCount;
    /**
     * Battle phase: 0 choose command, 1 choose target, 2 actions run, 4 victory pause, 5 defeat, 6
     * victory messages, 8 skill menu, 9 escaped, 10 escape failed.
     */
    public static int battlePhase;
    public static int messageStep;
    public static boolean heroesActing;
    public static boolean targetAll;
    /**
     * Screen positions of the five battle commands.
     */
    public static final int[][] commandPositions;
    /**
     * Keys that move the command cursor away from each command position.
     */
    public static final int[] commandKeys;
    /**
     * Row of fixedEnemyTypes for the next battle; -1 picks enemies at random from stageEnemyTypes.
     */
    public static int forcedEncounter;
    public static boolean battleActive;
    public static int selectedPartyMember;
    public static int selectedItem;
    /**
     * Enemy types that random battles may draw from on each level.
     */
    public static final int[][] stageEnemyTypes;
    /**
     * Bit n set means battle sprite n is loaded at step 34 + n for that level.
     */
    public static final int[] battleSpriteMask;
    public static final int[][] fixedEnemyTypes;
    public static int commandIndex;
    /**
     * Status panel frame for each party size.
     */
    private static final byte[] partyFrameIds;
    public static final int[] classNameIds;
    private static boolean exitConfirm;
    private static int exitChoice;
    public static int prologuePage;
    public static int prologueTextId;
    private static Player bgmPlayer;
    public static boolean soundOn;
    private static int currentSound;
    /**
     * Music track for each level, played when state 8 is entered.
     */
    public static final int[] areaMusic;
    /**
     * In-memory copies of the 11 music files from archive /21.
     */
    private static InputStream[] soundStreams;
    public static BitmapFont font;
    /**
     * Five item groups loaded from /config; getItemSlot picks the group. Column 0 is the item id,
     * 2 the icon frame and 11 the name text.
     */
    public static final short[][][] slotTables;
    public static final int[] slotIconFrames;
    /**
     * Up to five timed effects of seven ints each: type, target actor id, then five parameters.
     */
    public static int[][] drawQueue;
    public static int drawQueueSize;
    private static Image background;
    private static int[] bounceOffsets;
    private static int[] dropOffsets;
    private static int introRow;
    private static Image[] frameImages;
    /**
     * Rows of the logo animation: a frame and y offset for each of three columns, then a delay in
     * milliseconds.
     */
    private static int[][] introScript;
    private static boolean introPlaying;
    private static int frameDelay;
    private static Image imgTitle;
    private static Image imgHud;
    private static Image imgMenu;
    private static int[] columnX;
    private static Image gameLogo;
    private static Image imgBanner;
    private static Image imgAskText;
    private static Image imgLine;
    public static Image backImage;
    public static Image frontImage;
    public static Image lastImage;

    static {
        // Fixed record sizes; loadRecords reads both records into these buffers, and saveRecords
        // writes them whole.
        saveBuffer = new byte[1024];
        recordBuffer = new byte[512];
        savedSpawnX = 0;
        savedSpawnY = 0;
        savedSpawnDir = 0;
        // Level, experience and stat caps, in the order levelUp uses them.
        statLimits = new short[]{40, 8190, 9999, 9999, 999, 999, 999, 99};
        scriptVars = new int[256];
        condStack = new boolean[10];
        historyBuffer = new byte[10];
        primaryItem = -1;
        secondaryItem = -1;
        emptyCommandList = null;
        registers = new int[16];
        money = 100;
        itemCounts = new byte[10];
        skillCosts = new int[]{15, 30, 50, 20};
        levelCap = 45;
        enemies = new Unit[3];
        party = new Unit[3];
        actingHeroes = new Unit[3];
        partySize = 1;
        enemyCount = 3;
        // Command slots: 0 right, 1 lower right, 2 lower left, 3 left, 4 top.
        commandPositions = new int[][]{{159, 150}, {147, 196}, {93, 196}, {81, 150}, {120, 120}};
        // Key flag masks as keyToFlag builds them; for example 37136 is the down and left arrows
        // plus keys 8 and 4.
        commandKeys = new int[]{37136, 20500, 24644, 41280, 12368};
        forcedEncounter = -1;
        stageEnemyTypes = new int[][]{{0}, {3}, {0}, {3, 4, 5}, {0}, {3, 4, 5}, {8, 9}, {8, 9}, {8, 9}, {0}, {3, 4, 5, 7}, {10, 11}};
        // For example 3584 sets bits 9, 10 and 11, so battle sprites 9 to 11 load for that level.
        battleSpriteMask = new int[]{0, 50688, 0, 3584, 0, 3584, 49152, 49152, 49152, 0, 11776, 196608};
        fixedEnemyTypes = new int[][]{{8, 9, 8}, {3, 3, 3}, {3, 4, 3}, {3, 3, 3}, {4, 4, 4}};
        partyFrameIds = new byte[]{9, 9, 10, 11};
        classNameIds = new int[]{1030, 1035, 1238};
        prologueTextId = -1;
        soundOn = false;
        areaMusic = new int[]{0, 3, 0, 2, 6, 6, 3, 3, 7, 9, 2, 4};
        soundStreams = new InputStream[11];
        slotTables = new short[5][][];
        slotIconFrames = new int[]{81, 84, 83, 80, 82};
        drawQueue = new int[5][7];
        bounceOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        dropOffsets = new int[]{18, 15, -2, 0};
        introRow = 0;
        introPlaying = true;
        frameDelay = 40;
        columnX = new int[]{35, 88, 140};
        backImage = null;
        frontImage = null;
        lastImage = null;
    }

    /**
     * Loads the title sprites from archive /1. The background and header sprites are built into
     * images and their source data dropped, while effectSprite is only loaded. Any exception is
     * swallowed, leaving the sprites as they were.
     */
    private static void initLoading(int frame) {
        try {
            loadResource("/1");
            bgSprite = loadSprite(0);
            bgSprite.buildImages(frame, 0, -1, -1);
            bgSprite.releaseSource();
            headerSprite = loadSprite(1);
            headerSprite.buildImages(0, 0, -1, -1);
            headerSprite.releaseSource();
            effectSprite = loadSprite(2);
            closeResource();
        } catch (Exception e) {
            // the loading screen is optional
        }
    }

    /**
     * backScreen -1 marks that no state has been left yet. The loading graphics are set up
     * before the rest of the system starts.
     */
    GameCanvas() {
        paused = false;
        // Seeded from the clock, so battle rolls differ between runs.
        random = new Random(System.currentTimeMillis());
        screenId = 0;
        backScreen = -1;
        stateTicks = 0;
        // The title sprites are needed by the main menu and the prologue before initGame loads the
        // rest.
        initLoading(0);
        initSystem();
    }

    // one-time setup of the text metrics and the panel strip, before screen 0 draws anything
    private static void initSystem() {
        initFonts();
        clearTable();
    }

    // data tables that the map and battle code read: the sine table and the item tables; and the
    // saved records, so that recordBuffer[0] tells the main menu whether a save exists
    private static void initData() throws Exception {
        // Fills sinTable, then slotTables from /config, then both save records.
        loadSinTable();
        loadConfig();
        loadRecords();
    }

    // the bitmap font, and the intro script with the title and intro images
    private static void loadResources() {
        // loadFont must succeed for any text to appear, since drawChar draws through font.
        loadFont();
        buildIntroScript();
    }

    // the heroes start with no item offered or equipped in any slot
    private static void initEquipment() {
        // Both tables are zero-filled; 0 means no item.
        clearSlotItems();
        clearEquipment();
    }

    // confirm/back handling for the status menu (states 35 and 36) and state 14
    public static final void handleStatusKeys(int keyMask) {
        // The left soft key always confirms; the caller's mask adds more keys, 327712 from
        // drawStatusSelect and 65568 from updateScreen.
        if (isPressed(0x40000 | keyMask)) {
            if (screenId == 35) {
                // Each page has its own command table, 72 plus the page row, so the save page (4)
                // uses table 76.
                menuTable = getCommand(72 + selection);
                subSelection = 0;
                screenId = 36;
                // The item and shop pages open straight into browsing with the grid cursor at the
                // top left.
                if (selection == 1 || selection == 3) {
                    resetCursor();
                    setFlags(1);
                    return;
                }
            } else if (screenId == 36) {
                // Confirming again on a page clears any notice, slot and cursor and restarts stage
                // 1 at the top of the description.
                popupType = 0;
                resetSlot();
                resetCursor();
                scrollY = 200;
                setFlags(1);
                return;
            }
        } else if (isPressed(131072)) {
            // Leaving to state 8 goes through setScreen, so area music restarts and battleActive is
            // cleared.
            if (screenId == 35) {
                overlayCommands = emptyCommandList;
                setScreen(8);
                return;
            }
            // Going back from 36 to 35 assigns state directly. This skips setScreen's side effects:
            // no tick reset, no backScreen update, no sound stop and no key clearing.
            if (screenId == 36) {
                menuTable = null;
                screenId = 35;
                return;
            }
            // State 14 shares this handler, and back there returns to the map.
            if (screenId == 14) {
                menuTable = null;
                setScreen(8);
            }
        }
    }

    // wraps selection (or subSelection when useSub is set) through count entries
    public static final void moveSelection(int count, boolean vertical, boolean useSub) {
        int backward = 0;
        int moved = 0;
        // 49412 holds the up and down arrows and keys 2 and 8, and 16388 only up and 2, so up
        // steps backward. Horizontally 12368 holds left, right, 4 and 6, and 4112 left and 4.
        if (vertical) {
            if (isPressed(49412)) {
                moved = 1;
                if (isPressed(16388)) {
                    backward = 1;
                }
            }
        } else if (isPressed(12368)) {
            moved = 1;
            if (isPressed(4112)) {
                backward = 1;
            }
        }
        if (!useSub) {
            if (backward != 0) {
                // Adding count before the modulo keeps the value non-negative: with count 5,
                // stepping back from 0 gives 4.
                selection = (--selection + count) % count;
                return;
            }
            if (moved != 0) {
                selection = ++selection % count;
                return;
            }
        } else {
            if (backward != 0) {
                subSelection = (--subSelection + count) % count;
                return;
            }
            if (moved != 0) {
                subSelection = ++subSelection % count;
            }
        }
    }

    /**
     * Same key handling as moveSelection, applied to a passed index and returned; while a popup is
     * shown the index comes back unchanged.
     */
    public static final int moveIndex(int count, boolean vertical, int index) {
        if (popupType != 0) {
            return index;
        }
        int backward = 0;
        int moved = 0;
        if (vertical) {
            if (isPressed(49412)) {
                moved = 1;
                if (isPressed(16388)) {
                    backward = 1;
                }
            }
        } else if (isPressed(12368)) {
            moved = 1;
            if (isPressed(4112)) {
                backward = 1;
            }
        }
        if (backward != 0) {
            index--;
            // With count 2, stepping back from 0 gives 1, so two-row boxes wrap.
            index = (index + count) % count;
        } else if (moved != 0) {
            index++;
            index %= count;
        }
        return index;
    }

    public static final void setScreen(int newState) {
        // Each transition resets the frame count, remembers the old state, stops music and, after
        // the per-state setup, clears input.
        stateTicks = 0;
        backScreen = screenId;
        screenId = newState;
        stopMusic();
        // State 2 is the main menu with track 0, and state 31 a new battle with track 1.
        if (newState == 2) {
            selection = 0;
            playMusicLooped(0);
        } else if (newState == 8) {
            battleActive = false;
            // areaMusic has 12 entries, so currentLevel must stay within 0..11 here.
            playMusicLooped(areaMusic[currentLevel]);
        } else if (newState == 31) {
            resetBattle();
            playMusicLooped(1);
        } else if (newState == 33) {
            // State 33 is the prologue, which shows texts 1039 and then 1040.
            prologuePage = 0;
            prologueTextId = 1039;
        } else if (newState == 35) {
            selection = 0;
            subSelection = 0;
            // The status menu's own list (71) becomes the overlay, so it is drawn by drawScene
            // over the map.
            overlayCommands = getCommand(71);
        }
        // Clearing input stops the key that caused the switch from acting again in the new state.
        clearInput();
    }

    /**
     * Sets state 30 directly, without setScreen, so backScreen, stateTicks and sound are
     * untouched. subScreen keeps the state to enter after loading.
     */
    public static final void showPopup(int target) {
        screenId = 30;
        // A later return from state 30 sets screenId itself, and subScreen picks the popup.
        subScreen = target;
        elapsed = 0L;
    }

    /**
     * Runs from paint while screenId is 0. An exception reaches paint's handler with screenId
     * still 0, so the next frame runs initGame again.
     */
    private static void initGame() throws Exception {
        initData();
        texts = loadStrings(0);
        loadResources();
        initInventory();
        // Allocates mapCells and flagBuf, which resetLevelData and readHeader need.
        loadMapTiles();
        loadTables();
        // Static command lists from DataTables; getCommand indexes them.
        cmdTable = DataTables.allDataTables;
        initPools();
        initHeroes();
        initEquipment();
        pendingMusic = 0;
        loadingTextId = 1042;
        // Needs flagBuf from loadMapTiles, and leaves recordBuffer[0] intact so the menu still
        // sees a save.
        resetLevelData();
        loadSounds();
        // State 22 shows the title and then the sound question.
        setScreen(22);
    }

    public static final void drawStatusSelect() {
        // The map is drawn first so the status menu overlay sits on top of it.
        renderFrame();
        // The highlight frame for page n is frame 45 + n, drawn 24 pixels further right per page.
        levelSprites[2].drawFrame(graphics, 45 + selection, 59 + selection * 24, 40, 0);
        moveSelection(5, false, false);
        handleStatusKeys(327712);
    }

    public static final void drawHeroStatus() {
        if (menuTable != null) {
            // Row and column cells of table 72 hold the numbers that drawCommands prints for the
            // chosen hero.
            setShort(menuTable, 1, 1, party[subSelection].hp);
            setShort(menuTable, 2, 1, party[subSelection].mp);
            setShort(menuTable, 1, 6, party[subSelection].maxHp);
            setShort(menuTable, 2, 6, party[subSelection].maxMp);
            setShort(menuTable, 3, 1, party[subSelection].attack);
            setShort(menuTable, 4, 1, party[subSelection].defense);
            setShort(menuTable, 5, 1, party[subSelection].speed);
            setShort(menuTable, 6, 1, party[subSelection].agility);
            setShort(menuTable, 7, 1, party[subSelection].level);
            // Picks the portrait frame, which steps by 6 per hero.
            setShort(menuTable, 8, 2, 2 + subSelection * 6);
            setShort(menuTable, 9, 2, subSelection == 0 ? 29 : 13);
            setShort(menuTable, 15, 1, party[subSelection].exp);
            setShort(menuTable, 15, 6, party[subSelection].expNext);
            // Rows 10 and 13 belong to the second hero and rows 11 and 14 to the third; -1 in
            // column 1 hides them when the party is smaller.
            if (partySize > 1) {
                setShort(menuTable, 10, 2, subSelection == 1 ? 29 : 13);
                setShort(menuTable, 10, 1, 2);
                setShort(menuTable, 13, 1, 2);
            } else {
                setShort(menuTable, 10, 1, -1);
                setShort(menuTable, 13, 1, -1);
            }
            if (partySize > 2) {
                setShort(menuTable, 11, 2, subSelection == 2 ? 29 : 13);
                setShort(menuTable, 11, 1, 2);
                setShort(menuTable, 14, 1, 2);
            } else {
                setShort(menuTable, 11, 1, -1);
                setShort(menuTable, 14, 1, -1);
            }
            drawCommands(graphics, menuTable);
            drawEquipIcons();
        }
        // Left and right cycle through the heroes in the party.
        moveSelection(partySize, false, true);
    }

    public static final void drawOptionMenu() {
        if (menuTable != null) {
            drawCommands(graphics, menuTable);
        }
        moveSelection(2, true, true);
    }

    public static final void drawSkillMenu() {
        if (menuTable != null) {
            int rowOffset = 0;
            int textOffset = 0;
            // The offsets move to the chosen hero's skill names (frames 71 to 79) and descriptions
            // (texts 1195 to 1206): hero 1 uses 74 to 76 and 1199 to 1202.
            if (subSelection != 0) {
                rowOffset = 3;
                textOffset = 4;
                if (subSelection == 2) {
                    rowOffset = 6;
                    textOffset = 8;
                }
            }
            setShort(menuTable, 2, 2, subSelection == 0 ? 16 : 62);
            if (partySize > 1) {
                setShort(menuTable, 3, 2, subSelection == 1 ? 16 : 62);
            } else {
                setShort(menuTable, 3, 1, -1);
                setShort(menuTable, 6, 1, -1);
            }
            if (partySize > 2) {
                setShort(menuTable, 4, 2, subSelection == 2 ? 16 : 62);
            } else {
                setShort(menuTable, 4, 1, -1);
                setShort(menuTable, 7, 1, -1);
            }
            setShort(menuTable, 8, 2, 71 + rowOffset);
            setShort(menuTable, 9, 2, 72 + rowOffset);
            setShort(menuTable, 10, 2, 73 + rowOffset);
            setShort(menuTable, 12, 1, 1195 + textOffset);
            setShort(menuTable, 13, 1, 1196 + textOffset);
            setShort(menuTable, 14, 1, 1197 + textOffset);
            setShort(menuTable, 15, 1, 1198 + textOffset);
            drawCommands(graphics, menuTable);
        }
        // Up and down cycle through the heroes on this page.
        moveSelection(partySize, true, true);
    }

    public static final void drawShopMenu() {
        if (menuTable != null) {
            setShort(menuTable, 4, 1, money);
            drawCommands(graphics, menuTable);
        }
    }

    public static final void drawSaveMenu() {
        if (menuTable != null) {
            // Copies column 3 of the chosen row (rows 1 to 5) into row 6, which places the
            // highlight beside it.
            setShort(menuTable, 6, 4, menuTable[subSelection + 1][3]);
            drawCommands(graphics, menuTable);
        }
        if (savedMessageTimer > 0) {
            savedMessageTimer--;
            drawPanel(0, 140, 240, 40, true);
            drawText(graphics, "\u4fdd\u5b58\u6210\u529f!", 120, 160 - (glyphWidth >> 1), 3, 0, 0);
            return;
        }
        moveSelection(5, true, true);
        // While the save-done notice is up, this line is not reached, so menu keys wait until it
        // ends.
        handleMainMenuInput();
    }

    public static final void clearSlotItems() {
        for (int hero = 0; hero < 3; hero++) {
            for (int slot = 0; slot < 5; slot++) {
                for (int index = 0; index < 10; index++) {
                    slotItems[hero][slot][index] = 0;
                }
            }
        }
    }

    public static final void clearEquipment() {
        for (int hero = 0; hero < 3; hero++) {
            for (int slot = 0; slot < 5; slot++) {
                unitEquipment[hero][slot] = 0;
            }
        }
    }

    // adds the item to the first free entry unless it is already listed
    public static final void addSlotItem(int hero, int slot, int item) {
        for (int index = 0; index < 10; index++) {
            // Entries are compared unsigned, so ids up to 255 fit; the list ends at the first 0.
            // If all ten entries hold other items, the new one is dropped.
            if ((slotItems[hero][slot][index] & 0xFF) == item) {
                return;
            }
            if (slotItems[hero][slot][index] == 0) {
                slotItems[hero][slot][index] = (byte) item;
                return;
            }
        }
    }

    public static final void clearFlags(int mask) {
        flags &= ~mask;
    }

    public static final void setFlags(int mask) {
        flags |= mask;
    }

    public static final void replaceFlags(int clearMask, int setMask) {
        clearFlags(clearMask);
        setFlags(setMask);
    }

    public static final boolean hasFlags(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final int getCursorIndex(int columns) {
        // With five columns, column 3 in row 1 gives 8.
        return cursorColumn % columns + cursorRow * columns;
    }

    public static final void drawEquipIcons() {
        for (int slot = 0; slot < 5; slot++) {
            int item;
            // Column 2 of the item's info row is its icon frame, drawn 3 pixels inside the slot
            // box.
            if ((item = party[subSelection].equipment[slot] & 0xff) != 0) {
                levelSprites[2].drawFrame(graphics, getItemInfo(item)[2], slotPositions[slot][0] + 3, slotPositions[slot][1] + 3, 0);
            }
        }
    }

    public static final void drawSlotItems() {
        graphics.setColor(8931352);
        graphics.fillRect(60, 199, 118, 36);
        levelSprites[2].drawFrame(graphics, 9, 80, 198, 0, 0, 0);
        int item;
        // Draws the hero's list for the current slot until the first 0, 20 pixels apart.
        for (int index = 0; index < 10 && (item = slotItems[subSelection][slotIndex][index] & 0xff) != 0; index++) {
            levelSprites[2].drawFrame(graphics, getItemInfo(item)[2], 82 + index * 20, 200, 0);
        }
        // The slot's own icon sits at the left of the list.
        levelSprites[2].drawFrame(graphics, slotIconFrames[slotIndex], 62, 202, 20);
    }

    public static final void resetCursor() {
        cursorColumn = 0;
        cursorRow = 0;
    }

    public static final void resetSlot() {
        slotIndex = 0;
    }

    public static final void resetChoice() {
        choiceIndex = 0;
    }

    public static final void drawConfirm(int textId) {
        graphics.setColor(0);
        graphics.fillRect(96, 136, 48, 48);
        graphics.setColor(11577496);
        graphics.drawRect(95, 135, 49, 49);
        // The question is on the first row and text 1025 on the second; the marker moves 22 pixels
        // per choice.
        drawText(graphics, getString(textId), 96 + fontSize, 160 - fontSize - 4, 0, 0, 0);
        drawText(graphics, getString(1025), 96 + fontSize, 160 + fontSize / 2, 0, 0, 0);
        levelSprites[2].drawFrame(graphics, 85, 136, 142 + choiceIndex * 22, 1);
    }

    public static final void drawPartyChoice() {
        graphics.setColor(0);
        graphics.fillRect(96, 136, 48, 48);
        graphics.setColor(11577496);
        graphics.drawRect(95, 135, 49, 49);
        for (int member = 0; member < partySize; member++) {
            // One name per hero, 14 pixels apart, matching the marker step below.
            drawText(graphics, getString(memberNameIds[member]), 96 + fontSize * 2, 160 - fontSize - 7 + member * 14, 17, 0, 0);
        }
        levelSprites[2].drawFrame(graphics, 85, 136, 142 + choiceIndex * 14, 1);
    }

    public static final void handleConfirmKeys() {
        // 196640 is the right soft key, the select key and key 5. The right soft key closes every
        // stage; the others move from stage 1 to stage 2 with the cursor reset.
        if (isPressed(196640)) {
            if (isPressed(131072)) {
                flags = 0;
                return;
            }
            resetCursor();
            replaceFlags(1, 2);
        }
    }

    // scrolls long texts upwards inside the bottom box
    public static final void drawScrollingText(int textId) {
        graphics.setClip(56, 198, 128, 32);
        drawWrappedText(graphics, getString(textId), 120, scrollY, 17, 0, 0, 120 - fontSize, 0, 255);
        // textLines >> 1 is the line count, and only texts longer than two lines scroll, one pixel
        // every other frame. Once the last line has passed above the box (scrollY below 200 minus
        // 15 per line), the text restarts at 232, just under the box.
        if (textLines >> 1 > 2 && stateTicks % 2 == 0) {
            scrollY--;
            if (scrollY < 200 - (textLines >> 1) * 15) {
                scrollY = 232;
            }
        }
        // Full-screen clip restored for later drawing.
        graphics.setClip(0, 0, 240, 320);
    }

    public static final void drawMarker(int x, int y) {
        levelSprites[2].drawFrame(graphics, 54, x, y, 0);
    }

    public static final void drawPopup() {
        if (popupType == 0) {
            return;
        }
        drawPanel(0, 140, 240, 40, true);
        // Anchor 3 centres horizontally; drawTextRange does not apply VCENTER.
        drawText(graphics, getString(popupTextIds[popupType]), 120, 154, 3, 0, 0);
    }

	/**
	 * Frame handler for state 36, the page opened from the status menu. It draws the battle scene
	 * or the map beneath, then runs the page chosen by selection. While any stage bit is set, the
	 * page handles its own keys and returns early; the summary views fall through to
	 * handleStatusKeys at the end.
	 */
	public static final void updateScreen() {
		if (battleActive) {
			drawBattle();
		} else {
			renderFrame();
		}

		if (selection == 0) {
			// Equipment page
			if (hasFlags(7)) {
				drawCommands(graphics, menuTable);
				drawEquipIcons();

				if (hasFlags(1)) {
					// Left and right pick one of the five slots; confirming opens that slot's item
					// list.
					slotIndex = moveIndex(5, false, slotIndex);
					drawMarker(slotPositions[slotIndex][0],
							slotPositions[slotIndex][1]);
					drawText(graphics, getString(itemTypeTextIds[slotIndex]), 74, 170, 0, 0, 0);
					handleConfirmKeys();
					return;
				}

				if (hasFlags(2)) {
					drawSlotItems();
					drawMarker(78 + cursorColumn * 20, 196 + cursorRow * 20);

					// The list is a 5 by 2 grid, so the cursor value names one of its ten entries.
					cursorColumn = moveIndex(5, false, cursorColumn);
					cursorRow = moveIndex(2, true, cursorRow);

					int slot = getCursorIndex(5);
					int itemId;

					// Entry 0 marks an empty place in the list, which has no name to show.
					if ((itemId = slotItems[subSelection][slotIndex][slot] & 255) != 0) {
						short nameId = getItemInfo(itemId)[11];
						drawPanel(0, 260, 240, 20, true);
						drawText(graphics, getString(nameId), 120, 264, 17, 0,
								0);
					}

					if (isPressed(196640)) {
						if (isPressed(131072)) {
							replaceFlags(2, 1);
							return;
						}

						int equipped = party[subSelection].equipment[slotIndex] & 255;
						// Confirm goes on when the cursor is on an item, or on an empty place
						// while the slot holds something, which offers removal.
						if (itemId != 0 || itemId == 0 && equipped != 0) {
							if (itemId == 0) {
								// an empty slot over an equipped item removes it
								modified = true;
							}
							resetChoice();
							replaceFlags(2, 4);
							return;
						}
					}
				} else {
					drawSlotItems();
					// Text 1122 asks about removing and 1011 about equipping.
					drawConfirm(modified ? 1122 : 1011);

					choiceIndex = moveIndex(2, true, choiceIndex);

					if (isPressed(196640)) {
						if (isPressed(131072)) {
							replaceFlags(4, 2);
							return;
						}

						// choiceIndex 0 is the top answer; either answer returns to the list.
						if (choiceIndex == 0) {
							if (!modified) {
								int slot = getCursorIndex(5);
								party[subSelection].setItem(slotIndex,
										slotItems[subSelection][slotIndex][slot]);
							} else {
								// Clears the marker set when an empty option was chosen over an
								// equipped item.
								party[subSelection].setItem(slotIndex, 0);
								modified = false;
							}
						}

						replaceFlags(4, 2);
					}
				}
				return;
			}
			drawHeroStatus();
		} else if (selection == 1) {
			// Item page
			if (hasFlags(7)) {
				drawCommands(graphics, menuTable);

				if (hasFlags(1)) {
					// Cursor moves restart the description from the bottom of the box.
					int lastCol = cursorColumn;
					int lastRow = cursorRow;

					cursorColumn = moveIndex(5, false, cursorColumn);
					cursorRow = moveIndex(2, true, cursorRow);

					// Same as getCursorIndex(5).
					gridIndex = cursorColumn % 5 + cursorRow * 5;

					if (lastCol != cursorColumn || lastRow != cursorRow) {
						scrollY = 200;
					}

					drawMarker(70 + cursorColumn * 20, 107 + cursorRow * 20);

					// Item counts.
					for (int i = 0; i < 7; i++) {
						// Counts for the seven consumable kinds, laid out as the 5 by 2 grid.
						int x = 82 + i % 5 * 20;
						int y = 122 + i / 5 * 20;
						drawNumber(itemCounts[i], x, y, 17);
					}

					drawPopup();

					if (gridIndex < 7) {
						// Descriptions 1262 to 1268 cover the seven kinds; the last three cells
						// have none.
						drawScrollingText(1262 + gridIndex);
					}

					if (isPressed(196640)) {
						// While a notice is up, confirm or back only dismisses it.
						if (popupType != 0) {
							popupType = 0;
							return;
						}

						if (isPressed(131072)) {
							flags = 0;
							menuTable = null;

							// Opened from battle (command 2), back returns to state 31 instead of
							// the status menu.
							if (!battleActive) {
								screenId = 35;
								return;
							}
							screenId = 31;
							return;
						}

						if (gridIndex > 6) {
							return;
						}

						if (itemCounts[gridIndex] > 0) {
							resetChoice();
							replaceFlags(1, 2);
							return;
						}
						// Notice 3 is shown when none of that kind is left.
						popupType = 3;
						return;
					}
				} else if (hasFlags(2)) {
					// Text 1260 asks whether to use the item.
					drawConfirm(1260);
					choiceIndex = moveIndex(2, true, choiceIndex);

					if (isPressed(196640)) {
						if (isPressed(131072)) {
							replaceFlags(2, 1);
							return;
						}
						if (choiceIndex == 0) {
							replaceFlags(2, 4);
							return;
						}
						replaceFlags(2, 1);
						return;
					}
				} else if (hasFlags(4)) {
					drawPartyChoice();
					choiceIndex = moveIndex(partySize, true, choiceIndex);

					if (isPressed(196640)) {
						// Both stage bits fall back to 1 first, so the grid shows again after any
						// press here.
						replaceFlags(4, 2);
						replaceFlags(2, 1);

						// Only select or key 5 uses the item; the right soft key just closes the
						// choice. In battle the choice becomes the hero's command through
						// confirmCommand and play returns to state 31; on the map useItem applies
						// it at once.
						if (isPressed(65568)) {
							if (battleActive) {
								selectedPartyMember = choiceIndex;
								selectedItem = gridIndex;
								choiceIndex = 0;
								flags = 0;
								confirmCommand();
								screenId = 31;
							} else {
								useItem(party[choiceIndex], gridIndex);
							}
						}

						choiceIndex = 0;
					}
				}
				return;
			}
			drawOptionMenu();
		} else if (selection == 2) {
			// Skills page
			if (hasFlags(7)) {
				drawCommands(graphics, menuTable);

				if (hasFlags(1)) {
					int previous = cursorColumn;
					// Four skills per hero, moved through with up and down.
					cursorColumn = moveIndex(4, true, cursorColumn);
					drawMarker(91, 86 + cursorColumn * 20);
					if (previous != cursorColumn) {
						scrollY = 200;
					}
					// Text 1207 + hero * 4 + skill, the same scheme that drawBattle uses.
					drawScrollingText(1207 + subSelection * 4 + cursorColumn);
					if (isPressed(131072)) {
						flags = 0;
					}
				}
				return;
			}
			drawSkillMenu();
		} else if (selection == 3) {
			// Shop
			if (hasFlags(7)) {
				drawCommands(graphics, menuTable);

				if (hasFlags(1)) {
					int lastCol = cursorColumn;
					int lastRow = cursorRow;

					cursorColumn = moveIndex(5, false, cursorColumn);
					cursorRow = moveIndex(2, true, cursorRow);

					gridIndex = cursorColumn % 5 + cursorRow * 5;
					// The price and current money are written into the shop table for drawCommands
					// to print.
					itemCost = itemPrices[gridIndex];
					setShort(menuTable, 2, 1, itemCost);
					setShort(menuTable, 4, 1, money);

					if (lastCol != cursorColumn || lastRow != cursorRow) {
						scrollY = 200;
					}

					drawMarker(70 + cursorColumn * 20, 99 + cursorRow * 20);

					if (gridIndex < 7) {
						drawScrollingText(1262 + gridIndex);
					}

					drawPopup();
					if (isPressed(196640)) {
						if (popupType != 0) {
							popupType = 0;
							return;
						}
						if (isPressed(131072)) {
							flags = 0;
							menuTable = null;
							screenId = 35;
							return;
						}

						if (gridIndex > 6) {
							return;
						}

						if (money >= itemCost) {
							// Stock is capped at 99. Buying at the cap sets popupType 2, and too
							// little money sets 1.
							if (itemCounts[gridIndex] < 99) {
								resetCursor();
								replaceFlags(1, 2);
								return;
							}
							popupType = 2;
							return;
						}
						popupType = 1;
						return;
					}
				} else if (hasFlags(2)) {
					// Text 1023 asks whether to buy.
					drawConfirm(1023);
					choiceIndex = moveIndex(2, true, choiceIndex);

					if (isPressed(196640)) {
						if (isPressed(131072)) {
							replaceFlags(2, 1);
							return;
						}
						// Money and the stock limit were checked in stage 1, so the purchase goes
						// through directly.
						if (choiceIndex == 0) {
							money -= itemCost;
							itemCounts[gridIndex]++;
						}
						replaceFlags(2, 1);
					}
				}
				return;
			}
			drawShopMenu();
		} else {
			drawSaveMenu();
		}

		// The summary views and the save page reach here; select and key 5 confirm besides the
		// left soft key.
		handleStatusKeys(65568);
	}

	/**
	 * Frame handler for state 30, the popups that event opcodes 27 and 28 open with showPopup.
	 * subScreen 5 offers an item, 11 offers one with a different layout, and 7 reports a removal.
	 * Answers are left in scriptVars[255] for the waiting event.
	 */
	private static void updateGameState() {
		renderFrame();

		// Frames since showPopup; presses in the first four frames are ignored, so a key still
		// down from the map does not answer the popup.
		elapsed += 1L;

		switch (subScreen) {
		case 5:
			drawCommands(graphics, getCommand(10));
			if (isPressed(65568) && elapsed > 4L) {
				// Accepting while the matching item slot is taken (bit 2 of dialogFlags picks the
				// first slot) moves to subScreen 6 instead.
				if (primaryItem >= 0 && (dialogFlags & 2) != 0 || secondaryItem >= 0
						&& (dialogFlags & 2) == 0) {
					subScreen = 6;
					if ((dialogFlags & 2) != 0) {
						return;
					}
					break;
				}
				screenId = 8;
				subScreen = 0;
				// The previous answer goes on historyBuffer and 0 (accepted) into scriptVars[255];
				// event opcodes 19 to 26 later read and restore them. Then interactTarget.onHit is
				// called.
				historyBuffer[++historyIndex] = (byte) scriptVars[255];
				scriptVars[255] = 0;
				if (interactTarget != null) {
					interactTarget.onHit(player, 0, 0, 0, 0);
				}
				clearInput();
				return;
			}
			if (isPressed(131072)) {
				screenId = 8;
				subScreen = 0;
				historyBuffer[++historyIndex] = (byte) scriptVars[255];
				// The right soft key declines, stored as 1.
				scriptVars[255] = 1;
				if (interactTarget != null) {
					interactTarget.onHit(player, 0, 0, 0, 0);
					return;
				}
			}
			break;
		case 6:
		case 14:
			return;
		case 7:
			drawCommands(graphics, getCommand(12));
			// The removal notice closes on any key after four frames.
			if (anyPressed() && elapsed > 4L) {
				screenId = 8;
				subScreen = 0;
				if (interactTarget != null) {
					interactTarget.onHit(player, 0, 0, 0, 0);
				}
				clearInput();
			}
			break;
		case 11:
			drawCommands(graphics, getCommand(11));
			if (anyPressed() && elapsed > 4L) {
				screenId = 8;
				subScreen = 0;
				historyBuffer[++historyIndex] = (byte) scriptVars[255];
				scriptVars[255] = 0;
				if (interactTarget != null) {
					interactTarget.onHit(player, 0, 0, 0, 0);
				}
				clearInput();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Frame handler for state 8, the map. While a fade mode runs, only the fade advances, and
	 * visible actors step their animation while updateFade reports it running. Otherwise cutscene
	 * tracks or free actor updates run and the camera follows. Then the frame is drawn and the
	 * soft keys open the menus.
	 */
	private static void updateWorld() {
		if (fadeMode != 0) {
			if (updateFade()) {
				for (int i = 0; i < drawCount; i++) {
					Actor entity;
					if ((entity = drawList[i]) != null) {
						entity.advanceFrame();
					}
				}
			}
		} else {
			if (hasActiveTracks()) {
				updateTracks();
			} else {
				updateSprites();
			}

			DebugTrace.endSample(2);

			// An open dialogue box or timed message (hintState 5 or 6) makes the world busy, which
			// stops the player and pauses tracks.
			if (hintState >= 5) {
				busy = true;
			}

			// Runs every remaining track tick in this frame, so an active cutscene ends at once;
			// rendering is skipped for this frame.
			if (confirmed) {
				while (hasActiveTracks()) {
					updateTracks();
				}

				confirmed = false;
				return;
			}

			updateMapCamera(1);
		}

		renderFrame();

		// The left soft key opens the system menu (table 76, state 14), and the right soft key the
		// status menu.
		if (isPressed(262144)) {
			// the main menu is only reachable while the world is not busy
			if (!busy) {
				selection = 0;
				menuTable = getCommand(76);
				setScreen(14);
				return;
			}
		} else if (isPressed(131072) && !busy) {
			setScreen(35);
		}
	}

	private static void updateSprites() {
		// The player stands still while a dialogue is open.
		if (!busy) {
			player.update();
		}

		for (int i = 0; i < mobCount; i++) {
			if (actorPool[i] != null
					&& (actorPool[i].distance < 2 && (actorPool[i].flags & 32) == 0 || (actorPool[i].flags & 16) != 0)) {
				actorPool[i].update();
			}
		}
	}

	// Inserts the actor into the draw list, kept sorted by depth.
	private static void addToDrawList(Actor actor) {
		int i = 0;

		// Stops at the first entry whose depth is not less, so a new actor goes before existing
		// ones of equal depth. Inserting depth 3 into [1,3,5] gives [1,3(new),3,5]. drawList needs
		// room for drawCount + 1.
		for (; i < drawCount && drawList[i].depth < actor.depth; i++) {
			;
		}

		for (int k = drawCount; k > i; k--) {
			drawList[k] = drawList[k - 1];
		}

		drawList[i] = actor;
		drawCount++;
	}

	/**
	 * Collects the actors to draw and draws them in depth order, lowest depth first so that higher
	 * depths cover it.
	 */
	private static void buildDrawList() {
		setClipRect(0, 0, 240, 320);
		drawCount = 0;
		for (int i = 0; i < mobCount; i++) {
			Actor actor;
			if (actorPool[i] != null
					&& ((actor = actorPool[i]).isNearPlayer() || (actor.flags & 16) != 0
							|| (actor.flags & 256) != 0)) {
				addToDrawList(actor);
			}
		}

		DebugTrace.endSample(6);

		if (hasActiveTracks()) {
			// Track-spawned actors are drawn only while a cutscene runs, and flag 128 hides them.
			for (int i = 0; i < activeCount; i++) {
				Actor actor;
				if (activeActors[i] != null && (actor = activeActors[i]).isNearPlayer()
						&& (actor.flags & 128) == 0) {
					addToDrawList(actor);
				}
			}
		}

		if ((player.flags & 128) == 0) {
			addToDrawList(player);
		}

		DebugTrace.sampleCount = 0;

		// draw scene.
		for (int i = 0; i < drawCount; i++) {
			Actor actor = drawList[i];
			actor.updateAndRender();
		}

		DebugTrace.endSample(7);
	}

	private static void renderFrame() {
		// The tile window uses the camera's offset within the current map, which is nonzero only
		// on the alternate map.
		updateTileWindow(cameraX - mapOriginX, cameraY);

		DebugTrace.endSample(3);

		buildDrawList();

		DebugTrace.endSample(4);

		if (!hasActiveTracks()) {
			DebugTrace.endSample(5);
		}

		// Interlaced fade bars.
		if (fadeLevel > 0) {
			graphics.setColor(fadeColor);

			// The bar width grows with fadeLevel: 255 covers all 240 pixels and 128 covers 120.
			// Even lines grow from the left, odd lines from the right, so the halves meet in the
			// middle.
			int width = fadeLevel * 240 / 255;
			for (int y = 0; y < 320;) {
				graphics.drawLine(0, y, width, y++);
				graphics.drawLine(240 - width, y, 240, y++);
			}
		}

		// Target -1 advances every queued effect's timer and draws only the effects bound to no
		// actor.
		runDrawCommands(-1);

		// The item panels and corner frames are drawn only while no dialog is open.
		if (overlayCommands == null) {
			drawBackground();
		}

		// Dialog lists and the letterbox are drawn after the scene so they cover it.
		drawScene();
		drawLetterbox(0);

		// Screen flash.
		if (screenFlash != -1) {
			int fillColor = 0xFF0000;
			if (screenFlash == 0) {
				fillColor = 0xFFE400;
			}

			fillScreen(fillColor);
			screenFlash = -1;
		}

		// The dialogue box returns before the timed message, so the two never show together.
		if (hintState >= 5) {
			if (hintState == 5) {
				drawHintBox();
				return;
			}
			drawTimedMessage();
		}
	}

	private static void drawBackground() {
		// Item panels are skipped while the fade bars are up.
		if (fadeLevel == 0) {
			if (secondaryItemResource != emptyCommandList) {
				drawCommands(graphics, secondaryItemResource);
			}

			if (primaryItemResource != emptyCommandList) {
				// This entry is zeroed before every draw of primaryItemResource.
				setShort(primaryItemResource, 0, 2, 0);
				drawCommands(graphics, primaryItemResource);
			}
		}

		if (notifyTimer > 0) {
			notifyTimer--;
		}

		// Relies on levelSprites[2], which load step 29 guarantees.
		levelSprites[2].drawFrame(graphics, 7, 0, 320, 0, 0, 0);
		levelSprites[2].drawFrame(graphics, 8, 240, 320, 0, 0, 0);
	}

	private static void processLoadStep() {
		// Frame handler for state 9: stateTicks doubles as the load step, so each frame runs one
		// step.
		drawLoadingScreen();

		if (runLoadStep(stateTicks)) {
			// Loading ends either at once, when music is queued, or with fade mode 5 counting
			// fadeTimer down from 255 to reveal the map.
			fadeLevel = 255;

			if (fadeLevel > 0) {
				if (pendingMusic != -1) {
					fadeLevel = 0;
				} else {
					startFade((byte) 5, 0);
					fadeTimer = 255;
				}
			}

			resetCamera();
			letterboxTarget = 0;

			// A save made on the alternate map swaps layers now that both maps are loaded.
			if (swapMapOnLoad) {
				swapLayers();
				swapMapOnLoad = false;
			}

			if (pendingMusic != -1) {
				playMusicLooped(pendingMusic);
				pendingMusic = -1;
			}

			// -1 lets the next loading screen pick its text by level.
			loadingTextId = -1;
			// Entering state 8 starts the area music and clears battleActive.
			setScreen(8);
		}
	}

	/**
	 * Draws the loading screen.
	 */
	private static void drawLoadingScreen() {
		fillScreen(0);

		// The final step is 62, so the text and bar stay up for the whole load.
		if (stateTicks <= 62) {
			if (loadingTextId != -1) {
				drawWrappedText(graphics, getString(loadingTextId), 120, 160, 3, 0, 0xFFFFFF, 228, 0, 255);
			} else {
				// Levels share four texts in turn: level 5 gets loadingTextIds[1], text 1221.
				drawWrappedText(
						graphics,
						getString(loadingTextIds[currentLevel
								% loadingTextIds.length]), 120, 160,
						3, 0, 0xFFFFFF, 228, 0, 255);
			}

			drawProgressBar(
					stateTicks,
					62);
		}
	}

	/**
	 * Draws the progress bar while loading a level.
	 */
	static final void drawProgressBar(int current, int total) {
		// The clip stays on the bar area after this call; later drawing must set its own clip.
		graphics.setClip(0, 280, 240, 22);

		graphics.setColor(0x484848);
		graphics.fillRect(0, 280, 240, 2);

		if (current > 0) {
			graphics.setColor(0xFF0000);
			// Step 31 of 62 fills 120 pixels.
			graphics.fillRect(0, 280, current * 240 / total, 2);
		}
	}

	/**
	 * Runs one step of level loading; returns true once all steps are done.
	 */
	private static boolean runLoadStep(int step) {
		// Steps by frame: 1 strings, 2 back buffer, 3 map layers, 4 to 13 tile sprite sets 0 to 9,
		// 14 actor data and scripts, 15 opens /3 and marks needed sprites, 16 to 28 those sprites,
		// 29 shared sprites, 33 base battle sprites from /2, 34 to 59 the level's battle sprites,
		// 60 closes the archive, 61 creates actors, 62 finishes.
		try {
			if (step == 1) {
				levelStrings = loadStrings(textBankIds[currentLevel]);
				return false;
			}
			if (step == 2) {
				createBackBuffer();
				return false;
			}
			if (step == 3) {
				loadLevelLayers(currentLevel);
				return false;
			}
			if (step < 14) {
				// Set 0 opens /19, and the following sets read from it until loadLevel opens the
				// level archive at step 14.
				loadSpriteSet(step - 4);
				return false;
			}
			if (step == 14) {
				loadLevel(currentLevel);
				return false;
			}
			if (step == 15) {
				loadResource("/3");
				scanUsedFlags();
				return false;
			}
			if (step < 29) {
				// Reads from /3, opened at step 15, only the sprites that scanUsedFlags marked.
				int spriteIndex = step - 16;

				if (levelLoadFlags[spriteIndex] == 1) {
					levelSprites[spriteIndex] = loadSprite(spriteIndex);
				}
				return false;
			}
			if (step == 29) {
				// These shared sprites load only while levelSprites[2] is empty.
				if (levelSprites[2] == null) {
					levelSprites[2] = loadSprite(2);
					levelSprites[2].buildImages(0, 0, -1, -1);
					levelSprites[2].releaseSource();

					levelSprites[4] = loadSprite(4);
					levelSprites[4].buildImages(0, 0, -1, -1);
					levelSprites[4].releaseSource();
					levelSprites[3] = loadSprite(3);
				}

				closeResource();
				return false;
			}
			if (step == 30 || step == 31 || step == 32) {
				return false;
			}
			// Battle sprites.
			if (step == 33) {
				loadResource("/2");

				// These stay loaded across levels too, since releaseOptionalBattleSprites keeps
				// indices 0, 1, 3 and 8.
				if (battleSprites[0] == null) {
					battleSprites[0] = loadSprite(0);
					battleSprites[1] = loadSprite(1);
					battleSprites[3] = loadSprite(3);
					battleSprites[8] = loadSprite(8);
					battleSprites[8].buildImages(0, 0, -1, -1);
					battleSprites[8].releaseSource();
				}

				// The level's battle background is built into an image for drawBattle.
				if (battleBgIds[currentLevel] != -1) {
					battleSprites[battleBgIds[currentLevel]] = loadSprite(
							battleBgIds[currentLevel]);
					battleSprites[battleBgIds[currentLevel]].buildImages(0, 0, -1,
							-1);
					battleSprites[battleBgIds[currentLevel]].releaseSource();
				}
				return false;
			}
			if (step < 60) {
				int spriteIndex = step - 34;

				// Bit spriteIndex of the level's mask decides whether battle sprite spriteIndex is
				// needed.
				if ((battleSpriteMask[currentLevel] & 1 << spriteIndex) != 0) {
					battleSprites[spriteIndex] = loadSprite(spriteIndex);
					battleSprites[spriteIndex].buildImages(0, 0, -1, -1);
					battleSprites[spriteIndex].releaseSource();
				}
				return false;
			}
			if (step == 60) {
				closeResource();
				System.gc();
				return false;
			}
			// Entities and start script.
			if (step == 61) {
				// Actors come from actorData, linked actors follow the script variables, and the
				// party is refreshed for the new level.
				loadEntities(false);
				updateLinkedEntities();
				initHeroes();

				if (loadedFromSave) {
					loadedFromSave = false;
					// A loaded game raises event 21 on the player.
					player.triggerEvent(null, 21, 0, 0, 0);
				}

				tilePalette = 0;
				return false;
			}
			if (step <= 61) {
				return false;
			}
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ERROR while creating level : ").append(e)
					.append(" during step : ").append(step).toString());
			// the failed step runs again on the next frame instead of being skipped
			stateTicks--;
			return false;
		}
	}

	/**
	 * Resets variables.
	 */
	public static final void resetLevelData() {
		// Clears progress for a new game or before a save is read; maps, sprites and actors are
		// not touched.
		for (int i = 0; i < scriptVars.length; i++) {
			scriptVars[i] = 0;
		}

		for (int i = 0; i < flagBuf.length; i++) {
			flagBuf[i] = 0;
		}

		// Starts at 1, so recordBuffer[0] survives the reset.
		for (int i = 1; i < recordBuffer.length; i++) {
			recordBuffer[i] = 0;
		}

		initInventory();
		clearSlotItems();
		clearEquipment();
		clearHeroes();

		primaryItem = -1;
		secondaryItem = -1;
		secondaryItemName = null;
		primaryItemName = null;
		primaryItemResource = emptyCommandList;
		secondaryItemResource = emptyCommandList;
	}

	/**
	 * Clears the scene.
	 */
	public static final void resetScene() {
		// Ends any fade or overlay and puts the camera back on the main map's origin.
		startFade((byte) 0, 0);

		menuLabels = null;
		historyIndex = 0;
		condDepth = 0;
		confirmed = false;
		overlayCommands = emptyCommandList;
		currentMessage = null;
		interactTarget = null;

		mapOriginX = 0;
		mapOriginY = 0;
		cameraOffset = 0;
		cameraShift = 0;

		// Limit the camera to the current map size.
		minCameraX = mapOriginX;
		// A map narrower than 240 pixels gives a maximum below the minimum; clampValue then
		// returns the maximum.
		maxCameraX = mapOriginX + mapPixelWidth - 240;
		minCameraY = mapOriginY;
		maxCameraY = mapOriginY + mapPixelHeight - 320;
	}

	/**
	 * Unloads current level.
	 */
	private static void unloadLevel() {
		// Order matters: actors release their buffers before the sprites and layers they draw from
		// are dropped.
		resetScene();
		resetEntities();

		actorData = null;
		Actor.resetStatics();

		releaseScripts();
		releaseSprites();
		clearLayers();
		releaseOptionalSprites();
		releaseOptionalBattleSprites();

		// Clears the first 200 draw slots, so drawList must hold at least 200.
		for (int i = 0; i < 200; i++) {
			if (drawList[i] != null) {
				drawList[i].anim = null;
				drawList[i] = null;
			}
		}

		levelStrings = null;

		if (focusActor != null) {
			focusActor.anim = null;
		}

		focusActor = null;
		System.gc();
	}

	/**
	 * This is the main loop of the game...
	 */
	public final void run() {
		// Each pass asks for one paint and sleeps in 10 ms steps until paint sets frameReady, then
		// yields until 66 ms have passed since the frame began, about 15 frames per second. While
		// paused no paint is requested.
		while (screenId != 11) {
			frameStart = System.currentTimeMillis();

			if (!paused) {
				if (startupDelay > 0) {
					while (--startupDelay == 0) {
					}
				}

				frameReady = false;
				repaint();

				while (!frameReady) {
					try {
						Thread.sleep(10L);
					} catch (Exception e) {
					}
				}
			}

			elapsedTime = System.currentTimeMillis() - frameStart;

			// Cap the frame rate.
			while (elapsedTime > 0L && elapsedTime < 66L) {
				Thread.yield();
				elapsedTime = System.currentTimeMillis() - frameStart;
			}

			if (screenId == 8 && !hasActiveTracks() && System.currentTimeMillis() > frameStart) {
			}
		}

		// State 11 ends the loop and the MIDlet is destroyed.
		JJSeedRPG.instance.destroyApp(true);
	}

public final void paint(Graphics g) {
        // Runs once per repaint: advances stateTicks, dispatches on screenId, then latches input
        // for the next frame. frameReady is set even after an exception, so run does not wait
        // forever.
        try {
            graphics = g;
            Actor.graphics = g;
            stateTicks++;

            switch (screenId) {
            	case 0:
                    // Loads every table and resource; on success the state becomes 22.
                    initGame();
                    break;
                case 2:
                    paintMainMenu();
                    break;
                case 5:
                case 6:
                    fillScreen(0);
                    drawText(graphics, "返回", 240, 320, 40, 0, 0);
                    if (screenId == 5) {
                        drawWrappedText(graphics, "游戏介绍`本产品由同名电视连续剧《我的青春在延安》授权制作，游戏中由彭一心为代表的几个正值青春年华的年轻人，为了“七大”的成功召开，与日军和国民党特务斗智斗勇，甚至献出了生命；一对恋人被战乱无情的分开，而后又因革命重逢，刻骨铭心的革命爱情，无私而又深远。`",
                                120, 8, 17, 0, 0, 240, 0, 0xFF);
                        drawWrappedText(graphics, "操作指南`5键/确认键：确定 `2/8/4/6键或上下左右方向键`可控制玩家的移动方向` 左软键：系统菜单` 右软键：查看属性 `  客服电话`  0000-00000000`",
                                120, 158, 17, 0, 0, 240, 0, 0x00FF);
                    } else {
                        drawWrappedText(graphics, "代理发行商`青山发行社`开发商`白云工作室(Baiyun Studio)` 版本：1.0` 客服电话  ` 0000-00000000`  客服邮箱`  service`   @139.com`    白云工作室为我的青春在延安的软件著作权人白云工作室授权青山发行社在中国大陆从事本游戏的商业运营。青山发行社同时负责处理本游戏运营的相关客户服务及技术支持`",
                                120, 8, 17, 0, 0, 240, 0, 0xFF);
                    }
                    // The right soft key returns to the state that opened this page.
                    if (isPressed(0x00020000)) {
                        setScreen(backScreen);
                    }
                    break;
                case 8:
                    updateWorld();
                    DebugTrace.endSample(1);
                    break;
                case 9:
                    processLoadStep();
                    break;
                case 12:
                    fillScreen(0);
                    drawText(graphics, "游戏结束", 120, 160, 3, 0, 0xFFFFFF);
                    drawButtons("", "菜单");
                    if (isPressed(0x00020000)) {
                        // After game over, the level is dropped, the title sprites reloaded and
                        // the main menu entered with track 0.
                        unloadLevel();
                        initLoading(0);
                        pendingMusic = 0;
                        setScreen(2);
                    } else if (isPressed(0x00040000)) {
                    }
                    break;
                case 14:
                    // State 14 is the system menu drawn over the still map, with table 76 in
                    // menuTable.
                    renderFrame();
                    drawSaveMenu();
                    handleStatusKeys(0);
                    break;
                case 22:
                    drawTitleScreen();
                    break;
                case 23:
                    updateSoundAsk();
                    break;
                case 30:
                    updateGameState();
                    break;
                case 31:
                    updatePhase();
                    break;
                case 32:
                    unloadLevel();
                    setScreen(9);
                    // stateTicks is reset after the switch to screen 9, so the loading screen
                    // counts from this frame.
                    stateTicks = 0;
                    break;
                default:
                    break;
                case 33:
                    paintPrologue();
                    break;
                case 34:
                    fillScreen(0);
                    drawWrappedText(graphics, getString(1269), 120, 160, 3, 0, 0xFFFFFF, 208, 0, 0xFF);
                    // The ending text stays for 50 frames, then play returns to the main menu.
                    if (stateTicks > 50) {
                        unloadLevel();
                        initLoading(0);
                        pendingMusic = 0;
                        setScreen(2);
                    }
                    break;
                case 35:
                    drawStatusSelect();
                    break;
                case 36:
                    updateScreen();
                    break;
                case 37:
                    String label = "声音:开";
                    fillScreen(0);
                    drawButtons("修改", "返回");
                    if (!soundOn) {
                        label = "声音:关";
                    }
                    drawText(graphics, label, 120, 160, 3, 0, 0);
                    // soundOn works as the sound flag here. Turning it off stops music and sets
                    // currentSound to -1, and turning it on starts looped track 0.
                    if (isPressed(0x00050020)) {
                        // Sound is toggled with the left soft key, select or key 5.
                        soundOn = !soundOn;
                        if (!soundOn) {
                            stopMusic();
                            currentSound = -1;
                        } else if (soundOn) {
                            playMusicLooped(0);
                        }
                    } else if (isPressed(0x00020000)) {
                        setScreen(backScreen);
                    }
                    break;
                case 99:
                    fillScreen(0);
                    drawChar(graphics, '按', 10, 10);
                    break;
                case 101:
                    updateIntro(graphics);
                    break;
                case 102:
                    updateMoreGameScreen();
                    break;
                case 103:
                    updateLastScreen();
                    break;
                case 104:
                    updateExitScreen();
                    break;
            	
            }
            DebugTrace.drawError(graphics);
            graphics = null;
            // Latching after the frame has run makes each press visible to exactly one following
            // frame.
            advanceInput();
        } catch (Exception ex) {
            System.out.println("ERROR during paint : " + ex);
            ex.printStackTrace();
        }
        // True when state 14 was entered from the map during this frame.
        if (backScreen == 8 && screenId == 14 && stateTicks == 0) {
            DebugTrace.printReport();
        }
        frameReady = true;
        return;
    }

    /**
     * Read a 16-bit little-endian short from stream with 2 bytes.
     */
    public static final short readShortLE(DataInputStream in) throws IOException {
        // The high byte is read second; bytes 34 12 give 0x1234.
        return (short) ((in.read() & 0xFF) + ((in.read() & 0xFF) << 8));
    }

    /**
     * Read a 16-bit little-endian short from byte array at offset.
     */
    public static final short readShortAt(byte[] data, int offset) {
        // The result is signed: bytes FF 7F give 32767 and bytes 00 80 give -32768.
        return (short) ((data[offset++] & 0xFF) + ((data[offset] & 0xFF) << 8));
    }

    /**
     * Write a 16-bit little-endian short to byte array at offset.
     */
    public static final void writeShortAt(byte[] data, int offset, short value) {
        data[offset++] = (byte) (value & 0xFF);
        // Masking before the shift keeps a negative value's sign bits out of the high byte.
        data[offset] = (byte) ((value & 0xFF00) >> 8);
    }

    /**
     * Read a 32-bit little-endian int from byte array at offset.
     */
    public static final int readIntAt(byte[] data, int offset) {
        // Least significant byte first; bytes 01 00 00 00 give 1.
        return (data[offset++] & 0xFF) | (((data[offset++] & 0xFF) << 8) | (((data[offset++] & 0xFF) << 16) | ((data[offset] & 0xFF) << 24)));
    }

    /**
     * Write a 32-bit little-endian int to byte array at offset.
     */
    public static final void writeIntAt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset++] = (byte) ((value & 0xFF00) >> 8);
        data[offset++] = (byte) ((value & 0xFF0000) >> 16);
        data[offset] = (byte) ((value & 0xFF000000) >> 24);
    }

    /**
     * Load a string table from archive at resource index.
     */
    private static String[] loadStrings(int resIdx) throws Exception {
        // Each call opens archive /18, reads one entry and closes it again.
        loadResource("/18");
        byte[] data = readChunkBytes(resIdx);
        closeResource();
        return parseStrings(data);
    }

    /**
     * Parse byte array into string array (short count + UTF strings).
     */
    public static final String[] parseStrings(byte[] data) {
        if (data == null) return null;
        try {
            InputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            // The count is little-endian, while readUTF reads each string as DataInputStream does,
            // a big-endian length followed by modified UTF-8.
            short count = readShortLE(in);
            String[] result = new String[count];
            for (int i = 0; i < count; i++) result[i] = in.readUTF();
            in.close();
            stream.close();
            return result;
        } catch (Exception ex) {
            // Any malformed data yields null instead of a partial table.
            return null;
        }
    }

    /**
     * Get a string by index. Indices >= 1000 come from the second table.
     */
    public static final String getString(int idx) {
        // Ids of 1000 and up index texts, so 1258 reads texts[258], and smaller non-negative ids
        // index levelStrings. Anything out of range returns null.
        if (idx >= 1000) {
            int li = idx - 1000;
            if (li < texts.length) return texts[li];
        } else if (idx >= 0 && idx < levelStrings.length) {
            return levelStrings[idx];
        }
        return null;
    }

    /**
     * Set a string by index.
     */
    public static final void setString(int idx, String value) {
        // Used to fill scratch text slots such as 1050 and 1052, which command lists then draw by
        // id.
        if (idx >= 1000) { texts[idx - 1000] = value; return; }
        levelStrings[idx] = value;
    }

    /**
     * Split a string by a delimiter character into an array of substrings.
     */
    public static final String[] splitText(String s, int delim) {
        int count = 0; int len = s.length();
        int idx;
        // The first pass counts the pieces: "a`b" gives 2, and a trailing delimiter adds none, so
        // "a`b`" also gives 2.
        for (int pos = 0; pos < len; pos = idx + 1) { idx = s.indexOf(delim, pos); count++; if (idx == -1) break; }
        String[] result = new String[count];
        int start = 0; int pos = 0; count = 0;
        // The second pass cuts them out; when no delimiter is left, indexOf returns -1, which is
        // below start, so the piece runs to the end.
        while (pos < len) { int end; if ((end = s.indexOf(delim, pos)) < start) end = len; result[count] = s.substring(start, end); start = pos = end + 1; count++; }
        return result;
    }

    /**
     * Initialize fixed font metrics.
     */
    private static void initFonts()
    {
    	// The metrics below are fixed values rather than read from this font.
    	Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = 16;
        glyphWidth = 13;
        fontSize = 12;
    }

    /**
     * Get character width for rendering.
     */
    private static int getCharWidth(int ch, int flags) { return glyphWidth; }

    /**
     * Measure text width between two positions in a string.
     */
    private static int measureText(String s, int start, int end, int flags) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            // A backslash begins a three-character colour code, which takes no width because
            // drawTextRange draws none of it.
            if (c == '\\') { i += 2; continue; }
            w += getCharWidth(c, flags);
        }
        return w;
    }

    /**
     * Layout word-wrapped text within maxWidth, storing the line ranges in scratchValues.
     */
    public static final void layoutText(String s, int maxWidth, int flags) {
        // Strings are compared by reference, so passing the same String object again keeps the
        // previous line pairs, while an equal but distinct string is laid out anew. A null leaves
        // the last layout in place.
        if (currentMessage == s || s == null) return;
        currentMessage = s;
                        // '`' marks a forced line break, so each piece is laid out on its own.
                        String[] lines = splitText(s, '`'); int charBase = 0; int curWidth = 0; int outputCount = 0;

        for (int i = 0; i < lines.length; i++) {
                                                StringBuffer buf = new StringBuffer(); int slen; curWidth = 0;
                                                if ((slen = lines[i].length()) == 0) continue;

                                                // A space is inserted whenever the running width
                                                // would reach maxWidth, so text without spaces still
                                                // gets break points. k-- retries the same character
                                                // after the space. With glyphWidth 13 and maxWidth
                                                // 240, 18 characters fit (234) and the 19th (247)
                                                // forces a break.
                                                for (int k = 0; k < slen; k++) {
                                                                                if ((curWidth += glyphWidth) < maxWidth) {
                                                                                                                buf.append(lines[i].charAt(k)); continue;
                }

                                                                                buf.append(' '); k--; curWidth = 0;
                            }

                                                lines[i] = buf.toString();
        }

        for (int li = 0; li < lines.length; li++) {

                                        // scratchValues holds (start, end) pairs, one per output line,
                                        // and an empty segment between two '`' marks is stored as
                                        // -2, -2. With 40 slots, one layout holds at most 20
                                        // lines.
                                        if (lines[li].length() == 0) { scratchValues[outputCount] = -2; scratchValues[outputCount + 1] = -2; outputCount += 2; continue; }

                                        // Break points are the spaces, both the text's own and
                                        // those inserted above.
                                        String[] words = splitText(lines[li], ' ');
                                        int lineStart = 0;
                                        curWidth = 0; int charNum = 0;

            for (int wi = 0; wi < words.length; wi++) {
                charNum += words[wi].length();
                // charNum counts the characters of the segment in s: its own spaces are stepped
                // over here, and the break spaces inserted above are not in s.
                while (charBase + li + charNum < s.length() && s.charAt(charBase + li + charNum) == ' ') charNum++;
                // Each word is charged one space width plus its characters.
                curWidth += getCharWidth(' ', flags) + measureText(words[wi], 0, words[wi].length(), flags);
                if (wi < words.length - 1) {
                    int nextWidth;

                    // The line closes before a word that would push it past maxWidth.
                    if ((nextWidth = curWidth + getCharWidth(' ', flags) + measureText(words[wi + 1], 0, words[wi + 1].length(), flags)) > maxWidth) {
                        curWidth = 0;
                        // charBase + li turns a position within segment li into a position in s,
                        // li counting the '`' delimiters skipped so far.
                        scratchValues[outputCount] = charBase + li + lineStart;
                        scratchValues[outputCount + 1] = charBase + li + charNum;
                        lineStart = charNum; outputCount += 2;
                    }

                } else {
                    scratchValues[outputCount] = charBase + li + lineStart;
                    scratchValues[outputCount + 1] = charBase + li + charNum;
                    outputCount += 2;
                }
            }

            charBase += charNum;
        }

        // textLines is twice the line count, since each line writes two entries.
        textLines = outputCount;
    }
    
    /**
     * Draw left and right softkey labels.
     */
    private static void drawButtons(String left, String right) {
        // Passing the literal "" skips a label, since string literals are shared. Anchor 36 is
        // BOTTOM with LEFT and 40 is BOTTOM with RIGHT.
        if (left != null && left != "") drawText(graphics, left, 0, 320, 36, 0, 0);
        if (right != null && right != "") drawText(graphics, right, 240, 320, 40, 0, 0);
    }

    /**
     * Draw softkey labels at a custom y position.
     */
    private static void drawButtonsAt(String left, String right, int y) {
        if (left != null && left != "") drawText(graphics, left, 4, y, 36, 0, 0);
        if (right != null && right != "") drawText(graphics, right, 236, y, 40, 0, 0);
    }

    /**
     * Draw a string to the screen with optional alignment and color.
     */
    public static final int drawText(Graphics g, String text, int x, int y, int anchor, int type, int color) {
        if (text == null) return x;
        return drawTextRange(g, text, x, y, anchor, type, color, 0, text.length());
    }

    /**
     * Draw a range of a string to the screen with alignment and color.
     */
    static final int drawTextRange(Graphics g, String text, int x, int y, int anchor, int type, int color, int start, int end) {
        // A negative colour draws nothing and returns x unchanged.
        if (text == null || color < 0) return x;
        try {
            // HCENTER moves x back by half the width, rounded up: 5 glyphs (65 pixels) move it by
            // 33. VCENTER is not checked here.
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) { int w = measureText(text, start, end, type); if ((anchor & Graphics.HCENTER) != 0) x -= w + 1 >> 1; else x -= w; }
            // BOTTOM raises the text by one line height.
            if ((anchor & Graphics.BOTTOM) != 0) y -= fontHeight;
            int origX = x; g.setColor(color); GameCanvas.color = color;
            for (int k = start; k < end; k++) {
            	char ch = text.charAt(k);
                // '`' returns to the start x and drops one line plus 2 pixels, 18 in all.
                if (ch == '`') { x = origX; y+= fontHeight+2; continue; }
                if (ch == '\\') {
                    k++; char code = text.charAt(k); k++; char value = text.charAt(k);
                    if(code == 'C' || code == 'c') {
                        // "\Cn" switches to colour n, given as a digit, and "\CR" switches back to
                        // the colour saved in savedColor. Each switch stores the outgoing colour
                        // there, so R undoes one level only.
                        int newColor = (value == 'R' || value == 'r')? savedColor : (value - '0');
                        savedColor = GameCanvas.color; GameCanvas.color = newColor; continue;
                    }
                }
                drawChar(g, ch, x, y);
                x += getCharWidth(ch, type);
            }
        } catch (Exception ex) { ex.printStackTrace();
        }
        // Returns the x after the last character, which callers use to place what follows.
        return x;
    }

    /**
     * Draw text with soft-wrap. Returns true if all lines fit, false if truncated.
     */
    public static final boolean drawWrappedText(Graphics g, String text, int x, int y, int anchor, int type, int color, int maxWidth, int startLine, int maxLines) {
        if (text == null) return true;
        // Reuses the previous layout when the same String object is passed again.
        layoutText(text, maxWidth, type);
        if (textLines <= 0) return true;
        // VCENTER raises the block by half its height: 4 lines (textLines 8) of 16 pixels raise it
        // by 32.
        if ((anchor & Graphics.VCENTER) != 0) y -= (fontHeight + 0) * textLines / 2 / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= (fontHeight + 0) * textLines / 2;
        // Index of the last pair to draw: startLine 0 with maxLines 2 gives 2, so the pairs at 0
        // and 2 are drawn.
        int endLine = Math.min((startLine + maxLines - 1) << 1, textLines - 1);
        int lastEnd = scratchValues[textLines - 1]; int charsLeft = 0;
        GameCanvas.color = color;

        for (int i = startLine << 1; i <= endLine; i += 2) {

                                        // When a line's span reaches the budget left in lastEnd,
                                        // at most lastEnd characters from its start, and no more
                                        // than the line holds, are drawn and the call reports false.
                                        if (scratchValues[i + 1] - scratchValues[i] + 1 >= lastEnd) { drawTextRange(g, text, x, y, anchor, type, GameCanvas.color, scratchValues[i], Math.min(scratchValues[i] + lastEnd, scratchValues[i + 1])); return false; }

                                        charsLeft = drawTextRange(g, text, x, y, anchor, type, GameCanvas.color, scratchValues[i], scratchValues[i + 1]);
                                        lastEnd -= scratchValues[i + 1] - scratchValues[i];
                                        if (charsLeft == -1) continue;
                                        y+= fontHeight+0;
        }

        return true;
    }

    /**
     * Draw a number to the screen using sprite digit glyphs.
     */
    static final int drawNumber(int num, int x, int y, int anchor) {
        // Digits are stored least significant first, and the loop below draws them in reverse.
        int count = 0; int pos = num;
        if (num < 0) pos = -num;
        do { digitBuffer[count++] = (char)(pos % 10 + '0'); } while ((pos /= 10) > 0);

         try {
            // Digits are 4 pixels wide, so centring 123 (12 pixels) moves x back by 6.
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                int w = 0;
                if (num < 0) w += 4;
                for (int di = 0; di < count; di++) w += 4;
                if ((anchor & Graphics.HCENTER) != 0) x -= (w + 1 >> 1);
                else x -= w;
            }

            if ((anchor & Graphics.BOTTOM) != 0) y -= 5;

            Sprite digits = levelSprites[2];
            if (num < 0) x += 4;

            // The frame index is the character code minus 18: '0' (48) uses frame 30 and '9' uses
            // frame 39, taken from levelSprites[2], which must already be loaded.
            for (int idx = count - 1; idx >= 0; idx--) { digits.drawFrame(graphics, digitBuffer[idx] - 18, x, y, 0); x += 4; }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returns the x after the last digit, where drawCommands opcode 10 places its separator.
        return x;
    }

    /**
     * Load and parse script data from a binary byte array.
     */
    public static final void loadScripts(byte[] data) {
        // Byte 0 is the group count, read signed, so a count above 127 turns negative and the
        // allocation throws. Each group then holds a 2-byte little-endian value for trackIds, a
        // 1-byte entry count and 2 skipped bytes.
        int p = 0; p++;
        short trackCount = data[0];
        trackScripts = new byte[trackCount][][]; trackIds = new short[trackCount];
        scriptOffsets = new int[trackCount][];

        for (int i = 0; i < trackCount; i++) {
            trackIds[i] = (short)((data[p] & 0xFF) + ((data[p + 1] & 0xFF) << 8)); p+=2; byte entryCount = data[p]; p++;
            p+=2; trackScripts[i] = new byte[entryCount][]; scriptOffsets[i] = new int[entryCount];

            for (int j = 0; j < entryCount; j++) {
                // An entry begins with its type byte and one unused byte; types 2 and 3 then carry
                // a 2-byte actor id.
                int entryStart = p; byte type = data[p]; p++;
                p++;

                switch (type) {
                    case 2:
                        p+=2;
                        break;

                    case 3:
                        p+=2;
                        break;
                }

                // Count of command groups in this entry.
                short commandCount = (short)((data[p] & 0xFF) + ((data[p + 1] & 0xFF) << 8)); p+=2; int commandStart = p;

                for (int k = 0; k < commandCount; k++) {
                    // Each group holds a 2-byte start tick, an op count and the ops; only the
                    // sizes are needed here, to find the entry's end.
                    p+=2; byte opCount = data[p]; p++;

                    // Ops from 100 up have their argument length in stepOffsets.
                    for (int n = 0; n < opCount; n++) { byte opcode = data[p]; p++; if (opcode >= 100) { p += getOpArgLength(opcode); continue; }

                        switch (opcode) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                p+=2; p+=2;
                                break;

                            case 22:
                            case 32:
                            case 42:
                                p++;
                                break;

                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                p+=4;
                                break;

                            case 34:
                            case 35:
                            case 36:
                                // Plus binds tighter than shift, so this is ((opcode-34)%3+1)<<1 plus
                                // 2: opcode 34 skips 4 bytes, 35 skips 6 and 36 skips 8.
                                p+=((opcode - 34) % 3 + 1 << 1) + 2;
                                break;

                            case 37:
                            case 38:
                            case 39:
                                p+=(opcode - 34) % 3 + 1 << 1;
                                break;
                          }
                    }
                }

                // The entry is copied with two extra bytes holding the offset of its first group,
                // so resetScripts can restore the read position.
                int length = p - entryStart; trackScripts[i][j] = new byte[length + 2]; scriptOffsets[i][j] = commandStart - entryStart;
                System.arraycopy(data, entryStart, trackScripts[i][j], 0, length);
                trackScripts[i][j][length] = (byte)(scriptOffsets[i][j] & 255);
                trackScripts[i][j][length + 1] = (byte)(scriptOffsets[i][j] >> 8 & 255);
            }
        }

        trackTicks = new short[trackCount];
        // Every track starts idle and every entry at its first group.
        resetScripts();
    }

    /**
     * Reset all script entries to their initial offsets.
     */
    public static final void resetScripts() {
        busy = false;

        // Every entry flag and queuedTrack go to -1, and busy goes to false.
        for (int idx = 0; idx < trackTicks.length; idx++) trackTicks[idx] = -1;
        for (int track = 0; track < trackIds.length; track++) { byte[][] entries = trackScripts[track];
            for (int entry = 0; entry < entries.length; entry++) { byte[] script = entries[entry];
                scriptOffsets[track][entry] = (script[script.length - 2] & 0xFF) + ((script[script.length - 1] << 8 & 0xFF)); }
        }
        queuedTrack = -1;
    }

    /**
     * Release script data and flags.
     */
    public static final void releaseScripts() {
        // Dropped when a level unloads; hasActiveTracks checks trackTicks for null.
        trackScripts = null; trackIds = null; trackTicks = null; scriptOffsets = null;
    }

    /**
     * Fill the panel pixel table with the marker value 0xC0000000.
     */
    public static final void clearTable() {
        // 0xC0000000 in ARGB, which drawRGB blends because processAlpha is true.
        for (int idx = 0; idx < panelPixels.length; idx++) { panelPixels[idx] = -1073741824; }
    }

    public static final void drawPanel(int x, int y, int width, int height, boolean filled) {
        if (filled) {
            // The strip is 10 pixels high, so the fill covers whole bands: a height of 35 fills 40
            // rows. width must not exceed 240, the strip's row length.
            for (int offsetY = 0; offsetY < height; offsetY += 10) {
                graphics.drawRGB(panelPixels, 0, width, x, y + offsetY, width, 10, true);
            }
        }
        // A two-pixel frame around the area, outer line in one colour and inner in the other; the
        // sides are drawn only when the panel is narrower than the screen.
        graphics.setColor(0x682818);
        graphics.drawLine(x, y - 2, x + width, y - 2);
        graphics.drawLine(x, y + height + 1, x + width, y + height + 1);

        if (width < 240) {
            graphics.drawLine(x - 2, y, x - 2, y + height);
            graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
        }

        graphics.setColor(0x0F0808);
        graphics.drawLine(x, y - 1, x + width, y - 1);
        graphics.drawLine(x, y + height, x + width, y + height);

        if (width < 240) {
            graphics.drawLine(x - 1, y, x - 1, y + height);
            graphics.drawLine(x + width, y, x + width, y + height);
        }
    }

    private static void drawHintBox() {
        drawPanel(0, 285, 240, 35, false);
        // The speaker's name sits in a small box above the right end of the dialogue box.
        drawPanel(187, 262, 50, 20, true);
        drawText(graphics, getString(nameTextIds[speakerIndex]), 213, 266, 17, 0, 0);
        // The portrait frame has the same index as the speaker name.
        levelSprites[3].drawFrame(graphics, speakerIndex, 0, 283, 0, 0, 0);
        // Two lines are shown at a time, starting at hintFirstLine.
        drawWrappedText(graphics, hintText, 10, 285, 0, 0, 0xFFFFFF, 200, hintFirstLine, 2);
        if (isPressed(327712) || isPressed(33024)) {
            // Each confirm press pages the text forward. Once hintLinesLeft is 4 or less, the box
            // closes and input is cleared.
            if (hintLinesLeft <= 4) {
                hintText = null;
                resetPending();
                clearInput();
            } else {
                hintLinesLeft -= 4;
                hintFirstLine += 2;
            }
        }
    }

    private static void drawTimedMessage() {
        drawPanel(0, 140, 240, 40, true);
        drawText(graphics, hintText, 120, 160 - (glyphWidth >> 1), 3, 0, 0);
        // The message stays for the frame count that opcode 106 stored.
        countdown--;
        if (countdown <= 0) {
            hintText = null;
            resetPending();
            clearInput();
        }
    }

    // Slides the black bars at the top and bottom of the screen towards their target height.
    private static void drawLetterbox(int state) {
        // The bars move 20 pixels per frame towards letterboxTarget and snap once they are within 20. A
        // target of 35 goes 0, 20, 35.
        if (letterboxTarget != letterboxHeight) {
            int diff = letterboxTarget - letterboxHeight;
            if (diff > -20 && diff < 20) letterboxHeight = letterboxTarget;
            else letterboxHeight += diff > 0 ? 20 : -20;
        }
        graphics.setClip(0, 0, 240, 320);
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, letterboxHeight);
            graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
        }
    }

    // =========================================================================
    //  NPC / EVENT SYSTEM
    // =========================================================================

    public static final void startTrack(int index) {
        // A running track drives the camera, so updateMapCamera stops following.
        cameraLocked = true;
        // Tick 0 marks the track active for updateTracks. A letterboxTarget of 35 opens the letterbox.
        trackTicks[index] = 0;
        letterboxTarget = 35;
        clearInput();
    }

    public static final void stopTrack(int index) {
        cameraLocked = false;
        // -2 marks a finished track; like -1 it is inactive, and unmarkEntity can start it again.
        trackTicks[index] = -2;
        letterboxTarget = 0;
        // Temporary actors of the finished track are dropped, and any open dialogue is closed.
        clearActors();
        resetPending();
        if (queuedTrack != -1) {
            // The queued track starts at once without the fade left by the previous one.
            if (fadeLevel > 0) fadeLevel = 0;
            startTrack(queuedTrack);
            queuedTrack = -1;
        }
    }

    public static final void setPendingAction(int action, int timer, int param1, int param2, int param3) {
        // Only the action is kept; the other arguments are not used.
        hintState = action;
    }

    public static final void resetPending() {
        hintState = -1;
        hintText = null;
        busy = false;
    }

    public static final int indexOfTrack(int id) {
        for (int i = 0; i < trackIds.length; i++) {
            if (trackIds[i] == id) return i;
        }
        return -1;
    }

    public static final boolean hasActiveTracks() {
        // While busy, every track counts as idle, so cutscenes pause for dialogue.
        if (busy) return false;
        if (trackTicks != null) {
            for (int i = 0; i < trackTicks.length; i++) {
                if (trackTicks[i] >= 0) return true;
            }
        }
        return false;
    }

    /**
     * Advances every running track by one tick. Each entry has a read offset into its bytes, and
     * its commands are grouped by start tick. A group's commands run or interpolate until their
     * tick comes, after which the offset moves to the next group. A track stops when all its
     * entries are exhausted.
     */
    public static final void updateTracks() {
        // The right soft key closes a dialogue by clearing busy, so the cutscene goes on this
        // frame.
        if (isPressed(131072)) {
            busy = false;
            clearInput();
        }
        if (busy) return;
        Actor activeNpc = null;
        for (int trackIdx = 0; trackIdx < trackIds.length; trackIdx++) {
            if (trackTicks[trackIdx] < 0) continue;
            boolean allDone = true;
            byte[][] track = trackScripts[trackIdx];
            // Post-increment: tickVal is this tick's count, starting at 0 after startTrack. A
            // negative trackTicks value means the track is inactive.
            short tickVal = trackTicks[trackIdx]++;
            for (int entryIdx = 0; entryIdx < track.length; entryIdx++) {
                Actor trackNpc = null;
                int npId = 0;
                byte[] entry = track[entryIdx];
                // The last two bytes hold the saved start offset, so entry.length - 2 is where the
                // commands end.
                if (scriptOffsets[trackIdx][entryIdx] < entry.length - 2) {
                    byte entryType = entry[0];
                    switch (entryType) {
                    case 2:
                        // Type 2 drives an existing actor by id.
                        npId = (entry[2] & 255) + ((entry[3] & 255) << 8);
                        trackNpc = findActor(npId);
                        break;
                    case 3:
                        // Type 3 entries get their own temporary actor, tagged with id << 16 plus
                        // track << 8 plus entry: id 7, track 1, entry 2 gives 459010. The actor is
                        // spawned on first use and removed when the entry ends.
                        npId = ((entry[2] & 255) + ((entry[3] & 255) << 8) << 16) + (trackIdx << 8) + entryIdx;
                        trackNpc = findActorByTag(npId);
                        if (trackNpc == null) {
                            player.spawnChild(0, (short) ((entry[2] & 255) + ((entry[3] & 255) << 8)), 0, 200);
                            trackNpc = Actor.pendingSpawn;
                            Actor.pendingSpawn = null;
                            trackNpc.uid = npId;
                            trackNpc.flipped = false;
                            addTrackActor(trackNpc);
                        }
                        break;
                    default:
                        break;
                    }

                    int readIdx = scriptOffsets[trackIdx][entryIdx];
                    int moveX = 0, moveY = 0, moveT = -1;
                    // Group header: start tick, then the number of ops.
                    short entryStart = (short) ((entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8));
                    readIdx += 2;
                    byte subCount = entry[readIdx++];

                    for (int subIdx = 0; subIdx < subCount; subIdx++) {
                        byte subType = entry[readIdx++];

                        if (subType >= 100) {
                            readIdx += runOpcode(subType, entry, readIdx, tickVal, entryStart);
                            continue;
                        }

                        switch (subType) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41: {
                            short targetX = (short) ((entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8));
                            readIdx += 2;
                            short targetY = (short) ((entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8));
                            readIdx += 2;
                            // Movement targets are taken while the group's tick is still ahead.
                            // The step below divides the remaining distance by the ticks left, so
                            // the target is reached on the start tick: 90 pixels with 3 ticks left
                            // moves 30 each tick.
                            if (tickVal <= entryStart) {
                                moveX = targetX;
                                moveY = targetY;
                                // Subtype 12 targets the camera's centre, so half the screen is
                                // taken off.
                                if (subType == 12) {
                                    moveX -= 120;
                                    moveY -= 160;
                                }
                                moveT = entryStart;
                            }
                            // A spawned actor whose group starts at tick 0 is placed on the target
                            // at once.
                            if (entryType == 3 && tickVal == 0 && entryStart == 0) {
                                trackNpc.posX = targetX;
                                trackNpc.posY = targetY;
                            }
                            break;
                        }
                        case 22:
                        case 32:
                        case 42:
                            // These are applied only on the group's start tick, because the read
                            // offset moves past the group right after.
                            if (entryStart <= tickVal) {
                                int animVal = entry[readIdx];
                                if (animVal < 0) animVal += 256;
                                trackNpc.setAnimation(animVal);
                            }
                            readIdx++;
                            break;
                        case 23:
                        case 43:
                            if (entryStart <= tickVal) {
                                int flagVal = readIntAt(entry, readIdx);
                                // The flag bits sit in the high 16 bits of the stored int; bit 1
                                // also sets the facing.
                                trackNpc.flags |= flagVal >> 16;
                                trackNpc.flipped = (trackNpc.flags & 1) != 0;
                            }
                            readIdx += 4;
                            break;
                        case 24:
                        case 44:
                            if (entryStart <= tickVal) {
                                int flagVal = readIntAt(entry, readIdx);
                                trackNpc.flags &= ~(flagVal >> 16);
                                trackNpc.flipped = (trackNpc.flags & 1) != 0;
                            }
                            readIdx += 4;
                            break;
                        case 34:
                        case 35:
                        case 36: {
                            // Subtypes 34 to 36 read an actor id first and then fall through to 37
                            // to 39 for the parameters. When that actor exists, the group's
                            // command is skipped.
                            npId = (entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8);
                            readIdx += 2;
                            activeNpc = findActor(npId);
                        }
                        case 37:
                        case 38:
                        case 39: {
                            // 34 and 37 take one parameter, 35 and 38 two, 36 and 39 three.
                            int paramCount = (subType - 34) % 3 + 1;
                            int param1 = -1, param2 = -1, param3 = -1;
                            if (paramCount >= 1) {
                                param1 = (entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8);
                                readIdx += 2;
                            }
                            if (paramCount >= 2) {
                                param2 = (entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8);
                                readIdx += 2;
                            }
                            if (paramCount >= 3) {
                                param3 = (entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8);
                                readIdx += 2;
                            }
                            if (activeNpc != null) {
                                activeNpc = null;
                                break;
                            }
                            if (entryStart == tickVal) runCommand(param1, param2, param3, paramCount);
                            // Before the start tick, param1 0 raises fadeLevel towards 255 over
                            // the last param2 ticks, and 1 lowers it to 0 in black. With param2 10
                            // and 4 ticks remaining, mode 0 gives 255 - 102 = 153.
                            if (tickVal < entryStart) {
                                int remain = entryStart - tickVal - 1;
                                if (param1 == 0) {
                                    if (tickVal >= entryStart - param2) fadeLevel = 255 - (255 * remain / param2);
                                } else if (param1 == 1) {
                                    fadeLevel = 255 * remain / param2;
                                    if (fadeLevel > 255) fadeLevel = 255;
                                    fadeColor = 0;
                                }
                            }
                            break;
                        }
                        }
                    }

                    // Once the start tick is reached, the offset moves past this group.
                    if (entryStart == tickVal) scriptOffsets[trackIdx][entryIdx] = readIdx;
                    else if (entryStart < tickVal) scriptOffsets[trackIdx][entryIdx] = readIdx;

                    if (scriptOffsets[trackIdx][entryIdx] < entry.length - 2) allDone = false;
                    else if (entryType == 3) removeActor(trackNpc);

                    if (moveT >= 0) {
                        // Type 1 entries move the camera instead of an actor.
                        if (entryType == 1) {
                            cameraX += (moveX - cameraX) / (moveT - tickVal + 1);
                            cameraY += (moveY - cameraY) / (moveT - tickVal + 1);
                        } else {
                            trackNpc.posX += (moveX - trackNpc.posX) / (moveT - tickVal + 1);
                            trackNpc.posY += (moveY - trackNpc.posY) / (moveT - tickVal + 1);
                            trackNpc.isNearPlayer();
                        }
                    }
                }
            }

            // A track ends only when every entry has run out of groups.
            if (allDone) stopTrack(trackIdx);
        }
    }

    static final void runCommand(int cmd, int arg, int arg2, int paramCount) {
        // Only two-parameter commands (subtypes 35 and 38) act; one- and three-parameter commands
        // do nothing here.
        if (paramCount == 1) return;
        if (paramCount == 2) {
            switch (cmd) {
            case 0: return;
            case 1: return;
            case 2: { letterboxTarget = 0; return; }
            case 3: return;
            // Starts a battle; pendingReward names the track run after it is won or escaped.
            case 4: { pendingReward = arg; setScreen(31); return; }
            // Changes level through state 32, which unloads and then loads the new level.
            case 5: { currentLevel = arg; setScreen(32); return; }
            case 6: { swapLayers(); return; }
            case 7: { screenFlash = arg; return; }
            case 8: { setScreen(34); return; }
            case 9: {
                Actor target = findActor(arg);
                if (target != null) target.applyCameraBounds();
                return;
            }
            case 10: { pendingMusic = arg; return; }
            case 11: { queuedTrack = arg; return; }
            // Runs map cell arg's event script with trigger 1 as if the player had triggered it.
            case 12: { interactTarget = player; player.eventId = arg; runEvent(arg, 1, null); return; }
            // Value 2 removes the linked actors at the next updateLinkedEntities.
            case 13: { scriptVars[arg] = 2; return; }
            case 14: { cmd14Value = arg; return; }
            case 15: { loadingTextId = arg + 1000; return; }
            case 16: { forcedEncounter = arg; return; }
            case 17: {
                scriptVars[arg] = 1;
                updateLinkedEntities();
                if (arg == 34) clearMarkedEntities();
                return;
            }
            case 18: { tilePalette = arg; return; }
            }
        }
    }

    static final int getOpArgLength(int opcode) {
        // opcode must be at least 100; for example 100 takes 6 bytes and 101 takes 2.
        return stepOffsets[opcode - 100];
    }

    // Runs an opcode only on the frame it is scheduled for; always returns its argument length.
    static final int runOpcode(int opcode, byte[] script, int pos, int curFrame, int duration) {
        int len = getOpArgLength(opcode);
        if (curFrame != duration) return len;
        switch (opcode) {
        case 100: {
            short actorId = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
            pos += 2;
            short command = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
            pos += 2;
            short value = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
            Actor actor = findActor(actorId);
            // The actor id must exist; findActor returns null for unknown ids.
            actor.handleCommand(command, value);
            break;
        }
        case 101: {
            int value = 0;
            break;
        }
        case 104: {
            short shakePower = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
            setShake(shakePower);
            break;
        }
        case 106: {
            // Text id plus 1000 indexes texts; the second byte is the frame count of the message.
            int chapterId = script[pos] & 255;
            pos++;
            countdown = script[pos] & 255;
            // A message or dialogue already showing keeps its text.
            if (hintText == null) {
                hintText = getString(chapterId + 1000);
                setPendingAction(6, 0, 0, 0, 0);
            }
            break;
        }
        case 105: {
            int eventId = script[pos] & 255;
            pos++;
            int stateId = script[pos] & 255;
            pos++;
            int subState = script[pos] & 255;
            pos++;
            int extraParam = script[pos] & 255;
            if (hintText == null) {
                speakerIndex = subState;
                // The line index comes from levelStrings, and the box wraps at 200 pixels.
                hintText = levelStrings[stateId];
                layoutText(hintText, 200, 0);
                // Kept in textLines units, two per line, as drawHintBox pages through it.
                hintLinesLeft = textLines;
                hintFirstLine = 0;
                setPendingAction(5, eventId, stateId, subState, extraParam);
            }
            break;
        }
        }
        return len;
    }

    // =========================================================================
    //  ACTOR MANAGEMENT
    // =========================================================================

    public static final void addTrackActor(Actor actor) {
        // Beyond ten temporary actors, new ones are not tracked.
        if (activeCount >= 10) return;
        activeActors[activeCount++] = actor;
    }

    public static final void clearActors() {
        for (int i = 0; i < activeCount; i++) activeActors[i] = null;
        activeCount = 0;
    }

    public static final Actor findActorByTag(int tag) {
        for (int i = 0; i < activeCount; i++) {
            if (activeActors[i] != null && activeActors[i].uid == tag) return activeActors[i];
        }
        return null;
    }

    static final void loadResource(String name) throws Exception {
        // Opening the archive already open keeps its stream and position.
        if (resourceName != null && name.compareTo(resourceName) == 0) return;
        if (resourceStream != null) closeResource();
        resourceName = name;
        resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
        // Header: entry count, chunk count, then the first entry of each chunk, all little-endian
        // shorts, followed by chunk 0's offset table.
        resourceCount = (short) GameCanvas.readUnsignedShort();
        chunkCount = (short) GameCanvas.readUnsignedShort();
        chunkStarts = new short[chunkCount];
        for (int i = 0; i < chunkCount; i++) chunkStarts[i] = (short) GameCanvas.readUnsignedShort();
        chunkIndex = 0;
        readChunkIndex();
    }

    private static void readChunkIndex() throws Exception {
        int entryCount;
        // The last chunk runs to the total entry count; the others end where the next begins.
        if (chunkIndex == chunkCount - 1) entryCount = resourceCount - chunkStarts[chunkIndex];
        else entryCount = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        resourceOffsets = new int[entryCount + 1];
        // One more offset than entries, so each entry's size is the difference of two neighbours.
        for (int i = 0; i < entryCount + 1; i++) resourceOffsets[i] = GameCanvas.readInt();
    }

    static final void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        // Reopening starts at byte 0, so the position count is reset with the stream.
        streamPos = 0;
        System.gc();
    }

    static final int seekChunk(int entry) throws Exception {
        int targetChunk;
        // Picks the last chunk whose first entry is at or before entry. With starts {0, 40,
        // 80}, entry 85 lands in chunk 2 at local index 5.
        for (targetChunk = chunkCount - 1; targetChunk >= 0 && chunkStarts[targetChunk] > entry; targetChunk--) {
        }
        if (chunkIndex != targetChunk) {
            chunkIndex = targetChunk;
            closeResource();
            if (chunkIndex == 0) {
                // Chunk 0 also holds the archive header, which must be read again so the offsets
                // line up.
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
                GameCanvas.readUnsignedShort();
                GameCanvas.readUnsignedShort();
                for (int i = 0; i < chunkCount; i++) {
                    GameCanvas.readUnsignedShort();
                }
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + chunkIndex);
            }
            readChunkIndex();
        } else if (resourceStream == null) {
            if (chunkIndex == 0) resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            else resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + chunkIndex);
        }

        int localIndex = entry - chunkStarts[chunkIndex];
        int byteStart = resourceOffsets[localIndex];
        // Each entry starts with one byte that is read and dropped below, so the usable size is
        // one less than the offset difference.
        int entrySize = (resourceOffsets[localIndex + 1] - resourceOffsets[localIndex]) - 1;
        seekTo(byteStart);
        GameCanvas.readUnsignedByte();
        return entrySize;
    }

    static final byte[] readChunkBytes(int entry) throws Exception {
        int size = seekChunk(entry);
        if (size < 0) return null;
        byte[] buffer = new byte[size];
        readFully(buffer, 0, buffer.length);
        return buffer;
    }

    static final void seekTo(int targetPos) throws Exception {
        if (streamPos == targetPos) return;
        // Streams only move forward, so seeking back reopens the chunk and skips from its start.
        if (streamPos <= targetPos) {
            targetPos -= streamPos;
        } else {
            closeResource();
            if (chunkIndex == 0) resourceStream = resourceName.getClass().getResourceAsStream(resourceName);
            else resourceStream = resourceName.getClass().getResourceAsStream(resourceName + "." + chunkIndex);
        }
        skipBytes(targetPos);
    }

    static final void skipBytes(int count) throws Exception {
        if (count == 0) return;
        if (readBuffer == null) readBuffer = new byte[256];
        // Skipping reads into a 256-byte scratch buffer.
        while (count > 256) {
            readFully(readBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) readFully(readBuffer, 0, count);
    }

    static final int readUnsignedByte() throws Exception {
        int b = resourceStream.read();
        // streamPos counts header bytes as well, so the offsets in resourceOffsets are positions from
        // the start of each chunk file. It does not advance at end of stream, where -1 is
        // returned.
        if (b >= 0) streamPos++;
        return b;
    }

    static final int readUnsignedShort() throws Exception {
        return (readUnsignedByte() & 255) | (readUnsignedByte() & 255) << 8;
    }

    static final int readInt() throws Exception {
        return (readUnsignedByte() & 255) | (readUnsignedByte() & 255) << 8
             | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
    }

    static final int readFully(byte[] dest, int offset, int length) throws Exception {
        int remaining = length;
        int pos = offset;
        while (remaining > 0) {
            // Loops until the stream has delivered the whole count.
            int bytesRead = resourceStream.read(dest, pos, remaining);
            remaining -= bytesRead;
            pos += bytesRead;
        }
        streamPos += length;
        return length;
    }

    // =========================================================================
    //  MATH UTILITIES
    // =========================================================================

    private static void loadSinTable() throws Exception {
        loadResource("/20");
        seekChunk(0);
        // Read as little-endian ints from the first entry of /20.
        sinTable = new int[256];
        for (int i = 0; i < 256; i++) sinTable[i] = GameCanvas.readInt();
        closeResource();
    }

    public static final int sin(int angle) {
        while (angle < 0) angle += 360;
        // Degrees become one of 256 steps: 90 gives index 64 and -90 gives index 192.
        return sinTable[(angle % 360) * 256 / 360];
    }

    public static final int cos(int angle) {
        // Uses sin(90 - angle), so cos(0) reads index 64.
        return sin(90 - angle);
    }

    public static final int randomRange(int min, int max) {
        // The upper bound is exclusive: randomRange(1, 4) gives 1, 2 or 3.
        if (max == min) return max;
        int r = random.nextInt();
        if (r < 0) r *= -1;
        return min + (r % (max - min));
    }

    // Approximates the length of the vector (dx, dy) without a square root.
    public static final int approxMagnitude(int dx, int dy) {
        if (dx == 0 && dy == 0) return 0;
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int smaller = dx > dy ? dy : dx;
        // Adds the two sides and subtracts about half of the shorter one: (30, 40) gives 70 - 15 -
        // 7 + 3 = 51, against 50 exactly.
        return (dx + dy) - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static final int clampValue(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    // =========================================================================
    //  ACTOR POOL
    // =========================================================================

    public static final void initPools() {
        // These sizes must stay in step with the 200 and 10 limits checked in addPoolActor and
        // addTrackActor.
        actorPool = new Actor[200];
        drawList = new Actor[200];
        freeSlots = new int[200];
        activeActors = new Actor[10];
        mobCount = 0;
        drawCount = 0;
        freeCount = 0;
        activeCount = 0;
        layerEdits = new int[50];
        editTop = -1;
        levelLoadFlags = new int[13];
        levelSprites = new Sprite[13];
        battleSprites = new Sprite[26];
        actorFlags = new byte[200];
    }

    public static final void addPoolActor(Actor actor) {
        // -98 marks an actor with no actorFlags entry, so removeActor leaves actorFlags alone for
        // it.
        actor.flagIndex = -98;
        if (freeCount > 0) {
            // Freed slots are reused first, keeping mobCount from growing.
            actorPool[freeSlots[--freeCount]] = actor;
        } else {
            if (mobCount >= 200) return;
            actorPool[mobCount++] = actor;
        }
    }

    public static final void removeActor(Actor actor) {
        if (actor == null) return;
        // mobCount is the highest slot ever used, not the live count. Freed slots inside that range
        // stay null.
        for (int i = 0; i < mobCount; i++) {
            if (actorPool[i] == actor) {
                if (actor.flagIndex != -98) actorFlags[actor.flagIndex] = -99;
                actorPool[i].releaseBuffers();
                actorPool[i] = null;
                // The freed index is pushed onto freeSlots for addPoolActor to pop.
                freeSlots[freeCount++] = i;
                return;
            }
        }
    }

    public static final Actor findActor(int id) {
        // The player sits outside the pool and is checked first.
        if (player != null && player.uid == id) return player;
        for (int i = 0; i < mobCount; i++) {
            if (actorPool[i] != null && actorPool[i].uid == id) return actorPool[i];
        }
        return null;
    }

    public static final Actor unmarkEntity(int entityId) {
        if (entityId > 0) {
            int index;
            // An id that names a track starts it if idle; otherwise the actor with that id loses
            // flag 32 and may update again while near the player. The actor must exist.
            if ((index = indexOfTrack(entityId)) >= 0) {
                if (trackTicks[index] < 0) {
                    startTrack(index);
                }
            } else {
                Actor actor = findActor(entityId);
                actor.flags &= -33;
            }
        }
        return null;
    }

    /**
     * data[6] names the linked target and data[7] indexes scriptVars. State 2 removes both
     * actors. Any other state sets bit 128 on the target (state 0) or clears it, then copies the
     * target's flags onto this actor.
     */
    public static final void updateLinkedEntities() {
        for (int i = 0; i < mobCount; i++) {
            Actor actor;
            short typeId;
            // Type-4 actors with data[7] set take their state from scriptVars[data[7]].
            if ((actor = actorPool[i]) != null && actor.type == 4 && (typeId = actor.data[7]) != -1) {
                if (scriptVars[typeId] == 2) {
                    if (findActor(actor.data[6]) != null) {
                        removeActor(findActor(actor.data[6]));
                    }
                    removeActor(actor);
                } else if (scriptVars[typeId] == 0) {
                    Actor target = findActor(actor.data[6]);
                    target.flags |= 128;
                    actor.flags = target.flags;
                } else {
                    Actor target = findActor(actor.data[6]);
                    target.flags &= -129;
                    actor.flags = target.flags;
                }
            }
        }
    }

    public static final void clearMarkedEntities() {
        for (int i = 0; i < mobCount; i++) {
            Actor actor;
            if ((actor = actorPool[i]) != null && actor.type == 5) {
                // Clears flag 128 on every type-5 actor; run when script variable 34 changes.
                actor.flags &= -129;
            }
        }
    }

    private static void loadEntities(boolean keepFlags) {
        short[] values = new short[20];
        int offset = 0;
        int actorIndex = 0;
        Actor.resetStatics();
        // Loading from records starts every actor's stored state from 0.
        if (!keepFlags) {
            for (int j = 0; j < 200; j++) {
                actorFlags[j] = 0;
            }
        }
        // Each record is a count followed by that many little-endian shorts.
        while (offset < actorData.length) {
            byte count = actorData[offset++];
            for (int j = 0; j < count; j++) {
                // Each value is two bytes, low byte first.
                values[j] = (short) ((actorData[offset++] & 0xFF) + (actorData[offset++] << 8));
            }
            Actor actor;
            if ((actor = new Actor(values, count)).type != 0) {
                // Every actor with a non-zero type gets the next flagIndex.
                actor.flagIndex = actorIndex++;
            }
            // A type-0 record with values[5] of 5 or less becomes the player, but only if there is
            // none yet.
            if (actor.type == 0 && values[5] <= 5) {
                if (player == null) {
                    player = actor;
                }
            } else {
                addPoolActor(actor);
                // With freeCount 0, as after resetEntities, addPoolActor appends, so the new actor
                // sits at mobCount - 1.
                actorPool[mobCount - 1].flagIndex = actorIndex - 1;
            }
        }
    }

    public static final void resetEntities() {
        for (int i = 0; i < mobCount; i++) {
            if (actorPool[i] != null) {
                actorPool[i].releaseBuffers();
                actorPool[i] = null;
            }
        }
        mobCount = 0;
        freeCount = 0;
        player = null;
        focusEntity = null;
        // Collision changes made during the level are undone, restoring the layer.
        undoLayerEdits();
    }

    /**
     * The camera bounds rely on mapPixelWidth and mapPixelHeight already being set by loadLevelLayers.
     * A 1600-pixel-wide map allows a camera x from 0 to 1360.
     */
    private static void loadLevel(int levelIndex) throws Exception {
        loadResource(resourcePaths[levelIndex]);
        // Entry 0 holds the actor records and entry 10 the track scripts.
        byte[] mapBytes = readChunkBytes(0);
        byte[] scriptBytes = readChunkBytes(10);
        closeResource();
        actorData = mapBytes;
        loadScripts(scriptBytes);
        if (!loadedFromSave) {
            minCameraX = 0;
            maxCameraX = mapPixelWidth - 240;
            minCameraY = 0;
            maxCameraY = mapPixelHeight - 320;
        }
    }

    /**
     * The width and height are read as unsigned shorts from the chunk after the data. The main map
     * width is kept in mapTileWidth.
     */
    private static byte[] loadLayerPair(int chunk, boolean alt) throws Exception {
        byte[] bytes = readChunkBytes(chunk);
        // The size pair sits in the entry after the data.
        seekChunk(chunk + 1);
        if (!alt) {
            mapTileWidth = readUnsignedShort();
            mapHeight = readUnsignedShort();
        } else {
            altMapWidth = readUnsignedShort();
            altMapHeight = readUnsignedShort();
        }
        return bytes;
    }

    private static byte[] loadBytes(int chunk) throws Exception {
        return readChunkBytes(chunk);
    }

    private static void loadLevelLayers(int level) throws Exception {
        if (mapLayers == null) {
            mapLayers = new byte[5][];
        }
        if (altMapLayers == null) {
            altMapLayers = new byte[5][];
        }
        loadResource(resourcePaths[level]);
        // Main map: tile layers in entries 1 and 4, their mirror bits in 3 and 6, collision in 7.
        mapLayers[0] = loadLayerPair(1, false);
        mapLayers[2] = loadBytes(3);
        mapLayers[1] = loadLayerPair(4, false);
        mapLayers[3] = loadBytes(6);
        mapLayers[4] = loadLayerPair(7, false);
        currentMapLayer = mapLayers[4];
        // Tiles are 16 pixels, so a 100-tile map is 1600 pixels wide.
        mapPixelWidth = mapTileWidth * 16;
        mapPixelHeight = mapHeight * 16;
        // Only levels 0, 5 and 9 load an alternate map, from entries 11 to 17.
        if (level == 0 || level == 5 || level == 9) {
            altMapLayers[0] = loadLayerPair(11, true);
            altMapLayers[2] = loadBytes(13);
            altMapLayers[1] = loadLayerPair(14, true);
            altMapLayers[3] = loadBytes(16);
            altMapLayers[4] = loadLayerPair(17, true);
            altMapPixelWidth = altMapWidth * 16;
            altMapPixelHeight = altMapHeight * 16;
        }
        closeResource();
        for (int i = 0; i < mapLayers[4].length; i++) {
            // Collision value -1 (byte 0xFF) becomes 0.
            if (mapLayers[4][i] == -1) {
                mapLayers[4][i] = 0;
            }
        }
        if (altMapLayers[4] != null) {
            int length = altMapLayers[4].length;
            for (int i = 0; i < length; i++) {
                if (altMapLayers[4][i] == -1) {
                    altMapLayers[4][i] = 0;
                }
            }
        }
        editTop = -1;
    }

    /**
     * The alternate map sits to the right of the main one in world space. mapOriginX and cameraOffset
     * must take the main map's size before the swap. Horizontal camera bounds become mapOriginX to
     * mapOriginX + width - 240.
     */
    public static final void swapLayers() {
        altMapActive = !altMapActive;
        if (altMapActive) {
            // The alternate map sits to the right of the main one, so its origin is the main map's
            // width.
            mapOriginX = mapPixelWidth;
            cameraOffset = mapTileWidth;
        } else {
            mapOriginX = 0;
            cameraOffset = 0;
        }
        byte[][] layers = mapLayers;
        mapLayers = altMapLayers;
        altMapLayers = layers;
        currentMapLayer = mapLayers[4];
        int pixelWidth = mapPixelWidth;
        mapPixelWidth = altMapPixelWidth;
        altMapPixelWidth = pixelWidth;
        int pixelHeight = mapPixelHeight;
        mapPixelHeight = altMapPixelHeight;
        altMapPixelHeight = pixelHeight;
        int width = mapTileWidth;
        mapTileWidth = altMapWidth;
        altMapWidth = width;
        int height = mapHeight;
        mapHeight = altMapHeight;
        altMapHeight = height;
        Sprite[] leftTemp = leftSprites;
        leftSprites = rightSprites;
        rightSprites = leftTemp;
        minCameraX = mapOriginX;
        maxCameraX = minCameraX + mapPixelWidth - 240;
        minCameraY = 0;
        maxCameraY = minCameraY + mapPixelHeight - 320;
        // Snaps the camera to the player and redraws every tile from the new layers.
        updateMapCamera(2);
        fullRedraw = true;
    }

    private static void clearLayers() {
        mapLayers = null;
        altMapLayers = null;
        currentMapLayer = null;
    }

    /**
     * World coordinates carry 8 fraction bits, so 0x1800 is pixel 24, which is tile column 1 when
     * mapOriginX is 0.
     */
    public static final byte getRegionAt(int worldX, int worldY) {
        // Shifting by 8 drops the fraction bits of world coordinates.
        return getTileType(tileIndexAt(worldX >> 8, worldY >> 8));
    }

    public static final byte getTileType(int tile) {
        byte type;
        // Type 7 takes the type of the tile one row above.
        if ((type = getLayerValue(tile)) == 7) {
            // A type 7 below a type 30 counts as 0.
            if ((type = getTileType(tile - mapTileWidth)) == 30) {
                type = 0;
            }
        } else if (type == -1) {
            type = 0;
        } else if (type == -2) {
            type = 30;
        }
        return type;
    }

    public static final int getCollisionTile(int tileX, int tileY) {
        // Columns and rows outside the map are solid (1), except below the map, which is also 1;
        // an index past the layer's end gives 30.
        if (tileX >= 0 && tileX < mapTileWidth + cameraOffset && tileY < mapHeight) {
            if (tileY < 0) {
                return 1;
            }
            try {
                return currentMapLayer[tileX - cameraOffset + tileY * mapTileWidth];
            } catch (Exception ex) {
                return 30;
            }
        }
        return 1;
    }

    public static final byte getLayerValue(int index) {
        // Out-of-range indices read as 30.
        if (index >= 0 && index < currentMapLayer.length) {
            return currentMapLayer[index];
        }
        return 30;
    }

    public static final int tileIndexAt(int worldX, int worldY) {
        int dx = worldX - mapOriginX;
        int dy = worldY - mapOriginY;
        if (dx >= 0 && dy >= 0) {
            // Pixel (40, 20) on a 100-tile-wide map is column 2, row 1, index 102.
            int col = dx / 16;
            int row = dy / 16;
            if (col < mapTileWidth && row < mapHeight) {
                return row * mapTileWidth + col;
            }
        }
        return -1;
    }

    /**
     * Edits are stored as pairs and popped from the top: the index at the higher slot, the old
     * value below it. Slot 0 is never read, and an editTop of -1 or 0 means nothing is pending.
     */
    static final void undoLayerEdits() {
        while (editTop > 0) {
            int index = layerEdits[editTop--];
            currentMapLayer[index] = (byte) layerEdits[editTop--];
        }
    }

    /**
     * The sign picks shakeMode, and the magnitude is the shake length in calls.
     */
    static final void setShake(int amount) {
        if (amount > 0) {
            cameraShift = amount;
            shakeMode = true;
        } else {
            cameraShift = -amount;
            shakeMode = false;
        }
    }

    /**
     * Zeroes all camera motion, then snaps onto the player; cacheLast -1 turns off the band
     * remapping in drawTileRange.
     */
    private static void resetCamera() {
        cameraX = 0;
        cameraY = 0;
        cameraTargetX = 0;
        cameraTargetY = 0;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        cameraLocked = false;
        cacheLast = -1;
        followSpeed = 0;
        updateMapCamera(2);
    }

    public static final void updateMapCamera(int flags) {
        // Bit 2 snaps the camera onto the player at once.
        if ((flags & 2) != 0) {
            player.updateHitboxes();
            focusActor = player;
            focusEntity = null;
            targetOverrideY = 0;
            targetOverrideX = 0;
        }
        if (!cameraLocked) {
            int handledX = 0;
            int handledY = 0;
            if (focusEntity != null && focusEntity.probeRight != null) {
                // Mode 0 keeps the focus at the entity's probe offset; mode 2 uses the probe only
                // along axes where the offset is positive.
                switch (focusEntity.cameraMode) {
                    case 0:
                        cameraTargetX = focusActor.posX - (focusEntity.probeRight[2] - focusEntity.posX);
                        cameraTargetY = focusActor.posY - (focusEntity.probeRight[3] - focusEntity.posY);
                        handledX = 1;
                        handledY = 1;
                        break;
                    case 2:
                        int dxCam = focusEntity.probeRight[2] - focusEntity.posX;
                        int dyCam = focusEntity.probeRight[3] - focusEntity.posY;
                        if (dxCam == 1) {
                            handledX = 1;
                        } else if (dxCam > 1) {
                            cameraTargetX = focusActor.posX - dxCam;
                            handledX = 1;
                        }
                        if (dyCam == 1) {
                            handledY = 1;
                            break;
                        } else if (dyCam > 1) {
                            cameraTargetY = focusActor.posY - dyCam;
                            handledY = 1;
                            break;
                        } else {
                            break;
                        }
                }
            }
            // targetOverrideX and targetOverrideY are one-shot target overrides. Each is cleared once it
            // has been used.
            if (targetOverrideX != 0) {
                cameraTargetX = targetOverrideX;
                targetOverrideX = 0;
            } else if (handledX == 0) {
                cameraTargetX = focusActor.posX - 120;
            }
            if (targetOverrideY != 0) {
                cameraTargetY = targetOverrideY;
                targetOverrideY = 0;
            } else if (handledY == 0) {
                cameraTargetY = focusActor.posY - 160;
            }
            // Mode 1 keeps the whole screen inside the entity's hitbox.
            if (focusEntity != null && focusEntity.hitbox != null && focusEntity.cameraMode == 1) {
                int left = focusEntity.hitbox[0];
                int top = focusEntity.hitbox[1];
                int right = focusEntity.hitbox[2];
                int bottom = focusEntity.hitbox[3];
                if (cameraTargetX < left) {
                    cameraTargetX = left;
                } else if (cameraTargetX + 240 > right) {
                    cameraTargetX = right - 240;
                }
                if (cameraTargetY < top) {
                    cameraTargetY = top;
                } else if (cameraTargetY + 320 > bottom) {
                    cameraTargetY = bottom - 320;
                }
            }
            // A snap ends once the focus has moved and left the screen horizontally.
            if (cameraSnap && lastPlayerX != focusActor.subX && (focusActor.subX >> 8 < cameraX || focusActor.subX >> 8 > cameraX + 240)) {
                cameraSnap = false;
            }
            if (!cameraSnap && !cameraHold) {
                // Following eases from 14 pixels per frame while the focus stands still up to 28
                // while it moves.
                if (lastPlayerX == focusActor.subX && lastPlayerY == focusActor.subY) {
                    followSpeed = 14;
                } else if (followSpeed < 28) {
                    ++followSpeed;
                }
            } else {
                followSpeed = 28;
            }
            lastPlayerX = focusActor.subX;
            lastPlayerY = focusActor.subY;
            if ((flags & 2) != 0) {
                cameraX = cameraTargetX;
                cameraY = cameraTargetY;
                cameraSpeedX = 0;
                cameraSpeedY = 0;
                clampMinX = 0;
                clampMinY = 0;
                clampMaxX = 0;
                clampMaxY = 0;
            } else {
                // The camera moves half the distance each frame, capped: 100 pixels away at speed
                // 14 moves 14, and 20 away moves 10.
                cameraSpeedX = clampSpeed(cameraTargetX - cameraX, followSpeed);
                cameraSpeedY = clampSpeed(cameraTargetY - cameraY, followSpeed);
                cameraX += cameraSpeedX;
                cameraY += cameraSpeedY;
            }
        }
        if (Actor.debugEnabled && Actor.autoPlay) {
            cameraX = focusActor.posX - 120;
            cameraY = focusActor.posY - 160;
        }
        // Map bounds apply first. A positive clampMinX, clampMaxX, clampMinY or clampMaxY then
        // narrows them further, and 0 means no extra limit.
        cameraX = clampValue(cameraX, minCameraX, maxCameraX);
        cameraY = clampValue(cameraY, minCameraY, maxCameraY);
        // The extra limits narrow the map bounds; clampMaxX is a right edge, so the camera stops
        // 240 pixels before it.
        if (clampMinX > 0 && cameraX < clampMinX) {
            cameraX = clampMinX;
        } else if (clampMaxX > 0 && cameraX > clampMaxX - 240) {
            cameraX = clampMaxX - 240;
        }
        if (clampMinY > 0 && cameraY < clampMinY) {
            cameraY = clampMinY;
        } else if (clampMaxY > 0 && cameraY > clampMaxY - 320) {
            cameraY = clampMaxY - 320;
        }
        if (cameraShift > 0) {
            // The shake alternates sign and shrinks: 4 gives +4, -3, +2, -1 over four frames.
            int shakeOffset = cameraShift;
            if ((cameraShift & 1) != 0) {
                shakeOffset = -shakeOffset;
            }
            if (shakeMode) {
                cameraY += shakeOffset;
            } else {
                cameraX += shakeOffset;
            }
            --cameraShift;
        }
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 240;
        viewRect[3] = cameraY + 320;
    }

    private static int clampSpeed(int delta, int limit) {
        int step;
        // Half the distance, truncated towards zero, so a difference of 1 gives no step.
        if ((step = delta / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    private static void createBackBuffer() {
        if (backBuffer == null) {
            // 16 by 21 tiles, one column and one row more than the screen shows.
            backBuffer = Image.createImage(256, 336);
        }
        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
        fullRedraw = true;
    }

    private static void updateTileWindow(int camX, int camY) {
        // Negative camera y is shifted so the division rounds down: -8 becomes -24, row -1.
        if (camY < 0) {
            camY -= 16;
        }
        int colLo;
        int drawColLo = colLo = camX / 16;
        int colHi;
        // The last column holding any visible pixel: camera x 0 gives columns 0 to 14.
        int drawColHi = colHi = (camX + 240 - 1) / 16;
        int rowLo = camY / 16;
        int rowHi = (camY + 320 - 1) / 16;
        if (camY < 0) {
            camY += 16;
        }
        if (colLo < 0) {
            drawColLo = colLo = 0;
        } else if (colLo > mapTileWidth - 1) {
            colLo = mapTileWidth - 1;
        }
        if (rowLo < 0) {
            rowLo = 0;
        } else if (rowLo > mapHeight - 1) {
            rowLo = mapHeight - 1;
        }
        // Only the newly exposed columns and rows are drawn into the back buffer.
        if (!fullRedraw && (colLo != drawTileX1 || colHi != drawTileX2)) {
            if (colHi >= drawTileX1 && colLo <= drawTileX2) {
                if (colLo < drawTileX1) {
                    drawColLo = drawTileX1;
                    drawTileRange(colLo, rowLo, drawTileX1 - 1, rowHi);
                } else if (colHi > drawTileX2) {
                    drawColHi = drawTileX2;
                    drawTileRange(drawTileX2 + 1, rowLo, colHi, rowHi);
                }
            } else {
                fullRedraw = true;
            }
        }
        if (!fullRedraw && (rowLo != drawTileY1 || rowHi != drawTileY2)) {
            if (rowHi >= drawTileY1 && rowLo <= drawTileY2) {
                if (rowLo < drawTileY1) {
                    // New rows are drawn only across the old columns, since the new columns were
                    // already drawn at full height.
                    drawTileRange(drawColLo, rowLo, drawColHi, drawTileY1 - 1);
                } else if (rowHi > drawTileY2) {
                    drawTileRange(drawColLo, drawTileY2 + 1, drawColHi, rowHi);
                }
            } else {
                fullRedraw = true;
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            drawTileRange(colLo, rowLo, colHi, rowHi);
        }
        drawTileX1 = colLo;
        drawTileY1 = rowLo;
        drawTileX2 = colHi;
        drawTileY2 = rowHi;
        // Copies the view out of the wrapping buffer onto the screen.
        drawWrapped(camX, camY);
    }

    private static void drawTileRange(int colFrom, int rowFrom, int colTo, int rowTo) {
        for (int row = rowFrom; row <= rowTo; ++row) {
            // The back buffer wraps every 21 rows and 16 columns.
            int wrapRow = row % 21;
            int bandRow;
            // With cacheLast -1 a buffer row shows the same map row; otherwise rows are remapped
            // in 20-row bands counted from the bottom of the map.
            if (cacheLast < 0) {
                bandRow = row;
            } else {
                if (row < cacheBoundary) {
                    cacheOld = cacheLast;
                    if (cacheFirst >= 0 && cacheFirst <= cacheLast) {
                        cacheOffset += cacheLast - cacheFirst + 1;
                        cacheLast = cacheFirst;
                    } else {
                        ++cacheLast;
                    }
                    cacheBoundary -= 20;
                }
                if (row >= cacheBoundary && row < cacheBoundary + 20) {
                    bandRow = row % 20 + (mapHeight / 20 - 1 - cacheLast) * 20;
                } else {
                    bandRow = row % 20 + (mapHeight / 20 - 1 - cacheOld) * 20;
                }
                if (bandRow < 0 && (bandRow %= 20) < 0) {
                    bandRow += 20;
                }
            }
            for (int col = colFrom; col <= colTo; ++col) {
                int drawX = col % 16 * 16;
                int drawY = wrapRow * 16;
                int index = col + bandRow * mapTileWidth;
                // Layer 1 is drawn first and layer 0 over it.
                drawTileCell(backGraphics, drawX, drawY, index, mapLayers[1], mapLayers[3], leftSprites[1].images[leftSprites[1].currentPalette][0]);
                drawTileCell(backGraphics, drawX, drawY, index, mapLayers[0], mapLayers[2], leftSprites[0].images[leftSprites[0].currentPalette][0]);
            }
        }
    }

    /**
     * Copies the 240 by 320 view out of the 256 by 336 wrapping buffer in up to four blocks, split
     * where the view crosses the buffer's right or bottom edge. Camera x 250 gives srcX 250 and
     * srcRight 234, so 6 columns come from the right edge and 234 from the left.
     */
    private static void drawWrapped(int camX, int camY) {
        if (camY < 0) {
            // Negative y is brought into range: -16 becomes 320.
            camY = camY % 336 + 336;
        }
        int srcX = camX % 256;
        int srcY = camY % 336;
        int srcRight = (camX + 240) % 256;
        int srcBottom = (camY + 320) % 336;
        if (srcRight > srcX) {
            if (srcBottom > srcY) {
                drawTileBlock(srcX, srcY, 240, 320, 0, 0);
                return;
            }
            drawTileBlock(srcX, srcY, 240, 320 - srcBottom, 0, 0);
            drawTileBlock(srcX, 0, 240, srcBottom, 0, 320 - srcBottom);
            return;
        }
        if (srcBottom > srcY) {
            drawTileBlock(srcX, srcY, 240 - srcRight, 320, 0, 0);
            drawTileBlock(0, srcY, srcRight, 320, 240 - srcRight, 0);
            return;
        }
        drawTileBlock(srcX, srcY, 240 - srcRight, 320 - srcBottom, 0, 0);
        drawTileBlock(srcX, 0, 240 - srcRight, srcBottom, 0, 320 - srcBottom);
        drawTileBlock(0, srcY, srcRight, 320 - srcBottom, 240 - srcRight, 0);
        drawTileBlock(0, 0, srcRight, srcBottom, 240 - srcRight, 320 - srcBottom);
    }

    private static void drawTileBlock(int srcX, int srcY, int width, int height, int destX, int destY) {
        setClipRect(destX, destY, width, height);
        // The buffer is offset so that (srcX, srcY) lands on (destX, destY), and the clip keeps
        // only the block.
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 0);
    }

    public static final void drawTileCell(Graphics graphics, int destX, int destY, int index, byte[] tileIds, byte[] tileFlags, Image image) {
        if (index < 0 || index >= tileIds.length) {
            System.out.println(new StringBuffer().append("invalid bottom map index : ").append(index).toString());
        }
        // Tile id 255 means empty.
        if ((tileIds[index] & 255) != 255) {
            int transform = 0;
            int tile = tileIds[index] & 255;
            int bits;
            // Two flag bits per tile select the mirroring.
            if ((bits = (tileFlags[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
                if ((bits & 1) != 0) {
                    transform = 2;
                }
                if ((bits & 2) != 0) {
                    transform |= 1;
                }
            }
            // The sheet is read row by row in 16-pixel cells: tile 20 on a 256-pixel-wide sheet is
            // at (64, 16).
            graphics.drawRegion(image, tile * 16 % image.getWidth(), tile * 16 / image.getWidth() * 16, 16, 16, transform, destX, destY, 20);
        }
    }

    public static final void drawSpriteCell(Graphics graphics, int layer, int cell, int screenX, int screenY) {
        // Draws one tile of a layer at a world position, in the map's own bit order.
        int tile = mapLayers[layer][cell] & 255;
        Image image = leftSprites[layer].images[leftSprites[layer].currentPalette][0];
        // Ids with the top four bits set count as empty here.
        if ((tile & 240) != 240) {
            int transform = 0;
            byte flags = mapLayers[layer + 2][cell >> 2];
            // The higher bit of the pair gives transform 1 and the lower one 2; cell 2 uses bits 3
            // and 2.
            int mask = 1 << 7 - ((cell & 3) << 1);
            if ((flags & mask) != 0) {
                transform = 1;
            }
            if ((flags & mask >> 1) != 0) {
                transform |= 2;
            }
            graphics.drawRegion(image, tile * 16 % image.getWidth(), tile * 16 / image.getWidth() * 16, 16, 16, transform, screenX - cameraX, screenY - cameraY, 20);
        }
    }

    private static void loadSpriteSet(int set) throws Exception {
        // Levels 6 and 7 always use other palettes, and level 3 switches once script variable 33
        // is 2.
        if (currentLevel == 6) {
            tilePalette = 1;
        } else if (currentLevel == 7) {
            tilePalette = 2;
        } else if (currentLevel == 3 && scriptVars[33] == 2) {
            tilePalette = 1;
        }
        int frame = tilePalette;
        if (set == 0) {
            loadResource("/19");
            // Sets 0 to 4 load the four tile sprites, and sets 5 to 8 build them with the palette;
            // an id of -1 leaves that slot null.
            leftSprites[1] = loadSprite(tilesetIds[currentLevel * 4 + 1]);
        } else if (set == 1) {
            leftSprites[0] = loadSprite(tilesetIds[currentLevel * 4 + 0]);
            fullRedraw = true;
        }
        if (set == 3) {
            rightSprites[1] = loadSprite(tilesetIds[currentLevel * 4 + 3]);
        } else if (set == 4) {
            rightSprites[0] = loadSprite(tilesetIds[currentLevel * 4 + 2]);
        } else if (set == 5) {
            leftSprites[1].currentPalette = frame;
            leftSprites[1].buildImages(frame, 0, -1, -1);
            leftSprites[1].releaseSource();
        } else if (set == 6) {
            leftSprites[0].currentPalette = frame;
            leftSprites[0].buildImages(frame, 0, -1, -1);
            leftSprites[0].releaseSource();
        } else if (set == 7) {
            if (rightSprites[1] != null) {
                rightSprites[1].currentPalette = frame;
                rightSprites[1].buildImages(frame, 0, -1, -1);
                rightSprites[1].releaseSource();
            }
        } else if (set == 8 && rightSprites[0] != null) {
            rightSprites[0].currentPalette = frame;
            rightSprites[0].buildImages(frame, 0, -1, -1);
            rightSprites[0].releaseSource();
        }
        System.gc();
    }

    private static void releaseSprites() {
        // Swapping back first makes sure both pairs are cleared and leftSprites is the main map's
        // pair again.
        if (altMapActive) {
            Sprite[] swapSprites = leftSprites;
            leftSprites = rightSprites;
            rightSprites = swapSprites;
        }
        for (int i = 0; i < 2; ++i) {
            leftSprites[i] = null;
        }
        for (int i = 0; i < 2; ++i) {
            if (rightSprites[i] != null) {
                rightSprites[i] = null;
            }
        }
        altMapActive = false;
        System.gc();
    }

    /**
     * Uses the same record format as loadEntities. Marks which of the 13 entries
     * Actor.typeSpriteIds maps each record's first value to.
     */
    private static void scanUsedFlags() {
        for (int i = 0; i < 13; ++i) {
            levelLoadFlags[i] = 0;
        }
        short[] values = new short[20];
        int offset = 0;
        while (offset < actorData.length) {
            byte count = actorData[offset++];
            for (int j = 0; j < count; ++j) {
                values[j] = (short) ((actorData[offset++] & 0xFF) + (actorData[offset++] << 8));
            }
            // The record's first value is the actor type; a type beyond the table, or one mapped
            // to -1, needs no sprite.
            if (values[0] < Actor.typeSpriteIds.length && Actor.typeSpriteIds[values[0]] != -1) {
                levelLoadFlags[Actor.typeSpriteIds[values[0]]] = 1;
            }
        }
    }

    private static Sprite loadSprite(int id) throws Exception {
        if (id == -1) {
            return null;
        }
        Sprite sprite = new Sprite();
        // Reads entry id from the archive that is currently open.
        sprite.load(readChunkBytes(id), 0);
        return sprite;
    }

    public static final Sprite getSprite(int index) {
        if (index < 13 && index >= 0) {
            return levelSprites[index];
        }
        System.out.println(new StringBuffer().append("ERROR : sprite index [").append(index).append("] is out of range").toString());
        return null;
    }

    public static final void releaseOptionalSprites() {
        for (int i = 0; i < 13; ++i) {
            // Indices 2, 3 and 4 hold the shared HUD, portrait and font sprites loaded at step 29,
            // and they survive level changes.
            if (levelSprites[i] != null && i != 2 && i != 3 && i != 4) {
                levelSprites[i] = null;
            }
        }
    }

    /**
     * Battle sprites 0, 1, 3 and 8 are kept.
     */
    public static final void releaseOptionalBattleSprites() {
        for (int i = 0; i < 26; ++i) {
            if (battleSprites[i] != null && i != 0 && i != 1 && i != 3 && i != 8) {
                battleSprites[i] = null;
            }
        }
    }

    protected final void hideNotify() {
        // Stops music and halts painting until showNotify.
        pauseGame();
    }

	protected final void showNotify() {

		updateFrame();
	}

	public final void updateFrame() {

		if (paused) {

			// Clearing paused lets run request paints again.
			paused = false;
		}

		// In state 8 with no active tracks and busy clear, script 76 runs in state 14 instead of
		// resuming music. currentSound -1 means no music.
		if (screenId == 8) {

			if (!hasActiveTracks() && !busy) {

				selection = 0;
				menuTable = getCommand(76);
				setScreen(14);
			} else if (currentSound != -1) {

				playMusicLooped(currentSound);
			}
		} else if ((screenId == 31 || screenId == 2) && currentSound != -1) {

			playMusicLooped(currentSound);
		}

		clearInput();
	}

	public final void pauseGame() {

		stopMusic();
		paused = true;
	}

	// maps a key code to its bit in the key state masks
	private static int keyToFlag(int keyCode) {
		// FullCanvas reports its arrow and soft keys as negative codes: -1 up, -2 down, -3 left,
		// -4 right, -5 the middle select key, -6 left soft, -7 right soft. '#', '*' and the digits
		// 0 to 9 map to 1024, 2048 and the bits 1 to 512.
		if (keyCode < 0) {
			keyCode = -keyCode; // 方向键使用负值
		}

		switch (keyCode)
		{
			case 1:
				return 16384;
			case 2:
				return 32768;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 65536;
			case 6:
				return 262144;
			case 7:
				return 131072;
			case 35:
				return 1024;
			case 42:
				return 2048;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
		}

		return 0;
	}


	public static final void advanceInput() {

		// Resets the count on any frame that had a new press.
		if (keysPressed != 0) {

			consecutiveFrames = 0;
		}

		consecutiveFrames++;
		// Compared before keysState is overwritten: heldFrames restarts whenever the held
		// keys change, so it counts the frames a combination has stayed held.
		if (keysState != cacheKeyState) {

			heldFrames = -1;
		}

		if (keysState != 0) {

			heldFrames++;
		}

		// Held and pressed flags from the callbacks become this frame's state, and collection
		// restarts.
		keysState = cacheKeyState;
		keysPressed = tempKeysPressed;
		tempKeysPressed = 0;
		keysReleased = 0;
	}

	protected final void keyPressed(int keyCode) {

		// Flags are gathered until advanceInput moves them into keysPressed at the end of the
		// frame.
		tempKeysPressed |= keyToFlag(keyCode);

		// During a cutscene on the map, any press other than the right soft key alone is
		// discarded, which keeps the player still; the right soft key passes so updateTracks can
		// close a dialogue.
		if (hasActiveTracks() && tempKeysPressed != 131072
				&& screenId == 8) {

			clearInput();
			return;
		}

		keysState |= tempKeysPressed;
		cacheKeyState |= tempKeysPressed;
	}

	protected final void keyReleased(int keyCode) {

		keysReleased |= keyToFlag(keyCode);
		// A release takes the key out of the held set, and keysState follows at the next
		// advanceInput.
		cacheKeyState &= ~keysReleased;
	}

	public static final boolean isHeld(int keyFlag) {

		return (keysState & keyFlag) != 0;
	}

	public static final boolean isPressed(int keyFlag) {

		return (keysPressed & keyFlag) != 0;
	}

	public static final boolean anyPressed() {

		return keysPressed != 0;
	}

	public static final void clearInput() {

		cacheKeyState = 0;
		keysState = 0;
		keysPressed = 0;
		tempKeysPressed = 0;
		keysReleased = 0;
	}

	/**
	 * Layout of saveBuffer: each scriptVars as a short, one flagBuf byte per map cell, primaryItem and
	 * secondaryItem as shorts, then primaryItemName and secondaryItemName, each as a short length followed by one short per char.
	 * readHeader must read in this order. For example, primaryItemName "ab" takes 6 bytes. A null text is
	 * written as length 0.
	 */
	public static final void packHeader() {

		int j = 0;
		int i;
		for (i = 0; i < scriptVars.length; i++) {

			// Script variables are stored as shorts, so values outside -32768 to 32767 do not
			// survive a save.
			writeShortAt(saveBuffer, j, (short) scriptVars[i]);
			j += 2;
		}

		for (i = 0; i < flagBuf.length; i++) {

			saveBuffer[j++] = flagBuf[i];
		}

		writeShortAt(saveBuffer, j, (short) primaryItem);
		j += 2;
		writeShortAt(saveBuffer, j, (short) secondaryItem);
		j += 2;
		if (primaryItemName != null) {

			// Each character takes two bytes, so names of any character set fit.
			char primaryChars[] = primaryItemName.toCharArray();
			writeShortAt(saveBuffer, j, (short) primaryChars.length);
			j += 2;
			for (i = 0; i < primaryChars.length; i++) {

				writeShortAt(saveBuffer, j, (short) primaryChars[i]);
				j += 2;
			}
		} else {

			writeShortAt(saveBuffer, j, (short) 0);
			j += 2;
		}

		if (secondaryItemName != null) {

			char secondaryChars[] = secondaryItemName.toCharArray();
			writeShortAt(saveBuffer, j, (short) secondaryChars.length);
			j += 2;
			for (i = 0; i < secondaryChars.length; i++) {

				writeShortAt(saveBuffer, j, (short) secondaryChars[i]);
				j += 2;
			}
		} else {

			writeShortAt(saveBuffer, j, (short) 0);
		}
	}

	/**
	 * recordBuffer layout: byte 0 is the marker 1, then 1 currentLevel, 2 altMapActive, 3 to 10
	 * the four camera limits as shorts, 11 to 18 the position ints, 19 direction, 20
	 * pendingMusic, 21 totalCheckpoint, and 22 to 171 the 150 slotItems bytes. After those come
	 * the unitStats shorts, 15 equipment bytes, partySize, money as a short and the itemCounts
	 * bytes. Byte values above 127 come back negative.
	 */
	public static final void saveCheckpoint(int c) {

		int j = 0;
		// Byte 0 of recordBuffer becomes 1, which makes the main menu offer continue.
		saveFlag = 1;
		packHeader();

		recordBuffer[j++] = saveFlag;

		recordBuffer[j++] = (byte) currentLevel;
		recordBuffer[j++] = (byte) (altMapActive ? 1 : 0);
		writeShortAt(recordBuffer, j, (short) minCameraX);
		j += 2;
		writeShortAt(recordBuffer, j, (short) maxCameraX);
		j += 2;
		writeShortAt(recordBuffer, j, (short) minCameraY);
		j += 2;
		writeShortAt(recordBuffer, j, (short) maxCameraY);
		j += 2;
		// The position is stored in full ints, while camera limits fit shorts.
		writeIntAt(recordBuffer, j, player.posX);
		j += 4;
		writeIntAt(recordBuffer, j, player.posY);
		j += 4;
		recordBuffer[j++] = (byte) player.direction;
		recordBuffer[j++] = (byte) pendingMusic;
		recordBuffer[j++] = (byte) totalCheckpoint;
		int row = 0;
		int col = 0;
		int k = 0;
		for (row = 0; row < 3; row++) {
			for (col = 0; col < 5; col++) {
				for (k = 0; k < 10; k++)
					recordBuffer[j++] = slotItems[row][col][k];
			}
		}

		// copy the live party stats back into the character table before writing it
		for (row = 0; row < partySize; row++) {
			// Only columns 2 to 6, 8 and 10 to 14 are refreshed; the other columns keep their
			// table values. partySize must not exceed the row count of unitStats.
			unitStats[row][2] = party[row].level;
			unitStats[row][3] = (short) party[row].hp;
			unitStats[row][4] = (short) party[row].mp;
			unitStats[row][5] = (short) party[row].speed;
			unitStats[row][6] = (short) party[row].attack;
			unitStats[row][8] = (short) party[row].defense;
			unitStats[row][10] = (short) party[row].agility;
			unitStats[row][11] = party[row].exp;
			unitStats[row][12] = party[row].expNext;
			unitStats[row][13] = (short) party[row].maxHp;
			unitStats[row][14] = (short) party[row].maxMp;
		}

		for (row = 0; row < unitStats.length; row++) {
			for (col = 0; col < unitStats[row].length; col++) {
				writeShortAt(recordBuffer, j, unitStats[row][col]);
				j += 2;
			}
		}
		for (row = 0; row < 3; row++) {
			for (col = 0; col < 5; col++)
				recordBuffer[j++] = unitEquipment[row][col];
		}

		recordBuffer[j++] = (byte) partySize;
		writeShortAt(recordBuffer, j, (short) money);
		j += 2;

		for (row = 0; row < itemCounts.length; row++) {
			recordBuffer[j++] = itemCounts[row];
		}

		System.out.println("SaveCheckpoint, size:" + j);
		// Both buffers are written to the store at once.
		saveRecords();
	}

	public static final void loadCheckpoint() {

		stopMusic();
		// The script state in saveBuffer is read first, then the level data below in the order
		// saveCheckpoint wrote it.
		readHeader();

		int i = 1;
		currentLevel = recordBuffer[i++];
		// May unload the current level, which also sets altMapActive false, so a saved 1 requests
		// a swap after loading.
		clearMapInfo();
		if (recordBuffer[i++] != (altMapActive ? 1 : 0)) {

			requestMapSwap();
		}

		minCameraX = readShortAt(recordBuffer, i);
		i += 2;
		maxCameraX = readShortAt(recordBuffer, i);
		i += 2;
		minCameraY = readShortAt(recordBuffer, i);
		i += 2;
		maxCameraY = readShortAt(recordBuffer, i);
		i += 2;
		// The saved position goes to savedSpawnX and savedSpawnY, not back into player.
		savedSpawnX = readIntAt(recordBuffer, i);
		i += 4;
		savedSpawnY = readIntAt(recordBuffer, i);
		i += 4;
		// Bytes are read signed; a direction, music or checkpoint value above 127 comes back
		// negative.
		savedSpawnDir = recordBuffer[i++];
		pendingMusic = recordBuffer[i++];
		totalCheckpoint = recordBuffer[i++];

		int row = 0;
		int col = 0;
		int k = 0;
		for (row = 0; row < 3; row++) {
			for (col = 0; col < 5; col++) {
				for (k = 0; k < 10; k++)
					slotItems[row][col][k] = recordBuffer[i++];
			}
		}

		for (row = 0; row < unitStats.length; row++) {
			for (col = 0; col < unitStats[row].length; col++) {
				unitStats[row][col] = readShortAt(recordBuffer, i);
				i += 2;
			}
		}

		for (row = 0; row < 3; row++) {
			for (col = 0; col < 5; col++)
				unitEquipment[row][col] = recordBuffer[i++];
		}

		// Setting partySize before the level loads lets initHeroes create that many heroes.
		partySize = recordBuffer[i++];
		money = readShortAt(recordBuffer, i);
		i += 2;
		for (row = 0; row < itemCounts.length; row++) {
			itemCounts[row] = recordBuffer[i++];
		}

		System.out.println("LoadCheckpoint, size:" + i);
	}

	// the saved map side differs from the current one: swap once the saved level has loaded
	public static final void requestMapSwap() {

		swapMapOnLoad = true;
	}

	// drops a loaded level, which also clears altMapActive, and the party, which the saved
	// stats rebuild, before the saved level loads
	public static final void clearMapInfo() {

		if (mapLayers != null) {

			unloadLevel();
		}
		clearHeroes();
	}

	public static final void readHeader() {

		int j = 0;
		int i;
		// clear the trailing byte of every map state entry
		for (i = 0; i < mapCells.length; i++) {

			for (int l = 0; l < mapCells[i].length; l++) {

				// That byte is the resume offset runEvent reads, so every event script starts from
				// its first opcode after loading.
				mapCells[i][l][mapCells[i][l].length - 1] = 0;
			}
		}

		for (i = 0; i < scriptVars.length; i++) {

			scriptVars[i] = readShortAt(saveBuffer, j);
			j += 2;
		}

		for (i = 0; i < flagBuf.length; i++) {

			flagBuf[i] = saveBuffer[j++];
		}

		primaryItem = readShortAt(saveBuffer, j);
		j += 2;
		secondaryItem = readShortAt(saveBuffer, j);
		j += 2;
		// The item panels are rebuilt elsewhere, not stored in the save.
		primaryItemResource = emptyCommandList;
		secondaryItemResource = emptyCommandList;
		char primaryChars[] = null;
		short length = readShortAt(saveBuffer, j);
		j += 2;
		// A zero length keeps the current primaryItemName rather than clearing it. The same holds for secondaryItemName.
		if (length > 0) {

			primaryChars = new char[length];
			for (i = 0; i < primaryChars.length; i++) {

				primaryChars[i] = (char) readShortAt(saveBuffer, j);
				j += 2;
			}

			primaryItemName = new String(primaryChars);
		}

		char secondaryChars[] = null;
		length = readShortAt(saveBuffer, j);
		j += 2;
		if (length > 0) {

			secondaryChars = new char[length];
			for (i = 0; i < secondaryChars.length; i++) {

				secondaryChars[i] = (char) readShortAt(saveBuffer, j);
				j += 2;
			}

			secondaryItemName = new String(secondaryChars);
		}
	}

	public static final void loadRecords() {

		try {

			// The store holds exactly two records; otherwise the buffers keep their current
			// contents.
			RecordStore rs = RecordStore.openRecordStore("/jjseedrpg.sav", true);
			if (rs.getNumRecords() == 2) {

				rs.getRecord(1, saveBuffer, 0);
				rs.getRecord(2, recordBuffer, 0);
			}

			rs.closeRecordStore();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static final void saveRecords() {

		try {

			RecordStore rs = RecordStore.openRecordStore("/jjseedrpg.sav", true);
			int count = rs.getNumRecords();
			// With fewer than two records, any old ones are deleted, ignoring errors, and both are
			// added afresh; otherwise they are overwritten in place.
			if (count < 2) {

				try {

					rs.deleteRecord(1);
				} catch (Exception e) {

				}

				try {

					rs.deleteRecord(2);
				} catch (Exception e) {

				}

				rs.addRecord(saveBuffer, 0, saveBuffer.length);
				rs.addRecord(recordBuffer, 0, recordBuffer.length);
			} else {

				rs.setRecord(1, saveBuffer, 0, saveBuffer.length);
				rs.setRecord(2, recordBuffer, 0, recordBuffer.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Advances the active fade or overlay by one frame. Modes 4 and 5 return true while their fade
	 * runs, mode 4's turn back returns true when it updates an actor, and the text and choice
	 * modes return false.
	 */
	public static final boolean updateFade() {
    boolean running = false;
    switch(fadeMode) {

            case 4:
                fadeColor = 0;
                // Thirty steps per frame pass 255 on the ninth frame; fadeParam 0 then ends the
                // fade, otherwise it fades back in and updates actor fadeParam.
                fadeTimer += 30;
                if (fadeTimer > 255) {
                    if (fadeParam == 0) {

                        startFade((byte) 0, 0);
                    } else {

                        fadeLevel = 254;
                        startFade((byte) 5, fadeParam);
                        // Must follow startFade, which zeroes fadeTimer, so the fade back starts
                        // from full 255.
                        fadeTimer = 255;
                        if (fadeParam > 0) {
                            findActor(fadeParam).update();
                            running = true;
                        }
                    }
                } else {

                    fadeLevel = fadeTimer;
                    running = true;
                }
                break;

            case 5:
                running = true;
                // Fading in from 255 takes nine frames too.
                fadeTimer -= 30;

                if (fadeTimer < 0) {

                    running = false;
                    fadeLevel = 0;
                    startFade((byte) 0, 0);
                } else {
                    fadeLevel = fadeTimer;
                }
                break;

            case 6:
                fadeTimer++;
                if (fadeTimer > 4) {
                    // Waits five frames, then each confirm pages the text in row 3 of table 6
                    // until it ends, and the event continues.
                    if (advanceTextPage(getCommand(6), 3, getCommandValue(6, 3, 1)) != 0) {
                        startFade((byte) 0, 0);
                        overlayCommands = emptyCommandList;
                        if (interactTarget != null)
                            interactTarget.onHit(player, 0, 0, 0, 0);
                    }
                }
                break;

            case 11:
                fadeTimer++;
                int count = 0;
                boolean hasExit = false;

                // count the selectable entries and move the cursor marker onto the current one
                for (int i = 0; i < overlayCommands.length; i++) {
                    // Types 14 and 15 are selectable entries; the last row is the cursor marker,
                    // moved next to the highlighted entry. Type 16 marks that back is allowed.
                    short type = overlayCommands[i][0];
                    if (type == 14 || type == 15) {
                        if (count == cursorIndex) {
                            if (type == 14) {
                                overlayCommands[overlayCommands.length - 1][4] = (short) (overlayCommands[i][2] - 8);
                                overlayCommands[overlayCommands.length - 1][5] = (short) (overlayCommands[i][3] + 2);
                            } else if (type == 15) {
                                System.arraycopy(overlayCommands[i], 1, overlayCommands[overlayCommands.length - 1], 1, overlayCommands[i].length - 1);
                            }
                        }
                        count++;
                    }
                    if (type == 16) {
                        hasExit = true;
                    }
                }
                // Up and left (20500) move back, and down and right (41280) move forward, both
                // wrapping.
                if (count > 0 && isPressed(20500)) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = count - 1;
                    }
                } else if (count > 0 && isPressed(41280)) {
                    cursorIndex++;
                    if (cursorIndex >= count) {
                        cursorIndex = 0;
                    }
                } else if (hasExit && isPressed(131072)) {
                    startFade((byte) 0, 0);
                    overlayCommands = emptyCommandList;
                    // historyBuffer works as a stack: the previous scriptVars[255] is pushed before the
                    // menu result overwrites it, and exit stores -1.
                    historyBuffer[++historyIndex] = (byte) scriptVars[255];
                    scriptVars[255] = -1;
                    if (interactTarget != null)
                        interactTarget.onHit(player, 1, 0, 0, 0);
                } else if (confirmed || fadeTimer > 4 && isPressed(327712)) {
                    startFade((byte) 0, 0);
                    overlayCommands = emptyCommandList;
                    if (count > 0) {
                        historyBuffer[++historyIndex] = (byte) scriptVars[255];
                        scriptVars[255] = (short) cursorIndex;
                    }
                    if (interactTarget != null)
                        interactTarget.onHit(player, 1, 0, 0, 0);
                }
                break;

            case 13:
                fadeTimer++;
                // Rebuilt every frame. Command 52 replaces it while Actor.selectedIndex is not -1.
                overlayCommands = getCommand(6);

                setShort(overlayCommands, 2, 1, -1);
                setShort(overlayCommands, 3, 1, fadeParam);
                if (Actor.selectedIndex != -1) {

                    overlayCommands = getCommand(52);
                }


                if (confirmed || fadeTimer > 4 && advanceTextPage(overlayCommands, 3, getShort(overlayCommands, 3, 1)) != 0) {
                    startFade((byte) 0, 0);
                    overlayCommands = emptyCommandList;
                    Actor.selectedIndex = -1;
                    if (interactTarget != null)
                        interactTarget.onHit(player, 1, 0, 0, 0);
                }
                break;

            default:
                break;
        }
        return running;
    }

	public static final void startFade(byte mode, int param) {

		fadeMode = mode;
		fadeParam = param;
		// Every mode starts its own timer from 0.
		fadeTimer = 0;
	}

	public static final void setClipRect(int x, int y, int w, int h) {

		graphics.setClip(x, y, w, h);
	}

	public static final void fillScreen(int color) {

		graphics.setColor(color);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
	}

	public static final void loadMapTiles() throws Exception {

		int j = 0;
		int i;
		loadResource("/17");
		byte data[] = readChunkBytes(0);
		// Entry 0 of /17: a cell count, then for each cell an entry count and length-prefixed
		// script entries.
		int count = data[j++] & 0xff;
		count += (data[j++] & 0xff) << 8;
		mapCells = new byte[count][][];
		flagBuf = new byte[count];
		for (i = 0; i < count; i++) {

			int entryCount = data[j++] & 0xff;
			mapCells[i] = new byte[entryCount][];
			for (int entry = 0; entry < entryCount; entry++) {

				int length = data[j++] & 0xff;
				// One extra zero byte per entry becomes runEvent's resume offset.
				mapCells[i][entry] = new byte[length + 1];
				System.arraycopy(data, j, mapCells[i][entry], 0, length);
				j += length;
			}
		}

		// The item table follows the cell scripts in the same entry.
		count = data[j++] & 0xff;
		count += (data[j++] & 0xff) << 8;
		// 13 bytes per entry
		itemTable = new byte[count * 13];
		System.arraycopy(data, j, itemTable, 0, count * 13);
		closeResource();
	}

	public static final void loadTables() throws Exception {

		loadResource("/17");
		InputStream is = new ByteArrayInputStream(readChunkBytes(2));
		DataInputStream dis = new DataInputStream(is);
		// Unlike chunk 0, this chunk is read big-endian through DataInputStream: rows of
		// cols shorts.
		short rows = dis.readShort();
		short cols = dis.readShort();
		// One row per hero, as saveCheckpoint and loadCheckpoint expect.
		unitStats = new short[rows][cols];
		for (int i = 0; i < rows; i++) {

			for (int j = 0; j < cols; j++) {

				unitStats[i][j] = dis.readShort();
			}
		}

		dis.close();
		is.close();
	}

	/**
	 * With fromCurrent false, returns the sum of 2..level times 10: level 4 gives (4+3+2)*10 = 90,
	 * and level 1 or less gives 0. With fromCurrent true, returns expNext plus level*10: 90 and
	 * level 5 give 140. Results above 32767 wrap.
	 */
	public static final short calcExpNext(int level, boolean fromCurrent, Unit unit) {

		int value = 0;
		if (!fromCurrent) {

			for (int i = level; i > 1; i--) {

				value += i;
			}

			value = value * 100 / 10;
		} else {

			value = unit.expNext + level * 100 / 10;
		}

		return (short) value;
	}

	public static final short calcXpReward(Unit hero, Unit enemy) {

		int xp = 0;
		// Sums (i + 1) * 5 for levels down to 1, adds 15, takes a tenth and doubles it: level 3
		// gives (45 + 15) / 10 * 2 = 12.
		short level = enemy.level;
		for (int i = level; i > 0; i--) {

			xp += (i + 1) * 5;
		}

		xp += 3 * 5;
		xp /= 10;
		xp *= 2;
		return (short) xp;
	}

	public static final void addXp(Unit unit, int amount) {
		unit.exp += amount;
		// Experience stops at the cap statLimits[1], and reaching the cap grants no level. At
		// most one level is gained per call.
		if (unit.exp >= statLimits[1])
			unit.exp = statLimits[1];
		else if (unit.exp >= unit.expNext)
			levelUp(unit, 1);
	}

	/**
	 * Takes 30% of base, rounded down, times levels: base 45 with 1 level gives 13. A zero
	 * result, as for base 3, becomes randomRange(2, 5).
	 */
	public static final int scaledGain(int base, int levels) {

		int gain = (base * 3 / 10) * levels;
		if (gain == 0) {

			gain = randomRange(2, 5);
		}

		return gain;
	}

	public static final void levelUp(Unit unit, int levels) {
    // Nothing changes at or above the level cap statLimits[0]. HP and MP refill to the new
    // maxima, and statLimits[2] to [7] cap the stats.
    if (unit.level < statLimits[0]) {

        unit.maxHp += scaledGain(unit.maxHp, levels);
        if (unit.maxHp >= statLimits[2]) {
            unit.maxHp = statLimits[2];
        }
        unit.hp = unit.maxHp;

        unit.maxMp += scaledGain(unit.maxMp, levels);
        if (unit.maxMp >= statLimits[3]) {
            unit.maxMp = statLimits[3];
        }
        unit.mp = unit.maxMp;
        unit.attack += scaledGain(unit.attack, levels);
        if (unit.attack >= statLimits[4]) {
            unit.attack = statLimits[4];
        }
        unit.defense += scaledGain(unit.defense, levels);
        if (unit.defense >= statLimits[5]) {
            unit.defense = statLimits[5];
        }

        unit.agility += scaledGain(unit.agility, levels);
        if (unit.agility >= statLimits[6]) {
            unit.agility = statLimits[6];
        }
        unit.speed += scaledGain(unit.speed, levels);
        if (unit.speed >= statLimits[7]) {
            unit.speed = statLimits[7];
        }
        unit.level += levels;
        // Any surplus experience carries over.
        unit.exp -= unit.expNext;
        // The new requirement adds (new level + 1) * 10 to the old one: 90 at new level 5 becomes
        // 150.
        unit.expNext = calcExpNext(unit.level + 1, true, unit);
        if (unit.level >= statLimits[0]) {
            unit.level = statLimits[0];
            // At the cap, the requirement becomes the fixed sum for that level and experience is
            // held equal to it.
            unit.expNext = calcExpNext(statLimits[0], false, unit);
            unit.exp = unit.expNext;
        }
        unit.leveledUp = true;
    }
}

    // Runs the event script of a map cell; returns true when the script was suspended and will resume later.
    public static final boolean runEvent(int cell, int trigger, Actor actor) {
        // Entries are tried from last to first. The first whose trigger bits match and whose
        // conditions hold is run, starting from its saved resume offset if it has one.
        if (cell < 0 || cell >= GameCanvas.mapCells.length) return false;
        byte[][] entries = GameCanvas.mapCells[cell];
        for (int entry = entries.length - 1; entry >= 0; entry--) {
            byte[] cmd = entries[entry];
            if ((cmd[0] & trigger) != 0) {
                int cmdPos = 1;
                byte cmdByte;
                if ((cmdByte = cmd[cmdPos++]) != 0) {
                    // Condition bits: 32 needs the item in either slot, 1 needs a variable at or
                    // above a value, 2 at or below, and 4 needs the cell counter at or above a
                    // value. A failed check moves on to the next entry.
                    if ((cmdByte & 32) != 0 && GameCanvas.primaryItem != (cmd[cmdPos++] & 0xff) && GameCanvas.secondaryItem != (cmd[cmdPos - 1] & 0xff)) continue;
                    if ((cmdByte & 1) != 0 && (GameCanvas.scriptVars[cmd[cmdPos++] & 0xff] < (cmd[cmdPos++] & 0xff))) continue;
                    if ((cmdByte & 2) != 0 && (GameCanvas.scriptVars[cmd[cmdPos++] & 0xff] > (cmd[cmdPos++] & 0xff))) continue;
                    if ((cmdByte & 4) != 0 && GameCanvas.flagBuf[cell] < (cmd[cmdPos++] & 0xff)) continue;
                }
                // One byte after the conditions is skipped.
                cmdPos++;
                // A trigger with bits 1 and 256 both set stops here, before any opcode runs.
                if ((trigger & 0x101) == 0x101) return false;
                int end = cmd.length - 1;
                // the last byte holds the offset at which a suspended script resumes
                int opStart = cmd[cmd.length - 1] & 255;
                int resumeAt = 0;
                if (opStart > 0) {
                    cmdPos = opStart;
                    resumeAt = opStart;
                }
                // While active is false, opcodes still read their arguments but skip their
                // actions, so positions stay in step.
                boolean active = true;
                boolean suspended = false;
                boolean restart = false;
                while (cmdPos < end) {
                    opStart = cmdPos;
                    byte opcode = cmd[cmdPos++];
                    switch (opcode) {
			default:
			{
			    break;
			}
			case 17:
			{
			    // Opens a branch taken when the last answer was 0, and gives the item just
			    // offered. The id is read from the two bytes just before this opcode, the last two
			    // argument bytes of the preceding opcode.
			    GameCanvas.condStack[++GameCanvas.condDepth] = active;
			    if (active) {
				if (GameCanvas.scriptVars[255] == 0) {
				    active = true;
				    short itemId = readShortAt(cmd, cmdPos - 3);
				    // Item records in itemTable are 13 bytes long, so item 3 starts at 39. Offset 8
				    // holds a string id and offset 12 holds flag bits, where bit 2 selects the A
				    // slot.
				    short nameId = readShortAt(GameCanvas.itemTable, itemId * 13 + 8);
				    String text = getString(nameId);
				    // Bit 2 of the item's flag byte chooses the first slot.
				    if ((GameCanvas.itemTable[itemId * 13 + 12] & 2) != 0) {
					GameCanvas.primaryItem = itemId;
					GameCanvas.primaryItemName = text;
				    } else {
					GameCanvas.secondaryItem = itemId;
					GameCanvas.secondaryItemName = text;
				    }
				} else active = false;
			    }
			    break;
			}
			case 0:
			{
			    short x = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    short y = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    short dir = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    if (active) {
				// Coordinates are scaled by 5/4 into pixels, which setPosition takes; for example,
				// x = 16 gives 20. A negative dir keeps the current direction.
				GameCanvas.player.setPosition(x * 5 / 4, y * 5 / 4);
				if (dir >= 0) GameCanvas.player.direction = dir;
				clearInput();
				GameCanvas.fullRedraw = true;
				updateMapCamera(2);
			    }
			    break;
			}
			case 5:
			{
			    int slot = cmd[cmdPos++] & 255;
			    byte mode = cmd[cmdPos++];
			    int value = cmd[cmdPos++] & 255;
			    // resumeAt equals opStart only for the opcode the script was suspended on, so
			    // after resuming its action is not repeated. While a fade runs, the script
			    // suspends here.
			    if (active && resumeAt != opStart) {
				if (mode != 2 && mode != 1) {
				    GameCanvas.scriptVars[slot] = (short) value;
				    updateLinkedEntities();
				    if (slot == 34) clearMarkedEntities();
				}
				if (GameCanvas.fadeMode != 0) {
				    suspended = true;
				    break;
				}
			    }
			    break;
			}
			case 7:
			{
			    byte mode = cmd[cmdPos++];
			    int amount = cmd[cmdPos++] & 255;
			    if (active) {
				// Mode 2 subtracts, mode 1 adds, and any other mode sets the cell counter.
				if (mode == 2) GameCanvas.flagBuf[cell] -= amount;
				else if (mode == 1) GameCanvas.flagBuf[cell] += amount;
				else GameCanvas.flagBuf[cell] = (byte) amount;
				runEvent(cell, 257, actor);
			    }
			    break;
			}
			case 8:
			{
			    short objectId = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    if (active) {
				System.out.println(
					 new StringBuffer().append("CMD_ACTIVE_OBJECT: ").append(objectId).toString());
				unmarkEntity(objectId);
			    }
			    break;
			}
			case 18:
			{
			    // Else: the branch flips, but only when the enclosing branch was active.
			    if (GameCanvas.condStack[GameCanvas.condDepth]) active = !active;
			    break;
			}
			case 45:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) active = !active;
			    break;
			}
			case 24:
			{
			    // These switch the branch to the case where the last answer was 1; opcode 25
			    // handles 2.
			    if (GameCanvas.condStack[GameCanvas.condDepth]) active = GameCanvas.scriptVars[255] == 1;
			    break;
			}
			case 21:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) active = GameCanvas.scriptVars[255] == 1;
			    break;
			}
			case 25:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) active = GameCanvas.scriptVars[255] == 2;
			    break;
			}
			case 20:
			{
			    GameCanvas.condStack[++GameCanvas.condDepth] = active;
			    // Opens a branch taken when the last answer was 0.
			    if (active) active = GameCanvas.scriptVars[255] == 0;
			    break;
			}
			case 23:
			{
			    GameCanvas.condStack[++GameCanvas.condDepth] = active;
			    if (active) active = GameCanvas.scriptVars[255] == 0;
			    break;
			}
			case 22:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) {
				// Closes the branch, restoring the previous answer from historyBuffer and raising
				// event 21 on the player.
				GameCanvas.scriptVars[255] = GameCanvas.historyBuffer[GameCanvas.historyIndex--];
				GameCanvas.player.triggerEvent(null, 21, 0, 0, 0);
			    }
			    active = GameCanvas.condStack[GameCanvas.condDepth--];
			    break;
			}
			case 26:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) {
				GameCanvas.scriptVars[255] = GameCanvas.historyBuffer[GameCanvas.historyIndex--];
				GameCanvas.player.triggerEvent(null, 21, 0, 0, 0);
			    }
			    active = GameCanvas.condStack[GameCanvas.condDepth--];
			    break;
			}
			case 19:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) {
				GameCanvas.scriptVars[255] = GameCanvas.historyBuffer[GameCanvas.historyIndex--];
				// Here event 21 is raised only when the branch ended inactive.
				if (!active) GameCanvas.player.triggerEvent(null, 21, 0, 0, 0);
			    }
			    active = GameCanvas.condStack[GameCanvas.condDepth--];
			    break;
			}
			case 46:
			{
			    // Closes a branch without touching the answers.
			    active = GameCanvas.condStack[GameCanvas.condDepth--];
			    break;
			}
			case 27:
			{
			    short itemId = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    // Offers an item not already carried: its name goes to text 1050 and its bonus
			    // line to 1052, and the script waits in state 30 for the answer.
			    if (active && GameCanvas.primaryItem != itemId && GameCanvas.secondaryItem
				!= itemId && resumeAt != opStart) {
				int base = itemId * 13;
				short nameId = readShortAt(GameCanvas.itemTable, base + 0);
				short bonus2 = readShortAt(GameCanvas.itemTable, base + 2);
				short bonus4 = readShortAt(GameCanvas.itemTable, base + 4);
				short bonus6 = readShortAt(GameCanvas.itemTable, base + 6);
				setString(1050, getString(nameId));
				String text = new String();
				if (bonus4 > 0) text = (new StringBuffer().append(text).append(getString(1017)).append(" + ").append(bonus4).toString());
				if (bonus2 > 0) text = (new StringBuffer().append(text).append(getString(1019)).append(" + ").append(bonus2).toString());
				if (bonus6 > 0) text = (new StringBuffer().append(text).append(getString(1021)).append(" + ").append(bonus6).toString());
				setString(1052, text);
				GameCanvas.dialogFlags = GameCanvas.itemTable[base + 12];
				if ((GameCanvas.dialogFlags & 1) == 0) showPopup(5);
				else showPopup(11);
				suspended = true;
			    }
			    break;
			}
			case 28:
			{
			    short itemId = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    // Takes a carried item. The first run shows the removal notice and suspends. On
			    // resume the item is cleared and restart is set, so once this entry ends the
			    // cell's entries are tried again from the last.
			    if (active && (GameCanvas.primaryItem == itemId || GameCanvas.secondaryItem == itemId)) {
				int base = itemId * 13;
				short bonus2 = readShortAt(GameCanvas.itemTable, base + 2);
				short bonus4 = readShortAt(GameCanvas.itemTable, base + 4);
				short bonus6 = readShortAt(GameCanvas.itemTable, base + 6);
				if (resumeAt == opStart) {
				    if (GameCanvas.primaryItem == itemId) {
					GameCanvas.primaryItem = -1;
					GameCanvas.primaryItemResource = GameCanvas.emptyCommandList;
					GameCanvas.primaryItemName = null;
				    }
				    if (GameCanvas.secondaryItem == itemId) {
					GameCanvas.secondaryItem = -1;
					GameCanvas.secondaryItemResource = GameCanvas.emptyCommandList;
					GameCanvas.secondaryItemName = null;
				    }
				    restart = true;
				} else {
				    String text = new String();
				    if (bonus4 > 0) text = (new StringBuffer().append(text).append(getString(1017)).append(" + ").append(bonus4).toString());
				    if (bonus2 > 0) text = (new StringBuffer().append(text).append(getString(1019)).append(" + ").append(bonus2).toString());
				    if (bonus6 > 0) text = (new StringBuffer().append(text).append(getString(1021)).append(" + ").append(bonus6).toString());
				    setString(1052, text);
				    showPopup(7);
				    suspended = true;
				}
			    }
			    break;
			}
			case 9:
			{
			    short first = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    short second = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    // Shows text first with second in table 6 and pages it with fade mode 6; the
			    // script waits until the last page.
			    if (active && resumeAt != opStart) {
				GameCanvas.overlayCommands = getCommand(6);
				setShort(GameCanvas.overlayCommands, 2, 1, second);
				setShort(GameCanvas.overlayCommands, 3, 1, first);
				startFade((byte) 6, first);
				suspended = true;
			    }
			    break;
			}
			case 15:
			case 16:
			{
			    short textId = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    short valueB = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    short valueC = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    short extra = 0;
			    if (opcode == 15) {
				extra = readShortAt(cmd, cmdPos);
				cmdPos += 2;
			    }
			    if (active && resumeAt != opStart) {
				// Pushes values for command 100 cells of the chosen table, which pops them in
				// reverse order, so textId, pushed last, is filled first.
				GameCanvas.registers[GameCanvas.registerIndex++]
				    = getCommandValue(6, 2, 1);
				layoutText(getString(textId), 220, 0);
				// textLines is filled by layoutText; more than one line selects the taller command
				// list.
				int lines = GameCanvas.textLines / 2;
				if (opcode == 15) {
				    GameCanvas.registers[GameCanvas.registerIndex++]
					= extra;
				    if (lines > 1) GameCanvas.overlayCommands = getCommand(68);
				    else GameCanvas.overlayCommands = getCommand(1);
				} else if (lines > 1) GameCanvas.overlayCommands = getCommand(67);
				else GameCanvas.overlayCommands = getCommand(2);
				GameCanvas.registers[GameCanvas.registerIndex++] = valueC;
				GameCanvas.registers[GameCanvas.registerIndex++] = valueB;
				GameCanvas.registers[GameCanvas.registerIndex++] = textId;
				GameCanvas.player.onHit(actor, 26, 0, 0, 0);
				// Fade mode 11 runs the choice and stores the answer in scriptVars[255].
				startFade((byte) 11, 0);
				suspended = true;
			    }
			    break;
			}
			case 38:
			{
			    if (active) {
				// Starts fading in from a full fade at once.
				startFade((byte) 5, 0);
				// A fadeTimer of 3 or more turns off the slide in drawScene.
				GameCanvas.fadeLevel = GameCanvas.fadeTimer = 255;
			    }
			    break;
			}
			case 37:
			{
			    if (active && resumeAt != opStart) {
				// Fades to black and waits until the fade ends.
				startFade((byte) 4, 0);
				suspended = true;
			    }
			    break;
			}
			case 39:
			{
			    if (active) swapLayers();
			    break;
			}
			case 44:
			{
			    GameCanvas.condStack[++GameCanvas.condDepth] = active;
			    int slot = cmd[cmdPos++] & 255;
			    byte mode = cmd[cmdPos++];
			    short value = readShortAt(cmd, cmdPos);
			    cmdPos += 2;
			    if (active) {
				// Opens a branch on a variable: mode 0 needs at least value, mode 1 at most, and
				// mode 2 equal.
				if ((mode == 0
				     && GameCanvas.scriptVars[slot] >= value)
				    || (mode == 1
					&& GameCanvas.scriptVars[slot] <= value)
				    || (mode == 2
					&& GameCanvas.scriptVars[slot] == value)) active = true;
				else active = false;
			    }
			    break;
			}
			case 48:
			{
			    cmdPos += 2;
			    // Ends the script when it resumes here after the player backed out of a choice
			    // (answer -1).
			    if (active && resumeAt == opStart && (GameCanvas.scriptVars[255])
				== -1) {
				GameCanvas.historyIndex = 0;
				cmd[cmd.length - 1] = 0;
				return false;
			    }
			    break;
			}
                    }
                    if (suspended) break;
                }
                // A finished script clears its resume offset and the answer history.
                if (!suspended && cmdPos >= end) {
                    cmd[cmd.length - 1] = 0;
                    GameCanvas.historyIndex = 0;
                    if (restart && (entry < entries.length - 1)) {
                        entry = entries.length;
                        continue;
                    }
                    return false;
                }
                // The offset is stored in one byte and read back unsigned, so it must stay below
                // 256.
                cmd[cmd.length - 1] = (byte) opStart;
                return true;
            }
        }
        return false;
    }

    public static final short[][] getCommand(int table) {
        return GameCanvas.cmdTable[table];
    }

    public static final void setCommandValue(int table, int row, int column, int value) {
        GameCanvas.cmdTable[table][row][column] = (short) value;
    }

    public static final void setShort(short[][] cmds, int row, int column, int value) {
        cmds[row][column] = (short) value;
    }

    public static final short getCommandValue(int table, int row, int column) {
        return GameCanvas.cmdTable[table][row][column];
    }

    public static final short getShort(short[][] cmds, int row, int column) {
        return cmds[row][column];
    }

    public static final void addToShort(short[][] cmds, int row, int column, int amount) {
        cmds[row][column] += amount;
    }

    public static final void drawScene() {
        if (GameCanvas.overlayCommands != null) {
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            short[][] cmds = GameCanvas.overlayCommands;
            // Steps 0 to 2 slide the first row from the enemy toward (120, 0). For example,
            // screenX 30 at step 1 gives 30 + 90 * 1 / 3 = 60. Step 2 sets talkActor, which stops
            // the slide until interactTarget changes.
            if (GameCanvas.fadeTimer < 3 && GameCanvas.talkActor != GameCanvas.interactTarget) {
                if (GameCanvas.fadeTimer == 0) cmds = getCommand(18);
                else if (GameCanvas.fadeTimer == 1) cmds = getCommand(19);
                else if (GameCanvas.fadeTimer == 2) {
                    cmds = getCommand(20);
                    GameCanvas.talkActor = GameCanvas.interactTarget;
                }
                if (GameCanvas.interactTarget != null) {
                    int screenX = (GameCanvas.interactTarget.subX >> 8) - GameCanvas.cameraX;
                    int screenY;
                    if ((screenY = (GameCanvas.interactTarget.subY >> 8) - GameCanvas.cameraY - 25) < 0) screenY = 0;
                    setShort(cmds, 0, 1, screenX + (120 - screenX) * GameCanvas.fadeTimer / 3);
                    setShort(cmds, 0, 2, screenY + (0 - screenY) * GameCanvas.fadeTimer / 3);
                }
            }
            drawCommands(GameCanvas.graphics, cmds);
        } else GameCanvas.talkActor = GameCanvas.interactTarget;
    }

    /**
     * Draws a command list: each row's first value is an opcode and the rest its arguments. Opcode
     * 17 moves the origin, and the total shift is undone at the end; 100 fills later rows from the
     * register stack; 19 draws another table; 23 scrolls text and writes its state back into its
     * row.
     */
    public static final void drawCommands(Graphics graphics, short[][] cmds) {
        int offsetX = 0;
        int offsetY = 0;
        for (int row = 0; row < cmds.length; row++) {
            short[] op;
            switch ((op = cmds[row])[0]) {
	    case 25:
	    {
		GameCanvas.levelSprites[op[1]].drawFrame(graphics, op[2], op[3], op[4], op[5], 0, 0);
		break;
	    }
	    case 24:
	    {
		if (GameCanvas.menuLabels != null && GameCanvas.menuLabels[op[1]] != null) drawText(graphics, GameCanvas.menuLabels[op[1]], op[2], op[3], op[4], op[5], op[6]);
		break;
	    }
	    case 7:
	    {
		if (op[2] >= 0) {
		    int frameCount = GameCanvas.levelSprites[op[1]].getFrameCount(op[2]);
		    // The animation advances with the frame count of the current state.
		    GameCanvas.levelSprites[op[1]].drawAnimationFrame(graphics, op[2], GameCanvas.stateTicks % frameCount, op[4], op[5], op[6], 0, 0);
		}
		break;
	    }
	    case 10:
	    {
		int numberEnd = drawNumber(op[1], op[2], op[3], op[4]);
		if (op[5] == 1) {
		    // Frame 88 separates the two numbers, and the second starts 4 pixels after it.
		    GameCanvas.levelSprites[2].drawFrame(GameCanvas.graphics, 88, numberEnd, op[3], 0);
		    drawNumber(op[6], numberEnd + 4, op[3], op[4]);
		}
		break;
	    }
	    case 4:
	    {
		graphics.fillRect(op[1], op[2], op[3], op[4]);
		break;
	    }
	    case 1:
	    {
		// Joins two shorts into one RGB value: 0x12 and 0x3456 give 0x123456.
		graphics.setColor(op[1] << 16 | op[2] & 65535);
		break;
	    }
	    case 20:
	    {
		// Fills op[5] percent of the width op[3].
		int barWidth = op[5] * op[3] / 100;
		graphics.fillRect(op[1], op[2], barWidth, op[4]);
		break;
	    }
	    case 2:
	    {
		graphics.drawLine(op[1], op[2], op[3], op[4]);
		break;
	    }
	    case 5:
	    {
		graphics.fillTriangle(op[1], op[2], op[3], op[4], op[5], op[6]);
		break;
	    }
	    case 3:
	    case 15:
	    {
		graphics.drawRect(op[1], op[2], op[3], op[4]);
		break;
	    }
	    case 28:
	    {
		// Two strips of 10 rows give a 20-pixel panel.
		GameCanvas.graphics.drawRGB(GameCanvas.panelPixels, 0, op[3], op[1], op[2], op[3], 10, true);
		GameCanvas.graphics.drawRGB(GameCanvas.panelPixels, 0, op[3], op[1], op[2] + 10, op[3], 10, true);
		break;
	    }
	    case 18:
	    {
		drawText(graphics, Integer.toString(GameCanvas.scriptVars[op[1]]), op[2], op[3], op[4], op[5], op[6]);
		break;
	    }
	    case 11:
	    {
		drawText(graphics, String.valueOf((char) op[1]), op[2], op[3], op[4], op[5], op[6]);
		break;
	    }
	    case 21:
	    case 23:
	    {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		if (op[0] == 21) {
		    // Shows op[9] percent of the clip width op[7], for a partly filled animation.
		    int visibleWidth = op[9] * op[7] / 100;
		    graphics.setClip(op[5], op[6], visibleWidth, op[8]);
		    int frameCount = GameCanvas.levelSprites[op[1]].getFrameCount(op[2]);
		    GameCanvas.levelSprites[op[1]].drawAnimationFrame(graphics, op[2], GameCanvas.stateTicks % frameCount, op[3], op[4], 0, 0, 0);
		} else {
		    // scrolling text: op[8] is the scroll offset, op[7] the pause before scrolling
		    graphics.setClip(op[2], clipY, clipWidth - (op[2] << 1), clipHeight);
		    int textEnd = drawText(graphics, getString(op[1]), op[2] + op[8], op[3], op[4], op[5], op[6]);
		    if (textEnd < op[2]) {
			// Once the text has scrolled fully off the left edge, it restarts at x 240 with a
			// 120-frame pause.
			op[8] = 240;
			op[7] = 120;
		    }
		    if (op[8] == 0) {
			// Back at its start, text reaching 240 or wider waits op[7] frames and then scrolls
			// again; shorter text stays still.
			if (textEnd >= 240 && --op[7] < 0) op[8]--;
		    } else op[8]--;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		break;
	    }
	    case 26:
	    {
		if (op[1] != -1) GameCanvas.levelSprites[op[1]].drawFrame(graphics, op[2], op[3], op[4], op[5]);
		break;
	    }
	    case 8:
	    {
		graphics.setClip(op[1], op[2], op[3], op[4]);
		break;
	    }
	    case 27:
	    {
		for (int n = 0; n < op[1]; n++)
		    graphics.fillRect(op[2] + n * op[6], op[3], op[4], op[5]);
		break;
	    }
	    case 100:
	    {
		// fills (row offset, column) pairs of this list with values popped from registers
		int needed = (op.length - 1) / 2;
		if (GameCanvas.registerIndex >= needed) {
		    for (int k = 1; k < op.length; k += 2) {
			short rowOffset = op[k];
			short column = op[k + 1];
			cmds[row + rowOffset][column] = (short) GameCanvas.registers[--GameCanvas.registerIndex];
		    }
		}
		break;
	    }
	    case 6:
	    case 14:
	    case 16:
	    {
		drawText(graphics, getString(op[1]), op[2], op[3], op[4], op[5], op[6]);
		break;
	    }
	    case 12:
	    {
		drawWrappedText(graphics, getString(op[1]), op[2], op[3], op[4], op[5], op[6], op[7], op[8], op[9]);
		break;
	    }
	    case 22:
	    {
		drawWrappedText(graphics, getString(GameCanvas.scriptVars[op[1]]), op[2], op[3], op[4], op[5], op[6], op[7], op[8], op[9]);
		break;
	    }
	    case 19:
	    {
		drawCommands(graphics, getCommand(op[1]));
		break;
	    }
	    case 17:
	    {
		// The shift is added up and removed after the last row.
		graphics.translate(op[1], op[2]);
		offsetX += op[1];
		offsetY += op[2];
	    }
            }
        }
        if (offsetX != 0 || offsetY != 0) graphics.translate(-offsetX, -offsetY);
    }

    public static final int advanceTextPage(short[][] cmds, int row, int textId) {
        // Layout width comes from column 7 of the row and flags from column 5.
        layoutText(getString(textId), getShort(cmds, row, 7), getShort(cmds, row, 5));
        setShort(cmds, row, 1, textId);
        // Each press advances the page by op[9]; finishing resets op[8] to 0 and returns 1. Since
        // textLines / 2 is the line count, with textLines 10 and a step of 2 it finishes at progress
        // 4, because (4 + 2) * 2 >= 10.
        if (isPressed(65568)) {
            short progress;
            if (((progress = getShort(cmds, row, 8)) + getShort(cmds, row, 9)) * 2
		>= GameCanvas.textLines) {
                setShort(cmds, row, 8, 0);
                clearInput();
                return 1;
            }
            addToShort(cmds, row, 8, getShort(cmds, row, 9));
            clearInput();
        }
        return 0;
    }

    public static final void initInventory() {
        GameCanvas.money = 100;
        for (int i = 0; i < 10; i++) {
            GameCanvas.itemCounts[i] = 0;
            // Only kind 0 starts with 3 uses, and useItem spends one use per call.
            if (i == 0) GameCanvas.itemCounts[i] = 3;
        }
    }

    public static final void useItem(Unit unit, int kind) {
        // Kinds below 3 restore HP, kind 6 both, and the others MP; both are capped at their
        // maxima.
        int maxHp = unit.maxHp;
        int maxMp = unit.maxMp;
        int percent = 100;
        // Kinds 0 and 3 restore 30%, kinds 1 and 4 restore 50% and any other kind restores 100%.
        // For example, maxHp 80 with kind 0 gives 24.
        switch (kind) {
	case 0:
	case 3:
	    percent = 30;
	    break;
	case 1:
	case 4:
	    percent = 50;
        }
        int hpGain = maxHp * percent / 100;
        int mpGain = maxMp * percent / 100;
        if (kind == 6) {
            unit.hp += hpGain;
            unit.mp += mpGain;
        } else if (kind < 3) unit.hp += hpGain;
        else unit.mp += mpGain;
        if (unit.hp > unit.maxHp) unit.hp = unit.maxHp;
        if (unit.mp > unit.maxMp) unit.mp = unit.maxMp;
        GameCanvas.itemCounts[kind]--;
    }

    public static final Sprite getBattleSprite(int index) {
        if (index < 26 && index >= 0) return GameCanvas.battleSprites[index];
        System.out.println(
	      new StringBuffer().append("ERROR : battle sprite index [").append(index)
		  .append("] is out of range").toString());
        return null;
    }

    public static final void resetBattle() {
        // Order matters: heroes must exist before initMarkers places the cursor on party[0].
        Unit.resetStatics();
        initHeroes();
        // randomRange(1, 4) gives one to three enemies; a forced encounter always gives three.
        spawnEnemies(randomRange(1, 4));
        initMarkers();
        prepareHeroTurns();
        GameCanvas.fallenHeroes = 0;
        GameCanvas.defeatedEnemies = 0;
        GameCanvas.xpReward = 0;
        GameCanvas.messageStep = 0;
        GameCanvas.heroesActing = true;
        GameCanvas.targetAll = false;
        GameCanvas.battleActive = true;
        GameCanvas.commandIndex = 0;
        // The command cursor starts on command 0.
        placeCommandMarker(GameCanvas.commandIndex, 3);
        GameCanvas.battlePhase = 0;
    }

	// Collects the living heroes in turn order and selects the first one.
	public static final void prepareHeroTurns() {
		int first = -1;
		heroTurn = 0;
		actingCount = 0;
		for (int i = 0; i < 3; i++) {
			actingHeroes[i] = null;
		}
		for (int i = 0; i < partySize; i++) {
			if (party[i] != null) {
				if (party[i].hp > 0) {
					actingHeroes[actingCount++] = party[i];
					if (first == -1) {
						first = i;
					}
				} else if (party[i].type != 2) {
					party[i].setAction(11);
				} else {
					party[i].setAction(8);
				}
			}
		}
		Unit.selectedUnit = party[first];
		cursorMarker.setPosition(Unit.selectedUnit.posX, Unit.selectedUnit.posY);
	}

	public static final boolean onEnemyDefeated() {
		defeatedEnemies++;
		// Each hero gets the full xpReward, not a share of it.
		if (defeatedEnemies >= enemyCount) {
			clearTargets(partySize, party);
			stateTicks = 0;
			battlePhase = 4;
			for (int i = 0; i < partySize; i++) {
				addXp(party[i], xpReward);
			}
			// Example: enemy levels 5 to 10 give (5 + 10) * 3 = 45 gold. Heroes get the XP before the
			// gold is added and the victory music starts.
			goldReward = (Unit.minEnemyLevel + Unit.maxEnemyLevel) * 3;
			money += goldReward;
			stopMusic();
			playMusicLooped(8);
			return true;
		}
		return false;
	}

	public static final boolean onHeroDefeated() {
		fallenHeroes++;
		// Compared with actingCount, the number of heroes alive when prepareHeroTurns last ran,
		// not with partySize. Heroes already down at that point do not count toward the loss.
		if (fallenHeroes >= actingCount) {
			// Enemies stop targeting, and phase 5 ends the battle as lost.
			clearTargets(enemyCount, enemies);
			stateTicks = 0;
			battlePhase = 5;
			return true;
		}
		return false;
	}

	public static final void clearHeroes() {
		// Clears all three slots, not only the first partySize.
		for (int i = 0; i < 3; i++) {
			if (party[i] != null) {
				party[i] = null;
			}
		}
	}

	public static final void initHeroes() {
		for (int i = 0; i < partySize; i++) {
			// New heroes are placed 45 pixels apart from y 150; existing ones lose their target
			// and level-up mark, and fallen ones return with 1 HP.
			if (party[i] == null) {
				party[i] = new Unit();
				party[i].setType(i);
				party[i].setPosition(200, 150 + 45 * i);
			} else {
				party[i].target = null;
				party[i].leveledUp = false;
				if (party[i].hp <= 0) {
					party[i].hp = 1;
					party[i].setAction(0);
				}
			}
		}
		linkUnits(partySize, party);
	}

	public static final void initMarkers() {
		// The markers are created once and kept.
		if (cursorMarker == null) {
			cursorMarker = new Unit();
			cursorMarker.sprite = battleSprites[8];
		}
		if (commandMarker == null) {
			commandMarker = new Unit();
			commandMarker.sprite = battleSprites[8];
		}
		commandIndex = 0;
		placeCommandMarker(commandIndex, 3);
		// Starts the unit cursor on the first hero with animation 4.
		cursorMarker.setPosition(party[0].posX, party[0].posY);
		cursorMarker.setAction(4);
	}

	public static final void placeCommandMarker(int index, int animation) {
		commandMarker.setPosition(commandPositions[index][0], commandPositions[index][1]);
		commandMarker.setAction(animation);
	}

	// Moves the command cursor to the neighbouring command in the pressed direction.
	public static final int nextCommand(int keys) {
		// The commands sit in a ring: from command 0 (right), the default step leads to 1, left
		// leads to 3 and up to 4.
		if (commandIndex == 0) {
			commandIndex = 1;
			if (isPressed(4112)) {
				commandIndex = 3;
			} else if (isPressed(16388)) {
				commandIndex = 4;
			}
		} else if (commandIndex == 1) {
			commandIndex = 2;
			if (isPressed(16388)) {
				commandIndex = 0;
			}
		} else if (commandIndex == 2) {
			commandIndex = 1;
			if (isPressed(16388)) {
				commandIndex = 3;
			}
		} else if (commandIndex == 3) {
			commandIndex = 4;
			if (isPressed(8256)) {
				commandIndex = 0;
			} else if (isPressed(33024)) {
				commandIndex = 2;
			}
		} else {
			commandIndex = 3;
			if (isPressed(8256)) {
				commandIndex = 0;
			}
		}
		return commandIndex;
	}

	// Links each unit to the next and previous living unit in the list, wrapping around.
	public static final void linkUnits(int count, Unit[] units) {
		// Links are cleared first so units without a living neighbour keep null.
		for (int i = 0; i < count; i++) {
			if (units[i] != null) {
				units[i].prevUnit = null;
				units[i].nextUnit = null;
			}
		}
		for (int i = 0; i < count; i++) {
			if (units[i] != null) {
				int forward = i;
				while (true) {
					Unit other;
					// Searches forward with wrap-around until a living other unit is found, or the
					// search comes back to the unit itself.
					if ((other = units[(forward + 1) % count]) != null && other != units[i] && other.hp > 0) {
						units[i].nextUnit = other;
						break;
					}
					if (other == units[i]) {
						break;
					}
					forward++;
				}
				int backward = i;
				while (true) {
					Unit other;
					if ((other = units[(backward - 1 + count) % count]) != null && other != units[i] && other.hp > 0) {
						units[i].prevUnit = other;
						break;
					}
					if (other == units[i]) {
						break;
					}
					backward--;
				}
			}
		}
	}

	public static final void spawnEnemies(int count) {
		enemyCount = count;
		// A forced encounter fixes three enemies of the types in its row.
		if (forcedEncounter != -1) {
			enemyCount = 3;
		}
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] == null) {
				enemies[i] = new Unit();
			}
			if (forcedEncounter != -1) {
				enemies[i].initType(fixedEnemyTypes[forcedEncounter][i]);
			} else {
				// The exclusive upper bound keeps pick within the level's list.
				int pick = randomRange(0, stageEnemyTypes[currentLevel].length);
				enemies[i].initType(stageEnemyTypes[currentLevel][pick]);
			}
			// Enemies stand at x 32 to 47, 45 pixels apart from y 150.
			enemies[i].setPosition(40 + randomRange(-8, 16), 150 + 45 * i);
			enemies[i].marker = new Unit();
			enemies[i].marker.sprite = battleSprites[8];
			enemies[i].marker.setPosition(enemies[i].posX, enemies[i].posY);
			enemies[i].marker.setAction(4);
		}
		forcedEncounter = -1;
		// A single marker stands for all enemies when a skill targets them all.
		if (Unit.allEnemies == null) {
			Unit.allEnemies = new Unit();
			Unit.allEnemies.setPosition(40, 195);
		}
		linkUnits(enemyCount, enemies);
	}

	public static final void clearTargets(int count, Unit[] units) {
		for (int i = 0; i < count; i++) {
			if (units[i] != null && units[i].hp > 0) {
				units[i].target = null;
			}
		}
	}

	public static final void retarget(Unit defeated, int count, Unit[] units) {
		for (int i = 0; i < count; i++) {
			if (units[i] != null && units[i].hp > 0 && units[i].target == defeated) {
				units[i].target = null;
				// defeated.nextUnit comes from the last linkUnits call. removeEnemy nulls the slot,
				// and linkUnits then skips that unit, so its old links survive and this still
				// works after removal.
				units[i].target = defeated.nextUnit;
			}
		}
	}

	public static final void removeEnemy(Unit unit) {
		// The slot becomes null, and relinking skips it.
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null && enemies[i] == unit) {
				enemies[i] = null;
				break;
			}
		}
		linkUnits(enemyCount, enemies);
	}

	public static final void relinkHeroes(Unit unit) {
		linkUnits(partySize, party);
	}

	public static final boolean enemiesIdle() {
		for (int i = 0; i < enemyCount; i++) {
			// Action 0 means an enemy is idle.
			if (enemies[i] != null && enemies[i].action != 0) {
				return false;
			}
		}
		return true;
	}

	public static final boolean isActionPhaseOver() {
		// Once every hero has acted, the phase ends when heroes and enemies are all idle; before
		// that, the next hero becomes active whenever the enemies are idle.
		if (Unit.actingIndex >= actingCount) {
			for (int i = 0; i < partySize; i++) {
				if (party[i].hp > 0 && party[i].action != 0) {
					return false;
				}
			}
			return enemiesIdle();
		}
		if (enemiesIdle()) {
			Unit.activeUnit = actingHeroes[Unit.actingIndex];
		}
		return false;
	}

	public static final Unit randomLivingHero() {
		byte[] alive = new byte[partySize];
		int count = 0;
		for (int i = 0; i < partySize; i++) {
			if (party[i].hp > 0) {
				alive[count++] = (byte) i;
			}
		}
		// Draws from the indices of living heroes only. Every slot below partySize must be filled.
		return party[alive[randomRange(0, count - 1)]];
	}

	public static final void planEnemyTurn() {
		int first = -1;
		Unit.actingIndex = 0;
		// Each living enemy picks a random living hero, and the first one acts first.
		Unit.activeUnit = null;
		heroesActing = false;
		targetAll = false;
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null) {
				enemies[i].target = randomLivingHero();
				if (first == -1) {
					first = i;
				}
			}
		}
		if (first != -1) {
			Unit.activeUnit = enemies[first];
		}
	}

	public static final void beginCommandPhase() {
		// Only phase 2 returns to command choice; the living heroes are collected again.
		if (battlePhase == 2) {
			Unit.actingIndex = 0;
			Unit.activeUnit = null;
			heroesActing = true;
			targetAll = false;
			prepareHeroTurns();
			commandIndex = 0;
			placeCommandMarker(commandIndex, 3);
			battlePhase = 0;
		}
	}

	private static void updateHeroes() {
		for (int i = 0; i < partySize; i++) {
			if (party[i] != null) {
				party[i].update();
			}
		}
	}

	private static void updateEnemies() {
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null) {
				enemies[i].update();
			}
		}
		// While heroes act, the loop looks for a busy enemy and returns on it.
		if (heroesActing) {
			for (int i = 0; i < enemyCount; i++) {
				if (enemies[i] != null && enemies[i].action != 0) {
					return;
				}
			}
		}
	}

	private static void drawUnits() {
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null) {
				// With a hit-all skill, every enemy marker is drawn.
				if (targetAll && Unit.selectedUnit != enemies[i]) {
					enemies[i].marker.tick();
				}
				enemies[i].tick();
			}
		}
		for (int i = 0; i < partySize; i++) {
			if (party[i] != null) {
				party[i].tick();
			}
		}
	}

	private static void drawBattle() {
		// The level's battle background must be loaded, which step 33 does when battleBgIds has an
		// entry.
		graphics.drawImage(battleSprites[battleBgIds[currentLevel]].images[0][0], 0, 0, 20);
		drawUnits();
		drawStatusPanel();
		if (battlePhase == 0) {
			battleSprites[8].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
			commandMarker.tick();
			return;
		}
		if (battlePhase == 8) {
			if (menuTable != null) {
				int textOffset = 0;
				int hintOffset = 0;
				// Offsets by hero type, as drawSkillMenu does: type 1 uses frames 74 to 76 and
				// texts 1199 to 1202.
				if (Unit.selectedUnit.type != 0) {
					textOffset = 3;
					hintOffset = 4;
					if (Unit.selectedUnit.type == 2) {
						textOffset = 6;
						hintOffset = 8;
					}
				}
				setShort(menuTable, 2, 2, 71 + textOffset);
				setShort(menuTable, 3, 2, 72 + textOffset);
				setShort(menuTable, 4, 2, 73 + textOffset);
				setShort(menuTable, 6, 1, 1195 + hintOffset);
				setShort(menuTable, 7, 1, 1196 + hintOffset);
				setShort(menuTable, 8, 1, 1197 + hintOffset);
				setShort(menuTable, 9, 1, 1198 + hintOffset);
				drawCommands(graphics, menuTable);
				drawMarker(76, 86 + cursorColumn * 20);
				// Example: role 1 with cursorColumn 2 shows ticker 1215.
				drawScrollingText(1207 + Unit.selectedUnit.type * 4 + cursorColumn);
			}
			// Shows the MP cost of the highlighted skill.
			drawText(graphics, new StringBuffer().append("\u9700\u8981\u771f\u6c14:").append(skillCosts[cursorColumn])
					.append("\u70b9").toString(), 60, 181, 20, 0, 0);
			// messageStep 99 marks the not-enough-MP notice, which updatePhase clears on the next
			// key.
			if (messageStep != 0) {
				drawPanel(0, 140, 240, 40, true);
				drawText(graphics, "\u771f\u6c14\u4e0d\u8db3", 120, 154, 3, 0, 0);
				return;
			}
		} else {
			if (battlePhase == 4) {
				battleSprites[8].drawFrame(graphics, 21, 120, 120, 0, 0, 0);
				return;
			}
			if (battlePhase == 5) {
				battleSprites[8].drawFrame(graphics, 22, 120, 120, 0, 0, 0);
				return;
			}
			if (battlePhase == 6) {
				// Steps: 0 experience, 1 gold, 3 to 5 the level-ups of heroes 0 to 2.
				if (messageStep == 0) {
					setString(1050, new StringBuffer().append("\u83b7\u5f97").append(xpReward)
							.append("\u70b9\u7ecf\u9a8c").toString());
				} else if (messageStep == 1) {
					setString(1050, new StringBuffer().append("\u83b7\u5f97").append(goldReward)
							.append("\u91d1\u94b1").toString());
				} else if (messageStep == 3) {
					setString(1050, new StringBuffer().append("\u5f6d\u4e00\u5fc3\u5347\u81f3").append(party[0].level)
							.append("\u7ea7").toString());
				} else if (messageStep == 4) {
					setString(1050, new StringBuffer().append("\u5c0f\u7af9\u5b50\u5347\u81f3").append(party[1].level)
							.append("\u7ea7").toString());
				} else {
					if (messageStep != 5) {
						return;
					}
					setString(1050, new StringBuffer().append("\u9a6c\u7389\u5347\u81f3").append(party[2].level)
							.append("\u7ea7").toString());
				}
				drawPanel(0, 140, 240, 40, true);
				drawText(graphics, getString(1050), 120, 154, 3, 0, 0);
				// Input is read here, during painting, so each confirm press advances the victory
				// messages. Step 2 is skipped when nothing dropped. Steps 3-5 are skipped for a
				// hero who is absent or did not level up. Leaving step 5 resets stateTicks and
				// moves on to 6.
				if (isPressed(327712)) {
					messageStep++;
					if (messageStep == 2 && dropCount == 0) {
						messageStep++;
					}
					if (messageStep == 3 && !party[0].leveledUp) {
						messageStep++;
					}
					if (messageStep == 4) {
						if (party[1] == null) {
							messageStep++;
						} else if (!party[1].leveledUp) {
							messageStep++;
						}
					}
					if (messageStep == 5) {
						if (party[2] == null) {
							stateTicks = 0;
							messageStep++;
							return;
						}
						if (!party[2].leveledUp) {
							stateTicks = 0;
							messageStep++;
							return;
						}
					}
				}
			} else if (battlePhase == 10) {
				drawPanel(0, 140, 240, 40, true);
				drawText(graphics, "\u9003\u8dd1\u5931\u8d25!", 120, 154, 3, 0, 0);
			}
		}
	}

	// Draws one status bar scaled to 30 pixels, with its value beside it.
	private static void drawBar(int value, int max, int column, int y) {
		int width;
		// Scales to 30 pixels: 45 of 90 HP gives 15.
		if ((width = value * 30 / max) <= 0) {
			width = 0;
		}
		graphics.fillRect(42 + column * 80, y, width, 7);
		drawNumber(value, 55 + column * 80, y, 17);
	}

	private static void drawStatusPanel() {
		// Frame 12 is the panel base at y 256.
		battleSprites[8].drawFrame(graphics, 12, 0, 256, 0, 0, 0);
		// The party frame is picked by partySize and is drawn at x 120 only for a full party of
		// three.
		battleSprites[8].drawFrame(graphics, partyFrameIds[partySize], partySize < 3 ? 0 : 120, 256, 0, 0, 0);
		// HP bars in red, MP bars in blue below them.
		graphics.setColor(16711680);
		for (int i = 0; i < partySize; i++) {
			drawBar(party[i].hp, party[i].maxHp, i, 270);
		}
		graphics.setColor(37375);
		for (int i = 0; i < partySize; i++) {
			drawBar(party[i].mp, party[i].maxMp, i, 289);
		}
		// Phases 0 and 1 show a title line; in phase 0 it is the selected hero's level and class.
		if (battlePhase < 2) {
			if (battlePhase == 0) {
				setString(1050, new StringBuffer().append("").append(Unit.selectedUnit.level).append("\u7ea7")
						.append(getString(classNameIds[Unit.selectedUnit.type])).toString());
			}
			drawPanel(0, 5, 240, 20, true);
			drawText(graphics, getString(1050), 120, 10, 17, 0, 0);
		}
	}

	public static final void handleCommandInput() {
		// Confirm keys are the left soft key, select and key 5.
		if (isPressed(327712)) {
			actingHeroes[heroTurn].command = (byte) commandIndex;
			// Attack moves the cursor to the first enemy still present and asks for a target.
			if (commandIndex == 0) {
				int first = -1;
				for (int i = 0; i < enemyCount; i++) {
					if (enemies[i] != null && first == -1) {
						first = i;
					}
				}
				Unit.selectedUnit = enemies[first];
				cursorMarker.setPosition(enemies[first].posX, enemies[first].posY);
				battlePhase = 1;
				return;
			}
			if (commandIndex == 2) {
				// Items open the status item page in state 36; using an item there finishes the
				// command.
				menuTable = getCommand(73);
				screenId = 36;
				selection = 1;
				resetCursor();
				setFlags(1);
				return;
			}
			if (commandIndex == 1) {
				int total = 0;
				for (int i = 0; i < partySize; i++) {
					total += party[i].speed;
				}
				// The escape chance is a third of the party's total speed: 30, 45 and 15 give 30,
				// so 29 of the 99 possible rolls succeed.
				int chance = total / 3;
				if (randomRange(1, 100) < chance) {
					battlePhase = 9;
					return;
				}
				stateTicks = 0;
				battlePhase = 10;
				return;
			}
			if (commandIndex == 3) {
				menuTable = getCommand(80);
				// Skills open the skill menu of phase 8.
				cursorColumn = 0;
				battlePhase = 8;
				return;
			}
		} else {
			if (isPressed(131072)) {
				// Going back from the first hero keeps heroTurn at 0 and changes nothing.
				// Otherwise the previous hero's command and target are cleared so confirmCommand
				// assigns them again.
				heroTurn--;
				if (heroTurn < 0) {
					heroTurn = 0;
					return;
				}
				actingHeroes[heroTurn].target = null;
				actingHeroes[heroTurn].command = -1;
				targetAll = false;
				Unit.selectedUnit = actingHeroes[heroTurn];
				cursorMarker.setPosition(Unit.selectedUnit.posX, Unit.selectedUnit.posY);
				commandIndex = 0;
				placeCommandMarker(commandIndex, 3);
				return;
			}
			// Each command position lists the keys that move away from it.
			if (isPressed(commandKeys[commandIndex])) {
				commandIndex = nextCommand(commandKeys[commandIndex]);
				placeCommandMarker(commandIndex, 3);
			}
		}
	}

	public static final void confirmCommand() {
		// Skills target the chosen unit or all enemies, attacks the chosen unit, and items the
		// hero itself; any other case falls back to the hero.
		if (actingHeroes[heroTurn].command == 3) {
			if (targetAll) {
				actingHeroes[heroTurn].target = Unit.allEnemies;
			} else {
				actingHeroes[heroTurn].target = Unit.selectedUnit;
			}
		} else if (actingHeroes[heroTurn].command == 0) {
			actingHeroes[heroTurn].target = Unit.selectedUnit;
		} else if (actingHeroes[heroTurn].command == 2) {
			actingHeroes[heroTurn].target = actingHeroes[heroTurn];
		}
		if (actingHeroes[heroTurn].target == null) {
			actingHeroes[heroTurn].target = actingHeroes[heroTurn];
		}
		heroTurn++;
		// The next hero chooses; after the last, phase 2 runs the actions starting with the first
		// hero.
		if (heroTurn < actingCount) {
			Unit.selectedUnit = actingHeroes[heroTurn];
			cursorMarker.setPosition(Unit.selectedUnit.posX, Unit.selectedUnit.posY);
			battlePhase = 0;
			commandIndex = 0;
			placeCommandMarker(commandIndex, 3);
			return;
		}
		Unit.selectedUnit = null;
		Unit.activeUnit = actingHeroes[0];
		battlePhase = 2;
	}

	public static final void handleTargetInput() {
		// Down and key 8 move to the next living unit, up and key 2 to the previous one.
		if (isPressed(49412)) {
			if (isPressed(33024)) {
				if (Unit.selectedUnit.nextUnit != null) {
					Unit.selectedUnit = Unit.selectedUnit.nextUnit;
				}
			} else if (Unit.selectedUnit.prevUnit != null) {
				Unit.selectedUnit = Unit.selectedUnit.prevUnit;
			}
			cursorMarker.setPosition(Unit.selectedUnit.posX, Unit.selectedUnit.posY);
			return;
		}
		if (isPressed(327712)) {
			confirmCommand();
		}
	}

	public static final void releaseTitleSprites() {
		if (bgSprite != null) {
			bgSprite = null;
		}
		if (effectSprite != null) {
			effectSprite = null;
		}
		if (headerSprite != null) {
			headerSprite = null;
		}
	}

	public static final void handleMainMenuInput() {
		// The confirmation box takes the right soft key to cancel and the left soft key to accept.
		if (exitConfirm) {
			if (isPressed(131072)) {
				exitConfirm = false;
				stateTicks = 0;
				return;
			}
			if (isPressed(262144)) {
				exitConfirm = false;
				// Choice 2 quits, and choice 0 starts a new game, erasing the save marker first;
				// choice 1, continuing without a save, only closes the box.
				if (exitChoice == 2) {
					screenId = 11;
					return;
				}
				if (exitChoice == 0) {
					currentLevel = 1;
					saveFlag = 0;
					recordBuffer[0] = saveFlag;
					resetLevelData();
					saveRecords();
					setScreen(33);
					return;
				}
			}
		} else {
			if (isPressed(131072)) {
				return;
			}
			if (isPressed(327712)) {
				if (screenId == 2) {
					switch (selection) {
					case 0:
						// With a save present, starting a new game asks for confirmation first.
						if (recordBuffer[0] == 1) {
							exitChoice = 0;
							exitConfirm = true;
							break;
						}
						resetLevelData();
						setScreen(33);
						break;
					case 1:
						// Continue reads both records, restores the checkpoint and loads the saved
						// level.
						if (recordBuffer[0] == 1) {
							loadRecords();
							loadCheckpoint();
							loadedFromSave = true;
							releaseTitleSprites();
							setScreen(9);
							break;
						}
						exitChoice = 1;
						exitConfirm = true;
						break;
					case 2:
						setScreen(102);
						break;
					case 3:
						setScreen(37);
						break;
					case 4:
						setScreen(6);
						break;
					case 5:
						setScreen(5);
						break;
					case 6:
						setScreen(104);
						break;
					default:
						break;
					}
					return;
				}
				// Screens other than the main menu select by subSelection instead of selection.
				switch (subSelection) {
				case 0:
					if (screenId == 36) {
						menuTable = null;
						screenId = 35;
						clearInput();
						return;
					}
					if (screenId == 14) {
						menuTable = null;
						setScreen(8);
						return;
					}
					break;
				case 1:
					saveCheckpoint(0);
					// Shows the save-done notice for 7 frames.
					savedMessageTimer = 7;
					return;
				case 2:
					setScreen(37);
					return;
				case 3:
					setScreen(5);
					return;
				case 4:
					unloadLevel();
					initLoading(0);
					pendingMusic = 0;
					setScreen(2);
					break;
				default:
					break;
				}
			}
		}
	}

	private static void drawExitConfirm() {
		graphics.setColor(0);
		graphics.fillRect(0, 130, 239, 59);
		graphics.setColor(16777215);
		graphics.drawRect(0, 130, 239, 59);
		// Choice 2 asks about quitting, 0 uses text 1254 and 1 text 1255.
		if (exitChoice == 2) {
			drawText(graphics, "\u662f\u5426\u786e\u8ba4\u9000\u51fa\u6e38\u620f?", 120, 136, 3, 0, 0);
		} else if (exitChoice == 0) {
			drawText(graphics, getString(1254), 120, 136, 3, 0, 0);
		} else {
			drawText(graphics, getString(1255), 120, 136, 3, 0, 0);
		}
		drawButtonsAt(getString(1053), getString(1025), 190);
	}

	public static final void paintMainMenu() {
		graphics.drawImage(bgSprite.images[0][0], 0, 0, 20);
		// The highlight frame matches the selected entry, with an animation over it.
		effectSprite.drawFrame(graphics, selection, 120, 288, 0, 0, 0);
		int frameCount = effectSprite.getFrameCount(0);
		effectSprite.drawAnimationFrame(graphics, 0, stateTicks % frameCount, 120, 288, 0, 0, 0);
		if (exitConfirm) {
			drawExitConfirm();
		}
		if (!exitConfirm) {
			// Left and right move through the seven entries unless the box is open.
			moveSelection(7, false, false);
		}
		handleMainMenuInput();
	}

	public static final void paintPrologue() {
		fillScreen(0);
		headerSprite.drawFrame(graphics, prologuePage, 120, 10, 0, 0, 0);
		drawWrappedText(graphics, getString(prologueTextId), 120, 180, 17, 0, 16777215, 208, 0, 255);
		int frameCount = effectSprite.getFrameCount(1);
		effectSprite.drawAnimationFrame(graphics, 1, stateTicks % frameCount, 240, 320, 0, 0, 0);
		// The right soft key moves to the second page, and after it the first level starts
		// loading.
		if (isPressed(131072)) {
			if (prologuePage < 1) {
				prologuePage++;
				prologueTextId = 1040;
				return;
			}
			prologueTextId = -1;
			releaseTitleSprites();
			setScreen(9);
		}
	}

  public static final void updatePhase() {
    // Input and updates run for the current phase, then the scene is drawn every frame.
    if (battlePhase == 0) {
      handleCommandInput();
    } else if (battlePhase == 1) {
      handleTargetInput();
    } else if (battlePhase == 2) {
      updateHeroes();
      updateEnemies();
      if (heroesActing && isActionPhaseOver()) {
        planEnemyTurn();
      }
    } else if (battlePhase == 4) {
      updateHeroes();
      // Victory waits 15 frames before the messages.
      if (stateTicks > 15) {
        battlePhase = 6;
        messageStep = 0;
      }
    } else if (battlePhase == 6) {
      // Phase 6 is entered from phase 4 with messageStep reset, so the phase must also age
      // messageStep to 6.
      if (messageStep >= 6 && stateTicks > 15) {
        setScreen(8);
        if (pendingReward > 0) {
          startTrack(indexOfTrack(pendingReward));
          pendingReward = 0;
        }
      }
    } else if (battlePhase == 5) {
      // Defeat waits 15 frames, then shows game over.
      updateEnemies();
      if (stateTicks > 15) {
        setScreen(12);
      }
    } else if (battlePhase == 9) {
      if (stateTicks > 15) {
        setScreen(8);
        if (pendingReward > 0) {
          startTrack(indexOfTrack(pendingReward));
          pendingReward = 0;
        }
      }
    } else if (battlePhase == 10) {
      // After a failed escape, the enemies take their turn.
      if (stateTicks > 15) {
        planEnemyTurn();
        battlePhase = 2;
      }
    } else if (battlePhase == 8) {
      int previousCursor = cursorColumn;
      cursorColumn = moveIndex(4, true, cursorColumn);
      if (previousCursor != cursorColumn) {
        scrollY = 200;
      }
      if (isPressed(458784)) {
        // 99 marks the notice shown when the option cannot be paid for
        if (messageStep == 99) {
          messageStep = 0;
          return;
        }
        if (isPressed(131072)) {
          menuTable = null;
          battlePhase = 0;
        } else if (Unit.selectedUnit.mp >= skillCosts[cursorColumn]) {
          // Records the cost and the skill column on the hero for the action phase.
          Unit.selectedUnit.lastCost = skillCosts[cursorColumn];
          Unit.selectedUnit.tier = cursorColumn;
          boolean deferred = false;
          // For hero types 0 and 1 only option 3 is deferred to confirmCommand; for type 2,
          // options 2 and 3 are.
          if (Unit.selectedUnit.type < 2) {
            if (cursorColumn == 3) {
              deferred = true;
            }
          } else if (cursorColumn > 1) {
            deferred = true;
          }
          if (!deferred) {
            int first = -1;
            for (int k = 0; k < enemyCount; k++) {
              if (enemies[k] != null && first == -1) {
                first = k;
              }
            }
            // Type 2 hits all enemies with option 1; the other types with option 2.
            if (Unit.selectedUnit.type == 2) {
              if (cursorColumn == 1) {
                Unit.selectedUnit.hitsAll = true;
                targetAll = true;
              }
            } else if (cursorColumn == 2) {
              Unit.selectedUnit.hitsAll = true;
              targetAll = true;
            }
            // The cursor starts on the first remaining enemy, and target selection (phase 1)
            // follows.
            Unit.selectedUnit = enemies[first];
            cursorMarker.setPosition(enemies[first].posX, enemies[first].posY);
            battlePhase = 1;
          } else {
            confirmCommand();
          }
        } else {
          messageStep = 99;
        }
      }
    }
    drawBattle();
  }

  private static void loadSounds() {
    try {
      loadResource("/21");
      for (int i = 0; i < 11; i++) {
        // Each memory stream can be reset, so a track can be replayed without reading the archive
        // again.
        soundStreams[i] = new ByteArrayInputStream(readChunkBytes(i));
      }
      closeResource();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void createSoundPlayer(int index) {
    try {
      InputStream stream = soundStreams[index];
      // Rewinds the memory stream so the player reads the track from its start.
      stream.reset();
      bgmPlayer = Manager.createPlayer(stream, "audio/midi");
      bgmPlayer.realize();
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static final void playSound(int soundId, int loopCount) {
    if (soundId != -1 && soundOn) {
      // A running sound is not interrupted.
      if (bgmPlayer != null && bgmPlayer.getState() == Player.STARTED) {
        return;
      }
      if (bgmPlayer != null) {
        // The old player is stopped, closed and dropped before a new one is made.
        stopMusic();
        bgmPlayer.close();
        bgmPlayer = null;
        currentSound = -1;
        System.gc();
      }
      currentSound = soundId;
      createSoundPlayer(soundId);
      try {
        // -1 loops without end, as playMusicLooped asks.
        bgmPlayer.setLoopCount(loopCount);
        bgmPlayer.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static final void playMusicLooped(int soundId) {
    playSound(soundId, -1);
  }

  public static final void stopMusic() {
    try {
      if (bgmPlayer == null) {
        return;
      }
      if (bgmPlayer.getState() == Player.STARTED) {
        bgmPlayer.stop();
      }
      // stop moves a started player to PREFETCHED, so both steps run in sequence and free its
      // resources.
      if (bgmPlayer.getState() == Player.PREFETCHED) {
        bgmPlayer.deallocate();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static final void loadFont() {
    InputStream stream = null;
    try {
      // Font data comes from the resource /FL12.
      stream = "".getClass().getResourceAsStream("/FL12");
      font = new BitmapFont();
      font.load(stream);
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  public static final int paletteColor(int index) {
    // Index 0, and any index outside 1 to 5, returns the default colour.
    int value = -15831873;
    switch (index) {
      case 1:
        value = -31702;
        break;
      case 2:
        value = -1374140;
        break;
      case 3:
        value = -14518528;
        break;
      case 4:
        value = -13434846;
        break;
      case 5:
        value = -65536;
        break;
      default:
        break;
    }
    return value;
  }

  public static final void drawChar(Graphics graphics, char ch, int x, int y) {
    // Glyphs are drawn in white with palette colour 4 as the glow.
    graphics.setColor(-1);
    GlowEffect.glowColor = paletteColor(4);
    font.drawCharAt(graphics, ch, x, y);
  }

  /**
   * For example item 95 is in slot 2 and anything from 133 up in slot 4; slotTables needs at
   * least five groups.
   */
  public static final int getItemSlot(int item) {
    if (item >= 133) return 4;
    if (item >= 100) return 3;
    if (item >= 90)  return 2;
    if (item >= 80)  return 1;
    return 0;
  }

  /**
   * Returns the row in the item's slot group whose first column is the item, or null when none
   * matches.
   */
  public static final short[] getItemInfo(int item) {
    int slot = getItemSlot(item);
    // Only the item's group is searched.
    for (int i = 0; i < slotTables[slot].length; i++) {
      if (slotTables[slot][i][0] == item) {
        return slotTables[slot][i];
      }
    }
    return null;
  }

  public static final void loadConfig() {
    DataInputStream reader = null;
    try {
      reader = new DataInputStream("a".getClass().getResourceAsStream("/config"));
      // Five groups, each a row count and column count followed by its values, all big-endian
      // shorts.
      for (int i = 0; i < slotTables.length; i++) {
        short rows = reader.readShort();
        short cols = reader.readShort();
        slotTables[i] = new short[rows][cols];
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < cols; col++) {
            slotTables[i][row][col] = reader.readShort();
          }
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        reader.close();
      } catch (Exception e) {
      }
    }
  }

  public static final void addDrawCommand(int type, int target, int p0, int p1, int p2, int p3, int p4) {

    // A type-6 effect replaces any type-6 effect already bound to the same actor.
    if (type == 6 && target != -1) {
      removeDrawCommands(target, 6);
    }

    // The queue holds five effects; further ones are dropped.
    if (drawQueueSize < 5) {
      drawQueue[drawQueueSize][0] = type;
      drawQueue[drawQueueSize][1] = target;
      drawQueue[drawQueueSize][2] = p0;
      drawQueue[drawQueueSize][3] = p1;
      drawQueue[drawQueueSize][4] = p2;
      drawQueue[drawQueueSize][5] = p3;
      drawQueue[drawQueueSize][6] = p4;
      drawQueueSize++;
    }
  }

  // Moves the last entry into the freed slot; returns the index to continue from
  public static final int removeDrawCommand(int index) {
    drawQueueSize--;
    if (index < drawQueueSize) {
      // The last entry is moved into the gap, and the returned index is one lower so the caller's
      // i++ visits the moved entry.
      System.arraycopy(drawQueue[drawQueueSize], 0, drawQueue[index], 0, drawQueue[drawQueueSize].length);
      index--;
    }
    return index;
  }

  public static final void removeDrawCommands(int target, int type) {
    for (int i = 0; i < drawQueueSize; i++) {
      // Type -1 removes every effect of the target.
      if (drawQueue[i][1] == target && (type == -1 || type == drawQueue[i][0])) {
        i = removeDrawCommand(i);
      }
    }
  }

  // target -1 advances and expires the commands, any other target draws those bound to it
  public static final void runDrawCommands(int target) {
    if (drawQueueSize > 0) {
      Actor actor = null;

      for (int i = 0; i < drawQueueSize; i++) {
        if (target == -1 || drawQueue[i][1] == target) {
          switch (drawQueue[i][0]) {
            case 1: {

            // Type 1 plays an animation at a world position, mirrored like the actor unless it
            // uses sprite 6, and ends after its last frame.
            int spriteIndex = drawQueue[i][2];
            Sprite sprite = levelSprites[spriteIndex];
            if (drawQueue[i][1] == target && drawQueue[i][4] >= 0) {

              actor = findActor(target);
              int flags = 0;
              if (actor != null) {
                if (spriteIndex != 6) {
                  flags = actor.flags & 3;
                }
              }

              sprite.drawAnimationFrame(graphics, drawQueue[i][3], drawQueue[i][4], drawQueue[i][5], drawQueue[i][6], flags, cameraX, cameraY);
            }

            if (target == -1) {
              drawQueue[i][4]++;
              if (drawQueue[i][4] >= sprite.getFrameCount(drawQueue[i][3])) {

                i = removeDrawCommand(i);
              }
            }
            break;
          }
          case 2: {
            if (drawQueue[i][1] == target) {
              graphics.setColor(drawQueue[i][2]);
              // Type 2 is a line drawn once and removed at the next advance.
              graphics.drawLine(drawQueue[i][3], drawQueue[i][4], drawQueue[i][5], drawQueue[i][6]);
            }

            if (target == -1) {

              i = removeDrawCommand(i);
            }
            break;
          }
          case 5: {
            if (target == -1) {

              // Types 5 and 6 only count down their timers here.
              drawQueue[i][4] -= 3;
              drawQueue[i][5]--;
              if (drawQueue[i][5] < 0) {

                i = removeDrawCommand(i);
              }
            }
            break;
          }
          case 6: {
            if (target == -1) {

              drawQueue[i][4] -= 2;
              drawQueue[i][5]--;
              if (drawQueue[i][5] < 0) {

                i = removeDrawCommand(i);
              }
            }
            break;
          }
          case 7: {
            if (drawQueue[i][1] == target) {
              actor = findActor(target);
              if (actor != null) {
                actor.computeBounds();
                // Bounds are in world units with 8 fraction bits; the bubble sits centred above
                // the actor.
                int centerX = ((Actor.bounds[0] + Actor.bounds[2]) / 2) >> 8;
                int centerY = Actor.bounds[1] >> 8;

                String message = getString(drawQueue[i][2]);
                drawQueue[i][4]++;
                // Every 31 draws the text advances two steps; the entry ends once that offset
                // reaches half of textLines as left by layoutText.
                if (drawQueue[i][4] > 30) {

                  drawQueue[i][3] += 2;

                  drawQueue[i][4] = 0;

                  layoutText(message, 80, 0);
                  if (drawQueue[i][3] >= textLines / 2) {

                    i = removeDrawCommand(i);
                  }
                  break;
                } else {

                  measureText(message, 0, message.length(), 0);

                  // Command 5 reads the offset and string id from registers, so both must be
                  // queued before drawCommands runs.
                  registers[registerIndex++] = drawQueue[i][3];
                  registers[registerIndex++] = drawQueue[i][2];

                  graphics.translate(centerX, centerY);
                  drawCommands(graphics, getCommand(5));
                  graphics.translate(-centerX, -centerY);
                }
              }
            }
            if (target == -1) {

              drawQueue[i][5]--;
              if (drawQueue[i][5] < 0) {

                i = removeDrawCommand(i);
              }
            }
            break;
          }
          case 8: {

            int spriteIndex = drawQueue[i][2];
            Sprite sprite = levelSprites[spriteIndex];
            if (drawQueue[i][1] == target && drawQueue[i][4] >= 0) {

              // Type 8 rises 2 pixels per frame and ends after 30 frames.
              sprite.drawAnimationFrame(graphics, drawQueue[i][3], drawQueue[i][4] % sprite.getFrameCount(drawQueue[i][3]), drawQueue[i][5], drawQueue[i][6], 0, 0, 0);
            }

            if (target == -1) {
              drawQueue[i][4]++;

              drawQueue[i][6] += 2;
              if (drawQueue[i][4] >= 30) {

                i = removeDrawCommand(i);
              }
            }
            break;
          }
          case 9: {
            if (drawQueue[i][1] == target) {

              actor = findActor(target);
              if (actor != null) {
                // Type 9 draws table 41 next to the actor, given the value in p0.
                int startX = (actor.subX >> 8) + drawQueue[i][3];
                int startY = ((actor.subY - actor.groundOffset) >> 8) + drawQueue[i][4];

                graphics.translate(startX, startY);

                registers[registerIndex++] = drawQueue[i][2];

                drawCommands(graphics, getCommand(41));
                graphics.translate(-startX, -startY);
              }
            }
            if (target == -1) {

              drawQueue[i][5]--;
              if (drawQueue[i][5] < 0) {

                i = removeDrawCommand(i);
              }
            }
            break;
          }
          default:
            break;
          }
        }
      }
    }
  }

  private static void drawTitleBackground(Graphics g) {
    fillScreen(0x000000);
    // The logo is centred in the upper part with a logo frame below it.
    g.drawImage(gameLogo, 120, 103,
        Graphics.HCENTER | Graphics.VCENTER);
    g.drawImage(frameImages[2], 120, 206, Graphics.HCENTER
        | Graphics.TOP);
  }

  public static final void drawTitleScreen() {

    drawTitleBackground(graphics);

    // The title shows for 30 frames before the sound question.
    if (stateTicks > 30) {
      setScreen(23);
    }
  }

  private static void loadSoundAskImages() {
    try {
      imgBanner = Image.createImage("/soundAsk_button.png");
      imgAskText = Image.createImage("/soundAsk_font.png");
      imgLine = Image.createImage("/soundAsk_line.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void releaseSoundAskImages() {
    imgBanner = null;
    imgAskText = null;
    imgLine = null;
  }

  private static void drawSoundAsk(Graphics g) {

    drawTitleBackground(g);

    // The banner image is split in two: its left half at the left corner and its right half at the
    // right corner.
    g.setClip(0, 320 - imgBanner.getHeight(), imgBanner.getWidth() >> 1, imgBanner.getHeight());
    g.drawImage(imgBanner, 0, 320 - imgBanner.getHeight(), 0);
    g.setClip(240 - (imgBanner.getWidth() >> 1), 320 - imgBanner.getHeight(),
        imgBanner.getWidth() >> 1, imgBanner.getHeight());
    g.drawImage(imgBanner, 240 - imgBanner.getWidth(), 320 - imgBanner.getHeight(), 0);
    g.setClip(0, 0, 240, 320);

    // The line image is repeated across the full width above the banner.
    for (int i = 0; (i * imgLine.getWidth()) < 240; i++) {
      g.drawImage(imgLine, i * imgLine.getWidth(), 320
          - imgBanner.getHeight() - imgLine.getHeight(), 0);
    }

    g.drawImage(imgAskText, 120, 320 - imgBanner.getHeight()
        - imgLine.getHeight() - 22, Graphics.HCENTER | Graphics.TOP);
  }

  public static final void updateSoundAsk() {
    drawSoundAsk(graphics);
    // Any of the four answer keys continues to the intro; the left soft key, select or key 5 also
    // turn sound on.
    if (isPressed(458784)) {
      screenId = 101;
      if (isPressed(327712)) {
        soundOn = true;
        playIntroMusic();
      }
    }
  }

  /**
   * Needs bounceOffsets with at least 7 entries, dropOffsets with at least 4 and frameDelay set before it
   * runs.
   */
  private static void buildIntroScript() {

    imgTitle = null;
    imgHud = null;
    background = null;

    // Each row gives a frame and a y offset for three columns, then a delay in milliseconds. Frame
    // -1 hides a column, 3 and 4 draw at the first or last column's x, and 5 draws one of the
    // special logo images.
    introScript = new int[][] {

        { 2, bounceOffsets[6], 0, bounceOffsets[6], 1, bounceOffsets[6], 500 },
        { 2, bounceOffsets[2], 0, bounceOffsets[2], 1, bounceOffsets[2], frameDelay },
        { 2, bounceOffsets[1], 0, bounceOffsets[1], 1, bounceOffsets[1], frameDelay },
        { 2, bounceOffsets[0], 0, bounceOffsets[0], 1, bounceOffsets[0], frameDelay, 2 },

        { -1, dropOffsets[0], -1, dropOffsets[0], -1, dropOffsets[0], frameDelay },

        { -1, dropOffsets[0], 5, dropOffsets[0], -1, dropOffsets[0], frameDelay },
        { -1, dropOffsets[0], 5, dropOffsets[1], -1, dropOffsets[0], frameDelay },
        { -1, dropOffsets[0], 5, dropOffsets[2], -1, dropOffsets[0], frameDelay },
        { -1, dropOffsets[0], 5, dropOffsets[3], -1, dropOffsets[0], frameDelay },
        { -1, dropOffsets[0], 5, dropOffsets[0], -1, dropOffsets[0], frameDelay },
        { -1, dropOffsets[0], 5, dropOffsets[1], 5, dropOffsets[0], frameDelay, 1 },
        { -1, dropOffsets[0], 5, dropOffsets[2], 5, dropOffsets[1], frameDelay },
        { 5, dropOffsets[0], 5, dropOffsets[3], 5, dropOffsets[2], frameDelay },
        { 5, dropOffsets[1], 5, dropOffsets[0], 5, dropOffsets[3], frameDelay },
        { 5, dropOffsets[2], 5, dropOffsets[1], 5, dropOffsets[0], frameDelay },
        { 5, dropOffsets[3], 5, dropOffsets[2], 5, dropOffsets[1], frameDelay },
        { 5, dropOffsets[0], 5, dropOffsets[3], 5, dropOffsets[2], frameDelay },
        { 5, dropOffsets[1], 5, dropOffsets[0], 5, dropOffsets[3], frameDelay },
        { 5, dropOffsets[2], 2, bounceOffsets[0], 5, dropOffsets[0], frameDelay },
        { 5, dropOffsets[3], 2, bounceOffsets[1], 5, dropOffsets[1], frameDelay },
        { 5, dropOffsets[0], 2, bounceOffsets[2], 5, dropOffsets[2], frameDelay },
        { 5, dropOffsets[1], 2, bounceOffsets[3], 5, dropOffsets[3], frameDelay },
        { 5, dropOffsets[2], 2, bounceOffsets[4], 5, dropOffsets[0], frameDelay },
        { 5, dropOffsets[3], 2, bounceOffsets[5], 5, dropOffsets[1], frameDelay },
        { 3, bounceOffsets[0], 2, bounceOffsets[6], 5, dropOffsets[2], frameDelay },
        { 3, bounceOffsets[1], 2, bounceOffsets[6], 5, dropOffsets[3], frameDelay },
        { 3, bounceOffsets[2], 2, bounceOffsets[6], 5, dropOffsets[0], frameDelay },
        { 3, bounceOffsets[3], 2, bounceOffsets[6], 5, dropOffsets[1], frameDelay },
        { 3, bounceOffsets[4], 2, bounceOffsets[6], 5, dropOffsets[2], frameDelay },
        { 3, bounceOffsets[5], 2, bounceOffsets[6], 5, dropOffsets[3], frameDelay },
        { 4, bounceOffsets[0], 2, bounceOffsets[6], 3, bounceOffsets[6], frameDelay },
        { 4, bounceOffsets[1], 2, bounceOffsets[6], 3, bounceOffsets[6], frameDelay },
        { 4, bounceOffsets[6], 2, bounceOffsets[6], 3, bounceOffsets[6], frameDelay },
        { 4, bounceOffsets[6], 2, bounceOffsets[6], 3, bounceOffsets[6], 1000 } };

    // Loads the images the script refers to.
    loadLogoImages();
  }

  public static final void loadLogoImages() {
    try {
      background = Image.createImage("/bg.png");
      frameImages = new Image[6];
      for (int i = 0; i < 6; i++)
        frameImages[i] = Image.createImage("/logo" + i + ".png");
      imgTitle = Image.createImage("/logo51.png");
      imgHud = Image.createImage("/logo52.png");
      imgMenu = Image.createImage("/transbk.png");
      gameLogo = Image.createImage("/gameLogo.png");
      loadSoundAskImages();
    } catch (IOException e) {
      System.out.println("there is a error when init");
      e.printStackTrace();
    }
  }

  public static final void playIntroMusic() {
    try {
      if (bgmPlayer != null) {
        stopMusic();
        bgmPlayer.close();
        bgmPlayer = null;
        currentSound = -1;
        System.gc();
      }
      bgmPlayer = Manager.createPlayer("a".getClass().getResourceAsStream(
          "/sound1.mid"), "audio/midi");
      bgmPlayer.realize();
      // The intro music plays once.
      bgmPlayer.setLoopCount(1);
      bgmPlayer.start();
    } catch (Exception e) {
    }
  }

  public static final void resetIntro() {
    introRow = 0;
    // Sets introPlaying so a later intro starts at row 0 once the script and images are built
    // again.
    introPlaying = true;

    background = null;
    bounceOffsets = null;
    dropOffsets = null;
    frameImages = null;
    introScript = null;
    imgTitle = null;
    imgHud = null;
    imgMenu = null;
    columnX = null;
    gameLogo = null;
    releaseSoundAskImages();

    if (bgmPlayer != null) {
      stopMusic();
      bgmPlayer.close();
      bgmPlayer = null;
      currentSound = -1;
      System.gc();
    }
  }

  public static final void drawIntroFrame(Graphics g) {
    g.drawImage(background, 0, 0, 0);

    for (int i = 0; i < 3; i++) {
      // Column values of -1 are skipped.
      if (introScript[introRow][i * 2] == -1)
        continue;
      int px = columnX[i];
      if (introScript[introRow][i * 2] == 3)
        px = columnX[0];
      else if (introScript[introRow][i * 2] == 4)
        px = columnX[2];

      if (introScript[introRow][i * 2] == 5) {
        int[] logoXShift = { 0, -1, -1 };
        // For frame 5 the offset chooses the image: dropOffsets[0] the title, [1] frame 5 and [2]
        // the HUD image.
        if (introScript[introRow][i * 2 + 1] == dropOffsets[0]) {
          g.drawImage(imgTitle, px + logoXShift[i], 73, Graphics.HCENTER
              | Graphics.TOP);
        } else if (introScript[introRow][i * 2 + 1] == dropOffsets[1]) {
          g.drawImage(frameImages[introScript[introRow][i * 2]], px, 100,
              Graphics.HCENTER | Graphics.VCENTER);
        } else if (introScript[introRow][i * 2 + 1] == dropOffsets[2]) {
          g.drawImage(imgHud, px + logoXShift[i], 72, Graphics.HCENTER
              | Graphics.TOP);
        }
      } else {
        g.drawImage(frameImages[introScript[introRow][i * 2]], px,
            introScript[introRow][i * 2 + 1] + 100, Graphics.HCENTER
                | Graphics.VCENTER);
      }
    }
  }

  public static final void updateIntro(Graphics g) {
    if (introPlaying) {
      fillScreen(0x000000);

      for (int i = 0; (i * imgMenu.getWidth()) < 240; i++) {
        g.drawImage(imgMenu, i * imgMenu.getWidth(), 56, 0);
      }


      // The intro is drawn 32 pixels in and 56 down, over the strip.
      g.translate(32, 56);
      drawIntroFrame(g);
      g.translate(-32, -56);

      try {
        // Sleeps inside paint for the row's delay, so the intro sets its own pace.
        Thread.sleep(introScript[introRow][6]);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      introRow++;
      // After the last row, the next frame releases the intro and opens the main menu.
      if (introRow >= introScript.length) {
        introPlaying = false;
      }


    } else {
      resetIntro();
      setScreen(2);
    }
  }

  public static final void updateMoreGameScreen() {
    fillScreen(0x000000);
    // The images load on the first frame, which then returns; drawing starts with the next frame.
    if ((backImage == null || frontImage == null)) {
      try {
        if (backImage == null) {
          backImage = Image.createImage("/button.png");
        }

        if ((frontImage == null)) {
          frontImage = Image.createImage("/moregame.png");
        }

        return;
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
    }
    graphics.drawImage(frontImage, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
    graphics.drawImage(backImage, 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
    if (isPressed(458784)) {
      if (isPressed(327712)) {
        setScreen(103);
      } else if (isPressed(131072)) {
        setScreen(backScreen);
      }

      // Both images are dropped after a key, so they reload on the next visit.
      frontImage = null;
      backImage = null;
    }
  }

  public static final void updateLastScreen() {
    fillScreen(0x000000);
    if ((lastImage == null)) {
      try {
        lastImage = Image.createImage("/last.png");
      } catch (IOException e) {
        e.printStackTrace();
      }

      return;
    } else {
      graphics.drawImage(lastImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      // Confirm calls openPlatformUrl; any of the keys then ends the game through state 11.
      if (isPressed(458784)) {
        if (isPressed(327712)) {
          JJSeedRPG.instance.openPlatformUrl("http://portal.example/gamecms/go/jpgd");
        }
        screenId = 11;
      }
    }
  }

  public static final void updateExitScreen() {
    fillScreen(0x000000);
    // Loads the same button image as the other pages, with its own front image.
    if ((backImage == null || frontImage == null)) {
      try {
        if (backImage == null) {
          backImage = Image.createImage("/button.png");
        }

        if ((frontImage == null)) {
          frontImage = Image.createImage("/exit.png");
        }

        return;
      } catch (IOException e) {
        e.printStackTrace();
        return;
      }
    }

    graphics.drawImage(frontImage, 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
    graphics.drawImage(backImage, 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
    if (isPressed(458784)) {
      if (isPressed(327712)) {
        setScreen(103);
      } else if (isPressed(131072)) {
        setScreen(backScreen);
      }

      frontImage = null;
      backImage = null;
    }
  }
}
