import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas for handling game rendering and screen drawing.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean isPaused = false;
    public boolean ready = false;
    /** Repaint required flag */
    public static boolean repaintNeeded = true;
    /** Exit requested */
    public static boolean exitRequested = false;
    /** Last key pressed */
    public static int lastKey = -1;
    /**
     * FRAME_ORDER and FRAME_DELAYS are read in parallel and must keep the same length, 11.
     */
    public static final int[] FRAME_ORDER = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] FRAME_DELAYS = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] CELL_TYPES;
    public static final int[] BONUS_TABLE;
    public static int animationIndex;
    private static int stateTimer;
    private int highscoreToggle = 0;
    /** Set when the name entry screen has to be drawn in full */
    public boolean firstFrame = true;
    private int frameSpeed = 1;
    private static int animationCounter;
    private static int animationStep;
    private static int animationDelay;
    /** Counter for the blinking "press soft key" prompt */
    public static int blinkCounter;
    public boolean finished = false;
    /** Intro counter for animation timing */
    public int introTimer = 0;
    public Image scoreTickImage = null;
    /** Text indices of the two confirmation options on the name entry screen */
    public static final int[] CONFIRM_OPTIONS;
    public static int arrowOffset;
    public int optionIndex = 0;
    public boolean blinkToggle = true;
    /** Page shown on the price summary screens (0 or 1) */
    public int blinkPhase = 0;
    /** Last ten prizes shown in the chart */
    public static int[] recentScores;
    /** Selected confirmation option on the name entry screen */
    public int selectedValue = 1;
    /** True while the entered name is being confirmed */
    public boolean enterSet = false;
    /** True when the name cannot take more characters */
    public boolean introDone = false;
    /** Character currently cycled on a digit key */
    public char selectedChar = ' ';
    public static String enteredValue;
    /** Characters reachable from each digit key */
    public static final char[][] CHAR_OPTIONS;
    public int charCount = 0;
    public int comboCount2 = 0;
    public int bonusCount = 0;
    /** Digit key currently cycling characters, -1 if none */
    public int selectedIndex = -1;
    private RecordStore recordStore = null;
    private int lastProfileIndex = 0;
    private boolean recordsLoaded = false;
    private boolean finishFlag = false;
    /**
     * One entry per board cell. A board counts as full when all 20 entries are non-zero.
     */
    private int[] boardState = new int[20];
    private int historyHead = 0;
    private int historyTail = 0;
    private int historyCount = 0;
    private int historyDirty = 0;
    private String playerName = "XXX";
    public static long elapsedTime;
    public static int cascadeLevel;
    public SpriteSheet cardFont = null;
    public SpriteSheet boardSprite = null;
    private static int screenState;
    public boolean isNewHighScore = false;
    public static final int[] particleX;
    public static final int[] particleY;
    public static final int[] frameTable;
    public boolean awardPending = false;
    public boolean hardMode = false;
    public int filledCount = 0;
    public int levelSelection = 1;
    public int layoutWidth = 88;
    /** Localized texts */
    public static String[] STR_TAG;
    /**
     * Set to -1 when no digit key is pending.
     */
    public static long lastFrameTime;
    public static boolean inGame;
    private static boolean resourcesReady;
    public static int gameState;
    public static String[] displayLines;
    public static int frameCounter2;
    public int menuIndex = 0;
    public static SpriteSheet font;
    private boolean hasAnswers = true;
    private SpriteSheet backdropSheet = null;
    private Image logoImage = null;
    private SpriteSheet nameFont = null;
    private SpriteSheet abFont = null;
    public static SpriteSheet activeScreen;
    public static SpriteSheet queuedScreen;
    public static int viewX;
    public static int viewY;
    public static int viewStep;
    public int pendingAction = 0;

    public final void drawMainScreen(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        graphics.setColor(204, 204, 204);
        drawCenteredText(graphics, STR_TAG[14], 2);
        String title = STR_TAG[58];
        int titleWidth = font.stringWidth(title);
        // Subtraction binds tighter than >>, so this is (132 - width) / 2 and centers on the 132
        // px screen. A width of 40 gives x 46.
        int titleX = 132 - titleWidth >> 1;
        font.drawString(graphics, title, titleX, 16);
        graphics.drawLine(titleX, 24, titleX + titleWidth, 24);
        int rowY = drawOptionBox(graphics, "2", 61, 30, STR_TAG[53]);
        rowY += 10;
        drawOptionBox(graphics, "4", 41, rowY, STR_TAG[54]);
        int middleY = drawOptionBox(graphics, "6", 81, rowY, STR_TAG[55]);
        middleY += 10;
        int bottomY = drawOptionBox(graphics, "8", 61, middleY, STR_TAG[56]);
        bottomY += 17;
        String heading = STR_TAG[59];
        int headingWidth = font.stringWidth(heading);
        int headingX = 132 - headingWidth >> 1;
        font.drawString(graphics, heading, headingX, bottomY);
        bottomY += 7;
        graphics.drawLine(headingX, bottomY + 1, headingX + headingWidth, bottomY + 1);
        bottomY += 9;
        int firstWidth = font.stringWidth(STR_TAG[60]);
        int secondWidth = font.stringWidth(STR_TAG[61]);
        // Centers the key box plus the wider of the two caption lines. With a widest width of 50:
        // (122 - 50) >> 1 = 36, minus 2 gives 34.
        int textX = (122 - (firstWidth > secondWidth ? firstWidth : secondWidth) >> 1) - 2;
        drawOptionBox(graphics, "5", textX, bottomY, null);
        textX += 12;
        // The first caption line starts 3 px above the box top and the second 9 px below it,
        // bracketing the box.
        int textY = bottomY + 5 - 7 - 1;
        font.drawString(graphics, STR_TAG[60], textX, textY);
        textY += 9;
        font.drawString(graphics, STR_TAG[61], textX, textY);
        drawNameLabels(graphics, 40, 35);
    }

    /** Draws a framed key label with an optional caption below; returns the caption's y. */
    private int drawOptionBox(Graphics graphics, String key, int x, int y, String caption) {
        graphics.setColor(136, 136, 136);
        // The outer frame sits one pixel outside the inner one. drawRect spans width + 1 pixels,
        // giving 13 px and 11 px squares.
        graphics.drawRect(x - 1, y - 1, 12, 12);
        graphics.setColor(204, 204, 204);
        graphics.drawRect(x, y, 10, 10);
        font.drawString(graphics, key, x + 5 - (font.stringWidth(key) >> 1), y + 5 - 3);
        if (caption != null) {
            y += 12;
            font.drawString(graphics, caption, x + 5 - (font.stringWidth(caption) >> 1), y);
        }
        // Returns y unchanged when there is no caption, otherwise the caption's y, which is y +
        // 12.
        return y;
    }

    private void handleBack() {
        if (lastKey == 19) {
            setScreen(22);
            menuIndex = 1;
        }
    }

    private void drawPriceSummary(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        String title = STR_TAG[4];
        drawSelectorArrows(graphics, 1, 24, 2, 108);
        updateArrowBounce(5);
        drawCenteredText(graphics, title, 2);
        String text = STR_TAG[24] + " " + STR_TAG[25] + " " + STR_TAG[32];
        int width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 17);
        String total = formatThousands("\u00a3 " + elapsedTime);
        String amount;
        // Pads the fractional part to two digits. A cascadeLevel of 7 gives ".07" and 25 gives
        // ".25".
        if (cascadeLevel <= 9) {
            amount = total + ".0" + cascadeLevel;
        } else {
            amount = total + "." + cascadeLevel;
        }
        width = activeScreen.stringWidth(amount);
        activeScreen.drawString(graphics, amount, 132 - width >> 1, 32);

        text = STR_TAG[29] + " : " + STR_TAG[26] + " " + STR_TAG[25];
        width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 45);
        // Values below 100 are shown with a P suffix. Larger values are divided by 100 with the
        // remainder dropped, so 250 shows as "£ 2".
        amount = historyHead < 100 ? "" + historyHead + "P" : "\u00a3 " + historyHead / 100;
        width = queuedScreen.stringWidth(amount);
        queuedScreen.drawString(graphics, formatThousands(amount), 132 - width >> 1, 60);

        text = STR_TAG[29] + " : " + STR_TAG[27] + " " + STR_TAG[25];
        width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 73);
        amount = historyTail < 100 ? "" + historyTail + "P" : "\u00a3 " + historyTail / 100;
        width = queuedScreen.stringWidth(amount);
        queuedScreen.drawString(graphics, formatThousands(amount), 132 - width >> 1, 88);

        text = STR_TAG[28] + " : " + STR_TAG[31];
        width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 101);
        amount = historyCount < 100 ? "" + historyCount + "P" : "\u00a3 " + historyCount / 100;
        width = queuedScreen.stringWidth(amount);
        queuedScreen.drawString(graphics, formatThousands(amount), 132 - width >> 1, 116);

        text = STR_TAG[28] + " : " + STR_TAG[30];
        width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 129);
        amount = historyDirty < 100 ? "" + historyDirty + "P" : "\u00a3 " + historyDirty / 100;
        width = queuedScreen.stringWidth(amount);
        queuedScreen.drawString(graphics, formatThousands(amount), 132 - width >> 1, 144);

        if (gameState == 0) {
            drawNameLabels(graphics, 40, 35);
        } else if (blinkCounter++ < 5) {
            String prompt = STR_TAG[160];
            font.drawString(graphics, prompt, 132 - font.stringWidth(prompt) >> 1, 167);
        } else if (blinkCounter > 10) {
            blinkCounter = 0;
        }
        // Forcing a repaint every frame keeps the arrow bounce and the blinking prompt moving.
        repaintNeeded = true;
    }

    private void handleMenuKey2() {
        if (gameState == 0) {
            if (lastKey == 19) {
                setScreen(7);
                blinkPhase = 0;
                return;
            }
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (blinkPhase == 0) {
                    blinkPhase = 1;
                } else {
                    blinkPhase = 0;
                }
                repaintNeeded = true;
                return;
            }
        } else {
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (blinkPhase == 0) {
                    blinkPhase = 1;
                } else {
                    blinkPhase = 0;
                }
                repaintNeeded = true;
                return;
            }
            if (lastKey == 6 || lastKey == 17) {
                frameCounter2 = 0;
                gameState = 0;
                setScreen(19);
                blinkPhase = 0;
                repaintNeeded = true;
            }
        }
    }

    private void drawChartScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        drawBackdrop(graphics);
        graphics.setColor(15589055);
        graphics.drawRect(33, 26, 78, 121);
        graphics.setColor(9402185);
        graphics.drawRect(34, 27, 76, 119);
        // index of the oldest entry in the trailing run of non-zero prizes
        int first = 10;
        // Walks back from the newest entry and stops at the first zero, so only the trailing run
        // of prizes is charted. For [0,0,0,5,0,7,8,9,10,11] first ends at 5. With all zeros it
        // stays 10 and nothing is drawn.
        for (int index = 9; index >= 0 && recentScores[index] != 0; index--) {
            first--;
        }
        int column = 0;
        for (int index = first; index < 10; index++) {
            if (recentScores[index] != 0) {
                graphics.setColor(index != 9 ? 13400576 : 13374464);
                // Bars start at column 0 for entry first, so a short run is left-aligned. Each bar
                // is 3 px wide on a 7 px pitch. Height is value / 2272, so 50000 gives 22 px,
                // which matches the 22 px spacing of the 50k axis labels.
                graphics.drawLine(39 + (column * 7 + 1), 145 - recentScores[index] / 2272, 39 + (column * 7 + 1), 145);
                graphics.drawLine(39 + (column * 7 + 2), 145 - recentScores[index] / 2272, 39 + (column * 7 + 2), 145);
                graphics.setColor(index != 9 ? 16759895 : 16738135);
                graphics.drawLine(39 + (column * 7 + 3), 145 - recentScores[index] / 2272, 39 + (column * 7 + 3), 145);
            }
            column++;
        }
        if (recentScores[9] != 0) {
            // Adding arrowOffset / 2 makes the marker bob with the selector arrow bounce.
            drawMarker(graphics, 145 - recentScores[9] / 2272 + arrowOffset / 2, first);
        }
        for (int step = 0; step <= 6; step++) {
            if (step != 6) {
                font.drawAligned(graphics, 50 * step + "k", 0, 145 - step * 22 - 3, 35, 0, 7, 17);
            } else {
                font.drawAligned(graphics, "\u00a3", 0, 21, 35, 0, 7, 17);
            }
        }
        String title = STR_TAG[170];
        int width = nameFont.stringWidth(title);
        drawSelectorArrows(graphics, 1, 14, 2, 118);
        updateArrowBounce(5);
        nameFont.drawString(graphics, title, 132 - width >> 1, 2);
        String subtitle = STR_TAG[171];
        width = nameFont.stringWidth(subtitle);
        nameFont.drawString(graphics, subtitle, 132 - width >> 1, 13);
        String caption = STR_TAG[172] + " " + 10 + " " + STR_TAG[173];
        width = font.stringWidth(caption);
        font.drawString(graphics, caption, (74 - width >> 1) + 35, 149);
        if (gameState == 0) {
            drawNameLabels(graphics, 40, 35);
        } else if (blinkCounter++ < 5) {
            String prompt = STR_TAG[160];
            font.drawString(graphics, prompt, 132 - font.stringWidth(prompt) >> 1, 167);
        } else if (blinkCounter > 10) {
            blinkCounter = 0;
        }
        repaintNeeded = true;
    }

    /** Draws a small downward arrow above the newest bar of the chart. */
    private void drawMarker(Graphics graphics, int y, int first) {
        // Entries first..9 map to columns 0..9-first, so this is the newest bar's column. With
        // first 5 it is column 4. The arrow spans x+0..x+4 and its tip at x+2 sits over the bar's
        // middle pixel.
        int column = 9 - first;
        int top = y - 6;
        graphics.drawLine(39 + column * 7, top, 39 + column * 7 + 4, top);
        graphics.drawLine(39 + column * 7 + 1, top + 1, 39 + column * 7 + 3, top + 1);
        graphics.drawLine(39 + column * 7 + 2, top + 2, 39 + column * 7 + 2, top + 2);
    }

    private void shiftScores() {
        int[] shifted = new int[recentScores.length];
        System.arraycopy(recentScores, 1, shifted, 0, shifted.length - 1);
        // Values of 100 or more are stored divided by 100, so 12345 becomes 123 and 99 stays 99.
        if (lastProfileIndex >= 100) {
            shifted[shifted.length - 1] = lastProfileIndex / 100;
        } else {
            shifted[shifted.length - 1] = lastProfileIndex;
        }
        // Copying back keeps the same array object, so recentScores keeps pointing at the updated
        // data.
        System.arraycopy(shifted, 0, recentScores, 0, recentScores.length);
        syncSettings(true);
    }

    public final void drawTitleScreen(Graphics graphics) {
        clearScreen(graphics);
        drawTextLines(graphics, font.wrapText(STR_TAG[20], 132), 7, 2, font, false);
        drawNameLabels(graphics, 41, 42);
    }

    private void handleMenuAction() {
        if (lastKey == 18) {
            exitRequested = true;
            repaintNeeded = true;
            return;
        }
        if (lastKey == 19) {
            // A pending award takes precedence over every other back-key target.
            if (awardPending) {
                setScreen(20);
                return;
            }
            // gameState is set to 5 again after setScreen so that it still holds 5 on leaving.
            if (gameState == 5) {
                setScreen(9);
                gameState = 5;
                repaintNeeded = true;
                return;
            }
            setScreen(7);
            repaintNeeded = true;
        }
    }

    private void drawNameEntry(Graphics graphics) {
        if (firstFrame) {
            clearScreen(graphics);
            drawBackdrop(graphics);
            String line = STR_TAG[enterSet ? 46 : 43];
            font.drawString(graphics, line, 66 - (font.stringWidth(line) >> 1), 72);
            String secondLine = STR_TAG[enterSet ? 47 : 44];
            int lineWidth = font.stringWidth(secondLine);
            font.drawString(graphics, secondLine, 66 - (lineWidth >> 1), 82);
        }
        if (!enterSet) {
            int nameWidth = font.stringWidth(enteredValue);
            int nameX = 66 - (nameWidth >> 1);
            if (!firstFrame) {
                // redraw only the name line and the soft key area
                graphics.setClip(16, 94, 100, 12);
                clearScreen(graphics);
                drawBackdrop(graphics);
                graphics.setClip(0, 0, 132, 176);
                graphics.setClip(0, 166, 132, 10);
                clearScreen(graphics);
                drawBackdrop(graphics);
                drawNameLabels(graphics, bonusCount > 2 ? 34 : 40, 35);
                // Only the name line and the soft key strip are redrawn after the first frame.
                // Everything else drawn on the first frame stays on screen.
                graphics.setClip(0, 0, 132, 176);
            }
            graphics.setColor(255, 255, 255);
            if (enteredValue.length() > 0) {
                font.drawString(graphics, enteredValue, nameX, 94);
            }
            if (!introDone) {
                // The character still being cycled is drawn after the committed name and
                // underlined at y 103 to mark it as not yet committed.
                font.drawString(graphics, "" + selectedChar, nameX + nameWidth, 94);
                graphics.drawLine(nameX + nameWidth, 103, nameX + nameWidth + font.stringWidth("" + selectedChar), 103);
            }
        } else {
            int optionY = 112;
            graphics.setClip(6, 112, 120, 22);
            clearScreen(graphics);
            drawBackdrop(graphics);
            graphics.setClip(0, 0, 132, 176);
            for (int option = 0; option < 2; option++) {
                int optionWidth = font.stringWidth(STR_TAG[CONFIRM_OPTIONS[option]]);
                font.drawString(graphics, STR_TAG[CONFIRM_OPTIONS[option]], 66 - (optionWidth >> 1), optionY);
                if (selectedValue == option) {
                    drawSelectorArrows(graphics, 0, (132 - optionWidth >> 1) - 12, optionY, (132 + optionWidth >> 1) + 12);
                }
                optionY += 11;
            }
            updateArrowBounce(5);
        }
        if (firstFrame) {
            if (!enterSet) {
                String hint = "3-9 " + STR_TAG[45];
                int hintWidth = font.stringWidth(hint);
                graphics.drawLine(66 - (hintWidth >> 1), 149, 66 + (hintWidth >> 1), 149);
                font.drawString(graphics, hint, 66 - (font.stringWidth(hint) >> 1), 151);
                drawNameLabels(graphics, bonusCount > 2 ? 34 : 40, 35);
            } else {
                if (playerName.length() < 3) {
                    playerName = "XZY";
                }
                font.drawString(graphics, "''" + playerName + "''",
                        66 - (font.stringWidth("''" + playerName + "''") >> 1), 94);
                drawNameLabels(graphics, 34, 35);
            }
            firstFrame = false;
        }
        repaintNeeded = true;
    }

    /** Commits the cycled character once its key has not been pressed for a second. */
    private void updateCharTimeout() {
        // lastFrameTime is -1 when no key is pending. The selectedIndex guard stops that value
        // from triggering a commit. A full nine-character name is never extended.
        if (selectedIndex > -1 && System.currentTimeMillis() - lastFrameTime > 1000L && enteredValue.length() != 9) {
            comboCount2 = 0;
            charCount = 0;
            enteredValue = enteredValue + selectedChar;
            selectedChar = ' ';
            bonusCount++;
            selectedIndex = -1;
            // Nine committed characters fill the name, so no further cycling is shown.
            if (bonusCount > 8) {
                introDone = true;
            }
            lastFrameTime = -1L;
            repaintNeeded = true;
        }
    }

    private void handleNameKey() {
        repaintNeeded = true;
        if (!enterSet) {
            if (lastKey == 12) {
                if (enteredValue.length() > 0) {
                    introDone = false;
                    // While a character is still cycling, delete only discards that pending
                    // character. Otherwise it removes the last committed one.
                    if (selectedIndex == -1) {
                        enteredValue = enteredValue.substring(0, enteredValue.length() - 1);
                        bonusCount--;
                    }
                    selectedIndex = -1;
                    selectedChar = ' ';
                    comboCount2 = 0;
                    return;
                }
            } else {
                if (lastKey != 18) {
                    if (lastKey == 19) {
                        setWaitTimer(3);
                        enteredValue = playerName;
                        comboCount2 = 0;
                        charCount = 0;
                        selectedChar = ' ';
                        bonusCount = 0;
                        selectedIndex = -1;
                        introDone = false;
                        // If a name was already accepted, going back returns to its confirmation
                        // instead of leaving the screen.
                        if (finishFlag) {
                            enterSet = true;
                            firstFrame = true;
                            return;
                        }
                        setScreen(7);
                        return;
                    }
                    pressDigitKey(lastKey);
                    return;
                }
                // A name needs at least three committed characters before it can be accepted. A
                // pending character is appended first.
                if (enteredValue.length() > 2) {
                    if (selectedIndex != -1) {
                        comboCount2 = 0;
                        charCount = 0;
                        enteredValue = enteredValue + selectedChar;
                    }
                    selectedChar = ' ';
                    finishFlag = true;
                    syncRecords(true);
                    if (hardMode) {
                        resetHighScores();
                        return;
                    }
                    releaseFonts();
                    setScreen(16);
                    return;
                }
            }
        } else {
            if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
                // Option 0 keeps the stored name. The other option restarts entry with an empty
                // name.
                if (selectedValue == 0) {
                    finishFlag = true;
                    enteredValue = playerName;
                    syncRecords(true);
                    if (hardMode) {
                        resetHighScores();
                        return;
                    }
                    releaseFonts();
                    setScreen(16);
                    return;
                }
                setWaitTimer(3);
                enteredValue = "";
                enterSet = false;
                introDone = false;
                firstFrame = true;
                return;
            }
            if (lastKey == 19) {
                setScreen(7);
                return;
            }
            if (lastKey == 13 || lastKey == 14 || lastKey == 3 || lastKey == 9) {
                if (selectedValue == 0) {
                    selectedValue = 1;
                    return;
                }
                selectedValue = 0;
            }
        }
    }

    /** Handles a digit key during name entry, cycling through that key's characters. */
    public final void pressDigitKey(int key) {
        if (introDone) {
            return;
        }
        // Pressing a different digit key commits the pending character first. Repeated presses of
        // the same key keep cycling.
        if (selectedIndex != key && selectedIndex > -1 && key >= 1 && key <= 10) {
            charCount = 0;
            enteredValue = enteredValue + selectedChar;
            bonusCount++;
            comboCount2 = 0;
            lastFrameTime = -1L;
        }
        // The length check comes after the commit so that a ninth committed character ends entry
        // at once.
        if (enteredValue.length() >= 9) {
            selectedIndex = -1;
            introDone = true;
            return;
        }
        if (key >= 1 && key <= 10) {
            selectedIndex = key;
            lastFrameTime = System.currentTimeMillis();
            // charCount is set from the row only on the first press of a key, because the commit
            // above resets it when the key changes. CHAR_OPTIONS is indexed key - 1, so keys 1..10
            // map to rows 0..9.
            if (charCount == 0) {
                charCount = CHAR_OPTIONS[key - 1].length;
                frameCounter2 = 0;
            }
            // If comboCount2 falls outside this row, the first character of the row is used.
            try {
                selectedChar = CHAR_OPTIONS[key - 1][comboCount2];
            } catch (Exception e) {
                selectedChar = CHAR_OPTIONS[key - 1][0];
            }
            comboCount2++;
            // Wraps the cycle. Pressing a three-character row four times gives characters 0, 1, 2,
            // 0.
            if (comboCount2 >= charCount) {
                comboCount2 = 0;
            }
        }
    }

    /**
     * Clears these references so the sheets can be reclaimed. loadFonts2 reloads them when
     * activeScreen is null.
     */
    private void releaseFonts() {
        logoImage = null;
        boardSprite = null;
        activeScreen = null;
        queuedScreen = null;
        abFont = null;
    }

    private void resetHighScores() {
        if (isNewHighScore) {
            screenState = 1;
        } else {
            screenState = 2;
            // The reset runs only on the first visit. isNewHighScore then sends later calls
            // straight to state 1.
            for (int index = 0; index < 40; index++) {
                particleX[index] = -1;
                particleY[index] = -1;
                frameTable[index] = -1;
            }
            isNewHighScore = true;
            displayLines = null;
        }
        setScreen(8);
    }

    private void drawIntroScreen(Graphics graphics) {
        clearScreen(graphics);
        font.drawAligned(graphics, STR_TAG[49], 0, 142, 132, 0, 7, 3);
        drawNameLabels(graphics, 40, 40);
        // A negative introTimer delays loading by that many frames while the text is already
        // shown.
        if (introTimer++ < 0) {
            repaintNeeded = true;
            return;
        }
        // Loading is spread over frames: fonts at frame 2, the tick image and the choice of next
        // screen at frame 4. The loading text is drawn before each stall.
        frameCounter2++;
        if (frameCounter2 < 2) {
            repaintNeeded = true;
            return;
        }
        if (frameCounter2 == 2) {
            loadFonts2();
        } else if (frameCounter2 == 4) {
            try {
                scoreTickImage = Image.createImage("/tick.png");
            } catch (Exception e) {}
            if (hardMode) {
                if (hasAnswers) {
                    int filled = 0;
                    for (int index = 0; index < 20; index++) {
                        if (boardState[index] != 0) {
                            filled++;
                        }
                    }
                    // Recording filledCount makes state 8 trigger only once per completely filled
                    // board.
                    if (filled == 20 && filledCount != 20) {
                        filledCount = filled;
                        lastFrameTime = System.currentTimeMillis();
                        screenState = 8;
                    } else {
                        screenState = 1;
                    }
                } else {
                    screenState = 1;
                }
                setScreen(8);
                countFullRows();
            } else {
                setScreen(7);
            }
        }
        inGame = false;
        resourcesReady = true;
        blinkToggle = true;
        repaintNeeded = true;
    }

    private void loadFonts2() {
        // releaseFonts clears activeScreen, so the next call reloads every pack in this group.
        if (activeScreen == null) {
            loadResources("/sf");
            activeScreen = createFont(0, 0, "\u00a30123456789,P.");
            queuedScreen = createFont(1, 0, "\u00a30123456789,P.");
            unloadResources();
            loadResources("/igms");
            nameFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
            unloadResources();
            loadResources("/igp");
            cardFont = createFont(0, 0, null);
            boardSprite = createFont(1, 0, null);
            unloadResources();
        }
        if (backdropSheet == null) {
            loadBoardSprites();
        }
    }

    private void loadButtonFont() {
        if (abFont == null) {
            // Runs before "/ab" is opened, because loadFonts2 opens and closes packs of its own.
            loadFonts2();
            loadResources("/ab");
            abFont = createFont(0, 0, null);
            unloadResources();
        }
    }
}
