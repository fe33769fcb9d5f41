/*
 * Carries a workspace and an optional activity list into the selection viewer; the constructor
 * copies a non-null array so later changes to the caller's array don't affect it, and null stays
 * null.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

public class ActivityViewerInput
{
    public IVfsWorkspace fWorkspace;

    public IVfsActivity[] fActivities;

    public ActivityViewerInput(IVfsWorkspace workspace, IVfsActivity[] activities)
    {
        super();

        fWorkspace = workspace;

        if (null != activities)
        {
            fActivities = new IVfsActivity[activities.length];

            System.arraycopy(activities, 0, fActivities, 0, activities.length);
        }
    }
}
