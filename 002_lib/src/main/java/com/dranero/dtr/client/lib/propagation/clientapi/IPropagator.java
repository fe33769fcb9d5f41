package com.dranero.dtr.client.lib.propagation.clientapi;

import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;

import java.io.InputStream;
import java.util.Date;

/**
 * Propagator class.
 */
public interface IPropagator {

	/**
	 * Default import flags.
	 */
	public static final byte DEFAULT = 0x00;

	/**
	 * Import without commit.
	 */
	public static final byte NO_COMMIT = 0x01;

	/**
	 * Forces the update during import.
	 */
	public static final byte FORCE_UPDATE = 0x02;

	// end of static constants

	/**
	 * Creates a propagatable for a package path on the development line defined
	 * by a respective {@link IPropagationSource}, covering the versions from
	 * <code>begin</code> to <code>end</code>.
	 * 
	 * @param packagePath The path of the package whose versions are to be propagated
	 * @param source The development line to search for the "from" and "to"
	 *           version.
	 * @param begin The first version to be considered.
	 * @param end The last version to be considered.
	 * @return An {@link IPropagatable} representing the "from" and "to" versions.
	 * @throws Exception in case of errors
	 */
	public IPropagatable createPropagatable(String packagePath, IPropagationSource source, int begin, int end)
			throws Exception;

	/**
	 * Creates a propagatable for a package path via a {@link IPropagationSource}
	 * covering the changes made between <code>begin</code> and <code>end</code>.
	 * 
	 * @param importBasePath The path of the package to create.
	 * @param source The propagation source, this is the development line,
	 *           containing [begin, end].
	 * @param begin The point in time from which changes are considered.
	 * @param end The point in time up to which changes are considered.
	 * @return an {@link IPropagatable} representing the package that was created
	 * @throws PropagationException in case of errors
	 */
	public IPropagatable createPropagatable(String importBasePath, IPropagationSource source, Date begin,
			Date end) throws PropagationException;

	/**
	 * Creates a propagatable for a package path via a {@link IPropagationSource}
	 * covering the changes made since <code>begin</code>.
	 * 
	 * @param importBasePath The path of the package to create.
	 * @param source The propagation source.
	 * @param begin The point in time from which changes are considered.
	 * @return an {@link IPropagatable} representing the package that was created
	 * @throws PropagationException in case of errors
	 * @see #createPropagatable(String, IPropagationSource, Date, Date)
	 */
	public IPropagatable createPropagatable(String importBasePath, IPropagationSource source, Date begin)
			throws PropagationException;

	/**
	 * Creates a propagatable for a package path for the complete development line
	 * defined by a respective {@link IPropagationSource}.
	 * 
	 * @param importBasePath The path of the package to create.
	 * @param source The propagation source.
	 * @return an {@link IPropagatable} representing the package that was created
	 * @throws PropagationException in case of errors
	 */
	public IPropagatable createPropagatable(String importBasePath, IPropagationSource source)
			throws PropagationException;

	/**
	 * Gets all collisions during prepare or actual integration of an
	 * {@link IPropagatable}.
	 * 
	 * @param seqNos sequence numbers
	 * @param rpId The resource partition to which the {@link IPropagatable}
	 *           belongs.
	 * @return The desired collisions.
	 * @see #getCollisionCount(String[], String)
	 */
	public IPropagationCollision[] getCollisions(String[] seqNos, String rpId);

	/**
	 * Returns the number of collisions during integrating an
	 * {@link IPropagatable}.
	 * 
	 * @param seqNos sequence numbers
	 * @param rpId The resource partition id to which the Propagatable belongs.
	 * @return The desired collision count.
	 */
	public long getCollisionCount(String[] seqNos, String rpId);

	/**
	 * Imports a serialized {@link IPropagatable} from a stream.
	 * 
	 * @param is the propagatable as stream
	 * @param relocateFlags Specifies how the propagatable is to be imported
	 * @param length The length of the InputStream.
	 * @return The {@link IPropagatable} that was created.
	 * @throws Exception in case of errors
	 * @see IImportable#import_(InputStream, byte, long)
	 */
	public IPropagatable import_(InputStream is, byte relocateFlags, long length) throws Exception;

	/**
	 * Imports a serialized {@link IPropagatable} from a stream.
	 * 
	 * @param is the propagatable as stream
	 * @param relocateFlags Specifies how the propagatable is to be imported
	 * @return The {@link IPropagatable} that was created.
	 * @throws Exception in case of errors
	 * @see IImportable#import_(InputStream, byte)
	 */
	public IPropagatable import_(InputStream is, byte relocateFlags) throws Exception;

