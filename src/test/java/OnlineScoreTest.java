/*
 * Plays online score submission and the global score card against a local ScoreServer set as the
 * HTTP proxy, so requests addressed to the score host are answered by it. submitElsewhere adds
 * other players' entries, MidletDriver.submitAfterAMatch plays a match and sends the form, and
 * openGlobalScorecard reads back the rows the screen fetched. One test points the proxy at a
 * socket that never answers, to reach the wait and failure paths, and restores it afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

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
        // Port 0 lets the server take any free port, and the proxy properties then point HTTP
        // requests, both the game's and submitElsewhere's, at that port.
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
        // The name goes into the query unencoded, so callers pass names without spaces.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://www.scores.example/backend/scoresubmission.asp?game=FoosBall&name="
                + name + "&score=" + score + "&series=N60&email=x@example.org&country=Chile").openConnection();
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private static String[][] openGlobalScorecard() throws Exception {
        // Resets the MIDlet, opens menu entry 4 and presses STAR for the online list. The screen's
        // status starts with Please wait until the fetch ends, and scores then holds the fetched
        // rows, or null when the request failed, as fetchGlobalScores returns them.
        MidletDriver.midlet.resetState();
        MidletDriver.selectMenu(4);
        MidletDriver.press(MidletDriver.STAR);
        assertEquals(GameCanvasBase.STATE_TOP_SCORES, screen.state);
        MidletDriver.waitFor("the score card", () -> !((String) MidletDriver.field(screen, "statusMessage")).startsWith("Please wait"));
        return (String[][]) MidletDriver.field(screen, "scores");
    }

    /** Waits until the online submission, seen under way, has ended on its thread. */
    private static void awaitSubmission() throws Exception {
        // Matches any live thread that has a submitOnline frame. It returns at once if called
        // before the submission starts, so callers first wait for a sign that the submission has
        // begun.
        MidletDriver.waitFor("the submission", () -> Thread.getAllStackTraces().values().stream()
                .flatMap(Arrays::stream).noneMatch(frame -> frame.getMethodName().equals("submitOnline")));
    }

    @Test
    public void everyScoreOfASessionGoesThroughTheFormAndOnlineOnesComeBackBestFirst() throws Exception {
        submitElsewhere("Bo", 5000);
        submitElsewhere("Cy", 10);
        // Two goals sent online for Ann Lee; her score is read from finalScore after the
        // submission ends instead of being assumed.
        MidletDriver.submitAfterAMatch(2, "Ann Lee", true);
        MidletDriver.shown(FoosGameScreen.class);
        awaitSubmission();
        int annScore = FoosGameScreen.finalScore;
        // the same form comes back with its fields and OK for a second online score and a local one
        MidletDriver.submitAfterAMatch(1, "Hal", true);
        MidletDriver.shown(FoosGameScreen.class);
        awaitSubmission();
        int halScore = FoosGameScreen.finalScore;
        // Ivy's score is saved locally with POUND, so it must show among the local names but never
        // on the server's list.
        MidletDriver.submitAfterAMatch(1, "Ivy", false);
        MidletDriver.shown(FoosGameScreen.class);
        assertTrue(Arrays.asList(FoosBall_N60.playerNames).containsAll(Arrays.asList("Ann Lee", "Hal", "Ivy")));

        String[][] rows = openGlobalScorecard();
        // The rows come back best first: 5000, then Ann Lee's two goals, then Hal's single goal at
        // 100, then 10.
        assertArrayEquals(new String[] {"Bo", "5000"}, rows[0]);
        // each single match counts its own goals only
        assertEquals(100, halScore);
        // The space in Ann Lee comes back from the server as an underscore.
        assertArrayEquals(new String[] {"Ann_Lee", String.valueOf(annScore)}, rows[1]);
        assertArrayEquals(new String[] {"Hal", String.valueOf(halScore)}, rows[2]);
        assertArrayEquals(new String[] {"Cy", "10"}, rows[3]);
        for (String[] row : rows) {
            assertFalse("Ivy".equals(row[0]));
        }
        // DOWN scrolls the list by one row, and UP scrolls it back before FIRE returns to the
        // menu.
        MidletDriver.press(MidletDriver.DOWN);
        assertEquals(1, screen.scoreOffset);
        MidletDriver.press(MidletDriver.UP, MidletDriver.FIRE);
        assertEquals(GameCanvasBase.STATE_MENU, screen.state);
    }

    @Test
    public void shortListScrollsDownWithoutDrawingANullRow() throws Exception {
        submitElsewhere("Di", 1);
        String[][] rows = openGlobalScorecard();
        // Row 9 holds null because the server lists fewer than ten entries, and fetchGlobalScores
        // leaves unused rows empty.
        assertNull(rows[9][0]);
        // Six presses, each followed by a paint, reach past the last filled row; the offset stops
        // at 5, and every paint has to skip the null rows below it.
        for (int i = 0; i < 6; i++) {
            MidletDriver.press(MidletDriver.DOWN);
            MidletDriver.paint();
        }
        assertEquals(5, screen.scoreOffset);
        MidletDriver.press(MidletDriver.FIRE);
    }

    @Test
    public void whileTheRequestIsOutTheFormWaitsThenAFailedSubmissionIsSavedLocallyOnce() throws Exception {
        // a server that holds each request until the test has seen the wait message, then drops it
        ServerSocket silent = new ServerSocket(0);
        CountDownLatch waitShown = new CountDownLatch(1);
        new Thread(() -> {
            try {
                while (true) {
                    Socket request = silent.accept();
                    // Only the first request is held. After the latch opens, every later
                    // connection is closed at once, including the score card fetch at the end.
                    waitShown.await();
                    request.close();
                }
            } catch (Exception closed) {
            }
        }).start();
        // Switching the proxy port sends the game's next requests to the silent socket.
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        try {
            ScoreSubmitForm form = MidletDriver.submitAfterAMatch(4, "Eve", true);
            // While the request is out, the form gains a fourth item holding the wait message, and
            // it drops back to three items when the connection fails.
            MidletDriver.waitFor("the wait message", () -> form.size() == 4);
            assertEquals("Please wait while retrieving online scores...", ((StringItem) form.get(3)).getText());
            waitShown.countDown();
            MidletDriver.waitFor("the failure", () -> form.size() == 3);
            awaitSubmission();
            // The failed online submission is kept in the local table instead, with the match's
            // final score.
            assertEquals("Eve", FoosBall_N60.playerNames[0]);
            assertEquals(FoosGameScreen.finalScore, FoosBall_N60.scores[0]);
            // the fields stay for another try, and OK is still offered; a retry saves no second entry
            MidletDriver.fillAndConfirm(form, "Eve", "eve@example.org");
            MidletDriver.waitFor("the failure again", () -> form.size() == 3);
            awaitSubmission();
            // After the retry also fails, Eve still appears only once among the local names.
            assertEquals(1, Collections.frequency(Arrays.asList(FoosBall_N60.playerNames), "Eve"));
            assertSame(form, Display.getDisplay(MidletDriver.midlet).getCurrent());
            assertEquals(3, form.size());
            assertEquals("Eve", ((TextField) form.get(0)).getString());
            assertEquals("Connection Failed\n", ((StringItem) form.get(2)).getText());

            MidletDriver.onEventThread(() -> form.commandAction(form.cancelCommand, form));
            // The proxy still points at the silent socket, so the fetch fails and the score card
            // holds null.
            assertNull(openGlobalScorecard());
        } finally {
            // Closing the socket ends the accept loop's thread through its exception, and the
            // proxy goes back to the ScoreServer for the other tests.
            silent.close();
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }
}
