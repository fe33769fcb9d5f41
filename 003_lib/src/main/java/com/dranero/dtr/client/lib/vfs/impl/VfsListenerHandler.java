package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityListener;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollisionListener;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener2;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsManagerListener;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionListener;
import com.dranero.dtr.client.lib.vfs.IVfsVersionListener2;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/******************************************************************
 * Class VfsListenerHandler
 *******************************************************************/
public class VfsListenerHandler {
	
	/**
	 * <code>m_vfsManagerListener</code> is a VfsManager's lister which should be always available.
	 */
	private static HashSet<IVfsManagerListener> m_vfsManagerListener = new HashSet<IVfsManagerListener>();;
	
	/**
	 * Primary listeners. They are notified directly unless the internal set for the same kind of
	 * event is non-empty.
	 */
	private HashSet<IVfsActivityListener> m_activityListeners = new HashSet<IVfsActivityListener>();
	private HashSet<IVfsFolderItemListener> m_folderItemListeners = new HashSet<IVfsFolderItemListener>();
	private HashSet<IVfsVersionListener> m_versionListeners = new HashSet<IVfsVersionListener>();
	private HashSet<IVfsCollisionListener> m_collisionListeners = new HashSet<IVfsCollisionListener>();
	/**
	 * Set by start and cleared by the pure stop. While it is set, delayed listening is reported as
	 * on even if the internal sets are empty.
	 */
	private boolean m_delayedListening = false;
	
	/**
	 * Internal listeners. While any of these is registered, events of its kind go only to them and
	 * not to the primary listeners.
	 */
	private HashSet<IVfsActivityListener> m_internalActivityListeners = new HashSet<IVfsActivityListener>();
	private HashSet<IVfsFolderItemListener> m_internalFolderItemListeners = new HashSet<IVfsFolderItemListener>();
	private HashSet<IVfsVersionListener> m_internalVersionListeners = new HashSet<IVfsVersionListener>();
	private HashSet<IVfsCollisionListener> m_internalCollisionListeners = new HashSet<IVfsCollisionListener>();
	
	/**
	 * Holds the events recorded while delayed listening is on, until
	 * stopVfsInternalDelayedListening replays them.
	 */
	private VfsEventCollector m_eventCollector = new VfsEventCollector();
	
    private static final Location LOCATION = Location.getLocation(VfsListenerHandler.class);
    
	/**
	 * <code>reset()</code> resets this object.
	 */
	void reset() {
		// Clears the primary activity, folder item, version and collision listener sets. The internal sets,
		// the collected events and the static manager listeners stay as they are.
		m_activityListeners.clear();
		m_folderItemListeners.clear();
		m_versionListeners.clear();
		m_collisionListeners.clear();
	}
	
	/**
	 * <code>isVfsInternalDelayedListeningTurnedOn()</code> reports if there has been delayed listening started.
	 * @return indicator whether delayed listening has started or not.
	 */
	boolean isVfsInternalDelayedListeningTurnedOn() {
		
		// not opened
		if (!m_delayedListening && m_internalActivityListeners.isEmpty() 
				                 && m_internalFolderItemListeners.isEmpty()
				                 && m_internalVersionListeners.isEmpty() ) {
			// Reached only when the flag is clear and the internal activity, folder item and
			// version sets are all empty. The flag and those sets are filled together in start and
			// cleared together in the pure stop.
			return false;
		} else {
			return true;
		}
		
	}
	
	/**
	 * <code>startVfsInternalDelayedListening()</code> starts delayed listening.
	 */
	synchronized void startVfsInternalDelayedListening() {

		// A repeated start is ignored, so start calls do not nest. The first stop ends the period
		// and fires everything collected so far.
		if (isVfsInternalDelayedListeningTurnedOn()) { return; }
		
		// start current opening. Start using delayed internal lister. 		
		// insert internaEventColletor as a listening lister
		m_delayedListening = true;
		// The same collector instance goes into all three sets, so activity, folder item and
		// version events land in one list and keep their relative order for the replay.
		addInternalActivityListener(getInternalEventCollector());
        addInternalFolderItemListener(getInternalEventCollector());
        addInternalVersionListener(getInternalEventCollector());	
		
	}

	/**
	 * <code>stopVfsInternalDelayedListening()</code> stops delayed listening.
	 */
	synchronized void stopVfsInternalDelayedListening() {
		
		// Stopping when delayed listening is not on returns without firing anything.
		if (!isVfsInternalDelayedListeningTurnedOn()) { return; }

		// important! unregister listener BEFORE calling fireCollectedEvents because there can be
		// another code invoked as a result from firing the registered listeners. 
		// For example, include() of the second depends module will open delayed 
		// listening again and overtake resetting, which is done in this method later,
		// inside fireCollectedEvents method in this case.
		pureStopVfsInternalDelayedListening();

		// now fire the events collected by the internal event collector
		fireCollectedEvents(getInternalEventCollector());

	}

	
	/**
	 * <code>pureStopVfsInternalDelayedListening()</code> stops delayed listening without firing collected events.
	 */
	
	private void pureStopVfsInternalDelayedListening() {
		
		// stop current opening		
		m_delayedListening = false;
		// The collector's list is left alone here. A caller that wants the collected events must
		// fire them afterwards, as stopVfsInternalDelayedListening does.
		resetInternalActivityListeners();
		resetInternalFolderItemListeners();
		resetInternalVersionListeners();

	}	
	
