import static org.junit.Assert.*;

import org.junit.Test;

/** Level select, locked levels, the unlock sequence and the confirmation with a score. */
public class LevelSelectTest extends MenuRunner {
    @Test
    public void lockedLevelsUnlockSequenceAndConfirmationWithScore() {
        toRootMenu();
        pick(202);
        waitFor(() -> GameScreen.activeMenu.owner == GameScreen.levelMenu, 2000);
        press(DOWN);
        assertEquals(500, GameScreen.activeMenu.getCurrentId());
        // The item after 500 carries 0x40, the hidden flag, while it is locked.
        assertEquals(0x40, GameScreen.activeMenu.getCurrentItem().next.flags);
        press(DOWN);  // 501..551 are locked (hidden): the cursor wraps to back (111)
        assertEquals(111, GameScreen.activeMenu.getCurrentId());

        // This key sequence unlocks every level, so 501 onward can be reached.
        press(LEFT, LEFT, LEFT, RIGHT, LEFT);
        assertTrue(GameScreen.allLevelsUnlocked);
        press(DOWN, DOWN, DOWN);
        assertEquals(502, GameScreen.activeMenu.getCurrentId());

        GameScreen.score = 5;  // a running game's score: clearing blocks by keys takes too long
        press(FIRE);
        waitFor(() -> GameScreen.activeMenu.owner == GameScreen.levelConfirmMenu, 2000);
        // The first child is yes (140), but the cursor opens on no (141).
        assertEquals(140, GameScreen.levelConfirmMenu.firstChild.itemId);
        assertEquals(141, GameScreen.activeMenu.getCurrentId());
        press(FIRE);  // 141: no
        waitFor(() -> GameScreen.activeMenu.owner == GameScreen.levelMenu, 2000);
        assertEquals(1, GameScreen.state);
        press(FIRE, UP, FIRE);  // 140: yes
        waitFor(() -> GameScreen.state == 7, 5000);
        assertEquals(2, GameScreen.level);
        // Starting a level from the confirmation sets the score back to 0.
        assertEquals(0, GameScreen.score);
    }
}
