import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// Music and effects: one SoundPlayer per resource /snd<id>.mid. Setting 1 is the sound
// level: 0 = off, 1..levelVolumes.length = quiet..loud.
public final class Sound {

	// MIDI channel volume (0..127) for each sound level 1..n; the player volume follows it
	public static byte[] levelVolumes = { 42, 84, 127 };

	private static final int COUNT = 23;
	// ids below this are music and loop; the others are effects played once
	private static final int MUSIC_IDS = 6;

	private static SoundPlayer[] players;
	private static int current = -1;

	// builds the players from the sound files present
	public static void init() {
		players = new SoundPlayer[COUNT];
		for (int id = 0; id < COUNT; id++) {
			byte[] data = read("/snd" + id + ".mid");
			if (data != null) {
				players[id] = new SoundPlayer(0, data);
				if (id < MUSIC_IDS) {
					// A loop count of -1 repeats the player without end, so only ids 0..5 loop;
					// the other ids play once.
					players[id].setLoopCount(-1);
				}
			}
		}
	}

	private static byte[] read(String path) {
		InputStream in = Sound.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reading stops when read returns -1 at the end of the stream. A stream that throws
			// gives null, like a missing file.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// stops the sounds and plays sound id, unless the sound is off
	public static void play(int id) {
		int level = Device.getByteSetting(1);
		// Level 0 or a missing file returns before stopAll, so whatever is playing goes on.
		if (level == 0 || players[id] == null) {
			return;
		}
		// Only one player sounds at a time.
		stopAll();
		current = id;
		players[id].setVolume(volume(level));
		players[id].play();
	}

	public static void stopAll() {
		Component.stopAll();
	}

	// the volume of a MIDI channel of the sound playing
	public static void setChannelVolume(int channel, int volume) {
		if (current >= 0) {
			players[current].setChannelVolume(channel, volume);
		}
	}

	// applies a new sound level (setting 1): 0 stops the sounds, others set the volume
	public static void setLevel(int level) {
		if (level == 0) {
			stopAll();
		} else if (current >= 0) {
			players[current].setVolume(volume(level));
		}
	}

	// player volume 0..100 for a sound level
	private static int volume(int level) {
		// Level must be 1..levelVolumes.length, and callers take 0 first. For example, level 1
		// gives 42 * 100 / 127 = 33, level 2 gives 66 and level 3 gives 100.
		return levelVolumes[level - 1] * 100 / 127;
	}
}
