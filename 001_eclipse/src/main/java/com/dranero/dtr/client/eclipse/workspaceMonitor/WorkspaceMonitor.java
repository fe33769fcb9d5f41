package com.dranero.dtr.client.eclipse.workspaceMonitor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.preference.DtrPreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * Monitor core class
 */
public class WorkspaceMonitor {

    private static final Location LOCATION = Location.getLocation(WorkspaceMonitor.class);
    private static WorkspaceMonitor fMonitor = null;
    /**
     * A depth of -1 covers the whole subtree. Any other depth counts levels below the resource: 0
     * covers only the resource, and 1 covers it and its direct members. IResource.DEPTH_INFINITE
     * is 2 and would mean two levels here.
     */
    public static final int DEPTH_INFINITE = -1;

    private DtrPreferenceManager fPreferenceManger;
    private WorkspaceUpdater fWorkspaceUpdater;
    private ResourceChangeListener fResourceChangeListener;

    public static final int DIFFERENT_WORKSPACES = 1;
    public static final int EXCLUDED_FROM_MONITOR = 2;
    public static final int NOT_LOGGED_IN = 3;
    public static final int CANT_CONVERT_TO_VFS_OBJECTS = 4;
    public static final int SOME_FILES_ARENT_CHECKOUT_FOR_EDIT = 5;
    public static final int ALL_FILES_ARENT_CHECKOUT_FOR_EDIT = 6;

    /**
     * get WorkspaceMonitor instance
     */
    public static synchronized WorkspaceMonitor getInstance () {
        if (fMonitor == null) {
            fMonitor = new WorkspaceMonitor ();
        }
        return fMonitor;
    }

    private WorkspaceMonitor () {
        fWorkspaceUpdater = new WorkspaceUpdater ();
    }

    WorkspaceUpdater getWorkspaceUpdater () {
        return fWorkspaceUpdater;
    }

    /**
     * sets a workspace monitor property for a given resource and all monitor types
     *
     * @param resource the resource for which the property is set
     * @param monitor true or false
     * @param depth the depth of the property, DEPTH_INFINITE for the whole subtree
     */

    public boolean setMonitorResource (IResource resource, boolean monitor, int depth) {

        boolean out = true; // all types so everything is ok so far 

        MonitorType[] allTypes = MonitorType.getAllTypes ();
        for (int i = 0; i < allTypes.length; i++) { // all MonitorTypes
            // All types are attempted even after one fails; the result is false if any failed.
            if (!setMonitorResource (resource, monitor, allTypes[i], depth)) { // try to set property for one type          	
                out = false; // reset out
            }
        }
        return out; // all monitorTypes successful?      
    }

    /**
     * sets a workspace monitor property for a given resource and monitorType
     *
     * @param resource the resource for which the property is set
     * @param monitor true or false
     * @param type the monitor type
     * @param depth the depth of the property, DEPTH_INFINITE for the whole subtree
     */

    public boolean setMonitorResource (IResource resource, boolean monitor, MonitorType type, int depth) {

        if (type == null) {
            return false;
        }
        try {
            // The flag is written before the depth. If only the depth write fails, this returns
            // false but the flag stays set.
            resource.setPersistentProperty (type.getTypeQualifiedName (), (new Boolean (monitor)).toString ());
            resource.setPersistentProperty (type.getDepthQualifiedName (), String.valueOf (depth));
            return true;
        } catch (CoreException e) {
            LogUtil.logException (LOCATION, e);
            return false;
        }

    }

    /**
     * get all actually monitored resources
     *
     * @param project the project in which all monitored resources should be collected
     * @return the monitored resources
     */

    public IResource[] getMonitoredResources (IProject project, MonitorType type) {
        List monitoredResources = new ArrayList (10);
        try {
            // After a CoreException, whatever was collected so far is still returned.
            getResourcesWithMonitoredProperty (project, monitoredResources, type, true);
        } catch (CoreException e) // this exception is actually not relevant for the operation 
        {
            LogUtil.logException (LOCATION, e);
        }
        if (monitoredResources.size () == 0) {
            return new IResource[0];
        }
        return (IResource[]) monitoredResources.toArray (new IResource[monitoredResources.size ()]);
    }

