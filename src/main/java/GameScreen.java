import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final int DEFAULT_FONT_HEIGHT = 14;

    public static int[] chunkCRC;
    public static int pngWidth;
    public static int pngHeight;

    /** PNG chunk tags. */
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();

    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[33060];

    public static int lastSeenTime;

    public static byte[] scratchBuffer = new byte[33060];

    public static int bufferPos;

    public static int frameIndex2 = -1;

    public static int health2;

    public static int visibleCount;

    public static int clipX;

    public static int clipWidth;

    public static int clipHeight;

    public static int frameDelta;

    public static byte[] glyphWidths;

    public static boolean assetsReady;

    /** String table. */
    public static String[] strings = new String[298];

    public static Graphics graphics;

    public static boolean paused;

    public static DataOutputStream saveOut;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream input;

    public static boolean inMenu;
    public static boolean autoAdvance;
    public static boolean firstFrame;
    public static boolean pauseRequested;
    public static boolean redrawNeeded;
    public static boolean choiceActive;

    public static int[] costs = new int[5];
    public static int[] levels = new int[5];
    public static int[] keyStates = new int[8];

    public static int dayCounter;

    public static int[] itemIds;

    public static String[] labels;

    public static short[] animFrames = new short[80];

    public static int cursorX2;
    public static int cursorY2;
    public static int dragX;
    public static int dragY;
    public static int alpha;
    public static int dialogPosX;
    public static int dialogSizeX;
    public static int animPhase;
    public static int dialogPosY;
    public static int dialogSizeY;
    public static int textX;
    public static int textY;
    public static int textW;
    public static int textH;

    /** Bounds of the last drawn text box. */
    public static int boxX;
    public static int boxY;
    public static int boxW;
    public static int panelHeight;

    public static boolean[] flags;

    public static int[] effectParams;

    /** Effect table, 10 ints per slot. */
    public static int[] effectSlots;

    public static int animFrame;

    /** Menu state stack. */
    public static int[] cellFlags;

    public static int slotCount;
    public static int elapsedTicks;
    public static int maxCost;

    public static int[] cameraTarget;
    /** Camera position in fixed point (14 fractional bits). */
    public static int[] offsets;
    public static int[] anchorPos;
    public static int[] auxPos;
    public static int[] screenInsets;
    /** Cursor position in fixed point (14 fractional bits). */
    public static int[] curPosFixed;
    public static int[] curPos;
    public static int[] rect;
    public static int[] mapWidths;
    /** Map marker slots, 4 ints each: id, packed position, flags, tag. */
    public static int[] armorStats;

    public static int scrollX;
    public static int scrollY;

    public static short[] curveTable;
    public static int cellRowHeight;
    public static int cellColWidth;

    public static String promptText;
    public static String statusText;
    public static String captionText;
    public static String footerText;

    /** Sine table of 512 entries, scaled by 16384. */
    public static short[] sineTable;

    private static void drawSpriteGrid(int idx, int mode, int arrayIdx) {
        if (idx <= 0 || mode == 10) return;
        int unitType = getUnitField(idx, 0);
        int tx = getUnitField(idx, 3);
        int ty = getUnitField(idx, 2);
        int oy = -42;
        int n = mode == 2 ? 1 : 0;
        int jRange = 16 - n;
        int sprR = -1;
        int sprL = -1;
        if (mode == 3 || mode == 4 || mode == 6) {
            sprR = 17;
            sprL = mode == 6 ? 19 : (mode == 4 ? 20 : 18);
        } else if (mode == 9) { sprR = 18; oy += 20; }
        else if (mode == 8) sprR = 22;
        else if (mode == 7) sprR = 21;
        int jWide = 6, jMid = 4;
        if (mode == -1) {
            if (unitType == 8) { oy += 10; }
            else if (unitType == 9) { oy += 20; jMid = 10; }
            else { jWide = 7; jMid = 15; oy += 20; }
        }
        int j = 0;
        // Spawns 20 effects with starts staggered by 20 frames.
        while (j < 400) {
            int e = spawnEffect(jRange, tx, ty, 4 + randomSigned(jWide), oy + randomSigned(jMid), animFrame + j, 400);
            setEffectParams(e, j, arrayIdx, 0);
            j += 20;
        }
        if (sprR != -1) {
            if (sprL != -1) {
                // The side sprites sit 3/4 of the spread either side of 4: with jWide 6 they land
                // at 0 and 8.
                spawnEffect(sprR, tx, ty, 4 - jWide * 3 / 4, oy, -1, arrayIdx);
                spawnEffect(sprL, tx, ty, 4 + jWide * 3 / 4, oy, -1, arrayIdx);
            } else {
                spawnEffect(sprR, tx, ty, 4, oy, -1, arrayIdx);
            }
        }
    }

    private static int scaleAngle(int angleRaw) {
        // Inputs at 8192 or more are shifted down once. Then 0..6552 maps to 342..344 and
        // everything else gives -1; 3276 gives 343.
        int a = angleRaw >= 8192 ? angleRaw - 8192 : angleRaw;
        int result = (a >= 0 && a < 6553) ? 342 + 3 * a / 6553 : -1;
        return result;
    }

    private static int getSlotValue() {
        int val = 0;
        int si;
        if ((si = findEffectType(53)) >= 0) {
            val = effectSlots[si * 10 + 7];
        }
        return val;
    }

    private static int getSignedSlotValue() {
        int p = effectProgress(53, 0);
        int s = findEffectType(53);
        // Returns the progress, negated when the stored value is positive; 0 when no type-53 slot
        // exists or progress is negative.
        return (p >= 0 && s >= 0) ? (effectSlots[s * 10 + 7] > 0 ? -p : p) : 0;
    }

    private static void showPanel(int val, int tier) {
        // Any earlier panel's effects are removed first, so only one panel is shown at a time.
        removeEffectsOfType(53);
        int si = addEffect(3, 53, -1, 400);
        effectSlots[si * 10 + 7] = val;
        removeEffectsOfType(62);
        int rx = cellRowHeight / 2;
        int ry = cellColWidth / 2;
        int ofs = 64;
        if (tier == 9) { ofs += cellColWidth / 4; ry = cellColWidth * 4 / 10; rx = cellRowHeight * 4 / 5; }
        else if (tier == 7) { ofs -= cellColWidth / 20; ry = cellColWidth / 6; }
        else if (tier == 5) { ofs -= cellColWidth / 4; ry = cellColWidth / 5; rx = cellRowHeight * 4 / 5; }
        layoutItems(62, 64, ofs, rx, ry, 200, 400, false);
    }

    private static void layoutItems(int value, int centerX, int centerY, int rangeX, int rangeY, int duration, int arrayIdx, boolean orbital) {
        int halfX = rangeX >> 1, halfY = rangeY >> 1;
        // Spawns 20 effects spread over the duration. Duration must be at least 20, or the step is
        // 0 and the loop never advances.
        for (int j = 0; j < duration; j += duration / 20) {
            int si = addEffect(1, value, animFrame + j, duration);
            int dx = randomSigned(halfX);
            int dy = randomSigned(halfY);
            if (orbital) {
                setEffectParams(si, j, arrayIdx, makeFixed(randomSigned(halfX), randomSigned(halfY)));
                setEffectPos(si, centerX, centerY);
            } else {
                setEffectParams(si, j, arrayIdx, 0);
                setEffectPos(si, centerX + dx, centerY + dy);
            }
        }
    }

    private static int computeFadeTotal() {
        int total = 0, ofs = 0;
        for (int i = 0; i < 400; i++) {
            if (effectSlots[ofs] != 0 && effectSlots[ofs + 3] == 81) {
                int st = effectSlots[ofs + 5];
                int en = st + effectSlots[ofs + 6];
                if (animFrame >= st && animFrame < en) {
                    // Slots of type 81 add their value, fading linearly from full to 0 over
                    // [start, start + duration). Example: value 100, duration 400, 100 frames in
                    // gives 100 * 12288 >> 14 = 75. A zero duration gives an empty range, so it
                    // never divides by zero.
                    int fp = 16384 * (animFrame - st) / (en - st);
                    fp = 16384 - fp;
                    total += fp * effectSlots[ofs + 7] >> 14;
                }
            }
            ofs += 10;
        }
        return total;
    }

    private static void initStack() {
        slotCount = 0;
        elapsedTicks = 0;
        if (cellFlags == null) {
            cellFlags = new int[16];
        }
    }

    private static void startStack(int s) {
        slotCount = 0;
        elapsedTicks = 0;
        // Needs initStack to have run first. The stack holds at most 16 states.
        cellFlags[slotCount] = s;
        slotCount++;
    }

    private static void clearStackTop() {
        slotCount = 0;
    }

    private static void replaceTop(int s) {
        // Drops the top without the pop callback; the handler then runs only for the new state.
        slotCount--;
        pushValue(s);
    }

    private static void pushValue(int s) {
        // Keeps elapsedTicks so that restoreTop can return to it.
        maxCost = elapsedTicks;
        cellFlags[slotCount] = s;
        slotCount++;
        handleMenuAction(s, false);
    }

    private static int popValue() {
        // The handler receives the state now on top, which may be -1 when the stack emptied.
        slotCount--;
        int s = getPhase();
        handleMenuAction(s, true);
        return s;
    }

    private static void restoreTop() {
        elapsedTicks = maxCost;
    }

    private static int getPhase() {
        // Gives -1 outside the menu or when the stack is empty.
        return (inMenu && slotCount > 0) ? cellFlags[slotCount - 1] : -1;
    }

    private static boolean isTopIdRange() {
        int s;
        // State 7 on top is looked through to the state below it, which needs at least two
        // entries.
        if ((s = cellFlags[slotCount - 1]) == 7) {
            s = cellFlags[slotCount - 2];
        }
        boolean r = false;
        if ((s >= 10) && (s <= 14)) {
            r = true;
        }
        return r;
    }

    private static boolean isTopEitherOf8Or9() {
        int s;
        if ((s = cellFlags[slotCount - 1]) == 7) {
            s = cellFlags[slotCount - 2];
        }
        return (s == 8) || (s == 9);
    }

    // 存
    private static void saveTransforms() {
        // The write order must match loadTransforms field for field: four ints per axis, x first.
        try {
            for (int i = 0; i < 2; i++) {
                saveOut.writeInt(offsets[i]);
                saveOut.writeInt(anchorPos[i]);
                saveOut.writeInt(curPosFixed[i]);
                saveOut.writeInt(curPos[i]);
            }
        } catch (Exception ex) {}
    }

    // 読
    private static void loadTransforms() {
        try {
            for (int i = 0; i < 2; i++) {
                offsets[i] = input.readInt();
                anchorPos[i] = input.readInt();
                curPosFixed[i] = input.readInt();
                curPos[i] = input.readInt();
            }
            // Runs only when all eight ints were read. A failed read leaves the arrays partly
            // updated and the camera as it was.
            updateCamera();
        } catch (Exception ex) {}
    }

    private static void ensureArrays() {
        if (auxPos == null) {
            auxPos = new int[2];
        }
        if (screenInsets == null) {
            screenInsets = new int[4];
        }
        if (cameraTarget == null) {
            cameraTarget = new int[4];
        }
        if (offsets == null) {
            offsets = new int[2];
        }
        if (anchorPos == null) {
            anchorPos = new int[2];
        }
        if (curPosFixed == null) {
            curPosFixed = new int[2];
        }
        if (curPos == null) {
            curPos = new int[2];
        }
        if (rect == null) {
            rect = new int[4];
        }
        if (mapWidths == null) {
            mapWidths = new int[4];
        }
        if (armorStats == null) {
            armorStats = new int[120];
        }
    }

    private static void showTimedMessage(boolean b) {
        removeEffectsOfType(83);
        addEffect(3, 83, -1, 500);
        if (b) {
            vibrate(100);
        }
    }

    private static void drawSelectionHighlight() {
        if (getPhase() == 5 || getPhase() == 6 || getPhase() == 10 || getPhase() == 8 || getPhase() == 7) {
            int x = (curPosFixed[0] >> 14) - anchorPos[0];
            int y = (curPosFixed[1] >> 14) - anchorPos[1];
            int tt = effectProgress(83, 0);
            if (tt > 0) {
                // Shakes the highlight by up to 5 px while the type-83 effect runs.
                x += 5 * sineTable[tt * 2 >> 5 & 0x1FF] >> 14;
            }
            drawFrameSprite(357, x, y, 6, 0);
        }
    }

    private static void computeBounds(int[] bds) {
        bds[0] = curPos[0] - cameraTarget[0];
        // A 17x16 box, raised 8 px and pushed down by the top inset.
        bds[1] = (curPos[1] - cameraTarget[1]) - 8 + screenInsets[1];
        bds[2] = 17;
        bds[3] = 16;
    }

    private static void resetPosFixed() {
        curPosFixed[0] = curPos[0] << 14;
        curPosFixed[1] = curPos[1] << 14;
    }

    private static boolean isPosChanged() {
        boolean r = false;
        if ((curPosFixed[0] != (curPos[0] << 14)) || curPosFixed[1] != curPos[1] << 14) {
            r = true;
        }
        return r;
    }

    private static void resetStartPos() {
        offsets[0] = cameraTarget[0] << 14;
        offsets[1] = cameraTarget[1] << 14;
        anchorPos[0] = cameraTarget[0];
        anchorPos[1] = cameraTarget[1] - screenInsets[1];
    }

    private static boolean isAtStart() {
        boolean r = false;
        if ((offsets[0] == cameraTarget[0] << 14) && offsets[1] == cameraTarget[1] << 14) {
            r = true;
        }
        return r;
    }

    private static void resetPositions() {
        if (inMenu) {
            computePlayerScreen();
            resetPosFixed();
            updateCamera();
            // resetStartPos copies cameraTarget and screenInsets, so it comes after the other
            // calls.
            resetStartPos();
        }
    }

    private static void layoutRectangles(int[] small, int[] big, int[] tiles, int pad) {
        for (int i = 0; i < 2; i++) {
            if (big == null) {
                // `a - b >> 1` parses as (a - b) >> 1, so the size becomes the tile size while the
                // centre stays put.
                small[i] += small[i + 2] - tiles[i] >> 1;
                small[i + 2] = tiles[i];
            } else {
                // A zero size means small has no extent yet, so it is placed at big's centre
                // first.
                if ((small[i + 2] == 0)) {
                    small[i] = big[i] + (big[i + 2] >> 1);
                } else if ((small[i + 2] >= tiles[i])) {
                    continue;
                }

                // Union of small and of big padded by pad on both sides. Example: small at 10 size
                // 20, big at 50 size 10, pad 2, tile 40 gives a union from 10 to 62, size 52. That
                // is too big, so small becomes size 40 at 0, and is then moved to start at 10.
                int tlx = min(small[i], big[i] - pad);
                int brx = max(small[i] + small[i + 2], big[i] + big[i + 2] + pad);
                int nsize = brx - tlx;

                if (nsize > tiles[i]) {
                    small[i] += small[i + 2] - tiles[i] >> 1;
                    small[i + 2] = tiles[i];

                    if (tlx > small[i]) {
                        small[i] = tlx;

                    } else if (!(brx < small[i] + small[i + 2])) {
                    } else {
                        small[i] = brx - small[i + 2];
                    }

                } else {
                    small[i] = tlx;
                    small[i + 2] = nsize;
                }
            }
        }
    }

    private static boolean clampRect(int[] lbl, int pad) {
        int width = lbl[2];
        int height = lbl[3];
        boolean lv = false;
        boolean lh = false;

        if (lbl[0] < pad) {
            lbl[0] = pad;

        } else if (lbl[0] > 128 - width - pad) {
            lbl[0] = 128 - width - pad;

        } else {
            lv = true;
        }

        if (lbl[1] < (screenInsets[1] + pad)) {
            lbl[1] = screenInsets[1] + pad;

        } else if (lbl[1] > 128 - height - pad) {
            lbl[1] = 128 - height - pad;

        } else {
            lh = true;
        }

        int barHeight = fontHeight(3);

        // A box reaching into the bottom bar within 42 px of the right edge is snapped to the
        // bottom-right corner above the bar.
        if ((lbl[1] + lbl[3]) >= 128 - barHeight && lbl[0] + lbl[2] >= (128 - 42)) {
            lbl[1] = 128 - barHeight - lbl[3];
            lbl[0] = 128 - lbl[2];
            lh = lv = false;
        }

        // True only when neither axis needed moving.
        return lv & lh;
    }

    /**
     * Draws a run-length mask: runs alternate between skipped and drawn pixels,
     * starting with a skipped run; a length byte of 255 is followed by a 16-bit length.
     */
    private static void unfilterScanlines(byte[] pbif, int pbis, int pbie, int gx, int gy, int gw, boolean invert) {
        int rx = 0;
        int ry = 0;
        boolean mark = false;
        int camo = pbis;
        while (camo < pbie) {
            int discard = pbif[camo++] & 0xFF;

            // A length byte of 255 escapes to a big-endian 16-bit length in the next two bytes.
            if ((discard == 255)) {
                discard = ((pbif[camo++] & 0xFF) << 8) | pbif[camo++] & 0xFF;
            }

            if (mark) {
                if (invert) {
                    // With invert set, runs are measured from the right edge, which mirrors the
                    // mask horizontally.
                    drawHLine(gx + gw - rx - discard, gy + ry, gx + gw - rx);
                } else {
                    drawHLine(gx + rx, gy + ry, gx + rx + discard);
                }
            }

            rx += discard;
            mark = !mark;

            // Runs may pass the row width gw; the position wraps onto the following rows, but each
            // run is drawn as one line on its starting row.
            while (rx >= gw) {
                rx -= gw;
                ry++;
            }
        }
    }

    private static String formatNumber(int n) {
        return strings[35] + joinGroups(Integer.toString(n), strings[36]);
    }

    private static String formatTime(int s, boolean b) {
        int h = s / 3600;
        int m = s % 3600 / 60;
        // Example: 3725 s gives h 1, m 2, s 5. Each number is passed after its own zero-pad
        // string, and b chooses which format string is used.
        s = s % 60;
        String sh = h < 10 ? "0" : "";
        String sm = m < 10 ? "0" : "";
        String ss = s < 10 ? "0" : "";
        String[] parts = new String[]{sh, Integer.toString(h), sm, Integer.toString(m), ss, Integer.toString(s)};
        return formatString(b ? strings[48] : strings[47], parts);
    }

    private static void drawPanelWithShadow(int id, int x, int y, int cx, int cy, int w, int h) {
        setClipRect(x, y, w, h);
        drawFrameSprite(id, x - cx, y - cy, Graphics.TOP | Graphics.LEFT, 0);
        // Restores the full 128x128 screen clip, not any earlier clip.
        setClipRect(0, 0, 128, 128);
    }

    private static void drawTextCentered(String t, int mw, int[] bds) {
        // A box of 89x89 centred on the 128x128 screen.
        drawTextBox(t, mw, 64, 64, min(89, 144), 89, bds);
    }

    private static void drawTextBox(String t, int mw, int cx, int cy, int w, int h, int[] bds) {
        drawBox(3, t, cx - w / 2, cy - h / 2, w, h, mw, mw, 15, true);
        if (bds != null) {
            bds[0] = boxX;
            bds[1] = boxY;
            bds[2] = boxW;
            bds[3] = panelHeight;
        }
    }

    private static void drawBackground() {
        drawBar(0, 0, 128, 128, 1223646, 5424877, 0x10);
    }

    private static void drawFrame() {
        drawBackground();
        if (costs[dayCounter] == 0 && choiceActive) {
            return;
        }
    }

    private static void setRectCentered(int[] lbl, int str, int cx, int cy) {
        // Only the low 12 bits select the glyph.
        int wi = glyphWidth(str &= 4095);
        int h = glyphHeight(str);
        lbl[0] = cx - wi / 2;
        lbl[1] = cy - h / 2;
        lbl[2] = wi;
        lbl[3] = h;
    }

    private static void drawMapMarker(int id, int x, int y, int fl, int idg) {

        if ((fl & 0x10) != 0) {
            int idd = effectProgress(84, fl >> 5);

            if (idd >= 0) {
                // Progress times 6 wraps to one cycle, and only the first 500 of every 1500 steps
                // shakes. The sine is clamped at 0, so the marker only bumps inward, by at most
                // 15*75/100 = 11 px.
                int numh = 6 * idd & 16383;
                numh = numh * 1500 >> 14;

                if (numh < 500) {
                    numh = 16384 * numh / 500;
                    int wercor = 15 * sineTable[numh >> 5 & 0x1FF] >> 14;
                    wercor = wercor * 75 / 100;
                    wercor = max(0, wercor);

                    // Markers left of x 15 move right, all others move left.
                    if (x < 15) {
                        x += wercor;
                    } else {
                        x -= wercor;
                    }
                }
            }
        }

        if (id == 297 && idg >= 0) {
            graphics.setColor(idg);
            // For id 297 a non-negative tag is used as a fill colour for a 13x12 backdrop.
            graphics.fillRect(x - 6, y - 1 - 6, 13, 12);
        }

        drawFrameSprite(id, x, y - 1, Graphics.HCENTER | Graphics.VCENTER, 0);

        if ((fl & 1) != 0) {

            if (id == 297) {
                // Bit 1 of fl is set by addSlot when clampRect moved nothing.
                drawFrameSprite(id + 1, x + 1, y + 5 + 1, Graphics.HCENTER | Graphics.VCENTER, 0);
            } else if ((id == 302) || (id == 300)) {
                drawFrameSprite(301, x + 1, y + 5 + 1, Graphics.HCENTER | Graphics.VCENTER, 0);

            }
        }
    }

    private static void clearSlots() {
        int ofs = 0;

        for (int i = 0; i < 30; i++) {
            // Every id is set to -1 to mark the slot free. The array starts as zeros, so addSlot
            // finds no free slot before this runs.
            armorStats[ofs] = -1;
            ofs += 4;
        }
    }

    private static int addSlot(int id, int x, int y, int fl) {
        int ofs = 0;

        for (int i = 0; i < 30; i++) {

            if (armorStats[ofs] == -1) {
                setRectCentered(rect, id, x, y);
                if (clampRect(rect, 1)) {
                    fl |= 1;
                }

                int cx = rect[0] + rect[2] / 2;
                int cy = rect[1] + rect[3] / 2;
                armorStats[ofs] = id;
                // Stores the centre after clamping. layoutSlots reads x with getHigh and y with
                // getLow.
                armorStats[ofs + 1] = makeFixed(cx, cy);
                armorStats[ofs + 2] = fl;
                armorStats[ofs + 3] = -1;
                // Returns the array offset (slot index times 4), not the slot index; -1 means all
                // 30 slots are taken.
                return ofs;
            }

            ofs += 4;
        }

        return -1;
    }

    private static void addSlotWithTag(int id, int x, int y, int fl, int idg) {
        int nt = addSlot(id, x, y, fl);
        if (nt != -1) {
            armorStats[nt + 3] = idg;
        }
    }

    /** Draws all map markers, stacking overlapping ones in a column. */
    private static void layoutSlots() {
        int tmpr = 0;
        int allm = 0;
        int mim = 0;
        int ofs;

        // The slot masks are bits of an int, which fits the 30 marker slots.
        for (int i = 0; i < 30; i++) {
            ofs = i * 4;

            if (armorStats[ofs] != -1) {
                allm |= 1 << i;
                mim = i;
            }
        }

        // The inner pass marks every used slot as handled, so this loop ends after one pass. With
        // no markers both masks are 0 and it never runs.
        while (tmpr != allm) {
            for (int i = 0; i <= mim; i++) {
                ofs = i * 4;
                int ad = 0;

                if (((allm & 1 << i) == 0) || ((tmpr & 1 << i) != 0)) {
                    continue;
                }

                int tg = 1;
                int tch = 1 << i;
                tmpr |= 1 << i;
                setRectCentered(rect, armorStats[ofs], getHigh(armorStats[ofs + 1]), getLow(armorStats[ofs + 1]));

                // Repeats because the group box grows and may now overlap markers already checked.
                do {
                    ad = 0;

                    for (int j = i + 1; j <= mim; j++) {
                        if (((allm & 1 << j) == 0) || ((tmpr & 1 << j) != 0)) {
                            continue;
                        }

                        int mn = j * 4;
                        setRectCentered(mapWidths, armorStats[mn], getHigh(armorStats[mn + 1]), getLow(armorStats[mn + 1]));
                        if (intersectRects(rect, mapWidths)) {
                            tch |= 1 << j;
                            tmpr |= 1 << j;
                            ad++;
                            tg++;
                        }
                    }

                    if (ad > 0) {
                        // A group of n markers gets a box 15 wide and 14 + (n-1)*7 high; three
                        // markers give 28.
                        int mtop = (tg - 1) * DEFAULT_FONT_HEIGHT / 2;
                        mtop = DEFAULT_FONT_HEIGHT + mtop;
                        int mwidth = 15;

                        if (mwidth > rect[2] || mtop > rect[3]) {
                            rect[0] -= (mwidth - rect[2]) / 2;
                            rect[1] -= (mtop - rect[3]) / 2;
                            rect[2] = mwidth;
                            rect[3] = mtop;
                            clampRect(rect, 1);
                        }
                    }
                } while (ad > 0);

                if (tg == 1) {
                    drawMapMarker(armorStats[ofs], getHigh(armorStats[ofs + 1]), getLow(armorStats[ofs + 1]), armorStats[ofs + 2], armorStats[ofs + 3]);

                } else {
                    int col = rect[0] + 7;
                    int row = rect[1] + 7;

                    for (int k = i; k <= mim; k++) {

                        if ((tch & 1 << k) == 0) {
                            continue;
                        }

                        // Rows are spaced 7 px, and the first marker sits 14 px below the group
                        // box top.
                        row += 7;
                        int mn = k * 4;
                        drawMapMarker(armorStats[mn], col, row, armorStats[mn + 2], armorStats[mn + 3]);
                    }
                }
            }
        }
    }

    private static void drawFilledBox(int x, int y, int w, int h, int col) {
        graphics.setColor(col);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0);
        // The outline lies one pixel outside the fill on every side.
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
    }

    /** Grows to full size in the first half, then wobbles with a decaying sine. */
    private static int computeWaveAmplitude(int phase, int side) {
        int fading = 0;
        int freqTime = 0;
        int basePct = 100;
        int freq;

        if (phase < 8192) {
            // Up to phase 8192 the percentage grows linearly: phase 4096 gives 100*(100*4096/50)
            // >> 14 = 50, and phase 8191 gives 99.
            basePct = 100 * (100 * phase / 50) >> 14;
            freq = 0;
        } else {
            // After the midpoint freq runs 0..49; fading then sweeps almost one full turn of the
            // 512-entry table, and freq is reused as a wobble amplitude falling from 20 percent to
            // 0.
            freq = 50 * (100 * (phase - 8192) / 50) >> 14;
            fading = 32768 * freq / 50 / 2;
            freq = 20 * (50 - freq) / 50;
        }

        int pct = basePct;
        if (freq > 0) {
            // Side 1 reads 128 entries later, a quarter turn, so the two sides wobble out of step.
            pct += freq * (side == 0 ? sineTable[fading >> 5 & 0x1FF] : sineTable[(fading >> 5) + 128 & 0x1FF]) >> 14;
        }

        // The result is a scale in 14-bit fixed point, where 16384 means 100 percent.
        return 16384 * pct / 100;
    }

    private static void drawCenteredBox(int x, int y, int w, int h, int id) {
        int pad = fontHeight(3) / 5;
        drawBorderBox(x - pad, y - pad, w + 2 * pad, h + 2 * pad, id);
    }

}
