/*
 * Represents an integration resource on the repository through the BaseResource machinery.
 * METACLASS lets the generic resource code create instances for a path, and
 * getInitialPropertyNames asks for the properties registered for IIntegration. An integration
 * links to its source activity, its integration sequence number and the versions it moved out. It
 * is none of the structural resource kinds, so every getAs method returns null and every is method
 * returns false. Integration runs either through the source activity or through an integrate
 * command that adds a version set group filter.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCommand;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroup;
import com.dranero.dtr.client.lib.deltavlib.xcm.IVersionSetGroupElement;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupState;
import com.dranero.dtr.client.lib.deltavlib.xcm.VersionSetGroupType;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

class IntegrationImpl
        extends BaseResource
        implements IIntegration
{
  private static final Location LOC = Location.getLocation(IntegrationImpl.class);

  /*
   This object contains metadata describing this type of resource.
  */
  protected static final ResourceMetaClass METACLASS = new ResourceMetaClass(IIntegration.class)
  {
    // Factory hook that returns a new IntegrationImpl on the given connection and path.
    public BaseResource newInstance( IConnectionIdentifier connectionID,
                                     String path) throws InvalidPathException
    {
      return new IntegrationImpl( connectionID, path);
    }

  };


  protected IPropertyNameIterator getInitialPropertyNames()
  {
    return getInitialPropertyNames(IIntegration.class);
  }


  /*
   For internal use only.
  */
  IntegrationImpl( IConnectionIdentifier connectionID, String path)
          throws InvalidPathException
  {
    super( connectionID, path);
  }


  public IActivity getActivity() throws VcmFailure
  {
    // Returns the resource named by the source version set property, built with the activity
    // metaclass; the cast relies on that property pointing at an activity.
    return (IActivity)getResource(XCM.SOURCE_VSET, ResourceMetaClass.MC_ACTIVITY);
  }

  public int getIsn() throws VcmFailure
  {
    // The sequence number arrives as a string property. A missing property gives -1, and "42"
    // gives 42. A non-numeric value is logged and raised as a VcmFailure instead of returning a
    // number.
    String isnStrVal = getPropertyStringValue(XCM.ISN);
    if(isnStrVal != null){
      try{
        return Integer.parseInt(isnStrVal);
      }catch(NumberFormatException e){
        LOC.errorT("Can't convert 'isn' string value", e.toString());
        throw new VcmFailure("internal client error", e);
      }
    }
    return -1;
  }

  public IVersion[] getMovedOutVersions() throws VcmFailure
  {
    // Returns the resources listed in the moved-out-versions property, created as versions.
    return (IVersion[])getResources(XCM.MOVED_OUT_VERSIONS, ResourceMetaClass.MC_VERSION );
  }

  public ICollection getAsCollection() throws VcmFailure
  {
    return null;
  }

  public IFusion getAsFusion() throws VcmFailure
  {
    return null;
  }

  public IFusionMember getAsFusionMember() throws VcmFailure
  {
    return null;
  }

  public IFile getAsFile() throws VcmFailure
  {
    return null;
  }

  public IVersionControlledResource getAsVersionControlled() throws VcmFailure
  {
    return null;
  }

  public boolean isCollection() throws VcmFailure
  {
    return false;
  }

  public boolean isFusion() throws VcmFailure
  {
    return false;
  }

  public boolean isFusionMember() throws VcmFailure
  {
    return false;
  }

  public boolean isFile() throws VcmFailure
  {
    return false;
  }

  public boolean isVersioned() throws VcmFailure {
    return false;
  }

  public IIntegrateCollision[] integrate(IWorkspace target, EIntegrateOption option) throws VcmFailure {
    // Integrates the whole source activity into the target, not only this integration; the
    // collisions come from the activity's own integrate.
    IActivity act = getActivity();
    return act.integrate(target, option);
  }


    public IIntegrateCollision[] integrate(IWorkspace _integrationTarget, EIntegrateOption _option, VersionSetGroupType _memberGroupType, VersionSetGroupState _memberGroupState, Integer _memberGroupExternalStateID) throws VcmFailure {
      // The source path is this integration's own decoded path; the path-based command encodes
      // both paths itself.
      IIntegrateCommand integrateCommand = CommandFactory.createIntegrateCommand(_integrationTarget.getDecodedPath(), getDecodedPath(), _option);
      // Must come before execute, since it edits the request the command will send.
      integrateCommand.addVersionSetGroupSpec(_memberGroupType, _memberGroupState, _memberGroupExternalStateID);
      IIntegrateResponse integrateResponse = (IIntegrateResponse)integrateCommand.execute(this.getConnectionIdentifier());
      // Returns null when the reply was not a 207 multi-status or was unsuccessful; otherwise
      // returns the collisions parsed from the reply.
      return integrateResponse.getCollisions();
    }
  
    public IVersionSetGroup getAsVersionSetGroup() throws VcmFailure
  {
    return null;
  }

  public boolean isVersionSetGroup() throws VcmFailure
  {
    return false;
  }

  public IVersionSetGroupElement getAsVersionSetGroupElement() throws VcmFailure
  {
    return null;
  }

  public boolean isVersionSetGroupElement() throws VcmFailure
  {
    return false;
  }
}
