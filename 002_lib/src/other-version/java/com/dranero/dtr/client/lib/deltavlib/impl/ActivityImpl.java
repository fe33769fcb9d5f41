/*
 * Client-side view of a versioning activity. It reads the version set, checkout set, subactivity
 * set, current workspace set and integration set from DAV and XCM properties, and sends checkin
 * and integrate requests for the activity. Path getters read the same href-set properties either
 * as decoded paths or as encoded hrefs, while object getters pass the property name to the
 * associated-resource proxy factory. New files and collections are created through
 * ActivityContent, and getContent builds an expand-property composite to list the activity's
 * members. Checkin and integrate return collisions parsed from a 207 multi-status reply, or null
 * when none are read.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.PathUtil;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.PropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IPropertyNameIterator;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegrateCollision;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.requests.dav.CheckinRequest;
import com.dranero.dtr.client.lib.protocol.requests.dav.ExpandPropertyReport;
import com.dranero.dtr.client.lib.protocol.requests.xcm.IntegrateRequest;

import java.io.InputStream;
import java.util.ArrayList;

// --------------------------------------------------------------------------------------


/**
 * Implementation of the IActivity interface.
 */
class ActivityImpl extends BaseResource 
  implements IActivity
{

  //--------------------------------------------------------------------------------------
  private static final Location LOC = Location.getLocation(ActivityImpl.activityImplClass == null ? (ActivityImpl.activityImplClass = loadClass("com.dranero.dtr.client.lib.deltavlib.impl.ActivityImpl")): ActivityImpl.activityImplClass);
/**
 * This field has no initializer, so the value assigned to it while LOC is built is not reset later
 * during static initialization.
 */
static Class activityImplClass;
//--------------------------------------------------------------------------------------
  
/* (non-Javadoc)
 * @see com.dranero.dtr.client.lib.deltavlib.impl.AbstractResource#getInitialPropertyNames()
 */
protected IPropertyNameIterator getInitialPropertyNames() {
	// Asks the shared property manager which properties are cached for IActivity. A null answer
	// becomes an empty iterator, so this method never returns null.
	IPropertyNameIterator propNameIt = PROPERTY_MANAGER.getResourceCachedProperties(iActivityClass == null ? (iActivityClass = loadClass("com.dranero.dtr.client.lib.deltavlib.IActivity")): iActivityClass);
	if (propNameIt == null) return PropertyNameIterator.EMPTY_ITERATOR;
	return propNameIt;
}
static Class iActivityClass;
static Class activityContentMemberClass;
//--------------------------------------------------------------------------------------

  public ActivityImpl(int conTemplID, String path)
    throws InvalidPathException
  {
    super(conTemplID, path);
  }

  
  //--------------------------------------------------------------------------------------
  // Public methods
  //--------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public IVersion[] getVersions()
    throws VcmFailure
  {
    // The factory builds version objects from the hrefs stored in the activity version-set
    // property.
    return assocFactory().createVersionsFromReference(this, DAV.ACTIVITY_VERSION_SET.qualifiedName);
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getVersionsPaths()
    throws VcmFailure
  {
    // Returns decoded paths; getVersionsDecodedPaths computes the same result. A missing property
    // gives null rather than an empty array.
    String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_VERSION_SET.qualifiedName);
    return (hrefs != null) ? PathUtil.decodePathSet(hrefs): null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getVersionsDecodedPaths()
    throws VcmFailure
  {
    String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_VERSION_SET.qualifiedName);
    return (hrefs != null) ? PathUtil.decodePathSet(hrefs): null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getVersionsEncodedPaths()
    throws VcmFailure
  {
    try
    {
      String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_VERSION_SET.qualifiedName);
      // Returns a clone of the href array, so changes to the returned array do not reach the array
      // that getPropertyHrefSetValue returned.
      return (hrefs != null) ? (String[]) hrefs.clone(): null;
    }
    catch(Throwable e)
    {
      // rethrow passes any throwable on unchanged, checked or not; the throw keyword here only
      // tells the compiler that the method ends.
      throw rethrow(e);
    }
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public ICheckedOutResource[] getCheckoutSet()
    throws VcmFailure
  {
    return assocFactory().createCoResourcesFromReference(this, DAV.ACTIVITY_CHECKOUT_SET.qualifiedName);
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getCheckoutSetPaths()
    throws VcmFailure
  {
    String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_CHECKOUT_SET.qualifiedName);
    // Decoded like the version paths; getCheckoutSetDecodedPaths gives the same result and null
    // for a missing property.
    return (hrefs != null) ? PathUtil.decodePathSet(hrefs): null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getCheckoutSetDecodedPaths()
    throws VcmFailure
  {
    String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_CHECKOUT_SET.qualifiedName);
    return (hrefs != null) ? PathUtil.decodePathSet(hrefs): null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getCheckoutSetEncodedPaths()
    throws VcmFailure
  {
    try
    {
      String[] hrefs = getPropertyHrefSetValue(DAV.ACTIVITY_CHECKOUT_SET.qualifiedName);
      return (hrefs != null) ? (String[]) hrefs.clone(): null;
    }
    catch(Throwable e)
    {
      throw rethrow(e);
    }
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public IActivity[] getSubactivitySet()
    throws VcmFailure
  {
    return assocFactory().createActivitiesFromReference(this, DAV.SUBACTIVITY_SET.qualifiedName);
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public void setSubactivitySet(IActivity[] subactivities)
    throws VcmFailure
  {
    setHrefProperty(DAV.SUBACTIVITY_SET.qualifiedName, subactivities);
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public IWorkspace[] getCurrentWorkspaceSet()
    throws VcmFailure
  {
    return assocFactory().createWorkspacesFromReference(this, DAV.CURRENT_WORKSPACE_SET.qualifiedName);
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getCurrentWorkspaceSetPaths()
    throws VcmFailure
  {
    String[] hrefs = getPropertyHrefSetValue(DAV.CURRENT_WORKSPACE_SET.qualifiedName);
    return (hrefs != null) ? PathUtil.decodePathSet(hrefs): null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getCurrentWorkspaceSetDecodedPaths()
    throws VcmFailure
  {
    String[] hrefs = getPropertyHrefSetValue(DAV.CURRENT_WORKSPACE_SET.qualifiedName);
    return (hrefs != null) ? PathUtil.decodePathSet(hrefs): null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public String[] getCurrentWorkspaceSetEncodedPaths()
    throws VcmFailure
  {
    // Unlike the other encoded getters, this one returns the href array as obtained, without a
    // clone.
    return getPropertyHrefSetValue(DAV.CURRENT_WORKSPACE_SET.qualifiedName);
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public ICheckinCollision[] checkin(int flags)
    throws VcmFailure
  {
    CheckinRequest ci = new CheckinRequest(getEncodedPath());
    // The value 2 in flags allows forks and the value 1 keeps the resources checked out. For
    // example, flags 3 sets both and flags 0 sets neither.
    ci.setAllowForks((flags & 2) != 0);
    ci.setKeepCheckedOut((flags & 1) != 0);
    IResponse resp = executeRequest(ci);

    if ( resp.getEntity() != null ) {
      // Collisions are only read from a 207 multi-status reply. A reply with a body and any other
      // status falls through to the success path below.
      MultiStatusEntity entity = 
        (resp.getStatus() == 207) ? (MultiStatusEntity) resp.getEntity() : null;
      
      if ( entity != null ) {
        ICheckinCollision[] collisions = 
          CollisionFactory.createCheckinCollisions(getConnectionTemplID() ,entity);

        // A null from the collision factory means the multi-status could not be turned into
        // collisions. This is reported as a failure, not as "no collisions".
        if ( collisions == null ) {
          throw new VcmFailure("Can't read collisions reported by server");
        }
        else {
        	return collisions;
        }
      } // if ( entity != null )
    } // if ( resp.getEntity() != null )

    // Reached when no multi-status entity was read. It sets the same version-set-state property
    // that isClosed compares with "closed".
    this.setPropertyStringValue(XCM.VERSION_SET_STATE.qualifiedName,
                                "closed");

    // Null, not an empty array, signals a checkin without collisions.
    return null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public IIntegrateCollision[] integrate(IWorkspace target, EIntegrateOption option)
    throws VcmFailure
  {
	// The target is checked first because its encoded path is needed to build the request.
	if (target == null) throw new NullPointerException("null workspace");
	  
    IntegrateRequest integrate = new IntegrateRequest(target.getEncodedPath(), getEncodedPath());
        
    // Only these two options change the request; any other option value, including null, sends it
    // with neither setting.
    if (option == EIntegrateOption.KEEP_WORKSPACE_VERSION)
      integrate.keepActiveVersions();
    else if (option == EIntegrateOption.FORCE_INTEGRATE_VERSION)
    	integrate.forceIntegratedVersions();

    IResponse resp = executeRequest(integrate);

    if ( resp.getStatus() != 207 ) {

      // A non-207 status in the 2xx range, such as 200 or 204, means integration without
      // collisions and returns null. Anything else, such as 409, becomes a VcmFailure carrying the
      // status code.
      if ( resp.getStatus() >= 200 && resp.getStatus() <= 299 )
        return null;
    
      throw new VcmFailure(resp.getStatusDescription(), resp.getStatus());
    }
    else {
      MultiStatusEntity entity = (MultiStatusEntity) resp.getEntity();
      
      // A 207 reply without an entity returns null, like a plain success.
      if ( entity != null ) {
        IIntegrateCollision[] collisions = 
          CollisionFactory.createIntegrateCollisions(getConnectionTemplID(), entity);

        if ( collisions == null ) {
          // The detail goes to the log, while the caller only sees a generic message.
          LOC.errorT("Can't read collisions reported by server");

          throw new VcmFailure("client internal error");
        }
        else
          return collisions;
      }
      else
        return null;
    }
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public IActivityComposite createComposite(ActivityCompositeDef compositeDef)
    throws VcmFailure
  {
	if (compositeDef == null) throw new NullPointerException("invalid composite definition");

    ExpandPropertyReport report = new ExpandPropertyReport(getEncodedPath());

    // The expand-property report targets this activity. The loader runs it and builds the
    // composite shaped by compositeDef.
    ActivityCompositeLoader.ActivityExpandLoader loader = new ActivityCompositeLoader.ActivityExpandLoader(getConnectionTemplID(), report);
    loader.setCompositeDefinition(compositeDef);
    return loader.execute();
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public IVersionControlledResource getAsVersionControlled()
  {
    // No version-controlled view exists for an activity, so callers get null.
    return null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public boolean isClosed()
    throws VcmFailure
  {
    String activityState = getPropertyStringValue(XCM.VERSION_SET_STATE.qualifiedName);
    return activityState.equals("closed");
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public ICreatedResource addNewFile(String filePath, InputStream content, String contentType, long contentLength)
    throws VcmFailure
  {
	if (filePath == null) throw new NullPointerException("null resource path");
	  
	// The new file gets only this activity's connection template, not the activity path, so it is
	// created in the session's working context.
	return ActivityContent.createNewFile(this.getConnectionTemplID(), filePath, content, contentType, contentLength);
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public ICreatedResource addNewCollection(String collectionPath)
    throws VcmFailure
  {
	if (collectionPath == null) throw new NullPointerException("null resource path");
	  
	return ActivityContent.createNewCollection(this.getConnectionTemplID(), collectionPath);
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public IActivityContent getContent()
    throws VcmFailure
  {
	ArrayList defaultProperties = new ArrayList();
	// Collects the property names the default manager caches for activity content members. Passing
	// them as the composite's activity content properties is how getContent chooses what is loaded
	// for each member.
	IPropertyNameIterator propIt = DefaultCachedPropertyManager.getInstance().getResourceCachedProperties(activityContentMemberClass == null ? (activityContentMemberClass = loadClass("com.dranero.dtr.client.lib.deltavlib.impl.IActivityContentMember")): activityContentMemberClass); 
	while (propIt.hasNext()) defaultProperties.add(propIt.next()); 
	  
	ActivityCompositeDef compositeDef = new ActivityCompositeDef();
    compositeDef.activityContentProperties = (String[])defaultProperties.toArray(new String[defaultProperties.size()]);
    // createComposite runs the expand report; only its activity-content component is returned.
    IActivityComposite composite = createComposite(compositeDef); 
    
    return composite.getActivityContentComponent();
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public boolean isCollection()
  {
    // An activity is neither a file nor a collection, so both type tests return false and both
    // view getters return null.
    return false;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public boolean isFile()
  {
    return false;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public ICollection getAsCollection()
  {
    return null;
  }


  //--------------------------------------------------------------------------------------
  /**
   * {@inheritDoc}
   */
  public IFile getAsFile()
  {
    return null;
  }


  //--------------------------------------------------------------------------------------
/* (non-Javadoc)
 * @see com.dranero.dtr.client.lib.deltavlib.IActivity#getIntegrationSet()
 */
public IIntegration[] getIntegrationSet() throws VcmFailure {
	// The integration-set property is expanded with IntegrationImpl.METACLASS, and the loaded
	// resources are cast to IIntegration[].
	PropertyExpander expander = new PropertyExpander(this.getEncodedPath(), XCM.INTEGRATION_SET.qualifiedName, IntegrationImpl.METACLASS);
	return (IIntegration[])expander.loadResources(this.getConnectionTemplID());
}

//--------------------------------------------------------------------------------------
  // Private methods
  //--------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------
  private IAssociatedResourceFactory assocFactory()
  {
    // Each association getter goes through the proxy factory of the resource factory manager.
    return getResourceFactoryManager().getAssocProxyFactory();
  }


//--------------------------------------------------------------------------------------
static Class loadClass(String className) {
 try {
	// A missing class is turned into NoClassDefFoundError, an Error. This lets the lazy Class
	// lookups in static initializers and getters avoid checked exception handling.
	return Class.forName(className);
 } catch (ClassNotFoundException cnfx) {
	 throw new NoClassDefFoundError(cnfx.getMessage());
 }
}

@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	// The cast to T is unchecked and erased, so the original throwable leaves unchanged even when
	// it is a checked exception. The RuntimeException return type lets callers write "throw
	// rethrow(e)".
	throw (T)thrown;
}


}
