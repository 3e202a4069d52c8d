package com.selnedex.productions.atari800.badapplehd;

/**
 * Memory page of the XEX output: addresses of screen memory, charset table and charsets, and the
 * data last written to them.
 */
public final class Page {

	/** Address of the screen memory. */
	public final int sm;
	/** Address of the charset table. */
	public final int chrtab;
	/** Address of the first charset. */
	public final int chr;
	/** Screen memory last written to this page or <code>null</code>. */
	public byte[] lastScreenMemory;
	/** Tile set table last written to this page or <code>null</code>. */
	public int[] lastTileSetTable;

	/**
	 * Creates a page.
	 * 
	 * @param sm
	 *            the address of the screen memory
	 * @param chrtab
	 *            the address of the charset table
	 * @param chr
	 *            the address of the first charset
	 */
	public Page(int sm, int chrtab, int chr) {
		this.sm = sm;
		this.chrtab = chrtab;
		this.chr = chr;
	}

	/**
	 * Creates a page with all addresses moved by an offset.
	 * 
	 * @param page
	 *            the page to move, must not be <code>null</code>
	 * @param offset
	 *            the offset in bytes
	 * @return The new page, not <code>null</code>.
	 */
	public static Page createPageWithOffset(Page page, int offset) {
		if (page == null) {
			throw new IllegalArgumentException("Parameter 'page' must not be null.");
		}
		return new Page(page.sm + offset, page.chrtab + offset, page.chr + offset);
	}
}
