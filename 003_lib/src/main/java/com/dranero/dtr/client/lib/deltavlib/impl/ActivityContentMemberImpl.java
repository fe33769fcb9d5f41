/*
 * Classifies a member of an activity's content as created, checked out or closed, and wraps it in
 * the matching view object. isWorkingResource answers from the cached resource-type flag, then
 * from the mere presence of the auto-update property, and only as a last resort registers the
 * resource type for caching and refreshes from the server. isVersion compares the resource-type
 * property to "VERSION", ignoring case. A member counts as created when it is neither a version
 * nor a working resource.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyCacheControl;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

public class ActivityContentMemberImpl extends FileImpl
    implements IActivityContentMember {

    ActivityContentMemberImpl(IConnectionIdentifier connectionID,
        String encodedPath)
            throws InvalidPathException {
        super(connectionID, encodedPath);
    }

    ActivityContentMemberImpl(FileImpl resource) {
        super(resource);
    }

    public boolean isCreatedMember()
            throws VcmFailure {
        // isVersion runs first, so for a closed member the short-circuit skips isWorkingResource
        // and its possible server refresh.
        return !isVersion() && !isWorkingResource();
    }

    public boolean isCheckedOutMember()
            throws VcmFailure {
        return isWorkingResource();
    }

    public ICheckedOutResource getMemberAsCheckedOut()
            throws VcmFailure {
        // No state check is made here: this member is wrapped as a working resource whatever its
        // actual kind.
        return new WorkingResourceImpl(this);
    }

    public ICreatedResource getMemberAsCreated()
            throws VcmFailure {
        return new WorkingResourceImpl(this);
    }

    public IClosedResource getMemberAsClosed()
            throws VcmFailure {
        // Wraps this member as a version regardless of state; isClosedMember is the test that
        // matches this view.
        return new VersionImpl(this);
    }

    protected boolean isWorkingResource()
            throws VcmFailure {
      boolean isWorkingResource=false;
      IPropertyCacheControl cacheControl = getPropertyCacheControl();
      // When the resource type is already loaded, the answer comes from the cached flag bit with
      // no server call.
      if(isPropertyInitialized(DAV.RESOURCETYPE))
      {
        isWorkingResource = this.testFLAG(64);
      }
      //let us check if this resource has DAV.AUTO_UPDATE property set
      else if(isPropertyInitialized(DAV.AUTO_UPDATE)){
        isWorkingResource = true; //only Working Resources have this property
      }
      //we try to make one call to the server
      /// to get this information
      else
      {
        // The resource type is registered for caching before the refresh so that the refresh loads
        // it and testFLAG has data to read afterwards.
        cacheControl.addPropertyToCache(DAV.RESOURCETYPE);
        refresh( true );
        //by now, let us try isWorkingResource again
        isWorkingResource = this.testFLAG(64);
      }
      return isWorkingResource;
    }

  private boolean isVersion()
      throws VcmFailure {
    IProperty resourceType = getProperty(XCM.RESOURCE_TYPE.
                                         qualifiedName);
    // A missing property means "not a version", so the method returns false instead of failing.
    if (resourceType != null &&
        resourceType.getValue().equalsIgnoreCase(
        "VERSION")) {
      return true;
    }
    else {
      return false;
    }
  }

    public boolean isClosedMember()
            throws VcmFailure {
        return isVersion();
    }

}
