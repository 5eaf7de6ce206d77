public final class QuadNode
{
	public long originX, originY;
	public long maxX, maxY;
	public long startX, startY;
	public QuadNode topLeft = null;
	public QuadNode topRight = null;
	public QuadNode bottomLeft = null;
	public QuadNode bottomRight = null;
	public int[] entityIds = null;
	public int[] edgeIds = null;
	public int[] itemIds = null;
	public int depth;
	public int count;
	public int kind;
	public int level, currentLevel;
	public int slot;
	public int groupId;
	public long lastVisitedFrame = -1;
	public int visits = 0;
	public long timestamp, timeOffset;
	public boolean leaf = false;
	public boolean visible = false;
	public boolean dirty = false;

	public QuadNode(long x, long y, long w, long h, int kind, int level)
	{
		this.originX = x;
		this.originY = y;
		this.startX = x;
		this.startY = y;
		this.maxX = x + w;
		this.maxY = y + h;
		this.kind = kind;
		this.level = this.currentLevel = level;
	}

} /* class QuadNode */
