import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Game screen. Most state is in static fields shared by every instance, and partial repaints
 * always restore the clip to 132x176.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean isPaused = false;
    public boolean ready = false;
    public static boolean repaintNeeded = true;
    public static boolean exitRequested = false;
    public static int lastKey = -1;
    public static final int[] betSizes = {1, 1, 10};
    public static final int[] boardLayout2 = {11, 10, 0};
    public static final int[] defaultPoints = {4};
    public static final int[] frameOrder = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] frameDelays = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] cellTypes;
    public static final int[] bonusTable;
    public static int colourCycle;
    private static int pageTicks;
    private static boolean initialized;
    public static final String[] labelTexts;
    public boolean firstFrame = true;
    private int frameSpeed = 1;
    public static final int[] cellColours;
    public static final int[] barColours;
    public static int bestScore2;
    public boolean buttonDirUp = false;
    public boolean buttonLocked = false;
    public boolean confirmPressed = false;
    public static boolean buttonsVisible;
    public static int blinkPhase;
    private static int animTick;
    private static int animY;
    private static int animZ;
    private static int animW;
    private int animTicks = 0;
    public boolean hasLoaded = false;
    public boolean active = false;
    public Image backBuffer = null;
    public boolean finished = false;
    public static int coinCount;
    private static int overlayX;
    private static int overlayY;
    private static int introTimer;
    private static int flashTicks;
    private boolean hasMenu = false;
    private boolean hintVisible = false;
    public Image tickImage = null;
    private SpriteSheet currentDialog = null;
    public static final int[] bonusValues;
    private static int tickCount;
    public static int arrowOffset;
    public int initialIndex = 0;
    public int lastIndex2 = 0;
    public static int elapsedTicks;
    public int scoreC = 0;
    public int gameActive2 = 0;
    public int currentLevel = 1;
    public int charCount = 0;
    public int comboCount2 = 0;
    public int bonusCount = 0;
    public int selectedIndex = -1;
    private RecordStore recordStore = null;
    private int pendingScore = 0;
    public static int levelCount;
    public static final int[] frameTable;
    public int hoverIndex = 0;
    public static int cursorRow;
    public static String[] strings;
    public int lastAction = -1;
    public static String[] wrappedLines;
    public static int frameCounter2;
    public static Random random;
    public static int frameCounter3;
    public static int doneSteps;
    public static SpriteSheet font;
    private SpriteSheet numberFont = null;
    private SpriteSheet bannerSheet = null;
    private SpriteSheet bgSprite = null;
    private SpriteSheet dropSheet = null;
    private SpriteSheet backdrop = null;
    private SpriteSheet abFont = null;
    private SpriteSheet menuSheet = null;
    private SpriteSheet digitFont = null;
    private int betStage = 1;
    private static boolean isFinished;
    private static boolean inPhase;
    private static boolean bonusMode;
    private static int creditLow;
    private static int currentPrize;
    private static int creditTotal;
    private static int bestScore;
    private static int firstBonus;
    private static String bestLabel;
    private static String lastLabel;
    private int labelOffset = 0;
    private int bestWidth = 0;
    private int lastOffset = 0;
    private int lastWidth = 0;
    public static final boolean[] cellUnlocked;
    public static final boolean[] cellIsBonus;
    public static final int[] cellPayouts;
    public static final int[][] boardLayout;
    public static final int[] amountTable;
    private static int boardRow;
    private static int boardCol;
    private static int answerRow;
    private static int answerCol;
    private static int lastFreeCell;
    public static int hintTicks;
    private static int blinkCount;
    private static int bufferB;
    private static int bufferC;
    private static int bufferD;
    private static int bufferE;
    private static byte drawMode;
    private static byte gameState2;
    public static int lastIndex;
    public static int coinBalance;
    public static int bestPayout;
    public static boolean canContinue;
    public int blinkIndex = 0;
    private int idleTicks = 0;

        /**
         * True when the current board row still has a cell that is not unlocked.
         */
        private boolean hasLockedCell()
        {
                for(int col = 0; col < boardLayout[boardRow].length; col++)
                {
                                // boardLayout holds 1-based cell numbers, hence the - 1 when
                                // indexing cellUnlocked.
                                if(!cellUnlocked[boardLayout[boardRow][col] - 1])
                                {
                                                return true;
                                }
                }
                return false;
        }

        private void pickRandomCell()
        {
                int row = 0;
                int col = 0;
                do
                {
                                // The remainder of a negative nextInt is negative, so abs is taken
                                // after the % and the index stays in 0..length-1.
                                row = Math.abs(random.nextInt() % boardLayout.length);
                                col = Math.abs(random.nextInt() % boardLayout[row].length);
                }
                while(cellUnlocked[boardLayout[row][col] - 1]);
                boardRow = row;
                boardCol = col;
        }

    public final int countFreeCells() {
        int count = 0;
        // Scanning from 21 down leaves lastFreeCell at the lowest free index. With no free cell it
        // keeps its previous value.
        for (int cell = 21; cell >= 0; cell--) {
            if (!cellUnlocked[cell]) {
                lastFreeCell = cell;
                count++;
            }
        }
        return count;
    }

    public final int computePayout() {
        int free = countFreeCells();
        // One more than the free count, so the divisor is at least 1 even when no cell is free.
        int divisor = free + 1;
        // The chosen prize is scaled the same way as the cells below.
        int payout = currentPrize > 2 ? amountTable[Math.abs(currentPrize)] * 100 / divisor : amountTable[Math.abs(currentPrize)] / divisor;
        for (int cell = 21; cell >= 0; cell--) {
            // Cells 0 to 2 are taken as they are and the rest are scaled by 100, matching their
            // "P" and "£" labels. Cells flagged in cellIsBonus add nothing. Each term is divided
            // on its own, so truncation happens per cell.
            payout += (cell < 3 ? amountTable[cell] : amountTable[cell] * 100) * (cellIsBonus[cell] ? 0 : 1) / divisor;
        }
        // Each call cuts the offer by frameSpeed percent and then raises frameSpeed, so later
        // offers take a larger cut. For example, a sum of 5000 with frameSpeed 3 drops by 150 to
        // 4850.
        payout -= payout * frameSpeed / 100;
        frameSpeed++;
        // Above 100 the offer is rounded down to a whole hundred, so 4850 becomes 4800 and the "£"
        // display of coinBalance / 100 loses nothing. 100 and smaller values are kept as they are.
        if (payout > 100) {
            payout -= payout % 100;
        }
        // A board whose counted amounts all truncate to zero still yields an offer of 1.
        if (payout == 0) {
            payout = 1;
        }
        if (bestPayout < payout) {
            bestPayout = payout;
        }
        return payout;
    }

    private void handleKeyAction2() {
        // Keys are ignored while inPhase or isFinished is set, and at betStage 1.
        if (inPhase || isFinished) {
            return;
        }
        if (betStage > 1) {
            // The cursor position before the key is kept in answerRow and answerCol.
            answerRow = boardRow;
            answerCol = boardCol;
            switch (lastKey) {
                // Both codes in each pair do the same thing.
                case 3:
                case 13:
                    moveCursorRow(-1);
                    break;
                case 9:
                case 14:
                    moveCursorRow(1);
                    break;
                case 6:
                case 17:
                    // With a prize already chosen, confirming starts the reveal. The cell's payout
                    // index goes into bufferC, which drawBetGrid then leaves out and drawSelection
                    // animates. Otherwise selectPiece is called.
                    if (currentPrize != -1) {
                        inPhase = true;
                        idleTicks = 0;

                        frameCounter2 = 0;
                        betStage = 3;
                        drawMode = 1;
                        bufferC = cellPayouts[boardLayout[boardRow][boardCol] - 1];
                        playTrack(-1);
                    } else {
                        selectPiece();
                        animTick |= 0x20;
                        firstFrame = true;
                        initialized = true;
                        stopPlayer();
                    }
                    answerRow = boardRow;
                    answerCol = boardCol;
                    repaintNeeded = true;
                    break;
                case 5:
                case 15:
                    moveCursorCol(-1);
                    break;
                case 7:
                case 16:
                    moveCursorCol(1);
                    break;
                case 18:
                    beginLevel();
                    break;
                case 19:
                    bufferC = -1;
                    frameCounter2 = 0;
                    setState(3);
                    drawMode = 1;
                    bufferC = -1;
                    break;
            }
        }
    }

    private void drawPhase(Graphics graphics) {
        // Mode 1 repaints the whole grid on every call. Mode 2 draws the grid once per firstFrame,
        // then only the moving selection, and asks for another repaint each time.
        if (drawMode == 1) {
            clearScreen(graphics);
            drawBetGrid(graphics);
        }
        if (drawMode == 2) {
            if (firstFrame) {
                clearScreen(graphics);
                drawBetGrid(graphics);
                initialized = false;
                firstFrame = false;
            }
            drawSelection(graphics);
            repaintNeeded = true;
        }
    }

    private void drawBetGrid(Graphics graphics) {
        int y = 2;
        drawBackdrop(graphics);
        // Eleven rows at y 2, 17, ... 152: the left column holds cells 0..10, the right column
        // cells 11..21.
        for(int cell = 0; cell < 11; cell++)
        {
            int leftX = 0;
            String label = null;
            // The selected cell is left out here, and its row y goes into bufferB so drawSelection
            // can animate it.
            if(cell != bufferC)
            {
                // already-used amounts are pushed off the left edge
                if(cellIsBonus[cell] && cell != currentPrize)
                {
                    leftX = -57;
                }
                // Cells 0 to 2 are labelled with "P" and all others with "£". The right column is
                // always "£".
                if(cell < 3)
                {
                    label = "" + amountTable[cell] + "P";
                } else
                {
                    label = "£" + amountTable[cell];
                }
                drawCell(graphics, cell, cell, leftX, y, leftX + 3, label, 0);
            } else
            {
                bufferB = y;
            }
            int rightX = 132;
            if(cell + 11 != bufferC)
            {
                // Used right-hand amounts are moved past the right edge of the 132-wide screen.
                if(cellIsBonus[cell + 11] && cell + 11 != currentPrize)
                {
                    rightX = 189;
                }
                drawCell(graphics, cell + 11, cell + 11, rightX, y, rightX - 58 - 3, "£" + amountTable[cell + 11], 1);
            } else
            {
                bufferB = y;
            }
            y += 15;
        }

        if(betStage == 2 || betStage == 1)
        {
            drawNameLabels(graphics, 40, 35);
        } else
        if(betStage == 3)
        {
            drawMode = 2;
            repaintNeeded = true;
        }
    }

    // Flashes the chosen amount a few times, then slides it off the screen.
    private void drawSelection(Graphics graphics) {
        int colour = bufferC;
        int offset = hintTicks;
        if (offset > 57) {
            offset = 57;
        }
        // During the first six steps the colour alternates between cellColours 0 and 10 on the
        // left, or 11 and 21 on the right. After that the cell keeps its own colour.
        if (blinkCount <= 5) {
            if (bufferC < 11) {
                colour = (blinkCount % 2 == 0) ? 0 : 10;
            }
            else {
                colour = (blinkCount % 2 == 0) ? 11 : 21;
            }
        }
        String label = null;
        if (bufferC < 11) {
            if (bufferC < 3) {
                label = "" + amountTable[bufferC] + "P";
            } else {
                label = "£" + amountTable[bufferC];
            }
            // Only the 62x9 strip of the chosen row is wiped and redrawn, so the sliding cell
            // leaves no trail. The clip is then restored to the full 132x176 screen before the
            // cell is drawn.
            graphics.setClip(0, bufferB, 62, 9);
            clearScreen(graphics);
            drawBackdrop(graphics);
            graphics.setClip(0, 0, 132, 176);
            drawCell(graphics, bufferC, colour, -offset, bufferB, -offset + 3, label, 0);
        }
        else {
            label = "£" + amountTable[bufferC];
            graphics.setClip(70, bufferB, 62, 9);
            clearScreen(graphics);
            drawBackdrop(graphics);
            graphics.setClip(0, 0, 132, 176);
            drawCell(graphics, bufferC, colour, 132 + offset, bufferB, 132 + offset - 58 - 3, label, 1);
        }
    }

    private void drawCell(Graphics graphics, int cell, int colour, int frameX, int y, int textX, String label, int side) {
        graphics.setColor(cellColours[colour]);
        // The label is centred in the 58-wide bar, whose midpoint is textX + 29.
        graphics.fillRect(textX, y + 1, 58, 7);
        digitFont.drawFrameEx(graphics, 0, 0, frameX, y, side, 0, 0);
        bgSprite.drawString(graphics, formatText(label), textX + 29 - (bgSprite.stringWidth(label) >> 1), y + 4 - 3);
    }

    private void showWinMessage() {
        int free = countFreeCells();
        int remaining = free + 1;
        // With 5 free cells, for example, the text starts with 16.
        String message = "" + (22 - remaining) + strings[88] + "^"+ pickResultText();
        setupText(87, message, 120, 2);
        hasMenu = false;
        hintVisible = false;
    }

    private void updateCountdown() {
        if (drawMode == 2) {
            if (blinkCount > 5) {
                if (hintTicks < 57) {
                    // Slides 5 pixels per frame and passes 57 after 12 frames. drawSelection
                    // clamps the drawn offset at 57, so the cell ends just off screen.
                    hintTicks += 5;
                    frameCounter2 = 0;
                } else if (frameCounter2++ > 10) {
                    hintTicks = 0;
                    frameCounter2 = 0;
                    bufferB = 0;
                    blinkCount = 0;
                    // Outside bonusMode the game returns to state 2 for another pick. In bonusMode
                    // the win message is shown and an offer is computed.
                    if (!bonusMode) {
                        setState(2);
                        resetRound();
                        betStage = 1;
                    } else {
                        showWinMessage();
                        frameCounter2 = 0;
                        bufferC = -1;
                        setState(4);
                        resetRound();
                        gameState2 = 2;
                        coinBalance = computePayout();
                    }
                }
            }
            else if (frameCounter2++ > 2) {
                // frameCounter2++ > 2 is true on the fourth call, so each blink step lasts four
                // frames. The first six steps are the flash drawn by drawSelection.
                blinkCount++;
                frameCounter2 = 0;
            }
        }
    }

    private void resetRound() {
        idleTicks = 0;
        coinCount = 0;
        pickRandomCell();
    }

    private void checkStateChange() {
        if (drawMode == 2) {
            if (lastKey == 6 || lastKey == 17) {
                // Confirming during the flash jumps blinkCount past 5, skipping straight to the
                // slide.
                blinkCount = 6;
            }
        } else if (drawMode == 1 && lastKey == 19) {
            frameCounter2 = 0;
            bufferB = 0;
            if (gameState2 == 8 || gameState2 == 10) {
                setState(4);
            } else if (betStage == 2 || betStage == 1) {
                setState(2);
                betStage = 1;
            }
        }
    }

    private void drawScreen2(Graphics graphics) {
        // The "/ab" sheet is loaded on first use and kept afterwards.
        if(abFont == null)
        {
            loadResources("/ab");
            abFont = loadSheet(0, 0, null);
            unloadResources();
        }
        if(firstFrame)
        {
            drawBackdrop2(graphics);
            numberFont.drawString(graphics, "" + creditTotal, 106 - (numberFont.stringWidth("" + creditTotal) >> 1), 151);
            // In state 8, firstFrame is cleared further down, after the state-8 panel is drawn.
            if(gameState2 != 8)
                firstFrame = false;
            if(gameState2 == 5 || gameState2 == 7)
                animY = 0;
            if(gameState2 != 5)
            {
                dropSheet.drawFrame(graphics, 0, 68, 112, 0, 0, 0);
                dropSheet.drawFrame(graphics, 13, 68, 112, 0, 0, 0);
            }
            if(gameState2 == 9)
                drawNameLabels(graphics, 38, 37);
        }
        if(gameState2 == 1 || gameState2 == 2)
        {
            confirmPressed = false;
            drawSprites(graphics);
            numberFont.drawString(graphics, "" + creditTotal, 106 - (numberFont.stringWidth("" + creditTotal) >> 1), 151);
            drawNameLabels(graphics, 38, 37);
        } else
        if(gameState2 == 3)
        {
            drawSprites(graphics);
            initialized = false;
            if(animTick == 64)
                startSpin();
            repaintNeeded = true;
        } else
        if(gameState2 == 5)
        {
            confirmPressed = true;
            if(animY != frameOrder.length - 1)
            {
                dropSheet.drawFrame(graphics, frameOrder[frameOrder.length - 1], 68, 112, 0, 0, 0);
                animY = frameOrder.length - 1;
                graphics.setClip(0, 166, 132, 10);
                drawScreen(graphics);
                dropSheet.drawFrame(graphics, frameOrder[frameOrder.length - 1], 68, 112, 0, 0, 0);
                drawNameLabels(graphics, 38, 37);
                graphics.setClip(0, 0, 132, 176);
                initialized = true;
            }
            drawSprites(graphics);
        } else
        if(gameState2 == 4)
        {
            initialized = false;
            if(animY == 0)
            {
                graphics.setClip(overlayX - 2, 31, introTimer + 4, 50);
                drawScreen(graphics);
                dropSheet.drawFrame(graphics, 0, 68, 112, 0, 0, 0);
                graphics.setClip(0, 0, 132, 176);
                graphics.setClip(0, 166, 132, 10);
                drawScreen(graphics);
                drawNameLabels(graphics, 40, 40);
                graphics.setClip(0, 0, 132, 176);
            }
            drawSprites(graphics);
            // When the animation is back at tick 1, play goes on only if canContinue is set.
            // Otherwise the closing text is shown in state 7.
            if(animTick == 1)
            {
                firstFrame = true;
                if(canContinue)
                {
                    startPlay();
                } else
                {
                    setupText(120, "^" + strings[121], 120, -1);
                    gameState2 = 7;
                }
                animY = 0;
                animTick = 1;
            }
            repaintNeeded = true;
        } else
        if(gameState2 == 7)
        {
            if(animY == 0)
            {
                drawNameLabels(graphics, 38, 40);
            }
            drawSprites(graphics);
            if(bufferD >= 1)
            {
                if(bufferE == 0 || initialized)
                {
                    initialized = false;
                    graphics.setClip(overlayX - 2, 25, introTimer + 4, 40);
                    drawScreen(graphics);
                    graphics.setClip(0, 0, 132, 176);
                    drawWindow(graphics, 6, 37, 120, 30);
                }
                String amount;
                // Below 100 the balance is shown with "P", otherwise in whole pounds by integer
                // division.
                if(coinBalance < 100)
                {
                    amount = "" + coinBalance + "P";
                } else
                {
                    amount = "£" + coinBalance / 100;
                }
                int amountWidth = numberFont.stringWidth(amount);
                String digits = formatText(amount);
                int last = digits.length() - 1;
                bufferE = last;
                // Since + binds tighter than >>, this is (132 + amountWidth) / 2, the right edge
                // of the amount centred on the 132-wide screen. For example, a width of 30 gives
                // 81, so the text spans 51 to 81.
                int x = 132 + amountWidth >> 1;
                // reveal the amount one character at a time, right to left
                for (int step = 0; step <= blinkIndex; step++)
                {
                    int charWidth = numberFont.stringWidth("" + digits.charAt(last - step));
                    numberFont.drawString(graphics, "" + digits.charAt(last - step), x - charWidth, 46);
                    x -= charWidth;
                }
            }
        } else
        if(gameState2 == 9)
        {
            drawSprites(graphics);
            // Once the page has been shown for 2 * frameCounter3 ticks, about 60 more frames pass
            // before the menu returns.
            if(pageTicks >= 2 * frameCounter3)
            {
                if(frameCounter2++ > 60)
                    resetToMenu();
            }
            repaintNeeded = true;
        } else
        if(gameState2 == 8)
        {
            if(firstFrame)
            {
                graphics.setColor(barColours[10]);
                graphics.fillRect(8, 38, 114, 25);
                menuSheet.drawFrame(graphics, 0, 8, 38, 0, 0, 0);
                String amount = coinBalance >= 100 ? "£" + coinBalance / 100 : "" + coinBalance + "P";
                amount = formatText(amount);
                bannerSheet.drawString(graphics, amount, 117 - bannerSheet.stringWidth(amount), 46);
                menuSheet.drawFrame(graphics, 7, 53, 118, 0, 0, 0);
                menuSheet.drawFrame(graphics, 14, 58, 102, 0, 0, 0);
                drawNameLabels(graphics, 38, 39);
                initialized = false;
                firstFrame = false;
            }
            drawArrows(graphics);
            // Advanced once per drawn frame. Because cycleIndex keeps it in 1..5, bestScore2 + 5 -
            // 1 picks barColours 5..9 and bestScore2 - 1 picks 0..4.
            bestScore2 = cycleIndex(bestScore2);
            if(buttonsVisible)
            {
                graphics.setColor(barColours[1]);
                graphics.fillRect(7, 101, 46, 12);
                graphics.setColor(barColours[(bestScore2 + 5) - 1]);
                graphics.fillRect(79, 101, 46, 12);
                if(!buttonLocked)
                {
                    graphics.setColor(barColours[(bestScore2 + 5) - 1]);
                    graphics.fillRect(79, 101, 46, 12);
                }
                else
                {
                    // This is the same six-step flash as drawSelection, after which the screen
                    // moves to state 9 with a prompt.
                    if(blinkCount <= 5)
                    {
                        int colour = 21;
                        if(blinkCount % 2 == 0)
                            colour = 11;
                        graphics.setColor(cellColours[colour]);
                        graphics.fillRect(79, 101, 46, 12);
                    }
                    else
                    {
                        gameState2 = 9;
                        frameCounter2 = 0;
                        firstFrame = true;
                        setupText(-1, pickPromptText(), 120, -1);
                    }
                    if(frameCounter2++ > 2)
                    {
                        blinkCount++;
                        frameCounter2 = 0;
                    }
                    blinkPhase = 0;
                    repaintNeeded = true;
                }
                menuSheet.drawFrame(graphics, 3, 0, 100, 0, 0, 0);
                menuSheet.drawFrame(graphics, 5 + blinkPhase, 79, 100, 0, 0, 0);
            } else
            {
                graphics.setColor(barColours[7]);
                graphics.fillRect(79, 101, 46, 12);
                graphics.setColor(barColours[bestScore2 - 1]);
                graphics.fillRect(7, 101, 46, 12);
                menuSheet.drawFrame(graphics, 1 + blinkPhase, 0, 100, 0, 0, 0);
                menuSheet.drawFrame(graphics, 4, 79, 100, 0, 0, 0);
            }
            if(lastAction != 2 && !buttonLocked && gameState2 != 10 && lastAction != 7)
            {
                playTrack(2);
            }
        } else
        if(gameState2 == 10)
        {
            bestScore2 = cycleIndex(bestScore2);
            drawSprites(graphics);
            drawArrows(graphics);
            if(buttonsVisible)
            {
                graphics.setColor(barColours[1]);
                graphics.fillRect(7, 101, 42, 12);
                graphics.setColor(barColours[(bestScore2 + 5) - 1]);
                graphics.fillRect(83, 101, 42, 12);
                menuSheet.drawFrame(graphics, 10, 0, 100, 0, 0, 0);
                menuSheet.drawFrame(graphics, 12 + blinkPhase, 83, 100, 0, 0, 0);
            } else
            {
                graphics.setColor(barColours[7]);
                graphics.fillRect(83, 101, 42, 12);
                graphics.setColor(barColours[bestScore2 - 1]);
                graphics.fillRect(7, 101, 42, 12);
                menuSheet.drawFrame(graphics, 8 + blinkPhase, 0, 100, 0, 0, 0);
                menuSheet.drawFrame(graphics, 11, 83, 100, 0, 0, 0);
            }
            menuSheet.drawFrame(graphics, 14, 58, 102, 0, 0, 0);
            drawNameLabels(graphics, 38, 39);
        }
        drawBlinkCursor(graphics);
    }

    private void drawBackdrop2(Graphics graphics) {
        clearScreen(graphics);
        backdrop.drawFrame(graphics, 0, 68, 116, 0, 0, 0);
        // States 3 and above, except 9, use frame 1 of the "/ab" sheet, and the others use frame
        // 2. Frame 0 is drawn on top in both cases.
        if(gameState2 >= 3 && gameState2 != 9)
            abFont.drawFrame(graphics, 1, 68, 112, 0, 0, 0);
        else
            abFont.drawFrame(graphics, 2, 68, 112, 0, 0, 0);
        abFont.drawFrame(graphics, 0, 68, 112, 0, 0, 0);
    }

    private void drawArrows(Graphics graphics) {
        graphics.setClip(93, 114, 16, 10);
        drawScreen(graphics);
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(23, 114, 16, 10);
        drawScreen(graphics);
        graphics.setClip(0, 0, 132, 176);
    }

    private void startNextRound() {
        blinkCount = 0;
        buttonLocked = false;
        int remaining = countFreeCells() + 1;
        // With exactly one free cell left, the game goes to state 3 instead of starting over.
        if (remaining == 2) {
            currentDialog = null;
            firstFrame = true;
            canContinue = true;
            startGame2();
            animY = 0;
            animTick = 8;
            repaintNeeded = true;
        } else {
            startNewGame();
        }
    }

    private void startGame2() {
        gameState2 = 3;
        playTrack(6);
    }

    private void startPlay() {
        animTick = 1;
        frameCounter2 = 0;
        animZ = 0;
        pageTicks = 0;
        animW = 0;
        gameState2 = 10;
        firstFrame = true;
        setupText(140, "", 120, -1);
    }

    // Counts up past 4 to 5, then back down to 1, and repeats.
    private int cycleIndex(int value) {
        // Given a start in 1..5, the result stays in 1..5, and 1 is returned twice at the bottom
        // turn: 1,2,3,4,5,4,3,2,1,1,2.
        if (!buttonDirUp) {
            if (value++ > 3) {
                value = 5;
                buttonDirUp = true;
            }
        } else {
            if (value-- < 2) {
                value = 1;
                buttonDirUp = false;
            }
        }
        return value;
    }

    private void nextPage() {
        frameCounter2 = 0;
        // doneSteps is the first line of the current page and frameCounter3 the number of lines
        // per page. Past the last page the game restarts.
        if (doneSteps + frameCounter3 < wrappedLines.length) {
            doneSteps += frameCounter3;
            pageTicks = 0;
            // When the next page is the last one, it is cut down to a single line.
            if (lastIndex == 1 && doneSteps + frameCounter3 >= wrappedLines.length) {
                frameCounter3 = 1;
                // The box is 8 pixels per line plus 6, and overlayY keeps its bottom fixed. One
                // line gives a height of 14 and overlayY 50.
                flashTicks = frameCounter3 * 8 + 6;
                overlayY = 67 - flashTicks - 1 - 2;
            }
            initialized = true;
        } else {
            animTicks = 0;
            startNewGame();
        }
        repaintNeeded = true;
    }

    private void advancePage() {
        frameCounter2 = 0;
        if (doneSteps + frameCounter3 < wrappedLines.length) {
            pageTicks = 0;
            doneSteps += frameCounter3;
            if (wrappedLines.length == 5) {
                frameCounter3 = 3;
                // A five-line text ends with a three-line page, which gives a height of 30 and
                // overlayY 34.
                flashTicks = frameCounter3 * 8 + 6;
                overlayY = 67 - flashTicks - 1 - 2;
            }
            initialized = true;
        } else {
            firstFrame = true;
            startGame2();
            animTick = 8;
        }
        repaintNeeded = true;
    }

    private void startSpin() {
        frameCounter2 = 1;
        setupText(111 + (Math.abs(random.nextInt()) % 9), "", 120, 1);
        gameState2 = 5;
        stopPlayer();
        animY = 0;
        repaintNeeded = true;
    }

    private void startNewGame() {
        animTicks = 0;
        animTick = 1;
        animY = 0;
        animW = 0;
        // isFinished makes handleKeyAction2 ignore keys.
        isFinished = true;
        betStage = 1;
        setState(2);
        lastLabel = "" + strings[76] + " " + firstBonus + strings[77];
        lastWidth = font.stringWidth(lastLabel);
        // The last label starts at x 142, just right of the 132-wide screen.
        lastOffset = 142;
        bestLabel = strings[75] + " " + bestScore;
        bestWidth = font.stringWidth(bestLabel);
        labelOffset = -10 - (lastWidth - bestWidth) - bestWidth / 2;
        wrappedLines = null;
        blinkPhase = 0;
        creditLow = 0;
        buttonsVisible = true;
        gameState2 = 2;
        SpriteSheet.answerFont = false;
        repaintNeeded = true;
    }

    private void resetBoard() {
        // Uses the same scaling as computePayout: entries above index 2 are multiplied by 100.
        if (currentPrize > 2) {
            pendingScore = amountTable[currentPrize] * 100;
        } else {
            pendingScore = amountTable[currentPrize];
        }
        canContinue = false;
        bonusMode = false;
        idleTicks = 0;
        // inPhase makes handleKeyAction2 ignore keys.
        inPhase = true;
        animZ = 0;
        pageTicks = 0;
        frameCounter2 = 0;
        setState(9);
        finished = true;
        menuSheet = null;
        gameState2 = 1;
        frameCounter2 = 0;
    }

}
