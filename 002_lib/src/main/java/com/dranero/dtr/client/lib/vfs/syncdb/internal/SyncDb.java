/*
 * Keeps an in-memory map from mount-point-relative local paths to sync entries, with one cached
 * instance per canonicalized mount point root, held through weak references in a static map.
 * open() takes a lock file, loads the binary .syncdb file and replays journal files into the map.
 * Later changes made through createEntry, removeEntry and the entries themselves go through a
 * LimitedJournal. That journal forces a full persist after every 16384 journaled changes.
 * persist() writes a temp file, renames it to .new and then swaps it in for the .syncdb file, and
 * the next load promotes a leftover .new file. close() persists, releases the lock and drops the
 * cache entry; the entry accessors call open() first, so a closed instance reopens lazily.
 */
package com.dranero.dtr.client.lib.vfs.syncdb.internal;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.util.IFileLock;
import com.dranero.dtr.client.lib.util.PathUtilities;
import com.dranero.dtr.client.lib.util.Platform;
import com.dranero.dtr.client.lib.util.PlatformType;
import com.dranero.dtr.client.lib.util.impl.FileOutputStreamSecuredFileLock;
import com.dranero.dtr.client.lib.util.ipc.IpcSecuredFileLock;
import com.dranero.dtr.client.lib.util.persistence.IDepersistFactory;
import com.dranero.dtr.client.lib.util.persistence.IPersistable;
import com.dranero.dtr.client.lib.util.persistence.PersistableContainer;
import com.dranero.dtr.client.lib.util.persistence.RootContainer;
import com.dranero.dtr.client.lib.vfs.VfsException;
import com.dranero.dtr.client.lib.vfs.VfsRuntimeException;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDB;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDBMget;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntry;
import com.dranero.dtr.client.lib.vfs.syncdb.internal.mget.SyncDbMget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class SyncDb
  extends PersistableContainer
  implements ISyncDbChanges, SyncDB
{
	private static final Location LOCATION = Location
			.getLocation(SyncDb.class);
	/**
	 * Written as the first byte of the file and checked on load; any other value stops loading
	 * with an IllegalStateException.
	 */
	private static final short SYNCDB_VERSION = 1;
	
	/**
	 * These suffixes are appended to the .syncdb file path (lock, staging) or to the mount point
	 * id (database, info file).
	 */
	private static final String LOCK_SUFFIX = ".lock";
	private static final String SYNCDB_FOLDER = ".syncdbs";
	private static final String SYNCDB_SUFFIX = ".syncdb";
	private static final String MAPPING_SUFFIX = ".xml";
	private static final String NEW_SUFFIX = ".new";

	/**
	 * Keys are mount-point-relative paths without a trailing separator, and values are
	 * SyncEntryImpl. close() sets the map to null, and each load replaces it wholesale.
	 */
	HashMap _syncDb = new HashMap();
	private IVirtualFile _syncDbFile;

	/**
	 * Receives every live change. It is replaced by a fresh journal on each load.
	 */
	private ISyncDbChanges _journal;

	private IFileLock _lock;

	private IVirtualFile _syncDbFolder;

	private SyncDbProperties _properties;

	/**
	 * Set by the onXxxEntry methods during journal replay and reset by persist(); live changes are
	 * tracked by the journal instead.
	 */
	private boolean _hasChanged;

	/**
	 * Cache keyed by the canonicalized root, holding WeakReferences, so an unused instance can be
	 * collected (finalize then closes it). It is accessed only while holding the SyncDb.class
	 * monitor.
	 */
	private static Map _weakSyncDbs = new HashMap();

	private IVirtualFile _configFolder;

	/**
	 * The root exactly as passed, not canonicalized; it is used only to open the mget database.
	 */
	private String _mountPointAbsoluteLocalRoot;
	
	/**
	 * Reset at the start of depersist and incremented per loaded entry; it is used only for the
	 * timing log.
	 */
	private int depersistedEntries;

	private boolean _isOpen;
	private SyncDBMget _syncDBMget;

	/**
	 * A collected instance that is still open gets persisted and its lock released here.
	 */
	protected void finalize() throws Throwable
	{
		close();
	}
	
	/**
	 * Returns the cached instance if it is still reachable. Otherwise it builds one, opens it
	 * (which takes the lock and loads the data) and caches it. Two calls whose roots canonicalize
	 * to the same string share one instance.
	 */
	public static synchronized SyncDb open(
		IVirtualFile configFolder,
		String mountPointAbsoluteLocalRoot,
		String serverUrl
		)
	{
		String canonicalizedMountPointAbsoluteLocalRoot = PathUtilities.preventTrailingSeparator(mountPointAbsoluteLocalRoot, true);
		
		WeakReference cachedSoftRef = (WeakReference)_weakSyncDbs.get(canonicalizedMountPointAbsoluteLocalRoot);
		SyncDb cachedSyncDb = cachedSoftRef != null ? (SyncDb)cachedSoftRef.get() : null;
		if (cachedSyncDb != null)
		{
			return cachedSyncDb;
		}
		
		IVirtualFile syncDbFolder = configFolder.getFileService().constructFile(configFolder, SYNCDB_FOLDER);
		SyncDb syncDb = new SyncDb(syncDbFolder, canonicalizedMountPointAbsoluteLocalRoot, serverUrl);
		// These fields must be set before open() below, because open() calls getSyncDbMget(),
		// which reads them; the constructor leaves them unset.
		syncDb._configFolder = configFolder;
		syncDb._mountPointAbsoluteLocalRoot = mountPointAbsoluteLocalRoot;
		syncDb.open();
		_weakSyncDbs.put(canonicalizedMountPointAbsoluteLocalRoot, new WeakReference(syncDb));
		return syncDb;
	}
	
	/**
	 * The id is the hex form of the MD5 digest of the UTF-8 bytes of the canonicalized root. It
	 * forms the base name of the .syncdb and .xml files, so the same root always maps to the same
	 * files.
	 */
	public static String getMountPointId(String mountPointAbsoluteLocalRoot)
	{
		String canonicalizedMountPointAbsoluteLocalRoot = PathUtilities.preventTrailingSeparator(mountPointAbsoluteLocalRoot, true);
		
		byte[] idMd5;
		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			idMd5 = messageDigest.digest(canonicalizedMountPointAbsoluteLocalRoot.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// Checked digest or encoding failures are rethrown unchecked, so callers see only
			// VfsRuntimeException.
			throw new VfsRuntimeException("Failed to compute mount point ID (" + e.getMessage() + ").", e);
		}
		
		return Encoder.toHexString(idMd5);
	}

	
	public SyncDbProperties getProperties()
	{
		return _properties;
	}
	/**
	 * Normalizes the server URL, creates the folder and rewrites the .xml info file on every
	 * construction. It does not take the lock or load any data.
	 */
	private SyncDb(
			IVirtualFile syncDbFolder,
			String canonicalizedMountPointAbsoluteLocalRoot,
			String serverUrl
			)
	{
		_syncDbFolder = syncDbFolder;
		serverUrl = PathUtilities.preventTrailingSeparator(serverUrl, PathUtilities.REMOTE_FILESERVICE);
		_properties = new SyncDbProperties(canonicalizedMountPointAbsoluteLocalRoot, serverUrl);
		syncDbFolder.mkdirs();
		
		String mointPointId = getMountPointId(canonicalizedMountPointAbsoluteLocalRoot);
		
		// Potentially new SyncDB - create a xml file that maps mointPoint ID to absolute local root and URL.
		try 
		{
			createInfoFile(syncDbFolder, mointPointId, canonicalizedMountPointAbsoluteLocalRoot, serverUrl);
		}
		catch (FileNotFoundException e)
		{
			// A failure to write the info file is only logged; the database still works without
			// it.
			LogUtil.logException(LOCATION, e);
		}
		
		_syncDbFile =
			getFileService().constructFile(syncDbFolder, mointPointId + SYNCDB_SUFFIX);
		
		// Must come after _syncDbFile is set, because LimitedJournal's field initializer derives
		// the journal file name from it.
		_journal = new LimitedJournal();
	}

	/**
	 * The order matters. The current journal is closed first so its file can be imported. The base
	 * file is loaded with entries bound to the new journal. Journals are replayed into this object
	 * through onCreateEntry, onChangeEntry and onDeleteEntry. Only then does the new journal
	 * become current.
	 */
	private void depersist() throws VfsException
	{
		// Close journal to allow importAndDeleteJournals() to do it's job
		_journal.onNoMoreChanges();

		// Built before loading so that loaded entries report later changes to it rather than to
		// the closed journal.
		ISyncDbChanges futureJournal = new LimitedJournal();
		depersistSyncDb(futureJournal);

		LazyJournal.importAndDeleteJournals(this, futureJournal);

		// Correct touch times after depersisting
		TouchTimeConsistency.getInstance().correctTouchTimesAfterDepersisting(this);

		_journal = futureJournal;
	}

	/**
	 * First completes an interrupted persist by promoting a leftover .new file. A missing or
	 * zero-length file yields an empty map. Otherwise the whole file is read through a
	 * RootContainer.
	 */
	private void depersistSyncDb(final ISyncDbChanges futureJournal) throws VfsException
	{
		final String METHOD = "depersistSyncDb";
		try
		{
			// For example "<id>.syncdb.new", the same staging name that persist() renames into
			// place.
			IVirtualFile temporaryNewFile = getFileService().constructFile(_syncDbFile.getAbsolutePath() + NEW_SUFFIX);
			replaceSyncDbFileWithNewFileIfNecessary(temporaryNewFile);
		}
		catch (IOException e)
		{
			throw new VfsException("Previous session was not closed correctly and repair did not work - maybe locked file (" + e.getMessage() + ").", e);
		}
		
		if (!_syncDbFile.isFile() || _syncDbFile.length() == 0)
		{
			LOCATION.infoT(METHOD, "SyncDB file ({0}) does not yet exist, creating new SyncDB in memory.", new Object[] { _syncDbFile });
			_syncDb = new HashMap();
			return;
		}

		LOCATION.infoT(METHOD, "Depersisting SyncDB from file ({0}) ...", new Object[] { _syncDbFile });

		DataInputStream dataInputStream = null;

		try
		{
			dataInputStream = new DataInputStream(getFileService().constructFileInputStream(_syncDbFile));

			// Maps persisted child ids to fresh instances. Entries are bound to futureJournal, so
			// their later changes are journaled there.
			IDepersistFactory childrenFactory = new IDepersistFactory()
			{
				public IPersistable newInstance(String id)
				{
					if ("SYNCDB".equals(id))
					{
						// This temporary SyncDb only collects the loaded entries; its constructor
						// also rewrites the info file and creates its own LimitedJournal. Only its
						// map is kept.
						return new SyncDb(_syncDbFolder, _properties.getMointPointAbsoluteLocalPath(), _properties.getServerUrl());
					}
					else if ("SYNCENTRY".equals(id))
					{
						return new SyncEntryImpl(futureJournal, _properties);
					}
					else if ("SYNCDB_PROPERTIES".equals(id))
					{
						return new SyncDbProperties(_properties.getMointPointAbsoluteLocalPath(), _properties.getServerUrl());
					}
					else
					{
						return null;
					}
				}
			};

			RootContainer rootContainer = new RootContainer(childrenFactory);
			SyncDb depersistedSyncDb = (SyncDb) rootContainer.depersist(dataInputStream);
			// Only the map is taken over; _properties of this instance stay as constructed.
			_syncDb = depersistedSyncDb._syncDb;
		}
		catch (IOException e)
		{
			LOCATION.errorT(METHOD, "Exception occured: ", new Object[] { e.getMessage() });
			throw new VfsException("Failed to depersist SyncDB from file " + _syncDbFile + ".", e);
		}
		finally
		{
			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (IOException e)
				{
					LOCATION.errorT(METHOD, "Exception occured: ", new Object[] { e.getMessage() });
					LogUtil.logException(LOCATION, e);
				}
				dataInputStream = null;
			}
		}
	}

	/**
	 * The mget database is persisted first, whether or not this database has changes. The write is
	 * skipped when closed (map null), or when nothing changed and the file exists. A brand-new
	 * database is therefore written even with no entries, holding just the version and properties.
	 */
	public void persist() throws IOException
	{
		if (_syncDBMget != null)
			_syncDBMget.persist();
		final String METHOD = "persist";
		if (_syncDb == null || !(hasChanged() || !_syncDbFile.exists()))
		{
			LOCATION.infoT(METHOD, "Skipped persisting of {0} - no changes made.", new Object[] { this });
			return;
		}

		IVirtualFile newFile = getFileService().constructFile(_syncDbFile.getAbsolutePath() + NEW_SUFFIX);

		// Prevent overwriting existing data in case of failure
		IVirtualFile tempFile = getFileService().createTempFile("dtr-syncdb", ".tmp", newFile.getParentFile());

		DataOutputStream dataOutputStream =
			new DataOutputStream(getFileService().constructFileOutputStream(tempFile));

		try
		{
			final RootContainer rootContainer = new RootContainer(this);
			rootContainer.persist(dataOutputStream);
		}
		finally
		{
			try
			{
				dataOutputStream.close();
			}
			catch (IOException e)
			{
				LOCATION.errorT(METHOD, "Exception occured when closing file: ", new Object[] { e.getMessage() });
				LogUtil.logException(LOCATION, e);
				// A close failure is rethrown, so the possibly incomplete temp file is never
				// renamed into place.
				throw e;
			}
		}

		if (!tempFile.renameTo(newFile))
		{
			throw new IOException("Could not rename persisted temp file to \"" + newFile + "\".");
		}

		replaceSyncDbFileWithNewFileIfNecessary(newFile);

		// The journal is discarded only after the new file is in place. If any earlier step
		// throws, the journal survives and is replayed on the next load.
		_journal.onDiscardChanges();
		_hasChanged = false;
	}

	/**
	 * Deletes the old file, then renames the new one. Between the two steps only the .new file
	 * exists, and depersistSyncDb recovers it through this same method. If the new file is
	 * missing, nothing happens. The result is marked read-only.
	 */
	private void replaceSyncDbFileWithNewFileIfNecessary(IVirtualFile newFile) throws IOException
	{
		final String METHOD = "replaceSyncDbFileWithNewFileIfNecessary";
		if (!newFile.exists())
		{
			LOCATION.infoT(METHOD, "Ignoring silently: new file {0} does not exist.", new Object[] { newFile });
			return;
		}

		if (_syncDbFile.exists())
		{
			if (!_syncDbFile.delete())
			{
				String message = "Could not delete original SyncDB file '" + _syncDbFile.getAbsolutePath() + "'.";
				LOCATION.errorT(METHOD, message);
				throw new IOException(message);
			}
		}

		if (!newFile.renameTo(_syncDbFile))
		{
			String message =
				"Could not rename new SyncDB file '" + newFile.getAbsolutePath() + "' to actual name '"
					+ _syncDbFile.getAbsolutePath() + "'.";
			LOCATION.errorT(METHOD, message);
			throw new IOException(message);
		}
		_syncDbFile.setReadOnly();
	}
	
	private IFileService getFileService()
	{
		return _syncDbFolder.getFileService();
	}

	/**
	 * Replay target for journaled changes. A journaled entry older than the current one, by
	 * localLastModified, is dropped; equal times are applied. For example, current 2000 and
	 * journaled 1500 gives a dropped entry. getEntry's open() returns immediately here because
	 * open() sets _isOpen before loading.
	 */
	public void onChangeEntry(SyncEntryImpl syncEntry)
	{
		_hasChanged = true;

		final String METHOD = "onChangeEntry";
		SyncEntryImpl formerEntry = (SyncEntryImpl) getEntry(syncEntry.getAbsoluteLocalPath());
		if (formerEntry != null)
		{
			if (formerEntry.getLocalLastModified() > syncEntry.getLocalLastModified())
			{
				LOCATION.errorT(METHOD, "Current entry ({0}) is newer than entry to update ({1}) - discarding journaled entry.", new Object[] {
					formerEntry, syncEntry });
				return;
			}
			LOCATION.debugT(METHOD, "+ Updating {0}", new Object[] { syncEntry });
		}
		else
		{
			LOCATION.warningT(METHOD, "+ Expected sync entry does not exist - creating {0}.", new Object[] { syncEntry });
		}
		put(syncEntry);
	}

	/**
	 * Replaces any entry with the same relative path.
	 */
	private void put(SyncEntryImpl syncEntry)
	{
		_syncDb.put(syncEntry.getMountPointRelativeLocalPath(), syncEntry);
	}
	
	/**
	 * Same rule as onChangeEntry: an existing newer entry wins, and an older or equal one is
	 * overwritten.
	 */
	public void onCreateEntry(SyncEntryImpl syncEntry)
	{
		_hasChanged = true;

		final String METHOD = "onCreateEntry";
		SyncEntryImpl formerEntry = (SyncEntryImpl) getEntry(syncEntry.getAbsoluteLocalPath());
		if (formerEntry != null)
		{
			if (formerEntry.getLocalLastModified() > syncEntry.getLocalLastModified())
			{
				LOCATION.errorT(METHOD, "+ Sync entry already exists ({0}) and is newer then entry to update ({1}) - discarding journaled entry.",
								new Object[] { formerEntry, syncEntry });
				return;
			}

			LOCATION.warningT(METHOD, "+ Older sync entry already exists - updating {0}.", new Object[] { syncEntry });
		}
		else
		{
			LOCATION.debugT(METHOD, "+ Creating {0}", new Object[] { syncEntry });
		}
		put(syncEntry);
	}

	/**
	 * The journaled path is already the relative map key (removeEntry journals the canonicalized
	 * path), so no canonicalization is applied.
	 */
	public void onDeleteEntry(String localPath)
	{
		_hasChanged = true;

		final String METHOD = "onDeleteEntry";
		if (_syncDb.remove(localPath) == null)
		{
			LOCATION.warningT(METHOD, "+ Sync entry for ''{0}'' does not exist - ignoring.", new Object[] { localPath });
		}
		else
		{
			LOCATION.debugT(METHOD, "+ Deleting sync entry for ''{0}''.", new Object[] { localPath });
		}
	}

	/**
	 * This method and the two below throw because SyncDb accepts only replayed entry changes,
	 * never journal control calls.
	 */
	public void onNoMoreChanges()
	{
		throw new UnsupportedOperationException("Unexpected call as SyncDb implements ISyncDbChanges only for depersisting.");
	}

	public void onDiscardChanges()
	{
		throw new UnsupportedOperationException("Deletion of SyncDB must be done with explicit delete() method!");
	}

	public void setRecordChanges(boolean record)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Combines replayed changes (own flag) with live changes recorded by the current journal.
	 */
	public boolean hasChanged()
	{
		return _hasChanged || _journal.hasChanged();
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.util.persistence.IPersistable#getId()
	 */
	public String getId()
	{
		return "SYNCDB";
	}

	/**
	 * Called once per child during loading. Entries go into the map, while a properties child is
	 * accepted but not stored.
	 */
	protected void onNextChild(IPersistable child)
	{
		final String METHOD = "onNextChild";
		if (child instanceof SyncEntryImpl)
		{
			final SyncEntryImpl syncEntry = (SyncEntryImpl) child;
			LOCATION.debugT(METHOD, "+ Updated SyncDB with {0}.", new Object[] { syncEntry });
			put(syncEntry);
			depersistedEntries++;
		}
		else if (!(child instanceof SyncDbProperties))
		{
			LOCATION.warningT(METHOD, "+ Skipping unknown child ''{0}''.", new Object[] { child });
		}
	}

	/* (non-Javadoc)
	 * @see com.dranero.dtr.client.lib.util.persistence.PersistableContainer#depersist(java.io.DataInputStream, com.dranero.dtr.client.lib.util.persistence.IDepersistFactory)
	 */
	public IPersistable depersist(DataInputStream dataInputStream, IDepersistFactory childrenFactory) throws IOException
	{
		LOCATION.entering("depersist");
		long start = System.currentTimeMillis();
		try
		{
			final String METHOD = "depersist";
			LOCATION.infoT(METHOD, "Depersisting {0} ...", new Object[] { this });

			byte version = dataInputStream.readByte();
			if (version != SYNCDB_VERSION)
			{
				throw new IllegalStateException("Unsupported sync DB format (" + version + "), get latest DTR client.");
			}

			LOCATION.pathT(METHOD, "depersisting children ...");
			depersistedEntries = 0;
			return super.depersist(dataInputStream, childrenFactory);
		}
		finally
		{
			final long end = System.currentTimeMillis();
			LOCATION.infoT("depersist", "Depersisted {0} entries in {1} ms.", new Object[] { new Integer(depersistedEntries), new Long(end - start) });
			LOCATION.exiting();
		}
	}

	/**
	 * The layout is version byte, properties child, entries in ascending path order, then the end
	 * marker. Sorting makes the output identical for identical contents.
	 */
	public void persist(DataOutputStream dataOutputStream) throws IOException
	{
		final String METHOD = "persist";
		LOCATION.entering("persist");
		final long start = System.currentTimeMillis();
		try
		{
			LOCATION.infoT(METHOD, "Persisting {0} ...", new Object[] { this });
			dataOutputStream.writeByte(SYNCDB_VERSION);
			persistChild(dataOutputStream, _properties);

			LOCATION.pathT(METHOD, "Persisting children ...");
			long sortStart = System.currentTimeMillis();
			final SortedSet sortedSet = new TreeSet(_syncDb.keySet()); // Persist entries sorted by local path
			long sortEnd = System.currentTimeMillis();
			LOCATION.infoT(METHOD, "Sorting took {0} ms.", new Object[] { new Long(sortEnd - sortStart) });
			for (Iterator i = sortedSet.iterator(); i.hasNext();)
			{
				String path = (String) i.next();
				SyncEntryImpl syncEntry = (SyncEntryImpl) _syncDb.get(path);
				persistChild(dataOutputStream, syncEntry);
			}
			
			persistNoMoreChildren(dataOutputStream);
		}
		finally
		{
			final long end = System.currentTimeMillis();
			LOCATION.infoT("persist", "Persisted {0} entries in {1} ms.", new Object[] { new Integer(_syncDb.size()), new Long(end - start) });
			LOCATION.exiting();
		}
	}

	/**
	 * Opens lazily. An existing entry is returned without journaling anything. A new entry is
	 * bound to the current journal and its creation is journaled. For example, root "/ws" and path
	 * "/ws/src/A.java" give the key "/src/A.java".
	 */
	public SyncEntry createEntry(String absoluteLocalPath, String objectId)
	{
		open();
		
		final String METHOD = "createEntry";
		String mountPointRelativeLocalPath = canonicalizeResourcePath(absoluteLocalPath);
		
		// Return already created entries
		SyncEntryImpl syncEntry = (SyncEntryImpl) _syncDb.get(mountPointRelativeLocalPath);
		if (syncEntry != null)
		{
			LOCATION.warningT(METHOD, "+ {0} already exists - returning existing.", new Object[] { syncEntry });
			return syncEntry;
		}

		syncEntry = new SyncEntryImpl(_journal, _properties, mountPointRelativeLocalPath, objectId);
		_syncDb.put(mountPointRelativeLocalPath, syncEntry);
		LOCATION.debugT(METHOD, "+ Created {0}.", new Object[] { syncEntry });

		_journal.onCreateEntry(syncEntry);

		return syncEntry;
	}

	/**
	 * Returns null when no entry exists, and throws when the path lies outside the mount point
	 * root.
	 */
	public SyncEntry getEntry(String localPath)
	{
		open();
		
		localPath = canonicalizeResourcePath(localPath);
		
		return (SyncEntry) _syncDb.get(localPath);
	}

	/**
	 * The delete is journaled even when no entry existed, so replay logs a warning and ignores it.
	 */
	public void removeEntry(String localPath)
	{
		final String METHOD = "removeEntry";
		open();
		
		localPath = canonicalizeResourcePath(localPath);
		
		Object syncEntry = _syncDb.remove(localPath);
		if (syncEntry == null)
		{
			LOCATION.warningT(METHOD, "Ignoring try to remove not existing sync entry for {0}.", new Object[] { localPath });
		}
		else
		{
			LOCATION.debugT(METHOD, "+ Removed {0}", new Object[] { syncEntry });
		}

		_journal.onDeleteEntry(localPath);
	}
	
	/**
	 * Throws unless the path starts with the root string. The root prefix is stripped and any
	 * trailing separator is dropped.
	 */
	private String canonicalizeResourcePath(String absoluteLocalPath)
	{
		String mointPointAbsoluteLocalPath = _properties.getMointPointAbsoluteLocalPath();
		if (!absoluteLocalPath.startsWith(mointPointAbsoluteLocalPath))
		{
			throw new VfsRuntimeException("Given absoluteLocalPath \"" + absoluteLocalPath + "\" doesn't start with mointPointAbsoluteLocalRoot \"" + mointPointAbsoluteLocalPath + "\"");
		}
		return PathUtilities.preventTrailingSeparator(absoluteLocalPath.substring(mointPointAbsoluteLocalPath.length()), _syncDbFolder.getFileService());
	}

	IVirtualFile getSyncDbFile()
	{
		return _syncDbFile;
	}

	/**
	 * Checks only one direction: every entry here must exist and be equal in compare, but extra
	 * entries in compare do not cause false.
	 */
	public boolean isEqual(SyncDb compare)
	{
    Iterator iterator = _syncDb.entrySet().iterator();
    while (iterator.hasNext())
    {
    	Map.Entry entry = (Map.Entry) iterator.next();
    	SyncEntryImpl compareEntry = (SyncEntryImpl)compare._syncDb.get(entry.getKey());
    	if (compareEntry == null)
    	{
    		return false;
    	}
      SyncEntryImpl syncEntry = (SyncEntryImpl) entry.getValue();
      if (!compareEntry.isEqual(syncEntry))
      {
      	return false;
      }
    }
		return true;
	} 

	public String toString()
	{
		if (_syncDbFile != null)
		{
			return "SyncDB[" + _syncDbFile + "]";
		}
		else
		{
			return "SyncDB[unknown stream]";
		}
	}
  
	/**
	 * The mget database is closed even when this one is not open. Persisting happens before the
	 * lock is released, and the cache entry is removed only if it still points to this instance,
	 * since a newer instance may have replaced it.
	 */
	public void close() throws IOException
	{
		if (_syncDBMget != null)
			_syncDBMget.close();
		if (!_isOpen) return;
		
		final String METHOD= "close";
		LOCATION.infoT(METHOD, "Closing SyncDB ({0}) ...", new Object[] { _syncDbFile.getAbsolutePath() });
		persist();
		_lock.release();
		_lock = null;
		synchronized (SyncDb.class)
		{
			WeakReference cachedRef = (WeakReference) _weakSyncDbs.get(_properties.getMointPointAbsoluteLocalPath());
			if (cachedRef != null && cachedRef.get() == this)
				_weakSyncDbs.remove(_properties.getMointPointAbsoluteLocalPath());
		}
		_syncDb = null;
		_isOpen = false;
	}	
	
	/**
	 * Closes first, which persists, and then deletes only the .syncdb file. Close failures are
	 * logged, not thrown.
	 */
	public boolean delete()
	{
		if (_syncDBMget != null)
			_syncDBMget.delete();
		
		try
		{
			close();
		}
		catch (IOException e)
		{
			LogUtil.logException(LOCATION, e);
		}
		final String METHOD= "delete";
		LOCATION.infoT(METHOD, "Deleting SyncDB file ({0}).", new Object[] { _syncDbFile.getAbsolutePath() });
		return _syncDbFile.delete();
	}
	
	/**
	 * Opens the mget database, takes the lock and loads the data. _isOpen is set before
	 * depersist() so that nested open() calls made during replay return at once. A load failure is
	 * rethrown unchecked.
	 */
	public void open() throws VfsRuntimeException
	{
		if (_isOpen) return;
		getSyncDbMget();
	    
		final String METHOD= "open";
		LOCATION.infoT(METHOD, "Opening SyncDB ({0}) ...", new Object[] { _syncDbFile });
		
		IVirtualFile lockFile = getFileService().constructFile(_syncDbFile.getAbsolutePath() + LOCK_SUFFIX);
		try
		{
			// If the IPC lock throws IllegalStateException, Windows falls back to an output-stream
			// lock, and other platforms rethrow.
			_lock = new IpcSecuredFileLock(lockFile);
		}
		catch (IllegalStateException ise)
		{
			// Fall back to a file output stream lock on Windows only
			if (Platform.getPlatform().getPlatformType().equals(PlatformType.WINDOWS))
				_lock = new FileOutputStreamSecuredFileLock(lockFile);
			else
				throw ise;
		}
		
		_isOpen = true;
		try
		{
			depersist();
		}
		catch (VfsException e)
		{
			throw new VfsRuntimeException("Failed to depersist SyncDB " + _syncDbFile + ".", e);
		}
	}
	
  /**
   * @see SyncDB#resourcePaths()
   */
  public Iterator resourcePaths() {
    return new Iterator() {
        private Iterator _internalIterator = Collections.unmodifiableSet(_syncDb.keySet()).iterator();
        
        public boolean hasNext() {
          return _internalIterator.hasNext();
        }

        public Object next() {
          StringBuffer buf = new StringBuffer();
          
          buf.append(_properties.getMointPointAbsoluteLocalPath())
             .append(_internalIterator.next());
            
          return buf.toString();
        }

        public void remove() {
          _internalIterator.remove();
        }
      };
    }
  
	/**
	 * Opened lazily with the config folder and the raw root; both must be set before the first
	 * call.
	 */
	public SyncDBMget getSyncDbMget() {
		if (_syncDBMget == null) {
			_syncDBMget = SyncDbMget.open(_configFolder,_mountPointAbsoluteLocalRoot);
		}
		return _syncDBMget;
	}
	
  /**
   * Writes a small UTF-8 XML file that maps the mount point id to its root and server URL,
   * replacing any earlier copy.
   */
  private void createInfoFile(IVirtualFile syncDbFolder, String mointPointId, String mountPointAbsoluteLocalRoot, String serverUrl)
  	throws FileNotFoundException
  {
		IVirtualFile infoFile = getFileService().constructFile(syncDbFolder, mointPointId + MAPPING_SUFFIX);
		OutputStream infoOutputStream =
		  getFileService().constructFileOutputStream(infoFile);
		PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(infoOutputStream, Charset.forName("UTF-8")));
		printWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		printWriter.println("<syncDbInfo");
		printWriter.print("\tid=\"" + mointPointId + "\" ");
		printWriter.print("mountPointAbsoluteLocalRoot=\"" + mountPointAbsoluteLocalRoot + "\" ");
		printWriter.println("serverUrl=\"" + serverUrl + "\"");
		printWriter.println("/>");
		printWriter.close();
  } 

  
	/**
	 * Wraps a LazyJournal file named "<id>.syncdb.<millis>.journal" and counts the changes
	 * recorded. Every 16384th change triggers a full persist of the outer database, and that
	 * persist discards this journal through onDiscardChanges.
	 */
	class LimitedJournal implements ISyncDbChanges
	{
	  private final Location LOCATION = Location.getLocation(LimitedJournal.class);

		private ISyncDbChanges _journal =
			new LazyJournal(getFileService().constructFile(_syncDbFile.getAbsolutePath() + "." + System.currentTimeMillis() + ".journal"));
		private int _entriesJournaled;
		
	  private static final int MAX_ENTRIES_PER_JOURNAL = 16384;
	  
		private boolean _recordChanges = true;

	  private boolean _hasChanged;
		
		private void changed() { _hasChanged = true; }

		private void entryDone()
		{
			// The counter is reset only after a successful persist. After a failure it keeps
			// counting, so the next attempt comes at 32768.
			if (++_entriesJournaled % MAX_ENTRIES_PER_JOURNAL == 0)
			{
				final String METHOD = "entryDone";
				LOCATION.infoT(METHOD, "Maximum number of entries in journal reached ({0}), persisting SyncDB and deleting journal file.", new Object[] { new Integer(_entriesJournaled) });
				try
				{
					SyncDb.this.persist();
					_entriesJournaled = 0;
				}
				catch (IOException e)
				{
					LogUtil.logException(LOCATION, e);
					LOCATION.errorT(METHOD, "Persisting failed, leaving journal open for another " + MAX_ENTRIES_PER_JOURNAL + " entries.");
				}
			}
		}

		public void onChangeEntry(SyncEntryImpl syncEntry)
		{
			changed();

			// With recording off, the change still marks hasChanged but nothing is written to the
			// journal file.
			if (_recordChanges)
			{
			  _journal.onChangeEntry(syncEntry);
				entryDone();
			}
		}

		public void onCreateEntry(SyncEntryImpl syncEntry)
		{
			changed();
			
			if (_recordChanges)
			{
				_journal.onCreateEntry(syncEntry);
				entryDone();
			}
		}

		public void onDeleteEntry(String localPath)
		{
			changed();
			
			if (_recordChanges)
			{
				_journal.onDeleteEntry(localPath);
				entryDone();
			}
		}

		public void onNoMoreChanges()
		{
			_journal.onNoMoreChanges();
		}

		public void onDiscardChanges()
		{
			_journal.onDiscardChanges();
			_hasChanged = false; // reset 'hasChanged' - may be used for further journaling
		}

		public void setRecordChanges(boolean record)
		{
			_recordChanges = record;
		}

	  public boolean hasChanged()
	  {
	  	return _hasChanged;
	  }
	}
}
