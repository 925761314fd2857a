/*
 * Talks to one MapRFS cluster over a single lazily opened TCP connection carrying Java-serialized
 * objects: each method sends an operation name and its arguments through call, which prepends the
 * spoofed user and group and reads back one reply. Most methods hand back the reply errno, with 0
 * meaning success, while get turns a nonzero Integer reply into an exception. The static flags are
 * process-wide: Inode reads aggregateWrites at each buffer send and MapRFsInStream reads
 * readBuffering at each read. call is synchronized, so requests and replies of different threads
 * never interleave.
 */
package com.galvitor.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.util.Progressable;

/**
 * Client of one MapRFS cluster. Each call is one request to the cluster over TCP: an Object[] of
 * the spoofed user and group, the call's name and its arguments, answered by one object. A failed
 * call is answered by its errno, as an Integer.
 */
public class MapRClient {

	/**
	 * Sent as the first two elements of every request; initSpoofedUser replaces them for all
	 * clients at once, and "root" is used until then.
	 */
	private static String spoofedUser = "root";
	private static String spoofedGroup = "root";

	// Settings of the one-time init, shared by every client of the process
	static boolean aggregateWrites = true;
	static boolean readBuffering = true;

	private final String clusterName;
	private final long[] ips;
	private final String authority;
	private final FileSystem.Statistics statistics;

	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	/**
	 * @param ips
	 *            the cluster's CLDB addresses, each address << 32 | port
	 */
	public MapRClient(String clusterName, long[] ips, String authority,
			FileSystem.Statistics statistics, boolean disableNameCache) {
		this.clusterName = clusterName;
		this.ips = ips;
		this.authority = authority;
		this.statistics = statistics;
	}

	public static int initSpoofedUser(String user, int uid, String group,
			int gid) {
		spoofedUser = user;
		spoofedGroup = group;
		return 0;
	}

	/**
	 * Records aggregateWrites, which Inode checks at each buffer send, so a change also affects
	 * files already open; returns 0.
	 */
	public static int init(int memPoolSize, String allTrace,
			boolean disableLocalIO, boolean aggregateWrites) {
		MapRClient.aggregateWrites = aggregateWrites;
		return 0;
	}

	public static void setReadBuffering(boolean on) {
		readBuffering = on;
	}

	/**
	 * Applies the configured umask to the permission, e.g. 0777 with umask 022 becomes 0755,
	 * returned as the short value widened to int.
	 */
	public static int getModeBits(FsPermission permission, Configuration conf) {
		return permission.applyUMask(FsPermission.getUMask(conf)).toShort();
	}

	public String getClusterName() {
		return clusterName;
	}

	public FileSystem.Statistics getStatistics() {
		return statistics;
	}

