/*
 * Checks the local score form: a name sent with OK is stored in the top five and read back from
 * the record store, and an empty name field raises an Alert without changing the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreFormTest {

    @BeforeClass
    public static void startAtMenu() throws Exception {
        MidletDriver.start();
        MidletDriver.toMenu();
    }

    @Test
    public void scoreFormSavesToTheTopFiveWhichSurvivesARestart() throws Exception {
        FoosGameScreen screen = MidletDriver.screen;
        MidletDriver.submitAfterAMatch(3, "Ann", false);
        assertEquals("Ann", FoosBall_N60.playerNames[0]);
        assertEquals(300, FoosBall_N60.scores[0]);
        MidletDriver.shown(FoosGameScreen.class);
        assertEquals(GameCanvasBase.STATE_MENU, screen.state);

        // a restart reads the table back from the record store
        Arrays.fill(FoosBall_N60.scores, 0);
        Arrays.fill(FoosBall_N60.playerNames, "");
        ScoreSubmitForm.loadScores();
        FoosBall_N60.loadSettings(ScoreSubmitForm.scoreData);
        assertEquals("Ann", FoosBall_N60.playerNames[0]);
        assertEquals(300, FoosBall_N60.scores[0]);
        MidletDriver.selectMenu(3);
        assertEquals(GameCanvasBase.STATE_TOP5, screen.state);
        MidletDriver.paint();
    }

    @Test
    public void emptyFieldShowsTheAlertAndSavesNothing() throws Exception {
        ScoreSubmitForm form = (ScoreSubmitForm) MidletDriver.field(MidletDriver.screen, "submitScreen");
        // Primes the shared form directly for a 900 score without playing a match.
        form.setSubmission(false, 900);
        int[] before = FoosBall_N60.scores.clone();

        MidletDriver.fillAndConfirm(form, "", "bo@example.org");
        // Waits for the Alert to become current before comparing the scores.
        MidletDriver.shown(Alert.class);
        assertTrue(Arrays.equals(before, FoosBall_N60.scores));
    }
}
