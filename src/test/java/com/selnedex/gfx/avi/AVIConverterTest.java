/*
 * Builds small AVI files in memory, runs the converter entry point on them with the tile stream
 * converter named by class, and checks the return code and the header, tile and sound files. The
 * first test covers two RIFF blocks, odd-sized chunks with their pad bytes and an empty image
 * chunk. The others cover too few arguments, an unknown converter class and a missing input file.
 */
package com.selnedex.gfx.avi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AVIConverterTest {

	private static final String CONVERTER = "com.selnedex.productions.atari800.badapplehd.TileStreamFrameConverter";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Little-endian like RIFF sizes; 4096 bytes holds the whole test file.
	 */
	private final ByteBuffer avi = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

	private int atom(String fourCC, int size) {
		// Returns the position just after the 8-byte header, which list uses to patch the size.
		avi.put(fourCC.getBytes(StandardCharsets.ISO_8859_1)).putInt(size);
		return avi.position();
	}

	private void list(String fourCC, String listType, Runnable content) {
		int start = atom(fourCC, 0);
		avi.put(listType.getBytes(StandardCharsets.ISO_8859_1));
		content.run();
		// The size written at start-4 covers the list type and the content, since a RIFF list size
		// counts its list type.
		avi.putInt(start - 4, avi.position() - start);
	}

	/** A 16x8 gray frame, dark pixels 127 and light ones 128; diagonal selects the pattern. */
	private void frame(String fourCC, Boolean diagonal) {
		atom(fourCC, 128);
		for (int y = 0; y < 8; y++) {
			for (int x = 0; x < 16; x++) {
				// TRUE makes the diagonal x==y dark, FALSE every other pixel dark, and null the
				// whole frame light.
				avi.put((byte) (diagonal != null && (x == y) == diagonal ? 127 : 128));
			}
		}
	}

	@Test
	public void convertsFramesOfBothRiffBlocks() throws Exception {
		list("RIFF", "AVI ", () -> {
			list("LIST", "hdrl", () -> {
				atom("avih", 56);
				// Ten ints: 40000 microseconds per frame, 3 total frames, 1 stream, 16x8 pixels;
				// 16 zero bytes then fill the 56.
				avi.putInt(40000).putInt(0).putInt(0).putInt(0).putInt(3).putInt(0).putInt(1).putInt(0).putInt(16).putInt(8).put(new byte[16]);
				list("LIST", "strl", () -> {
					atom("strh", 8);
					avi.put(new byte[8]);
				});
			});
			// An odd size of 3 followed by 4 bytes, the data plus its pad byte; the audio chunk
			// below does the same with 1 and 2.
			atom("JUNK", 3);
			avi.put(new byte[4]);
			list("LIST", "movi", () -> {
				frame("00dc", Boolean.TRUE);
				atom("01wb", 1);
				avi.put(new byte[2]);
				// An empty image chunk before the second frame; the expected 48 tile bytes hold
				// just three 16-byte frames.
				atom("00db", 0);
				frame("00db", Boolean.FALSE);
			});
			atom("idx1", 0);
		});
		// The third frame comes from a second RIFF block of type AVIX.
		list("RIFF", "AVIX", () -> list("LIST", "movi", () -> frame("00dc", null)));
		File video = folder.newFile("video.avi");
		Files.write(video.toPath(), Arrays.copyOf(avi.array(), avi.position()));
		String prefix = new File(folder.getRoot(), "out").getPath();

		assertEquals(0, AVIConverter.run(new String[] { video.getPath(), prefix, CONVERTER }));

		assertArrayEquals(new byte[] { 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 2 }, Files.readAllBytes(new File(prefix + ".hdr").toPath()));
		byte[] expected = new byte[48];
		// Frame one sets bit 0x80>>>y in its left tile. Frame two is that inverted on the left and
		// solid on the right. Frame three stays zero.
		for (int y = 0; y < 8; y++) {
			expected[y] = (byte) (0x80 >>> y);
			expected[16 + y] = (byte) ~expected[y];
			expected[24 + y] = (byte) 0xff;
		}
		assertArrayEquals(expected, Files.readAllBytes(new File(prefix + ".til").toPath()));
		assertEquals(0, new File(prefix + ".snd").length());
	}

	@Test
	public void refusesWrongArgumentsAndUnknownConverter() {
		// Two arguments instead of three give -1; a class that cannot be found gives -2.
		assertEquals(-1, AVIConverter.run(new String[] { "video.avi", "out" }));
		assertEquals(-2, AVIConverter.run(new String[] { "video.avi", "out", "com.selnedex.NoSuchConverter" }));
	}

	@Test
	public void failsOnMissingVideo() {
		String prefix = new File(folder.getRoot(), "out").getPath();
		assertEquals(-3, AVIConverter.run(new String[] { new File(folder.getRoot(), "missing.avi").getPath(), prefix, CONVERTER }));
	}
}
