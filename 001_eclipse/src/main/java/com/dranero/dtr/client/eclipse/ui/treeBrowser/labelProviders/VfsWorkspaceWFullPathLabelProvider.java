/*
 * Supplies tree labels and icons for workspaces, recorded folder items and activity elements, and
 * hands every other element to the folder label provider. Workspaces show their browse path,
 * recorded folder items a ".../" relative path, and activity elements their version string, each
 * optionally led by the plain name. Whether the name leads comes from a per-view preference, read
 * only when setInitializationData has supplied a view id and the sort menu flag. Activity element
 * icons come from a lazily created version label provider, with a collision overlay added on
 * checkin collisions.
 */
package com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.swt.graphics.Image;

public class VfsWorkspaceWFullPathLabelProvider extends VfsFolderLabelProvider
    implements IExecutableExtension
{
    final private static Location LOCATION =
        Location.getLocation(
            VfsWorkspaceWFullPathLabelProvider.class);

    private VfsVersionLabelProvider m_versionLabelProvider = null;
    private String m_viewId = null;
    private boolean m_withSortPossiblity;

    public String getText( Object element )
    {
        if (element instanceof IVfsWorkspace)
        {
            try
            {
                return ((IVfsWorkspace) element).getBrowsePath();
            }
            catch (VfsException unableToGetBrowsePath)
            {
                // A failed lookup is logged to both the logbook and the class location, and the
                // label becomes "?" so rendering carries on.
                Logbook.getErrorChapter().println(
                    "Getting browse path of workspace failed: "
                        + unableToGetBrowsePath.getMessage());
                LogUtil.logCaughtException(LOCATION, unableToGetBrowsePath);
                return "?";
            }
        }

        // The preference is read on every call rather than cached, so toggling it takes effect on
        // the next refresh; for a view id "v1" the key is "v1_sortElementByName".
        boolean sortByName = false;
        
        if ( m_withSortPossiblity && m_viewId != null )
        {
            sortByName = getPreferenceStore().getBoolean(m_viewId+ "_sortElementByName");
        }

        if (element instanceof IVfsActivityRecordedFolderItem)
        {
            String label = ".../" + ((IVfsActivityRecordedFolderItem)element).getWorkspaceRelativePath();
            // With name sorting, a folder item named "Foo.java" at "src/Foo.java" is labelled
            // "Foo.java   [.../src/Foo.java]".
            if ( sortByName ) label = ((IVfsActivityRecordedFolderItem)element).getName() + "   [" + label + "]";
            // Only one marker is appended: a name clash wins over inconsistency, so an item with
            // both shows just "< NAME CLASH >".
            if ( ((IVfsActivityRecordedFolderItem)element).hasLocalRemoteNameClash() )
            {
                label += "   < NAME CLASH >" ;
            } else if ( ((IVfsActivityRecordedFolderItem)element).isInconsistent() )
            {
                label += "   < INCONSISTENT >" ;
            }
            return label;
        }

        if (element instanceof IVfsActivityElement)
        {
            IVfsVersion version = ((IVfsActivityElement) element).getAsVersion();
            // An activity element with no version is treated as an internal error and fails the
            // call rather than producing a label.
            if (version == null)
                throw new IllegalStateException(
                    "Internal error: version in open activity is <null>.");

            String label = version.toString();
            if ( sortByName ) label = version.getDisplayName() + "   [" + label + "]";

            if (((IVfsActivityElement)element).hasLocalRemoteNameClash() )
            {
                label += "   < NAME CLASH >";
            }

            return label;
        }

        return super.getText(element);
    }

    public Image getImage( Object element )
    {
        if (element instanceof IVfsActivityElement)
        {
            //    on checkin collision: overlay the collision image on the version image.
            if (((IVfsActivityElement)element).hasCheckinCollision())
            {
                    // The version's offsets list is extended with a collision entry, shifted 10
                    // pixels when the image is stretched and 0 otherwise; a null list falls
                    // through to the plain version image below.
                    ObjectOffsets objectOffsets = getVersionLabelProvider().getImageObjectOffsets(
                        ((IVfsActivityElement)element).getAsVersion());
                    if (objectOffsets != null)
                    {
                        objectOffsets.add("COLLISION", stretchImage() ? 10 : 0 );
                        return BluebirdPlugin.getDefault().getPluginImageRegistry().getImage(objectOffsets, stretchImage());
                    }
            }
            return getVersionLabelProvider().getImage( ((IVfsActivityElement)element).getAsVersion() );
        }

        return super.getImage(element);
    }

    /**
     * Created on first use and reused for all later calls on this instance.
     */
    private VfsVersionLabelProvider getVersionLabelProvider()
    {
        if (m_versionLabelProvider == null)
            m_versionLabelProvider = new VfsVersionLabelProvider();

        return m_versionLabelProvider;
    }

    public void setInitializationData(
        IConfigurationElement config,
        String propertyName,
        Object data )
        throws CoreException
    {
        // Unless the extension data is a configuration element, the view id stays null and the
        // sort preference is never consulted.
        if ( data instanceof IConfigurationElement )
        {
            m_viewId = ((IConfigurationElement) data).getAttribute("id");
            // Any case of "true" enables sorting; a missing attribute compares as not equal, so
            // the flag is false.
            m_withSortPossiblity = new Boolean ( Boolean.TRUE.toString().equalsIgnoreCase(((IConfigurationElement) data).getAttribute("showSortMenu")) );
        }
    }
}
