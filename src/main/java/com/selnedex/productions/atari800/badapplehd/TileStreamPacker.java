/*
 * Reads a header of three ints (columns, rows, tiles), a tile stream and a sound stream into a
 * FrameSequence, logs tile reuse statistics, converts every frame and then writes the formats
 * picked by the fifth argument. ROM output packs each changed frame's tile sets, screen memory and
 * charset table into 16K banks, with a separate control stream that tells a player how to step
 * through the frames. XEX output puts each frame's changed data into one load segment, with even
 * and odd frames using two address pages. PNG output renders each frame as an image in a folder.
 */
package com.selnedex.productions.atari800.badapplehd;

import com.selnedex.gfx.avi.Log;

import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Command line utility to pack a header file, a tile stream file and a sound
 * file into XEX, ROM or PNG output. The XEX output alternates between two
 * memory pages for even and odd frames.
 */

public class TileStreamPacker {
	/**
	 * Output stream wrapper that counts the bytes written so the packer can compute alignment
	 * padding from the current position. The inherited write(byte[], int, int) goes through
	 * write(int) byte by byte, so it is counted as well.
	 */
	public static class CountingOutpuStream extends OutputStream {

		private OutputStream os;
		private int count;

		public CountingOutpuStream(OutputStream os) {
			if (os == null) {
				throw new IllegalArgumentException("Parameter os must not be null.");
			}
			this.os = os;
		}

		/**
		 * Only the low 8 bits are kept, so callers can pass addresses or shifted values without
		 * masking them first.
		 */
		public void writeByte(int i) throws IOException {
			write(i & 0xff);
		}

		/**
		 * Little endian: 0x2003 is written as 0x03 and then 0x20.
		 */
		public void writeWord(int i) throws IOException {
			writeByte(i);
			writeByte(i >>> 8);
		}

		public void writeBytes(byte[] data) throws IOException {
			if (data == null) {
				throw new IllegalArgumentException("Parameter data must not be null.");
			}
			os.write(data);
			count += data.length;
		}

		/**
		 * Writes a segment header of start address and inclusive end address, then the data. For
		 * example, 0x390 bytes at 0x4a70 give the end address 0x4dff.
		 */
		public void writeSegment(int address, byte[] data) throws IOException {
			if (data == null) {
				throw new IllegalArgumentException("Parameter data must not be null.");
			}
			writeWord(address);
			writeWord(address + data.length - 1);
			writeBytes(data);

		}

		/** Pad until alignment. */
		public int writePadding(int countToAlign, int alignment) throws IOException {
			// Rounds up to the next multiple of alignment and writes the difference as '*' bytes.
			// For example, count 0x1234 with alignment 0x400 gives (0x1633 / 0x400) * 0x400 =
			// 0x1400, so 0x1cc bytes. A count that is already aligned gives 0.
			int padding = (countToAlign + alignment - 1) / alignment * alignment - countToAlign;
			for (int i = 0; i < padding; i++) {
				writeByte('*');
			}
			return padding;
		}

		@Override
		public void write(int i) throws IOException {
			os.write(i);
			count++;
		}

		@Override
		public void close() throws IOException {
			os.close();
		}

		public int getCount() {
			return count;
		}
	}

	public static void main(String[] args) {

		TileStreamPacker instance = new TileStreamPacker();
		System.exit(instance.run(args));
	}

	private DataInputStream headerDataInputStream;
	private DataInputStream tileDataInputStream;
	private DataInputStream soundDataInputStream;
	private boolean png;
	private File pngFolder;
	private boolean rom;
	private CountingOutpuStream romOutputStream;
	private CountingOutpuStream romControlOutputStream;
	private boolean xex;
	private CountingOutpuStream xexOutputStream;
	private CountingOutpuStream screenMemoryOutputStream;
	private CountingOutpuStream charsetTableOutputStream;
	private CountingOutpuStream charsetOutputStream;

