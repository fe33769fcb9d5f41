/*
 * Resolves a reference property of a resource into typed resource objects. Each typed create
 * method passes an interface class to expandProperty, and that class picks both the cached
 * properties to request and the ResourceMetaClass used to build the results. expandProperty runs
 * an expand-property report against the resource and then reads the expanded values back from that
 * same resource, which must be an AbstractResource. createResourcePathsFromReference skips the
 * report and uses PropFindLoader to fetch only the href paths.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IAssociatedResourceFactory;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.PropertyNameDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IExpandPropertyReport;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCMFactoryManager;

//Implementation of the IAssociatedResourceFactory interface.
public class AssociatedResourceFactoryImpl implements IAssociatedResourceFactory 
{
    private static final Location LOC = Location.getLocation(AssociatedResourceFactoryImpl.class);
	
    /**
     * Maps an interface to its meta class; an unmapped interface is logged and reported as a
     * generic VcmFailure.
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
    
	    // The null checks run before a report is created, so bad arguments never reach the server.
	    if(resource == null)
	        throw new NullPointerException("null resource for expanding property ");
	    if(expandedPropertyName == null)
	        throw new NullPointerException("null expanded property name");
        
        // A new report is created on every call; none is reused between expansions.
        IExpandPropertyReport expandPropertyReport = XCMFactoryManager.getXCMInstance()
              .getReportFactory().createExpandPropertyReport();
        
        //TBD: the expanded properties could be specified by the user....
        //TBD: clarify that expandedPropertyName could be an online collection for activity..
        expandPropertyReport.expand(expandedPropertyName,
            DefaultCachedPropertyManager.getInstance()
                 .getResourceCachedProperties_(resourceType));
        
        expandPropertyReport.execute(resource);
        
        // The cast requires an AbstractResource. The meta class is looked up only after execute,
        // so an unmapped type fails after the report has already run.
        return ((AbstractResource)resource).getResources(new PropertyNameDef(
                  expandedPropertyName), getResourceMetaClass(resourceType));
	}
	
    public ICheckedOutResource[] createCoResourcesFromReference(
    	IResource resource, String referensePropertyName) throws VcmFailure 
    {
        // The expansion and meta class use IWorkingResource, and the result is cast to
        // ICheckedOutResource[].
        return (ICheckedOutResource[])expandProperty(resource, referensePropertyName,
            IWorkingResource.class);
    }

    public IWorkspace[] createWorkspacesFromReference(
        IResource resource, String referensePropertyName) throws VcmFailure
    {
        return (IWorkspace[])expandProperty(resource, referensePropertyName,
            IWorkspace.class);
    }    
    
    public ICollection[] createCollectionsFromReference(
        IResource resource, String refPropertyName) throws VcmFailure
    {
        return (ICollection[])expandProperty(resource, refPropertyName,
            ICollection.class);
    }
    
    public IVersion[] createVersionsFromReference(IResource resource, String refPropertyName)
    	throws VcmFailure
    {
        return (IVersion[])expandProperty(resource, refPropertyName,
        	IVersion.class);
    }
    
    public IActivity[] createActivitiesFromReference(IResource resource, String refPropertyName)
    	throws VcmFailure
    {
        return (IActivity[])expandProperty(resource, refPropertyName,
            IActivity.class);
    }
    
	public IVersionControlledResource[] createVcrResourcesFromReference(
		IResource resource, String referensePropertyName) throws VcmFailure
    {
        return (IVersionControlledResource[])expandProperty(resource,
            referensePropertyName, IVersionControlledResource.class);
    }
    
    public String[] createResourcePathsFromReference(IResource resource, String referencePropertyName)
    	throws VcmFailure
    {
    	// Works from the resource's encoded path and returns the referenced paths as strings
    	// without building resource objects.
    	return PropFindLoader.findHrefProperty(resource.getConnectionIdentifier(), resource.getEncodedPath(), referencePropertyName);
    }
}
