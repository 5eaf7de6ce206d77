import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
extends MIDlet
{
	public GameScreen canvas = null;

	public GameMIDlet() {
		canvas = new GameScreen(this);
	}

	public void
	startApp()
	{
		// MicroEmulator hides (pauses) the canvas after showing it when it is set again on resume
		if (Display.getDisplay(this).getCurrent() != canvas)
			Display.getDisplay(this).setCurrent(canvas);
		// Runs on the first start and on every resume.
		GameScreen.resumeGame();
	}

	public void
	pauseApp()
	{
		GameScreen.pauseGame();
	}

	public void
	destroyApp(boolean unconditional)
	{
		GameScreen.pauseGame();
	}

	public final void
	quit()
	{
		// notifyDestroyed does not call destroyApp, so the game is paused here before the MIDlet
		// ends.
		destroyApp(false);
		notifyDestroyed();
	}

} /* class GameMIDlet */
