import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int pngPos;
    public static int pngLength;
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static byte[] chunkBuffer = new byte[4096];
    public static byte[] inflateInput = new byte[33060];
    public static int inflatePos;
    public static int inflateLength;
    public static int inflateBitBuffer;
    public static byte[] inflateOutput = new byte[33060];
    public static int inflateBitCount;
    public static int[] huffmanTable = new int[442];
    public static int huffmanCodeCount;
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font largeFont = Font.getFont(64, 1, 16);
    public static Font plainFont = Font.getFont(0, 0, 8);
    public static int textEffect;
    public static int cachedImageId = -1;
    public static Graphics offscreenGraphics = null;
    public static int frameTime;
    public static int lastFrameTime;
    public static int frameDelta;
    public static int frameCounter;
    public static int tickCount;
    public static int idleTicks;
    public static boolean selectionChanged;
    public static int selectionTime;
    public static int keyHeld;
    public static int keyDown;
    public static int keyUp;
    public static int lastKey;
    public static int keyRepeat;
    public static byte[] settings;
    public static short[] menuData;
    public static boolean loadFailed;
    public static boolean overlayHidden;
    public static int resourceOffset;
    public static DataInputStream resourceStream;
    public static String[] texts = new String[298];
    public static int loadedTextCount = 0;
    public static boolean eventPending;
    public static Graphics graphics;
    public static boolean canvasReady;
    public static boolean gameStarted;
    public static boolean inGame;
    public static boolean soundPending;
    public static boolean paused;
    public static boolean repaintPending;
    public static boolean menuDirty;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int lastInputTime;
    public static Object idleLock = new Object();
    public static boolean menuDrawn;
    public static boolean startRequested;
    public static boolean splashActive;
    public static boolean confirmActive;
    public static boolean splashReady;
    public static boolean menuGraphicsLoaded;
    public static int confirmItem;
    public static String confirmText;
    public static int[] menuStack = new int[5];
    public static int[] selectionStack = new int[5];
    /**
     * buildMenu writes each listed item here, so a menu can list at most eight items.
     */
    public static int[] visibleItems = new int[8];
    public static int menuDepth;
    public static int selection;
    public static int itemCount;
    public static int menuType;
    public static int menuParam;
    public static int scrollTop;
    public static int pendingMenu;
    public static int pendingGameMenu;
    public static int visibleRows;
    public static int confirmScroll;
    public static int loadedScoreTable;
    public static int[] scoreTable;
    /**
     * Scroll position with 10 fraction bits.
     */
    public static int textScroll;
    public static int statusValue;
    public static int statusX;
    public static int statusY;
    public static int statusTimer;
    public static int screenState;
    public static int savedScreenState;
    public static int resumeScreenState;
    public static String statusText;
    public static int pageCount;
    public static int resumeFont;
    public static int resumeAlign;
    public static int textLineCount;
    public static int resumeX;
    public static int resumeY;
    public static String resumeText;
    public static boolean resumeWrap;
    public static int savedTextX;
    public static int savedTextY;
    public static int savedTextWidth;
    public static int savedTextHeight;
    public static int savedLineStart;
    public static int savedLineEnd;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static int lineStart;
    public static int lineEnd;
    public static int currentPage;
    public static boolean forceRepaint;
    public static int menuFrame;
    public static int backgroundFrame;
    public static int startTime;
    public static int endTime;
    public static int splashFrame;
    public static int splashTimer;

    public final void run() {
        loadFailed = false;
        loadedScoreTable = -1;
        canvasReady = true;
        screenState = 0;
        initDisplay(0, 0);
        textScroll = 0;
        statusTimer = 0;
        statusValue = 0;
        statusText = null;
        loadResources();
        loadSettings();
        gameStarted = false;
        inGame = false;
        soundPending = false;
        repaintPending = false;
        menuDirty = true;
        forceRepaint = false;
        overlayHidden = false;
        paused = false;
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
                if (!paused) {
                    updateClock();
                    processKeys();
                    if (gameThread == null) {
                        return;
                    }
                    if (screenState != 0) {
                        updateScreenState();
                    }
                    if (forceRepaint) {
                        menuDirty = false;
                        repaintPending = true;
                    } else if (inGame) {
                        if (!updateGame()) {
                            if (gameThread == null) {
                                return;
                            }
                            endGame();
                            releaseImages();
                            gameStarted = false;
                            inGame = false;
                            menuDirty = true;
                            repaintPending = false;
                            enterMenu();
                            clearKeys();
                        }
                    } else if (!updateMenu()) {
                        if (gameThread == null) {
                            return;
                        }
                        repaintPending = false;
                        menuDirty = true;
                        inGame = true;
                        if (!gameStarted) {
                            clearConfirmText();
                            releaseImages();
                            gameStarted = true;
                            startGame();
                        } else if (resumeText != null) {
                            // layoutText overwrites the text geometry, so the saved box and line
                            // range are copied back afterwards to resume where the text was left.
                            layoutText(resumeFont, resumeAlign, resumeText, resumeX, resumeY, false, resumeWrap);
                            textX = savedTextX;
                            textY = savedTextY;
                            textWidth = savedTextWidth;
                            textHeight = savedTextHeight;
                            lineStart = savedLineStart;
                            lineEnd = savedLineEnd;
                            screenState = resumeScreenState;
                        }
                        clearKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    renderFrame();
                    if (repaintPending) {
                        instance.repaintNow();
                        // Spins until the canvas reports ready and no event arrived during the
                        // last yield. This keeps the next frame from starting while a paint is
                        // still being handled.
                        do {
                            eventPending = false;
                            try {
                                Thread.yield();
                            } catch (Exception e) {}
                        } while (!canvasReady || eventPending);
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
                        synchronized (idleLock) {
                            try {
                                // Waits at most ten seconds per frame. If the wait is interrupted,
                                // lastInputTime is reset, so the next frame does not sleep again
                                // at once.
                                idleLock.wait(10000L);
                            } catch (Exception e) {
                                lastInputTime = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                // While paused, the thread polls every 100 ms until unpaused or until gameThread
                // is cleared.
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
        saveSettings();
    }

    private static void exitApp() {
        midlet.quit();
    }

    private static void returnToMenu() {
        inGame = false;
        menuDirty = true;
        enterMenu();
    }

    private static void resetToSplash() {
        // The next enterMenu loads image set 1 and stays on the splash. Menu graphics are reloaded
        // once the splash is left.
        splashActive = true;
        pendingMenu = -1;
        splashReady = false;
        menuGraphicsLoaded = false;
        menuParam = -1;
        pendingGameMenu = -1;
        confirmActive = false;
    }

    private static void enterMenu() {
        if (splashActive) {
            loadImageSet(1);
            return;
        }
        startRequested = false;
        resetMenuStack();
        // During a game the stack starts at pendingGameMenu, if set, or menu 2. Before a game
        // starts, pendingMenu is pushed above menu 0, so going back reaches the root menu.
        if (gameStarted) {
            if (pendingGameMenu != -1) {
                pushMenu(pendingGameMenu);
                pendingGameMenu = -1;
            } else {
                pushMenu(2);
            }
            return;
        }
        loadImageSet(2);
        // Menu graphics load only once, until resetToSplash clears the flag.
        if (!menuGraphicsLoaded) {
            loadMenuGraphics();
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
                loadSplash();
                splashReady = true;
            }
            repaintPending = true;
            return true;
        }
        if (startRequested) {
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
        short value = menuData[852 + (item * 4 + 1)];
        // Item value 1 marks an item that must be confirmed. The screen state is saved so that
        // items 12 and 13 can restore it.
        if (!confirmActive && value == 1) {
            confirmActive = true;
            confirmItem = item;
            savedScreenState = screenState;
            confirmText = getConfirmText(item);
            if (confirmText == null) {
                // When there is no specific confirm text, texts[3] is formatted with the item's
                // own label.
                confirmText = formatMessage(texts[3], texts[menuData[852 + (item * 4 + 3)]], 1);
            }
            setTextBox(3, confirmText, 4, 12 + fontHeight(1), 120, 127 - fontHeight(3) - (12 + fontHeight(1)), 0, 0, 0, false);
            setScreenState(-1, false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    private static void activateItem(int item, int action) {
        short type = menuData[852 + item * 4];
        short value = menuData[852 + (item * 4 + 1)];
        if (type == 1 && action == 1) {
            pushMenu(value);
        }
        if (type == 4 && action == 1) {
            // Toggles between 0 and 1 and saves at once. Turning setting 0 on also triggers a 400
            // vibration.
            settings[value] = (byte) (1 - settings[value]);
            saveSettings();
            if (value == 0 && settings[0] != 0) {
                vibrate(400);
            }
        }
        // Slider items save on any action, not only action 1.
        if (type == 5) {
            saveSettings();
        }
        // Command items run only after checkConfirm lets them through. Otherwise the dialog is
        // opened and the command waits for item 12.
        if (type == 2 && action == 1 && checkConfirm(item)) {
            runCommand(item);
        }
        if (type == 3 && action == 1 && checkConfirm(item)) {
            runGameCommand(item);
        }
    }

    private static void runCommand(int item) {
        if (item == 9) {
            startRequested = true;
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
            setScreenState(savedScreenState, false);
        }
        if (item == 13) {
            confirmActive = false;
            setScreenState(savedScreenState, false);
        }
        if (item == 7) {
            resetProgress();
        }
    }

    private static void handleMenuKey(int keys) {
        if (startRequested) {
            return;
        }
        if (confirmActive) {
            // In the dialog, the select keys confirm (item 12) and key 43 cancels (item 13). The
            // other two keys scroll, with confirmScroll clamped to the text's lines.
            if (isKey(keys, 196622)) {
                activateItem(12, 1);
            }
            if (isKey(keys, 43)) {
                activateItem(13, 1);
            }
            if (isKey(keys, 131082) && --confirmScroll < 0) {
                confirmScroll = 0;
            }
            if (isKey(keys, 131084) && ++confirmScroll >= textLineCount - 1) {
                confirmScroll = textLineCount - 1;
            }
            return;
        }
        if (splashActive) {
            // The splash can only be left after its content has been loaded.
            if (splashReady && isKey(keys, 262163)) {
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
                    if (isKey(keys, 131082)) {
                        step = -1;
                    }
                    if (isKey(keys, 131084)) {
                        step = 1;
                    }
                    // Move until an enabled item is reached, wrapping around
                    while (step != 0) {
                        selectionChanged = true;
                        selectionTime = frameCounter;
                        selection += step;
                        if (selection < 0) {
                            selection = itemCount - 1;
                        }
                        if (selection >= itemCount) {
                            selection = 0;
                        }
                        // Only items with state 0 end the move. Disabled items (state 1) are
                        // stepped over, and the index wraps at both ends.
                        if (menuData[852 + (visibleItems[selection] * 4 + 2)] == 0) {
                            step = 0;
                        }
                    }
                    int item = visibleItems[selection];
                    if (!isKey(keys, 196622) && !isKey(keys, 131095) && !isKey(keys, 131097)) {
                        break;
                    }
                    int action = 1;
                    // The select key takes precedence. The other two keys pass actions 2 and 3 to
                    // the item.
                    if (!isKey(keys, 196622)) {
                        if (isKey(keys, 131095)) {
                            action = 2;
                        } else if (isKey(keys, 131097)) {
                            action = 3;
                        }
                    }
                    activateItem(item, action);
                    break;
                }
            // Custom menus return here, so key 43 is not handled below for them.
            case 2:
                handleCustomMenuKey(keys, menuStack[menuDepth]);
                if (isKey(keys, 131082) || isKey(keys, 131084)) {
                    selectionChanged = true;
                    selectionTime = frameCounter;
                }
                return;
            default:
                break;
        }
        // At the root, key 43 resumes a running game via item 9 or quits via item 5. Deeper in the
        // stack it goes back one level via item 11.
        if (isKey(keys, 43)) {
            if (menuDepth == 0) {
                if (gameStarted) {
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
        short menuOffset = menuData[839 + menuId];
        menuType = menuData[766 + menuOffset];
        menuParam = menuData[766 + (menuOffset + 1)];
        itemCount = 0;
        scrollTop = 0;
        setScreenState(0, false);
        // Rows that fit between the title and the soft key line. With fontHeight(3)=10 and
        // fontHeight(1)=12 this is (127-10-24)/10 = 9.
        visibleRows = (127 - fontHeight(3) - (12 + fontHeight(1))) / fontHeight(3);
        if (menuType == 0) {
            int firstEnabled = -1;
            for (int i = 3; i < menuData[766 + (menuOffset + 2)] + 3; i++) {
                short item = menuData[766 + (menuOffset + i)];
                // Items with id -1 or state 2 are left out of the list. Items with state 1 stay
                // listed but are greyed and skipped by navigation.
                if (item != -1 && menuData[852 + (item * 4 + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstEnabled == -1 && menuData[852 + (item * 4 + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // A selection restored from the stack can land on a disabled item. In that case it
            // moves to the first enabled one, if there is any.
            if (menuData[852 + (visibleItems[selection] * 4 + 2)] != 0 && firstEnabled > -1) {
                selection = firstEnabled;
            }
            return;
        }
        if (menuType == 1) {
            String text = "";
            short source = menuData[766 + (menuOffset + 2)];
            short textId = menuData[766 + (menuOffset + 3)];
            switch (source) {
                case 1:
                    text = texts[textId];
                    if (menuId == 3) {
                        // Menu 3 gets texts[84] appended after a blank line.
                        text = new StringBuffer().append(text).append("\n\n").append(texts[84]).toString();
                    }
                    break;
                case 2:
                    // Generated texts are only requested for ids below 256; other ids leave the
                    // text empty.
                    if (textId < 256) {
                        text = getInfoText(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        text = getStatsText(textId);
                    }
                    break;
                default:
                    break;
            }
            setTextBox(3, text, 4, 12 + fontHeight(1), 120, 127 - fontHeight(3) - (12 + fontHeight(1)), 0, 0, 0, false);
            setScreenState(-1, false);
            // A text page counts as a single item.
            itemCount++;
            return;
        }
        if (menuType == 2) {
            buildCustomMenu(menuId);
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
        short value = menuData[852 + (base + 1)];
        StringBuffer buffer = new StringBuffer();
        buffer.append(texts[menuData[852 + (base + 3)]]);
        int width;
        if (menuData[852 + base] == 4) {
            buffer.append(" : ");
            buffer.append(settings[value] != 0 ? texts[9] : texts[10]);
            width = textWidth(font, buffer.toString());
        } else if (menuData[852 + base] == 5) {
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
        if (overlayHidden) {
            return;
        }
        drawArrowIcons(up, down);
    }

    private static void drawSideArrows(boolean left, boolean right, int width, int y) {
        if (overlayHidden) {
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
        // width. Once clamped, they are drawn only on frames where selectionChanged is set.
        if (leftX - arrowWidth < 0) {
            leftX = arrowWidth;
            clipped = true;
        }
        if (rightX + arrowWidth >= 128) {
            rightX = 128 - arrowWidth;
            clipped = true;
        }
        if (!clipped || selectionChanged) {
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
        if (overlayHidden) {
            return;
        }
        textEffect = 0;
        graphics.setColor(16777215);
        if (leftText != -1) {
            // Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT, placing the labels in the bottom
            // corners.
            drawText(3, texts[leftText], 2, 127 - fontHeight(3), 20);
        }
        if (rightText != -1) {
            drawText(3, texts[rightText], 126, 127 - fontHeight(3), 24);
        }
    }

    private static void drawMenu() {
        clearArea(0, 0, 128, 128);
        if (confirmActive) {
            drawBackground();
            int top = textY;
            graphics.setColor(16777215);
            // textScroll holds 10 fraction bits; 2048 starts the block at line 2.
            drawTextBlock(3, 4, top, textScroll >> 10);
            boolean canScrollUp = false;
            if (currentPage > 0 || textScroll > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (currentPage < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollIndicators(canScrollUp, canScrollDown);
            drawSoftKeys(1, 2);
            return;
        }
        if (splashActive) {
            drawSplash();
            drawSoftKeys(80, -1);
            return;
        }
        menuDrawn = true;
        drawBackground();
        int y = 12 + fontHeight(1);
        int leftKey = -1;
        boolean canScrollUp = false;
        boolean canScrollDown = false;
        int rightKey;
        // Right soft key label: texts[5] in a submenu, texts[8] while a game runs, texts[7]
        // otherwise.
        if (menuDepth > 0) {
            rightKey = 5;
        } else if (gameStarted) {
            rightKey = 8;
        } else {
            rightKey = 7;
        }
        switch (menuType) {
            case 0:
                for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                    int base = visibleItems[row] * 4;
                    short type = menuData[852 + base];
                    short value = menuData[852 + (base + 1)];
                    short state = menuData[852 + (base + 2)];
                    short textId = menuData[852 + (base + 3)];
                    String label = texts[textId];
                    int color = 16777215;
                    if (type == 4) {
                        String prefix = new StringBuffer().append(label).append(" : ").toString();
                        if (settings[value] == 1) {
                            label = new StringBuffer().append(prefix).append(texts[9]).toString();
                        } else {
                            label = new StringBuffer().append(prefix).append(texts[10]).toString();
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
                        drawSlider(sliderX, y, sliderWidth(), fontHeight(3), settings[value]);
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
                            if (settings[value] != 0) {
                                on = 1;
                            }
                            leftKey = on + 9;
                        } else {
                            leftKey = 4;
                        }
                    }
                    textEffect = 0;
                    graphics.setColor(color);
                    drawText(3, label, centerX, y, 17);
                    if ((type == 5 || type == 6) && row == selection) {
                        int labelWidth = textWidth(3,
                                new StringBuffer().append(texts[menuData[852 + ((base >> 2) * 4 + 3)]])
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
                    drawTextBlock(3, 4, 12 + fontHeight(1), textScroll >> 10);
                    boolean textUp = false;
                    if (currentPage > 0 || textScroll > 0) {
                        textUp = true;
                    }
                    boolean textDown = false;
                    if (currentPage < pageCount - 1) {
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
        if (loadedScoreTable != table || scoreTable == null) {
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
}
