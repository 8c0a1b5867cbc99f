import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static int[] intValues;
    public static int stateCounter;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static int cursor;
    public static int selectedIndex = -1;
    public static int score;
    public static int money;
    public static int wave;
    public static int lives;
    public static int timer;
    public static int ticks;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[] settings;
    public static int phase;
    public static String[] texts = new String[298];
    public static boolean[] flags = new boolean[111];
    public static int mode = 0;
    public static Graphics graphics;
    public static DataOutputStream saveOut;
    public static DataInputStream saveIn;
    public static int menuIndex;
    public static boolean paused;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean redrawNeeded;
    public static boolean gameLoaded;
    public static int menuCount;
    public static int[] menuEntries = new int[5];
    public static int[] statCounts = new int[8];
    public static int menuPosition;
    public static int menuDepth;
    public static int frameTimer;
    public static int titleTextId;
    public static int animTick;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int touchX;
    public static int touchY;
    public static String message;
    public static boolean messageVisible;
    public static int[] mapCells;
    public static int[] tileData;
    public static int[] pathX;
    public static int[] pathY;
    public static int[] spawnTimes;
    public static int[] spawnTypes;
    public static int[] waveData;
    // camera offset in screen pixels: [0] = x, [1] = y
    public static int[] camera;
    // slot table: 31 slots of 35 fields each, field 0 = type (0 = free),
    // fields 25..34 = order queue
    public static int[] slots;
    // per unit type stats, 16 values per type starting at type 5
    public static int[] unitTypeStats;
    // per type animation data, 13 values per type
    public static int[] animTable;
    public static byte[] pixelData;
    public static int[] pixelIndex;
    // per power class, 5 values indexed by level
    public static byte[] levelPowers;
    // zero-separated groups of order masks, one group per unit type
    public static byte[] orderMasks;
    // (start, length) pairs of the groups in orderMasks
    public static int[] orderMaskRanges;
    // per slot up to 20 triples, a negative first value ends the list
    public static short[] routePoints;
    public static int[] colors;
    public static int unlockedOrders;
    public static int mapHeight;
    public static int flashTimer;
    public static int selectedSlot;
    public static int[] orderColors;
    public static short[] pathData;
    public static boolean tablesLoaded;
    public static boolean speedBonusActive;
    public static int speedBonus;

    private static void drawDialogBox(int x, int y, int width, int height, int style) {
        if (style == 1) {
            graphics.setColor(16777215);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(0);
            graphics.drawRect(x, y, width, height);
            return;
        }
        // Styles other than 1 and 2 draw nothing.
        if (style == 2) {
            graphics.setColor(12116724);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(16777215);
            graphics.drawRect(x, y, width, height);
        }
    }

    private static void drawProgressBar(int centerX, int centerY, int width, int height, int backColor, int fillColor,
            int borderColor, int value, int maxValue) {
        int left = centerX - width / 2;
        int top = centerY - height / 2;
        graphics.setColor(backColor);
        graphics.fillRect(left, top, width, height);
        if (maxValue > 0) {
            graphics.setColor(fillColor);
            // The fill is clamped at full width. Example: value 30 of 120 on a 40 px bar fills 10
            // px. maxValue <= 0 skips the fill and avoids dividing by zero.
            graphics.fillRect(left, top, min(value, maxValue) * width / maxValue, height);
        }
        graphics.setColor(borderColor);
        // The border sits one pixel outside the bar on every side.
        graphics.drawRect(left - 1, top - 1, width + 1, height + 1);
    }

    private static void drawBox(int x, int y, int width, int height, int color1, int color2, int color3) {
        drawStyledBox(x, y, width, height, color1, color2, color3);
    }

    private static void drawTitle() {
        graphics.setColor(16739830);
        drawText(3, menuEntries[menuPosition] == 0 ? texts[34] : texts[titleTextId], 64,
                (12 + fontHeight(1) - fontHeight(3)) / 2, 17);
    }

    private static void saveUnits() {
        try {
            // Record per used slot: slot byte, 35 ints, then up to 20 route triples. A negative
            // first value ends the list early. A -1 byte ends the whole block. loadUnits() must
            // read exactly this order.
            for (int slot = 1; slot <= 31; slot++) {
                if (getSlot(slot, 0) != 0) {
                    saveOut.writeByte(slot);
                    for (int field = 0; field < 35; field++) {
                        saveOut.writeInt(getSlot(slot, field));
                    }
                    int pos = (slot - 1) * 3 * 20;
                    for (int point = 0; point < 20; point++) {
                        short first = routePoints[pos];
                        saveOut.writeShort(first);
                        if (first < 0) {
                            break;
                        }
                        saveOut.writeShort(routePoints[pos + 1]);
                        saveOut.writeShort(routePoints[pos + 2]);
                        pos += 3;
                    }
                }
            }
            saveOut.writeByte(-1);
        } catch (Exception e) {
        }
    }

    private static void loadUnits() {
        try {
            // Clearing first leaves slots absent from the save free and their routes marked -1.
            clearUnits();
            byte slot;
            while ((slot = saveIn.readByte()) != -1) {
                for (int field = 0; field < 35; field++) {
                    setSlot(slot, field, saveIn.readInt());
                }
                int pos = (slot - 1) * 3 * 20;
                for (int point = 0; point < 20; point++) {
                    short first = saveIn.readShort();
                    routePoints[pos] = first;
                    if (first < 0) {
                        break;
                    }
                    routePoints[pos + 1] = saveIn.readShort();
                    routePoints[pos + 2] = saveIn.readShort();
                    pos += 3;
                }
            }
        } catch (Exception e) {
        }
    }

    private static void initUnitTables() {
        if (slots == null) {
            // 31 slots * 35 fields. routePoints below is 31 slots * 20 points * 3.
            slots = new int[1085];
        }
        if (routePoints == null) {
            routePoints = new short[1860];
        }
        // clearUnits() needs both arrays allocated above.
        clearUnits();
        if (unitTypeStats == null) {
            unitTypeStats = loadIntTable(0, 9007, 384, (int[]) null);
        }
        if (animTable == null) {
            animTable = loadIntTable(0, 9391, 520, (int[]) null);
        }
        if (pixelData == null) {
            pixelData = loadByteTable(0, 9931, 2030, (byte[]) null);
        }
        if (pixelIndex == null) {
            pixelIndex = loadIntTable(0, 11961, 328, (int[]) null);
        }
        if (levelPowers == null) {
            levelPowers = loadByteTable(0, 9911, 20, (byte[]) null);
        }
        if (orderMasks == null) {
            orderMasks = loadByteTable(0, 8892, 76, (byte[]) null);
        }
        if (colors == null) {
            colors = loadIntTable(0, 18925, 80, (int[]) null);
        }
        if (!tablesLoaded) {
            tablesLoaded = true;
        }
        if (orderMaskRanges == null) {
            orderMaskRanges = new int[12];
        }
        // split the mask table at its zero bytes into (start, length) groups
        int start = 0;
        int group = 0;
        int length = orderMasks.length;
        // Only groups closed by a zero byte are recorded. orderMaskRanges holds 6 groups.
        for (int i = 0; i < length; i++) {
            if (orderMasks[i] == 0) {
                orderMaskRanges[group * 2] = start;
                orderMaskRanges[group * 2 + 1] = i - start;
                group++;
                start = i + 1;
            }
        }
    }

    private static void clearUnits() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
        int length = routePoints.length;
        for (int i = 0; i < length; i++) {
            routePoints[i] = -1;
        }
    }

    private static int unitTypeStat(int type, int stat) {
        // Valid only for types 5 and up; lower types have no stats row.
        return unitTypeStats[(type - 5) * 16 + stat];
    }

    private static int animStat(int type, int stat) {
        // Types start at 1 in this table.
        return animTable[(type - 1) * 13 + stat];
    }

    private static int getSlot(int slot, int field) {
        return slots[(slot - 1) * 35 + field];
    }

    private static void setSlot(int slot, int field, int value) {
        slots[(slot - 1) * 35 + field] = value;
    }

    // takes the first free slot for the given type, returns -1 when all are used
    private static int spawnSlot(int type) {
        // All 35 fields are zeroed here because freeSlot() clears only field 0.
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlot(slot, 0) == 0) {
                for (int field = 0; field < 35; field++) {
                    slots[(slot - 1) * 35 + field] = 0;
                }
                setSlot(slot, 0, type);
                int hitPoints = 100;
                if (type >= 5) {
                    setSlot(slot, 17, 5);
                    setSlot(slot, 19, 5);
                    setSlot(slot, 18, 5);
                    // Fields 15 and 16 start at -1: not attacking, and a color index that makes
                    // unitColor() use the type's own color.
                    setSlot(slot, 16, -1);
                    setSlot(slot, 15, -1);
                    hitPoints = unitTypeStat(type, 3);
                    int interval = unitTypeStat(type, 1);
                    if (speedBonusActive) {
                        // The speed bonus shortens the interval, never below 10. The interval is
                        // stored times 1000.
                        interval = max(10, interval - speedBonus);
                    }
                    setSlot(slot, 12, 1000 * interval);
                } else if (type == 1) {
                    // The base's hit points grow with settings[13]: 100, 120, 140, 160 for 0..3.
                    // Other values keep 100.
                    if (settings[13] == 1) {
                        hitPoints = 120;
                    } else if (settings[13] == 2) {
                        hitPoints = 140;
                    } else if (settings[13] == 3) {
                        hitPoints = 160;
                    }
                }
                setHitPoints(slot, hitPoints);
                return slot;
            }
        }
        return -1;
    }

    private static void setHitPoints(int slot, int hitPoints) {
        setSlot(slot, 8, hitPoints);
    }

    private static void freeSlot(int slot) {
        setSlot(slot, 0, 0);
    }

    private static int countSlots() {
        int count = 0;
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlot(slot, 0) != 0) {
                count++;
            }
        }
        return count;
    }

    // positions are 14-bit fixed point; a cell's center is its index plus one half
    private static void placeAtCell(int slot, int cellX, int cellY) {
        // Example: cell 3 gives (3 << 14) + 8192 = 57344, which is 3.5 in map units.
        setSlot(slot, 4, (cellX << 14) + 8192);
        setSlot(slot, 5, (cellY << 14) + 8192);
        // Position is set equal to the target, so facing() reports -1 until a new target is set.
        setSlot(slot, 2, getSlot(slot, 4));
        setSlot(slot, 3, getSlot(slot, 5));
        // Field 10 is the row drawRow() matches on.
        setSlot(slot, 10, cellY);
    }

    private static void setTarget(int slot, int x, int y) {
        setSlot(slot, 4, x);
        setSlot(slot, 5, y);
    }

    // 0 = down, 1 = up, 2 = left, 3 = right, -1 = not moving
    private static int facing(int slot) {
        int dx;
        int dy;
        // While attacking (field 15 >= 0), the direction runs from the point in fields 6 and 7 to
        // the unit; otherwise it runs from the position to the target.
        if (getSlot(slot, 15) >= 0) {
            dx = getSlot(slot, 2) - getSlot(slot, 6);
            dy = getSlot(slot, 3) - getSlot(slot, 7);
        } else {
            dx = getSlot(slot, 4) - getSlot(slot, 2);
            dy = getSlot(slot, 5) - getSlot(slot, 3);
        }
        int absX = abs(dx);
        int absY = abs(dy);
        // Horizontal wins unless |dy| exceeds 1.5 * |dx| (integer division). Example: dx 4, dy 5
        // gives 6 > 5, so it faces sideways.
        if (absX * 3 / 2 > absY) {
            if (dx > 0) {
                return 3;
            }
            return 2;
        }
        if (absY != 0) {
            if (dy > 0) {
                return 0;
            }
            return 1;
        }
        return -1;
    }

    private static boolean isMoving(int slot) {
        boolean moving = false;
        // An attacking unit counts as moving even when its position equals its target.
        if (facing(slot) != -1 || getSlot(slot, 15) >= 0) {
            moving = true;
        }
        return moving;
    }

    private static boolean anyMoving() {
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlot(slot, 0) != 0 && isMoving(slot)) {
                return true;
            }
        }
        return false;
    }

    private static int getLevel(int slot) {
        // Level is the ceiling of field 13 over 16384. Example: 16384 gives 1, 16385 gives 2, and
        // 0 gives (-1 >> 14) + 1 = 0.
        return (getSlot(slot, 13) - 1 >> 14) + 1;
    }

    private static void changeLevel(int slot, int delta) {
        int value = getSlot(slot, 13);
        if (delta != 0) {
            // A nonzero delta starts from the whole level, dropping partial progress, and keeps
            // the result in 0..5.
            setSlot(slot, 13, clamp((value >> 14) + delta, 0, 5) << 14);
        } else {
            // A zero delta rounds partial progress up to the next whole level, capped at 5.
            // Example: 20000 becomes (20000 + 16383) >> 14 = 2, stored as 32768.
            setSlot(slot, 13, min(value + 16384 - 1 >> 14, 5) << 14);
        }
        setSlot(slot, 11, 0);
        onLevelChanged(slot);
    }

    private static int attackPower(int slot) {
        int powerClass = unitTypeStat(getSlot(slot, 0), 2);
        // Level 0 uses the same power entry as level 1. Field 20 scales the power as a percentage:
        // power 40 with field 20 at 150 gives 60.
        return levelPowers[(powerClass - 1) * 5 + max(0, getLevel(slot) - 1)] * getSlot(slot, 20) / 100;
    }

    private static void addBonus(int slot, int amount) {
        setSlot(slot, 20, getSlot(slot, 20) + amount);
    }

    // appends an order unless it is already queued or the queue is full
    private static void queueOrder(int slot, int order) {
        // 0 marks an empty entry, so 0 cannot be queued and the queue ends at the first 0. The
        // duplicate check compares the whole value, including the object id in the upper 16 bits.
        int base = (slot - 1) * 35 + 25;
        for (int i = 0; i < 10; i++) {
            if (slots[base + i] == order) {
                return;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (slots[base + i] == 0) {
                slots[base + i] = order;
                return;
            }
        }
    }

    private static int orderCount(int slot) {
        int base = (slot - 1) * 35 + 25;
        for (int i = 0; i < 10; i++) {
            if (slots[base + i] == 0) {
                return i;
            }
        }
        return 10;
    }

    private static int popOrder(int slot) {
        // Returns 0 when the queue is empty and shifts the rest one place forward.
        int first = getSlot(slot, 25);
        int pos = (slot - 1) * 35 + 25;
        for (int i = 1; i < 10; i++) {
            slots[pos] = slots[pos + 1];
            pos++;
        }
        slots[pos] = 0;
        return first;
    }

    private static void removeOrder(int slot, int order) {
        int read;
        // Drops matching entries, moves the remaining ones forward in order and zero-fills the
        // freed tail.
        int write = read = (slot - 1) * 35 + 25;
        for (int i = 1; i < 10; i++) {
            if (slots[read] == order) {
                read++;
            } else {
                if (write != read) {
                    slots[write] = slots[read];
                }
                write++;
                read++;
            }
        }
        for (; write < read; write++) {
            slots[write] = 0;
        }
    }

    private static void clearOrders(int slot) {
        int pos = (slot - 1) * 35 + 25;
        for (int i = 0; i < 10; i++) {
            slots[pos] = 0;
            pos++;
        }
    }

    // keeps the first orders and drops the rest, releasing the objects they point to
    private static void truncateOrders(int slot, int keep) {
        int pos = (slot - 1) * 35 + 25;
        for (int i = 0; i < 10; i++) {
            // keep is decremented before the test, so keep 0 clears the whole queue. An object
            // whose owner field is set has that owner's field 1 set to 2.
            if (--keep < 0) {
                int objectId = slots[pos] >> 16;
                if (objectId > 0) {
                    int owner = objectField(objectId, 1);
                    if (owner > 0) {
                        setSlot(owner, 1, 2);
                    }
                }
                slots[pos] = 0;
            }
            pos++;
        }
    }

    private static int currentOrder(int slot) {
        return getSlot(slot, 25);
    }

    private static void assignOrders(int slot, int allowed) {
        // Each unit type has a (start, length) pair, starting at type 5.
        int range = (getSlot(slot, 0) - 5) * 2;
        int entry = orderMaskRanges[range] + random(orderMaskRanges[range + 1]);
        // Bit k of the mask byte becomes order k + 2, and 1024 always adds order 10. A group's
        // entry is picked at random, so units of one type can get different order sets.
        int mask = ((orderMasks[entry] & 0xff) << 2) + 1024;
        // If the picked set has order 3 without order 2 and order 3 is not allowed, it is swapped
        // for order 2 so the unit does not lose that order.
        if ((mask & 4) == 0 && (mask & 8) != 0 && (allowed & 8) == 0) {
            mask = mask & ~8 | 4;
        }
        int orders = mask & allowed;
        clearOrders(slot);
        // Orders are queued in ascending number, and only those whose category is unlocked.
        for (int order = 2; order <= 10; order++) {
            if ((orders & 1 << order) != 0 && (unlockedOrders & 1 << orderCategory(order)) != 0) {
                queueOrder(slot, order);
            }
        }
    }

    private static int countIdleUnits() {
        int count = 0;
        for (int slot = 1; slot <= 31; slot++) {
            int type = getSlot(slot, 0);
            if (type != 0 && type >= 5 && orderCount(slot) == 0) {
                count++;
            }
        }
        return count;
    }

    private static int countWaitingUnits() {
        int count = 0;
        for (int slot = 1; slot <= 31; slot++) {
            int type = getSlot(slot, 0);
            if (type != 0 && type >= 5 && currentOrder(slot) == 11) {
                count++;
            }
        }
        return count;
    }

    private static int targetOrderIndex(int slot) {
        if (getSlot(slot, 1) == 3) {
            return findSelectedOrder(getSlot(slot, 9));
        }
        return -1;
    }

    // position of the order referring to the given object in the selected slot's queue
    private static int findSelectedOrder(int objectId) {
        if (objectId > 0) {
            // Searches the queue of selectedSlot, whatever slot the caller asked about. The search
            // stops at the first empty entry.
            int base = (selectedSlot - 1) * 35 + 25;
            int entry;
            for (int i = 0; i < 10 && (entry = slots[base + i]) != 0; i++) {
                if (entry >> 16 == objectId) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    private static void drawRow(int row) {
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlot(slot, 0) != 0 && getSlot(slot, 10) == row) {
                drawUnit(slot);
            }
        }
    }

    private static int unitColor(int slot, int colorIndex) {
        if (colorIndex == -1) {
            return animStat(getSlot(slot, 0), 12);
        }
        return colors[colorIndex];
    }

    private static void drawUnit(int slot) {
        boolean showLevel = false;
        if (gameState() == 5 || gameState() == 6) {
            showLevel = true;
        }
        int posX = getSlot(slot, 2);
        int posY = getSlot(slot, 3);
        // isometric projection of the fixed point map position
        int screenX = ((mapHeight << 14) - posY) * 2 + posX * 9 >> 14;
        int screenY = (posY - 16384) * 10 >> 14;
        int animTime = 0;
        int type = getSlot(slot, 0);
        int direction = facing(slot);
        int flip = 0;
        boolean isBase = type == 1;
        boolean isBuilding = type < 5 && !isBase;
        boolean walking = direction != -1;
        boolean attacking = getSlot(slot, 15) >= 0;
        // An idle base or building turns to face up while its current order points to an object of
        // one of the listed kinds.
        if ((isBase || isBuilding) && !walking) {
            direction = 0;
            int order = currentOrder(slot);
            if (order > 0) {
                int kind = objectField(order >> 16, 0);
                if (kind == 4 || kind == 14 || kind == 5 || kind == 15 || kind == 6 || kind == 16 || kind == 7) {
                    direction = 1;
                }
            }
        }
        // The animation frame advances every 100 timer units and wraps at the direction's frame
        // count.
        if (attacking) {
            animTime = getSlot(slot, 15) / 100;
        } else if (walking) {
            animTime = getSlot(slot, 14) / 100;
        }
        int frame;
        if (direction == 1) {
            frame = animStat(type, 4) + animTime % animStat(type, 5);
        } else if (direction == 0) {
            frame = animStat(type, 2) + animTime % animStat(type, 3);
        } else if (direction != 2 && direction != 3) {
            if (!isBase && !isBuilding && attackTarget(slot) < 0) {
                frame = animStat(type, 1);
            } else {
                frame = animStat(type, 0);
            }
            direction = 0;
        } else {
            frame = animStat(type, 6) + animTime % animStat(type, 7);
            // facing right reuses the left frames mirrored
            if (direction == 3) {
                direction = 2;
                flip = 4;
            }
        }
        boolean active = walking | attacking;
        int x = screenX - camera[0];
        int y = screenY - camera[1];
        y += 5;
        // The sprite under the unit is drawn only for bases, buildings and units that are moving
        // or attacking.
        if (isBase || isBuilding || active) {
            drawSprite(209, x, y + animStat(type, 10), 33, 0);
        }
        int height = frameHeight(frame);
        int level = getLevel(slot);
        int baseY = y;
        int top = y - height;
        // When facing up, the frame is drawn before the body and gear so they cover it. In the
        // other directions it is drawn after them.
        if (direction == 1) {
            drawFrame(frame, x, top, flip);
        }
        if (isBase) {
            if (direction == 0) {
                drawSprite(208, x, top, 17, 0);
            } else if (direction == 1) {
                drawSprite(208, x, top, 17, 0);
            } else {
                drawSprite(208, x, top, 17, flip);
            }
        } else if (!isBuilding) {
            int bodyStyle = animStat(type, 11);
            int gearStyle = min(11, unitTypeStat(type, 4 + getSlot(slot, 17)));
            int bodySprite = 252 + bodyStyle * 3 + direction;
            int gearSprite = 258 + gearStyle * 3 + direction;
            if (bodySprite > 0) {
                drawSprite(bodySprite, x, top, 17, flip);
            }
            // This color tints the pixel run drawn next. pixelIndex[entry] and pixelIndex[entry +
            // 1] bound that run in pixelData.
            graphics.setColor(unitColor(slot, getSlot(slot, 16)));
            int pixelEntry = gearStyle * 3 + direction;
            drawPixels(pixelData, pixelIndex[pixelEntry], pixelIndex[pixelEntry + 1], x - 14, top, 29, flip != 0);
            if (gearSprite > 0) {
                drawSprite(gearSprite, x, top, 17, flip);
            }
        }
        if (direction != 1) {
            drawFrame(frame, x, top, flip);
        }
        if (!isBase && !isBuilding) {
            if (!active && isHighlighted(slot)) {
                drawSprite(364, x, baseY - 16, 3, 0);
            }
            boolean healthHidden = isHealthHidden(slot);
            int targetId = getSlot(slot, 9);
            int targetKind = 0;
            if (targetId > 0) {
                targetKind = objectField(targetId, 0);
            }
            // Idle units not on a kind 7 target use a fixed height above the base point; others go
            // just above the frame.
            int barY = !active && targetKind != 7 ? baseY - 43 : top - 3;
            if (!healthHidden && showLevel && (getSlot(slot, 21) & 4) == 0 && (getSlot(slot, 21) & 2) == 0) {
                int pipStyle = 0;
                if (flashTimer > 0 || isHighlighted(slot) || !active && targetKind >= 11 && targetKind <= 16) {
                    pipStyle = 1;
                }
                int litSprite = pipStyle + 352;
                // Five pips, drawn right to left, with those below the level lit.
                for (int i = 4; i >= 0; i--) {
                    drawSprite(i < level ? litSprite : 354, x + (3 * i - 5), barY, 3, 0);
                }
            }
            int iconY = barY - 10;
            int icon = -1;
            int order = currentOrder(slot);
            int iconColor = -1;
            if ((getSlot(slot, 21) & 4) != 0) {
                drawSpriteEffect(300, x, iconY + 6, 1, -1);
            } else if (order > 0) {
                if (order == 10) {
                    if (!active) {
                        icon = 299;
                    }
                } else {
                    int stance = getSlot(slot, 1);
                    if (stance == 1) {
                        int category = orderCategory(order);
                        if (category >= 2 && category <= 6 && !active) {
                            icon = 297;
                            iconColor = orderColors[category - 1];
                        }
                    } else if (stance == 2) {
                        if (order >= 2 && order <= 10 && !active) {
                            icon = 302;
                        }
                    } else if (stance == 3) {
                        int orderIndex = targetOrderIndex(slot);
                        if (orderIndex >= 0) {
                            icon = 303 + orderIndex;
                            if (active) {
                                // while moving the icon is drawn over the target object
                                int target = getSlot(slot, 9);
                                if (target > 0) {
                                    int targetX = objectField(target, 3);
                                    int targetY = objectField(target, 2);
                                    // Uses whole cell coordinates rather than fixed point, so the
                                    // same projection is written without the shifts; the +5 and -5
                                    // offset the icon from the cell's origin.
                                    int isoX = (mapHeight - 1 - targetY) * 2 + targetX * 9 + 5;
                                    int isoY = targetY * 10 - 5;
                                    x = isoX - camera[0];
                                    iconY = isoY - (camera[1] + 35);
                                } else {
                                    icon = -1;
                                }
                            }
                        }
                    }
                }
            }
            if (icon >= 0) {
                int badgeFlags = 0;
                if ((getSlot(slot, 21) & 0x10) != 0) {
                    // Bit 0x10 marks the badge and carries the slot number from bit 5 up.
                    badgeFlags = 0x10 | slot << 5;
                }
                drawBadge(icon, x, iconY, badgeFlags, iconColor);
            }
        }
    }

    private static void updateUnits() {
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlot(slot, 0) != 0) {
                int event = pendingEvent(slot);
                if (event > 0) {
                    handleEvent(slot, event);
                }
                updateUnit(slot);
                // Snaps both position and target to the center of the cell holding the target and
                // refreshes the draw row, after the event and the update have run.
                placeAtCell(slot, getSlot(slot, 4) >> 14, getSlot(slot, 5) >> 14);
                updateUnitEffects(slot);
            }
        }
    }
}
