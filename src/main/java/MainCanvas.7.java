import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Menu, action selection, key handling and status drawing for the game screens.
public final class MainCanvas extends GameCanvas implements Runnable {
	/**
	 * These fields hold all game and screen state as statics, so every helper reads and writes
	 * them directly.
	 */
	public static int[] lookupTable;

	public static int bufferLength;

	/**
	 * PNG chunk type names, matched against chunk headers while image data is parsed.
	 */
	public static final byte[] iendTag = "IEND".getBytes();

	public static final byte[] idatTag = "IDAT".getBytes();

	public static byte[] chunkBuffer = new byte[4096];

	public static byte[] imageBuffer = new byte[33060];

	/**
	 * Proportional bold face, small size (64, 1, 8 are the MIDP Font constants); largeFont differs
	 * only in size 16.
	 */
	public static Font smallFont = Font.getFont(64, 1, 8);

	public static Font largeFont = Font.getFont(64, 1, 16);

	public static int bufferPos;

	public static int loadedIndex = -1;

	public static int frameCounter;

	public static int tickCount;

	public static int screenState;

	public static int scrollX;

	public static int timer;

	public static int visibleCount;

	public static byte[] flags2;

	public static short[] actionFlags;

	public static int[] paletteData;

	public static boolean assetsReady;

	public static int elapsedTicks2;

	public static String[] strings = new String[298];

	public static Graphics graphics;

	public static ByteArrayInputStream resourceStream;

	public static boolean inMenu;

	public static boolean gameRunning;

	public static boolean firstFrame;

	public static boolean autoAdvance;

	public static int bonusCounter;

	public static boolean inputHandled;

	public static boolean demoMode2;

	public static boolean choiceActive;

	public static int choiceIndex;

	public static int[] costs = new int[5];

	public static int[] bonusCounts = new int[5];

	public static int[] keyStates = new int[8];

	public static int dayCounter;

	public static int hoverSlot;

	public static int cursorX;

	public static int cursorY;

	public static int firstVisible;

	public static int listCount;

	public static int cursorLeft;

	public static int choiceOffset;

	public static int scrollOffset;

	public static String[] labels;

	public static int bonus;

	public static int cursor;

	public static int maxTime;

	public static int flingSpeed;

	public static int accumulator;

	public static int coins2;

	public static int coinTotal;

	public static short[] runData = new short[900];

	public static int goldCount;

	public static int laneIndex;

	public static int enemyTimer;

	public static int ammo;

	public static int cursorX2;

	public static int dragX;

	public static int ammoCount;

	public static int dialogSizeX;

	public static int animPhase;

	public static int boxX;

	public static int boxY;

	public static int boxW;

	public static int panelHeight;

	public static int coinsEarned;

	public static int boardRows;

	public static byte[] enemyStates;

	public static boolean dirtyFlag;

	public static int animFrame;

	public static int cellWidth;

	public static int elapsedTicks;

	public static int maxCost;

	public static int[] armorStats;

	public static int[] bulletX;

	public static int[] bulletY;

	public static int[] bulletSpeed;

	public static int creditRate;

	public static int mapCols;

	public static int mapRows;

	public static int[] cells;

	public static int[] currentCorners;

	public static byte[] paletteBuffer;

	public static byte[] colBytes;

	public static int credits;

	public static int baseHealth;

	public static int endingPhase;

	public static int bonusPoints2;

	public static int cardsDrawn;

	public static int bombCount;

	public static byte[] musicData;

	public static byte[] effectData;

	public static short[] curveTable;

	public static int menuCount;

	public static int goalX;

	public static int bonusTimer;

	public static int baseCost;

	public static int damageDealt;

	public static int effectVolume;

	public static int improvedCount;

	public static int fadeTimer;

	public static int accumulator2;

	public static int activeSlot;

	public static int enemyAliveA;

	public static int combo3;

	public static int bonus2;

	public static byte[] enemyCountLeft;

	public static byte[] chipBytes;

	public static byte[] frameC;

	public static int[] frameIndexC;

	public static int mapWidth;

	public static int bulletCount;

	public static int enemyCount;

	public static int panelLevelD;

	public static int hitFlash;

	public static int comboTimer;

	public static byte[] collisionData;

	public static int[] collisionRows;

	public static boolean emptyTextFlag;

	public static int menuOffset;

	public static int menuItemCount;

