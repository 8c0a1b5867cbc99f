import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Static state shared by the canvas, the loader and the timing code; one instance is reached
 * through instance.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
  public static int[] crcTable;
  public static int pngWidth;
  public static int pngHeight;
  public static boolean pngHasAlpha;

  public static final byte[] CHUNKID_IHDR = "IHDR".getBytes();
  public static final byte[] CHUNKID_PLTE = "PLTE".getBytes();
  public static final byte[] CHUNKID_TRNS = "tRNS".getBytes();
  public static final byte[] CHUNKID_IEND = "IEND".getBytes();
  public static final byte[] CHUNKID_IDAT = "IDAT".getBytes();

  public static short[][] frameData;
  public static boolean imageDecoded = false;
  public static byte[] inflateBuffer = new byte[4096];
  public static byte[] pngBuffer = new byte[33060];
  public static int pngLength;
  public static boolean hasTransparency;
  public static int paletteSize;
  public static byte[] pixelBuffer = new byte[33060];
  public static int bitDepth;
  public static Image[] images = new Image[442];

  public static Font fontSmallBold = Font.getFont(64, 1, 8);
  public static Font fontMediumBold = Font.getFont(64, 1, 0);
  public static Font fontLargeBold = Font.getFont(64, 1, 16);
  public static Font fontSmallPlain = Font.getFont(0, 0, 8);
  public static int outlineColor;

  // font last set on fontGraphics, and the frame it was set in
  public static int fontId = -1;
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
  public static boolean timePaused;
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
  public static boolean ready;
  public static boolean showLoadingMessage;
  public static int dotCount;
  public static DataInputStream resourceStream;
  public static String[] strings = new String[298];

  // queued key events, applied in processKeys()
  public static int[] keyQueue = new int[20];
  public static boolean[] keysDown = new boolean[111];
  public static boolean[] keyQueuePressed = new boolean[20];
  public static int keyQueueSize = 0;
  public static boolean keyEventPending;

  public static Graphics graphics;
  public static boolean paintRequested = false;
  public static boolean paintDone;
  public static boolean inGame;
  public static boolean forcedPaint;
  public static boolean hidden;
  public static boolean showPending;
  public static boolean redrawNeeded;
  public static MainCanvas instance;
  public static int lastKeyTime;
  public static Object keyLock = new Object();
  public static boolean canPause;
  public static boolean paused;
  public static int menuSelection;
  public static int menuScroll;
  public static int gameState;
  public static int inputLock;
  public static boolean dialogActive;
  public static int dialogType;
  public static int dialogSelection;
  public static int dialogTimer;

  /**
   * Offsets are computed here and the image is drawn with anchor 0, which Graphics treats as
   * top-left.
   */
  private static void drawSprite(int sprite, int x, int y, int anchor, int transform) {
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
    int image = getSpriteImage(sprite, transform);
    graphics.drawImage(images[image], drawX, drawY, 0);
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
      x -= anchorOffsetX(anchor, getStringWidth(font, string));
      y -= anchorOffsetY(anchor, getFontHeight(font));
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
        drawBitmapString(font & 127, string, x - 1, y);
      } else {
        graphics.drawString(string, x - 1, y, anchor);
      }
      if ((font & 127) >= 3) {
        drawBitmapString(font & 127, string, x, y - 1);
      } else {
        graphics.drawString(string, x, y - 1, anchor);
      }
      if ((font & 127) >= 3) {
        drawBitmapString(font & 127, string, x + 1, y);
      } else {
        graphics.drawString(string, x + 1, y, anchor);
      }
      if ((font & 127) >= 3) {
        drawBitmapString(font & 127, string, x, y + 1);
      } else {
        graphics.drawString(string, x, y + 1, anchor);
      }
    }
    graphics.setColor(color);
    if ((font & 127) >= 3) {
      drawBitmapString(font & 127, string, x, y);
    } else {
      graphics.drawString(string, x, y, anchor);
    }
  }

  private static int getStringWidth(int font, String string) {
    if ((font & 127) >= 3) {
      return getBitmapStringWidth(font & 127, string);
    }
    Font systemFont = getFont(font);
    int stringWidth = systemFont.stringWidth(string);
    return stringWidth;
  }

  private static Font getFont(int font) {
    switch (font & 127) {
      case 0:
        return fontSmallBold;
      case 1:
        return fontMediumBold;
      case 2:
        return fontLargeBold;
      case 16:
        return fontSmallPlain;
      default:
        return null;
    }
  }

  /**
   * Skips Graphics.setFont when the same Graphics, frame and id are already set; paint() resets
   * fontId so each paint sets the font again.
   */
  private static void setFont(Graphics g, int font) {
    int id = font & 127;
    if (fontGraphics == g && fontFrame == frameCount && fontId == id) {
      return;
    }
    fontGraphics = g;
    fontFrame = frameCount;
    fontId = id;
    g.setFont(getFont(id));
  }

  private static int getFontHeight(int font) {
    int id;
    if ((id = font & 127) >= 3) {
      // Bitmap font heights follow the glyph data, so id 3 reads glyphData[771], its last byte.
      return glyphData[771 + (id - 3)];
    }
    switch (id) {
      case 0:
        return fontSmallBold.getHeight();
      case 1:
        return fontMediumBold.getHeight();
      case 2:
        return fontLargeBold.getHeight();
      case 16:
        return fontSmallPlain.getHeight();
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
    timePaused = false;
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
    if (inGame && !timePaused) {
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
  private static void setOptionInt(int offset, int value) {
    options[offset] = (byte) (value >> 24);
    options[offset + 1] = (byte) ((value >> 16) & 255);
    options[offset + 2] = (byte) ((value >> 8) & 255);
    options[offset + 3] = (byte) (value & 255);
  }

  private static int getOptionInt(int offset) {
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
      if (showLoadingMessage) {
        String text = strings[18];
        for (int i = 0; i < 1 + dotCount % 3; i++) {
          text = new StringBuffer().append(text).append('.').toString();
        }
        dotCount++;
        int textWidth;
        // The box width comes from the text with all three dots, so it stays the same while the
        // dots cycle from 1 to 3.
        int boxWidth = (textWidth = getStringWidth(0, new StringBuffer().append(strings[18]).append("...").toString()))
            + (textWidth >> 2);
        int height = fontSmallBold.getHeight();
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
            64 - (getStringWidth(0, new StringBuffer().append(strings[18]).append("...").toString()) >> 1), 64, 36);
        showLoadingMessage = false;
        return;
      }
      repaintFrame();
      return;
    }
    if (dialogActive) {
      paintDialog();
      return;
    }
    if (!inGame) {
      paintMenu();
      return;
    }
    paintGame();
  }

  private static void loadingStep(int stage, int offset) {
    // Does nothing until init() has finished, so resource loads during start-up draw nothing.
    if (!initialized) {
      return;
    }
    updateTiming();
    drawFrame();
    redrawNeeded = true;
  }

  private static void showLoading() {
    showLoadingMessage = true;
    forcePaint();
  }

  public final void hideNotify() {
    if (canPause && !paused) {
      // The - 50 cancels the + 50 in keyPressed, so the key queued is index dataTable[14].
      instance.keyPressed(dataTable[14] - 50);
    }
    redrawNeeded = true;
    if (inGame) {
      pauseGame();
    }
    hidden = true;
  }

  public final void showNotify() {
    clearKeys();
    redrawNeeded = true;
    showPending = true;
    if (canPause && !paused) {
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

  private static byte[] loadBlob(int blob, int offset, int length, byte[] buffer) {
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

  private static int[] loadIntBlob(int blob, int offset, int length, int[] values) {
    if (values == null || values.length < length >> 2) {
      values = new int[length >> 2];
    }
    byte[] bytes = loadBlob(blob, offset, length, (byte[]) null);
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
  private static String replaceParam(String string, String value, int index) {
    int indexOf;
    if ((indexOf = string.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
      return string;
    }
    return new StringBuffer().append(string.substring(0, indexOf)).append(value)
        .append(string.substring(indexOf + 2, string.length())).toString();
  }

  private static String formatString(String string, String[] values) {
    for (int i = 0; i < values.length; i++) {
      string = replaceParam(string, values[i], i + 1);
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
    lastKeyTime = (int) System.currentTimeMillis();
    synchronized (keyLock) {
      keyLock.notifyAll();
    }
    boolean flag = false;
    // Key codes are shifted by 50 to index keysDown, so only codes from -50 to 60 are kept.
    if ((keyCode + 50) >= 111) {
      flag = true;
    }
    boolean flag2 = false;
    if (keyCode < -50) {
      flag2 = true;
    }
    if (flag | flag2) {
      return;
    }
    keyEventPending = true;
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
    boolean flag = false;
    if ((keyCode + 50) >= 111) {
      flag = true;
    }
    boolean flag2 = false;
    if (keyCode < -50) {
      flag2 = true;
    }
    if (flag | flag2) {
      return;
    }
    keyEventPending = true;
    if (keyQueueSize >= 19) {
      clearKeys();
    }
    keyQueue[keyQueueSize] = keyCode + 50;
    keyQueuePressed[keyQueueSize] = false;
    keyQueueSize++;
  }

  /**
   * Presses go to the dialog first, then to the menu or the game unless the key is locked.
   * Releases only clear keysDown.
   */
  private static void processKeys() {
    for (int i = 0; i < keyQueueSize; i++) {
      int key = keyQueue[i];
      if (keyQueuePressed[i]) {
        keysDown[key] = true;
        if (dialogActive) {
          dialogKeyPressed(key);
        } else if (inputLock == 0 || inputLock != 0 && !isKeyLocked(key)) {
          if (!inGame) {
            menuKeyPressed(key);
          } else {
            gameKeyPressed(key);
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
      boolean matches = false;
      if (keyCode == key) {
        matches = true;
      }
      return matches;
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
    fontId = -1;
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
    showPending = false;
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
    redrawNeeded = true;
  }

  private static void init() {
    if (initialized) {
      return;
    }
    resetTimer();
    loadOptions();
    initGraphics();
    initGameData();
    loadStrings(0);
    // initialized is set before setState, so loads from then on redraw through loadingStep.
    initialized = true;
    setState(0);
    ready = true;
  }
}
