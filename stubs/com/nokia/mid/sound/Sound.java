// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound.Sound), which no registry serves.
// The device plays nothing here: it only keeps the tune and whether it is playing.
package com.nokia.mid.sound;

public class Sound {
	byte[] data;
	int type;
	boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loop) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
