import static org.junit.Assert.*;

import org.junit.Test;

/** Game over when the stack reaches the top, then name entry into the high scores. */
public class GameOverTest extends PlayRunner {
    @Test
    public void fullWellEndsTheGameAndARankingScoreIsEnteredWithItsName() {
        toLevelOne(false);
        place(6, 0, 7, 1, 7, 2, 7, 3, 7, 4, 7, 5, 7, 0, 6);              // 7 items: 35 points
        press(FIRE);
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 2 && !GameScreen.sliding, 8000);
        assertEquals(35, GameScreen.score);
        // A well stacked to the top with walls (kind 9 never clears): the next piece has no room.
        for (int row = 0; row < 8; row++) {
            // Columns 0-5 of rows 0-7 cover the whole well used by these tests.
            place(9, 0, row, 1, row, 2, row, 3, row, 4, row, 5, row);
        }
        press(FIRE);
        waitFor(() -> GameScreen.state == 8 && !GameScreen.sliding, 8000);
        assertEquals(text(100), GameScreen.messageTitle);
        assertTrue(GameScreen.messageText.startsWith(text(37)));
        press(FIRE);
        waitFor(() -> GameScreen.state == 16, 3000);
        // Name entry starts with the name "A".
        waitFor(() -> GameScreen.state == 9 && GameScreen.enteredName != null, 3000);
        assertFalse(GameScreen.gameInProgress);
        assertEquals(2, GameScreen.newScoreSlot);                        // 35 beats 30 of 50..10
        assertEquals("A", GameScreen.enteredName);

        press(UP, UP, FIRE, DOWN, DOWN, FIRE);                            // "C", next, " ", "9", next
        assertEquals("C9A", GameScreen.enteredName);
        // BACK removes the last character.
        press(BACK);
        sleep(100);
        assertEquals("C9", GameScreen.enteredName);
        press(OK);
        waitFor(() -> GameScreen.state == 10, 3000);
        // Three pages of five scores: 35 takes index 2 of the first page, 30 and 20 move down and
        // 10 drops off.
        assertArrayEquals(new int[] {50, 40, 35, 30, 20, 100, 80, 60, 40, 20, 300, 240, 180, 120, 60},
                GameCanvas.highScoreValues);
        assertEquals("C9", GameCanvas.highScoreNames[2]);
        assertEquals("PLAYER", GameCanvas.highScoreNames[3]);
        assertEquals(0, GameScreen.page);
        assertTrue(GameScreen.messageText.contains("C9"));
    }
}
