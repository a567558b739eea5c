import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean started = false;
    public static boolean repaintNeeded = true;
    public static boolean stopped = false;
    public static int lastKey = -1;
    public static final int[] defaultLevels = {1, 1, 10};
    public static final int[] defaultOffsets = {11, 10, 0};
    public static final int[] singleStep = {4};
    public static final int[] rowTable;
    public static final int[] columnTable;
    public static int colourCycle;
    public static int keyRepeatCount;
    public static int bonusCounter;
    private static int animIndex;
    private static boolean initialized;
    public boolean firstFrame = true;
    public static final int[] levelTable;
    private static int animX;
    private static int animY;
    private static int animW;
    public boolean menuOpen = false;
    public int yOffset = 12;
    public boolean busy = false;
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    public boolean exitRequested = false;
    public static int coinCount;
    public static int offsetY;
    public int introTicks = 0;
    private static int overlayX;
    private static int overlayY;
    private static int introTimer;
    private static int flashTicks;
    private boolean hasMenu = false;
    private boolean hintVisible = false;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private static String[] aboutLines;
    public Image tickImage = null;
    private SpriteSheet currentDialog = null;
    private static int buttonColor;
    private static int loadStep;
    private static int cursorAnim;
    public static final int[] scoreTable;
    private static int playerState;
    public static int arrowOffset;
    public int initialIndex = 0;
    public String[] textLines;
    public int scrollPos = 0;
    private RecordStore recordStore = null;
    private boolean hasSave = false;
    public static int recordCount;
    public SpriteSheet cardFont = null;
    public SpriteSheet boardSprite = null;
    private static int gameIntroShown;
    public String[] messageLines = new String[1];
    public static final int[] prizeSlots;
    public int scoreTotal = 0;
    public int bestScore = 0;
    public static int highScore;
    public boolean awardPending = false;
    public boolean hardMode = false;
    public static String[] strings;
    public static int nameCursor;
    public static int nameLength;
    public static int letterIndex;
    public static int letterTimer;
    public int lastAction = -1;
    private static boolean inHighScores;
    public static int menuIndex;
    public static int gameState;
    public static boolean soundEnabled;
    public static String[] wrappedLines;
    public static int frameCounter2;
    public int menuSelection = 0;
    public static Random random;
    public static int frameCounter3;
    public static int doneSteps;
    public static SpriteSheet font;
    private boolean hasAnswers = true;
    private int lastState = 0;
    private static final String[][] linkTable;
    private SpriteSheet loadingSprite = null;
    private Image logoImage = null;
    private SpriteSheet namesFont = null;
    private SpriteSheet nameFont = null;
    private SpriteSheet dialogFont = null;
    private SpriteSheet numberFont = null;
    private SpriteSheet bgSprite = null;
    private SpriteSheet dropSheet = null;
    private SpriteSheet boardFrame = null;
    private SpriteSheet backdrop = null;
    private SpriteSheet abFont = null;
    private SpriteSheet panelSprite = null;
    private SpriteSheet arrowSprite = null;
    private SpriteSheet digitFont = null;
    private static SpriteSheet bigFont;
    private static SpriteSheet cardBack;
    public static SpriteSheet activeScreen;
    public static SpriteSheet queuedScreen;
    private static boolean inPhase;
    private static int currentPrize;
    private static int prizeOffset;
    public static final boolean[] cellIsBonus;
    public static final int[] cellPayouts;
    /**
     * Cell values are 1-based: every lookup subtracts 1 before indexing cellPayouts, so a 0 entry
     * would index -1.
     */
    public static final int[][] boardLayout;
    public static final int[] amountTable;
    private static int boardRow;
    private static int boardCol;
    private static int answerRow;
    private static int answerCol;
    private int idleTicks = 0;

    /**
     * Advances the reveal one step per frame: the card frame index rises while idleTicks counts to
     * 11, and then the result sound is chosen.
     */
    private void drawBoard(Graphics graphics) {
        int topPad = 0;
        int leftPad = 0;

        graphics.setColor(-1188417);
        graphics.drawRect(14, 41, 103, 93);
        graphics.setColor(-7178423);
        graphics.drawRect(15, 42, 101, 91);
        graphics.setColor(0);
        graphics.fillRect(16, 43, 100, 90);

        cardBack.paintFrame(graphics, idleTicks, 55 + offsetY, 80 + yOffset, 0, 0, 0);
        if (gameState == 9) {
            // In state 9 the shown card comes from prizeOffset rather than the board cell,
            // matching the prize source used in currentPrizeText.
            cardBack.paintFrame(graphics, coinCount + 16 + prizeOffset - 1, 55 + offsetY, 80 + yOffset, 0, 0, 0);
        } else {
            cardBack.paintFrame(graphics, coinCount + 16 + boardLayout[boardRow][boardCol] - 1, 55 + offsetY, 80 + yOffset, 0, 0, 0);
        }

        if (idleTicks == 10) {
            String text = currentPrizeText();
            // Centres the label on x 66, half the 132-pixel screen width, shifted 6 pixels left
            // for this frame.
            int textX = (66 - (bgSprite.stringWidth(text) >> 1)) - 6;
            int textY = 37 + yOffset;

            if (gameState != 9) {
                drawCoin(graphics, cellPayouts[boardLayout[boardRow][boardCol] - 1], 0);
            } else {
                drawCoin(graphics, currentPrize, 0);
            }

            // The second pass is clipped to a 3-pixel band, so it covers only the top rows of the
            // first pass, which is drawn one pixel to the right.
            bgSprite.drawString(graphics, text, 4 + textX + 1, 24 + textY);
            graphics.setClip(0, 24 + textY, 132, 3);
            bgSprite.drawString(graphics, text, 4 + textX, 24 + textY);
            // Restores the full 132x176 clip for later drawing.
            graphics.setClip(0, 0, 132, 176);
        } else if (idleTicks > 10) {
            String text = currentPrizeText();

            if (gameState != 9) {
                drawCoin(graphics, cellPayouts[boardLayout[boardRow][boardCol] - 1], 1);
            } else {
                drawCoin(graphics, currentPrize, 1);
            }

            int textX = (66 - (bgSprite.stringWidth(text) >> 1)) + offsetY;
            int textY = 31 + yOffset;
            bgSprite.drawString(graphics, text, 4 + textX, 24 + textY - 3 + 1);
        }

        // With a non-negative frameCounter2 this advances one step every frame; a negative value
        // delays the steps.
        if (idleTicks < 11) {
            if (frameCounter2++ >= 0) {
                frameCounter2 = 0;
                idleTicks++;

                // coinCount grows in steps of 22 until it reaches 66 or more; from 0 that takes
                // three steps: 22, 44, 66.
                if (coinCount < 66) {
                    coinCount += 22;
                }
                return;
            }
            return;
        }

        // State 9 ends the phase after a couple of frames and never reaches the sound selection
        // below.
        if (gameState == 9) {
            if (frameCounter2++ > 1) {
                inPhase = false;
            }
            return;
        }

        // On frames that fall through, frameCounter2 is incremented here and again below, so the
        // count of 14 is passed after about eight frames.
        if (frameCounter2++ > 14) {
            if (gameState == 2) {
                inPhase = false;
                selectPiece();
            }
            return;
        }

        if (frameCounter2++ > 1 && gameState != 9) {
            // Uses the answer cell, not the board cell, and the same below-11 split as drawCoin;
            // each branch sets the flag that pickResultText reads.
            if (cellPayouts[boardLayout[answerRow][answerCol] - 1] < 11) {
                if (lastAction != 4) {
                    playTrack(4);
                    hasMenu = true;
                }
            } else if (lastAction != 5) {
                playTrack(5);
                hintVisible = true;
            }
        }
    }

    /**
     * Payout indices below 3 get a "P" suffix; higher ones get the "\243" prefix. Both read their
     * amount from amountTable[payout].
     */
    private String formatPrize(int row, int col) {
        String price = (new StringBuffer()).append("").append(amountTable[cellPayouts[boardLayout[row][col] - 1]]).toString();
        if (cellPayouts[boardLayout[row][col] - 1] < 3) {
            price = (new StringBuffer()).append(price).append("P").toString();
        } else {
            price = (new StringBuffer()).append("\243").append(price).toString();
        }

        return formatPriceText(price);
    }

    private String currentPrizeText() {
        Object obj = null;

        if (gameState != 9) {
            return formatPrize(boardRow, boardCol);
        }

        int decimalPrice = 0;
        String label;
        // A negative currentPrize fails this test and takes the suffix branch, yet Math.abs still
        // maps it to the same table entry as its positive value.
        if (currentPrize > 2) {
            // Scaled by 100 and divided back below, so the prefixed label shows the plain table
            // amount, e.g. 250 -> 25000 -> 250. Only amounts below 1 get the suffix.
            if ((decimalPrice = amountTable[Math.abs(currentPrize)] * 100) < 100) {
                label = (new StringBuffer()).append(decimalPrice).append("P").toString();
            } else {
                label = (new StringBuffer()).append("\243").append(decimalPrice / 100).toString();
            }
        } else {
            decimalPrice = amountTable[Math.abs(currentPrize)];
            label = (new StringBuffer()).append(decimalPrice).append("P").toString();
        }
        return formatPriceText(label);
    }

    /**
     * Payouts below 11 use frames 14/15 and the rest frames 12/13; detailOffset (0 or 1) picks the
     * second frame of the pair.
     */
    private void drawCoin(Graphics graphics, int prize, int detailOffset) {
        if (prize < 11) {
            cardBack.paintFrame(graphics, 14 + detailOffset, 55 + offsetY, 80 + yOffset, 0, 0, 0);
        } else {
            cardBack.paintFrame(graphics, 12 + detailOffset, 55 + offsetY, 80 + yOffset, 0, 0, 0);
        }
    }

    /**
     * Loads nameFont only, as loading step 5 does, so a screen can rebuild it after it has been
     * released.
     */
    private void loadFonts() {
        loadResources("/igms");
        nameFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
        unloadResources();
        long currentTimeMillis = System.currentTimeMillis();
    }

    /**
     * Menu entries are strings 15..19; menuSelection holds the string index of the highlighted
     * entry, not a 0-based position.
     */
    private void drawMenu(Graphics graphics) {
        if (nameFont == null) {
            loadFonts();
        }

        clearScreen(graphics);
        drawBackdrop(graphics);

        int textIndex = 15;
        int row = 0;

        while (textIndex <= 19) {
            String text = strings[textIndex];
            if (textIndex == 16) {
                // Entry 16 is the sound toggle and shows its current state.
                text = (soundEnabled ? (new StringBuffer()).append(text).append(" ON").toString() : (new StringBuffer()).append(text).append(" OFF").toString());
            }

            int textWidth = font.stringWidth(text);
            int textX = 66 - (textWidth >> 1);
            int lineOffset = 0;
            // Rows are 13 pixels apart, centred on row 2: row 0 at y 58, row 2 at y 84, row 4 at y
            // 110.
            int textY = (88 - ((2 - row) * 13)) - 4;
            font.drawString(graphics, text, textX, textY);
            if (menuSelection == textIndex) {
                // selection arrows on both sides of the highlighted entry
                font.drawTile(graphics, 1, 0, textX - 6 - arrowOffset - 3, textY, 0, 0, 0);
                font.drawTile(graphics, 1, 0, textX + textWidth + 6 + arrowOffset + 3, textY, 1, 0, 0);
                updateArrowBounce(5);
            }

            textIndex++;
            row++;
        }

        drawNameLabels(graphics, 34, 40);
        repaintNeeded = true;
    }

    /**
     * Keys 3/13 move up and 9/14 move down, wrapping inside 15..19; keys 6/17/18 activate the
     * entry.
     */
    private void handleMenuKey() {
        switch (lastKey) {
            case 3:
            case 13:
                menuSelection--;
                if (menuSelection < 15) {
                    menuSelection = 19;
                }
                repaintNeeded = true;
                return;
            case 6:
            case 17:
            case 18:
                handleMenuSelect();
                repaintNeeded = true;
                break;
            case 9:
            case 14:
                menuSelection++;
                if (menuSelection > 19) {
                    menuSelection = 15;
                }
                repaintNeeded = true;
                return;
            default:
                break;
        }
    }

    /**
     * Acts on the highlighted string index (15..19). Each branch sends a pending award to track 9
     * before any other action.
     */
    private void handleMenuSelect() {
        switch (menuSelection) {
            case 15:
                firstFrame = true;
                if (awardPending) {
                    menuIndex = 8;
                    playTrack(9);
                    break;
                }

                if (colourCycle != 2) {
                    initialized = true;
                }

                setState(keyRepeatCount);
                break;

            case 16:
                soundEnabled = !soundEnabled;
                // Turning sound off also stops the player that is playing.
                if (!soundEnabled) {
                    stopPlayer();
                }

                if (awardPending) {
                    playTrack(9);
                }
                break;

            case 17:
                firstFrame = true;
                menuSelection = 0;
                menuIndex = 22;
                if (awardPending) {
                    playTrack(9);
                }
                break;

            case 18:
                if (awardPending) {
                    menuIndex = 21;
                    playTrack(9);
                    break;
                }

                gameState = 6;
                break;

            case 19:
                menuIndex = 15;
                if (awardPending) {
                    playTrack(9);
                }
                break;

            default:
                break;
        }

        // Runs after every branch, so track 9 plays whenever the selection left gameState above 1
        // or menuIndex at 20.
        if (gameState > 1 || menuIndex == 20) {
            playTrack(9);
        }
    }

    private void drawMessage(Graphics graphics) {
        clearScreen(graphics);
        String text = strings[21];
        font.drawString(graphics, text, 66 - (font.stringWidth(text) >> 1), 86);
        drawNameLabels(graphics, 41, 42);
    }

    /**
     * Key 18 returns to the title screen and resets the run state; key 19 continues, going to
     * menuIndex 20 if an award is pending.
     */
    private void handleRetry() {
        if (lastKey == 18) {
            colourCycle = -1;
            gameState = 0;
            menuSelection = initialIndex;
            introTicks = -10;
            setScreen(19);
            awardPending = false;
            hardMode = false;
            gameIntroShown = 1;
            clearResources();
            repaintNeeded = true;
            return;
        }

        if (lastKey == 19) {
            if (awardPending) {
                menuIndex = 20;
            } else {
                gameState = 5;
            }

            repaintNeeded = true;
        }
    }

    /**
     * index -1 means no prefix string from the table; lines -1 means show every wrapped line.
     */
    private void setupText(int index, String text, int width, int lines) {
        wrappedLines = null;
        if (index != -1) {
            wrappedLines = dialogFont.wrapText((new StringBuffer()).append(strings[index]).append(text).toString(), width);
        } else {
            wrappedLines = dialogFont.wrapText(text, width);
        }

        if (lines == -1) {
            frameCounter3 = wrappedLines.length;
        } else {
            frameCounter3 = lines;
        }

        doneSteps = 0;
        // Adds 10 pixels of padding to the wrap width. The height is 4 top plus 2 bottom plus 8
        // per line.
        width += 10;
        int height = 4 + (frameCounter3 * 8) + 2;
        // centre the panel horizontally and place it above the board
        overlayX = 66 - (width >> 1);
        // Worked example: width 110 gives a panel 120 wide at x 6; 3 lines give height 30 and y 67
        // - 30 - 3 = 34.
        overlayY = (67 - height) + -1 + -2;
        // introTimer and flashTicks keep the panel size from this call.
        introTimer = width;
        flashTicks = height;
        animIndex = 0;
        initialized = true;
    }

    private void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        // Repaints only a strip from y 19 to 69, two pixels wider than the panel on each side, so
        // earlier panel text is cleared without redrawing the whole screen.
        graphics.setClip(x - 2, 19, w + 4, 50);
        drawScreen(graphics);
        graphics.setClip(0, 0, 132, 176);
        drawWindow(graphics, x, y, w, h);
        drawLines(graphics, wrappedLines, x, y, w, h);
    }

    private void drawTextPanel(Graphics graphics, String[] lines, int x, int y, int w, int h) {
        drawWindow(graphics, x, y, w, h);
        drawLines(graphics, lines, x, y, w, h);
    }

    /**
     * Draws a 9-slice style panel. Graphics.setClip replaces the clip rather than intersecting it,
     * so each edge sets its own clip, and the full 132x176 clip is restored at the end.
     */
    private void drawWindow(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        panelSprite.frameHeight(0);
        int tileW = panelSprite.frameWidth(0);
        int tileH = panelSprite.frameHeight(1);
        int rowY = y + panelSprite.frameHeight(0);
        int tileX = x;
        int edgeW = panelSprite.frameWidth(1);
        graphics.setClip(0, 0, 132, 176);
        // The 6-pixel inset on each side keeps the repeated edge tiles off the corner tiles.
        graphics.setClip(x + 6, y, w - 12, h);
        int tileEnd = tileX + w;

        // top edge
        for (; tileX < tileEnd; tileX += tileW) {
            panelSprite.drawTile(graphics, 0, 0, tileX, y, 0, 0, 0);
        }

        graphics.setClip(0, 0, 132, 176);
        int bottom = rowY + h;
        // Side tiles start below the top tile and run h pixels past it; the clip stops them 6
        // pixels short of the bottom so the bottom corners stay clear.
        graphics.setClip(x, y, w, h - 6);

        // side edges with a white fill between them
        for (; rowY < bottom; rowY += tileH) {
            panelSprite.drawTile(graphics, 0, 1, x, rowY, 0, 0, 0);
            graphics.setColor(16777215);
            graphics.fillRect(x + edgeW, rowY, w - edgeW, tileH);
            panelSprite.drawTile(graphics, 0, 1, x + w, rowY, 1, 0, 0);
        }

        // corners
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(x, y, w, h);
        panelSprite.drawTile(graphics, 0, 2, x, y, 0, 0, 0);
        panelSprite.drawTile(graphics, 0, 2, x + w, y, 1, 0, 0);
        panelSprite.drawTile(graphics, 0, 2, x, y + h, 2, 0, 0);
        panelSprite.drawTile(graphics, 0, 2, x + w, y + h, 3, 0, 0);
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(x + 6, y, w - 12, h);
        int rowEnd = x + w;
        int tx = x;

        // bottom edge
        for (; tx < rowEnd; tx += tileW) {
            panelSprite.drawTile(graphics, 0, 0, tx, y + h, 2, 0, 0);
        }

        graphics.setClip(0, 0, 132, 176);
        // States 0, 4 and 7 put the arrow at x 43. State 9 puts it at x 33 with transform 1. Other
        // states draw no arrow.
        if (gameState == 0 || gameState == 4 || gameState == 7) {
            arrowSprite.drawTile(graphics, 0, 0, 33 + 10, y + h - 2, 0, 0, 0);
            return;
        }

        if (gameState == 9) {
            arrowSprite.drawTile(graphics, 0, 0, 33, y + h - 2, 1, 0, 0);
        }
    }

    /**
     * x and w are not used: each line is centred on x 66. Lines are 8 pixels apart below 4 pixels
     * of top padding.
     */
    private void drawLines(Graphics graphics, String[] lines, int x, int y, int w, int h) {
        y += 4;

        // Shows frameCounter3 lines starting at doneSteps; indices past the end are skipped, so
        // the last page can show fewer lines.
        for (int line = doneSteps; line < doneSteps + frameCounter3; line++) {
            if (line < lines.length) {
                dialogFont.drawString(graphics, lines[line], 66 - (dialogFont.stringWidth(lines[line]) >> 1), y);
                y += 8;
            }
        }
    }

    /**
     * The remainder is taken before Math.abs, so each pick stays within its range, e.g. 89..93 for
     * "% 5".
     */
    private String pickResultText() {
        if (hasMenu && !hintVisible) {
            return strings[89 + Math.abs(random.nextInt() % 5)];
        }

        if (hintVisible && !hasMenu) {
            return strings[94 + Math.abs(random.nextInt() % 4)];
        }

        // True exactly when cellIsBonus[21] agrees with currentPrize == 21.
        if (!cellIsBonus[21] && currentPrize != 21 || currentPrize == 21 && cellIsBonus[21]) {
            return strings[98 + Math.abs(random.nextInt() % 4)];
        }

        if (cellIsBonus[21] && currentPrize != 21 || cellIsBonus[20] || cellIsBonus[19] || cellIsBonus[18] || cellIsBonus[17]) {
            // Reached only when that agreement fails, so the first clause here is always false and
            // this branch holds when any of cells 17..20 is not a bonus.
            if (!cellIsBonus[21] && currentPrize != 21 || !cellIsBonus[20] || !cellIsBonus[19] || !cellIsBonus[18] || !cellIsBonus[17]) {
                // pick a line different from the previous one
                int pick;
                for (; (pick = Math.abs(random.nextInt()) % 3) == dragStartX; )
                    ;
                // dragStartX is the memory of the last line picked here (0..2); the loop above
                // ends once the draw differs from it.
                dragStartX = pick;
                return strings[108 + dragStartX];
            }
            return strings[105 + Math.abs(random.nextInt() % 3)];
        }

        // Reached only when cellIsBonus[21] is false, currentPrize is 21 and none of cells 17..20
        // is a bonus.
        return strings[102 + Math.abs(random.nextInt() % 3)];
    }

    private String pickPromptText() {
        if (!hasSave) {
            int freeCount;
            // freeCount is countFreeCells() plus one, so this test means exactly one free cell.
            if ((freeCount = countFreeCells() + 1) == 2) {
                return strings[127 + Math.abs(random.nextInt() % 3)];
            }

            if (!cellIsBonus[21]) {
                return strings[133 + Math.abs(random.nextInt() % 3)];
            }

            if (freeCount == 5 && hasSingleMiss()) {
                return strings[130 + Math.abs(random.nextInt() % 3)];
            }

            // pick a line different from the previous one
            int pick;
            for (; (pick = Math.abs(random.nextInt()) % 4) == dragStartY; )
                ;
            // dragStartY holds the last pick (0..3) so the same prompt line does not repeat twice
            // in a row.
            dragStartY = pick;
            return strings[136 + dragStartY];
        }

        // Same agreement test as in pickResultText: cellIsBonus[21] matches currentPrize == 21.
        if (!cellIsBonus[21] && currentPrize != 21 || currentPrize == 21 && cellIsBonus[21]) {
            return strings[125 + Math.abs(random.nextInt() % 2)];
        }

        return strings[122 + Math.abs(random.nextInt() % 3)];
    }

    /**
     * Counts only cells 17, 18 and 19; cell 20 is not part of this check.
     */
    private boolean hasSingleMiss() {
        int misses = 0;

        for (int index = 17; index < 20; index++) {
            if (!cellIsBonus[index]) {
                misses++;
            }
        }

        if (misses == 1) {
            return true;
        }

        return false;
    }

    // Loads one group of start-up resources per frame and advances the progress bar.
    private void updateLoading(Graphics graphics) {
        if (firstFrame) {
            clearScreen(graphics);
            drawProgressBar(graphics);
            loadingSprite.paintFrame(graphics, 0, 66, 88, 0, 0, 0);
        }

        // Each failing step is swallowed, so a load error only drops that step's assets and the
        // sequence still reaches step 10.
        try {
            // The counter is tested before it increments, so step 0 only draws the bar; cursorAnim
            // is the bar's percentage for the step.
            switch (frameCounter2++) {
                case 1:
                    cursorAnim = 10;
                    Vector vector = new Vector();
                    strings = readStringTable("/aboutmaster0.str");

                    // Index 0 of each table is skipped: 33 lines from the first table and 20 from
                    // the second give 53 about lines.
                    for (int line = 1; line < 34; line++) {
                        vector.addElement(strings[line]);
                    }

                    strings = readStringTable("/aboutport0.str");

                    for (int line = 1; line < 21; line++) {
                        vector.addElement(strings[line]);
                    }

                    aboutLines = new String[vector.size()];
                    vector.copyInto(aboutLines);
                    messageLines = readStringTable("/introminigame0.str");
                    // strings was reused for the about tables above and gets its final contents
                    // here.
                    strings = readStringTable("/strings0.str");
                    break;

                case 2:
                    cursorAnim = 20;
                    syncRecords(false);
                    syncSettings(false);
                    logoImage = loadImage("/endemol.png");
                    break;

                case 3:
                    cursorAnim = 35;
                    loadBoardSprites();
                    // Empty, null or "NO" entries become "DEL" in rows 3..5 and "NOLINK"
                    // elsewhere. This must run before the next loop, which calls equals on every
                    // entry.
                    for (int row = 0; row < linkTable.length; row++) {
                        for (int col = 0; col < linkTable[row].length; col++) {
                            if (row > 2 && row < 6) {
                                if (linkTable[row][col] == null || linkTable[row][col].length() == 0 || linkTable[row][col].toUpperCase().equals("NO")) {
                                    linkTable[row][col] = "DEL";
                                }
                            } else if (linkTable[row][col] == null || linkTable[row][col].length() == 0 || linkTable[row][col].toUpperCase().equals("NO")) {
                                linkTable[row][col] = "NOLINK";
                            }
                        }
                    }

                    // Every entry other than "DEL" counts as a link; lastState ends up holding
                    // that count.
                    boolean found = false;
                    for (int row = 0; row < linkTable.length; row++) {
                        for (int col = 0; col < linkTable[row].length; col++) {
                            if (!linkTable[row][col].equals("DEL") || linkTable[row][col].equals("NOLINK")) {
                                found = true;
                                lastState++;
                            }
                        }
                    }

                    hasAnswers = found;
                    break;

                case 4:
                    cursorAnim = 50;
                    loadResources("/f");
                    dialogFont = createFont(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\243" + "0123456789" + "\251@_*#-[]");
                    font = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\243" + "0123456789" + "\251@_*#-[]");
                    unloadResources();
                    break;

                case 5:
                    cursorAnim = 65;
                    loadResources("/igms");
                    nameFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    unloadResources();
                    break;

                case 6:
                    cursorAnim = 75;
                    loadResources("/ab");
                    abFont = createFont(0, 0, null);
                    unloadResources();
                    break;

                case 7:
                    cursorAnim = 75;
                    loadResources("/igp");
                    cardFont = createFont(0, 0, null);
                    boardSprite = createFont(1, 0, null);
                    unloadResources();
                    break;

                case 8:
                    cursorAnim = 100;
                    try {
                        tickImage = Image.createImage("/tick.png");
                    } catch (Exception ex) {
                    }
                    break;

                case 9:
                    cursorAnim = 100;
                    loadResources("/sf");
                    activeScreen = createFont(0, 0, "\243" + "0123456789" + ",P.");
                    queuedScreen = createFont(1, 0, "\243" + "0123456789" + ",P.");
                    unloadResources();
                    break;

                case 10:
                    cursorAnim = 100;
                    loadingSprite = null;
                    setScreen(3);
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }

        drawProgressBar(graphics);
        repaintNeeded = true;
    }

    // Loads one group of game resources per frame, then starts the game.
    private void updateResult(Graphics graphics) {
        clearScreen(graphics);
        drawProgressBar(graphics);

        // Computed before this frame's increment: step 0 shows entry 3, step 1 entry 5, and so on
        // up to step 8, which shows entry 19.
        if (frameCounter2 >= 0) {
            font.drawStringBox(graphics, (new StringBuffer()).append("\243").append(amountTable[frameCounter2 * 2 + 3]).toString(), 0, 142, 132, 0, 7, 3);
        } else {
            font.drawStringBox(graphics, (new StringBuffer()).append("\243").append(amountTable[3]).toString(), 0, 142, 132, 0, 7, 3);
        }

        drawProgressBar(graphics);

        try {
            // Same staged pattern as updateLoading: one group of resources per frame, and a
            // failing step is skipped.
            switch (frameCounter2++) {
                case 1:
                    inHighScores = true;
                    tickImage = null;
                    loadResources("/w");
                    dropSheet = createFont(2, 0, null);
                    boardFrame = createFont(1, 0, null);
                    backdrop = createFont(0, 0, null);
                    unloadResources();
                    break;

                case 2:
                    cursorAnim = 30;
                    loadResources("/b");
                    bigFont = createFont(0, 0, null);
                    unloadResources();
                    break;

                case 3:
                    cursorAnim = 40;
                    loadResources("/cb");
                    cardBack = createFont(0, 0, null);
                    unloadResources();
                    break;

                case 4:
                    cursorAnim = 50;
                    loadResources("/pt");
                    numberFont = createFont(0, 0, "\243" + "0123456789" + ",P.");
                    digitFont = createFont(1, 0, null);
                    bgSprite = createFont(2, 0, "\243" + "0123456789" + ",P.");
                    unloadResources();
                    break;

                case 5:
                    cursorAnim = 70;
                    loadResources("/d");
                    panelSprite = createFont(0, 0, null);
                    arrowSprite = createFont(1, 0, null);
                    unloadResources();
                    break;

                case 6:
                    cursorAnim = 90;
                    loadResources("/na");
                    namesFont = createFont(0, 0, null);
                    unloadResources();
                    break;

                case 7:
                    cursorAnim = 100;
                    initBoard();
                    break;

                case 8:
                    animW = 0;
                    loadResources("/s");
                    currentDialog = createFont(0, 0, null);
                    unloadResources();
                    cursorAnim = 100;
                    // gameState is set to -1 before setState(0) runs.
                    gameState = -1;
                    bonusCounter = 62;
                    animY = 0;
                    setState(0);
                    animX = 128;
                    setScreen(9);
                    // Prepares dialog string 62 with no suffix, wrapped at 110 pixels, showing all
                    // of its lines.
                    setupText(62, "", 110, -1);
                    // Resets the shared frame counter so the next screen's animation starts from
                    // 0.
                    frameCounter2 = 0;
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }

        drawNameLabels(graphics, 40, 40);
        repaintNeeded = true;
    }

    /**
     * cursorAnim is a percentage: 100 fills 60 pixels inside the 61-pixel outline, and 35 fills 21
     * pixels.
     */
    public static final void drawProgressBar(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(buttonColor);
        graphics.drawRoundRect(35, 150, 61, 3, 2, 2);
        graphics.setColor(loadStep);
        graphics.fillRect(36, 151, (cursorAnim * 60) / 100, 2);
    }

}
