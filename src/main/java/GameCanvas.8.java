import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

// Part 8 of 9 of the GameCanvas class. This part holds the battle logic: turn order, unit lists and targets,
// command menus, and the drawing of the battle, status panel, exit dialog, title and credits screens.
// Members used here but declared in other parts:
//   private static void initScreens(int index)
//   public static final void moveCursor(int index, boolean wrap, boolean flag)
//   public static final void setScreen(int screen)
//   public static final void resetGameData()
//   public static final void loadRecords()
//   public static final void saveRecords()
//   public static final void openMenu()
//   public static final void loadScene(int index)
//   public static final void resetCursor()
//   public static final void setMode(int mode)
//   private static void unloadLevel()
//   public static final void fillScreen(int color)
//   public static final void playMusicLooped(int track)
//   public static final void stopMusic()
//   public static final void drawTicker(int value)
//   public static final void drawCursorAt(int x, int y)
//   public static final boolean isPressed(int keys)
//   public static final int randomRange(int min, int max)
//   public static final void addXp(Unit unit, int amount)
//   public static final short[][] getCommand(int index)
//   public static final String getString(int index)
//   public static final void setString(int index, String text)
//   public static final void setShort(short[][] table, int x, int y, int value)
//   public static final void drawNumber(int value, int x, int y, int anchor)
//   public static final void drawPanel(int x, int y, int w, int h, boolean flag)
//   public static final void drawCommands(Graphics g, short[][] table)
//   public static final void drawText(Graphics g, String text, int x, int y, int align, int a, int b)
//   public static final void drawText(Graphics g, String text, int x, int y, int align, int a, int b, int c, int d, int e)
//   public static final void drawButtonsAt(String left, String right, int y)
final class GameCanvas extends FullCanvas implements Runnable {
	public static int screenId;
	public static int bgIndex;
	public static int cursorX;
	public static int cursorY;
	public static boolean paused;
	public static Graphics graphics;
	public static int frameTick;
	public static long startTime;
	private static Sprite bgSprite;
	private static Sprite headerSprite;
	private static Sprite effectSprite;
	public static long lastTime;
	public static short[][] currentTable;
	public static byte hintType;
	public static int level;
	public static int menuScroll;
	public static int skillIndex;
	public static byte[][][] itemGrid = new byte[3][5][10];
	public static byte[][] slotFlags = new byte[3][5];
	public static final int[] tipIds = { 1249, 1252, 1251, 1248, 1250 };
	public static final int[] priceSteps = { 30, 50, 100, 30, 50, 100, 200, 9999, 9999, 9999 };
	public static final int[] bonusTextIds = { -1, 1258, 1259, 1261 };
	public static int bonusIndex;
	public static final int[] titleTextIds = { 1220, 1221, 1222, 1223 };
	public static String[] lines;
	public static final int[] slotTypes = { 2, 1, 3, 4, 4, 4, 4, 7, 6, 6, 7, 5 };
	public static int[] counters = new int[40];
	public static int loadCount;
	public static short charWidth;
	public static byte[][][] scripts;
	public static int[][] scriptOffsets;
	public static int counter;
	public static int dialogIndex;
	public static int fadeTarget;
	public static final int[] labelIds = { 1030, 1031, 1035, 1033, 1037, 1034, 1032, 1029, 1038, 1036, 1066, 1064,
			1230, 1065, 1231, 1232, 1233, 1234, 1235, 1236, 1237, 1238 };
	public static int anchorX;
	public static int anchorY;
	static final int[] attackTypes = { 6, 2, 2, 0, 2, 4, 2 };
	static int[] highScores;
	public static final int[] battleBgIds = { -1, 4, -1, 5, -1, 5, 4, 4, 7, -1, 6, 5 };
	public static int stage = 1;
	public static Actor mainActor;
	public static Actor focusActor;
	public static Actor tempActor;
	public static Actor[] actors;
	public static Actor[] npcs;
	public static Actor[] props;
	public static int areaWidth;
	public static int areaHeight;
	public static int[] flagValues;
	public static int menuState;
	static int pendingScreen;
	public static int boxX;
	public static int boxY;
	public static int boxWidth;
	public static int boxHeight;
	public static int boxStep;
	public static int boxLimit;
	public static Sprite[] sprites;
	public static boolean loadedFromSave;
	public static byte[] saveState;
	public static byte saveFlag;
	public static int gold;
	public static final int[] skillCosts;
	public static Unit[] enemies;
	public static Unit[] heroes;
	public static Unit[] actingHeroes;
	public static int turnIndex;
	public static int actingCount;
	public static Unit cursorMarker;
	public static Unit commandMarker;
	public static int heroCount;
	public static int enemyCount;
	public static int fallenHeroes;
	public static int defeatedEnemies;
	public static int xpReward;
	public static int goldReward;
	public static int dropCount;
	public static int battlePhase;
	public static int messageStep;
	public static boolean heroesActing;
	public static boolean targetAll;
	public static final int[][] commandPositions;
	public static final int[] commandKeys;
	public static int forcedEncounter;
	public static final int[][] stageEnemyTypes;
	public static final int[][] fixedEnemyTypes;
	public static int commandIndex;
	private static final byte[] partyFrameIds;
	public static final int[] classNameIds;
	private static boolean exitConfirm;
	private static int exitChoice;
	public static int creditPage;
	public static int creditTextId;

