/*
 * Builds a list of clusters from a mapr-clusters.conf file located under a home directory, which
 * comes from a system property, then an environment variable, then a fixed default. Each line
 * names a cluster followed by its CLDB locations, and each location becomes an address and port,
 * with 7222 used when no port is given. Every entry also stores one packed long per location.
 * Lookups by name, by address and port, by URI host, or by a "/mapr/<cluster>/..." path all use
 * that one list while synchronizing on it, and an address lookup that finds no match appends a new
 * entry.
 */
package com.galvitor.fs;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClusterConf implements MapRConstants {

  private String clusterConfFile;

  public static long ipToLong(String addr) throws UnknownHostException {
    long result = 0;
    addr = InetAddress.getByName(addr).getHostAddress();
    String[] addrArray = addr.split("\\.");

    for (int i = 3; i >= 0; i--) {
      result |= Long.parseLong(addrArray[3 - i]) << (i * 8);
    }
    // The mask keeps the result within 0 to 2^32-1.
    return result & 0xffffffffl;
  }

  public class IpPort {
    private final String addr;
    private final int port;

    public IpPort(String hname, String addr, int port) {
      // The hostname is used only when the address part is null or empty, and it may itself be
      // null.
      this.addr = ((addr != null) && (addr.length() != 0))  ? addr : hname;
      this.port = port;
    }

    public String getAddr() {
      return addr;
    }

    public int getPort() {
      return port;
    }
  }

  /**
   *  A cluster may have more than one CLDB node, each identified by an address or
   *  hostname along with a port number. So a cluster is identified by a list of
   *  (address, port) pairs.
   */
  public class ClusterEntry {
    private String clusterName;
    private List<IpPort> ipList;
    private long [] ips;

    public ClusterEntry(String clusterName, List<IpPort> ipList) throws UnknownHostException {
      this.clusterName = clusterName;
      this.ipList = ipList;
      // Convert each IP address (or hostname) to a unique, long value
      this.ips = new long[ipList.size()];
      for (int i = 0; i < ips.length; i++) {
        IpPort ipPort = ipList.get(i);
        ips[i] = (ipToLong(ipPort.getAddr()) << 32)  + (ipPort.getPort() & 0xffffl);
      }
    }

    public String getClusterName() {
      return clusterName;
    }

    public List<IpPort> getIpList() {
      return ipList;
    }
    public long [] getIPs() {
      return ips;
    }
  }

  private List<ClusterEntry> clusterList = new ArrayList<ClusterEntry>();

  /**
   * Skips blank tokens. A port outside 0..65535 drops the location, and the message is printed
   * only when a cluster name is given. A non-numeric port throws NumberFormatException to the
   * caller, and with "host:port:x" only the first two parts are read.
   */
  private void addIpPortToList(List<IpPort> ipList, String addr, String cName){
    addr = addr.trim();
    if (addr.isEmpty()){
      return;
    }
    String hostname = null;
    // addr may be given as <hostname>,<ipaddr>; the hostname is used only if the address is empty
    int idx = addr.indexOf(',');
    if (idx!= -1){
      hostname= addr.substring(0, idx);
      addr = addr.substring(idx+1);
    }
    IpPort ipPort;
    if (addr.contains(":")) {
      String[] arr = addr.split(":");
      int port = Integer.parseInt(arr[1]);
      // e.g. "node1:70000" is rejected here.
      if (port < 0 || port > 65535) {
        if ((cName != null) && (!cName.isEmpty())) {
          System.err.println("Invalid port # for cluster " + cName);
        }
        return;
      }
      ipPort = new IpPort(hostname, arr[0], port);
    } else { // Use default port 7222
      ipPort = new IpPort(hostname, addr, 7222);
    }

    ipList.add(ipPort);
  }

  /**
   * Old entries with this name are removed first. If no location is valid, or one throws while
   * parsing or resolving, the name is left with no entry at all.
   */
  public void updateClusterEntry(String cName, String[] cldbLocations){
    synchronized(clusterList) {
      // remove if existing
      Iterator<ClusterEntry> iter = clusterList.iterator();
      while (iter.hasNext()) {
        ClusterEntry centry = iter.next();
        if (centry.getClusterName().equals(cName)) {
          iter.remove();
        }
      }
      // now build list
      List<IpPort> ipList = new ArrayList<IpPort>();
      try {
        for (String cldb : cldbLocations) {
          // add each cldb node to the ip list
          addIpPortToList(ipList, cldb, null);
        }
        if(ipList.size() != 0){
          ClusterEntry centry = new ClusterEntry(cName, ipList);
          clusterList.add(centry);
        }
      } catch (Exception e) {
        // entry is not added
      }
    }
  }

  public ClusterConf() {
    synchronized(clusterList) {
      String maprHome = System.getProperty("mapr.home.dir");
      if (maprHome == null) {
        maprHome = System.getenv("MAPR_HOME");
        if (maprHome == null) {
          maprHome = "/opt/mapr/";
        }
      }
      // Strips the first and last characters, so "\"/opt/mapr\"" becomes /opt/mapr.
      if (maprHome.startsWith("\""))  {
        maprHome = maprHome.substring(1, maprHome.length() -1);
      }
      clusterConfFile = maprHome + "/conf/mapr-clusters.conf";

      // A missing file leaves the list empty without a message. Any other failure on any line,
      // such as a bad port number or an unresolvable host, clears every entry read so far.
      try (FileReader fr = new FileReader(clusterConfFile)) {
        if (fr != null) {
          BufferedReader reader = new BufferedReader(fr);
          String strLine;

          while ((strLine = reader.readLine()) != null) {
            strLine = strLine.trim();
            if (!strLine.isEmpty() && !strLine.startsWith("#")) {
              String[] tokens = strLine.split("[\\s]+");
              // A line holding only a cluster name has no locations and is skipped.
              if (tokens.length < 2) {
                /* Invalid formats in mapr-clusters.conf. Skipping .. */
                continue;
              }

              String clusterName = tokens[0];
              List<IpPort> ipList = new ArrayList<IpPort>();

              for (int i = 1; i < tokens.length; i++) {
                // parse each cldb node and add to the ip list
                addIpPortToList(ipList, tokens[i], clusterName);
              }
              // A cluster whose locations were all rejected is not added.
              if(ipList.size() != 0){
                ClusterEntry centry = new ClusterEntry(clusterName, ipList);
                clusterList.add(centry);
              }
            }
          }
        }
      } catch (FileNotFoundException fe) {
        // do nothing
      } catch(Exception e) {
        clusterList.clear();
        System.err.println("Failed to build cluster list from " + clusterConfFile);
        System.err.println(e.getLocalizedMessage());
      }
    }
  }

  /**
   * The default cluster is the first one in file order.
   */
  private ClusterEntry getFirstClusterEntry() {
    synchronized(clusterList) {
      if (clusterList.size() == 0) {
        return null;
      }

      return clusterList.get(0);
    }
  }

  /**
   * Compares the stored address strings case-insensitively without resolving them, so a hostname
   * and its IP address do not match each other.
   */
  public ClusterEntry getClusterEntryByAddr(String ip, int port) {
    synchronized(clusterList) {
      for (ClusterEntry centry : clusterList) {
        for (IpPort ipPort : centry.getIpList()) {
          if ((ipPort.getAddr().equalsIgnoreCase(ip)) && (ipPort.getPort() == port)) {
            return centry;
          }
        }
      }

      // No known cluster has this address; add an entry named after it
      List<IpPort> ipList = new ArrayList<IpPort>();
      // Building the entry resolves the host, and if that fails the method returns null. Once
      // added, later lookups of the same ip and port find this entry.
      IpPort ipPort = new IpPort("", ip, port);
      ipList.add(ipPort);
      String clusterName = ip+ ":" +port;
      try {
        ClusterEntry centry = new ClusterEntry(clusterName, ipList);
        clusterList.add(centry);
        return centry;
      } catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * Exact, case-sensitive name match, or null when there is none.
   */
  public ClusterEntry getClusterEntryByName(String clusterName) {
    synchronized(clusterList) {
      for (ClusterEntry centry : clusterList) {
        if (centry.getClusterName().equals(clusterName)) {
          return centry;
        }
      }

      return null;
    }
  }

  /**
   * A URI with no host maps to the first entry. A missing port reads as -1 and becomes 7222.
   */
  public ClusterEntry getClusterByUri(URI name) throws IOException {
    if (name.getHost() == null) {
      ClusterEntry centry = getFirstClusterEntry();
      if (centry == null) {
        throw new IOException("No default cluster in " + clusterConfFile);
      }

      return centry;
    }

    String ip = name.getHost();
    int port = name.getPort();
    if (port <= 0) {
      port = 7222;
    }

    return getClusterEntryByAddr(ip, port);
  }

  /**
   * A path with no host resolves to the cluster whose name is given for the file system, otherwise
   * its host and port are looked up like a URI.
   */
  private ClusterEntry fastClusterByPath(URI p, URI fsUri, String fsClusterName) throws IOException {
    if (p.getHost() == null) {
      ClusterEntry centry = getClusterEntryByName(fsClusterName);
      if (centry == null) {
        throw new IOException("Cluster " + fsClusterName + " not found in " + clusterConfFile);
      }

      return centry;
    }

    String ip = p.getHost();
    int port = p.getPort();
    if (port <= 0) {
      port = 7222;
    }

    return getClusterEntryByAddr(ip, port);
  }

  public ClusterEntry getClusterByPath(URI p, URI fsUri, String fsClusterName) throws IOException {
    String rawPath = p.getPath();
    // Together the two tests pass only paths that do not start with "/mapr". A path such as
    // "/maprfoo" goes on and reaches the final else.
    if (!rawPath.startsWith("/") || !rawPath.startsWith("/mapr")) {
      return fastClusterByPath(p, fsUri, fsClusterName);
    }

    if (rawPath.matches("^/mapr/.+")) { // Start with "/mapr/"
      // "/mapr/c1/dir" splits to ["", "mapr", "c1", "dir"], so index 2 is the cluster name.
      // "/mapr//x" yields an empty name, which has no entry and throws.
      String clusterName = rawPath.split("/")[2];
      ClusterEntry centry = getClusterEntryByName(clusterName);
      if (centry == null) {
        throw new IOException("Cluster " + clusterName + " has no entry in " + clusterConfFile);
      }

      return centry;
    } else if (rawPath.equals("/mapr") || rawPath.equals("/mapr/")) {
      throw new IOException("Invalid path " + rawPath + ". " +
              "The correct format for fully-qualified names is: " + "/mapr/" + "<cluster>/<path>");
    } else {
      return fastClusterByPath(p, fsUri, fsClusterName);
    }
  }

  /**
   * Returns the shared list itself, not a copy.
   */
  public List<ClusterEntry> getClusterList() {
    return clusterList;
  }
}
