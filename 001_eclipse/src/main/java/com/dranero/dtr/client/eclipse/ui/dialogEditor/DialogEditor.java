package com.dranero.dtr.client.eclipse.ui.dialogEditor;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.conflict.Messages;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.ui.util.ResizableTitleDialog;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.registry.EditorDescriptor;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This dialog is used for editing a local resource against the server one in a very simple dialog.
 * 
 * TODO comelearize and comelete sub-action bars manager, toolbar etc.
 *  
 */

public class DialogEditor extends ResizableTitleDialog {

  /**
   * The saving preference key for the border location of a file editor dialog.
   */
  private static final String	FILE_EDITOR_DIALOG_LOCATION = "com.dranero.dtr.client.eclipse_fileEditorDialogLocation";	//$NON-NLS-1$

  /**
   * The saving preference key for border size of a file editor dialog.
   */
  private static final String	FILE_EDITOR_DIALOG_SIZE = "com.dranero.dtr.client.eclipse_fileEditorDialogSize";  //$NON-NLS-1$

  /*
   * Editpart for the dialog.
   */
  IEditorPart											fEditor;

  /*
   * Underlying dialog site that specifies a service request to the specified editpart.
   */
  private static IEditorSite			fEditorSite;

  /*
   * For keyboard shortcuts handling purposes the following fields are used.
   */

  // context menu
  private Menu															fMenu;

  // to find an action
  private IAction                      					fFindAction;

  // to go to line
  private IAction                      					fGotoLineAcltion;

  // to print a file
  private IAction                      					fPrintAction;

  /*
   * Constructs dialog for a passed shell.
   * @param parentShell Shell parent shell.
   */
  public DialogEditor(Shell parentShell, IEditorPart editPart, String dialogTitle, Image dialogTitleImage) {
    super(parentShell, dialogTitle, dialogTitleImage);
    fEditor = editPart;
  }

  /**
   * (non-Javadoc) Method declared on Dialog.
   */
  protected void createButtonsForButtonBar(Composite parent) {
    // create OK button
    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
  }

