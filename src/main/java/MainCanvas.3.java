import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

    public static int[] pixelBuffer;
    public static int frameIndex;
    public static int drawColor;
    public static final byte[] iendTag = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static short[][] frameTables;
    public static byte[] chunkBuffer = new byte[4096];
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int colorAdd;
    public static int rowIndex;
    public static byte[] flags2;
    public static byte[] glyphWidths;
    public static int[] glyphOffsets;
    public static String[] strings = new String[298];
    public static boolean[] enabledFlags = new boolean[111];
    public static Graphics graphics;
    public static boolean paused;
    public static ByteArrayOutputStream outBuffer;
    public static DataOutputStream saveOut;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream input;
    public static boolean cgEnabled;
    public static int[] costs = new int[5];
    public static int optionsTab;
    public static int coins;
    public static int cachedIndex;
    public static int choiceCount;
    public static int choiceOffset;
    public static int bonus;
    public static int lastScrollPos;
    public static int cursor;
    public static int pendingCount;
    public static int maxTime;
    public static int flingSpeed;
    public static int accumulator;
    public static int levelTime;
    public static int selectedChoice;
    public static int coins2;
    public static int choiceTarget;
    public static int goldCount;
    public static int laneIndex;
    public static int savedLaneCount;
    public static int health;
    public static int coinsGained;
    public static String dialogText;
    public static int vboxLines;
    public static int vboxY;
    public static int boxY;
    public static int boxW;
    public static int boxH;
    public static int boxX;
    public static int areaIndex;
    public static byte[] enemyData;
    public static byte[] spriteData;
    public static int[] bodyOffsets;
    public static int[] cardSizes;
    public static int[] armOffsets;
    public static byte[] enemyTypes;
    public static byte[] enemyStates;
    public static boolean dirtyFlag;
    public static int[] effectSlots;
    public static boolean debugMode;
    public static int animFrame;
    public static int animSpeed;
    public static int cellWidth;
    public static int cellHeight;
    public static int[] cellFlags;
    public static int slotCount;
    public static int elapsedTicks;
    public static int[] cellOffsets;
    public static short[] lineVertices;
    public static int mapRows;
    public static int aimX;
    public static int aimY;
    public static int savedState;
    public static int accumulator2;
    public static int activeSlot;
    public static int enemyAliveA;
    public static int combo3;
    public static int bonus2;
    public static int bossMaxHealth;
    public static int cursorRow;
    public static int cursorCol;
    public static int distanceTravelled;
    public static int audioVolume;
    public static int baseB;
    public static int clockTicks;
    public static int altitude;
    public static int buttonIndex;
    public static int activeButton;
    public static int cgTimer;
    public static int activeTool;
    public static int accumulatedTime;
    public static int endLevel;
    public static int[] highScores;
    public static String infoText;
    public static short[] sineTable;
    public static boolean demoMode;

    private static void drawFrame(int id, int x, int y, int frame, int flags) {
        // bodyOffsets holds an x,y pair per id, starting at id 398.
        int index = (id - 398)*2;
        drawFrameSprite(id, x + bodyOffsets[index] - 5, y + bodyOffsets[index + 1] - 4, frame, flags);
    }

    private static void drawHeadIcon(int type, int index, int x, int y) {
        int slot = index;
        if (isSpecialUnitType(type)) {
            slot += 4;
        }
        // slot already includes the +4 offset for special unit types, which selects the later
        // entries of cardSizes and sprite ids 431 onward.
        if (index < 0) {
            return;
        }
        drawFrameSprite(431 + slot, x + cardSizes[2*slot] - 5, y + cardSizes[2*slot + 1] - 4, 20, 0);
    }

    private static void drawIcon(int id, int x, int y, int frame) {
        int index;
        // armOffsets holds three ints per id: x, y, and a third value returned by iconDepth. Ids
        // 193 to 208 use entries 0 to 15, and id 210 onward starts at entry 16. For example, id
        // 210 maps to index 48.
        if ((id >= 193 && id <= 208)) {
            index = (id - 193)*3;
        } else {
            index = (id - 210 + 16)*3;
        }
        drawFrameSprite(id, x + armOffsets[index], y + armOffsets[index + 1], 17, frame);
    }

    private static int iconDepth(int id) {
        int index;
        if ((id >= 193 && id <= 208)) {
            index = (id - 193)*3;
        } else {
            index = (id - 210 + 16)*3;
        }
        return armOffsets[index + 2];
    }

    private static void clearSaveData() {
        enemyTypes = null;
    }

    private static void loadSaveData() {
        if (enemyTypes == null) {
            enemyTypes = readRecord("sal");
        }
        loadScores();
    }

    private static void resetAll2() {
        clearFlags();
        deleteSave();
        resetHighScores();
    }

    private static void clearFlags() {
        // Clears indices 3 through 112 inclusive, so flags2 needs at least 113 entries.
        for (int i = 3; i <= 112; i++) {
            flags2[i] = 0;
        }
    }

    private static void deleteSave() {
        try {
            // Deleting a record that does not exist throws. That is ignored here and in
            // resetHighScores.
            deleteRecord("sal");
        } catch (Exception e) {
        }
        enemyTypes = null;
    }

    private static void resetHighScores() {
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 0;
        }
        try {
            deleteRecord("salscores");
        } catch (Exception e) {
        }
    }

    private static void saveScores() {
        if (enemyStates == null) {
            enemyStates = new byte[400];
        }
        try {
            int offset = 0;
            for (int i = 0; i < 100; i++) {
                // Each score is stored as 4 big-endian bytes, 100 scores in 400 bytes.
                enemyStates[offset] = (byte)(highScores[i] >> 24 & 255);
                enemyStates[offset + 1] = (byte)(highScores[i] >> 16 & 255);
                enemyStates[offset + 2] = (byte)(highScores[i] >> 8 & 255);
                enemyStates[offset + 3] = (byte)(highScores[i] & 255);
                offset += 4;
            }
            writeRecord("salscores", enemyStates);
        } catch (Exception e) {
        }
    }

    private static void loadScores() {
        // Scores start at zero, so a missing or unreadable record leaves a clean table. A short
        // record keeps whatever was decoded before the read failed.
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 0;
        }
        enemyStates = null;
        try {
            enemyStates = readRecord("salscores");
            if (enemyStates != null) {
                int offset = 0;
                for (int i = 0; i < 100; i++) {
                    // Bytes are signed, so each shifted byte is masked. For example, a last byte
                    // of (byte)0xC8 is -56, and without & 0xFF it would OR ones into the upper 24
                    // bits.
                    int value = enemyStates[offset] << 24 & 0xFF000000
                               | enemyStates[offset + 1] << 16 & 0xFF0000
                               | enemyStates[offset + 2] << 8 & 0xFF00
                               | enemyStates[offset + 3] & 0xFF;
                    highScores[i] = value;
                    offset += 4;
                }
            }
        } catch (Exception e) {
        }
        if (enemyStates != null) {
            enemyStates = null;
        }
    }

    private static void setDefaultFlags() {
        flags2[4] = 1;
        flags2[3] = 1;
    }

    private static void writeSave() {
        writeRecord("sal", enemyTypes);
    }

    private static void buildSave() {
        // Only rebuilds when dirtyFlag is set. The old bytes are dropped first, so if
        // serialization throws, enemyTypes stays null and nothing is written.
        if (dirtyFlag) {
            updateStatistics();
            clearSaveBuffer();
            saveOptions();
            // This return also skips resetFlags below.
            if (isTopIdRange()) {
                return;
            }
            try {
                outBuffer = new ByteArrayOutputStream();
                saveOut = new DataOutputStream(outBuffer);
                // The layout is count byte, flags2[4], demo byte, then the rest. hasSaveData,
                // readFlagFromSave and readSoundFlag read bytes 0, 1 and 2 directly, and
                // restoreSave reads everything in this same order. Values written with writeByte
                // or writeShort keep only their low 8 or 16 bits, and read back signed.
                saveOut.writeByte(slotCount);
                if (slotCount > 0) {
                    saveOut.writeByte(flags2[4]);
                    saveOut.writeByte(demoMode ? 1 : 0);
                    for (int slot = 0; slot < slotCount; slot++) {
                        saveOut.writeInt(cellFlags[slot]);
                    }
                    saveOut.writeInt(elapsedTicks);
                    saveOut.writeInt(accumulatedTime);
                    saveOut.writeInt(endLevel);
                    saveOut.writeInt(accumulator2);
                    saveOut.writeByte(activeSlot);
                    saveOut.writeByte(enemyAliveA);
                    saveOut.writeByte(combo3);
                    saveOut.writeByte(bonus2);
                    saveOut.writeByte(cursorRow);
                    saveOut.writeByte(cursorCol);
                    saveOut.writeInt(distanceTravelled);
                    saveOut.writeShort(audioVolume);
                    saveOut.writeShort(baseB);
                    saveOut.writeByte(clockTicks);
                    saveOut.writeByte(altitude);
                    saveOut.writeByte(buttonIndex);
                    saveOut.writeByte(activeButton);
                    saveOut.writeByte(cgTimer);
                    saveOut.writeByte(activeTool);
                    saveGameState();
                    saveUnits();
                    saveGame();
                    saveState();
                    saveTransforms();
                    writeEffects();
                    saveState2();
                }
                enemyTypes = outBuffer.toByteArray();
                outBuffer = null;
                saveOut = null;
                writeSave();
            } catch (Exception e) {
            }
        }
        resetFlags();
    }

    private static void clearSaveBuffer() {
        if (enemyTypes != null) {
            enemyTypes = null;
        }
    }

    private static boolean hasSaveData() {
        boolean result = false;
        if (enemyTypes != null && enemyTypes[0] > 0) {
            result = true;
        }
        return result;
    }

    private static void readFlagFromSave() {
        flags2[4] = enemyTypes[1];
    }

    private static void readSoundFlag() {
        demoMode = false;
        if (enemyTypes[2] > 0) {
            demoMode = true;
        }
    }

    private static boolean restoreSave() {
        if (enemyTypes == null) {
            return false;
        }
        slotCount = 0;
        try {
            byteInput = new ByteArrayInputStream(enemyTypes);
            input = new DataInputStream(byteInput);
            int count = input.readByte();
            if (count > 0) {
                flags2[4] = input.readByte();
                demoMode = false;
                if (input.readByte() > 0) {
                    demoMode = true;
                }
                // Each cellFlags entry is one saved slot. cellFlags must hold at least as many
                // entries as the stored count.
                while (count-- > 0) {
                    cellFlags[slotCount] = input.readInt();
                    slotCount++;
                }
                elapsedTicks = input.readInt();
                accumulatedTime = input.readInt();
                endLevel = input.readInt();
                accumulator2 = input.readInt();
                activeSlot = input.readByte();
                enemyAliveA = input.readByte();
                combo3 = input.readByte();
                bonus2 = input.readByte();
                cursorRow = input.readByte();
                cursorCol = input.readByte();
                distanceTravelled = input.readInt();
                audioVolume = input.readShort();
                baseB = input.readShort();
                clockTicks = input.readByte();
                altitude = input.readByte();
                buttonIndex = input.readByte();
                activeButton = input.readByte();
                cgTimer = input.readByte();
                activeTool = input.readByte();
                loadGameState();
                loadUnits();
                loadGame();
                loadState();
                loadTransforms();
                readEffects();
                loadState2();
            }
            byteInput = null;
            input = null;
            // Resumes at the last saved slot. With a stored count of zero, slotCount stays 0, this
            // index throws, and the method returns false.
            handleMenuAction(cellFlags[slotCount - 1], false);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean shouldPersist(int state, int effectType) {
        boolean result = false;
        if (state != 0) {
            // Slots with state 0 are empty. Ring types 31 to 34 and 37 are never saved, so they do
            // not return after a restore.
            if ((effectType < 31 || effectType > 34) && effectType != 37) {
                result = true;
            }
        }
        return result;
    }

    private static void writeEffects() {
        try {
            saveOut.writeBoolean(debugMode);
            saveOut.writeInt(animFrame);
            saveOut.writeInt(animSpeed);
            saveOut.writeInt(cellWidth);
            saveOut.writeInt(cellHeight);
            for (int index = 0; index < 400; index++) {
                int base = index*10;
                if (shouldPersist(effectSlots[base], effectSlots[base + 3])) {
                    // The slot index is stored in one byte. The 255 terminator written below reads
                    // back as -1 through readByte, which ends the read loop.
                    saveOut.writeByte(index);
                    for (int k = 0; k < 10; k++) {
                        saveOut.writeInt(effectSlots[base + k]);
                    }
                }
            }
            saveOut.writeByte(255);
        } catch (Exception e) {
        }
    }

    private static void readEffects() {
        try {
            debugMode = input.readBoolean();
            animFrame = input.readInt();
            animSpeed = input.readInt();
            cellWidth = input.readInt();
            cellHeight = input.readInt();
            resetEffects();
            byte index;
            // The stream must match writeEffects field for field. Slots not listed stay zero after
            // resetEffects.
            while ((index = input.readByte()) != -1) {
                int base = index*10;
                for (int k = 0; k < 10; k++) {
                    effectSlots[base + k] = input.readInt();
                }
            }
        } catch (Exception e) {
        }
    }

    private static void initEffects() {
        if (effectSlots == null) {
            effectSlots = new int[4000];
        }
        resetEffects();
    }

    private static void resetEffects() {
        for (int idx = 0; idx < effectSlots.length; idx++) {
            effectSlots[idx] = 0;
        }
        animFrame = 10000;
        animSpeed = 0;
        cellWidth = 0;
        // cellHeight of -1 means no type 12 effect has been spawned yet.
        cellHeight = -1;
    }

    // Each of the 400 effect slots holds 10 ints: state, x, y, type, (unused here),
    // start time, duration and three parameters.
    private static int addEffect(int state, int effectType, int startTime, int duration) {
        if (startTime < 0) {
            startTime = animFrame;
        }
        int base = 0;
        for (int index = 0; index < 400; index++) {
            if (effectSlots[base] == 0) {
                for (int k = 0; k < 10; k++) {
                    effectSlots[base + k] = 0;
                }
                effectSlots[base] = state;
                effectSlots[base + 3] = effectType;
                effectSlots[base + 5] = startTime;
                effectSlots[base + 6] = duration;
                // debugMode is raised whenever at least one effect is live; updateEffects
                // recomputes it each tick.
                debugMode = true;
                return index;
            }
            base += 10;
        }
        return -1;
    }

    private static void setEffectParams(int index, int param1, int param2, int param3) {
        if (index != -1) {
            effectSlots[index*10 + 7] = param1;
            effectSlots[index*10 + 8] = param2;
            effectSlots[index*10 + 9] = param3;
        }
    }

    private static void setEffectPos(int index, int x, int y) {
        if (index != -1) {
            effectSlots[index*10 + 1] = x;
            effectSlots[index*10 + 2] = y;
        }
    }

    private static void removeEffectsOfType(int effectType) {
        int base = 0;
        for (int index = 0; index < 400; index++) {
            if (effectSlots[base] != 0 && effectSlots[base + 3] == effectType) {
                effectSlots[base] = 0;
            }
            base += 10;
        }
    }

    private static int findEffectType(int effectType) {
        int base = 0;
        for (int index = 0; index < 400; index++) {
            if (effectSlots[base] != 0 && effectSlots[base + 3] == effectType) {
                return index;
            }
            base += 10;
        }
        return -1;
    }

    /**
     * A bound of -1 means no limit on that side. Only effects inside the type range are advanced,
     * so debugMode ends up true only if an in-range effect is still running or was renewed.
     */
    private static void updateEffects(int minType, int maxType) {
        int base = 0;
        debugMode = false;
        // The effect clock advances 25 units per call, whatever the range.
        animFrame += 25;
        for (int index = 0; index < 400; index++) {
            if (effectSlots[base] != 0) {
                int type = effectSlots[base + 3];
                if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
                    if (animFrame >= effectSlots[base + 5] + effectSlots[base + 6]) {
                        if (!tickEffect(index)) {
                            effectSlots[base] = 0;
                        } else {
                            debugMode = true;
                        }
                    } else {
                        debugMode = true;
                    }
                }
            }
            base += 10;
        }
    }

    // Returns true when the expired effect should stay alive for another period.
    private static boolean tickEffect(int index) {
        int base = index*10;
        // The start time moves forward by one duration before the switch, so an effect kept alive
        // here restarts as a fresh period.
        effectSlots[base + 5] += effectSlots[base + 6];
        switch (effectSlots[base + 3]) {
            case 13:
                updateAllUnitSpeeds();
                break;
            case 15:
            case 16:
            case 61:
                // Types 15, 16 and 61 repeat while param1 plus two periods stays below param2, and
                // param1 adds up the time used. With duration 100, param1 0 and param2 350, it
                // repeats twice (param1 goes 0, 100, 200) and ends when 200 + 200 is no longer
                // below 350.
                if (effectSlots[base + 7] + 2*effectSlots[base + 6] < effectSlots[base + 8]) {
                    effectSlots[base + 7] += effectSlots[base + 6];
                    return true;
                }
                break;
            case 36:
            case 41:
            case 42:
            case 82:
                // These types loop until something clears their slot.
                return true;
        }
        return false;
    }

    private static void drawEffects(int minType, int maxType) {
        int base = 0;
        for (int index = 0; index < 400; index++) {
            int state;
            // State 3 slots are kept alive but never drawn.
            if ((state = effectSlots[base]) != 0 && state != 3) {
                int type = effectSlots[base + 3];
                if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
                    int start;
                    int end = (start = effectSlots[base + 5]) + effectSlots[base + 6];
                    // Progress is 14-bit fixed point, 0 to 16384 over the effect's lifetime. For
                    // example, 300 units into a 600-unit effect gives 8192, and 8192 * 5 >> 14
                    // picks frame offset 2 of 0..4.
                    if (animFrame >= start && animFrame < end) {
                        int elapsedTime = animFrame - start;
                        int progress = 16384 * elapsedTime / (end - start);
                        int px = effectSlots[base + 1];
                        int py = effectSlots[base + 2];
                        // A state 4 effect follows the slot named by param1. It applies the
                        // grid-to-pixel mapping of spawnEffect in 14-bit fixed point, using that
                        // slot's fields 3 and 2 as row and column.
                        if (state == 4) {
                            int param = effectSlots[base + 7];
                            int dx = ((mapRows << 14) - getSlotField(param, 3))*2 + getSlotField(param, 2)*9>> 14;
                            int dy = (getSlotField(param, 3) - 16384)*10>> 14;
                            px = dx + effectSlots[base + 1];
                            py = dy + effectSlots[base + 2];
                        }
                        int x = px;
                        int y = py;
                        // State 1 effects are drawn in screen space. All others are world
                        // positions and are shifted by the scroll offset.
                        if (state != 1) {
                            x -= cellOffsets[0];
                            y -= cellOffsets[1];
                        }
                        switch (type) {
                            case 11:
                                drawScoreText(3, px, py, effectSlots[base + 7], 0, progress);
                                break;

                            case 12:
                                drawScoreText(3, px, py, effectSlots[base + 7], effectSlots[base + 8], progress);
                                break;

                            case 13:
                                drawFrameSprite(367 + (progress * 5 >> 14), 0, 21, 20, 0);
                                break;

                            case 14:
                                drawFrameSprite(374 + (progress * 5 >> 14), 0, 21, 20, 0);
                                break;

                            case 15:
                                drawFrameSprite(319 + (progress * 3 >> 14), x, y, 3, 0);
                                break;

                            case 16:
                                drawFrameSprite(322 + (progress * 5 >> 14), x, y, 3, 0);
                                break;

                            case 17:
                                // The & 0x1ff keeps the index within 512 table entries. Adding
                                // 128, a quarter of that period, reads the value a quarter turn
                                // later. Table values are scaled by 16384, hence the >> 14.
                                drawFrameSprite(327, x + (sineTable[(elapsedTime << 3 >> 5) + 128 & 0x1ff]*3>> 14), y + (sineTable[elapsedTime << 4 >> 5 & 0x1ff]*5>> 14), 3, 0);
                                break;

                            case 18:
                                int sy = y + (sineTable[elapsedTime << 3 >> 5 & 0x1ff] * 8>> 14);
								int sx = x + (sineTable[(elapsedTime << 2 >> 5) + 128 & 0x1ff] * 3>> 14);
                                // The frame steps every 200 clock units and cycles through three
                                // images.
                                drawFrameSprite(329 + (elapsedTime / 200) % 3, sx, sy, 3, 0);
                                break;

                            case 19:
                                drawFrameSprite(328, x + (sineTable[elapsedTime << 2 >> 5 & 0x1ff] * 8>> 14), y + (sineTable[(elapsedTime << 2 >> 5) + 128 & 0x1ff] * 8>> 14), 3, 0);
                                break;

                            case 20:
                                sy = y + (sineTable[elapsedTime << 3 >> 5 & 0x1ff] * 8>> 14);
								sx = x + (sineTable[(elapsedTime << 2 >> 5) + 128 & 0x1ff] * 3>> 14);
                                drawFrameSprite(332 + (elapsedTime / 100) % 3, sx, sy, 3, 0);
                                break;

                            case 21:
                                int iconIndex;
                                if ((iconIndex = scaleAngle(progress)) != -1) {
                                    drawFrameSprite(iconIndex, x, y, 3, 0);
                                }
                                break;

                            case 22:
                                sy = y + (sineTable[elapsedTime << 3 >> 5 & 0x1ff] * 8>> 14);
								sx = x + (sineTable[(elapsedTime << 2 >> 5) + 128 & 0x1ff] * 3>> 14);
                                drawFrameSprite(339 + (elapsedTime / 200) % 3, sx, sy, 3, 0);
                                break;

                            case 25:
                            case 52:
                                drawFrameSprite(356, x, y - (progress * 5 >> 14), 3, 0);
                                break;

                            case 31:
                            case 32:
                            case 37:
                                // Scaling progress by 4 and clamping to 16384 means the ring
                                // reaches full size after a quarter of the duration and stays
                                // full.
                                drawRing(progress * 4, 12053759);
                                break;

                            case 33:
                            case 34:
                                drawRing(progress * 5, 12053759);
                                break;

                            case 41:
                            case 42:
                                // This folds progress into a rise-and-fall. The offset peaks at 5
                                // pixels (8192 * 10 >> 14) halfway through.
                                if (progress >= 8192) {
                                    progress = 16384 - progress;
                                }
                                int off = progress * 10>> 14;
                                drawFrameSprite(0, x - off, y - off, 3, 0);
                                break;

                            case 51:
                                drawFrameSprite(355, x, y - (progress * 5 >> 14), 3, 0);
                                break;

                            case 61:
                                int ref;
                                // param3 packs a total displacement that is split by getHigh and
                                // getLow. It is applied in proportion to progress, and zero means
                                // no movement.
                                if ((ref = effectSlots[base + 9]) != 0) {
                                    x += progress * getHigh(ref)>> 14;
                                    y += progress * getLow(ref)>> 14;
                                }
                                drawFrameSprite(348 + (progress * 4 >> 14), x, y, 3, 0);
                                break;

                            case 62:
                            case 82:
                                drawFrameSprite(335 + (progress * 4 >> 14), x, y, 3, 0);
                        }
                    }
                }
            }
            base += 10;
        }
    }

    private static int effectProgress(int effectType, int param) {
        int base = 0;
        for (int idx = 0; idx < 400; idx++) {
            if (effectSlots[base] != 0 && effectType == effectSlots[base + 3]) {
                int start;
                int end = (start = effectSlots[base + 5]) + effectSlots[base + 6];
                if (animFrame >= start && animFrame < end) {
                    // Returns the 0..16384 progress of the first running effect of this type, or
                    // -1 if none is running. Type 84 must also match param1.
                    int progress = 16384 * (animFrame - start)/ (end - start);
                    switch (effectType) {
                        case 84:
                            if (param == effectSlots[base + 7]) {
                                return progress;
                            }
                            break;

                        default:
                            return progress;
                    }
                }
            }
            base += 10;
        }
        return -1;
    }

    private static void drawScoreText(int layer, int x, int y, int amount, int extra, int progress) {
        String format;
        String text =
                replacePlaceholder((format = extra == 0 ? strings[118] : strings[119]), (new StringBuffer()).append(amount).toString(), 1);
        if (extra != 0) {
            text = replacePlaceholder(text, (new StringBuffer()).append(extra).toString(), 2);
        }
        textWidth(layer, text);
        // The text rises 5 pixels over the effect's lifetime. strings[118] is used when extra is
        // zero, and strings[119] when it has a second value.
        int textY = y - cellOffsets[1] - (progress * 5 >> 14);
        graphics.setColor(16186108);
        drawText(layer, text, x - cellOffsets[0], textY, 17);
    }

    private static void drawRing(int angle, int color) {
        int clamped;
        drawFrameWithColor(clamped = clamp(angle, 0, 16384), color);
    }

    private static int spawnEffect(int type, int col, int row, int dx, int dy, int startTime, int duration)
    {
        int index;
        if ((index = addEffect(2, type, startTime, duration)) != -1) {
            // Grid to world position. For example, with mapRows 8, row 2 and col 3, x is (8 - 1 -
            // 2) * 2 + 3 * 9 = 37 and y is 20.
            int baseX = (mapRows - 1 - row)*2 + col*9;
            int baseY = row*10;
            if (type == 12) {
                // A type 12 popup spawned while the previous one is still within its duration is
                // shifted 2 right and 10 up from it, so popups stack instead of overlapping.
                // Otherwise the stacking offsets reset.
                if (cellHeight >= 0 && animFrame < cellHeight + duration) {
                    animSpeed += 2;
                    cellWidth -= 10;
                } else {
                    animSpeed = 0;
                    cellWidth = 0;
                }
                cellHeight = animFrame;
                dx += animSpeed;
                dy += cellWidth - 20;
            }
            setEffectPos(index, baseX + dx, baseY + dy);
        }
        return index;
    }

    private static void drawUnit(int type, int unit, int param, int flag)
    {
        if (unit > 0) {
            int offsetX = getUnitField(unit, 3);
            int offsetY = getUnitField(unit, 2);
            int dx = 4;
            int dy = -40;
            // Durations are in effect-clock units, with flag doubling the default. Types 25 and 41
            // use their own duration and offset. A start time of -1 means now.
            int duration = flag == 0 ? 650 : 1300;
            if (type == 25) {
                duration = 1000;
                dy = -50;
            } else if (type == 41) {
                duration = 1000;
                dx = -4;
                dy = -30;
            }
            int effectIndex;
            setEffectParams(effectIndex = spawnEffect(type, offsetX, offsetY, dx, dy, -1, duration), param, flag, 0);
        }
    }

}