	public static int cashTarget;

	public static int cursorRow;

	public static int cursorCol;

	public static int distanceTravelled;

	public static int achievementBits;

	public static int endTime;

	public static int cycleLength;

	public static int goalA;

	public static int bronzeScore;

	public static int bonusPoints;

	public static int extraPoints;

	public static int numberWidth;

	public static int buttonIndex;

	public static int activeButton;

	public static int buttonMask;

	public static int readyMask;

	public static int activeTool;

	public static boolean exitRequested;

	public static boolean blocked;

	public static boolean isGameFinished;

	public static int accumulatedTime;

	public static int endLevel;

	public static int[] levelBest;

	public static int[] highScores;

	public static int[] itemBaseValues;

	public static int[] itemTable;

	public static String languageCode;

	public static String hintText;

	public static String achievementMessage;

	public static int currentSetIndex;

	public static boolean soundOn;

	public static boolean headerLoaded;

	public static boolean iconsLoaded;

	public static short[] sineTable;

	public static boolean cheatEnabled;

	public static boolean isFirstLevel;

	public static boolean isTutorialPending;

	public static boolean hasLoaded;

	public static int dropIndex2;

	public static int rowCount;

	public static int columnCount;

	public static int rowOffset;

	public static int columnOffset;

	public static boolean demoMode;

	public static int flagBits;

	public static int difficulty;

	public static int bombCount2;

	public static int itemCountB;

	public static int[] achievementFlags;

	public static int fadeMode;

	private static int getPadding() {
		return 2;
	}

	/**
	 * Centres a bar of the given width on the 128-pixel screen (x = 64 - width / 2), then draws
	 * two one-pixel lines right under it across the full width.
	 */
	private static void drawPanel(int width) {
		int panelY = getBaseWidth();
		int x;
		drawBar(x = 64 - width / 2, 0, width, panelY, 11918573, 6534873, 6);
		graphics.setColor(3168103);
		drawHLine(0, panelY, 128);
		graphics.setColor(3958907);
		drawHLine(0, panelY + 1, 128);
	}

	/**
	 * Draws the score strip. Phases 5-9 and 15 show the score and progress; any other phase shows
	 * a line only when isTopIdRange() holds.
	 */
	private static void drawResultScreen() {
		// A negative value means the width has not been measured yet; it is measured once, from
		// the widest expected number (9999).
		if (numberWidth < 0) {
			numberWidth = textWidth(3, formatNumber(9999));
		}
		int midY = getHalfWidth();
		int line1Y = max(0, midY - fontHeight(3) / 2);
		int line2Y = max(0, midY - fontHeight(3) / 2);
		int phase;
		if ((phase = getPhase()) != 5 && phase != 8 && phase != 9 && phase != 6 && phase != 15 && phase != 7) {
			if (isTopIdRange()) {
				drawPanel(128);
				graphics.setColor(16739830);
				String label;
				String valueText = replacePlaceholder(label = strings[131], "", 1);
				String timeText = formatNumber(getOption(5));
				int labelWidth = textWidth(3, valueText);
				// Label and value are centred as one run, e.g. widths 40 + 20 on a 128 screen
				// start at x = 34.
				int textX = 64 - (labelWidth + textWidth(3, timeText)) / 2;
				drawText(3, valueText, textX, line2Y, 20);
				drawText(3, timeText, textX + labelWidth, line1Y, 20);
				drawText(3, strings[177], 64, getFullHeight(), 17);
			}
			return;
		}
		drawPanel(128);
		// The shown score is the total minus what computeFadeTotal() still holds back.
		int remaining = getTotalScore() - computeFadeTotal();
		if (demoMode) {
			graphics.setColor(14284031);
			drawText(3, formatNumber(remaining), 64, line1Y, 17);
		} else {
			int spareA = 0;
			int spareB = 0;
			// Bar is 2/3 of the strip height, centred vertically, twice as wide as high: base 18
			// gives height 12, y 3, width 24.
			int barH = getBaseWidth() * 2 / 3;
			int barY = (getBaseWidth() - barH) / 2;
			int barW = barH * 2;
			drawProgressBar(2 + barW / 2, barY + barH / 2, barW, barH, 11918573,
					16732143, 3958907, distanceTravelled, endTime);
			int labelW = textWidth(3, "0");
			graphics.setColor(14284031);
			// Anchor 24 (RIGHT|TOP) ends the score one digit width left of x 70; anchor 20
			// (LEFT|TOP) starts the bonus one digit width right of it.
			drawText(3, formatNumber(remaining), 70 - labelW, line1Y, 24);
			drawText(3, formatNumber(getBonusValue()), 70 + labelW, line1Y, 20);
		}
	}

