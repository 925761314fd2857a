/*
 * Maps the errno numbers that cluster replies carry to the usual POSIX message text, which the
 * client puts into exception messages.
 */
package com.galvitor.fs;

/**
 * Text of the errno numbers that the cluster answers with.
 */
public class Errno {
	public static final int EPERM = 1;
	public static final int ENOENT = 2;
	public static final int EIO = 5;
	public static final int EACCES = 13;
	public static final int EEXIST = 17;
	public static final int ENOTDIR = 20;
	public static final int EISDIR = 21;
	public static final int EINVAL = 22;
	public static final int EROFS = 30;
	public static final int ENOSYS = 38;
	public static final int ENOTEMPTY = 39;

	/**
	 * Any number not listed, 0 included, gives "Unknown error " plus the number; callers add the
	 * number after the text, so ENOENT shows as "No such file or directory(2)".
	 */
	public static String toString(int err) {
		switch (err) {
		case EPERM: return "Operation not permitted";
		case ENOENT: return "No such file or directory";
		case EIO: return "Input/output error";
		case EACCES: return "Permission denied";
		case EEXIST: return "File exists";
		case ENOTDIR: return "Not a directory";
		case EISDIR: return "Is a directory";
		case EINVAL: return "Invalid argument";
		case EROFS: return "Read-only file system";
		case ENOSYS: return "Function not implemented";
		case ENOTEMPTY: return "Directory not empty";
		default: return "Unknown error " + err;
		}
	}
}
