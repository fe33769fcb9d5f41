/*
 * Shows a JFace dialog that creates a new versioned-file-system activity in a workspace, or shows
 * and edits the display name and description of an existing one. createDialogArea builds the
 * widgets and fills them from the activity. For a closed activity it can also add read-only tables
 * of its elements and of the workspaces it was integrated into. The name field is checked as the
 * user types, and the OK button is enabled only for a valid name. okPressed writes the changes
 * back to the activity, or creates the activity first, and callers read the result through
 * getReturnedActivity.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.BluebirdPlugin;
import com.dranero.dtr.client.eclipse.ui.treeBrowser.labelProviders.VfsVersionLabelProvider;
import com.dranero.dtr.client.eclipse.ui.util.LayoutHelper;
import com.dranero.dtr.client.eclipse.ui.util.ObjectOffsets;
import com.dranero.dtr.client.eclipse.util.Util;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Works in one of two modes, chosen by the constructor: create mode (m_workspace set, m_activity
 * null until OK) or existing-activity mode (m_activity set, m_workspace null).
 */
public class DescribeActivityDialog extends Dialog
{
  /**
   * Logging location passed to LogUtil whenever a VfsException or ParseException is caught.
   */
  private static final Location LOCATION = Location.getLocation(
    DescribeActivityDialog.class
  );

  private static final String TITLE_NEW       = "New Activity";
  private static final String TITLE_DESCRIBE  = "Describe Activity";
  private static final String TITLE_VIEW      = "Activity Details";
  private static final String TITLE_CHECKIN   = "Check-in Activity";
  private static final String LABEL_NAME      = "Display name:";
  private static final String LABEL_DESC      = "Description:";
  private static final String LABEL_ELEMENTS  = "Elements:";
  private static final String LABEL_LASTMODI  = "Last modified:";
  private static final String MSG_SPECIFY     = "Please specify the display name!";
  private static final String MSG_EMPTY       = "Display name of activity must not be empty!";
  private static final String UNDEFINED_NAME  = "[ not yet defined ]";

  /**
   * Used as the Text widget's input limit and as the maximum shown in the character-count message,
   * so the two always agree.
   */
  private static final int TEXTLIMIT_DISPLAYNAME = 255;

  /**
   * Read only in create mode, where okPressed calls createActivity on it.
   */
  private IVfsWorkspace m_workspace;
  /**
   * Null in create mode until OK succeeds; after that it holds the new activity returned by
   * getReturnedActivity.
   */
  private IVfsActivity  m_activity;
  /**
   * Stays true in create mode; when false, both text fields are read-only and no Cancel button or
   * name check is installed.
   */
  private boolean       m_editable    = true;
  /**
   * When true, a name still starting with UNDEFINED_NAME is rejected and the check runs as soon as
   * the buttons exist.
   */
  private boolean       m_forCheckin;
  /**
   * Elements, last-modified and integration sections are added only when this is true, an activity
   * is given and it is not open.
   */
  private boolean       m_showElements = false;

  private Label m_lbImage;
  private Label m_lbMessage;
  private Text  m_txName;
  private Text  m_txDesc;
  /**
   * One sort-direction flag per column of the integration table (Workspace, ISN, Integration
   * Date); a header click flips the clicked column's flag.
   */
  boolean[]     m_columnSorting = { true, true, true };

  /**
   * Create-mode constructor: editable stays true and the check-in and show-elements flags stay
   * false. A null workspace is rejected at once, so okPressed can rely on it.
   */
  public DescribeActivityDialog( Shell shell, IVfsWorkspace workspace )
  {
    super( shell );

    if ( workspace == null )
    {
      throw new IllegalArgumentException(
        "Could not initialize DescribeActivityDialog because the argument workspace is null."
      );
    }
    // Adds SWT.RESIZE so the user can enlarge the dialog; the text fields and tables use FILL_BOTH
    // grid data and grow with it.
    setShellStyle( getShellStyle() | SWT.RESIZE );
    m_workspace = workspace;
  }

  /**
   * Existing-activity constructor; a null activity is rejected because every later read of the
   * activity depends on it.
   */
  public DescribeActivityDialog(
    Shell            shell,
    IVfsActivity     activity,
    boolean          editable,
    boolean          forCheckin,
    boolean          showElements

  )
  {
    super( shell );

    if ( activity == null )
    {
      throw new IllegalArgumentException(
        "Could not initialize DescribeActivityDialog because the argument activity is null."
      );
    }
    setShellStyle( getShellStyle() | SWT.RESIZE );
    m_activity      = activity;
    m_editable      = editable;
    m_forCheckin    = forCheckin;
    m_showElements  = showElements;
  }

