package com.dranero.dtr.client.eclipse.ui.vtree;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.actions.OpenEditorAction;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;

import java.util.Iterator;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FocusBorder;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * One listener is attached per drawn figure. It keeps the entity behind that figure and updates
 * the selection state held on the shared VersionTreeControl.
 */
public class VersionGraphMouseListener implements MouseListener {
    private final static Location LOCATION = Location.getLocation(VersionGraphMouseListener.class);

    // Instance fields
    private IVfsVersion m_selectedVersion = null;
    private IVfsVersionRelation m_selectedVersionRelation = null;
    private IVfsWorkspace m_selectedWorkspace = null;
    private Composite m_parent = null;
    private Menu m_popupMenu = null;
    private Rectangle m_figureLocation = null;
    private Shell m_shell = null;
    private VersionTreeControl m_control = null;
    private Ellipse m_node = null;
    private Label m_label = null;
    private PolylineConnection m_connection = null;
    private String m_selectedWorkspacePath = null;

    /**
     * Constructor of VersionGraphMouseListener class .
     *
     * @param location Indicates the points of the node
     * @param versionGraphEntity IVfsVersion, IVfsVersionRelation, IVfsWorkspace or workspace path
     * @param control VersionTreeControl instance
     * @param figure Ellipse, Label or PolylineConnection instance
     */
    public VersionGraphMouseListener(Rectangle location, Object versionGraphEntity, VersionTreeControl control, Figure figure)
    {
        // The shell is read once here. The select helpers create their graphics contexts on it for
        // drawing highlights.
        m_shell = control.m_graphArea.getShell();

        // At most one branch below applies. A workspace sets both the workspace and its remote
        // path, a plain String sets only the path, and any other entity leaves all four null.
        m_selectedVersion = null;
        m_selectedVersionRelation = null;
        m_selectedWorkspace = null;
        m_selectedWorkspacePath = null;

        // get the selected version depending on the instance type
        // of versionGraphEntity
        if (versionGraphEntity instanceof IVfsVersion)
            m_selectedVersion = (IVfsVersion)versionGraphEntity;

        else if (versionGraphEntity instanceof IVfsVersionRelation)
            m_selectedVersionRelation = (IVfsVersionRelation)versionGraphEntity;

        else if (versionGraphEntity instanceof IVfsWorkspace)
        {
            // get selected workspace and its remote path
            m_selectedWorkspace = (IVfsWorkspace)versionGraphEntity;
            m_selectedWorkspacePath = m_selectedWorkspace.getAbsoluteRemotePath();

        }
        else if (versionGraphEntity instanceof String)
            m_selectedWorkspacePath = (String) versionGraphEntity;

        m_parent = control.m_graphArea;
        m_popupMenu = control.getMenu();
        m_figureLocation = location;
        m_control = control;


        m_node = null;
        m_label = null;
        m_connection = null;

        // Any figure that is neither an Ellipse nor a Label is cast to PolylineConnection, so
        // another figure type throws here. A null figure leaves all three fields null.
        if (figure instanceof Ellipse)
            m_node = (Ellipse)figure;
        else if (figure instanceof Label)
            m_label = (Label)figure;
        else
            m_connection = (PolylineConnection)figure;
    }


    /**
     * @see MouseListener#mouseDoubleClicked(MouseEvent)
     *
     * On double click on a node of the version history
     * the current version is opened in a viewer
     */
    public void mouseDoubleClicked(MouseEvent me)
    {
        // Only a left double click on a version node opens the version. Labels and connections
        // ignore double clicks.
        if (me.button == 1  &&  m_node != null)
            OpenEditorAction.showVersion(m_selectedVersion, m_control.m_currentVersionTree.getActiveWorkspace());
    }

    /**
     * @see MouseListener#mousePressed(MouseEvent)
     *
     * unused
     */
    public void mousePressed(MouseEvent me)
    {
    }

