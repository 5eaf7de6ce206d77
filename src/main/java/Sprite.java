/*
 * Plain data holder for one sprite, with no behaviour: frame images, cell size, an atlas offset
 * table, int arrays and raw map bytes, all filled and read by other code.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Sprite
{
	public int atlasOffset = 0;
	public Hashtable atlasOffsets;
	public int atlasLayer;
	public int cellHeight;
	public int frameStorage;
	public int cellWidth;
	public int[] imageMap;
	public int[] background;
	public int[] layout;
	public int[] caption;
	public Image[] frames;
	public int[] anim;
	public int ttl;
	public boolean redirected;
	public Object fontInfo = null;

	public byte[] mapRecords;

} /* class Sprite */
