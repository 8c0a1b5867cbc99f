import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

// 游戏主画布。
public final class GameView extends GameCanvas implements Runnable {

    public static int[] intTable;
    public static int frameCounter;
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[33060];
    public static boolean imageReady;
    public static byte[] backBuffer = new byte[33060];
    public static int readPosition;
    public static int loadedImageId = -1;
    public static int readLength;
    public static int writePosition;
    public static int tickCount;
    public static int frameDelta;
    public static int lastTickTime;
    public static byte[] flags2;
    public static short[] actionFlags;
    public static String[] strings = new String[298];
    public static boolean[] resourceLoaded = new boolean[111];
    public static boolean inputEnabled;
    public static boolean vibrationEnabled = false;
    public static DataInputStream dataIn;
    public static boolean keyPressed;
    public static boolean keyHeld;
    public static boolean keyReleased;
    public static boolean firstFrame;
    public static boolean redrawPending;
    public static int[] slotValues = new int[5];
    public static int[] phaseStack = new int[8];
    public static int stackDepth;
    public static int gameSpeed;
    public static String[] textLines;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuItemCount;
    public static int menuWidth;
    public static int menuHeight;
    public static int viewX;
    public static int viewY;
    public static int targetViewX;
    public static byte[] mapData;
    public static int targetViewY;
    public static boolean dirtyFlag;
    public static int elapsedTicks;
    public static int[] unitData;
    public static int[] unitX;
    public static int[] unitY;
    public static byte[] tileData;
    public static short[] spriteData;
    public static int mapCols;
    public static int mapRows;
    public static int cellArea;
    public static int aimX;
    public static int aimY;
    public static byte[] paletteBuffer;
    public static byte[] colBytes;
    public static int[] levelData;
    public static int goalX;
    public static int mapWidth;
    public static int mapHeight;
    public static int spawnTimer;
    public static int spawnIndex;
    public static int waveNumber;
    public static int waveCount;
    public static byte[] unitTypes;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int lineHeight;
    public static int lineCount;
    public static byte[] pathBytes;
    public static byte[] markerBytes;
    public static boolean emptyTextFlag;
    public static int selectedItem;
    public static int itemCount;
    public static int cellRowHeight;
    public static int cellColWidth;
    public static int selectionX;
    public static int selectionY;
    public static int cursorRow;
    public static int cursorCol;
    public static int[] pathData;
    public static int distanceTravelled;
    public static int achievementBits;
    public static int moneyCount;
    public static int livesCount;
    public static int difficultyFlags;
    public static int bronzeScore;
    public static int goalA;
    public static int runScore;
    public static int runBonus;
    public static int clockTicks;
    public static int altitude;
    public static int bonusCount;
    public static int comboCount;
    public static int cgTimer;
    public static boolean exitRequested;
    public static boolean blocked;
    public static boolean isGameFinished;
    public static int accumulatedTime;
    public static int endLevel;
    public static int[] levelBest;
    public static int[] highScores;
    public static String languageCode;
    public static String hintText;
    public static String achievementMessage;
    public static int bonusTimer2;
    public static int cellCursor;
    public static boolean soundOn;
    public static boolean headerLoaded;
    public static boolean iconsLoaded;
    public static boolean cheatEnabled;
    public static boolean isFirstLevel;
    public static boolean isTutorialPending;
    public static boolean flagA;
    public static boolean flagC;
    public static boolean flagB;
    public static boolean hasPendingUpgrade;
    public static boolean demoMode;
    public static int bombCount2;
    public static int[] unlockThresholds;
    public static boolean[] achievementFlags2;

