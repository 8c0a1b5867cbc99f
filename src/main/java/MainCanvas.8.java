import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] pixelData;
    public static int state;
    public static int subState;
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[33060];
    public static boolean optionsLoaded;
    public static byte[] scratchBuffer = new byte[33060];
    public static int tickCount;
    public static int selectedIndex = -1;
    public static int lastKey;
    public static int elapsedTime;
    public static int frameDelta;
    public static int screenMode;
    public static byte[] flags2;
    public static byte[] mapData;
    public static short[] actionFlags;
    public static String[] strings = new String[298];
    public static Graphics graphics;
    public static boolean paused;
    public static DataOutputStream saveOut;
    public static DataInputStream input;
    public static boolean soundOn;
    public static GameState gameState;
    public static MainCanvas instance;
    public static int[] keyStates = new int[8];
    public static int scrollX;
    public static int scrollY;
    public static int mapWidth;
    public static int mapHeight;
    public static int levelIndex;
    public static int moveCount;
    public static String[] messages;
    public static int bonus;
    public static int gameSpeed;
    public static int waveCount;
    public static int waveTimer;
    public static int animFrame;
    public static int textX;
    public static int textY;
    public static int textStyle;
    public static int[] slotData;
    public static int[] unitData;
    public static int[] rect;
    public static int[] bounds;
    public static int creditTotal;
    public static int mapCols;
    public static int mapRows;
    public static int[] cells;
    public static int itemBonus;
    public static int cameraX;
    public static int cameraY;
    public static int menuIndex;
    public static int[] markers;
    public static byte[] levelData;
    public static boolean dirty;
    public static int cursorRow;
    public static int cursorCol;
    public static int spawnTimer;
    public static int achievementBits;
    public static int flagMask;
    public static int waveIndex;
    public static int cycleLength;
    public static int difficultyFlags;
    public static int enemyCount;
    public static int killCount;
    public static int bossTimer;
    public static int bossHealth;
    public static int clockTicks;
    public static int lastTick;
    public static int frameCounter;
    public static int startTime;
    public static int pauseTime;
    public static int dropIndex;
    public static int[] scoreTable;
    public static int[] itemBaseValues;
    public static int[] priceTable;
    public static boolean flagA;
    public static boolean autoFire;
    public static int dropCount;
    public static int[] defaultSeeds;
    public static boolean hasPendingUpgrade;
    public static int dropIndex2;
    public static int choiceOffset;
    public static int[] colorTable;
    public static byte[] playerSave;
    public static int rowCount;
    public static int columnCount;
    public static int scrollOffset;
    public static boolean scrollPaused;
    public static boolean demoMode;
    public static int flagBits;
    public static int difficulty;
    public static int pendingEvent;
    public static int cameraOffset;
    public static int discount;
    public static int bombCount2;
    public static int itemCountB;
    public static int eventAIndex;
    public static int eventBIndex;
    public static boolean hasRedraw;
    public static int[] bannerX;
    public static int[] bannerY;
    public static int[] bannerW;
    public static boolean[] unlockedTypes;

    private static void drawPageHeader() {
        graphics.setColor(1223646);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        int y = fontHeight(3) / 2;
        String tmp = strings[131];
        tmp = replacePlaceholder(tmp, formatNumber(getOption(5)), 1);
        drawText(3, tmp, 64, y, 17);
        y += fontHeight(3) * 4 / 3;
        // This shows the stage title and the level within the stage; flags2[4] = 13 gives stage 2,
        // level 3.
        drawText(3, strings[106 + ((demoMode?-1:(flags2[4] - 1) / 10 + 1) - 1)], 64, y, 17);
        y += fontHeight(3) * 4 / 3;
        // max keeps this line from sitting above the vertical centre.
        drawText(3, replacePlaceholder(strings[111], (new StringBuffer()).append((flags2[4] - 1) % 10 + 1).toString(), 1), 64, max(y, 64 - fontHeight(3) / 2), 17);
        // Arrows appear only when there is a previous level, or a level below the limit in
        // flags2[3].
        if ((demoMode?-1:flags2[4]) > 1) {
            drawFrameSprite(0, 16, 64, 3, 4);
        }

        if ((demoMode?-1:flags2[4]) < flags2[3]) {
            drawFrameSprite(0, 112, 64, 3, 0);
        }
    }



    private static void resetSelection() {
        dropCount = 0;
        hasPendingUpgrade = false;
        dropIndex2 = -1;
    }

    private static void ensureBuffers() {
        if (defaultSeeds == null) {
            // Entries 1..creditTotal are used, so creditTotal must not exceed 30.
            defaultSeeds = new int[31];
        }

        if (colorTable == null) {
            colorTable = new int[4];
        }

        if (playerSave == null) {
            playerSave = new byte[12];
        }

    }

    private static void initCardState() {
        // With all bits set, every unit is offered. The cursor starts on the first free unit of
        // type 17.
        dropCount = -1;
        hasPendingUpgrade = false;
        refreshSeeds();
        choiceOffset = fontHeight(3) / 3;

        int slot;
        cursorRow = getHigh(slot = getUnitPosition(findFreeUnitOfType(17)));
        cursorCol = getLow(slot);
    }
    /**
     * Each pair of families takes four strings, the icon and icon + 1 for each type; type 21 uses
     * 185 and type 1 uses 187. Returns -1 when nothing can be bought.
     */
    private static int getItemIcon() {
        int index;
        if ((index = findUnitAt(cursorRow, cursorCol)) == 0) {
            return -1;
        } else {
            int type;
            if ((type = getUnitField(index, 0)) >= 1 && type <= 6) {
                return 187 + (type - 1) * 4;
            } else if (type >= 21 && type <= 26) {
                return 185 + (type - 21) * 4;
            } else if (type == 8 && (demoMode?bombCount2:flags2[15]) < 4) {
                return 209 + (demoMode?bombCount2:flags2[15]) * 2;
            } else if (type == 9 && (demoMode?itemCountB:flags2[14]) < 4) {
                return 217 + (demoMode?itemCountB:flags2[14]) * 2;
            } else if (type == 17 && flags2[13] < 3) {
                return 225 + flags2[13] * 2;
            } else {
                if (type >= 18 && type <= 20) {
                    int sub = type - 18;
                    if ((flags2[16] & 1 << sub) == 0) {
                        return 231 + sub * 2;
                    }
                } else {
                    if (type >= 27 && type <= 28) {
                        if (!hasBuildingFlag(type)) {
                            return 237 + (type - 27) * 2;
                        }
                    } else if (type == 29) {
                        if (demoMode?(flagBits & 0x20000000) == 0:flags2[108] <= 0) {
                            return 241;
                        }
                    }
                }
                return -1;
            }
        }
    }

    private static void refreshSeeds() {
        // Entry 0 is -1, so getCurrentValue with no unit under the cursor (findUnitAt returns 0)
        // reads -1.
        defaultSeeds[0] = -1;

        for(int i = 1; i <= creditTotal; ++i) {
            defaultSeeds[i] = getItemValue(i);
        }

        updateWalkable( true);
    }

    private static boolean hasAnyOwned() {
        for(int i = 1; i <= creditTotal; ++i) {
            if (getItemValue(i) > 0) {
                return true;
            }
        }

        return false;
    }

    private static int getCurrentValue() {
        int index = findUnitAt(cursorRow, cursorCol);
        return defaultSeeds[index];
    }

    /**
     * dropCount bit (unit - 1) marks a unit as offered. The result is -1 when the unit is not
     * offered or is already maxed. itemBaseValues keeps types 1..6 at odd indices and 21..26 at
     * even ones; type 3 reads index 5 and type 23 reads index 4. Later entries hold per-level
     * prices for types 8, 9, 17, 18..20, 27..28 and 29.
     */
    private static int getItemValue(int unit) {
        if (unit == 0) return -1;
        else if ((dropCount & 1 << unit - 1) == 0) return -1;
        else {
            int type;
            if ((type = getUnitField(unit, 0)) >= 1 && type <= 6) {
                return itemBaseValues[(type - 1) * 2 + 1];
            } else if (type >= 21 && type <= 26) {
                return itemBaseValues[(type - 21) * 2];
            } else if (type == 8 && (demoMode?bombCount2:flags2[15]) < 4) {
                return itemBaseValues[12 + (demoMode?bombCount2:flags2[15])];
            } else if (type == 9 && (demoMode?itemCountB:flags2[14]) < 4) {
                return itemBaseValues[16 + (demoMode?itemCountB:flags2[14])];
            } else if (type == 17 && flags2[13] < 3) {
                return itemBaseValues[20 + flags2[13]];
            } else {
                if (type >= 18 && type <= 20) {
                    int sub = type - 18;
                    if ((flags2[16] & 1 << sub) == 0) {
                        return itemBaseValues[23 + sub];
                    }
                } else {
                    if (type >= 27 && type <= 28) {
                        if (!hasBuildingFlag(type)) {
                            return itemBaseValues[26 + type - 27];
                        }
                    } else if (type == 29) {
                        if (demoMode?(flagBits & 0x20000000) == 0:flags2[108] <= 0) {
                            return itemBaseValues[28];
                        }
                    }
                }
                return -1;
            }
        }
    }

    private static void drawItemInfo() {
        hasPendingUpgrade = false;
        int value = getCurrentValue();
        int icon = getItemIcon();
        int index = findUnitAt(cursorRow, cursorCol);
        int kind = 0;
        if (index > 0) {
            kind = getUnitField(index, 0);
        }
        // In phases other than 10 and 12 this returns before hasPendingUpgrade is set, so
        // drawProgressBar draws nothing.
        if (icon >= 0) {
            String text;
            if (getPhase() == 10) {
                String tmp = strings[179];
                tmp = replacePlaceholder(tmp, strings[icon], 1);
                tmp = replacePlaceholder(tmp, formatNumber(value), 2);
                text = tmp;
            } else {
                if (getPhase() != 12) {
                    return;
                }
                String tmp = kind >= 18 && kind <= 20 ? strings[181] : strings[180];
                tmp = replacePlaceholder(tmp, strings[icon], 1);
                tmp = replacePlaceholder(tmp, strings[icon + 1], 2);
                tmp = replacePlaceholder(tmp, formatNumber(value), 3);
                text = tmp;
            }

            drawTextCentered(text, choiceOffset, colorTable);
            if (getPhase() == 10) {
                updateCamera();
                computePlayerScreen();
                computeBounds(rect);
                // In phase 10 the box is redrawn elsewhere when it would overlap the player's
                // rectangle.
                if (intersectRects(rect, colorTable)) {
                    drawTextBox(text, choiceOffset, 64, 96, min(89, 144), 89, colorTable);
                }
            }

            hasPendingUpgrade = true;
            // This records when the box appeared, for drawProgressBar's grow animation.
            dropIndex2 = dropIndex;
        }
    }

    private static boolean drawItemName() {
        int value = getCurrentValue();
        int icon = getItemIcon();
        int index = findUnitAt(cursorRow, cursorCol);
        int kind = 0;
        if (index > 0) {
            kind = getUnitField(index, 0);
        }
        if (icon >= 0) {
            String tmp = kind >= 18 && kind <= 20 ? strings[181] : strings[180];
            tmp = replacePlaceholder(tmp, strings[icon], 1);
            tmp = replacePlaceholder(tmp, strings[icon + 1], 2);
            tmp = replacePlaceholder(tmp, formatNumber(value), 3);
            showMessage(99, 3, tmp, 2);
            return true;
        } else {
            return false;
        }
    }

    private static void drawItemHint() {
        int index = findUnitAt(cursorRow, cursorCol);
        int kind = 0;
        if (index > 0) {
            kind = getUnitField(index, 0);
        }

        showMessage(99, 3, kind >= 18 && kind <= 20 ? strings[183] : strings[182], 2);
    }

    private static void drawProgressBar() {
        if (hasPendingUpgrade) {
            int x = colorTable[0];
            int y = colorTable[1];
            int w = colorTable[2];
            int h = colorTable[3];
            int elapsed = dropIndex - dropIndex2;
            int duration = (getPhase() == 10) ? 0 : 500;
            // the box grows from its centre until the duration has passed
            if (elapsed < duration) {
                // For example, with elapsed 250 of 500, a width of 100 becomes 50 and x moves
                // right by 25. In phase 10 the duration is 0 and the box appears at full size.
                w = w * elapsed / duration;
                h = h * elapsed / duration;
                x += (colorTable[2] - w) / 2;
                y += (colorTable[3] - h) / 2;
            }

            drawBox(x, y, w, h, 2);
            graphics.setColor(12053759);
            if (elapsed >= duration) {
                drawPopupText(textStyle, textX, textY, bonus >> 10);
            }
        }
    }

    /**
     * Nothing happens when there is no unit under the cursor, when the unit is not offered in
     * dropCount, or when its price exceeds option 5. The branches must match getItemValue and
     * getItemIcon exactly.
     */
    private static void upgradeItem() {
        int index;
        if ((index = findUnitAt(cursorRow, cursorCol)) == 0
            || (dropCount & 1 << index - 1) == 0
            || defaultSeeds[index] > getOption(5)) {}
        else {
            int type;
            int newType = type = getUnitField(index, 0);
            if (type >= 1 && type <= 6) {
                flags2[100 + (type - 1)] = (byte)(flags2[100 + (type - 1)] + 1);
                newType += 10;
            } else if (type >= 21 && type <= 26) {
                flags2[94 + (type - 21)] = (byte)(flags2[94 + (type - 21)] + 1);
                newType -= 20;
            } else if (type == 8 && (demoMode?bombCount2:flags2[15]) < 4) {
                flags2[15] = (byte)((demoMode?bombCount2:flags2[15]) + 1);
            } else if (type == 9 && (demoMode?itemCountB:flags2[14]) < 4) {
                flags2[14] = (byte)((demoMode?itemCountB:flags2[14]) + 1);
            } else if (type == 17 && flags2[13] < 3) {
                flags2[13] = (byte)(flags2[13] + 1);
            } else if (type >= 18 && type <= 20) {
                int sub = type - 18;
                if ((flags2[16] & 1 << sub) != 0) {
                    return;
                }

                flags2[16] |= 1 << sub;
            } else if (type >= 27 && type <= 28) {
                if (hasBuildingFlag(type)) {
                    return;
                }

                flags2[106 + (type - 27)] = (byte)(flags2[106 + (type - 27)] + 1);
            } else {
                if (type != 29) {
                    return;
                }

                if (demoMode?(flagBits & 0x20000000) != 0:flags2[108] > 0) {
                    return;
                }

                flags2[108] = 1;
            }

            // Types 1..6 become 11..16 and types 21..26 become 1..6, the same steps
            // accumulateCount applies.
            if (newType != type) {
                applyUpgrade(index, newType);
            }

            // The price deducted is the one cached before the purchase, so refreshSeeds must run
            // after this line, or the next level's price would be charged.
            setOption(5, getOption(5) - defaultSeeds[index]);
            hasPendingUpgrade = false;
            refreshSeeds();
        }
    }

    private static void applyUpgrade(int index, int newType) {
        setUnitField(index, 0, newType);
        setTileFlags(getUnitField(index, 3), getUnitField(index, 2), newType);
        markUpgrade(demoMode?-1:(flags2[4] - 1) / 10 + 1, index);
    }

    /**
     * The unit number is the bit index, so units must stay below 32. Stages use banks 4 options
     * apart. Units that became 11..16 go to bank 42 and the rest go to bank 21, which lets
     * rebuildCounts replay both.
     */
    private static void markUpgrade(int stage, int unit) {
        int type;
        if ((type = getUnitField(unit, 0)) >= 11 && type <= 16) {
            setOption(42 + (stage - 1) * 4, getOption(42 + (stage - 1) * 4) | 1 << unit);
        } else {
            setOption(21 + (stage - 1) * 4, getOption(21 + (stage - 1) * 4) | 1 << unit);
        }
    }

    /**
     * playerSave[0..5] counts units of types 21 to 26 and playerSave[6..11] counts types 1 to 6,
     * as filled by accumulateCount. The loops below then replay purchases until the counts reach
     * the bought totals in flags2[94..99] and flags2[100..105].
     */
    private static void rebuildCounts(boolean countOnly) {
        int contained;
        int count;
        for(contained = 0; contained < playerSave.length; ++contained) {
            playerSave[contained] = 0;
        }

        // The stage is (flags2[4] - 1) / 10 + 1; flags2[4] = 13 gives stage 2, which reads option
        // banks 25 and 46.
        contained = demoMode?-1:(flags2[4] - 1) / 10 + 1;

        for(count = 1; count <= creditTotal; ++count) {
            if ((getOption(21 + (contained - 1) * 4) & 1 << count) != 0) {
                accumulateCount(count, countOnly, playerSave);
            }

            if ((getOption(42 + (contained - 1) * 4) & 1 << count) != 0) {
                accumulateCount(count, countOnly, playerSave);
            }
        }

        int type;
        for(count = 1; count <= 6; ++count) {
            type = count - 1;

            int n;
            for(n = playerSave[type]; n < flags2[94 + type]; ++n) {
                unlockItem(count + 21 - 1, countOnly);
            }

            for(n = playerSave[6 + type]; n < flags2[100 + type]; ++n) {
                unlockItem(count, countOnly);
            }
        }

        // Outside demo mode, units whose family bit in flagMask is clear are removed, and their
        // tiles are cleared too.
        if (!demoMode) {
            for(count = 1; count <= 6; ++count) {
                if ((flagMask & 1 << count) == 0) {
                    for(type = 1; type <= creditTotal; ++type) {
                        if (isSameUnitFamily(count, getUnitField(type, 0))) {
                            setUnitField(type, 0, 0);
                            setTileFlags(getUnitField(type, 3), getUnitField(type, 2), 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * A unit moves up one step, from 21..26 to 1..6 or from 1..6 to 11..16. With countOnly the
     * unit keeps its type but its tile still gets the new one. Units at a negative x or y are
     * skipped entirely, neither counted nor converted.
     */
    private static void accumulateCount(int unit, boolean countOnly, byte[] counts) {
        if (unit > 0) {
            int type = getUnitField(unit, 0);
            int x = getUnitField(unit, 3);
            int y = getUnitField(unit, 2);
            if (x >= 0 && y >= 0) {
                if (type >= 21 && type <= 26) {
                    if (counts != null) {
                        ++counts[type - 21];
                    }

                    type -= 20;
                } else if (type >= 1 && type <= 6) {
                    if (counts != null) {
                        ++counts[6 + (type - 1)];
                    }

                    type += 10;
                }

                if (!countOnly) {
                    setUnitField(unit, 0, type);
                }

                setTileFlags(x, y, type);
            }
        }
    }

    /**
     * This returns the first unit of the given type, or 0 if there is none.
     */
    private static int unlockItem(int type, boolean countOnly) {
        for(int i = 1; i <= creditTotal; ++i) {
            if (getUnitField(i, 0) == type) {
                accumulateCount(i, countOnly, null);
                return i;
            }
        }

        return 0;
    }

    private static void resetScroll() {
        rowCount = 0;
        columnCount = 0;
        // Text is drawn with anchor 17 (HCENTER | TOP), so the label's centre starts half its
        // width past the 128-pixel right edge.
        scrollOffset = 128 + getScrollWidth(1) / 2;
        scrollPaused = false;
    }

    private static int getScrollLabel(int count) {
        switch(count) {
            case 1:
                return 81;
            case 2:
                return 34;
            default:
                return -1;
        }
    }

    private static int getScrollWidth(int count) {
        int label;
        return (label = getScrollLabel(count)) < 0 ? -1 : textWidth(3, strings[label]);
    }

    /**
     * columnCount 0 is a delay of 25 time units. After that, every 15 units move the label one
     * pixel left. A label pauses for 750 units when its centre reaches 64, and the next label
     * starts once it is fully off the left edge.
     */
    private static void updateScroll() {
        drawFrame();
        rowCount += frameDelta;
        if (columnCount == 0) {
            if (rowCount < 25) {
                return;
            }
            columnCount++;
            rowCount -= 25;
        }
        int label;
        if ((label = getScrollLabel(columnCount)) < 0) {
            if (rowCount >= 25) {
                // After the last label, a key press is simulated to leave the screen.
                instance.keyPressed(actionFlags[14] - 50);
            }
            return;
        }

        int width = getScrollWidth(columnCount);
        while (!scrollPaused && rowCount > 15) {
            if (--scrollOffset < -width) {
                columnCount++;
                scrollOffset = 128 + getScrollWidth(columnCount) / 2;
                // Clearing the label stops the finished one from being drawn in the frame it is
                // replaced.
                label = -1;
            }
            if (scrollOffset == 64) {
                scrollPaused = true;
            }
            rowCount -= 15;
        }
        if (scrollPaused && rowCount > 750) {
            scrollPaused = false;
            rowCount -= 750;
        }
        if (label > 0) {
            graphics.setColor(16739830);
            drawText(3, strings[label], scrollOffset, 64 - fontHeight(3) / 2, 17);
        }
    }

    /**
     * Fields are written in the exact order loadState reads them. Anything outside demo mode
     * writes nothing.
     */
    private static void saveState() {
        try {
            if (demoMode) {
                saveOut.writeInt(difficulty);
                saveOut.writeInt(pendingEvent);
                saveOut.writeInt(cameraOffset);
                saveOut.writeInt(discount);
                saveOut.writeInt(eventAIndex);
                saveOut.writeInt(eventBIndex);
                saveOut.writeInt(flagBits);
                saveOut.writeInt(bombCount2);
                saveOut.writeInt(itemCountB);
                saveOut.writeInt(cycleLength);
                saveOut.writeInt(difficultyFlags);
                saveOut.writeInt(achievementBits);
                saveOut.writeInt(flagMask);
                int count = mapCols * mapRows;
                saveOut.writeInt(count);

                for(int i = 0; i < count; ++i) {
                    saveOut.writeInt(cells[i]);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * I/O failures are swallowed, leaving the fields read so far updated and the rest unchanged.
     */
    private static void loadState() {
        try {
            if (demoMode) {
                difficulty = input.readInt();
                pendingEvent = input.readInt();
                cameraOffset = input.readInt();
                discount = input.readInt();
                eventAIndex = input.readInt();
                eventBIndex = input.readInt();
                flagBits = input.readInt();
                bombCount2 = input.readInt();
                itemCountB = input.readInt();
                cycleLength = input.readInt();
                difficultyFlags = input.readInt();
                achievementBits = input.readInt();
                flagMask = input.readInt();
                int count = input.readInt();

                for(int i = 0; i < count && i < cells.length; ++i) {
                    cells[i] = input.readInt();
                }
            }

        } catch (Exception e) {
        }
    }



    private static void initTables() {
        if (bannerX == null) {
            // bannerX and bannerY are loaded once, as flat (threshold, event) pairs.
            bannerX = loadResourceInts(0, 8572,  168, (int[])null);
        }

        if (bannerY == null) {
            bannerY = loadResourceInts(0, 8740, 152, (int[])null);
        }

        if (bannerW == null) {
            bannerW = new int[6];
        }

    }

    private static void resetState() {
        difficulty = 1;
        cameraOffset = 0;
        discount = 0;
        eventAIndex = 0;
        eventBIndex = 0;
        pendingEvent = 0;
        // These per-type masks are ORed into the walk mask by applyUnitLevels, indexed by unit
        // type minus 1.
        bannerW[0] = 0;
        bannerW[1] = 1;
        bannerW[2] = 14;
        bannerW[3] = 16;
        bannerW[4] = 96;
        bannerW[5] = 128;
        flagBits = 0;
        bombCount2 = 0;
        itemCountB = 0;
    }

    private static void updateGame() {
        hasRedraw = false;
        if (countSlotsInUse() == 0) {
            // bannerX holds (score threshold, event) pairs. The index only moves forward, so each
            // event fires once, and thresholds must ascend or a later one waits behind an earlier
            // one. Several events can fire in one call, but only while no slot is in use.
            while(eventAIndex * 2 < bannerX.length && getTotalScore() >= bannerX[eventAIndex * 2]) {
                applyEvent(bannerX[eventAIndex * 2 + 1]);
                ++eventAIndex;
            }

            // This is the same scheme as bannerX, keyed by clockTicks instead of score.
            while(eventBIndex * 2 < bannerY.length && clockTicks >= bannerY[eventBIndex * 2]) {
                applyEvent(bannerY[eventBIndex * 2 + 1]);
                ++eventBIndex;
            }
        }

        // difficulty acts as a state: 1 waits, 2 follows slot pendingEvent with the cursor, and 3
        // is reached once that slot is cleared or its column goes negative. Slot fields 2 and 3
        // are 14-bit fixed point.
        if (difficulty == 2) {
            int row = getSlotField(pendingEvent, 2) >> 14;
            int col = getSlotField(pendingEvent, 3) >> 14;
            if (getSlotField(pendingEvent, 0) != 0 && col >= 0) {
                cursorRow = row;
                cursorCol = col;
            } else {
                difficulty = 3;
                prepareLevelStart(true);
            }
        }

        // hasRedraw is cleared at the top and set by applyEvent, so updateAvailableActions runs at
        // most once per update however many events fired.
        if (hasRedraw) {
            updateAvailableActions();
        }

    }

    private static void requestStart(int event) {
        // A start request is accepted only from state 1; later requests are dropped until
        // resetState.
        if (difficulty == 1) {
            pendingEvent = event;
            difficulty = 2;
            autoFire = true;
            flagA = true;
        }

    }

    private static boolean isFlagSet(int bit) {
        boolean set = false;
        if ((flagBits & 1 << bit) != 0) {
            set = true;
        }
        return set;
    }

    /**
     * Each case is a top-byte code: 16777216 is 1 << 24, so the cases run from 1 << 24 to 13 <<
     * 24, and any other top byte is ignored.
     */
    private static void applyEvent(int event) {
        // the top byte selects the kind of event, the lower bits carry its argument
        switch (event & ~0xffffff) {
            case 16777216:
                applyUnitLevels(event);
                return;
            case 33554432:
                // Bits 16 to 23 are scaled by 1000 and the low 12 bits become difficultyFlags; for
                // example 0x02050123 gives cycleLength 5000 and difficultyFlags 0x123.
                cycleLength = (event >> 16 & 0xff) * 1000;
                difficultyFlags = event & 0xfff;
                return;
            case 50331648:
                // The low 16 bits are a percentage of 16384, the same 14-bit scale that the slot
                // coordinates are shifted by; 50 gives 8192, and even 65535 stays within int
                // range.
                cameraOffset = 16384 * (event & 0xffff) / 100;
                return;
            case 67108864:
                discount = event & 0xffff;
                return;
            case 83886080:
                flagBits |= 0x20;
                return;
            case 100663296:
                flagBits |= 0x8000000;
                hasRedraw = true;
                flashUnit(findUnitByType(27), -1, 2500);
                return;
            case 117440512:
                flagBits |= 0x10000000;
                hasRedraw = true;
                flashUnit(findUnitByType(28), -1, 2500);
                return;
            case 134217728:
                flagBits |= 0x20000000;
                hasRedraw = true;
                flashUnit(findUnitByType(29), -1, 2500);
                return;
            case 150994944:
                if (spawnUnits(2, 8, 0) > 0) {
                    hasRedraw = true;
                }
                return;
            case 167772160:
                if (spawnUnits(3, 2, 0) > 0) {
                    hasRedraw = true;
                }
                return;
            case 184549376:
                if (spawnUnits(4, 4, 0) > 0) {
                    hasRedraw = true;
                }
                return;
            case 201326592:
                bombCount2 = event & 0xffff;
                hasRedraw = true;
                flashUnit(findUnitByType(8), -1, 2500);
                return;
            case 218103808:
                // Only the change in itemCountB is added to itemBonus, so a repeated event does
                // not count twice; going from 2 to 5 adds 3.
                itemBonus += (event & 0xffff) - itemCountB;
                itemCountB = event & 0xffff;
                hasRedraw = true;
                flashUnit(findUnitByType(9), -1, 2500);
                break;
            default:
                break;
        }
    }

    private static void applyUnitLevels(int levels) {
        // Bit 1024 is always in the mask. Type 5 adds its bannerW entry only after event 5 << 24
        // has set flag bit 0x20.
        int walkMask = 1024;
        int added = 0;
        for (int type = 1; type <= 6; type++) {
            // three bits per unit type hold the wanted count
            int level = levels >> (type - 1) * 3 & 7;
            // Each unlockItem call converts one unit of type + 20 into this type, until the wanted
            // count is met.
            while (countUnitsOfType(type) < level) {
                int unit;
                if ((unit = unlockItem(type + 21 - 1, false)) > 0) {
                    flashUnit(unit, -1, 2500);
                    added++;
                }
            }
            if (level > 0 && (type != 5 || (flagBits & 0x20) != 0)) {
                walkMask |= bannerW[type - 1];
            }
        }
        setWalkMask(walkMask);
        if (added > 0) {
            playSound(37);
            showNotice(99, 3, strings[117], 2, false);
            addEffect(1, 37, -1, 1200);
            hasRedraw = true;
            updateWalkable(false);
        }
    }

    private static int levelScore(int level) {
        // Each level lowers the score by 1000; level 3 gives 7000, and levels above 10 go
        // negative.
        return 10000 - level * 1000;
    }
}
