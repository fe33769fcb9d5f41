package com.dranero.dtr.client.eclipse.ui.vtree;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsCheckinCollision;
import com.dranero.dtr.client.lib.vfs.IVfsCollisionListener;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItemListener;
import com.dranero.dtr.client.lib.vfs.IVfsGenericFolder;
import com.dranero.dtr.client.lib.vfs.IVfsIntegrateCollision;
import com.dranero.dtr.client.lib.vfs.IVfsRevision;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsVersionGraph;
import com.dranero.dtr.client.lib.vfs.IVfsVersionHistory;
import com.dranero.dtr.client.lib.vfs.IVfsVersionListener;
import com.dranero.dtr.client.lib.vfs.IVfsVersionRelation;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemActivityState;
import com.dranero.dtr.client.lib.vfs.VfsFolderItemLocationState;
import com.dranero.dtr.client.lib.vfs.VfsRevisionComparator;
import com.dranero.dtr.client.lib.vfs.VfsVersionRelationType;
import com.dranero.dtr.client.lib.vfs.actions.IVfsActionListener;
import com.dranero.dtr.client.lib.vfs.actions.VfsActionManager;
import com.dranero.dtr.client.lib.vfs.impl.VfsRevision;
import com.dranero.dtr.client.lib.vfs.impl.VfsVersionGraph;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.DelegatingLayout;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FocusBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.Panel;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.ScrollBar;
import org.eclipse.draw2d.ScrollPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * This class is intended to generate graphical version tree
 * showing versions and their relations.
 */
public class VersionTreeControl extends Canvas implements PaintListener {

	/**
	 * Cache of VersionTree objects keyed by getVersionHistoryKey, so a history shown again reuses
	 * its tree instead of building and registering a new one; initializeControl replaces the whole
	 * map.
	 */
	private HashMap m_versionTrees; 
	/**
	 * The tree whose figures currently sit in the shared body and header views; the setters below
	 * forward to it only once it exists and holds a version history.
	 */
	protected VersionTree m_currentVersionTree; 


	/**
	 * Extent returned by the chosen layout method during populateWithVersions.
	 */
	private Point imageSize;

	/**
	 * Selection state reset by initializeControl; InitializeTree also clears the Ctrl flag and
	 * empties m_selectedNodes whenever a tree's figures are discarded.
	 */
	protected boolean       m_CtrlKeyPressed = false;
	protected HashSet       m_selectedNodes = null;

	protected ArrayList     m_selectedVersions = null;
	protected Label         m_selectedLabel = null;
	protected PolylineConnection m_selectedConnection = null;

	/**
	 * Normalized in the constructor to VERTICAL or HORIZONTAL; populateWithVersions uses it to
	 * pick createDrawElementsVertically or createDrawElementsHorizontally.
	 */
	private int             m_layoutStyle;

	/**
	 * Display settings kept on the control rather than on a tree, so refreshTree can reapply them
	 * each time any tree is rebuilt.
	 */
	private boolean m_showEditMergeArrows;
	private boolean m_showBranchSequenceNumbers;
	private boolean m_showBottomTopView;
	private boolean m_navigateToActiveVersion;

	/**
	 * Body scroll pane and its view inside m_bodyArea; populateWithVersions swaps in a new view
	 * figure on each rebuild, so a reference to the old view no longer points at what is shown.
	 */
	protected ScrollPane 	m_scrollPane;
	protected IFigure 		m_versionView;
	private LightweightSystem m_lws;

	/**
	 * m_graphArea is the parent SashForm; its children, in creation order, are this control, the
	 * header canvas and the body canvas.
	 */
	protected SashForm 			m_graphArea;
	protected Canvas 			m_bodyArea;
	protected Canvas			m_headerArea;	
	/**
	 * Header pane showing the workspace labels; it has no visible scroll bars and its horizontal
	 * value is copied from the body pane.
	 */
	protected ScrollPane 		m_headerScrollPane;
	protected IFigure 			m_headerVersionView;	
	private LightweightSystem 	m_headerLWS;

	private Shell m_shell;
	
	/**
	 * VersionSelectionListener objects, created on the first add and guarded by their own monitor.
	 */
	private ArrayList listeners;
	/**
	 * Spacing in pixels between adjacent columns (HORIZONTAL_SPAN) and rows (VERTICAL_SPAN) of
	 * version nodes; drawMergeArrow divides by both to count columns and levels crossed.
	 */
	final static int HORIZONTAL_SPAN  = 120;
	final static int VERTICAL_SPAN  = 50;
	/**
	 * Width and height in pixels of each version ellipse.
	 */
	private final static int DRAW_ELEMENT_WIDTH = 30;
	private final static int DRAW_ELEMENT_HEIGHT = 30;
	
	/**
	 * Layout styles accepted by the constructor; any other value is treated as VERTICAL.
	 */
	public final static int VERTICAL = 0;
	public final static int HORIZONTAL = 1;
	public final static int DOTTED_LINE = 3;
	
	/**
	 * Arrow colors: connectors are created in the inactive gray, and highlightConnection recolors
	 * those reachable from the active version according to relation type.
	 */
	private final static Color EQUALS_ARROW_COLOR = new Color(null, 0x0, 0x0, 0x0);
	private final static Color MERGE_ARROW_COLOR = new Color(null, 0x0, 0x7F, 0x0);
	private final static Color DISCARD_ARROW_COLOR = new Color(null, 0x0, 0x0, 0x7F);
	private final static Color COLLISION_COLOR = new Color(null, 0xff, 0x0, 0x0);
	private final static Color PRED_SUCC_ARROW_COLOR = new Color(null, 0x0, 0x0, 0x0);
	private final static Color INACTIVE_ARROW_COLOR = new Color(null, 0xC0, 0xc0, 0xc0);
	/**
	 * Background colors for workspace labels (active workspace versus others) and for version
	 * nodes.
	 */
	private final static Color ACTIVE_WORKSPACE_COLOR = ColorConstants.tooltipBackground;
	private final static Color INACTIVE_WORKSPACE_COLOR = ColorConstants.lightGray;
	private final static Color ACTIVE_VERSION_COLOR = ColorConstants.white;
	private final static Color INACTIVE_VERSION_COLOR = ColorConstants.lightGray;
	private final static Color OPEN_VERSION_COLOR = ColorConstants.white;

	/**
	 * Tooltip texts and icon file names; icon names are resolved under the plugin's icons folder
	 * by getImage.
	 */
	private final static String COLLISION_TOOLTIP = "Conflict";
	private final static String COLLISION_ICON = "collision.gif";
	private final static String EQUALS_TOOLTIP = "Equal";
	private final static String EQUALS_ICON = "equals.gif";
	private final static String COLLIDING_VERSION = "Conflicting Version";
	private final static String ACTIVE_VERSION = "Active Version";
	private final static String MERGE_TOOLTIP = "Merge";
	private final static String MERGE_ICON = "merge.gif";
	private final static String COPYMERGE_TOOLTIP = "Copy Merge";
	private final static String COPYMERGE_ICON = "copymerge.gif";
	private final static String DISCARDMERGE_TOOLTIP = "Discard Merge";
	private final static String DISCARDMERGE_ICON = "copymerge.gif";
	private final static String ACTIVE_VERSION_IN_WORKSPACE = "Active Version in Workspace ";
	private final static String ACTIVE_VERSION_ICON = "activeversion.gif";
	private final static String DELETED_VERSION = "Deleted Version";
	private final static String DELETED_VERSION_ICON = "deletedversion.gif";
	private final static String SYNCED_VERSION_IN_ACTIVE_WORKSPACE = "Version on local client in Workspace ";
	private final static String SYNCED_VERSION_ICON = "syncdversion.gif";
	private final static String ACTIVE_VERSION_SYNCED = "Active version in Workspace, and version synced on Client";

	private static final boolean DEBUG_MODE = false; //do not check in as true.

	private static final Location LOCATION = Location.getLocation(VersionTreeControl.class);
	