	// Collects the living heroes in turn order and selects the first one.
	public static final void prepareHeroTurns() {
		int first = -1;
		turnIndex = 0;
		actingCount = 0;
		for (int i = 0; i < 3; i++) {
			actingHeroes[i] = null;
		}
		for (int i = 0; i < heroCount; i++) {
			if (heroes[i] != null) {
				if (heroes[i].hp > 0) {
					actingHeroes[actingCount++] = heroes[i];
					if (first == -1) {
						first = i;
					}
				} else if (heroes[i].role != 2) {
					heroes[i].setAnimation(11);
				} else {
					heroes[i].setAnimation(8);
				}
			}
		}
		// Needs at least one living hero. Otherwise first stays -1.
		Unit.selected = heroes[first];
		cursorMarker.setPosition(Unit.selected.posX, Unit.selected.posY);
	}

	public static final boolean onEnemyDefeated() {
		defeatedEnemies++;
		if (defeatedEnemies >= enemyCount) {
			clearTargets(heroCount, heroes);
			frameTick = 0;
			battlePhase = 4;
			for (int i = 0; i < heroCount; i++) {
				addXp(heroes[i], xpReward);
			}
			// Example: rewardBase 10 and rewardBonus 5 give 45 gold. Heroes get the XP before the
			// gold is added and the victory music starts.
			goldReward = (Unit.rewardBase + Unit.rewardBonus) * 3;
			gold += goldReward;
			stopMusic();
			playMusicLooped(8);
			return true;
		}
		return false;
	}

	public static final boolean onHeroDefeated() {
		fallenHeroes++;
		// Compared with actingCount, the number of heroes alive when prepareHeroTurns last ran,
		// not with heroCount. Heroes already down at that point do not count toward the loss.
		if (fallenHeroes >= actingCount) {
			clearTargets(enemyCount, enemies);
			frameTick = 0;
			battlePhase = 5;
			return true;
		}
		return false;
	}

	public static final void clearHeroes() {
		// Clears all three slots, not only the first heroCount.
		for (int i = 0; i < 3; i++) {
			if (heroes[i] != null) {
				heroes[i] = null;
			}
		}
	}

	public static final void initHeroes() {
		for (int i = 0; i < heroCount; i++) {
			if (heroes[i] == null) {
				heroes[i] = new Unit();
				heroes[i].initHero(i);
				// New heroes stand at x 200 in rows 150, 195 and 240.
				heroes[i].setPosition(200, 150 + 45 * i);
			} else {
				heroes[i].target = null;
				heroes[i].leveledUp = false;
				// Heroes that fell in the previous battle start the next one with 1 HP.
				if (heroes[i].hp <= 0) {
					heroes[i].hp = 1;
					heroes[i].setAnimation(0);
				}
			}
		}
		linkUnits(heroCount, heroes);
	}

