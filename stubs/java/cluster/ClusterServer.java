/*
 * Stand-in for a MapRFS cluster (its CLDB and file servers), which cannot be had here. One process
 * is one cluster, bound to loopback: it holds the namespace in memory and does the work of each
 * request that MapRClient sends. A request is an Object[] of user, group, call name and
 * arguments; the reply is one object, an Integer errno when the call fails.
 *
 * Start: java -cp target/test-classes cluster.ClusterServer PORT [ZK_CONNECT [JOBTRACKERS]]
 * The last two are what it answers when asked for the ZooKeeper connect string and the job
 * tracker host:port list.
 */
package cluster;

import static com.galvitor.fs.Errno.*;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Serves each loopback connection on its own daemon thread and runs every request under one lock
 * against a namespace held only in memory, so all of its files and volumes are lost when the JVM
 * exits. Mode bits are checked only when listing a directory; every other call ignores them,
 * unlike a real cluster's file system, which enforces POSIX permissions when files are opened,
 * created or changed.
 */
public class ClusterServer {
	/** A failed call, carrying its errno. */
	static class Fail extends Exception {
		final int errno;

		Fail(int errno) {
			this.errno = errno;
		}
	}

	/** A directory, file, symbolic link or volume link, with its attributes. */
	static class Node implements Cloneable {
		boolean dir;
		String symlink, volume;
		boolean writeable, hidden;
		TreeMap<String, Node> children = new TreeMap<String, Node>();
		byte[] data = new byte[0];
		long length;
		int mode, replication;
		String owner, group;
		long mtime, atime, chunkSize;
		boolean compress;

		Node(boolean dir, int mode, String owner, String group, Node parent) {
			this.dir = dir;
			this.mode = mode;
			this.owner = owner;
			this.group = group;
			this.mtime = this.atime = System.currentTimeMillis();
			this.chunkSize = parent == null ? 256L << 20 : parent.chunkSize;
			this.compress = parent == null || parent.compress;
		}

		/** A copy of this tree as it is now, without its snapshots. */
		Node copy() {
			try {
				Node c = (Node) clone();
				c.data = data.clone();
				c.children = new TreeMap<String, Node>();
				for (Map.Entry<String, Node> e : children.entrySet()) {
					if (!e.getKey().equals(".snapshot")) c.children.put(e.getKey(), e.getValue().copy());
				}
				return c;
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private final Node root = new Node(true, 0755, "root", "root", null);
	private final Map<String, Node> volumes = new TreeMap<String, Node>();
	private final Set<String> mounted = new TreeSet<String>();
	private final String zkConnect, jobTrackers;
	private String user, group;
	private int port;

	public ClusterServer(String zkConnect, String jobTrackers) {
		this.zkConnect = zkConnect;
		this.jobTrackers = jobTrackers;
	}

	public static void main(String[] args) throws Exception {
		new ClusterServer(args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null)
				.start(Integer.parseInt(args[0]));
		System.out.println("Stand-in cluster listening on 127.0.0.1:" + args[0]);
		Thread.currentThread().join();
	}

	/**
	 * Listens on the loopback port (0 for a free one) and returns the port.
	 */
	public int start(int port) throws Exception {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s));
					t.setDaemon(true);
					t.start();
				} catch (Exception e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return this.port = server.getLocalPort();
	}

