import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared by the canvas and the game thread; the drawing code clips to a
 * 128×128 area.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    public static int[] intTable;
    public static int gameState;
    public static int nextState;
    public static final byte[] PLTE = "PLTE".getBytes();
    public static final byte[] tRNS = "tRNS".getBytes();
    public static byte[] imageBuffer = new byte[33060];
    public static int dataOffset;
    public static byte[] scratchBuffer = new byte[33060];
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static int keyState;
    public static int lastKeyPressed = -1;
    public static int lastKeyReleased = -1;
    public static int frameTime;
    public static int lastFrameTime;
    public static int frameDelta;
    public static int startTime;
    public static int pauseTime;
    public static int scrollX;
    public static int tickCount;
    public static int sleepTime;
    public static boolean backspaced;
    public static boolean dirty2;
    public static int[] frameTimes = new int[4];
    public static byte[] flags2;
    public static byte[] glyphWidths;
    public static short[] actionFlags;
    public static int[] paletteData;
    public static boolean resourcesLoaded;
    public static boolean assetsReady;
    public static boolean repaintNeeded;
    public static String[] strings = new String[298];
    public static int[] settings = new int[20];
    public static boolean[] unlocked = new boolean[111];
    public static boolean frameReady;
    public static Graphics graphics;
    public static boolean initialized = false;
    public static boolean paused3;
    public static ByteArrayOutputStream recordBuffer;
    public static boolean soundOn;
    public static boolean gameRunning;
    public static boolean hidden;
    public static boolean firstFrame;
    public static boolean autoAdvance;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int cursorX;
    public static int cursorY;
    public static int cursorStep;
    public static int menuIndex;
    public static int menuCount;
    public static int menuTop;
    public static int bonus;
    public static short[] levelHeights = new short[150];
    public static int ammo;
    public static int dragY;
    public static int health;
    public static int dialogPosX;
    public static int combo;
    public static int dialogSizeX;
    public static int animPhase;
    public static int dialogFlagA;
    public static int dialogFlagB;
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int panelHeight;
    public static int barX;
    public static int barY;
    public static int areaIndex;
    public static int anchor;
    public static int currentLine;
    public static String playerName;
    public static int coinsEarned;
    public static boolean hasSave;
    public static int boardOffsetX;
    public static int boardOffsetY;
    public static int boardColumns;
    public static int boardRows;
    public static byte[] byteTableA;
    public static byte[] byteTableB;
    public static boolean done;
    public static Random random;
    public static int loadedLow;
    public static int loadedHigh;
    public static int[] intTableA;
    public static boolean[] cornerCached;
    public static int[] slotCosts;
    public static int[] enemyXs;
    public static boolean[] tileDataCached;
    public static int turnTimer;
    public static int[] bodyOffsets;
    public static int[] cardSizes;
    public static int[] cardPositions;
    public static int[] armOffsets;
    public static int[] cells;
    public static int[] currentCorners;

    private static void drawBox(int side, String line, int x, int y, int width, int height, int padX, int padY, int split, boolean side2) {
        wrapText(side, line, width - (padX << 1), height - (padY << 1), side2);
        boxX = x + padX;
        boxY = y + padY;
        boxW = width - (padX << 1);
        panelHeight = height - (padY << 1);
        barX = boxX;
        barY = boxY;
        // ammo is read after wrapText runs and is treated as the text height; text shorter than
        // the inner height is centred.
        int textwidth = ammo;
        if (textwidth < panelHeight) {
            barY = barY + (panelHeight >> 1) - (textwidth >> 1);
        }
        if (split != 0) {
            // Bits 4 and 8 apply only when dragY is 1; bits 1 and 2 always apply.
            if (dragY == 1) {
                int linesW = height - (padY << 1) - textwidth; // Extra vertical space left
                if ((split & 0x4) != 0 && (split & 0x8) != 0) {
                    // Centre vertically
                    boxY += linesW >> 1;
                    panelHeight -= linesW;
                } else if ((split & 0x4) != 0) {
                    // Bottom aligned
                    barY = boxY + panelHeight - textwidth;
                    boxY = barY;
                    panelHeight = textwidth;
                } else if ((split & 0x8) != 0) {
                    // Top aligned
                    barY = boxY;
                    panelHeight = textwidth;
                }
            }
            int co;
            if (((split & 1) != 0) && ((split & 2) != 0)) {
                // Horizontally centred
                co = width - (padX << 1) - areaIndex;
                boxX += co >> 1;
                boxW -= co;
            } else if ((split & 1) != 0) {
                // Right aligned
                co = width - (padX << 1) - areaIndex;
                boxX += co >> 1;
                boxW -= co >> 1;
            } else if ((split & 2) != 0) {
                // Left aligned
                co = width - (padX << 1) - areaIndex;
                boxW -= co >> 1;
            }
        }
        // The box grows back by the padding, so boxX through panelHeight describe the outer frame,
        // while barX and barY keep the text origin.
        boxX -= padX;
        boxY -= padY;
        boxW += padX << 1;
        panelHeight += padY << 1;

        anchor = side;
        currentLine = 0;
        // With side2 set, the layout is also kept in the dialog fields.
        if (side2) {
            dialogPosX = boxX;
            combo = boxY;
            dialogSizeX = boxW;
            animPhase = panelHeight;
            dialogFlagA = barX;
            dialogFlagB = barY;
        }
    }

    private static boolean stepCurrentLevel(int i) {
        // A back step (4) while bonus is off a 1024 boundary and isDragOutside is false returns to
        // the current line instead of moving one line up.
        if (i != 4 || (bonus & 1023) == 0 || isDragOutside()) {
            // Forward (2) past health clamps to health, and back past 0 clamps to 0; both return
            // false without a drag. Any other i re-centres on the current line.
            if (i != 2 || ++currentLine <= health) {
                if (i != 4 || --currentLine >= 0) {
                    // levelHeights are whole units; << 10 brings them to the scale of bonus.
                    startDrag(250, (levelHeights[currentLine] << 10) - bonus);
                    return true;
                }
                currentLine = 0;
                return false;
            }
            currentLine = health;
            return false;
        }
        startDrag(250, -(bonus - (levelHeights[currentLine] << 10)));
        return true;
    }

    private static void shiftPanel(int x, int y) {
        int newx = x - barX;
        int newy = y - barY;
        barX = x;
        barY = y;
        // The box moves by the same delta as the bar, so their offset is kept.
        boxX += newx;
        boxY += newy;
    }

    private static String promptInput(String input0, String input1, int mode, int numOfChar) {
        coinsEarned = mode;
        // byteTableA holds 11 offsets into byteTableB: the characters for digit d run from
        // byteTableA[d] up to byteTableA[d + 1].
        byteTableB = loadResourceBytes(0, 0, 0x33, (byte[]) null);
        byteTableA = loadResourceBytes(0, 0x33, 0xB, (byte[]) null);
        boardOffsetX = numOfChar;
        if (input1 == null) {
            playerName = "";
        } else {
            playerName = input1;
        }
        boardRows = 0;
        hasSave = true;
        done = false;
        // -1 means no key is pending, so the first digit always starts a new character.
        boardOffsetY = -1;
        boardColumns = scrollX;
        // gameRunning is cleared while the prompt runs and restored on every exit.
        boolean wasGameRunning = gameRunning;
        gameRunning = false;

        resetKeys();

        firstFrame = true;
        autoAdvance = true;
        // Blocks the caller until done is set or gameThread is cleared; the text typed so far is
        // returned either way.
        while (!done && gameThread != null) {
            // Polls every 100 ms while hidden instead of updating.
            while (hidden) {
                try { Thread.sleep(100); } catch (Exception e) { }
                if (gameThread == null) {
                    break;
                }
            }

            updateTimer();
            processKeys();

            if (gameThread == null) {
                break;
            }

            instance.requestRepaint();

            // Yields until paused3 is set and no frame finished during the last yield.
            do {
                frameReady = false;
                try { Thread.yield(); } catch (Exception e) { }
            } while (!paused3 || frameReady);

            firstFrame = false;
        }

        byteTableB = null;
        byteTableA = null;
        hasSave = false;
        gameRunning = wasGameRunning;
        return playerName;
    }

    private static void handleKey2(int i) {
        if (keyMatches(i, 46)) {
            // Ends the pending cycle, so the next press of the same digit adds a character.
            boardOffsetY = -1;
            return;
        }
        int digit;
        if ((digit = keyToDigit(i)) != -1) {
            // Quickly means within 1000 of scrollX since the last digit; the group wraps back to
            // its first character.
            if (boardOffsetY == digit && scrollX - boardColumns < 1000) {
                // Same key pressed again quickly: cycle through its characters
                boardRows++;
                if (boardRows == byteTableA[digit + 1] - byteTableA[digit]) {
                    boardRows = 0;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                playerName += ((char) byteTableB[byteTableA[digit] + boardRows]);
            } else if (boardOffsetY != digit || scrollX - boardColumns >= 1000) {
                boardRows = 0;
                // At the length limit the new character overwrites the last one, so the text never
                // exceeds boardOffsetX characters.
                if (playerName.length() == boardOffsetX) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                playerName += ((char) byteTableB[byteTableA[digit] + boardRows]);
            }
            boardColumns = scrollX;
            boardOffsetY = digit;
            return;
        }
        if (keyMatches(i, 196622)) {
            done = true;
            return;
        }
        if (keyMatches(i, 43)) {
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                boardRows = 0;
                backspaced = true;
            }
            // Any delete, even on empty text, ends the pending cycle.
            boardColumns = scrollX;
            boardOffsetY = -1;
        }
    }

    private static int findGlyphIndex(int fontId, char ch) {
        // Glyphs for fontId run from actionFlags[0x21 + fontId - 3] to the next font's start, so
        // fontId must be at least 3.
        for (int chpos = 0; chpos < (actionFlags[0x21 + (fontId + 1 - 3)] - actionFlags[0x21 + (fontId - 3)]); chpos++) {
            if (actionFlags[0x23 + (actionFlags[0x21 + (fontId - 3)] + chpos)] == ch) {
                return chpos;
            }
        }
        // No match: fall back to glyph 0
        return 0;
    }

    private static int measureText(int fontId, String str) {
        int width = 0;
        for (int idx = 0; idx < str.length(); idx++) {
            int ci = findGlyphIndex(fontId, str.charAt(idx));
            // Uses the same advance as drawText, so measured and drawn widths match.
            width += glyphWidths[actionFlags[0x1B + (fontId - 3)] + ci];
        }
        return width;
    }

    private static void drawText(int fontId, String str, int x, int y) {
        for (int idx = 0; idx < str.length(); idx++) {
            int ci = findGlyphIndex(fontId, str.charAt(idx));
            short rgbIndex = actionFlags[0x3C6 + (actionFlags[0x3C4 + (fontId - 3)] + ci)];
            // Stored sprite ids are one-based; 0 means the glyph has no image but still advances
            // x.
            if (rgbIndex > 0) {
                int ox = glyphWidths[0x101 + (actionFlags[0x1D + (fontId - 3)] + ci)];
                int oy = glyphWidths[0x202 + (actionFlags[0x1F + (fontId - 3)] + ci)];
                drawFrameSprite(rgbIndex - 1, x + ox, y + oy, 0x14, 0);
            }
            x += glyphWidths[actionFlags[0x1B + (fontId - 3)] + ci];
        }
    }

    private static int abs(int i) {
        return i < 0 ? -i : i;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        int abs = abs(random.nextInt());
        return abs;
    }

    // Fills a 512-step cosine table by recurrence; with offset set it is shifted by a quarter turn
    private static short[] buildSineTable(int precision, boolean offset) {
        short[] table = new short[512];
        long s0 = 1 << 30;
        long s1 = 1073660973;
        // d is exactly twice s1, so each step applies s(n+1) = d·s(n) − s(n−1) in Q30, starting
        // from samples 0 and 1.
        long d = 2147321946;
        int i; // Index
        // Results are scaled to 1 << precision; precision 14 gives 16384 at the peak, and anything
        // above 14 overflows the short.
        int shift = 30 - precision;
        int j = offset ? 128 : 0; // Table offset
        table[j + 0] = (short)(int)(s0 >> shift);
        table[j + 1] = (short)(int)(s1 >> shift);
        for (i = 2; i < 128; i++) {
            long s = ((s1 * d) >> 30) - s0;
            s0 = s1;
            s1 = s;
            // The & 511 wraps the table when offset starts the first quarter at 128.
            table[(j + i) & 511] = (short)(int)(s >> shift);
        }
        // Mirrors the first quarter into the second with the sign flipped; slot j + 128 is never
        // written and keeps the array's default zero.
        for (i = 127; i >= 0; i--) {
            table[(j + 256 - i) & 511] = (short)(-((int)table[(j + i) & 511]));
        }
        // Counting down, this reads only slots j+1..j+255, which the earlier loops filled, so the
        // second half is the negated first half.
        for (i = 255; i > 0; i--) {
            table[(j + 256 + i) & 511] = (short)(-((int)table[(j + i) & 511]));
        }
        return table;
    }

    private static void drawGradientRect(int bx, int by, int bw, int bh, int blc, int bbc, int smooth) {
        // Skips rectangles that are fully outside the 128×128 area or have a negative size.
        if (bx >= 128 || bx + bw < 0 || by >= 128 || by + bh < 0 || bw < 0 || bh < 0) {
            return;
        }
        // Stripe pitch in Q8 pixels; bh 40 with smooth 8 gives 1280, which is 5 rows per colour.
        // smooth must be positive or the divisions throw.
        int step = (bh << 8) / smooth;
        // One row taller than the whole-pixel pitch, so truncated stripes overlap instead of
        // leaving gaps.
        int stripe = (step >> 8) + 1;
        int rs = blc >> 16 & 0xFF, gs = blc >> 8 & 0xFF, bs = blc & 0xFF;
        int rd = (bbc >> 16 & 0xFF) - rs, gd = (bbc >> 8 & 0xFF) - gs, bd = (bbc & 0xFF) - bs;
        // Per-stripe channel deltas stay in Q8 so small colour ranges still change.
        rd = (rd << 8) / smooth;
        gd = (gd << 8) / smooth;
        bd = (bd << 8) / smooth;
        int r = rs << 8, gr = gs << 8, b = bs << 8;
        for (int i = by << 8; i < (by + bh) << 8; i += step) {
            if (!(i >> 8 < 128)) {
                return;
            }
            // Each channel is Q8; the masks move its whole part into its 0xRRGGBB slot.
            int c = (r << 8 & 0xFF0000) | (gr & 0xFF00) | (b >> 8 & 0xFF);
            graphics.setColor(c);
            graphics.fillRect(bx, i >> 8, bw, stripe);
            r += rd;
            gr += gd;
            b += bd;
        }
    }

    private static String joinGroups(String str, String comma) {
        StringBuffer sb = new StringBuffer();
        int strlen = str.length();
        // The leading group takes the remainder: "1234567" gives "1" + ",234" + ",567". A length
        // divisible by three starts at 0 and gets no leading separator; "" returns "".
        int idx = strlen % 3;
        sb.append(str.substring(0, idx));
        while (idx < strlen) {
            if (idx > 0) {
                sb.append(comma);
            }
            sb.append(str.substring(idx, idx + 3));
            idx += 3;
        }
        String join = sb.toString();
        return join;
    }

    private static int mulHalf(int value, int factor) {
        // Q14 multiply: each operand drops 7 bits first, so 0x4000 (1.0) times x gives about x,
        // with the low 7 bits of both lost.
        return (value >> 7) * (factor >> 7);
    }

    private static int divFixed(int value, int divisor) {
        // Q14 quotient of value/divisor; value must stay below 2^24 so the << 7 does not overflow,
        // and a zero divisor throws.
        return (value << 7) / divisor << 7;
    }

    // Pairs packed into one int: high 16 bits and low 16 bits
    private static int makeFixed(int high, int low) {
        return (0xFFFF0000 & (high << 16)) | (low & 0xFFFF);
    }

    private static int getHigh(int packed) {
        return packed >> 16;
    }

    private static int getLow(int packed) {
        // Shifting up and back sign-extends the low half, so 0xFFFF reads as -1.
        return (packed << 16) >> 16;
    }

    private static int addFixed(int first, int second) {
        // Each half adds on its own; a carry out of the low half is dropped instead of reaching
        // the high half.
        return (0xFFFF0000 & first) + (0xFFFF0000 & second) & 0xFFFF0000 | (first & 0xFFFF) + (second & 0xFFFF) & 0xFFFF;
    }

    private static int mulFixed(int packed, int factor) {
        return (0xFFFF0000 & packed) * factor & 0xFFFF0000 | (0xFFFF & packed) * factor & 0xFFFF;
    }

    private static int negFixed(int packed) {
        // Negates only the high half and keeps the low half as it is.
        return (0xFFFF0000 & (-(packed >> 16) << 16)) | (0xFFFF & packed);
    }

    private static int swapHalves(int packed) {
        return (packed << 16) | ((packed >> 16) & 0xFFFF);
    }

    private static int negateSwapped(int packed) {
        return negFixed(swapHalves(packed));
    }

    /**
     * True only when packed is non-negative, its bit 15 is clear, and each half is strictly below
     * the matching half of limit.
     */
    private static boolean isFixedLess(int packed, int limit) {
        boolean less = false;
        if (packed >= 0) {
            if ((0xFFFF0000 & (packed << 16)) >= 0) {
                if ((0xFFFF0000 & packed) < (0xFFFF0000 & limit)) {
                    if ((0xFFFF & packed) < (0xFFFF & limit)) {
                        less = true;
                    }
                }
            }
        }
        return less;
    }

    private static int mulFixedParts(int packed, int other) {
        // Computes low(packed) × high(other) + high(packed).
        return (getLow(packed) * getHigh(other)) + getHigh(packed);
    }

    private static int max(int first, int second) {
        return first > second ? first : second;
    }

    private static int min(int first, int second) {
        return first < second ? first : second;
    }

    private static int clamp(int value, int low, int high) {
        return value <= low ? low : value >= high ? high : value;
    }

    private static int signum(int value) {
        return value < 0 ? -1 : value > 0 ? 1 : 0;
    }

    private static int mod(int value, int divisor) {
        int rest = value % divisor;
        // The result is in [0, divisor) for a positive divisor: mod(-1, 5) is 4, where % gives -1.
        return rest < 0 ? rest + divisor : rest;
    }

    private static int verticalKey(int n) {
    if (keyMatches(n, 131076)) {
        return -1;
    } else {
        return keyMatches(n, 131078) ? 1 : 0;
    }
}

    private static int horizontalKey(int n) {
    if (keyMatches(n, 131072)) {
        return -1;
    } else {
        return keyMatches(n, 131074) ? 1 : 0;
    }
}

    private static int approach(int from, int to, int factor, int cap) {
        int diff = to - from;
        // The step is diff scaled by factor in Q14, plus cap toward the target, so motion never
        // stalls on a small diff. Overshooting snaps to "to".
        int step = (diff >> 7) * (factor >> 7);
        if (diff < 0) {
            if ((step -= cap) < diff) return to;
        } else {
            if ((step += cap) > diff) return to;
        }
        return from + step;
    }

    private static void moveToward(int[] pos, int ix, int iy, int speed, int mass) {
        // The target is converted to Q14 to match pos.
        int fx = ix << 14;
        int fy = iy << 14;
        int dx = fx - pos[0];
        int dy = fy - pos[1];
        int adx = abs(dx);
        int ady = abs(dy);
        if (adx > 0 || ady > 0) {
            int dist = adx > ady ? adx : ady;
            // This is the Q14 fraction of the remaining distance to cover; mass / dist adds a
            // minimum of about mass units per call. At 0x4000 (1.0) or above, the point snaps.
            int clamp = speed + divFixed(mass, dist);
            if (clamp >= 0x4000) {
                pos[0] = fx;
                pos[1] = fy;
                return;
            }
            pos[0] += mulHalf(clamp, dx);
            pos[1] += mulHalf(clamp, dy);
        } else {
            pos[0] = fx;
            pos[1] = fy;
        }
    }

    private static void moveBetween(int[] p, int dst, int src, int spd, int s) {
        // p holds x,y pairs; the pair at dst moves toward the pair at src, which stays unchanged.
        int dx = p[src] - p[dst];
        int dy = p[src + 1] - p[dst + 1];
        int adx = abs(dx);
        int ady = abs(dy);
        if (adx > 0 || ady > 0) {
            int dist = adx > ady ? adx : ady;
            int clamp = spd + divFixed(s, dist);
            if (clamp >= 0x4000) {
                p[dst] = p[src];
                p[dst + 1] = p[src + 1];
                return;
            }
            p[dst]     += mulHalf(clamp, dx);
            p[dst + 1] += mulHalf(clamp, dy);
        } else {
            p[dst] = p[src];
            p[dst + 1] = p[src + 1];
        }
    }

    private static int randomBelow(int range) {
        // abs(Integer.MIN_VALUE) stays negative, so the mask keeps the result non-negative. A
        // range of 0 returns 0 instead of throwing.
        return range == 0 ? 0 : (0x7FFFFFFF & nextRandom()) % range;
    }

    private static int randomSigned(int range) {
        // A range of 3 yields -3..3 inclusive.
        return randomBelow(2 * range + 1) - range;
    }

    // Merges other into rect when the two overlap
    private static boolean intersectRects(int[] rect, int[] other) {
        int x = rect[0], ox = other[0];
        // Edges are inclusive, so rectangles that only touch side by side do not count as
        // overlapping.
        int xw = x + rect[2] - 1, oxw = ox + other[2] - 1;

        int y = rect[1], oy = other[1];
        int yh = y + rect[3] - 1, oyh = oy + other[3] - 1;

        if (yh >= oy && y <= oyh && xw >= ox && x <= oxw) {
            rect[0] = min(x, ox);
            rect[1] = min(y, oy);
            rect[2] = max(xw, oxw) - rect[0] + 1;
            rect[3] = max(yh, oyh) - rect[1] + 1;
            return true;
        }
        return false;
    }

    private static void resetTables() {
        // Clearing tileDataCached makes initTileTables rebuild every cache on the next load.
        currentCorners = new int[25];
        intTableA = null;
        cornerCached = null;
        cells = new int[336];
        slotCosts = null;
        enemyXs = null;
        tileDataCached = null;
    }

    private static void ensureLoadedLow(int index) {
        // One bit per block, so index must be 0..31. The bit is set only after the load returns,
        // so a load that throws is tried again.
        if ((loadedLow & (1 << index)) == 0) {
            loadLowBlock(index);
            loadedLow |= 1 << index;
        }
    }

    private static void ensureLoadedHigh(int index) {
        if ((loadedHigh & (1 << index)) == 0) {
            loadStrings(index);
            loadedHigh |= 1 << index;
        }
    }

    private static void initTileTables() {
        if (tileDataCached == null) {
            // enemyXs are slice offsets into slotCosts: tile t uses [enemyXs[t-1], enemyXs[t]),
            // and the last entry is the total size.
            enemyXs = loadResourceInts(0, 0x3E, 28, (int[]) null);
            // Six tiles of 25 ints each: 6 × 25 = 150.
            intTableA = new int[150];
            cornerCached = new boolean[6];
            slotCosts = new int[enemyXs[enemyXs.length - 1]];
            tileDataCached = new boolean[6];
            for (int i = 0; i < tileDataCached.length; i++) {
                tileDataCached[i] = false;
                cornerCached[i] = false;
            }
        }
    }

    private static void loadCornerTile(int tileId, int variant) {
        initTileTables();
        // -1 selects tile 6; valid ids are 1..6.
        if (tileId == -1) {
            tileId = 6;
        }
        if (!cornerCached[tileId - 1]) {
            int[] data = loadResourceInts(paletteData[6 + variant * 3], paletteData[6 + (variant * 3 + 1)], paletteData[6 + (variant * 3 + 2)], (int[]) null);
            System.arraycopy(data, 0, intTableA, (tileId - 1) * 25, data.length);
            cornerCached[tileId - 1] = true;
        }
        // currentCorners holds 25 ints, so a corner record is always copied whole.
        System.arraycopy(intTableA, (tileId - 1) * 25, currentCorners, 0, currentCorners.length);
    }

    private static void loadTile(int tileId, int variant) {
        initTileTables();
        if (tileId == -1) {
            tileId = 6;
        }
        if (!tileDataCached[tileId - 1]) {
            int[] data = loadResourceInts(paletteData[6 + variant * 3], paletteData[6 + (variant * 3 + 1)], paletteData[6 + (variant * 3 + 2)], (int[]) null);
            System.arraycopy(data, 0, slotCosts, enemyXs[tileId - 1], enemyXs[tileId] - enemyXs[tileId - 1]);
            tileDataCached[tileId - 1] = true;
        }
        // cells has 336 slots, which must cover the largest slice.
        System.arraycopy(slotCosts, enemyXs[tileId - 1], cells, 0, enemyXs[tileId] - enemyXs[tileId - 1]);
    }

    private static void markRedrawTime() {
        turnTimer = scrollX;
    }

    private static void redrawIfStale() {
        // Redraws at most once per 200 of scrollX.
        if (scrollX - turnTimer > 200) {
            turnTimer = scrollX;
            refreshScreen();
        }
    }

    private static void drawHud() {
        int frame = scrollX >> 3; // marker position follows the clock
        if (assetsReady) {
            drawBackground();
            graphics.setColor(0xFFFFFF);
        } else {
            // Background
            graphics.setColor(0x12ABDE);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xFFFFFF);
        }
        // scrollX >> 3 modulo 128 wraps the marker across the width every 1024 of scrollX.
        graphics.fillRect(frame % 128, 64, 10, 4);
    }

    private static void loadCardTables() {
        if (bodyOffsets == null) {
            // The four tables sit back to back: 17817 + 192 = 18009, + 64 = 18073, + 156 = 18229.
            bodyOffsets = loadResourceInts(0, 17817, 192, (int[]) null);
        }
        if (cardSizes == null) {
            cardSizes = loadResourceInts(0, 18009, 64, (int[]) null);
        }
        if (cardPositions == null) {
            cardPositions = loadResourceInts(0, 18073, 156, (int[]) null);
        }
        if (armOffsets == null) {
            armOffsets = loadResourceInts(0, 18229, 696, (int[]) null);
        }
    }

    private static void drawStack(int pileId, int x, int y, int count, int offset) {
        int bgIdx = (pileId + 1) * 3;
        int sprId = cardPositions[bgIdx];
        int rdx = cardPositions[bgIdx + 1];
        // The frame is 73 × 87 (0x49 × 0x57); the margins around the sprite are widened by 5
        // horizontally and 4 vertically before they are covered.
        int rdh = 73 - rdx - spriteTop(sprId);
        int rdy = cardPositions[bgIdx + 2];
        int rdv = 87 - rdy - spriteBottom(sprId);
        rdx -= 5;
        rdh += 5;
        rdy -= 4;
        rdv += 4;

        drawFrameSprite(sprId, x + rdx, y + rdy, 0x14, 0);
        // Four panels cover the left, right, top and bottom margins around the sprite.
        drawPanelWithShadow(0x18D, x, y, 0, 0, rdx, 0x57);
        drawPanelWithShadow(0x18D, x + 0x49 - rdh, y, 0x49 - rdh, 0, rdh, 0x57);
        drawPanelWithShadow(0x18D, x + rdx, y, rdx, 0, 0x49 - rdx - rdh, rdy + 1);
        drawPanelWithShadow(0x18D, x + rdx, y + 0x57 - rdv - 1, rdx, 0x57 - rdv - 1, 0x49 - rdx - rdh, rdv + 1);

        int dspy = y;
        int dshy = y + 15;
        int width = 0;
        // Uses half the count in layers, and at least one when offset is positive. Each pass adds
        // up to 5 and mirrors the edge on the right with transform 4.
        int seat = count / 2;
        if (offset > 0) {
            seat = max(1, seat);
        }
        int sx = x + 0x49;
        int sy = dspy - offset;
        int sdy = 5 + offset;
        while (seat > 0) {
            int h = min(seat, 5) ;
            width += h;
            seat -= h;
            drawFrameSprite(393, x - width, sy, 0x14, 0);
            drawFrameSprite(393, sx + width, sy, 0x18, 4);
            int poffy = sy + 5;
            int remaining = sdy;
            // Middle pieces repeat every 5 pixels until the offset span is filled.
            while (remaining > 0) {
                drawFrameSprite(394, x - width, poffy, 0x14, 0);
                drawFrameSprite(394, sx + width, poffy, 0x18, 4);
                poffy += 5;
                remaining -= 5;
            }
            drawFrameSprite(395, x - width, dshy, 0x24, 0);
            drawFrameSprite(395, sx + width, dshy, 0x28, 4);
        }
        if (offset > 0) {
            int pph = offset;
            int ppx = x - width + 5;
            int ppy = sy;
            int avd = pph + 2;
            int n = 0x49 + (2 * width) - 11;
            graphics.setColor(0xE0F2F8);
            graphics.fillRect(ppx, ppy, n, avd);
            while (n > 0) {
                // The final partial tile is pulled left so it ends flush with the fill instead of
                // overrunning.
                if (n < 11) {
                    ppx -= 11 - n;
                }
                drawFrameSprite(396, ppx, ppy, 0x14, 0);
                ppx += 11;
                n -= 11;
            }
        }
    }
}
