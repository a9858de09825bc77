/*
 * Plays one sound at a time, choosing by extension between a MIDI file through the MMAPI Player
 * and an OTT tone through the Nokia Sound class. play first stops whatever is playing. It then
 * reuses cached data if the file was played before; otherwise it loads the bytes through
 * BaseCanvas.loadBytes, starts them and caches them. currentPlayer and currentType record the
 * active sound so stop knows which API to call.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	/**
	 * Maps a file name to its raw bytes for MIDI and to the built Sound object for OTT.
	 */
	private Hashtable soundCache;

	private Object currentPlayer;

	private Object previousPlayer;

	private ByteArrayInputStream midiStream;

	private byte[] soundData;

	private boolean cacheEnabled;

	private String currentType;

	public SoundPlayer() {
		soundCache = new Hashtable();
		currentPlayer = null;
		previousPlayer = null;
		midiStream = null;
		soundData = null;
		cacheEnabled = true;
		currentType = null;
		if (!cacheEnabled) {
			soundCache = null;
			System.gc();
		}
	}

	public final void play(String fileName, int loopCount, int volume) {
		boolean useFallback = true;
		String soundFileName = null;
		String extension = "";
		int loopValue = 0;
		int volLevel = 0;
		// A name without a dot after its first character gets ".mid" appended, so "theme" becomes
		// "theme.mid".
		if (fileName != null && fileName.indexOf(".") > 0) {
			extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
			soundFileName = fileName;
		} else {
			extension = "mid";
			soundFileName = new StringBuffer().append(fileName).append(".").append(extension).toString();
		}
		// Runs before the volume check, so a call with zero volume just silences the current
		// sound.
		stop();
		currentType = extension;
		if (volume <= 0) {
			return;
		}
		// Volume is capped at 100, and any loop count outside 1..200 becomes 200, so -1 gives 200.
		volLevel = volume > 100 ? 100 : volume;
		loopValue = loopCount > 0 && loopCount <= 200 ? loopCount : 200;
		// Any exception while loading or playing is swallowed, so a missing file simply plays
		// nothing.
		try {
			if (cacheEnabled) {
				if (soundCache.containsKey(soundFileName)) {
					if (extension.equals("mid")) {
						if (currentPlayer != null) {
							previousPlayer = currentPlayer;
						}
						midiStream = new ByteArrayInputStream((byte[])soundCache.get(soundFileName));
						currentPlayer = Manager.createPlayer(midiStream, "audio/midi");
						((Player)currentPlayer).setLoopCount(loopValue > 0 ? loopValue : 99);
						((Player)currentPlayer).realize();
						((VolumeControl)((Player)currentPlayer).getControl("VolumeControl")).setLevel(volLevel);
						((Player)currentPlayer).prefetch();
						((Player)currentPlayer).start();
						if (previousPlayer != null) {
							((Player)previousPlayer).stop();
							((Player)previousPlayer).deallocate();
							((Player)previousPlayer).close();
						}
					} else if (extension.equals("ott")) {
						// A cached OTT sound reuses the same Sound object, with gain scaled to
						// 0..250, so volume 40 gives 100.
						currentPlayer = soundCache.get(soundFileName);
						((Sound)currentPlayer).setGain((250 * volLevel) / 100);
						((Sound)currentPlayer).play(loopValue);
					}
					useFallback = false;
				} else {
					useFallback = true;
				}
			}
			// Extensions other than mid and ott reach neither branch, so nothing plays although
			// currentType is set.
			if (useFallback) {
				if (extension.equals("mid")) {
					soundData = BaseCanvas.loadBytes(soundFileName);
					midiStream = new ByteArrayInputStream(soundData);
					Player midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
					midiPlayer.setLoopCount(loopValue);
					midiPlayer.realize();
					midiPlayer.prefetch();
					((VolumeControl)midiPlayer.getControl("VolumeControl")).setLevel(volLevel);
					midiPlayer.start();
					currentPlayer = midiPlayer;
					if (cacheEnabled) {
						soundCache.put(soundFileName, soundData);
					}
				} else if (extension.equals("ott")) {
					soundData = BaseCanvas.loadBytes(soundFileName);
					Sound ottSound = new Sound(soundData, 1);
					ottSound.setGain((250 * volLevel) / 100);
					ottSound.play(loopValue);
					currentPlayer = ottSound;
					if (cacheEnabled) {
						soundCache.put(soundFileName, currentPlayer);
					}
					// Only the MIDI branch keeps soundData; here the reference is dropped once the
					// Sound is built.
					soundData = null;
				}
			}
		} catch (Exception e) {
		}
	}

	public final void stop() {
		// Returns at once when nothing has played yet or the last sound was already stopped.
		if (currentPlayer == null || currentType == null) {
			return;
		}
		if (currentType.equals("mid")) {
			try {
				((Player)currentPlayer).stop();
				((Player)currentPlayer).deallocate();
				((Player)currentPlayer).close();
				System.gc();
			} catch (Exception e) {
			}
		} else if (currentType.equals("ott")) {
			try {
				((Sound)currentPlayer).stop();
			} catch (Exception e) {
			}
		}
		// Cleared so a second stop call does nothing.
		currentPlayer = null;
	}
}
