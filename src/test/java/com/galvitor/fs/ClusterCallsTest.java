/*
 * Exercises cluster operations beyond plain reads and writes, checking both the success path and
 * the errno or message that rejected calls give.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.Test;

public class ClusterCallsTest extends StandIn {
	@Test
	public void symlinks() throws IOException {
		write(new Path("/sym/dir/sub/a"), "target");
		// The target carries the /mapr/my.cluster prefix, yet getSymlink is expected to give
		// /sym/dir, and reads and listings through the link reach the target directory.
		fs.createSymlink(new Path("/mapr/my.cluster/sym/dir"), new Path("/sym/link"), false);
		FileStatus link = fs.getFileStatus(new Path("/sym/link"));
		assertTrue(link.isSymlink());
		assertEquals(new Path("/sym/dir"), link.getSymlink());
		assertEquals("target", read(new Path("/sym/link/sub/a")));
		assertEquals("a", names(fs.listStatus(new Path("/sym/link/sub"))));

		// A file: URI and a path on cluster c2 must both be refused with a message starting
		// "Symlinks", even after a MapRFileSystem for c2 has been built.
		for (String target : new String[] { "file:///tmp", "/mapr/c2/x" }) {
			try {
				new MapRFileSystem("c2", new String[] { "127.0.0.1:" + StandIn.PORT2 });
				fs.createSymlink(new Path(target), new Path("/sym/bad"), false);
				fail("linked to " + target);
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("Symlinks"));
			}
		}
	}

	@Test
	public void compressionAndChunkSize() throws IOException {
		fs.mkdirs(new Path("/chunk"));
		assertEquals(0, fs.setCompression(new Path("/chunk"), false));
		assertEquals(0, fs.setChunkSize(new Path("/chunk"), 1 << 16));
		write(new Path("/chunk/a"), "a");
		assertEquals(1 << 16, fs.getFileStatus(new Path("/chunk/a")).getBlockSize());
		assertEquals(Errno.ENOENT, fs.setChunkSize(new Path("/chunk/none"), 1 << 16));
		assertEquals(Errno.ENOENT, fs.setCompression(new Path("/chunk/none"), true));
	}

	@Test
	public void blockLocations() throws IOException {
		// A chunk size of 4 splits the 10-byte file into [0,4), [4,8) and [8,10); the range 2..7
		// touches the first two, so the second starts at 4 with length 4.
		fs.mkdirs(new Path("/blocks"), FsPermission.getDirDefault(), 4L);
		write(new Path("/blocks/a"), "0123456789");
		FileStatus a = fs.getFileStatus(new Path("/blocks/a"));
		BlockLocation[] blocks = fs.getFileBlockLocations(a, 2, 5);
		assertEquals(2, blocks.length);
		assertEquals(4, blocks[1].getOffset());
		assertEquals(4, blocks[1].getLength());
		assertArrayEquals(new String[] { "localhost" }, blocks[0].getHosts());
		assertArrayEquals(new String[] { "localhost:" + StandIn.PORT }, blocks[0].getNames());
		// From offset 8 only the last chunk remains, holding 2 bytes.
		blocks = fs.getMapRFileBlockLocations(a, 8, 100, false, false);
		assertEquals(1, blocks.length);
		assertEquals(2, blocks[0].getLength());
	}

	@Test
	public void mountsVolumes() throws IOException {
		fs.mkdirs(new Path("/mnt"));
		assertEquals(0, fs.mountVolume(null, "v1", "/mnt/m", "alice"));
		write(new Path("/mnt/m/a"), "in v1");
		// A volume stands at one mount path and a path holds one volume, so both remounts give
		// EEXIST; a missing parent gives ENOENT.
		assertEquals("v1 stands at one path", Errno.EEXIST, fs.mountVolume(null, "v1", "/mnt/n", "alice"));
		assertEquals(Errno.EEXIST, fs.mountVolume(null, "v2", "/mnt/m", "alice"));
		assertEquals(Errno.ENOENT, fs.mountVolume(null, "v2", "/none/m", "alice"));
		// getMountPath returns the asked path only while it is free: /mnt/m is taken by v1, /mnt/n
		// is not.
		assertNull(fs.getMountPath(null, "v2", "/mnt/m", "alice", 0, 0, 0));
		assertEquals("/mnt/n", fs.getMountPath(null, "v2", "/mnt/n", "alice", 0, 0, 0));
		// Unmounting at a path where v1 is not mounted gives EINVAL; after the real unmount the
		// mount point is gone and a remount elsewhere still holds the data.
		assertEquals(Errno.EINVAL, fs.unmountVolume(null, "v1", "/mnt/n", "alice", 0, 0, 0));
		assertEquals(0, fs.unmountVolume(null, "v1", "/mnt/m", "alice", 0, 0, 0));
		assertFalse(fs.exists(new Path("/mnt/m")));
		assertEquals(0, fs.mountVolume(null, "v1", "/mnt/n", "alice"));
		assertEquals("in v1", read(new Path("/mnt/n/a")));
	}

	@Test
	public void volumeLinks() throws IOException {
		fs.mkdirs(new Path("/vl"));
		fs.mountVolume(null, "v3", "/vl/m", "alice");
		write(new Path("/vl/m/a"), "in v3");
		assertEquals(0, fs.createVolLink(null, "v3", new Path("/vl/rw"), true, false));
		// The second link is read-only and hidden; writing through it fails with EROFS (30), and
		// plain listStatus leaves it out while this listMapRStatus call includes it.
		assertEquals(0, fs.createVolLink(null, "v3", new Path("/vl/ro"), false, true));
		write(new Path("/vl/rw/b"), "through the link");
		assertEquals("through the link", read(new Path("/vl/m/b")));
		assertEquals("in v3", read(new Path("/vl/ro/a")));
		try {
			write(new Path("/vl/ro/c"), "refused");
			fail("wrote through a read-only volume link");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("(30)"));
		}
		assertEquals("m rw", names(fs.listStatus(new Path("/vl"))));
		assertEquals("m ro rw", names(fs.listMapRStatus(new Path("/vl"), false, true)));
		// Deleting a mount point as if it were a volume link gives EINVAL.
		assertEquals(Errno.EINVAL, fs.deleteVolLink(null, "/vl/m"));
		assertEquals(0, fs.deleteVolLink(null, "/vl/ro"));
		assertEquals("m rw", names(fs.listMapRStatus(new Path("/vl"), false, true)));
	}

	@Test
	public void snapshots() throws IOException {
		fs.mkdirs(new Path("/snap"));
		fs.mountVolume(null, "v4", "/snap/m", "alice");
		write(new Path("/snap/m/a"), "before");
		assertEquals(0, fs.createSnapshot(null, "v4", 0, 0, "s1", false, "alice"));
		write(new Path("/snap/m/a"), "after");
		// The snapshot keeps the contents at creation time under .snapshot/s1, unaffected by the
		// later write; reusing the name gives EEXIST and an unknown volume ENOENT.
		assertEquals("before", read(new Path("/snap/m/.snapshot/s1/a")));
		assertEquals(Errno.EEXIST, fs.createSnapshot(null, "v4", 0, 0, "s1", false, "alice"));
		assertEquals(Errno.ENOENT, fs.createSnapshot(null, "none", 0, 0, "s1", false, "alice"));
	}

	@Test
	public void zooKeeperAndJobTrackers() throws IOException {
		new MapRFileSystem("c2", new String[] { "127.0.0.1:" + StandIn.PORT2 });
		assertEquals("zk1:5181,zk2:5181", fs.getZkConnectString());
		assertEquals(9001, fs.getJobTrackerAddrs(null)[0].getPort());
		Configuration conf = new Configuration(false);
		conf.set("mapred.job.tracker", "maprfs:///mapr/c2");
		InetSocketAddress[] c2 = fs.getJobTrackerAddrs(conf);
		assertEquals("jt3", c2[1].getHostName());
		conf.set("mapred.job.tracker", "maprfs:///");
		assertEquals("jt1", fs.getJobTrackerAddrs(conf)[0].getHostName());
		conf.set("mapred.job.tracker", "h1:1, h2:2");
		assertEquals(2, fs.getJobTrackerAddrs(conf)[1].getPort());
	}
}