	private void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			while (true) {
				Object[] r = (Object[]) in.readObject();
				Object reply;
				synchronized (this) {
					user = (String) r[0];
					group = (String) r[1];
					try {
						reply = handle((String) r[2], Arrays.copyOfRange(r, 3, r.length));
					} catch (Fail f) {
						reply = f.errno;
					} catch (RuntimeException e) {
						reply = EIO;
					}
				}
				out.writeObject(reply);
				out.reset();
				out.flush();
			}
		} catch (Exception e) {
			// the client went away
		}
	}

	private Object handle(String call, Object[] a) throws Fail {
		switch (call) {
		case "create": {
			String path = (String) a[0];
			Node parent = mkdirs(parentOf(path), 0, 0755, true, 0);
			Node old = parent.children.get(nameOf(path));
			if (old != null && old.dir) throw new Fail(EISDIR);
			if (old != null && !(Boolean) a[3]) throw new Fail(EEXIST);
			Node f = new Node(false, (Integer) a[2], user, group, parent);
			f.replication = (Integer) a[4];
			if (((Integer) a[1] & 128) != 0) f.chunkSize = (Long) a[5];
			parent.children.put(nameOf(path), f);
			return 0;
		}
		case "open":
			file((String) a[0], false);
			return 0;
		case "append":
			return file((String) a[0], true).length;
		case "write": {
			Node f = file((String) a[0], true);
			long offset = (Long) a[1];
			int len = (Integer) a[3];
			long end = offset + len;
			if (end > f.data.length) {
				f.data = Arrays.copyOf(f.data, (int) Math.max(end, 2L * f.data.length));
			}
			System.arraycopy((byte[]) a[2], 0, f.data, (int) offset, len);
			f.length = Math.max(f.length, end);
			f.mtime = System.currentTimeMillis();
			return 0;
		}
		case "read": {
			Node f = file((String) a[0], false);
			long offset = Math.min((Long) a[1], f.length);
			f.atime = System.currentTimeMillis();
			return Arrays.copyOfRange(f.data, (int) offset,
					(int) Math.min(f.length, offset + (Integer) a[2]));
		}
		case "rename": {
			String src = (String) a[0], dst = (String) a[1];
			Node n = entry(src, true);
			Node to = find(parentOf(dst), true);
			if (!to.dir) throw new Fail(ENOTDIR);
			String name = nameOf(dst);
			Node old = to.children.get(name);
			if (old != null && old.dir) {
				to = old;
				name = nameOf(src);
				old = to.children.get(name);
			}
			if (old != null) throw new Fail(EEXIST);
			if ((dst + "/").startsWith(src + "/")) throw new Fail(EINVAL);
			find(parentOf(src), true).children.remove(nameOf(src));
			to.children.put(name, n);
			return 0;
		}
		case "delete": {
			String path = (String) a[0];
			Node n = entry(path, true);
			if (n.dir && !n.children.isEmpty() && !(Boolean) a[1]) throw new Fail(ENOTEMPTY);
			find(parentOf(path), true).children.remove(nameOf(path));
			return 0;
		}
		case "mkdirs":
			mkdirs((String) a[0], (Integer) a[1], (Integer) a[2], (Boolean) a[3], (Long) a[4]);
			return 0;
		case "stat": {
			String path = (String) a[0];
			return stat(path, nameOf(path).isEmpty() ? root : entry(path, false));
		}
		case "list": {
			String path = (String) a[0];
			Node d = find(path, false);
			if (!d.dir) throw new Fail(ENOTDIR);
			// This is the only permission check in the stub: the owner, group or other read bit is
			// chosen by the caller's user and group, and root bypasses it.
			int bit = user.equals(d.owner) ? 0400 : group.equals(d.group) ? 040 : 04;
			if (!user.equals("root") && (d.mode & bit) == 0) throw new Fail(EACCES);
			List<Object[]> list = new ArrayList<Object[]>();
			for (Map.Entry<String, Node> e : d.children.entrySet()) {
				if (!e.getValue().hidden || (Boolean) a[2]) {
					list.add(stat(path.replaceAll("/$", "") + "/" + e.getKey(), e.getValue()));
				}
			}
			return list.toArray();
		}
		case "chown": {
			Node n = find((String) a[0], true);
			if (a[1] != null) n.owner = (String) a[1];
			if (a[2] != null) n.group = (String) a[2];
			return 0;
		}
		case "utimes": {
			Node n = find((String) a[0], true);
			if ((Long) a[1] != -1) n.mtime = (Long) a[1];
			if ((Long) a[2] != -1) n.atime = (Long) a[2];
			return 0;
		}
		case "chmod":
			find((String) a[0], true).mode = (Integer) a[1];
			return 0;
		case "status": {
			// Capacity here is the JVM's maximum heap, and usage is the sum of file lengths,
			// including those in snapshots. A real cluster reports the storage of its file servers
			// instead.
			long capacity = Runtime.getRuntime().maxMemory();
			long used = used(root);
			return new long[] { capacity, used, capacity - used };
		}
		case "symlink":
			add((String) a[1], new Node(false, 0777, user, group, root)).symlink = (String) a[0];
			return 0;
		case "compression":
			find((String) a[0], true).compress = (Boolean) a[1];
			return 0;
		case "chunksize":
			find((String) a[0], true).chunkSize = (Long) a[1];
			return 0;
		case "blocks": {
			Node f = file((String) a[0], false);
			long start = (Long) a[1], end = Math.min(start + (Long) a[2], f.length);
			List<Object[]> list = new ArrayList<Object[]>();
			for (long off = start - start % f.chunkSize; off < end; off += f.chunkSize) {
				// Each chunk names this one loopback server as its only host. A real cluster names
				// the file servers that hold the chunk's replicas.
				list.add(new Object[] { "localhost:" + port, "localhost", off,
						Math.min(f.chunkSize, f.length - off) });
			}
			return list.toArray();
		}
		case "mount": {
			String vol = (String) a[0], path = (String) a[1];
			volumes.put(vol, add(path, mountable(vol, path)));
			mounted.add(vol);
			return 0;
		}
		case "unmount": {
			String vol = (String) a[0], path = (String) a[1];
			Node parent = find(parentOf(path), true);
			if (!volumes.containsKey(vol) || parent.children.get(nameOf(path)) != volumes.get(vol)) {
				throw new Fail(EINVAL);
			}
			parent.children.remove(nameOf(path));
			mounted.remove(vol);
			return 0;
		}
		case "mountpath":
			mountable((String) a[0], (String) a[1]);
			return a[1];
		case "vollink": {
			if (!volumes.containsKey(a[0])) throw new Fail(ENOENT);
			Node link = add((String) a[1], new Node(false, 0755, user, group, root));
			link.volume = (String) a[0];
			link.writeable = (Boolean) a[2];
			link.hidden = (Boolean) a[3];
			return 0;
		}
		case "rmvollink": {
			String path = (String) a[0];
			if (entry(path, true).volume == null) throw new Fail(EINVAL);
			find(parentOf(path), true).children.remove(nameOf(path));
			return 0;
		}
		case "snapshot": {
			Node v = volumes.get(a[0]);
			if (v == null) throw new Fail(ENOENT);
			Node snapshots = v.children.get(".snapshot");
			if (snapshots == null) {
				v.children.put(".snapshot", snapshots = new Node(true, 0555, user, group, v));
			}
			if (snapshots.children.containsKey(a[3])) throw new Fail(EEXIST);
			snapshots.children.put((String) a[3], v.copy());
			return 0;
		}
		case "zk":
			return zkConnect;
		case "jobtracker":
			return jobTrackers;
		default:
			throw new Fail(ENOSYS);
		}
	}

	private static String parentOf(String path) {
		return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
	}

	private static String nameOf(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Finds the node at path, following symbolic links and volume links; a read-only volume link
	 * refuses a write through it.
	 */
	private Node find(String path, boolean write) throws Fail {
		Node n = root;
		for (String name : path.split("/")) {
			if (name.isEmpty()) continue;
			if (!n.dir) throw new Fail(ENOTDIR);
			n = n.children.get(name);
			if (n == null) throw new Fail(ENOENT);
			n = follow(n, write);
		}
		return n;
	}

	private Node follow(Node n, boolean write) throws Fail {
		if (n.symlink != null) return find(n.symlink, write);
		if (n.volume == null) return n;
		if (write && !n.writeable) throw new Fail(EROFS);
		if (!volumes.containsKey(n.volume)) throw new Fail(ENOENT);
		return volumes.get(n.volume);
	}

	/** The node at path itself, not followed. */
	private Node entry(String path, boolean write) throws Fail {
		Node n = find(parentOf(path), write).children.get(nameOf(path));
		if (n == null) throw new Fail(ENOENT);
		return n;
	}

	private Node file(String path, boolean write) throws Fail {
		Node f = find(path, write);
		if (f.dir) throw new Fail(EISDIR);
		return f;
	}

	/** Adds a node at a free path whose parent exists. */
	private Node add(String path, Node n) throws Fail {
		Node parent = find(parentOf(path), true);
		if (!parent.dir) throw new Fail(ENOTDIR);
		if (parent.children.containsKey(nameOf(path))) throw new Fail(EEXIST);
		parent.children.put(nameOf(path), n);
		return n;
	}

	/** The root of a volume that could be mounted at path now. */
	private Node mountable(String vol, String path) throws Fail {
		if (mounted.contains(vol) || find(parentOf(path), true).children.containsKey(nameOf(path))) {
			throw new Fail(EEXIST);
		}
		Node v = volumes.get(vol);
		return v != null ? v : new Node(true, 0755, user, group, root);
	}

	/**
	 * Makes the directory and its missing parents. Under mask 64 they take the compression flag,
	 * under mask 128 the chunk size; otherwise both come from the parent.
	 */
	private Node mkdirs(String path, int mask, int mode, boolean compress, long chunkSize)
			throws Fail {
		try {
			Node n = find(path, true);
			if (!n.dir) throw new Fail(EEXIST);
			return n;
		} catch (Fail f) {
			if (f.errno != ENOENT) throw f;
		}
		Node parent = mkdirs(parentOf(path), mask, mode, compress, chunkSize);
		Node child = new Node(true, mode, user, group, parent);
		if ((mask & 64) != 0) child.compress = compress;
		if ((mask & 128) != 0) child.chunkSize = chunkSize;
		parent.children.put(nameOf(path), child);
		return child;
	}

	/**
	 * The status of a node, with the target of a symbolic link; a volume link shows its volume.
	 */
	private Object[] stat(String path, Node own) {
		Node n = own.volume != null && volumes.containsKey(own.volume) ? volumes.get(own.volume) : own;
		return new Object[] { path, n.dir, n.length, n.replication, n.chunkSize, n.mtime,
				n.atime, n.mode, n.owner, n.group, own.symlink };
	}

	private static long used(Node n) {
		long used = n.length;
		for (Node child : n.children.values()) {
			used += used(child);
		}
		return used;
	}
}
