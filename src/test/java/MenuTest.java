/*
 * Walks the main menu on one shared emulator: each information entry must open its screen and
 * return to the menu on its back key, and the sound entry must flip both the setting and its
 * label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    @BeforeClass
    public static void startAtMenu() throws Exception {
        MidletDriver.start();
        MidletDriver.toMenu();
    }

    private static void opensAndReturns(int entry, int shown, int backKey) throws Exception {
        MidletDriver.selectMenu(entry);
        assertEquals(shown, MidletDriver.screen.state);
        MidletDriver.paint();
        MidletDriver.press(backKey);
        assertEquals(GameCanvasBase.STATE_MENU, MidletDriver.screen.state);
        MidletDriver.paint();
    }

    @Test
    public void menuEntriesShowTheirScreensAndReturn() throws Exception {
        opensAndReturns(1, GameCanvasBase.STATE_INSTRUCTIONS, MidletDriver.FIRE);
        opensAndReturns(3, GameCanvasBase.STATE_TOP5, MidletDriver.FIRE);
        // The global scores screen goes back on POUND, while the other screens here use FIRE.
        opensAndReturns(4, GameCanvasBase.STATE_GLOBALSCORES, MidletDriver.POUND);
        opensAndReturns(5, GameCanvasBase.STATE_ABOUT, MidletDriver.FIRE);

        // Start Game is checked last because it leads on to mode selection instead of back to the
        // menu.
        MidletDriver.selectMenu(0);
        assertEquals(GameCanvasBase.STATE_MODE_SELECT, MidletDriver.screen.state);
        MidletDriver.paint();
    }

    @Test
    public void soundEntryFlipsItsLabel() throws Exception {
        MidletDriver.midlet.resetState();
        String[] menu = (String[]) MidletDriver.field(MidletDriver.screen, "mainMenu");
        MidletDriver.selectMenu(2);
        assertFalse(FoosGameScreen.soundOn);
        // The label names what the next press does: with sound off, the entry offers sound ON.
        assertEquals("sound ON", menu[2]);
        MidletDriver.press(MidletDriver.FIRE);
        assertTrue(FoosGameScreen.soundOn);
        assertEquals("sound OFF", menu[2]);
    }
}
