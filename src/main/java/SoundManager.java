/*
 * Plays short WAV effects and MIDI music through MMAPI players, keeping one player of each kind.
 * playSfx builds its player from bytes cached by loadWav, so an index must be loaded first. MIDI
 * is streamed from its resource on every start. audioEnabled gates both kinds; sfxEnabled and
 * midiEnabled gate each one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public class SoundManager {
	public static boolean audioEnabled = false;

	public static byte[][] wavData = new byte[20][];
	/**
	 * Loads /sound/<index>.wav once. A missing resource or read error is printed and leaves the
	 * slot null, so a later call tries again.
	 */
	public static void loadWav(int resIndex) {
		
		if (wavData[resIndex] == null) {
			InputStream is = "".getClass().getResourceAsStream("/sound/" + resIndex + ".wav");
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				for (int n; (n = is.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				wavData[resIndex] = out.toByteArray();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static javax.microedition.media.Player sfxPlayer = null;
	public static boolean sfxEnabled = true;
	public static int sfxVolume = 60;
	public static void playSfx(int resIndex, int repeat) {
		if (!audioEnabled || !sfxEnabled)
			return;
		if (sfxPlayer != null) {
			
			// A new effect is dropped while the previous one is still playing, rather than cutting
			// it off.
			if (sfxPlayer.getState() == javax.microedition.media.Player.STARTED)
				return;
		}
		try {
			if (sfxPlayer != null) {
				sfxPlayer.close();
				sfxPlayer = null;
			}
		} catch (Exception e) {
			
		}
		try {

			// If this index was never loaded, the null data makes this throw. The catch below
			// prints the error and the effect is skipped.
			sfxPlayer = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(
					wavData[resIndex]), "audio/x-wav");
			sfxPlayer.setLoopCount(repeat);
			sfxPlayer.prefetch();
			VolumeControl volumeControl = (VolumeControl) sfxPlayer.getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(sfxVolume);
			sfxPlayer.start();
		} catch (Exception e) {
			System.out.println(" wav " + resIndex + "  err!!!!!!!");
			e.printStackTrace();
		}
	}

	
	public static void stopSfx() {
		try {
			if (sfxPlayer != null) {
				sfxPlayer.stop();
				sfxPlayer.close();
			}
		} catch (Exception e) {
			
		}
	}

	private static javax.microedition.media.Player midiPlayer = null;
	public static int currentMidi = -1;

	
	public static boolean midiEnabled = true;
	public static int midiVolume = 80;

	
	public static void playMidi(int midiIndex, int repeat) {
		// Index 0 means no music. A request for the track already playing is ignored, so it is not
		// restarted.
		if(midiIndex == 0)
			return;						//不播
		if (!audioEnabled || !midiEnabled || currentMidi == midiIndex)
			return;
		stopMidi();
		currentMidi = midiIndex;
		
		try {
			midiPlayer = javax.microedition.media.Manager.createPlayer("".getClass().getResourceAsStream("/sound/" + midiIndex + ".mid"), "audio/midi");
			midiPlayer.setLoopCount(repeat);
			midiPlayer.prefetch();
			VolumeControl volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
			if (volumeControl != null)
				volumeControl.setLevel(midiVolume);
			midiPlayer.start();
		} catch (Exception e) {
			// Cleared so a later request for the same index tries again instead of being ignored.
			currentMidi = -1;
			System.out.println(" midi " + midiIndex + "  err!!!!!!!");
			e.printStackTrace();
		}
	}

	
	public static void stopMidi() {
		try {
			if (midiPlayer != null) {
				// currentMidi is cleared only when a player exists.
				currentMidi = -1;
				midiPlayer.stop();
				midiPlayer.close();
			}
		} catch (Exception e) {
			
		}
	}
}
