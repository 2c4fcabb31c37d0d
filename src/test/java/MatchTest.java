/*
 * Plays matches through MidletDriver on one emulator shared by every test: keys go to the screen,
 * and waitFor paints frames until the GameLoop fields show the expected outcome. The tests set
 * ball positions, scores and the clock directly through the loop's public fields, and read the
 * screen's private timers by reflection, instead of playing those moments out. Each test starts
 * its match with startMatch, which expects the main menu, so the teardown stops the game and
 * resets the MIDlet after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    private static FoosGameScreen screen;
    private static GameLoop loop;

    /**
     * Runs once for the whole class, so all tests share one MIDlet, one screen and one loop, and
     * every test reads the cached references.
     */
    @BeforeClass
    public static void startAtMenu() throws Exception {
        MidletDriver.start();
        MidletDriver.toMenu();
        screen = MidletDriver.screen;
        loop = screen.gameLoop;
    }

    /**
     * JUnit runs this after failed tests too, so the next test's startMatch always begins with the
     * previous match stopped.
     */
    @After
    public void backToMenu() throws Exception {
        loop.stopGame();
        MidletDriver.midlet.resetState();
    }

    /**
     * MidletDriver.find walks up the superclasses, so this works wherever goalTimer is declared.
     */
    private static int goalTimer() throws Exception {
        return MidletDriver.intField(screen, "goalTimer");
    }

    @Test
    public void rodsMoveWithLeftAndRightAndKickTheBall() throws Exception {
        MidletDriver.startMatch(0, 0);
        // keyPressed is called directly rather than through press, so the key stays held while
        // waitFor paints frames, and it is released only once the rods are seen to move.
        screen.keyPressed(MidletDriver.LEFT);
        MidletDriver.waitFor("rods moved left", () -> loop.playerRodOffset < 0);
        screen.keyReleased(MidletDriver.LEFT);
        screen.keyPressed(MidletDriver.RIGHT);
        MidletDriver.waitFor("rods moved right", () -> loop.playerRodOffset > 0);
        screen.keyReleased(MidletDriver.RIGHT);

        // the ball rolls slowly onto the player's goalkeeper, one step in front of him
        loop.ballVelocityX = 0;
        loop.ballVelocityY = 2;
        // 88 is half the 176 px width of the driver's paint surface, the x that shootIntoTopGoal
        // also aims at; adding the rod offset keeps the ball in line with the keeper wherever the
        // rods stopped.
        loop.ballX = 88 + loop.playerRodOffset;
        loop.ballY = 189;
        // A velocity of -6 sends the ball back up the table at the speed shootIntoTopGoal uses,
        // and rightGoals staying 0 shows the ball was kicked away instead of going into the
        // player's goal.
        MidletDriver.waitFor("the goalkeeper's kick", () -> loop.ballVelocityY == -6);
        assertEquals(0, loop.rightGoals);
    }

    @Test
    public void goalShowsBannerAndScorePanelThenPlayRestartsFromCentre() throws Exception {
        MidletDriver.startMatch(0, 0);
        // The ball starts at y 10 moving up 6 per step, so it crosses the top goal line and the
        // goal counts for leftGoals.
        MidletDriver.shootIntoTopGoal();
        MidletDriver.waitFor("the goal", () -> loop.leftGoals == 1);
        MidletDriver.paint();
        // goalTimer counts down from the goal: above 50 the banner shows, from 35 down to 1 the
        // score panel shows, and at 0 play restarts with the ball within 12 px of y 104, half the
        // 208 px height.
        assertTrue(goalTimer() > 50);
        MidletDriver.waitFor("the score panel", () -> goalTimer() > 0 && goalTimer() <= 35);
        MidletDriver.waitFor("the kick-off", () -> goalTimer() == 0 && Math.abs(loop.ballY - 104) <= 12);
        assertEquals(0, loop.rightGoals);
        assertEquals(GameCanvasBase.STATE_PLAYING, screen.state);
    }

    @Test
    public void fullTimeWithALeadEndsTheMatchWithTheTotals() throws Exception {
        MidletDriver.startMatch(0, 0);
        // Leaves 10 ms on the 90 s clock and sets the score to 2-0 while the time over banner is
        // up.
        MidletDriver.playToFullTime(2, 0);
        MidletDriver.waitFor("the results", () -> screen.state == GameCanvasBase.STATE_RESULTS);
        assertEquals(2, loop.score);
        // goalTimer also paces the totals on the results screen, so FIRE is pressed only after it
        // reaches 0.
        MidletDriver.waitFor("the totals", () -> goalTimer() == 0);

        MidletDriver.press(MidletDriver.FIRE);
        // Two goals at 100 points each give 200.
        assertEquals(200, FoosGameScreen.finalScore);
        assertEquals(GameCanvasBase.STATE_SCORE_SUBMIT, screen.state);
        MidletDriver.paint();
    }

    @Test
    public void drawAtFullTimeGoesToAGoldenGoal() throws Exception {
        MidletDriver.startMatch(0, 0);
        MidletDriver.playToFullTime(1, 1);
        // A 1-1 draw at full time raises goldenTimer for the golden goal banner, and play goes on
        // once the loop reports resumed.
        MidletDriver.waitFor("the golden goal banner", () -> MidletDriver.intField(screen, "goldenTimer") > 0);
        MidletDriver.waitFor("play on", () -> loop.resumed);
        assertEquals(GameCanvasBase.STATE_PLAYING, screen.state);

        MidletDriver.shootIntoTopGoal();
        MidletDriver.waitFor("the results", () -> screen.state == GameCanvasBase.STATE_RESULTS);
        // The next goal ends the match at once and goes straight to the results at 2-1.
        assertEquals(2, loop.leftGoals);
        assertEquals(1, loop.rightGoals);
    }

    @Test
    public void wonTournamentRoundLeadsToTheNextOpponent() throws Exception {
        // Mode 1 is Tournament, and team 4 is the fifth team on the grid's first row.
        MidletDriver.startMatch(1, 4);
        int firstOpponent = MidletDriver.intField(screen, "awayTeam");
        MidletDriver.playToFullTime(1, 0);
        MidletDriver.waitFor("the results", () -> screen.state == GameCanvasBase.STATE_RESULTS);

        // Winning the round and pressing FIRE leads to the versus screen against a different
        // opponent, with the streak at 1 and the goal carried in the loop's score.
        MidletDriver.press(MidletDriver.FIRE);
        assertEquals(GameCanvasBase.STATE_VERSUS, screen.state);
        assertEquals(1, FoosGameScreen.winStreak);
        assertEquals(1, loop.score);
        assertTrue(firstOpponent != MidletDriver.intField(screen, "awayTeam"));
        MidletDriver.paint();

        // The two FIREs pass the versus screen and the first layout.
        MidletDriver.press(MidletDriver.FIRE, MidletDriver.FIRE);
        assertEquals(GameCanvasBase.STATE_PLAYING, screen.state);

        // a lost round ends the run; a single match after it counts only its own goals
        MidletDriver.playToFullTime(0, 1);
        MidletDriver.waitFor("the results", () -> screen.state == GameCanvasBase.STATE_RESULTS);
        MidletDriver.press(MidletDriver.FIRE);
        assertEquals(GameCanvasBase.STATE_SCORE_SUBMIT, screen.state);
        MidletDriver.midlet.resetState();
        MidletDriver.startMatch(0, 0);
        MidletDriver.playToFullTime(2, 0);
        MidletDriver.waitFor("the results", () -> screen.state == GameCanvasBase.STATE_RESULTS);
        MidletDriver.press(MidletDriver.FIRE);
        // 2 × 100 = 200; if the tournament's goal had carried over, this would read 300.
        assertEquals(200, FoosGameScreen.finalScore);
    }

    @Test
    public void poundPausesAndResumesAndStarOpensThePauseMenu() throws Exception {
        MidletDriver.startMatch(0, 0);
        // While paused, the 80 ms RefreshTask keeps repainting during the 300 ms sleep, so a
        // running clock would have moved elapsed.
        MidletDriver.press(MidletDriver.POUND);
        assertTrue(FoosGameScreen.paused);
        long elapsed = loop.elapsed;
        Thread.sleep(300);
        assertEquals(elapsed, loop.elapsed);
        MidletDriver.press(MidletDriver.POUND);
        MidletDriver.waitFor("the clock running", () -> loop.elapsed > elapsed);

        MidletDriver.press(MidletDriver.STAR);
        // State 12 is the pause menu that STAR opens.
        assertEquals(12, screen.state);
        MidletDriver.paint();
        MidletDriver.press(MidletDriver.DOWN, MidletDriver.FIRE); // Continue
        assertEquals(GameCanvasBase.STATE_PLAYING, screen.state);
        assertFalse(FoosGameScreen.paused);
        MidletDriver.paint();
    }
}
