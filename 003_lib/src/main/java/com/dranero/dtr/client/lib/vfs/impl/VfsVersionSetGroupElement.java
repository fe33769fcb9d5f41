/*
 * Wraps one member entry of a DeltaV version set group. It exposes the member as a VFS version
 * collection and the owning group as a new VfsVersionSetGroup. The entry's author and creation
 * date are passed through. DeltaV failures are rethrown as VfsException. The repository given at
 * construction is passed on to every wrapper created.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.impl.VersionSetGroupElement;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsVersionCollection;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroup;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupElement;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Date;

public class VfsVersionSetGroupElement implements IVfsVersionSetGroupElement {
	private IVersionSetGroupElement deltaVElem;
	IVfsRepository rep;

	/**
	 * Constructor
	 * @param de
	 */
	public VfsVersionSetGroupElement(IVfsRepository rep, VersionSetGroupElement de) {
		this.deltaVElem = de;
		this.rep = rep;
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupElement#getMember()
	 */
	public IVfsVersionCollection getMember() throws VfsException {
		try {
			IResource dvr = deltaVElem.getMember();
			//check whether the member is a VSG or not
			if (dvr.isVersionSetGroup()) {
				// A member that is itself a version set group has no version collection view, so
				// the caller gets null.
				return null;
			} else {
				//member is a DV-collection
				if (dvr.isCollection()) {
					ICollection col = dvr.getAsCollection();
					// A workspace member is wrapped through its workspace object; other
					// collections and non-collection resources fall through to the path-based
					// wrapper below.
					if (col.isWorkspace()) {
						return new VfsVersionCollection(col.getAsWorkspace(), (VfsRepository)rep);
					}
				}
			}
			return new VfsVersionCollection(dvr.getPath(), (VfsRepository)rep);
		} catch (VcmFailure e) {
			throw new VfsException ("Internal error: could not get the author of a VersionSetGroup", e);
		}
	}
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupElement#getGroup()
	 */
	public IVfsVersionSetGroup getGroup() throws VfsException {
		try {
			// Each call wraps the DeltaV group in a new VfsVersionSetGroup that shares this
			// element's repository.
			return new VfsVersionSetGroup(rep, deltaVElem.getGroup());
		} catch (VcmFailure e) {
			throw new VfsException ("Internal error: could not get the author of a VersionSetGroup", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupElement#getAuthor()
	 */
	public String getAuthor() throws VfsException {
		try {
			return deltaVElem.getAuthor();
		} catch (VcmFailure e) {
			throw new VfsException ("Internal error: could not get the author of a VersionSetGroup", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupElement#getCreationDate()
	 */
	public Date getCreationDate() throws VfsException {
		try {
			return deltaVElem.created();
		} catch (VcmFailure e) {
			throw new VfsException ("Internal error: could not get the creationdate of a VersionSetGroup", e);
		}
	}

}
