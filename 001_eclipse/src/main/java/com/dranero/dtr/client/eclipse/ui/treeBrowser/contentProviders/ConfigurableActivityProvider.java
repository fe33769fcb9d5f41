package com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsActivityState;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Provide all activities of different states. You can configure which activity
 * states you want to get by this provider by setting attribute values in your
 * Eclipse point extension.
 */
public class ConfigurableActivityProvider 
  extends EmptyTreeContentProvider implements IExecutableExtension {
  
  /** Tracing location. */
  private static final Location LOCATION
    = Location.getLocation( ConfigurableActivityProvider.class );
  
  /** The name of the provide open activities attribute. */
  private static final String OPEN_ACTIVITIES_ATTRIBUTE
    = "provideOpenActivities";
  
  /** The name of the provide closed activities attribute. */
  private static final String CLOSED_ACTIVITIES_ATTRIBUTE
    = "provideClosedActivities";
  
  /** The name of the provide empty activities attribute. */
  private static final String EMPTY_ACTIVITIES_ATTRIBUTE
    = "provideEmptyActivities";
  
  /** Zero length array to return when no activities supposed to be shown. */  
  private static final IVfsActivity[] EMPTY_ACTIVITIES_ARRAY
    = new IVfsActivity[0];    
  
  /** Whether open activities should be provided. */
  private boolean isOpenActivitiesProvided = false;
   
  /** Whether closed activities should be provided. */
  private boolean isClosedActivitiesProvided = false;
  
  /** Whether empty activities should be provided. */
  private boolean isEmptyActivitiesProvided = false;
  
  /**
   * @see
   * com.dranero.dtr.client.eclipse.ui.treeBrowser.contentProviders.IDtrContentProvider#getParent(java.lang.Object)
   * 
   * This concrete implementation provides the parent workspace for instances of
   * { @link com.dranero.dtr.client.lib.vfs.IVfsActivity } only.
   */
  public Object getParent ( Object element ) {
    // Non-activity elements and invalid activities report no parent.
    if ( element instanceof IVfsActivity ) {
      IVfsActivity activity = ( IVfsActivity ) element;
      if ( !activity.isInvalid() ) {
        return activity.getWorkspace();
      }
    }
    return null;
  }
  
  /**
   * Set some initialization data to this extension instance.
   * 
   * @param configuration  Configuration data for the extension instance.
   * @param propertyName   The property name specified in the executable
   *                       extension element declaration.
   * @param data           This is the data specified after the ":" in the
   *                       "class" attribute or the content of the "<parameter>"
   *                       sub-element of the element "<someExecutableExtension>".
   */
  public void setInitializationData ( IConfigurationElement configuration,
                                      String propertyName,
                                      Object data ) {
    // Unlike the other providers, this one reads the configuration element itself, not the data
    // parameter. The match is case-sensitive, so only exactly "true" enables a state; "TRUE" or a
    // missing attribute leaves it off.
    isOpenActivitiesProvided
      = Boolean.TRUE.toString().equals(
          configuration.getAttribute ( OPEN_ACTIVITIES_ATTRIBUTE ) );
    isClosedActivitiesProvided
      = Boolean.TRUE.toString().equals(
          configuration.getAttribute ( CLOSED_ACTIVITIES_ATTRIBUTE ) );
    isEmptyActivitiesProvided
      = Boolean.TRUE.toString().equals(
          configuration.getAttribute ( EMPTY_ACTIVITIES_ATTRIBUTE ) );
  }
  
  /**
   * @see { @link EmptyTreeContentProvider#isChildrenApplicable( Object ) }
   *
   * This implementation provides any activities contained in elements of type
   * { @link com.dranero.dtr.client.lib.vfs.IVfsWorkspace } only.
   */
  protected boolean isChildrenApplicable ( Object element ) {
    return element instanceof IVfsWorkspace;
  }
  
  /**
   * @see { @link EmptyTreeContentProvider#getMyChildren( Object ) }
   */
  protected Object[] getMyChildren ( Object element ) {
    IVfsWorkspace workspace = ( IVfsWorkspace ) element;
    // A disabled state contributes the shared zero-length array, so the concatenation below needs
    // no null checks.
    try {
      // Providing activities in accordance with extension configuration.
      IVfsActivity[] openActivities
        = isOpenActivitiesProvided
            ? workspace.getActivities ( VfsActivityState.OPEN )
            : EMPTY_ACTIVITIES_ARRAY;
      IVfsActivity[] closedActivities
        = isClosedActivitiesProvided
            ? workspace.getActivities ( VfsActivityState.CLOSED )
            : EMPTY_ACTIVITIES_ARRAY;
      IVfsActivity[] emptyActivities
        = isEmptyActivitiesProvided
            ? workspace.getEmptyActivities()
            : EMPTY_ACTIVITIES_ARRAY;
      // The states are concatenated as open, then closed, then empty. For example, 2 open, 3
      // closed and 1 empty give a length of 6 with the closed ones at indices 2 to 4. The final
      // sort replaces this order.
      IVfsActivity[] result
        = new IVfsActivity[openActivities.length + closedActivities.length +
                           emptyActivities.length];
      System.arraycopy ( openActivities, 0, result, 0, openActivities.length );
      System.arraycopy
        ( closedActivities, 0, result, openActivities.length,
          closedActivities.length );
      System.arraycopy
        ( emptyActivities, 0,
          result, openActivities.length + closedActivities.length,
          emptyActivities.length );
      
      // All activities are shown newest first, whatever their state.
      return sortActivityByDate ( result );
    } catch ( VfsException unknownProblem ) {
      Logbook.getErrorChapter().println ( unknownProblem.getMessage() );
      LogUtil.logCaughtException ( LOCATION, unknownProblem );
    }
    // A VFS failure in any of the three queries discards all of them, and the node shows no
    // children.
    return EmptyTreeContentProvider.getEmptyChildren();
  }
  
  /**
   * Sort activities decreasingly by their check-in date if done or creation
   * date otherwise.
   * 
   * @param activities  The IVfsActivity objects that represent activities
   *                    of some kind.
   * @return            The same array as an input in which elements are sorted
   *                    by their check-in (or creation) date in reverse order.
   */
  private Object[] sortActivityByDate ( Object[] activities ) {
    // A null array is returned unchanged after a warning.
    if ( activities == null ) {
      Logbook.getWarnChapter().println ( "Activities in sortActivityByDate is <null>." );
      Logbook.getWarnChapter().flush();
      return activities;
    }
    // Arrays.sort reorders the passed array in place, and the same reference is returned.
    Arrays.sort
      ( activities,
        new Comparator() {
          public int compare ( Object act1, Object act2 ) {
            if ( act1 instanceof IVfsActivity ) {
              IVfsActivity first = ( IVfsActivity ) act1;
              IVfsActivity second = ( IVfsActivity ) act2;
              if ( second == null ) {
                Logbook.getWarnChapter().println ( "Second argument in sortActivityByDate.compare is <null>." );
                Logbook.getWarnChapter().flush();
                return 1;
              }
            }
            // An activity is dated by its check-in date, falling back to its creation date. If a
            // VfsException leaves either date null, the comparison throws IllegalStateException,
            // which aborts the whole sort.
            if ( ( act1 != null ) && ( act2 != null ) ) {
              // Try to get check in date for each activity if it is done.
              Date d1 = null;
              Date d2 = null;
              try {
                d1 = ( ( IVfsActivity ) act1 ).getCheckedInDate();
                // If activity is not done then we take its creation date. 
                d1 = ( d1 != null ) ? d1 : ( ( IVfsActivity ) act1 ).getCreationDate();
                d2 = ( ( IVfsActivity ) act2 ).getCheckedInDate();
                // If activity is not done then we take its creation date. 
                d2 = ( d2 != null ) ? d2 : ( ( IVfsActivity ) act2 ).getCreationDate();
              } catch ( VfsException x )
              {
                LogUtil.logCaughtException ( LOCATION, x );
              }
              // Negating compareTo puts later dates first. An activity checked in yesterday sorts
              // before one created a week ago.
              if ( ( d1 != null ) && ( d2 != null ) ) {
                // Later dates come first.
                return -d1.compareTo ( d2 );
              }
              Logbook.getWarnChapter().println ( "Argument's toString in sortActivityByDate.compare is <null>." );
              Logbook.getWarnChapter().flush();
              throw new IllegalStateException ( "Can't compare <null> toString'ed arguments." );
            }
            Logbook.getWarnChapter().println ( "Argument in sortActivityByDate.compare is <null>." );
            Logbook.getWarnChapter().flush();
            // A null entry in the array ends the sort with an IllegalStateException.
            throw new IllegalStateException ( "Can't compare <null> arguments." );
          }
        }
      );
    return activities;
  }
  
  /**
   * Sort activities increasingly by their names provided by the
   * { @link com.dranero.dtr.client.lib.vfs.IVfsActivity#getDisplayName() }
   * method.
   * 
   * @param activities  The IVfsActivity objects that represent activities
   *                    of some kind.
   * @return            The same array as an input in which elements are sorted
   *                    by the natural order of their names.
   */ 
  private Object[] sortActivityByName ( Object[] activities ) {
    // Names are compared with String.compareTo, so the order is case-sensitive. For example,
    // "Zeta" sorts before "alpha".
    if ( activities == null ) {
      Logbook.getWarnChapter().println ( "Activities in sortActivityByName is <null>." );
      Logbook.getWarnChapter().flush();
      return activities;
    }
    Arrays.sort
      ( activities,
        new Comparator() {
          public int compare ( Object act1, Object act2 ) {
            if ( ( act1 != null ) && ( act2 != null ) ) {
              if ( act1 instanceof IVfsActivity ) {
                IVfsActivity first = ( IVfsActivity ) act1;
                IVfsActivity second = ( IVfsActivity ) act2;
                if ( second == null ) {
                  Logbook.getWarnChapter().println ( "Second argument in sortActivityByName.compare is <null>." );
                  Logbook.getWarnChapter().flush();
                  return 1;
                }
              }
              // Try to get the display name of each activity.
              String n1 = null;
              String n2 = null;
              try {
                n1 = ( ( IVfsActivity ) act1 ).getDisplayName();
                n2 = ( ( IVfsActivity ) act2 ).getDisplayName();
              } catch ( VfsException x )
              {
                LogUtil.logCaughtException ( LOCATION, x );
              }
              // A name that is null after a VfsException makes the comparison throw, which ends
              // the sort.
              if ( ( n1 != null ) && ( n2 != null ) ) {
                // First argument should be "less than" second argument
                // when former is before the latter.
                return n1.compareTo ( n2 );
              }
              Logbook.getWarnChapter().println ( "Argument's toString in sortActivityByName.compare is <null>." );
              Logbook.getWarnChapter().flush();
              throw new IllegalStateException ( "Can't compare <null> toString'ed arguments." );
            }
            Logbook.getWarnChapter().println ( "Argument in sortActivityByName.compare is <null>." );
            Logbook.getWarnChapter().flush();
            throw new IllegalStateException ( "Can't compare <null> arguments." );
          }
        }
      );
    return activities;
  }

}
