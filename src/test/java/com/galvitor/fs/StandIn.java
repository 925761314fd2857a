package com.galvitor.fs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Before;

import cluster.ClusterServer;

/**
 * Starts two stand-in clusters in this JVM, my.cluster in mapr-clusters.conf and a second one
 * that tests register at run time, before MapRFileSystem reads the cluster list; each test gets
 * the file system that Hadoop makes from the project's configuration.
 */
abstract class StandIn {
	static final ClusterServer CLUSTER = new ClusterServer("zk1:5181,zk2:5181", "jt1:9001");
	static final ClusterServer CLUSTER2 = new ClusterServer("zk3:5181", "jt2:9002,jt3:9003");
	static final int PORT, PORT2;

	static {
		try {
			PORT = CLUSTER.start(0);
			PORT2 = CLUSTER2.start(0);
			File home = Files.createTempDirectory("mapr").toFile();
			new File(home, "conf").mkdir();
			Files.write(new File(home, "conf/mapr-clusters.conf").toPath(),
					("my.cluster localhost:" + PORT + "\n").getBytes());
			System.setProperty("mapr.home.dir", home.getPath());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * The project's configuration, with a user other than root.
	 */
	static Configuration conf() {
		Configuration conf = new Configuration();
		conf.addResource(new Path("conf/core-site.xml"));
		conf.set("hadoop.spoofed.user.username", "alice");
		conf.set("hadoop.spoofed.user.groupname", "staff");
		return conf;
	}

	protected MapRFileSystem fs;

	@Before
	public void open() throws IOException {
		fs = (MapRFileSystem) FileSystem.get(conf());
	}

	@After
	public void close() throws IOException {
		fs.close();
	}

	void write(Path p, String text) throws IOException {
		FSDataOutputStream out = fs.create(p, true);
		out.write(text.getBytes());
		out.close();
	}

	String read(Path p) throws IOException {
		return IOUtils.toString(fs.open(p), "UTF-8");
	}

	String names(FileStatus[] list) {
		StringBuilder names = new StringBuilder();
		for (FileStatus s : list) {
			names.append(s.getPath().getName()).append(' ');
		}
		return names.toString().trim();
	}
}
