package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's sound API (com.nokia.mid.sound.Sound), with only
 * the members SoundPlayer calls. It plays nothing.
 */
public class Sound {
	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
