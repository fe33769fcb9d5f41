package com.dranero.dtr.client.lib.vfs.syncdb.internal;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Assert;
import com.dranero.dtr.client.lib.util.TimeUtilities;
import com.dranero.dtr.client.lib.util.persistence.IDepersistFactory;
import com.dranero.dtr.client.lib.util.persistence.IPersistable;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Defines a sync-state for a server resource.
 */
public class SyncEntryImpl implements IPersistable, SyncEntry {
  private static final Location LOCATION = Location.getLocation(SyncEntryImpl.class);
  /** Version number of supported persistent SyncEntry storage. */
  private static final byte SYNCENTRY_VERSION = 1;

  /** Journal where changes of this entry have to be reported. */
  ISyncDbChanges _journal;
  
  /** Local timestamp changes for each touch. Internally user for merge conflict detection. */
  private long _localLastModified;
  
  /** Local path of mount point root to this resource. */
  private String _mountPointRelativeLocalPath;
  
  /**  
   * Doesn't always contain a serverUrl, if so the url has to be removed at serializing and restored at deserializing.
   */
  private String _serverRelativeVersionUrl;
  
  /** Last time this entry was in sync with the server. */
  private long _remoteSyncTime;
  
  /** Last time resource was uploaded. */
  private long _localUploadTime;
  
  /** Last time downloaded resource was absolutely new or different to the current local resource. */
  private long _remoteDownloadTime;
  
  /** ObjectID of server resource. */
  private String _objectId;
  
  /** "Global" host properties. */
  private SyncDbProperties _syncDbProperties;

  
  /**
   * Creates a defined entry.
   * 
   * @param journal                        Journal where changes of this entry have to be reported.
   * @param syncDbProperties               Properties for sync db for example used to compute absolute local path.
   * @param mountPointRelativeLocalPath           Local path of resource
   * @param versionObjectId                VersionObjectId of resource.
   */
  SyncEntryImpl( final ISyncDbChanges journal, final SyncDbProperties syncDbProperties, 
      final String mountPointRelativeLocalPath, final String versionObjectId) {
    String METHOD = "SyncEntryImpl(journal,mountPointRelativeLocalPath,objectId)";
    
    // The touch time comes from the shared TouchTimeConsistency so that entries created close
    // together get non-decreasing touch times.
    touch();
    LOCATION.pathT(METHOD, "empty SyncEntryImpl created");
    
    Assert.isNotNull( journal );
    _journal = journal;

    Assert.isNotNull(mountPointRelativeLocalPath);
    _mountPointRelativeLocalPath = mountPointRelativeLocalPath;
    Assert.isStringNotEmpty( versionObjectId );
    _objectId = versionObjectId;

    Assert.isNotNull( syncDbProperties );
    _syncDbProperties = syncDbProperties;
  }

  /**
   * Creates an undefined entry. Use depersisting to fill it.
   * 
   * @param journal                        Journal where changes of this entry have to be reported.
   * @param syncDbProperties               Properties for sync db for example used to compute absolute local path.
   */
  SyncEntryImpl( final ISyncDbChanges journal, final SyncDbProperties syncDbProperties) {
    String METHOD = "SyncEntryImpl(journal)";
    
    touch();
    LOCATION.pathT(METHOD, "empty SyncEntryImpl created");
    
    Assert.isNotNull( journal );
    _journal = journal;

    // Placeholder until depersist overwrites it from the stream, so persist never sees a null
    // object id.
    _objectId = "UNKNOWN_OBJECT_ID";

    Assert.isNotNull( syncDbProperties );
    _syncDbProperties = syncDbProperties;
  }

  
  /**
   * {@inheritDoc}
   */
  public String getAbsoluteLocalPath() {
    // concat adds no separator, so the relative path must carry it itself. For example, mount
    // point "/ws/" and relative "src/A.java" give "/ws/src/A.java". This needs a local path, which
    // an undefined entry lacks until depersisted.
    return _syncDbProperties.getMointPointAbsoluteLocalPath().concat( _mountPointRelativeLocalPath );
  }
  
