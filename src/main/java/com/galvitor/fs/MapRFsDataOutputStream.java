/*
 * Hands a MapRFsOutStream to Hadoop's FSDataOutputStream, which tracks the write position and adds
 * written bytes to stats.
 */
package com.galvitor.fs;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;

/**
 * The output stream that MapRFileSystem hands out.
 */
public class MapRFsDataOutputStream extends FSDataOutputStream {

	public MapRFsDataOutputStream(MapRFsOutStream out,
			FileSystem.Statistics stats) throws IOException {
		super(out, stats);
	}
}