	/**
	 * Returns 0 on success and -1 on invalid arguments or an I/O error while reading or writing.
	 */
	public int run(String[] args) {
		int result = 0;
		// Arguments
		if (args.length >= 4) {

			String headerFilePath = args[0];
			String tileFilePath = args[1];
			String soundFilePath = args[2];
			String outputFilePrefix = args[3];
			String outputFormats;
			if (args.length >= 5) {
				outputFormats = args[4];
			} else {
				outputFormats = "rom";
			}

			// A substring test, so "xex,png" turns on two formats, and a string that contains none
			// of the names turns on nothing.
			png = outputFormats.indexOf("png") >= 0;
			rom = outputFormats.indexOf("rom") >= 0;
			xex = outputFormats.indexOf("xex") >= 0;

			System.out.println("Header Input File: " + headerFilePath);
			System.out.println("Tile Input File: " + tileFilePath);
			System.out.println("Sound Input File: " + soundFilePath);
			System.out.println("Output File Prefix: " + outputFilePrefix);

			Log log = Log.create(System.out, true);
			// Read frame sequence
			FrameSequence frameSequence = null;
			// If a later input stream fails to open, the finally block still closes the ones
			// opened before it. Streams that were never opened stay null, and closeInputStream
			// accepts null.
			try {
				headerDataInputStream = createInputStream(headerFilePath);
				tileDataInputStream = createInputStream(tileFilePath);
				soundDataInputStream = createInputStream(soundFilePath);
				frameSequence = read(log);
			} catch (IOException e) {
				e.printStackTrace();
				result = -1;
			} finally {
				if (!closeInputStream(headerDataInputStream)) {
					result = -1;
				}
				if (!closeInputStream(tileDataInputStream)) {
					result = -1;
				}
				if (!closeInputStream(soundDataInputStream)) {
					result = -1;
				}
			}
			// After a read failure frameSequence can still be null, so returning here keeps it
			// away from the analyze, convert and write steps.
			if (result != 0) {
				return result;
			}

			// Analyze
			analyzeFrameSequence(log, frameSequence);

			// Convert
			convertFrameSequence(log, frameSequence);

			// Write
			result = writeFrameSequence(log, frameSequence, outputFilePrefix);
			if (result != 0) {
				return result;
			}
		} else {
			System.err
					.println("ERROR: Invalid arguments '" + Arrays.toString(args) + "'.\nUSAGE: TileStreamPacker headerFilePath tileFilePath soundFilePath outputFilePrefix outputFormats[xex,rom,png]");

			result = -1;
		}
		// Return success
		return result;
	}

