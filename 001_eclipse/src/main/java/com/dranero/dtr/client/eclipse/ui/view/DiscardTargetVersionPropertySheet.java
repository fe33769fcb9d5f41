package com.dranero.dtr.client.eclipse.ui.view;

import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;

/**
 * Property sheet for objects in discard target folder
 */
public class DiscardTargetVersionPropertySheet extends VersionPropertySheet
{
    // init version property sheet
    public DiscardTargetVersionPropertySheet (IVfsActivityElement activityElement)
    {
        // The activity element must be non-null. The sheet then shows it exactly like a version.
        super(activityElement.getAsVersion());
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.views.properties.IPropertySource#getPropertyValue(java.lang.Object)
     */
    public Object getPropertyValue (Object id)
    {
        // Only the resource type is relabeled. Every other id is answered by the version sheet.
        if(id.equals("resourcetype"))
            return "(Discard Target) VERSION";
        else
            return super.getPropertyValue(id);
    }

}
