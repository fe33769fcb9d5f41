package com.dranero.dtr.client.lib.vfs;

/**
 * Listener informed about changes of activities, including changes from the outside,
 * e.g. from a file system manager of another runtime process.
 * 
 * Occurring events that you should handle regarding implicit changes are
 * <ul>
 *   <li>{@link #created(IVfsActivity)}
 *   <li>{@link #deleted(IVfsActivity, VfsActivityState)}
 *   <li>{@link #nameOrDescriptionChanged(IVfsActivity)}
 * </ul>
 * 
 * Avoid handling these changes and especially expecting these changes, which can
 * also be implicitly caused by direct calls, which can happen
 * to be concurrently performed with your modifications or calls:
 * <ul>
 *   <li>{@link #itemsAddedOrRemoved(IVfsActivity)}
 *   <li>{@link #beforeCheckin(IVfsActivity)}
 *   <li>{@link #stateChanged(IVfsActivity, com.dranero.dtr.client.lib.vfs.VfsActivityState)}
 * </ul>
 * 
 * As there is no reliability on thread context from that you'll get the changes,
 * you should be prepared to invocation of the listener during long operations.
 */
public interface IVfsActivityListener {

  /**
   * from now on, the activity will show up everywhere
   * @param activity the activity that was created
   */
  void created( IVfsActivity activity );
  
  /**
   * wasInState is the state the activity had before it was deleted. Per the class comment, this is
   * one of the events to handle for changes made elsewhere.
   */
  void deleted( IVfsActivity activity, VfsActivityState wasInState );
  
  /**
   * elements were added to or removed from an activity that has folders recorded
   * @param activity the activity that had items added or removed
   * @see IVfsActivity#getElementsFromClosedActivity()
   */
  void itemsAddedOrRemoved(IVfsActivity activity);
  
  /**
   * if elements in an activity that has closed, were put as new versions into
   * their branches. The activity must not have changed ao far, when this event
   * arrives.
   * 
   * Especially, you may either read {@link IVfsActivity#getElementsFromClosedActivity()}
   * of the passed instance or read activities on the elements the method backed
   * up (otherwise, they've got changed like released).
   * 
   * @param activity               An activity that was still layouted
   * @see                          IVfsActivity#getElementsFromClosedActivity()
   */
  void beforeCheckin( IVfsActivity activity );
  
  /**
   * if the state has changed
   */
  void stateChanged( IVfsActivity activity, VfsActivityState oldState );
  
  /**
   * name or description were changed for activity
   * @param activity the activity whose name or description changed
   */
  void nameOrDescriptionChanged( IVfsActivity activity );
}
