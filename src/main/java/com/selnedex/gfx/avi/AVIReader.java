package com.selnedex.gfx.avi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the atoms of a RIFF AVI file from an input stream. Sizes are little-endian.
 */
public final class AVIReader {

	/**
	 * Header of an atom: its four character code and the size of its data.
	 */
	public static class ATOM {

		/** Position of the atom header in the input. */
		public long position;
		/** Four character code. */
		public String fourCC;
		/** Size of the data in bytes, without the pad byte of an odd size. */
		public int size;

		/**
		 * Creates an atom.
		 * 
		 * @param position
		 *            the position of the atom header in the input
		 */
		public ATOM(long position) {
			this.position = position;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " fourCC=" + fourCC + " position=" + position + " size=" + size;
		}
	}

	/**
	 * Atom with data.
	 */
	public static final class CHUNK extends ATOM {

		/** The data once read, else <code>null</code>. */
		public byte[] data;

		/**
		 * Creates a chunk.
		 * 
		 * @param position
		 *            the position of the chunk header in the input
		 */
		public CHUNK(long position) {
			super(position);
		}
	}

	/**
	 * Atom that holds further atoms.
	 */
	public static final class LIST extends ATOM {

		/** The list type, for example "AVI " or "movi". */
		public String listType;

		/**
		 * Creates a list.
		 * 
		 * @param position
		 *            the position of the list header in the input
		 */
		public LIST(long position) {
			super(position);
		}

		@Override
		public String toString() {
			return super.toString() + " listType=" + listType;
		}
	}

	/**
	 * Main AVI header, the data of the "avih" chunk.
	 */
	public static final class AVIHeader {

		/** Time of one frame in microseconds. */
		public int microSecondsPerFrame;
		/** Maximum data rate in bytes per second. */
		public int maxBytesPerSecond;
		/** Alignment of the data in bytes. */
		public int paddingGranularity;
		/** AVI flags. */
		public int flags;
		/** Number of frames in the first RIFF block. */
		public int totalFrames;
		/** Initial frames of interleaved files. */
		public int initialFrames;
		/** Number of streams. */
		public int streams;
		/** Suggested buffer size in bytes. */
		public int suggestedBufferSize;
		/** Width in pixels. */
		public int width;
		/** Height in pixels. */
		public int height;

		@Override
		public String toString() {
			return "AVIHeader microSecondsPerFrame=" + microSecondsPerFrame + " maxBytesPerSecond=" + maxBytesPerSecond + " paddingGranularity="
					+ paddingGranularity + " flags=0x" + Integer.toHexString(flags) + " totalFrames=" + totalFrames + " initialFrames=" + initialFrames
					+ " streams=" + streams + " suggestedBufferSize=" + suggestedBufferSize + " width=" + width + " height=" + height;
		}
	}

	private final DataInputStream inputStream;
	private long position;

	/**
	 * Creates a reader.
	 * 
	 * @param inputStream
	 *            the input stream, must not be <code>null</code>
	 */
	public AVIReader(InputStream inputStream) {
		if (inputStream == null) {
			throw new IllegalArgumentException("Parameter 'inputStream' must not be null.");
		}
		this.inputStream = new DataInputStream(new BufferedInputStream(inputStream));
	}

	/**
	 * Reads a list header: four character code, size and list type.
	 * 
	 * @return The list, not <code>null</code>.
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public LIST readList() throws IOException {
		LIST list = new LIST(position);
		list.fourCC = readFourCC();
		list.size = readInt();
		list.listType = readFourCC();
		return list;
	}

	/**
	 * Reads the "avih" chunk.
	 * 
	 * @return The header, not <code>null</code>.
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public AVIHeader readHeader() throws IOException {
		CHUNK chunk = (CHUNK) readAtom();
		readChunkData(chunk);
		ByteBuffer buffer = ByteBuffer.wrap(chunk.data).order(ByteOrder.LITTLE_ENDIAN);
		AVIHeader header = new AVIHeader();
		header.microSecondsPerFrame = buffer.getInt();
		header.maxBytesPerSecond = buffer.getInt();
		header.paddingGranularity = buffer.getInt();
		header.flags = buffer.getInt();
		header.totalFrames = buffer.getInt();
		header.initialFrames = buffer.getInt();
		header.streams = buffer.getInt();
		header.suggestedBufferSize = buffer.getInt();
		header.width = buffer.getInt();
		header.height = buffer.getInt();
		return header;
	}

	/**
	 * Reads the next atom header. A "LIST" atom is returned as {@link LIST} with its list type as
	 * four character code, every other atom as {@link CHUNK} without data.
	 * 
	 * @return The atom or <code>null</code> at the end of the input.
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public ATOM readAtom() throws IOException {
		long atomPosition = position;
		int first = inputStream.read();
		if (first < 0) {
			return null;
		}
		position++;
		String fourCC = (char) first + readString(3);
		int size = readInt();
		if (fourCC.equals("LIST")) {
			LIST list = new LIST(atomPosition);
			list.size = size;
			list.listType = readFourCC();
			list.fourCC = list.listType;
			return list;
		}
		CHUNK chunk = new CHUNK(atomPosition);
		chunk.fourCC = fourCC;
		chunk.size = size;
		return chunk;
	}

	/**
	 * Reads a four character code.
	 * 
	 * @return The four character code, not <code>null</code>.
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public String readFourCC() throws IOException {
		return readString(4);
	}

	/**
	 * Reads the data of a chunk whose header was read last, and the pad byte of an odd size.
	 * 
	 * @param chunk
	 *            the chunk, must not be <code>null</code>
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public void readChunkData(CHUNK chunk) throws IOException {
		if (chunk == null) {
			throw new IllegalArgumentException("Parameter 'chunk' must not be null.");
		}
		chunk.data = readBytes(chunk.size);
		skip(chunk.size & 1);
	}

	/**
	 * Skips the data of an atom whose header was read last, and the pad byte of an odd size. For
	 * a list, this skips the rest of the list.
	 * 
	 * @param atom
	 *            the atom, must not be <code>null</code>
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public void skipAtomData(ATOM atom) throws IOException {
		if (atom == null) {
			throw new IllegalArgumentException("Parameter 'atom' must not be null.");
		}
		long count = atom.size + (atom.size & 1);
		if (atom instanceof LIST) {
			count -= 4;
		}
		skip(count);
	}

	private int readInt() throws IOException {
		int value = Integer.reverseBytes(inputStream.readInt());
		position += 4;
		return value;
	}

	private String readString(int length) throws IOException {
		return new String(readBytes(length), StandardCharsets.ISO_8859_1);
	}

	private byte[] readBytes(int length) throws IOException {
		byte[] bytes = new byte[length];
		inputStream.readFully(bytes);
		position += length;
		return bytes;
	}

	private void skip(long count) throws IOException {
		inputStream.skipNBytes(count);
		position += count;
	}
}
