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
		Display.getDisplay(this).setCurrent(canvas);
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
		destroyApp(false);
		notifyDestroyed();
	}

} /* class GameMIDlet */
