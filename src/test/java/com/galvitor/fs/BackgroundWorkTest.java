/*
 * Checks aggregated writes through Inode: data spanning several write buffers reads back in order,
 * and a failed queued send surfaces at close.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

public class BackgroundWorkTest extends StandIn {

	@Test(timeout = 60000)
	public void aggregatedWritesReadBackInOrder() throws IOException {
		// Five full 64 KiB buffers plus 123 bytes; 1000-byte writes straddle buffer edges since
		// 65536 is no multiple of 1000, and the last 123 bytes go out at close.
		byte[] data = new byte[5 * Inode.WRITE_BUFFER_SIZE + 123];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31 / 7);
		}
		FSDataOutputStream out = fs.create(new Path("/bg/a"));
		for (int i = 0; i < data.length; i += 1000) {
			out.write(data, i, Math.min(1000, data.length - i));
		}
		out.close();
		assertArrayEquals(data, IOUtils.toByteArray(fs.open(new Path("/bg/a"))));
	}

	@Test(timeout = 60000)
	public void closeThrowsTheErrorOfQueuedWork() throws IOException {
		FSDataOutputStream out = fs.create(new Path("/bg/gone"));
		fs.delete(new Path("/bg/gone"), false);
		// Exactly one buffer, so its send starts during this write; the test expects the ENOENT
		// from the deleted file only at close.
		out.write(new byte[Inode.WRITE_BUFFER_SIZE]);
		try {
			out.close();
			fail("closed a file deleted while it was written");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No such file or directory(2)"));
		}
	}
}
