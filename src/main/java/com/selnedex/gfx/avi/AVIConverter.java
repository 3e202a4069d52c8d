/*
 * Reads a RIFF AVI file and hands its video frames, one at a time, to a frame converter whose
 * class is named on the command line. The static run checks for three arguments, builds the
 * converter by reflection and turns each failure into an exit code. The instance run opens the
 * input, opens the converter with the output prefix, parses, and closes both in a finally block.
 * Parsing skips the first RIFF block's atoms up to 'movi', initializes the converter from the AVI
 * header, passes it each non-empty image chunk and recurses into any further RIFF block;
 * afterwards the converter saves its headers and logs a summary.
 */
package com.selnedex.gfx.avi;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.selnedex.gfx.avi.AVIReader.ATOM;
import com.selnedex.gfx.avi.AVIReader.AVIHeader;
import com.selnedex.gfx.avi.AVIReader.CHUNK;

/**
 * Converts a video file in RAW-AVI format to another media format.
 */
public final class AVIConverter {

	private final Log log;

	private final String videoFilePath;
	private final String outputFilePathPrefix;
	private final AVIFrameConverter frameConverter;
	private InputStream videoInputStream;

	/**
	 * Set once from the converter's init for the first RIFF block; the recursive calls for later
	 * blocks read it but never reset it.
	 */
	private int mediaAudioChunkSize;

	public static void main(String args[]) {

		// The process exit code is whatever run returns, for example -1 when there are not exactly
		// three arguments.
		System.exit(run(args));
	}

	/**
	 * Runs the program.
	 * 
	 * @param args
	 *            the program arguments
	 * @return The return code, 0 means ok. non 0 means error.
	 */
	public static int run(String[] args) {

		// Return codes are 0 on success, -1 for wrong arguments, -2 if the converter cannot be
		// created and -3 if the video cannot be read or converted.
		if (args.length == 3) {
			String videoFilePath = args[0];
			String outputFilePathPrefix = args[1];
			String frameConverterClassName = args[2];

			AVIFrameConverter frameConverter;
			try {
				// The class is found by its fully qualified name and built through its no-argument
				// constructor.
				Class<?> frameConverterClass = Class.forName(frameConverterClassName);
				frameConverter = (AVIFrameConverter) frameConverterClass.newInstance();
			} catch (ClassNotFoundException ex) {
				System.err.println("ERROR: Cannot instantiate frame converter class '" + frameConverterClassName + "'.");
				return -2;
			} catch (InstantiationException ex) {
				System.err.println("ERROR: Cannot instantiate frame converter class '" + frameConverterClassName + "'.");
				return -2;
			} catch (IllegalAccessException ex) {
				System.err.println("ERROR: Cannot instantiate frame converter class '" + frameConverterClassName + "'.");
				return -2;
			}
			AVIConverter aviConverter = new AVIConverter(videoFilePath, outputFilePathPrefix, frameConverter);
			// A false result from the instance run, whether from opening or from parsing, becomes
			// exit code -3.
			return aviConverter.run() ? 0 : -3;
		} else {
			System.err.println("ERROR: Invalid arguments '" + Arrays.toString(args) + "'.\nUSAGE: AVIConverter videoFilePath (raw AVI) outputFilePathPrefix and frameConverterClassName.");
			return -1;
		}
	}

	private AVIConverter(String videoFilePath, String outputFilePathPrefix, AVIFrameConverter frameConverter) {

		if (videoFilePath == null) {
			throw new IllegalArgumentException("Parameter 'videoFilePath' must not be null.");
		}
		if (outputFilePathPrefix == null) {
			throw new IllegalArgumentException("Parameter 'outputFilePathPrefix' must not be null.");
		}
		if (frameConverter == null) {
			throw new IllegalArgumentException("Parameter 'frameConverter' must not be null.");
		}
		this.log = Log.create(System.out, false);
		this.videoFilePath = videoFilePath;
		this.outputFilePathPrefix = outputFilePathPrefix;
		this.frameConverter = frameConverter;

		// Logs the input path and size while constructing; File.length gives 0 for a missing file,
		// so a wrong path still prints here and fails only when run opens it.
		printFileInfo("Video File", videoFilePath);
	}

