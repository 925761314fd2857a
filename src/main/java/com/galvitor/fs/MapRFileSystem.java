/*
 * Connects Hadoop's FileSystem API to a cluster client that does its work through a native
 * library. Each instance resolves its URI to a cluster entry in a shared ClusterConf. Each path
 * operation calls lookupClient, which finds the MapRClient for that cluster in a static table or
 * creates one, and then passes it the cluster-relative name produced by getName. Static state
 * covers three things: loading the native library, a one-time native setup guarded by initialized,
 * and an instance count that starts and stops BackgroundWork. initialize must run before path
 * operations, because it sets uri, clusterName, workingDir and chunkSize. Under /mapr, each
 * cluster appears as a directory of its own name.
 */
package com.galvitor.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.util.Progressable;

/**
 * Map/Reduce FileSystem for MapRFS Cluster.
 */
public class MapRFileSystem extends FileSystem implements MapRConstants {

	/**
	 * Shared by all instances; setOwner logs at debug level and the volume methods log errors
	 * through it.
	 */
	public static final Log LOG = LogFactory.getLog(MapRFileSystem.class);
	/**
	 * One cluster registry for every instance; URIs, paths and cluster names are all resolved
	 * against it, and getClusterConf hands it out.
	 */
	private static ClusterConf clusterConf = new ClusterConf();
	/**
	 * Holds at most one client per cluster name, shared across instances; access is guarded by
	 * locking the map itself.
	 */
	private static Map<String, MapRClient> mapClntTable = new HashMap<String, MapRClient>();
	/**
	 * Incremented by each initConfig and decremented by each close, under the class lock; the
	 * first increment starts BackgroundWork and the drop back to zero closes it.
	 */
	private static Integer numInstances = 0;

	// Boolean to indicate that the one-time initialization is complete
	private static Boolean initialized = false;
	/**
	 * Set once from fs.mapr.disable.namecache during the one-time setup, then handed to every
	 * client lookupClient builds afterwards.
	 */
	private static boolean disableNameCache_ = false;

	/*
	 * Load the MapRClient native library; -Djava.library.path should have
	 * the MapRClient directory added
	 */
	static {
		// The native library must load before any native call, so a failure is printed and
		// rethrown; the class then fails to initialize instead of running without it.
		try {
			System.loadLibrary("MapRClient");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			System.err
					.println("Unable to load libMapRClient.so native library");
			throw e;
		}
	}

	public MapRFileSystem() {
	}

	/**
	 * Registers the given locator addresses for cName, and adopts it as this instance's cluster,
	 * only when no client exists yet for that name; the call does not run initialize, so uri and
	 * workingDir stay unset.
	 */
	public MapRFileSystem(String cName, String[] cldbLocations)
			throws IOException {
		synchronized (mapClntTable) {
			if (!mapClntTable.containsKey(cName)) {
				clusterConf.updateClusterEntry(cName, cldbLocations);
				clusterName = cName;
			}
		}
	}

	@Override
	public void initialize(URI name, Configuration conf) throws IOException {
		// Order matters: configuration and the native setup come before initCluster, and every
		// relative path resolves against "/" afterwards.
		super.initialize(name, conf);
		initConfig(conf);
		initCluster(name);
		setConf(conf);
		workingDir = new Path("/");
	}

