package com.selnedex.productions.atari800.badapplehd;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sequence of frames read from a tile stream and a sound stream.
 */
public final class FrameSequence {

	/** The screen layout. */
	public final Screen screen;
	/** The sound layout. */
	public final Sound sound;
	/** The frames. */
	public final List<Frame> frames = new ArrayList<Frame>();

	/**
	 * Creates an empty frame sequence.
	 * 
	 * @param screen
	 *            the screen layout, must not be <code>null</code>
	 * @param sound
	 *            the sound layout, must not be <code>null</code>
	 */
	public FrameSequence(Screen screen, Sound sound) {
		if (screen == null) {
			throw new IllegalArgumentException("Parameter 'screen' must not be null.");
		}
		if (sound == null) {
			throw new IllegalArgumentException("Parameter 'sound' must not be null.");
		}
		this.screen = screen;
		this.sound = sound;
	}

	/**
	 * Reads frames until the tile stream ends or the maximum number of frames is reached. A
	 * sound stream that ends early leaves the remaining sound bytes zero.
	 * 
	 * @param tileInputStream
	 *            the tile stream, must not be <code>null</code>
	 * @param soundInputStream
	 *            the sound stream, must not be <code>null</code>
	 * @param maxFrames
	 *            the maximum number of frames
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public void readFrom(InputStream tileInputStream, InputStream soundInputStream, int maxFrames) throws IOException {
		if (tileInputStream == null) {
			throw new IllegalArgumentException("Parameter 'tileInputStream' must not be null.");
		}
		if (soundInputStream == null) {
			throw new IllegalArgumentException("Parameter 'soundInputStream' must not be null.");
		}
		while (frames.size() < maxFrames) {
			Tile[] tiles = new Tile[screen.tiles];
			for (int i = 0; i < tiles.length; i++) {
				byte[] bytes = new byte[screen.bytesPerTile];
				if (tileInputStream.readNBytes(bytes, 0, bytes.length) < bytes.length) {
					return;
				}
				tiles[i] = new Tile(bytes);
			}
			byte[] soundMemory = new byte[sound.soundMemorySize];
			soundInputStream.readNBytes(soundMemory, 0, soundMemory.length);
			frames.add(new Frame(screen, tiles, soundMemory));
		}
	}
}
