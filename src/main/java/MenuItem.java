import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
	private static final int MF_DESCRIPTION = 0x02;
	private static final int MF_STATE = 0x04;
	private static final int MF_CLEAR = 0x08;
	private static final int MF_UP = 0x20;
	private static final int MF_HIDDEN = 0x40;

	public int flags;
	public String title;
	public String description;

	public int itemId;
	public int cursor = 0;
	public int lastVisibleCount = 0;
	public String onText = "On";
	public String offText = "Off";
	public int index = 0;
	public int childCount = 0;

	public int textX = 0, textY = 0;

	public MenuItem parent = null;
	public MenuItem next = null;
	public MenuItem firstChild = null;
	public MenuItem owner = null;

	public boolean centered = false;

	public int mask;
	public int state = 0;
	public int lastState = 0;

	public int spacing = 0;

	public MenuItem lastOwner = null;

	public MenuItem(int flags, int itemId, int mask, String title)
	{
		this.title = title;
		this.description = this.title;
		this.flags = flags;
		this.itemId = itemId;
		this.mask = mask;
	}

	public final MenuItem
	addItemWithDescription(int flags, int itemId, int mask, String title, String description)
	{
		MenuItem item = this.addItem(flags, itemId, mask, title);
		item.description = description;
		return item;
	}

	public final MenuItem
	addItem(int flags, int itemId, int mask, String title)
	{
		MenuItem item;

		if (this.firstChild == null) {
			item = this.firstChild = new MenuItem(flags, itemId, mask, title);
		} else {
			MenuItem tmp;
			for (tmp = this.firstChild; tmp.next != null; tmp = tmp.next)
				;
			tmp.next = item = new MenuItem(flags, itemId, mask, title);
			item.index = ++this.childCount;
		}
		item.parent = this;
		item.owner = this;
		return item;
	}

	public final void
	moveCursor(int up, int down)
	{
		int tmp = this.owner.cursor;
		int start = tmp;
		int direction = 0;

		if (up != 0)
			direction = up;
		if (down != 0)
			direction = down;

		do {
			tmp += direction;

			if (0 > tmp) {
				tmp = this.owner.childCount;
			}
			if (tmp > this.owner.childCount) {
				tmp = 0;
			}
			this.owner.cursor = tmp;
		} while ((this.getCurrentItem().flags & MF_HIDDEN) != 0 && tmp != start);
	}

	private MenuItem
	findItem(int id)
	{
		if (this.itemId == id)
			return this;
		for (MenuItem item = this.firstChild; item != null; item = item.next) {
			MenuItem other;
			if ((other = item.findItem(id)) != null)
				return other;
		}
		return null;
	}

	public final void
	selectById(int id)
	{
		for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
			if (item.itemId == id)
				this.owner.cursor = item.index;
		}
	}

	public final void
	setItemFlags(int id, int flags)
	{
		MenuItem item;
		if ((item = this.findItem(id)) != null) {
			item.flags = flags;
		}
	};

	public final void
	propagateState(int sv)
	{
		if (0 != (this.flags & MF_STATE) || 0 != (this.flags & MF_CLEAR)) {
			if ((sv & this.mask) != 0) {
				this.flags |= MF_STATE;
				this.flags &= ~MF_CLEAR;
			}
			if ((sv & this.mask) == 0) {
				this.flags |= MF_CLEAR;
				this.flags &= ~MF_STATE;
			}
		}
		if (this.next != null) {
			this.next.propagateState(sv);
		}
		if (this.firstChild != null) {
			this.firstChild.propagateState(sv);
		}
		this.state = sv;
	}


	public final int
	computeState(int state)
	{
		if (0 != (this.flags & MF_STATE) || 0 != (this.flags & MF_CLEAR)) {
			if (0 != (this.flags & MF_STATE))
				state |= this.mask;
			if (0 != (this.flags & MF_CLEAR))
				state &= ~this.mask;
		}
		if (this.next != null) {
			state = this.next.computeState(state);
		}
		if (this.firstChild != null) {
			state = this.firstChild.computeState(state);
		}
		this.state = state;
		return state;
	}

	public final void
	activate()
	{
		MenuItem item = this.getCurrentItem();

		if (item.firstChild != null)
			this.owner = item;
		if ((item.flags & MF_STATE) != 0 || (item.flags & MF_CLEAR) != 0) {
			item.flags ^= MF_STATE | MF_CLEAR;
		}
		if ((item.flags & MF_UP) != 0) {
			this.owner = this.owner.parent;
		}
	}

	public final MenuItem
	getCurrentItem()
	{
		MenuItem ret = null;

		for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
			if (this.owner.cursor == item.index) {
				ret = item;
			}
		}
		return ret;
	}

	public final int
	getCurrentId()
	{
		int ret = -1;

		for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
			if (this.owner.cursor == item.index) {
				ret = item.itemId;
			}
		}
		return ret;
	}

	private void
	drawItem(Graphics g, int w, int h, MenuItem root, boolean isselect, long frametime, boolean draw, boolean focused)
	{
		String line = this.title;
		int h1 = 0;
		int w1 = 0;

		if ((this.flags & MF_STATE) != 0) {
			line = line + ": " + root.onText;
		}
		if ((this.flags & MF_CLEAR) != 0) {
			line = line + ": " + root.offText;
		}

		if (draw) {
			GameEngine.drawText(g, w, h, line, 8);
		}

		if (isselect && focused) {
			int lcount;
			String cstr = ">";
			int len = GameEngine.measureText(line);
			int clen = GameEngine.measureText(cstr);
			int layerId = GameEngine.getLayerId("cursor");
			int cframe = 0;
			int cwidth = GameEngine.getFrameWidth(layerId, cframe);

			int clx = w - len / 2 - cwidth - h1 - 3;
			int cly = h + GameEngine.fontBaseline;

			GameEngine.drawFrame(g, layerId, 0, clx, cly, cwidth, 1, 0x40);
			clx = w - len / 2 + len + h1 + 3;
			GameEngine.drawFrame(g, layerId, 1, clx, cly, cwidth, 1, 0x40);
		}
	}

	private boolean
	drawMenu(Graphics g, int w, int h, int width, int height, long frametime, boolean focused, boolean mark, boolean dodraw)
	{
		int fheight = GameEngine.getFontHeight();
		int dostep = height/fheight;

		if (this.owner.centered) {
			for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
				item.flags |= MF_HIDDEN;
			}
		}

		int itemcur = this.owner.cursor;
		int hi = 0;
		int realload = 0;
		int i = 0;
		for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
			if ((item.flags & MF_HIDDEN) != 0) {
				if (this.owner.cursor == item.index) {
					++hi;
				}
				continue;
			}

			if (this.owner.cursor == item.index) {
				itemcur = i;
			}
			realload = item.index;
			++i;
		}
		/* cursor sits on a hidden item: move it to the last visible one */
		if (hi != 0) {
			this.owner.cursor = realload;
			itemcur = i - 1;
		}

		int menu_top = dostep * fheight;
		if (i < dostep)
			menu_top = i * fheight;
		int isUP = 0;
		int isDOWN = 0;
		int cont = 0;
		if (dostep != 0 && i > dostep) {
			int proc = dostep - 1;
			for (int r = 0; itemcur > cont + proc - 1; ) {
				if (r++ >= 128)
					break;
				cont += proc;
				proc = dostep - 1;
				if (itemcur > dostep - 1 && i - cont > dostep - 1) {
					proc = dostep - 2;
				}
			}
			if (cont != 0) {
				isUP = 1;
			}
			if (cont <= i - dostep) {
				isDOWN = 1;
			}
			if (isUP != 0) {
				--dostep;
			}
			if (isDOWN != 0) {
				--dostep;
			}
		}

		h += height/2;
		w += width/2;
		h -= menu_top/2;

		boolean cchanged = false;

		if ((this.owner.flags & MF_DESCRIPTION) != 0) {
			String prep = GameEngine.wrapText(this.owner.description, this.textX, this.textY, true);
			int ddlen = fheight/2 + GameEngine.measureTextBlockHeight(prep);
			int p = h - ddlen/2;
			if (this.owner.centered) {
				p = h + (menu_top/2 - GameEngine.measureTextBlockHeight(prep)/2 +1);
			}
			if (dodraw) {
				GameEngine.drawTextBlock(g, w, p, 0, 0, prep, 0, 0);
			}
			h = p + ddlen;
		}

		int total = 0;
		int m = w;
		if (dodraw) {
			int layerId = GameEngine.getLayerId("cursor");
			GameEngine.getFrameHeight(layerId, 0);
			int cyoff = GameEngine.fontBaseline;
			if (isUP != 0) {
				GameEngine.drawFrame(g, layerId, 3, w, h + cyoff, 1, 1, 0x48);
				h += fheight;
			}
			for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
				if ((item.flags & MF_HIDDEN) != 0)
					continue;
				if (total >= cont && total < cont + dostep) {
					if (0 == total % 2) {
						m = w + this.spacing;
					} else {
						m = w - this.spacing;
					}
					if (focused || mark) {
						item.drawItem(g, m, h, this, this.owner.cursor == item.index, frametime, focused, mark);
					}
					h += fheight;
				}
				++total;
			}
			if (isDOWN != 0) {
				GameEngine.drawFrame(g, layerId, 2, m, h + (fheight - cyoff), 1, 1, 0x48);
			}
		}

		if (this.lastVisibleCount != cont) cchanged = true;
		if (this.lastState != state) cchanged = true;
		if (this.lastOwner != this.owner) cchanged = true;
		if (!dodraw) {
			this.lastVisibleCount = cont;
			this.lastOwner = this.owner;
			this.lastState = this.state;
		}

		return cchanged;
	}

	public final boolean
	paintChanged(Graphics g, int x, int y, int width, int height, long frametime)
	{
		boolean ch = false;
		if (this.drawMenu(g, x, y, width, height, frametime, false, false, false))
			ch = true;
		return ch;
	}

	public final void
	setLabels(String on_str, String off_str, int text_eol_char, int max_lines)
	{
		this.onText = on_str;
		this.offText = off_str;
		this.textX = text_eol_char;
		this.textY = max_lines;
	}

	public final void
	draw(Graphics g, int x, int y, int width, int height, long frametime, boolean focused, boolean mark)
	{
		this.drawMenu(g, x, y, width, height, frametime, focused, mark, true);
	}

} /* class MenuItem */
