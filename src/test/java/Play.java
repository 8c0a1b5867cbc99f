/**
 * Plays the map as a user does: moves the cursor with the arrow keys and presses fire on seated
 * customers, on the station a customer waits at, and on the register when someone queues to pay.
 */
final class Play {

    private Play() {
    }

    static int phase() {
        return MainCanvas.slotCount > 0 ? MainCanvas.cellFlags[MainCanvas.slotCount - 1] : -1;
    }

    private static int slot(int slot, int field) {
        return MainCanvas.slots[(slot - 1) * 35 + field];
    }

    private static int record(int record, int field) {
        return MainCanvas.bulletDamage[(record - 1) * 4 + field];
    }

    /** Moves the cursor onto the map cell (column, row) with the arrow keys. */
    static void moveTo(GameHost game, int column, int row) {
        for (int i = 0; i < 30 && (MainCanvas.cursorRow != column || MainCanvas.cursorCol != row); i++) {
            game.press(MainCanvas.cursorRow < column ? GameHost.RIGHT : MainCanvas.cursorRow > column
                    ? GameHost.LEFT : MainCanvas.cursorCol < row ? GameHost.DOWN : GameHost.UP);
        }
    }

    private static boolean still(int slot) {
        return slot(slot, 15) < 0 && slot(slot, 2) == slot(slot, 4) && slot(slot, 3) == slot(slot, 5);
    }

    /** One step of service: true when a key was pressed. */
    static boolean serve(GameHost game) {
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
                        + MainCanvas.distanceTravelled + "/" + MainCanvas.endTime + " credits " + MainCanvas.credits);
            }
            if (phase() == 7 && MainCanvas.elapsedTicks >= 500) {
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
            if (phase() == 7 && MainCanvas.elapsedTicks >= 500) {
                game.press(GameHost.FIRE);
            } else if (!serve(game)) {
                GameHost.pause(100);
            }
        }
    }
}
