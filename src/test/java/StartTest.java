/*
 * Starts the game through MidletDriver, checks it opens in the loading state, waits for the intro
 * state, then presses fire and expects the menu with no music before painting once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadingBarFillsThenIntroThenFireGivesTheMenu() throws Exception {
        MidletDriver.start();
        FoosGameScreen screen = MidletDriver.screen;
        assertEquals(GameCanvasBase.STATE_LOADING, screen.state);
        MidletDriver.waitFor("the intro", () -> screen.state == GameCanvasBase.STATE_INTRO);
        assertEquals(0, screen.introTimer);

        // Fire is pressed while the intro timer still reads zero, so the menu is expected without
        // the intro having run.
        MidletDriver.press(MidletDriver.FIRE);
        assertEquals(GameCanvasBase.STATE_MENU, screen.state);
        assertNull(screen.music);
        MidletDriver.paint();
    }
}
