import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable {
	public static int screenId;
	public static int bgIndex;
	public static int cursorX;
	public static int selectedHero;
	public static boolean paused;
	public static boolean dirty;
	private static int startupDelay;
	public static Graphics graphics;
	public static int loadStep;
	public static long startTime;
	public static long elapsedTime;
	public static boolean frameReady;
	private static int currentTrack = -1;
	public static long elapsed;
	public static short[][] currentTable;
	public static byte pushResult;
	public static int menuIndex;
	public static int cursorY;
	public static int gridCol;
	public static int gridRow;
	public static int highlight;
	public static final int[][] cursorPositions = { { 73, 96 }, { 96, 115 },
			{ 93, 145 }, { 55, 145 }, { 49, 115 } };
	public static int subScreenPos;
	public static boolean inputLocked;
	public static byte[][][] skillOptions = new byte[3][5][10];
	public static byte[][] slotTable = new byte[3][5];
	public static int tickerDelay = 200;
	public static final int[] roleNameIds = { 1249, 1252, 1251, 1248, 1250 };
	public static final int[] itemPrices = { 30, 50, 100, 30, 50, 100, 200,
			9999, 9999, 9999 };
	public static final int[] alertTextIds = { -1, 1258, 1259, 1261 };
	public static int loadingTextId;
	public static final int[] loadingTextIds = { 1220, 1221, 1222, 1223 };
	public static String[] battleInfo;
	public static String[] levelStrings;
	public static final int[] textBankIds = { 2, 1, 3, 4, 4, 4, 4, 7, 6, 6, 7, 5 };
	public static int tileSize;
	public static String resourceText;
	public static int spawnCount = 2;
	public static short mapWidth;
	public static short mapHeight;
	static char[] printBuffer = new char[16];
	public static byte[][][] tileLayers;
	public static short[] tileMap;
	public static short[] entityTemplates;
	public static boolean busy;
	public static boolean confirmed;
	public static int cellX;
	public static int cellY;
	public static int hintState;
	public static final int[] itemGenSkip = { 1030, 1031, 1035, 1033, 1037, 1034,
			1032, 1029, 1038, 1036, 1066, 1064, 1230, 1065, 1231, 1232, 1233,
			1234, 1235, 1236, 1237, 1238 };
	public static int targetLevel;
	public static final int[] extraBattleSpriteIds = { -1, 4, -1, 5, -1, 5, 4, 4, 7,
			-1, 6, 5 };
	public static int currentLevel = 1;
	public static Actor player;
	public static Actor enemyc;
	public static Actor bossEnemy;
	private static byte[] levelData;
	public static Actor[] mobList;
	public static Actor[] focusList;
	public static Actor[] bodyList;
	public static int mobCount;
	public static int focusCount;
	public static int drawCount;
	private static int mapPixelWidth;
	private static int mapPixelHeight;
	public static int cameraX;
	public static int cameraOffset;
	public static int cameraY;
	public static boolean gamePaused;
	public static boolean gameStarted;
	public static int pendingMusic;
	public static byte[][] animationTables;
	static int[] tileAttributes;
	static int tileAttributeCount;
	public static int minCameraX;
	public static int maxCameraX;
	public static int minCameraY;
	public static int maxCameraY;
	public static int viewX;
	public static int viewY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraSpeedX;
	public static int cameraSpeedY;
	public static int cameraMode;
	public static Actor focusActor;
	static int cameraShift;
	public static int levelCounter = 0;
	private static int[] levelLoadFlags;
	public static SpriteSheet[] sprites;
	public static SpriteSheet[] battleSprites;
	public static boolean newGame;
	public static byte[] flagBytes;
	public static int fadeLevel;
	public static int fadeColor;
	public static int tileAnimType;
	private static int fadeTarget;
	public static byte[] flagBuf;
	public static int[] scriptVars;
	public static int scriptDepth;
	public static byte[] returnStack;
	public static int returnStackTop;
	public static int overlayTimer;
	public static int yesTarget;
	public static int noTarget;
	public static int dialogFlags;
	public static String[] menuStrings;
	public static short[][] overlayCommands;
	public static short[][] heroCmds;
	public static short[][] bottomLayer;
	public static String mapName;
	public static String interactionText;
	public static final short[][] emptyCommandList;
	public static int money;
	public static int itemCost;
	public static int gridIndex;
	public static byte[] itemStock;
	public static Hero[] actors;
	public static int partyCount;
	public static boolean battleOver;
	public static int targetHero;
	public static int targetItem;
	public static final int[] battleSpriteMask;

	public static final void updateScreen() {
		if (battleOver) {
			paintBattle();
		} else {
			renderFrame();
		}

		if (cursorX == 0) {
			// Skill equip page
			if (hasFlag(7)) {
				drawCommands(graphics, currentTable);
				drawEquipIcons();

				if (hasFlag(1)) {
					cursorY = wrapCursor(5, false, cursorY);
					drawCursorAt(cursorPositions[cursorY][0],
							cursorPositions[cursorY][1]);
					drawText(graphics, getString(roleNameIds[cursorY]), 74, 170, 0, 0, 0);
					handleBack();
					return;
				}

				if (hasFlag(2)) {
					drawItemList();
					drawCursorAt(78 + gridCol * 20, 196 + gridRow * 20);

					gridCol = wrapCursor(5, false, gridCol);
					gridRow = wrapCursor(2, true, gridRow);

					int slot = computeSlot(5);
					int itemId;

					// Masked to 0..255 so the byte reads unsigned. 0 means no option.
					if ((itemId = skillOptions[selectedHero][cursorY][slot] & 255) != 0) {
						short nameId = findConfigEntry(itemId)[11];
						drawPanel(0, 260, 240, 20, true);
						drawText(graphics, getString(nameId), 120, 264, 17, 0,
								0);
					}

					// 196640 is the bitwise union of 65568 and 131072, so either mask enters here.
					// The inner test for 131072 tells them apart.
					if (isPressed(196640)) {
						if (isPressed(131072)) {
							updateFlags(2, 1);
							return;
						}

						int equipped = actors[selectedHero].skills[cursorY] & 255;
						// This reduces to itemId != 0 || equipped != 0. An empty option over an
						// empty slot does nothing.
						if (itemId != 0 || itemId == 0 && equipped != 0) {
							if (itemId == 0) {
								// an empty slot over an equipped skill removes it
								inputLocked = true;
							}
							resetTimer();
							updateFlags(2, 4);
							return;
						}
					}
				} else {
					drawItemList();
					drawItemPreview(inputLocked ? 1122 : 1011);

					highlight = wrapCursor(2, true, highlight);

					if (isPressed(196640)) {
						if (isPressed(131072)) {
							updateFlags(4, 2);
							return;
						}

						if (highlight == 0) {
							if (!inputLocked) {
								int slot = computeSlot(5);
								actors[selectedHero].setSkill(cursorY,
										skillOptions[selectedHero][cursorY][slot]);
							} else {
								// Clears the marker set when an empty option was chosen over an
								// equipped skill.
								actors[selectedHero].setSkill(cursorY, 0);
								inputLocked = false;
							}
						}

						updateFlags(4, 2);
					}
				}
				return;
			}
			drawEquipMenu();
		} else if (cursorX == 1) {
			// Item page
			if (hasFlag(7)) {
				drawCommands(graphics, currentTable);

				if (hasFlag(1)) {
					int lastCol = gridCol;
					int lastRow = gridRow;

					gridCol = wrapCursor(5, false, gridCol);
					gridRow = wrapCursor(2, true, gridRow);

					// Row-major index over a 5-wide grid: column 2, row 1 gives 7. Only 0-6 hold
					// items, and 7-9 are ignored on select.
					gridIndex = gridCol % 5 + gridRow * 5;

					if (lastCol != gridCol || lastRow != gridRow) {
						// Moving the cursor restarts the ticker delay.
						tickerDelay = 200;
					}

					drawCursorAt(70 + gridCol * 20, 107 + gridRow * 20);

					// Item counts.
					for (int i = 0; i < 7; i++) {
						int x = 82 + i % 5 * 20;
						int y = 122 + i / 5 * 20;
						drawNumber(itemStock[i], x, y, 17);
					}

					drawHint();

					if (gridIndex < 7) {
						drawTicker(1262 + gridIndex);
					}

					if (isPressed(196640)) {
						// While a message shows, the next press only dismisses it.
						if (pushResult != 0) {
							pushResult = 0;
							return;
						}

						if (isPressed(131072)) {
							subScreenPos = 0;
							currentTable = null;

							if (!battleOver) {
								screenId = 35;
								return;
							}
							screenId = 31;
							return;
						}

						if (gridIndex > 6) {
							return;
						}

						if (itemStock[gridIndex] > 0) {
							resetTimer();
							updateFlags(1, 2);
							return;
						}
						// Selecting an item with zero stock sets message 3 instead of opening the
						// confirm step.
						pushResult = 3;
						return;
					}
				} else if (hasFlag(2)) {
					drawItemPreview(1260);
					highlight = wrapCursor(2, true, highlight);

					if (isPressed(196640)) {
						if (isPressed(131072)) {
							updateFlags(2, 1);
							return;
						}
						if (highlight == 0) {
							updateFlags(2, 4);
							return;
						}
						updateFlags(2, 1);
						return;
					}
				} else if (hasFlag(4)) {
					drawPartyList();
					highlight = wrapCursor(partyCount, true, highlight);

					if (isPressed(196640)) {
						// Both substates are left whatever the key. The item is applied only under
						// 65568.
						updateFlags(4, 2);
						updateFlags(2, 1);

						if (isPressed(65568)) {
							// In battle the item is not applied here. The hero and item are stored
							// and control returns to screen 31.
							if (battleOver) {
								targetHero = highlight;
								targetItem = gridIndex;
								highlight = 0;
								subScreenPos = 0;
								beginBattleItemUse();
								screenId = 31;
							} else {
								applyMove(actors[highlight], gridIndex);
							}
						}

						highlight = 0;
					}
				}
				return;
			}
			drawMenuFrame();
		} else if (cursorX == 2) {
			// Status
			if (hasFlag(7)) {
				drawCommands(graphics, currentTable);

				if (hasFlag(1)) {
					int previous = gridCol;
					gridCol = wrapCursor(4, true, gridCol);
					drawCursorAt(91, 86 + gridCol * 20);
					if (previous != gridCol) {
						tickerDelay = 200;
					}
					// Four lines per hero: hero 1, row 2 gives 1213.
					drawTicker(1207 + selectedHero * 4 + gridCol);
					if (isPressed(131072)) {
						subScreenPos = 0;
					}
				}
				return;
			}
			drawSkillMenu();
		} else if (cursorX == 3) {
			// Shop
			if (hasFlag(7)) {
				drawCommands(graphics, currentTable);

				if (hasFlag(1)) {
					int lastCol = gridCol;
					int lastRow = gridRow;

					gridCol = wrapCursor(5, false, gridCol);
					gridRow = wrapCursor(2, true, gridRow);

					gridIndex = gridCol % 5 + gridRow * 5;
					itemCost = itemPrices[gridIndex];
					setShort(currentTable, 2, 1, itemCost);
					setShort(currentTable, 4, 1, money);

					if (lastCol != gridCol || lastRow != gridRow) {
						tickerDelay = 200;
					}

					drawCursorAt(70 + gridCol * 20, 99 + gridRow * 20);

					if (gridIndex < 7) {
						drawTicker(1262 + gridIndex);
					}

					drawHint();
					if (isPressed(196640)) {
						if (pushResult != 0) {
							pushResult = 0;
							return;
						}
						if (isPressed(131072)) {
							subScreenPos = 0;
							currentTable = null;
							screenId = 35;
							return;
						}

						if (gridIndex > 6) {
							return;
						}

						if (money >= itemCost) {
							// Stock is capped at 99. Buying at the cap sets pushResult 2, and too
							// little money sets 1.
							if (itemStock[gridIndex] < 99) {
								resetCursor();
								updateFlags(1, 2);
								return;
							}
							pushResult = 2;
							return;
						}
						pushResult = 1;
						return;
					}
				} else if (hasFlag(2)) {
					drawItemPreview(1023);
					highlight = wrapCursor(2, true, highlight);

					if (isPressed(196640)) {
						if (isPressed(131072)) {
							updateFlags(2, 1);
							return;
						}
						if (highlight == 0) {
							// Money is taken only when the first option is confirmed.
							money -= itemCost;
							itemStock[gridIndex]++;
						}
						updateFlags(2, 1);
					}
				}
				return;
			}
			drawStatus();
		} else {
			drawSaveMessage();
		}

		handleFire(65568);
	}

	private static void updateGameState() {
		renderFrame();

		elapsed += 1L;

		switch (bgIndex) {
		case 5:
			drawCommands(graphics, getCommand(10));
			// elapsed counts frames spent in this state, so presses in the first four frames are
			// ignored.
			if (isPressed(65568) && elapsed > 4L) {
				if (yesTarget >= 0 && (dialogFlags & 2) != 0 || noTarget >= 0
						&& (dialogFlags & 2) == 0) {
					// If the target for the branch picked by dialogFlags flag 2 is set, this moves
					// to state 6, which draws nothing further here.
					bgIndex = 6;
					if ((dialogFlags & 2) != 0) {
						return;
					}
					break;
				}
				screenId = 8;
				bgIndex = 0;
				// The previous scriptVars[255] is pushed before the answer overwrites it. The byte
				// cast keeps only its low 8 bits.
				returnStack[++returnStackTop] = (byte) scriptVars[255];
				scriptVars[255] = 0;
				if (enemyc != null) {
					enemyc.endInteraction(player, 0, 0, 0, 0);
				}
				clearInput();
				return;
			}
			// Key 131072 pushes the old value the same way but stores 1 instead of 0.
			if (isPressed(131072)) {
				screenId = 8;
				bgIndex = 0;
				returnStack[++returnStackTop] = (byte) scriptVars[255];
				scriptVars[255] = 1;
				if (enemyc != null) {
					enemyc.endInteraction(player, 0, 0, 0, 0);
					return;
				}
			}
			break;
		case 6:
		case 14:
			return;
		// After the delay any key closes this message, and no result is pushed.
		case 7:
			drawCommands(graphics, getCommand(12));
			if (anyPressed() && elapsed > 4L) {
				screenId = 8;
				bgIndex = 0;
				if (enemyc != null) {
					enemyc.endInteraction(player, 0, 0, 0, 0);
				}
				clearInput();
			}
			break;
		case 11:
			drawCommands(graphics, getCommand(11));
			if (anyPressed() && elapsed > 4L) {
				screenId = 8;
				bgIndex = 0;
				returnStack[++returnStackTop] = (byte) scriptVars[255];
				scriptVars[255] = 0;
				if (enemyc != null) {
					enemyc.endInteraction(player, 0, 0, 0, 0);
				}
				clearInput();
				return;
			}
			break;
		default:
			break;
		}
	}

	private static void updateWorld() {
		if (tileAnimType != 0) {
			boolean faded;

			// Actors advance animation frames only once updateFade reports true.
			if (faded = updateFade()) {
				for (int i = 0; i < drawCount; i++) {
					Actor entity;
					if ((entity = bodyList[i]) != null) {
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

			if (hintState >= 5) {
				busy = true;
			}

			// Drains every active track at once, then skips the camera update and drawing for this
			// frame.
			if (confirmed) {
				while (hasActiveTracks()) {
					updateTracks();
				}

				confirmed = false;
				return;
			}

			updateCamera(1);
		}

		renderFrame();

		if (isPressed(262144)) {
			// the main menu is only reachable while the world is not busy
			if (!busy) {
				cursorX = 0;
				currentTable = getCommand(76);
				setScreen(14);
				return;
			}
		} else if (isPressed(131072) && !busy) {
			setScreen(35);
		}
	}

	private static void updateSprites() {
		// busy freezes the player but not the mobs.
		if (!busy) {
			player.update();
		}

		for (int i = 0; i < mobCount; i++) {
			if (mobList[i] != null
					&& (mobList[i].state < 2 && (mobList[i].flags & 32) == 0 || (mobList[i].flags & 16) != 0)) {
				mobList[i].update();
			}
		}
	}

	// Inserts the actor into the draw list, kept sorted by depth.
	private static void addToDrawList(Actor actor) {
		int i = 0;

		// Stops at the first entry whose depth is not less, so a new actor goes before existing
		// ones of equal depth. Inserting depth 3 into [1,3,5] gives [1,3(new),3,5]. bodyList needs
		// room for drawCount + 1.
		for (; i < drawCount && bodyList[i].depth < actor.depth; i++) {
			;
		}

		for (int k = drawCount; k > i; k--) {
			bodyList[k] = bodyList[k - 1];
		}

		bodyList[i] = actor;
		drawCount++;
	}

	private static void buildDrawList() {
		setClipRect(0, 0, 240, 320);
		drawCount = 0;
		for (int i = 0; i < mobCount; i++) {
			Actor actor;
			if (mobList[i] != null
					&& ((actor = mobList[i]).isNearPlayer() || (actor.flags & 16) != 0
							|| (actor.flags & 256) != 0)) {
				addToDrawList(actor);
			}
		}

		DebugTrace.endSample(6);

		if (hasActiveTracks()) {
			// Focus actors are drawn only while tracks are active.
			for (int i = 0; i < focusCount; i++) {
				Actor actor;
				if (focusList[i] != null && (actor = focusList[i]).isNearPlayer()
						&& (actor.flags & 128) == 0) {
					addToDrawList(actor);
				}
			}
		}

		// Flag 128 keeps an actor out of the draw list.
		if ((player.flags & 128) == 0) {
			addToDrawList(player);
		}

		DebugTrace.sampleCount = 0;

		// draw scene.
		for (int i = 0; i < drawCount; i++) {
			Actor actor = bodyList[i];
			actor.updateAndRender();
		}

		DebugTrace.endSample(7);
	}

	private static void renderFrame() {
		drawMap(viewX - cameraX, viewY);

		DebugTrace.endSample(3);

		buildDrawList();

		DebugTrace.endSample(4);

		if (!hasActiveTracks()) {
			DebugTrace.endSample(5);
		}

		// Interlaced fade bars.
		if (fadeLevel > 0) {
			graphics.setColor(fadeColor);

			// fadeLevel 255 gives a full 240 px bar, and 128 gives 120 px.
			int width = fadeLevel * 240 / 255;
			// Each pass draws two rows: the even one from the left edge and the odd one from the
			// right. 160 passes cover all 320 rows.
			for (int y1 = 0; y1 < 320;) {
				graphics.drawLine(0, y1, width, y1++);
				graphics.drawLine(240 - width, y1, 240, y1++);
			}
		}

		runDrawCommands(-1);

		if (overlayCommands == null) {
			drawBackground();
		}

		drawScene();
		drawLetterbox(0);

		// Screen flash.
		if (currentTrack != -1) {
			int fillColor = 0xFF0000;
			if (currentTrack == 0) {
				fillColor = 0xFFE400;
			}

			fillScreen(fillColor);
			// Cleared after one fill, so the flash lasts a single frame. Track 0 is yellow, any
			// other track red.
			currentTrack = -1;
		}

		// State 5 shows the hint box, and higher values show a timed message.
		if (hintState >= 5) {
			if (hintState == 5) {
				drawHintBox();
				return;
			}
			drawTimedMessage();
		}
	}

	private static void drawBackground() {
		int color = 0;

		if (fadeLevel == 0) {
			// Compared by identity with the shared empty list, not by contents.
			if (bottomLayer != emptyCommandList) {
				drawCommands(graphics, bottomLayer);
			}

			if (heroCmds != emptyCommandList) {
				// This entry is zeroed before every draw of heroCmds.
				setShort(heroCmds, 0, 2, 0);
				drawCommands(graphics, heroCmds);
			}
		}

		if (overlayTimer > 0) {
			overlayTimer--;
		}

		// Relies on sprites[2], which load step 29 guarantees.
		sprites[2].drawFrame(graphics, 7, 0, 320, 0, 0, 0);
		sprites[2].drawFrame(graphics, 8, 240, 320, 0, 0, 0);
	}

	private static void processLoadStep() {
		drawLoadingScreen();

		if (runLoadStep(loadStep)) {
			fadeLevel = 255;

			if (fadeLevel > 0) {
				// With music pending, the level appears without a fade.
				if (pendingMusic != -1) {
					fadeLevel = 0;
				} else {
					startFade((byte) 5, 0);
					fadeTarget = 255;
				}
			}

			resetCamera();
			cellX = 0;

			// Layers are swapped once per game start.
			if (gameStarted) {
				swapLayers();
				gameStarted = false;
			}

			if (pendingMusic != -1) {
				playMusicLooped(pendingMusic);
				pendingMusic = -1;
			}

			// -1 makes the next loading screen fall back to the per-level text.
			loadingTextId = -1;
			setScreen(8);
		}
	}

	/**
	 * Draws the loading screen.
	 */
	private static void drawLoadingScreen() {
		fillScreen(0);

		// 62 is the last load step. Past it only the black fill is drawn.
		if (loadStep <= 62) {
			if (loadingTextId != -1) {
				drawWrappedText(graphics, getString(loadingTextId), 120, 160, 3, 0, 0xFFFFFF, 228, 0, 255);
			} else {
				drawWrappedText(
						graphics,
						getString(loadingTextIds[currentLevel
								% loadingTextIds.length]), 120, 160,
						3, 0, 0xFFFFFF, 228, 0, 255);
			}

			drawProgressBar(
					loadStep,
					62);
		}
	}

	/**
	 * Draws the progress bar while loading a level.
	 */
	static final void drawProgressBar(int current, int total) {
		// The clip stays limited to the bar area after return.
		graphics.setClip(0, 280, 240, 22);

		graphics.setColor(0x484848);
		graphics.fillRect(0, 280, 240, 2);

		if (current > 0) {
			graphics.setColor(0xFF0000);
			// total must be nonzero. Step 31 of 62 fills 120 px.
			graphics.fillRect(0, 280, current * 240 / total, 2);
		}
	}

	/**
	 * Runs one step of level loading; returns true once all steps are done.
	 */
	private static boolean runLoadStep(int step) {
		// Steps must run in order. 15 and 33 open the resource that the following sprite steps
		// read, and 29 and 60 close it. Steps 4-13 load tilesets 0-9, 16-28 sprites 0-12, and
		// 34-59 battle sprites by mask bits 0-25.
		try {
			if (step == 1) {
				// currentLevel indexes 12-entry tables here and at step 33, so it must stay below
				// 12.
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
				int tilesetIndex;
				loadTileset(tilesetIndex = step - 4);
				new StringBuffer().append("after CreateTilesetImage(").append(tilesetIndex).append(")").toString();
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
				int spriteIndex = step - 16;

				if (levelLoadFlags[spriteIndex] == 1) {
					sprites[spriteIndex] = loadSprite(spriteIndex);
				}
				return false;
			}
			if (step == 29) {
				// These shared sprites load only while sprites[2] is empty.
				if (sprites[2] == null) {
					sprites[2] = loadSprite(2);
					sprites[2].setRegion(0, 0, -1, -1);
					sprites[2].finish();

					sprites[4] = loadSprite(4);
					sprites[4].setRegion(0, 0, -1, -1);
					sprites[4].finish();
					sprites[3] = loadSprite(3);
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

				if (battleSprites[0] == null) {
					battleSprites[0] = loadSprite(0);
					battleSprites[1] = loadSprite(1);
					battleSprites[3] = loadSprite(3);
					battleSprites[8] = loadSprite(8);
					battleSprites[8].setRegion(0, 0, -1, -1);
					battleSprites[8].finish();
				}

				if (extraBattleSpriteIds[currentLevel] != -1) {
					battleSprites[extraBattleSpriteIds[currentLevel]] = loadSprite(
							extraBattleSpriteIds[currentLevel]);
					battleSprites[extraBattleSpriteIds[currentLevel]].setRegion(0, 0, -1,
							-1);
					battleSprites[extraBattleSpriteIds[currentLevel]].finish();
				}
				return false;
			}
			if (step < 60) {
				int spriteIndex = step - 34;

				// Bit n of the level's mask selects battle sprite n, so step 34 is bit 0.
				if ((battleSpriteMask[currentLevel] & 1 << spriteIndex) != 0) {
					battleSprites[spriteIndex] = loadSprite(spriteIndex);
					battleSprites[spriteIndex].setRegion(0, 0, -1, -1);
					battleSprites[spriteIndex].finish();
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
				loadEntities(false);
				updateLinkedEntities();
				initHeroUnits();

				if (newGame) {
					newGame = false;
					player.sendEvent(null, 21, 0, 0, 0);
				}

				levelCounter = 0;
				return false;
			}
			// Step 0 ends here unfinished. Only steps 62 and above return true.
			if (step <= 61) {
				return false;
			}
			return true;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ERROR while creating level : ").append(e)
					.append(" during step : ").append(step).toString());
			return false;
		}
	}

	/**
	 * Resets variables.
	 */
	public static final void resetLevelData() {
		for (int i = 0; i < scriptVars.length; i++) {
			scriptVars[i] = 0;
		}

		for (int i = 0; i < flagBuf.length; i++) {
			flagBuf[i] = 0;
		}

		// Starts at 1, so flagBytes[0] survives the reset.
		for (int i = 1; i < flagBytes.length; i++) {
			flagBytes[i] = 0;
		}

		resetCooldowns();
		resetFlags();
		clearCounts();
		clearHeroSlots();

		// -1 means no target. The dialog tests for >= 0.
		yesTarget = -1;
		noTarget = -1;
		interactionText = null;
		mapName = null;
		heroCmds = emptyCommandList;
		bottomLayer = emptyCommandList;
	}

	/**
	 * Clears the scene.
	 */
	public static final void resetScene() {
		startFade((byte) 0, 0);

		menuStrings = null;
		returnStackTop = 0;
		scriptDepth = 0;
		confirmed = false;
		overlayCommands = emptyCommandList;
		resourceText = null;
		enemyc = null;

		cameraX = 0;
		cameraY = 0;
		cameraOffset = 0;
		cameraShift = 0;

		// Limit the camera to the current map size.
		minCameraX = cameraX;
		maxCameraX = cameraX + mapPixelWidth - 240;
		minCameraY = cameraY;
		maxCameraY = cameraY + mapPixelHeight - 320;
	}

	/**
	 * Unloads current level.
	 */
	private static void unloadLevel() {
		resetScene();
		resetEntities();

		levelData = null;
		Actor.resetStatics();

		releaseScripts();
		releaseSprites();
		clearLayers();
		releaseOptionalSprites();
		releaseOptionalTileSprites();

		// Clears the first 200 draw slots, so bodyList must hold at least 200.
		for (int i = 0; i < 200; i++) {
			if (bodyList[i] != null) {
				bodyList[i].anim = null;
				bodyList[i] = null;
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
		while (screenId != 11) {
			startTime = System.currentTimeMillis();

			if (!paused) {
				if (startupDelay > 0) {
					while (--startupDelay == 0) {
					}
				}

				frameReady = false;
				repaint();

				// repaint only queues a paint, so this polls every 10 ms until the paint sets
				// frameReady.
				while (!frameReady) {
					try {
						Thread.sleep(10L);
					} catch (Exception e) {
					}
				}
			}

			elapsedTime = System.currentTimeMillis() - startTime;

			// Cap the frame rate.
			while (elapsedTime > 0L && elapsedTime < 66L) {
				Thread.yield();
				elapsedTime = System.currentTimeMillis() - startTime;
			}

			if (screenId == 8 && !hasActiveTracks() && System.currentTimeMillis() > startTime) {
			}
		}

		// The loop ends only when screenId becomes 11, which ends the application.
		JJSeedRPG.instance.destroyApp(true);
	}
}
