import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineScoreTest {
    private static ScoreServer server;
    private static FoosGameScreen screen;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        server = new ScoreServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        MidletDriver.start();
        MidletDriver.toMenu();
        screen = MidletDriver.screen;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Another player's submission, sent the way the game sends its own. */
    private static void submitElsewhere(String name, int score) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.scores.example/backend/scoresubmission.asp?game=FoosBall&name="
                + name + "&score=" + score + "&series=N60&email=x@example.org&country=Chile").openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static String[][] openGlobalScorecard() throws Exception {
        MidletDriver.midlet.resetState();
        MidletDriver.selectMenu(4);
        MidletDriver.press(MidletDriver.STAR);
        assertEquals(GameCanvasBase.STATE_TOP_SCORES, screen.state);
        MidletDriver.paint();
        return (String[][]) MidletDriver.field(screen, "scores");
    }

    @Test
    public void everyScoreOfASessionGoesThroughTheFormAndOnlineOnesComeBackBestFirst() throws Exception {
        submitElsewhere("Bo", 5000);
        submitElsewhere("Cy", 10);
        MidletDriver.submitAfterAMatch(2, "Ann Lee", true);
        MidletDriver.shown(FoosGameScreen.class);
        int annScore = FoosGameScreen.finalScore;
        // the same form comes back with its fields and OK for a second online score and a local one
        MidletDriver.submitAfterAMatch(1, "Hal", true);
        MidletDriver.shown(FoosGameScreen.class);
        int halScore = FoosGameScreen.finalScore;
        MidletDriver.submitAfterAMatch(1, "Ivy", false);
        MidletDriver.shown(FoosGameScreen.class);
        assertTrue(Arrays.asList(FoosBall_N60.playerNames).containsAll(Arrays.asList("Ann Lee", "Hal", "Ivy")));

        String[][] rows = openGlobalScorecard();
        assertArrayEquals(new String[] {"Bo", "5000"}, rows[0]);
        // single matches add their goals up, so each score is the total so far
        assertArrayEquals(new String[] {"Hal", String.valueOf(halScore)}, rows[1]);
        assertArrayEquals(new String[] {"Ann_Lee", String.valueOf(annScore)}, rows[2]);
        assertArrayEquals(new String[] {"Cy", "10"}, rows[3]);
        for (String[] row : rows) {
            assertFalse("Ivy".equals(row[0]));
        }
        MidletDriver.press(MidletDriver.DOWN);
        assertEquals(1, screen.scoreOffset);
        MidletDriver.press(MidletDriver.UP, MidletDriver.FIRE);
        assertEquals(GameCanvasBase.STATE_MENU, screen.state);
    }

    @Test
    public void shortListScrollsDownWithoutDrawingANullRow() throws Exception {
        submitElsewhere("Di", 1);
        String[][] rows = openGlobalScorecard();
        assertNull(rows[9][0]);
        for (int i = 0; i < 6; i++) {
            MidletDriver.press(MidletDriver.DOWN);
            MidletDriver.paint();
        }
        assertEquals(5, screen.scoreOffset);
        MidletDriver.press(MidletDriver.FIRE);
    }

    @Test
    public void withNoServerTheFormFailsAndTheScoreIsStillSavedLocally() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        try {
            ScoreSubmitForm form = MidletDriver.submitAfterAMatch(4, "Eve", true);
            assertEquals("Eve", FoosBall_N60.playerNames[0]);
            assertEquals(FoosGameScreen.finalScore, FoosBall_N60.scores[0]);
            // the fields stay for another try, and OK is still offered
            MidletDriver.fillAndConfirm(form, "Eve", "eve@example.org");
            assertSame(form, Display.getDisplay(MidletDriver.midlet).getCurrent());
            assertEquals(3, form.size());
            assertEquals("Eve", ((TextField) form.get(0)).getString());
            assertEquals("Connection Failed\n", ((StringItem) form.get(2)).getText());

            MidletDriver.onEventThread(() -> form.commandAction(form.cancelCommand, form));
            assertNull(openGlobalScorecard());
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }
}
