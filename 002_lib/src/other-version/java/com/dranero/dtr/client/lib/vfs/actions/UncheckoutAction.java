/*
 * Undoes checkouts in one of five ways: a single activity-recorded folder item (optionally tied to
 * an activity), a whole activity, arrays of either, or explicit folder-item/activity pairs. The
 * target is whichever field the chosen constructor set, and execute() checks these fields in a
 * fixed order. The lifecycle matches the other actions: monitor start, recorder start, work,
 * recorder finish, then monitor finish. In addition, the monitor is told whether the failure was a
 * VfsException.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UncheckoutAction extends BaseAction
{
  IVfsActivity m_activity = null;

  IVfsActivity[] m_activities = null;

  IVfsActivityRecordedFolderItem m_folderItem = null;

  IVfsActivityRecordedFolderItem[] m_folderItems = null;

  /**
   * Each pair is undone by calling uncheckout on its folder item with that pair's own activity.
   */
  FolderItemAndActivityTuppel[] m_tupples = null;

  IVfsProgressMonitor m_progressMonitor;

  volatile boolean m_hasFinished = false;

  /**
   * This value is passed as the last argument of the workspace-level uncheckout used for grouped
   * file items.
   */
  private static final boolean DONT_REMOVE_FROM_CLIENT = false;

  public UncheckoutAction(IVfsActivity activity)
  {
    this(activity, null);
  }

  public UncheckoutAction(IVfsActivity activity, IVfsProgressMonitor progressMonitor)
  {
    super(activity.getVersionedFileSystemManager());
    m_activity = activity;
    m_progressMonitor = progressMonitor;
  }

  public UncheckoutAction(IVfsActivityRecordedFolderItem folderItem)
  {
    this(folderItem, (IVfsProgressMonitor) null);
  }

  public UncheckoutAction(IVfsActivityRecordedFolderItem folderItem, IVfsProgressMonitor progressMonitor)
  {
    super(folderItem.getVersionedFileSystemManager());
    m_folderItem = folderItem;
    m_progressMonitor = progressMonitor;
  }

  public UncheckoutAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity)
  {
    this(folderItem, activity, null);
  }

  /**
   * The manager is read from the activity rather than the folder item, so both arguments must be
   * non-null.
   */
  public UncheckoutAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity activity,
      IVfsProgressMonitor progressMonitor)
  {
    super(activity.getVersionedFileSystemManager());
    m_folderItem = folderItem;
    m_activity = activity;
    m_progressMonitor = progressMonitor;
  }

  public UncheckoutAction(IVfsActivity[] activities)
  {
    this(activities, null);
  }

  public UncheckoutAction(IVfsActivity[] activities, IVfsProgressMonitor progressMonitor)
  {
    super(activities != null && activities.length > 0 ? activities[0].getVersionedFileSystemManager() : null);
    m_activities = activities;
    m_progressMonitor = progressMonitor;
  }

  public UncheckoutAction(IVfsActivityRecordedFolderItem[] folderItems)
  {
    this(folderItems, (IVfsProgressMonitor) null);
  }

  public UncheckoutAction(IVfsActivityRecordedFolderItem[] folderItems, IVfsProgressMonitor progressMonitor)
  {
    super(folderItems != null && folderItems.length > 0 ? folderItems[0].getVersionedFileSystemManager() : null);
    m_folderItems = folderItems;
    m_progressMonitor = progressMonitor;
  }

  public UncheckoutAction(FolderItemAndActivityTuppel[] tupples)
  {
    this(tupples, null);
  }

  public UncheckoutAction(FolderItemAndActivityTuppel[] tupples, IVfsProgressMonitor progressMonitor)
  {
    // The first pair's activity supplies the manager, so a non-empty array needs a non-null
    // activity in element 0.
    super(tupples != null && tupples.length > 0 ? tupples[0].activity.getVersionedFileSystemManager() : null);
    m_tupples = tupples;
    m_progressMonitor = progressMonitor;
  }

  public void execute()
  {
    if (m_progressMonitor != null)
    {
      m_progressMonitor.onStart();
    }
    VfsActionRecorder.getRecorder().start();

    Throwable throwable = null;
    boolean alreadyLoggedInActionLog = false;
    try
    {
      // Only the folder-item-plus-activity constructor sets two targets, and it lands in this
      // first branch. Every other constructor sets one field, so exactly one branch applies.
      if (m_folderItem != null)
      {
        if (m_activity != null)
        {
          m_folderItem.uncheckout(m_activity);
        }
        else
        {
          m_folderItem.uncheckout();
        }
      }
      else if (m_activity != null)
      {
        m_activity.uncheckout();
      }
      else if (m_folderItems != null)
      {
        // Only the first item decides the path. If it is a file, every item is grouped by
        // activity, and each group is sent in one call to the first item's workspace. Indexing
        // element 0 requires a non-empty array.
        if (m_folderItems[0].asFile() != null)
        {
          HashMap activitiesMTFolderItems = new HashMap();

          for (int i = 0; i < m_folderItems.length; i++)
          {
            // Only the first open activity becomes the grouping key, so each item must have at
            // least one open activity.
            IVfsActivity currentActivity = (m_folderItems[i].getOpenActivities())[0];
            ArrayList currentFolderItems = (ArrayList) activitiesMTFolderItems.get(currentActivity);
            if (currentFolderItems == null)
            {
              currentFolderItems = new ArrayList();
              activitiesMTFolderItems.put(currentActivity, currentFolderItems);
            }
            currentFolderItems.add(m_folderItems[i]);
          }
          IVfsActivity activity;
          IVfsActivityRecordedFolderItem[] failedFolderItems;
          Iterator activityIterator = activitiesMTFolderItems.keySet().iterator();
          failedFolderItems = null;
          int failedCount = 0;
          while (activityIterator.hasNext())
          {
            activity = (IVfsActivity) activityIterator.next();
            IVfsActivityRecordedFolderItem[] folderItems = (IVfsActivityRecordedFolderItem[]) ((ArrayList) activitiesMTFolderItems
                .get(activity)).toArray(new IVfsActivityRecordedFolderItem[0]);
            // The workspace returns the items it could not undo, and their counts are summed
            // across all groups. For example, two activities with one and two failures give a
            // failedCount of 3.
            failedFolderItems = m_folderItems[0].getWorkspace().uncheckout(folderItems, activity,
                DONT_REMOVE_FROM_CLIENT);
            if (failedFolderItems != null)
            {
              failedCount += failedFolderItems.length;
            }
          }
          if (failedCount > 0)
          {
            // This is a plain Exception, so it reaches the second catch and the monitor receives
            // alreadyLoggedInActionLog as false.
            throw new Exception("Uncheckout failed for " + failedCount + " folder item(s)");
          }
        }
        else
        {
          // For non-file items each one is undone separately, and the first exception stops the
          // loop for the remaining items.
          for (int i = 0; i < m_folderItems.length; i++)
          {
            m_folderItems[i].uncheckout();
          }
        }
      }
      else if (m_activities != null)
      {
        for (int i = 0; i < m_activities.length; i++)
        {
          m_activities[i].uncheckout();
        }
      }
      else if (m_tupples != null)
      {
        for (int i = 0; i < m_tupples.length; i++)
        {
          m_tupples[i].folderItem.uncheckout(m_tupples[i].activity);
        }
      }
    }
    catch (VfsException exception)
    {
      LogUtil.logCaughtException(LOCATION, exception);
      throwable = exception;
      // The flag becomes true only on this path, and it is forwarded to the monitor's two-argument
      // onFinish.
      alreadyLoggedInActionLog = true;
    }
    catch (Exception exception)
    {
      LogUtil.logException(LOCATION, exception);
      throwable = exception;
    }
    VfsActionRecorder.getRecorder().finish();
    if (m_progressMonitor != null)
    {
      m_progressMonitor.onFinish(throwable, alreadyLoggedInActionLog);
    }
    m_hasFinished = true;
  }

  public boolean hasFinished()
  {
    return m_hasFinished;
  }

  private static final Location LOCATION = Location.getLocation(UncheckoutAction.class);
}