	private void initConfig(Configuration conf) throws IOException {
		// Chunk size precedence is fs.mapr.block.size, then dfs.block.size, then 256 MiB
		// (268435456 bytes); a missing key reads as -1, so any negative value counts as absent
		// while zero counts as present.
		chunkSize = conf.getLong("fs.mapr.block.size", -1);
		chunkSizePresentInConf_ = chunkSize >= 0;
		if (!chunkSizePresentInConf_) {
			chunkSize = conf.getLong("dfs.block.size", -1);
			chunkSizePresentInConf_ = chunkSize >= 0;
			if (!chunkSizePresentInConf_) {
				// This is the default chunk size used by MFS.
				chunkSize = 256L * 1024L * 1024L;
			}
		}

		boolean aggregateWrites;

		// Only the first instance to get here performs the native setup; if it throws, initialized
		// stays false and the next instance tries again.
		if (!initialized) {
			synchronized (initialized) {
				if (!initialized) {
					disableNameCache_ = conf.getBoolean(
							"fs.mapr.disable.namecache", false);
					aggregateWrites = conf.getBoolean(
							"fs.mapr.aggregate.writes", true);
					int memPoolSize = conf.getInt("fs.mapr.mempool.size", 2560);
					String allTrace = conf.get("fs.mapr.trace");
					boolean disableLocalIO = conf.getBoolean(
							"fs.mapr.io.remoteonly", false);
					// With no keys set, the identity defaults to user and group "root" with uid
					// and gid 0.
					String spoofedUser = conf.get(HADOOP_SECURITY_SPOOFED_USER,
							"root");
					int spoofedUid = conf.getInt(HADOOP_SECURITY_SPOOFED_UID, 0);
					String spoofedGroup = conf.get(HADOOP_SECURITY_SPOOFED_GROUP,
							"root");
					int spoofedGid = conf.getInt(HADOOP_SECURITY_SPOOFED_GID, 0);

					// A non-zero return from either native call becomes an IOException; the
					// identity is registered before MapRClient.init runs.
					if (MapRClient.initSpoofedUser(spoofedUser, spoofedUid,
							spoofedGroup, spoofedGid) != 0)
						throw new IOException("Failed to initialize spoofed user");

					if (MapRClient.init(memPoolSize, allTrace, disableLocalIO, aggregateWrites) != 0)
						throw new IOException("Failed to initialize config");
					// The write buffer pool uses the same memPoolSize that was passed to the
					// native setup, 2560 by default.
					Inode.allocWriteBuffers(memPoolSize);
					MapRClient.setReadBuffering(conf.getBoolean("fs.mapr.readbuffering", true));
					initialized = true;
				}
			}
		}

		// Runs on every initialize, outside the one-time block, so each instance is counted.
		synchronized (MapRFileSystem.class) {
			// The first instance starts the background work
			if (numInstances == 0) {
				BackgroundWork.init();
			}
			numInstances++;
		}
	}

	private void initCluster(URI name) throws IOException {
		try {
			// Get the cluster entry using the dest URI
			ClusterConf.ClusterEntry centry = clusterConf.getClusterByUri(name);
			clusterName = centry.getClusterName();
			if (name.getHost() != null) {
				uri = name;
			} else {
				// Requires the entry to list at least one address.
				ClusterConf.IpPort ipPort = centry.getIpList().get(0);
				String authority = ipPort.getAddr() + ":" + ipPort.getPort();

				try {
					uri = new URI(name.getScheme(), authority, name.getPath(),
							null, null); // excludes fragment and rawquery
				} catch (URISyntaxException uriException) {
					throw new IOException("Could not build URI");
				}
			}
		} catch (IOException e) {
			ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByAddr(
					"127.0.0.1", 7222);
			clusterName = centry.getClusterName();
			String authority = "127.0.0.1:7222";

			try {
				uri = new URI("maprfs", authority, "/", null, null); // excludes fragment and rawquery
			} catch (URISyntaxException uriException) {
				throw new IOException("Could not build URI");
			}
		}
	}
	
	/**
	 * Returns the cached client or builds one with the first address as authority and caches it.
	 * Building while holding the map lock means a cluster never gets two clients. Any failure
	 * during construction is rethrown as an IOException that carries only its message.
	 */
	private MapRClient lookupClient(ClusterConf.ClusterEntry centry)
			throws IOException {
		String cluster = centry.getClusterName();
		synchronized (mapClntTable) {
			if (mapClntTable.containsKey(cluster)) {
				return mapClntTable.get(cluster);
			} else {
				try {
					ClusterConf.IpPort ipPort = centry.getIpList().get(0);
					String authority = ipPort.getAddr() + ":" + ipPort.getPort();
					MapRClient client = new MapRClient(cluster, centry.getIPs(),
							authority, statistics, disableNameCache_);
					mapClntTable.put(cluster, client);
					return client;
				} catch (Exception e) {
					throw new IOException(e.getLocalizedMessage());
				}
			}
		}
	}

	private MapRClient lookupClient(Path p) throws IOException {
		// The path is made absolute first; this instance's uri and clusterName serve as defaults
		// when the path names no cluster.
		ClusterConf.ClusterEntry centry = clusterConf.getClusterByPath(makeAbsolute(
				p).toUri(), uri, clusterName);
		return (lookupClient(centry));
	}

	/**
	 * bufferSize is not passed on; mask and the mode bits derived from permission and
	 * configuration go to the client, and the returned stream shares the client's statistics.
	 */
	public FSDataOutputStream create(Path f, int mask, FsPermission permission,
			boolean overwrite, int bufferSize, short replication,
			long blockSize, Progressable progress) throws IOException {
		MapRClient client = lookupClient(f);
		if (client == null) {
			throw new IOException("Bad URI - no such cluster");
		}
		int mode = MapRClient.getModeBits(permission, getConf());
		MapRFsOutStream os = client.create(getName(f), mask, mode, overwrite,
				replication, blockSize,progress);
		return new MapRFsDataOutputStream(os, client.getStatistics());
	}

