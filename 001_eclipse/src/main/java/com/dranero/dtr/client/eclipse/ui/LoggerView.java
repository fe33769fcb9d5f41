/*
 * Shows log messages in an Eclipse view as a table of rows, each with its own color and icon. The
 * error, info, plain and warn Logbook chapters are pointed at CustomPrintStream subclasses that
 * cut output into lines and pass each line to error, info, debug or warn. Those methods check the
 * matching visibility flag and queue a TableLine. A daemon thread started in the constructor
 * drains the queue every 200 ms and hands each batch to the UI thread, which appends rows and
 * trims old ones. The toolbar and context menu offer clearing, filtering by message type, copying,
 * and opening the first selected row's item in the repository browser or the version graph.
 */
package com.dranero.dtr.client.eclipse.ui;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.eclipse.ui.actions.ShowInRepositoryBrowserAction;
import com.dranero.dtr.client.eclipse.ui.actions.ShowVersionGraphAction;
import com.dranero.dtr.client.eclipse.ui.util.ImageDescriptorSingletone;
import com.dranero.dtr.client.eclipse.ui.util.ImageSingletone;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsFolderItem;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.part.ViewPart;

/**
 * A view for outputting any information to the user
 */
public class LoggerView extends ViewPart {
  /**
   * These flags are checked when a line is appended, not when it is drawn. Changing them through
   * the filter dialog therefore affects only later messages; rows already in the table stay.
   */
  boolean myErrorVisible = true;
  boolean myInfoVisible = true;
  boolean myWarnVisible = true;
  boolean myDebugVisible = true;
  /**
   * Attribute keys read from the view's configuration element for labels and the cleanup tooltip.
   * The first four also serve as the IDs of the FilterDescription constants.
   */
  private static final String ERROR_ATTRIBUTE = "showErrorsText";
  private static final String INFO_ATTRIBUTE = "showInfoText";
  private static final String WARN_ATTRIBUTE = "shorWarnText";
  private static final String PLAIN_ATTRIBUTE = "showPlainText";
  private static final String CLEANUP_ATTRIBUTE = "cleanupTooltip";

  /**
   * Fallback texts used by getProperty when there is no configuration element or its attribute is
   * null or empty.
   */
  private static final String ERROR_LABEL_DEFAULT = "Error";
  private static final String INFO_LABEL_DEFAULT = "Info";
  private static final String WARN_LABEL_DEFAULT = "Warning";
  private static final String PLAIN_LABEL_DEFAULT = "Plain";
  private static final String CLEANUP_TOOLTIP_DEFAULT = "Clean Output";

  /**
   * Set by setInitializationData. If that is never called it stays null, and getProperty returns
   * its defaults.
   */
  private IConfigurationElement myConfig = null;

  Table myTable;
  /**
   * Used by the two show actions to pull the package and component names out of the selected row's
   * text.
   */
  private GraphPattern myGraphPattern = new GraphPattern();
  /**
   * Gates append: it is false before createPartControl and after dispose, so messages sent in
   * those periods are dropped rather than queued.
   */
  private boolean isActive = false;
  /**
   * Kept so that dispose can interrupt the flusher loop.
   */
  private Thread myFlusherThread;

  static final Location LOCATION = Location.getLocation(LoggerView.class);
  /**
   * Set to the view in createPartControl. The static info stream reads it, and so do stdout,
   * stderr, error, info, warn and debug, which take their colors and images through it.
   */
  static LoggerView __singletonInstance;
  /**
   * A static stream shared for info output, also installed as the Logbook info chapter. Each
   * completed line goes to the current singleton's info method.
   */
  private static PrintStream __infoStream = new CustomPrintStream(new DummyOutputStream()) {
    void printTheLine(String aLine) {
      __singletonInstance.info(aLine);
    }
  };

  /**
   * Filled in createPartControl from the default display's system colors; until then they are
   * null.
   */
  private Color INFO_COLOR;
  private Color DEBUG_COLOR;
  private Color WARN_COLOR;
  private Color ERROR_COLOR;

