package com.galvitor.fs;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * The input stream that MapRFileSystem hands out.
 */
public class MapRFsDataInputStream extends FSDataInputStream {

	public MapRFsDataInputStream(MapRFsInStream in) {
		super(in);
	}
}
