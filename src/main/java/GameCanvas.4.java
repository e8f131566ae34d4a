import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable {
    public static int swipeDirection;
    public static boolean setLeft;
    public static Graphics graphics;
    public static long startTime;
    public static boolean running;
    private static int currentTrack = -1;
    public static long lastTime;
    public static short[][] tileData;
    public static byte gameMode;
    public static int screenState;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int frameCounter;
    public static final int[][] menuPoints = {{73, 96}, {96, 115}, {93, 145}, {55, 145}, {49, 115}};
    public static int selectedPoint;
    public static boolean menuOpen;
    public static byte[][][] slotItems = new byte[3][5][10];
    public static byte[][] slotCounts = new byte[3][5];
    public static final int[] startItemIds = {1030, 1035, 1238};
    public static int capacity = 200;
    public static final int[] labelIds = {1249, 1252, 1251, 1248, 1250};
    public static final int[] costs = {30, 50, 100, 30, 50, 100, 200, 9999, 9999, 9999};
    public static final int[] titleIds = {-1, 1258, 1259, 1261};
    public static int loadCount;
    public static final int[] optionIds = {1220, 1221, 1222, 1223};
    public static String[] labels;
    public static String[] labelsAlt;
    public static final int[] itemTypes = {2, 1, 3, 4, 4, 4, 4, 7, 6, 6, 7, 5};
    public static int counter;
    public static short barWidth;
    public static short barHeight;
    public static byte[][][] scripts;
    public static short[] mapCellsA;
    public static short[] entryFlags;
    public static int[][] scriptOffsets;
    public static boolean busy;
    public static int cellX;
    public static int cellY;
    public static int cellIndex;
    public static String message;
    public static int fadeTime;
    public static int dialogIndex2;
    public static int fadeTarget;
    private static int[] panelPixels = new int[2400];
    public static final int[] itemTextIds = {1030, 1031, 1035, 1033, 1037, 1034, 1032, 1029, 1038, 1036, 1066, 1064, 1230, 1065,
            1231, 1232, 1233, 1234, 1235, 1236, 1237, 1238};
    public static int lastDamage;
    public static int countdown;
    static int[] highScores;
    public static int currentLevel = 1;
    public static Actor player;
    public static Actor enemyChar;
    public static Actor[] actorPool;
    public static Actor[] activeActors;
    public static Actor[] bagItems;
    public static int coins;
    public static int activeCount;
    public static int drawCount;
    public static int[] cache;
    public static int freeCount;
    public static byte[] actorFlags;
    public static int gold;
    static int[] layerOffsets;
    static int resetFlag;
    public static int cameraX;
    public static int cameraY;
    public static int cameraSpeed;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean cameraLocked;
    public static int activeScript;
    public static int animFrame = 0;
    private static int[] levelLoadFlags;
    public static Sprite[] sprites;
    public static Sprite[] battleSprites;
    public static int bgmId;
    public static int fadeColor;
    public static int[] entityTypeFlags;
    public static int actorCount;
    public static int cutsceneId;

    public static final void drawPanel(int x, int y, int width, int height, boolean filled) {
        if (filled) {
            // panelPixels holds 240x10 pixels and is drawn in 10-row strips, so width may be at
            // most 240. If height is not a multiple of 10, the last strip overruns it.
            for (int offsetY = 0; offsetY < height; offsetY += 10) {
                graphics.drawRGB(panelPixels, 0, width, x, y + offsetY, width, 10, true);
            }
        }
        graphics.setColor(0x682818);
        graphics.drawLine(x, y - 2, x + width, y - 2);
        graphics.drawLine(x, y + height + 1, x + width, y + height + 1);

        // At the full 240 width the side edges would fall outside the screen, so only the top and
        // bottom edges are drawn.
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
        drawPanel(187, 262, 50, 20, true);
        drawText(graphics, getString(itemTextIds[fadeTime]), 213, 266, 17, 0, 0);
        sprites[3].drawFrame(graphics, fadeTime, 0, 283, 0, 0, 0);
        drawWrappedText(graphics, message, 10, 285, 0, 0, 0xFFFFFF, 200, fadeTarget, 2);
        if (isPressed(327712) || isPressed(33024)) {
            // Each confirm press pages the text forward. Once dialogIndex2 is 4 or less, the box
            // closes and input is cleared.
            if (dialogIndex2 <= 4) {
                message = null;
                resetPending();
                clearInput();
            } else {
                dialogIndex2 -= 4;
                fadeTarget += 2;
            }
        }
    }

    private static void drawTimedMessage() {
        drawPanel(0, 140, 240, 40, true);
        drawText(graphics, message, 120, 160 - (barWidth >> 1), 3, 0, 0);
        // The message stays for countdown frames, then closes itself.
        countdown--;
        if (countdown <= 0) {
            message = null;
            resetPending();
            clearInput();
        }
    }

    // Slides the black bars at the top and bottom of the screen towards their target height.
    private static void drawLetterbox(int state) {
        // The bars move 20 pixels per frame towards cellX and snap once they are within 20. A
        // target of 35 goes 0, 20, 35.
        if (cellX != cellY) {
            int diff = cellX - cellY;
            if (diff > -20 && diff < 20) cellY = cellX;
            else cellY += diff > 0 ? 20 : -20;
        }
        // The clip is reset first so that earlier drawing cannot cut off the bars.
        graphics.setClip(0, 0, 240, 320);
        if (cellY > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, cellY);
            graphics.fillRect(0, 320 - cellY, 240, cellY);
        }
    }

    // =========================================================================
    //  NPC / EVENT SYSTEM
    // =========================================================================

    public static final void startTrack(int index) {
        cameraLocked = true;
        // Tick 0 marks the track active for updateTracks. A cellX of 35 opens the letterbox.
        entryFlags[index] = 0;
        cellX = 35;
        clearInput();
    }

    public static final void stopTrack(int index) {
        cameraLocked = false;
        // -2 marks the track inactive.
        entryFlags[index] = -2;
        cellX = 0;
        clearActors();
        resetPending();
        // A track queued by command 11 starts as soon as this one stops.
        if (activeScript != -1) {
            if (bgmId > 0) bgmId = 0;
            startTrack(activeScript);
            activeScript = -1;
        }
    }

    public static final void setPendingAction(int action, int timer, int param1, int param2, int param3) {
        // Only the action is kept. The timer and parameters are not stored.
        cellIndex = action;
    }

    public static final void resetPending() {
        cellIndex = -1;
        message = null;
        busy = false;
    }

    public static final int indexOfTrack(int id) {
        for (int i = 0; i < mapCellsA.length; i++) {
            if (mapCellsA[i] == id) return i;
        }
        return -1;
    }

    public static final boolean hasActiveTracks() {
        // Reports no activity while busy, even if tracks are waiting.
        if (busy) return false;
        if (entryFlags != null) {
            for (int i = 0; i < entryFlags.length; i++) {
                if (entryFlags[i] >= 0) return true;
            }
        }
        return false;
    }

    public static final void updateTracks() {
        if (isPressed(131072)) {
            busy = false;
            clearInput();
        }
        // While busy is set, all tracks pause and their tick counters do not advance.
        if (busy) return;
        Actor activeNpc = null;
        for (int trackIdx = 0; trackIdx < mapCellsA.length; trackIdx++) {
            if (entryFlags[trackIdx] < 0) continue;
            boolean allDone = true;
            byte[][] track = scripts[trackIdx];
            // Post-increment: tickVal is this tick's count, starting at 0 after startTrack. A
            // negative entryFlags value means the track is inactive.
            short tickVal = entryFlags[trackIdx]++;
            for (int entryIdx = 0; entryIdx < track.length; entryIdx++) {
                Actor trackNpc = null;
                int npId = 0;
                byte[] entry = track[entryIdx];
                // An entry is finished once its read offset is within its last 2 bytes. A block is
                // a 2-byte start tick, a 1-byte subcommand count, then the subcommands.
                if (scriptOffsets[trackIdx][entryIdx] < entry.length - 2) {
                    byte entryType = entry[0];
                    switch (entryType) {
                    case 2:
                        npId = (entry[2] & 255) + ((entry[3] & 255) << 8);
                        trackNpc = findActor(npId);
                        break;
                    case 3:
                        // The tag packs the actor id into the high 16 bits and the track and entry
                        // indices into the low bits. A spawned actor is therefore unique to this
                        // entry and is found again on later ticks instead of being respawned.
                        npId = ((entry[2] & 255) + ((entry[3] & 255) << 8) << 16) + (trackIdx << 8) + entryIdx;
                        trackNpc = findActorByTag(npId);
                        if (trackNpc == null) {
                            player.spawnChild(0, (short) ((entry[2] & 255) + ((entry[3] & 255) << 8)), 0, 200);
                            trackNpc = Actor.composer;
                            Actor.composer = null;
                            trackNpc.uid = npId;
                            trackNpc.flipped = false;
                            addActor(trackNpc);
                        }
                        break;
                    default:
                        break;
                    }

                    int readIdx = scriptOffsets[trackIdx][entryIdx];
                    int moveX = 0, moveY = 0, moveT = -1;
                    short entryStart = (short) ((entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8));
                    readIdx += 2;
                    byte subCount = entry[readIdx++];

                    for (int subIdx = 0; subIdx < subCount; subIdx++) {
                        byte subType = entry[readIdx++];

                        if (subType >= 100) {
                            // runOpcode always returns the opcode's argument length, even on
                            // frames where it does nothing. readIdx therefore stays aligned with
                            // the next subcommand.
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
                            if (tickVal <= entryStart) {
                                moveX = targetX;
                                moveY = targetY;
                                if (subType == 12) {
                                    // Subtracting half of the 240x320 screen turns the target
                                    // point into a camera origin that centres it on screen.
                                    moveX -= 120;
                                    moveY -= 160;
                                }
                                moveT = entryStart;
                            }
                            // On tick 0 a block that starts at 0 places a spawned actor directly
                            // on its first target, so it does not slide in from where it was
                            // spawned.
                            if (entryType == 3 && tickVal == 0 && entryStart == 0) {
                                trackNpc.posX = targetX;
                                trackNpc.posY = targetY;
                            }
                            break;
                        }
                        case 22:
                        case 32:
                        case 42:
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
                                int dirVal = (entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8) + (entry[readIdx + 2] & 255) << 16 + ((entry[readIdx + 3] & 255) << 24);
                                trackNpc.flags |= dirVal >> 16;
                                trackNpc.flipped = (trackNpc.flags & 1) != 0;
                            }
                            readIdx += 4;
                            break;
                        case 24:
                        case 44:
                            if (entryStart <= tickVal) {
                                int flagVal = (entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8) + (entry[readIdx + 2] & 255) << 16 + ((entry[readIdx + 3] & 255) << 24);
                                trackNpc.flags &= ~(flagVal >> 16);
                                trackNpc.flipped = (trackNpc.flags & 1) != 0;
                            }
                            readIdx += 4;
                            break;
                        case 34:
                        case 35:
                        case 36: {
                            npId = (entry[readIdx] & 255) + ((entry[readIdx + 1] & 255) << 8);
                            readIdx += 2;
                            activeNpc = findActor(npId);
                        }
                        case 37:
                        case 38:
                        case 39: {
                            // Maps 34/37 to 1 parameter, 35/38 to 2 and 36/39 to 3. Cases 34 to 36
                            // first read a 2-byte actor id and then fall through to read their
                            // parameters here.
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
                            // The parameters are consumed before this check, so skipping the
                            // command here still leaves readIdx on the next subcommand.
                            if (activeNpc != null) {
                                activeNpc = null;
                                break;
                            }
                            // runCommand gets paramCount as its fourth argument, so the command
                            // fires only from the two-parameter forms (35 and 38). There param1
                            // picks the command and param2 is its argument. One-parameter forms
                            // return at once, and three-parameter forms match no branch.
                            if (entryStart == tickVal) runCommand(param1, param2, param3, paramCount);
                            if (tickVal < entryStart) {
                                int remain = entryStart - tickVal - 1;
                                if (param1 == 0) {
                                    // Example: entryStart 10, tickVal 5 gives remain 4. With
                                    // param2 8 the level is 255 - 255*4/8 = 128.
                                    if (tickVal < entryStart + param2) bgmId = 255 - (255 * remain / param2);
                                } else if (param1 == 1) {
                                    bgmId = 255 * remain / param2;
                                    if (bgmId > 255) bgmId = 255;
                                    fadeColor = 0;
                                }
                            }
                            break;
                        }
                        }
                    }

                    // Both branches store readIdx, so the read position advances once entryStart
                    // <= tickVal. Until then the same block is parsed again every tick.
                    if (entryStart == tickVal) scriptOffsets[trackIdx][entryIdx] = readIdx;
                    else if (entryStart < tickVal) scriptOffsets[trackIdx][entryIdx] = readIdx;

                    if (scriptOffsets[trackIdx][entryIdx] < entry.length - 2) allDone = false;
                    else if (entryType == 3) removeActor(trackNpc);

                    if (moveT >= 0) {
                        if (entryType == 1) {
                            // Each tick moves an equal share of the remaining distance, so the
                            // target is reached exactly at tick moveT. For example, from 0 towards
                            // 100 with moveT 4, tick 0 moves 100/5 = 20, and tick 1 moves 80/4 =
                            // 20.
                            cameraX2 += (moveX - cameraX2) / (moveT - tickVal + 1);
                            cameraY2 += (moveY - cameraY2) / (moveT - tickVal + 1);
                        } else {
                            trackNpc.posX += (moveX - trackNpc.posX) / (moveT - tickVal + 1);
                            trackNpc.posY += (moveY - trackNpc.posY) / (moveT - tickVal + 1);
                            trackNpc.isNearPlayer();
                        }
                    }
                }
            }

            // A track stops only when every one of its entries has finished.
            if (allDone) stopTrack(trackIdx);
        }
    }

    static final void runCommand(int cmd, int p1, int p2, int p3) {
        if (p3 == 1) return;
        if (p3 == 2) {
            switch (cmd) {
            case 0: return;
            case 1: return;
            case 2: { cellX = 0; return; }
            case 3: return;
            case 4: { lastDamage = p1; setScreen(31); return; }
            case 5: { currentLevel = p1; setScreen(32); return; }
            case 6: { swapLayers(); return; }
            case 7: { currentTrack = p1; return; }
            case 8: { setScreen(34); return; }
            case 9: {
                Actor target = findActor(p1);
                if (target != null) target.applyCameraBounds();
                return;
            }
            case 10: { gold = p1; return; }
            case 11: { activeScript = p1; return; }
            case 12: { enemyChar = player; player.itemId = p1; runEvent(p1, 1, null); return; }
            case 13: { entityTypeFlags[p1] = 2; return; }
            case 14: { actorCount = p1; return; }
            case 15: { loadCount = p1 + 1000; return; }
            case 16: { cutsceneId = p1; return; }
            case 17: {
                entityTypeFlags[p1] = 1;
                updateLinkedEntities();
                if (p1 == 34) clearMarkedEntities();
                return;
            }
            case 18: { animFrame = p1; return; }
            }
        }
    }

    // =========================================================================
    //  OPCODE SYSTEM
    // =========================================================================

    static final int[] attackTypes = { 6, 2, 2, 0, 2, 4, 2 };

    /**
     * Only opcodes 100 to 106 have a length here. For example, 100 takes 6 argument bytes and 103
     * takes none.
     */
    static final int getOpArgLength(int opcode) {
        return attackTypes[opcode - 100];
    }

    // Runs an opcode only on the frame it is scheduled for; always returns its argument length.
    static final int runOpcode(int opcode, byte[] script, int pos, int curFrame, int duration) {
        int len = getOpArgLength(opcode);
        if (curFrame != duration) return len;
        switch (opcode) {
        case 100: {
            short obj1 = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
            pos += 2;
            short anim = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
            pos += 2;
            short param = (short) ((script[pos] & 255) + ((script[pos + 1] & 255) << 8));
            Actor actor = findActor(obj1);
            actor.handleCommand(anim, param);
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
        // countdown is reloaded even when a message is already showing, but a new message is only
        // taken when none is active.
        case 106: {
            int chapterId = script[pos] & 255;
            pos++;
            countdown = script[pos] & 255;
            if (message == null) {
                message = getString(chapterId + 1000);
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
            // If a dialog is already open, this opcode's text is skipped, not queued.
            if (message == null) {
                fadeTime = subState;
                message = labelsAlt[stateId];
                layoutText(message, 200, 0);
                dialogIndex2 = counter;
                fadeTarget = 0;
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

    public static final void addActor(Actor actor) {
        // Only 10 actors fit, matching the array made in initPools. Any extra actor is ignored
        // without notice.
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

    // =========================================================================
    //  RESOURCE LOADER
    // =========================================================================

    private static String packName;
    private static InputStream resourceStream;
    private static int streamPos;
    /**
     * Total entry count across all chunks, read from the pack header.
     */
    private static short curFrame;

    private static int[] bufferTable;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] readBuffer;

    static final void loadResource(String name) throws Exception {
        // Asking for the pack that is already open keeps the current stream and position.
        if (packName != null && name.compareTo(packName) == 0) return;
        if (resourceStream != null) closeResource();
        packName = name;
        resourceStream = packName.getClass().getResourceAsStream(packName);
        curFrame = (short) GameCanvas.readUnsignedShort();
        chunkCount = (short) GameCanvas.readUnsignedShort();
        chunkStarts = new short[chunkCount];
        for (int i = 0; i < chunkCount; i++) chunkStarts[i] = (short) GameCanvas.readUnsignedShort();
        chunkIndex = 0;
        readChunkIndex();
    }

    private static void readChunkIndex() throws Exception {
        int entryCount;
        // The last chunk holds entries from its start up to the total entry count. For example,
        // with 100 entries and starts {0, 40, 80}, the last chunk holds 20.
        if (chunkIndex == chunkCount - 1) entryCount = curFrame - chunkStarts[chunkIndex];
        else entryCount = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        // The table has one more offset than there are entries, so the size of entry i is
        // offset[i+1] - offset[i].
        bufferTable = new int[entryCount + 1];
        for (int i = 0; i < entryCount + 1; i++) bufferTable[i] = GameCanvas.readInt();
    }

    static final void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        // A reopened stream starts at byte 0, so the position must be reset together with the
        // close.
        streamPos = 0;
        System.gc();
    }

    static final int seekChunk(int frameOffset) throws Exception {
        int targetChunk;
        // Picks the last chunk whose first entry is at or before frameOffset. With starts {0, 40,
        // 80}, entry 85 lands in chunk 2 at local index 5.
        for (targetChunk = chunkCount - 1; targetChunk >= 0 && chunkStarts[targetChunk] > frameOffset; targetChunk--) {
        }
        if (chunkIndex != targetChunk) {
            chunkIndex = targetChunk;
            closeResource();
            if (chunkIndex == 0) {
                // Chunk 0 lives in the base file after the header, so the header is read again to
                // bring streamPos back in line with the offset table.
                resourceStream = packName.getClass().getResourceAsStream(packName);
                GameCanvas.readUnsignedShort();
                GameCanvas.readUnsignedShort();
                for (int i = 0; i < chunkCount; i++) {
                    GameCanvas.readUnsignedShort();
                }
            } else {
                resourceStream = packName.getClass().getResourceAsStream(packName + "." + chunkIndex);
            }
            readChunkIndex();
        } else if (resourceStream == null) {
            if (chunkIndex == 0) resourceStream = packName.getClass().getResourceAsStream(packName);
            else resourceStream = packName.getClass().getResourceAsStream(packName + "." + chunkIndex);
        }

        int localOffset = frameOffset - chunkStarts[chunkIndex];
        int byteStart = bufferTable[localOffset];
        // The first byte of each entry is read and dropped below, so the returned size excludes
        // it.
        int frameSize = (bufferTable[localOffset + 1] - bufferTable[localOffset]) - 1;
        seekTo(byteStart);
        GameCanvas.readUnsignedByte();
        return frameSize;
    }

    static final byte[] readChunkBytes(int frameOffset) throws Exception {
        int size = seekChunk(frameOffset);
        if (size < 0) return null;
        byte[] buffer = new byte[size];
        readFully(buffer, 0, buffer.length);
        return buffer;
    }

    static final void seekTo(int targetPos) throws Exception {
        if (streamPos == targetPos) return;
        // A stream cannot rewind, so a backward seek reopens the file and skips from its start. A
        // forward seek skips only the difference.
        if (streamPos <= targetPos) {
            targetPos -= streamPos;
        } else {
            closeResource();
            if (chunkIndex == 0) resourceStream = packName.getClass().getResourceAsStream(packName);
            else resourceStream = packName.getClass().getResourceAsStream(packName + "." + chunkIndex);
        }
        skipBytes(targetPos);
    }

    static final void skipBytes(int count) throws Exception {
        if (count == 0) return;
        if (readBuffer == null) readBuffer = new byte[256];
        while (count > 256) {
            readFully(readBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) readFully(readBuffer, 0, count);
    }

    static final int readUnsignedByte() throws Exception {
        int b = resourceStream.read();
        // streamPos counts header bytes as well, so the offsets in bufferTable are positions from
        // the start of each chunk file. It does not advance at end of stream, where -1 is
        // returned.
        if (b >= 0) streamPos++;
        return b;
    }

    static final int readUnsignedShort() throws Exception {
        // Multi-byte values in the pack are little-endian.
        return (readUnsignedByte() & 255) | (readUnsignedByte() & 255) << 8;
    }

    static final int readInt() throws Exception {
        return (readUnsignedByte() & 255) | (readUnsignedByte() & 255) << 8
             | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
    }

    static final int readFully(byte[] dest, int offset, int length) throws Exception {
        int remaining = length;
        int pos = offset;
        // read may return fewer bytes than asked for, so this loops until length bytes have
        // arrived.
        while (remaining > 0) {
            int bytesRead = resourceStream.read(dest, pos, remaining);
            remaining -= bytesRead;
            pos += bytesRead;
        }
        streamPos += length;
        return length;
    }

    static final short readShortAt2(byte[] data, int offset) {
        return (short) ((data[offset++] & 255) | (data[offset] & 255) << 8);
    }

    // =========================================================================
    //  MATH UTILITIES
    // =========================================================================

    private static void loadSinTable() throws Exception {
        // Entry 0 of pack "/20" holds 256 little-endian ints, which sin indexes.
        loadResource("/20");
        seekChunk(0);
        highScores = new int[256];
        for (int i = 0; i < 256; i++) highScores[i] = GameCanvas.readInt();
        closeResource();
    }

    public static final int sin(int angle) {
        while (angle < 0) angle += 360;
        // The table covers a full turn in 256 steps. For example, 90 maps to index 64 and 180 to
        // 128.
        return highScores[(angle % 360) * 256 / 360];
    }

    public static final int cos(int angle) {
        // Relies on cos(a) = sin(90 - a). sin normalises the negative angles this can produce.
        return sin(90 - angle);
    }

    private static Random random;

    /**
     * When max > min, the result lies in [min, max). Equal bounds return max.
     */
    public static final int randomRange(int min, int max) {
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
        // Returns about max + 0.375 * min. For (30, 40) this is 70 - 15 - 7 + 3 = 51, against an
        // exact 50.
        int smaller = dx > dy ? dy : dx;
        return (dx + dy) - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static final int clampValue(int value, int min, int max) {
        // If min > max, max wins.
        return Math.min(Math.max(value, min), max);
    }

    // =========================================================================
    //  ACTOR POOL
    // =========================================================================

    public static final void initPools() {
        // These sizes must stay in step with the 200 and 10 limits checked in releaseActor and
        // addActor.
        actorPool = new Actor[200];
        bagItems = new Actor[200];
        cache = new int[200];
        activeActors = new Actor[10];
        coins = 0;
        drawCount = 0;
        freeCount = 0;
        activeCount = 0;
        layerOffsets = new int[50];
        resetFlag = -1;
        levelLoadFlags = new int[13];
        sprites = new Sprite[13];
        battleSprites = new Sprite[26];
        actorFlags = new byte[200];
    }

    public static final void releaseActor(Actor actor) {
        // -98 marks an actor with no actorFlags slot, so removeActor leaves actorFlags alone for
        // it.
        actor.tileCount = -98;
        // Slots freed by removeActor are reused first. A new slot is used only when none is free.
        // When 200 slots are used, the actor is dropped silently.
        if (freeCount > 0) {
            actorPool[cache[--freeCount]] = actor;
        } else {
            if (coins >= 200) return;
            actorPool[coins++] = actor;
        }
    }

    public static final void removeActor(Actor actor) {
        if (actor == null) return;
        // coins is the highest slot ever used, not the live count. Freed slots inside that range
        // stay null.
        for (int i = 0; i < coins; i++) {
            if (actorPool[i] == actor) {
                if (actor.tileCount != -98) actorFlags[actor.tileCount] = -99;
                actorPool[i].releaseBuffers();
                actorPool[i] = null;
                // The freed index is pushed onto the cache stack for releaseActor to pop.
                cache[freeCount++] = i;
                return;
            }
        }
    }

    public static final Actor findActor(int id) {
        // The player is not kept in the pool, so it is checked first.
        if (player != null && player.uid == id) return player;
        for (int i = 0; i < coins; i++) {
            if (actorPool[i] != null && actorPool[i].uid == id) return actorPool[i];
        }
        return null;
    }
}
