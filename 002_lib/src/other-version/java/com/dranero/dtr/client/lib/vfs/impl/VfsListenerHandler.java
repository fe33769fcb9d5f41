/*
 * Dispatches versioned file system events to registered listeners, with a delayed mode that holds
 * events back and replays them later. Manager created and released listeners live in one static
 * set that every instance shares. Activity, folder item, version and collision listeners are kept
 * per instance in HashSets, and each kind has a matching internal set. Each fire method sends its
 * event to the internal set of its kind when that set is not empty, and otherwise to the external
 * set, so one call never reaches both groups. startVfsInternalDelayedListening puts the private
 * VfsEventCollector into the internal activity, folder item and version sets, so events are
 * recorded as VfsEvent objects instead of being delivered. stopVfsInternalDelayedListening empties
 * those sets and replays the recorded events in arrival order through the same fire methods, which
 * then reach the external listeners.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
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
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Instances share only m_vfsManagerListener and LOCATION; all other listener sets, the
 * delayed-listening flag and the event collector belong to each instance. Only start and stop of
 * delayed listening are synchronized on the instance; the add, remove and fire methods take no
 * lock.
 */
public class VfsListenerHandler 
{

    /**
     * Constructor of class VfsListenerHandler.
     */
    public VfsListenerHandler ()
    {
    }
    
    /**
     * Resets this instance. Removes the activity, folder item, version and collision listeners.
     */
    void reset ()
    {
        // Only the external activity, folder item, version and collision listeners are cleared.
        // The static manager listeners, the internal sets and any collected events stay as they
        // are.
        m_activityListeners.clear();
        m_folderItemListeners.clear();
        m_versionListeners.clear();
        m_collisionListeners.clear();
    } 
    
    /**
     * Returns true, if at least one listener for the internal use exists.</br>
     * 
     * @return true, if at least one listener for the internal use exists
     */
    boolean isVfsInternalDelayedListeningTurnedOn()
    {
        // Delayed listening counts as on when the flag is set or when any of the internal
        // activity, folder item or version sets holds a listener. The internal collision set is
        // not checked, so a listener there alone leaves this false.
        return (m_delayedListening || !m_internalActivityListeners.isEmpty() || !m_internalFolderItemListeners.isEmpty() || !m_internalVersionListeners.isEmpty());
    }

    /**
     * Adds all internal listeners
     */
    synchronized void startVfsInternalDelayedListening()
    {        
        // Returns without any change when delayed listening is already on. A second start
        // therefore neither re-adds the collector nor drops the events collected so far in the
        // current period.
        if(isVfsInternalDelayedListeningTurnedOn())
        {
            return;
        }
        
        m_delayedListening = true;
        
        // add listeners
        addInternalActivityListener(getInternalEventCollector());
        // The same collector instance joins all three internal sets, so activity, folder item and
        // version events land in one list in the order they were fired, whatever their kind.
        addInternalFolderItemListener(getInternalEventCollector());
        addInternalVersionListener(getInternalEventCollector());
    }
    
    /**
     * Removes all internal listeners<br>
     */
    synchronized void stopVfsInternalDelayedListening()
    {
        // A stop without a matching start returns here and fires nothing. Any events already in
        // the collector then stay there until a later start and stop pair replays them.
        if(!isVfsInternalDelayedListeningTurnedOn())
        {
            return;
        }
        
        // remove listeners
        pureStopVfsInternalDelayedListening();
        
        // fire collected events for external (non-internal) listeners
        fireCollectedEvents(getInternalEventCollector());        
    }
    
    /**
     * Clears the flag and the three internal sets. This must run before the collected events are
     * replayed: while the collector is still an internal listener, each fire method would route
     * the replayed event straight back into the collector instead of to the external listeners.
     */
    private void pureStopVfsInternalDelayedListening()
    {
        // remove listeners
        m_delayedListening = false;
        resetInternalActivityListeners();
        resetInternalFolderItemListeners();
        resetInternalVersionListeners();
        // internal collision listeners are kept
    }    
       
    /**
     * Not supported.
     */    
    void resetInternalListening()
    {
        // Always throws UnsupportedOperationException, whatever the current listening state, and
        // changes nothing.
        throw new UnsupportedOperationException();
    }    
    