	/**
	 * <code>resetInternalListening()</code> resets internal listeners.
	 */
	void resetInternalListening() {
		throw new UnsupportedOperationException();
	}


	
	/**
	 * <code>fireCollectedEvents()</code> fires all collected events of the given eventCollector to the registered listeners.
	 */
	private void fireCollectedEvents(VfsEventCollector eventCollector) {
		
		// Events are replayed in the order they were recorded, one fireEvent call per event. The
		// events are copied out and the collector is emptied before the first one, so events
		// collected while a listener restarts delayed listening stay for that new period.
		ArrayList collectedEvents = new ArrayList();
		Iterator collectedEventsIterator = eventCollector.getCollectedEvents();
		while (collectedEventsIterator.hasNext()) {
			collectedEvents.add(collectedEventsIterator.next());
		}
		eventCollector.reset();
		collectedEventsIterator = collectedEvents.iterator();
		while (collectedEventsIterator.hasNext()) {
			
			VfsEvent event = (VfsEvent)collectedEventsIterator.next();	

			// Types are compared by identity. Each VfsEventType constant is a single shared
			// instance, so == matches the object that was stored when the event was recorded.
			if (event.getEventType() == VfsEventType.ACTIVITY_ITEMS_ADDED_OR_REMOVED) {
				fireEventActivityItemsAddedOrRemoved(event.getActivity());
			} else 				
			if (event.getEventType() == VfsEventType.ACTIVITY_STATE_CHANGED) {
				fireEventActivityStateChanged(event.getActivity(), event.getOldActivityState());
			} else 				
			if (event.getEventType() == VfsEventType.ACTIVITY_NAME_OR_DESCRIPTION_CHANGED) {
				fireEventActivityNameOrDescriptionChanged(event.getActivity());
			} else 				
			if (event.getEventType() == VfsEventType.BEFORE_ACTIVITY_CHECKIN) {
				fireEventBeforeCheckingInActivity(event.getActivity());
			} else 				
			if (event.getEventType() == VfsEventType.ACTIVITY_CREATED) {
				fireEventActivityCreated(event.getActivity());
			} else 				
			if (event.getEventType() == VfsEventType.ACTIVITY_DELETED) {
				fireEventActivityDeleted(event.getActivity(), event.getOldActivityState());
			} else 				
			if (event.getEventType() == VfsEventType.FOLDER_ITEMS_ACTIVITY_STATE_CHANGED) {
				// The stored folder item is converted back with asActivityRecordedFolderItem or
				// asGenericFolder, matching the kind of item the collector received for this event
				// type.
				fireEventFolderItemActivityStateChanged(event.getFolderItem().asActivityRecordedFolderItem(), 
						event.getFolderItemActivityState());
			} else 				
			if (event.getEventType() == VfsEventType.FOLDER_ITEMS_CONTENT_CHANGED) {
				// Content change events carry path, manager and reason in fields that have no
				// getters, and they leave the folder item null.
				fireEventFolderItemContentChanged(event.m_absoluteLocalPath, event.m_manager, event.m_reason);
			} else 				
			if (event.getEventType() == VfsEventType.FOLDER_ITEMS_LOCATION_STATE_CHANGED) {
				fireEventFolderItemLocationStateChanged(event.getFolderItem(), event.getFolderItemLocationState());
			} else 				
			if (event.getEventType() == VfsEventType.ITEMS_ADDED_OR_REMOVED_IN_FOLDER) {
				fireEventFolderItemsAddedOrRemoved(event.getFolderItem().asGenericFolder());
			} else 				
			if (event.getEventType() == VfsEventType.VERSION_CHANGED_ON_FOLDER_ITEM) {
				fireEventVersionChanged(event.getFolderItem().asActivityRecordedFolderItem(), event.getVersion());
			} else 				
			if (event.getEventType() == VfsEventType.ACTIVITY_ELEMENT_STATE_CHANGED) {
				fireEventActivityElementStateChanged(event.getActivityElement());
			} else 				
			if (event.getEventType() == VfsEventType.VERSION_DISCARDED) {
				fireEventVersionDiscarded(event.getFolderItem().asActivityRecordedFolderItem(), 
						                  event.getCollision(), event.getVersion());
			} else 				
			if (event.getEventType() == VfsEventType.MERGE_VERSION_CREATED) {
				fireEventMergeVersionCreated(event.getFolderItem().asActivityRecordedFolderItem(), event.getCollision());
			} else 				
			{
				// Every type the collector can record needs a branch here. A type without one
				// stops the replay at that event, and the events after it are not fired.
				throw new UnsupportedOperationException("Internal error: unknown event in internal event collection");
			}
		}
		
		// The collector is the same instance for every delayed listening period. It was emptied
		// above rather than replaced, so the next period starts with no earlier events.
		
	}

	/**
	 * <code>getInternalEventCollector()</code> returns internal event collector.
	 * @return internal event collector
	 */
	private VfsEventCollector getInternalEventCollector() {
		// Always the collector created with this handler.
		return m_eventCollector;
	}

	/**
	 * <code>addVfsManagerListener(IVfsManagerListener)</code> adds a listener which is informed about 
	 * created and released VfsManagers.
	 * @param listener IVfsManagerListener
	 */
	static void addVfsManagerListener(IVfsManagerListener listener) {
		// The manager listener set is static, so a listener added here is called for managers of
		// every handler instance until it is removed.
		m_vfsManagerListener.add(listener);
	}

    /**
     * <code>removeVfsManagerListener(IVfsManagerListener)</code> removes a previously added listener.
     * @param listener IVfsManagerListener
     */
	static void removeVfsManagerListener(IVfsManagerListener listener) {
		m_vfsManagerListener.remove(listener);
	}
	
