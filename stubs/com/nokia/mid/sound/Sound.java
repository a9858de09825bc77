package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's sound API (com.nokia.mid.sound.Sound), with only
 * the members SoundPlayer calls. It plays nothing.
 */
public class Sound {
	private byte[] data;

	private int type;

	private int gain;

	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loops) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