    /**
     * get all resources which are excluded from monitor
     *
     * @param project the project in which all excluded resources should be collected
     * @return the excluded resources
     */

    public IResource[] getExcludedResources (IProject project, MonitorType type) {
        List excludedResources = new ArrayList ();
        try {
            getResourcesWithMonitoredProperty (project, excludedResources, type, false);
        } catch (CoreException e) {
            LogUtil.logException (LOCATION, e);
        }
        if (excludedResources.size () == 0) {
            return new IResource[0];
        }
        return (IResource[]) excludedResources.toArray (new IResource[excludedResources.size ()]);
    }

    /**
     * Collects all resources whose monitor property equals the given value.
     *
     * @param resource
     *            A IResource from which on all resources which structurally
     *            are below resource will also be checked for the property.
     *
     * @param list
     *            A list for collect all resources with the property value.
     *
     * @param type the current monitor type
     * @param value true or false for monitor or not
     *
     * @throws CoreException
     */

    private void getResourcesWithMonitoredProperty (IResource resource, List list, MonitorType type, boolean value) throws CoreException {
        // Inaccessible resources, such as closed projects, are skipped together with their
        // subtree.
        if (!resource.isAccessible()) {
            return;
        }
        // is the property set for the resource
        String propertyValue = resource.getPersistentProperty (type.getTypeQualifiedName());
        if (propertyValue != null) { // if property != null
            // The string parses as true only for "true", ignoring case; any other value is false.
            Boolean propValue = new Boolean (propertyValue);
            if (propValue.booleanValue () == value) // is the semantic the same as value
            {
                list.add (resource); // then ad resource to the list
            }
            Integer depth = new Integer (resource.getPersistentProperty (type.getDepthQualifiedName()));
            // Below a resource with depth -1 nothing is collected, not even members with the
            // opposite setting.
            if (depth.intValue () == DEPTH_INFINITE)
                return;

        }
        if (resource instanceof IContainer) {

            IResource[] members = ((IContainer) resource).members ();
            for (int i = 0; i < members.length; i++) {
                // process all members
                getResourcesWithMonitoredProperty (members[i], list, type, value);
            }
        }

    }

    /**
     * test if the workspace monitor property is set for resource for any monitor type
     *
     * @param resource the resource to be tested
     * @return true or false
     */

    public boolean hasWorkspaceMonitorProperty (IResource resource) {

        try {
            MonitorType[] types = MonitorType.getAllTypes ();
            for (int i = 0; i < types.length; i++) {
                // Only the flag is checked, on this resource alone; depth and ancestors are
                // ignored.
                if (resource.getPersistentProperty (types[i].getTypeQualifiedName ()) != null) { // for any type        
                    return true;
                }
            }
            return false;
        } catch (CoreException e) {
            LogUtil.logCaughtException (LOCATION, e);
        }
        return false;
    }

    /**
     * test if the workspace monitor property is set for resource
     *
     * @param resource the resource to be tested
     * @param type the monitor type
     * @return true or false
     */

    public boolean hasWorkspaceMonitorProperty (IResource resource, MonitorType type) {

        try {
            if (resource.getPersistentProperty (type.getTypeQualifiedName ()) != null) { // only for a given type
                return true;
            }
        } catch (CoreException e) {
            LogUtil.logCaughtException (LOCATION, e);
        }
        return false;
    }

    /**
     * determines if a resource is monitored looking at all properties or uppper levels and default
     *
     * @param resource the resource to be tested
     * @param type the monitor type
     * @return true or false
     */

    public boolean isMonitored (IResource resource, MonitorType type) {

        Boolean monitorProperty = affectedByProperty (resource, type);
        // tests if the resource is somehow affected by a resource monitor property 
        // if no or it's true then reference to default settings
        if (monitorProperty == null || monitorProperty.booleanValue ()) {  //  workspace monitor is not set or is true

            return getDefault (type);
        }
        return false; // workspace monitor property is false   

    }