    // 以25毫秒为步长推进计时事件，单帧最多计1000毫秒。
    private static boolean updateTimedEvents() {
        // A finished game neither advances time nor runs steps, and the false return says so.
        if (isGameFinished) {
            return false;
        }

        // Capping a frame at 1000 ms limits catch-up to at most 40 steps after a stall.
        int dt = min(frameDelta, 1000);
        // elapsedTicks gets the whole frame before any step runs, so every step of this frame
        // tests timeouts against the new total.
        elapsedTicks += dt;
        endLevel -= dt;

        // Fixed 25 ms steps, with endLevel holding the time still owed. With endLevel 0 and dt 60,
        // three steps run and 15 is carried into the next frame.
        while (endLevel < 0) {
            endLevel += 25;
            accumulatedTime += 25;

            switch (getPhase()) {
                case 7:
                    if (blocked) {
                        // In phase 7 time counts only while blocked, and a position change
                        // restarts the phase timer.
                        if (isPosChanged()) {
                            elapsedTicks = 0;
                        }
                        updateFrame(false);
                    }
                    break;
                case 6:
                case 5:
                    updateFrame(true);
                    break;
                case 8:
                    updateFrame(false);
                    break;
                case 9:
                    updateFrame(false);
                    // Phase 9 ends 1200 ms after elapsedTicks was last reset.
                    if (elapsedTicks >= 1200) {
                        saveAndReset();
                    }
                    break;
                case 11:
                    updateFrame(false);
                    if (effectProgress(31, 0) < 0) {
                        replaceTop(10);
                    }
                    break;
                case 10:
                    updateFrame(false);
                    if (!hasAnyOwned()) {
                        replaceTop(14);
                    }
                    break;
                case 16:
                case 17:
                case 18:
                    updateEffects(-1, -1);
                    break;
                case 12:
                case 13:
                case 14:
                    updateFrame(false);
                    break;
            }
        }
        // Set on every call that gets this far, even when dt was too small for a step to run.
        firstFrame = true;
        return true;

    }

    private static void buildMainMenu() {
        int menuId = -1;
        int softKeys = -1;

        // Every page draws inside a 128 by 128 clip.
        setClipRect(0, 0, 128, 128);

        switch (getPhase()) {
            case 0:
                drawPageHeader();
                menuId = 32;
                softKeys = 5;
                break;

            case 1:
                drawPageHeader();
                // The fade value ramps linearly to 16384 over 500 ms, so 250 ms gives 8192. The
                // clamp also keeps 16384 * elapsedTicks within int range.
                drawFrame(elapsedTicks >= 500 ? 16384 : (16384 * elapsedTicks) / 500);
                menuId = 22;
                break;

            case 2:
                drawPageHeader();
                drawFrame(elapsedTicks >= 500 ? 16384 : (16384 * elapsedTicks) / 500);
                if (elapsedTicks >= 500) {
                    menuId = 23;
                    softKeys = 24;
                }
                break;

            case 5:
                renderFrame();
                menuId = 33;
                softKeys = 28;
                break;

            case 6:
                renderFrame();
                drawActionMenu();
                menuId = 22;
                softKeys = 5;
                break;

            case 7:
                renderFrame();
                // Phase 7 ramps twice as fast and is full at 250 ms.
                drawFrame(elapsedTicks >= 250 ? 16384 : (16384 * elapsedTicks) / 250);
                softKeys = 28;
                menuId = 22;
                break;

            case 8:
                renderFrame();
                if (elapsedTicks >= 800 && !emptyTextFlag) {
                    menuId = 22;
                }
                softKeys = 28;
                break;

            case 9:
                renderFrame();
                softKeys = 28;
                break;

            case 10:
                renderFrame();
                drawProgressBar();
                if (hasPendingUpgrade) {
                    int unit = findUnitAt(cursorRow, cursorCol);
                    int id = 0;
                    // A unit index of 0 counts as no unit and gives type 0.
                    if (unit > 0) {
                        id = getUnitField(unit, 0);
                    }
                    int typ = id;
                    int offset = 0;
                    // Unit types 18 to 20 show menu 31; any other type, or no unit, shows menu 30.
                    if (typ >= 18) {
                        if (typ <= 20) {
                            offset = 1;
                        }
                    }
                    menuId = offset + 30;
                }
                softKeys = 20;
                break;

            case 11:
                renderFrame();
                softKeys = 20;
                break;

            case 12:
                renderFrame();
                drawProgressBar();
                drawFrame(elapsedTicks >= 500 ? 16384 : (16384 * elapsedTicks) / 500);
                if (elapsedTicks >= 500) {
                    menuId = 23;
                    softKeys = 24;
                }
                break;

            case 13:
                renderFrame();
                drawProgressBar();
                drawFrame(elapsedTicks >= 500 ? 16384 : (16384 * elapsedTicks) / 500);
                if (elapsedTicks >= 500) {
                    menuId = 22;
                }
                break;

            case 14:
                renderFrame();
                drawProgressBar();
                drawFrame(elapsedTicks >= 500 ? 16384 : (16384 * elapsedTicks) / 500);
                if (elapsedTicks >= 500) {
                    menuId = 22;
                }
                break;

            case 15:
                renderFrame();
                drawFrame(elapsedTicks >= 500 ? 16384 : (16384 * elapsedTicks) / 500);
                if (elapsedTicks >= 500) {
                    menuId = 23;
                    softKeys = 24;
                }
                break;

            case 16:
            case 17:
            case 18:
            case 19:
                renderFrame();
                drawFrame(elapsedTicks >= 500 ? 16384 : (16384 * elapsedTicks) / 500);
                if (elapsedTicks >= 500) {
                    menuId = 22;
                }
                softKeys = 28;
                break;
        }

        // Menu 33 is dropped while blocked or when the special cannot be used; -1 means no menu.
        if (blocked && menuId == 33) {
            menuId = -1;
        }
        if (menuId == 33) {
            if (!canUseSpecial()) {
                menuId = -1;
            }
        }

        drawLabels(menuId, softKeys);
        redrawPending = false;
    }

