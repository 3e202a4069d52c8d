package com.selnedex.productions.atari800.badapplehd;

/**
 * Sound layout of the frames.
 */
public final class Sound {

	/** Sound bytes per frame. */
	public int soundMemorySize;
}
