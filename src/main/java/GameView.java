import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable
{
  public static int[] palette;
  public static int cellCursor;
  public static final byte[] idatTag = "IDAT".getBytes();
  public static byte[] resourceData = new byte[33060];
  public static Image[] images = new Image[442];
  /**
   * 64, 1 and 8 are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_SMALL; 16 on the next line is
   * SIZE_LARGE.
   */
  public static Font smallFont = Font.getFont(64, 1, 8);
  public static Font largeFont = Font.getFont(64, 1, 16);
  public static int frameIndex2;
  public static int selectedIndex = -1;

  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  public static int scrollX;
  public static int frameDelta;
  public static boolean backspaced;
  public static boolean dirty2;
  public static int[] frameTimes = new int[4];
  public static boolean paused2;

  public static DataInputStream dataStream;
  public static boolean[] keyEventPressed = new boolean[20];

  public static Graphics graphics;

  public static ByteArrayOutputStream outBuffer;
  public static DataOutputStream saveOut;
  public static ByteArrayInputStream byteInput;
  public static DataInputStream input;

  public static boolean inMenu;
  public static boolean gameRunning;
  public static Thread gameThread;

  public static int bonusCounter;

  public static int choiceIndex;
  public static int dayCounter;

  public static int hoverSlot;
  public static int cursorX;

  public static int cachedIndex;
  public static int[] cachedBounds;
  public static String[] labels;

  public static int bonus;
  public static int lastScrollPos;
  public static int cursor;
  public static int scrollBase;
  public static int maxTime;
  public static int flingSpeed;
  public static int accumulator;

  public static int levelTime;
  public static int choiceTarget;

  public static String messageText;

  public static short[] layoutCommands = new short[900];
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

  public static int boxY;
  public static int panelHeight;
  public static int barY;

  public static int areaIndex;
  public static int currentLine;

  public static boolean isGameOver;
  public static boolean exitRequested;
  public static int[] defaultSeeds;
  public static int[] colorTable;
  public static byte[] playerSave;

  public static int[] bannerX;

  // cachedBounds holds five columns of ten entries: score, rank, extra, time, key;
  // labels holds two columns: name and note.
  private static int insertScore(int tableId, String name, int score, int extra, int key, String note)
  {
    // Returns the row the score took, or -1; the table is saved only when a row was taken.
    if ((cachedIndex != tableId) || (cachedBounds == null)) {
      loadScores(tableId);
    }

    int insertAt = -1;
    for (int pos = 0; pos < 10; pos++)
    {
      // Only a strictly higher score takes a place, so equal scores go below existing ones.
      if (score <= cachedBounds[pos]) {
        continue;
      }

      if (key == 0)
      {
        // With key 0, rows pos to 8 move down one and row 9 drops off.
        for (int i = 8; i >= pos; i--)
        {
          for (int f = 0; f < 5; f++)
          {
            cachedBounds[(i + 1 + f * 10)] = cachedBounds[(i + f * 10)];
          }

          for (int f = 0; f < 2; f++)
          {
            labels[(i + 1 + f * 10)] = labels[(i + f * 10)];
          }
        }
      }
      else
      {
        int found = -1;
        // There is no break, so the last row with this key is the one found.
        for (int i = 0; i < 10; i++) {
          if (cachedBounds[(i + 40)] == key) {
            found = i;
          }
        }
        if (found == -1)
        {
          for (int i = 8; i >= pos; i--)
          {
            for (int f = 0; f < 5; f++)
            {
              cachedBounds[(i + 1 + f * 10)] = cachedBounds[(i + f * 10)];
            }

            for (int f = 0; f < 2; f++)
            {
              labels[(i + 1 + f * 10)] = labels[(i + f * 10)];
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
                cachedBounds[(i + 1 + f * 10)] = cachedBounds[(i + f * 10)];
              }
              for (int f = 0; f < 2; f++)
              {
                labels[(i + 1 + f * 10)] = labels[(i + f * 10)];
              }
            }
          }
        }
      }

      cachedBounds[pos] = score;
      cachedBounds[(pos + 10)] = pos;
      cachedBounds[(pos + 20)] = extra;

      cachedBounds[(pos + 30)] = ((int)(System.currentTimeMillis() / 1000L));
      cachedBounds[(pos + 40)] = key;

      labels[pos] = name;

      // writeUTF cannot write null, so a missing note is stored as "".
      labels[(pos + 10)] = (note == null ? "" : note);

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
      if ((cachedBounds[i] == lastScore) && (cachedBounds[(i + 40)] != 0))
      {
        cachedBounds[(i + 10)] = ranks;
      }
      else
      {
        cachedBounds[(i + 10)] = i + 1;
        ranks = i + 1;
        lastScore = cachedBounds[i];
      }

    }

    saveScores2();

    return insertAt;
  }

  private static boolean loadScores(int tableId)
  {
    int l;
    if (cachedBounds == null)
    {
      cachedBounds = new int[50];
      labels = new String[20];
    }

    cachedIndex = tableId;

    // The record name is "420" followed by the table id; saveScores2 builds it the same way.
    byte[] data = readRecord(new StringBuffer("420").append(cachedIndex).toString());
    if (data != null)
    {
      try
      {
        byteInput = new ByteArrayInputStream(data);
        input = new DataInputStream(byteInput);

        // The format is 50 ints then 20 UTF strings, in the same order saveScores2 writes them.
        for (l = 0; l < cachedBounds.length; l++)
        {
          cachedBounds[l] = input.readInt();
        }
        for (l = 0; l < labels.length; l++)
        {
          labels[l] = input.readUTF();
        }

        byteInput = null;
        input = null;
        return true;
      }
      catch (Exception ex)
      {
      }

      // Any existing record counts as loaded, even if reading stopped part way. Defaults are built
      // only when no record exists.
      return true;
    }

    createDefaultScores(tableId);
    return false;
  }

  private static boolean saveScores2()
  {
    if (cachedIndex < 0) {
      return false;
    }

    boolean ok = false;
    try
    {
      outBuffer = new ByteArrayOutputStream();
      saveOut = new DataOutputStream(outBuffer);
      for (int i = 0; i < cachedBounds.length; i++)
      {
        saveOut.writeInt(cachedBounds[i]);
      }

      for (int i = 0; i < labels.length; i++)
      {
        saveOut.writeUTF(labels[i]);
      }

      byte[] data = outBuffer.toByteArray();
      outBuffer = null;
      saveOut = null;

      ok = writeRecord(new StringBuffer("420").append(cachedIndex).toString(), data);
    }
    catch (Exception ex)
    {
    }

    return ok;
  }

  private static void resetAll()
  {
    int saved = cachedIndex;
    // Only table 0 is rebuilt.
    for (int tableId = 0; tableId < 1; tableId++)
    {
      createDefaultScores(tableId);
    }
    cachedIndex = saved;
  }

  private static void createDefaultScores(int tableId)
  {
    if (cachedBounds == null)
    {
      cachedBounds = new int[50];
      labels = new String[20];
    }

    cachedIndex = tableId;

    for (int i = 0; i < 10; i++)
    {
      cachedBounds[(i + 10)] = (i + 1);
      cachedBounds[i] = getScoreForLevel(i);

      cachedBounds[(i + 20)] = constantZero();

      labels[i] = getCreditName();

      cachedBounds[(i + 40)] = 0;
      cachedBounds[(i + 30)] = ((int)(System.currentTimeMillis() / 1000L));

      labels[(i + 10)] = "";
    }
    saveScores2();
  }

  private static void clearScores()
  {
    if (cachedBounds != null)
    {
      for (int tableId = 0; tableId < 20; tableId++)
      {
        labels[tableId] = null;
      }
      // With the cache gone, the next insertScore reloads from the record.
      cachedBounds = null;
      labels = null;
    }
  }

  private static String scoresToString(int tableId)
  {
    if (cachedIndex != tableId)
    {
      loadScores(tableId);
    }

    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < 10; i++)
    {
      // \024 and \025 switch layoutText to left and right alignment, so each row shows rank and
      // name at left and the score at right.
      buffer.append('\024');
      buffer.append(cachedBounds[(i + 10)]);
      buffer.append(' ');
      buffer.append(labels[i]);
      buffer.append('\025');
      buffer.append(cachedBounds[i]);
    }
    return buffer.toString();
  }

  private static boolean isDragOutside()
  {
    boolean outside = false;
    if (scrollBase + cursor > scrollX) {
      outside = true;
    }
    return outside;
  }

  private static void startDrag(int cursorValue, int speed)
  {
    lastScrollPos = bonus;
    scrollBase = scrollX;
    maxTime = speed;
    cursor = cursorValue;
    flingSpeed = 0;
  }

  private static void addVelocity(int delta)
  {
    flingSpeed += delta;
    maxTime = 0;
  }

  private static void clampScroll()
  {
    // bonus is fixed-point, pixels times 1024. Its upper limit is the top of line count - 1, so
    // count must be at least 1.
    if (bonus < 0) {
      bonus = 0;
    } else if (bonus > levelHeights[(count - 1)] << 10) {
      bonus = levelHeights[(count - 1)] << 10;
    }
  }

  private static void updateScroll()
  {
    if (messageText == null) return;

    // An eased move from startDrag is running. scrollBase is the scrollX at its start, cursor is
    // its length and maxTime is its distance.
    if ((scrollBase + cursor > scrollX) && (cursor != 0))
    {
      int delta = scrollX - scrollBase;
      int offset = delta - (cursor >> 1);
      int absDelta = offset < 0 ? -offset : offset;
      int inner = (cursor >> 1) - absDelta;
      // This is a quadratic ease-in-out over the duration cursor. With h = cursor/2, span is 0, h
      // and 2h at elapsed 0, h and 2h. Example: cursor 100 and elapsed 25 give offset -25, inner
      // 25, curve 12, half -38, span 12, so 12% of maxTime is added.
      int curve = inner * inner / (cursor >> 1);
      int half = (cursor >> 1) - curve;
      if (offset < 0) {
        half = -half;
      }
      int span = half + (cursor >> 1);
      bonus = lastScrollPos + span * maxTime / cursor;
      return;
    }
    if (flingSpeed != 0)
    {
      accumulator += frameDelta;

      // The fling advances in fixed steps of 10 units of frameDelta, so its decay does not depend
      // on frame length.
      while (accumulator > 10)
      {
        bonus += flingSpeed;
        lastScrollPos = bonus;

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
      // With no fling, bonus sits at the end point of the eased move. addVelocity zeroes maxTime,
      // so after a fling it stays where the fling stopped.
      bonus = lastScrollPos + maxTime;
    }

    clampScroll();

    for (int k = 0; k < count; k++)
    {
      if ((levelHeights[k] <= bonus >> 10) && 
        (levelHeights[(k + 1)] > bonus >> 10))
      {
        currentLine = k;
        return;
      }
    }
  }

  private static void setFocus(int id, boolean save)
  {
    if (save) {
      choiceTarget = id;
    }
    levelTime = id;
  }

  private static void handleKeyScroll()
  {
    if ((levelTime & 0x1) != 0)
    {
      // Scroll keys act only when bit 0 of levelTime is set and no eased move is running. Up also
      // requires not already being at the top.
      if ((isKeyDown(131082)) && 
        (!isDragOutside()) && ((currentLine > 0) || (bonus > 0)))
      {
        addVelocity(-frameDelta * 48);
      }

      if ((isKeyDown(131084)) && 
        (!isDragOutside()) && (currentLine < count - 1))
      {
        addVelocity(frameDelta * 48);
      }
    }
  }

  private static boolean handleNavKey(int key)
  {
    if ((levelTime & 0x1) == 1)
    {
      if (keyMatches(key, 131082))
      {
        moveSelection2(4);
        return true;
      }

      if (keyMatches(key, 131084))
      {
        moveSelection2(2);
        return true;
      }
    }
    return false;
  }

  private static void wrapText(int fontId, String text, int x, int width, boolean center)
  {
    // x - 2 is the wrap width and width is the visible height. center goes to layoutText's save
    // flag, while centering is always on.
    layoutText(-1, fontId, text, x - 2, width, center, true);

    // dragX is whole lines per visible height, at least 1. dragY counts pages, starting a new one
    // whenever a line top lies a full visible height below the current page top.
    dragX = width / fontHeight(fontId);
    if (dragX < 1) {
      dragX = 1;
    }
    dragY = 1;

    for (int line = 1; line < lineCapacity; line++)
    {
      if (levelHeights[line] - levelHeights[currentLine] >= enemyTimer)
      {
        currentLine = (line - 1);
        dragY += 1;
      }

    }

    health = (count - 1);
  }

  private static void layoutText(int id, int fontId, String text, int startX, int maxWidth, boolean save, boolean centered)
  {
    // Outputs: text records in layoutCommands up to goldCount, image records in animFrames up to
    // laneIndex, line tops in levelHeights up to lineCapacity, total height in ammo, widest line
    // in areaIndex, and the scroll stop count in count. Nothing checks the fixed buffer sizes.
    currentLine = 0;
    lineCapacity = 0;
    resetKeys();

    bonus = 0;
    startDrag(0, 0);

    int lastTick = (int)System.currentTimeMillis();

    isGameOver = false;

    if (save)
    {
      cursorY2 = id;
      ammoCount = fontId;
      coinCount = startX;
      alpha = maxWidth;
      dialogText = text;
      dialogLocked = centered;
    }

    cursorX2 = id;

    messageText = null;

    messageText = text;

    enemyTimer = maxWidth;

    goldCount = 0;
    count = 0;
    areaIndex = 0;

    int cmdCount = 0;
    int pos = 0;
    int segX = 0;
    int lineY = 0;
    int lastLineHeight = 0;

    int align = centered ? 2 : 0;

    int curX = 0;
    int avail = startX;
    int animCount = 0;
    int spare1 = 0;
    int spare2 = 0;
    int lineHeight = fontHeight(fontId);
    int spaceW = textWidth(fontId, " ");

    int lineCount = 1;
    levelHeights[0] = 0;

    int baseX = 0;
    int baseAvail = startX;
    int lineBottom = -1;

    int animMark = 0;
    int animFix = 0;
    int lastPieceW = 0;
    int cmdFix = 0;
    int flush = 0;
    int cmdFix2 = 0;
    int lineStartCur = 0;
    int lineEndX = 0;
    int nextAlign = align;

    int length = text.length();

    while (pos < length)
    {
      // startLoading runs at most every 250 ms during layout. It is skipped only when inMenu and
      // gameRunning are both set.
      if ((!inMenu || !gameRunning && inMenu) && (int)(System.currentTimeMillis() - lastTick) > 250)
      {
        startLoading();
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
        int index2 = 0;

        // The digits up to ':' form the argument. The ':' must be present, or charAt runs past the
        // end of text.
        while (text.charAt(pos) != ':')
        {
          index2 = index2 * 10 + (text.charAt(pos) - 48);
          pos++;
        }

        pos++;
        if ((current != '\u0019') && (current != '\u001c'))
        {
          if (current == '\u001b')
          {
            // A colour switch is stored as -(n + 16384) so that drawLayout can tell it from a font
            // switch, stored as -(n + 1). This needs font n below 16383.
            layoutCommands[(cmdCount++)] = ((short)-(index2 + 1 + 16383));
            break;
          }
          layoutCommands[(cmdCount++)] = ((short)-(index2 + 1));
          spaceW = textWidth(fontId = getRowSpan(index2), " ");
          lineHeight = fontHeight(fontId);
          if (curX == lineStartCur) {
            lastLineHeight = lineHeight;
          }
          break;
        }

        int packed = getItemInfo(id, index2);
        int pieceW = packed >> 16 & 0xFFFF;
        int pieceH = packed & 0xFFFF;
        if (current == '\u0019')
        {
          segX = curX;
          if (((curX += pieceW) > avail) && (startX >= pieceW))
          {
            // An inline image that overflows is moved to the next line by rereading it from its
            // control char. One wider than the whole width is placed anyway, so the loop still
            // advances.
            pos = cmdStart;
            breakNow = 1;
            break;
          }
          // An image record is four shorts: item, x, y, height.
          animFrames[(animCount++)] = (short)index2;
          animFrames[(animCount++)] = (short)segX;
          animFrames[(animCount++)] = (short)lineY;
          animFrames[(animCount++)] = (short)pieceH;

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
            int shifted = startX - pieceW;
            segX = shifted;
            baseAvail = shifted;
            avail = shifted;
            break;
          }
          case 2:
            segX = (startX - pieceW) / 2;
            lastLineHeight = pieceH;
            breakNow = 1;
            lineBreak = 1;
            for (int step = lineHeight; step < pieceH; step += lineHeight)
            {
              levelHeights[lineCount] = (short)(lineY + step);
              lineCount++;
            }
            break;
          default:
            break;
          }
          lineStartCur = curX;
          // Until lineY passes lineBottom, each new line keeps the indent baseX and baseAvail.
          lineBottom = lineY + pieceH + 2;

          animFrames[(animCount++)] = (short)index2;
          animFrames[(animCount++)] = (short)segX;
          animFrames[(animCount++)] = (short)lineY;
          animFrames[(animCount++)] = (short)pieceH;

          animMark = animCount;
          animFix = animCount;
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
        if (areaIndex < curX) {
          areaIndex = curX;
        }

        if (align != 0)
        {
          int shift = avail - lineEndX;
          // The right shift makes the line end at avail; the centred shift is half of that,
          // rounded up. Example: avail 100 and lineEndX 61 give 39, or 20. cmdFix2 and animFix
          // mark the first record not yet shifted.
          if (align == 2) shift = (shift + 1) / 2;

          while (cmdFix2 < cmdCount)
          {
            if (layoutCommands[cmdFix2] >= 0)
            {
              layoutCommands[(cmdFix2 + 2)] = ((short)(layoutCommands[(cmdFix2 + 2)] + shift));
              cmdFix2 += 6;
              continue;
            }
            cmdFix2++;
          }
          for (; animFix < animCount; animFix += 4)
          {
            animFrames[(animFix + 1)] = ((short)(animFrames[(animFix + 1)] + shift));
          }

          if (align == 1)
          {
            areaIndex = avail;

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
          cmdFix2 = cmdCount;
          animFix = animCount;
        }
        lineStartCur = curX;
        flush = 0;
        align = nextAlign;
      }

      if (breakNow != 0)
      {
        // center every piece of the finished line vertically
        while (cmdFix < cmdCount)
        {
          if (layoutCommands[cmdFix] >= 0)
          {
            // Example: a line 16 high and a piece 8 high move the piece down 4.
            layoutCommands[(cmdFix + 3)] = ((short)(layoutCommands[(cmdFix + 3)] + ((lastLineHeight - layoutCommands[(cmdFix + 5)]) / 2)));
            cmdFix += 6;
            continue;
          }
          cmdFix++;
        }

        for (; animMark < animCount; animMark += 4)
        {
          animFrames[(animMark + 2)] = ((short)(animFrames[(animMark + 2)] + ((lastLineHeight - animFrames[(animMark + 3)]) / 2)));
        }

        lineY += lastLineHeight;

        if (lineBreak != 0) lineY += 0;

        lastLineHeight = lineHeight;

        if (lineY > lineBottom)
        {
          curX = 0;
          avail = startX;
          baseX = 0;
          baseAvail = startX;
        }
        else
        {
          curX = baseX;
          avail = baseAvail;
        }

        lineStartCur = curX;

        lineEndX = curX;

        levelHeights[lineCount] = (short)lineY;
        lineCount++;
      }
    }

    // Line tops are added until below the last float, so its whole height can be scrolled to.
    while (lineY <= lineBottom)
    {
      lineY += lineHeight;

      levelHeights[lineCount] = (short)lineY;
      lineCount++;
    }

    ammo = lineY;

    goldCount = cmdCount;
    laneIndex = animCount;
    lineCapacity = lineCount;

    // count becomes one past the last line top that still needs scrolling. Example: tops 0, 16,
    // 32, 48, 64 with visible height 40 give count 3. clampScroll then stops at 32, and 32 to 72
    // shows the last line.
    while (lineCount > 1)
    {
      lineCount--;
      if (levelHeights[(lineCapacity - 1)] - levelHeights[(lineCount - 1)] > maxWidth)
      {
        lineCount++;
        break;
      }

    }

    count = lineCount;

    // drawLayout draws nothing until this is set.
    isGameOver = true;

    paused2 = false;
  }

  private static void drawLayout(int fontId, int x, int y, int scrollY)
  {
    if (!isGameOver) {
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
    setClipRect(0, y - 1, 128, panelHeight - (barY - boxY << 1) + 2);
    int offset = scrollY;
    while (i < goldCount)
    {
      if (layoutCommands[i] >= 0)
      {
        int relY;
        if (((relY = layoutCommands[(i + 3)] - offset) > -layoutCommands[(i + 5)]) && 
          (relY <= enemyTimer))
        {
          int drawY = relY + y;
          int drawX = x + layoutCommands[(i + 2)];
          short start = layoutCommands[i];

          // Anchor 20 is TOP | LEFT.
          drawText(fontId, messageText.substring(start, start + layoutCommands[(i + 1)]), drawX, drawY, 20);
        }
        else if (relY >= 0)
          break;
        i += 6;
        continue;
      }

      // negative entries switch font or colour
      int relIdx;
      if ((relIdx = -layoutCommands[i] - 1) < 16383)
        fontId = relIdx == 0 ? defaultFont : getRowSpan(relIdx);
      else
      {
        relIdx -= 16383;
        // Colour n 0 restores the colour in effect when drawing began; font n 0 restores the font
        // passed in.
        graphics.setColor((relIdx == 0 ? color : getTierColor(relIdx)));
      }
      i++;
    }

    for (int k = 0; k < laneIndex; k += 4)
    {
      int relY;
      if (((relY = animFrames[(k + 2)] - offset) >= -animFrames[(k + 3)]) && 
        (relY < enemyTimer))
      {
        int drawX = x + animFrames[(k + 1)];

        drawStats(cursorX2, animFrames[k], drawX, relY + y);
      }
      else if (relY >= 0) break;
    }

    setClipRect(savedX, savedY, savedW, savedH);

    graphics.setColor(color);
  }
}