  /**
   * (non-Javadoc) Method declared on Dialog.
   */
  protected Control createDialogArea(Composite parent) {
    Composite dialogComposite = (Composite) super.createDialogArea(parent);
    Composite contentTypeArea = new Composite(dialogComposite, SWT.BORDER);
    contentTypeArea.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.GRAB_VERTICAL
        | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));
    contentTypeArea.setLayout(new FillLayout());
    contentTypeArea.setFont(parent.getFont());

    // The site is static and shared, so it must be set through getEditorSite or setEditorSite
    // before the dialog opens. The shell is set before createPartControl so the editor's site
    // returns this dialog's shell.
    if (fEditorSite instanceof SimpleDialogSite) {
      ((SimpleDialogSite) fEditorSite).setShell(getShell());
    }

    // The editor has to build its widgets before accelerators runs, or the walk finds none of them
    // and no context menu is picked up.
    fEditor.createPartControl(contentTypeArea);

    // Walks only the controls that exist under parent at this point. Widgets added later get no
    // key listener.
    accelerators(parent);

    // The key service is cast to SimpleDialogKeyBinding, which
    // SimpleDialogSite.getKeyBindingService always returns. Each action is null unless the editor
    // registered it under that command id.
    if (fEditorSite instanceof SimpleDialogSite) {
      SimpleDialogKeyBinding keyService = (SimpleDialogKeyBinding) fEditorSite.getKeyBindingService();
      fFindAction = keyService.getAction("org.eclipse.ui.edit.findReplace");
      fGotoLineAcltion = keyService.getAction("org.eclipse.ui.edit.text.goto.line");
      fPrintAction = keyService.getAction("org.eclipse.ui.file.print");

      SimpleDialogSite simpleEditorSite = (SimpleDialogSite) fEditorSite;
      // fMenu is null when no StyledText with a context menu was found. In that case only a
      // manager registered under a null menu can match.
      MenuManager menuManager = simpleEditorSite.getMenuManager(fMenu);
      if (menuManager != null) {
        // Runs every time the context menu is about to show, not once.
        menuManager.addMenuListener(new IMenuListener() {
          public void menuAboutToShow(IMenuManager manager) {
              addIfAbsent(manager, fFindAction);
              addIfAbsent(manager, fGotoLineAcltion);
              addIfAbsent(manager, fPrintAction);
          }
        });
      }
    }

    return dialogComposite;
  }

  /*
   * Adds the action to the menu unless it is null or already present.
   */
  private static void addIfAbsent(IMenuManager manager, IAction action) {
    if (action == null) {
      return;
    }
    IContributionItem[] items = manager.getItems();
    for (int i = 0; i < items.length; i++) {
      if (items[i] instanceof ActionContributionItem && ((ActionContributionItem) items[i]).getAction() == action) {
        return;
      }
    }
    manager.add(action);
  }

  /*
   * Find and initialize all elements of the dialog that might rgister keyboard events.
   * @param parent top-level component of the dialog
   */
  private void accelerators(Composite parent) {
    // One listener instance is shared by every control, so the Ctrl state survives focus moving
    // between them.
    Control[] childrens = parent.getChildren();
    GlobalKeyListener keyListener = new GlobalKeyListener();
    for (int i = 0; i < childrens.length; i++) {
      if (childrens[i] instanceof Composite) {
        Composite children = (Composite) childrens[i];
        children.addKeyListener(keyListener);
        if (children.getMenu() != null) {
          // If several StyledText controls have menus, the last one met in depth-first order wins.
          if (children instanceof StyledText) {
            fMenu = children.getMenu();
          }
        }
        if (children.getChildren().length > 0) {
          accelerators(children);
        }
      }
      else {
        childrens[i].addKeyListener(keyListener);
      }
    }
  }

  /**
   * (non-Javadoc) Method declared on Window.
   */
  public boolean close() {

    // Geometry must be read before super.close() disposes the shell. This path does not ask about
    // unsaved changes; only handleShellCloseEvent does.
    persistShellGeometry();
    return super.close();
  }

  /**
   * Handle the shell's close event. If the edited content has been changed, the user is asked whether to save the
   * changes, discard them or cancel closing the dialog.
   */
  protected void handleShellCloseEvent() {
    if (fEditor.isDirty()) {

      // Button indexes are 0 Yes, 1 No, 2 Cancel, and Yes is the default button.
      MessageDialog dlg = new MessageDialog(getShell(), "Save Resource", null,
          "The content of your local file has been changed.\n\nDo you want to save the changes ?",
           MessageDialog.WARNING, new String[] { IDialogConstants.YES_LABEL,
              IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
      int code = dlg.open();
      // Any other return code matches no case, so the dialog closes with changes neither saved nor
      // reverted.
      switch (code) {
        case 0:
          saveContent();
          break;
        case 1:
          // Only text editors are reverted. Other editors close with their changes unsaved.
          if (fEditor instanceof ITextEditor) {
            ((ITextEditor) fEditor).doRevertToSaved();
          }
          break;
        case 2:
          // Returning before super keeps the dialog open.
          return;
      }
    }
    super.handleShellCloseEvent();
  }

  /*
   * (non-Javadoc) Method declared on Dialog.
   */
  protected void okPressed() {
    // saveContent only reports errors and does not throw, so a failed save is detected by the
    // editor still being dirty, and the dialog then stays open.
    saveContent();
    if (fEditor.isDirty()) {
      return;
    }
    super.okPressed();
  }

  /**
   * If any changes were done on the edited content, save it.
   */
  private void saveContent() {
    WorkspaceModifyOperation saveOp;
    if (fEditor.isDirty()) {
      saveOp = new WorkspaceModifyOperation() {
        public void execute(IProgressMonitor monitor) throws CoreException {
          fEditor.doSave(monitor);
        }
      };

      Shell shell = getShell();

      // create() builds the progress dialog's widgets so getProgressMonitor has something to
      // report to. The dialog itself is never opened.
      ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
      dialog.create();
      IProgressMonitor progressMonitorDialog = dialog.getProgressMonitor();

      try {
        // Runs doSave as a workspace operation in the calling thread. Every failure is logged and
        // then shown to the user.
        saveOp.run(progressMonitorDialog);
      }
      catch (InterruptedException e) {
        LogUtil.logException(LOCATION, e);
        showErrorSavingMessage(e);
      }
      catch (OperationCanceledException e) {
        LogUtil.logException(LOCATION, e);
        showErrorSavingMessage(e);
      }
      catch (InvocationTargetException e) {
        LogUtil.logException(LOCATION, e);
        showErrorSavingMessage(e);
      }
    }
  }

  /*
   * Display the error message during saving a file.
   * @param reason description of he exact problem.
   */
  private void showErrorSavingMessage(Throwable reason) {
    String errTitle = Messages.getString("Error occured");
    String errMsg = Messages.getString("Some error occured during saving chages.");

    // The error box is parented to the caller's shell, not to this dialog.
    MessageDialog.openError(getParentShell(), errTitle, errMsg + reason.getMessage());
  }

  /*
   * (non-Javadoc) Method declared on Dialog.
   */
  protected Point getInitialLocation(Point initalSize) {

    // obtain location from the preferences store

    String locationStr = getPreferenceStore().getString(FILE_EDITOR_DIALOG_LOCATION);
    // The preference store returns an empty string for an unset key. That case, and an unparsable
    // value, fall back to the default location.
    if (locationStr.length() > 0) {
      Point location = LayoutHelper.parseCoordinates(locationStr);
      if (location != null) {
        return location;
      }
    }

    return super.getInitialLocation(initalSize);
  }

  /*
   * (non-Javadoc) Method declared on Dialog.
   */
  protected Point getInitialSize() {

    // obtain size from the peference store

    String sizeStr = getPreferenceStore().getString(FILE_EDITOR_DIALOG_SIZE);
    // An empty or unparsable stored size falls back to the default size.
    if (sizeStr.length() > 0) {
      Point size = LayoutHelper.parseCoordinates(sizeStr);
      if (size != null) {
        return size;
      }
    }

    return super.getInitialSize();
  }

  /**
   * Both keys are shared by every DialogEditor, so the next dialog opens with the geometry of the
   * last one closed.
   */
  private void persistShellGeometry() {
    Shell shell = getShell();
    // obtaion location ans size

    Point location = shell.getLocation();
    Point size = shell.getSize();

    // save them
    String locationStr = LayoutHelper.serializeCoords(location);
    String sizeStr = LayoutHelper.serializeCoords(size);

    getPreferenceStore().setValue(FILE_EDITOR_DIALOG_LOCATION, locationStr);
    getPreferenceStore().setValue(FILE_EDITOR_DIALOG_SIZE, sizeStr);
  }

  /*
   * Looks up an editor descriptor in the workbench if there already is an editor defined for the type of the passed
   * filename. If not, returns the system text editor descriptor.
   *  
   * @param fileName single filename
   * 
   * @return a corresponding editor descriptor.
   */
  public static IEditorDescriptor findEditorDescriptor(String fileName, boolean defaultEditor) {
    IEditorRegistry registry = BluebirdPlugin.getDefault().getWorkbench().getEditorRegistry();
    IEditorDescriptor desc = registry.getDefaultEditor(fileName);
    // When defaultEditor is true, the file name is ignored and the text editor is always returned.
    if (desc == null || defaultEditor) {
      desc = getDefaultTextEditorDescriptor(registry);
    }
    return desc;

  }

  /*
   * Finds a default workbench's text editor.
   *  
   * @param aRegistry editor registry to look in; the workbench's registry is used if <code>null</code>.
   * 
   * @return an editor descriptor of the workbench's default editor for the textual content.
   */
  public static IEditorDescriptor getDefaultTextEditorDescriptor(IEditorRegistry aRegistry) {
    IEditorRegistry reg = aRegistry;
    if (reg == null) {
      reg = BluebirdPlugin.getDefault().getWorkbench().getEditorRegistry();
    }
    return reg.findEditor("org.eclipse.ui.DefaultTextEditor");
  }

  /*
   *  Creates a new editor part for a specified editor descriptor.
   * @param desc corresponding editor descriptor.
   * @return an instance of the editpart type newly c reated for the file editor desscriptor passed.
   * @throws PartInitException an error ouccured whle creating the editpart requested.
   */
  public static IEditorPart createEditor(final IEditorDescriptor desc_) throws PartInitException {
    // Only the internal EditorDescriptor gives access to the configuration element needed to
    // instantiate the part.
    if (!(desc_ instanceof EditorDescriptor)) {
      throw new PartInitException("Wrong editor descriptor instance");
    }
    final EditorDescriptor desc = (EditorDescriptor) desc_;

    // One-element arrays let the anonymous runnable hand its result and any exception back to this
    // method.
    final IEditorPart result[] = new IEditorPart[1];
    final Throwable[] envelope = new Throwable[1];
    // SafeRunnable passes exceptions to handleException instead of propagating them, so a failure
    // is captured here and rethrown below.
    Platform.run(new SafeRunnable() {
      public void run() throws CoreException {
        result[0] = (IEditorPart) WorkbenchPlugin.createExtension(desc.getConfigurationElement(),
            "class");
      }

      public void handleException(Throwable e) {
        envelope[0] = e;
      }
    });
    if (envelope[0] != null) {
      throw new PartInitException(org.eclipse.osgi.util.NLS.bind("Unable to instantiate editor {0}: {1}", //$NON-NLS-1$
          new Object[] { desc.getId(), envelope[0] }));
    }
    return result[0];
  }

  /*
   * Creates a new editor site for a passed editor descriptor
   * @param desc coresponding editor descriptor
   * @return an editor site instance.
   */
  public static IEditorSite getEditorSite(IEditorDescriptor desc) {
    // Any other descriptor type falls back to the default text editor. The cast assumes the
    // registry returns an EditorDescriptor.
    if (desc instanceof EditorDescriptor)
      fEditorSite = new SimpleDialogSite((EditorDescriptor) desc);
    else
      fEditorSite = new SimpleDialogSite((EditorDescriptor) findEditorDescriptor("", true));
    // The new site replaces the shared static one for every later dialog.
    return fEditorSite;
  }
  
  /**
   * Sets the editor site managing by this dialog editor.
   * @param site editor site for the editpart managing by this dialog
   */ 
  public static void setEditorSite(IEditorSite site) {
    DialogEditor.fEditorSite = site;
  }
  
                  
   /*
    * Listener for the global dialog keytab events.
    */
  class GlobalKeyListener implements KeyListener {
    
    /**
     * Ctrl is tracked across press and release so a following letter key can be read as a
     * shortcut.
     */
    private boolean fCtrlPressed = false;
    
    public void keyPressed(KeyEvent e) {
      if (e.keyCode == SWT.CONTROL) {
        fCtrlPressed = true;
      }
      // Escape closes through the shell close path, which asks about unsaved changes.
      if (e.keyCode == SWT.ESC) {
        DialogEditor.this.handleShellCloseEvent();
      }
      if (fCtrlPressed) {
        handleKeys(e.character);
      }
    }

    public void keyReleased(KeyEvent e) {
      if (e.keyCode == SWT.CONTROL) {
        fCtrlPressed = false;
      }
    }

    private void handleKeys(char ch) {
      IAction action = null;
      // With Ctrl held, a letter arrives as a control character: 'f' is 102, and 102 - 96 = 6.
      // Likewise 'l' is 108, giving 12.
      if ((ch == 'f' - 96) && fCtrlPressed) {
        action = fFindAction;
      }
      else if ((ch == 'l' - 96) && fCtrlPressed) {
        action = fGotoLineAcltion;
      }

      if (action != null) {
        action.run();
      }
    }
  }

  private static final Location	LOCATION	= Location.getLocation(DialogEditor.class);
}
