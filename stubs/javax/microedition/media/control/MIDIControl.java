// Stands in for the phone's media API (JSR-135 MMAPI): MicroEmulator 2.0.4 lacks this interface,
// and SoundPlayer casts to it. Only the member that the game calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
	void setChannelVolume(int channel, int volume);
}
