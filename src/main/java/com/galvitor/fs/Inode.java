package com.galvitor.fs;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * An open file that this process writes. Written bytes gather in a write buffer; a full buffer,
 * or what is pending at a flush or close, is sent to the cluster at the file's next offset.
 */
class Inode {
	static final int WRITE_BUFFER_SIZE = 64 * 1024;
	private static Semaphore writeBuffers = new Semaphore(0);
	private static final Set<Inode> openInodes = new LinkedHashSet<Inode>();

	private final MapRClient client;
	private final String path;
	private long offset;
	private byte[] buffer;
	private int count;

	Inode(MapRClient client, String path, long offset) {
		this.client = client;
		this.path = path;
		this.offset = offset;
		synchronized (openInodes) {
			openInodes.add(this);
		}
	}

	/**
	 * Sets how many write buffers the process may hold at once.
	 */
	static void allocWriteBuffers(int memPoolSize) {
		writeBuffers = new Semaphore(memPoolSize);
	}

	synchronized void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (buffer == null) {
				writeBuffers.acquireUninterruptibly();
				buffer = new byte[WRITE_BUFFER_SIZE];
			}
			int n = Math.min(len, buffer.length - count);
			System.arraycopy(b, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
			if (count == buffer.length) {
				send();
			}
		}
	}

	private void send() throws IOException {
		int err = client.write(path, offset, buffer, count);
		offset += count;
		count = 0;
		buffer = null;
		writeBuffers.release();
		if (err != 0) {
			throw new IOException("Write failed: " + Errno.toString(err) + "("
					+ err + "), file: " + path);
		}
	}

	synchronized void flush() throws IOException {
		if (buffer != null) {
			send();
		}
	}

	void close() throws IOException {
		synchronized (openInodes) {
			openInodes.remove(this);
		}
		flush();
	}

	/**
	 * Flushes and closes every Inode still open.
	 */
	static void closeAll() {
		Inode[] open;
		synchronized (openInodes) {
			open = openInodes.toArray(new Inode[0]);
		}
		for (Inode inode : open) {
			try {
				inode.close();
			} catch (IOException e) {
				MapRFileSystem.LOG.error("Failed to close " + inode.path, e);
			}
		}
	}
}
