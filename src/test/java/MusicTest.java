/*
 * Plays a new game with music switched on and follows the MMAPI player through the tutorial, level
 * 1, a hide and show of the canvas, and the music switch in the options menu. playing waits for
 * the track and a started player, and select walks a menu down to an id and fires it. The order of
 * steps matters: the player must be gone at once on hideNotify, stay gone on the pause dialog,
 * come back only after fire resumes play, and stay gone once the option is turned off.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The level's track through MMAPI with music on; stopped on pause and by the music option. */
public class MusicTest extends PlayRunner {
    /**
     * Polls until the game reports this track as playing and its player is in the STARTED state,
     * then checks that the track the level asked for is the same one.
     */
    private static void playing(int track) {
        waitFor(() -> GameScreen.playingTrack == track && GameScreen.musicPlayer != null
                && GameScreen.musicPlayer.getState() == Player.STARTED, 3000);
        assertEquals(track, GameScreen.currentTrack);
    }

    /**
     * Gives up after 12 presses and then fires on whatever item is current, so a wrong id shows up
     * as a failed wait later on.
     */
    private static void select(int id) {
        for (int i = 0; i < 12 && GameScreen.activeMenu.getCurrentId() != id; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void levelTracksPlayWithMusicOnAndStopOnPauseAndMusicOff() {
        newGame(true, 0);                                   // sound question: 200 Yes
        // Answering Yes to the sound question sets both bits of the 0x300 mask.
        assertEquals(0x300, GameCanvas.options & 0x300);
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 52 && !GameScreen.sliding, 5000);
        playing(1);                                         // the tutorial's track
        press(BACK);
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 1 && !GameScreen.sliding, 5000);
        playing(3);                                         // level 1: (1 + 1) % 5 + 1
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        playing(3);

        // No wait comes between hideNotify and the check, so the player has to be dropped during
        // the call itself.
        midlet.canvas.hideNotify();
        assertNull(GameScreen.musicPlayer);
        midlet.canvas.showNotify();
        // Coming back shows the pause dialog (state 3) with no player; music resumes only after
        // fire returns to play (state 2).
        waitFor(() -> GameScreen.state == 3 && !GameScreen.sliding, 3000);
        assertNull(GameScreen.musicPlayer);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
        playing(3);

        press(OK);
        select(103);                                        // Options
        select(132);                                        // Music
        select(114);                                        // on/off
        waitFor(() -> GameScreen.musicPlayer == null, 2000);
        assertEquals(0, GameCanvas.options & 0x200);
        // The extra wait checks that the game loop does not start the player again while the music
        // bit is clear.
        sleep(300);
        assertNull(GameScreen.musicPlayer);
    }
}