	/**
	 * In demo mode the level is 1 only at difficulty 1, else 0. Otherwise it is the remaining
	 * distance in whole thousands, never below 0: endTime 5000 and distance 2300 give 2.
	 */
	private static int getProgressLevel() {
		if (demoMode) {
			int level = 0;
			if (difficulty == 1) {
				level = 1;
			}
			return level;
		}
		return max(0, (endTime - distanceTravelled) / 1000);
	}

	private static int getTotalScore() {
		return bonusPoints + extraPoints;
	}

	/**
	 * Returns the next target: goalA until the total reaches it, then bronzeScore.
	 */
	private static int getBonusValue() {
		if (getTotalScore() >= goalA) {
			return bronzeScore;
		}
		return goalA;
	}

	private static void resetTurn() {
		activeButton = 0;
		activeTool = 0;
		updateAvailableActions();
	}

	// buttonMask marks the offered actions, readyMask those that can be used right now.
	private static void updateAvailableActions() {
		readyMask = 0;
		buttonMask = 0;
		buttonIndex = 0;
		if ((demoMode ? bombCount2 : (int) flags2[15]) > 0) {
			buttonIndex++;
			buttonMask |= 1;
			if (cardsDrawn > 0) {
				readyMask |= 1;
			}
		}
		if ((demoMode ? itemCountB : (int) flags2[14]) > 0) {
			buttonIndex++;
			buttonMask |= 2;
			if (bonusPoints2 > 0) {
				readyMask |= 2;
			}
		}
		// Slots 2-4 need an unlock and, outside demo mode, a tier (flags2[4] - 1) / 10 + 1 of at
		// least 2, or 4 for slot 4; flags2[4] = 11 gives tier 2. They are ready only when a free
		// unit of type 28, 27 or 29 exists and its slot is available.
		if ((demoMode ? (flagBits & 0x10000000) != 0 : flags2[107] > 0)
				&& (demoMode || (demoMode ? -1 : (flags2[4] - 1) / 10 + 1) >= 2)) {
			buttonIndex++;
			buttonMask |= 4;
			int unitIndex;
			if ((unitIndex = findFreeUnitOfType(28)) > 0 && isSlotAvailable(unitIndex)) {
				readyMask |= 4;
			}
		}
		if ((demoMode ? (flagBits & 0x8000000) != 0 : flags2[106] > 0)
				&& (demoMode || (demoMode ? -1 : (flags2[4] - 1) / 10 + 1) >= 2)) {
			buttonIndex++;
			buttonMask |= 8;
			int unitIndex;
			if ((unitIndex = findFreeUnitOfType(27)) > 0 && isSlotAvailable(unitIndex)) {
				readyMask |= 8;
			}
		}
		if ((demoMode ? (flagBits & 0x20000000) != 0 : flags2[108] > 0)
				&& (demoMode || (demoMode ? -1 : (flags2[4] - 1) / 10 + 1) >= 4)) {
			buttonIndex++;
			buttonMask |= 0x10;
			int unitIndex;
			if ((unitIndex = findFreeUnitOfType(29)) > 0 && isSlotAvailable(unitIndex)) {
				readyMask |= 0x10;
			}
		}
		// When slots 2-4 are offered, a target with subtype 0 or a direction makes slots 0 and 1
		// not ready. Without slots 2-4, that target instead clears the whole menu and leaves its
		// subtype in activeTool.
		if (buttonIndex > 0) {
			int extra = 0;
			if ((buttonMask & 28) != 0) {
				extra = 1;
			}
			int extraCopy = extra;
			int unitId = findUnitAt(cursorRow, cursorCol);
			int unitField = 0;
			if (unitId > 0) {
				unitField = getUnitField(unitId, 0);
			}
			int fieldCopy = unitField;
			int unitSubtype = 0;
			if (unitId > 0) {
				unitSubtype = getUnitSubtype(unitId);
			}
			int subtypeCopy = unitSubtype;
			// A target whose field 0 is 7 never makes slot 1 ready; if slot 0 is not offered
			// either, the target counts as subtype 0.
			if (fieldCopy == 7) {
				readyMask &= ~2;
				if ((buttonMask & 1) == 0) {
					subtypeCopy = 0;
				}
			}
			if (subtypeCopy == 0 || hasDirection(subtypeCopy)) {
				if (extraCopy != 0) {
					readyMask &= ~3;
				} else {
					activeTool = subtypeCopy;
					buttonIndex = 0;
					readyMask = 0;
					buttonMask = 0;
				}
			}
		}
		// Moves the selection off a slot that is no longer offered. Guarded by buttonIndex, so
		// moveSelection always has a set bit to stop on.
		if (buttonIndex > 0 && (buttonMask & 1 << activeButton) == 0) {
			moveSelection(1);
		}
	}

