package com.selnedex.productions.atari800.badapplehd;

import java.util.Arrays;

/**
 * Tile of 8 pixels per line, one byte per line, top line first, bit 7 the leftmost pixel. Tiles
 * are equal and ordered by content.
 */
public final class Tile implements Comparable<Tile> {

	private final byte[] bytes;

	/**
	 * Creates a tile.
	 * 
	 * @param bytes
	 *            the lines of the tile, must not be <code>null</code>
	 */
	public Tile(byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("Parameter 'bytes' must not be null.");
		}
		this.bytes = bytes;
	}

	/**
	 * Gets the lines of the tile.
	 * 
	 * @return The lines of the tile, not <code>null</code>.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * Creates the inverted tile, with every pixel flipped.
	 * 
	 * @return The inverted tile, not <code>null</code>.
	 */
	public Tile createInverse() {
		byte[] inverseBytes = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			inverseBytes[i] = (byte) ~bytes[i];
		}
		return new Tile(inverseBytes);
	}

	@Override
	public int compareTo(Tile other) {
		return Arrays.compare(bytes, other.bytes);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Tile && Arrays.equals(bytes, ((Tile) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
