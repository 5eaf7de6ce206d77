/** Helpers for the menu tests: reach the root menu and pick items by key. */
public abstract class MenuRunner extends MidletRunner {
    /** Waits for the menu, answers the sound question with No if it is shown. */
    public static void toRootMenu() {
        waitFor(() -> GameScreen.resourcesLoaded && GameScreen.state == 1, 10000);
        // FIRE answers the sound question with its current item, No.
        if (GameScreen.activeMenu == GameScreen.soundMenu) {
            press(FIRE);
        }
        waitFor(() -> GameScreen.state == 1 && GameScreen.activeMenu.owner == GameScreen.rootMenu, 3000);
    }

    /** Moves the cursor down to the item with this id in the open menu, then presses fire. */
    public static void pick(int id) {
        // At most 60 steps, so a missing id fails instead of circling a wrapping menu forever.
        for (int i = 0; i < 60 && GameScreen.activeMenu.getCurrentId() != id; i++) {
            press(DOWN);
        }
        if (GameScreen.activeMenu.getCurrentId() != id) {
            throw new AssertionError("no item " + id + " under " + GameScreen.activeMenu.owner.itemId);
        }
        press(FIRE);
    }
}