	/**
	 * The special menu opens only in phase 5 with more than one credit and at least one offered
	 * action.
	 */
	private static boolean canUseSpecial() {
		boolean result = false;
		if (getPhase() == 5 && credits > 1 && buttonIndex > 0) {
			result = true;
		}
		return result;
	}

	/**
	 * Steps through the 5 slots until an offered one is reached. buttonMask must have a bit set,
	 * or the loop never ends; a step of 0 stops at once if the current slot is offered.
	 */
	private static void moveSelection(int step) {
		do {
			activeButton = mod(activeButton + step, 5);
		} while ((buttonMask & 1 << activeButton) == 0);
	}

	private static void applySelectedAction() {
		int unitId = findUnitAt(cursorRow, cursorCol);
		int unitField = 0;
		if (unitId > 0) {
			unitField = getUnitField(unitId, 0);
		}
		int fieldCopy = unitField;
		int unitSubtype = 0;
		if (unitId > 0) {
			unitSubtype = getUnitField(unitId, 1);
		}
		int subtypeCopy = unitSubtype;
		// Slot 0 on a target whose field 0 is 7 is aimed at findClosestSlotUnit() instead. Slots 0
		// and 1 do nothing without a target.
		switch (activeButton) {
		case 0:
			if (fieldCopy == 7) {
				subtypeCopy = findClosestSlotUnit();
			}
			if (subtypeCopy != 0) {
				damageUnit(subtypeCopy);
			}
			break;
		case 1:
			if (subtypeCopy != 0) {
				releaseSlot(subtypeCopy);
			}
			break;
		case 2:
			activateNuke();
			break;
		case 3:
			activateBarrage();
			break;
		case 4:
			activateFreeze();
			break;
		default:
			break;
		}
		// Closes the action menu once the action has run.
		popValue();
	}

	private static void drawActionMenu() {
		int gap = min(0, (128 - buttonIndex * 24) / (buttonIndex + 1));
		int startY = 64 - (buttonIndex * (24 + gap) + gap) / 2 + 12;
		for (int slot = 0; slot < 5; slot++) {
			if ((buttonMask & 1 << slot) != 0) {
				int selected = 0;
				if (slot == activeButton) {
					selected = 1;
				}
				// Frame 358 is the normal slot frame and 359 the selected one. Each overlay id is
				// the slot's base frame plus 1 when the action is ready. The selected overlay is
				// drawn 3 pixels higher.
				int iconId = selected + 358;
				int done = 0;
				if ((readyMask & 1 << slot) != 0) {
					done = 1;
				}
				int doneCopy = done;
				drawFrameSprite(iconId, startY, 102, 3, 0);
				int overlayId = -1;
				switch (slot) {
				case 0:
					overlayId = doneCopy + 361;
					break;
				case 1:
					overlayId = doneCopy + 365;
					break;
				case 2:
					overlayId = doneCopy + 379;
					break;
				case 3:
					overlayId = doneCopy + 372;
					break;
				case 4:
					overlayId = doneCopy + 386;
					break;
				default:
					break;
				}
				if (overlayId != -1) {
					drawFrameSprite(overlayId, startY, 102 + (slot == activeButton ? -3 : 0), 3,
							0);
				}
				startY += gap + 24;
			}
		}
	}

	private static void initMenu() {
		// highScores is zeroed on every call, even when the array is reused; levelBest is loaded
		// from resources only once.
		if (highScores == null) {
			highScores = new int[100];
		}
		for (int index = 0; index < highScores.length; index++) {
			highScores[index] = 0;
		}
		if (levelBest == null) {
			levelBest = loadResourceInts(0, 90, 1200, (int[]) null);
		}
		loadSaveData();
		allocateUnlockArrays();
		resetFlags();
	}

