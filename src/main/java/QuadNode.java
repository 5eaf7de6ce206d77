/**
 * Holds one particle of a jointed body: its current position, a position that starts at the given
 * point offset by w and h, and a home position. It also holds neighbour links, optional key arrays
 * and body flags; collisionGroup starts equal to bodyId.
 */
public final class QuadNode
{
	public long curX, curY;
	public long prevX, prevY;
	public long homeX, homeY;
	public QuadNode prevParticle = null;
	public QuadNode nextParticle = null;
	public QuadNode firstMatch = null;
	public QuadNode secondMatch = null;
	public int[] motionKeys = null;
	public int[] rotationKeys = null;
	public int[] frameKeys = null;
	public int itemType;
	public int spriteFrame;
	public int kind;
	public int bodyId, collisionGroup;
	public int drawX;
	public int drawY;
	public long clearTime = -1;
	public int linkBalance = 0;
	public long tilt, timeOffset;
	public boolean isFixed = false;
	public boolean isKinematic = false;
	public boolean hasContact = false;

	public QuadNode(long x, long y, long w, long h, int kind, int bodyId)
	{
		this.curX = x;
		this.curY = y;
		this.homeX = x;
		this.homeY = y;
		this.prevX = x + w;
		this.prevY = y + h;
		this.kind = kind;
		this.bodyId = this.collisionGroup = bodyId;
	}

} /* class QuadNode */
