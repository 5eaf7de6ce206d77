/**
 * Joins two particles and records their rest geometry at construction, taken from the current
 * positions. restLength drops the low 8 bits of each delta before squaring and restores the scale
 * after isqrt, which keeps the square small. restLengthSqWide holds the full squared distance,
 * restLengthSq is that value shifted right 16, and restAngle comes from the home positions.
 */
public final class Segment
{
	public QuadNode start, end;
	public QuadNode thirdParticle;
	public long restLength;
	public long restLengthSq;
	public long restLengthSqWide;
	public long restAngle;
	public Segment prev, next;

	public
	Segment(QuadNode start, QuadNode end, QuadNode thirdParticle)
	{
		this.start = start;
		this.end = end;
		this.thirdParticle = thirdParticle;
		long deltaX = ((this.end.curX - this.start.curX) >> 8);
		long deltaY = ((this.end.curY - this.start.curY) >> 8);
		deltaX = deltaX * deltaX + deltaY * deltaY;
		deltaX = GameScreen.isqrt(deltaX);
		this.restLength = (int)deltaX << 8;
		deltaX = ((this.end.curX - this.start.curX) * (this.end.curX - this.start.curX) +
			  (this.end.curY - this.start.curY) * (this.end.curY - this.start.curY));
		this.restLengthSqWide = deltaX;
		this.restLengthSq = deltaX >> 16;
		this.restAngle = GameScreen.approximateAngle
			(this.end.homeY - this.start.homeY,
			 this.end.homeX - this.start.homeX);
	}

} /* class Segment */
