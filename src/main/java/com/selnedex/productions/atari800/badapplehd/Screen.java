package com.selnedex.productions.atari800.badapplehd;

/**
 * Layout of a screen of tiles.
 */
public final class Screen {

	/** Bytes per tile, one byte per line of 8 pixels. */
	public final int bytesPerTile;
	/** Number of tile columns. */
	public int columns;
	/** Number of tile rows. */
	public int rows;
	/** Number of tiles, columns times rows. */
	public int tiles;

	/**
	 * Creates a screen.
	 * 
	 * @param bytesPerTile
	 *            the bytes per tile
	 */
	public Screen(int bytesPerTile) {
		this.bytesPerTile = bytesPerTile;
	}
}