	/**
	 * Returns false only when close throws. A null stream counts as success.
	 */
	private static boolean closeInputStream(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	private static DataInputStream createInputStream(String filePath) throws FileNotFoundException {
		return new DataInputStream(new BufferedInputStream(new FileInputStream(new File(filePath))));
	}

	/**
	 * The header ints are big endian, as read by DataInputStream.readInt. maxFrames set to
	 * Integer.MAX_VALUE puts no limit on the number of frames read.
	 */
	private FrameSequence read(Log log) throws IOException {
		// Read header information
		int maxFrames = Integer.MAX_VALUE;

		Screen screen = new Screen(8);
		screen.columns = headerDataInputStream.readInt();
		screen.rows = headerDataInputStream.readInt();
		screen.tiles = headerDataInputStream.readInt();

		Sound sound = new Sound();
		sound.soundMemorySize = 1;

		log.printLongHex("screen.columns", screen.columns);
		log.printLongHex("screen.rows", screen.rows);
		log.printLongHex("screen.tiles", screen.tiles);
		log.printLongHex("sound.soundMemorySize", sound.soundMemorySize);
		log.println();

		FrameSequence frameSequence = new FrameSequence(screen, sound);
		frameSequence.readFrom(tileDataInputStream, soundDataInputStream, maxFrames);
		return frameSequence;
	}

	/**
	 * Only logs statistics and does not change the sequence. putAll merges each frame's tile keys,
	 * and a later frame's count replaces an earlier one for the same tile, so only the map's size
	 * (the distinct tile count) is used.
	 */
	private static void analyzeFrameSequence(Log log, FrameSequence frameSequence) {

		// Analyze
		Map<Tile, Long> allFramesTileCountMap = new TreeMap<Tile, Long>();
		int allFramesUsedTilesCount = 0;
		int maxUsedTilesCount = 0;

		int sameTilesCount1 = 0;
		int sameTilesCount2 = 0;
		Screen screen = frameSequence.screen;
		for (int i = 0; i < frameSequence.frames.size(); i++) {
			Frame frame = frameSequence.frames.get(i);

			log.printLong("frameCount", i);

			allFramesTileCountMap.putAll(frame.tileCountMap);

			int usedTilesCount = frame.getUsedTilesCount();

			log.printLong("usedTilesCount", usedTilesCount);

			maxUsedTilesCount = Math.max(maxUsedTilesCount, usedTilesCount);
			allFramesUsedTilesCount += usedTilesCount;

			// For frames 0 and 1 the reference index is negative, and findSameTiles then adds 0.
			sameTilesCount1 += findSameTiles(log, frameSequence, i, i - 1);
			sameTilesCount2 += findSameTiles(log, frameSequence, i, i - 2);

			log.println();
		}
		long distinctTileCount = allFramesTileCountMap.size();

		log.printLong("frameCount", frameSequence.frames.size());

		log.printLongHex("allFramesTilesCount", frameSequence.frames.size() * screen.tiles);
		log.printLongHex("allFramesUsedTilesCount", allFramesUsedTilesCount);
		log.println();
		log.printLongHex("distinctTileCount", distinctTileCount);
		log.printLongHex("distinctTileBytes", distinctTileCount * screen.bytesPerTile);
		log.println();
		log.printLongHex("maxUsedTilesCount", maxUsedTilesCount);
		log.printLongHex("maxUsedTilesBytes", maxUsedTilesCount * screen.bytesPerTile);

		log.printLongHex("sameTilesCount1", sameTilesCount1);
		log.printLongHex("sameTilesCount2", sameTilesCount2);

		log.println();
	}

	/**
	 * Counts the tiles that appear in both frames by intersecting the key sets of their tile count
	 * maps. The log label shows the relative offset, for example -2. The percentage uses integer
	 * division: 30 shared of 120 used logs 25.
	 */
	private static int findSameTiles(Log log, FrameSequence frameSequence, int frameIndex, int referenceFrameIndex) {
		int sameTileCount = 0;

		if (referenceFrameIndex >= 0) {
			Frame frame = frameSequence.frames.get(frameIndex);
			Frame referenceFrame = frameSequence.frames.get(referenceFrameIndex);

			Set<Tile> sameTiles = new TreeSet<Tile>(frame.tileCountMap.keySet());
			sameTiles.retainAll(referenceFrame.tileCountMap.keySet());

			sameTileCount = sameTiles.size();

			log.printLong("sameTileCount(" + (referenceFrameIndex - frameIndex) + ")", sameTileCount);
			log.printLong("sameTileCountPercent", sameTileCount * 100 / frame.getUsedTilesCount());

		}

		return sameTileCount;
	}

	private static void convertFrameSequence(Log log, FrameSequence frameSequence) {
		for (int i = 0; i < frameSequence.frames.size(); i++) {
			Frame frame = frameSequence.frames.get(i);
			frame.convert();
		}
	}

	/**
	 * Creates each output file only when its format is selected. The finally block closes all six
	 * stream fields, and the ones left null are skipped. An IOException gives -1, while a
	 * RuntimeException from the PNG renderer propagates.
	 */
	private int writeFrameSequence(Log log, FrameSequence frameSequence, String fileNamePrefix) {
		int result = 0;
		try {
			if (xex) {
				xexOutputStream = createOutputStream(fileNamePrefix, "-xex.bin");
				screenMemoryOutputStream = createOutputStream(fileNamePrefix, "-screenMemory.bin");
				charsetTableOutputStream = createOutputStream(fileNamePrefix, "-charsetTable.bin");
				charsetOutputStream = createOutputStream(fileNamePrefix, "-charset.bin");
				writeFrameSequenceAsXEX(log, frameSequence);
			}
			if (rom) {
				romOutputStream = createOutputStream(fileNamePrefix, "-rom.bin");
				romControlOutputStream = createOutputStream(fileNamePrefix, "-rom-control.bin");
				writeFrameSequenceAsROM(log, frameSequence);
			}
			if (png) {
				pngFolder = new File(fileNamePrefix + ".png");
				pngFolder.mkdirs();
				writeFrameSequenceAsPNG(log, frameSequence);
			}

			log.printLong("WriteSequence.Done", 1);
			log.println();
		} catch (IOException e) {
			e.printStackTrace();
			result = -1;
		} finally {
			closeOutputStream(xexOutputStream);
			closeOutputStream(screenMemoryOutputStream);
			closeOutputStream(charsetTableOutputStream);
			closeOutputStream(charsetOutputStream);
			closeOutputStream(romOutputStream);
			closeOutputStream(romControlOutputStream);
		}
		return result;
	}

	private static CountingOutpuStream createOutputStream(String fileName, String suffix) throws FileNotFoundException {
		return new CountingOutpuStream(new BufferedOutputStream(new FileOutputStream(fileName + suffix)));
	}

	/**
	 * A failed close ends the JVM with exit code 1 instead of reporting through the result value.
	 */
	private static void closeOutputStream(OutputStream outputStream) {
		if (outputStream == null) {
			return;
		}
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Each tile byte is one pixel row of 8 pixels, with the most significant bit on the left. The
	 * image starts all zero (black), and a pixel is set to white when its bit is clear. Each
	 * screen row takes its tile set from tileSetTable[row].
	 */
	private void writeFrameSequenceAsPNG(Log log, FrameSequence frameSequence) throws IOException {

		int columns = frameSequence.screen.columns;
		int rows = frameSequence.screen.rows;
		int bytesPerTile = frameSequence.screen.bytesPerTile;
		int width = columns * 8;
		int height = rows * bytesPerTile;
		int pixelPerByte = 8;
		for (int f = 0; f < frameSequence.frames.size(); f++) {
			byte[] imageData = new byte[width * height * 3];
			DataBuffer imageBuffer = new DataBufferByte(imageData, imageData.length);
			WritableRaster imageRaster = Raster.createInterleavedRaster(imageBuffer, width, height, width * 3, 3, new int[] { 0, 1, 2 }, null);
			int[] pixelData = new int[] { 255, 255, 255 };

			Frame frame = frameSequence.frames.get(f);

			int sm = 0;
			for (int row = 0; row < rows; row++) {
				try {
					int tileSetIndex = frame.tileSetTable[row];
					TileSet tileSet = frame.tileSets.get(tileSetIndex);
					byte[] charSet = tileSet.getTilesAsBytes();
					int yOffset = row * bytesPerTile;
					for (int column = 0; column < columns; column++) {
						int xOffset = column * pixelPerByte;
						byte c = frame.screenMemory[sm++];

						boolean inverse;
						// A screen byte with the top bit set selects tile c & 127 with its bits
						// inverted. For example, (byte) 0x83 gives tile 3 shown inverted.
						if (c < 0) {
							c = (byte) (c & 127);
							inverse = true;
						} else {
							inverse = false;
						}
						int cOffset = c * bytesPerTile;

						for (int y = 0; y < bytesPerTile; y++) {
							int p;
							try {
								p = charSet[cOffset + y];
							} catch (ArrayIndexOutOfBoundsException e) {
								throw new RuntimeException("Exception at row " + row + ", column=" + column, e);
							}
							if (inverse) {
								p = p ^ 255;
							}

							int py = yOffset + y;
							for (int x = 0; x < pixelPerByte; x++) {

								int px = xOffset + x;
								try {
									if ((p & 128) == 0) {
										imageRaster.setPixel(px, py, pixelData);
									}
								} catch (ArrayIndexOutOfBoundsException e) {
									throw new RuntimeException("Exception at px=" + px + ", py=" + py);
								}
								// p is sign-extended from a byte, but only bit 7 is tested after
								// each shift, so the upper bits do not affect the pixels.
								p = p << 1;

							}

						}

					}

				} catch (RuntimeException e) {
					throw new RuntimeException("Exception in frame " + f, e);
				}
			}

			// The raster holds three interleaved bytes per pixel in R, G, B order (band offsets 0,
			// 1, 2). A matching opaque component model is needed to wrap it as a BufferedImage.
			// Files are named with a five-digit, zero-padded frame number.
			ColorModel imageColorModel = new ComponentColorModel(ColorModel.getRGBdefault().getColorSpace(), false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			BufferedImage image = new BufferedImage(imageColorModel, imageRaster, true, null);
			ImageIO.write(image, "png", new File(pngFolder, "Frame-" + String.format("%05d", f) + ".png"));

		}

	}

	/**
	 * Control bytes: 0 repeats the previous frame, 1 moves to the next 16K bank, and 2 ends the
	 * stream. Each changed frame is written as its tile sets, optional 4K padding, screen memory,
	 * a charset table of address high bytes, and padding to 1024. Addresses assume the bank is
	 * seen at 0x8000.
	 */
	private void writeFrameSequenceAsROM(Log log, FrameSequence frameSequence) throws IOException {
		byte control_same_frame = 0;
		byte control_next_bank = 1;
		byte control_last_frame = 2;

		int charsetSize = 1024;
		int bankSize = 16384;
		int baseAddress = 0x8000;

		int offset = 0;
		int totalPadding = 0;
		Frame lastFrame = null;
		for (int f = 0; f < frameSequence.frames.size(); f++) {
			boolean details = f < 32;

			Frame frame = frameSequence.frames.get(f);
			// A frame whose content equals the last written one adds only a control byte. For the
			// first frame lastFrame is null.
			if (!frame.contentEquals(lastFrame)) {
				lastFrame = frame;

				int tileMemorySize = 0;

				for (int i = 0; i < frame.tileSets.size(); i++) {
					byte[] tileAsBytes = frame.getTilesAsBytesWithPadding(i, charsetSize);
					tileMemorySize += tileAsBytes.length;
				}
				int screenMemorySize = frame.screenMemory.length;
				int tileSetTableSize = frame.tileSetTable.length;

				// Excludes the padding written later.
				int frameSize = tileMemorySize + screenMemorySize + tileSetTableSize;

				// Next bank? The check includes the 4K alignment padding of the screen memory below.
				int screenMemoryStart = baseAddress + offset + tileMemorySize;
				// Screen memory crosses a 4K boundary when the low 12 bits of its end are below
				// those of its start. For example, start 0x8e00 with size 0x3c0 ends at 0x91c0,
				// and 0xe00 > 0x1c0, so 0x1000 - 0xe00 = 0x200 padding bytes are expected.
				int expectedScreenMemoryPadding = (screenMemoryStart & 0xfff) > ((screenMemoryStart + screenMemorySize) & 0xfff) ? 0x1000 - (screenMemoryStart & 0xfff) : 0;
				// If the frame does not fit in what is left of the bank, the ROM file is padded to
				// the 16K boundary and the offset starts again at 0, so no frame is split across
				// banks.
				if (offset + frameSize + expectedScreenMemoryPadding > bankSize) {
					romControlOutputStream.writeByte(control_next_bank);
					int bankPadding = romOutputStream.writePadding(offset, bankSize);
					totalPadding += bankPadding;
					offset = 0;
				}

				// Write tile sets
				for (int i = 0; i < frame.tileSets.size(); i++) {
					byte[] tileAsBytes = frame.getTilesAsBytesWithPadding(i, charsetSize);
					if (details) {
						log.printLongHex("ROM frame", f);
						log.printLongHex("romOutputStream.count", romOutputStream.getCount());
						log.printLongHex("charset", i);
						log.println();
					}

					romOutputStream.writeBytes(tileAsBytes);

				}

				// Check if screen memory overlaps 4K boundary and align to it,
				// if necessary.
				int screenMemoryAddress = baseAddress + offset + tileMemorySize;
				int screenMemoryEnd = screenMemoryAddress + screenMemorySize;

				int screenMemoryPadding = 0;
				if ((screenMemoryAddress & 0xfff) > (screenMemoryEnd & 0xfff)) {
					// Padding is computed from the absolute address. Because baseAddress is a
					// multiple of 0x1000, this equals aligning the bank offset, which is why the
					// padding is added to offset below.
					screenMemoryPadding = romOutputStream.writePadding(screenMemoryAddress, 0x1000);
					screenMemoryAddress += screenMemoryPadding;
					totalPadding += screenMemoryPadding;
				}
				if (details) {
					log.printLongHex("ROM frame", f);
					log.printLongHex("romOutputStream.count", romOutputStream.getCount());
					log.printLongHex("screenMemoryAddress", screenMemoryAddress);
					log.println();
				}

				// Write control data
				romControlOutputStream.writeByte(screenMemoryAddress / 256);
				romControlOutputStream.writeByte(screenMemoryAddress & 255);

				// Screen memory
				romOutputStream.writeBytes(frame.screenMemory);

				// Charset table
				{
					int charsetAddress = baseAddress + offset;
					byte[] charsetTable = new byte[frame.tileSetTable.length];
					for (int i = 0; i < frame.tileSetTable.length; i++) {
						// Each entry is the high byte of a tile set address. For example, offset
						// 0x1400 and table entry 2 give 0x9400 + 0x800 = 0x9c00, stored as 0x9c.
						charsetTable[i] = (byte) ((charsetAddress + frame.tileSetTable[i] * charsetSize) / 256);
					}
					romOutputStream.writeBytes(charsetTable);
				}

				// The offset has to grow by the same amounts written to romOutputStream, screen
				// memory padding included, or later addresses and bank checks would drift. The
				// final padding starts the next frame's charsets on a 1024-byte boundary.
				offset = offset + frameSize + screenMemoryPadding;

				int padding = romOutputStream.writePadding(offset, charsetSize);
				offset = offset + padding;
				totalPadding += padding;

			} else {
				romControlOutputStream.writeByte(control_same_frame);
			}

		}
		// The last bank is padded to a full 16K, and the control file ends with the last-frame
		// byte, padded to a multiple of 8192.
		totalPadding += romOutputStream.writePadding(offset, bankSize);
		romControlOutputStream.writeByte(control_last_frame);
		romControlOutputStream.writePadding(romControlOutputStream.getCount(), 8192);

		log.printLong("totalPadding", totalPadding);
		log.println();
	}

	/**
	 * Even frames use page1 and odd frames use page2. Each page remembers the screen memory and
	 * tile set table it last received, so unchanged data is compared with the frame two steps back
	 * and skipped. In block mode the parts are placed into blockMemory at their target addresses
	 * and written as one segment from the first part's start to the end of the last part written.
	 */
	private void writeFrameSequenceAsXEX(Log log, FrameSequence frameSequence) throws IOException {

		boolean blockStream = true;

		// Indexed by target address and kept across frames, so the block segment's gaps between
		// parts hold whatever an earlier frame left there.
		byte[] blockMemory = new byte[0xffff];

		int chrsize = 1024;

		Page page1 = new Page(0x4a70, 0x4fe0, 0x5000);
		// The second page is made from page1 with an offset of 0x2000.
		Page page2 = Page.createPageWithOffset(page1, 0x2000);

		for (int f = 0; f < frameSequence.frames.size(); f++) {

			int blockStart = 0;
			int blockEnd = 0;

			Frame frame = frameSequence.frames.get(f);

			// page1 for even frames and page2 for odd frames.
			Page page = ((f & 1) == 0 ? page1 : page2);

			/** XEX segment of last screen memory. */
			if (!Arrays.equals(frame.screenMemory, page.lastScreenMemory)) {
				// The copy buffer is sized from the first frame that reaches this page, and later
				// frames copy into it.
				if (page.lastScreenMemory == null) {
					page.lastScreenMemory = new byte[frame.screenMemory.length];
				}
				System.arraycopy(frame.screenMemory, 0, page.lastScreenMemory, 0, frame.screenMemory.length);
				screenMemoryOutputStream.writeBytes(frame.screenMemory);

				if (!blockStream) {
					xexOutputStream.writeSegment(page.sm, frame.screenMemory);
				} else {
					blockStart = page.sm;
					blockEnd = page.sm + frame.screenMemory.length;
					System.arraycopy(frame.screenMemory, 0, blockMemory, page.sm, frame.screenMemory.length);
				}
			}

			/* Charset table references. */
			if (!Arrays.equals(frame.tileSetTable, page.lastTileSetTable)) {

				if (page.lastTileSetTable == null) {
					page.lastTileSetTable = new int[frame.tileSetTable.length];
				}
				System.arraycopy(frame.tileSetTable, 0, page.lastTileSetTable, 0, frame.tileSetTable.length);
				byte[] charsetTable = new byte[frame.tileSetTable.length];
				for (int i = 0; i < frame.tileSetTable.length; i++) {
					charsetTable[i] = (byte) ((page.chr + frame.tileSetTable[i] * chrsize) / 256);
				}
				charsetTableOutputStream.writeBytes(charsetTable);

				if (!blockStream) {
					xexOutputStream.writeSegment(page.chrtab, charsetTable);
				} else {
					// A start of 0 means nothing has been placed yet for this frame, so an earlier
					// part's start is kept.
					if (blockStart == 0) {
						blockStart = page.chrtab;
					}
					blockEnd = page.chrtab + charsetTable.length;
					System.arraycopy(charsetTable, 0, blockMemory, page.chrtab, charsetTable.length);
				}
			}

			/* Charset banks. */
			for (int i = 0; i < frame.tileSets.size(); i++) {
				TileSet tileSet = frame.tileSets.get(i);
				int tilesCount = tileSet.getSize();

				// Tile sets with at most one tile add no charset data. In block mode the whole
				// array, tile 0 included, is copied into blockMemory, while the charset file and
				// the direct segment leave out tile 0.
				if (tilesCount > 1) {
					byte[] tileAsBytes = tileSet.getTilesAsBytes();
					int length = tileAsBytes.length;
					int chrbase = page.chr + i * chrsize;
					// Skip the 0th tile.
					int start = tileSet.getBytesPerTile();
					int effectiveLength = length - start;
					charsetOutputStream.write(tileAsBytes, start, effectiveLength);

					if (!blockStream) {
						xexOutputStream.writeWord(chrbase + start);
						xexOutputStream.writeWord(chrbase + length - 1);
						xexOutputStream.write(tileAsBytes, start, effectiveLength);
					} else {
						if (blockStart == 0) {
							blockStart = chrbase;
						}
						blockEnd = chrbase + length;
						System.arraycopy(tileAsBytes, 0, blockMemory, chrbase, length);

					}
				}

			}

			// Frames with no changed parts write no data segment, only the segment that follows.
			if (blockStream && blockStart != 0) {
				log.printLong("frame", f);
				log.printLongHex("blockStart", blockStart);
				log.printLongHex("blockEnd", blockEnd);
				log.println();
				
				xexOutputStream.writeWord(blockStart);
				xexOutputStream.writeWord(blockEnd - 1);
				xexOutputStream.write(blockMemory, blockStart, blockEnd - blockStart);

			}
			// Write run segment
			xexOutputStream.writeWord(0x2e2);
			xexOutputStream.writeWord(0x2e3);
			xexOutputStream.writeWord(0x2003);
		}

	}

}
