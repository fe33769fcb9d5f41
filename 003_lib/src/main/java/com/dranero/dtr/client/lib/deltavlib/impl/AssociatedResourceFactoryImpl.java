package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

//Implementation of the IAssociatedResourceFactory interface.
public class AssociatedResourceFactoryImpl implements IAssociatedResourceFactory 
{
    /**
     * Class objects are looked up by name on first use and cached in static fields. Concurrent
     * first calls may each look the class up, and both assign the same Class.
     */
    private static final Location LOC = Location.getLocation(AssociatedResourceFactoryImpl.associatedResourceFactoryImplClass == null
          ? AssociatedResourceFactoryImpl.associatedResourceFactoryImplClass = classForName("com.dranero.dtr.client.lib.deltavlib.impl.AssociatedResourceFactoryImpl")
                                                                    			 : AssociatedResourceFactoryImpl.associatedResourceFactoryImplClass);
    static Class associatedResourceFactoryImplClass, workingResourceClass,
         workspaceClass, collectionClass, versionClass,
         activityClass, versionControlledResourceClass;
	
    /**
     * An interface with no meta class is logged and reported as a generic VcmFailure.
     */
    private static ResourceMetaClass getResourceMetaClass(Class resourceInterface) throws VcmFailure {
	    ResourceMetaClass metaClass = ResourceMetaClass.getMetaClass(resourceInterface);
	
	    if(metaClass != null)
	     return metaClass;
	
	  LOC.errorT("Unknown resource type");
	
	  throw new VcmFailure("client internal error"); 
	}
	
    //Expands a reference dav collection.
	//Note that the returnType cannot return mixed types of DAV collections.
	private static IResource[] expandProperty(IResource resource,
        String expandedPropertyName, Class resourceType) throws VcmFailure	{
    
	    // Both arguments are checked before any report is created.
	    if(resource == null)
	        throw new NullPointerException("null resource for expanding property ");
	    if(expandedPropertyName == null)
	        throw new NullPointerException("null expanded property name");
        
        // A new report is built for every call. The properties fetched are the cached-property set
        // for resourceType.
        IExpandPropertyReport expandPropertyReport = XCMFactoryManager.getXCMInstance()
              .getReportFactory().createExpandPropertyReport();
        
        //TBD: the expanded properties could be specified by the user....
        //TBD: clarify that expandedPropertyName could be an online collection for activity..
        expandPropertyReport.expand(expandedPropertyName,
            DefaultCachedPropertyManager.getInstance()
                 .getResourceCachedProperties_(resourceType));
        
        // Running the report fills the expanded property on resource. The read below depends on
        // that, and it requires resource to be an AbstractResource.
        expandPropertyReport.execute(resource);
        
        return ((AbstractResource)resource).getResources(new PropertyNameDef(
                  expandedPropertyName), getResourceMetaClass(resourceType));
	}
	
    public ICheckedOutResource[] createCoResourcesFromReference(
    	IResource resource, String referensePropertyName) throws VcmFailure 
    {
        // The meta class comes from IWorkingResource, while the result is cast to
        // ICheckedOutResource[]. The array returned for that type must allow this cast.
        return (ICheckedOutResource[])expandProperty(resource, referensePropertyName,
            workingResourceClass == null ?
            workingResourceClass =
                classForName("com.dranero.dtr.client.lib.deltavlib.IWorkingResource") :
            workingResourceClass);
    }

    public IWorkspace[] createWorkspacesFromReference(
        IResource resource, String referensePropertyName) throws VcmFailure
    {
        return (IWorkspace[])expandProperty(resource, referensePropertyName,
            workspaceClass == null ?
            workspaceClass =
                classForName("com.dranero.dtr.client.lib.deltavlib.IWorkspace") :
            workspaceClass);
    }    
    
    public ICollection[] createCollectionsFromReference(
        IResource resource, String refPropertyName) throws VcmFailure
    {
        return (ICollection[])expandProperty(resource, refPropertyName,
            collectionClass == null ?
            collectionClass =
                classForName("com.dranero.dtr.client.lib.deltavlib.ICollection") :
            collectionClass);
    }
    
    public IVersion[] createVersionsFromReference(IResource resource, String refPropertyName)
    	throws VcmFailure
    {
        return (IVersion[])expandProperty(resource, refPropertyName,
        	versionClass == null ?
        	versionClass =
                classForName("com.dranero.dtr.client.lib.deltavlib.IVersion") :
            versionClass);
    }
    
    public IActivity[] createActivitiesFromReference(IResource resource, String refPropertyName)
    	throws VcmFailure
    {
        return (IActivity[])expandProperty(resource, refPropertyName,
            activityClass == null ?
            activityClass =
                classForName("com.dranero.dtr.client.lib.deltavlib.IActivity") :
            activityClass);
    }
    
	public IVersionControlledResource[] createVcrResourcesFromReference(
		IResource resource, String referensePropertyName) throws VcmFailure
    {
        return (IVersionControlledResource[])expandProperty(resource,
            referensePropertyName, versionControlledResourceClass == null ?
            versionControlledResourceClass =
                classForName("com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource"):
            versionControlledResourceClass);
    }
    
    public String[] createResourcePathsFromReference(IResource resource, String referencePropertyName)
    	throws VcmFailure
    {
    	// Only the href values are fetched, with no expand report and no resource objects.
    	return PropFindLoader.findHrefProperty(resource.getConnectionIdentifier(), resource.getEncodedPath(), referencePropertyName);
    }

	static Class classForName(String s)
	{
		try {
		    // Initialization failures in the named class propagate unchanged. Only a missing class
		    // is converted.
		    return Class.forName(s);
		} catch(ClassNotFoundException e) {
		    // A missing class surfaces as an Error, not a checked exception. Only the message is
		    // kept.
		    throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