	@Override
	public FSDataOutputStream create(Path f, FsPermission permission,
			boolean overwrite, int bufferSize, short replication,
			long blockSize, Progressable progress) throws IOException {
		// Always passes mask 128, the same value shouldUseDefaultBlockSize gives when a chunk size
		// is configured.
		return create(f, 128, permission, overwrite,
				bufferSize, replication, blockSize,progress);
	}

	@Override
	public FSDataOutputStream create(Path f, boolean overwrite)
			throws IOException {
		// The convenience overloads take their mask from shouldUseDefaultBlockSize, so the block
		// size is sent with mask 0 when no chunk size was configured. Buffer size is 0 unless
		// given, and replication is 3 unless given.
		return create(f, shouldUseDefaultBlockSize(),
				FsPermission.getDefault(), overwrite, 0,
				this.getDefaultReplication(), this.getDefaultBlockSize(), null);
	}

	@Override
	public FSDataOutputStream create(Path f, Progressable progress)
			throws IOException {
		return create(f, shouldUseDefaultBlockSize(),
				FsPermission.getDefault(), true, 0, this.getDefaultReplication(),
				this.getDefaultBlockSize(), progress);
	}

	@Override
	public FSDataOutputStream create(Path f, short replication)
			throws IOException {
		return create(f, shouldUseDefaultBlockSize(),
				FsPermission.getDefault(), true, 0, replication,
				this.getDefaultBlockSize(), null);
	}

	@Override
	public FSDataOutputStream create(Path f, short replication,
			Progressable progress) throws IOException {
		return create(f, shouldUseDefaultBlockSize(),
				FsPermission.getDefault(), true, 0, replication,
				this.getDefaultBlockSize(), progress);
	}

