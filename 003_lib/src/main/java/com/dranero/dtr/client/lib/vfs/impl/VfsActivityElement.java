/*
 * Wraps one element of an activity that is backed either by a recorded folder item or by a version
 * plus its activity, and forwards each query to whichever backing is set. Most getters test the
 * folder item first, so the folder item wins when both are set, and they return null or false when
 * neither is set. Name-clash and check-in collision state is held here only for a version-backed
 * element; for a folder item it is written to and read from the folder item itself. The invalid
 * flag and the owning manager's state check together decide isInvalid.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.deltavlib.IVersionControlledResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.CollisionType;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICheckinCollision;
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
     * VfsActivityRecordedFolderItem
     */
    private IVfsActivityRecordedFolderItem _folderItem;
    /**
     * Set by the version constructor or setVersion and read by the version branch of each getter.
     */
    private IVfsVersion _version;
    /**
     * Stored activity of a version-backed element; getActivities wraps it in a one-element array,
     * and checkInvalid reaches the manager through it.
     */
    private IVfsActivity _activity;
    /**
     * Set through setInvalid; while true, checkInvalid throws and isInvalid reports true.
     */
    private boolean _invalid;
    
    /**
     * VCR taken from a name-clash collision; for a version-backed element a non-null value makes
     * hasLocalRemoteNameClash true.
     */
    private IVersionControlledResource _dvLocalRemoteNameClashVcr;
    /**
     * Last check-in collision stored for this element; for a version-backed element a non-null
     * value makes hasCheckinCollision true.
     */
    private ICheckinCollision _dvCheckinCollision;

    /**
     * Folder-item form: version and activity stay null, so every getter takes the folder-item
     * branch.
     */
    VfsActivityElement(IVfsActivityRecordedFolderItem folderItem) {
        _folderItem = folderItem;
    }
    
    /**
     * Version form: the activity is kept so that getActivities, getWorkspace and checkInvalid can
     * work without a folder item.
     */
    VfsActivityElement(IVfsVersion version, IVfsActivity activity) 
       throws VfsException
    {
    	_version = version;
    	_activity = activity;
    }

    public IVfsActivityRecordedFolderItem getAsActivityRecordedFolderItem() {
        return _folderItem;
    }

    public IVfsVersion getAsVersion(){
    	return _version;
    }
    
    /**
     * Cache key: the absolute remote path of a folder item, otherwise the version URL, and null
     * when neither is set.
     */
    String getKeyForActivityCache() {
        if(getAsActivityRecordedFolderItem() != null) {
           return getAsActivityRecordedFolderItem().getAbsoluteRemotePath();           
        } else if(getAsVersion() != null) {
           return getAsVersion().getUrl();
        }
        return null;
    }
    
    public String getAuthor() throws VfsException {
        if(getAsActivityRecordedFolderItem() != null) {
           return getAsActivityRecordedFolderItem().getAuthor();
        } else if(getAsVersion() != null) {
           return getAsVersion().getAuthor();
        }
        return null;
    }
    
    public Date getLastModifiedDate() throws VfsException {
       if(getAsActivityRecordedFolderItem() != null) {
          return getAsActivityRecordedFolderItem().getLastModifiedDate();
       } else if(getAsVersion() != null) {
          return getAsVersion().getLastModifiedDate();
       }
       return null;
    }
    
    public String getLastModifier() {
       if(getAsActivityRecordedFolderItem() != null) {
          return getAsActivityRecordedFolderItem().getLastModifier();
       } else if(getAsVersion() != null) {
          return getAsVersion().getLastModifier();
       }
       return null;
    }
    
    public String getWorkspaceRelativePath() {
       if(getAsActivityRecordedFolderItem() != null) {
          return getAsActivityRecordedFolderItem().getWorkspaceRelativePath();
       } else if(getAsVersion() != null) {
          return getAsVersion().getWorkspaceRelativePath();
       }
       return null;
    }
    
    public boolean isDeleted() {
       if(getAsActivityRecordedFolderItem() != null) {
          return getAsActivityRecordedFolderItem().isDeleted();
       } else if(getAsVersion() != null) {
          return getAsVersion().isDeleted();
       }
       // The primitive return type rules out null, so an element with neither backing reports not
       // deleted.
       return false;
    }
    
    public IVfsProperty[] getAllProperties() throws VfsException {
        if(getAsActivityRecordedFolderItem() != null) {
           return getAsActivityRecordedFolderItem().getAllProperties();
        } else if(getAsVersion() != null) {
           return getAsVersion().getAllProperties();
        }
        return null;
    }
    
    public IVfsProperty getProperty(String propertyName) throws VfsException {
        if(getAsActivityRecordedFolderItem() != null) {
           return getAsActivityRecordedFolderItem().getProperty(propertyName);
        } else if(getAsVersion() != null) {
           return getAsVersion().getProperty(propertyName);
        }
        return null;
    }
    
    public Map getProperties(String[] propertyNames) throws VfsException {
        if(getAsActivityRecordedFolderItem() != null) {
           return getAsActivityRecordedFolderItem().getProperties(propertyNames);
        } else if(getAsVersion() != null) {
           return getAsVersion().getProperties(propertyNames);
        }
        return null;
    }
    
    public String getUrl() throws VfsException {
        if(getAsActivityRecordedFolderItem() != null) {
           return getAsActivityRecordedFolderItem().getUrl();
        } else if(getAsVersion() != null) {
           return getAsVersion().getUrl();
        }
        return null;
    }
    
    void setActivity(IVfsActivity activity) {
        _activity = activity;
    }

    /**
     * A folder item reports its own open activities, possibly several; a version reports a
     * one-element array holding the stored activity, which may itself be null.
     */
    public IVfsActivity[] getActivities() {
       if(getAsActivityRecordedFolderItem() != null) {
          return getAsActivityRecordedFolderItem().getOpenActivities();
       } else if(getAsVersion() != null) {
          return new IVfsActivity[] { _activity };
       }
       return null;
    }
    
    public IVfsWorkspace getWorkspace() {
       if(getAsActivityRecordedFolderItem() != null) {
          return getAsActivityRecordedFolderItem().getWorkspace();
       } else {
          // Without a folder item, getActivities returns either null or a one-element array, so
          // index 0 always exists; a null stored activity gives a null workspace.
          IVfsActivity[] activities = getActivities();
          if(activities == null || activities[0] == null) {
             return null;
          }
          return activities[0].getWorkspace();
       }
    }
   
    public String getWorkspaceUrl() throws VfsException {
       if(getAsActivityRecordedFolderItem() != null) {
          // The folder-item branch reads the URL from the workspace object, while the version
          // branch asks the activity for its workspace URL.
          return getAsActivityRecordedFolderItem().getWorkspace().getUrl();
       } else {
          IVfsActivity[] activities = getActivities();
          if(activities == null || activities[0] == null) {
             return null;
          }
          return activities[0].getWorkspaceUrl();
       } 
    }
    
    void setVersion(IVfsVersion version) {
        _version = version;
    }
    
    void setFolderItem(IVfsActivityRecordedFolderItem folderItem) {
        _folderItem = folderItem;
    }
    
    /**
     * Turns checkInvalid's exception into a boolean: true when the element is marked invalid or
     * when the manager's checkState throws IllegalStateException; other exception types are not
     * caught.
     */
    public boolean isInvalid() {
       try {
          checkInvalid();
          return false;       
       } catch (IllegalStateException e) {
          return true;
       }
    }
    
    void setInvalid(boolean invalid) {
        _invalid = invalid;
    }
    
    private void checkInvalid() {
        // The reverted flag is checked before the manager, so a marked element reports invalid
        // even when the manager's state is fine.
        if(_invalid) {
            throw new IllegalStateException("Activity element " + getKeyForActivityCache() + "was reverted.");
        }       
    	IVfsActivityRecordedFolderItem recordedFolderItem = getAsActivityRecordedFolderItem();
    	// The folder item's manager is checked; for a version, the activity's manager is checked
    	// only when an activity is stored, so a version without one passes.
    	if(recordedFolderItem != null) {
    		((VfsFolderItem) recordedFolderItem).getVfsManager().checkState();
    	} else {
    		IVfsVersion recordedVersion = getAsVersion();
    		if(recordedVersion != null && _activity != null) {
    			((VfsActivity)_activity).getVfsManager().checkState();
    		}
    	}
    }
    
   public Object[] getChildrenObjects() throws VfsException {
      // Any element without a folder item is treated as version-backed here, with no fallback for
      // the case where neither is set.
      if(getAsActivityRecordedFolderItem() != null) {
         return getAsActivityRecordedFolderItem().getChildrenObjects();
      } else {
         return getAsVersion().getChildrenObjects();
      }
   }
    
   void setDvLocalRemoteNameClash(ICheckinCollision dvCollisionLocalRemoteNameClash) throws VfsException {
       // Only NAME_CLASH collisions are recorded; any other type returns without changing
       // anything.
       if(dvCollisionLocalRemoteNameClash.getCollisionType() != CollisionType.NAME_CLASH) {
           return;
       }
       IVfsVersion version = getAsVersion();
       // For a version, the VCR is kept here and the collision is also stored as a check-in clash,
       // which fires a state-change event; for a folder item, only the VCR is handed on to it.
       if(version != null) {
           _dvLocalRemoteNameClashVcr = dvCollisionLocalRemoteNameClash.getVCR();
           setDvCheckinClash(dvCollisionLocalRemoteNameClash);
       } else if(getAsActivityRecordedFolderItem() != null) {
           ((VfsActivityRecordedFolderItem) getAsActivityRecordedFolderItem()).setDvLocalRemoteNameClashVcr(dvCollisionLocalRemoteNameClash.getVCR());
       }   
   }

   void setDvCheckinClash(ICheckinCollision dvCheckinCollision) {
       _dvCheckinCollision = dvCheckinCollision;       
       // Only a version-backed element notifies its manager that this element's state changed;
       // storing null makes hasCheckinCollision false for such an element.
       if(getAsVersion() != null) {
          ((VersionedFileSystemManager) getAsVersion().getVersionedFileSystemManager()).fireEventActivityElementStateChanged(this);
       }
   }
   
   public boolean hasLocalRemoteNameClash() {
      // The version is checked first here, the reverse of the getters above, so an element with
      // both backings answers from its own field.
      if(getAsVersion() != null) {
         return _dvLocalRemoteNameClashVcr != null;
      } else if(getAsActivityRecordedFolderItem() != null) {
         return getAsActivityRecordedFolderItem().hasLocalRemoteNameClash();
      }
      return false; 
   }
   
   public boolean hasCheckinCollision() {
      // Same order as hasLocalRemoteNameClash: the version's stored collision takes precedence
      // over the folder item's answer.
      if(getAsVersion() != null) {
         return _dvCheckinCollision != null;
      } else if(getAsActivityRecordedFolderItem() != null) {
         return getAsActivityRecordedFolderItem().hasCheckinCollision();
      }
      return false;
   }

}