	/**
	 * Sends one request, connecting first to the first CLDB that answers.
	 */
	private synchronized Object call(Object... args) throws IOException {
		// The connection is reused by every later call until an I/O error on it resets socket to
		// null.
		if (socket == null) {
			IOException last = null;
			for (long ip : ips) {
				byte[] addr = new byte[4];
				for (int i = 0; i < 4; i++) {
					addr[i] = (byte) (ip >>> (56 - 8 * i));
				}
				try {
					// Disables Nagle's algorithm so each small request is sent at once rather than
					// held back while an earlier packet awaits acknowledgement.
					socket = new Socket(InetAddress.getByAddress(addr), (int) (ip & 0xffff));
					socket.setTcpNoDelay(true);
					out = new ObjectOutputStream(socket.getOutputStream());
					// ObjectInputStream's constructor blocks until it reads the peer's stream
					// header, so our header is flushed first; if both ends waited for the other's
					// header before writing their own, neither would proceed.
					out.flush();
					in = new ObjectInputStream(socket.getInputStream());
					last = null;
					break;
				} catch (IOException e) {
					socket = null;
					last = e;
				}
			}
			if (socket == null) {
				throw new IOException("Could not reach cluster " + clusterName, last);
			}
		}
		// The request is [user, group, operation, args...], e.g. ["root", "root", "rename", src,
		// dst].
		Object[] request = new Object[args.length + 2];
		request[0] = spoofedUser;
		request[1] = spoofedGroup;
		System.arraycopy(args, 0, request, 2, args.length);
		try {
			out.writeObject(request);
			// reset clears the stream's table of already written objects; without it a byte[]
			// buffer or array written again would be sent as a back-reference to its earlier
			// contents, and the table would keep growing.
			out.reset();
			out.flush();
			return in.readObject();
		} catch (IOException e) {
			// After a failed exchange the stream state is unknown, so the socket is dropped and
			// the next call reconnects starting from the first address.
			socket.close();
			socket = null;
			throw e;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Sends a request whose reply is 0 or an errno.
	 */
	private int run(Object... args) throws IOException {
		return (Integer) call(args);
	}

	/**
	 * Sends a request about path and throws the errno of a failed reply.
	 */
	private Object get(String path, Object... args) throws IOException {
		Object reply = call(args);
		// Only a nonzero Integer is a failure; 0 and any non-Integer reply, such as the Long
		// length from append or the byte[] from read, are returned as is.
		if (reply instanceof Integer && (Integer) reply != 0) {
			int err = (Integer) reply;
			String msg = Errno.toString(err) + "(" + err + "), file: " + path;
			// ENOENT becomes FileNotFoundException so Hadoop callers can tell a missing path
			// apart, e.g. "No such file or directory(2), file: /a".
			throw err == Errno.ENOENT ? new FileNotFoundException(msg)
					: new IOException(msg);
		}
		return reply;
	}

	/**
	 * Makes a status that the cluster sent: path, directory or not, length, replication, block
	 * size, modification and access times, mode, owner, group and symlink target.
	 */
	private MapRFileStatus toStatus(Object[] s, boolean needSlashMapr) {
		String prefix = "maprfs://" + authority
				+ (needSlashMapr ? "/mapr/" + clusterName : "");
		// Array layout: 0 path, 1 isDir, 2 length, 3 replication, 4 block size, 5 mtime, 6 atime,
		// 7 mode, 8 owner, 9 group, 10 symlink or null.
		return new MapRFileStatus((Long) s[2], (Boolean) s[1], (Integer) s[3],
				(Long) s[4], (Long) s[5], (Long) s[6],
				new FsPermission((short) (int) (Integer) s[7]), (String) s[8],
				(String) s[9], s[10] == null ? null : new Path((String) s[10]),
				new Path(prefix + s[0]));
	}

	public MapRFsOutStream create(String path, int mask, int mode,
			boolean overwrite, short replication, long blockSize,
			Progressable progress) throws IOException {
		get(path, "create", path, mask, mode, overwrite, (int) replication, blockSize);
		return new MapRFsOutStream(new Inode(this, path, 0));
	}

	public MapRFsOutStream append(String path) throws IOException {
		// The reply is the file's current length, which becomes the Inode's first write offset so
		// appended bytes follow the existing data.
		long length = (Long) get(path, "append", path);
		return new MapRFsOutStream(new Inode(this, path, length));
	}

	public MapRFsInStream open(String path) throws IOException {
		get(path, "open", path);
		return new MapRFsInStream(this, path);
	}

	int write(String path, long offset, byte[] buf, int len) throws IOException {
		return run("write", path, offset, buf, len);
	}

	byte[] read(String path, long offset, int len) throws IOException {
		return (byte[]) get(path, "read", path, offset, len);
	}

	public int rename(String src, String dst) throws IOException {
		return run("rename", src, dst);
	}

	public int delete(String path, boolean recursive) throws IOException {
		return run("delete", path, recursive);
	}

	public int mkdirs(String path, int mask, int mode, boolean compress,
			long chunkSize) throws IOException {
		return run("mkdirs", path, mask, mode, compress, chunkSize);
	}

	/**
	 * @return the status, or null when the path does not exist
	 */
	public MapRFileStatus getFileStatus(String path, boolean needSlashMapr)
			throws IOException {
		Object reply = call("stat", path);
		// Any errno, not only ENOENT, yields null.
		return reply instanceof Integer ? null
				: toStatus((Object[]) reply, needSlashMapr);
	}

	/**
	 * @return the statuses, or null with the errno in err
	 */
	public MapRFileStatus[] listStatus(String path, boolean showVols,
			boolean needSlashMapr, boolean showHidden,
			MapRConstants.ErrorValue err) throws IOException {
		Object reply = call("list", path, showVols, showHidden);
		if (reply instanceof Integer) {
			// The errno goes into the caller's holder and null is returned, so an empty directory,
			// an empty array, stays distinct from a failure.
			err.error = (Integer) reply;
			return null;
		}
		Object[] list = (Object[]) reply;
		MapRFileStatus[] result = new MapRFileStatus[list.length];
		for (int i = 0; i < list.length; i++) {
			result[i] = toStatus((Object[]) list[i], needSlashMapr);
		}
		return result;
	}

	public int setOwner(String path, String user, String group)
			throws IOException {
		return run("chown", path, user, group);
	}

	public int setTimes(String path, long mtime, long atime) throws IOException {
		return run("utimes", path, mtime, atime);
	}

	public int setPermission(String path, short mode) throws IOException {
		return run("chmod", path, (int) mode);
	}

	public FsStatus getStatus() throws IOException {
		long[] s = (long[]) get("/", "status");
		return new FsStatus(s[0], s[1], s[2]);
	}

	public int createSymlink(String target, String link) throws IOException {
		return run("symlink", target, link);
	}

	public int setCompression(String path, boolean on) throws IOException {
		return run("compression", path, on);
	}

	public int setChunkSize(String path, long size) throws IOException {
		return run("chunksize", path, size);
	}

	public MapRBlockLocation[] getBlockLocations(String path, long start,
			long len, boolean usePrimaryFid, boolean needDiskBlocks)
			throws IOException {
		Object[] list = (Object[]) get(path, "blocks", path, start, len,
				usePrimaryFid, needDiskBlocks);
		MapRBlockLocation[] result = new MapRBlockLocation[list.length];
		for (int i = 0; i < list.length; i++) {
			Object[] b = (Object[]) list[i];
			result[i] = new MapRBlockLocation(new String[] { (String) b[0] },
					new String[] { (String) b[1] }, (Long) b[2], (Long) b[3]);
		}
		return result;
	}

	public int createVolLink(String volName, String path, boolean writeable,
			boolean isHidden) throws IOException {
		return run("vollink", volName, path, writeable, isHidden);
	}

	public int deleteVolLink(String path) throws IOException {
		return run("rmvollink", path);
	}

	public int mountVolume(String volName, String mountPath, String username)
			throws IOException {
		return run("mount", volName, mountPath, username);
	}

	public int unmountVolume(String volName, String mountPath,
			String username, int pCid, int pCinum, int pUniq)
			throws IOException {
		return run("unmount", volName, mountPath, username, pCid, pCinum, pUniq);
	}

	/**
	 * @return mountPath when the volume could be mounted there now, else null
	 */
	public String getMountPath(String volName, String mountPath,
			String username, int pCid, int pCinum, int pUniq)
			throws IOException {
		Object reply = call("mountpath", volName, mountPath, username, pCid,
				pCinum, pUniq);
		return reply instanceof String ? (String) reply : null;
	}

	public int createSnapshot(String volName, int volId, int rootCid,
			String snapshotName, boolean mirrorSnapshot, String username)
			throws IOException {
		return run("snapshot", volName, volId, rootCid, snapshotName,
				mirrorSnapshot, username);
	}

	public String getZkConnectString() throws IOException {
		return (String) get("/", "zk");
	}

	public InetSocketAddress[] getJobTrackerAddrs() throws IOException {
		String[] addrs = MapRFileSystem.getTrimmedStrings((String) get("/", "jobtracker"));
		InetSocketAddress[] result = new InetSocketAddress[addrs.length];
		for (int i = 0; i < addrs.length; i++) {
			result[i] = NetUtils.createSocketAddr(addrs[i]);
		}
		return result;
	}
}