    private static void prepareLevelStart(boolean pushMenu) {
        if (dirtyFlag) {
            updateStatistics();
        }
        // While blocked the save is kept.
        if (!blocked) {
            deleteSave();
        }
        dirtyFlag = false;
        updateHudMessages();

        int ok = 1;
        if (!blocked && !demoMode) {
            // ok stays 1 when blocked or in demo mode, so those runs always take phase 16;
            // otherwise phase 15 follows a total below bronzeScore.
            ok = (getTotalScore() >= bronzeScore) ? 1 : 0;
            if (ok != 0) {
                // The advance flag is set only when the level played is the highest unlocked one
                // and fewer than 50 are unlocked; advanceLevel consumes it.
                if ((demoMode ? (byte) -1 : flags2[4]) == flags2[3]) {
                    if ((demoMode ? (byte) -1 : flags2[4]) < 50) {
                        flags2[109] = 1;
                    }
                }
            }
            saveOptions();
        }

        if (pushMenu) {
            replaceTop(ok + 15);
        }
    }

    private static void updateStatistics() {
        // Options 82, 86 and 90 hold what was already added, so only the growth since the last
        // call is added and repeated calls do not double-count. Distance 5400 gives 5; if option
        // 82 holds 3, option 62 grows by 2.
        setOption(62, getOption(62) + ((distanceTravelled / 1000) - getOption(82)));
        setOption(66, getOption(66) + (clockTicks - getOption(86)));
        setOption(70, getOption(70) + (altitude - getOption(90)));

        setOption(82, distanceTravelled / 1000);
        setOption(86, clockTicks);
        setOption(90, altitude);

        if (demoMode) {
            int score = getTotalScore();
            if (score > getOption(74)) {
                setOption(74, score);
            }
            int maxDist = distanceTravelled / 1000;
            if (maxDist > getOption(78)) {
                setOption(78, maxDist);
            }
        }
    }