	public static final void initMarkers() {
		if (cursorMarker == null) {
			cursorMarker = new Unit();
			cursorMarker.sprite = sprites[8];
		}
		if (commandMarker == null) {
			commandMarker = new Unit();
			commandMarker.sprite = sprites[8];
		}
		commandIndex = 0;
		placeCommandMarker(commandIndex, 3);
		cursorMarker.setPosition(heroes[0].posX, heroes[0].posY);
		cursorMarker.setAnimation(4);
	}

	public static final void placeCommandMarker(int index, int animation) {
		commandMarker.setPosition(commandPositions[index][0], commandPositions[index][1]);
		commandMarker.setAnimation(animation);
	}

	// Moves the command cursor to the neighbouring command in the pressed direction.
	public static final int nextCommand(int keys) {
		// Each index has a default neighbour. Specific key groups override it, for example from 0
		// to 3 or 4.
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
		for (int i = 0; i < count; i++) {
			if (units[i] != null) {
				units[i].prev = null;
				units[i].next = null;
			}
		}
		// Each search walks the list circularly and stops when it comes back to units[i] itself,
		// so it always ends. If no other living unit exists, next and prev stay null. Units with
		// hp <= 0 still get their own links but are never chosen as a neighbour.
		for (int i = 0; i < count; i++) {
			if (units[i] != null) {
				int forward = i;
				while (true) {
					Unit other;
					if ((other = units[(forward + 1) % count]) != null && other != units[i] && other.hp > 0) {
						units[i].next = other;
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
						units[i].prev = other;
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
		if (forcedEncounter != -1) {
			enemyCount = 3;
		}
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] == null) {
				enemies[i] = new Unit();
			}
			// A forced encounter always spawns three enemies from its fixed row. It is reset
			// below, so only the next battle uses it.
			if (forcedEncounter != -1) {
				enemies[i].initEnemy(fixedEnemyTypes[forcedEncounter][i]);
			} else {
				int pick = randomRange(0, stageEnemyTypes[stage].length);
				enemies[i].initEnemy(stageEnemyTypes[stage][pick]);
			}
			enemies[i].setPosition(40 + randomRange(-8, 16), 150 + 45 * i);
			// Every spawn allocates a new marker, which is shown while a skill targets all
			// enemies.
			enemies[i].marker = new Unit();
			enemies[i].marker.sprite = sprites[8];
			enemies[i].marker.setPosition(enemies[i].posX, enemies[i].posY);
			enemies[i].marker.setAnimation(4);
		}
		forcedEncounter = -1;
		if (Unit.allEnemies == null) {
			Unit.allEnemies = new Unit();
			// y 195 is the middle of the three enemy rows (150, 195, 240). The shared all-enemies
			// target sits there.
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
				// defeated.next comes from the last linkUnits call. removeEnemy nulls the slot,
				// and linkUnits then skips that unit, so its old links survive and this still
				// works after removal.
				units[i].target = defeated.next;
			}
		}
	}

