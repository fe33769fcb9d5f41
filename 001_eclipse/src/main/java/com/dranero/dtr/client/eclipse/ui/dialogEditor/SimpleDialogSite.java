package com.dranero.dtr.client.eclipse.ui.dialogEditor;

import com.dranero.dtr.client.eclipse.BluebirdPlugin;

import java.util.HashMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.EditorDescriptor;

/**
 * This class implements a simple editpart site for a dialog editor.
 * 
 */

class SimpleDialogSite implements IEditorSite {

  /**
   * It provides a key bindings interface service
   */
  private IKeyBindingService fKeyService;

  /**
   * Selection provider for an underlying editpart.
   */
  private ISelectionProvider  fSelectionProvider;

  /**
   * Editor description that provides an access to the plugin registry.
   */
  private EditorDescriptor fEditorDescriptor;

  /**
   * This editor site is contributes to the workbench action bars.
   */
  private IEditorActionBarContributor fActBarContributor;

  /**
   * Creates editor site foc a certain editpart descriptor.
   * @param desc to connect
   */
  public SimpleDialogSite(EditorDescriptor desc) {
    fEditorDescriptor = desc;
  }

  
  /**
   * (non-Javadoc)
   * Method declared on IEditorSite.
   */
  public IEditorActionBarContributor getActionBarContributor() {
    // Created lazily and only once. The contributor gets its own SimpleActionBars, separate from
    // the one getActionBars returns.
    if (fActBarContributor == null) {
      fActBarContributor = fEditorDescriptor.createActionBarContributor();
      IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
      // Without an active page, the first page of the active window is used.
      if(page == null)
      page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages()[0];
      fActBarContributor.init(new SimpleActionBars(), page);
    }
    return fActBarContributor;
  }
         
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public IKeyBindingService getKeyBindingService() {
    // DialogEditor casts this result to SimpleDialogKeyBinding, so the type must stay the same.
    if (fKeyService == null) {
      fKeyService = new SimpleDialogKeyBinding();
    }
    return fKeyService;
  }

  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public String getId() {
    return fEditorDescriptor.getId();
  }

  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public String getPluginId() {
    return fEditorDescriptor.getPluginID();
  }
  
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public String getRegisteredName() {
    return fEditorDescriptor.getLabel();
  }
  
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider) {
    // Keyed by the SWT Menu that DialogEditor later finds on the StyledText. A manager whose menu
    // is not created yet is stored under a null key.
    fMenuManagers.put(menuManager.getMenu(), menuManager);
  }
  
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider) {
    fMenuManagers.put(menuManager.getMenu(), menuManager);
  }

  /**
   * (non-Javadoc)
   * Method declared on IEditorSite. The editor input is not contributed to dialog menus.
   */
  public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
    registerContextMenu(menuManager, selectionProvider);
  }

  /**
   * (non-Javadoc)
   * Method declared on IEditorSite.
   */
  public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
    registerContextMenu(menuId, menuManager, selectionProvider);
  }

  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite. The site is static and shared by dialog editors, so it
   * knows no part.
   */
  public IWorkbenchPart getPart() {
    return null;
  }

  /**
   * (non-Javadoc)
   * Method declared on IServiceLocator. Services come from the workbench.
   */
  public <T> T getService(Class<T> api) {
    return PlatformUI.getWorkbench().getService(api);
  }

  /**
   * (non-Javadoc)
   * Method declared on IServiceLocator.
   */
  public boolean hasService(Class<?> api) {
    return PlatformUI.getWorkbench().hasService(api);
  }

  /**
   * (non-Javadoc)
   * Method declared on IAdaptable.
   */
  public <T> T getAdapter(Class<T> adapter) {
    return Platform.getAdapterManager().getAdapter(this, adapter);
  }
  
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public IWorkbenchPage getPage() {
    return BluebirdPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
  }
  
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public ISelectionProvider getSelectionProvider() {
    if (fSelectionProvider == null) {
      // Lazily supplies a provider with an empty selection when the editor has not set its own.
      fSelectionProvider = new SimpleSelectionProvider(new Object[0]);
    }
    return fSelectionProvider;
  }
  
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public Shell getShell() {
    // Until setShell is called, this falls back to the display's active shell, which may be null.
    if (fShell != null)
      return fShell;
    return Display.getDefault().getActiveShell();
  }
  
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public IWorkbenchWindow getWorkbenchWindow() {
   return BluebirdPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
  }
  
  /**
   * (non-Javadoc)
   * Method declared on IWorkbenchPartSite.
   */
  public void setSelectionProvider(ISelectionProvider provider) {
    this.fSelectionProvider = provider;
  }
  
  /**
   * This particular editpart site contributes to it action bas.
   * @return an action bars object.
   */
  public IActionBars getActionBars(){
    return fActionBars;
  }

  /**
   * Sets the shell of the underlying editpart dialog.
   * @param shell with the dialog to provide.
   */
  public void setShell(Shell shell) {
    fShell = shell;
  }
  
  /**
   * Find an menu manager registered for the underlying editpart.
   * @param menu editpart context menu to find menu manager for.
   * @return a <code>MenuManager</code> or <code>null</code> if the one is not found.
   */
  public MenuManager getMenuManager(Menu menu) {
      return (MenuManager) fMenuManagers.get(menu);
  }
  
  
  private IActionBars						  fActionBars = new SimpleActionBars();
  private Shell                       fShell;
  // a map keeps menu managers registered for context menu of the underlying edit part
  private HashMap                     fMenuManagers = new HashMap();
}
