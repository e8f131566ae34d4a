import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game screen holding the shared game state in static fields; it runs map event scripts and draws
 * command lists, where each row is one drawing command whose first value selects the operation.
 */
final class GameCanvas extends FullCanvas implements Runnable {
    public static int bgIndex;
    public static int cursorX;
    public static int cursorY;
    public static boolean paused;
    public static Graphics graphics;
    public static int frameTick;
    public static long startTime;
    public static boolean inputLocked;
    public static int cursorTimer;
    public static final int[] chapterIds;
    public static final int[] spriteIds;
    public static String[] labels;
    public static String[] labelsAlt;
    public static final int[] argCounts;
    public static int[] counters;
    public static int counter;
    public static short charWidth;
    public static int cellY;
    public static int cellIndex;
    public static String message;
    public static int fadeTime;
    private static final int[] panelPixels;
    public static int lastDamage;
    public static int countdown;
    public static Actor player;
    public static Actor enemyChar;
    public static Actor bossChar;
    public static int cameraX2;
    public static int cameraY2;
    public static boolean fullRedraw;
    public static Sprite[] sprites;
    public static Sprite[] battleSprites;
    public static int bgmId;
    public static int fadeMode;
    private static int alphaLimit;
    public static byte[][][] mapCells;
    public static byte[] bodyBuf;
    public static byte[] flagBuf;
    public static int[] entityTypeFlags;
    /**
     * Top of the condition stack; index 0 is never written by a push, so it is what an else or end
     * reads when no branch is open.
     */
    public static boolean[] condStack;
    public static int condDepth;
    public static byte[] historyBuffer;
    public static int historyIndex;
    public static int exitCheckA;
    public static int exitCheckB;
    public static int inputFlags;
    public static String[] menuLabels;
    public static short[][] activeSpriteSheet;
    public static short[][] heroCmds;
    public static short[][] bottomLayer;
    public static String heroText;
    public static String mapTitle;
    public static final short[][] emptyCmds;
    public static short[][][] cmdTable;
    public static int[] effectQueue;
    public static int actionId;
    public static int actionTimer;
    public static byte[] bitmapData;
    public static int turnIndex;
    public static int phaseCounter;
    public static int expGained;
    public static int attackCount;
    public static int defendCount;
    public static boolean autoPlay;
    public static boolean attackMode;
    public static boolean battleOver;
    public static int combo;

