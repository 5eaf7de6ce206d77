/*
 * Walks from the root menu through the tutorial into level 1, then checks each way play is
 * interrupted and resumed: OK opens the menu, whose current item 101 returns to play with fire,
 * and BACK on that menu also returns. BACK during play opens the goal dialog (state 12). Both
 * pauseApp with startApp and hideNotify with showNotify bring up the pause dialog (state 3).
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The menu, the goal dialog and the pause dialog during play. */
public class PauseTest extends MenuRunner {
    @Test
    public void okMenuBackGoalAndRuntimePauseDuringPlay() {
        toRootMenu();
        pick(102);
        press(FIRE);  // 800: the tutorial first
        waitFor(() -> GameScreen.state == 7, 5000);
        assertEquals(52, GameScreen.level);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        press(BACK);  // finishes the tutorial: level 1 follows
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 1, 5000);
        assertEquals(1, GameScreen.tutorialDone);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);

        press(OK);
        waitFor(() -> GameScreen.state == 1, 3000);
        assertEquals(101, GameScreen.activeMenu.getCurrentId());
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        press(OK, BACK);  // back on the top menu also returns to play
        waitFor(() -> GameScreen.state == 2, 3000);

        press(BACK);
        waitFor(() -> GameScreen.state == 12, 3000);
        assertEquals(GameScreen.textTable[68], GameScreen.messageTitle);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);

        // After pauseApp and startApp, the pause dialog is titled by text 103, and fire resumes
        // play.
        midlet.pauseApp();
        midlet.startApp();
        waitFor(() -> GameScreen.state == 3, 3000);
        assertEquals(GameScreen.textTable[103], GameScreen.messageTitle);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        midlet.canvas.hideNotify();
        midlet.canvas.showNotify();
        waitFor(() -> GameScreen.state == 3, 3000);
        // OK closes the pause dialog as well as fire does.
        press(OK);
        waitFor(() -> GameScreen.state == 2, 3000);
        // None of the interruptions changed the level.
        assertEquals(1, GameScreen.level);
    }
}