    /**
     * Replays each recorded VfsEvent by calling the fire method for its type with the fields that
     * its VfsEvent constructor filled. The collector keeps events in an ArrayList, so they are
     * dispatched in the order they were recorded, and duplicates are replayed as often as they
     * were recorded.
     */
    private void fireCollectedEvents(VfsEventCollector eventCollector)
    {        
        // The events are copied out and the collector is emptied first, so events collected while
        // a listener starts delayed listening again stay for that new period.
        ArrayList collectedEvents = new ArrayList();
        for(Iterator eventIterator = eventCollector.getCollectedEvents(); eventIterator.hasNext(); )
        {
            collectedEvents.add(eventIterator.next());
        }
        eventCollector.reset();
        for(
                Iterator eventIterator = collectedEvents.iterator();
                eventIterator.hasNext();
                /* nothing */
            )
        {
            // Types are compared by reference, which works because each VfsEventType is a single
            // static instance. For example, a recorded ACTIVITY_STATE_CHANGED event holding
            // activity a and old state s becomes fireEventActivityStateChanged(a, s); with the
            // internal sets already emptied, that call reaches the external activity listeners.
            VfsEvent event = (VfsEvent)eventIterator.next();
            
            if(event.getEventType() == VfsEventType.ACTIVITY_ITEMS_ADDED_OR_REMOVED)
            {
                fireEventActivityItemsAddedOrRemoved(event.getActivity());
            }
            else if(event.getEventType() == VfsEventType.ACTIVITY_STATE_CHANGED)
            {
                fireEventActivityStateChanged(event.getActivity(), event.getOldActivityState());
            }
            else if(event.getEventType() == VfsEventType.ACTIVITY_NAME_OR_DESCRIPTION_CHANGED)
            {
                fireEventActivityNameOrDescriptionChanged(event.getActivity());
            }
            else if(event.getEventType() == VfsEventType.BEFORE_ACTIVITY_CHECKIN)
            {
                fireEventBeforeCheckingInActivity(event.getActivity());
            }
            else if(event.getEventType() == VfsEventType.ACTIVITY_CREATED)
            {
                fireEventActivityCreated(event.getActivity());
            }
            else if(event.getEventType() == VfsEventType.ACTIVITY_DELETED)
            {
                fireEventActivityDeleted(event.getActivity(), event.getOldActivityState());
            }
            else if(event.getEventType() == VfsEventType.FOLDER_ITEMS_ACTIVITY_STATE_CHANGED)
            {
                // The folder item was stored in the general IVfsFolderItem field, so it is
                // converted with asActivityRecordedFolderItem into the type the listener method
                // takes. The old folder item activity state comes from its own field.
                fireEventFolderItemActivityStateChanged(event.getFolderItem().asActivityRecordedFolderItem(), event.getFolderItemActivityState());
            }
            else if(event.getEventType() == VfsEventType.FOLDER_ITEMS_CONTENT_CHANGED)
            {
                // Content events keep their path, manager and reason in fields that have no
                // getters, so they are read directly here.
                fireEventFolderItemContentChanged(event.m_absoluteLocalPath, event.m_manager, event.m_reason);
            }
            else if(event.getEventType() == VfsEventType.FOLDER_ITEMS_LOCATION_STATE_CHANGED)
            {
                fireEventFolderItemLocationStateChanged(event.getFolderItem(), event.getFolderItemLocationState());
            }
            else if(event.getEventType() == VfsEventType.ITEMS_ADDED_OR_REMOVED_IN_FOLDER)
            {
                // ITEMS_ADDED_OR_REMOVED_IN_FOLDER stored a generic folder in m_folderItem, so it
                // is read back with asGenericFolder.
                fireEventFolderItemsAddedOrRemoved(event.getFolderItem().asGenericFolder());
            }
            else if(event.getEventType() == VfsEventType.VERSION_CHANGED_ON_FOLDER_ITEM)
            {
                fireEventVersionChanged(event.getFolderItem().asActivityRecordedFolderItem(), event.getVersion());
            }
            else if(event.getEventType() == VfsEventType.VERSION_DISCARDED)
            {
                // Replaying VERSION_DISCARDED calls fireEventVersionDiscarded. With the internal
                // version set empty by now, that call goes to the external collision listeners and
                // not to version listeners.
                fireEventVersionDiscarded(event.getFolderItem().asActivityRecordedFolderItem(), event.getCollision(), event.getVersion());
            }
            else if(event.getEventType() == VfsEventType.MERGE_VERSION_CREATED)
            {
                fireEventMergeVersionCreated(event.getFolderItem().asActivityRecordedFolderItem(), event.getCollision());
            }
            else if(event.getEventType() == VfsEventType.ACTIVE_VERSION_ACCEPTED)
            {
                // The two accepted-version types keep their collision in m_checkinCollision, not
                // m_collision, because the collector built them with the IVfsCheckinCollision
                // constructor; getCollision would return null for them.
                fireEventActiveVersionAccepted(event.getFolderItem().asActivityRecordedFolderItem(), event.m_checkinCollision);
            }
            else if(event.getEventType() == VfsEventType.LOCAL_VERSION_ACCEPTED)
            {
                fireEventLocalVersionAccepted(event.getFolderItem().asActivityRecordedFolderItem(), event.m_checkinCollision);
            }
            else
            { 
                // The events after the unknown one are not fired.
                throw new UnsupportedOperationException("Internal error: unknown event in internal event collection");
            }
        }
    }    
    
    /**
     * Returns the one collector created with this handler; it is reused across all
     * delayed-listening periods.
     */
    private VfsEventCollector getInternalEventCollector()
    {
        return m_eventCollector;
    } 
    
    
    
    //  common for all vfs managers listeners
    
        
    static void addVfsManagerListener (IVfsManagerListener listener)
    {
        // The set is static, so a listener added here is called for every manager created or
        // released through any handler. A listener equal to one already present is not added
        // twice, because HashSet compares with equals and hashCode.
        m_vfsManagerListener.add(listener);
    }

    /**
     * Removal also goes by equals and hashCode, so removing a listener that was never added does
     * nothing.
     */
    static void removeVfsManagerListener (IVfsManagerListener listener)
    {
        m_vfsManagerListener.remove(listener);
    }
    
    /**
     * Iterators over these HashSets give no defined order, so listeners of one kind are called in
     * an unspecified order, here and in every fire method below.
     */
    private static Iterator getVfsManagerListeners ()
    {
        return m_vfsManagerListener.iterator();
    }        
        
    
    
    // class data for each vfs manager

    void addActivityListener (IVfsActivityListener listener)
    {
        // External activity listeners are called only while the internal activity set is empty,
        // which means never during delayed listening.
        m_activityListeners.add(listener);
    }

    void removeActivityListener (IVfsActivityListener listener)
    {
        m_activityListeners.remove(listener);
    }    
    
    private Iterator getActivityListeners ()
    {
        return m_activityListeners.iterator();
    }
    
    // internal activity listener
    
    private void addInternalActivityListener (IVfsActivityListener listener)
    {
        // Within this class, only startVfsInternalDelayedListening calls this, and it always
        // passes the collector.
        m_internalActivityListeners.add(listener);
    }
    
