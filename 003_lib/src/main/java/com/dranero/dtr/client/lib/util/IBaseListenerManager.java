package com.dranero.dtr.client.lib.util;

/**
 * Generic interface for listener managers.
 *
 */
public interface IBaseListenerManager {

  /**
   * Add the given Listener for the given event.
   * @param event an enum denoting the event
   * @param listener the listener to add
   */
  void addListener(BaseEnum event, IBaseListener listener);

  /**
   * Remove the given listener.
   * @param event an enum denoting the event
   * @param listener the listener to remove
   */
  void removeListener(BaseEnum event, IBaseListener listener);

  /**
   * Returns all listeners for the given event as an array.
   * @param event get Listeners for this type of event
   * @return an array with references to all listeners of this event 
   */
  IBaseListener[] getListenersFor(BaseEnum event);

}