    // Runs the event script of a map cell; returns true when the script was suspended and will resume later.
    public static final boolean runEvent(int cell, int trigger, Actor actor) {
        if (cell < 0 || cell >= GameCanvas.mapCells.length) return(( false));
        byte[][] entries = GameCanvas.mapCells[cell];
        // Entries are scanned from last to first, and the first one whose trigger and conditions
        // match is the only one run.
        for (int entry = entries.length - 1; entry >= 0; entry--) {
            byte[] cmd = entries[entry];
            // Byte 0 is the trigger mask of the entry; it must share at least one bit with the
            // trigger.
            if ((cmd[0] & trigger) != 0) {
                int cmdPos = 1;
                byte cmdByte;
                // Each set bit in the condition byte consumes its own operand bytes, so unset bits
                // add no bytes. Bit 32 needs the next byte to equal one of the two item slots. Bit
                // 1 needs slot value >= threshold, bit 2 needs slot value <= threshold, and bit 4
                // needs the counter of this cell >= threshold.
                if ((cmdByte = cmd[cmdPos++]) != 0) {
                    if ((cmdByte & 32) != 0 && GameCanvas.exitCheckA != (cmd[cmdPos++] & 0xff) && GameCanvas.exitCheckB != (cmd[cmdPos - 1] & 0xff)) continue;
                    // Java evaluates the two reads left to right, so the slot index comes first
                    // and the threshold second.
                    if ((cmdByte & 1) != 0 && (GameCanvas.entityTypeFlags[cmd[cmdPos++] & 0xff] < (cmd[cmdPos++] & 0xff))) continue;
                    if ((cmdByte & 2) != 0 && (GameCanvas.entityTypeFlags[cmd[cmdPos++] & 0xff] > (cmd[cmdPos++] & 0xff))) continue;
                    if ((cmdByte & 4) != 0 && GameCanvas.flagBuf[cell] < (cmd[cmdPos++] & 0xff)) continue;
                }
                cmdPos++;
                // A trigger with both bits of 0x101 set only finds the first entry that passes its
                // conditions and returns without running any opcode.
                if ((trigger & 0x101) == 0x101) return(( false));
                // The last byte is excluded from the opcodes because it holds the resume offset.
                int end = cmd.length - 1;
                // the last byte holds the offset at which a suspended script resumes
                int opStart = cmd[cmd.length - 1] & 255;
                int resumeAt = 0;
                // resumeAt marks the opcode that suspended the script. Suspending opcodes test
                // resumeAt != opStart so they do not fire twice, and opcodes 28 and 48 do their
                // second-pass work when it matches.
                if (opStart > 0) {
                    cmdPos = opStart;
                    resumeAt = opStart;
                }
                boolean active = true;
                boolean suspended = (false);
                boolean restart = (false);
                while (cmdPos < end) {
                    opStart = cmdPos;
                    byte opcode = cmd[cmdPos++];
                    // Every opcode reads its operands whether or not the branch is active, so
                    // skipped branches stay byte-aligned. An unknown opcode reads no operands.
                    switch (opcode) {
			default:
			{
			    break;
			}
			case 17:
			{
			    // An if pushes the outer active state, and its body can only be active when the
			    // outer state was.
			    GameCanvas.condStack[++GameCanvas.condDepth] = active;
			    if (active) {
				if ((GameCanvas.entityTypeFlags[255]) == 0) {
				    active = true;
				    // The item id comes from the two bytes just before this opcode, and this
				    // opcode reads no operands of its own.
				    short itemId = readShortAt2(cmd, cmdPos - 3);
				    // Item records in bodyBuf are 13 bytes long, so item 3 starts at 39. Offset 8
				    // holds a string id and offset 12 holds flag bits, where bit 2 selects the A
				    // slot.
				    short nameId = readShortAt2(GameCanvas.bodyBuf, itemId * 13 + 8);
				    String text = getString(nameId);
				    if ((GameCanvas.bodyBuf[itemId * 13 + 12] & 2) != 0) {
					GameCanvas.exitCheckA = itemId;
					GameCanvas.heroText = text;
				    } else {
					GameCanvas.exitCheckB = itemId;
					GameCanvas.mapTitle = text;
				    }
				} else active = (false);
			    }
			    break;
			}
			case 0:
			{
			    short x = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    short y = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    short dir = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    if (active) {
				// Coordinates are 8-bit fixed point scaled by 5/4; for example, x = 16 gives 4096
				// * 5 / 4 = 5120. A negative dir keeps the current direction.
				GameCanvas.player.setPosition((x << 8) * 5 / 4, (y << 8) * 5 / 4);
				if (dir >= 0) GameCanvas.player.direction = dir;
				clearInput();
				GameCanvas.fullRedraw = true;
				updateCamera(2);
			    }
			    break;
			}
			case 5:
			{
			    int slot = cmd[cmdPos++] & 255;
			    byte mode = cmd[cmdPos++];
			    int value = cmd[cmdPos++] & 255;
			    if (active && resumeAt != opStart) {
				// Modes 1 and 2 leave the slot unchanged; any other mode stores the value.
				if (mode != 2 && mode != 1) {
				    GameCanvas.entityTypeFlags[slot] =  (short) value;
				    updateLinkedEntities();
				    if (slot == 34) clearMarkedEntities();
				}
				// When a fade is running the script suspends here, and on resume the write is
				// skipped because resumeAt equals opStart.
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
				// Mode 2 subtracts, mode 1 adds and anything else assigns. The byte wraps on
				// overflow.
				if (mode == 2) GameCanvas.flagBuf[cell] -= amount;
				else if (mode == 1) GameCanvas.flagBuf[cell] += amount;
				else GameCanvas.flagBuf[cell] = (byte) amount;
				runEvent(cell, 257, actor);
			    }
			    break;
			}
			case 8:
			{
			    short objectId = readShortAt2(cmd, cmdPos);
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
			    if (GameCanvas.condStack[GameCanvas.condDepth]) active = (GameCanvas.entityTypeFlags[255]) == 1;
			    break;
			}
			case 21:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) active = (GameCanvas.entityTypeFlags[255]) == 1;
			    break;
			}
			case 25:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) active = (GameCanvas.entityTypeFlags[255]) == 2;
			    break;
			}
			case 20:
			{
			    GameCanvas.condStack[++GameCanvas.condDepth] = active;
			    if (active) active = (GameCanvas.entityTypeFlags[255]) == 0;
			    break;
			}
			case 23:
			{
			    GameCanvas.condStack[++GameCanvas.condDepth] = active;
			    if (active) active = (GameCanvas.entityTypeFlags[255]) == 0;
			    break;
			}
			case 22:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) {
				// Closing a branch whose outer state was active pops the saved value of slot 255
				// from historyBuffer. The end then restores the outer active state.
				GameCanvas.entityTypeFlags[255] = GameCanvas.historyBuffer[GameCanvas.historyIndex--];
				GameCanvas.player.onHit(null, 21, 0, 0, 0);
			    }
			    active = GameCanvas.condStack[GameCanvas.condDepth--];
			    break;
			}
			case 26:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) {
				GameCanvas.entityTypeFlags[255] = GameCanvas.historyBuffer[GameCanvas.historyIndex--];
				GameCanvas.player.onHit(null, 21, 0, 0, 0);
			    }
			    active =  GameCanvas.condStack[GameCanvas.condDepth--];
			    break;
			}
			case 19:
			{
			    if (GameCanvas.condStack[GameCanvas.condDepth]) {
				GameCanvas.entityTypeFlags[255] =  GameCanvas.historyBuffer[GameCanvas.historyIndex--];
				if (!active) GameCanvas.player.triggerEvent(null, 21, 0, 0, 0);
			    }
			    active = GameCanvas.condStack[GameCanvas.condDepth--];
			    break;
			}
			case 46:
			{
			    active = GameCanvas.condStack[GameCanvas.condDepth--];
			    break;
			}
			case 27:
			{
			    short itemId = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    if (active && GameCanvas.exitCheckA != itemId && GameCanvas.exitCheckB
				!= itemId && resumeAt != opStart) {
				// Offsets 0, 2, 4 and 6 of the record hold the name id and three bonuses. The
				// bonus text lists offset 4, then 2, then 6, for example a value of 3 at offset 4
				// gives string 1017 followed by " + 3".
				int base = itemId * 13;
				short nameId = readShortAt2(GameCanvas.bodyBuf, base + 0);
				short bonus2 = readShortAt2(GameCanvas.bodyBuf, base + 2);
				short bonus4 = readShortAt2(GameCanvas.bodyBuf, base + 4);
				short bonus6 = readShortAt2(GameCanvas.bodyBuf, base + 6);
				setString(1050, getString(nameId));
				String text = new String();
				if (bonus4 > 0) text = (new StringBuffer().append(text).append(getString(1017)).append(" + ").append(bonus4).toString());
				if (bonus2 > 0) text = (new StringBuffer().append(text).append(getString(1019)).append(" + ").append(bonus2).toString());
				if (bonus6 > 0) text = (new StringBuffer().append(text).append(getString(1021)).append(" + ").append(bonus6).toString());
				setString(1052, text);
				GameCanvas.inputFlags = GameCanvas.bodyBuf[base + 12];
				if ((GameCanvas.inputFlags & 1) == 0) setPendingValue(5);
				else setPendingValue(11);
				suspended = true;
			    }
			    break;
			}
			case 28:
			{
			    short itemId = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    if (active && (GameCanvas.exitCheckA == itemId || GameCanvas.exitCheckB == itemId)) {
				int base = itemId * 13;
				short bonus2 = readShortAt2(GameCanvas.bodyBuf, base + 2);
				short bonus4 = readShortAt2(GameCanvas.bodyBuf, base + 4);
				short bonus6 = readShortAt2(GameCanvas.bodyBuf, base + 6);
				// On the first pass the bonus text is shown and the script suspends. When it
				// resumes, the item leaves its slot and restart makes a rescan from the last entry
				// once this script finishes.
				if (resumeAt == opStart) {
				    if (GameCanvas.exitCheckA == itemId) {
					GameCanvas.exitCheckA =  -1;
					GameCanvas.heroCmds = GameCanvas.emptyCmds;
					GameCanvas.heroText = null;
				    }
				    if (GameCanvas.exitCheckB == itemId) {
					GameCanvas.exitCheckB =  -1;
					GameCanvas.bottomLayer = GameCanvas.emptyCmds;
					GameCanvas.mapTitle = null;
				    }
				    restart = true;
				} else {
				    String text = new String();
				    if (bonus4 > 0) text = (new StringBuffer().append(text).append(getString(1017)).append(" + ").append(bonus4).toString());
				    if (bonus2 > 0) text = (new StringBuffer().append(text).append(getString(1019)).append(" + ").append(bonus2).toString());
				    if (bonus6 > 0) text = (new StringBuffer().append(text).append(getString(1021)).append(" + ").append(bonus6).toString());
				    setString(1052, text);
				    setPendingValue(7);
				    suspended = true;
				}
			    }
			    break;
			}
			case 9:
			{
			    short first = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    short second = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    if (active && resumeAt != opStart) {
				GameCanvas.activeSpriteSheet = getCommand(6);
				setShort(GameCanvas.activeSpriteSheet, 2, 1, second);
				setShort(GameCanvas.activeSpriteSheet, 3, 1, first);
				startFade((byte) 6, first);
				suspended = true;
			    }
			    break;
			}
			case 15:
			case 16:
			{
			    short textId = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    short valueB = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    short valueC = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    short extra = 0;
			    if (opcode == 15) {
				extra = readShortAt2(cmd, cmdPos);
				cmdPos += 2;
			    }
			    if (active && resumeAt != opStart) {
				// Values are pushed in this order: the current value at table 6 row 2 column 1,
				// extra (opcode 15 only), valueC, valueB, textId. Opcode 100 in drawCommands pops
				// them in reverse.
				GameCanvas.effectQueue[GameCanvas.actionId++]
				    = getCommandValue(6, 2, 1);
				layoutText(getString(textId), 220, 0);
				// counter is filled by layoutText; more than one line selects the taller command
				// list.
				int lines = GameCanvas.counter / 2;
				if (opcode == 15) {
				    GameCanvas.effectQueue[GameCanvas.actionId++]
					= extra;
				    if (lines > 1) GameCanvas.activeSpriteSheet = getCommand(68);
				    else GameCanvas.activeSpriteSheet = getCommand(1);
				} else if (lines > 1) GameCanvas.activeSpriteSheet = getCommand(67);
				else GameCanvas.activeSpriteSheet = getCommand(2);
				GameCanvas.effectQueue[GameCanvas.actionId++] = valueC;
				GameCanvas.effectQueue[GameCanvas.actionId++] = valueB;
				GameCanvas.effectQueue[GameCanvas.actionId++] = textId;
				GameCanvas.player.onHit(actor, 26, 0, 0, 0);
				startFade((byte) 11, 0);
				suspended = true;
			    }
			    break;
			}
			case 38:
			{
			    if (active) {
				startFade((byte) 5, 0);
				// An alphaLimit of 3 or more turns off the slide in drawScene.
				GameCanvas.bgmId = GameCanvas.alphaLimit = 255;
			    }
			    break;
			}
			case 37:
			{
			    if (active && resumeAt != opStart) {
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
			    short value = readShortAt2(cmd, cmdPos);
			    cmdPos += 2;
			    if (active) {
				// Mode 0 tests >=, mode 1 tests <= and mode 2 tests ==; any other mode makes the
				// branch inactive.
				if ((mode == 0
				     && GameCanvas.entityTypeFlags[slot] >= value)
				    || (mode == 1
					&& GameCanvas.entityTypeFlags[slot] <= value)
				    || (mode == 2
					&& GameCanvas.entityTypeFlags[slot] == value)) active = true;
				else active = (false);
			    }
			    break;
			}
			case 48:
			{
			    cmdPos += 2;
			    // On resume, a value of -1 in slot 255 ends the script at once and clears its
			    // resume offset.
			    if (active && resumeAt == opStart && (GameCanvas.entityTypeFlags[255])
				== -1) {
				GameCanvas.historyIndex = 0;
				cmd[cmd.length - 1] =  0;
				return(( false));
			    }
			    break;
			}
                    }
                    if (suspended) break;
                }
                if (!suspended && cmdPos >= end) {
                    cmd[cmd.length - 1] =  0;
                    GameCanvas.historyIndex = 0;
                    // restart rescans every entry: setting entry to the length makes the decrement
                    // start again at the last entry.
                    if (restart && (entry < entries.length - 1)) {
                        entry = entries.length;
                        continue;
                    }
                    return(( false));
                }
                // The resume offset is stored in one byte and read back with & 255, so it must lie
                // in 1..255; 0 means start from the beginning.
                cmd[cmd.length - 1] =  (byte) opStart;
                return(( (true)));
            }
        }
        return(( false));
    }

    public static final short[][] getCommand(int table) {
        return(( (GameCanvas.cmdTable[table])));
    }

    public static final void setCommandValue(int table, int row, int column, int value) {
        GameCanvas.cmdTable[table][row][column] =  (short) value;
    }

    public static final void setShort(short[][] cmds, int row, int column, int value) {
        cmds[row][column] =  (short) value;
    }

    public static final short getCommandValue(int table, int row, int column) {
        return(( (GameCanvas.cmdTable[table][row][column])));
    }

    public static final short getShort(short[][] cmds, int row, int column) {
        return(( (cmds[row][column])));
    }

    public static final void addShort(short[][] cmds, int row, int column, int amount) {
        cmds[row][column] += amount;
    }

    public static final void drawScene() {
        if (GameCanvas.activeSpriteSheet != null) {
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            short[][] cmds = GameCanvas.activeSpriteSheet;
            // Steps 0 to 2 slide the first row from the enemy toward (120, 0). For example,
            // screenX 30 at step 1 gives 30 + 90 * 1 / 3 = 60. Step 2 sets bossChar, which stops
            // the slide until enemyChar changes.
            if (GameCanvas.alphaLimit < 3 && GameCanvas.bossChar != GameCanvas.enemyChar) {
                if (GameCanvas.alphaLimit == 0) cmds = getCommand(18);
                else if (GameCanvas.alphaLimit ==1) cmds = getCommand(19);
                else if (GameCanvas.alphaLimit == 2) {
                    cmds = getCommand(20);
                    GameCanvas.bossChar = GameCanvas.enemyChar;
                }
                if (GameCanvas.enemyChar != null) {
                    int screenX = ((GameCanvas.enemyChar).subX >> 8) - GameCanvas.cameraX2;
                    int screenY;
                    if ((screenY = ((GameCanvas.enemyChar).subY >> 8) - GameCanvas.cameraY2 - 25) < 0) screenY = 0;
                    setShort(cmds, 0, 1, screenX + (120 - screenX) * GameCanvas.alphaLimit / 3);
                    setShort(cmds, 0, 2, screenY + (0 - screenY) * GameCanvas.alphaLimit / 3);
                }
            }
            drawCommands(GameCanvas.graphics, cmds);
        } else GameCanvas.bossChar = GameCanvas.enemyChar;
    }

    public static final void drawCommands(Graphics graphics, short[][] cmds) {
        int offsetX = 0;
        int offsetY = 0;
        for (int row = 0; row < cmds.length; row++) {
            short[] op;
            switch ((op = cmds[row])[0]) {
	    case 25:
	    {
		GameCanvas.sprites[op[1]].drawSprite(graphics, op[2], op[3], op[4], op[5], 0, 0);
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
		    int frameCount = GameCanvas.sprites[op[1]].getFrameCount(op[2]);
		    // The animation frame count must be positive, because it is the modulo divisor.
		    GameCanvas.sprites[op[1]].drawAnimationFrame(graphics, op[2], GameCanvas.frameTick % frameCount, op[4], op[5], op[6], 0, 0);
		}
		break;
	    }
	    case 10:
	    {
		int numberEnd = drawNumber(op[1], op[2], op[3], op[4]);
		if (op[5] == 1) {
		    GameCanvas.sprites[2].drawFrame(GameCanvas.graphics, 88, numberEnd, op[3], 0);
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
		// The mask keeps the sign extension of op[2] out of the high half; for example, 0x00FF
		// with (short) 0x8000 gives 0xFF8000.
		graphics.setColor(op[1] << 16 | op[2] & 65535);
		break;
	    }
	    case 20:
	    {
		// op[5] is a percentage of width op[3]; for example, 40 of 100 gives 40.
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
		// The panel is drawn as two strips of 10 rows from a 2400-pixel buffer, so op[3] must be
		// 240 or less.
		GameCanvas.graphics.drawRGB(GameCanvas.panelPixels, 0, op[3], op[1], op[2], op[3], 10, true);
		GameCanvas.graphics.drawRGB(GameCanvas.panelPixels, 0, op[3], op[1], op[2] + 10, op[3], 10, true);
		break;
	    }
	    case 18:
	    {
		drawText(graphics, Integer.toString((GameCanvas.entityTypeFlags[op[1]])), op[2], op[3], op[4], op[5], op[6]);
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
		    int visibleWidth = op[9] * op[7] / 100;
		    graphics.setClip(op[5], op[6], visibleWidth, op[8]);
		    int frameCount = GameCanvas.sprites[op[1]].getFrameCount(op[2]);
		    GameCanvas.sprites[op[1]].drawAnimationFrame(graphics, op[2], GameCanvas.frameTick % frameCount, op[3], op[4], 0, 0, 0);
		} else {
		    // scrolling text: op[8] is the scroll offset, op[7] the pause before scrolling
		    graphics.setClip(op[2], clipY, clipWidth - (op[2] << 1), clipHeight);
		    // The scroll state is written back into the row itself. When the text has moved off
		    // the left edge it restarts at x = 240 after a 120-frame pause, and the pause only
		    // counts down when the text reaches 240.
		    int textEnd = drawText(graphics, getString(op[1]), op[2] + op[8], op[3], op[4], op[5], op[6]);
		    if (textEnd < op[2]) {
			op[8] = 240;
			op[7] = 120;
		    }
		    if (op[8] == 0) {
			if (textEnd >= 240 && --op[7] < 0) op[8]--;
		    } else op[8]--;
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		break;
	    }
	    case 26:
	    {
		if (op[1] !=  -1) GameCanvas.sprites[op[1]].drawFrame(graphics, op[2], op[3], op[4], op[5]);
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
		// fills (row offset, column) pairs of this list with values taken from the effect queue
		int needed = (op.length - 1) / 2;
		// When too few values are queued, the rows and the queue are left untouched.
		if (GameCanvas.actionId >= needed) {
		    for (int k = 1; k < op.length; k += 2) {
			short rowOffset = op[k];
			short column = op[k + 1];
			cmds[row + rowOffset][column] =  (short) GameCanvas.effectQueue[--GameCanvas.actionId];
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
		drawWrappedText(graphics, getString((GameCanvas.entityTypeFlags[op[1]])), op[2], op[3], op[4], op[5], op[6], op[7], op[8], op[9]);
		break;
	    }
	    case 19:
	    {
		drawCommands(graphics, getCommand(op[1]));
		break;
	    }
	    case 17:
	    {
		graphics.translate(op[1], op[2]);
		// Translations are summed and undone after the last row, so a nested list leaves the
		// origin unchanged.
		offsetX += op[1];
		offsetY += op[2];
	    }
            }
        }
        if (offsetX != 0 || offsetY != 0) graphics.translate(-offsetX, -offsetY);
    }

    public static final int updateUnit(short[][] cmds, int row, int textId) {
        layoutText(getString(textId), getShort(cmds, row, 7), getShort(cmds, row, 5));
        setShort(cmds, row, 1, textId);
        // Each press advances the page by op[9]; finishing resets op[8] to 0 and returns 1. Since
        // counter / 2 is the line count, with counter 10 and a step of 2 it finishes at progress
        // 4, because (4 + 2) * 2 >= 10.
        if (isPressed(65568)) {
            short progress;
            if (((progress = getShort(cmds, row, 8)) + getShort(cmds, row, 9)) * 2
		>= GameCanvas.counter) {
                setShort(cmds, row, 8, 0);
                clearInput();
                return(( (1)));
            }
            addShort(cmds, row, 8, getShort(cmds, row, 9));
            clearInput();
        }
        return(( (0)));
    }

    public static final void resetCooldowns() {
        GameCanvas.actionTimer = 100;
        for (int i = 0; i < 10; i++) {
            GameCanvas.bitmapData[i] =  0;
            // Only kind 0 starts with 3 uses, and applyMove spends one use per call.
            if (i == 0) GameCanvas.bitmapData[i] =  3;
        }
    }

    public static final void applyMove(Unit unit, int kind) {
        int maxHp = unit.x;
        int maxCooldown = unit.y;
        int percent = 100;
        // Kinds 0 and 3 restore 30%, kinds 1 and 4 restore 50% and any other kind restores 100%.
        // For example, x = 80 with kind 0 gives 24.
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
        int cooldownGain = maxCooldown * percent / 100;
        if (kind == 6) {
            unit.hp += hpGain;
            unit.cooldown += cooldownGain;
        } else if (kind < 3) unit.hp += hpGain;
        else unit.cooldown += cooldownGain;
        if (unit.hp > unit.x) unit.hp = unit.x;
        if (unit.cooldown > unit.y) unit.cooldown = unit.y;
        GameCanvas.bitmapData[kind]--;
    }

    public static final Sprite getBattleSprite(int index) {
        // Valid indexes are 0 to 25; any other index returns null.
        if (index < 26 && index >= 0) return(( (GameCanvas.battleSprites[index])));
        System.out.println(
	      new StringBuffer().append("ERROR : battle sprite index [").append(index)
		  .append("] is out of range").toString());
        return(( null));
    }

    public static final void resetBattle() {
        // Unit statics must be reset before the heroes are built.
        Unit.resetStatics();
        initHeroUnits();
        spawnEnemies(randomRange(1, 4));
        initMenuCursors();
        rebuildActiveHeroes();
        GameCanvas.turnIndex = 0;
        GameCanvas.phaseCounter = 0;
        GameCanvas.expGained = 0;
        GameCanvas.defendCount = 0;
        GameCanvas.autoPlay = true;
        GameCanvas.attackMode = false;
        GameCanvas.battleOver = true;
        GameCanvas.combo = 0;
        setMenuCursor(GameCanvas.combo, 3);
        GameCanvas.attackCount = 0;
    }

    static {
        cursorTimer = 200;
        chapterIds = new int[] { -1, 1258, 1259, 1261 };
        spriteIds = new int[]{ 1220, 1221, 1222, 1223 };
        argCounts
	    = (new int[] { 2, 1, 3, 4, 4, 4, 4, 7, 6, 6, 7, 5 });
        counters = new int[40];
        panelPixels = new int[2400];
    }
}
