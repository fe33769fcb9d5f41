/*
 * Describes one integration of a version into a workspace, identified by an ISN and a workspace
 * path. The constructor finds the matching integration once, and later getters read the date and
 * activity data from it. Activity, name and description are cached in fields after their first
 * non-null read. getAction classifies the revision as discard, integrate, forced integrate, delete
 * or edit. Repository failures are logged and turned into null or UNKNOWN rather than thrown, and
 * each public getter first makes sure the manager has not been released.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsRevisionAction;

import java.util.Date;

public class VfsRevision
    implements IVfsRevision
{

    public VfsRevision(IVfsVersion vfsVersion, int ISN, String workspacePath)
    {
        m_vfsManager = null;
        m_vfsVersion = vfsVersion;
        m_ISN = ISN;
        // Normalised with a trailing slash, so the integration lookup and the creator-workspace
        // comparison in getAction use the same form.
        m_workspacePath = Util.assureTrailingSlash(workspacePath);
        m_vfsManager = (VersionedFileSystemManager)m_vfsVersion.getVersionedFileSystemManager();
        // Must come after the version, ISN and workspace path are assigned, since the lookup reads
        // all three.
        m_integration = getIntegrationOfRevision();
        m_creatingActivityName = null;
        m_creatingActivityDescription = null;
        m_creatingActivity = null;
    }

    public int getISN()
    {
        getVersionedFileSystemManager().checkState();
        return m_ISN;
    }

    public IVfsVersion getVersion()
    {
        getVersionedFileSystemManager().checkState();
        return m_vfsVersion;
    }

    public String getWorkspaceRemotePath()
    {
        getVersionedFileSystemManager().checkState();
        return m_workspacePath;
    }

    /**
     * Returns null when no matching integration was found or reading its creation date fails.
     */
    public Date getIntegrationDate()
    {
        getVersionedFileSystemManager().checkState();
        try
        {
            if(m_integration != null)
                return m_integration.created();
        }
        catch(VcmFailure e)
        {
            LogUtil.logCaughtException(LOCATION, e);
        }
        return null;
    }

    private IIntegration getIntegrationOfRevision()
    {
        // Requires the version to be a VfsVersion. The first integration with an equal ISN wins;
        // with no match or on a failure the result is null.
        IIntegration integrations[] = ((VfsVersion)m_vfsVersion).getIntegrations(m_workspacePath);
        try
        {
            for(int i = 0; i < integrations.length; i++)
                if(integrations[i].getIsn() == m_ISN)
                    return integrations[i];

        }
        catch(VcmFailure e)
        {
            LogUtil.logCaughtException(LOCATION, e);
        }
        return null;
    }

    public VfsRevisionAction getAction()
    {
        getVersionedFileSystemManager().checkState();
        try
        {
            IIntegration integrations[] = ((VfsVersion)m_vfsVersion).getIntegrations(m_workspacePath);
            // With more than one integration, any integration with a smaller ISN marks this
            // revision as DISCARD. Example: integrations with ISNs 5 and 7 make revision 7
            // DISCARD, while revision 5 finds nothing smaller and goes on.
            if(integrations.length > 1)
            {
            	for(int i=0; i<integrations.length; i++)
            		if( integrations[i].getIsn() < m_ISN)
            			return VfsRevisionAction.DISCARD;
            }
            // A workspace other than the creator's, compared case-insensitively after adding a
            // trailing slash, means the version arrived by integration. Otherwise the deleted flag
            // chooses between DELETE and EDIT.
            if(!m_workspacePath.equalsIgnoreCase(Util.assureTrailingSlash(m_vfsVersion.getCreatorWorkspaceName())))
            	return getIntegrateRelatedAction();
            if(m_vfsVersion.isDeleted())
            	return VfsRevisionAction.DELETE;
            else
            	return VfsRevisionAction.EDIT;
        }
        catch(VcmFailure e)
        {
            LogUtil.logCaughtException(LOCATION, e);
            return VfsRevisionAction.UNKNOWN;
        }
    }

    /**
     * Reports a forced integration when the first child of the integration options is the
     * force-integrate element. It returns UNKNOWN if there is no integration or reading the
     * property fails.
     */
    private VfsRevisionAction getIntegrateRelatedAction()
    {
        try
        {
            if(m_integration == null)
                return VfsRevisionAction.UNKNOWN;
            IProperty integrationOptions = m_integration.getProperty(XCM.INTEGRATION_OPTIONS.qualifiedName);
            // Only the first child's local name is compared, without regard to case; its namespace
            // is not checked.
            if(integrationOptions != null && integrationOptions.getFirstChild() != null && integrationOptions.getFirstChild().getName().equalsIgnoreCase(XCM.FORCE_INTEGRATE.localName))
                return VfsRevisionAction.FORCE_INTEGRATE;
            return VfsRevisionAction.INTEGRATE;
        }
        catch(VcmFailure e)
        {
            LogUtil.logCaughtException(LOCATION, e);
        }
        return VfsRevisionAction.UNKNOWN;
    }

    public IVfsActivity getCreatingActivity()
    {
        getVersionedFileSystemManager().checkState();
        // The activity stays null when there is no integration or the lookup fails, so later calls
        // try again.
        if(m_creatingActivity == null)
            try
            {
                if(m_integration != null)
                    m_creatingActivity = getVfsActivity(m_integration.getActivity());
            }
            catch(VcmFailure e)
            {
                LogUtil.logCaughtException(LOCATION, e);
            }
        return m_creatingActivity;
    }

    public String getCreatingActivityName()
    {
        getVersionedFileSystemManager().checkState();
        if(m_creatingActivityName == null)
            try
            {
                if(m_integration != null)
                    m_creatingActivityName = m_integration.getActivity().getDisplayName();
            }
            catch(VcmFailure e)
            {
                LogUtil.logCaughtException(LOCATION, e);
            }
        return m_creatingActivityName;
    }

    public String getCreatingActivityDescription()
    {
        getVersionedFileSystemManager().checkState();
        if(m_creatingActivityDescription == null)
            try
            {
                if(m_integration != null)
                {
                    m_creatingActivityDescription = m_integration.getActivity().getComment();
                    // A null comment is stored as an empty string, so the cached value sticks and
                    // later calls do not fetch it again.
                    if(m_creatingActivityDescription == null)
                        m_creatingActivityDescription = "";
                }
            }
            catch(VcmFailure e)
            {
                LogUtil.logCaughtException(LOCATION, e);
            }
        return m_creatingActivityDescription;
    }

    private IVfsActivity getVfsActivity(IActivity dvActivity)
    {
        // The repository is chosen by the activity's connection template id, and the activity is
        // then fetched by its object id. Either failure is logged and yields null.
        IVfsRepository repository = getVersionedFileSystemManager().getRepositoryByConnectionTemplateId(dvActivity.getConnectionTemplID());
        IVfsActivity activity = null;
        try
        {
            String objectId = dvActivity.getXCMObjectId();
            activity = repository.getActivityById(objectId);
        }
        catch(VfsException e)
        {
            LogUtil.logCaughtException(LOCATION, e);
        }
        catch(VcmFailure e)
        {
            LogUtil.logCaughtException(LOCATION, e);
        }
        return activity;
    }

    /**
     * Throws IllegalStateException once the manager is null or released; all public getters route
     * through this check.
     */
    public VersionedFileSystemManager getVersionedFileSystemManager()
    {
        if(m_vfsManager == null || m_vfsManager.isReleased())
            throw new IllegalStateException("Versioned file system manager was released");
        else
            return m_vfsManager;
    }

    private int m_ISN;
    private IVfsVersion m_vfsVersion;
    private VersionedFileSystemManager m_vfsManager;
    private String m_workspacePath;
    private IVfsActivity m_creatingActivity;
    private IIntegration m_integration;
    private String m_creatingActivityName;
    private String m_creatingActivityDescription;
    /**
     * The logging location under which every caught exception in this class is recorded.
     */
    private static final Location LOCATION;

    static 
    {
        LOCATION = Location.getLocation(VfsRevision.class);
    }
}
