import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.log.Logger;

/**
 * Base of the game's tests: runs GameMIDlet in MicroEmulator's headless runtime inside this JVM
 * (one JVM per test class, see pom.xml), with the properties of GameMIDlet.jad and an RMS in memory.
 * A test class extends it and reads the game's static fields directly.
 */
public abstract class MidletRunner {
    /**
     * Phone keypad keys as character codes ('2' up, '4' left, '6' right, '8' down, '5' fire, '*',
     * '#'); OK and BACK are the negative soft-key codes.
     */
    public static final int UP = 50, LEFT = 52, RIGHT = 54, DOWN = 56, FIRE = 53, STAR = 42, POUND = 35,
            OK = -6, BACK = -7;
    private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
    /** URLs passed to platformRequest; the headless runtime answers false to each. */
    public static final List<String> requests = new CopyOnWriteArrayList<String>();
    public static GameMIDlet midlet;
    private static String error = "";

    /** Starts GameMIDlet once per JVM and waits until its canvas is shown. */
    @BeforeClass
    public static synchronized void start() {
        // The MIDlet and its static state live for the whole JVM, so a second call returns at once
        // and keeps the running instance.
        if (midlet != null) {
            return;
        }
        Logger.setLocationEnabled(false);
        // Registered before Headless.main so that messages raised while the MIDlet starts are
        // caught too.
        Message.addListener((level, title, text, e) -> {
            // platformRequest URLs are recognised only by this message prefix; the text after it
            // is kept as the URL.
            if (text.startsWith(REQUEST)) {
                requests.add(text.substring(REQUEST.length()));
            } else if (level == Message.ERROR) {
                // Collected so that shown() can say why GameMIDlet failed to start.
                error += text + " " + e + "\n";
            }
        });
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "GameMIDlet", "--propertiesjad", "GameMIDlet.jad"});
        shown();
    }

    /**
     * The next start: ends the MIDlet the way its loop does (loopThread = null, then destroyApp and
     * notifyDestroyed) unless it has ended already, then starts a new GameMIDlet on the same RMS.
     * Static fields keep their values except where the new instance sets them.
     */
    public static GameScreen restart() {
        GameMIDlet old = midlet;
        // Clearing loopThread ends the game loop, which then destroys the MIDlet; the wait below
        // ends when a different MIDlet, or none, is current.
        GameScreen.loopThread = null;
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old, 5000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        shown();
        return midlet.canvas;
    }

    private static void shown() {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
            throw new AssertionError("GameMIDlet did not start: " + error);
        }
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Returns only once the canvas is the current displayable, so keys sent afterwards reach
        // the game.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() == midlet.canvas, 5000);
    }

    /**
     * Presses and releases each key in turn, each held long enough for the game loop to see it,
     * once no menu or dialog is sliding (the game ignores keys during a slide).
     */
    public static void press(int... keys) {
        for (int key : keys) {
            // Settling before every key, not once, is needed because a key can itself start a
            // slide that would swallow the next key.
            settle();
            hold(key, 60);
        }
    }

    /** Waits until no slide has been under way for 150 ms. */
    public static void settle() {
        long quietSince = System.currentTimeMillis();
        // quietSince moves forward whenever a slide is seen, so this returns only after 150 ms in
        // a row without one, and never in under 150 ms.
        while (System.currentTimeMillis() - quietSince < 150) {
            if (GameScreen.sliding || GameScreen.slidingOut) {
                quietSince = System.currentTimeMillis();
            }
            sleep(10);
        }
    }

    public static void hold(int key, long ms) {
        midlet.canvas.keyPressed(key);
        sleep(ms);
        midlet.canvas.keyReleased(key);
        // A gap after the release, so that a repeated key is seen as a new press.
        sleep(60);
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the clock, so a condition that already holds returns even
        // with a zero timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }
}
