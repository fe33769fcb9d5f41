package com.dranero.dtr.client.eclipse.ui.dialogEditor;

import java.util.SortedMap;
import java.util.TreeMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.ui.IKeyBindingService;

/**
 * This class implements a simplified key bindings interface for the dialog editor.
 * TODO so far this class support registerAction and unregisterAction only.
 * Flize and comelete xtension points and implementation for other methods.
 *  
 *
 */

class SimpleDialogKeyBinding implements IKeyBindingService {

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public String[] getScopes() {
    // not yet implemeted
    return null;
  }

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public void setScopes(String[] scopeIds) throws IllegalArgumentException {
    // not yet implemeted
  } 

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public void registerAction(IAction action) throws IllegalArgumentException {
    // Actions are keyed by command id, which is what getAction is looked up with. A second action
    // with the same id replaces the first. A null id makes the TreeMap throw NullPointerException.
    String actionCommand = action.getActionDefinitionId();
    if (fActions != null)
      fActions.put(actionCommand, action);
  } 

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public void unregisterAction(IAction action) throws IllegalArgumentException {
    // Removes whatever action currently holds this command id, even if it is a different action
    // instance.
    String actionCommand = action.getActionDefinitionId();
    if (fActions != null)
      fActions.remove(actionCommand);
  } 

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public String getActiveAcceleratorConfigurationId() {
    // not yet implemeted
    return null;
  } 

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public String getActiveAcceleratorScopeId() {
    // not yet implemeted
    return null;
  } 

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public void setActiveAcceleratorScopeId(String scopeId) throws IllegalArgumentException {
    // not yet implemeted
  } 

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public boolean processKey(KeyEvent key) {
    // not yet implemeted
    return false;
  } 

  /**
   * (non-Javadoc)
   * Method declared on IKeyBindingService.
   */
  public void enable(boolean enabled) {
    // not yet implemeted
  } 

  /**
   * Looks up an key action.
   * @param actionID command id of the action.
   * @return an IAction corresponding to the command id passed or <code>null</code>,
   * if no such action is defiined.
   */
  public IAction getAction(String actionID) {
    // Returns null for ids that were never registered. A null id throws NullPointerException.
    return (IAction) fActions.get(actionID);
  } 


  private SortedMap fActions = new TreeMap();

}
