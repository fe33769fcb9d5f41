/*
 * Sorts a file-like member of an activity's content into one of three kinds: closed (a version, by
 * its XCM resource type), checked out (a working resource), or created (neither). ActivityContent
 * calls the is...Member tests while counting and walking its members, then calls the matching
 * getMemberAs... method. That method wraps this same object in a WorkingResourceImpl or
 * VersionImpl view. The working-resource test may register the DAV resource type in the property
 * cache and refresh the resource when that property is not yet initialized.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class ActivityContentMemberImpl extends FileImpl implements IActivityContentMember {

	//--------------------------------------------------------------------------------------
	// constructors
	//--------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------
	ActivityContentMemberImpl(int conTemplID, String encodedPath) throws InvalidPathException {
		super(conTemplID, encodedPath);
	}
	
	//--------------------------------------------------------------------------------------
	ActivityContentMemberImpl(FileImpl resource) {
		super(resource);
	}
	//--------------------------------------------------------------------------------------
	// common methods
	//--------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public boolean isCreatedMember() throws VcmFailure {
		// The version test runs first and short-circuits, so a version never reaches the
		// working-resource test or its possible refresh. Whatever is neither a version nor a
		// working resource counts as created.
		if (this.isVersion() || this.isWorkingResource()) return false;
		return true; 
	}

	//--------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public boolean isCheckedOutMember() throws VcmFailure {
		return this.isWorkingResource();
	}

	
	//--------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public ICheckedOutResource getMemberAsCheckedOut() throws VcmFailure {
		// No kind check is made here. ActivityContent.nextCheckOutResource only calls this after
		// isCheckedOutMember returned true.
		return new WorkingResourceImpl(this);
	}
	//--------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public ICreatedResource getMemberAsCreated() throws VcmFailure {
		// Created and checked-out members get the same WorkingResourceImpl wrapper; only the
		// classification tests tell them apart.
		return new WorkingResourceImpl(this);
	}
	//--------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public IClosedResource getMemberAsClosed() throws VcmFailure {
		return new VersionImpl(this);
	}
	//--------------------------------------------------------------------------------------
	protected boolean isWorkingResource() throws VcmFailure {
		boolean isWorkingResource = false;
		// The answer comes from three sources in order. An initialized DAV resource type is tested
		// with flag 64. Otherwise, an initialized auto-update property alone counts as a working
		// resource. Otherwise, the resource type is registered in the cache and refreshed before
		// the flag test. The cache control is only used in that last branch.
		IPropertyCacheControl cacheControl = this.getPropertyCacheControl();
		//check wether resource-type property is initialized.
		if (this.isPropertyInitialized(DAV.RESOURCETYPE.qualifiedName)) {
			isWorkingResource = this.testFLAG(64);
		}
		else if (this.isPropertyInitialized(DAV.AUTO_UPDATE.qualifiedName)) {
			isWorkingResource = true;
		}
		else {
			// The resource type is registered before refresh so that the flag test after it has
			// that property to read.
			cacheControl.addPropertyToCache(DAV.RESOURCETYPE.qualifiedName);
			this.refresh();
			isWorkingResource = this.testFLAG(64);
		}
		
		
		return isWorkingResource;
	}

	//--------------------------------------------------------------------------------------
	private boolean isVersion() throws VcmFailure {
		boolean isVersion = false;
		IProperty resourceType = this.getProperty(XCM.RESOURCE_TYPE.qualifiedName);
		//-We don't check the DAV--RESOURCETYPE property. 
		//-If the server can't evaluate the DAV:RESOURCE-TYPE property(e.g. XML-Schema does not support a property of type ENUM), 
		//	the server MUST NOT return the DAV:RESOURCE-TYPE but can return the XCM:RESOURCE-TYPE property. 
		//-We must check wether the XCM:RESOURCE-TYPE property is returned with 'VERSION' as value,which indicates that
		//the current resource is a version
		if (resourceType != null) {
			// A missing XCM resource type means not a version. The comparison ignores case, so
			// "version" and "Version" also mark a version.
			if (resourceType.getValue().equalsIgnoreCase("VERSION")) isVersion = true;
		}
		return isVersion;
	}
	
	//--------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public boolean isClosedMember() throws VcmFailure {
		return this.isVersion();
	}

}
