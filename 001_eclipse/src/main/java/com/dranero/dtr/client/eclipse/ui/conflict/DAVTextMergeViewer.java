/*
 * Extends the compare framework's three-pane text merge viewer (ancestor, left, right) with find,
 * go-to-line, diff navigation keys, undo/redo buttons and Esc notification. The constructor
 * collects inherited toolbar actions by their labels and adds undo/redo buttons, while
 * configureTextViewer wires each pane by counting its calls. A single lazily created undo manager
 * is shared by the editable left pane, its key handler and the toolbar buttons. Its
 * undoable/redoable state is pushed into the buttons whenever the left pane's text or document
 * changes. The Color objects created here stay allocated until disposeResources is called.
 */
package com.dranero.dtr.client.eclipse.ui.conflict;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.util.ImageDescriptorSingletone;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareViewerPane;
import org.eclipse.compare.contentmergeviewer.ContentMergeViewer;
import org.eclipse.compare.contentmergeviewer.TextMergeViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.ITextInputListener;
import org.eclipse.jface.text.ITextListener;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextEvent;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.ITextEditor;

public class DAVTextMergeViewer extends TextMergeViewer {

  /**
   * Number of configureTextViewer calls so far; it picks which pane the next viewer becomes (0
   * ancestor, 1 left, 2 right).
   */
  private int count = 0;
  /**
   * Created on first use by getCustomUndoManager and shared by the left pane, its key handler and
   * both toolbar buttons.
   */
  private DAVUndoManager myUndoManager;
  private Composite myParentComposite;
  /**
   * Each of these is created only for a pane that gets the read-only background, and stays null
   * otherwise so disposeResources can skip it.
   */
  private Color myGrayColorAncestor;
  private Color myGrayColorLeft;
  private Color myGrayColorRight;

  /**
   * Both stay null unless the toolbar exists and either side is editable, which is why
   * updateToolbarActions checks them for null.
   */
  private Action myUndoAction;
  private Action myRedoAction;
  
  /**
   * The four images pair an enabled and a disabled look for each button; updateToolbarActions
   * picks one from the undo manager state.
   */
  private ImageDescriptorSingletone myEnabledUndoImage 
    = new ImageDescriptorSingletone("undo_edit.gif");
  
  private ImageDescriptorSingletone myDisabledUndoImage 
    = new ImageDescriptorSingletone("undo_edit_gray.gif");

  private ImageDescriptorSingletone myEnabledRedoImage 
    = new ImageDescriptorSingletone("redo_edit.gif");
  
  private ImageDescriptorSingletone myDisabledRedoImage 
    = new ImageDescriptorSingletone("redo_edit_gray.gif");

  /**
   * Inherited toolbar actions, captured by label in contributeActionsToToolBar; any of them stays
   * null if no toolbar item carries the expected label.
   */
  private IAction fEnableAncestor;
  private IAction fIgnoreAncestor;
  private IAction fCopyAllFromRight;
  private IAction fCopyCurrentDiff;

  /**
   * Package-private so the key listeners and inner actions can reach them. The find actions are
   * built in the constructor path, and the go-to-line actions in configureTextViewer.
   */
  IAction fNext, fPrevious, fAncestorFind, fRightFind, fLeftFind, fAncestorGotoLine,
          fRightGotoLine, fLeftGotoLine;
  
  /**
   * Holds the outcome of the most recent Java colorization attempt and picks the font family in
   * setViewersFont.
   */
  private boolean fColorized;

  /**
   * Set by configureTextViewer; fAncestor stays null when no ancestor viewer is configured, so its
   * uses are null-checked.
   */
  private TextViewer fAncestor;
  private TextViewer fLeft;
  private TextViewer fRight;
  
  /**
   * Listeners are notified in insertion order; adding the same one twice notifies it twice.
   */
  private List fEscListeners = new ArrayList(5);
  private static final Location LOCATION = Location.getLocation(DAVTextMergeViewer.class);
  
