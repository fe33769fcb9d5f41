package com.dranero.dtr.client.eclipse.ui.treeBrowser.inputProviders;

import com.dranero.dtr.client.eclipse.ui.treeBrowser.CommonRootNode;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider;

/**
 * This class is used to connect logical root node to the tree.
 * <p>
 * Input provider is the link between the tree and some object, which
 * is shown on the root level of the tree.
 * </p>
 */
public class LogicalRootInputProvider implements TreeInputProvider {

	/**
	 * Label shown for the single root entry this provider offers.
	 */
	private static final String ROOT_NODE_NAME = "Default root of the tree";

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#getNumberOfObjects()
	 */
	public int getNumberOfObjects() {
		// This provider always exposes exactly one root object, at index 0.
		return 1;
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#getDisplayName(int)
	 */
	public String getDisplayName(int index) {
		// Any index other than 0 throws before a name is returned.
		checkIndex(index);
		return ROOT_NODE_NAME;
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#getInputObject(int)
	 */
	public Object getInputObject(int index) {
		checkIndex(index);
		// Every call at index 0 hands the tree the object from CommonRootNode.getCommonRootNode().
		return CommonRootNode.getCommonRootNode();
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#getIndexOfDefaultInputObject()
	 */
	public int getIndexOfDefaultInputObject() {
		return 0;
	}

	/**
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.TreeInputProvider#refreshInput(java.lang.Object)
	 */
	public void refreshInput(Object currentInput) {
	}

	/**
	 * Checks if passed index is valid.
	 * 
	 * @param index
	 *            an index to check
	 * @throws IndexOutOfBoundsException
	 *             if index is not 0
	 */
	private void checkIndex(int index) {
		// Only index 0 is valid, since getNumberOfObjects is fixed at 1.
		if (index != 0) {
			throw new IndexOutOfBoundsException(
					"Only 1 element present in this input provider. Unable to get element with index: "
							+ index);
		}
	}
}
