import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** MenuItem: cursor movement, state masks, submenus and lookup by id. */
public class MenuRulesTest {
    private MenuItem root, a, hidden, sub, c, music, sound, plain, back;

    /** root: a(1) | hidden(2, 0x40) | sub(3: back(111, 0x20) | music(4, mask 512) | sound(8, mask 4096) | plain(mask 64)) | c(4) */
    @Before
    public void build() {
        root = new MenuItem(0, 100, 0, "root");
        // The root owns itself; owner is the menu whose children the cursor walks.
        root.owner = root;
        a = root.addItem(0, 1, 0, "a");
        hidden = root.addItem(0x40, 2, 0, "hidden");
        sub = root.addItem(0, 3, 0, "sub");
        c = root.addItem(0, 4, 0, "c");
        back = sub.addItem(0x20, 111, 0, "back");
        music = sub.addItem(0x04, 114, 512, "music");
        sound = sub.addItem(0x08, 115, 4096, "sound");
        plain = sub.addItem(0, 116, 64, "plain");
    }

    @Test(timeout = 5000)
    public void moveCursorWrapsBothWaysAndSkipsHiddenItems() {
        // The first argument moves up when -1, the second moves down when 1.
        root.moveCursor(0, 1);
        assertSame(sub, root.getCurrentItem());      // index 1 is hidden
        root.moveCursor(-1, 0);
        assertSame(a, root.getCurrentItem());
        root.moveCursor(-1, 0);
        assertSame(c, root.getCurrentItem());        // wraps to the last index
        root.moveCursor(0, 1);
        assertSame(a, root.getCurrentItem());        // wraps to 0
        root.moveCursor(-1, 1);                      // down wins over up
        assertSame(sub, root.getCurrentItem());
        a.flags = sub.flags = c.flags = 0x40;
        root.moveCursor(0, 1);                       // every item hidden: one round, then stays
        assertSame(sub, root.getCurrentItem());
    }

    @Test
    public void propagateStateSetsToggleFlagsByMaskAndComputeStateCollectsThem() {
        // Items flagged 0x04 or 0x08 get 0x04 when their mask is in the state and 0x08 when it is
        // not.
        root.propagateState(4096 | 64);
        assertEquals(0x08, music.flags);                     // 512 not in state: cleared
        assertEquals(0x04, sound.flags);                     // 4096 in state: set
        assertEquals(0, plain.flags);                        // no toggle flag: untouched
        assertEquals(0x20, back.flags);
        // The state is also kept on the items, c included.
        assertEquals(4096 | 64, c.state);

        music.flags = 0x04;
        // 0x04 items add their mask, 0x08 items remove it, other bits are kept: 1 stays set.
        assertEquals(512 | 4096 | 1, root.computeState(1));  // set adds, no flag keeps
        sound.flags = 0x08;
        assertEquals(512, root.computeState(4096));          // clear removes
    }

    @Test
    public void activateEntersSubmenuTogglesAndUpItemReturns() {
        root.selectById(3);
        root.activate();
        // Entering a submenu makes it the owner, with the cursor on its first item, back (111).
        assertSame(sub, root.owner);
        assertEquals(111, root.getCurrentId());
        root.selectById(114);
        root.activate();
        assertEquals(0x08, music.flags);                     // toggled set -> clear
        root.activate();
        assertEquals(0x04, music.flags);
        assertSame(sub, root.owner);
        root.selectById(111);
        // 0x20 marks the up item: it returns to the parent with the cursor on the submenu's entry.
        root.activate();
        assertSame(root, root.owner);
        assertEquals(3, root.getCurrentId());
    }

    @Test
    public void selectByIdLooksAtOwnerChildrenAndSetItemFlagsFindsNestedItems() {
        root.selectById(4);
        assertEquals(4, root.getCurrentId());
        root.selectById(115);                                // not a child of the owner: no move
        assertEquals(4, root.getCurrentId());
        // A cursor past the last child gives id -1 and no item.
        root.owner.cursor = 9;
        assertEquals(-1, root.getCurrentId());
        assertNull(root.getCurrentItem());

        root.setItemFlags(116, 0x40);
        assertEquals(0x40, plain.flags);
        root.setItemFlags(999, 0x40);                        // unknown id: nothing changes
        // setItemFlags reaches the root itself as well as nested items.
        root.setItemFlags(100, 0x02);
        assertEquals(0x02, root.flags);
    }
}