    /**
     * @see MouseListener#mouseReleased(MouseEvent)
     *
     * This method is called after both button events and mouse right
     * click event on a node
     */
    public void mouseReleased(MouseEvent me)
    {
        // Any RuntimeException is logged and swallowed, so a click that fails midway keeps
        // whatever selection changes were made before the failure.
        try {

            // update the selection on left or right click;
            // with ctrl pressed a left click toggles the node,
            // at most two nodes can be selected at once
            if (me.button == 1 || me.button == 3)
            {
                // Nodes, labels and connections are selected exclusively: selecting one kind
                // clears the highlights of the other kinds.
                if (m_node != null)
                {
                    // A Ctrl right click passes through without changing the node selection.
                    if (m_control.m_CtrlKeyPressed)
                    {
                        if (me.button == 1)
                        {
                            if (m_control.m_selectedNodes.contains(m_node))
                            {
                                // remove the highlight
                                unselectNode(m_node);

                                m_control.m_selectedNodes.remove(m_node);
                                // m_selectedVersions holds at most two entries in click order. If
                                // entry 0 does not equal this version, the entry at index 1 is
                                // removed.
                                if (m_selectedVersion.equals(m_control.m_selectedVersions.get(0)))
                                    m_control.m_selectedVersions.remove(0);
                                else
                                    m_control.m_selectedVersions.remove(1);
                            }
                            else
                            {
                                // two nodes are already selected
                                if (m_control.m_selectedNodes.size() == 2)
                                    return;

                                // to highLight the bdr
                                selectNode(m_node);
                                // selectNode already added the node to m_selectedNodes; this keeps
                                // m_selectedVersions parallel to it.
                                m_control.m_selectedVersions.add(m_selectedVersion);
                            }
                        }

                    }
                    else if (me.button == 3)
                    {
                        // A right click on an already selected node keeps the current one or two
                        // versions selected for the popup menu shown below.
                        if (!m_control.m_selectedNodes.contains(m_node))
                        {
                            unselectAllSelectedNodes();
                            // selection cleared in case of right click clear the existingselections
                            m_control.m_selectedVersions.clear();

                            // to highLight the bdr onlly on a new node
                            selectNode(m_node);
                            m_control.m_selectedVersions.add(m_selectedVersion);
                        }
                    }
                    else
                    {
                        // A plain left click replaces the whole selection with this single node.
                        unselectAllSelectedNodes();
                        // selection cleared in all other cases to handle  the
                        // selcted IVfsVersion array
                        m_control.m_selectedVersions.clear();
                        // to highLight the bdr
                        selectNode(m_node);
                        m_control.m_selectedVersions.add(m_selectedVersion);

                    }

                    // unselect if a label or connection is selected
                    unselectLabel();
                    unselectConnection();

                }
                else if (m_label != null)
                {
                    unselectLabel();
                    unselectConnection();

                    // clear all selected versions
                    unselectAllSelectedNodes();
                    m_control.m_selectedVersions.clear();

                    // to highlight the selected label
                    selectLabel(m_label);
                }
                else
                {
                    unselectLabel();
                    unselectConnection();

                    // clear all selected versions
                    unselectAllSelectedNodes();
                    m_control.m_selectedVersions.clear();

                    // to highlight the selected connection
                    selectConnection(m_connection);
                }
            }

            // Fire the selection event for the clicked entity.
            if (m_node != null)
            {
                // The version event fires after every release on a node, even if the selection did
                // not change or the button was neither left nor right.
                IVfsVersion[] versionArray =
                    (IVfsVersion[])(m_control.m_selectedVersions.toArray( new IVfsVersion [ m_control.m_selectedVersions.size() ]));
                m_control.fireVersionSelectionEvent(versionArray);
            }
            else if (m_connection != null && m_selectedVersionRelation != null)
            {
                // A connection without a version relation fires no event.
                m_control.fireVersionRelationSelectionEvent(m_selectedVersionRelation);
            }
            else if (m_label != null && (m_selectedWorkspace != null || m_selectedWorkspacePath != null))
            {
                // The active workspace is updated before listeners are notified.
                m_control.setActiveWorkspace(m_selectedWorkspace, m_selectedWorkspacePath);
                m_control.fireWorkspaceSelectionEvent(m_selectedWorkspacePath);
            }

            // this portion of code is to handle the redrawing of the arc and nodes
            if (me.button == 3 && m_label == null)
            {
                // On a right click the area of the clicked figure is redrawn, including its
                // children, and then the control's popup menu opens. Labels get no popup.
                if (m_node != null)
                    m_control.m_graphArea.redraw(m_node.getLocation().x,
                        m_node.getLocation().y,
                        m_node.getBounds().width,
                        m_node.getBounds().height, true);

                else if (m_connection != null)
                    m_control.m_graphArea.redraw(m_connection.getLocation().x,
                        m_connection.getLocation().y,
                        m_connection.getBounds().width,
                        m_connection.getBounds().height, true);

                m_control.getMenu().setVisible(true);
            }
        }
        catch (RuntimeException e) {
            LogUtil.logException(LOCATION, e);
        }
    }

