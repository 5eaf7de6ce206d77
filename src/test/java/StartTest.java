/*
 * Drives a fresh start purely through timed waits on shared GameScreen fields, so slow splash or
 * loading fails the test instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Splash, loading, the sound question, then the main menu. */
public class StartTest extends MidletRunner {
    @Test
    public void startPassesSplashAndLoadingToSoundQuestionThenMainMenu() {
        waitFor(() -> GameScreen.splashIndex == 1, 5000);
        waitFor(() -> GameScreen.resourcesLoaded && GameScreen.state == 1, 10000);
        assertSame(GameScreen.soundMenu, GameScreen.activeMenu);
        assertEquals(201, GameScreen.activeMenu.getCurrentId());
        // Fire with item 201 current answers the sound question.
        press(FIRE);
        waitFor(() -> GameScreen.activeMenu == GameScreen.rootMenu, 3000);
        assertEquals(102, GameScreen.activeMenu.getCurrentId());
    }
}
