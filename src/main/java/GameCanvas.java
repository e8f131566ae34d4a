import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
    public static int state;
    public static int pendingState;
    public static int previousState;
    public static int selection;
    public static int subSelection;
    public static boolean started;
    public static boolean paused;
    private static int tickCount;
    private static Random random;
    public static Graphics graphics;
    public static int stateTicks;
    public static long lastFrameTime;
    public static long frameStartTime;
    public static boolean repaintPending;
    private static Sprite bgSprite;
    private static Sprite headerSprite;
    private static Sprite iconSprite;
    private static int currentTrack = -1;
    public static long loadTimer;
    public static short[][] menuTable;
    public static byte popupType;
    public static int savedMessageTimer;
    public static int slotIndex;
    public static int cursorColumn;
    public static int cursorRow;
    public static int choiceIndex;
    // screen positions of the five equipment slots
    public static final int[][] slotPositions = {{73, 96}, {96, 115}, {93, 145}, {55, 145}, {49, 115}};
    public static int flags;
    public static boolean modified;
    // items available per hero and slot, zero-terminated
    public static byte[][][] slotItems = new byte[3][5][10];
    public static byte[][] slotMarks = new byte[3][5];
    public static final int[] memberNameIds = {1030, 1035, 1238};
    public static int scrollY = 200;
    public static final int[] itemTypeTextIds = {1249, 1252, 1251, 1248, 1250};
    public static final int[] costs = {30, 50, 100, 30, 50, 100, 200, 9999, 9999, 9999};
    public static final int[] popupTextIds = {-1, 1258, 1259, 1261};
    public static int currentTextId;
    public static final int[] optionTextIds = {1220, 1221, 1222, 1223};
    public static String[] texts;
    public static String[] extraTexts;
    public static final int[] categoryIds = {2, 1, 3, 4, 4, 4, 4, 7, 6, 6, 7, 5};
    public static int[] scratchValues = new int[40];
    public static int textLines;
    public static String message;
    public static int messageIndex;
    public static int speed = 2;
    public static short charSpacing;
    public static short lineHeight;
    public static short fontSize;
    static char[] charBuffer = new char[16];
    public static byte[][][] levelData;
    public static short[] mapTiles;
    public static short[] mapFlags;
    public static int[][] mapLayers;
    public static boolean mapLoaded;
    public static boolean mapChanged;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapIndex;
    public static String title;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    private static int[] pixelBuffer = new int[2400];
    public static final int[] nameTextIds = {1030, 1031, 1035, 1033, 1037, 1034, 1032, 1029, 1038, 1036, 1066, 1064, 1230, 1065,
            1231, 1232, 1233, 1234, 1235, 1236, 1237, 1238};
    public static int targetX;
    public static int targetY;
    static final int[] stepOffsets = {6, 2, 2, 0, 2, 4, 2};
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short resourceCount;
    private static int[] resourceOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int readPosition;
    private static byte[] readBuffer;
    static int[] tempValues;
    public static final int[] stateSprites = {-1, 4, -1, 5, -1, 5, 4, 4, 7, -1, 6, 5};
    private static String[] resourcePaths = {"/5", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/6", "/7"};
    public static int currentArea = 1;
    public static Actor playerActor;
    public static Actor focusActor;
    public static Actor talkActor;
    private static byte[] actorData;
    public static Actor[] actors;
    public static Actor[] npcs;
    public static Actor[] enemies;
    public static int actorCount;
    public static int npcCount;
    public static int enemyCount;
    public static int[] eventFlags;
    public static int eventCount;
    public static byte[] eventData;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int mapScrollX;
    public static int mapScrollY;
    public static int startX;
    public static int startY;
    public static int startDirection;
    private static int shakeX;
    private static int shakeY;
    public static int encounterRate;
    public static int encounterSteps;
    public static int encounterGroup;
    public static boolean inBattle;
    public static boolean battleWon;
    public static int battleTurn;
    public static byte[][] battleGrid;
    private static byte[][] collisionMap;
    private static byte[] collisionRow;
    static int[] battleOrder;
    static int battleOrderCount;
    public static int battleState;
    public static int battlePhase;
    public static int battleTimer;
    public static int attackerIndex;
    public static int defenderIndex;
    public static int damage;
    public static int damageX;
    public static int damageY;
    public static int damageTimer;
    public static int effectFrame;
    public static int effectX;
    public static int effectY;
    public static int commandIndex;
    public static int skillIndex;
    public static int itemIndex;
    public static int targetIndex;
    public static int rewardGold;
    public static int rewardExp;
    public static int escapeChance;
    public static Actor attacker;
    public static Actor defender;
    public static boolean battleMenuOpen;
    public static boolean skillMenuOpen;
    public static boolean itemMenuOpen;
    public static int[] commandSlots = new int[4];
    public static int commandCount;
    static int textSpeed;
    static boolean textDone;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    public static boolean useOffscreen;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    public static int selectedItem = -1;
    public static int selectedSkill = -1;
    public static int selectedTarget = -1;
    public static int selectedActor = -1;
    public static int selectionCount;
    private static final byte[] frameTable = {0, 1, 2, 3, 8, 1, -1, -1, 9, 10, -1, -1, 11, 12, -1, -1, 2, 3, -1, -1, 0, 14, 2,
            3, 8, 1, -1, -1, 8, 1, -1, -1, 15, 16, -1, -1, 17, 18, 2, 3, 4, 5, -1, -1, 6, 7, -1, -1};
    public static Sprite[] heroSprites = new Sprite[2];
    public static Sprite[] enemySprites = new Sprite[2];
    public static int spriteSet = 0;
    private static int[] spriteOffsets;
    public static Sprite[] uiSprites;
    public static Sprite[] mapSprites;
    static int animFrame;
    static int animTimer;
    static int fadeLevel;
    static int fadeStep;
    static int fadeColor;
    static int flashTimer;
    static int flashColor;
    public static boolean fading;
    public static byte[] saveBuffer;
    public static byte[] recordBuffer;
    public static int saveLength;
    public static int recordLength;
    public static int recordPosition;
    public static byte saveSlot;
    public static int playTime;
    public static int saveCount;
    public static int stepCount;
    public static int battleCount;
    private static int lastSaveTime;
    public static int money;
    public static byte[][][] shopStock;
    public static byte[] inventoryIds;
    public static byte[] inventoryCounts;
    public static short[][] itemTable;
    public static final short[] statLimits;
    public static int[] switches;
    public static boolean[] unlocked;
    public static int unlockedCount;
    public static byte[] partyOrder;
    public static int questId;
    public static int questStep;
    public static int pendingEvent;
    public static int pendingScene;
    public static int sceneTimer;
    public static String[] dialogLines;
    public static short[][] menuLayout;
    public static short[][] shopLayout;
    public static short[][] statusLayout;
    public static String playerName;
    public static String saveInfo;
    public static final short[][] emptyLayout;
    public static short[][][] scripts;
    public static int[] registers;
    public static int registerIndex;
    public static int volume;
    public static int soundChannel;
    public static int soundLoop;
    public static byte[] heroLevels;
    public static final int[] healAmounts;
    public static int levelCap;
    public static Hero[] partyBackup;
    public static Hero[] party;
    public static Hero[] partyStart;
    public static int partyLeader;
    public static int partyTarget;
    public static Hero activeHero;
    public static Hero targetHero;
    public static int partySize;
    public static int maxPartySize;
    public static int battleRound;
    public static int battleReward;
    public static int battleBonus;
    public static int battleRank;
    public static int battleTime;
    public static int battleKills;
    public static int battleDamage;
    public static boolean bossBattle;
    public static boolean canEscape;
    public static final int[][] battlePositions;
    public static final int[] battleColors;
    public static int battleSelection;
    public static boolean menuReady;
    public static int menuScroll;
    public static int menuCount;
    public static final int[][] stateOptions;
    public static final int[] stateMasks;
    public static final int[][] menuColumns;
    public static int menuDepth;
    private static final byte[] tileFrames;
    public static final int[] defaultNameIds;
    private static boolean soundEnabled;
    private static int soundVolume;
    public static int creditsLine;
    public static int creditsTextId;
    private static Player musicPlayer;
    public static boolean musicPlaying;
    private static int musicTrack;
    public static final int[] areaMusic;
    private static InputStream[] musicStreams;
    public static DataStore dataStore;
    public static final short[][][] slotTables;
    public static final int[] slotIconFrames;
    public static int[][] slotValues;
    public static int slotTotal;
    private static Image splashImage;
    private static int[] bounceOffsets;
    private static int[] dropOffsets;
    private static int bounceIndex;
    private static Image[] titleImages;
    private static int[][] titlePositions;
    private static boolean firstFrame;
    private static int titleDelay;
    private static Image logoImage;
    private static Image menuImage;
    private static Image frameImage;
    private static int[] menuRowsY;
    private static Image arrowImage;
    private static Image cursorImage;
    private static Image panelImage;
    private static Image boxImage;
    public static Image portraitImage;
    public static Image faceImage;
    public static Image iconImage;

    static {
        int[] defaults = {2, 1, 1, 32};
        saveBuffer = new byte[1024];
        recordBuffer = new byte[512];
        saveLength = 0;
        recordLength = 0;
        recordPosition = 0;
        statLimits = new short[]{40, 8190, 9999, 9999, 999, 999, 999, 99};
        switches = new int[256];
        unlocked = new boolean[10];
        partyOrder = new byte[10];
        pendingEvent = -1;
        pendingScene = -1;
        emptyLayout = null;
        registers = new int[16];
        volume = 100;
        heroLevels = new byte[10];
        healAmounts = new int[]{15, 30, 50, 20};
        levelCap = 45;
        partyBackup = new Hero[3];
        party = new Hero[3];
        partyStart = new Hero[3];
        partySize = 1;
        maxPartySize = 3;
        battlePositions = new int[][]{{159, 150}, {147, 196}, {93, 196}, {81, 150}, {120, 120}};
        battleColors = new int[]{37136, 20500, 24644, 41280};
        battleSelection = -1;
        stateOptions = new int[][]{{0}, {3}, {0}, {3, 4, 5}, {0}, {3, 4, 5}, {8, 9}, {8, 9}, {8, 9}, {0}, {3, 4, 5, 7}, {10, 11}};
        stateMasks = new int[]{0, 50688, 0, 3584, 0, 3584, 49152, 49152, 49152, 0, 11776, 196608};
        menuColumns = new int[][]{{8, 9, 8}, {3, 3, 3}, {3, 4, 3}, {3, 3, 3}, {4, 4, 4}};
        tileFrames = new byte[]{9, 9, 10, 11};
        defaultNameIds = new int[]{1030, 1035, 1238};
        creditsTextId = -1;
        musicPlaying = false;
        areaMusic = new int[]{0, 3, 0, 2, 6, 6, 3, 3, 7, 9, 2, 4};
        musicStreams = new InputStream[11];
        slotTables = new short[5][][];
        slotIconFrames = new int[]{81, 84, 83, 80, 82};
        slotValues = new int[5][7];
        bounceOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        dropOffsets = new int[]{18, 15, -2, 0};
        bounceIndex = 0;
        firstFrame = true;
        titleDelay = 40;
        menuRowsY = new int[]{35, 88, 140};
        portraitImage = null;
        faceImage = null;
        iconImage = null;
    }

    /**
     * Any failure is swallowed. Sprites loaded before the failure are kept and the later ones stay
     * null.
     */
    private static void initLoading(int frame) {
        try {
            openResource("/1");
            bgSprite = loadSprite(0);
            bgSprite.setAnimation(frame, 0, -1, -1);
            bgSprite.update();
            headerSprite = loadSprite(1);
            headerSprite.setAnimation(0, 0, -1, -1);
            headerSprite.update();
            iconSprite = loadSprite(2);
            closeResource();
        } catch (Exception e) {
            // the loading screen is optional
        }
    }

    /**
     * previousState -1 marks that no state has been left yet. The loading graphics are set up
     * before the rest of the system starts.
     */
    GameCanvas() {
        started = false;
        random = new Random(System.currentTimeMillis());
        state = 0;
        previousState = -1;
        stateTicks = 0;
        initLoading(0);
        initSystem();
        Platform.init();
    }

    // confirm/back handling for the status menu (states 35 and 36) and state 14
    public static final void handleStatusKeys(int keyMask) {
        // Confirm in state 35 opens the table for the chosen entry, 72 + selection. Confirm in
        // state 36 starts slot editing with a closed popup, the first slot and the cursor at 0,0.
        if (isKeyDown(0x40000 | keyMask)) {
            if (state == 35) {
                menuTable = loadTable(72 + selection);
                subSelection = 0;
                state = 36;
                // Only entries 1 and 3 also reset the cursor and set flag bit 1 on entering state
                // 36.
                if (selection == 1 || selection == 3) {
                    resetCursor();
                    setFlags(1);
                    return;
                }
            } else if (state == 36) {
                popupType = 0;
                resetSlot();
                resetCursor();
                // Starts the scrolling description at its top position, matching the initial value
                // of scrollY.
                scrollY = 200;
                setFlags(1);
                return;
            }
        } else if (isKeyDown(131072)) {
            // Leaving to state 8 goes through setState, so area music restarts and menuReady is
            // cleared.
            if (state == 35) {
                menuLayout = emptyLayout;
                setState(8);
                return;
            }
            // Going back from 36 to 35 assigns state directly. This skips setState's side effects:
            // no tick reset, no previousState update, no sound stop and no key clearing.
            if (state == 36) {
                menuTable = null;
                state = 35;
                return;
            }
            if (state == 14) {
                menuTable = null;
                setState(8);
            }
        }
    }

    // wraps selection (or subSelection when useSub is set) through count entries
    public static final void moveSelection(int count, boolean vertical, boolean useSub) {
        int backward = 0;
        int moved = 0;
        // The backward test is nested inside the move test, so backward is only set when a key in
        // the wider move mask is also down.
        if (vertical) {
            if (isKeyDown(49412)) {
                moved = 1;
                if (isKeyDown(16388)) {
                    backward = 1;
                }
            }
        } else if (isKeyDown(12368)) {
            moved = 1;
            if (isKeyDown(4112)) {
                backward = 1;
            }
        }
        if (!useSub) {
            if (backward != 0) {
                // Wraps backwards through the count entries: with count 5 and selection 0 this
                // gives (-1 + 5) % 5 = 4. A count of zero throws an ArithmeticException from the
                // modulo, so callers must pass at least one entry.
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
     * Same wrapping as moveSelection, but on a caller-owned index that is returned instead of
     * stored. It returns the index unchanged while any popup is shown, so a popup blocks cursor
     * movement.
     */
    public static final int moveIndex(int count, boolean vertical, int index) {
        if (popupType != 0) {
            return index;
        }
        int backward = 0;
        int moved = 0;
        if (vertical) {
            if (isKeyDown(49412)) {
                moved = 1;
                if (isKeyDown(16388)) {
                    backward = 1;
                }
            }
        } else if (isKeyDown(12368)) {
            moved = 1;
            if (isKeyDown(4112)) {
                backward = 1;
            }
        }
        // Index 0 going backward with count 3 becomes (-1 + 3) % 3 = 2. Adding count first keeps
        // the Java remainder from going negative.
        if (backward != 0) {
            index--;
            index = (index + count) % count;
        } else if (moved != 0) {
            index++;
            index %= count;
        }
        return index;
    }

    /**
     * Every transition resets stateTicks, records the old state, stops sound and then runs the
     * per-state setup. Keys are cleared last, after the setup.
     */
    public static final void setState(int newState) {
        stateTicks = 0;
        previousState = state;
        state = newState;
        stopSound();
        if (newState == 2) {
            selection = 0;
            playMusic(0);
        } else if (newState == 8) {
            menuReady = false;
            // areaMusic has 12 entries, so currentArea must stay within 0..11 here.
            playMusic(areaMusic[currentArea]);
        } else if (newState == 31) {
            prepareEnding();
            playMusic(1);
        } else if (newState == 33) {
            creditsLine = 0;
            creditsTextId = 1039;
        } else if (newState == 35) {
            selection = 0;
            subSelection = 0;
            menuLayout = loadTable(71);
        }
        clearKeys();
    }

    /**
     * Sets state 30 directly, without setState, so previousState, stateTicks and sound are
     * untouched. pendingState keeps the state to enter after loading.
     */
    public static final void startLoading(int target) {
        state = 30;
        pendingState = target;
        loadTimer = 0L;
    }

    /**
     * Each step may throw, and the state only changes to 22 after all of them succeed.
     */
    private static void initGame() throws Exception {
        initData();
        texts = loadStrings(0);
        loadResources();
        initInventory();
        loadMapData();
        loadEventData();
        scripts = GameData.scriptTables;
        initActors();
        initHeroes();
        initEquipment();
        battleTurn = 0;
        currentTextId = 1042;
        initFlags();
        initSounds();
        setState(22);
    }

    public static final void drawStatusSelect() {
        drawMenuFrame();
        // Five entries 24 pixels apart, each with its own frame, 45 + selection.
        uiSprites[2].drawFrame(graphics, 45 + selection, 59 + selection * 24, 40, 0);
        moveSelection(5, false, false);
        handleStatusKeys(327712);
    }

    /**
     * Shows the stats of party[subSelection], so subSelection must stay below partySize.
     * moveSelection(partySize) below keeps it in that range.
     */
    public static final void drawHeroStatus() {
        if (menuTable != null) {
            setCell(menuTable, 1, 1, party[subSelection].hp);
            setCell(menuTable, 2, 1, party[subSelection].mp);
            setCell(menuTable, 1, 6, party[subSelection].maxHp);
            setCell(menuTable, 2, 6, party[subSelection].maxMp);
            setCell(menuTable, 3, 1, party[subSelection].attack);
            setCell(menuTable, 4, 1, party[subSelection].defense);
            setCell(menuTable, 5, 1, party[subSelection].speed);
            setCell(menuTable, 6, 1, party[subSelection].luck);
            setCell(menuTable, 7, 1, party[subSelection].level);
            setCell(menuTable, 8, 2, 2 + subSelection * 6);
            // Marks the shown member with 29 and the others with 13. Rows 10, 11, 13 and 14 are
            // hidden with -1 when the party is too small to fill them.
            setCell(menuTable, 9, 2, subSelection == 0 ? 29 : 13);
            setCell(menuTable, 15, 1, party[subSelection].exp);
            setCell(menuTable, 15, 6, party[subSelection].nextExp);
            if (partySize > 1) {
                setCell(menuTable, 10, 2, subSelection == 1 ? 29 : 13);
                setCell(menuTable, 10, 1, 2);
                setCell(menuTable, 13, 1, 2);
            } else {
                setCell(menuTable, 10, 1, -1);
                setCell(menuTable, 13, 1, -1);
            }
            if (partySize > 2) {
                setCell(menuTable, 11, 2, subSelection == 2 ? 29 : 13);
                setCell(menuTable, 11, 1, 2);
                setCell(menuTable, 14, 1, 2);
            } else {
                setCell(menuTable, 11, 1, -1);
                setCell(menuTable, 14, 1, -1);
            }
            drawLayout(graphics, menuTable);
            drawEquipIcons();
        }
        moveSelection(partySize, false, true);
    }

    public static final void drawOptionMenu() {
        if (menuTable != null) {
            drawLayout(graphics, menuTable);
        }
        moveSelection(2, true, true);
    }

    /**
     * Each party member uses a block of cells and texts. Member 2 uses cells 77 to 79 (71 + 6) and
     * text ids 1203 to 1206 (1195 + 8).
     */
    public static final void drawEquipMenu() {
        if (menuTable != null) {
            int rowOffset = 0;
            int textOffset = 0;
            if (subSelection != 0) {
                rowOffset = 3;
                textOffset = 4;
                if (subSelection == 2) {
                    rowOffset = 6;
                    textOffset = 8;
                }
            }
            // The selected member gets value 16 and the others 62. Members beyond partySize have
            // their cells set to -1 instead.
            setCell(menuTable, 2, 2, subSelection == 0 ? 16 : 62);
            if (partySize > 1) {
                setCell(menuTable, 3, 2, subSelection == 1 ? 16 : 62);
            } else {
                setCell(menuTable, 3, 1, -1);
                setCell(menuTable, 6, 1, -1);
            }
            if (partySize > 2) {
                setCell(menuTable, 4, 2, subSelection == 2 ? 16 : 62);
            } else {
                setCell(menuTable, 4, 1, -1);
                setCell(menuTable, 7, 1, -1);
            }
            setCell(menuTable, 8, 2, 71 + rowOffset);
            setCell(menuTable, 9, 2, 72 + rowOffset);
            setCell(menuTable, 10, 2, 73 + rowOffset);
            setCell(menuTable, 12, 1, 1195 + textOffset);
            setCell(menuTable, 13, 1, 1196 + textOffset);
            setCell(menuTable, 14, 1, 1197 + textOffset);
            setCell(menuTable, 15, 1, 1198 + textOffset);
            drawLayout(graphics, menuTable);
        }
        moveSelection(partySize, true, true);
    }

    public static final void drawVolumeMenu() {
        if (menuTable != null) {
            setCell(menuTable, 4, 1, volume);
            drawLayout(graphics, menuTable);
        }
    }

    public static final void drawSaveMenu() {
        if (menuTable != null) {
            // Copies column 3 of the row for the highlighted slot, subSelection + 1, into the info
            // cell.
            setCell(menuTable, 6, 4, menuTable[subSelection + 1][3]);
            drawLayout(graphics, menuTable);
        }
        // While the saved message is shown, the timer counts down one per frame and input is
        // ignored, because the method returns before moveSelection.
        if (savedMessageTimer > 0) {
            savedMessageTimer--;
            fillBox(0, 140, 240, 40, true);
            drawText(graphics, "\u4fdd\u5b58\u6210\u529f!", 120, 160 - (lineHeight >> 1), 3, 0, 0);
            return;
        }
        moveSelection(5, true, true);
        drawSaveInfo();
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

    public static final void clearSlotMarks() {
        for (int hero = 0; hero < 3; hero++) {
            for (int slot = 0; slot < 5; slot++) {
                slotMarks[hero][slot] = 0;
            }
        }
    }

    // adds the item to the first free entry unless it is already listed
    public static final void addSlotItem(int hero, int slot, int item) {
        for (int index = 0; index < 10; index++) {
            if (slotItems[hero][slot][index] == item) {
                return;
            }
            if (slotItems[hero][slot][index] == 0) {
                // Stored as a byte, so ids above 127 become negative here. Readers mask with 0xff
                // to get the id back.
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

    /**
     * True when any bit of the mask is set, not only when all of them are.
     */
    public static final boolean hasFlags(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * The column wraps within the row width. With 4 columns, column 5 in row 1 gives 5 % 4 + 1 * 4
     * = 5.
     */
    public static final int getCursorIndex(int columns) {
        return cursorColumn % columns + cursorRow * columns;
    }

    public static final void drawEquipIcons() {
        for (int slot = 0; slot < 5; slot++) {
            int item;
            // The equipment byte is masked to 0..255, and 0 marks an empty slot.
            if ((item = party[subSelection].equipment[slot] & 0xff) != 0) {
                uiSprites[2].drawFrame(graphics, getItemInfo(item)[2], slotPositions[slot][0] + 3, slotPositions[slot][1] + 3, 0);
            }
        }
    }

    public static final void drawSlotItems() {
        graphics.setColor(8931352);
        graphics.fillRect(60, 199, 118, 36);
        uiSprites[2].drawFrameTransformed(graphics, 9, 80, 198, 0, 0, 0);
        int item;
        // Stops at the first zero entry, which works because addSlotItem never leaves gaps.
        for (int index = 0; index < 10 && (item = slotItems[subSelection][slotIndex][index] & 0xff) != 0; index++) {
            uiSprites[2].drawFrame(graphics, getItemInfo(item)[2], 82 + index * 20, 200, 0);
        }
        uiSprites[2].drawFrame(graphics, slotIconFrames[slotIndex], 62, 202, 20);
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
        int left = 0;
        int top = 0;
        graphics.setColor(0);
        graphics.fillRect(96, 136, 48, 48);
        graphics.setColor(11577496);
        graphics.drawRect(95, 135, 49, 49);
        drawText(graphics, getText(textId), 96 + fontSize, 160 - fontSize - 4, 0, 0, 0);
        drawText(graphics, getText(1025), 96 + fontSize, 160 + fontSize / 2, 0, 0, 0);
        // The cursor has two rows 22 pixels apart, starting at y 142.
        uiSprites[2].drawFrame(graphics, 85, 136, 142 + choiceIndex * 22, 1);
    }

    public static final void drawPartyChoice() {
        int left = 0;
        int top = 0;
        graphics.setColor(0);
        graphics.fillRect(96, 136, 48, 48);
        graphics.setColor(11577496);
        graphics.drawRect(95, 135, 49, 49);
        for (int member = 0; member < partySize; member++) {
            drawText(graphics, getText(memberNameIds[member]), 96 + fontSize * 2, 160 - fontSize - 7 + member * 14, 17, 0, 0);
        }
        // The cursor has one row per party member, 14 pixels apart, matching the name rows above.
        uiSprites[2].drawFrame(graphics, 85, 136, 142 + choiceIndex * 14, 1);
    }

    /**
     * The outer mask includes 131072. With that key down all flags are cleared, not only bit 1.
     * Otherwise flag bit 1 is replaced by bit 2 and the cursor returns to 0,0.
     */
    public static final void handleConfirmKeys() {
        if (isKeyDown(196640)) {
            if (isKeyDown(131072)) {
                flags = 0;
                return;
            }
            resetCursor();
            replaceFlags(1, 2);
        }
    }

    // scrolls long texts upwards inside the bottom box
    public static final void drawScrollingText(int textId) {
        // Draws only inside the 128x32 box starting at y 198. The clip is reset to the full
        // 240x320 screen before returning.
        graphics.setClip(56, 198, 128, 32);
        drawTextClipped(graphics, getText(textId), 120, scrollY, 17, 0, 0, 120 - fontSize, 0, 255);
        // Scrolls only when textLines >> 1 is above 2, that is for 6 or more lines, and moves one
        // pixel every second tick. With textLines 8 the limit is 200 - 4 * 15 = 140. Once scrollY
        // passes below that, it jumps to 232, just under the box, and the text scrolls in again.
        if (textLines >> 1 > 2 && stateTicks % 2 == 0) {
            scrollY--;
            if (scrollY < 200 - (textLines >> 1) * 15) {
                scrollY = 232;
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    public static final void drawMarker(int x, int y) {
        uiSprites[2].drawFrame(graphics, 54, x, y, 0);
    }

    public static final void drawPopup() {
        // Type 0 means no popup, so entry 0 of popupTextIds is never read. Other types must be 1
        // to 3.
        if (popupType == 0) {
            return;
        }
        fillBox(0, 140, 240, 40, true);
        drawText(graphics, getText(popupTextIds[popupType]), 120, 154, 3, 0, 0);
    }
}