    /**
     * Picks the window title in priority order. No activity gives "New Activity"; otherwise a
     * read-only dialog shows "Activity Details" even when forCheckin is true; otherwise forCheckin
     * decides between "Check-in Activity" and "Describe Activity".
     */
    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        if (m_activity == null)
            newShell.setText("New Activity");
        else
            if (!m_editable)
                newShell.setText("Activity Details");
            else
                if (m_forCheckin)
                    newShell.setText("Check-in Activity");
                else
                    newShell.setText("Describe Activity");
        return;
    }

  /**
   * Builds a three-column grid. Column one holds the message icon, and each label spans two
   * columns so its field lands in the third. The message bar is created before any activity data
   * is read, so a VfsException while filling the fields can be shown in it. Ends by wiring the
   * name validation, or by making both fields read-only.
   */
  protected Control createDialogArea( Composite parent)
  {
    // The composite from the superclass supplies the standard dialog margins; the inner grid sets
    // marginWidth to 0 so those margins are not doubled horizontally.
    final Composite dialog = (Composite)super.createDialogArea( parent );
    Composite dialogArea = new Composite( dialog, SWT.NULL );
    GridLayout gridLayout = new GridLayout( 3, false );
    gridLayout.marginWidth = 0;
    dialogArea.setLayout( gridLayout );
    dialogArea.setLayoutData(
      new GridData( GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL )
    );

    // Starts with an empty placeholder image so the icon cell keeps its place in the grid before
    // any message is shown.
    m_lbImage = new Label( dialogArea, SWT.NULL );
    m_lbImage.setLayoutData( new GridData( GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_BEGINNING ) );
    m_lbImage.setImage( LayoutHelper.EMPTY_IMAGE.getImage() );

    m_lbMessage = new Label( dialogArea, SWT.NULL );
    GridData gdata = new GridData( GridData.FILL_HORIZONTAL );
    gdata.horizontalSpan = 2;
    m_lbMessage.setLayoutData( gdata );

    Label label = new Label( dialogArea, SWT.NULL );
    label.setText( LABEL_NAME );
    gdata = new GridData();
    gdata.horizontalSpan = 2;
    label.setLayoutData( gdata );
    m_txName = new Text(
      dialogArea,
      SWT.SINGLE | SWT.BORDER
    );
    // The limit is set before the text is filled in, so an existing display name longer than 255
    // characters is cut by the widget.
    m_txName.setTextLimit( TEXTLIMIT_DISPLAYNAME );
    // In create mode the field starts with the UNDEFINED_NAME placeholder text; for check-in,
    // checkDisplayName rejects a name that starts with it.
    if ( m_activity == null)
    {
      m_txName.setText( UNDEFINED_NAME );
    }
    else
    {
      try
      {
        m_txName.setText( m_activity.getDisplayName() );
      }
      catch ( VfsException x )
      {
        setErrorMessage( x.getMessage() );
        LogUtil.logCaughtException( LOCATION, x );
      }
    }
    gdata = new GridData( GridData.FILL_HORIZONTAL );
    // 300 dialog units converted to pixels. Other heights derive from it: if this gives 450 px,
    // the description is 450 / 5 = 90 px high and each table 450 / 4 = 112 px (integer division).
    int defaultWidth = convertHorizontalDLUsToPixels(300);
    gdata.widthHint = defaultWidth;
    m_txName.setLayoutData( gdata );

    label = new Label( dialogArea, SWT.NULL );
    label.setText( LABEL_DESC );
    gdata = new GridData( GridData.VERTICAL_ALIGN_BEGINNING );
    gdata.horizontalSpan = 2;
    label.setLayoutData( gdata );
    m_txDesc = new Text(
      dialogArea,
      SWT.BORDER | SWT.WRAP | SWT.V_SCROLL
    );
    gdata = new GridData(
      GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
    );
    gdata.heightHint = defaultWidth / 5;
    m_txDesc.setLayoutData( gdata );
    try
    {
      // A null description leaves the field empty, which okPressed later reads back as the empty
      // string.
      if ( ( m_activity != null ) && ( m_activity.getDescription() != null ) )
      {
        m_txDesc.setText( m_activity.getDescription() );
      }
    }
    catch ( VfsException x )
    {
      setErrorMessage( x.getMessage() );
      LogUtil.logCaughtException( LOCATION, x );
    }

    //start integration
    if (m_showElements && m_activity!=null){
        // isOpen and the later activity calls can throw VfsException; the handler below shows the
        // message and logs it, and whatever widgets were already added stay in the dialog.
        try{
            // The whole section is skipped for open activities.
            if (!m_activity.isOpen()){
                label = new Label( dialogArea, SWT.NULL );
                label.setText( LABEL_ELEMENTS );
                gdata = new GridData( GridData.VERTICAL_ALIGN_BEGINNING );
                gdata.horizontalSpan = 2;
                label.setLayoutData( gdata );
                // Lists the activity's elements; ActivityElementsContentProvider fetches them from
                // the activity given as input, and the sorter orders them by label.
                final TableViewer tabViewer = new TableViewer(
                    dialogArea,
                    SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER
                );
                // The element table has one column, so Copy puts one label per selected row on the
                // clipboard.
                createCopyAction(tabViewer,1);
                tabViewer.setContentProvider(new ActivityElementsContentProvider());
                tabViewer.setLabelProvider(new ActivityElementsLabelProvider());
                tabViewer.setSorter(new AscendingElementLabelSorter());
                // The input is set after the providers and sorter, so the first fill is already
                // labelled and sorted.
                tabViewer.setInput(m_activity);
                gdata = new GridData(
                    GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
                );
                gdata.heightHint = defaultWidth / 4;
                tabViewer.getTable().setLayoutData(gdata);
                // Uses the widget background colour so the read-only table looks like the
                // surrounding dialog rather than an input field.
                tabViewer.getTable().setBackground( parent.getShell().getDisplay().getSystemColor( SWT.COLOR_WIDGET_BACKGROUND ) );

                label = new Label( dialogArea, SWT.NULL );
                label.setText( LABEL_LASTMODI );
                gdata = new GridData();
                gdata.horizontalSpan = 2;
                label.setLayoutData( gdata );
                final Text txLastmodi = new Text(
                        dialogArea,
                        SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER
                );
                // Shows the check-in date as formatted by Util.getGMTString, followed by " by "
                // and the author.
                txLastmodi.setText( Util.getGMTString( m_activity.getCheckedInDate() )+" by "+m_activity.getAuthor() );
                txLastmodi.setLayoutData( new GridData( GridData.FILL_HORIZONTAL ) );

                label = new Label( dialogArea, SWT.NULL );
                label.setText( "Integrated in:" );
                gdata = new GridData( GridData.VERTICAL_ALIGN_BEGINNING );
                gdata.horizontalSpan = 2;
                label.setLayoutData( gdata );
                // Rows are the integration workspace URLs from the activity. FULL_SELECTION lets a
                // whole row be selected for Copy, which copies all three columns.
                final TableViewer tableViewer2 = new TableViewer(
                        dialogArea,
                        SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL  | SWT.BORDER
                );
                createCopyAction(tableViewer2, 3);
                final Table table = tableViewer2.getTable();
                // The TableLayout divides the table width among the columns by the weights added
                // below.
                TableLayout layout = new TableLayout();
                table.setLayout(layout);
                TableColumn column = null;
                gdata = new GridData(
                        GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
                );
                gdata.heightHint = defaultWidth / 4;
                table.setLayoutData(gdata);

                // Add listener to column header
                SelectionListener headerListener = new SelectionAdapter() {
                    // Re-sorts the integration table by the clicked column. The sorter is given
                    // the opposite of that column's stored flag, then the flag is flipped.
                    // Example: column 1 starts true, so the first click sorts it with direction
                    // false and stores false, and the next click sorts with true.
                    public void widgetSelected(final SelectionEvent e)
                    {
                            BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {
                                public void run() {
                                    // The column index comes from the TableColumn that sent the
                                    // event, so one listener serves all three headers.
                                    int coulmnIndex = table.indexOf((TableColumn) e.widget);
                                    ViewerSorter sorter = tableViewer2.getSorter();
                                    // Acts only when the viewer still has the sorter set further
                                    // down; with any other sorter the click does nothing and the
                                    // flag is unchanged.
                                    if (sorter instanceof IntegrationWorkspacesViewerSorter) {
                                        ((IntegrationWorkspacesViewerSorter)sorter).setCoulmnIndexToSort(coulmnIndex);
                                        ((IntegrationWorkspacesViewerSorter)sorter).setSortingDirection(!m_columnSorting[coulmnIndex]);
                                        m_columnSorting[coulmnIndex] = !m_columnSorting[coulmnIndex];
                                        // refresh(false) re-sorts the rows without asking the
                                        // label provider for new labels, which the sorter then
                                        // compares.
                                        tableViewer2.refresh(false);
                                    }
                                }
                            });
                        }
                }; // end of listener
                // Workspace Column
                column = new TableColumn(table, SWT.NONE);
                // Column order must match the label provider's indexes 0, 1 and 2 and the three
                // entries of m_columnSorting.
                column.setText("Workspace");
                column.addSelectionListener(headerListener);
                // Weights 400, 100 and 200 split the width 4:1:2, so Workspace gets about 57% and
                // ISN about 14%.
                layout.addColumnData(new ColumnWeightData(400));
                // ISN Column
                column = new TableColumn(table, SWT.NONE);
                column.setText("ISN");
                column.addSelectionListener(headerListener);
                layout.addColumnData(new ColumnWeightData(100));

                // IntegrationDate Column
                column = new TableColumn(table, SWT.NONE);
                column.setText("Integration Date");
                column.addSelectionListener(headerListener);
                layout.addColumnData(new ColumnWeightData(200));

                table.setHeaderVisible(true);
                tableViewer2.setContentProvider( new IntegrationWorkspacesContentProvider() );
                tableViewer2.setLabelProvider( new IntegrationWorkspacesLabelProvider() );
                // Starts sorted by Workspace, ascending. The sorter also gets this dialog so it
                // can report date parse errors in the message bar.
                tableViewer2.setSorter(new IntegrationWorkspacesViewerSorter(this, 0, true));
                tableViewer2.setInput( m_activity );

                table.setBackground( parent.getShell().getDisplay().getSystemColor( SWT.COLOR_WIDGET_BACKGROUND ) );
            }
        }
        catch ( VfsException x )
        {
          setErrorMessage( x.getMessage() );
          LogUtil.logCaughtException( LOCATION, x );
        }


    }//end integration
    // Validation listeners are installed only in editable mode; read-only dialogs just lock both
    // fields.
    if ( m_editable )
    {
      // Pre-selects the whole name, including the placeholder in create mode, so typing replaces
      // it.
      m_txName.selectAll();

      // Leaving the name field clears any message, including the character count or an error from
      // checkDisplayName; the OK button's enabled state is left as it was.
      m_txName.addFocusListener(
        new FocusListener()
        {
          public void focusGained( FocusEvent e )
          {
          }
          public void focusLost( FocusEvent e )
          {
            clearMessageBar();
          }
        }
      );

      // Registered after the initial text is set, so that text does not trigger checkDisplayName
      // before createButtonsForButtonBar has made the OK button it enables.
      m_txName.addModifyListener(
        new ModifyListener()
        {
          public void modifyText( ModifyEvent e )
          {
            if ( e.getSource() instanceof Text )
            {
              checkDisplayName( (Text)e.getSource() );
            }
        }
      }
    );
    }
    else
    {
      // The read-only Text widgets still allow selecting and copying their content.
      m_txName.setEditable( false );
      m_txDesc.setEditable( false );
    }
    return dialog;
  }

  /**
   * OK is always created as the default button. Cancel exists only in editable mode, so a
   * read-only dialog has OK alone, with focus on it.
   */
  protected void createButtonsForButtonBar( Composite parent )
  {
    Button bnOK = createButton(
      parent,
      IDialogConstants.OK_ID,
      IDialogConstants.OK_LABEL,
      true
    );
      if ( m_editable )
      {
          createButton(
                  parent,
                  IDialogConstants.CANCEL_ID,
                  IDialogConstants.CANCEL_LABEL,
                  false
          );
          // In check-in mode the name is checked as soon as OK exists, so a placeholder or empty
          // name disables OK before the user types anything.
          if (m_forCheckin) checkDisplayName(m_txName);
      }
      else
      {
          bnOK.setFocus();
      }

  }

  /**
   * In editable mode, writes the trimmed fields to the activity inside a busy cursor;
   * BusyIndicator.showWhile runs the work at once on the calling thread. super.okPressed runs
   * afterwards in every case and closes the dialog with the OK return code, whether or not the
   * update threw.
   */
  protected void okPressed()
  {
    if ( m_editable )
    {
      BusyIndicator.showWhile(
        Display.getCurrent(),
        new Runnable()
        {
          public void run()
          {
            // Both values are trimmed, so "  x  " is stored as "x" and whitespace-only input
            // counts as empty.
            String newName = m_txName.getText().trim();
            String newDesc = m_txDesc.getText().trim();
            try
            {
              // create a new activity?
              if ( m_activity == null )
              {

                // Create mode: the activity is made first and then named; a VfsException from
                // either call leaves m_activity in whatever state the calls reached.
                m_activity = m_workspace.createActivity( null );
                m_activity.setDisplayName( newName );

                // An empty description is not set on a new activity.
                if ( ( newDesc != null ) && ( !newDesc.equals( "" ) ) )
                {
                  m_activity.setDescription( newDesc );
                }
              }
              //edit activity
              else
              {
                String oldDesc = m_activity.getDescription();


                // The display name is written only when it actually changed, to avoid a needless
                // update call.
                if ( !m_activity.getDisplayName().equals( newName ) )
                {
                  m_activity.setDisplayName( newName );
                }

                // Writes the description only when it changed. Old "a" and new "" writes ""; old
                // null and new "" writes nothing; old null and new "b" writes "b".
                if (
                  ( ( oldDesc != null ) && ( !oldDesc.equals( newDesc ) ) ) ||
                  ( ( oldDesc == null ) && ( !newDesc.equals( "" ) ) )
                )
                {
                  m_activity.setDescription( newDesc );
                }
              }
            }
            catch ( VfsException x )
            {
              setErrorMessage( x.getMessage() );
              LogUtil.logCaughtException( LOCATION, x );
            }
          }
        }
      );
    }
    super.okPressed();
  }

  /**
   * After OK this is the edited activity or, in create mode, the one just created. In create mode
   * it stays null if the dialog was cancelled or creation threw.
   */
  public IVfsActivity getReturnedActivity()
  {
    return m_activity;
  }

  /**
   * Validates the current name text and enables the OK button only for a valid name. An empty
   * trimmed name, or for check-in a name starting with UNDEFINED_NAME, shows an error; otherwise
   * an info line counts the characters. Needs the OK button to exist, because getButton returns
   * null before the button bar is created.
   */
  private void checkDisplayName( Text text )
  {
    clearMessageBar();
    boolean nameInvalid = false;

      // Trimmed before checking, so a name of blanks counts as empty.
      String name = text.getText().trim();
      if (name.length() < 1){
          setErrorMessage( MSG_EMPTY );
          nameInvalid = true;
      }
      else if (m_forCheckin && name.startsWith( UNDEFINED_NAME )) {
          // A name such as "[ not yet defined ] x" also fails here, since only the prefix is
          // compared.
          setErrorMessage( MSG_SPECIFY );
          nameInvalid = true;
      }
      else
      {
          m_lbImage.setImage( Dialog.getImage( Dialog.DLG_IMG_MESSAGE_INFO ) );
          m_lbMessage.setForeground(
                  getShell().getDisplay().getSystemColor( SWT.COLOR_INFO_FOREGROUND )
          );
          m_lbMessage.setBackground(
                  getShell().getDisplay().getSystemColor( SWT.COLOR_INFO_BACKGROUND )
          );
          // For the name "abc" this shows "3 (max. 255) character(s) entered."; the count is of
          // the trimmed name.
          m_lbMessage.setText(
                  new StringBuffer().append(name.length())
                  .append(" (max. ")
                  .append(TEXTLIMIT_DISPLAYNAME)
                  .append(") character(s) entered.")
                  .toString()
          );
      }

      // The only place that changes OK's enabled state, so OK stays as last set until the next
      // check.
      getButton( IDialogConstants.OK_ID ).setEnabled( !nameInvalid );
  }

  /**
   * Shows the message in red with the error icon. Calls made before createDialogArea has built the
   * message label are ignored.
   */
  private void setErrorMessage( String message )
  {
    if ( m_lbMessage == null )
    {
      return;
    }
    m_lbImage.setImage( Dialog.getImage( Dialog.DLG_IMG_MESSAGE_ERROR ) );
    m_lbMessage.setForeground(
      getShell().getDisplay().getSystemColor( SWT.COLOR_RED )
    );
    m_lbMessage.setBackground(
      getShell().getDisplay().getSystemColor( SWT.COLOR_WIDGET_BACKGROUND )
    );
    m_lbMessage.setText( message );
  }

  /**
   * Resets the bar only when it shows text. Blanks the icon label's text and the message, and
   * restores the widget background that the info style changes.
   */
  private void clearMessageBar()
  {
    if ( ( m_lbMessage != null )  && ( !"".equals(m_lbMessage.getText()) ) )
    {
      m_lbImage.setText( "" );
      m_lbMessage.setText( "" );
      m_lbMessage.setBackground(
        getShell().getDisplay().getSystemColor( SWT.COLOR_WIDGET_BACKGROUND )
      );
    }
  }

  //helper method to create and register copy to clipboard support for the given TableViewer
  private void createCopyAction(final TableViewer tableViewer, final int columnCount) {
      // Gives the table a context menu whose one item, "Copy", copies the selected rows as
      // tab-separated text; columnCount sets how many columns per row are copied.
      MenuManager menuManager = new MenuManager();
      Menu contextMenu = menuManager.createContextMenu(tableViewer.getTable());
      tableViewer.getTable().setMenu(contextMenu);

      final IAction actCopy = new Action("Copy") {
          // Uses the workbench's shared copy icon, or no icon when the shared images are not
          // available.
          public ImageDescriptor getImageDescriptor() {
              ISharedImages images = PlatformUI.getWorkbench().getSharedImages();

              if (images != null) {
                  return images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_HOVER);
              } else {
                  return null;
              }
          }

          // Each selected row gives columnCount cell texts, each followed by a tab (the last too),
          // then the platform line separator. Two rows of a three-column table on a system using
          // LF give "a\tb\tc\t\nd\te\tf\t\n".
          public void run() {
              // A new Clipboard is opened for each copy and disposed right after setContents, so
              // no native clipboard handle is kept between uses.
              Clipboard cb = new Clipboard(Display.getDefault());
              TableItem[] tableItems = tableViewer.getTable().getSelection();
              StringBuffer buf = new StringBuffer();
              String EOL = System.getProperty("line.separator");
              for (int i = 0; i < tableItems.length; i++) {
                  TableItem item = tableItems[i];
                  for (int j = 0; j < columnCount; j++) {
                      buf.append(item.getText(j));
                      buf.append("\t");
                  }
                  buf.append(EOL);
              }
              // setContents takes parallel arrays; the single string is offered only as plain text
              // through TextTransfer.
              Object[] data = new Object[]{buf.toString()};
              Transfer[] types = new Transfer[]{TextTransfer.getInstance()};
              cb.setContents(data, types);
              cb.dispose();
          }
      };

      menuManager.add(actCopy);

      // Re-checks the selection each time the menu opens, so Copy is disabled when no row is
      // selected.
      menuManager.addMenuListener(new IMenuListener() {
          public void menuAboutToShow(IMenuManager manager) {
              ISelection selection = tableViewer.getSelection();
              actCopy.setEnabled(selection instanceof IStructuredSelection && ((IStructuredSelection) selection).size() > 0);
          }
      });
  }


    // Inner class for integration workspaces table label provider.
  private class IntegrationWorkspacesLabelProvider implements ITableLabelProvider
  {

      /**
       * Caches URL-to-workspace lookups, including null results, so each URL is resolved at most
       * once while the manager exists; cleared in dispose.
       */
      private Map p_urlAndWs;
      /**
       * Lazily fetched creation-workspace URL; it stays null, and is fetched again on the next
       * call, if the lookup returned null or threw.
       */
      private String p_creationWorkspaceUrl;

      public IntegrationWorkspacesLabelProvider() {
          p_urlAndWs = new HashMap();
      }

      /**
       * Gives the cell text for one workspace URL. Column 0 is the workspace browse path, or the
       * raw URL when the workspace can't be resolved. Column 1 is the ISN, and column 2 the GMT
       * integration date. Unresolved workspaces get "" in columns 1 and 2, which the sorter places
       * after resolved rows when ascending. Any VfsException shows the message and turns the cell
       * into "?".
       */
      public String getColumnText(final Object element, final int columnIndex) 
      {
          if (element instanceof String) {
              try {
                  switch (columnIndex) {
                      case 0:
                          return  getWorkspace((String)element) == null ? (String)element : getWorkspace((String)element).getBrowsePath();
                      case 1:
                          return  getWorkspace((String)element) == null ? "" : "" + m_activity.getIntegrationSequenceNumber(getWorkspace((String)element));
                      case 2:
                          return  getWorkspace((String)element) == null ? "" : Util.getGMTString(m_activity.getIntegrationDate(getWorkspace((String)element)));
                      default:
                          break;
                  } 
              } catch (VfsException x) {
                  setErrorMessage(   x.getMessage() );
                  return "?";
              }
          }
          
          // Reached for elements that are not Strings or for an index above 2; the text is then
          // just the column index, e.g. "1".
          return "" + columnIndex;
      }

      /**
       * Only the Workspace column of URL rows gets an icon: WORKSPACE_DIS for an unresolved URL,
       * otherwise WORKSPACE. Every URL other than the creation workspace also gets the INTEGRATED
       * overlay.
       */
      public Image getColumnImage(final Object element, final int columnIndex) 
      {
          if (columnIndex != 0 || !(element instanceof String)) return null;
          
          String creationWsUrl = getCreationWorkspaceUrl();
          boolean stretch = true;
          String wsIconName = getWorkspace((String)element) == null ?  "WORKSPACE_DIS" : "WORKSPACE";
          ObjectOffsets objectOffsets = new ObjectOffsets();
          // stretch is always true, so the offsets used are 5 for the base icon and 10 for the
          // overlay; the same flag is passed to the image registry.
          objectOffsets.add( wsIconName, stretch? 5: 0 );
          // workspaces other than the creation workspace get the "integrated" overlay
          if (!element.equals(creationWsUrl)) {
              objectOffsets.add("INTEGRATED", stretch? 10: 0);
          }
          
          // The image comes from the plugin's shared registry and is not created here, so dispose
          // does not free it.
          Image image = BluebirdPlugin.getDefault()
          .getPluginImageRegistry().getImage( objectOffsets, stretch );
          
          return image;
      }

      public void addListener(ILabelProviderListener listener) {
      }

      /**
       * Resolves a URL through the activity's file-system manager, once per URL. If the manager is
       * null, nothing is cached and null is returned, and the next call tries again.
       */
      private IVfsWorkspace getWorkspace (String url) {
          if (!p_urlAndWs.containsKey(url)) {
              IVersionedFileSystemManager vfsma = m_activity.getVersionedFileSystemManager();
              if (vfsma != null)
                  p_urlAndWs.put(url, vfsma.getWorkspaceByUrl(url));
          }           
          return (IVfsWorkspace)p_urlAndWs.get(url);
      }        

      /**
       * Returns the URL of the workspace the activity was created in, which getColumnImage
       * compares with each row to decide on the overlay.
       */
      private String getCreationWorkspaceUrl () {
          if (p_creationWorkspaceUrl == null && m_activity != null) {
              try {
                  p_creationWorkspaceUrl = m_activity.getCreationWorkspaceUrl();  
              }
              catch (VfsException x) {
                  setErrorMessage(x.getMessage());  
              }
          }
          return p_creationWorkspaceUrl;
      }
      
      /**
       * Clears only the workspace cache; the creation URL stays cached for the life of this
       * provider.
       */
      public void dispose() {
          p_urlAndWs.clear();
      }

      /**
       * No property change ever needs a relabel, so the viewer updates labels only when refreshed.
       */
      public boolean isLabelProperty(Object element, String property) {
          return false;
      }

      public void removeListener(ILabelProviderListener listener) {
      }
  }

    // Inner class for activity elements content provider
  private class ActivityElementsContentProvider
    implements IStructuredContentProvider
  {
    /**
     * Gives the activity's elements, read by a different call for closed and for open activities.
     * Any other input, or a VfsException (shown and logged), gives an empty table.
     */
    public Object[] getElements(  Object element )
    {
      try
      {
          if ( element instanceof IVfsActivity )
          {
              if (!((IVfsActivity)element).isOpen()) {
                  return ((IVfsActivity)element).getElementsFromClosedActivity();
              }
              else{
                  return ((IVfsActivity)element).getElementsFromOpenActivity();
              }
          }
      }
      catch ( VfsException x )
      {
          setErrorMessage( x.getMessage() );
          LogUtil.logCaughtException( LOCATION, x );
      }
      return new Object[] {};
    }

    public void dispose()
    {
    }

    public void inputChanged(  Viewer viewer,  Object oldInput,  Object newInput )
    {
    }
  }

    // Static inner class for Version Label Provider
  private static class ActivityElementsLabelProvider extends VfsVersionLabelProvider
  {
      /**
       * Adds the branch sequence number to version labels, e.g. a label "Foo.java" with BSN 4
       * becomes "Foo.java   @ <BSN: 4>"; other elements keep the base label.
       */
      public String getText( Object element )
      {
          if ( element instanceof IVfsVersion )
          {
              return super.getText( element ) +
                      "   @ <BSN: " +
                      ( (IVfsVersion)element ).getBranchSequenceNumber() +
                      ">";
          }
          // default
          return super.getText(element);
      }
  }

    // Inner class for integration workspaces content provider
  private class IntegrationWorkspacesContentProvider
    implements IStructuredContentProvider
  {
    /**
     * Rows of the integration table are the URLs the activity reports as integration workspaces.
     * Other input, or a VfsException (shown and logged), gives no rows.
     */
    public Object[] getElements( Object element )
    {
      try
      {
        if ( element instanceof IVfsActivity )
        {
          return ( (IVfsActivity)element ).getIntegrationWorkspacesUrls();
        }
      }
      catch ( VfsException x )
      {
        setErrorMessage( x.getMessage() );
        LogUtil.logCaughtException( LOCATION, x );
      }
      return new Object[] {};
    }

    public void dispose()
    {
    }

    public void inputChanged(  Viewer viewer,  Object oldInput,  Object newInput )
    {
    }
  }

  /**
   * Sorts the integration table: numerically for the ISN column, by parsed date for the date
   * column, and by the superclass for any other column. Rows with an empty cell go last when
   * ascending and first when descending.
   */
  static class IntegrationWorkspacesViewerSorter extends TableViewerLabelSorter {
      /**
       * The class is static, so it reaches the dialog's message bar only through this reference.
       */
      private final DescribeActivityDialog dialog;

      public IntegrationWorkspacesViewerSorter(DescribeActivityDialog dialog, int sortByCoulmnIndex, boolean ascending) {
          super(sortByCoulmnIndex, ascending);
          this.dialog = dialog;
      }
      public int compare(Viewer viewer, Object e1, Object e2) {
          if (getCoulmnIndexToSort() == 1) {
              String isn1 = getColumnText(viewer, e1);
              String isn2 = getColumnText(viewer, e2);

              checkColumnText(isn1,isn2);


              // Ascending with isn1 = "" and isn2 = "7" returns 1, so the unresolved row goes
              // after the numbered one; descending reverses it.
              if (isn1.equals("") && !isn2.equals(""))
                  return getSortingDirection() ? 1 : -1;
              if (!isn1.equals("") && isn2.equals(""))
                  return getSortingDirection() ? -1 : 1;
              // Cell texts are parsed as integers and compared by difference: "3" against "12"
              // gives -9 ascending and 9 descending.
              int result = Integer.parseInt(isn1) - Integer.parseInt(isn2);

              return getSortingDirection() ? result : -result;
          }
          else if (getCoulmnIndexToSort() == 2) {
              String date1 = getColumnText(viewer, e1);
              String date2 = getColumnText(viewer, e2);

              checkColumnText(date1,date2); 

              if (date1.equals("") && !date2.equals(""))
                  return getSortingDirection() ? 1 : -1;
              if (!date1.equals("") && date2.equals(""))
                  return getSortingDirection() ? -1 : 1;

              // Dates are parsed with the default locale's LONG date and time format in GMT; a
              // cell text in any other format makes parse throw.
              DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.getDefault());
              df.setTimeZone(TimeZone.getTimeZone("GMT"));
              try {
                  Date d1 = df.parse(date1);
                  Date d2 = df.parse(date2);
                  return getSortingDirection() ? d1.compareTo(d2) : -d1.compareTo(d2); 
              }
              catch (ParseException x) {
                  // A failed parse is reported in the dialog, logged, and treats the two rows as
                  // equal, so the sort still finishes.
                  dialog.setErrorMessage("Sorting by integration date failed: " + x.getMessage());
                  LogUtil.logException(LOCATION, x);
                  return 0;
              }
          }
          // Column 0 and any other index fall back to the label sorting of TableViewerLabelSorter.
          return super.compare(viewer, e1, e2);
      }
  }

}