  /**
   * {@inheritDoc}
   */
  public String getMountPointRelativeLocalPath() {
    return _mountPointRelativeLocalPath;
  }
  
  /**
   * {@inheritDoc}
   */
  public long getRemoteSyncTime() {
    return _remoteSyncTime;
  }
  
  /**
   * {@inheritDoc}
   */
  public long getLocalUploadTime() {
    return _localUploadTime;
  }
  
  /**
   * {@inheritDoc}
   */
  public long getRemoteDownloadTime() {
    return _remoteDownloadTime;
  }
  
  /**
   * {@inheritDoc}
   */
  public String getVersionUrl() {
    if (_serverRelativeVersionUrl == null) {
      return null;
    }
    else {
      // The marker is stored without the server prefix and returned as is. Every other value gets
      // the server URL put back in front, e.g. server "S" and stored "/v/1" give "S/v/1".
      if ( "UNKNOWN_VERSION_URL".equals( _serverRelativeVersionUrl ) ) {
        return "UNKNOWN_VERSION_URL";
      }
      return _syncDbProperties.getServerUrl().concat( _serverRelativeVersionUrl );
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public void setLocalUploadTime( final long localUploadTime ) {
    String METHOD = "setLocalUploadTime";
    LOCATION.debugT(METHOD, "=> {0} ({1})", new Object[]{new Date(localUploadTime), this});
    _localUploadTime = localUploadTime;
    touchAndJournalChange();
  }
  
  /**
   * {@inheritDoc}
   */
  public void setRemoteDownloadTime( final long remoteDownloadTime ) {
    String METHOD = "setRemoteDownloadTime";
    LOCATION.debugT(METHOD, "=> {0} ({1})", new Object[]{new Date(remoteDownloadTime), this});
    _remoteDownloadTime = remoteDownloadTime;
    touchAndJournalChange();
  }
  
  
  /**
   * {@inheritDoc}
   */
  public void setVersionUrlAndRemoteSyncTime(String versionUrl, final long timestamp) {
    String METHOD = "setVersionUrlAndRemoteSyncTime";
    
    // A null URL is only logged. It is still stored, clearing the version, and the sync time is
    // still set.
    if (versionUrl == null) {
      LOCATION.warningT( METHOD, "parameter 'versionUrl' is <null>." );
    }
    else {
      String serverUrl = _syncDbProperties.getServerUrl();
      // Assigning the literal makes the stored value the literal instance itself.
      if (versionUrl.equals( "UNKNOWN_VERSION_URL" )) {
        versionUrl = "UNKNOWN_VERSION_URL";
      }
      else {
        // Anything else must start with the server URL. Otherwise this throws before any field
        // changes.
        if (!versionUrl.startsWith( serverUrl )) throw new VfsRuntimeException( "Given versionUrl \"" + versionUrl 
            + "\" doesn't start with serverUrl \"" + serverUrl + "\"" );
        
        // Stores only the part after the server URL, e.g. "S/v/1" with server "S" keeps "/v/1". A
        // URL equal to the server URL becomes "" and reads back as null.
        versionUrl = versionUrl.substring( serverUrl.length() );
      }
    }

    LOCATION.debugT(METHOD, "=> {0} / {1} ({2})", new Object[]{versionUrl, new Date(timestamp), this});
    _serverRelativeVersionUrl = versionUrl;
    _remoteSyncTime = timestamp;

    // Fields are set first so that the journal records the entry with its new values.
    touchAndJournalChange();
  }
  
  /**
   * Touches this entry. Any future merge conflict detection will be based on this timestamp.
   */
  private void touch() {
    _localLastModified = TouchTimeConsistency.getInstance().getTouchTime();
  }

  /**
   *  
   * @return  Merge conflict detection touch time.
   */
  public long getLocalLastModified() {
    return _localLastModified;
  }

  
  /**
   * {@inheritDoc}
   */
  public String getId() {
    return "SYNCENTRY";
  }
  

  
  /**
   * {@inheritDoc}
   */
  public void persist( final DataOutputStream output) throws IOException {
    String METHOD = "persist";
    
    if ( _mountPointRelativeLocalPath == null ) {
      // this is an assertion, not an unexpected situation
      throw new IllegalStateException("No local path for sync entry.");
    }
    LOCATION.debugT(METHOD, "+ Persisting {0}.", new Object[]{this} );
    // The version byte comes first so depersist can pick the layout. Any change to the field order
    // needs a new version number and a new case there.
    output.writeByte( SYNCENTRY_VERSION );
    output.writeUTF(_mountPointRelativeLocalPath);

    // persist relative version url
    output.writeUTF( _serverRelativeVersionUrl != null ? _serverRelativeVersionUrl : "" );
    
    output.writeLong( _remoteSyncTime );
    output.writeLong( _localUploadTime );
    output.writeLong( _remoteDownloadTime );

    output.writeUTF(_objectId);
    // The stored touch time may be ahead of the current clock.
    // TouchTimeConsistency.correctTouchTimesAfterDepersisting clamps it after loading.
    output.writeLong(_localLastModified);
  }
  
  /**
   * {@inheritDoc}
   */
  public IPersistable depersist( final DataInputStream input, IDepersistFactory children ) throws IOException {
    String METHOD = "depersist";
    LOCATION.pathT(METHOD, "Depersisting entry ...");
    byte version = input.readByte();
    LOCATION.debugT(METHOD, "found version {0}", new Object[]{new Byte(version) });

    switch ( version ) {
      case 1:
        depersist_v1( input );
        break;
      // An unknown version fails with IllegalStateException rather than IOException, so callers
      // catching only IOException will not see it.
      default: {
        // not an "Assert" exception, but a hint on using different client versions
          throw new IllegalStateException( "Unknown sync entry version. Update to latest client." );
      }
    }
    return this;
  }
  
  /**
   * Depersists an entry in version order (V1)
   * @param input                Stream to read data from.
   * @throws IOException         Error during read from input stream.
   */
  private void depersist_v1( final DataInputStream input ) throws IOException {
    String METHOD = "depersist_v1";
    _mountPointRelativeLocalPath = input.readUTF();
    Assert.isNotNull( _mountPointRelativeLocalPath );

    _serverRelativeVersionUrl = input.readUTF();
    Assert.isNotNull( _serverRelativeVersionUrl );
    // readUTF returns a new string. This swaps it for the literal instance that getVersionUrl and
    // setVersionUrlAndRemoteSyncTime use.
    if ( _serverRelativeVersionUrl.equals( "UNKNOWN_VERSION_URL" ) ) {
      _serverRelativeVersionUrl = "UNKNOWN_VERSION_URL";
    }
    else if (_serverRelativeVersionUrl.length() == 0) {
      _serverRelativeVersionUrl = null;
    }

    _remoteSyncTime = input.readLong();
    _localUploadTime = input.readLong();
    _remoteDownloadTime = input.readLong();
    
    _objectId = input.readUTF();
    // Read order must match persist exactly: path, URL, three times, object id, touch time.
    _localLastModified = input.readLong();
    LOCATION.debugT(METHOD, "+ Depersisted {0}.", new Object[]{this} );
  }    

  /**
   * Test method for comparing.
   * 
   * @param secondEntry           SyncEntry to compare with.
   * @return                      True if both entries are equal.
   */
  public boolean isEqual( final SyncEntryImpl secondEntry ) {
    final SyncEntryImpl firstEntry = this;
    
    boolean isEqual = true;
    // Object id and touch time are not compared. Both entries need a local path and a non-null
    // version URL.
    isEqual = isEqual && firstEntry.getAbsoluteLocalPath().equals( secondEntry.getAbsoluteLocalPath() );
    isEqual = isEqual && firstEntry.getVersionUrl().equals( secondEntry.getVersionUrl() );
    isEqual = isEqual && firstEntry.getRemoteSyncTime() == secondEntry.getRemoteSyncTime();
    isEqual = isEqual && firstEntry.getLocalUploadTime() == secondEntry.getLocalUploadTime();
    isEqual = isEqual && firstEntry.getRemoteDownloadTime() == secondEntry.getRemoteDownloadTime();
    return isEqual;
  }

  /**
   * {@inheritDoc}
   */
  public String toString() {
    StringBuffer string = new StringBuffer(512);
    string.append( "SyncEntryImpl[" );
    string.append( _mountPointRelativeLocalPath == null ? "<undefined>" : getAbsoluteLocalPath() );
    string.append( "]{touch=" );
    string.append( TimeUtilities.toUrlTimeString( new Date(_localLastModified) ) );
    string.append( ", sync=" );
    string.append( TimeUtilities.toTimeString( new Date(getRemoteSyncTime()) ) );
    string.append( ", upload=" );
    string.append( TimeUtilities.toTimeString( new Date(getLocalUploadTime()) ) );
    string.append( ", download=" );
    string.append( TimeUtilities.toTimeString( new Date(getRemoteDownloadTime()) ) );
    string.append( ", version=" );
    string.append( _serverRelativeVersionUrl == null ? "<undefined>" : getVersionUrl() );
    string.append( ", objectId=" );
    string.append( getObjectId() );
    string.append( "}" );
    return string.toString();
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isSynced() {
    // Zero means never synced, and reset and resetSyncData write zero.
    return getRemoteSyncTime() != 0;
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean isSynced( final long referringTimestamp ) {
    if ( isSynced() ) {
      // A sync time less than a second before the reference still counts when both fall in the
      // same whole second. For example, sync 12000 and reference 12999 match (12 == 12), but sync
      // 11999 and reference 12500 do not (11 != 12).
      long timeDiff = getRemoteSyncTime() - referringTimestamp;
      // A sync time at or after the referring timestamp counts as synced.
      if ( timeDiff >= 0 ) {
        return true;
      } 
      else if ( timeDiff > -1000 ) {
        // Reduce resolution to seconds.
        return referringTimestamp / 1000 == getRemoteSyncTime() / 1000;

      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isUploaded() {
    return getLocalUploadTime() != 0;
  }

  /**
   * {@inheritDoc}
   */
  public boolean isUploaded( final long referringTimestamp ) {
    // Unlike isSynced, this needs an exact millisecond match.
    return !isUploaded() ? false : getLocalUploadTime() == referringTimestamp;
  }

  /**
   * {@inheritDoc}
   */
  public void reset() {
    String METHOD = "reset";
    LOCATION.debugT(METHOD, "Reset (remoteSyncTime, localUploadTime, versionUrl) of {0}", new Object[] {this} );
    // The remote download time and object id are kept.
    _remoteSyncTime = 0;
    _localUploadTime = 0;
    _serverRelativeVersionUrl = null;
    touchAndJournalChange();
  }
  
  /**
   * {@inheritDoc}
   */
  public void resetSyncData() {
    String METHOD = "resetSyncData";
    LOCATION.debugT(METHOD, "Reset (remoteSyncTime, versionUrl) of {0}", new Object[] {this} );
    _remoteSyncTime = 0;
    _serverRelativeVersionUrl = null;
    touchAndJournalChange();
  }

  /**
   * {@inheritDoc}
   */
  public void resetUploadTimestamp() {
    String METHOD = "resetUploadTimestamp";
    LOCATION.debugT(METHOD, "Reset (localUploadTime) of {0}", new Object[] {this} );
    _localUploadTime = 0;
    touchAndJournalChange();
  }
  
  /**
   * Touch and tell to journal.
   */
  private void touchAndJournalChange() {
    // Touching before notifying gives the journal the entry with its new touch time.
    touch();
    _journal.onChangeEntry( this );
  }
  
  /**
   * {@inheritDoc}
   */
  public String getObjectId() {
    return _objectId;
  }
  
  /**
   * 
   * @return TouchTime
   */
  public long getTouchTime() {
    return _localLastModified;
  }
  
  /**
   * 
   * @param localLastModified TouchTime
   */
  void setTouchTime(long localLastModified) {
    // Changes only the touch time, without touching or journaling.
    // correctTouchTimesAfterDepersisting uses it.
    _localLastModified = localLastModified;
  }
}
