package com.dranero.dtr.client.lib.vfs.impl;
import com.dranero.dtr.client.lib.deltavlib.IActivity;
import com.dranero.dtr.client.lib.deltavlib.IVersion;
import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.IWorkingResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.xcm.ActivityCompositeDef;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityComposite;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsPropagationList;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Activity wrapper that caches its elements in m_activityElements, keyed by a folder item's
 * absolute remote path or a version's URL, so repeated reads need no repository round trip.
 */
final class VfsActivity implements IVfsActivity, IVfsPropagationList
{
	private IActivity m_dvActivity = null;

	/**
	 * Assigns any name that's equal for two equal paths
	 * but not for two different paths, e.g.
	 * m_activityElements.put( getKey( folderItem1 ), new Item( folderItem1 ) );
	 * m_activityElements.get( getKey( folderItem2 ) );
	 * 
	 */
	private HashMap m_activityElements = new HashMap();
	
	static final ActivityCompositeDef CLOSED_ACTIVITY_COMPOSITE_DEF;
	private static final IVfsVersion[] EMPTY_CLOSED_ACTIVITY_ITEMS;
	private static final IVfsActivityElement[] EMPTY_ACTIVITY_ELEMENTS;

	/**
	 * Inits the cache m_activityElements.
	 * It is assumed that the VfsFolderItems in the m_activityElements map have been checked out
	 * (at least vcrs have if dvVcrSet is not null) previously in this activity for this workspace.
	 * Otherwise the corresponding Working resource of a vcr given in dvVcrSet is not found and then a resource
     * is found that is probably not checked out and does not belong to this activity.
	 * 
	 */	
	IVfsActivityElement[] refreshElementsFromOpenActivity(
			IVfsWorkspace workspace,
			IActivityContent dvActivityContentSet,
			HashMap dvVcrSet)
				throws VfsException
	{
		// save old items
		HashMap oldActivityElements = m_activityElements;
		// The old map is kept so each failure path below can restore it, and so elements already
		// handed out for the same key are reused instead of replaced.
		m_activityElements = new HashMap();

		IVfsActivityElement[] elementsInOpenActivity;

		int checkedOutCount = 0;
		int createdCount = 0;
		int closedCount = 0;
		int count = 0;
		if( dvActivityContentSet != null )
		{		
			checkedOutCount = dvActivityContentSet.checkedOutCount();
			createdCount    = dvActivityContentSet.createdCount();
			closedCount     = dvActivityContentSet.closedCount();
			count = checkedOutCount + createdCount + closedCount;
		}
		
		if( count != 0 )
		{
			// Slot layout is fixed: checked-out items first, then created, then closed. For
			// example, 2 checked out, 1 created and 3 closed give count 6, filled at indices 0-1,
			// 2 and 3-5.
			elementsInOpenActivity = new IVfsActivityElement[count];
			VfsException exception = null;
			IVersionControlledResource dvVcr = null;
			ICreatedResource dvNewResource = null;
			int i;
			IWorkingResource dvWorkingResource = null;
			// add checked out items important: first checkedOutCount items
			for( i = 0; i < checkedOutCount; ++i )
			{
				// Cleared on each pass so a vcr from the previous resource is never paired with a
				// working resource whose vcr is not found.
				dvVcr = null;
				try
				{
					//next checked out resource (workingresource) of activity
					dvWorkingResource = dvActivityContentSet.nextCheckOutResource().getAsWorkingResource();
					if( dvWorkingResource != null )
					{    
					    // With a non-empty vcr map the vcr is looked up by decoded path, and a
					    // path missing from the map leaves it null. With no map the working
					    // resource is asked directly.
					    if( dvVcrSet != null && dvVcrSet.size() > 0 )
					    {
						    //get corresponding vcr of working resource
						    String vcrPath = dvWorkingResource.getUpdatedResourceDecodedPath();
						    if( vcrPath != null )
						    {
						    	dvVcr = (IVersionControlledResource) dvVcrSet.get( vcrPath );
						    }
					    }
					    else
					    {
					    	dvVcr = dvWorkingResource.getUpdatedResource();
					    }
					}
				}
				catch( VcmFailure vcmFailure )
				{
					// revert old items
					m_activityElements = oldActivityElements;
					throw new VfsException( "Get updated resource for a checked out resource failed: " + vcmFailure.getMessage(), vcmFailure );
				}
				
				VfsActivityRecordedFolderItem folderItem =
					VfsActivityRecordedFolderItem.getVfsFolderItemForActivityElement(
						workspace,
						this,
						dvVcr,
						dvNewResource,
						dvWorkingResource );

				String remotePath = folderItem.getAbsoluteRemotePath();

				// For a known remote path the existing element keeps its identity and only gets
				// the new folder item, so holders of that element see the refreshed state.
				if ( !oldActivityElements.containsKey( remotePath ) )
				{
					if( folderItem.asFolder() != null )
					{
						// IActivityElement is folder:
						// Because folder items with activity information return always
						// the same activity elements the first activity element is
						// fetched out the activities stored in the folder item
						IVfsActivity[] activities = folderItem.getOpenActivities();
						// A folder without an open activity, or whose first activity has no
						// element for this path, leaves the slot null and gets a new element
						// below.
						if( activities.length != 0 && activities[0] != null )
						{
							elementsInOpenActivity[i] = ((VfsActivity) activities[0]).getActivityElement( folderItem.getAbsoluteRemotePath() );
						}
					}
				}
				else
				{
					elementsInOpenActivity[i] = (IVfsActivityElement) oldActivityElements.get( remotePath );
					((VfsActivityElement) elementsInOpenActivity[i]).setFolderItem( folderItem );
				}
				// Covers a new file and a folder with no element found in its activities.
				if( elementsInOpenActivity[i] == null )
				{
					elementsInOpenActivity[i] = new VfsActivityElement( folderItem );
				}
				m_activityElements.put( ((VfsActivityElement) elementsInOpenActivity[i]).getKeyForActivityCache(), elementsInOpenActivity[i] );
			} // end for i
			// Created items are built with only the created resource, so the vcr and working
			// resource from the checked-out pass must not carry over.
			dvVcr = null;
			dvWorkingResource = null;
			// add created items
			for ( i = checkedOutCount; i < checkedOutCount + createdCount; ++i )
			{
				try
				{
					dvNewResource = dvActivityContentSet.nextCreatedResource(); 
				}
				catch ( VcmFailure vcmFailure )
				{
					// revert old items
					m_activityElements = oldActivityElements;
					throw new VfsException( "Get new created resource failed: " + vcmFailure.getMessage(), vcmFailure );
				}
				
				VfsActivityRecordedFolderItem folderItem =
					VfsActivityRecordedFolderItem.getVfsFolderItemForActivityElement(
						workspace,
						this,
						dvVcr,
						dvNewResource,
						dvWorkingResource );

				String remotePath = folderItem.getAbsoluteRemotePath();

				if ( !oldActivityElements.containsKey( remotePath ) )
				{
					elementsInOpenActivity[i] = new VfsActivityElement( folderItem );
				}
				else
				{
					elementsInOpenActivity[i] = (IVfsActivityElement) oldActivityElements.get( remotePath );
					((VfsActivityElement) elementsInOpenActivity[i]).setFolderItem( folderItem );
				}
				m_activityElements.put( ((VfsActivityElement) elementsInOpenActivity[i]).getKeyForActivityCache(), elementsInOpenActivity[i] );
			} // end for i

			IClosedResource dvClosedResource = null;
			// add closed items
			for ( i = checkedOutCount + createdCount; i < count; ++i )
			{
				try
				{
					dvClosedResource = dvActivityContentSet.nextClosedResource(); 
				}
				catch ( VcmFailure vcmFailure )
				{
					// revert old items
					m_activityElements = oldActivityElements;
					throw new VfsException( "Get closed resource failed: " + vcmFailure.getMessage(), vcmFailure );
				}
				
				// Closed items are versions, keyed by URL instead of remote path.
				IVfsVersion version = new VfsVersion( getVfsManager(), dvClosedResource );
				String url = version.getUrl();
				if ( !oldActivityElements.containsKey( url ) )
				{
					elementsInOpenActivity[i] = new VfsActivityElement( version, this );
				}
				else
				{
					elementsInOpenActivity[i] = (IVfsActivityElement) oldActivityElements.get( url );
					((VfsActivityElement) elementsInOpenActivity[i]).setVersion( version );
				}
				m_activityElements.put( ((VfsActivityElement) elementsInOpenActivity[i]).getKeyForActivityCache(), elementsInOpenActivity[i] );
			} // end for i
			if( exception != null )
			{
				VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, "Refreshing folder items in activity failed");
				throw new VfsException( "Refreshing folder items in activity failed: " + getDisplayName() + " ( " + getName() + " ) ", exception );
			}
		}
		else
		{
			// activity is empty:
			// remove all items from old cache list of folder items
			if( !oldActivityElements.isEmpty() )
			{
				Iterator iterator = oldActivityElements.values().iterator();
				while ( iterator.hasNext() )
				{
					IVfsActivityElement activityElement = (IVfsActivityElement)iterator.next();
					VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
					if( folderItem != null )
					{
						folderItem.removeCheckedOutDvResource( this );
						folderItem.removeActivityAndResetActivityState( this );
					}
				}
			}
			elementsInOpenActivity = EMPTY_ACTIVITY_ELEMENTS;
		}

