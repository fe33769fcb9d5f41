package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType;
import com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupType;

/**
 * Implementation of the IVfsVersionSetGroupType for the common layer 
 */
public class VfsVersionSetGroupType implements IVfsVersionSetGroupType {
	
	private static class VfsVersionSetGroupTypeFactory implements IVfsVersionSetGroupTypeFactory {
		public IVfsVersionSetGroupType getVersionSetGroupType() {
			return new VfsVersionSetGroupType();
		}
		
	}

	/**
	 * Instances from the factory start with namespace and type null, which getDeltaVType maps to
	 * null.
	 */
	public static final IVfsVersionSetGroupTypeFactory FACTORY = new VfsVersionSetGroupTypeFactory();
	/** namespace */
    private String namespace = null;
    /** type */
	private String type = null;
	
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupType#setNamespace(java.lang.String)
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
	
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupType#setType(java.lang.String)
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupType#getNamespace()
	 */
	public String getNamespace() {
		return this.namespace;
	}
	
	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.vfs.IVfsVersionSetGroupType#getType()
	 */
	public String getType() {
		return this.type;
	}
	
	/** 
	 * get the internal representation of a VersionSetGroupType
	 * @return the xcm-internal representation of a versionSetGroupType
	 */
	public VersionSetGroupType getDeltaVType() {
		// Namespace and type compare case-insensitively. An unrecognised pair, or either field
		// being null, maps to null.
		if ("CMS".equalsIgnoreCase(this.namespace) && "changerequest".equalsIgnoreCase(this.type)) {
			return VersionSetGroupType.CMS_CHANGEREQUEST;
		}
		if ("http://xml.sap.com/2002/12/dtr/xcm".equalsIgnoreCase(this.namespace) && "propagationlist-metainfo".equalsIgnoreCase(this.type)) {
			return VersionSetGroupType.DTR_PROPAGATIONLIST_METAINFO;
		}
		return null;
	}
	
	/**
	 * get IVfsVersionSetGroupType from a DeltaV VersionSetGroupType
	 * @param deltavType DeltaV type
	 * @return a new VfsVersionSetGroupType
	 */
	public static IVfsVersionSetGroupType getByDeltaVType(VersionSetGroupType deltavType) {
		// Inverse of getDeltaVType: returns a new instance on each call, or null for an
		// unrecognised or null type.
		VfsVersionSetGroupType ret = new VfsVersionSetGroupType();
		if (VersionSetGroupType.CMS_CHANGEREQUEST.equals(deltavType)) {
			ret.setNamespace("CMS"); ret.setType("changerequest");
		} else if (VersionSetGroupType.DTR_PROPAGATIONLIST_METAINFO.equals(deltavType)) {
			ret.setNamespace("http://xml.sap.com/2002/12/dtr/xcm"); ret.setType("propagationlist-metainfo");
		} else return null;
		return ret;
	}

}
