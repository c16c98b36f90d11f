/* Stand-in for the suite server's com.bridgeway.utilities.MiscUtilities (tsutil host stand-in). */
package com.bridgeway.utilities;

public class MiscUtilities {

	private MiscUtilities() {
	}

	/**
	 * On a cluster node each node writes its own files: the node name (system property
	 * tsutil.stub.clusterNode) goes before the file's extension, "a/rule.log" becoming
	 * "a/rule_node1.log". Without a node name the path is returned unchanged.
	 */
	public static String checkForClusterSuffix(String path) {
		String node = System.getProperty("tsutil.stub.clusterNode");
		if (path == null || node == null || node.trim().isEmpty())
			return path;
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		int dot = path.lastIndexOf('.');
		if (dot <= sep)
			return path + "_" + node.trim();
		return path.substring(0, dot) + "_" + node.trim() + path.substring(dot);
	}
}
