import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen: a per-frame state machine keyed by gameState2, with the animation selected by
 * the animX bit mask. Almost all state is static, so it is shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static boolean globalFlag = false;
   public boolean instanceFlag = false;
   public static boolean repaintNeeded = true;
   public static boolean sharedFlag = false;
   public static int lastKey = -1;
   public static final int[] blinkFrames = new int[]{0, 10, 11};
   public static final int[] betSizes = new int[]{1, 1, 10};
   public static final int[] boardLayout2 = new int[]{11, 10, 0};
   public static final int[] pulseDurations = new int[]{2, 2, 2};
   public static final int[] idleFrames = new int[]{0};
   public static final int[] defaultPoints = new int[]{4};
   public static final int[] frameOrder = new int[]{3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
   public static final int[] frameDelays = new int[]{4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
   public static final int[] cellTypes;
   public static final int[] bonusTable;
   public static int activeItem;
   public static int bonusCounter;
   private static int animIndex;
   private static boolean fullRedraw;
   public boolean firstFrame = true;
   public boolean buttonLocked = false;
   public boolean confirmPressed = false;
   public static boolean buttonsVisible;
   public static int blinkPhase;
   // bit mask selecting which animation drawSprites plays
   private static int animX;
   private static int animFrame;
   private static int animZ;
   private static int animW;
   private int animTicks = 0;
   public boolean hasLoaded = false;
   public static int canContinue;
   public int yOffset = 12;
   public static final int[] dotColors;
   public int labelY = -65;
   public boolean active = false;
   private int blinkTicks = 0;
   public Image backBuffer = null;
   public Graphics backGraphics = null;
   public boolean finished = false;
   public static int coinCount;
   private boolean hasMenu = false;
   private boolean hintVisible = false;
   private SpriteSheet currentDialog = null;
   private static int animTick;
   private static final int[] cursorFrames;
   private static boolean animationDone;
   public int initialIndex = 0;
   public int lastIndex2 = 0;
   public int scoreC = 0;
   public int currentLevel = 1;
   public int charCount = 0;
   public int comboCount2 = 0;
   public int bonusCount = 0;
   public int selectedIndex = -1;
   private RecordStore recordStore = null;
   private int pendingScore = 0;
   private boolean hasSave = false;
   private boolean finishFlag = false;
   private int[] cellRewards = new int[20];
   public static int levelCount;
   public String[] messageLines = new String[1];
   public static final int[] frameTable;
   public int hoverIndex = 0;
   public int columnIndex = 0;
   public static int frameCount;
   public static int cursorRow;
   public static int curCol;
   public static int curLevel;
   public SpriteSheet answerFont = null;
   public int difficulty = 1;
   public int listTop = 88;
   public int listOffset = 0;
   public int topOffset = 0;
   private static int[] flashColours;
   public static String[] strings;
   public int scrollOffset = 0;
   public static int pendingCounter;
   public int lastAction = -1;
   public static String[] wrappedLines;
   public static int frameCounter2;
   public int menuSelection = 0;
   public static Random random;
   public static int frameCounter3;
   public static int doneSteps;
   public static SpriteSheet font;
   private Image logoImage = null;
   private SpriteSheet dialogFont = null;
   private SpriteSheet numberFont = null;
   private SpriteSheet bannerSheet = null;
   private SpriteSheet bgSprite = null;
   private SpriteSheet dropSheet = null;
   private SpriteSheet boardFrame = null;
   private SpriteSheet backdrop = null;
   private SpriteSheet abFont = null;
   private SpriteSheet cursorSprite = null;
   private SpriteSheet arrowSprite = null;
   private SpriteSheet menuSheet = null;
   private SpriteSheet digitFont = null;
   private static SpriteSheet bigFont;
   private static SpriteSheet cardBack;
   private static SpriteSheet alertScreen;
   private int betStage = 1;
   private static boolean inPhase;
   private static boolean bonusMode;
   private static int currentPrize;
   private static int creditTotal;
   public static final int[] cellPayouts;
   public static final int[] amountTable;
   private static int lastFreeCell;
   private static int bufferC;
   private static int bufferD;
   private static int bufferE;
   private static byte drawMode;
   private static byte gameState2;
   public static int coinBalance;
   public static int bestPayout;
   public static boolean canContinueFlag;
   public int blinkIndex = 0;
   private int idleTicks = 0;

   private void tickState() {
      if (gameState2 == 1) {
         if (frameCounter2++ > 40) {
            this.nextPage();
         }

         if (this.animTicks++ >= 1 && this.lastAction != 0) {
            this.playTrack(0);
            // Setting 2 keeps the counter past 1, so the track is requested on every tick until
            // lastAction is 0.
            this.animTicks = 2;
            return;
         }
      } else if (gameState2 == 2) {
         if (frameCounter2++ > 40) {
            this.advancePage();
            return;
         }
      } else {
         if (gameState2 == 5) {
            this.advanceLoading();
            return;
         }

         if (gameState2 == 7) {
            if (bufferD < 1) {
               if (frameCounter2++ > 20) {
                  frameCounter2 = 1;
                  ++bufferD;
                  wrappedLines = null;
                  // bufferD has already been incremented, so the first page read is strings[122].
                  wrappedLines = this.dialogFont.wrapText(strings[121 + bufferD], 120);
                  animIndex = 0;
                  frameCounter3 = wrappedLines.length;
                  repaintNeeded = true;
                  return;
               }
            } else {
               if (bufferD == 1) {
                  frameCounter2 = 1;
                  animIndex = 0;
                  ++bufferD;
                  repaintNeeded = true;
                  return;
               }

               if (bufferD == 2) {
                  // frameCounter2 restarts at 1, so this fires every 10th call.
                  if (frameCounter2++ % 10 == 0) {
                     ++this.blinkIndex;
                     frameCounter2 = 1;
                     // When blinkIndex goes past bufferE, it steps back to bufferE and moves on to
                     // the next stage.
                     if (this.blinkIndex > bufferE) {
                        ++bufferD;
                        --this.blinkIndex;
                     }

                     repaintNeeded = true;
                     return;
                  }
               } else if (frameCounter2++ % 10 == 0) {
                  this.blinkIndex = 0;
                  bufferD = 0;
                  bufferE = 0;
                  gameState2 = 8;
                  this.firstFrame = true;
                  // The sprites must be loaded between loadResources and unloadResources.
                  loadResources("/bo");
                  this.menuSheet = loadSprite(0, 0, null);
                  this.bannerSheet = loadSprite(1, 0, "\u00a30123456789,P.");
                  unloadResources();
                  repaintNeeded = true;
                  return;
               }
            }
         } else {
            if (gameState2 == 8) {
               this.blinkSound();
               return;
            }

            if (gameState2 == 10) {
               this.blinkIcon();
            }
         }
      }
   }

   private void handleKeyState() {
      if (gameState2 == 1) {
         if (lastKey == 18) {
            this.beginLevel();
            return;
         }

         if (lastKey == 17 || lastKey == 6) {
            this.nextPage();
            return;
         }

         if (lastKey == 19) {
            this.startNewGame();
            return;
         }
      } else if (gameState2 == 2) {
         if (lastKey == 18) {
            this.beginLevel();
            return;
         }

         if (lastKey == 17 || lastKey == 6) {
            this.advancePage();
            return;
         }

         if (lastKey == 19) {
            this.firstFrame = true;
            this.startPlay();
            animX = 8;
            repaintNeeded = true;
            return;
         }
      } else if (gameState2 == 3) {
         if (lastKey == 6) {
            this.startSpin();
            animX = 64;
            this.firstFrame = true;
            SpriteSheet.busy = false;
            return;
         }
      } else if (gameState2 == 4) {
         if (lastKey == 6) {
            if (canContinueFlag) {
               this.continueGame();
            } else {
               this.setupText(120, "^" + strings[121], 120, -1);
               gameState2 = 7;
            }

            animFrame = 0;
            animX = 1;
            this.firstFrame = true;
            return;
         }
      } else if (gameState2 == 5) {
         // In state 5, keys are ignored until confirmPressed is set.
         if (this.confirmPressed) {
            if (lastKey == 18) {
               this.beginLevel();
               return;
            }

            if (lastKey == 19) {
               // Pushes doneSteps past the last line so advanceLoading takes its final branch.
               // Setting frameCounter2 to 21 makes that branch fire on this same call.
               doneSteps = wrappedLines.length + 1;
               frameCounter2 = 21;
               this.advanceLoading();
               return;
            }

            if (lastKey == 6 || lastKey == 17) {
               frameCounter2 = 21;
               this.advanceLoading();
               return;
            }
         }
      } else if (gameState2 == 7) {
         if (lastKey == 18) {
            this.beginLevel();
            return;
         }
      } else if (gameState2 == 8) {
         if (!this.buttonLocked) {
            this.handleSelection();
            return;
         }
      } else {
         if (gameState2 == 10) {
            this.handleTierSelection();
            return;
         }

         if (gameState2 == 9) {
            if (lastKey == 18) {
               this.beginLevel();
               return;
            }

            if (lastKey == 19 || lastKey == 6 || lastKey == 17) {
               this.resetToMenu();
            }
         }
      }
   }

   private void resetToMenu() {
      frameCounter2 = 0;
      if (this.hasSave) {
         this.currentDialog = null;
         frameCounter2 = 0;
         animIndex = 0;
         animZ = 0;
         this.setState(9);
         // finished tells paintFrame to record the score once.
         this.finished = true;
         return;
      }

      this.startNextRound();
   }

   private void advanceLoading() {
      // The first page shows frameCounter3 lines, and every later step adds one line. For 5 lines
      // with frameCounter3 = 2, doneSteps goes 0, 2, 3, 4, and then the state moves to 4.
      if (doneSteps + frameCounter3 < wrappedLines.length) {
         if (frameCounter2++ > 20) {
            doneSteps += frameCounter3;
            frameCounter2 = 0;
            animX = 64;
            animIndex = 0;
            frameCounter3 = 1;
            repaintNeeded = true;
            fullRedraw = true;
            return;
         }
      } else if (frameCounter2++ > 20) {
         frameCounter2 = 0;
         repaintNeeded = true;
         gameState2 = 4;
         animFrame = 0;
         animX = 16;
      }
   }

   private void blinkSound() {
      // Toggles every 5 calls.
      if (frameCounter2++ > 3) {
         frameCounter2 = 0;
         if (blinkPhase == 0) {
            blinkPhase = 1;
         } else {
            blinkPhase = 0;
         }

         repaintNeeded = true;
      }
   }

   private void handleSelection() {
      repaintNeeded = true;
      // Keys 5, 7, 15 and 16 only toggle the buttons.
      if (lastKey != 5 && lastKey != 7 && lastKey != 15 && lastKey != 16) {
         if (lastKey == 19) {
            frameCounter2 = 0;
            this.setState(3);
            this.betStage = 2;
            drawMode = 1;
            return;
         }

         if (lastKey == 18) {
            this.beginLevel();
            return;
         }

         if (lastKey == 17 || lastKey == 6) {
            if (buttonsVisible) {
               this.buttonLocked = true;
               repaintNeeded = true;
               frameCounter2 = 0;
               // Makes the progress bar's two-passes-per-line count already reached when
               // frameCounter3 holds the line count.
               animIndex = 2 * wrappedLines.length;
               if (this.lastAction != 7) {
                  this.playTrack(7);
                  return;
               }
            } else {
               this.currentDialog = null;
               this.pendingScore = coinBalance;
               this.hasSave = true;
               this.idleTicks = 0;
               frameCounter2 = 0;
               gameState2 = 1;
               this.menuSheet = null;
               inPhase = true;
               gameState2 = 9;
               frameCounter2 = 0;
               this.firstFrame = true;
               this.setupText(-1, this.pickPromptText(), 120, -1);
               if (this.lastAction != 8) {
                  this.playTrack(8);
               }
            }
         }

         return;
      }

      buttonsVisible = !buttonsVisible;
   }

   private void blinkIcon() {
      if (animW++ > 3) {
         animW = 0;
         if (blinkPhase == 0) {
            blinkPhase = 1;
         } else {
            blinkPhase = 0;
         }

         repaintNeeded = true;
      }
   }

   private void handleTierSelection() {
      repaintNeeded = true;
      if (lastKey != 5 && lastKey != 7 && lastKey != 15 && lastKey != 16) {
         if (lastKey == 19) {
            frameCounter2 = 0;
            this.betStage = 2;
            this.setState(3);
            drawMode = 1;
            this.firstFrame = true;
            fullRedraw = true;
            return;
         }

         if (lastKey == 18) {
            this.beginLevel();
            return;
         }

         if (lastKey == 17 || lastKey == 6) {
            if (!buttonsVisible) {
               // With the buttons hidden, the prize comes from the last free cell. creditTotal is
               // its 1-based position.
               currentPrize = cellPayouts[lastFreeCell];
               creditTotal = lastFreeCell + 1;
               this.applySelection();
               return;
            }

            this.applySelection();
         }

         return;
      }

      buttonsVisible = !buttonsVisible;
   }

   /**
    * The bit checks run in a fixed order. A bit set by a tick method (2 set from the progress bar,
    * 64 set after frame 8 is drawn) is only drawn on the next frame. Each branch restores the full
    * 132x176 clip.
    */
   public final void drawSprites(Graphics g) {
      // Bit 128 is a request to restart at the progress bar (bit 1).
      if ((animX & 128) != 0) {
         animX = 1;
         repaintNeeded = true;
      }

      if ((animX & 2) != 0) {
         g.setClip(36, 96, 60, 62);
         this.drawScreen(g);
         this.dropSheet.drawSprite(g, blinkFrames[animFrame], 68, 112, 0, 0, 0);
         this.tickBlink();
         g.setClip(0, 0, 132, 176);
      }

      if ((animX & 4) != 0) {
         g.setClip(36, 96, 60, 62);
         this.drawScreen(g);
         this.dropSheet.drawSprite(g, boardLayout2[animFrame], 68, 112, 0, 0, 0);
         this.tickPulse();
         g.setClip(0, 0, 132, 176);
      }

      if ((animX & 32) != 0) {
         // Drawn only when animW has just been reset, which is once per idle frame change.
         if (animW == 0) {
            g.setClip(52, 146, 110, 78);
            this.drawScreen(g);
            this.dropSheet.drawSprite(g, idleFrames[animFrame], 68, 112, 0, 0, 0);
            g.setClip(0, 0, 132, 176);
         }

         this.tickIdle();
      }

      if ((animX & 1) != 0) {
         g.setClip(64, 93, 8, 3);
         this.dropSheet.drawSpriteRegion(g, 14, animZ, 68, 112, 0, 0, 0);
         this.tickProgressBar();
         g.setClip(0, 0, 132, 176);
      }

      if ((animX & 64) != 0) {
         g.setClip(64, 93, 8, 3);
         this.dropSheet.drawSpriteRegion(g, 14, animZ, 68, 112, 0, 0, 0);
         this.tickProgressBar();
         g.setClip(0, 0, 132, 176);
      }

      if ((animX & 8) != 0) {
         g.setClip(18, 78, 78, 90);
         this.drawScreen(g);
         this.dropSheet.drawSprite(g, frameOrder[animFrame], 68, 112, 0, 0, 0);
         this.tickFrames();
         g.setClip(0, 0, 132, 176);
      }

      if ((animX & 16) != 0) {
         g.setClip(18, 78, 78, 90);
         this.drawScreen(g);
         this.dropSheet.drawSprite(g, cellTypes[animFrame], 68, 112, 0, 0, 0);
         this.tickFlash();
         g.setClip(0, 0, 132, 176);
      }
   }

   private void tickProgressBar() {
      // One step of animIndex takes three animZ steps of 7 calls each, so 21 calls. The bar runs
      // two passes per line of frameCounter3.
      if (animIndex < 2 * frameCounter3) {
         if (frameCounter2++ > 5) {
            ++animZ;
            frameCounter2 = 0;
         }

         if (animZ > 2) {
            ++animIndex;
            animZ = 0;
            // When bonusCounter is 63, the blink animation (bit 2) is added once the last pass
            // ends.
            if (bonusCounter == 63 && animIndex >= 2 * frameCounter3) {
               animX |= 2;
            }
         }
      }

      repaintNeeded = true;
   }

   private void tickBlink() {
      // Each blink frame lasts betSizes[frame] + 2 calls, so 3, 3 and 12. betSizes must be as long
      // as blinkFrames.
      if (animW++ > betSizes[animFrame]) {
         ++animFrame;
         if (animFrame > blinkFrames.length - 1) {
            animX = 1;
            animFrame = 0;
         }

         animW = 0;
      }

      repaintNeeded = true;
   }

   private void tickPulse() {
      if (animW++ > pulseDurations[animFrame]) {
         ++animFrame;
         // The pulse repeats forever; only a caller changing animX stops it.
         if (animFrame > pulseDurations.length - 1) {
            animFrame = 0;
         }

         animW = 0;
      }

      repaintNeeded = true;
   }

   private void tickIdle() {
      if (animW++ > defaultPoints[animFrame]) {
         ++animFrame;
         if (animFrame > defaultPoints.length - 1) {
            animX = 1;
            animFrame = 0;
         }

         animW = 0;
      }

      repaintNeeded = true;
   }

   private void tickFrames() {
      if (animW++ > frameDelays[animFrame]) {
         ++animFrame;
         // The sequence ends on its last frame and hands over to the progress bar (bit 64), with
         // that bar's counters reset.
         if (animFrame > frameDelays.length - 1) {
            --animFrame;
            animX = 64;
            animZ = 0;
            frameCounter2 = 0;
         }

         animW = 0;
      }

      repaintNeeded = true;
   }

   private void tickFlash() {
      // cellTypes is indexed by the same animFrame, so it needs at least bonusTable.length
      // entries.
      if (animW++ > bonusTable[animFrame]) {
         ++animFrame;
         if (animFrame > bonusTable.length - 1) {
            --animFrame;
            animX = 1;
            animZ = 0;
            frameCounter2 = 0;
         }

         animW = 0;
      }

      repaintNeeded = true;
   }

   private void drawPrizeScreen(Graphics g) {
      if (this.firstFrame) {
         this.clearScreen(g);
         this.backdrop.drawSprite(g, 0, 68, 116, 0, 0, 0);
         this.abFont.drawSprite(g, 2, 68, 112, 0, 0, 0);
         this.abFont.drawSprite(g, 0, 68, 112, 0, 0, 0);
         this.dropSheet.drawSprite(g, 0, 68, 112, 0, 0, 0);
         this.dropSheet.drawSprite(g, 13, 68, 112, 0, 0, 0);
         // Centres the credit number on x = 106; the parentheses halve only the width.
         this.numberFont.drawText(g, "" + creditTotal, 106 - (this.numberFont.textWidth("" + creditTotal) >> 1), 151);
         drawNameLabels(g, 38, 37);
         this.firstFrame = false;
      }

      if (!SpriteSheet.busy) {
         this.drawSprites(g);
      } else {
         // Plays track 11 only when animTicks passes 5, which is the sixth busy frame.
         if (this.lastAction != 11 && this.animTicks++ == 5) {
            this.playTrack(11);
         }

         this.currentDialog.drawAt(g, 0, 0);
         // The static layout is redrawn once the dialog is gone.
         this.firstFrame = true;
      }

      repaintNeeded = true;
   }

   private void checkIntroTimeout() {
      // When not busy, the intro moves on after 61 frames.
      if (!SpriteSheet.busy && frameCounter2++ > 60) {
         this.startGame();
         animIndex = 0;
         SpriteSheet.busy = false;
      }
   }

   private void handleIntroInput() {
      if (lastKey == 18) {
         this.beginLevel();
         return;
      }

      if (lastKey == 19 || lastKey == 6 || lastKey == 17) {
         this.startGame();
         SpriteSheet.busy = false;
      }
   }

   private void startGame() {
      if (!bonusMode) {
         this.setState(2);
         this.resetRound();
         this.betStage = 1;
         return;
      }

      this.showWinMessage();
      frameCounter2 = 0;
      bufferC = -1;
      this.setState(4);
      this.resetRound();
      coinBalance = this.computePayout();
      gameState2 = 2;
      frameCounter3 = 2;
      animIndex = 0;
      doneSteps = 0;
   }

   public final void paintFrame(Graphics screen) {
      repaintNeeded = true;
      fullRedraw = false;
      // Drawing is staged: blinkTicks moves up one stage every 22 frames and stops at 3. Each
      // stage adds to backBuffer rather than redrawing it.
      if (frameCounter2++ > 20 && this.blinkTicks < 3) {
         frameCounter2 = 0;
         ++this.blinkTicks;
      }

      // A null alertScreen means the buffer and sheets are not loaded. clearResources nulls it, so
      // the next paint rebuilds them.
      if (alertScreen == null) {
         this.backBuffer = Image.createImage(132, 176);
         this.backGraphics = this.backBuffer.getGraphics();
         loadResources("/c");
         alertScreen = loadSprite(0, 0, null);
         unloadResources();
         loadResources("/cf");
         loadSprite(0, 0, "\u00a30123456789,P.");
         unloadResources();
         System.currentTimeMillis();
      }

      try {
         int offsetX = 0;
         int offsetY = 0;
         int target;
         int current;
         // prizes above index 2 are compared in pounds rather than pence
         if (currentPrize > 2) {
            target = amountTable[Math.abs(currentPrize)] * 100;
            current = coinBalance / 100;
         } else {
            target = amountTable[Math.abs(currentPrize)];
            current = coinBalance;
         }

         int[] amounts = new int[]{target, coinBalance};
         Object image = null;
         Object overlay = null;
         // With a save, the prize is reached once the balance is at least the table amount.
         // Without one, the test is reversed.
         if (this.hasSave) {
            if (current >= amountTable[Math.abs(currentPrize)]) {
               this.hasLoaded = true;
            } else {
               this.hasLoaded = false;
            }
         } else if (amountTable[Math.abs(currentPrize)] >= current) {
            this.hasLoaded = true;
         } else {
            this.hasLoaded = false;
         }

         int row = 0;
         String text;
         String amount;
         if (this.blinkTicks == 0) {
            this.clearScreen(this.backGraphics);
            this.drawBackdrop(this.backGraphics);
            text = strings[this.hasSave ? 145 : 142];
            // Shift binds more loosely than minus, so this is (132 - width) / 2, which centres the
            // text on the 132-pixel-wide screen.
            font.drawText(this.backGraphics, text, 132 - font.textWidth(text) >> 1, 2);
            // Below 100 the balance is shown in pence with "P". Otherwise it is shown in whole
            // pounds, truncated: 250 becomes "£2", and 123456 becomes "£1234" and then "£1,234".
            amount = this.formatAmount(coinBalance < 100 ? new StringBuffer().append(coinBalance).append("P").toString() : new StringBuffer().append("\u00a3").append(coinBalance / 100).toString());
            font.drawText(this.backGraphics, amount, 132 - font.textWidth(amount) >> 1, 11);
         } else if (this.blinkTicks == 1) {
            text = strings[148];
            font.drawText(this.backGraphics, text, 132 - font.textWidth(text) >> 1, 88);
            amount = strings[149];
            font.drawText(this.backGraphics, amount, 132 - font.textWidth(amount) >> 1, 97);
            // Clearing finished first makes recordScore and shiftScores run once per finished
            // round, however often this stage repaints.
            if (this.finished) {
               this.finished = false;
               this.recordScore();
               this.shiftScores();
            }
         } else if (this.blinkTicks == 2) {
            this.backGraphics.setClip(0, 43, 132, 90);
            this.clearScreen(this.backGraphics);
            this.drawBackdrop(this.backGraphics);
            this.backGraphics.setClip(0, 0, 132, 176);
            if (this.hasSave) {
               new StringBuffer().append(strings[150]).append(" : ").append(bestPayout < 100 ? new StringBuffer().append(bestPayout).append("P").toString() : new StringBuffer().append("\u00a3").append(bestPayout / 100).toString()).toString();
            }

            this.drawBoard(this.backGraphics);
            // 21 is above the threshold of 20, so the next frame moves straight on to stage 3.
            frameCounter2 = 21;
         } else if (this.blinkTicks == 3 && inPhase) {
            this.drawBoard(this.backGraphics);
         }

         if (!inPhase) {
            screen.drawImage(this.backBuffer, 0, 0, 20);
            // Drawing goes straight to the screen for the rest of this frame. The buffer's
            // Graphics must be restored afterwards so that later stages draw into backBuffer
            // again.
            Graphics saved = this.backGraphics;
            this.backGraphics = screen;
            if (this.hasLoaded && !inPhase) {
               for (int burst = 0; burst < 10; ++burst) {
                  for (int dot = 0; dot < 10; ++dot) {
                     // Draws 100 dots of 3 px at random spots. dotColors needs at least 10
                     // entries. The -3 offset lets dots reach the top and left edges.
                     this.backGraphics.setColor(dotColors[dot]);
                     this.backGraphics.fillArc(Math.abs(random.nextInt()) % 132 - 3, Math.abs(random.nextInt()) % 176 - 3, 3, 3, 0, 360);
                  }
               }

               this.drawBoard(this.backGraphics);
            }

            if (!inPhase) {
               if (this.hasLoaded) {
                  if (canContinue < 5) {
                     alertScreen.drawSprite(this.backGraphics, 0, 66, 140, 0, 0, 0);
                  } else {
                     alertScreen.drawSprite(this.backGraphics, 1, 66, 140, 0, 0, 0);
                  }
               } else {
                  if (this.lastAction != 10) {
                     this.playTrack(10);
                  }

                  alertScreen.drawSprite(this.backGraphics, 2, 66, 140, 0, 0, 0);
               }
            }

            if (!inPhase && !this.active) {
               // The value before the increment is tested, the value after it is reset. Counts 0-4
               // draw the prompt, 5-9 draw nothing, and at 10 it wraps to 0: shown 5 frames out of
               // every 11. The alert sprite choice above uses the same count < 5.
               if (canContinue++ < 5) {
                  text = strings[48];
                  font.drawText(this.backGraphics, text, 132 - font.textWidth(text) >> 1, 167);
               } else if (canContinue > 10) {
                  canContinue = 0;
               }
            }

            if (!inPhase && this.active) {
               if (this.hasLoaded && this.firstFrame) {
                  if (frameCounter2++ > 1) {
                     // Slides the label in from -65 in steps of 10. After seven steps it reaches
                     // +5, is clamped to 0 and ends the slide.
                     this.labelY += 10;
                  }

                  if (this.labelY >= 0) {
                     this.labelY = 0;
                     this.firstFrame = false;
                  }
               }

               if (this.hasLoaded) {
                  this.dropSheet.drawSprite(this.backGraphics, 15, this.labelY, 96, 0, 0, 0);
                  if (!this.firstFrame) {
                     this.backGraphics.setClip(22, 113, 8, 3);
                     this.dropSheet.drawSpriteRegion(this.backGraphics, 16, animZ, 22, 113, 0, 0, 0);
                     this.tickProgressBar();
                     this.backGraphics.setClip(0, 0, 132, 176);
                  }
               } else {
                  this.firstFrame = false;
               }

               if (!this.firstFrame) {
                  // A null wrappedLines means the text must be wrapped again. advanceResult clears
                  // it for that reason.
                  if (wrappedLines == null) {
                     if (!this.hasSave) {
                        wrappedLines = this.dialogFont.wrapText(strings[184], 120);
                     } else {
                        amount = this.formatAmount(coinBalance < 100 ? new StringBuffer().append(coinBalance).append("P").toString() : new StringBuffer().append("\u00a3").append(coinBalance / 100).toString());
                        wrappedLines = this.dialogFont.wrapText(strings[185] + amount, 120);
                     }

                     doneSteps = 0;
                     frameCounter3 = wrappedLines.length;
                  }

                  // 8 px per line plus 4 px padding. Two lines give a height of 20, placed at y =
                  // 63 so the panel ends above the label at y = 96.
                  int panelHeight = frameCounter3 * 8 + 4;

                  try {
                     this.drawTextPanel(this.backGraphics, wrappedLines, 6, 96 - panelHeight - 1 - 2 - 10, 120, panelHeight + 2);
                  } catch (Exception panelError) {
                  }

                  if (canContinue++ < 5) {
                     text = strings[48];
                     font.drawText(this.backGraphics, text, 132 - font.textWidth(text) >> 1, 167);
                  } else if (canContinue > 10) {
                     canContinue = 0;
                  }
               }
            }

            this.backGraphics = saved;
         } else {
            screen.drawImage(this.backBuffer, 0, 0, 20);
         }
      } catch (Exception drawError) {
      }

      if (!inPhase && this.hasLoaded && this.lastAction != 1) {
         this.playTrack(1);
      }
   }

   public final String formatAmount(String value) {
      StringBuffer buffer = new StringBuffer(value);
      // The length includes the "£" or "P", so "£1234" becomes "£1,234" while "£123" is left
      // unchanged.
      if (value.length() >= 5) {
         buffer.insert(value.length() - 3, ',');
      }

      return new String(buffer);
   }

   public final String formatThousands(String value) {
      StringBuffer buffer = new StringBuffer(value);
      int start = 0;
      int groups = 0;

      // Counts how many multiples of 3 are below the string length.
      for (int index = 3; value.length() > index; index += 3) {
         ++groups;
      }

      for (int index = 1; index < groups; ++index) {
         // The highest position is inserted first, so the lower positions, measured on the
         // original string, are still valid.
         buffer.insert(value.length() - index * 3, ',');
      }

      return new String(buffer);
   }

   private void advanceResult() {
      if (!inPhase && this.firstFrame && !this.active && this.hasLoaded) {
         wrappedLines = null;
         frameCounter3 = 2;
         this.active = true;
         return;
      }

      // Leaves this screen only after idleTicks reaches 11, and not during the phase.
      if (this.idleTicks >= 11 && !inPhase) {
         this.unloadDigitFont();
         this.updateLoad();
      }
   }

   private void updateLoad() {
      activeItem = -1;
      // Returns the menu to its first entry.
      this.menuSelection = this.initialIndex;
      this.clearResources();
      // Runs after every sheet and the back buffer are released, so their memory can be reclaimed
      // before loadFonts2 allocates new images.
      System.gc();
      this.loadFonts2();
      this.switchScreen(11);
      // The key that ended this screen is cleared so the next screen does not handle it again.
      lastKey = -1;
      repaintNeeded = true;
   }

   private void clearResources() {
      this.logoImage = null;
      this.boardFrame = null;
      this.backBuffer = null;
      this.menuSheet = null;
      this.currentDialog = null;
      this.blinkTicks = 0;
      this.active = false;
      this.labelY = -65;
      frameCounter2 = 0;
      bonusMode = false;
      coinCount = 0;
      this.blinkIndex = 0;
      canContinueFlag = false;
      inPhase = false;
      this.backdrop = null;
      this.boardFrame = null;
      bigFont = null;
      alertScreen = null;
      cardBack = null;
      this.numberFont = null;
      this.menuSheet = null;
      this.arrowSprite = null;
      this.bannerSheet = null;
      this.cursorSprite = null;
      this.digitFont = null;
      this.bgSprite = null;
      this.dropSheet = null;
      this.yOffset = 12;
   }
}