	/**
	 * Imports a serialized {@link IPropagatable} from a stream.
	 * 
	 * @param is the propagatable as stream.
	 * @param relocateFlags Specifies how the propagatable is to be imported
	 * @param requestId The id of the request.
	 * @return The {@link IPropagatable} that was created.
	 * @see IImportable#import_(InputStream, byte, String)
	 * @throws PropagationException in case of errors
	 */
	public IPropagatable import_(InputStream is, byte relocateFlags, String requestId)
			throws PropagationException;

	/**
	 * Imports the given data to the back end.
	 * 
	 * @param serialData The data that is to be imported.
	 * @param relocateFlags The relocation flags.
	 * @param length The length of the serialData stream.
	 * @param requestId The id of the request.
	 * @return The {@link IPropagatable} that was imported.
	 * @see IImportable#import_(InputStream, byte, long, String)
	 * @throws PropagationException in case of errors
	 */
	public IPropagatable import_(InputStream serialData, byte relocateFlags, long length, String requestId)
			throws PropagationException;

	/**
	 * Integrates a {@link IPropagatable}.
	 * 
	 * @param propagatable the propagatable that has to be integrated
	 * @param target The development line to import.
	 * @param option To handle collisions
	 * @return IIntegration object which contains the result of the integration
	 *         (integration report)
	 * @throws PropagationException in case of errors
	 */
	public IIntegration integrate(IPropagatable propagatable, IPropagationTarget target,
			EIntegrateOption option) throws PropagationException;

	/**
	 * Integrates a {@link IPropagatable}.
	 * 
	 * @param id the propagatable id
	 * @param target The development line to import.
	 * @param option To handle collisions
	 * @return IIntegration object which contains the result of the integration
	 *         (integration report)
	 * @throws Exception in case of errors
	 */
	public IIntegration integrate(String id, IPropagationTarget target, EIntegrateOption option)
			throws Exception;

	/**
	 * Exports a {@link IPropagatable}.
	 * 
	 * @param id The propagatable to export.
	 * @param exportMode The export mode.
	 * @return An {@link IExportable} representing the export content
	 * @throws Exception in case of errors
	 * @see IPropagatable#export(int)
	 */
	public IExportable export(String id, int exportMode) throws Exception;

	/**
	 * Exports a {@link IPropagatable} for relocation. For a description of the
	 * parameters please have a look at {@link IPropagatable#exportForRelocation(String, int)}
	 * 
	 * @param id The propagatable to export.
	 * @param devLinePath The path to the development line on which the
	 *           relocation will be done.
	 * @param exportMode The export mode.
	 * @return An {@link IExportable} representing the export content
	 * @throws PropagationException in case of errors
	 * @see IPropagatable#exportForRelocation(String, int)
	 */
	public IExportable exportForRelocation(String id, String devLinePath, int exportMode) throws PropagationException;

	/**
	 * Gets the predecessors within the given resources and collections.
	 * 
	 * @param rpId The resource partition id.
	 * @param parentPath The parent path where to start the resource or
	 *           collections search.
	 * @param nameSpace The search namespace that specifies the range of elements
	 *           that must be searched.
	 * @param depth The search depth.
	 * @param includeVersions Whether versions must be taken into account or not.
	 * @return An array that contains all found predecessors in the selected
	 *         search namespace.
	 * @see #getPropagationPredecessors(String, String[], int)
	 * @throws PropagationException in case of errors
	 */
	public String[] getPredecessors(String rpId, String parentPath, String[] nameSpace, int depth,
			boolean includeVersions) throws PropagationException;

	/**
	 * Returns the ids of the propagations preceding the given ones.
	 * 
	 * @param rpId The resource partition id to which the propagation has been
	 *           applied.
	 * @param seqNos The sequence numbers.
	 * @param depth The search depth.
	 * @return An array of predecessor ids.
	 * @throws PropagationException
	 */
	public String[] getPropagationPredecessors(String rpId, String[] seqNos, int depth)
			throws PropagationException;

	/**
	 * Gets a property value of a propagation collision.
	 * 
	 * @param workSpaceId The workspace id to which the corresponding collision
	 *           belongs.
	 * @param path The corresponding collision path.
	 * @param nameSpace The namespace of the property.
	 * @param localName The name of the property.
	 * @return A property value.
	 * @throws PropagationException
	 */
	public String getProperty(String workSpaceId, String path, String nameSpace, String localName)
			throws PropagationException;

	/**
	 * Sets a property for a propagation collision.
	 * 
	 * @param workSpaceId The workspace id to which the corresponding collision
	 *           belongs.
	 * @param path The corresponding collision path.
	 * @param nameSpace The namespace of the property.
	 * @param localName The name of the property.
	 * @param value The property value.
	 * @return The result of the operation.
	 * @throws PropagationException
	 */
	public int setProperty(String workSpaceId, String path, String nameSpace, String localName, String value)
			throws PropagationException;