    private void removeInternalActivityListener (IVfsActivityListener listener)
    {
        m_internalActivityListeners.remove(listener);
    } 
    
    private void resetInternalActivityListeners ()
    {
        m_internalActivityListeners.clear();
    }     
    
    private Iterator getInternalActivityListeners ()
    {
        return m_internalActivityListeners.iterator();
    }
    
    // folder item listeners iteration   
    
    void addFolderItemListener (IVfsFolderItemListener listener)
    {
        // External folder item listeners. A plain IVfsFolderItemListener still receives every
        // folder item event except content changes, which reach only IVfsFolderItemListener2
        // implementations.
        m_folderItemListeners.add(listener);
    }

    void removeFolderItemListener (IVfsFolderItemListener listener)
    {
        m_folderItemListeners.remove(listener);
    }    
    
    private Iterator getFolderItemListeners ()
    {
        return m_folderItemListeners.iterator();
    }
    
    // internal folderitem listeners
    
    private void addInternalFolderItemListener (IVfsFolderItemListener listener)
    {
        m_internalFolderItemListeners.add(listener);
    }
    
    private void removeInternalFolderItemListener (IVfsFolderItemListener listener)
    {
        m_internalFolderItemListeners.remove(listener);
    } 
    
        
    private void resetInternalFolderItemListeners ()
    {
        m_internalFolderItemListeners.clear();
    }     
     
    private Iterator getInternalFolderItemListeners ()
    {
        return m_internalFolderItemListeners.iterator();
    }    

    
    // version listeners iteration
        
    void addVersionListener (IVfsVersionListener listener)
    {
        // External version listeners receive only versionOnFolderItemChanged. The discarded, merge
        // and accepted events are sent to collision listeners, even though their routing tests the
        // version sets.
        m_versionListeners.add(listener);
    }

    void removeVersionListener (IVfsVersionListener listener)
    {
        m_versionListeners.remove(listener);
    }    
    
    private Iterator getVersionListeners ()
    {
        return m_versionListeners.iterator();
    }  
    
    // internal version listeners
    
    private void addInternalVersionListener (IVfsVersionListener listener)
    {
        m_internalVersionListeners.add(listener);
    }
    
    private void removeInternalVersionListener (IVfsVersionListener listener)
    {
        m_internalVersionListeners.remove(listener);
    } 
    
        
    private void resetInternalVersionListeners ()
    {
        m_internalVersionListeners.clear();
    }     
    
    private Iterator getInternalVersionListeners ()
    {
        return m_internalVersionListeners.iterator();
    } 
    
    
    // collision listeners begin
    
    void addCollisionListener (IVfsCollisionListener listener)
    {
        // External collision listeners receive their events only when no internal version listener
        // is registered, because the collision fire methods test the internal version set and not
        // the collision set.
        m_collisionListeners.add(listener);
    }
    
    void removeCollisionListener (IVfsCollisionListener listener)
    {
        m_collisionListeners.remove(listener);
    }
    
    private Iterator getCollisionListeners ()
    {
        return m_collisionListeners.iterator();
    } 
    
    // internal collision listeners
    
    private void addInternalCollisionListener (IVfsCollisionListener listener)
    {
        m_internalCollisionListeners.add(listener);
    }
    
    private void removeInternalCollisionListener (IVfsCollisionListener listener)
    {
        m_internalCollisionListeners.remove(listener);
    } 
    
            
    private void resetInternalCollisionListeners ()
    {
        m_internalCollisionListeners.clear();
    }     
     
    private Iterator getInternalCollisionListeners ()
    {
        return m_internalCollisionListeners.iterator();
    }    
    
    // manager created released listeners   
        
    static void fireEventVfsManagerCreated (VersionedFileSystemManager vfsManager)
    {
        // Static, like the released event, so the listener count logged here is the size of the
        // shared set, whichever handler fires.
        LOCATION.pathT (
            "fireEventVfsManagerCreated",
            "calling listeners ({0}), new manager's hashCode={1}",
            new Object[] {
                new Integer(m_vfsManagerListener.size()),
                new Integer(vfsManager.hashCode())
            }
        );
        // notify all vfs manager listeners
        for (
            Iterator listenerIterator = getVfsManagerListeners();
            listenerIterator.hasNext(); 
            // step
        ) {
            IVfsManagerListener listener = (IVfsManagerListener)listenerIterator.next();

            // Timing is started for each listener and logged in the finally block, so the elapsed
            // time is recorded even when created throws. An Exception is logged and the loop moves
            // on to the next listener.
            long timeBefore = System.currentTimeMillis();
            
            try {
                listener.created(vfsManager);
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            } finally {
                long elapsedTimeMillis;
                elapsedTimeMillis = System.currentTimeMillis()-timeBefore;
                LogUtil.logElapsedTime(
                    elapsedTimeMillis,
                    "IVfsManagerListener.created(" + vfsManager.getCurrentContext() + ") called on " + listener
                );
            }
        }
    }    
    
    
    static void fireEventVfsManagerReleased (VersionedFileSystemManager vfsManager)
    {
        // The constant keeps the method name consistent across the trace and debug lines below.
        final String METHOD = "fireEventVfsManagerReleased";
        LOCATION.pathT(
            METHOD, 
            "calling listeners ({0}), old manager's hashCode={1}", 
            new Object[] {
                new Integer(m_vfsManagerListener.size()),
                new Integer(vfsManager.hashCode())
            }
        );
        // notify all vfs manager listeners
        for (
            Iterator listenerIterator = getVfsManagerListeners();
            listenerIterator.hasNext(); 
            // step
        ) {
            IVfsManagerListener listener = (IVfsManagerListener)listenerIterator.next();

            long timeBefore = System.currentTimeMillis();
            
            try {
                // The debug lines before and after the call show whether a released listener
                // returned, because an exception skips the second line and goes to the catch.
                LOCATION.debugT(METHOD, "for listener: " + listener);
                listener.released(vfsManager);
                LOCATION.debugT(METHOD, "done for listener: " + listener);
            } catch (Exception e) {
                LogUtil.logException(LOCATION, e);
            } finally {
                long elapsedTimeMillis;
                elapsedTimeMillis = System.currentTimeMillis()-timeBefore;
                LogUtil.logElapsedTime(
                    elapsedTimeMillis,
                    "IVfsManagerListener.released(" + vfsManager.getClientName() + ") called on " + listener
                );
            }
        }
    }    
    
    
    // fires
    