  /**
   * The toolbar manager is looked up from the parent pane; without one, no ancestor find action or
   * undo/redo buttons exist, and only the left and right find actions are built.
   */
  public DAVTextMergeViewer(Composite parent, int styles, CompareConfiguration mp) {
    super(parent, styles, mp);
    myParentComposite = parent;
    ToolBarManager manager = CompareViewerPane.getToolBarManager(parent);
    if (manager != null) {
      contributeActionsToToolBar(manager);    
    } else {
      fRightFind = new FindReplAction(fRight);
      fLeftFind = new FindReplAction(fLeft);
    }
    // Runs after the panes and fColorized are set, so the chosen font matches the last
    // colorization result.
    setViewersFont();
  }

  /**
   * Focus always goes to the left pane, the editable side when either side can be edited.
   */
  public void setFocus(){
    fLeft.getTextWidget().setFocus();
  }
 
  /**
   * Uses the JDT editor text font when colorization succeeded, and otherwise the font registered
   * under TextMergeViewer's class name; panes that were never configured are skipped.
   */
  private void setViewersFont() {
    Font compareFont = null;
    
    if (fColorized) {
      compareFont = JFaceResources.getFont("org.eclipse.jdt.ui.editors.textfont");
    } else {
      compareFont = JFaceResources.getFont(TextMergeViewer.class.getName());
    }
    if (fAncestor != null) fAncestor.getTextWidget().setFont(compareFont);
    if (fLeft != null) fLeft.getTextWidget().setFont(compareFont);
    if (fRight != null) fRight.getTextWidget().setFont(compareFont);
  }
  
  protected void createControls(Composite composite) {
    // Confirmation defaults to on before the superclass builds the controls. A Boolean "Accept
    // enabled" property then overrides it, while a missing or non-Boolean value keeps it on.
    setConfirmSave(true);
    super.createControls(composite);    
    Object acceptProperty
      = getCompareConfiguration().getProperty("Accept enabled");
    if (acceptProperty instanceof Boolean) {
      setConfirmSave(((Boolean)acceptProperty).booleanValue());
    }
  }

  private void contributeActionsToToolBar(ToolBarManager toolBarManager) {
    
    // The ancestor find action exists only if an ancestor viewer was configured; the ancestor key
    // handler checks for this null.
    if (fAncestor != null) {
      fAncestorFind = new FindReplAction(fAncestor);
    }
    fRightFind = new FindReplAction(fRight);
    fLeftFind = new FindReplAction(fLeft);
    
    IContributionItem[] items = toolBarManager.getItems();
    for (int i = 0; i < items.length; i++) {
      if (items[i] instanceof ActionContributionItem) {
        IAction action = ((ActionContributionItem) items[i]).getAction();
        // Inherited actions are found by comparing their display text, ignoring case. An action
        // whose label differs is never captured. The F7/F8 key handlers do nothing while fNext or
        // fPrevious is not captured.
        if (action.getText().equalsIgnoreCase("Enable Ancestor Pane")) {
          fEnableAncestor = action;
        } else if (action.getText().equalsIgnoreCase("Ignore Ancestor")) {
          fIgnoreAncestor = action;
        } else if (action.getText().equalsIgnoreCase("Copy Right to Left")) {
          fCopyAllFromRight = action;
        } else if (action.getText().equalsIgnoreCase("Copy Current Diff")) {
          fCopyCurrentDiff = action;
        } else if (action.getText().equalsIgnoreCase("Next")) {
          // A key hint is appended to the existing tooltip, matching the F8 and F7 handlers
          // installed on every pane.
          action.setToolTipText(action.getToolTipText() + " - F8");
          fNext = action;
        } else if (action.getText().equalsIgnoreCase("Previous")) {
          action.setToolTipText(action.getToolTipText() + "-  F7");
          fPrevious = action;
        }
      }
    }
    // Undo and redo buttons are added only when at least one side is editable; otherwise
    // myUndoAction and myRedoAction remain null.
    if (getCompareConfiguration().isLeftEditable() || getCompareConfiguration().isRightEditable()) {
      // The label and tooltip are read from Messages on every getText or getToolTipText call
      // instead of being stored in the action.
      myUndoAction = new Action () {
        public String getText() {
          return 
            Messages.getString("DAVTextMergeViewer.Action.Undo.label");
        }
        
        public String getToolTipText() {
          return 
           Messages.getString("DAVTextMergeViewer.Action.Undo.toolTip");
        }
    
        public void run () {
          // The toolbar does not refresh here itself; the undo changes the left document, and the
          // text listener installed in configureTextViewer calls updateToolbarActions.
          getCustomUndoManager().undo();
        }
      };
    
      myRedoAction = new Action () {
        public String getText() {
          return 
            Messages.getString("DAVTextMergeViewer.Action.Redo.label");        
        }
        
        public String getToolTipText() {
          return 
            Messages.getString("DAVTextMergeViewer.Action.Redo.toolTip");
        }
        
    
        public void run () {
          getCustomUndoManager().redo();
        }
      };  
      // Both buttons start disabled with the gray images: the undo manager is connected only when
      // the left pane is configured (on input), and updateToolbarActions then follows it.
      myUndoAction.setEnabled(false); 
      myUndoAction.setImageDescriptor(myDisabledUndoImage.getImageDescriptor());      
      myUndoAction.setHoverImageDescriptor(myDisabledUndoImage.getImageDescriptor());       
      toolBarManager.add(myUndoAction);
      myRedoAction.setEnabled(false);
      myRedoAction.setImageDescriptor(myDisabledRedoImage.getImageDescriptor());      
      myRedoAction.setHoverImageDescriptor(myDisabledRedoImage.getImageDescriptor());
      toolBarManager.add(myRedoAction);
    }
    
  }

