import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable {

	public static int gameState;
	public static int mainIndex;
	public static int dialogNumber;
	public static boolean isPause;
	public static Graphics g1;
	public static int frameCount;
	public static short[][] scriptCommands;
	public static int cameraX;
	public static int cameraY;
	public static int numberOfDialogPage;
	public static byte[][][] gameCheckpointInventory = new byte[3][5][10];
	public static byte[][] equipment = new byte[3][5];
	public static int defaultAmount = 200;
	public static final int[] AMOUNT_TABLE = { 30, 50, 100, 30, 50, 100, 200, 9999, 9999, 9999 };
	public static final int[] RESOURCE_IDS = { -1, 1258, 1259, 1261 };
	public static int menuIndex;
	public static final int[] IMAGE_IDS = { 1220, 1221, 1222, 1223 };
	public static String[] texts;
	public static final int[] TYPE_TABLE = { 2, 1, 3, 4, 4, 4, 4, 7, 6, 6, 7, 5 };
	public static int tick;
	public static int stateTimer;
	public static int moveStep = 2;
	public static short markX;
	public static short markY;
	public static short markLayer;
	static char[] charBuffer = new char[16];
	public static byte[][][] spriteData;
	public static short[] frameTable;
	public static short[] moduleTable;
	public static int[][] rects;
	public static boolean bExit;
	public static boolean confirmed;
	public static int viewX;
	public static int viewY;
	public static int currentIndex = 1;
	public static Actor player;
	public static Actor enemyChar;
	public static int[] palette;
	public static boolean checkpoint;
	public static int dropPlayerSale;
	public static int EXPIteam;
	public static int expOfEnemy;
	public static int bossNumberofHP;
	public static int bossNumber_Hp;
	static int keysPressed;
	static int tempKeysPressed;
	static int cacheKeyState;
	static int keysState;
	static int keysPushedFrameA;
	static int keysReleased;
	static int consecutiveFrames;
	public static byte[] buffer;
	public static byte[] buffer2;
	public static int xPlayer;
	public static int yPlayer;
	public static int dropPlayerAdditionalVAlUE;
	public static byte gameCheckpointPlayerBInventory;
	public static int fadeLevel;
	public static int backgroundColor;
	public static int nowFadeColor;
	public static int effectItems_Magic;
	private static int darkenBG;
	public static int cursorIndex;
	public static byte[][][] MapStateData;
	public static byte[] mapEntryData;
	public static byte[] timer;
	public static short[][] TEAM_SPEED;
	public static final short[] LEVEL_CHARS;
	public static int[] gameVar;
	public static byte[] flagBytes;
	public static int byteIndex;
	public static int timerA;
	public static int timerB;
	public static short[][] drawItems;
	public static short[][] eventCommands;
	public static short[][] dialogCommands;
	public static String txtA;
	public static String txtB;
	public static final short[][] emptyCmds;
	public static int bosshp;
	public static byte[] bossnumber;
	public static Unit[] INFORMATION_CHARSgame;
	public static int nTeam;
	public static int totalCheckpoint;
	private static int indexMusic;

	protected final void showNotify() {

		updateFrame();
	}

	public final void updateFrame() {

		if (isPause) {

			isPause = false;
		}

		// In state 8 with no active tracks and bExit clear, script 76 runs in state 14 instead of
		// resuming music. indexMusic -1 means no music.
		if (gameState == 8) {

			if (!hasActiveTracks() && !bExit) {

				dialogNumber = 0;
				scriptCommands = getCommand(76);
				setGameState(14);
			} else if (indexMusic != -1) {

				playMusicLooped(indexMusic);
			}
		} else if ((gameState == 31 || gameState == 2) && indexMusic != -1) {

			playMusicLooped(indexMusic);
		}

		clearInput();
	}

	public final void pauseGame() {

		stopMusic();
		isPause = true;
	}

	// maps a key code to its bit in the key state masks
	private static int keyToFlag(int keyCode) {
		// A negative code maps to the same flag as its positive value, and unknown codes give 0.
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

		if (keysPressed != 0) {

			consecutiveFrames = 0;
		}

		consecutiveFrames++;
		// Compared before keysState is overwritten: keysPushedFrameA restarts whenever the held
		// keys change, so it counts the frames a combination has stayed held.
		if (keysState != cacheKeyState) {

			keysPushedFrameA = -1;
		}

		if (keysState != 0) {

			keysPushedFrameA++;
		}

		keysState = cacheKeyState;
		// Presses made between frames are latched here and seen for exactly one frame.
		keysPressed = tempKeysPressed;
		tempKeysPressed = 0;
		keysReleased = 0;
	}

	protected final void keyPressed(int keyCode) {

		tempKeysPressed |= keyToFlag(keyCode);

		// While tracks play in state 8, any key other than key code 7 alone clears all input. The
		// check covers every press since the last frame.
		if (hasActiveTracks() && tempKeysPressed != 131072
				&& gameState == 8) {

			clearInput();
			return;
		}

		// Set at once, so a key released before the next frame still counts as held for that
		// frame.
		keysState |= tempKeysPressed;
		cacheKeyState |= tempKeysPressed;
	}

	protected final void keyReleased(int keyCode) {

		keysReleased |= keyToFlag(keyCode);
		// keysState keeps the key until advanceInput copies cacheKeyState.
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
	 * Layout of buffer: each gameVar as a short, one byte per timer entry, timerA and timerB as
	 * shorts, then txtA and txtB, each as a short length followed by one short per char.
	 * readHeader must read in this order. For example, txtA "ab" takes 6 bytes. A null text is
	 * written as length 0.
	 */
	public static final void packHeader() {

		int j = 0;
		int i;
		for (i = 0; i < gameVar.length; i++) {

			writeShortAt(buffer, j, (short) gameVar[i]);
			j += 2;
		}

		for (i = 0; i < timer.length; i++) {

			buffer[j++] = timer[i];
		}

		writeShortAt(buffer, j, (short) timerA);
		j += 2;
		writeShortAt(buffer, j, (short) timerB);
		j += 2;
		if (txtA != null) {

			char a_info[] = txtA.toCharArray();
			writeShortAt(buffer, j, (short) a_info.length);
			j += 2;
			for (i = 0; i < a_info.length; i++) {

				writeShortAt(buffer, j, (short) a_info[i]);
				j += 2;
			}
		} else {

			writeShortAt(buffer, j, (short) 0);
			j += 2;
		}

		if (txtB != null) {

			char b_info[] = txtB.toCharArray();
			writeShortAt(buffer, j, (short) b_info.length);
			j += 2;
			for (i = 0; i < b_info.length; i++) {

				writeShortAt(buffer, j, (short) b_info[i]);
				j += 2;
			}
		} else {

			writeShortAt(buffer, j, (short) 0);
		}
	}

	/**
	 * buffer2 layout: byte 0 is the marker 1, then 1 currentIndex, 2 the checkpoint flag, 3 to 10
	 * four shorts, 11 to 18 the position ints, 19 direction, 20 dropPlayerSale, 21
	 * totalCheckpoint, and 22 to 171 the 150 inventory bytes. After those come the TEAM_SPEED
	 * shorts, 15 equipment bytes, nTeam, bosshp and bossnumber. Byte values above 127 come back
	 * negative.
	 */
	public static final void saveCheckpoint(int c) {

		int j = 0;
		gameCheckpointPlayerBInventory = 1;
		packHeader();

		buffer2[j++] = gameCheckpointPlayerBInventory;

		buffer2[j++] = (byte) currentIndex;
		buffer2[j++] = (byte) (checkpoint ? 1 : 0);
		writeShortAt(buffer2, j, (short) EXPIteam);
		j += 2;
		writeShortAt(buffer2, j, (short) expOfEnemy);
		j += 2;
		writeShortAt(buffer2, j, (short) bossNumberofHP);
		j += 2;
		writeShortAt(buffer2, j, (short) bossNumber_Hp);
		j += 2;
		writeIntAt(buffer2, j, player.posX);
		j += 4;
		writeIntAt(buffer2, j, player.posY);
		j += 4;
		buffer2[j++] = (byte) player.direction;
		buffer2[j++] = (byte) dropPlayerSale;
		buffer2[j++] = (byte) totalCheckpoint;
		int co = 0;
		int mo = 0;
		int cu = 0;
		for (co = 0; co < 3; co++) {
			for (mo = 0; mo < 5; mo++) {
				for (cu = 0; cu < 10; cu++)
					buffer2[j++] = (byte) gameCheckpointInventory[co][mo][cu];
			}
		}

		// copy the live party stats back into the character table before writing it
		for (co = 0; co < nTeam; co++) {
			// Only columns 2 to 6, 8 and 10 to 14 are refreshed; the other columns keep their
			// table values. nTeam must not exceed the row count of TEAM_SPEED.
			TEAM_SPEED[co][2] = INFORMATION_CHARSgame[co].level;
			TEAM_SPEED[co][3] = (short) INFORMATION_CHARSgame[co].hp;
			TEAM_SPEED[co][4] = (short) INFORMATION_CHARSgame[co].mp;
			TEAM_SPEED[co][5] = (short) INFORMATION_CHARSgame[co].speed;
			TEAM_SPEED[co][6] = (short) INFORMATION_CHARSgame[co].attack;
			TEAM_SPEED[co][8] = (short) INFORMATION_CHARSgame[co].defense;
			TEAM_SPEED[co][10] = (short) INFORMATION_CHARSgame[co].agility;
			TEAM_SPEED[co][11] = INFORMATION_CHARSgame[co].exp;
			TEAM_SPEED[co][12] = INFORMATION_CHARSgame[co].expNext;
			TEAM_SPEED[co][13] = (short) INFORMATION_CHARSgame[co].maxHp;
			TEAM_SPEED[co][14] = (short) INFORMATION_CHARSgame[co].maxMp;
		}

		for (co = 0; co < TEAM_SPEED.length; co++) {
			for (mo = 0; mo < TEAM_SPEED[co].length; mo++) {
				writeShortAt(buffer2, j, (short) TEAM_SPEED[co][mo]);
				j += 2;
			}
		}
		for (co = 0; co < 3; co++) {
			for (mo = 0; mo < 5; mo++)
				buffer2[j++] = (byte) equipment[co][mo];
		}

		buffer2[j++] = (byte) nTeam;
		writeShortAt(buffer2, j, (short) bosshp);
		j += 2;

		for (co = 0; co < bossnumber.length; co++) {
			buffer2[j++] = (byte) bossnumber[co];
		}

		System.out.println("SaveCheckpoint, size:" + j);
		saveRecords();
	}

	public static final void loadCheckpoint() {

		stopMusic();
		readHeader();

		// Starts at 1 to skip the marker byte.
		int i = 1;
		currentIndex = buffer2[i++];
		clearMapInfo();
		if (buffer2[i++] != (checkpoint ? 1 : 0)) {

			Keysdownpressed();
		}

		EXPIteam = readShortAt(buffer2, i);
		i += 2;
		expOfEnemy = readShortAt(buffer2, i);
		i += 2;
		bossNumberofHP = readShortAt(buffer2, i);
		i += 2;
		bossNumber_Hp = readShortAt(buffer2, i);
		i += 2;
		// The saved position goes to xPlayer and yPlayer, not back into player.
		xPlayer = readIntAt(buffer2, i);
		i += 4;
		yPlayer = readIntAt(buffer2, i);
		i += 4;
		// Byte 19 holds the direction that saveCheckpoint wrote.
		dropPlayerAdditionalVAlUE = buffer2[i++];
		dropPlayerSale = buffer2[i++];
		totalCheckpoint = buffer2[i++];

		int co = 0;
		int mo = 0;
		int cu = 0;
		for (co = 0; co < 3; co++) {
			for (mo = 0; mo < 5; mo++) {
				for (cu = 0; cu < 10; cu++)
					gameCheckpointInventory[co][mo][cu] = buffer2[i++];
			}
		}

		for (co = 0; co < TEAM_SPEED.length; co++) {
			for (mo = 0; mo < TEAM_SPEED[co].length; mo++) {
				TEAM_SPEED[co][mo] = readShortAt(buffer2, i);
				i += 2;
			}
		}

		for (co = 0; co < 3; co++) {
			for (mo = 0; mo < 5; mo++)
				equipment[co][mo] = buffer2[i++];
		}

		nTeam = buffer2[i++];
		bosshp = readShortAt(buffer2, i);
		i += 2;
		for (co = 0; co < bossnumber.length; co++) {
			bossnumber[co] = buffer2[i++];
		}

		System.out.println("LoadCheckpoint, size:" + i);
	}

	public static final void readHeader() {

		int j = 0;
		int i;
		// clear the trailing byte of every map state entry
		for (i = 0; i < MapStateData.length; i++) {

			for (int l = 0; l < MapStateData[i].length; l++) {

				// loadMapTiles makes each entry one byte longer than its resource data. That extra
				// byte is runtime state and is cleared before the saved header is applied.
				MapStateData[i][l][MapStateData[i][l].length - 1] = 0;
			}
		}

		for (i = 0; i < gameVar.length; i++) {

			gameVar[i] = readShortAt(buffer, j);
			j += 2;
		}

		for (i = 0; i < timer.length; i++) {

			timer[i] = buffer[j++];
		}

		timerA = readShortAt(buffer, j);
		j += 2;
		timerB = readShortAt(buffer, j);
		j += 2;
		eventCommands = emptyCmds;
		dialogCommands = emptyCmds;
		char a_info[] = null;
		short n = readShortAt(buffer, j);
		j += 2;
		// A zero length keeps the current txtA rather than clearing it. The same holds for txtB.
		if (n > 0) {

			a_info = new char[n];
			for (i = 0; i < a_info.length; i++) {

				a_info[i] = (char) readShortAt(buffer, j);
				j += 2;
			}

			txtA = new String(a_info);
		}

		char b_info[] = null;
		n = readShortAt(buffer, j);
		j += 2;
		if (n > 0) {

			b_info = new char[n];
			for (i = 0; i < b_info.length; i++) {

				b_info[i] = (char) readShortAt(buffer, j);
				j += 2;
			}

			txtB = new String(b_info);
		}
	}

	public static final void loadRecords() {

		try {

			int i = 2;
			RecordStore rs = RecordStore.openRecordStore("/jjseedrpg.sav", true);
			// Records are read only when exactly two exist; otherwise both buffers keep their
			// contents. Errors are printed and swallowed.
			if (rs.getNumRecords() == i) {

				rs.getRecord(1, buffer, 0);
				rs.getRecord(2, buffer2, 0);
			}

			rs.closeRecordStore();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static final void saveRecords() {

		try {

			RecordStore rs = RecordStore.openRecordStore("/jjseedrpg.sav", true);
			int i = rs.getNumRecords();
			// With fewer than two records, records 1 and 2 are deleted, ignoring failures, and
			// both buffers are added anew. Otherwise records 1 and 2 are overwritten in place.
			if (i < 2) {

				try {

					rs.deleteRecord(1);
				} catch (Exception e) {

				}

				try {

					rs.deleteRecord(2);
				} catch (Exception e) {

				}

				rs.addRecord(buffer, 0, buffer.length);
				rs.addRecord(buffer2, 0, buffer2.length);
			} else {

				rs.setRecord(1, buffer, 0, buffer.length);
				rs.setRecord(2, buffer2, 0, buffer2.length);
			}

			rs.closeRecordStore();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Returns true only while a case 4 or 5 fade is still running.
	 */
	public static final boolean updateFade() {
    boolean running = false;
    switch(nowFadeColor) {

            case 4:
                backgroundColor = 0;
                // Steps of 30 pass 255 on the ninth frame (270), so this fade lasts nine frames.
                darkenBG += 30;
                if (darkenBG > 255) {
                    if (effectItems_Magic == 0) {

                        startFade((byte) 0, 0);
                    } else {

                        fadeLevel = 254;
                        startFade((byte) 5, effectItems_Magic);
                        // Must follow startFade, which zeroes darkenBG, so the fade back starts
                        // from full 255.
                        darkenBG = 255;
                        if (effectItems_Magic > 0) {
                            getActor(effectItems_Magic).update();
                            running = true;
                        }
                    }
                } else {

                    fadeLevel = darkenBG;
                    running = true;
                }
                break;

            case 5:
                running = true;
                // Counts down by 30: 255, 225 … 15, then -15 ends the fade on the ninth frame.
                darkenBG -= 30;

                if (darkenBG < 0) {

                    running = false;
                    fadeLevel = 0;
                    startFade((byte) 0, 0);
                } else {
                    fadeLevel = darkenBG;
                }
                break;

            case 6:
                darkenBG++;
                if (darkenBG > 4) {
                    if (addShort(getCommand(6), 3, getCommandValue(6, 3, 1)) != 0) {
                        startFade((byte) 0, 0);
                        drawItems = emptyCmds;
                        if (enemyChar != null)
                            enemyChar.onHit(player, 0, 0, 0, 0);
                    }
                }
                break;

            case 11:
                darkenBG++;
                int count = 0;
                boolean hasExit = false;

                // count the selectable entries and move the cursor marker onto the current one
                for (int i = 0; i < drawItems.length; i++) {
                    short type = drawItems[i][0];
                    // Types 14 and 15 are selectable and type 16 enables exit. The last row is the
                    // cursor marker: it is placed 8 left of and 2 below a type 14 entry, or takes
                    // a copy of a type 15 row without its type column.
                    if (type == 14 || type == 15) {
                        if (count == cursorIndex) {
                            if (type == 14) {
                                drawItems[drawItems.length - 1][4] = (short) (drawItems[i][2] - 8);
                                drawItems[drawItems.length - 1][5] = (short) (drawItems[i][3] + 2);
                            } else if (type == 15) {
                                System.arraycopy(drawItems[i], 1, drawItems[drawItems.length - 1], 1, drawItems[i].length - 1);
                            }
                        }
                        count++;
                    }
                    if (type == 16) {
                        hasExit = true;
                    }
                }
                // 20500 = 16384+4096+16+4, the flags of key codes 1 and 3 and digits 4 and 2. The
                // cursor wraps from 0 to the last entry.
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
                    drawItems = emptyCmds;
                    // flagBytes works as a stack: the previous gameVar[255] is pushed before the
                    // menu result overwrites it, and exit stores -1.
                    flagBytes[++byteIndex] = (byte) gameVar[255];
                    gameVar[255] = -1;
                    if (enemyChar != null)
                        enemyChar.onHit(player, 1, 0, 0, 0);
                } else if (confirmed || darkenBG > 4 && isPressed(327712)) {
                    startFade((byte) 0, 0);
                    drawItems = emptyCmds;
                    if (count > 0) {
                        flagBytes[++byteIndex] = (byte) gameVar[255];
                        gameVar[255] = (short) cursorIndex;
                    }
                    if (enemyChar != null)
                        enemyChar.onHit(player, 1, 0, 0, 0);
                }
                break;

            case 13:
                darkenBG++;
                // Rebuilt every frame. Command 52 replaces it while Actor.totalItems is not -1.
                drawItems = getCommand(6);

                setShort(drawItems, 2, 1, -1);
                setShort(drawItems, 3, 1, effectItems_Magic);
                if (Actor.totalItems != -1) {

                    drawItems = getCommand(52);
                }


                if (confirmed || darkenBG > 4 && addShort(drawItems, 3, getShort(drawItems, 3, 1)) != 0) {
                    startFade((byte) 0, 0);
                    drawItems = emptyCmds;
                    Actor.totalItems = -1;
                    if (enemyChar != null)
                        enemyChar.onHit(player, 1, 0, 0, 0);
                }
                break;

            default:
                break;
        }
        return running;
    }

	public static final void startFade(byte color, int p) {

		nowFadeColor = color;
		effectItems_Magic = p;
		darkenBG = 0;
	}

	public static final void setClipRect(int x, int y, int w, int h) {

		g1.setClip(x, y, w, h);
	}

	public static final void fillScreen(int color) {

		g1.setColor(color);
		// Leaves the clip at the full 240 by 320 screen.
		g1.setClip(0, 0, 240, 320);
		g1.fillRect(0, 0, 240, 320);
	}

	public static final void loadMapTiles() throws Exception {

		int j = 0;
		int i;
		loadResource("/17");
		byte b[] = readChunkBytes(0);
		// Counts are unsigned 16-bit little-endian, so bytes 0x2C, 0x01 give 300.
		int k = b[j++] & 0xff;
		k += (b[j++] & 0xff) << 8;
		MapStateData = new byte[k][][];
		timer = new byte[k];
		for (i = 0; i < k; i++) {

			int c = b[j++] & 0xff;
			MapStateData[i] = new byte[c][];
			for (int m = 0; m < c; m++) {

				int l = b[j++] & 0xff;
				MapStateData[i][m] = new byte[l + 1];
				System.arraycopy(b, j, MapStateData[i][m], 0, l);
				j += l;
			}
		}

		k = b[j++] & 0xff;
		k += (b[j++] & 0xff) << 8;
		// 13 bytes per entry
		mapEntryData = new byte[k * 13];
		System.arraycopy(b, j, mapEntryData, 0, k * 13);
		closeResource();
	}

	public static final void loadTables() throws Exception {

		loadResource("/17");
		InputStream is = new ByteArrayInputStream(readChunkBytes(2));
		DataInputStream dis = new DataInputStream(is);
		// Unlike chunk 0, this chunk is read big-endian through DataInputStream: w rows of h
		// shorts.
		short w = dis.readShort();
		short h = dis.readShort();
		TEAM_SPEED = new short[w][h];
		for (int i = 0; i < w; i++) {

			for (int j = 0; j < h; j++) {

				TEAM_SPEED[i][j] = dis.readShort();
			}
		}

		dis.close();
		is.close();
	}

	/**
	 * With f false, returns the sum of 2..lv times 10: lv 4 gives (4+3+2)*10 = 90, and lv 1 or
	 * less gives 0. With f true, returns expNext plus lv*10: 90 and lv 5 give 140. Results above
	 * 32767 wrap.
	 */
	public static final short calcStat(int lv, boolean f, Unit ch) {

		int w = 0;
		if (!f) {

			for (int i = lv; i > 1; i--) {

				w += i;
			}

			w = w * 100 / 10;
		} else {

			w = ch.expNext + lv * 100 / 10;
		}

		return (short) w;
	}

	/**
	 * Sums (i+1)*5 from the level down to 1, adds 15, divides by 10 and doubles. Level 3 gives
	 * 45+15 = 60, then 12; level 0 gives 2.
	 */
	public static final short calcXpNeeded(Unit ch1, Unit ch2) {

		int powerMax = 0;
		short lv = ch2.level;
		for (int i = lv; i > 0; i--) {

			powerMax += (i + 1) * 5;
		}

		powerMax += 3 * 5;
		powerMax /= 10;
		powerMax *= 2;
		return (short) powerMax;
	}

	public static final void addXp(Unit ch1, int levelEXPNPC) {
		ch1.exp += levelEXPNPC;
		// Experience stops at the cap LEVEL_CHARS[1], and reaching the cap grants no level. At
		// most one level is gained per call.
		if (ch1.exp >= LEVEL_CHARS[1])
			ch1.exp = LEVEL_CHARS[1];
		else if (ch1.exp >= ch1.expNext)
			levelUp(ch1, 1);
	}

	/**
	 * Takes 30% of base, rounded down, times l: base 45 with l 1 gives 13. A zero result, as for
	 * base 3, becomes randomRange(2, 5).
	 */
	public static final int scaledGain(int base, int l) {

		int c = (base * 3 / 10) * l;
		if (c == 0) {

			c = randomRange(2, 5);
		}

		return c;
	}

	public static final void levelUp(Unit ch, int l) {
    // Nothing changes at or above the level cap LEVEL_CHARS[0]. HP and MP refill to the new
    // maxima, and LEVEL_CHARS[2] to [7] cap the stats.
    if (ch.level < LEVEL_CHARS[0]) {

        ch.maxHp += scaledGain(ch.maxHp, l);
        if (ch.maxHp >= LEVEL_CHARS[2]) {
            ch.maxHp = LEVEL_CHARS[2];
        }
        ch.hp = ch.maxHp;

        ch.maxMp += scaledGain(ch.maxMp, l);
        if (ch.maxMp >= LEVEL_CHARS[3]) {
            ch.maxMp = LEVEL_CHARS[3];
        }
        ch.mp = ch.maxMp;
        ch.attack += scaledGain(ch.attack, l);
        if (ch.attack >= LEVEL_CHARS[4]) {
            ch.attack = LEVEL_CHARS[4];
        }
        ch.defense += scaledGain(ch.defense, l);
        if (ch.defense >= LEVEL_CHARS[5]) {
            ch.defense = LEVEL_CHARS[5];
        }

        ch.agility += scaledGain(ch.agility, l);
        if (ch.agility >= LEVEL_CHARS[6]) {
            ch.agility = LEVEL_CHARS[6];
        }
        ch.speed += scaledGain(ch.speed, l);
        if (ch.speed >= LEVEL_CHARS[7]) {
            ch.speed = LEVEL_CHARS[7];
        }
        ch.level += l;
        // exp must drop by the old expNext before that value is replaced.
        ch.exp -= ch.expNext;
        // Adds to the old expNext: 100 with a new level of 4 gives 100+50 = 150.
        ch.expNext = calcStat(ch.level + 1, true, ch);
        if (ch.level >= LEVEL_CHARS[0]) {
            ch.level = LEVEL_CHARS[0];
            // At the cap, expNext uses the sum formula and exp is set equal to it.
            ch.expNext = calcStat(LEVEL_CHARS[0], false, ch);
            ch.exp = ch.expNext;
        }
        ch.statsChanged = true;
    }
}
}
