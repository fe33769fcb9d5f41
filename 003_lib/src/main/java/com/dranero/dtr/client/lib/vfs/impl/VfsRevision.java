/*
 * Represents one revision of a versioned file as seen in a given workspace, identified by its ISN.
 * The constructor looks up the matching integration among the version's integrations for the
 * workspace path. Most later answers (date, creating activity, its name and description, integrate
 * options) are read from that cached integration. getAction instead re-reads the integrations and
 * classifies the revision by comparing ISNs, the creator workspace and the deletion flag. Public
 * getters first go through getVersionedFileSystemManager, so they throw IllegalStateException once
 * the manager is null or released, and VCM failures are logged and turn into null or UNKNOWN
 * results.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IIntegration;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsRepository;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsRevisionAction;

import java.util.Date;

public class VfsRevision implements IVfsRevision
{
	private int m_ISN;
	
	private IVfsVersion m_vfsVersion;
	private String m_workspacePath;
	private VersionedFileSystemManager m_vfsManager = null;
	private IIntegration m_integration;
	/**
	 * Lazily filled caches: a null value means not yet loaded or not loadable, so a failed lookup
	 * is tried again on the next call.
	 */
	private String m_creatingActivityName;
	private String m_creatingActivityDescription;
	private IVfsActivity m_creatingActivity;
	
	private static final Location LOCATION = Location.getLocation( VfsRevision.class );  //$NON-NLS-1$

	public VfsRevision(IVfsVersion vfsVersion, int ISN, String workspacePath)
	{
		m_vfsVersion = vfsVersion;
		m_ISN = ISN;
		// Normalized with a trailing slash so that the case-insensitive comparison with the
		// creator workspace in getAction matches whether or not the caller supplied the slash.
		m_workspacePath = Util.assureTrailingSlash(workspacePath);
		m_vfsManager = (VersionedFileSystemManager)m_vfsVersion.getVersionedFileSystemManager();
		
		// Must run after m_vfsVersion, m_ISN and m_workspacePath are set, because the lookup reads
		// all three; it yields null when no integration has this ISN or VCM fails.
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
	
	public Date getIntegrationDate()
	{
		getVersionedFileSystemManager().checkState();
		
		try
		{
			// Without a matching integration, or on failure, the date is null.
			if (m_integration != null)
				return m_integration.created();
		}
		catch (VcmFailure e)
		{
			LogUtil.logCaughtException(LOCATION, e);
		}
		
		return null;
	}
	
	private IIntegration getIntegrationOfRevision()
	{
		IIntegration[] integrationsForBranch = ((VfsVersion)m_vfsVersion).getIntegrations(m_workspacePath);
		
		try
		{
			// VCM returns all the integrations, so we have to find the correct one
			for (int i = 0; i < integrationsForBranch.length; i++)
			{
				// Picks the first integration whose ISN equals this revision's; for ISNs 3, 5 and
				// 8 with m_ISN 5, the second one is returned.
				if (integrationsForBranch[i].getIsn() == m_ISN)
					return integrationsForBranch[i];
			}
		}
		catch (VcmFailure e)
		{
			LogUtil.logCaughtException(LOCATION, e);
		}
		
		return null;   // integration was not found
	}

	public VfsRevisionAction getAction()
	{
		getVersionedFileSystemManager().checkState();
		
		try
		{
			IIntegration[] integrationsForBranch = ((VfsVersion)m_vfsVersion).getIntegrations(m_workspacePath);
			
			// With a single integration the ISN check is skipped. Otherwise any integration with
			// an ISN lower than this one gives DISCARD: with ISNs 4 and 9 and m_ISN 9, 4 < 9
			// returns DISCARD, while m_ISN 4 finds nothing lower and falls through.
			if (integrationsForBranch.length > 1) // in case result has integration after branching point
			for (int i=0; i<integrationsForBranch.length; i++)
			{
				if (integrationsForBranch[i].getIsn() < m_ISN)
					return VfsRevisionAction.DISCARD;   // have integrations after the one required
			}

			// now we're sure that required integration is the last one
			if (!m_workspacePath.equalsIgnoreCase( Util.assureTrailingSlash( m_vfsVersion.getCreatorWorkspaceName() ) ))
			{
				// version is from integration
				
				return getIntegrateRelatedAction();
			}
			else
			{
				// Reached when the workspace path equals the creator workspace ignoring case, so
				// the action follows the version's own deletion flag.
				if (m_vfsVersion.isDeleted())
					return VfsRevisionAction.DELETE;
				else
					return VfsRevisionAction.EDIT;
			}
		}
		catch (VcmFailure e)
		{
			LogUtil.logCaughtException(LOCATION, e);
			return VfsRevisionAction.UNKNOWN;
		}
	}
	
	private VfsRevisionAction getIntegrateRelatedAction()
	{
		try
		{
			// FORCE_INTEGRATE only when the options property's first child has that local name,
			// ignoring case. A missing property or child gives INTEGRATE. On failure this returns
			// UNKNOWN.
			if (m_integration == null)
				return VfsRevisionAction.UNKNOWN;
			IProperty integrationOptions = m_integration.getProperty(XCM.INTEGRATION_OPTIONS.qualifiedName);
			
			if (integrationOptions != null && integrationOptions.getFirstChild() != null && integrationOptions.getFirstChild().getName().equalsIgnoreCase(XCM.FORCE_INTEGRATE.localName))
				return VfsRevisionAction.FORCE_INTEGRATE;
			
			return VfsRevisionAction.INTEGRATE;
		}
		catch (VcmFailure e)
		{
			LogUtil.logCaughtException(LOCATION, e);
			return VfsRevisionAction.UNKNOWN;
		}
	}

	public IVfsActivity getCreatingActivity()
	{
		getVersionedFileSystemManager().checkState();
		
		// Resolved once through getVfsActivity, which maps the VCM activity to the repository that
		// owns its connection template.
		if (m_creatingActivity == null)
		{
			try
			{
				if (m_integration != null)
					m_creatingActivity = getVfsActivity(m_integration.getActivity());
			}
			catch (VcmFailure e)
			{
				LogUtil.logCaughtException(LOCATION, e);
			}
		}
		
		return m_creatingActivity;
	}

	public String getCreatingActivityName()
	{
		getVersionedFileSystemManager().checkState();
		
		if (m_creatingActivityName == null)
		{
			try
			{
				if (m_integration != null)
					m_creatingActivityName = m_integration.getActivity().getDisplayName();
			}
			catch (VcmFailure e)
			{
				LogUtil.logCaughtException(LOCATION, e);
			}			
		}
		
		return m_creatingActivityName;
	}

	public String getCreatingActivityDescription()
	{
		getVersionedFileSystemManager().checkState();
		
		if (m_creatingActivityDescription == null)
		{
			try
			{
				if (m_integration != null)
				{
					m_creatingActivityDescription = m_integration.getActivity().getComment();
					// A missing comment is cached as an empty string, so a loaded but empty
					// description is not fetched again while null still means not loaded.
					if (m_creatingActivityDescription == null)
						m_creatingActivityDescription = "";
				}
			}
			catch (VcmFailure e)
			{
				LogUtil.logCaughtException(LOCATION, e);
			}						
		}
		
		return m_creatingActivityDescription;
	}
	
	private IVfsActivity getVfsActivity(IActivity dvActivity)
	{
		// Returns null, after logging, when looking up the activity by its XCM object id fails.
		IVfsRepository repo = getVersionedFileSystemManager().getRepositoryByConnectionTemplateId(dvActivity.getConnectionTemplID());
		IVfsActivity activity = null;
		try
		{
			String objId = dvActivity.getXCMObjectId(); 
			activity = repo.getActivityById(objId);
		}
		catch (VfsException e)
		{
			LogUtil.logCaughtException(LOCATION, e);
		}
		catch (VcmFailure e)
		{
            LogUtil.logCaughtException(LOCATION, e);
		}

		return activity;
	}
	
	public VersionedFileSystemManager getVersionedFileSystemManager()
	{
		// Guard used by every public getter: a null or released manager raises
		// IllegalStateException instead of being returned.
		if (m_vfsManager != null && !m_vfsManager.isReleased())
			return m_vfsManager;
		else
			throw new IllegalStateException("Versioned file system manager was released");
	}
}