  protected void configureTextViewer(TextViewer textViewer) {
    // Only a SourceViewer can take a source viewer configuration. Any Throwable from the
    // reflective setup, such as a missing JDT class, is logged and leaves fColorized false, so the
    // pane keeps working uncolored.
    if (textViewer instanceof SourceViewer) {
      try {
        tryJavaColorization(textViewer);
        fColorized = true;
      } catch (Throwable e) {
        fColorized = false;
        LogUtil.logException(Location.getLocation(this), e);
      }
    }
    // viewers arrive in the order ancestor, left, right
    switch (count) {
      // Ancestor pane: it has find (only when a toolbar created the action), go-to-line, F8/F7
      // diff navigation and Esc, plus the read-only background.
      case 0 :
        fAncestor = textViewer;
        fAncestorGotoLine = new GotoLineAction(textViewer);
        // The Ctrl checks compare stateMask for equality, so the shortcut fires only when Ctrl is
        // the sole modifier held. Character 6 runs find and character 12 runs go-to-line.
        textViewer.getTextWidget().addKeyListener(new KeyAdapter() {
          public void keyPressed (KeyEvent e) {
            if (e.stateMask == SWT.CONTROL && e.character == (char)6 
                && fAncestorFind != null) {
              fAncestorFind.run();
            }
            if (e.stateMask == SWT.CONTROL && e.character == (char)12) {
              fAncestorGotoLine.run();
            }
            if (e.keyCode == SWT.F8 && fNext != null) {
              fNext.run();
            }
            if (e.keyCode == SWT.F7 && fPrevious != null) {
              fPrevious.run();
            }
            if (e.keyCode == SWT.ESC) {
              fireEscKeyEvent();
            }
          }
        });
        // Each read-only pane gets its own Color with the same RGB value; disposeResources
        // releases each one.
        this.myGrayColorAncestor = new Color(null, 231, 232, 217);
        textViewer.getTextWidget().setBackground(this.myGrayColorAncestor);
        break;
      // Left pane: read-only gets the gray background, while editable gets the shared undo manager
      // plus a text listener that keeps the toolbar buttons in step with every edit.
      case 1 :
        fLeft = textViewer;
        fLeftGotoLine = new GotoLineAction(textViewer);
        if (!getCompareConfiguration().isLeftEditable()) {
          this.myGrayColorLeft = new Color(null, 231, 232, 217);
          textViewer.getTextWidget().setBackground(this.myGrayColorLeft);
        } else {
          // The same manager is installed as the viewer's undo manager and connected to it, so
          // edits in this pane are recorded where the buttons and keys read them.
          textViewer.setUndoManager(getCustomUndoManager());
          getCustomUndoManager().connect(textViewer); 
          textViewer.addTextListener(
            new ITextListener() {
              public void textChanged(TextEvent event) {
                if (event != null) { 
                  updateToolbarActions();
                }
              }    
          });         
        } 
        // Registered whether or not the left pane is editable. Replacing the document also
        // refreshes the buttons; the null document of the viewer's dispose comes after the undo
        // manager is disconnected, with no buttons left to refresh.
        textViewer.addTextInputListener(
          new ITextInputListener()  {
            public void inputDocumentAboutToBeChanged(
                        IDocument oldInput, IDocument newInput) {  
            }

            public void inputDocumentChanged(IDocument oldInput, IDocument newInput) {              
              if (newInput != null) {
                updateToolbarActions();
              }
            }
            
          });
        // Besides the shared keys, this pane handles undo (character 26) and redo (character 25)
        // with Ctrl, acting only when the manager reports something to undo or redo. Find here
        // runs fLeftFind without a null check; it is built on both constructor paths.
        textViewer.getTextWidget().addKeyListener(new KeyAdapter() {
          public void keyPressed (KeyEvent e) {
            if (e.stateMask == SWT.CONTROL && e.character == (char)26 
                && getCustomUndoManager().undoable()) { 
              getCustomUndoManager().undo();
            }
            if (e.stateMask == SWT.CONTROL && e.character == (char)25 
                && getCustomUndoManager().redoable()) {
              getCustomUndoManager().redo();
            }
            if (e.stateMask == SWT.CONTROL && e.character == (char)6) {
              fLeftFind.run();
            }
            if (e.stateMask == SWT.CONTROL && e.character == (char)12) {
              fLeftGotoLine.run();
            }
            if (e.keyCode == SWT.F8 && fNext != null) {
              fNext.run();
            }
            if (e.keyCode == SWT.F7 && fPrevious != null) {
              fPrevious.run();
            }
            if (e.keyCode == SWT.ESC) {
              fireEscKeyEvent();
            }
          }
        });
        break;
      // Right pane: the same find, go-to-line, navigation and Esc keys as the left pane, but no
      // undo handling. The gray background is applied only when the right side is read-only.
      case 2 :
        fRight = textViewer;
        fRightGotoLine = new GotoLineAction(textViewer);
        textViewer.getTextWidget().addKeyListener(new KeyAdapter() {
          public void keyPressed (KeyEvent e) {
            if (e.stateMask == SWT.CONTROL && e.character == (char)6) {
              fRightFind.run();
            }
            if (e.stateMask == SWT.CONTROL && e.character == (char)12) {
              fRightGotoLine.run();
            }
            if (e.keyCode == SWT.F8 && fNext != null) {
              fNext.run();
            }
            if (e.keyCode == SWT.F7 && fPrevious != null) {
              fPrevious.run();
            }
            if (e.keyCode == SWT.ESC) {
              fireEscKeyEvent();
            }
          }
        });
        if (!getCompareConfiguration().isRightEditable()) {
          myGrayColorRight = new Color(null, 231, 232, 217);
          textViewer.getTextWidget().setBackground(myGrayColorRight);
        } 
        break;
      // A fourth call sets no pane: count drops to 0 and the increment below makes it 1, so a
      // further call would be treated as the left pane.
      default :
        count = 0;
    }
    count++;
  }
  
