/*
 * Turns each decoded AVI image into 8x8 one-bit tiles, appends them to a tile file and appends any
 * audio chunk bytes to a sound file. At the end it writes a header of big-endian grid counts. The
 * calls go in the interface's order: open, init, consume for each image, saveHeaders, logSummary,
 * then close. open sets the paths and streams. init fixes the grid size that consume and
 * saveHeaders both use, and consume counts the frames that logSummary reports.
 */
package com.selnedex.productions.atari800.badapplehd;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.selnedex.gfx.avi.AVIFrameConverter;
import com.selnedex.gfx.avi.Log;
import com.selnedex.gfx.avi.AVIReader.AVIHeader;
import com.selnedex.gfx.avi.AVIReader.CHUNK;

/**
 * Converts the frames of a raw AVI file to the input files of {@link TileStreamPacker}: the
 * header file "prefix.hdr", the tile stream "prefix.til" and the sound file "prefix.snd".
 */
public final class TileStreamFrameConverter implements AVIFrameConverter {

	/** Sound bytes per frame, as {@link TileStreamPacker} reads them. */
	private static final int SOUND_BYTES_PER_FRAME = 1;

	/**
	 * Lines per tile, and so pixel lines per tile row; the pixel width of a tile is the literal 8
	 * used for columns.
	 */
	private static final int BYTES_PER_TILE = 8;

	private Log log;
	private String headerFilePath;
	private OutputStream tileOutputStream;
	private OutputStream soundOutputStream;
	private int width;
	private int height;
	private int columns;
	private int rows;
	/**
	 * Counts consumed images, for logSummary only.
	 */
	private int frameCount;

	/**
	 * Creates a converter.
	 */
	public TileStreamFrameConverter() {
	}

	@Override
	public void open(String outputFilePathPrefix) throws IOException {
		if (outputFilePathPrefix == null) {
			throw new IllegalArgumentException("Parameter 'outputFilePathPrefix' must not be null.");
		}
		// Only the path is kept here; the header file is created and closed within saveHeaders,
		// once init has fixed the grid size.
		headerFilePath = outputFilePathPrefix + ".hdr";
		tileOutputStream = new BufferedOutputStream(new FileOutputStream(outputFilePathPrefix + ".til"));
		soundOutputStream = new BufferedOutputStream(new FileOutputStream(outputFilePathPrefix + ".snd"));
	}

	@Override
	public int init(Log log, AVIHeader header) {
		if (log == null) {
			throw new IllegalArgumentException("Parameter 'log' must not be null.");
		}
		if (header == null) {
			throw new IllegalArgumentException("Parameter 'header' must not be null.");
		}
		this.log = log;
		width = header.width;
		height = header.height;
		// Whole tiles only: a 20x10 image gives 2 columns and 1 row, and consume then ignores the
		// leftover 4 pixel columns and 2 lines.
		columns = width / 8;
		rows = height / BYTES_PER_TILE;
		log.printLong("columns", columns);
		log.printLong("rows", rows);
		log.println();
		// Tells the caller to expect one audio byte per frame.
		return SOUND_BYTES_PER_FRAME;
	}

	/**
	 * Writes the tiles of an image, in which a pixel is dark if the mean of its bytes is below
	 * 128, and the audio data if there is any.
	 */
	@Override
	public void consume(int imageChunksCount, CHUNK imageChunk, int audioChunksCount, CHUNK audioChunk) throws IOException {
		if (imageChunk == null) {
			throw new IllegalArgumentException("Parameter 'imageChunk' must not be null.");
		}
		byte[] data = imageChunk.data;
		// The pixel size comes from the chunk length: a 16x8 image of 128 bytes has 1 byte per
		// pixel, one of 384 bytes has 3.
		int bytesPerPixel = data.length / (width * height);
		byte[] tiles = new byte[columns * rows * BYTES_PER_TILE];
		for (int y = 0; y < rows * BYTES_PER_TILE; y++) {
			for (int x = 0; x < columns * 8; x++) {
				// The full image width is the stride, so pixels right of the last whole tile are
				// stepped over.
				int offset = (y * width + x) * bytesPerPixel;
				int sum = 0;
				for (int i = 0; i < bytesPerPixel; i++) {
					sum += data[offset + i] & 0xff;
				}
				// With one byte per pixel, 127 is dark and 128 is light.
				if (sum < 128 * bytesPerPixel) {
					// Pixel (x, y) sets bit 7 - x%8 in line y%8 of tile (y/8, x/8). With 2
					// columns, x=9 and y=3 set 0x40 in byte (0*2+1)*8+3 = 11.
					tiles[((y / BYTES_PER_TILE) * columns + x / 8) * BYTES_PER_TILE + y % BYTES_PER_TILE] |= 0x80 >>> (x % 8);
				}
			}
		}
		// Each frame adds columns*rows*8 bytes with no separator, so the tile file is that size
		// times frameCount.
		tileOutputStream.write(tiles);
		// Nothing is written to the sound file for an image without audio.
		if (audioChunk != null) {
			soundOutputStream.write(audioChunk.data);
		}
		frameCount++;
	}

	@Override
	public void saveHeaders() throws IOException {
		// DataOutputStream writes big-endian ints, so 2 columns and 1 row give the 12 bytes
		// 0,0,0,2, 0,0,0,1, 0,0,0,2.
		try (DataOutputStream headerOutputStream = new DataOutputStream(new FileOutputStream(headerFilePath))) {
			headerOutputStream.writeInt(columns);
			headerOutputStream.writeInt(rows);
			headerOutputStream.writeInt(columns * rows);
		}
	}

	@Override
	public void logSummary() {
		log.printLong("frameCount", frameCount);
		log.printLong("tiles", columns * rows);
		log.println();
	}

	@Override
	public void close() {
		// The null checks let this run after open failed partway, for example when the sound file
		// could not be opened after the tile file was.
		try {
			if (tileOutputStream != null) {
				tileOutputStream.close();
			}
			if (soundOutputStream != null) {
				soundOutputStream.close();
			}
		} catch (IOException e) {
			// Wrapped because the interface method declares no checked exception.
			throw new RuntimeException("Cannot close file", e);
		}
	}
}
