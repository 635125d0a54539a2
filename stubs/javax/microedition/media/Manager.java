/*
 * Stand-in for javax.microedition.media.Manager of JSR-135 (Mobile Media API). MicroEmulator 2.0.4's
 * own Manager (microemu-midp) makes no player for a locator and names no content types, and its
 * JSR-135 module is not served. This one takes the place of that class on the classpath: it reads a
 * locator through the Generic Connection Framework and hands the stream to the emulator's own sampled
 * and MIDI players, the same ones its stream players are. Only the members the project calls.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	private static final PCTone pcTone = new PCTone();

	/** The types the emulator's players take, whatever the protocol */
	public static String[] getSupportedContentTypes(String protocol) {
		return new String[] { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi" };
	}

	/** A player for a file or URL; the type is taken from the name's extension */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		String name = locator.toLowerCase();
		String extension = name.substring(name.lastIndexOf('.') + 1);
		return createPlayer(Connector.openInputStream(locator), extension.startsWith("mid") ? "audio/midi"
				: extension.equals("mp3") ? "audio/mpeg" : extension.equals("au") ? "audio/basic" : "audio/x-wav");
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		Player player;
		if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			try {
				sampled.open(stream, type);
			} catch (IllegalArgumentException noSoundLine) {
				// a machine without a sound device: the player plays nothing
			}
			player = sampled;
		} else if ("audio/midi".equals(type)) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midi.open(stream, type);
			player = midi;
		} else {
			return null;
		}
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		try {
			pcTone.play(note, duration, volume);
		} catch (IllegalArgumentException noSoundLine) {
			// a machine without a sound device: no tone
		}
	}
}
