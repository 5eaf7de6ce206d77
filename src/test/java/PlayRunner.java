import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Helpers of the tests that play: start a game, read the falling piece, put blocks in the well. */
public abstract class PlayRunner extends MidletRunner {
    public static final long C = 65536;
    /**
     * Counts down so every placed block gets a new group; the counter is static and keeps going
     * across tests.
     */
    private static int group = -1000;

    /** Answers the sound question, opens New game and picks the mode `rights` pages to the right. */
    public static void newGame(boolean sound, int rights) {
        // Up to 10 s for the resources to load and the first menu to appear.
        waitFor(() -> GameScreen.resourcesLoaded && GameScreen.state == 1, 10000);
        if (sound) {
            // UP moves to Yes before FIRE answers.
            press(UP, FIRE);
            // Opening the player holds the game loop up; a key pressed meanwhile would be missed.
            waitFor(() -> GameScreen.playingTrack != 0, 3000);
        } else {
            press(FIRE);
        }
        // FIRE opens New game; each RIGHT moves one page before FIRE picks the mode.
        press(FIRE);
        for (int i = 0; i < rights; i++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** A new game until the tutorial's first intro, where back finishes the tutorial. */
    public static void toLevelOne(boolean sound) {
        newGame(sound, 0);
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 52, 5000);
        press(BACK);
        waitFor(() -> GameScreen.state == 7 && GameScreen.level == 1, 5000);
    }

    /** Centre of the falling piece (16.16). */
    public static long[] piece() {
        return GameEngine.getGroupCenter(GameScreen.activePiece, false);
    }

    /**
     * Puts blocks of one kind at (column, row) pairs, each a group of its own, as the level data
     * does. Call it only where no physics runs (intro or dialog): joined colours are random by keys.
     */
    public static void place(int kind, int... columnRow) {
        for (int i = 0; i < columnRow.length; i += 2) {
            // Columns and rows are whole cells, scaled to 16.16.
            GameEngine.addParticle(columnRow[i] * C, columnRow[i + 1] * C, kind, group--, false);
        }
    }

    /** During play: back opens the goal dialog (play stands still there), then fire returns. */
    public static void placeInPlay(int kind, int... columnRow) {
        press(BACK);
        waitFor(() -> GameScreen.state == 12, 3000);
        sleep(50);
        place(kind, columnRow);
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
    }

    /** Texts of the floating labels now shown. */
    public static List<String> labels() {
        List<String> texts = new ArrayList<String>();
        // A copy of the entries is read, because the game loop runs meanwhile.
        Object[] entries = GameScreen.floatingTexts.toArray();
        for (Object entry : entries) {
            // Each entry is a Vector whose element 1 is an Object[] holding the text at index 1.
            texts.add((String) ((Object[]) ((Vector) entry).elementAt(1))[1]);
        }
        return texts;
    }

    public static String text(int id) {
        return GameScreen.textTable[id];
    }
}
