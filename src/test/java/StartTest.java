import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsToTheMainMenuAndDownMovesTheSelection() {
        GameHost game = GameHost.fresh();
        // No saved game: Continue is hidden and Play is selected.
        assertEquals(1, MainCanvas.visibleItems[MainCanvas.selection]);
        game.press(GameHost.DOWN);
        GameHost.waitFor("the selection to move", () -> MainCanvas.selection == 1);
        // Down reaches index 1 of the visible items, so the hidden Continue takes no place.
        assertEquals(24, MainCanvas.visibleItems[MainCanvas.selection]);
    }
}
