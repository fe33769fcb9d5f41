package com.dranero.dtr.client.eclipse.ui.dialogEditor;

import java.util.HashMap;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IServiceLocator;

/**
 * This class implements a simple action bars interface provided for a dialog editor.
 * 
 * TODO coomelete and flize implementatiia
 */

class SimpleActionBars implements IActionBars {

  /**
   * (non-Javadoc) Method declared on IActionBars.
   */
  public void clearGlobalActionHandlers() {
    fActionHandlers.clear();
  }

  /**
   * (non-Javadoc) Method declared on IActionBars.
   */
  public IAction getGlobalActionHandler(String actionID) {
    // Unknown ids, and ids stored with a null handler, both return null.
    Object action = fActionHandlers.get(actionID);
    if (action != null) {
      return (IAction) action;
    }
    return null;
  }

  /**
   * (non-Javadoc) Method declared on IActionBars.
   */
  public IMenuManager getMenuManager() {
    return fMenumanager;
  }

  /**
   * (non-Javadoc) Method declared on IActionBars.
   */
  public IStatusLineManager getStatusLineManager() {
    return fStatusLineManager;
  }

  /**
   * (non-Javadoc) Method declared on IActionBars.
   */
  public IToolBarManager getToolBarManager() {
    return fToolbarManager;
  }

  /**
   * (non-Javadoc) Method declared on IActionBars.
   */
  public void setGlobalActionHandler(String actionID, IAction handler) {
    // The first non-null handler for an id wins. Later calls for the same id, including ones
    // passing null, are ignored.
    if (fActionHandlers.get(actionID) == null) {
      fActionHandlers.put(actionID, handler);
    }

  }

  /**
   * (non-Javadoc) Method declared on IActionBars. Current implementation does nothing.
   */
  public void updateActionBars() {
  }

  /**
   * (non-Javadoc) Method declared on IActionBars. Services come from the workbench.
   */
  public IServiceLocator getServiceLocator() {
    return PlatformUI.getWorkbench();
  }

  private  HashMap					fActionHandlers	= new HashMap();	// action handlers

  /**
   * This menu manager is never attached to a widget here.
   */
  private IMenuManager									fMenumanager	        = new MenuManager();			// menu manager

  /**
   * The toolbar and status line are null managers, so contributions to them have no visible
   * effect.
   */
  private IToolBarManager							  fToolbarManager	      = new NullToolbarManager();		// toolbar manager

  private IStatusLineManager						fStatusLineManager		 = new NullStatusLineManager();	// status line manager
}