	private static void handleCommand(int command) {
		// Only command 18 can exit, and only when save data exists; the saved flag and sound
		// setting are restored before the exit is taken.
		if (command == 1 || command == 18) {
			boolean canExit = false;
			if (command == 18 && hasSaveData()) {
				canExit = true;
			}
			exitRequested = canExit;
			if (exitRequested) {
				readFlagFromSave();
				readSoundFlag();
			}
			inputHandled = true;
		} else if (command == 24) {
			demoMode = true;
			inputHandled = true;
		} else if (command == 15) {
			flags2[4] = 1;
			exitRequested = false;
			isFirstLevel = true;
			isTutorialPending = true;
			inputHandled = true;
		} else if (command == 26) {
			resumeAfterStep();
			inputHandled = true;
		} else if (command == 14) {
			inputHandled = true;
			updateSelection();
		} else if (command == 27) {
			inputHandled = true;
			buildSave();
			resetGameState();
		} else if (command == 10) {
			inputHandled = true;
			setPendingExit();
		} else if (command == 9) {
			inputHandled = true;
		} else if (command == 17) {
			resetAll();
			resetAll2();
			saveOptions();
			resetFlags();
		}
	}

	private static void resetInput() {
		resetState3();
	}

	private static void resetFlags() {
		// This has to run before demoMode is cleared below, because the test reads it. The flag is
		// skipped only when both inMenu and demoMode are set.
		if (!inMenu || !demoMode) {
			actionFlags[926] = (short) (hasSaveData() ? 0 : 2);
		}
		demoMode = false;
		blocked = false;
		flagBits = 0;
		exitRequested = false;
		isTutorialPending = false;
	}

	private static void drawGameFrame() {
		if (assetsReady) {
			drawFrame();
			if (!demoMode2) {
				if (costs[dayCounter] != 7) {
					drawStatusText();
				}
				if (!choiceActive && cursorY == 0) {
					int rowY = 12 + fontHeight(1);
					int rowWidth = min(128, maxItemWidth() * 14 / 10);
					int row = firstVisible;
					// Rows are 13 pixels high, start below the header line and stop before they
					// would reach the footer text. Rows whose key state equals the hovered slot's
					// are highlighted.
					for (; row < cursorX
							&& rowY + 13 <= 127 - fontHeight(3); rowY += 13, row++) {
						int match = 0;
						if (keyStates[row] == keyStates[hoverSlot]) {
							match = 1;
						}
						int matchCopy = match;
						if (match != 0) {
							graphics.setColor(16763130);
							graphics.fillRect(64 - rowWidth / 2, rowY, rowWidth, 13);
						}
					}
				} else if (cursorY == 1) {
					drawCenteredBox(boxX, boxY, boxW, panelHeight, 2);
				}
			}
		} else {
			drawBackground();
		}
	}

	private static String buildStatusText(int mode) {
		// Mode 1 loads scores only while the hint text is built; mode 2 joins three formatted
		// lines; any other mode gives "".
		if (mode == 1) {
			loadScores(0);
			String text = buildHintText();
			clearScores();
			return text;
		}
		if (mode == 2) {
			StringBuffer buffer = new StringBuffer();
			String[] values = { formatTime(getOption(62), false), formatNumber(getOption(9)),
					new StringBuffer().append(getOption(66)).toString(),
					new StringBuffer().append(getOption(70)).toString() };
			buffer.append(formatString(strings[44], values));
			String[] values2 = { new StringBuffer().append(countStartedLevels()).toString(), "50",
					new StringBuffer().append(countCompletedLevels()).toString(), "50" };
			buffer.append(formatString(strings[45], values2));
			String[] values3 = new String[2];
			values3[0] = formatNumber(getOption(74));
			int seconds = getOption(78);
			boolean under = false;
			// The flag is true when the time is under 3600 seconds.
			if (getOption(78) < 3600) {
				under = true;
			}
			values3[1] = formatTime(seconds, under);
			buffer.append(formatString(strings[46], values3));
			String text;
			return text = buffer.toString();
		}
		return "";
	}

	private static void handleFireKey(int key) {
		if (key == 7) {
			resetMenuSelection();
		}
	}

