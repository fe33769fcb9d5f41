/*
 * Holds the members of an activity's content set and lets callers walk them by kind: checked out,
 * newly created or closed. Each kind has its own cursor over the same array, so the three walks
 * are independent, and reset rewinds all three; the per-kind counts are fixed once at
 * construction. The nested Added classes are client-side objects for newly created files,
 * collections and fusions: their create methods run the server command where there is one and
 * record the resource type as a local property, while the getNew methods only build the object.
 */
package com.dranero.dtr.client.lib.deltavlib.impl;

import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.deltavlib.DeltavException;
import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;
import com.dranero.dtr.client.lib.deltavlib.factory.CommandFactory;
import com.dranero.dtr.client.lib.deltavlib.factory.PropertyFactoryAccess;
import com.dranero.dtr.client.lib.deltavlib.impl.util.ResourceTypeProperty;
import com.dranero.dtr.client.lib.deltavlib.properties.DAV;
import com.dranero.dtr.client.lib.deltavlib.properties.IProperty;
import com.dranero.dtr.client.lib.deltavlib.xcm.IActivityContent;
import com.dranero.dtr.client.lib.deltavlib.xcm.IClosedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICommandResponse;
import com.dranero.dtr.client.lib.deltavlib.xcm.ICreatedResource;
import com.dranero.dtr.client.lib.deltavlib.xcm.XCM;

import java.io.InputStream;

class ActivityContent implements IActivityContent {
	/**
	 * Shared instance with no members, used as the default before any content has been loaded.
	 */
	public static final IActivityContent EMPTY_CONTENT = new ActivityContent();

	static class AddedCollection extends CollectionImpl implements
			ICreatedResource {
		/**
		 * Creates the collection on the server first and throws a DeltavException carrying the
		 * response status if that fails, so no object is built for a collection that does not
		 * exist.
		 */
		public static ICreatedResource create(
				IConnectionIdentifier connectionID, String collectionPath)
				throws VcmFailure {
			ICommandResponse response = CommandFactory
					.createCreateCollectionCommand(collectionPath).execute(
							connectionID);

			if (!response.successful())
				throw new DeltavException(response.getStatusMessage(),
						response.getStatusCode(), response.getFailureMessage());

			// The path is encoded here, while the constructor itself takes the path as given.
			AddedCollection collection = new AddedCollection(connectionID,
					Encoder.encodePath(collectionPath));
			// The resource type is set locally so the object carries its type without reading it
			// back.
			IProperty typeProp = ResourceTypeProperty.TYPE_COLLECTION
					.toProperty("DAV", DAV.RESOURCETYPE.localName);
			collection.localSetProperties(new IProperty[] { typeProp });

			return collection;
		}

		private AddedCollection(IConnectionIdentifier connectionID,
				String encResourcePath) throws InvalidPathException {
			super(connectionID, encResourcePath);
		}

		public String getXCMPath() throws VcmFailure {
			return getPropertyStringValue(XCM.PATH);
		}

		public ICollection getAsCollection() throws VcmFailure {
			return this;
		}

		public boolean isCollection() throws VcmFailure {
			return true;
		}

		public IFusion getAsFusion() throws VcmFailure {
			return null;
		}

		public boolean isFusion() throws VcmFailure {
			return false;
		}

		public IFile getAsFile() {
			return null;
		}

		public boolean isFile() {
			return false;
		}

		public boolean isVersioned() throws VcmFailure {
			return false;
		}

		public boolean isCreatedResource() throws VcmFailure {
			return true;
		}

		public ICreatedResource getAsCreatedResource() throws VcmFailure {
			return this;
		}
	}

	static class AddedFusion extends FusionImpl implements ICreatedResource {
		public static ICreatedResource create(
				IConnectionIdentifier connectionID, String fusionPath)
				throws VcmFailure {
			// Uses checkedExecute and does not inspect a response, unlike the collection case.
			CommandFactory.createCreateFusionCommand(fusionPath).checkedExecute(
					connectionID);

			AddedFusion fusion = new AddedFusion(connectionID, Encoder
					.encodePath(fusionPath));
			IProperty typeProp = ResourceTypeProperty.TYPE_COLLECTION
					.toProperty("DAV", DAV.RESOURCETYPE.localName);
			// A fusion is typed as a collection plus an XCM is-fusion string property with the
			// value "T".
			IProperty fusionProperty = PropertyFactoryAccess.getFactory()
					.createStringProperty(XCM.IS_FUSION.namespacePrefix,
							XCM.IS_FUSION.localName, "T");
			fusion.localSetProperties(new IProperty[] { typeProp,
					fusionProperty });

			return fusion;
		}

		private AddedFusion(IConnectionIdentifier connectionID,
				String encResourcePath) throws InvalidPathException {
			super(connectionID, encResourcePath);
		}

		public String getXCMPath() throws VcmFailure {
			return getPropertyStringValue(XCM.PATH);
		}

		public ICollection getAsCollection() {
			return this;
		}

		public boolean isCollection() {
			return true;
		}

		public IFusion getAsFusion() {
			return this;
		}

		public boolean isFusion() {
			return true;
		}

		public IFusionMember getAsFusionMember() {
			return null;
		}

		public boolean isFusionMember() {
			return false;
		}

		public IFile getAsFile() {
			return null;
		}

		public boolean isFile() {
			return false;
		}

		public boolean isVersioned() {
			return false;
		}

		public boolean isCreatedResource() throws VcmFailure {
			return true;
		}

		public ICreatedResource getAsCreatedResource() throws VcmFailure {
			return this;
		}
	}

