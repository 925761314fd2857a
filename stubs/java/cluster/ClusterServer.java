/*
 * Stand-in for a MapRFS cluster (its CLDB and file servers), which cannot be had here. One process
 * is one cluster, bound to loopback: it holds the namespace in memory and does the work of each
 * request that MapRClient sends. A request is an Object[] of user, group, call name and
 * arguments; the reply is one object, an Integer errno when the call fails.
 *
 * Start: java -cp target/test-classes cluster.ClusterServer PORT
 */
package cluster;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

public class ClusterServer {
	static final int EIO = 5, ENOENT = 2, EACCES = 13, EEXIST = 17, ENOTDIR = 20,
			EISDIR = 21, EINVAL = 22, ENOSYS = 38, ENOTEMPTY = 39;

	/** A failed call, carrying its errno. */
	static class Fail extends Exception {
		final int errno;

		Fail(int errno) {
			this.errno = errno;
		}
	}

	/** A directory, file or symbolic link, with its attributes. */
	static class Node {
		boolean dir;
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
	}

	private final Node root = new Node(true, 0755, "root", "root", null);
	private String user, group;

	public static void main(String[] args) throws Exception {
		new ClusterServer().start(Integer.parseInt(args[0]));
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
		return server.getLocalPort();
	}

	private void serve(Socket s) {
		try {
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
			file((String) a[0]);
			return 0;
		case "append":
			return file((String) a[0]).length;
		case "write": {
			Node f = file((String) a[0]);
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
			Node f = file((String) a[0]);
			long offset = Math.min((Long) a[1], f.length);
			f.atime = System.currentTimeMillis();
			return Arrays.copyOfRange(f.data, (int) offset,
					(int) Math.min(f.length, offset + (Integer) a[2]));
		}
		case "rename": {
			String src = (String) a[0], dst = (String) a[1];
			Node n = find(src);
			Node to = find(parentOf(dst));
			if (!to.dir) throw new Fail(ENOTDIR);
			String name = nameOf(dst);
			Node old = to.children.get(name);
			if (old != null && old.dir) {
				to = old;
				name = nameOf(src);
				old = to.children.get(name);
			}
			if (old != null) throw new Fail(EEXIST);
			if ((dst + "/").startsWith(src + "/") || n == root) throw new Fail(EINVAL);
			find(parentOf(src)).children.remove(nameOf(src));
			to.children.put(name, n);
			return 0;
		}
		case "delete": {
			String path = (String) a[0];
			Node n = find(path);
			if (n == root) throw new Fail(EINVAL);
			if (n.dir && !n.children.isEmpty() && !(Boolean) a[1]) throw new Fail(ENOTEMPTY);
			find(parentOf(path)).children.remove(nameOf(path));
			return 0;
		}
		case "mkdirs":
			mkdirs((String) a[0], (Integer) a[1], (Integer) a[2], (Boolean) a[3], (Long) a[4]);
			return 0;
		case "stat":
			return stat(a[0].toString(), find((String) a[0]));
		case "list": {
			String path = (String) a[0];
			Node d = find(path);
			if (!d.dir) throw new Fail(ENOTDIR);
			int bit = user.equals(d.owner) ? 0400 : group.equals(d.group) ? 040 : 04;
			if (!user.equals("root") && (d.mode & bit) == 0) throw new Fail(EACCES);
			List<Object[]> list = new ArrayList<Object[]>();
			for (String name : d.children.keySet()) {
				list.add(stat(path.replaceAll("/$", "") + "/" + name, d.children.get(name)));
			}
			return list.toArray();
		}
		case "chown": {
			Node n = find((String) a[0]);
			if (a[1] != null) n.owner = (String) a[1];
			if (a[2] != null) n.group = (String) a[2];
			return 0;
		}
		case "utimes": {
			Node n = find((String) a[0]);
			if ((Long) a[1] != -1) n.mtime = (Long) a[1];
			if ((Long) a[2] != -1) n.atime = (Long) a[2];
			return 0;
		}
		case "chmod":
			find((String) a[0]).mode = (Integer) a[1];
			return 0;
		case "status": {
			long capacity = Runtime.getRuntime().maxMemory();
			long used = used(root);
			return new long[] { capacity, used, capacity - used };
		}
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

	private Node find(String path) throws Fail {
		Node n = root;
		for (String name : path.split("/")) {
			if (name.isEmpty()) continue;
			if (!n.dir) throw new Fail(ENOTDIR);
			n = n.children.get(name);
			if (n == null) throw new Fail(ENOENT);
		}
		return n;
	}

	private Node file(String path) throws Fail {
		Node f = find(path);
		if (f.dir) throw new Fail(EISDIR);
		return f;
	}

	/**
	 * Makes the directory and its missing parents. Under mask 64 they take the compression flag,
	 * under mask 128 the chunk size; otherwise both come from the parent.
	 */
	private Node mkdirs(String path, int mask, int mode, boolean compress, long chunkSize)
			throws Fail {
		Node n = root;
		for (String name : path.split("/")) {
			if (name.isEmpty()) continue;
			Node child = n.children.get(name);
			if (child == null) {
				child = new Node(true, mode, user, group, n);
				if ((mask & 64) != 0) child.compress = compress;
				if ((mask & 128) != 0) child.chunkSize = chunkSize;
				n.children.put(name, child);
			} else if (!child.dir) {
				throw new Fail(EEXIST);
			}
			n = child;
		}
		return n;
	}

	private static Object[] stat(String path, Node n) {
		return new Object[] { path, n.dir, n.length, n.replication, n.chunkSize, n.mtime,
				n.atime, n.mode, n.owner, n.group, null };
	}

	private static long used(Node n) {
		long used = n.length;
		for (Node child : n.children.values()) {
			used += used(child);
		}
		return used;
	}
}
