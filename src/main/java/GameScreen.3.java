import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] workTable;
    public static int dataSize;
    public static final byte[] iendTag = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] rawBytes = new byte[4096];
    public static byte[] pngBuffer = new byte[33060];
    public static int readPos;
    public static int reservedIndex = -1;
    public static int chunkLength;
    public static int chunkType;
    public static int imageWidth;
    public static int imageHeight;
    public static int crcValue;
    public static int loadedCount;
    public static byte[] levelParams;
    public static byte[] paletteBytes;
    public static boolean soundEnabled;
    public static String[] texts = new String[298];
    public static boolean[] stateFlags = new boolean[111];
    public static int menuIndex = 0;
    public static Graphics graphics;
    public static boolean vibrationEnabled;
    public static ByteArrayOutputStream byteOut;
    public static DataInputStream dataIn;
    public static boolean loading;
    public static int keyState;
    public static int keyPressed;
    public static int[] recordScores = new int[5];
    public static int[] levelStars = new int[8];
    public static int frameCount;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuSize;
    public static int soundVolume;
    public static short[] pathNodes = new short[80];
    public static int pathLength;
    public static int hintTimer;
    public static int shakeTimer;
    public static int shakeAmount;
    public static int messageTimer;
    public static byte[] mapTiles;
    public static byte[] mapHeights;
    public static int[] entityList;
    public static int entityCount;
    public static int[] effectList;
    public static int[] effectTimes;
    public static int effectCount;
    public static int lastEffect;
    public static int stateTime;
    public static int[] cameraTarget;
    public static int[] cameraFixed;
    public static int[] cameraOffset;
    public static int[] viewSize;
    public static int[] viewport;
    public static int[] cursorFixed;
    public static int[] cursorTarget;
    public static int[] cellCache;
    public static byte[] levelBytes;
    public static int[] palette;
    public static byte[] tileFlags;
    public static int tileCount;
    public static byte[] cellTypes;
    public static int gridWidth;
    public static int gridHeight;
    public static int[] brightnessTable;
    public static byte[] cellStates;
    public static byte[] cellTimers;
    public static int[] cellColors;
    public static int phase;
    public static int brightness;
    public static int targetBrightness;
    public static int endingStep;
    public static int comboCount;
    public static int comboTimer;
    public static int pendingBonus;
    public static int bonusDelay;
    public static int comboBest;
    public static int comboStep;
    public static int lastMoveX;
    public static int lastMoveY;
    public static byte[] headerBytes;
    public static byte[] footerBytes;
    public static int hudValue;
    public static int hudTarget;
    public static int hudTimer;
    public static int introTimer;
    public static int focusEntity;
    public static int firstExtra;
    public static int secondExtra;
    public static int thirdExtra;
    public static byte[] outlineShapes;
    public static int[] outlineOffsets;
    public static byte[] wheelShapes;
    public static int[] wheelOffsets;
    public static byte[] shadowShapes;
    public static int[] shadowOffsets;
    public static int dialogType;
    public static int dialogEntity;
    public static int dialogRecord;
    public static int artChoice;
    public static int colorChoice;
    public static int trimChoice;
    public static int patternChoice;
    public static int badgeChoice;
    public static int wheelChoice;
    public static int optionCount;
    public static int selectedOption;
    public static byte[] optionOutcomes;
    public static int[] optionTexts;
    public static boolean showingPrompt;
    public static int rewardValue;
    public static int rewardAmount;
    public static int panelWidth;
    public static int panelHeight;
    public static int titleHeight;
    public static String labelText;
    public static int labelWidth;
    public static int cursorX;
    public static int cursorY;
    public static int[] cameraBounds;
    public static int elapsedTime;
    public static int rules;
    public static int ruleMask;
    public static int timeLimit;
    public static int scoreLimit;
    public static int allowedTypes;
    public static int silverScore;
    public static int goldScore;
    public static int baseScore;
    public static int bonusScore;
    public static int scoreEvents;
    public static int collectCount;
    public static int selectedEntity;
    public static int shownScore;
    public static int trackedEntity;
    public static boolean cursorLocked;
    public static boolean scriptedMode;
    public static String playerName;
    public static String statusText;
    public static int scriptStep;
    public static int scriptTimer;
    public static short[] scriptData;
    public static boolean hideGrid;
    public static boolean inputLocked;
    public static boolean actionLocked;
    public static boolean survivalMode;
    public static int survivalBonus;

    /**
     * Loads the entity's saved choices into the dialog and prepares up to six options, of which
     * one wins, two lose and the rest are neutral. Each type picks its starting selection and the
     * first index of its option texts.
     */
    private static void openDialog(int type, int entity) {
        dialogType = type;
        dialogEntity = entity;
        rewardValue = 0;
        rewardAmount = 0;
        dialogRecord = entityValue(entity, 0);
        artChoice = entityValue(entity, 17);
        colorChoice = entityValue(entity, 16);
        trimChoice = entityValue(entity, 18);
        patternChoice = entityValue(entity, 19);
        wheelChoice = -1;
        badgeChoice = -1;
        int firstText = -1;
        if (dialogType == 4) {
            optionCount = 5;
            selectedOption = artChoice;
            firstText = 243;
        } else if (dialogType == 3) {
            optionCount = 9;
            selectedOption = colorChoice;
            firstText = 263;
        } else if (dialogType == 8) {
            optionCount = 5;
            selectedOption = trimChoice;
            firstText = 271;
        } else if (dialogType == 7) {
            optionCount = 5;
            selectedOption = patternChoice;
            firstText = 255;
        } else if (dialogType == 9) {
            // Wheel and badge start at index 5, outside the 0 to 4 range the random draw uses, so
            // the outcome stays 0 until the selection moves.
            optionCount = 5;
            wheelChoice = optionCount;
            selectedOption = optionCount;
            firstText = 277;
        } else if (dialogType == 5) {
            optionCount = 5;
            selectedOption = optionCount;
            badgeChoice = optionCount;
            firstText = 283;
        } else {
            optionCount = 5;
            selectedOption = 0;
        }
        // Caps the count at 6, the number of outcome and text slots; type 3 asks for 9 but gets 6.
        optionCount = min(optionCount, 6);
        showingPrompt = true;
        int titleWidth;
        int promptWidth;
        // The starting width of at least 83 also covers the prompt and both fixed result texts, so
        // the panel is sized for every label updateLabel can show later.
        int maxWidth = max(promptWidth = max(titleWidth = max(83, textWidth(3, texts[289])), textWidth(3, texts[297])), textWidth(3, texts[296]));
        if (dialogType >= 3 && dialogType <= 5) {
            maxWidth = max(maxWidth, textWidth(3, texts[290 + (dialogType - 3)]));
        }
        if (dialogType >= 7 && dialogType <= 9) {
            maxWidth = max(maxWidth, textWidth(3, texts[293 + (dialogType - 7)]));
        }
        for (int n = 0; n < 6; n++) {
            // Outcomes must be cleared before the draw below, or its search for a free slot could
            // run out of free slots and never end.
            optionOutcomes[n] = 0;
            optionTexts[n] = firstText != -1 ? firstText + n : -1;
            if (dialogType == 4) {
                // Art options are not consecutive: each text index comes from record values 4 to
                // 9, the same values drawDialogPanel uses to pick the art.
                optionTexts[n] = firstText + recordValue(dialogRecord, 4 + n);
            }
            maxWidth = max(maxWidth, textWidth(3, texts[optionTexts[n]]));
        }
        // one option wins, two others lose
        for (int n = 0; n < 3; n++) {
            int pick;
            // Redraws until it finds a slot with no outcome, so the three picks land on three
            // different options; this needs optionCount to be at least 3.
            do {
                pick = random(optionCount);
            } while (optionOutcomes[pick] != 0);
            optionOutcomes[pick] = (byte) (n < 1 ? 1 : -1);
        }
        // Adds one and a half space widths plus 10 pixels of margin, then clamps to 83..118; wider
        // labels scroll in drawScrollingLabel.
        panelWidth = maxWidth + textWidth(3, " ") * 3 / 2 + 10;
        panelHeight = 3 * max(fontHeight(3), fontHeight(3));
        int widthLimit = min(124, 118);
        panelWidth = clamp(panelWidth, 83, widthLimit);
        panelHeight = max(panelHeight, 95);
        // 1.5 font heights minus 15, never negative; a 14 pixel font gives 21 - 15 = 6.
        titleHeight = max(0, fontHeight(3) * 15 / 10 - 15);
        updateLabel();
    }

    private static void setReward(int value, int amount) {
        rewardValue = value;
        rewardAmount = amount;
    }

    private static void closeDialog() {
        // The win event goes out before the reward is applied and cleared.
        if (selectedOutcome() > 0) {
            postEvent(25, rewardValue, 0, 0);
        }
        if (rewardAmount > 0) {
            applyReward(rewardValue, dialogType, rewardAmount);
            rewardAmount = 0;
            rewardValue = 0;
        }
        dialogType = 0;
        markEvent(51);
        markEvent(52);
        markEvent(61);
        dismissPopup();
    }

    /**
     * Writes the choices back to the same entity slots 16 to 19 that openDialog read. Clearing
     * dialogEntity makes a second call write nothing.
     */
    private static void applyDialogChoices() {
        if (dialogEntity > 0) {
            storeOutcome(dialogEntity, selectedOutcome());
            setEntityValue(dialogEntity, 17, artChoice);
            setEntityValue(dialogEntity, 16, colorChoice);
            setEntityValue(dialogEntity, 18, trimChoice);
            setEntityValue(dialogEntity, 19, patternChoice);
            dialogEntity = 0;
        }
    }

    /**
     * With no selection (-1) the outcome is neutral.
     */
    private static int selectedOutcome() {
        byte outcome = 0;
        if (selectedOption >= 0) {
            outcome = optionOutcomes[selectedOption];
        }
        return outcome;
    }

    /**
     * Only acts in state 8. The wheel turns the opposite way, so its step is negated. The first
     * move drops the prompt so the option text shows.
     */
    private static void moveSelection(int step) {
        if (gameState() == 8) {
            if (dialogType == 9) {
                step = -step;
            }
            if (step != 0) {
                showingPrompt = false;
                selectedOption = wrap(selectedOption + step, optionCount);
                if (dialogType == 4) {
                    artChoice = selectedOption;
                } else if (dialogType == 3) {
                    colorChoice = selectedOption;
                } else if (dialogType == 8) {
                    trimChoice = selectedOption;
                } else if (dialogType == 7) {
                    patternChoice = selectedOption;
                } else if (dialogType == 9) {
                    wheelChoice = selectedOption;
                } else if (dialogType == 5) {
                    badgeChoice = selectedOption;
                }
                onSelectionChanged(step, dialogType);
                if (scriptedMode) {
                    notifyScript();
                }
                updateLabel();
            }
        }
    }

    /**
     * Indices match the texts measured in openDialog: 297 for a loss, 296 for neutral, and one win
     * text per dialog type.
     */
    private static int resultTextIndex() {
        int index = -1;
        int outcome;
        if ((outcome = selectedOutcome()) < 0) {
            index = 297;
        } else if (outcome == 0) {
            index = 296;
        } else if (dialogType >= 3 && dialogType <= 5) {
            index = 290 + (dialogType - 3);
        } else if (dialogType >= 7 && dialogType <= 9) {
            index = 293 + (dialogType - 7);
        }
        return index;
    }

    /**
     * Priority is prompt, then the result in state 9, then the selected option's text. labelWidth
     * must follow every change, because scrolling depends on it.
     */
    private static void updateLabel() {
        int index = -1;
        if (showingPrompt) {
            index = 289;
        } else if (gameState() == 9) {
            index = resultTextIndex();
        } else if (selectedOption != -1 && optionTexts[selectedOption] != -1) {
            index = optionTexts[selectedOption];
        }
        if (index != -1) {
            labelText = texts[index];
        } else {
            labelText = "";
        }
        labelWidth = textWidth(3, labelText);
    }

    private static void drawDialogPanel() {
        int width = panelWidth;
        int height = panelHeight;
        // Art uses record values 4 to 9, patterns values 10 onward.
        int art = recordValue(dialogRecord, 4 + artChoice);
        int pattern = recordValue(dialogRecord, 10 + patternChoice);
        int bodyColor = entityColor(dialogEntity, colorChoice);
        int trimColor = palette[8 + trimChoice];
        int outcome = selectedOutcome();
        drawFrame(64 - width / 2, 64 - height / 2 - titleHeight, width, height + titleHeight, 1);
        graphics.setColor(bodyColor);
        graphics.fillRect(27, 20, 73, 87);
        // body color darkened to 80 percent
        int shadeColor = ((bodyColor >> 16 & 0xff) * 8 / 10 << 16) + ((bodyColor >> 8 & 0xff) * 8 / 10 << 8) + (bodyColor & 0xff) * 8 / 10;
        graphics.setColor(shadeColor);
        // Each shape runs from offsets[art] to offsets[art + 1], so every offsets table needs one
        // more entry than there are shapes.
        drawShape(shadowShapes, shadowOffsets[art], shadowOffsets[art + 1], 22, 16, 83, false);
        graphics.setColor(trimColor);
        drawShape(outlineShapes, outlineOffsets[art], outlineOffsets[art + 1], 22, 16, 83, false);
        drawBackdrop(art, 27, 20, width - 83, titleHeight);
        // Outcome -1, 0 or 1 picks layer 1, 2 or 3, and one of three tiles per pattern.
        drawLayer(dialogRecord, 2 + outcome, 27, 20);
        drawTile(399 + 3 * pattern + outcome, 27, 20, 20, 0);
        drawLayer(dialogRecord, 0, 27, 20);
        if (badgeChoice != -1) {
            drawImage(422 + badgeChoice, 64, 41, 3, 0);
        }
        if (wheelChoice != -1) {
            graphics.setColor(trimColor);
            drawShape(wheelShapes, wheelOffsets[0], wheelOffsets[1], 22, 16, 83, false);
            graphics.setColor(palette[14 + wheelChoice]);
            drawShape(wheelShapes, wheelOffsets[1], wheelOffsets[2], 22, 16, 83, false);
            drawImage(428, 22, 16, 20, 0);
            if (!showingPrompt) {
                int shift = wheelOffset();
                // Angles use 65536 per turn. Markers show within ±24576 (135 degrees), and the
                // front one within ±5461 (30 degrees). The x offset is 10 pixels per quarter turn,
                // so the outermost shown marker sits 15 pixels from center.
                int angle = wheelAngle() - 32768;
                // five markers a quarter turn apart, the front one drawn larger
                for (int n = -2; n <= 2; n++) {
                    if (angle >= -24576 && angle <= 24576) {
                        int size = 0;
                        if (angle >= -5461 && angle <= 5461) {
                            size = 1;
                        }
                        drawMarker(64 + (angle * 10 >> 14), 93, size + 1, palette[14 + wrap(wheelChoice + n - shift, optionCount)]);
                    }
                    angle += 16384;
                }
            }
        }
        // Side arrows show only in state 8, the only state where moveSelection accepts input.
        if (gameState() == 8) {
            drawImage(0, 64 - width / 2, 64, 3, 4);
            drawImage(0, 64 + width / 2, 64, 3, 0);
        }
        int labelY = 27 - titleHeight / 2 - fontHeight(3) / 2;
        if (labelText != null) {
            // Equals width - 15.
            int labelSpace = 73 + (width - 83) - 5;
            // Prompt and result share one color; option names are drawn in white below.
            if (showingPrompt || gameState() == 9) {
                graphics.setColor(16739830);
                drawScrollingLabel(labelY, 3, labelSpace);
                return;
            }
            graphics.setColor(16777215);
            drawScrollingLabel(labelY, 3, labelSpace);
        }
    }

    /**
     * Clips to a strip centered on x 64. A label that fits is centered. A longer one slides left
     * and back, holding 250 ms at each end, and the clip is reset to the full 128 x 128 screen
     * afterwards.
     */
    private static void drawScrollingLabel(int y, int font, int width) {
        setClip(64 - width / 2, 0, width, 128);
        int offset;
        if (labelWidth <= width) {
            offset = (width - labelWidth) / 2;
        } else {
            // scroll back and forth, pausing at both ends
            int overflow = labelWidth - width;
            // Example: width 100, label 140: overflow 40, period 2500 * 40 / 100 + 500 = 1500 ms.
            // From 250 to 1250 ms the offset goes linearly to -40, it holds until 1500, then it
            // plays in reverse.
            int period = 2500 * overflow / width + 500;
            int position;
            // Folding the time over a cycle of two periods makes the motion go back and forth.
            if ((position = stateTime % (2 * period)) > period) {
                position = 2 * period - position;
            }
            offset = 0;
            if (position >= 250) {
                if (position <= period - 250) {
                    offset = -overflow * (position - 250) / (period - 500);
                } else {
                    offset = -overflow;
                }
            }
        }
        drawText(font, labelText, 64 - width / 2 + offset, y, 20);
        setClip(0, 0, 128, 128);
    }

    /**
     * Size 2 draws the larger front marker and size 1 the smaller one. Any other size draws
     * nothing, but callers only pass 1 or 2.
     */
    private static void drawMarker(int x, int y, int size, int color) {
        if (size == 2) {
            y += 7;
            x -= 3;
            graphics.setColor(color);
            graphics.fillRect(x + 1, y - 1 - 8, 5, 8);
            drawImage(429, x, y, 36, 0);
            return;
        }
        if (size == 1) {
            y += 6;
            x -= 3;
            graphics.setColor(color);
            graphics.fillRect(x + 1, y - 1 - 6, 4, 6);
            drawImage(430, x, y, 36, 0);
        }
    }

    /**
     * cameraBounds is allocated once and reused; startLevel writes into it, so this must run
     * before startLevel.
     */
    private static void initCursor() {
        cursorX = 0;
        cursorY = 0;
        if (cameraBounds == null) {
            cameraBounds = new int[4];
        }
        selectedEntity = -1;
    }

    private static void startLevel(int level) {
        // Survival mode uses fixed limits and no medal scores. Other levels read their limits from
        // level data, with the time stored in seconds and kept in milliseconds.
        if (survivalMode) {
            timeLimit = 2;
            scoreLimit = 10000;
            silverScore = -1;
            goldScore = -1;
            setRules(1045);
            allowedTypes = 1;
        } else {
            timeLimit = levelValue(level, 0) * 1000;
            scoreLimit = levelValue(level, 4);
            silverScore = levelValue(level, 1);
            goldScore = levelValue(level, 2);
            // Level rule bits are shifted up by 2, and bit 10 is always added; setRules reads bits
            // 1 to 10 only.
            setRules(levelValue(level, 3) << 2 | 0x400);
            allowedTypes = levelValue(level, 5);
        }
        baseScore = 0;
        bonusScore = 0;
        elapsedTime = 0;
        scoreEvents = 0;
        collectCount = 0;
        clearBoard();
        cameraBounds[0] = 0;
        cameraBounds[1] = -50;
        // Bounds follow the projection used for cells, 9 pixels per column plus 2 per row across
        // and 10 per row down; the top starts 50 pixels above row 0 and there are 4 extra rows
        // below.
        cameraBounds[2] = 9 * gridWidth + 2 * gridHeight;
        cameraBounds[3] = 10 * (gridHeight + 5 - 1);
        spawnEntities();
        placeItems();
        resetHud();
        refreshLayout();
    }

    private static void setRules(int value) {
        rules = value;
        // Bits 1 and 7 of the mask are always set, whatever the rules.
        ruleMask = 130;
        for (int bit = 1; bit <= 10; bit++) {
            if ((rules & 1 << bit) != 0) {
                ruleMask |= 1 << ruleBit(bit);
            }
        }
    }

    private static void placeCursor() {
        prepareBoard();
        if (!cursorLocked) {
            int cell;
            cursorX = cellX(cell = entityCell(findEntity(7)));
            cursorY = cellY(cell);
        }
    }

    private static void addScore(int base, int bonus) {
        int before = baseScore + bonusScore;
        baseScore += base;
        bonusScore += bonus;
        scoreEvents++;
        if (!survivalMode) {
            int after;
            // Crossing is tested as before < limit <= after, so each medal fires once. Gold is
            // checked first and returns, so a single jump past both shows only the gold message.
            if ((after = baseScore + bonusScore) >= goldScore && before < goldScore) {
                markEvent(33);
                showMessage(99, 3, texts[130], 3, 64, 64, false);
                schedule(1, 34, -1, 3000);
                return;
            }
            if (after >= silverScore && before < silverScore) {
                markEvent(32);
                showMessage(99, 3, texts[129], 3, 64, 64, false);
                schedule(1, 33, -1, 3000);
            }
        }
    }

    /**
     * Loops until it draws a type whose bit is set, so allowedTypes needs one of its low six bits
     * set. The result is in 5..10.
     */
    private static int randomAllowedType() {
        int type;
        do {
            type = random(6);
        } while ((allowedTypes & 1 << type) == 0);
        return 5 + type;
    }

    private static void onCollect(int item) {
        collectCount++;
        if (survivalMode) {
            survivalCollect(item);
        }
    }

    private static void handleMove(boolean confirm, int dx, int dy) {
        markEvent(83);
        markEvent(32);
        if (phase == 1) {
            // During the intro only a confirm press counts: it skips the intro and is then handled
            // like a normal press.
            if (!confirm) {
                return;
            }
            skipIntro();
            introTimer = 1000;
        }
        if (inputLocked) {
            return;
        }
        if (dx == 0 && dy == 0) {
            if (!actionLocked && confirm) {
                activateCell(cursorX, cursorY);
            }
            return;
        }
        moveCursor(packCell(dx, dy));
    }

    private static void moveCursor(int direction) {
        if (direction != 0) {
            int target;
            // A negative result means the step would leave the grid, and the cursor stays put;
            // cursorMoved runs either way.
            if ((target = stepCell(packCell(gridWidth, gridHeight), direction, packCell(cursorX, cursorY))) >= 0) {
                cursorX = cellX(target);
                cursorY = cellY(target);
            }
            cursorMoved();
        }
    }

    private static void update(boolean active) {
        if (scriptedMode) {
            updateScript();
        }
        updateCamera();
        approach(cameraFixed, cameraTarget[0], cameraTarget[1], 910, 8192);
        // Camera and cursor positions are kept with 14 fraction bits, so shifting by 14 gives
        // pixels. The viewport top is subtracted so the scene starts below the top bar.
        cameraOffset[0] = cameraFixed[0] >> 14;
        cameraOffset[1] = cameraFixed[1] >> 14;
        cameraOffset[1] -= viewport[1];
        updateCursorTarget();
        approach(cursorFixed, cursorTarget[0], cursorTarget[1], 2048, 65536);
        if (trackedEntity != 0 && !isEntityActive(trackedEntity)) {
            cursorMoved();
        }
        updateEntities(-1, -1);
        if (!isPaused()) {
            if (survivalMode) {
                updateSurvival();
            }
            if (!scriptedMode) {
                if (phase == 1) {
                    if (!introRunning()) {
                        phase = 2;
                        showBanner(99, 3, survivalMode ? texts[116] : texts[114], 4, false);
                        schedule(1, 32, -1, 3000);
                    }
                } else {
                    // Each update counts as 25 ms.
                    elapsedTime += 25;
                    if ((survivalMode ? survivalBonus : (int) levelParams[15]) > 0 && bonusDelay > 0) {
                        bonusDelay = max(bonusDelay - 25, 0);
                        if (bonusDelay == 0) {
                            pendingBonus = survivalMode ? survivalBonus : (int) levelParams[15];
                            cursorMoved();
                        }
                    }
                    if (phase == 2 && remainingTime() < 20) {
                        phase = 3;
                        schedule(3, 36, -1, 2000);
                    }
                    if (remainingTime() > 0) {
                        tickLevel();
                    } else {
                        // Once time is up, the level ends only when the finished count equals 1
                        // plus one for each extra that is set.
                        int needed = 1;
                        if (firstExtra > 0) {
                            needed++;
                        }
                        if (secondExtra > 0) {
                            needed++;
                        }
                        if (thirdExtra > 0) {
                            needed++;
                        }
                        if (finishedCount() == needed) {
                            endLevel(true);
                        }
                    }
                }
            }
            updateAnimations(active);
        }
        // This runs even while paused: the ending starts once, and the target brightness then
        // swaps between table entries 16 and 17 while flashing.
        if (endingStep == 0 && remainingTime() <= 0) {
            endingStep = 1;
            targetBrightness = brightnessTable[16];
            phase = 4;
            markEvent(36);
        } else if (endingStep == 1) {
            if (isFlashing()) {
                targetBrightness = brightnessTable[17];
            } else {
                targetBrightness = brightnessTable[16];
            }
        }
        if (targetBrightness != brightness) {
            brightness = stepToward(brightness, targetBrightness, 0, 256);
        }
    }

    private static void updateCamera() {
        viewport[0] = 0;
        viewport[1] = barHeight() + footerHeight();
        viewport[2] = 128;
        viewport[3] = 128 - viewport[1];
        viewSize[0] = viewport[2];
        viewSize[1] = viewport[3];
        if (gameState() == 5 && phase == 1 && focusEntity > 0) {
            int focusX = entityValue(focusEntity, 2);
            int focusY = entityValue(focusEntity, 3);
            // Focus coordinates carry 14 fraction bits and go through the same projection as
            // cells.
            cameraTarget[0] = ((gridHeight << 14) - focusY) * 2 + focusX * 9 >> 14;
            cameraTarget[1] = (focusY - 16384) * 10 >> 14;
            cameraTarget[2] = 0;
            cameraTarget[3] = 2;
            cameraTarget[0] += cameraTarget[2] * 9 + 2 - 1 >> 1;
            cameraTarget[1] -= cameraTarget[3] * 10 >> 1;
        } else {
            int column = clamp(cursorX, 0, gridWidth - 1);
            int row = clamp(cursorY, 0, gridHeight - 1);
            // Example: gridHeight 8, row 3, column 4 gives x = 8 + 36 + 5 = 49 and y = 30 - 5 =
            // 25.
            cameraTarget[0] = (gridHeight - 1 - row) * 2 + column * 9;
            cameraTarget[1] = row * 10;
            cameraTarget[0] += 5;
            cameraTarget[1] -= 5;
            cameraTarget[2] = 1;
            cameraTarget[3] = 1;
        }
        // Level bounds are applied before the second fit.
        fitRect(cameraTarget, cameraBounds, viewSize, 1);
        fitRect(cameraTarget, null, viewSize, 0);
    }

    private static void updateCursorTarget() {
        // Same projection as updateCamera, so the cursor lines up with the cell the camera centers
        // on.
        int x = (gridHeight - 1 - cursorY) * 2 + cursorX * 9 + 5;
        int y = cursorY * 10 - 5;
        int entity;
        if ((entity = entityAt(cursorX, cursorY)) > 0) {
            // lift the cursor above tall entities
            int kind;
            if ((kind = entityAttr(entity, 0)) == 7) {
                y -= 15;
            } else if (kind == 8) {
                y -= 20;
                x -= 4;
            } else if (kind >= 17 && kind <= 20) {
                y -= 20;
                x += 0;
            } else if (kind >= 27 && kind <= 28) {
                x += 0;
                y -= 10;
            } else if (kind == 29) {
                x -= 5;
                y -= 10;
            }
        }
        cursorTarget[0] = x;
        cursorTarget[1] = y;
    }

    private static void drawGame() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        drawBackground();
        int showGrid = 1;
        // The grid is hidden during the intro and once a dialog has been open for 600 ms.
        if (gameState() == 5 && phase == 1) {
            showGrid = 0;
        }
        if (gameState() == 8 && stateTime >= 600) {
            showGrid = 0;
        }
        if (showGrid != 0 && !hideGrid) {
            drawGrid();
        }
        drawLayers(-1, 50);
        drawEntities();
        // Layers from 80 up are drawn before the dialog and layers 50 to 80 after it, so only the
        // latter appear above the panel.
        drawLayers(80, -1);
        if (isDialogVisible()) {
            // For the first 400 ms the frame's center slides from just above the entity to the
            // screen center. Over 800 ms the angle goes from 0 to a quarter turn, so the size
            // grows along the trig curve. At 200 ms the center is halfway and the angle is 4096.
            if (gameState() == 8 && stateTime < 800) {
                // the panel grows out of the dialog's entity
                int entity;
                int column = entityAttr(entity = entityValue(dialogEntity, 9), 3);
                int row = entityAttr(entity, 2);
                int startX = -cameraOffset[0] + (gridHeight - 1 - row) * 2 + column * 9 + 5;
                int startY = -cameraOffset[1] + (row - 2) * 10 - 5 + 5 - 17;
                int progress = min(stateTime, 400);
                int centerX = startX + (64 - startX) * progress / 400;
                int centerY = startY + (64 - startY) * progress / 400;
                int angle = stateTime >= 800 ? 16384 : 16384 * stateTime / 800;
                int frameWidth = panelWidth * trig(angle, 0) >> 14;
                int frameHeight = panelHeight * trig(angle, 1) >> 14;
                drawFrame(centerX - frameWidth / 2, centerY - frameHeight / 2, frameWidth, frameHeight, 1);
            }
            if (gameState() != 8 || stateTime >= 800) {
                drawDialogPanel();
            }
        }
        drawLayers(50, 80);
        drawDialogOverlay();
    }

    /**
     * Same opening animation and panel as drawGame; keep the two in step when changing either.
     */
    private static void drawDialogOverlay() {
        if (isDialogVisible()) {
            if (gameState() == 8 && stateTime < 800) {
                int entity;
                int column = entityAttr(entity = entityValue(dialogEntity, 9), 3);
                int row = entityAttr(entity, 2);
                int startX = -cameraOffset[0] + (gridHeight - 1 - row) * 2 + column * 9 + 5;
                int startY = -cameraOffset[1] + (row - 2) * 10 - 5 + 5 - 17;
                int progress = min(stateTime, 400);
                int centerX = startX + (64 - startX) * progress / 400;
                int centerY = startY + (64 - startY) * progress / 400;
                int angle = stateTime >= 800 ? 16384 : 16384 * stateTime / 800;
                int frameWidth = panelWidth * trig(angle, 0) >> 14;
                int frameHeight = panelHeight * trig(angle, 1) >> 14;
                drawFrame(centerX - frameWidth / 2, centerY - frameHeight / 2, frameWidth, frameHeight, 1);
            }
            if (gameState() != 8 || stateTime >= 800) {
                drawDialogPanel();
            }
        }
        drawLayers(50, 80);
    }

    private static int panelMargin() {
        // The top bar plus twice the footer.
        return barHeight() + footerHeight() * 2;
    }

    private static int barCenter() {
        return barHeight() / 2 + 0;
    }

    private static int barHeight() {
        // 110 percent of the font height.
        return max(fontHeight(3), fontHeight(3)) * 11 / 10;
    }
}
