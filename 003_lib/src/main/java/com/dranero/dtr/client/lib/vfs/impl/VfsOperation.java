/*
 * Base for macro operations over a set of activity-recorded folder items, with an activity that
 * may be null. It keeps the items, the activity and the force flag given at construction. It also
 * collects the items an operation locks while it runs, and subclasses override perform with the
 * actual work.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.macro.impl.OperationType;
import com.dranero.dtr.client.lib.macro.operations.Operation;
import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class VfsOperation extends Operation {


    protected IVfsActivityRecordedFolderItem[] m_folderItems;

    protected IVfsActivity m_activity;

    protected boolean m_forceOperation;

    protected Set m_lockedFolderItems;

    public VfsOperation(IVfsActivityRecordedFolderItem[] folderItems, IVfsActivity activity, OperationType opnType, boolean forceOperation) {
        super(forceOperation, opnType);
        m_folderItems = folderItems;
        m_activity = activity;
        m_forceOperation = forceOperation;
        // A set, so an item locked twice is recorded once; the order of the array from
        // getLockedFolderItems is unspecified.
        m_lockedFolderItems = new HashSet();
    }

    public List getFolderItems() {

        // Builds a new list on each call, empty when no items are set, so callers can change it
        // without touching the array.
        List folderItemList = new ArrayList();
        if (m_folderItems != null) {
            for (int i = 0; i < m_folderItems.length; i++) {
                folderItemList.add(m_folderItems[i]);
            }

            return folderItemList;
        }
        return folderItemList;
    }

    /**
     * Does nothing here; subclasses supply the work.
     */
    public void perform() throws VfsException {
    }

    public IVfsActivity getActivity() {
        return m_activity;
    }

    public void addLockedFolderItem(IVfsActivityRecordedFolderItem folderItem) {
        m_lockedFolderItems.add(folderItem);
    }

    public IVfsActivityRecordedFolderItem[] getLockedFolderItems() {
        return (IVfsActivityRecordedFolderItem[])m_lockedFolderItems.toArray(new IVfsActivityRecordedFolderItem[m_lockedFolderItems.size()]);
    }
}
