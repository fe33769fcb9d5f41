/*
 * Pairs an activity that is not open with the workspace it is viewed in, and answers property, URL
 * and child queries by forwarding them to the activity alone. The constructor rejects null
 * arguments and an open activity. Equality and hashing use both fields, so the same activity
 * wrapped for two different workspaces gives two unequal wrappers.
 */
package com.dranero.dtr.client.eclipse.vfs;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Map;

public class ClosedActivityWrapper implements IVfsImmutablePropertySupport {

	private static final Location LOCATION = Location
			.getLocation(ClosedActivityWrapper.class);

	public final IVfsActivity activity;

	public final IVfsWorkspace workspace;

	public ClosedActivityWrapper(IVfsActivity activity,
			IVfsWorkspace currentWorkspace) {
		super();

		if (activity == null || currentWorkspace == null) {
			throw new IllegalArgumentException(
					"Could not initialize ClosedActivityWrapper because argument is <null>.");
		}

		try {
			// If isOpen itself throws, the exception is only logged and construction continues, so
			// an activity whose open state could not be read is still accepted.
			if (activity.isOpen()) {
				throw new IllegalArgumentException(
						"Could not initialize ClosedActivityWrapper because argument activity is open.");
			}
		} catch (VfsException e) {
			LogUtil.logCaughtException(LOCATION, e);

		}

		this.activity = activity;
		this.workspace = currentWorkspace;

	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {

		// Both fields are non-null after construction, so the equals calls on the other wrapper's
		// fields cannot fail on null.
		if (obj != null && obj instanceof ClosedActivityWrapper) {
			ClosedActivityWrapper right = (ClosedActivityWrapper) obj;

			if (right.activity.equals(this.activity)
					&& right.workspace.equals(this.workspace)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {

		// Bitwise AND of the two hashes: activity hash 6 (binary 110) and workspace hash 3 (binary
		// 011) give 2 (binary 010). Equal wrappers have equal fields, so their hashes match.
		return activity.hashCode() & workspace.hashCode();
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport#getAllProperties()
	 * @throws com.dranero.dtr.client.lib.vfs.VfsException
	 */
	@Override
	public IVfsProperty[] getAllProperties() throws VfsException {

		// The workspace plays no part in property, URL or child lookups; only the activity is
		// asked.
		return this.activity
				.getAllProperties();
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport#getProperties(String[])
	 * @throws com.dranero.dtr.client.lib.vfs.VfsException
	 */
	@Override
	public Map getProperties(String[] propertyNames) throws VfsException {

		return this.activity
				.getProperties(propertyNames);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport#getProperty(String)
	 * @throws com.dranero.dtr.client.lib.vfs.VfsException
	 */
	@Override
	public IVfsProperty getProperty(String propertyName) throws VfsException {

		return this.activity
				.getProperty(propertyName);
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#getUrl()
	 * @throws com.dranero.dtr.client.lib.vfs.VfsException
	 */
	public String getUrl() throws VfsException {

		return activity.getUrl();
	}

	/**
	 * @see com.dranero.dtr.client.lib.vfs.IVfsImmutablePropertySupport#getChildrenObjects()
	 * @throws com.dranero.dtr.client.lib.vfs.VfsException
	 */
	public Object[] getChildrenObjects() throws VfsException {

		return this.activity
				.getChildrenObjects();
	}
}
