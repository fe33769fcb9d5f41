package com.dranero.dtr.client.lib.util;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Generic implementation of management for listeners.
 * Not to be used directly, only subclasses and their interface.
 * All methods are basic operations to add, remove and provide listeners to be called.
 * The events are handled per enum type - see below.
 * You have to handle BaseEnum constants and their loader by yourself in a concrete, extending class.
 * 
 */ 
public abstract class BaseListenerManager implements IBaseListenerManager {

  /**
   * A HashMap containing the listeners, the types of events are the key
   * of the Hashmap and a HashSet of listeners is the value.
   */
  private HashMap m_listeners = new HashMap();
  
  
  /**
   * @param event the event we want the specified listener to listen on
   * @param listener the object that implements the listener interface which wants to be called when the event occurs
   * 
   */
  public void addListener(BaseEnum event, IBaseListener listener) {

    HashSet listenerSet;
    
    // The listener set for an event is created on the first add for that event.
    if ( this.isEventManaged(event) ) {
        listenerSet = this.getListenerSetFor(event);
    }
    else {
        listenerSet = new HashSet();
        this.addListenerSetFor(event, listenerSet);
    }

    // HashSet ignores duplicates: adding the same listener twice registers it once, and one remove
    // drops it.
    listenerSet.add(listener);
  }
  
  

  /**
   * @param event the event we want to stop listening
   * @param listener the listener to remove
   * 
   */
  public void removeListener(BaseEnum event, IBaseListener listener) {

    HashSet listenerSet = this.getListenerSetFor(event);
    
    // Removing from an event that has no listeners is a no-op.
    if(listenerSet == null) {
      return;
    }
    
    listenerSet.remove(listener);
    
    // Empty sets are dropped from the map, so every set the map holds has at least one listener.
    if(listenerSet.size() == 0) {
      this.removeEvent(event);
    }

  }
  
  private static final IBaseListener[] EMPTY_BASE_LISTENER_ARRAY = new IBaseListener[0];

  /**
   * @return an array containing the listeners
   */
  public IBaseListener[] getListenersFor(BaseEnum event) {
    // The map holds only non-empty sets, so toArray always allocates a new array. The result is a
    // snapshot that later add or remove calls do not change.
    HashSet listenerSet = this.getListenerSetFor(event);
    if (listenerSet == null) {
      return EMPTY_BASE_LISTENER_ARRAY;
    }
    return (IBaseListener[]) listenerSet.toArray(EMPTY_BASE_LISTENER_ARRAY);
  }


  
  //=========================================
  // local methods
  //=========================================

  /**
  * Get the HashSet containing the listeners for the specified event 
  * (represents the value of the HashMap  m_listeners).
   * @param event the represents the key of the HashMap m_listeners
   * @return a HashSet with listeners for the specified event
   */
  protected HashSet getListenerSetFor(BaseEnum event) {
    return (HashSet) this.m_listeners.get(event);
  }

  /**
   * Adds an set of listeners for the specified event.
   * @param  event the event (the key of the hashmap m_listeners)
   * @param  listenerSet a set of listeners (they represent the value of the hashmap m_listeners)
   *
   */
  private void addListenerSetFor(BaseEnum event, HashSet listenerSet) {
    this.m_listeners.put(event, listenerSet);
  }

  /**
  * Test if an event is known in the internal hashmap
   * @param event to look for. the event represents the key of the hashmap  m_listeners. 
   * @return if the specified event is manages (and therefer known in the internal map) true.
   * otherwise (no listener available or the event is not known in the hashmap) false
   */
  private boolean isEventManaged(BaseEnum event) {

    if (this.getListenerSetFor(event) == null) 
      return false;
    else return true;
  }
 
  /**
   * Remove a complete event set from the internal hashmap
   * @param event to remove 
   */
  private void removeEvent(BaseEnum event) {
    this.m_listeners.remove(event);
  }
}
