/*
 * Each test reaches the root menu through MenuRunner.toRootMenu, opens an item by id with pick,
 * and checks cursor ids, the game state number and message pages as the keys are pressed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The mode page, high scores, help/about, the link and layout debug from the root menu. */
public class MenuTest extends MenuRunner {
    /**
     * The mode page has three entries (800, 801, 804), and LEFT and RIGHT wrap around them at both
     * ends. On the root menu with no game running, BACK leaves both the cursor and state 1
     * unchanged.
     */
    @Test
    public void newGameOpensModePagePagedWithLeftRight() {
        toRootMenu();
        pick(102);
        waitFor(() -> GameScreen.activeMenu.owner.itemId == 102, 2000);
        assertEquals(800, GameScreen.activeMenu.getCurrentId());
        press(RIGHT);
        assertEquals(801, GameScreen.activeMenu.getCurrentId());
        press(RIGHT);
        assertEquals(804, GameScreen.activeMenu.getCurrentId());
        press(RIGHT);
        assertEquals(800, GameScreen.activeMenu.getCurrentId());
        press(LEFT);
        assertEquals(804, GameScreen.activeMenu.getCurrentId());
        press(BACK);
        waitFor(() -> GameScreen.activeMenu.owner == GameScreen.rootMenu, 2000);
        press(BACK);  // back on the top menu with no game running: nothing happens
        assertSame(GameScreen.rootMenu, GameScreen.activeMenu.owner);
        assertEquals(102, GameScreen.activeMenu.getCurrentId());
        assertEquals(1, GameScreen.state);
    }

    /**
     * Help (105) opens two pages, and RIGHT stops at the last one. About (104) has a single page.
     * Both FIRE and OK close the message and return to state 1.
     */
    @Test
    public void helpHasTwoPagesAndAboutShowsVersion() {
        toRootMenu();
        pick(105);
        waitFor(() -> GameScreen.state == 6 && GameScreen.messagePages != null, 3000);
        assertEquals(GameScreen.textTable[54], GameScreen.messageText);
        assertEquals(2, GameScreen.pageCount);
        assertEquals(0, GameScreen.page);
        press(RIGHT);
        assertEquals(1, GameScreen.page);
        press(RIGHT);  // the last page stays
        assertEquals(1, GameScreen.page);
        press(FIRE);
        waitFor(() -> GameScreen.state == 1, 3000);
        pick(104);
        waitFor(() -> GameScreen.state == 6 && GameScreen.messagePages != null, 3000);
        assertTrue(GameScreen.messageText.contains("Version 1.0.0"));
        assertEquals(1, GameScreen.pageCount);
        press(OK);
        waitFor(() -> GameScreen.state == 1, 3000);
    }

    @Test
    public void highScoresHaveThreePages() {
        toRootMenu();
        pick(123);
        waitFor(() -> GameScreen.state == 10 && GameScreen.messagePages != null, 3000);
        assertEquals(3, GameScreen.pageCount);
        assertTrue(((String) GameScreen.messagePages.elementAt(0)).contains("50"));
        assertTrue(((String) GameScreen.messagePages.elementAt(1)).contains("100"));
        assertTrue(((String) GameScreen.messagePages.elementAt(2)).contains("05:00"));  // seconds as a time
        press(RIGHT);
        assertEquals(1, GameScreen.page);
        press(RIGHT);
        assertEquals(2, GameScreen.page);
        press(LEFT);
        assertEquals(1, GameScreen.page);
        press(FIRE);
        waitFor(() -> GameScreen.state == 1, 3000);
    }

    /**
     * Item 0 opens a submenu. UP from its first item wraps to the last one, 135, and FIRE on it
     * sends one platform request with the fixed address and then returns to the root menu.
     */
    @Test
    public void linkItemRequestsTheWapLink() {
        toRootMenu();
        pick(0);
        waitFor(() -> GameScreen.activeMenu.owner.itemId == 0, 2000);
        press(UP);
        assertEquals(135, GameScreen.activeMenu.getCurrentId());
        press(FIRE);
        waitFor(() -> !requests.isEmpty(), 2000);
        assertEquals("http://localhost/", requests.get(0));
        waitFor(() -> GameScreen.activeMenu.owner == GameScreen.rootMenu, 2000);
    }

    /**
     * Once the key sequence turns layout debug on, LEFT and RIGHT change the width by one and DOWN
     * adds one to the height. FIRE restores the saved size, and STAR turns debug off again.
     */
    @Test
    public void layoutDebugSequenceResizesAndFireRestores() {
        toRootMenu();
        int w = GameScreen.layoutWidth, h = GameScreen.layoutHeight;
        press(RIGHT, RIGHT, RIGHT, STAR, RIGHT);  // the last RIGHT also widens by one
        assertTrue(GameScreen.layoutDebug);
        assertEquals(w + 1, GameScreen.layoutWidth);
        press(LEFT, LEFT, DOWN);
        assertEquals(w - 1, GameScreen.layoutWidth);
        assertEquals(h + 1, GameScreen.layoutHeight);
        press(FIRE);
        assertEquals(w, GameScreen.layoutWidth);
        assertEquals(h, GameScreen.layoutHeight);
        press(STAR);
        assertFalse(GameScreen.layoutDebug);
    }
}
