/*
 * Drives GameEngine's statics directly, without the MIDlet. Before each test, world turns matching
 * on, clears the world, sets an 8 by 10 field and sets up the physics. p adds a particle at cell
 * coordinates scaled to 16.16 with a kind and a group, and marked checks the clearTime each node
 * was given. Particles and springs are linked lists walked through prevParticle and prev, so each
 * test calls an engine step and then reads the node fields.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** GameEngine particle physics in 16.16 fixed point on an 8x10 field, and its math helpers. */
public class PhysicsRulesTest {
    /**
     * 1.0 in 16.16 fixed point: a cell is 65536, so 2.5 cells is 163840.
     */
    private static final long C = 65536;

    private static QuadNode p(double x, double y, int kind, int level) {
        return GameEngine.addParticle((long) (x * C), (long) (y * C), kind, level, false);
    }

    private static void marked(long frame, QuadNode... nodes) {
        for (QuadNode q : nodes) assertEquals(frame, q.clearTime);
    }

    @Before
    public void world() {                            // 0x400000 turns matching on
        GameCanvas.defaultExtraOptions |= 0x400000;
        GameEngine.resetWorld();
        GameEngine.setFieldGeometry(8, 10, 1, 8, 0, 4);
        GameEngine.initPhysics(20, 20);
    }

    @Test
    public void isqrtRoundsToNearestAndIsZeroForNonPositive() {
        // isqrt rounds to nearest: since (r + 0.5)² = r² + r + 0.25, r² + r still gives r and r² +
        // r + 1 gives r + 1. Every value below 70000 is checked against Math.round.
        assertEquals(0, GameEngine.isqrt(-9));
        assertEquals(0, GameEngine.isqrt(0));
        for (long n = 1; n < 70000; n++) assertEquals("isqrt " + n, Math.round(Math.sqrt(n)), GameEngine.isqrt(n));
        for (long r : new long[] {1000, 65536}) {
            assertEquals(r, GameEngine.isqrt(r * r));
            assertEquals(r, GameEngine.isqrt(r * r + r));
            assertEquals(r + 1, GameEngine.isqrt(r * r + r + 1));
        }
    }

    @Test
    public void approximateAngleAndUnitVectorMatchTrigonometry() {
        double[][] yx = {{0, 1}, {1, 0}, {-1, 0}, {0, -1}, {1, 1}, {-1, -1}, {3, -4}};
        for (double[] v : yx) {
            // Arguments are y then x, as in Math.atan2, and the result is in radians times 65536,
            // allowed to be off by 700 (about 0.011 rad) over the whole range up to ±π.
            long got = GameEngine.approximateAngle((long) (v[0] * C), (long) (v[1] * C));
            assertEquals("atan2" + v[0] + "," + v[1], Math.atan2(v[0], v[1]) * C, got, 700);
        }
        // A turn is 65536: [0] is the sine, [1] the cosine, at 8 bits of precision.
        long[][] expect = {{0, 0, C}, {8192, 46336, 46336}, {16384, C, 0}, {24576, 46336, -46336},
                {32768, 0, -C}, {49152, -C, 0}, {65536 + 16384, C, 0}};
        // 46336 is about 0.707 × 65536 for the eighth turn; 65536 + 16384 wraps to a quarter turn.
        for (long[] e : expect) {
            long[] v = GameEngine.computeUnitVector(e[0]);
            assertEquals("sin " + e[0], e[1], v[0]);
            assertEquals("cos " + e[0], e[2], v[1]);
        }
        long[] v = GameEngine.computeUnitVector(5461); // 30 degrees
        assertEquals(0.5 * C, v[0], 2000);
        assertEquals(Math.sqrt(0.75) * C, v[1], 2000);
    }

    @Test
    public void matchCyclicComparesTheSlotsEndingAtStartWithWrapAround() {
        // With ring[i] = 10·i, start 0 and four values compare slots 13, 14, 15 and 0. Start 5 and
        // three values compare slots 3 to 5, so 40, 50, 60 (slots 4 to 6) fails.
        int[] ring = new int[16];
        for (int i = 0; i < 16; i++) ring[i] = i * 10;
        assertTrue(GameEngine.matchCyclic(ring, 0, new int[] {130, 140, 150, 0}));
        assertTrue(GameEngine.matchCyclic(ring, 5, new int[] {30, 40, 50}));
        assertFalse(GameEngine.matchCyclic(ring, 5, new int[] {40, 50, 60}));
    }

