import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

    public static int[] palette;
    public static int cellCursor;
    public static int cellTotal;
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] iendTag = "IEND".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[33060];
    public static byte[] scratchBuffer = new byte[33060];
    public static int x_ofs;
    public static int y_ofs;
    public static int x_skip1;
    public static int x_skip2;
    public static int repeat_width;
    public static int repeat_height;
    public static int width_add1;
    public static int height_add1;
    public static int column;
    public static int curLast;
    public static int frameIndex2;
    public static byte[] flags2;
    public static boolean assetsReady;
    public static Graphics graphics;
    public static DataOutputStream saveOut;
    public static DataInputStream input;
    public static boolean helpShown;
    public static boolean hasWon;
    public static int cursorX;
    public static int cursorY;
    public static int healthAmount;
    public static int firstVisible;
    public static int coins;
    public static int bonusPoints;
    public static int cursorLeft;
    public static int choiceOffset;
    public static int cachedIndex;
    public static int bonus;
    public static String messageText;
    public static boolean dialogLocked;
    public static int areaIndex;
    public static int anchor;
    public static int currentLine;
    public static boolean isGameOver;
    public static String playerName;
    public static int coinsEarned;
    public static boolean hasSave;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int boardColumns;
    public static int boardRows;
    public static boolean done;
    public static int loadedLow;
    public static int[] enemyXs;
    public static byte[] enemyTypes;
    public static byte[] enemyStates;
    public static boolean dirtyFlag;
    public static int animFrame;
    public static int animSpeed;
    public static int[] posB;
    public static int[] cellOffsets;
    public static int[] gridCells;
    public static short[] lineVertices;
    public static byte[] rawBytes;
    public static int[] bulletDamage;
    public static int creditTotal;
    public static int creditRate;
    public static byte[] buildQueue;
    public static int mapCols;
    public static int mapRows;
    public static int cellArea;
    public static int aimX;
    public static int aimY;
    public static int[] cells;
    public static byte[] colBytes;
    public static int[] levelCellCounts;
    public static int credits;
    public static int baseHealth;
    public static int baseMaxHealth;
    public static int endingPhase;
    public static int blockedColumn;
    public static int bonusPoints2;
    public static int cardsDrawn;
    public static int bombCount;
    public static int buffFlags;
    public static int barrageTimer;
    public static int bonusLevel;
    public static int combo2;
    public static int[] itemTable;
    public static String languageCode;
    public static int[] defaultSeeds;
    public static boolean demoMode;
    public static int flagBits;
    public static int bombCount2;
    public static int itemCountB;
    public static boolean[] cellVisible;

    private static void resetTowerPath(int slotIdx) {
        // Each slot owns 20 points of three shorts (time, x, y), starting at (slotIdx - 1) * 60.
        // Slot indices start at 1, and a time of -1 marks the first unused point.
        int ptr = (slotIdx - 1) * 3 * 20;
        // insertPathPoint writes no end marker after a new point. It relies on these -1 times to
        // find where the path ends.
        for (int i = 0; i < 20; i++) {
            lineVertices[ptr] = -1;
            ptr += 3;
        }
        setSlotField(slotIdx, 15, -1);
    }

    private static void insertPathPoint(int slotIdx, int endX, int endY, int value) {
        // Times are stored as value * 100 / slot field 8, so field 8 must be nonzero: 250 with
        // field 8 at 50 gives 500. The result is cast to short and -1 means unused, so it must
        // stay within 0..32767.
        int pointTime = value * 100 / getSlotField(slotIdx, 8);
        int ptr = (slotIdx - 1) * 3 * 20;
        int prevX = -1;
        int prevY = -1;
        int prevDeltaX = 0;
        int prevDeltaY = 0;
        // With all 20 points in use, the new point is dropped.
        for (int i = 0; i < 20; i++) {
            boolean found = lineVertices[ptr] == -1;
            int pointX = found ? endX : (int) lineVertices[ptr + 1];
            int pointY = found ? endY : (int) lineVertices[ptr + 2];
            int deltaX = i > 0 ? pointX - prevX : 0;
            int deltaY = i > 0 ? pointY - prevY : 0;
            if (found) {
                // a point going on in the same direction replaces the last one
                if (i > 0 && signum(prevDeltaX) == signum(deltaX) && signum(prevDeltaY) == signum(deltaY)) {
                    // Example: with points (0,0) then (2,0), adding (5,0) overwrites (2,0),
                    // because both steps head the same way. At i == 1 the earlier step is 0,0, so
                    // the first point is only replaced by an identical position.
                    ptr -= 3;
                }
                lineVertices[ptr] = (short) pointTime;
                lineVertices[ptr + 1] = (short) endX;
                lineVertices[ptr + 2] = (short) endY;
                return;
            }
            prevX = pointX;
            prevY = pointY;
            prevDeltaX = deltaX;
            prevDeltaY = deltaY;
            ptr += 3;
        }
    }

    private static void clearPathFlag(int slotIdx) {
        int profile = (slotIdx - 1) * 3 * 20;
        // Field 15 goes to 0 only when the path holds at least one point; resetTowerPath leaves it
        // at -1.
        if (lineVertices[profile] >= 0) {
            setSlotField(slotIdx, 15, 0);
        }
    }

    private static boolean stepAlongPath(int slotIdx, int value) {
        boolean endReached = false;
        int ptr = (slotIdx - 1) * 3 * 20;
        int p = 0;
        while (p < 20) {
            short pathVal = lineVertices[ptr];
            // Running past the last stored point steps back onto it and reports the end as
            // reached.
            if (pathVal == -1) {
                endReached = true;
                ptr -= 3;
                break;
            }
            if (pathVal <= value) {
                ptr += 3;
                p++;
                continue;
            }
            // A value before the first point's time is clamped to that time, so the unit waits on
            // the first point.
            if (p == 0) {
                value = pathVal;
            }
            break;
        }
        short nextVal = lineVertices[ptr];
        // Tile coordinates become 14-bit fixed point, and adding 8192 (half of 1 << 14) puts the
        // point on the tile centre: tile 3 becomes 57344.
        int nextX = (lineVertices[ptr + 1] << 14) + 8192;
        int nextY = (lineVertices[ptr + 2] << 14) + 8192;
        int prevX;
        int prevY;
        // Past the end, or exactly on a point, the unit sits on that point with no interpolation.
        if (value == nextVal || endReached) {
            prevX = nextX;
            prevY = nextY;
        } else {
            ptr -= 3;
            int prevVal = lineVertices[ptr];
            prevX = (lineVertices[ptr + 1] << 14) + 8192;
            prevY = (lineVertices[ptr + 2] << 14) + 8192;
            if (value == prevVal) {
                setSlotOffset(slotIdx, prevX, prevY);
                return endReached;
            }
            // linear interpolation between the two surrounding path points
            int dx = value - prevVal;
            // Worked example: previous point t=100 at tile 2 (40960) and next point t=200 at tile
            // 4 (73728). At value 150 this gives 40960 + 32768 * 50 / 100 = 57344, which is
            // halfway, at tile 3.5.
            int px = prevX + (nextX - prevX) * dx / (nextVal - prevVal);
            int py = prevY + (nextY - prevY) * dx / (nextVal - prevVal);
            setSlotOffset(slotIdx, px, py);
            return endReached;
        }
        setSlotOffset(slotIdx, prevX, prevY);
        return endReached;
    }

    private static int lastPathValue(int slotIdx) {
        int ptr = (slotIdx - 1) * 3 * 20;
        // The -1 marker or a time of 0 ends the walk. The value returned is the time of the point
        // just before it.
        while (lineVertices[ptr + 3] > 0) {
            ptr += 3;
        }
        return lineVertices[ptr];
    }

    private static void setUnitActive(int slotIdx) {
        if (!isUnitActive(slotIdx)) {
            setSlotField(slotIdx, 21, getSlotField(slotIdx, 21) | 1);
            updateUnitSpeed(slotIdx);
        }
    }

    private static boolean isUnitActive(int slotIdx) {
        // Bit 0 of field 21 is the active flag. Setting or clearing it recomputes speed only when
        // the bit actually changes.
        return (getSlotField(slotIdx, 21) & 1) != 0;
    }

    private static void setUnitInactive(int slotIdx) {
        if (isUnitActive(slotIdx)) {
            setSlotField(slotIdx, 21, getSlotField(slotIdx, 21) & ~1);
            updateUnitSpeed(slotIdx);
        }
    }

    private static void updateUnitSpeed(int slotIdx) {
        int unitIdx = getSlotField(slotIdx, 9);
        int cat = 0;
        if (unitIdx > 0) {
            cat = getUnitField(unitIdx, 0);
        }
        int mult = 1;
        if (cat >= 11 && cat <= 16 && cat != 12 && cat != 14) {
            mult = 2;
        }
        if (isUnitActive(slotIdx)) {
            mult <<= 1;
        }
        if (barrageTimer > 0) {
            mult <<= 1;
        }
        // The multiplier is capped at 4: an active category 13 unit (2, then 4) during a barrage
        // (8) still gets 4.
        int newSpeed = getUnitStat(getSlotField(slotIdx, 0), 1) * min(mult, 4) * 1000;
        int oldSpeed = getSlotField(slotIdx, 12);
        // Both speeds are shifted right by 10 so progress * speed stays within int. An old speed
        // below 1024 would divide by zero. Example: 3000 to 12000 scales progress by 11 / 2.
        if (newSpeed != oldSpeed) {
            setSlotField(slotIdx, 12, newSpeed);
            // rescale the current progress to the new speed
            setSlotField(slotIdx, 11, getSlotField(slotIdx, 11) * (newSpeed >> 10) / (oldSpeed >> 10));
        }
    }

    private static void updateAllUnitSpeeds() {
        for (int i = 1; i <= 31; i++) {
            // Only slots whose field 0 is at least 5 get their speed updated. Slot indices run
            // from 1 to 31.
            if (getSlotField(i, 0) >= 5) {
                updateUnitSpeed(i);
            }
        }
    }

    private static boolean isSpecialUnitType(int row) {
        return row == 6 || row == 9;
    }

    private static void saveUnits() {
        try {
            for (int i = 0; i < 4; i++) {
                saveOut.writeByte(buildQueue[i]);
            }
            saveOut.writeInt(creditRate);
            saveOut.writeByte(creditTotal);
            // Layout is four queue bytes, creditRate, the record count as one byte, then four ints
            // per record. loadUnits reads the same order, so any change must go into both.
            for (int i = 1; i <= creditTotal; i++) {
                for (int j = 0; j < 4; j++) {
                    saveOut.writeInt(getUnitField(i, j));
                }
            }
        } catch (Exception e) {
        }
    }

    private static void loadUnits() {
        try {
            for (int i = 0; i < 4; i++) {
                buildQueue[i] = input.readByte();
            }
            creditRate = input.readInt();
            creditTotal = input.readByte();
            // An exception stops the read part-way and keeps whatever fields were already set.
            for (int i = 1; i <= creditTotal; i++) {
                for (int j = 0; j < 4; j++) {
                    setUnitField(i, j, input.readInt());
                }
            }
        } catch (Exception e) {
        }
    }

    private static void allocateUnitArrays() {
        if (rawBytes == null) {
            // Loaded once and kept. getLevelIndex reads it with 1-based level numbers.
            rawBytes = loadResourceBytes(0, 8968, 11, (byte[]) null);
        }
        if (bulletDamage == null) {
            bulletDamage = new int[120];
        }
        if (buildQueue == null) {
            buildQueue = new byte[4];
        }
    }

    private static int computeUnitRange(int levelNum, int modifier) {
        // Range is 40, or 45 on level index 3, then 5 more or less by the sign of modifier: level
        // index 3 with a negative modifier gives 40.
        int base = 40;
        if (getLevelIndex(levelNum) == 3) {
            base = 45;
        }
        if (modifier > 0) {
            base += 5;
        } else if (modifier < 0) {
            base -= 5;
        }
        return base;
    }

    private static int getUnitPrice(int unitType) {
        if (unitType == 8) {
            return 0;
        } else if (unitType == 7) {
            return 500;
        } else if (unitType == 12 || unitType == 14) {
            return 2000;
        } else if (unitType == 2 || unitType == 4) {
            return 4000;
        } else {
            return 2000;
        }
    }

    private static int getLevelIndex(int levelNum) {
        return rawBytes[levelNum - 1];
    }

    private static void rebuildUnitTable() {
        // Zeroing every record first leaves field 1 at 0, which marks each unit as free.
        for (int i = 0; i < bulletDamage.length; i++) {
            bulletDamage[i] = 0;
        }
        aimX = -1;
        aimY = -1;
        creditRate = 0;
        creditTotal = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                // Once type 10 is rewritten to 31, the loop variable is 31 too, so the type loop
                // ends for that tile. Each tile matches at most one type.
                for (int type = 1; type <= 30; type++) {
                    if (getTileType(col, row) == type) {
                        boolean multi = false;
                        if (type == 10) {
                            multi = true;
                        }
                        boolean isQueen = multi;
                        // type 10 on the map is stored as type 31
                        if (multi) {
                            type = 31;
                            setTileType(col, row, 31);
                        }
                        addUnitRecord(col, row, type);
                        // One bit is set per type present. Types 11 to 16 also set the bit of
                        // their family type 1 to 6, and type 31 sets the sign bit.
                        creditRate |= 1 << type;
                        if (type >= 11 && type <= 16) {
                            creditRate |= 1 << type - 10;
                        }
                        switch (type) {
                            case 5:
                            case 15:
                                aimX = makeFixed(col, row);
                                break;
                            case 7:
                                aimY = makeFixed(col, row);
                                break;
                            default:
                                break;
                        }
                        if (isQueen) {
                            blockedColumn = col;
                            // creditTotal is the record just added, so this moves its row two
                            // above its map tile.
                            setUnitField(creditTotal, 2, row - 2);
                        }
                    }
                }
            }
        }
        // After a rebuild, these two off-map records at row -2 are the only type 10 records, since
        // map tiles of type 10 become 31.
        for (int i = 0; i < 2; i++) {
            addUnitRecord(mapCols - 1, -2, 10);
        }
        for (int i = 0; i < 4; i++) {
            buildQueue[i] = 0;
        }
    }

    /**
     * Records are 1-based, four ints each: 0 type, 1 assigned slot (0 when free), 2 row, 3 column.
     * bulletDamage holds 120 ints, so there are at most 30 records.
     */
    private static void addUnitRecord(int col, int row, int type) {
        creditTotal++;
        setUnitField(creditTotal, 0, type);
        setUnitField(creditTotal, 3, col);
        setUnitField(creditTotal, 2, row);
    }

    private static int getUnitField(int unitIdx, int fieldIdx) {
        return bulletDamage[(unitIdx - 1) * 4 + fieldIdx];
    }

    private static void setUnitField(int unitIdx, int fieldIdx, int value) {
        bulletDamage[(unitIdx - 1) * 4 + fieldIdx] = value;
    }

    private static int getUnitSubtype(int unitIdx) {
        if (getUnitField(unitIdx, 0) == 7) {
            return buildQueue[0];
        }
        return getUnitField(unitIdx, 1);
    }

    private static boolean isSameUnitFamily(int typeA, int typeB) {
        if (typeA == typeB) {
            return true;
        }
        // Types 1 to 6 pair with 11 to 16: 3 and 13 are one family, in either order.
        if (typeA >= 1 && typeA <= 6 && typeB == typeA - 1 + 11) {
            return true;
        }
        return (typeB >= 1 && typeB <= 6 && typeA == typeB - 1 + 11);
    }

    private static int countUnitsOfType(int type) {
        int count = 0;
        for (int i = 1; i <= creditTotal; i++) {
            if (getUnitField(i, 0) == type) {
                count++;
            }
        }
        return count;
    }

    private static int findFreeUnitOfType(int type) {
        for (int i = 1; i <= creditTotal; i++) {
            if (isSameUnitFamily(type, getUnitField(i, 0)) && getUnitField(i, 1) == 0) {
                return i;
            }
        }
        return 0;
    }

    private static int findUnitOfType(int type) {
        for (int i = 1; i <= creditTotal; i++) {
            if (isSameUnitFamily(type, getUnitField(i, 0))) {
                return i;
            }
        }
        return 0;
    }

    private static int findNearestUnit(int type, int target1, int target2) {
        int minDistance = 100000;
        int nearestUnit = 0;
        for (int i = 1; i <= creditTotal; i++) {
            if (isSameUnitFamily(type, getUnitField(i, 0)) && getUnitField(i, 1) == 0) {
                int x = getUnitField(i, 3);
                int y = getUnitField(i, 2);
                int distance;
                // This is the squared tile distance. Strict < keeps the earliest record on a tie,
                // and a squared distance of 100000 or more is never picked.
                if ((distance = (x - target1) * (x - target1) + (y - target2) * (y - target2)) < minDistance) {
                    minDistance = distance;
                    nearestUnit = i;
                }
            }
        }
        return nearestUnit;
    }

    private static int findUnitAt(int col, int row) {
        for (int i = 1; i <= creditTotal; i++) {
            if (getUnitField(i, 3) == col && getUnitField(i, 2) == row) {
                return i;
            }
        }
        return 0;
    }

    private static int assignNearestUnit(int type, int slotIdx) {
        // Type 7 goes through the four-entry queue instead of field 1. When all four entries are
        // taken, nothing is assigned and 0 is returned.
        if (type == 7) {
            if (countSlotsInUse() == 4) {
                return 0;
            }
            return addUnitToSlot(slotIdx);
        }
        int nearest;
        // Slot fields 2 and 3 hold x and y in 14-bit fixed point; >> 14 turns them into tile
        // column and row.
        if ((nearest = findNearestUnit(type, getSlotField(slotIdx, 2) >> 14, getSlotField(slotIdx, 3) >> 14)) > 0) {
            setUnitField(nearest, 1, slotIdx);
        }
        return nearest;
    }

    private static void releaseUnit(int unitIdx, int slotIdx) {
        if (getUnitField(unitIdx, 0) == 7) {
            removeUnitFromSlot(slotIdx);
        } else {
            setUnitField(unitIdx, 1, 0);
        }
    }

    private static int getUnitPosition(int unitIdx) {
        return makeFixed(getUnitField(unitIdx, 3), getUnitField(unitIdx, 2));
    }

    /**
     * The slot index is stored as a byte in the first empty entry. The type 7 unit returned is
     * found but not marked as taken.
     */
    private static int addUnitToSlot(int value) {
        for (int i = 0; i < 4; i++) {
            if (buildQueue[i] == 0) {
                buildQueue[i] = (byte) value;
                return findFreeUnitOfType(7);
            }
        }
        return 0;
    }

    private static void removeUnitFromSlot(int value) {
        for (int i = 0; i < 4; i++) {
            if (buildQueue[i] == value) {
                // Later entries shift left, so the queue stays packed from the front, which
                // addUnitToSlot and countSlotsInUse rely on. Only the first match is removed.
                for (; i + 1 < 4; i++) {
                    buildQueue[i] = buildQueue[i + 1];
                }
                buildQueue[i] = 0;
                return;
            }
        }
    }

    private static int countSlotsInUse() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (buildQueue[i] != 0) {
                count++;
            }
        }
        return count;
    }

    private static int countActiveSlots2() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            byte idx;
            // This counts queued slots whose field 0 is nonzero and whose field 21 has bit 0x20
            // clear.
            if ((idx = buildQueue[i]) != 0 && getSlotField(idx, 0) != 0 && (getSlotField(idx, 21) & 0x20) == 0) {
                count++;
            }
        }
        return count;
    }

    private static int findSlotIndex(int value) {
        for (int i = 0; i < 4; i++) {
            if (buildQueue[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static int findClosestSlotUnit() {
        byte minIdx = 0;
        // Only field 13 values below 81920 (5 << 14) count. Ties keep the earlier queue entry, and
        // 0 means no candidate.
        int minDist = 81920;
        for (int i = 0; i < 4; i++) {
            int value;
            if (buildQueue[i] > 0 && (value = getSlotField(buildQueue[i], 13)) < minDist && getSlotHealth(buildQueue[i]) > 0) {
                minIdx = buildQueue[i];
                minDist = value;
            }
        }
        return minIdx;
    }

    private static void drawUnitIcon(int slotIdx, int unitType, int x, int y) {
        int unitType2 = unitType;
        boolean active = isTopIdRange();
        int spriteWidth = 0;
        // Types 10 and 30 draw no icon.
        if (unitType == 10) {
            return;
        }
        if (unitType == 30) {
            return;
        }
        if (unitType != 27 && unitType != 28) {
            if (unitType == 29) {
                boolean showBonus;
                if (demoMode) {
                    showBonus = (flagBits & 0x20000000) != 0;
                } else {
                    showBonus = flags2[108] > 0;
                }
                if (active || showBonus) {
                    if (showBonus) {
                        int bonusSpriteIdx = 382;
                        int animIdx;
                        // combo2 / 36 % 15 runs 0 to 14, and only the last five steps animate.
                        // Folding 3 and 4 back gives frames 0, 1, 2, 2, 1. With combo2 = 396: 11 -
                        // 10 = 1, so sprite 383.
                        if (combo2 > 0 && (animIdx = combo2 / 36 % 15 - 10) >= 0) {
                            if (animIdx >= 3) {
                                animIdx = 5 - animIdx;
                            }
                            bonusSpriteIdx = 382 + animIdx;
                        }
                        drawFrameSprite(bonusSpriteIdx, x - 3, y - 12, 33, 0);
                        return;
                    }
                    if (active) {
                        drawFrameSprite(390, x - 3, y - 12, 33, 0);
                    }
                }
                return;
            }
            if (!active && unitType == 8 && (demoMode ? bombCount2 : flags2[15]) == 0) {
                return;
            }
            if (unitType >= 17 && unitType <= 20) {
                if (active) {
                    if (unitType == 17) {
                        drawFrameSprite(209, x, y + getBuildingStat(1, 10), 33, 0);
                        drawIcon(193, x, y - iconDepth(193), 0);
                        drawIcon(208, x, y - iconDepth(208), 0);
                    } else {
                        int what = unitType - 18;
                        int q0 = getBuildingStat(2 + what, 0);
                        // Buildings 18 to 20 each have one bit in flags2[16]; a clear bit draws
                        // the frame before.
                        if ((flags2[16] & 1 << what) == 0) {
                            q0--;
                        }
                        drawFrameSprite(209, x, y + getBuildingStat(2 + what, 10), 33, 0);
                        drawFrameSprite(q0, x, y, 33, 0);
                    }
                    spriteWidth = 31;
                    y -= 31;
                }
            } else {
                if (unitType >= 11 && unitType <= 16) {
                    // Types 11 to 16 and 21 to 26 draw as their base types 1 to 6. unitType2 keeps
                    // the original type for the overlay check below.
                    unitType -= 10;
                }
                if (unitType >= 21 && unitType <= 26) {
                    unitType -= 20;
                }
                int sprite = -1;
                int shadow = -1;
                if (unitType >= 1 && unitType <= 6) {
                    sprite = 294;
                    shadow = itemTable[unitType - 1];
                } else if (unitType >= 7 && unitType <= 9) {
                    sprite = 295 + (unitType - 7);
                    if (unitType > 8) {
                        sprite--;
                    }
                }
                if (unitType > 16) {
                    sprite -= 6;
                }
                if (unitType > 26) {
                    sprite -= 6;
                }
                if (unitType > 10) {
                    sprite--;
                }
                if (unitType > 16) {
                    sprite -= 4;
                }
                if (unitType == 7) {
                    y -= 27;
                } else if (unitType == 8) {
                    y -= 27;
                    x -= 2;
                    sprite = 308;
                }
                selectGlyph(sprite);
                spriteWidth = glyphWidth(sprite);
                y += 5 - spriteWidth;
                if (shadow != -1) {
                    graphics.setColor(shadow);
                    graphics.fillRect(x - 7, y + 3, 14, 30);
                }
                drawFrameSprite(sprite, x, y, 17, 0);
                if (unitType == 9) {
                    // one dot per remaining charge, centred under the icon
                    int energy = active ? (demoMode ? itemCountB : flags2[14]) : bonusPoints2;
                    int dotY = y + 8;
                    // Dots are 6 pixels apart, so the row spans (energy - 1) * 6 and starts half
                    // that left of x. Three charges give x - 6, x, x + 6.
                    int dotX = x - (energy - 1) * 12 / 2 / 2;
                    for (int i = 0; i < energy; i++) {
                        drawFrameSprite(363, dotX, dotY, 3, 0);
                        dotX += 6;
                    }
                }
            }
            if (active && defaultSeeds[slotIdx] > 0) {
                if (unitType == 9 && (demoMode ? itemCountB : flags2[14]) == 0
                        || unitType == 8 && (demoMode ? bombCount2 : flags2[15]) == 0
                        || unitType2 >= 21 && unitType2 <= 26
                        || unitType >= 18 && unitType <= 20) {
                    drawFrameSprite(392, x, y + spriteWidth / 4, 3, 0);
                    return;
                }
                drawFrameSprite(391, x, y + spriteWidth / 2, 3, 0);
            }
            return;
        }
        boolean hasBuff = hasBuildingFlag(unitType);
        if (active || hasBuff) {
            int spriteIdx;
            int specialLevel;
            if (unitType == 27) {
                spriteIdx = hasBuff ? 367 : 388;
                specialLevel = barrageTimer;
            } else {
                spriteIdx = hasBuff ? 374 : 389;
                specialLevel = bonusLevel;
            }
            if (specialLevel > 0) {
                // A level scales to 0..4 extra frames, reaching 5 only at 16384 or above: 8192 * 5
                // >> 14 = 2.
                spriteIdx += specialLevel * 5 >> 14;
            } else if ((buffFlags & 1 << findFreeUnitOfType(unitType)) != 0) {
                spriteIdx += 4;
            }
            drawFrameSprite(spriteIdx, x, y - 13, 33, 0);
            if (specialLevel > 0) {
                int plusY = y - 13 - glyphWidth(spriteIdx);
                // The plus marker cycles through three frames, stepping every 300 animFrame units.
                int plusSpriteIdx = 345 + animFrame / 300 % 3;
                drawFrameSprite(plusSpriteIdx, x, plusY, 3, 0);
            }
        }
    }

    /**
     * loadGameState reads these fields in this exact order. Byte-written fields only survive
     * within -128..127: a blockedColumn of 200 reloads as -56.
     */
    private static void saveGameState() {
        try {
            saveOut.writeInt(credits);
            saveOut.writeInt(baseHealth);
            saveOut.writeInt(baseMaxHealth);
            saveOut.writeByte(endingPhase);
            saveOut.writeByte(bonusPoints2);
            saveOut.writeByte(cardsDrawn);
            saveOut.writeInt(bombCount);
            saveOut.writeInt(barrageTimer);
            saveOut.writeInt(bonusLevel);
            saveOut.writeInt(combo2);
            saveOut.writeInt(buffFlags);
            saveOut.writeByte(blockedColumn);
        } catch (Exception e) {
        }
    }

    private static void loadGameState() {
        try {
            credits = input.readInt();
            baseHealth = input.readInt();
            baseMaxHealth = input.readInt();
            endingPhase = input.readByte();
            bonusPoints2 = input.readByte();
            cardsDrawn = input.readByte();
            bombCount = input.readInt();
            barrageTimer = input.readInt();
            bonusLevel = input.readInt();
            combo2 = input.readInt();
            buffFlags = input.readInt();
            blockedColumn = input.readByte();
        } catch (Exception e) {
        }
    }

    private static void initLevelData() {
        if (colBytes == null) {
            colBytes = loadResourceBytes(0, 7114, 10, (byte[]) null);
        }
        mapCols = 0;
        mapRows = 0;
        cellArea = 0;
        if (levelCellCounts == null) {
            levelCellCounts = new int[31];
        }
    }

    /**
     * Setting barrageTimer, bonusLevel and combo2 to -1 leaves them off, since the code here only
     * acts on them when they are above 0.
     */
    private static void resetGameState(int params) {
        credits = 1;
        resetRoundState();
        baseHealth = 16384;
        baseMaxHealth = 16384;
        endingPhase = 0;
        bombCount = 0;
        barrageTimer = -1;
        bonusLevel = -1;
        combo2 = -1;
        buffFlags = 0;
    }

    private static void startNewRound() {
        bonusPoints2 = demoMode ? itemCountB : flags2[14];
        cardsDrawn = 0;
        bombCount = 0;
        updateWalkable(false);
    }

    private static int getTileType(int col, int row) {
        // The tile type sits in bits 8 to 15 of each cell. Cells are row-major, with mapCols cells
        // per row.
        return (cells[col + row * mapCols] & 0xff00) >> 8;
    }

    private static void setTileType(int col, int row, int value) {
        int cell = cells[col + row * mapCols];
        // Only bits 8 to 15 change, so value must be 0..255 or it spills into the higher bits.
        cells[col + row * mapCols] = cell & ~0xff00 | value << 8;
    }
}