    /**
     * Fires event that a new activity was created
     * 
     * @param newActivity the created activity
     */
    void fireEventActivityCreated(IVfsActivity newActivity)
    {
        Iterator listenerIterator;
        // A non-empty internal set takes the event alone. During delayed listening the collector
        // records the new activity here, and the external listeners hear nothing until the stop
        // replays it.
        if(getInternalActivityListeners().hasNext())
        {
            listenerIterator = getInternalActivityListeners();
        }
        else
        {
            // The pathT trace with the listener count is written only on the external branch;
            // dispatch to internal listeners leaves no trace.
            LOCATION.pathT(
                "fireEventActivityCreated",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_activityListeners.size())}
            );
            listenerIterator = getActivityListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
            
            try
            {
                listener.created(newActivity);
            }
            catch(Exception e)
            {
                // An exception from one listener is logged and the loop goes on with the rest.
                // Errors are not caught, so an Error ends the dispatch for all remaining
                // listeners.
                LogUtil.logException(LOCATION, e);
            }
        }        
    }
    
    /**
     * Fires event that activity was deleted
     * 
     * @param oldActivity the deleted activity
     */
    void fireEventActivityDeleted(IVfsActivity oldActivity, VfsActivityState oldState)
    {
        Iterator listenerIterator;
        // The old state is handed on unchanged. During delayed listening the collector stores it,
        // so the replayed deletion carries the state seen when the event was first fired.
        if(getInternalActivityListeners().hasNext())
        {
            listenerIterator = getInternalActivityListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventActivityDeleted",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_activityListeners.size())}
            );
            listenerIterator = getActivityListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
            
            try
            {
                listener.deleted(oldActivity, oldState);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }    
    
    /**
     * Fires event activity adds or removes folder items.
     * 
     * @param activity Activity which changes folder items.
     */
    void fireEventActivityItemsAddedOrRemoved(IVfsActivity activity)
    {
        Iterator listenerIterator;
        // Same routing as fireEventActivityCreated: internal activity listeners when present,
        // otherwise the external ones.
        if(getInternalActivityListeners().hasNext())
        {
            listenerIterator = getInternalActivityListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventActivityItemsAddedOrRemoved",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_activityListeners.size())}
            );
            listenerIterator = getActivityListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
            
            try
            {
                listener.itemsAddedOrRemoved(activity);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }    
    
    /**
     * Fires event that a given activity calls
     * checkin soon.
     * 
     * @param activity The activity calling checkin
     */
    void fireEventBeforeCheckingInActivity(IVfsActivity activity)
    {
        Iterator listenerIterator;
        // Before-checkin events are also held back during delayed listening, so the external
        // listeners get this call only at replay, after the point the event was fired.
        if(getInternalActivityListeners().hasNext())
        {
            listenerIterator = getInternalActivityListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventBeforeCheckingInActivity",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_activityListeners.size())}
            );
            listenerIterator = getActivityListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
            
            try
            {
                listener.beforeCheckin(activity);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }        
    
    /**
     * Fires event that the state of an activity has changed.
     * 
     * @param activity Activity, which state has changed.
     * @param oldState Previous activity state.
     */
    void fireEventActivityStateChanged(IVfsActivity activity, VfsActivityState oldState)
    {
        Iterator listenerIterator;
        // Same routing as the other activity events; while delayed, the collector stores the
        // activity together with oldState.
        if(getInternalActivityListeners().hasNext())
        {
            listenerIterator = getInternalActivityListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventActivityStateChanged",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_activityListeners.size())}
            );
            listenerIterator = getActivityListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
            
            try
            {
                listener.stateChanged(activity, oldState);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }
    }
    
    /**
     * Fires event that the name or the description of an
     * activity has changed.
     * 
     * @param activity Changed activity
     */
    void fireEventActivityNameOrDescriptionChanged(IVfsActivity activity)
    {
         // Chooses between the internal and external sets inline with the ternary, using the same
         // test as the other activity fires. Unlike them, this method writes no pathT trace.
         for(Iterator listenerIterator = getInternalActivityListeners().hasNext()  ? getInternalActivityListeners() : getActivityListeners(); listenerIterator.hasNext(); )
        {
            IVfsActivityListener listener = (IVfsActivityListener)listenerIterator.next();
            
            try
            {
                listener.nameOrDescriptionChanged(activity);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }
    
    
    /**
     * Fires event that the contents of an Items has been modified.
     * 
     * @param absoluteLocalPath the path to the item
     * @param manager the manager
     * @param reason the reason for the change
     */    
    void fireEventFolderItemContentChanged(String absoluteLocalPath, IVersionedFileSystemManager manager, IVfsFolderItemListener2.ContentChangeReasons reason)
    {
        Iterator listenerIterator;
        // Routing depends on the internal folder item set. The collector implements
        // IVfsFolderItemListener2, so it passes the instanceof check below and records the content
        // change.
        if(getInternalFolderItemListeners().hasNext())
        {
            listenerIterator = getInternalFolderItemListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventFolderItemContentChanged",
                "calling {0} listeners", 
                new Object[] {new Integer(m_folderItemListeners.size())}
            );
            listenerIterator = getFolderItemListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsFolderItemListener listener = (IVfsFolderItemListener)listenerIterator.next();
            try
            {
              // Listeners that implement only IVfsFolderItemListener are skipped here without any
              // log entry.
              if(listener instanceof IVfsFolderItemListener2)
              {
                  ((IVfsFolderItemListener2)listener).contentChanged(absoluteLocalPath, manager, reason);
              }
            }
            catch(Exception e)
            {
              LogUtil.logException(LOCATION, e);
            }
        }                
    }    
    
    /**
     * Fires event that location state of a folder item has
     * changed.
     * 
     * @param folderItem Changed folder item
     * @param oldState Previous state of the FolderItem.
     */
    void fireEventFolderItemLocationStateChanged(IVfsFolderItem folderItem, VfsFolderItemLocationState oldState)
    {
        Iterator listenerIterator;
        // Same routing on the internal folder item set, which holds the collector during delayed
        // listening.
        if(getInternalFolderItemListeners().hasNext())
        {
            listenerIterator = getInternalFolderItemListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventFolderItemLocationStateChanged",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_folderItemListeners.size())}
            );
            listenerIterator = getFolderItemListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsFolderItemListener listener = (IVfsFolderItemListener)listenerIterator.next();
            
            try
            {
                listener.locationStateChanged(folderItem, oldState);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }    
    
    /**
     * Fires event that the state of the activity of a folder
     * item has changed
     * 
     * @param folderItem Changed folder item.
     * @param oldState Previous activity state of this FolderItem.
     */
    void fireEventFolderItemActivityStateChanged(IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState oldState)
    {
        Iterator listenerIterator;
        // The folder item's activity state change follows the folder item sets, not the activity
        // sets, even though it concerns activity state.
        if(getInternalFolderItemListeners().hasNext())
        {
            listenerIterator = getInternalFolderItemListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventFolderItemActivityStateChanged",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_folderItemListeners.size())}
            );
            listenerIterator = getFolderItemListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsFolderItemListener listener = (IVfsFolderItemListener)listenerIterator.next();
            
            try
            {
                listener.activityStateChanged(folderItem, oldState);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }    
    
    /**
     * Fires event that items have been added or removed from a
     * generic folder.
     * 
     * @param folder Affected generic folder.
     */
    void fireEventFolderItemsAddedOrRemoved(IVfsGenericFolder folder)
    {
        Iterator listenerIterator;
        // Folder additions and removals follow the same folder item routing; the collector stores
        // the folder for replay.
        if(getInternalFolderItemListeners().hasNext())
        {
            listenerIterator = getInternalFolderItemListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventFolderItemsAddedOrRemoved",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_folderItemListeners.size())}
            );
            listenerIterator = getFolderItemListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsFolderItemListener listener = (IVfsFolderItemListener)listenerIterator.next();
            
            try
            {
                listener.itemsAddedOrRemoved(folder);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }    
    
    /**
     * Fires event that a Version on a folder has changed its Status
     * 
     * @param activityRecordedFolderItem ActivityRecordedFolderItem the state change is made 
     * @param oldVersion The version this folder item referrs to before the change
     */    
    void fireEventVersionChanged(IVfsActivityRecordedFolderItem activityRecordedFolderItem, IVfsVersion oldVersion)
    {
        Iterator listenerIterator;
        // Routes by the internal version set, which the collector joins, so version changes during
        // delayed listening are recorded for replay.
        if(getInternalVersionListeners().hasNext())
        {
            listenerIterator = getInternalVersionListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventVersionChanged",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_versionListeners.size())}
            );
            listenerIterator = getVersionListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsVersionListener listener = (IVfsVersionListener)listenerIterator.next();
            
            try
            {
                listener.versionOnFolderItemChanged(activityRecordedFolderItem,oldVersion);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }
    
    /**
     * Fires event that a Version would have been pointed from a Folder.Item
     * but got discarded due to IntegrateIntegrationCollision.
     * 
     * @param activityRecordedFolderItem FolderItem the discarded Version would have belonged to
     * @param collision the collision whereat the version had to be discarded
     * @param discardedVersion the version that had to be discarded
     */
    void fireEventVersionDiscarded(IVfsActivityRecordedFolderItem activityRecordedFolderItem, IVfsCollision collision, IVfsVersion discardedVersion)
    {
        Iterator listenerIterator;
        // While internal version listeners exist, the event is written straight to the collector,
        // because VfsEventCollector is not a collision listener, and then only the internal
        // collision listeners are iterated. Otherwise the external collision listeners are called.
        if(getInternalVersionListeners().hasNext())
        {
            getInternalEventCollector().versionDicardedOnCollision(activityRecordedFolderItem, collision, discardedVersion);
            listenerIterator = getInternalCollisionListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventVersionDiscarded",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_collisionListeners.size())}
            );
            listenerIterator = getCollisionListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsCollisionListener listener = (IVfsCollisionListener)listenerIterator.next();
            
            try
            {
                // The listener receives the integrate-collision view from getAsIntegrateCollision,
                // while the collector stored the general collision; at replay the conversion is
                // made here again.
                listener.versionOnIntegrateCollisionDiscarded(activityRecordedFolderItem, collision.getAsIntegrateCollision(), discardedVersion);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }        
    }
    
    /**
     * Fires event that a ActiveVersion is accepted at a given Collision
     * due to overwriting local changes.
     * 
     * @param folderItem FolderItem on which the Collision would have occured
     * @param collision Collision which gets resolved
     */
    void fireEventActiveVersionAccepted(IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision)
    {
        Iterator listenerIterator;
        // Same pattern as fireEventVersionDiscarded: the collector records the event through its
        // package method activeVersionAccepted, then only the internal collision listeners are
        // called.
        if(getInternalVersionListeners().hasNext())
        {
            getInternalEventCollector().activeVersionAccepted(folderItem, collision);
            listenerIterator = getInternalCollisionListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventActiveVersionAccepted",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_collisionListeners.size())}
            );
            listenerIterator = getCollisionListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsCollisionListener listener = (IVfsCollisionListener)listenerIterator.next();
            
            try
            {
                // The checkin collision is passed as given, with no conversion, unlike the
                // discarded and merge events.
                listener.activeVersionAccepted(folderItem, collision);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }
    }
    
    /**
     * Fires event that a local Version is accepted at a give collsion.
     * 
     * @param folderItem FolderItem on which the Collision would have occured
     * @param collision Collision which gets resolved
     */
    void fireEventLocalVersionAccepted(IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision)
    {
        Iterator listenerIterator;
        // Recorded through the collector's localVersionAccepted while internal version listeners
        // exist; otherwise the external collision listeners are called.
        if(getInternalVersionListeners().hasNext())
        {
            getInternalEventCollector().localVersionAccepted(folderItem, collision);
            listenerIterator = getInternalCollisionListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventLocalVersionAccepted",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_collisionListeners.size())}
            );
            listenerIterator = getCollisionListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsCollisionListener listener = (IVfsCollisionListener)listenerIterator.next();
            
            try
            {
                listener.localVersionAccepted(folderItem, collision);
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }
    }    
    
    /**
     * Fires event that a new MergeVersion was created by resolving a Collision
     * 
     * @param folderItem FolderItem on which the Collision would have occured
     * @param collision Collision that was resolved using MergeVersion
     */
    void fireEventMergeVersionCreated(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision)
    {
        Iterator listenerIterator;
        // Recorded through mergeVersionCreatedOnCollision while internal version listeners exist,
        // in the same order and with the same routing as the other collision events.
        if(getInternalVersionListeners().hasNext())
        {
            getInternalEventCollector().mergeVersionCreatedOnCollision(folderItem, collision);
            listenerIterator = getInternalCollisionListeners();
        }
        else
        {
            LOCATION.pathT(
                "fireEventMergeVersionCreated",
                "calling listeners ({0})", 
                new Object[] {new Integer(m_collisionListeners.size())}
            );
            listenerIterator = getCollisionListeners();
        }
        while(listenerIterator.hasNext())
        {
            IVfsCollisionListener listener = (IVfsCollisionListener)listenerIterator.next();
            
            try
            {
                // Converts with getAsIntegrateCollision, as fireEventVersionDiscarded does.
                listener.mergeVersionOnIntegrateCollisionCreated(folderItem, collision.getAsIntegrateCollision());
            }
            catch(Exception e)
            {
                LogUtil.logException(LOCATION, e);
            }
        }
    }    

    /**
     * Logging location of this class.
     */
    private static final Location LOCATION 
        = Location.getLocation(VfsListenerHandler.vfsListenerHandlerClass == null ? (VfsListenerHandler.vfsListenerHandlerClass = classForName("com.dranero.dtr.client.lib.vfs.impl.VfsListenerHandler")) : VfsListenerHandler.vfsListenerHandlerClass);
    // cached class object used for LOCATION
    static Class vfsListenerHandlerClass;

    /**
     * Static add, remove and the two static fire methods all use this one set, shared by every
     * handler instance.
     */
    static private HashSet m_vfsManagerListener = new HashSet();;

    /**
     * This and the three external sets below are what reset clears.
     */
    private HashSet        m_activityListeners = new HashSet();

    private HashSet        m_folderItemListeners = new HashSet();

    private HashSet        m_versionListeners = new HashSet();

    private HashSet        m_collisionListeners = new HashSet();

    /**
     * The fire methods check these internal sets first; a non-empty set takes its kind of event
     * away from the matching external set.
     */
    private HashSet m_internalActivityListeners = new HashSet();
    private HashSet m_internalFolderItemListeners = new HashSet();
    private HashSet m_internalVersionListeners = new HashSet();
    /**
     * Not cleared by pureStopVfsInternalDelayedListening or reset, so a listener placed here stays
     * across delayed-listening periods.
     */
    private HashSet m_internalCollisionListeners = new HashSet();    
    /**
     * Set by start and cleared by pureStopVfsInternalDelayedListening; both run under the instance
     * lock.
     */
    private boolean m_delayedListening;
    
    /**
     * One collector per handler, reused across delayed-listening periods and emptied by
     * fireCollectedEvents before it replays.
     */
    private VfsEventCollector m_eventCollector = new VfsEventCollector();
    
    /**
     * Collects the events received while delayed listening is turned on.
     */
    private static class VfsEventCollector implements IVfsActivityListener, IVfsFolderItemListener2, IVfsVersionListener 
    {
        /**
         * Starts with an empty list. Each callback below appends exactly one VfsEvent, so list
         * order is the order in which events arrived.
         */
        VfsEventCollector()
        {
          m_collectedEvents = new ArrayList();
        }
        
        Iterator getCollectedEvents()
        {
            // Returns an iterator over the live list, which is why fireCollectedEvents copies the
            // events out before calling reset.
            return m_collectedEvents.iterator();
        }               
        
        void reset()
        {
            m_collectedEvents.clear();
        }                        

        //from IVfsActivityListener 
        
        public void beforeCheckin(IVfsActivity activity)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.BEFORE_ACTIVITY_CHECKIN, activity));
        }

        public void created(IVfsActivity activity)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_CREATED, activity));
        }

        public void deleted(IVfsActivity activity, VfsActivityState oldState)
        {
            // Deleted events keep the old activity state so that the replay can pass it on to
            // listener.deleted.
            m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_DELETED, activity, oldState));
        }

        public void itemsAddedOrRemoved(IVfsActivity activity)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_ITEMS_ADDED_OR_REMOVED, activity));
        }        
        
        public void stateChanged(IVfsActivity activity, VfsActivityState oldState)
        {
            // Uses the three-argument activity constructor, which stores the old state in
            // m_oldActivityState.
            m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_STATE_CHANGED, activity, oldState));
        }        
        
        public void nameOrDescriptionChanged(IVfsActivity activity)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVITY_NAME_OR_DESCRIPTION_CHANGED, activity));
        }
            
        // from IVfsFolderItemListener2
        
        public void activityStateChanged(IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState oldState)
        {
            // The argument types select the folder item activity state constructor, which stores
            // the old state in m_folderItemActivityState.
            m_collectedEvents.add(new VfsEvent(VfsEventType.FOLDER_ITEMS_ACTIVITY_STATE_CHANGED, folderItem, oldState));
        }

        public void itemsAddedOrRemoved(IVfsGenericFolder folder)
        {
            // The folder is stored in m_folderItem, and the replay reads it back with
            // asGenericFolder.
            m_collectedEvents.add(new VfsEvent(VfsEventType.ITEMS_ADDED_OR_REMOVED_IN_FOLDER, folder));
        }
        
        public void contentChanged(String absoluteLocalPath, IVersionedFileSystemManager manager, IVfsFolderItemListener2.ContentChangeReasons reason)
        {
            // Content changes store the path, manager and reason instead of a folder item.
            m_collectedEvents.add(new VfsEvent(VfsEventType.FOLDER_ITEMS_CONTENT_CHANGED, absoluteLocalPath, manager, reason));
        }

        public void locationStateChanged(IVfsFolderItem folderItem, VfsFolderItemLocationState oldState)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.FOLDER_ITEMS_LOCATION_STATE_CHANGED, folderItem, oldState));
        }
        
        // from IVfsVersionListener
        
        public void versionOnFolderItemChanged(IVfsActivityRecordedFolderItem folderItem, IVfsVersion oldVersion)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.VERSION_CHANGED_ON_FOLDER_ITEM, folderItem, oldVersion));
        }
        
        public void versionDicardedOnCollision(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision, IVfsVersion discardedVersion)
        {
            // fireEventVersionDiscarded calls this directly while internal version listeners
            // exist; the collision and the discarded version are both kept for replay.
            m_collectedEvents.add(new VfsEvent(VfsEventType.VERSION_DISCARDED, folderItem, collision, discardedVersion));
        }
        
        public void mergeVersionCreatedOnCollision(IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.MERGE_VERSION_CREATED, folderItem, collision));
        }        
        
        /**
         * Package-level, not public, so this is a plain helper called from
         * fireEventActiveVersionAccepted rather than a listener callback.
         */
        void activeVersionAccepted(IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.ACTIVE_VERSION_ACCEPTED, folderItem, collision));
        }
        
        void localVersionAccepted(IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision)
        {
            m_collectedEvents.add(new VfsEvent(VfsEventType.LOCAL_VERSION_ACCEPTED, folderItem, collision));
        }
        
        /**
         * ArrayList keeps insertion order and allows duplicates, so the same event fired twice is
         * replayed twice.
         */
        private ArrayList m_collectedEvents;
    }  
    
    /**
     * Holds one recorded event. Each constructor fills the event type plus the fields its kind
     * needs and leaves all others null, and fireCollectedEvents reads only the fields that match
     * the type.
     */
    private static class VfsEvent
    {
        VfsEvent(VfsEventType eventType, IVfsActivity activity)
        {
            m_eventType = eventType;
            m_activity = activity;        
        }
        
        VfsEvent(VfsEventType eventType, IVfsActivity activity, VfsActivityState oldState)
        {
            m_eventType = eventType;
            m_activity = activity;    
            m_oldActivityState = oldState;
        }
        
        /**
         * The folder item activity state has its own field, separate from the activity state used
         * by activity events.
         */
        VfsEvent(VfsEventType eventType, IVfsActivityRecordedFolderItem folderItem, VfsFolderItemActivityState oldState)
        {
            m_eventType = eventType;
            m_folderItem = folderItem;
            m_folderItemActivityState = oldState;
        }
        
        /**
         * The location state also has its own field, so each kind of old state stays apart even
         * though m_folderItem is shared.
         */
        VfsEvent(VfsEventType eventType, IVfsFolderItem folderItem, VfsFolderItemLocationState oldState)
        {
            m_eventType = eventType;
            m_folderItem = folderItem;    
            m_folderItemLocationState = oldState;
        }      
        
        VfsEvent(VfsEventType eventType, String absoluteLocalPath, IVersionedFileSystemManager manager, IVfsFolderItemListener2.ContentChangeReasons reason)
        {
            m_eventType = eventType;
            m_absoluteLocalPath = absoluteLocalPath;
            m_manager = manager;
            m_reason = reason;
        }
        
        /**
         * A generic folder is kept in the general m_folderItem field and converted back at replay.
         */
        VfsEvent(VfsEventType eventType, IVfsGenericFolder folder)
        {
            m_eventType = eventType;
            m_folderItem = folder;
        }
        
        VfsEvent(VfsEventType eventType, IVfsActivityRecordedFolderItem folderItem, IVfsVersion oldVersion)
        {
            m_eventType = eventType;
            m_folderItem = folderItem;
            m_version = oldVersion;
        }
        
        /**
         * Discarded events use both m_collision and m_version; for them m_version holds the
         * discarded version, not an old one.
         */
        VfsEvent(VfsEventType eventType, IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision, IVfsVersion discardedVersion)
        {
            m_eventType = eventType;
            m_folderItem = folderItem;
            m_collision = collision;    
            m_version = discardedVersion;
        }
        
        VfsEvent(VfsEventType eventType, IVfsActivityRecordedFolderItem folderItem, IVfsCollision collision)
        {
            m_eventType = eventType;
            m_folderItem = folderItem;
            m_collision = collision;
        }              
        
        /**
         * Chosen when the collision argument's static type is IVfsCheckinCollision. It fills
         * m_checkinCollision, which getCollision does not return, so the replay reads that field
         * directly.
         */
        VfsEvent(VfsEventType eventType, IVfsActivityRecordedFolderItem folderItem, IVfsCheckinCollision collision)
        {
            m_eventType = eventType;
            m_folderItem = folderItem;
            m_checkinCollision = collision;
        }
        
        VfsEventType getEventType()
        {
            return m_eventType;
        }
        
        IVfsCollision getCollision()
        {
            return m_collision;
        }
        
        IVfsActivity getActivity()
        {
            return m_activity;
        }
        
        VfsActivityState getOldActivityState()
        {
            return m_oldActivityState;
        }
        
        IVfsFolderItem getFolderItem()
        {
            return m_folderItem;
        }
        
        VfsFolderItemActivityState getFolderItemActivityState()
        {
            return m_folderItemActivityState;
        }
        
        VfsFolderItemLocationState getFolderItemLocationState()
        {
            return m_folderItemLocationState;
        }
        
        IVfsVersion getVersion()
        {
            return m_version;
        }                
        
        private VfsEventType m_eventType = null;
        private IVfsActivity m_activity = null;
        private VfsActivityState m_oldActivityState = null;
        private IVfsFolderItem m_folderItem = null;
        private VfsFolderItemActivityState m_folderItemActivityState = null;
        private VfsFolderItemLocationState m_folderItemLocationState = null;
        private IVfsVersion m_version = null;
        private IVfsCollision m_collision = null;
        private IVfsCheckinCollision m_checkinCollision = null;
        /**
         * These content-change fields have no getters. fireCollectedEvents reads them directly,
         * which the enclosing class may do with private members of its nested class.
         */
        private String m_absoluteLocalPath;
        private IVfsFolderItemListener2.ContentChangeReasons m_reason;
        private IVersionedFileSystemManager m_manager;
    }
    
    /**
     * Type-safe constants: the fifteen static instances below are the only values created, and
     * fireCollectedEvents compares them with ==.
     */
    private static class VfsEventType
    {
        VfsEventType(String event)
        {
            m_event = event;
        }
        
        static final VfsEventType ACTIVITY_CREATED = new VfsEventType("ACTIVITY_CREATED");
        static final VfsEventType ACTIVITY_DELETED = new VfsEventType("ACTIVITY_DELETED");
        static final VfsEventType ACTIVITY_ITEMS_ADDED_OR_REMOVED = new VfsEventType("ACTIVITY_ITEMS_ADDED_OR_REMOVED");
        static final VfsEventType ACTIVITY_STATE_CHANGED = new VfsEventType("ACTIVITY_STATE_CHANGED");
        static final VfsEventType ACTIVITY_NAME_OR_DESCRIPTION_CHANGED = new VfsEventType("ACTIVITY_NAME_OR_DESCRIPTION_CHANGED");
        static final VfsEventType BEFORE_ACTIVITY_CHECKIN = new VfsEventType("BEFORE_ACTIVITY_CHECKIN");
        static final VfsEventType FOLDER_ITEMS_ACTIVITY_STATE_CHANGED = new VfsEventType("FOLDER_ITEMS_ACTIVITY_STATE_CHANGED");
        static final VfsEventType FOLDER_ITEMS_CONTENT_CHANGED = new VfsEventType("FOLDER_ITEMS_CONTENT_CHANGED");
        static final VfsEventType FOLDER_ITEMS_LOCATION_STATE_CHANGED = new VfsEventType("FOLDER_ITEMS_LOCATION_STATE_CHANGED");
        static final VfsEventType ITEMS_ADDED_OR_REMOVED_IN_FOLDER = new VfsEventType("ITEMS_ADDED_OR_REMOVED_IN_FOLDER");
        static final VfsEventType VERSION_CHANGED_ON_FOLDER_ITEM = new VfsEventType("VERSION_CHANGED_ON_FOLDER_ITEM");
        static final VfsEventType VERSION_DISCARDED = new VfsEventType("VERSION_DISCARDED");
        static final VfsEventType MERGE_VERSION_CREATED = new VfsEventType("MERGE_VERSION_CREATED ");
        static final VfsEventType ACTIVE_VERSION_ACCEPTED = new VfsEventType("ACTIVE_VERSION_ACCEPTED");
        static final VfsEventType LOCAL_VERSION_ACCEPTED = new VfsEventType("LOCAL_VERSION_ACCEPTED");
        
        public String toString()
        {
            // The name string is used only for display; equality never looks at it.
            return m_event;
        }
        
        private String m_event = null;
    }
    
    
    /**
     * Converts a string containing a class name into a <code>Class</code> object.
     *
     * @param className Name of the class for which the <code>Class</code> object is needed.
     * @return The required <code>Class</code> object.
     * @throws NoClassDefFoundError If there is no class definition for
     *      <code>className</code>.
     */
    static Class classForName(String className)
    {
        // Used by the LOCATION initializer while vfsListenerHandlerClass is still null, so the
        // class is loaded here and cached in that field.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the
            // static initializer needs no try block; only the message is carried over.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    
}
