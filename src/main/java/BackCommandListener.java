/*
 * Switches the display back to PlatformMIDlet.previousDisplayable whenever any command fires,
 * ignoring which command and screen raised it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {

	BackCommandListener() { }
	
	public final void commandAction(Command c, Displayable d) {
		PlatformMIDlet.display.setCurrent( PlatformMIDlet.previousDisplayable);
	}
	
}
