package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsCollisionState;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * This TreeBrowserContentProvider class can provide open and/or closed collisions
 * of a workspace according to its configuration attributes.
 * Open collisions come first, and then closed collisions.
 */
public class ConfigurableCollisionProvider extends EmptyTreeContentProvider
				implements IExecutableExtension {

	private static final Location LOCATION = Location.getLocation(ConfigurableCollisionProvider.class);
	
	private static final String OPEN_COLLISIONS_ATTRIBUTE 
			= "provideOpenCollisions"; //$NON-NLS-1$
	private static final String CLOSED_COLLISIONS_ATTRIBUTE 
			= "provideClosedCollisions"; //$NON-NLS-1$

	private static final 
			IVfsIntegrateCollision[] EMPTY_COLLISIONS_ARRAY 
			= {};
	
	private boolean isOpenCollisionsProvided = false;
	private boolean isClosedCollisionsProvided = false;

	/**
	 * Returns the workspace of a collision, otherwise <code>null</code>.
	 */
	public Object getParent(Object element) {
		if (element instanceof IVfsIntegrateCollision) {
			IVfsIntegrateCollision integrateCollision = 
					(IVfsIntegrateCollision)element;
			return integrateCollision.getWorkspace();
		} else {
			return null;
		}
	}

	/**
	 * Only the exact text "true" turns a flag on. "TRUE" or "yes" leave it off.
	 */
	public void setInitializationData(   
			IConfigurationElement config,
			String propertyName,
			Object data) {
		// Extract the attributes from the configuration element.
		// A missing attribute leaves the flag off.
		isOpenCollisionsProvided = 
				Boolean.TRUE.toString().equals(
								config.getAttribute(
									OPEN_COLLISIONS_ATTRIBUTE));
		isClosedCollisionsProvided = 
				Boolean.TRUE.toString().equals(
								config.getAttribute(
									CLOSED_COLLISIONS_ATTRIBUTE));
	}
		
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders.EmptyTreeContentProvider#isChildrenApplicable(java.lang.Object)
	 */
	protected boolean isChildrenApplicable(Object element) {
		// Every workspace reports children, even one with no collisions.
		return element instanceof IVfsWorkspace;
	}

	/**
	 * Return the workspace's collisions according to internal flags.
	 * 
	 * @param element the parent of collisions, workspace.
	 * @return
	 *		open then closed collisions.
	 */
	protected Object[] getMyChildren(Object element) {
		// The cast relies on getChildren calling this only after isChildrenApplicable accepted an
		// IVfsWorkspace.
		IVfsWorkspace workspace = (IVfsWorkspace)element;
		IVfsIntegrateCollision[] openCollissions = null;
		IVfsIntegrateCollision[] closedCollissions = null;
		
		try {
			// A flag that is off contributes the shared empty array, so that part adds zero
			// entries and needs no fetch from the workspace. Each part takes the collisions of
			// its state from those the workspace holds: closed ones, or all others.
			openCollissions = isOpenCollisionsProvided
					 ? getIntegrateCollisions(workspace, false)
					: EMPTY_COLLISIONS_ARRAY;
			closedCollissions = isClosedCollisionsProvided
					 ? getIntegrateCollisions(workspace, true)
					: EMPTY_COLLISIONS_ARRAY;
			// The result length is the sum of both parts. For example, 3 open and 2 closed give 5
			// entries: open ones at indexes 0 to 2, closed ones at 3 to 4.
			IVfsIntegrateCollision[] collisions =
				new IVfsIntegrateCollision[
				          	openCollissions.length + closedCollissions.length];
			System.arraycopy(openCollissions, 0, 
							 collisions, 0, openCollissions.length);
			System.arraycopy(closedCollissions, 0, 
					 		collisions, openCollissions.length,
						 	closedCollissions.length);
			return collisions;
		} catch (Exception unknownProblem) {
			Logbook.getErrorChapter().println(unknownProblem.getMessage());
			LogUtil.logException(LOCATION, unknownProblem);
			return EmptyTreeContentProvider.getEmptyChildren(); 
		}
	}

	/**
	 * Returns the workspace's collisions that are closed, or those that are not.
	 */
	private static IVfsIntegrateCollision[] getIntegrateCollisions(IVfsWorkspace workspace, boolean closed) {
		IVfsIntegrateCollision[] all = workspace.getIntegrateCollisions();
		List collisions = new ArrayList();
		for (int i = 0; i < all.length; i++) {
			if ((all[i].getCollisionState() == VfsCollisionState.CLOSED) == closed) {
				collisions.add(all[i]);
			}
		}
		return (IVfsIntegrateCollision[]) collisions.toArray(EMPTY_COLLISIONS_ARRAY);
	}
}
