import static org.junit.Assert.*;

import org.junit.Test;

/** A new game starts the tutorial until it is done, then mode 800 starts level 1. */
public class TutorialTest extends PlayRunner {
    /**
     * Waits for the intro of the given level (state 7) to stop sliding, so the next key press
     * reaches it.
     */
    private static void intro(int level) {
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == level && !GameScreen.sliding, 5000);
    }

    /** In play: OK skips to the next step, whose intro fire closes. */
    private static void skipTo(int step) {
        press(OK);
        intro(step);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
    }

    @Test
    public void okAndFireSkipATutorialStepBackFinishesItThenNewGameStartsLevelOne() {
        newGame(false, 0);                                       // New game, 800 Levels
        intro(52);
        assertEquals(text(88), GameScreen.messageTitle);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        press(OK);                                               // skips the step
        intro(53);
        assertEquals(text(90), GameScreen.messageTitle);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        press(FIRE);
        intro(54);
        // Three steps in, nothing has finished the tutorial or scored.
        assertEquals(0, GameScreen.tutorialDone);
        assertEquals(0, GameScreen.score);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        press(OK);
        intro(55);
        place(3, 0, 7, 1, 7, 2, 7);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        GameScreen.levelStartTime -= 20000;                      // while they clear the step's
        skipTo(56);                                              // time is up: OK skips only one
        skipTo(57);
        assertEquals(0, GameScreen.dynamiteCount);                 // step 56's dynamite stays there
        press(BACK);                                             // finishes the tutorial
        intro(1);
        assertEquals(1, GameScreen.tutorialDone);
        assertEquals(text(35) + " 1", GameScreen.messageTitle);

        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        // OK opens the menu and one DOWN reaches 102, New game.
        press(OK, DOWN);
        assertEquals(102, GameScreen.activeMenu.getCurrentId());
        press(FIRE, FIRE);                                       // New game, 800 Levels
        // State 15 holds level 1 as pending before its intro shows.
        waitFor(() -> GameScreen.state == 15, 3000);
        assertEquals(1, GameScreen.pendingLevel);
        intro(1);

        // Level select starts the tutorial again: step 56 deals its bomb, then its dynamite.
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        // Two DOWNs reach 202, the level select.
        press(OK, DOWN, DOWN);
        assertEquals(202, GameScreen.activeMenu.getCurrentId());
        press(FIRE, DOWN, FIRE);                                 // 500: the tutorial
        intro(52);
        press(FIRE);
        // Skips steps 53 to 56 in turn; then step 56's bomb count and dynamite count must each
        // reach zero, bomb first.
        for (int step = 53; step <= 56; step++) {
            skipTo(step);
        }
        waitFor(() -> GameScreen.bombCount == 0, 8000);
        waitFor(() -> GameScreen.dynamiteCount == 0, 4000);
    }
}
