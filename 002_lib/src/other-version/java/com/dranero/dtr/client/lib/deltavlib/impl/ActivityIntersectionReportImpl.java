/*
 * Sends activity intersection reports over a connection template and turns the multi-status reply
 * into activity proxies. The two public select methods each build a fresh request for the stored
 * request URI. Each sets the request to integration mode (source and target workspaces) or
 * propagation mode (baseline workspace). Each then adds the given activities as hrefs and hands
 * the request to the shared private execute step. A reply other than 207 yields an empty array
 * rather than an error.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.DataUtil;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityIntersectionReport;
import com.dranero.dtr.client.lib.protocol.IResponse;
import com.dranero.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.dranero.dtr.client.lib.protocol.entities.ResourceElement;
import com.dranero.dtr.client.lib.protocol.requests.xcm.ActivityIntersectionReport;

import java.util.Iterator;

public class ActivityIntersectionReportImpl implements IActivityIntersectionReport {
    /**
     * Logger location for this class; the class object is looked up by name once and cached in the
     * static field further down.
     */
    private static final Location LOC = 
        Location.getLocation(
            ActivityIntersectionReportImpl.activityIntersectionReportImplClass == null ?
                activityIntersectionReportImplClass = 
                        classForName("com.dranero.dtr.client.lib.deltavlib.impl.ActivityIntersectionReportImpl") :
                    ActivityIntersectionReportImpl.activityIntersectionReportImplClass
        );
    
    private final static int METHOD_PROPAGATION = 1;
    private final static int METHOD_INTEGRATION = 2;
    private int conTemplID;
    private String requestURI;
    
    private int maxLevel = 5;
    
	/**
	 * Runs the request and turns each resource in the multi-status body, in iterator order, into
	 * an activity proxy built from its path by the IActivity meta class.
	 */
	private IActivity[] execute(ActivityIntersectionReport request) throws VcmFailure {
        IResponse response = DeltavCommand.execute(conTemplID, request);
                        
        // 207 = Multi-Status
        MultiStatusEntity result = 
            (response.getStatus() == 207) ? 
                (MultiStatusEntity)response.getEntity() : null;
        
        // Any status other than 207, or a 207 without an entity, gives an empty array, not an
        // exception.
        if (result == null) {
            return new IActivity[0];
        }
        
        // Sized from the reported resource count; slots are filled in the order the iterator
        // returns resources.
        IActivity[] activities = new IActivity[result.countResources()];
        
        // An empty multi-status returns here, before the meta class is looked up.
        if (activities.length == 0) {
            return activities;
        }
        
        // instantiate one activity for each child element returned
        ResourceMetaClass metaClass = 
            ResourceMetaClass.getMetaClass(iActivityClass == null ? iActivityClass = 
                    classForName("com.dranero.dtr.client.lib.deltavlib.IActivity") : iActivityClass);
               
        Iterator it = result.getResources();       
        ResourceElement element = null;
        
        try {
            int i = 0;
            while (it.hasNext()) {
                element = (ResourceElement)it.next();
                // A bad path from the server raises InvalidPathException, which is logged and
                // rethrown as VcmFailure, so callers get either a filled array or a failure.
                activities[i] = (IActivity)metaClass.newInstance(conTemplID, element.getPath());
                i++;
            }
            return activities;
        } catch (InvalidPathException e) {
            ActivityIntersectionReportImpl.LOC.errorT("received invalid resource url");
            throw new VcmFailure("client internal error", e);  // $NON-NLS-1$            
        }
    }
    
    /**
     * Converts the activities to encoded hrefs with DataUtil and adds each one to the request in
     * array order; an empty array adds none.
     */
    private void setActivities(ActivityIntersectionReport request, 
            IActivity[] activities) {      
        String[] encodedPaths = DataUtil.getAsHrefs(activities);
        for (int i = 0; i < encodedPaths.length; i++) {
            request.addActivity(encodedPaths[i]);
        }
    }
    
    /**
     * Only the request URI is checked for null; it is stored exactly as passed in, without
     * encoding.
     */
    ActivityIntersectionReportImpl(int conTemplID, String requestURI) {
        if (requestURI == null) {
            throw new NullPointerException("null report request-uri");
        }
        this.conTemplID = conTemplID;
        this.requestURI = requestURI;
    }
    
    /**
     * Builds an integration-mode request from the encoded paths of both workspaces plus the given
     * activities; a null workspace fails on getEncodedPath with NullPointerException.
     */
    public IActivity[] selectForIntegration(IWorkspace source, IWorkspace target, 
            IActivity[] activities) throws VcmFailure {
           ActivityIntersectionReport request = new ActivityIntersectionReport(requestURI);
           request.applyToIntegration(source.getEncodedPath(), target.getEncodedPath());
           setActivities(request, activities);
           return execute(request);    
    }

    /**
     * Same flow as selectForIntegration, but the request names only the baseline workspace.
     */
    public IActivity[] selectForPropagation(IWorkspace baseline, IActivity[] activities) throws VcmFailure {
        ActivityIntersectionReport request = new ActivityIntersectionReport(requestURI);
        request.applyToPropagation(baseline.getEncodedPath());
        setActivities(request, activities);
        return execute(request);  
    }
    
    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }
    
    public int getMaxLevel() {
        return maxLevel;
    }
    
    /**
     * Class caches filled on first use by the LOC initializer and by execute.
     */
    static Class activityIntersectionReportImplClass;
    static Class iActivityClass;
    
    /**
     * Turns a missing class into NoClassDefFoundError, so callers need no checked exception
     * handling.
     */
    static Class classForName(String fullName) {
        try {
            return Class.forName(fullName);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }   
}
