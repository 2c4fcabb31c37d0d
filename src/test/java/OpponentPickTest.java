/*
 * Starts tournaments with France as the player's team and checks the drawn opponents: the first
 * away team and the remaining opponents must be five distinct teams from opponentIndices, none of
 * them France.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class OpponentPickTest {
    private static final int FRANCE = 7;

    @Test
    public void firstTournamentPickWithFranceTakesFiveDistinctOtherTeams() throws Exception {
        MidletDriver.start();
        MidletDriver.toMenu();
        Set<Integer> eligible = new HashSet<Integer>();
        for (int team : FoosGameScreen.opponentIndices) {
            eligible.add(team);
        }
        // with France the old chance divided by zero one time in four
        for (int attempt = 0; attempt < 60; attempt++) {
            MidletDriver.midlet.resetState();
            MidletDriver.selectMenu(0);
            MidletDriver.press(MidletDriver.DOWN, MidletDriver.FIRE); // Tournament
            // On the five-column team grid, one DOWN and two RIGHTs reach index 5 + 2 = 7, France,
            // before FIRE.
            MidletDriver.press(MidletDriver.DOWN, MidletDriver.RIGHT, MidletDriver.RIGHT, MidletDriver.FIRE);
            assertEquals(GameCanvasBase.STATE_VERSUS, MidletDriver.screen.state);

            Set<Integer> picked = new HashSet<Integer>();
            picked.add((Integer) MidletDriver.field(MidletDriver.screen, "awayTeam"));
            for (int team : (int[]) MidletDriver.field(MidletDriver.screen, "remainingOpponents")) {
                picked.add(team);
            }
            // A repeated team, or the away team also appearing in remainingOpponents, would leave
            // fewer than five teams in the set.
            assertEquals(5, picked.size());
            assertTrue(eligible.containsAll(picked));
            assertTrue(!picked.contains(FRANCE));
        }
    }
}