	private boolean run() {

		long t = System.currentTimeMillis();

		File videoFile = new File(videoFilePath);
		try {
			videoInputStream = new FileInputStream(videoFile);
		} catch (IOException e) {
			log.log("ERROR: Media file '" + videoFile.getAbsolutePath() + "' cannot be opened. " + e.getMessage());
			return false;
		}

		try {
			// The converter must be opened before parsing, because parsing calls its init, consume
			// and saveHeaders methods.
			frameConverter.open(outputFilePathPrefix);

			parse();
		} catch (IOException e) {
			log.log("ERROR: Output files for path prefix'" + outputFilePathPrefix + "' cannot be opened. " + e.getMessage());
			return false;
		} finally {
			try {
				videoInputStream.close();
			} catch (IOException e) {
				throw new RuntimeException("Cannot close file", e);
			}
			frameConverter.close();
		}

		t = System.currentTimeMillis() - t;
		log.log("Done after " + t / 1000 + "s.");

		// The reported size is that of the path prefix plus '.til'.
		printFileInfo("Output File", outputFilePathPrefix + ".til");
		return true;
	}

	private void printFileInfo(String title, String filePath) {

		log.printString(title + " Path", filePath);
		log.println();
		long size = new File(filePath).length();
		log.printString(title + " Size", Long.toString(size) + " / 0x" + Long.toHexString(size));
		log.println();
	}

	private void parse() throws IOException {

		parse(videoInputStream);
		frameConverter.logSummary();
	}

	private void parse(InputStream inputStream) throws IOException {

		if (inputStream == null) {
			throw new IllegalArgumentException("Parameter inputStream must not be null.");
		}

		AVIReader aviReader = new AVIReader(inputStream);

		// This outer list is only logged, and it leaves the stream positioned where parseRIFF
		// reads the next list.
		AVIReader.LIST list = aviReader.readList();
		log.log(list.toString());

		parseRIFF(aviReader, true);
		// Runs once, after the first block and every nested RIFF block have been consumed.
		frameConverter.saveHeaders();
	}

