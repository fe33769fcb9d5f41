package com.dranero.dtr.client.eclipse.ui.vtree;

import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The class <code>VersionTreeViewer</code> creates the
 * version history view inside a SashForm.
 * This viewer is based on the JFace Viewer class.
 * It essentially acts as a factory for the <code>VersionTreeControl</code>.
 * It is also responsible for the communication between the control
 * and the plug-in.
 * @see com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeControl
 */

public class VersionTreeViewer extends Viewer
  implements VersionSelectionListener {

    /**
     * Set by setInput or loadExistingHistory and returned by getInput.
     */
    private IVfsVersionHistory m_currentVersionHistory;
  
    private IVfsWorkspace m_activeWorkspace;
  
      // The control to be managed by the viewer
  private VersionTreeControl m_versionControl;

    // List of all selected Versions
  protected IVfsVersion [] m_selectedVersions;
  
    // Reference to selected version-Relation object
    protected IVfsVersionRelation m_selectedVersionRelation;

  protected String m_selectedWorkspacePath;

    /**
     * Cached result of getSelection. Each selection callback resets it to null so it is rebuilt on
     * the next call.
     */
    private StructuredSelection selection;

  private Composite m_parent;

  private Composite m_canvasInView;

    private static final boolean DEBUG = false;
  /**
   * Each arrow key moves the scroll bar 25 pixels; for example, a value of 100 becomes 75 on arrow
   * up.
   */
  private static final int ARROW_INCREMENT = 25; // pixels

  // Constructors

    /**
   * To construct the Viewer within the given parent.
   * @param parent The parent component
   */
  public VersionTreeViewer(Composite parent)
  {
    super();
    m_parent = parent;
    initializeControl();
  }


    /**
     * initializes the version history layout.
     * The layout construction starts here
   */
    private void initializeControl() {
        m_canvasInView = new SashForm(m_parent, SWT.NONE);

        m_versionControl = new VersionTreeControl(m_canvasInView, SWT.NONE);
        // The viewer registers itself first, so its own selection fields follow every click in the
        // control.
        m_versionControl.addVersionSelectionListener(this);

        // initialize both selected IVfsVersion array and selected version-relation
        m_selectedVersionRelation = null;
        // Nothing is selected until setInput or a click on the graph.
        m_selectedVersions = null;
        m_selectedWorkspacePath = null;

        // handle the KeyPressed Event to control the Scroll Bars using the KeyBoard
        // arrow keys
        m_versionControl.getBodyArea().addKeyListener(new KeyListener() {
                // The Ctrl flag is set and cleared only by key events on the body area. The mouse
                // listener reads it to toggle node selection.
                public void keyPressed(KeyEvent ke)
            {
                        int currentValue = 0;

                        // handle the Ctrl KeyPressed event here
                if( ke.keyCode == SWT.CTRL )
                    m_versionControl.m_CtrlKeyPressed = true;
                
                else
                {
                    switch (ke.keyCode)
                    {
                    // Handle the Keyboard Events to control the scroll bar operations
                    case SWT.ARROW_UP :
                        // Values below zero or past the end are passed through as is; the draw2d
                        // range model clamps them. For example, arrow up at 10 asks for -15.
                        currentValue = m_versionControl.m_scrollPane.getVerticalScrollBar().getValue();
                        m_versionControl.m_scrollPane.getVerticalScrollBar().setValue(
                                        currentValue - ARROW_INCREMENT); // line
                                                 // increment
                        break;
                    case SWT.ARROW_DOWN :
                        currentValue = m_versionControl.m_scrollPane.getVerticalScrollBar().getValue();
                        m_versionControl.m_scrollPane.getVerticalScrollBar().setValue(
                                        currentValue + ARROW_INCREMENT);
                        break;
                    case SWT.ARROW_LEFT :
                        currentValue = m_versionControl.m_scrollPane.getHorizontalScrollBar().getValue();
                        m_versionControl.m_scrollPane.getHorizontalScrollBar()
                                        .setValue(currentValue - ARROW_INCREMENT);
                        break;
                    case SWT.ARROW_RIGHT :
                        currentValue = m_versionControl.m_scrollPane.getHorizontalScrollBar().getValue();
                        m_versionControl.m_scrollPane.getHorizontalScrollBar()
                                        .setValue(currentValue + ARROW_INCREMENT);
                        break;
                    case SWT.PAGE_UP :
                        // PAGE UP AND DOWN operations
                    {
                            currentValue = m_versionControl.m_scrollPane.getVerticalScrollBar().getValue();
                        // One page step is the visible pane height, matching the page increment
                        // set on resize.
                        int pageDecrement = m_versionControl.m_scrollPane.getBounds().height;
                        m_versionControl.m_scrollPane.getVerticalScrollBar()
                                        .setValue(currentValue - pageDecrement);
                   }
                        break;
                    case SWT.PAGE_DOWN :
                   {
                            currentValue = m_versionControl.m_scrollPane.getVerticalScrollBar().getValue();
                        int pageIncrement = m_versionControl.m_scrollPane.getBounds().height;
                        m_versionControl.m_scrollPane.getVerticalScrollBar()
                                        .setValue(currentValue + pageIncrement);
                   }
                        break;
                    // HOME jumps to the top.
                    case SWT.HOME :
                        // HOME key operation
                             m_versionControl.m_scrollPane.getVerticalScrollBar().setValue(0);
                        
                               break;
                    case SWT.END :
                        // END key operation
                        currentValue = m_versionControl.m_scrollPane.getVerticalScrollBar().getValue();
                        // END adds the full height of the version view, which the range model cuts
                        // back to the last page.
                        m_versionControl.m_scrollPane.getVerticalScrollBar()
                                        .setValue(currentValue + m_versionControl.m_versionView.getBounds().height); // for
                                                        // vertical
                                                   // scrollbar
                        break;

                    }
                   }
               }

               // Releasing Ctrl ends toggle selection mode.
               public void keyReleased(KeyEvent ke)
              {
                        // handle the Ctrl KeyReleased event
                if (ke.keyCode == SWT.CTRL)
                    m_versionControl.m_CtrlKeyPressed = false;

               }
       });
    }
  // Methods

      /**
     * Returns the Control that implements the viewer.
     * @return the Control this viewer is operating on
   */
  public Control getControl()
  {
    return m_versionControl;
  }


  /**
     * Returns the current selection for this viewer. <br>
     * If nothing is selected an empty selection is returned
     *
   * @return the current selection of versions, version relation
   * or workspace path
   * @see ISelectionProvider
   */
  public ISelection getSelection() {
      // The selection is empty only when all three sources are null.
      if( m_selectedVersions == null && m_selectedVersionRelation == null &&
        m_selectedWorkspacePath == null )
            return StructuredSelection.EMPTY;

        if (selection == null)
        {
            // Versions take precedence over a relation, and a relation over a workspace path.
            // versionsSelected leaves the path set, but versions still win here.
            if(m_selectedVersions != null)
            selection = new StructuredSelection(m_selectedVersions);
            else if(m_selectedVersionRelation != null)
            {
                // For the two collision relation types, the selection carries the integrate
                // collision instead of the relation itself.
                if((m_selectedVersionRelation.getRelationType() != VfsVersionRelationType.PRED_SUCC_COLLISION) &&
                (m_selectedVersionRelation.getRelationType() != VfsVersionRelationType.CYCLIC_MERGE_COLLISION))
                    selection = new StructuredSelection(m_selectedVersionRelation);
                else selection = new StructuredSelection(m_selectedVersionRelation.getIntegrateCollision());
            }
            else if(m_selectedWorkspacePath != null)
                selection = new StructuredSelection(m_selectedWorkspacePath);
        }
        return selection;
  }


  /**
     * Refresh the Version History
   */
  public void refresh()
  {
        if(m_versionControl != null)
            m_versionControl.refreshCurrentHistory();
  }


 /**
  * Set the visibility of merge options (Merge and Discard)
  * to resemble the changes in current proposed merge
  * @param setVisible Boolean value TRUE to make merge arrows visible
  */
 public void setMergeArrowVisibility(boolean setVisible)
 {
     // calls the method of control
     m_versionControl.setEditMergeArrowVisibility(setVisible);
 }

 /**
   * Loads an existing history into the control.
   *
   * @param existingResourceName  Resource uid
   */

    void loadExistingHistory(String existingResourceName)
  {
    m_currentVersionHistory = m_versionControl.loadExistingHistory(existingResourceName);
  }


  /**
   * To Set the Input for the Viewer Mandatory for Abstract
   * Content provider
   *
   * @param input The Input being set: version history and active workspace
   */
  public void setInput(Object input)
  {
        // The input must be an Object[] with the history at index 0 and the workspace at index 1;
        // anything else throws a ClassCastException or an index error.
        m_currentVersionHistory = (IVfsVersionHistory)((Object [])input)[0];
        m_activeWorkspace = (IVfsWorkspace)((Object [])input)[1];
        // to highlight the first version Icon
        IVfsVersion[] versions = m_currentVersionHistory.getVersionSet();
        // The first version is preselected. A null or empty version set leaves the previous
        // m_selectedVersions in place.
        if(versions != null && versions.length > 0)
        {
            selection = null;
            m_selectedVersions = new IVfsVersion[1];
            m_selectedVersions[0] = versions[0];
        }

    // The history is shown after the preselection is stored.
    m_versionControl.showVersionHistory(m_currentVersionHistory, m_activeWorkspace);
  }

  /**
     * Returns the external input of this viewer. This is a version history
   *
   * @return the external input relevant to this viewer
   * @see #setInput
   */
  public Object getInput()
  {
    return m_currentVersionHistory;
  }


    /**
   * Does nothing.
   *
   * @param visible <code>true</code> to make this viewer's control
   * visible, and <code>false</code> to make it invisible
   * @see #getControl
   */
  public void setControlVisible(boolean visible)
  {
  }


    /**
   * To set the Tree Selection from the Model. This method only
   * logs the given selection
   *
   * @param selection The Selected Item
   * @param reveal Is true if the structured viewer should try to reveal
   * the given selection in the viewer, and <code>false</code> if no
   * revealing should be attempted
   */
  public void setSelection(ISelection selection, boolean reveal)
  {
        // Only logs the selection; the control's highlighted figures are left unchanged.
        Logbook.getPlainChapter(Logbook.BOTH)
            .println("VersionTreeViewer.setSelection" + selection);
    }


  /**
     * Add the <code>VersionSelectionListener</code> to the viewer
   *
   * @param l is the listener to be registered
   */
    public void addVersionSelectionListener(VersionSelectionListener l)
  {
    m_versionControl.addVersionSelectionListener(l);
  }


  /**
     * Remove the <code>VersionSelectionListener</code> from the viewer
   *
   * @param l is the listener to be unregistered
   */
    public void removeVersionSelectionListener (VersionSelectionListener l)
  {
    m_versionControl.removeVersionSelectionListener(l);
  }

    /**
     * Fired when the version selection changes
     * Select the appropriate versions
     */
    public void versionsSelected(VersionTreeControl control,
                    IVfsVersion [] versions)
    {
        // The relation is cleared, but a workspace path stays set; getSelection still prefers the
        // versions.
        m_selectedVersions = versions;

        selection = null;
        m_selectedVersionRelation = null;

            // The event fires on every call, even when the same versions are reported again.
            fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
        }

        /**
         * Fired when the version relation selection changes
         * Select the appropriate Version-Relation
         */
        public void versionRelationSelected(VersionTreeControl control,
                        IVfsVersionRelation versionRelation)
        {
            // something different selected
            if ((m_selectedVersionRelation == null) || (m_selectedVersionRelation != versionRelation))
            {
                // Relations are compared by identity, so clicking the same relation object again
                // fires nothing.
                m_selectedVersionRelation = versionRelation;

                selection = null;
        m_selectedVersions = null;

                fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
            }
        }

  /**
   * Fired when the workspace selection changes
   */
    public void workspaceSelected(VersionTreeControl control,
            String workspaceRemotePath)
    {
        // Paths compare case-insensitively, so a path differing only in case counts as the same
        // workspace and fires nothing.
        if (m_selectedWorkspacePath == null || m_selectedVersions != null || m_selectedVersionRelation != null
                || !m_selectedWorkspacePath.equalsIgnoreCase(workspaceRemotePath))
        {
            // something different selected
            m_selectedWorkspacePath = workspaceRemotePath;
            m_selectedVersionRelation = null;
            selection = null;
            m_selectedVersions = null;

            fireSelectionChanged(new SelectionChangedEvent(this, getSelection()));
        }
    }

    /**
   * Removes the input from the viewer.
   */
    public void removeInput() {
        // removing histories if any
        m_versionControl.unloadAllHistoriesAndReinitialize();

        // set all the references to null
        m_selectedVersions = null;
        m_selectedVersionRelation = null;
        m_selectedWorkspacePath = null;
        m_activeWorkspace = null;
        m_currentVersionHistory = null;
    }
}