    private static void handleMenuAction(int id, boolean isOk) {
        // Restarting elapsedTicks restarts the timed fades and timeouts of whatever phase follows.
        elapsedTicks = 0;
        hasPendingUpgrade = false;
        setFocus(0, true);

        switch (id) {
            case 0:
                if (!isOk && !isFirstLevel && !demoMode) {
                    actionFlags[962] = 2;
                    actionFlags[910] = 2;
                    advanceLevel();
                }
                break;

            case 2: {
                int curScore = getLevelScore(demoMode ? -1 : flags2[4]);
                String label = replacePlaceholder(strings[126], formatNumber(curScore), 1);
                drawText(4, 3, label, 1);
                break;
            }

            case 4:
                if (!blocked) {
                    deleteSave();
                }
                if (demoMode) {
                    startNewLevel();
                } else if (getOption(9) > 0 && !isRankUnlocked() && !cheatEnabled && !blocked) {
                    replaceTop(11);
                } else {
                    cheatEnabled = false;
                    startNewLevel();
                }
                resetPositions();
                break;

            case 5:
                if (!isOk) {
                    startNewRound();
                    refreshPlayer();
                    resetTurn();

                    if (!exitRequested) {
                        resetEffects();
                        // Zeroing the snapshots lets updateStatistics count the new run from zero;
                        // when resuming after an exit they are kept.
                        setOption(82, 0);
                        setOption(86, 0);
                        setOption(90, 0);
                    }

                    dirtyFlag = !blocked;
                    saveOptions();

                    if (!demoMode && awardNewAchievement()) {
                        removeEffectsOfType(31);
                    }
                }
                break;

            case 6:
                resetTurn();
                break;

            case 9:
                if (!isOk) {
                    updateLabel();
                    layoutItems(61, 64, 64 + cellColWidth / 2, cellRowHeight / 2, cellColWidth / 2, 400, 1000, true);

                    if (getScoreDelta() < 0) {
                        int e;
                        e = addEffect(1, 51, -1, 1000);
                        setEffectPos(e, 64, 64 + cellColWidth / 2);
                    } else if (getScoreDelta() > 0) {
                        int e;
                        e = addEffect(1, 52, -1, 1000);
                        setEffectPos(e, 64, 64 + cellColWidth / 2);
                    }
                }
                break;

            case 10:
                if (!isOk) {
                    removeEffectsOfType(31);
                }
                updateWalkable(true);
                drawItemInfo();
                break;

            case 11:
                if (!isOk) {
                    loadMenuAssets();
                    initCardState();

                    if (!hasAnyOwned()) {
                        replaceTop(14);
                    } else {
                        drawTextPanel(99, 3, strings[178], 4, false);
                        addEffect(1, 31, -1, 3000);
                    }

                    if (!demoMode && awardNewAchievement()) {
                        removeEffectsOfType(31);
                    }

                    actionFlags[962] = 0;
                }
                break;

            case 12:
                if (!drawItemName()) {
                    showTimedMessage(true);
                    popValue();
                }
                break;

            case 13:
                drawItemHint();
                break;

            case 14:
                drawText(99, 3, strings[184], 2);
                break;

            case 15:
                drawText(99, 3, strings[127], 1);
                break;

            case 16:
                removeEffectsOfType(33);
                removeEffectsOfType(34);
                drawText(1, 3, languageCode, 1);
                break;

            case 17:
                drawText(2, 3, hintText, 1);
                break;

            case 18:
                drawText(3, 3, achievementMessage, 1);
                break;

            case 19:
                trySpendScore(getTotalScore());
                showHint();
                break;
        }
    }

    private static int getLevelThreshold(int level, int tier) {
        // Six thresholds per level, with levels counted from 1; level 3, tier 2 reads index 14.
        return levelBest[(level - 1) * 6 + tier];
    }

    private static int getRankForLevel(int level) {
        // Levels above the highest unlocked one rank 0; an unlocked level ranks at least 1 even
        // with no score.
        if (level > flags2[3]) {
            return 0;
        }
        int score = getLevelScore(level);
        if (score >= getLevelThreshold(level, 2)) {
            return 3;
        }
        if (score >= getLevelThreshold(level, 1)) {
            return 2;
        }
        return 1;
    }

    private static boolean isRankUnlocked() {
        return getRankForLevel(demoMode ? -1 : flags2[4]) >= 2;
    }

    private static int countStartedLevels() {
        int n = 0;
        for (int i = 1; i <= flags2[3]; i++) {
            if (getLevelScore(i) > 0) {
                n++;
            }
        }
        return n;
    }

    private static int countCompletedLevels() {
        int n = 0;
        for (int i = 1; i <= flags2[3]; i++) {
            if (getLevelScore(i) >= getLevelThreshold(i, 2)) {
                n++;
            }
        }
        return n;
    }

    private static int getLevelScore(int level) {
        // Two slots per level, score and extra, summed; level 2 reads indices 2 and 3. level must
        // be at least 1.
        int idx = (level - 1) * 2;
        return highScores[idx] + highScores[idx + 1];
    }

    private static int getLevelDeficit(int level, int cost) {
        // Never negative: 0 once the stored best reaches cost.
        return max(0, cost - getLevelScore(level));
    }

