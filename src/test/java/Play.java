/**
 * Plays the map as a user does: moves the cursor with the arrow keys and presses fire on seated
 * customers, on the station a customer waits at, and on the register when someone queues to pay.
 */
final class Play {

    private Play() {
    }

    /** A first start with the levels up to this one open and this one current: its level page. */
    static GameHost openLevel(int level) {
        GameHost game = GameHost.fresh();
        MainCanvas.options[3] = (byte) level;
        MainCanvas.options[4] = (byte) level;
        game.press(GameHost.FIRE);
        GameHost.waitFor("the level page", () -> phase() == 0);
        return game;
    }

    static int best(int level) {
        return MainCanvas.levelBestScores[(level - 1) * 2] + MainCanvas.levelBestScores[(level - 1) * 2 + 1];
    }

    /** Plays the current level from its page, ending it at once with this score and this many served. */
    static void playLevelScoring(GameHost game, int score, int served) {
        int played = MainCanvas.options[4];
        game.press(GameHost.FIRE);
        if (best(played) > 0) {
            GameHost.waitFor("the replay question", () -> phase() == 2);
            game.pressWhenReady(GameHost.FIRE);
        }
        endLevelScoring(game, score, served);
    }

    static void endLevelScoring(GameHost game, int score, int served) {
        until(game, "the level to start", () -> phase() == 5 && MainCanvas.levelStatus == 2);
        MainCanvas.earnedScore = score;
        MainCanvas.tipScore = 0;
        MainCanvas.servedCount = served;
        MainCanvas.levelElapsed = MainCanvas.endTime;
        until(game, "the level to end", () -> phase() == 15 || phase() == 16);
    }

    /** Leaves the results for the level page, going on past a missed level: true when an award showed. */
    static boolean backToTheLevelPage(GameHost game) {
        boolean awardShown = false;
        while (phase() != 0) {
            int phase = phase();
            awardShown |= phase == 18;
            game.pressWhenReady(phase == 15 ? GameHost.SOFT_RIGHT : GameHost.FIRE);
            GameHost.waitFor("the next screen", () -> phase() != phase);
        }
        return awardShown;
    }

    static int phase() {
        return MainCanvas.phaseDepth > 0 ? MainCanvas.phaseStack[MainCanvas.phaseDepth - 1] : -1;
    }

    /** An int option as the game keeps it: four bytes of options from this offset. */
    static int option(int offset) {
        return (MainCanvas.options[offset] & 255) << 24 | (MainCanvas.options[offset + 1] & 255) << 16
                | (MainCanvas.options[offset + 2] & 255) << 8 | MainCanvas.options[offset + 3] & 255;
    }

    static void setOption(int offset, int value) {
        for (int i = 0; i < 4; i++) {
            MainCanvas.options[offset + i] = (byte) (value >> 24 - 8 * i);
        }
    }

    static int slot(int slot, int field) {
        return MainCanvas.slots[(slot - 1) * 35 + field];
    }

    static int record(int record, int field) {
        return MainCanvas.unitRecords[(record - 1) * 4 + field];
    }

    /**
     * Moves the cursor onto the map cell (column, row) with the arrow keys. The cursor jumps between
     * the cells it may land on; the shortest key sequence is found with the game's own step rule.
     */
    static void moveTo(GameHost game, int column, int row) {
        int[] keys = {GameHost.UP, GameHost.DOWN, GameHost.LEFT, GameHost.RIGHT};
        int[] steps = {pack(0, -1), pack(0, 1), pack(-1, 0), pack(1, 0)};
        int start = pack(MainCanvas.cursorCol, MainCanvas.cursorRow);
        int goal = pack(column, row);
        java.util.Map<Integer, int[]> from = new java.util.HashMap<>();   // cell -> {previous, key}
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<>();
        from.put(start, null);
        queue.add(start);
        while (!queue.isEmpty() && !from.containsKey(goal)) {
            int cell = queue.poll();
            for (int k = 0; k < 4; k++) {
                int next = step(steps[k], cell);
                if (next >= 0 && !from.containsKey(next)) {
                    from.put(next, new int[] {cell, keys[k]});
                    queue.add(next);
                }
            }
        }
        java.util.ArrayDeque<Integer> path = new java.util.ArrayDeque<>();
        for (int cell = goal; from.get(cell) != null; cell = from.get(cell)[0]) {
            path.push(from.get(cell)[1]);
        }
        for (int key : path) {
            game.press(key);
        }
    }

    private static int pack(int high, int low) {
        return high << 16 | low & 0xFFFF;
    }

    private static int step(int direction, int cell) {
        return (Integer) call("findPathStep", pack(MainCanvas.mapCols, MainCanvas.mapRows), direction, cell);
    }

    /** Calls one of the game's own private static methods by name. */
    static Object call(String method, Object... args) {
        for (java.lang.reflect.Method m : MainCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + method);
    }

    static boolean still(int slot) {
        return slot(slot, 15) < 0 && slot(slot, 2) == slot(slot, 4) && slot(slot, 3) == slot(slot, 5);
    }

    /** Answers the style-choice dialog: one step right, then fire. */
    static boolean chooseStyle(GameHost game) {
        if (phase() != 8 || MainCanvas.phaseTime < 800) {
            return false;
        }
        game.press(MainCanvas.promptShown ? GameHost.RIGHT : GameHost.FIRE);
        return true;
    }

    /** One step of service: true when a key was pressed. */
    static boolean serve(GameHost game) {
        if (chooseStyle(game)) {
            return true;
        }
        if (phase() != 5) {
            return false;
        }
        boolean playerFree = still(1) && slot(1, 25) == 0;
        for (int s = 2; s <= 31; s++) {
            int type = slot(s, 0);
            int rec = slot(s, 9);
            if (type < 5 || rec <= 0 || !still(s)) {
                continue;
            }
            int order = slot(s, 25);
            int where = record(rec, 0) % 10;
            boolean waitsAtSeat = where == 1 && order >= 2 && order < 10;
            boolean waitsAtStation = where >= 2 && where <= 6 && playerFree;
            boolean waitsToPay = where == 7 && order == 10 && playerFree;
            if (waitsAtSeat || waitsAtStation || waitsToPay) {
                moveTo(game, record(rec, 3), record(rec, 2));
                game.press(GameHost.FIRE);
                return true;
            }
        }
        return false;
    }

    /** Waits for the condition, closing the one-time tips (phase 7) that pause play meanwhile. */
    static void until(GameHost game, String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; phase " + phase() + " slots "
                        + java.util.Arrays.toString(java.util.Arrays.copyOf(MainCanvas.slots, 140)) + " time "
                        + MainCanvas.levelElapsed + "/" + MainCanvas.endTime + " status " + MainCanvas.levelStatus);
            }
            if (phase() == 7 && MainCanvas.phaseTime >= 500) {
                game.press(GameHost.FIRE);
            }
            GameHost.pause(50);
        }
    }

    /** Serves customers until the level's time is up and its result screen shows. */
    static void untilResults(GameHost game) {
        long end = System.currentTimeMillis() + 180000;
        while (phase() != 15 && phase() != 16) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the level did not end; phase " + phase());
            }
            if (phase() == 7 && MainCanvas.phaseTime >= 500) {
                game.press(GameHost.FIRE);
            } else if (!serve(game)) {
                GameHost.pause(100);
            }
        }
    }
}