	private static Iterator getVfsManagerListeners() {
		return m_vfsManagerListener.iterator();
	}

	/**
	 * <code>addActivityListener(IVfsActivityListener)</code> adds a listener which is informed about 
	 * changes on all Activities listing out to this LocalFileSystem.
	 * @param listener IVfsActivityListener
	 */
	void addActivityListener(IVfsActivityListener listener) {
		// The HashSet keeps one entry per equal listener. Adding one again has no effect, and a
		// single remove unregisters it. The order in which listeners are called is not defined.
		m_activityListeners.add(listener);
	}

    /**
     * <code>removeActivityListener(IVfsActivityListener)</code> removes a previously added listener.
     * @param listener IVfsActivityListener
     */
	void removeActivityListener(IVfsActivityListener listener) {
		m_activityListeners.remove(listener);
	}

	private Iterator getActivityListeners() {
		return m_activityListeners.iterator();
	}

	/**
	 * <code>addInternalActivityListener(IVfsActivityListener)</code> adds a listener which is informed about 
	 * changes on all Activities listing out to this LocalFileSystem.
	 * @param listener IVfsActivityListener
	 */
	private void addInternalActivityListener(IVfsActivityListener listener) {
		// Private, so within this class the internal sets are filled only from
		// startVfsInternalDelayedListening.
		m_internalActivityListeners.add(listener);
	}

    /**
     * <code>removeInternalActivityListener(IVfsActivityListener)</code> removes a previously added listener.
     * @param listener IVfsActivityListener
     */
	private void removeInternalActivityListener(IVfsActivityListener listener) {
		m_internalActivityListeners.remove(listener);
	}
	
    /**
     * <code>resetInternalActivityListeners()</code> removes previously added listeners.
     */
	private void resetInternalActivityListeners() {
		m_internalActivityListeners.clear();
	}

	private Iterator getInternalActivityListeners() {
		return m_internalActivityListeners.iterator();
	}

	/**
	 * <code>addFolderItemListener(IVfsFolderItemListener)</code> adds a listener which is informed about 
	 * changes on all FolderItems listing out to this LocalFileSystem.
	 * @param listener IVfsFolderItemListener
	 */
	void addFolderItemListener(IVfsFolderItemListener listener) {
		m_folderItemListeners.add(listener);
	}

    /**
     * <code>removeFolderItemListener(IVfsFolderItemListener)</code> removes a previously added listener.
     * @param listener IVfsFolderItemListener
     */
	void removeFolderItemListener(IVfsFolderItemListener listener) {
		m_folderItemListeners.remove(listener);
	}

	private Iterator getFolderItemListeners() {
		return m_folderItemListeners.iterator();
	}

	/**
	 * <code>addInternalFolderItemListener(IVfsFolderItemListener)</code> adds a listener which is informed about 
	 * changes on all FolderItems listing out to this LocalFileSystem.
	 * @param listener IVfsFolderItemListener
	 */
	private void addInternalFolderItemListener(IVfsFolderItemListener listener) {
		m_internalFolderItemListeners.add(listener);
	}

    /**
     * <code>removeInternalFolderItemListener(IVfsFolderItemListener)</code> removes a previously added listener.
     * @param listener IVfsFolderItemListener
     */
	private void removeInternalFolderItemListener(IVfsFolderItemListener listener) {
		m_internalFolderItemListeners.remove(listener);
	}
	
    /**
     * <code>resetInternalFolderItemListeners()</code> removes previously added listeners.
     */
	private void resetInternalFolderItemListeners() {
		m_internalFolderItemListeners.clear();
	}

	private Iterator getInternalFolderItemListeners() {
		return m_internalFolderItemListeners.iterator();
	}

	/**
	 * <code>addVersionListener(IVfsVersionListener)</code> adds a listener which is informed about 
	 * changes on all Versions listing out to this LocalFileSystem.
	 * @param listener IVfsVersionListener
	 */
	void addVersionListener(IVfsVersionListener listener) {
		m_versionListeners.add(listener);
	}

    /**
     * <code>removeVersionListener(IVfsVersionListener)</code> removes a previously added listener.
     * @param listener IVfsVersionListener
     */
	void removeVersionListener(IVfsVersionListener listener) {
		m_versionListeners.remove(listener);
	}

	private Iterator getVersionListeners() {
		return m_versionListeners.iterator();
	}

	/**
	 * <code>addInternalVersionListener(IVfsVersionListener)</code> adds a listener which is informed about 
	 * changes on all Versions listing out to this LocalFileSystem.
	 * @param listener IVfsVersionListener
	 */
	private void addInternalVersionListener(IVfsVersionListener listener) {
		m_internalVersionListeners.add(listener);
	}

    /**
     * <code>removeInternalVersionListener(IVfsVersionListener)</code> removes a previously added listener.
     * @param listener IVfsVersionListener
     */
	private void removeInternalVersionListener(IVfsVersionListener listener) {
		m_internalVersionListeners.remove(listener);
	}
	
    /**
     * <code>resetInternalVersionListeners()</code> removes previously added listeners.
     */
	private void resetInternalVersionListeners() {
		m_internalVersionListeners.clear();
	}
	
	private Iterator getInternalVersionListeners() {
		return m_internalVersionListeners.iterator();
	}
	
	/**
	 * <code>addCollisionListener(IVfsCollisionListener)</code> adds a listener which is informed about 
	 * changes on all Collisions listing out to this LocalFileSystem.
	 * @param listener IVfsCollisionListener
	 */
	void addCollisionListener(IVfsCollisionListener listener) {
		m_collisionListeners.add(listener);
    }