    private static void setLevelScore(int level, int score, int extra) {
        int slot = (level - 1) * 2;
        int oldTotal = highScores[slot] + highScores[slot + 1];
        // Stored only on a strictly higher combined total, and both parts are replaced together
        // even if one of them drops. Options 5 and 9 grow by the improvement: old 300, new 250
        // plus 100, adds 50.
        if (score + extra > oldTotal) {
            int delta = score + extra - oldTotal;
            setOption(5, getOption(5) + delta);
            setOption(9, getOption(9) + delta);
            highScores[slot] = score;
            highScores[slot + 1] = extra;
            saveScores();
        }
    }

    private static void updateHudMessages() {
        int cur = 0;
        if (!demoMode) {
            // The best is read before setLevelScore below can raise it, so the hint shows the
            // previous best.
            cur = getLevelScore(demoMode ? -1 : flags2[4]);
        }
        bonusTimer2 = cur;

        int score = getTotalScore();
        int deficit = demoMode ? score : getLevelDeficit(demoMode ? -1 : flags2[4], score);
        // With a positive score, deficit equals score only when the stored best is not above 0, so
        // a level with no earlier result gets an empty hint.
        if (deficit != score) {
            String key = replacePlaceholder(strings[124], strings[123], 1);
            hintText = replacePlaceholder(key, formatNumber(bonusTimer2), 2);
        } else {
            hintText = "";
        }

        if (!demoMode) {
            if (score >= bronzeScore) {
                setLevelScore(demoMode ? -1 : flags2[4], runScore, runBonus);
            }
        }

        String lang = null;
        if (score >= goalA) {
            lang = replacePlaceholder(strings[122], strings[121], 1);
        } else {
            lang = replacePlaceholder(strings[122], strings[120], 1);
        }
        languageCode = lang;

        // Demo runs skip unlock processing and get an empty achievement message.
        if (demoMode) {
            achievementMessage = "";
            return;
        }

        int newBits = updateUnlocks(clockTicks);
        flags2[112] = (byte) max(flags2[112], clockTicks);

        if (newBits == 0) {
            achievementMessage = "";
            return;
        }

        StringBuffer buf = new StringBuffer();
        buf.append(strings[102]);
        buf.append(strings[103]);

        // Each entry starts with char 034, then its number from 1, a colon and its name from
        // strings 49 onward.
        for (int i = 0; i < 15; i++) {
            if (achievementFlags2[i]) {
                buf.append('\034');
                buf.append(i + 1);
                buf.append(":");
                buf.append(strings[49 + i]);
            }
        }

        achievementMessage = buf.toString();
    }

    private static void initLevelState() {
        // Level 0 is treated as level 1.
        if (flags2[4] == 0) {
            flags2[4] = 1;
        }

        if (exitRequested) {
            startGameplay();
            return;
        }

        pushValue(0);

        if (isFirstLevel || demoMode) {
            startGameplay();
        }
    }

    private static void resetGameState() {
        // Clearing these flags and cellCursor makes the next load fetch header, icon and grid
        // assets again.
        dirtyFlag = false;
        clearHeaderLoaded();
        clearIconsLoaded();
        resetGridState();
        resetSoundState();
        pushValue(0);
    }

    private static void startGameplay() {
        if (!exitRequested) {
            if (!demoMode) {
                if (!isFirstLevel) {
                    if ((demoMode ? (byte) -1 : flags2[4]) == 1) {
                        isFirstLevel = true;
                        isTutorialPending = false;
                    }
                }
            }
        }

        loadHeaderAssets();
        setupGrid();
        finishLoad();
    }

    private static void startNewLevel() {
        loadIconAssets();
        actionFlags[962] = (short) (!demoMode && !isTutorialPending ? 0 : 2);
        actionFlags[910] = 0;
        goalX = 0;
        replaceTop(5);

        if (!blocked && !demoMode) {
            buildSave();
        }
    }

    private static void loadHeaderAssets() {
        // Loads once until clearHeaderLoaded is called.
        if (!headerLoaded) {
            ensureLoadedLow(2);
        }
        headerLoaded = true;
    }

    private static void clearHeaderLoaded() {
        headerLoaded = false;
    }

    private static void loadMenuAssets() {
        ensureLoadedLow(3);
        ensureLoadedHigh(4);
    }

