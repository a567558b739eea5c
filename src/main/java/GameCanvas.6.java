import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static boolean isPaused = false;
    public boolean ready = false;
    public static boolean repaintNeeded = true;
    public static boolean exitRequested = false;
    public static int lastKey = -1;
    public static final int[] defaultPoints = { 4 };
    public static final int[] cellTypes;
    public static final int[] bonusTable;
    private static boolean initialized;
    public int messageIndex2 = 0;
    public boolean firstFrame = true;
    public boolean buttonDirUp = false;
    private static int animZ;
    public boolean active = false;
    private boolean hasMenu = false;
    private boolean hintVisible = false;
    private static String[] aboutLines;
    private static int cursorAnim;
    public static final int[] levelGoals;
    public static final int[] levelSpans;
    private static int clipCenterX;
    private static int animTick;
    private static int clipHalfWidth;
    private static int clipHalfHeight;
    private static final int[] cursorFrames;
    private static int cursorStep;
    public static int arrowOffset;
    public static boolean arrowMovingBack;
    private static boolean animationDone;
    private static int blinkTimer;
    public int initialIndex = 0;
    public int lastIndex2 = 0;
    public static final int[] mainMenuOptions;
    public static final int[] altMenuOptions;
    public boolean blinkToggle = true;
    public int[] choiceIds;
    public static int elapsedTicks;
    public boolean canScrollUp = false;
    public boolean canCancel = true;
    public String[] choices;
    public int scoreC = 0;
    public static int[] highScores;
    public int currentLevel = 1;
    public boolean enteringName = false;
    public boolean introDone = false;
    public char inputChar = ' ';
    public static String playerName;
    public int charCount = 0;
    public int comboCount2 = 0;
    public int bonusCount = 0;
    public int selectedIndex = -1;
    private boolean finishFlag = false;
    /**
     * Rewards for a grid of 4 rows by 5 columns, stored row-major as col + row*5. A 0 means the
     * cell has no reward yet.
     */
    private int[] cellRewards = new int[20];
    private int savedScore = 0;
    private int savedLevel = 0;
    private int highScoreIndex = 0;
    private int savedStage = 0;
    private String playerInitials = "XXX";
    public static long elapsedTime;
    public static int levelCount;
    public SpriteSheet cardFont = null;
    public SpriteSheet boardSprite = null;
    public static int frameCount;
    public static int cursorRow;
    public static int curCol;
    public static int curLevel;
    public boolean inGameMenu = false;
    public boolean hardMode = false;
    public int filledCount = 0;
    public boolean forceWin = false;
    public static String[] strings;
    public int comboCount = 0;
    public static boolean inGame;
    private static boolean inHighScores;
    public static int menuIndex;
    public static int gameState;
    public static boolean soundEnabled;
    public static int frameTimer;
    public int menuSelection = 0;
    public static int auxCounter;
    public static int auxIndex;
    public static SpriteSheet font;
    public static final String appVersion;
    private boolean hasAnswers = true;
    private boolean hasShownIntro = false;
    private static final String[][] linkTable;
    private SpriteSheet abFont = null;
    public static final int gridRows;
    public static int auxValue;
    public static int auxLimit;

    /**
     * Returns null if the resource or its data fails to load, so callers must check.
     */
    private SpriteSheet loadSprite(int n, int n2, String str) {
        try {
            SpriteSheet sprite;
            (sprite = new SpriteSheet(str)).loadData(getResource(n), n2, 1, false);
            return sprite;
        } catch (Exception ex) {
            return null;
        }
    }

    private void drawBackground(Graphics graphics) {
        clearScreen(graphics);
        abFont.drawFrame(graphics, 3, 68, 112, 0, 0, 0);
        abFont.drawFrame(graphics, 4, 68, 112, 0, 0, 0);
    }

    private void drawSlideFrame(Graphics graphics) {
        // The clip covers only the opened part of the frame, 2*clipHalfWidth+2 px wide and
        // 2*clipHalfHeight+1 tall. The two lines then mark its top and bottom edges.
        graphics.setClip(clipCenterX - clipHalfWidth - 1, animTick - clipHalfHeight, 1 + 2 * clipHalfWidth + 1, 2 * clipHalfHeight + 1);
        drawBackground(graphics);
        graphics.setColor(-11640626);
        graphics.drawLine(clipCenterX - clipHalfWidth - 1, animTick - clipHalfHeight, 132, animTick - clipHalfHeight);
        graphics.drawLine(clipCenterX - clipHalfWidth - 1, animTick + clipHalfHeight, 132, animTick + clipHalfHeight);
        graphics.setClip(0, 0, 132, 176);
    }

    private void drawMainMenu(Graphics graphics, SpriteSheet sprite) {
        // hasAnswers chooses which list of entries the menu shows.
        if (hasAnswers) {
            choiceIds = mainMenuOptions;
        } else {
            choiceIds = altMenuOptions;
        }
        loadButtonFont();
        int i = 0;
        if (firstFrame) {
            drawBackground(graphics);
            animationDone = true;
            firstFrame = false;
            blinkToggle = false;
        }
        // While the frame is still opening, only its border is drawn. Entries appear once
        // clipHalfHeight reaches 52.
        if (clipHalfHeight != 52) {
            drawSlideFrame(graphics);
        } else if (animationDone) {
            drawSlideFrame(graphics);
            animationDone = false;
            // full redraw of every menu entry once the slide-in animation has finished
            for (; i < choiceIds.length && clipHalfHeight == 52; i++) {
                String v = "";
                int key2;
                if (choiceIds[i] != 3) {
                    v = getOptionLabel(choiceIds[i]);
                    key2 = font.stringWidth(v);
                } else {
                    key2 = 63;
                }
                // Centers the entry on the 132 px wide screen. Entry 3 is a sprite with a fixed
                // width of 63 instead of text.
                int n4 = 66 - (key2 >> 1);
                int n5 = getItemY(i);
                if (menuSelection == i) {
                    if (!buttonDirUp) {
                        cursorStep++;
                        if (cursorStep >= cursorFrames.length) {
                            cursorStep = cursorFrames.length - 1;
                            buttonDirUp = true;
                        }
                    } else {
                        cursorStep--;
                        if (cursorStep <= 0) {
                            cursorStep = 0;
                            buttonDirUp = false;
                        }
                    }
                    drawArrowPair(graphics, 0, n4, n5, key2, 1);
                }
                if (choiceIds[i] != 3) {
                    font.drawString(graphics, v, n4, n5);
                } else {
                    if (!hasShownIntro && hasAnswers) {
                        drawCursorBlink(graphics, n5);
                    }
                    cardFont.drawSprite(graphics, 0, 0, 66, n5, 0, 0, 0);
                }
            }
        } else {
            int key;
            if (choiceIds[menuSelection] != 3) {
                String v = getOptionLabel(choiceIds[menuSelection]);
                key = font.stringWidth(v);
            } else {
                key = 63;
            }
            drawArrowPair(graphics, 0, 66 - (key >> 1), getItemY(menuSelection), key, 1);
            // Only the previously selected entry's arrows are erased, and then the remembered
            // index is brought up to date.
            if (lastIndex2 != menuSelection) {
                int key2;
                if (choiceIds[lastIndex2] != 3) {
                    String v2 = getOptionLabel(choiceIds[lastIndex2]);
                    key2 = font.stringWidth(v2);
                } else {
                    key2 = 63;
                }
                drawArrowPair(graphics, 0, 66 - (key2 >> 1), getItemY(lastIndex2), key2, 0);
                lastIndex2 = menuSelection;
            }
            if (!hasShownIntro && hasAnswers) {
                drawCursorBlink(graphics, getItemY(2));
            }
        }
        graphics.setClip(0, 0, 132, 176);
        // The slide-in runs in order. Width grows 10 per frame until 66 (the full 132 px), then
        // height grows 6 per frame until 52. Reaching 52 sets animationDone, so the next frame
        // redraws every entry.
        if (clipHalfHeight == 52) {
            drawNameLabels(graphics, 34, 40);
        } else if (clipHalfWidth == 66) {
            clipHalfHeight += 6;
            if (clipHalfHeight >= 52) {
                clipHalfHeight = 52;
                animationDone = true;
            }
        } else {
            drawNameLabels(graphics, 40, 40);
            clipHalfWidth += 10;
            if (clipHalfWidth >= 66) {
                clipHalfWidth = 66;
            }
        }
        repaintNeeded = true;
    }

    /**
     * Centers the list around y=88 with 11 px per entry. For example, 5 entries (odd) sit at 63,
     * 74, 85, 96 and 107, and 4 entries (even) at 68, 79, 90 and 101.
     */
    private int getItemY(int n) {
        if (choiceIds.length % 2 == 1) {
            return 88 - ((choiceIds.length >> 1) - n) * 11 - 3;
        }
        return 88 - ((choiceIds.length >> 1) - n) * 11 + 2;
    }

    private String getOptionLabel(int n) {
        String v = strings[n];
        if (n == 9) {
            if (soundEnabled) {
                v += " ON";
            } else {
                v += " OFF";
            }
        }
        return v;
    }

    /**
     * The marker is visible while blinkTimer is 0 to 2 and hidden from 3 until it wraps to 0 after
     * 7, so about 3 shown calls in every 8.
     */
    private void drawCursorBlink(Graphics graphics, int n) {
        graphics.setClip(3, n, 19, 11);
        drawBackground(graphics);
        if (blinkTimer++ < 3) {
            cardFont.drawSprite(graphics, 0, 1, 66, n, 0, 0, 0);
        } else if (blinkTimer > 6) {
            blinkTimer = 0;
        }
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * When n5 is 1, this draws the bouncing arrows beside an entry starting at n2 with width n4.
     * When n5 is 0, it only repaints those areas with the backdrop, erasing the arrows.
     */
    private void drawArrowPair(Graphics graphics, int n, int n2, int n3, int n4, int n5) {
        n4 += 2;
        // With the shared frameTimer, the offset steps once every second call and bounces 0, 2, 4,
        // 2, 0.
        if (n5 == 1 && frameTimer++ > 0) {
            frameTimer = 0;
            if (arrowMovingBack) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowMovingBack = false;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowMovingBack = true;
                }
            }
        }
        // Each side's clip must cover the arrow at any offset: 8 px wide at offset 0, 24 px at
        // offset 4.
        int n6 = 6 + arrowOffset * 4 + 2;
        graphics.setClip(n2 - n6 - 2, n3, n6, 9);
        drawBoardBackdrop(graphics);
        if (n5 == 1) {
            font.drawSprite(graphics, 1, n, n2 - 6 - arrowOffset - 2, n3, 0, 0, 0);
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(n2 + n4, n3, n6, 9);
        drawBoardBackdrop(graphics);
        if (n5 == 1) {
            font.drawSprite(graphics, 1, n, n2 + n4 + 6 + arrowOffset, n3, 1, 0, 0);
        }
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Arrows are erased onto the image they were drawn over. That is the board frame on screen 13
     * (frame 1 when comboCount is 5) and the menu background elsewhere.
     */
    public final void drawBoardBackdrop(Graphics graphics) {
        if (menuIndex != 13) {
            drawBackground(graphics);
            return;
        }
        if (comboCount != 5) {
            boardSprite.drawFrame(graphics, 0, 66, 88, 0, 0, 0);
            return;
        }
        boardSprite.drawFrame(graphics, 1, 66, 88, 0, 0, 0);
    }

    private void handleMenuNavigation() {
        // Keys are ignored until the menu has finished sliding open.
        if (clipHalfHeight != 52) {
            return;
        }
        switch (lastKey) {
            case 3:
            case 13:
                // lastIndex2 keeps the old entry so the next draw can erase its arrows. Selection
                // wraps at both ends.
                lastIndex2 = menuSelection;
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = choiceIds.length - 1;
                }
                repaintNeeded = true;
                return;
            case 6:
            case 17:
            case 18:
                selectMenuItem();
                repaintNeeded = true;
                break;
            case 9:
            case 14:
                lastIndex2 = menuSelection;
                menuSelection++;
                if (menuSelection > choiceIds.length - 1) {
                    menuSelection = 0;
                }
                repaintNeeded = true;
                return;
            default:
                break;
        }
    }

    private void resetGame2() {
        syncRecords(false);
        enteringName = finishFlag;
        currentLevel = 1;
        setScreen(17);
        cursorAnim = 5;
        frameTimer = -1;
        charCount = 0;
        comboCount2 = 0;
        bonusCount = 0;
        messageIndex2 = 0;
        playerName = "";
        selectedIndex = -1;
        introDone = false;
    }

    private void selectMenuItem() {
        inGame = true;
        inHighScores = false;
        initialIndex = menuSelection;
        switch (choiceIds[menuSelection]) {
            case 1:
                resetGame2();
                hardMode = false;
                playTrack(9);
                return;
            case 2:
                hardMode = true;
                resetGame2();
                // start at the first cell that has no reward yet
                for (int i = 0; i < 4; i++) {
                    boolean b = true;
                    for (int j = 0; j < 5; j++) {
                        if (cellRewards[j + i * 5] == 0) {
                            curLevel = j + i * 5;
                            cursorRow = i;
                            curCol = j;
                            b = false;
                            break;
                        }
                    }
                    if (!b) {
                        break;
                    }
                }
                // filledCount is left unchanged when hasAnswers is false.
                if (hasAnswers) {
                    filledCount = 0;
                    for (int j = 0; j < 20; j++) {
                        if (cellRewards[j] != 0) {
                            filledCount++;
                        }
                    }
                }
                countFullRows();
                playTrack(9);
                return;
            case 3:
                inGame = false;
                inHighScores = true;
                blinkToggle = true;
                // Records are synced only on the first visit. That visit also stops the blinking
                // marker the main menu draws on entry 3.
                if (!hasShownIntro) {
                    hasShownIntro = true;
                    syncRecords(true);
                }
                // show the first table that holds an entry
                for (int i = 0; i < 7; i++) {
                    boolean b = true;
                    for (int j = 0; j < linkTable[i].length; j++) {
                        // A null slot or one holding "DEL" counts as empty. If all seven tables
                        // are empty, comboCount keeps its value.
                        if (linkTable[i][j] != null && !linkTable[i][j].equals("DEL")) {
                            comboCount = i;
                            b = false;
                            break;
                        }
                    }
                    if (!b) {
                        break;
                    }
                }
                setScreen(13);
                playTrack(3);
                return;
            case 4:
                syncRecords(false);
                setScreen(11);
                playTrack(9);
                return;
            case 5:
                setScreen(25);
                menuSelection = 9;
                playTrack(9);
                return;
            case 6:
                menuSelection = 0;
                setScreen(22);
                playTrack(9);
                return;
            case 7:
                setScreen(14);
                playTrack(9);
                return;
            case 8:
                setScreen(15);
                playTrack(9);
                break;
            default:
                break;
        }
    }

    /**
     * frameCount is the number of leading rows whose five cells all have rewards. Counting stops
     * at the first incomplete row, so a full row after a gap is not counted. forceWin overrides
     * the result with 3.
     */
    private void countFullRows() {
        frameCount = 0;
        for (int i = 0; i < 4; i++) {
            boolean b = true;
            for (int j = 0; j < 5; j++) {
                if (cellRewards[j + i * 5] == 0) {
                    b = false;
                    break;
                }
            }
            if (!b) {
                break;
            }
            frameCount++;
        }
        if (forceWin) {
            frameCount = 3;
        }
    }

    public final void drawHelpText(Graphics graphics) {
        clearScreen(graphics);
        drawCenteredText(graphics, strings[7], 2);
        int lineY = 39;
        for (int i = elapsedTicks; i < elapsedTicks + 11; i++) {
            String s;
            if (i == 1) {
                s = aboutLines[i] + appVersion;
            } else {
                s = aboutLines[i];
            }
            if (!s.equals("^")) {
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
                font.drawTextBox(graphics, s, 0, lineY, 132, 176, 7, 17);
            }
            lineY += 9;
            if (i + 1 >= aboutLines.length) {
                break;
            }
        }
        // canScrollUp is false on the first page, and canCancel is false once the last line is on
        // screen. The scroll keys only page when the matching flag is set.
        canScrollUp = true;
        canCancel = true;
        if (elapsedTicks <= 0) {
            canScrollUp = false;
        }
        if (elapsedTicks + 11 >= aboutLines.length) {
            canCancel = false;
        }
        graphics.setColor(-1);
        drawSlantedEdges(graphics, 71, 156, 71, 156, 10, canCancel, canScrollUp, 4);
        drawNameLabels(graphics, 40, 35);
    }

    private void handleScrollKeys() {
        switch (lastKey) {
            case 5:
            case 15:
                if (canScrollUp) {
                    // Pages by the same 11 lines that one screen shows.
                    elapsedTicks -= 11;
                    repaintNeeded = true;
                }
                break;
            case 7:
            case 16:
                if (canCancel) {
                    elapsedTicks += 11;
                    repaintNeeded = true;
                }
                break;
            case 19:
                elapsedTicks = 0;
                setScreen(7);
                break;
            default:
                break;
        }
        // Clearing lastKey makes each press act only once.
        lastKey = -1;
    }

    private void drawOptionsScreen(Graphics graphics) {
        if (firstFrame) {
            firstFrame = false;
            clearScreen(graphics);
            drawBackdrop(graphics);
            drawCenteredText(graphics, strings[5], 2);
            drawNameLabels(graphics, 34, 35);
        }
        int lineY = getRowY(0, 2);
        // Clears both rows (2 × 11 px), reaching past the screen edges where the arrows travel.
        graphics.setClip(-14, lineY, 160, 22);
        clearScreen(graphics);
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 132, 176);
        // Rows use ids 9 and 10 so that menuSelection matches the entry ids. levelGoals[i - 9]
        // picks each label.
        for (int i = 9; i < 11; i++) {
            String s1;
            int key;
            if (i != 9) {
                s1 = strings[levelGoals[i - 9]];
                key = font.stringWidth(strings[levelGoals[i - 9]]);
            } else {
                // Width is measured with the same suffix whatever the sound state, so the arrows
                // do not shift when sound toggles.
                key = font.stringWidth(strings[levelGoals[i - 9]] + "OFF");
                s1 = strings[levelGoals[i - 9]] + (soundEnabled ? " ON" : " OFF");
            }
            font.drawString(graphics, s1, 66 - (key >> 1), lineY);
            if (menuSelection == i) {
                drawSelectorArrows(graphics, 0, (132 - key >> 1) - 12, lineY, (132 + key >> 1) + 12);
            }
            lineY = getRowY(i + 1 - 9, 2);
        }
        updateArrowBounce(5);
        repaintNeeded = true;
    }

    private void handleToggleKeys() {
        if (lastKey != 6 && lastKey != 18 && lastKey != 17) {
            if (lastKey == 19) {
                setScreen(7);
                // initialIndex puts the cursor back on the entry that opened this screen.
                menuSelection = initialIndex;
                return;
            }
            // Up and down only swap between the two entries.
            if (lastKey == 3 || lastKey == 9 || lastKey == 14 || lastKey == 13) {
                if (menuSelection == 9) {
                    menuSelection = 10;
                    return;
                }
                if (menuSelection == 10) {
                    menuSelection = 9;
                }
            }
        } else {
            // Turning sound on starts track 9 at once, and turning it off stops the player.
            if (menuSelection == 9) {
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    playTrack(9);
                    return;
                }
                stopPlayer();
                return;
            }
            if (menuSelection == 10) {
                setScreen(27);
            }
        }
    }

    private void drawResetConfirm(Graphics graphics) {
        clearScreen(graphics);
        drawNameLabels(graphics, 40, 40);
        font.drawTextBox(graphics, strings[49], 0, 142, 132, 0, 7, 3);
        // frameTimer counts calls on this screen. Up to 2, only the message is shown. At 3 and 4,
        // the stored progress is wiped and written back. From 5 on, control returns to the options
        // screen with the reset entry (10) selected.
        frameTimer++;
        if (frameTimer <= 2) {
            repaintNeeded = true;
            return;
        }
        if (frameTimer > 4) {
            setScreen(25);
            menuSelection = 10;
        } else if (frameTimer > 2) {
            // wipe all saved progress and store the cleared state
            playerInitials = "XXX";
            playerName = "";
            finishFlag = false;
            savedScore = 0;
            savedLevel = 0;
            highScoreIndex = 0;
            savedStage = 0;
            elapsedTime = 0L;
            levelCount = 0;
            for (int i = 0; i < 10; i++) {
                highScores[i] = 0;
            }
            for (int i = 0; i < 20; i++) {
                cellRewards[i] = 0;
            }
            syncRecords(true);
            syncSettings(true);
        }
        repaintNeeded = true;
    }

    private void drawMessageScreen(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        String s = strings[21];
        // The shift binds after the subtraction, so this is (132 - width) / 2.
        font.drawString(graphics, s, 132 - font.stringWidth(s) >> 1, 84);
        drawNameLabels(graphics, 41, 42);
    }

    private void handleGameOverKeys() {
        if (lastKey == 18) {
            setScreen(26);
            repaintNeeded = true;
            return;
        }
        if (lastKey == 19) {
            setScreen(25);
            menuSelection = 10;
            repaintNeeded = true;
        }
    }

    private void drawTwoItemMenu(Graphics graphics) {
        if (firstFrame) {
            firstFrame = false;
            clearScreen(graphics);
            drawBackdrop(graphics);
            drawCenteredText(graphics, strings[6], 2);
            drawNameLabels(graphics, 34, 35);
        }
        int lineY = getRowY(0, 2);
        graphics.setClip(-14, lineY, 160, 22);
        clearScreen(graphics);
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 132, 176);
        for (int i = 0; i < 2; i++) {
            int key = font.stringWidth(strings[levelSpans[i]]);
            font.drawString(graphics, strings[levelSpans[i]], 66 - (key >> 1), lineY);
            if (menuSelection == i) {
                drawSelectorArrows(graphics, 0, (132 - key >> 1) - 12, lineY, (132 + key >> 1) + 12);
            }
            lineY = getRowY(i + 1, 2);
        }
        updateArrowBounce(5);
        repaintNeeded = true;
    }

    /**
     * Same rule as getItemY for n2 rows. With 2 rows, row 0 is at 68 and row 1 at 79.
     */
    private int getRowY(int n, int n2) {
        if (n2 % 2 == 1) {
            return 88 - ((n2 >> 1) - n) * 11 - 3;
        }
        return 88 - ((n2 >> 1) - n) * 11 + 2;
    }

    private void drawSelectorArrows(Graphics graphics, int frame, int leftX, int y, int rightX) {
        font.drawSprite(graphics, 1, frame, leftX - arrowOffset, y, frame == 1 ? 1 : 0, 0, 0);
        font.drawSprite(graphics, 1, frame, rightX + arrowOffset, y, frame == 1 ? 0 : 1, 0, 0);
    }

    /**
     * The offset steps only after frameTimer passes delay, so with delay 5 it moves every seventh
     * call. frameTimer is shared with the other screens' timers.
     */
    private void updateArrowBounce(int delay) {
        if (frameTimer++ > delay) {
            frameTimer = 0;
            if (arrowMovingBack) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowMovingBack = false;
                    return;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowMovingBack = true;
                }
            }
        }
    }

    private void handleTwoItemKeys() {
        if (lastKey != 3 && lastKey != 9 && lastKey != 13 && lastKey != 14) {
            if (lastKey == 6 || lastKey == 17 || lastKey == 18) {
                // Entry 0 opens screen 23 with choices cleared, so its text is wrapped afresh.
                if (menuSelection == 0) {
                    menuIndex = 23;
                    choices = null;
                    return;
                }
                menuIndex = 24;
                return;
            }
            if (lastKey == 19) {
                // Back goes to screen 9 while gameState is 5, to screen 20 from the in-game menu,
                // and to the main menu otherwise.
                if (gameState == 5) {
                    setScreen(9);
                    menuSelection = 17;
                    gameState = 5;
                    return;
                }
                if (inGameMenu) {
                    menuSelection = 17;
                    setScreen(20);
                    return;
                }
                setScreen(7);
                menuSelection = initialIndex;
            }
        } else {
            if (menuSelection == 0) {
                menuSelection = 1;
                return;
            }
            if (menuSelection == 1) {
                menuSelection = 0;
            }
        }
    }

    private void drawHelpPage(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        drawCenteredText(graphics, strings[13], 2);
        // Page indicator, 1-based, out of the five pages that moveSelection cycles through.
        String str = new StringBuffer().append("[").append(menuSelection + 1).append("/").append(5).append("]").toString();
        font.drawString(graphics, str, 66 - (font.stringWidth(str) >> 1), 13);
        drawSelectorArrows(graphics, 1, 29, 2, 103);
        updateArrowBounce(5);
        // The wrapped page is cached in choices. Anything that changes the page sets choices to
        // null so it is wrapped again.
        if (choices == null) {
            // Page texts are strings 186 to 190, one per menuSelection value 0 to 4.
            choices = font.wrapText(strings[186 + menuSelection], 132);
        }
        int[] rect = { 0, 16, 132, 148 };
        drawWrappedText(graphics, choices, rect, 7, 2, 14, font, true);
        drawNameLabels(graphics, 36, 35);
        repaintNeeded = true;
    }

    private void handleListKeys() {
        // Keys 18, 7, 16, 17 and 6 turn to the next page, and 5 and 15 to the previous one. Keys
        // 9/14 and 3/13 scroll single lines within the page.
        if (lastKey != 18 && lastKey != 7 && lastKey != 16 && lastKey != 17 && lastKey != 6) {
            if (lastKey != 5 && lastKey != 15) {
                if (lastKey == 19) {
                    setScreen(22);
                    choices = null;
                    menuSelection = 0;
                    scoreC = 0;
                    return;
                }
                if (lastKey != 9 && lastKey != 14) {
                    if ((lastKey == 3 || lastKey == 13) && scoreC > 0) {
                        scoreC--;
                    }
                } else if (scoreC + 14 < choices.length) {
                    scoreC++;
                    return;
                }
                return;
            }
            moveSelection(-1);
            return;
        }
        moveSelection(1);
    }

    /**
     * Wraps through pages 0 to 4 and starts each page at its top.
     */
    private void moveSelection(int n) {
        choices = null;
        menuSelection += n;
        if (menuSelection > 4) {
            menuSelection = 0;
        } else if (menuSelection < 0) {
            menuSelection = 4;
        }
        scoreC = 0;
    }

    /**
     * rect is x, y, width and height. n is the line height, n2 the gap between lines, and n3 the
     * most lines shown, drawn from line scoreC.
     */
    private void drawWrappedText(Graphics graphics, String[] array, int[] rect, int n, int n2, int n3, SpriteSheet sprite, boolean b) {
        int key = rect[0];
        int n4 = rect[1];
        int link = array.length;
        int n5 = (link > n3) ? n3 : link;
        int lineY;
        // center the visible block of lines vertically inside the rectangle
        if (n5 % 2 == 1) {
            lineY = n4 + ((rect[3] >> 1) - ((n5 - 1) * (n + n2) >> 1) - (n >> 1));
        } else {
            lineY = n4 + ((rect[3] >> 1) - (n5 * (n + n2) >> 1) + (n2 >> 1));
        }
        for (int i = scoreC; i < scoreC + n5; i++) {
            // Anchor 17 centers each line horizontally, while 20 (LEFT | TOP) left-aligns it.
            if (b) {
                sprite.drawTextBox(graphics, array[i].trim(), key, lineY, rect[2], rect[3], n, 17);
            } else {
                sprite.drawTextBox(graphics, array[i].trim(), key, lineY, rect[2], rect[3], n, 20);
            }
            if (i + 1 > array.length) {
                break;
            }
            lineY += n + n2;
        }
        // A down marker shows when lines remain below the window, and an up marker once scrolled
        // past the top.
        if (scoreC + n3 < array.length) {
            font.drawSprite(graphics, 1, 4, 63, 166, 0, 0, 0);
        }
        if (scoreC > 0) {
            font.drawSprite(graphics, 1, 4, 63, 165, 2, 0, 0);
        }
    }
}