	@Override
	public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize)
			throws IOException {
		return create(f, shouldUseDefaultBlockSize(),
				FsPermission.getDefault(), overwrite, bufferSize,
				this.getDefaultReplication(), this.getDefaultBlockSize(), null);
	}

	@Override
	public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize,
			Progressable progress) throws IOException {
		return create(f, shouldUseDefaultBlockSize(),
				FsPermission.getDefault(), overwrite, bufferSize,
				this.getDefaultReplication(), this.getDefaultBlockSize(),
				progress);
	}

	@Override
	public FSDataInputStream open(Path f, int bufferSize) throws IOException {
		// Returns null rather than throwing when no client is found; bufferSize is not used.
		MapRClient client = lookupClient(f);
		if (client == null) {
			return null;
		}
		MapRFsInStream is = client.open(getName(f));
		return new MapRFsDataInputStream(is);
	}

	/**
	 * Returns a URI whose scheme and authority identify this file system.
	 * 
	 * @return a URI whose scheme and authority identify this file system.
	 */
	@Override
	public URI getUri() {
		// Set by initCluster; it stays null until initialize has run.
		return uri;
	}

	// append
	@Override
	public FSDataOutputStream append(Path f, int bufferSize,
			Progressable progress) throws IOException {
		// First get the file handle
		MapRClient client = lookupClient(f);
		if (client == null) {
			return null;
		}
		// bufferSize and progress are not passed on; the client reopens the existing file for
		// writing.
		MapRFsOutStream os = client.append(getName(f));
		return new MapRFsDataOutputStream(os, client.getStatistics());
	}

	// rename
	@Override
	public boolean rename(Path src, Path dst) throws IOException {
		MapRClient client = lookupClient(src);
		if (client == null) {
			return false;
		}
		// The client is chosen from src only; dst is reduced by getName, which strips any
		// /mapr/<cluster> prefix without checking which cluster it names. The result is true only
		// for a 0 return.
		return client.rename(getName(src), getName(dst)) == 0;
	}

	// delete
	public boolean delete(Path f, boolean recursive) throws IOException {
		MapRClient client = lookupClient(f);
		if (client == null) {
			return false;
		}
		int error = client.delete(getName(f), recursive);
		// Any non-zero code, including one for a missing file, is reported as false rather than
		// thrown.
		return (error == 0);
	}

	public boolean delete(Path f) throws IOException {
		// The one-argument form always deletes recursively.
		return delete(f, true);
	}

	/**
	 * Set the current working directory for the given file system. All relative
	 * paths will be resolved relative to it.
	 * 
	 * @param new_dir
	 */
	public void setWorkingDirectory(Path new_dir) {
		// A relative directory resolves against the current one, so successive relative calls
		// compose.
		workingDir = makeAbsolute(new_dir);
	}

	/**
	 * Get the current working directory for the given file system
	 * 
	 * @return the directory pathname
	 */
	public Path getWorkingDirectory() {
		return workingDir;
	}

	@Override
	/**
	 * Get the default block size.
	 * @return the number of bytes in a block
	 */
	public long getDefaultBlockSize() {
		return chunkSize;
	}

	int shouldUseDefaultBlockSize() {
		// Yields 128 when a chunk size came from configuration, else 0; the create overloads pass
		// it as the mask.
		return chunkSizePresentInConf_ ? 128 : 0;
	}

	@Override
	/**
	 * Get the default replication.
	 */
	public short getDefaultReplication() {
		// Fixed at 3; it is not read from configuration.
		return 3;
	}

	// mkdirs
	boolean makeDir(Path p, int mask, int mode, boolean compress, long chunkSize)
			throws IOException {
		MapRClient client = lookupClient(p);
		if (client == null) {
			throw new IOException(
					"Bad URI: no such cluster, path: " + p);
		}
		String f = getName(p);
		int err = client.mkdirs(f, mask, mode, compress, chunkSize);
		if (err != 0) {
			if (err < 0)
				err = -err;
			throw new IOException("Error: " + err + ":" + Errno.toString(err)
					+ "(" + err + ")" +", file: " + f);
		}
		return true;
	}

	@Override
	public boolean mkdirs(Path p, FsPermission permission) throws IOException {
		// The four mkdirs overloads differ only in mask: 0 by default, 64 with a compress flag,
		// 128 with a chunk size, and 192 (64 + 128) with both.
		return makeDir(p, 0, MapRClient.getModeBits(permission, getConf()),
				true, 0);
	}

	public boolean mkdirs(Path p, FsPermission permission, boolean compress)
			throws IOException {
		return makeDir(p, 64,
				MapRClient.getModeBits(permission, getConf()), compress, 0);
	}

	public boolean mkdirs(Path f, FsPermission permission, long chunkSize)
			throws IOException {
		return makeDir(f, 128,
				MapRClient.getModeBits(permission, getConf()), true, chunkSize);
	}

	public boolean mkdirs(Path f, FsPermission permission, boolean compress,
			long chunkSize) throws IOException {
		return makeDir(f, 192,
				MapRClient.getModeBits(permission, getConf()), compress,
				chunkSize);
	}

	public MapRFileStatus getMapRFileStatus(Path f) throws IOException {
		String rawpath = makeAbsolute(f).toUri().getPath();
		// The /mapr root is synthesized with the current time, without contacting any cluster.
		if (rawpath.equals("/mapr") || rawpath.equals("/mapr/")) {
			return new MapRFileStatus("/mapr", System.currentTimeMillis());
		}

		MapRClient client = lookupClient(f);
		if (client == null) {
			return null;
		}

		// Tells the client that the caller used the /mapr/<cluster> form, while the name it
		// receives has that prefix stripped.
		boolean needSlashMapr = rawpath.startsWith("/mapr/");
		MapRFileStatus fstatus = client.getFileStatus(getNameStr(rawpath), needSlashMapr);
		// A missing path throws FileNotFoundException here, whereas listMapRStatus returns null
		// for the same case.
		if (fstatus == null) {
			throw new FileNotFoundException("Requested file " + f +
					" does not exist");
		}
		return fstatus;
	}

	public FileStatus getFileStatus(Path f) throws IOException {
		return getMapRFileStatus(f);
	}

	public MapRFileStatus[] listMapRStatus(Path f, boolean showVols,
			boolean showHidden) throws IOException {
		MapRFileStatus[] result;
		String rawpath = makeAbsolute(f).toUri().getPath();
		/*
		 * at the topmost level list out MapRFS clusters
		 */
		if (rawpath.equals("/mapr") || rawpath.equals("/mapr/")) {
			List<ClusterConf.ClusterEntry> clusterList = clusterConf.getClusterList();
			if (clusterList.isEmpty()) return null;
			result = new MapRFileStatus[clusterList.size()];
			// The array is sized before the lock is taken, so the loop assumes the list does not
			// grow in between.
			synchronized (clusterList) {
				int i = 0;
				long now = System.currentTimeMillis();
				for (ClusterConf.ClusterEntry centry : clusterList) {
					result[i] = new MapRFileStatus("/mapr/" + centry.getClusterName(),
							now);
					i++;
				}
			}
			return result;
		}

		MapRClient client = lookupClient(f);
		if (client == null) {
			return null;
		}

		boolean needSlashMapr = rawpath.startsWith("/mapr/");
		String name = getNameStr(rawpath);
		MapRFileStatus status = client.getFileStatus(name, needSlashMapr);
		if (status == null) {
			return null;
		}
		// A directory is listed through the client; a plain file yields a one-element array
		// holding its own status.
		if (status.isDir()) {
			MapRConstants.ErrorValue err = new MapRConstants.ErrorValue();
			result = client.listStatus(name, showVols, needSlashMapr, showHidden, err);
			// When the listing is null, only EACCES and EPERM throw after the code is made
			// positive; any other error returns null.
			if (result == null) {
				if (err.error < 0) err.error = -err.error;
				if (err.error == Errno.EACCES || err.error == Errno.EPERM) {
					throw new IOException("Failed to list contents of dir " +  f + 
							", err: " + Errno.toString(err.error) +
							"(" + err.error + ")");
				}
			}
			return result;
		} else {
			result = new MapRFileStatus[1];
			result[0] = status;
			return result;
		}
	}

	@Override
	public FileStatus[] listStatus(Path f) throws IOException {
		// The standard listing hides volume entries and hidden entries.
		return listMapRStatus(f, false, false);
	}

	@Override
	public void close() throws IOException {
		// Pairs with the increment in initConfig; the last instance to close stops BackgroundWork,
		// and then the base class closes.
		synchronized (MapRFileSystem.class) {
			numInstances--;
			if (numInstances == 0)
				BackgroundWork.close();
		}
		super.close();
	}

	/**
	 * Link to another file; only maprfs targets on the same cluster are
	 * supported
	 * 
	 * @param target
	 * @param link
	 * @param createParent
	 * @throws IOException
	 */
	public void createSymlink(Path target, Path link, boolean createParent)
			throws IOException {

		// A target with no scheme is accepted; any other scheme except maprfs, compared without
		// regard to case, is rejected before a client is looked up.
		URI u = makeAbsolute(target).toUri();
		if (u != null) {
			String scheme = u.getScheme();
			if ((scheme != null) && (!scheme.equalsIgnoreCase("maprfs"))) {
				throw new IOException(
						"Symlinks to non-maprfs filesystems not yet supported");
			}
		}

		MapRClient client = lookupClient(link);
		if (client == null) {
			return;
		}
		// Check if you are trying to symlink across 2 clusters
		ClusterConf.ClusterEntry centry = clusterConf.getClusterByPath(makeAbsolute(
				target).toUri(), uri, clusterName);
		if (centry == null) {
			throw new IOException("Could not find cluster for target");
		}
		if (!centry.getClusterName().equalsIgnoreCase(client.getClusterName())) {
			throw new IOException(
					"Symlinks across clusters not yet supported");
		}

		client.createSymlink(getName(target), getName(link));
	}

	public int createVolLink(String cluster, String volName, Path volLink,
			boolean writeable, boolean isHidden) throws IOException {
		ClusterConf.ClusterEntry centry;

		// A null or empty cluster name means this instance's own cluster; the same rule applies in
		// every volume and snapshot method below.
		if ((cluster == null) || (cluster.isEmpty())) {
			centry = clusterConf.getClusterEntryByName(clusterName);
		} else {
			centry = clusterConf.getClusterEntryByName(cluster);
		}

		MapRClient client = lookupClient(centry);
		if (client == null) {
			// A null client is reported as -1; otherwise the client's own return code is passed
			// through.
			return -1;
		}

		return client.createVolLink(volName, getName(volLink),
				writeable, isHidden);
	}

	public int deleteVolLink(String cluster, String volLink) throws IOException {
		ClusterConf.ClusterEntry centry;

		if ((cluster == null) || (cluster.isEmpty())) {
			centry = clusterConf.getClusterEntryByName(clusterName);
		} else {
			centry = clusterConf.getClusterEntryByName(cluster);
		}

		MapRClient client = lookupClient(centry);
		if (client == null) {
			return -1;
		}

		return client.deleteVolLink(volLink);
	}

	/**
	 * An absolute path is returned unchanged; a relative one is joined to workingDir, so it needs
	 * initialize to have run.
	 */
	public Path makeAbsolute(Path path) {
		if (path.isAbsolute()) {
			return path;
		}
		return new Path(workingDir, path);
	}

	/**
	 * Strips the /mapr/<cluster> prefix: "/mapr/c1/a/b" splits with limit 4 into "", "mapr", "c1",
	 * "a/b" and gives "/a/b". "/mapr/c1" splits into only three parts and gives "/". Paths without
	 * the prefix are returned unchanged.
	 */
	public String getNameStr(String str) {

		if (str.startsWith("/mapr/")) {
			String[] strArr = str.split("/", 4);
			if (strArr.length <= 3) {
				return "/";
			}
			return "/" + strArr[3];
		}

		return str;
	}

	public String getName(Path p) {
		return getNameStr(makeAbsolute(p).toUri().getPath());
	}

	/**
	 * usePrimaryFid and needDiskBlocks go straight to the client; null is returned when no client
	 * is found.
	 */
	public MapRBlockLocation[] getMapRFileBlockLocations(FileStatus file,
			long start, long len, boolean usePrimaryFid, boolean needDiskBlocks)
			throws IOException {
		MapRClient client = lookupClient(file.getPath());
		if (client == null) {
			return null;
		}
		return client.getBlockLocations(
				getName(file.getPath()), start, len, usePrimaryFid, needDiskBlocks);
	}

	@Override
	/**
	 * Get block locations for a file.
	 */
	public BlockLocation[] getFileBlockLocations(FileStatus file, long start,
			long len) throws IOException {
		// The standard call uses false for both MapR-specific flags.
		return getMapRFileBlockLocations(file, start, len, false, false);
	}

	@Override
	public void setOwner(Path p, String user, String group) throws IOException {
		LOG.debug("setOwner: Path = " + p + " User = " + user + " Group = "
				+ group);
		// At least one of user and group must be given; a single null is passed to the client as
		// it is.
		if (user == null && group == null) {
			throw new IOException("Invalid user/group arguments " + user + "/"
					+ group + " for path " + p);
		}

		MapRClient client = lookupClient(p);
		if (client == null) {
			return;
		}

		int error = client.setOwner(getName(p), user, group);
		if (error != 0) {
			throw new IOException("Could not set owner/group " + user + "/"
					+ group + " for path " + p);
		}
	}

	@Override
	public void setTimes(Path p, long mtime, long atime) throws IOException {
		// -1 for both times means nothing to change, so the method returns before any lookup; a
		// single -1 is passed through.
		if (mtime == -1 && atime == -1) {
			return;
		}

		MapRClient client = lookupClient(p);
		if (client == null) {
			return;
		}

		int error = client.setTimes(getName(p), mtime, atime);
		if (error != 0) {
			throw new IOException("Could not set mtime/atime for " + p);
		}
	}

	@Override
	public void setPermission(Path p, FsPermission permission)
			throws IOException {
		// A null permission is ignored silently rather than rejected.
		if (permission == null) {
			return;
		}

		MapRClient client = lookupClient(p);
		if (client == null) {
			return;
		}

		int error = client.setPermission(getName(p), permission.toShort());
		if (error != 0) {
			throw new IOException("Could not set permission for " + p);
		}
	}

	public FsStatus getStatus() throws IOException {
		return getStatus(null);
	}

	@Override
	public FsStatus getStatus(Path p) throws IOException {
		MapRClient client;
		// A null path selects this instance's own cluster.
		if (p == null) {
			client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
		} else {
			client = lookupClient(p);
		}
		if (client == null) {
			return null;
		}

		return client.getStatus();
	}

	public int setCompression(Path path, boolean val) throws IOException {
		// Both this and setChunkSize return -1 when no client is found; otherwise they pass the
		// client's code through.
		MapRClient client = lookupClient(path);
		if (client == null) {
			return -1;
		}

		return client.setCompression(getName(path), val);
	}

	public int setChunkSize(Path path, long val) throws IOException {
		MapRClient client = lookupClient(path);
		if (client == null) {
			return -1;
		}

		return client.setChunkSize(getName(path), val);
	}

	/**
	 * Mount volume at given path
	 * 
	 * @param volName
	 *            - volume name
	 * @param mountPath
	 *            - absolute mount path
	 * @param username
	 *            - username
	 * @return - 0 on success, else on failure
	 */
	public int mountVolume(String cluster, String volName, String mountPath,
			String username) {
		ClusterConf.ClusterEntry centry;

		// A relative mount path is rejected with -1 before any cluster lookup.
		if (mountPath.charAt(0) != '/') {
			LOG.error("mountVolume: mount path " + mountPath
					+ " is not absolute");
			return -1;
		}

		try {
			if ((cluster == null) || (cluster.isEmpty())) {
				centry = clusterConf.getClusterEntryByName(clusterName);
			} else {
				centry = clusterConf.getClusterEntryByName(cluster);
			}
			// A null client, or any exception during lookup or the mount, is reported as -1.
			MapRClient client = lookupClient(centry);
			return client.mountVolume(volName, mountPath, username);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Unmount volume
	 * 
	 * @param volName
	 *            - volume name
	 * @param mountPath
	 *            - absolute mount path
	 * @param username
	 *            - username
	 * @param pCid
	 *            - container ID
	 * @param pCinum
	 *            - Container inode number
	 * @param pUniq
	 *            - Container inode number uniquifier
	 * @return - 0 on success, else on failure
	 */
	public int unmountVolume(String cluster, String volName, String mountPath,
			String username, int pCid, int pCinum, int pUniq) {
		ClusterConf.ClusterEntry centry;

		if (mountPath.charAt(0) != '/') {
			LOG.error("unmountVolume: mount path " + mountPath
					+ " is not absolute");
			return -1;
		}

		try {
			if ((cluster == null) || (cluster.isEmpty())) {
				centry = clusterConf.getClusterEntryByName(clusterName);
			} else {
				centry = clusterConf.getClusterEntryByName(cluster);
			}
			// As in mountVolume, a null client or any exception becomes -1.
			MapRClient client = lookupClient(centry);
			return client.unmountVolume(volName, mountPath, username, pCid,
					pCinum, pUniq);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Get a valid mount path for a volume
	 * 
	 * @param username
	 *            - User name
	 * @param pCid
	 *            - Parent container id
	 * @param pCinum
	 *            - Parent container inode number
	 * @param pUniq
	 *            - Parent container inode number uniquifier
	 * @param volName
	 *            - volume name
	 * @return - volume mount path under the given parent or null
	 */
	public String getMountPath(String cluster, String volName, String mountPath,
			String username, int pCid, int pCinum, int pUniq) {
		ClusterConf.ClusterEntry centry;

		try {
			if ((cluster == null) || (cluster.isEmpty())) {
				centry = clusterConf.getClusterEntryByName(clusterName);
			} else {
				centry = clusterConf.getClusterEntryByName(cluster);
			}
			// Exceptions are logged and turned into null; a null client ends up the same way.
			MapRClient client = lookupClient(centry);
			return client.getMountPath(volName, mountPath, username, pCid,
					pCinum, pUniq);
		} catch (Exception e) {
			LOG.error("Exception in getNewMountPath", e);
			return null;
		}
	}

	/**
	 * Create snapshot for a given volume
	 * 
	 * @param cluster
	 *            Name of the cluster
	 * @param volumeName
	 *            name of the volume
	 * @param volId
	 *            volume id
	 * @param rootCid
	 *            root container id
	 * @param snapshotName
	 *            user supplied snapshot name
	 * @param mirrorSnapshot
	 *            boolean value to indicate if the snapshot is for mirroring
	 *            purpose or not
	 * @param username
	 *            name of the user who creates the snapshot
	 * @return the client's result, or -1 on failure
	 */
	public int createSnapshot(String cluster, String volumeName, int volId,
			int rootCid, String snapshotName, boolean mirrorSnapshot,
			String username) {
		ClusterConf.ClusterEntry centry;

		try {
			if ((cluster == null || cluster.isEmpty())) {
				centry = clusterConf.getClusterEntryByName(clusterName);
			} else {
				centry = clusterConf.getClusterEntryByName(cluster);
			}
			// Lookup failures and exceptions from the client both yield -1.
			MapRClient client = lookupClient(centry);
			if (client == null) {
				return -1;
			}

			return (client.createSnapshot(volumeName, volId, rootCid,
					snapshotName, mirrorSnapshot, username));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns the zookeeper connect string for the named cluster
	 * 
	 * @param cName
	 *            String name of the cluster
	 * @return String zkCluster String, or null on failure
	 */
	private String getZkConnectStringInternal(String cName) {
		// Failed lookups and exceptions both become null; the public wrapper uses this instance's
		// cluster.
		try {
			ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(cName);
			MapRClient client = lookupClient(centry);
			if (client == null) {
				return null;
			}
			return (client.getZkConnectString());
		} catch (Exception e) {
			return null;
		}
	}

	public String getZkConnectString() throws IOException {
		return getZkConnectStringInternal(clusterName);
	}

	/*
	 * @param uri The maprfs path of the form maprfs:/// or
	 * maprfs:///mapr/clustername
	 * 
	 * @returns the MapR client for the given cluster, or null
	 */
	private MapRClient getMapRClient(String uri) throws IOException {
		String mapr_prefix = "maprfs:///";
		if (!uri.startsWith(mapr_prefix)) {
			throw new IOException("Invalid prefix in " + uri + " expecting "
					+ mapr_prefix);
		}
		uri = uri.replaceFirst(mapr_prefix, "");
		String cName = null;

		// default case -> use the base MapR client
		if (uri.isEmpty()) {
			cName = clusterName;
		} else {
			// "mapr/" followed only by slashes has no cluster name - illegal
			if (uri.matches("mapr/+")) {
				throw new IOException("Invalid cluster path in " + uri
						+ " expecting " + mapr_prefix);
			}
			uri = uri.replaceFirst("mapr/", "");
			uri = uri.replaceAll("/+$", "");
			cName = uri;
		}

		try {
			ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(cName);
			return lookupClient(centry);
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * returns the address of the JobTracker used by JobClient
	 */
	public InetSocketAddress[] getJobTrackerAddrs(Configuration conf)
			throws IOException {
		// With no configuration, the addresses come from this instance's cluster client, and a
		// missing client throws.
		if (conf == null) {
			ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(clusterName);
			MapRClient client = lookupClient(centry);
			if (client != null) {
				return client.getJobTrackerAddrs();
			} else {
				throw new IOException("Invalid Configuration");
			}
		} else {
			// The key defaults to localhost:9001; a value that is not a valid URI, or has no
			// maprfs scheme, is read as a comma-separated address list.
			String jobTrackerStr = conf.get("mapred.job.tracker", "localhost:9001").trim();
			URI jobTrackerUri;
			try {
				jobTrackerUri = new URI(jobTrackerStr);
			} catch (Exception e) {
				return this.getAddrsFromConf(conf);
			}

			if ("maprfs".equals(jobTrackerUri.getScheme())) {
				// A maprfs URI names its cluster in the /mapr/<cluster> form, and if no client is
				// found the call throws instead of falling back to configuration.
				MapRClient client = getMapRClient(jobTrackerStr);
				if (client != null) {
					return client.getJobTrackerAddrs();
				} else {
					throw new IOException(
							"Failed to get cluster information for "
									+ jobTrackerStr);
				}
			} else {
				return this.getAddrsFromConf(conf);
			}
		}
	}

	/**
	 * The key is read again and split on commas, so "h1:9001, h2:9001" yields two socket
	 * addresses; an empty value yields an empty array.
	 */
	private InetSocketAddress[] getAddrsFromConf(Configuration conf) {
		String[] jobTrackerStrs = getTrimmedStrings(conf.get("mapred.job.tracker", "localhost:9001"));
		InetSocketAddress[] jobTrackerAddrs = new InetSocketAddress[jobTrackerStrs.length];
		for (int i = 0; i < jobTrackerStrs.length; i++) {
			jobTrackerAddrs[i] = NetUtils.createSocketAddr(jobTrackerStrs[i]);
		}
		return jobTrackerAddrs;
	}
	
	/**
	 * Configuration keys for the identity registered during the one-time native setup.
	 */
	private static final String HADOOP_SECURITY_SPOOFED_USER =
			"hadoop.spoofed.user.username";
	private static final String HADOOP_SECURITY_SPOOFED_GROUP =
			"hadoop.spoofed.user.groupname";
	private static final String HADOOP_SECURITY_SPOOFED_UID =
			"hadoop.spoofed.user.uid";
	private static final String HADOOP_SECURITY_SPOOFED_GID =
			"hadoop.spoofed.user.gid";

	/**
	 * Per-instance state, set by initialize; uri and clusterName can also be changed by
	 * initCluster's fallback path.
	 */
	private URI uri;
	private String clusterName;
	private Path workingDir;
	private long chunkSize;
	private boolean chunkSizePresentInConf_;

	public static ClusterConf getClusterConf() {
		return clusterConf;
	}

	/**
	 * Shared empty result, returned by getTrimmedStrings for null or blank input.
	 */
	public static final String[] emptyStringArray = {};

	/**
	 * Splits a comma separated value <code>String</code>, trimming leading and
	 * trailing whitespace on each value.
	 * 
	 * @param str
	 *          a comma separated <code>String</code> with values, may be null
	 * @return an array of <code>String</code> values, empty array if null String
	 *         input
	 */
	public static String[] getTrimmedStrings(String str) {
		// Null or whitespace-only input returns the shared empty array. Otherwise outer whitespace
		// is trimmed and the text is split on commas together with any spaces around them, so " a
		// , b " gives "a" and "b", while "a,,b" keeps an empty middle element.
		if (null == str || "".equals(str.trim())) {
			return emptyStringArray;
		}

		return str.trim().split("\\s*,\\s*");
	}
}
