package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.PathEncodingFlag;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.Date;

/**
 * 
 * Implementation of collision resource.
 * 
 */
class CollisionImpl extends BaseResource implements ICollisionResource {

	/**
	 * Constructs a new instance of the class.
	 * 
	 * @param conTemplID connection template identifier
	 * @param encodedPath encoded path to collision resource object
	 * @throws InvalidPathException thrown if the provided <b>encodedPath</b> is an invalid path.
	 */
	CollisionImpl(int conTemplID, String encodedPath) throws InvalidPathException {
		// Path checking happens in the superclass. An invalid path raises InvalidPathException,
		// which the factory methods turn into VcmFailure.
		super(conTemplID, encodedPath);
	}

	// --------------------------------------------------------------------------------------------------------------------
	// Abstract methods.
	// --------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns a collection of default initial properties of the collision resource.
	 * 
	 * @return collection of default Property/ies
	 */
	protected IPropertyNameIterator getInitialPropertyNames() {
		// These are the same five properties as the factory's integrate defaults, with the
		// inactive VCR listed before the collision type.
		return new PropertyNameIterator(INTEG_COLLISION_DEF_PROPS);
	}

	// --------------------------------------------------------------------------------------------------------------------
	// ICollision interface methods.
	// --------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns version in workspace-vcr-history for which the collision occurred.
	 * 
	 * @return The version in workspace-vcr-history; returns null if property is not available.
	 * @throws VcmFailure thrown in case of any error.
	 */
	public IVersion getWorkspaceVersion() throws VcmFailure {
		// Href-valued properties are turned into proxies through the proxy factory, and the cached
		// value is treated as an encoded path. An absent property yields null, and no proxy is
		// created. The other href getters below follow the same rule, each with its own property.
		final String encodedPath = getPropertyHrefValue(XCM.WORKSPACE_VERSION.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createVersion(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns version in checked-in history which caused the collision.
	 * 
	 * @return The version in checked in history which causes occurred collision. Returns null if property is not available.
	 * @throws VcmFailure thrown in case of any other error.
	 */
	public IVersion getCollidingVersion() throws VcmFailure {
		final String encodedPath = getPropertyHrefValue(XCM.COLLIDING_VERSION.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createVersion(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the version controlled resource which caused the collision.
	 * 
	 * @return Version controlled resource which caused collision. Returns null if property is not available.
	 * @throws VcmFailure thrown in case of any other error.
	 */
	public IVersionControlledResource getVCR() throws VcmFailure {
		final String encodedPath = getPropertyHrefValue(XCM.VCR.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createVCR(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the inactive VCR of this collision.
	 * 
	 * @return The inactive vcr (if any) of this collision. Returns null if property is not available.
	 * @throws VcmFailure thrown in case of any other error.
	 */
	public IVersionControlledResource getInactiveVCR() throws VcmFailure {
		final String encodedPath = getPropertyHrefValue(XCM.INACTIVE_VCR.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createVCR(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the type of the collision that occurred.
	 * 
	 * @return collision type; null if property is not available.
	 * @throws VcmFailure thrown in case of any error.
	 * 
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType
	 */
	public CollisionType getCollisionType() throws VcmFailure {
		// An absent name gives null; a present name is mapped through
		// CollisionType.getEnumFromName.
		final String collisionTypeName = getPropertyStringValue(XCM.COLLISION_TYPE.qualifiedName);
		if (collisionTypeName != null) {
			return CollisionType.getEnumFromName(collisionTypeName);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns state of this collision.
	 * 
	 * @return The collision state; null if property is not available.
	 * @throws VcmFailure thrown in case of any error.
	 * 
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState
	 */
	public CollisionState getCollisionState() throws VcmFailure {
		// An absent name gives null; a present name is mapped through
		// CollisionState.getEnumFromName.
		final String collisionStateName = getPropertyStringValue(XCM.COLLISION_STATE.qualifiedName);
		if (collisionStateName != null) {
			return CollisionState.getEnumFromName(collisionStateName);
		}
		else {
			return null;
		}
	}

	/**
	 * Active version of the collision.
	 * 
	 * @return The active version. Returns null if property is not set on this collision resource.
	 * @throws VcmFailure thrown in case of any error.
	 */
	public IVersion getActiveVersion() throws VcmFailure {
		final String encodedPath = getPropertyHrefValue(XCM.ACTIVE_VERSION.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createVersion(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the integrated activity of this collision.
	 * 
	 * @return Integrated activity for this collision. Returns null if property is not available.
	 * @throws VcmFailure thrown in case of any error.
	 */
	public IActivity getIntegratedActivity() throws VcmFailure {
		// The integrated activity is read from the INTEGRATED_VSET property and created as an
		// activity proxy.
		final String encodedPath = getPropertyHrefValue(XCM.INTEGRATED_VSET.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createActivity(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the integration sequence number.
	 * 
	 * @return integration sequence number
	 * @throws VcmFailure thrown in case of any error.
	 */
	public String getISN() throws VcmFailure {
		// The value is returned as the raw property string, with no numeric conversion;
		// getResolvingISN does the same.
		return getPropertyStringValue(XCM.ISN.qualifiedName);
	}

	/**
	 * Returns the locking activity.
	 * 
	 * @return The locking activity; return <code>null</code> if property is not available
	 * @throws VcmFailure thrown in case of any other error.
	 */
	public IActivity getLockingActivity() throws VcmFailure {
		final String encodedPath = getPropertyHrefValue(XCM.LOCKING_ACTIVITY.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createActivity(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the original version of the version controlled resource represented by this collision.
	 * 
	 * @return The original version; null if property is not available.
	 * @throws VcmFailure thrown in case of any error.
	 */
	public IVersion getOriginalVersion() throws VcmFailure {
		final String encodedPath = getPropertyHrefValue(XCM.ORIGINAL_VERSION.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createVersion(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Resolution date of this collision, parsed as HTTP date.
	 * 
	 * @return the date when this collision has been resolved or null when this property is not available.
	 * @throws VcmFailure thrown in case of any error.
	 */
	public Date getResolutionDate() throws VcmFailure {
		final String dateStr = getPropertyStringValue(XCM.RESOLUTION_DATE.qualifiedName);
		// Only a present value is parsed, with Converter.parseHTTPDate; an absent one gives null
		// without any parsing.
		return (dateStr != null) ? Converter.parseHTTPDate(dateStr) : null;
	}

	/**
	 * Person who has resolved this collision.
	 * 
	 * @return The user resolving this collision; return <code>null</code> when this property is not available
	 * @throws VcmFailure thrown in case of other errors.
	 */
	public String getResolvedBy() throws VcmFailure {
		// The user is returned as the stored property string, or null if the property is absent.
		return getPropertyStringValue(XCM.RESOLVED_BY.qualifiedName);
	}

	/**
	 * Returns the resolving activity of this collision.
	 * 
	 * @return The resolving activity; null if property is not available.
	 * @throws VcmFailure thrown in case of any error.
	 */
	public IActivity getResolvingActivity() throws VcmFailure {
		final String encodedPath = getPropertyHrefValue(XCM.RESOLVING_ACTIVITY.qualifiedName);
		if (encodedPath != null) {
			return getResourceFactoryManager().getProxyFactory().createActivity(getConnectionTemplID(), encodedPath, PathEncodingFlag.ENCODED);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the resolving integration sequence number.
	 */
	public String getResolvingISN() throws VcmFailure {
		return getPropertyStringValue(XCM.RESOLVING_ISN.qualifiedName);
	}

	/**
	 * A collision resource is not a collection; always returns <code>null</code>.
	 */
	public ICollection getAsCollection() throws VcmFailure {
		// A collision resource never converts to a collection, file or version controlled
		// resource, so all three getAs methods return null.
		return null;
	}

	/**
	 * A collision resource is not a file; always returns <code>null</code>.
	 */
	public IFile getAsFile() throws VcmFailure {
		return null;
	}

	/**
	 * A collision resource is not version controlled; always returns <code>null</code>.
	 */
	public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
		return null;
	}

	// ---------------------------------------------------------------------
	// Static attributes
	// ---------------------------------------------------------------------

	/** Set of properties which may be retrieved from server side during creation of the object. */
	private static final String[] INTEG_COLLISION_DEF_PROPS = new String[] { XCM.WORKSPACE_VERSION.qualifiedName, XCM.COLLIDING_VERSION.qualifiedName, XCM.VCR.qualifiedName, XCM.INACTIVE_VCR.qualifiedName,
			XCM.COLLISION_TYPE.qualifiedName };

}
