import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public static boolean globalFlag = false;
    public static boolean repaintNeeded = true;
    public static boolean secondaryFlag = false;
    public static int lastKey = -1;
    public static final int[] bonusTable;
    public static final int[] valueTable;
    private int frameSpeed = 1;
    private static int tickCount;
    private int animTicks = 0;
    public static int blinkCounter;
    public boolean active = false;
    private int blinkTicks = 0;
    private static int loadStep;
    private static int storedIndex;
    private static int storedCount;
    private static int storedValue;
    private int stepIndex = 0;
    private int stepCount = 0;
    private static int stageValue;
    private static int screenAnimSeq;
    private static final int[] cursorFrames;
    public boolean blinkToggle = true;
    public int scoreC = 0;
    public static int[] recentScores;
    public static String playerName;
    public static final char[][] charTable;
    private RecordStore recordStore = null;
    private int pendingScore = 0;
    private boolean awardPending = false;
    private boolean finishFlag = false;
    private int[] strBlock2 = new int[20];
    private int highScoreA = 0;
    private int lowScoreA = 0;
    private int highScoreB = 0;
    private int lowScoreB = 0;
    private String savedName = "XXX";
    private static int nameLength;
    public static long curUndos;
    public static int curUndos2;
    public SpriteSheet cardFont = null;
    public static final int[][] blockShapes;
    public static final int[] levelTargets;
    private static int screenState;
    public String[] messageLines = new String[1];
    public static final int[] particleX;
    public static final int[] particleY;
    public static final int[] frameTable;
    public int particleCount = 0;
    public int hoverIndex = 0;
    public int columnIndex = 0;
    public static int cursorRow;
    public static int curCol;
    public static int curLevel;
    public SpriteSheet choiceSprite = null;
    public SpriteSheet answerFont = null;
    public boolean roundActive = false;
    public boolean hardMode = false;
    public boolean isNewRecord = false;
    public int loadC = 0;
    public int bufferX = 0;
    public int fullBlocks = 0;
    public int roundProgress = 0;
    public String[][] questionLines;
    public String[][] answerLabels;
    public int[] leftPositions;
    public int[] rightPositions;
    public int[] correctAnswers;
    public int difficulty = 1;
    public int[] bottomPositions;
    public boolean answering = true;
    public boolean isTutorialDone = false;
    public Image clusterImage = null;
    public boolean isLoaded = false;
    public int roundTicks = 0;
    public int roundTimer = 0;
    public boolean alertShown = false;
    private static int[] scratchTable;
    private static int roundStep;
    public String episodeTitle = null;
    public String resultText = null;
    public static String[] strings;
    public static String[] creditNames;
    public int comboCount = 0;
    public int comboTimer = 0;
    public static byte[] dataBlock;
    public static int dataPosA;
    public static int dataPosB;
    public static int dataPosC;
    public static int[] crcTable;
    public static int dataPosD;
    public int lastAction = -1;
    public static long lastFrameTime;
    public static boolean inGame;
    private static boolean inHighScores;
    public static int menuIndex;
    public static String[] wrappedLines;
    public static String lastError;
    public static int frameCounter;
    public int waitTicks = 0;
    public static int menuSelection;
    public static SpriteSheet font;
    private boolean hasShownIntro = false;
    private SpriteSheet backgroundSprite = null;
    private Image logoImage = null;
    private SpriteSheet abFont = null;
    private static SpriteSheet alertScreen; // AlertMsg

    /**
     * Saves or loads the progress record in store "DOND". Only the first enumerated record is
     * used. A write replaces it, or adds one to an empty store. A read of an empty store leaves
     * every field unchanged.
     */
    private void syncRecords(boolean write) {
        try {
            recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration edigits = recordStore.enumerateRecords(null, null, false);
            if (write) {
                // writeLong keeps only an int, so the long curUndos is stored as decimal text
                // after the name slot, and its digit count goes into the third short.
                String oldEComp = new StringBuffer().append("").append(curUndos).toString(); 
                int eLen = oldEComp.length();
                savedName = playerName;
                nameLength = savedName.length();
                // 2 flags, 20 level scores, 4 score bounds, 3 shorts and a 9-byte name slot
                byte[] buf = new byte[209 + eLen];
                int pos = 0;
                buf[pos++] = (byte) (finishFlag ? 1 : 0);
                buf[pos++] = (byte) (hasShownIntro ? 1 : 0);
                for (int i = 0; i < 20; i++) {
                    pos = writeLong(buf, pos, strBlock2[i] );
                }
                pos = writeLong(buf, pos, highScoreA);
                pos = writeLong(buf, pos, lowScoreA);
                pos = writeLong(buf, pos, highScoreB);
                pos = writeLong(buf, pos, lowScoreB);
                pos = writeShort(buf, pos, curUndos2);
                pos = writeShort(buf, pos, nameLength);
                pos = writeShort(buf, pos, eLen);
                pos = writeString(buf, pos, savedName);
                // The name slot is 9 bytes wide, and the reader always skips 9 after the name.
                // Shorter names are therefore followed by zero bytes from the new array.
                int padding = 9 - nameLength;
                if(padding != 0) {
                    pos=  pos + padding;
                }
                writeString(buf, pos, new StringBuffer().append("").append(curUndos).toString());
                if(edigits.hasNextElement()) {
                    int recordIndex = edigits.nextRecordId();
                    recordStore.setRecord(recordIndex, buf, 0, buf.length);
                }else {
                    recordStore.addRecord(buf, 0, buf.length);
                }

            }else {
                if (edigits.hasNextElement()) {
                    int pos = 0;
                    int enumeratedId = edigits.nextRecordId();
                    byte[] buf = recordStore.getRecord(enumeratedId);
                    // The field order must match the write branch byte for byte: two flags, 20
                    // level scores, four bounds, three shorts, the 9-byte name slot, then the
                    // digits.
                    finishFlag = buf[pos++] != 0;
                    hasShownIntro = buf[pos++] != 0;
                    for (int i = 0; i < 20; i++) {
                        strBlock2[i] = readLong(buf, pos);
                        pos += 8;
                    }
                    highScoreA = readLong(buf, pos);
                    pos += 8;
                    lowScoreA = readLong(buf, pos);
                    pos += 8;
                    highScoreB = readLong(buf, pos);
                    pos += 8;
                    lowScoreB = readLong(buf, pos);
                    pos += 8;
                    curUndos2 = readShort(buf, pos);
                    pos += 2;
                    nameLength = readShort(buf, pos);
                    pos += 2;
                    int eLen = readShort(buf, pos);
                    pos += 2;
                    playerName = savedName = readString(buf, pos, nameLength);
                    pos += 9;
                    String oldEComp = readString(buf, pos, eLen);
                    // A malformed digit string throws here. Fields read above keep their new
                    // values, and the exception is swallowed below.
                    curUndos = Long.parseLong(oldEComp);
                }
            }
            edigits.destroy();
        }catch (Exception ignore) {

        }
        // Closing sits in its own try, so the store is closed even when the read or write above
        // threw.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }catch (Exception ignore) {

        }
    }

    /**
     * Levels form a 4-by-5 grid: cell row * 5 + col holds level cell + 1, and a zero in strBlock2
     * marks an unscored level. The search starts after (row, col), wraps within the row and takes
     * the first unscored cell. From row 1, col 2 it checks cells 8, 9, 5, 6, 7, so recursion goes
     * at most five deep.
     */
    private void findNextCell(int row, int col) {
        int nextCol;
        // Both sides share row * 5, so this is true only when col is 4, the last column.
        if (col + (row * 5) + 1 > (row * 5) + 4) {
            nextCol = 0;
        } else {
            nextCol = col + 1;
        }
        int cell = nextCol + (row * 5);
        System.out.println("NO  :  " + cell);
        if (strBlock2[cell] == 0) {
            curLevel = (row * 5) + nextCol + 1;
            curCol = nextCol;
            cursorRow = row;
            return;
        }
        // When the search starts at the cursor, coming back to it means all five cells of the row
        // are scored, since an unscored cell would have been taken above. The cursor then moves to
        // the next row's first cell, or stays on level 20 in the last row.
        if (cursorRow == row && curCol == nextCol) {
            if (row == 3) {
                curLevel = 20;
                curCol = 4;
                cursorRow = 3;
                return;
            }
            curLevel = ((row + 1) * 5) + 1;
            curCol = 0;
            cursorRow = row + 1;
            return;

        }
        findNextCell(row, nextCol);
    }

    public final void recordScore() {
        if (hardMode) {
            // In hard mode the level keeps pendingScore / 100 only when it reaches that level's
            // target; 1234 stores 12. The cursor then moves on unless loadC is 20.
            if (pendingScore / 100 >= levelTargets[curLevel - 1]) {
                strBlock2[curLevel - 1] = (pendingScore / 100);
                System.out.println("" + strBlock2[curLevel - 1]);
            }
            if (strBlock2[curLevel - 1] != 0 && loadC != 20) findNextCell(cursorRow, curCol);
        }

        // Scores of 100 or more add whole hundreds to curUndos, and their remainder is not kept.
        // Smaller scores collect in curUndos2, which carries one into curUndos at 100. For
        // example, 60 and then 70 leave curUndos2 at 30 and add 1.
        if (pendingScore >= 100) {
            curUndos = curUndos + (pendingScore / 100);
        } else {
            curUndos2 = curUndos2 + pendingScore;
            if (curUndos2 >= 100) {
                curUndos2 = curUndos2 - 100;
                curUndos = curUndos + 1;
            }
        }

        // A zero bound counts as unset, so the first score seeds both high and low. After that a
        // score only widens the range.
        if (awardPending){
            if (lowScoreB == 0 && lowScoreB == 0 ){
                highScoreB = pendingScore;
                lowScoreB = pendingScore;
            } else if( pendingScore > highScoreB) {
                highScoreB = pendingScore;
            } else if(pendingScore < lowScoreB) {
                lowScoreB = pendingScore;
            }
        } else {
            if (highScoreA == 0 && highScoreA == 0 ){
                highScoreA = pendingScore;
                lowScoreA = pendingScore;
            } else if( pendingScore > highScoreA) {
                highScoreA = pendingScore;
            } else if(pendingScore < lowScoreA) {
                lowScoreA = pendingScore;
            }
        }

        syncRecords(true);
    }

    /**
     * Writes an int as 8 little-endian bytes. Java masks int shift counts to five bits, so >>> 32
     * acts as >>> 0 and bytes 4 to 7 repeat bytes 0 to 3. For example, 0x01020304 is stored as 04
     * 03 02 01 04 03 02 01, and readers must still advance by 8.
     */
    public static final int writeLong(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 0xFF);
        buf[offset++] = (byte) ((value >>> 8) & 0xFF);
        buf[offset++] = (byte) ((value >>> 16) & 0xFF);
        buf[offset++] = (byte) ((value >>> 24) & 0xFF);
        buf[offset++] = (byte) ((value >>> 32) & 0xFF);
        buf[offset++] = (byte) ((value >>> 40) & 0xFF);
        buf[offset++] = (byte) ((value >>> 48) & 0xFF);
        buf[offset++] = (byte) ((value >>> 56) & 0xFF);
        return offset;
    }

    /**
     * Keeps only the low 16 bits, low byte first. readShort returns 0 to 65535, so 70000 comes
     * back as 4464 and -1 as 65535.
     */
    public static final int writeShort(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 0xFF);
        buf[offset++] = (byte) ((value >>> 8) & 0xFF);
        return offset;
    }

    // int shifts wrap modulo 32, so the upper four bytes mirror the lower four
    public static final int readLong(byte[] buf, int offset) {
        // Reads 8 little-endian bytes. With the mirrored upper half, the result equals the int
        // that writeLong was given.
        return (buf[offset++] & 0xFF)
                | ((buf[offset++] & 0xFF) << 8)
                | ((buf[offset++] & 0xFF) << 16)
                | ((buf[offset++] & 0xFF) << 24)
                | ((buf[offset++] & 0xFF) << 32)
                | ((buf[offset++] & 0xFF) << 40)
                | ((buf[offset++] & 0xFF) << 48)
                | ((buf[offset] & 0xFF) << 56);
    }

    public static final int readShort(byte[] buf, int offset) {
        return (buf[offset++] & 0xFF)
                | ((buf[offset] & 0xFF) << 8);
    }

    public static final int writeString(byte[] buf, int offset, String value) {
        // One byte is copied per char, so the stored length matches value.length() only when every
        // char encodes to a single byte.
        byte[] tmp = value.getBytes();
        for (int i = 0; i < value.length(); i++) {
            buf[offset++] = tmp[i];
        }
        return offset;
    }

    public static final String readString(byte[] buf, int offset, int len) {
        // Decodes with the platform default encoding, which is the same encoding writeString gets
        // from getBytes().
        return new String(buf, offset, len);
    }

    /**
     * Store "AMT" holds one record of ten recent scores, 8 bytes each. If opening fails,
     * recordStore stays null, the read or write throws inside its own catch, and nothing changes.
     */
    private void syncSettings(boolean write) {
        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception ignored) {}
        if(write) {
            writeSettings();
        } else {
            readSettings();
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ignored){}
    }

    private void writeSettings() {
        try{
            byte[] buf = new byte[10 * 8];
            int offset = 0;
            for (int i = 0; i < 10; i++){
                offset = writeLong(buf, offset, recentScores[i]);
            }
            // A new store's first record gets id 1, which is why later writes and reads address id
            // 1 directly.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(buf, 0, buf.length);
            } else {
                recordStore.setRecord(1, buf, 0, buf.length);
            }

        } catch (Exception ignored) {

        }
    }

    private void readSettings() {
        try{
            // An empty store leaves recentScores as it is.
            if (recordStore.getNumRecords() == 0) return;
            byte[] buf = recordStore.getRecord(1);
            int offset = 0;
            for (int i = 0; i < 10; i++){
                recentScores[i] = readLong(buf, offset);
                offset += 8;
            }
        } catch (Exception ignored) {
        }
    }

    // Splash Start
    private void paintSplash(Graphics graphics) {
        clearScreen(graphics);
        // This block runs once, because backgroundSprite is set at its end and later paints only
        // draw.
        if (backgroundSprite == null) {
            // CRC-32 lookup table
            int crcVal;
            for (int i = 0; i < 256; i++) {
                crcVal = i;
                for (int j = 8; j > 0; j--) {
                    if ((crcVal & 1) == 1) {
                        // This is the reflected polynomial; entry 1 comes out as 0x77073096.
                        crcVal = (crcVal >>> 1) ^ 0xEDB88320;
                    } else {
                        crcVal >>>= 1;
                    }
                }
                crcTable[i] = crcVal;
            }

            // Each resource pack is unloaded before the next is loaded, so dataBlock must be taken
            // from "/p" before "/gl" is opened.
            loadResources("/p");
            dataBlock = getResource(0);
            unloadResources();
            loadResources("/gl");
            backgroundSprite = loadSprite(0, 0, null);
            unloadResources();
        }
        backgroundSprite.drawFrame(graphics, 0, 132 >> 1, 176 >> 1, 0, 0, 0);
    }

    private void paintLogo(Graphics graphics) {
        clearScreen(graphics);
        if (logoImage != null) {
            graphics.drawImage(logoImage, 132 >> 1, 176 >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    // Splash

    // Intro Screen
    private void paintIntro(Graphics graphics) {
        clearScreen(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(strings[51], 132);
            lastFrameTime = System.currentTimeMillis();
        }
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
    }
    // Intro Screen End

    private void drawTextLines(Graphics graphics, String[] lines, int fontHeight, int yOffset, SpriteSheet font, boolean leftAligned) {
        // Centres the block on y 88. With fontHeight 7 and yOffset 2, three lines start at 88 - 9
        // - 3 = 76 and four lines at 88 - 18 = 70.
        int startY = 0;
        if (lines.length % 2 == 1) {
            startY = 176 >> 1;
            startY -= ((lines.length - 1) * (fontHeight + yOffset) >> 1);
            startY -= fontHeight >> 1;
        } else {
            startY = 176 >> 1;
            startY -= (lines.length * (fontHeight + yOffset) >> 1);
        }

        if (menuIndex == 13) {
            startY += 10;
        }
        for (int i = 0; i < lines.length; i++) {

            if (comboCount >= 5 && i == 1 && menuIndex == 13) {
                // At five or more combos the second line becomes card frame 7 - comboCount, so 5
                // shows frame 2 and 7 shows frame 0.
                cardFont.drawFrame(graphics, 7 - comboCount, 132 >> 1, startY, 0, 0, 0);
                if (comboCount == 5) {
                    startY += 2;
                }
            } else if (menuIndex == 8 && screenState == 6 && alertShown && i == 0) {
                // The first line is replaced by an alert frame that switches when blinkCounter
                // reaches 5.
                if (blinkCounter < 5)
                    alertScreen.drawFrame(graphics, 0, 132 >> 1, startY - 2, 0, 0 ,0);
                else
                    alertScreen.drawFrame(graphics, 1, 132 >> 1, startY - 2, 0, 0 , 0);
            } else {
                // Anchor 20 is TOP | LEFT with a 4-pixel margin, and 17 is TOP | HCENTER.
                font.drawText(graphics, lines[i],
                        (leftAligned ? 4 : 0), startY, 132, 176,
                        fontHeight,
                        leftAligned ? 20 : 17);
            }

            // Line spacing is 7 + yOffset whatever fontHeight is passed.
            startY += 7 + yOffset;
            if (comboCount == 5 && i == 2 && menuIndex == 13) {
                startY += 2;
            }
        }
    }
    // Instructions
    private void paintInstructions(Graphics graphics) {
        clearScreen(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(strings[50], 132);
            lastFrameTime = System.currentTimeMillis();
        }
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
    }
    // Title Screen
    private void paintTitle(Graphics graphics) {
        clearScreen(graphics);
        font.drawText(graphics, strings[22], 0, 0, 132, 176, 7, 3);
        drawNameLabels(graphics, 41, 42);
    }
    // Splash Screen
    private void paintSplashAnimation(Graphics graphics) {
        // Anchor 32 | 1 is BOTTOM | HCENTER, so the logo rests on the bottom edge.
        graphics.drawImage(logoImage, 132 >> 1, 176, 32 | 1);
        // The text shows for 5 paints and stays hidden for the next 6, since the counter resets
        // only after passing 10.
        if (frameCounter++ < 5) {
            if (lastError == null) {
                lastError = strings[48];
            }
            font.drawString(graphics, lastError, (132 >> 1) - (font.stringWidth(lastError) >> 1), 180 - 14);
        } else if (frameCounter > 10) {
            frameCounter = 0;
        }
        drawNameLabels(graphics, 40, 40);
        updateBlink();
        repaintNeeded = true;
    }

    private void updateBlink() {
        // On menus 6, 7 and 13, calls alternate: one plays track 3 and clears inGame, and the next
        // only sets blinkToggle back.
        if ((menuIndex == 7 || menuIndex == 6 || menuIndex == 13) && lastAction != 3 && inHighScores) {
            if (blinkToggle) {
                inGame = false;
                blinkToggle = false;
                playTrack(3);
            } else {
                blinkToggle = true;
            }
        }
    }

    private void paintScreen(Graphics graphics) {
        switch (screenState) {
            case 1:
                drawEpisodeMap(graphics);
                return;
            case 2:
                paintStatus(graphics);
                return;
            case 3:
                paintRoundInfo(graphics);
                return;
            case 4:
                paintLoading(graphics);
                return;
            case 5:
                drawQuestion(graphics);
                return;
            case 6:
                drawResult(graphics);
                return;
            case 7:
                drawEarnMessage(graphics);
                return;
            case 8:
                drawSplash(graphics);
            default:
                return;
        }
    }

    private void updateScreen() {
        // States 4 and 8 take no input; state 4 advances itself from paintLoading.
        switch (screenState) {
            case 1:
                handleKeyPress();
                return;
            case 2:
                updateNavigation();
                return;
            case 3:
                updateIntro();
                return;
            case 5:
                handleQuestionInput();
                return;
            case 6:
                handleResultInput();
                return;
            case 7:
                startEpisode();
            default:
                return;
        }
    }

    private void paintStatus(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(messageLines[0], 132);
        }
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
        drawNameLabels(graphics, 36, 35);
    }

    private void updateNavigation() {
        if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
            screenState = 1;
            repaintNeeded = true;
            // paintStatus reads messageLines[0] when wrappedLines is null, so a new array is
            // needed before state 2 is drawn with wrappedLines cleared.
            messageLines = null;
            scoreC = 0;
            return;
        }
        if (lastKey == 19) {
            setScreen(7);
            repaintNeeded = true;
            messageLines = null;
            scoreC = 0;
            return;
        }
        if (lastKey == 9 || lastKey == 14) {
            // Down scrolling is allowed while scoreC + 16 is below the line count, so a 20-line
            // text scrolls to 4 at most.
            if (scoreC + 16 < wrappedLines.length) {
                scoreC++;
            }
            repaintNeeded = true;
            return;
        }
        if (lastKey == 3 || lastKey == 13) {
            if (scoreC > 0) {
                scoreC--;
            }
            repaintNeeded = true;
        }
    }

    private void paintRoundInfo(Graphics graphics) {
        // This local hides the fullBlocks field, which stays untouched here. A five-block level
        // shows 4 and 5 in the text.
        int fullBlocks = 0;
        if (wrappedLines == null) {
            fullBlocks = blockShapes[curLevel - 1].length;
            wrappedLines = font.wrapText(
                    new StringBuffer().append(strings[196]).append(" " + (fullBlocks - 1) + " ").append(strings[197]).append(" " + fullBlocks + " ").append(strings[198]).toString(),
                    132);
        }
        clearScreen(graphics);
        drawBackdrop(graphics);
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
        drawNameLabels(graphics, 36, 35);
    }

    private void updateIntro() {
        if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
            // Clearing wrappedLines makes the next text screen wrap its own message instead of
            // reusing this one.
            wrappedLines = null;
            screenState = 4;
            repaintNeeded = true;
            return;
        }

        if (lastKey == 19) {
            screenState = 1;
            repaintNeeded = true;
        }
    }

    private void paintLoading(Graphics graphics) {
        clearScreen(graphics);
        font.drawText(graphics, "LOADING...", 0, 160 - 18, 132, 0, 7, 3);
        repaintNeeded = true;

        // Loading runs one step per paint in frameCounter order. Counts 0, 1 and above 8 only draw
        // the screen.
        switch (frameCounter++) {
            case 2:
                wrappedLines = null;
                screenAnimSeq = 40;
                releaseFonts();
                creditNames = readStringTable("/minigame0.str");
                break;
            case 3:
                screenAnimSeq = 50;
                loadResources("/mf");
                answerFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/\u00a3_*#-\"");
                unloadResources();
                // The title is entry 1200 and one text per level follows it, so level 1 reads 1201
                // and level 20 reads 1220.
                episodeTitle = creditNames[1200];
                resultText = creditNames[1201 + (curLevel - 1)];
                break;
            case 4:
                screenAnimSeq = 60;
                answering = true;
                isTutorialDone = false;
                int blockIndex = curLevel - 1;
                int blockNumber = blockShapes[blockIndex].length;
                bottomPositions = new int[blockNumber];

                fullBlocks = blockNumber; // Number of blocks
                bufferX = 0;
                roundProgress = 0;
                roundStep = 0;

                difficulty = 1;

                questionLines = new String[fullBlocks][]; // question lines
                answerLabels = new String[fullBlocks][4]; // answer lines

                int pXCount = 0, pNumbCount = 0, pQCount = 0;
                int[] pickedCC = pickDistinct(blockNumber, 80, particleX, particleCount);
                int[] pickedFX = pickDistinct(blockNumber, 64, particleY, hoverIndex);
                int[] pickedQC = pickDistinct(blockNumber, 56, frameTable, columnIndex);
                // Shape values other than 1, 2 or 3 leave that bottomPositions entry at 0.
                for (int i = 0; i < blockNumber; i++) {
                    if (blockShapes[blockIndex][i] == 1) {
                        // Type 1 picks map to offsets 0 to 9 of a block, so pick 23 becomes 2 *
                        // 150 + 3 = 303.
                        bottomPositions[i] = pickedCC[pXCount] / 10 * 150 + pickedCC[pXCount] % 10;
                        System.out.println("" + pickedCC[pXCount]);
                        // The history keeps the last 40 picks: it fills up to 40, then drops the
                        // oldest by shifting left and stores the newest at index 39.
                        if (particleCount < 40) {
                            particleX[particleCount] = pickedCC[pXCount];
                            particleCount++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                particleX[j] = particleX[j + 1];
                            }

                            particleX[39] = pickedCC[pXCount];
                        }
                        pXCount++;
                    }
                    else if(blockShapes[blockIndex][i] == 2) {
                        // Type 2 picks map to offsets 10 to 17, so pick 13 becomes 150 + 5 + 10 =
                        // 165.
                        bottomPositions[i] = pickedFX[pNumbCount] / 8 * 150 + pickedFX[pNumbCount] % 8 + 10;
                        System.out.println("" + pickedFX[pNumbCount]);
                        if (hoverIndex < 40) {
                            particleY[hoverIndex] = pickedFX[pNumbCount];
                            hoverIndex++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                particleY[j] = particleY[j + 1];
                            }

                            particleY[39] = pickedFX[pNumbCount];
                        }
                        pNumbCount++;
                    }
                    else if(blockShapes[blockIndex][i] == 3) {
                        // Type 3 picks map to offsets 18 to 24, so pick 9 becomes 150 + 2 + 18 =
                        // 170.
                        bottomPositions[i] = pickedQC[pQCount] / 7 * 150 + pickedQC[pQCount] % 7 + 10 + 8;
                        if (columnIndex < 40) {
                            frameTable[columnIndex] = pickedQC[pQCount];
                            columnIndex++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                frameTable[j] = frameTable[j + 1];
                            }

                            frameTable[39] = pickedQC[pQCount];
                        }
                        pQCount++;
                    } 
                }

                leftPositions = new int[blockNumber];
                rightPositions = new int[blockNumber];
                correctAnswers = new int[blockNumber];
                for (int i = 0; i < blockNumber; i++) {
                    leftPositions[i] = 0 + bottomPositions[i];
                    int rawX = bottomPositions[i] % 150;
                    // Each 150-entry block of creditNames holds 25 question texts at offsets 0 to
                    // 24, then five entries per question from offset 25: four answer labels and
                    // the correct answer index. For bottom 165, rawX is 15 and this gives 25 + 165
                    // - 15 + 75 = 250, so the labels are 250 to 253 and the answer index is 254.
                    rightPositions[i] = 25 + bottomPositions[i] - rawX + rawX * 5;
                    correctAnswers[i] = Integer.parseInt(creditNames[rightPositions[i] + 4].trim());
                    System.out.println(bottomPositions[i] + "   " + leftPositions[i] + "   " + rightPositions[i] + "   " + correctAnswers[i]);

                    questionLines[i] = answerFont.wrapText(creditNames[leftPositions[i]], 126); // Question Line
                    answerLabels[i][0] = creditNames[rightPositions[i]];
                    answerLabels[i][1] = creditNames[rightPositions[i] + 1];
                    answerLabels[i][2] = creditNames[rightPositions[i] + 2];
                    answerLabels[i][3] = creditNames[rightPositions[i] + 3];
                }

                break;
            case 5:
                screenAnimSeq = 70;
                // The string table is dropped only after case 4 has copied every question, label,
                // title and answer out of it, so this step must stay after case 4.
                creditNames = null;
                loadResources("/qu");
                choiceSprite = loadSprite(0, 0, null);
                unloadResources();
                break;
            case 6:
                screenAnimSeq = 80;
                wrappedLines = null;
                break;
            case 7:
                screenAnimSeq = 100;
                if (curLevel <= 15) {
                    clusterImage = loadImage("/Cluster.png");
                } else {
                    loadResources("/ab");
                    abFont = loadSprite(0, 0, null);
                    unloadResources();
                }
                break;
            case 8:
                screenAnimSeq = 100;
                // Leaving state 4 stops paintScreen from calling this again. The fall into default
                // does nothing.
                screenState = 5;
                roundActive = true;
                isNewRecord = true;
                isLoaded = true;
                roundTicks = 0;
            default:
                break;
        }
        drawProgressBar(graphics);
        drawNameLabels(graphics, 40, 40);
    }
}
