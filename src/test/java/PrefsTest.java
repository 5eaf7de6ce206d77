import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit with the high-score check, then the next start reads the saved PREFS back. */
public class PrefsTest extends MenuRunner {
    @Test
    public void exitSavesScoreAndProgressAndNextStartReadsThem() {
        toRootMenu();
        pick(103);
        pick(0);  // sound options
        press(DOWN, FIRE);  // background picture off
        // The option toggled above lives in bit 0x1000, and the toggle clears it.
        assertEquals(0, GameScreen.options & 0x1000);
        press(BACK, BACK);
        pick(102);
        press(FIRE);  // the tutorial; back finishes it and level 1 starts
        waitFor(() -> GameScreen.state == 7, 5000);
        press(FIRE, BACK);
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 1, 5000);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2 && GameScreen.highestLevel == 1, 3000);
        press(OK);
        waitFor(() -> GameScreen.state == 1, 3000);

        GameScreen.score = 20;  // a score that ranks (above 10): clearing blocks by keys takes too long
        pick(139);
        assertEquals(GameScreen.textTable[102] + GameScreen.paragraph + GameScreen.textTable[27],
                GameScreen.exitItem.description);
        press(UP, FIRE);  // 106: yes
        waitFor(() -> GameScreen.state == 9, 3000);
        press(OK);  // the name as it stands: one letter
        waitFor(() -> GameScreen.state == 10, 3000);
        assertEquals(20, GameScreen.highScoreValues[4]);
        GameMIDlet old = midlet;
        press(FIRE);
        // A new MIDlet instance means the exit finished and the emulator started the game again.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 5000);

        // the next start runs in a fresh VM on a phone: put back what loading should restore
        GameScreen.options = GameScreen.defaultOptions;
        GameScreen.highestLevel = -1;
        GameScreen.tutorialDone = 0;
        GameScreen.layerIds.clear();  // else the released splash layer's name leads to an empty slot
        restart();
        toRootMenu();
        assertEquals(0, GameScreen.options & 0x1000);
        assertEquals(1, GameScreen.highestLevel);
        assertEquals(1, GameScreen.tutorialDone);
        assertEquals(20, GameScreen.highScoreValues[4]);
        // The saved name is the one-letter default, the first character of text 39.
        assertEquals(GameScreen.textTable[39].substring(0, 1), GameScreen.highScoreNames[4]);
        pick(102);
        press(FIRE);  // the tutorial is done: level 1 starts
        waitFor(() -> GameScreen.state == 7, 5000);
        assertEquals(1, GameScreen.level);
    }
}
