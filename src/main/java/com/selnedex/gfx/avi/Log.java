package com.selnedex.gfx.avi;

import java.io.PrintStream;

/**
 * Simple log that prints messages and groups of named values to a print stream.
 */
public final class Log {

	private final PrintStream out;
	private final boolean details;

	private Log(PrintStream out, boolean details) {
		this.out = out;
		this.details = details;
	}

	/**
	 * Creates a log.
	 * 
	 * @param out
	 *            the print stream to write to, must not be <code>null</code>
	 * @param details
	 *            <code>true</code> if messages logged with {@link #logDetails(String)} are
	 *            printed
	 * @return The new log, not <code>null</code>.
	 */
	public static Log create(PrintStream out, boolean details) {
		if (out == null) {
			throw new IllegalArgumentException("Parameter 'out' must not be null.");
		}
		return new Log(out, details);
	}

	/**
	 * Prints a message as one line.
	 * 
	 * @param message
	 *            the message
	 */
	public void log(String message) {
		out.println(message);
	}

	/**
	 * Prints a message as one line if details are enabled.
	 * 
	 * @param message
	 *            the message
	 */
	public void logDetails(String message) {
		if (details) {
			log(message);
		}
	}

	/**
	 * Prints a named value as part of the current group.
	 * 
	 * @param name
	 *            the name of the value
	 * @param value
	 *            the value
	 */
	public void printString(String name, String value) {
		out.print(name + "=" + value + " ");
	}

	/**
	 * Prints a named decimal value as part of the current group.
	 * 
	 * @param name
	 *            the name of the value
	 * @param value
	 *            the value
	 */
	public void printLong(String name, long value) {
		printString(name, Long.toString(value));
	}

	/**
	 * Prints a named decimal and hexadecimal value as part of the current group.
	 * 
	 * @param name
	 *            the name of the value
	 * @param value
	 *            the value
	 */
	public void printLongHex(String name, long value) {
		printString(name, value + " / 0x" + Long.toHexString(value));
	}

	/**
	 * Ends the current group of values.
	 */
	public void println() {
		out.println();
	}
}
