package com.dranero.dtr.client.lib.vfs.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorder;
import com.dranero.dtr.client.lib.vfs.IVfsActionRecorderListener;
import com.dranero.dtr.client.lib.vfs.VfsActionStatus;
import com.dranero.dtr.client.lib.vfs.VfsActionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The recorder of the client actions of the VFS (handed out by the API class
 * vfs.VfsActionRecorder.getRecorder()). Between start() and finish() every logged action becomes
 * an entry of the recording and is passed to the registered listeners; start() calls may nest,
 * and the outermost start() begins a new recording. The entries stay available until then, so
 * that callers can still correct an entry's status after an operation (getAllActionEntries()
 * returns the recording itself).
 */
public class VfsActionRecorder implements IVfsActionRecorder
{
    private static final Location LOCATION = Location.getLocation(VfsActionRecorder.class);

    private static final VfsActionRecorder INSTANCE = new VfsActionRecorder();

    /** The entries of the current (or last) recording, oldest first. */
    private ArrayList m_entries = new ArrayList();

    /** Number of start() calls not yet matched by finish(). */
    private int m_recordingDepth = 0;

    private List m_listeners = new ArrayList();

    private VfsActionRecorder()
    {
    }

    public static VfsActionRecorder getInstance()
    {
        return INSTANCE;
    }

    /**
     * Logs an action on an object; the kind of the object (file, folder, activity) is found out
     * from the object itself.
     */
    public static void log(VfsActionType type, VfsActionStatus status, Object involvedObject, String details)
    {
        INSTANCE.record(new VfsActionEntry(type, status, involvedObject, details));
    }

    /**
     * Logs an action on an object whose kind is given (one of the ActionEntry.TYPE_* constants),
     * e.g. for a plain path.
     */
    public static void log(VfsActionType type, VfsActionStatus status, Object involvedObject, String details, int involvedObjectType)
    {
        INSTANCE.record(new VfsActionEntry(type, status, involvedObject, details, involvedObjectType));
    }

    /**
     * The entries of the current recording, oldest first. This is the recorder's own list: callers
     * may replace entries in it.
     */
    public synchronized ArrayList getAllActionEntries()
    {
        return m_entries;
    }

    public synchronized Iterator getActionEntries(final VfsActionType actionType, final VfsActionStatus withStatus, final int involvedItemType, final long from, final long until)
    {
        List result = new ArrayList();
        for (Iterator it = m_entries.iterator(); it.hasNext();) {
            ActionEntry entry = (ActionEntry) it.next();
            // null type or status and TYPE_ANY match every entry
            if (actionType != null && actionType != entry.getType()) {
                continue;
            }
            if (withStatus != null && withStatus != entry.getStatus()) {
                continue;
            }
            if (involvedItemType != ActionEntry.TYPE_ANY && involvedItemType != entry.getInvolvedType()) {
                continue;
            }
            if (entry.getTimestamp() < from || entry.getTimestamp() > until) {
                continue;
            }
            result.add(entry);
        }
        return result.iterator();
    }

    public synchronized void start()
    {
        if (m_recordingDepth == 0) {
            m_entries = new ArrayList();
        }
        m_recordingDepth++;
    }

    public synchronized void finish()
    {
        if (m_recordingDepth > 0) {
            m_recordingDepth--;
        }
    }

    public synchronized void addActionRecorderListener(IVfsActionRecorderListener vfsActionRecorderListener)
    {
        if (!m_listeners.contains(vfsActionRecorderListener)) {
            m_listeners.add(vfsActionRecorderListener);
        }
    }

    public synchronized void removeActionRecorderListener(IVfsActionRecorderListener vfsActionRecorderListener)
    {
        m_listeners.remove(vfsActionRecorderListener);
    }

    private void record(ActionEntry entry)
    {
        if (LOCATION.beDebug()) {
            LOCATION.debugT(entry.getType() + " " + entry.getStatus() + ": " + entry.getInvolvedDescription()
                + (entry.getDetails() == null ? "" : " - " + entry.getDetails()));
        }
        IVfsActionRecorderListener[] listeners;
        synchronized (this) {
            if (m_recordingDepth == 0) {
                return;
            }
            m_entries.add(entry);
            listeners = (IVfsActionRecorderListener[]) m_listeners.toArray(new IVfsActionRecorderListener[m_listeners.size()]);
        }
        // listeners are called outside the lock, they may read the recorder
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].logEntry(entry);
        }
    }
}
