/*
 * Runs the Hadoop FileSystem API against fs, checking file contents, errno-derived exception text,
 * path qualification across clusters, and how closing file system instances treats output streams
 * still open.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CyclicBarrier;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.Test;

public class MapRFileSystemTest extends StandIn {
	@Test
	public void opensTheFirstCluster() {
		assertTrue(fs instanceof MapRFileSystem);
		assertEquals(URI.create("maprfs://localhost:" + StandIn.PORT + "/"), fs.getUri());
		assertEquals(256L << 20, fs.getDefaultBlockSize());
		assertEquals(3, fs.getDefaultReplication());
	}

	@Test
	public void writesAndReadsBack() throws IOException {
		Path p = new Path("/write/a");
		write(p, "hello world");
		FSDataInputStream in = fs.open(p);
		// seek(6) skips "hello " so the rest reads "world"; readFully(0, b) then reads from offset
		// 0 by position.
		in.seek(6);
		assertEquals("world", IOUtils.toString(in, "UTF-8"));
		byte[] b = new byte[5];
		in.readFully(0, b);
		assertEquals("hello", new String(b));
		in.close();
		try {
			// Creating without overwrite over an existing file fails with EEXIST in the message.
			fs.create(p, false);
			fail("created over an existing file");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("File exists(17)"));
		}
		// The flag is static, so it is restored in finally or later tests in the same JVM would
		// read unbuffered.
		MapRClient.setReadBuffering(false);
		try {
			assertEquals("hello world", read(p));
		} finally {
			MapRClient.setReadBuffering(true);
		}

		Path q = new Path("/write/sized");
		// Replication 2 and block size 1 MiB passed to create show up in the file's status.
		fs.create(q, true, 4096, (short) 2, 1 << 20).close();
		assertEquals(1 << 20, fs.getFileStatus(q).getBlockSize());
		assertEquals(2, fs.getFileStatus(q).getReplication());
	}

	@Test
	public void appends() throws IOException {
		Path p = new Path("/append/a");
		write(p, "one");
		// append continues at the current length 3, so " two" lands after "one".
		FSDataOutputStream out = fs.append(p);
		out.write(" two".getBytes());
		out.close();
		assertEquals("one two", read(p));
	}

	@Test
	public void renames() throws IOException {
		write(new Path("/rename/a"), "a");
		fs.mkdirs(new Path("/rename/dir"));
		assertTrue(fs.rename(new Path("/rename/a"), new Path("/rename/b")));
		// Renaming onto an existing directory moves the file into it under its own name, giving
		// /rename/dir/b; renaming a missing source returns false.
		assertTrue(fs.rename(new Path("/rename/b"), new Path("/rename/dir")));
		assertEquals("a", read(new Path("/rename/dir/b")));
		assertFalse(fs.exists(new Path("/rename/a")));
		assertFalse(fs.rename(new Path("/rename/a"), new Path("/rename/c")));
	}

	@Test
	public void deletes() throws IOException {
		write(new Path("/delete/d/a"), "a");
		// A non-empty directory is not deleted without recursion; deleting a missing path returns
		// false rather than throwing.
		assertFalse("ENOTEMPTY", fs.delete(new Path("/delete/d"), false));
		assertTrue(fs.delete(new Path("/delete/d"), true));
		assertFalse(fs.exists(new Path("/delete/d")));
		assertFalse(fs.delete(new Path("/delete/d"), true));
	}

	@Test
	public void makesDirectories() throws IOException {
		assertTrue(fs.mkdirs(new Path("/mkdirs/a/b")));
		assertTrue(fs.getFileStatus(new Path("/mkdirs/a")).isDirectory());
		assertEquals(new FsPermission((short) 0755), fs.getFileStatus(new Path("/mkdirs/a/b")).getPermission());
		write(new Path("/mkdirs/f"), "");
		try {
			fs.mkdirs(new Path("/mkdirs/f"));
			fail("made a directory over a file");
		} catch (IOException e) {
			// The full message is checked: "Error: ", the errno, a colon, then the errno text,
			// number and file.
			assertEquals("Error: 17:File exists(17), file: /mkdirs/f", e.getMessage());
		}
	}

	@Test
	public void statsAndLists() throws IOException {
		write(new Path("/list/a"), "abc");
		fs.mkdirs(new Path("/list/d"));
		FileStatus a = fs.getFileStatus(new Path("/list/a"));
		assertEquals(3, a.getLen());
		assertTrue(a.isFile());
		assertEquals("alice", a.getOwner());
		assertEquals("staff", a.getGroup());
		// Statuses carry the cluster's owner and group and a path qualified with the maprfs scheme
		// and authority; /mapr itself is a directory listing the cluster by name.
		assertEquals(new Path("maprfs://localhost:" + StandIn.PORT + "/list/a"), a.getPath());
		assertTrue(fs.getFileStatus(new Path("/mapr")).isDirectory());

		assertEquals("a d", names(fs.listStatus(new Path("/list"))));
		assertEquals(new Path("/mapr/my.cluster"), fs.listStatus(new Path("/mapr"))[0].getPath());

		// Mode 0300 leaves the owner write and execute bits but no read bit, so listing the
		// directory must fail with EACCES.
		fs.setPermission(new Path("/list/d"), new FsPermission((short) 0300));
		try {
			fs.listStatus(new Path("/list/d"));
			fail("listed a directory without its read bit");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("err: Permission denied(13)"));
		}
	}

	@Test
	public void reachesClustersByPath() throws IOException {
		new MapRFileSystem("c2", new String[] { "127.0.0.1:" + StandIn.PORT2 });
		// A /mapr/c2 path reaches c2, not the default cluster, and its status path keeps c2's
		// authority with the /mapr/c2 prefix; /mapr/my.cluster paths are the same files as plain
		// paths on the default cluster.
		write(new Path("/mapr/c2/x"), "on c2");
		assertFalse(fs.exists(new Path("/x")));
		assertEquals("on c2", read(new Path("maprfs://127.0.0.1:" + StandIn.PORT2 + "/x")));
		assertEquals(new Path("maprfs://127.0.0.1:" + StandIn.PORT2 + "/mapr/c2/x"),
				fs.getFileStatus(new Path("/mapr/c2/x")).getPath());
		write(new Path("/mapr/my.cluster/y"), "on my.cluster");
		assertEquals("on my.cluster", read(new Path("/y")));
		assertEquals(2, fs.listStatus(new Path("/mapr")).length);
	}

	@Test
	public void resolvesRelativePaths() throws IOException {
		fs.setWorkingDirectory(new Path("/wd"));
		write(new Path("rel"), "r");
		assertEquals("r", read(new Path("/wd/rel")));
		assertEquals(new Path("/wd"), fs.getWorkingDirectory());
	}

	@Test
	public void setsOwnerTimesAndPermission() throws IOException {
		Path p = new Path("/attrs/a");
		write(p, "a");
		// A null group keeps staff, and access time -1 leaves it unchanged, which the later check
		// sees as a value above 1000.
		fs.setOwner(p, "bob", null);
		fs.setTimes(p, 1000, -1);
		fs.setPermission(p, new FsPermission((short) 0640));
		FileStatus s = fs.getFileStatus(p);
		assertEquals("bob", s.getOwner());
		assertEquals("staff", s.getGroup());
		assertEquals(1000, s.getModificationTime());
		assertTrue(s.getAccessTime() > 1000);
		assertEquals(new FsPermission((short) 0640), s.getPermission());
		try {
			fs.setOwner(new Path("/attrs/none"), "bob", "bob");
			fail("set the owner of a missing file");
		} catch (IOException e) {
		}
	}

	@Test
	public void reportsCapacity() throws IOException {
		write(new Path("/df/a"), "12345");
		FsStatus s = fs.getStatus();
		// Capacity is expected to equal the JVM's max memory, and remaining is capacity minus
		// used.
		assertEquals(Runtime.getRuntime().maxMemory(), s.getCapacity());
		assertTrue(s.getUsed() >= 5);
		assertEquals(s.getCapacity() - s.getUsed(), s.getRemaining());
	}

	@Test
	public void lastCloseCompletesOpenFiles() throws IOException {
		FSDataOutputStream out = fs.create(new Path("/open/a"));
		out.write("left open".getBytes());
		// Closing the file system with a stream still open is expected to write out its buffered
		// bytes, so a fresh instance reads them.
		fs.close();
		fs = (MapRFileSystem) FileSystem.get(conf());
		assertEquals("left open", read(new Path("/open/a")));
	}

	@Test(timeout = 60000)
	public void countsInstancesClosedInParallel() throws Exception {
		FSDataOutputStream out = fs.create(new Path("/open/b"));
		out.write("left open".getBytes());
		final Configuration conf = conf();
		// Eight threads each open 500 instances per round and wait at the barrier so all 4000 are
		// open at once before any close; ten rounds make 40000 in all.
		final CyclicBarrier barrier = new CyclicBarrier(8);
		Thread[] threads = new Thread[8];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					try {
						for (int round = 0; round < 10; round++) {
							FileSystem[] open = new FileSystem[500];
							for (int j = 0; j < open.length; j++) {
								open[j] = FileSystem.newInstance(conf);
							}
							barrier.await();
							for (FileSystem f : open) {
								f.close();
							}
						}
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		// The stream opened before the threads must still accept writes after all those closes,
		// and only the final close of fs completes the file.
		out.write(", then more".getBytes());
		fs.close();
		fs = (MapRFileSystem) FileSystem.get(conf);
		assertEquals("left open, then more", read(new Path("/open/b")));
	}
}