  /**
   * Builds a JDT Java source viewer configuration entirely through reflection and applies it to
   * the viewer. Any missing class, method or constructor surfaces as one of the declared
   * exceptions.
   */
  private void tryJavaColorization (TextViewer textViewer) throws ClassNotFoundException, 
              NoSuchMethodException, IllegalAccessException, InvocationTargetException, 
              InstantiationException {
    String JAVA_PLUGIN_CLASSNAME 
            = "org.eclipse.jdt.internal.ui.JavaPlugin";
    String JAVA_TEXTTOOLS_CLASSNAME
            = "org.eclipse.jdt.ui.text.JavaTextTools";
    String JAVA_SOURCEVIEWERCONFIGURATION_CLASSNAME 
            = "org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration"; 
    String IPREFERENCESTORE_CLASSNAME
            = "org.eclipse.jface.preference.IPreferenceStore"; 
              
    /* get the IPreferenceStore of the Java plugin*/            
    Class javaPluginClass = Class.forName(JAVA_PLUGIN_CLASSNAME);
    // A null parameter-type array means a method with no parameters; getDefault is static, so it
    // is invoked with a null receiver.
    Method getDefault = javaPluginClass.getMethod("getDefault", null); 
    Method getPreferenceStore = javaPluginClass.getMethod("getPreferenceStore", null);
    Object defaultJavaPlugin = getDefault.invoke(null);
    Object preferenceStore = getPreferenceStore.invoke(defaultJavaPlugin);
   
    /* create a JavaTextTools, passing IPreferenceStore as param*/
    Class javaTextToolsClass = Class.forName(JAVA_TEXTTOOLS_CLASSNAME);
    Class preferenceStoreClass = Class.forName(IPREFERENCESTORE_CLASSNAME);
    // The JavaTextTools constructor is looked up by the IPreferenceStore interface type, not by
    // the runtime class of the store object.
    Constructor textToolsConstructor = javaTextToolsClass.getConstructor(preferenceStoreClass); 
    Object textTools = textToolsConstructor.newInstance(preferenceStore);
   
    /* create a JavaSourceViewerConfiguration, passing JavaTextTools, null*/
    Class javaSourceViewerConfigurationClass 
            = Class.forName(JAVA_SOURCEVIEWERCONFIGURATION_CLASSNAME);
    Constructor sourceViewerConstructor = javaSourceViewerConfigurationClass
            .getConstructor(javaTextToolsClass, ITextEditor.class); 
    // The configuration is created with the text tools and a null editor, since the pane is not
    // hosted in a text editor.
    Object sourceViewer = sourceViewerConstructor.newInstance(textTools, null);
    /* invoke the configure of sourceViewer, passing the JavaSourceViewerConfiguration*/
    ((SourceViewer)textViewer).configure((SourceViewerConfiguration)sourceViewer);  
  }
  