		// remove the items which were in the old set but are not in the current one
		// set the workspace states of this activity and the local file system to "certainly unchecked-out"
		Iterator iterator = oldActivityElements.values().iterator();
		// Every old element whose key did not come back is detached from this activity. A writable
		// local file is made read-only again. The element is marked invalid so callers still
		// holding it can tell.
		while ( iterator.hasNext() )
		{
			IVfsActivityElement activityElement = (IVfsActivityElement)iterator.next();
			String key = ((VfsActivityElement) activityElement).getKeyForActivityCache();
			if ( !m_activityElements.containsKey( key ) )
			{
				// item was in the set before refresh but is not anymore -> reset state of workspace and file system.
				VfsActivityRecordedFolderItem folderItem = (VfsActivityRecordedFolderItem)activityElement.getAsActivityRecordedFolderItem();
				if( folderItem != null )
				{
					folderItem.removeCheckedOutDvResource( this );
					folderItem.removeActivityAndResetActivityState( this );
					if( folderItem.asFile() != null &&
						folderItem.getLocalFile() != null &&
						folderItem.getLocalFile().canWrite( false ) )
					{
						folderItem.getLocalFile().setReadOnly();
					}
				}
				((VfsActivityElement) activityElement).setInvalid( true );
			}
		}
		// A size change always fires the event. With equal sizes, the event fires only if some old
		// key is gone. Removing from the old key view touches only the map being discarded.
		if( oldActivityElements.size() != m_activityElements.size() )
		{
			getVfsManager().fireEventActivityItemsAddedOrRemoved( this );						
		}
		else
		{
			// check for changes
			Set oldKeySet = oldActivityElements.keySet();
			oldKeySet.removeAll( m_activityElements.keySet() );
			if( !oldKeySet.isEmpty() )
			{
				getVfsManager().fireEventActivityItemsAddedOrRemoved( this );
			}
		}
		return elementsInOpenActivity;
	}

	/**
	 * Refreshes the items of this activity in an open state.
	 * The cache m_activityElements has the new set of VfsFolderItem.
	 * If getFolderItem throws an exception the cache m_activityElements stays unchanged and
	 * its old values.
	 * 
	 */	
	IVfsActivityElement[] refreshElementsFromOpenActivity( IVfsWorkspace workspace )
		throws VfsException
	{
		// get new state of activity  	
		IActivityContent dvActivityContentSet = null;
		try
		{
			dvActivityContentSet = m_dvActivity.getContent();
		}
		catch( VcmFailure vcmFailure )
		{
			throw new VfsException( "Get activity elements from repository failed", vcmFailure );
		}
			
		// A null vcr map makes every working resource resolve its own updated resource.
		return refreshElementsFromOpenActivity( workspace, dvActivityContentSet, null );
	}

	/**
	 * Returns the cached activity element for the key
	 * (the remote path of a folder item or the URL of a version).
	 * Returns null if the key does not exist in the activity.
	 */
	IVfsActivityElement getActivityElement( String key )
	{
		// The key is a folder item's absolute remote path or a version's URL. Keys built any other
		// way will miss.
		return (IVfsActivityElement) m_activityElements.get( key );
	}