	static class AddedFile extends FileImpl implements ICreatedResource {
		public static ICreatedResource create(
				IConnectionIdentifier connectionID, String filePath,
				InputStream content, String contentType, long contentLength)
				throws VcmFailure {

			// No server command runs here; the file object is built and given its content and type
			// locally.
			AddedFile newFile = new AddedFile(connectionID, Encoder
					.encodePath(filePath));

			newFile.setContent(content, contentType, contentLength);

			IProperty typeProp = ResourceTypeProperty.TYPE_FILE.toProperty(
					"DAV", DAV.RESOURCETYPE.localName);
			newFile.localSetProperties(new IProperty[] { typeProp });

			return newFile;
		}

		private AddedFile(IConnectionIdentifier connectionId,
				String encResourcePath) throws InvalidPathException {
			super(connectionId, encResourcePath);
		}

		public String getXCMPath() throws VcmFailure {
			return getPropertyStringValue(XCM.PATH);
		}

		public ICollection getAsCollection() throws VcmFailure {
			return null;
		}

		public boolean isCollection() throws VcmFailure {
			return false;
		}

		public IFusion getAsFusion() throws VcmFailure {
			return null;
		}

		public boolean isFusion() throws VcmFailure {
			return false;
		}

		public IFile getAsFile() throws VcmFailure {
			return this;
		}

		public boolean isFile() throws VcmFailure {
			return true;
		}

		public boolean isVersioned() throws VcmFailure {
			return false;
		}

		public boolean isCreatedResource() throws VcmFailure {
			return true;
		}

		public ICreatedResource getAsCreatedResource() throws VcmFailure {
			return this;
		}
	}

	public static ICreatedResource createNewFile(
			IConnectionIdentifier connectionID, String filePath,
			InputStream content, String contentType, long contentLength)
			throws VcmFailure {
		return AddedFile.create(connectionID, filePath, content, contentType,
				contentLength);
	}

	public static ICreatedResource getNewFile(
			IConnectionIdentifier connectionID, String filePath)
			throws VcmFailure, InvalidPathException {
		// Builds the object without a server call and without encoding the path, unlike
		// createNewFile, and sets no type property.
		return new AddedFile(connectionID, filePath);
	}

	public static ICreatedResource createNewCollection(
			IConnectionIdentifier connectionID, String collectionPath)
			throws VcmFailure {
		return AddedCollection.create(connectionID, collectionPath);
	}

	public static ICreatedResource getNewCollection(
			IConnectionIdentifier connectionID, String collectionPath)
			throws VcmFailure, InvalidPathException {
		return new AddedCollection(connectionID, collectionPath);
	}

	public static ICreatedResource createNewFusion(
			IConnectionIdentifier connectionID, String fusionPath)
			throws VcmFailure {
		return AddedFusion.create(connectionID, fusionPath);
	}

	public static ICreatedResource getNewFusion(
			IConnectionIdentifier connectionID, String fusionPath)
			throws VcmFailure, InvalidPathException {
		return new AddedFusion(connectionID, fusionPath);
	}

	/**
	 * Members of every kind, in server order; the three cursors below scan this one array.
	 */
	private IActivityContentMember[] resources;

	/**
	 * Next position to examine for each kind; each advances past members of other kinds.
	 */
	private int coIndex = 0;
	private int createdIndex = 0;
	private int closedIndex = 0;
	/**
	 * Counts fixed by initialize and not changed by the cursors or by reset.
	 */
	private int coCount = 0;
	private int createdCount = 0;
	private int closedCount = 0;

	private ActivityContent() {
		resources = new IActivityContentMember[0];

	}

	public ActivityContent(IActivityContentMember[] content) throws VcmFailure {
		// A null array is treated as an empty set.
		if (content != null)
			resources = content;
		else
			resources = new IActivityContentMember[0];

		initialize();
	}

	private void initialize() throws VcmFailure {
		for (int i = 0; i < resources.length; i++) {
			// Members are counted by precedence: closed first, then checked out, and anything else
			// counts as created.
			if (resources[i].isClosedMember()) {
				closedCount++;
			} else if (resources[i].isCheckedOutMember()) {
				coCount++;
			} else {
				createdCount++;
			}
		}
	}

	public ICheckedOutResource nextCheckOutResource() throws VcmFailure {
		// Skips members of other kinds. For members [checked out, created, checked out], the first
		// call returns index 0, the second skips index 1 and returns index 2, and a third returns
		// null.
		while ((coIndex < resources.length)
				&& (!resources[coIndex].isCheckedOutMember())) {
			coIndex++;
		}
		ICheckedOutResource next = null;

		if (coIndex < resources.length) {
			next = resources[coIndex].getMemberAsCheckedOut();
			coIndex++;
		}

		return next;
	}

	public ICreatedResource nextCreatedResource() throws VcmFailure {
		while ((createdIndex < resources.length)
				&& (!resources[createdIndex].isCreatedMember())) {
			createdIndex++;
		}
		ICreatedResource next = null;

		if (createdIndex < resources.length) {
			next = resources[createdIndex].getMemberAsCreated();
			createdIndex++;
		}
		return next;
	}

	public int createdCount() {
		return createdCount;
	}

	public int checkedOutCount() {
		return coCount;
	}

	public void reset() {
		// Rewinds all three cursors at once; the counts are left unchanged.
		closedIndex = 0;
		coIndex = 0;
		createdIndex = 0;
	}

	public IClosedResource nextClosedResource() throws VcmFailure {
		while ((closedIndex < resources.length)
				&& (!resources[closedIndex].isClosedMember())) {
			closedIndex++;
		}
		IClosedResource next = null;

		if (closedIndex < resources.length) {
			next = resources[closedIndex].getMemberAsClosed();
			closedIndex++;
		}
		return next;
	}

	public int closedCount() {
		return closedCount;
	}

}