    /**
     * <code>removeCollisionListener(IVfsCollisionListener)</code> removes a previously added listener.
     * @param listener IVfsCollisionListener
     */
	void removeCollisionListener(IVfsCollisionListener listener) {
		m_collisionListeners.remove(listener);
	}

	private Iterator getCollisionListeners() {
		return m_collisionListeners.iterator();
	}

	/**
	 * <code>addInternalCollisionListener(IVfsCollisionListener)</code> adds a listener which is informed about 
	 * changes on all Collisions listing out to this LocalFileSystem.
	 * @param listener IVfsCollisionListener
	 */
	private void addInternalCollisionListener(IVfsCollisionListener listener) {
		m_internalCollisionListeners.add(listener);
	}

    /**
     * <code>removeInternalCollisionListener(IVfsCollisionListener)</code> removes a previously added listener.
     * @param listener IVfsCollisionListener
     */
	private void removeInternalCollisionListener(IVfsCollisionListener listener) {
		m_internalCollisionListeners.remove(listener);
	}
	
    /**
     * <code>resetInternalCollisionListeners()</code> removes previously added listeners.
     */
	private void resetInternalCollisionListeners() {
		m_internalCollisionListeners.clear();
	}
	
	private Iterator getInternalCollisionListeners() {
		return m_internalCollisionListeners.iterator();
	}
	

    /**
     * <code>fireEventVfsManagerCreated(VersionedFileSystemManager)</code> fires newly created 
     * VfsManager instance.
     * @param vfsManager the created manager
     */
    static void fireEventVfsManagerCreated(VersionedFileSystemManager vfsManager) { 

    	LOCATION.pathT("fireEventVfsManagerCreated", "calling listeners ({0}), " +
    			                          "new manager's hashCode={1}", 
    			                     new Object[] { new Integer(m_vfsManagerListener.size()),
    			                    		        new Integer(vfsManager.hashCode()) });
    	
    	long start;
    	Iterator listenerIterator = getVfsManagerListeners();
		while (listenerIterator.hasNext()) {
			
			IVfsManagerListener listener = (IVfsManagerListener)listenerIterator.next();
			// Timing starts separately for each listener. The elapsed time is logged in finally,
			// so a listener that throws an Exception is still timed.
			start = System.currentTimeMillis();
			try {
                listener.created(vfsManager);
            } catch (Exception e) {
                // Only Exception is caught. A failing listener is logged and the remaining
                // listeners are still called, but an Error thrown by a listener ends the loop.
                LogUtil.logException(LOCATION, e);
            } finally {
    			long elapsed = System.currentTimeMillis() - start;
                LogUtil.logElapsedTime(elapsed, new StringBuffer("IVfsManagerListener.created(")
                    .append(vfsManager.getCurrentContext()).append(") called on ")
                    .append(listener).toString());
    			
    		}
    	}	
    }

    /**
     * <code>fireEventVfsManagerReleased(VersionedFileSystemManager)</code> fires releasing of 
     * VfsManager instance.
     * @param vfsManager the released manager
     */
    static void fireEventVfsManagerReleased(VersionedFileSystemManager vfsManager) { 

    	// METHOD names the trace entries of this method.
    	final String METHOD = "fireEventVfsManagerReleased";
    	LOCATION.pathT(METHOD, "calling listeners ({0}), " +
    			                          "old manager's hashCode={1}", 
    			                     new Object[] { new Integer(m_vfsManagerListener.size()),
    			                    		        new Integer(vfsManager.hashCode()) });
    	
    	long start;
    	Iterator listenerIterator = getVfsManagerListeners();
		while (listenerIterator.hasNext()) {
			
			IVfsManagerListener listener = (IVfsManagerListener)listenerIterator.next();
			start = System.currentTimeMillis();
			try {
			    // The debug lines bracket each released call. A listener that never returns shows
			    // up as a "for listener" line with no matching "done" line.
			    LOCATION.debugT(METHOD, new StringBuffer("for listener: ").append(listener).toString());
			    listener.released(vfsManager);
			    LOCATION.debugT(METHOD, new StringBuffer("done for listener: ").append(listener).toString());
           } catch (Exception e) {
               LogUtil.logException(LOCATION, e);
           } finally {
                long elapsed = System.currentTimeMillis() - start;
                // The log text names the client here, while the created event logs the current
                // context.
                LogUtil.logElapsedTime(elapsed, new StringBuffer("IVfsManagerListener.released(")
                        .append(vfsManager.getClientName()).append(") called on ")
                        .append(listener).toString());
               
           }
		}	
    }

