import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Job 4: the specials menu on the left soft key in play. */
public class SpecialsTest {

    private GameHost game;

    @After
    public void stop() {
        game.stop();
    }

    /** Level 2 started with one charm owned (the special that speeds one customer up). */
    private void startLevelTwoWithACharm() {
        game = Play.openLevel(2);
        // Set directly instead of bought; the level start turns it into the one charm charge
        // checked below.
        MainCanvas.options[14] = 1;
        game.press(GameHost.FIRE);
        Play.until(game, "the level", () -> Play.phase() == 5 && MainCanvas.levelStatus == 2);
    }

    /** The first seat with a customer sitting on it who is not sped up yet, or 0. */
    private static int occupiedSeat() {
        for (int record = 1; record <= MainCanvas.unitRecordCount; record++) {
            int customer = Play.record(record, 1);
            /**
             * Seats are the records whose field 0 ends in 1; bit 0 of slot 21 marks a sped-up
             * customer, so those are passed over.
             */
            if (Play.record(record, 0) % 10 == 1 && customer > 0 && Play.still(customer)
                    && (Play.slot(customer, 21) & 1) == 0) {
                return record;
            }
        }
        // 0 can mean none because records count from 1.
        return 0;
    }

    @Test
    public void theCharmSpeedsUpTheCustomerUnderTheCursorAndIsUsedUp() {
        startLevelTwoWithACharm();
        assertEquals(1, MainCanvas.charmCharges);
        Play.until(game, "a seated customer", () -> occupiedSeat() > 0);
        int seat = occupiedSeat();
        int customer = Play.record(seat, 1);
        Play.moveTo(game, Play.record(seat, 3), Play.record(seat, 2));
        game.press(GameHost.SOFT_LEFT);
        GameHost.waitFor("the specials menu", () -> Play.phase() == 6);
        game.press(GameHost.FIRE);
        GameHost.waitFor("the menu to close", () -> Play.phase() == 5);
        assertEquals(0, MainCanvas.charmCharges);
        assertTrue("sped up", (Play.slot(customer, 21) & 1) != 0);
    }

    @Test
    public void theMenuIsRefusedWithNoCustomerUnderTheCursor() {
        startLevelTwoWithACharm();
        // A refusal changes nothing visible: after 300 ms the phase is still play and the charge
        // is unspent.
        game.press(GameHost.SOFT_LEFT);                  // the cursor starts on an empty cell
        GameHost.pause(300);
        assertEquals(5, Play.phase());
        assertEquals(1, MainCanvas.charmCharges);
    }
}