	/**
	 * Returns the propagatable blob with the given ID.
	 * 
	 * @param id The ID of the propagatable blob to be returned.
	 * @return IPropagatableBlob The propagatable blob.
	 * @throws PropagationException
	 */
	public abstract IPropagatableBlob getPropagatableBlobUsingID(String id) throws PropagationException;

	/**
	 * Returns the propagatable blob with the given path.
	 * 
	 * @param pathToBlob pathToBlob
	 * @return IPropagatableBlob The propagatable blob.
	 * @throws PropagationException
	 */
	public abstract IPropagatableBlob getPropagatableBlob(String pathToBlob) throws PropagationException;

	/**
	 * Returns the propagatable blob segment with the given path.
	 * 
	 * @param pathToBlobSegment path to blob segment
	 * @return The propagatable blob segment.
	 * @throws PropagationException
	 */
	public abstract IPropagatableBlobSegment getPropagatableBlobSegment(String pathToBlobSegment)
			throws PropagationException;

	/**
	 * Returns all segments of the blob with the specified path.
	 * 
	 * @param pathToBlob pathToBlob
	 * @return an array with all segments
	 * @throws PropagationException
	 */
	public abstract IPropagatableBlobSegment[] getPropagatableBlobSegments(String pathToBlob)
			throws PropagationException;

	/**
	 * Sets the binary data for the PropagatableBlobSegment with the
	 * specified path.
	 * 
	 * @param pathToBlobSegment pathToBlobSegment
	 * @param is InputStream the current content of the blob.
	 * @param length number of bytes to read
	 * @throws PropagationException
	 */
	public abstract void setSegmentBlob(String pathToBlobSegment, InputStream is, int length)
			throws PropagationException;

	/**
	 * Whether segmented propagation is supported by the corresponding backend.
	 * 
	 * @return Whether segmented propagation is supported by the corresponding
	 *         backend.
	 * @throws PropagationException
	 */
	public abstract boolean supportsSegmentedPropagation() throws PropagationException;

	/**
	 * Returns the max. allowed number of bytes of the segment request.
	 * 
	 * @return the max. allowed number of bytes of the segment request.
	 * @throws PropagationException
	 */
	public abstract int getMaxRequestContentLength() throws PropagationException;

	/**
	 * Returns the contents of a PropagatableBlobSegment as binary data.
	 * 
	 * @param pathToBlobSegment path to the PropagatableBlobSegment to be returned.
	 * @return the current blob.
	 * @throws PropagationException
	 */
	public InputStream getPropagatableBlobSegmentContents(String pathToBlobSegment)
			throws PropagationException;

	/**
	 * Whether the workspace reopen can be forced.
	 * 
	 * @return {@code true} if the workspace reopen can be forced, {@code false} otherwise.
	 * @throws PropagationException
	 */
	public boolean supportsForceWorkspaceReopen() throws PropagationException;

	/**
	 * Closes the given workspace.
	 * 
	 * @param workspaceId workspaceId
	 * @param rpId rpId
	 * @throws PropagationException
	 */
	public void closeWorkspace(String workspaceId, String rpId) throws PropagationException;

	/**
	 * Reopens the given workspace.
	 * 
	 * @param workspaceId workspaceId
	 * @param force Whether the reopen is forced.
	 * @param rpId rpId
	 * @throws PropagationException
	 */
	public void reopenWorkspace(String workspaceId, boolean force, String rpId) throws PropagationException;

	/**
	 * Checks if a {@link IPropagatable} is already known in the repository.
	 * 
	 * @param importId The ID of the propagatable, which can be retrieved using the
	 *           {@link IPropagatable#getId()}.
	 * @return True if this {@link IPropagatable} is known. Otherwise this
	 *         method returns false.
	 * @throws PropagationException
	 */
	public abstract boolean isPropagatableKnownInRepository(String importId) throws PropagationException;

	/**
	 * Reads header information from the given propagatable data.
	 * 
	 * @param propagatableData The output of {@link IExportable#getContents()}.
	 * @return An information object for the objects header.
	 * @throws PropagationException
	 */
	public abstract IPropagatableHeaderInfo extractHeaderInformation(InputStream propagatableData)
			throws PropagationException;

	/**
	 * Validates the given propagatable blob.
	 * 
	 * @param propagatableData the propagatable data
	 * @throws PropagationException
	 */
	public abstract void validatePropagatableBlob(InputStream propagatableData)
			throws PropagationException;

}
