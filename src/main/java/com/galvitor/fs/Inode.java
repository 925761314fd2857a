package com.galvitor.fs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * An open file that this process writes. Written bytes gather in a write buffer; a full buffer,
 * or what is pending at a flush or close, is sent to the cluster at the file's next offset. When
 * writes are aggregated it is sent by a work item on BackgroundWork, so the writer goes on; an
 * error from that work is thrown by the next write, flush or close.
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
	private final Object done = new Object();
	private int queued;
	private IOException error;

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
		check();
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
		final byte[] buf = buffer;
		final int len = count;
		final long off = offset;
		offset += count;
		count = 0;
		buffer = null;
		if (!MapRClient.aggregateWrites) {
			send(buf, len, off);
			return;
		}
		synchronized (done) {
			queued++;
		}
		BackgroundWork.put(new Runnable() {
			public void run() {
				IOException e = null;
				try {
					send(buf, len, off);
				} catch (IOException x) {
					e = x;
				} finally {
					synchronized (done) {
						if (error == null) {
							error = e;
						}
						queued--;
						done.notifyAll();
					}
				}
			}
		});
	}

	private void send(byte[] buf, int len, long off) throws IOException {
		int err;
		try {
			err = client.write(path, off, buf, len);
		} finally {
			writeBuffers.release();
		}
		if (err != 0) {
			throw new IOException("Write failed: " + Errno.toString(err) + "("
					+ err + "), file: " + path);
		}
	}

	/**
	 * Throws the error of the queued work, once.
	 */
	private void check() throws IOException {
		synchronized (done) {
			IOException e = error;
			error = null;
			if (e != null) {
				throw e;
			}
		}
	}

	/**
	 * Sends what is pending and waits until the queued work of this Inode has run.
	 */
	synchronized void flush() throws IOException {
		if (buffer != null) {
			send();
		}
		synchronized (done) {
			while (queued > 0) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					throw new InterruptedIOException("Interrupted flushing " + path);
				}
			}
		}
		check();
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
