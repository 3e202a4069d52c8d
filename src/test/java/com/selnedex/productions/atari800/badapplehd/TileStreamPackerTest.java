/*
 * Writes a header file of big-endian column, row and tile counts plus a raw tile file, runs the
 * packer with an empty sound file, and checks the XEX, ROM and PNG outputs byte by byte or pixel
 * by pixel. Small 2x1 frames built from tiles A, B and the inverse of A exercise tile sets,
 * inverse cells and repeated frames. A 120x34 case checks where ROM frames start, and one test
 * drives Frame.convert directly.
 */
package com.selnedex.productions.atari800.badapplehd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileStreamPackerTest {

	private static final byte[] A = { (byte) 0x81, 0x42, 0x24, 0x18, 0, 0, 0, 1 };
	private static final byte[] B = { 0x0f, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * The inverse of A, which a tile set holding A shows without an entry of its own.
	 */
	private static final byte[] NOT_A = new Tile(A).createInverse().getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Packs frames of 2x1 tiles, given as tile bytes, and returns the output prefix. */
	private String pack(String formats, byte[]... tiles) throws Exception {
		return pack(2, 1, formats, tiles);
	}

	private String pack(int columns, int rows, String formats, byte[]... tiles) throws Exception {
		File header = folder.newFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(header))) {
			out.writeInt(columns);
			out.writeInt(rows);
			out.writeInt(columns * rows);
		}
		File tileFile = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(tileFile)) {
			for (byte[] tile : tiles) {
				out.write(tile);
			}
		}
		String prefix = new File(folder.getRoot(), "out").getPath();
		// The third file is new and empty, so frames get no sound bytes; a null format drops the
		// fifth argument.
		String[] args = { header.getPath(), tileFile.getPath(), folder.newFile().getPath(), prefix, formats };
		assertEquals(0, new TileStreamPacker().run(formats == null ? Arrays.copyOf(args, 4) : args));
		return prefix;
	}

	private static byte[] bytes(String prefix, String suffix) throws Exception {
		return Files.readAllBytes(new File(prefix + suffix).toPath());
	}

	@Test
	public void packsEvenAndOddFramesAsXex() throws Exception {
		String prefix = pack("xex", A, B, A, NOT_A);
		byte[] xex = bytes(prefix, "-xex.bin");

		// Even frame: screen memory at 0x4a70 up to the tile set [blank, A, B] at 0x5000.
		int end = 0x5000 + 24;
		assertArrayEquals(new byte[] { 0x70, 0x4a, (byte) (end - 1), (byte) ((end - 1) >> 8), 1, 2 }, Arrays.copyOf(xex, 6));
		// The byte at 0x4fe0, inside the first segment, is 0x50, the high byte of the tile set
		// address 0x5000.
		assertEquals(0x50, xex[4 + 0x4fe0 - 0x4a70]);
		// B is the third tile of the set, so it starts 16 bytes after 0x5000 and ends at end.
		assertArrayEquals(B, Arrays.copyOfRange(xex, 4 + 0x5000 + 16 - 0x4a70, 4 + end - 0x4a70));
		int odd = 4 + end - 0x4a70 + 6;
		// Six bytes close the even frame: a segment from 0x02e2 to 0x02e3 holding 0x03, 0x20.
		assertArrayEquals(new byte[] { (byte) 0xe2, 2, (byte) 0xe3, 2, 3, 0x20 }, Arrays.copyOfRange(xex, odd - 6, odd));
		// Odd frame at 0x6a70, the inverted A sharing A's entry: tile set [blank, A] at 0x7000.
		assertArrayEquals(new byte[] { 0x70, 0x6a, 0x0f, 0x70, 1, (byte) 0x81 }, Arrays.copyOfRange(xex, odd, odd + 6));
		// The odd frame's addresses are the even frame's moved by 0x2000, and its two-tile set
		// ends at 0x7010; six more bytes follow it.
		assertEquals(odd + 4 + 0x7010 - 0x6a70 + 6, xex.length);
		// Screen memory of both frames: 1, 2 for A and B, then 1, 0x81 for A and its inverse.
		assertArrayEquals(new byte[] { 1, 2, 1, (byte) 0x81 }, bytes(prefix, "-screenMemory.bin"));
		assertEquals(16 + 8, bytes(prefix, "-charset.bin").length);
	}

	@Test
	public void packsRomWithControlBytes() throws Exception {
		// Three frames with no format argument, the second a repeat of the first.
		String prefix = pack(null, A, B, A, B, A, NOT_A);

		byte[] control = bytes(prefix, "-rom-control.bin");
		assertEquals(8192, control.length);
		assertArrayEquals(new byte[] { (byte) 0x84, 0, 0, (byte) 0x8c, 0, 2, '*' }, Arrays.copyOf(control, 7));
		byte[] rom = bytes(prefix, "-rom.bin");
		assertEquals(16384, rom.length);
		// Tile A follows the 8 blank bytes of the first tile set.
		assertArrayEquals(A, Arrays.copyOfRange(rom, 8, 16));
		// Screen memory 1, 2 of the first frame sits at 0x400, and 1, 0x81 of the third frame at
		// 0xc00.
		assertArrayEquals(new byte[] { 1, 2, (byte) 0x80, '*' }, Arrays.copyOfRange(rom, 0x400, 0x404));
		assertArrayEquals(new byte[] { 1, (byte) 0x81, (byte) 0x88 }, Arrays.copyOfRange(rom, 0xc00, 0xc03));
	}

	@Test
	public void startsNextBankWhenScreenMemoryAlignmentWouldCrossIt() throws Exception {
		// 120x34 tiles: a frame takes a 1K tile set, 4080 bytes of screen memory and 34 table bytes.
		byte[] second = new byte[120 * 34 * 8];
		// One set bit, the rightmost pixel of the first line, makes the second frame differ from
		// the blank first frame.
		second[0] = 1;
		byte[] control = bytes(pack(120, 34, "rom", new byte[second.length], second), "-rom-control.bin");

		// The second frame starts at 0x2400; aligned at 0x3000, it would end past 0x4000.
		assertArrayEquals(new byte[] { (byte) 0x90, 0, 1, (byte) 0x90, 0, 2 }, Arrays.copyOf(control, 6));
	}

	@Test
	public void rendersPngFramesWithInverseCells() throws Exception {
		BufferedImage image = ImageIO.read(new File(pack("png", A, B, A, NOT_A) + ".png", "Frame-00001.png"));

		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 16; x++) {
				// This must be the second frame, A and its inverse: left of x=8 a set bit of A
				// renders black, right of it a clear bit of A does, where the inverse has its set
				// bits.
				boolean dark = ((A[y] >> (7 - x % 8)) & 1) != (x / 8);
				assertEquals("x=" + x + ", y=" + y, dark ? 0 : 0xffffff, image.getRGB(x, y) & 0xffffff);
			}
		}
	}

	@Test
	public void startsNewTileSetOnceFull() {
		Screen screen = new Screen(8);
		screen.columns = 64;
		screen.rows = 3;
		screen.tiles = 192;
		Tile[] tiles = new Tile[192];
		for (int i = 0; i < tiles.length; i++) {
			// Tiles 0 to 127 get first bytes 1 to 128, all distinct; tile 128 gets 200 and the
			// rest repeat 1.
			tiles[i] = new Tile(new byte[] { (byte) (i < 128 ? i + 1 : i == 128 ? 200 : 1), 0, 0, 0, 0, 0, 0, 0 });
		}
		// All ones is the inverse of the blank tile, so cell 0 uses index 0 with bit 7 set: 0x80.
		tiles[0] = new Tile(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 });
		Frame frame = new Frame(screen, tiles, new byte[0]);

		frame.convert();

		// Rows 0 and 1 take 127 tiles beside the blank one, row 2 needs one more: 200.
		assertArrayEquals(new int[] { 0, 0, 1 }, frame.tileSetTable);
		// Set 0 holds the blank tile, 63 tiles of row 0 and 64 of row 1: 128. Row 2 brings tiles
		// with first bytes 200 and 1, neither in set 0, so it starts set 1, where tile 200 takes
		// index 1.
		assertEquals(128, frame.tileSets.get(0).getSize());
		assertEquals((byte) 0x80, frame.screenMemory[0]);
		assertEquals(127, frame.screenMemory[127]);
		assertEquals(1, frame.screenMemory[128]);
	}

	@Test
	public void refusesWrongArgumentsAndMissingInput() {
		// Three arguments are too few, and missing input files also give -1.
		assertEquals(-1, new TileStreamPacker().run(new String[] { "a", "b", "c" }));
		assertEquals(-1, new TileStreamPacker().run(new String[] { "missing.hdr", "missing.til", "missing.snd", "out" }));
	}
}
