import static org.junit.Assert.*;

import org.junit.Test;

/** The five level goals, level complete, drop-out / drop-in into the next intro, time limits. */
public class LevelsTest extends PlayRunner {
    /** The level ends: its label, the drop-out (15) of the old field, the drop-in (14), the intro. */
    private static void nextLevel(int from, boolean label) {
        // A level ended by its time limit shows no completion label, so that caller passes false.
        if (label) {
            waitFor(() -> labels().contains(text(66)), 5000);
        }
        waitFor(() -> GameScreen.state == 15, 5000);
        assertEquals(from, GameScreen.level);
        waitFor(() -> GameScreen.state == 14, 3000);
        assertEquals(from + 1, GameScreen.level);
        waitFor(() -> GameScreen.state == 7 && !GameScreen.sliding, 3000);
        assertEquals(from + 1, GameScreen.level);
    }

    private static void play() {
        press(FIRE);
        waitFor(() -> GameScreen.state == 2, 3000);
    }

    @Test
    public void goalsZeroToFourCompleteLevelsAndATimeLimitEndsOne() {
        toLevelOne(false);
        // Goal 0 (score 10): three items of kind 6 (5 points each) clear.
        assertEquals(0, GameScreen.goal);
        place(6, 0, 7, 1, 7, 2, 7);
        play();
        nextLevel(1, true);
        assertEquals(15, GameScreen.score);
        assertEquals(27, GameScreen.scoreNeeded);                 // level 2: 12 more
        place(6, 0, 7, 1, 7, 2, 7);
        play();
        nextLevel(2, true);

        // Goal 1: clear three blocks of each of the kinds 0-3 shown under the well.
        assertEquals(1, GameScreen.goal);
        for (int kind = 0; kind < 4; kind++) {
            // goalTypes maps each of the four shown kinds to its blockGoals entry: 3 blocks each.
            assertEquals(3, GameCanvas.blockGoals[GameCanvas.goalTypes[kind]]);
        }
        place(0, 0, 7, 1, 7, 2, 7);
        place(1, 3, 7, 4, 7, 5, 7);
        place(2, 0, 6, 1, 6, 2, 6);
        place(3, 3, 6, 4, 6, 5, 6);
        play();
        waitFor(() -> GameScreen.indicatorValues[12] == 0, 3000);
        nextLevel(3, true);

        // Level 4 has a fixed row of blocks on the floor; goal 0 again (16 more).
        int fixed = 0;
        for (QuadNode p = GameCanvas.particles; p != null; p = p.prevParticle) {
            // curY is in pixels: row 7 is 7 * C.
            fixed += p.isFixed && p.curY == 7 * C ? 1 : 0;
        }
        assertEquals(6, fixed);
        // Row 7 is taken by the fixed blocks, so these items go on row 6.
        place(6, 0, 6, 1, 6, 2, 6, 3, 6);
        play();
        nextLevel(4, true);

        // Goal 2: two chains of at least 4 points.
        assertEquals(2, GameScreen.goal);
        // Indicator 7 packs the chain goal as points * 256 + count: 4 points, 2 chains.
        assertEquals(4 * 256 + 2, GameScreen.indicatorValues[7]);
        place(6, 0, 7, 1, 7, 2, 7);
        play();
        waitFor(() -> GameScreen.comboHits == 1, 3000);
        assertTrue(labels().contains(GameCanvas.formatWithInt(text(101), 4)));
        assertEquals(5, GameScreen.level);
        // The second chain is placed during play, at the top row.
        placeInPlay(6, 0, 0, 1, 0, 2, 0);
        nextLevel(5, true);

        // Goal 3: hold out 46 s. Waiting that long is too slow for a test: the level clock is set back.
        assertEquals(3, GameScreen.goal);
        play();
        // Setting the start time back by 46000 ms makes the 46 s count as held out.
        GameScreen.levelStartTime -= 46000;
        nextLevel(6, true);

        // Goal 4: 27 points before the 67 s run out. 15 points are not enough...
        assertEquals(4, GameScreen.goal);
        int score = GameScreen.score;
        place(6, 0, 7, 1, 7, 2, 7);
        play();
        waitFor(() -> GameScreen.score >= score + 15, 3000);
        // A short wait to show that points short of 27 do not end the level.
        sleep(300);
        assertEquals(7, GameScreen.level);
        assertFalse(GameScreen.levelDone);
        // ...and the time limit ends the level (67 s set back on the level clock, as above).
        GameScreen.levelStartTime -= 67000;
        nextLevel(7, false);

        // A goal met as a time limit runs out ends the level once (level 8 given a limit here).
        place(6, 0, 7, 1, 7, 2, 7, 3, 7, 4, 7);
        play();
        waitFor(() -> GameScreen.levelDone, 3000);
        // The goal is already met when a 1 ms limit runs out; nextLevel checks that the level
        // rises by exactly one.
        GameScreen.timeLimit = 1;
        nextLevel(8, true);
    }
}
