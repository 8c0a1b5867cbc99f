import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas
  implements Runnable
{
  public static int[] crcTable;
  public static int crc;
  public static int pngPos;
  public static int pngLength;
  public static boolean rgbaPixels;
  public static final byte[] chunkIHDR = "IHDR".getBytes();
  public static final byte[] chunkPLTE = "PLTE".getBytes();
  public static final byte[] chunkTRNS = "tRNS".getBytes();
  public static final byte[] iendTag = "IEND".getBytes();
  public static final byte[] idatTag = "IDAT".getBytes();
  public static short[][] palettes;
  public static boolean palettesLoaded = false;
  public static byte[] chunkData = new byte[4096];
  public static byte[] imageBuffer = new byte[33060];
  public static int pixelMode;
  public static boolean imageRotated;
  public static int imageWidth;
  public static int imageHeight;
  public static byte[] scratchBuffer = new byte[33060];
  public static int pixelStart;
  public static Image[] sprites = new Image[442];
  public static int[] transformCodes = new int[442];
  public static int pixelOffset;
  public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int outlineColor;
  public static int currentFont = -1;
  public static int fontFrame = -1;
  public static Graphics fontGraphics = null;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  public static int frameCount;
  public static int gameTime;
  public static int playTime;
  public static int frameDelta;
  public static boolean blinkOn;
  public static int lastBlinkTime;
  public static boolean playTimeStopped;
  public static int realTime;
  public static int previousTime;
  public static int sampleCount;
  public static int averageFrameTime;
  public static int startTime;
  public static int[] timeSamples = new int[4];
  public static byte[] options;
  public static byte[] glyphData;
  public static short[] dataTable;
  public static int[] resourceOffsets;
  public static boolean initialized;
  public static boolean assetsReady;
  public static boolean loadingRequested;
  public static int loadingDots;
  public static DataInputStream resourceStream;
  public static String[] strings = new String[298];
  public static int[] keyQueue = new int[20];
  public static boolean[] keysDown = new boolean[111];
  public static boolean[] keyQueuePressed = new boolean[20];
  public static int keyQueueSize = 0;
  public static boolean keyEventSeen;
  public static Graphics graphics;
  public static boolean paintRequested = false;
  public static boolean paintDone;
  public static ByteArrayOutputStream outBuffer;
  public static DataOutputStream saveOut;
  public static ByteArrayInputStream byteInput;
  public static DataInputStream input;
  public static boolean gameInProgress;
  public static boolean inGame;
  public static boolean forcedPaint;
  public static boolean hidden;
  public static boolean repaintPending;
  public static boolean fullRedraw;
  public static GameMidlet gameMidlet;
  public static Thread gameThread;
  public static MainCanvas instance;
  public static int lastInputTime;
  public static Object keyLock = new Object();
  public static boolean menuDrawn;
  public static boolean menuDone;
  public static boolean splashActive;
  public static boolean confirmActive;
  public static boolean splashReady;
  public static boolean menuGraphicsLoaded;
  public static int confirmItem;
  public static String confirmText;
  public static int[] menuStack = new int[5];
  public static int[] selectionStack = new int[5];
  public static int[] visibleItems = new int[8];
  public static int menuDepth;
  public static int selection;
  public static int itemCount;
  public static int menuType;
  public static int menuTitle;
  public static int scrollTop;
  public static int pendingMenu;
  public static int pendingGameMenu;
  public static int visibleRows;
  public static int confirmScroll;
  public static int scoreTableId;
  public static int[] scoreTable;
  public static String[] scoreNames;
  public static int scrollPos;
  public static int lastScrollPos;
  public static int scrollDuration;
  public static int scrollStartTime;
  public static int scrollDistance;
  public static int flingSpeed;
  public static int accumulator;
  public static int scrollMode;
  public static int savedScrollMode;
  public static int dialogScrollMode;
  public static String messageText;
  public static short[] layoutCommands = new short[900];
  public static short[] lineTops = new short[150];
  public static short[] layoutImages = new short[80];
  public static int layoutCommandLength;
  public static int layoutImageLength;
  public static int scrollLines;
  public static int lineTopCount;
  public static int textViewHeight;
  public static int textHeight;
  public static int layoutId;
  public static int dialogLayoutId;
  public static int linesPerPage;
  public static int pageCount;
  public static int lastScrollLine;
  public static int dialogFont;
  public static int dialogWrapWidth;
  public static int dialogViewHeight;
  public static String dialogText;
  public static boolean dialogCentered;
  public static int dialogPosX;
  public static int dialogPosY;
  public static int dialogSizeX;
  public static int dialogSizeY;
  public static int dialogTextX;
  public static int dialogTextY;
  public static int boxX;
  public static int boxY;
  public static int boxW;
  public static int panelHeight;
  public static int textOriginX;
  public static int textOriginY;
  public static int widestLine;
  public static int textFont;
  public static int currentLine;
  public static boolean layoutReady;
  public static String playerName;
  public static int entryLeftText;
  public static boolean inNameEntry;
  public static int maxNameLength;
  public static int lastDigit;
  public static int lastDigitTime;
  public static int tapIndex;
  public static byte[] nameKeyStarts;
  public static byte[] nameKeyChars;
  public static boolean done;
  public static Random random;
  public static int loadedGroups;
  public static int loadedStrings;
  public static int[] mapArtCache;
  public static boolean[] mapArtCached;
  public static int[] mapCellCache;
  public static int[] mapCellStarts;
  public static boolean[] mapCellsCached;
  public static int lastRedrawTime;
  public static int[] patternPlaces;
  public static int[] headPlaces;
  public static int[] artWindows;
  public static int[] figurePlaces;
  public static byte[] saveBytes;
  public static byte[] levelScoreBytes;
  public static boolean dirtyFlag;
  public static int[] effectSlots;
  public static boolean effectsActive;
  public static int effectClock;
  public static int popupShiftX;
  public static int popupShiftY;
  public static int lastPopupTime;
  public static int[] phaseStack;
  public static int phaseDepth;
  public static int phaseTime;
  public static int savedPhaseTime;
  public static int[] cameraTarget;
  public static int[] cameraFixed;
  public static int[] viewOrigin;
  public static int[] viewSize;
  public static int[] viewport;
  public static int[] curPosFixed;
  public static int[] cursorTarget;
  public static int[] rect;
  public static int[] markerRect;
  public static int[] mapMarkers;
  public static int[] slots;
  public static int[] customerStats;
  public static int[] animTable;
  public static byte[] styleShapes;
  public static int[] styleShapeIndex;
  public static byte[] tipPercents;
  public static byte[] orderMasks;
  public static int[] orderMaskRanges;
  public static short[] pathPoints;
  public static int[] palette;
  public static byte[] orderFamilies;
  public static int[] unitRecords;
  public static int unitRecordCount;
  public static int unitTypesPresent;
  public static byte[] registerQueue;
  public static int mapCols;
  public static int mapRows;
  public static int cellArea;
  public static int family5Cell;
  public static int registerCell;
  public static int[] cells;
  public static int[] mapArt;
  public static byte[] cursorStops;
  public static byte[] mapSizes;
  public static int[] levelCellCounts;
  public static int levelStatus;
  public static int brightness;
  public static int targetBrightness;
  public static int endingPhase;
  public static int doorColumn;
  public static int charmCharges;
  public static int coffeeCups;
  public static int brewTimer;
  public static int usedSpecials;
  public static int musicTimer;
  public static int treatsTimer;
  public static int happyHourTimer;
  public static byte[] nodeFlags;
  public static byte[] blockedCells;
  public static short[] pathNodes;
  public static int freeNode;
  public static int openListHead;
  public static int goalX;
  public static int goalY;
  public static int pathStartTime;
  public static int nodesAdded;
  public static int nodesExpanded;
  public static int improvedCount;
  public static int gridStride;
  public static int spawnTimer;
  public static int playerSlot;
  public static int coffeeHelper;
  public static int washHelper;
  public static int dryerHelper;
  public static byte[] trimShapes;
  public static int[] trimShapeIndex;
  public static byte[] wheelShapes;
  public static int[] wheelShapeIndex;
  public static byte[] shadeShapes;
  public static int[] shadeShapeIndex;
  public static int dialogType;
  public static int dialogEntity;
  public static int dialogCustomerType;
  public static int artChoice;
  public static int colorChoice;
  public static int trimChoice;
  public static int patternChoice;
  public static int badgeChoice;
  public static int wheelChoice;
  public static int optionCount;
  public static int selectedOption;
  public static byte[] optionOutcomes;
  public static byte[] decodedImage;
  public static int[] optionTexts;
  public static boolean promptShown;
  public static int dialogUnit;
  public static int dialogServiceTime;
  public static int dialogWidth;
  public static int dialogHeight;
  public static int titleHeight;
  public static String labelText;
  public static int labelTextWidth;
  public static int cursorCol;
  public static int cursorRow;
  public static int[] cameraBounds;
  public static int levelElapsed;
  public static int orderMask;
  public static int familyMask;
  public static int endTime;
  public static int cycleLength;
  public static int customerTypes;
  public static int goalScore;
  public static int expertScore;
  public static int earnedScore;
  public static int tipScore;
  public static int servedCount;
  public static int lostCount;
  public static int numberWidth;
  public static int buttonCount;
  public static int activeButton;
  public static int buttonMask;
  public static int readyMask;
  public static int activeTool;
  public static boolean resumingSave;
  public static boolean inTutorial;
  public static boolean isGameFinished;
  public static int accumulatedTime;
  public static int timeCarry;
  public static int[] levelTable;
  public static int[] levelBestScores;
  public static int[] prices;
  public static int[] stationColors;
  public static String resultText;
  public static String bestText;
  public static String achievementMessage;
  public static int previousBest;
  public static int currentSetIndex;
  public static boolean endlessMapLoaded;
  public static boolean headerLoaded;
  public static boolean iconsLoaded;
  public static short[] sineTable;
  public static boolean skipShop;
  public static boolean tutorialDue;
  public static boolean tutorialFromMenu;
  public static boolean highlightHidden;
  public static boolean inputLocked;
  public static boolean fireLocked;
  public static boolean tablesLoaded;
  public static int offeredUnits;
  public static int[] unitPrices;
  public static boolean infoBoxShown;
  public static int infoBoxTime;
  public static int infoPadding;
  public static int[] infoBoxRect;
  public static byte[] purchaseCounts;
  public static int splashScrollTime;
  public static int splashLabel;
  public static int scrollOffset;
  public static boolean scrollPaused;
  public static boolean endlessMode;
  public static int endlessUnlocks;
  public static int endlessState;
  public static int lostCustomer;
  public static int startMoodCut;
  public static int moodTimeCut;
  public static int endlessCoffeeLevel;
  public static int endlessCharmLevel;
  public static int scoreEventIndex;
  public static int servedEventIndex;
  public static boolean actionsChanged;
  public static int[] scoreEvents;
  public static int[] servedEvents;
  public static int[] familyOrders;
  public static int[] panelLayout;
  public static int panelKind;
  public static int revealStage;
  public static boolean dirty;
  public static int progress;
  public static int startTick;
  public static int delay;
  public static int panelAlign;
  public static int stepId;
  public static int waitTicks;
  public static int stepCount;
  public static int stepTarget;
  public static int selectedId;
  public static boolean[] awardsEarned;
  public static boolean[] newAwards;
  public static int cursorIndex;
    private static final int DEFAULT_FONT_HEIGHT = 14;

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
    chunkData[offset] = (byte)(value >>> 24);
    chunkData[(offset + 1)] = (byte)(value >>> 16 & 0xFF);
    chunkData[(offset + 2)] = (byte)(value >>> 8 & 0xFF);
    chunkData[(offset + 3)] = (byte)(value & 0xFF);
  }

  private static void appendBytes(byte[] data, int length)
  {
    for (int i = 0; i < length; i++)
      imageBuffer[(pngPos++)] = data[i];
  }

  private static void appendInt(int value)
  {
    imageBuffer[(pngPos++)] = (byte)(value >>> 24);
    imageBuffer[(pngPos++)] = (byte)(value >>> 16);
    imageBuffer[(pngPos++)] = (byte)(value >>> 8);
    imageBuffer[(pngPos++)] = (byte)value;
  }

  private static void writeChunk(byte[] type, int length)
  {
    // A PNG chunk is a big-endian length, the four-byte type, the data, then a CRC-32 over type
    // and data only. The data must already be in chunkData[0..length), so length cannot exceed
    // 4096. crc starts at all ones and is inverted at the end.
    crc = -1;
    appendInt(length);
    appendBytes(type, 4);
    appendBytes(chunkData, length);
    updateCrc(type, 4);
    updateCrc(chunkData, length);
    appendInt(crc ^ 0xFFFFFFFF);
  }

  // Builds an uncompressed PNG in imageBuffer from the raw pixels starting at pos.
  private static int encodeImage(int pos)
    throws Exception
  {
    pngPos = 0;
    // PNG signature
    appendBytes(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 }, 8);
    // rotateSprite sets imageRotated, which swaps width and height because transposed rows have
    // the old height as their length.
    int width = imageRotated ? imageHeight : imageWidth;
    int height = imageRotated ? imageWidth : imageHeight;
    int mode = pixelMode;
    writeIntAt(0, width);
    writeIntAt(4, height);
    chunkData[8] = 8;
    boolean hasAlpha = false;
    // Mode 255 means 4-byte RGBA pixels (PNG colour type 6). Any other value indexes a palette in
    // palettes, and pixels are one-byte indices (colour type 3). rgbaPixels keeps this for
    // flipSprite and rotateSprite, which read it as the pixel size.
    if (mode == 255) hasAlpha = true;
    rgbaPixels = hasAlpha;
    if (rgbaPixels)
      chunkData[9] = 6;
    else
      chunkData[9] = 3;
    chunkData[10] = 0;
    chunkData[11] = 0;
    chunkData[12] = 0;

    writeChunk(chunkIHDR, 13);

    if (mode != 255) {
      // Entry 0 is skipped. Its colour bytes stay as writeIntAt(0, width) left them in chunkData.
      for (int p = 1; p < palettes[mode].length; p++) {
        int entry = palettes[mode][p];
        // Widens the 5- and 6-bit channels to 8 bits by repeating their top bits. Red 31 becomes
        // 248 + 7 = 255, green 63 becomes 252 + 3 = 255, and 0 stays 0.
        int red = entry >> 11 & 0x1F;
        chunkData[(p * 3)] = (byte)((red << 3) + (red >> 2));
        int green = entry >> 5 & 0x3F;
        chunkData[(p * 3 + 1)] = (byte)((green << 2) + (green >> 4));
        int blue = entry & 0x1F;
        chunkData[(p * 3 + 2)] = (byte)((blue << 3) + (blue >> 2));
      }

      writeChunk(chunkPLTE, palettes[mode].length * 3);

      // This single tRNS byte covers only palette index 0. Its alpha is chunkData[0], the top
      // byte of width, which is 0 because width comes from an unsigned short. So index 0 is fully
      // transparent and all later entries stay opaque.
      writeChunk(chunkTRNS, 1);
    }

    // Offset of the pixel data within the block saved by copyBlock. Both callers pass
    // pixelStart, so it is 0 here.
    pixelOffset = pos - pixelStart;
    // zlib stream header
    chunkData[0] = 120;
    chunkData[1] = -38;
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
      // Caps the units per stored block so the 5-byte block header plus data fits in chunkData's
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
            chunkData[(out++ + 5)] = (byte)ch2;
            adler1 += ch2;
            adler2 += adler1;
            // Adler-32 runs over the uncompressed bytes including filter bytes. Reducing by 65521
            // after every byte keeps both sums small enough that int never overflows, whatever the
            // image size.
            adler1 %= 65521;
            adler2 %= 65521;
            chunkData[(out++ + 5)] = (byte)ch1;
            adler1 += ch1;
            adler2 += adler1;
            adler1 %= 65521;
            adler2 %= 65521;
            chunkData[(out++ + 5)] = (byte)ch0;
            adler1 += ch0;
            adler2 += adler1;
            adler1 %= 65521;
            adler2 %= 65521;
            value = ch3;
          }
          index++;

          chunkData[(out++ + 5)] = (byte)value;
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

          chunkData[(out + 5)] = (byte)value;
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
        chunkData[0] = 1;
      else {
        chunkData[0] = 0;
      }
      // LEN and its one's complement NLEN, both little-endian as deflate requires. For LEN 4087
      // (0x0FF7), NLEN is 0xF008.
      chunkData[1] = (byte)(chunk & 0xFF);
      chunkData[2] = (byte)(chunk >>> 8 & 0xFF);
      chunkData[3] = (byte)((char)(65535 - chunk) & 0xFF);
      chunkData[4] = (byte)((char)(65535 - chunk) >>> 8 & 0xFF);

      writeChunk(idatTag, chunk + 5);
    }
    while (remaining > 0);

    // Adler-32 checksum closes the zlib stream
    writeIntAt(0, (adler2 << 16) + adler1);
    writeChunk(idatTag, 4);

    writeChunk(iendTag, 0);

    pngLength = pngPos;
    // Returns the source position just past the last pixel read. pngLength holds the PNG length at
    // the start of imageBuffer.
    return pos;
  }

  /**
   * Resource "p" holds an unsigned palette count, then per palette an unsigned entry count
   * followed by entryCount - 1 packed 5-6-5 shorts. Entry 0 is not stored and stays 0. Runs once;
   * on a read failure palettesLoaded stays false, so the next call tries again.
   */
  private static void loadPalettes()
  {
    if (palettesLoaded) {
      return;
    }
    try
    {
      openResource("p", 0L);
      int paletteCount;
      if ((paletteCount = resourceStream.readByte()) < 0) paletteCount += 256;
      palettes = new short[paletteCount][];
      for (int p = 0; p < paletteCount; p++) {
        int entryCount;
        if ((entryCount = resourceStream.readByte()) < 0) entryCount += 256;
        palettes[p] = new short[entryCount];
        for (int e = 1; e < entryCount; e++)
          palettes[p][e] = resourceStream.readShort();
      }
      palettesLoaded = true;
    } catch (Exception ex) {
    }
  }

  private static Image createImageFrom(byte[] data, int offset, int length)
  {
    return Image.createImage(data, offset, length);
  }

  /**
   * Keeps an untouched copy of the pixels. Every transform reads scratchBuffer and writes into
   * imageBuffer, so each copy is built from the original and a reorder never reads a pixel it
   * already overwrote.
   */
  private static void copyBlock(int start, int count)
  {
    pixelStart = start;
    for (int i = 0; i < count; i++)
      scratchBuffer[i] = imageBuffer[(i + start)];
  }

  /**
   * Mirrors the pixels back into imageBuffer at pixelStart. Clearing imageRotated keeps width and
   * height unswapped. rgbaPixels, set by the last encodeImage, selects 4 or 1 bytes per pixel.
   */
  private static void flipSprite(boolean flipX, boolean flipY)
  {
    imageRotated = false;
    int step = 1;
    int rowSkip = 0;
    int pos = pixelStart + pixelOffset;
    int srcPos = pixelOffset;

    if (flipX) {
      step = -1;
      pos += (rgbaPixels ? (imageWidth - 1) * 4 : imageWidth - 1);
      if (!flipY)
        rowSkip = imageWidth * 2;
    }
    if (flipY) {
      pos += (rgbaPixels ? imageWidth * (imageHeight - 1) * 4 : imageWidth * (imageHeight - 1));
      // Starting on the last row leaves pos one row further after each row, so -2 * width moves
      // back to the start of the row above. With both flips the walk runs backwards through the
      // whole image and rowSkip stays 0.
      if (!flipX)
        rowSkip = -imageWidth * 2;
    }
    for (int y = 0; y < imageHeight; y++) {
      for (int x = 0; x < imageWidth; x++) {
        imageBuffer[pos] = scratchBuffer[srcPos];
        if (rgbaPixels) {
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
      pos += (rgbaPixels ? rowSkip * 4 : rowSkip);
    }
  }

  // Writes the pixels transposed; the stored width and height are swapped as well.
  private static void rotateSprite(boolean flipX, boolean flipY)
  {
    imageRotated = true;
    imageBuffer[pixelStart] = scratchBuffer[2];
    imageBuffer[(pixelStart + 1)] = scratchBuffer[3];
    imageBuffer[(pixelStart + 2)] = scratchBuffer[0];
    imageBuffer[(pixelStart + 3)] = scratchBuffer[1];
    // Each source row becomes an output column, and colStep = height moves down one output row.
    // After a source row pos is width * height further on, and rowSkip returns it to the top of
    // the next column. For width 2 and height 3, row 0 lands at 0 and 3, then 6 - 6 + 1 = 1.
    int colStep = imageHeight;
    int rowSkip = -imageWidth * imageHeight + 1;
    int pos = pixelStart + pixelOffset;
    int srcPos = pixelOffset;
    if ((flipX) && (flipY)) {
      colStep = -imageHeight;
      rowSkip = imageHeight * imageWidth - 1;
      pos += (rgbaPixels ? (imageWidth * imageHeight - 1) * 4 : imageWidth * imageHeight - 1);
    } else if (flipX) {
      rowSkip = -imageHeight * imageWidth - 1;
      pos += (rgbaPixels ? (imageHeight - 1) * 4 : imageHeight - 1);
    } else if (flipY) {
      rowSkip = imageHeight * imageWidth + 1;
      colStep = -imageHeight;
      pos += (rgbaPixels ? imageHeight * (imageWidth - 1) * 4 : imageHeight * (imageWidth - 1));
    }
    for (int y = 0; y < imageHeight; y++) {
      for (int x = 0; x < imageWidth; x++) {
        imageBuffer[pos] = scratchBuffer[srcPos];
        if (rgbaPixels) {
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
      pos += (rgbaPixels ? rowSkip * 4 : rowSkip);
    }
  }

  private static void applyTransform(int mode)
    throws Exception
  {
    for (int i = 0; i < pixelOffset; i++)
      imageBuffer[(i + pixelStart)] = scratchBuffer[i];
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

    encodeImage(pixelStart);
  }

  private static int findSpriteImage(int logicalSprite, int transformCode)
  {
    // dataTable[312 + logicalSprite] is the base sprite. transformCodes at each position holds the
    // transform code of the following sprite, and 15 ends the list. So the scan returns the copy
    // made with transformCode, or the base when transformCode is 0; an absent code stops on the
    // entry holding 15.
    int idx = dataTable[(312 + logicalSprite)];
    if (transformCode != 0) {
      int code;
      do {
        if ((code = transformCodes[idx]) == 15)
          return idx;
        idx++;
      }
      while (code != transformCode);
    }
    return idx;
  }

  private static int getSpriteHeight(int index)
  {
    // Base sprite of the group. It must already be loaded, or sprites holds null there.
    int spriteIndex = findSpriteImage(index, 0);
    return sprites[spriteIndex].getHeight();
  }

  private static int getSpriteWidth(int index)
  {
    int spriteIndex = findSpriteImage(index, 0);
    return sprites[spriteIndex].getWidth();
  }

  private static void loadSpriteGroup(int group)
  {
    // dataTable[299 + group] is the group's first sprite index and dataTable[300 + group] is
    // one past its last. A non-null first sprite counts as the whole group being loaded.
    int index = dataTable[(299 + group)];
    loadPalettes();
    if (sprites[index] != null) {
      return;
    }
    try
    {
      openResource(new StringBuffer().append("g").append(group).toString(), 0L);
      while (index < dataTable[(299 + (group + 1))]) {
        loadingStep(2, index);
        index = loadSpriteAt(index);
      }
      closeResource();
    } catch (Exception ex) {
    }
  }

  private static int loadSpriteAt(int index) {
    try {
      imageWidth = resourceStream.readUnsignedShort();
      imageHeight = resourceStream.readUnsignedShort();
      pixelMode = resourceStream.readUnsignedByte();
      // Pixel bytes are width * height, times 4 when mode is 255, e.g. 16 x 16 RGBA is 1024 bytes.
      int size =  (pixelMode == 255 ? imageWidth * 4 : imageWidth) * imageHeight;
      int start;
      // Pixels go at the end of imageBuffer, away from offset 0 where encodeImage writes the PNG.
      readFully(start = 33060 - size - 1, size, imageBuffer);
      imageRotated = false;
      copyBlock(start, size);
      encodeImage(start);
      sprites[index] = createImageFrom(imageBuffer, 0, pngLength);
      int count;
      // The low four bits give how many transformed copies follow; the upper bits are ignored.
      if ((count = resourceStream.readByte() & 0xF) > 0) {
        int[] codes = new int[count];
        for (int k = 0; k < count; k++)
          codes[k] = resourceStream.readByte();
        // each transform code adds a flipped or rotated copy right after the base sprite
        for (int k = 0; k < count; k++) {
          applyTransform(codes[k]);
          sprites[(index + 1)] = createImageFrom(imageBuffer, 0, pngLength);
          transformCodes[index] = codes[k];
          index++;
        }
        // Marks the last copy so findSpriteImage stops there. It is written only when there is at
        // least one copy.
        transformCodes[index] = 15;
      }
    }
    catch (Exception ex)
    {
    }

    // Next free sprite index, past the base and its copies. It is returned even after a read
    // failure.
    return index + 1;
  }

  /**
   * Offsets are computed here and the image is drawn with anchor 0, which Graphics treats as
   * top-left.
   */
  private static void drawFrameSprite(int sprite, int x, int y, int anchor, int transform) {
    int width = getSpriteWidth(sprite);
    int height = getSpriteHeight(sprite);
    // these transforms swap the sprite's width and height
    if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
      int swap = width;
      width = height;
      height = swap;
    }
    // The anchor is applied to the size after the width/height swap above, so rotated sprites stay
    // aligned.
    int drawX = x - anchorOffsetX(anchor, width);
    int drawY = y - anchorOffsetY(anchor, height);
    int image = findSpriteImage(sprite, transform);
    graphics.drawImage(sprites[image], drawX, drawY, 0);
  }

  /**
   * Flag 1 centres and flag 8 right-aligns, as Graphics.HCENTER and RIGHT do; if both are set,
   * centring wins.
   */
  private static int anchorOffsetX(int anchor, int size) {
    if ((anchor & 1) != 0) {
      return size >> 1;
    }
    if ((anchor & 8) != 0) {
      return size;
    }
    return 0;
  }

  /**
   * Flag 2 centres and flag 32 bottom-aligns, as Graphics.VCENTER and BOTTOM do; if both are set,
   * centring wins.
   */
  private static int anchorOffsetY(int anchor, int size) {
    if ((anchor & 2) != 0) {
      return size >> 1;
    }
    if ((anchor & 32) != 0) {
      return size;
    }
    return 0;
  }

  // fonts 3 and up are bitmap fonts; flag 1024 draws an outline first
  private static void drawString(int font, String string, int x, int y, int anchor) {
    // Bitmap text is drawn from its top-left, so the anchor is turned into an offset here; system
    // fonts pass the anchor to Graphics instead.
    if ((font & 127) >= 3) {
      x -= anchorOffsetX(anchor, textWidth(font, string));
      y -= anchorOffsetY(anchor, fontHeight(font));
    }
    setFont(graphics, font & 127);
    // The current colour is saved before the outline colour is set, and restored for the main
    // pass.
    int color = graphics.getColor();
    graphics.setColor(outlineColor);
    // The outline is four copies one pixel left, up, right and down, drawn before the text so the
    // text covers their middle.
    if ((font & 1024) != 0) {
      if ((font & 127) >= 3) {
        drawText(font & 127, string, x - 1, y);
      } else {
        graphics.drawString(string, x - 1, y, anchor);
      }
      if ((font & 127) >= 3) {
        drawText(font & 127, string, x, y - 1);
      } else {
        graphics.drawString(string, x, y - 1, anchor);
      }
      if ((font & 127) >= 3) {
        drawText(font & 127, string, x + 1, y);
      } else {
        graphics.drawString(string, x + 1, y, anchor);
      }
      if ((font & 127) >= 3) {
        drawText(font & 127, string, x, y + 1);
      } else {
        graphics.drawString(string, x, y + 1, anchor);
      }
    }
    graphics.setColor(color);
    if ((font & 127) >= 3) {
      drawText(font & 127, string, x, y);
    } else {
      graphics.drawString(string, x, y, anchor);
    }
  }

  private static int textWidth(int font, String string) {
    if ((font & 127) >= 3) {
      return measureText(font & 127, string);
    }
    return getFont(font).stringWidth(string);
  }

  private static Font getFont(int font) {
    switch (font & 127) {
      case 0:
        return smallFont;
      case 1:
        return mediumFont;
      case 2:
        return largeFont;
      case 16:
        return plainFont;
      default:
        // Bitmap fonts have no system font. MIDP reads setFont(null) as the default font, which
        // MicroEmulator does not, so the default font is returned instead of null.
        return Font.getDefaultFont();
    }
  }

  /**
   * Skips Graphics.setFont when the same Graphics, frame and id are already set; paint() resets
   * currentFont so each paint sets the font again.
   */
  private static void setFont(Graphics g, int font) {
    int id = font & 127;
    if (fontGraphics == g && fontFrame == frameCount && currentFont == id) {
      return;
    }
    fontGraphics = g;
    fontFrame = frameCount;
    currentFont = id;
    g.setFont(getFont(id));
  }

  private static int fontHeight(int font) {
    int id;
    if ((id = font & 127) >= 3) {
      // Bitmap font heights follow the glyph data, so id 3 reads glyphData[771], its last byte.
      return glyphData[771 + (id - 3)];
    }
    switch (id) {
      case 0:
        return smallFont.getHeight();
      case 1:
        return mediumFont.getHeight();
      case 2:
        return largeFont.getHeight();
      case 16:
        return plainFont.getHeight();
      default:
        return -1;
    }
  }

  private static void setClipRect(int x, int y, int width, int height) {
    clipX = x;
    clipY = y;
    clipWidth = width;
    clipHeight = height;
    applyClip();
  }

  private static void applyClip() {
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * The right end is exclusive: equal x values give a zero-width fill.
   */
  private static void drawHLine(int x1, int y, int x2) {
    if (x2 < x1) {
      int swap = x1;
      x1 = x2;
      x2 = swap;
    }
    graphics.fillRect(x1, y, x2 - x1, 1);
  }

  private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    // sort the corners by y
    if (y2 < y1) {
      int swapY = y2;
      y2 = y1;
      y1 = swapY;
      int swapX = x2;
      x2 = x1;
      x1 = swapX;
    }
    if (y3 < y2) {
      int swapY = y3;
      y3 = y2;
      y2 = swapY;
      int swapX = x3;
      x3 = x2;
      x2 = swapX;
    }
    if (y2 < y1) {
      int swapY = y2;
      y2 = y1;
      y1 = swapY;
      int swapX = x2;
      x2 = x1;
      x1 = swapX;
    }
    // Only a triangle that lies wholly above row 0 or wholly below row 128 is skipped.
    if (y3 < 0 || y1 > 128) {
      return;
    }
    int height12 = y2 - y1;
    int height13 = y3 - y1;
    int height23 = y3 - y2;
    int slope12 = 0;
    int slope13 = 0;
    int slope23 = 0;
    // Slopes are 8.8 fixed point. For example, x moving 10 over 4 rows gives (10 << 8) / 4 = 640,
    // or 2.5 pixels per row.
    if (height12 != 0) {
      slope12 = ((x2 - x1) << 8) / height12;
    }
    if (height13 != 0) {
      slope13 = ((x3 - x1) << 8) / height13;
    }
    if (height23 != 0) {
      slope23 = ((x3 - x2) << 8) / height23;
    }
    int offset12 = 0;
    int offset13 = 0;
    // Row y3 itself is not drawn.
    for (int y = y1; y < y2; y++) {
      drawHLine(x1 + (offset12 >> 8), y, x1 + (offset13 >> 8));
      offset12 += slope12;
      offset13 += slope13;
    }
    int offset23 = 0;
    // offset13 carries on from the first loop, so the long edge stays continuous across y2.
    for (int y = y2; y < y3; y++) {
      drawHLine(x2 + (offset23 >> 8), y, x1 + (offset13 >> 8));
      offset23 += slope23;
      offset13 += slope13;
    }
  }

  private static void resetTimer() {
    startTime = (int) System.currentTimeMillis();
    gameTime = 0;
    realTime = 0;
    previousTime = 0;
    resetFrameTiming();
  }

  private static void resetFrameTiming() {
    frameCount = 0;
    sampleCount = 0;
    frameDelta = 0;
    playTime = 0;
    playTimeStopped = false;
    // The clock restarts from the current elapsed time, so gameTime does not jump back to zero.
    gameTime = ((int) System.currentTimeMillis()) - startTime;
    for (int i = 0; i < 4; i++) {
      timeSamples[i] = 0;
    }
    blinkOn = true;
    lastBlinkTime = 0;
  }

  // smooths the game clock over the last four frame times
  private static void updateTiming() {
    frameCount++;
    previousTime = gameTime;
    realTime = ((int) System.currentTimeMillis()) - startTime;
    int elapsed = realTime - previousTime;
    for (int i = 0; i < 3; i++) {
      timeSamples[i] = timeSamples[i + 1];
    }
    timeSamples[3] = realTime;
    if (sampleCount < 4) {
      sampleCount++;
    }
    if (sampleCount > 1) {
      // This averages over up to three intervals. With samples 0, 40, 80 and 120 it gives (120 -
      // 0) / 3 = 40.
      averageFrameTime = (realTime - timeSamples[4 - sampleCount]) / (sampleCount - 1);
    } else {
      averageFrameTime = 0;
    }
    frameDelta = gameTime;
    gameTime += averageFrameTime;
    // After stepping by the average, the clock closes a quarter of its gap to real time. For
    // example, 100 + 40 = 140; real time 160 gives 140 + (20 >> 2) = 145.
    gameTime += (realTime - gameTime) >> 2;
    frameDelta = gameTime - frameDelta;
    // A real-time jump of more than a second (device sleep or clock change) counts as a single 10
    // ms step.
    if (elapsed < -1000 || elapsed > 1000) {
      frameDelta = 10;
    }
    if (frameDelta < 0) {
      frameDelta = 0;
    }
    if (inGame && !playTimeStopped) {
      playTime += frameDelta;
    }
    // The blink flag flips once more than 300 ms of game time have passed.
    if (gameTime - lastBlinkTime > 300) {
      blinkOn = !blinkOn;
      lastBlinkTime = gameTime;
    }
  }

  private static void loadOptions() {
    options = readRecord("ropt");
    // A missing record or one of the wrong length is replaced by defaults. options[0] is the flag
    // that vibrate() checks.
    if (options == null || options.length != 113) {
      options = new byte[113];
      for (int i = 0; i < 113; i++) {
        options[i] = 0;
      }
      options[0] = 1;
    }
  }

  private static void saveOptions() {
    writeRecord("ropt", options);
  }

  /**
   * Stores a big-endian int in options[offset..offset+3], so offset must not exceed 109. For
   * example, 0x01020304 is stored as 1, 2, 3, 4.
   */
  private static void setOption(int offset, int value) {
    options[offset] = (byte) (value >> 24);
    options[offset + 1] = (byte) ((value >> 16) & 255);
    options[offset + 2] = (byte) ((value >> 8) & 255);
    options[offset + 3] = (byte) (value & 255);
  }

  private static int getOption(int offset) {
    return ((options[offset] & 255) << 24) | ((options[offset + 1] & 255) << 16) | ((options[offset + 2] & 255) << 8)
        | (options[offset + 3] & 255);
  }

  private static void loadTables() {
    try {
      // The reads below must follow the layout of resource "i": 772 glyph bytes, then 1223 shorts,
      // then 117 ints.
      openResource("i", 0L);
      glyphData = new byte[772];
      readFully(0, 772, glyphData);
      dataTable = new short[1223];
      for (int i = 0; i < 1223; i++) {
        dataTable[i] = resourceStream.readShort();
      }
      resourceOffsets = new int[117];
      for (int i = 0; i < 117; i++) {
        resourceOffsets[i] = resourceStream.readInt();
      }
      closeResource();
    } catch (IOException ioexception) {
    }
  }

  private static void paintScreen() {
    if (forcedPaint) {
      if (loadingRequested) {
        String text = strings[18];
        for (int i = 0; i < 1 + loadingDots % 3; i++) {
          text = new StringBuffer().append(text).append('.').toString();
        }
        loadingDots++;
        int textWidth;
        // The box width comes from the text with all three dots, so it stays the same while the
        // dots cycle from 1 to 3.
        int boxWidth = (textWidth = textWidth(0, new StringBuffer().append(strings[18]).append("...").toString()))
            + (textWidth >> 2);
        int height = smallFont.getHeight();
        int boxY = 64 - (height >> 1) - height;
        graphics.setColor(0);
        graphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
        graphics.setColor(1223646);
        graphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
        graphics.setColor(16777215);
        graphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, height << 1);
        // Anchor 36 is BOTTOM|LEFT. x is the left edge of the full-width text, so the growing dots
        // extend to the right.
        drawString(0, text,
            64 - (textWidth(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 64, Graphics.BOTTOM | Graphics.LEFT);
        loadingRequested = false;
        return;
      }
      drawLoadingScreen();
      return;
    }
    if (inNameEntry) {
      drawNameEntry();
      return;
    }
    if (!inGame) {
      drawMenu();
      return;
    }
    paintGame();
  }

  private static void loadingStep(int stage, int offset) {
    // Does nothing until init() sets initialized, so resource loads before that draw nothing.
    if (!initialized) {
      return;
    }
    updateTiming();
    redrawIfStale();
    fullRedraw = true;
  }

  private static void showLoading() {
    loadingRequested = true;
    forcePaint();
  }

  public final void hideNotify() {
    if (menuDrawn && !menuDone) {
      // The - 50 cancels the + 50 in keyPressed, so the key queued is index dataTable[14].
      instance.keyPressed(dataTable[14] - 50);
    }
    fullRedraw = true;
    if (inGame) {
      returnToMenu();
    }
    hidden = true;
  }

  public final void showNotify() {
    clearKeys();
    fullRedraw = true;
    repaintPending = true;
    if (menuDrawn && !menuDone) {
      instance.keyPressed(dataTable[14] - 50);
    }
    hidden = false;
  }

  private static byte[] readRecord(String name) {
    RecordStore rs = null;
    byte[] data = null;
    try {
      // Only record 1 is read. A missing store or record gives null.
      data = (rs = RecordStore.openRecordStore(name, false)).getRecord(1);
    } catch (Exception e) {
    }
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
    }
    return data;
  }

  private static boolean writeRecord(String name, byte[] data) {
    RecordStore rs = null;
    boolean success = true;
    try {
      rs = RecordStore.openRecordStore(name, true);
      ByteArrayOutputStream byteArrayOutputStream;
      (byteArrayOutputStream = new ByteArrayOutputStream()).write(data, 0, data.length);
      byte[] byteArray = byteArrayOutputStream.toByteArray();
      // The first save adds a record; later saves overwrite record 1.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(byteArray, 0, byteArray.length);
      } else {
        rs.setRecord(1, byteArray, 0, byteArray.length);
      }
    } catch (Exception exception) {
      success = false;
    }
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (Exception e) {
    }
    return success;
  }

  private static void deleteRecord(String name) {
    try {
      RecordStore.deleteRecordStore(name);
    } catch (Exception exception) {
    }
  }

  private static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (Exception exception) {
      }
      resourceStream = null;
    }
  }

  private static void openResource(String name, long offset) {
    try {
      loadingStep(4, (int) offset);
      closeResource();
      DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(
          new StringBuffer("/").append(name).toString()));
      // skip may skip fewer bytes than asked, so this repeats until the whole offset is consumed.
      for (; offset > 0L; offset -= dataInputStream.skip(offset)) {
      }
      resourceStream = dataInputStream;
    } catch (Exception exception) {
    }
  }

  private static void readFully(int offset, int length, byte[] buffer) throws IOException {
    int read;
    // read may return fewer bytes than asked, so this repeats until length bytes are read.
    for (; length > 0; length -= read) {
      read = resourceStream.read(buffer, offset, length);
      offset += read;
    }
  }

  private static byte[] loadResourceBytes(int blob, int offset, int length, byte[] buffer) {
    // The caller's buffer is reused only if it is large enough.
    if (buffer == null || buffer.length < length) {
      buffer = new byte[length];
    }
    try {
      openResource(new StringBuffer("b").append(blob).toString(), offset);
      readFully(0, length, buffer);
      closeResource();
    } catch (IOException ioexception) {
    }
    return buffer;
  }

  private static int[] loadResourceInts(int blob, int offset, int length, int[] values) {
    if (values == null || values.length < length >> 2) {
      values = new int[length >> 2];
    }
    byte[] bytes = loadResourceBytes(blob, offset, length, null);
    // Decodes big-endian ints, length / 4 of them, so length should be a multiple of 4.
    for (int i = 0; i < length; i += 4) {
      values[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8)
          + (bytes[i + 3] & 255);
    }
    return values;
  }

  private static void vibrate(int duration) {
    if (options[0] != 0) {
      try {
        DeviceControl.stopVibra();
        DeviceControl.startVibra(50, duration);
      } catch (Exception exception) {
      }
    }
  }

  private static void loadStrings(int language) {
    // The language only chooses which slot shows the strings are loaded; all 298 are read from
    // resourceOffsets[0].
    if (strings[dataTable[292 + language]] != null) {
      return;
    }
    try {
      openResource("l", resourceOffsets[0]);
      for (int i = 0; i < 298; i++) {
        strings[i] = resourceStream.readUTF();
      }
      closeResource();
    } catch (Exception exception) {
    }
  }

  // replaces the placeholder "%<index>" in string with value
  private static String replacePlaceholder(String string, String value, int index) {
    int markerPos;
    if ((markerPos = string.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
      return string;
    }
    return new StringBuffer().append(string.substring(0, markerPos)).append(value)
        .append(string.substring(markerPos + 2, string.length())).toString();
  }

  private static String formatString(String string, String[] values) {
    for (int i = 0; i < values.length; i++) {
      string = replacePlaceholder(string, values[i], i + 1);
    }
    return string;
  }

  private static void clearKeys() {
    keyQueueSize = 0;
    for (int i = 0; i < 111; i++) {
      keysDown[i] = false;
    }
  }

  public final void keyPressed(int keyCode) {
    lastInputTime = (int) System.currentTimeMillis();
    synchronized (keyLock) {
      keyLock.notifyAll();
    }
    boolean codeTooHigh = false;
    // Key codes are shifted by 50 to index keysDown, so only codes from -50 to 60 are kept.
    if ((keyCode + 50) >= 111) {
      codeTooHigh = true;
    }
    boolean codeTooLow = false;
    if (keyCode < -50) {
      codeTooLow = true;
    }
    if (codeTooHigh | codeTooLow) {
      return;
    }
    keyEventSeen = true;
    // A full queue is emptied along with every held key. This keeps the write index within the
    // 20-slot arrays.
    if (keyQueueSize >= 19) {
      clearKeys();
    }
    keyQueue[keyQueueSize] = keyCode + 50;
    keyQueuePressed[keyQueueSize] = true;
    keyQueueSize++;
  }

  public final void keyReleased(int keyCode) {
    boolean keyTooHigh = false;
    if ((keyCode + 50) >= 111) {
      keyTooHigh = true;
    }
    boolean keyTooLow = false;
    if (keyCode < -50) {
      keyTooLow = true;
    }
    if (keyTooHigh | keyTooLow) {
      return;
    }
    keyEventSeen = true;
    if (keyQueueSize >= 19) {
      clearKeys();
    }
    keyQueue[keyQueueSize] = keyCode + 50;
    keyQueuePressed[keyQueueSize] = false;
    keyQueueSize++;
  }

  /**
   * Presses go to name entry first, then to text scrolling, then to the menu or the game.
   * Releases only clear keysDown.
   */
  private static void processKeys() {
    for (int i = 0; i < keyQueueSize; i++) {
      int key = keyQueue[i];
      if (keyQueuePressed[i]) {
        keysDown[key] = true;
        if (inNameEntry) {
          handleNameKey(key);
        } else if (scrollMode == 0 || scrollMode != 0 && !handleNavKey(key)) {
          if (!inGame) {
            handleMenuKey(key);
          } else {
            handleKeyEvent(key);
          }
        }
      } else if (keysDown[key]) {
        keysDown[key] = false;
      }
    }
    keyQueueSize = 0;
  }

  // key values of 65536 and up name a list in dataTable: count in the high half, start in the low half
  private static boolean isKeyDown(int key) {
    if (key < 65536) {
      return keysDown[key];
    }
    for (int i = 0; i < (key >> 16); i++) {
      if (keysDown[dataTable[(key & 65535) + i]]) {
        return true;
      }
    }
    return false;
  }

  private static boolean keyMatches(int keyCode, int key) {
    if (key < 65536) {
      return keyCode == key;
    }
    for (int i = 0; i < (key >> 16); i++) {
      if (dataTable[(key & 65535) + i] == keyCode) {
        return true;
      }
    }
    return false;
  }

  private static int getDigitForKey(int key) {
    int digit;
    // Index 98 is key code 48, Canvas.KEY_NUM0, so indexes 98 to 107 give the digits 0 to 9.
    if ((digit = key - 98) >= 0 && digit <= 9) {
      return digit;
    }
    return -1;
  }

  private void paintNow() {
    paintDone = false;
    paintRequested = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics g) {
    currentFont = -1;
    // Repaints the system asks for are ignored; only paintNow() sets paintRequested.
    if (!paintRequested) {
      return;
    }
    paintRequested = false;
    DirectUtils.getDirectGraphics(g);
    graphics = g;
    paintScreen();
    paintDone = true;
  }

  private static void forcePaint() {
    // Returns at once if a paint is still running, including a call made from inside paint().
    if (!paintDone) {
      return;
    }
    repaintPending = false;
    forcedPaint = true;
    instance.paintNow();
    // Busy-waits until paint() has set paintDone.
    do {
      try {
        Thread.yield();
      } catch (Exception exception) {
      }
    } while (!paintDone);
    forcedPaint = false;
    fullRedraw = true;
  }

  private static void init() {
    if (initialized) {
      return;
    }
    resetTimer();
    loadOptions();
    initSession();
    resetToSplash();
    loadStrings(0);
    // initialized is set before loadSpriteGroup, so loads from then on redraw through loadingStep.
    initialized = true;
    loadSpriteGroup(0);
    assetsReady = true;
  }

    private static void drawPatternSprite(int id, int x, int y, int anchor, int transform) {
        // patternPlaces holds an x,y pair per id, starting at id 398.
        int index = (id - 398)*2;
        drawFrameSprite(id, x + patternPlaces[index] - 5, y + patternPlaces[index + 1] - 4, anchor, transform);
    }

    private static void drawHeadSprite(int type, int index, int x, int y) {
        int headIndex = index;
        if (isSpecialUnitType(type)) {
            headIndex += 4;
        }
        // headIndex already includes the +4 offset for special unit types, which selects the later
        // entries of headPlaces and sprite ids 435 onward.
        if (index < 0) {
            return;
        }
        drawFrameSprite(431 + headIndex, x + headPlaces[2*headIndex] - 5, y + headPlaces[2*headIndex + 1] - 4, Graphics.TOP | Graphics.LEFT, 0);
    }

    private static void drawFigure(int id, int x, int y, int transform) {
        int index;
        // figurePlaces holds three ints per id: x, y, and a third value returned by figureHeight. Ids
        // 193 to 208 use entries 0 to 15, and id 210 onward starts at entry 16. For example, id
        // 210 maps to index 48.
        if ((id >= 193 && id <= 208)) {
            index = (id - 193)*3;
        } else {
            index = (id - 210 + 16)*3;
        }
        drawFrameSprite(id, x + figurePlaces[index], y + figurePlaces[index + 1], Graphics.TOP | Graphics.HCENTER, transform);
    }

    private static int figureHeight(int id) {
        int index;
        if ((id >= 193 && id <= 208)) {
            index = (id - 193)*3;
        } else {
            index = (id - 210 + 16)*3;
        }
        return figurePlaces[index + 2];
    }

    private static void clearSaveData() {
        saveBytes = null;
    }

    private static void loadSaveData() {
        if (saveBytes == null) {
            saveBytes = readRecord("sal");
        }
        loadLevelScores();
    }

    private static void eraseGameData() {
        clearFlags();
        deleteSave();
        resetLevelScores();
    }

    private static void clearFlags() {
        // Clears indices 3 through 112 inclusive, so options needs at least 113 entries.
        for (int i = 3; i <= 112; i++) {
            options[i] = 0;
        }
    }

    private static void deleteSave() {
        try {
            // Deleting a record that does not exist throws. deleteRecord ignores that, here and
            // in resetLevelScores.
            deleteRecord("sal");
        } catch (Exception e) {
        }
        saveBytes = null;
    }

    private static void resetLevelScores() {
        for (int i = 0; i < levelBestScores.length; i++) {
            levelBestScores[i] = 0;
        }
        try {
            deleteRecord("salscores");
        } catch (Exception e) {
        }
    }

    private static void saveLevelScores() {
        if (levelScoreBytes == null) {
            levelScoreBytes = new byte[400];
        }
        try {
            int offset = 0;
            for (int i = 0; i < 100; i++) {
                // Each score is stored as 4 big-endian bytes, 100 scores in 400 bytes.
                levelScoreBytes[offset] = (byte)(levelBestScores[i] >> 24 & 255);
                levelScoreBytes[offset + 1] = (byte)(levelBestScores[i] >> 16 & 255);
                levelScoreBytes[offset + 2] = (byte)(levelBestScores[i] >> 8 & 255);
                levelScoreBytes[offset + 3] = (byte)(levelBestScores[i] & 255);
                offset += 4;
            }
            writeRecord("salscores", levelScoreBytes);
        } catch (Exception e) {
        }
    }

    private static void loadLevelScores() {
        // Scores start at zero, so a missing or unreadable record leaves a clean table. A short
        // record keeps whatever was decoded before the read failed.
        for (int i = 0; i < levelBestScores.length; i++) {
            levelBestScores[i] = 0;
        }
        levelScoreBytes = null;
        try {
            levelScoreBytes = readRecord("salscores");
            if (levelScoreBytes != null) {
                int offset = 0;
                for (int i = 0; i < 100; i++) {
                    // Bytes are signed, so each shifted byte is masked. For example, a last byte
                    // of (byte)0xC8 is -56, and without & 0xFF it would OR ones into the upper 24
                    // bits.
                    int value = levelScoreBytes[offset] << 24 & 0xFF000000
                               | levelScoreBytes[offset + 1] << 16 & 0xFF0000
                               | levelScoreBytes[offset + 2] << 8 & 0xFF00
                               | levelScoreBytes[offset + 3] & 0xFF;
                    levelBestScores[i] = value;
                    offset += 4;
                }
            }
        } catch (Exception e) {
        }
        if (levelScoreBytes != null) {
            levelScoreBytes = null;
        }
    }

    private static void resetProgress() {
        options[4] = 1;
        options[3] = 1;
    }

    private static void writeSave() {
        writeRecord("sal", saveBytes);
    }

    private static void buildSave() {
        // Only rebuilds when dirtyFlag is set. The old bytes are dropped first, so if
        // serialization throws, saveBytes stays null and nothing is written.
        if (dirtyFlag) {
            updateStatistics();
            clearSaveBuffer();
            saveOptions();
            // This return also skips resetFlags below.
            if (inShopPhase()) {
                return;
            }
            try {
                outBuffer = new ByteArrayOutputStream();
                saveOut = new DataOutputStream(outBuffer);
                // The layout is phase count, options[4], endless byte, then the rest. hasSaveData,
                // readLevelFromSave and readEndlessFromSave read bytes 0, 1 and 2 directly, and
                // restoreSave reads everything in this same order. Values written with writeByte
                // or writeShort keep only their low 8 or 16 bits, and read back signed.
                saveOut.writeByte(phaseDepth);
                if (phaseDepth > 0) {
                    saveOut.writeByte(options[4]);
                    saveOut.writeByte(endlessMode ? 1 : 0);
                    for (int phaseIndex = 0; phaseIndex < phaseDepth; phaseIndex++) {
                        saveOut.writeInt(phaseStack[phaseIndex]);
                    }
                    saveOut.writeInt(phaseTime);
                    saveOut.writeInt(accumulatedTime);
                    saveOut.writeInt(timeCarry);
                    saveOut.writeInt(spawnTimer);
                    saveOut.writeByte(playerSlot);
                    saveOut.writeByte(coffeeHelper);
                    saveOut.writeByte(washHelper);
                    saveOut.writeByte(dryerHelper);
                    saveOut.writeByte(cursorCol);
                    saveOut.writeByte(cursorRow);
                    saveOut.writeInt(levelElapsed);
                    saveOut.writeShort(earnedScore);
                    saveOut.writeShort(tipScore);
                    saveOut.writeByte(servedCount);
                    saveOut.writeByte(lostCount);
                    saveOut.writeByte(buttonCount);
                    saveOut.writeByte(activeButton);
                    saveOut.writeByte(readyMask);
                    saveOut.writeByte(activeTool);
                    saveLevelState();
                    saveSlots();
                    saveDialogState();
                    saveEndlessState();
                    saveViewState();
                    writeEffects();
                    saveUnitRecords();
                }
                saveBytes = outBuffer.toByteArray();
                outBuffer = null;
                saveOut = null;
                writeSave();
            } catch (Exception e) {
            }
        }
        resetFlags();
    }

    private static void clearSaveBuffer() {
        if (saveBytes != null) {
            saveBytes = null;
        }
    }

    private static boolean hasSaveData() {
        return saveBytes != null && saveBytes[0] > 0;
    }

    private static void readLevelFromSave() {
        options[4] = saveBytes[1];
    }

    private static void readEndlessFromSave() {
        endlessMode = false;
        if (saveBytes[2] > 0) {
            endlessMode = true;
        }
    }

    private static boolean restoreSave() {
        if (saveBytes == null) {
            return false;
        }
        phaseDepth = 0;
        try {
            byteInput = new ByteArrayInputStream(saveBytes);
            input = new DataInputStream(byteInput);
            int phaseCount = input.readByte();
            if (phaseCount > 0) {
                options[4] = input.readByte();
                endlessMode = false;
                if (input.readByte() > 0) {
                    endlessMode = true;
                }
                // Each saved int is one phaseStack entry. phaseStack must hold at least as many
                // entries as the stored count.
                while (phaseCount-- > 0) {
                    phaseStack[phaseDepth] = input.readInt();
                    phaseDepth++;
                }
                phaseTime = input.readInt();
                accumulatedTime = input.readInt();
                timeCarry = input.readInt();
                spawnTimer = input.readInt();
                playerSlot = input.readByte();
                coffeeHelper = input.readByte();
                washHelper = input.readByte();
                dryerHelper = input.readByte();
                cursorCol = input.readByte();
                cursorRow = input.readByte();
                levelElapsed = input.readInt();
                earnedScore = input.readShort();
                tipScore = input.readShort();
                servedCount = input.readByte();
                lostCount = input.readByte();
                buttonCount = input.readByte();
                activeButton = input.readByte();
                readyMask = input.readByte();
                activeTool = input.readByte();
                loadLevelState();
                loadSlots();
                loadDialogState();
                loadEndlessState();
                loadViewState();
                readEffects();
                loadUnitRecords();
            }
            byteInput = null;
            input = null;
            // Resumes at the top saved phase. With a stored count of zero, phaseDepth stays 0, this
            // index throws, and the method returns false.
            enterPhase(phaseStack[phaseDepth - 1], false);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean shouldPersist(int state, int effectType) {
        // Slots with state 0 are empty. Message panel types 31 to 34 and 37 are never saved, so
        // they do not return after a restore.
        return state != 0 && (effectType < 31 || effectType > 34) && effectType != 37;
    }

    private static void writeEffects() {
        try {
            saveOut.writeBoolean(effectsActive);
            saveOut.writeInt(effectClock);
            saveOut.writeInt(popupShiftX);
            saveOut.writeInt(popupShiftY);
            saveOut.writeInt(lastPopupTime);
            for (int index = 0; index < 400; index++) {
                int base = index*10;
                if (shouldPersist(effectSlots[base], effectSlots[base + 3])) {
                    // The slot index is stored in a short, so all 400 slots fit. The -1 terminator
                    // written below ends the read loop.
                    saveOut.writeShort(index);
                    for (int k = 0; k < 10; k++) {
                        saveOut.writeInt(effectSlots[base + k]);
                    }
                }
            }
            saveOut.writeShort(-1);
        } catch (Exception e) {
        }
    }

    private static void readEffects() {
        try {
            // Reset first: resetEffects also restarts the effect clock read just below.
            resetEffects();
            effectsActive = input.readBoolean();
            effectClock = input.readInt();
            popupShiftX = input.readInt();
            popupShiftY = input.readInt();
            lastPopupTime = input.readInt();
            short index;
            // The stream must match writeEffects field for field. Slots not listed stay zero after
            // resetEffects.
            while ((index = input.readShort()) != -1) {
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
        effectClock = 10000;
        popupShiftX = 0;
        popupShiftY = 0;
        // lastPopupTime of -1 means no type 12 effect has been spawned yet.
        lastPopupTime = -1;
    }

    // Each of the 400 effect slots holds 10 ints: state, x, y, type, (unused here),
    // start time, duration and three parameters.
    private static int addEffect(int state, int effectType, int startTime, int duration) {
        if (startTime < 0) {
            startTime = effectClock;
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
                // effectsActive is raised whenever at least one effect is live; updateEffects
                // recomputes it each tick.
                effectsActive = true;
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
     * so effectsActive ends up true only if an in-range effect is still running or was renewed.
     */
    private static void updateEffects(int minType, int maxType) {
        int base = 0;
        effectsActive = false;
        // The effect clock advances 25 units per call, whatever the range.
        effectClock += 25;
        for (int index = 0; index < 400; index++) {
            if (effectSlots[base] != 0) {
                int type = effectSlots[base + 3];
                if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
                    if (effectClock >= effectSlots[base + 5] + effectSlots[base + 6]) {
                        if (!tickEffect(index)) {
                            effectSlots[base] = 0;
                        } else {
                            effectsActive = true;
                        }
                    } else {
                        effectsActive = true;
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
                updateAllMoodIntervals();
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
                    if (effectClock >= start && effectClock < end) {
                        int elapsedTime = effectClock - start;
                        int progress = 16384 * elapsedTime / (end - start);
                        int px = effectSlots[base + 1];
                        int py = effectSlots[base + 2];
                        // A state 4 effect follows the slot named by param1. It applies the
                        // grid-to-pixel mapping of spawnEffect in 14-bit fixed point, using that
                        // slot's fields 3 and 2 as row and column.
                        if (state == 4) {
                            int followSlot = effectSlots[base + 7];
                            int dx = ((mapRows << 14) - getSlotField(followSlot, 3))*2 + getSlotField(followSlot, 2)*9>> 14;
                            int dy = (getSlotField(followSlot, 3) - 16384)*10>> 14;
                            px = dx + effectSlots[base + 1];
                            py = dy + effectSlots[base + 2];
                        }
                        int x = px;
                        int y = py;
                        // State 1 effects are drawn in screen space. All others are world
                        // positions and are shifted by the scroll offset.
                        if (state != 1) {
                            x -= viewOrigin[0];
                            y -= viewOrigin[1];
                        }
                        switch (type) {
                            case 11:
                                drawScoreText(3, px, py, effectSlots[base + 7], 0, progress);
                                break;

                            case 12:
                                drawScoreText(3, px, py, effectSlots[base + 7], effectSlots[base + 8], progress);
                                break;

                            case 13:
                                drawFrameSprite(367 + (progress * 5 >> 14), 0, 21, Graphics.TOP | Graphics.LEFT, 0);
                                break;

                            case 14:
                                drawFrameSprite(374 + (progress * 5 >> 14), 0, 21, Graphics.TOP | Graphics.LEFT, 0);
                                break;

                            case 15:
                                drawFrameSprite(319 + (progress * 3 >> 14), x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 16:
                                drawFrameSprite(322 + (progress * 5 >> 14), x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 17:
                                // The & 0x1ff keeps the index within 512 table entries. Adding
                                // 128, a quarter of that period, reads the value a quarter turn
                                // later. Table values are scaled by 16384, hence the >> 14.
                                drawFrameSprite(327, x + (sineTable[(elapsedTime << 3 >> 5) + 128 & 0x1ff]*3>> 14), y + (sineTable[elapsedTime << 4 >> 5 & 0x1ff]*5>> 14), Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 18:
                                int sy = y + (sineTable[elapsedTime << 3 >> 5 & 0x1ff] * 8>> 14);
								int sx = x + (sineTable[(elapsedTime << 2 >> 5) + 128 & 0x1ff] * 3>> 14);
                                // The frame steps every 200 clock units and cycles through three
                                // images.
                                drawFrameSprite(329 + (elapsedTime / 200) % 3, sx, sy, Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 19:
                                drawFrameSprite(328, x + (sineTable[elapsedTime << 2 >> 5 & 0x1ff] * 8>> 14), y + (sineTable[(elapsedTime << 2 >> 5) + 128 & 0x1ff] * 8>> 14), Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 20:
                                sy = y + (sineTable[elapsedTime << 3 >> 5 & 0x1ff] * 8>> 14);
								sx = x + (sineTable[(elapsedTime << 2 >> 5) + 128 & 0x1ff] * 3>> 14);
                                drawFrameSprite(332 + (elapsedTime / 100) % 3, sx, sy, Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 21:
                                int iconIndex;
                                if ((iconIndex = spinFrame(progress)) != -1) {
                                    drawFrameSprite(iconIndex, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                                }
                                break;

                            case 22:
                                sy = y + (sineTable[elapsedTime << 3 >> 5 & 0x1ff] * 8>> 14);
								sx = x + (sineTable[(elapsedTime << 2 >> 5) + 128 & 0x1ff] * 3>> 14);
                                drawFrameSprite(339 + (elapsedTime / 200) % 3, sx, sy, Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 25:
                            case 52:
                                drawFrameSprite(356, x, y - (progress * 5 >> 14), Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 31:
                            case 32:
                            case 37:
                                // Scaling progress by 4 and clamping to 16384 means the panel
                                // opens fully after a quarter of the duration and stays
                                // open.
                                drawMessagePanel(progress * 4, 12053759);
                                break;

                            case 33:
                            case 34:
                                drawMessagePanel(progress * 5, 12053759);
                                break;

                            case 41:
                            case 42:
                                // This folds progress into a rise-and-fall. The offset peaks at 5
                                // pixels (8192 * 10 >> 14) halfway through.
                                if (progress >= 8192) {
                                    progress = 16384 - progress;
                                }
                                int off = progress * 10>> 14;
                                drawFrameSprite(0, x - off, y - off, Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 51:
                                drawFrameSprite(355, x, y - (progress * 5 >> 14), Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 61:
                                int packedShift;
                                // param3 packs a total displacement that is split by getHigh and
                                // getLow. It is applied in proportion to progress, and zero means
                                // no movement.
                                if ((packedShift = effectSlots[base + 9]) != 0) {
                                    x += progress * getHigh(packedShift)>> 14;
                                    y += progress * getLow(packedShift)>> 14;
                                }
                                drawFrameSprite(348 + (progress * 4 >> 14), x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
                                break;

                            case 62:
                            case 82:
                                drawFrameSprite(335 + (progress * 4 >> 14), x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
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
                if (effectClock >= start && effectClock < end) {
                    // Returns the 0..16384 progress of the first running effect of this type, or
                    // -1 if none is running. Type 84 must also match param1.
                    int progress = 16384 * (effectClock - start)/ (end - start);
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

    private static void drawScoreText(int font, int x, int y, int amount, int extra, int progress) {
        String text =
                replacePlaceholder(extra == 0 ? strings[118] : strings[119], (new StringBuffer()).append(amount).toString(), 1);
        if (extra != 0) {
            text = replacePlaceholder(text, (new StringBuffer()).append(extra).toString(), 2);
        }
        textWidth(font, text);
        // The text rises 5 pixels over the effect's lifetime. strings[118] is used when extra is
        // zero, and strings[119] when it has a second value.
        int textY = y - viewOrigin[1] - (progress * 5 >> 14);
        graphics.setColor(16186108);
        drawString(font, text, x - viewOrigin[0], textY, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawMessagePanel(int openAmount, int color) {
        drawPanelBoxColored(clamp(openAmount, 0, 16384), color);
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
                if (lastPopupTime >= 0 && effectClock < lastPopupTime + duration) {
                    popupShiftX += 2;
                    popupShiftY -= 10;
                } else {
                    popupShiftX = 0;
                    popupShiftY = 0;
                }
                lastPopupTime = effectClock;
                dx += popupShiftX;
                dy += popupShiftY - 20;
            }
            setEffectPos(index, baseX + dx, baseY + dy);
        }
        return index;
    }

    private static void spawnUnitEffect(int type, int unit, int param, int secondValue)
    {
        if (unit > 0) {
            int unitCol = getUnitField(unit, 3);
            int unitRow = getUnitField(unit, 2);
            int dx = 4;
            int dy = -40;
            // Durations are in effect-clock units, doubled by a nonzero secondValue. Types 25 and
            // 41 use their own duration and offset. A start time of -1 means now.
            int duration = secondValue == 0 ? 650 : 1300;
            if (type == 25) {
                duration = 1000;
                dy = -50;
            } else if (type == 41) {
                duration = 1000;
                dx = -4;
                dy = -30;
            }
            setEffectParams(spawnEffect(type, unitCol, unitRow, dx, dy, -1, duration), param, secondValue, 0);
        }
    }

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
        drawGradientRect(x, y, width, height, color1, color2, color3);
    }

    private static void drawTitle() {
        graphics.setColor(16739830);
        drawString(3, menuStack[menuDepth] == 0 ? strings[34] : strings[menuTitle], 64,
                (12 + fontHeight(1) - fontHeight(3)) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    private static void saveSlots() {
        try {
            // Record per used slot: slot byte, 35 ints, then up to 20 route triples. A negative
            // first value ends the list early. A -1 byte ends the whole block. loadSlots() must
            // read exactly this order.
            for (int slot = 1; slot <= 31; slot++) {
                if (getSlotField(slot, 0) != 0) {
                    saveOut.writeByte(slot);
                    for (int field = 0; field < 35; field++) {
                        saveOut.writeInt(getSlotField(slot, field));
                    }
                    int pos = (slot - 1) * 3 * 20;
                    for (int point = 0; point < 20; point++) {
                        short first = pathPoints[pos];
                        saveOut.writeShort(first);
                        if (first < 0) {
                            break;
                        }
                        saveOut.writeShort(pathPoints[pos + 1]);
                        saveOut.writeShort(pathPoints[pos + 2]);
                        pos += 3;
                    }
                }
            }
            saveOut.writeByte(-1);
        } catch (Exception e) {
        }
    }

    private static void loadSlots() {
        try {
            // Clearing first leaves slots absent from the save free and their routes marked -1.
            resetSlots();
            byte slot;
            while ((slot = input.readByte()) != -1) {
                for (int field = 0; field < 35; field++) {
                    setSlotField(slot, field, input.readInt());
                }
                int pos = (slot - 1) * 3 * 20;
                for (int point = 0; point < 20; point++) {
                    short first = input.readShort();
                    pathPoints[pos] = first;
                    if (first < 0) {
                        break;
                    }
                    pathPoints[pos + 1] = input.readShort();
                    pathPoints[pos + 2] = input.readShort();
                    pos += 3;
                }
            }
        } catch (Exception e) {
        }
    }

    private static void initUnitTables() {
        if (slots == null) {
            // 31 slots * 35 fields. pathPoints below is 31 slots * 20 points * 3.
            slots = new int[1085];
        }
        if (pathPoints == null) {
            pathPoints = new short[1860];
        }
        // resetSlots() needs both arrays allocated above.
        resetSlots();
        if (customerStats == null) {
            customerStats = loadResourceInts(0, 9007, 384, null);
        }
        if (animTable == null) {
            animTable = loadResourceInts(0, 9391, 520, null);
        }
        if (styleShapes == null) {
            styleShapes = loadResourceBytes(0, 9931, 2030, null);
        }
        if (styleShapeIndex == null) {
            styleShapeIndex = loadResourceInts(0, 11961, 328, null);
        }
        if (tipPercents == null) {
            tipPercents = loadResourceBytes(0, 9911, 20, null);
        }
        if (orderMasks == null) {
            orderMasks = loadResourceBytes(0, 8892, 76, null);
        }
        if (palette == null) {
            palette = loadResourceInts(0, 18925, 80, null);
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

    private static void resetSlots() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = 0;
        }
        int length = pathPoints.length;
        for (int i = 0; i < length; i++) {
            pathPoints[i] = -1;
        }
    }

    private static int customerStat(int type, int stat) {
        // Valid only for types 5 and up; lower types have no stats row.
        return customerStats[(type - 5) * 16 + stat];
    }

    private static int animStat(int type, int stat) {
        // Types start at 1 in this table.
        return animTable[(type - 1) * 13 + stat];
    }

    private static int getSlotField(int slot, int field) {
        return slots[(slot - 1) * 35 + field];
    }

    private static void setSlotField(int slot, int field, int value) {
        slots[(slot - 1) * 35 + field] = value;
    }

    // takes the first free slot for the given type, returns -1 when all are used
    private static int allocSlot(int type) {
        // All 35 fields are zeroed here because freeSlot() clears only field 0.
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlotField(slot, 0) == 0) {
                for (int field = 0; field < 35; field++) {
                    slots[(slot - 1) * 35 + field] = 0;
                }
                setSlotField(slot, 0, type);
                int walkSpeed = 100;
                if (type >= 5) {
                    setSlotField(slot, 17, 5);
                    setSlotField(slot, 19, 5);
                    setSlotField(slot, 18, 5);
                    // Fields 15 and 16 start at -1: not on a path, and a color index that makes
                    // unitColor() use the type's own color.
                    setSlotField(slot, 16, -1);
                    setSlotField(slot, 15, -1);
                    walkSpeed = customerStat(type, 3);
                    int interval = customerStat(type, 1);
                    if (endlessMode) {
                        // moodTimeCut shortens the interval, never below 10 seconds. The interval
                        // is stored times 1000.
                        interval = max(10, interval - moodTimeCut);
                    }
                    setSlotField(slot, 12, 1000 * interval);
                } else if (type == 1) {
                    // The player's walk speed grows with options[13]: 100, 120, 140, 160 for 0..3.
                    // Other values keep 100.
                    if (options[13] == 1) {
                        walkSpeed = 120;
                    } else if (options[13] == 2) {
                        walkSpeed = 140;
                    } else if (options[13] == 3) {
                        walkSpeed = 160;
                    }
                }
                setWalkSpeed(slot, walkSpeed);
                return slot;
            }
        }
        return -1;
    }

    private static void setWalkSpeed(int slot, int speedPercent) {
        setSlotField(slot, 8, speedPercent);
    }

    private static void freeSlot(int slot) {
        setSlotField(slot, 0, 0);
    }

    private static int countSlots() {
        int count = 0;
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlotField(slot, 0) != 0) {
                count++;
            }
        }
        return count;
    }

    // positions are 14-bit fixed point; a cell's center is its index plus one half
    private static void setSlotPosition(int slot, int cellX, int cellY) {
        // Example: cell 3 gives (3 << 14) + 8192 = 57344, which is 3.5 in map units.
        setSlotField(slot, 4, (cellX << 14) + 8192);
        setSlotField(slot, 5, (cellY << 14) + 8192);
        // Position is set equal to the target, so facing() reports -1 until a new target is set.
        setSlotField(slot, 2, getSlotField(slot, 4));
        setSlotField(slot, 3, getSlotField(slot, 5));
        // Field 10 is the row drawSlotsInRow() matches on.
        setSlotField(slot, 10, cellY);
    }

    private static void setSlotTarget(int slot, int x, int y) {
        setSlotField(slot, 4, x);
        setSlotField(slot, 5, y);
    }

    // 0 = down, 1 = up, 2 = left, 3 = right, -1 = not moving
    private static int facing(int slot) {
        int dx;
        int dy;
        // While on a path (field 15 >= 0), the direction runs from last tick's position in fields
        // 6 and 7 to the position; otherwise it runs from the position to the target.
        if (getSlotField(slot, 15) >= 0) {
            dx = getSlotField(slot, 2) - getSlotField(slot, 6);
            dy = getSlotField(slot, 3) - getSlotField(slot, 7);
        } else {
            dx = getSlotField(slot, 4) - getSlotField(slot, 2);
            dy = getSlotField(slot, 5) - getSlotField(slot, 3);
        }
        int absX = abs(dx);
        int absY = abs(dy);
        // Horizontal wins unless |dy| reaches 1.5 * |dx| (integer division). Example: dx 4, dy 5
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

    private static boolean isSlotMoving(int slot) {
        // A slot on a path counts as moving even when its position equals its target.
        return facing(slot) != -1 || getSlotField(slot, 15) >= 0;
    }

    private static boolean anyMoving() {
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlotField(slot, 0) != 0 && isSlotMoving(slot)) {
                return true;
            }
        }
        return false;
    }

    private static int moodLevel(int slot) {
        // Level is the ceiling of field 13 over 16384. Example: 16384 gives 1, 16385 gives 2, and
        // 0 gives (-1 >> 14) + 1 = 0.
        return (getSlotField(slot, 13) - 1 >> 14) + 1;
    }

    private static void changeMood(int slot, int delta) {
        int value = getSlotField(slot, 13);
        if (delta != 0) {
            // A nonzero delta starts from the whole level, dropping partial progress, and keeps
            // the result in 0..5.
            setSlotField(slot, 13, clamp((value >> 14) + delta, 0, 5) << 14);
        } else {
            // A zero delta rounds partial progress up to the next whole level, capped at 5.
            // Example: 20000 becomes (20000 + 16383) >> 14 = 2, stored as 32768.
            setSlotField(slot, 13, min(value + 16384 - 1 >> 14, 5) << 14);
        }
        setSlotField(slot, 11, 0);
        updateMoodInterval(slot);
    }

    private static int tipAmount(int slot) {
        int tipClass = customerStat(getSlotField(slot, 0), 2);
        // Mood 0 uses the same tip percent as mood 1. The tip is that percent of the bill in field
        // 20: 40 percent of 150 gives 60.
        return tipPercents[(tipClass - 1) * 5 + max(0, moodLevel(slot) - 1)] * getSlotField(slot, 20) / 100;
    }

    private static void addToBill(int slot, int amount) {
        setSlotField(slot, 20, getSlotField(slot, 20) + amount);
    }

    // appends an order unless it is already queued or the queue is full
    private static void addOrder(int slot, int order) {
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

    private static int countOrders(int slot) {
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
        int first = getSlotField(slot, 25);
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
                    int owner = getUnitField(objectId, 1);
                    if (owner > 0) {
                        setSlotField(owner, 1, 2);
                    }
                }
                slots[pos] = 0;
            }
            pos++;
        }
    }

    private static int firstOrder(int slot) {
        return getSlotField(slot, 25);
    }

    private static void assignOrders(int slot, int allowed) {
        // Each unit type has a (start, length) pair, starting at type 5.
        int range = (getSlotField(slot, 0) - 5) * 2;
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
        // Orders are queued in ascending number, and only those whose station family is on the map.
        for (int order = 2; order <= 10; order++) {
            if ((orders & 1 << order) != 0 && (unitTypesPresent & 1 << orderFamily(order)) != 0) {
                addOrder(slot, order);
            }
        }
    }

    private static int countOrderlessCustomers() {
        int count = 0;
        for (int slot = 1; slot <= 31; slot++) {
            int type = getSlotField(slot, 0);
            if (type != 0 && type >= 5 && countOrders(slot) == 0) {
                count++;
            }
        }
        return count;
    }

    private static int countLeavingCustomers() {
        int count = 0;
        for (int slot = 1; slot <= 31; slot++) {
            int type = getSlotField(slot, 0);
            if (type != 0 && type >= 5 && firstOrder(slot) == 11) {
                count++;
            }
        }
        return count;
    }

    private static int targetOrderIndex(int slot) {
        if (getSlotField(slot, 1) == 3) {
            return findPlayerOrder(getSlotField(slot, 9));
        }
        return -1;
    }

    // position of the order referring to the given object in the player slot's queue
    private static int findPlayerOrder(int objectId) {
        if (objectId > 0) {
            // Searches the queue of playerSlot, whatever slot the caller asked about. The search
            // stops at the first empty entry.
            int base = (playerSlot - 1) * 35 + 25;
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

    private static void drawSlotsInRow(int row) {
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlotField(slot, 0) != 0 && getSlotField(slot, 10) == row) {
                drawSlot(slot);
            }
        }
    }

    private static int unitColor(int slot, int colorIndex) {
        if (colorIndex == -1) {
            return animStat(getSlotField(slot, 0), 12);
        }
        return palette[colorIndex];
    }

    private static void drawSlot(int slot) {
        boolean showMood = false;
        if (getPhase() == 5 || getPhase() == 6) {
            showMood = true;
        }
        int posX = getSlotField(slot, 2);
        int posY = getSlotField(slot, 3);
        // isometric projection of the fixed point map position
        int screenX = ((mapRows << 14) - posY) * 2 + posX * 9 >> 14;
        int screenY = (posY - 16384) * 10 >> 14;
        int animTime = 0;
        int type = getSlotField(slot, 0);
        int direction = facing(slot);
        int flip = 0;
        boolean isPlayer = type == 1;
        boolean isHelper = type < 5 && !isPlayer;
        boolean walking = direction != -1;
        boolean onPath = getSlotField(slot, 15) >= 0;
        // An idle player or helper turns to face up while its current order points to a unit of
        // one of the listed kinds.
        if ((isPlayer || isHelper) && !walking) {
            direction = 0;
            int order = firstOrder(slot);
            if (order > 0) {
                int kind = getUnitField(order >> 16, 0);
                if (kind == 4 || kind == 14 || kind == 5 || kind == 15 || kind == 6 || kind == 16 || kind == 7) {
                    direction = 1;
                }
            }
        }
        // The animation frame advances every 100 timer units and wraps at the direction's frame
        // count.
        if (onPath) {
            animTime = getSlotField(slot, 15) / 100;
        } else if (walking) {
            animTime = getSlotField(slot, 14) / 100;
        }
        int frame;
        if (direction == 1) {
            frame = animStat(type, 4) + animTime % animStat(type, 5);
        } else if (direction == 0) {
            frame = animStat(type, 2) + animTime % animStat(type, 3);
        } else if (direction != 2 && direction != 3) {
            if (!isPlayer && !isHelper && registerQueueIndex(slot) < 0) {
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
        boolean active = walking | onPath;
        int x = screenX - viewOrigin[0];
        int y = screenY - viewOrigin[1];
        y += 5;
        // The sprite under the figure is drawn only for the player, helpers and slots that are
        // walking or on a path.
        if (isPlayer || isHelper || active) {
            drawFrameSprite(209, x, y + animStat(type, 10), Graphics.BOTTOM | Graphics.HCENTER, 0);
        }
        int height = figureHeight(frame);
        int currentMood = moodLevel(slot);
        int baseY = y;
        int top = y - height;
        // When facing up, the frame is drawn before the body and gear so they cover it. In the
        // other directions it is drawn after them.
        if (direction == 1) {
            drawFigure(frame, x, top, flip);
        }
        if (isPlayer) {
            if (direction == 0) {
                drawFrameSprite(208, x, top, Graphics.TOP | Graphics.HCENTER, 0);
            } else if (direction == 1) {
                drawFrameSprite(208, x, top, Graphics.TOP | Graphics.HCENTER, 0);
            } else {
                drawFrameSprite(208, x, top, Graphics.TOP | Graphics.HCENTER, flip);
            }
        } else if (!isHelper) {
            int bodyStyle = animStat(type, 11);
            int gearStyle = min(11, customerStat(type, 4 + getSlotField(slot, 17)));
            int bodySprite = 252 + bodyStyle * 3 + direction;
            int gearSprite = 258 + gearStyle * 3 + direction;
            if (bodySprite > 0) {
                drawFrameSprite(bodySprite, x, top, Graphics.TOP | Graphics.HCENTER, flip);
            }
            // This color tints the shape drawn next. styleShapeIndex[pixelEntry] and
            // styleShapeIndex[pixelEntry + 1] bound its runs in styleShapes.
            graphics.setColor(unitColor(slot, getSlotField(slot, 16)));
            int pixelEntry = gearStyle * 3 + direction;
            drawShape(styleShapes, styleShapeIndex[pixelEntry], styleShapeIndex[pixelEntry + 1], x - 14, top, 29, flip != 0);
            if (gearSprite > 0) {
                drawFrameSprite(gearSprite, x, top, Graphics.TOP | Graphics.HCENTER, flip);
            }
        }
        if (direction != 1) {
            drawFigure(frame, x, top, flip);
        }
        if (!isPlayer && !isHelper) {
            if (!active && isCharmed(slot)) {
                drawFrameSprite(364, x, baseY - 16, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            boolean beingServed = isBeingServed(slot);
            int targetId = getSlotField(slot, 9);
            int targetKind = 0;
            if (targetId > 0) {
                targetKind = getUnitField(targetId, 0);
            }
            // Idle units not on a kind 7 target use a fixed height above the base point; others go
            // just above the frame.
            int pipsY = !active && targetKind != 7 ? baseY - 43 : top - 3;
            if (!beingServed && showMood && (getSlotField(slot, 21) & 4) == 0 && (getSlotField(slot, 21) & 2) == 0) {
                int pipStyle = 0;
                if (treatsTimer > 0 || isCharmed(slot) || !active && targetKind >= 11 && targetKind <= 16) {
                    pipStyle = 1;
                }
                int litSprite = pipStyle + 352;
                // Five pips, drawn right to left, with those below the level lit.
                for (int i = 4; i >= 0; i--) {
                    drawFrameSprite(i < currentMood ? litSprite : 354, x + (3 * i - 5), pipsY, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
            int iconY = pipsY - 10;
            int icon = -1;
            int order = firstOrder(slot);
            int iconColor = -1;
            if ((getSlotField(slot, 21) & 4) != 0) {
                drawMapMarker(300, x, iconY + 6, 1, -1);
            } else if (order > 0) {
                if (order == 10) {
                    if (!active) {
                        icon = 299;
                    }
                } else {
                    int stance = getSlotField(slot, 1);
                    if (stance == 1) {
                        int category = orderFamily(order);
                        if (category >= 2 && category <= 6 && !active) {
                            icon = 297;
                            iconColor = stationColors[category - 1];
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
                                int target = getSlotField(slot, 9);
                                if (target > 0) {
                                    int targetX = getUnitField(target, 3);
                                    int targetY = getUnitField(target, 2);
                                    // Uses whole cell coordinates rather than fixed point, so the
                                    // same projection is written without the shifts; the +5 and -5
                                    // offset the icon from the cell's origin.
                                    int isoX = (mapRows - 1 - targetY) * 2 + targetX * 9 + 5;
                                    int isoY = targetY * 10 - 5;
                                    x = isoX - viewOrigin[0];
                                    iconY = isoY - (viewOrigin[1] + 35);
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
                if ((getSlotField(slot, 21) & 0x10) != 0) {
                    // Bit 0x10 marks the badge and carries the slot number from bit 5 up.
                    badgeFlags = 0x10 | slot << 5;
                }
                addTaggedMarker(icon, x, iconY, badgeFlags, iconColor);
            }
        }
    }

    private static void finishPaths() {
        for (int slot = 1; slot <= 31; slot++) {
            if (getSlotField(slot, 0) != 0) {
                int routeEnd = pathEndTime(slot);
                if (routeEnd > 0) {
                    stepAlongPath(slot, routeEnd);
                }
                clearPath(slot);
                // Snaps both position and target to the center of the cell holding the target and
                // refreshes the draw row, after stepping to the path's end and clearing the path.
                setSlotPosition(slot, getSlotField(slot, 4) >> 14, getSlotField(slot, 5) >> 14);
                snapToUnit(slot);
            }
        }
    }

    private static void clearPath(int slotIdx) {
        // Each slot owns 20 points of three shorts (time, x, y), starting at (slotIdx - 1) * 60.
        // Slot indices start at 1, and a time of -1 marks the first unused point.
        int ptr = (slotIdx - 1) * 3 * 20;
        // insertPathPoint writes no end marker after a new point. It relies on these -1 times to
        // find where the path ends.
        for (int i = 0; i < 20; i++) {
            pathPoints[ptr] = -1;
            ptr += 3;
        }
        setSlotField(slotIdx, 15, -1);
    }

    private static void insertPathPoint(int slotIdx, int endX, int endY, int baseTime) {
        // Times are stored as baseTime * 100 / slot field 8, so field 8 must be nonzero: 250 with
        // field 8 at 50 gives 500. The result is cast to short and -1 means unused, so it must
        // stay within 0..32767.
        int pointTime = baseTime * 100 / getSlotField(slotIdx, 8);
        int ptr = (slotIdx - 1) * 3 * 20;
        int prevX = -1;
        int prevY = -1;
        int prevDeltaX = 0;
        int prevDeltaY = 0;
        // With all 20 points in use, the new point is dropped.
        for (int i = 0; i < 20; i++) {
            boolean isFree = pathPoints[ptr] == -1;
            int pointX = isFree ? endX : pathPoints[ptr + 1];
            int pointY = isFree ? endY : pathPoints[ptr + 2];
            int deltaX = i > 0 ? pointX - prevX : 0;
            int deltaY = i > 0 ? pointY - prevY : 0;
            if (isFree) {
                // a point going on in the same direction replaces the last one
                if (i > 0 && signum(prevDeltaX) == signum(deltaX) && signum(prevDeltaY) == signum(deltaY)) {
                    // Example: with points (0,0) then (2,0), adding (5,0) overwrites (2,0),
                    // because both steps head the same way. At i == 1 the earlier step is 0,0, so
                    // the first point is only replaced by an identical position.
                    ptr -= 3;
                }
                pathPoints[ptr] = (short) pointTime;
                pathPoints[ptr + 1] = (short) endX;
                pathPoints[ptr + 2] = (short) endY;
                return;
            }
            prevX = pointX;
            prevY = pointY;
            prevDeltaX = deltaX;
            prevDeltaY = deltaY;
            ptr += 3;
        }
    }

    private static void startPath(int slotIdx) {
        int pathStart = (slotIdx - 1) * 3 * 20;
        // Field 15 goes to 0 only when the path holds at least one point; clearPath leaves it
        // at -1.
        if (pathPoints[pathStart] >= 0) {
            setSlotField(slotIdx, 15, 0);
        }
    }

    private static boolean stepAlongPath(int slotIdx, int pathTime) {
        boolean endReached = false;
        int ptr = (slotIdx - 1) * 3 * 20;
        int p = 0;
        while (p < 20) {
            short pathVal = pathPoints[ptr];
            // Running past the last stored point steps back onto it and reports the end as
            // reached.
            if (pathVal == -1) {
                endReached = true;
                ptr -= 3;
                break;
            }
            if (pathVal <= pathTime) {
                ptr += 3;
                p++;
                continue;
            }
            // A pathTime before the first point's time is clamped to that time, so the slot waits
            // on the first point.
            if (p == 0) {
                pathTime = pathVal;
            }
            break;
        }
        // A path of all 20 points has no marker: past its last point the end is reached too.
        if (p == 20) {
            endReached = true;
            ptr -= 3;
        }
        short nextVal = pathPoints[ptr];
        // Tile coordinates become 14-bit fixed point, and adding 8192 (half of 1 << 14) puts the
        // point on the tile centre: tile 3 becomes 57344.
        int nextX = (pathPoints[ptr + 1] << 14) + 8192;
        int nextY = (pathPoints[ptr + 2] << 14) + 8192;
        int prevX;
        int prevY;
        // Past the end, or exactly on a point, the unit sits on that point with no interpolation.
        if (pathTime == nextVal || endReached) {
            prevX = nextX;
            prevY = nextY;
        } else {
            ptr -= 3;
            int prevVal = pathPoints[ptr];
            prevX = (pathPoints[ptr + 1] << 14) + 8192;
            prevY = (pathPoints[ptr + 2] << 14) + 8192;
            if (pathTime == prevVal) {
                setSlotTarget(slotIdx, prevX, prevY);
                return endReached;
            }
            // linear interpolation between the two surrounding path points
            int dx = pathTime - prevVal;
            // Worked example: previous point t=100 at tile 2 (40960) and next point t=200 at tile
            // 4 (73728). At pathTime 150 this gives 40960 + 32768 * 50 / 100 = 57344, which is
            // halfway, at tile 3.5.
            int px = prevX + (nextX - prevX) * dx / (nextVal - prevVal);
            int py = prevY + (nextY - prevY) * dx / (nextVal - prevVal);
            setSlotTarget(slotIdx, px, py);
            return endReached;
        }
        setSlotTarget(slotIdx, prevX, prevY);
        return endReached;
    }

    private static int pathEndTime(int slotIdx) {
        int ptr = (slotIdx - 1) * 3 * 20;
        // The -1 marker, a time of 0 or the slot's 20th point ends the walk. The value returned is
        // the time of the point just before it.
        int last = ptr + 19 * 3;
        while (ptr < last && pathPoints[ptr + 3] > 0) {
            ptr += 3;
        }
        return pathPoints[ptr];
    }

    private static void setCharmed(int slotIdx) {
        if (!isCharmed(slotIdx)) {
            setSlotField(slotIdx, 21, getSlotField(slotIdx, 21) | 1);
            updateMoodInterval(slotIdx);
        }
    }

    private static boolean isCharmed(int slotIdx) {
        // Bit 0 of field 21 is the charmed flag. Setting or clearing it recomputes the mood
        // interval only when the bit actually changes.
        return (getSlotField(slotIdx, 21) & 1) != 0;
    }

    private static void clearCharmed(int slotIdx) {
        if (isCharmed(slotIdx)) {
            setSlotField(slotIdx, 21, getSlotField(slotIdx, 21) & ~1);
            updateMoodInterval(slotIdx);
        }
    }

    private static void updateMoodInterval(int slotIdx) {
        int unitIdx = getSlotField(slotIdx, 9);
        int cat = 0;
        if (unitIdx > 0) {
            cat = getUnitField(unitIdx, 0);
        }
        int mult = 1;
        if (cat >= 11 && cat <= 16 && cat != 12 && cat != 14) {
            mult = 2;
        }
        if (isCharmed(slotIdx)) {
            mult <<= 1;
        }
        if (musicTimer > 0) {
            mult <<= 1;
        }
        // The multiplier is capped at 4: a charmed customer at a type 13 unit (2, then 4) during
        // music (8) still gets 4.
        int newInterval = customerStat(getSlotField(slotIdx, 0), 1) * min(mult, 4) * 1000;
        int oldInterval = getSlotField(slotIdx, 12);
        // Both intervals are shifted right by 10 so progress * interval stays within int. An old
        // interval below 1024 divides by zero. Example: 3000 to 12000 scales progress by 11 / 2.
        if (newInterval != oldInterval) {
            setSlotField(slotIdx, 12, newInterval);
            // rescale the current progress to the new interval
            setSlotField(slotIdx, 11, getSlotField(slotIdx, 11) * (newInterval >> 10) / (oldInterval >> 10));
        }
    }

    private static void updateAllMoodIntervals() {
        for (int i = 1; i <= 31; i++) {
            // Only slots whose field 0 is at least 5 get their mood interval updated. Slot indices
            // run from 1 to 31.
            if (getSlotField(i, 0) >= 5) {
                updateMoodInterval(i);
            }
        }
    }

    private static boolean isSpecialUnitType(int row) {
        return row == 6 || row == 9;
    }

    private static void saveUnitRecords() {
        try {
            for (int i = 0; i < 4; i++) {
                saveOut.writeByte(registerQueue[i]);
            }
            saveOut.writeInt(unitTypesPresent);
            saveOut.writeByte(unitRecordCount);
            // Layout is four queue bytes, unitTypesPresent, the record count as one byte, then four ints
            // per record. loadUnitRecords reads the same order, so any change must go into both.
            for (int i = 1; i <= unitRecordCount; i++) {
                for (int j = 0; j < 4; j++) {
                    saveOut.writeInt(getUnitField(i, j));
                }
            }
        } catch (Exception e) {
        }
    }

    private static void loadUnitRecords() {
        try {
            for (int i = 0; i < 4; i++) {
                registerQueue[i] = input.readByte();
            }
            unitTypesPresent = input.readInt();
            unitRecordCount = input.readByte();
            // An exception stops the read part-way and keeps whatever fields were already set.
            for (int i = 1; i <= unitRecordCount; i++) {
                for (int j = 0; j < 4; j++) {
                    setUnitField(i, j, input.readInt());
                }
            }
        } catch (Exception e) {
        }
    }

    private static void allocateUnitArrays() {
        if (orderFamilies == null) {
            // Loaded once and kept. orderFamily reads it with 1-based order numbers.
            orderFamilies = loadResourceBytes(0, 8968, 11, null);
        }
        if (unitRecords == null) {
            unitRecords = new int[120];
        }
        if (registerQueue == null) {
            registerQueue = new byte[4];
        }
    }

    private static int servicePrice(int orderNum, int choiceOutcome) {
        // Price is 40, or 45 for a family 3 order, then 5 more or less by the sign of
        // choiceOutcome: a family 3 order with a negative outcome gives 40.
        int base = 40;
        if (orderFamily(orderNum) == 3) {
            base = 45;
        }
        if (choiceOutcome > 0) {
            base += 5;
        } else if (choiceOutcome < 0) {
            base -= 5;
        }
        return base;
    }

    private static int serviceTime(int unitType) {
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

    private static int orderFamily(int orderId) {
        return orderFamilies[orderId - 1];
    }

    private static void rebuildUnitTable() {
        // Zeroing every record first leaves field 1 at 0, which marks each unit as free.
        for (int i = 0; i < unitRecords.length; i++) {
            unitRecords[i] = 0;
        }
        family5Cell = -1;
        registerCell = -1;
        unitTypesPresent = 0;
        unitRecordCount = 0;
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                // Once type 10 is rewritten to 31, the loop variable is 31 too, so the type loop
                // ends for that tile. Each tile matches at most one type.
                for (int type = 1; type <= 30; type++) {
                    if (getTileType(col, row) == type) {
                        boolean isDoor = type == 10;
                        // type 10 on the map is stored as type 31
                        if (isDoor) {
                            type = 31;
                            setTileType(col, row, 31);
                        }
                        addUnitRecord(col, row, type);
                        // One bit is set per type present. Types 11 to 16 also set the bit of
                        // their family type 1 to 6, and type 31 sets the sign bit.
                        unitTypesPresent |= 1 << type;
                        if (type >= 11 && type <= 16) {
                            unitTypesPresent |= 1 << type - 10;
                        }
                        switch (type) {
                            case 5:
                            case 15:
                                family5Cell = packPair(col, row);
                                break;
                            case 7:
                                registerCell = packPair(col, row);
                                break;
                            default:
                                break;
                        }
                        if (isDoor) {
                            doorColumn = col;
                            // unitRecordCount is the record just added, so this moves its row two
                            // above its map tile.
                            setUnitField(unitRecordCount, 2, row - 2);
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
            registerQueue[i] = 0;
        }
    }

    /**
     * Records are 1-based, four ints each: 0 type, 1 assigned slot (0 when free), 2 row, 3 column.
     * unitRecords holds 120 ints, so there are at most 30 records.
     */
    private static void addUnitRecord(int col, int row, int type) {
        unitRecordCount++;
        setUnitField(unitRecordCount, 0, type);
        setUnitField(unitRecordCount, 3, col);
        setUnitField(unitRecordCount, 2, row);
    }

    private static int getUnitField(int unitIdx, int fieldIdx) {
        return unitRecords[(unitIdx - 1) * 4 + fieldIdx];
    }

    private static void setUnitField(int unitIdx, int fieldIdx, int value) {
        unitRecords[(unitIdx - 1) * 4 + fieldIdx] = value;
    }

    private static int getOccupantSlot(int unitIdx) {
        if (getUnitField(unitIdx, 0) == 7) {
            return registerQueue[0];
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
        for (int i = 1; i <= unitRecordCount; i++) {
            if (getUnitField(i, 0) == type) {
                count++;
            }
        }
        return count;
    }

    private static int findFreeUnitOfType(int type) {
        for (int i = 1; i <= unitRecordCount; i++) {
            if (isSameUnitFamily(type, getUnitField(i, 0)) && getUnitField(i, 1) == 0) {
                return i;
            }
        }
        return 0;
    }

    private static int findUnitOfType(int type) {
        for (int i = 1; i <= unitRecordCount; i++) {
            if (isSameUnitFamily(type, getUnitField(i, 0))) {
                return i;
            }
        }
        return 0;
    }

    private static int findNearestUnit(int type, int fromCol, int fromRow) {
        int minDistance = 100000;
        int nearestUnit = 0;
        for (int i = 1; i <= unitRecordCount; i++) {
            if (isSameUnitFamily(type, getUnitField(i, 0)) && getUnitField(i, 1) == 0) {
                int x = getUnitField(i, 3);
                int y = getUnitField(i, 2);
                int distance;
                // This is the squared tile distance. Strict < keeps the earliest record on a tie,
                // and a squared distance of 100000 or more is never picked.
                if ((distance = (x - fromCol) * (x - fromCol) + (y - fromRow) * (y - fromRow)) < minDistance) {
                    minDistance = distance;
                    nearestUnit = i;
                }
            }
        }
        return nearestUnit;
    }

    private static int findUnitAt(int col, int row) {
        for (int i = 1; i <= unitRecordCount; i++) {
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
            if (registerQueueLength() == 4) {
                return 0;
            }
            return joinRegisterQueue(slotIdx);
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
            leaveRegisterQueue(slotIdx);
        } else {
            setUnitField(unitIdx, 1, 0);
        }
    }

    private static int getUnitPosition(int unitIdx) {
        return packPair(getUnitField(unitIdx, 3), getUnitField(unitIdx, 2));
    }

    /**
     * The slot index is stored as a byte in the first empty entry. The type 7 unit returned is
     * found but not marked as taken.
     */
    private static int joinRegisterQueue(int queuedSlot) {
        for (int i = 0; i < 4; i++) {
            if (registerQueue[i] == 0) {
                registerQueue[i] = (byte) queuedSlot;
                return findFreeUnitOfType(7);
            }
        }
        return 0;
    }

    private static void leaveRegisterQueue(int leaverSlot) {
        for (int i = 0; i < 4; i++) {
            if (registerQueue[i] == leaverSlot) {
                // Later entries shift left, so the queue stays packed from the front, which
                // joinRegisterQueue and registerQueueLength rely on. Only the first match is removed.
                for (; i + 1 < 4; i++) {
                    registerQueue[i] = registerQueue[i + 1];
                }
                registerQueue[i] = 0;
                return;
            }
        }
    }

    private static int registerQueueLength() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (registerQueue[i] != 0) {
                count++;
            }
        }
        return count;
    }

    private static int countWaitingInQueue() {
        int count = 0;
        for (int i = 0; i < 4; i++) {
            byte idx;
            // This counts queued slots whose field 0 is nonzero and whose field 21 has bit 0x20
            // clear.
            if ((idx = registerQueue[i]) != 0 && getSlotField(idx, 0) != 0 && (getSlotField(idx, 21) & 0x20) == 0) {
                count++;
            }
        }
        return count;
    }

    private static int registerQueueIndex(int value) {
        for (int i = 0; i < 4; i++) {
            if (registerQueue[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static int findUnhappiestQueued() {
        byte minIdx = 0;
        // Only field 13 values below 81920 (5 << 14) count. Ties keep the earlier queue entry, and
        // 0 means no candidate.
        int lowestMood = 81920;
        for (int i = 0; i < 4; i++) {
            int value;
            if (registerQueue[i] > 0 && (value = getSlotField(registerQueue[i], 13)) < lowestMood && moodLevel(registerQueue[i]) > 0) {
                minIdx = registerQueue[i];
                lowestMood = value;
            }
        }
        return minIdx;
    }

    private static void drawUnitIcon(int recordIdx, int unitType, int x, int y) {
        int origType = unitType;
        boolean inShop = inShopPhase();
        int spriteHeight = 0;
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
                if (endlessMode) {
                    showBonus = (endlessUnlocks & 0x20000000) != 0;
                } else {
                    showBonus = options[108] > 0;
                }
                if (inShop || showBonus) {
                    if (showBonus) {
                        int bonusSpriteIdx = 382;
                        int animIdx;
                        // happyHourTimer / 36 % 15 runs 0 to 14, and only the last five steps animate.
                        // Folding 3 and 4 back gives frames 0, 1, 2, 2, 1. With happyHourTimer = 396: 11 -
                        // 10 = 1, so sprite 383.
                        if (happyHourTimer > 0 && (animIdx = happyHourTimer / 36 % 15 - 10) >= 0) {
                            if (animIdx >= 3) {
                                animIdx = 5 - animIdx;
                            }
                            bonusSpriteIdx = 382 + animIdx;
                        }
                        drawFrameSprite(bonusSpriteIdx, x - 3, y - 12, Graphics.BOTTOM | Graphics.HCENTER, 0);
                        return;
                    }
                    if (inShop) {
                        drawFrameSprite(390, x - 3, y - 12, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    }
                }
                return;
            }
            if (!inShop && unitType == 8 && (endlessMode ? endlessCoffeeLevel : options[15]) == 0) {
                return;
            }
            if (unitType >= 17 && unitType <= 20) {
                if (inShop) {
                    if (unitType == 17) {
                        drawFrameSprite(209, x, y + animStat(1, 10), Graphics.BOTTOM | Graphics.HCENTER, 0);
                        drawFigure(193, x, y - figureHeight(193), 0);
                        drawFigure(208, x, y - figureHeight(208), 0);
                    } else {
                        int helperIdx = unitType - 18;
                        int helperSprite = animStat(2 + helperIdx, 0);
                        // Helpers 18 to 20 each have one bit in options[16]; a clear bit draws
                        // the frame before.
                        if ((options[16] & 1 << helperIdx) == 0) {
                            helperSprite--;
                        }
                        drawFrameSprite(209, x, y + animStat(2 + helperIdx, 10), Graphics.BOTTOM | Graphics.HCENTER, 0);
                        drawFrameSprite(helperSprite, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
                    }
                    spriteHeight = 31;
                    y -= 31;
                }
            } else {
                if (unitType >= 11 && unitType <= 16) {
                    // Types 11 to 16 and 21 to 26 draw as their base types 1 to 6. origType keeps
                    // the original type for the overlay check below.
                    unitType -= 10;
                }
                if (unitType >= 21 && unitType <= 26) {
                    unitType -= 20;
                }
                int sprite = -1;
                int stationColor = -1;
                if (unitType >= 1 && unitType <= 6) {
                    sprite = 294;
                    stationColor = stationColors[unitType - 1];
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
                getSpriteWidth(sprite);
                spriteHeight = getSpriteHeight(sprite);
                y += 5 - spriteHeight;
                if (stationColor != -1) {
                    graphics.setColor(stationColor);
                    graphics.fillRect(x - 7, y + 3, 14, 30);
                }
                drawFrameSprite(sprite, x, y, Graphics.TOP | Graphics.HCENTER, 0);
                if (unitType == 9) {
                    // one dot per remaining charge, centred under the icon
                    int charmDots = inShop ? (endlessMode ? endlessCharmLevel : options[14]) : charmCharges;
                    int dotY = y + 8;
                    // Dots are 6 pixels apart, so the row spans (charmDots - 1) * 6 and starts half
                    // that left of x. Three charges give x - 6, x, x + 6.
                    int dotX = x - (charmDots - 1) * 12 / 2 / 2;
                    for (int i = 0; i < charmDots; i++) {
                        drawFrameSprite(363, dotX, dotY, Graphics.HCENTER | Graphics.VCENTER, 0);
                        dotX += 6;
                    }
                }
            }
            if (inShop && unitPrices[recordIdx] > 0) {
                if (unitType == 9 && (endlessMode ? endlessCharmLevel : options[14]) == 0
                        || unitType == 8 && (endlessMode ? endlessCoffeeLevel : options[15]) == 0
                        || origType >= 21 && origType <= 26
                        || unitType >= 18 && unitType <= 20) {
                    drawFrameSprite(392, x, y + spriteHeight / 4, Graphics.HCENTER | Graphics.VCENTER, 0);
                    return;
                }
                drawFrameSprite(391, x, y + spriteHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
            return;
        }
        boolean hasBuff = ownsSpecial(unitType);
        if (inShop || hasBuff) {
            int spriteIdx;
            int specialLevel;
            if (unitType == 27) {
                spriteIdx = hasBuff ? 367 : 388;
                specialLevel = musicTimer;
            } else {
                spriteIdx = hasBuff ? 374 : 389;
                specialLevel = treatsTimer;
            }
            if (specialLevel > 0) {
                // A level scales to 0..4 extra frames, reaching 5 only at 16384 or above: 8192 * 5
                // >> 14 = 2.
                spriteIdx += specialLevel * 5 >> 14;
            } else if ((usedSpecials & 1 << findFreeUnitOfType(unitType)) != 0) {
                spriteIdx += 4;
            }
            drawFrameSprite(spriteIdx, x, y - 13, Graphics.BOTTOM | Graphics.HCENTER, 0);
            if (specialLevel > 0) {
                int plusY = y - 13 - getSpriteHeight(spriteIdx);
                // The plus marker cycles through three frames, stepping every 300 effectClock units.
                int plusSpriteIdx = 345 + effectClock / 300 % 3;
                drawFrameSprite(plusSpriteIdx, x, plusY, Graphics.HCENTER | Graphics.VCENTER, 0);
            }
        }
    }

    /**
     * loadLevelState reads these fields in this exact order. Byte-written fields only survive
     * within -128..127: a doorColumn of 200 reloads as -56.
     */
    private static void saveLevelState() {
        try {
            saveOut.writeInt(levelStatus);
            saveOut.writeInt(brightness);
            saveOut.writeInt(targetBrightness);
            saveOut.writeByte(endingPhase);
            saveOut.writeByte(charmCharges);
            saveOut.writeByte(coffeeCups);
            saveOut.writeInt(brewTimer);
            saveOut.writeInt(musicTimer);
            saveOut.writeInt(treatsTimer);
            saveOut.writeInt(happyHourTimer);
            saveOut.writeInt(usedSpecials);
            saveOut.writeByte(doorColumn);
        } catch (Exception e) {
        }
    }

    private static void loadLevelState() {
        try {
            levelStatus = input.readInt();
            brightness = input.readInt();
            targetBrightness = input.readInt();
            endingPhase = input.readByte();
            charmCharges = input.readByte();
            coffeeCups = input.readByte();
            brewTimer = input.readInt();
            musicTimer = input.readInt();
            treatsTimer = input.readInt();
            happyHourTimer = input.readInt();
            usedSpecials = input.readInt();
            doorColumn = input.readByte();
        } catch (Exception e) {
        }
    }

    private static void initLevelData() {
        if (mapSizes == null) {
            mapSizes = loadResourceBytes(0, 7114, 10, null);
        }
        mapCols = 0;
        mapRows = 0;
        cellArea = 0;
        if (levelCellCounts == null) {
            levelCellCounts = new int[31];
        }
    }

    /**
     * Setting musicTimer, treatsTimer and happyHourTimer to -1 leaves them off, since the code here only
     * acts on them when they are above 0.
     */
    private static void resetLevelState(int params) {
        levelStatus = 1;
        resetStaff();
        brightness = 16384;
        targetBrightness = 16384;
        endingPhase = 0;
        brewTimer = 0;
        musicTimer = -1;
        treatsTimer = -1;
        happyHourTimer = -1;
        usedSpecials = 0;
    }

    private static void startNewRound() {
        charmCharges = endlessMode ? endlessCharmLevel : options[14];
        coffeeCups = 0;
        brewTimer = 0;
        updateCursorStops(false);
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

   private static void queueMove(int mover, int type, int x, int y, int pathDelay) {
      if (mover != playerSlot && mover != washHelper && mover != dryerHelper && type != 7 && type != 10) {
         // Slots other than the player, wash and dryer helpers stop one row lower, except at type 7
         // and type 10 units. Fields 2 and 3 carry 14 fractional bits, so >> 14 gives the cell;
         // for example 49152 >> 14 = 3.
         y++;
      }

      findPath(mover, getSlotField(mover, 2) >> 14, getSlotField(mover, 3) >> 14, x, y, pathDelay);
   }

   private static void snapToUnit(int snapSlot) {
      int target;
      if ((target = getSlotField(snapSlot, 9)) == 0) {
         return;
      }

      int type;
      if ((type = getUnitField(target, 0)) != 10 && type != 7) {
         int cell;
         int x = getHigh(cell = getUnitPosition(target));
         int y = getLow(cell);
         if (snapSlot != playerSlot && type == 7) {
            y = y - 2 - registerQueueIndex(snapSlot);
         }

         if (snapSlot != playerSlot) {
            setSlotPosition(snapSlot, x, y);
         }
      }

   }

   private static void lineUpRegisterQueue() {
      int cell = getUnitPosition(findFreeUnitOfType(7));

      for(int i = 0; i < 4; ++i) {
         if (registerQueue[i] != 0) {
            // Queued slots line up in the rows above the type 7 unit at offsets -2 to -5.
            // registerQueue needs at least 4 entries.
            queueMove(registerQueue[i], 7, getHigh(cell), getLow(cell) - 2 - i, 0);
         }
      }

   }

   private static void walkToUnit(int walker, int target, int walkDelay) {
      int type = getUnitField(target, 0);
      int cell;
      int x = getHigh(cell = getUnitPosition(target));
      int y = getLow(cell);
      if (isSameUnitFamily(2, type)) {
         y--;
      } else if (isSameUnitFamily(3, type)) {
         x++;
         y--;
      } else if (isSameUnitFamily(4, type) || isSameUnitFamily(5, type) || isSameUnitFamily(6, type)) {
         y++;
         x++;
      } else if (type == 8) {
         x -= 2;
      }

      // This enters mode 3 and clears field 14 before the move is issued. Note that queueMove adds
      // its own row offset on top of the one chosen here.
      setSlotField(walker, 1, 3);
      setSlotField(walker, 14, 0);
      queueMove(walker, type, x, y, walkDelay);
   }

   private static void updateSlots(boolean advance) {
      // These timers are refreshed only while non-negative. Once one goes negative it stays that
      // way until an activate method sets it back to 16383.
      if (musicTimer >= 0) {
         musicTimer = effectProgress(13, 0);
      }

      if (treatsTimer >= 0) {
         treatsTimer = effectProgress(14, 0);
      }

      if (happyHourTimer >= 0) {
         happyHourTimer = effectProgress(23, 0);
      }

      int slot;
      // Only an idle coffee helper gets an order. Any coffee cups or a running brewTimer block it.
      // Endless mode reads the coffee level from endlessCoffeeLevel rather than options[15].
      if (coffeeCups == 0 && brewTimer == 0 && (endlessMode ? endlessCoffeeLevel : options[15]) > 0 && coffeeHelper > 0 && countOrders(coffeeHelper) == 0 && (slot = findFreeUnitOfType(8)) > 0) {
         addOrder(coffeeHelper, slot << 16 | 16);
         setSlotField(coffeeHelper, 1, 3);
      }

      for(int i = 1; i <= 31; ++i) {
         int kind;
         if ((kind = getSlotField(i, 0)) != 0) {
            int timerValue;
            // A negative field 15 means no path is being walked. It advances by 25 per update and
            // is set to -1 when stepAlongPath reports the end of the path.
            if ((timerValue = getSlotField(i, 15)) >= 0) {
               timerValue += 25;
               if (stepAlongPath(i, timerValue)) {
                  timerValue = -1;
                  snapToUnit(i);
               }

               setSlotField(i, 15, timerValue);
            }

            setSlotField(i, 6, getSlotField(i, 2));
            setSlotField(i, 7, getSlotField(i, 3));
            // Field 21 holds the slot's state bits.
            if ((getSlotField(i, 21) & 16) != 0) {
               if (effectProgress(84, i) < 0) {
                  setSlotField(i, 21, getSlotField(i, 21) & -17);
               }
            } else if ((getSlotField(i, 21) & 32) != 0 && !isSlotMoving(i)) {
               setSlotField(i, 21, getSlotField(i, 21) & -33);
               setSlotField(i, 21, getSlotField(i, 21) | 64);
            }

            if (isSlotMoving(i)) {
               // Each slot owns 35 ints, with slot 1 at offset 0. Slots run from 1 to 31.
               int base = (i - 1) * 35;
               moveBetween(slots, base + 2, base + 4, 1638, 4096);
               setSlotField(i, 10, getSlotField(i, 3) >> 14);
               setSlotField(i, 14, 25 + getSlotField(i, 14));
               if ((getSlotField(i, 21) & 8) == 0 && getSlotField(i, 10) >= 0) {
                  // This sets bits 8 and 16 together. Bit 8 makes sure effect 84 is added only
                  // once per slot. Bit 16 is cleared above once that effect is gone.
                  setSlotField(i, 21, getSlotField(i, 21) | 24);
                  int fx = addEffect(3, 84, -1, 9000);
                  // Effect records are 10 ints wide; index 7 holds the slot the effect belongs to,
                  // which effectProgress(84, i) matches.
                  effectSlots[fx * 10 + 7] = i;
               }
            } else if (kind == 1) {
               if (getPhase() == 5) {
                  updateWorker(i, kind);
               }
            } else if (kind < 5) {
               if (getPhase() == 5 || getPhase() == 6) {
                  updateWorker(i, kind);
               }
            } else {
               int customerMode;
               if ((customerMode = getSlotField(i, 1)) == 4) {
                  freeSlot(i);
                  // This returns from the whole update, not just this slot. Later slots and the
                  // player-slot check after the loop are skipped this tick.
                  return;
               }

               if (customerMode == 2) {
                  int atUnit = 0;
                  if (i > 0) {
                     atUnit = getSlotField(i, 9);
                  }

                  if (atUnit > 0) {
                     assignWorker(i, atUnit, getUnitField(atUnit, 0), true);
                  }
               }

               if (advance && canLoseMood(i)) {
                  int level = moodLevel(i);
                  int progress = getSlotField(i, 13);
                  int duration = getSlotField(i, 12);
                  int elapsed = getSlotField(i, 11);
                  if (progress > 0) {
                     progress = (level - 1) * 16384;
                     if ((elapsed = min(duration, elapsed + 25)) < duration) {
                        // Shift binds looser than minus, so this is (duration - elapsed) >> 10
                        // over duration >> 10. Example: level 3, duration 4096, elapsed 1024 ->
                        // 1049 gives 16384 * 2 / 4 = 8192, so progress = 32768 + 8192 = 40960.
                        // Duration must be at least 1024 whenever elapsed is below it, or the
                        // divisor is zero.
                        progress += 16384 * (duration - elapsed >> 10) / (duration >> 10);
                     }
                  } else if (progress == 0) {
                     loseCustomer(i);
                     // -1 marks the customer as lost, so loseCustomer is not called again on later
                     // ticks.
                     progress = -1;
                  }

                  setSlotField(i, 13, progress);
                  if (moodLevel(i) != level) {
                     // If the stored progress moved the slot to another level, the time in that
                     // level starts over.
                     elapsed = 0;
                  }

                  setSlotField(i, 11, elapsed);
               }

               sendToPayOrLeave(i);
            }
         }
      }

      int targetRef;
      int targetType;
      // The high 16 bits of an order hold a unit reference. When the player's first order is at
      // the type 7 unit and the register queue is empty, that order is dropped.
      if (playerSlot > 0 && (targetRef = firstOrder(playerSlot) >> 16) > 0 && (targetType = getUnitField(targetRef, 0)) == 7 && registerQueueLength() == 0) {
         setSlotField(playerSlot, 1, 3);
         popOrder(playerSlot);
      }

   }

   private static void sendToPayOrLeave(int doneSlot) {
      int type;
      if ((type = firstOrder(doneSlot)) == 10) {
         trySendToUnit(doneSlot, 7);
      } else if (type == 0 || type == 11) {
         trySendToUnit(doneSlot, 10);
      }

   }

   private static boolean canLoseMood(int moodSlot) {
      boolean result = false;
      if (getPhase() == 5 && !isSlotMoving(moodSlot) && !isBeingServed(moodSlot) && !inTutorial) {
         result = true;
      }

      return result;
   }

   private static boolean hasLeavingCustomers() {
      boolean result = false;
      if (countOrderlessCustomers() > 0 || countLeavingCustomers() > 0) {
         result = true;
      }

      return result;
   }

   private static boolean isBeingServed(int checkedSlot) {
      boolean result = false;
      if (customerServedBy(playerSlot) == checkedSlot || customerServedBy(washHelper) == checkedSlot || customerServedBy(dryerHelper) == checkedSlot) {
         result = true;
      }

      return result;
   }

   private static int customerServedBy(int slot) {
      int info;
      return slot > 0 && (info = firstOrder(slot)) > 0 ? getOccupantSlot(info >> 16) : 0;
   }

   private static void updateWorker(int slot, int workerKind) {
      int mode = getSlotField(slot, 1);
      int task;
      int unitRef = (task = firstOrder(slot)) >> 16;
      int type = 0;
      if (unitRef > 0) {
         type = getUnitField(unitRef, 0);
      }

      int customerSlot = 0;
      if (unitRef > 0) {
         customerSlot = getOccupantSlot(unitRef);
      }

      if (mode == 3 && task > 0 && getPhase() != 6) {
         walkToUnit(slot, unitRef, 0);
         if (type == 8 || customerSlot > 0 && !isSlotMoving(customerSlot)) {
            setSlotField(slot, 1, 2);
            int workTime = serviceTime(type);
            setSlotField(slot, 20, workTime);
            setSlotField(slot, 13, workTime);
            if (customerSlot > 0) {
               happyHourBoost(customerSlot);
            }
         }

      } else {
         if (mode == 2) {
            int cur = getSlotField(slot, 13);
            int workTotal = getSlotField(slot, 20);
            // Field 20 and field 13 are both set to the work time on arrival, so equality marks the
            // first tick of work. Storing cur - 1 keeps this block from running twice. Example:
            // time 100 runs 100 -> 99 -> 74 -> 49 -> 24, and completes on the next tick.
            if (cur == workTotal) {
               if (type == 8) {
                  startBrewing();
               }

               if (customerSlot > 0) {
                  int currentOrder = firstOrder(customerSlot);
                  changeMood(customerSlot, 0);
                  int handled = 0;
                  if (workerKind == 1 && getPhase() != 6) {
                     resetDialogState();
                     // 1092 has bits 2, 6 and 10 set, so orders 2, 6 and 10 skip this branch
                     // and go to flashUnit. Java masks the shift count to 5 bits, so an order
                     // of 34 tests the same bit as 2.
                     if ((1 << currentOrder & 1092) == 0) {
                        openDialog(currentOrder, customerSlot);
                        pushPhase(8);
                        setReward(unitRef, workTotal);
                        handled = 1;
                     }
                  }

                  if (handled == 0) {
                     flashUnit(unitRef, currentOrder, workTotal);
                  }
               }

               setSlotField(slot, 13, cur - 1);
               return;
            }

            // Completion happens on the first tick with 25 or less left; otherwise the counter
            // counts down by 25 per tick.
            if (cur <= 25) {
               cur = 0;
               int servedSlot;
               if ((servedSlot = getOccupantSlot(unitRef)) > 0) {
                  int doneOrder = firstOrder(servedSlot);
                  if (slot == playerSlot) {
                     applyDialogChoices();
                  }

                  int reissue = 0;
                  // With more than one customer waiting to pay the counter is reloaded and the slot
                  // stays in mode 2; the register queue is lined up again below.
                  if (doneOrder == 10 && countWaitingInQueue() > 1) {
                     cur = workTotal;
                     reissue = 1;
                  } else {
                     setSlotField(slot, 1, 3);
                     popOrder(slot);
                  }

                  popOrder(servedSlot);
                  if (doneOrder < 10) {
                     int orderPrice = servicePrice(doneOrder, selectedOutcome());
                     addToBill(servedSlot, orderPrice);
                     spawnUnitEffect(11, unitRef, orderPrice, 0);
                  } else if (doneOrder == 10) {
                     int amount = getSlotField(servedSlot, 20);
                     int tip = tipAmount(servedSlot);
                     addScore(amount, tip);
                     spawnUnitEffect(12, unitRef, amount, tip);
                     int fx = addEffect(3, 81, -1, 1000);
                     effectSlots[fx * 10 + 7] = amount + tip;
                     if (moodLevel(servedSlot) == 5) {
                        setSlotField(servedSlot, 21, getSlotField(servedSlot, 21) | 2);
                     }

                     setWalkSpeed(servedSlot, 100);
                  }

                  int nextOrder;
                  if ((nextOrder = firstOrder(servedSlot)) != 0 && nextOrder != 10) {
                     int state = 1;
                     int unitType = getUnitField(unitRef, 0);
                     int wanted;
                     // The customer goes to mode 2 when this unit belongs to the family of its
                     // next order; otherwise it goes to mode 1.
                     if (isSameUnitFamily(wanted = orderFamily(nextOrder), unitType)) {
                        state = 2;
                     }

                     setSlotField(servedSlot, 1, state);
                  } else {
                     sendToPayOrLeave(servedSlot);
                  }

                  if (reissue != 0) {
                     lineUpRegisterQueue();
                     happyHourBoost(registerQueue[0]);
                  }
               } else {
                  setSlotField(slot, 1, 3);
                  popOrder(slot);
               }
            } else {
               cur -= 25;
            }

            setSlotField(slot, 13, cur);
         } else if (mode == 1) {
            setSlotField(slot, 14, 25 + getSlotField(slot, 14));
         }

      }
   }

   private static void actOnCell(int x, int y) {
      int cellUnit = findUnitAt(x, y);
      int tgt = 0;
      if (cellUnit > 0) {
         tgt = getUnitField(cellUnit, 0);
      }

      int tgtSlot;
      if ((tgtSlot = getOccupantSlot(cellUnit)) > 0) {
         int mode = getSlotField(tgtSlot, 1);
         int type = firstOrder(tgtSlot);
         if (mode == 1 && !isSlotMoving(tgtSlot)) {
            int wanted;
            if (findFreeUnitOfType(wanted = orderFamily(type)) > 0) {
               trySendToUnit(tgtSlot, wanted);
               changeMood(tgtSlot, 0);
            } else {
               shakeCursor(true);
            }
         } else if (mode == 2) {
            assignWorker(tgtSlot, cellUnit, tgt, false);
         } else {
            shakeCursor(true);
         }

      } else {
         if (tgt == 8) {
            if ((endlessMode ? endlessCoffeeLevel : options[15]) > 0 && coffeeHelper == 0 && coffeeCups == 0 && brewTimer == 0) {
               // The player queues at most 5 orders. Each packs the unit in the high 16 bits
               // and the kind 16 in the low bits.
               if (countOrders(playerSlot) < 5) {
                  addOrder(playerSlot, 16 | cellUnit << 16);
               }
            } else {
               shakeCursor(true);
            }
         } else if (tgt == 30) {
            shakeCursor(true);
         } else if (cellUnit > 0 && countOrders(playerSlot) == 0) {
            int type = getUnitField(cellUnit, 0);
            if (!isSameUnitFamily(1, type) && type != 9) {
               if (isSameUnitFamily(2, type) && washHelper > 0) {
                  shakeCursor(true);
               } else if (isSameUnitFamily(4, type) && dryerHelper > 0) {
                  shakeCursor(true);
               } else {
                  walkToUnit(playerSlot, cellUnit, 0);
               }
            } else {
               shakeCursor(true);
            }
         }

      }
   }

   private static void cancelOrders() {
      int keepCount = 0;
      if (getSlotField(playerSlot, 1) == 2) {
         ++keepCount;
      }

      truncateOrders(playerSlot, keepCount);
      int registerUnit;
      int slotRef;
      if ((slotRef = getOccupantSlot(registerUnit = findUnitOfType(7))) > 0) {
         setSlotField(slotRef, 1, 2);
      }

   }

   private static void assignWorker(int slot, int stationIdx, int type, boolean quiet) {
      if (isSameUnitFamily(2, type) && washHelper > 0) {
         addOrder(washHelper, stationIdx << 16 | 16);
         setSlotField(slot, 1, 3);
      } else if (isSameUnitFamily(4, type) && dryerHelper > 0) {
         addOrder(dryerHelper, stationIdx << 16 | 16);
         setSlotField(slot, 1, 3);
      } else if (!quiet) {
         // The same 5-order cap applies here. When quiet is set, the cursor does not shake and the
         // slot keeps its mode.
         if (countOrders(playerSlot) < 5) {
            addOrder(playerSlot, 16 | stationIdx << 16);
            setSlotField(slot, 1, 3);
         } else {
            shakeCursor(true);
         }
      }

   }

   private static void tickArrivals() {
      spawnTimer -= 25;
      if (spawnTimer < 0) {
         // Only one spawn per call. Example: cycleLength 100 and a spawnTimer of 10 give -15,
         // then 85.
         spawnTimer += cycleLength;
         spawnCustomer();
      }

   }

   private static int spawnCustomer() {
      if (findFreeUnitOfType(1) > 0) {
         int slotType;
         int newCustomer = allocSlot(slotType = randomAllowedType());
         int doorUnit;
         int pos = getUnitPosition(doorUnit = findUnitOfType(10));
         setSlotPosition(newCustomer, getHigh(pos), getLow(pos));
         assignOrders(newCustomer, orderMask);
         // The starting mood is the type's stat 0 less startMoodCut.
         setSlotField(newCustomer, 13, customerStat(slotType, 0) - startMoodCut);
         trySendToUnit(newCustomer, 1);
         return newCustomer;
      } else {
         return 0;
      }
   }

   private static int spawnWorker(int workerType, int startUnitType, int startDelay) {
      int startUnit;
      if ((startUnit = findUnitOfType(startUnitType)) > 0) {
         int worker;
         setSlotField(worker = allocSlot(workerType), 1, 3);
         // Any workerType other than 1, 2 or 3 is stored as dryerHelper.
         if (workerType == 1) {
            playerSlot = worker;
         } else if (workerType == 2) {
            coffeeHelper = worker;
         } else if (workerType == 3) {
            washHelper = worker;
         } else {
            dryerHelper = worker;
         }

         int pos = getUnitPosition(findUnitOfType(10));
         setSlotPosition(worker, getHigh(pos), getLow(pos));
         walkToUnit(worker, startUnit, startDelay);
         return worker;
      } else {
         return 0;
      }
   }

   private static void loseCustomer(int slot) {
      int target;
      if ((target = getSlotField(slot, 9)) > 0) {
         // The player's order for this slot's unit (field 9) is removed before the slot's orders
         // are replaced by a single order 11, leaving by the door.
         removeOrder(playerSlot, 16 | target << 16);
      }

      clearOrders(slot);
      addOrder(slot, 11);
      setSlotField(slot, 21, getSlotField(slot, 21) | 4);
      setWalkSpeed(slot, 100);
      onCustomerLost(slot);
   }

   private static void giveCoffee(int slot) {
      int level = moodLevel(slot);
      // Only mood levels 1 to 4 are raised, and each raise uses up one coffee cup.
      if (coffeeCups > 0 && level > 0 && level < 5) {
         --coffeeCups;
         changeMood(slot, 0);
         changeMood(slot, 1);
         int fx;
         setEffectPos(fx = addEffect(4, 25, -1, 1000), 0, -40);
         effectSlots[fx * 10 + 7] = slot;
      }

   }

   private static void giveCharm(int slot) {
      // giveCharm and returnCharm move one point at a time between a slot's charmed flag and
      // charmCharges, so the total stays the same.
      if (charmCharges > 0 && !isCharmed(slot)) {
         setCharmed(slot);
         --charmCharges;
      }

   }

   private static void returnCharm(int slot) {
      if (isCharmed(slot)) {
         clearCharmed(slot);
         ++charmCharges;
      }

   }

   private static void activateMusic() {
      int slot;
      if ((slot = findFreeUnitOfType(27)) > 0 && isSpecialReady(slot)) {
         // There is one bit per unit record, so unit numbers must stay below 32 for distinct bits.
         usedSpecials |= 1 << slot;
         musicTimer = 16383;
         addEffect(3, 13, -1, 30000);
         updateAllMoodIntervals();
      }

   }

   private static void activateTreats() {
      int slot;
      if ((slot = findFreeUnitOfType(28)) > 0 && isSpecialReady(slot)) {
         usedSpecials |= 1 << slot;
         treatsTimer = 16383;
         addEffect(3, 14, -1, 30000);
         // Old type 25 effects are removed first, so each affected slot ends up with exactly one
         // new one.
         removeEffectsOfType(25);

         for(int i = 1; i <= 31; ++i) {
            int kind;
            if ((kind = getSlotField(i, 0)) >= 5 && moodLevel(i) > 0) {
               changeMood(i, 0);
               changeMood(i, 1);
               int fx;
               setEffectPos(fx = addEffect(4, 25, -1, 1000), 0, -40);
               effectSlots[fx * 10 + 7] = i;
            }
         }

      }
   }

   private static void activateHappyHour() {
      int slot;
      if ((slot = findFreeUnitOfType(29)) > 0 && isSpecialReady(slot)) {
         usedSpecials |= 1 << slot;
         happyHourTimer = 16383;
         addEffect(3, 23, -1, 60000);
      }

   }

   private static void happyHourBoost(int slot) {
      int type;
      // This acts only while happyHourTimer is non-negative, and only on slots whose first order
      // is 10.
      if (slot > 0 && happyHourTimer >= 0 && (type = firstOrder(slot)) == 10) {
         changeMood(slot, 0);
         changeMood(slot, 1);
         int fx;
         setEffectPos(fx = addEffect(4, 25, -1, 1000), 0, -40);
         effectSlots[fx * 10 + 7] = slot;
      }

   }

   private static void startBrewing() {
      // Any non-zero brewTimer blocks the type 8 (coffee) orders in updateSlots and actOnCell.
      brewTimer = 30000;
   }

   // Writes the style dialog's fields; loadDialogState reads them back in the same order.
   private static void saveDialogState() {
      try {
         // Fields written with writeByte keep only their low 8 bits and come back sign-extended to
         // the range -128 to 127.
         saveOut.writeByte(dialogType);
         saveOut.writeByte(dialogEntity);
         saveOut.writeByte(dialogCustomerType);
         saveOut.writeByte(artChoice);
         saveOut.writeInt(colorChoice);
         saveOut.writeInt(trimChoice);
         saveOut.writeByte(patternChoice);
         saveOut.writeByte(optionCount);
         saveOut.writeByte(selectedOption);

         for(int i = 0; i < 6; ++i) {
            saveOut.writeByte(optionOutcomes[i]);
            saveOut.writeByte(decodedImage[i]);
            saveOut.writeInt(optionTexts[i]);
         }

         saveOut.writeBoolean(promptShown);
         saveOut.writeByte(dialogUnit);
         saveOut.writeInt(dialogServiceTime);
         saveOut.writeInt(dialogWidth);
         saveOut.writeInt(dialogHeight);
         // labelText must not be null, and its encoded form must fit in 65535 bytes.
         // resetDialogState sets it to an empty string.
         saveOut.writeUTF(labelText);
         saveOut.writeInt(labelTextWidth);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The fields must be read in the order saveDialogState writes them. A read error leaves earlier fields
    * already overwritten and later ones unchanged.
    */
   private static void loadDialogState() {
      try {
         dialogType = input.readByte();
         dialogEntity = input.readByte();
         dialogCustomerType = input.readByte();
         artChoice = input.readByte();
         colorChoice = input.readInt();
         trimChoice = input.readInt();
         patternChoice = input.readByte();
         optionCount = input.readByte();
         selectedOption = input.readByte();

         for(int i = 0; i < 6; ++i) {
            // The three arrays must exist and hold at least 6 entries. loadStyleCard allocates them.
            optionOutcomes[i] = input.readByte();
            decodedImage[i] = input.readByte();
            optionTexts[i] = input.readInt();
         }

         promptShown = input.readBoolean();
         dialogUnit = input.readByte();
         dialogServiceTime = input.readInt();
         dialogWidth = input.readInt();
         dialogHeight = input.readInt();
         labelText = input.readUTF();
         labelTextWidth = input.readInt();
      } catch (Exception e) {
         ;
      }

   }

   private static void initDialogState() {
      resetDialogState();
   }

   private static void loadStyleCard() {
      // The dialog state is reset on every call, while resources are loaded only when still null.
      resetDialogState();
      if (trimShapes == null) {
         trimShapes = loadResourceBytes(0, 12289, 1506, null);
      }

      if (trimShapeIndex == null) {
         trimShapeIndex = loadResourceInts(0, 13795, 112, null);
      }

      if (wheelShapes == null) {
         wheelShapes = loadResourceBytes(0, 17259, 330, null);
      }

      if (wheelShapeIndex == null) {
         wheelShapeIndex = loadResourceInts(0, 17589, 12, null);
      }

      if (shadeShapes == null) {
         shadeShapes = loadResourceBytes(0, 13907, 3240, null);
      }

      if (shadeShapeIndex == null) {
         shadeShapeIndex = loadResourceInts(0, 17147, 112, null);
      }

      if (optionOutcomes == null) {
         optionOutcomes = new byte[6];
      }

      if (decodedImage == null) {
         decodedImage = new byte[6];
      }

      if (optionTexts == null) {
         optionTexts = new int[6];
      }

   }

   private static void resetDialogState() {
      artChoice = 0;
      colorChoice = 0;
      trimChoice = 0;
      patternChoice = 0;
      // -1 means nothing is set for these fields, and the same holds for selectedOption below.
      wheelChoice = -1;
      badgeChoice = -1;
      dialogEntity = 0;
      dialogUnit = 0;
      dialogServiceTime = 0;
      dialogType = 4;
      dialogCustomerType = 5;
      optionCount = 0;
      selectedOption = -1;
      labelText = "";
      labelTextWidth = 0;
   }

	private static int footerHeight() {
		return 2;
	}

	/**
	 * Centres a bar of the given width on the 128-pixel screen (x = 64 - width / 2), then draws
	 * two one-pixel lines right under it across the full width.
	 */
	private static void drawStripBackground(int width) {
		int panelY = barHeight();
		int x;
		drawBox(x = 64 - width / 2, 0, width, panelY, 11918573, 6534873, 6);
		graphics.setColor(3168103);
		drawHLine(0, panelY, 128);
		graphics.setColor(3958907);
		drawHLine(0, panelY + 1, 128);
	}

	/**
	 * Draws the score strip. Phases 5-9 and 15 show the score and progress; any other phase shows
	 * the money and the shop title only when inShopPhase() holds.
	 */
	private static void drawScoreStrip() {
		// A negative value means the width has not been measured yet; it is measured once, from
		// the widest expected number (9999).
		if (numberWidth < 0) {
			numberWidth = textWidth(3, formatNumber(9999));
		}
		int midY = barCenter();
		int line1Y = max(0, midY - fontHeight(3) / 2);
		int line2Y = max(0, midY - fontHeight(3) / 2);
		int phase;
		if ((phase = getPhase()) != 5 && phase != 8 && phase != 9 && phase != 6 && phase != 15 && phase != 7) {
			if (inShopPhase()) {
				drawStripBackground(128);
				graphics.setColor(16739830);
				String label;
				String moneyLabel = replacePlaceholder(label = strings[131], "", 1);
				String moneyText = formatNumber(getOption(5));
				int labelWidth = textWidth(3, moneyLabel);
				// Label and value are centred as one run, e.g. widths 40 + 20 on a 128 screen
				// start at x = 34.
				int textX = 64 - (labelWidth + textWidth(3, moneyText)) / 2;
				drawString(3, moneyLabel, textX, line2Y, Graphics.TOP | Graphics.LEFT);
				drawString(3, moneyText, textX + labelWidth, line1Y, Graphics.TOP | Graphics.LEFT);
				drawString(3, strings[177], 64, panelMargin(), Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		drawStripBackground(128);
		// The shown score is the total minus what pendingScore() still holds back.
		int shownScore = getTotalScore() - pendingScore();
		if (endlessMode) {
			graphics.setColor(14284031);
			drawString(3, formatNumber(shownScore), 64, line1Y, Graphics.TOP | Graphics.HCENTER);
		} else {
			// Bar is 2/3 of the strip height, centred vertically, twice as wide as high: a strip
			// of 18 gives height 12, y 3, width 24.
			int barH = barHeight() * 2 / 3;
			int barY = (barHeight() - barH) / 2;
			int barW = barH * 2;
			drawProgressBar(2 + barW / 2, barY + barH / 2, barW, barH, 11918573,
					16732143, 3958907, levelElapsed, endTime);
			int labelW = textWidth(3, "0");
			graphics.setColor(14284031);
			// Anchor 24 (RIGHT|TOP) ends the score one digit width left of x 70; anchor 20
			// (LEFT|TOP) starts the next goal score one digit width right of it.
			drawString(3, formatNumber(shownScore), 70 - labelW, line1Y, Graphics.TOP | Graphics.RIGHT);
			drawString(3, formatNumber(nextGoalScore()), 70 + labelW, line1Y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * In endless mode the result is 1 only while endlessState is 1, else 0. Otherwise it is the
	 * remaining time in whole seconds, never below 0: endTime 5000 and levelElapsed 2300 give 2.
	 */
	private static int remainingTime() {
		if (endlessMode) {
			int level = 0;
			if (endlessState == 1) {
				level = 1;
			}
			return level;
		}
		return max(0, (endTime - levelElapsed) / 1000);
	}

	private static int getTotalScore() {
		return earnedScore + tipScore;
	}

	/**
	 * Returns the next target: goalScore until the total reaches it, then expertScore.
	 */
	private static int nextGoalScore() {
		if (getTotalScore() >= goalScore) {
			return expertScore;
		}
		return goalScore;
	}

	private static void resetSpecialsMenu() {
		activeButton = 0;
		activeTool = 0;
		updateAvailableActions();
	}

	// buttonMask marks the offered actions, readyMask those that can be used right now.
	private static void updateAvailableActions() {
		readyMask = 0;
		buttonMask = 0;
		buttonCount = 0;
		if ((endlessMode ? endlessCoffeeLevel : options[15]) > 0) {
			buttonCount++;
			buttonMask |= 1;
			if (coffeeCups > 0) {
				readyMask |= 1;
			}
		}
		if ((endlessMode ? endlessCharmLevel : options[14]) > 0) {
			buttonCount++;
			buttonMask |= 2;
			if (charmCharges > 0) {
				readyMask |= 2;
			}
		}
		// Buttons 2-4 need an unlock and, outside endless mode, a stage (options[4] - 1) / 10 + 1
		// of at least 2, or 4 for button 4; options[4] = 11 gives stage 2. They are ready only
		// when a free unit of type 28, 27 or 29 exists and isSpecialReady() holds for it.
		if ((endlessMode ? (endlessUnlocks & 0x10000000) != 0 : options[107] > 0)
				&& (endlessMode || (endlessMode ? -1 : (options[4] - 1) / 10 + 1) >= 2)) {
			buttonCount++;
			buttonMask |= 4;
			int unitIndex;
			if ((unitIndex = findFreeUnitOfType(28)) > 0 && isSpecialReady(unitIndex)) {
				readyMask |= 4;
			}
		}
		if ((endlessMode ? (endlessUnlocks & 0x8000000) != 0 : options[106] > 0)
				&& (endlessMode || (endlessMode ? -1 : (options[4] - 1) / 10 + 1) >= 2)) {
			buttonCount++;
			buttonMask |= 8;
			int unitIndex;
			if ((unitIndex = findFreeUnitOfType(27)) > 0 && isSpecialReady(unitIndex)) {
				readyMask |= 8;
			}
		}
		if ((endlessMode ? (endlessUnlocks & 0x20000000) != 0 : options[108] > 0)
				&& (endlessMode || (endlessMode ? -1 : (options[4] - 1) / 10 + 1) >= 4)) {
			buttonCount++;
			buttonMask |= 0x10;
			int unitIndex;
			if ((unitIndex = findFreeUnitOfType(29)) > 0 && isSpecialReady(unitIndex)) {
				readyMask |= 0x10;
			}
		}
		// When buttons 2-4 are offered, a cursor unit with no occupant, or a moving occupant,
		// makes buttons 0 and 1 not ready. Without buttons 2-4, that unit instead clears the whole
		// menu and leaves its occupant in activeTool.
		if (buttonCount > 0) {
			int extra = 0;
			if ((buttonMask & 28) != 0) {
				extra = 1;
			}
			int unitId = findUnitAt(cursorCol, cursorRow);
			int cursorUnitType = 0;
			if (unitId > 0) {
				cursorUnitType = getUnitField(unitId, 0);
			}
			int occupantSlot = 0;
			if (unitId > 0) {
				occupantSlot = getOccupantSlot(unitId);
			}
			// A cursor unit of type 7 (the register) never makes button 1 ready; if button 0 is not
			// offered either, the unit counts as having no occupant.
			if (cursorUnitType == 7) {
				readyMask &= ~2;
				if ((buttonMask & 1) == 0) {
					occupantSlot = 0;
				}
			}
			if (occupantSlot == 0 || isSlotMoving(occupantSlot)) {
				if (extra != 0) {
					readyMask &= ~3;
				} else {
					activeTool = occupantSlot;
					buttonCount = 0;
					readyMask = 0;
					buttonMask = 0;
				}
			}
		}
		// Moves the selection off a button that is no longer offered. Guarded by buttonCount, so
		// moveSelection always has a set bit to stop on.
		if (buttonCount > 0 && (buttonMask & 1 << activeButton) == 0) {
			moveSelection(1);
		}
	}

	/**
	 * The special menu opens only in phase 5 with levelStatus above 1 and at least one offered
	 * action.
	 */
	private static boolean canUseSpecial() {
		return getPhase() == 5 && levelStatus > 1 && buttonCount > 0;
	}

	/**
	 * Steps through the 5 buttons until an offered one is reached. buttonMask must have a bit set,
	 * or the loop never ends; a step of 0 stops at once if the current button is offered.
	 */
	private static void moveSelection(int step) {
		do {
			activeButton = mod(activeButton + step, 5);
		} while ((buttonMask & 1 << activeButton) == 0);
	}

	private static void applySelectedAction() {
		int unitId = findUnitAt(cursorCol, cursorRow);
		int targetUnitType = 0;
		if (unitId > 0) {
			targetUnitType = getUnitField(unitId, 0);
		}
		int assignedSlot = 0;
		if (unitId > 0) {
			assignedSlot = getUnitField(unitId, 1);
		}
		// Button 0 on the register (unit type 7) goes to findUnhappiestQueued() instead. Buttons 0
		// and 1 do nothing when the unit has no occupant.
		switch (activeButton) {
		case 0:
			if (targetUnitType == 7) {
				assignedSlot = findUnhappiestQueued();
			}
			if (assignedSlot != 0) {
				giveCoffee(assignedSlot);
			}
			break;
		case 1:
			if (assignedSlot != 0) {
				giveCharm(assignedSlot);
			}
			break;
		case 2:
			activateTreats();
			break;
		case 3:
			activateMusic();
			break;
		case 4:
			activateHappyHour();
			break;
		default:
			break;
		}
		// Closes the action menu once the action has run.
		popPhase();
	}

	private static void drawActionMenu() {
		int gap = min(0, (128 - buttonCount * 24) / (buttonCount + 1));
		int startY = 64 - (buttonCount * (24 + gap) + gap) / 2 + 12;
		for (int button = 0; button < 5; button++) {
			if ((buttonMask & 1 << button) != 0) {
				int selected = 0;
				if (button == activeButton) {
					selected = 1;
				}
				// Frame 358 is the normal button frame and 359 the selected one. Each overlay id is
				// the button's base frame plus 1 when the action is ready. The selected overlay is
				// drawn 3 pixels higher.
				int iconId = selected + 358;
				int readyFlag = 0;
				if ((readyMask & 1 << button) != 0) {
					readyFlag = 1;
				}
				drawFrameSprite(iconId, startY, 102, Graphics.HCENTER | Graphics.VCENTER, 0);
				int overlayId = -1;
				switch (button) {
				case 0:
					overlayId = readyFlag + 361;
					break;
				case 1:
					overlayId = readyFlag + 365;
					break;
				case 2:
					overlayId = readyFlag + 379;
					break;
				case 3:
					overlayId = readyFlag + 372;
					break;
				case 4:
					overlayId = readyFlag + 386;
					break;
				default:
					break;
				}
				if (overlayId != -1) {
					drawFrameSprite(overlayId, startY, 102 + (button == activeButton ? -3 : 0), Graphics.HCENTER | Graphics.VCENTER,
							0);
				}
				startY += gap + 24;
			}
		}
	}

	private static void initMenu() {
		// levelBestScores is zeroed on every call, even when the array is reused; levelTable is loaded
		// from resources only once.
		if (levelBestScores == null) {
			levelBestScores = new int[100];
		}
		for (int index = 0; index < levelBestScores.length; index++) {
			levelBestScores[index] = 0;
		}
		if (levelTable == null) {
			levelTable = loadResourceInts(0, 90, 1200, null);
		}
		loadSaveData();
		allocateUnlockArrays();
		resetFlags();
	}

	private static void handleCommand(int command) {
		// Only command 18 resumes a save, and only when save data exists; the saved level and
		// endless flag are restored before the menu closes.
		if (command == 1 || command == 18) {
			boolean canExit = false;
			if (command == 18 && hasSaveData()) {
				canExit = true;
			}
			resumingSave = canExit;
			if (resumingSave) {
				readLevelFromSave();
				readEndlessFromSave();
			}
			menuDone = true;
		} else if (command == 24) {
			endlessMode = true;
			menuDone = true;
		} else if (command == 15) {
			options[4] = 1;
			resumingSave = false;
			tutorialDue = true;
			tutorialFromMenu = true;
			menuDone = true;
		} else if (command == 26) {
			endTutorial();
			menuDone = true;
		} else if (command == 14) {
			menuDone = true;
			cancelOrders();
		} else if (command == 27) {
			menuDone = true;
			buildSave();
			returnToLevelPage();
		} else if (command == 10) {
			menuDone = true;
			setPendingExit();
		} else if (command == 9) {
			menuDone = true;
		} else if (command == 17) {
			resetScoreTable();
			eraseGameData();
			saveOptions();
			resetFlags();
		}
	}

	private static void openPauseMenu() {
		returnToMenu();
	}

	private static void resetFlags() {
		// This has to run before endlessMode is cleared below, because the test reads it. The flag is
		// skipped only when both gameInProgress and endlessMode are set.
		if (!gameInProgress || !endlessMode) {
			dataTable[926] = (short) (hasSaveData() ? 0 : 2);
		}
		endlessMode = false;
		inTutorial = false;
		endlessUnlocks = 0;
		resumingSave = false;
		tutorialFromMenu = false;
	}

	private static void drawMenuFrame() {
		if (assetsReady) {
			drawFrame();
			if (!splashActive) {
				if (menuStack[menuDepth] != 7) {
					drawTitle();
				}
				if (!confirmActive && menuType == 0) {
					int rowY = 12 + fontHeight(1);
					int rowWidth = min(128, maxItemWidth() * 14 / 10);
					int row = scrollTop;
					// Rows are 13 pixels high, start below the header line and stop before they
					// would reach the footer text. Rows whose item id equals the selected row's
					// are highlighted.
					for (; row < itemCount
							&& rowY + 13 <= 127 - fontHeight(3); rowY += 13, row++) {
						int match = 0;
						if (visibleItems[row] == visibleItems[selection]) {
							match = 1;
						}
						if (match != 0) {
							graphics.setColor(16763130);
							graphics.fillRect(64 - rowWidth / 2, rowY, rowWidth, 13);
						}
					}
				} else if (menuType == 1) {
					drawCenteredBox(boxX, boxY, boxW, panelHeight, 2);
				}
			}
		} else {
			drawBackground();
		}
	}

	private static String buildStatusText(int mode) {
		// Mode 1 loads the score table only while its text is built; mode 2 joins three formatted
		// stat texts; any other mode gives "".
		if (mode == 1) {
			loadScoreTable(0);
			String text = buildScoreTableText();
			releaseScoreTable();
			return text;
		}
		if (mode == 2) {
			StringBuffer buffer = new StringBuffer();
			String[] values = { formatTime(getOption(62), false), formatNumber(getOption(9)),
					new StringBuffer().append(getOption(66)).toString(),
					new StringBuffer().append(getOption(70)).toString() };
			buffer.append(formatString(strings[44], values));
			String[] values2 = { new StringBuffer().append(countPassedLevels()).toString(), "50",
					new StringBuffer().append(countExpertLevels()).toString(), "50" };
			buffer.append(formatString(strings[45], values2));
			String[] values3 = new String[2];
			values3[0] = formatNumber(getOption(74));
			int seconds = getOption(78);
			boolean under = false;
			// The flag is true when the time is under 3600 seconds.
			if (getOption(78) < 3600) {
				under = true;
			}
			values3[1] = formatTime(seconds, under);
			buffer.append(formatString(strings[46], values3));
			return buffer.toString();
		}
		return "";
	}

	private static void openCustomMenu(int openedMenuId) {
		if (openedMenuId == 7) {
			openAwards();
		}
	}

	private static void drawCustomMenu(int drawnMenuId) {
		if (drawnMenuId == 7) {
			drawAwardPage();
			drawSoftKeys(-1, 5);
		}
	}

	private static void customMenuKey(int key, int keyMenuId) {
		if (keyMenuId == 7) {
			if (keyMatches(key, 43)) {
				popMenu();
				return;
			}
			moveAwardCursor(horizontalKey(key));
		}
	}

	private static String getConfirmText(int id) {
		if (id == 17) {
			return strings[92];
		}
		return null;
	}

	private static void drawScrollArrows(boolean drawTop, boolean drawBottom) {
		int centerX;
		int baseY;
		int bottomY;
		// Reduces to gameInProgress && inGame. In that case, or when the top menu is 7 (awards), the
		// arrows go on the box edges; otherwise they bracket the band between header and footer.
		if ((gameInProgress && (inGame || !gameInProgress)) || menuStack[menuDepth] == 7) {
			centerX = boxX + boxW / 2;
			bottomY = (baseY = boxY) + panelHeight;
		} else {
			centerX = 64;
			baseY = 12 + fontHeight(1);
			bottomY = 127 - fontHeight(3);
		}
		if (drawTop) {
			// Anchor 33 is HCENTER|BOTTOM and 17 is HCENTER|TOP, so both arrows sit outside the
			// band.
			drawFrameSprite(0, centerX, baseY, Graphics.BOTTOM | Graphics.HCENTER, 3);
		}
		if (drawBottom) {
			drawFrameSprite(0, centerX, bottomY, Graphics.TOP | Graphics.HCENTER, 1);
		}
	}

	private static void initSession() {
		highlightHidden = false;
		tutorialDue = false;
		tutorialFromMenu = false;
		skipShop = false;
		resetTables();
		resultText = "";
		bestText = "";
		achievementMessage = "";
		sineTable = buildSineTable(14, true);
		markRedrawTime();
		clearSaveData();
		resetShopState();
		initEffects();
		initDialogState();
		if (panelLayout == null) {
			panelLayout = new int[7];
		}
		panelAlign = 15;
	}

	private static void resetState() {
		// Sets the same three flags that cleanupState() later zeroes.
		dataTable[922] = 2;
		dataTable[882] = 2;
		dataTable[914] = 2;
		// Arrays and resource tables are allocated or loaded only once and reused on later calls.
		if (cells == null) {
			cells = new int[336];
		}
		if (mapArt == null) {
			mapArt = new int[25];
		}
		ensureStringsLoaded(3);
		ensureGroupLoaded(1);
		accumulatedTime = 0;
		timeCarry = 0;
		currentSetIndex = -1;
		endlessMapLoaded = false;
		headerLoaded = false;
		iconsLoaded = false;
		isGameFinished = false;
		loadPlaceTables();
		initStack();
		ensureArrays();
		allocateUnitArrays();
		initLevelData();
		loadEndlessTables();
		resetStaff();
		loadStyleCard();
		initUnitTables();
		allocateCaches();
		ensureBuffers();
		initCursor();
		if (prices == null) {
			prices = loadResourceInts(0, 17601, 116, null);
		}
		if (stationColors == null) {
			stationColors = loadResourceInts(0, 8979, 28, null);
		}
		isGameFinished = false;
		fullRedraw = true;
		initLevelState();
	}

	private static void cleanupState() {
		// The save is built before the loaded-state flags are cleared.
		buildSave();
		dirtyFlag = false;
		clearHeaderLoaded();
		clearIconsLoaded();
		resetGridState();
		dataTable[922] = 0;
		dataTable[882] = 0;
		dataTable[914] = 0;
		dataTable[958] = 0;
		resetEffects();
	}

	private static void setPendingExit() {
		isGameFinished = true;
	}

	private static void handleKeyEvent(int key) {
		// The two soft keys are checked before the phase switch, so they act the same in every
		// phase.
		if (keyMatches(key, 44)) {
			handleSoftKey(true);
			return;
		}
		if (keyMatches(key, 43)) {
			handleSoftKey(false);
			return;
		}
		boolean fire = keyMatches(key, 131080);
		int horizontal = horizontalKey(key);
		int vertical = verticalKey(key);
		switch (getPhase()) {
		case 0:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			} else {
				moveLevelSelectionSwapped(horizontal, vertical);
			}
			break;
		case 1:
		case 2:
		case 7:
		case 9:
		case 15:
		case 19:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			}
			break;
		case 5:
			if (keyMatches(key, 92)) {
				cancelOrders();
				break;
			}
			handleTap(fire, horizontal, vertical);
			break;
		case 6:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			} else {
				moveSelection(horizontal);
			}
			break;
		case 8:
			// For the first 600 ticks keys act on the map. After that fire confirms, and
			// horizontal keys move the dialog choice only from tick 800.
			if (phaseTime < 600) {
				handleTap(fire, horizontal, vertical);
			} else if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			} else if (phaseTime >= 800) {
				moveDialogChoice(horizontal);
			}
			break;
		case 10:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			} else if (horizontal != 0 || vertical != 0) {
				moveCursor(packPair(horizontal, vertical));
				drawItemInfo();
			}
			break;
		case 11:
			replacePhase(10);
			break;
		case 12:
		case 13:
		case 14:
			// Confirm is ignored until 500 ticks have passed in these phases.
			if (phaseTime >= 500 && keyMatches(key, 131080)) {
				handleSoftKey(true);
			}
			break;
		case 16:
		case 17:
		case 18:
			if (keyMatches(key, 131080)) {
				handleSoftKey(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * isLeftSoft means one soft key and isRightSoft the other, never both. Cases that return skip
	 * the openPauseMenu() that the right soft key gets at the end.
	 */
	private static void handleSoftKey(boolean isLeftSoft) {
		boolean isRightSoft = !isLeftSoft;
		switch (getPhase()) {
		case 0:
			if (isLeftSoft) {
				// A level that already has a score opens phase 2 first; otherwise play starts at
				// once.
				if (getLevelScore(endlessMode ? -1 : options[4]) > 0) {
					pushPhase(2);
				} else {
					startGameplay();
				}
			}
			if (isRightSoft) {
				saveOptions();
				setPendingExit();
			}
			return;
		case 1:
			if (isLeftSoft && phaseTime >= 500) {
				popPhase();
			}
			return;
		case 2:
			// After 500 ticks either key closes the screen, but only the left soft key starts play.
			if (phaseTime >= 500) {
				popPhase();
				if (isLeftSoft) {
					startGameplay();
				}
			}
			return;
		case 5:
			if (isLeftSoft && canUseSpecial() && !inTutorial) {
				pushPhase(6);
			}
			break;
		case 6:
			if (isLeftSoft) {
				applySelectedAction();
			}
			if (isRightSoft) {
				popPhase();
				return;
			}
			break;
		case 7:
			if (isLeftSoft) {
				popPhase();
				restorePhaseTime();
				if (inTutorial) {
					runStepAction();
				}
			}
			break;
		case 8:
			// Needs 800 ticks and no prompt showing; in the tutorial, it moves on only if
			// advanceStepIfLiked() succeeds.
			if (isLeftSoft && phaseTime >= 800 && !promptShown
					&& (!inTutorial || advanceStepIfLiked())) {
				replacePhase(9);
			}
			break;
		case 9:
			if (isLeftSoft) {
				closeDialog();
			}
			break;
		case 10:
			if (isLeftSoft) {
				// Phase 12 is pushed when the money (option 5) covers the price at the cursor,
				// else phase 13.
				if (getOption(5) >= priceAtCursor()) {
					pushPhase(12);
				} else {
					pushPhase(13);
				}
			}
			if (isRightSoft) {
				saveOptions();
				startNewLevel();
				return;
			}
			break;
		case 11:
			if (isRightSoft) {
				startNewLevel();
				return;
			} else {
				replacePhase(10);
			}
			break;
		case 12:
			// The dialog is popped before the upgrade, so drawItemInfo() fills the shop's info box
			// beneath it.
			popPhase();
			if (isLeftSoft) {
				upgradeItem();
			}
			drawItemInfo();
			return;
		case 13:
			if (isLeftSoft) {
				popPhase();
				drawItemInfo();
			}
			return;
		case 14:
			if (isLeftSoft) {
				startNewLevel();
			}
			break;
		case 15:
			if (phaseTime >= 500) {
				if (isLeftSoft) {
					restartLoad();
				} else if (isRightSoft) {
					navigateNextScreen();
					return;
				}
			}
			break;
		case 16:
		case 17:
		case 18:
		case 19:
			if (isLeftSoft && phaseTime >= 500) {
				navigateNextScreen();
			}
			break;
		default:
			break;
		}
		if (isRightSoft) {
			openPauseMenu();
		}
	}

	/**
	 * Order of end screens: 16, then 17 if there is a best text, then 18 if there is an achievement
	 * message, then the level page. Endless mode goes to 19 and then exits.
	 */
	private static void navigateNextScreen() {
		int phase = getPhase();
		if (!endlessMode && phase == 16 && bestText.length() > 0) {
			replacePhase(17);
		} else if (!endlessMode && phase != 18 && achievementMessage.length() > 0) {
			replacePhase(18);
		} else if (endlessMode && phase != 19) {
			replacePhase(19);
		} else if (endlessMode) {
			setPendingExit();
		} else {
			returnToLevelPage();
		}
	}

    private static void drawLevelPage() {
        graphics.setColor(1223646);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(16777215);
        int y = fontHeight(3) / 2;
        String tmp = strings[131];
        tmp = replacePlaceholder(tmp, formatNumber(getOption(5)), 1);
        drawString(3, tmp, 64, y, Graphics.TOP | Graphics.HCENTER);
        y += fontHeight(3) * 4 / 3;
        // This shows the stage title and the level within the stage; options[4] = 13 gives stage 2,
        // level 3.
        drawString(3, strings[106 + ((endlessMode?-1:(options[4] - 1) / 10 + 1) - 1)], 64, y, Graphics.TOP | Graphics.HCENTER);
        y += fontHeight(3) * 4 / 3;
        // max keeps this line from sitting above the vertical centre.
        drawString(3, replacePlaceholder(strings[111], (new StringBuffer()).append((options[4] - 1) % 10 + 1).toString(), 1), 64, max(y, 64 - fontHeight(3) / 2), Graphics.TOP | Graphics.HCENTER);
        // Arrows appear only when there is a previous level, or a level below the limit in
        // options[3].
        if ((endlessMode?-1:options[4]) > 1) {
            drawFrameSprite(0, 16, 64, Graphics.HCENTER | Graphics.VCENTER, 4);
        }

        if ((endlessMode?-1:options[4]) < options[3]) {
            drawFrameSprite(0, 112, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
    }



    private static void resetShopState() {
        offeredUnits = 0;
        infoBoxShown = false;
        infoBoxTime = -1;
    }

    private static void ensureBuffers() {
        if (unitPrices == null) {
            // Entries 1..unitRecordCount are used, so unitRecordCount must not exceed 30.
            unitPrices = new int[31];
        }

        if (infoBoxRect == null) {
            infoBoxRect = new int[4];
        }

        if (purchaseCounts == null) {
            purchaseCounts = new byte[12];
        }

    }

    private static void initShop() {
        // With all bits set, every unit is offered. The cursor starts on the first free unit of
        // type 17.
        offeredUnits = -1;
        infoBoxShown = false;
        refreshPrices();
        infoPadding = fontHeight(3) / 3;

        int slot;
        cursorCol = getHigh(slot = getUnitPosition(findFreeUnitOfType(17)));
        cursorRow = getLow(slot);
    }
    /**
     * Each family takes four strings, a name id and id + 1 (what it becomes) for each of its two
     * types; type 21 uses 185 and type 1 uses 187. Returns -1 when nothing can be bought.
     */
    private static int shopItemNameId() {
        int index;
        if ((index = findUnitAt(cursorCol, cursorRow)) == 0) {
            return -1;
        } else {
            int type;
            if ((type = getUnitField(index, 0)) >= 1 && type <= 6) {
                return 187 + (type - 1) * 4;
            } else if (type >= 21 && type <= 26) {
                return 185 + (type - 21) * 4;
            } else if (type == 8 && (endlessMode?endlessCoffeeLevel:options[15]) < 4) {
                return 209 + (endlessMode?endlessCoffeeLevel:options[15]) * 2;
            } else if (type == 9 && (endlessMode?endlessCharmLevel:options[14]) < 4) {
                return 217 + (endlessMode?endlessCharmLevel:options[14]) * 2;
            } else if (type == 17 && options[13] < 3) {
                return 225 + options[13] * 2;
            } else {
                if (type >= 18 && type <= 20) {
                    int sub = type - 18;
                    if ((options[16] & 1 << sub) == 0) {
                        return 231 + sub * 2;
                    }
                } else {
                    if (type >= 27 && type <= 28) {
                        if (!ownsSpecial(type)) {
                            return 237 + (type - 27) * 2;
                        }
                    } else if (type == 29) {
                        if (endlessMode?(endlessUnlocks & 0x20000000) == 0:options[108] <= 0) {
                            return 241;
                        }
                    }
                }
                return -1;
            }
        }
    }

    private static void refreshPrices() {
        // Entry 0 is -1, so priceAtCursor with no unit under the cursor (findUnitAt returns 0)
        // reads -1.
        unitPrices[0] = -1;

        for(int i = 1; i <= unitRecordCount; ++i) {
            unitPrices[i] = shopPrice(i);
        }

        updateCursorStops( true);
    }

    private static boolean hasAnythingToBuy() {
        for(int i = 1; i <= unitRecordCount; ++i) {
            if (shopPrice(i) > 0) {
                return true;
            }
        }

        return false;
    }

    private static int priceAtCursor() {
        int index = findUnitAt(cursorCol, cursorRow);
        return unitPrices[index];
    }

    /**
     * offeredUnits bit (unit - 1) marks a unit as offered. The result is -1 when the unit is not
     * offered or is already maxed. prices keeps types 1..6 at odd indices and 21..26 at
     * even ones; type 3 reads index 5 and type 23 reads index 4. Later entries hold per-level
     * prices for types 8, 9, 17, 18..20, 27..28 and 29.
     */
    private static int shopPrice(int unit) {
        if (unit == 0) return -1;
        else if ((offeredUnits & 1 << unit - 1) == 0) return -1;
        else {
            int type;
            if ((type = getUnitField(unit, 0)) >= 1 && type <= 6) {
                return prices[(type - 1) * 2 + 1];
            } else if (type >= 21 && type <= 26) {
                return prices[(type - 21) * 2];
            } else if (type == 8 && (endlessMode?endlessCoffeeLevel:options[15]) < 4) {
                return prices[12 + (endlessMode?endlessCoffeeLevel:options[15])];
            } else if (type == 9 && (endlessMode?endlessCharmLevel:options[14]) < 4) {
                return prices[16 + (endlessMode?endlessCharmLevel:options[14])];
            } else if (type == 17 && options[13] < 3) {
                return prices[20 + options[13]];
            } else {
                if (type >= 18 && type <= 20) {
                    int sub = type - 18;
                    if ((options[16] & 1 << sub) == 0) {
                        return prices[23 + sub];
                    }
                } else {
                    if (type >= 27 && type <= 28) {
                        if (!ownsSpecial(type)) {
                            return prices[26 + type - 27];
                        }
                    } else if (type == 29) {
                        if (endlessMode?(endlessUnlocks & 0x20000000) == 0:options[108] <= 0) {
                            return prices[28];
                        }
                    }
                }
                return -1;
            }
        }
    }

    private static void drawItemInfo() {
        infoBoxShown = false;
        int infoPrice = priceAtCursor();
        int infoNameId = shopItemNameId();
        int index = findUnitAt(cursorCol, cursorRow);
        int kind = 0;
        if (index > 0) {
            kind = getUnitField(index, 0);
        }
        // In phases other than 10 and 12 this returns before infoBoxShown is set, so
        // drawShopInfoBox draws nothing.
        if (infoNameId >= 0) {
            String text;
            if (getPhase() == 10) {
                String tmp = strings[179];
                tmp = replacePlaceholder(tmp, strings[infoNameId], 1);
                tmp = replacePlaceholder(tmp, formatNumber(infoPrice), 2);
                text = tmp;
            } else {
                if (getPhase() != 12) {
                    return;
                }
                String tmp = kind >= 18 && kind <= 20 ? strings[181] : strings[180];
                tmp = replacePlaceholder(tmp, strings[infoNameId], 1);
                tmp = replacePlaceholder(tmp, strings[infoNameId + 1], 2);
                tmp = replacePlaceholder(tmp, formatNumber(infoPrice), 3);
                text = tmp;
            }

            placeTextCentered(text, infoPadding, infoBoxRect);
            if (getPhase() == 10) {
                updateCamera();
                updateCursorTarget();
                getCursorRect(rect);
                // In phase 10 the box is laid out again lower down when it would overlap the
                // map cursor's rectangle.
                if (mergeIfOverlap(rect, infoBoxRect)) {
                    placeTextBox(text, infoPadding, 64, 96, min(89, 144), 89, infoBoxRect);
                }
            }

            infoBoxShown = true;
            // This records when the box appeared, for drawShopInfoBox's grow animation.
            infoBoxTime = accumulatedTime;
        }
    }

    private static boolean showBuyConfirm() {
        int confirmPrice = priceAtCursor();
        int confirmNameId = shopItemNameId();
        int index = findUnitAt(cursorCol, cursorRow);
        int kind = 0;
        if (index > 0) {
            kind = getUnitField(index, 0);
        }
        if (confirmNameId >= 0) {
            String tmp = kind >= 18 && kind <= 20 ? strings[181] : strings[180];
            tmp = replacePlaceholder(tmp, strings[confirmNameId], 1);
            tmp = replacePlaceholder(tmp, strings[confirmNameId + 1], 2);
            tmp = replacePlaceholder(tmp, formatNumber(confirmPrice), 3);
            showMessage(99, 3, tmp, 2);
            return true;
        } else {
            return false;
        }
    }

    private static void showNoMoneyMessage() {
        int index = findUnitAt(cursorCol, cursorRow);
        int kind = 0;
        if (index > 0) {
            kind = getUnitField(index, 0);
        }

        showMessage(99, 3, kind >= 18 && kind <= 20 ? strings[183] : strings[182], 2);
    }

    private static void drawShopInfoBox() {
        if (infoBoxShown) {
            int x = infoBoxRect[0];
            int y = infoBoxRect[1];
            int w = infoBoxRect[2];
            int h = infoBoxRect[3];
            int elapsed = accumulatedTime - infoBoxTime;
            int duration = (getPhase() == 10) ? 0 : 500;
            // the box grows from its centre until the duration has passed
            if (elapsed < duration) {
                // For example, with elapsed 250 of 500, a width of 100 becomes 50 and x moves
                // right by 25. In phase 10 the duration is 0 and the box appears at full size.
                w = w * elapsed / duration;
                h = h * elapsed / duration;
                x += (infoBoxRect[2] - w) / 2;
                y += (infoBoxRect[3] - h) / 2;
            }

            drawDialogBox(x, y, w, h, 2);
            graphics.setColor(12053759);
            if (elapsed >= duration) {
                drawTextBlock(textFont, textOriginX, textOriginY, scrollPos >> 10);
            }
        }
    }

    /**
     * Nothing happens when there is no unit under the cursor, when the unit is not offered in
     * offeredUnits, or when its price exceeds option 5. The branches must match shopPrice and
     * shopItemNameId exactly.
     */
    private static void upgradeItem() {
        int index;
        if ((index = findUnitAt(cursorCol, cursorRow)) == 0
            || (offeredUnits & 1 << index - 1) == 0
            || unitPrices[index] > getOption(5)) {}
        else {
            int type;
            int newType = type = getUnitField(index, 0);
            if (type >= 1 && type <= 6) {
                options[100 + (type - 1)] = (byte)(options[100 + (type - 1)] + 1);
                newType += 10;
            } else if (type >= 21 && type <= 26) {
                options[94 + (type - 21)] = (byte)(options[94 + (type - 21)] + 1);
                newType -= 20;
            } else if (type == 8 && (endlessMode?endlessCoffeeLevel:options[15]) < 4) {
                options[15] = (byte)((endlessMode?endlessCoffeeLevel:options[15]) + 1);
            } else if (type == 9 && (endlessMode?endlessCharmLevel:options[14]) < 4) {
                options[14] = (byte)((endlessMode?endlessCharmLevel:options[14]) + 1);
            } else if (type == 17 && options[13] < 3) {
                options[13] = (byte)(options[13] + 1);
            } else if (type >= 18 && type <= 20) {
                int sub = type - 18;
                if ((options[16] & 1 << sub) != 0) {
                    return;
                }

                options[16] |= 1 << sub;
            } else if (type >= 27 && type <= 28) {
                if (ownsSpecial(type)) {
                    return;
                }

                options[106 + (type - 27)] = (byte)(options[106 + (type - 27)] + 1);
            } else {
                if (type != 29) {
                    return;
                }

                if (endlessMode?(endlessUnlocks & 0x20000000) != 0:options[108] > 0) {
                    return;
                }

                options[108] = 1;
            }

            // Types 1..6 become 11..16 and types 21..26 become 1..6, the same steps
            // stepUpUnit applies.
            if (newType != type) {
                applyUpgrade(index, newType);
            }

            // The price deducted is the one cached before the purchase, so refreshPrices must run
            // after this line, or the next level's price would be charged.
            setOption(5, getOption(5) - unitPrices[index]);
            infoBoxShown = false;
            refreshPrices();
        }
    }

    private static void applyUpgrade(int index, int newType) {
        setUnitField(index, 0, newType);
        setTileType(getUnitField(index, 3), getUnitField(index, 2), newType);
        markUpgrade(endlessMode?-1:(options[4] - 1) / 10 + 1, index);
    }

    /**
     * The unit number is the bit index, so units must stay below 32. Stages use banks 4 options
     * apart. Units that became 11..16 go to bank 42 and the rest go to bank 21, which lets
     * replayPurchases replay both.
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
     * purchaseCounts[0..5] counts units of types 21 to 26 and purchaseCounts[6..11] counts types 1 to 6,
     * as filled by stepUpUnit. The loops below then replay purchases until the counts reach
     * the bought totals in options[94..99] and options[100..105].
     */
    private static void replayPurchases(boolean countOnly) {
        int stageNum;
        int count;
        for(stageNum = 0; stageNum < purchaseCounts.length; ++stageNum) {
            purchaseCounts[stageNum] = 0;
        }

        // The stage is (options[4] - 1) / 10 + 1; options[4] = 13 gives stage 2, which reads option
        // banks 25 and 46.
        stageNum = endlessMode?-1:(options[4] - 1) / 10 + 1;

        for(count = 1; count <= unitRecordCount; ++count) {
            if ((getOption(21 + (stageNum - 1) * 4) & 1 << count) != 0) {
                stepUpUnit(count, countOnly, purchaseCounts);
            }

            if ((getOption(42 + (stageNum - 1) * 4) & 1 << count) != 0) {
                stepUpUnit(count, countOnly, purchaseCounts);
            }
        }

        int type;
        for(count = 1; count <= 6; ++count) {
            type = count - 1;

            int n;
            for(n = purchaseCounts[type]; n < options[94 + type]; ++n) {
                unlockItem(count + 21 - 1, countOnly);
            }

            for(n = purchaseCounts[6 + type]; n < options[100 + type]; ++n) {
                unlockItem(count, countOnly);
            }
        }

        // Outside endless mode, units whose family bit in familyMask is clear are removed, and
        // their tiles are cleared too.
        if (!endlessMode) {
            for(count = 1; count <= 6; ++count) {
                if ((familyMask & 1 << count) == 0) {
                    for(type = 1; type <= unitRecordCount; ++type) {
                        if (isSameUnitFamily(count, getUnitField(type, 0))) {
                            setUnitField(type, 0, 0);
                            setTileType(getUnitField(type, 3), getUnitField(type, 2), 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * A unit moves up one step, from 21..26 to 1..6 or from 1..6 to 11..16. With tileOnly the
     * unit keeps its type but its tile still gets the new one. Units at a negative x or y are
     * skipped entirely, neither counted nor converted.
     */
    private static void stepUpUnit(int unit, boolean tileOnly, byte[] counts) {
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

                if (!tileOnly) {
                    setUnitField(unit, 0, type);
                }

                setTileType(x, y, type);
            }
        }
    }

    /**
     * This returns the first unit of the given type, or 0 if there is none.
     */
    private static int unlockItem(int type, boolean countOnly) {
        for(int i = 1; i <= unitRecordCount; ++i) {
            if (getUnitField(i, 0) == type) {
                stepUpUnit(i, countOnly, null);
                return i;
            }
        }

        return 0;
    }

    private static void resetScroll() {
        splashScrollTime = 0;
        splashLabel = 0;
        // Text is drawn with anchor 17 (HCENTER | TOP), so the label's centre starts half its
        // width past the 128-pixel right edge.
        scrollOffset = 128 + getScrollWidth(1) / 2;
        scrollPaused = false;
    }

    private static int getScrollLabel(int labelNum) {
        switch(labelNum) {
            case 1:
                return 81;
            case 2:
                return 34;
            default:
                return -1;
        }
    }

    private static int getScrollWidth(int labelIdx) {
        int label;
        return (label = getScrollLabel(labelIdx)) < 0 ? -1 : textWidth(3, strings[label]);
    }

    /**
     * splashLabel 0 is a delay of 25 time units. After that, every 15 units move the label one
     * pixel left. A label pauses for 750 units when its centre reaches 64, and the next label
     * starts once it is fully off the left edge.
     */
    private static void updateScroll() {
        drawFrame();
        splashScrollTime += frameDelta;
        if (splashLabel == 0) {
            if (splashScrollTime < 25) {
                return;
            }
            splashLabel++;
            splashScrollTime -= 25;
        }
        int label;
        if ((label = getScrollLabel(splashLabel)) < 0) {
            if (splashScrollTime >= 25) {
                // After the last label, a key press is simulated to leave the screen.
                instance.keyPressed(dataTable[14] - 50);
            }
            return;
        }

        int width = getScrollWidth(splashLabel);
        while (!scrollPaused && splashScrollTime > 15) {
            if (--scrollOffset < -width) {
                splashLabel++;
                scrollOffset = 128 + getScrollWidth(splashLabel) / 2;
                // Clearing the label stops the finished one from being drawn in the frame it is
                // replaced.
                label = -1;
            }
            if (scrollOffset == 64) {
                scrollPaused = true;
            }
            splashScrollTime -= 15;
        }
        if (scrollPaused && splashScrollTime > 750) {
            scrollPaused = false;
            splashScrollTime -= 750;
        }
        if (label > 0) {
            graphics.setColor(16739830);
            drawString(3, strings[label], scrollOffset, 64 - fontHeight(3) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Fields are written in the exact order loadEndlessState reads them. Outside endless mode
     * nothing is written.
     */
    private static void saveEndlessState() {
        try {
            if (endlessMode) {
                saveOut.writeInt(endlessState);
                saveOut.writeInt(lostCustomer);
                saveOut.writeInt(startMoodCut);
                saveOut.writeInt(moodTimeCut);
                saveOut.writeInt(scoreEventIndex);
                saveOut.writeInt(servedEventIndex);
                saveOut.writeInt(endlessUnlocks);
                saveOut.writeInt(endlessCoffeeLevel);
                saveOut.writeInt(endlessCharmLevel);
                saveOut.writeInt(cycleLength);
                saveOut.writeInt(customerTypes);
                saveOut.writeInt(orderMask);
                saveOut.writeInt(familyMask);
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
    private static void loadEndlessState() {
        try {
            if (endlessMode) {
                endlessState = input.readInt();
                lostCustomer = input.readInt();
                startMoodCut = input.readInt();
                moodTimeCut = input.readInt();
                scoreEventIndex = input.readInt();
                servedEventIndex = input.readInt();
                endlessUnlocks = input.readInt();
                endlessCoffeeLevel = input.readInt();
                endlessCharmLevel = input.readInt();
                cycleLength = input.readInt();
                customerTypes = input.readInt();
                orderMask = input.readInt();
                familyMask = input.readInt();
                int count = input.readInt();

                for(int i = 0; i < count && i < cells.length; ++i) {
                    cells[i] = input.readInt();
                }
            }

        } catch (Exception e) {
        }
    }



    private static void loadEndlessTables() {
        if (scoreEvents == null) {
            // scoreEvents and servedEvents are loaded once, as flat (threshold, event) pairs.
            scoreEvents = loadResourceInts(0, 8572,  168, null);
        }

        if (servedEvents == null) {
            servedEvents = loadResourceInts(0, 8740, 152, null);
        }

        if (familyOrders == null) {
            familyOrders = new int[6];
        }

    }

    private static void resetEndlessState() {
        endlessState = 1;
        startMoodCut = 0;
        moodTimeCut = 0;
        scoreEventIndex = 0;
        servedEventIndex = 0;
        lostCustomer = 0;
        // These per-type order masks are ORed into the allowed orders by applyStationCounts,
        // indexed by unit type minus 1.
        familyOrders[0] = 0;
        familyOrders[1] = 1;
        familyOrders[2] = 14;
        familyOrders[3] = 16;
        familyOrders[4] = 96;
        familyOrders[5] = 128;
        endlessUnlocks = 0;
        endlessCoffeeLevel = 0;
        endlessCharmLevel = 0;
    }

    private static void updateEndless() {
        actionsChanged = false;
        if (registerQueueLength() == 0) {
            // scoreEvents holds (score threshold, event) pairs. The index only moves forward, so each
            // event fires once, and thresholds must ascend or a later one waits behind an earlier
            // one. Several events can fire in one call, but only while the register queue is empty.
            while(scoreEventIndex * 2 < scoreEvents.length && getTotalScore() >= scoreEvents[scoreEventIndex * 2]) {
                applyEvent(scoreEvents[scoreEventIndex * 2 + 1]);
                ++scoreEventIndex;
            }

            // This is the same scheme as scoreEvents, keyed by servedCount instead of score.
            while(servedEventIndex * 2 < servedEvents.length && servedCount >= servedEvents[servedEventIndex * 2]) {
                applyEvent(servedEvents[servedEventIndex * 2 + 1]);
                ++servedEventIndex;
            }
        }

        // endlessState acts as a state: 1 waits, 2 follows slot lostCustomer with the cursor, and 3
        // is reached once that slot is cleared or its column goes negative. Slot fields 2 and 3
        // are 14-bit fixed point.
        if (endlessState == 2) {
            int row = getSlotField(lostCustomer, 2) >> 14;
            int col = getSlotField(lostCustomer, 3) >> 14;
            if (getSlotField(lostCustomer, 0) != 0 && col >= 0) {
                cursorCol = row;
                cursorRow = col;
            } else {
                endlessState = 3;
                finishLevel(true);
            }
        }

        // actionsChanged is cleared at the top and set by applyEvent, so updateAvailableActions runs at
        // most once per update however many events fired.
        if (actionsChanged) {
            updateAvailableActions();
        }

    }

    private static void startEndlessEnding(int slot) {
        // An ending request is accepted only from state 1; later requests are dropped until
        // resetEndlessState.
        if (endlessState == 1) {
            lostCustomer = slot;
            endlessState = 2;
            inputLocked = true;
            highlightHidden = true;
        }

    }

    private static boolean isEndlessUnlocked(int bit) {
        return (endlessUnlocks & 1 << bit) != 0;
    }

    /**
     * Each case is a top-byte code: 16777216 is 1 << 24, so the cases run from 1 << 24 to 13 <<
     * 24, and any other top byte is ignored.
     */
    private static void applyEvent(int event) {
        // the top byte selects the kind of event, the lower bits carry its argument
        switch (event & ~0xffffff) {
            case 16777216:
                applyStationCounts(event);
                return;
            case 33554432:
                // Bits 16 to 23 are scaled by 1000 and the low 12 bits become customerTypes; for
                // example 0x02050123 gives cycleLength 5000 and customerTypes 0x123.
                cycleLength = (event >> 16 & 0xff) * 1000;
                customerTypes = event & 0xfff;
                return;
            case 50331648:
                // The low 16 bits are a percentage of 16384, the same 14-bit scale that the slot
                // coordinates are shifted by; 50 gives 8192, and even 65535 stays within int
                // range.
                startMoodCut = 16384 * (event & 0xffff) / 100;
                return;
            case 67108864:
                moodTimeCut = event & 0xffff;
                return;
            case 83886080:
                endlessUnlocks |= 0x20;
                return;
            case 100663296:
                endlessUnlocks |= 0x8000000;
                actionsChanged = true;
                flashUnit(findUnitOfType(27), -1, 2500);
                return;
            case 117440512:
                endlessUnlocks |= 0x10000000;
                actionsChanged = true;
                flashUnit(findUnitOfType(28), -1, 2500);
                return;
            case 134217728:
                endlessUnlocks |= 0x20000000;
                actionsChanged = true;
                flashUnit(findUnitOfType(29), -1, 2500);
                return;
            case 150994944:
                if (spawnWorker(2, 8, 0) > 0) {
                    actionsChanged = true;
                }
                return;
            case 167772160:
                if (spawnWorker(3, 2, 0) > 0) {
                    actionsChanged = true;
                }
                return;
            case 184549376:
                if (spawnWorker(4, 4, 0) > 0) {
                    actionsChanged = true;
                }
                return;
            case 201326592:
                endlessCoffeeLevel = event & 0xffff;
                actionsChanged = true;
                flashUnit(findUnitOfType(8), -1, 2500);
                return;
            case 218103808:
                // Only the change in endlessCharmLevel is added to charmCharges, so a repeated
                // event does not count twice; going from 2 to 5 adds 3.
                charmCharges += (event & 0xffff) - endlessCharmLevel;
                endlessCharmLevel = event & 0xffff;
                actionsChanged = true;
                flashUnit(findUnitOfType(9), -1, 2500);
                break;
            default:
                break;
        }
    }

    private static void applyStationCounts(int packedCounts) {
        // Bit 1024 is always in the mask. Type 5 adds its familyOrders entry only after event 5 << 24
        // has set flag bit 0x20.
        int orders = 1024;
        int added = 0;
        for (int type = 1; type <= 6; type++) {
            // three bits per unit type hold the wanted count
            int wantedCount = packedCounts >> (type - 1) * 3 & 7;
            // Each unlockItem call converts one unit of type + 20 into this type, until the wanted
            // count is met.
            while (countUnitsOfType(type) < wantedCount) {
                int unit;
                if ((unit = unlockItem(type + 21 - 1, false)) > 0) {
                    flashUnit(unit, -1, 2500);
                    added++;
                } else {
                    // No unit of type + 20 is left to convert.
                    break;
                }
            }
            if (wantedCount > 0 && (type != 5 || (endlessUnlocks & 0x20) != 0)) {
                orders |= familyOrders[type - 1];
            }
        }
        setAllowedOrders(orders);
        if (added > 0) {
            removeEffectsOfType(37);
            openPanel(99, 3, strings[117], 2, false);
            addEffect(1, 37, -1, 1200);
            actionsChanged = true;
            updateCursorStops(false);
        }
    }

    private static int defaultHighScore(int rankIdx) {
        // Each rank lowers the default score by 1000; rank 3 gives 7000, and ranks above 10 go
        // negative.
        return 10000 - rankIdx * 1000;
    }

private static int constantZero()
	{
		return 0;
	}

private static String defaultScoreName()
	{
		return "Pinwheel";
	}

private static String buildScoreTableText()
	{
		StringBuffer buffer = new StringBuffer();
		// Needs at least 20 entries in scoreTable and 10 in scoreNames. Placeholders 1 to 3 take the
		// value at 10 + i, the name and the formatted value at i.
		for(int i = 0; i < 10; i++)
		{
			String s = strings[37];
			s = replacePlaceholder(s,"" + scoreTable[10 + i],1);
			s = replacePlaceholder(s,scoreNames[i],2);
			s = replacePlaceholder(s,formatNumber(scoreTable[i]),3);
			buffer.append(s);
		}

		return buffer.toString();
	}

private static void showScoreTable()
	{
		showMessage(5,3,buildScoreTableText(),1);
	}

private static boolean submitHighScore(int newScore)
	{
		// A rank above -1 means newScore earns a table place. The player is then asked for a
		// name, the entry is inserted and the updated table is shown.
		if(findRank(0,newScore) > -1)
		{
			showMessage(6,3,strings[39],1);
			String name = promptInput(strings[27],"",22,8);
			insertScore(0,name,newScore,0,0,null);
			showScoreTable();
			return true;
		} else
		{
			return false;
		}
	}

private static void drawNameEntry()
	{
		if(fullRedraw)
		{
			drawGame();
			drawPanelBox(16384);
		}
		String typedName = playerName;
		int nameWidth = textWidth(3,typedName);
		String cursorMark = "_";
		int markWidth = textWidth(3,cursorMark);
		// The name and cursor are centred together, so the name does not shift when the cursor
		// blinks off.
		int entryWidth = nameWidth + markWidth;
		int entryY = 64 + panelHeight / 2 - panelLayout[1];
		graphics.setColor(0xff6df6);
		drawString(3,typedName,64 - entryWidth / 2,entryY,Graphics.BOTTOM | Graphics.LEFT);
		if(blinkOn)
		{
			graphics.setColor(0xffffff);
			drawString(3,cursorMark,64 + entryWidth / 2,entryY,Graphics.BOTTOM | Graphics.RIGHT);
		}
		drawSoftKeys(entryLeftText,29);
	}

private static void showMessage(int kind, int font, String text, int style)
	{
		openPanel(kind,font,text,style,true);
	}

private static void openPanel(int kind, int font, String text, int style, boolean keepScreen)
	{
		openPanelAt(kind,font,text,style,64,64,keepScreen);
	}

private static void openPanelAt(int kind, int font, String text, int style, int centerX, int centerY, boolean keepScreen)
	{
		openPanelSized(kind,font,text,style,centerX,centerY,min(89,144),89,keepScreen);
	}

private static void openPanelSized(int kind, int font, String text, int style, int x, int y, int width, int height, boolean keepScreen)
	{
		panelKind = kind;
		panelLayout[2] = font;
		// setupPanel reads panelKind, so panelKind must be set first. Its padding then grows the
		// inner size on both sides.
		setupPanel(style);
		width += 2 * panelLayout[0];
		height += 2 * panelLayout[1];
		// Turns the centre point into the top-left corner. Example: width 89, padding 5 gives 99,
		// so a centre at 64 puts x at 15.
		x -= width / 2;
		y -= height / 2;
		setTextBox(font,text,x,y,width,height,panelLayout[0],panelLayout[1],panelAlign,true);
		if(keepScreen)
		{
			setScrollMode(-1,true);
		}
		// setTextBox has already used the caller's panelAlign, so a value set just before this call
		// (as moveAwardCursor does) affects only this box.
		panelAlign = 15;
		revealStage = -1;
		progress = 0;
		startTick = phaseTime;
		delay = 0;
		removeEffectsOfType(61);
	}

	// Progress is 14-bit fixed point: 0x4000 means the current stage is complete.
private static void updatePanelStage()
	{
		int stageDelay = 0;
		if(panelKind == 1)
		{
			if(revealStage == 0)
			{
				stageDelay = 800;
			}
			if(progress >= 0x4000 && revealStage < 6)
			{
				stageDelay = 800;
				if(revealStage == 2 || revealStage == 3)
				{
					stageDelay = 400;
				}
			}
		}
		// openPanelSized leaves revealStage at -1, so the first call always moves it to 0 with
		// delay 0 and a fresh startTick. For panel kind 1, the next call starts stage 1 over 800
		// ticks, and each finished stage below 6 starts the next: 400 ticks after stages 2 and 3,
		// 800 otherwise. Other panel kinds stop at revealStage 0 with progress 0.
		if(stageDelay > 0 || revealStage < 0)
		{
			revealStage++;
			startTick = phaseTime;
			delay = stageDelay;
			dirty = true;
		}
		int stageTicks = phaseTime - startTick;
		if(delay == 0)
		{
			progress = 0;
		} else
		if(stageTicks >= delay)
		{
			progress = 0x4000;
		} else
		{
			progress = (0x4000 * stageTicks) / delay;
		}
	}

private static void drawPanelBox(int openAmount)
	{
		drawPanelBoxAt(openAmount,0x7fffffff,0x7fffffff,0);
	}
private static void drawPanelBoxColored(int openAmount, int color)
	{
		drawPanelBoxAt(openAmount,0x7fffffff,0x7fffffff,color);
	}

private static void drawPanelBoxAt(int openAmount, int moveToX, int moveToY, int textColor)
	{
		dirty = false;
		// 0x7fffffff in either coordinate means use the stored box position. Any other pair also
		// moves the panel through shiftPanel once it is fully open.
		boolean hasTarget = moveToX != 0x7fffffff && moveToY != 0x7fffffff;
		int shownW = boxW;
		int shownH = panelHeight;
		int boxMidX = (hasTarget ? moveToX : boxX) + shownW / 2;
		int boxMidY = (hasTarget ? moveToY : boxY) + shownH / 2;
		// Below 0x4000 the box is still opening. Width and height are scaled by popScale(openAmount)
		// as a 14-bit fraction around the centre found above, so an openAmount of 0x1000 draws the
		// box at half size.
		if(openAmount < 0x4000)
		{
			shownW = (shownW * popScale(openAmount,0)) >> 14;
			shownH = (shownH * popScale(openAmount,1)) >> 14;
		}
		switch(panelLayout[3])
		{
		case 1: // '\001'
		case 2: // '\002'
			drawDialogBox(boxMidX - shownW / 2,boxMidY - shownH / 2,shownW,shownH,panelLayout[3]);
			break;

		case 3: // '\003'
			drawFilledBox(boxMidX - shownW / 2,boxMidY - shownH / 2,shownW,shownH,0xff66f1);
			break;

		case 4: // '\004'
			drawFilledBox(boxMidX - shownW / 2,boxMidY - shownH / 2,shownW,shownH,0xffc8fa);
			break;
		}
		// Text, the reveal stages and the scroll hints only appear once the box is fully open.
		if(openAmount >= 0x4000)
		{
			updatePanelStage();
			if(hasTarget)
			{
				shiftPanel(moveToX,moveToY);
			}
			graphics.setColor(textColor);
			drawTextBlock(textFont,textOriginX,textOriginY,scrollPos >> 10);
			drawEffects(60,-1);
			boolean moreAbove = currentLine > 0 || scrollPos > 0;
			boolean moreBelow = currentLine < scrollLines - 1;
			drawScrollIndicators(moreAbove,moreBelow);
		}
	}

private static void setupPanel(int styleCode)
	{
		for(int j = 0; j < 7; j++)
		{
			panelLayout[j] = 0;
		}

		panelLayout[6] = fontHeight(3);
		if(panelKind == 1)
		{
			int shownTotal = getTotalScore();
			int valueWidth = max(textWidth(3,formatNumber(earnedScore)),textWidth(3,formatNumber(shownTotal)));
			panelLayout[5] = valueWidth;
		}
		panelLayout[3] = styleCode;
		if(styleCode == 1)
		{
			panelLayout[0] = panelLayout[1] = fontHeight(3) / 3;
		} else
		if(styleCode == 2)
		{
			panelLayout[0] = panelLayout[1] = fontHeight(3) / 3;
		} else
		if(styleCode == 3)
		{
			panelLayout[0] = panelLayout[1] = fontHeight(3) / 3;
		} else
		if(styleCode == 4)
		{
			panelLayout[0] = panelLayout[1] = fontHeight(3) / 3;
		}
	}

private static int inlineItemSize(int panel, int itemCode)
	{
		if(panelKind == 1)
		{
			switch(itemCode)
			{
			case 3: // '\003'
			case 4: // '\004'
			case 6: // '\006'
				// Packs width into the high 16 bits and height into the low 16. 0x130015 is 19
				// wide by 21 high, and unknown items get 0.
				return (panelLayout[5] << 16) | panelLayout[6];

			case 9: // '\t'
				String lostText = "" + lostCount;
				return (textWidth(3,lostText) << 16) | fontHeight(3);

			case 11: // '\013'
				String servedText = "" + servedCount;
				return (textWidth(3,servedText) << 16) | fontHeight(3);
			}
		} else
		if(panelKind == 2)
		{
			switch(itemCode)
			{
			case 1: // '\001'
			case 2: // '\002'
				return (1 << 16) | panelLayout[6];
			}
		} else
		if(panelKind == 3)
		{
			if(itemCode >= 1 && itemCode <= 15)
			{
				int awardLook = getUnlockState(itemCode - 1);
				return (getSpriteWidth(awardLook) << 16) | getSpriteHeight(awardLook);
			}
		}
		if(itemCode == 120)
		{
			return 0x130015;
		} else
		{
			return 0;
		}
	}

private static void drawInlineItem(int panel, int itemNo, int itemX, int itemY)
	{
		if(panelKind == 1)
		{
			int valueDy = (fontHeight(3) - fontHeight(3)) / 2;
			switch(itemNo)
			{
			case 3: // '\003'
				if(revealStage >= 1)
				{
					drawString(3,formatNumber(((revealStage != 1 ? 0x4000 : progress) * earnedScore) >> 14),itemX,itemY + valueDy,Graphics.TOP | Graphics.LEFT);
				}
				break;

			case 4: // '\004'
				if(revealStage >= 2)
				{
					drawString(3,formatNumber(((revealStage != 2 ? 0x4000 : progress) * tipScore) >> 14),itemX,itemY + valueDy,Graphics.TOP | Graphics.LEFT);
				}
				break;

			case 6: // '\006'
				if(revealStage >= 3)
				{
					drawString(3,formatNumber(getTotalScore()),itemX,itemY + valueDy,Graphics.TOP | Graphics.LEFT);
				}
				break;

			case 9: // '\t'
				if(revealStage >= 4)
				{
					drawString(3,"" + lostCount,itemX,itemY,Graphics.TOP | Graphics.LEFT);
				}
				break;

			case 11: // '\013'
				if(revealStage >= 5)
				{
					int servedFrac = revealStage != 5 ? 0x4000 : progress;
					drawString(3,"" + ((servedFrac * servedCount) >> 14),itemX,itemY,Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
		} else
		if(panelKind == 2)
		{
			int screenTotal = getTotalScore();
			switch(itemNo)
			{
			case 1: // '\001'
				drawString(3,formatNumber(screenTotal),itemX,itemY,Graphics.TOP | Graphics.HCENTER);
				break;

			case 2: // '\002'
				drawString(3,formatNumber(max(0,screenTotal - previousBest)),itemX,itemY,Graphics.TOP | Graphics.HCENTER);
				break;
			}
		} else
		if(panelKind == 3)
		{
			if(itemNo >= 1 && itemNo <= 15)
			{
				int awardSprite = getUnlockState(itemNo - 1);
				drawFrameSprite(awardSprite,itemX,itemY,Graphics.TOP | Graphics.LEFT,0);
				if(dirty)
				{
					spawnSparkles(61,itemX + getSpriteWidth(awardSprite) / 2,itemY + getSpriteHeight(awardSprite) / 2,getSpriteWidth(awardSprite),getSpriteHeight(awardSprite),400,1000,true);
				}
			}
		}
		if(itemNo == 120)
		{
			drawFrameSprite(308,itemX,itemY,Graphics.TOP | Graphics.LEFT,0);
		}
	}

private static int inlineFont(int fontCode)
	{
		if(fontCode == 3)
		{
			return 3;
		}
		if(fontCode == 2)
		{
			return 3;
		} else
		{
			return 3;
		}
	}

private static int inlineColor(int colorCode)
	{
		switch(colorCode)
		{
		default:
			return 0;

		case 1: // '\001'
			return 0xffffff;

		case 2: // '\002'
			return 0xf9b7ea;

		case 3: // '\003'
			return 0xf852ce;
		}
	}

private static void clearTutorialMode()
	{
		inTutorial = false;
		dataTable[958] = 2;
		dataTable[962] = (short)(endlessMode ? 2 : 0);
	}

private static void startTutorial()
	{
		inTutorial = true;
		stepId = 0;
		waitTicks = 0;
		stepCount = 0;
		highlightHidden = true;
		inputLocked = true;
		stepTarget = 0;
		if(!tutorialFromMenu)
		{
			dataTable[958] = 0;
		}
		dataTable[962] = 2;
	}

private static void updateScriptStep()
	{
		// Counted per call, so the 2000 wait of step 7 takes 80 calls.
		waitTicks += 25;
		// Looked up before the phase check, because the step 5 and step 9 conditions compare
		// against it.
		int cursorUnit = findUnitAt(cursorCol,cursorRow);
		if(getPhase() == 7)
		{
			return;
		}
		if((stepId == 9 || stepId == 10) && !isSlotMoving(stepTarget))
		{
			removeEffectsOfType(42);
		}
		if((stepId < 2 && !isSlotMoving(playerSlot)) || (stepId == 2 && getSlotField(stepTarget,2) >= 0) || (stepId == 3 && !isSlotMoving(stepTarget)) || (stepId == 4 && isCameraSettled()) || (stepId == 5 && cursorUnit == getSlotField(stepTarget,9)) || (stepId == 7 && waitTicks >= 2000) || (stepId == 8 && isSlotMoving(stepTarget)) || (stepId == 9 && cursorUnit == selectedId) || (stepId == 10 && !isSlotMoving(stepTarget)) || (stepId == 12 && getSlotField(playerSlot,13) > 0) || (stepId == 13 && getSlotField(playerSlot,13) == 0) || (stepId == 14 && isSlotMoving(stepTarget)) || (stepId == 15 && getPhase() == 8 && phaseTime >= 800) || (stepId == 21 && !inChoiceDialog() && getSlotField(playerSlot,13) == 0) || (stepId == 22 && isSlotMoving(stepTarget)) || (stepId == 23 && !isSlotMoving(stepTarget)) || (stepId == 24 && getSlotField(playerSlot,13) > 0) || (stepId == 25 && getSlotField(playerSlot,13) == 0) || (stepId == 26 && !isSlotMoving(stepTarget)) || (stepId == 28 && getSlotField(playerSlot,13) > 0) || (stepId == 29 && getSlotField(playerSlot,13) == 0))
		{
			stepCount++;
		}
		// Only one step advances per call, and only once stepCount has passed stepId, either
		// because the condition above held or because runStepAction or setStep raised stepCount
		// directly.
		if(stepCount <= stepId)
		{
			return;
		}
		waitTicks = 0;
		// Reads strings[137 + stepId] before the increment, so step n shows strings[136 + n]. A
		// null or empty entry advances silently with no panel.
		String stepText = strings[137 + ((stepId + 1) - 1)];
		stepId++;
		if(stepText != null && stepText.length() > 0)
		{
			pushPhase(7);
			showMessage(99,3,stepText,2);
		}
		if(stepId == 3)
		{
			int arrowEffect = addEffect(4,42,-1,1000);
			setEffectPos(arrowEffect,-13,-35);
			effectSlots[arrowEffect * 10 + 7] = stepTarget;
		} else
		if(stepId == 6)
		{
			inputLocked = true;
			fireLocked = false;
		} else
		if(stepId == 7)
		{
			highlightHidden = true;
			selectedId = findFreeUnitOfType(2);
			moveCursorToUnit(selectedId,false);
			spawnUnitEffect(41,selectedId,0,0);
		} else
		if(stepId == 8)
		{
			moveCursorToUnit(getSlotField(stepTarget,9),false);
		} else
		if(stepId == 10)
		{
			inputLocked = true;
		} else
		if(stepId == 11)
		{
			;
		} else
		if(stepId == 12)
		{
			inputLocked = false;
			fireLocked = false;
			setElapsedPercent(10);
		} else
		if(stepId == 13)
		{
			inputLocked = true;
			removeEffectsOfType(41);
		} else
		if(stepId == 14)
		{
			pointAtNearestUnit(3);
		} else
		if(stepId == 15)
		{
			inputLocked = false;
			setElapsedPercent(20);
		} else
		if(stepId == 16)
		{
			removeEffectsOfType(41);
		} else
		if(stepId == 22)
		{
			pointAtNearestUnit(4);
		} else
		if(stepId == 24)
		{
			setElapsedPercent(30);
		} else
		if(stepId == 25)
		{
			removeEffectsOfType(41);
		} else
		if(stepId == 27)
		{
			pointAtNearestUnit(7);
			setElapsedPercent(40);
		} else
		if(stepId == 28)
		{
			removeEffectsOfType(42);
		} else
		if(stepId == 29)
		{
			removeEffectsOfType(41);
		}
	}

private static void stepForChoice()
	{
		setStep(selectedOutcome() <= 0 ? 17 : 19);
	}

private static boolean advanceStepIfLiked()
	{
		if(selectedOutcome() > 0)
		{
			setStep(20);
			return true;
		} else
		{
			setStep(18);
			return false;
		}
	}

private static void setStep(int stepNo)
	{
		stepCount = stepNo;
		// Leaves stepCount one above stepId, so the next updateScriptStep advances straight to
		// step stepNo without testing its condition.
		stepId = stepNo - 1;
	}

private static void setElapsedPercent(int timePercent)
	{
		// Example: endTime 5000 at 20 percent gives 1000.
		levelElapsed = (endTime * timePercent) / 100;
	}

private static void runStepAction()
	{
		if(stepId == 2)
		{
			levelStatus = 2;
			stepTarget = spawnCustomer();
			moveCursorToUnit(getSlotField(stepTarget,9),false);
			clearOrders(stepTarget);
			addOrder(stepTarget,2);
			addOrder(stepTarget,4);
			addOrder(stepTarget,6);
			addOrder(stepTarget,10);
			addOrder(stepTarget,11);
		} else
		if(stepId == 4)
		{
			moveCursorToUnit(findFreeUnitOfType(7),true);
			highlightHidden = false;
		} else
		if(stepId == 5)
		{
			inputLocked = false;
			fireLocked = true;
		} else
		if(stepId == 6)
		{
			// Lets this step advance on the next update without its own condition.
			stepCount++;
		} else
		if(stepId == 9)
		{
			fireLocked = true;
		} else
		if(stepId == 8)
		{
			highlightHidden = false;
			inputLocked = false;
		} else
		if(stepId == 11)
		{
			stepCount++;
		} else
		if(stepId == 14)
		{
			inputLocked = false;
		} else
		if(stepId == 16 || stepId == 19)
		{
			setStep(17);
		} else
		if(stepId == 20)
		{
			setStep(21);
		} else
		if(stepId == 27)
		{
			stepCount++;
		} else
		if(stepId == 30)
		{
			// Two above stepId, so the next two updates pass 31 and then 32 without their
			// conditions, one step per call.
			stepCount = 32;
		} else
		if(stepId == 32)
		{
			endTutorial();
		}
	}

private static void endTutorial()
	{
		// Set on both paths, before tutorialFromMenu decides between exiting and
		// restarting.
		options[25] = 1;
		if(tutorialFromMenu)
		{
			tutorialFromMenu = false;
			setPendingExit();
		} else
		{
			startStack(0);
			restartLoad();
		}
	}

private static void moveCursorToUnit(int unitNo, boolean snapNow)
	{
		// Ids of 0 or below leave the cursor where it is.
		if(unitNo > 0)
		{
			cursorCol = getUnitField(unitNo,3);
			cursorRow = getUnitField(unitNo,2);
			if(snapNow)
			{
				snapCursor();
			}
		}
	}

private static void pointAtNearestUnit(int unitKind)
	{
		int seatUnit = getSlotField(stepTarget,9);
		selectedId = findNearestUnit(unitKind,getUnitField(seatUnit,3),getUnitField(seatUnit,2));
		spawnUnitEffect(41,selectedId,0,0);
	}

private static void allocateUnlockArrays()
	{
		if(awardsEarned == null)
		{
			awardsEarned = new boolean[15];
		}
		if(newAwards == null)
		{
			newAwards = new boolean[15];
		}
	}

private static void openAwards()
	{
		cursorIndex = 0;
		updateUnlocks(0);
		moveAwardCursor(0);
	}

private static void moveAwardCursor(int awardStep)
	{
		if(awardStep != 0)
		{
			// Cursor moves through the 15 unlock entries with mod. A step of 0 just redraws the
			// current entry.
			cursorIndex = mod(cursorIndex + awardStep,15);
		}
		int descHeight = 45 - fontHeight(3);
		int descWidth = min(102,144);
		String descText = strings[65 + cursorIndex];
		panelAlign = 8;
		openPanelSized(99,3,descText,2,64,48 + descHeight / 2 + 35,descWidth,descHeight,true);
	}

	// Recomputes the unlock flags and returns how many became unlocked since the last call.
private static int updateUnlocks(int served)
	{
		// options[112] acts as a floor on the count, so the count-based unlocks at 10, 15 and 20
		// never drop below it.
		served = max(served,options[112]);
		// Keeps the previous state so the last loop can report only entries that changed from
		// locked to unlocked. Both arrays must already exist (allocateUnlockArrays).
		for(int j = 0; j < 15; j++)
		{
			newAwards[j] = awardsEarned[j];
		}

		int totalEarned = getOption(9);
		awardsEarned[0] = totalEarned >= 3000;
		awardsEarned[1] = totalEarned >= 10000;
		awardsEarned[2] = totalEarned >= 25000;
		awardsEarned[3] = totalEarned >= 50000;
		awardsEarned[4] = totalEarned >= 100000;
		for(int j = 0; j < 5; j++)
		{
			awardsEarned[5 + j] = getLevelScore((j + 1) * 10) > 0;
		}

		awardsEarned[10] = false;
		awardsEarned[11] = false;
		awardsEarned[12] = false;
		if(served >= 20)
		{
			awardsEarned[12] = true;
		}
		if(served >= 15)
		{
			awardsEarned[11] = true;
		}
		if(served >= 10)
		{
			awardsEarned[10] = true;
		}
		awardsEarned[13] = getLevelScore(50) > 0;
		awardsEarned[14] = awardsEarned[13];
		// The last entry needs level 50 scored and every level 1 to 50 at or above its tier-2
		// threshold.
		for(int j = 1; j <= 50; j++)
		{
			awardsEarned[14] &= getLevelScore(j) >= levelValue(j,2);
		}

		int newlyUnlocked = 0;
		for(int j = 0; j < 15; j++)
		{
			newAwards[j] = awardsEarned[j] && !newAwards[j];
			if(newAwards[j])
			{
				newlyUnlocked++;
			}
		}

		return newlyUnlocked;
	}

/**
 * 1 means unlocked and 2 locked. The value is used directly as the sprite frame and the sprite
 * size index.
 */
private static int getUnlockState(int i)
	{
		if(awardsEarned[i])
		{
			return 1;
		} else
		{
			return 2;
		}
	}

private static void drawAwardPage()
	{
		int awardFrame = getUnlockState(cursorIndex);
		int titleY = 15 - fontHeight(3) / 2;
		fontHeight(3);
		graphics.setColor(awardsEarned[cursorIndex] ? 0xff6df6 : 0x808080);
		drawString(3,strings[49 + cursorIndex],64,titleY,Graphics.TOP | Graphics.HCENTER);
		drawFrameSprite(awardFrame,64,51,Graphics.HCENTER | Graphics.VCENTER,0);
		drawFrameSprite(0,31,51,Graphics.HCENTER | Graphics.VCENTER,4);
		drawFrameSprite(0,97,51,Graphics.HCENTER | Graphics.VCENTER,0);
		drawPanelBox(0x4000);
	}

public MainCanvas()
	{
		super(false);
	}

public MainCanvas(GameMidlet ownerMidlet)
	{
		super(false);
		gameMidlet = ownerMidlet;
		instance = this;
		setFullScreenMode(true);
		// Created but not started here.
		gameThread = new Thread(this);
	}

    public final void run() {
        initialized = false;
        scoreTableId = -1;
        paintDone = true;
        scrollMode = 0;
        startEasedScroll(0, 0);
        scrollPos = 0;
        scrollDistance = 0;
        lastScrollPos = 0;
        messageText = null;
        loadTables();
        init();
        gameInProgress = false;
        inGame = false;
        forcedPaint = false;
        repaintPending = false;
        fullRedraw = true;
        inNameEntry = false;
        loadingRequested = false;
        hidden = false;
        enterMenu();
        clearKeys();
        // Every active frame ends with continue mainLoop, which clears menuDrawn again. Idle sleep
        // therefore only happens when drawMenu drew the menu in that same frame.
        mainLoop: while (true) {
            if (gameThread == null) {
                return;
            }
            menuDrawn = false;
            do {
                if (!hidden) {
                    updateTiming();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (scrollMode != 0) {
                        handleKeyScroll();
                    }
                    if (inNameEntry) {
                        fullRedraw = false;
                        repaintPending = true;
                    } else if (inGame) {
                        if (!updateTimedEvents()) {
                            if (gameThread == null) {
                                return;
                            }
                            cleanupState();
                            releaseImages();
                            gameInProgress = false;
                            inGame = false;
                            fullRedraw = true;
                            repaintPending = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintPending = false;
                        fullRedraw = true;
                        inGame = true;
                        if (!gameInProgress) {
                            clearConfirmText();
                            releaseImages();
                            gameInProgress = true;
                            resetState();
                        } else if (dialogText != null) {
                            // layoutText overwrites the text geometry, so the saved box, origin
                            // and scroll mode are copied back to resume where the text was left.
                            layoutText(dialogLayoutId, dialogFont, dialogText, dialogWrapWidth, dialogViewHeight, false, dialogCentered);
                            boxX = dialogPosX;
                            boxY = dialogPosY;
                            boxW = dialogSizeX;
                            panelHeight = dialogSizeY;
                            textOriginX = dialogTextX;
                            textOriginY = dialogTextY;
                            scrollMode = dialogScrollMode;
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    advanceScroll();
                    if (repaintPending) {
                        instance.paintNow();
                        // Spins until the canvas reports ready and no event arrived during the
                        // last yield. This keeps the next frame from starting while a paint is
                        // still being handled.
                        do {
                            keyEventSeen = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!paintDone || keyEventSeen);
                        repaintPending = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception e) {}
                    }
                    // Sleep while the menu sits idle for more than ten seconds
                    boolean idle = !inGame & menuDrawn;
                    boolean timedOut = false;
                    if (lastInputTime + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    if (idle & timedOut) {
                        synchronized (keyLock) {
                            try {
                                // Waits at most ten seconds per frame. If the wait is interrupted,
                                // lastInputTime is reset, so the next frame does not sleep again
                                // at once.
                                keyLock.wait(10000L);
                            } catch (Exception e) {
                                lastInputTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                // While hidden, the thread polls every 100 ms until shown again or until
                // gameThread is cleared.
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            } while (gameThread != null);
            return;
        }
    }

    public static void shutdown() {
        // Clearing gameThread makes run() return at its next check. The checks come after each
        // step that can take long.
        gameThread = null;
        saveOptions();
    }

    private static void exitApp() {
        gameMidlet.shutdown();
    }

    private static void returnToMenu() {
        inGame = false;
        fullRedraw = true;
        enterMenu();
    }

    private static void resetToSplash() {
        // The next enterMenu loads image set 1 and stays on the splash. Menu graphics are reloaded
        // once the splash is left.
        splashActive = true;
        pendingMenu = -1;
        splashReady = false;
        menuGraphicsLoaded = false;
        menuTitle = -1;
        pendingGameMenu = -1;
        confirmActive = false;
    }

    private static void enterMenu() {
        if (splashActive) {
            ensureGroupLoaded(1);
            return;
        }
        menuDone = false;
        resetMenuStack();
        // During a game the stack starts at pendingGameMenu, if set, or menu 2. Before a game
        // starts, pendingMenu is pushed above menu 0, so going back reaches the root menu.
        if (gameInProgress) {
            if (pendingGameMenu != -1) {
                pushMenu(pendingGameMenu);
                pendingGameMenu = -1;
            } else {
                pushMenu(2);
            }
            return;
        }
        ensureGroupLoaded(2);
        // Menu graphics load only once, until resetToSplash clears the flag.
        if (!menuGraphicsLoaded) {
            initMenu();
            menuGraphicsLoaded = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void clearConfirmText() {
        confirmText = null;
    }

    private static boolean updateMenu() {
        if (splashActive) {
            if (!splashReady && !confirmActive) {
                resetScroll();
                splashReady = true;
            }
            repaintPending = true;
            return true;
        }
        if (menuDone) {
            return false;
        }
        // Keeps selection inside [scrollTop, scrollTop+visibleRows-1]. With 5 rows and selection
        // 7, scrollTop goes from 0 to 3.
        while (scrollTop > selection) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selection) {
            scrollTop++;
        }
        if (menuType == 0) {
            fontHeight(3);
            fontHeight(1);
        }
        repaintPending = true;
        return true;
    }

    // Menu items are stored from offset 852, four shorts each: type, value, state, text index.
    // Returns false when the item needs a confirmation and the dialog was opened instead.
    private static boolean checkConfirm(int item) {
        short value = dataTable[852 + (item * 4 + 1)];
        // Item value 1 marks an item that must be confirmed. The scroll mode is saved so that
        // items 12 and 13 can restore it.
        if (!confirmActive && value == 1) {
            confirmActive = true;
            confirmItem = item;
            savedScrollMode = scrollMode;
            confirmText = getConfirmText(item);
            if (confirmText == null) {
                // When there is no specific confirm text, strings[3] is formatted with the item's
                // own label.
                confirmText = replacePlaceholder(strings[3], strings[dataTable[852 + (item * 4 + 3)]], 1);
            }
            setTextBox(3, confirmText, 4, 12 + fontHeight(1), 120, 127 - fontHeight(3) - (12 + fontHeight(1)), 0, 0, 0, false);
            setScrollMode(-1, false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = dataTable[852 + item * 4];
        short value = dataTable[852 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // Toggles between 0 and 1 and saves at once. Turning setting 0 on also triggers a 400
            // vibration.
            options[value] = (byte) (1 - options[value]);
            saveOptions();
            if (value == 0 && options[0] != 0) {
                vibrate(400);
            }
        }
        // Slider items save on any action, not only action 1.
        if (type == 5) {
            saveOptions();
        }
        // Command items run only after checkConfirm lets them through. Otherwise the dialog is
        // opened and the command waits for item 12.
        if (type == 2 && action == 1 && checkConfirm(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            handleCommand(item);
        }
    }

    private static void runCommand(int item) {
        if (item == 9) {
            menuDone = true;
        }
        if (item == 5) {
            exitApp();
        }
        if (item == 11) {
            popMenu();
        }
        if (item == 12) {
            // confirmActive is still true here, so checkConfirm lets the confirmed item through
            // instead of reopening the dialog. Clearing the flag first would loop back into a new
            // confirmation.
            activateItem(confirmItem, 1);
            confirmActive = false;
            setScrollMode(savedScrollMode, false);
        }
        if (item == 13) {
            confirmActive = false;
            setScrollMode(savedScrollMode, false);
        }
        if (item == 7) {
            resetProgress();
        }
    }

    private static void handleMenuKey(int keys) {
        if (menuDone) {
            return;
        }
        if (confirmActive) {
            // In the dialog, the select keys confirm (item 12) and key 43 cancels (item 13). The
            // other two keys scroll, with confirmScroll clamped to the text's pages.
            if (keyMatches(keys, 196622)) {
                activateItem(12, 1);
            }
            if (keyMatches(keys, 43)) {
                activateItem(13, 1);
            }
            if (keyMatches(keys, 131082) && --confirmScroll < 0) {
                confirmScroll = 0;
            }
            if (keyMatches(keys, 131084) && ++confirmScroll >= pageCount - 1) {
                confirmScroll = pageCount - 1;
            }
            return;
        }
        if (splashActive) {
            // The splash can only be left after its content has been loaded.
            if (splashReady && keyMatches(keys, 262163)) {
                splashActive = false;
                enterMenu();
                clearKeys();
            }
            return;
        }
        switch (menuType) {
            case 0:
                {
                    int step = 0;
                    if (keyMatches(keys, 131082)) {
                        step = -1;
                    }
                    if (keyMatches(keys, 131084)) {
                        step = 1;
                    }
                    // Move until an enabled item is reached, wrapping around
                    while (step != 0) {
                        blinkOn = true;
                        lastBlinkTime = gameTime;
                        selection += step;
                        if (selection < 0) {
                            selection = itemCount - 1;
                        }
                        if (selection >= itemCount) {
                            selection = 0;
                        }
                        // Only items with state 0 end the move. Disabled items (state 1) are
                        // stepped over, and the index wraps at both ends.
                        if (dataTable[852 + (visibleItems[selection] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = visibleItems[selection];
                    if (!keyMatches(keys, 196622) && !keyMatches(keys, 131095) && !keyMatches(keys, 131097)) {
                        break;
                    }
                    int action = 1;
                    // The select key takes precedence. The other two keys pass actions 2 and 3 to
                    // the item.
                    if (!keyMatches(keys, 196622)) {
                        if (keyMatches(keys, 131095)) {
                            action = 2;
                        } else if (keyMatches(keys, 131097)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            // Custom menus return here, so key 43 is not handled below for them.
            case 2:
                customMenuKey(keys, menuStack[menuDepth]);
                if (keyMatches(keys, 131082) || keyMatches(keys, 131084)) {
                    blinkOn = true;
                    lastBlinkTime = gameTime;
                }
                return;
            default:
                break;
        }
        // At the root, key 43 resumes a running game via item 9 or quits via item 5. Deeper in the
        // stack it goes back one level via item 11.
        if (keyMatches(keys, 43)) {
            if (menuDepth == 0) {
                if (gameInProgress) {
                    activateItem(9, 1);
                } else {
                    activateItem(5, 1);
                }
                return;
            }
            activateItem(11, 1);
        }
    }

    private static void resetMenuStack() {
        // -1 makes the first pushMenu land at depth 0 without saving a selection.
        menuDepth = -1;
    }

    // Menus are stored from offset 766: type, parameter, entry count, entries; their offsets are listed from 839.
    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        short menuOffset = dataTable[839 + menuId];
        menuType = dataTable[766 + menuOffset];
        menuTitle = dataTable[766 + (menuOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        setScrollMode(0, false);
        // Rows that fit between the title and the soft key line. With fontHeight(3)=10 and
        // fontHeight(1)=12 this is (127-10-24)/10 = 9.
        visibleRows = (127 - fontHeight(3) - (12 + fontHeight(1))) / fontHeight(3);
        if (menuType == 0) {
            int firstEnabled = -1;
            for (int i = 3; i < dataTable[766 + (menuOffset + 2)] + 3; i++) {
                short item = dataTable[766 + (menuOffset + i)];
                // Items with id -1 or state 2 are left out of the list. Items with state 1 stay
                // listed but are greyed and skipped by navigation.
                if (item != -1 && dataTable[852 + (item * 4 + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstEnabled == -1 && dataTable[852 + (item * 4 + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // A selection restored from the stack can land on a disabled item. In that case it
            // moves to the first enabled one, if there is any.
            if (dataTable[852 + (visibleItems[selection] * 4 + 2)] != 0 && firstEnabled > -1) {
                selection = firstEnabled;
            }
            return;
        }
        if (menuType == 1) {
            String text = "";
            short source = dataTable[766 + (menuOffset + 2)];
            short textId = dataTable[766 + (menuOffset + 3)];
            switch (source) {
                case 1:
                    text = strings[textId];
                    if (menuId == 3) {
                        // Menu 3 gets strings[84] appended after a blank line.
                        text = new StringBuffer().append(text).append("\n\n").append(strings[84]).toString();
                    }
                    break;
                case 2:
                    // Generated texts are only requested for ids below 256; other ids leave the
                    // text empty.
                    if (textId < 256) {
                        text = scoresToString(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        text = buildStatusText(textId);
                    }
                    break;
                default:
                    break;
            }
            setTextBox(3, text, 4, 12 + fontHeight(1), 120, 127 - fontHeight(3) - (12 + fontHeight(1)), 0, 0, 0, false);
            setScrollMode(-1, false);
            // A text page counts as a single item.
            itemCount++;
            return;
        }
        if (menuType == 2) {
            openCustomMenu(menuId);
        }
    }

    private static void pushMenu(int menuId) {
        // menuStack and selectionStack hold five entries, so menus nest at most five deep. The
        // parent's selection is kept for popMenu.
        if (menuDepth >= 0) {
            selectionStack[menuDepth] = selection;
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selection = 0;
        buildMenu();
    }

    private static void popMenu() {
        menuDepth--;
        selection = selectionStack[menuDepth];
        buildMenu();
    }

    private static int maxItemWidth() {
        if (menuType != 0) {
            return 0;
        }
        // itemWidth reads visibleItems[selection], so selection is borrowed for each row and then
        // restored.
        int savedSelection = selection;
        int maxWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            selection = i;
            int width;
            if ((width = itemWidth(3)) > maxWidth) {
                maxWidth = width;
            }
        }
        selection = savedSelection;
        return maxWidth;
    }

    private static int itemWidth(int font) {
        int base = visibleItems[selection] * 4;
        short value = dataTable[852 + (base + 1)];
        StringBuffer buffer = new StringBuffer();
        buffer.append(strings[dataTable[852 + (base + 3)]]);
        int width;
        if (dataTable[852 + base] == 4) {
            buffer.append(" : ");
            buffer.append(options[value] != 0 ? strings[9] : strings[10]);
            width = textWidth(font, buffer.toString());
        } else if (dataTable[852 + base] == 5) {
            buffer.append(" : ");
            int labelWidth = textWidth(font, buffer.toString()) + sliderWidth() + 2 + 2;
            int arrowWidth;
            // Arrow width is half the font height, forced odd. Height 10 gives 5; height 12 gives
            // 7.
            if (((arrowWidth = fontHeight(3) >> 1) & 1) == 0) {
                arrowWidth++;
            }
            width = labelWidth + 2 * arrowWidth;
        } else {
            width = textWidth(font, buffer.toString());
        }
        return width;
    }

    private static void drawScrollIndicators(boolean up, boolean down) {
        if (loadingRequested) {
            return;
        }
        drawScrollArrows(up, down);
    }

    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (loadingRequested) {
            return;
        }
        int centerY = y + (fontHeight(3) >> 1);
        int halfHeight = fontHeight(3) >> 1;
        int halfWidth = width >> 1;
        int leftX = 64 - halfWidth;
        int rightX = 64 + halfWidth;
        // Arrow width is forced odd the same way as in itemWidth, so drawn arrows match the
        // measured width.
        int arrowWidth = (halfHeight & 1) != 0 ? halfHeight : halfHeight + 1;
        boolean clipped = false;
        // The arrows sit around the screen centre at x 64 and are pushed back inside the 128 px
        // width. Once clamped, they are drawn only on frames where blinkOn is set.
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            clipped = true;
        }
        if (rightX + arrowWidth >= 128) {
            rightX = 128 - arrowWidth;
            clipped = true;
        }
        if (!clipped || blinkOn) {
            graphics.setColor(16777215);
            if (left) {
                fillTriangle(leftX - 1, centerY - halfHeight, leftX - arrowWidth, centerY, leftX - 1, centerY + halfHeight);
            }
            if (right) {
                fillTriangle(rightX + 1, centerY - halfHeight, rightX + arrowWidth, centerY, rightX + 1, centerY + halfHeight);
            }
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        if (loadingRequested) {
            return;
        }
        outlineColor = 0;
        graphics.setColor(16777215);
        if (leftText != -1) {
            // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, placing the labels in the bottom
            // corners.
            drawString(3, strings[leftText], 2, 127 - fontHeight(3), Graphics.TOP | Graphics.LEFT);
        }
        if (rightText != -1) {
            drawString(3, strings[rightText], 126, 127 - fontHeight(3), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawMenu() {
        setClipRect(0, 0, 128, 128);
        if (confirmActive) {
            drawMenuFrame();
            int top = boxY;
            graphics.setColor(16777215);
            // scrollPos holds 10 fraction bits; 2048 scrolls the block up by 2 pixels.
            drawTextBlock(3, 4, top, scrollPos >> 10);
            boolean canScrollUp = false;
            if (currentLine > 0 || scrollPos > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (currentLine < scrollLines - 1) {
                canScrollDown = true;
            }
            drawScrollIndicators(canScrollUp, canScrollDown);
            drawSoftKeys(1, 2);
            return;
        }
        if (splashActive) {
            updateScroll();
            drawSoftKeys(80, -1);
            return;
        }
        menuDrawn = true;
        drawMenuFrame();
        int y = 12 + fontHeight(1);
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // Right soft key label: strings[5] in a submenu, strings[8] while a game runs, strings[7]
        // otherwise.
        if (menuDepth > 0) {
            rightKey = 5;
        } else if (gameInProgress) {
            rightKey = 8;
        } else {
            rightKey = 7;
        }
        switch (menuType) {
            case 0:
                for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                    int base = visibleItems[row] * 4;
                    short type = dataTable[852 + base];
                    short value = dataTable[852 + (base + 1)];
                    short state = dataTable[852 + (base + 2)];
                    short textId = dataTable[852 + (base + 3)];
                    String label = strings[textId];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        if (options[value] == 1) {
                            label = new StringBuffer().append(prefix).append(strings[9]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(strings[10]).toString();
                        }
                    }
                    int centerX = 64;
                    if (type == 5) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        int labelWidth = textWidth(3, label);
                        // The shift binds after the addition, so label and slider are centred
                        // together. With labelWidth 40, sliderX = 64-36+40 = 68 and the label is
                        // centred at 48, spanning 28..68.
                        int sliderX = 64 - (labelWidth + sliderWidth() >> 1) + labelWidth;
                        centerX = sliderX - (labelWidth >> 1);
                        drawSlider(sliderX, y, sliderWidth(), fontHeight(3), options[value]);
                    }
                    // A disabled item stays grey even when it is the selected row.
                    if (state == 1) {
                        color = 5592405;
                    } else if (row == selection) {
                        color = 16274126;
                        if (type == 4) {
                            leftKey = 6;
                        } else if (type == 5) {
                            int on = 0;
                            if (options[value] != 0) {
                                on = 1;
                            }
                            leftKey = on + 9;
                        } else {
                            leftKey = 4;
                        }
                    }
                    outlineColor = 0;
                    graphics.setColor(color);
                    drawString(3, label, centerX, y, Graphics.TOP | Graphics.HCENTER);
                    if ((type == 5 || type == 6) && row == selection) {
                        int labelWidth = textWidth(3,
                                new StringBuffer().append(strings[dataTable[852 + ((base >> 2) * 4 + 3)]])
                                .append(type == 5 ? " : " : "").toString());
                        int extraWidth = 1;
                        if (type == 5) {
                            extraWidth = sliderWidth();
                        }
                        drawSideArrows(true, true, labelWidth + extraWidth + 2 + 2, y);
                    }
                    y += fontHeight(3);
                }
                if (scrollTop > 0) {
                    canScrollUp = true;
                }
                // Down is shown while rows remain below the last visible one.
                if (scrollTop < itemCount - visibleRows) {
                    canScrollDown = true;
                }
                drawScrollIndicators(canScrollUp, canScrollDown);
                drawSoftKeys(leftKey, rightKey);
                return;
            case 1:
                {
                    graphics.setColor(16777215);
                    drawTextBlock(3, 4, 12 + fontHeight(1), scrollPos >> 10);
                    boolean textUp = false;
                    if (currentLine > 0 || scrollPos > 0) {
                        textUp = true;
                    }
                    boolean textDown = false;
                    if (currentLine < scrollLines - 1) {
                        textDown = true;
                    }
                    drawScrollIndicators(textUp, textDown);
                    drawSoftKeys(-1, rightKey);
                    return;
                }
            case 2:
                drawCustomMenu(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    private static int sliderWidth() {
        return 32;
    }

    // Draws eight segments, lit according to a value between 0 and 64
    private static void drawSlider(int x, int y, int width, int height, int value) {
        // Segment width is kept with 8 fraction bits. Width 32 gives 1024, that is 4 px per
        // segment, and each segment is drawn 3 px wide to leave a gap.
        int step = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // Lit segments equal value/8, so 64 lights all eight and 20 lights two.
            if (value * 8 >> 6 > i) {
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            graphics.fillRect(x + i * (step >> 8), y + 1, (step >> 8) - 1, height - 2);
        }
    }

    private static int findRank(int table, int score) {
        // The table is reloaded only when a different table id is asked for, or when none is
        // loaded yet.
        if (scoreTableId != table || scoreTable == null) {
            loadScoreTable(table);
        }
        for (int i = 0; i < 10; i++) {
            // Returns the first slot whose entry is strictly lower than the score. A score equal
            // to an entry ranks below it, and -1 means no slot.
            if (score > scoreTable[i]) {
                return i;
            }
        }
        return -1;
    }

    private static void setTextBox(int boxFont, String boxText, int x, int y, int width, int height, int padX, int padY, int alignBits, boolean keepDialog) {
        wrapText(boxFont, boxText, width - (padX << 1), height - (padY << 1), keepDialog);
        boxX = x + padX;
        boxY = y + padY;
        boxW = width - (padX << 1);
        panelHeight = height - (padY << 1);
        textOriginX = boxX;
        textOriginY = boxY;
        // textHeight is read after wrapText runs and is treated as the text height; text shorter
        // than the inner height is centred.
        int laidOutHeight = textHeight;
        if (laidOutHeight < panelHeight) {
            textOriginY = textOriginY + (panelHeight >> 1) - (laidOutHeight >> 1);
        }
        if (alignBits != 0) {
            // Bits 4 and 8 apply only when pageCount is 1; bits 1 and 2 always apply.
            if (pageCount == 1) {
                int spareHeight = height - (padY << 1) - laidOutHeight; // Extra vertical space left
                if ((alignBits & 0x4) != 0 && (alignBits & 0x8) != 0) {
                    // Centre vertically
                    boxY += spareHeight >> 1;
                    panelHeight -= spareHeight;
                } else if ((alignBits & 0x4) != 0) {
                    // Bottom aligned
                    textOriginY = boxY + panelHeight - laidOutHeight;
                    boxY = textOriginY;
                    panelHeight = laidOutHeight;
                } else if ((alignBits & 0x8) != 0) {
                    // Top aligned
                    textOriginY = boxY;
                    panelHeight = laidOutHeight;
                }
            }
            int spareWidth;
            if (((alignBits & 1) != 0) && ((alignBits & 2) != 0)) {
                // Horizontally centred
                spareWidth = width - (padX << 1) - widestLine;
                boxX += spareWidth >> 1;
                boxW -= spareWidth;
            } else if ((alignBits & 1) != 0) {
                // Right aligned
                spareWidth = width - (padX << 1) - widestLine;
                boxX += spareWidth >> 1;
                boxW -= spareWidth >> 1;
            } else if ((alignBits & 2) != 0) {
                // Left aligned
                spareWidth = width - (padX << 1) - widestLine;
                boxW -= spareWidth >> 1;
            }
        }
        // The box grows back by the padding, so boxX through panelHeight describe the outer frame,
        // while textOriginX and textOriginY keep the text origin.
        boxX -= padX;
        boxY -= padY;
        boxW += padX << 1;
        panelHeight += padY << 1;

        textFont = boxFont;
        currentLine = 0;
        // With keepDialog set, the layout is also kept in the dialog fields.
        if (keepDialog) {
            dialogPosX = boxX;
            dialogPosY = boxY;
            dialogSizeX = boxW;
            dialogSizeY = panelHeight;
            dialogTextX = textOriginX;
            dialogTextY = textOriginY;
        }
    }

    private static boolean scrollTextLine(int scrollDir) {
        // A back step (4) while scrollPos is off a 1024 boundary and isScrollEasing is false
        // returns to the current line instead of moving one line up.
        if (scrollDir != 4 || (scrollPos & 1023) == 0 || isScrollEasing()) {
            // Forward (2) past lastScrollLine clamps to it, and back past 0 clamps to 0; both
            // return false without a scroll. Any other scrollDir re-centres on the current line.
            if (scrollDir != 2 || ++currentLine <= lastScrollLine) {
                if (scrollDir != 4 || --currentLine >= 0) {
                    // lineTops are whole units; << 10 brings them to the scale of scrollPos.
                    startEasedScroll(250, (lineTops[currentLine] << 10) - scrollPos);
                    return true;
                }
                currentLine = 0;
                return false;
            }
            currentLine = lastScrollLine;
            return false;
        }
        startEasedScroll(250, -(scrollPos - (lineTops[currentLine] << 10)));
        return true;
    }

    private static void shiftPanel(int x, int y) {
        int newx = x - textOriginX;
        int newy = y - textOriginY;
        textOriginX = x;
        textOriginY = y;
        // The box moves by the same delta as the text origin, so their offset is kept.
        boxX += newx;
        boxY += newy;
    }

    private static String promptInput(String promptLabel, String startText, int okTextId, int numOfChar) {
        entryLeftText = okTextId;
        // nameKeyStarts holds 11 offsets into nameKeyChars: the characters for digit d run from
        // nameKeyStarts[d] up to nameKeyStarts[d + 1].
        nameKeyChars = loadResourceBytes(0, 0, 0x33, null);
        nameKeyStarts = loadResourceBytes(0, 0x33, 0xB, null);
        maxNameLength = numOfChar;
        if (startText == null) {
            playerName = "";
        } else {
            playerName = startText;
        }
        tapIndex = 0;
        inNameEntry = true;
        done = false;
        // -1 means no key is pending, so the first digit always starts a new character.
        lastDigit = -1;
        lastDigitTime = gameTime;
        // inGame is cleared while the prompt runs and restored on every exit.
        boolean wasGameRunning = inGame;
        inGame = false;

        clearKeys();

        repaintPending = true;
        fullRedraw = true;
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

            updateTiming();
            processKeys();

            if (gameThread == null) {
                break;
            }

            instance.paintNow();

            // Yields until paintDone is set and no key event arrived during the last yield.
            do {
                keyEventSeen = false;
                try { Thread.yield(); } catch (Exception e) { }
            } while (!paintDone || keyEventSeen);

            repaintPending = false;
        }

        nameKeyChars = null;
        nameKeyStarts = null;
        inNameEntry = false;
        inGame = wasGameRunning;
        return playerName;
    }

    private static void handleNameKey(int entryKey) {
        if (keyMatches(entryKey, 46)) {
            // Ends the pending cycle, so the next press of the same digit adds a character.
            lastDigit = -1;
            return;
        }
        int digit;
        if ((digit = getDigitForKey(entryKey)) != -1) {
            // Quickly means within 1000 of gameTime since the last digit; the group wraps back to
            // its first character.
            if (lastDigit == digit && gameTime - lastDigitTime < 1000) {
                // Same key pressed again quickly: cycle through its characters
                tapIndex++;
                if (tapIndex == nameKeyStarts[digit + 1] - nameKeyStarts[digit]) {
                    tapIndex = 0;
                }
                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                playerName += ((char) nameKeyChars[nameKeyStarts[digit] + tapIndex]);
            } else if (lastDigit != digit || gameTime - lastDigitTime >= 1000) {
                tapIndex = 0;
                // At the length limit the new character overwrites the last one, so the text never
                // exceeds maxNameLength characters.
                if (playerName.length() == maxNameLength) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }
                playerName += ((char) nameKeyChars[nameKeyStarts[digit] + tapIndex]);
            }
            lastDigitTime = gameTime;
            lastDigit = digit;
            return;
        }
        if (keyMatches(entryKey, 196622)) {
            done = true;
            return;
        }
        if (keyMatches(entryKey, 43)) {
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                tapIndex = 0;
                blinkOn = true;
            }
            // Any delete, even on empty text, ends the pending cycle.
            lastDigitTime = gameTime;
            lastDigit = -1;
        }
    }

    private static int findGlyphIndex(int fontId, char ch) {
        // Glyphs for fontId run from dataTable[0x21 + fontId - 3] to the next font's start, so
        // fontId must be at least 3.
        for (int chpos = 0; chpos < (dataTable[0x21 + (fontId + 1 - 3)] - dataTable[0x21 + (fontId - 3)]); chpos++) {
            if (dataTable[0x23 + (dataTable[0x21 + (fontId - 3)] + chpos)] == ch) {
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
            width += glyphData[dataTable[0x1B + (fontId - 3)] + ci];
        }
        return width;
    }

    private static void drawText(int fontId, String str, int x, int y) {
        for (int idx = 0; idx < str.length(); idx++) {
            int ci = findGlyphIndex(fontId, str.charAt(idx));
            short rgbIndex = dataTable[0x3C6 + (dataTable[0x3C4 + (fontId - 3)] + ci)];
            // Stored sprite ids are one-based; 0 means the glyph has no image but still advances
            // x.
            if (rgbIndex > 0) {
                int ox = glyphData[0x101 + (dataTable[0x1D + (fontId - 3)] + ci)];
                int oy = glyphData[0x202 + (dataTable[0x1F + (fontId - 3)] + ci)];
                drawFrameSprite(rgbIndex - 1, x + ox, y + oy, Graphics.TOP | Graphics.LEFT, 0);
            }
            x += glyphData[dataTable[0x1B + (fontId - 3)] + ci];
        }
    }

    private static int abs(int i) {
        return i < 0 ? -i : i;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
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
        table[j + 0] = (short)(s0 >> shift);
        table[j + 1] = (short)(s1 >> shift);
        for (i = 2; i < 128; i++) {
            long s = ((s1 * d) >> 30) - s0;
            s0 = s1;
            s1 = s;
            // The & 511 wraps the table when offset starts the first quarter at 128.
            table[(j + i) & 511] = (short)(s >> shift);
        }
        // Mirrors the first quarter into the second with the sign flipped; slot j + 128 is never
        // written and keeps the array's default zero.
        for (i = 127; i >= 0; i--) {
            table[(j + 256 - i) & 511] = (short)(-table[(j + i) & 511]);
        }
        // Counting down, this reads only slots j+1..j+255, which the earlier loops filled, so the
        // second half is the negated first half.
        for (i = 255; i > 0; i--) {
            table[(j + 256 + i) & 511] = (short)(-table[(j + i) & 511]);
        }
        return table;
    }

    private static void drawGradientRect(int bx, int by, int bw, int bh, int topColor, int bottomColor, int bandCount) {
        // Skips rectangles that are fully outside the 128×128 area or have a negative size.
        if (bx >= 128 || bx + bw < 0 || by >= 128 || by + bh < 0 || bw < 0 || bh < 0) {
            return;
        }
        // Stripe pitch in Q8 pixels; bh 40 with bandCount 8 gives 1280, which is 5 rows per
        // colour. bandCount must be positive or the divisions throw.
        int step = (bh << 8) / bandCount;
        // One row taller than the whole-pixel pitch, so truncated stripes overlap instead of
        // leaving gaps.
        int stripe = (step >> 8) + 1;
        int rs = topColor >> 16 & 0xFF, gs = topColor >> 8 & 0xFF, bs = topColor & 0xFF;
        int rd = (bottomColor >> 16 & 0xFF) - rs, gd = (bottomColor >> 8 & 0xFF) - gs, bd = (bottomColor & 0xFF) - bs;
        // Per-stripe channel deltas stay in Q8 so small colour ranges still change.
        rd = (rd << 8) / bandCount;
        gd = (gd << 8) / bandCount;
        bd = (bd << 8) / bandCount;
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
        return sb.toString();
    }

    private static int mulFixed(int value, int factor) {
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
    private static int packPair(int high, int low) {
        return (0xFFFF0000 & (high << 16)) | (low & 0xFFFF);
    }

    private static int getHigh(int packed) {
        return packed >> 16;
    }

    private static int getLow(int packed) {
        // Shifting up and back sign-extends the low half, so 0xFFFF reads as -1.
        return (packed << 16) >> 16;
    }

    private static int addPairs(int first, int second) {
        // Each half adds on its own; a carry out of the low half is dropped instead of reaching
        // the high half.
        return (0xFFFF0000 & first) + (0xFFFF0000 & second) & 0xFFFF0000 | (first & 0xFFFF) + (second & 0xFFFF) & 0xFFFF;
    }

    private static int scalePair(int packed, int factor) {
        return (0xFFFF0000 & packed) * factor & 0xFFFF0000 | (0xFFFF & packed) * factor & 0xFFFF;
    }

    private static int negateHigh(int packed) {
        // Negates only the high half and keeps the low half as it is.
        return (0xFFFF0000 & (-(packed >> 16) << 16)) | (0xFFFF & packed);
    }

    private static int swapHalves(int packed) {
        return (packed << 16) | ((packed >> 16) & 0xFFFF);
    }

    private static int negateSwapped(int packed) {
        return negateHigh(swapHalves(packed));
    }

    /**
     * True only when packed is non-negative, its bit 15 is clear, and each half is strictly below
     * the matching half of limit.
     */
    private static boolean pairInBounds(int packed, int limit) {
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

    private static int pairToIndex(int packed, int other) {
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

    private static int horizontalKey(int n) {
    if (keyMatches(n, 131076)) {
        return -1;
    } else {
        return keyMatches(n, 131078) ? 1 : 0;
    }
}

    private static int verticalKey(int n) {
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

    private static void moveToward(int[] pos, int towardX, int towardY, int speed, int minStep) {
        // The target is converted to Q14 to match pos.
        int fx = towardX << 14;
        int fy = towardY << 14;
        int dx = fx - pos[0];
        int dy = fy - pos[1];
        int adx = abs(dx);
        int ady = abs(dy);
        if (adx > 0 || ady > 0) {
            int dist = adx > ady ? adx : ady;
            // This is the Q14 fraction of the remaining distance to cover; minStep / dist adds a
            // minimum of about minStep units per call. At 0x4000 (1.0) or above, the point snaps.
            int stepFrac = speed + divFixed(minStep, dist);
            if (stepFrac >= 0x4000) {
                pos[0] = fx;
                pos[1] = fy;
                return;
            }
            pos[0] += mulFixed(stepFrac, dx);
            pos[1] += mulFixed(stepFrac, dy);
        } else {
            pos[0] = fx;
            pos[1] = fy;
        }
    }

    private static void moveBetween(int[] p, int dst, int src, int spd, int minMove) {
        // p holds x,y pairs; the pair at dst moves toward the pair at src, which stays unchanged.
        int dx = p[src] - p[dst];
        int dy = p[src + 1] - p[dst + 1];
        int adx = abs(dx);
        int ady = abs(dy);
        if (adx > 0 || ady > 0) {
            int dist = adx > ady ? adx : ady;
            int moveFrac = spd + divFixed(minMove, dist);
            if (moveFrac >= 0x4000) {
                p[dst] = p[src];
                p[dst + 1] = p[src + 1];
                return;
            }
            p[dst]     += mulFixed(moveFrac, dx);
            p[dst + 1] += mulFixed(moveFrac, dy);
        } else {
            p[dst] = p[src];
            p[dst + 1] = p[src + 1];
        }
    }

    private static int random(int range) {
        // abs(Integer.MIN_VALUE) stays negative, so the mask keeps the result non-negative. A
        // range of 0 returns 0 instead of throwing.
        return range == 0 ? 0 : (0x7FFFFFFF & nextRandom()) % range;
    }

    private static int randomSigned(int range) {
        // A range of 3 yields -3..3 inclusive.
        return random(2 * range + 1) - range;
    }

    // Merges other into rect when the two overlap
    private static boolean mergeIfOverlap(int[] rect, int[] other) {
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
        // Clearing mapCellsCached makes initTileTables rebuild every cache on the next load.
        mapArt = new int[25];
        mapArtCache = null;
        mapArtCached = null;
        cells = new int[336];
        mapCellCache = null;
        mapCellStarts = null;
        mapCellsCached = null;
    }

    private static void ensureGroupLoaded(int index) {
        // One bit per block, so index must be 0..31. The bit is set only after the load returns,
        // so a load that throws is tried again.
        if ((loadedGroups & (1 << index)) == 0) {
            loadSpriteGroup(index);
            loadedGroups |= 1 << index;
        }
    }

    private static void releaseImages() {
        // Frees the sprite groups loaded through ensureGroupLoaded, so the menu and the game each
        // keep only their own images. Group 0, loaded by init, has no bit and stays.
        for (int group = 0; group < 12; group++) {
            if ((loadedGroups & (1 << group)) != 0) {
                for (int index = dataTable[299 + group]; index < dataTable[300 + group]; index++) {
                    sprites[index] = null;
                }
            }
        }
        loadedGroups = 0;
        // enterMenu loads the menu graphics only while this is false.
        menuGraphicsLoaded = false;
        System.gc();
    }

    private static void ensureStringsLoaded(int index) {
        if ((loadedStrings & (1 << index)) == 0) {
            loadStrings(index);
            loadedStrings |= 1 << index;
        }
    }

    private static void initTileTables() {
        if (mapCellsCached == null) {
            // mapCellStarts are slice offsets into mapCellCache: stage s uses
            // [mapCellStarts[s-1], mapCellStarts[s]), and the last entry is the total size.
            mapCellStarts = loadResourceInts(0, 0x3E, 28, null);
            // Six stages of 25 ints each: 6 × 25 = 150.
            mapArtCache = new int[150];
            mapArtCached = new boolean[6];
            mapCellCache = new int[mapCellStarts[mapCellStarts.length - 1]];
            mapCellsCached = new boolean[6];
            for (int i = 0; i < mapCellsCached.length; i++) {
                mapCellsCached[i] = false;
                mapArtCached[i] = false;
            }
        }
    }

    private static void loadMapArt(int stage, int record) {
        initTileTables();
        // -1 (endless mode) selects stage 6; valid stages are 1..6.
        if (stage == -1) {
            stage = 6;
        }
        if (!mapArtCached[stage - 1]) {
            int[] data = loadResourceInts(resourceOffsets[6 + record * 3], resourceOffsets[6 + (record * 3 + 1)], resourceOffsets[6 + (record * 3 + 2)], null);
            System.arraycopy(data, 0, mapArtCache, (stage - 1) * 25, data.length);
            mapArtCached[stage - 1] = true;
        }
        // mapArt holds 25 ints, so a stage's art record is always copied whole.
        System.arraycopy(mapArtCache, (stage - 1) * 25, mapArt, 0, mapArt.length);
    }

    private static void loadMapCells(int stage, int record) {
        initTileTables();
        if (stage == -1) {
            stage = 6;
        }
        if (!mapCellsCached[stage - 1]) {
            int[] data = loadResourceInts(resourceOffsets[6 + record * 3], resourceOffsets[6 + (record * 3 + 1)], resourceOffsets[6 + (record * 3 + 2)], null);
            System.arraycopy(data, 0, mapCellCache, mapCellStarts[stage - 1], mapCellStarts[stage] - mapCellStarts[stage - 1]);
            mapCellsCached[stage - 1] = true;
        }
        // cells has 336 slots, which must cover the largest slice.
        System.arraycopy(mapCellCache, mapCellStarts[stage - 1], cells, 0, mapCellStarts[stage] - mapCellStarts[stage - 1]);
    }

    private static void markRedrawTime() {
        lastRedrawTime = gameTime;
    }

    private static void redrawIfStale() {
        // Redraws at most once per 200 of gameTime.
        if (gameTime - lastRedrawTime > 200) {
            lastRedrawTime = gameTime;
            forcePaint();
        }
    }

    private static void drawLoadingScreen() {
        int frame = gameTime >> 3; // marker position follows the clock
        if (assetsReady) {
            drawBackground();
            graphics.setColor(0xFFFFFF);
        } else {
            // Background
            graphics.setColor(0x12ABDE);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xFFFFFF);
        }
        // gameTime >> 3 modulo 128 wraps the marker across the width every 1024 of gameTime.
        graphics.fillRect(frame % 128, 64, 10, 4);
    }

    private static void loadPlaceTables() {
        if (patternPlaces == null) {
            // The four tables sit back to back: 17817 + 192 = 18009, + 64 = 18073, + 156 = 18229.
            patternPlaces = loadResourceInts(0, 17817, 192, null);
        }
        if (headPlaces == null) {
            headPlaces = loadResourceInts(0, 18009, 64, null);
        }
        if (artWindows == null) {
            artWindows = loadResourceInts(0, 18073, 156, null);
        }
        if (figurePlaces == null) {
            figurePlaces = loadResourceInts(0, 18229, 696, null);
        }
    }

    private static void drawStyleCard(int artIndex, int x, int y, int widenBy, int titleExtra) {
        int bgIdx = (artIndex + 1) * 3;
        int sprId = artWindows[bgIdx];
        int leftMargin = artWindows[bgIdx + 1];
        // The frame is 73 × 87 (0x49 × 0x57); the margins around the sprite are widened by 5
        // horizontally and 4 vertically before they are covered.
        int rightMargin = 73 - leftMargin - getSpriteWidth(sprId);
        int topMargin = artWindows[bgIdx + 2];
        int bottomMargin = 87 - topMargin - getSpriteHeight(sprId);
        leftMargin -= 5;
        rightMargin += 5;
        topMargin -= 4;
        bottomMargin += 4;

        drawFrameSprite(sprId, x + leftMargin, y + topMargin, Graphics.TOP | Graphics.LEFT, 0);
        // Four panels cover the left, right, top and bottom margins around the sprite.
        drawSpritePart(0x18D, x, y, 0, 0, leftMargin, 0x57);
        drawSpritePart(0x18D, x + 0x49 - rightMargin, y, 0x49 - rightMargin, 0, rightMargin, 0x57);
        drawSpritePart(0x18D, x + leftMargin, y, leftMargin, 0, 0x49 - leftMargin - rightMargin, topMargin + 1);
        drawSpritePart(0x18D, x + leftMargin, y + 0x57 - bottomMargin - 1, leftMargin, 0x57 - bottomMargin - 1, 0x49 - leftMargin - rightMargin, bottomMargin + 1);

        int edgeBottomY = y + 15;
        int width = 0;
        // Uses half of widenBy in layers, and at least one when titleExtra is positive. Each pass
        // adds up to 5 and mirrors the edge on the right with transform 4.
        int edgeLeft = widenBy / 2;
        if (titleExtra > 0) {
            edgeLeft = max(1, edgeLeft);
        }
        int sx = x + 0x49;
        int sy = y - titleExtra;
        int sdy = 5 + titleExtra;
        while (edgeLeft > 0) {
            int h = min(edgeLeft, 5) ;
            width += h;
            edgeLeft -= h;
            drawFrameSprite(393, x - width, sy, Graphics.TOP | Graphics.LEFT, 0);
            drawFrameSprite(393, sx + width, sy, Graphics.TOP | Graphics.RIGHT, 4);
            int poffy = sy + 5;
            int remaining = sdy;
            // Middle pieces repeat every 5 pixels until the 5 + titleExtra span is filled.
            while (remaining > 0) {
                drawFrameSprite(394, x - width, poffy, Graphics.TOP | Graphics.LEFT, 0);
                drawFrameSprite(394, sx + width, poffy, Graphics.TOP | Graphics.RIGHT, 4);
                poffy += 5;
                remaining -= 5;
            }
            drawFrameSprite(395, x - width, edgeBottomY, Graphics.BOTTOM | Graphics.LEFT, 0);
            drawFrameSprite(395, sx + width, edgeBottomY, Graphics.BOTTOM | Graphics.RIGHT, 4);
        }
        if (titleExtra > 0) {
            int ppx = x - width + 5;
            int avd = titleExtra + 2;
            int n = 0x49 + (2 * width) - 11;
            graphics.setColor(0xE0F2F8);
            graphics.fillRect(ppx, sy, n, avd);
            while (n > 0) {
                // The final partial tile is pulled left so it ends flush with the fill instead of
                // overrunning.
                if (n < 11) {
                    ppx -= 11 - n;
                }
                drawFrameSprite(396, ppx, sy, Graphics.TOP | Graphics.LEFT, 0);
                ppx += 11;
                n -= 11;
            }
        }
    }

    private static void flashUnit(int idx, int mode, int sparkleTime) {
        if (idx <= 0 || mode == 10) return;
        int unitType = getUnitField(idx, 0);
        int tx = getUnitField(idx, 3);
        int ty = getUnitField(idx, 2);
        int oy = -42;
        int n = mode == 2 ? 1 : 0;
        int sparkType = 16 - n;
        int sprR = -1;
        int sprL = -1;
        if (mode == 3 || mode == 4 || mode == 6) {
            sprR = 17;
            sprL = mode == 6 ? 19 : (mode == 4 ? 20 : 18);
        } else if (mode == 9) { sprR = 18; oy += 20; }
        else if (mode == 8) sprR = 22;
        else if (mode == 7) sprR = 21;
        int spreadX = 6, spreadY = 4;
        if (mode == -1) {
            if (unitType == 8) { oy += 10; }
            else if (unitType == 9) { oy += 20; spreadY = 10; }
            else { spreadX = 7; spreadY = 15; oy += 20; }
        }
        int j = 0;
        // Spawns 20 effects with starts staggered by 20 frames.
        while (j < 400) {
            int e = spawnEffect(sparkType, tx, ty, 4 + randomSigned(spreadX), oy + randomSigned(spreadY), effectClock + j, 400);
            setEffectParams(e, j, sparkleTime, 0);
            j += 20;
        }
        if (sprR != -1) {
            if (sprL != -1) {
                // The side sprites sit 3/4 of the spread either side of 4: with spreadX 6 they land
                // at 0 and 8.
                spawnEffect(sprR, tx, ty, 4 - spreadX * 3 / 4, oy, -1, sparkleTime);
                spawnEffect(sprL, tx, ty, 4 + spreadX * 3 / 4, oy, -1, sparkleTime);
            } else {
                spawnEffect(sprR, tx, ty, 4, oy, -1, sparkleTime);
            }
        }
    }

    private static int spinFrame(int angleRaw) {
        // Inputs at 8192 or more are shifted down once. Then 0..6552 maps to 342..344 and
        // everything else gives -1; 3276 gives 343.
        int a = angleRaw >= 8192 ? angleRaw - 8192 : angleRaw;
        return (a >= 0 && a < 6553) ? 342 + 3 * a / 6553 : -1;
    }

    private static int choiceStep() {
        int val = 0;
        int si;
        if ((si = findEffectType(53)) >= 0) {
            val = effectSlots[si * 10 + 7];
        }
        return val;
    }

    private static int choiceTurn() {
        int p = effectProgress(53, 0);
        int s = findEffectType(53);
        // Returns the progress, negated when the stored value is positive; 0 when no type-53 slot
        // exists or progress is negative.
        return (p >= 0 && s >= 0) ? (effectSlots[s * 10 + 7] > 0 ? -p : p) : 0;
    }

    private static void startChoiceEffect(int stepMoved, int choiceKind) {
        // Any earlier type-53 effect is removed first, so only one choice turn runs at a time.
        removeEffectsOfType(53);
        int si = addEffect(3, 53, -1, 400);
        effectSlots[si * 10 + 7] = stepMoved;
        removeEffectsOfType(62);
        int rx = dialogWidth / 2;
        int ry = dialogHeight / 2;
        int ofs = 64;
        if (choiceKind == 9) { ofs += dialogHeight / 4; ry = dialogHeight * 4 / 10; rx = dialogWidth * 4 / 5; }
        else if (choiceKind == 7) { ofs -= dialogHeight / 20; ry = dialogHeight / 6; }
        else if (choiceKind == 5) { ofs -= dialogHeight / 4; ry = dialogHeight / 5; rx = dialogWidth * 4 / 5; }
        spawnSparkles(62, 64, ofs, rx, ry, 200, 400, false);
    }

    private static void spawnSparkles(int sparkKind, int centerX, int centerY, int rangeX, int rangeY, int duration, int burstTime, boolean orbital) {
        int halfX = rangeX >> 1, halfY = rangeY >> 1;
        // Spawns 20 effects spread over the duration. Duration must be at least 20, or the step is
        // 0 and the loop never advances.
        for (int j = 0; j < duration; j += duration / 20) {
            int si = addEffect(1, sparkKind, effectClock + j, duration);
            int dx = randomSigned(halfX);
            int dy = randomSigned(halfY);
            if (orbital) {
                setEffectParams(si, j, burstTime, packPair(randomSigned(halfX), randomSigned(halfY)));
                setEffectPos(si, centerX, centerY);
            } else {
                setEffectParams(si, j, burstTime, 0);
                setEffectPos(si, centerX + dx, centerY + dy);
            }
        }
    }

    private static int pendingScore() {
        int total = 0, ofs = 0;
        for (int i = 0; i < 400; i++) {
            if (effectSlots[ofs] != 0 && effectSlots[ofs + 3] == 81) {
                int st = effectSlots[ofs + 5];
                int en = st + effectSlots[ofs + 6];
                if (effectClock >= st && effectClock < en) {
                    // Slots of type 81 add their value, fading linearly from full to 0 over
                    // [start, start + duration). Example: value 100, duration 400, 100 frames in
                    // gives 100 * 12288 >> 14 = 75. A zero duration gives an empty range, so it
                    // never divides by zero.
                    int fp = 16384 * (effectClock - st) / (en - st);
                    fp = 16384 - fp;
                    total += fp * effectSlots[ofs + 7] >> 14;
                }
            }
            ofs += 10;
        }
        return total;
    }

    private static void initStack() {
        phaseDepth = 0;
        phaseTime = 0;
        if (phaseStack == null) {
            phaseStack = new int[16];
        }
    }

    private static void startStack(int firstPhase) {
        phaseDepth = 0;
        phaseTime = 0;
        // Needs initStack to have run first. The stack holds at most 16 states.
        phaseStack[phaseDepth] = firstPhase;
        phaseDepth++;
    }

    private static void clearPhases() {
        phaseDepth = 0;
    }

    private static void replacePhase(int topPhase) {
        // Drops the top without the pop callback; the handler then runs only for the new state.
        phaseDepth--;
        pushPhase(topPhase);
    }

    private static void pushPhase(int newPhase) {
        // Keeps phaseTime so that restorePhaseTime can return to it.
        savedPhaseTime = phaseTime;
        phaseStack[phaseDepth] = newPhase;
        phaseDepth++;
        enterPhase(newPhase, false);
    }

    private static int popPhase() {
        // The handler receives the state now on top, which may be -1 when the stack emptied.
        phaseDepth--;
        int s = getPhase();
        enterPhase(s, true);
        return s;
    }

    private static void restorePhaseTime() {
        phaseTime = savedPhaseTime;
    }

    private static int getPhase() {
        // Gives -1 when no game is in progress or when the stack is empty.
        return (gameInProgress && phaseDepth > 0) ? phaseStack[phaseDepth - 1] : -1;
    }

    private static boolean inShopPhase() {
        int s;
        // State 7 on top is looked through to the state below it, which needs at least two
        // entries.
        if ((s = phaseStack[phaseDepth - 1]) == 7) {
            s = phaseStack[phaseDepth - 2];
        }
        return (s >= 10) && (s <= 14);
    }

    private static boolean inChoiceDialog() {
        int s;
        if ((s = phaseStack[phaseDepth - 1]) == 7) {
            s = phaseStack[phaseDepth - 2];
        }
        return (s == 8) || (s == 9);
    }

    // Save
    private static void saveViewState() {
        // The write order must match loadViewState field for field: four ints per axis, x first.
        try {
            for (int i = 0; i < 2; i++) {
                saveOut.writeInt(cameraFixed[i]);
                saveOut.writeInt(viewOrigin[i]);
                saveOut.writeInt(curPosFixed[i]);
                saveOut.writeInt(cursorTarget[i]);
            }
        } catch (Exception ex) {}
    }

    // Load
    private static void loadViewState() {
        try {
            for (int i = 0; i < 2; i++) {
                cameraFixed[i] = input.readInt();
                viewOrigin[i] = input.readInt();
                curPosFixed[i] = input.readInt();
                cursorTarget[i] = input.readInt();
            }
            // Runs only when all eight ints were read. A failed read leaves the arrays partly
            // updated and the camera as it was.
            updateCamera();
        } catch (Exception ex) {}
    }

    private static void ensureArrays() {
        if (viewSize == null) {
            viewSize = new int[2];
        }
        if (viewport == null) {
            viewport = new int[4];
        }
        if (cameraTarget == null) {
            cameraTarget = new int[4];
        }
        if (cameraFixed == null) {
            cameraFixed = new int[2];
        }
        if (viewOrigin == null) {
            viewOrigin = new int[2];
        }
        if (curPosFixed == null) {
            curPosFixed = new int[2];
        }
        if (cursorTarget == null) {
            cursorTarget = new int[2];
        }
        if (rect == null) {
            rect = new int[4];
        }
        if (markerRect == null) {
            markerRect = new int[4];
        }
        if (mapMarkers == null) {
            mapMarkers = new int[120];
        }
    }

    private static void shakeCursor(boolean alsoVibrate) {
        removeEffectsOfType(83);
        addEffect(3, 83, -1, 500);
        if (alsoVibrate) {
            vibrate(100);
        }
    }

    private static void drawMapCursor() {
        if (getPhase() == 5 || getPhase() == 6 || getPhase() == 10 || getPhase() == 8 || getPhase() == 7) {
            int x = (curPosFixed[0] >> 14) - viewOrigin[0];
            int y = (curPosFixed[1] >> 14) - viewOrigin[1];
            int tt = effectProgress(83, 0);
            if (tt > 0) {
                // Shakes the highlight by up to 5 px while the type-83 effect runs.
                x += 5 * sineTable[tt * 2 >> 5 & 0x1FF] >> 14;
            }
            drawFrameSprite(357, x, y, Graphics.VCENTER | Graphics.LEFT, 0);
        }
    }

    private static void getCursorRect(int[] bds) {
        bds[0] = cursorTarget[0] - cameraTarget[0];
        // A 17x16 box, raised 8 px and pushed down by the top inset.
        bds[1] = (cursorTarget[1] - cameraTarget[1]) - 8 + viewport[1];
        bds[2] = 17;
        bds[3] = 16;
    }

    private static void snapCursor() {
        curPosFixed[0] = cursorTarget[0] << 14;
        curPosFixed[1] = cursorTarget[1] << 14;
    }

    private static boolean isCursorMoving() {
        return (curPosFixed[0] != (cursorTarget[0] << 14)) || curPosFixed[1] != cursorTarget[1] << 14;
    }

    private static void snapCamera() {
        cameraFixed[0] = cameraTarget[0] << 14;
        cameraFixed[1] = cameraTarget[1] << 14;
        viewOrigin[0] = cameraTarget[0];
        viewOrigin[1] = cameraTarget[1] - viewport[1];
    }

    private static boolean isCameraSettled() {
        return (cameraFixed[0] == cameraTarget[0] << 14) && cameraFixed[1] == cameraTarget[1] << 14;
    }

    private static void snapView() {
        if (gameInProgress) {
            updateCursorTarget();
            snapCursor();
            updateCamera();
            // snapCamera copies cameraTarget and the viewport top, so it comes after the other
            // calls.
            snapCamera();
        }
    }

    private static void fitRect(int[] fitBox, int[] keepInView, int[] maxSize, int pad) {
        for (int i = 0; i < 2; i++) {
            if (keepInView == null) {
                // `a - b >> 1` parses as (a - b) >> 1, so the size becomes maxSize while the
                // centre stays put.
                fitBox[i] += fitBox[i + 2] - maxSize[i] >> 1;
                fitBox[i + 2] = maxSize[i];
            } else {
                // A zero size means fitBox has no extent yet, so it is placed at keepInView's
                // first.
                if ((fitBox[i + 2] == 0)) {
                    fitBox[i] = keepInView[i] + (keepInView[i + 2] >> 1);
                } else if ((fitBox[i + 2] >= maxSize[i])) {
                    continue;
                }

                // Union of fitBox and of keepInView padded by pad on both sides. Example: fitBox at
                // 10 size 20, keepInView at 50 size 10, pad 2, maxSize 40 gives a union from 10 to
                // 62, size 52. Too big, so fitBox becomes size 40 at 0, then moves to start at 10.
                int tlx = min(fitBox[i], keepInView[i] - pad);
                int brx = max(fitBox[i] + fitBox[i + 2], keepInView[i] + keepInView[i + 2] + pad);
                int nsize = brx - tlx;

                if (nsize > maxSize[i]) {
                    fitBox[i] += fitBox[i + 2] - maxSize[i] >> 1;
                    fitBox[i + 2] = maxSize[i];

                    if (tlx > fitBox[i]) {
                        fitBox[i] = tlx;

                    } else if (!(brx < fitBox[i] + fitBox[i + 2])) {
                    } else {
                        fitBox[i] = brx - fitBox[i + 2];
                    }

                } else {
                    fitBox[i] = tlx;
                    fitBox[i + 2] = nsize;
                }
            }
        }
    }

    private static boolean clampRect(int[] lbl, int pad) {
        int width = lbl[2];
        int height = lbl[3];
        boolean xFits = false;
        boolean yFits = false;

        if (lbl[0] < pad) {
            lbl[0] = pad;

        } else if (lbl[0] > 128 - width - pad) {
            lbl[0] = 128 - width - pad;

        } else {
            xFits = true;
        }

        if (lbl[1] < (viewport[1] + pad)) {
            lbl[1] = viewport[1] + pad;

        } else if (lbl[1] > 128 - height - pad) {
            lbl[1] = 128 - height - pad;

        } else {
            yFits = true;
        }

        int barHeight = fontHeight(3);

        // A box reaching into the bottom bar within 42 px of the right edge is snapped to the
        // bottom-right corner above the bar.
        if ((lbl[1] + lbl[3]) >= 128 - barHeight && lbl[0] + lbl[2] >= (128 - 42)) {
            lbl[1] = 128 - barHeight - lbl[3];
            lbl[0] = 128 - lbl[2];
            yFits = xFits = false;
        }

        // True only when neither axis needed moving.
        return xFits & yFits;
    }

    /**
     * Draws a run-length mask: runs alternate between skipped and drawn pixels,
     * starting with a skipped run; a length byte of 255 is followed by a 16-bit length.
     */
    private static void drawShape(byte[] runData, int runStart, int runEnd, int gx, int gy, int gw, boolean invert) {
        int rx = 0;
        int ry = 0;
        boolean mark = false;
        int runPos = runStart;
        while (runPos < runEnd) {
            int runLen = runData[runPos++] & 0xFF;

            // A length byte of 255 escapes to a big-endian 16-bit length in the next two bytes.
            if ((runLen == 255)) {
                runLen = ((runData[runPos++] & 0xFF) << 8) | runData[runPos++] & 0xFF;
            }

            if (mark) {
                if (invert) {
                    // With invert set, runs are measured from the right edge, which mirrors the
                    // mask horizontally.
                    drawHLine(gx + gw - rx - runLen, gy + ry, gx + gw - rx);
                } else {
                    drawHLine(gx + rx, gy + ry, gx + rx + runLen);
                }
            }

            rx += runLen;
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

    private static String formatTime(int s, boolean underHour) {
        int h = s / 3600;
        int m = s % 3600 / 60;
        // Example: 3725 s gives h 1, m 2, s 5. Each number is passed after its own zero-pad
        // string, and underHour chooses which format string is used.
        s = s % 60;
        String sh = h < 10 ? "0" : "";
        String sm = m < 10 ? "0" : "";
        String ss = s < 10 ? "0" : "";
        String[] parts = new String[]{sh, Integer.toString(h), sm, Integer.toString(m), ss, Integer.toString(s)};
        return formatString(underHour ? strings[48] : strings[47], parts);
    }

    private static void drawSpritePart(int id, int x, int y, int partX, int partY, int w, int h) {
        setClipRect(x, y, w, h);
        drawFrameSprite(id, x - partX, y - partY, Graphics.TOP | Graphics.LEFT, 0);
        // Restores the full 128x128 screen clip, not any earlier clip.
        setClipRect(0, 0, 128, 128);
    }

    private static void placeTextCentered(String t, int padding, int[] bounds) {
        // A box of 89x89 centred on the 128x128 screen.
        placeTextBox(t, padding, 64, 64, min(89, 144), 89, bounds);
    }

    private static void placeTextBox(String t, int padding, int cx, int cy, int w, int h, int[] bounds) {
        setTextBox(3, t, cx - w / 2, cy - h / 2, w, h, padding, padding, 15, true);
        if (bounds != null) {
            bounds[0] = boxX;
            bounds[1] = boxY;
            bounds[2] = boxW;
            bounds[3] = panelHeight;
        }
    }

    private static void drawBackground() {
        drawBox(0, 0, 128, 128, 1223646, 5424877, 0x10);
    }

    private static void drawFrame() {
        drawBackground();
        if (menuStack[menuDepth] == 0 && confirmActive) {
            return;
        }
    }

    private static void setRectCentered(int[] lbl, int spriteNo, int cx, int cy) {
        // Only the low 12 bits select the sprite.
        int spriteW = getSpriteWidth(spriteNo &= 4095);
        int h = getSpriteHeight(spriteNo);
        lbl[0] = cx - spriteW / 2;
        lbl[1] = cy - h / 2;
        lbl[2] = spriteW;
        lbl[3] = h;
    }

    private static void drawMapMarker(int id, int x, int y, int markerFlags, int markerTag) {

        if ((markerFlags & 0x10) != 0) {
            int shakeProgress = effectProgress(84, markerFlags >> 5);

            if (shakeProgress >= 0) {
                // Progress times 6 wraps to one cycle, and only the first 500 of every 1500 steps
                // shakes. The sine is clamped at 0, so the marker only bumps inward, by at most
                // 15*75/100 = 11 px.
                int shakePhase = 6 * shakeProgress & 16383;
                shakePhase = shakePhase * 1500 >> 14;

                if (shakePhase < 500) {
                    shakePhase = 16384 * shakePhase / 500;
                    int shakeOffset = 15 * sineTable[shakePhase >> 5 & 0x1FF] >> 14;
                    shakeOffset = shakeOffset * 75 / 100;
                    shakeOffset = max(0, shakeOffset);

                    // Markers left of x 15 move right, all others move left.
                    if (x < 15) {
                        x += shakeOffset;
                    } else {
                        x -= shakeOffset;
                    }
                }
            }
        }

        if (id == 297 && markerTag >= 0) {
            graphics.setColor(markerTag);
            // For id 297 a non-negative tag is used as a fill colour for a 13x12 backdrop.
            graphics.fillRect(x - 6, y - 1 - 6, 13, 12);
        }

        drawFrameSprite(id, x, y - 1, Graphics.HCENTER | Graphics.VCENTER, 0);

        if ((markerFlags & 1) != 0) {

            if (id == 297) {
                // Bit 1 of fl is set by addMarker when clampRect moved nothing.
                drawFrameSprite(id + 1, x + 1, y + 5 + 1, Graphics.HCENTER | Graphics.VCENTER, 0);
            } else if ((id == 302) || (id == 300)) {
                drawFrameSprite(301, x + 1, y + 5 + 1, Graphics.HCENTER | Graphics.VCENTER, 0);

            }
        }
    }

    private static void clearMarkers() {
        int ofs = 0;

        for (int i = 0; i < 30; i++) {
            // Every id is set to -1 to mark the slot free. The array starts as zeros, so addMarker
            // finds no free slot before this runs.
            mapMarkers[ofs] = -1;
            ofs += 4;
        }
    }

    private static int addMarker(int id, int x, int y, int fl) {
        int ofs = 0;

        for (int i = 0; i < 30; i++) {

            if (mapMarkers[ofs] == -1) {
                setRectCentered(rect, id, x, y);
                if (clampRect(rect, 1)) {
                    fl |= 1;
                }

                int cx = rect[0] + rect[2] / 2;
                int cy = rect[1] + rect[3] / 2;
                mapMarkers[ofs] = id;
                // Stores the centre after clamping. drawMapMarkers reads x with getHigh and y with
                // getLow.
                mapMarkers[ofs + 1] = packPair(cx, cy);
                mapMarkers[ofs + 2] = fl;
                mapMarkers[ofs + 3] = -1;
                // Returns the array offset (slot index times 4), not the slot index; -1 means all
                // 30 slots are taken.
                return ofs;
            }

            ofs += 4;
        }

        return -1;
    }

    private static void addTaggedMarker(int id, int x, int y, int fl, int tagWord) {
        int markerOfs = addMarker(id, x, y, fl);
        if (markerOfs != -1) {
            mapMarkers[markerOfs + 3] = tagWord;
        }
    }

    /** Draws all map markers, stacking overlapping ones in a column. */
    private static void drawMapMarkers() {
        int doneMask = 0;
        int usedMask = 0;
        int lastUsed = 0;
        int ofs;

        // The slot masks are bits of an int, which fits the 30 marker slots.
        for (int i = 0; i < 30; i++) {
            ofs = i * 4;

            if (mapMarkers[ofs] != -1) {
                usedMask |= 1 << i;
                lastUsed = i;
            }
        }

        // The inner pass marks every used slot as handled, so this loop ends after one pass. With
        // no markers both masks are 0 and it never runs.
        while (doneMask != usedMask) {
            for (int i = 0; i <= lastUsed; i++) {
                ofs = i * 4;
                int joinedNow = 0;

                if (((usedMask & 1 << i) == 0) || ((doneMask & 1 << i) != 0)) {
                    continue;
                }

                int groupSize = 1;
                int groupMask = 1 << i;
                doneMask |= 1 << i;
                setRectCentered(rect, mapMarkers[ofs], getHigh(mapMarkers[ofs + 1]), getLow(mapMarkers[ofs + 1]));

                // Repeats because the group box grows and may now overlap markers already checked.
                do {
                    joinedNow = 0;

                    for (int j = i + 1; j <= lastUsed; j++) {
                        if (((usedMask & 1 << j) == 0) || ((doneMask & 1 << j) != 0)) {
                            continue;
                        }

                        int mn = j * 4;
                        setRectCentered(markerRect, mapMarkers[mn], getHigh(mapMarkers[mn + 1]), getLow(mapMarkers[mn + 1]));
                        if (mergeIfOverlap(rect, markerRect)) {
                            groupMask |= 1 << j;
                            doneMask |= 1 << j;
                            joinedNow++;
                            groupSize++;
                        }
                    }

                    if (joinedNow > 0) {
                        // A group of n markers gets a box 15 wide and 14 + (n-1)*7 high; three
                        // markers give 28.
                        int groupHeight = (groupSize - 1) * DEFAULT_FONT_HEIGHT / 2;
                        groupHeight = DEFAULT_FONT_HEIGHT + groupHeight;
                        int groupWidth = 15;

                        if (groupWidth > rect[2] || groupHeight > rect[3]) {
                            rect[0] -= (groupWidth - rect[2]) / 2;
                            rect[1] -= (groupHeight - rect[3]) / 2;
                            rect[2] = groupWidth;
                            rect[3] = groupHeight;
                            clampRect(rect, 1);
                        }
                    }
                } while (joinedNow > 0);

                if (groupSize == 1) {
                    drawMapMarker(mapMarkers[ofs], getHigh(mapMarkers[ofs + 1]), getLow(mapMarkers[ofs + 1]), mapMarkers[ofs + 2], mapMarkers[ofs + 3]);

                } else {
                    int col = rect[0] + 7;
                    int row = rect[1] + 7;

                    for (int k = i; k <= lastUsed; k++) {

                        if ((groupMask & 1 << k) == 0) {
                            continue;
                        }

                        // Rows are spaced 7 px, and the first marker sits 14 px below the group
                        // box top.
                        row += 7;
                        int mn = k * 4;
                        drawMapMarker(mapMarkers[mn], col, row, mapMarkers[mn + 2], mapMarkers[mn + 3]);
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
    private static int popScale(int phase, int sizeAxis) {
        int wobbleAngle = 0;
        int basePct = 100;
        int freq;

        if (phase < 8192) {
            // Up to phase 8192 the percentage grows linearly: phase 4096 gives 100*(100*4096/50)
            // >> 14 = 50, and phase 8191 gives 99.
            basePct = 100 * (100 * phase / 50) >> 14;
            freq = 0;
        } else {
            // After the midpoint freq runs 0..49; wobbleAngle then sweeps almost one full turn of
            // the 512-entry table, and freq is reused as a wobble amplitude falling from 20
            // percent to 0.
            freq = 50 * (100 * (phase - 8192) / 50) >> 14;
            wobbleAngle = 32768 * freq / 50 / 2;
            freq = 20 * (50 - freq) / 50;
        }

        int pct = basePct;
        if (freq > 0) {
            // sizeAxis 1 reads 128 entries later, a quarter turn, so the axes wobble out of step.
            pct += freq * (sizeAxis == 0 ? sineTable[wobbleAngle >> 5 & 0x1FF] : sineTable[(wobbleAngle >> 5) + 128 & 0x1FF]) >> 14;
        }

        // The result is a scale in 14-bit fixed point, where 16384 means 100 percent.
        return 16384 * pct / 100;
    }

    private static void drawCenteredBox(int x, int y, int w, int h, int id) {
        int pad = fontHeight(3) / 5;
        drawDialogBox(x - pad, y - pad, w + 2 * pad, h + 2 * pad, id);
    }

    private static void drawUnitSprite(int unit, int x, int y) {
        int sprite;
        // The sprite id is mapArt[4] + unit - 1. Sprites in the [8]..[9] range shift 6 px
        // left and those in ([9], [10]] shift 10 px up. The one equal to [11] is skipped here.
        if ((sprite = mapArt[4] + unit - 1) >= mapArt[8] && sprite <= mapArt[9]) {
            x -= 6;
        } else if (sprite > mapArt[9] && sprite <= mapArt[10]) {
            y -= 10;
        } else if (sprite == mapArt[11]) {
            return;
        }

        // Unit 0 means an empty cell, and ids above mapArt[5] have no sprite.
        if (unit > 0 && unit <= mapArt[5]) {
            drawFrameSprite(sprite, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
    }

    private static void drawTopBar() {
        // Matches the row slant in drawBoard, where row 0 is shifted right by (mapRows - 1) * 2
        // px. The bar is 40 px tall and ends 10 px above the board.
        int slant = (mapRows - 1) * 2;
        drawGradientRect(slant + 2 - viewOrigin[0], -10 - viewOrigin[1] - 40, mapCols * 9, 40, 0, 8418154, 8);
    }

    private static void drawBoard() {
        clearMarkers();
        drawTopBar();
        // Rows -2 and -1 lie above the board and are handled before any board row is drawn.
        for (int row = -2; row < 0; ++row) {
            drawSlotsInRow(row);
        }
        // The unit id whose sprite id equals mapArt[11].
        int overlayDecor = mapArt[11] - mapArt[4] + 1;
        boolean shopView = inShopPhase();
        int pass = 0;

        // Pass order sets the depth order. Pass 0 draws units in the [6]..[7] range, pass 1 ground
        // and pass 2 overlays plus the mapArt[11] unit. Pass 3 draws, per row, first the remaining
        // units and then objects.
        while (true) {
            if (pass >= 4) {
                if (!shopView && (endlessMode ? endlessCoffeeLevel : options[15]) > 0 && coffeeCups > 0) {
                    int unitPos = getUnitPosition(findFreeUnitOfType(8));
                    // High half is the column and low half the row, at 9 px per column and 10 px
                    // per row.
                    int baseX = (mapRows - 1 - getLow(unitPos)) * 2 + getHigh(unitPos) * 9;
                    int baseY = getLow(unitPos) * 10;
                    int cupX = baseX + (-viewOrigin[0] + 5 - 2);
                    int cupY = baseY + (-viewOrigin[1] - 5 - 27 + 5);
                    // Each cup sits 5 px lower and 1 px further left than the previous one.
                    for (int cupIndex = 0; cupIndex < coffeeCups; ++cupIndex) {
                        cupY += 5;
                        cupX--;
                        drawFrameSprite(360, cupX, cupY, Graphics.HCENTER | Graphics.VCENTER, 0);
                    }
                }

                drawMapMarkers();
                return;
            }

            int y = -viewOrigin[1];
            for (int row = 0; row < mapRows; ++row) {
                int singleLayer = 0;
                if (pass < 3) {
                    singleLayer = 1;
                }
                int layers = 2 - singleLayer;

                for (int layer = 0; layer < layers; ++layer) {
                    // Rows are slanted: with mapRows = 8, row 0 starts 14 px right of row 7.
                    int x = -viewOrigin[0] + (mapRows - 1 - row) * 2;

                    for (int col = 0; col < mapCols; ++col) {
                        int cell = cells[col + row * mapCols];
                        if (pass == 0) {
                            int decoration;
                            if ((decoration = (cell & 16711680) >> 16) >= mapArt[6] && decoration <= mapArt[7] && decoration != overlayDecor) {
                                drawUnitSprite(decoration, x, y);
                            }
                        } else if (pass == 1) {
                            int ground;
                            if ((ground = cell & 255) > 0) {
                                drawFrameSprite(mapArt[0] + ground - 1, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                            }
                        } else if (pass == 2) {
                            int overlay;
                            if ((overlay = cell >> 24 & 255) > 0) {
                                drawFrameSprite(mapArt[2] + overlay - 1, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                            }

                            int decoration;
                            if ((decoration = (cell & 16711680) >> 16) == overlayDecor && decoration > 0 && decoration <= mapArt[5]) {
                                drawFrameSprite(mapArt[11], x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
                            }
                        } else if (pass == 3) {
                            if (layer == 0) {
                                int decoration = (cell & 16711680) >> 16;
                                boolean drawnFirst = decoration >= mapArt[6] && decoration <= mapArt[7];
                                if (decoration > 0 && decoration <= mapArt[5] && !drawnFirst) {
                                    drawUnitSprite(decoration, x, y);
                                }
                            } else {
                                int object;
                                if ((object = (cell & 65280) >> 8) > 0 && object <= 29
                                        && (shopView || object <= 16 || object >= 27 && object <= 29)) {
                                    int occupant = 0;
                                    if (shopView) {
                                        occupant = findUnitAt(col, row);
                                    }

                                    drawUnitIcon(occupant, object, x + 5, y - 5);
                                    if (!shopView && object == 8) {
                                        if (brewTimer > 0) {
                                            // The bar fills as brewTimer counts down from 30000 to
                                            // 0.
                                            drawProgressBar(x, y - 20, 13, 2, 11918573, 16732143, 3958907, 30000 - brewTimer, 30000);
                                        } else {
                                            int found;
                                            int item;
                                            if ((found = findUnitAt(col, row)) > 0 && (item = findPlayerOrder(found)) >= 0) {
                                                addMarker(303 + item, x, y - 30, 0);
                                            }
                                        }
                                    } else {
                                        int found;
                                        int item;
                                        if (!shopView && object == 7 && registerQueueLength() > 0 && (found = findUnitAt(col, row)) > 0
                                                && (item = findPlayerOrder(found)) >= 0) {
                                            addMarker(303 + item, x, y - 30, 0);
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
                        drawSlotsInRow(row);
                    }
                }
                y += 10;
            }
            ++pass;
        }
    }

    private static boolean isSpecialReady(int specialUnit) {
        int type = getUnitField(specialUnit, 0);
        if (endlessMode) {
            // One usedSpecials bit per unit, so specialUnit must be 0-31. Endless mode is checked
            // first and decides for every type.
            return isEndlessUnlocked(type) && (usedSpecials & 1 << specialUnit) == 0;
        }
        if (type >= 27 && type <= 29) {
            return ownsSpecial(type) && (usedSpecials & 1 << specialUnit) == 0;
        }
        // Levels are grouped by ten, four options apart: options[4] = 15 gives group 2 and option
        // 25.
        return (getOption(21 + ((endlessMode ? -1 : (options[4] - 1) / 10 + 1) - 1) * 4) & 1 << specialUnit) != 0
                && (usedSpecials & 1 << specialUnit) == 0;
    }

    private static boolean isTileAllowed(boolean forShop, int tile) {
        // Tile 10 is never allowed. The shop rejects 30, elsewhere 17-29 and 31 are rejected.
        if (tile != 10 && (forShop || tile != 31) && (!forShop || tile != 30) && (forShop || tile < 17 || tile > 20) && (forShop || tile < 27 || tile > 28) && (forShop || tile != 29) && (forShop || tile < 21 || tile > 26)) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateCursorStops(boolean inShop) {
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                int tile = getTileType(col, row);
                if (!isTileAllowed(inShop, tile)) {
                    tile = 0;
                }

                // Bit 0 of cursorStops marks a cell findPathStep may land on.
                cursorStops[col + row * mapCols] = (byte) (tile > 0 ? 1 : 0);
            }
        }
    }

    private static int findPathStep(int bounds, int direction, int from) {
        // The family5Cell/registerCell shortcut applies only outside the shop. It jumps between
        // the two points when moving straight along the column axis.
        if (!inShopPhase() && family5Cell > 0) {
            if (from == family5Cell && getHigh(direction) > 0 && getLow(direction) == 0) {
                if (findUnitOfType(7) > 0) {
                    return registerCell;
                }
            } else if ((endlessMode ? -1 : (options[4] - 1) / 10 + 1) != 3
                    && from == registerCell && getHigh(direction) < 0 && getLow(direction) == 0) {
                return family5Cell;
            }
        }

        int best = -1;
        int bestDistance = 30000;
        int sideways = negateSwapped(direction);

        // Alternate left/right lanes at growing distance until a cursor stop is found.
        for (int attempt = 1; best < 0 || attempt < 6; ++attempt) {
            int side = ((attempt & 1) << 1) - 1;
            int offset = attempt >> 1;
            int start;
            // At offset 0 the start would be the current cell, so it is moved one step ahead.
            if ((start = addPairs(from, scalePair(direction, offset))) == from) {
                start = addPairs(start, direction);
            }

            if (!pairInBounds(start, bounds)) {
                break;
            }

            int position = addPairs(start, scalePair(sideways, side * offset));
            int steps = offset;
            while (pairInBounds(position, bounds)) {
                int index = pairToIndex(position, bounds);
                if ((cursorStops[index] & 1) != 0) {
                    // Squared distance from the current cell; the walk starts offset steps ahead,
                    // so steps begins at offset.
                    int distance = steps * steps + offset * offset;
                    if (bestDistance > distance) {
                        bestDistance = distance;
                        best = position;
                    }
                }

                position = addPairs(position, direction);
                ++steps;
            }
        }

        return best;
    }

    private static boolean ownsSpecial(int type) {
        if (type == 27) {
            if (endlessMode) {
                return (endlessUnlocks & 134217728) != 0;
            }
            return options[106] > 0;
        }
        if (type == 28) {
            if (endlessMode) {
                return (endlessUnlocks & 268435456) != 0;
            }
            return options[107] > 0;
        }
        if (type == 29) {
            if (endlessMode) {
                return (endlessUnlocks & 536870912) != 0;
            }
            return options[108] > 0;
        }
        return false;
    }

    private static void allocateCaches() {
        int maxCells = 0;
        for (int level = 0; level < 5; ++level) {
            // mapSizes holds (columns, rows) pairs for the five stages.
            int index = level << 1;
            // The grid is padded by 2 cells on the left and right and 2 rows above, to match the
            // bit index below. 20 x 12 gives 24 * 14 = 336 cells.
            maxCells = max(maxCells, (mapSizes[index] + 4) * (mapSizes[index + 1] + 2));
        }

        // Rounds up to whole bytes: 336 cells need 42 bytes.
        int byteCount = maxCells + 7 >> 3;
        // Allocated once, from the largest level, so later levels must fit in it.
        if (nodeFlags == null) {
            nodeFlags = new byte[byteCount];
        }

        if (blockedCells == null) {
            blockedCells = new byte[byteCount];
        }

        if (pathNodes == null) {
            // One 6-short path node per padded cell.
            pathNodes = new short[6 * maxCells];
        }
    }

    private static void computeRowStride() {
        // Row stride of the padded bit grids; mapCols must be set before this and before any flag
        // access.
        gridStride = mapCols + 4;
    }

    private static void setBlocked(int x, int y) {
        // The +2 offsets let x and y run from -2, so markRect can cover col - 1 at the left edge.
        int bit = (y + 2) * gridStride + x + 2;
        blockedCells[bit >> 3] |= 1 << (bit & 7);
    }

    private static boolean isBlocked(int x, int y) {
        int bit = (y + 2) * gridStride + x + 2;
        return (blockedCells[bit >> 3] & 1 << (bit & 7)) != 0;
    }

    private static void setNodeFlag(int x, int y) {
        int bit = (y + 2) * gridStride + x + 2;
        nodeFlags[bit >> 3] |= 1 << (bit & 7);
    }

    private static boolean hasNodeFlag(int x, int y) {
        int bit = (y + 2) * gridStride + x + 2;
        return (nodeFlags[bit >> 3] & 1 << (bit & 7)) != 0;
    }

    private static void markRect(int x, int y, int width, int height) {
        for (int dy = 0; dy < height; ++dy) {
            for (int dx = 0; dx < width; ++dx) {
                setBlocked(x + dx, y + dy);
            }
        }
    }

    private static int stepCost(int dx, int dy) {
        // Diagonal steps cost 14 against 10 for straight ones. The (0, 0) neighbour also gets 10.
        return abs(dx) + abs(dy) == 2 ? 14 : 10;
    }

    private static int heuristic(int x, int y) {
        // Manhattan distance in the same x10 units, to goalX, goalY.
        return (abs(goalX - x) + abs(goalY - y)) * 10;
    }

    private static void buildBlockMask(boolean forCustomer) {
        int length = blockedCells.length;
        for (int index = 0; index < length; ++index) {
            blockedCells[index] = 0;
        }

        // Row -1 is blocked except at doorColumn, the only way between the board and row -2.
        for (int row = -1; row <= -1; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                if (col != doorColumn) {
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
                        // For customers the row above each such object is blocked too.
                        int height = (forCustomer ? 1 : 0) + 1;
                        int top = 0 - (forCustomer ? 1 : 0);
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
                boolean inTopRange = unit >= mapArt[6] && unit <= mapArt[7];
                if (unit > 0 && unit <= mapArt[5] && !inTopRange) {
                    int sprite;
                    if ((sprite = unit + mapArt[4] - 1) == 309) {
                        // Covers the unit's column and the two to its right, from 5 rows above
                        // down to its own row, but no higher than the grid's top padded row -2.
                        int top = max(row - 5, -2);
                        markRect(col, top, 3, row - top + 1);
                    } else if (sprite >= 312 && sprite <= 313) {
                        markRect(col - 1, row, 3, 1);
                    } else if (sprite == 314) {
                        markRect(col, row, 3, 1);
                    }
                }
            }
        }
    }

    private static void findPath(int slot, int startX, int startY, int targetX, int targetY, int firstPointTime) {
        boolean isCustomer = false;
        if (getSlotField(slot, 0) >= 5) {
            isCustomer = true;
        }

        buildBlockMask(isCustomer);
        clearPath(slot);
        // With no move needed the slot path stays reset and startPath is not called. The same
        // holds when the target is never reached.
        if (startX == targetX && startY == targetY) {
            return;
        }

        int length = nodeFlags.length;
        for (int index = 0; index < length; ++index) {
            nodeFlags[index] = 0;
        }

        // Each cell gets at most one node, because nodeFlags marks it on insertion. So cellArea
        // must cover every searchable cell, rows -2 to mapRows - 1, and must not exceed
        // pathNodes.length / 6.
        int nodeCount = cellArea;
        for (int node = 0; node < nodeCount; ++node) {
            pathNodes[node * 6 + 5] = (short) (node == nodeCount - 1 ? -1 : node + 1);
        }

        // openListHead is the head of the open list, -1 when empty. The counters record nodes
        // added, expanded and improved.
        freeNode = 0;
        openListHead = -1;
        goalX = targetX;
        goalY = targetY;
        pathStartTime = firstPointTime;
        nodesAdded = 0;
        nodesExpanded = 0;
        improvedCount = 0;
        // Taken first from the free list, the start node is always node 0, which reconstructPath
        // relies on.
        addOpenNode(startX, startY, -1, 0);

        while (openListHead != -1) {
            int current = popOpenNode();
            ++nodesExpanded;
            short cost = pathNodes[current * 6];
            short nodeX = pathNodes[current * 6 + 2];
            short nodeY = pathNodes[current * 6 + 3];

            for (int dy = -1; dy <= 1; ++dy) {
                for (int dx = -1; dx <= 1; ++dx) {
                    int nextX = nodeX + dx;
                    int nextY = nodeY + dy;
                    // blockedCells blocks cells. Cells already expanded are simply absent from the
                    // open list, so relaxNode leaves them alone.
                    if (nextX >= 0 && nextX < mapCols && nextY >= -2 && nextY < mapRows && !isBlocked(nextX, nextY)) {
                        if (!hasNodeFlag(nextX, nextY)) {
                            int added = addOpenNode(nextX, nextY, current, cost + stepCost(dx, dy));
                            ++nodesAdded;
                            // The goal is tested when a node is created, not when it is popped.
                            if (nextX == targetX && nextY == targetY) {
                                reconstructPath(slot, added);
                                startPath(slot);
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
        freeNode = pathNodes[freeNode * 6 + 5];
        int estimate = cost + heuristic(x, y);
        // Costs and estimates are stored as shorts and must stay below 32768.
        pathNodes[node * 6] = (short) cost;
        pathNodes[node * 6 + 1] = (short) estimate;
        pathNodes[node * 6 + 2] = (short) x;
        pathNodes[node * 6 + 3] = (short) y;
        pathNodes[node * 6 + 4] = (short) parent;
        pathNodes[node * 6 + 5] = -1;
        insertOpenNode(node);
        setNodeFlag(x, y);
        return node;
    }

    private static void relaxNode(int x, int y, int parent, int cost) {
        int previous = -1;
        int node = openListHead;
        int estimate = cost + heuristic(x, y);

        short next;
        for (; node != -1; node = next) {
            next = pathNodes[node * 6 + 5];
            // For the same cell the heuristic is equal, so a lower estimate means a lower cost.
            if (pathNodes[node * 6 + 2] == x && pathNodes[node * 6 + 3] == y && estimate < pathNodes[node * 6 + 1]) {
                pathNodes[node * 6] = (short) cost;
                pathNodes[node * 6 + 1] = (short) estimate;
                pathNodes[node * 6 + 4] = (short) parent;
                // The node is unlinked and reinserted so the list stays sorted.
                pathNodes[node * 6 + 5] = -1;
                if (previous == -1) {
                    openListHead = next;
                } else {
                    pathNodes[previous * 6 + 5] = next;
                }

                insertOpenNode(node);
                ++improvedCount;
            }

            previous = node;
        }
    }

    // Inserts the node into the open list, kept sorted by estimate.
    private static void insertOpenNode(int node) {
        if (openListHead == -1) {
            openListHead = node;
            return;
        }

        short estimate = pathNodes[node * 6 + 1];
        int previous = openListHead;
        // A tie with the head goes in front. Further down, the node goes after entries with equal
        // estimates.
        if (estimate <= pathNodes[previous * 6 + 1]) {
            pathNodes[node * 6 + 5] = (short) openListHead;
            openListHead = node;
            return;
        }

        short next;
        short nextEstimate = (next = pathNodes[previous * 6 + 5]) != -1 ? pathNodes[next * 6 + 1] : (short) -1;
        // Linear walk, so each insert is linear in the open list length.
        while (next != -1 && nextEstimate <= estimate) {
            previous = next;
            if ((next = pathNodes[previous * 6 + 5]) != -1) {
                nextEstimate = pathNodes[next * 6 + 1];
            }
        }

        pathNodes[previous * 6 + 5] = (short) node;
        pathNodes[node * 6 + 5] = next;
    }

    private static int popOpenNode() {
        int head = openListHead;
        if (openListHead != -1) {
            openListHead = pathNodes[openListHead * 6 + 5];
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
            parent = pathNodes[node * 6 + 4];
            pathNodes[node * 6 + 4] = (short) previous;
            previous = node;
        }

        short current = 0;
        int time = pathStartTime;
        // -100 is never a valid coordinate (x >= 0, y >= -2), so it marks the first point.
        short lastX = -100;
        short lastY = -100;
        do {
            short x = pathNodes[current * 6 + 2];
            short y = pathNodes[current * 6 + 3];
            if (lastX != -100 && lastY != -100) {
                if (abs(x - lastX) + abs(y - lastY) == 2) {
                    // Diagonal and straight steps keep the 14:10 ratio of stepCost, scaled by 15.
                    // Start, straight, diagonal gives pathStartTime, +150, +360.
                    time += 210;
                } else {
                    time += 150;
                }
            }

            lastX = x;
            lastY = y;
            insertPathPoint(slot, x, y, time);
        } while ((current = pathNodes[current * 6 + 4]) != -1);
    }

    private static void resetStaff() {
        resetStaffSlots();
    }

    private static void resetStaffSlots() {
        spawnTimer = 0;
        playerSlot = 0;
        coffeeHelper = 0;
        washHelper = 0;
        dryerHelper = 0;
    }

    private static void spawnStaff() {
        if (!resumingSave) {
            spawnWorker(1, 7, 0);
            // Each hired helper is staggered 1000 later. With all three the times are 1000,
            // 2000 and 3000, and spawnTimer grows by 4000.
            int delay = 1000;
            if (!inTutorial && !endlessMode) {
                if ((options[16] & 1) != 0 && findFreeUnitOfType(18) > 0 && spawnWorker(2, 8, 1000) > 0) {
                    delay += 1000;
                }

                if ((options[16] & 2) != 0 && findFreeUnitOfType(19) > 0 && spawnWorker(3, 2, delay) > 0) {
                    delay += 1000;
                }

                if ((options[16] & 4) != 0 && findFreeUnitOfType(20) > 0 && spawnWorker(4, 4, delay) > 0) {
                    delay += 1000;
                }
            }

            spawnTimer += delay;
        }
    }

    private static boolean trySendToUnit(int slot, int type) {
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
            changeMood(slot, 0);
            returnCharm(slot);
            // The previous unit is released only after the slot is claimed for the new one.
            if (previousUnit > 0) {
                releaseUnit(previousUnit, slot);
            }

            if (type == 7 && slot != playerSlot) {
                lineUpRegisterQueue();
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

    /**
     * Loads the entity's saved choices into the dialog and prepares up to six options, of which
     * one wins, two lose and the rest are neutral. Each type picks its starting selection and the
     * first index of its option texts.
     */
    private static void openDialog(int type, int entity) {
        dialogType = type;
        dialogEntity = entity;
        dialogUnit = 0;
        dialogServiceTime = 0;
        dialogCustomerType = getSlotField(entity, 0);
        artChoice = getSlotField(entity, 17);
        colorChoice = getSlotField(entity, 16);
        trimChoice = getSlotField(entity, 18);
        patternChoice = getSlotField(entity, 19);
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
        promptShown = true;
        int titleWidth;
        int promptWidth;
        // The starting width of at least 83 also covers the prompt and both fixed result texts, so
        // the panel is sized for every label updateLabel can show later.
        int maxWidth = max(promptWidth = max(titleWidth = max(83, textWidth(3, strings[289])), textWidth(3, strings[297])), textWidth(3, strings[296]));
        if (dialogType >= 3 && dialogType <= 5) {
            maxWidth = max(maxWidth, textWidth(3, strings[290 + (dialogType - 3)]));
        }
        if (dialogType >= 7 && dialogType <= 9) {
            maxWidth = max(maxWidth, textWidth(3, strings[293 + (dialogType - 7)]));
        }
        for (int n = 0; n < 6; n++) {
            // Outcomes must be cleared before the draw below, or its search for a free slot could
            // run out of free slots and never end.
            optionOutcomes[n] = 0;
            optionTexts[n] = firstText != -1 ? firstText + n : -1;
            if (dialogType == 4) {
                // Art options are not consecutive: each text index comes from record values 4 to
                // 9, the same values drawDialogPanel uses to pick the art.
                optionTexts[n] = firstText + customerStat(dialogCustomerType, 4 + n);
            }
            maxWidth = max(maxWidth, textWidth(3, strings[optionTexts[n]]));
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
        dialogWidth = maxWidth + textWidth(3, " ") * 3 / 2 + 10;
        dialogHeight = 3 * max(fontHeight(3), fontHeight(3));
        int widthLimit = min(124, 118);
        dialogWidth = clamp(dialogWidth, 83, widthLimit);
        dialogHeight = max(dialogHeight, 95);
        // 1.5 font heights minus 15, never negative; a 14 pixel font gives 21 - 15 = 6.
        titleHeight = max(0, fontHeight(3) * 15 / 10 - 15);
        updateLabel();
    }

    private static void setReward(int value, int amount) {
        dialogUnit = value;
        dialogServiceTime = amount;
    }

    private static void closeDialog() {
        // The win effect is spawned before the reward is applied and cleared.
        if (selectedOutcome() > 0) {
            spawnUnitEffect(25, dialogUnit, 0, 0);
        }
        if (dialogServiceTime > 0) {
            flashUnit(dialogUnit, dialogType, dialogServiceTime);
            dialogServiceTime = 0;
            dialogUnit = 0;
        }
        dialogType = 0;
        removeEffectsOfType(51);
        removeEffectsOfType(52);
        removeEffectsOfType(61);
        popPhase();
    }

    /**
     * Writes the choices back to the same slot fields 16 to 19 that openDialog read. Clearing
     * dialogEntity makes a second call write nothing.
     */
    private static void applyDialogChoices() {
        if (dialogEntity > 0) {
            changeMood(dialogEntity, selectedOutcome());
            setSlotField(dialogEntity, 17, artChoice);
            setSlotField(dialogEntity, 16, colorChoice);
            setSlotField(dialogEntity, 18, trimChoice);
            setSlotField(dialogEntity, 19, patternChoice);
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
    private static void moveDialogChoice(int step) {
        if (getPhase() == 8) {
            if (dialogType == 9) {
                step = -step;
            }
            if (step != 0) {
                promptShown = false;
                selectedOption = mod(selectedOption + step, optionCount);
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
                startChoiceEffect(step, dialogType);
                if (inTutorial) {
                    stepForChoice();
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
     * Priority is prompt, then the result in state 9, then the selected option's text.
     * labelTextWidth must follow every change, because scrolling depends on it.
     */
    private static void updateLabel() {
        int index = -1;
        if (promptShown) {
            index = 289;
        } else if (getPhase() == 9) {
            index = resultTextIndex();
        } else if (selectedOption != -1 && optionTexts[selectedOption] != -1) {
            index = optionTexts[selectedOption];
        }
        if (index != -1) {
            labelText = strings[index];
        } else {
            labelText = "";
        }
        labelTextWidth = textWidth(3, labelText);
    }

    private static void drawDialogPanel() {
        int width = dialogWidth;
        int height = dialogHeight;
        // Art uses record values 4 to 9, patterns values 10 onward.
        int art = customerStat(dialogCustomerType, 4 + artChoice);
        int pattern = customerStat(dialogCustomerType, 10 + patternChoice);
        int bodyColor = unitColor(dialogEntity, colorChoice);
        int trimColor = palette[8 + trimChoice];
        int outcome = selectedOutcome();
        drawDialogBox(64 - width / 2, 64 - height / 2 - titleHeight, width, height + titleHeight, 1);
        graphics.setColor(bodyColor);
        graphics.fillRect(27, 20, 73, 87);
        // body color darkened to 80 percent
        int shadeColor = ((bodyColor >> 16 & 0xff) * 8 / 10 << 16) + ((bodyColor >> 8 & 0xff) * 8 / 10 << 8) + (bodyColor & 0xff) * 8 / 10;
        graphics.setColor(shadeColor);
        // Each shape runs from shadeShapeIndex[art] to shadeShapeIndex[art + 1] (trim likewise), so
        // every index table needs one more entry than there are shapes.
        drawShape(shadeShapes, shadeShapeIndex[art], shadeShapeIndex[art + 1], 22, 16, 83, false);
        graphics.setColor(trimColor);
        drawShape(trimShapes, trimShapeIndex[art], trimShapeIndex[art + 1], 22, 16, 83, false);
        drawStyleCard(art, 27, 20, width - 83, titleHeight);
        // Outcome -1, 0 or 1 picks layer 1, 2 or 3, and one of three tiles per pattern.
        drawHeadSprite(dialogCustomerType, 2 + outcome, 27, 20);
        drawPatternSprite(399 + 3 * pattern + outcome, 27, 20, 20, 0);
        drawHeadSprite(dialogCustomerType, 0, 27, 20);
        if (badgeChoice != -1) {
            drawFrameSprite(422 + badgeChoice, 64, 41, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        if (wheelChoice != -1) {
            graphics.setColor(trimColor);
            drawShape(wheelShapes, wheelShapeIndex[0], wheelShapeIndex[1], 22, 16, 83, false);
            graphics.setColor(palette[14 + wheelChoice]);
            drawShape(wheelShapes, wheelShapeIndex[1], wheelShapeIndex[2], 22, 16, 83, false);
            drawFrameSprite(428, 22, 16, Graphics.TOP | Graphics.LEFT, 0);
            if (!promptShown) {
                int shift = choiceStep();
                // Angles use 65536 per turn. Markers show within ±24576 (135 degrees), and the
                // front one within ±5461 (30 degrees). The x offset is 10 pixels per quarter turn,
                // so the outermost shown marker sits 15 pixels from center.
                int angle = choiceTurn() - 32768;
                // five markers a quarter turn apart, the front one drawn larger
                for (int n = -2; n <= 2; n++) {
                    if (angle >= -24576 && angle <= 24576) {
                        int size = 0;
                        if (angle >= -5461 && angle <= 5461) {
                            size = 1;
                        }
                        drawMarker(64 + (angle * 10 >> 14), 93, size + 1, palette[14 + mod(wheelChoice + n - shift, optionCount)]);
                    }
                    angle += 16384;
                }
            }
        }
        // Side arrows show only in state 8, the only state where moveDialogChoice accepts input.
        if (getPhase() == 8) {
            drawFrameSprite(0, 64 - width / 2, 64, Graphics.HCENTER | Graphics.VCENTER, 4);
            drawFrameSprite(0, 64 + width / 2, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
        }
        int labelY = 27 - titleHeight / 2 - fontHeight(3) / 2;
        if (labelText != null) {
            // Equals width - 15.
            int labelSpace = 73 + (width - 83) - 5;
            // Prompt and result share one color; option names are drawn in white below.
            if (promptShown || getPhase() == 9) {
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
        setClipRect(64 - width / 2, 0, width, 128);
        int offset;
        if (labelTextWidth <= width) {
            offset = (width - labelTextWidth) / 2;
        } else {
            // scroll back and forth, pausing at both ends
            int overflow = labelTextWidth - width;
            // Example: width 100, label 140: overflow 40, period 2500 * 40 / 100 + 500 = 1500 ms.
            // From 250 to 1250 ms the offset goes linearly to -40, it holds until 1500, then it
            // plays in reverse.
            int period = 2500 * overflow / width + 500;
            int position;
            // Folding the time over a cycle of two periods makes the motion go back and forth.
            if ((position = phaseTime % (2 * period)) > period) {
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
        drawString(font, labelText, 64 - width / 2 + offset, y, Graphics.TOP | Graphics.LEFT);
        setClipRect(0, 0, 128, 128);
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
            drawFrameSprite(429, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
            return;
        }
        if (size == 1) {
            y += 6;
            x -= 3;
            graphics.setColor(color);
            graphics.fillRect(x + 1, y - 1 - 6, 4, 6);
            drawFrameSprite(430, x, y, Graphics.BOTTOM | Graphics.LEFT, 0);
        }
    }

    /**
     * cameraBounds is allocated once and reused; startLevel writes into it, so this must run
     * before startLevel.
     */
    private static void initCursor() {
        cursorCol = 0;
        cursorRow = 0;
        if (cameraBounds == null) {
            cameraBounds = new int[4];
        }
        numberWidth = -1;
    }

    private static void startLevel(int level) {
        // Endless mode uses fixed limits and no goal or expert score. Other levels read their
        // limits from level data, with the time stored in seconds and kept in milliseconds.
        if (endlessMode) {
            endTime = 2;
            cycleLength = 10000;
            goalScore = -1;
            expertScore = -1;
            setAllowedOrders(1045);
            customerTypes = 1;
        } else {
            endTime = levelValue(level, 0) * 1000;
            cycleLength = levelValue(level, 4);
            goalScore = levelValue(level, 1);
            expertScore = levelValue(level, 2);
            // Level rule bits are shifted up by 2, and bit 10 is always added; setAllowedOrders
            // reads bits 1 to 10 only.
            setAllowedOrders(levelValue(level, 3) << 2 | 0x400);
            customerTypes = levelValue(level, 5);
        }
        earnedScore = 0;
        tipScore = 0;
        levelElapsed = 0;
        servedCount = 0;
        lostCount = 0;
        resetSlots();
        cameraBounds[0] = 0;
        cameraBounds[1] = -50;
        // Bounds follow the projection used for cells, 9 pixels per column plus 2 per row across
        // and 10 per row down; the top at -50 takes in the 40 pixel top bar, so the height is 4
        // rows more than mapRows.
        cameraBounds[2] = 9 * mapCols + 2 * mapRows;
        cameraBounds[3] = 10 * (mapRows + 5 - 1);
        rebuildUnitTable();
        resetStaff();
        initCursor();
        resetEndlessState();
    }

    private static void setAllowedOrders(int orderBits) {
        orderMask = orderBits;
        // Bits 1 and 7 of the mask are always set, whatever the rules.
        familyMask = 130;
        for (int bit = 1; bit <= 10; bit++) {
            if ((orderMask & 1 << bit) != 0) {
                familyMask |= 1 << orderFamily(bit);
            }
        }
    }

    private static void refreshPlayer() {
        spawnStaff();
        if (!resumingSave) {
            int cell;
            cursorCol = getHigh(cell = getUnitPosition(findUnitOfType(7)));
            cursorRow = getLow(cell);
        }
    }

    private static void addScore(int base, int bonus) {
        int before = earnedScore + tipScore;
        earnedScore += base;
        tipScore += bonus;
        servedCount++;
        if (!endlessMode) {
            int after;
            // Crossing is tested as before < limit <= after, so each score fires once. Expert is
            // checked first and returns, so a single jump past both shows only the expert message.
            if ((after = earnedScore + tipScore) >= expertScore && before < expertScore) {
                removeEffectsOfType(33);
                openPanelAt(99, 3, strings[130], 3, 64, 64, false);
                addEffect(1, 34, -1, 3000);
                return;
            }
            if (after >= goalScore && before < goalScore) {
                removeEffectsOfType(32);
                openPanelAt(99, 3, strings[129], 3, 64, 64, false);
                addEffect(1, 33, -1, 3000);
            }
        }
    }

    /**
     * Loops until it draws a type whose bit is set, so customerTypes needs one of its low six
     * bits set. The result is in 5..10.
     */
    private static int randomAllowedType() {
        int type;
        do {
            type = random(6);
        } while ((customerTypes & 1 << type) == 0);
        return 5 + type;
    }

    private static void onCustomerLost(int slot) {
        lostCount++;
        if (endlessMode) {
            startEndlessEnding(slot);
        }
    }

    private static void handleTap(boolean confirm, int dx, int dy) {
        removeEffectsOfType(83);
        removeEffectsOfType(32);
        if (levelStatus == 1) {
            // During the intro only a confirm press counts: it skips the intro and is then handled
            // like a normal press.
            if (!confirm) {
                return;
            }
            finishPaths();
            spawnTimer = 1000;
        }
        if (inputLocked) {
            return;
        }
        if (dx == 0 && dy == 0) {
            if (!fireLocked && confirm) {
                actOnCell(cursorCol, cursorRow);
            }
            return;
        }
        moveCursor(packPair(dx, dy));
    }

    private static void moveCursor(int direction) {
        if (direction != 0) {
            int target;
            // A negative result means no cursor stop in that direction, and the cursor stays put;
            // updateAvailableActions runs either way.
            if ((target = findPathStep(packPair(mapCols, mapRows), direction, packPair(cursorCol, cursorRow))) >= 0) {
                cursorCol = getHigh(target);
                cursorRow = getLow(target);
            }
            updateAvailableActions();
        }
    }

    private static void updateFrame(boolean active) {
        if (inTutorial) {
            updateScriptStep();
        }
        updateCamera();
        moveToward(cameraFixed, cameraTarget[0], cameraTarget[1], 910, 8192);
        // Camera and cursor positions are kept with 14 fraction bits, so shifting by 14 gives
        // pixels. The viewport top is subtracted so the scene starts below the top bar.
        viewOrigin[0] = cameraFixed[0] >> 14;
        viewOrigin[1] = cameraFixed[1] >> 14;
        viewOrigin[1] -= viewport[1];
        updateCursorTarget();
        moveToward(curPosFixed, cursorTarget[0], cursorTarget[1], 2048, 65536);
        if (activeButton != 0 && !isSlotMoving(activeButton)) {
            updateAvailableActions();
        }
        updateEffects(-1, -1);
        if (!inShopPhase()) {
            if (endlessMode) {
                updateEndless();
            }
            if (!inTutorial) {
                if (levelStatus == 1) {
                    if (!anyMoving()) {
                        levelStatus = 2;
                        openPanel(99, 3, endlessMode ? strings[116] : strings[114], 4, false);
                        addEffect(1, 32, -1, 3000);
                    }
                } else {
                    // Each update counts as 25 ms.
                    levelElapsed += 25;
                    if ((endlessMode ? endlessCoffeeLevel : options[15]) > 0 && brewTimer > 0) {
                        brewTimer = max(brewTimer - 25, 0);
                        if (brewTimer == 0) {
                            coffeeCups = endlessMode ? endlessCoffeeLevel : options[15];
                            updateAvailableActions();
                        }
                    }
                    if (levelStatus == 2 && remainingTime() < 20) {
                        levelStatus = 3;
                        addEffect(3, 36, -1, 2000);
                    }
                    if (remainingTime() > 0) {
                        tickArrivals();
                    } else {
                        // Once time is up, the level ends only when the slots left are the player
                        // plus one for each hired helper on the floor.
                        int needed = 1;
                        if (coffeeHelper > 0) {
                            needed++;
                        }
                        if (washHelper > 0) {
                            needed++;
                        }
                        if (dryerHelper > 0) {
                            needed++;
                        }
                        if (countSlots() == needed) {
                            finishLevel(true);
                        }
                    }
                }
            }
            updateSlots(active);
        }
        // This runs in the shop phases too: the ending starts once, and the target brightness is
        // then mapArt[17] while customers are still leaving, else mapArt[16].
        if (endingPhase == 0 && remainingTime() <= 0) {
            endingPhase = 1;
            targetBrightness = mapArt[16];
            levelStatus = 4;
            removeEffectsOfType(36);
        } else if (endingPhase == 1) {
            if (hasLeavingCustomers()) {
                targetBrightness = mapArt[17];
            } else {
                targetBrightness = mapArt[16];
            }
        }
        if (targetBrightness != brightness) {
            brightness = approach(brightness, targetBrightness, 0, 256);
        }
    }

    private static void updateCamera() {
        viewport[0] = 0;
        viewport[1] = barHeight() + footerHeight();
        viewport[2] = 128;
        viewport[3] = 128 - viewport[1];
        viewSize[0] = viewport[2];
        viewSize[1] = viewport[3];
        if (getPhase() == 5 && levelStatus == 1 && playerSlot > 0) {
            int focusX = getSlotField(playerSlot, 2);
            int focusY = getSlotField(playerSlot, 3);
            // Focus coordinates carry 14 fraction bits and go through the same projection as
            // cells.
            cameraTarget[0] = ((mapRows << 14) - focusY) * 2 + focusX * 9 >> 14;
            cameraTarget[1] = (focusY - 16384) * 10 >> 14;
            cameraTarget[2] = 0;
            cameraTarget[3] = 2;
            cameraTarget[0] += cameraTarget[2] * 9 + 2 - 1 >> 1;
            cameraTarget[1] -= cameraTarget[3] * 10 >> 1;
        } else {
            int column = clamp(cursorCol, 0, mapCols - 1);
            int row = clamp(cursorRow, 0, mapRows - 1);
            // Example: mapRows 8, row 3, column 4 gives x = 8 + 36 + 5 = 49 and y = 30 - 5 =
            // 25.
            cameraTarget[0] = (mapRows - 1 - row) * 2 + column * 9;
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
        int x = (mapRows - 1 - cursorRow) * 2 + cursorCol * 9 + 5;
        int y = cursorRow * 10 - 5;
        int entity;
        if ((entity = findUnitAt(cursorCol, cursorRow)) > 0) {
            // lift the cursor above tall entities
            int kind;
            if ((kind = getUnitField(entity, 0)) == 7) {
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
        // The map cursor is hidden during the intro and once a dialog has been open for 600 ms.
        if (getPhase() == 5 && levelStatus == 1) {
            showGrid = 0;
        }
        if (getPhase() == 8 && phaseTime >= 600) {
            showGrid = 0;
        }
        if (showGrid != 0 && !highlightHidden) {
            drawMapCursor();
        }
        drawEffects(-1, 50);
        drawBoard();
        // Effect types from 80 up are drawn before the dialog and types 50 to 80 after it, so only
        // the latter appear above the panel.
        drawEffects(80, -1);
        drawScoreStrip();
        if (inChoiceDialog()) {
            // For the first 400 ms the frame's center slides from just above the entity to the
            // screen center. Over 800 ms the angle goes from 0 to 16384; popScale reaches full size
            // at 8192, then wobbles. At 200 ms the center is halfway and the angle is 4096.
            if (getPhase() == 8 && phaseTime < 800) {
                // the panel grows out of the dialog's entity
                int entity;
                int column = getUnitField(entity = getSlotField(dialogEntity, 9), 3);
                int row = getUnitField(entity, 2);
                int startX = -viewOrigin[0] + (mapRows - 1 - row) * 2 + column * 9 + 5;
                int startY = -viewOrigin[1] + (row - 2) * 10 - 5 + 5 - 17;
                int progress = min(phaseTime, 400);
                int centerX = startX + (64 - startX) * progress / 400;
                int centerY = startY + (64 - startY) * progress / 400;
                int angle = phaseTime >= 800 ? 16384 : 16384 * phaseTime / 800;
                int frameWidth = dialogWidth * popScale(angle, 0) >> 14;
                int frameHeight = dialogHeight * popScale(angle, 1) >> 14;
                drawDialogBox(centerX - frameWidth / 2, centerY - frameHeight / 2, frameWidth, frameHeight, 1);
            }
            if (getPhase() != 8 || phaseTime >= 800) {
                drawDialogPanel();
            }
        }
        drawEffects(50, 80);
        drawDialogOverlay();
    }

    /**
     * Same opening animation and panel as drawGame; keep the two in step when changing either.
     */
    private static void drawDialogOverlay() {
        if (inChoiceDialog()) {
            if (getPhase() == 8 && phaseTime < 800) {
                int entity;
                int column = getUnitField(entity = getSlotField(dialogEntity, 9), 3);
                int row = getUnitField(entity, 2);
                int startX = -viewOrigin[0] + (mapRows - 1 - row) * 2 + column * 9 + 5;
                int startY = -viewOrigin[1] + (row - 2) * 10 - 5 + 5 - 17;
                int progress = min(phaseTime, 400);
                int centerX = startX + (64 - startX) * progress / 400;
                int centerY = startY + (64 - startY) * progress / 400;
                int angle = phaseTime >= 800 ? 16384 : 16384 * phaseTime / 800;
                int frameWidth = dialogWidth * popScale(angle, 0) >> 14;
                int frameHeight = dialogHeight * popScale(angle, 1) >> 14;
                drawDialogBox(centerX - frameWidth / 2, centerY - frameHeight / 2, frameWidth, frameHeight, 1);
            }
            if (getPhase() != 8 || phaseTime >= 800) {
                drawDialogPanel();
            }
        }
        drawEffects(50, 80);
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

  // scoreTable holds five columns of ten entries: score, rank, extra, time, key;
  // scoreNames holds two columns: name and note.
  private static int insertScore(int tableId, String name, int score, int extra, int key, String note)
  {
    // Returns the row the score took, or -1; the table is saved only when a row was taken.
    if ((scoreTableId != tableId) || (scoreTable == null)) {
      loadScoreTable(tableId);
    }

    int insertAt = -1;
    for (int pos = 0; pos < 10; pos++)
    {
      // Only a strictly higher score takes a place, so equal scores go below existing ones.
      if (score <= scoreTable[pos]) {
        continue;
      }

      if (key == 0)
      {
        // With key 0, rows pos to 8 move down one and row 9 drops off.
        for (int i = 8; i >= pos; i--)
        {
          for (int f = 0; f < 5; f++)
          {
            scoreTable[(i + 1 + f * 10)] = scoreTable[(i + f * 10)];
          }

          for (int f = 0; f < 2; f++)
          {
            scoreNames[(i + 1 + f * 10)] = scoreNames[(i + f * 10)];
          }
        }
      }
      else
      {
        int found = -1;
        // There is no break, so the last row with this key is the one found.
        for (int i = 0; i < 10; i++) {
          if (scoreTable[(i + 40)] == key) {
            found = i;
          }
        }
        if (found == -1)
        {
          for (int i = 8; i >= pos; i--)
          {
            for (int f = 0; f < 5; f++)
            {
              scoreTable[(i + 1 + f * 10)] = scoreTable[(i + f * 10)];
            }

            for (int f = 0; f < 2; f++)
            {
              scoreNames[(i + 1 + f * 10)] = scoreNames[(i + f * 10)];
            }
          }
        }
        else
        {
          // the same key already holds a better place
          if (found < pos) {
            break;
          }
          if (found > pos) {
            // The same key sits lower down, so rows pos to found - 1 move down one over that row.
            // If found equals pos, the row is overwritten in place.
            for (int i = found - 1; i >= pos; i--) {
              for (int f = 0; f < 5; f++) {
                scoreTable[(i + 1 + f * 10)] = scoreTable[(i + f * 10)];
              }
              for (int f = 0; f < 2; f++)
              {
                scoreNames[(i + 1 + f * 10)] = scoreNames[(i + f * 10)];
              }
            }
          }
        }
      }

      scoreTable[pos] = score;
      scoreTable[(pos + 10)] = pos;
      scoreTable[(pos + 20)] = extra;

      scoreTable[(pos + 30)] = ((int)(System.currentTimeMillis() / 1000L));
      scoreTable[(pos + 40)] = key;

      scoreNames[pos] = name;

      // writeUTF cannot write null, so a missing note is stored as "".
      scoreNames[(pos + 10)] = (note == null ? "" : note);

      insertAt = pos;

      break;
    }

    if (insertAt < 0) {
      return -1;
    }

    int ranks = 1;
    int lastScore = -1;
    for (int i = 0; i < 10; i++)
    {
      // Equal scores share the first one's rank only for rows with a non-zero key; key-0 rows
      // always get their position. Example: keyed scores 500, 500, 400 get ranks 1, 1, 3.
      if ((scoreTable[i] == lastScore) && (scoreTable[(i + 40)] != 0))
      {
        scoreTable[(i + 10)] = ranks;
      }
      else
      {
        scoreTable[(i + 10)] = i + 1;
        ranks = i + 1;
        lastScore = scoreTable[i];
      }

    }

    saveScoreTable();

    return insertAt;
  }

  private static boolean loadScoreTable(int tableId)
  {
    int valueIndex;
    if (scoreTable == null)
    {
      scoreTable = new int[50];
      scoreNames = new String[20];
    }

    scoreTableId = tableId;

    // The record name is "420" followed by the table id; saveScoreTable builds it the same way.
    byte[] data = readRecord(new StringBuffer("420").append(scoreTableId).toString());
    if (data != null)
    {
      try
      {
        byteInput = new ByteArrayInputStream(data);
        input = new DataInputStream(byteInput);

        // The format is 50 ints then 20 UTF strings, in the same order saveScoreTable writes them.
        for (valueIndex = 0; valueIndex < scoreTable.length; valueIndex++)
        {
          scoreTable[valueIndex] = input.readInt();
        }
        for (valueIndex = 0; valueIndex < scoreNames.length; valueIndex++)
        {
          scoreNames[valueIndex] = input.readUTF();
        }

        byteInput = null;
        input = null;
        return true;
      }
      catch (Exception ex)
      {
      }
    }

    // Defaults are built when no record exists, or when reading it stopped part way.
    createDefaultScores(tableId);
    return false;
  }

  private static boolean saveScoreTable()
  {
    if (scoreTableId < 0) {
      return false;
    }

    boolean ok = false;
    try
    {
      outBuffer = new ByteArrayOutputStream();
      saveOut = new DataOutputStream(outBuffer);
      for (int i = 0; i < scoreTable.length; i++)
      {
        saveOut.writeInt(scoreTable[i]);
      }

      for (int i = 0; i < scoreNames.length; i++)
      {
        saveOut.writeUTF(scoreNames[i]);
      }

      byte[] data = outBuffer.toByteArray();
      outBuffer = null;
      saveOut = null;

      ok = writeRecord(new StringBuffer("420").append(scoreTableId).toString(), data);
    }
    catch (Exception ex)
    {
    }

    return ok;
  }

  private static void resetScoreTable()
  {
    int saved = scoreTableId;
    // Only table 0 is rebuilt.
    for (int tableId = 0; tableId < 1; tableId++)
    {
      createDefaultScores(tableId);
    }
    scoreTableId = saved;
  }

  private static void createDefaultScores(int tableId)
  {
    if (scoreTable == null)
    {
      scoreTable = new int[50];
      scoreNames = new String[20];
    }

    scoreTableId = tableId;

    for (int i = 0; i < 10; i++)
    {
      scoreTable[(i + 10)] = (i + 1);
      scoreTable[i] = defaultHighScore(i);

      scoreTable[(i + 20)] = constantZero();

      scoreNames[i] = defaultScoreName();

      scoreTable[(i + 40)] = 0;
      scoreTable[(i + 30)] = ((int)(System.currentTimeMillis() / 1000L));

      scoreNames[(i + 10)] = "";
    }
    saveScoreTable();
  }

  private static void releaseScoreTable()
  {
    if (scoreTable != null)
    {
      for (int labelIndex = 0; labelIndex < 20; labelIndex++)
      {
        scoreNames[labelIndex] = null;
      }
      // With the cache gone, the next insertScore reloads from the record.
      scoreTable = null;
      scoreNames = null;
    }
  }

  private static String scoresToString(int tableId)
  {
    if ((scoreTableId != tableId) || (scoreTable == null))
    {
      loadScoreTable(tableId);
    }

    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < 10; i++)
    {
      // \024 and \025 switch layoutText to left and right alignment, so each row shows rank and
      // name at left and the score at right.
      buffer.append('\024');
      buffer.append(scoreTable[(i + 10)]);
      buffer.append(' ');
      buffer.append(scoreNames[i]);
      buffer.append('\025');
      buffer.append(scoreTable[i]);
    }
    return buffer.toString();
  }

  private static boolean isScrollEasing()
  {
    return scrollStartTime + scrollDuration > gameTime;
  }

  private static void startEasedScroll(int easeDuration, int easeDistance)
  {
    lastScrollPos = scrollPos;
    scrollStartTime = gameTime;
    scrollDistance = easeDistance;
    scrollDuration = easeDuration;
    flingSpeed = 0;
  }

  private static void addVelocity(int delta)
  {
    flingSpeed += delta;
    scrollDistance = 0;
  }

  private static void clampScroll()
  {
    // scrollPos is fixed-point, pixels times 1024. Its upper limit is the top of line
    // scrollLines - 1, so scrollLines must be at least 1.
    if (scrollPos < 0) {
      scrollPos = 0;
    } else if (scrollPos > lineTops[(scrollLines - 1)] << 10) {
      scrollPos = lineTops[(scrollLines - 1)] << 10;
    }
  }

  private static void advanceScroll()
  {
    if (messageText == null) return;

    // An eased move from startEasedScroll is running. scrollStartTime is the gameTime at its start,
    // scrollDuration is its length and scrollDistance is its distance.
    if ((scrollStartTime + scrollDuration > gameTime) && (scrollDuration != 0))
    {
      int delta = gameTime - scrollStartTime;
      int offset = delta - (scrollDuration >> 1);
      int absDelta = offset < 0 ? -offset : offset;
      int inner = (scrollDuration >> 1) - absDelta;
      // This is a quadratic ease-in-out over scrollDuration. With h = scrollDuration/2, span is 0, h
      // and 2h at elapsed 0, h and 2h. Example: duration 100 and elapsed 25 give offset -25, inner
      // 25, curve 12, half -38, span 12, so 12% of scrollDistance is added.
      int curve = inner * inner / (scrollDuration >> 1);
      int half = (scrollDuration >> 1) - curve;
      if (offset < 0) {
        half = -half;
      }
      int span = half + (scrollDuration >> 1);
      scrollPos = lastScrollPos + span * scrollDistance / scrollDuration;
      return;
    }
    if (flingSpeed != 0)
    {
      accumulator += frameDelta;

      // The fling advances in fixed steps of 10 units of frameDelta, so its decay does not depend
      // on frame length.
      while (accumulator > 10)
      {
        scrollPos += flingSpeed;
        lastScrollPos = scrollPos;

        // Friction per 10-unit step multiplies the speed by 920/1024, so 1000 becomes 898. The
        // fling stops once its magnitude drops below 10.
        flingSpeed = flingSpeed * 920 >> 10;

        if ((flingSpeed > -10) && (flingSpeed < 10)) {
          flingSpeed = 0;
        }
        clampScroll();

        accumulator -= 10;
      }
    }
    else
    {
      // With no fling, scrollPos sits at the end of the eased move. addVelocity zeroes
      // scrollDistance, so after a fling it stays where the fling stopped.
      scrollPos = lastScrollPos + scrollDistance;
    }

    clampScroll();

    for (int k = 0; k < scrollLines; k++)
    {
      if ((lineTops[k] <= scrollPos >> 10) && 
        (lineTops[(k + 1)] > scrollPos >> 10))
      {
        currentLine = k;
        return;
      }
    }
  }

  private static void setScrollMode(int mode, boolean save)
  {
    if (save) {
      dialogScrollMode = mode;
    }
    scrollMode = mode;
  }

  private static void handleKeyScroll()
  {
    if ((scrollMode & 0x1) != 0)
    {
      // Scroll keys act only when bit 0 of scrollMode is set and no eased move is running. Up also
      // requires not already being at the top.
      if ((isKeyDown(131082)) && 
        (!isScrollEasing()) && ((currentLine > 0) || (scrollPos > 0)))
      {
        addVelocity(-frameDelta * 48);
      }

      if ((isKeyDown(131084)) && 
        (!isScrollEasing()) && (currentLine < scrollLines - 1))
      {
        addVelocity(frameDelta * 48);
      }
    }
  }

  private static boolean handleNavKey(int key)
  {
    if ((scrollMode & 0x1) == 1)
    {
      if (keyMatches(key, 131082))
      {
        scrollTextLine(4);
        return true;
      }

      if (keyMatches(key, 131084))
      {
        scrollTextLine(2);
        return true;
      }
    }
    return false;
  }

  private static void wrapText(int fontId, String text, int wrapWidth, int visibleHeight, boolean keepText)
  {
    // wrapWidth - 2 is the line width and visibleHeight the view height. keepText goes to
    // layoutText's save flag, while centering is always on.
    layoutText(-1, fontId, text, wrapWidth - 2, visibleHeight, keepText, true);

    // linesPerPage is whole lines per visible height, at least 1. pageCount counts pages, starting a new one
    // whenever a line top lies a full visible height below the current page top.
    linesPerPage = visibleHeight / fontHeight(fontId);
    if (linesPerPage < 1) {
      linesPerPage = 1;
    }
    pageCount = 1;

    for (int line = 1; line < lineTopCount; line++)
    {
      if (lineTops[line] - lineTops[currentLine] >= textViewHeight)
      {
        currentLine = (line - 1);
        pageCount += 1;
      }

    }

    lastScrollLine = (scrollLines - 1);
  }

  private static void layoutText(int id, int fontId, String text, int lineWidth, int viewHeight, boolean save, boolean centered)
  {
    // Outputs: text records in layoutCommands up to layoutCommandLength, image records in
    // layoutImages up to layoutImageLength, line tops in lineTops up to lineTopCount, total height
    // in textHeight, widest line in widestLine, and the scroll stop count in scrollLines. Nothing
    // checks the fixed buffer sizes.
    currentLine = 0;
    lineTopCount = 0;
    clearKeys();

    scrollPos = 0;
    startEasedScroll(0, 0);

    int lastTick = (int)System.currentTimeMillis();

    layoutReady = false;

    if (save)
    {
      dialogLayoutId = id;
      dialogFont = fontId;
      dialogWrapWidth = lineWidth;
      dialogViewHeight = viewHeight;
      dialogText = text;
      dialogCentered = centered;
    }

    layoutId = id;

    messageText = null;

    messageText = text;

    textViewHeight = viewHeight;

    layoutCommandLength = 0;
    scrollLines = 0;
    widestLine = 0;

    int cmdCount = 0;
    int pos = 0;
    int segX = 0;
    int lineY = 0;
    int lastLineHeight = 0;

    int align = centered ? 2 : 0;

    int curX = 0;
    int avail = lineWidth;
    int animCount = 0;
    int lineHeight = fontHeight(fontId);
    int spaceW = textWidth(fontId, " ");

    int lineCount = 1;
    lineTops[0] = 0;

    int baseX = 0;
    int baseAvail = lineWidth;
    int lineBottom = -1;

    int centerAnim = 0;
    int alignAnim = 0;
    int lastPieceW = 0;
    int centerCmd = 0;
    int flush = 0;
    int alignCmd = 0;
    int lineStartCur = 0;
    int lineEndX = 0;
    int nextAlign = align;

    int length = text.length();

    while (pos < length)
    {
      // showLoading runs at most every 250 ms during layout. It is skipped only when
      // gameInProgress and inGame are both set.
      if ((!gameInProgress || !inGame && gameInProgress) && (int)(System.currentTimeMillis() - lastTick) > 250)
      {
        showLoading();
        lastTick = (int)System.currentTimeMillis();
      }

      char current = text.charAt(pos);
      pos++;
      int breakNow = 0;
      int lineBreak = 0;

      switch (current)
      {
      case '\n':
        // A newline clears the float. lineY is raised so that adding lastLineHeight lands on the
        // float's bottom, and lineBottom -1 gives the next line the full width.
        if (lineY < lineBottom - lastLineHeight)
        {
          lineY = lineBottom - lastLineHeight;
        }
        lineBottom = -1;
        breakNow = 1;
        lineBreak = 1;
        break;
      case '\u0013':
      case '\u0019':
      case '\u001b':
      case '\u001c':
      {
        // embedded command: control char, decimal number, ':'
        int cmdStart = pos - 1;
        int cmdArg = 0;

        // The digits up to ':' form the argument. The ':' must be present, or charAt runs past the
        // end of text.
        while (text.charAt(pos) != ':')
        {
          cmdArg = cmdArg * 10 + (text.charAt(pos) - 48);
          pos++;
        }

        pos++;
        if ((current != '\u0019') && (current != '\u001c'))
        {
          if (current == '\u001b')
          {
            // A colour switch is stored as -(n + 16384) so that drawTextBlock can tell it from a font
            // switch, stored as -(n + 1). This needs font n below 16383.
            layoutCommands[(cmdCount++)] = ((short)-(cmdArg + 1 + 16383));
            break;
          }
          layoutCommands[(cmdCount++)] = ((short)-(cmdArg + 1));
          spaceW = textWidth(fontId = inlineFont(cmdArg), " ");
          lineHeight = fontHeight(fontId);
          if (curX == lineStartCur) {
            lastLineHeight = lineHeight;
          }
          break;
        }

        int packed = inlineItemSize(id, cmdArg);
        int pieceW = packed >> 16 & 0xFFFF;
        int pieceH = packed & 0xFFFF;
        if (current == '\u0019')
        {
          segX = curX;
          if (((curX += pieceW) > avail) && (lineWidth >= pieceW))
          {
            // An inline image that overflows is moved to the next line by rereading it from its
            // control char. One wider than the whole width is placed anyway, so the loop still
            // advances.
            curX = segX;
            pos = cmdStart;
            breakNow = 1;
            break;
          }
          // An image record is four shorts: item, x, y, height.
          layoutImages[(animCount++)] = (short)cmdArg;
          layoutImages[(animCount++)] = (short)segX;
          layoutImages[(animCount++)] = (short)lineY;
          layoutImages[(animCount++)] = (short)pieceH;

          if (lastLineHeight < pieceH)
          {
            lastLineHeight = pieceH;
          }
          lineEndX = curX;
          if (pos == length)
          {
            breakNow = 1;
          }
          break;
        }

        // A floating image is placed only at line start; otherwise the line breaks and the command
        // is reread. Left places it at the left edge and indents text by its width. Right shrinks
        // the usable width. Centre takes whole lines and adds a line top every lineHeight so
        // scrolling can stop inside it.
        if (curX == 0)
        {
          switch (align)
          {
          case 0:
            segX = 0;
            baseX = pieceW;
            curX = pieceW;
            break;
          case 1:
          {
            int shifted = lineWidth - pieceW;
            segX = shifted;
            baseAvail = shifted;
            avail = shifted;
            break;
          }
          case 2:
            segX = (lineWidth - pieceW) / 2;
            lastLineHeight = pieceH;
            breakNow = 1;
            lineBreak = 1;
            for (int step = lineHeight; step < pieceH; step += lineHeight)
            {
              lineTops[lineCount] = (short)(lineY + step);
              lineCount++;
            }
            break;
          default:
            break;
          }
          lineStartCur = curX;
          // Until lineY passes lineBottom, each new line keeps the indent baseX and baseAvail.
          lineBottom = lineY + pieceH + 2;

          layoutImages[(animCount++)] = (short)cmdArg;
          layoutImages[(animCount++)] = (short)segX;
          layoutImages[(animCount++)] = (short)lineY;
          layoutImages[(animCount++)] = (short)pieceH;

          centerAnim = animCount;
          alignAnim = animCount;
          break;
        }

        breakNow = 1;
        lineBreak = 1;
        pos = cmdStart;
        break;
      }
      case '\024':
      case '\025':
      case '\026':
        flush = 1;
        // \024, \025 and \026 mean left, right and centre; the new alignment takes effect at the
        // next flush.
        nextAlign = current - 20;
        // A change of alignment ends a line that already holds text, when going from right to left
        // in centred mode or when leaving centre.
        if (centered && (align == 1) && (nextAlign == 0) && (curX > lineStartCur)) {
          breakNow = 1;
        }
        if ((align == 2) && (nextAlign != 2) && (curX > lineStartCur)) {
          breakNow = 1;
        }
        break;
      case ' ':
        if (curX > lineStartCur)
        {
          curX += spaceW;
        }
        while ((pos < length) && (text.charAt(pos) == ' ')) pos++;
        break;
      default:
      {
        pos--;
        int wordStart = pos;
        int last = -1;
        int room = avail - curX;

        boolean justified = false;
        int lineRoom = baseAvail - baseX;
        for (; pos <= length; pos++)
        {
          int ch = pos == length ? -1 : text.charAt(pos);
          if ((ch == 32) || (ch == 10) || (ch == 9) || (ch >= 19) && (ch <= 28) || (ch == -1))
          {
            int piece = textWidth(fontId, text.substring(wordStart, pos));
            if (piece > room)
            {
              if (last >= 0)
              {
                pos = last;
                if ((ch == 32) && (piece - lastPieceW < lineRoom))
                {
                  justified = true;
                }

                break;
              }
              // The word does not fit here but would fit on an empty line, so the line breaks
              // before it instead of cutting it.
              if ((room < lineRoom) && (piece < lineRoom))
              {
                pos = wordStart;
                breakNow = 1;
                break;
              }

              // the word alone is too wide: cut it where it fits
              pos = wordStart + 1;
              piece = textWidth(fontId, text.substring(wordStart, pos));
              int fit = piece;
              while (piece < room)
              {
                pos++;
                fit = piece;
                piece = textWidth(fontId, text.substring(wordStart, pos));
              }

              lastPieceW = fit;
              // If not even one char fits, the line breaks when the word would fit on an empty
              // line. Otherwise a single char is placed anyway so pos always moves forward.
              if (wordStart == --pos)
              {
                if (piece < lineRoom)
                {
                  breakNow = 1;
                  break;
                }

                pos++;
                lastPieceW = textWidth(fontId, text.substring(wordStart, pos));
              }

              break;
            }

            last = pos;
            lastPieceW = piece;
            // A delimiter other than space ends the piece, and trailing spaces are left out of its
            // width.
            if (ch != 32)
            {
              while (text.charAt(pos - 1) == ' ') pos--;

              lastPieceW = (pos > wordStart) ? textWidth(fontId, text.substring(wordStart, pos)) : 0;

              break;
            }
          }
        }

        if (breakNow == 0)
        {
          segX = curX;
          lineEndX = (curX += lastPieceW);

          // A text record is six shorts: start, length, x, y, width, height. Its non-negative
          // first short tells it apart from one-short commands.
          layoutCommands[(cmdCount++)] = ((short)wordStart);
          layoutCommands[(cmdCount++)] = ((short)(pos - wordStart));
          layoutCommands[(cmdCount++)] = ((short)segX);
          layoutCommands[(cmdCount++)] = ((short)lineY);
          layoutCommands[(cmdCount++)] = ((short)lastPieceW);
          layoutCommands[(cmdCount++)] = ((short)lineHeight);

          if (justified) {
            breakNow = 1;
          }
          if (lastLineHeight < lineHeight) {
            lastLineHeight = lineHeight;
          }
        }
        break;
      }
      }

      if (pos == length) {
        breakNow = 1;
      }

      if ((flush != 0) || (breakNow != 0))
      {
        if (widestLine < curX) {
          widestLine = curX;
        }

        if (align != 0)
        {
          int shift = avail - lineEndX;
          // The right shift makes the line end at avail; the centred shift is half of that,
          // rounded up. Example: avail 100 and lineEndX 61 give 39, or 20. alignCmd and alignAnim
          // mark the first record not yet shifted.
          if (align == 2) shift = (shift + 1) / 2;

          while (alignCmd < cmdCount)
          {
            if (layoutCommands[alignCmd] >= 0)
            {
              layoutCommands[(alignCmd + 2)] = ((short)(layoutCommands[(alignCmd + 2)] + shift));
              alignCmd += 6;
              continue;
            }
            alignCmd++;
          }
          for (; alignAnim < animCount; alignAnim += 4)
          {
            layoutImages[(alignAnim + 1)] = ((short)(layoutImages[(alignAnim + 1)] + shift));
          }

          if (align == 1)
          {
            widestLine = avail;

            curX = lineStartCur;
            avail = lineStartCur + shift;
          }
          else if (nextAlign == 1)
          {
            curX = lineEndX;
          }
          else
          {
            curX = lineStartCur;
            avail -= lineEndX;
          }
        }
        else
        {
          alignCmd = cmdCount;
          alignAnim = animCount;
        }
        lineStartCur = curX;
        flush = 0;
        align = nextAlign;
      }

      if (breakNow != 0)
      {
        // center every piece of the finished line vertically
        while (centerCmd < cmdCount)
        {
          if (layoutCommands[centerCmd] >= 0)
          {
            // Example: a line 16 high and a piece 8 high move the piece down 4.
            layoutCommands[(centerCmd + 3)] = ((short)(layoutCommands[(centerCmd + 3)] + ((lastLineHeight - layoutCommands[(centerCmd + 5)]) / 2)));
            centerCmd += 6;
            continue;
          }
          centerCmd++;
        }

        for (; centerAnim < animCount; centerAnim += 4)
        {
          layoutImages[(centerAnim + 2)] = ((short)(layoutImages[(centerAnim + 2)] + ((lastLineHeight - layoutImages[(centerAnim + 3)]) / 2)));
        }

        lineY += lastLineHeight;

        if (lineBreak != 0) lineY += 0;

        lastLineHeight = lineHeight;

        if (lineY > lineBottom)
        {
          curX = 0;
          avail = lineWidth;
          baseX = 0;
          baseAvail = lineWidth;
        }
        else
        {
          curX = baseX;
          avail = baseAvail;
        }

        lineStartCur = curX;

        lineEndX = curX;

        lineTops[lineCount] = (short)lineY;
        lineCount++;
      }
    }

    // Line tops are added until below the last float, so its whole height can be scrolled to.
    while (lineY <= lineBottom)
    {
      lineY += lineHeight;

      lineTops[lineCount] = (short)lineY;
      lineCount++;
    }

    textHeight = lineY;

    layoutCommandLength = cmdCount;
    layoutImageLength = animCount;
    lineTopCount = lineCount;

    // scrollLines becomes one past the last line top that still needs scrolling. Example: tops 0, 16,
    // 32, 48, 64 with visible height 40 give 3. clampScroll then stops at 32, and 32 to 72
    // shows the last line.
    while (lineCount > 1)
    {
      lineCount--;
      if (lineTops[(lineTopCount - 1)] - lineTops[(lineCount - 1)] > viewHeight)
      {
        lineCount++;
        break;
      }

    }

    scrollLines = lineCount;

    // drawTextBlock draws nothing until this is set.
    layoutReady = true;

    loadingRequested = false;
  }

  private static void drawTextBlock(int fontId, int x, int y, int scrollY)
  {
    if (!layoutReady) {
      return;
    }

    int color = graphics.getColor();
    int defaultFont = fontId;
    int i = 0;
    int textStart = 0;

    int savedX = clipX;
    int savedY = clipY;
    int savedW = clipWidth;
    int savedH = clipHeight;

    // Drawing is clipped to a 128-wide band around the text box. The previous clip and colour are
    // restored at the end.
    setClipRect(0, y - 1, 128, panelHeight - (textOriginY - boxY << 1) + 2);
    int offset = scrollY;
    while (i < layoutCommandLength)
    {
      if (layoutCommands[i] >= 0)
      {
        int relY;
        if (((relY = layoutCommands[(i + 3)] - offset) > -layoutCommands[(i + 5)]) && 
          (relY <= textViewHeight))
        {
          int drawY = relY + y;
          int drawX = x + layoutCommands[(i + 2)];
          short start = layoutCommands[i];

          // Anchor 20 is TOP | LEFT.
          drawString(fontId, messageText.substring(start, start + layoutCommands[(i + 1)]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        else if (relY >= 0)
          break;
        i += 6;
        continue;
      }

      // negative entries switch font or colour
      int relIdx;
      if ((relIdx = -layoutCommands[i] - 1) < 16383)
        fontId = relIdx == 0 ? defaultFont : inlineFont(relIdx);
      else
      {
        relIdx -= 16383;
        // Colour n 0 restores the colour in effect when drawing began; font n 0 restores the font
        // passed in.
        graphics.setColor((relIdx == 0 ? color : inlineColor(relIdx)));
      }
      i++;
    }

    for (int k = 0; k < layoutImageLength; k += 4)
    {
      int relY;
      if (((relY = layoutImages[(k + 2)] - offset) >= -layoutImages[(k + 3)]) && 
        (relY < textViewHeight))
      {
        int drawX = x + layoutImages[(k + 1)];

        drawInlineItem(layoutId, layoutImages[k], drawX, relY + y);
      }
      else if (relY >= 0) break;
    }

    setClipRect(savedX, savedY, savedW, savedH);

    graphics.setColor(color);
  }

    // Advances timed events in 25 ms steps, counting at most 1000 ms per frame.
    private static boolean updateTimedEvents() {
        // A finished game neither advances time nor runs steps, and the false return says so.
        if (isGameFinished) {
            return false;
        }

        // Capping a frame at 1000 ms limits catch-up to at most 40 steps after a stall.
        int dt = min(frameDelta, 1000);
        // phaseTime gets the whole frame before any step runs, so every step of this frame
        // tests timeouts against the new total.
        phaseTime += dt;
        timeCarry -= dt;

        // Fixed 25 ms steps, with timeCarry holding the time still owed. With timeCarry 0 and dt 60,
        // three steps run and 15 is carried into the next frame.
        while (timeCarry < 0) {
            timeCarry += 25;
            accumulatedTime += 25;

            switch (getPhase()) {
                case 7:
                    if (inTutorial) {
                        // In phase 7 the frame updates only in the tutorial, and cursor movement
                        // restarts the phase timer.
                        if (isCursorMoving()) {
                            phaseTime = 0;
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
                    // Phase 9 ends 1200 ms after phaseTime was last reset.
                    if (phaseTime >= 1200) {
                        closeDialog();
                    }
                    break;
                case 11:
                    updateFrame(false);
                    if (effectProgress(31, 0) < 0) {
                        replacePhase(10);
                    }
                    break;
                case 10:
                    updateFrame(false);
                    if (!hasAnythingToBuy()) {
                        replacePhase(14);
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
        repaintPending = true;
        return true;

    }

    private static void paintGame() {
        int leftLabel = -1;
        int rightLabel = -1;

        // Every page draws inside a 128 by 128 clip.
        setClipRect(0, 0, 128, 128);

        switch (getPhase()) {
            case 0:
                drawLevelPage();
                leftLabel = 32;
                rightLabel = 5;
                break;

            case 1:
                drawLevelPage();
                // The open amount ramps linearly to 16384 over 500 ms, so 250 ms gives 8192. The
                // clamp also keeps 16384 * phaseTime within int range.
                drawPanelBox(phaseTime >= 500 ? 16384 : (16384 * phaseTime) / 500);
                leftLabel = 22;
                break;

            case 2:
                drawLevelPage();
                drawPanelBox(phaseTime >= 500 ? 16384 : (16384 * phaseTime) / 500);
                if (phaseTime >= 500) {
                    leftLabel = 23;
                    rightLabel = 24;
                }
                break;

            case 5:
                drawGame();
                leftLabel = 33;
                rightLabel = 28;
                break;

            case 6:
                drawGame();
                drawActionMenu();
                leftLabel = 22;
                rightLabel = 5;
                break;

            case 7:
                drawGame();
                // Phase 7 ramps twice as fast and is full at 250 ms.
                drawPanelBox(phaseTime >= 250 ? 16384 : (16384 * phaseTime) / 250);
                rightLabel = 28;
                leftLabel = 22;
                break;

            case 8:
                drawGame();
                if (phaseTime >= 800 && !promptShown) {
                    leftLabel = 22;
                }
                rightLabel = 28;
                break;

            case 9:
                drawGame();
                rightLabel = 28;
                break;

            case 10:
                drawGame();
                drawShopInfoBox();
                if (infoBoxShown) {
                    int unit = findUnitAt(cursorCol, cursorRow);
                    int id = 0;
                    // A unit index of 0 counts as no unit and gives type 0.
                    if (unit > 0) {
                        id = getUnitField(unit, 0);
                    }
                    int offset = 0;
                    // Unit types 18 to 20 show soft key label 31; other types, or no unit, show 30.
                    if (id >= 18) {
                        if (id <= 20) {
                            offset = 1;
                        }
                    }
                    leftLabel = offset + 30;
                }
                rightLabel = 20;
                break;

            case 11:
                drawGame();
                rightLabel = 20;
                break;

            case 12:
                drawGame();
                drawShopInfoBox();
                drawPanelBox(phaseTime >= 500 ? 16384 : (16384 * phaseTime) / 500);
                if (phaseTime >= 500) {
                    leftLabel = 23;
                    rightLabel = 24;
                }
                break;

            case 13:
                drawGame();
                drawShopInfoBox();
                drawPanelBox(phaseTime >= 500 ? 16384 : (16384 * phaseTime) / 500);
                if (phaseTime >= 500) {
                    leftLabel = 22;
                }
                break;

            case 14:
                drawGame();
                drawShopInfoBox();
                drawPanelBox(phaseTime >= 500 ? 16384 : (16384 * phaseTime) / 500);
                if (phaseTime >= 500) {
                    leftLabel = 22;
                }
                break;

            case 15:
                drawGame();
                drawPanelBox(phaseTime >= 500 ? 16384 : (16384 * phaseTime) / 500);
                if (phaseTime >= 500) {
                    leftLabel = 23;
                    rightLabel = 24;
                }
                break;

            case 16:
            case 17:
            case 18:
            case 19:
                drawGame();
                drawPanelBox(phaseTime >= 500 ? 16384 : (16384 * phaseTime) / 500);
                if (phaseTime >= 500) {
                    leftLabel = 22;
                }
                rightLabel = 28;
                break;
        }

        // Label 33 is dropped in the tutorial or when no special can be used; -1 means no label.
        if (inTutorial && leftLabel == 33) {
            leftLabel = -1;
        }
        if (leftLabel == 33) {
            if (!canUseSpecial()) {
                leftLabel = -1;
            }
        }

        drawSoftKeys(leftLabel, rightLabel);
        fullRedraw = false;
    }

    private static void finishLevel(boolean pushMenu) {
        if (dirtyFlag) {
            updateStatistics();
        }
        // In the tutorial the save is kept.
        if (!inTutorial) {
            deleteSave();
        }
        dirtyFlag = false;
        buildResultTexts();

        int passedGoal = 1;
        if (!inTutorial && !endlessMode) {
            // passedGoal stays 1 in the tutorial or endless mode, so those runs always take phase 16;
            // otherwise phase 15 follows a total below goalScore.
            passedGoal = (getTotalScore() >= goalScore) ? 1 : 0;
            if (passedGoal != 0) {
                // The advance flag is set only when the level played is the highest unlocked one
                // and fewer than 50 are unlocked; advanceLevel consumes it.
                if ((endlessMode ? (byte) -1 : options[4]) == options[3]) {
                    if ((endlessMode ? (byte) -1 : options[4]) < 50) {
                        options[109] = 1;
                    }
                }
            }
            saveOptions();
        }

        if (pushMenu) {
            replacePhase(passedGoal + 15);
        }
    }

    private static void updateStatistics() {
        // Options 82, 86 and 90 hold what was already added, so only the growth since the last
        // call is added and repeated calls do not double-count. Elapsed 5400 ms gives 5; if option
        // 82 holds 3, option 62 grows by 2.
        setOption(62, getOption(62) + ((levelElapsed / 1000) - getOption(82)));
        setOption(66, getOption(66) + (servedCount - getOption(86)));
        setOption(70, getOption(70) + (lostCount - getOption(90)));

        setOption(82, levelElapsed / 1000);
        setOption(86, servedCount);
        setOption(90, lostCount);

        if (endlessMode) {
            int score = getTotalScore();
            if (score > getOption(74)) {
                setOption(74, score);
            }
            int maxDist = levelElapsed / 1000;
            if (maxDist > getOption(78)) {
                setOption(78, maxDist);
            }
        }
    }

    private static void enterPhase(int id, boolean returning) {
        // Restarting phaseTime restarts the timed fades and timeouts of whatever phase follows.
        phaseTime = 0;
        infoBoxShown = false;
        setScrollMode(0, true);

        switch (id) {
            case 0:
                if (!returning && !tutorialDue && !endlessMode) {
                    dataTable[962] = 2;
                    dataTable[910] = 2;
                    advanceLevel();
                }
                break;

            case 2: {
                int curScore = getLevelScore(endlessMode ? -1 : options[4]);
                String label = replacePlaceholder(strings[126], formatNumber(curScore), 1);
                showMessage(4, 3, label, 1);
                break;
            }

            case 4:
                if (!inTutorial) {
                    deleteSave();
                }
                if (endlessMode) {
                    startNewLevel();
                } else if (getOption(9) > 0 && !isLevelPassed() && !skipShop && !inTutorial) {
                    replacePhase(11);
                } else {
                    skipShop = false;
                    startNewLevel();
                }
                snapView();
                break;

            case 5:
                if (!returning) {
                    startNewRound();
                    refreshPlayer();
                    resetSpecialsMenu();

                    if (!resumingSave) {
                        resetEffects();
                        // Zeroing the snapshots lets updateStatistics count the new run from zero;
                        // when resuming after an exit they are kept.
                        setOption(82, 0);
                        setOption(86, 0);
                        setOption(90, 0);
                    }

                    dirtyFlag = !inTutorial;
                    saveOptions();

                    if (!endlessMode && showNewTip()) {
                        removeEffectsOfType(31);
                    }
                }
                break;

            case 6:
                resetSpecialsMenu();
                break;

            case 9:
                if (!returning) {
                    updateLabel();
                    spawnSparkles(61, 64, 64 + dialogHeight / 2, dialogWidth / 2, dialogHeight / 2, 400, 1000, true);

                    if (selectedOutcome() < 0) {
                        int effectId;
                        effectId = addEffect(1, 51, -1, 1000);
                        setEffectPos(effectId, 64, 64 + dialogHeight / 2);
                    } else if (selectedOutcome() > 0) {
                        int effectId;
                        effectId = addEffect(1, 52, -1, 1000);
                        setEffectPos(effectId, 64, 64 + dialogHeight / 2);
                    }
                }
                break;

            case 10:
                if (!returning) {
                    removeEffectsOfType(31);
                }
                updateCursorStops(true);
                drawItemInfo();
                break;

            case 11:
                if (!returning) {
                    loadMenuAssets();
                    initShop();

                    if (!hasAnythingToBuy()) {
                        replacePhase(14);
                    } else {
                        openPanel(99, 3, strings[178], 4, false);
                        addEffect(1, 31, -1, 3000);
                    }

                    if (!endlessMode && showNewTip()) {
                        removeEffectsOfType(31);
                    }

                    dataTable[962] = 0;
                }
                break;

            case 12:
                if (!showBuyConfirm()) {
                    shakeCursor(true);
                    popPhase();
                }
                break;

            case 13:
                showNoMoneyMessage();
                break;

            case 14:
                showMessage(99, 3, strings[184], 2);
                break;

            case 15:
                showMessage(99, 3, strings[127], 1);
                break;

            case 16:
                removeEffectsOfType(33);
                removeEffectsOfType(34);
                showMessage(1, 3, resultText, 1);
                break;

            case 17:
                showMessage(2, 3, bestText, 1);
                break;

            case 18:
                showMessage(3, 3, achievementMessage, 1);
                break;

            case 19:
                submitHighScore(getTotalScore());
                showScoreTable();
                break;
        }
    }

    private static int levelValue(int level, int levelColumn) {
        // Six values per level, with levels counted from 1; level 3, column 2 reads index 14.
        return levelTable[(level - 1) * 6 + levelColumn];
    }

    private static int getRankForLevel(int level) {
        // Levels above the highest unlocked one rank 0; an unlocked level ranks at least 1 even
        // with no score.
        if (level > options[3]) {
            return 0;
        }
        int score = getLevelScore(level);
        if (score >= levelValue(level, 2)) {
            return 3;
        }
        if (score >= levelValue(level, 1)) {
            return 2;
        }
        return 1;
    }

    private static boolean isLevelPassed() {
        return getRankForLevel(endlessMode ? -1 : options[4]) >= 2;
    }

    private static int countPassedLevels() {
        int n = 0;
        for (int i = 1; i <= options[3]; i++) {
            if (getLevelScore(i) > 0) {
                n++;
            }
        }
        return n;
    }

    private static int countExpertLevels() {
        int n = 0;
        for (int i = 1; i <= options[3]; i++) {
            if (getLevelScore(i) >= levelValue(i, 2)) {
                n++;
            }
        }
        return n;
    }

    private static int getLevelScore(int level) {
        // Two slots per level, score and extra, summed; level 2 reads indices 2 and 3. level must
        // be at least 1.
        int idx = (level - 1) * 2;
        return levelBestScores[idx] + levelBestScores[idx + 1];
    }

    private static int getGainOverBest(int level, int newScore) {
        // Never negative: 0 once the stored best reaches newScore.
        return max(0, newScore - getLevelScore(level));
    }

    private static void setLevelScore(int level, int score, int extra) {
        int slot = (level - 1) * 2;
        int oldTotal = levelBestScores[slot] + levelBestScores[slot + 1];
        // Stored only on a strictly higher combined total, and both parts are replaced together
        // even if one of them drops. Options 5 and 9 grow by the improvement: old 300, new 250
        // plus 100, adds 50.
        if (score + extra > oldTotal) {
            int delta = score + extra - oldTotal;
            setOption(5, getOption(5) + delta);
            setOption(9, getOption(9) + delta);
            levelBestScores[slot] = score;
            levelBestScores[slot + 1] = extra;
            saveLevelScores();
        }
    }

    private static void buildResultTexts() {
        int oldBest = 0;
        if (!endlessMode) {
            // The best is read before setLevelScore below can raise it, so the hint shows the
            // previous best.
            oldBest = getLevelScore(endlessMode ? -1 : options[4]);
        }
        previousBest = oldBest;

        int score = getTotalScore();
        int deficit = endlessMode ? score : getGainOverBest(endlessMode ? -1 : options[4], score);
        // With a positive score, deficit equals score only when the stored best is not above 0, so
        // a level with no earlier result gets an empty hint.
        if (deficit != score) {
            String template = replacePlaceholder(strings[124], strings[123], 1);
            bestText = replacePlaceholder(template, formatNumber(previousBest), 2);
        } else {
            bestText = "";
        }

        if (!endlessMode) {
            if (score >= goalScore) {
                setLevelScore(endlessMode ? -1 : options[4], earnedScore, tipScore);
            }
        }

        String resultHead = null;
        if (score >= expertScore) {
            resultHead = replacePlaceholder(strings[122], strings[121], 1);
        } else {
            resultHead = replacePlaceholder(strings[122], strings[120], 1);
        }
        resultText = resultHead;

        // Endless runs skip unlock processing and get an empty achievement message.
        if (endlessMode) {
            achievementMessage = "";
            return;
        }

        int newBits = updateUnlocks(servedCount);
        options[112] = (byte) max(options[112], servedCount);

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
            if (newAwards[i]) {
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
        if (options[4] == 0) {
            options[4] = 1;
        }

        if (resumingSave) {
            startGameplay();
            return;
        }

        pushPhase(0);

        if (tutorialDue || endlessMode) {
            startGameplay();
        }
    }

    private static void returnToLevelPage() {
        // Clearing these flags and currentSetIndex makes the next load fetch header, icon and grid
        // assets again.
        dirtyFlag = false;
        clearHeaderLoaded();
        clearIconsLoaded();
        resetGridState();
        clearTutorialMode();
        clearPhases();
        pushPhase(0);
    }

    private static void startGameplay() {
        if (!resumingSave) {
            if (!endlessMode) {
                if (!tutorialDue) {
                    if ((endlessMode ? (byte) -1 : options[4]) == 1) {
                        tutorialDue = true;
                        tutorialFromMenu = false;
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
        dataTable[962] = (short) (!endlessMode && !tutorialFromMenu ? 0 : 2);
        dataTable[910] = 0;
        goalX = 0;
        replacePhase(5);

        if (!inTutorial && !endlessMode) {
            buildSave();
        }
    }

    private static void loadHeaderAssets() {
        // Loads once until clearHeaderLoaded is called.
        if (!headerLoaded) {
            ensureGroupLoaded(2);
        }
        headerLoaded = true;
    }

    private static void clearHeaderLoaded() {
        headerLoaded = false;
    }

    private static void loadMenuAssets() {
        ensureGroupLoaded(3);
        ensureStringsLoaded(4);
    }

    private static void loadIconAssets() {
        int mask = customerTypes;
        if (endlessMode) {
            // Mask 27 sets bits 1, 2, 8 and 16, so endless mode loads both groups below.
            mask = 27;
        }

        // Icon assets load once until clearIconsLoaded; string group 5 is requested on every
        // call.
        if (!iconsLoaded) {
            ensureGroupLoaded(4);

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
                ensureGroupLoaded(5);
            }
            // Assets 7, 8 and 6 are needed for bits 2 or 16.
            if (hasB | hasE | false | false) {
                ensureGroupLoaded(7);
                ensureGroupLoaded(8);
                ensureGroupLoaded(6);
            }
        }

        iconsLoaded = true;
        ensureStringsLoaded(5);
    }

    private static void clearIconsLoaded() {
        iconsLoaded = false;
    }

    private static void setupGrid() {
        int spriteGroup = -1;
        int artVariant = -1;
        int mapVariant = 4;

        // Ten levels per tier, counted here from 0: levels 1 to 10 give 0, level 23 gives 2. Endless
        // mode always uses 0.
        int tier = (endlessMode ? -1 : (options[4] - 1) / 10 + 1) - 1;
        if (endlessMode) {
            tier = 0;
        }

        // A tier above 4 matches no case and leaves spriteGroup at -1.
        switch (tier) {
            case 0:
                spriteGroup = 9;
                artVariant = 10;
                mapVariant = 4;
                break;
            case 1:
                spriteGroup = 10;
                artVariant = 11;
                mapVariant = 5;
                break;
            case 2:
                spriteGroup = 11;
                artVariant = 12;
                mapVariant = 7;
                break;
            case 3:
                spriteGroup = 10;
                artVariant = 11;
                mapVariant = 6;
                break;
            case 4:
                spriteGroup = 11;
                artVariant = 12;
                mapVariant = 8;
                break;
        }

        // Grid assets reload only when endlessMapLoaded is set or the tier asset differs, and
        // resetGridState sets currentSetIndex to -1 to force one. endlessMapLoaded then takes
        // endlessMode, so after an endless grid the next call reloads.
        if (endlessMapLoaded || spriteGroup != currentSetIndex) {
            resetGridState();
            ensureGroupLoaded(spriteGroup);
            loadMapArt(tier + 1, artVariant);
            currentSetIndex = spriteGroup;
            endlessMapLoaded = endlessMode;
        }

        byte stageCols = -1;
        byte stageRows = -1;

        if (!endlessMode) {
            // mapSizes holds a column byte and a row byte for each tier.
            stageCols = mapSizes[tier * 2];
            stageRows = mapSizes[tier * 2 + 1];
        }

        if (endlessMode) {
            mapVariant = 13;
            stageCols = 22;
            stageRows = 14;
        }

        loadMap(mapVariant, stageCols, stageRows);
    }

    private static void resetGridState() {
        currentSetIndex = -1;
    }

    private static void loadMap(int mapId, int col, int row) {
        loadMapCells(endlessMode ? -1 : (options[4] - 1) / 10 + 1, mapId);
        mapCols = col;
        mapRows = row;
        // cellArea must be recomputed whenever mapCols or mapRows change.
        cellArea = mapCols * mapRows;
        // -1 means no station-5 or register cell found yet.
        family5Cell = -1;
        registerCell = -1;
        // The cursor stop buffer is made once and reused across levels.
        if (cursorStops == null) {
            cursorStops = new byte[336];
        }
    }

    private static void finishLoad() {
        highlightHidden = false;
        inputLocked = false;
        fireLocked = false;
        clearTutorialMode();

        boolean sessionActive = false;
        if (!endlessMode) {
            if (!resumingSave) {
                sessionActive = true;
            }
        }

        if (sessionActive != false) {
            // The tutorial runs only in a normal session on level 1, and only while tutorialDue
            // is set.
            if (tutorialDue) {
                if ((endlessMode ? (byte) -1 : options[4]) == 1) {
                    startTutorial();
                    tutorialDue = false;
                }
            }
        }

        byte level = endlessMode ? (byte) -1 : options[4];

        computeRowStride();
        resetLevelState(level);
        startLevel(level);

        if (level > 0) {
            if (!inTutorial) {
                replayPurchases(false);
            }
        }

        updateUnlocks(0);

        // Resuming after an exit restores the save and returns without entering phase 4;
        // resumingSave is cleared only at the end of this path.
        if (resumingSave) {
            loadHeaderAssets();
            snapView();
            startNewRound();
            refreshPlayer();
            resetSpecialsMenu();
            resetEffects();
            dirtyFlag = !inTutorial;
            restoreSave();
            updateCursorStops(false);
            loadIconAssets();
            // Forced true after restoreSave, whatever inTutorial is.
            dirtyFlag = true;
            resumingSave = false;
            return;
        }

        replacePhase(4);
    }

    private static void restartLoad() {
        finishLoad();
    }

    private static boolean showNewTip() {
        for (int id = 1; id <= 8; id++) {
            boolean met = (id == 1 && inShopPhase())
                    || (id == 2 && readyMask > 0)
                    || (id == 3 && (endlessMode ? endlessCoffeeLevel : options[15]) > 0)
                    || (id == 4 && (orderMask & 8) != 0)
                    || (id == 5 && (orderMask & 256) != 0)
                    || (id == 6 && (orderMask & 32) != 0)
                    || (id == 7 && (orderMask & 128) != 0)
                    || (id == 8 && (orderMask & 512) != 0);

            int shown;
            // Option 17 holds one shown bit per tip id 1 to 8. At most one new tip
            // is shown per call, lowest id first.
            if (met && ((shown = getOption(17)) & (1 << id)) == 0) {
                setOption(17, shown | (1 << id));
                pushPhase(7);
                showMessage(99, 3, strings[169 + id - 1], 2);
                return true;
            }
        }
        return false;
    }

    private static void advanceLevel() {
        int messageIndex = -1;
        // options[3] bounds the selectable levels and options[4] is the current one; either at 0
        // resets progress and shows message 132.
        if (options[3] == 0) {
            resetProgress();
            messageIndex = 132;
        } else {
            if ((endlessMode ? (byte) -1 : options[4]) == 0) {
                resetProgress();
                messageIndex = 132;
            } else if (options[109] > 0) {
                // The unlock count stops at 50, but the pending flag is cleared either way.
                if (options[3] < 50) {
                    options[3]++;
                    options[4]++;
                }
                options[109] = 0;
                saveOptions();

                // Entering the first level of a tier from 2 upward shows strings[133 + tier - 2];
                // level 11 gives tier 2 and strings[133].
                if ((options[4] - 1) % 10 + 1 == 1) {
                    int tier = endlessMode ? -1 : (options[4] - 1) / 10 + 1;
                    if (tier >= 2) {
                        messageIndex = 133 + (tier - 2);
                    }
                }
            }
        }

        if (messageIndex != -1) {
            pushPhase(1);
            showMessage(99, 3, strings[messageIndex], 2);
        }
    }

    private static void moveLevelSelectionSwapped(int dLevel, int dTier) {
        // Same as moveLevelSelection with the two deltas in the other order.
        moveLevelSelection(dTier, dLevel);
    }

    private static void moveLevelSelection(int dTier, int dLevel) {
        if (dTier != 0) {
            // A tier move keeps the position within the tier: level 14 with dTier 1 becomes 24,
            // then is clamped to the highest unlocked level.
            int tier = clamp((endlessMode ? -1 : (options[4] - 1) / 10 + 1) + dTier, 1, 5) - 1;
            int subLevel = (options[4] - 1) % 10 + 1;
            options[4] = (byte) clamp(tier * 10 + subLevel, 1, options[3]);
            return;
        }
        options[4] = (byte) clamp((endlessMode ? (byte) -1 : options[4]) + dLevel, 1, options[3]);
    }
}
