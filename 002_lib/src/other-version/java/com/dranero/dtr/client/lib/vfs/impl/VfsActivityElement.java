/*
 * Wraps either an activity-recorded folder item, or a version paired with its activity, behind one
 * activity element interface. Most getters check the folder item first, then the version, and
 * return null (false for isDeleted) when neither is set. Package-private setters let the owner
 * replace the wrapped item, version or activity after construction. Invalidation is a flag set
 * through setInvalid. isInvalid also reports true when the owning manager's state check throws
 * IllegalStateException.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.IVfsActivity;
import com.dranero.dtr.client.lib.vfs.IVfsActivityElement;
import com.dranero.dtr.client.lib.vfs.IVfsActivityRecordedFolderItem;
import com.dranero.dtr.client.lib.vfs.IVfsProperty;
import com.dranero.dtr.client.lib.vfs.IVfsVersion;
import com.dranero.dtr.client.lib.vfs.IVfsWorkspace;
import com.dranero.dtr.client.lib.vfs.VfsException;

import java.util.Date;
import java.util.Map;

final class VfsActivityElement implements IVfsActivityElement {
    /**
     * Once set to true, checkInvalid throws whatever is wrapped, so isInvalid reports true.
     */
    private boolean _invalid;
    private IVfsActivityRecordedFolderItem _folderItem;
    private IVfsVersion _version;
    private IVfsActivity _activity;

    /**
     * Folder-item form: the version and activity stay null, so every getter uses the folder item.
     */
    VfsActivityElement(IVfsActivityRecordedFolderItem folderItem) {
        _folderItem = folderItem;
    }

    /**
     * Version form: the activity given here is what getActivities, getWorkspace and
     * getWorkspaceUrl report for the version.
     */
    VfsActivityElement(IVfsVersion version, IVfsActivity activity) throws VfsException {
        _version = version;
        _activity = activity;
    }

    public IVfsActivityRecordedFolderItem getAsActivityRecordedFolderItem() {
        return _folderItem;
    }

    public IVfsVersion getAsVersion() {
        return _version;
    }

    /**
     * Key is the absolute remote path for a folder item, the URL for a version, or null when
     * neither is set; it is also printed in the invalidation message.
     */
    String getKeyForActivityCache() {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getAbsoluteRemotePath();
        } else if (getAsVersion() != null) {
            return getAsVersion().getUrl();
        } else {
            return null;
        }
    }

    public String getAuthor() throws VfsException {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getAuthor();
        } else if (getAsVersion() != null) {
            return getAsVersion().getAuthor();
        } else {
            return null;
        }
    }

    public Date getLastModifiedDate() throws VfsException {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getLastModifiedDate();
        } else if (getAsVersion() != null) {
            return getAsVersion().getLastModifiedDate();
        } else {
            return null;
        }
    }

    public String getLastModifier() {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getLastModifier();
        } else if (getAsVersion() != null) {
            return getAsVersion().getLastModifier();
        } else {
            return null;
        }
    }

    public String getWorkspaceRelativePath() {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getWorkspaceRelativePath();
        } else if (getAsVersion() != null) {
            return getAsVersion().getWorkspaceRelativePath();
        } else {
            return null;
        }
    }

    public boolean isDeleted() {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().isDeleted();
        } else if (getAsVersion() != null) {
            return getAsVersion().isDeleted();
        } else {
            return false;
        }
    }

    public IVfsProperty[] getAllProperties() throws VfsException {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getAllProperties();
        } else if (getAsVersion() != null) {
            return getAsVersion().getAllProperties();
        } else {
            return null;
        }
    }

    public IVfsProperty getProperty(String propertyName) throws VfsException {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getProperty(propertyName);
        } else if (getAsVersion() != null) {
            return getAsVersion().getProperty(propertyName);
        } else {
            return null;
        }
    }

    public Map getProperties(String[] names) throws VfsException {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getProperties(names);
        } else if (getAsVersion() != null) {
            return getAsVersion().getProperties(names);
        } else {
            return null;
        }
    }

    public String getUrl() throws VfsException {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getUrl();
        } else if (getAsVersion() != null) {
            return getAsVersion().getUrl();
        } else {
            return null;
        }
    }

    void setActivity(IVfsActivity activity) {
        _activity = activity;
    }

    /**
     * A folder item reports its open activities. A version reports a one-element array holding
     * _activity, which may itself be null.
     */
    public IVfsActivity[] getActivities() {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getOpenActivities();
        } else if (getAsVersion() != null) {
            return new IVfsActivity[] {_activity};
        } else {
            return null;
        }
    }

    /**
     * A folder item answers directly. Otherwise the workspace comes from the first activity, and
     * it is null when neither item nor version is set or when that activity is null.
     */
    public IVfsWorkspace getWorkspace() {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getWorkspace();
        } else {
            IVfsActivity[] activities = getActivities();
            if (activities != null && activities[0] != null) {
                return activities[0].getWorkspace();
            } else {
                return null;
            }
        }
    }

    /**
     * Takes the same two paths as getWorkspace, but in the version case asks the first activity
     * for its workspace URL.
     */
    public String getWorkspaceUrl() throws VfsException {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getWorkspace().getUrl();
        } else {
            IVfsActivity[] activities = getActivities();
            if (activities != null && activities[0] != null) {
                return activities[0].getWorkspaceUrl();
            } else {
                return null;
            }
        }
    }

    void setVersion(IVfsVersion version) {
        _version = version;
    }

    void setFolderItem(IVfsActivityRecordedFolderItem folderItem) {
        _folderItem = folderItem;
    }

    /**
     * Turns checkInvalid's IllegalStateException into a boolean, so both the invalid flag and a
     * failing manager state check read as invalid.
     */
    public boolean isInvalid() {
        try {
            checkInvalid();
            return false;
        } catch (IllegalStateException x) {
            return true;
        }
    }

    void setInvalid(boolean isInvalid) {
        _invalid = isInvalid;
    }

    /**
     * When not flagged, runs the manager state check of the folder item, or of the activity when a
     * version and an activity are both set; otherwise nothing is checked. The casts rely on the
     * concrete types VfsFolderItem and VfsActivity.
     */
    private void checkInvalid() {
        if (!_invalid) {
            IVfsActivityRecordedFolderItem folderItem = getAsActivityRecordedFolderItem();
            if (folderItem != null) {
                ((VfsFolderItem) folderItem).getVfsManager().checkState();
            } else {
                IVfsVersion version = getAsVersion();
                if (version != null && _activity != null) {
                    ((VfsActivity) _activity).getVfsManager().checkState();
                }
            }
        } else {
            throw new IllegalStateException("Activity element "+getKeyForActivityCache()+"was reverted.");
        }
    }

    /**
     * Unlike the other getters, this has no null branch: when there is no folder item, a version
     * must be set.
     */
    public Object[] getChildrenObjects() throws VfsException {
        if (getAsActivityRecordedFolderItem() != null) {
            return getAsActivityRecordedFolderItem().getChildrenObjects();
        } else {
            return getAsVersion().getChildrenObjects();
        }
    }

}
