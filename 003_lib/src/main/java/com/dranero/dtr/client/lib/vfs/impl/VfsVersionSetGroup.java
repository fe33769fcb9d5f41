/*
 * Wraps a DeltaV version set group for the VFS layer. Each call is delegated to the wrapped group,
 * and DeltaV VcmFailure exceptions are rethrown as VfsException. Types and states are translated
 * between the two layers. Members and the base version set come back as new VFS wrappers that
 * share the repository given at construction. Reading and changing the group happen on the DeltaV
 * side, and this object keeps no copy of that state.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.VersionSetGroupElement;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsVersionCollection;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupElement;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupType;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsVersionSetGroupState;

import java.util.Collection;
import java.util.Iterator;

public class VfsVersionSetGroup implements IVfsVersionSetGroup {
	private IVersionSetGroup deltavGroup;
	/**
	 * Repository handed to every element and collection wrapper this group creates;
	 * getBaseVersionSet requires it to be a VfsRepository.
	 */
	private IVfsRepository rep;

	/**
	 * Constructor
	 * @param dvGroup
	 */
	public VfsVersionSetGroup(IVfsRepository rep, IVersionSetGroup dvGroup) {
		this.deltavGroup = dvGroup;
		this.rep = rep;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#getType()
	 */
	public IVfsVersionSetGroupType getType() throws VfsException {
		try {
			// A type outside the two mapped kinds comes back as null, because getByDeltaVType
			// returns null for it.
			return VfsVersionSetGroupType.getByDeltaVType(deltavGroup.getType());
		} catch (VcmFailure e) {
			throw new VfsException("Internal error: getting the Deltav-layer VersionSetGroupType failed", e);
		}
	}
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#setType()
	 */
	public void setType(IVfsVersionSetGroupType newType) throws VfsException {
		try {
			// The cast requires the VfsVersionSetGroupType implementation; a namespace/type pair
			// that getDeltaVType does not recognise is passed down as null.
			deltavGroup.setType(((VfsVersionSetGroupType)newType).getDeltaVType());
		} catch (VcmFailure e) {
			throw new VfsException("Internal error: getting the Deltav-layer VersionSetGroupType failed", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#getState()
	 */
	public VfsVersionSetGroupState getState() throws VfsException {
		try {
			VersionSetGroupState s = deltavGroup.getState();
			// Only OPEN and CLOSED have VFS counterparts; any other DeltaV state raises an error
			// here, while getByDVState in VfsVersionSetGroupSelectionCondition returns null for
			// it.
			if (s.equals(VersionSetGroupState.OPEN)) {
				return VfsVersionSetGroupState.OPEN;
			} else if (s.equals(VersionSetGroupState.CLOSED)) {
				return VfsVersionSetGroupState.CLOSED;
			} else {
				throw new VfsException("Internal error: Couldn't map DeltaV-layer states to VFS states");
			}
		} catch (VcmFailure e) {
			throw new VfsException("Internal error: getting the Deltav-layer VersionSetGroupType failed", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#setState()
	 */
	public void setState(VfsVersionSetGroupState state) throws VfsException {
		//nothing has to be done, if they are equal
		if (state.equals(this.getState())) {
			// The current state is read first, which costs a DeltaV call; asking for the state the
			// group already has changes nothing, so closing a closed group is accepted.
			return;
		}
		if (VfsVersionSetGroupState.OPEN.equals(state)) {
			// Reaching this point with OPEN means the group is closed, and a closed group cannot
			// be reopened.
			throw new VfsException ("Internal error: It is not allowed to reopen an close VersionSetGroup.");
		}
		if (VfsVersionSetGroupState.CLOSED.equals(state)) {
			try {
				// Closing is the only state change that is carried out on the DeltaV group.
				deltavGroup.close();
			} catch (VcmFailure e) {
				throw new VfsException ("Internal error: could not close a versionSetGroup", e);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#getExternalState()
	 */
	public Integer getExternalState() throws VfsException {
		try {
			return deltavGroup.getExternalState();
		} catch (VcmFailure e) {
			throw new VfsException ("Internal error: could not get the external state of a VersionSetGroup", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#setExternalState(java.lang.Integer)
	 */
	public void setExternalState(Integer newState) throws VfsException {
		try {
			deltavGroup.setExternalState(newState);
		} catch (VcmFailure e) {
			throw new VfsException ("Internal error: could not set the external state of a VersionSetGroup", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#getMembers()
	 */
	public IVfsVersionSetGroupElement[] getMembers() throws VfsException {
		try {
			Collection coll = deltavGroup.getElements();
			// The array is sized from the collection and filled in iteration order; each element
			// must be a VersionSetGroupElement, as the cast requires.
			IVfsVersionSetGroupElement[] ret = new IVfsVersionSetGroupElement[coll.size()];
			int i = 0;
			for (Iterator collIt = coll.iterator(); collIt.hasNext(); i++) {
				ret[i] = new VfsVersionSetGroupElement(rep, (VersionSetGroupElement)collIt.next());
			}
			return ret;
		} catch (VcmFailure e) {
			throw new VfsException ("Internal error: could not get a certain member of  a VersionSetGroup", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#getBaseVersionSet()
	 */
	public IVfsVersionCollection getBaseVersionSet() throws VfsException {
		try {
			IResource vs = deltavGroup.getBaseVersionSet();
			// A base version set that is a workspace is wrapped through its workspace object; any
			// other resource is wrapped by its path.
			if (vs.isCollection()) {
				ICollection col = vs.getAsCollection();
				if (col.isWorkspace()) {
					return new VfsVersionCollection(col.getAsWorkspace(), (VfsRepository)rep);
				}
			}
			return new VfsVersionCollection(vs.getPath(), (VfsRepository)rep);
		} catch (VcmFailure e) {
			throw new VfsException ("Internal error: failed to get the baseVersionSet of a VersionSetGroup", e);
		}
	}
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup#getName()
	 */
	public String getName() throws VfsException {
		// Unlike the other accessors, the name is returned without any translation of DeltaV
		// failures.
		return deltavGroup.getName();
		}
}
