/*
 * Checks parsing of mapr-clusters.conf: each case writes the text into a fresh temporary home and
 * points mapr.home.dir at it while ClusterConf is built, then restores the property.
 */
package com.galvitor.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class ClusterConfTest {

	private static ClusterConf load(String text) throws IOException {
		File home = Files.createTempDirectory("mapr").toFile();
		new File(home, "conf").mkdir();
		Files.write(new File(home, "conf/mapr-clusters.conf").toPath(), text.getBytes());
		String old = System.getProperty("mapr.home.dir");
		System.setProperty("mapr.home.dir", home.getPath());
		try {
			return new ClusterConf();
		} finally {
			if (old == null) {
				System.clearProperty("mapr.home.dir");
			} else {
				System.setProperty("mapr.home.dir", old);
			}
		}
	}

	@Test
	public void readsTheClusterList() throws IOException {
		ClusterConf conf = load("# clusters\n\nc1 cldb1,127.0.0.1 127.0.0.2:7333\nlonely\n"
				+ "c2 127.0.0.3:70000\nc3 127.0.0.4:7444\n");
		assertEquals(2, conf.getClusterList().size());
		ClusterConf.ClusterEntry c1 = conf.getClusterEntryByName("c1");
		assertEquals("127.0.0.1", c1.getIpList().get(0).getAddr());
		assertEquals(7222, c1.getIpList().get(0).getPort());
		assertEquals(7333, c1.getIpList().get(1).getPort());
		// getIPs packs each address as address << 32 plus port, the form MapRClient decodes.
		assertEquals((0x7f000002L << 32) + 7333, c1.getIPs()[1]);
		assertNull("only a bad port", conf.getClusterEntryByName("c2"));
		assertEquals("c1", conf.getClusterByUri(java.net.URI.create("maprfs:///")).getClusterName());

		// A port that is not a number empties the whole list, not just its own entry.
		assertTrue("a port that is no number drops the list",
				load("c1 127.0.0.1\nc2 127.0.0.2:x\n").getClusterList().isEmpty());
	}
}
