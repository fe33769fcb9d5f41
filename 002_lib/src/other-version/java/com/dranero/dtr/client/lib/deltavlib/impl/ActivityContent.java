package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ResourceTypeProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;
import com.dranero.dtr.client.lib.protocol.util.Encoder;

import java.io.InputStream;

// --------------------------------------------------------------------------------------

/**
 * This class serves as a container for the different members of an activity.
 */
class ActivityContent implements IActivityContent {
    //--------------------------------------------------------------------------------------
    /** empty content, will be used if an activity has no content. */
	public static final IActivityContent EMPTY_CONTENT = new ActivityContent();
	
	//--------------------------------------------------------------------------------------
	private IActivityContentMember[] resources;
	/**
	 * Each member kind has its own cursor, so walking checked-out members does not move the
	 * created or closed walk. reset() sets only these three cursors back to zero.
	 */
	private int coIndex = 0;
	private int createdIndex = 0;
	private int closedIndex = 0;
	/**
	 * The counts are fixed once by initialize() and never change. The next... methods and reset()
	 * leave them untouched.
	 */
	private int coCount = 0;
	private int createdCount = 0;
	private int closedCount = 0;
	
	
	//--------------------------------------------------------------------------------------
	/**
	 * This class manages a new collection that will be added to the checkout set of an activity.
	 * <p> The {@link ActivityContent.AddedCollection.create} method will add the new collection to the working-context of the current 
	 * session.
	 * Because the collection is new, an other session/application cannot access this collection. Therefore, it is not reasonable 
	 * to store it in the global resource manager.
	 *
	 */
	static class AddedCollection extends CollectionImpl implements ICreatedResource {
		//--------------------------------------------------------------------------------------
		/** create the new collection.
		 * 
		 * @param collectionPath - path to an non-existing collection.
		 * @return an {@link ICreatedResource} object
		 * @throws VcmFailure
		 */
		public static ICreatedResource create(int conTemplID, String collectionPath) throws VcmFailure {
			// Only InvalidPathException is translated here. A VcmFailure from mkCollection
			// propagates unchanged.
			try {
				//1. encode the collection path
				String encodedPath = Encoder.encodePath(collectionPath);
				//2. create the collection
				CollectionImpl.mkCollection(conTemplID, encodedPath);
				//3. create a representation of this new collection
				AddedCollection collection = new AddedCollection(conTemplID, encodedPath);
				//4. set the property resource-type for further checks
				IProperty typeProp = ResourceTypeProperty.TYPE_COLLECTION.toProperty("DAV", DAV.RESOURCETYPE.localName);
				// The resource type is stored on the object itself so later type checks see a
				// collection. Step 2 has already created the collection before this object exists,
				// so if encoding fails no collection is made and no object is returned.
				collection.localSetProperties(new IProperty[]{typeProp});
				//5. return the new object
				return collection;
			}
			catch(InvalidPathException ipex) {
				//translate the exception to a VcmFailure.
				throw new VcmFailure(ipex.getMessage(), ipex);
			}
		}
		
		//--------------------------------------------------------------------------------------

		private AddedCollection(int conTemplID, String encResourcePath) throws InvalidPathException {
			// May throw InvalidPathException, which create() turns into a VcmFailure.
			super(conTemplID, encResourcePath);
		}
		
