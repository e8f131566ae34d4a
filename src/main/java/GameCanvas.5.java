import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable {
    public static int bgIndex;
    public static boolean paused;
    public static boolean dirty;
    public static byte[][][] itemGrid = new byte[3][5][10];
    public static byte[][] slotFlags = new byte[3][5];
    public static final int[] itemIds = new int[]{1030, 1035, 1238};
    public static Graphics graphics;
    public static long elapsed;
    public static int cursorTimer = 200;
    public static final int[] labelIds = new int[]{1249, 1252, 1251, 1248, 1250};
    public static final int[] delays = new int[]{30, 50, 100, 30, 50, 100, 200, 9999, 9999, 9999};
    public static final int[] spriteIds = new int[]{1220, 1221, 1222, 1223};
    public static short[][] currentTable;
    public static byte hintType;
    public static int level;
    public static int charIndex;
    public static int cursor2;
    public static boolean inputLocked;
    public static String[] labels;
    public static String[] labelsAlt;
    public static final int[] argCounts = new int[]{2, 1, 3, 4, 4, 4, 4, 7, 6, 6, 7, 5};
    public static int[] counters = new int[40];
    public static int counter;
    public static String currentMessage;
    public static int layerCount = 2;
    public static short[] entryFlags;
    public static int[][] scriptOffsets;
    public static boolean busy;
    public static boolean confirmed;
    public static int cellX;
    private static String[] resourceNames = new String[]{"/5", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/6", "/7"};
    public static int currentLevel = 1;
    public static Actor player;
    private static byte[] mapData;
    public static Actor[] actorPool;
    public static int coins;
    public static int freeCount;
    public static byte[] actorFlags;
    public static int defense;
    public static int mapHeight;
    public static int altMapWidth;
    public static int altMapHeight;
    public static int altMapPixelWidth;
    public static int altMapPixelHeight;
    private static int mapPixelWidth;
    private static int mapHeight2;
    public static int cameraX;
    public static int cameraOffset;
    public static int cameraY;
    public static boolean hasSave;
    public static byte[][] mapLayers;
    private static byte[][] altMapLayers;
    private static byte[] currentMapLayer;
    static int[] layerOffsets;
    static int resetFlag;
    public static int dialogIndex;
    public static int itemCount;
    public static int minY;
    public static int fadeAlpha;
    public static int cameraX2;
    public static int cameraY2;
    public static int spawnX;
    public static int bossHp;
    public static int nextWave;
    public static int spawnTimer;
    public static int bulletCount;
    public static int bulletTimer;
    public static int clampMinX;
    public static int bonusScore;
    public static int bonusPoints;
    public static int bonusCount;
    public static int followDelay;
    public static int lastPlayerX;
    public static int lastPlayerY;
    public static Actor focusActor;
    public static Actor focusEntity;
    public static boolean cameraLocked;
    public static boolean cameraSnap;
    public static boolean cameraHold;
    public static int[] damageQueue = new int[4];
    static int cameraShift;
    static boolean queueActive;
    private static Image backBuffer;
    private static Graphics backGraphics;
    public static boolean fullRedraw;
    private static int drawTileX1;
    private static int drawTileY1;
    private static int drawTileX2;
    private static int drawTileY2;
    public static int cacheFirst = -1;
    public static int cacheLast = -1;
    public static int cacheOld = -1;
    public static int cacheBoundary = -1;
    public static int cacheOffset;
    public static Sprite[] leftSprites = new Sprite[2];
    public static Sprite[] rightSprites = new Sprite[2];
    public static int animFrame = 0;
    private static int[] levelLoadFlags;
    public static Sprite[] sprites;
    public static Sprite[] battleSprites;
    public static boolean gameStarted;
    public static int[] entityTypeFlags;

    /**
     * Ids of 0 or below are ignored. Always returns null. -33 clears bit 32.
     */
    public static final Actor unmarkEntity(int entityId) {
        if (entityId > 0) {
            int index;
            if ((index = indexOfTrack(entityId)) >= 0) {
                if (entryFlags[index] < 0) {
                    startTrack(index);
                }
            } else {
                Actor actor = findActor(entityId);
                Actor found = actor;
                actor.flags &= -33;
            }
        }
        return null;
    }

    /**
     * data[6] names the linked target and data[7] indexes entityTypeFlags. State 2 removes both
     * actors. Any other state sets bit 128 on the target (state 0) or clears it, then copies the
     * target's flags onto this actor.
     */
    public static final void updateLinkedEntities() {
        int count = 0;
        for (int i = 0; i < coins; i++) {
            Actor actor;
            short typeId;
            if ((actor = actorPool[i]) != null && actor.type == 4 && (typeId = actor.data[7]) != -1) {
                if (entityTypeFlags[typeId] == 2) {
                    if (findActor(actor.data[6]) != null) {
                        removeActor(findActor(actor.data[6]));
                    }
                    removeActor(actor);
                } else if (entityTypeFlags[typeId] == 0) {
                    Actor target = findActor(actor.data[6]);
                    Actor source = target;
                    target.flags |= 128;
                    actor.flags = source.flags;
                } else {
                    Actor target = findActor(actor.data[6]);
                    Actor source = target;
                    target.flags &= -129;
                    actor.flags = source.flags;
                }
            }
        }
    }

    public static final void clearMarkedEntities() {
        int count = 0;
        for (int i = 0; i < coins; i++) {
            Actor actor;
            if ((actor = actorPool[i]) != null && actor.type == 5) {
                actor.flags &= -129;
            }
        }
    }

    /**
     * Each record yields one actor. The first type-0 actor whose values[5] is 5 or less becomes
     * the player, and later ones are dropped. A record longer than 20 values overflows values. A
     * count byte of 0 or below gives an actor with no values.
     */
    private static void loadEntities(boolean keepFlags) {
        short[] values = new short[20];
        int offset = 0;
        int actorIndex = 0;
        Actor.resetStatics();
        if (!keepFlags) {
            for (int j = 0; j < 200; j++) {
                actorFlags[j] = 0;
            }
        }
        // Each record is a count followed by that many little-endian shorts.
        while (offset < mapData.length) {
            byte count = mapData[offset++];
            for (int j = 0; j < count; j++) {
                // The low byte is masked and the high byte is sign-extended, so 0x34, 0x12 gives
                // 0x1234.
                values[j] = (short) ((mapData[offset++] & 0xFF) + (mapData[offset++] << 8));
            }
            Actor actor;
            if ((actor = new Actor(values, count)).type != 0) {
                actor.tileCount = actorIndex++;
            }
            if (actor.type == 0 && values[5] <= 5) {
                if (player == null) {
                    player = actor;
                }
            } else {
                addActor(actor);
                // For a type-0 actor, this takes the index of the previous non-zero actor, or -1
                // if there is none.
                actorPool[coins - 1].tileCount = actorIndex - 1;
            }
        }
    }

    /**
     * Also restores the tiles changed since loading.
     */
    public static final void resetEntities() {
        for (int i = 0; i < coins; i++) {
            if (actorPool[i] != null) {
                actorPool[i].releaseBuffers();
                actorPool[i] = null;
            }
        }
        coins = 0;
        freeCount = 0;
        player = null;
        focusEntity = null;
        undoLayerEdits();
    }

    /**
     * The camera bounds rely on mapPixelWidth and mapHeight2 already being set by loadLevelLayers.
     * A 1600-pixel-wide map allows a camera x from 0 to 1360.
     */
    private static void loadLevel(int levelIndex) throws Exception {
        loadResource(resourceNames[levelIndex]);
        byte[] mapBytes = readChunkBytes(0);
        byte[] scriptBytes = readChunkBytes(10);
        closeResource();
        mapData = mapBytes;
        loadScripts(scriptBytes);
        if (!gameStarted) {
            dialogIndex = 0;
            itemCount = mapPixelWidth - 240;
            minY = 0;
            fadeAlpha = mapHeight2 - 320;
        }
    }

    /**
     * The width and height are read as unsigned shorts from the chunk after the data. The main map
     * width is kept in defense.
     */
    private static byte[] loadLayerPair(int chunk, boolean alt) throws Exception {
        byte[] bytes = readChunkBytes(chunk);
        seekChunk(chunk + 1);
        if (!alt) {
            defense = readUnsignedShort();
            mapHeight = readUnsignedShort();
        } else {
            altMapWidth = readUnsignedShort();
            altMapHeight = readUnsignedShort();
        }
        return bytes;
    }

    private static byte[] loadBytes(int chunk) throws Exception {
        byte[] bytes;
        return bytes = readChunkBytes(chunk);
    }

    /**
     * Chunks 1, 4 and 7 hold layers 0, 1 and 4, each followed by its width and height. Chunks 3
     * and 6 hold the flip bits. Only levels 0, 5 and 9 load the alternate map, from chunk 11 on.
     */
    private static void loadLevelLayers(int level) throws Exception {
        if (mapLayers == null) {
            mapLayers = new byte[5][];
        }
        if (altMapLayers == null) {
            altMapLayers = new byte[5][];
        }
        loadResource(resourceNames[level]);
        mapLayers[0] = loadLayerPair(1, false);
        mapLayers[2] = loadBytes(3);
        mapLayers[1] = loadLayerPair(4, false);
        mapLayers[3] = loadBytes(6);
        mapLayers[4] = loadLayerPair(7, false);
        currentMapLayer = mapLayers[4];
        mapPixelWidth = defense * 16;
        mapHeight2 = mapHeight * 16;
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
        // A -1 in layer 4 is stored as 0.
        for (int i = 0; i < mapLayers[4].length; i++) {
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
        resetFlag = -1;
    }

    /**
     * The alternate map sits to the right of the main one in world space. cameraX and cameraOffset
     * must take the main map's size before the swap. Horizontal camera bounds become cameraX to
     * cameraX + width - 240.
     */
    public static final void swapLayers() {
        hasSave = !hasSave;
        if (hasSave) {
            cameraX = mapPixelWidth;
            cameraOffset = defense;
        } else {
            cameraX = 0;
            cameraOffset = 0;
        }
        byte[][] layers = mapLayers;
        mapLayers = altMapLayers;
        altMapLayers = layers;
        currentMapLayer = mapLayers[4];
        int pixelWidth = mapPixelWidth;
        mapPixelWidth = altMapPixelWidth;
        altMapPixelWidth = pixelWidth;
        int pixelHeight = mapHeight2;
        mapHeight2 = altMapPixelHeight;
        altMapPixelHeight = pixelHeight;
        int width = defense;
        defense = altMapWidth;
        altMapWidth = width;
        int height = mapHeight;
        mapHeight = altMapHeight;
        altMapHeight = height;
        Sprite[] leftTemp = leftSprites;
        leftSprites = rightSprites;
        rightSprites = leftTemp;
        dialogIndex = cameraX;
        itemCount = dialogIndex + mapPixelWidth - 240;
        minY = 0;
        fadeAlpha = minY + mapHeight2 - 320;
        updateCamera(2);
        fullRedraw = true;
    }

    private static void clearLayers() {
        mapLayers = (byte[][]) null;
        altMapLayers = (byte[][]) null;
        currentMapLayer = null;
    }

    /**
     * World coordinates carry 8 fraction bits, so 0x1800 is pixel 24, which is tile column 1 when
     * cameraX is 0.
     */
    public static final byte getTileAt(int worldX, int worldY) {
        return getTileType(tileIndexAt(worldX >> 8, worldY >> 8));
    }

    /**
     * Type 7 copies the type of the tile above, through any chain of 7s. A 30 inherited that way
     * becomes 0. Out-of-range indexes read as 30.
     */
    public static final byte getTileType(int tile) {
        byte type;
        // Type 7 takes the type of the tile one row above.
        if ((type = getLayerValue(tile)) == 7) {
            if ((type = getTileType(tile - defense)) == 30) {
                type = 0;
            }
        } else if (type == -1) {
            type = 0;
        } else if (type == -2) {
            type = 30;
        }
        return type;
    }

    /**
     * Anything left of column 0, past the right edge or above row 0 reads as 1. An index outside
     * the layer reads as 30.
     */
    public static final int getMapValue(int tileX, int tileY) {
        if (tileX >= 0 && tileX < defense + cameraOffset && tileY < mapHeight) {
            if (tileY < 0) {
                return 1;
            }
            try {
                return currentMapLayer[tileX - cameraOffset + tileY * defense];
            } catch (Exception ex) {
                return 30;
            }
        }
        return 1;
    }

    public static final byte getLayerValue(int index) {
        if (index >= 0 && index < currentMapLayer.length) {
            return currentMapLayer[index];
        }
        return 30;
    }

    /**
     * Returns -1 outside the current map. getTileType then turns that into 30.
     */
    public static final int tileIndexAt(int worldX, int worldY) {
        int dx = worldX - cameraX;
        int dy = worldY - cameraY;
        if (dx >= 0 && dy >= 0) {
            int col = dx / 16;
            int row = dy / 16;
            if (col < defense && row < mapHeight) {
                return row * defense + col;
            }
        }
        return -1;
    }

    /**
     * Edits are stored as pairs and popped from the top: the index at the higher slot, the old
     * value below it. Slot 0 is never read, and a resetFlag of -1 or 0 means nothing is pending.
     */
    static final void undoLayerEdits() {
        while (resetFlag > 0) {
            int index = layerOffsets[resetFlag--];
            currentMapLayer[index] = (byte) layerOffsets[resetFlag--];
        }
    }

    /**
     * The sign picks queueActive, and the magnitude is the shake length in calls.
     */
    static final void setShake(int amount) {
        if (amount > 0) {
            cameraShift = amount;
            queueActive = true;
        } else {
            cameraShift = -amount;
            queueActive = false;
        }
    }

    /**
     * A cacheLast of -1 makes drawTileRange use map rows without banding.
     */
    private static void resetCamera() {
        cameraX2 = 0;
        cameraY2 = 0;
        spawnX = 0;
        bossHp = 0;
        nextWave = 0;
        spawnTimer = 0;
        cameraLocked = false;
        cacheLast = -1;
        followDelay = 0;
        updateCamera(2);
    }

    /**
     * Moves the camera toward a target that centres the focus actor on the 240x320 screen. Bit 2
     * of flags snaps straight to the target and clears the extra limits.
     */
    public static final void updateCamera(int flags) {
        if ((flags & 2) != 0) {
            player.updateHitboxes();
            focusActor = player;
            focusEntity = null;
            bulletTimer = 0;
            bulletCount = 0;
        }
        if (!cameraLocked) {
            int handledX = 0;
            int handledY = 0;
            int unusedX = 0;
            int unusedY = 0;
            if (focusEntity != null && focusEntity.probeRight != null) {
                // In mode 0 the camera keeps a fixed offset given by probeRight. In mode 2 an
                // offset of 1 freezes that axis, and a larger offset is used as it stands.
                switch (focusEntity.spare) {
                    case 0:
                        spawnX = focusActor.posX - (focusEntity.probeRight[2] - focusEntity.posX);
                        bossHp = focusActor.posY - (focusEntity.probeRight[3] - focusEntity.posY);
                        handledX = 1;
                        handledY = 1;
                        break;
                    case 2:
                        int dxCam = focusEntity.probeRight[2] - focusEntity.posX;
                        int dyCam = focusEntity.probeRight[3] - focusEntity.posY;
                        if (dxCam == 1) {
                            handledX = 1;
                        } else if (dxCam > 1) {
                            spawnX = focusActor.posX - dxCam;
                            handledX = 1;
                        }
                        if (dyCam == 1) {
                            handledY = 1;
                            break;
                        } else if (dyCam > 1) {
                            bossHp = focusActor.posY - dyCam;
                            handledY = 1;
                            break;
                        } else {
                            break;
                        }
                }
            }
            // bulletCount and bulletTimer are one-shot target overrides. Each is cleared once it
            // has been used.
            if (bulletCount != 0) {
                spawnX = bulletCount;
                bulletCount = 0;
            } else if (handledX == 0) {
                spawnX = focusActor.posX - 120;
            }
            if (bulletTimer != 0) {
                bossHp = bulletTimer;
                bulletTimer = 0;
            } else if (handledY == 0) {
                bossHp = focusActor.posY - 160;
            }
            if (focusEntity != null && focusEntity.hitbox != null && focusEntity.spare == 1) {
                int left = focusEntity.hitbox[0];
                int top = focusEntity.hitbox[1];
                int right = focusEntity.hitbox[2];
                int bottom = focusEntity.hitbox[3];
                if (spawnX < left) {
                    spawnX = left;
                } else if (spawnX + 240 > right) {
                    spawnX = right - 240;
                }
                if (bossHp < top) {
                    bossHp = top;
                } else if (bossHp + 320 > bottom) {
                    bossHp = bottom - 320;
                }
            }
            if (cameraSnap && lastPlayerX != focusActor.subX && focusActor.subX < cameraX2 && focusActor.subX > cameraX2 + 240) {
                cameraSnap = false;
            }
            // The speed cap drops to 14 when the focus did not move since the last call, then
            // climbs by one per call up to 28. Snap or hold pins it at 28.
            if (!cameraSnap && !cameraHold) {
                if (lastPlayerX == focusActor.subX && lastPlayerY == focusActor.subY) {
                    followDelay = 14;
                } else if (followDelay < 28) {
                    ++followDelay;
                }
            } else {
                followDelay = 28;
            }
            lastPlayerX = focusActor.subX;
            lastPlayerY = focusActor.subY;
            if ((flags & 2) != 0) {
                cameraX2 = spawnX;
                cameraY2 = bossHp;
                nextWave = 0;
                spawnTimer = 0;
                clampMinX = 0;
                bonusPoints = 0;
                bonusScore = 0;
                bonusCount = 0;
            } else {
                nextWave = clampSpeed(spawnX - cameraX2, followDelay);
                spawnTimer = clampSpeed(bossHp - cameraY2, followDelay);
                cameraX2 += nextWave;
                cameraY2 += spawnTimer;
            }
        }
        if (Actor.debugEnabled && Actor.autoPlay) {
            cameraX2 = focusActor.posX - 120;
            cameraY2 = focusActor.posY - 160;
        }
        // Map bounds apply first. A positive clampMinX, bonusScore, bonusPoints or bonusCount then
        // narrows them further, and 0 means no extra limit.
        cameraX2 = clampValue(cameraX2, dialogIndex, itemCount);
        cameraY2 = clampValue(cameraY2, minY, fadeAlpha);
        if (clampMinX > 0 && cameraX2 < clampMinX) {
            cameraX2 = clampMinX;
        } else if (bonusScore > 0 && cameraX2 > bonusScore - 240) {
            cameraX2 = bonusScore - 240;
        }
        if (bonusPoints > 0 && cameraY2 < bonusPoints) {
            cameraY2 = bonusPoints;
        } else if (bonusCount > 0 && cameraY2 > bonusCount - 320) {
            cameraY2 = bonusCount - 320;
        }
        // The shake offset flips sign on each call while it counts down by one, so an amount of 4
        // gives +4, -3, +2, -1.
        if (cameraShift > 0) {
            int shakeOffset = cameraShift;
            if ((cameraShift & 1) != 0) {
                shakeOffset = -shakeOffset;
            }
            if (queueActive) {
                cameraY2 += shakeOffset;
            } else {
                cameraY2 += shakeOffset;
            }
            --cameraShift;
        }
        // The visible world rectangle as left, top, right, bottom.
        damageQueue[0] = cameraX2;
        damageQueue[1] = cameraY2;
        damageQueue[2] = cameraX2 + 240;
        damageQueue[3] = cameraY2 + 320;
    }

    /**
     * Covers half the remaining distance, capped at the limit. Delta 100 with limit 14 gives 14,
     * and delta 10 gives 5. Because of truncation, a delta of 1 or -1 gives 0.
     */
    private static int clampSpeed(int delta, int limit) {
        int step;
        if ((step = delta / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    /**
     * 256x336 is 16x21 tiles, one tile wider and taller than the 240x320 view, so partly visible
     * edge tiles fit.
     */
    private static void createBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(256, 336);
        }
        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
        fullRedraw = true;
    }

    /**
     * Redraws only what the camera newly exposes, then blits the visible 240x320 window out of the
     * back buffer.
     */
    private static void updateTileWindow(int camX, int camY) {
        // Integer division rounds toward zero, so a negative camY is lowered by one tile to get
        // the row above. For example, -5 / 16 is 0, but -21 / 16 is -1. The shift is undone below.
        if (camY < 0) {
            camY -= 16;
        }
        int colLo;
        int drawColLo = colLo = camX / 16;
        int colHi;
        int drawColHi = colHi = (camX + 240 - 1) / 16;
        int rowLo = camY / 16;
        int rowHi = (camY + 320 - 1) / 16;
        if (camY < 0) {
            camY += 16;
        }
        if (colLo < 0) {
            drawColLo = colLo = 0;
        } else if (colLo > defense - 1) {
            colLo = defense - 1;
        }
        if (rowLo < 0) {
            rowLo = 0;
        } else if (rowLo > mapHeight - 1) {
            rowLo = mapHeight - 1;
        }
        // Only the newly exposed columns and rows are drawn into the back buffer.
        if (!fullRedraw && (colLo != drawTileX1 || colHi != drawTileX2)) {
            // If the new column range overlaps the old one, only the strip on the exposed side is
            // drawn. Moving from columns 0..14 to 1..15 draws column 15 alone. With no overlap,
            // everything is redrawn.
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
        // Row strips use the column range narrowed above, so a corner drawn by the column strip is
        // not drawn twice.
        if (!fullRedraw && (rowLo != drawTileY1 || rowHi != drawTileY2)) {
            if (rowHi >= drawTileY1 && rowLo <= drawTileY2) {
                if (rowLo < drawTileY1) {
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
        drawWrapped(camX, camY);
    }

    /**
     * Draws map cells into the wrapping back buffer. Column c lands at buffer x (c % 16) * 16 and
     * row r at y (r % 21) * 16, so column 17 shares buffer x 16 with column 1.
     */
    private static void drawTileRange(int colFrom, int rowFrom, int colTo, int rowTo) {
        for (int row = rowFrom; row <= rowTo; ++row) {
            // The back buffer wraps every 21 rows and 16 columns.
            int wrapRow = row % 21;
            int bandRow;
            // A negative cacheLast means map rows are used as they are. Otherwise rows are
            // remapped into 20-row bands counted up from the bottom of the map. For example, with
            // mapHeight 60 and cacheLast 0, row 5 reads map row 45.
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
                // A band index below zero is wrapped back into 0..19.
                if (bandRow < 0 && (bandRow %= 20) < 0) {
                    bandRow += 20;
                }
            }
            for (int col = colFrom; col <= colTo; ++col) {
                int colInTile;
                int drawX = (colInTile = col % 16) * 16;
                int drawY = wrapRow * 16;
                int index = col + bandRow * defense;
                drawTileCell(backGraphics, drawX, drawY, index, mapLayers[1], mapLayers[3], leftSprites[1].images[leftSprites[1].currentPalette][0]);
                drawTileCell(backGraphics, drawX, drawY, index, mapLayers[0], mapLayers[2], leftSprites[0].images[leftSprites[0].currentPalette][0]);
            }
        }
    }

    /**
     * Splits the view into up to four blits where it crosses the wrap edges of the 256x336 buffer.
     * With camX 100, srcRight is 340 % 256 = 84, so a 156-pixel strip from x 100 is drawn first
     * and an 84-pixel strip from x 0 after it.
     */
    private static void drawWrapped(int camX, int camY) {
        if (camY < 0) {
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
        setScreenClip(destX, destY, width, height);
        graphics.drawImage(backBuffer, destX - srcX, destY - srcY, 0);
    }

    public static final void drawTileCell(Graphics graphics, int destX, int destY, int index, byte[] tileIds, byte[] tileFlags, Image image) {
        if (index < 0 || index >= tileIds.length) {
            System.out.println(new StringBuffer().append("invalid bottom map index : ").append(index).toString());
        }
        if ((tileIds[index] & 255) != 255) {
            int transform = 0;
            int tile = tileIds[index] & 255;
            int flagByte;
            int bits;
            // Two flag bits per tile select the mirroring.
            if ((bits = (flagByte = tileFlags[index >> 2] & 255) >> (3 - (index & 3) << 1) & 3) != 0) {
                if ((bits & 1) != 0) {
                    transform = 2;
                }
                if ((bits & 2) != 0) {
                    transform |= 1;
                }
            }
            // The tile sheet is read in 16x16 cells, row by row. With a sheet 128 wide, tile 10 is
            // at x 32, y 16. Anchor 20 is TOP|LEFT.
            graphics.drawRegion(image, tile * 16 % image.getWidth(), tile * 16 / image.getWidth() * 16, 16, 16, transform, destX, destY, 20);
        }
    }

    public static final void drawSpriteCell(Graphics graphics, int layer, int cell, int screenX, int screenY) {
        int tile = mapLayers[layer][cell] & 255;
        Image image = leftSprites[layer].images[leftSprites[layer].currentPalette][0];
        // Unlike drawTileCell, every id from 240 to 255 counts as empty here, not only 255.
        if ((tile & 240) != 240) {
            int transform = 0;
            int x = screenX;
            int y = screenY;
            // Layer n takes its flip bits from layer n + 2, packed the same way as in
            // drawTileCell.
            byte flags = mapLayers[layer + 2][cell >> 2];
            int mask = 1 << 7 - ((cell & 3) << 1);
            if ((flags & mask) != 0) {
                transform = 1;
            }
            if ((flags & mask >> 1) != 0) {
                transform |= 2;
            }
            graphics.drawRegion(image, tile * 16 % image.getWidth(), tile * 16 / image.getWidth() * 16, 16, 16, transform, x - cameraX2, y - cameraY2, 20);
        }
    }

    /**
     * Set 0 opens "/19" and loads one sprite. Later sets read from the same open resource. Sets 5
     * to 8 build images for the palette chosen by the level, then drop the source data.
     */
    private static void loadSpriteSet(int set) throws Exception {
        if (currentLevel == 6) {
            animFrame = 1;
        } else if (currentLevel == 7) {
            animFrame = 2;
        } else if (currentLevel == 3 && entityTypeFlags[33] == 2) {
            animFrame = 1;
        }
        int frame = animFrame;
        if (set == 0) {
            loadResource("/19");
            leftSprites[1] = loadSprite(keyMap[currentLevel * 4 + 1]);
        } else if (set == 1) {
            leftSprites[0] = loadSprite(keyMap[currentLevel * 4 + 0]);
            fullRedraw = true;
        }
        if (set == 3) {
            rightSprites[1] = loadSprite(keyMap[currentLevel * 4 + 3]);
        } else if (set == 4) {
            rightSprites[0] = loadSprite(keyMap[currentLevel * 4 + 2]);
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

    /**
     * Swaps the sets back first if the alternate map is active, so both arrays are cleared in
     * their normal roles.
     */
    private static void releaseSprites() {
        if (hasSave) {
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
        hasSave = false;
        System.gc();
    }

    /**
     * Uses the same record format as loadEntities. Marks which of the 13 entries
     * Actor.directionTable maps each record's first value to.
     */
    private static void scanUsedFlags() {
        int unused = 0;
        for (int i = 0; i < 13; ++i) {
            levelLoadFlags[i] = 0;
        }
        short[] values = new short[20];
        int offset = 0;
        while (offset < mapData.length) {
            byte count = mapData[offset++];
            for (int j = 0; j < count; ++j) {
                values[j] = (short) ((mapData[offset++] & 0xFF) + (mapData[offset++] << 8));
            }
            if (values[0] < Actor.directionTable.length && Actor.directionTable[values[0]] != -1) {
                levelLoadFlags[Actor.directionTable[values[0]]] = 1;
            }
        }
    }

    private static Sprite loadSprite(int id) throws Exception {
        if (id == -1) {
            return null;
        }
        Sprite sprite = new Sprite();
        sprite.load(readChunkBytes(id), 0);
        new StringBuffer().append("after LoadSprite(").append(id).append(")").toString();
        return sprite;
    }

    /**
     * Valid indexes are 0 to 12. Any other index is logged and gives null.
     */
    public static final Sprite getSprite(int index) {
        if (index < 13 && index >= 0) {
            return sprites[index];
        }
        System.out.println(new StringBuffer().append("ERROR : sprite index [").append(index).append("] is out of range").toString());
        return null;
    }

    /**
     * Sprites 2, 3 and 4 are kept.
     */
    public static final void releaseOptionalSprites() {
        for (int i = 0; i < 13; ++i) {
            if (sprites[i] != null && i != 2 && i != 3 && i != 4) {
                sprites[i] = null;
            }
        }
    }

    /**
     * Tile sprites 0, 1, 3 and 8 are kept.
     */
    public static final void releaseOptionalTileSprites() {
        for (int i = 0; i < 26; ++i) {
            if (battleSprites[i] != null && i != 0 && i != 1 && i != 3 && i != 8) {
                battleSprites[i] = null;
            }
        }
    }

    protected final void hideNotify() {
        resumeGame();
    }
}