    private static void loadIconAssets() {
        int mask = difficultyFlags;
        if (demoMode) {
            // Mask 27 sets bits 1, 2, 8 and 16, so demo mode loads both groups below.
            mask = 27;
        }

        // Low icon assets load once until clearIconsLoaded; high asset 5 is requested on every
        // call.
        if (!iconsLoaded) {
            ensureLoadedLow(4);

            boolean hasA = false;
            if ((mask & 1) != 0) hasA = true;
            boolean hasB = false;
            if ((mask & 2) != 0) hasB = true;
            boolean hasC = false;
            if ((mask & 4) != 0) hasC = true;
            boolean hasD = false;
            if ((mask & 8) != 0) hasD = true;
            boolean hasE = false;
            if ((mask & 16) != 0) hasE = true;
            boolean hasF = false;
            if ((mask & 32) != 0) hasF = true;

            // Asset 5 is needed for bits 1, 4, 8 or 32.
            if (hasA | hasC | hasD | hasF | false | false) {
                ensureLoadedLow(5);
            }
            // Assets 7, 8 and 6 are needed for bits 2 or 16.
            if (hasB | hasE | false | false) {
                ensureLoadedLow(7);
                ensureLoadedLow(8);
                ensureLoadedLow(6);
            }
        }

        iconsLoaded = true;
        ensureLoadedHigh(5);
    }

    private static void clearIconsLoaded() {
        iconsLoaded = false;
    }

    private static void setupGrid() {
        int cursor2 = -1;
        int cursor3 = -1;
        int tileW = 4;

        // Ten levels per tier, counted here from 0: levels 1 to 10 give 0, level 23 gives 2. Demo
        // mode always uses 0.
        int tier = (demoMode ? -1 : (flags2[4] - 1) / 10 + 1) - 1;
        if (demoMode) {
            tier = 0;
        }

        // A tier above 4 matches no case and leaves cursor2 at -1.
        switch (tier) {
            case 0:
                cursor2 = 9;
                cursor3 = 10;
                tileW = 4;
                break;
            case 1:
                cursor2 = 10;
                cursor3 = 11;
                tileW = 5;
                break;
            case 2:
                cursor2 = 11;
                cursor3 = 12;
                tileW = 7;
                break;
            case 3:
                cursor2 = 10;
                cursor3 = 11;
                tileW = 6;
                break;
            case 4:
                cursor2 = 11;
                cursor3 = 12;
                tileW = 8;
                break;
        }

        // Grid assets reload only when soundOn is set or the tier asset differs, and
        // resetGridState sets cellCursor to -1 to force one. soundOn then takes the demo flag, so
        // after a demo grid the next call reloads.
        if (soundOn || cursor2 != cellCursor) {
            resetGridState();
            ensureLoadedLow(cursor2);
            loadCornerTile(tier + 1, cursor3);
            cellCursor = cursor2;
            soundOn = demoMode;
        }

        byte colOffset = -1;
        byte markerChar = -1;

        if (!demoMode) {
            // colBytes holds a column byte and a marker byte for each tier.
            colOffset = colBytes[tier * 2];
            markerChar = colBytes[tier * 2 + 1];
        }

        if (demoMode) {
            tileW = 13;
            colOffset = 22;
            markerChar = 14;
        }

        setGridSize(tileW, colOffset, markerChar);
    }

    private static void resetGridState() {
        cellCursor = -1;
    }

    private static void setGridSize(int tileW, int col, int row) {
        loadTile(demoMode ? -1 : (flags2[4] - 1) / 10 + 1, tileW);
        mapCols = col;
        mapRows = row;
        // cellArea must be recomputed whenever mapCols or mapRows change.
        cellArea = mapCols * mapRows;
        // -1 means no aim cell.
        aimX = -1;
        aimY = -1;
        // The palette buffer is made once and reused across levels.
        if (paletteBuffer == null) {
            paletteBuffer = new byte[336];
        }
    }

