import static org.junit.Assert.*;

import org.junit.Test;

/** Completing level 50 leads to the ending (level 51): its sparks, then the end of play. */
public class EndingTest extends PlayRunner {
    @Test
    public void levelFiftyDoneShowsTheEndingWithSparksThenPlayEnds() {
        waitFor(() -> GameScreen.resourcesLoaded && GameScreen.state == 1, 10000);
        press(FIRE, LEFT, LEFT, LEFT, RIGHT, LEFT);                    // unlock all levels
        press(DOWN, FIRE, UP, UP);                                      // Select level, wraps to 550
        assertEquals(550, GameScreen.activeMenu.getCurrentId());
        press(FIRE);
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 50 && !GameScreen.sliding, 5000);
        // Scoring 113 points by clearing takes too long: the score is set 15 short of the goal.
        GameScreen.score = GameScreen.scoreNeeded - 15;
        // Three kind-6 items at 5 points each make up exactly the 15 points the score was set
        // short by.
        place(6, 0, 7, 1, 7, 2, 7);
        press(FIRE);
        waitFor(() -> labels().contains(text(66)), 5000);
        waitFor(() -> GameScreen.state == 14 && GameScreen.level == 51, 3000);
        assertTrue(GameScreen.endingReached);
        waitFor(() -> GameScreen.state == 7 && !GameScreen.sliding, 3000);
        assertEquals(text(84), GameScreen.messageTitle);
        assertTrue(GameScreen.messageText.startsWith(text(85)));
        waitFor(() -> GameScreen.debris.size() >= 10, 2000);         // sparks, 4 a second

        press(FIRE);
        waitFor(() -> GameScreen.state == 16, 3000);
        assertFalse(GameScreen.gameInProgress);
        // Play ends in state 16 first; the name entry (state 9) only follows after it.
        waitFor(() -> GameScreen.state == 9, 3000);                    // 113 points rank first
        assertEquals(0, GameScreen.newScoreSlot);
    }
}
