/*
 * Runs a whole phone game on one full-screen MIDP canvas: a timed start-up sequence, a main menu,
 * a case-opening prize game with an offer call, a question quiz that unlocks levels, statistics,
 * help, options and a link page. The constructor starts run, which repaints and then queues itself
 * again with Display.callSerially, so paint is called about once per frame. Each paint first
 * applies the latched key through updateScene, then runs timers through updateTransitions, and,
 * when isViewportDirty is set, draws the screen chosen by state. Inside state 9, gamePhase and
 * callStep choose the step of the prize game, and inside state 8 quizStep does the same for the
 * quiz. Much of the progress sits in static fields shared between methods, such as the counters
 * screenTicks and frameTicks, so a reset in one handler also restarts animations elsewhere.
 * Graphics come from packed files opened with loadPack and closed with releasePack, and progress
 * is kept in two RMS record stores.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the frame loop, and PlayerListener so that playerUpdate hears when a
 * sound reaches its end.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Set by hideNotify and cleared by showNotify. While it is true, renderScreen returns before
     * drawing anything, so updateMenuMusic is skipped as well.
     */
    public static boolean isPaused = false;
    /**
     * Starts true so that the first showNotify runs its reset. showNotify returns at once while
     * this is false, so a second show call without a hide in between changes nothing.
     */
    public boolean isHidden = true;
    /**
     * Set by showNotify. hideNotify only stops the music and pauses the game while this is true,
     * and it clears the flag, so that work runs once per hide.
     */
    public boolean ready = false;
    /**
     * paint calls renderScreen only while this is set, and it clears the flag first. Every
     * animated screen therefore sets it again during its own draw to keep frames coming.
     */
    public static boolean isViewportDirty = true;
    /** Exit requested */
    public static boolean exitRequested = false;
    /**
     * Action code from keyToAction, 1 to 19, or -1 for no key. handleKey stores it, paint hands it
     * to updateScene and then resets it, so a key is acted on in one frame only.
     */
    public static int lastKey = -1;
    /**
     * Panel frames for host animation bit 2, stepped by tickBlink. The last entry, 11, is also
     * drawn by drawHostIntro as the resting pose once the blink has played.
     */
    public static final int[] openingFrames = {0, 10, 11};
    public static final int[] openingFrameTimes = {1, 1, 10};
    /**
     * Frames for host animation bit 4, looped by tickPulse with times from outroFrameTimes. Both
     * arrays have three entries.
     */
    public static final int[] outroFrames = {11, 10, 0};
    public static final int[] outroFrameTimes = {2, 2, 2};
    /**
     * One-frame table for host animation bit 32. tickIdle holds it for idleFrameTimes[0] + 2
     * calls, 6 with the value 4, and then returns to the progress bar.
     */
    public static final int[] idleFrames = {0};
    public static final int[] idleFrameTimes = {4};
    /**
     * celebrateFrames and celebrateFrameTimes are read in parallel and must keep the same length, 11.
     */
    public static final int[] celebrateFrames = {3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9};
    public static final int[] celebrateFrameTimes = {4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2};
    /**
     * Frames for host animation bit 16, stepped by tickFlash with countdownFrameTimes. Both are
     * filled in the static block with five entries each.
     */
    public static final int[] countdownFrames;
    public static final int[] countdownFrameTimes;
    /**
     * setGamePhase saves the phase being left here. On resume, handleMenuSelect marks the text
     * panel dirty unless this is 2; leaveResultScreen and handleRetry set it to -1.
     */
    public static int previousPhase;
    /**
     * The phase that the pause menu returns to. setGamePhase copies every new phase except 5 into
     * it, and resuming calls setGamePhase with this value.
     */
    public static int phaseBeforePause;
    /**
     * String index of the current host intro page, starting at 62. advanceIntro raises it to 66 at
     * most, and 67 marks the intro as finished, after which updateHostIntro and updateMenu start
     * the box game.
     */
    public static int hostIntroStep;
    /**
     * Number of finished progress bar passes on the current text page. tickProgressBar counts it
     * up to 2 * pageLineCount, and several waits compare it with that limit.
     */
    private static int scrollPosition;
    /**
     * drawBlinkCursor counts this on every call. Calls that find it at 49 or 50 draw frame 0, and
     * the call that finds 51 draws frame 1 and resets it to 0, so the blink covers three of every
     * 52 calls.
     */
    private int cursorBlinkTicks = 0;
    /**
     * Asks drawState to redraw the wrapped text panel. drawState does so only after the screen's
     * first full frame has cleared screenChanged, and then clears this flag.
     */
    private static boolean textPanelDirty;
    /**
     * Names flashed by drawContestantRoulette before the player's own name. Each index is drawn at
     * random, so a name may come up more than once.
     */
    public static final String[] contestantNames;
    /**
     * Roulette state: pickNextName asks for a fresh random name, contestantIndex is the name on
     * screen and namesShown counts names up to 6 before the player's name appears.
     */
    public boolean pickNextName = true;
    public int contestantIndex = 0;
    public int namesShown = 0;
    /**
     * Width of playerName in headingFont. drawContestantRoulette uses headingFont when this is
     * below 76 pixels and the smaller font otherwise.
     */
    public int playerNameWidth = 0;
    /**
     * Full-redraw request for screens that otherwise repaint only their moving parts. Each such
     * screen clears it after it has drawn its static layer.
     */
    public boolean screenChanged = true;
    /**
     * Lets drawBoardPhase start track 2 once. slideBanner sets it when the round banner settles,
     * and drawBoardPhase clears it when the track starts.
     */
    public boolean boardMusicDue = true;
    /**
     * Percentage that computePayout takes off each offer. startBoxGame resets it to 5 and every
     * offer raises it by one, so later rounds are cut harder.
     */
    private int offerCutPercent = 1;
    /**
     * 22 colours, one per prize index, used for the bar fill in drawCell. drawSelection also
     * blinks with entries 0, 10, 11 and 21.
     */
    public static final int[] backgroundPalette;
    /**
     * Eleven colours: entries 0..4 and 5..9 are the two glow ranges walked with paletteIndex,
     * entries 1 and 7 fill unselected buttons and entry 10 fills the offer panel.
     */
    public static final int[] glowPalette;
    /**
     * Walked by cycleIndex through 1..5 and read as 1-based, so every index of the form
     * paletteIndex - 1 stays within 0..4.
     */
    public static int paletteIndex;
    /**
     * Direction flag shared by cycleIndex and the warm colour cycle in drawMainMenu, so either
     * cycle can flip the other's direction.
     */
    public boolean cyclingDown = false;
    /**
     * Set when the player declines the offer in callStep 8. The right-hand button then blinks, and
     * handleKeyState ignores keys in that step until the closing text starts.
     */
    public boolean noDealChosen = false;
    /**
     * Set once the call text of callStep 5 is on screen; handleKeyState ignores keys in that step
     * until it is set.
     */
    public boolean answeredCallShown = false;
    /**
     * Which of the two buttons of callStep 8 and 10 is highlighted. Left and right keys in
     * handleSelection and handleTierSelection flip it.
     */
    public static boolean rightChoiceSelected;
    /**
     * 0 or 1, toggled every five frames by blinkOfferButton and blinkIcon. It is added to a button
     * frame index so that the highlighted button flashes.
     */
    public static int choiceBlinkFrame;
    // bit mask selecting which animation drawSprites plays
    private static int hostAnimations;
    /**
     * Index into whichever frame table the active hostAnimations bit uses. The tick methods
     * advance it and reset it when their table ends.
     */
    private static int hostFrame;
    /**
     * Frame 0..2 of the progress bar. tickProgressBar moves it every seven calls and counts a
     * finished pass in scrollPosition when it passes 2.
     */
    private static int progressFrame;
    /**
     * Call counter for the host frame tables. setGamePhase and setScreen zero it, and paintPromo
     * and blinkIcon count with it as well.
     */
    private static int frameTicks;
    /**
     * Delay counter for sounds that start a frame or a few after a phase begins. setGamePhase(0),
     * startBoxGame and startNewGame zero it.
     */
    private int soundDelayTicks = 0;
    /**
     * Result of the game as judged by drawResultScreen. It picks the outcome frame, the sparkles
     * and whether the label slides in.
     */
    public boolean goodOutcome = false;
    /** Counter for the blinking "press soft key" prompt */
    public static int highlightTimer;
    /**
     * Vertical shift applied to the whole box reveal drawing; clearResources puts it back to 12.
     */
    public int revealOffsetY = 12;
    public static final int[] sparkleColors;
    /**
     * Top of the result label in drawResultScreen. It starts at -65, above the screen, and moves
     * down by 10 until it rests at 0.
     */
    public int labelY = -65;
    /**
     * Set by the first key on a good result. drawResultScreen then slides the label in and shows
     * the closing text under it.
     */
    public boolean labelMoving = false;
    /**
     * Drawing stage 0..3 of the result screen, raised by drawResultScreen every 22 frames;
     * clearResources resets it.
     */
    private int resultStage = 0;
    /**
     * 132x176 off-screen image that the result screen builds up stage by stage and copies to the
     * screen on every frame.
     */
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    /**
     * True from the end of a game until drawResultScreen records it, so recordScore and
     * shiftScores run once per finished game.
     */
    public boolean winToRecord = false;
    /**
     * Added to the box-number frame index in drawBoxReveal. It steps 0, 22, 44, 66 while the box
     * opens, selecting a different set of number frames each time.
     */
    public static int revealNumberOffset;
    public static int revealOffsetX;
    /**
     * drawReloadingScreen counts it up by one per frame and loads nothing while it is negative;
     * handleRetry sets -10 for a ten-frame pause.
     */
    public int loadDelayTicks = 0;
    /**
     * Position and size of the wrapped text panel, computed by setupText and adjusted by nextPage
     * and advancePage when the last page is shorter.
     */
    private static int textPanelX;
    private static int textPanelY;
    private static int textPanelWidth;
    private static int textPanelHeight;
    /**
     * Set when a reveal plays the low or high prize sound during the current round. pickResultText
     * reads them and showWinMessage clears them.
     */
    private boolean lowPrizeOpened = false;
    private boolean highPrizeOpened = false;
    /**
     * Last pick among the three result lines and the four prompt lines, so pickResultText and
     * pickPromptText do not repeat the previous line.
     */
    private int lastResultLine = 0;
    private int lastPromptLine = 0;
    /**
     * About text built at start-up from two string tables; drawAboutScreen shows 11 of its lines
     * per page.
     */
    private static String[] aboutTextLines;
    public Image tickImage = null;
    /**
     * Sheet from pack "/s". drawPrizeScreen draws it over the host while SpriteSheet.busy is set,
     * and prize index 21 places it with placeSprite.
     */
    private SpriteSheet menuSprite = null;
    /**
     * Colours of the loading bar drawn by drawProgressBar; the sound question screen switches the
     * outline to red.
     */
    private static int progressOutlineColor;
    private static int progressFillColor;
    /**
     * Fill of the loading bar as a percentage, set by each loading step.
     */
    private static int loadingPercent;
    /**
     * String indices of the two option rows; row ids 9 and 10 map to entries 0 and 1.
     */
    public static final int[] optionLabelIds;
    /**
     * String indices of the two help menu entries, which lead to the help pages (state 23) and the
     * controls (state 24).
     */
    public static final int[] twoItemLabelIds;
    /** Text indices of the two confirmation options on the name entry screen */
    public static final int[] confirmOptionTexts;
    /**
     * Current y of the strip row being drawn by drawScrollBackground; it is set back to 145 at the
     * start of every call.
     */
    public static int stripRowY;
    /**
     * Order of the four strip frames; stripTileIndex walks it and wraps back to 0.
     */
    public static final int[] stripTileOrder;
    public static int stripTileIndex;
    /**
     * Centre of the opening frame drawn by drawSlideFrame; setScreen sets it to the screen centre
     * (66, 88).
     */
    private static int centerX;
    private static int centerY;
    /**
     * Half width and half height of the opening main menu frame; drawMainMenu grows them to 66 and
     * 52.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Three colours for the warm highlight cycle in drawMainMenu, indexed by warmColorIndex in
     * 0..2.
     */
    private static final int[] warmColors;
    private static int warmColorIndex;
    /**
     * Outward shift of the selection arrows, 0, 2 or 4 pixels, bounced by updateArrowBounce and
     * drawArrowPair.
     */
    public static int arrowBounce;
    /**
     * Bounce direction: true while arrowBounce is falling toward 0.
     */
    public static boolean arrowsMovingIn;
    /**
     * Asks drawMainMenu to draw every entry on the next frame instead of only the arrows.
     */
    private static boolean redrawMenuEntries;
    private static int markerBlinkTimer;
    /**
     * Main menu row chosen last; sub-screens and back keys return the cursor to it.
     */
    public int mainMenuRow = 0;
    /**
     * Row whose arrows drawMainMenu still has to erase after the selection moves.
     */
    public int previousMenuRow = 0;
    /**
     * Main menu entry ids in screen order. selectMenuItem maps 1 to the box game, 2 to the quiz, 3
     * to the link page, 4 to statistics, 5 to options, 6 to help, 7 to about and 8 to exit; the
     * second list leaves out 3.
     */
    public static final int[] entriesWithPromo;
    public static final int[] entriesWithoutPromo;
    /**
     * Lets updateMenuMusic start track 3; it flips on each call while the track is not playing.
     */
    public boolean menuMusicDue = true;
    /**
     * The entry list on screen, picked from the two lists above by hasLinks on every frame.
     */
    public int[] menuEntries;
    /**
     * First about line on screen; handleScrollKeys moves it in steps of 11.
     */
    public static int aboutScroll;
    /**
     * Whether the about screen can page up or down; drawAboutScreen recomputes both on every
     * frame.
     */
    public boolean canPageUp = false;
    public boolean canPageDown = true;
    /**
     * Cached wrapped text of the help page; null means it must be wrapped again.
     */
    public String[] messageLines;
    /**
     * First visible line of messageLines, also used as the scroll offset by drawWrappedText and
     * updateNavigation.
     */
    public int messageLine = 0;
    /** Page of the statistics screen (state 11): 0 the totals, 1 the chart of the last ten wins */
    public int statisticsPage = 0;
    /** Last ten prizes shown in the chart */
    public static int[] lastWins;
    /** Selected confirmation option on the name entry screen */
    public int confirmOption = 1;
    /** True while the entered name is being confirmed */
    public boolean confirmingName = false;
    /** True when the name cannot take more characters */
    public boolean nameFull = false;
    /** Character currently cycled on a digit key */
    public char currentChar = ' ';
    /**
     * Committed characters of the name being typed; the character still cycling on a key is held
     * in currentChar.
     */
    public static String nameBuffer;
    /** Characters reachable from each digit key */
    public static final char[][] keypadChars;
    /**
     * Number of characters on the key being cycled; set from the keypad row on the first press of
     * a key.
     */
    public int keyCharCount = 0;
    /**
     * Index of the next character to show on the cycling key.
     */
    public int keyCycleIndex = 0;
    /**
     * Count of committed characters; above 8 the name is full.
     */
    public int nameLength = 0;
    /** Digit key currently cycling characters, -1 if none */
    public int lastKeypadKey = -1;
    /**
     * Store open during syncRecords and syncLastWins; both close it and set this back to null.
     */
    private RecordStore recordStore = null;
    /**
     * Amount of the finished game in pence: the kept box's prize or the accepted offer.
     */
    private int amountWon = 0;
    /**
     * True when the player accepted an offer; the result screen, scoring and prompts read it.
     */
    private boolean wonByDeal = false;
    /**
     * Whether a name has been saved; stored as the first byte of the main record.
     */
    private boolean nameAccepted = false;
    /**
     * Saved score of each of the 20 quiz levels, in pounds; 0 marks a level without a win.
     */
    private int[] scoreTable = new int[20];
    /**
     * Best and worst results in pence for games ended by opening the kept box and by accepting an
     * offer; 0 means none yet.
     */
    private int highestBoxWin = 0;
    private int lowestBoxWin = 0;
    private int highestDeal = 0;
    private int lowestDeal = 0;
    /**
     * Name shown in the game and saved to the record store; syncRecords(true) copies nameBuffer
     * into it.
     */
    private String playerName = "XXX";
    /**
     * Length of playerName as saved in the record; it sets how many name bytes are read back.
     */
    private static int playerNameLength;
    /**
     * Running total of winnings split into pounds and pence; recordScore keeps totalPence below
     * 100.
     */
    public static long totalPounds;
    public static int totalPence;
    /**
     * Two sheets from pack "/igp": caseSprite draws the link entry and page arrows, boxSprite the
     * link page and end screen backdrops.
     */
    public SpriteSheet caseSprite = null;
    public SpriteSheet boxSprite = null;
    /**
     * One row per quiz level. Each entry is one question and its value, 1 to 3, picks the question
     * pool; the row length is the level's question count.
     */
    public static final int[][] levelQuestionTypes;
    public static final int[] targetScores;
    /**
     * Five colours each, indexed with paletteIndex - 1, for the grid cursor on an open level
     * (panelGradient) or a won level (boardGradient).
     */
    public static final int[] panelGradient;
    public static final int[] boardGradient;
    /**
     * Geometry of the four answer rows: boxTop is each row's y, boxInset its x and boxLeft the x
     * of the marker sprite.
     */
    public static final int[] boxLeft;
    public static final int[] boxTop;
    public static final int[] boxInset;
    /**
     * Offsets of the bars that run round the level cursor, one pair for each of the three values
     * of gridCursorFrame.
     */
    public static final int[][] cursorBarOffsets;
    /**
     * Quiz screen inside state 8: 1 level grid, 2 intro text, 3 round info, 4 loading, 5
     * questions, 6 episode result, 7 target, 8 all levels done.
     */
    private static int quizStep;
    /**
     * Set by the first openQuiz, which also clears the recent pick lists.
     */
    public boolean quizVisited = false;
    /**
     * Quiz intro text loaded at start-up; entry 0 is wrapped by paintQuizIntro.
     */
    public String[] quizIntroStrings = new String[1];
    /**
     * Last 40 picks from each question pool, -1 when empty; pickRandomIndices skips them so
     * questions do not come back soon.
     */
    public static final int[] recentTypeOnePicks;
    public static final int[] recentTypeTwoPicks;
    public static final int[] recentTypeThreePicks;
    /**
     * Number of filled entries in each recent pick list, up to 40.
     */
    public int typeOnePickCount = 0;
    public int typeTwoPickCount = 0;
    public int typeThreePickCount = 0;
    /**
     * Number of leading full rows on the level grid; levels 1 to (lastOpenRow + 1) * 5 can be
     * played.
     */
    public static int lastOpenRow;
    /**
     * Level grid cursor row and column.
     */
    public static int gridRow;
    public static int gridColumn;
    /**
     * Level number last chosen on the grid.
     */
    public static int selectedLevel;
    /**
     * Question frame sheet and quiz font, loaded during quiz loading and dropped after the
     * episode.
     */
    public SpriteSheet quizSprite = null;
    public SpriteSheet quizFont = null;
    /**
     * True from the start of the questions until the target screen; while set, the pause menu
     * plays track 9 and resumes the quiz.
     */
    public boolean quizInProgress = false;
    /**
     * True when name entry leads to the quiz rather than straight to the box game.
     */
    public boolean quizMode = false;
    /**
     * True while the "QUESTION n" band is shown before a question.
     */
    public boolean questionBandShown = false;
    /**
     * Number of won levels at the last check; drawReloadingScreen compares it with 20 so the
     * all-levels screen is shown once.
     */
    public int finishedLevelCount = 0;
    /**
     * Shared call counter for nextAnimFrame.
     */
    private int animFrameTicks = 0;
    private int gridCursorFrame = 0;
    /**
     * answersCheatOn prints the correct answer number on questions; rowsCheatOn opens every level
     * row.
     */
    public boolean answersCheatOn = false;
    public boolean rowsCheatOn = false;
    // Key sequences that switch the cheats on
    public int[] answersCheatKeys = {2, 2, 10, 8, 4, 12};
    public int[] rowsCheatKeys = {2, 10, 8, 4, 12, 4};
    /**
     * How many keys of each sequence have matched so far.
     */
    public int answersCheatProgress = 0;
    public int rowsCheatProgress = 0;
    /**
     * Index of the current question, the number of questions in the level and the count answered
     * right.
     */
    public int questionIndex = 0;
    public int questionCount = 0;
    public int rightAnswers = 0;
    /**
     * Per question: the wrapped question lines and the four answer labels.
     */
    public String[][] questionLines;
    public String[][] answerLines;
    /**
     * String indices of each question and its first answer label, and the correct answer 1..4.
     */
    public int[] questionTextIds;
    public int[] answerTextIds;
    public int[] correctAnswers;
    /**
     * 1-based, 1 to 4, matching correctAnswers. The row tables are indexed with
     * selectedAnswer - 1.
     */
    public int selectedAnswer = 1;
    /**
     * Pool id of each question: block * 150 plus the question's offset within the block.
     */
    public int[] questionIds;
    /**
     * True while the player may still choose an answer; false during the answer blink.
     */
    public boolean awaitingAnswer = true;
    public boolean answerRight = false;
    /**
     * Background image for levels up to 15; when it is null drawQuestion draws the frame
     * background instead.
     */
    public Image introImage = null;
    /**
     * The question band grows from bandCenterY by bandHalfHeight on each side while bandOpening is
     * set.
     */
    public boolean bandOpening = false;
    public int bandCenterY = 88;
    public int bandHalfHeight = 0;
    /**
     * Offset 0..3 of the marker animation beside the selected answer.
     */
    public int answerMarkerFrame = 0;
    /**
     * Outcome of the quiz episode, read by drawEpisodeResult and drawTextLines.
     */
    public boolean quizWon = false;
    /**
     * First visible line of a long question.
     */
    public int questionScroll = 0;
    /**
     * Two colours each for blinking a right or wrong answer; answerBlinkColors points at one pair.
     */
    public static final int[] rightAnswerColors;
    public static final int[] wrongAnswerColors;
    private static int[] answerBlinkColors;
    /**
     * Wrong answers in the current episode; a second one ends it.
     */
    private static int wrongAnswers;
    /**
     * Texts shown after winning or losing the episode, copied out of quizStrings during loading.
     */
    public String quizWonText = null;
    public String quizLostText = null;
    /**
     * State of the pack opened by loadPack: entry count, start offsets, entry bytes and the stream
     * while reading.
     */
    public static int packEntryCount;
    public static int[] packEntryOffsets;
    public static byte[][] packEntries;
    public static InputStream resourceStream;
    /** Localized texts */
    public static String[] strings;
    /**
     * Question strings, loaded for an episode and dropped once its texts are copied out.
     */
    public static String[] quizStrings;
    /**
     * Link page on screen, 0..6, which is also the row of urls it uses.
     */
    public int promoPage = 0;
    /**
     * Selected entry of that urls row.
     */
    public int promoRow = 0;
    /**
     * Image of the current link page; null asks paintPromo to load it again.
     */
    private static Image promoPageImage;
    /**
     * Shows the two-choice dialog on the link page instead of the page.
     */
    private static boolean promoDialogOpen;
    private static int promoDialogChoice;
    /**
     * Logo drawn above pages 3, 4 and 6.
     */
    public Image logoImage = null;
    /**
     * Three icons of a list page, and the image of its more entry.
     */
    public static Image[] iconImages;
    public static Image moreImage;
    /**
     * Wrapped description of each list entry.
     */
    public String[][] dialogTexts;
    /**
     * Asks paintPromo to build the list icons and texts on the next frame.
     */
    public boolean firstFrame = true;
    /**
     * Entry 0 of pack "/p"; createPaletteImage copies fixed PNG parts from its offsets 0, 12, 20,
     * 25 and 33.
     */
    public static byte[] pngTemplate;
    /**
     * Work buffer holding one PNG at a time; pngLength is the number of bytes written so far.
     */
    public static byte[] pngBuffer;
    /**
     * Bytes of raw image data: one filter byte plus width pixels per row.
     */
    public static int rawDataLength;
    public static int pngLength;
    /**
     * Offset of the chunk type being written; the chunk CRC runs from here.
     */
    public static int chunkStart;
    /**
     * Lookup table for crc32, filled by paintSplash before any PNG is built.
     */
    public static int[] crcTable;
    /**
     * Palette chunk bytes for each palette; createPaletteImage copies paletteLength bytes of one
     * to offset 33.
     */
    public static byte[][] paletteChunks;
    public static byte[] musicData;
    public static boolean soundLoaded;
    public static int paletteLength;
    /**
     * Format of each sound id: 0 for MIDI, 1 for WAV. Only id 11 is WAV.
     */
    public static final int[] soundFormats;
    /**
     * Current player; stopSound closes and clears it.
     */
    private Player player = null;
    /**
     * Id of the sound playing, or -1; several methods test it so a track is not restarted.
     */
    public int musicTrack = -1;
    /**
     * Time base in milliseconds for timed screens and for the name entry key timeout, where -1
     * means no key is pending.
     */
    public static long startTime;
    /**
     * Frames left during which handleKey drops keys; run counts it down once per frame.
     */
    private static int waitTimer;
    /**
     * Set when track 3 reaches its end; hideNotify and updateMenuMusic use it to decide whether to
     * restart it.
     */
    public static boolean trackFinished;
    /**
     * Whether menu music may be started again; selectMenuItem clears it when leaving the main
     * menu.
     */
    private static boolean resumeMusic;
    /**
     * Current screen. renderScreen handles 0 to 27 except 10 and 12.
     */
    public static int state;
    /**
     * Step of the box game while state is 9: 0 host intro, 1 name roulette, 2 board, 3 prize list,
     * 4 offer call, 5 pause menu, 6 quit question, 7 host remark, 9 result.
     */
    public static int gamePhase;
    /**
     * Sound on or off; playSound does nothing while it is false.
     */
    public static boolean audioEnabled;
    /**
     * Wrapped text shared by many screens; null tells the next screen to wrap its text again.
     */
    public static String[] wrappedLines;
    /**
     * Prompt of the splash animation, read from strings[48] on first use.
     */
    public static String splashPrompt;
    /**
     * Frame counter shared by many screens; setScreen resets it to 0, or to -2 for screens 16, 19
     * and 26.
     */
    public static int screenTicks;
    /**
     * Highlighted row of the current menu; on the pause menu it holds the string index 15..19.
     */
    public int selectedRow = 0;
    /**
     * Random source for shuffles, names, host lines and sparkles.
     */
    public static Random random;
    /**
     * Number of lines per text page and the first line of the current page.
     */
    public static int pageLineCount;
    public static int pageFirstLine;
    /**
     * Main text font, loaded at start-up step 4.
     */
    public static SpriteSheet font;
    public static final String version;
    /**
     * True when at least one url is a real link; chooses the main menu list that has the link
     * entry.
     */
    private boolean hasLinks = true;
    /**
     * Whether the link page has been visited; saved in the record and used to stop the marker
     * blink.
     */
    private boolean promoVisited = false;
    /**
     * Number of real links; with exactly one, the link page hides its page arrows.
     */
    private int linkCount = 0;
    /**
     * Seven rows of link targets read from application properties; rows 3 and 4 have four entries,
     * the last being the more entry.
     */
    private static final String[][] urls;
    private SpriteSheet splashSprite = null;
    private SpriteSheet backdropSprite = null;
    private Image boardImage = null;
    private SpriteSheet stripSprite = null;
    private SpriteSheet headingFont = null;
    private SpriteSheet panelFont = null;
    private SpriteSheet phoneSprite = null;
    private SpriteSheet offerFont = null;
    private SpriteSheet prizeFont = null;
    private SpriteSheet panelSprite = null;
    private SpriteSheet iconSprite = null;
    private SpriteSheet buttonSprite = null;
    private SpriteSheet frameSprite = null;
    private SpriteSheet windowSprite = null;
    private SpriteSheet windowArrowSprite = null;
    private SpriteSheet offerSprite = null;
    private SpriteSheet prizeBarSprite = null;
    /**
     * Sheets for the board cases, the box opening and the outcome banner; clearResources drops
     * them.
     */
    private static SpriteSheet boardCaseSprite;
    private static SpriteSheet boxOpeningSprite;
    private static SpriteSheet outcomeSprite;
    /**
     * Two amount fonts for the statistics screen, loaded from pack "/sf".
     */
    public static SpriteSheet numberFont;
    public static SpriteSheet amountFont;
    /**
     * Board screen step: 1 before the soft keys are drawn, 2 while picking and 3 while a box
     * opens.
     */
    private int boardStep = 1;
    /**
     * Keys on the board are ignored while bannerSliding or boxOpening is set.
     */
    private static boolean bannerSliding;
    /**
     * cursorAnimating plays the cursor glint, and cursorFrame is its frame.
     */
    private static boolean cursorAnimating;
    private static boolean boxOpening;
    private static boolean roundOver;
    private static int cursorFrame;
    /**
     * Prize index and 1-based cell number of the kept box, -1 before the first pick.
     */
    private static int keptPrize;
    private static int keptBox;
    /**
     * Current round, counted from 1.
     */
    private static int roundNumber;
    /**
     * Picks in each round, read with roundNumber - 1 as the index for the next round.
     */
    private static final int[] casesPerRound;
    /**
     * Picks left in the current round.
     */
    private static int casesToOpen;
    /**
     * Banner texts: the round label and the picks-left label.
     */
    private static String roundLabel;
    private static String openCountLabel;
    /**
     * X and width of the two banner lines, used while they slide in and when centring them.
     */
    private int roundLabelX = 0;
    private int roundLabelWidth = 0;
    private int openCountLabelX = 0;
    private int openCountLabelWidth = 0;
    /**
     * Per cell index: the opened flag.
     */
    public static final boolean[] caseOpened;
    /**
     * Per prize index: true once that amount is out of play.
     */
    public static final boolean[] amountRemoved;
    /**
     * Per cell index: the prize index it holds, set by shufflePrizes.
     */
    public static final int[] caseValues;
    /**
     * Screen position of each cell, filled by layoutCells.
     */
    public static final int[] caseDrawX;
    public static final int[] caseDrawY;
    /**
     * Indent code of each board row: 0 for none, odd values 11 pixels per unit, even values 23
     * pixels per two units.
     */
    public static final int[] rowAlignment;
    /**
     * Cell values are 1-based: every lookup subtracts 1 before indexing caseValues, so a 0 entry
     * would index -1.
     */
    public static final int[][] caseLayout;
    /**
     * Prize amounts by index. Indices 0..2 are pence and the rest pounds; the list rises from 1P
     * to £250000.
     */
    public static final int[] prizeValues;
    /**
     * Number of board rows, 5.
     */
    public static final int layoutRowCount;
    /**
     * Cells in the longest row and that row's width at 23 pixels per cell.
     */
    public static int longestRowLength;
    private static int longestRowWidth;
    /**
     * Board cursor row and column, indexing caseLayout.
     */
    private static int boardRow;
    private static int boardColumn;
    /**
     * Cursor position before the last key; moveColumn compares against it and drawBoxReveal reads
     * the opened cell from it.
     */
    private static int previousBoardRow;
    private static int previousBoardColumn;
    /**
     * Lowest closed cell index found by countFreeCells.
     */
    private static int firstFreeCell;
    /**
     * Pixels the selected prize bar has slid off the screen, capped at 57 when drawn.
     */
    public static int selectionSlide;
    /**
     * Blink step counter; values 0..5 are blink frames and 6 ends the blink.
     */
    private static int blinkCount;
    /**
     * Y of the selected prize row, found by drawBetGrid.
     */
    private static int selectionY;
    /**
     * Prize index being revealed on the prize list, or -1 for none.
     */
    private static int selectedPrize;
    /**
     * Offer reveal stage 0..3 in callStep 7.
     */
    private static int offerRevealStage;
    /**
     * Index of the last character of the offer text.
     */
    private static int offerLastCharIndex;
    /**
     * 1 redraws the prize list every frame; 2 draws it once and then animates only the selected
     * row.
     */
    private static byte prizeBoardMode;
    /**
     * Sub-step of the offer call in phase 4; see drawBankerCall.
     */
    private static byte callStep;
    /**
     * Index 0..5 of the remark added after the first pick; 1 also shortens the last text page in
     * nextPage.
     */
    public static int remarkIndex;
    /**
     * The current offer and the best offer of the game, both in pence.
     */
    public static int currentOffer;
    public static int bestOffer;
    /**
     * Set when only the kept box and one other remain, so the call ends with the keep or swap
     * choice.
     */
    public static boolean swapChoiceDue;
    /**
     * How many offer characters are shown, counted from the right.
     */
    public int offerRevealIndex = 0;
    /**
     * Box opening frame 0..11 in drawBoxReveal.
     */
    private int animationTick = 0;

    static {
        int[] unusedIntsA = {12, 13, 14};
        countdownFrames = new int[]{9, 8, 7, 6, 5};
        countdownFrameTimes = new int[]{5, 3, 2, 3, 2};
        previousPhase = 0;
        phaseBeforePause = previousPhase;
        hostIntroStep = 62;
        scrollPosition = 0;
        textPanelDirty = true;
        contestantNames = new String[]{"ANNA", "BRUNO", "CLIVE", "DORA", "ELLIS", "FINN", "GRETA", "HUGO", "IRIS", "JONAS", "FINN",
                "KAREN", "LEON", "MAYAC", "NIGEL"};
        backgroundPalette = new int[]{-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
                -9597245, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492, -5557469,
                -5689566, -6149088, -6937315};
        glowPalette = new int[]{-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
                -1367806, -3399168};
        paletteIndex = 0;
        rightChoiceSelected = true;
        choiceBlinkFrame = 0;
        // Bit 128 makes the first drawSprites call switch to the plain progress bar.
        hostAnimations = 128;
        hostFrame = 0;
        progressFrame = 0;
        frameTicks = 0;
        highlightTimer = 0;
        sparkleColors = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
                -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
                -3543932};
        revealNumberOffset = 0;
        revealOffsetX = 4;
        textPanelX = 0;
        textPanelY = 0;
        textPanelWidth = 0;
        textPanelHeight = 0;
        String[] unusedStringsA = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
                "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
                "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4"};
        String[] unusedStringsB = {"6", "6", "6", "6", "5", "5", "7", "6", "2", "5", "5", "5", "8", "6", "6", "6", "7", "6", "6",
                "6", "6", "6", "10", "7", "6", "6", "2", "2", "3", "3", "5", "7", "2", "7", "6", "4", "6", "6", "6",
                "6", "6", "6", "6", "6", "4", "4", "4", "4", "7", "10", "10"};
        progressOutlineColor = -1;
        progressFillColor = -30929;
        loadingPercent = 0;
        optionLabelIds = new int[]{9, 10};
        twoItemLabelIds = new int[]{13, 14};
        confirmOptionTexts = new int[]{41, 42};
        stripRowY = 145;
        stripTileOrder = new int[]{0, 1, 2, 3};
        stripTileIndex = 0;
        centerX = 132;
        centerY = 152;
        offsetX = 0;
        offsetY = 0;
        warmColors = new int[]{-4027866, -2515402, -676045};
        warmColorIndex = 0;
        arrowBounce = 0;
        arrowsMovingIn = false;
        redrawMenuEntries = false;
        markerBlinkTimer = 0;
        entriesWithPromo = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        entriesWithoutPromo = new int[]{1, 2, 4, 5, 6, 7, 8};
        aboutScroll = 0;
        lastWins = new int[10];
        nameBuffer = "";
        keypadChars = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        playerNameLength = 0;
        totalPounds = 0L;
        totalPence = 0;
        levelQuestionTypes = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        // Twenty ascending values from 10000 to 100000; levelQuestionTypes above also has 20 rows.
        targetScores = new int[]{10000, 15000, 20000, 25000, 30000, 32000, 34000, 36000, 38000, 40000, 42000, 44000, 46000,
                48000, 50000, 60000, 70000, 80000, 90000, 100000};
        panelGradient = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        boardGradient = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        boxLeft = new int[]{2, 2, 2, 2};
        boxTop = new int[]{105, 121, 137, 153};
        boxInset = new int[]{2, 2, 2, 2};
        int[] unusedIntsB = {6, 4, 6, 4};
        int[] unusedIntsC = {107, 123, 139, 155};
        cursorBarOffsets = new int[][]{{13, 2}, {7, 7}, {2, 13}};
        quizStep = 2;
        recentTypeOnePicks = new int[40];
        recentTypeTwoPicks = new int[40];
        recentTypeThreePicks = new int[40];
        lastOpenRow = 0;
        gridRow = 0;
        gridColumn = 0;
        selectedLevel = 0;
        rightAnswerColors = new int[]{-13409237, -12855263};
        wrongAnswerColors = new int[]{-65536, -6153959};
        answerBlinkColors = new int[2];
        wrongAnswers = 0;
        promoPageImage = null;
        promoDialogOpen = false;
        promoDialogChoice = 0;
        moreImage = null;
        pngBuffer = new byte[3072];
        pngLength = 0;
        crcTable = new int[256];
        soundFormats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
        startTime = 0L;
        trackFinished = false;
        resumeMusic = true;
        state = 0;
        gamePhase = 0;
        audioEnabled = false;
        splashPrompt = null;
        screenTicks = 0;
        random = new Random();
        pageLineCount = 2;
        pageFirstLine = 0;
        font = null;
        // Read when the class loads, so the MIDlet's shared instance must exist before this class
        // is first used.
        version = GloftDOND.instance.getAppProperty("MIDlet-Version");
        // Empty, missing or NO values are replaced at start-up step 3 by DEL or NOLINK.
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
        boardCaseSprite = null;
        boxOpeningSprite = null;
        outcomeSprite = null;
        numberFont = null;
        amountFont = null;
        bannerSliding = false;
        cursorAnimating = false;
        boxOpening = false;
        roundOver = false;
        cursorFrame = 0;
        keptPrize = -1;
        keptBox = -1;
        roundNumber = 1;
        // Seven rounds of 5, 3, 3, 3, 3, 3 and 1 picks, 21 in all, which with the kept box covers
        // the 22 cells.
        casesPerRound = new int[]{5, 3, 3, 3, 3, 3, 1};
        casesToOpen = casesPerRound[0];
        roundLabel = null;
        openCountLabel = null;
        caseOpened = new boolean[22];
        amountRemoved = new boolean[22];
        caseValues = new int[22];
        caseDrawX = new int[22];
        caseDrawY = new int[22];
        rowAlignment = new int[]{1, 0, 1, 0, 1};
        // Rows of 4, 5, 4, 5 and 4 cells hold the 1-based cell numbers 22 down to 1, so cell 1 is
        // the last cell of the bottom row.
        caseLayout = new int[][]{{22, 21, 20, 19}, {18, 17, 16, 15, 14}, {13, 12, 11, 10}, {9, 8, 7, 6, 5}, {4, 3, 2, 1}};
        // Indices 0..2 are in pence and the rest in pounds; shufflePrizes deals each index to one
        // cell.
        prizeValues = new int[]{1, 10, 50, 1, 5, 10, 50, 100, 250, 500, 750, 1000, 3000, 5000, 10000, 15000, 20000, 35000,
                50000, 75000, 100000, 250000};
        layoutRowCount = caseLayout.length;
        longestRowLength = 0;
        longestRowWidth = 0;
        boardRow = 0;
        boardColumn = 0;
        previousBoardRow = boardRow;
        previousBoardColumn = boardColumn;
        firstFreeCell = -1;
        selectionSlide = 0;
        blinkCount = 0;
        selectionY = 0;
        selectedPrize = 0;
        offerRevealStage = 0;
        offerLastCharIndex = 0;
        prizeBoardMode = 1;
        callStep = 1;
        remarkIndex = -1;
        currentOffer = 0;
        bestOffer = 0;
        swapChoiceDue = false;
    }

    /**
     * Takes the full screen and starts run on a new thread; after that first call run queues
     * itself with callSerially, so later frames run through the display's serial queue.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        state = 0;
        startTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    // Draws the left and right soft-key labels.
    public static final void drawSoftKeyLabels(Graphics graphics, int rightIndex, int leftIndex) {
        font.drawString(graphics, strings[leftIndex], 2, 169);
        // The right label ends 2 pixels from the right edge of the 132-pixel screen; both labels
        // sit at y 169 on the bottom line. The right label's index is the first argument.
        int rightX = 132 - font.stringWidth(strings[rightIndex]) - 2;
        font.drawString(graphics, strings[rightIndex], rightX, 169);
    }

    /**
     * Each edge is drawn as thickness parallel lines. Each step moves one pixel further out and
     * one pixel further up at the top and down at the bottom, and a thickness of 0 or less draws
     * nothing. The right-hand edge starts width pixels left of x1 and moves right as step grows;
     * with thickness 3 its lines start at x1 - width, x1 - width + 1 and x1 - width + 2. It mirrors
     * the left edge's slant, so its lower end lies x2 - x1 pixels the other way.
     */
    public final void drawSlantedEdges(Graphics graphics, int x1, int y1, int x2, int y2, int width, boolean drawLeft,
            boolean drawRight, int thickness) {
        if (drawLeft) {
            for (int step = 0; step < thickness; step++) {
                graphics.drawLine(x1 - step, y1 - step, x2 - step, y2 + step);
            }
        }
        if (drawRight) {
            int startX = x1 - width;
            int endX = startX - (x2 - x1);
            for (int step = 0; step < thickness; step++) {
                graphics.drawLine(startX + step, y1 - step, endX + step, y2 + step);
            }
        }
    }

    /**
     * Runs only after a hide, or at start: resets the confirm option, forces a full redraw, clears
     * the pending key and blocks keys for 6 frames.
     */
    public final void showNotify() {
        if (!isHidden) {
            return;
        }
        confirmOption = 1;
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
     * Ignored unless the canvas is ready and gamePhase is neither 5 nor 6; in those two phases
     * only a redraw is requested. Otherwise music stops, and resumeMusic records whether track 3
     * was still playing so it can be restarted on return. In state 9 the level is restarted with
     * beginLevel. In state 8 with quizStep above 4 the game moves to the pause menu (state 20)
     * and keeps state 15 as the state to return to.
     */
    public final void hideNotify() {
        if (ready && gamePhase != 5 && gamePhase != 6) {
            isHidden = true;
            ready = false;
            // Only track 3 remembers whether to resume; any other track is simply stopped.
            if (musicTrack == 3) {
                if (!trackFinished) {
                    resumeMusic = true;
                } else {
                    resumeMusic = false;
                }
            }
            stopSound();
            isPaused = true;
            if (state == 9) {
                beginLevel();
            } else if (state == 8 && quizStep > 4) {
                selectedRow = 15;
                state = 20;
            }
            isViewportDirty = true;
            setWaitTimer(6);
            return;
        }
        isViewportDirty = true;
    }

    /**
     * Runs one frame: counts waitTimer down, sleeps 5 ms, asks for a repaint and queues itself
     * again. Once exitRequested is set it calls destroyApp instead and queues nothing, which ends
     * the loop.
     */
    public final void run() {
        if (!exitRequested) {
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
     * gamePhase is 5. Drawing happens only when isViewportDirty is set, so code that changes the
     * picture must set that flag.
     */
    public final void paint(Graphics graphics) {
        if (lastKey != -1) {
            updateScene();
        }
        if (gamePhase != 5) {
            updateTransitions();
        }
        if (isViewportDirty) {
            isViewportDirty = false;
            renderScreen(graphics);
        }
        lastKey = -1;
    }

    /**
     * Draws the screen for the current state. States without a case draw nothing, and
     * updateMenuMusic runs after every state drawn.
     */
    public final void renderScreen(Graphics graphics) {
        if (isPaused) {
            return;
        }
        switch (state) {
            case 0:
                paintSplash(graphics);
                break;
            case 1:
                paintStartupLoading(graphics);
                break;
            case 2:
                paintIntro(graphics);
                break;
            case 3:
                paintLogo(graphics);
                break;
            case 4:
                paintInstructions(graphics);
                break;
            case 5:
                paintTitle(graphics);
                break;
            case 6:
                paintSplashAnimation(graphics);
                break;
            case 7:
                drawMainMenu(graphics, font);
                break;
            case 8:
                paintScreen(graphics);
                break;
            case 9:
                drawState(graphics);
                break;
            case 11:
                // Page 0 shows the totals and any other value the chart.
                if (statisticsPage == 0) {
                    drawStatisticsTotals(graphics);
                    break;
                }
                drawChartScreen(graphics);
                break;
            case 13:
                paintPromo(graphics);
                break;
            case 14:
                drawAboutScreen(graphics);
                break;
            case 15:
                drawTitleScreen(graphics);
                break;
            case 16:
                paintGameLoading(graphics);
                break;
            case 17:
                drawNameEntry(graphics);
                break;
            case 18:
                paintLinkNotice(graphics);
                break;
            case 19:
                drawReloadingScreen(graphics);
                break;
            case 20:
                drawMenu(graphics);
                break;
            case 21:
                drawMessage(graphics);
                break;
            case 22:
                drawTwoItemMenu(graphics);
                break;
            case 23:
                drawHelpPage(graphics);
                break;
            case 24:
                drawControlsScreen(graphics);
                break;
            case 25:
                drawOptionsScreen(graphics);
                break;
            case 26:
                drawResetConfirm(graphics);
                break;
            case 27:
                drawMessageScreen(graphics);
                break;
            default:
                break;
        }
        updateMenuMusic();
    }

    /**
     * Screens 16, 19 and 26 start screenTicks at -2 instead of 0, two below the others. Every
     * screen change also resets frameTicks, forces a full redraw and sets waitTimer to 3 frames.
     */
    private void setScreen(int newState) {
        if (newState != 16 && newState != 19 && newState != 26) {
            screenTicks = 0;
        } else {
            screenTicks = -2;
        }
        frameTicks = 0;
        state = newState;
        isViewportDirty = true;
        screenChanged = true;
        // Entering the main menu clears the quiz flags, drops the quiz sheets and starts the
        // arrows fully out.
        if (newState == 7) {
            loadingPercent = 0;
            quizMode = false;
            quizInProgress = false;
            quizStep = 1;
            // Releases the intro resources before the main menu.
            if (quizFont != null) {
                introImage = null;
                quizSprite = null;
                quizStrings = null;
                quizFont = null;
            }
            selectedRow = mainMenuRow;
            arrowBounce = 4;
            arrowsMovingIn = true;
            centerX = 132;
            centerY = 154;
        }
        // Every screen change restarts the main menu frame opening from zero size at (66, 88).
        centerX = 66;
        centerY = 88;
        offsetX = 0;
        offsetY = 0;
        setWaitTimer(3);
    }

    /**
     * Fills the 132x176 screen black inside the current clip; callers set a clip first to clear
     * only part of it.
     */
    private void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
    }

    /**
     * Returns null instead of throwing when the image cannot be created.
     */
    private Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Centres text in headingFont across the screen; 132 - w >> 1 is (132 - w) / 2 because
     * subtraction binds tighter than the shift.
     */
    private void drawCenteredText(Graphics graphics, String text, int y) {
        int textWidth = headingFont.stringWidth(text);
        headingFont.drawString(graphics, text, 132 - textWidth >> 1, y);
    }

    /**
     * The common background: frame 0 of the board backdrop centred on the screen.
     */
    private void drawBackdrop(Graphics graphics) {
        backdropSprite.drawFrame(graphics, 0, 66, 88, 0, 0, 0);
    }

    /**
     * Blocks key input for the given number of frames; handleKey drops keys while the count is
     * above 0.
     */
    public static final void setWaitTimer(int frames) {
        waitTimer = frames;
    }

    /**
     * Entry point for key events. In callStep 7 of the box game the listed raw codes only restart
     * the 3-frame wait, so they never reach the offer reveal; every other code goes through
     * handleKey.
     */
    public final void keyPressed(int keyCode) {
        if ((callStep == 7) && (state == 9) && (gamePhase == 4)) {
            if ((keyCode == -26) || (keyCode == 6) || (keyCode == -62) || (keyCode == 3) || (keyCode == 5)) {
                setWaitTimer(3);
                return;
            }
        }

        handleKey(keyCode);
    }

    /**
     * Latches the action for the next paint; a second press before that paint replaces the first.
     */
    public final void handleKey(int keyCode) {
        if (waitTimer > 0) {
            return;
        }
        lastKey = keyToAction(keyCode);
    }

    /**
     * Maps device key codes to action codes: digits 0..9 give 1..10, star 11, pound 12, and the
     * listed negative codes 13..19. Handlers read 3 and 13 as up, 9 and 14 as down, 5 and 15 as
     * left, 7 and 16 as right, 6 and 17 as select, and use 18 and 19 for confirm or pause and for
     * back.
     */
    public final int keyToAction(int keyCode) {
        switch (keyCode) {
        case -1:
            return 19;
        case -4:
            return 18;
        case -26:
            return 17;
        case -62:
            return 16;
        case -61:
            return 15;
        case -60:
            return 14;
        case -59:
            return 13;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 3;
        case KEY_NUM3:
            return 4;
        case KEY_NUM4:
            return 5;
        case KEY_NUM5:
            return 6;
        case KEY_NUM6:
            return 7;
        case KEY_NUM7:
            return 8;
        case KEY_NUM8:
            return 9;
        case KEY_NUM9:
            return 10;
        case KEY_POUND:
            return 12;
        case KEY_STAR:
            return 11;
        }

        return -1;
    }

    /**
     * Exactly one handler runs per tick, chosen by state.
     */
    public final void updateScene() {
        if (state == 9) {
            handleBoxGameKey();
            return;
        }

        if (state == 8) {
            updateScreen();
            return;
        }

        if (state == 20) {
            handleMenuKey();
            return;
        }
        if (state == 21) {
            handleRetry();
            return;
        }
        if (state == 7) {
            handleMenuNavigation();
            return;
        }
        if (state == 17) {
            handleNameKey();
            return;
        }
        if (state == 14) {
            handleScrollKeys();
            return;
        }
        if (state == 25) {
            handleToggleKeys();
            return;
        }
        if (state == 27) {
            handleGameOverKeys();
            return;
        }
        if (state == 22) {
            handleTwoItemKeys();
            return;
        }
        if (state == 23) {
            handleListKeys();
            return;
        }
        if (state == 24) {
            handleBack();
            return;
        }
        if (state == 11) {
            handleStatisticsKey();
            return;
        }
        if (state == 13) {
            handlePromoKey();
            return;
        }
        if (state == 18) {
            handlePromoSoftKey();
            return;
        }

        // Any key leaves the splash animation for the main menu and drops its image.
        if (state == 6) {
            boardImage = null;
            setScreen(7);
            selectedRow = 0;
            lastKey = -1;
            return;
        }

        // The sound question: 18 turns sound on, 19 off, and either moves to the splash animation;
        // the bar colours are set on every key.
        if (state == 5) {
            if (lastKey == 18) {
                audioEnabled = true;
                setScreen(6);
            } else if (lastKey == 19) {
                audioEnabled = false;
                setScreen(6);
            }
            progressOutlineColor = -65536;
            progressFillColor = -30929;
            return;
        }

        if (state == 15) {
            handleMenuAction();
            return;
        }
    }

    /**
     * Runs per-frame logic that needs no key: box game timers, the name entry timeout and the
     * timed start-up screens. Start-up runs 0 for 3 seconds, then 1, which moves to 3 itself; 3
     * shows for 52 frames and loads the logo for 2; 2 and 4 each wait 5 seconds, ending at 5.
     */
    public final void updateTransitions() {
        if (state == 9) {
            updatePhase();
            return;
        }

        if (state == 17) {
            updateCharTimeout();
            return;
        }

        if (state == 3) {
            if (screenTicks++ > 50) {
                boardImage = loadImage("/logo.png");
                setScreen(2);
            }
        } else if (state == 4) {
            // startTime is reset after each switch so the next screen's timeout counts from
            // the switch.
            if (System.currentTimeMillis() - startTime > 5000L) {
                wrappedLines = null;
                setScreen(5);
                startTime = System.currentTimeMillis();
            }
        } else if (state == 2) {
            if (System.currentTimeMillis() - startTime > 5000L) {
                wrappedLines = null;
                setScreen(4);
                startTime = System.currentTimeMillis();
            }
        } else if ((state == 0) && (System.currentTimeMillis() - startTime > 3000L)) {
            setScreen(1);
        }
    }

    /**
     * Draws the box game step for gamePhase, then, after the first full frame, the text panel
     * overlay if one is pending.
     */
    private void drawState(Graphics graphics) {
        switch (gamePhase) {
        case 1:
            drawContestantRoulette(graphics);
            break;
        case 0:
            drawHostIntro(graphics);
            break;
        case 2:
            drawBoardPhase(graphics);
            break;
        case 3:
            drawPhase(graphics);
            break;
        case 4:
            drawBankerCall(graphics);
            break;
        case 9:
            drawResultScreen(graphics);
            break;
        case 6:
            drawMessage(graphics);
            break;
        case 7:
            drawPrizeScreen(graphics);
            break;
        case 5:
            drawMenu(graphics);
            break;
        default:
            break;
        }

        // The overlay is drawn at most once, on the first call after the state's first frame, and
        // then textPanelDirty is cleared.
        if ((textPanelDirty) && (!screenChanged)) {
            if (wrappedLines != null) {
                redrawTextPanel(graphics, textPanelX, textPanelY, textPanelWidth, textPanelHeight);
            }
            textPanelDirty = false;
        }
    }

    /**
     * Changes the box game phase and resets the shared timers, the redraw flags and the pending
     * key. Entering the pause phase 5 stops the sound when sound is on.
     */
    private void setGamePhase(int newPhase) {
        if (newPhase != 5) {
            phaseBeforePause = newPhase;
        }
        if (newPhase == 0) {
            soundDelayTicks = 0;
        }
        // Every phase change starts the wait timer, so keys pressed right around the change are
        // ignored.
        setWaitTimer(3);
        frameTicks = 0;
        screenChanged = true;
        isViewportDirty = true;
        lastKey = -1;
        // The previous phase is saved before it is overwritten. phaseBeforePause keeps the last
        // phase other than 5.
        previousPhase = gamePhase;
        gamePhase = newPhase;

        if ((audioEnabled) && (gamePhase == 5)) {
            stopSound();
        }
        // The offer sheets are only needed during the call, so returning to the board drops them;
        // tickState loads them again for callStep 8.
        if (gamePhase == 2) {
            offerSprite = null;
            offerFont = null;
        }
    }

    /**
     * Opens the pause menu of the box game: phase 5 with entry 15, the first menu string,
     * highlighted.
     */
    private void beginLevel() {
        selectedRow = 15;
        isViewportDirty = true;
        setGamePhase(5);
    }

    /**
     * Per-frame box game logic for the phases that run timers; the other phases only react to
     * keys.
     */
    private void updatePhase() {
        if (gamePhase == 4) {
            tickState();
            return;
        }
        if (gamePhase == 3) {
            updateCountdown();
            return;
        }
        if (gamePhase == 0) {
            updateHostIntro();
            return;
        }
        if (gamePhase == 7) {
            checkIntroTimeout();
            return;
        }
    }

    /**
     * Sends the key to the handler of the current phase; the result phase 9 takes keys only after
     * the score has been recorded.
     */
    private void handleBoxGameKey() {
        if (gamePhase == 2) {
            handleBoardKey();
            return;
        }

        if (gamePhase == 4) {
            handleKeyState();
            return;
        }

        if (gamePhase == 3) {
            checkStateChange();
            return;
        }

        if (gamePhase == 5) {
            handleMenuKey();
            return;
        }

        if (gamePhase == 6) {
            handleRetry();
            return;
        }

        if (gamePhase == 9) {
            if (!winToRecord) {
                advanceResult();
            }
        } else if (gamePhase == 0) {
            updateMenu();
        } else if (gamePhase == 7) {
            handleIntroInput();
        }
    }

    /**
     * Draws the host intro, phase 0. The static layer is drawn once per screenChanged; the host
     * sprites and blinking cursor are redrawn every frame, and track 1 starts on the second frame
     * of the phase.
     */
    private void drawHostIntro(Graphics graphics) {
        if (screenChanged) {
            drawHostBackdrop(graphics);

            // The resting pose, the last opening frame, is used once the blink of step 63 has
            // played after its progress passes, and for steps 64 to 66.
            if (((hostIntroStep == 63) && (scrollPosition >= 2 * pageLineCount)) || ((hostIntroStep > 63) && (hostIntroStep < 67))) {
                panelSprite.drawFrame(graphics, openingFrames[openingFrames.length - 1], 68, 112, 0, 0, 0);
            } else {
                panelSprite.drawFrame(graphics, 0, 68, 112, 0, 0, 0);
            }
            drawSoftKeyLabels(graphics, 38, 37);
            screenChanged = false;
        }
        drawSprites(graphics);
        drawBlinkCursor(graphics);

        if ((musicTrack != 1) && (soundDelayTicks++ == 1)) {
            playSound(1);
        }
    }

    /**
     * Redraws the background for the current phase; the host intro and the call use different
     * backdrops. Many partial redraws call this inside a clip to erase one area.
     */
    private void drawScreen(Graphics graphics) {
        if (gamePhase == 0) {
            drawHostBackdrop(graphics);
        } else {
            drawCallBackdrop(graphics);
        }
    }

    private void drawHostBackdrop(Graphics graphics) {
        clearScreen(graphics);

        buttonSprite.drawFrame(graphics, 0, 68, 116, 0, 0, 0);
        iconSprite.drawFrame(graphics, 0, 68, 112, 0, 0, 0);
    }

    /**
     * Also sets isViewportDirty on every call, which keeps the phases that call it animating.
     */
    private void drawBlinkCursor(Graphics graphics) {
        if (cursorBlinkTicks++ > 50) {
            cursorBlinkTicks = 0;
            panelSprite.drawFrameEx(graphics, 12, 1, 68, 112, 0, 0, 0);
        } else if (cursorBlinkTicks >= 50) {
            panelSprite.drawFrameEx(graphics, 12, 0, 68, 112, 0, 0, 0);
        }
        isViewportDirty = true;
    }

    /**
     * Moves to the next intro page or ends the intro. Steps 63 and 64 show their own texts, step
     * 65 shows one of texts 66..69 at random and step 66 shows text 65; after 66 the name roulette
     * (phase 1) starts.
     */
    private void advanceIntro() {
        screenTicks = 0;
        if (hostIntroStep < 66) {
            hostIntroStep++;
            wrappedLines = null;
            if (hostIntroStep == 65) {
                setupText(66 + Math.abs(random.nextInt()) % 4, "", 110, -1);
            } else if (hostIntroStep == 66) {
                setupText(65, "", 110, -1);
            } else {
                setupText(hostIntroStep, "", 110, -1);
            }
        } else {
            playerNameWidth = headingFont.stringWidth(playerName);
            hostIntroStep = 67;
            nameFull = false;
            setGamePhase(1);
            screenTicks = 0;
        }
        isViewportDirty = true;
    }

    /**
     * Resets all per-game state and opens the board, phase 2, with its first text; the offer cut
     * restarts at 5 percent and track 2 starts.
     */
    private void startBoxGame() {
        soundDelayTicks = 0;
        callStep = 1;
        bestOffer = 0;
        wonByDeal = false;
        noDealChosen = false;
        roundNumber = 1;
        casesToOpen = casesPerRound[0];
        boardRow = 0;
        boardColumn = 0;
        screenTicks = 0;
        offerRevealIndex = 0;
        offerRevealStage = 0;
        offerLastCharIndex = 0;
        offerCutPercent = 5;
        keptPrize = -1;
        setGamePhase(2);
        resetRound();
        pageLineCount = 2;
        pageFirstLine = 0;
        wrappedLines = null;
        // Text 74 is wrapped at 110 pixels and shown in the panel below the board until the first
        // pick.
        wrappedLines = panelFont.wrapText(strings[74], 110);
        iconSprite = null;
        boardStep = 1;
        if (gamePhase == 2) {
            playSound(2);
        }
        lastKey = -1;
        isViewportDirty = true;
    }

    /**
     * Advances the intro on its own every 42 frames; once hostIntroStep is 67 the same wait starts
     * the box game.
     */
    private void updateHostIntro() {
        if (hostIntroStep < 67) {
            if (screenTicks++ > 40) {
                advanceIntro();
                screenTicks = 0;
            }
        } else if (screenTicks++ > 40) {
            screenTicks = 0;
            startBoxGame();
        }
    }

    /**
     * Keys in phase 0. 18 pauses. During the intro, 17 and 6 go to the next page and 19 skips to
     * the roulette; after it, 19, 17 and 6 start the box game.
     */
    private void updateMenu() {
        if (hostIntroStep < 67) {
            if (lastKey == 18) {
                beginLevel();
                return;
            }

            if ((lastKey == 17) || (lastKey == 6)) {
                advanceIntro();
                return;
            }

            if (lastKey == 19) {
                hostIntroStep = 67;
                playerNameWidth = headingFont.stringWidth(playerName);
                setGamePhase(1);
                return;
            }
        } else {
            if ((lastKey == 19) || (lastKey == 17) || (lastKey == 6)) {
                startBoxGame();
                return;
            }

            if (lastKey == 18) {
                beginLevel();
                return;
            }
        }
    }

    /**
     * Flashes six random names for three frames each, then the player's name for 16 frames, then
     * sets up the host's question with the name and returns to phase 0. On any drawing error it
     * skips straight to phase 0.
     */
    private void drawContestantRoulette(Graphics graphics) {
        clearScreen(graphics);
        try {
            drawScrollBackground(graphics);
            if ((pickNextName) && (namesShown < 6)) {
                // nextInt % length lies in -14..14, so Math.abs gives an index 0..14.
                contestantIndex = Math.abs(random.nextInt() % contestantNames.length);
                pickNextName = false;
                screenTicks = 0;
            }
            if (namesShown < 6) {
                headingFont.drawStringInRect(graphics, contestantNames[contestantIndex], 0, 0, 132, 176, 7, 3);
                if (screenTicks++ > 1) {
                    namesShown++;
                    pickNextName = true;
                }
            } else {
                if (playerNameWidth < 76) {
                    headingFont.drawStringInRect(graphics, playerName, 0, 0, 132, 176, 7, 3);
                } else {
                    font.drawStringInRect(graphics, playerName, 0, 0, 132, 176, 7, 3);
                }
                if (screenTicks++ > 14) {
                    namesShown = 0;
                    pickNextName = true;
                    // One of texts 70..73 at random, with the player's name and a question mark
                    // appended.
                    setupText(70 + Math.abs(random.nextInt()) % 4, new StringBuffer().append(playerName).append(" ?").toString(), 110, -1);
                    // The strip sheet and board image are released here because the next phases do
                    // not draw them.
                    boardImage = null;
                    stripSprite = null;
                    SpriteSheet.busy = false;
                    setGamePhase(0);
                    screenTicks = 0;
                }
            }
        } catch (Exception e) {
            namesShown = 0;
            pickNextName = true;
            boardImage = null;
            stripSprite = null;
            setGamePhase(0);
        }
        isViewportDirty = true;
    }

    // Fills the screen and tiles the scrolling side strips from bottom to top.
    private void drawScrollBackground(Graphics graphics) {
        graphics.setColor(2775070);
        graphics.fillRect(0, 0, 132, 176);
        stripRowY = 145;
        // Rows are drawn at y 145, 114, ..., -41, seven in all, so each call moves stripTileIndex
        // on by seven, which on four tiles shifts the pattern by three.
        while (stripRowY > -62) {
            // stripTileIndex carries over between calls, which makes the strips scroll. It wraps
            // here before it is used.
            if (stripTileIndex >= stripTileOrder.length) {
                stripTileIndex = 0;
            }
            stripSprite.drawFrameEx(graphics, 0, stripTileOrder[stripTileIndex], 0, stripRowY, 0, 0, 0);
            stripSprite.drawFrameEx(graphics, 0, stripTileOrder[stripTileIndex], 132, stripRowY, 1, 0, 0);
            stripTileIndex++;
            stripRowY -= 31;
        }
    }

    /**
     * Prepares a new board: the longest row (5 cells, 115 pixels), a fresh deal and the cell
     * positions.
     */
    private void setupBoard() {
        longestRowLength = computeMaxRowLength();
        longestRowWidth = longestRowLength * 23;
        shufflePrizes();
        layoutCells();
    }

    /**
     * Returns the most cells in any row of caseLayout; 5 for the table in the static block.
     */
    public static final int computeMaxRowLength() {
        int maxLength = 0;
        for (int row = layoutRowCount - 1; row >= 0; row--) {
            if (caseLayout[row].length > maxLength) {
                maxLength = caseLayout[row].length;
            }
        }
        return maxLength;
    }

    // Deals the 22 prizes into the cells in random order, each prize once.
    private void shufflePrizes() {
        keptBox = -1;
        int count = 0;
        // Math.abs of nextInt % 22 gives 0..21.
        caseValues[0] = Math.abs(random.nextInt() % 22);
        caseOpened[0] = false;
        amountRemoved[0] = false;
        count++;
        boolean done = false;
        // Draws until a value not yet dealt turns up, retrying repeats, and stops once all 22
        // indices are placed.
        while (!done) {
            boolean unique = true;
            int prize = Math.abs(random.nextInt() % 22);
            for (int index = 0; index < count; index++) {
                if (caseValues[index] == prize) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                caseValues[count] = prize;
                caseOpened[count] = false;
                amountRemoved[count] = false;
                if (++count > 21) {
                    done = true;
                }
            }
        }
    }

    // Computes the screen position of each cell from its row and the row's indent.
    private void layoutCells() {
        // Worked example: row 0 has alignment 1, so an indent of 11, and its first cell, number
        // 22, lands at (20, 10); cell 1, last in row 4, lands at (89, 110).
        for (int row = layoutRowCount - 1; row >= 0; row--) {
            int indent;
            if (rowAlignment[row] == 0) {
                indent = 0;
            } else if (rowAlignment[row] % 2 == 0) {
                // Alignment values 2, 4 and so on would indent whole cells of 23 pixels; the table
                // uses only 0 and 1.
                indent = (rowAlignment[row] >> 1) * 23;
            } else {
                indent = rowAlignment[row] * 11;
            }
            for (int col = caseLayout[row].length - 1; col >= 0; col--) {
                // caseLayout holds 1-based cell numbers, so each is shifted down by one to index
                // caseDrawX and caseDrawY. Cells are 23 px apart across and 25 px down from (9, 10).
                caseDrawX[caseLayout[row][col] - 1] = 9 + indent + col * 23;
                caseDrawY[caseLayout[row][col] - 1] = 10 + row * 25;
            }
        }
    }

    /**
     * Loads the board backdrop from pack "/sb"; also called on demand after it has been released.
     */
    private void loadBoardSprites() {
        loadPack("/sb");
        backdropSprite = loadSprite(0, 0, null);
        releasePack();
    }

    /**
     * Draws phase 2. Step 1 waits for the round banner with keys blocked and then moves to step 2;
     * step 3 shows a box opening; step 2 is normal picking and starts track 2 once per
     * boardMusicDue.
     */
    private void drawBoardPhase(Graphics graphics) {
        if (backdropSprite == null) {
            loadBoardSprites();
        }
        if (boardStep == 1) {
            textPanelDirty = false;
            if (!bannerSliding) {
                drawSoftKeyLabels(graphics, 38, 39);
                boardStep = 2;
            }
            setWaitTimer(3);
            drawBoardScreen(graphics);
        } else if (boardStep == 3) {
            drawBoardScreen(graphics);
            drawBoxReveal(graphics);
            isViewportDirty = true;
        } else {
            drawBoardScreen(graphics);
            if (boardStep != 3) {
                drawCursor(graphics);
            } else {
                drawBoxReveal(graphics);
            }
            if ((musicTrack != 2) && (boardMusicDue)) {
                boardMusicDue = false;
                playSound(2);
            }
        }
        isViewportDirty = true;
    }

    /**
     * Draws the board: every closed cell except the one under the cursor, the banner or text
     * panel, and then the cursor or the reveal. The cursor cell is skipped because drawCursor or
     * the banner code draws it on top.
     */
    private void drawBoardScreen(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        for (int cell = 0; cell < 22; cell++) {
            if ((!caseOpened[cell]) && (cell != caseLayout[boardRow][boardColumn] - 1)) {
                boardCaseSprite.drawFrame(graphics, 8 + cell, caseDrawX[cell], caseDrawY[cell], 0, 0, 0);
            }
        }
        if (!bannerSliding) {
            drawSoftKeyLabels(graphics, 38, 39);
        }
        if (!bannerSliding) {
            if (keptPrize != -1) {
                font.drawString(graphics, roundLabel, 132 - roundLabelWidth >> 1, 147);
                font.drawString(graphics, openCountLabel, 132 - openCountLabelWidth >> 1, 156);
            } else {
                // The panel sits above the soft keys: for 2 lines it is 22 pixels high at y 144.
                drawTextPanel(graphics, wrappedLines, 11, 176 - wrappedLines.length * 8 - 6 - 7 - 2 - 1, 110, wrappedLines.length * 8 + 6);
            }
        }
        if (bannerSliding) {
            slideBanner(graphics);
            boardCaseSprite.drawFrame(graphics, 8 + (caseLayout[boardRow][boardColumn] - 1), caseDrawX[caseLayout[boardRow][boardColumn] - 1], caseDrawY[caseLayout[boardRow][boardColumn] - 1], 0, 0, 0);
            return;
        }
        if (!boxOpening) {
            drawCursor(graphics);
            return;
        }
        drawBoxReveal(graphics);
    }

    // Slides the two banner lines in from opposite sides until they are centred.
    private void slideBanner(Graphics graphics) {
        font.drawString(graphics, roundLabel, roundLabelX, 147);
        font.drawString(graphics, openCountLabel, openCountLabelX, 156);
        // The round label moves right and the count label left, 8 pixels per frame, until the
        // round label reaches its centre; both are then snapped to the exact centre.
        if (roundLabelX < 132 - roundLabelWidth >> 1) {
            roundLabelX += 8;
            openCountLabelX -= 8;
        } else {
            bannerSliding = false;
            boardMusicDue = true;
        }
        if ((roundLabelX > 132 - roundLabelWidth >> 1) || (!bannerSliding)) {
            roundLabelX = 132 - roundLabelWidth >> 1;
            openCountLabelX = 132 - openCountLabelWidth >> 1;
            bannerSliding = false;
            boardMusicDue = true;
        }
    }

    /**
     * Draws the cell under the cursor with frame 30 + cell and a glint overlay. While animating,
     * the overlay plays frames 2 to 6 for two calls each and 7 once, then rests on frame 2 for
     * about eleven calls before playing again.
     */
    private void drawCursor(Graphics graphics) {
        boardCaseSprite.drawFrame(graphics, 30 + (caseLayout[boardRow][boardColumn] - 1), caseDrawX[caseLayout[boardRow][boardColumn] - 1], caseDrawY[caseLayout[boardRow][boardColumn] - 1], 0, 0, 0);
        boardCaseSprite.drawFrame(graphics, 2 + cursorFrame, caseDrawX[caseLayout[boardRow][boardColumn] - 1], caseDrawY[caseLayout[boardRow][boardColumn] - 1], 0, 0, 0);
        if ((2 + cursorFrame < 7) && (cursorAnimating)) {
            if (screenTicks++ >= 1) {
                screenTicks = 0;
                cursorFrame++;
                return;
            }
        } else {
            cursorAnimating = false;
            cursorFrame = 0;
            if (screenTicks++ > 10) {
                screenTicks = 0;
                cursorAnimating = true;
            }
        }
    }

    // Opens the cell under the cursor; the first pick becomes the kept cell.
    private void openSelectedCell() {
        screenTicks = 0;
        selectionSlide = 0;
        caseOpened[caseLayout[boardRow][boardColumn] - 1] = true;
        amountRemoved[caseValues[caseLayout[boardRow][boardColumn] - 1]] = true;
        // The first pick only sets the kept prize and cell. keptBox stores the 1-based cell
        // number, not the index, and amountRemoved is indexed by prize value.
        if (keptPrize == -1) {
            setGamePhase(4);
            keptPrize = caseValues[caseLayout[boardRow][boardColumn] - 1];
            keptBox = caseLayout[boardRow][boardColumn];
            wrappedLines = null;
            remarkIndex = Math.abs(random.nextInt() % 6);
            setupText(79, new StringBuffer().append(caseLayout[boardRow][boardColumn]).append(strings[80]).append(" ^ ").append(strings[81 + remarkIndex]).toString(),
                    120, 2);
            screenTicks = 0;
            afterFirstPick();
            return;
        }
        pageLineCount = 2;
        scrollPosition = 0;
        pageFirstLine = 0;
        // Picks are counted only while rounds remain in casesPerRound. Once roundNumber reaches its
        // length, opening a cell changes neither the counts nor the state.
        if (roundNumber < casesPerRound.length) {
            casesToOpen--;
            // When the round's picks run out, the next round's count is loaded and roundOver
            // is set. Otherwise the banner shows the picks left, using text 77 for more than one
            // and 78 for exactly one.
            if (casesToOpen < 1) {
                casesToOpen = casesPerRound[roundNumber];
                roundNumber++;
                roundOver = true;
            } else {
                roundOver = false;
                openCountLabel = new StringBuffer().append(strings[76]).append(" ").append(casesToOpen).append(strings[casesToOpen > 1 ? 77 : 78]).toString();
                openCountLabelWidth = font.stringWidth(openCountLabel);
            }
            int prize;
            // Prize indices 0, 1, 20 and 21, the two smallest and two largest amounts, interrupt
            // with a host remark in phase 7: texts 174..177 for the top two, 178..180 for 1P and
            // 181..183 for 10P.
            if ((prize = caseValues[caseLayout[boardRow][boardColumn] - 1]) == 0 || prize == 1 || prize == 20 || prize == 21) {
                if (menuSprite == null) {
                    loadPack("/s");
                    menuSprite = loadSprite(0, 0, null);
                    releasePack();
                }
                int textId = 0;
                setGamePhase(7);
                if (prize == 21) {
                    menuSprite.placeSprite(0, 66, 125);
                }
                if (prize >= 20) {
                    textId = 174 + Math.abs(random.nextInt() % 4);
                } else if (prize == 0) {
                    textId = 178 + Math.abs(random.nextInt() % 3);
                } else if (prize == 1) {
                    textId = 181 + Math.abs(random.nextInt() % 3);
                }
                setupText(textId, "", 120, -1);
                return;
            }
            // Any other amount goes to the prize list, where updateCountdown animates its removal.
            setGamePhase(3);
        }
    }

    // Resets the host animation for the comment on the kept box, as startNewGame does for a new
    // round; the caller then adds the idle bit. The cursor leaves the kept box, which is now
    // opened, for a random unopened one, as resetRound does after every other opening.
    private void afterFirstPick() {
        soundDelayTicks = 0;
        hostAnimations = 1;
        hostFrame = 0;
        frameTicks = 0;
        pickRandomCell();
    }

    /**
     * Restarts the cursor glint so it plays at once on the new cell.
     */
    private void resetCursorAnim() {
        cursorFrame = 0;
        cursorAnimating = true;
        screenTicks = 0;
        isViewportDirty = true;
    }

    // Moves the cursor along the current row, wrapping and skipping opened cells.
    private void moveColumn(int step) {
        resetCursorAnim();
        if (boardColumn + step > caseLayout[boardRow].length - 1) {
            boardColumn = 0;
        } else if (boardColumn + step < 0) {
            boardColumn = caseLayout[boardRow].length - 1;
        } else {
            boardColumn += step;
        }
        // Opened cells are skipped by recursing in the same direction; the scan stops at the first
        // closed cell, at worst the start cell itself.
        if (caseOpened[caseLayout[boardRow][boardColumn] - 1]) {
            moveColumn(step);
            return;
        }
        // Landing back on the start cell means no other closed cell is in the row, so the cursor
        // changes row instead, up for -1 and down for 1.
        if ((previousBoardRow == boardRow) && (previousBoardColumn == boardColumn)) {
            moveRow(step);
        }
    }

    // Moves the cursor to another row and picks the closest unopened cell there.
    private void moveRow(int step) {
        // Moves the cursor to the next row in the step direction, wrapping at both ends, and picks
        // a cell there.
        resetCursorAnim();
        int previousX = caseDrawX[caseLayout[boardRow][boardColumn] - 1];
        int previousLength = caseLayout[boardRow].length;
        boolean snapToEnd = true;
        if (boardRow + step > layoutRowCount - 1) {
            boardRow = 0;
        } else if (boardRow + step < 0) {
            boardRow = layoutRowCount - 1;
        } else {
            boardRow += step;
        }
        // From the last column the cursor goes to the last column of the new row, or the one
        // before it when that cell is opened; otherwise, and when both are opened, the nearest
        // closed cell is searched below.
        if (previousLength == boardColumn + 1) {
            boardColumn = caseLayout[boardRow].length - 1;
            if (caseOpened[caseLayout[boardRow][boardColumn] - 1]) {
                boardColumn--;
                if (caseOpened[caseLayout[boardRow][boardColumn] - 1]) {
                    snapToEnd = false;
                }
            }
        } else {
            snapToEnd = false;
        }
        // A row with no closed cell is skipped by recursing in the same direction.
        if (!rowHasClosedCell()) {
            boardColumn = caseLayout[boardRow].length - 1;
            if (previousBoardColumn < boardColumn) {
                boardColumn = previousBoardColumn;
            }
            moveRow(step);
            return;
        }
        // Picks the unopened cell whose x is closest to the previous cursor x. The scan runs right
        // to left with a strict <, so on a tie the rightmost column wins. longestRowWidth is a
        // distance no real cell can reach.
        if (!snapToEnd) {
            int nearest = longestRowWidth;
            for (int col = caseLayout[boardRow].length - 1; col >= 0; col--) {
                if ((Math.abs(previousX - caseDrawX[caseLayout[boardRow][col] - 1]) < nearest) && (!caseOpened[caseLayout[boardRow][col] - 1])) {
                    nearest = Math.abs(previousX - caseDrawX[caseLayout[boardRow][col] - 1]);
                    boardColumn = col;
                }
            }
        }
    }

        /**
         * True when the current board row still has an unopened cell.
         */
        private boolean rowHasClosedCell()
        {
                for(int col = 0; col < caseLayout[boardRow].length; col++)
                {
                                // caseLayout holds 1-based cell numbers, hence the - 1 when
                                // indexing caseOpened.
                                if(!caseOpened[caseLayout[boardRow][col] - 1])
                                {
                                                return true;
                                }
                }
                return false;
        }

        /**
         * Moves the cursor to a random closed cell. It keeps drawing until one is found, so at
         * least one cell must be closed when it is called.
         */
        private void pickRandomCell()
        {
                int row = 0;
                int col = 0;
                do
                {
                                row = Math.abs(random.nextInt() % caseLayout.length);
                                col = Math.abs(random.nextInt() % caseLayout[row].length);
                }
                while(caseOpened[caseLayout[row][col] - 1]);
                boardRow = row;
                boardColumn = col;
        }

    /**
     * Counts closed cells. The kept cell was marked opened at the first pick, so callers add 1 to
     * include it.
     */
    public final int countFreeCells() {
        int count = 0;
        // Scanning from 21 down leaves firstFreeCell at the lowest free index. With no free cell it
        // keeps its previous value.
        for (int cell = 21; cell >= 0; cell--) {
            if (!caseOpened[cell]) {
                firstFreeCell = cell;
                count++;
            }
        }
        return count;
    }

    /**
     * Computes the offer in pence as the average of the amounts still in play, the kept prize plus
     * every prize index not yet removed, over the closed cells plus the kept one. Example: kept
     * index 3 (£1, 100 pence) and one closed cell holding index 2 (50P) give a divisor of 2 and a
     * sum of 50 + 25 = 75; with offerCutPercent 5 the offer is 72.
     */
    public final int computePayout() {
        int divisor = countFreeCells() + 1;
        // The kept prize is added here. Its amountRemoved entry was set at the first pick, so the
        // loop adds nothing more for it.
        int payout = keptPrize > 2 ? prizeValues[Math.abs(keptPrize)] * 100 / divisor : prizeValues[Math.abs(keptPrize)] / divisor;
        for (int cell = 21; cell >= 0; cell--) {
            // Cells 0 to 2 are taken as they are and the rest are scaled by 100, matching their
            // "P" and "£" labels. Cells flagged in amountRemoved add nothing. Each term is divided
            // on its own, so truncation happens per cell.
            payout += (cell < 3 ? prizeValues[cell] : prizeValues[cell] * 100) * (amountRemoved[cell] ? 0 : 1) / divisor;
        }
        // Each call cuts the offer by offerCutPercent percent and then raises offerCutPercent, so later
        // offers take a larger cut. For example, a sum of 5000 with offerCutPercent 3 drops by 150 to
        // 4850.
        payout -= payout * offerCutPercent / 100;
        offerCutPercent++;
        // Above 100 the offer is rounded down to a whole hundred, so 4850 becomes 4800 and the "£"
        // display of currentOffer / 100 loses nothing. 100 and smaller values are kept as they are.
        if (payout > 100) {
            payout -= payout % 100;
        }
        // The offer never drops below 1 pence.
        if (payout == 0) {
            payout = 1;
        }
        // bestOffer keeps the highest offer of the game for the result screen.
        if (bestOffer < payout) {
            bestOffer = payout;
        }
        return payout;
    }

    private void handleBoardKey() {
        // Keys are ignored while boxOpening or bannerSliding is set, and at boardStep 1.
        if (boxOpening || bannerSliding) {
            return;
        }
        if (boardStep > 1) {
            // The cursor position before the key is kept in previousBoardRow and previousBoardColumn.
            previousBoardRow = boardRow;
            previousBoardColumn = boardColumn;
            switch (lastKey) {
                case 3:
                case 13:
                    moveRow(-1);
                    break;
                case 9:
                case 14:
                    moveRow(1);
                    break;
                case 6:
                case 17:
                    // With a prize already chosen, confirming starts the reveal. The cell's payout
                    // index goes into selectedPrize, which drawBetGrid then leaves out and drawSelection
                    // animates. Otherwise openSelectedCell is called.
                    if (keptPrize != -1) {
                        boxOpening = true;
                        animationTick = 0;

                        screenTicks = 0;
                        boardStep = 3;
                        prizeBoardMode = 1;
                        selectedPrize = caseValues[caseLayout[boardRow][boardColumn] - 1];
                        playSound(-1);
                    } else {
                        openSelectedCell();
                        hostAnimations |= 0x20;
                        screenChanged = true;
                        textPanelDirty = true;
                        stopSound();
                    }
                    previousBoardRow = boardRow;
                    previousBoardColumn = boardColumn;
                    isViewportDirty = true;
                    break;
                case 5:
                case 15:
                    moveColumn(-1);
                    break;
                case 7:
                case 16:
                    moveColumn(1);
                    break;
                case 18:
                    beginLevel();
                    break;
                case 19:
                    // Key 19 opens the prize list with no row selected; checkStateChange brings
                    // the player back with 19.
                    selectedPrize = -1;
                    screenTicks = 0;
                    setGamePhase(3);
                    prizeBoardMode = 1;
                    selectedPrize = -1;
                    break;
            }
        }
    }

    private void drawPhase(Graphics graphics) {
        // Mode 1 repaints the whole grid on every call. Mode 2 draws the grid once per screenChanged,
        // then only the moving selection, and asks for another repaint each time.
        if (prizeBoardMode == 1) {
            clearScreen(graphics);
            drawBetGrid(graphics);
        }
        if (prizeBoardMode == 2) {
            if (screenChanged) {
                clearScreen(graphics);
                drawBetGrid(graphics);
                textPanelDirty = false;
                screenChanged = false;
            }
            drawSelection(graphics);
            isViewportDirty = true;
        }
    }

    /**
     * Draws the prize list: prize indices 0..10 on the left and 11..21 on the right, 15 pixels per
     * row from y 2. Amounts out of play, other than the kept one, are pushed mostly off the screen
     * edge.
     */
    private void drawBetGrid(Graphics graphics) {
        int y = 2;
        drawBackdrop(graphics);
        for(int cell = 0; cell < 11; cell++)
        {
            int leftX = 0;
            String label = null;
            // The selected cell is left out here, and its row y goes into selectionY so drawSelection
            // can animate it.
            if(cell != selectedPrize)
            {
                // already-used amounts are pushed off the left edge
                if(amountRemoved[cell] && cell != keptPrize)
                {
                    leftX = -57;
                }
                if(cell < 3)
                {
                    // Indices 0..2 are pence amounts, so they get a P suffix instead of a pound
                    // sign.
                    label = "" + prizeValues[cell] + "P";
                } else
                {
                    label = "£" + prizeValues[cell];
                }
                drawCell(graphics, cell, cell, leftX, y, leftX + 3, label, 0);
            } else
            {
                selectionY = y;
            }
            int rightX = 132;
            if(cell + 11 != selectedPrize)
            {
                if(amountRemoved[cell + 11] && cell + 11 != keptPrize)
                {
                    rightX = 189;
                }
                drawCell(graphics, cell + 11, cell + 11, rightX, y, rightX - 58 - 3, "£" + prizeValues[cell + 11], 1);
            } else
            {
                selectionY = y;
            }
            y += 15;
        }

        // Soft keys are drawn only while picking; in step 3 the first draw switches to mode 2 so
        // the selected row starts animating.
        if(boardStep == 2 || boardStep == 1)
        {
            drawSoftKeyLabels(graphics, 40, 35);
        } else
        if(boardStep == 3)
        {
            prizeBoardMode = 2;
            isViewportDirty = true;
        }
    }

    // Flashes the chosen amount a few times, then slides it off the screen.
    private void drawSelection(Graphics graphics) {
        // colour starts as the prize index, which drawCell uses to read backgroundPalette.
        int colour = selectedPrize;
        int offset = selectionSlide;
        if (offset > 57) {
            offset = 57;
        }
        // During the first six steps the colour alternates between backgroundPalette 0 and 10 on the
        // left, or 11 and 21 on the right. After that the cell keeps its own colour.
        if (blinkCount <= 5) {
            if (selectedPrize < 11) {
                colour = (blinkCount % 2 == 0) ? 0 : 10;
            }
            else {
                colour = (blinkCount % 2 == 0) ? 11 : 21;
            }
        }
        String label = null;
        if (selectedPrize < 11) {
            if (selectedPrize < 3) {
                label = "" + prizeValues[selectedPrize] + "P";
            } else {
                label = "£" + prizeValues[selectedPrize];
            }
            // Only the 62x9 strip of the row is cleared and repainted before the bar is drawn at
            // its new offset, so the rest of the list stays as drawn.
            graphics.setClip(0, selectionY, 62, 9);
            clearScreen(graphics);
            drawBackdrop(graphics);
            graphics.setClip(0, 0, 132, 176);
            drawCell(graphics, selectedPrize, colour, -offset, selectionY, -offset + 3, label, 0);
        }
        else {
            label = "£" + prizeValues[selectedPrize];
            graphics.setClip(70, selectionY, 62, 9);
            clearScreen(graphics);
            drawBackdrop(graphics);
            graphics.setClip(0, 0, 132, 176);
            drawCell(graphics, selectedPrize, colour, 132 + offset, selectionY, 132 + offset - 58 - 3, label, 1);
        }
    }

    /**
     * Draws one prize bar: a 58x7 fill in backgroundPalette[colour], the bar frame (side 1 for the
     * right column) and the amount centred at textX + 29.
     */
    private void drawCell(Graphics graphics, int cell, int colour, int frameX, int y, int textX, String label, int side) {
        graphics.setColor(backgroundPalette[colour]);
        graphics.fillRect(textX, y + 1, 58, 7);
        prizeBarSprite.drawFrameEx(graphics, 0, 0, frameX, y, side, 0, 0);
        prizeFont.drawString(graphics, formatAmount(label), textX + 29 - (prizeFont.stringWidth(label) >> 1), y + 4 - 3);
    }

    /**
     * Builds end-of-round text 87: the number of boxes opened besides the kept one, text 88 and a
     * host remark. After the first round 17 cells are counted with the kept one, so 22 - 17 = 5.
     */
    private void showWinMessage() {
        int remaining = countFreeCells() + 1;
        String message = "" + (22 - remaining) + strings[88] + "^"+ pickResultText();
        setupText(87, message, 120, 2);
        lowPrizeOpened = false;
        highPrizeOpened = false;
    }

    /**
     * Runs the prize list animation in mode 2: six blink steps of four frames, a slide of 5 pixels
     * per frame until 57 is passed, then a 12-frame hold, after which play returns to the board
     * or, at the end of a round, goes to the offer call with a new offer.
     */
    private void updateCountdown() {
        if (prizeBoardMode == 2) {
            if (blinkCount > 5) {
                if (selectionSlide < 57) {
                    selectionSlide += 5;
                    screenTicks = 0;
                } else if (screenTicks++ > 10) {
                    selectionSlide = 0;
                    screenTicks = 0;
                    selectionY = 0;
                    blinkCount = 0;
                    // Outside roundOver the game returns to state 2 for another pick. In roundOver
                    // the win message is shown and an offer is computed.
                    if (!roundOver) {
                        setGamePhase(2);
                        resetRound();
                        boardStep = 1;
                    } else {
                        showWinMessage();
                        screenTicks = 0;
                        selectedPrize = -1;
                        setGamePhase(4);
                        resetRound();
                        callStep = 2;
                        currentOffer = computePayout();
                    }
                }
            }
            else if (screenTicks++ > 2) {
                // screenTicks++ > 2 is true on the fourth call, so each blink step lasts four
                // frames. The first six steps are the flash drawn by drawSelection.
                blinkCount++;
                screenTicks = 0;
            }
        }
    }

    /**
     * Starts a fresh reveal: clears the box animation and puts the cursor on a random closed cell.
     */
    private void resetRound() {
        animationTick = 0;
        revealNumberOffset = 0;
        pickRandomCell();
    }

    /**
     * Keys on the prize list. In mode 2 select skips the rest of the blink; in mode 1 key 19
     * returns to the call when the list was opened from callStep 8 or 10, otherwise to the board.
     */
    private void checkStateChange() {
        if (prizeBoardMode == 2) {
            if (lastKey == 6 || lastKey == 17) {
                blinkCount = 6;
            }
        } else if (prizeBoardMode == 1 && lastKey == 19) {
            screenTicks = 0;
            selectionY = 0;
            if (callStep == 8 || callStep == 10) {
                setGamePhase(4);
            } else if (boardStep == 2 || boardStep == 1) {
                setGamePhase(2);
                boardStep = 1;
            }
        }
    }

    /**
     * Draws phase 4, the offer call, by callStep: 1 and 2 host text pages, 3 the ringing phone, 5
     * the call text, 4 the host's reaction, 7 the offer shown character by character, 8 the accept
     * or decline buttons, 9 the closing text and 10 the keep or swap buttons. The call sheet is
     * loaded on first use.
     */
    private void drawBankerCall(Graphics graphics) {
        if(frameSprite == null)
        {
            loadPack("/ab");
            frameSprite = loadSprite(0, 0, null);
            releasePack();
        }
        if(screenChanged)
        {
            drawCallBackdrop(graphics);
            // The kept box number is centred on x 106 at y 151.
            phoneSprite.drawString(graphics, "" + keptBox, 106 - (phoneSprite.stringWidth("" + keptBox) >> 1), 151);
            // In state 8, screenChanged is cleared further down, after the state-8 panel is drawn.
            if(callStep != 8)
                screenChanged = false;
            if(callStep == 5 || callStep == 7)
                hostFrame = 0;
            if(callStep != 5)
            {
                panelSprite.drawFrame(graphics, 0, 68, 112, 0, 0, 0);
                panelSprite.drawFrame(graphics, 13, 68, 112, 0, 0, 0);
            }
            if(callStep == 9)
                drawSoftKeyLabels(graphics, 38, 37);
        }
        if(callStep == 1 || callStep == 2)
        {
            answeredCallShown = false;
            drawSprites(graphics);
            phoneSprite.drawString(graphics, "" + keptBox, 106 - (phoneSprite.stringWidth("" + keptBox) >> 1), 151);
            drawSoftKeyLabels(graphics, 38, 37);
        } else
        if(callStep == 3)
        {
            drawSprites(graphics);
            textPanelDirty = false;
            // The celebrate animation (bit 8) ends by setting hostAnimations to 64 in tickFrames,
            // which answers the call without a key.
            if(hostAnimations == 64)
                answerPhone();
            isViewportDirty = true;
        } else
        if(callStep == 5)
        {
            answeredCallShown = true;
            // First frame of step 5: the host is set to the last celebrate frame and the soft-key
            // strip is redrawn, then the text panel is requested.
            if(hostFrame != celebrateFrames.length - 1)
            {
                panelSprite.drawFrame(graphics, celebrateFrames[celebrateFrames.length - 1], 68, 112, 0, 0, 0);
                hostFrame = celebrateFrames.length - 1;
                graphics.setClip(0, 166, 132, 10);
                drawScreen(graphics);
                panelSprite.drawFrame(graphics, celebrateFrames[celebrateFrames.length - 1], 68, 112, 0, 0, 0);
                drawSoftKeyLabels(graphics, 38, 37);
                graphics.setClip(0, 0, 132, 176);
                textPanelDirty = true;
            }
            drawSprites(graphics);
        } else
        if(callStep == 4)
        {
            textPanelDirty = false;
            if(hostFrame == 0)
            {
                // First frame of step 4: the text panel area and the soft-key strip are repainted,
                // the labels left blank.
                graphics.setClip(textPanelX - 2, 31, textPanelWidth + 4, 50);
                drawScreen(graphics);
                panelSprite.drawFrame(graphics, 0, 68, 112, 0, 0, 0);
                graphics.setClip(0, 0, 132, 176);
                graphics.setClip(0, 166, 132, 10);
                drawScreen(graphics);
                drawSoftKeyLabels(graphics, 40, 40);
                graphics.setClip(0, 0, 132, 176);
            }
            drawSprites(graphics);
            // When the animation is back at tick 1, play goes on only if swapChoiceDue is set.
            // Otherwise the closing text is shown in state 7.
            if(hostAnimations == 1)
            {
                screenChanged = true;
                if(swapChoiceDue)
                {
                    startSwapChoice();
                } else
                {
                    setupText(120, "^" + strings[121], 120, -1);
                    callStep = 7;
                }
                hostFrame = 0;
                hostAnimations = 1;
            }
            isViewportDirty = true;
        } else
        if(callStep == 7)
        {
            if(hostFrame == 0)
            {
                drawSoftKeyLabels(graphics, 38, 40);
            }
            drawSprites(graphics);
            if(offerRevealStage >= 1)
            {
                if(offerLastCharIndex == 0 || textPanelDirty)
                {
                    textPanelDirty = false;
                    graphics.setClip(textPanelX - 2, 25, textPanelWidth + 4, 40);
                    drawScreen(graphics);
                    graphics.setClip(0, 0, 132, 176);
                    drawWindow(graphics, 6, 37, 120, 30);
                }
                String amount;
                // Under 100 pence the offer shows in pence; otherwise in whole pounds, dropping
                // the pence.
                if(currentOffer < 100)
                {
                    amount = "" + currentOffer + "P";
                } else
                {
                    amount = "£" + currentOffer / 100;
                }
                int amountWidth = phoneSprite.stringWidth(amount);
                String digits = formatAmount(amount);
                int last = digits.length() - 1;
                offerLastCharIndex = last;
                // x starts at the right edge of the centred amount, (132 + width) / 2, so a
                // 40-pixel amount ends at 86, and each character is placed left of the previous
                // one.
                int x = 132 + amountWidth >> 1;
                // reveal the amount one character at a time, right to left
                for (int step = 0; step <= offerRevealIndex; step++)
                {
                    int charWidth = phoneSprite.stringWidth("" + digits.charAt(last - step));
                    phoneSprite.drawString(graphics, "" + digits.charAt(last - step), x - charWidth, 46);
                    x -= charWidth;
                }
            }
        } else
        if(callStep == 9)
        {
            drawSprites(graphics);
            // Once the page has been shown for 2 * pageLineCount ticks, about 60 more frames pass
            // before the menu returns.
            if(scrollPosition >= 2 * pageLineCount)
            {
                if(screenTicks++ > 60)
                    resetToMenu();
            }
            isViewportDirty = true;
        } else
        if(callStep == 8)
        {
            if(screenChanged)
            {
                // The offer panel is drawn once: the amount right-aligned at x 117, two sheet
                // frames and the soft keys.
                graphics.setColor(glowPalette[10]);
                graphics.fillRect(8, 38, 114, 25);
                offerSprite.drawFrame(graphics, 0, 8, 38, 0, 0, 0);
                String amount = currentOffer >= 100 ? "£" + currentOffer / 100 : "" + currentOffer + "P";
                amount = formatAmount(amount);
                offerFont.drawString(graphics, amount, 117 - offerFont.stringWidth(amount), 46);
                offerSprite.drawFrame(graphics, 7, 53, 118, 0, 0, 0);
                offerSprite.drawFrame(graphics, 14, 58, 102, 0, 0, 0);
                drawSoftKeyLabels(graphics, 38, 39);
                textPanelDirty = false;
                screenChanged = false;
            }
            drawArrows(graphics);
            // Advanced once per drawn frame. Because cycleIndex keeps it in 1..5, paletteIndex + 5 -
            // 1 picks glowPalette 5..9 and paletteIndex - 1 picks 0..4.
            paletteIndex = cycleIndex(paletteIndex);
            if(rightChoiceSelected)
            {
                graphics.setColor(glowPalette[1]);
                graphics.fillRect(7, 101, 46, 12);
                // The highlighted right button glows through glowPalette 5..9 while the left one
                // stays glowPalette 1.
                graphics.setColor(glowPalette[(paletteIndex + 5) - 1]);
                graphics.fillRect(79, 101, 46, 12);
                if(!noDealChosen)
                {
                    graphics.setColor(glowPalette[(paletteIndex + 5) - 1]);
                    graphics.fillRect(79, 101, 46, 12);
                }
                else
                {
                    // After declining, the right button blinks six steps between backgroundPalette
                    // 11 and 21, four frames each, and then the closing text of callStep 9 is set
                    // up.
                    if(blinkCount <= 5)
                    {
                        int colour = 21;
                        if(blinkCount % 2 == 0)
                            colour = 11;
                        graphics.setColor(backgroundPalette[colour]);
                        graphics.fillRect(79, 101, 46, 12);
                    }
                    else
                    {
                        callStep = 9;
                        screenTicks = 0;
                        screenChanged = true;
                        setupText(-1, pickPromptText(), 120, -1);
                    }
                    if(screenTicks++ > 2)
                    {
                        blinkCount++;
                        screenTicks = 0;
                    }
                    choiceBlinkFrame = 0;
                    isViewportDirty = true;
                }
                offerSprite.drawFrame(graphics, 3, 0, 100, 0, 0, 0);
                offerSprite.drawFrame(graphics, 5 + choiceBlinkFrame, 79, 100, 0, 0, 0);
            } else
            {
                // With the left button highlighted it glows through glowPalette 0..4 and the right
                // one stays glowPalette 7.
                graphics.setColor(glowPalette[7]);
                graphics.fillRect(79, 101, 46, 12);
                graphics.setColor(glowPalette[paletteIndex - 1]);
                graphics.fillRect(7, 101, 46, 12);
                offerSprite.drawFrame(graphics, 1 + choiceBlinkFrame, 0, 100, 0, 0, 0);
                offerSprite.drawFrame(graphics, 4, 79, 100, 0, 0, 0);
            }
            // Track 2 is restarted here unless a decline is under way or track 7 plays.
            if(musicTrack != 2 && !noDealChosen && callStep != 10 && musicTrack != 7)
            {
                playSound(2);
            }
        } else
        if(callStep == 10)
        {
            // Step 10 uses the same glow with narrower buttons and frames 8..13 of the offer
            // sheet.
            paletteIndex = cycleIndex(paletteIndex);
            drawSprites(graphics);
            drawArrows(graphics);
            if(rightChoiceSelected)
            {
                graphics.setColor(glowPalette[1]);
                graphics.fillRect(7, 101, 42, 12);
                graphics.setColor(glowPalette[(paletteIndex + 5) - 1]);
                graphics.fillRect(83, 101, 42, 12);
                offerSprite.drawFrame(graphics, 10, 0, 100, 0, 0, 0);
                offerSprite.drawFrame(graphics, 12 + choiceBlinkFrame, 83, 100, 0, 0, 0);
            } else
            {
                graphics.setColor(glowPalette[7]);
                graphics.fillRect(83, 101, 42, 12);
                graphics.setColor(glowPalette[paletteIndex - 1]);
                graphics.fillRect(7, 101, 42, 12);
                offerSprite.drawFrame(graphics, 8 + choiceBlinkFrame, 0, 100, 0, 0, 0);
                offerSprite.drawFrame(graphics, 11, 83, 100, 0, 0, 0);
            }
            offerSprite.drawFrame(graphics, 14, 58, 102, 0, 0, 0);
            drawSoftKeyLabels(graphics, 38, 39);
        }
        // The blink cursor also keeps isViewportDirty set for every step.
        drawBlinkCursor(graphics);
    }

    /**
     * Background of the call: frame 1 from step 3 on, except step 9, and frame 2 before that, both
     * under frame 0.
     */
    private void drawCallBackdrop(Graphics graphics) {
        clearScreen(graphics);
        buttonSprite.drawFrame(graphics, 0, 68, 116, 0, 0, 0);
        if(callStep >= 3 && callStep != 9)
            frameSprite.drawFrame(graphics, 1, 68, 112, 0, 0, 0);
        else
            frameSprite.drawFrame(graphics, 2, 68, 112, 0, 0, 0);
        frameSprite.drawFrame(graphics, 0, 68, 112, 0, 0, 0);
    }

    /**
     * Repaints two 16x10 areas at y 114, x 23 and 93, with the backdrop so they are clear before
     * the buttons are drawn.
     */
    private void drawArrows(Graphics graphics) {
        graphics.setClip(93, 114, 16, 10);
        drawScreen(graphics);
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(23, 114, 16, 10);
        drawScreen(graphics);
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * After the closing text without a deal: with only the kept box and one other left the phone
     * rings for the swap choice, otherwise the next round's banner starts.
     */
    private void startNextRound() {
        blinkCount = 0;
        noDealChosen = false;
        int remaining = countFreeCells() + 1;
        if (remaining == 2) {
            menuSprite = null;
            screenChanged = true;
            swapChoiceDue = true;
            ringPhone();
            hostFrame = 0;
            hostAnimations = 8;
            isViewportDirty = true;
        } else {
            startNewGame();
        }
    }

    /**
     * Step 3 with ring sound 6; callers also set hostAnimations to 8 for the celebrate animation.
     */
    private void ringPhone() {
        callStep = 3;
        playSound(6);
    }

    /**
     * Opens step 10 with text 140 and a fresh progress bar.
     */
    private void startSwapChoice() {
        hostAnimations = 1;
        screenTicks = 0;
        progressFrame = 0;
        scrollPosition = 0;
        frameTicks = 0;
        callStep = 10;
        screenChanged = true;
        setupText(140, "", 120, -1);
    }

    // Counts up past 4 to 5, then back down to 1, and repeats.
    private int cycleIndex(int value) {
        // From 1 the results run 2, 3, 4, 5, 4, 3, 2, 1, 1, 2, so the bottom value repeats once at
        // the turn.
        if (!cyclingDown) {
            if (value++ > 3) {
                value = 5;
                cyclingDown = true;
            }
        } else {
            if (value-- < 2) {
                value = 1;
                cyclingDown = false;
            }
        }
        return value;
    }

    /**
     * Turns the page of the callStep 1 text; after the last page the next round's banner starts.
     */
    private void nextPage() {
        screenTicks = 0;
        // pageFirstLine is the first line of the current page and pageLineCount the number of lines
        // per page. Past the last page the game restarts.
        if (pageFirstLine + pageLineCount < wrappedLines.length) {
            pageFirstLine += pageLineCount;
            scrollPosition = 0;
            if (remarkIndex == 1 && pageFirstLine + pageLineCount >= wrappedLines.length) {
                pageLineCount = 1;
                // The box is 8 pixels per line plus 6, and textPanelY keeps its bottom fixed. One
                // line gives a height of 14 and textPanelY 50.
                textPanelHeight = pageLineCount * 8 + 6;
                textPanelY = 67 - textPanelHeight - 1 - 2;
            }
            textPanelDirty = true;
        } else {
            soundDelayTicks = 0;
            startNewGame();
        }
        isViewportDirty = true;
    }

    /**
     * Turns the page of the callStep 2 text; after the last page the phone rings.
     */
    private void advancePage() {
        screenTicks = 0;
        if (pageFirstLine + pageLineCount < wrappedLines.length) {
            scrollPosition = 0;
            pageFirstLine += pageLineCount;
            if (wrappedLines.length == 5) {
                pageLineCount = 3;
                // A five-line text ends with a three-line page, which gives a height of 30 and
                // textPanelY 34.
                textPanelHeight = pageLineCount * 8 + 6;
                textPanelY = 67 - textPanelHeight - 1 - 2;
            }
            textPanelDirty = true;
        } else {
            screenChanged = true;
            ringPhone();
            hostAnimations = 8;
        }
        isViewportDirty = true;
    }

    /**
     * Answers the call: one of texts 111..119 shown one line per page, callStep 5, and the ring
     * sound stopped.
     */
    private void answerPhone() {
        screenTicks = 1;
        setupText(111 + (Math.abs(random.nextInt()) % 9), "", 120, 1);
        callStep = 5;
        stopSound();
        hostFrame = 0;
        isViewportDirty = true;
    }

    /**
     * Starts the banner of the next round on the board. The count label enters from x 142, past
     * the right edge, and the round label from the left; for a 60-pixel count label and a 40-pixel
     * round label that is -10 - 20 - 20 = -50.
     */
    private void startNewGame() {
        soundDelayTicks = 0;
        hostAnimations = 1;
        hostFrame = 0;
        frameTicks = 0;
        // bannerSliding makes handleBoardKey ignore keys.
        bannerSliding = true;
        boardStep = 1;
        setGamePhase(2);
        openCountLabel = "" + strings[76] + " " + casesToOpen + strings[casesToOpen > 1 ? 77 : 78];
        openCountLabelWidth = font.stringWidth(openCountLabel);
        openCountLabelX = 142;
        roundLabel = strings[75] + " " + roundNumber;
        roundLabelWidth = font.stringWidth(roundLabel);
        roundLabelX = -10 - (openCountLabelWidth - roundLabelWidth) - roundLabelWidth / 2;
        wrappedLines = null;
        choiceBlinkFrame = 0;
        cursorFrame = 0;
        rightChoiceSelected = true;
        callStep = 2;
        SpriteSheet.busy = false;
        isViewportDirty = true;
    }

    /**
     * Ends the game by opening the kept box: amountWon becomes its prize in pence and the result
     * phase 9 starts with the box animation.
     */
    private void resetBoard() {
        if (keptPrize > 2) {
            amountWon = prizeValues[keptPrize] * 100;
        } else {
            amountWon = prizeValues[keptPrize];
        }
        swapChoiceDue = false;
        roundOver = false;
        animationTick = 0;
        // boxOpening makes handleBoardKey ignore keys.
        boxOpening = true;
        progressFrame = 0;
        scrollPosition = 0;
        screenTicks = 0;
        setGamePhase(9);
        winToRecord = true;
        offerSprite = null;
        callStep = 1;
        screenTicks = 0;
    }

    /**
     * Per-frame logic of the call. Text pages turn on their own after 42 frames in steps 1 and 2;
     * step 7 shows the offer one character every 10 frames and then loads the offer sheets for
     * step 8.
     */
    private void tickState() {
        if (callStep == 1) {
            if (screenTicks++ > 40) {
                this.nextPage();
            }

            // Track 0 is requested from the second frame of step 1.
            if (this.soundDelayTicks++ >= 1 && this.musicTrack != 0) {
                this.playSound(0);
                // Setting 2 keeps the counter past 1, so the track is requested on every tick until
                // musicTrack is 0.
                this.soundDelayTicks = 2;
                return;
            }
        } else if (callStep == 2) {
            if (screenTicks++ > 40) {
                this.advancePage();
                return;
            }
        } else {
            if (callStep == 5) {
                this.advanceCallText();
                return;
            }

            if (callStep == 7) {
                if (offerRevealStage < 1) {
                    if (screenTicks++ > 20) {
                        screenTicks = 1;
                        ++offerRevealStage;
                        wrappedLines = null;
                        // offerRevealStage has already been incremented, so the first page read is strings[122].
                        wrappedLines = this.panelFont.wrapText(strings[121 + offerRevealStage], 120);
                        scrollPosition = 0;
                        pageLineCount = wrappedLines.length;
                        isViewportDirty = true;
                        return;
                    }
                } else {
                    if (offerRevealStage == 1) {
                        screenTicks = 1;
                        scrollPosition = 0;
                        ++offerRevealStage;
                        isViewportDirty = true;
                        return;
                    }

                    if (offerRevealStage == 2) {
                        // screenTicks restarts at 1, so this fires every 10th call.
                        if (screenTicks++ % 10 == 0) {
                            ++this.offerRevealIndex;
                            screenTicks = 1;
                            // When offerRevealIndex goes past offerLastCharIndex, it steps back to offerLastCharIndex and moves on to
                            // the next stage.
                            if (this.offerRevealIndex > offerLastCharIndex) {
                                ++offerRevealStage;
                                --this.offerRevealIndex;
                            }

                            isViewportDirty = true;
                            return;
                        }
                    } else if (screenTicks++ % 10 == 0) {
                        this.offerRevealIndex = 0;
                        offerRevealStage = 0;
                        offerLastCharIndex = 0;
                        callStep = 8;
                        this.screenChanged = true;
                        // The sprites must be loaded between loadPack and releasePack.
                        loadPack("/bo");
                        this.offerSprite = loadSprite(0, 0, null);
                        this.offerFont = loadSprite(1, 0, "\u00a30123456789,P.");
                        releasePack();
                        isViewportDirty = true;
                        return;
                    }
                }
            } else {
                if (callStep == 8) {
                    this.blinkOfferButton();
                    return;
                }

                if (callStep == 10) {
                    this.blinkIcon();
                }
            }
        }
    }

    /**
     * Keys of the call by callStep; 18 opens the pause menu in most steps.
     */
    private void handleKeyState() {
        if (callStep == 1) {
            if (lastKey == 18) {
                this.beginLevel();
                return;
            }

            if (lastKey == 17 || lastKey == 6) {
                this.nextPage();
                return;
            }

            // 19 skips the remaining pages of step 1 to the next round's banner.
            if (lastKey == 19) {
                this.startNewGame();
                return;
            }
        } else if (callStep == 2) {
            if (lastKey == 18) {
                this.beginLevel();
                return;
            }

            if (lastKey == 17 || lastKey == 6) {
                this.advancePage();
                return;
            }

            // 19 skips the rest of step 2 straight to the ring.
            if (lastKey == 19) {
                this.screenChanged = true;
                this.ringPhone();
                hostAnimations = 8;
                isViewportDirty = true;
                return;
            }
        } else if (callStep == 3) {
            // Select answers the ringing phone early.
            if (lastKey == 6) {
                this.answerPhone();
                hostAnimations = 64;
                this.screenChanged = true;
                SpriteSheet.busy = false;
                return;
            }
        } else if (callStep == 4) {
            // Select ends the reaction: to the swap choice when it is due, else to the offer
            // reveal.
            if (lastKey == 6) {
                if (swapChoiceDue) {
                    this.startSwapChoice();
                } else {
                    this.setupText(120, "^" + strings[121], 120, -1);
                    callStep = 7;
                }

                hostFrame = 0;
                hostAnimations = 1;
                this.screenChanged = true;
                return;
            }
        } else if (callStep == 5) {
            // In call step 5, keys are ignored until answeredCallShown is set.
            if (this.answeredCallShown) {
                if (lastKey == 18) {
                    this.beginLevel();
                    return;
                }

                if (lastKey == 19) {
                    // Pushes pageFirstLine past the last line so advanceCallText takes its final branch.
                    // Setting screenTicks to 21 makes that branch fire on this same call.
                    pageFirstLine = wrappedLines.length + 1;
                    screenTicks = 21;
                    this.advanceCallText();
                    return;
                }

                if (lastKey == 6 || lastKey == 17) {
                    screenTicks = 21;
                    this.advanceCallText();
                    return;
                }
            }
        } else if (callStep == 7) {
            if (lastKey == 18) {
                this.beginLevel();
                return;
            }
        } else if (callStep == 8) {
            if (!this.noDealChosen) {
                this.handleSelection();
                return;
            }
        } else {
            if (callStep == 10) {
                this.handleTierSelection();
                return;
            }

            if (callStep == 9) {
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

    /**
     * Leaves the closing text: after a deal the result phase starts, otherwise the next round.
     */
    private void resetToMenu() {
        screenTicks = 0;
        if (this.wonByDeal) {
            this.menuSprite = null;
            screenTicks = 0;
            scrollPosition = 0;
            progressFrame = 0;
            this.setGamePhase(9);
            // winToRecord tells drawResultScreen to record the score once.
            this.winToRecord = true;
            return;
        }

        this.startNextRound();
    }

    private void advanceCallText() {
        // The first page shows pageLineCount lines, and every later step adds one line. For 5 lines
        // with pageLineCount = 2, pageFirstLine goes 0, 2, 3, 4, and then the state moves to 4.
        if (pageFirstLine + pageLineCount < wrappedLines.length) {
            if (screenTicks++ > 20) {
                pageFirstLine += pageLineCount;
                screenTicks = 0;
                hostAnimations = 64;
                scrollPosition = 0;
                pageLineCount = 1;
                isViewportDirty = true;
                textPanelDirty = true;
                return;
            }
        } else if (screenTicks++ > 20) {
            screenTicks = 0;
            isViewportDirty = true;
            callStep = 4;
            hostFrame = 0;
            hostAnimations = 16;
        }
    }

    /**
     * Toggles choiceBlinkFrame every five frames, counted with screenTicks.
     */
    private void blinkOfferButton() {
        if (screenTicks++ > 3) {
            screenTicks = 0;
            if (choiceBlinkFrame == 0) {
                choiceBlinkFrame = 1;
            } else {
                choiceBlinkFrame = 0;
            }

            isViewportDirty = true;
        }
    }

    /**
     * Keys on the offer buttons. Left and right swap the highlight, 19 shows the prize list,
     * select on the right button declines and starts the blink, and select on the left accepts the
     * offer as the game's winnings.
     */
    private void handleSelection() {
        isViewportDirty = true;
        if (lastKey != 5 && lastKey != 7 && lastKey != 15 && lastKey != 16) {
            if (lastKey == 19) {
                screenTicks = 0;
                this.setGamePhase(3);
                this.boardStep = 2;
                prizeBoardMode = 1;
                return;
            }

            if (lastKey == 18) {
                this.beginLevel();
                return;
            }

            if (lastKey == 17 || lastKey == 6) {
                if (rightChoiceSelected) {
                    this.noDealChosen = true;
                    isViewportDirty = true;
                    screenTicks = 0;
                    // Makes the progress bar's two-passes-per-line count already reached when
                    // pageLineCount holds the line count.
                    scrollPosition = 2 * wrappedLines.length;
                    if (this.musicTrack != 7) {
                        this.playSound(7);
                        return;
                    }
                } else {
                    this.menuSprite = null;
                    this.amountWon = currentOffer;
                    this.wonByDeal = true;
                    this.animationTick = 0;
                    screenTicks = 0;
                    callStep = 1;
                    this.offerSprite = null;
                    boxOpening = true;
                    callStep = 9;
                    screenTicks = 0;
                    this.screenChanged = true;
                    this.setupText(-1, this.pickPromptText(), 120, -1);
                    if (this.musicTrack != 8) {
                        this.playSound(8);
                    }
                }
            }

            return;
        }

        rightChoiceSelected = !rightChoiceSelected;
    }

    /**
     * Same toggle as blinkOfferButton but counted with frameTicks.
     */
    private void blinkIcon() {
        if (frameTicks++ > 3) {
            frameTicks = 0;
            if (choiceBlinkFrame == 0) {
                choiceBlinkFrame = 1;
            } else {
                choiceBlinkFrame = 0;
            }

            isViewportDirty = true;
        }
    }

    /**
     * Keys on the keep or swap buttons. Select on the left takes the last closed cell as the new
     * kept box, select on the right keeps the box, and both end the game through resetBoard.
     */
    private void handleTierSelection() {
        isViewportDirty = true;
        if (lastKey != 5 && lastKey != 7 && lastKey != 15 && lastKey != 16) {
            if (lastKey == 19) {
                screenTicks = 0;
                this.boardStep = 2;
                this.setGamePhase(3);
                prizeBoardMode = 1;
                this.screenChanged = true;
                textPanelDirty = true;
                return;
            }

            if (lastKey == 18) {
                this.beginLevel();
                return;
            }

            if (lastKey == 17 || lastKey == 6) {
                if (!rightChoiceSelected) {
                    // With the buttons hidden, the prize comes from the last free cell. keptBox is
                    // its 1-based position.
                    keptPrize = caseValues[firstFreeCell];
                    keptBox = firstFreeCell + 1;
                    this.resetBoard();
                    return;
                }

                this.resetBoard();
            }

            return;
        }

        rightChoiceSelected = !rightChoiceSelected;
    }

    /**
     * Draws the host for each set bit of hostAnimations, each inside its own clip: 2 opening, 4
     * outro loop, 32 idle, 1 and 64 progress bar, 8 celebrate, 16 countdown. Bit 128 is a one-shot
     * request that replaces the mask with 1.
     */
    public final void drawSprites(Graphics g) {
        if ((hostAnimations & 128) != 0) {
            hostAnimations = 1;
            isViewportDirty = true;
        }

        if ((hostAnimations & 2) != 0) {
            g.setClip(36, 96, 60, 62);
            this.drawScreen(g);
            this.panelSprite.drawFrame(g, openingFrames[hostFrame], 68, 112, 0, 0, 0);
            this.tickBlink();
            g.setClip(0, 0, 132, 176);
        }

        if ((hostAnimations & 4) != 0) {
            g.setClip(36, 96, 60, 62);
            this.drawScreen(g);
            this.panelSprite.drawFrame(g, outroFrames[hostFrame], 68, 112, 0, 0, 0);
            this.tickPulse();
            g.setClip(0, 0, 132, 176);
        }

        if ((hostAnimations & 32) != 0) {
            // Drawn only when frameTicks has just been reset, which is once per idle frame change.
            if (frameTicks == 0) {
                g.setClip(52, 146, 110, 78);
                this.drawScreen(g);
                this.panelSprite.drawFrame(g, idleFrames[hostFrame], 68, 112, 0, 0, 0);
                g.setClip(0, 0, 132, 176);
            }

            this.tickIdle();
        }

        // The progress bar is an 8x3 strip at (64, 93); bits 1 and 64 draw the same strip.
        if ((hostAnimations & 1) != 0) {
            g.setClip(64, 93, 8, 3);
            this.panelSprite.drawFrameEx(g, 14, progressFrame, 68, 112, 0, 0, 0);
            this.tickProgressBar();
            g.setClip(0, 0, 132, 176);
        }

        if ((hostAnimations & 64) != 0) {
            g.setClip(64, 93, 8, 3);
            this.panelSprite.drawFrameEx(g, 14, progressFrame, 68, 112, 0, 0, 0);
            this.tickProgressBar();
            g.setClip(0, 0, 132, 176);
        }

        if ((hostAnimations & 8) != 0) {
            g.setClip(18, 78, 78, 90);
            this.drawScreen(g);
            this.panelSprite.drawFrame(g, celebrateFrames[hostFrame], 68, 112, 0, 0, 0);
            this.tickFrames();
            g.setClip(0, 0, 132, 176);
        }

        if ((hostAnimations & 16) != 0) {
            g.setClip(18, 78, 78, 90);
            this.drawScreen(g);
            this.panelSprite.drawFrame(g, countdownFrames[hostFrame], 68, 112, 0, 0, 0);
            this.tickFlash();
            g.setClip(0, 0, 132, 176);
        }
    }

    private void tickProgressBar() {
        // One step of scrollPosition takes three progressFrame steps of 7 calls each, so 21 calls. The bar runs
        // two passes per line of pageLineCount.
        if (scrollPosition < 2 * pageLineCount) {
            if (screenTicks++ > 5) {
                ++progressFrame;
                screenTicks = 0;
            }

            if (progressFrame > 2) {
                ++scrollPosition;
                progressFrame = 0;
                // When hostIntroStep is 63, the blink animation (bit 2) is added once the last pass
                // ends.
                if (hostIntroStep == 63 && scrollPosition >= 2 * pageLineCount) {
                    hostAnimations |= 2;
                }
            }
        }

        isViewportDirty = true;
    }

    private void tickBlink() {
        // Each blink frame lasts openingFrameTimes[frame] + 2 calls, so 3, 3 and 12. openingFrameTimes must be as long
        // as openingFrames.
        if (frameTicks++ > openingFrameTimes[hostFrame]) {
            ++hostFrame;
            if (hostFrame > openingFrames.length - 1) {
                hostAnimations = 1;
                hostFrame = 0;
            }

            frameTicks = 0;
        }

        isViewportDirty = true;
    }

    private void tickPulse() {
        if (frameTicks++ > outroFrameTimes[hostFrame]) {
            ++hostFrame;
            // The pulse repeats forever; only a caller changing hostAnimations stops it.
            if (hostFrame > outroFrameTimes.length - 1) {
                hostFrame = 0;
            }

            frameTicks = 0;
        }

        isViewportDirty = true;
    }

    /**
     * Holds the single idle frame for 6 calls, then returns to the progress bar.
     */
    private void tickIdle() {
        if (frameTicks++ > idleFrameTimes[hostFrame]) {
            ++hostFrame;
            if (hostFrame > idleFrameTimes.length - 1) {
                hostAnimations = 1;
                hostFrame = 0;
            }

            frameTicks = 0;
        }

        isViewportDirty = true;
    }

    /**
     * Plays the celebrate frames once and stays on the last one, then switches to bit 64 with a
     * fresh progress bar.
     */
    private void tickFrames() {
        if (frameTicks++ > celebrateFrameTimes[hostFrame]) {
            ++hostFrame;
            if (hostFrame > celebrateFrameTimes.length - 1) {
                --hostFrame;
                hostAnimations = 64;
                progressFrame = 0;
                screenTicks = 0;
            }

            frameTicks = 0;
        }

        isViewportDirty = true;
    }

    /**
     * Plays the countdown frames once and stays on the last one, then returns to bit 1 with a
     * fresh progress bar.
     */
    private void tickFlash() {
        // countdownFrames is indexed by the same hostFrame, so it needs at least countdownFrameTimes.length
        // entries.
        if (frameTicks++ > countdownFrameTimes[hostFrame]) {
            ++hostFrame;
            if (hostFrame > countdownFrameTimes.length - 1) {
                --hostFrame;
                hostAnimations = 1;
                progressFrame = 0;
                screenTicks = 0;
            }

            frameTicks = 0;
        }

        isViewportDirty = true;
    }

    /**
     * Draws phase 7, the host remark after an extreme amount: the call layout once, then either
     * the host sprites or, while SpriteSheet.busy is set, menuSprite at the origin with track 11
     * on the sixth such frame.
     */
    private void drawPrizeScreen(Graphics g) {
        if (this.screenChanged) {
            this.clearScreen(g);
            this.buttonSprite.drawFrame(g, 0, 68, 116, 0, 0, 0);
            this.frameSprite.drawFrame(g, 2, 68, 112, 0, 0, 0);
            this.frameSprite.drawFrame(g, 0, 68, 112, 0, 0, 0);
            this.panelSprite.drawFrame(g, 0, 68, 112, 0, 0, 0);
            this.panelSprite.drawFrame(g, 13, 68, 112, 0, 0, 0);
            this.phoneSprite.drawString(g, "" + keptBox, 106 - (this.phoneSprite.stringWidth("" + keptBox) >> 1), 151);
            drawSoftKeyLabels(g, 38, 37);
            this.screenChanged = false;
        }

        if (!SpriteSheet.busy) {
            this.drawSprites(g);
        } else {
            // Plays track 11 only when soundDelayTicks passes 5, which is the sixth busy frame.
            if (this.musicTrack != 11 && this.soundDelayTicks++ == 5) {
                this.playSound(11);
            }

            this.menuSprite.drawAt(g, 0, 0);
            this.screenChanged = true;
        }

        isViewportDirty = true;
    }

    /**
     * Ends the remark on its own after 62 frames, counting only while SpriteSheet.busy is clear.
     */
    private void checkIntroTimeout() {
        if (!SpriteSheet.busy && screenTicks++ > 60) {
            this.startGame();
            scrollPosition = 0;
            SpriteSheet.busy = false;
        }
    }

    /**
     * Keys 19, 6 and 17 end the remark at once; 18 pauses.
     */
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

    /**
     * Continues after a remark: back to picking while the round goes on, else the end-of-round
     * text and a new offer in callStep 2, as updateCountdown does.
     */
    private void startGame() {
        if (!roundOver) {
            this.setGamePhase(2);
            this.resetRound();
            this.boardStep = 1;
            return;
        }

        this.showWinMessage();
        screenTicks = 0;
        selectedPrize = -1;
        this.setGamePhase(4);
        this.resetRound();
        currentOffer = this.computePayout();
        callStep = 2;
        pageLineCount = 2;
        scrollPosition = 0;
        pageFirstLine = 0;
    }

    /**
     * Draws the result phase 9 into backBuffer in stages and copies it to the screen every frame;
     * overlays such as sparkles and the label are drawn straight onto the screen.
     */
    public final void drawResultScreen(Graphics screen) {
        isViewportDirty = true;
        textPanelDirty = false;
        // Drawing is staged: resultStage moves up one stage every 22 frames and stops at 3. Each
        // stage adds to backBuffer rather than redrawing it.
        if (screenTicks++ > 20 && this.resultStage < 3) {
            screenTicks = 0;
            ++this.resultStage;
        }

        // A null outcomeSprite means the buffer and sheets are not loaded. clearResources nulls it, so
        // the next paint rebuilds them.
        if (outcomeSprite == null) {
            this.backBuffer = Image.createImage(132, 176);
            this.backGraphics = this.backBuffer.getGraphics();
            loadPack("/c");
            outcomeSprite = loadSprite(0, 0, null);
            releasePack();
            loadPack("/cf");
            loadSprite(0, 0, "\u00a30123456789,P.");
            releasePack();
        }

        try {
            int target;
            int balance;
            // prizes above index 2 are compared in pounds rather than pence
            if (keptPrize > 2) {
                target = prizeValues[Math.abs(keptPrize)] * 100;
                balance = currentOffer / 100;
            } else {
                target = prizeValues[Math.abs(keptPrize)];
                balance = currentOffer;
            }

            int[] amounts = new int[]{target, currentOffer};
            // After a deal, the outcome is good when the balance is at least the kept box's prize.
            // Without a deal, the test is reversed.
            if (this.wonByDeal) {
                // Example: a deal worth 5000 pence gives a balance of 50; against a kept £10 box
                // 50 >= 10, so the outcome is good.
                if (balance >= prizeValues[Math.abs(keptPrize)]) {
                    this.goodOutcome = true;
                } else {
                    this.goodOutcome = false;
                }
            } else if (prizeValues[Math.abs(keptPrize)] >= balance) {
                this.goodOutcome = true;
            } else {
                this.goodOutcome = false;
            }

            String text;
            String amount;
            if (this.resultStage == 0) {
                this.clearScreen(this.backGraphics);
                this.drawBackdrop(this.backGraphics);
                text = strings[this.wonByDeal ? 145 : 142];
                font.drawString(this.backGraphics, text, 132 - font.stringWidth(text) >> 1, 2);
                amount = this.formatAmount(currentOffer < 100 ? new StringBuffer().append(currentOffer).append("P").toString() : new StringBuffer().append("\u00a3").append(currentOffer / 100).toString());
                font.drawString(this.backGraphics, amount, 132 - font.stringWidth(amount) >> 1, 11);
            } else if (this.resultStage == 1) {
                text = strings[148];
                font.drawString(this.backGraphics, text, 132 - font.stringWidth(text) >> 1, 88);
                amount = strings[149];
                font.drawString(this.backGraphics, amount, 132 - font.stringWidth(amount) >> 1, 97);
                // Clearing winToRecord first makes recordScore and shiftScores run once per finished
                // round, however often this stage repaints.
                if (this.winToRecord) {
                    this.winToRecord = false;
                    this.recordScore();
                    this.shiftScores();
                }
            } else if (this.resultStage == 2) {
                this.backGraphics.setClip(0, 43, 132, 90);
                this.clearScreen(this.backGraphics);
                this.drawBackdrop(this.backGraphics);
                this.backGraphics.setClip(0, 0, 132, 176);
                if (this.wonByDeal) {
                    new StringBuffer().append(strings[150]).append(" : ").append(bestOffer < 100 ? new StringBuffer().append(bestOffer).append("P").toString() : new StringBuffer().append("\u00a3").append(bestOffer / 100).toString()).toString();
                }

                this.drawBoxReveal(this.backGraphics);
                screenTicks = 21;
            } else if (this.resultStage == 3 && boxOpening) {
                this.drawBoxReveal(this.backGraphics);
            }

            if (!boxOpening) {
                screen.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                Graphics saved = this.backGraphics;
                this.backGraphics = screen;
                if (this.goodOutcome && !boxOpening) {
                    for (int burst = 0; burst < 10; ++burst) {
                        for (int dot = 0; dot < 10; ++dot) {
                            // Draws 100 dots of 3 px at random spots. sparkleColors needs at least 10
                            // entries. The -3 offset lets dots reach the top and left edges.
                            this.backGraphics.setColor(sparkleColors[dot]);
                            this.backGraphics.fillArc(Math.abs(random.nextInt()) % 132 - 3, Math.abs(random.nextInt()) % 176 - 3, 3, 3, 0, 360);
                        }
                    }

                    this.drawBoxReveal(this.backGraphics);
                }

                if (!boxOpening) {
                    if (this.goodOutcome) {
                        if (highlightTimer < 5) {
                            outcomeSprite.drawFrame(this.backGraphics, 0, 66, 140, 0, 0, 0);
                        } else {
                            outcomeSprite.drawFrame(this.backGraphics, 1, 66, 140, 0, 0, 0);
                        }
                    } else {
                        if (this.musicTrack != 10) {
                            this.playSound(10);
                        }

                        outcomeSprite.drawFrame(this.backGraphics, 2, 66, 140, 0, 0, 0);
                    }
                }

                if (!boxOpening && !this.labelMoving) {
                    if (highlightTimer++ < 5) {
                        text = strings[48];
                        font.drawString(this.backGraphics, text, 132 - font.stringWidth(text) >> 1, 167);
                    } else if (highlightTimer > 10) {
                        highlightTimer = 0;
                    }
                }

                if (!boxOpening && this.labelMoving) {
                    if (this.goodOutcome && this.screenChanged) {
                        if (screenTicks++ > 1) {
                            this.labelY += 10;
                        }

                        if (this.labelY >= 0) {
                            this.labelY = 0;
                            this.screenChanged = false;
                        }
                    }

                    if (this.goodOutcome) {
                        this.panelSprite.drawFrame(this.backGraphics, 15, this.labelY, 96, 0, 0, 0);
                        if (!this.screenChanged) {
                            this.backGraphics.setClip(22, 113, 8, 3);
                            this.panelSprite.drawFrameEx(this.backGraphics, 16, progressFrame, 22, 113, 0, 0, 0);
                            this.tickProgressBar();
                            this.backGraphics.setClip(0, 0, 132, 176);
                        }
                    } else {
                        this.screenChanged = false;
                    }

                    if (!this.screenChanged) {
                        if (wrappedLines == null) {
                            if (!this.wonByDeal) {
                                wrappedLines = this.panelFont.wrapText(strings[184], 120);
                            } else {
                                amount = this.formatAmount(currentOffer < 100 ? new StringBuffer().append(currentOffer).append("P").toString() : new StringBuffer().append("\u00a3").append(currentOffer / 100).toString());
                                wrappedLines = this.panelFont.wrapText(strings[185] + amount, 120);
                            }

                            pageFirstLine = 0;
                            pageLineCount = wrappedLines.length;
                        }

                        int textHeight = pageLineCount * 8 + 4;

                        try {
                            this.drawTextPanel(this.backGraphics, wrappedLines, 6, 96 - textHeight - 1 - 2 - 10, 120, textHeight + 2);
                        } catch (Exception panelError) {
                        }

                        if (highlightTimer++ < 5) {
                            text = strings[48];
                            font.drawString(this.backGraphics, text, 132 - font.stringWidth(text) >> 1, 167);
                        } else if (highlightTimer > 10) {
                            highlightTimer = 0;
                        }
                    }
                }

                this.backGraphics = saved;
            } else {
                screen.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception drawError) {
        }

        if (!boxOpening && this.goodOutcome && this.musicTrack != 1) {
            this.playSound(1);
        }
    }

    public final String formatAmount(String value) {
        StringBuffer buffer = new StringBuffer(value);
        if (value.length() >= 5) {
            buffer.insert(value.length() - 3, ',');
        }

        return new String(buffer);
    }

    public final String formatThousands(String value) {
        StringBuffer buffer = new StringBuffer(value);
        int start = 0;
        int groups = 0;

        // Counts the multiples of 3 up to the string length: with the "£ " prefix, one more than
        // the commas needed.
        for (int index = 3; value.length() >= index; index += 3) {
            ++groups;
        }

        for (int index = 1; index < groups; ++index) {
            buffer.insert(value.length() - index * 3, ',');
        }

        return new String(buffer);
    }

    private void advanceResult() {
        if (!boxOpening && this.screenChanged && !this.labelMoving && this.goodOutcome) {
            wrappedLines = null;
            pageLineCount = 2;
            this.labelMoving = true;
            return;
        }

        // Leaves this screen only after animationTick reaches 11, and not during the phase.
        if (this.animationTick >= 11 && !boxOpening) {
            this.releaseFonts();
            this.leaveResultScreen();
        }
    }

    private void leaveResultScreen() {
        previousPhase = -1;
        this.selectedRow = this.mainMenuRow;
        this.clearResources();
        // Runs after every sheet and the back buffer are released, so their memory can be reclaimed
        // before loadGameSprites allocates new images.
        System.gc();
        this.loadGameSprites();
        this.setScreen(11);
        lastKey = -1;
        isViewportDirty = true;
    }

    private void clearResources() {
        this.boardImage = null;
        this.iconSprite = null;
        this.backBuffer = null;
        this.offerSprite = null;
        this.menuSprite = null;
        this.resultStage = 0;
        this.labelMoving = false;
        this.labelY = -65;
        screenTicks = 0;
        roundOver = false;
        revealNumberOffset = 0;
        this.offerRevealIndex = 0;
        swapChoiceDue = false;
        boxOpening = false;
        this.buttonSprite = null;
        this.iconSprite = null;
        boardCaseSprite = null;
        outcomeSprite = null;
        boxOpeningSprite = null;
        this.phoneSprite = null;
        this.offerSprite = null;
        this.windowArrowSprite = null;
        this.offerFont = null;
        this.windowSprite = null;
        this.prizeBarSprite = null;
        this.prizeFont = null;
        this.panelSprite = null;
        this.revealOffsetY = 12;
    }

    /**
     * Advances the reveal one step per frame: the card frame index rises while animationTick counts to
     * 11, and then the result sound is chosen.
     */
    private void drawBoxReveal(Graphics graphics) {
        graphics.setColor(-1188417);
        graphics.drawRect(14, 41, 103, 93);
        graphics.setColor(-7178423);
        graphics.drawRect(15, 42, 101, 91);
        graphics.setColor(0);
        graphics.fillRect(16, 43, 100, 90);

        boxOpeningSprite.drawFrame(graphics, animationTick, 55 + revealOffsetX, 80 + revealOffsetY, 0, 0, 0);
        if (gamePhase == 9) {
            // In state 9 the shown card comes from keptBox rather than the board cell,
            // matching the prize source used in currentPrizeText.
            boxOpeningSprite.drawFrame(graphics, revealNumberOffset + 16 + keptBox - 1, 55 + revealOffsetX, 80 + revealOffsetY, 0, 0, 0);
        } else {
            boxOpeningSprite.drawFrame(graphics, revealNumberOffset + 16 + caseLayout[boardRow][boardColumn] - 1, 55 + revealOffsetX, 80 + revealOffsetY, 0, 0, 0);
        }

        if (animationTick == 10) {
            String text = currentPrizeText();
            int textX = (66 - (prizeFont.stringWidth(text) >> 1)) - 6;
            int textY = 37 + revealOffsetY;

            if (gamePhase != 9) {
                drawCoin(graphics, caseValues[caseLayout[boardRow][boardColumn] - 1], 0);
            } else {
                drawCoin(graphics, keptPrize, 0);
            }

            prizeFont.drawString(graphics, text, 4 + textX + 1, 24 + textY);
            graphics.setClip(0, 24 + textY, 132, 3);
            prizeFont.drawString(graphics, text, 4 + textX, 24 + textY);
            graphics.setClip(0, 0, 132, 176);
        } else if (animationTick > 10) {
            String text = currentPrizeText();

            if (gamePhase != 9) {
                drawCoin(graphics, caseValues[caseLayout[boardRow][boardColumn] - 1], 1);
            } else {
                drawCoin(graphics, keptPrize, 1);
            }

            int textX = (66 - (prizeFont.stringWidth(text) >> 1)) + revealOffsetX;
            int textY = 31 + revealOffsetY;
            prizeFont.drawString(graphics, text, 4 + textX, 24 + textY - 3 + 1);
        }

        // With a non-negative screenTicks this advances one step every frame; a negative value
        // delays the steps.
        if (animationTick < 11) {
            if (screenTicks++ >= 0) {
                screenTicks = 0;
                animationTick++;

                // revealNumberOffset grows in steps of 22 until it reaches 66 or more; from 0 that takes
                // three steps: 22, 44, 66.
                if (revealNumberOffset < 66) {
                    revealNumberOffset += 22;
                }
                return;
            }
            return;
        }

        if (gamePhase == 9) {
            if (screenTicks++ > 1) {
                boxOpening = false;
            }
            return;
        }

        // On frames that fall through, screenTicks is incremented here and again below, so the
        // count of 14 is passed after about eight frames.
        if (screenTicks++ > 14) {
            if (gamePhase == 2) {
                boxOpening = false;
                openSelectedCell();
            }
            return;
        }

        if (screenTicks++ > 1 && gamePhase != 9) {
            if (caseValues[caseLayout[previousBoardRow][previousBoardColumn] - 1] < 11) {
                if (musicTrack != 4) {
                    playSound(4);
                    lowPrizeOpened = true;
                }
            } else if (musicTrack != 5) {
                playSound(5);
                highPrizeOpened = true;
            }
        }
    }

    /**
     * Payout indices below 3 get a "P" suffix; higher ones get the "\243" prefix. Both read their
     * amount from prizeValues[payout].
     */
    private String formatPrize(int row, int col) {
        String price = (new StringBuffer()).append("").append(prizeValues[caseValues[caseLayout[row][col] - 1]]).toString();
        if (caseValues[caseLayout[row][col] - 1] < 3) {
            price = (new StringBuffer()).append(price).append("P").toString();
        } else {
            price = (new StringBuffer()).append("\243").append(price).toString();
        }

        return formatAmount(price);
    }

    private String currentPrizeText() {
        if (gamePhase != 9) {
            return formatPrize(boardRow, boardColumn);
        }

        int pence = 0;
        String label;
        // A negative keptPrize fails this test and takes the suffix branch, yet Math.abs still
        // maps it to the same table entry as its positive value.
        if (keptPrize > 2) {
            if ((pence = prizeValues[Math.abs(keptPrize)] * 100) < 100) {
                label = (new StringBuffer()).append(pence).append("P").toString();
            } else {
                label = (new StringBuffer()).append("\243").append(pence / 100).toString();
            }
        } else {
            pence = prizeValues[Math.abs(keptPrize)];
            label = (new StringBuffer()).append(pence).append("P").toString();
        }
        return formatAmount(label);
    }

    private void drawCoin(Graphics graphics, int prize, int detailOffset) {
        if (prize < 11) {
            boxOpeningSprite.drawFrame(graphics, 14 + detailOffset, 55 + revealOffsetX, 80 + revealOffsetY, 0, 0, 0);
        } else {
            boxOpeningSprite.drawFrame(graphics, 12 + detailOffset, 55 + revealOffsetX, 80 + revealOffsetY, 0, 0, 0);
        }
    }

    /**
     * Loads headingFont only, as loading step 5 does, so a screen can rebuild it after it has been
     * released.
     */
    private void loadHeadingFont() {
        loadPack("/igms");
        headingFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
        releasePack();
    }

    /**
     * Menu entries are strings 15..19; selectedRow holds the string index of the highlighted
     * entry, not a 0-based position.
     */
    private void drawMenu(Graphics graphics) {
        if (headingFont == null) {
            loadHeadingFont();
        }

        clearScreen(graphics);
        drawBackdrop(graphics);

        int textIndex = 15;
        int row = 0;

        while (textIndex <= 19) {
            String text = strings[textIndex];
            if (textIndex == 16) {
                text = (audioEnabled ? (new StringBuffer()).append(text).append(" ON").toString() : (new StringBuffer()).append(text).append(" OFF").toString());
            }

            int textWidth = font.stringWidth(text);
            int textX = 66 - (textWidth >> 1);
            int textY = (88 - ((2 - row) * 13)) - 4;
            font.drawString(graphics, text, textX, textY);
            if (selectedRow == textIndex) {
                // selection arrows on both sides of the highlighted entry
                font.drawFrameEx(graphics, 1, 0, textX - 6 - arrowBounce - 3, textY, 0, 0, 0);
                font.drawFrameEx(graphics, 1, 0, textX + textWidth + 6 + arrowBounce + 3, textY, 1, 0, 0);
                updateArrowBounce(5);
            }

            textIndex++;
            row++;
        }

        drawSoftKeyLabels(graphics, 34, 40);
        isViewportDirty = true;
    }

    private void handleMenuKey() {
        switch (lastKey) {
            case 3:
            case 13:
                selectedRow--;
                if (selectedRow < 15) {
                    selectedRow = 19;
                }
                isViewportDirty = true;
                return;
            case 6:
            case 17:
            case 18:
                handleMenuSelect();
                isViewportDirty = true;
                break;
            case 9:
            case 14:
                selectedRow++;
                if (selectedRow > 19) {
                    selectedRow = 15;
                }
                isViewportDirty = true;
                return;
            default:
                break;
        }
    }

    /**
     * Acts on the highlighted string index (15..19). During a quiz (quizInProgress) each branch
     * plays track 9 before any other action.
     */
    private void handleMenuSelect() {
        switch (selectedRow) {
            case 15:
                screenChanged = true;
                if (quizInProgress) {
                    state = 8;
                    playSound(9);
                    break;
                }

                if (previousPhase != 2) {
                    textPanelDirty = true;
                }

                setGamePhase(phaseBeforePause);
                break;

            case 16:
                audioEnabled = !audioEnabled;
                if (!audioEnabled) {
                    stopSound();
                }

                if (quizInProgress) {
                    playSound(9);
                }
                break;

            case 17:
                screenChanged = true;
                selectedRow = 0;
                state = 22;
                if (quizInProgress) {
                    playSound(9);
                }
                break;

            case 18:
                if (quizInProgress) {
                    state = 21;
                    playSound(9);
                    break;
                }

                gamePhase = 6;
                break;

            case 19:
                state = 15;
                if (quizInProgress) {
                    playSound(9);
                }
                break;

            default:
                break;
        }

        // Runs after every branch, so track 9 plays whenever the selection left gamePhase above 1
        // or state at 20.
        if (gamePhase > 1 || state == 20) {
            playSound(9);
        }
    }

    private void drawMessage(Graphics graphics) {
        clearScreen(graphics);
        String text = strings[21];
        font.drawString(graphics, text, 66 - (font.stringWidth(text) >> 1), 86);
        drawSoftKeyLabels(graphics, 41, 42);
    }

    /**
     * Key 18 returns to the title screen and resets the run state; key 19 continues, going to
     * state 20 during a quiz.
     */
    private void handleRetry() {
        if (lastKey == 18) {
            previousPhase = -1;
            gamePhase = 0;
            selectedRow = mainMenuRow;
            loadDelayTicks = -10;
            setScreen(19);
            quizInProgress = false;
            quizMode = false;
            quizStep = 1;
            clearResources();
            isViewportDirty = true;
            return;
        }

        if (lastKey == 19) {
            if (quizInProgress) {
                state = 20;
            } else {
                gamePhase = 5;
            }

            isViewportDirty = true;
        }
    }

    private void setupText(int index, String text, int width, int lines) {
        wrappedLines = null;
        if (index != -1) {
            wrappedLines = panelFont.wrapText((new StringBuffer()).append(strings[index]).append(text).toString(), width);
        } else {
            wrappedLines = panelFont.wrapText(text, width);
        }

        if (lines == -1) {
            pageLineCount = wrappedLines.length;
        } else {
            pageLineCount = lines;
        }

        pageFirstLine = 0;
        width += 10;
        int height = 4 + (pageLineCount * 8) + 2;
        // centre the panel horizontally and place it above the board
        textPanelX = 66 - (width >> 1);
        textPanelY = (67 - height) + -1 + -2;
        // textPanelWidth and textPanelHeight keep the panel size from this call.
        textPanelWidth = width;
        textPanelHeight = height;
        scrollPosition = 0;
        textPanelDirty = true;
    }

    private void redrawTextPanel(Graphics graphics, int x, int y, int w, int h) {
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

    private void drawWindow(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        windowSprite.frameHeight(0);
        int tileW = windowSprite.frameWidth(0);
        int tileH = windowSprite.frameHeight(1);
        int rowY = y + windowSprite.frameHeight(0);
        int tileX = x;
        int edgeW = windowSprite.frameWidth(1);
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(x + 6, y, w - 12, h);
        int tileEnd = tileX + w;

        // top edge
        for (; tileX < tileEnd; tileX += tileW) {
            windowSprite.drawFrameEx(graphics, 0, 0, tileX, y, 0, 0, 0);
        }

        graphics.setClip(0, 0, 132, 176);
        int bottom = rowY + h;
        graphics.setClip(x, y, w, h - 6);

        // side edges with a white fill between them
        for (; rowY < bottom; rowY += tileH) {
            windowSprite.drawFrameEx(graphics, 0, 1, x, rowY, 0, 0, 0);
            graphics.setColor(16777215);
            graphics.fillRect(x + edgeW, rowY, w - edgeW, tileH);
            windowSprite.drawFrameEx(graphics, 0, 1, x + w, rowY, 1, 0, 0);
        }

        // corners
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(x, y, w, h);
        windowSprite.drawFrameEx(graphics, 0, 2, x, y, 0, 0, 0);
        windowSprite.drawFrameEx(graphics, 0, 2, x + w, y, 1, 0, 0);
        windowSprite.drawFrameEx(graphics, 0, 2, x, y + h, 2, 0, 0);
        windowSprite.drawFrameEx(graphics, 0, 2, x + w, y + h, 3, 0, 0);
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(x + 6, y, w - 12, h);
        int rowEnd = x + w;
        int tx = x;

        // bottom edge
        for (; tx < rowEnd; tx += tileW) {
            windowSprite.drawFrameEx(graphics, 0, 0, tx, y + h, 2, 0, 0);
        }

        graphics.setClip(0, 0, 132, 176);
        if (gamePhase == 0 || gamePhase == 4 || gamePhase == 7) {
            windowArrowSprite.drawFrameEx(graphics, 0, 0, 33 + 10, y + h - 2, 0, 0, 0);
            return;
        }

        if (gamePhase == 9) {
            windowArrowSprite.drawFrameEx(graphics, 0, 0, 33, y + h - 2, 1, 0, 0);
        }
    }

    private void drawLines(Graphics graphics, String[] lines, int x, int y, int w, int h) {
        y += 4;

        // Shows pageLineCount lines starting at pageFirstLine; indices past the end are skipped, so
        // the last page can show fewer lines.
        for (int line = pageFirstLine; line < pageFirstLine + pageLineCount; line++) {
            if (line < lines.length) {
                panelFont.drawString(graphics, lines[line], 66 - (panelFont.stringWidth(lines[line]) >> 1), y);
                y += 8;
            }
        }
    }

    private String pickResultText() {
        if (lowPrizeOpened && !highPrizeOpened) {
            return strings[89 + Math.abs(random.nextInt() % 5)];
        }

        if (highPrizeOpened && !lowPrizeOpened) {
            return strings[94 + Math.abs(random.nextInt() % 4)];
        }

        // True exactly when amountRemoved[21] agrees with keptPrize == 21.
        if (!amountRemoved[21] && keptPrize != 21 || keptPrize == 21 && amountRemoved[21]) {
            return strings[98 + Math.abs(random.nextInt() % 4)];
        }

        if (amountRemoved[21] && keptPrize != 21 || amountRemoved[20] || amountRemoved[19] || amountRemoved[18] || amountRemoved[17]) {
            if (!amountRemoved[21] && keptPrize != 21 || !amountRemoved[20] || !amountRemoved[19] || !amountRemoved[18] || !amountRemoved[17]) {
                // pick a line different from the previous one
                int pick;
                for (; (pick = Math.abs(random.nextInt()) % 3) == lastResultLine; )
                    ;
                // lastResultLine is the memory of the last line picked here (0..2); the loop above
                // ends once the draw differs from it.
                lastResultLine = pick;
                return strings[108 + lastResultLine];
            }
            return strings[105 + Math.abs(random.nextInt() % 3)];
        }

        // Reached only when amountRemoved[21] is false, keptPrize is 21 and none of cells 17..20
        // is a bonus.
        return strings[102 + Math.abs(random.nextInt() % 3)];
    }

    private String pickPromptText() {
        if (!wonByDeal) {
            int freeCount;
            if ((freeCount = countFreeCells() + 1) == 2) {
                return strings[127 + Math.abs(random.nextInt() % 3)];
            }

            if (!amountRemoved[21]) {
                return strings[133 + Math.abs(random.nextInt() % 3)];
            }

            if (freeCount == 5 && hasSingleMiss()) {
                return strings[130 + Math.abs(random.nextInt() % 3)];
            }

            // pick a line different from the previous one
            int pick;
            for (; (pick = Math.abs(random.nextInt()) % 4) == lastPromptLine; )
                ;
            // lastPromptLine holds the last pick (0..3) so the same prompt line does not repeat twice
            // in a row.
            lastPromptLine = pick;
            return strings[136 + lastPromptLine];
        }

        // Same agreement test as in pickResultText: amountRemoved[21] matches keptPrize == 21.
        if (!amountRemoved[21] && keptPrize != 21 || keptPrize == 21 && amountRemoved[21]) {
            return strings[125 + Math.abs(random.nextInt() % 2)];
        }

        return strings[122 + Math.abs(random.nextInt() % 3)];
    }

    private boolean hasSingleMiss() {
        int misses = 0;

        for (int index = 17; index < 20; index++) {
            if (!amountRemoved[index]) {
                misses++;
            }
        }

        if (misses == 1) {
            return true;
        }

        return false;
    }

    // Loads one group of start-up resources per frame and advances the progress bar.
    private void paintStartupLoading(Graphics graphics) {
        if (screenChanged) {
            clearScreen(graphics);
            drawProgressBar(graphics);
            splashSprite.drawFrame(graphics, 0, 66, 88, 0, 0, 0);
        }

        try {
            // The counter is tested before it increments, so step 0 only draws the bar; loadingPercent
            // is the bar's percentage for the step.
            switch (screenTicks++) {
                case 1:
                    loadingPercent = 10;
                    Vector aboutLines = new Vector();
                    strings = loadStrings("/aboutmaster0.str");

                    for (int line = 1; line < 34; line++) {
                        aboutLines.addElement(strings[line]);
                    }

                    strings = loadStrings("/aboutport0.str");

                    for (int line = 1; line < 21; line++) {
                        aboutLines.addElement(strings[line]);
                    }

                    aboutTextLines = new String[aboutLines.size()];
                    aboutLines.copyInto(aboutTextLines);
                    quizIntroStrings = loadStrings("/introminigame0.str");
                    strings = loadStrings("/strings0.str");
                    break;

                case 2:
                    loadingPercent = 20;
                    syncRecords(false);
                    syncLastWins(false);
                    boardImage = loadImage("/endemol.png");
                    break;

                case 3:
                    loadingPercent = 35;
                    loadBoardSprites();
                    for (int row = 0; row < urls.length; row++) {
                        for (int col = 0; col < urls[row].length; col++) {
                            if (row > 2 && row < 6) {
                                if (urls[row][col] == null || urls[row][col].length() == 0 || urls[row][col].toUpperCase().equals("NO")) {
                                    urls[row][col] = "DEL";
                                }
                            } else if (urls[row][col] == null || urls[row][col].length() == 0 || urls[row][col].toUpperCase().equals("NO")) {
                                urls[row][col] = "NOLINK";
                            }
                        }
                    }

                    // Every entry other than "DEL" and "NOLINK" counts as a link; linkCount ends up
                    // holding that count.
                    boolean found = false;
                    for (int row = 0; row < urls.length; row++) {
                        for (int col = 0; col < urls[row].length; col++) {
                            if (!urls[row][col].equals("DEL") && !urls[row][col].equals("NOLINK")) {
                                found = true;
                                linkCount++;
                            }
                        }
                    }

                    hasLinks = found;
                    break;

                case 4:
                    loadingPercent = 50;
                    loadPack("/f");
                    panelFont = loadSprite(1, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\243" + "0123456789" + "\251@_*#-[]");
                    font = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\243" + "0123456789" + "\251@_*#-[]");
                    releasePack();
                    break;

                case 5:
                    loadingPercent = 65;
                    loadPack("/igms");
                    headingFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
                    releasePack();
                    break;

                case 6:
                    loadingPercent = 75;
                    loadPack("/ab");
                    frameSprite = loadSprite(0, 0, null);
                    releasePack();
                    break;

                case 7:
                    loadingPercent = 75;
                    loadPack("/igp");
                    caseSprite = loadSprite(0, 0, null);
                    boxSprite = loadSprite(1, 0, null);
                    releasePack();
                    break;

                case 8:
                    loadingPercent = 100;
                    try {
                        tickImage = Image.createImage("/tick.png");
                    } catch (Exception ex) {
                    }
                    break;

                case 9:
                    loadingPercent = 100;
                    loadPack("/sf");
                    numberFont = loadSprite(0, 0, "\243" + "0123456789" + ",P.");
                    amountFont = loadSprite(1, 0, "\243" + "0123456789" + ",P.");
                    releasePack();
                    break;

                case 10:
                    loadingPercent = 100;
                    splashSprite = null;
                    setScreen(3);
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }

        drawProgressBar(graphics);
        isViewportDirty = true;
    }

    // Loads one group of game resources per frame, then starts the game.
    private void paintGameLoading(Graphics graphics) {
        clearScreen(graphics);
        drawProgressBar(graphics);

        if (screenTicks >= 0) {
            font.drawStringInRect(graphics, (new StringBuffer()).append("\243").append(prizeValues[screenTicks * 2 + 3]).toString(), 0, 142, 132, 0, 7, 3);
        } else {
            font.drawStringInRect(graphics, (new StringBuffer()).append("\243").append(prizeValues[3]).toString(), 0, 142, 132, 0, 7, 3);
        }

        drawProgressBar(graphics);

        try {
            // Same staged pattern as paintStartupLoading: one group of resources per frame, and a
            // failing step is skipped.
            switch (screenTicks++) {
                case 1:
                    resumeMusic = true;
                    tickImage = null;
                    loadPack("/w");
                    panelSprite = loadSprite(2, 0, null);
                    iconSprite = loadSprite(1, 0, null);
                    buttonSprite = loadSprite(0, 0, null);
                    releasePack();
                    break;

                case 2:
                    loadingPercent = 30;
                    loadPack("/b");
                    boardCaseSprite = loadSprite(0, 0, null);
                    releasePack();
                    break;

                case 3:
                    loadingPercent = 40;
                    loadPack("/cb");
                    boxOpeningSprite = loadSprite(0, 0, null);
                    releasePack();
                    break;

                case 4:
                    loadingPercent = 50;
                    loadPack("/pt");
                    phoneSprite = loadSprite(0, 0, "\243" + "0123456789" + ",P.");
                    prizeBarSprite = loadSprite(1, 0, null);
                    prizeFont = loadSprite(2, 0, "\243" + "0123456789" + ",P.");
                    releasePack();
                    break;

                case 5:
                    loadingPercent = 70;
                    loadPack("/d");
                    windowSprite = loadSprite(0, 0, null);
                    windowArrowSprite = loadSprite(1, 0, null);
                    releasePack();
                    break;

                case 6:
                    loadingPercent = 90;
                    loadPack("/na");
                    stripSprite = loadSprite(0, 0, null);
                    releasePack();
                    break;

                case 7:
                    loadingPercent = 100;
                    setupBoard();
                    break;

                case 8:
                    frameTicks = 0;
                    loadPack("/s");
                    menuSprite = loadSprite(0, 0, null);
                    releasePack();
                    loadingPercent = 100;
                    // gamePhase is set to -1 before setGamePhase(0) runs.
                    gamePhase = -1;
                    hostIntroStep = 62;
                    hostFrame = 0;
                    setGamePhase(0);
                    hostAnimations = 128;
                    setScreen(9);
                    setupText(62, "", 110, -1);
                    screenTicks = 0;
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
        }

        drawSoftKeyLabels(graphics, 40, 40);
        isViewportDirty = true;
    }

    /**
     * loadingPercent is a percentage: 100 fills 60 pixels inside the 61-pixel outline, and 35 fills 21
     * pixels.
     */
    public static final void drawProgressBar(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        graphics.setColor(progressOutlineColor);
        graphics.drawRoundRect(35, 150, 61, 3, 2, 2);
        graphics.setColor(progressFillColor);
        graphics.fillRect(36, 151, (loadingPercent * 60) / 100, 2);
    }

    private SpriteSheet loadSprite(int entry, int palette, String charset) {
        try {
            SpriteSheet sprite;
            (sprite = new SpriteSheet(charset)).loadData(getPackEntry(entry), palette, 1, false);
            return sprite;
        } catch (Exception ex) {
            return null;
        }
    }

    private void drawBackground(Graphics graphics) {
        clearScreen(graphics);
        frameSprite.drawFrame(graphics, 3, 68, 112, 0, 0, 0);
        frameSprite.drawFrame(graphics, 4, 68, 112, 0, 0, 0);
    }

    private void drawSlideFrame(Graphics graphics) {
        // The clip covers only the opened part of the frame, 2*offsetX+2 px wide and
        // 2*offsetY+1 tall. The two lines then mark its top and bottom edges.
        graphics.setClip(centerX - offsetX - 1, centerY - offsetY, 1 + 2 * offsetX + 1, 2 * offsetY + 1);
        drawBackground(graphics);
        graphics.setColor(-11640626);
        graphics.drawLine(centerX - offsetX - 1, centerY - offsetY, 132, centerY - offsetY);
        graphics.drawLine(centerX - offsetX - 1, centerY + offsetY, 132, centerY + offsetY);
        graphics.setClip(0, 0, 132, 176);
    }

    private void drawMainMenu(Graphics graphics, SpriteSheet sprite) {
        // hasLinks chooses which list of entries the menu shows.
        if (hasLinks) {
            menuEntries = entriesWithPromo;
        } else {
            menuEntries = entriesWithoutPromo;
        }
        loadFrameSprite();
        int i = 0;
        if (screenChanged) {
            drawBackground(graphics);
            redrawMenuEntries = true;
            screenChanged = false;
            menuMusicDue = false;
        }
        // While the frame is still opening, only its border is drawn. Entries appear once
        // offsetY reaches 52.
        if (offsetY != 52) {
            drawSlideFrame(graphics);
        } else if (redrawMenuEntries) {
            drawSlideFrame(graphics);
            redrawMenuEntries = false;
            // full redraw of every menu entry once the slide-in animation has finished
            for (; i < menuEntries.length && offsetY == 52; i++) {
                String label = "";
                int labelWidth;
                if (menuEntries[i] != 3) {
                    label = getOptionLabel(menuEntries[i]);
                    labelWidth = font.stringWidth(label);
                } else {
                    labelWidth = 63;
                }
                int labelX = 66 - (labelWidth >> 1);
                int itemY = getItemY(i);
                if (selectedRow == i) {
                    if (!cyclingDown) {
                        warmColorIndex++;
                        if (warmColorIndex >= warmColors.length) {
                            warmColorIndex = warmColors.length - 1;
                            cyclingDown = true;
                        }
                    } else {
                        warmColorIndex--;
                        if (warmColorIndex <= 0) {
                            warmColorIndex = 0;
                            cyclingDown = false;
                        }
                    }
                    drawArrowPair(graphics, 0, labelX, itemY, labelWidth, 1);
                }
                if (menuEntries[i] != 3) {
                    font.drawString(graphics, label, labelX, itemY);
                } else {
                    if (!promoVisited && hasLinks) {
                        drawCursorBlink(graphics, itemY);
                    }
                    caseSprite.drawFrameEx(graphics, 0, 0, 66, itemY, 0, 0, 0);
                }
            }
        } else {
            int labelWidth;
            if (menuEntries[selectedRow] != 3) {
                String label = getOptionLabel(menuEntries[selectedRow]);
                labelWidth = font.stringWidth(label);
            } else {
                labelWidth = 63;
            }
            drawArrowPair(graphics, 0, 66 - (labelWidth >> 1), getItemY(selectedRow), labelWidth, 1);
            if (previousMenuRow != selectedRow) {
                int previousWidth;
                if (menuEntries[previousMenuRow] != 3) {
                    String previousLabel = getOptionLabel(menuEntries[previousMenuRow]);
                    previousWidth = font.stringWidth(previousLabel);
                } else {
                    previousWidth = 63;
                }
                drawArrowPair(graphics, 0, 66 - (previousWidth >> 1), getItemY(previousMenuRow), previousWidth, 0);
                previousMenuRow = selectedRow;
            }
            if (!promoVisited && hasLinks) {
                drawCursorBlink(graphics, getItemY(2));
            }
        }
        graphics.setClip(0, 0, 132, 176);
        // The slide-in runs in order. Width grows 10 per frame until 66 (the full 132 px), then
        // height grows 6 per frame until 52. Reaching 52 sets redrawMenuEntries, so the next frame
        // redraws every entry.
        if (offsetY == 52) {
            drawSoftKeyLabels(graphics, 34, 40);
        } else if (offsetX == 66) {
            offsetY += 6;
            if (offsetY >= 52) {
                offsetY = 52;
                redrawMenuEntries = true;
            }
        } else {
            drawSoftKeyLabels(graphics, 40, 40);
            offsetX += 10;
            if (offsetX >= 66) {
                offsetX = 66;
            }
        }
        isViewportDirty = true;
    }

    private int getItemY(int index) {
        if (menuEntries.length % 2 == 1) {
            return 88 - ((menuEntries.length >> 1) - index) * 11 - 3;
        }
        return 88 - ((menuEntries.length >> 1) - index) * 11 + 2;
    }

    private String getOptionLabel(int id) {
        String label = strings[id];
        if (id == 9) {
            if (audioEnabled) {
                label += " ON";
            } else {
                label += " OFF";
            }
        }
        return label;
    }

    /**
     * The marker is visible while markerBlinkTimer is 0 to 2 and hidden from 3 until it wraps to 0 after
     * 7, so about 3 shown calls in every 8.
     */
    private void drawCursorBlink(Graphics graphics, int y) {
        graphics.setClip(3, y, 19, 11);
        drawBackground(graphics);
        if (markerBlinkTimer++ < 3) {
            caseSprite.drawFrameEx(graphics, 0, 1, 66, y, 0, 0, 0);
        } else if (markerBlinkTimer > 6) {
            markerBlinkTimer = 0;
        }
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * When show is 1, this draws the bouncing arrows beside an entry starting at x with width w.
     * When show is 0, it only repaints those areas with the backdrop, erasing the arrows.
     */
    private void drawArrowPair(Graphics graphics, int frame, int x, int y, int w, int show) {
        w += 2;
        // With the shared screenTicks, the offset steps once every second call and bounces 0, 2, 4,
        // 2, 0.
        if (show == 1 && screenTicks++ > 0) {
            screenTicks = 0;
            if (arrowsMovingIn) {
                arrowBounce -= 2;
                if (arrowBounce <= 0) {
                    arrowsMovingIn = false;
                }
            } else {
                arrowBounce += 2;
                if (arrowBounce >= 4) {
                    arrowsMovingIn = true;
                }
            }
        }
        int clipWidth = 6 + arrowBounce * 4 + 2;
        graphics.setClip(x - clipWidth - 2, y, clipWidth, 9);
        drawBoardBackdrop(graphics);
        if (show == 1) {
            font.drawFrameEx(graphics, 1, frame, x - 6 - arrowBounce - 2, y, 0, 0, 0);
        }
        graphics.setClip(0, 0, 132, 176);
        graphics.setClip(x + w, y, clipWidth, 9);
        drawBoardBackdrop(graphics);
        if (show == 1) {
            font.drawFrameEx(graphics, 1, frame, x + w + 6 + arrowBounce, y, 1, 0, 0);
        }
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Arrows are erased onto the image they were drawn over. That is the board frame on screen 13
     * (frame 1 when promoPage is 5) and the menu background elsewhere.
     */
    public final void drawBoardBackdrop(Graphics graphics) {
        if (state != 13) {
            drawBackground(graphics);
            return;
        }
        if (promoPage != 5) {
            boxSprite.drawFrame(graphics, 0, 66, 88, 0, 0, 0);
            return;
        }
        boxSprite.drawFrame(graphics, 1, 66, 88, 0, 0, 0);
    }

    private void handleMenuNavigation() {
        if (offsetY != 52) {
            return;
        }
        switch (lastKey) {
            case 3:
            case 13:
                // previousMenuRow keeps the old entry so the next draw can erase its arrows. Selection
                // wraps at both ends.
                previousMenuRow = selectedRow;
                selectedRow--;
                if (selectedRow < 0) {
                    selectedRow = menuEntries.length - 1;
                }
                isViewportDirty = true;
                return;
            case 6:
            case 17:
            case 18:
                selectMenuItem();
                isViewportDirty = true;
                break;
            case 9:
            case 14:
                previousMenuRow = selectedRow;
                selectedRow++;
                if (selectedRow > menuEntries.length - 1) {
                    selectedRow = 0;
                }
                isViewportDirty = true;
                return;
            default:
                break;
        }
    }

    private void openNameEntry() {
        syncRecords(false);
        confirmingName = nameAccepted;
        confirmOption = 1;
        setScreen(17);
        loadingPercent = 5;
        screenTicks = -1;
        keyCharCount = 0;
        keyCycleIndex = 0;
        nameLength = 0;
        namesShown = 0;
        nameBuffer = "";
        lastKeypadKey = -1;
        nameFull = false;
    }

    private void selectMenuItem() {
        trackFinished = true;
        resumeMusic = false;
        mainMenuRow = selectedRow;
        switch (menuEntries[selectedRow]) {
            case 1:
                openNameEntry();
                quizMode = false;
                playSound(9);
                return;
            case 2:
                quizMode = true;
                openNameEntry();
                // start at the first cell that has no reward yet
                for (int i = 0; i < 4; i++) {
                    boolean searching = true;
                    for (int j = 0; j < 5; j++) {
                        if (scoreTable[j + i * 5] == 0) {
                            selectedLevel = j + i * 5;
                            gridRow = i;
                            gridColumn = j;
                            searching = false;
                            break;
                        }
                    }
                    if (!searching) {
                        break;
                    }
                }
                // finishedLevelCount is left unchanged when hasLinks is false.
                if (hasLinks) {
                    finishedLevelCount = 0;
                    for (int j = 0; j < 20; j++) {
                        if (scoreTable[j] != 0) {
                            finishedLevelCount++;
                        }
                    }
                }
                countFullRows();
                playSound(9);
                return;
            case 3:
                trackFinished = false;
                resumeMusic = true;
                menuMusicDue = true;
                if (!promoVisited) {
                    promoVisited = true;
                    syncRecords(true);
                }
                // show the first table that holds an entry
                for (int i = 0; i < 7; i++) {
                    boolean searching = true;
                    for (int j = 0; j < urls[i].length; j++) {
                        // A null slot or one holding "DEL" counts as empty. If all seven tables
                        // are empty, promoPage keeps its value.
                        if (urls[i][j] != null && !urls[i][j].equals("DEL")) {
                            promoPage = i;
                            searching = false;
                            break;
                        }
                    }
                    if (!searching) {
                        break;
                    }
                }
                setScreen(13);
                playSound(3);
                return;
            case 4:
                syncRecords(false);
                setScreen(11);
                playSound(9);
                return;
            case 5:
                setScreen(25);
                selectedRow = 9;
                playSound(9);
                return;
            case 6:
                selectedRow = 0;
                setScreen(22);
                playSound(9);
                return;
            case 7:
                setScreen(14);
                playSound(9);
                return;
            case 8:
                setScreen(15);
                playSound(9);
                break;
            default:
                break;
        }
    }

    /**
     * lastOpenRow is the number of leading rows whose five cells all have rewards. Counting stops
     * at the first incomplete row, so a full row after a gap is not counted. rowsCheatOn overrides
     * the result with 3.
     */
    private void countFullRows() {
        lastOpenRow = 0;
        for (int i = 0; i < 4; i++) {
            boolean rowFull = true;
            for (int j = 0; j < 5; j++) {
                if (scoreTable[j + i * 5] == 0) {
                    rowFull = false;
                    break;
                }
            }
            if (!rowFull) {
                break;
            }
            lastOpenRow++;
        }
        if (rowsCheatOn) {
            lastOpenRow = 3;
        }
    }

    public final void drawAboutScreen(Graphics graphics) {
        clearScreen(graphics);
        drawCenteredText(graphics, strings[7], 2);
        int lineY = 39;
        for (int i = aboutScroll; i < aboutScroll + 11; i++) {
            String line;
            if (i == 1) {
                line = aboutTextLines[i] + version;
            } else {
                line = aboutTextLines[i];
            }
            if (!line.equals("^")) {
                font.drawStringInRect(graphics, line, 0, lineY, 132, 176, 7, 17);
            }
            lineY += 9;
            if (i + 1 >= aboutTextLines.length) {
                break;
            }
        }
        // canPageUp is false on the first page, and canPageDown is false once the last line is on
        // screen. The scroll keys only page when the matching flag is set.
        canPageUp = true;
        canPageDown = true;
        if (aboutScroll <= 0) {
            canPageUp = false;
        }
        if (aboutScroll + 11 >= aboutTextLines.length) {
            canPageDown = false;
        }
        graphics.setColor(-1);
        drawSlantedEdges(graphics, 71, 156, 71, 156, 10, canPageDown, canPageUp, 4);
        drawSoftKeyLabels(graphics, 40, 35);
    }

    private void handleScrollKeys() {
        switch (lastKey) {
            case 5:
            case 15:
                if (canPageUp) {
                    aboutScroll -= 11;
                    isViewportDirty = true;
                }
                break;
            case 7:
            case 16:
                if (canPageDown) {
                    aboutScroll += 11;
                    isViewportDirty = true;
                }
                break;
            case 19:
                aboutScroll = 0;
                setScreen(7);
                break;
            default:
                break;
        }
        lastKey = -1;
    }

    private void drawOptionsScreen(Graphics graphics) {
        if (screenChanged) {
            screenChanged = false;
            clearScreen(graphics);
            drawBackdrop(graphics);
            drawCenteredText(graphics, strings[5], 2);
            drawSoftKeyLabels(graphics, 34, 35);
        }
        int lineY = getRowY(0, 2);
        graphics.setClip(-14, lineY, 160, 22);
        clearScreen(graphics);
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 132, 176);
        // Rows use ids 9 and 10 so that selectedRow matches the entry ids. optionLabelIds[i - 9]
        // picks each label.
        for (int i = 9; i < 11; i++) {
            String label;
            int labelWidth;
            if (i != 9) {
                label = strings[optionLabelIds[i - 9]];
                labelWidth = font.stringWidth(strings[optionLabelIds[i - 9]]);
            } else {
                labelWidth = font.stringWidth(strings[optionLabelIds[i - 9]] + "OFF");
                label = strings[optionLabelIds[i - 9]] + (audioEnabled ? " ON" : " OFF");
            }
            font.drawString(graphics, label, 66 - (labelWidth >> 1), lineY);
            if (selectedRow == i) {
                drawSelectorArrows(graphics, 0, (132 - labelWidth >> 1) - 12, lineY, (132 + labelWidth >> 1) + 12);
            }
            lineY = getRowY(i + 1 - 9, 2);
        }
        updateArrowBounce(5);
        isViewportDirty = true;
    }

    private void handleToggleKeys() {
        if (lastKey != 6 && lastKey != 18 && lastKey != 17) {
            if (lastKey == 19) {
                setScreen(7);
                // mainMenuRow puts the cursor back on the entry that opened this screen.
                selectedRow = mainMenuRow;
                return;
            }
            if (lastKey == 3 || lastKey == 9 || lastKey == 14 || lastKey == 13) {
                if (selectedRow == 9) {
                    selectedRow = 10;
                    return;
                }
                if (selectedRow == 10) {
                    selectedRow = 9;
                }
            }
        } else {
            if (selectedRow == 9) {
                audioEnabled = !audioEnabled;
                if (audioEnabled) {
                    playSound(9);
                    return;
                }
                stopSound();
                return;
            }
            if (selectedRow == 10) {
                setScreen(27);
            }
        }
    }

    private void drawResetConfirm(Graphics graphics) {
        clearScreen(graphics);
        drawSoftKeyLabels(graphics, 40, 40);
        font.drawStringInRect(graphics, strings[49], 0, 142, 132, 0, 7, 3);
        // screenTicks counts calls on this screen. Up to 2, only the message is shown. At 3 and 4,
        // the stored progress is wiped and written back. From 5 on, control returns to the options
        // screen with the reset entry (10) selected.
        screenTicks++;
        if (screenTicks <= 2) {
            isViewportDirty = true;
            return;
        }
        if (screenTicks > 4) {
            setScreen(25);
            selectedRow = 10;
        } else if (screenTicks > 2) {
            // wipe all saved progress and store the cleared state
            playerName = "XXX";
            nameBuffer = "";
            nameAccepted = false;
            highestBoxWin = 0;
            lowestBoxWin = 0;
            highestDeal = 0;
            lowestDeal = 0;
            totalPounds = 0L;
            totalPence = 0;
            for (int i = 0; i < 10; i++) {
                lastWins[i] = 0;
            }
            for (int i = 0; i < 20; i++) {
                scoreTable[i] = 0;
            }
            syncRecords(true);
            syncLastWins(true);
        }
        isViewportDirty = true;
    }

    private void drawMessageScreen(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        String message = strings[21];
        font.drawString(graphics, message, 132 - font.stringWidth(message) >> 1, 84);
        drawSoftKeyLabels(graphics, 41, 42);
    }

    private void handleGameOverKeys() {
        if (lastKey == 18) {
            setScreen(26);
            isViewportDirty = true;
            return;
        }
        if (lastKey == 19) {
            setScreen(25);
            selectedRow = 10;
            isViewportDirty = true;
        }
    }

    private void drawTwoItemMenu(Graphics graphics) {
        if (screenChanged) {
            screenChanged = false;
            clearScreen(graphics);
            drawBackdrop(graphics);
            drawCenteredText(graphics, strings[6], 2);
            drawSoftKeyLabels(graphics, 34, 35);
        }
        int lineY = getRowY(0, 2);
        graphics.setClip(-14, lineY, 160, 22);
        clearScreen(graphics);
        drawBackdrop(graphics);
        graphics.setClip(0, 0, 132, 176);
        for (int i = 0; i < 2; i++) {
            int labelWidth = font.stringWidth(strings[twoItemLabelIds[i]]);
            font.drawString(graphics, strings[twoItemLabelIds[i]], 66 - (labelWidth >> 1), lineY);
            if (selectedRow == i) {
                drawSelectorArrows(graphics, 0, (132 - labelWidth >> 1) - 12, lineY, (132 + labelWidth >> 1) + 12);
            }
            lineY = getRowY(i + 1, 2);
        }
        updateArrowBounce(5);
        isViewportDirty = true;
    }

    /**
     * Same rule as getItemY for rowCount rows. With 2 rows, row 0 is at 68 and row 1 at 79.
     */
    private int getRowY(int row, int rowCount) {
        if (rowCount % 2 == 1) {
            return 88 - ((rowCount >> 1) - row) * 11 - 3;
        }
        return 88 - ((rowCount >> 1) - row) * 11 + 2;
    }

    private void drawSelectorArrows(Graphics graphics, int frame, int leftX, int y, int rightX) {
        font.drawFrameEx(graphics, 1, frame, leftX - arrowBounce, y, frame == 1 ? 1 : 0, 0, 0);
        font.drawFrameEx(graphics, 1, frame, rightX + arrowBounce, y, frame == 1 ? 0 : 1, 0, 0);
    }

    /**
     * The offset steps only after screenTicks passes delay, so with delay 5 it moves every seventh
     * call. screenTicks is shared with the other screens' timers.
     */
    private void updateArrowBounce(int delay) {
        if (screenTicks++ > delay) {
            screenTicks = 0;
            if (arrowsMovingIn) {
                arrowBounce -= 2;
                if (arrowBounce <= 0) {
                    arrowsMovingIn = false;
                    return;
                }
            } else {
                arrowBounce += 2;
                if (arrowBounce >= 4) {
                    arrowsMovingIn = true;
                }
            }
        }
    }

    private void handleTwoItemKeys() {
        if (lastKey != 3 && lastKey != 9 && lastKey != 13 && lastKey != 14) {
            if (lastKey == 6 || lastKey == 17 || lastKey == 18) {
                // Entry 0 opens screen 23 with messageLines cleared, so its text is wrapped afresh.
                if (selectedRow == 0) {
                    state = 23;
                    messageLines = null;
                    return;
                }
                state = 24;
                return;
            }
            if (lastKey == 19) {
                // Back goes to screen 9 while gamePhase is 5, to screen 20 from the in-game menu,
                // and to the main menu otherwise.
                if (gamePhase == 5) {
                    setScreen(9);
                    selectedRow = 17;
                    gamePhase = 5;
                    return;
                }
                if (quizInProgress) {
                    selectedRow = 17;
                    setScreen(20);
                    return;
                }
                setScreen(7);
                selectedRow = mainMenuRow;
            }
        } else {
            if (selectedRow == 0) {
                selectedRow = 1;
                return;
            }
            if (selectedRow == 1) {
                selectedRow = 0;
            }
        }
    }

    private void drawHelpPage(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        drawCenteredText(graphics, strings[13], 2);
        String pageLabel = new StringBuffer().append("[").append(selectedRow + 1).append("/").append(5).append("]").toString();
        font.drawString(graphics, pageLabel, 66 - (font.stringWidth(pageLabel) >> 1), 13);
        drawSelectorArrows(graphics, 1, 29, 2, 103);
        updateArrowBounce(5);
        // The wrapped page is cached in messageLines. Anything that changes the page sets
        // messageLines to null so it is wrapped again.
        if (messageLines == null) {
            // Page texts are strings 186 to 190, one per selectedRow value 0 to 4.
            messageLines = font.wrapText(strings[186 + selectedRow], 132);
        }
        int[] rect = { 0, 16, 132, 148 };
        drawWrappedText(graphics, messageLines, rect, 7, 2, 14, font, true);
        drawSoftKeyLabels(graphics, 36, 35);
        isViewportDirty = true;
    }

    private void handleListKeys() {
        if (lastKey != 18 && lastKey != 7 && lastKey != 16 && lastKey != 17 && lastKey != 6) {
            if (lastKey != 5 && lastKey != 15) {
                if (lastKey == 19) {
                    setScreen(22);
                    messageLines = null;
                    selectedRow = 0;
                    messageLine = 0;
                    return;
                }
                if (lastKey != 9 && lastKey != 14) {
                    if ((lastKey == 3 || lastKey == 13) && messageLine > 0) {
                        messageLine--;
                    }
                } else if (messageLine + 14 < messageLines.length) {
                    messageLine++;
                    return;
                }
                return;
            }
            moveSelection(-1);
            return;
        }
        moveSelection(1);
    }

    private void moveSelection(int step) {
        messageLines = null;
        selectedRow += step;
        if (selectedRow > 4) {
            selectedRow = 0;
        } else if (selectedRow < 0) {
            selectedRow = 4;
        }
        messageLine = 0;
    }

    /**
     * rect is x, y, width and height. At most maxLines lines are shown, drawn from line
     * messageLine.
     */
    private void drawWrappedText(Graphics graphics, String[] lines, int[] rect, int lineHeight, int lineGap, int maxLines, SpriteSheet textFont, boolean centered) {
        int x = rect[0];
        int y = rect[1];
        int lineCount = lines.length;
        int visibleLines = (lineCount > maxLines) ? maxLines : lineCount;
        int lineY;
        // center the visible block of lines vertically inside the rectangle
        if (visibleLines % 2 == 1) {
            lineY = y + ((rect[3] >> 1) - ((visibleLines - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            lineY = y + ((rect[3] >> 1) - (visibleLines * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }
        for (int i = messageLine; i < messageLine + visibleLines; i++) {
            if (centered) {
                textFont.drawStringInRect(graphics, lines[i].trim(), x, lineY, rect[2], rect[3], lineHeight, 17);
            } else {
                textFont.drawStringInRect(graphics, lines[i].trim(), x, lineY, rect[2], rect[3], lineHeight, 20);
            }
            if (i + 1 > lines.length) {
                break;
            }
            lineY += lineHeight + lineGap;
        }
        if (messageLine + maxLines < lines.length) {
            font.drawFrameEx(graphics, 1, 4, 63, 166, 0, 0, 0);
        }
        if (messageLine > 0) {
            font.drawFrameEx(graphics, 1, 4, 63, 165, 2, 0, 0);
        }
    }

    public final void drawControlsScreen(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        graphics.setColor(204, 204, 204);
        drawCenteredText(graphics, strings[14], 2);
        String title = strings[58];
        int titleWidth = font.stringWidth(title);
        int titleX = 132 - titleWidth >> 1;
        font.drawString(graphics, title, titleX, 16);
        graphics.drawLine(titleX, 24, titleX + titleWidth, 24);
        int rowY = drawOptionBox(graphics, "2", 61, 30, strings[53]);
        rowY += 10;
        drawOptionBox(graphics, "4", 41, rowY, strings[54]);
        int middleY = drawOptionBox(graphics, "6", 81, rowY, strings[55]);
        middleY += 10;
        int bottomY = drawOptionBox(graphics, "8", 61, middleY, strings[56]);
        bottomY += 17;
        String heading = strings[59];
        int headingWidth = font.stringWidth(heading);
        int headingX = 132 - headingWidth >> 1;
        font.drawString(graphics, heading, headingX, bottomY);
        bottomY += 7;
        graphics.drawLine(headingX, bottomY + 1, headingX + headingWidth, bottomY + 1);
        bottomY += 9;
        int firstWidth = font.stringWidth(strings[60]);
        int secondWidth = font.stringWidth(strings[61]);
        int textX = (122 - (firstWidth > secondWidth ? firstWidth : secondWidth) >> 1) - 2;
        drawOptionBox(graphics, "5", textX, bottomY, null);
        textX += 12;
        int textY = bottomY + 5 - 7 - 1;
        font.drawString(graphics, strings[60], textX, textY);
        textY += 9;
        font.drawString(graphics, strings[61], textX, textY);
        drawSoftKeyLabels(graphics, 40, 35);
    }

    /** Draws a framed key label with an optional caption below; returns the caption's y. */
    private int drawOptionBox(Graphics graphics, String key, int x, int y, String caption) {
        graphics.setColor(136, 136, 136);
        graphics.drawRect(x - 1, y - 1, 12, 12);
        graphics.setColor(204, 204, 204);
        graphics.drawRect(x, y, 10, 10);
        font.drawString(graphics, key, x + 5 - (font.stringWidth(key) >> 1), y + 5 - 3);
        if (caption != null) {
            y += 12;
            font.drawString(graphics, caption, x + 5 - (font.stringWidth(caption) >> 1), y);
        }
        return y;
    }

    private void handleBack() {
        if (lastKey == 19) {
            setScreen(22);
            selectedRow = 1;
        }
    }

    private void drawStatisticsTotals(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        String title = strings[4];
        drawSelectorArrows(graphics, 1, 24, 2, 108);
        updateArrowBounce(5);
        drawCenteredText(graphics, title, 2);
        String text = strings[24] + " " + strings[25] + " " + strings[32];
        int width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 17);
        String total = formatThousands("\u00a3 " + totalPounds);
        String amount;
        // Pads the fractional part to two digits. A totalPence of 7 gives ".07" and 25 gives
        // ".25".
        if (totalPence <= 9) {
            amount = total + ".0" + totalPence;
        } else {
            amount = total + "." + totalPence;
        }
        width = numberFont.stringWidth(amount);
        numberFont.drawString(graphics, amount, 132 - width >> 1, 32);

        text = strings[29] + " : " + strings[26] + " " + strings[25];
        width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 45);
        amount = highestBoxWin < 100 ? "" + highestBoxWin + "P" : "\u00a3 " + highestBoxWin / 100;
        width = amountFont.stringWidth(amount);
        amountFont.drawString(graphics, formatThousands(amount), 132 - width >> 1, 60);

        text = strings[29] + " : " + strings[27] + " " + strings[25];
        width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 73);
        amount = lowestBoxWin < 100 ? "" + lowestBoxWin + "P" : "\u00a3 " + lowestBoxWin / 100;
        width = amountFont.stringWidth(amount);
        amountFont.drawString(graphics, formatThousands(amount), 132 - width >> 1, 88);

        text = strings[28] + " : " + strings[31];
        width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 101);
        amount = highestDeal < 100 ? "" + highestDeal + "P" : "\u00a3 " + highestDeal / 100;
        width = amountFont.stringWidth(amount);
        amountFont.drawString(graphics, formatThousands(amount), 132 - width >> 1, 116);

        text = strings[28] + " : " + strings[30];
        width = font.stringWidth(text);
        font.drawString(graphics, text, 132 - width >> 1, 129);
        amount = lowestDeal < 100 ? "" + lowestDeal + "P" : "\u00a3 " + lowestDeal / 100;
        width = amountFont.stringWidth(amount);
        amountFont.drawString(graphics, formatThousands(amount), 132 - width >> 1, 144);

        if (gamePhase == 0) {
            drawSoftKeyLabels(graphics, 40, 35);
        } else if (highlightTimer++ < 5) {
            String prompt = strings[160];
            font.drawString(graphics, prompt, 132 - font.stringWidth(prompt) >> 1, 167);
        } else if (highlightTimer > 10) {
            highlightTimer = 0;
        }
        isViewportDirty = true;
    }

    private void handleStatisticsKey() {
        if (gamePhase == 0) {
            if (lastKey == 19) {
                setScreen(7);
                statisticsPage = 0;
                return;
            }
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (statisticsPage == 0) {
                    statisticsPage = 1;
                } else {
                    statisticsPage = 0;
                }
                isViewportDirty = true;
                return;
            }
        } else {
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (statisticsPage == 0) {
                    statisticsPage = 1;
                } else {
                    statisticsPage = 0;
                }
                isViewportDirty = true;
                return;
            }
            if (lastKey == 6 || lastKey == 17) {
                screenTicks = 0;
                gamePhase = 0;
                setScreen(19);
                statisticsPage = 0;
                isViewportDirty = true;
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
        for (int index = 9; index >= 0 && lastWins[index] != 0; index--) {
            first--;
        }
        int column = 0;
        for (int index = first; index < 10; index++) {
            if (lastWins[index] != 0) {
                graphics.setColor(index != 9 ? 13400576 : 13374464);
                graphics.drawLine(39 + (column * 7 + 1), 145 - lastWins[index] / 2272, 39 + (column * 7 + 1), 145);
                graphics.drawLine(39 + (column * 7 + 2), 145 - lastWins[index] / 2272, 39 + (column * 7 + 2), 145);
                graphics.setColor(index != 9 ? 16759895 : 16738135);
                graphics.drawLine(39 + (column * 7 + 3), 145 - lastWins[index] / 2272, 39 + (column * 7 + 3), 145);
            }
            column++;
        }
        if (lastWins[9] != 0) {
            // Adding arrowBounce / 2 makes the marker bob with the selector arrow bounce.
            drawMarker(graphics, 145 - lastWins[9] / 2272 + arrowBounce / 2, first);
        }
        for (int step = 0; step <= 6; step++) {
            if (step != 6) {
                font.drawStringInRect(graphics, 50 * step + "k", 0, 145 - step * 22 - 3, 35, 0, 7, 17);
            } else {
                font.drawStringInRect(graphics, "\u00a3", 0, 21, 35, 0, 7, 17);
            }
        }
        String title = strings[170];
        int width = headingFont.stringWidth(title);
        drawSelectorArrows(graphics, 1, 14, 2, 118);
        updateArrowBounce(5);
        headingFont.drawString(graphics, title, 132 - width >> 1, 2);
        String subtitle = strings[171];
        width = headingFont.stringWidth(subtitle);
        headingFont.drawString(graphics, subtitle, 132 - width >> 1, 13);
        String caption = strings[172] + " " + 10 + " " + strings[173];
        width = font.stringWidth(caption);
        font.drawString(graphics, caption, (74 - width >> 1) + 35, 149);
        if (gamePhase == 0) {
            drawSoftKeyLabels(graphics, 40, 35);
        } else if (highlightTimer++ < 5) {
            String prompt = strings[160];
            font.drawString(graphics, prompt, 132 - font.stringWidth(prompt) >> 1, 167);
        } else if (highlightTimer > 10) {
            highlightTimer = 0;
        }
        isViewportDirty = true;
    }

    /** Draws a small downward arrow above the newest bar of the chart. */
    private void drawMarker(Graphics graphics, int y, int first) {
        int column = 9 - first;
        int top = y - 6;
        graphics.drawLine(39 + column * 7, top, 39 + column * 7 + 4, top);
        graphics.drawLine(39 + column * 7 + 1, top + 1, 39 + column * 7 + 3, top + 1);
        graphics.drawLine(39 + column * 7 + 2, top + 2, 39 + column * 7 + 2, top + 2);
    }

    private void shiftScores() {
        int[] shifted = new int[lastWins.length];
        System.arraycopy(lastWins, 1, shifted, 0, shifted.length - 1);
        if (amountWon >= 100) {
            shifted[shifted.length - 1] = amountWon / 100;
        } else {
            shifted[shifted.length - 1] = amountWon;
        }
        // Copying back keeps the same array object, so lastWins keeps pointing at the updated
        // data.
        System.arraycopy(shifted, 0, lastWins, 0, lastWins.length);
        syncLastWins(true);
    }

    public final void drawTitleScreen(Graphics graphics) {
        clearScreen(graphics);
        drawTextLines(graphics, font.wrapText(strings[20], 132), 7, 2, font, false);
        drawSoftKeyLabels(graphics, 41, 42);
    }

    private void handleMenuAction() {
        if (lastKey == 18) {
            exitRequested = true;
            isViewportDirty = true;
            return;
        }
        if (lastKey == 19) {
            // During a quiz the back key returns to its pause menu, before every other back-key target.
            if (quizInProgress) {
                setScreen(20);
                return;
            }
            // gamePhase is set to 5 again after setScreen so that it still holds 5 on leaving.
            if (gamePhase == 5) {
                setScreen(9);
                gamePhase = 5;
                isViewportDirty = true;
                return;
            }
            setScreen(7);
            isViewportDirty = true;
        }
    }

    private void drawNameEntry(Graphics graphics) {
        if (screenChanged) {
            clearScreen(graphics);
            drawBackdrop(graphics);
            String line = strings[confirmingName ? 46 : 43];
            font.drawString(graphics, line, 66 - (font.stringWidth(line) >> 1), 72);
            String secondLine = strings[confirmingName ? 47 : 44];
            int lineWidth = font.stringWidth(secondLine);
            font.drawString(graphics, secondLine, 66 - (lineWidth >> 1), 82);
        }
        if (!confirmingName) {
            int nameWidth = font.stringWidth(nameBuffer);
            int nameX = 66 - (nameWidth >> 1);
            if (!screenChanged) {
                // redraw only the name line and the soft key area
                graphics.setClip(16, 94, 100, 12);
                clearScreen(graphics);
                drawBackdrop(graphics);
                graphics.setClip(0, 0, 132, 176);
                graphics.setClip(0, 166, 132, 10);
                clearScreen(graphics);
                drawBackdrop(graphics);
                drawSoftKeyLabels(graphics, nameLength > 2 ? 34 : 40, 35);
                graphics.setClip(0, 0, 132, 176);
            }
            graphics.setColor(255, 255, 255);
            if (nameBuffer.length() > 0) {
                font.drawString(graphics, nameBuffer, nameX, 94);
            }
            if (!nameFull) {
                font.drawString(graphics, "" + currentChar, nameX + nameWidth, 94);
                graphics.drawLine(nameX + nameWidth, 103, nameX + nameWidth + font.stringWidth("" + currentChar), 103);
            }
        } else {
            int optionY = 112;
            graphics.setClip(6, 112, 120, 22);
            clearScreen(graphics);
            drawBackdrop(graphics);
            graphics.setClip(0, 0, 132, 176);
            for (int option = 0; option < 2; option++) {
                int optionWidth = font.stringWidth(strings[confirmOptionTexts[option]]);
                font.drawString(graphics, strings[confirmOptionTexts[option]], 66 - (optionWidth >> 1), optionY);
                if (confirmOption == option) {
                    drawSelectorArrows(graphics, 0, (132 - optionWidth >> 1) - 12, optionY, (132 + optionWidth >> 1) + 12);
                }
                optionY += 11;
            }
            updateArrowBounce(5);
        }
        if (screenChanged) {
            if (!confirmingName) {
                String hint = "3-9 " + strings[45];
                int hintWidth = font.stringWidth(hint);
                graphics.drawLine(66 - (hintWidth >> 1), 149, 66 + (hintWidth >> 1), 149);
                font.drawString(graphics, hint, 66 - (font.stringWidth(hint) >> 1), 151);
                drawSoftKeyLabels(graphics, nameLength > 2 ? 34 : 40, 35);
            } else {
                if (playerName.length() < 3) {
                    playerName = "XZY";
                }
                font.drawString(graphics, "''" + playerName + "''",
                        66 - (font.stringWidth("''" + playerName + "''") >> 1), 94);
                drawSoftKeyLabels(graphics, 34, 35);
            }
            screenChanged = false;
        }
        isViewportDirty = true;
    }

    /** Commits the cycled character once its key has not been pressed for a second. */
    private void updateCharTimeout() {
        // startTime is -1 when no key is pending. The lastKeypadKey guard stops that value
        // from triggering a commit. A full nine-character name is never extended.
        if (lastKeypadKey > -1 && System.currentTimeMillis() - startTime > 1000L && nameBuffer.length() != 9) {
            keyCycleIndex = 0;
            keyCharCount = 0;
            nameBuffer = nameBuffer + currentChar;
            currentChar = ' ';
            nameLength++;
            lastKeypadKey = -1;
            if (nameLength > 8) {
                nameFull = true;
            }
            startTime = -1L;
            isViewportDirty = true;
        }
    }

    private void handleNameKey() {
        isViewportDirty = true;
        if (!confirmingName) {
            if (lastKey == 12) {
                if (nameBuffer.length() > 0) {
                    nameFull = false;
                    if (lastKeypadKey == -1) {
                        nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
                        nameLength--;
                    }
                    lastKeypadKey = -1;
                    currentChar = ' ';
                    keyCycleIndex = 0;
                    return;
                }
            } else {
                if (lastKey != 18) {
                    if (lastKey == 19) {
                        setWaitTimer(3);
                        nameBuffer = playerName;
                        keyCycleIndex = 0;
                        keyCharCount = 0;
                        currentChar = ' ';
                        nameLength = 0;
                        lastKeypadKey = -1;
                        nameFull = false;
                        if (nameAccepted) {
                            confirmingName = true;
                            screenChanged = true;
                            return;
                        }
                        setScreen(7);
                        return;
                    }
                    pressDigitKey(lastKey);
                    return;
                }
                if (nameBuffer.length() > 2) {
                    if (lastKeypadKey != -1) {
                        keyCycleIndex = 0;
                        keyCharCount = 0;
                        nameBuffer = nameBuffer + currentChar;
                    }
                    currentChar = ' ';
                    nameAccepted = true;
                    syncRecords(true);
                    if (quizMode) {
                        openQuiz();
                        return;
                    }
                    releaseFonts();
                    setScreen(16);
                    return;
                }
            }
        } else {
            if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
                if (confirmOption == 0) {
                    nameAccepted = true;
                    nameBuffer = playerName;
                    syncRecords(true);
                    if (quizMode) {
                        openQuiz();
                        return;
                    }
                    releaseFonts();
                    setScreen(16);
                    return;
                }
                setWaitTimer(3);
                nameBuffer = "";
                confirmingName = false;
                nameFull = false;
                screenChanged = true;
                return;
            }
            if (lastKey == 19) {
                setScreen(7);
                return;
            }
            if (lastKey == 13 || lastKey == 14 || lastKey == 3 || lastKey == 9) {
                if (confirmOption == 0) {
                    confirmOption = 1;
                    return;
                }
                confirmOption = 0;
            }
        }
    }

    /** Handles a digit key during name entry, cycling through that key's characters. */
    public final void pressDigitKey(int key) {
        if (nameFull) {
            return;
        }
        if (lastKeypadKey != key && lastKeypadKey > -1 && key >= 1 && key <= 10) {
            keyCharCount = 0;
            nameBuffer = nameBuffer + currentChar;
            nameLength++;
            keyCycleIndex = 0;
            startTime = -1L;
        }
        if (nameBuffer.length() >= 9) {
            lastKeypadKey = -1;
            nameFull = true;
            return;
        }
        if (key >= 1 && key <= 10) {
            lastKeypadKey = key;
            startTime = System.currentTimeMillis();
            // keyCharCount is set from the row only on the first press of a key, because the commit
            // above resets it when the key changes. keypadChars is indexed key - 1, so keys 1..10
            // map to rows 0..9.
            if (keyCharCount == 0) {
                keyCharCount = keypadChars[key - 1].length;
                screenTicks = 0;
            }
            // If keyCycleIndex falls outside this row, the first character of the row is used.
            try {
                currentChar = keypadChars[key - 1][keyCycleIndex];
            } catch (Exception e) {
                currentChar = keypadChars[key - 1][0];
            }
            keyCycleIndex++;
            if (keyCycleIndex >= keyCharCount) {
                keyCycleIndex = 0;
            }
        }
    }

    /**
     * Clears these references so the sheets can be reclaimed. loadGameSprites reloads them when
     * numberFont is null.
     */
    private void releaseFonts() {
        boardImage = null;
        boxSprite = null;
        numberFont = null;
        amountFont = null;
        frameSprite = null;
    }

    private void openQuiz() {
        if (quizVisited) {
            quizStep = 1;
        } else {
            quizStep = 2;
            // The reset runs only on the first visit. quizVisited then sends later calls
            // straight to state 1.
            for (int index = 0; index < 40; index++) {
                recentTypeOnePicks[index] = -1;
                recentTypeTwoPicks[index] = -1;
                recentTypeThreePicks[index] = -1;
            }
            quizVisited = true;
            wrappedLines = null;
        }
        setScreen(8);
    }

    private void drawReloadingScreen(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInRect(graphics, strings[49], 0, 142, 132, 0, 7, 3);
        drawSoftKeyLabels(graphics, 40, 40);
        // A negative loadDelayTicks delays loading by that many frames while the text is already
        // shown.
        if (loadDelayTicks++ < 0) {
            isViewportDirty = true;
            return;
        }
        screenTicks++;
        if (screenTicks < 2) {
            isViewportDirty = true;
            return;
        }
        if (screenTicks == 2) {
            loadGameSprites();
        } else if (screenTicks == 4) {
            try {
                tickImage = Image.createImage("/tick.png");
            } catch (Exception e) {}
            if (quizMode) {
                if (hasLinks) {
                    int filled = 0;
                    for (int index = 0; index < 20; index++) {
                        if (scoreTable[index] != 0) {
                            filled++;
                        }
                    }
                    // Recording finishedLevelCount makes state 8 trigger only once per completely filled
                    // board.
                    if (filled == 20 && finishedLevelCount != 20) {
                        finishedLevelCount = filled;
                        startTime = System.currentTimeMillis();
                        quizStep = 8;
                    } else {
                        quizStep = 1;
                    }
                } else {
                    quizStep = 1;
                }
                setScreen(8);
                countFullRows();
            } else {
                setScreen(7);
            }
        }
        trackFinished = false;
        resumeMusic = true;
        menuMusicDue = true;
        isViewportDirty = true;
    }

    private void loadGameSprites() {
        // releaseFonts clears numberFont, so the next call reloads every pack in this group.
        if (numberFont == null) {
            loadPack("/sf");
            numberFont = loadSprite(0, 0, "\u00a30123456789,P.");
            amountFont = loadSprite(1, 0, "\u00a30123456789,P.");
            releasePack();
            loadPack("/igms");
            headingFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_");
            releasePack();
            loadPack("/igp");
            caseSprite = loadSprite(0, 0, null);
            boxSprite = loadSprite(1, 0, null);
            releasePack();
        }
        if (backdropSprite == null) {
            loadBoardSprites();
        }
    }

    private void loadFrameSprite() {
        if (frameSprite == null) {
            // Runs before "/ab" is opened, because loadGameSprites opens and closes packs of its own.
            loadGameSprites();
            loadPack("/ab");
            frameSprite = loadSprite(0, 0, null);
            releasePack();
        }
    }

    private void syncRecords(boolean write) {
        try {
            recordStore = RecordStore.openRecordStore("DOND", true);
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
            if (write) {
                // writeLong keeps only an int, so the long totalPounds is stored as decimal text
                // after the name slot, and its digit count goes into the third short.
                String digits = new StringBuffer().append("").append(totalPounds).toString(); 
                int digitCount = digits.length();
                playerName = nameBuffer;
                playerNameLength = playerName.length();
                // 2 flags, 20 level scores, 4 score bounds, 3 shorts and a 9-byte name slot
                byte[] buf = new byte[209 + digitCount];
                int pos = 0;
                buf[pos++] = (byte) (nameAccepted ? 1 : 0);
                buf[pos++] = (byte) (promoVisited ? 1 : 0);
                for (int i = 0; i < 20; i++) {
                    pos = writeLong(buf, pos, scoreTable[i] );
                }
                pos = writeLong(buf, pos, highestBoxWin);
                pos = writeLong(buf, pos, lowestBoxWin);
                pos = writeLong(buf, pos, highestDeal);
                pos = writeLong(buf, pos, lowestDeal);
                pos = writeShort(buf, pos, totalPence);
                pos = writeShort(buf, pos, playerNameLength);
                pos = writeShort(buf, pos, digitCount);
                pos = writeString(buf, pos, playerName);
                int padding = 9 - playerNameLength;
                if(padding != 0) {
                    pos=  pos + padding;
                }
                writeString(buf, pos, new StringBuffer().append("").append(totalPounds).toString());
                if(records.hasNextElement()) {
                    int storedId = records.nextRecordId();
                    recordStore.setRecord(storedId, buf, 0, buf.length);
                }else {
                    recordStore.addRecord(buf, 0, buf.length);
                }

            }else {
                if (records.hasNextElement()) {
                    int pos = 0;
                    int enumeratedId = records.nextRecordId();
                    byte[] buf = recordStore.getRecord(enumeratedId);
                    nameAccepted = buf[pos++] != 0;
                    promoVisited = buf[pos++] != 0;
                    for (int i = 0; i < 20; i++) {
                        scoreTable[i] = readLong(buf, pos);
                        pos += 8;
                    }
                    highestBoxWin = readLong(buf, pos);
                    pos += 8;
                    lowestBoxWin = readLong(buf, pos);
                    pos += 8;
                    highestDeal = readLong(buf, pos);
                    pos += 8;
                    lowestDeal = readLong(buf, pos);
                    pos += 8;
                    totalPence = readShort(buf, pos);
                    pos += 2;
                    playerNameLength = readShort(buf, pos);
                    pos += 2;
                    int digitCount = readShort(buf, pos);
                    pos += 2;
                    nameBuffer = playerName = readString(buf, pos, playerNameLength);
                    pos += 9;
                    String digits = readString(buf, pos, digitCount);
                    totalPounds = Long.parseLong(digits);
                }
            }
            records.destroy();
        }catch (Exception ignore) {

        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        }catch (Exception ignore) {

        }
    }

    /**
     * Levels form a 4-by-5 grid: cell row * 5 + col holds level cell + 1, and a zero in scoreTable
     * marks an unscored level. The search starts after (row, col), wraps within the row and takes
     * the first unscored cell. From row 1, col 2 it checks cells 8, 9, 5, 6, 7, so recursion goes
     * at most five deep.
     */
    private void findNextCell(int row, int col) {
        int nextCol;
        if (col + (row * 5) + 1 > (row * 5) + 4) {
            nextCol = 0;
        } else {
            nextCol = col + 1;
        }
        int cell = nextCol + (row * 5);
        System.out.println("NO  :  " + cell);
        if (scoreTable[cell] == 0) {
            selectedLevel = (row * 5) + nextCol + 1;
            gridColumn = nextCol;
            gridRow = row;
            return;
        }
        if (gridRow == row && gridColumn == nextCol) {
            if (row == 3) {
                selectedLevel = 20;
                gridColumn = 4;
                gridRow = 3;
                return;
            }
            selectedLevel = ((row + 1) * 5) + 1;
            gridColumn = 0;
            gridRow = row + 1;
            return;

        }
        findNextCell(row, nextCol);
    }

    public final void recordScore() {
        if (quizMode) {
            // In hard mode the level keeps amountWon / 100 only when it reaches that level's
            // target; 1234 stores 12. The cursor then moves on unless finishedLevelCount is 20.
            if (amountWon / 100 >= targetScores[selectedLevel - 1]) {
                scoreTable[selectedLevel - 1] = (amountWon / 100);
                System.out.println("" + scoreTable[selectedLevel - 1]);
            }
            if (scoreTable[selectedLevel - 1] != 0 && finishedLevelCount != 20) findNextCell(gridRow, gridColumn);
        }

        // Scores of 100 or more add whole hundreds to totalPounds, and their remainder is not kept.
        // Smaller scores collect in totalPence, which carries one into totalPounds at 100. For
        // example, 60 and then 70 leave totalPence at 30 and add 1.
        if (amountWon >= 100) {
            totalPounds = totalPounds + (amountWon / 100);
        } else {
            totalPence = totalPence + amountWon;
            if (totalPence >= 100) {
                totalPence = totalPence - 100;
                totalPounds = totalPounds + 1;
            }
        }

        if (wonByDeal){
            if (lowestDeal == 0 && lowestDeal == 0 ){
                highestDeal = amountWon;
                lowestDeal = amountWon;
            } else if( amountWon > highestDeal) {
                highestDeal = amountWon;
            } else if(amountWon < lowestDeal) {
                lowestDeal = amountWon;
            }
        } else {
            if (highestBoxWin == 0 && highestBoxWin == 0 ){
                highestBoxWin = amountWon;
                lowestBoxWin = amountWon;
            } else if( amountWon > highestBoxWin) {
                highestBoxWin = amountWon;
            } else if(amountWon < lowestBoxWin) {
                lowestBoxWin = amountWon;
            }
        }

        syncRecords(true);
    }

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

    public static final int writeShort(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) (value & 0xFF);
        buf[offset++] = (byte) ((value >>> 8) & 0xFF);
        return offset;
    }

    // int shifts wrap modulo 32, so the upper four bytes mirror the lower four
    public static final int readLong(byte[] buf, int offset) {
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
        byte[] bytes = value.getBytes();
        for (int i = 0; i < value.length(); i++) {
            buf[offset++] = bytes[i];
        }
        return offset;
    }

    public static final String readString(byte[] buf, int offset, int len) {
        return new String(buf, offset, len);
    }

    private void syncLastWins(boolean write) {
        try {
            recordStore = RecordStore.openRecordStore("AMT", true);
        } catch (Exception ignored) {}
        if(write) {
            writeLastWins();
        } else {
            readLastWins();
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ignored){}
    }

    private void writeLastWins() {
        try{
            byte[] buf = new byte[10 * 8];
            int offset = 0;
            for (int i = 0; i < 10; i++){
                offset = writeLong(buf, offset, lastWins[i]);
            }
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(buf, 0, buf.length);
            } else {
                recordStore.setRecord(1, buf, 0, buf.length);
            }

        } catch (Exception ignored) {

        }
    }

    private void readLastWins() {
        try{
            // An empty store leaves lastWins as it is.
            if (recordStore.getNumRecords() == 0) return;
            byte[] buf = recordStore.getRecord(1);
            int offset = 0;
            for (int i = 0; i < 10; i++){
                lastWins[i] = readLong(buf, offset);
                offset += 8;
            }
        } catch (Exception ignored) {
        }
    }

    // Splash Start
    private void paintSplash(Graphics graphics) {
        clearScreen(graphics);
        // This block runs once, because splashSprite is set at its end and later paints only
        // draw.
        if (splashSprite == null) {
            // CRC-32 lookup table
            int crcVal;
            for (int i = 0; i < 256; i++) {
                crcVal = i;
                for (int j = 8; j > 0; j--) {
                    if ((crcVal & 1) == 1) {
                        crcVal = (crcVal >>> 1) ^ 0xEDB88320;
                    } else {
                        crcVal >>>= 1;
                    }
                }
                crcTable[i] = crcVal;
            }

            // Each resource pack is unloaded before the next is loaded, so pngTemplate must be taken
            // from "/p" before "/gl" is opened.
            loadPack("/p");
            pngTemplate = getPackEntry(0);
            releasePack();
            loadPack("/gl");
            splashSprite = loadSprite(0, 0, null);
            releasePack();
        }
        splashSprite.drawFrame(graphics, 0, 132 >> 1, 176 >> 1, 0, 0, 0);
    }

    private void paintLogo(Graphics graphics) {
        clearScreen(graphics);
        if (boardImage != null) {
            graphics.drawImage(boardImage, 132 >> 1, 176 >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    // Splash

    // Intro Screen
    private void paintIntro(Graphics graphics) {
        clearScreen(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(strings[51], 132);
            startTime = System.currentTimeMillis();
        }
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
    }
    // Intro Screen End

    private void drawTextLines(Graphics graphics, String[] lines, int fontHeight, int lineGap, SpriteSheet font, boolean leftAligned) {
        // Centres the block on y 88. With fontHeight 7 and lineGap 2, three lines start at 88 - 9
        // - 3 = 76 and four lines at 88 - 18 = 70.
        int startY = 0;
        if (lines.length % 2 == 1) {
            startY = 176 >> 1;
            startY -= ((lines.length - 1) * (fontHeight + lineGap) >> 1);
            startY -= fontHeight >> 1;
        } else {
            startY = 176 >> 1;
            startY -= (lines.length * (fontHeight + lineGap) >> 1);
        }

        if (state == 13) {
            startY += 10;
        }
        for (int i = 0; i < lines.length; i++) {

            if (promoPage >= 5 && i == 1 && state == 13) {
                // From promo page 5 on the second line becomes card frame 7 - promoPage, so 5
                // shows frame 2 and 7 shows frame 0.
                caseSprite.drawFrame(graphics, 7 - promoPage, 132 >> 1, startY, 0, 0, 0);
                if (promoPage == 5) {
                    startY += 2;
                }
            } else if (state == 8 && quizStep == 6 && quizWon && i == 0) {
                // The first line is replaced by an alert frame that switches when highlightTimer
                // reaches 5.
                if (highlightTimer < 5)
                    outcomeSprite.drawFrame(graphics, 0, 132 >> 1, startY - 2, 0, 0 ,0);
                else
                    outcomeSprite.drawFrame(graphics, 1, 132 >> 1, startY - 2, 0, 0 , 0);
            } else {
                font.drawStringInRect(graphics, lines[i],
                        (leftAligned ? 4 : 0), startY, 132, 176,
                        fontHeight,
                        leftAligned ? 20 : 17);
            }

            // Line spacing is 7 + lineGap whatever fontHeight is passed.
            startY += 7 + lineGap;
            if (promoPage == 5 && i == 2 && state == 13) {
                startY += 2;
            }
        }
    }
    // Instructions
    private void paintInstructions(Graphics graphics) {
        clearScreen(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(strings[50], 132);
            startTime = System.currentTimeMillis();
        }
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
    }
    // Title Screen
    private void paintTitle(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInRect(graphics, strings[22], 0, 0, 132, 176, 7, 3);
        drawSoftKeyLabels(graphics, 41, 42);
    }
    // Splash Screen
    private void paintSplashAnimation(Graphics graphics) {
        // The BOTTOM anchor rests the logo on the bottom edge.
        graphics.drawImage(boardImage, 132 >> 1, 176, Graphics.BOTTOM | Graphics.HCENTER);
        if (screenTicks++ < 5) {
            if (splashPrompt == null) {
                splashPrompt = strings[48];
            }
            font.drawString(graphics, splashPrompt, (132 >> 1) - (font.stringWidth(splashPrompt) >> 1), 180 - 14);
        } else if (screenTicks > 10) {
            screenTicks = 0;
        }
        drawSoftKeyLabels(graphics, 40, 40);
        updateMenuMusic();
        isViewportDirty = true;
    }

    private void updateMenuMusic() {
        // On menus 6, 7 and 13, calls alternate: one plays track 3 and clears trackFinished, and the next
        // only sets menuMusicDue back.
        if ((state == 7 || state == 6 || state == 13) && musicTrack != 3 && resumeMusic) {
            if (menuMusicDue) {
                trackFinished = false;
                menuMusicDue = false;
                playSound(3);
            } else {
                menuMusicDue = true;
            }
        }
    }

    private void paintScreen(Graphics graphics) {
        switch (quizStep) {
            case 1:
                drawLevelSelect(graphics);
                return;
            case 2:
                paintQuizIntro(graphics);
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
                drawEpisodeResult(graphics);
                return;
            case 7:
                drawEpisodeTarget(graphics);
                return;
            case 8:
                drawAllLevelsDoneScreen(graphics);
            default:
                return;
        }
    }

    private void updateScreen() {
        switch (quizStep) {
            case 1:
                handleLevelSelectKey();
                return;
            case 2:
                updateNavigation();
                return;
            case 3:
                updateIntro();
                return;
            case 5:
                handleQuestionKey();
                return;
            case 6:
                handleEpisodeResultKey();
                return;
            case 7:
                handleEpisodeTargetKey();
            default:
                return;
        }
    }

    private void paintQuizIntro(Graphics graphics) {
        clearScreen(graphics);
        drawBackdrop(graphics);
        if (wrappedLines == null) {
            wrappedLines = font.wrapText(quizIntroStrings[0], 132);
        }
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
        drawSoftKeyLabels(graphics, 36, 35);
    }

    private void updateNavigation() {
        if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
            quizStep = 1;
            isViewportDirty = true;
            // paintQuizIntro reads quizIntroStrings[0] when wrappedLines is null, so a new array is
            // needed before state 2 is drawn with wrappedLines cleared.
            quizIntroStrings = null;
            messageLine = 0;
            return;
        }
        if (lastKey == 19) {
            setScreen(7);
            isViewportDirty = true;
            quizIntroStrings = null;
            messageLine = 0;
            return;
        }
        if (lastKey == 9 || lastKey == 14) {
            // Down scrolling is allowed while messageLine + 16 is below the line count, so a 20-line
            // text scrolls to 4 at most.
            if (messageLine + 16 < wrappedLines.length) {
                messageLine++;
            }
            isViewportDirty = true;
            return;
        }
        if (lastKey == 3 || lastKey == 13) {
            if (messageLine > 0) {
                messageLine--;
            }
            isViewportDirty = true;
        }
    }

    private void paintRoundInfo(Graphics graphics) {
        // A five-block level shows 4 and 5 in the text.
        int blockCount = 0;
        if (wrappedLines == null) {
            blockCount = levelQuestionTypes[selectedLevel - 1].length;
            wrappedLines = font.wrapText(
                    new StringBuffer().append(strings[196]).append(" " + (blockCount - 1) + " ").append(strings[197]).append(" " + blockCount + " ").append(strings[198]).toString(),
                    132);
        }
        clearScreen(graphics);
        drawBackdrop(graphics);
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
        drawSoftKeyLabels(graphics, 36, 35);
    }

    private void updateIntro() {
        if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
            wrappedLines = null;
            quizStep = 4;
            isViewportDirty = true;
            return;
        }

        if (lastKey == 19) {
            quizStep = 1;
            isViewportDirty = true;
        }
    }

    private void paintLoading(Graphics graphics) {
        clearScreen(graphics);
        font.drawStringInRect(graphics, "LOADING...", 0, 160 - 18, 132, 0, 7, 3);
        isViewportDirty = true;

        // Loading runs one step per paint in screenTicks order. Counts 0, 1 and above 8 only draw
        // the screen.
        switch (screenTicks++) {
            case 2:
                wrappedLines = null;
                loadingPercent = 40;
                releaseFonts();
                quizStrings = loadStrings("/minigame0.str");
                break;
            case 3:
                loadingPercent = 50;
                loadPack("/mf");
                quizFont = loadSprite(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'!,.?&:/\u00a3_*#-\"");
                releasePack();
                // The won text is entry 1200 and one lost text per level follows it, so level 1 reads
                // 1201 and level 20 reads 1220.
                quizWonText = quizStrings[1200];
                quizLostText = quizStrings[1201 + (selectedLevel - 1)];
                break;
            case 4:
                loadingPercent = 60;
                awaitingAnswer = true;
                answerRight = false;
                int blockIndex = selectedLevel - 1;
                int blockCount = levelQuestionTypes[blockIndex].length;
                questionIds = new int[blockCount];

                questionCount = blockCount; // Number of blocks
                questionIndex = 0;
                rightAnswers = 0;
                wrongAnswers = 0;

                selectedAnswer = 1;

                questionLines = new String[questionCount][]; // question lines
                answerLines = new String[questionCount][4]; // answer lines

                int typeOneIndex = 0, typeTwoIndex = 0, typeThreeIndex = 0;
                int[] typeOnePicks = pickRandomIndices(blockCount, 80, recentTypeOnePicks, typeOnePickCount);
                int[] typeTwoPicks = pickRandomIndices(blockCount, 64, recentTypeTwoPicks, typeTwoPickCount);
                int[] typeThreePicks = pickRandomIndices(blockCount, 56, recentTypeThreePicks, typeThreePickCount);
                // Shape values other than 1, 2 or 3 leave that questionIds entry at 0.
                for (int i = 0; i < blockCount; i++) {
                    if (levelQuestionTypes[blockIndex][i] == 1) {
                        questionIds[i] = typeOnePicks[typeOneIndex] / 10 * 150 + typeOnePicks[typeOneIndex] % 10;
                        System.out.println("" + typeOnePicks[typeOneIndex]);
                        if (typeOnePickCount < 40) {
                            recentTypeOnePicks[typeOnePickCount] = typeOnePicks[typeOneIndex];
                            typeOnePickCount++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                recentTypeOnePicks[j] = recentTypeOnePicks[j + 1];
                            }

                            recentTypeOnePicks[39] = typeOnePicks[typeOneIndex];
                        }
                        typeOneIndex++;
                    }
                    else if(levelQuestionTypes[blockIndex][i] == 2) {
                        questionIds[i] = typeTwoPicks[typeTwoIndex] / 8 * 150 + typeTwoPicks[typeTwoIndex] % 8 + 10;
                        System.out.println("" + typeTwoPicks[typeTwoIndex]);
                        if (typeTwoPickCount < 40) {
                            recentTypeTwoPicks[typeTwoPickCount] = typeTwoPicks[typeTwoIndex];
                            typeTwoPickCount++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                recentTypeTwoPicks[j] = recentTypeTwoPicks[j + 1];
                            }

                            recentTypeTwoPicks[39] = typeTwoPicks[typeTwoIndex];
                        }
                        typeTwoIndex++;
                    }
                    else if(levelQuestionTypes[blockIndex][i] == 3) {
                        questionIds[i] = typeThreePicks[typeThreeIndex] / 7 * 150 + typeThreePicks[typeThreeIndex] % 7 + 10 + 8;
                        if (typeThreePickCount < 40) {
                            recentTypeThreePicks[typeThreePickCount] = typeThreePicks[typeThreeIndex];
                            typeThreePickCount++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                recentTypeThreePicks[j] = recentTypeThreePicks[j + 1];
                            }

                            recentTypeThreePicks[39] = typeThreePicks[typeThreeIndex];
                        }
                        typeThreeIndex++;
                    } 
                }

                questionTextIds = new int[blockCount];
                answerTextIds = new int[blockCount];
                correctAnswers = new int[blockCount];
                for (int i = 0; i < blockCount; i++) {
                    questionTextIds[i] = 0 + questionIds[i];
                    int blockOffset = questionIds[i] % 150;
                    // Each 150-entry block of quizStrings holds 25 question texts at offsets 0 to
                    // 24, then five entries per question from offset 25: four answer labels and
                    // the correct answer index. For questionIds 165, blockOffset is 15 and this
                    // gives 25 + 165 - 15 + 75 = 250, so the labels are 250 to 253 and the answer
                    // index is 254.
                    answerTextIds[i] = 25 + questionIds[i] - blockOffset + blockOffset * 5;
                    correctAnswers[i] = Integer.parseInt(quizStrings[answerTextIds[i] + 4].trim());
                    System.out.println(questionIds[i] + "   " + questionTextIds[i] + "   " + answerTextIds[i] + "   " + correctAnswers[i]);

                    questionLines[i] = quizFont.wrapText(quizStrings[questionTextIds[i]], 126); // Question Line
                    answerLines[i][0] = quizStrings[answerTextIds[i]];
                    answerLines[i][1] = quizStrings[answerTextIds[i] + 1];
                    answerLines[i][2] = quizStrings[answerTextIds[i] + 2];
                    answerLines[i][3] = quizStrings[answerTextIds[i] + 3];
                }

                break;
            case 5:
                loadingPercent = 70;
                quizStrings = null;
                loadPack("/qu");
                quizSprite = loadSprite(0, 0, null);
                releasePack();
                break;
            case 6:
                loadingPercent = 80;
                wrappedLines = null;
                break;
            case 7:
                loadingPercent = 100;
                if (selectedLevel <= 15) {
                    introImage = loadImage("/Cluster.png");
                } else {
                    loadPack("/ab");
                    frameSprite = loadSprite(0, 0, null);
                    releasePack();
                }
                break;
            case 8:
                loadingPercent = 100;
                quizStep = 5;
                quizInProgress = true;
                questionBandShown = true;
                bandOpening = true;
                bandHalfHeight = 0;
            default:
                break;
        }
        drawProgressBar(graphics);
        drawSoftKeyLabels(graphics, 40, 40);
    }

    /** Draws the grid of levels, the winnings of the selected level and the animated cursor. */
    private void drawLevelSelect(Graphics graphics) {
        if (tickImage == null) {
            try {
                tickImage = Image.createImage("/tick.png");
            } catch (Exception ignored) {}
        }
        int cellX = 0;
        int cellY = 0;
        clearScreen(graphics);
        drawBackdrop(graphics);
        String title = strings[191];
        font.drawString(graphics, title, 66 - (font.stringWidth(title) >> 1), 19);
        if (scoreTable[levelNumber(gridRow, gridColumn) - 1] != 0) {
            String label = strings[192];
            font.drawString(graphics, label, 66 - font.stringWidth(label), 150);
            String amount = formatAmount(new StringBuffer().append("\u00a3").append(scoreTable[levelNumber(gridRow, gridColumn) - 1]).toString());
            font.drawString(graphics, amount, 68, 150);
        }
        screenChanged = false;
        for (int row = 0; row < 4; row++) {
            // Rows past lastOpenRow draw as one wide locked bar in place of five cells.
            if (lastOpenRow >= row) {
                for (int column = 0; column < 5; column++) {
                    if (scoreTable[column + row * 5] != 0) {
                        graphics.setColor(boardGradient[0]);
                        graphics.fillRect(10 + cellX + 2, 45 + cellY + 2, 17, 17);
                        graphics.drawImage(tickImage, 30 + cellX - 10, 65 + cellY - 7, 0);
                    } else {
                        graphics.setColor(-13429941);
                        graphics.fillRect(10 + cellX, 45 + cellY, 20, 20);
                    }
                    graphics.setColor(-7909707);
                    graphics.drawRect(10 + cellX, 45 + cellY, 20, 20);
                    String number = new StringBuffer().append("").append(levelNumber(row, column)).toString();
                    font.drawString(graphics, number, 10 + cellX + (20 - font.stringWidth(number) >> 1), 45 + cellY + 6 + 1);
                    cellX += 23;
                }
            } else {
                graphics.setColor(-13364404);
                graphics.fillRect(9, 45 + cellY, 114, 20);
                graphics.setColor(-7909707);
                graphics.drawRect(9, 45 + cellY, 114, 20);
                String locked = "LOCKED";
                font.drawString(graphics, locked, 132 - font.stringWidth(locked) >> 1, 45 + cellY + 1 + 6);
            }
            cellX = 0;
            cellY += 22;
        }
        if (levelNumber(gridRow, gridColumn) - 1 <= (lastOpenRow + 1) * 5) {
            drawSoftKeyLabels(graphics, 34, 35);
        } else {
            drawSoftKeyLabels(graphics, 40, 35);
        }
        int cursorX = gridColumn * 23;
        int cursorY = gridRow * 22;
        gridCursorFrame = nextAnimFrame(0, 2, gridCursorFrame);
        paletteIndex = cycleIndex(paletteIndex);
        if (scoreTable[levelNumber(gridRow, gridColumn) - 1] != 0) {
            // paletteIndex is read as 1-based here, so it must be at least 1.
            graphics.setColor(boardGradient[paletteIndex - 1]);
            graphics.fillRect(10 + cursorX + 2, 45 + cursorY + 2, 17, 17);
            graphics.drawImage(tickImage, 30 + cursorX - 10, 65 + cursorY - 7, 0);
        } else {
            graphics.setColor(panelGradient[paletteIndex - 1]);
            graphics.fillRect(10 + cursorX + 2, 45 + cursorY + 2, 17, 17);
        }
        graphics.setColor(-412398);
        graphics.drawRect(10 + cursorX, 45 + cursorY, 20, 20);
        graphics.setColor(-15040);
        graphics.drawRect(10 + cursorX + 1, 45 + cursorY + 1, 18, 18);
        graphics.setColor(-198946);
        // cursorBarOffsets gives, for each of the three frames, the offsets of the bars that run
        // around the cursor edges.
        graphics.fillRect(10 + cursorX + cursorBarOffsets[gridCursorFrame][0], 45 + cursorY, 6, 2);
        graphics.setColor(-198946);
        graphics.fillRect(10 + cursorX + cursorBarOffsets[gridCursorFrame][1], 45 + cursorY + 20 - 1, 6, 2);
        graphics.setColor(-198946);
        graphics.fillRect(10 + cursorX + 20 - 1, 45 + cursorY + cursorBarOffsets[gridCursorFrame][0], 2, 6);
        graphics.setColor(-198946);
        graphics.fillRect(10 + cursorX, 45 + cursorY + cursorBarOffsets[gridCursorFrame][1], 2, 6);
        String number = new StringBuffer().append("").append(levelNumber(gridRow, gridColumn)).toString();
        font.drawString(graphics, number, 10 + cursorX + (20 - font.stringWidth(number) >> 1), 45 + cursorY + 6 + 1);
        isViewportDirty = true;
    }

    /** Advances an animation frame every few ticks, wrapping back to 0. */
    private int nextAnimFrame(int first, int last, int frame) {
        // The frame moves on every third call. animFrameTicks is shared by all callers.
        if (animFrameTicks++ > 1) {
            animFrameTicks = 0;
            frame++;
            if (first + frame > last) {
                frame = 0;
            }
        }
        return frame;
    }

    /** Returns the 1-based level number of a grid cell, wrapping the row. */
    private int levelNumber(int row, int column) {
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }
        return 20 - (4 - row) * 5 + column + 1;
    }

    private void handleLevelSelectKey() {
        switch (lastKey) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
                if (!answersCheatOn) {
                    if (answersCheatKeys[answersCheatProgress] == lastKey) {
                        answersCheatProgress++;
                        if (answersCheatProgress >= answersCheatKeys.length) {
                            answersCheatOn = true;
                        }
                    } else {
                        answersCheatProgress = 0;
                    }
                }
                if (!rowsCheatOn) {
                    if (rowsCheatKeys[rowsCheatProgress] == lastKey) {
                        rowsCheatProgress++;
                        if (rowsCheatProgress >= rowsCheatKeys.length) {
                            rowsCheatOn = true;
                            lastOpenRow = 3;
                            return;
                        }
                        break;
                    }
                    rowsCheatProgress = 0;
                }
                break;
            case 3:
            case 13:
                selectedLevel = levelNumber(gridRow - 1, gridColumn);
                // Levels 1 to (lastOpenRow + 1) * 5 are open. With lastOpenRow 1 that is 1 to
                // 10.
                if (selectedLevel > (lastOpenRow + 1) * 5) {
                    return;
                }
                gridRow--;
                if (gridRow < 0) {
                    gridRow = 3;
                }
                answersCheatProgress = 0;
                rowsCheatProgress = 0;
                return;
            case 5:
            case 15:
                gridColumn--;
                if (gridColumn < 0) {
                    gridColumn = 4;
                }
                answersCheatProgress = 0;
                rowsCheatProgress = 0;
                return;
            case 6:
            case 17:
            case 18:
                selectedLevel = levelNumber(gridRow, gridColumn);
                if (selectedLevel <= (lastOpenRow + 1) * 5) {
                    screenTicks = 0;
                    loadingPercent = 0;
                    wrappedLines = null;
                    quizStep = 3;
                    answersCheatProgress = 0;
                    rowsCheatProgress = 0;
                    return;
                }
                break;
            case 7:
            case 16:
                gridColumn++;
                if (gridColumn > 4) {
                    gridColumn = 0;
                }
                answersCheatProgress = 0;
                rowsCheatProgress = 0;
                return;
            case 9:
            case 14:
                selectedLevel = levelNumber(gridRow + 1, gridColumn);
                if (selectedLevel > (lastOpenRow + 1) * 5) {
                    return;
                }
                gridRow++;
                if (gridRow > 3) {
                    gridRow = 0;
                }
                answersCheatProgress = 0;
                rowsCheatProgress = 0;
                return;
            case 19:
                gridRow = 0;
                gridColumn = 0;
                setScreen(7);
                answersCheatProgress = 0;
                rowsCheatProgress = 0;
                return;
            default:
                break;
        }
    }

    /** Picks distinct random values below range that are not among the first excludedCount excluded ones. */
    private int[] pickRandomIndices(int count, int range, int[] excluded, int excludedCount) {
        int[] picked = new int[count];
        int pickedCount = 0;
        int done = 0;
        while (done == 0) {
            int accepted = 1;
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
        if (introImage != null) {
            graphics.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawBackground(graphics);
        }
        if (!questionBandShown) {
            graphics.setColor(196, 33, 0);
            graphics.fillRect(4, 2, 128, 52);
            quizSprite.drawFrame(graphics, 0, 4, 2, 0, 0, 0);
            drawQuestionText(graphics, questionLines[questionIndex], 6, 4);
            if (answersCheatOn) {
                graphics.setColor(-1);
                graphics.drawString(new StringBuffer().append(correctAnswers[questionIndex]).append("").toString(), 1, 1, Graphics.TOP | Graphics.LEFT);
            }
            int answer = selectedAnswer;
            int question = questionIndex;
            if (awaitingAnswer) {
                paletteIndex = cycleIndex(paletteIndex);
                graphics.setColor(glowPalette[paletteIndex - 1]);
                graphics.fillRect(boxInset[answer - 1], boxTop[answer - 1], 120, 12);
            } else {
                graphics.setColor(0, 68, 196);
                graphics.fillRect(boxInset[answer - 1], boxTop[answer - 1], 120, 12);
                drawAnswerResult(graphics);
            }
            for (int row = 0; row < 4; row++) {
                if (answer - 1 != row) {
                    graphics.setColor(0, 68, 196);
                    graphics.fillRect(boxInset[row], boxTop[row], 120, 12);
                }
                graphics.setColor(-6062011);
                graphics.drawRect(boxInset[row], boxTop[row], 120, 12);
                quizFont.drawString(graphics, answerLines[question][row].trim(), 6, boxTop[row] + 3);
            }
            answerMarkerFrame++;
            if (2 + answerMarkerFrame > 5) {
                answerMarkerFrame = 0;
            }
            quizSprite.drawFrame(graphics, 2 + answerMarkerFrame, boxLeft[answer - 1], boxTop[answer - 1], 0, 0, 0);
            drawSoftKeyLabels(graphics, 34, 38);
            updateMenuMusic();
        } else {
            // Band opening around the centre line before the question number is shown
            graphics.setColor(0);
            graphics.fillRect(0, bandCenterY - bandHalfHeight, 132, bandHalfHeight * 2);
            graphics.setColor(-867764);
            graphics.drawLine(0, bandCenterY - bandHalfHeight, 132, bandCenterY - bandHalfHeight);
            graphics.drawLine(0, bandCenterY + bandHalfHeight, 132, bandCenterY + bandHalfHeight);
            if (!bandOpening) {
                font.drawString(graphics, new StringBuffer().append("QUESTION ").append(questionIndex + 1).toString(),
                        132 - font.stringWidth(new StringBuffer().append("QUESTION ").append(questionIndex + 1).toString()) >> 1, 84);
                drawSoftKeyLabels(graphics, 36, 38);
            } else if (bandHalfHeight < 13) {
                bandHalfHeight += 2;
            } else {
                bandOpening = false;
            }
        }
        isViewportDirty = true;
    }

    private void drawQuestionText(Graphics graphics, String[] lines, int x, int y) {
        drawTextBlock(graphics, lines, new int[]{x, y, 126, 50}, 6, 3, quizFont);
    }

    private void handleQuestionKey() {
        if (awaitingAnswer && !bandOpening) {
            if (questionBandShown && !bandOpening) {
                if (lastKey != 6 && lastKey != 17 && lastKey != 18) {
                    if (lastKey == 19) {
                        selectedRow = 15;
                        state = 20;
                    }
                    return;
                }
                questionBandShown = false;
                return;
            }
            switch (lastKey) {
                case 3:
                case 13:
                    moveAnswerSelection(-1);
                    break;
                case 4:
                    if (questionScroll > 0) {
                        questionScroll--;
                    }
                    break;
                case 6:
                case 17:
                case 18:
                    {
                        int correct = correctAnswers[questionIndex];
                        awaitingAnswer = false;
                        screenTicks = 0;
                        if (correct == selectedAnswer) {
                            answerRight = true;
                            answerBlinkColors = rightAnswerColors;
                            playSound(4);
                        } else {
                            answerBlinkColors = wrongAnswerColors;
                            playSound(5);
                            answerRight = false;
                        }
                        System.out.println(new StringBuffer().append("").append(correct).toString());
                        break;
                    }
                case 9:
                case 14:
                    moveAnswerSelection(1);
                    break;
                case 10:
                    if (questionScroll + 3 < questionLines[questionIndex].length) {
                        questionScroll++;
                    }
                    break;
                case 19:
                    selectedRow = 15;
                    state = 20;
                    break;
                default:
                    break;
            }
            isViewportDirty = true;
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

    /** Draws up to three lines starting at questionScroll, vertically centred in bounds {x, y, width, height}. */
    private void drawTextBlock(Graphics graphics, String[] lines, int[] bounds, int lineHeight, int lineGap, SpriteSheet font) {
        int x = bounds[0];
        int top = bounds[1];
        int length;
        int visible;
        int y;
        if ((visible = (length = lines.length) > 3 ? 3 : length) % 2 == 1) {
            y = top + ((bounds[3] >> 1) - ((visible - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            y = top + ((bounds[3] >> 1) - (visible * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }
        if (state == 13) {
            y += 10;
        }
        // Reads lines[questionScroll .. questionScroll + visible - 1]. The question key handler only
        // scrolls while questionScroll + 3 < length, which keeps this in range.
        for (int line = questionScroll; line < questionScroll + visible; line++) {
            // In state 13, once promoPage reaches 5, the second line becomes a countdown
            // frame: step 5, 6 and 7 draw frames 2, 1 and 0.
            if (promoPage >= 5 && line == 1 && state == 13) {
                caseSprite.drawFrame(graphics, 7 - promoPage, bounds[2] >> 1, y, 0, 0, 0);
                if (promoPage == 5) {
                    y += 2;
                }
            } else {
                font.drawStringInRect(graphics, lines[line], x, y, bounds[2], bounds[3], lineHeight, 17);
            }
            y += lineHeight + lineGap;
            if (promoPage == 5 && line == 2 && state == 13) {
                y += 2;
            }
        }
        if (questionScroll + 3 < lines.length) {
            quizFont.drawFrameEx(graphics, 1, 0, 61, 42, 0, 0, 0);
        }
        if (questionScroll > 0) {
            quizFont.drawFrameEx(graphics, 1, 1, 61, 5, 0, 0, 0);
        }
    }

    /** Blinks the chosen answer, then moves on to the next question or to the episode result. */
    private void drawAnswerResult(Graphics graphics) {
        // Blinks six times, even counts in answerBlinkColors[1] and odd ones in answerBlinkColors[0], and
        // decides the outcome on the first frame after that.
        if (blinkCount <= 5) {
            int color = answerBlinkColors[0];
            if (blinkCount % 2 == 0) {
                color = answerBlinkColors[1];
            }
            graphics.setColor(color);
            graphics.fillRect(boxInset[selectedAnswer - 1], boxTop[selectedAnswer - 1], 120, 12);
        } else {
            selectedAnswer = 1;
            blinkCount = 0;
            awaitingAnswer = true;
            questionScroll = 0;
            if (answerRight) {
                rightAnswers++;
                if (rightAnswers >= questionCount - 1) {
                    quizWon = true;
                    quizStep = 6;
                } else if (questionIndex >= questionCount - 1) {
                    quizWon = false;
                    quizStep = 6;
                } else {
                    questionIndex++;
                    questionBandShown = true;
                    bandOpening = true;
                    bandHalfHeight = 0;
                }
            } else {
                wrongAnswers++;
                if (questionIndex < questionCount - 1 && wrongAnswers < 2) {
                    questionIndex++;
                    questionBandShown = true;
                    bandOpening = true;
                    bandHalfHeight = 0;
                } else {
                    quizWon = false;
                    quizStep = 6;
                }
            }
            answerRight = false;
        }
        if (screenTicks++ > 2) {
            blinkCount++;
            screenTicks = 0;
        }
        choiceBlinkFrame = 0;
    }

    private void drawEpisodeResult(Graphics graphics) {
        // wrappedLines being null means this screen has just been entered, so the setup runs once
        // per visit.
        if (wrappedLines == null) {
            String text;
            if (quizWon) {
                text = quizWonText;
                releaseQuestionResources();
                loadPack("/c");
                outcomeSprite = loadSprite(0, 0, null);
                releasePack();
            } else {
                text = quizLostText;
            }
            wrappedLines = font.wrapText(text, 132);
        }
        clearScreen(graphics);
        drawBackdrop(graphics);
        if (quizWon) {
            // Random sparkles over the screen
            for (int burst = 0; burst < 10; burst++) {
                for (int spark = 0; spark < 10; spark++) {
                    graphics.setColor(sparkleColors[spark]);
                    graphics.fillArc(Math.abs(random.nextInt()) % 132 - 3, Math.abs(random.nextInt()) % 176 - 3, 3, 3, 0,
                            360);
                }
            }
            if (highlightTimer++ > 10) {
                highlightTimer = 0;
            }
        }
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
        drawSoftKeyLabels(graphics, 36, 38);
        isViewportDirty = true;
    }

    private void handleEpisodeResultKey() {
        switch (lastKey) {
            case 6:
            case 17:
            case 18:
                wrappedLines = null;
                if (quizWon) {
                    quizStep = 7;
                    outcomeSprite = null;
                    releaseQuestionResources();
                    break;
                }
                quizStep = 1;
                screenChanged = true;
                outcomeSprite = null;
                releaseQuestionResources();
                break;
            case 19:
                selectedRow = 15;
                state = 20;
                break;
            default:
                break;
        }
        isViewportDirty = true;
    }

    private void releaseQuestionResources() {
        introImage = null;
        quizSprite = null;
        quizStrings = null;
        quizFont = null;
    }

    private void drawEpisodeTarget(Graphics graphics) {
        if (wrappedLines == null) {
            // targetScores is indexed from level 1, so selectedLevel must be 1 to 20.
            String text = new StringBuffer().append("EARN ")
                    .append(formatAmount(new StringBuffer().append("\u00a3").append(targetScores[selectedLevel - 1]).toString()))
                    .append(" OR MORE TO WIN THIS EPISODE").toString();
            wrappedLines = font.wrapText(text, 132);
        }
        clearScreen(graphics);
        drawBackdrop(graphics);
        drawTextLines(graphics, wrappedLines, 7, 2, font, false);
        drawSoftKeyLabels(graphics, 36, 38);
    }

    private void handleEpisodeTargetKey() {
        switch (lastKey) {
            case 6:
            case 17:
            case 18:
                loadingPercent = 0;
                introImage = null;
                quizSprite = null;
                quizStrings = null;
                quizFont = null;
                setScreen(16);
                // Set after setScreen so this value is the one left in place.
                loadingPercent = 10;
                quizInProgress = false;
                break;
            case 19:
                selectedRow = 15;
                state = 20;
                break;
            default:
                break;
        }
        isViewportDirty = true;
    }

    private void drawAllLevelsDoneScreen(Graphics graphics) {
        clearScreen(graphics);
        boxSprite.drawFrame(graphics, 0, 66, 88, 0, 0, 0);
        font.drawString(graphics, strings[193], 132 - font.stringWidth(strings[193]) >> 1, 73);
        font.drawString(graphics, strings[194], 132 - font.stringWidth(strings[194]) >> 1, 84);
        font.drawString(graphics, strings[195], 132 - font.stringWidth(strings[195]) >> 1, 95);
        // After 5 seconds, initialise runs once, guarded by promoVisited. The state change is
        // repeated every frame until it takes effect.
        if (System.currentTimeMillis() - startTime > 5000L) {
            if (!promoVisited) {
                promoVisited = true;
                syncRecords(true);
            }
            setScreen(13);
        }
        isViewportDirty = true;
    }

    /**
     * Reads a resource pack: a 16-bit little-endian entry count, a table of 32-bit offsets,
     * then the entry data.
     */
    public static final void loadPack(String path) {
        try {
            resourceStream = "".getClass().getResourceAsStream(path);
            packEntryCount = resourceStream.read() & 0xff;
            packEntryCount += (resourceStream.read() & 0xff) << 8;
            packEntryOffsets = new int[packEntryCount];
            for (int entry = 0; entry < packEntryCount; entry++) {
                packEntryOffsets[entry] = resourceStream.read() & 0xff;
                packEntryOffsets[entry] += (resourceStream.read() & 0xff) << 8;
                packEntryOffsets[entry] += (resourceStream.read() & 0xff) << 16;
                packEntryOffsets[entry] += (resourceStream.read() & 0xff) << 24;
            }
            packEntries = new byte[packEntryCount][];
            for (int entry = 0; entry < packEntryCount - 1; entry++) {
                int size;
                if ((size = packEntryOffsets[entry + 1] - packEntryOffsets[entry]) > 0) {
                    packEntries[entry] = new byte[size];
                    resourceStream.read(packEntries[entry]);
                }
            }
            resourceStream.close();
            resourceStream = null;
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    public static final void releasePack() {
        packEntryOffsets = null;
        packEntries = null;
        packEntryCount = 0;
    }

    public static final byte[] getPackEntry(int index) {
        return packEntries[index];
    }

    /** Reads a string table: a 16-bit count, then for each string a 16-bit length and its bytes. */
    public static final String[] loadStrings(String path) {
        String[] result = null;
        try {
            InputStream stream = path.getClass().getResourceAsStream(path);
            byte[] countBytes = new byte[2];
            stream.read(countBytes);
            int count;
            result = new String[count = readShort(countBytes)];
            for (int index = 0; index < count; index++) {
                byte[] lengthBytes = new byte[2];
                stream.read(lengthBytes);
                int length;
                byte[] textBytes = new byte[length = readUnsignedShort(lengthBytes, 0)];
                stream.read(textBytes);
                StringBuffer buffer;
                (buffer = new StringBuffer()).setLength(length);
                for (int pos = 0; pos < length; pos++) {
                    buffer.setCharAt(pos, (char) (textBytes[pos] & 0xff));
                }
                result[index] = buffer.toString();
            }
            stream.close();
        } catch (Exception ignored) {}
        return result;
    }

    public static final int readShort(byte[] bytes) {
        return bytes[0] & 0xff | (bytes[1] & 0xff) << 8;
    }

    public static final int readUnsignedShort(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    /**
     * Draws one of promo pages 0..6, or the two-option confirm dialog while promoDialogOpen is
     * set. Pages 3 and 4 are icon lists and pages 5 and 6 show wrapped text.
     */
    private void paintPromo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        if (this.promoPage != 5) {
            this.boxSprite.drawFrame(graphics, 0, 66, 88, 0, 0, 0);
        } else {
            this.boxSprite.drawFrame(graphics, 1, 66, 88, 0, 0, 0);
        }

        if (!promoDialogOpen) {
            if (this.promoPage >= 5) {
                if (wrappedLines == null) {
                    if (this.promoPage == 5) {
                        wrappedLines = font.wrapText(strings[157], 132);
                    } else {
                        wrappedLines = font.wrapText(strings[158], 132);
                    }
                }

                drawTextLines(graphics, wrappedLines, 7, 4, font, false);
            }

            if (promoPageImage == null) {
                promoPageImage = this.loadImage("/" + this.promoPage + ".png");
                if (this.logoImage == null) {
                    this.logoImage = this.loadImage("/gl.png");
                    moreImage = this.loadImage("/more.png");
                }
            }

            if (promoPageImage != null) {
                // Pages 3, 4 and 6 put the logo above the page image, 4 pixels apart.
                if (this.promoPage != 3 && this.promoPage != 4 && this.promoPage != 6) {
                    graphics.drawImage(promoPageImage, 66, 26, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawImage(this.logoImage, 66, 28, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(promoPageImage, 66, 28 + this.logoImage.getHeight() + 4, Graphics.TOP | Graphics.HCENTER);
                }

                if (this.promoPage != 3 && this.promoPage != 4) {
                    if (urls[this.promoPage][this.promoRow] != null
                            && !urls[this.promoPage][this.promoRow].equals("DEL")
                            && !urls[this.promoPage][this.promoRow].equals("NOLINK")) {
                        String label = strings[160];
                        if (this.promoPage >= 5) {
                            if (frameTicks++ < 5) {
                                String fullLabel = label + " " + strings[162];
                                int width = font.stringWidth(fullLabel);
                                graphics.setColor(16711680);
                                graphics.fillRect((132 - width >> 1) - 4, 139, width + 8, 11);
                                font.drawString(graphics, fullLabel, 132 - font.stringWidth(fullLabel) >> 1, 141);
                            } else if (frameTicks > 10) {
                                frameTicks = 0;
                            }
                        } else if (frameTicks++ < 5) {
                            int width = font.stringWidth(label);
                            graphics.setColor(16711680);
                            graphics.fillRect((132 - width >> 1) - 8, 75, width + 16, 24);
                            font.drawString(graphics, label, 132 - font.stringWidth(label) >> 1, 79);
                            String hint = strings[161];
                            font.drawString(graphics, hint, 132 - font.stringWidth(hint) >> 1, 90);
                        } else if (frameTicks > 10) {
                            frameTicks = 0;
                        }
                    }
                } else {
                    String prefix;
                    int textIndex;
                    if (this.promoPage == 3) {
                        prefix = "W";
                        textIndex = 163;
                    } else {
                        prefix = "B";
                        textIndex = 166;
                    }

                    // Icons and wrapped descriptions for the list page are built once. movePage
                    // and the reset paths set firstFrame again so the other list page rebuilds
                    // them.
                    if (this.firstFrame) {
                        this.firstFrame = false;
                        iconImages = new Image[3];
                        this.dialogTexts = new String[3][];

                        for (int index = 0; index < 3; ++index) {
                            iconImages[index] = this.loadImage("/" + prefix + "" + index + ".png");
                            this.dialogTexts[index] = font.wrapText(strings[textIndex + index], 84);
                        }
                    }

                    int y = 64;

                    for (int item = 0; item < iconImages.length + 1; ++item) {
                        if (urls[this.promoPage][item] != null && !urls[this.promoPage][item].equals("DEL")) {
                            if (this.promoRow == item) {
                                int boxY = y - 3 - 2;
                                graphics.setColor(16711680);
                                graphics.drawRect(12, boxY, 102, 21);
                                graphics.drawRect(13, boxY + 1, 100, 19);
                            }

                            if (item < iconImages.length) {
                                graphics.drawImage(iconImages[item], 16, y, Graphics.TOP | Graphics.LEFT);
                                int[] textRect = new int[]{31, y - 6, 84, 26};
                                drawWrappedText(graphics, this.dialogTexts[item], textRect, 7, 2, 2, font, false);
                                y += 21;
                            } else if (urls[this.promoPage][3] != null && !urls[this.promoPage][3].equals("DEL")) {
                                graphics.drawImage(moreImage, 16, y, Graphics.TOP | Graphics.LEFT);
                                font.drawString(graphics, strings[169], 31, y + 3);
                            }
                        }
                    }
                }
            }

            if (this.promoPage < 3) {
                try {
                    String line = strings[151 + this.promoPage * 2];
                    font.drawString(graphics, line, 132 - font.stringWidth(line) >> 1, 149);
                    String nextLine = strings[151 + this.promoPage * 2 + 1];
                    font.drawString(graphics, nextLine, 132 - font.stringWidth(nextLine) >> 1, 156);
                } catch (Exception ignored) {
                }
            }

            int arrowOffset = 0;
            if (screenTicks++ > 10) {
                screenTicks = 0;
            } else if (screenTicks < 5) {
                arrowOffset = 2;
            }

            isViewportDirty = true;
            if (this.linkCount != 1) {
                this.caseSprite.drawFrameEx(graphics, 0, 2, 3 - arrowOffset, 88, 0, 0, 0);
                this.caseSprite.drawFrameEx(graphics, 0, 3, 119 + arrowOffset, 88, 0, 0, 0);
            }

            if (urls[this.promoPage][this.promoRow] != null
                    && !urls[this.promoPage][this.promoRow].equals("DEL")
                    && !urls[this.promoPage][this.promoRow].equals("NOLINK")) {
                drawSoftKeyLabels(graphics, 34, 35);
            } else {
                drawSoftKeyLabels(graphics, 40, 35);
            }

        } else {
            int highlightY;
            int highlightWidth;
            int highlightX;
            // Choice 0 highlights strings[15] at y 77 and choice 1 highlights strings[0] at y 90,
            // matching the two drawString calls below.
            if (promoDialogChoice == 0) {
                highlightY = 77;
                highlightWidth = font.stringWidth(strings[15]);
                highlightX = 132 - font.stringWidth(strings[15]) >> 1;
            } else {
                highlightY = 90;
                highlightWidth = font.stringWidth(strings[0]);
                highlightX = 132 - font.stringWidth(strings[0]) >> 1;
            }

            String firstOption = strings[15];
            font.drawString(graphics, firstOption, 132 - font.stringWidth(firstOption) >> 1, 77);
            String secondOption = strings[0];
            font.drawString(graphics, secondOption, 132 - font.stringWidth(secondOption) >> 1, 90);
            this.drawArrowPair(graphics, 0, highlightX, highlightY, highlightWidth, 1);
            drawSoftKeyLabels(graphics, 34, 40);
            isViewportDirty = true;
        }
    }

    /**
     * lastKey carries the pressed key code here. Without the dialog the code moves the
     * selection, turns the page or asks to open a link. With the dialog, states 3, 9, 13 and 14
     * toggle the choice and states 6, 17 and 18 confirm it.
     */
    private void handlePromoKey() {
        if (!promoDialogOpen) {
            switch (lastKey) {
                case 3:
                case 13:
                    this.moveItemSelection(-1);
                    break;
                case 5:
                case 15:
                    this.movePage(-1);
                    break;
                case 6:
                case 17:
                case 18:
                    if (urls[this.promoPage][this.promoRow] != null
                            && !urls[this.promoPage][this.promoRow].equals("DEL")
                            && !urls[this.promoPage][this.promoRow].equals("NOLINK")) {
                        // State 18 shows the notice from strings[159]. The soft key then opens the
                        // link.
                        this.setScreen(18);
                        wrappedLines = null;
                        wrappedLines = font.wrapText(strings[159], 132);
                    }
                    break;
                case 7:
                case 16:
                    this.movePage(1);
                    break;
                case 9:
                case 14:
                    this.moveItemSelection(1);
                    break;
                case 19:
                    wrappedLines = null;
                    this.promoPage = 0;
                    promoPageImage = null;
                    this.setScreen(7);
                    this.promoRow = 0;
                    this.firstFrame = true;
                    iconImages = null;
                    this.dialogTexts = null;
                    this.logoImage = null;
                    moreImage = null;
                    break;
                default:
                    break;
            }

        } else {
            if (lastKey == 3 || lastKey == 9 || lastKey == 13 || lastKey == 14) {
                if (promoDialogChoice == 0) {
                    promoDialogChoice = 1;
                } else {
                    promoDialogChoice = 0;
                }

                isViewportDirty = true;
                return;
            }

            if (lastKey == 6 || lastKey == 17 || lastKey == 18) {
                if (promoDialogChoice == 1) {
                    promoDialogChoice = 0;
                    this.setScreen(7);
                    wrappedLines = null;
                    this.promoPage = 0;
                    promoPageImage = null;
                    this.promoRow = 0;
                    this.firstFrame = true;
                    iconImages = null;
                    this.dialogTexts = null;
                    this.logoImage = null;
                    moreImage = null;
                }

                promoDialogOpen = false;
                isViewportDirty = true;
            }

        }
    }

    // Moves the selection on list pages, skipping deleted entries.
    private void moveItemSelection(int step) {
        if (this.promoPage == 3 || this.promoPage == 4) {
            this.promoRow += step;
            if (this.promoRow > urls[this.promoPage].length - 1) {
                this.promoRow = 0;
            } else if (this.promoRow < 0) {
                this.promoRow = urls[this.promoPage].length - 1;
            }

            if (urls[this.promoPage][this.promoRow] != null && urls[this.promoPage][this.promoRow].equals("DEL")) {
                this.moveItemSelection(step);
            }
        }

    }

    private void movePage(int step) {
        this.promoPage += step;
        if (this.promoPage > 6) {
            this.promoPage = 0;
        } else if (this.promoPage < 0) {
            this.promoPage = 6;
        }

        if (this.promoPage - step == 3 || this.promoPage - step == 4) {
            this.promoRow = 0;
            this.firstFrame = true;
            iconImages = null;
            this.dialogTexts = null;
        }

        boolean allDeleted = true;
        if (this.promoPage != 3 && this.promoPage != 4) {
            if (urls[this.promoPage][this.promoRow] != null
                    && urls[this.promoPage][this.promoRow].equals("DEL")
                    && !urls[this.promoPage][this.promoRow].equals("NOLINK")) {
                this.movePage(step);
            }
        } else {
            for (int item = 0; item < urls[this.promoPage].length; ++item) {
                if (urls[this.promoPage][item] != null && !urls[this.promoPage][item].equals("DEL")) {
                    allDeleted = false;
                    this.promoRow = item;
                    break;
                }
            }

            if (allDeleted && urls[this.promoPage][this.promoRow] != null
                    && urls[this.promoPage][this.promoRow].equals("DEL")) {
                this.movePage(step);
            }
        }

        wrappedLines = null;
        promoPageImage = null;
        isViewportDirty = true;
    }

    private void paintLinkNotice(Graphics graphics) {
        this.drawBackground(graphics);
        drawTextLines(graphics, wrappedLines, 7, 4, font, false);
        drawSoftKeyLabels(graphics, 41, 42);
    }

    private void handlePromoSoftKey() {
        if (lastKey == 19) {
            wrappedLines = null;
            this.setScreen(13);
        } else if (lastKey == 18) {
            try {
                GloftDOND.instance.platformRequest(urls[this.promoPage][this.promoRow]);
            } catch (Exception ignored) {
            }

            exitRequested = true;
        }

    }

    // Writes a big-endian int into the PNG buffer.
    public static final void writeInt(int value) {
        pngBuffer[pngLength++] = (byte) (value >> 24 & 255);
        pngBuffer[pngLength++] = (byte) (value >> 16 & 255);
        pngBuffer[pngLength++] = (byte) (value >> 8 & 255);
        pngBuffer[pngLength++] = (byte) (value & 255);
    }

    // Writes a chunk length and copies the chunk type from the template; the CRC starts at the type.
    public static final void writeChunkHeader(int typeOffset, int length) {
        writeInt(length);
        chunkStart = pngLength;
        System.arraycopy(pngTemplate, typeOffset, pngBuffer, pngLength, 4);
        pngLength += 4;
    }

    public static final void writeHeaderChunk(int width, int height) {
        pngLength = 8;
        writeChunkHeader(0, 13);
        writeInt(width);
        writeInt(height);
        System.arraycopy(pngTemplate, 20, pngBuffer, pngLength, 5);
        pngLength += 5;
        writeInt(crc32(pngBuffer, chunkStart, pngLength - chunkStart, 0));
    }

    // Starts the image data chunk with a zlib header and one stored deflate block.
    public static final void writeDataChunkStart(int width, int height) {
        rawDataLength = width * height + height;
        writeChunkHeader(12, rawDataLength + 11);
        pngBuffer[pngLength++] = 120;
        pngBuffer[pngLength++] = -38;
        pngBuffer[pngLength++] = 1;
        pngBuffer[pngLength++] = (byte) rawDataLength;
        pngBuffer[pngLength++] = (byte) (rawDataLength >>> 8);
        pngBuffer[pngLength++] = (byte) (~rawDataLength);
        pngBuffer[pngLength++] = (byte) (~rawDataLength >>> 8);
    }

    // Builds an indexed PNG from raw pixel indices with the given palette; the low two bits of flags flip it.
    public static final Image createPaletteImage(int palette, boolean reuseBuffer, byte[] pixels, int width, int height, int flags) {
        if (width != 0 && height != 0) {
            // The palette is written at 33 on every call. With reuseBuffer only the palette
            // changes, and the rest of the buffer and pngLength must still hold the previous
            // image.
            System.arraycopy(paletteChunks[palette], 0, pngBuffer, 33, paletteLength);
            if (reuseBuffer) {
                return Image.createImage(pngBuffer, 0, pngLength);
            } else {
                pngLength = 33 + paletteLength;
                // Saved because writeHeaderChunk moves pngLength back to 8.
                int dataStart = pngLength;
                System.arraycopy(pngTemplate, 25, pngBuffer, 0, 8);
                writeHeaderChunk(width, height);
                pngLength = dataStart;
                writeDataChunkStart(width, height);
                int rawStart = pngLength;
                switch (flags & 3) {
                    case 0:
                        for (int row = 0; row < height; ++row) {
                            pngBuffer[pngLength++] = 0;
                            System.arraycopy(pixels, row * width, pngBuffer, pngLength, width);
                            pngLength += width;
                        }
                        break;
                    case 1:
                        for (int row = 0; row < height; ++row) {
                            int source = (row + 1) * width;
                            pngBuffer[pngLength++] = 0;

                            for (int column = 0; column < width; ++column) {
                                pngBuffer[pngLength++] = pixels[--source];
                            }
                        }
                        break;
                    case 2:
                        for (int row = 0; row < height; ++row) {
                            pngBuffer[pngLength++] = 0;
                            System.arraycopy(pixels, (height - row - 1) * width, pngBuffer, pngLength, width);
                            pngLength += width;
                        }
                        break;
                    case 3:
                        for (int row = 0; row < height; ++row) {
                            int source = (height - row) * width;
                            pngBuffer[pngLength++] = 0;

                            for (int column = 0; column < width; ++column) {
                                pngBuffer[pngLength++] = pixels[--source];
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Adler-32 of the raw data
                long sumLow = 1L;
                long sumHigh = 0L;

                while (rawDataLength > 0) {
                    int blockLength = rawDataLength < 5552 ? rawDataLength : 5552;

                    for (rawDataLength -= blockLength; blockLength-- > 0; sumHigh += sumLow) {
                        sumLow += pngBuffer[rawStart++] & 255;
                    }

                    sumLow %= 65521L;
                    sumHigh %= 65521L;
                }

                long checksum = sumHigh << 16 | sumLow;
                writeInt((int) checksum);
                writeInt(crc32(pngBuffer, chunkStart, pngLength - chunkStart, 0));
                System.arraycopy(pngTemplate, 33, pngBuffer, pngLength, 12);
                pngLength += 12;
                return Image.createImage(pngBuffer, 0, pngLength);
            }
        } else {
            return null;
        }
    }

    public static final int crc32(byte[] data, int offset, int length, int initial) {
        int crc;
        for (crc = ~initial; length-- != 0; crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8) {
        }

        return ~crc;
    }

    /**
     * Plays resource "/<soundId>" as MIDI when soundFormats is 0 or WAV when it is 1. Any current
     * sound is stopped first so only one player exists.
     */
    private void playSound(int soundId) {
        if (!audioEnabled) {
            return;
        }
        this.stopSound();
        try {
            InputStream stream;
            if ((stream = "a".getClass().getResourceAsStream("/" + soundId)) != null) {
                if (soundFormats[soundId] == 0) {
                    this.player = Manager.createPlayer(stream, "audio/midi");
                }

                if (soundFormats[soundId] == 1) {
                    this.player = Manager.createPlayer(stream, "audio/x-wav");
                }

                this.player.addPlayerListener(this);
                if (this.player != null) {
                    this.player.realize();
                    this.player.prefetch();
                }
            }

            if (this.player != null) {
                this.player.start();
                this.musicTrack = soundId;
            }
        } catch (Exception e) {
            this.stopSound();
        }
    }

    private void stopSound() {
        if (this.player != null && this.player.getState() != Player.CLOSED) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.musicTrack = -1;
                this.player = null;
            } catch (Exception ignored) {
            }

            this.player = null;
        }

    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            // Only sound 3 reports its end, through trackFinished.
            if (this.musicTrack == 3) {
                trackFinished = true;
                return;
            }
        } else {
            System.out.println("" + event);
        }

    }
}
