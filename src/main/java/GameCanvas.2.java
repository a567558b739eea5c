import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static boolean isPaused = false;
	public boolean isRunning = false;
	public static boolean repaintNeeded = true;
	public static boolean isFinished = false;
	public static int lastKey = -1;
	public static final int[] blinkFrames = {
		0, 10, 11
	};
	public static final int[] defaultPoints = {
		4
	};
	public static final int[] frameOrder = {
		3, 4, 3, 4, 3, 4, 5, 6, 7, 8, 9
	};
	public static final int[] frameDelays = {
		4, 4, 4, 4, 2, 2, 2, 3, 2, 2, 2
	};
	public static final int[] cellColours;
	public static final int[] rankIndexes;
	public static int colourCycle;
	public static int keyRepeatCount;
	public static int bonusCounter;
	private static int animIndex;
	private int blinkTimer2 = 0;
	private static boolean initialized;
	public static final String[] labelTexts;
	public boolean needNewMessage = true;
	public int messageIndex = 0;
	public int messageIndex2 = 0;
	public int nameWidth = 0;
	public boolean firstFrame = true;
	public boolean autoAdvance = true;
	private int frameSpeed = 1;
	public static final int[] barColours;
	public static final int[] flashColours;
	private static int animW;
	private int animTicks = 0;
	public boolean hasLoaded = false;
	public boolean active = false;
	public boolean finished = false;
	private static int overlayX;
	private static int overlayY;
	private static int introTimer;
	private static int flashTicks;
	private SpriteSheet dialogFont = null;
	private static int buttonColor;
	private static int loadStep;
	private static int doneSteps;
	public static final int[] bonusTable;
	public static int scrollY;
	public static final int[] scrollFrames;
	public static int scrollFrameIndex;
	private static int rankMode;
	private static int elapsedTicks;
	private static final int[] levelBonus;
	public static int frameCounter;
	public int scoreC = 0;
	public int comboCount2 = 0;
	public static int currentPrize;
	public int blinkIndex = 0;
	public int charCount = 0;
	public boolean introDone = false;
	public int lastIndex2 = 0;
	public int initialIndex = 0;
	public int selectedIndex = -1;
	private RecordStore recordStore = null;
	private boolean gameSaved = false;
	private String playerInitials = "XXX";
	public static int creditTotal;
	public static final int[] frameTable;
	public int blinkPhase2 = 0;
	public int blinkPhase = 0;
	public static int bestScore;
	public SpriteSheet answerFont = null;
	public int hintTicks = 0;
	private static int[] storedValues;
	public static String[] texts;
	public static int creditLow;
	public int lastAction = -1;
	public static long lastFrameTime;
	private static int vibrateTicks;
	public static int menuIndex;
	public static int gameState;
	public static boolean soundEnabled;
	public static String[] wrappedLines;
	public static int frameCounter2;
	public int menuSelection = 0;
	public static Random random;
	public static int frameCounter3;
	public static int animTick;
	public static SpriteSheet font;
	private SpriteSheet backdropSheet = null;
	private Image logoImage = null;
	private SpriteSheet namesFont = null;
	private SpriteSheet nameFont = null;
	private SpriteSheet textFont = null;
	private SpriteSheet bannerSheet = null;
	private SpriteSheet dropSheet = null;
	private SpriteSheet boardFrame = null;
	private SpriteSheet backdrop = null;
	private SpriteSheet menuSheet = null;
	private static SpriteSheet boardSprites;
	private int betStage = 1;
	private static boolean bannerSliding;
	private static boolean cursorAnimating;
	private static boolean choiceMode;
	private static boolean roundAdvanced;
	private static int cursorFrame;
	private static int keptPrize;
	private static int keptCell;
	private static int roundIndex;
	private static final int[] picksPerRound;
	private static int picksLeft;
	private static String bannerTop;
	private static String bannerBottom;
	private int bannerTopX = 0;
	private int bannerTopWidth = 0;
	private int bannerBottomX = 0;
	private int bannerBottomWidth = 0;
	public static final boolean[] cellOpened;
	public static final boolean[] prizeRevealed;
	public static final int[] cellPrizes;
	public static final int[] cellX;
	public static final int[] cellY;
	public static final int[] rowIndents;
	public static final int[][] boardLayout;
	public static final int gridRows;
	public static int maxRowLength;
	private static int maxRowWidth;
	private static int cursorRow;
	private static int cursorCol;
	private static int anchorRow;
	private static int anchorCol;
	public static int offerStep;
	private static int offerCount;
	private static int offerTotal;
	private static byte gameState2;
	public static int remarkIndex;
	public static int textTimer;
	public static int dealCount;
	public int offerIndex = 0;

	private void drawCenteredText(Graphics graphics, String text, int y) {
		int textWidth = nameFont.measureWidth(text);
		// The shift binds looser than the minus, so this is (132 - width) / 2. A 40 px text starts
		// at 46.
		nameFont.drawText(graphics, text, 132 - textWidth >> 1, y);
	}

	private void drawBackdrop(Graphics graphics) {
		backdropSheet.drawSprite(graphics, 0, 66, 88, 0, 0, 0);
	}

	public static final void setWaitTimer(int value) {
		vibrateTicks = value;
	}

	public final void keyPressed(int keyCode) {
		// In this one state these keys only start the wait timer and are never turned into an
		// action.
		if ((gameState2 == 7) && (menuIndex == 9) && (gameState == 4)) {
			if ((keyCode == -26) || (keyCode == 6) || (keyCode == -62) || (keyCode == 3) || (keyCode == 5)) {
				setWaitTimer(3);
				return;
			}
		}

		handleKey(keyCode);
	}

	public final void handleKey(int keyCode) {
		if (vibrateTicks > 0) {
			return;
		}
		// Keys that arrive while the wait timer is above zero are dropped. keyToAction gives -1
		// for any key it doesn't know.
		lastKey = keyToAction(keyCode);
	}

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
		// The digit keys '0' to '9' map to actions 1 to 10, one above the digit.
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 3;
		case 51:
			return 4;
		case 52:
			return 5;
		case 53:
			return 6;
		case 54:
			return 7;
		case 55:
			return 8;
		case 56:
			return 9;
		case 57:
			return 10;
		case 35:
			return 12;
		case 42:
			return 11;
		}

		return -1;
	}

	/**
	 * Exactly one handler runs per tick, chosen by menuIndex.
	 */
	public final void updateScene() {
		if (menuIndex == 9) {
			updateScreen2();
			return;
		}

		if (menuIndex == 8) {
			updateScreen();
			return;
		}

		if (menuIndex == 20) {
			handleMenuKey();
			return;
		}
		if (menuIndex == 21) {
			handleRetry();
			return;
		}
		if (menuIndex == 7) {
			handleMenuNavigation();
			return;
		}
		if (menuIndex == 17) {
			handleNameKey();
			return;
		}
		if (menuIndex == 14) {
			handleScrollKeys();
			return;
		}
		if (menuIndex == 25) {
			handleToggleKeys();
			return;
		}
		if (menuIndex == 27) {
			handleGameOverKeys();
			return;
		}
		if (menuIndex == 22) {
			handleSelectKeys();
			return;
		}
		if (menuIndex == 23) {
			handleListKeys();
			return;
		}
		if (menuIndex == 24) {
			handleBack();
			return;
		}
		if (menuIndex == 11) {
			handleMenuKey2();
			return;
		}
		if (menuIndex == 13) {
			handleKeyAction();
			return;
		}
		if (menuIndex == 18) {
			openLink();
			return;
		}

		if (menuIndex == 6) {
			logoImage = null;
			setScreen(7);
			menuSelection = 0;
			lastKey = -1;
			return;
		}

		if (menuIndex == 5) {
			if (lastKey == 18) {
				soundEnabled = true;
				setScreen(6);
			} else if (lastKey == 19) {
				soundEnabled = false;
				setScreen(6);
			}
			// These two are set on every tick of this screen, whether or not a key was handled.
			buttonColor = -65536;
			loadStep = -30929;
			return;
		}

		if (menuIndex == 15) {
			handleMenuAction();
			return;
		}
	}

	public final void updateTransitions() {
		if (menuIndex == 9) {
			updatePhase();
			return;
		}

		if (menuIndex == 17) {
			updateCharTimeout();
			return;
		}

		if (menuIndex == 3) {
			// This screen counts ticks, not milliseconds.
			if (frameCounter2++ > 50) {
				logoImage = loadImage("/logo.png");
				setScreen(2);
			}
		} else if (menuIndex == 4) {
			// lastFrameTime is reset after each switch so the next screen's timeout counts from
			// the switch.
			if (System.currentTimeMillis() - lastFrameTime > 5000L) {
				wrappedLines = null;
				setScreen(5);
				lastFrameTime = System.currentTimeMillis();
			}
		} else if (menuIndex == 2) {
			if (System.currentTimeMillis() - lastFrameTime > 5000L) {
				wrappedLines = null;
				setScreen(4);
				lastFrameTime = System.currentTimeMillis();
			}
		} else if ((menuIndex == 0) && (System.currentTimeMillis() - lastFrameTime > 3000L)) {
			setScreen(1);
		}
	}

	private void drawState(Graphics graphics) {
		switch (gameState) {
		case 1:
			drawSplash2(graphics);
			break;
		case 0:
			drawMenu2(graphics);
			break;
		case 2:
			drawBoard2(graphics);
			break;
		case 3:
			drawPhase(graphics);
			break;
		case 4:
			drawScreen2(graphics);
			break;
		case 9:
			paintFrame(graphics);
			break;
		case 6:
			drawMessage(graphics);
			break;
		case 7:
			drawLoadingScreen(graphics);
			break;
		case 5:
			drawMenu(graphics);
			break;
		default:
			break;
		}

		// The overlay is drawn at most once, on the first call after the state's first frame, and
		// then initialized is cleared.
		if ((initialized) && (!firstFrame)) {
			if (wrappedLines != null) {
				drawFrame(graphics, overlayX, overlayY, introTimer, flashTicks);
			}
			initialized = false;
		}
	}

	private void setState(int state) {
		if (state != 5) {
			keyRepeatCount = state;
		}
		if (state == 0) {
			animTicks = 0;
		}
		// Every state change starts the wait timer, so keys pressed right around the change are
		// ignored.
		setWaitTimer(3);
		animW = 0;
		firstFrame = true;
		repaintNeeded = true;
		lastKey = -1;
		// The previous state is saved before it is overwritten. keyRepeatCount keeps the last
		// state other than 5.
		colourCycle = gameState;
		gameState = state;

		if ((soundEnabled) && (gameState == 5)) {
			stopPlayer();
		}
		if (gameState == 2) {
			menuSheet = null;
			bannerSheet = null;
		}
	}

	private void beginLevel() {
		menuSelection = 15;
		repaintNeeded = true;
		setState(5);
	}

	private void updatePhase() {
		if (gameState == 4) {
			tickState();
			return;
		}
		if (gameState == 3) {
			updateCountdown();
			return;
		}
		if (gameState == 0) {
			updateIntro2();
			return;
		}
		if (gameState == 7) {
			checkIntroTimeout();
			return;
		}
	}

	private void updateScreen2() {
		if (gameState == 2) {
			handleKeyAction2();
			return;
		}

		if (gameState == 4) {
			handleKeyState();
			return;
		}

		if (gameState == 3) {
			checkStateChange();
			return;
		}

		if (gameState == 5) {
			handleMenuKey();
			return;
		}

		if (gameState == 6) {
			handleRetry();
			return;
		}

		if (gameState == 9) {
			if (!finished) {
				updateLoad();
			}
		} else if (gameState == 0) {
			updateMenu();
		} else if (gameState == 7) {
			handleIntroInput();
		}
	}

	private void drawMenu2(Graphics graphics) {
		if (firstFrame) {
			drawBackground2(graphics);

			if (((bonusCounter == 63) && (animIndex >= 2 * frameCounter3)) || ((bonusCounter > 63) && (bonusCounter < 67))) {
				dropSheet.drawSprite(graphics, blinkFrames[blinkFrames.length - 1], 68, 112, 0, 0, 0);
			} else {
				dropSheet.drawSprite(graphics, 0, 68, 112, 0, 0, 0);
			}
			drawNameLabels(graphics, 38, 37);
			firstFrame = false;
		}
		drawFrame(graphics);
		drawBlinkCursor(graphics);

		if ((lastAction != 1) && (animTicks++ == 1)) {
			playTrack(1);
		}
	}

	private void drawScreen(Graphics graphics) {
		if (gameState == 0) {
			drawBackground2(graphics);
		} else {
			drawBackdrop2(graphics);
		}
	}

	private void drawBackground2(Graphics graphics) {
		clearScreen(graphics);

		backdrop.drawSprite(graphics, 0, 68, 116, 0, 0, 0);
		boardFrame.drawSprite(graphics, 0, 68, 112, 0, 0, 0);
	}

	private void drawBlinkCursor(Graphics graphics) {
		if (blinkTimer2++ > 50) {
			blinkTimer2 = 0;
			dropSheet.drawSpriteEx(graphics, 12, 1, 68, 112, 0, 0, 0);
		} else if (blinkTimer2 >= 50) {
			dropSheet.drawSpriteEx(graphics, 12, 0, 68, 112, 0, 0, 0);
		}
		repaintNeeded = true;
	}

	private void advanceIntro() {
		frameCounter2 = 0;
		// Steps run up to 66. Step 65 shows a random text from 66 to 69 and step 66 shows text 65;
		// every other step shows the text with its own number. After 66 the intro ends at 67 and
		// moves to state 1.
		if (bonusCounter < 66) {
			bonusCounter++;
			wrappedLines = null;
			if (bonusCounter == 65) {
				setupText(66 + Math.abs(random.nextInt()) % 4, "", 110, -1);
			} else if (bonusCounter == 66) {
				setupText(65, "", 110, -1);
			} else {
				setupText(bonusCounter, "", 110, -1);
			}
		} else {
			nameWidth = nameFont.measureWidth(playerInitials);
			bonusCounter = 67;
			introDone = false;
			setState(1);
			frameCounter2 = 0;
		}
		repaintNeeded = true;
	}

	private void resetGame3() {
		animTicks = 0;
		gameState2 = 1;
		dealCount = 0;
		gameSaved = false;
		roundIndex = 1;
		picksLeft = picksPerRound[0];
		cursorRow = 0;
		cursorCol = 0;
		frameCounter2 = 0;
		offerIndex = 0;
		offerCount = 0;
		offerTotal = 0;
		frameSpeed = 5;
		keptPrize = -1;
		setState(2);
		initRound();
		frameCounter3 = 2;
		animTick = 0;
		wrappedLines = null;
		wrappedLines = textFont.wrapText(texts[74], 110);
		boardFrame = null;
		betStage = 1;
		if (gameState == 2) {
			playTrack(2);
		}
		lastKey = -1;
		repaintNeeded = true;
	}

	private void updateIntro2() {
		if (bonusCounter < 67) {
			if (frameCounter2++ > 40) {
				advanceIntro();
				frameCounter2 = 0;
			}
		} else if (frameCounter2++ > 40) {
			frameCounter2 = 0;
			resetGame3();
		}
	}

	private void updateMenu() {
		// Before the intro ends at 67, keys 17 and 6 step through it and 19 skips it. After that
		// they start a new game.
		if (bonusCounter < 67) {
			if (lastKey == 18) {
				beginLevel();
				return;
			}

			if ((lastKey == 17) || (lastKey == 6)) {
				advanceIntro();
				return;
			}

			if (lastKey == 19) {
				bonusCounter = 67;
				nameWidth = nameFont.measureWidth(playerInitials);
				setState(1);
				return;
			}
		} else {
			if ((lastKey == 19) || (lastKey == 17) || (lastKey == 6)) {
				resetGame3();
				return;
			}

			if (lastKey == 18) {
				beginLevel();
				return;
			}
		}
	}

	private void drawSplash2(Graphics graphics) {
		clearScreen(graphics);
		try {
			drawScrollBackground(graphics);
			// Six random labels are shown, each for three ticks, before the player's initials.
			if ((needNewMessage) && (messageIndex2 < 6)) {
				messageIndex = Math.abs(random.nextInt() % labelTexts.length);
				needNewMessage = false;
				frameCounter2 = 0;
			}
			if (messageIndex2 < 6) {
				nameFont.drawTextBlock(graphics, labelTexts[messageIndex], 0, 0, 132, 176, 7, 3);
				if (frameCounter2++ > 1) {
					messageIndex2++;
					needNewMessage = true;
				}
			} else {
				// Initials 76 px wide or more are drawn with the other font.
				if (nameWidth < 76) {
					nameFont.drawTextBlock(graphics, playerInitials, 0, 0, 132, 176, 7, 3);
				} else {
					font.drawTextBlock(graphics, playerInitials, 0, 0, 132, 176, 7, 3);
				}
				if (frameCounter2++ > 14) {
					messageIndex2 = 0;
					needNewMessage = true;
					setupText(70 + Math.abs(random.nextInt()) % 4, new StringBuffer().append(playerInitials).append(" ?").toString(), 110, -1);
					logoImage = null;
					namesFont = null;
					SpriteSheet.flipped = false;
					setState(0);
					frameCounter2 = 0;
				}
			}
		} catch (Exception e) {
			messageIndex2 = 0;
			needNewMessage = true;
			logoImage = null;
			namesFont = null;
			setState(0);
		}
		repaintNeeded = true;
	}

	// Fills the screen and tiles the scrolling side strips from bottom to top.
	private void drawScrollBackground(Graphics graphics) {
		graphics.setColor(2775070);
		graphics.fillRect(0, 0, 132, 176);
		int drawn = 0;
		// Rows are drawn at y = 145, 114, 83, 52, 21, -10 and -41, so seven rows cover the screen.
		// The right strip is drawn at x = 132 with flag 1.
		scrollY = 145;
		while (scrollY > -62) {
			// scrollFrameIndex carries over between calls, which makes the strips scroll. It wraps
			// here before it is used.
			if (scrollFrameIndex >= scrollFrames.length) {
				scrollFrameIndex = 0;
			}
			namesFont.drawSpriteEx(graphics, 0, scrollFrames[scrollFrameIndex], 0, scrollY, 0, 0, 0);
			namesFont.drawSpriteEx(graphics, 0, scrollFrames[scrollFrameIndex], 132, scrollY, 1, 0, 0);
			scrollFrameIndex++;
			scrollY -= 31;
		}
	}

	private void setupBoard() {
		maxRowLength = computeMaxRowLength();
		// This is the width of the longest row, used as the starting distance in moveRow.
		maxRowWidth = maxRowLength * 23;
		shufflePrizes();
		layoutCells();
	}

	public static final int computeMaxRowLength() {
		int maxLength = 0;
		for (int row = gridRows - 1; row >= 0; row--) {
			if (boardLayout[row].length > maxLength) {
				maxLength = boardLayout[row].length;
			}
		}
		return maxLength;
	}

	// Deals the 22 prizes into the cells in random order, each prize once.
	private void shufflePrizes() {
		keptCell = -1;
		int count = 0;
		int first = Math.abs(random.nextInt() % 22);
		cellPrizes[0] = first;
		cellOpened[0] = false;
		prizeRevealed[0] = false;
		count++;
		boolean done = false;
		while (!done) {
			boolean unique = true;
			int prize = Math.abs(random.nextInt() % 22);
			for (int index = 0; index < count; index++) {
				if (cellPrizes[index] == prize) {
					unique = false;
					break;
				}
			}
			if (unique) {
				cellPrizes[count] = prize;
				cellOpened[count] = false;
				prizeRevealed[count] = false;
				if (++count > 21) {
					done = true;
				}
			}
		}
	}

	// Computes the screen position of each cell from its row and the row's indent.
	private void layoutCells() {
		for (int row = gridRows - 1; row >= 0; row--) {
			int indent;
			// An even indent n moves the row by n/2 whole cells and an odd one by n*11 px. For
			// example, 2 gives 23, 1 gives 11 and 3 gives 33.
			if (rowIndents[row] == 0) {
				indent = 0;
			} else if (rowIndents[row] % 2 == 0) {
				indent = (rowIndents[row] >> 1) * 23;
			} else {
				indent = rowIndents[row] * 11;
			}
			for (int col = boardLayout[row].length - 1; col >= 0; col--) {
				// boardLayout holds 1-based cell numbers, so each is shifted down by one to index
				// cellX and cellY. Cells are 23 px apart across and 25 px down from (9, 10).
				cellX[boardLayout[row][col] - 1] = 9 + indent + col * 23;
				cellY[boardLayout[row][col] - 1] = 10 + row * 25;
			}
		}
	}

	private void loadBoardSprites() {
		loadResources("/sb");
		backdropSheet = loadSprite(0, 0, null);
		unloadResources();
	}

	private void drawBoard2(Graphics graphics) {
		// The backdrop sheet is loaded on first draw and kept.
		if (backdropSheet == null) {
			loadBoardSprites();
		}
		if (betStage == 1) {
			initialized = false;
			if (!bannerSliding) {
				drawNameLabels(graphics, 38, 39);
				betStage = 2;
			}
			setWaitTimer(3);
			drawBoardScreen(graphics);
		} else if (betStage == 3) {
			drawBoardScreen(graphics);
			drawDecision(graphics);
			repaintNeeded = true;
		} else {
			drawBoardScreen(graphics);
			if (betStage != 3) {
				drawCursor(graphics);
			} else {
				drawDecision(graphics);
			}
			if ((lastAction != 2) && (autoAdvance)) {
				autoAdvance = false;
				playTrack(2);
			}
		}
		repaintNeeded = true;
	}

	private void drawBoardScreen(Graphics graphics) {
		clearScreen(graphics);
		drawBackdrop(graphics);
		for (int cell = 0; cell < 22; cell++) {
			// The cursor cell is skipped here because it is drawn on top afterwards, with the
			// sliding sprite or the cursor sprite.
			if ((!cellOpened[cell]) && (cell != boardLayout[cursorRow][cursorCol] - 1)) {
				boardSprites.drawSprite(graphics, 8 + cell, cellX[cell], cellY[cell], 0, 0, 0);
			}
		}
		if (!bannerSliding) {
			drawNameLabels(graphics, 38, 39);
		}
		if (!bannerSliding) {
			if (keptPrize != -1) {
				font.drawText(graphics, bannerTop, 132 - bannerTopWidth >> 1, 147);
				font.drawText(graphics, bannerBottom, 132 - bannerBottomWidth >> 1, 156);
			} else {
				// Sits the box above the bottom edge: with 3 lines, y = 176 - 24 - 16 = 136 and
				// height = 30, so it ends at 166.
				drawTextBox(graphics, wrappedLines, 11, 176 - wrappedLines.length * 8 - 6 - 7 - 2 - 1, 110, wrappedLines.length * 8 + 6);
			}
		}
		if (bannerSliding) {
			slideBanner(graphics);
			boardSprites.drawSprite(graphics, 8 + (boardLayout[cursorRow][cursorCol] - 1), cellX[boardLayout[cursorRow][cursorCol] - 1], cellY[boardLayout[cursorRow][cursorCol] - 1], 0, 0, 0);
			return;
		}
		if (!choiceMode) {
			drawCursor(graphics);
			return;
		}
		drawDecision(graphics);
	}

	// Slides the two banner lines in from opposite sides until they are centred.
	private void slideBanner(Graphics graphics) {
		font.drawText(graphics, bannerTop, bannerTopX, 147);
		font.drawText(graphics, bannerBottom, bannerBottomX, 156);
		// The top line moves right and the bottom line moves left by 8 px per frame. The second
		// check clamps both to centre once the top line passes it, so the overshoot never stays.
		if (bannerTopX < 132 - bannerTopWidth >> 1) {
			bannerTopX += 8;
			bannerBottomX -= 8;
		} else {
			bannerSliding = false;
			autoAdvance = true;
		}
		if ((bannerTopX > 132 - bannerTopWidth >> 1) || (!bannerSliding)) {
			bannerTopX = 132 - bannerTopWidth >> 1;
			bannerBottomX = 132 - bannerBottomWidth >> 1;
			bannerSliding = false;
			autoAdvance = true;
		}
	}

	private void drawCursor(Graphics graphics) {
		boardSprites.drawSprite(graphics, 30 + (boardLayout[cursorRow][cursorCol] - 1), cellX[boardLayout[cursorRow][cursorCol] - 1], cellY[boardLayout[cursorRow][cursorCol] - 1], 0, 0, 0);
		boardSprites.drawSprite(graphics, 2 + cursorFrame, cellX[boardLayout[cursorRow][cursorCol] - 1], cellY[boardLayout[cursorRow][cursorCol] - 1], 0, 0, 0);
		// Sprites 2 to 7 play, one step every second tick. After sprite 7 the animation rests for
		// about 12 ticks before restarting.
		if ((2 + cursorFrame < 7) && (cursorAnimating)) {
			if (frameCounter2++ >= 1) {
				frameCounter2 = 0;
				cursorFrame++;
				return;
			}
		} else {
			cursorAnimating = false;
			cursorFrame = 0;
			if (frameCounter2++ > 10) {
				frameCounter2 = 0;
				cursorAnimating = true;
			}
		}
	}

	// Opens the cell under the cursor; the first pick becomes the kept cell.
	private void openSelectedCell() {
		frameCounter2 = 0;
		offerStep = 0;
		cellOpened[boardLayout[cursorRow][cursorCol] - 1] = true;
		prizeRevealed[cellPrizes[boardLayout[cursorRow][cursorCol] - 1]] = true;
		// The first pick only sets the kept prize and cell. keptCell stores the 1-based cell
		// number, not the index, and prizeRevealed is indexed by prize value.
		if (keptPrize == -1) {
			setState(4);
			keptPrize = cellPrizes[boardLayout[cursorRow][cursorCol] - 1];
			keptCell = boardLayout[cursorRow][cursorCol];
			wrappedLines = null;
			int lineIndex = 0;
			remarkIndex = Math.abs(random.nextInt() % 6);
			setupText(79, new StringBuffer().append(boardLayout[cursorRow][cursorCol]).append(texts[80]).append(" ^ ").append(texts[81 + remarkIndex]).toString(),
					120, 2);
			frameCounter2 = 0;
			afterFirstPick();
			return;
		}
		frameCounter3 = 2;
		animIndex = 0;
		animTick = 0;
		// Picks are counted only while rounds remain in picksPerRound. Once roundIndex reaches its
		// length, opening a cell changes neither the counts nor the state.
		if (roundIndex < picksPerRound.length) {
			picksLeft--;
			// When the round's picks run out, the next round's count is loaded and roundAdvanced
			// is set. Otherwise the banner shows the picks left, using text 77 for more than one
			// and 78 for exactly one.
			if (picksLeft < 1) {
				picksLeft = picksPerRound[roundIndex];
				roundIndex++;
				roundAdvanced = true;
			} else {
				roundAdvanced = false;
				bannerBottom = new StringBuffer().append(texts[76]).append(" ").append(picksLeft).append(texts[picksLeft > 1 ? 77 : 78]).toString();
				bannerBottomWidth = font.measureWidth(bannerBottom);
			}
			int prize;
			// Prizes 0, 1, 20 and 21 go to state 7 with a random remark: 174 to 177 for 20 or 21,
			// 178 to 180 for 0, and 181 to 183 for 1. All other prizes go to state 3.
			if ((prize = cellPrizes[boardLayout[cursorRow][cursorCol] - 1]) == 0 || prize == 1 || prize == 20 || prize == 21) {
				// The sheet is loaded on first use and then kept.
				if (dialogFont == null) {
					loadResources("/s");
					dialogFont = loadSprite(0, 0, null);
					unloadResources();
				}
				int textId = 0;
				setState(7);
				if (prize == 21) {
					dialogFont.placeSprite(0, 66, 125);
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
			setState(3);
		}
	}

	private void resetCursorAnim() {
		cursorFrame = 0;
		cursorAnimating = true;
		frameCounter2 = 0;
		repaintNeeded = true;
	}

	// Moves the cursor along the current row, wrapping and skipping opened cells.
	private void moveColumn(int step) {
		resetCursorAnim();
		if (cursorCol + step > boardLayout[cursorRow].length - 1) {
			cursorCol = 0;
		} else if (cursorCol + step < 0) {
			cursorCol = boardLayout[cursorRow].length - 1;
		} else {
			cursorCol += step;
		}
		// The recursion ends only on an unopened cell, so the row needs at least one. Landing on
		// the anchor cell hands off to a row move.
		if (cellOpened[boardLayout[cursorRow][cursorCol] - 1]) {
			moveColumn(step);
			return;
		}
		if ((anchorRow == cursorRow) && (anchorCol == cursorCol)) {
			moveRow(step);
		}
	}

	// Moves the cursor to another row and picks the closest unopened cell there.
	private void moveRow(int step) {
		resetCursorAnim();
		int previousX = cellX[boardLayout[cursorRow][cursorCol] - 1];
		int previousLength = boardLayout[cursorRow].length;
		boolean snapToEnd = true;
		if (cursorRow + step > gridRows - 1) {
			cursorRow = 0;
		} else if (cursorRow + step < 0) {
			cursorRow = gridRows - 1;
		} else {
			cursorRow += step;
		}
		// If the cursor was on the last cell of its row, it snaps to the end of the new row, or
		// one cell before that if the last is opened. If both are opened it falls back to the
		// nearest-x search.
		if (previousLength == cursorCol + 1) {
			cursorCol = boardLayout[cursorRow].length - 1;
			if (cellOpened[boardLayout[cursorRow][cursorCol] - 1]) {
				cursorCol--;
				if (cellOpened[boardLayout[cursorRow][cursorCol] - 1]) {
					snapToEnd = false;
				}
			}
		} else {
			snapToEnd = false;
		}
		// When the new row can't be used, the cursor keeps moving in the same direction.
		if (!isRowSelectable()) {
			cursorCol = boardLayout[cursorRow].length - 1;
			if (anchorCol < cursorCol) {
				cursorCol = anchorCol;
			}
			moveRow(step);
			return;
		}
		// Picks the unopened cell whose x is closest to the previous cursor x. The scan runs right
		// to left with a strict <, so on a tie the rightmost column wins. maxRowWidth is a
		// distance no real cell can reach.
		if (!snapToEnd) {
			int nearest = maxRowWidth;
			int bestCol = 0;
			for (int col = boardLayout[cursorRow].length - 1; col >= 0; col--) {
				if ((Math.abs(previousX - cellX[boardLayout[cursorRow][col] - 1]) < nearest) && (!cellOpened[boardLayout[cursorRow][col] - 1])) {
					nearest = Math.abs(previousX - cellX[boardLayout[cursorRow][col] - 1]);
					cursorCol = col;
				}
			}
		}
	}
}
