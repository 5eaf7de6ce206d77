/*
 * Holds a menu as a tree of items, where each node keeps its children in a singly linked list
 * through firstChild and next. Children are numbered by index in the order they are added. The
 * open level is kept in owner, and the selected child's index is kept in that owner's cursor;
 * moveCursor, activate and the lookup and draw methods all read the level through owner. Toggle
 * items carry exactly one of two flag bits, and propagateState and computeState convert between
 * those flags and a bit word. drawMenu does both layout and drawing; paintChanged runs it without
 * drawing to detect when a repaint is needed.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem
{
	/**
	 * A toggle item shows On when MF_STATE is set and Off when MF_CLEAR is set. MF_UP makes
	 * activation return to the parent, MF_HIDDEN skips the item in navigation and drawing, and
	 * MF_DESCRIPTION draws the owner's description above the list.
	 */
	private static final int MF_DESCRIPTION = 0x02;
	private static final int MF_STATE = 0x04;
	private static final int MF_CLEAR = 0x08;
	private static final int MF_UP = 0x20;
	private static final int MF_HIDDEN = 0x40;

	public int flags;
	public String title;
	public String description;

	public int itemId;
	/**
	 * Index of the selected child, only meaningful on the item whose children are shown.
	 */
	public int cursor = 0;
	public int lastScrollOffset = 0;
	public String onText = "On";
	public String offText = "Off";
	public int index = 0;
	/**
	 * Highest index handed out so far; the first child keeps 0 and each later child takes one
	 * more.
	 */
	public int lastChildIndex = 0;

	public int wrapWidth = 0, wrapHeight = 0;

	public MenuItem parent = null;
	public MenuItem next = null;
	public MenuItem firstChild = null;
	public MenuItem owner = null;

	public boolean centered = false;

	/**
	 * Bits of the shared state word that this toggle item stands for.
	 */
	public int mask;
	public int state = 0;
	public int lastState = 0;

	/**
	 * Even visible rows shift right by this amount and odd rows shift left.
	 */
	public int staggerX = 0;

	/**
	 * lastOwner, lastState and lastScrollOffset are snapshots taken by the non-drawing pass of
	 * drawMenu.
	 */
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

	/**
	 * Appends at the tail by walking the list, so children added in turn get indexes 0, 1, 2 and
	 * so on.
	 */
	public final MenuItem
	addItem(int flags, int itemId, int mask, String title)
	{
		MenuItem item;

		if (this.firstChild == null) {
			item = this.firstChild = new MenuItem(flags, itemId, mask, title);
		} else {
			MenuItem lastChild;
			for (lastChild = this.firstChild; lastChild.next != null; lastChild = lastChild.next)
				;
			lastChild.next = item = new MenuItem(flags, itemId, mask, title);
			item.index = ++this.lastChildIndex;
		}
		item.parent = this;
		item.owner = this;
		return item;
	}

	/**
	 * down wins if both are nonzero. The cursor wraps at both ends: with lastChildIndex 3 and
	 * cursor 0, up = -1 gives 3. The loop keeps stepping past hidden items and stops after a full
	 * lap back to the start, so a level where every item is hidden does not spin forever.
	 */
	public final void
	moveCursor(int up, int down)
	{
		int newCursor = this.owner.cursor;
		int start = newCursor;
		int direction = 0;

		if (up != 0)
			direction = up;
		if (down != 0)
			direction = down;

		do {
			newCursor += direction;

			if (0 > newCursor) {
				newCursor = this.owner.lastChildIndex;
			}
			if (newCursor > this.owner.lastChildIndex) {
				newCursor = 0;
			}
			this.owner.cursor = newCursor;
		} while ((this.getCurrentItem().flags & MF_HIDDEN) != 0 && newCursor != start);
	}

	private MenuItem
	findItem(int id)
	{
		if (this.itemId == id)
			return this;
		for (MenuItem item = this.firstChild; item != null; item = item.next) {
			MenuItem found;
			if ((found = item.findItem(id)) != null)
				return found;
		}
		return null;
	}

	/**
	 * Only the open level's direct children are searched; if several share the id, the last one
	 * wins.
	 */
	public final void
	selectById(int id)
	{
		for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
			if (item.itemId == id)
				this.owner.cursor = item.index;
		}
	}

	/**
	 * Unlike selectById, this searches this item and its whole subtree depth first.
	 */
	public final void
	setItemFlags(int id, int flags)
	{
		MenuItem item;
		if ((item = this.findItem(id)) != null) {
			item.flags = flags;
		}
	};

	/**
	 * Covers this item, its later siblings and their subtrees. Each toggle item turns on if any of
	 * its mask bits are set and off otherwise; for example, mask 0x4 with stateBits 0x5 gives On.
	 */
	public final void
	propagateState(int stateBits)
	{
		if (0 != (this.flags & MF_STATE) || 0 != (this.flags & MF_CLEAR)) {
			if ((stateBits & this.mask) != 0) {
				this.flags |= MF_STATE;
				this.flags &= ~MF_CLEAR;
			}
			if ((stateBits & this.mask) == 0) {
				this.flags |= MF_CLEAR;
				this.flags &= ~MF_STATE;
			}
		}
		if (this.next != null) {
			this.next.propagateState(stateBits);
		}
		if (this.firstChild != null) {
			this.firstChild.propagateState(stateBits);
		}
		this.state = stateBits;
	}


	/**
	 * Folds toggle flags into the word in visiting order: this item, then the later siblings with
	 * their subtrees, then this item's own children. A later item overrides earlier ones on shared
	 * bits; for example, state 0 with an On item of mask 0x2 returns 0x2.
	 */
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

	/**
	 * The steps run in order, so an item with children that also has MF_UP enters the level and
	 * then immediately leaves it. A toggle swaps between On and Off because exactly one of the two
	 * bits is set.
	 */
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

	/**
	 * Returns null when no child's index matches the cursor.
	 */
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

	/**
	 * Returns -1 when no child's index matches the cursor.
	 */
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

	/**
	 * The on and off wording comes from root, the menu being drawn. The arrows treat x as the
	 * label's centre, and each one sits 3 pixels outside the label.
	 */
	private void
	drawItem(Graphics g, int x, int y, MenuItem root, boolean selected, long frametime, boolean drawLabel, boolean drawCursor)
	{
		String line = this.title;

		if ((this.flags & MF_STATE) != 0) {
			line = line + ": " + root.onText;
		}
		if ((this.flags & MF_CLEAR) != 0) {
			line = line + ": " + root.offText;
		}

		if (drawLabel) {
			GameEngine.drawText(g, x, y, line, 8);
		}

		if (selected && drawCursor) {
			int labelWidth = GameEngine.measureText(line);
			int layerId = GameEngine.getLayerId("cursor");
			int arrowWidth = GameEngine.getFrameWidth(layerId, 0);

			int arrowX = x - labelWidth / 2 - arrowWidth - 3;
			int arrowY = y + GameEngine.fontBaseline;

			GameEngine.drawFrame(g, layerId, 0, arrowX, arrowY, arrowWidth, 1, 0x40);
			arrowX = x - labelWidth / 2 + labelWidth + 3;
			GameEngine.drawFrame(g, layerId, 1, arrowX, arrowY, arrowWidth, 1, 0x40);
		}
	}

	private boolean
	drawMenu(Graphics g, int x, int y, int width, int height, long frametime, boolean drawLabels, boolean drawCursor, boolean dodraw)
	{
		int rowHeight = GameEngine.getFontHeight();
		int visibleRows = height/rowHeight;

		// A centered level hides all its items, so only the description shows.
		if (this.owner.centered) {
			for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
				item.flags |= MF_HIDDEN;
			}
		}

		// Converts the cursor from a child index into a row among the visible items.
		int cursorRow = this.owner.cursor;
		int hiddenSelected = 0;
		int lastVisibleIndex = 0;
		int visibleCount = 0;
		for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
			if ((item.flags & MF_HIDDEN) != 0) {
				if (this.owner.cursor == item.index) {
					++hiddenSelected;
				}
				continue;
			}

			if (this.owner.cursor == item.index) {
				cursorRow = visibleCount;
			}
			lastVisibleIndex = item.index;
			++visibleCount;
		}
		/* cursor sits on a hidden item: move it to the last visible one */
		if (hiddenSelected != 0) {
			this.owner.cursor = lastVisibleIndex;
			cursorRow = visibleCount - 1;
		}

		// List height is capped at the rows that fit in the area.
		int listHeight = visibleRows * rowHeight;
		if (visibleCount < visibleRows)
			listHeight = visibleCount * rowHeight;
		int hasUpArrow = 0;
		int hasDownArrow = 0;
		int scrollOffset = 0;
		// Example: 5 rows fit, 10 are visible and cursorRow is 6. The first step uses 4 and moves
		// the offset to 4, then shrinks the step to 3, and the loop stops because 6 is not greater
		// than 6. Both arrows then show, leaving 3 item rows. The loop is capped at 128 steps.
		if (visibleRows != 0 && visibleCount > visibleRows) {
			int pageStep = visibleRows - 1;
			for (int r = 0; cursorRow > scrollOffset + pageStep - 1; ) {
				if (r++ >= 128)
					break;
				scrollOffset += pageStep;
				pageStep = visibleRows - 1;
				if (cursorRow > visibleRows - 1 && visibleCount - scrollOffset > visibleRows - 1) {
					pageStep = visibleRows - 2;
				}
			}
			if (scrollOffset != 0) {
				hasUpArrow = 1;
			}
			if (scrollOffset <= visibleCount - visibleRows) {
				hasDownArrow = 1;
			}
			if (hasUpArrow != 0) {
				--visibleRows;
			}
			if (hasDownArrow != 0) {
				--visibleRows;
			}
		}

		// x and y become the centre of the area, and y is then moved to the top of the list.
		y += height/2;
		x += width/2;
		y -= listHeight/2;

		boolean changed = false;

		// The description is centred at the list top and pushes the list below it, or it sits
		// inside the list area when the level is centered.
		if ((this.owner.flags & MF_DESCRIPTION) != 0) {
			String wrappedDescription = GameEngine.wrapText(this.owner.description, this.wrapWidth, this.wrapHeight, true);
			int descriptionHeight = rowHeight/2 + GameEngine.measureTextBlockHeight(wrappedDescription);
			int descriptionY = y - descriptionHeight/2;
			if (this.owner.centered) {
				descriptionY = y + (listHeight/2 - GameEngine.measureTextBlockHeight(wrappedDescription)/2 +1);
			}
			if (dodraw) {
				GameEngine.drawTextBlock(g, x, descriptionY, 0, 0, wrappedDescription, 0, 0);
			}
			y = descriptionY + descriptionHeight;
		}

		int visibleIndex = 0;
		int rowX = x;
		if (dodraw) {
			int layerId = GameEngine.getLayerId("cursor");
			int cursorYOffset = GameEngine.fontBaseline;
			if (hasUpArrow != 0) {
				GameEngine.drawFrame(g, layerId, 3, x, y + cursorYOffset, 1, 1, 0x48);
				y += rowHeight;
			}
			for (MenuItem item = this.owner.firstChild; item != null; item = item.next) {
				if ((item.flags & MF_HIDDEN) != 0)
					continue;
				// Only rows inside the scroll window are drawn, but visibleIndex counts every
				// visible item so that the even/odd stagger stays stable.
				if (visibleIndex >= scrollOffset && visibleIndex < scrollOffset + visibleRows) {
					if (0 == visibleIndex % 2) {
						rowX = x + this.staggerX;
					} else {
						rowX = x - this.staggerX;
					}
					if (drawLabels || drawCursor) {
						item.drawItem(g, rowX, y, this, this.owner.cursor == item.index, frametime, drawLabels, drawCursor);
					}
					y += rowHeight;
				}
				++visibleIndex;
			}
			if (hasDownArrow != 0) {
				GameEngine.drawFrame(g, layerId, 2, rowX, y + (rowHeight - cursorYOffset), 1, 1, 0x48);
			}
		}

		// Snapshots are refreshed only when nothing is drawn, so paintChanged reports each change
		// once and then returns false.
		if (this.lastScrollOffset != scrollOffset) changed = true;
		if (this.lastState != state) changed = true;
		if (this.lastOwner != this.owner) changed = true;
		if (!dodraw) {
			this.lastScrollOffset = scrollOffset;
			this.lastOwner = this.owner;
			this.lastState = this.state;
		}

		return changed;
	}

	/**
	 * This still changes state: it hides a centered level's items and moves a cursor off a hidden
	 * item.
	 */
	public final boolean
	paintChanged(Graphics g, int x, int y, int width, int height, long frametime)
	{
		return this.drawMenu(g, x, y, width, height, frametime, false, false, false);
	}

	/**
	 * The on and off labels are read from the menu that draws, and the wrap size bounds the
	 * description text.
	 */
	public final void
	setLabels(String onLabel, String offLabel, int wrapWidth, int wrapHeight)
	{
		this.onText = onLabel;
		this.offText = offLabel;
		this.wrapWidth = wrapWidth;
		this.wrapHeight = wrapHeight;
	}

	public final void
	draw(Graphics g, int x, int y, int width, int height, long frametime, boolean drawLabels, boolean drawCursor)
	{
		this.drawMenu(g, x, y, width, height, frametime, drawLabels, drawCursor, true);
	}

} /* class MenuItem */
