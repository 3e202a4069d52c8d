package com.selnedex.productions.atari800.badapplehd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered set of tiles, one charset of the output.
 */
public final class TileSet {

	private final int bytesPerTile;
	private final List<Tile> tiles = new ArrayList<Tile>();
	private final Map<Tile, Integer> tileIndexMap = new HashMap<Tile, Integer>();

	/**
	 * Creates an empty tile set.
	 * 
	 * @param bytesPerTile
	 *            the bytes per tile
	 */
	public TileSet(int bytesPerTile) {
		this.bytesPerTile = bytesPerTile;
	}

	/**
	 * Adds a tile at the end.
	 * 
	 * @param tile
	 *            the tile, must not be <code>null</code>
	 */
	public void add(Tile tile) {
		if (tile == null) {
			throw new IllegalArgumentException("Parameter 'tile' must not be null.");
		}
		tileIndexMap.put(tile, Integer.valueOf(tiles.size()));
		tiles.add(tile);
	}

	/**
	 * Gets the index of a tile.
	 * 
	 * @param tile
	 *            the tile
	 * @return The index of the tile or -1 if the tile set does not contain it.
	 */
	public int indexOf(Tile tile) {
		Integer index = tileIndexMap.get(tile);
		return index == null ? -1 : index.intValue();
	}

	/**
	 * Gets the number of tiles.
	 * 
	 * @return The number of tiles.
	 */
	public int getSize() {
		return tiles.size();
	}

	/**
	 * Gets the bytes per tile.
	 * 
	 * @return The bytes per tile.
	 */
	public int getBytesPerTile() {
		return bytesPerTile;
	}

	/**
	 * Gets the tiles in order as one byte array.
	 * 
	 * @return The array of size times bytes per tile bytes, not <code>null</code>.
	 */
	public byte[] getTilesAsBytes() {
		byte[] bytes = new byte[tiles.size() * bytesPerTile];
		for (int i = 0; i < tiles.size(); i++) {
			System.arraycopy(tiles.get(i).getBytes(), 0, bytes, i * bytesPerTile, bytesPerTile);
		}
		return bytes;
	}
}
