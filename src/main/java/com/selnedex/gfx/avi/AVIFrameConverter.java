package com.selnedex.gfx.avi;

import java.io.IOException;

import com.selnedex.gfx.avi.AVIReader.AVIHeader;
import com.selnedex.gfx.avi.AVIReader.CHUNK;

/**
 * Converts the frames of an AVI file to another media format. Implementations need a public
 * no-argument constructor, as {@link AVIConverter} creates them by class name.
 */
public interface AVIFrameConverter {

	/**
	 * Opens the output files.
	 * 
	 * @param outputFilePathPrefix
	 *            the path prefix of the output files, not <code>null</code>
	 * @throws IOException
	 *             if an output file cannot be opened
	 */
	public void open(String outputFilePathPrefix) throws IOException;

	/**
	 * Initializes the converter from the AVI header.
	 * 
	 * @param log
	 *            the log, not <code>null</code>
	 * @param header
	 *            the AVI header, not <code>null</code>
	 * @return The number of audio bytes per frame.
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public int init(Log log, AVIHeader header) throws IOException;

	/**
	 * Converts one image.
	 * 
	 * @param imageChunksCount
	 *            the number of images so far, including this one
	 * @param imageChunk
	 *            the image chunk with its data, not <code>null</code>
	 * @param audioChunksCount
	 *            the number of audio chunks so far
	 * @param audioChunk
	 *            the audio chunk for this image or <code>null</code>
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public void consume(int imageChunksCount, CHUNK imageChunk, int audioChunksCount, CHUNK audioChunk) throws IOException;

	/**
	 * Saves the headers once all images are consumed.
	 * 
	 * @throws IOException
	 *             in case of an I/O error
	 */
	public void saveHeaders() throws IOException;

	/**
	 * Logs a summary of the conversion.
	 */
	public void logSummary();

	/**
	 * Closes the output files. Also called if {@link #open(String)} failed.
	 */
	public void close();
}