    /**
     * <code>fireEventActivityCreated(IVfsActivity)</code> fires newly created Activity.
     * @param IVfsActivity activity 
     */
    void fireEventActivityCreated(IVfsActivity activity) { 
    	
    	Iterator listenerIterator; 
    	// A non-empty internal set replaces the primary listeners rather than adding to them.
    	// While the event collector is registered, primary activity listeners get nothing now and
    	// receive the event only when it is replayed from the collector.
    	if (getInternalActivityListeners().hasNext()) {
    		listenerIterator = getInternalActivityListeners();
    	} else {
        	LOCATION.pathT("fireEventActivityCreated", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_activityListeners.size()) });
    		listenerIterator = getActivityListeners();
    	}
		while (listenerIterator.hasNext()) {
			
			IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
			try {
				listener.created(activity);
            } catch (Exception e) {
                // A listener that throws is logged, and the loop goes on with the next one.
                LogUtil.logException(LOCATION, e);
            }
    	}	
    }

    /**
     * <code>fireEventActivityDeleted(IVfsActivity, VfsActivityState)</code> fires deleting of an Activity.
     * @param IVfsActivity activity 
     */
    void fireEventActivityDeleted(IVfsActivity activity, VfsActivityState oldState) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalActivityListeners().hasNext()) {
    		listenerIterator = getInternalActivityListeners();
    	} else {
        	LOCATION.pathT("fireEventActivityDeleted", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_activityListeners.size()) });
    		listenerIterator = getActivityListeners();
    	}
		while (listenerIterator.hasNext()) {
			
			IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
			try {
				listener.deleted(activity, oldState);
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}
    }
    
    /**
     * <code>fireEventActivityItemsAddedOrRemoved(IVfsActivity)</code> fires adding or removing of items of an Activity.
     * @param IVfsActivity activity 
     */
    void fireEventActivityItemsAddedOrRemoved(IVfsActivity activity) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalActivityListeners().hasNext()) {
    		listenerIterator = getInternalActivityListeners();
    	} else {
        	LOCATION.pathT("fireEventActivityItemsAddedOrRemoved", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_activityListeners.size()) });
    		listenerIterator = getActivityListeners();
    	}
		while (listenerIterator.hasNext()) {
			
			IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
			try {
               listener.itemsAddedOrRemoved(activity);
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    /**
     * <code>fireEventBeforeCheckingInActivity(IVfsActivity)</code> fires an event before an Activity is checked in.
     * @param IVfsActivity activity 
     */
    void fireEventBeforeCheckingInActivity(IVfsActivity activity) { 
    	
    	LOCATION.pathT("fireEventBeforeCheckingInActivity", 
    			       "calling listeners ({0})", new Object[] { new Integer(m_activityListeners.size()) });
		// This event is never collected: it always reads the primary activity listeners, so they
		// get beforeCheckin immediately even while delayed listening is on.
		Iterator listenerIterator = getActivityListeners();
		while (listenerIterator.hasNext()) {
			
			IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
			try {
               listener.beforeCheckin(activity);
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    /**
     * <code>fireEventActivityStateChanged(IVfsActivity, VfsActivityState)</code> fires a change of state of an Activity.
     * @param IVfsActivity activity
     * @param VfsActivityState oldState 
     */
    void fireEventActivityStateChanged(IVfsActivity activity, VfsActivityState oldState) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalActivityListeners().hasNext()) {
    		listenerIterator = getInternalActivityListeners();
    	} else {
        	LOCATION.pathT("fireEventActivityStateChanged", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_activityListeners.size()) });
    		listenerIterator = getActivityListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
			try {
                listener.stateChanged(activity, oldState);
   		    } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    /**
     * <code>fireEventActivityNameOrDescriptionChanged(IVfsActivity)</code>.
     * @param IVfsActivity activity
     */
    void fireEventActivityNameOrDescriptionChanged(IVfsActivity activity) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalActivityListeners().hasNext()) {
    		// Unlike the other activity events, this path writes no trace line before calling the
    		// primary listeners.
    		listenerIterator = getInternalActivityListeners();
    	} else {
    		listenerIterator = getActivityListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
			try {
                listener.nameOrDescriptionChanged(activity);
   		    } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }
    
    /**
     * <code>fireEventFolderItemContentChanged(String, IVersionedFileSystemManager, ContentChangeReasons)</code> 
     * fires a change of content of a FolderItem.
     */
    void fireEventFolderItemContentChanged(String absoluteLocalPath, IVersionedFileSystemManager manager, IVfsFolderItemListener2.ContentChangeReasons reason) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalFolderItemListeners().hasNext()) {
    		listenerIterator = getInternalFolderItemListeners();
    	} else {
			LOCATION.pathT("fireEventFolderItemContentChanged", 
					       "calling {0} listeners", new Object[] { new Integer(m_folderItemListeners.size()) });
    		listenerIterator = getFolderItemListeners();
    	}
		while (listenerIterator.hasNext()) {
			
			// Entries are held as IVfsFolderItemListener. The collector is an
			// IVfsFolderItemListener2, so content changes are recorded while delayed listening is
			// on.
			IVfsFolderItemListener listener = (IVfsFolderItemListener)listenerIterator.next();
			try {
				// only IVfsFolderItemListener2 is informed about content changes
				if (listener instanceof IVfsFolderItemListener2) {
				    ((IVfsFolderItemListener2)listener).contentChanged(absoluteLocalPath, manager, reason);
				}
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    /**
     * <code>fireEventFolderItemLocationStateChanged(IVfsFolderItem, VfsFolderItemLocationState)</code> 
     * fires a change of locaton state of a FolderItem.
     */
    void fireEventFolderItemLocationStateChanged(IVfsFolderItem folderItem, VfsFolderItemLocationState oldState) { 
              
    	Iterator listenerIterator; 
    	if (getInternalFolderItemListeners().hasNext()) {
    		listenerIterator = getInternalFolderItemListeners();
    	} else {
        	LOCATION.pathT("fireEventFolderItemLocationStateChanged", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_folderItemListeners.size()) });
    		listenerIterator = getFolderItemListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsFolderItemListener listener = (IVfsFolderItemListener)listenerIterator.next();
			try {
                listener.locationStateChanged(folderItem, oldState);
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    /**
     * <code>fireEventFolderItemActivityStateChanged(IVfsActivityRecordedFolderItem, VfsFolderItemActivityState)</code> 
     * fires a change of an Activity state of a FolderItem.
     */
    void fireEventFolderItemActivityStateChanged(IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState oldState) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalFolderItemListeners().hasNext()) {
    		listenerIterator = getInternalFolderItemListeners();
    	} else {
        	LOCATION.pathT("fireEventFolderItemActivityStateChanged", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_folderItemListeners.size()) });
    		listenerIterator = getFolderItemListeners();
    	}
		while (listenerIterator.hasNext()) {
                 
			IVfsFolderItemListener listener = (IVfsFolderItemListener)listenerIterator.next();
			try {
                listener.activityStateChanged(folderItem, oldState);
   		    } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    /**
     * <code>fireEventFolderItemsAddedOrRemoved(IVfsGenericFolder)</code> fires a change
     * of items in a folder listed in the VFS.
     */
    void fireEventFolderItemsAddedOrRemoved(IVfsGenericFolder parentFolder) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalFolderItemListeners().hasNext()) {
    		listenerIterator = getInternalFolderItemListeners();
    	} else {
        	LOCATION.pathT("fireEventFolderItemsAddedOrRemoved", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_folderItemListeners.size()) });
    		listenerIterator = getFolderItemListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsFolderItemListener listener = (IVfsFolderItemListener)listenerIterator.next();
			try {
                listener.itemsAddedOrRemoved(parentFolder);
   		    } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    /**
     * <code>fireEventVersionChanged(IVfsActivityRecordedFolderItem, IVfsVersion)</code> 
     * fires change of Version of a FolderItem.
     */
    void fireEventVersionChanged(IVfsActivityRecordedFolderItem folderItem, IVfsVersion oldVersion) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalVersionListeners().hasNext()) {
    		listenerIterator = getInternalVersionListeners();
    	} else {
        	LOCATION.pathT("fireEventVersionChanged", "calling listeners ({0})", new Object[] { new Integer(m_versionListeners.size()) });
    		listenerIterator = getVersionListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsVersionListener listener = (IVfsVersionListener)listenerIterator.next();
			try {
                listener.versionOnFolderItemChanged(folderItem, oldVersion);
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }
    
    /**
     * <code>fireEventActivityElementStateChanged(IVfsActivityElement)</code> 
     * fires change of ActivityElement.
     * In case the 'internal' listener is registered, it is used, but the primary one is not informed.
     */
    void fireEventActivityElementStateChanged(IVfsActivityElement activityElement) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalVersionListeners().hasNext()) {
    		listenerIterator = getInternalVersionListeners();
    	} else {
        	LOCATION.pathT("fireEventActivityElementStateChanged", "calling listeners ({0})", new Object[] { new Integer(m_versionListeners.size()) });
    		listenerIterator = getVersionListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			Object listener = listenerIterator.next();
            
			// Only IVfsVersionListener2 instances receive element state changes, and plain version
			// listeners are skipped. The collector implements IVfsVersionListener2, so these
			// events are recorded while delayed listening is on.
			if (listener instanceof IVfsVersionListener2) {
				try {
					((IVfsVersionListener2)listener).stateOnActivityElementChanged(activityElement);
				} catch (Exception e) {
					LogUtil.logException(LOCATION, e);
				}
			}
		}	
    }
    
    /**
     * <code>fireEventVersionDiscarded(IVfsActivityRecordedFolderItem, IVfsCollision, IVfsVersion)</code>
     * fires discarding of a version on an integrate collision.
     */
    void fireEventVersionDiscarded(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision, IVfsVersion discardedVersion) { 
    	
    	Iterator listenerIterator; 
    	// The branch is chosen by testing the internal collision listeners. The event collector is
    	// not registered there, so collision events reach the primary listeners even while
    	// delayed listening is on.
    	if (getInternalCollisionListeners().hasNext()) {
    		listenerIterator = getInternalCollisionListeners();
    	} else {
        	LOCATION.pathT("fireEventVersionDiscarded", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_collisionListeners.size()) });
    		listenerIterator = getCollisionListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsCollisionListener listener = (IVfsCollisionListener)listenerIterator.next();
			try {
                // getAsIntegrateCollision is called inside the try, once per listener. If it
                // fails, the failure is logged and the call is repeated for the next listener.
                listener.versionOnIntegrateCollisionDiscarded(folderItem, collision.getAsIntegrateCollision(), discardedVersion);
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}
    }
    
    /**
     * <code>fireEventActiveVersionAccepted(IVfsActivityRecordedFolderItem, IVfsCheckinCollision)</code> 
     * fires Active Version accepted by a user.
     */
    void fireEventActiveVersionAccepted(IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalCollisionListeners().hasNext()) {
    		listenerIterator = getInternalCollisionListeners();
    	} else {
        	LOCATION.pathT("fireEventActiveVersionAccepted", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_collisionListeners.size()) });
    		listenerIterator = getCollisionListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsCollisionListener listener = (IVfsCollisionListener)listenerIterator.next();
			try {
                listener.activeVersionAccepted(folderItem, collision);
   		    } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    /**
     * <code>fireEventLocalVersionAccepted(IVfsActivityRecordedFolderItem, IVfsCheckinCollision)</code> 
     * fires Local Version accepted by a user.
     */
    void fireEventLocalVersionAccepted(IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalCollisionListeners().hasNext()) {
    		listenerIterator = getInternalCollisionListeners();
    	} else {
        	LOCATION.pathT("fireEventLocalVersionAccepted", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_collisionListeners.size()) });
    		listenerIterator = getCollisionListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsCollisionListener listener = (IVfsCollisionListener)listenerIterator.next();
			try {
                listener.localVersionAccepted(folderItem, collision);
   		    } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

	/**
	 * <code>fireEventMergeVersionCreated(IVfsActivityRecordedFolderItem, IVfsCollision)</code> 
	 * fires creation of a merge Version on an integrate collision.
	 */
	void fireEventMergeVersionCreated(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision) { 
    	
    	Iterator listenerIterator; 
    	if (getInternalCollisionListeners().hasNext()) {
    		listenerIterator = getInternalCollisionListeners();
    	} else {
        	LOCATION.pathT("fireEventMergeVersionCreated", 
        			       "calling listeners ({0})", new Object[] { new Integer(m_collisionListeners.size()) });
    		listenerIterator = getCollisionListeners();
    	}
		while (listenerIterator.hasNext()) {
            
			IVfsCollisionListener listener = (IVfsCollisionListener)listenerIterator.next();
			try {
				listener.mergeVersionOnIntegrateCollisionCreated(folderItem, collision.getAsIntegrateCollision());
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            }
		}	
    }

    
	/**
	 * Class <code>VfsEventCollector</code> collects VfsEvents which are sent to listeners.
	 * If delayed listening in VFS is turned on, all events are collected by this collector and the listeners
	 * are informed after delayed listening is turned off.
     */
    private static class VfsEventCollector implements IVfsActivityListener, IVfsFolderItemListener2, IVfsVersionListener2 {
    	
        /**
         * The recorded VfsEvent objects; insertion order is the replay order. The list is static
         * to no handler: it lives in the one collector instance its handler owns.
         */
        private ArrayList m_collectedEvents = new ArrayList();
        
        Iterator getCollectedEvents() {
        	return m_collectedEvents.iterator();
        }
        
        void reset() {
        	m_collectedEvents.clear();
        }
        
        /**
         * Each callback only appends an event. Nothing is passed on until fireCollectedEvents
         * replays the list.
         */
        public void beforeCheckin(IVfsActivity activity) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.BEFORE_ACTIVITY_CHECKIN, activity));
        }
        
        public void created(IVfsActivity activity) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_CREATED, activity));
        }
        
        public void deleted(IVfsActivity activity, VfsActivityState oldState) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_DELETED, activity, oldState));
        }
        
        public void itemsAddedOrRemoved(IVfsActivity activity) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_ITEMS_ADDED_OR_REMOVED, activity));
        }
        
        public void stateChanged(IVfsActivity activity, VfsActivityState oldState) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_STATE_CHANGED, activity, oldState));
        }

        public void nameOrDescriptionChanged(IVfsActivity activity) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_NAME_OR_DESCRIPTION_CHANGED, activity));
        }

		public void activityStateChanged(IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState oldState) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.FOLDER_ITEMS_ACTIVITY_STATE_CHANGED, folderItem, oldState));
        }
        
        public void itemsAddedOrRemoved(IVfsGenericFolder folder) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.ITEMS_ADDED_OR_REMOVED_IN_FOLDER, folder));
        }
        
        public void contentChanged(String absoluteLocalPath, IVersionedFileSystemManager manager, IVfsFolderItemListener2.ContentChangeReasons reason) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.FOLDER_ITEMS_CONTENT_CHANGED, absoluteLocalPath, manager, reason));
        }
        
        public void locationStateChanged(IVfsFolderItem folderItem, VfsFolderItemLocationState oldState) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.FOLDER_ITEMS_LOCATION_STATE_CHANGED, folderItem, oldState));
        }
        
        public void versionOnFolderItemChanged(IVfsActivityRecordedFolderItem folderItem, IVfsVersion oldVersion) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.VERSION_CHANGED_ON_FOLDER_ITEM, folderItem, oldVersion));
        }

        public void stateOnActivityElementChanged(IVfsActivityElement activityElement) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_ELEMENT_STATE_CHANGED, activityElement));
        }

        public void versionDicardedOnCollision(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision, IVfsVersion discardedVersion) {
        	m_collectedEvents.add(new VfsEvent(VfsEventType.VERSION_DISCARDED, folderItem, collision, discardedVersion));
        }
        
    	public void mergeVersionCreatedOnCollision(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision) { 
        	m_collectedEvents.add(new VfsEvent(VfsEventType.MERGE_VERSION_CREATED, folderItem, collision));
        }
    }
    
    
	/**
	 * Class <code>VfsEventType</code> identifies the kind of a collected VfsEvent.
     */
    private static class VfsEventType {
    	
    	private String m_event = null;
    	
        VfsEventType(String event) {
        	this.m_event = event;
        }
        
        /**
         * These constants are the only instances created. The identity comparison in
         * fireCollectedEvents depends on that.
         */
        static final VfsEventType ACTIVITY_CREATED = new VfsEventType("ACTIVITY_CREATED");
        static final VfsEventType ACTIVITY_DELETED = new VfsEventType("ACTIVITY_DELETED");
        static final VfsEventType ACTIVITY_ITEMS_ADDED_OR_REMOVED =  new VfsEventType("ACTIVITY_ITEMS_ADDED_OR_REMOVED");
        static final VfsEventType ACTIVITY_STATE_CHANGED = new VfsEventType("ACTIVITY_STATE_CHANGED");
        static final VfsEventType ACTIVITY_NAME_OR_DESCRIPTION_CHANGED = new VfsEventType("ACTIVITY_NAME_OR_DESCRIPTION_CHANGED");
        static final VfsEventType BEFORE_ACTIVITY_CHECKIN = new VfsEventType("BEFORE_ACTIVITY_CHECKIN");

        static final VfsEventType FOLDER_ITEMS_ACTIVITY_STATE_CHANGED = new VfsEventType("FOLDER_ITEMS_ACTIVITY_STATE_CHANGED");
        static final VfsEventType FOLDER_ITEMS_CONTENT_CHANGED = new VfsEventType("FOLDER_ITEMS_CONTENT_CHANGED");
        static final VfsEventType FOLDER_ITEMS_LOCATION_STATE_CHANGED = new VfsEventType("FOLDER_ITEMS_LOCATION_STATE_CHANGED");
        static final VfsEventType ITEMS_ADDED_OR_REMOVED_IN_FOLDER = new VfsEventType("ITEMS_ADDED_OR_REMOVED_IN_FOLDER");
        static final VfsEventType VERSION_CHANGED_ON_FOLDER_ITEM = new VfsEventType("VERSION_CHANGED_ON_FOLDER_ITEM");
        static final VfsEventType ACTIVITY_ELEMENT_STATE_CHANGED = new VfsEventType("ACTIVITY_ELEMENT_STATE_CHANGED");
        static final VfsEventType VERSION_DISCARDED = new VfsEventType("VERSION_DISCARDED");
        static final VfsEventType MERGE_VERSION_CREATED = new VfsEventType("MERGE_VERSION_CREATED ");
        
        /**
         * The name is only for display. Dispatch uses identity, not this string.
         */
        public String toString() {
        	return m_event;
        	 
        }
    }


	/**
	 * Class <code>VfsEvent</code> holds a collected event together with its data.
     */
    private static class VfsEvent {

    	/**
    	 * Each constructor sets the event type and only the fields for that kind of event. The
    	 * rest stay null, so a getter meant for another kind returns null.
    	 */
    	private VfsEventType m_eventType = null;
    	private IVfsActivity m_activity = null;
        private VfsActivityState m_oldActivityState = null;
        private IVfsFolderItem m_folderItem = null;
        private VfsFolderItemActivityState m_folderItemActivityState = null;
        private VfsFolderItemLocationState m_folderItemLocationState = null;
        private IVfsVersion m_version = null;
        private IVfsActivityElement m_activityElement = null;
        private IVfsCollision m_collision = null;

        private String m_absoluteLocalPath;
        private IVfsFolderItemListener2.ContentChangeReasons m_reason;
        private IVersionedFileSystemManager m_manager;
       
        VfsEvent(VfsEventType eventType, IVfsActivity activity) {
        	m_eventType = eventType;
        	m_activity = activity;
        }
        
        VfsEvent(VfsEventType eventType, IVfsActivity activity, VfsActivityState oldState) {
        	m_eventType = eventType;
        	m_activity = activity;
        	m_oldActivityState = oldState;
        }
        
        /**
         * The overloads are told apart by the declared types of the trailing arguments, for
         * example an activity state versus a location state. The folder item is always stored as
         * IVfsFolderItem.
         */
        VfsEvent(VfsEventType eventType, IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState oldState) {
         	m_eventType = eventType;
        	m_folderItem = folderItem;
        	m_folderItemActivityState = oldState;
        }
        
        VfsEvent(VfsEventType eventType, IVfsFolderItem folderItem, VfsFolderItemLocationState oldState) {
            m_eventType = eventType;
            m_folderItem = folderItem;
            m_folderItemLocationState = oldState;
        }
        
        /**
         * Used only for content changes. The folder item stays null, so replay reads the path,
         * manager and reason fields instead.
         */
        VfsEvent(VfsEventType eventType, String absoluteLocalPath, IVersionedFileSystemManager manager, IVfsFolderItemListener2.ContentChangeReasons reason) {
            m_eventType = eventType;
            m_absoluteLocalPath = absoluteLocalPath;
            m_manager = manager;
            m_reason = reason;
        }
        
        /**
         * A folder is stored in the folder item field. Replay turns it back with asGenericFolder.
         */
        VfsEvent(VfsEventType eventType, IVfsGenericFolder folder) {
        	m_eventType = eventType;
        	m_folderItem = folder;
        }
        
        VfsEvent(VfsEventType eventType,  IVfsActivityRecordedFolderItem folderItem, IVfsVersion oldVersion) {
        	m_eventType = eventType;
        	m_folderItem = folderItem;
        	m_version = oldVersion;
        }
        
        /**
         * The discarded version shares m_version with the old version of a version change. The
         * event type decides which meaning applies.
         */
        VfsEvent(VfsEventType eventType,  IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision, IVfsVersion discardedVersion) {
        	m_eventType = eventType;
        	m_folderItem = folderItem;
        	m_collision = collision;
        	m_version = discardedVersion;
        }
        
        VfsEvent(VfsEventType eventType,  IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision) {
        	m_eventType = eventType;
        	m_folderItem = folderItem;
        	m_collision = collision;
        }

        VfsEvent(VfsEventType eventType, IVfsActivityElement activityElement) {
        	m_eventType = eventType;
        	m_activityElement = activityElement;
        }
        
        /**
         * Compare the result with == against the VfsEventType constants.
         */
        VfsEventType getEventType() {
        	return m_eventType;
        }
        
        IVfsCollision getCollision() {
        	return m_collision;
        }
        
        IVfsActivity getActivity() {
        	return m_activity;
        }
        
        VfsActivityState getOldActivityState() {
        	return m_oldActivityState;
        }

        IVfsFolderItem getFolderItem() {
        	return m_folderItem;
        }
        
        VfsFolderItemActivityState getFolderItemActivityState() {
        	return m_folderItemActivityState;
        }
        
        VfsFolderItemLocationState getFolderItemLocationState() {
        	return m_folderItemLocationState;
        }
        
        IVfsVersion getVersion() {
        	return m_version;
        }
        
        IVfsActivityElement getActivityElement() {
        	return m_activityElement;
        }

   }
    
}
