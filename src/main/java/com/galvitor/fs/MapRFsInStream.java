package com.galvitor.fs;

import java.io.EOFException;
import java.io.IOException;

import org.apache.hadoop.fs.FSInputStream;

/**
 * Stream that reads a MapRFS file. With read buffering on, reads are served from 64 KiB windows
 * fetched from the cluster; with it off, each read asks the cluster for just what was asked.
 */
public class MapRFsInStream extends FSInputStream {
	static final int WINDOW_SIZE = 64 * 1024;

	private final MapRClient client;
	private final String path;
	private long pos;
	private byte[] window = new byte[0];
	private long windowStart;

	MapRFsInStream(MapRClient client, String path) {
		this.client = client;
		this.path = path;
	}

	@Override
	public synchronized void seek(long pos) throws IOException {
		if (pos < 0) {
			throw new EOFException("Cannot seek to " + pos + ", file: " + path);
		}
		this.pos = pos;
	}

	@Override
	public synchronized long getPos() {
		return pos;
	}

	@Override
	public boolean seekToNewSource(long targetPos) {
		return false;
	}

	@Override
	public synchronized int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		byte[] data;
		int start = 0;
		if (MapRClient.readBuffering) {
			if (pos < windowStart || pos >= windowStart + window.length) {
				window = client.read(path, pos, WINDOW_SIZE);
				windowStart = pos;
			}
			data = window;
			start = (int) (pos - windowStart);
		} else {
			data = client.read(path, pos, len);
		}
		int n = Math.min(len, data.length - start);
		if (n <= 0) {
			return -1;
		}
		System.arraycopy(data, start, b, off, n);
		pos += n;
		client.getStatistics().incrementBytesRead(n);
		return n;
	}
}
