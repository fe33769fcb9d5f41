/*
 * Keeps a per-mount-point sync database: a TreeMap from mount-point-relative paths to sync
 * entries, loaded from and saved to a binary file in a ".syncdbs" folder under the config folder.
 * The static open returns one shared instance per canonicalized mount root through weak
 * references. The instance open takes a lock file, reads the database file, and lets
 * LazyJournalMget import leftover journal files back into the map through this class's change
 * handlers. createEntry and removeEntry report to a LimitedJournal, which appends to a journal
 * file and forces a full persist every 16384 recorded changes. close persists, releases the lock
 * and drops the map.
 */
package com.dranero.dtr.client.lib.vfs.syncdb.internal.mget;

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
import com.dranero.dtr.client.lib.vfs.syncdb.SyncDBMget;
import com.dranero.dtr.client.lib.vfs.syncdb.SyncEntryMget;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class SyncDbMget extends PersistableContainer implements ISyncDbChangesMget,
		SyncDBMget
{
	private static final Location LOCATION = Location.getLocation(SyncDbMget.class);
	/**
	 * Written as the first byte by persist(DataOutputStream) and checked by depersist; any other
	 * value makes depersist throw IllegalStateException.
	 */
	private static final short
		SYNCDB_VERSION = 1;
	
	/**
	 * Set in open() before depersisting, because the journal import calls onChangeEntry and
	 * onCreateEntry, which reach getEntry and so open() again; the flag makes those nested calls
	 * return at once. Cleared only by close.
	 */
	private boolean _isOpen;
	
	/**
	 * The database file is "<mount point id>.syncdbM" and the lock file is that path plus ".lock".
	 * The info file is "<id>.xml". A ".newM" file is a complete replacement written by persist
	 * that has not yet been swapped in.
	 */
	private static final String
		LOCK_SUFFIX = ".lock",
		SYNCDB_FOLDER = ".syncdbs",
		SYNCDB_SUFFIX = ".syncdbM",
		MAPPING_SUFFIX = ".xml",
		NEW_SUFFIX = ".newM";

	TreeMap _syncDb = new TreeMap();

	private IVirtualFile _syncDbFile;
	/**
	 * Receives every change made through createEntry and removeEntry, and is handed to new
	 * entries. depersist replaces it with the journal built for the freshly loaded entries.
	 */
	private ISyncDbChangesMget _journal;
	/**
	 * Held from open() until close().
	 */
	private IFileLock _lock;
	private IVirtualFile _syncDbFolder;
	private SyncDbPropertiesMget _properties;							// info on this syncDB: mountPointAbsoluteLocalRoot and identifier
	/**
	 * Set by the change handlers used during journal import; createEntry and removeEntry only mark
	 * the journal, which hasChanged also checks.
	 */
	private boolean _hasChanged;

	/**
	 * Maps a canonical mount root to a WeakReference of its database. Access is guarded by the
	 * class lock, through the static synchronized open and the synchronized block in close.
	 * Because the reference is weak, an unused database can be collected, and finalize then closes
	 * it.
	 */
	private static Map _weakSyncDbs = new HashMap();
	
	/**
	 * Persists and releases the lock if a collected instance is still open; close does nothing if
	 * it was already closed.
	 */
	protected void finalize() throws Throwable
	{
		close();
	}
	
	/**
	 * Opens a sync database.
	 * 
	 * @param configFolder
	 *            the folder to store the SyncDB
	 * @param mountPointAbsoluteLocalRoot
	 *            the mount point to create a SyncDB for
	 * @return a SyncDB for the specified mount points, newly created or opened
	 */
	public static synchronized SyncDbMget open(IVirtualFile configFolder,String mountPointAbsoluteLocalRoot)
	{
		// The same canonical form is used as the cache key, hashed for the file names, and stored
		// in the properties that close later uses to find the cache entry.
		String canonicalizedMountPointAbsoluteLocalRoot = PathUtilities.preventTrailingSeparator(mountPointAbsoluteLocalRoot,true);
		WeakReference weakReference = (WeakReference) _weakSyncDbs.get(canonicalizedMountPointAbsoluteLocalRoot);
		// A cleared reference counts as absent, so a fresh instance is built and its reference
		// replaces the stale one.
		SyncDbMget existingSyncDb = weakReference != null ? (SyncDbMget) weakReference.get() : null;
		if(existingSyncDb != null) {
			return existingSyncDb;
		}
		IVirtualFile syncDbFolder = configFolder.getFileService().constructFile(configFolder,SYNCDB_FOLDER);
		SyncDbMget syncDb = new SyncDbMget(syncDbFolder,canonicalizedMountPointAbsoluteLocalRoot);
		// The instance is opened before it is cached, so a VfsRuntimeException from open leaves no
		// cache entry behind.
		syncDb.open();
		_weakSyncDbs.put(canonicalizedMountPointAbsoluteLocalRoot,new WeakReference(syncDb));
		return syncDb;
	}

	/**
	 * Returns the hex form of the MD5 digest of the canonical root's UTF-8 bytes, which serves as
	 * the base name of every file this class creates. Any failure, such as a missing algorithm, is
	 * rethrown as VfsRuntimeException.
	 */
	public static String getMountPointId(String mountPointAbsoluteLocalRoot)
	{
		String canonicalizedMountPointAbsoluteLocalRoot = PathUtilities.preventTrailingSeparator(mountPointAbsoluteLocalRoot,true);
		byte[] md5Bytes;
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			md5Bytes = digest.digest(canonicalizedMountPointAbsoluteLocalRoot.getBytes("UTF-8"));

		} catch (Exception e)
		{
			throw new VfsRuntimeException(
				"Failed to compute mount point ID (" + e.getMessage() + ").",e);
		}
		return Encoder.toHexString(md5Bytes);
	}

	public SyncDbPropertiesMget getProperties()
	{
		return _properties;
	}
	
	/**
	 * Creates a new info file which maps hex ids back to mount points for administrators
	 *
	 * @param syncDbFolder folder to place the info file in
	 * @param mointPointId mapping hex ID the info is given for
	 * @param mountPointAbsoluteLocalRoot absolute, local path of mount root to write info file for
	 * @throws FileNotFoundException if file cannot be created
	 */
	private void createInfoFile(IVirtualFile syncDbFolder, String mointPointId, String mountPointAbsoluteLocalRoot) throws FileNotFoundException
	{
		IVirtualFile infoFile = getFileService().constructFile(syncDbFolder, mointPointId + MAPPING_SUFFIX);
		OutputStream infoOutputStream = getFileService().constructFileOutputStream(infoFile);
		PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(infoOutputStream, Charset.forName("UTF-8")));

		printWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		printWriter.println("<syncDbInfo");
		printWriter.print("\tid=\"" + mointPointId + "\" ");
		printWriter.print("mountPointAbsoluteLocalRoot=\"" + mountPointAbsoluteLocalRoot + "\" ");
		printWriter.println("/>");

		printWriter.close();
	}
	
	/**
	 * The order matters here: _syncDbFolder and _syncDbFile must be set before the LimitedJournal
	 * is built, because its field initializer derives the journal file name from _syncDbFile
	 * through getFileService(). A failure to write the info file is only logged.
	 */
	private SyncDbMget(IVirtualFile syncDbFolder, String canonicalizedMountPointAbsoluteLocalRoot)
	{
		_syncDbFolder = syncDbFolder;
		_properties = new SyncDbPropertiesMget(canonicalizedMountPointAbsoluteLocalRoot);

		syncDbFolder.mkdirs(); // make sure folder exists

		// create info file showing mapping from MD5 hex to mount point
		String mointPointId = getMountPointId(canonicalizedMountPointAbsoluteLocalRoot);
		try
		{
			createInfoFile(syncDbFolder, mointPointId, canonicalizedMountPointAbsoluteLocalRoot);
		} catch (FileNotFoundException e)
		{
			LogUtil.logException(LOCATION, e);
		}
	
		_syncDbFile = getFileService().constructFile(syncDbFolder,mointPointId + SYNCDB_SUFFIX);
		
		_journal = new LimitedJournal();
	}

	IVirtualFile getSyncDbFile() {
		return _syncDbFile;
	}

	/**
	 * The current journal is finished first. A new journal is then created before the file is
	 * read, because the loaded entries are constructed with it, and it becomes the live journal
	 * only after the journal import and touch-time correction have run against the loaded map.
	 */
	private void depersist() throws VfsException {

		//close Journal to have a stable state for the next steps...
		_journal.onNoMoreChanges();


		ISyncDbChangesMget futureJournal = new LimitedJournal();
		depersistSyncDb(futureJournal);

		//synchronize SyncDB and Journal entries
		LazyJournalMget.importAndDeleteJournals(this,futureJournal);

		TouchTimeConsistencyMget.getInstance().correctTouchTimesAfterDepersisting(this);

		//new journal
		_journal = futureJournal;

	}

	private void depersistSyncDb(final ISyncDbChangesMget futureJournal) throws VfsException {
		final String METHOD = "depersistSyncDb";

		//Maybe last session was not correctly closed after introducing the new sync db file.
		try {
			// persist renames its output to ".newM" only after writing it completely, so a
			// leftover ".newM" holds a full database. It replaces the old file before reading; if
			// the swap fails, open fails.
			IVirtualFile temporaryNewFile = getFileService().constructFile(_syncDbFile.getAbsolutePath() + NEW_SUFFIX);
			replaceSyncDbFileWithNewFileIfNecessary(temporaryNewFile); 
		} catch (IOException e) {
			throw new VfsException("Previous session was not closed correctly and repair did not work - maybe locked file (" + e.getMessage() + ").",e);
		}

		// A missing or zero-length file means the map starts empty.
		if (!(_syncDbFile.isFile() && _syncDbFile.length() != 0)) {
			
			LOCATION.infoT(METHOD,"SyncDB file ({0}) does not yet exist, creating new SyncDB in memory.",new Object[] {_syncDbFile});
			return;
		}

		LOCATION.infoT(METHOD,"Depersisting SyncDB from file ({0}) ...",new Object[] {_syncDbFile});
		DataInputStream dataInputStream = null;
		try
		{
			dataInputStream = new DataInputStream(getFileService().constructFileInputStream(_syncDbFile));
			// The "SYNCDB" id yields a throwaway SyncDbMget whose map is filled through
			// onNextChild; only that map is kept. Entries are tied to the new journal, and any
			// unknown id yields null.
			IDepersistFactory childrenFactory = new IDepersistFactory()
			{
				public IPersistable newInstance(String id)
				{
					IPersistable persistable;
					
					if("SYNCDB".equals(id))
					{
						persistable = new SyncDbMget(_syncDbFolder,_properties.getMointPointAbsoluteLocalPath());
					}
					else if("SYNCENTRY-MGET".equals(id))
					{
						persistable = new SyncEntryImplMget(futureJournal,_properties);
					}
					else if("SYNCDB_PROPERTIES-MGET".equals(id))
					{
						persistable = new SyncDbPropertiesMget(_properties.getMointPointAbsoluteLocalPath());
					}
					else
					{
						persistable = null;
					}
					return persistable;
				}
			};

			// The cast assumes the stream's root object was created under the "SYNCDB" id.
			SyncDbMget depersistedSyncDb = (SyncDbMget) new RootContainer(childrenFactory).depersist(
				dataInputStream);
			
			_syncDb = depersistedSyncDb._syncDb;
		} catch (IOException e)
		{
			LOCATION.errorT(METHOD,"Exception occured: ", new Object[] {e.getMessage()});

			throw new VfsException("Failed to depersist SyncDB from file "+_syncDbFile+".",e);
		}finally {
			// A failure to close the stream is only logged, so it does not hide a result or an
			// exception from the read.
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException e) {
					LOCATION.errorT(METHOD,"Exception occured: ", new Object[] {e.getMessage()});
					LogUtil.logException(LOCATION, e);
				}
				dataInputStream = null;
			}
		}
	}

	/**
	 * Writes only if the map exists and either something changed or the file is missing. The data
	 * goes to a temp file, which is renamed to ".newM" and then swapped in. The journal is
	 * discarded and the flag cleared only after the swap succeeds, so on any exception the journal
	 * file still holds the changes.
	 */
	public void persist()throws IOException
	{
		final String METHOD = "persist";
		if(_syncDb != null && (this.hasChanged() || !_syncDbFile.exists()))
		{
			IVirtualFile newFile = getFileService().constructFile(_syncDbFile.getAbsolutePath() + NEW_SUFFIX);
			// The temp file is created in the same folder as the ".newM" target, so the rename
			// stays within one directory.
			IVirtualFile tempFile = getFileService().createTempFile("dtr-syncdb-mget", ".tmp", newFile.getParentFile());
			DataOutputStream dataOutputStream = new DataOutputStream(getFileService().constructFileOutputStream(tempFile));
			try
			{
				new RootContainer(this).persist(dataOutputStream);
			}finally {
				try {
					dataOutputStream.close();
				} catch (IOException e) {
					LOCATION.errorT(METHOD,"Exception occured when closing file: ", new Object[] {e.getMessage()});
					LogUtil.logException(LOCATION, e);
				}
			}	

			if(!tempFile.renameTo(newFile)) {
				throw new IOException("Could not rename persisted temp file to \"" + newFile + "\".");
			}
			
			// Use new file
			replaceSyncDbFileWithNewFileIfNecessary(newFile);

			_journal.onDiscardChanges();
			_hasChanged = false;
		}
		else
		{
			LOCATION.infoT(METHOD,"Skipped persisting of {0} - no changes made.",new Object[]{this});
		}
	}

	/**
	 * Does nothing if newFile is absent. Otherwise it deletes the current file and renames newFile
	 * into its place. If the process stops between these steps, the ".newM" file remains and
	 * depersistSyncDb completes the swap on the next open.
	 */
	private void replaceSyncDbFileWithNewFileIfNecessary(IVirtualFile newFile)
			throws IOException {
		final String METHOD = "replaceSyncDbFileWithNewFileIfNecessary";
		
		if (!newFile.exists()) {
			LOCATION.infoT(METHOD,"Ignoring silently: new file {0} does not exist.",new Object[] {newFile});
			return;
		}
		
		if (_syncDbFile.exists() && !_syncDbFile.delete()) {
			String message = "Could not delete original SyncDB file '"+_syncDbFile.getAbsolutePath()+"'.";
			LOCATION.errorT(METHOD, message);
			throw new IOException(message);
		}

		if(!newFile.renameTo(_syncDbFile)) {
			String message ="Could not rename new SyncDB file '"+newFile.getAbsolutePath()+"' to actual name '"+_syncDbFile.getAbsolutePath()+"'.";
			LOCATION.errorT(METHOD, message);
			throw new IOException(message);
		}
		_syncDbFile.setReadOnly();
	}
	
	private IFileService getFileService() {
		return _syncDbFolder.getFileService();
	}

	//	ISyncDbChanges //

	public void onChangeEntry(SyncEntryImplMget syncEntry)
	{
		_hasChanged = true;
		final String METHOD = "onChangeEntry";
		SyncEntryImplMget formerEntry = (SyncEntryImplMget) getEntry(syncEntry.getAbsoluteLocalPath());
		if(formerEntry == null)
		{
			LOCATION.warningT(METHOD,"+ Expected sync entry does not exist - creating {0}.",new Object[]{syncEntry});
		}
		else if(formerEntry.getLocalLastModified() > syncEntry.getLocalLastModified())
		{
			LOCATION.errorT(METHOD,"Current entry ({0}) is newer than entry to update ({1}) - discarding journaled entry.",new Object[] {formerEntry,syncEntry});
			return;
		}
		else
		{
			LOCATION.debugT(METHOD,"+ Updating {0}",new Object[]{syncEntry});
		}
		put(syncEntry);
	}

	private void put(SyncEntryImplMget syncEntry)
	{
		_syncDb.put(syncEntry.getMountPointRelativeLocalPath(),syncEntry);
	}

	/**
	 * Applies the same timestamp rule as onChangeEntry, but expects the entry to be absent.
	 */
	public void onCreateEntry(SyncEntryImplMget syncEntry)
	{
		_hasChanged = true;
		final String METHOD = "onCreateEntry";
		SyncEntryImplMget formerEntry = (SyncEntryImplMget) getEntry(syncEntry.getAbsoluteLocalPath());
		if(formerEntry != null)
		{
			if(formerEntry.getLocalLastModified() > syncEntry.getLocalLastModified())
			{
				LOCATION.errorT(METHOD,"+ Sync entry already exists ({0}) and is newer then entry to update ({1}) - discarding journaled entry.",new Object[] {formerEntry,syncEntry});
				return;
			}
			LOCATION.warningT(METHOD,"+ Older sync entry already exists - updating {0}.",new Object[]{syncEntry});
		}
		else
		{
			LOCATION.debugT(METHOD,"+ Creating {0}",new Object[]{syncEntry});
		}
		put(syncEntry);
	}

	/**
	 * localPath is used directly as a map key, without canonicalizing; removeEntry journals the
	 * already-canonical relative path.
	 */
	public void onDeleteEntry(String localPath)
	{
		_hasChanged = true;
		final String METHOD = "onDeleteEntry";
		Object syncEntry = _syncDb.remove(localPath);
		if(syncEntry == null)
		{
			LOCATION.warningT(METHOD,"+ Sync entry for ''{0}'' does not exist - ignoring.",new Object[]{localPath});
		}
		else
		{
			LOCATION.debugT(METHOD,"+ Deleting sync entry for ''{0}''.",new Object[]{localPath});
		}
	}

	public void onNoMoreChanges()
	{
		//No point as journal is used only for keeping changes we got from depersisting
		throw new UnsupportedOperationException("Unexpected call as SyncDb implements ISyncDbChanges only for depersisting.");
	}

	public void onDiscardChanges()
	{
		throw new UnsupportedOperationException("Deletion of SyncDB must be done with explicit delete() method!");
	}

	public void setRecordChanges(boolean recordChanges)
	{
		//No point as journal is used only for keeping changes we got from depersisting
		throw new UnsupportedOperationException();
	}

	
	/**
	 * This is true after createEntry or removeEntry too, since those mark only the journal, so
	 * persist still writes in that case.
	 */
	public boolean hasChanged()
	{
		return _hasChanged || _journal.hasChanged();
	}

	//	IPersistable //
	
	public String getId()
	{
		return "SYNCDB";
	}
	
	/**
	 * Only feeds the log line at the end of depersist; it is reset on each call.
	 */
	private int depersistedEntries;
	
	/**
	 * Called for each child read from the stream. Entries go into the map, and the stored
	 * properties child is ignored because this instance keeps the properties built in its
	 * constructor.
	 */
	protected void onNextChild(IPersistable child)
	{
		final String METHOD = "onNextChild";
		if(child instanceof SyncEntryImplMget)
		{
			SyncEntryImplMget syncEntry  = (SyncEntryImplMget) child;
			LOCATION.debugT(METHOD,"+ Updated SyncDB with {0}.",new Object[] {syncEntry});
			put(syncEntry);
			++depersistedEntries;
		}
		else if(!(child instanceof SyncDbPropertiesMget))
		{
			LOCATION.warningT(METHOD,"+ Skipping unknown child ''{0}''.",new Object[] {child});
		}
		
	}

	/**
	 * The version check throws IllegalStateException, which is not an IOException, so it passes
	 * through depersistSyncDb's IOException handler unchanged.
	 */
	public IPersistable depersist(DataInputStream dataInputStream,IDepersistFactory childrenFactory)throws IOException
	{
		final String METHOD = "depersist";
		LOCATION.entering(METHOD);
		long start=System.currentTimeMillis();
		try
		{
			LOCATION.infoT(METHOD,"Depersisting {0} ...",new Object[] {this});
			byte version = dataInputStream.readByte();
			if(version != SYNCDB_VERSION)
			{
				throw new IllegalStateException("Unsupported sync DB format ("+version+"), get latest DTR client.");
			}
			LOCATION.pathT(METHOD,"depersisting children ...");
			depersistedEntries=0;
			return super.depersist(dataInputStream,childrenFactory);
		} finally
		{
			long end=System.currentTimeMillis();
			LOCATION.infoT(METHOD,"Depersisted {0} entries in {1} ms.",new Object[] {new Integer(depersistedEntries),new Long(end-start)});
			LOCATION.exiting();
		}
	}

	/**
	 * Writes the version byte, then the properties, then the entries in sorted key order, then the
	 * end marker; depersist reads the same layout back.
	 */
	public void persist(DataOutputStream dataOutputStream)throws IOException
	{
		final String METHOD = "persist";
		LOCATION.entering(METHOD);
		long start=System.currentTimeMillis();
		try
		{
			LOCATION.infoT(METHOD,"Persisting {0} ...",new Object[] {this});
			dataOutputStream.writeByte(SYNCDB_VERSION);
			persistChild(dataOutputStream,_properties);
			LOCATION.pathT(METHOD,"Persisting children ...");
			Iterator iterator = _syncDb.keySet().iterator();
			while (iterator.hasNext()) {
				String path = (String) iterator.next();
				SyncEntryImplMget syncEntry = (SyncEntryImplMget) _syncDb.get(path);
				persistChild(dataOutputStream,syncEntry);
			}
			persistNoMoreChildren(dataOutputStream);
		} finally
		{
			long end=System.currentTimeMillis();
			LOCATION.infoT(METHOD,"Persisted {0} entries in {1} ms.",new Object[] {new Integer(_syncDb.size()),new Long(end-start)});
			LOCATION.exiting();
		}
	}

	//	SyncDB //
	
	public SyncEntryMget createEntry(String absoluteLocalPath)
	{
		open();
		final String METHOD = "createEntry";
		String mountPointRelativeLocalPath = canonicalizeResourcePath(absoluteLocalPath);
		SyncEntryImplMget syncEntry = (SyncEntryImplMget) _syncDb.get(mountPointRelativeLocalPath);
		if(syncEntry != null)
		{
			LOCATION.warningT(METHOD,"+ {0} already exists - returning existing.",new Object[] {syncEntry});
		}
		else
		{
			syncEntry = new SyncEntryImplMget(_journal,_properties,mountPointRelativeLocalPath);
			_syncDb.put(mountPointRelativeLocalPath,syncEntry);
			LOCATION.debugT(METHOD,"+ Created {0}.",new Object[]{syncEntry});
			_journal.onCreateEntry(syncEntry);
		}

		return syncEntry;
	}

	/**
	 * Returns null when no entry exists. A path outside the mount root throws VfsRuntimeException.
	 */
	public SyncEntryMget getEntry(String localPath)
	{
		open();
		localPath = canonicalizeResourcePath(localPath);
		return (SyncEntryMget) _syncDb.get(localPath);
	}

	/**
	 * The delete is journaled even when no entry existed.
	 */
	public void removeEntry(String localPath)
	{
		final String METHOD = "removeEntry";
		open();
		localPath = canonicalizeResourcePath(localPath);

		Object syncEntry = _syncDb.remove(localPath);
		if(syncEntry == null)
		{
			LOCATION.warningT(METHOD,"Ignoring try to remove not existing sync entry for {0}.",new Object[] {localPath});
		}
		else
		{
			LOCATION.debugT(METHOD,"+ Removed {0}",new Object[]{syncEntry});
		}

		_journal.onDeleteEntry(localPath);
	}

	private String canonicalizeResourcePath(String absoluteLocalPath) {
		String mointPointAbsoluteLocalPath = _properties.getMointPointAbsoluteLocalPath();
		if(!absoluteLocalPath.startsWith(mointPointAbsoluteLocalPath)){
			throw new VfsRuntimeException("Given absoluteLocalPath \""+absoluteLocalPath+"\" doesn't start with mointPointAbsoluteLocalRoot \""+mointPointAbsoluteLocalPath+"\"");
		}
		if(absoluteLocalPath.length() == mointPointAbsoluteLocalPath.length()){
			return PathUtilities.LOCAL_SEPARATOR;
		}
		return PathUtilities.assureTrailingSeparator(absoluteLocalPath.substring(mointPointAbsoluteLocalPath.length()),true);
	}

	/**
	 * Checks only that every entry of this database exists in second and that
	 * SyncEntryImplMget.isEqual holds for it; entries present only in second are not examined.
	 */
	public boolean isEqual(SyncDbMget second) {
		Iterator firstEntries = _syncDb.entrySet().iterator();
		while(firstEntries.hasNext()) {
			Map.Entry firstEntry = (Map.Entry) firstEntries.next();
			SyncEntryImplMget secondValue = (SyncEntryImplMget) second._syncDb.get(firstEntry.getKey());
			if(secondValue == null) {
				return false;
			}
			SyncEntryImplMget firstValue = (SyncEntryImplMget) firstEntry.getValue();
			if(!secondValue.isEqual(firstValue)) {
				return false;
			}
		}
		return true;
	}
	
	public String toString() {
		if (_syncDbFile != null) {
			return "SyncDB["+_syncDbFile+"]";
		}
		return "SyncDB[unknown stream]";
	}
	
	/**
	 * Persists before releasing the lock; if persist throws, the database stays open and keeps the
	 * lock. The cache entry is removed only if it is cleared or points to this instance, so a
	 * newer instance for the same root stays cached.
	 */
	public void close() throws IOException
	{
		if (!_isOpen) return;
		final String METHOD = "close";
		LOCATION.infoT(METHOD,"Closing SyncDB ({0}) ...",new Object[] {_syncDbFile.getAbsolutePath()});
		persist();
		_lock.release();
		_lock = null;
		synchronized (SyncDbMget.class)
		{
			WeakReference ownReference = (WeakReference) _weakSyncDbs.get(_properties.getMointPointAbsoluteLocalPath());
			Object referenced = ownReference != null ? ownReference.get() : null;
			if (ownReference != null && (referenced == null || referenced == this))
			{
				_weakSyncDbs.remove(_properties.getMointPointAbsoluteLocalPath());
			}
		}
		_syncDb = null;
		_isOpen = false;
	}

	
	/**
	 * A failure to close is only logged, and the database file is deleted anyway. Returns the
	 * result of that delete.
	 */
	public boolean delete()
	{
		//make sure we free ressources
		try
		{
			close();
		} catch (IOException e)
		{
			LogUtil.logException(LOCATION,e);
		}
		final String METHOD = "delete";
		LOCATION.infoT(METHOD,"Deleting SyncDB file ({0}).",new Object[] {_syncDbFile.getAbsolutePath()});
		return _syncDbFile.delete();
	}
	
	/**
	 * The lock file sits next to the database file. If IpcSecuredFileLock throws
	 * IllegalStateException, Windows falls back to FileOutputStreamSecuredFileLock, while other
	 * platforms rethrow. A VfsException from depersist becomes VfsRuntimeException.
	 */
	public void open() throws VfsRuntimeException
	{
		if(_isOpen)
		{
			return;
		}
		final String METHOD = "open";
		LOCATION.infoT(METHOD,"Opening SyncDB ({0}) ...",new Object[] {_syncDbFile});
		IVirtualFile lockFile = getFileService().constructFile(_syncDbFile.getAbsolutePath() + LOCK_SUFFIX);
		try
		{
			_lock = new IpcSecuredFileLock(lockFile);
		} catch(IllegalStateException e1)
		{
			if (Platform.getPlatform().getPlatformType().equals(PlatformType.WINDOWS))
			{	
				_lock = new FileOutputStreamSecuredFileLock(lockFile);
			}
			else throw e1;
		}

		_isOpen = true;
		
		try
		{
			depersist();
		} catch (VfsException e)
		{
			throw new VfsRuntimeException("Failed to depersist SyncDB "+_syncDbFile+".",e);
		}
	}

	/**
	 * Yields absolute paths in sorted order by prefixing each key with the mount root, so each
	 * path ends with a separator. The iterator reads the live key set.
	 */
	public Iterator resourcePaths() {
		return new Iterator() {

			private Iterator _internalIterator = Collections.unmodifiableSet(_syncDb.keySet()).iterator(); 
			
			public boolean hasNext() {
				return _internalIterator.hasNext();
			}

			public Object next() {
				return _properties.getMointPointAbsoluteLocalPath()+_internalIterator.next();
			}

			public void remove() {
				_internalIterator.remove();
			}
			
		};
	}

	/**
	 * Uses the sync time that getLastRemoteSyncTime finds for the path and collects the subtree
	 * entries, including the path itself, that were synced earlier. Negative (locked) times are
	 * skipped. Example: with a reference time of 100, times 80, -5 and 120 give only the first.
	 */
	public String [] getAncientDescendants(String absoluteLocalPath) {

		long serversideSyncTime = getLastRemoteSyncTime(absoluteLocalPath);
		String canonicalPath = canonicalizeResourcePath(absoluteLocalPath);

				
		SortedMap descendants = _syncDb.subMap(canonicalPath,canonicalPath+'\uFFFF');
		ArrayList earlierSyncedPaths = new ArrayList(descendants.size());
		Iterator iterator = descendants.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			SyncEntryMget syncEntry = (SyncEntryMget)entry.getValue();

			long remoteSyncTime = syncEntry.getRemoteSyncTime();
			if(remoteSyncTime < 0) {
				continue;
			}

			if(remoteSyncTime < serversideSyncTime) {
				earlierSyncedPaths.add(PathUtilities.preventTrailingSeparator(syncEntry.getAbsoluteLocalPath(),true));
			}

		}

		return (String [])earlierSyncedPaths.toArray(new String [earlierSyncedPaths.size()]);

	}

	/**
	 * Collects the paths in the subtree, including the path itself, whose remote sync time is
	 * negative, with the trailing separator removed.
	 */
	public String [] getLockedDescendants(String absoluteLocalPath) {

		String canonicalPath = canonicalizeResourcePath(absoluteLocalPath);

		SortedMap descendants = _syncDb.subMap(canonicalPath,canonicalPath+'\uFFFF');
		ArrayList lockedSyncedPaths = new ArrayList(descendants.size());
		Iterator iterator = descendants.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			SyncEntryMget syncEntry = (SyncEntryMget)entry.getValue();

			long remoteSyncTime = syncEntry.getRemoteSyncTime();
			if(remoteSyncTime < 0) {
				lockedSyncedPaths.add(PathUtilities.preventTrailingSeparator(syncEntry.getAbsoluteLocalPath(),true));
			}
		}

		return (String [])lockedSyncedPaths.toArray(new String [lockedSyncedPaths.size()]);

	}

	/**
	 * Walks from the path up through its parents to the nearest entry and returns 0 if none is
	 * found. A negative time is returned as its absolute value: if "/a/b/c/" has no entry and
	 * "/a/b/" holds -70, the result is 70.
	 */
	public long getLastRemoteSyncTime(String absoluteLocalPath) {

		String canonicalPath = canonicalizeResourcePath(absoluteLocalPath);
		String localFileCursor = canonicalPath;
		long serversideSyncTime = 0; 
		while(localFileCursor != null) {
			SyncEntryMget syncEntry = (SyncEntryMget) _syncDb.get(localFileCursor);
			if(syncEntry != null) {
				serversideSyncTime = syncEntry.getRemoteSyncTime();
				break;
			}
			localFileCursor = PathUtilities.getParentPath(localFileCursor,true,false);
		}

		if(serversideSyncTime < 0) {
			//invalid, use old time
			serversideSyncTime = -serversideSyncTime;
		}
		
		return serversideSyncTime;

	}

	/**
	 * Clears the whole subtree, including the path itself, and then records one entry for the path
	 * with the new time. When the new time is positive, entries with a negative time are kept.
	 * Example: setting 200 on "/a" with "/a/"=150, "/a/x/"=150 and "/a/y/"=-150 removes the first
	 * two, keeps "/a/y/", and recreates "/a/" with 200.
	 */
	public void setLastRemoteSyncTime(String absoluteLocalPath, long serversideSyncTime) {

		String canonicalPath = canonicalizeResourcePath(absoluteLocalPath);
		SortedMap descendants = _syncDb.subMap(canonicalPath,canonicalPath+'\uFFFF');
		//avoid concurrent modification
		ArrayList entriesToRemove = new ArrayList(descendants.size());
		Iterator iterator = descendants.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			SyncEntryMget syncEntry = (SyncEntryMget)entry.getValue();
			
			if(serversideSyncTime > 0 && syncEntry.getRemoteSyncTime() < 0) {
				//keep locked entries
				continue;
			}

			entriesToRemove.add(syncEntry.getAbsoluteLocalPath());
			
		}

		iterator = entriesToRemove.iterator();
		while(iterator.hasNext()) {
			String localPath = (String)iterator.next();
			removeEntry(localPath);
		}

		SyncEntryMget syncEntry = getEntry(absoluteLocalPath);
		if(syncEntry == null) {
			syncEntry = createEntry(absoluteLocalPath);
		}

		syncEntry.setRemoteSyncTime(serversideSyncTime);
		
	}

		
	
	/**
	 * Wraps a LazyJournalMget file named "<db file>.<current millis>.journalM" and counts the
	 * changes it records. _hasChanged is tracked separately from recording, so changes made with
	 * recording switched off still make persist write.
	 */
	class LimitedJournal implements ISyncDbChangesMget
	{
		private final Location LOCATION = Location.getLocation(LimitedJournal.class);
		
		ISyncDbChangesMget _journal = new LazyJournalMget(getFileService().constructFile(_syncDbFile.getAbsolutePath() + "." + System.currentTimeMillis() + ".journalM"));
		private int _entriesJournaled;
		/**
		 * 16 * 1024 = 16384 changes between forced persists.
		 */
		private static final int MAX_ENTRIES_PER_JOURNAL = 16 * 1024; 
	
		private boolean _recordChanges = true;
		private boolean _hasChanged;
	
		private void changed(){_hasChanged = true;}
		
		/**
		 * At every multiple of 16384 the outer persist runs, which calls onDiscardChanges on this
		 * journal. If persist fails the counter is not reset, so the next attempt comes at 32768.
		 */
		private void entryDone()
		{
			++_entriesJournaled;
			if((_entriesJournaled % MAX_ENTRIES_PER_JOURNAL) == 0)
			{
				final String METHOD = "entryDone";
				LOCATION.infoT(METHOD,"Maximum number of entries in journal reached ({0}), persisting SyncDB and deleting journal file.",new Object[] {new Integer(_entriesJournaled)});
				try
				{
					persist();//Clears journal
					_entriesJournaled = 0;
				} catch (IOException e)
				{
					LogUtil.logException(LOCATION,e);
					LOCATION.errorT(METHOD,"Persisting failed, leaving journal open for another "+MAX_ENTRIES_PER_JOURNAL+" entries.");
				}
			}
		}
		
		public void onChangeEntry(SyncEntryImplMget syncEntry)
		{
			changed();
			if(_recordChanges)
			{	
				_journal.onChangeEntry(syncEntry);
				entryDone();
			}
		}
	
		public void onCreateEntry(SyncEntryImplMget syncEntry)
		{
			changed();
			if(_recordChanges)
			{
				_journal.onCreateEntry(syncEntry);
				entryDone();
			}
		}
	
		public void onDeleteEntry(String localPath)
		{
			changed();
			if(_recordChanges)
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
			_hasChanged = false;
		}
	
		public void setRecordChanges(boolean recordChanges)
		{
			_recordChanges = recordChanges;
		}
	
		public boolean hasChanged()
		{
			return _hasChanged;
		}
	}

}
