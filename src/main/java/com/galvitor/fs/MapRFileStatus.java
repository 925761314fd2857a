package com.galvitor.fs;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Status of a MapRFS path.
 */
public class MapRFileStatus extends FileStatus {

	/**
	 * A directory that stands for itself, such as /mapr or a cluster under it.
	 */
	public MapRFileStatus(String path, long time) {
		super(0, true, 0, 0, time, new Path(path));
	}

	public MapRFileStatus(long length, boolean isDir, int replication,
			long blockSize, long mtime, long atime, FsPermission permission,
			String owner, String group, Path symlink, Path path) {
		super(length, isDir, replication, blockSize, mtime, atime, permission,
				owner, group, symlink, path);
	}
}