    @Test
    public void springsKeepAPieceTogetherWhileItFallsAndRests() {
        // A 2 by 2 piece with cells 0 1 over 2 3. Links come in triples, and the six triples join
        // the four sides and both diagonals, which gives six springs.
        byte[] cells = {1, 1, 1, 1};
        byte[] links = {0, 1, -1, 1, 3, -1, 3, 2, -1, 2, 0, -1, 0, 3, -1, 1, 2, -1};
        GameEngine.buildParticleGrid(cells, 0, links, 0, links.length, (int) (2 * C), 0, 2, 2, 5,
                new int[] {1, 1, 1, 1}, 0, false);
        int n = 0;
        for (Segment s = GameCanvas.constraints; s != null; s = s.prev) n++;
        assertEquals(6, n);
        // After 300 steps each spring stays within 5% of a cell of its rest length, and the lowest
        // particle lies on row 9, the bottom row of the 10-row field.
        for (int i = 0; i < 300; i++) GameEngine.runPhysicsStep(5);
        for (Segment s = GameCanvas.constraints; s != null; s = s.prev) {
            double dx = s.end.curX - s.start.curX, dy = s.end.curY - s.start.curY;
            assertEquals(s.restLength, Math.sqrt(dx * dx + dy * dy), 0.05 * C);
        }
        long low = 0;
        for (QuadNode q = GameCanvas.particles; q != null; q = q.prevParticle) low = Math.max(low, q.curY);
        assertEquals(9 * C, low);                    // resting on the floor

        // Without links the same cells fall apart: both rows end on the floor.
        GameEngine.resetWorld();
        // Passing a link count of 0 adds no springs, so every cell falls on its own.
        GameEngine.buildParticleGrid(cells, 0, links, 0, 0, (int) (2 * C), 0, 2, 2, 5, new int[] {1, 1, 1, 1}, 0, false);
        for (int i = 0; i < 300; i++) GameEngine.runPhysicsStep(5);
        for (QuadNode q = GameCanvas.particles; q != null; q = q.prevParticle) assertEquals(9 * C, q.curY);
    }

    @Test
    public void collisionsPushApartOnlyParticlesOfDifferentGroups() {
        // a and b lie half a cell apart in groups 1 and 2, so they are pushed apart by equal
        // amounts along x only. same1 and same2 share group 3 and do not move. The fixed nodes
        // keep their x.
        QuadNode a = p(2, 5, 1, 1), b = p(2.5, 5, 2, 2);
        QuadNode same1 = p(5, 5, 1, 3), same2 = p(5.5, 5, 2, 3);
        QuadNode fixed1 = p(2, 8, 1, 4), loose = p(2.5, 8, 2, 5), fixed2 = p(3, 8, 1, 6);
        fixed1.isFixed = fixed2.isFixed = true;            // older and newer than the one they touch
        GameEngine.resolveCollisions();
        assertTrue(a.curX < 2 * C && b.curX > 2.5 * C);
        assertEquals(2.5 * C - b.curX, a.curX - 2 * C, 1);   // pushed equally
        assertEquals(5 * C, a.curY);
        assertEquals(5 * C, same1.curX);
        assertEquals((long) (5.5 * C), same2.curX);
        assertEquals(2 * C, fixed1.curX);
        assertEquals(3 * C, fixed2.curX);

        // Losing a link makes each end its own group (numbered from 16384), so they collide.
        GameEngine.resetWorld();
        QuadNode s1 = p(5, 5, 1, 3), s2 = p(5.5, 5, 2, 3);
        // linkParticles returns the new Segment, and removing it empties the spring list. The next
        // update gives the two ends separate groups, after which they collide.
        GameEngine.removeConstraint(GameEngine.linkParticles(s1, s2));
        assertNull(GameCanvas.constraints);
        GameEngine.updateInteractions();
        assertEquals(16384, s2.collisionGroup);
        assertEquals(16385, s1.collisionGroup);
        assertTrue(s1.curX < 5 * C && s2.curX > 5.5 * C);
    }

    @Test
    public void threeJoinedOfAKindAreMarkedStampedAndDetached() {
        // a, b and c are kind 2 and one cell apart on row 9, with c linked to other. The kind-2
        // pair has only two members, and the kind-9 row does not match.
        QuadNode a = p(1, 9, 2, 1), b = p(2, 9, 2, 2), c = p(3, 9, 2, 3);
        QuadNode other = p(4, 9, 3, 4);
        QuadNode pair1 = p(1, 5, 2, 5), pair2 = p(2, 5, 2, 6);
        QuadNode w1 = p(5, 7, 9, 7), w2 = p(6, 7, 9, 8), w3 = p(7, 7, 9, 9);
        GameEngine.linkParticles(c, other);

        GameCanvas.defaultExtraOptions &= ~0x400000;
        GameEngine.updateInteractions();
        assertEquals(-1, b.clearTime);        // option off: no matching

        GameCanvas.defaultExtraOptions |= 0x400000;
        GameEngine.updateInteractions();
        marked(0, a, b, c);
        marked(-1, other, pair1, pair2, w1, w2, w3);

        other.clearTime = 1;                  // e.g. reached by a bomb: not restamped
        assertArrayEquals(new int[] {3, 4}, GameEngine.stampParticleTimes(1000, 200));
        marked(1200, b);
        marked(1, other);
        b.drawX = 16;
        b.drawY = 72;

        // Nothing from the triple goes at 1199 but all three go at 1200, so each of them was
        // stamped 1200. The returned node for b sits at b's drawX and drawY scaled by C. 9
        // particles minus 4 leaves 5.
        Vector gone = GameEngine.detachExpiredParticles(1199);
        assertEquals(1, gone.size());                // only the bomb-marked one
        assertNull(GameCanvas.constraints);          // its link went with it
        gone = GameEngine.detachExpiredParticles(1200);
        assertEquals(3, gone.size());
        for (Object o : gone) assertEquals(2, ((QuadNode) o).kind);
        QuadNode fromB = (QuadNode) gone.elementAt(1);
        assertEquals(16 * C, fromB.curX);
        assertEquals(72 * C, fromB.curY);
        int left = 0;
        for (QuadNode q = GameCanvas.particles; q != null; q = q.prevParticle) left++;
        assertEquals(5, left);
    }