	/**
	 * Creates a new version tree control attached to a parent widget.
	 *  
	 * @param parent the widget to attach this control to (usually <code>SashForm</code>)
	 */
	public VersionTreeControl (Composite parent, int layoutStyle) {
		super(parent, SWT.NONE);
		m_layoutStyle = layoutStyle;
		
		// The parent must be a SashForm, otherwise this cast throws ClassCastException.
		m_graphArea = (SashForm)parent;
		m_graphArea.setOrientation(SWT.VERTICAL);		
		// A zero sash width leaves no draggable divider between the header and body canvases.
		m_graphArea.SASH_WIDTH = 0;
		
		m_shell = parent.getShell();
		
		m_showEditMergeArrows = false;
		m_showBranchSequenceNumbers = false;
		m_showBottomTopView = false;
		m_navigateToActiveVersion = false;
		
		// Header and body are created after this control itself, so the sash form's three weights
		// apply to this control, header and body in that order.
		m_headerArea = new Canvas(m_graphArea, SWT.NONE);
		m_bodyArea = new Canvas(m_graphArea, SWT.NONE);
		
		// initDraw2D must run before the scroll-bar listener below, which reads m_scrollPane; it
		// also hides the sash form until showVersionHistory shows it.
		initDraw2D();
		initHeaderDraw2D();
		
		m_graphArea.setBackground(ColorConstants.white);
		m_headerArea.setBackground(ColorConstants.white);
		m_bodyArea.setBackground(ColorConstants.white);
	
		// Any style other than HORIZONTAL becomes VERTICAL, so createDrawElementsVertically is the
		// default layout.
		m_layoutStyle = (layoutStyle == HORIZONTAL) ? layoutStyle : VERTICAL;
		
		// Resizing either canvas recomputes the sash weights so the header keeps about 70 pixels
		// while the body takes the rest.
		this.m_bodyArea.addControlListener( new ControlListener() {
			public void controlResized(ControlEvent event) {
				if (m_bodyArea.isVisible()) {
					setSashFormWeights();				
				}
			}

			public void controlMoved(ControlEvent event) {
			}
		});
		
		this.m_headerArea.addControlListener( new ControlListener() {
			public void controlResized(ControlEvent event) {
				if (m_headerArea.isVisible()) {
					setSashFormWeights();	
				}			
			}

			public void controlMoved(ControlEvent event) {
			}
		});

		this.m_graphArea.addControlListener(new ControlListener() {
			public void controlResized(ControlEvent event) {
			}
			public void controlMoved(ControlEvent event) { 
			}
		});
		
		// Keeps the header in step with the body: each change of the body's horizontal scroll
		// value is written to the header pane, so scrolling the body to 240 also scrolls the
		// header to 240 and workspace labels stay above their columns.
		m_scrollPane.getHorizontalScrollBar().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equalsIgnoreCase("value") 
					&& m_scrollPane.getHorizontalScrollBar() != null) {
					m_headerScrollPane.getHorizontalScrollBar().setValue(
						m_scrollPane.getHorizontalScrollBar().getValue());
				}
			}
		});

		addPaintListener(this);
		// Creates the selection collections and the tree cache that showVersionHistory reads.
		initializeControl();
		
	}
	
	/**
	 * Initializes all member variables of the control
	 */
	private void initializeControl() {
		// Also run by unloadAllHistoriesAndReinitialize: the fresh map drops every cached tree, so
		// the next showVersionHistory builds a new one.
		m_selectedNodes = new HashSet();
		m_selectedVersions = new ArrayList();
		m_CtrlKeyPressed = false;
		m_selectedLabel = null;
		m_selectedConnection = null;
		m_versionTrees = new HashMap();
		m_currentVersionTree = null;		
	}

	/**
	* Set the sash weights such that resizing the body area
	* does not affect the height of the header area
	*/
	final void setSashFormWeights() {

		// Turns the fixed header height into a percentage of the sash form height. With a height
		// of 350 pixels, 70 * 100 / 350 = 20, giving weights {0, 20, 80}; at 70 pixels or less the
		// percentage reaches 100 and the weights are left unchanged.
		final int MAX_HEADER_HEIGHT = 70; //pixels
		int headerPercent = (MAX_HEADER_HEIGHT * 100)/m_graphArea.getSize().y;
		if(headerPercent < 100) {
			// The leading 0 belongs to this control, the first child of the sash form, so it takes
			// no space.
			m_graphArea.setWeights(new int[] {0, headerPercent, 100 - headerPercent});
		}
	}

	public void setActiveWorkspace(IVfsWorkspace activeWorkspace, 
									String activeWorkspacePath) {

		// Scroll positions are saved only when the view is not set to follow the active version,
		// because refreshTree resets both scroll bars to 0.
		int xLocation = 0;
		int yLocation = 0;
		if(!m_navigateToActiveVersion) {
			//store scroll-pos
			xLocation = m_scrollPane.getHorizontalScrollBar().getValue();
			yLocation = m_scrollPane.getVerticalScrollBar().getValue();
		}

		// Needs a tree already shown by showVersionHistory; false keeps the loaded version set and
		// only redraws for the new workspace.
		m_currentVersionTree.refreshTree(activeWorkspace, 
		                                 false, 
		                                 activeWorkspacePath);

		// Only positive values are restored, since 0 is where refreshTree already left the bars;
		// when navigating both stay 0, so the centering done inside refreshTree is kept.
		if(xLocation > 0) {
			m_scrollPane.getHorizontalScrollBar().setValue(xLocation);			
		}
		if(yLocation > 0) {
			m_scrollPane.getVerticalScrollBar().setValue(yLocation);
		}
	}
	
	public void setBranchSequenceNumberVisibility(boolean show) {
		// Applied immediately only when a tree with a history is shown; the stored flag is what
		// refreshTree applies on later rebuilds.
		if(m_currentVersionTree != null && m_currentVersionTree.m_versionHistory != null) {
			m_currentVersionTree.setBranchSequenceNumberVisibility(show);	
		}
		m_showBranchSequenceNumbers = show;
	}
	
	public void setGraphDirection(boolean bottomTop) {
		// flipGraphOrientation toggles the direction, so calling it for the direction already
		// shown would undo it.
		if(m_showBottomTopView == bottomTop) {
			return;
		}
		
		if(m_currentVersionTree != null && m_currentVersionTree.m_versionHistory != null) {
			// Flipping moves the active version, so the view is re-centered on its new location
			// when navigation is on.
			m_currentVersionTree.flipGraphOrientation();
			m_currentVersionTree.navigateToActiveVersion(m_navigateToActiveVersion);
		}
		m_showBottomTopView = bottomTop;		
	}
	
	public void showActiveVersion(boolean show) {
		if(m_currentVersionTree != null && m_currentVersionTree.m_versionHistory != null) {
			m_currentVersionTree.navigateToActiveVersion(show);
		}
		// Stored for later refreshes; VersionTree.navigateToActiveVersion also writes this field.
		m_navigateToActiveVersion = show;
	}

	public void refreshCurrentHistory() {
		if(m_currentVersionTree != null && m_currentVersionTree.m_versionHistory != null) {
			// true makes refreshTree reload the history's version set before redrawing, keeping
			// the current workspace.
			m_currentVersionTree.refreshTree(m_currentVersionTree.m_activeWorkspace, 
		                                 true, 
		                                 m_currentVersionTree.m_activeWorkspacePath);
		}
	}
	
	public void setEditMergeArrowVisibility(boolean show) {
		if(m_currentVersionTree != null && m_currentVersionTree.m_versionHistory != null) {
			m_currentVersionTree.setEditMergeArrowVisibility(show);	
		}
		m_showEditMergeArrows = show;
	}
		
	/**
	 * Applies one display setting of VersionTreeUtil to the graph shown.
	 */
	public void refresh(int setting) {
		// Each setting comes in a show/hide pair mapped to one boolean call; values not listed are
		// ignored.
		switch (setting) {
			case VersionTreeUtil.SHOW_EDIT_MERGE_ARROWS:
			case VersionTreeUtil.HIDE_EDIT_MERGE_ARROWS:
				setEditMergeArrowVisibility(setting == VersionTreeUtil.SHOW_EDIT_MERGE_ARROWS);
				break;
			case VersionTreeUtil.SHOW_BRANCH_SEQUENCE_NUM:
			case VersionTreeUtil.HIDE_BRANCH_SEQUENCE_NUM:
				setBranchSequenceNumberVisibility(setting == VersionTreeUtil.SHOW_BRANCH_SEQUENCE_NUM);
				break;
			case VersionTreeUtil.SHOW_ACTIVE_VERSAION:
			case VersionTreeUtil.HIDE_ACTIVE_VERSAION:
				showActiveVersion(setting == VersionTreeUtil.SHOW_ACTIVE_VERSAION);
				break;
			case VersionTreeUtil.SHOW_BOTTOM_TOP:
			case VersionTreeUtil.HIDE_BOTTOM_TOP:
				setGraphDirection(setting == VersionTreeUtil.SHOW_BOTTOM_TOP);
				break;
		}
	}

	/**
	 * Makes the workspace chosen outside the graph (the view's workspace menu) the active one, as
	 * a click on its label in the graph does, and tells the listeners.
	 */
	public void workspaceSelected(IVfsWorkspace workspace) {
		// The absolute remote path identifies a workspace throughout this control: in tree maps,
		// label colors and visibility checks.
		String workspacePath = workspace.getAbsoluteRemotePath();
		setActiveWorkspace(workspace, workspacePath);
		fireWorkspaceSelectionEvent(workspacePath);
	}

	public void setProperties(boolean showEditMergeArrows, boolean showBranchSequenceNumbers,
			  				  boolean bottomTop, boolean showActiveVersion) {
		// Only stores the flags; nothing is redrawn until the next refreshTree reads them.
		m_showBranchSequenceNumbers = showBranchSequenceNumbers;
		m_showEditMergeArrows = showEditMergeArrows;
		m_showBottomTopView = bottomTop;
		m_navigateToActiveVersion = showActiveVersion;
	}
	

	/**
	 * Generates the version tree for a given version history and given activeWorkspace.
	 * @param versionHistory the version history for which this version tree is generated.
	 * @param activeWorkspace the active workspace
	 */
	public void showVersionHistory(IVfsVersionHistory versionHistory, IVfsWorkspace activeWorkspace) {

		int width = 0;
		int height = 0;

		try {
			// initDraw2D hid the sash form, so the first history shown makes the graph area
			// visible.
			m_bodyArea.setVisible(true);
			m_headerArea.setVisible(true);
			m_graphArea.setVisible(true);

			// Trees are cached per history path and client, so revisiting a history reuses its
			// tree.
			VersionTree vTree = (VersionTree)m_versionTrees.get(getVersionHistoryKey(versionHistory));
			if (vTree != null) {
				// All trees draw into the same body and header views, so the previous tree's
				// figures must be removed before another tree draws.
				if (m_currentVersionTree != null && !m_currentVersionTree.equals(vTree)) {
					m_currentVersionTree.InitializeTree();
				}

				
				m_currentVersionTree = vTree;
				// The cached tree takes the history object just passed in, replacing the one it
				// was built with.
				m_currentVersionTree.m_versionHistory = versionHistory;
				if (activeWorkspace != null) {
					vTree.refreshTree(activeWorkspace, false, activeWorkspace.getAbsoluteRemotePath());
				}
				else {
					// With no workspace, refreshTree sets the active path to an empty string and
					// keeps the tree's previous workspace object.
					vTree.refreshTree(null, false, null);			
				}				
			}
			else {
				// A new tree reads the workspace path in its constructor and registers its
				// listeners, so this branch needs a non-null activeWorkspace.
				vTree = new VersionTree(versionHistory, activeWorkspace);
				m_versionTrees.put(getVersionHistoryKey(versionHistory), 
									vTree);
				if (m_currentVersionTree != null) {
					m_currentVersionTree.InitializeTree();
				} 
				m_currentVersionTree = vTree;
				vTree.refreshTree(activeWorkspace, false, activeWorkspace.getAbsoluteRemotePath());				
			}
			
		} catch (Exception e) {
			// Any exception while building is logged here and not passed to the caller.
			LogUtil.logException(LOCATION, e);
		}
	}

	/**
	* Identifies a version-history uniquely on the current client.
	*/
	String getVersionHistoryKey(IVfsVersionHistory versionHistory) {
		// Concatenates the history path and the client name with no separator, e.g. path
		// "/a/f.txt" and client "c1" give "/a/f.txtc1"; loadExistingHistory expects keys in this
		// form.
		return new StringBuffer()
			.append(versionHistory.getPath())
			.append(versionHistory.getVersionedFileSystemManager().getClientName())
			.toString();
	}

	public void unloadAllHistoriesAndReinitialize() {
		// Only the current tree's figures need removing, because showVersionHistory already reset
		// any tree it switched away from.
		if (m_currentVersionTree != null) {
			m_currentVersionTree.unloadTree();
		}
		initializeControl();
	}

	/**
	 * Returns the header canvas that shows the workspace labels.
	 *
	 * @return header area that shows workspaces and workspace labels
	 */
	protected Canvas getHeaderArea() {
		return m_headerArea;
	}

	/**
	 * Returns the body canvas that shows the branches and versions.
	 *
	 * @return body area that shows Branches/versions
	 */	
	protected Canvas getBodyArea() {
		return m_bodyArea;
	}

	/**
	 * Loads an existing version-history from a cached pool
	 */
	public IVfsVersionHistory loadExistingHistory(String versionHistoryIdentifier) {
		// Returns null when nothing is cached under the key, including after
		// unloadAllHistoriesAndReinitialize.
		VersionTree vTree = (VersionTree)m_versionTrees.get(versionHistoryIdentifier);
		if (vTree != null) {
			// Redisplays through showVersionHistory, which rebuilds the tree with its last active
			// workspace.
			showVersionHistory(vTree.m_versionHistory, vTree.getActiveWorkspace());
			return vTree.m_versionHistory;
		}
		
		return null;
	}

	private void initDraw2D() {

		// The LightweightSystem paints draw2d figures onto the body canvas, with the scroll pane
		// as its root figure.
		m_lws = new LightweightSystem(m_bodyArea);
		m_scrollPane = new ScrollPane();
		m_versionView = new Panel();
		
		// The vertical bar appears only when content is taller than the pane; the horizontal bar
		// keeps the ScrollPane default.
		m_scrollPane.setVerticalScrollBar(new ScrollBar());
		m_scrollPane.setVerticalScrollBarVisibility(ScrollPane.AUTOMATIC);
		m_scrollPane.setVisible(true);
		DelegatingLayout layout = new DelegatingLayout();
		m_versionView.setLayoutManager(layout);	
		m_scrollPane.setView(m_versionView);
		m_lws.setContents(m_scrollPane);
		// Placeholder size; drawVersionGraph sets the real preferred size on the view that
		// replaces this panel after each rebuild.
		m_versionView.setPreferredSize(new Dimension(200, 300));
		m_scrollPane.setLocation(new Point(0, 0));
		// Kept hidden until showVersionHistory makes it visible.
		m_graphArea.setVisible(false);
	}
	
	private void initHeaderDraw2D() {

		// Same structure for the header canvas that shows the workspace labels.
		m_headerLWS = new LightweightSystem(m_headerArea);
		m_headerScrollPane = new ScrollPane();
		m_headerVersionView = new Panel();

		// No scroll bars in the header; its horizontal position is set by the body pane's listener
		// and by refreshTree.
		m_headerScrollPane.setVerticalScrollBarVisibility(ScrollPane.NEVER);
		m_headerScrollPane.setHorizontalScrollBarVisibility(ScrollPane.NEVER);
		m_headerScrollPane.setVisible(true);
		DelegatingLayout layout = new DelegatingLayout();
		m_headerVersionView.setLayoutManager(layout);	
		m_headerScrollPane.setView(m_headerVersionView);
		m_headerLWS.setContents(m_headerScrollPane);
		m_headerVersionView.setPreferredSize(new Dimension(200, 300));
		m_headerVersionView.setLocation(new Point(0, 0));
	}
	

	/**
	 * Paints the control
	 */
	public void paintControl(PaintEvent evt) {
	}

	private ImageDescriptor getImageDescriptor(String relativePath)
	{
		// Icons are looked up relative to the plugin bundle's root under this folder.
		String iconPath = "icons/";
		

		try {
			BluebirdPlugin plugin = BluebirdPlugin.getDefault();
			// getEntry("/") yields the bundle's root URL, against which the icon path is resolved.
			URL installURL = plugin.getBundle().getEntry("/");
			URL url = new URL(installURL, iconPath + relativePath);
			return ImageDescriptor.createFromURL(url);
		}
		catch (Exception e) {
			// Any failure, such as a malformed URL, is logged and yields null.
			LogUtil.logException(LOCATION, e);
			return null;
		}
	}

	/**
	 * The plugin's image registry creates each icon once and disposes it when the plugin stops,
	 * so the figures share it and never dispose it themselves.
	 */
	private Image getImage(String relativePath)
	{
		// Registered on first use under the relative path, so later calls return the same Image.
		ImageRegistry registry = BluebirdPlugin.getDefault().getImageRegistry();
		if (registry.get(relativePath) == null) {
			registry.put(relativePath, getImageDescriptor(relativePath));
		}
		return registry.get(relativePath);
	}

	
	//-----------------------
	// Listeners and Events
	//-----------------------
	
	/**
	 * Adds the listener to the collection of listeners who will
	 * be notified when the a version is selected.
	 * Listeners can be removed with removeVersionSelectionListener.
	 */
	public void addVersionSelectionListener(VersionSelectionListener l) {
		// Created on the first registration; the remove and fire methods return early while it is
		// null.
		if(listeners == null) {
			listeners = new ArrayList(3);
		}
		synchronized(listeners) {
			listeners.add(l);
		}
	}
	/**
	 * Removes the listener.
	 */
	public void removeVersionSelectionListener(VersionSelectionListener l) {
		if(listeners==null) {
			return;
		}
		synchronized(listeners) {
			listeners.remove(l);
		}
	}
	/****
	 * Notify all listeners of a version selection.
	 */
	protected void fireVersionSelectionEvent(IVfsVersion[] selectedVersions) {
		if(listeners==null) {
			return;
		}
		VersionSelectionListener[] copy;
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during its callback without disturbing this loop.
		synchronized(listeners) {
			copy = (VersionSelectionListener[]) listeners.toArray(
				new VersionSelectionListener[listeners.size()]);
		}
		for(int i=0; i<copy.length; i++) {
			copy[i].versionsSelected(this, selectedVersions);
		}
	}
	
	
	/**
	 * Notify all listeners of a version relation selection.
	 */
	protected void fireVersionRelationSelectionEvent(IVfsVersionRelation selected) {
		if(listeners==null) {
			return;
		}
		VersionSelectionListener[] copy;
		synchronized(listeners) {
			copy = (VersionSelectionListener[]) listeners.toArray(
				new VersionSelectionListener[listeners.size()]);
		}
		for(int i=0; i<copy.length; i++) {
			copy[i].versionRelationSelected(this, selected);
		}
	}
	
	
	/**
	 * Notify all listeners of a workspace selection.
	 */
	protected void fireWorkspaceSelectionEvent(String workspacePath) {
		if(listeners==null) {
			return;
		}
		VersionSelectionListener[] copy;
		synchronized(listeners) {
			copy = (VersionSelectionListener[]) listeners.toArray(
				new VersionSelectionListener[listeners.size()]);
		}
		for(int i=0; i<copy.length; i++) {
			copy[i].workspaceSelected(this, workspacePath);
		}
	}
	
	
	static public String assureTrailingSlash(String path) {
		// Normalizes workspace paths, e.g. "ws/dev" becomes "ws/dev/" while "ws/dev/" is returned
		// unchanged.
		if (!path.endsWith("/")) {
			return path + "/";
		}
		else {
			return path;
		}
	}
	
	//----------------------------
	// All the member classes
	//----------------------------
	
	static class VersionDrawElement {
		/**
		 * Location in graph coordinates, before scrolling; Dragger updates it in place, while
		 * moveNode and flipGraphOrientation replace it.
		 */
		Rectangle location;
		final IVfsVersion version;
		final String toolTip;
		/**
		 * node is the version ellipse and label its number text; the marker pair shows an active,
		 * synced or deleted icon, and the curved-connector pair is created by
		 * drawCurvedLineConnector.
		 */
		final Ellipse node;
		Label label;
		Ellipse markerCompanionNode;
		PolylineConnection marker;
		Ellipse curvedConnectorNode;
		PolylineConnection curvedConnector;
		
		VersionDrawElement(
			Rectangle location, IVfsVersion version, Ellipse node, Label label,
			Ellipse markerCompanionNode, PolylineConnection marker) {
			
			this.location = location;
			this.version = version;
			// Tooltip text is built once here from the author and the last modified date formatted
			// as GMT.
			this.toolTip = createToolTip(version);
			this.node = node;
			this.label = label;
			this.marker = marker;
			this.markerCompanionNode = markerCompanionNode;
			curvedConnector = null;
			curvedConnectorNode = null;		

		}
		static String createToolTip(IVfsVersion version) {
			StringBuffer sb = new StringBuffer(" ");
			sb.append( "Created by: " + version.getAuthor());
			sb.append(",  Last modified: ");
			sb.append(Util.getGMTString(version.getLastModifiedDate()));
			return sb.toString();
		}
	}


	/**
	 * Drag handler for a version ellipse or a workspace label; it attaches itself to the figure
	 * and moves figures by the mouse delta between events.
	 */
	static class Dragger extends MouseMotionListener.Stub implements MouseListener {

		/**
		 * Null until the first press on the figure, so a drag that did not start with a press does
		 * nothing.
		 */
		Point m_lastLocation;
		private final VersionTreeControl versionTreeControl;
		
		public Dragger(final VersionTreeControl versionTreeControl, IFigure graphNode) {
			this.versionTreeControl = versionTreeControl;
			graphNode.addMouseMotionListener(this);
			graphNode.addMouseListener(this);
		}

		public void mouseDragged(MouseEvent me) {
			if (m_lastLocation == null) {
				return;
			}
			
			final Point p = me.getLocation();
			// Delta from the previous event; storing p makes each event move only by its own
			// increment.
			final Dimension delta = p.getDifference(m_lastLocation);
			m_lastLocation = p;
			final Figure figure = (Figure)me.getSource();
			
			if (figure instanceof Ellipse) {
				// The event is in view coordinates; adding the scroll values gives the graph
				// coordinates stored in each element's location, which findVersion searches.
				int x = me.x + versionTreeControl.m_scrollPane.getHorizontalScrollBar().getValue();
				int y = me.y + versionTreeControl.m_scrollPane.getVerticalScrollBar().getValue();
				VersionDrawElement draggedElement = versionTreeControl.m_currentVersionTree.findVersion(x, y);
				
				if (draggedElement != null) {
					moveElement(draggedElement, delta);
				}
				
			}
			else {

				// Any non-ellipse source is treated as a header workspace label: the label moves,
				// then every element of its line of descent.
				figure.setBounds(figure.getBounds().getTranslated
											(delta.width, delta.height));

				Label label = (Label)figure;
				
				// Labels map to their line's workspace name through the string of their hash code,
				// a key written in drawElementsAndLinks and createAdditionalWorkspaceLabel.
				String workspacePath = (String)versionTreeControl.m_currentVersionTree.m_workspacePaths.get(String.valueOf(label.hashCode()));
				VersionDrawElement[] elementsToDraw = 
					(VersionDrawElement[])versionTreeControl.m_currentVersionTree.m_elementsToDraw.get(workspacePath);
				// When the path has no elements, only the label moves.
				if (elementsToDraw != null) {
					for (int i = 0; i < elementsToDraw.length; i++) {
						moveElement(elementsToDraw[i], delta);
					}
				}
				
			}
		}
		
		void moveElement(VersionDrawElement element, Dimension delta) {

			// Moves the ellipse, its label and any marker or curved-connector helper node by the
			// same delta; connections anchored to these figures follow their anchors.
			element.node.setBounds(element.node.getBounds().getTranslated
									   (delta.width, delta.height));

			element.label.setBounds(element.label.getBounds().getTranslated
										(delta.width, delta.height));

			if (element.markerCompanionNode != null) { //the ellipse that carries the version marker
				element.markerCompanionNode.setBounds(element.markerCompanionNode.getBounds().getTranslated
										(delta.width, delta.height));
			}
			if (element.curvedConnectorNode != null) { //its a origin/target holder for curved connector
				element.curvedConnectorNode.setBounds(element.curvedConnectorNode.getBounds().getTranslated
										(delta.width, delta.height));				
			}
						
			//update the location of element.
			element.location.x = element.node.getLocation().x + versionTreeControl.m_scrollPane.getHorizontalScrollBar().getValue(); 
			// Both coordinates are rebuilt from the node figure's position plus the scroll values,
			// turning view coordinates back into graph coordinates.
			element.location.y = element.node.getLocation().y + versionTreeControl.m_scrollPane.getVerticalScrollBar().getValue(); 

		}

		public void mousePressed(MouseEvent me) {
			// Starts a drag; mouseDragged measures from this point.
			m_lastLocation = me.getLocation();
		}

		public void mouseReleased(MouseEvent me) {
		}

		public void mouseClicked(MouseEvent me) {
		}

		public void mouseDoubleClicked(MouseEvent me) {
		}
	}


	/**
	 * One edge of the graph between two draw elements, with the VFS relation it came from;
	 * collected per line by the link visitor in populateWithVersions.
	 */
	static class VersionDrawLink {
		final VersionDrawElement source;
		final VersionDrawElement target;
		final IVfsVersionRelation versionRelation;
		
		VersionDrawLink(
			VersionDrawElement source, VersionDrawElement target, 
			IVfsVersionRelation versionRelation ) {
			
			this.source = source;
			this.target = target;
			this.versionRelation = versionRelation;
		}
	}
	

	/**
	 * This inner class implements all the functionality needed to generate and maintain
	 * the version tree for a given versionhistory and active workspace.
	 */	
	class VersionTree	implements IVfsActionListener, IVfsFolderItemListener,
				IVfsVersionListener, IVfsCollisionListener {
		
		/**
		 * Maps keyed by a line's workspace name: its elements, its links, and the connections at
		 * the links' indexes.
		 */
		private HashMap m_elementsToDraw = new HashMap();
		private HashMap m_linksToDraw;
		private HashMap m_connections;
		/**
		 * Connection per relation URL, used to skip the second EQUALS arrow and to find arrows to
		 * recolor; m_editMergeConnections holds edit-merge arrows and curved-connector segments
		 * keyed by toString so their visibility can be toggled together.
		 */
		private HashMap m_connectionsOfVersionRelations;
		private HashMap m_editMergeConnections;
		//workspace labels shown in the header, keyed by workspace path
		private HashMap m_workspaceLabels ;
		/**
		 * String of a header label's hash code mapped to its workspace path, read by Dragger.
		 */
		private HashMap m_workspacePaths;
		/**
		 * Workspace paths, each with a trailing slash, in which some drawn version is activated;
		 * setWorkspaceList turns them into m_vfsWorkspaces.
		 */
		private HashSet m_visibleWorkspaces;
		/**
		 * Version id to draw element for every laid-out version; the main lookup for moveNode,
		 * highlighting and label updates.
		 */
		private HashMap m_elementsInGraph = new HashMap();
		/**
		 * Versions visible in the active workspace, split into closed and open by drawNode;
		 * setBranchSequenceNumberVisibility relabels them.
		 */
		private ArrayList m_closedVersionsInActiveWorkspace = new ArrayList();
		private ArrayList m_openVersionsInActiveWorkspace = new ArrayList();
		private IVfsVersionGraph m_versionGraph;
		//The version history for which this version tree is generated
		private IVfsVersionHistory m_versionHistory;
		//The active Workspace
		private IVfsWorkspace m_activeWorkspace;
		private String m_activeWorkspacePath;
		//The active version in the active workspace
		private IVfsVersion m_activeVersion;

		/**
		 * Location of the active version's element, set by drawNode and flipGraphOrientation;
		 * navigateToActiveVersion centers on it.
		 */
		Rectangle m_activeVersionLocation;
		//The version synced on the client in the active workspace
		private IVfsVersion m_syncdVersion;
		private HashSet m_visitedVersions; //versions already visited while highlighting connections
		//Workspaces (or their paths, if no workspace is found) referencing this versionhistory
		private ArrayList m_vfsWorkspaces;
		/**
		 * m_refreshInProgress is true while refreshTree runs, and the VFS event handlers check it
		 * so no second rebuild starts during one.
		 */
		private boolean m_refreshNeeded;
		private boolean m_refreshInProgress;
		/**
		 * Largest y given to any node by moveNode; used for the view height, the flip axis and the
		 * selected-workspace label position.
		 */
		private int m_maxYLocationOfNode = 0;
		/**
		 * m_maxLevel and m_maxDisplacement are computed only by the vertical layout.
		 */
		private int m_maxLevel;
		private int m_maxDisplacement;
		private Label m_selectedWorkspaceLabel;
		
		/**
		 * Path segment looked for, ignoring case, by getSignificantName.
		 */
		private static final String TESTSTRING = "/WS/";

		VersionTree(IVfsVersionHistory versionHistory, IVfsWorkspace activeWorkspace) {
			
			m_linksToDraw = new HashMap();
			m_connections = new HashMap();
			m_connectionsOfVersionRelations = new HashMap();
			m_editMergeConnections = new HashMap();
			m_workspaceLabels = new HashMap();
			m_workspacePaths = new HashMap();
			m_versionGraph = null;
			m_versionHistory = versionHistory;
			m_activeWorkspace = activeWorkspace;
			// The path is read at once, so activeWorkspace must not be null here.
			m_activeWorkspacePath = m_activeWorkspace.getAbsoluteRemotePath();
			m_visitedVersions = new HashSet();
			m_visibleWorkspaces = new HashSet();
			m_vfsWorkspaces = new ArrayList();
			m_refreshNeeded = false;
			m_refreshInProgress = false;
			m_activeVersion = null;
			m_syncdVersion = null;
			m_activeVersionLocation = null;
			m_selectedWorkspaceLabel = null;

			//add listener for version, collisions and folder item changes in the history
			IVersionedFileSystemManager vfsManager = m_versionHistory.getVersionedFileSystemManager();
			// Registers this tree for folder-item, version, collision and action events; the
			// handlers below decide whether a rebuild is needed.
			vfsManager.addFolderItemListener(this);
			vfsManager.addVersionListener(this);
			vfsManager.addCollisionListener(this);
			VfsActionManager.getInstance().addActionListener(this);
				
			//add listener for control disposal 
			addDisposeListener(new DisposeListener() {
				// The dispose listener is added to the outer control, so every tree it created
				// unregisters from the managers when the control is disposed.
				public void widgetDisposed(DisposeEvent event) {
					VfsActionManager.getInstance().removeActionListener(VersionTree.this);

					//remove folder item, version and collision listeners
					IVersionedFileSystemManager vfsManager = m_versionHistory.getVersionedFileSystemManager();
					vfsManager.removeFolderItemListener(VersionTree.this);
					vfsManager.removeVersionListener(VersionTree.this);
					vfsManager.removeCollisionListener(VersionTree.this);
					
					VfsActionManager.getInstance().removeActionListener(VersionTree.this);
				}
			});			
		}

		/**	
		* Returns the active workspace for which this version tree is created.
		*/
		IVfsWorkspace getActiveWorkspace() {
			return m_activeWorkspace;
		}

		String getActiveWorkspacePath() {
			return m_activeWorkspacePath;
		}
		
		/**	
		* Returns all workspaces referencing this version history.
		*/
		Object[] getAllWorkspaces() {
			// Elements are IVfsWorkspace objects or, for paths with no matching workspace, String
			// paths, so callers must check the type.
			return m_vfsWorkspaces.toArray(new Object[m_vfsWorkspaces.size()]);
		}
		
		Rectangle getActiveVersionLocation() {
			return m_activeVersionLocation;
		}
		
		public void navigateToActiveVersion(boolean navigate) {
			// Writes the outer control's flag. When on, both bars are set so the active version
			// sits in the middle: active at (360, 530) in a 400 x 300 pane gives vertical 530 -
			// 150 = 380 and horizontal 360 - 200 = 160.
			m_navigateToActiveVersion = navigate;
			if(m_navigateToActiveVersion) {
				int currentWidth = m_scrollPane.getBounds().width;
				int currentHeight = m_scrollPane.getBounds().height;
				// Reads m_activeVersionLocation, which drawNode sets only when it draws the active
				// version.
				int targetX = m_activeVersionLocation.x;
				int targetY = m_activeVersionLocation.y;
				m_scrollPane.getVerticalScrollBar().setValue(targetY - currentHeight / 2);
				m_scrollPane.getHorizontalScrollBar().setValue(targetX - currentWidth / 2);
			}
		}


		/**
		 * Removes all figures of the current tree from the views and resets the tree state.
		 */
		private void InitializeTree() {

			// When either is null nothing was drawn yet, so only the selection and map state after
			// this block is reset.
			if(m_versionView != null && m_versionGraph != null) {
				if (m_elementsToDraw != null) {
					// Line by line, removes each element's ellipse, label, marker pair and
					// curved-connector pair from the body view and drops the element from
					// m_elementsInGraph.
					java.util.Iterator it = m_versionGraph.getDescentLines().values().iterator();
					while (it.hasNext()) {
						IVfsVersionGraph.IVfsLineOfDescent currentLine =
							(IVfsVersionGraph.IVfsLineOfDescent)it.next();
						VersionDrawElement[] elementsToDraw =
							(VersionDrawElement[])m_elementsToDraw.get(currentLine.getWorkspaceName());
						if (elementsToDraw != null) {
							for (int i = 0; i < elementsToDraw.length; i++) {
								m_versionView.remove(elementsToDraw[i].node);
								m_versionView.remove(elementsToDraw[i].label);
								if (elementsToDraw[i].marker != null) {
									m_versionView.remove(elementsToDraw[i].marker);
									elementsToDraw[i].marker = null;
								}
								if (elementsToDraw[i].markerCompanionNode != null) {
									m_versionView.remove(elementsToDraw[i].markerCompanionNode);
									elementsToDraw[i].markerCompanionNode = null;
								}

								if (elementsToDraw[i].curvedConnector != null) {
									m_versionView.remove(elementsToDraw[i].curvedConnector);
								}
								if (elementsToDraw[i].curvedConnectorNode != null) {
									m_versionView.remove(elementsToDraw[i].curvedConnectorNode);
								}
								
								try {
									// getVersionId can throw VfsException; the element is still
									// cleared from the array.
									m_elementsInGraph.remove(elementsToDraw[i].version.getVersionId());
								}
								catch (VfsException e) {
									LogUtil.logException(LOCATION, e);
								}
								elementsToDraw[i] = null;
							}
							
							m_elementsToDraw.remove(currentLine.getWorkspaceName());
						}
						
						//remove the workspace label of this line from the header
						if (m_workspaceLabels != null) {
							// The line's header label is removed as well, from the separate header
							// view.
							Label label = (Label)m_workspaceLabels.get(currentLine.getWorkspaceName());
							if (label != null && m_headerVersionView != null) {
								m_headerVersionView.remove(label);
								m_workspaceLabels.remove(currentLine.getWorkspaceName());
							}
						}
					}
					
					// Labels stored under keys that are not line names are removed only by this
					// sweep.
					if (m_workspaceLabels != null) {
						//The labels should have been removed in the previous for loop.
						Label workspaceLabel = null;
						Iterator labelIterator = m_workspaceLabels.values().iterator();
						while (labelIterator.hasNext()) {
							workspaceLabel = (Label)labelIterator.next();
							m_headerVersionView.remove(workspaceLabel);
						}
						m_workspaceLabels.clear();			
					}			
					
					if (m_workspacePaths != null) {
						m_workspacePaths.clear();
					}
				}
				

				//init connectors
				if (m_connections != null && m_linksToDraw != null) { 
					// Connections are removed at their links' indexes; indexes skipped by
					// drawElementsAndLinks hold null, which the contains check passes over.
					java.util.Iterator it = m_versionGraph.getDescentLines().values().iterator();
					while (it.hasNext()) {
						IVfsVersionGraph.IVfsLineOfDescent currentLine =
							(IVfsVersionGraph.IVfsLineOfDescent)it.next();
						VersionDrawLink[] linksToDraw =
							(VersionDrawLink[])m_linksToDraw.get(currentLine.getWorkspaceName());
						PolylineConnection[] connections =
							(PolylineConnection[])m_connections.get(currentLine.getWorkspaceName());
						if (connections != null && linksToDraw != null) {
							for (int i = 0; i < linksToDraw.length; i++) {
								if (m_versionView.getChildren().contains(connections[i])) {
									m_versionView.remove(connections[i]);
								}
								connections[i] = null;
								linksToDraw[i] = null;
							}
							
							m_linksToDraw.remove(currentLine.getWorkspaceName());
							m_connections.remove(currentLine.getWorkspaceName());
						}
                        // Each line is also removed through the iterator of the descent-line
                        // values, which takes it out of the map getDescentLines returned.
                        it.remove();
					}
				}
				if (m_visibleWorkspaces != null) {
					m_visibleWorkspaces.clear();
				}				
				if (m_vfsWorkspaces != null){
					m_vfsWorkspaces.clear();
				}

				//remove the workspace label
				if (m_selectedWorkspaceLabel != null) {
					m_versionView.remove(m_selectedWorkspaceLabel);
					m_selectedWorkspaceLabel = null;
				}

				// Whatever figures remain in the body view are removed, so the next tree starts
				// from an empty view.
				List remainingFigures = m_versionView.getChildren();
				IFigure[] figureArray = (IFigure[])remainingFigures.toArray(new IFigure[remainingFigures.size()]);
				int figureCount = 0;
				for(figureCount = 0 ;figureCount < figureArray.length; figureCount++) {
					m_versionView.remove(figureArray[figureCount]);
				}				
				
			}

				// This state is reset even when no graph was drawn.
				m_CtrlKeyPressed = false;
				if (m_selectedNodes != null) {
					m_selectedNodes.removeAll(m_selectedNodes);					
				}
				
				if (m_editMergeConnections != null) {
					m_editMergeConnections.clear();
				}
				if (m_connectionsOfVersionRelations != null) {
					m_connectionsOfVersionRelations.clear();
				}				
				if (m_elementsInGraph != null) {
					m_elementsInGraph.clear();
				}			
				if (m_closedVersionsInActiveWorkspace != null) {
					m_closedVersionsInActiveWorkspace.clear();
				}
				if (m_openVersionsInActiveWorkspace != null) {
					m_openVersionsInActiveWorkspace.clear();
				}
		}

		public void unloadTree() {
			InitializeTree();
		}

		public void onIdle(IVersionedFileSystemManager[] involvedManagers) {

			// Only rebuilds when m_refreshNeeded is set; the tree on screen is rebuilt, other
			// cached trees only reload their version set.
			if (m_refreshNeeded) { 
				if (this == m_currentVersionTree) {
					// syncExec runs the rebuild on the display's UI thread, where draw2d figures
					// may be changed, and blocks the calling thread until it is done.
					m_shell.getDisplay().syncExec(new Runnable() {
						public void run() { 
							refreshTree(m_activeWorkspace, true, m_activeWorkspacePath);
							m_refreshNeeded = false;
						}
					});
				}
				else {
					//just refresh the versionset so that we need not refresh the full history when it is shown
					m_versionHistory.refreshVersionSet();
				}
			}
		}

		public void onBusy(IVersionedFileSystemManager involvedManager) {
		}

		void populateWithVersions(boolean selectRootVersion){
			int width = 0;
			int height = 0;
			
			try {
				// Clears the old figures and maps before any new element is created, since the
				// maps are refilled below.
				InitializeTree(); 
				// A fresh view figure replaces the old one in the scroll pane on each rebuild.
				m_versionView = new org.eclipse.draw2d.Figure();
				DelegatingLayout layout = new DelegatingLayout();
				m_versionView.setLayoutManager(layout);

				m_scrollPane.setView(m_versionView);

				// The graph is built anew from the history each time, so it reflects any reloaded
				// version set.
				m_versionGraph = new VfsVersionGraph(m_versionHistory);
							
					// Layout must come first: it attaches a VersionDrawElement to each graph
					// element with setUIElement, and the link visitor below reads those back with
					// getUIElement.
					imageSize = m_layoutStyle == VERTICAL ? createDrawElementsVertically() : createDrawElementsHorizontally();
					java.util.Iterator it = m_versionGraph.getDescentLines().values().iterator();
					while (it.hasNext()) {
						// A new list per line, filled by the visitor's callback for each link of
						// that line.
						final ArrayList listVersionLinks = new ArrayList();
						IVfsVersionGraph.IVfsLinkVisitor linkVisitor =
							new IVfsVersionGraph.IVfsLinkVisitor() {
								public void oneMoreLink(Object from, Object to, IVfsVersionRelation VersionRelation) {
									VersionDrawElement parent = (VersionDrawElement)
										((IVfsVersionGraph.IVfsVersionElement)from).getUIElement();
									VersionDrawElement child = (VersionDrawElement)
										((IVfsVersionGraph.IVfsVersionElement)to).getUIElement();
										listVersionLinks.add(new VersionDrawLink(parent, child, VersionRelation));
								}
						};
						IVfsVersionGraph.IVfsLineOfDescent currentLine = (IVfsVersionGraph.IVfsLineOfDescent)it.next();

						currentLine.applyVisitor(linkVisitor);
						VersionDrawLink[] linksToDraw = 
							(VersionDrawLink[])listVersionLinks.toArray(new VersionDrawLink[listVersionLinks.size()]);
						// Links are stored under the line's workspace name, the same key as the
						// line's elements.
						m_linksToDraw.put(currentLine.getWorkspaceName(), linksToDraw);
					}
			
					// moveNode raises this to the largest y it assigns.
					m_maxYLocationOfNode = 0;
					VersionDrawElement rootElement = 
							(VersionDrawElement)m_elementsInGraph.get(m_versionHistory.getRootVersion().getVersionId());
					// Starting from the root at its own y moves nothing there, but walks the
					// successor graph and pushes nodes down where needed.
					moveNode(rootElement, rootElement.location.y);
					drawVersionGraph();
			}			
			catch (Exception e) {
				LogUtil.logException(LOCATION, e);
			}
		}
		
		private void moveNode(VersionDrawElement node, int yLocation) {
			
			// Nodes only move down: a target above the current position ends this branch of the
			// walk.
			if (yLocation < node.location.y) {
				return;
			}
			
			if (yLocation > m_maxYLocationOfNode) {
				m_maxYLocationOfNode = yLocation;
			}
			
			boolean movingToSameLocation = false;
			
			// When the node keeps its place, same-line successors are revisited at their own y, so
			// only nodes below a moved one shift.
			if (node.location.y == yLocation) {
				movingToSameLocation = true;
			}
			else {
				node.location = new Rectangle (node.location.x, yLocation, node.location.width, node.location.height);
			}
			
			VersionDrawElement[] successorNodes = getSuccessorNodes(node);
			for (int i = 0; i < successorNodes.length; i++) {
				// Same creator workspace: a moved node takes its successor to exactly one row
				// below it, e.g. a node moved from 80 to 130 puts its successor at 180.
				if (successorNodes[i].version.getCreatorWorkspaceName().equalsIgnoreCase(node.version.getCreatorWorkspaceName())) {
					if (movingToSameLocation) {
						moveNode(successorNodes[i], successorNodes[i].location.y);
					}
					else {
						moveNode(successorNodes[i], yLocation + VERTICAL_SPAN);
					}
				}
				else {
					// Successor from another workspace: pushed one row below the node only if it
					// is not already lower. With the node now at 130, a successor at 100 goes to
					// 180, while one at 250 stays and is walked at 250.
					if (successorNodes[i].location.y <= node.location.y) {
						moveNode(successorNodes[i], yLocation + VERTICAL_SPAN);
					}
					else {
						moveNode(successorNodes[i], successorNodes[i].location.y);					
					}
				}					
			}			
		}
		
		private VersionDrawElement[] getSuccessorNodes(VersionDrawElement node) {

			ArrayList successorNodes = new ArrayList();
			// Collision, edit-merge, discard-merge, cyclic-merge-collision and equals relations do
			// not affect vertical placement; all other successor relations do.
			IVfsVersionRelation[] successorRelations = node.version.getSuccessorRelationSet();
			for (int i = 0; i < successorRelations.length; i++) {
				IVfsVersionRelation thisRelation = successorRelations[i];
				if ( !(thisRelation.getRelationType().equals(VfsVersionRelationType.PRED_SUCC_COLLISION))
					&& !(thisRelation.getRelationType().equals(VfsVersionRelationType.EDIT_MERGE))
					&& !(thisRelation.getRelationType().equals(VfsVersionRelationType.DISCARD_MERGE))
					&& !(thisRelation.getRelationType().equals(VfsVersionRelationType.CYCLIC_MERGE_COLLISION))
					&& !(thisRelation.getRelationType().equals(VfsVersionRelationType.EQUALS))) {
					
						IVfsVersion successorVersion = m_versionHistory.getVersion(thisRelation.getTargetVersionId());
						try{
							// The successor's element comes from m_elementsInGraph, filled by the
							// layout step.
							successorNodes.add(m_elementsInGraph.get(successorVersion.getVersionId()));
						}
						catch (VfsException e) {
							LogUtil.logException(LOCATION, e);
						}
				}				
			}
			return (VersionDrawElement[])successorNodes.toArray(new VersionDrawElement[successorNodes.size()]);
		}
		
		/**
		* Helper method to draw the draw elements and their connectors.
		*/
		private void drawElementsAndLinks(){
		
			// For each line: ellipses and number labels first, one header label, then the
			// connectors between its elements.
			java.util.Iterator it = m_versionGraph.getDescentLines().values().iterator();
			while (it.hasNext()) {
				IVfsVersionGraph.IVfsLineOfDescent currentLine =
					(IVfsVersionGraph.IVfsLineOfDescent)it.next();
							
				VersionDrawElement[] elementsToDraw =
					(VersionDrawElement[])m_elementsToDraw.get(currentLine.getWorkspaceName());
				VersionDrawLink[] linksToDraw =
					(VersionDrawLink[])m_linksToDraw.get(currentLine.getWorkspaceName());
				// connections runs parallel to linksToDraw; skipped links leave null at their
				// index.
				PolylineConnection[] connections = new PolylineConnection[linksToDraw.length];
			
				Label[] labels = new Label[elementsToDraw.length];			
				for (int i = 0; i < elementsToDraw.length; i++) {
					// drawNode and drawNodeLabel set position, colors and listeners before the
					// figures are added to the view.
					drawNode(elementsToDraw[i]);
					drawNodeLabel(elementsToDraw[i]);
					m_versionView.add(elementsToDraw[i].node);
					m_versionView.add(elementsToDraw[i].label);

					//Add the workspace label to display in the header area
					if (currentLine.getRootElements()[0].getVersion().equals(elementsToDraw[i].version)) {
						// Reached only for the element that is the line's first root, so each line
						// gets one header label placed above that element; its color marks whether
						// the line's workspace is the active one.
						labels = new Label[1]; 
						labels[0] = drawWorkspaceLabel(currentLine.getWorkspaceName(), elementsToDraw[i], null);
						if (currentLine.getWorkspaceName().equalsIgnoreCase(m_activeWorkspacePath)) {
							labels[0].setBackgroundColor(ACTIVE_WORKSPACE_COLOR); 
						}
						else {
							labels[0].setBackgroundColor(INACTIVE_WORKSPACE_COLOR); 
						}
						m_headerVersionView.add(labels[0]); 
						m_workspaceLabels.put(currentLine.getWorkspaceName(), labels[0]);
						// Dragger finds the line of a dragged label through this hash-code key.
						m_workspacePaths.put(String.valueOf(labels[0].hashCode()), currentLine.getWorkspaceName());
					}
				}
	
				//now draw the connectors
				for (int i = 0; i < linksToDraw.length; i++) {
					IVfsVersionRelation versionRelation = linksToDraw[i].versionRelation;
					// Relations not visible in the active workspace get no connector.
					if (!versionRelation.isVisibleInWorkspace(m_activeWorkspacePath)) {
						continue;
					}
					else if((versionRelation.getRelationType() == VfsVersionRelationType.EQUALS) 
						&& m_connectionsOfVersionRelations.get(versionRelation.getURL()) != null) {
						//equals arrow do not need to draw a two way arrow in the visible workspace.
						continue;
					}
					
					connections[i] = createConnection(linksToDraw[i].source, linksToDraw[i].target, versionRelation);
					m_versionView.add(connections[i]);
					// Recorded by URL so the reverse EQUALS link is skipped and
					// highlightConnection can find this arrow.
					m_connectionsOfVersionRelations.put(versionRelation.getURL(), connections[i]);
				}
				
				m_connections.put(currentLine.getWorkspaceName(), connections);
			} 
			// Highlighting runs after all lines' connectors exist, since the path from the active
			// version can cross lines.
			highlightActiveConnections(); //to color the connectors reachable from the active version
			// The label goes below the lowest node, so it needs the y values computed by moveNode.
			createSelectedWorkspaceLabel();			
		}

		/**
		* Generates the selectedWorkspaceLabel 
		**/
		private void createSelectedWorkspaceLabel() {
			
			String selectedWorkspace = new StringBuffer().append("Selected Workspace: ").append(m_activeWorkspacePath).toString();
			m_selectedWorkspaceLabel = new Label(selectedWorkspace);
			m_selectedWorkspaceLabel.setTextAlignment(PositionConstants.LEFT);
			m_selectedWorkspaceLabel.setTextPlacement(PositionConstants.NORTH);

			// A temporary GC on the shell measures the text and is disposed right away.
			GC gc  = new GC(m_shell);
			org.eclipse.swt.graphics.Point tx = gc.stringExtent(selectedWorkspace);
			gc.dispose();

			// 10 pixels of padding around the measured text.
			m_selectedWorkspaceLabel.setSize(tx.x + 10, tx.y + 10);
			// x is one column span in; y is two node heights below the lowest node.
			m_selectedWorkspaceLabel.setLocation(new Point
				(HORIZONTAL_SPAN,  m_maxYLocationOfNode + DRAW_ELEMENT_HEIGHT + DRAW_ELEMENT_HEIGHT));
			m_selectedWorkspaceLabel.setBorder(new LineBorder());
			
			m_versionView.add(m_selectedWorkspaceLabel);
		}
		
		/**
		* Colors all connectors reachable from the active version provided that they are visible in active Workspace
		**/
		private void highlightActiveConnections() {

			// Cleared before and after, so visits from an earlier highlight never block this one.
			m_visitedVersions.clear();
			IVfsVersion activeVersion = m_versionHistory.getActiveVersion(m_activeWorkspacePath);
			// Without an active version in the workspace nothing is highlighted and every arrow
			// keeps its creation color.
			if (activeVersion == null) {
				return;
			}
			
			// Colors the path back to the root, plus open same-workspace successors along it.
			highlightPredecessorRelations(activeVersion);

			//Also follow the successors of the active version
			IVfsVersionRelation[] successorRelations = activeVersion.getSuccessorRelationSet();	

			for (int i = 0; i < successorRelations.length; i++) {
				IVfsVersion successor = m_versionHistory.getVersion(successorRelations[i].getTargetVersionId());	
				
				// For a collision successor, the arrows into the colliding version are colored;
				// the collision relations themselves are skipped by highlightPredecessorRelations.
				if ((successorRelations[i].getRelationType() == VfsVersionRelationType.PRED_SUCC_COLLISION) 
					|| (successorRelations[i].getRelationType() == VfsVersionRelationType.CYCLIC_MERGE_COLLISION)) {
						highlightPredecessorRelations(successor);
				}

				else if (successor.isOpen()
					&& m_activeWorkspacePath.equalsIgnoreCase(successor.getCreatorWorkspaceName())) {
						// An open successor created in the active workspace is treated as part of
						// the active path.
						highlightPredecessorRelations(successor);
				}			
			}
			m_visitedVersions.clear();
		}
		
		/**
		* Locate and highlight the predecessor links till the root
		**/
		private void highlightPredecessorRelations(IVfsVersion version) {
			
			// A null version ends this branch of the walk.
			if (version == null) {
				return;
			}
			// Each version is expanded once per highlight, which ends the walk where merges reach
			// a version along several paths.
			if (m_visitedVersions.contains(version)) {
				return;	
			}
										
			m_visitedVersions.add(version);
			IVfsVersionRelation[] predecessorRelations = version.getPredecessorRelationSet();
			ArrayList predecessors = new ArrayList();
			
			// Collision relations are skipped; every other predecessor relation is colored and its
			// source version queued.
			for (int i = 0; i < predecessorRelations.length; i++) {
				//skip collision relations
				if ((predecessorRelations[i].getRelationType() == VfsVersionRelationType.PRED_SUCC_COLLISION)
					|| (predecessorRelations[i].getRelationType() == VfsVersionRelationType.CYCLIC_MERGE_COLLISION)) {
	
					continue;
				}
	
				highlightConnection(predecessorRelations[i]);
	
				IVfsVersion predecessorVersion = m_versionHistory.getVersion(predecessorRelations[i].getSourceVersionId());
				predecessors.add(predecessorVersion);
			}
	
			// Predecessors are walked after the loop, once all direct arrows into this version are
			// colored.
			Iterator iter = predecessors.iterator();
			while (iter.hasNext()) {
				IVfsVersion predecessor = (IVfsVersion)iter.next();
				highlightPredecessorRelations(predecessor);
			}
			// Forward step: PRED_SUCC successors that are open and were created in the active
			// workspace are colored and walked as well.
			IVfsVersionRelation[] successorRelations = version.getSuccessorRelationSet();
			for (int i = 0; i < successorRelations.length; i++) {
				if (successorRelations[i].getRelationType() == VfsVersionRelationType.PRED_SUCC) {
					IVfsVersion successorVersion = 
						m_versionHistory.getVersion(successorRelations[i].getTargetVersionId());
					if (successorVersion.isOpen() && successorVersion.getCreatorWorkspaceName()
							.equalsIgnoreCase(m_activeWorkspacePath)) {
						highlightConnection(successorRelations[i]);
						highlightPredecessorRelations(successorVersion);
					}
				}
			}		
		}
		
		/**
		* Highlights the connection for a given versionRelation to the target from the source
		**/
		private void highlightConnection(IVfsVersionRelation versionRelation) {
		
			// Arrows were registered by relation URL in drawElementsAndLinks.
			PolylineConnection connection = 
				(PolylineConnection)m_connectionsOfVersionRelations.get(versionRelation.getURL());											
			if (connection == null) {
				// Fallback key built from target id, source id and relation type; when neither key
				// maps to a connection the relation has no drawn arrow and nothing changes.
				String tempPath = new StringBuffer()
									.append(versionRelation.getTargetVersionId())
									.append(versionRelation.getSourceVersionId())
									.append(versionRelation.getRelationType().toString())
									.toString();
				connection = (PolylineConnection)m_connectionsOfVersionRelations.get(tempPath);
				if (connection == null) {
					return;
				}
			}
			
			// Colors by type: black for predecessor and branch, dark green for merge, copy merge
			// and edit merge, dark blue for discard merge, red for collisions, black for equals.
			Color arrowColor = null;
			if (versionRelation.getRelationType() == VfsVersionRelationType.BRANCH
				|| versionRelation.getRelationType() == VfsVersionRelationType.PRED_SUCC) {
				arrowColor = PRED_SUCC_ARROW_COLOR;
			} 
			else if (versionRelation.getRelationType() == VfsVersionRelationType.COPY_MERGE
					 || versionRelation.getRelationType() == VfsVersionRelationType.MERGE) {
				arrowColor = MERGE_ARROW_COLOR;
			}
			else if (versionRelation.getRelationType() == VfsVersionRelationType.DISCARD_MERGE) {
				arrowColor = DISCARD_ARROW_COLOR;
			}
			else if ((versionRelation.getRelationType() == VfsVersionRelationType.PRED_SUCC_COLLISION)
					|| (versionRelation.getRelationType() == VfsVersionRelationType.CYCLIC_MERGE_COLLISION)) {
				arrowColor = COLLISION_COLOR;
			}
			else if (versionRelation.getRelationType() == VfsVersionRelationType.EQUALS) {
				arrowColor = EQUALS_ARROW_COLOR;
			}
			else if (versionRelation.getRelationType() == VfsVersionRelationType.EDIT_MERGE) {
				arrowColor = MERGE_ARROW_COLOR;
				
				// An edit merge may be routed as a curved connector, so the stub segments stored
				// on both elements are recolored too.
				VersionDrawElement sourceElement = (VersionDrawElement)m_elementsInGraph.get(versionRelation.getSourceVersionId());
				VersionDrawElement targetElement = (VersionDrawElement)m_elementsInGraph.get(versionRelation.getTargetVersionId());
				
				if (sourceElement.curvedConnector != null) {
					sourceElement.curvedConnector.setForegroundColor(arrowColor);
				}
				if (targetElement.curvedConnector != null) {
					targetElement.curvedConnector.setForegroundColor(arrowColor);
				}
			}

			connection.setForegroundColor(arrowColor);
			// repaint makes the new color show without waiting for another layout pass.
			connection.repaint();
		}		

		/**
		* Locate and Draw the label for the node
		**/
		private void drawNodeLabel(VersionDrawElement element){

			// Label width is about 10 pixels per character, so a two-digit number gets a 20 x 10
			// label.
			final int AVERAGE_CHAR_WIDTH = 20/2; // 10
			int labelTextSize = element.label.getText().length();
			element.label.setSize(AVERAGE_CHAR_WIDTH * labelTextSize, 10);
			int xLocation = 0;
			int yLocation = 0;
			// Offsets center short numbers in the 30-pixel ellipse: 1 character adds 10 to x, 2
			// add 5, 3 add 0, and y gets 10 in all three cases. Longer text keeps both values at
			// 0.
			switch (labelTextSize) {
				case 1:
					xLocation = element.location.x + DRAW_ELEMENT_WIDTH / 3;
					yLocation = element.location.y + DRAW_ELEMENT_HEIGHT / 3;
					break;
					
				case 2:
					xLocation = element.location.x + DRAW_ELEMENT_WIDTH / 6;
					yLocation = element.location.y + DRAW_ELEMENT_HEIGHT / 3; 
					break;
					
				case 3:
					xLocation = element.location.x;
					yLocation = element.location.y + DRAW_ELEMENT_HEIGHT / 3; 
					break;
					
				default:
					break;
			}
			
			// Subtracting the scroll values turns graph coordinates into view coordinates.
			element.label.setLocation(new Point
				(xLocation - m_scrollPane.getHorizontalScrollBar().getValue(), 
				yLocation - m_scrollPane.getVerticalScrollBar().getValue()));
			element.label.setFocusTraversable(false);
			element.label.setRequestFocusEnabled(false);
			
			element.label.setToolTip(new Label(element.toolTip));
			element.label.setEnabled(false);	

			try {
				// Labels of versions not visible in the active workspace are hidden; visible ones
				// get black text.
				if (!element.version.isVisibleInWorkspace(m_activeWorkspacePath)) {
					element.label.setVisible(false);
				}
				else {
					element.label.setForegroundColor(ColorConstants.black);
				}
			}
			catch (VfsException e) {
				LogUtil.logCaughtException(LOCATION, e);
			}
		}


		private String getSignificantName(String name) {

			String result = name;

			// Keeps the part after "/WS/" in any case up to the next slash, cuts it to 11
			// characters and always appends "...". Example: "/x/ws/Dev_Track_One/src" becomes
			// "Dev_Track_O...". Without the segment the whole name is cut.
			int i = result.toUpperCase().indexOf(TESTSTRING);
			if (i >= 0) {
				result = result.substring(i + TESTSTRING.length());
				i = result.indexOf('/');
				if (i > 0) {
					result = result.substring(0, i);
				}
			}

			result = result.length() > 11 ? result.substring(0, 11) : result;
			result = new StringBuffer().append(result).append("...").toString();			
			return result;
		}		

		/**
		* Draws and associates the Workspace label to corresponding descent line of a version tree
		**/
		private Label drawWorkspaceLabel(String name, VersionDrawElement element, Point location) {
			
			String displayPart = getSignificantName(name);
			 Label label = new Label(displayPart);

			// With an element the label sits 27 pixels left of its column in view coordinates at y
			// = 20 in the header; otherwise the given location is used.
			if (element != null) {
				int xLocation = element.location.x - 27 
					- m_scrollPane.getHorizontalScrollBar().getValue();
				label.setLocation(new Point( xLocation, 20 ));
			}
			else {
				label.setLocation(location);
			}

			GC gc  = new GC(m_shell);
			org.eclipse.swt.graphics.Point tx = gc.stringExtent(displayPart);
			
			// Size is the measured text plus 10 pixels in each direction.
			label.setSize(tx.x + 10, tx.y + 10);			
			label.setOpaque(true);
			label.setToolTip(new Label(new StringBuffer().append("Workspace : ").append(name).toString()));

			// Both callers set the background again after this returns, so the color chosen here
			// is replaced.
			if (m_activeWorkspacePath.indexOf(name) > 0) {
				label.setBackgroundColor(ACTIVE_WORKSPACE_COLOR);
			}
			else {
				label.setBackgroundColor(INACTIVE_WORKSPACE_COLOR); 
			}

			FocusBorder labelBorder = new FocusBorder();
			SWTGraphics swtGraphics = new SWTGraphics(gc);
			swtGraphics.setLineStyle(SWT.LINE_DASH);
			// The border is painted once through the shell GC with a dashed line style, then
			// installed on the label.
			labelBorder.paint(label, swtGraphics, new Insets(5));
			label.setBorder(labelBorder);

			gc.dispose();
			
			// A matching workspace gives the mouse listener the workspace object; otherwise it
			// gets the path string.
			IVfsWorkspace workspace = 
				findWorkspace(m_versionHistory.getRootVersion().getVersionedFileSystemManager().getWorkspaces(), 
								  name);
			
			if (workspace != null) {
				label.addMouseListener(new VersionGraphMouseListener(null, 
															workspace, 
															VersionTreeControl.this,
															 label)); //To handle the label selection
			}
			else {
				label.addMouseListener(new VersionGraphMouseListener(null, name, 
										VersionTreeControl.this, 
														label)); //Just to handle the label selection
			}
			// Labels can be dragged; Dragger then moves the whole line with them.
			new Dragger(VersionTreeControl.this, label);
			return label;
		}

		private IVfsWorkspace findWorkspace(IVfsWorkspace[] workspaces, String workspacePath) {

			// Case-insensitive match on the absolute remote path; the first match wins and null
			// means none matched.
			for (int i = 0; i < workspaces.length; i++) {
				if (workspaces[i].getAbsoluteRemotePath().equalsIgnoreCase(workspacePath)) {
					return workspaces[i];
				}
			}
			return null;
		}
		
		/**
		* Draws and adds Version marker (ellipse)to the corresponding version, with description.
		**/
		private void drawVersionMarker(int x, int y, VersionDrawElement versionElement,
						String toolTip, String icon) {

			// A 5 x 5 ellipse without outline sits one node width left of the version and 10
			// pixels lower; a white line joins it to the version node, and the icon label sits at
			// that line's midpoint.
			Ellipse dummyNode = new Ellipse();
			dummyNode.setLocation(new Point( x - DRAW_ELEMENT_WIDTH, y + DRAW_ELEMENT_HEIGHT / 3));
			dummyNode.setSize(5, 5);
			dummyNode.setOutline(false);
			dummyNode.setBackgroundColor(ColorConstants.white);
			
			PolylineConnection connection = new PolylineConnection();
			connection.setSourceAnchor(new ChopboxAnchor(dummyNode));
			connection.setTargetAnchor(new ChopboxAnchor(versionElement.node));
			connection.setBackgroundColor(ColorConstants.white); 
			connection.setForegroundColor(ColorConstants.white); 

			//Add the label to the connector

			Label label = new Label("");
			label.setOpaque(false);
			label.setBackgroundColor(ColorConstants.buttonLightest); 
			label.setBorder(new LineBorder()); 
			label.setToolTip(new Label(toolTip));
			// getImage shares icons through the plugin's image registry.
			label.setIcon(getImage(icon));
			connection.add(label, new MidpointLocator(connection, 0));
			
			m_versionView.add(connection);
			m_versionView.add(dummyNode);
			
			//store them into the versionElement
			versionElement.marker = connection;
			versionElement.markerCompanionNode = dummyNode;
		}

		/**
		* Removes a defined version marker from the version tree.
		**/
		private void removeVersionMarker(VersionDrawElement deElement) {

			// Null elements are ignored, which covers versions missing from m_elementsInGraph.
			if (deElement == null) {
				return;
			}

			if (deElement.marker != null) {
				m_versionView.remove(deElement.marker);
			}
			if (deElement.markerCompanionNode != null) {
				m_versionView.remove(deElement.markerCompanionNode);
			}
			// Fields are cleared so a later InitializeTree does not try to remove these figures
			// again.
			deElement.marker = null;
			deElement.markerCompanionNode = null;
		}
		
		/**
		* Draws the draw element onto it.
		*/
		private void drawNode(VersionDrawElement element) {

			// Sets up one version ellipse: markers for deleted, active or synced state, color by
			// visibility, dotted outline for open versions, then mouse and drag listeners.
			boolean isDeleted = false;
			boolean isActive = false;
			String toolTip = null;
			Color nodeBackgroundColor = ACTIVE_VERSION_COLOR;

			// A deleted version gets its marker even when it is also the active or synced one.
			if (element.version.isDeleted()) {
				drawVersionMarker(element.location.x, element.location.y, element, 
									DELETED_VERSION, DELETED_VERSION_ICON);
				isDeleted = true;
			}
	
			String workspacePath = m_activeWorkspacePath;
	
			// The active version takes precedence over the synced one; only one of these two
			// markers is drawn.
			if (element.version.equals(m_activeVersion)) { 
				toolTip = new StringBuffer().append(ACTIVE_VERSION_IN_WORKSPACE ).append( workspacePath).toString();
				drawVersionMarker(element.location.x, element.location.y, element, 
									toolTip, ACTIVE_VERSION_ICON);
				m_activeVersionLocation = element.location; //Can be used to go to this location
			}
			else if (element.version.equals(m_syncdVersion)) {
				toolTip = new StringBuffer().append(SYNCED_VERSION_IN_ACTIVE_WORKSPACE ).append( workspacePath).toString();
				drawVersionMarker(element.location.x, element.location.y, element, 
									toolTip, SYNCED_VERSION_ICON);
			}

			//gray out versions not visible in the active workspace
			try {
				// Only versions visible in the active workspace are recorded as closed or open for
				// relabeling; the others get a light gray outline.
				if (element.version.isVisibleInWorkspace(m_activeWorkspacePath)) {
					nodeBackgroundColor = ACTIVE_VERSION_COLOR; 
					if (!element.version.isOpen()) {
						m_closedVersionsInActiveWorkspace.add(element.version);
					}
					else {
						m_openVersionsInActiveWorkspace.add(element.version);
					}
				}
				else {
					element.node.setForegroundColor(ColorConstants.lightGray);
				}	
			}
			catch (VfsException e) {
				LogUtil.logException(LOCATION, e);
			}
			
			// Workspaces where this version is activated are collected with a trailing slash,
			// whether or not the version is visible in the active one.
			String[] activatingWorkspaceSet = element.version.getActivatedInWorkspaceSet();
		
			for(int i = 0 ; i< activatingWorkspaceSet.length; i++)
			{
				m_visibleWorkspaces.add(assureTrailingSlash(activatingWorkspaceSet[i]));
			}
			
			// The node is placed at its graph location without subtracting scroll values.
			element.node.setLocation(new Point(element.location.x, element.location.y));
			element.node.setSize(element.location.width, element.location.height);
			element.node.setToolTip(new Label(element.toolTip));
	
			element.node.setBackgroundColor(nodeBackgroundColor);
			element.node.setOpaque(false);
			element.node.setRequestFocusEnabled(true);
			element.node.setFocusTraversable(true);
				
			// Open versions get a dotted outline.
			if (element.version.isOpen()) {
				element.node.setLineStyle(SWT.LINE_DOT);
				element.node.setBackgroundColor(OPEN_VERSION_COLOR);
			}

			element.node.setEnabled(true);
			// The mouse listener receives the element's location rectangle object, which Dragger
			// later updates in place.
			element.node.addMouseListener(new VersionGraphMouseListener(element.location,
														element.version, 
														VersionTreeControl.this,
														element.node));
			new Dragger(VersionTreeControl.this, element.node);
		}
	
		private PolylineConnection createConnection(VersionDrawElement source, VersionDrawElement target,
														IVfsVersionRelation versionRelation) {

			VfsVersionRelationType connectionType;
			// A missing relation is drawn as a plain predecessor-successor arrow.
			if (versionRelation == null) {
				connectionType = VfsVersionRelationType.PRED_SUCC;
			}
			else {
				connectionType = versionRelation.getRelationType();		
			}

			PolylineConnection connection = new PolylineConnection();

			// Predecessor and branch arrows start gray and are recolored by
			// highlightActiveConnections.
			if ((connectionType == VfsVersionRelationType.PRED_SUCC) || (connectionType == VfsVersionRelationType.BRANCH)) {
				drawAnchoredConnector(source, target, connection, INACTIVE_ARROW_COLOR, connectionType);
			}
			else {
				Color arrowColor = null;
				if ((connectionType == VfsVersionRelationType.PRED_SUCC_COLLISION)
					|| (connectionType == VfsVersionRelationType.CYCLIC_MERGE_COLLISION)) {
					arrowColor = COLLISION_COLOR;
				}
				else {
					arrowColor = INACTIVE_ARROW_COLOR;
				}
	
				// Same x means same column; any other relation type there is routed by
				// drawCurvedLineConnector instead of a straight line.
				if (source.location.x == target.location.x) {
					drawCurvedLineConnector(source, target, connection, arrowColor);
				}
				else {
					drawAnchoredConnector(source, target, connection, arrowColor, connectionType);
				}
			}
			// Clicks on the connector pass versionRelation, which may be null, to
			// VersionGraphMouseListener.
			connection.addMouseListener(new VersionGraphMouseListener(null, versionRelation, 
				VersionTreeControl.this, connection));

			return connection;
		}		

		/**
		* Draws the anchored connectors with corresponding line styles. Color for the connector and different 
		* Types are passed with the parameters along with source ,target and connector.
		**/
		private void drawAnchoredConnector(VersionDrawElement source, VersionDrawElement target,
			PolylineConnection connection, Color foregroundColor, VfsVersionRelationType connectionType ) {

			//Anchor the begin and end points of the link
			connection.setSourceAnchor(new ChopboxAnchor(source.node));
			// Chopbox anchors end the line at the edge of each ellipse's bounding box.
			connection.setTargetAnchor(new ChopboxAnchor(target.node));

			if((connectionType == VfsVersionRelationType.PRED_SUCC_COLLISION) 
				|| (connectionType == VfsVersionRelationType.CYCLIC_MERGE_COLLISION)) {
					
				// Collision arrows get heads at both ends: the source head's tooltip reads "Active
				// Version", the target head's reads "Conflicting Version", and a conflict icon
				// label sits at the midpoint.
				PolygonDecoration collidingVersionHead = new PolygonDecoration();
				collidingVersionHead.setToolTip(new Label(ACTIVE_VERSION));
				connection.setSourceDecoration(collidingVersionHead);
				
				PolygonDecoration activeVersionHead = new PolygonDecoration();
				activeVersionHead.setToolTip(new Label(COLLIDING_VERSION));
				connection.setTargetDecoration(activeVersionHead);
											
				connection.add(createConnectionLabel(COLLISION_TOOLTIP, COLLISION_ICON), new MidpointLocator(connection, 0));
			}
			else if (connectionType == VfsVersionRelationType.MERGE) {
				connection.setTargetDecoration(new PolygonDecoration());
			}
			else if (connectionType == VfsVersionRelationType.COPY_MERGE) {
				connection.setTargetDecoration(new PolygonDecoration());
			}
			else if (connectionType == VfsVersionRelationType.DISCARD_MERGE) {
				connection.setTargetDecoration(new PolygonDecoration());
			}
			else if (connectionType == VfsVersionRelationType.EQUALS) {
				// Equals arrows get heads at both ends, a 2-pixel line and an equals icon at the
				// midpoint.
				PolygonDecoration sourceDecoration = new PolygonDecoration();
				
				connection.setSourceDecoration(sourceDecoration);
				
				PolygonDecoration targetDecoration = new PolygonDecoration();
				connection.setTargetDecoration(targetDecoration);
				connection.setLineWidth(2);

				connection.add(createConnectionLabel(EQUALS_TOOLTIP, EQUALS_ICON), new MidpointLocator(connection, 0));
			}
			else {
				connection.setTargetDecoration(new PolygonDecoration());
			}		
			
			//set the color of the connection
			connection.setForegroundColor(foregroundColor);
			
			//set thicker line for merge and revert relationships
			if(connectionType == VfsVersionRelationType.MERGE ||
				connectionType == VfsVersionRelationType.DISCARD_MERGE) {
					connection.setLineWidth(2);
			}			
			
			//show dotted line for copymerge
			if(showDottedLineToTarget(connectionType, target)) {
				// A predecessor arrow is dotted when its target has a copy-merge predecessor.
				connection.setLineStyle(SWT.LINE_DOT);			
			}

			// Edit-merge arrows are registered so setEditMergeArrowVisibility can show or hide
			// them.
			if (connectionType == VfsVersionRelationType.EDIT_MERGE) {	
				m_editMergeConnections.put(connection.toString(), connection);
			}												
		}
		
		private Label createConnectionLabel(String tooltip, String iconName) {
			Label label = new Label("");
			label.setOpaque(true);
			label.setBackgroundColor(ColorConstants.buttonLightest); 
			label.setBorder(new LineBorder()); 
			label.setToolTip(new Label(tooltip)); 			
			label.setIcon(getImage(iconName));
			return label;
		}
		
		private boolean showDottedLineToTarget(VfsVersionRelationType connectionType, VersionDrawElement target) {
		
			// Only PRED_SUCC arrows are checked; the first copy-merge predecessor of the target
			// makes the line dotted.
			if(connectionType == VfsVersionRelationType.PRED_SUCC) {
				IVfsVersion targetVersion = target.version;
				IVfsVersionRelation[] predRelations = targetVersion.getPredecessorRelationSet();
				for (int i = 0; i < predRelations.length; i++) {
					if(predRelations[i].getRelationType() == VfsVersionRelationType.COPY_MERGE) {
						return true;
					}
				}
				return false;
			}
			return false; //all other cases have continuous lines. copymerge makes the target dotted
		}

		/**
		* Draws the curved line connector in the case of edit merge
		**/		
		private void drawCurvedLineConnector(VersionDrawElement source, VersionDrawElement target,
												PolylineConnection connection, Color foregroundColor) {

			// Builds a three-part route: a stub from the source to a helper point, a line between
			// two helper points, and a stub with an arrowhead from the second helper into the
			// target.
			Ellipse dummySourceNode = null;
			if(source.curvedConnectorNode == null) {
				dummySourceNode = new Ellipse();
				//Assuming further that all editmerges are attached top or bottom of their version nodes.
				int sourceNodeYLocation = m_showBottomTopView ? source.location.y - 25 : source.location.y + 25 ;

				// The helper point is 20 pixels left of the source and 25 pixels below it, or
				// above it when the graph is shown bottom to top.
				dummySourceNode.setLocation(new Point(source.location.x - 20, sourceNodeYLocation));
				dummySourceNode.setSize(1, 1);
				dummySourceNode.setOutline(false);
				dummySourceNode.setBackgroundColor(ColorConstants.white);

				m_versionView.add(dummySourceNode);

				// Stored on the element, so each element has one helper point and one stub, shared
				// by every curved link that uses that element as source or target.
				source.curvedConnectorNode = dummySourceNode;
			}
			else {
				dummySourceNode = source.curvedConnectorNode;
			}

			PolylineConnection connectionSource = null;
			if(source.curvedConnector == null) {
				connectionSource = new PolylineConnection();
				connectionSource.setSourceAnchor(new ChopboxAnchor(source.node));
				connectionSource.setTargetAnchor(new ChopboxAnchor(dummySourceNode));
				connectionSource.setForegroundColor(foregroundColor);	
				m_versionView.add(connectionSource);
				source.curvedConnector = connectionSource;	
			}
			else {
				connectionSource = source.curvedConnector;
			}			

			Ellipse dummyTargetNode = null;
			if(target.curvedConnectorNode == null) {
				dummyTargetNode = new Ellipse();
				// Mirror of the source side: 25 pixels above the target, or below it when shown
				// bottom to top.
				int targetNodeYLocation = m_showBottomTopView ? target.location.y + 25 : target.location.y - 25;
				dummyTargetNode.setLocation(new Point(target.location.x - 20, targetNodeYLocation));
				dummyTargetNode.setSize(1, 1);
				dummyTargetNode.setOutline(false);
				dummyTargetNode.setBackgroundColor(ColorConstants.white);

				m_versionView.add(dummyTargetNode);
				target.curvedConnectorNode = dummyTargetNode;
			}
			else {
				dummyTargetNode = target.curvedConnectorNode;
			}

			PolylineConnection connectionTarget = null;			
			if(target.curvedConnector == null) {
				connectionTarget = new PolylineConnection();
				connectionTarget.setSourceAnchor(new ChopboxAnchor(dummyTargetNode));
				connectionTarget.setTargetAnchor(new ChopboxAnchor(target.node));
				// Only this last segment carries an arrowhead.
				connectionTarget.setTargetDecoration(new PolygonDecoration());
				connectionTarget.setForegroundColor(foregroundColor);
				m_versionView.add(connectionTarget);
				target.curvedConnector = connectionTarget;
			}
			else {
				connectionTarget = target.curvedConnector;
			}
			
			//connect the two helper nodes
			connection.setSourceAnchor(new ChopboxAnchor(dummySourceNode));
			connection.setTargetAnchor(new ChopboxAnchor(dummyTargetNode));
			connection.setForegroundColor(foregroundColor);
			// All three segments are registered with the edit-merge connections, so the edit-merge
			// visibility setting shows or hides every curved route, whatever its relation type.
			m_editMergeConnections.put(connection.toString(), connection);
			m_editMergeConnections.put(connectionSource.toString(), connectionSource);
			m_editMergeConnections.put(connectionTarget.toString(), connectionTarget);
		}

		
		/**
		* Draws the merge arrow
		*/
		private void drawMergeArrow(VersionDrawElement source, VersionDrawElement target, 
									PolylineConnection connection) {
			
			// Builds a polyline from source to target using the row and column counts derived from
			// the two positions.
			Point sourceNodeLocation = new Point(source.location.x, source.location.y);
			Point targetNodeLocation = new Point(target.location.x, target.location.y);

			try {
				// builds the point list of the arrow from the source to the target node

				int levelDelta = 0; 
				int displacementDelta = 0; 

				// Differences are divided by the spans, so whole levels and columns are counted,
				// rounding toward zero.
				levelDelta = (sourceNodeLocation.y - targetNodeLocation.y) / VERTICAL_SPAN;
				displacementDelta = (sourceNodeLocation.x - targetNodeLocation.x) / HORIZONTAL_SPAN;
				int xValue;
				int yValue;
				xValue = sourceNodeLocation.x;
				// Initial capacity: one point per column crossed plus the start and end points.
				PointList arcList = new PointList(Math.abs(displacementDelta) + 2);

				// The route starts at the bottom-left corner of the source's bounding box.
				arcList.addPoint(xValue, sourceNodeLocation.y + DRAW_ELEMENT_HEIGHT);
				yValue = 0;

				//------------------------
				//horizontal arrow
				//------------------------
				if (levelDelta == 0) {
					// Same row: the route runs 40 pixels below the source's top, starting 45
					// pixels right or left of it and stepping one column span per column crossed.
					// Source (120, 80), target (360, 80): columns = -2, points (165, 120) and
					// (285, 120), then the end point (390, 110).
					yValue = sourceNodeLocation.y + VERTICAL_SPAN / 2 + 15;
					boolean leftToRight = sourceNodeLocation.x < targetNodeLocation.x;
					if (leftToRight) {
						xValue = xValue + DRAW_ELEMENT_WIDTH * 2 - 15;
					}
					else {
						xValue = xValue - DRAW_ELEMENT_WIDTH * 2 + 15;
					}

					for (int i = 0; i < Math.abs(displacementDelta); i++) {
						arcList.addPoint(xValue, yValue);
						if (leftToRight) {
							xValue +=  HORIZONTAL_SPAN;
						}
						else {
							xValue -=  HORIZONTAL_SPAN;
						}
					}
				}


				//------------------------								 
				//forward downward arrow
				//------------------------
				if (levelDelta < 0) {
					// Target lower: runs half a row span below the target's top, from the leftmost
					// node's x plus 60, stepping right one column at a time.
					arcList.addPoint(sourceNodeLocation.x, sourceNodeLocation.y + DRAW_ELEMENT_HEIGHT);  

					yValue =  targetNodeLocation.y + VERTICAL_SPAN / 2;
					xValue = sourceNodeLocation.x < targetNodeLocation.x ?
								sourceNodeLocation.x : targetNodeLocation.x;
					xValue += DRAW_ELEMENT_WIDTH * 2; 

					for (int i = 0; i < Math.abs(displacementDelta); i++) {
						arcList.addPoint(xValue, yValue);
						xValue +=  HORIZONTAL_SPAN;
					}
				}

				//------------------------								 
				//Back downward arrow
				//------------------------
				if (levelDelta > 0) {
					// Target higher: the same steps, but half a row span below the source's top.
					arcList.addPoint(sourceNodeLocation.x, sourceNodeLocation.y + DRAW_ELEMENT_HEIGHT);  

					yValue =  sourceNodeLocation.y + VERTICAL_SPAN / 2;
					xValue = sourceNodeLocation.x < targetNodeLocation.x ?
								sourceNodeLocation.x : targetNodeLocation.x;
					xValue += DRAW_ELEMENT_WIDTH * 2; 

					for (int i = 0; i < Math.abs(displacementDelta); i++) {
						arcList.addPoint(xValue, yValue);
						xValue +=  HORIZONTAL_SPAN;				
					}
				}

				//-----------------------------------------------
				//Move the arrow pointer to the connector and link
				//to the target node
				//------------------------------------------------
				xValue =  targetNodeLocation.x + DRAW_ELEMENT_WIDTH;
				yValue =  targetNodeLocation.y + DRAW_ELEMENT_HEIGHT;
				// The last point is the bottom-right corner of the target's bounding box, where
				// the arrowhead is drawn.
				arcList.addPoint(xValue, yValue);
				connection.setPoints(arcList);
				connection.setTargetDecoration(new PolygonDecoration());
			}
			catch (RuntimeException e) {
				LogUtil.logException(LOCATION, e);
			}
		}
		
		/**
		* Helper method to organize the draw elements vertically when there is choice between vertical and horizontal alignment.
		*/
		private Point createDrawElementsVertically() {

			// Lays out every line of descent as a block of rows: each level of the line is one
			// row, its versions placed left to right one column apart.
			int curX = 0;
			int curY = 0;
			int maxX = 0; 

			m_maxLevel = 0;
			m_maxDisplacement = 0; 
			int lineLevel = 0;
			ArrayList listOfDrawElements = null;
			VersionDrawElement[] elementsToDraw = null;
			
			java.util.Iterator it = m_versionGraph.getDescentLines().values().iterator();
			while (it.hasNext()) {
				lineLevel = 0;
				listOfDrawElements = new ArrayList(); 
				IVfsVersionGraph.IVfsLineOfDescent currentLine = (IVfsVersionGraph.IVfsLineOfDescent)it.next();
														
				// Totals across lines are kept in m_maxDisplacement and m_maxLevel.
				m_maxDisplacement += currentLine.getContainedDisplacements();
				// The line's first column is its start displacement plus one, so displacement 2
				// gives x = 360.
				curX = maxX = (currentLine.getStartDisplacement() + 1) * HORIZONTAL_SPAN;
				// Level 1 starts at y = 30; start level 3 gives 30 + 2 * 50 = 130.
				curY = DRAW_ELEMENT_HEIGHT + (currentLine.getStartLevel() - 1) * VERTICAL_SPAN;
				
				IVfsVersionGraph.IVfsLevelIterator li = currentLine.getLevelIterator();
				while (li.hasNextLevel()) {
					lineLevel++;
					IVfsVersionGraph.IVfsVersionElement[] elements = li.nextLevel();
					for (int i = 0; i < elements.length; i++) {
						// Each version gets a 30 x 30 rectangle and a label holding its branch
						// sequence number.
						VersionDrawElement drawElement = new VersionDrawElement
							(new Rectangle(curX, curY, DRAW_ELEMENT_WIDTH, DRAW_ELEMENT_HEIGHT),
								elements[i].getVersion(),
								new Ellipse(),
								new Label(String.valueOf(elements[i].getVersion().getBranchSequenceNumber())),
								null, 
								null);
						
						listOfDrawElements.add(drawElement);
						// Links the graph element to its draw element, read later by the link
						// visitor.
						elements[i].setUIElement(drawElement);

						try {
							m_elementsInGraph.put(drawElement.version.getVersionId(), drawElement);
						}
						catch (VfsException e) {
							LogUtil.logException(LOCATION, e);
						}
						curX += HORIZONTAL_SPAN;
					}
					
					if (curX > maxX) {
						maxX = curX;
					}
					// Next level: x returns to the line's first column and y moves down one row.
					curX = (currentLine.getStartDisplacement() + 1) * HORIZONTAL_SPAN;
					curY += VERTICAL_SPAN;
				}				
					
				// Deepest level this line reaches: start level plus levels visited minus one.
				m_maxLevel = Math.max(m_maxLevel, currentLine.getStartLevel() + lineLevel - 1);
				elementsToDraw = (VersionDrawElement[])listOfDrawElements.toArray(new VersionDrawElement[listOfDrawElements.size()]);
				m_elementsToDraw.put(currentLine.getWorkspaceName(), elementsToDraw);
			}
			// maxX and curY are reset for each line, so the returned point describes the last line
			// laid out.
			return new Point(maxX, curY);
		}
		
		/**
		* Helper method to organize the draw elements Horizontally when there is choice between vertical and horizontal alignment.
		*/
		private Point createDrawElementsHorizontally() {
			// Lays out only the root line: each level is a column starting at x = 20, its versions
			// going down from y = 50.
			int curX = 20;
			int curY = 50;
			int maxY = curY;

			ArrayList listOfDrawElements = new ArrayList();
		
			IVfsVersionGraph.IVfsLevelIterator li = m_versionGraph.getRootLine().getLevelIterator();
			while (li.hasNextLevel()) {
				IVfsVersionGraph.IVfsVersionElement[] elements = li.nextLevel();
				for (int i = 0; i < elements.length; i++) {
					VersionDrawElement drawElement = new VersionDrawElement(new Rectangle
						(curX, curY, DRAW_ELEMENT_WIDTH, DRAW_ELEMENT_HEIGHT),
						elements[i].getVersion(), new Ellipse(), 
						new Label(String.valueOf(elements[i].getVersion().getBranchSequenceNumber())), 
						null, 
						null);
					
					listOfDrawElements.add(drawElement);
					elements[i].setUIElement(drawElement);

					try {
						m_elementsInGraph.put(drawElement.version.getVersionId(), drawElement);
					}
					catch (VfsException e) {
						LogUtil.logException(LOCATION, e);
					}
					// Levels of sizes 1 and 2 place nodes at (20, 50), then (140, 50) and (140,
					// 100), and the method returns (260, 150).
					curY += VERTICAL_SPAN;
				}
				if (curY > maxY) {
					maxY = curY;
				}
				curX += HORIZONTAL_SPAN;
				curY = 50; 
			}
			// All elements go under the root line's workspace name.
			m_elementsToDraw.put(m_versionGraph.getRootLine().getWorkspaceName(),
				(VersionDrawElement[])listOfDrawElements.toArray(new VersionDrawElement[listOfDrawElements.size()]));
			return new Point(curX, maxY);
		}
		
		
		/**
		* Helper method that draws the elements and their links on the graph. At this stage it is assumed that 
		* vertical/horizontal layoutstyle is adequately set. 
		*/
		private void drawVersionGraph() { 

			// Draw elements and the selected-workspace label must exist before the sizes below are
			// read.
			drawElementsAndLinks();
			// View width is the larger of the selected-workspace label's right edge plus one
			// column span and the header label count plus two spans. Three header labels give 600;
			// a label at x = 120 that is 200 wide gives 440, so the view is 600 wide.
			int widthOfSelectedWorkspaceLabel = m_selectedWorkspaceLabel.getSize().width + m_selectedWorkspaceLabel.getBounds().x + 
				 HORIZONTAL_SPAN;
			int widthOfHeaderWorkspaceLabels = (m_workspaceLabels.size() + 2) * HORIZONTAL_SPAN;
			int viewWidth = (widthOfSelectedWorkspaceLabel > widthOfHeaderWorkspaceLabels) ? widthOfSelectedWorkspaceLabel : widthOfHeaderWorkspaceLabels;
			// Height leaves 100 pixels below the lowest node; flipGraphOrientation mirrors around
			// the same value.
			m_versionView.setPreferredSize(new Dimension(viewWidth, m_maxYLocationOfNode + 100));
			//the header view gets enough space for one label
			m_headerVersionView.setPreferredSize(new Dimension(viewWidth, 300)); 
		}
				
		/**
		* Refreshes the versiontree in a given active Workspace. Even if the activeWorkspace does not change
		* refresh will be called if this is a freshly created version representation.
		*/
		void refreshTree(IVfsWorkspace activeWorkspace, boolean refreshVersionSet, String activeWorkspacePath) {

			// Set first so VFS events raised during the rebuild do not start another refresh.
			m_refreshInProgress = true;
			// A null path sets the active path to an empty string and keeps the previous
			// m_activeWorkspace.
			m_activeWorkspacePath = "";
			if (activeWorkspacePath != null) {
				m_activeWorkspace = activeWorkspace;
				m_activeWorkspacePath = activeWorkspacePath;
			}

			// true reloads the history's version set before anything is drawn.
			if(refreshVersionSet) {
				m_versionHistory.refreshVersionSet();
			}
			
			// Active and synced versions are looked up before drawing, since drawNode places their
			// markers.
			m_activeVersion = m_versionHistory.getActiveVersion(m_activeWorkspacePath);
			if (m_activeWorkspace != null) {			
				// Without a workspace there is no synced version marker.
				m_syncdVersion = m_versionHistory.getVersionInClientWorkspace(m_activeWorkspace);
			}
			else {
				m_syncdVersion = null;			
			}			
			
			// Full rebuild: clears old figures, lays out, links and draws.
			populateWithVersions(true);
			// Runs after drawing, because drawNode fills m_visibleWorkspaces.
			setWorkspaceList();

			// Reapplies the stored display settings to the freshly created figures.
			setEditMergeArrowVisibility(m_showEditMergeArrows);
			
			//scroll panes to original position
			m_scrollPane.getHorizontalScrollBar().setValue(0);
			m_scrollPane.getVerticalScrollBar().setValue(0);
			// Both panes return to the origin; setActiveWorkspace may restore a saved position
			// afterwards.
			m_headerScrollPane.getHorizontalScrollBar().setValue(0);
			m_headerScrollPane.getVerticalScrollBar().setValue(0);

			// Relabeling needs the closed and open version lists that drawNode filled.
			setBranchSequenceNumberVisibility(m_showBranchSequenceNumbers);
			// Layout is always built top-down, so a bottom-up setting needs a flip after every
			// rebuild.
			if(m_showBottomTopView) {
				flipGraphOrientation();
			}
			
			// Done last, because the flip may have moved the active version.
			navigateToActiveVersion(m_navigateToActiveVersion);
			m_refreshInProgress = false;

		}
		
		/**
		 * Makes the version tree appear in the reverse direction
		 */
		private void flipGraphOrientation() {

			int originalElementX = 0;
			int originalElementY = 0;

			// Mirror height, the same value drawVersionGraph uses for the view height.
			int viewHeight = m_maxYLocationOfNode + 100;
			
			//for all the elements in the graph mirror the y location and move the label.
			Iterator iter = m_elementsInGraph.values().iterator();
			while(iter.hasNext()) {
				VersionDrawElement element = (VersionDrawElement)iter.next();
								
				originalElementX = element.location.x;
				originalElementY = element.location.y;

				// Mirrors y as new y = V - y - 50. With m_maxYLocationOfNode 230, V = 330, a node
				// at 30 moves to 250 and one at 230 to 50; flipping twice restores every original
				// y.
				element.location = 
					new Rectangle(originalElementX, viewHeight - originalElementY - VERTICAL_SPAN, 
								  element.location.width, element.location.height);
								  
				if (element.version.equals(m_activeVersion)) { 
					m_activeVersionLocation = element.location; //Can be used to go to this location
				}
			
				//y2 - y1 = V - y1 - h - y1 i.e V - 2*y1 -h. is the amount 
				element.node.translate(0,viewHeight - 2*originalElementY - VERTICAL_SPAN);

				// Helper ellipses move by the same delta, and connections anchored to them follow.
				if(element.markerCompanionNode != null) {
					element.markerCompanionNode.translate(0,viewHeight - 2*originalElementY - VERTICAL_SPAN);
				}
				
				if(element.curvedConnectorNode != null) {
					element.curvedConnectorNode.translate(0,viewHeight - 2*originalElementY - VERTICAL_SPAN);
				}
									
				// Labels are repositioned from the new location.
				drawNodeLabel(element);
			}
			// redraw and update repaint the body canvas right away.
			m_bodyArea.redraw();
			m_bodyArea.update();
		}

		
		/**
		* Retrieves the set of all workspaces that are associated with the current versionhistory
		*/
		private void setWorkspaceList() {

			// Resolves each collected path to a workspace object when one matches; otherwise the
			// path string itself is kept.
			IVfsWorkspace[] allWorkspaces = m_versionHistory.getRootVersion().getVersionedFileSystemManager().getWorkspaces();
			Iterator iter = m_visibleWorkspaces.iterator();
			while(iter.hasNext()) {
				String workspacePath = (String)iter.next();
				IVfsWorkspace workspace = findWorkspace(allWorkspaces, workspacePath);
				if(workspace != null) {
					m_vfsWorkspaces.add(workspace);
				}
				else {
					m_vfsWorkspaces.add(workspacePath);
				}
			}
		}

		/**
		* Returns the revisions of the given versions in a workspace
		*/
		private ArrayList getRevisionsFromVersions(ArrayList versions, String workspacePath) {
			
			// Each version contributes one revision per ISN it has in the workspace, so a version
			// can appear more than once.
			ArrayList revisions = new ArrayList();
			
			Iterator iter = versions.iterator();
			
			while ((iter != null) && (iter.hasNext())) {	
					IVfsVersion vfsVersion = (IVfsVersion)iter.next();
					int[] ISNs = vfsVersion.getISNs(workspacePath);
					for (int j = 0; j < ISNs.length; j++) {
						revisions.add(new VfsRevision(vfsVersion, ISNs[j], workspacePath));
				}
			}
			return revisions;
		}
		
		/**
		* Labels the versions with their branch sequence numbers, or with their revision order
		* in the active workspace.
		*/
		void setBranchSequenceNumberVisibility(boolean showBranchSequenceNumbers) {
			// Hidden branch numbers: closed versions are numbered by revision order in the active
			// workspace instead.
			if (!showBranchSequenceNumbers) {
				ArrayList revisionsInActiveWorkspace = 
					getRevisionsFromVersions(m_closedVersionsInActiveWorkspace, m_activeWorkspacePath);
				
				// VfsRevisionComparator orders the revisions for the active workspace.
				Collections.sort(revisionsInActiveWorkspace, new VfsRevisionComparator(m_activeWorkspacePath));
				
				// Walking backwards, index i gets size - i: sorted revisions [a, b, c] give c 1, b
				// 2 and a 3. A version with several revisions ends with the number of its lowest
				// index, since that one is written last.
				for (int i = revisionsInActiveWorkspace.size() - 1; i >= 0; i--) { 
					updateLabelProperties(((IVfsRevision)revisionsInActiveWorkspace.get(i)).getVersion(),
						String.valueOf(revisionsInActiveWorkspace.size() - i));
				}
				// Every open version gets the next number after the closed ones, e.g. 4 in that
				// example.
				for (int i = 0; i < m_openVersionsInActiveWorkspace.size(); i++) { 
					updateLabelProperties((IVfsVersion)m_openVersionsInActiveWorkspace.get(i),
						String.valueOf(revisionsInActiveWorkspace.size() + 1));
				}
			}
			else {
				// Shown: each visible version gets its own branch sequence number back.
				for (int i = 0; i < m_closedVersionsInActiveWorkspace.size(); i++) { 
					IVfsVersion version = (IVfsVersion)m_closedVersionsInActiveWorkspace.get(i);
					updateLabelProperties(version, String.valueOf(version.getBranchSequenceNumber()));
				}
				for (int i = 0; i < m_openVersionsInActiveWorkspace.size(); i++) { 
					IVfsVersion version = (IVfsVersion)m_openVersionsInActiveWorkspace.get(i);
					updateLabelProperties(version, String.valueOf(version.getBranchSequenceNumber()));
				}
			}
		}
		
		private void updateLabelProperties(IVfsVersion version, String labelText) {
			try {
				// The label is placed again because its offset depends on the text length.
				VersionDrawElement element = (VersionDrawElement)m_elementsInGraph.get(version.getVersionId());
				element.label.setText(labelText);
				drawNodeLabel(element);
			}
			catch (VfsException e) {
				LogUtil.logException(LOCATION, e);
			}		
		}
		
		/**
		* Draws the Workspace labels to be displayed in the header for non branchlines workspaces
		*/
		private void drawAdditionalWorkspaceLabels() {
	
			// Adds a header label for every collected workspace path that has none yet.
			Iterator iter = m_visibleWorkspaces.iterator();
			while(iter.hasNext()) {
				String workspacePath = (String)iter.next();
				if(m_workspaceLabels.get(workspacePath) == null) {
						createAdditionalWorkspaceLabel(workspacePath);
					}
				}
		}
	
		private void createAdditionalWorkspaceLabel(String workspacePath) {
	
			Color labelColor = null;
			if (m_activeWorkspacePath.equalsIgnoreCase(workspacePath)) {
				labelColor = ACTIVE_WORKSPACE_COLOR; 
			}
			else {
				labelColor = INACTIVE_WORKSPACE_COLOR; 
			}
	
			// A new label goes 100 pixels right of the rightmost existing label.
			Point location = getAdditionalWorkspaceLocation();
			Label additionalWSLabel = drawWorkspaceLabel(workspacePath, null, location);
						
			m_headerVersionView.add(additionalWSLabel);
			additionalWSLabel.setBackgroundColor(labelColor);
			m_workspaceLabels.put(workspacePath, additionalWSLabel);
			// Registers the label under the same two keys as line labels, so Dragger and
			// InitializeTree can find it.
			m_workspacePaths.put(String.valueOf(additionalWSLabel.hashCode()), workspacePath);
		}
		
		private Point getAdditionalWorkspaceLocation() {
		
			Label workspaceLabel = null;
			Label labelOnRight = null;
			// Needs at least one label already in m_workspaceLabels; the one with the largest x is
			// chosen.
			Iterator it = m_workspaceLabels.values().iterator();
			while (it.hasNext()) {
				workspaceLabel = (Label)it.next();
				if (labelOnRight == null) {
					labelOnRight = workspaceLabel;
				}
				else if (labelOnRight.getLocation().x < workspaceLabel.getLocation().x) {
					labelOnRight = workspaceLabel;
				}
			}
			return new Point(labelOnRight.getLocation().x + 100,
							 labelOnRight.getLocation().y);
		}

		/**
		* Returns the version that intersects the point (x,y) in the whole graph OR NULL if the point x, y is not a VERSION
		* x and y here is refers to a point in GraphView area.
		*/
		VersionDrawElement findVersion(int x, int y) {

			// Searches in graph coordinates; callers add the scroll values to view coordinates
			// first.
			boolean notFound = true;
			
			VersionDrawElement[] elementsToDraw;
			java.util.Iterator it = m_versionGraph.getDescentLines().values().iterator();
			while (it.hasNext()) {
				IVfsVersionGraph.IVfsLineOfDescent currentLine = (IVfsVersionGraph.IVfsLineOfDescent)it.next();

				elementsToDraw = (VersionDrawElement[])m_elementsToDraw.get(currentLine.getWorkspaceName());
				int i = 0;
				// notFound carries across lines, so the search stops at the first element whose
				// rectangle contains the point.
				while (notFound && i < elementsToDraw.length) {
					notFound = !elementsToDraw[i].location.contains(x, y);
					++i;
				}
				
				if (!notFound) { //found
					// i was incremented after the hit, so the match sits at i - 1.
					return elementsToDraw[i - 1]; 
				}
			}
			return null;
		}
		
		/**
		* Returns the version graph for the current representation of the version Tree
		*/
		IVfsVersionGraph getVersionGraph() {
			return m_versionGraph;
		}

		// ---------------
		// Event Handling and refresh
		// ----------------
	
		/**
		* Refreshes the tree when the version of the root folder item changes in the active workspace.
		* @param folderItem Folderitem that is changed
		* @param oldVersion Version prior to change
		*/
		public void versionOnFolderItemChanged(IVfsActivityRecordedFolderItem folderItem, 
											   IVfsVersion oldVersion) {
			
			// Rebuilds only for the history's root object in the active workspace, and not while a
			// rebuild is running.
			if(folderItem instanceof IVfsActivityRecordedFolderItem) {
				try {
					if (folderItem.getObjectID().equalsIgnoreCase(
							m_versionHistory.getRootVersion().getObjectID()) && 
						folderItem.getWorkspace().getAbsoluteRemotePath()
							.equalsIgnoreCase(m_activeWorkspacePath) && !m_refreshInProgress) {

						//If the refresh is about the workspace for which the tree is generated
						refreshSyncExec();
					}
				}
				catch (VfsException e) {
					LogUtil.logCaughtException(LOCATION, e);
				}
			}
		}	

		private void updateVersionMarkers(IVfsActivityRecordedFolderItem folderItem) {
			
			// Moves the active and synced markers without a full rebuild.
			IVfsVersion activeVersion = null;
			try {
				activeVersion = folderItem.getActiveVersion();
			}
			catch (VfsException e) {
				LogUtil.logException(LOCATION, e);
				// If the folder item cannot report its active version, the history's active
				// version for the workspace is used.
				activeVersion = m_versionHistory.getActiveVersion(m_activeWorkspacePath);
			}

			IVfsVersion syncdVersion = folderItem.getSyncedVersion();

			try {
				//NEED not check version relations for these markers as there could be an external changes to these.
				if (!activeVersion.equals(m_activeVersion)) {
					// The marker on the old active version is removed before the new one is drawn.
					if (m_activeVersion != null) {
						//remove tooltip from old version
						removeVersionMarker((VersionDrawElement)m_elementsInGraph.get(m_activeVersion.getVersionId()));
					}
	
					VersionDrawElement newElement = 
							(VersionDrawElement)m_elementsInGraph.get(activeVersion.getVersionId());						
					
					String toolTip = new StringBuffer().append(ACTIVE_VERSION_IN_WORKSPACE ).append( m_activeWorkspacePath).toString();
			
					// Marker positions are passed in view coordinates.
					drawVersionMarker(newElement.location.x - m_scrollPane.getHorizontalScrollBar().getValue(), 
										 newElement.location.y - m_scrollPane.getVerticalScrollBar().getValue(), newElement, 
										toolTip, ACTIVE_VERSION_ICON);	
					
				}
				
				// A changed synced version moves its marker, but the old marker is kept when it is
				// also the active version's.
				if(!syncdVersion.equals(m_syncdVersion)) {
					if (m_syncdVersion != null) {
						if (!m_syncdVersion.equals(m_activeVersion)) {//should not remove active version tooltip				
							removeVersionMarker((VersionDrawElement)m_elementsInGraph.get(m_syncdVersion.getVersionId()));
						}
					}
					
					if (!syncdVersion.equals(activeVersion)) { //do not replace active with synced version
	
						VersionDrawElement newElement = 
							(VersionDrawElement)m_elementsInGraph.get(syncdVersion.getVersionId());			
						
						String toolTip = new StringBuffer().append(SYNCED_VERSION_IN_ACTIVE_WORKSPACE ).append( m_activeWorkspacePath).toString();
						
						drawVersionMarker(newElement.location.x - m_scrollPane.getHorizontalScrollBar().getValue(), 
										  newElement.location.y - m_scrollPane.getVerticalScrollBar().getValue(), newElement, 
										  toolTip, SYNCED_VERSION_ICON);	
					}
				}
			}
			catch (VfsException e1) {
				LogUtil.logCaughtException(LOCATION, e1);
			}

			// Stored last so the comparisons above see the previous values.
			m_syncdVersion = syncdVersion;
			m_activeVersion = activeVersion;
		}		
	
		private void refreshSyncExec() {
			// Only the tree on screen is rebuilt; for cached trees the event is ignored here.
			if (this == m_currentVersionTree) { 
				if (!m_refreshInProgress) {
					m_shell.getDisplay().syncExec(new Runnable() {
						public void run() {
							refreshTree(m_activeWorkspace, true, m_activeWorkspacePath);
							m_refreshNeeded = false;
						}
					});
				}
			}
		}
	
		public void locationStateChanged(IVfsFolderItem folderItem,
											VfsFolderItemLocationState oldState) {
	
			if(folderItem instanceof IVfsActivityRecordedFolderItem) {
				try {
					// Rebuilds on location changes of the root object in the active workspace,
					// unless the item is local only or a rebuild is running.
					if (folderItem.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY
						&& folderItem.getObjectID().equalsIgnoreCase(
								m_versionHistory.getRootVersion().getObjectID()) &&
							folderItem.asActivityRecordedFolderItem().getWorkspace().getAbsoluteRemotePath()
							.equalsIgnoreCase(m_activeWorkspacePath) 
							&& !m_refreshInProgress) {
							
							//If the refresh is about the workspace for which the tree is generated
						refreshSyncExec();
					}
				}
				catch (VfsException e) {
					LogUtil.logCaughtException(LOCATION, e);
				}
			}
		}	
	
		public void activityStateChanged(IVfsActivityRecordedFolderItem folderItem,
											VfsFolderItemActivityState oldState) {
	
			try {
				// Unlike locationStateChanged, no workspace is compared, so an activity change of
				// the root object in any workspace triggers a rebuild.
				if (folderItem.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY
					&& folderItem.getObjectID().equalsIgnoreCase(
							m_versionHistory.getRootVersion().getObjectID()) && !m_refreshInProgress) {
					//If the refresh is about the workspace for which the tree is generated
					refreshSyncExec();
				}
			}
			catch (VfsException e) {
				LogUtil.logCaughtException(LOCATION, e);
			}
		}	
				
	
		/**
		 * Called when an IVfsGenericFolder has changed.
		 * @param folder The folder that has changed.
		 * */
		public void itemsAddedOrRemoved(IVfsGenericFolder folder) {
		}	

		public void setEditMergeArrowVisibility(boolean visible) { 
			// Toggles every registered edit-merge arrow and curved-connector segment.
			Iterator it = m_editMergeConnections.values().iterator();
			while (it.hasNext()) {
				PolylineConnection connection = (PolylineConnection)it.next();
				connection.setVisible(visible);
			}			
		}
	
	// 	Collision listener methods

		public void versionOnIntegrateCollisionDiscarded(
			IVfsActivityRecordedFolderItem folderItem, IVfsIntegrateCollision integrateCollision, IVfsVersion discardedVersion) {

			try {
				// Same conditions as activityStateChanged: the root object in any workspace, not
				// local only, and no rebuild running.
				if (folderItem.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY &&
					folderItem.getObjectID().equalsIgnoreCase(
					m_versionHistory.getRootVersion().getObjectID()) && !m_refreshInProgress) {
					//If the refresh is about the workspace for which the tree is generated
					refreshSyncExec();
				}
			}
			catch (VfsException e) {
				LogUtil.logCaughtException(LOCATION, e);
			}
		}

		public void mergeVersionOnIntegrateCollisionCreated(
			IVfsActivityRecordedFolderItem folderItem, IVfsIntegrateCollision integrateCollision) {

			try {
				// Same conditions as a discarded integrate collision.
				if (folderItem.getLocationState() != VfsFolderItemLocationState.LOCAL_ONLY &&
					folderItem.getObjectID().equalsIgnoreCase(
					m_versionHistory.getRootVersion().getObjectID()) && !m_refreshInProgress) {
					//If the refresh is about the workspace for which the tree is generated
					refreshSyncExec();
				}
			}
			catch (VfsException e) {
				LogUtil.logCaughtException(LOCATION, e);
			}
		}

		/**
		* Called when the active version of a checkin collision is accepted
		**/ 
		public void activeVersionAccepted(IVfsActivityRecordedFolderItem folderItem, 
		                                  IVfsCheckinCollision checkinCollision) {
        }

		/**
		* Called when the local version of a checkin collision is accepted
		**/ 
		public void localVersionAccepted(IVfsActivityRecordedFolderItem folderItem, 
		                                  IVfsCheckinCollision checkinCollision) {		}

	}
}
