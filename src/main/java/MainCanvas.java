import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas
  implements Runnable
{
  public static int[] crcTable;
  public static int crc;
  public static int cellCursor;
  public static int cellTotal;
  public static boolean paused;
  public static final byte[] chunkIHDR = "IHDR".getBytes();
  public static final byte[] chunkPLTE = "PLTE".getBytes();
  public static final byte[] chunkTRNS = "tRNS".getBytes();
  public static final byte[] iendTag = "IEND".getBytes();
  public static final byte[] idatTag = "IDAT".getBytes();
  public static short[][] levelData;
  public static boolean loaded = false;
  public static byte[] readBuffer = new byte[4096];
  public static byte[] imageBuffer = new byte[33060];
  public static int lastSeenTime;
  public static boolean isPaused;
  public static int dataOffset;
  public static int lastCommand;
  public static byte[] scratchBuffer = new byte[33060];
  public static int scrollOffset2;
  public static Image[] sprites = new Image[442];
  public static int[] colorTable2 = new int[442];
  public static int frameIndex;
  public static Font smallFont = Font.getFont(64, 1, 8);
  public static Font boldFont = Font.getFont(64, 1, 0);
  public static Font largeFont = Font.getFont(64, 1, 16);
  public static Font plainFont = Font.getFont(0, 0, 8);
  public static int frameIndex2;
  public static int selectedIndex = -1;
  public static int selectedIndex2 = -1;
  public static Graphics cachedGraphics = null;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  public static int pageIndex2;
  public static int scrollX;
  public static int rowIndex;
  public static int frameDelta;
  public static boolean backspaced;
  public static int timer;
  public static boolean dirty2;
  public static int health2;
  public static int visibleCount;
  public static int cursorY3;
  public static int avgFrameTime;
  public static int cursorLimit;
  public static int[] frameTimes = new int[4];
  public static byte[] flags2;
  public static byte[] glyphWidths;
  public static short[] actionFlags;
  public static int[] paletteData;
  public static boolean initialized;
  public static boolean assetsReady;
  public static boolean paused2;
  public static int elapsedTicks2;
  public static DataInputStream dataStream;
  public static String[] strings = new String[298];
  public static int[] historyBuf = new int[20];
  public static boolean[] enabledFlags = new boolean[111];
  public static boolean[] keyEventPressed = new boolean[20];
  public static int fogLevel = 0;
  public static boolean headerLoaded;
  public static Graphics graphics;
  public static boolean inited = false;
  public static boolean resumePending;
  public static ByteArrayOutputStream outBuffer;
  public static DataOutputStream saveOut;
  public static ByteArrayInputStream byteInput;
  public static DataInputStream input;
  public static boolean inMenu;
  public static boolean gameRunning;
  public static boolean paused4;
  public static boolean hidden;
  public static boolean firstFrame;
  public static boolean autoAdvance;
  public static GameMidlet currentScreen;
  public static Thread gameThread;
  public static MainCanvas instance;
  public static int bonusCounter;
  public static Object keyLock = new Object();
  public static boolean didDraw;
  public static boolean inputHandled;
  public static boolean demoMode2;
  public static boolean choiceActive;
  public static boolean helpShown;
  public static boolean hasWon;
  public static int choiceIndex;
  public static String pendingText;
  public static int[] costs = new int[5];
  public static int[] bonusCounts = new int[5];
  public static int[] keyStates = new int[8];
  public static int dayCounter;
  public static int hoverSlot;
  public static int cursorX;
  public static int cursorY;
  public static int healthAmount;
  public static int firstVisible;
  public static int coins;
  public static int bonusPoints;
  public static int cursorLeft;
  public static int choiceOffset;
  public static int cachedIndex;
  public static int[] cachedBounds;
  public static String[] labels;
  public static int bonus;
  public static int lastScrollPos;
  public static int cursor;
  public static int bestPlacing;
  public static int maxTime;
  public static int flingSpeed;
  public static int accumulator;
  public static int levelTime;
  public static int coins2;
  public static int choiceTarget;
  public static String messageText;
  public static short[] runData = new short[900];
  public static short[] levelHeights = new short[150];
  public static short[] animFrames = new short[80];
  public static int goldCount;
  public static int laneIndex;
  public static int count;
  public static int lineCapacity;
  public static int enemyTimer;
  public static int ammo;
  public static int cursorX2;
  public static int cursorY2;
  public static int dragX;
  public static int dragY;
  public static int health;
  public static int ammoCount;
  public static int coinCount;
  public static int alpha;
  public static String dialogText;
  public static boolean dialogLocked;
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
  public static boolean isGameOver;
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
  public static boolean[] flags;
  public static int[] slotCosts;
  public static int[] enemyXs;
  public static boolean[] tileDataCached;
  public static int turnTimer;
  public static int[] bodyOffsets;
  public static int[] cardSizes;
  public static int[] cardPositions;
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
  public static int maxCost;
  public static int[] anchorPos;
  public static int[] posB;
  public static int[] cellOffsets;
  public static int[] gridCells;
  public static int[] offsets;
  public static int[] curPosFixed;
  public static int[] curPos;
  public static int[] rect;
  public static int[] mapWidths;
  public static int[] armorStats;
  public static int[] iconTable;
  public static int[] pathCosts;
  public static int[] buildingStats;
  public static byte[] fontGlyphs;
  public static int[] glyphOffsets;
  public static byte[] costTable;
  public static byte[] itemCount;
  public static int[] bulletX;
  public static short[] lineVertices;
  public static int[] bulletY;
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
  public static int[] itemTable;
  public static int[] currentCorners;
  public static byte[] paletteBuffer;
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
  public static byte[] musicData;
  public static byte[] effectData;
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
  public static byte[] enemyCountLeft;
  public static int[] frameIndexA;
  public static byte[] chipBytes;
  public static int[] frameIndexB;
  public static byte[] frameC;
  public static int[] frameIndexC;
  public static int mapWidth;
  public static int bossHealth;
  public static int bossMaxHealth;
  public static int bossPhase;
  public static int bulletCount;
  public static int enemyCount;
  public static int panelLevelD;
  public static int hitFlash;
  public static int explosionFrame;
  public static int comboTimer;
  public static int killCount;
  public static byte[] collisionData;
  public static byte[] decodedImage;
  public static int[] collisionRows;
  public static boolean emptyTextFlag;
  public static int menuCursor;
  public static int menuItemCount;
  public static int cellRowHeight;
  public static int cellColWidth;
  public static int pageIndex;
  public static String labelText;
  public static int cashTarget;
  public static int cursorRow;
  public static int cursorCol;
  public static int[] pathNodes;
  public static int distanceTravelled;
  public static int achievementBits;
  public static int flagMask;
  public static int endTime;
  public static int cycleLength;
  public static int difficultyFlags;
  public static int goalA;
  public static int bronzeScore;
  public static int audioVolume;
  public static int baseB;
  public static int stepCount;
  public static int stepTarget;
  public static int selectedId;
  public static int cursorIndex;
  public static int tickCount;
  public static int tickLimit;
  public static int stageIndex;
  public static int stageCount;
  public static boolean soundOn;
  public static boolean iconsLoaded;
  public static boolean cheatEnabled;
  public static int scoreShown;
  public static int scoreTarget;
  public static int[] levelBest;
  public static int[] highScores;
  public static int[] itemBaseValues;
  public static int[] cells;
  public static String languageCode;
  public static String hintText;
  public static String achievementMessage;
  public static int bonusTimer2;
  public static int currentSetIndex;
  public static boolean isFirstLevel;
  public static boolean isTutorialPending;
  public static boolean flagA;
  public static short[] shapeData;
  public static boolean autoFire;
  public static boolean flagC;
  public static boolean hasLoaded;
  public static boolean hasPendingUpgrade;
  public static boolean scrollPaused;
  public static boolean demoMode;
  public static boolean hasRedraw;
  public static int dropCount;
  public static int[] defaultSeeds;
  public static boolean hasPendingUpgradeFlag;
  public static int dropIndex2;
  public static int dropTotal;
  public static int[] colorTable;
  public static byte[] playerSave;
  public static int rowCount;
  public static int columnCount;
  public static int scrollOffset;
  public static boolean dirty;
  public static boolean exitRequested;
  public static int flagBits;
  public static int difficulty;
  public static int pendingEvent;
  public static int cameraOffset;
  public static int discount;
  public static int bombCount2;
  public static int itemCountB;
  public static int eventAIndex;
  public static int eventBIndex;
  public static boolean blocked;
  public static int[] bannerX;
  public static int[] bannerY;
  public static int[] bannerW;
  public static int[] achievementFlags;
  public static int screen;
  public static int substate;
  public static boolean isGameFinished;
  public static int progress;
  public static int startTick;
  public static int delay;
  public static int fadeMode;
  public static int layoutWidth;
  public static int layoutHeight;
  public static int stepId;
  public static int layoutY;
  public static int waitTicks;
  public static boolean[] cellVisible;
  public static boolean[] achievementFlags2;
  public static int cursorIndex2;

  private static void buildCrcTable()
  {
    // Table for the reflected CRC-32 with polynomial 0xEDB88320, the one PNG chunks use.
    crcTable = new int[256];
    for (int n = 0; n < 256; n++) {
      int value = n;
      for (int bit = 0; bit < 8; bit++) {
        if ((value & 0x1) != 0)
          value = -306674912 ^ value >>> 1;
        else {
          value >>>= 1;
        }
      }
      crcTable[n] = value;
    }
  }

  private static void updateCrc(byte[] data, int length)
  {
    // Built on first use. crc must be seeded by the caller and keeps running across calls.
    if (crcTable == null) {
      buildCrcTable();
    }
    for (int i = 0; i < length; i++)
      crc = crcTable[((crc ^ data[i]) & 0xFF)] ^ crc >>> 8;
  }

  private static void writeIntAt(int offset, int value)
  {
    readBuffer[offset] = (byte)(value >>> 24);
    readBuffer[(offset + 1)] = (byte)(value >>> 16 & 0xFF);
    readBuffer[(offset + 2)] = (byte)(value >>> 8 & 0xFF);
    readBuffer[(offset + 3)] = (byte)(value & 0xFF);
  }

  private static void appendBytes(byte[] data, int length)
  {
    for (int i = 0; i < length; i++)
      imageBuffer[(cellCursor++)] = data[i];
  }

  private static void appendInt(int value)
  {
    imageBuffer[(cellCursor++)] = (byte)(value >>> 24);
    imageBuffer[(cellCursor++)] = (byte)(value >>> 16);
    imageBuffer[(cellCursor++)] = (byte)(value >>> 8);
    imageBuffer[(cellCursor++)] = (byte)value;
  }

  private static void writeChunk(byte[] type, int length)
  {
    // A PNG chunk is a big-endian length, the four-byte type, the data, then a CRC-32 over type
    // and data only. The data must already be in readBuffer[0..length), so length cannot exceed
    // 4096. crc starts at all ones and is inverted at the end.
    crc = -1;
    appendInt(length);
    appendBytes(type, 4);
    appendBytes(readBuffer, length);
    updateCrc(type, 4);
    updateCrc(readBuffer, length);
    appendInt(crc ^ 0xFFFFFFFF);
  }

  // Builds an uncompressed PNG in imageBuffer from the raw pixels starting at pos.
  private static int encodeImage(int pos)
    throws Exception
  {
    cellCursor = 0;
    // PNG signature
    appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
    // rotateSprite sets isPaused, which swaps width and height because transposed rows have the
    // old height as their length.
    int width = isPaused ? lastCommand : dataOffset;
    int height = isPaused ? dataOffset : lastCommand;
    int mode = lastSeenTime;
    writeIntAt(0, width);
    writeIntAt(4, height);
    readBuffer[8] = 8;
    boolean hasAlpha = false;
    // Mode 255 means 4-byte RGBA pixels (PNG colour type 6). Any other value indexes a palette in
    // levelData, and pixels are one-byte indices (colour type 3). paused keeps this for flipSprite
    // and rotateSprite, which read it as the pixel size.
    if (mode == 255) hasAlpha = true;
    paused = hasAlpha;
    if (paused)
      readBuffer[9] = 6;
    else
      readBuffer[9] = 3;
    readBuffer[10] = 0;
    readBuffer[11] = 0;
    readBuffer[12] = 0;

    writeChunk(chunkIHDR, 13);

    if (mode != 255) {
      // Entry 0 is skipped. Its colour bytes stay as writeIntAt(0, width) left them in readBuffer.
      for (int p = 1; p < levelData[mode].length; p++) {
        int entry = levelData[mode][p];
        // Widens the 5- and 6-bit channels to 8 bits by repeating their top bits. Red 31 becomes
        // 248 + 7 = 255, green 63 becomes 252 + 3 = 255, and 0 stays 0.
        int red = entry >> 11 & 0x1F;
        readBuffer[(p * 3)] = (byte)((red << 3) + (red >> 2));
        int green = entry >> 5 & 0x3F;
        readBuffer[(p * 3 + 1)] = (byte)((green << 2) + (green >> 4));
        int blue = entry & 0x1F;
        readBuffer[(p * 3 + 2)] = (byte)((blue << 3) + (blue >> 2));
      }

      writeChunk(chunkPLTE, levelData[mode].length * 3 + 3);

      // This single tRNS byte covers only palette index 0. Its alpha is readBuffer[0], the top
      // byte of width, which is 0 because width comes from an unsigned short. So index 0 is fully
      // transparent and all later entries stay opaque.
      writeChunk(chunkTRNS, 1);
    }

    // Offset of the pixel data within the block saved by copyBlock. Both callers pass
    // scrollOffset2, so it is 0 here.
    frameIndex = pos - scrollOffset2;
    // zlib stream header
    readBuffer[0] = 120;
    readBuffer[1] = -38;
    writeChunk(idatTag, 2);

    int adler1 = 1;
    int adler2 = 0;
    int chunk;
    int out;
    int index = 0;

    // There is one unit per pixel plus one filter byte per row, e.g. a 10 x 4 image is 11 * 4 = 44
    // units. index counts units across all blocks, so index % (width + 1) == 0 marks a row's
    // filter byte, which is written as 0 (no filter).
    chunk = (width + 1) * height;
    int remaining = chunk;

    // pixel rows go out as stored deflate blocks, each row prefixed by a zero filter byte
    do
    {
      chunk = remaining;
      // Caps the units per stored block so the 5-byte block header plus data fits in readBuffer's
      // 4096 bytes. A palette unit is one byte, giving 5 + 4087 = 4092. An RGBA pixel unit is four
      // bytes, giving at most 5 + 1015 * 4 = 4065.
      if ((mode == 255) && (chunk > 1015))
        chunk = 1015;
      else if (chunk > 4087) {
        chunk = 4087;
      }
      remaining -= chunk;

      out = 0;
      if (mode == 255)
      {
        for (int k = 0; k < chunk; k++)
        {
          int value = 0;
          if (index % (width + 1) != 0) {
            int ch0 = imageBuffer[(pos++)];
            int ch1 = imageBuffer[(pos++)];
            int ch2 = imageBuffer[(pos++)];
            int ch3 = imageBuffer[(pos++)];

            if (ch3 < 0) ch3 += 256;
            if (ch2 < 0) ch2 += 256;
            if (ch1 < 0) ch1 += 256;
            if (ch0 < 0) ch0 += 256;
            // Source pixels are four bytes ch0..ch3. PNG RGBA order is ch2, ch1, ch0 then ch3, so
            // the first and third bytes trade places.
            readBuffer[(out++ + 5)] = (byte)ch2;
            adler1 += ch2;
            adler2 += adler1;
            // Adler-32 runs over the uncompressed bytes including filter bytes. Reducing by 65521
            // after every byte keeps both sums small enough that int never overflows, whatever the
            // image size.
            adler1 %= 65521;
            adler2 %= 65521;
            readBuffer[(out++ + 5)] = (byte)ch1;
            adler1 += ch1;
            adler2 += adler1;
            adler1 %= 65521;
            adler2 %= 65521;
            readBuffer[(out++ + 5)] = (byte)ch0;
            adler1 += ch0;
            adler2 += adler1;
            adler1 %= 65521;
            adler2 %= 65521;
            value = ch3;
          }
          index++;

          readBuffer[(out++ + 5)] = (byte)value;
          if (value < 0) value += 256;
          adler1 += value;
          adler2 += adler1;
          adler1 %= 65521;
          adler2 %= 65521;
        }

        // For RGBA the block length is the byte count rather than the unit count, since each
        // non-filter unit expanded to four bytes.
        chunk = out;
      }
      else
      {
        out = 0;
        for (int value = 0; out < chunk; out++)
        {
          value = 0;
          if (index % (width + 1) != 0)
          {
            value = imageBuffer[(pos++)];
          }
          index++;

          readBuffer[(out + 5)] = (byte)value;
          if (value < 0) value += 256;
          adler1 += value;
          adler2 += adler1;
          adler1 %= 65521;
          adler2 %= 65521;
        }
      }

      // The first byte of a stored deflate block holds BFINAL in its lowest bit and BTYPE 00 above
      // it. A stored block then skips to a byte boundary, so the byte is just 1 for the last block
      // and 0 otherwise. Being a do/while, even a zero-height image emits one empty final block.
      if (remaining == 0)
        readBuffer[0] = 1;
      else {
        readBuffer[0] = 0;
      }
      // LEN and its one's complement NLEN, both little-endian as deflate requires. For LEN 4087
      // (0x0FF7), NLEN is 0xF008.
      readBuffer[1] = (byte)(chunk & 0xFF);
      readBuffer[2] = (byte)(chunk >>> 8 & 0xFF);
      readBuffer[3] = (byte)((char)(65535 - chunk) & 0xFF);
      readBuffer[4] = (byte)((char)(65535 - chunk) >>> 8 & 0xFF);

      writeChunk(idatTag, chunk + 5);
    }
    while (remaining > 0);

    // Adler-32 checksum closes the zlib stream
    writeIntAt(0, (adler2 << 16) + adler1);
    writeChunk(idatTag, 4);

    writeChunk(iendTag, 0);

    cellTotal = cellCursor;
    // Returns the source position just past the last pixel read. cellTotal holds the PNG length at
    // the start of imageBuffer.
    return pos;
  }

  /**
   * Resource "p" holds an unsigned palette count, then per palette an unsigned entry count
   * followed by entryCount - 1 packed 5-6-5 shorts. Entry 0 is not stored and stays 0. Runs once;
   * on a read failure loaded stays false, so the next call tries again.
   */
  private static void loadPalettes()
  {
    if (loaded) {
      return;
    }
    try
    {
      openResource("p", 0L);
      int paletteCount;
      if ((paletteCount = dataStream.readByte()) < 0) paletteCount += 256;
      levelData = new short[paletteCount][];
      for (int p = 0; p < paletteCount; p++) {
        int entryCount;
        if ((entryCount = dataStream.readByte()) < 0) entryCount += 256;
        levelData[p] = new short[entryCount];
        for (int e = 1; e < entryCount; e++)
          levelData[p][e] = dataStream.readShort();
      }
      loaded = true;
    } catch (Exception ex) {
    }
  }

  private static Image createImageFrom(byte[] data, int offset, int length)
  {
    Image image;
    return image = Image.createImage(data, offset, length);
  }

  /**
   * Keeps an untouched copy of the pixels. Every transform reads scratchBuffer and writes into
   * imageBuffer, so each copy is built from the original and a reorder never reads a pixel it
   * already overwrote.
   */
  private static void copyBlock(int start, int count)
  {
    scrollOffset2 = start;
    for (int i = 0; i < count; i++)
      scratchBuffer[i] = imageBuffer[(i + start)];
  }

  /**
   * Mirrors the pixels back into imageBuffer at scrollOffset2. Clearing isPaused keeps width and
   * height unswapped. paused, set by the last encodeImage, selects 4 or 1 bytes per pixel.
   */
  private static void flipSprite(boolean flipX, boolean flipY)
  {
    isPaused = false;
    int step = 1;
    int rowSkip = 0;
    int pos = scrollOffset2 + frameIndex;
    int srcPos = frameIndex;

    if (flipX) {
      step = -1;
      pos += (paused ? (dataOffset - 1) * 4 : dataOffset - 1);
      if (!flipY)
        rowSkip = dataOffset * 2;
    }
    if (flipY) {
      pos += (paused ? dataOffset * (lastCommand - 1) * 4 : dataOffset * (lastCommand - 1));
      // Starting on the last row leaves pos one row further after each row, so -2 * width moves
      // back to the start of the row above. With both flips the walk runs backwards through the
      // whole image and rowSkip stays 0.
      if (!flipX)
        rowSkip = -dataOffset * 2;
    }
    for (int y = 0; y < lastCommand; y++) {
      for (int x = 0; x < dataOffset; x++) {
        imageBuffer[pos] = scratchBuffer[srcPos];
        if (paused) {
          imageBuffer[(pos + 1)] = scratchBuffer[(srcPos + 1)];
          imageBuffer[(pos + 2)] = scratchBuffer[(srcPos + 2)];
          imageBuffer[(pos + 3)] = scratchBuffer[(srcPos + 3)];
          pos += step * 4;
          srcPos += 4;
        } else {
          pos += step;
          srcPos++;
        }
      }
      pos += (paused ? rowSkip * 4 : rowSkip);
    }
  }

  // Writes the pixels transposed; the stored width and height are swapped as well.
  private static void rotateSprite(boolean flipX, boolean flipY)
  {
    isPaused = true;
    imageBuffer[scrollOffset2] = scratchBuffer[2];
    imageBuffer[(scrollOffset2 + 1)] = scratchBuffer[3];
    imageBuffer[(scrollOffset2 + 2)] = scratchBuffer[0];
    imageBuffer[(scrollOffset2 + 3)] = scratchBuffer[1];
    // Each source row becomes an output column, and colStep = height moves down one output row.
    // After a source row pos is width * height further on, and rowSkip returns it to the top of
    // the next column. For width 2 and height 3, row 0 lands at 0 and 3, then 6 - 6 + 1 = 1.
    int colStep = lastCommand;
    int rowSkip = -dataOffset * lastCommand + 1;
    int pos = scrollOffset2 + frameIndex;
    int srcPos = frameIndex;
    if ((flipX) && (flipY)) {
      colStep = -lastCommand;
      rowSkip = lastCommand * dataOffset - 1;
      pos += (paused ? (dataOffset * lastCommand - 1) * 4 : dataOffset * lastCommand - 1);
    } else if (flipX) {
      rowSkip = -lastCommand * dataOffset - 1;
      pos += (paused ? (lastCommand - 1) * 4 : lastCommand - 1);
    } else if (flipY) {
      rowSkip = lastCommand * dataOffset + 1;
      colStep = -lastCommand;
      pos += (paused ? lastCommand * (dataOffset - 1) * 4 : lastCommand * (dataOffset - 1));
    }
    for (int y = 0; y < lastCommand; y++) {
      for (int x = 0; x < dataOffset; x++) {
        imageBuffer[pos] = scratchBuffer[srcPos];
        if (paused) {
          imageBuffer[(pos + 1)] = scratchBuffer[(srcPos + 1)];
          imageBuffer[(pos + 2)] = scratchBuffer[(srcPos + 2)];
          imageBuffer[(pos + 3)] = scratchBuffer[(srcPos + 3)];
          pos += colStep * 4;
          srcPos += 4;
        } else {
          pos += colStep;
          srcPos++;
        }
      }
      pos += (paused ? rowSkip * 4 : rowSkip);
    }
  }

  private static void applyTransform(int mode)
    throws Exception
  {
    for (int i = 0; i < frameIndex; i++)
      imageBuffer[(i + scrollOffset2)] = scratchBuffer[i];
    // Codes 1 to 7 pick a mirror or a transposed copy. The result is then re-encoded as a fresh
    // PNG at the start of imageBuffer.
    switch (mode) {
    case 7:
      rotateSprite(true, true);
      break;
    case 2:
      flipSprite(true, true);
      break;
    case 6:
      rotateSprite(false, false);
      break;
    case 4:
      flipSprite(true, false);
      break;
    case 3:
      rotateSprite(false, true);
      break;
    case 1:
      rotateSprite(true, false);
      break;
    case 5:
      flipSprite(false, true);
    }

    encodeImage(scrollOffset2);
  }

  private static int findIndexFor(int index, int value)
  {
    // actionFlags[312 + index] is the base sprite. colorTable2 at each position holds the
    // transform code of the following sprite, and 15 ends the list. So the scan returns the copy
    // made with code value, or the base when value is 0; an absent code stops on the entry holding
    // 15.
    int idx = actionFlags[(312 + index)];
    if (value != 0) {
      int code;
      do {
        if ((code = colorTable2[idx]) == 15)
          return idx;
        idx++;
      }
      while (code != value);
    }
    return idx;
  }

  private static int spriteHeight(int index)
  {
    // Base sprite of the group. It must already be loaded, or sprites holds null there.
    int spriteIndex = findIndexFor(index, 0);
    return sprites[spriteIndex].getHeight();
  }

  private static int spriteWidth(int index)
  {
    int spriteIndex = findIndexFor(index, 0);
    return sprites[spriteIndex].getWidth();
  }

  private static void loadSpriteGroup(int group)
  {
    // actionFlags[299 + group] is the group's first sprite index and actionFlags[300 + group] is
    // one past its last. A non-null first sprite counts as the whole group being loaded.
    int index = actionFlags[(299 + group)];
    loadPalettes();
    if (sprites[index] != null) {
      return;
    }
    try
    {
      openResource(new StringBuffer().append("g").append(group).toString(), 0L);
      while (index < actionFlags[(299 + (group + 1))]) {
        advanceFrame(2, index);
        index = loadSpriteAt(index);
      }
      closeResource();
    } catch (Exception ex) {
    }
  }

  private static int loadSpriteAt(int index) {
    try {
      dataOffset = dataStream.readUnsignedShort();
      lastCommand = dataStream.readUnsignedShort();
      lastSeenTime = dataStream.readUnsignedByte();
      // Pixel bytes are width * height, times 4 when mode is 255, e.g. 16 x 16 RGBA is 1024 bytes.
      int size =  (lastSeenTime == 255 ? dataOffset * 4 : dataOffset) * lastCommand;
      int start;
      // Pixels go at the end of imageBuffer, away from offset 0 where encodeImage writes the PNG.
      readResource(start = 33060 - size - 1, size, imageBuffer);
      isPaused = false;
      copyBlock(start, size);
      encodeImage(start);
      sprites[index] = createImageFrom(imageBuffer, 0, cellTotal);
      int count;
      byte readByte;
      // The low four bits give how many transformed copies follow; the upper bits are ignored.
      if ((count = (readByte = dataStream.readByte()) & 0xF) > 0) {
        int[] codes = new int[count];
        for (int k = 0; k < count; k++)
          codes[k] = dataStream.readByte();
        // each transform code adds a flipped or rotated copy right after the base sprite
        for (int k = 0; k < count; k++) {
          applyTransform(codes[k]);
          sprites[(index + 1)] = createImageFrom(imageBuffer, 0, cellTotal);
          colorTable2[index] = codes[k];
          index++;
        }
        // Marks the last copy so findIndexFor stops there. It is written only when there is at
        // least one copy.
        colorTable2[index] = 15;
      }
    }
    catch (Exception ex)
    {
    }

    // Next free sprite index, past the base and its copies. It is returned even after a read
    // failure.
    return index + 1;
  }
}