    /**
     * unselectAllSelectedNodes
     * to unselect all the selected nodes
     */
    private void unselectAllSelectedNodes()
    {
        if (m_control.m_selectedNodes != null)
        {
            Iterator it = m_control.m_selectedNodes.iterator();
            while (it.hasNext())
                unselectNode((Ellipse)it.next());

            // The set is emptied only after the loop, because changing it during iteration would
            // break the iterator. Removing the set from itself empties it.
            m_control.m_selectedNodes.removeAll(m_control.m_selectedNodes);
        }
    }

    /**
     * unselectNode
     * to unselect selected node
     */
    private void unselectNode(Ellipse node)
    {
        node.setBorder(null);
        node.repaint();
    }

    /**
     * selectNode
     * to select the node using a focusBorder
     */
    private void selectNode(Ellipse node)
    {
        // The border is painted once immediately and then installed, so later repaints keep it.
        // Insets(5) pads each side by 5 pixels.
        Border nodeBorder = new FocusBorder();
        GC gc = new GC(m_shell);
        SWTGraphics g = new SWTGraphics(gc);
        nodeBorder.paint(node, g, new Insets(5));
        g.dispose();
        gc.dispose();
        node.setBorder(nodeBorder);
        // Only the node is recorded here; callers add the matching version to m_selectedVersions
        // themselves.
        m_control.m_selectedNodes.add(node);
        node.repaint();
    }

    /**
     * unselectLabel
     * to unselect a label
     */
    private void unselectLabel()
    {
        // A deselected label is given a FocusBorder in place of its solid selection border rather
        // than being left without a border.
        if (m_control.m_selectedLabel != null)
        {
            Border border = m_control.m_selectedLabel.getBorder();
            border = null;

            FocusBorder focusBorder = new FocusBorder();
            GC gc = new GC(m_shell);
            SWTGraphics g = new SWTGraphics(gc);
            g.setLineStyle(SWT.LINE_DASH);
            focusBorder.paint(m_control.m_selectedLabel,
                g, new Insets(5));
            g.dispose();
            gc.dispose();
            m_control.m_selectedLabel.setBorder(focusBorder);
            m_control.m_selectedLabel.repaint();
            m_control.m_selectedLabel = null;
        }
    }

    /**
     * selectLabel
     * to select the label using a LineBorder
     */
    private void selectLabel(Label label)
    {
        if (m_control.m_selectedLabel != null)
        {
            Border border = m_control.m_selectedLabel.getBorder();
            border = null;
        }

        // A 5 pixel wide solid line marks the selected label, which sets it apart from the focus
        // border of unselected labels.
        Border selectedBorder = new LineBorder(5);
        GC gc = new GC(m_shell);
        SWTGraphics g = new SWTGraphics(gc);
        g.setLineStyle(SWT.LINE_SOLID);
        selectedBorder.paint(label, g, new Insets(5));
        g.dispose();
        gc.dispose();
        label.setBorder(selectedBorder);
        label.repaint();
        // Only one label is tracked as selected at a time.
        m_control.m_selectedLabel = label;
    }

    /**
     * selectConnection
     * to highlight the selected connection with a FocusBorder
     */
    private void selectConnection(PolylineConnection connection)
    {
        FocusBorder focusBorder = new FocusBorder();
        GC gc = new GC(m_shell);
        SWTGraphics g = new SWTGraphics(gc);
        focusBorder.paint(connection, g, new Insets(5));
        g.dispose();
        gc.dispose();

        connection.setBackgroundColor(ColorConstants.tooltipBackground);
        connection.setBorder(focusBorder);
        // Only one connection is tracked as selected at a time.
        m_control.m_selectedConnection = connection;
    }

    /**
     * unselectConnection
     * to unselect a selected connection by setting the border to null
     */
    private void unselectConnection()
    {
        if (m_control.m_selectedConnection != null)
        {
            m_control.m_selectedConnection.setBorder(null);
            m_control.m_selectedConnection = null;
        }
    }

    /**
     * resetFocusToView
     * sets the focus back to the version tree view
     */
    private void resetFocusToView()
    {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

        // locate this view if active
        try {
            // showView also opens and activates the view if it is not open. The id must match the
            // id under which the view is registered.
            IViewPart view = page.showView("com.dranero.dtr.client.eclipse.ui.vtree.VersionTreeView");
            if (view instanceof VersionTreeView)
                ((VersionTreeView)view).setFocus();
        } catch (PartInitException x) {
            LogUtil.logException(LOCATION, x);
        }
    }
}