	/**
	 * Parse a RIFF block.
	 * 
	 * @param aviReader
	 *            the AVI reader, must not be <code>null</code>
	 * @throws IOException
	 *             in case of a I/O error.
	 */
	private void parseRIFF(AVIReader aviReader, boolean isFirst) throws IOException {

		if (aviReader == null) {
			throw new IllegalArgumentException("Parameter aviReader must not be null.");
		}

		AVIHeader header = null;
		ATOM atom = null;

		// Audio chunks are currently not passed to the frame converter.
		boolean withDelta = false;

		// Only the first block carries the main header and the atoms before 'movi'; later blocks
		// read just a list and its fourCC, so header stays null for them.
		if (isFirst) {
			AVIReader.LIST list = aviReader.readList();
			log.logDetails(list.toString());

			header = aviReader.readHeader();
			log.log(header.toString());

			atom = aviReader.readAtom();
			// Every atom before the 'movi' list is skipped; reaching the end of the stream first
			// raises EOFException.
			while (atom != null && !atom.fourCC.equals("movi")) {
				aviReader.skipAtomData(atom);
				log.logDetails(atom.toString());

				atom = aviReader.readAtom();
			}
			if (atom == null) {
				throw new EOFException("No 'movi' list found.");
			}
		} else {
			AVIReader.LIST list = aviReader.readList();
			log.logDetails(list.toString());

			aviReader.readFourCC();
		}
		int imageChunksCount = 0;
		int audioChunksCount = 0;
		List<AVIReader.CHUNK> imageChunks = new ArrayList<AVIReader.CHUNK>();
		List<AVIReader.CHUNK> audioChunks = new ArrayList<AVIReader.CHUNK>();
		// The converter is initialized only here, with the header from the first block, and its
		// return value becomes the audio chunk size.
		if (isFirst) {
			mediaAudioChunkSize = frameConverter.init(log, header);
		}

		atom = aviReader.readAtom();
		// Each pass reads one atom and then hands over at most one queued image, so the image list
		// never holds more than one chunk at a time.
		while (atom != null) {
			log.logDetails("Atom " + atom.toString());
			if (atom.fourCC.equals("00db")) {
				AVIReader.CHUNK imageChunk = (CHUNK) atom;
				aviReader.readChunkData(imageChunk);
				// Zero-size image chunks are dropped and not counted, so the count numbers only
				// frames that have data; for example, sizes 500, 0 and 700 are passed as frames 1
				// and 2.
				if (imageChunk.size > 0) {
					imageChunks.add(imageChunk);
					imageChunksCount++;
					log.logDetails("Image " + imageChunksCount + ": size=" + imageChunk.size);
				}

			}
			else if (atom.fourCC.equals("00dc")) {
				AVIReader.CHUNK imageChunk = (CHUNK) atom;
				aviReader.readChunkData(imageChunk);
				if (imageChunk.size > 0) {
					imageChunks.add(imageChunk);
					imageChunksCount++;
					log.logDetails("Image " + imageChunksCount + ": size=" + imageChunk.size);
				}
			} else if (atom.fourCC.equals("01wb")) {

				AVIReader.CHUNK audioChunk = (CHUNK) atom;
				aviReader.readChunkData(audioChunk);
				audioChunks.add(audioChunk);
				audioChunksCount++;
				log.logDetails("Audio " + audioChunksCount + ": size=" + audioChunk.size);
			} else if (atom.fourCC.equals("RIFF")) {
				log.log(atom.toString());
				// The nested call parses the next RIFF block and loops until readAtom returns
				// null, while sharing the converter and mediaAudioChunkSize with this call.
				parseRIFF(aviReader, false);
			} else {
				// Any other atom's data is skipped, which keeps the reader aligned on the next
				// atom header.
				aviReader.skipAtomData(atom);
			}
			if (!imageChunks.isEmpty()) {
				CHUNK imageChunk = imageChunks.remove(0);

				CHUNK audioChunk = null;
				// Audio splitting
				if (withDelta && !audioChunks.isEmpty()) {
					audioChunk = audioChunks.remove(0);
					if (audioChunk.data.length > mediaAudioChunkSize) {
						log.log("Splitting audio chunk");
						byte[] dataBytesAux = audioChunk.data;
						audioChunk.data = new byte[mediaAudioChunkSize];
						System.arraycopy(dataBytesAux, 0, audioChunk.data, 0, audioChunk.data.length);

						AVIReader.CHUNK additionalAudioChunk = new AVIReader.CHUNK(audioChunk.position);
						additionalAudioChunk.fourCC = audioChunk.fourCC;
						additionalAudioChunk.size = audioChunk.size - mediaAudioChunkSize;
						additionalAudioChunk.data = new byte[dataBytesAux.length - mediaAudioChunkSize];
						System.arraycopy(dataBytesAux, 0, additionalAudioChunk.data, 0, additionalAudioChunk.data.length);
						audioChunks.add(0, additionalAudioChunk);
						audioChunksCount++;
						log.log("Audio " + audioChunksCount + ": size=" + audioChunk.size);
					}
				}
				// The image count equals this frame's number, the audio count is the running total
				// of audio chunks read so far, and audioChunk is null when no audio is paired with
				// the frame.
				frameConverter.consume(imageChunksCount, imageChunk, audioChunksCount, audioChunk);
			}
			atom = aviReader.readAtom();
		}

	}

}