		//--------------------------------------------------------------------------------------
		// methods related to resource-content
		//--------------------------------------------------------------------------------------
		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public String getXCMPath() throws VcmFailure {
			return this.getPropertyStringValue(XCM.PATH.qualifiedName);
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public ICollection getAsCollection() throws VcmFailure {
			return this;
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public boolean isCollection() throws VcmFailure {
			// A created collection always answers as a collection and never as a file. These
			// answers are fixed and do not depend on any property.
			return true;
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public IFile getAsFile() {
			return null;
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public boolean isFile() {
			return false;
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public boolean isVersioned() throws VcmFailure {
			// The resource is new and not yet checked in, so it is not a version and this always
			// returns false.
			return false;
		}
		
	}
	
	//--------------------------------------------------------------------------------------
	/**
	 * This class manages a new file that will be added to a checkout set of an activity.
	 * <p> The {@link ActivityContent.AddedFile.create} method will add the new file to the working-context of the current
	 * session.
	 * Because the file is new, an other session/application cannot access this file. Therefore, it is not reasonable 
	 * to store it in the global resource manager.
	 *
	 */
	static class AddedFile extends FileImpl implements ICreatedResource {
		//--------------------------------------------------------------------------------------
		/** create and inline the content of a new file
		 * 
		 * @param conTemplID - the id of the connection template
		 * @param filePath - path to an non-existing file.
		 * @param content - the content as inputstream
		 * @param contentType - MIME-type of the content
		 * @param contentLength - size of the content-stream
		 * @return an {@link ICreatedResource} object
		 * @throws VcmFailure
		 */
		public static ICreatedResource create(int conTemplID, String filePath, InputStream content, String contentType, long contentLength) throws VcmFailure {
			// Unlike AddedCollection.create, this method itself issues no create call. The path is
			// encoded inline and the content is handed to setContent before the type is recorded.
			try {
				//1. create a representation of this new file
				AddedFile newFile = new AddedFile(conTemplID, Encoder.encodePath(filePath));
				//2. set the content
				newFile.setContent(content, contentType, contentLength);
				//3. set the property resource-type for further checks
				IProperty typeProp = ResourceTypeProperty.TYPE_FILE.toProperty("DAV", DAV.RESOURCETYPE.localName);
				// The file resource type is stored on the object so later type checks see a file.
				newFile.localSetProperties(new IProperty[]{typeProp});
				//4. return the new object
				return newFile;
			}
			catch(InvalidPathException ipex) {
				//translate the exception to a VcmFailure.
				throw new VcmFailure(ipex.getMessage(), ipex);
			}
		}
		//--------------------------------------------------------------------------------------

		private AddedFile(int conTemplID, String encResourcePath) throws InvalidPathException {
			// May throw InvalidPathException, which create() turns into a VcmFailure.
			super(conTemplID, encResourcePath);
		}
		
		//--------------------------------------------------------------------------------------
		// methods related to resource-content
		//--------------------------------------------------------------------------------------
		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public String getXCMPath() throws VcmFailure {
			return this.getPropertyStringValue(XCM.PATH.qualifiedName);
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public ICollection getAsCollection() throws VcmFailure {
			return null;
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public boolean isCollection() throws VcmFailure {
			// A created file always answers as a file and never as a collection.
			return false;
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public IFile getAsFile() throws VcmFailure {
			return this;
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public boolean isFile() throws VcmFailure {
			return true;
		}

		//--------------------------------------------------------------------------------------
		/**
		 * {@inheritDoc} 
		 */
		public boolean isVersioned() throws VcmFailure {
			// Not checked in yet, so this is never a version.
			return false;
		}
		
	}
	
	//--------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------
	/** Creates a new file within the checkout set of an activity.
	 * <p> The new file will be created within the working-context of the current session. If another 
	 * session (by the same user or another user) want's to access the file contents, it has to be 
	 * checked in, to become a version. 
	 * 
	 * @param conTemplID - id of the current connection-template
	 * @param filePath - absolute, document root based (relative to host:port) path of the new file.
	 * @param content - an inputstream serving the initial file content
	 * @param contentType - the MIME-type of the given content
	 * @return an {@link ICreatedResource} object controlling the new resource. 
	 * @throws VcmFailure
	 */
	public static ICreatedResource createNewFile(int conTemplID, String filePath, InputStream content, String contentType, long contentLength) throws VcmFailure {
		// The path passed on is still decoded. AddedFile.create encodes it.
		return AddedFile.create(conTemplID, filePath, content, contentType, contentLength);
	}
	
	//--------------------------------------------------------------------------------------
	/** Creates a new collection within the checkout set of an activity.
	 * <p> The new collection will be created within the working-context of the current session. If another 
	 * session (by the same user or another user) want's to access the collections contents, it has to be 
	 * checked in, to become a version. 
	 * 
	 * @param conTemplID - id of the current connection-template
	 * @param collectionPath - absolute, document root based (relative to host:port) path of the new collection.
	 * @return an {@link ICreatedResource} object controlling the new resource. 
	 * @throws VcmFailure
	 */
	public static ICreatedResource createNewCollection(int conTemplID, String collectionPath) throws VcmFailure {
		// The path passed on is still decoded. AddedCollection.create encodes it.
		return AddedCollection.create(conTemplID, collectionPath);
	}
	
	//--------------------------------------------------------------------------------------
	// private initializers
	//--------------------------------------------------------------------------------------

	//--------------------------------------------------------------------------------------
	private ActivityContent() {
		// A zero-length array makes every next... method return null on the first call and every
		// count 0, so EMPTY_CONTENT needs no initialize() call.
		this.resources = new IActivityContentMember[0];
	}
	
	//--------------------------------------------------------------------------------------
	public ActivityContent(IActivityContentMember[] content) throws VcmFailure {
		// The caller's array is kept as is, not copied. The counts are taken from it once here, so
		// changing its elements later leaves the counts stale. A null array fails in initialize().
		this.resources = content;
		this.initialize();
	}
	
	//--------------------------------------------------------------------------------------
	private void initialize() throws VcmFailure {
		//count the different members.
		for(int i = 0; i < this.resources.length; i++) {
			// Closed is tested first and checked-out second, and anything else is counted as
			// created. Each member is counted exactly once, so the three counts always add up to
			// resources.length.
			if (this.resources[i].isClosedMember()) this.closedCount++;
			else if (this.resources[i].isCheckedOutMember()) this.coCount++;
			else this.createdCount++;
		}
	}
	//--------------------------------------------------------------------------------------
	// Public methods
	//--------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------
	/** Return the next resource that is checked out. 
	 * @return an {@link ICheckedOutResource} 
	 */ 
	public ICheckedOutResource nextCheckOutResource() throws VcmFailure {
		//skip all unrelated members.
		while (coIndex < this.resources.length && !this.resources[coIndex].isCheckedOutMember()) coIndex++;
		//get the member as ICheckedOutResource
		ICheckedOutResource next = null;
		// The cursor moves past the member it returns, so the next call carries on from there.
		// Example: members [closed, checked-out, created] give the checked-out one on the first
		// call, leaving coIndex at 2; the second call returns null.
		if (coIndex < resources.length) {
			next = resources[coIndex].getMemberAsCheckedOut();
			coIndex++;
		}
		// Null marks the end of the walk. Once exhausted, the method keeps returning null until
		// reset() is called.
		return next; 
	}


	//--------------------------------------------------------------------------------------
	/** Return the next resource that was created, but not yet checked in.
	 * @return an {@link ICreatedResource} 
	 */ 
	public ICreatedResource nextCreatedResource() throws VcmFailure {
		//skip all unrelated members.
		while (createdIndex < this.resources.length && !resources[createdIndex].isCreatedMember()) createdIndex++;
		//get the member as ICreatedResource 
		ICreatedResource next = null; 
		// Same cursor rule as nextCheckOutResource(), applied to created members only.
		if (createdIndex < this.resources.length) {
			next = resources[createdIndex].getMemberAsCreated();
			createdIndex++;
		}
		return next;
	}

	//--------------------------------------------------------------------------------------
	/**
	 * Return the number of resources that were created {@link ICreatedResource} but not yet checked in.
	 * 
	 * @return int
	 */
	public int createdCount() {
		// This is the total fixed at construction, not how many created members
		// nextCreatedResource() has still to return.
		return this.createdCount;
	}

	//--------------------------------------------------------------------------------------
	/**
	 * Return the number of resources that were checked-out {@link ICheckedOutResource}.
	 * 
	 * @return int
	 */
	public int checkedOutCount() {
		return this.coCount;
	}

	//--------------------------------------------------------------------------------------
	/** Reset all resources. After calling this method, all 'next...' methods will start with the first resource. 
	 */ 
	public void reset() {
		this.coIndex = 0;
		this.createdIndex = 0;
		this.closedIndex = 0;
	}

	//--------------------------------------------------------------------------------------
	/** Return the next resource that was created **and** checked-in. 
	 * @return an {@link IClosedResource} 
	 */ 
	public IClosedResource nextClosedResource() throws VcmFailure {
		//skip all unrelated members.
		while (closedIndex < this.resources.length && !resources[closedIndex].isClosedMember()) closedIndex++;
		//get the member as IClosedResource
		IClosedResource next = null; 
		// Same cursor rule as nextCheckOutResource(), applied to closed members only.
		if (closedIndex < this.resources.length) {
			next = resources[closedIndex].getMemberAsClosed();
			closedIndex++;
		}
		return next;
	}

	//--------------------------------------------------------------------------------------
	/** Return the number of resources that were created and checked-in {@link IClosedResource}.
	 * @return int 
	 */ 
	public int closedCount()  {
		return this.closedCount;
	}

}
