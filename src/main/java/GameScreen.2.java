import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Cell ints in cells[] pack four bytes: bits 0-7 ground, 8-15 object, 16-23 unit, 24-31 overlay.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] palette;
    public static int cellCursor;
    public static int cellTotal;
    public static final byte[] iendTag = "IEND".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[33060];
    public static byte[] scratchBuffer = new byte[33060];
    public static int frameIndex2;
    public static int selectedIndex = -1;
    public static int selectedIndex2 = -1;
    public static int clipWidth;
    public static int rowIndex;
    public static int visibleCount;
    public static int cursorY3;
    public static int avgFrameTime;
    public static int cursorLimit;
    public static byte[] flags2;
    public static byte[] glyphWidths;
    public static boolean paused2;
    public static int elapsedTicks2;
    public static Graphics graphics;
    public static boolean paused3;
    public static boolean demoMode2;
    public static boolean helpShown;
    public static boolean hasWon;
    public static int hoverSlot;
    public static int bonusPoints;
    public static int cursorLeft;
    public static int choiceOffset;
    public static int dialogFlagA;
    public static int dialogFlagB;
    public static int loadedHigh;
    public static boolean[] flags;
    public static int[] enemyXs;
    public static boolean[] tileDataCached;
    public static int turnTimer;
    public static int[] armOffsets;
    public static boolean debugMode;
    public static int animFrame;
    public static int animSpeed;
    public static int cellWidth;
    public static int cellHeight;
    public static int slotCount;
    public static int elapsedTicks;
    public static int[] cellOffsets;
    public static int[] gridCells;
    public static int[] offsets3;
    public static int[] curPos;
    public static int[] extraOffsets;
    public static byte[] fontGlyphs;
    public static int[] bulletDamage;
    public static int mapCols;
    public static int mapRows;
    public static int cellArea;
    public static int aimX;
    public static int aimY;
    public static int[] cells;
    public static int[] currentCorners;
    public static byte[] paletteBuffer;
    public static byte[] colBytes;
    public static int blockedColumn;
    public static int cardsDrawn;
    public static int bombCount;
    public static int buffFlags;
    public static byte[] musicData;
    public static byte[] effectData;
    // Path-search node pool, 6 shorts per node: cost, estimate, x, y, parent, next.
    public static short[] curveTable;
    public static int freeNode;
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
    public static boolean exitRequested;
    public static boolean blocked;
    public static String languageCode;
    public static boolean demoMode;
    public static int flagBits;
    public static int bombCount2;
    public static boolean[] cellVisible;
    public static boolean[] achievementFlags2;

    private static void drawUnitSprite(int unit, int x, int y) {
        int sprite;
        // The sprite id is currentCorners[4] + unit - 1. Sprites in the [8]..[9] range shift 6 px
        // left and those in ([9], [10]] shift 10 px up. The one equal to [11] is skipped here.
        if ((sprite = currentCorners[4] + unit - 1) >= currentCorners[8] && sprite <= currentCorners[9]) {
            x -= 6;
        } else if (sprite > currentCorners[9] && sprite <= currentCorners[10]) {
            y -= 10;
        } else if (sprite == currentCorners[11]) {
            return;
        }

        // Unit 0 means an empty cell, and ids above currentCorners[5] have no sprite.
        if (unit > 0 && unit <= currentCorners[5]) {
            drawFrameSprite(sprite, x, y, 36, 0);
        }
    }

    private static void drawTopBar() {
        // Matches the row slant in drawBoard, where row 0 is shifted right by (mapRows - 1) * 2
        // px. The bar is 40 px tall and ends 10 px above the board.
        int slant = (mapRows - 1) * 2;
        drawGradientRect(slant + 2 - cellOffsets[0], -10 - cellOffsets[1] - 40, mapCols * 9, 40, 0, 8418154, 8);
    }

    private static void drawBoard() {
        clearSlots();
        drawTopBar();
        // Rows -2 and -1 lie above the board and are handled before any board row is drawn.
        for (int row = -2; row < 0; ++row) {
            removeSlotsOfType(row);
        }
        // The unit id whose sprite id equals currentCorners[11].
        int heldUnit = currentCorners[11] - currentCorners[4] + 1;
        boolean topRange = isTopIdRange();
        int pass = 0;

        // Pass order sets the depth order. Pass 0 draws units in the [6]..[7] range, pass 1 ground
        // and pass 2 overlays plus the held unit. Pass 3 draws, per row, first the remaining units
        // and then objects.
        while (true) {
            if (pass >= 4) {
                if (!topRange && (demoMode ? bombCount2 : (int) flags2[15]) > 0 && cardsDrawn > 0) {
                    int unitPos = getUnitPosition(findFreeUnitOfType(8));
                    // High half is the column and low half the row, at 9 px per column and 10 px
                    // per row.
                    int baseX = (mapRows - 1 - getLow(unitPos)) * 2 + getHigh(unitPos) * 9;
                    int baseY = getLow(unitPos) * 10;
                    int cardX = baseX + (-cellOffsets[0] + 5 - 2);
                    int cardY = baseY + (-cellOffsets[1] - 5 - 27 + 5);
                    // Each card sits 5 px lower and 1 px further left than the previous one.
                    for (int card = 0; card < cardsDrawn; ++card) {
                        cardY += 5;
                        cardX--;
                        drawFrameSprite(360, cardX, cardY, 3, 0);
                    }
                }

                layoutSlots();
                return;
            }

            int y = -cellOffsets[1];
            for (int row = 0; row < mapRows; ++row) {
                int singleLayer = 0;
                if (pass < 3) {
                    singleLayer = 1;
                }
                int layers = 2 - singleLayer;

                for (int layer = 0; layer < layers; ++layer) {
                    // Rows are slanted: with mapRows = 8, row 0 starts 14 px right of row 7.
                    int x = -cellOffsets[0] + (mapRows - 1 - row) * 2;

                    for (int col = 0; col < mapCols; ++col) {
                        int cell = cells[col + row * mapCols];
                        if (pass == 0) {
                            int unit;
                            if ((unit = (cell & 16711680) >> 16) >= currentCorners[6] && unit <= currentCorners[7] && unit != heldUnit) {
                                drawUnitSprite(unit, x, y);
                            }
                        } else if (pass == 1) {
                            int ground;
                            if ((ground = cell & 255) > 0) {
                                drawFrameSprite(currentCorners[0] + ground - 1, x, y, 36, 0);
                            }
                        } else if (pass == 2) {
                            int overlay;
                            if ((overlay = cell >> 24 & 255) > 0) {
                                drawFrameSprite(currentCorners[2] + overlay - 1, x, y, 36, 0);
                            }

                            int unit;
                            if ((unit = (cell & 16711680) >> 16) == heldUnit) {
                                drawUnitSprite(unit, x, y);
                            }
                        } else if (pass == 3) {
                            if (layer == 0) {
                                int unit = (cell & 16711680) >> 16;
                                boolean inTopRange = unit >= currentCorners[6] && unit <= currentCorners[7];
                                if (unit > 0 && unit <= currentCorners[5] && !inTopRange) {
                                    drawUnitSprite(unit, x, y);
                                }
                            } else {
                                int object;
                                if ((object = (cell & 65280) >> 8) > 0 && object <= 29
                                        && (topRange || object <= 16 || object >= 27 && object <= 29)) {
                                    int occupant = 0;
                                    if (topRange) {
                                        occupant = findUnitAt(col, row);
                                    }

                                    drawUnitIcon(occupant, object, x + 5, y - 5);
                                    if (!topRange && object == 8) {
                                        if (bombCount > 0) {
                                            // The bar fills as bombCount counts down from 30000 to
                                            // 0.
                                            drawProgressBar(x, y - 20, 13, 2, 11918573, 16732143, 3958907, 30000 - bombCount, 30000);
                                        } else {
                                            int found;
                                            int item;
                                            if ((found = findUnitAt(col, row)) > 0 && (item = findItemIndex(found)) >= 0) {
                                                addSlot(303 + item, x, y - 30, 0);
                                            }
                                        }
                                    } else {
                                        int found;
                                        int item;
                                        if (!topRange && object == 7 && countSlotsInUse() > 0 && (found = findUnitAt(col, row)) > 0
                                                && (item = findItemIndex(found)) >= 0) {
                                            addSlot(303 + item, x, y - 30, 0);
                                        }
                                    }
                                }
                            }
                        }
                        x += 9;
                    }

                    // Runs once per row, after that row's objects, so it lines up with the row
                    // order.
                    if (pass == 3 && layer == 1) {
                        removeSlotsOfType(row);
                    }
                }
                y += 10;
            }
            ++pass;
        }
    }

    private static boolean isSlotAvailable(int slot) {
        int type = getUnitField(slot, 0);
        if (demoMode) {
            // One buffFlags bit per slot, so slot must be 0-31. Demo mode is checked first and
            // decides for every type.
            return isFlagSet(type) && (buffFlags & 1 << slot) == 0;
        }
        if (type >= 27 && type <= 29) {
            return hasBuildingFlag(type) && (buffFlags & 1 << slot) == 0;
        }
        // Levels are grouped by ten, four options apart: flags2[4] = 15 gives group 2 and option
        // 25.
        return (getOption(21 + ((demoMode ? -1 : (flags2[4] - 1) / 10 + 1) - 1) * 4) & 1 << slot) != 0
                && (buffFlags & 1 << slot) == 0;
    }

    private static boolean isTileAllowed(boolean large, int tile) {
        // Tile 10 is never allowed. Large units reject 30, others reject 17-29 and 31.
        if (tile != 10 && (large || tile != 31) && (!large || tile != 30) && (large || tile < 17 || tile > 20) && (large || tile < 27 || tile > 28) && (large || tile != 29) && (large || tile < 21 || tile > 26)) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateWalkable(boolean large) {
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                int tile = getTileFlags(col, row);
                if (!isTileAllowed(large, tile)) {
                    tile = 0;
                }

                // Bit 0 of paletteBuffer marks a cell findPathStep may land on.
                paletteBuffer[col + row * mapCols] = (byte) (tile > 0 ? 1 : 0);
            }
        }
    }

    private static int findPathStep(int bounds, int direction, int from) {
        // The aimX/aimY shortcut applies only outside the top id range. It jumps between the two
        // points when moving straight along the column axis.
        if (!isTopIdRange() && aimX > 0) {
            if (from == aimX && getHigh(direction) > 0 && getLow(direction) == 0) {
                if (findUnitOfType(7) > 0) {
                    return aimY;
                }
            } else if ((demoMode ? -1 : (flags2[4] - 1) / 10 + 1) != 3
                    && from == aimY && getHigh(direction) < 0 && getLow(direction) == 0) {
                return aimX;
            }
        }

        int best = -1;
        int bestDistance = 30000;
        int sideways = negateSwapped(direction);

        // Alternate left/right lanes at growing distance until a walkable cell is found.
        for (int attempt = 1; best < 0 || attempt < 6; ++attempt) {
            int side = ((attempt & 1) << 1) - 1;
            int offset = attempt >> 1;
            int start;
            // At offset 0 the start would be the current cell, so it is moved one step ahead.
            if ((start = addFixed(from, scaleFixed(direction, offset))) == from) {
                start = addFixed(start, direction);
            }

            if (!isFixedLess(start, bounds)) {
                break;
            }

            int position = addFixed(start, scaleFixed(sideways, side * offset));
            int steps = offset;
            while (isFixedLess(position, bounds)) {
                int index = mulFixedParts(position, bounds);
                if ((paletteBuffer[index] & 1) != 0) {
                    // Squared distance from the current cell; the walk starts offset steps ahead,
                    // so steps begins at offset.
                    int distance = steps * steps + offset * offset;
                    if (bestDistance > distance) {
                        bestDistance = distance;
                        best = position;
                    }
                }

                position = addFixed(position, direction);
                ++steps;
            }
        }

        return best;
    }

    private static boolean hasBuildingFlag(int type) {
        if (type == 27) {
            if (demoMode) {
                return (flagBits & 134217728) != 0;
            }
            return flags2[106] > 0;
        }
        if (type == 28) {
            if (demoMode) {
                return (flagBits & 268435456) != 0;
            }
            return flags2[107] > 0;
        }
        if (type == 29) {
            if (demoMode) {
                return (flagBits & 536870912) != 0;
            }
            return flags2[108] > 0;
        }
        return false;
    }

    private static void allocateCaches() {
        int maxCells = 0;
        for (int level = 0; level < 5; ++level) {
            // colBytes holds (columns, rows) pairs for five levels.
            int index = level << 1;
            // The grid is padded by 2 cells on the left and right and 2 rows above, to match the
            // bit index below. 20 x 12 gives 24 * 14 = 336 cells.
            maxCells = max(maxCells, (colBytes[index] + 4) * (colBytes[index + 1] + 2));
        }

        // Rounds up to whole bytes: 336 cells need 42 bytes.
        int byteCount = maxCells + 7 >> 3;
        // Allocated once, from the largest level, so later levels must fit in it.
        if (musicData == null) {
            musicData = new byte[byteCount];
        }

        if (effectData == null) {
            effectData = new byte[byteCount];
        }

        if (curveTable == null) {
            // One 6-short path node per padded cell.
            curveTable = new short[6 * maxCells];
        }
    }

    private static void computeRowStride() {
        // Row stride of the padded bit grids; mapCols must be set before this and before any flag
        // access.
        fadeTimer = mapCols + 4;
    }

    private static void setWalkFlag(int x, int y) {
        // The +2 offsets let x and y run from -2, so markRect can cover col - 1 at the left edge.
        int bit = (y + 2) * fadeTimer + x + 2;
        effectData[bit >> 3] |= 1 << (bit & 7);
    }

    private static boolean isVisited(int x, int y) {
        int bit = (y + 2) * fadeTimer + x + 2;
        return (effectData[bit >> 3] & 1 << (bit & 7)) != 0;
    }

    private static void setReachableFlag(int x, int y) {
        int bit = (y + 2) * fadeTimer + x + 2;
        musicData[bit >> 3] |= 1 << (bit & 7);
    }

    private static boolean isReachable(int x, int y) {
        int bit = (y + 2) * fadeTimer + x + 2;
        return (musicData[bit >> 3] & 1 << (bit & 7)) != 0;
    }

    private static void markRect(int x, int y, int width, int height) {
        for (int dy = 0; dy < height; ++dy) {
            for (int dx = 0; dx < width; ++dx) {
                setWalkFlag(x + dx, y + dy);
            }
        }
    }

    private static int stepCost(int dx, int dy) {
        // Diagonal steps cost 14 against 10 for straight ones. The (0, 0) neighbour also gets 10.
        return abs(dx) + abs(dy) == 2 ? 14 : 10;
    }

    private static int heuristic(int x, int y) {
        // Manhattan distance in the same x10 units, to goalX, bonusTimer.
        return (abs(goalX - x) + abs(bonusTimer - y)) * 10;
    }

    private static void buildBlockMask(boolean large) {
        int length = effectData.length;
        for (int index = 0; index < length; ++index) {
            effectData[index] = 0;
        }

        // Row -1 is blocked except at blockedColumn, the only way between the board and row -2.
        for (int row = -1; row <= -1; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                if (col != blockedColumn) {
                    markRect(col, row, 1, 1);
                }
            }
        }

        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                int cell = cells[col + row * mapCols];
                int object = (cell & 65280) >> 8;
                if (object > 0 && object <= 30) {
                    if (object >= 1 && object <= 6 || object >= 11 && object <= 16) {
                        // Large units also block the row above each such object.
                        int height = (large ? 1 : 0) + 1;
                        int top = 0 - (large ? 1 : 0);
                        markRect(col - 1, row + top, 3, height);
                        // Near either edge, the two outermost columns are blocked as well.
                        if (col <= 2) {
                            markRect(0, row + top, 2, height);
                        }

                        if (col >= mapCols - 2) {
                            markRect(mapCols - 2, row + top, 2, height);
                        }
                    } else if (object == 9) {
                        markRect(col - 1, row, 3, 1);
                    }
                }

                int unit = (cell & 16711680) >> 16;
                boolean inTopRange = unit >= currentCorners[6] && unit <= currentCorners[7];
                if (unit > 0 && unit <= currentCorners[5] && !inTopRange) {
                    int sprite;
                    if ((sprite = unit + currentCorners[4] - 1) == 309) {
                        // Covers the unit's column and the two to its right, from 5 rows above
                        // down to its own row.
                        markRect(col, row - 5, 3, 6);
                    } else if (sprite >= 312 && sprite <= 313) {
                        markRect(col - 1, row, 3, 1);
                    } else if (sprite == 314) {
                        markRect(col, row, 3, 1);
                    }
                }
            }
        }
    }

    private static void findPath(int slot, int startX, int startY, int targetX, int targetY, int startCost) {
        boolean large = false;
        if (getSlotField(slot, 0) >= 5) {
            large = true;
        }

        buildBlockMask(large);
        resetTowerPath(slot);
        // With no move needed the slot path stays reset and clearPathFlag is not called. The same
        // holds when the target is never reached.
        if (startX == targetX && startY == targetY) {
            return;
        }

        int length = musicData.length;
        for (int index = 0; index < length; ++index) {
            musicData[index] = 0;
        }

        // Each cell gets at most one node, because musicData marks it on insertion. So cellArea
        // must cover every searchable cell, rows -2 to mapRows - 1, and must not exceed
        // curveTable.length / 6.
        int nodeCount = cellArea;
        for (int node = 0; node < nodeCount; ++node) {
            curveTable[node * 6 + 5] = (short) (node == nodeCount - 1 ? -1 : node + 1);
        }

        // menuCount is the head of the open list, -1 when empty. The counters record nodes added,
        // expanded and improved.
        freeNode = 0;
        menuCount = -1;
        goalX = targetX;
        bonusTimer = targetY;
        baseCost = startCost;
        damageDealt = 0;
        effectVolume = 0;
        improvedCount = 0;
        // Taken first from the free list, the start node is always node 0, which reconstructPath
        // relies on.
        addOpenNode(startX, startY, -1, 0);

        while (menuCount != -1) {
            int current = popOpenNode();
            ++effectVolume;
            short cost = curveTable[current * 6];
            short nodeX = curveTable[current * 6 + 2];
            short nodeY = curveTable[current * 6 + 3];

            for (int dy = -1; dy <= 1; ++dy) {
                for (int dx = -1; dx <= 1; ++dx) {
                    int nextX = nodeX + dx;
                    int nextY = nodeY + dy;
                    // effectData blocks cells. Cells already expanded are simply absent from the
                    // open list, so relaxNode leaves them alone.
                    if (nextX >= 0 && nextX < mapCols && nextY >= -2 && nextY < mapRows && !isVisited(nextX, nextY)) {
                        if (!isReachable(nextX, nextY)) {
                            int added = addOpenNode(nextX, nextY, current, cost + stepCost(dx, dy));
                            ++damageDealt;
                            // The goal is tested when a node is created, not when it is popped.
                            if (nextX == targetX && nextY == targetY) {
                                reconstructPath(slot, added);
                                clearPathFlag(slot);
                                return;
                            }
                        } else {
                            relaxNode(nextX, nextY, current, cost + stepCost(dx, dy));
                        }
                    }
                }
            }
        }
    }

    private static int addOpenNode(int x, int y, int parent, int cost) {
        int node = freeNode;
        // The pool must not be empty here; -1 would index before the array.
        freeNode = curveTable[freeNode * 6 + 5];
        int estimate = cost + heuristic(x, y);
        // Costs and estimates are stored as shorts and must stay below 32768.
        curveTable[node * 6] = (short) cost;
        curveTable[node * 6 + 1] = (short) estimate;
        curveTable[node * 6 + 2] = (short) x;
        curveTable[node * 6 + 3] = (short) y;
        curveTable[node * 6 + 4] = (short) parent;
        curveTable[node * 6 + 5] = -1;
        heapInsert(node);
        setReachableFlag(x, y);
        return node;
    }

    private static void relaxNode(int x, int y, int parent, int cost) {
        int previous = -1;
        int node = menuCount;
        int estimate = cost + heuristic(x, y);

        short next;
        for (; node != -1; node = next) {
            next = curveTable[node * 6 + 5];
            // For the same cell the heuristic is equal, so a lower estimate means a lower cost.
            if (curveTable[node * 6 + 2] == x && curveTable[node * 6 + 3] == y && estimate < curveTable[node * 6 + 1]) {
                curveTable[node * 6] = (short) cost;
                curveTable[node * 6 + 1] = (short) estimate;
                curveTable[node * 6 + 4] = (short) parent;
                // The node is unlinked and reinserted so the list stays sorted.
                curveTable[node * 6 + 5] = -1;
                if (previous == -1) {
                    menuCount = next;
                } else {
                    curveTable[previous * 6 + 5] = next;
                }

                heapInsert(node);
                ++improvedCount;
            }

            previous = node;
        }
    }

    // Inserts the node into the open list, kept sorted by estimate.
    private static void heapInsert(int node) {
        if (menuCount == -1) {
            menuCount = node;
            return;
        }

        short estimate = curveTable[node * 6 + 1];
        int previous = menuCount;
        // A tie with the head goes in front. Further down, the node goes after entries with equal
        // estimates.
        if (estimate <= curveTable[previous * 6 + 1]) {
            curveTable[node * 6 + 5] = (short) menuCount;
            menuCount = node;
            return;
        }

        short next;
        short nextEstimate = (next = curveTable[previous * 6 + 5]) != -1 ? curveTable[next * 6 + 1] : (short) -1;
        // Linear walk, so each insert is linear in the open list length.
        while (next != -1 && nextEstimate <= estimate) {
            previous = next;
            if ((next = curveTable[previous * 6 + 5]) != -1) {
                nextEstimate = curveTable[next * 6 + 1];
            }
        }

        curveTable[previous * 6 + 5] = (short) node;
        curveTable[node * 6 + 5] = next;
    }

    private static int popOpenNode() {
        int head = menuCount;
        if (menuCount != -1) {
            menuCount = curveTable[menuCount * 6 + 5];
        }

        return head;
    }

    private static void reconstructPath(int slot, int node) {
        // Reverse the parent links so the path can be walked from the start.
        int previous = -1;
        short parent;
        // Afterwards field 4 points to the next node toward the goal, and the goal node's link is
        // -1.
        for (; node >= 0; node = parent) {
            parent = curveTable[node * 6 + 4];
            curveTable[node * 6 + 4] = (short) previous;
            previous = node;
        }

        short current = 0;
        int time = baseCost;
        // -100 is never a valid coordinate (x >= 0, y >= -2), so it marks the first point.
        short lastX = -100;
        short lastY = -100;
        do {
            short x = curveTable[current * 6 + 2];
            short y = curveTable[current * 6 + 3];
            if (lastX != -100 && lastY != -100) {
                if (abs(x - lastX) + abs(y - lastY) == 2) {
                    // Diagonal and straight steps keep the 14:10 ratio of stepCost, scaled by 15.
                    // Start, straight, diagonal gives baseCost, +150, +360.
                    time += 210;
                } else {
                    time += 150;
                }
            }

            lastX = x;
            lastY = y;
            insertPathPoint(slot, x, y, time);
        } while ((current = curveTable[current * 6 + 4]) != -1);
    }

    private static void resetScores() {
        resetScoreCounters();
    }

    private static void resetScoreCounters() {
        accumulator2 = 0;
        activeSlot = 0;
        enemyAliveA = 0;
        combo3 = 0;
        bonus2 = 0;
    }

    private static void awardBonuses() {
        if (!exitRequested) {
            createUnit(1, 7, 0);
            // Each granted bonus unit is staggered 1000 later. With all three the times are 1000,
            // 2000 and 3000, and accumulator2 grows by 4000.
            int delay = 1000;
            if (!blocked && !demoMode) {
                if ((flags2[16] & 1) != 0 && findFreeUnitOfType(18) > 0 && createUnit(2, 8, 1000) > 0) {
                    delay += 1000;
                }

                if ((flags2[16] & 2) != 0 && findFreeUnitOfType(19) > 0 && createUnit(3, 2, delay) > 0) {
                    delay += 1000;
                }

                if ((flags2[16] & 4) != 0 && findFreeUnitOfType(20) > 0 && createUnit(4, 4, delay) > 0) {
                    delay += 1000;
                }
            }

            accumulator2 += delay;
        }
    }

    private static boolean tryPlaceUnit(int slot, int type) {
        int previousUnit;
        // A slot refuses a unit from the family it already holds.
        if ((previousUnit = getSlotField(slot, 9)) > 0 && isSameUnitFamily(type, getUnitField(previousUnit, 0))) {
            return false;
        }

        int mode = 0;
        int unit;
        if (type == 10) {
            // Type 10 is looked up but not stored in slot field 9.
            unit = findUnitOfType(10);
            mode = 4;
        } else if ((unit = assignNearestUnit(type, slot)) > 0) {
            setSlotField(slot, 9, unit);
            // Clears bit 16 of field 21.
            setSlotField(slot, 21, getSlotField(slot, 21) & -17);
            if (isSameUnitFamily(1, type)) {
                mode = 1;
            } else {
                mode = 2;
            }
        }

        if (unit > 0) {
            changeSlotLevel(slot, 0);
            claimSlot(slot);
            // The previous unit is released only after the slot is claimed for the new one.
            if (previousUnit > 0) {
                releaseUnit(previousUnit, slot);
            }

            if (type == 7 && slot != activeSlot) {
                issueBuildOrders();
                // Bit 64 suppresses setting bit 32.
                if ((getSlotField(slot, 21) & 64) == 0) {
                    setSlotField(slot, 21, getSlotField(slot, 21) | 32);
                }
            } else {
                int position = getUnitPosition(unit);
                queueMove(slot, type, getHigh(position), getLow(position), 0);
            }

            setSlotField(slot, 1, mode);
            setSlotField(slot, 14, 0);
            return true;
        }
        return false;
    }
}
