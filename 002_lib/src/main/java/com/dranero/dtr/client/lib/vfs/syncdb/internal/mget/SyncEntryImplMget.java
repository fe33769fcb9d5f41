/*
 * Holds one sync record for a local file: a path relative to a mount point, a remote sync time and
 * a local touch time. Both constructors and setRemoteSyncTime stamp the touch time from the shared
 * TouchTimeConsistencyMget clock, and setRemoteSyncTime then reports the entry to the journal.
 * persist writes a version byte, the relative path and both longs. depersist reads them back in
 * the same order into this same instance and rejects any other version byte. The absolute path is
 * built on demand from the shared properties.
 */
package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Assert;
import com.dranero.dtr.client.lib.util.TimeUtilities;
import com.dranero.dtr.client.lib.util.persistence.IDepersistFactory;
import com.dranero.dtr.client.lib.util.persistence.IPersistable;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntryMget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class SyncEntryImplMget implements IPersistable, SyncEntryMget {
	/**
	 * Written first by persist; depersist fails with IllegalStateException for any other value.
	 */
	private static final byte SYNCENTRY_VERSION = (byte) 1;
	private static final Location LOCATION = Location.getLocation(SyncEntryImplMget.class);

	private SyncDbPropertiesMget _syncDbProperties;
	ISyncDbChangesMget _journal;

	/**
	 * Path relative the mountpoint.
	 */
	private String _mountPointRelativeLocalPath;
	/**
	 * Milliseconds since the epoch; zero until set or depersisted.
	 */
	private long _remoteSyncTime;
	/**
	 * Comes from the shared clock, so each touch in this VM gets a distinct, rising value;
	 * setTouchTime bypasses that.
	 */
	private long _localLastModified;

	/**
	 * Leaves the path null, so persist throws and toString shows "<undefined>" until depersist
	 * fills it.
	 */
	SyncEntryImplMget(final ISyncDbChangesMget journal, final SyncDbPropertiesMget syncDbProperties) {
		super();
		touch();

		final String METHOD = "SyncEntryImplMget(journal,properties)";
		LOCATION.pathT(METHOD, "empty SyncEntryImplMget created");

		Assert.isNotNull(journal);
		_journal = journal;

		Assert.isNotNull(syncDbProperties);
		_syncDbProperties = syncDbProperties;
	}

	SyncEntryImplMget(final ISyncDbChangesMget journal, final SyncDbPropertiesMget syncDbProperties,
			final String mountPointRelativeLocalPath) {
		super();
		touch();

		final String METHOD = "SyncEntryImpl(journal,properties,mountPointRelativeLocalPath)";
		LOCATION.pathT(METHOD, "empty SyncEntryImplMget created");

		Assert.isNotNull(journal);
		_journal = journal;

		Assert.isNotNull(mountPointRelativeLocalPath);
		_mountPointRelativeLocalPath = mountPointRelativeLocalPath;

		Assert.isNotNull(syncDbProperties);
		_syncDbProperties = syncDbProperties;
	}

	public String getAbsoluteLocalPath() {
		// Plain concatenation with no separator: "/ws/" plus "src/A.java" gives "/ws/src/A.java",
		// so one of the two parts must carry the separator.
		return _syncDbProperties.getMointPointAbsoluteLocalPath().concat(_mountPointRelativeLocalPath);
	}

	String getMountPointRelativeLocalPath() {
		return _mountPointRelativeLocalPath;
	}

	public long getRemoteSyncTime() {
		return _remoteSyncTime;
	}

	public void setRemoteSyncTime(final long timeInMillisSinceEpoch) {
		final String METHOD = "setRemoteSyncTime";
		LOCATION.debugT(METHOD, "=> {0} ({1})",
				new Object[] { new Date(timeInMillisSinceEpoch), this });
		this._remoteSyncTime = timeInMillisSinceEpoch;
		// Touch comes before journaling, so the journal sees the entry with its new touch time.
		touchAndJournalChange();
	}

	private void touch() {
		this._localLastModified = TouchTimeConsistencyMget.getInstance()
				.getTouchTime();
	}

	public long getLocalLastModified() {
		return _localLastModified;
	}

	/****************************** persistence *******************************/

	public String getId() {
		return "SYNCENTRY-MGET";
	}

	public void persist(final DataOutputStream dos) throws IOException {
		final String METHOD = "persist";

		if (this._mountPointRelativeLocalPath == null) {
			throw new IllegalStateException("No local path for sync entry.");
		}

		LOCATION.debugT(METHOD, "+ Persisting {0}.", new Object[] { this });

		// The field order here must match depersist_v1 exactly.
		dos.writeByte(SYNCENTRY_VERSION);
		// writeUTF throws UTFDataFormatException for paths over 65535 encoded bytes.
		dos.writeUTF(this._mountPointRelativeLocalPath);
		dos.writeLong(this._remoteSyncTime);
		dos.writeLong(this._localLastModified);
	}

	public IPersistable depersist(final DataInputStream dis, final IDepersistFactory childrenFactory) throws IOException {
		final String METHOD = "depersist";
		LOCATION.pathT(METHOD, "Depersisting entry ...");

		final byte version = dis.readByte();
		LOCATION.debugT(METHOD, "found version {0}",new Object[] { new Byte(version) });
		switch (version) {
			case SYNCENTRY_VERSION :
				depersist_v1(dis);
				break;
			default :
				throw new IllegalStateException("Unknown sync entry version. Update to latest client.");
		}
		// Returns this instance, so the journal and properties given to the constructor are kept.
		return this;
	}

	private void depersist_v1(final DataInputStream dis) throws IOException {
		final String METHOD = "depersist_v1";
		this._mountPointRelativeLocalPath = dis.readUTF();
		Assert.isNotNull(this._mountPointRelativeLocalPath);

		this._remoteSyncTime = dis.readLong();
		// Restored as stored, even if it lies in the future; correctTouchTimesAfterDepersisting
		// can lower it.
		this._localLastModified = dis.readLong();

		LOCATION.debugT(METHOD, "+ Depersisted {0}.", new Object[] { this });
	}

	/**
	 * Checks for equality of the sync time _and_ the path.
	 * 
	 * @param anotherEntry
	 * @return true if equal, false otherwise.
	 */
	public boolean isEqual(final SyncEntryImplMget anotherEntry) {
		final SyncEntryImplMget thisEntry = this;

		// The touch time is ignored, so entries differing only in touch time count as equal.
		return thisEntry.getAbsoluteLocalPath().equals(anotherEntry.getAbsoluteLocalPath())
				&& (thisEntry.getRemoteSyncTime() == anotherEntry.getRemoteSyncTime());
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer(512);
		sb.append("SyncEntryImplMget[");
		sb.append(
				(_mountPointRelativeLocalPath == null) ? "<undefined>" : getAbsoluteLocalPath());
		sb.append(']');
		sb.append("{");
		sb.append("touch=");
		sb.append(TimeUtilities.toUrlTimeString(new Date(_localLastModified)));
		sb.append(", sync=");
		sb.append(TimeUtilities.toTimeString(new Date(getRemoteSyncTime())));
		sb.append('}');

		return sb.toString();
	}

	private void touchAndJournalChange() {
		touch();
		// Called on every remote sync time change.
		_journal.onChangeEntry(this);
	}

	/**
	 * @return The local last modified time.
	 */
	public long getTouchTime() {
		return _localLastModified;
	}

	void setTouchTime(final long newTime) {
		// Not checked against the shared clock; correctTouchTimesAfterDepersisting uses it to pull
		// future times back to the current touch time.
		this._localLastModified = newTime;
	}

}