  /**
   * Lazy creation means the first caller builds the manager, whether that is configureTextViewer
   * for an editable left pane or a toolbar action; later calls return the same instance.
   */
  public IUndoManager getCustomUndoManager() {    
    if (myUndoManager == null) {
      myUndoManager = new DAVUndoManager(25);
    }    
    return myUndoManager;  
  }
  
  
  /**
   * Enabled state and both images follow undoable() and redoable(). For example, after one edit
   * followed by an undo, Undo shows disabled and Redo shows enabled.
   */
  private void updateToolbarActions() {    
    if (myUndoAction != null) {
      myUndoAction.setEnabled(getCustomUndoManager().undoable());    
      myUndoAction.setImageDescriptor(getCustomUndoManager().undoable()
              ? myEnabledUndoImage.getImageDescriptor()
              : myDisabledUndoImage.getImageDescriptor());
      myUndoAction.setHoverImageDescriptor(getCustomUndoManager().undoable()
              ? myEnabledUndoImage.getImageDescriptor()
              : myDisabledUndoImage.getImageDescriptor());
    }
    if (myRedoAction != null) {
      myRedoAction.setEnabled(getCustomUndoManager().redoable());
      myRedoAction.setImageDescriptor(getCustomUndoManager().redoable()
              ? myEnabledRedoImage.getImageDescriptor() 
              : myDisabledRedoImage.getImageDescriptor());
      myRedoAction.setHoverImageDescriptor(getCustomUndoManager().redoable()
              ? myEnabledRedoImage.getImageDescriptor() 
              : myDisabledRedoImage.getImageDescriptor());       
    } 
  }
  
