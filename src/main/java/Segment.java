public final class Segment
{
	public QuadNode start, end;
	public QuadNode origin;
	public long length;
	public long coarselength;
	public long magnitude;
	public long angle;
	public Segment prev, next;

	public
	Segment(QuadNode start, QuadNode end, QuadNode origin)
	{
		this.start = start;
		this.end = end;
		this.origin = origin;
		long length = ((this.end.originX - this.start.originX) >> 8);
		long width = ((this.end.originY - this.start.originY) >> 8);
		length = length * length + width * width;
		length = GameScreen.isqrt(length);
		this.length = (int)length << 8;
		length = ((this.end.originX - this.start.originX) * (this.end.originX - this.start.originX) +
			  (this.end.originY - this.start.originY) * (this.end.originY - this.start.originY));
		this.magnitude = length;
		this.coarselength = length >> 16;
		this.angle = GameScreen.approximateAngle
			(this.end.startY - this.start.startY,
			 this.end.startX - this.start.startX);
	}

} /* class Segment */
