import static org.junit.Assert.*;

import org.junit.Test;

/** A level in play: clearing, points, combos, bonuses, the HUD; the falling piece and its moves. */
public class PlayTest extends PlayRunner {
    /**
     * Angle between the first two particles of the active piece in list order; NaN when the piece
     * has fewer than two, since one cell cannot show a turn.
     */
    private static double angle() {
        QuadNode a = null;
        for (QuadNode p = GameCanvas.particles; p != null; p = p.prevParticle) {
            if (p.bodyId == GameScreen.activePiece) {
                if (a != null) {
                    return Math.atan2(p.curY - a.curY, p.curX - a.curX);
                }
                a = p;
            }
        }
        return Double.NaN;
    }

    /**
     * Returns once the next piece takes over, because piece ids rise by one per spawn.
     */
    private static void spawned() {
        int n = GameScreen.activePiece;
        waitFor(() -> GameScreen.activePiece == n + 1, 6000);
    }

    @Test
    public void joinedColoursClearForPointsCombosAndBonusesAndPiecesMove() {
        toLevelOne(false);
        // Kinds 3 and 4 never come in level 1 (3 colours): two triples on the floor.
        place(3, 0, 7, 1, 7, 2, 7);
        place(4, 3, 7, 4, 7, 5, 7);
        long start = System.currentTimeMillis();
        press(FIRE);
        waitFor(() -> GameScreen.state == 2 && GameScreen.activePiece == 1, 3000);
        assertTrue(GameScreen.nextPiece >= 0);
        waitFor(() -> GameScreen.shownPreview == 1, 1000);                      // next piece shown

        // They blink for the blocks layer's ttl, then clear: 1 point each, one "+6" label, a shake.
        assertEquals(0, GameScreen.score);
        waitFor(() -> GameScreen.score == 6, 2000);
        // Measured in game time, not wall time: the blink must have run its course before the
        // points land.
        assertTrue(GameScreen.gameTime >= 600);
        assertEquals(6, GameScreen.clearedCount);
        assertTrue(labels().contains("+6"));
        assertTrue(GameScreen.shakeUntil > start);
        waitFor(() -> GameScreen.lastCombo == 6, 2000);                           // combo after 1 s
        assertTrue(labels().contains(GameCanvas.formatWithInt(text(57), 6)));
        assertEquals(6, GameScreen.indicatorValues[0]);                            // HUD: score,
        assertEquals(4, GameScreen.indicatorValues[5]);                            // points to go,
        assertEquals(text(35) + " 1", GameScreen.indicatorTexts[1]);              // level, goal
        assertEquals(text(60) + " " + text(61), GameScreen.indicatorTexts[2]);

        // (a) After the clear and a full redraw (the goal dialog) the score is still the points.
        press(BACK);
        waitFor(() -> GameScreen.state == 12 && !GameScreen.sliding, 3000);
        assertEquals(6, GameScreen.score);
        // Items 6-8 are worth 5: 4 of them make 26, which grants a bomb or a dynamite (every 25).
        place(6, 0, 0, 1, 0, 2, 0, 3, 0);
        press(FIRE);
        waitFor(() -> GameScreen.score == 26, 3000);
        assertEquals(1, GameScreen.bombCount + GameScreen.dynamiteCount);
        assertTrue(labels().contains("+20"));
        assertTrue(labels().contains(text(GameScreen.bombCount == 1 ? 55 : 56)));
        waitFor(() -> GameScreen.level == 2 && GameScreen.state == 7 && !GameScreen.sliding, 8000);
        assertEquals(26, GameScreen.score);                                        // and after more
        assertEquals(26, GameScreen.indicatorValues[0]);

        // A piece falls from above the well; the menu and back leave its x and the clock alone.
        press(FIRE);
        waitFor(() -> GameScreen.state == 2 && GameScreen.activePiece > 0, 3000);
        spawned();
        // Taken before the menu opens, so the 800 ms spent there must move neither the piece nor
        // the clock.
        long x = piece()[0], time = GameScreen.gameTime;
        press(OK);
        waitFor(() -> GameScreen.state == 1, 2000);
        sleep(800);
        press(FIRE);                                                                // 101 Continue
        waitFor(() -> GameScreen.state == 2, 2000);
        assertEquals(x, piece()[0]);
        assertTrue(GameScreen.gameTime - time < 500);
        hold(LEFT, 200);
        assertTrue(piece()[0] < x);
        x = piece()[0];
        hold(RIGHT, 300);
        assertTrue(piece()[0] > x);

        // Down: a piece falls faster than by itself; fire turns one of two or more cells.
        spawned();
        long y = piece()[1];
        sleep(250);
        long fall = piece()[1] - y;
        // Up to four more spawns to reach a piece of two or more cells; otherwise turn stays NaN
        // and the turn assertion fails.
        for (int tries = 0; tries < 4 && Double.isNaN(angle()); tries++) {
            spawned();
        }
        double turn = angle();
        y = piece()[1];
        // Sent straight to the canvas so both keys stay held together for the whole 250 ms; they
        // are released only after both readings.
        midlet.canvas.keyPressed(DOWN);
        midlet.canvas.keyPressed(FIRE);
        sleep(250);
        long fastFall = piece()[1] - y;
        turn = Math.abs(angle() - turn);
        midlet.canvas.keyReleased(FIRE);
        midlet.canvas.keyReleased(DOWN);
        // Over the same 250 ms, the pushed fall must be more than double the free fall.
        assertTrue(fall + " " + fastFall, fastFall > fall * 2);
        assertTrue("turned " + turn, turn > 0.05);

        // The blocks settle inside the well (a piece dropped after this one may still be above it).
        int last = GameScreen.activePiece;
        sleep(1500);
        for (QuadNode p = GameCanvas.particles; p != null; p = p.prevParticle) {
            // The well spans 5 C across and 7 C down from the origin, edges included.
            assertTrue(p.bodyId > last || p.curX >= 0 && p.curX <= 5 * C && p.curY >= 0 && p.curY <= 7 * C);
        }
    }
}
