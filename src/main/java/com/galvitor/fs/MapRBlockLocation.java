package com.galvitor.fs;

import org.apache.hadoop.fs.BlockLocation;

/**
 * Location of one chunk of a MapRFS file.
 */
public class MapRBlockLocation extends BlockLocation {

	public MapRBlockLocation(String[] names, String[] hosts, long offset,
			long length) {
		super(names, hosts, offset, length);
	}
}
