/*
 * Starts a game in mode 801, leaves the tutorial level 52 and checks that endless play steps up a
 * level in place once the score reaches the current need. The shared stepUp helper checks each
 * step. The test then reaches mode 804 through the in-game menu twice. Answering no keeps goal 0
 * and play goes on to level 60. Answering yes restarts at level 72 with goal 3.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Endless modes 0 (levels 58-71) and 3 (72-85) step up a level in play as the score grows. */
public class EndlessTest extends PlayRunner {
    /**
     * Each step keeps the score and raises the need, so the next step needs more than one 20-point
     * placement.
     */
    private static void stepUp(int from) {
        waitFor(() -> GameScreen.state == 2 && GameScreen.level == from && !GameScreen.sliding, 5000);
        assertEquals(20, GameScreen.scoreNeeded);
        placeInPlay(6, 0, 7, 1, 7, 2, 7, 3, 7);                          // 4 items: 20 points
        waitFor(() -> GameScreen.level == from + 1, 3000);
        assertEquals(2, GameScreen.state);                                // in place, no transition
        assertEquals(20, GameScreen.score);
        assertEquals(45, GameScreen.scoreNeeded);
        assertTrue(labels().contains(text(83)));
        assertEquals(text(76), GameScreen.indicatorTexts[1]);
    }

    @Test
    public void modesZeroAndThreeStartAt58And72AndStepUpWithTheScore() {
        newGame(false, 1);                                                // 801: by blocks
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 52 && !GameScreen.sliding, 5000);
        press(BACK);                                                      // tutorial done
        stepUp(58);
        assertEquals(0, GameScreen.goal);
        assertEquals(4, GameScreen.indicatorValues[3]);                   // blocks cleared

        // OK opens the in-game menu, and the keys page the New game mode page over to 804.
        press(OK, DOWN, FIRE, RIGHT, RIGHT);
        assertEquals(804, GameScreen.activeMenu.getCurrentId());          // by time
        press(FIRE);
        waitFor(() -> GameScreen.activeMenu.owner == GameScreen.newGameConfirmMenu, 2000);
        press(FIRE, BACK, BACK);                                          // 138: no, back to play
        waitFor(() -> GameScreen.state == 2, 2000);
        // After the step to 59 the score is 20 against a need of 45: one placement makes 40, still
        // short, and the second makes 60, so level 60 comes only after both.
        placeInPlay(6, 0, 7, 1, 7, 2, 7, 3, 7);
        placeInPlay(6, 0, 7, 1, 7, 2, 7, 3, 7);
        waitFor(() -> GameScreen.level == 60, 3000);
        assertEquals(0, GameScreen.goal);                                 // still by blocks

        // The cursor was left on 102, so FIRE opens the mode page directly, without moving down
        // first.
        press(OK, FIRE, RIGHT, RIGHT);                                    // the menu kept 102
        assertEquals(804, GameScreen.activeMenu.getCurrentId());
        press(FIRE);
        waitFor(() -> GameScreen.activeMenu.owner == GameScreen.newGameConfirmMenu, 2000);
        // The confirm cursor opens on 138, so UP moves it to 137.
        press(UP, FIRE);                                                  // 137: start anyway
        stepUp(72);
        assertEquals(3, GameScreen.goal);
        placeInPlay(6, 0, 7, 1, 7, 2, 7, 3, 7);                          // 40: a bonus, counted
        waitFor(() -> labels().contains(text(55)) || labels().contains(text(56)), 3000);  // from 0
    }
}