    private boolean getDefault (MonitorType type) {

        // General Settings vs. Indiviudal Setttings

        if (fPreferenceManger == null) {
            // The preference manager is fetched on first use.
            fPreferenceManger = BluebirdPlugin.getDefault ().getPreferenceManager ();
        }

        if (fPreferenceManger.isWorkspaceMonitorGeneral ()) { // General Settings

            if (type.equals (MonitorType.ADD)) {
                return fPreferenceManger.isWorkspaceMonitorAdd ();
            } else {
                if (type.equals (MonitorType.DELETE)) {
                    return fPreferenceManger.isWorkspaceMonitorDelete ();
                } else {
                    if (type.equals (MonitorType.EDIT)) {
                        return fPreferenceManger.isWorkspaceMonitorEdit ();
                    } else {
                        if (type.equals (MonitorType.MOVE)) {
                            return fPreferenceManger.isWorkspaceMonitorMove ();
                        }
                    }
                }
            }

        }
        // Without general settings, and for any other type, nothing is monitored.
        return false;
    }

    /**
     * tests if the parent of a resource has the monitor property set
     *
     * @param resource Current resource
     * @param type the monitor type
     * @param value has the parent property the value?
     *
     * @return true if parent has the property set with value
     */
    public boolean isInParentScope (IResource resource, MonitorType type, boolean value) {

        IResource parent = resource.getParent ();
        // The depth is measured from the parent itself, so a depth-0 property on the parent counts
        // as in scope.
        Boolean affected = affectedByProperty (parent, type);
        if (affected == null) {
            return false;
        } else {
            if (affected.booleanValue () == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * tests if the resource is affected by monitored property
     *
     * @param resource Current resource
     * @param type the monitor type
     * @return true if affected by "monitored", false if affected by "not monitored"
     *         and null if property does not affect resource.
     */
    private Boolean affectedByProperty (IResource resource, MonitorType type) {

        try { // check if resource is somehow affected by the property up the hierarchy
            return checkForPropertyScope (resource, resource, type);
        } catch (CoreException e) {
            LogUtil.logException (LOCATION, e);
            // A failed lookup yields null, which isMonitored treats as unset.
            return null;
        }
    }

    /**
     * tests if a resource is affected by the property based on the hierachy
     *
     * @param checkedResource Current resource that is checked for monitored property
     * @param originalResource Original resource
     * @param type the monitor type
     * @return true if affected by "monitored", false if affected by "not monitored"
     *         and null if property does not affect resource.
     */
    private Boolean checkForPropertyScope (IResource checkedResource, IResource originalResource, MonitorType type) throws CoreException {

        // Searches upward from the resource to its project, never to the workspace root. The
        // nearest resource with the flag decides.
        if (!checkedResource.isAccessible ()) {
            return null;
        }

        String prop = checkedResource.getPersistentProperty (type.getTypeQualifiedName ()); // property at hand
        if (prop != null) { // property is set
            int depth = Integer.valueOf (checkedResource.getPersistentProperty (type.getDepthQualifiedName ())).intValue ();
            if (depth == DEPTH_INFINITE)
                return Boolean.valueOf (prop);
            IResource res = originalResource;
            // Terminates because checkedResource is always the original resource or one of its
            // ancestors.
            while (true) { // count the number of jumps to original resource
                if (checkedResource.equals (res)) {
                    break;
                }
                res = res.getParent ();
                depth--;
            }
            if (depth >= 0) // is resources up the hierachy in depth*
                return Boolean.valueOf (prop);
            else // monitor property is set but does not reach the resource
                return null;
        } else // property is not set  
        {
            if (originalResource.getProject () != null && !originalResource.getProject ().equals (checkedResource)) // if there is more up the hierarchy 
                return checkForPropertyScope (checkedResource.getParent (), originalResource, type); // check the next
            else // no property is set   
                return null;
        }
    }

    public void startupMonitor () {
        // add resource change listener to workspace
        fResourceChangeListener = new ResourceChangeListener ();
        // Registers for POST_CHANGE only, which matches the check in resourceChanged.
        ResourcesPlugin.getWorkspace ().addResourceChangeListener (fResourceChangeListener, IResourceChangeEvent.POST_CHANGE);

        fWorkspaceUpdater.startupUpdater ();
    }

    public void shutdownMonitor () {
        // Shutdown runs in the reverse order of startup.
        fWorkspaceUpdater.shutdownUpdater ();
        ResourcesPlugin.getWorkspace ().removeResourceChangeListener (fResourceChangeListener);
    }
}
