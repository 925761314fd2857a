/*
 * Adapts OutputStream to an Inode: writes, flush and close go straight through, so buffering and
 * errors from background sends surface from Inode.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream that writes a MapRFS file through its Inode.
 */
public class MapRFsOutStream extends OutputStream {
	private final Inode inode;

	MapRFsOutStream(Inode inode) {
		this.inode = inode;
	}

	@Override
	public void write(int b) throws IOException {
		// A lone byte takes the same buffered array path; only the low 8 bits of b are kept.
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		inode.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		inode.flush();
	}

	@Override
	public void close() throws IOException {
		inode.close();
	}
}