	private static void handleSelectKey(int key) {
		if (key == 7) {
			drawMenuItem();
			drawLabels(-1, 5);
		}
	}

	private static void handleKeyAction(int key, int action) {
		if (action == 7) {
			if (keyMatches(key, 43)) {
				popScene();
				return;
			}
			moveMenuCursor(verticalKey(key));
		}
	}

	private static String getLabel(int id) {
		if (id == 17) {
			return strings[92];
		}
		return null;
	}

	private static void drawCursor(boolean drawTop, boolean drawBottom) {
		int centerX;
		int baseY;
		int bottomY;
		// Reduces to inMenu && gameRunning. In that case, or when the day's cost is 7, the arrows
		// go on the box edges; otherwise they bracket the band between header and footer.
		if ((inMenu && (gameRunning || !inMenu)) || costs[dayCounter] == 7) {
			centerX = boxX + boxW / 2;
			bottomY = (baseY = boxY) + panelHeight;
		} else {
			centerX = 64;
			baseY = 12 + fontHeight(1);
			bottomY = 127 - fontHeight(3);
		}
		if (drawTop) {
			// Anchor 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, so both arrows sit outside the
			// band.
			drawFrameSprite(0, centerX, baseY, 33, 3);
		}
		if (drawBottom) {
			drawFrameSprite(0, centerX, bottomY, 17, 1);
		}
	}

	private static void initSession() {
		hasLoaded = false;
		isFirstLevel = false;
		isTutorialPending = false;
		cheatEnabled = false;
		resetTables();
		languageCode = "";
		hintText = "";
		achievementMessage = "";
		sineTable = buildSineTable(14, true);
		markRedrawTime();
		clearSaveData();
		resetSelection();
		initEffects();
		reinitSave();
		if (achievementFlags == null) {
			achievementFlags = new int[7];
		}
		fadeMode = 15;
	}

	private static void resetState() {
		// Sets the same three flags that cleanupState() later zeroes.
		actionFlags[922] = 2;
		actionFlags[882] = 2;
		actionFlags[914] = 2;
		// Arrays and resource tables are allocated or loaded only once and reused on later calls.
		if (cells == null) {
			cells = new int[336];
		}
		if (currentCorners == null) {
			currentCorners = new int[25];
		}
		ensureLoadedHigh(3);
		ensureLoadedLow(1);
		accumulatedTime = 0;
		endLevel = 0;
		currentSetIndex = -1;
		soundOn = false;
		headerLoaded = false;
		iconsLoaded = false;
		isGameFinished = false;
		loadCardTables();
		initStack();
		ensureArrays();
		allocateUnitArrays();
		initLevelData();
		initTables();
		resetScores();
		loadFrames();
		resetPath();
		allocateCaches();
		ensureBuffers();
		initTables2();
		if (itemBaseValues == null) {
			itemBaseValues = loadResourceInts(0, 17601, 116, (int[]) null);
		}
		if (itemTable == null) {
			itemTable = loadResourceInts(0, 8979, 28, (int[]) null);
		}
		isGameFinished = false;
		autoAdvance = true;
		initLevelState();
	}

	private static void cleanupState() {
		// The save is built before the loaded-state flags are cleared.
		buildSave();
		dirtyFlag = false;
		clearHeaderLoaded();
		clearIconsLoaded();
		resetGridState();
		actionFlags[922] = 0;
		actionFlags[882] = 0;
		actionFlags[914] = 0;
		actionFlags[958] = 0;
		resetEffects();
	}

	private static void setPendingExit() {
		isGameFinished = true;
	}