    private static void finishLoad() {
        flagA = false;
        flagC = false;
        flagB = false;
        clearLevelState();

        boolean sessionActive = false;
        if (!demoMode) {
            if (!exitRequested) {
                sessionActive = true;
            }
        }

        if (sessionActive != false) {
            // The tutorial runs only in a normal session on level 1, and only while isFirstLevel
            // is set.
            if (isFirstLevel) {
                if ((demoMode ? (byte) -1 : flags2[4]) == 1) {
                    startTutorial();
                    isFirstLevel = false;
                }
            }
        }

        byte level = demoMode ? (byte) -1 : flags2[4];

        resetState2();
        prepareLevel(level);
        startLevel(level);

        if (level > 0) {
            if (!blocked) {
                rebuildCounts(false);
            }
        }

        updateUnlocks(0);

        // Resuming after an exit restores the save and returns without pushing phase 4;
        // exitRequested is cleared only at the end of this path.
        if (exitRequested) {
            loadHeaderAssets();
            resetPositions();
            startNewRound();
            refreshPlayer();
            resetTurn();
            resetEffects();
            dirtyFlag = !blocked;
            restoreSave();
            updateWalkable(false);
            loadIconAssets();
            // Forced true after restoreSave, whatever blocked is.
            dirtyFlag = true;
            exitRequested = false;
            return;
        }

        replaceTop(4);
    }

    private static void restartLoad() {
        finishLoad();
    }

    private static boolean awardNewAchievement() {
        for (int id = 1; id <= 8; id++) {
            boolean met = (id == 1 && isTopIdRange())
                    || (id == 2 && cgTimer > 0)
                    || (id == 3 && (demoMode ? bombCount2 : flags2[15]) > 0)
                    || (id == 4 && (achievementBits & 8) != 0)
                    || (id == 5 && (achievementBits & 256) != 0)
                    || (id == 6 && (achievementBits & 32) != 0)
                    || (id == 7 && (achievementBits & 128) != 0)
                    || (id == 8 && (achievementBits & 512) != 0);

            int shown;
            // Option 17 holds one shown bit per achievement id 1 to 8. At most one new achievement
            // is shown per call, lowest id first.
            if (met && ((shown = getOption(17)) & (1 << id)) == 0) {
                setOption(17, shown | (1 << id));
                pushValue(7);
                drawText(99, 3, strings[169 + id - 1], 2);
                return true;
            }
        }
        return false;
    }

    private static void advanceLevel() {
        int unlocked = -1;
        // flags2[3] bounds the selectable levels and flags2[4] is the current one; either at 0
        // resets progress and shows message 132.
        if (flags2[3] == 0) {
            resetProgress();
            unlocked = 132;
        } else {
            if ((demoMode ? (byte) -1 : flags2[4]) == 0) {
                resetProgress();
                unlocked = 132;
            } else if (flags2[109] > 0) {
                // The unlock count stops at 50, but the pending flag is cleared either way.
                if (flags2[3] < 50) {
                    flags2[3]++;
                    flags2[4]++;
                }
                flags2[109] = 0;
                saveOptions();

                // Entering the first level of a tier from 2 upward shows strings[133 + tier - 2];
                // level 11 gives tier 2 and strings[133].
                if ((flags2[4] - 1) % 10 + 1 == 1) {
                    int tier = demoMode ? -1 : (flags2[4] - 1) / 10 + 1;
                    if (tier >= 2) {
                        unlocked = 133 + (tier - 2);
                    }
                }
            }
        }

        if (unlocked != -1) {
            pushValue(1);
            drawText(99, 3, strings[unlocked], 2);
        }
    }

    private static void moveCursorSwapped(int dLevel, int dTier) {
        // Same as moveCursor with the two deltas in the other order.
        moveCursor(dTier, dLevel);
    }

    private static void moveCursor(int dTier, int dLevel) {
        if (dTier != 0) {
            // A tier move keeps the position within the tier: level 14 with dTier 1 becomes 24,
            // then is clamped to the highest unlocked level.
            int tier = clamp((demoMode ? -1 : (flags2[4] - 1) / 10 + 1) + dTier, 1, 5) - 1;
            int subLevel = (flags2[4] - 1) % 10 + 1;
            flags2[4] = (byte) clamp(tier * 10 + subLevel, 1, flags2[3]);
            return;
        }
        flags2[4] = (byte) clamp((demoMode ? (byte) -1 : flags2[4]) + dLevel, 1, flags2[3]);
    }
}
