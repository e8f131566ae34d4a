import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable {
public static int screenId;
public static int subState;
public static int backScreen;
public static boolean running;
public static Graphics graphics;
public static int frameTick;
public static long startTime;
public static boolean frameReady;
public static long elapsed;
public static short[][] tileData;
public static int cameraX;
public static int cameraY;
public static final int[][] menuPoints = {{73, 96}, {96, 115}, {93, 145}, {55, 145}, {49, 115}};
public static int menuSelection;
public static int stepLimit = 200;
public static final int[] itemNameIds = {-1, 1258, 1259, 1261};
public static final int[] menuTextIds = {1220, 1221, 1222, 1223};
public static String[] labels;
public static String[] labelsAlt;
public static int[] counters = new int[40];
public static int counter;
public static String currentMessage;
public static int color;
public static int layerCount = 2;
public static short fontHeight;
public static short barWidth;
public static short charWidth;
static char[] digitBuffer = new char[16];
public static byte[][][] scripts;
public static short[] mapCellsA;
public static short[] entryFlags;
public static int[][] scriptOffsets;
public static boolean busy;
private static int[] panelPixels = new int[2400];
public static int cursorX;
public static int cursorY;
public static int cursorIndex;
public static int[] cache;
public static int pageIndex;
public static int pageCount;
public static int dialogIndex;
public static int dialogLine;
public static int dialogTimer;
public static int fadeLevel;
public static int fadeStep;
public static int shakeTimer;
public static boolean needsRedraw;
public static int menuIndex;
public static byte[][] mapLayers;
static int loadStep;
public static int loadTotal;
public static int activeScript;
public static Sprite[] sprites;
public static boolean isShop;
private static int pendingKey;

public final void paint(Graphics g) {
        try {
            // Helpers draw through the static graphics field, which is cleared after the handler
            // so no Graphics is held past this paint.
            graphics = g;
            Actor.graphics = g;
            frameTick++;

            switch (screenId) {
            	case 0:
                    initGame();
                    break;
                case 2:
                    paintIntro();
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
                        unloadLevel();
                        initScreens(0);
                        menuIndex = 0;
                        setScreen(2);
                    } else if (isPressed(0x00040000)) {
                    }
                    break;
                case 14:
                    renderFrame();
                    drawSaveMessage();
                    handleFire(0);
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
                    updateState();
                    break;
                case 32:
                    unloadLevel();
                    setScreen(9);
                    // frameTick is reset after the switch to screen 9, so the loading screen
                    // counts from this frame.
                    frameTick = 0;
                    break;
                default:
                    break;
                case 33:
                    paintCredits();
                    break;
                case 34:
                    fillScreen(0);
                    drawWrappedText(graphics, getString(1269), 120, 160, 3, 0, 0xFFFFFF, 208, 0, 0xFF);
                    if (frameTick > 50) {
                        unloadLevel();
                        initScreens(0);
                        menuIndex = 0;
                        setScreen(2);
                    }
                    break;
                case 35:
                    drawSlot();
                    break;
                case 36:
                    updateScreen();
                    break;
                case 37:
                    String label = "声音:开";
                    fillScreen(0);
                    drawButtons("修改", "返回");
                    if (!isShop) {
                        label = "声音:关";
                    }
                    drawText(graphics, label, 120, 160, 3, 0, 0);
                    // isShop works as the sound flag here. Turning it off stops music and sets
                    // pendingKey to -1, and turning it on starts looped track 0.
                    if (isPressed(0x00050020)) {
                        isShop = !isShop;
                        if (!isShop) {
                            stopMusic();
                            pendingKey = -1;
                        } else if (isShop) {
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
            advanceInput();
        } catch (Exception ex) {
            System.out.println("ERROR during paint : " + ex);
            ex.printStackTrace();
        }
        if (backScreen == 8 && screenId == 14 && frameTick == 0) {
            DebugTrace.printReport();
        }
        // This is set even when a handler threw, since the catch above lets paint finish.
        frameReady = true;
        return;
    }

    /**
     * Read a 16-bit little-endian short from stream with 2 bytes.
     */
    public static final short readShort2(DataInputStream dataOut) throws IOException {
        // Java evaluates operands left to right, so the first byte read is the low byte: 0x34 then
        // 0x12 gives 0x1234. At end of stream read() returns -1, which the mask turns into 0xFF
        // instead of an error.
        return (short) ((dataOut.read() & 0xFF) + ((dataOut.read() & 0xFF) << 8));
    }

    /**
     * Read a 16-bit little-endian short from byte array at offset.
     */
    public static final short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset++] & 0xFF) + ((data[offset] & 0xFF) << 8));
    }

    /**
     * Write a 16-bit little-endian short to byte array at offset.
     */
    public static final void writeShortAt(byte[] data, int offset, short value) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset] = (byte) ((value & 0xFF00) >> 8);
    }

    /**
     * Read a 32-bit little-endian int from byte array at offset.
     */
    public static final int readIntAt(byte[] data, int offset) {
        // Bytes 78 56 34 12 give 0x12345678. The top byte lands in the sign bit, so 0x80 there
        // yields a negative int.
        return (data[offset++] & 0xFF) | (((data[offset++] & 0xFF) << 8) | (((data[offset++] & 0xFF) << 16) | ((data[offset] & 0xFF) << 24)));
    }

    /**
     * Write a 32-bit little-endian int to byte array at offset.
     */
    public static final void writeIntAt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset++] = (byte) ((value & 0xFF00) >> 8);
        data[offset++] = (byte) ((value & 0xFF0000) >> 16);
        // The byte cast keeps only the low eight bits, so the sign extension from >> on a negative
        // value has no effect.
        data[offset] = (byte) ((value & 0xFF000000) >> 24);
    }

    /**
     * Load a string table from archive at resource index.
     */
    private static String[] loadStrings(int resIdx) throws Exception {
        loadResource("/18");
        byte[] data = readChunkBytes(resIdx);
        closeResource();
        return parseStrings(data);
    }

    /**
     * Parse byte array into string array (short count + UTF strings).
     */
    public static final String[] parseStrings(byte[] data) {
        // Null input, a count above 32767 (read as a negative short), and truncated or malformed
        // UTF all return null rather than throwing, so callers must check for null.
        if (data == null) return null;
        try {
            InputStream stream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(stream);
            short count = readShort2(in);
            String[] result = new String[count];
            for (int i = 0; i < count; i++) result[i] = in.readUTF();
            in.close();
            stream.close();
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Get a string by index. Indices >= 1000 come from the second table.
     */
    public static final String getString(int idx) {
        // Ids of 1000 and up index labels, so 1258 reads labels[258], and smaller non-negative ids
        // index labelsAlt. Anything out of range returns null.
        if (idx >= 1000) {
            int li = idx - 1000;
            if (li < labels.length) return labels[li];
        } else if (idx >= 0 && idx < labelsAlt.length) {
            return labelsAlt[idx];
        }
        return null;
    }

    /**
     * Set a string by index.
     */
    public static final void setString(int idx, String value) {
        // There is no range check, so an id outside either table throws
        // ArrayIndexOutOfBoundsException.
        if (idx >= 1000) { labels[idx - 1000] = value; return; }
        labelsAlt[idx] = value;
    }

    /**
     * Split a string by a delimiter character into an array of substrings.
     */
    public static final String[] splitText(String s, int delim) {
        // The first pass counts pieces and the second fills them. "a``b" gives "a", "", "b". A
        // trailing delimiter adds no empty piece, so "a`" gives one piece, and an empty string
        // gives an empty array.
        int count = 0; int len = s.length();
        int idx;
        for (int pos = 0; pos < len; pos = idx + 1) { idx = s.indexOf(delim, pos); count++; if (idx == -1) break; }
        String[] result = new String[count];
        int start = 0; int pos = 0; count = 0;
        while (pos < len) { int end; if ((end = s.indexOf(delim, pos)) < start) end = len; result[count] = s.substring(start, end); start = pos = end + 1; count++; }
        return result;
    }

    /**
     * Initialize fixed font metrics.
     */
    private static void initFonts()
    {
    	// The returned Font is not kept, and all layout uses the fixed values below.
    	Font.getFont(64, 0, 8);
        fontHeight = 16;
        barWidth = 13;
        charWidth = 12;
    }

    /**
     * Get character width for rendering.
     */
    private static int getCharWidth(int ch, int flags) { return barWidth; }

    /**
     * Measure text width between two positions in a string.
     */
    private static int measureText(String s, int start, int end, int flags) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            // A backslash starts a three-character colour escape that takes no width.
            if (c == '\\') { i += 2; continue; }
            w += getCharWidth(c, flags);
        }
        return w;
    }

    /**
     * Layout word-wrapped text within maxWidth, storing line breaks in a ranges array.
     */
    public static final void layoutText(String s, int maxWidth, int flags) {
        // Strings are compared by reference, so passing the same String object again keeps the
        // previous counters, while an equal but distinct string is laid out anew. A null leaves
        // the last layout in place.
        if (currentMessage == s || s == null) return;
        currentMessage = s;
                        String[] lines = splitText(s, '`'); int charBase = 0; int curWidth = 0; int outputCount = 0;

        for (int i = 0; i < lines.length; i++) {
                                                StringBuffer buf = new StringBuffer(); int slen;
                                                if ((slen = lines[i].length()) == 0) continue;

                                                // A space is inserted whenever the running width
                                                // would reach maxWidth, so text without spaces still
                                                // gets break points. k-- retries the same character
                                                // after the space. With barWidth 13 and maxWidth
                                                // 240, 18 characters fit (234) and the 19th (247)
                                                // forces a break.
                                                for (int k = 0; k < slen; k++) {
                                                                                if ((curWidth += barWidth) < maxWidth) {
                                                                                                                buf.append(lines[i].charAt(k)); continue;
                }

                                                                                buf.append(' '); k--; curWidth = 0;
                            }

                                                lines[i] = buf.toString();
        }

        for (int li = 0; li < lines.length; li++) {

                                        // counters holds (start, end) pairs, one per output line,
                                        // and an empty segment between two '`' marks is stored as
                                        // -2, -2. With 40 slots, one layout holds at most 20
                                        // lines.
                                        if (lines[li].length() == 0) { counters[outputCount] = -2; counters[outputCount + 1] = -2; outputCount += 2; continue; }

                                        String[] words = splitText(lines[li], ' ');
                                        int lineStart = lines[li].charAt(0) == ' ' ? -1 : 0;
                                        curWidth = 0; int charNum = 0;

            for (int wi = 0; wi < words.length; wi++) {
                charNum += words[wi].length();
                curWidth += getCharWidth(' ', flags) + measureText(words[wi], 0, words[wi].length(), flags);
                if (wi < words.length - 1) {
                    int nw;

                    if ((nw = curWidth + getCharWidth(' ', flags) + measureText(words[wi + 1], 0, words[wi + 1].length(), flags)) > maxWidth) {
                        curWidth = 0;
                        // charBase + li gives an offset into the whole message: the lengths of the
                        // earlier segments plus one for each '`' removed before this segment.
                        counters[outputCount] = charBase + li + lineStart;
                        counters[outputCount + 1] = charBase + li + charNum;
                        lineStart = charNum; outputCount += 2;
                    }

                } else {
                    if (lines[li].length() > 1 && lines[li].charAt(lines[li].length() - 1) == ' ') {
                        charNum++;
                    }
                    counters[outputCount] = charBase + li + lineStart;
                    counters[outputCount + 1] = charBase + li + charNum;
                    outputCount += 2;
                }
            }

            charBase += lines[li].length();
        }

        // counter is twice the line count, since each line writes two entries.
        counter = outputCount;
    }
    
    /**
     * Draw left and right softkey labels.
     */
    private static void drawButtons(String left, String right) {
        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so with y at 320 the labels sit in the
        // bottom corners.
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
        // A negative colour draws nothing and returns x unchanged. Otherwise the return value is
        // the pen position after the last glyph.
        if (text == null || color < 0) return x;
        try {
            // HCENTER shifts by half the width rounded up: 26 pixels wide moves 13, and 27 moves
            // 14.
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) { int w = measureText(text, start, end, type); if ((anchor & Graphics.HCENTER) != 0) x -= w + 1 >> 1; else x -= w; }
            if ((anchor & Graphics.BOTTOM) != 0) y -= fontHeight;
            int origX = x; g.setColor(color); GameCanvas.color = color;
            for (int k = start; k < end; k++) {
            	char ch = text.charAt(k);
                // '`' is a line break: x returns to the start and y moves down fontHeight+2, which
                // is 18 pixels with the fixed metrics.
                if (ch == '`') { x = origX; y+= fontHeight+2; continue; }
                if (ch == '\\') {
                    // An escape needs two more characters. A trailing backslash throws
                    // StringIndexOutOfBoundsException, which the catch prints, so drawing ends at
                    // that point.
                    k++; char c1 = text.charAt(k); k++; char c2 = text.charAt(k);
                    if(c1 == 'C' || c1 == 'c') {
                        // "\Cn" switches to colour n, given as a digit, and "\CR" switches back to
                        // the colour saved in layerCount. Each switch stores the outgoing colour
                        // there, so R undoes one level only.
                        int newColor = (c2 == 'R' || c2 == 'r')? layerCount : (c2 - '0');
                        layerCount = GameCanvas.color; GameCanvas.color = newColor; continue;
                    }
                }
                drawChar(g, ch, x, y);
                x += getCharWidth(ch, type);
            }
        } catch (Exception ex) { Exception e = ex; ex.printStackTrace();
        }
        return x;
    }

    /**
     * Draw text with soft-wrap. Returns true if all lines fit, false if truncated.
     */
    public static final boolean drawWrappedText(Graphics g, String text, int x, int y, int anchor, int type, int color, int maxWidth, int startLine, int maxLines) {
        if (text == null) return true;
        layoutText(text, maxWidth, type);
        if (counter <= 0) return true;
        // counter/2 is the line count, so VCENTER lifts the text by half the block and BOTTOM by
        // all of it: 6 lines at fontHeight 16 give 48 and 96.
        if ((anchor & Graphics.VCENTER) != 0) y -= (fontHeight + 0) * counter / 2 / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y -= (fontHeight + 0) * counter / 2;
        // This is the index of the start entry of the last requested line, capped at the array
        // end; startLine 0 with maxLines 255 draws every line.
        int endLine = Math.min((startLine + maxLines - 1) << 1, counter - 1);
        int lastEnd = counters[counter - 1]; int charsLeft = 0;
        GameCanvas.color = color;

        for (int i = startLine << 1; i <= endLine; i += 2) {

                                        // When a line's span reaches the budget left in lastEnd,
                                        // only lastEnd characters from its start are drawn and the
                                        // call reports false.
                                        if (counters[i + 1] - counters[i] + 1 >= lastEnd) { drawTextRange(g, text, x, y, anchor, type, GameCanvas.color, counters[i], counters[i] + lastEnd); return false; }

                                        charsLeft = drawTextRange(g, text, x, y, anchor, type, GameCanvas.color, counters[i], counters[i + 1]);
                                        lastEnd -= counters[i + 1] - counters[i];
                                        if (charsLeft == -1) continue;
                                        y+= fontHeight+0;
        }

        return true;
    }

    /**
     * Draw a number to the screen using sprite digit glyphs.
     */
    static final int drawNumber(int num, int x, int y, int anchor) {
        int count = 0; int pos = num;
        if (num < 0) pos = -num;
        // A do-while is used so that 0 still yields one digit. Digits are stored least significant
        // first and drawn in reverse.
        do { digitBuffer[count++] = (char)(pos % 10 + '0'); } while ((pos /= 10) > 0);

         try {
            if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
                int w = 0;
                if (num < 0) w += 3;
                for (int di = 0; di < count; di++) w += 3;
                if ((anchor & Graphics.HCENTER) != 0) x -= (w + 1 >> 1);
                else x -= w;
            }

            if ((anchor & Graphics.BOTTOM) != 0) y -= 5;

            Sprite en = sprites[2];
            // No minus glyph is drawn; the digits of a negative number just start 4 pixels further
            // right.
            if (num < 0) x += 4;

            // The frame index is the character code minus 18: '0' (48) uses frame 30 and '9' uses
            // frame 39, taken from sprites[2], which must already be loaded.
            for (int idx = count - 1; idx >= 0; idx--) { en.drawFrame(graphics, digitBuffer[idx] - 18, x, y, 0); x += 4; }


        } catch (Exception ex) {
            Exception e = ex;
            ex.printStackTrace();
        }
        return x;
    }

    /**
     * Load and parse script data from a binary byte array.
     */
    public static final void loadScripts(byte[] data) {
        // Byte 0 is the group count, read signed, so a count above 127 turns negative and the
        // allocation throws. Each group then holds a 2-byte little-endian value for mapCellsA, a
        // 1-byte entry count and 2 skipped bytes.
        int p = 0; p++;
        short nl = (short) data[0];
        scripts = new byte[nl][][]; mapCellsA = new short[nl];
        scriptOffsets = new int[nl][];

        for (int i = 0; i < nl; i++) {
            mapCellsA[i] = (short)((data[p] & 0xFF) + (((data[p + 1] & 0xFF)) << 8)); p+=2; byte ne = data[p]; p++;
            p+=2; scripts[i] = new byte[ne][]; scriptOffsets[i] = new int[ne];

            for (int j = 0; j < ne; j++) {
                // Each entry has a type byte and one skipped byte, plus two more bytes for types 2
                // and 3, then a 2-byte command count. Each command has 2 skipped bytes, an opcode
                // count, and the opcodes with their arguments.
                int startP = p; byte t = data[p]; p++;
                p++;

                switch (t) {
                    case 2:
                        p+=2;
                        break;

                    case 3:
                        p+=2;
                        break;
                }

                short cl = (short)((data[p] & 0xFF) + ((data[p + 1] & 0xFF) << 8)); p+=2; int ch = p;

                for (int k = 0; k < cl; k++) {
                    p+=2; byte op = data[p]; p++;

                    // Opcodes of 100 and above get their argument size from getOpArgLength. An
                    // opcode below 100 with no case here is taken to have no arguments.
                    for (int m = 0; m < op; m++) { byte opc = data[p]; p++; if (opc >= 100) { p += getOpArgLength(opc); continue; }

                        switch (opc) {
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
                                // Plus binds tighter than shift, so this is ((opc-34)%3+1)<<1 plus
                                // 2: opcode 34 skips 4 bytes, 35 skips 6 and 36 skips 8.
                                p+=((opc - 34) % 3 + 1 << 1) + 2;
                                break;

                            case 37:
                            case 38:
                            case 39:
                                // This has the same shape without the extra 2: opcode 37 skips 2
                                // bytes, 38 skips 4 and 39 skips 6.
                                p+=(opc - 34) % 3 + 1 << 1;
                                break;
                          }
                    }
                }

                // Each entry is stored as its raw bytes plus two trailing bytes holding,
                // little-endian, the distance from the entry start to its command list.
                // scriptOffsets starts at that same distance.
                int sl = p - startP; scripts[i][j] = new byte[sl + 2]; scriptOffsets[i][j] = ch - startP;
                System.arraycopy(data, startP, scripts[i][j], 0, sl);
                scripts[i][j][sl] = (byte)(scriptOffsets[i][j] & 255);
                scripts[i][j][sl + 1] = (byte)(scriptOffsets[i][j] >> 8 & 255);
            }
        }

        entryFlags = new short[nl];
        resetScripts();
    }

    /**
     * Reset all script entries to their initial offsets.
     */
    public static final void resetScripts() {
        busy = false;

        // Every entry flag and activeScript go to -1, and busy goes to false.
        for (int idx = 0; idx < entryFlags.length; idx++) entryFlags[idx] = -1;
        for (int ti = 0; ti < mapCellsA.length; ti++) { byte[][] sn = scripts[ti];
            for (int si = 0; si < sn.length; si++) { byte[] so = sn[si];
                scriptOffsets[ti][si] = (so[so.length - 2] & 0xFF) + ((so[so.length - 1] << 8 & 0xFF)); }
        }
        activeScript = -1;
    }

    /**
     * Release script data and flags.
     */
    public static final void releaseScripts() {
        // After this, resetScripts throws NullPointerException until loadScripts runs again.
        scripts = null; mapCellsA = null; entryFlags = null; scriptOffsets = null;
    }

    /**
     * Fill the panel pixel table with the marker value 0xC0000000.
     */
    public static final void clearTable() {
        // -1073741824 is 0xC0000000 as a signed int, written into all 2400 slots.
        for (int idx = 0; idx < panelPixels.length; idx++) { panelPixels[idx] = -1073741824; }
    }
}
