import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean initialised = false;
    public boolean ready = false;
    public static boolean repaintNeeded = true;
    public static boolean soundOn = false;
    public static int keyCode = -1;
    public static final int[] menuColors;
    public static final int[] titleColors;
    public static int tickCounter;
    public boolean refreshBackground = true;
    public static final int[] frameColors;
    public static final int[] answerPulseColors;
    public static int pulseIndex;
    public static int flashCounter;
    public static int fireworkTimer;
    public static final int[] sparkleColors;
    public boolean suspended = false;
    public Image overlayImage = null;
    private static int highScore;
    private boolean loaded = false;
    private int scrollX = 0;
    private int scrollY = 0;
    public Image tickImage = null;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int transitionStep;
    public int selection = 0;
    private RecordStore recordStore = null;
    // Money won on each of the 20 levels; 0 means not yet completed
    private int[] levelWinnings = new int[20];
    public static long lastTime;
    public SpriteSheet countdownSprite = null;
    public SpriteSheet loadingSprite = null;
    public static final int[] episodeTargets;
    public static final int[] cellPulseColors;
    public static final int[] tickedCellColors;
    public static final int[] answerArrowX;
    public static final int[] answerRowY;
    public static final int[] answerRowX;
    public static final int[][] cursorOffsets;
    private static int screenState;
    /**
     * Index of the last open row of the level grid, 0 to 3.
     */
    public static int unlockedRows;
    public static int cursorRow;
    public static int cursorColumn;
    public static int selectedLevel;
    public SpriteSheet questionSprite = null;
    public SpriteSheet smallFont = null;
    public boolean showingBriefing = false;
    public boolean showingQuestionIntro = false;
    private int animTick = 0;
    private int cursorFrame = 0;
    public boolean showAnswerCheat = false;
    public boolean unlockAllCheat = false;
    // Key sequences that switch the cheats on
    public int[] answerCheatSequence = {2, 2, 10, 8, 4, 12};
    public int[] unlockCheatSequence = {2, 10, 8, 4, 12, 4};
    public int answerCheatProgress = 0;
    public int unlockCheatProgress = 0;
    public int questionIndex = 0;
    public int questionCount = 0;
    public int correctAnswers = 0;
    public String[][] questionLines;
    public String[][] answerTexts;
    public int[] correctAnswerIndices;
    /**
     * 1-based, 1 to 4, matching correctAnswerIndices. The row tables are indexed with
     * selectedAnswer - 1.
     */
    public int selectedAnswer = 1;
    public boolean awaitingAnswer = true;
    public boolean answerCorrect = false;
    public Image questionBackground = null;
    public boolean introAnimating = false;
    public int introCenterY = 88;
    public int introHalfHeight = 0;
    public int arrowFrame = 0;
    public boolean episodeWon = false;
    public int scrollOffset = 0;
    public static final int[] correctBlinkColors;
    public static final int[] wrongBlinkColors;
    private static int[] blinkColors;
    private static int wrongAnswers;
    public String winText = null;
    public String loseText = null;
    public static int packEntryCount;
    public static int[] packOffsets;
    public static byte[][] packEntries;
    public static InputStream packStream;
    public static String[] strings;
    public static String[] episodeStrings;
    public int countdownStep = 0;
    public int selectedIndex = -1;
    public static long loadStartTime;
    public static int gameState;
    public static int previousState;
    public static String[] wrappedText;
    public static int frameCounter;
    public int returnState = 0;
    public static Random random;
    public static int seed;
    public static SpriteSheet mainFont;
    private boolean loadingDone = false;
    private static SpriteSheet packSprite;
    private static int blinkCount;

    /** Draws the grid of levels, the winnings of the selected level and the animated cursor. */
    private void drawLevelSelect(Graphics graphics) {
        if (tickImage == null) {
            try {
                tickImage = Image.createImage("/tick.png");
            } catch (Exception ignored) {}
        }
        int cellX = 0;
        int cellY = 0;
        int padding = 0;
        clearScreen(graphics);
        drawPanelBackground(graphics);
        String title = strings[191];
        mainFont.drawString(graphics, title, 66 - (mainFont.getStringWidth(title) >> 1), 19);
        if (levelWinnings[levelNumber(cursorRow, cursorColumn) - 1] != 0) {
            String label = strings[192];
            mainFont.drawString(graphics, label, 66 - mainFont.getStringWidth(label), 150);
            String amount = formatMoney(new StringBuffer().append("\u00a3").append(levelWinnings[levelNumber(cursorRow, cursorColumn) - 1]).toString());
            mainFont.drawString(graphics, amount, 68, 150);
        }
        refreshBackground = false;
        for (int row = 0; row < 4; row++) {
            // Rows past unlockedRows draw as one wide locked bar in place of five cells.
            if (unlockedRows >= row) {
                for (int column = 0; column < 5; column++) {
                    if (levelWinnings[column + row * 5] != 0) {
                        graphics.setColor(tickedCellColors[0]);
                        graphics.fillRect(10 + cellX + 2, 45 + cellY + 2, 17, 17);
                        graphics.drawImage(tickImage, 30 + cellX - 10, 65 + cellY - 7, 0);
                    } else {
                        graphics.setColor(-13429941);
                        graphics.fillRect(10 + cellX, 45 + cellY, 20, 20);
                    }
                    graphics.setColor(-7909707);
                    graphics.drawRect(10 + cellX, 45 + cellY, 20, 20);
                    String number = new StringBuffer().append("").append(levelNumber(row, column)).toString();
                    // Subtraction binds tighter than the shift, so this centres the number inside
                    // the 20-pixel cell.
                    mainFont.drawString(graphics, number, 10 + cellX + (20 - mainFont.getStringWidth(number) >> 1), 45 + cellY + 6 + 1);
                    // Cells are 20 pixels with a 3-pixel gap across and a 2-pixel gap down.
                    cellX += 23;
                }
            } else {
                graphics.setColor(-13364404);
                graphics.fillRect(9, 45 + cellY, 114, 20);
                graphics.setColor(-7909707);
                graphics.drawRect(9, 45 + cellY, 114, 20);
                String locked = "LOCKED";
                mainFont.drawString(graphics, locked, 132 - mainFont.getStringWidth(locked) >> 1, 45 + cellY + 1 + 6);
            }
            cellX = 0;
            cellY += 22;
        }
        if (levelNumber(cursorRow, cursorColumn) - 1 <= (unlockedRows + 1) * 5) {
            drawSoftKeys(graphics, 34, 35);
        } else {
            drawSoftKeys(graphics, 40, 35);
        }
        int cursorX = cursorColumn * 23;
        int cursorY = cursorRow * 22;
        cursorFrame = nextAnimFrame(0, 2, cursorFrame);
        pulseIndex = nextPulseIndex(pulseIndex);
        if (levelWinnings[levelNumber(cursorRow, cursorColumn) - 1] != 0) {
            // pulseIndex is read as 1-based here, so it must be at least 1.
            graphics.setColor(tickedCellColors[pulseIndex - 1]);
            graphics.fillRect(10 + cursorX + 2, 45 + cursorY + 2, 17, 17);
            graphics.drawImage(tickImage, 30 + cursorX - 10, 65 + cursorY - 7, 0);
        } else {
            graphics.setColor(cellPulseColors[pulseIndex - 1]);
            graphics.fillRect(10 + cursorX + 2, 45 + cursorY + 2, 17, 17);
        }
        graphics.setColor(-412398);
        graphics.drawRect(10 + cursorX, 45 + cursorY, 20, 20);
        graphics.setColor(-15040);
        graphics.drawRect(10 + cursorX + 1, 45 + cursorY + 1, 18, 18);
        graphics.setColor(-198946);
        // cursorOffsets gives, for each of the three frames, the offsets of the bars that run
        // around the cursor edges.
        graphics.fillRect(10 + cursorX + cursorOffsets[cursorFrame][0], 45 + cursorY, 6, 2);
        graphics.setColor(-198946);
        graphics.fillRect(10 + cursorX + cursorOffsets[cursorFrame][1], 45 + cursorY + 20 - 1, 6, 2);
        graphics.setColor(-198946);
        graphics.fillRect(10 + cursorX + 20 - 1, 45 + cursorY + cursorOffsets[cursorFrame][0], 2, 6);
        graphics.setColor(-198946);
        graphics.fillRect(10 + cursorX, 45 + cursorY + cursorOffsets[cursorFrame][1], 2, 6);
        String number = new StringBuffer().append("").append(levelNumber(cursorRow, cursorColumn)).toString();
        mainFont.drawString(graphics, number, 10 + cursorX + (20 - mainFont.getStringWidth(number) >> 1), 45 + cursorY + 6 + 1);
        repaintNeeded = true;
    }

    /** Advances an animation frame every few ticks, wrapping back to 0. */
    private int nextAnimFrame(int first, int last, int frame) {
        // The frame moves on every third call. animTick is shared by all callers.
        if (animTick++ > 1) {
            animTick = 0;
            frame++;
            // With first 0 and last 2 the frame cycles 0, 1, 2.
            if (first + frame > last) {
                frame = 0;
            }
        }
        return frame;
    }

    /** Returns the 1-based level number of a grid cell, wrapping the row. */
    private int levelNumber(int row, int column) {
        // Only one step past either end is wrapped, which is all the cursor moves ever ask for.
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }
        // This is row * 5 + column + 1. Row 2, column 3 gives 20 - 10 + 3 + 1 = 14.
        return 20 - (4 - row) * 5 + column + 1;
    }

    private void handleLevelSelectKey() {
        switch (keyCode) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
                if (!showAnswerCheat) {
                    // Progress must match in order. Any other cheat key starts the sequence again
                    // from its first key.
                    if (answerCheatSequence[answerCheatProgress] == keyCode) {
                        answerCheatProgress++;
                        if (answerCheatProgress >= answerCheatSequence.length) {
                            showAnswerCheat = true;
                        }
                    } else {
                        answerCheatProgress = 0;
                    }
                }
                if (!unlockAllCheat) {
                    if (unlockCheatSequence[unlockCheatProgress] == keyCode) {
                        unlockCheatProgress++;
                        if (unlockCheatProgress >= unlockCheatSequence.length) {
                            unlockAllCheat = true;
                            // Row index 3 is the last row, so all 20 levels become selectable.
                            unlockedRows = 3;
                            return;
                        }
                        // Skips the reset below while the unlock sequence is still being matched.
                        break;
                    }
                    unlockCheatProgress = 0;
                }
                break;
            case 3:
            case 13:
                // selectedLevel is overwritten even when the move is refused. The row wraps from 0
                // to 3, so moving up from the top can be blocked by a locked bottom row.
                selectedLevel = levelNumber(cursorRow - 1, cursorColumn);
                // Levels 1 to (unlockedRows + 1) * 5 are open. With unlockedRows 1 that is 1 to
                // 10.
                if (selectedLevel > (unlockedRows + 1) * 5) {
                    return;
                }
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = 3;
                }
                answerCheatProgress = 0;
                unlockCheatProgress = 0;
                return;
            case 5:
            case 15:
                cursorColumn--;
                if (cursorColumn < 0) {
                    cursorColumn = 4;
                }
                answerCheatProgress = 0;
                unlockCheatProgress = 0;
                return;
            case 6:
            case 17:
            case 18:
                selectedLevel = levelNumber(cursorRow, cursorColumn);
                if (selectedLevel <= (unlockedRows + 1) * 5) {
                    frameCounter = 0;
                    transitionStep = 0;
                    // Cleared so the next screen wraps its own text again.
                    wrappedText = null;
                    screenState = 3;
                    answerCheatProgress = 0;
                    unlockCheatProgress = 0;
                    return;
                }
                break;
            case 7:
            case 16:
                cursorColumn++;
                if (cursorColumn > 4) {
                    cursorColumn = 0;
                }
                answerCheatProgress = 0;
                unlockCheatProgress = 0;
                return;
            case 9:
            case 14:
                selectedLevel = levelNumber(cursorRow + 1, cursorColumn);
                if (selectedLevel > (unlockedRows + 1) * 5) {
                    return;
                }
                cursorRow++;
                if (cursorRow > 3) {
                    cursorRow = 0;
                }
                answerCheatProgress = 0;
                unlockCheatProgress = 0;
                return;
            case 19:
                cursorRow = 0;
                cursorColumn = 0;
                changeState(7);
                answerCheatProgress = 0;
                unlockCheatProgress = 0;
                return;
            default:
                break;
        }
    }

    /** Picks distinct random values below range that are not among the first excludedCount excluded ones. */
    private int[] pickRandomIndices(int count, int range, int[] excluded, int excludedCount) {
        int[] picked = new int[count];
        int pickedCount = 0;
        int padding = 0;
        int done = 0;
        while (done == 0) {
            int accepted = 1;
            // The remainder is taken before abs, so every candidate lies in 0..range-1.
            int candidate = Math.abs(random.nextInt() % range);
            if (pickedCount != 0) {
                for (int p = 0; p < pickedCount; p++) {
                    if (picked[p] == candidate) {
                        accepted = 0;
                        break;
                    }
                    for (int e = 0; e < excludedCount; e++) {
                        if (excluded[e] == candidate) {
                            accepted = 0;
                            break;
                        }
                    }
                }
            } else {
                for (int e = 0; e < excludedCount; e++) {
                    if (excluded[e] == candidate) {
                        accepted = 0;
                        break;
                    }
                }
            }
            if (accepted != 0) {
                picked[pickedCount] = candidate;
                pickedCount++;
                if (pickedCount > count - 1) {
                    done = 1;
                }
            }
        }
        return picked;
    }

    private void drawQuestion(Graphics graphics) {
        clearScreen(graphics);
        if (questionBackground != null) {
            graphics.drawImage(questionBackground, 0, 0, 20);
        } else {
            drawDefaultBackground(graphics);
        }
        if (!showingQuestionIntro) {
            graphics.setColor(196, 33, 0);
            graphics.fillRect(4, 2, 128, 52);
            questionSprite.drawFrame(graphics, 0, 4, 2, 0, 0, 0);
            drawQuestionText(graphics, questionLines[questionIndex], 6, 4);
            if (showAnswerCheat) {
                graphics.setColor(-1);
                graphics.drawString(new StringBuffer().append(correctAnswerIndices[questionIndex]).append("").toString(), 1, 1, 20);
            }
            int answer = selectedAnswer;
            int question = questionIndex;
            if (awaitingAnswer) {
                pulseIndex = nextPulseIndex(pulseIndex);
                graphics.setColor(answerPulseColors[pulseIndex - 1]);
                graphics.fillRect(answerRowX[answer - 1], answerRowY[answer - 1], 120, 12);
            } else {
                graphics.setColor(0, 68, 196);
                graphics.fillRect(answerRowX[answer - 1], answerRowY[answer - 1], 120, 12);
                drawAnswerResult(graphics);
            }
            for (int row = 0; row < 4; row++) {
                if (answer - 1 != row) {
                    graphics.setColor(0, 68, 196);
                    graphics.fillRect(answerRowX[row], answerRowY[row], 120, 12);
                }
                graphics.setColor(-6062011);
                graphics.drawRect(answerRowX[row], answerRowY[row], 120, 12);
                smallFont.drawString(graphics, answerTexts[question][row].trim(), 6, answerRowY[row] + 3);
            }
            // Cycles 0 to 3, drawn as sprite frames 2 to 5.
            arrowFrame++;
            if (2 + arrowFrame > 5) {
                arrowFrame = 0;
            }
            questionSprite.drawFrame(graphics, 2 + arrowFrame, answerArrowX[answer - 1], answerRowY[answer - 1], 0, 0, 0);
            drawSoftKeys(graphics, 34, 38);
            updateQuestion();
        } else {
            // Band opening around the centre line before the question number is shown
            graphics.setColor(0);
            graphics.fillRect(0, introCenterY - introHalfHeight, 132, introHalfHeight * 2);
            graphics.setColor(-867764);
            graphics.drawLine(0, introCenterY - introHalfHeight, 132, introCenterY - introHalfHeight);
            graphics.drawLine(0, introCenterY + introHalfHeight, 132, introCenterY + introHalfHeight);
            if (!introAnimating) {
                mainFont.drawString(graphics, new StringBuffer().append("QUESTION ").append(questionIndex + 1).toString(),
                        132 - mainFont.getStringWidth(new StringBuffer().append("QUESTION ").append(questionIndex + 1).toString()) >> 1, 84);
                drawSoftKeys(graphics, 36, 38);
            } else if (introHalfHeight < 13) {
                introHalfHeight += 2;
            } else {
                introAnimating = false;
            }
        }
        repaintNeeded = true;
    }

    private void drawQuestionText(Graphics graphics, String[] lines, int x, int y) {
        drawTextBlock(graphics, lines, new int[]{x, y, 126, 50}, 6, 3, smallFont);
    }

    private void handleQuestionKey() {
        // Keys are ignored while the intro band opens and while a chosen answer blinks.
        if (awaitingAnswer && !introAnimating) {
            if (showingQuestionIntro && !introAnimating) {
                // During the intro only a confirm key goes on to the question. Key 19 still opens
                // state 20.
                if (keyCode != 6 && keyCode != 17 && keyCode != 18) {
                    if (keyCode == 19) {
                        returnState = 15;
                        gameState = 20;
                    }
                    return;
                }
                showingQuestionIntro = false;
                return;
            }
            switch (keyCode) {
                case 3:
                case 13:
                    moveAnswerSelection(-1);
                    break;
                case 4:
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    break;
                case 6:
                case 17:
                case 18:
                    {
                        int correct = correctAnswerIndices[questionIndex];
                        awaitingAnswer = false;
                        // Restarts the blink timing counted in drawAnswerResult.
                        frameCounter = 0;
                        if (correct == selectedAnswer) {
                            answerCorrect = true;
                            blinkColors = correctBlinkColors;
                            playSound(4);
                        } else {
                            blinkColors = wrongBlinkColors;
                            playSound(5);
                            answerCorrect = false;
                        }
                        System.out.println(new StringBuffer().append("").append(correct).toString());
                        break;
                    }
                case 9:
                case 14:
                    moveAnswerSelection(1);
                    break;
                case 10:
                    // Three lines are visible, so scrolling stops when the last line is on screen.
                    if (scrollOffset + 3 < questionLines[questionIndex].length) {
                        scrollOffset++;
                    }
                    break;
                case 19:
                    returnState = 15;
                    gameState = 20;
                    break;
                default:
                    break;
            }
            repaintNeeded = true;
            return;
        }
    }

    /** Moves the selected answer by step, wrapping within 1..4. */
    private void moveAnswerSelection(int step) {
        selectedAnswer += step;
        if (selectedAnswer > 4) {
            selectedAnswer = 1;
            return;
        }
        if (selectedAnswer < 1) {
            selectedAnswer = 4;
        }
    }

    /** Draws up to three lines starting at scrollOffset, vertically centred in bounds {x, y, width, height}. */
    private void drawTextBlock(Graphics graphics, String[] lines, int[] bounds, int lineHeight, int lineGap, SpriteSheet font) {
        int x = bounds[0];
        int top = bounds[1];
        int length;
        int visible;
        int y;
        // Shows at most three lines. An odd count puts the middle line on the centre of the
        // bounds, an even count puts the gap between the two middle lines there. With height 50,
        // line height 6 and gap 3: three lines start at top + 13, two at top + 17.
        if ((visible = (length = lines.length) > 3 ? 3 : length) % 2 == 1) {
            y = top + ((bounds[3] >> 1) - ((visible - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            y = top + ((bounds[3] >> 1) - (visible * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }
        if (gameState == 13) {
            y += 10;
        }
        // Reads lines[scrollOffset .. scrollOffset + visible - 1]. The question key handler only
        // scrolls while scrollOffset + 3 < length, which keeps this in range.
        for (int line = scrollOffset; line < scrollOffset + visible; line++) {
            // In state 13, once countdownStep reaches 5, the second line becomes a countdown
            // frame: step 5, 6 and 7 draw frames 2, 1 and 0.
            if (countdownStep >= 5 && line == 1 && gameState == 13) {
                countdownSprite.drawFrame(graphics, 7 - countdownStep, bounds[2] >> 1, y, 0, 0, 0);
                if (countdownStep == 5) {
                    y += 2;
                }
            } else {
                font.drawStringInRect(graphics, lines[line], x, y, bounds[2], bounds[3], lineHeight, 17);
            }
            y += lineHeight + lineGap;
            if (countdownStep == 5 && line == 2 && gameState == 13) {
                y += 2;
            }
        }
        if (scrollOffset + 3 < lines.length) {
            smallFont.drawSheetFrame(graphics, 1, 0, 61, 42, 0, 0, 0);
        }
        if (scrollOffset > 0) {
            smallFont.drawSheetFrame(graphics, 1, 1, 61, 5, 0, 0, 0);
        }
    }

    /** Blinks the chosen answer, then moves on to the next question or to the episode result. */
    private void drawAnswerResult(Graphics graphics) {
        // Blinks six times, even counts in blinkColors[1] and odd ones in blinkColors[0], and
        // decides the outcome on the first frame after that.
        if (blinkCount <= 5) {
            int color = blinkColors[0];
            if (blinkCount % 2 == 0) {
                color = blinkColors[1];
            }
            graphics.setColor(color);
            graphics.fillRect(answerRowX[selectedAnswer - 1], answerRowY[selectedAnswer - 1], 120, 12);
        } else {
            // Resetting blinkCount here makes this outcome run only once per answer.
            selectedAnswer = 1;
            blinkCount = 0;
            awaitingAnswer = true;
            scrollOffset = 0;
            if (answerCorrect) {
                correctAnswers++;
                // One miss is allowed: with 5 questions, 4 correct answers win at once.
                if (correctAnswers >= questionCount - 1) {
                    episodeWon = true;
                    screenState = 6;
                } else if (questionIndex >= questionCount - 1) {
                    episodeWon = false;
                    screenState = 6;
                } else {
                    questionIndex++;
                    showingQuestionIntro = true;
                    introAnimating = true;
                    introHalfHeight = 0;
                }
            } else {
                wrongAnswers++;
                // A second wrong answer, or a wrong answer on the last question, ends the episode
                // as lost.
                if (questionIndex < questionCount - 1 && wrongAnswers < 2) {
                    questionIndex++;
                    showingQuestionIntro = true;
                    introAnimating = true;
                    introHalfHeight = 0;
                } else {
                    episodeWon = false;
                    screenState = 6;
                }
            }
            answerCorrect = false;
        }
        // blinkCount rises every fourth call, so the blink lasts 6 * 4 = 24 frames.
        if (frameCounter++ > 2) {
            blinkCount++;
            frameCounter = 0;
        }
        flashCounter = 0;
    }

    private void drawEpisodeResult(Graphics graphics) {
        // wrappedText being null means this screen has just been entered, so the setup runs once
        // per visit.
        if (wrappedText == null) {
            Object padding = null;
            String text;
            if (episodeWon) {
                text = winText;
                releaseQuestionResources();
                loadPack("/c");
                // The sprite is built before the pack data is released.
                packSprite = loadSprite(0, 0, null);
                releasePack();
            } else {
                text = loseText;
            }
            wrappedText = mainFont.wrapText(text, 132);
        }
        clearScreen(graphics);
        drawPanelBackground(graphics);
        if (episodeWon) {
            // Random sparkles over the screen
            for (int burst = 0; burst < 10; burst++) {
                for (int spark = 0; spark < 10; spark++) {
                    graphics.setColor(sparkleColors[spark]);
                    // The -3 shift lets sparkles start partly off the left and top edges.
                    graphics.fillArc(Math.abs(random.nextInt()) % 132 - 3, Math.abs(random.nextInt()) % 176 - 3, 3, 3, 0,
                            360);
                }
            }
            if (fireworkTimer++ > 10) {
                fireworkTimer = 0;
            }
        }
        drawWrappedText(graphics, wrappedText, 7, 2, mainFont, false);
        drawSoftKeys(graphics, 36, 38);
        repaintNeeded = true;
    }

    private void handleEpisodeResultKey() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18:
                wrappedText = null;
                // A win goes to state 7. A loss goes to state 1 and redraws the background.
                if (episodeWon) {
                    screenState = 7;
                    packSprite = null;
                    releaseQuestionResources();
                    break;
                }
                screenState = 1;
                refreshBackground = true;
                packSprite = null;
                releaseQuestionResources();
                break;
            case 19:
                returnState = 15;
                gameState = 20;
                break;
            default:
                break;
        }
        repaintNeeded = true;
    }

    private void releaseQuestionResources() {
        questionBackground = null;
        questionSprite = null;
        episodeStrings = null;
        smallFont = null;
    }

    private void drawEpisodeTarget(Graphics graphics) {
        if (wrappedText == null) {
            // episodeTargets is indexed from level 1, so selectedLevel must be 1 to 20.
            String text = new StringBuffer().append("EARN ")
                    .append(formatMoney(new StringBuffer().append("\u00a3").append(episodeTargets[selectedLevel - 1]).toString()))
                    .append(" OR MORE TO WIN THIS EPISODE").toString();
            wrappedText = mainFont.wrapText(text, 132);
        }
        clearScreen(graphics);
        drawPanelBackground(graphics);
        drawWrappedText(graphics, wrappedText, 7, 2, mainFont, false);
        drawSoftKeys(graphics, 36, 38);
    }

    private void handleEpisodeTargetKey() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18:
                transitionStep = 0;
                questionBackground = null;
                questionSprite = null;
                episodeStrings = null;
                smallFont = null;
                changeState(16);
                // Set after changeState so this value is the one left in place.
                transitionStep = 10;
                showingBriefing = false;
                break;
            case 19:
                returnState = 15;
                gameState = 20;
                break;
            default:
                break;
        }
        repaintNeeded = true;
    }

    private void drawLoadingScreen(Graphics graphics) {
        clearScreen(graphics);
        loadingSprite.drawFrame(graphics, 0, 66, 88, 0, 0, 0);
        int padding = 0;
        mainFont.drawString(graphics, strings[193], 132 - mainFont.getStringWidth(strings[193]) >> 1, 73);
        mainFont.drawString(graphics, strings[194], 132 - mainFont.getStringWidth(strings[194]) >> 1, 84);
        mainFont.drawString(graphics, strings[195], 132 - mainFont.getStringWidth(strings[195]) >> 1, 95);
        // After 5 seconds, initialise runs once, guarded by loadingDone. The state change is
        // repeated every frame until it takes effect.
        if (System.currentTimeMillis() - loadStartTime > 5000L) {
            if (!loadingDone) {
                loadingDone = true;
                initialise(true);
            }
            changeState(13);
        }
        repaintNeeded = true;
    }

    /**
     * Reads a resource pack: a 16-bit little-endian entry count, a table of 32-bit offsets,
     * then the entry data.
     */
    public static final void loadPack(String path) {
        // Any exception leaves the pack fields as far as they got, and the caller is not told.
        try {
            packStream = "".getClass().getResourceAsStream(path);
            // Entry count is 16-bit little-endian, offsets are 32-bit little-endian.
            packEntryCount = packStream.read() & 0xff;
            packEntryCount += (packStream.read() & 0xff) << 8;
            packOffsets = new int[packEntryCount];
            for (int entry = 0; entry < packEntryCount; entry++) {
                packOffsets[entry] = packStream.read() & 0xff;
                packOffsets[entry] += (packStream.read() & 0xff) << 8;
                packOffsets[entry] += (packStream.read() & 0xff) << 16;
                packOffsets[entry] += (packStream.read() & 0xff) << 24;
            }
            packEntries = new byte[packEntryCount][];
            // The last offset marks the end of the data, so only count - 1 entries are read and
            // the last slot stays null. Each size is the gap to the next offset: offsets 10, 40,
            // 40 give entry 0 thirty bytes and leave entry 1 null. Entries are read back to back,
            // so the data must follow the offset table in order with no gaps.
            for (int entry = 0; entry < packEntryCount - 1; entry++) {
                int size;
                if ((size = packOffsets[entry + 1] - packOffsets[entry]) > 0) {
                    packEntries[entry] = new byte[size];
                    packStream.read(packEntries[entry]);
                }
            }
            packStream.close();
            // Cleared so no closed stream is left in the shared field.
            packStream = null;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    public static final void releasePack() {
        packOffsets = null;
        packEntries = (byte[][]) null;
        packEntryCount = 0;
    }

    public static final byte[] getPackEntry(int index) {
        return packEntries[index];
    }

    /** Reads a string table: a 16-bit count, then for each string a 16-bit length and its bytes. */
    public static final String[] loadStrings(String path) {
        String[] result = null;
        int padding = 0;
        int spare = 0;
        try {
            InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            byte[] countBytes = new byte[2];
            resourceAsStream.read(countBytes);
            int count;
            result = new String[count = readShort(countBytes)];
            for (int index = 0; index < count; index++) {
                byte[] lengthBytes = new byte[2];
                resourceAsStream.read(lengthBytes);
                int length;
                byte[] textBytes = new byte[length = readShortAt(lengthBytes, 0)];
                resourceAsStream.read(textBytes);
                StringBuffer buffer;
                (buffer = new StringBuffer()).setLength(length);
                for (int pos = 0; pos < length; pos++) {
                    // Each byte becomes the char with the same value, 0 to 255.
                    buffer.setCharAt(pos, (char) (textBytes[pos] & 0xff));
                }
                result[index] = buffer.toString();
            }
            resourceAsStream.close();
        } catch (Exception e1) {}
        // Null if reading failed before the table was created. A later failure leaves the
        // remaining slots null.
        return result;
    }

    public static final int readShort(byte[] bytes) {
        // Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660.
        return bytes[0] & 0xff | (bytes[1] & 0xff) << 8;
    }
}
