package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;

import java.util.HashMap;

/**
 * Fields are public so the loader's state handlers can assign components directly; a component not
 * requested stays null.
 */
class ActivityComposite implements IActivityComposite {

    /**
     * Holds the workspaces which are assigned as the children of the current activity.
     */
    public IWorkspace[] workspaceSet;

    /**
     * Holds the versions which are contained in the current activity.
     */
    public IVersion[] versionSet;

    /**
     * Holds the checked out resources which are associated with the current activity.
     */
    public ICheckedOutResource[] checkoutSet;

    /**
     * Holds the activities which are referenced as subactivities of the current activity.
     */
    public IActivity[] subactivitySet;

    /**
     * Holds the content of the current activity, built from the members of the
     * 'activity-content-set' property.
     * 
     * @see IActivityContentMember
     */
    public IActivityContent activityContent;

    /**
     * The activity itself.
     */
    public IActivity activity;

    /**
     * Private map which associates a version controlled resource to the path on the server.
     */
    private HashMap vcrSet = null;

    /**
     * @see IActivityComposite#getActivity
     */
    public IActivity getActivity() {
        return activity;
    }

    /**
     * @see IActivityComposite#getActivityContentComponent
     */
    public IActivityContent getActivityContentComponent() {
        return activityContent;
    }

    /**
     * @see IActivityComposite#getCheckedOutSetComponent
     */
    public ICheckedOutResource[] getCheckedOutSetComponent() {
        return checkoutSet;
    }

    /**
     * @see IActivityComposite#getCurrentWorkspaceSetComponent
     */
    public IWorkspace[] getCurrentWorkspaceSetComponent() {
        return workspaceSet;
    }

    /**
     * @see IActivityComposite#getVersionSetComponent
     */
    public IVersion[] getVersionSetComponent() {
        return versionSet;
    }

    public IActivity[] subActivitySetComponent() {
        return subactivitySet;
    }

    /**
     * Arrays and the vcrSet map are shared, not copied; once vcrSet is non-null, adding to a copy
     * also changes the original.
     */
    protected ActivityComposite createShallowCopy() {
        ActivityComposite clone = new ActivityComposite();
        clone.activity = activity;
        clone.subactivitySet = subactivitySet;
        clone.workspaceSet = workspaceSet;
        clone.versionSet = versionSet;
        clone.checkoutSet = checkoutSet;
        clone.activityContent = activityContent;
        clone.vcrSet = vcrSet;
        return clone;
    }

    /**
     * The map is created on first use and keyed by path, so a second resource with the same path
     * replaces the first.
     */
    void addToVcrSet(IVersionControlledResource nextResource) {
        if (vcrSet == null) {
            vcrSet = new HashMap();
        }
        vcrSet.put(nextResource.getPath(), nextResource);
    }

    public HashMap getVcrSet() {
        return vcrSet;
    }

}
