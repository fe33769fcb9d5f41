/*
 * Lazily creates a single empty RootNode marker object and hands the same instance back on later
 * calls.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser;

public class CommonRootNode {
	
	public interface RootNode {
	}
	private static RootNode myRootNode = null;
	
	public static Object getCommonRootNode() {
		if (myRootNode == null) {
			myRootNode = new RootNode() {
			};
		}
		return myRootNode;
	}

}