  /**
   * Created in createPartControl from icon file paths. The output methods pass getImage() of one
   * of these into each TableLine.
   */
  private ImageSingletone STDOUT_IMAGE;
  private ImageSingletone STDERR_IMAGE;
  private ImageSingletone ERROR_IMAGE;
  private ImageSingletone INFO_IMAGE;
  private ImageSingletone WARN_IMAGE;
  private ImageSingletone DEBUG_IMAGE;
  private ImageDescriptorSingletone CLEAR_IMAGE;
  private ImageDescriptorSingletone FILTER_IMAGE;

  private final static String CLEANUP_ACTION_NAME = "Clear";
  private final static String FILTER_DIALOG_TITLE = "Filter Output by Message Type";
  
  /**
   * Just returns the singleton for further line by line console info output
   * @return instance of print stream
   */
  public static PrintStream getInfoStream() {
    return __infoStream;
  }

  /**
   * Starts a daemon thread that periodically moves the queued lines into the table.
   */
  public LoggerView() {
    // The loop ends on interruption, whether the flag is seen at the top of the loop or arrives
    // during the 200 ms sleep. Otherwise it flushes about five times a second at most.
    Runnable flusher = new Runnable() {
      public void run() {
        for (;;) {
          if (Thread.interrupted())
            break;
          doFlush();
          try {
            Thread.sleep(200);
          } catch (InterruptedException e) {
            break;
          }
        }
      }
      // Takes the queue size first, so lines that other threads add while this runs wait for the
      // next cycle. It returns before removing anything when the site, shell or display is not yet
      // available, which keeps the lines queued until the view can show them.
      void doFlush() {
        final int linesToFlush = _tableLineQueue.size();
        if (linesToFlush == 0)
          return;
        IViewSite viewSite = getViewSite();
        if (viewSite == null)
          return;
        Shell shell = viewSite.getShell();
        if (shell == null)
          return;
        Display display = shell.getDisplay();
        if (display == null)
          return;
        // Removes exactly the counted number of lines from the front. Only this method removes
        // from the queue, so the count taken above cannot exceed what is there.
        final TableLine[] tableLines = new TableLine[linesToFlush];
        for (int i = 0, n = linesToFlush; i < n; ++i) {
          TableLine tableLine = (TableLine) _tableLineQueue.remove(0);
          tableLines[i] = tableLine;
        }
        // Widget calls have to run on the UI thread, so the copied batch is handed over with
        // asyncExec; the flusher does not wait for it to finish.
        display.asyncExec(new Runnable() {
          public void run() {
            // The runnable can run after the view has been closed, and the batch is then dropped.
            if (myTable.isDisposed())
              return;
            // Redraw is turned off for the whole batch and the trim, then turned back on once at
            // the end.
            myTable.setRedraw(false);
            myTable.deselectAll();
            TableItem item = null;
            for (int i = 0; i < tableLines.length; i++) {
              TableLine tableLine = tableLines[i];
              item = new TableItem(myTable, SWT.NONE);
              // The leading space becomes part of the row text, so it is also included when rows
              // are copied.
              item.setText(" " + tableLine.message);
              item.setForeground(tableLine.color);
              item.setImage(tableLine.icon);
            }
            int rows = myTable.getItemCount();
            // Trims only past MAX_ROWS + HYSTERESIS. remove(start, end) is inclusive, so the oldest
            // rows go down to MAX_ROWS: 601 rows become 500.
            if (rows > LoggerView.MAX_ROWS + HYSTERESIS)
              myTable.remove(0, rows - LoggerView.MAX_ROWS - 1);
            // Scrolls to the newest row. item stays null only for an empty batch, and doFlush
            // never sends one.
            if (item != null) myTable.showItem(item);
            myTable.setRedraw(true);
          }
        });
      }
    };
    Thread flusherThread = new Thread(flusher);
    flusherThread.setName("DtrCommandOutputFlusher");
    flusherThread.setDaemon(true);
    // As a daemon the thread does not keep the JVM alive by itself.
    flusherThread.setPriority(Thread.MAX_PRIORITY);
    flusherThread.start();
    myFlusherThread = flusherThread;
  }

