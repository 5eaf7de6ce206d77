import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Sprite
{
	public int flags = 0;
	public Hashtable cache;
	public int tileCount;
	public int frameCount;
	public int width;
	public int height;
	public int[] xOffsets;
	public int[] yOffsets;
	public int[] widths;
	public int[] heights;
	public Image[] frames;
	public int[] sequence;
	public int sequenceLength;
	public boolean loaded;
	public Object userData = null;

	public byte[] rawData;

} /* class Sprite */
