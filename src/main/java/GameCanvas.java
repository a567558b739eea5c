import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Set while the canvas is hidden; renderScreen draws nothing while it is true.
     */
    public static boolean isPaused = false;
    public boolean isHidden = true;
    public boolean ready = false;
    /**
     * paint draws only when this is true and clears it first.
     */
    public static boolean isViewportDirty = true;
    public static boolean exitRequested = false;
    /**
     * -1 means no key is pending; paint resets it after every frame.
     */
    public static int lastKey = -1;
    /**
     * Frame lists and their per-frame durations are paired by index. Each ...Frames array keeps
     * the same length as its ...FrameTimes array: 3, 1, 11 and 5 entries.
     */
    public static final int[] openingFrames = {0, 10, 11};
    public static final int[] openingFrameTimes = {1, 1, 10};
    public static final int[] outroFrames = {11, 10, 0};
    public static final int[] outroFrameTimes = {2, 2, 2};
    public static final int[] idleFrames = {0};
    public static final int[] idleFrameTimes = {4};
    public static final int[] celebrateFrames = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] celebrateFrameTimes = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    public static final int[] countdownFrames;
    public static final int[] countdownFrameTimes;
    public static int baseOffset;
    public static int currentOffset;
    public static int panelHeight;
    private static int scrollPosition;
    private int scrollStep = 0;
    private static boolean firstRun;
    public static final String[] contestantNames;
    public boolean showHints = true;
    public int hintIndex = 0;
    public int hintTimer = 0;
    public int hintScroll = 0;
    public boolean screenChanged = true;
    public boolean soundEnabled = true;
    private int soundVolume = 1;
    public static final int[] backgroundPalette;
    public static final int[] glowPalette;
    public static int paletteIndex;
    public boolean flashActive = false;
    public boolean flashOn = false;
    public boolean shaking = false;
    public static boolean vibrationEnabled;
    public static int shakeTimer;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeTarget;
    private static int screenFrame;
    private int blinkCounter = 0;
    public boolean highlightOn = false;
    public static int highlightTimer;
    public int lineSpacing = 12;
    public static final int[] caseColors;
    public int labelY = -65;
    public boolean labelMoving = false;
    private int labelTimer = 0;
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    public boolean isLoaded = false;
    public static int menuIndex;
    public static int menuItemCount;
    public int menuScroll = 0;
    private static int menuAnimX;
    private static int menuAnimY;
    private static int menuAnimStep;
    private static int menuAnimTimer;
    private boolean cursorVisible = false;
    private boolean cursorLocked = false;
    private int cursorX = 0;
    private int cursorY = 0;
    private static String[] menuLabels;
    public Image titleImage = null;
    private Sprite menuSprite = null;
    private static int selectedCase;
    private static int flashColor;
    private static int openedCount;
    public static final int[] leftArrowFrames;
    public static final int[] rightArrowFrames;
    public static final int[] selectorFrames;
    public static int selectorY;
    public static final int[] buttonOrder;
    public static int buttonIndex;
    private static int centerX;
    private static int centerY;
    private static int offsetX;
    private static int offsetY;
    private static final int[] warmColors;
    private static int warmColorIndex;
    public static int transitionSteps;
    public static boolean inTransition;
    private static boolean transitionReversed;
    private static int transitionTimer;
    public int menuReturnState = 0;
    public int menuReturnIndex = 0;
    public static final int[] roundNumbers;
    public static final int[] bonusRoundNumbers;
    public boolean canCancel = true;
    public int[] caseOrder;
    public static int caseOrderIndex;
    public boolean dealAccepted = false;
    public boolean dealPending = true;
    public String[] messageLines;
    public int messageLine = 0;
    public int nameEntryPage = 0;
    public static int[] highScores;
    public int redrawFrames = 1;
    public boolean editingName = false;
    public boolean nameConfirmed = false;
    public char currentChar = ' ';
    public static String nameBuffer;
    public static final char[][] keypadChars;
    public int keyPressCount = 0;
    public int keyCycleIndex = 0;
    public int keyCycleTimer = 0;
    public int lastKeypadKey = -1;
    private RecordStore recordStore = null;
    private int recordId = 0;
    private boolean saveDirty = false;
    private boolean loadFailed = false;
    private int[] scoreTable = new int[20];
    private int scoreCount = 0;
    private int scoreIndex = 0;
    private int scoreRank = 0;
    private int scoreScroll = 0;
    private String playerName = "XXX";
    private static int idleTicks;
    public static long lastTickTime;
    public static int tickCount;
    public Sprite caseSprite = null;
    public Sprite boxSprite = null;
    public static final int[][] roundPattern;
    public static final int[] targetScores;
    public static final int[] panelGradient;
    public static final int[] boardGradient;
    public static final int[] boxLeft;
    public static final int[] boxTop;
    public static final int[] boxInset;
    public static final int[][] diagonalSteps;
    private static int screenState;
    public boolean offerShown = false;
    public String[] offerText = new String[1];
    public static final int[] particleX;
    public static final int[] particleY;
    public static final int[] particleSpeed;
    public int particleCount = 0;
    public int particleTimer = 0;
    public int particleSpawn = 0;
    public static int effectX;
    public static int effectY;
    public static int effectWidth;
    public static int effectHeight;
    public Sprite titleSprite = null;
    public Sprite introSprite = null;
    public boolean introLoaded = false;
    public boolean introStarted = false;
    public boolean introDone = false;
    public int introFrame = 0;
    private int introTimer = 0;
    private int introStep = 0;
    public boolean bankerCalling = false;
    public boolean bankerAnswered = false;
    public int[] pathFrom = {2, 2, 10, 8, 4, 12};
    public int[] pathTo = {2, 10, 8, 4, 12, 4};
    public int bankerOffer = 0;
    public int bankerTimer = 0;
    public int bankerFrame = 0;
    public int bankerStep = 0;
    public int bankerDelay = 0;
    public String[][] helpPages;
    public String[][] aboutPages;
    public int[] lineWidths;
    public int[] lineOffsets;
    public int[] pageLengths;
    public int currentPage = 1;
    public int[] pageStarts;
    public boolean scrollEnabled = true;
    public boolean scrollAtEnd = false;
    public Image introImage = null;
    public boolean overlayVisible = false;
    public int overlayY = 88;
    public int overlayX = 0;
    public int overlayTimer = 0;
    public boolean fading = false;
    public int fadeTimer = 0;
    public static final int[] shadowColors;
    public static final int[] alertColors;
    private static int[] blinkState;
    private static int blinkIndex;
    public String titleText = null;
    public String subtitleText = null;
    public static int languageIndex;
    public static int[] textOffsets;
    public static byte[][] textData;
    public static InputStream resourceStream;
    public static String[] strings;
    public static String[] introStrings;
    public int textScroll = 0;
    public int textScrollMax = 0;
    private static Image loadingImage;
    private static boolean loadingShown;
    private static int loadingProgress;
    public Image logoImage = null;
    public static Image[] iconImages;
    public static Image splashImage;
    public String[][] dialogTexts;
    public boolean firstFrame = true;
    public static byte[] packData;
    public static byte[] readBuffer;
    public static int packOffset;
    public static int packLength;
    public static int packCount;
    public static int[] lookupTable;
    public static byte[][] soundData;
    public static byte[] musicData;
    public static boolean soundLoaded;
    public static int soundCount;
    public static final int[] soundLoops;
    private Player player = null;
    public int musicTrack = -1;
    public static long startTime;
    private static int waitTimer;
    public static boolean trackFinished;
    private static boolean resumeMusic;
    public static int state;
    public static int loadPhase;
    public static boolean loadComplete;
    public static String[] loadMessages;
    public static String loadMessage;
    public static int screenTicks;
    public int resumeState = 0;
    public static Random random;
    public static int difficultyLevel;
    public static int difficultyIndex;
    public static Sprite font;
    public static final String version;
    private boolean menuFirstShow = true;
    private boolean menuClosed = false;
    private int menuTimer = 0;
    private static final String[][] urls;
    private Sprite arrowSprite = null;
    private Sprite cursorSprite = null;
    private Image boardImage = null;
    private Sprite caseNumberSprite = null;
    private Sprite amountSprite = null;
    private Sprite bankerSprite = null;
    private Sprite phoneSprite = null;
    private Sprite hostSprite = null;
    private Sprite boardSprite = null;
    private Sprite panelSprite = null;
    private Sprite iconSprite = null;
    private Sprite buttonSprite = null;
    private Sprite frameSprite = null;
    private Sprite digitSprite = null;
    private Sprite smallFont = null;
    private Sprite bigFont = null;
    private Sprite titleFont = null;
    private static Sprite menuFont;
    private static Sprite dialogFont;
    private static Sprite namesFont;
    public static Sprite numberFont;
    public static Sprite amountFont;
    private int soundMode = 1;
    private static boolean bonusActive;
    private static boolean bonusWon;
    private static boolean bonusShown;
    private static boolean bonusDone;
    private static int bonusScore;
    private static int bonusSelection;
    private static int bonusPrevious;
    private static int bonusStep;
    private static final int[] casesPerRound;
    private static int casesToOpen;
    private static String offerLabel;
    private static String offerValueText;
    private int cursorRow = 0;
    private int cursorCol = 0;
    private int previousRow = 0;
    private int previousCol = 0;
    public static final boolean[] caseOpened;
    public static final boolean[] amountRemoved;
    public static final int[] caseValues;
    public static final int[] caseDrawX;
    public static final int[] caseDrawY;
    public static final int[] rowAlignment;
    public static final int[][] caseLayout;
    public static final int[] prizeValues;
    public static final int layoutRowCount;
    public static int bankOffer;
    private static int offerRound;
    private static int highestPrize;
    private static int lowestPrize;
    private static int previousHighest;
    private static int previousLowest;
    private static int playerCase;
    public static int dealAmount;
    private static int totalGames;
    private static int totalWinnings;
    private static int bestWin;
    private static int dealsTaken;
    private static int gamesPlayed;
    private static byte musicOn;
    private static byte soundOn;
    public static int pendingDeal;
    public static int tickerPosition;
    public static int tickerOffset;
    public static boolean tickerActive;
    public int frameCounter = 0;
    private int animationTick = 0;

    static {
        int[] unusedIntsA = {12, 13, 14};
        countdownFrames = new int[]{9, 8, 7, 6, 5};
        countdownFrameTimes = new int[]{5, 3, 2, 3, 2};
        baseOffset = 0;
        currentOffset = baseOffset;
        panelHeight = 62;
        scrollPosition = 0;
        firstRun = true;
        contestantNames = new String[]{"ANNA", "BRUNO", "CLIVE", "DORA", "ELLIS", "FINN", "GRETA", "HUGO", "IRIS", "JONAS", "FINN",
                "KAREN", "LEON", "MAYAC", "NIGEL"};
        backgroundPalette = new int[]{-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
                -9597245, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492, -5557469,
                -5689566, -6149088, -6937315};
        glowPalette = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
                -1367806, -3399168};
        paletteIndex = 0;
        vibrationEnabled = true;
        shakeTimer = 0;
        fadeLevel = 128;
        fadeStep = 0;
        fadeTarget = 0;
        screenFrame = 0;
        highlightTimer = 0;
        caseColors = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
                -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
                -3543932};
        menuIndex = 0;
        menuItemCount = 4;
        menuAnimX = 0;
        menuAnimY = 0;
        menuAnimStep = 0;
        menuAnimTimer = 0;
        String[] unusedStringsA = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
                "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
                "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4"};
        String[] unusedStringsB = {"6", "6", "6", "6", "5", "5", "7", "6", "2", "5", "5", "5", "8", "6", "6", "6", "7", "6", "6",
                "6", "6", "6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2", "7", "6", "4", "6", "6", "6",
                "6", "6", "6", "6", "6", "4", "4", "4", "4", "7", "10", "10"};
        selectedCase = -1;
        flashColor = -30929;
        openedCount = 0;
        leftArrowFrames = new int[]{9, 10};
        rightArrowFrames = new int[]{13, 14};
        selectorFrames = new int[]{41, 42};
        selectorY = 145;
        buttonOrder = new int[]{0, 1, 2, 3};
        buttonIndex = 0;
        centerX = 132;
        centerY = 152;
        offsetX = 0;
        offsetY = 0;
        warmColors = new int[]{-4027866, -2515402, -676045};
        warmColorIndex = 0;
        transitionSteps = 0;
        inTransition = false;
        transitionReversed = false;
        transitionTimer = 0;
        roundNumbers = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        bonusRoundNumbers = new int[]{1, 2, 4, 5, 6, 7, 8};
        caseOrderIndex = 0;
        highScores = new int[10];
        nameBuffer = "";
        // Indexed by keypad digit. Each list ends with the digit itself, so key 1 offers '_' then
        // '1' and key 0 offers only '0'.
        keypadChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        idleTicks = 0;
        lastTickTime = 0L;
        tickCount = 0;
        roundPattern = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        // Twenty ascending values from 10000 to 100000; roundPattern above also has 20 rows.
        targetScores = new int[]{10000, 15000, 20000, 25000, 30000, 32000, 34000, 36000, 38000, 40000, 42000, 44000, 46000,
                48000, 50000, 60000, 70000, 80000, 90000, 100000};
        panelGradient = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        boardGradient = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        boxLeft = new int[]{2, 2, 2, 2};
        boxTop = new int[]{105, 121, 137, 153};
        boxInset = new int[]{2, 2, 2, 2};
        int[] unusedIntsB = {6, 4, 6, 4};
        int[] unusedIntsC = {107, 123, 139, 155};
        diagonalSteps = new int[][]{{13, 2}, {7, 7}, {2, 13}};
        screenState = 2;
        particleX = new int[40];
        particleY = new int[40];
        particleSpeed = new int[40];
        effectX = 0;
        effectY = 0;
        effectWidth = 0;
        effectHeight = 0;
        shadowColors = new int[]{-13409237, -12855263};
        alertColors = new int[]{-65536, -6153959};
        blinkState = new int[2];
        blinkIndex = 0;
        loadingImage = null;
        loadingShown = false;
        loadingProgress = 0;
        splashImage = null;
        readBuffer = new byte[3072];
        packLength = 0;
        lookupTable = new int[256];
        soundLoops = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        startTime = 0L;
        trackFinished = false;
        resumeMusic = true;
        state = 0;
        loadPhase = 0;
        loadComplete = false;
        loadMessage = null;
        screenTicks = 0;
        random = new Random();
        difficultyLevel = 2;
        difficultyIndex = 0;
        font = null;
        // Read from the application descriptor. getAppProperty returns null for a property that is
        // not defined, so version and any entry of urls may be null. Two rows of urls hold four
        // properties each, and the others hold one.
        version = GloftDOND.instance.getAppProperty("MIDlet-Version");
        urls = new String[][]{{GloftDOND.instance.getAppProperty("URL-PHBJ")},
                {GloftDOND.instance.getAppProperty("URL-LMNS")},
                {GloftDOND.instance.getAppProperty("URL-RF06")},
                {GloftDOND.instance.getAppProperty("URL-WH-BRBO"),
                GloftDOND.instance.getAppProperty("URL-WH-MMN"),
                GloftDOND.instance.getAppProperty("URL-WH-PSDK"), GloftDOND.instance.getAppProperty("URL-WH")},
                {GloftDOND.instance.getAppProperty("URL-BS-BBRK"),
                GloftDOND.instance.getAppProperty("URL-BS-MDPL"),
                GloftDOND.instance.getAppProperty("URL-BS-PHBJ"), GloftDOND.instance.getAppProperty("URL-BS")},
                {GloftDOND.instance.getAppProperty("URL-ARCADE")},
                {GloftDOND.instance.getAppProperty("URL-OPERATOR")}};
        menuFont = null;
        dialogFont = null;
        namesFont = null;
        numberFont = null;
        amountFont = null;
        bonusActive = false;
        bonusWon = false;
        bonusShown = false;
        bonusDone = false;
        bonusScore = 0;
        bonusSelection = -1;
        bonusPrevious = -1;
        bonusStep = 1;
        // Cases opened per round. The counts sum to 5 + 3 + 3 + 3 + 3 + 3 + 1 = 21, one fewer than
        // the 22 cases, and casesToOpen starts from the first round's count.
        casesPerRound = new int[]{5, 3, 3, 3, 3, 3, 1};
        casesToOpen = casesPerRound[0];
        offerLabel = null;
        offerValueText = null;
        // One slot per case. These lengths, the length of prizeValues and the count of numbers in
        // caseLayout are all 22.
        caseOpened = new boolean[22];
        amountRemoved = new boolean[22];
        caseValues = new int[22];
        caseDrawX = new int[22];
        caseDrawY = new int[22];
        rowAlignment = new int[]{1, 0, 1, 0, 1};
        // Five rows alternating four and five cases, numbered 22 down to 1, 22 in all. The numbers
        // are 1-based, while the per-case arrays above are 0-based with 22 slots. rowAlignment
        // holds 1 for each four-case row and 0 for each five-case row, so the two tables match row
        // for row.
        caseLayout = new int[][]{{22, 21, 20, 19}, {18, 17, 16, 15, 14}, {13, 12, 11, 10}, {9, 8, 7, 6, 5}, {4, 3, 2, 1}};
        prizeValues = new int[]{1, 10, 50, 1, 5, 10, 50, 100, 250, 500, 750, 1000, 3000, 5000, 10000, 15000, 20000, 35000,
                50000, 75000, 100000, 250000};
        layoutRowCount = caseLayout.length;
        bankOffer = 0;
        offerRound = 0;
        highestPrize = 0;
        lowestPrize = 0;
        previousHighest = highestPrize;
        previousLowest = lowestPrize;
        playerCase = -1;
        dealAmount = 0;
        totalGames = 0;
        totalWinnings = 0;
        bestWin = 0;
        dealsTaken = 0;
        gamesPlayed = 0;
        musicOn = 1;
        soundOn = 1;
        pendingDeal = -1;
        tickerPosition = 0;
        tickerOffset = 0;
        tickerActive = false;
    }

    /**
     * Starts in state 0 (splash) and records the start time. The thread started here makes the
     * first run() call, and after that run() requeues itself on the event thread.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        state = 0;
        startTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    // Draws the left and right soft-key labels.
    public static final void drawNameLabels(Graphics graphics, int rightIndex, int leftIndex) {
        int right = rightIndex;
        int left = leftIndex;
        int rightLabel = right;
        int unusedOffset = 0;
        font.drawString(graphics, strings[left], 2, 169);
        // Right-aligns the right label with a 2-pixel margin on the 132-pixel-wide screen; a
        // 40-pixel label starts at x = 132 - 40 - 2 = 90. Both labels use y 169, near the bottom
        // of the 176-pixel screen, and both indexes point into strings.
        int rightX = 132 - font.getStringWidth(strings[rightLabel]) - 2;
        font.drawString(graphics, strings[rightLabel], rightX, 169);
    }

    /**
     * Each edge is drawn as thickness parallel lines. Each step moves one pixel further out and
     * one pixel further up at the top and down at the bottom, and a thickness of 0 or less draws
     * nothing. The right-hand edge starts width pixels left of x1 and moves right as step grows;
     * with thickness 3 its lines start at x1 - width, x1 - width + 1 and x1 - width + 2.
     */
    public final void drawSlantedEdges(Graphics graphics, int x1, int y1, int x2, int y2, int width, boolean drawLeft,
            boolean drawRight, int thickness) {
        if (drawLeft) {
            for (int step = 0; step < thickness; step++) {
                graphics.drawLine(x1 - step, y1 - step, x2 - step, y2 + step);
            }
        }
        if (drawRight) {
            int startX;
            int endX = startX = x1 - width;
            for (int step = 0; step < thickness; step++) {
                graphics.drawLine(startX + step, y1 - step, endX + step, y2 + step);
            }
        }
    }

    /**
     * Acts only on a change from hidden to shown, so a repeated notification does not reset
     * anything. Any key left in lastKey is dropped so a press made while hidden is not acted on,
     * and waitTimer is set to 6 frames.
     */
    public final void showNotify() {
        if (!isHidden) {
            return;
        }
        redrawFrames = 1;
        screenChanged = true;
        isHidden = false;
        ready = true;
        isPaused = false;
        screenChanged = true;
        isViewportDirty = true;
        lastKey = -1;
        setWaitTimer(6);
    }

    /**
     * Ignored unless the canvas is ready and loadPhase is neither 5 nor 6; in those two phases
     * only a redraw is requested. Otherwise music stops, and resumeMusic records whether track 3
     * was still playing so it can be restarted on return. In state 9 the level is restarted with
     * beginLevel. In state 8 with screenState above 4 the game moves to the pause menu (state 20)
     * and keeps state 15 as the state to return to.
     */
    public final void hideNotify() {
        if (ready && loadPhase != 5 && loadPhase != 6) {
            isHidden = true;
            ready = false;
            if (musicTrack == 3) {
                if (!trackFinished) {
                    resumeMusic = true;
                } else {
                    resumeMusic = false;
                }
            }
            stopPlayer();
            isPaused = true;
            if (state == 9) {
                beginLevel();
            } else if (state == 8 && screenState > 4) {
                resumeState = 15;
                state = 20;
            }
            isViewportDirty = true;
            setWaitTimer(6);
            return;
        }
        isViewportDirty = true;
    }

    /**
     * One call is one frame: it counts waitTimer down, sleeps 5 ms, asks for a repaint, then
     * queues this same Runnable on the event thread with callSerially, so the loop runs with no
     * loop statement. Setting exitRequested is the only shown way to end it, because that branch
     * skips the requeue and calls destroyApp(true).
     */
    public final void run() {
        if (!exitRequested) {
            System.currentTimeMillis();
            if (waitTimer > 0) {
                waitTimer--;
            }
            try {
                Thread.sleep(5L);
                repaint();
            } catch (Exception exception) {}
            // Schedules the next frame on the event thread.
            Display.getDisplay(GloftDOND.instance).callSerially(this);
            if (Runtime.getRuntime().freeMemory() < 20480L) {
                return;
            }
        } else {
            GloftDOND.instance.destroyApp(true);
        }
    }

    /**
     * Order matters here. Key input is handled first, then game logic, then drawing, and lastKey
     * is reset last so each key press is acted on in exactly one frame. Logic is skipped while
     * loadPhase is 5. Drawing happens only when isViewportDirty is set, so code that changes the
     * picture must set that flag.
     */
    public final void paint(Graphics graphics) {
        if (lastKey != -1) {
            updateLevelTheme();
        }
        if (loadPhase != 5) {
            updateGame();
        }
        if (isViewportDirty) {
            isViewportDirty = false;
            renderScreen(graphics);
        }
        lastKey = -1;
    }

    /**
     * Nothing is drawn while paused. States 10 and 12, and any value not listed, fall to default
     * and draw only the soft-key labels, which are drawn after every state.
     */
    public final void renderScreen(Graphics graphics) {
        if (isPaused) {
            return;
        }
        switch (state) {
            case 0:
                drawSplash(graphics);
                break;
            case 1:
                updateLoadingAndSetup(graphics);
                break;
            case 2:
                drawPublisherLogo(graphics);
                break;
            case 3:
                drawDeveloperLogo(graphics);
                break;
            case 4:
                drawNintendoScreen(graphics);
                break;
            case 5:
                drawTitleScreen(graphics);
                break;
            case 6:
                drawTitleMenu(graphics);
                break;
            case 7:
                drawMainMenu(graphics, font);
                break;
            case 8:
                updateMenuAndTransitions(graphics);
                break;
            case 9:
                drawSpinAndReels(graphics);
                break;
            case 11:
                if (nameEntryPage == 0) {
                    drawNameEntry(graphics);
                    break;
                }
                drawNameEntryConfirm(graphics);
                break;
            case 13:
                drawHelpScreen(graphics);
                break;
            case 14:
                drawAboutScreen(graphics);
                break;
            case 15:
                playBonusGameAudio(graphics);
                break;
            case 16:
                loadLevelData(graphics);
                break;
            case 17:
                drawHighScoreTable(graphics);
                break;
            case 18:
                initGameplay(graphics);
                break;
            case 19:
                finishLevel(graphics);
                break;
            case 20:
                drawPauseMenu(graphics);
                break;
            case 21:
                drawBoard(graphics);
                break;
            case 22:
                selectEpisode(graphics);
                break;
            case 23:
                drawEpisodeDetails(graphics);
                break;
            case 24:
                drawOptionsMenuItems(graphics);
                break;
            case 25:
                drawOptionsValues(graphics);
                break;
            case 26:
                showOptionsConfirm(graphics);
                break;
            case 27:
                drawCredits(graphics);
                break;
            default:
                break;
        }
        updateAndDrawBackgroundKeyLabels();
    }

    /**
     * Screens 16, 19 and 26 start screenTicks at -2 instead of 0, two below the others. Every
     * screen change also resets screenFrame, forces a full redraw and sets waitTimer to 3 frames.
     */
    private void setScreen(int newState) {
        if (newState != 16 && newState != 19 && newState != 26) {
            screenTicks = 0;
        } else {
            screenTicks = -2;
        }
        screenFrame = 0;
        state = newState;
        isViewportDirty = true;
        screenChanged = true;
        if (newState == 7) {
            openedCount = 0;
            introStarted = false;
            introLoaded = false;
            screenState = 1;
            // Releases the intro resources before the main menu.
            if (introSprite != null) {
                introImage = null;
                titleSprite = null;
                introStrings = null;
                introSprite = null;
            }
            resumeState = menuReturnState;
            transitionSteps = 4;
            inTransition = true;
            centerX = 132;
            centerY = 154;
        }
        // The centre ends at 66, 88, the middle of the 132 x 176 screen.
        centerX = 66;
        centerY = 88;
        offsetX = 0;
        offsetY = 0;
        setWaitTimer(3);
    }

    /**
     * Fills the whole 132 x 176 screen with black.
     */
    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
    }

    /**
     * Returns null on any failure, including a missing resource, so callers must check the result.
     */
    private Image loadImage(String string) {
        try {
            return Image.createImage(string);
        } catch (Exception exception) {
            return null;
        }
    }
}
