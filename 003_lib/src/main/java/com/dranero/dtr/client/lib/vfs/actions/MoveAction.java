/*
 * Moves folder items into a destination activity, either one item from a given source activity or
 * a batch of item/activity pairs that each name their own source. Which constructor was used
 * decides which fields are non-null, and execute picks its branch from that. Each run is bracketed
 * by the action recorder's start and finish, and any Exception is logged and handed to the
 * optional progress monitor rather than thrown. hasFinished reports when execute has completed.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.VfsException;

public class MoveAction extends BaseAction
{

    public MoveAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity sourceActivity, IVfsActivity destinationActivity)
    {
        this(folderItem, sourceActivity, destinationActivity, null);
    }

    public MoveAction(IVfsActivityRecordedFolderItem folderItem, IVfsActivity sourceActivity, IVfsActivity destinationActivity, IVfsProgressMonitor progressMonitor)
    {
        // The manager comes from the destination activity, not from the item or the source.
        super(destinationActivity.getVersionedFileSystemManager());
        m_hasFinished = false;
        m_folderItem = null;
        m_tuppels = null;
        m_sourceActivity = null;
        m_destinationActivity = null;
        // Only the single-item fields are set here; m_tuppels stays null, so execute takes the
        // single-move branch.
        m_folderItem = folderItem;
        m_sourceActivity = sourceActivity;
        m_destinationActivity = destinationActivity;
        m_progressMonitor = progressMonitor;
    }

    public MoveAction(FolderItemAndActivityTuppel folderItemWithSourceActivityTuppels[], IVfsActivity destinationActivity)
    {
        this(folderItemWithSourceActivityTuppels, destinationActivity, null);
    }

    public MoveAction(FolderItemAndActivityTuppel folderItemWithSourceActivityTuppels[], IVfsActivity destinationActivity, IVfsProgressMonitor progressMonitor)
    {
        // The manager again comes from the destination activity, so a destination is required even
        // when the array is empty.
        super(destinationActivity.getVersionedFileSystemManager());
        m_hasFinished = false;
        m_folderItem = null;
        m_tuppels = null;
        m_sourceActivity = null;
        m_destinationActivity = null;
        // m_folderItem stays null, so execute falls through to the loop over these pairs.
        m_tuppels = folderItemWithSourceActivityTuppels;
        m_destinationActivity = destinationActivity;
        m_progressMonitor = progressMonitor;
    }

    public void execute()
    {
        if(m_progressMonitor != null)
            m_progressMonitor.onStart();
        VfsActionRecorder.getRecorder().start();
        Throwable error = null;
        try
        {
            // The single item is checked first; if neither it nor the array is set, nothing is
            // moved and no error is reported.
            if(m_folderItem != null)
                m_folderItem.move(m_sourceActivity, m_destinationActivity);
            else
            if(m_tuppels != null)
            {
                // Each pair supplies its own source activity while all share one destination; an
                // exception stops the loop, so pairs before it stay moved and later ones are not
                // tried.
                for(int i = 0; i < m_tuppels.length; i++)
                    m_tuppels[i].folderItem.move(m_tuppels[i].activity, m_destinationActivity);

            }
        }
        catch(VfsException x)
        {
            LogUtil.logCaughtException(LOCATION, x);
            error = x;
        }
        catch(Exception x)
        {
            LogUtil.logException(LOCATION, x);
            error = x;
        }
        // Runs after either catch, so the recorder bracket closes even when a move fails with an
        // Exception.
        VfsActionRecorder.getRecorder().finish();
        if(m_progressMonitor != null)
            m_progressMonitor.onFinish(error);
        m_hasFinished = true;
    }

    public boolean hasFinished()
    {
        return m_hasFinished;
    }

    IVfsActivityRecordedFolderItem m_folderItem;
    FolderItemAndActivityTuppel m_tuppels[];
    IVfsActivity m_sourceActivity;
    IVfsActivity m_destinationActivity;
    /**
     * Volatile so a thread polling hasFinished sees the value written at the end of execute.
     */
    volatile boolean m_hasFinished;
    private static final Location LOCATION = Location.getLocation(com.dranero.dtr.client.lib.vfs.actions.MoveAction.class);
}