  /**
   * Only the background colors are released here; callers must invoke this themselves, since it is
   * not called within this class.
   */
  public void disposeResources() {
    if (myGrayColorAncestor != null) {
      myGrayColorAncestor.dispose();
    }
    if (myGrayColorLeft != null) {
      myGrayColorLeft.dispose();
    }
    if (myGrayColorRight != null) {
      myGrayColorRight.dispose();
    }
  }
 
  public void addEscKeyListener(IEscListener listener) {
    fEscListeners.add(listener);
  }
  
  /**
   * Removes only the first occurrence of a listener added more than once.
   */
  public void removeEscKeyListener(IEscListener listener) {
    fEscListeners.remove(listener);
  }
  
  /**
   * Called from every pane's key handler when Esc is pressed; each registered listener is invoked
   * once per registration.
   */
  protected void fireEscKeyEvent() {
    Iterator iter = fEscListeners.iterator();
    while (iter.hasNext()) {
      IEscListener listener = (IEscListener)iter.next();
      listener.escKeyPressed();
    }
  }
  
  /**
   * Minimal workbench part handed to FindReplaceAction: its site supplies a shell, and getAdapter
   * returns the pane's find/replace target. Every other method does nothing or returns null.
   */
  class FakeWorkbenchPart implements IWorkbenchPart {
    private IWorkbenchPartSite fSite = new FakeWorkbenchPartSite();
    private TextViewer fViewer;

    public FakeWorkbenchPart(TextViewer viewer) {
      fViewer = viewer;
    }

    public void addPropertyListener(IPropertyListener listener) {
    }

    public void createPartControl(Composite parent) {
    }

    public void dispose() {
    } 

    public IWorkbenchPartSite getSite() {
      return fSite;
    }

    public String getTitle() {
      return null;
    }

    public Image getTitleImage() {
      return null;
    }

    public String getTitleToolTip() {
      return null;
    }

    public void removePropertyListener(IPropertyListener listener) {
    }

    public void setFocus() {
    }

    /**
     * Any adapter type other than IFindReplaceTarget yields null.
     */
    public Object getAdapter(Class adapter) {
      if (IFindReplaceTarget.class.equals(adapter)) {
        return fViewer.getFindReplaceTarget();
      }

      return null;
    }
  }
  
  /**
   * Site for FakeWorkbenchPart: it supplies a shell, the active workbench window and workbench
   * services, while identity, page, part and selection queries return null.
   */
  class FakeWorkbenchPartSite implements IWorkbenchPartSite {

    public String getId() {
      return null;
    }

    public String getPluginId() {
      return null;
    }

    public String getRegisteredName() {
      return null;
    }

    public void registerContextMenu(String menuId, MenuManager menuManager,
                                          ISelectionProvider selectionProvider) {
    }

    public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider)  {
    }

    public IKeyBindingService getKeyBindingService()  {
      return null;
    }

    public IWorkbenchPage getPage() {
      return null;
    }

    public ISelectionProvider getSelectionProvider()  {
      return null;
    }

    /**
     * The shell comes from the enclosing merge viewer's control, so dialogs opened through this
     * site are parented to the compare pane.
     */
    public Shell getShell()  {
      return getControl().getShell();
    }

    public IWorkbenchWindow getWorkbenchWindow()  {
      return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }

    public void setSelectionProvider(ISelectionProvider provider) {
    }

    public IWorkbenchPart getPart() {
      return null;
    }

    /**
     * Services come from the workbench.
     */
    public <T> T getService(Class<T> api) {
      return PlatformUI.getWorkbench().getService(api);
    }

