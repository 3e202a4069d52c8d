package com.selnedex.productions.atari800.badapplehd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Frame of tiles, row by row, and its conversion to screen memory and tile sets.
 */
public final class Frame {

	/** Maximum number of tiles in a tile set, as bit 7 of a screen memory byte means inverse. */
	public static final int MAX_TILE_SET_SIZE = 128;

	private final Screen screen;
	/** The tiles, row by row. */
	public final Tile[] tiles;
	/** The sound bytes of the frame. */
	public final byte[] soundMemory;
	/** Each distinct tile of the frame and how often the frame shows it. */
	public final Map<Tile, Long> tileCountMap = new TreeMap<Tile, Long>();

	/**
	 * Screen memory after {@link #convert()}: one byte per cell, the low 7 bits the index of the
	 * tile in the tile set of its row, bit 7 set if the cell shows the tile inverted.
	 */
	public byte[] screenMemory;
	/** Index of the tile set of each row after {@link #convert()}. */
	public int[] tileSetTable;
	/** Tile sets after {@link #convert()}, tile 0 of each the blank tile. */
	public List<TileSet> tileSets;

	/**
	 * Creates a frame.
	 * 
	 * @param screen
	 *            the screen, must not be <code>null</code>
	 * @param tiles
	 *            the tiles, row by row, must not be <code>null</code>
	 * @param soundMemory
	 *            the sound bytes, must not be <code>null</code>
	 */
	public Frame(Screen screen, Tile[] tiles, byte[] soundMemory) {
		if (screen == null) {
			throw new IllegalArgumentException("Parameter 'screen' must not be null.");
		}
		if (tiles == null) {
			throw new IllegalArgumentException("Parameter 'tiles' must not be null.");
		}
		if (soundMemory == null) {
			throw new IllegalArgumentException("Parameter 'soundMemory' must not be null.");
		}
		this.screen = screen;
		this.tiles = tiles;
		this.soundMemory = soundMemory;
		for (Tile tile : tiles) {
			tileCountMap.merge(tile, Long.valueOf(1), Long::sum);
		}
	}

	/**
	 * Gets the number of distinct tiles of the frame.
	 * 
	 * @return The number of distinct tiles.
	 */
	public int getUsedTilesCount() {
		return tileCountMap.size();
	}

	/**
	 * Fills {@link #screenMemory}, {@link #tileSetTable} and {@link #tileSets}. Rows share a tile
	 * set while it has room for their new tiles, and a tile whose inverse is in the tile set takes
	 * no entry of its own.
	 */
	public void convert() {
		screenMemory = new byte[screen.tiles];
		tileSetTable = new int[screen.rows];
		tileSets = new ArrayList<TileSet>();
		TileSet tileSet = null;
		for (int row = 0; row < screen.rows; row++) {
			if (tileSet == null || tileSet.getSize() + getNewTilesCount(tileSet, row) > MAX_TILE_SET_SIZE) {
				tileSet = new TileSet(screen.bytesPerTile);
				tileSet.add(new Tile(new byte[screen.bytesPerTile]));
				tileSets.add(tileSet);
			}
			tileSetTable[row] = tileSets.size() - 1;
			for (int i = row * screen.columns; i < (row + 1) * screen.columns; i++) {
				int index = tileSet.indexOf(tiles[i]);
				int inverse = 0;
				if (index < 0) {
					index = tileSet.indexOf(tiles[i].createInverse());
					inverse = 0x80;
				}
				if (index < 0) {
					index = tileSet.getSize();
					inverse = 0;
					tileSet.add(tiles[i]);
				}
				screenMemory[i] = (byte) (index | inverse);
			}
		}
	}

	private int getNewTilesCount(TileSet tileSet, int row) {
		Set<Tile> newTiles = new TreeSet<Tile>();
		for (int i = row * screen.columns; i < (row + 1) * screen.columns; i++) {
			Tile inverseTile = tiles[i].createInverse();
			if (tileSet.indexOf(tiles[i]) < 0 && tileSet.indexOf(inverseTile) < 0 && !newTiles.contains(inverseTile)) {
				newTiles.add(tiles[i]);
			}
		}
		return newTiles.size();
	}

	/**
	 * Tells if another frame shows the same tiles.
	 * 
	 * @param other
	 *            the other frame or <code>null</code>
	 * @return <code>true</code> if the other frame is not <code>null</code> and has the same tiles.
	 */
	public boolean contentEquals(Frame other) {
		return other != null && Arrays.equals(tiles, other.tiles);
	}

	/**
	 * Gets the tiles of a tile set as one byte array padded with zeros.
	 * 
	 * @param tileSetIndex
	 *            the index of the tile set in {@link #tileSets}
	 * @param size
	 *            the size of the result in bytes
	 * @return The padded bytes, not <code>null</code>.
	 */
	public byte[] getTilesAsBytesWithPadding(int tileSetIndex, int size) {
		return Arrays.copyOf(tileSets.get(tileSetIndex).getTilesAsBytes(), size);
	}
}