/*
todo: Aufspalten in zwei API Funktionen für open und closed activity
 */	
	public IVfsActivityElement[] getElements() throws VfsException
	{
		checkState();
		if( isEmpty() )
		{
			return EMPTY_ACTIVITY_ELEMENTS;
		}
		
		// A filled cache is returned as is, without asking the repository, in HashMap order.
		if( !m_activityElements.isEmpty() )
		{
			return (IVfsActivityElement[]) m_activityElements.values().toArray( new IVfsActivityElement[m_activityElements.size()] );
		}
		// The open or closed state picks how an empty cache is filled.
		if( isOpen() )
		{
			return refreshOpenActivityAndActivityElements();
		}
		else
		{
			return refreshClosedActivityAndActivityElements();
		}
	}

	/**
	 * Gets folder items checked out/updated by this activity
	 *
	 * @return array with VfsActivityRecordedFolderItem objects
	 */
	public IVfsActivityRecordedFolderItem[] getElementsFromOpenActivity() throws VfsException
	{
		checkState();
		if( isPropagationList() )
		{
			throw new IllegalStateException(
				"Internal error: Found activity that actually is propagation list: " +
				getIdentifyingString() );
		}
		if( !isOpen() )
		{
			throw new VfsException( "Activity is closed: " + getIdentifyingString() );
		}
		if( isEmpty() )
		{
			return new IVfsActivityRecordedFolderItem[0];
		}
		// Only an empty cache triggers a repository read. A filled cache is trusted even if the
		// repository has changed.
		if( m_activityElements.isEmpty() )
		{
			// This will also fill the activity element cache
			refreshOpenActivityAndActivityElements();
		}

		return getFolderItemsFromCachedActivityElements();
	}
	
	
	private IVfsActivityRecordedFolderItem[] getFolderItemsFromCachedActivityElements()
	{
		List folderItems = new ArrayList();
		Iterator iter = m_activityElements.values().iterator();
		while( iter.hasNext() )
		{
			IVfsActivityElement activityElement = (IVfsActivityElement) iter.next();
			IVfsActivityRecordedFolderItem folderItem = activityElement
				.getAsActivityRecordedFolderItem();
			if( folderItem != null )
			{
				folderItems.add( folderItem );
			}
		}
		
		return (IVfsActivityRecordedFolderItem[]) folderItems.toArray(
			new IVfsActivityRecordedFolderItem[folderItems.size()] );
	}
	
	public IVfsVersion[] getElementsFromClosedActivity() throws VfsException
	{
		checkState();
		if( isOpen() )
		{
			throw new VfsException( "Activity is open" );
		}
		if( isEmpty() )
		{
			return EMPTY_CLOSED_ACTIVITY_ITEMS;
		}
		if( !m_activityElements.isEmpty() )
		{
			IVfsVersion[] vfsVersions = new IVfsVersion[m_activityElements.size()];
			int i = 0;
			for( Iterator activityIterator = m_activityElements.values().iterator();
				 activityIterator.hasNext(); )
			{
				Object element = activityIterator.next();
				// Any element that is not a version means the cache was filled while the activity
				// was open, so it is rebuilt from the closed composite.
				if( !(element instanceof IVfsVersion) )
				{
					// This will also fill the activity element cache
					refreshClosedActivityAndActivityElements();
					break;
				}
				vfsVersions[i] = (IVfsVersion) element;
				++i;
			}
		}
		else
		{
			// This will also fill the activity element cache
			refreshClosedActivityAndActivityElements();
		}
		
		return getVersionsFromCachedActivityElements();
	}
	
	
	private IVfsVersion[] getVersionsFromCachedActivityElements()
	{
		List versions = new ArrayList();
		Iterator iter = m_activityElements.values().iterator();
		while( iter.hasNext() )
		{
			IVfsActivityElement activityElement = (IVfsActivityElement) iter.next();
			IVfsVersion version = activityElement.getAsVersion();
			if( version != null )
			{
				versions.add( version );
			}
		}
		
		return (IVfsVersion[])
			versions.toArray( new IVfsVersion[versions.size()] );
	}
	
	/**
	 * Returns the activity elements of a closed composite of the activity.
	 */
	IVfsActivityElement[] refreshElementsFromClosedActivity( IActivityComposite activityComposite )
		throws VfsException
	{
		// The cache is replaced before the versions are read, so an empty version set leaves an
		// empty cache.
		m_activityElements = new HashMap();
		IVersion[] dvVersions = activityComposite.getVersionSetComponent();
		if( dvVersions == null || dvVersions.length == 0 )
		{
			return EMPTY_ACTIVITY_ELEMENTS;
		}
		
		IVfsActivityElement[] activityElements = new IVfsActivityElement[dvVersions.length];
		for( int i = 0; i < dvVersions.length; ++i )
		{
			activityElements[i] = new VfsActivityElement( new VfsVersion( getVfsManager(),
					dvVersions[i] ), this );
			// The key is the version URL, the same key used by removeActivityElement(IVfsVersion).
			m_activityElements.put( activityElements[i].getUrl(), activityElements[i] );
		}
		
		return activityElements;
	}
	
	/**
	 * Refreshes the items of this activity in a closed state.
	 */	
	IVfsActivityElement[] refreshClosedActivityAndActivityElements()
		throws VfsException
	{
		IActivityComposite activityComposite = null;
		try
		{
			activityComposite = m_dvActivity.createComposite( CLOSED_ACTIVITY_COMPOSITE_DEF );
		}

		catch( VcmFailure vcmFailure )
		{
			throw new VfsException( "Get version set from closed activity failed", vcmFailure );
		}
		
		// The composite and the activity may have been changed internally.
		m_dvActivity = activityComposite.getActivity();
		
		return refreshElementsFromClosedActivity( activityComposite );
	}
	
	
	

	/**
	 * Gets number of elements of a open or closed activity
	 * 
	 * @return	number of elements
	 */
	int getNumberOfItems()
		throws VfsException
	{
		checkState();
		if( !m_activityElements.isEmpty() )
		{
			return m_activityElements.size();
		}
		// With an empty cache, an open activity fills the cache by refreshing. A closed one only
		// counts version paths and leaves the cache empty.
		if( !isDvActivityEmpty( m_dvActivity ) )
		{
			// Let the last get that must be performed decide whether the activity is open 
			try
			{
				if( !m_dvActivity.isClosed() )
				{
					return refreshOpenActivityAndActivityElements().length;
				}
				else
				{
					String[] paths = m_dvActivity.getVersionsPaths();
					// A null path array counts as 0.
					return paths != null ? paths.length : 0;
				}
			}
			catch( VcmFailure vcmFailure )
			{
				throw new VfsException( "Get content set of activity failed", vcmFailure );
			}
		}
		return 0;
	}
	
	/**
	 * Only activity-recorded folder items are cached. Other folder items are ignored.
	 */
	void addActivityElement( IVfsFolderItem folderItem )
	{
		IVfsActivityRecordedFolderItem activityRecordedFolderItem = folderItem.asActivityRecordedFolderItem();
		if( activityRecordedFolderItem != null )
		{
			m_activityElements.put( folderItem.getAbsoluteRemotePath(), new VfsActivityElement( activityRecordedFolderItem ) );
		}
	}
	
	void addActivityElement( IVersionedFileSystemManager vfsManager, IVersion dvVersion )
		throws VfsException
	{
		VfsActivityElement activityElement = new VfsActivityElement(
				new VfsVersion( (VersionedFileSystemManager) vfsManager, dvVersion ),
				this );
		m_activityElements.put( activityElement.getKeyForActivityCache(), activityElement );
	}
	
	/**
	 * Reset the state of this activity after an uncheckout or violence checkin
	 * to the default state: empty and emptied cache list.
	 */
	void resetActivityElementsAndState() throws VfsException
	{
		// Each folder item is reset in the workspace and local file system before the cache is
		// cleared, because afterwards the elements can no longer be reached.
		Iterator elementIterator = m_activityElements.values().iterator();
		while ( elementIterator.hasNext() )
		{
			IVfsActivityElement activityElement = (IVfsActivityElement)elementIterator.next();
			IVfsActivityRecordedFolderItem folderItem = activityElement.getAsActivityRecordedFolderItem();
			if( folderItem != null )
			{
				VfsActivityRecordedFolderItem folderItemImpl = (VfsActivityRecordedFolderItem) folderItem;
				folderItemImpl.refreshFolderItemStateAfterUncheckout( this );
				folderItemImpl.refreshLocalFileSystemAfterUncheckout();
				((VfsActivityElement) activityElement).setInvalid( true );
			}
		}
		// Remove cached activity elements, which are invalid
		m_activityElements.clear();
		// The activity's own workspace state is reset only after its items are reset.
		refreshActivityWorkspaceStateAfterUncheckout();
	}

	void removeActivityElement( IVfsFolderItem folderItem )
	{
		m_activityElements.remove( folderItem.getAbsoluteRemotePath() );
	}

	void removeActivityElement( IVfsVersion version )
	{
		m_activityElements.remove( version.getUrl() );
	}

	/**
	 * Checks in changes of this activity into a version control system.
	 */
	public IVfsCheckinCollision[] checkIn() throws VfsException
	{
		// Checks run in this order: state, workspace modifiability, then propagation list. A
		// non-modifiable workspace is logged before the exception is rethrown.
		checkState();
		
		try
		{
			VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
			if( workspace != null )
			{
				workspace.checkIsModifiable();
			}
		}
		catch ( VfsException vfsException )
		{
			VfsException e =
				new VfsException(
					"Checking in activity is not allowed because workspace folder is not modifiable",
					vfsException );
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		if( isPropagationList() )
		{
			throw new IllegalStateException(
				"Internal error: Found activity that actually is propagation list: " +
				getIdentifyingString() );
		}

		// Delay VFS internal events while checking in
		VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
		// Delayed listening is started and stopped only when it was off. A nested call then cannot
		// end an outer caller's delay early.
		boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn(); 
		if( !wasInternalDelayedListeningTurnedOn )
		{
			listenerHandler.startVfsInternalDelayedListening();
		}
		try
		{
			// true means changed file content is uploaded.
			return checkIn( true );
		}
		finally
		{
			if( !wasInternalDelayedListeningTurnedOn )
			{
				// Runs on both success and failure, so events are never left delayed by this call.
				listenerHandler.stopVfsInternalDelayedListening();
			}
		}
	}
	
	/**
	 * Checks in changes of this activity into a version control system
	 * without uploading changed file content.
	 * 
	 * @see com.dranero.dtr.client.lib.vfs.IVfsActivity#checkInWithoutUpload()
	 */
	public IVfsCheckinCollision[] checkInWithoutUpload() throws VfsException
	{
		checkState();
		
		try
		{
			VfsWorkspace workspace = (VfsWorkspace) getWorkspace();
			if( workspace != null )
			{
				workspace.checkIsModifiable();
			}
		}
		catch ( VfsException vfsException )
		{
			VfsException e =
				new VfsException(
					"Checking in activity is not allowed because workspace folder is not modifiable",
					vfsException );
			VfsActionRecorder.log(VfsActionType.UNSPECIFIED, VfsActionStatus.FAILED, this, e.getMessage());
			throw e;
		}
		if( isPropagationList() )
		{
			throw new IllegalStateException(
				"Internal error: Found activity that actually is propagation list: " +
				getIdentifyingString() );
		}

		// Delay VFS internal events while checking in
		VfsListenerHandler listenerHandler = getVfsManager().getListenerHandler();
		// Same guard as in checkIn(): only the level that turned delayed listening on turns it
		// off.
		boolean wasInternalDelayedListeningTurnedOn = listenerHandler.isVfsInternalDelayedListeningTurnedOn(); 
		if( !wasInternalDelayedListeningTurnedOn )
		{
			listenerHandler.startVfsInternalDelayedListening();
		}
		try
		{
			// false means checking in without uploading changed file content.
			return checkIn( false );
		}
		finally
		{
			if( !wasInternalDelayedListeningTurnedOn )
			{
				listenerHandler.stopVfsInternalDelayedListening();
			}
		}
	}
	
}
