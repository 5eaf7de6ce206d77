import static org.junit.Assert.*;

import org.junit.Test;

/** Music on/off, the sound options, the hidden language list and reset after its confirmation. */
public class OptionsTest extends MenuRunner {
    @Test
    public void musicSoundOptionsLanguageHiddenAndReset() {
        toRootMenu();
        // 0x200 is the music bit; toggling it below sets it.
        assertEquals(0, GameScreen.options & 0x200);  // the sound question was answered No
        pick(103);
        pick(132);
        pick(114);
        assertEquals(0x200, GameScreen.options & 0x200);
        // playingTrack is set even though starting the player fails, so this waits for the start
        // attempt, not for sound.
        waitFor(() -> GameScreen.playingTrack != 0, 8000);  // the music start (it fails here: no MIDI line)
        press(BACK);
        waitFor(() -> GameScreen.activeMenu.owner.itemId == 103, 2000);

        press(DOWN);  // sound options (id 0)
        assertEquals(GameScreen.textTable[29], GameScreen.activeMenu.getCurrentItem().title);
        press(FIRE, DOWN, FIRE);
        assertEquals(0, GameScreen.options & 0x1000);
        press(DOWN, FIRE);
        assertEquals(0, GameScreen.options & 0x40);
        press(BACK);
        waitFor(() -> GameScreen.activeMenu.owner.itemId == 103, 2000);

        press(DOWN);  // the language list (125) is hidden with one language: reset follows
        assertEquals(GameScreen.textTable[31], GameScreen.activeMenu.getCurrentItem().title);
        press(FIRE);
        assertEquals(111, GameScreen.activeMenu.getCurrentId());
        press(FIRE);  // no: nothing is reset
        waitFor(() -> GameScreen.activeMenu.owner.itemId == 103, 2000);
        // 0x1040 is 0x1000 | 0x40: answering no leaves both bits cleared by the sound options
        // above.
        assertEquals(0, GameScreen.options & 0x1040);
        // FIRE reopens the confirmation, and UP moves from "no" (111) to "yes" (115).
        press(FIRE, UP);
        assertEquals(115, GameScreen.activeMenu.getCurrentId());
        press(FIRE);
        waitFor(() -> GameScreen.activeMenu == GameScreen.soundMenu, 2000);
        // A reset restores the defaults but leaves the music bits 0x300 cleared, and shows the
        // sound menu.
        assertEquals(GameScreen.defaultOptions & ~0x300, GameScreen.options);
    }
}