	private static void handleKeyEvent(int key) {
		// The two soft keys are checked before the phase switch, so they act the same in every
		// phase.
		if (keyMatches(key, 44)) {
			handleSoftKey(true);
			return;
		}
		if (keyMatches(key, 43)) {
			handleSoftKey(false);
			return;
		}
		boolean fire = keyMatches(key, 131080);
		int vertical = verticalKey(key);
		int horizontal = horizontalKey(key);
		switch (getPhase()) {
		case 0:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			} else {
				moveCursorSwapped(vertical, horizontal);
			}
			break;
		case 1:
		case 2:
		case 7:
		case 9:
		case 15:
		case 19:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			}
			break;
		case 5:
			if (keyMatches(key, 92)) {
				updateSelection();
				break;
			}
			handleTap(fire, vertical, horizontal);
			break;
		case 6:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			} else {
				moveSelection(vertical);
			}
			break;
		case 8:
			// For the first 600 ticks keys act on the board. After that fire confirms, and
			// vertical keys adjust the panel only from tick 800.
			if (elapsedTicks < 600) {
				handleTap(fire, vertical, horizontal);
			} else if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			} else if (elapsedTicks >= 800) {
				adjustPanel(vertical);
			}
			break;
		case 10:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			} else if (vertical != 0 || horizontal != 0) {
				moveTo(makeFixed(vertical, horizontal));
				drawItemInfo();
			}
			break;
		case 11:
			replaceTop(10);
			break;
		case 12:
		case 13:
		case 14:
			// Confirm is ignored until 500 ticks have passed in these phases.
			if (elapsedTicks >= 500 && keyMatches(key, 131080)) {
				handleSoftKey(true);
			}
			break;
		case 16:
		case 17:
		case 18:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * press means one soft key and release the other, never both. Cases that return skip the
	 * resetInput() at the end.
	 */
	private static void handleSoftKey(boolean press) {
		boolean release = !press;
		switch (getPhase()) {
		case 0:
			if (press) {
				// A level that already has a score opens phase 2 first; otherwise play starts at
				// once.
				if (getLevelScore(demoMode ? -1 : (int) flags2[4]) > 0) {
					pushValue(2);
				} else {
					startGameplay();
				}
			}
			if (release) {
				saveOptions();
				setPendingExit();
			}
			return;
		case 1:
			if (press && elapsedTicks >= 500) {
				popValue();
			}
			return;
		case 2:
			// After 500 ticks either key closes the screen, but only press starts play.
			if (elapsedTicks >= 500) {
				popValue();
				if (press) {
					startGameplay();
				}
			}
			return;
		case 5:
			if (press && canUseSpecial() && !blocked) {
				pushValue(6);
			}
			break;
		case 6:
			if (press) {
				applySelectedAction();
			}
			if (release) {
				popValue();
				return;
			}
			break;
		case 7:
			if (press) {
				popValue();
				restoreTop();
				if (blocked) {
					runStepAction();
				}
			}
			break;
		case 8:
			// Needs 800 ticks and non-empty text; while blocked, it moves on only if
			// advanceStepIfSaved() succeeds.
			if (press && elapsedTicks >= 800 && !emptyTextFlag
					&& (!blocked || advanceStepIfSaved())) {
				replaceTop(9);
			}
			break;
		case 9:
			if (press) {
				saveAndReset();
			}
			break;
		case 10:
			if (press) {
				// Phase 12 is pushed when option 5 covers the current value, else phase 13.
				if (getOption(5) >= getCurrentValue()) {
					pushValue(12);
				} else {
					pushValue(13);
				}
			}
			if (release) {
				saveOptions();
				startNewLevel();
				return;
			}
			break;
		case 11:
			if (release) {
				startNewLevel();
				return;
			} else {
				replaceTop(10);
			}
			break;
		case 12:
			// The dialog is popped before the upgrade, so drawItemInfo() shows the list beneath
			// it.
			popValue();
			if (press) {
				upgradeItem();
			}
			drawItemInfo();
			return;
		case 13:
			if (press) {
				popValue();
				drawItemInfo();
			}
			return;
		case 14:
			if (press) {
				startNewLevel();
			}
			break;
		case 15:
			if (elapsedTicks >= 500) {
				if (press) {
					restartLoad();
				} else if (release) {
					navigateNextScreen();
					return;
				}
			}
			break;
		case 16:
		case 17:
		case 18:
		case 19:
			if (press && elapsedTicks >= 500) {
				navigateNextScreen();
			}
			break;
		default:
			break;
		}
		if (release) {
			resetInput();
		}
	}

	/**
	 * Order of end screens: 16, then 17 if there is a hint, then 18 if there is an achievement
	 * message, then reset. Demo mode goes to 19 and then exits.
	 */
	private static void navigateNextScreen() {
		int phase = getPhase();
		if (!demoMode && phase == 16 && hintText.length() > 0) {
			replaceTop(17);
		} else if (!demoMode && phase != 18 && achievementMessage.length() > 0) {
			replaceTop(18);
		} else if (demoMode && phase != 19) {
			replaceTop(19);
		} else if (demoMode) {
			setPendingExit();
		} else {
			resetGameState();
		}
	}

}
