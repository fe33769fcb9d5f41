/*
 * Holds criteria for selecting version set groups. Each instance keeps its own DeltaV group
 * restriction, and every setter writes straight into it. The VFS state and type values are
 * translated into their DeltaV forms on the way in and back out. The static helpers convert whole
 * arrays in either direction. FACTORY and the copying constructor are the two ways to create an
 * instance.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.IGroupRestriction;
import com.dranero.dtr.client.lib.deltavlib.xcm.IXcmReportFactory;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupType;
import com.dranero.dtr.client.lib.vfs.VfsVersionSetGroupState;

public class VfsVersionSetGroupSelectionCondition implements IVfsVersionSetGroupSelectionCondition {
	
	/**
	 * Factory exposed through FACTORY; each call returns a new condition with an empty
	 * restriction.
	 */
	private static class VfsVersionSetGroupSelectionConditionFactory implements IVfsVersionSetGroupSelectionConditionFactory {
		public IVfsVersionSetGroupSelectionCondition getVersionSetGroupSelectionCondition() {
			return new VfsVersionSetGroupSelectionCondition();
		}
		
	}
	
	public static final IVfsVersionSetGroupSelectionConditionFactory FACTORY = new VfsVersionSetGroupSelectionConditionFactory();
	
	/**
	 * Each instance gets a fresh restriction from the XCM report factory; field initializers run
	 * before any constructor body, so rest already exists when the copying constructor fills it.
	 */
	private IXcmReportFactory dvRepFact = XCMFactoryManager.getXCMInstance().getReportFactory();
	private IGroupRestriction rest = dvRepFact.createGroupRestriction();

	/**
	 * Constructor
	 */
	VfsVersionSetGroupSelectionCondition() {}
	/**
	 * Constructor from a DV - selection condition
	 */
	public VfsVersionSetGroupSelectionCondition(IGroupRestriction dvRest) {
		// Copies five criteria into this instance's own restriction and keeps no reference to
		// dvRest, so later setters here leave dvRest unchanged.
		rest.setExternalState(dvRest.getExternalState());
		rest.setGroupCreator(dvRest.getGroupCreator());
		rest.setMemberCreators(dvRest.getMemberCreators());
		rest.setState(dvRest.getState());
		rest.setType(dvRest.getType());
	}
	
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition#setVersionSetGroupState()
	 */
	public void setVersionSetGroupState(VfsVersionSetGroupState state) {
		// A state other than OPEN or CLOSED, including null, is stored as null.
		this.rest.setState(getAsDVState(state));
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition#getVersionSetGroupState()
	 */
	public VfsVersionSetGroupState getVersionSetGroupState() {
		return getByDVState(rest.getState());
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition#setVersionSetGroupType()
	 */
	public void setVersionSetGroupType(IVfsVersionSetGroupType type) {
		// The cast requires the VfsVersionSetGroupType implementation; an unrecognised
		// namespace/type pair is stored as null.
		this.rest.setType(((VfsVersionSetGroupType)type).getDeltaVType());
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition#getVersionSetGroupType()
	 */
	public IVfsVersionSetGroupType getVersionSetGroupType() {
		return VfsVersionSetGroupType.getByDeltaVType(rest.getType());
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition#setVersionSetGroupExternalState()
	 */
	public void setVersionSetGroupExternalState(Integer extState) {
		this.rest.setExternalState(extState);
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupSelectionCondition#getVersionSetGroupExternalState()
	 */
	public Integer getVersionSetGroupExternalState() {
		return this.rest.getExternalState();
	}
	
	/**
	 * convert an array of IVfsVersionSetGroupSelectionConditions to IGroupRestrictions
	 * @param conds array of VersionSetGroupSelectionConditions
	 * @return array of GroupRestrictions from the deltav-layer
	 */
	static IGroupRestriction[] getAsGroupRestrictions(IVfsVersionSetGroupSelectionCondition[] conds) {
		// A null array maps to null; each element must be a VfsVersionSetGroupSelectionCondition,
		// and the result holds their live restrictions, not copies.
		if (conds == null) return null;
		IGroupRestriction[] ret = new IGroupRestriction[conds.length];
		for (int i = 0; i<conds.length; i++) {
			ret[i] = ((VfsVersionSetGroupSelectionCondition)conds[i]).getAsGroupRestriction();
		}
		return ret;
	} 

	/**
	 * convert an array of IGroupRestrictions to IVfsVersionSetGroupSelectionConditions
	 * @param rests array of IGroupRestrictions
	 * @return array of VfsVersionSetGroupSelectionConditions
	 */
	static IVfsVersionSetGroupSelectionCondition[] getFromGroupRestrictions(IGroupRestriction[] rests) {
		if (rests == null) return null;
		IVfsVersionSetGroupSelectionCondition[] ret = new IVfsVersionSetGroupSelectionCondition[rests.length];
		for (int i = 0; i<rests.length; i++) {
			// Each restriction is copied into a new condition, while getAsGroupRestrictions shares
			// its objects.
			ret[i] = new VfsVersionSetGroupSelectionCondition(rests[i]);
		}
		return ret;
	}
	
	/**
	 * get the GroupRestriction which represents this object
	 * @return the deltav-layer group restriction
	 */
	public IGroupRestriction getAsGroupRestriction() {
		// Returns the live restriction, so setters called afterwards change what the holder of
		// this object sees.
		return this.rest;
	}

	//DV states to VFS states
	public static VfsVersionSetGroupState getByDVState(VersionSetGroupState s) {
		if (VersionSetGroupState.OPEN.equals(s)) {
			return VfsVersionSetGroupState.OPEN;
		} else if (VersionSetGroupState.CLOSED.equals(s)) {
			return VfsVersionSetGroupState.CLOSED;
		}
		// Any other DeltaV state, and null, maps to null.
		return null;
	}

	//VFS states to DV states for versionSetGroups
	public VersionSetGroupState getAsDVState(VfsVersionSetGroupState s) {
		if (VfsVersionSetGroupState.OPEN.equals(s)) {
			return VersionSetGroupState.OPEN;
		} else if (VfsVersionSetGroupState.CLOSED.equals(s)) {
			return VersionSetGroupState.CLOSED;
		}
		return null;
	}

}