  /**
   * @see org.eclipse.ui.IWorkbenchPart#createPartControl(Composite)
   */
  public void createPartControl(Composite parent) {
    GridLayout layout = new GridLayout();
    layout.numColumns = 1;
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    parent.setLayout(layout);
    // SWT.MULTI lets several rows be selected for Copy; the show actions read only the first
    // selected row.
    myTable = new Table(parent, SWT.MULTI);

    MenuManager contextMenuManager = new MenuManager();
    Menu menu = contextMenuManager.createContextMenu(myTable);
    myTable.setMenu(menu);

    // Its enabled state is updated each time the menu opens, and the two show actions copy it.
    final Action copyAction = new Action("Copy") {
      public ImageDescriptor getImageDescriptor() {
        ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
        if (sharedImages != null) {
          return (sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_HOVER));
        }
        return null;
      }

      // Joins the text of the selected rows with the platform line separator, one row per line
      // including the last. For example, rows " a" and " b" become " a" EOL " b" EOL. The result
      // goes on the clipboard as plain text, and the clipboard is disposed right after because it
      // holds native resources.
      public void run() {
        Clipboard clipboard = new Clipboard(Display.getDefault());
        TableItem[] tableItems = myTable.getSelection();
        StringBuffer buffer = new StringBuffer();
        String EOL = System.getProperty("line.separator");
        for (int i = 0; i < tableItems.length; i++) {
          TableItem tableItem = tableItems[i];
          buffer.append(tableItem.getText());
          buffer.append(EOL);
        }
        Object[] data = new Object[]{buffer.toString()};
        Transfer[] transferTypes = new Transfer[]{TextTransfer.getInstance()};
        clipboard.setContents(data, transferTypes);
        clipboard.dispose();
      }
    };
    contextMenuManager.add(copyAction);

    // Each click builds a fresh action object, which turns the selected row into a repository item
    // before it runs.
    contextMenuManager.add(new Action("Show in Repository Browser") { public void run() { new ShowInBrowser().run(); } });
    contextMenuManager.add(new Action("Show in Version Graph") { public void run() { new ShowVersionGraph().run(); } });

    contextMenuManager.addMenuListener(new IMenuListener() {

      // Runs each time the menu opens. Items are found by their label text, so these strings must
      // match the labels passed to add above. The cast treats every entry as an
      // ActionContributionItem, which is what adding an IAction to the manager produces.
      public void menuAboutToShow(IMenuManager iMenuManager) {
        copyAction.setEnabled(myTable.getSelection() != null && myTable.getSelection().length > 0);
        IContributionItem[] contributionItems = iMenuManager.getItems();
        for (int i = 0; i < contributionItems.length; i++) {
          IAction action = ((ActionContributionItem) contributionItems[i]).getAction();
          if (action.getText().equals("Show in Repository Browser")) {
            action.setEnabled(copyAction.isEnabled());
          } else if (action.getText().equals("Show in Version Graph")) {
            action.setEnabled(copyAction.isEnabled());
          }
        }
      }

    });

    GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
    myTable.setLayoutData(data);
    // From here on append accepts lines, including those from the Logbook chapters set below.
    isActive = true;

    // Logbook output is routed into this view. Each chapter gets its own CustomPrintStream, and
    // its completed lines go to the matching method.
    Logbook.setErrorChapter(
        new CustomPrintStream(new DummyOutputStream()) {
          public void printTheLine(String s) {
            error(s);
          }
        });
    Logbook.setInfoChapter(__infoStream);

    // The output methods read images and colors through this reference, so if several views exist,
    // the one that most recently created its controls supplies them.
    __singletonInstance = this;