	public static final void removeEnemy(Unit unit) {
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null && enemies[i] == unit) {
				enemies[i] = null;
				break;
			}
		}
		linkUnits(enemyCount, enemies);
	}

	public static final void relinkHeroes(Unit unit) {
		linkUnits(heroCount, heroes);
	}

	public static final boolean enemiesIdle() {
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null && enemies[i].actionState != 0) {
				return false;
			}
		}
		return true;
	}

	public static final boolean isActionPhaseOver() {
		if (Unit.actingIndex >= actingCount) {
			for (int i = 0; i < heroCount; i++) {
				if (heroes[i].hp > 0 && heroes[i].actionState != 0) {
					return false;
				}
			}
			return enemiesIdle();
		}
		// While heroes remain to act, the next hero becomes the acting unit only once every enemy
		// has finished its action.
		if (enemiesIdle()) {
			Unit.actingUnit = actingHeroes[Unit.actingIndex];
		}
		return false;
	}

	public static final Unit randomLivingHero() {
		byte[] alive = new byte[heroCount];
		int count = 0;
		for (int i = 0; i < heroCount; i++) {
			if (heroes[i].hp > 0) {
				alive[count++] = (byte) i;
			}
		}
		// Draws from the indices of living heroes only. Every slot below heroCount must be filled.
		return heroes[alive[randomRange(0, count - 1)]];
	}

	public static final void planEnemyTurn() {
		int first = -1;
		Unit.actingIndex = 0;
		Unit.actingUnit = null;
		heroesActing = false;
		targetAll = false;
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null) {
				// Every enemy still in the array gets a random living hero as its target.
				enemies[i].target = randomLivingHero();
				if (first == -1) {
					first = i;
				}
			}
		}
		if (first != -1) {
			Unit.actingUnit = enemies[first];
		}
	}

	public static final void beginCommandPhase() {
		// Only acts after the heroes' actions have run (phase 2). Otherwise the call does nothing.
		if (battlePhase == 2) {
			Unit.actingIndex = 0;
			Unit.actingUnit = null;
			heroesActing = true;
			targetAll = false;
			prepareHeroTurns();
			commandIndex = 0;
			placeCommandMarker(commandIndex, 3);
			battlePhase = 0;
		}
	}

	private static void updateHeroes() {
		for (int i = 0; i < heroCount; i++) {
			if (heroes[i] != null) {
				heroes[i].update();
			}
		}
	}

	private static void updateEnemies() {
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null) {
				enemies[i].update();
			}
		}
		if (heroesActing) {
			for (int i = 0; i < enemyCount; i++) {
				if (enemies[i] != null && enemies[i].actionState != 0) {
					return;
				}
			}
		}
	}

	private static void drawUnits() {
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i] != null) {
				// In all-enemy targeting, every enemy except the one under the cursor shows its
				// own marker.
				if (targetAll && Unit.selected != enemies[i]) {
					enemies[i].marker.draw();
				}
				enemies[i].draw();
			}
		}
		for (int i = 0; i < heroCount; i++) {
			if (heroes[i] != null) {
				heroes[i].draw();
			}
		}
	}

	private static void drawBattle() {
		graphics.drawImage(sprites[battleBgIds[stage]].frames[0][0], 0, 0, 20);
		drawUnits();
		drawStatusPanel();
		if (battlePhase == 0) {
			sprites[8].drawFrame(graphics, 0, 120, 160, 0, 0, 0);
			commandMarker.draw();
			return;
		}
		if (battlePhase == 8) {
			if (currentTable != null) {
				int textOffset = 0;
				int hintOffset = 0;
				if (Unit.selected.role != 0) {
					textOffset = 3;
					hintOffset = 4;
					if (Unit.selected.role == 2) {
						textOffset = 6;
						hintOffset = 8;
					}
				}
				// Each role shifts the label ids by 3 and the hint ids by 4. Role 0 uses 71-73 and
				// 1195-1198, role 1 uses 74-76 and 1199-1202, and role 2 uses 77-79 and 1203-1206.
				setShort(currentTable, 2, 2, 71 + textOffset);
				setShort(currentTable, 3, 2, 72 + textOffset);
				setShort(currentTable, 4, 2, 73 + textOffset);
				setShort(currentTable, 6, 1, 1195 + hintOffset);
				setShort(currentTable, 7, 1, 1196 + hintOffset);
				setShort(currentTable, 8, 1, 1197 + hintOffset);
				setShort(currentTable, 9, 1, 1198 + hintOffset);
				drawCommands(graphics, currentTable);
				drawCursorAt(76, 86 + skillIndex * 20);
				// Example: role 1 with skillIndex 2 shows ticker 1215.
				drawTicker(1207 + Unit.selected.role * 4 + skillIndex);
			}
			drawText(graphics, new StringBuffer().append("\u9700\u8981\u771f\u6c14:").append(skillCosts[skillIndex])
					.append("\u70b9").toString(), 60, 181, 20, 0, 0);
			if (messageStep != 0) {
				drawPanel(0, 140, 240, 40, true);
				drawText(graphics, "\u771f\u6c14\u4e0d\u8db3", 120, 154, 3, 0, 0);
				return;
			}
		} else {
			if (battlePhase == 4) {
				sprites[8].drawFrame(graphics, 21, 120, 120, 0, 0, 0);
				return;
			}
			if (battlePhase == 5) {
				sprites[8].drawFrame(graphics, 22, 120, 120, 0, 0, 0);
				return;
			}
			if (battlePhase == 6) {
				if (messageStep == 0) {
					setString(1050, new StringBuffer().append("\u83b7\u5f97").append(xpReward)
							.append("\u70b9\u7ecf\u9a8c").toString());
				} else if (messageStep == 1) {
					setString(1050, new StringBuffer().append("\u83b7\u5f97").append(goldReward)
							.append("\u91d1\u94b1").toString());
				} else if (messageStep == 3) {
					setString(1050, new StringBuffer().append("\u5f6d\u4e00\u5fc3\u5347\u81f3").append(heroes[0].level)
							.append("\u7ea7").toString());
				} else if (messageStep == 4) {
					setString(1050, new StringBuffer().append("\u5c0f\u7af9\u5b50\u5347\u81f3").append(heroes[1].level)
							.append("\u7ea7").toString());
				} else {
					if (messageStep != 5) {
						return;
					}
					setString(1050, new StringBuffer().append("\u9a6c\u7389\u5347\u81f3").append(heroes[2].level)
							.append("\u7ea7").toString());
				}
				drawPanel(0, 140, 240, 40, true);
				drawText(graphics, getString(1050), 120, 154, 3, 0, 0);
				// Input is read here, during painting, so each confirm press advances the victory
				// messages. Step 2 is skipped when nothing dropped. Steps 3-5 are skipped for a
				// hero who is absent or did not level up. Leaving step 5 resets frameTick and
				// moves on to 6.
				if (isPressed(327712)) {
					messageStep++;
					if (messageStep == 2 && dropCount == 0) {
						messageStep++;
					}
					if (messageStep == 3 && !heroes[0].leveledUp) {
						messageStep++;
					}
					if (messageStep == 4) {
						if (heroes[1] == null) {
							messageStep++;
						} else if (!heroes[1].leveledUp) {
							messageStep++;
						}
					}
					if (messageStep == 5) {
						if (heroes[2] == null) {
							frameTick = 0;
							messageStep++;
							return;
						}
						if (!heroes[2].leveledUp) {
							frameTick = 0;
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
		// Integer scaling: 45 of 90 gives 15 px. Negative results are drawn as 0 width, and values
		// above max are not capped. max must be non-zero.
		if ((width = value * 30 / max) <= 0) {
			width = 0;
		}
		graphics.fillRect(42 + column * 80, y, width, 7);
		drawNumber(value, 55 + column * 80, y, 17);
	}

	private static void drawStatusPanel() {
		sprites[8].drawFrame(graphics, 12, 0, 256, 0, 0, 0);
		// The party frame is picked by heroCount and is drawn at x 120 only for a full party of
		// three.
		sprites[8].drawFrame(graphics, partyFrameIds[heroCount], heroCount < 3 ? 0 : 120, 256, 0, 0, 0);
		graphics.setColor(16711680);
		for (int i = 0; i < heroCount; i++) {
			drawBar(heroes[i].hp, heroes[i].maxHp, i, 270);
		}
		graphics.setColor(37375);
		for (int i = 0; i < heroCount; i++) {
			drawBar(heroes[i].mp, heroes[i].maxMp, i, 289);
		}
		// The header panel is shown only while choosing commands (phase 0) or targets (phase 1).
		// Its text is rebuilt only in phase 0, so phase 1 keeps the last line.
		if (battlePhase < 2) {
			if (battlePhase == 0) {
				setString(1050, new StringBuffer().append("").append(Unit.selected.level).append("\u7ea7")
						.append(getString(classNameIds[Unit.selected.role])).toString());
			}
			drawPanel(0, 5, 240, 20, true);
			drawText(graphics, getString(1050), 120, 10, 17, 0, 0);
		}
	}

	public static final void handleCommandInput() {
		if (isPressed(327712)) {
			// The chosen command is stored before branching, so confirmCommand can read it after
			// target selection.
			actingHeroes[turnIndex].command = (byte) commandIndex;
			if (commandIndex == 0) {
				int first = -1;
				for (int i = 0; i < enemyCount; i++) {
					// Picks the first enemy slot still filled, since removed enemies leave nulls.
					// At least one must remain.
					if (enemies[i] != null && first == -1) {
						first = i;
					}
				}
				Unit.selected = enemies[first];
				cursorMarker.setPosition(enemies[first].posX, enemies[first].posY);
				battlePhase = 1;
				return;
			}
			if (commandIndex == 2) {
				currentTable = getCommand(73);
				screenId = 36;
				cursorX = 1;
				resetCursor();
				setMode(1);
				return;
			}
			if (commandIndex == 1) {
				int total = 0;
				for (int i = 0; i < heroCount; i++) {
					total += heroes[i].speed;
				}
				// Example: speeds 30, 24 and 36 total 90, giving a chance of 30. The escape
				// succeeds (phase 9) when the roll from 1 to 100 is below it. Otherwise phase 10
				// shows the failure message.
				int chance = total / 3;
				if (randomRange(1, 100) < chance) {
					battlePhase = 9;
					return;
				}
				frameTick = 0;
				battlePhase = 10;
				return;
			}
			if (commandIndex == 3) {
				currentTable = getCommand(80);
				skillIndex = 0;
				battlePhase = 8;
				return;
			}
		} else {
			if (isPressed(131072)) {
				// Going back from the first hero keeps turnIndex at 0 and changes nothing.
				// Otherwise the previous hero's command and target are cleared so confirmCommand
				// assigns them again.
				turnIndex--;
				if (turnIndex < 0) {
					turnIndex = 0;
					return;
				}
				actingHeroes[turnIndex].target = null;
				actingHeroes[turnIndex].command = -1;
				targetAll = false;
				Unit.selected = actingHeroes[turnIndex];
				cursorMarker.setPosition(Unit.selected.posX, Unit.selected.posY);
				commandIndex = 0;
				placeCommandMarker(commandIndex, 3);
				return;
			}
			if (isPressed(commandKeys[commandIndex])) {
				commandIndex = nextCommand(commandKeys[commandIndex]);
				placeCommandMarker(commandIndex, 3);
			}
		}
	}

	public static final void confirmCommand() {
		if (actingHeroes[turnIndex].command == 3) {
			if (targetAll) {
				actingHeroes[turnIndex].target = Unit.allEnemies;
			} else {
				actingHeroes[turnIndex].target = Unit.selected;
			}
		} else if (actingHeroes[turnIndex].command == 0) {
			actingHeroes[turnIndex].target = Unit.selected;
		} else if (actingHeroes[turnIndex].command == 2) {
			actingHeroes[turnIndex].target = actingHeroes[turnIndex];
		}
		// Any command without a target of its own, and a skill not aimed at an enemy, falls back
		// to the hero itself.
		if (actingHeroes[turnIndex].target == null) {
			actingHeroes[turnIndex].target = actingHeroes[turnIndex];
		}
		turnIndex++;
		if (turnIndex < actingCount) {
			Unit.selected = actingHeroes[turnIndex];
			cursorMarker.setPosition(Unit.selected.posX, Unit.selected.posY);
			battlePhase = 0;
			commandIndex = 0;
			placeCommandMarker(commandIndex, 3);
			return;
		}
		// All living heroes have chosen. Phase 2 hands execution to the first acting hero.
		Unit.selected = null;
		Unit.actingUnit = actingHeroes[0];
		battlePhase = 2;
	}

	public static final void handleTargetInput() {
		if (isPressed(49412)) {
			// The outer mask covers both directions. This inner test chooses next, and any other
			// matching key chooses prev.
			if (isPressed(33024)) {
				if (Unit.selected.next != null) {
					Unit.selected = Unit.selected.next;
				}
			} else if (Unit.selected.prev != null) {
				Unit.selected = Unit.selected.prev;
			}
			cursorMarker.setPosition(Unit.selected.posX, Unit.selected.posY);
			return;
		}
		if (isPressed(327712)) {
			confirmCommand();
		}
	}

	public static final void releaseSprites2() {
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
		if (exitConfirm) {
			if (isPressed(131072)) {
				exitConfirm = false;
				frameTick = 0;
				return;
			}
			if (isPressed(262144)) {
				exitConfirm = false;
				// exitChoice 2 is quitting. 0 is starting a new game over an existing save. 1 is
				// the notice that no save exists, which only closes here.
				if (exitChoice == 2) {
					screenId = 11;
					return;
				}
				if (exitChoice == 0) {
					stage = 1;
					// The save flag is cleared and written before the new game begins, so the old
					// save cannot be loaded afterwards.
					saveFlag = 0;
					saveState[0] = saveFlag;
					resetGameData();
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
					switch (cursorX) {
					case 0:
						// With a save present, starting a new game asks for confirmation first.
						if (saveState[0] == 1) {
							exitChoice = 0;
							exitConfirm = true;
							break;
						}
						resetGameData();
						setScreen(33);
						break;
					case 1:
						// Loading works only when a save exists. Otherwise the no-save notice is
						// shown.
						if (saveState[0] == 1) {
							loadRecords();
							loadedFromSave = true;
							releaseSprites2();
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
				// Screens other than the main menu select by cursorY instead of cursorX.
				switch (cursorY) {
				case 0:
					if (screenId == 36) {
						currentTable = null;
						screenId = 35;
						openMenu();
						return;
					}
					if (screenId == 14) {
						currentTable = null;
						setScreen(8);
						return;
					}
					break;
				case 1:
					loadScene(0);
					level = 7;
					return;
				case 2:
					setScreen(37);
					return;
				case 3:
					setScreen(5);
					return;
				case 4:
					unloadLevel();
					initScreens(0);
					menuState = 0;
					setScreen(2);
					break;
				default:
					break;
				}
			}
		}
	}

	private static void drawExitCfm() {
		graphics.setColor(0);
		graphics.fillRect(0, 130, 239, 59);
		graphics.setColor(16777215);
		graphics.drawRect(0, 130, 239, 59);
		if (exitChoice == 2) {
			drawText(graphics, "\u662f\u5426\u786e\u8ba4\u9000\u51fa\u6e38\u620f?", 120, 136, 3, 0, 0);
		} else if (exitChoice == 0) {
			drawText(graphics, getString(1254), 120, 136, 3, 0, 0);
		} else {
			drawText(graphics, getString(1255), 120, 136, 3, 0, 0);
		}
		drawButtonsAt(getString(1053), getString(1025), 190);
	}

	public static final void paintIntro() {
		graphics.drawImage(bgSprite.frames[0][0], 0, 0, 20);
		effectSprite.drawFrame(graphics, cursorX, 120, 288, 0, 0, 0);
		int frameCount = effectSprite.frameCount(0);
		effectSprite.drawAnimation(graphics, 0, frameTick % frameCount, 120, 288, 0, 0, 0);
		if (exitConfirm) {
			drawExitCfm();
		}
		// The menu cursor stays still while the confirmation box is open.
		if (!exitConfirm) {
			moveCursor(7, false, false);
		}
		handleMainMenuInput();
	}

	public static final void paintCredits() {
		fillScreen(0);
		headerSprite.drawFrame(graphics, creditPage, 120, 10, 0, 0, 0);
		drawText(graphics, getString(creditTextId), 120, 180, 17, 0, 16777215, 208, 0, 255);
		int frameCount = effectSprite.frameCount(1);
		effectSprite.drawAnimation(graphics, 1, frameTick % frameCount, 240, 320, 0, 0, 0);
		if (isPressed(131072)) {
			// Two pages: the first back press turns to page 1, and the second leaves the credits.
			if (creditPage < 1) {
				creditPage++;
				creditTextId = 1040;
				return;
			}
			creditTextId = -1;
			// Sprite references are dropped before switching screens.
			releaseSprites2();
			setScreen(9);
		}
	}
}