    @Test
    public void bombMarksWithinTwoCellsAndDynamiteMarksItsRowButNotWalls() {
        // Measured from the bomb (kind 11) at (4, 9): touch is 1 cell away and near 1.5, so both
        // are marked 1. edge, exactly 2 away, is not, and neither is the kind-9 wall at 1 cell.
        QuadNode bomb = p(4, 9, 11, 1), touch = p(5, 9, 1, 2), near = p(4, 7.5, 2, 3);
        QuadNode edge = p(2, 9, 3, 4), wall = p(3, 9, 9, 5), far = p(0, 0, 4, 6);
        GameEngine.updateInteractions();
        marked(1, bomb, touch, near);
        marked(-1, edge, wall, far);                 // edge: exactly two cells away

        GameEngine.resetWorld();
        QuadNode lone = p(4, 2, 11, 1), close = p(4, 3.5, 1, 2);
        GameEngine.updateInteractions();             // touches nothing: does not go off
        marked(-1, lone, close);

        GameEngine.resetWorld();
        // Dynamite (kind 12) marks its row: row2, half a cell higher, counts, while above, a full
        // cell higher, does not, and the kind-9 wall is spared.
        QuadNode dyn = p(4, 9, 12, 1), above = p(4, 8, 1, 2), row1 = p(0, 9, 2, 3);
        QuadNode row2 = p(7, 8.5, 3, 4), rowWall = p(6, 9, 9, 5), high = p(7, 7, 4, 6);
        GameEngine.updateInteractions();
        marked(1, dyn, row1, row2);
        marked(-1, above, rowWall, high);
    }

    @Test
    public void clonerTakesItsNeighboursKindButNotAWalls() {
        // The cloner (kind 13) between two kind-5 particles becomes 5 and so completes a triple
        // with them. newer, next to the kind-4 m, becomes 4. lone's only neighbour is a wall, so
        // it stays 13.
        QuadNode n1 = p(0, 9, 5, 1), cloner = p(1, 9, 13, 2), n2 = p(2, 9, 5, 3);
        QuadNode lone = p(5, 5, 13, 4), wall = p(6, 5, 9, 5);
        QuadNode m = p(5, 9, 4, 6), newer = p(6, 9, 13, 7);
        GameEngine.updateInteractions();
        assertEquals(5, cloner.kind);
        assertEquals(4, newer.kind);
        marked(0, n1, n2);                           // the cloner completed a triple
        assertEquals(13, lone.kind);
        assertEquals(9, wall.kind);
    }

    @Test
    public void clampToBoundsKeepsBlocksInTheFieldButLetsTheEnteringPieceStickOut() {
        // Group 7, passed to clampToBounds, is the one shared by piece and rest. Every particle is
        // held to x 0..7 and y at most 9: right moves from (9, -1) to (7, 0) and below goes to row
        // 9. Only group 7 may stay above row 0, and stackTopY takes the smallest y.
        QuadNode piece = p(-1, -2, 1, 7), rest = p(3, 0.5, 1, 7);
        QuadNode right = p(9, -1, 2, 3), below = p(3, 12, 2, 3);
        GameEngine.clampToBounds(7);
        assertEquals(0, piece.curX);
        assertEquals(-2 * C, piece.curY);         // active piece not fully in yet
        assertEquals(7 * C, right.curX);
        assertEquals(0, right.curY);
        assertEquals(9 * C, below.curY);
        assertEquals((long) (0.5 * C), rest.curY);
        assertEquals(-2 * C, GameCanvas.stackTopY);    // highest block

        piece.curY = C / 2;
        GameEngine.clampToBounds(7);                 // piece now inside: locks
        piece.curY = -C / 2;
        GameEngine.clampToBounds(7);
        assertEquals(0, piece.curY);
        assertEquals(0, GameCanvas.stackTopY);
    }
}
