/*
 * Represents one collision resource returned by a collision report and exposes its properties as
 * typed values. The names in INTEG_COLLISION_DEF_PROPS are what getInitialPropertyNames hands the
 * base class. Each getter reads one of those same names in one of three ways: as a resource
 * reference through getResource with the expected meta class, as an enum parsed from the string
 * value, or as a raw string. CollisionReportImpl builds instances from the response paths and
 * fills their property cache from the report before any getter runs. Every getAs method returns
 * null and every is method returns false, because a collision is none of those resource kinds.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.Converter;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionState;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.util.Date;

class CollisionImpl extends BaseResource implements ICollisionResource {

	/**
	 * The fifteen property names that make up a collision's default set, and each has a matching
	 * getter below. INTEGRATED_VSET is the one read back as an activity by getIntegratedActivity.
	 * A getter added for a new property reads a name that is missing from the initial set unless
	 * that name is also listed here.
	 */
	private static final String[] INTEG_COLLISION_DEF_PROPS = {
			XCM.ACTIVE_VERSION.qualifiedName, XCM.WORKSPACE_VERSION.qualifiedName,
			XCM.COLLIDING_VERSION.qualifiedName, XCM.VCR.qualifiedName,
			XCM.INACTIVE_VCR.qualifiedName, XCM.COLLISION_TYPE.qualifiedName,
			XCM.COLLISION_STATE.qualifiedName,
			XCM.INTEGRATED_VSET.qualifiedName, XCM.LOCKING_ACTIVITY.qualifiedName,
			XCM.ORIGINAL_VERSION.qualifiedName, XCM.RESOLUTION_DATE.qualifiedName,
			XCM.ISN.qualifiedName, XCM.RESOLVED_BY.qualifiedName,
			XCM.RESOLVING_ACTIVITY.qualifiedName, XCM.RESOLVING_ISN.qualifiedName
		};

	/**
	 * Takes the encoded resource path as it arrives in a report response. Path checking is left to
	 * the base constructor, which is the only source of InvalidPathException here.
	 */
	CollisionImpl(IConnectionIdentifier connectionId, String encodedPath) throws InvalidPathException {
		super(connectionId, encodedPath);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.impl.BaseResource#getInitialPropertyNames()
	 */
	protected IPropertyNameIterator getInitialPropertyNames() {
		// Builds a fresh iterator over the shared array on each call, so repeated calls never
		// share iteration state.
		return new PropertyNameIterator(INTEG_COLLISION_DEF_PROPS);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getWorkspaceVersion()
	 */
	public IVersion getWorkspaceVersion() throws VcmFailure {
		// ResourceMetaClass.MC_VERSION tells getResource which kind of resource to build from the
		// property, and the cast to IVersion relies on that kind matching.
		return (IVersion) getResource(XCM.WORKSPACE_VERSION, ResourceMetaClass.MC_VERSION);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getCollidingVersion()
	 */
	public IVersion getCollidingVersion() throws VcmFailure {
		return (IVersion) getResource(XCM.COLLIDING_VERSION, ResourceMetaClass.MC_VERSION);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getVCR()
	 */
	public IVersionControlledResource getVCR() throws VcmFailure {
		// VCR and INACTIVE_VCR are both read with MC_VCR, so this getter and getInactiveVCR differ
		// only in the property name.
		return (IVersionControlledResource) getResource(XCM.VCR, ResourceMetaClass.MC_VCR);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getInactiveVCR()
	 */
	public IVersionControlledResource getInactiveVCR() throws VcmFailure {
		return (IVersionControlledResource) getResource(XCM.INACTIVE_VCR, ResourceMetaClass.MC_VCR);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getCollisionType()
	 */
	public CollisionType getCollisionType() throws VcmFailure {
		// Maps the property's string value to the enum by name. What an absent or unknown name
		// yields is decided by CollisionType.getEnumFromName, and getCollisionState works the same
		// way with CollisionState.
		return CollisionType.getEnumFromName(getPropertyStringValue(XCM.COLLISION_TYPE));
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getCollisionState()
	 */
	public CollisionState getCollisionState() throws VcmFailure {
		return CollisionState.getEnumFromName(getPropertyStringValue(XCM.COLLISION_STATE));
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getActiveVersion()
	 */
	public IVersion getActiveVersion() throws VcmFailure {
		return (IVersion) getResource(XCM.ACTIVE_VERSION, ResourceMetaClass.MC_VERSION);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getIntegratedActivity()
	 */
	public IActivity getIntegratedActivity() throws VcmFailure {
		// The integrated activity is stored under the INTEGRATED_VSET property and read with
		// MC_ACTIVITY, so the getter name and the property name differ.
		return (IActivity) getResource(XCM.INTEGRATED_VSET, ResourceMetaClass.MC_ACTIVITY);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getISN()
	 */
	public String getISN() throws VcmFailure {
		// Returned as the raw string without conversion. getResolvedBy and getResolvingISN do the
		// same for their properties.
		return getPropertyStringValue(XCM.ISN);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getLockingActivity()
	 */
	public IActivity getLockingActivity() throws VcmFailure {
		return (IActivity) getResource(XCM.LOCKING_ACTIVITY, ResourceMetaClass.MC_ACTIVITY);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getOriginalVersion()
	 */
	public IVersion getOriginalVersion() throws VcmFailure {
		return (IVersion) getResource(XCM.ORIGINAL_VERSION, ResourceMetaClass.MC_VERSION);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getResolutionDate()
	 */
	public Date getResolutionDate() throws VcmFailure {
		String dateStr = getPropertyStringValue(XCM.RESOLUTION_DATE);
		// A missing date property gives null without a parse attempt. A present value is parsed as
		// an HTTP date, the same format CollisionReportImpl uses when it sends date ranges.
		return (dateStr != null) ? Converter.parseHTTPDate(dateStr): null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getResolvedBy()
	 */
	public String getResolvedBy() throws VcmFailure {
		return getPropertyStringValue(XCM.RESOLVED_BY);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getResolvingActivity()
	 */
	public IActivity getResolvingActivity() throws VcmFailure {
		return (IActivity) getResource(XCM.RESOLVING_ACTIVITY, ResourceMetaClass.MC_ACTIVITY);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.xcm.ICollisionResource#getResolvingISN()
	 */
	public String getResolvingISN() throws VcmFailure {
		return getPropertyStringValue(XCM.RESOLVING_ISN);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsCollection()
	 */
	public ICollection getAsCollection() throws VcmFailure {
		// A collision is not a collection, fusion, fusion member, file or version-controlled
		// resource, so this and the following getAs methods return null instead of a view, and
		// callers must test for null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusion()
	 */
	public IFusion getAsFusion() throws VcmFailure {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFusionMember()
	 */
	public IFusionMember getAsFusionMember() throws VcmFailure {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsFile()
	 */
	public IFile getAsFile() throws VcmFailure {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsVersionControlled()
	 */
	public IVersionControlledResource getAsVersionControlled() throws VcmFailure {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsVersionSetGroup()
	 */
	public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#isVersionSetGroup()
	 */
	public boolean isVersionSetGroup() throws VcmFailure {
		// Matches the null from getAsVersionSetGroup, and isVersionSetGroupElement pairs with
		// getAsVersionSetGroupElement the same way.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#getAsVersionSetGroupElement()
	 */
	public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.deltavlib.IResource#isVersionSetGroupElement()
	 */
	public boolean isVersionSetGroupElement() throws VcmFailure {
		return false;
	}

}