    public boolean hasService(Class<?> api) {
      return PlatformUI.getWorkbench().hasService(api);
    }

    public <T> T getAdapter(Class<T> adapter) {
      return null;
    }
  }
  
  /**
   * Find/replace for a single pane; the viewer it is bound to is fixed when the action is created.
   */
  class FindReplAction extends Action {
    private TextViewer fTextViewer;
    
    public FindReplAction(TextViewer viewer) {
      fTextViewer = viewer;
    }
    
    public String getText() {
      return 
        Messages.getString("DAVTextMergeViewer.Action.FindReplace.label");
    }
    
    /**
     * A new FindReplaceAction is built on every run, with keys under the "Editor.FindReplace"
     * prefix in the Messages bundle. It reaches this pane through the adapter of the part passed
     * in.
     */
    public void run() {
      final FindReplaceAction act = new FindReplaceAction(Messages.getResourceBundle(),
                                              "Editor.FindReplace",
                                              new FakeWorkbenchPart(fTextViewer));
      act.run();
    }
    
  }
  
  /**
   * Asks for a 1-based line number and selects that line in the bound pane.
   */
  class GotoLineAction extends Action {
 
    class GotoLineDialog extends InputDialog {
    
      public GotoLineDialog (Shell parent, String title, String message, 
                         String initialValue, IInputValidator validator) { 
        super(parent, title, message, initialValue, validator);
      }
        
      /**
       * Focuses the input field as soon as the dialog area exists, so the number can be typed at
       * once, and applies the dialog font to the area.
       */
      protected Control createDialogArea(Composite parent) {
        Control result = super.createDialogArea(parent);
        getText().setFocus();
        Dialog.applyDialogFont(result);
        return result;
      }
    }
    private TextViewer fViewer;
    /**
     * Line count shown to the user and the upper bound used by NumberValidator; run sets it before
     * the dialog is created.
     */
    private int fLastLine;

    public GotoLineAction(TextViewer viewer) {
      fViewer = viewer;
    }
    
    public void run() {
      try {
        IDocument doc = fViewer.getDocument();
        fLastLine = doc.getLineOfOffset(doc.getLength()) + 1;
        // The message text is followed by the line count and a closing parenthesis; the input
        // starts empty.
        GotoLineDialog dialog = new GotoLineDialog(getControl().getShell(), 
                             Messages.getString("DAVTextMergeViewer.Dialog.GotoLine.title"), 
                             Messages.getString("DAVTextMergeViewer.Dialog.GotoLine.message") 
                           + fLastLine +")", "", new NumberValidator());
        if (dialog.open() == Window.OK) {
          // The validator only lets OK through for an integer from 1 to fLastLine, so parsing
          // succeeds here. Subtracting one turns the 1-based entry into the document's 0-based
          // line index.
          int line = (Integer.parseInt(dialog.getValue()) -1);
          // The line is selected without its delimiter; "ab\n" and a last line "ab" both select
          // 2 characters. An empty line selects 0.
          fViewer.setSelectedRange(doc.getLineOffset(line), 
                                   doc.getLineInformation(line).getLength());
        }
      } catch (BadLocationException e) {
        LogUtil.logCaughtException(LOCATION, e);
      }

    }
    
    class NumberValidator implements IInputValidator {
        
        /**
         * A null result means valid; any other string is shown and keeps OK disabled.
         */
        public String isValid(String input) {
          // Empty input returns a blank message, which blocks OK without showing a visible error.
          if (input == null || input.length() == 0) {
            return " ";
          }
          try {
            int i = Integer.parseInt(input);
            // With fLastLine 10, "0" and "11" are rejected as out of range and "10" is accepted;
            // non-numeric text gets the format message.
            if (i <= 0 || fLastLine < i) {
              return Messages.getString("DAVTextMergeViewer.Validator.error.range");
            }
            return null;
          } catch (NumberFormatException ex) {
            return Messages.getString("DAVTextMergeViewer.Validator.error.format");
          }
        }
      }
  
  }

}