    // calculating the colors
    INFO_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
    DEBUG_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY);
    WARN_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_BLUE);
    ERROR_COLOR = Display.getDefault().getSystemColor(SWT.COLOR_RED);

    STDOUT_IMAGE = new ImageSingletone("loggerIcons/stdout.gif");
    STDERR_IMAGE = new ImageSingletone("loggerIcons/stderr.gif");
    ERROR_IMAGE = new ImageSingletone("loggerIcons/error.gif");
    INFO_IMAGE = new ImageSingletone("loggerIcons/info.gif");
    WARN_IMAGE = new ImageSingletone("loggerIcons/warning.gif");
    DEBUG_IMAGE = new ImageSingletone("loggerIcons/plain.gif");
    CLEAR_IMAGE = new ImageDescriptorSingletone("loggerIcons/clear.gif");
    FILTER_IMAGE = new ImageDescriptorSingletone("config/filter.gif");

    Logbook.setPlainChapter(
          new CustomPrintStream(new DummyOutputStream()) {
            public void printTheLine(String s) {
              debug(s);
            }
          });
    Logbook.setWarnChapter(
        new CustomPrintStream(new DummyOutputStream()) {
          public void printTheLine(String s) {
            warn(s);
          }
        });

    //this is a cleanup action
    Action action = new Action() {
            // Clears only the table. Lines still waiting in the queue appear at the next flush.
            public void run() {
                myTable.removeAll();
            }
        };
    // The same action goes on the toolbar and into the context menu. Its tooltip can be overridden
    // by the cleanup configuration attribute.
    action.setImageDescriptor(__singletonInstance.CLEAR_IMAGE.getImageDescriptor());
    action.setToolTipText(getProperty(CLEANUP_ATTRIBUTE, CLEANUP_TOOLTIP_DEFAULT));
    action.setText(CLEANUP_ACTION_NAME);
    getViewSite().getActionBars().getToolBarManager().add(action);
    contextMenuManager.add(action);
    
    //This is a view filter to decide what message types (errors, info) are to be shown
    action = new Action() {
        public void run() {
            // The action itself is passed as the dialog input. FiltersContentProvider ignores the
            // input and lists the same four filters every time.
            ListSelectionDialog dlg = new ListSelectionDialog(getSite().getShell(),this,new FiltersContentProvider(),new FiltersLabelProvider(),null);
            dlg.setTitle(LoggerView.FILTER_DIALOG_TITLE);
            ArrayList initSel = new ArrayList();
            if (myErrorVisible) {
                initSel.add(FilterDescription.ERROR);
            }
            if (myInfoVisible) {
                initSel.add(FilterDescription.INFO);
            }
            if (myWarnVisible) {
                initSel.add(FilterDescription.WARNING);
            }
            if (myDebugVisible) {
                initSel.add(FilterDescription.PLAIN);
            }
            dlg.setInitialElementSelections(initSel);
            // 0 is the dialog's OK code; on cancel the flags keep their values. On OK all four
            // flags are cleared and only the checked ones set again, so an empty selection hides
            // every message type.
            if (0 == dlg.open()) {
                Object[] res = dlg.getResult();
                myErrorVisible = false;
                myInfoVisible = false;
                myWarnVisible = false;
                myDebugVisible = false;
                for (int i=0; res != null && i<res.length; i++) {
                    FilterDescription filter = (FilterDescription)res[i];
                    String ID = filter.getID();
                    // IDs are compared by reference. This matches because the dialog's elements
                    // are the FilterDescription constants, which hold these same constant strings.
                    if (ID == ERROR_ATTRIBUTE) {
                        myErrorVisible = true;
                    } else if (ID == INFO_ATTRIBUTE) {
                        myInfoVisible = true;
                    } else if (ID == WARN_ATTRIBUTE) {
                        myWarnVisible = true;
                    } else if (ID == PLAIN_ATTRIBUTE) {
                        myDebugVisible = true;                                        
                    }
                }
            }
            
        }
    };
    action.setImageDescriptor(FILTER_IMAGE.getImageDescriptor());
    action.setToolTipText(LoggerView.FILTER_DIALOG_TITLE);
    getViewSite().getActionBars().getToolBarManager().add(action);
  }

  /**
   * @see org.eclipse.ui.IWorkbenchPart#dispose()
   */
  public void dispose() {
    // The interrupt stops the flusher loop. Lines still in the queue are never shown, and isActive
    // stops new ones being queued.
    super.dispose();
    isActive = false;
    myFlusherThread.interrupt();
  }

  /**
   * @see org.eclipse.ui.IWorkbenchPart#setFocus()
   */
  public void setFocus() {
    myTable.setFocus();
  }

  /**
   * stdout follows the Plain flag and stderr the Error flag, each with its own icon; neither is
   * called within this file.
   */
  public void stdout(String message) {
    if (myDebugVisible)
      append(message, LoggerView.__singletonInstance.DEBUG_COLOR, LoggerView.__singletonInstance.STDOUT_IMAGE.getImage());
  }

  public void stderr(String message) {
    if (myErrorVisible)
      append(message, LoggerView.__singletonInstance.DEBUG_COLOR, LoggerView.__singletonInstance.STDERR_IMAGE.getImage());
  }

  public void error(String message) {
    if (myErrorVisible)
      append(message, LoggerView.__singletonInstance.ERROR_COLOR, LoggerView.__singletonInstance.ERROR_IMAGE.getImage());
  }

  public void info(String message) {
    if (myInfoVisible)
      append(message, LoggerView.__singletonInstance.INFO_COLOR, LoggerView.__singletonInstance.INFO_IMAGE.getImage());
  }
  
  public void warn(String message) {
    if (myWarnVisible)
      append(message, LoggerView.__singletonInstance.WARN_COLOR, LoggerView.__singletonInstance.WARN_IMAGE.getImage());    
  }

  /**
   * The plain Logbook chapter calls this method, which shares the Plain flag with stdout.
   */
  public void debug(String message) {
    if (myDebugVisible)
      append(message, LoggerView.__singletonInstance.DEBUG_COLOR, LoggerView.__singletonInstance.DEBUG_IMAGE.getImage());    
  }

  /**
   * @see org.eclipse.ui.IExecutableExtension#setInitializationData(org.eclipse.core.runtime.IConfigurationElement,
   *         String, Object)
   *  
   */
  public void setInitializationData(IConfigurationElement cfig, String propertyName, Object data) {
    // Keeping the configuration element lets getProperty read the label and tooltip attributes
    // later.
    super.setInitializationData(cfig, propertyName, data);
    myConfig = cfig;
  }
  /**
   * Returns the attribute when it is present and not empty; an empty attribute counts as absent
   * and yields defolt.
   */
  private String getProperty(String pname, String defolt) {
    if (myConfig != null) {
        String property = myConfig.getAttribute(pname);
        if ((property != null) && (!"".equals(property))) {
            return property;
        }
    }
    return defolt;
  }

  /**
   * May be called from any thread. It only builds the row data and queues it, leaving all widget
   * work to the flusher.
   */
  private void append(String message, Color color, Image icon) {
    if (!isActive)
      return;
    TableLine tableLine = new TableLine(icon, message, color);    
    _tableLineQueue.add(tableLine); // the queue is thread-safe.
  }

  /**
   * Returns the four filters in the order error, warning, info, plain, whatever the input is.
   */
  class FiltersContentProvider implements IStructuredContentProvider {
      public Object[] getElements(Object inputElement) {
          return new FilterDescription[]{FilterDescription.ERROR,FilterDescription.WARNING,FilterDescription.INFO,FilterDescription.PLAIN};
      }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
  }  
  /**
   * Maps each filter's ID to an icon and a label. The label comes from the configuration attribute
   * of the same name, or else the English default.
   */
  class FiltersLabelProvider
      implements ILabelProvider {
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
       */
      public Image getImage(Object element) {
          if (element instanceof FilterDescription) {
              FilterDescription fDescr = (FilterDescription)element;
              String ID = fDescr.getID();
              if (ERROR_ATTRIBUTE.equals(ID)) {
                  return LoggerView.this.ERROR_IMAGE.getImage();
              } else if (INFO_ATTRIBUTE.equals(ID)) {
                  return LoggerView.this.INFO_IMAGE.getImage();
              } else if (WARN_ATTRIBUTE.equals(ID)) {
                  return LoggerView.this.WARN_IMAGE.getImage();
              } else if (PLAIN_ATTRIBUTE.equals(ID)) {
                  // The Plain filter shows the stdout icon, not the one used for debug rows.
                  return LoggerView.this.STDOUT_IMAGE.getImage();
              }
          }
          return null;
      }
      
      /**
       * An unknown ID is used both as the attribute key and as the fallback text.
       */
      public String getText(Object element) {
          if (element instanceof FilterDescription) {
              FilterDescription fDescr = (FilterDescription)element;
              String ID = fDescr.getID();
              if (ERROR_ATTRIBUTE.equals(ID)) {
                  return getProperty(ERROR_ATTRIBUTE, ERROR_LABEL_DEFAULT);
              } else if (INFO_ATTRIBUTE.equals(ID)) {
                  return getProperty(INFO_ATTRIBUTE, INFO_LABEL_DEFAULT);
              } else if (WARN_ATTRIBUTE.equals(ID)) {
                  return getProperty(WARN_ATTRIBUTE, WARN_LABEL_DEFAULT);
              } else if (PLAIN_ATTRIBUTE.equals(ID)) {
                  return getProperty(PLAIN_ATTRIBUTE, PLAIN_LABEL_DEFAULT);
              } else
                  return getProperty(ID, ID);
          }
          return null;
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
       */
      public void addListener(ILabelProviderListener listener) {
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
       */
      public void dispose() {
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
       */
      public boolean isLabelProperty(Object element, String property) {
          return false;
      }
      
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
       */
      public void removeListener(ILabelProviderListener listener) {
      }
      
  }

  /**
   * Turns the first selected row into a repository item and passes it to the version graph action.
   */
  class ShowVersionGraph extends ShowVersionGraphAction {

    /**
     * Parses the row text into a package name (index 0) and a component name (index 1). It then
     * searches the children of every group returned by getSnapshots for the package, and inside
     * that package for the component. The inner break stops at the first match within a group, but
     * the outer loop keeps going, so a match in a later group replaces an earlier one. When no
     * name is parsed or nothing matches, the first group is used; with no selection the result is
     * null.
     */
    private IVfsFolderItem getSelected() {

      TableItem[] tableItems = myTable.getSelection();
      if ((tableItems != null) && (tableItems.length > 0) && (tableItems[0] != null)) {
        String text = tableItems[0].getText();

        String[] names = myGraphPattern.parseMessages(text);
        String packageName = null;
        String componentName = null;
        if (names != null) {
          packageName = names[0];
          componentName = names[1];
        }

        IVfsFolderItem dc = null;
        DtrWorkspaceComponent[] groups = MyModelPlugin.getDefault().getModel().getSnapshots(text);
        if (packageName != null) {
          for (int i = 0; i < groups.length; i++) {
            IVfsFolderItem[] child = groups[i].getChildren();
            for (int j = 0; j < child.length; j++) {
              if (child[j].getName().equals(packageName)) {
                dc = child[j];
                if (componentName != null) {
                  IVfsFolderItem[] children = new DtrWorkspaceComponent(child[j]).getChildren();
                  for (int k = 0; k < children.length; k++) {
                    if (children[k].getName().equals(componentName)) {
                      dc = children[k];
                      break;
                    }
                  }
                }
                break;
              }
            }
          }
        }

        if (dc == null)
          dc = groups[0];
        return dc;
      }

      return null;
    }

    public void run() {
      new MyShowVersionGraphAction(this).doIt(getSelected());
    }
  }

  /**
   * Resolves the selected row the same way as ShowVersionGraph.getSelected, but passes the result
   * to the repository browser action.
   */
  class ShowInBrowser extends ShowInRepositoryBrowserAction {

    private IVfsFolderItem getSelected() {

      TableItem[] tableItems = myTable.getSelection();
      if ((tableItems != null) && (tableItems.length > 0) && (tableItems[0] != null)) {
        String text = tableItems[0].getText();

        String[] names = myGraphPattern.parseMessages(text);
        String packageName = null;
        String componentName = null;
        if (names != null) {
          packageName = names[0];
          componentName = names[1];
        }

        IVfsFolderItem dc = null;
        DtrWorkspaceComponent[] groups = MyModelPlugin.getDefault().getModel().getSnapshots(text);
        if (packageName != null) {
          for (int i = 0; i < groups.length; i++) {
            IVfsFolderItem[] child = groups[i].getChildren();
            for (int j = 0; j < child.length; j++) {
              if (child[j].getName().equals(packageName)) {
                dc = child[j];
                if (componentName != null) {
                  IVfsFolderItem[] children = new DtrWorkspaceComponent(child[j]).getChildren();
                  for (int k = 0; k < children.length; k++) {
                    if (children[k].getName().equals(componentName)) {
                      dc = children[k];
                      break;
                    }
                  }
                }
                break;
              }
            }
          }
        }

        if (dc == null)
          dc = groups[0];
        return dc;
      }

      return null;

    }

    public void run() {
      new MyShowInRepositoryBrowserAction(this).doIt(getSelected());
    }
  }

  /**
   * Immutable row data passed from the thread that logged it to the UI thread. The final fields
   * make its values visible once the row is taken from the queue.
   */
  private static final class TableLine {
    final Image icon;
    final String message;
    final Color color;

    TableLine(Image icon, String message, Color color) {
      this.icon = icon;
      this.message = message;
      this.color = color;
    }
  }

  /**
   * The filter dialog shows and returns only the four static constants below, and they are told
   * apart by their ID.
   */
  static class FilterDescription {
      private String myID;
      public FilterDescription(String aID) {
          myID = aID;
      }
      public String getID() {
          return myID;
      }
      public static FilterDescription ERROR = new FilterDescription(ERROR_ATTRIBUTE); 
      public static FilterDescription WARNING = new FilterDescription(WARN_ATTRIBUTE); 
      public static FilterDescription INFO = new FilterDescription(INFO_ATTRIBUTE); 
      public static FilterDescription PLAIN = new FilterDescription(PLAIN_ATTRIBUTE); 
  }
  
  /**
   * Discards every byte. It is there only to satisfy PrintStream's constructor, because
   * CustomPrintStream sends its output to printTheLine instead.
   */
  private static class DummyOutputStream extends java.io.OutputStream {
    public void write(int arg0) {
      arg0 = 0;
    }
  }

  /**
   * A trim leaves 500 rows, and the table may grow to 600 before the next trim, so trimming
   * happens in batches rather than on every flush.
   */
  static final int MAX_ROWS = 500;
  static final int HYSTERESIS = 100;

  // lines waiting to be moved into the table by the flusher thread
  private final List _tableLineQueue = Collections.synchronizedList(new LinkedList());

  /**
   * Print stream that collects the printed output and hands it over line by
   * line to printTheLine().
   */
  static abstract class CustomPrintStream extends PrintStream {
    CustomPrintStream(OutputStream out) {
      super(out);
    }

    /**
     * Each println overload emits one line, made of any text buffered by print followed by the
     * argument. For example, print("a") then println(5) gives printTheLine("a5").
     */
    public void println() {
      flushBuffer("");
    }

    public void println(char x) {
      flushBuffer(String.valueOf(x));
    }

    public void println(double x) {
      flushBuffer(String.valueOf(x));
    }

    public void println(float x) {
      flushBuffer(String.valueOf(x));
    }

    public void println(int x) {
      flushBuffer(String.valueOf(x));
    }

    public void println(long x) {
      flushBuffer(String.valueOf(x));
    }

    public void println(boolean x) {
      flushBuffer(String.valueOf(x));
    }

    public void println(char[] x) {
      flushBuffer(new String(x));
    }

    public void println(Object x) {
      flushBuffer(String.valueOf(x));
    }

    public void println(String x) {
      flushBuffer(x);
    }

    /**
     * The print overloads only add to the buffer; nothing is emitted until a println or a newline
     * byte arrives.
     */
    public void print(char x) {
      _buffer.append(x);
    }

    public void print(double x) {
      _buffer.append(x);
    }

    public void print(float x) {
      _buffer.append(x);
    }

    public void print(int x) {
      _buffer.append(x);
    }

    public void print(long x) {
      _buffer.append(x);
    }

    public void print(boolean x) {
      _buffer.append(x);
    }

    public void print(char[] x) {
      _buffer.append(x);
    }

    public void print(String x) {
      _buffer.append(x);
    }

    public void print(Object x) {
      _buffer.append(x);
    }

    /**
     * Holds the text of the current line that is not yet complete.
     */
    private StringBuffer _buffer = new StringBuffer();

    /**
     * Each byte is treated as one char, and '\n' or '\r' ends the line. For example, writing
     * "ab\r\n" gives "ab" and then an empty line.
     */
    public void write(int arg0) {
      char currentChar = (char) arg0;
      if (currentChar == '\n' || currentChar == '\r') {
        flushBuffer("");
        return;
      }
      _buffer.append(currentChar);
    }

    /**
     * Emits the buffer plus the argument as one line and empties the buffer. With an empty buffer
     * it emits just the argument, so a bare println() yields an empty line.
     */
    private void flushBuffer(String additionalToAppend) {
      if (_buffer.length() > 0) {
        _buffer.append(additionalToAppend);
        printTheLine(_buffer.toString());
        _buffer.setLength(0);
      } else {
        printTheLine(additionalToAppend);
      }
    }

    /**
     * Receives one completed line without its terminator; the subclasses in this view forward it
     * to one of the output methods.
     */
    abstract void printTheLine(String theLine);
  }

}
