/*
 * Lifecycle entry for the platform: startApp stores the Display and this MIDlet in static fields,
 * builds the full-screen GameView and starts its thread on the first call, and only re-shows that
 * view on later resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PlatformMIDlet extends MIDlet {

	static Display display;
	static MIDlet midlet;
	static Displayable previousDisplayable;

	private GameView view;

	protected void startApp() {
		midlet = this;
		display = Display.getDisplay(this);
		if (view == null) {
			view = new GameView();
			view.setFullScreenMode(true);
			// GameView.run shows the view itself: a second setCurrent here ends with it hidden
			view.startThread();
		} else {
			display.setCurrent(view);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// Shutdown goes through GameView.stopGame, the same path that Resources.exit uses.
		GameView.stopGame();
	}
}
