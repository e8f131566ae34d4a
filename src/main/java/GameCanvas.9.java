import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameCanvas extends FullCanvas implements Runnable {
  public static int screenId;
  public static int subScreen;
  public static int backScreen;
  public static int viewX;
  public static int viewY;
  public static boolean paused;
  public static boolean running;
  public static Graphics graphics;
  public static int frameTick;
  public static long frameStart;
  public static boolean frameReady;
  public static long elapsed;
  public static short[][] actionTargets;
  public static int menuScroll;
  public static int cursor;
  public static int screenTimer;
  public static int selectionDelay = 200;
  public static final int[] menuTextIds = {-1, 1258, 1259, 1261};
  public static final int[] itemTextIds = {1220, 1221, 1222, 1223};
  public static String[] texts;
  public static int[] slotValues = new int[40];
  public static int counter;
  public static String currentMessage;
  public static int color;
  public static int layerCount = 2;
  public static short fontHeight;
  public static short barWidth;
  public static int keyCode;
  public static int pendingReward;
  static int[] itemTable;
  public static int currentLevel = 1;
  public static Actor focusActor;
  public static Actor targetActor;
  public static Actor[] actors;
  public static int actorCount;
  public static int[] actorOrder;
  public static int orderCount;
  public static byte[] mapData;
  public static int mapWidth;
  public static int mapHeight;
  public static int mapPixelWidth;
  public static int mapPixelHeight;
  public static int cameraX;
  public static int cameraY;
  public static int camDirX;
  public static int drawCount;
  public static int cameraX2;
  public static int cameraY2;
  public static int bulletCount;
  public static int bulletTimer;
  public static int followDelay;
  public static int lastPlayerX;
  public static int lastPlayerY;
  public static int turnCount;
  public static Actor pointerActor;
  public static Sprite[] sprites;
  public static int[] effectQueue;
  public static int actionId;
  public static final int[] optionCosts;
  public static Unit[] units;
  public static Unit focusUnit;
  public static int unitCount;
  public static int phase;
  public static int phaseTimer;
  public static boolean phaseActive;
  public static boolean upgradeMade;
  private static Player bgmPlayer;
  public static boolean soundOn;
  private static int currentSound;
  private static InputStream[] soundStreams;
  public static BitmapFont font;
  public static final short[][][] enemyPatterns;
  public static int[][] drawQueue;
  public static int drawQueueSize;
  private static Image background;
  private static int[] xOffsets;
  private static int[] logoIds;
  private static int introStep2;
  private static Image[] frameImages;
  private static int[][] frameOffsets;
  private static boolean initOk;
  private static int frameDelay;
  private static Image imgTitle;
  private static Image imgHud;
  private static Image imgMenu;
  private static int[] barLengths;
  private static Image gameLogo;
  private static Image imgBanner;
  private static Image imgButton;
  private static Image imgCursor;
  public static Image backImage;
  public static Image frontImage;
  public static Image lastImage;

  public static final void updatePhase() {
    if (phase == 0) {
      updateSetupPhase();
    } else if (phase == 1) {
      updateMovePhase();
    } else if (phase == 2) {
      updateActors();
      updateCamera();
      if (phaseActive && isTurnFinished()) {
        startNextTurn();
      }
    } else if (phase == 4) {
      updateActors();
      if (frameTick > 15) {
        phase = 6;
        phaseTimer = 0;
      }
    } else if (phase == 6) {
      // Phase 6 is entered from phase 4 with phaseTimer reset, so the phase must also age
      // phaseTimer to 6.
      if (phaseTimer >= 6 && frameTick > 15) {
        setScreen(8);
        // The reward is cleared once granted so later frames in this phase do not grant it again.
        if (pendingReward > 0) {
          grantReward(convertReward(pendingReward));
          pendingReward = 0;
        }
      }
    } else if (phase == 5) {
      updateCamera();
      if (frameTick > 15) {
        setScreen(12);
      }
    } else if (phase == 9) {
      if (frameTick > 15) {
        setScreen(8);
        if (pendingReward > 0) {
          grantReward(convertReward(pendingReward));
          pendingReward = 0;
        }
      }
    } else if (phase == 10) {
      if (frameTick > 15) {
        startNextTurn();
        phase = 2;
      }
    } else if (phase == 8) {
      int previousCursor = cursor;
      cursor = navigate(4, true, cursor);
      if (previousCursor != cursor) {
        selectionDelay = 200;
      }
      // Both key masks tested inside are bit subsets of 458784, so they only narrow which accepted
      // key was pressed.
      if (isPressed(458784)) {
        // 99 marks the notice shown when the option cannot be paid for
        if (phaseTimer == 99) {
          phaseTimer = 0;
          return;
        }
        if (isPressed(131072)) {
          actionTargets = null;
          phase = 0;
        } else if (Unit.active.funds >= optionCosts[cursor]) {
          Unit.active.lastCost = optionCosts[cursor];
          Unit.active.lastOption = cursor;
          boolean deferred = false;
          // Before stage 2 only option 3 is deferred to applyOption; from stage 2 on, options 2
          // and 3 are.
          if (Unit.active.stage < 2) {
            if (cursor == 3) {
              deferred = true;
            }
          } else if (cursor > 1) {
            deferred = true;
          }
          if (!deferred) {
            int first = -1;
            for (int k = 0; k < unitCount; k++) {
              if (units[k] != null && first == -1) {
                first = k;
              }
            }
            // Stage 2 upgrades through option 1; other stages reach this code with option 2.
            if (Unit.active.stage == 2) {
              if (cursor == 1) {
                Unit.active.upgraded = true;
                upgradeMade = true;
              }
            } else if (cursor == 2) {
              Unit.active.upgraded = true;
              upgradeMade = true;
            }
            // Control returns to the first non-null unit and the move phase resumes there.
            Unit.active = units[first];
            focusUnit.moveTo(units[first].x, units[first].y);
            phase = 1;
          } else {
            applyOption();
          }
        } else {
          phaseTimer = 99;
        }
      }
    }
    updateOverlay();
  }

  private static void loadSounds() {
    try {
      openPack("/21");
      for (int i = 0; i < 11; i++) {
        // Byte-array streams let each sound be rewound and replayed; soundStreams must hold at
        // least 11 entries.
        soundStreams[i] = new ByteArrayInputStream(readPackEntry(i));
        new StringBuffer().append("load sound : sound ").append(i).toString();
      }
      closePack();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void createSoundPlayer(int index) {
    try {
      InputStream stream = soundStreams[index];
      // Rewinding to the start lets the same stream feed a new Player on every play.
      stream.reset();
      bgmPlayer = Manager.createPlayer(stream, "audio/midi");
      bgmPlayer.realize();
      // Closing a ByteArrayInputStream has no effect, so the stream stays usable for the next
      // play.
      stream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static final void playSound(int soundId, int loopCount) {
    // A sound id of -1, or sound switched off, plays nothing.
    if (soundId != -1 && soundOn) {
      // 400 is Player.STARTED: a running sound is not interrupted
      if (bgmPlayer != null && bgmPlayer.getState() == 400) {
        return;
      }
      if (bgmPlayer != null) {
        // The previous player is stopped and closed before a new one is created, so only one is
        // ever held.
        stopMusic();
        bgmPlayer.close();
        bgmPlayer = null;
        currentSound = -1;
        System.gc();
      }
      currentSound = soundId;
      createSoundPlayer(soundId);
      try {
        bgmPlayer.setLoopCount(loopCount);
        bgmPlayer.start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static final void playSoundLoop(int soundId) {
    // A loop count of -1 makes the Player repeat until stopped.
    playSound(soundId, -1);
  }

  public static final void stopMusic() {
    try {
      if (bgmPlayer == null) {
        return;
      }
      if (bgmPlayer.getState() == 400) {
        bgmPlayer.stop();
      }
      // 300 is Player.PREFETCHED; stop moves a started player there, so both steps run in sequence
      // and free its resources.
      if (bgmPlayer.getState() == 300) {
        bgmPlayer.deallocate();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static final void loadFont() {
    InputStream stream = null;
    try {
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
    graphics.setColor(-1);
    FontStyle.color = paletteColor(4);
    font.drawChar(graphics, ch, x, y);
  }

  /**
   * For example 95 gives tier 2 and anything from 133 up gives tier 4; enemyPatterns needs at
   * least five groups.
   */
  public static final int getRatingTier(int score) {
    if (score >= 133) return 4;
    if (score >= 100) return 3;
    if (score >= 90)  return 2;
    if (score >= 80)  return 1;
    return 0;
  }

  /**
   * Returns the row in the score's tier whose first column equals the score, or null when none
   * matches.
   */
  public static final short[] findConfigEntry(int targetScore) {
    int tier = getRatingTier(targetScore);
    for (int i = 0; i < enemyPatterns[tier].length; i++) {
      if (enemyPatterns[tier][i][0] == targetScore) {
        return enemyPatterns[tier][i];
      }
    }
    return null;
  }

  /**
   * Format per group: row count and column count as big-endian shorts, then rows times columns
   * shorts row by row; 2 by 3 takes 16 bytes.
   */
  public static final void loadConfig() {
    try {
      DataInputStream reader = new DataInputStream("a".getClass().getResourceAsStream("/config"));
      for (int i = 0; i < enemyPatterns.length; i++) {
        short rows = reader.readShort();
        short cols = reader.readShort();
        enemyPatterns[i] = new short[rows][cols];
        for (int row = 0; row < rows; row++) {
          for (int col = 0; col < cols; col++) {
            enemyPatterns[i][row][col] = reader.readShort();
          }
        }
      }
    } catch (Exception e) {
    }
  }

  public static final void addDrawCommand(int type, int target, int p0, int p1, int p2, int p3, int p4) {

    // Only one type 6 command may exist per target; a new one replaces the old.
    if (type == 6 && target != -1) {
      removeDrawCommands(target, 6);
    }

    // The queue holds at most 5 commands; further ones are dropped without notice.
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
      System.arraycopy(drawQueue[drawQueueSize], 0, drawQueue[index], 0, drawQueue[drawQueueSize].length);
      index--;
    }
    return index;
  }

  public static final void removeDrawCommands(int target, int type) {
    for (int i = 0; i < drawQueueSize; i++) {
      // A type of -1 matches commands of every type.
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
          // Each row holds type, target and five parameters; target -1 passes advance and expire
          // entries, so removals inside the loop rely on removeDrawCommand's index rewind.
          switch (drawQueue[i][0]) {
            case 1: {

            int spriteChar = (int) drawQueue[i][2];
            Sprite sprite = sprites[spriteChar];
            // A negative frame in parameter 2 acts as a start delay: the entry is not drawn but
            // still counts up each advance pass.
            if (drawQueue[i][1] == target && drawQueue[i][4] >= 0) {

              actor = findActor(target);
              int flags = 0;
              if (actor != null) {
                // Sprite 6 is always drawn unflipped; other sprites copy the actor's low two flag
                // bits.
                if (spriteChar != 6) {
                  flags = actor.flags & 3;
                }
              }

              sprite.draw(graphics, drawQueue[i][3], drawQueue[i][4], drawQueue[i][5], drawQueue[i][6], flags, cameraX2, cameraY2);
            }

            if (target == -1) {
              drawQueue[i][4]++;
              // Expires after its last frame, so a one-shot animation plays exactly once.
              if (drawQueue[i][4] >= sprite.frameCount(drawQueue[i][3])) {

                i = removeDrawCommand(i);
              }
            }
            break;
          }
          case 2: {
            if (drawQueue[i][1] == target) {
              graphics.setColor(drawQueue[i][2]);
              graphics.drawLine(drawQueue[i][3], drawQueue[i][4], drawQueue[i][5], drawQueue[i][6]);
            }

            // A line lives for one advance pass only: it is drawn for its target and then dropped.
            if (target == -1) {

              i = removeDrawCommand(i);
            }
            break;
          }
          case 5: {
            if (target == -1) {

              // Types 5 and 6 only move and count down here; parameter 2 rises 3 or 2 per pass and
              // parameter 3 is the remaining life.
              drawQueue[i][4] -= 3;
              drawQueue[i][5]--;
              if (drawQueue[i][5] < 0) {

                i = removeDrawCommand(i);
              }
            }
            break;
          }
          case 6: {

            int spriteChar = 0;
            Sprite sprite = null;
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
                // Actor bounds are fixed point with 8 fractional bits, e.g. x bounds 0 and 5120
                // give a centre of 2560 >> 8 = 10 pixels.
                int centerX = ((Actor.bounds[0] + Actor.bounds[2]) / 2) >> 8;
                int centerY = Actor.bounds[1] >> 8;

                String message = getString(drawQueue[i][2]);
                drawQueue[i][4]++;
                // Every 31 draws the text advances two steps; the entry ends once that offset
                // reaches half of counter as left by layoutText.
                if (drawQueue[i][4] > 30) {

                  drawQueue[i][3] += 2;

                  drawQueue[i][4] = 0;

                  layoutText(message, 80, 0);
                  if (drawQueue[i][3] >= counter / 2) {

                    i = removeDrawCommand(i);
                  }
                  // This break leaves the switch, so the lifetime countdown below is skipped on
                  // the pass that advances the text.
                  break;
                } else {

                  measureText(message, 0, message.length(), 0);

                  // Command 5 reads the offset and string id from effectQueue, so both must be
                  // queued before drawCommands runs.
                  effectQueue[actionId++] = drawQueue[i][3];
                  effectQueue[actionId++] = drawQueue[i][2];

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

            int spriteChar = drawQueue[i][2];
            Sprite sprite = sprites[spriteChar];
            if (drawQueue[i][1] == target && drawQueue[i][4] >= 0) {

              // The frame wraps with a modulo, so this animation loops until the entry expires
              // after 30 advance passes.
              sprite.draw(graphics, drawQueue[i][3], drawQueue[i][4] % sprite.frameCount(drawQueue[i][3]), drawQueue[i][5], drawQueue[i][6], 0, 0, 0);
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
                int startX = (actor.subX >> 8) + drawQueue[i][3];
                // The ground offset is subtracted before the shift so the effect follows the
                // actor's raised position.
                int startY = ((actor.subY - actor.groundOffset) >> 8) + drawQueue[i][4];

                graphics.translate(startX, startY);

                effectQueue[actionId++] = drawQueue[i][2];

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
    g.drawImage(gameLogo, 120, 103,
        Graphics.HCENTER | Graphics.VCENTER);
    g.drawImage(frameImages[2], 120, 206, Graphics.HCENTER
        | Graphics.TOP);
  }

  public static final void drawTitleScreen() {

    drawTitleBackground(graphics);

    // The title holds for 30 ticks before moving to screen 23.
    if (frameTick > 30) {
      setScreen(23);
    }
  }

  private static void loadSoundAskImages() {
    try {
      imgBanner = Image.createImage("/soundAsk_button.png");
      imgButton = Image.createImage("/soundAsk_font.png");
      imgCursor = Image.createImage("/soundAsk_line.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void releaseSoundAskImages() {
    imgBanner = null;
    imgButton = null;
    imgCursor = null;
  }

  private static void drawSoundAsk(Graphics g) {

    drawTitleBackground(g);

    // The banner's left half is drawn at the left edge and its right half at the right edge,
    // whatever its width.
    g.setClip(0, 320 - imgBanner.getHeight(), imgBanner.getWidth() >> 1, imgBanner.getHeight());
    g.drawImage(imgBanner, 0, 320 - imgBanner.getHeight(), 0);
    g.setClip(240 - (imgBanner.getWidth() >> 1), 320 - imgBanner.getHeight(),
        imgBanner.getWidth() >> 1, imgBanner.getHeight());
    g.drawImage(imgBanner, 240 - imgBanner.getWidth(), 320 - imgBanner.getHeight(), 0);
    // The clip is reset to the full 240 by 320 screen so later drawing is not cut off.
    g.setClip(0, 0, 240, 320);

    for (int i = 0; (i * imgCursor.getWidth()) < 240; i++) {
      g.drawImage(imgCursor, i * imgCursor.getWidth(), 320
          - imgBanner.getHeight() - imgCursor.getHeight(), 0);
    }

    g.drawImage(imgButton, 120, 320 - imgBanner.getHeight()
        - imgCursor.getHeight() - 22, Graphics.HCENTER | Graphics.TOP);
  }

  public static final void updateSoundAsk() {
    drawSoundAsk(graphics);
    // Any accepted key leaves to screen 101, but only 327712 turns sound on; otherwise soundOn
    // keeps its value.
    if (isPressed(458784)) {
      screenId = 101;
      if (isPressed(327712)) {
        soundOn = true;
        playIntroMusic();
      }
    }
  }

  /**
   * Needs xOffsets with at least 7 entries, logoIds with at least 4 and frameDelay set before it
   * runs.
   */
  private static void buildIntroScript() {

    imgTitle = null;
    imgHud = null;
    background = null;

    // Each row holds three pairs of image kind and value, then a delay in milliseconds; kind -1
    // hides that column.
    frameOffsets = new int[][] {

        { 2, xOffsets[6], 0, xOffsets[6], 1, xOffsets[6], 500 },
        { 2, xOffsets[2], 0, xOffsets[2], 1, xOffsets[2], frameDelay },
        { 2, xOffsets[1], 0, xOffsets[1], 1, xOffsets[1], frameDelay },
        { 2, xOffsets[0], 0, xOffsets[0], 1, xOffsets[0], frameDelay, 2 },

        { -1, logoIds[0], -1, logoIds[0], -1, logoIds[0], frameDelay },

        { -1, logoIds[0], 5, logoIds[0], -1, logoIds[0], frameDelay },
        { -1, logoIds[0], 5, logoIds[1], -1, logoIds[0], frameDelay },
        { -1, logoIds[0], 5, logoIds[2], -1, logoIds[0], frameDelay },
        { -1, logoIds[0], 5, logoIds[3], -1, logoIds[0], frameDelay },
        { -1, logoIds[0], 5, logoIds[0], -1, logoIds[0], frameDelay },
        { -1, logoIds[0], 5, logoIds[1], 5, logoIds[0], frameDelay, 1 },
        { -1, logoIds[0], 5, logoIds[2], 5, logoIds[1], frameDelay },
        { 5, logoIds[0], 5, logoIds[3], 5, logoIds[2], frameDelay },
        { 5, logoIds[1], 5, logoIds[0], 5, logoIds[3], frameDelay },
        { 5, logoIds[2], 5, logoIds[1], 5, logoIds[0], frameDelay },
        { 5, logoIds[3], 5, logoIds[2], 5, logoIds[1], frameDelay },
        { 5, logoIds[0], 5, logoIds[3], 5, logoIds[2], frameDelay },
        { 5, logoIds[1], 5, logoIds[0], 5, logoIds[3], frameDelay },
        { 5, logoIds[2], 2, xOffsets[0], 5, logoIds[0], frameDelay },
        { 5, logoIds[3], 2, xOffsets[1], 5, logoIds[1], frameDelay },
        { 5, logoIds[0], 2, xOffsets[2], 5, logoIds[2], frameDelay },
        { 5, logoIds[1], 2, xOffsets[3], 5, logoIds[3], frameDelay },
        { 5, logoIds[2], 2, xOffsets[4], 5, logoIds[0], frameDelay },
        { 5, logoIds[3], 2, xOffsets[5], 5, logoIds[1], frameDelay },
        { 3, xOffsets[0], 2, xOffsets[6], 5, logoIds[2], frameDelay },
        { 3, xOffsets[1], 2, xOffsets[6], 5, logoIds[3], frameDelay },
        { 3, xOffsets[2], 2, xOffsets[6], 5, logoIds[0], frameDelay },
        { 3, xOffsets[3], 2, xOffsets[6], 5, logoIds[1], frameDelay },
        { 3, xOffsets[4], 2, xOffsets[6], 5, logoIds[2], frameDelay },
        { 3, xOffsets[5], 2, xOffsets[6], 5, logoIds[3], frameDelay },
        { 4, xOffsets[0], 2, xOffsets[6], 3, xOffsets[6], frameDelay },
        { 4, xOffsets[1], 2, xOffsets[6], 3, xOffsets[6], frameDelay },
        { 4, xOffsets[6], 2, xOffsets[6], 3, xOffsets[6], frameDelay },
        { 4, xOffsets[6], 2, xOffsets[6], 3, xOffsets[6], 1000 } };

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
      // Played once from its own resource, separate from the packed sounds, so currentSound stays
      // -1.
      bgmPlayer.setLoopCount(1);
      bgmPlayer.start();
    } catch (Exception e) {
    }
  }

  public static final void resetIntro() {
    introStep2 = 0;
    // Sets initOk so a later intro starts at row 0 once the script and images are built again.
    initOk = true;

    background = null;
    xOffsets = null;
    logoIds = null;
    frameImages = null;
    frameOffsets = null;
    imgTitle = null;
    imgHud = null;
    imgMenu = null;
    barLengths = null;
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
      if (frameOffsets[introStep2][i * 2] == -1)
        continue;
      int px = barLengths[i];
      // Kind 3 takes column 0's x and kind 4 column 2's x; other kinds use their own column.
      if (frameOffsets[introStep2][i * 2] == 3)
        px = barLengths[0];
      else if (frameOffsets[introStep2][i * 2] == 4)
        px = barLengths[2];

      if (frameOffsets[introStep2][i * 2] == 5) {
        // Columns 1 and 2 shift the title and hud images one pixel left.
        int[] logoXShift = { 0, -1, -1 };
        // Logo id 3 draws nothing in a kind 5 column.
        if (frameOffsets[introStep2][i * 2 + 1] == logoIds[0]) {
          g.drawImage(imgTitle, px + logoXShift[i], 73, Graphics.HCENTER
              | Graphics.TOP);
        } else if (frameOffsets[introStep2][i * 2 + 1] == logoIds[1]) {
          g.drawImage(frameImages[frameOffsets[introStep2][i * 2]], px, 100,
              Graphics.HCENTER | Graphics.VCENTER);
        } else if (frameOffsets[introStep2][i * 2 + 1] == logoIds[2]) {
          g.drawImage(imgHud, px + logoXShift[i], 72, Graphics.HCENTER
              | Graphics.TOP);
        }
      } else {
        g.drawImage(frameImages[frameOffsets[introStep2][i * 2]], px,
            frameOffsets[introStep2][i * 2 + 1] + 100, Graphics.HCENTER
                | Graphics.VCENTER);
      }
    }
  }

  public static final void updateIntro(Graphics g) {
    if (initOk) {
      fillScreen(0x000000);

      for (int i = 0; (i * imgMenu.getWidth()) < 240; i++) {
        g.drawImage(imgMenu, i * imgMenu.getWidth(), 56, 0);
      }


      g.translate(32, 56);
      drawIntroFrame(g);
      g.translate(-32, -56);

      try {
        // The row's delay blocks the calling thread, so the intro paces itself rather than
        // following the frame loop.
        Thread.sleep(frameOffsets[introStep2][6]);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      introStep2++;
      // After the last row, the next call releases the intro assets and moves to screen 2.
      if (introStep2 >= frameOffsets.length) {
        initOk = false;
      }


    } else {
      resetIntro();
      setScreen(2);
    }
  }

  public static final void updateMoreGameScreen() {
    fillScreen(0x000000);
    // The first call only loads images and returns; drawing starts on the following frame and a
    // failed load retries each frame.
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

      // Images are dropped after any accepted key, so the next visit loads them again.
      frontImage = null;
      backImage = null;
    }
  }

  public static final void updateLastScreen() {
    fillScreen(0x000000);
    // The image is kept after leaving, so a later visit draws at once.
    if ((lastImage == null)) {
      try {
        lastImage = Image.createImage("/last.png");
      } catch (IOException e) {
        e.printStackTrace();
      }

      return;
    } else {
      graphics.drawImage(lastImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      if (isPressed(458784)) {
        // Only 327712 opens the platform page; any accepted key then moves to screen 11.
        if (isPressed(327712)) {
          JJSeedRPG.instance.openPlatformUrl("http://portal.example/gamecms/go/jpgd");
        }
        screenId = 11;
      }
    }
  }

  public static final void updateExitScreen() {
    fillScreen(0x000000);
    // Loads on the first call and draws from the next, like the more-games screen.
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

      // Images are dropped after any accepted key so the next visit reloads them.
      frontImage = null;
      backImage = null;
    }
  }
}
