package com.dranero.dtr.client.lib.propagation.clientapi;

import com.dranero.dtr.client.lib.deltavlib.xcm.EIntegrateOption;

import java.io.InputStream;
import java.util.Date;

/**
 * Entry point for propagation: creating, importing, exporting and integrating propagatables, plus
 * blob-segment and workspace helpers. The option parameters are typed differently per method.
 * import_ takes a byte, export and exportForRelocation take an int, and integrate takes an
 * EIntegrateOption. The byte constants declared here therefore fit import_ directly and widen to
 * int for the export methods, but cannot be passed to integrate. DEFAULT (0x00), NO_COMMIT (0x01)
 * and FORCE_UPDATE (0x02) occupy distinct bits: NO_COMMIT | FORCE_UPDATE gives 0x03, and each flag
 * can still be tested with a mask. Several methods declare plain Exception instead of
 * PropagationException: the int-range createPropagatable, both deprecated import_ overloads,
 * export and the cacheDir form of integrate. Callers of those must catch or declare Exception, not
 * just PropagationException.
 */
public interface IPropagator
{
  
  /**
   * Builds a propagatable for the workspace at workspacePath from the given source, with the
   * change range given as the int values changeFrom and changeTo. How the two bounds are applied
   * is up to the implementation. This is the only createPropagatable overload that declares plain
   * Exception. Code that switches between overloads must widen its catch when it moves to this
   * one. An implementation may still narrow its own throws clause to PropagationException.
   */
  public IPropagatable createPropagatable(String workspacePath, IPropagationSource session, int changeFrom, int changeTo)
  	  throws Exception;

  
  /**
   * Same workspace path and source as the int overload, with the range given as fromDate and
   * toDate instead of change numbers. Only the checked PropagationException is declared.
   */
  public IPropagatable createPropagatable(String workspacePath, IPropagationSource session, Date fromDate, Date toDate)
      throws PropagationException;

  
  /**
   * Date variant with an upper bound only; there is no fromDate parameter here. Declares
   * PropagationException like the two-date form.
   */
  public IPropagatable createPropagatable(String workspacePath, IPropagationSource session, Date toDate)
      throws PropagationException;
 
  
  /**
   * Variant with neither change numbers nor dates; only the workspace path and the source are
   * passed. Declares PropagationException.
   */
  public IPropagatable createPropagatable(String workspacePath, IPropagationSource session) throws PropagationException;

  /**
   * determine collisions between remote (target) and local (this session) changes
   * 
   * @param localChanges
   * @param remoteSID
   * @return array of not integrated remote changes related to any of localChanges
   */
  public IPropagationCollision[] getCollisions(String[] localChanges, String remoteSID);
  
  /**
   * same as getCollisions, but only returns the count of collisions if &gt; 0
   * Might turned out to be less efficient that way, so better only use this method
   * if one dont need the collision objects.
   * @param localChanges
   * @param remoteSID
   * @return count of collisions 
   */
  public long getCollisionCount(String[] localChanges, String remoteSID); 
  
  /**
   * Imports propagatable from the given source (servlet, remote, etc.). 
   * Creates an temporary propagatable.
   * <p>
   * Possible propagation blob contents:
   * <ul>
   * <li>DeltaVPropagation
   * <ul>
   * <li>"&lt;propagationBlob name&gt;"
   * <li>"&lt;propagationBlob name [importDir]&gt;"
   * Blob will be imported into directory called importDir
   * <li>"&lt;propagationBlob name [importDir,timeoutMillis]&gt;"
   * Immport request times out after timeoutMillis (Integer)
   * </ul>
   * </ul>
   * Servlet import:
   * <ul>
   * <li>DeltaVDriverPropagation
   * Blob will be imported into import root directory
   * <li>"DeltaVPropagation \d+ importDir"
   * \d+ = timeoutMillis and importDir optional
   * </ul>
   *
   * @param source        a source to import the propagatable from, could be servlet, remote etc. 
   * Could be passed to IPropagatable.integrate to integrate the propagatable the corresponding
   * repository
   * @param options      propagation Options: CREATE_CACHE, OVERWRITE_EXISTING_CACHE
   * @param name          name or identifier for this import source: servlet, remote etc.
   * @return the imported propagatable
   * @throws PropagationException
   */
  public IPropagatable import_(InputStream source, byte options, String name) throws PropagationException;

  /**
   * Imports propagatable from the given source with length (servlet, remote, etc.). 
   * Creates an temporary propagatable.
   * <p>
   * Possible propagation blob contents:
   * <ul>
   * <li>DeltaVPropagation
   * <ul>
   * <li>"&lt;propagationBlob name&gt;"
   * <li>"&lt;propagationBlob name [importDir]&gt;"
   * Blob will be imported into directory called importDir
   * <li>"&lt;propagationBlob name [importDir,timeoutMillis]&gt;"
   * Immport request times out after timeoutMillis (Integer)
   * </ul>
   * </ul>
   * Servlet import:
   * <ul>
   * <li>DeltaVDriverPropagation
   * Blob will be imported into import root directory
   * <li>"DeltaVPropagation \d+ importDir"
   * \d+ = timeoutMillis and importDir optional
   * </ul>
   *
   * @param source        a source to import the propagatable from, could be servlet, remote etc. 
   * Could be passed to IPropagatable.integrate to integrate the propagatable the corresponding
   * repository
   * @param options      propagation Options: CREATE_CACHE, OVERWRITE_EXISTING_CACHE
   * @param length        length of InputStream
   * @param name          name or identifier for this import source: servlet, remote etc.
   * @return the imported propagatable
   * @throws PropagationException
   */
  public IPropagatable import_(InputStream source, byte options, long length, String name) throws PropagationException;
  
  /**
   * Imports propagatable from the given source (servlet, remote, etc.). 
   * Creates an temporary propagatable.
   * <p>
   * For more details and possible input content see 
   * {@linkplain #import_(InputStream, byte, String)}
   *
   * @param source        a source to import the propagatable from, could be servlet, remote etc. Could be passed to
   *                      IPropagatable.integrate to integrate the propagatable the corresponding repository
   * @param options      propagation Options: CREATE_CACHE, OVERWRITE_EXISTING_CACHE
   * @return the imported propagatable
   * @deprecated use {@linkplain #import_(InputStream, byte, String)}
   */
  public IPropagatable import_(InputStream source, byte options) throws Exception;

  /**
   * Imports propagatable from the given source (servlet, remote, etc.). 
   * Creates an temporary propagatable.
   * <p>
   * For more details and possible input content see 
   * {@linkplain #import_(InputStream, byte, String)}
   *
   * @param source        a source to import the propagatable from, could be servlet, remote etc. Could be passed to
   *                      IPropagatable.integrate to integrate the propagatable the corresponding repository
   * @param options      propagation Options: CREATE_CACHE, OVERWRITE_EXISTING_CACHE
   * @param length        length of InputStream
   * @return the imported propagatable
   * @deprecated use {@linkplain #import_(InputStream, byte, String)}
   */
  public IPropagatable import_(InputStream source, byte options, long length) throws Exception;
  
  /** Constant propagation option: use default propagation
  */
  public static final byte DEFAULT = (byte) (0x00);

  /** Constant propagation option parameter: do not commit the integrated propagatable
  */
  public static final byte NO_COMMIT = (byte) (0x01);

  /** Constant propagation option parameter: force update without automatic merge
  */
  public static final byte FORCE_UPDATE = (byte) (0x02);
  
  /**
   * Exports a xml input stream from the given source (activity, resource, etc.). creates a 
   * propagatable temporary
   *
   * @param source        a source to export the propagatable from, could be activity, resource etc. 
   * @param options      propagation Options: CREATE_CACHE, OVERWRITE_EXISTING_CACHE
   * @return the exportable
   * @throws Exception
   */
  public IExportable export(String source, int options) throws Exception;
  
  /**
   * Exports a xml input stream from the given source (activity, resource, etc.). creates a 
   * propagatable temporary
   *
   * @param source        a source to export the propagatable from, could be activity, resource etc. 
   * @param targetSID      sid of target repository
   * @param options      propagation Options: CREATE_CACHE, OVERWRITE_EXISTING_CACHE
   * @return the exportable
   * @throws PropagationException
   */
  public IExportable exportForRelocation(String source, String targetSID, int options) throws PropagationException;


  /**
   * integrate the propagatable (according to target repository) into da target repository,
   * calls IPropagationTarget.integratePropagatable.
   *
   * @param propagatable the propagatable to integrate
   * @param target        a target repository to integrate the propagatable into
   * @param options      propagation Options: CREATE_CACHE, OVERWRITE_EXISTING_CACHE, OVERWRITE_EXISTING_DATABASE
   * @return the integration
   */
  public IIntegration integrate(IPropagatable propagatable, IPropagationTarget target, EIntegrateOption options)
      throws PropagationException;


  /**
   * integrate the propagatable stored in given cache directory and own table propagatable (according to target repository) into da target repository,
   * calls IPropagationTarget.integratePropagatable.
   *
   * @param cacheDir the cacheDir propagatable to integrate
   * @param target        a target repository to integrate the propagatable into
   * @param options      propagation Options: CREATE_CACHE, OVERWRITE_EXISTING_CACHE, OVERWRITE_EXISTING_DATABASE
   * @return the integration
   */
  public IIntegration integrate(String cacheDir, IPropagationTarget target, EIntegrateOption options) throws Exception;

  /**
   * get predecessors for given sessions (activities) for the resource identified by reference. if sessions are specified
   * then all predecessors (activities) related to the resource will be calculated.
   *
   * @param referenceUrl reference url to the item to us the versions of. may be null
   * @param sessions      (optional) list of activities to use for the checkin reference url (fullpath: /repository/activity).
   *                     must be all activities related to the given reference url in this case. may be null
   * @param addSessions   if true given sessions will also be added to the suggested predecessors
   * @return an array with the predecessors suggestions. First predecessor is the most relevant.
   * @throws PropagationException
   */
  public String[] getPredecessors(String referenceUrl, String target, String[] sessions, int maxSuggestion,
                                  boolean addSessions) throws PropagationException;
  
  /**
   * get predecessors for given sessions (activities change set) for version (previous version).
   *
   * @param referenceUrl reference url to the item to use previous versions from (not set for aggregating functionality). 
   * @param sessions      (optional) list of activities to use for the checkin reference url (fullpath: /repository/activity).
   *                     must be all activities related to the given reference url in this case. may be null
   * @param maxSuggestion maximum of suggestions
   * @return an array with the predecessors suggestions. First predecessor is the most relevant.
   * @throws PropagationException
   */
  public String[] getPropagationPredecessors(String referenceUrl, String[] sessions, int maxSuggestion) throws PropagationException;

  /**
   * get property of Propagator
   * 
   * @param name name of property request. 
   * @param value  name of parameter (optional). when not set then "default" value is used
   * @param param  (optional) additional parameter to be send with the property request.
   * @param repositorySID    sid of repository to get property from
   * @return value
   */
  public String getProperty(String name, String value, String param, String repositorySID) throws PropagationException;
  
  /**
   * set property of Propagator
   * 
   * @param name name of property request. 
   * @param value  name of parameter (optional). when not set then "default" value is used
   * @param param  (optional) additional parameter to be send with the property request.
   * @param repositorySID    sid of repository to set property 
   * @param data  data to set for property
   * @return value of the set function (1 = OK, -1 = property not supported)
   */
  public int setProperty(String name, String value, String param, String repositorySID, String data) throws PropagationException;


  /**
   * Returns the PropagationBlob object for the given ID.
   *
   * @return the PropagationBlob object if it could be found, null otherwise
   * @throws PropagationException if there was a problem with the Blob manager
   */
  public IPropagatableBlob getPropagatableBlobUsingID(String id) throws PropagationException;


  /**
   * Returns the PropagationBlob object for the given blob name.
   *
   * @return the PropagationBlob object if it could be found, null otherwise
   * @throws PropagationException if there was a problem with the Blob manager
   */
  public IPropagatableBlob getPropagatableBlob(String blobName) throws PropagationException;


  /**
   * Returns the PropagationBlobSegment object for the given ID.
   *
   * @return the PropagationBlobSegment object if it could be found, null otherwise
   * @throws PropagationException if there was a problem with the Blob manager
   */
  public IPropagatableBlobSegment getPropagatableBlobSegment(String id) throws PropagationException;


  /**
   * Returns an array of PropagationBlobSegment objects for the given parent ID.
   *
   * @return the PropagationBlobSegment objects if there are some, null otherwise
   * @throws PropagationException if there was a problem with the Blob manager
   */
  public IPropagatableBlobSegment[] getPropagatableBlobSegments(String parentID) throws PropagationException;


  /**
   * Saves the given blob segment and sets the given stream as the data source of the segment.
   *
   * @param id the id of the PropagationBlobSegment
   * @param inputStream the Inputstream containing the data of the segment
   * @param segmentSize the number of bytes in the segment
   * @throws PropagationException if there was a problem with the Blob manager
   */
  public void setSegmentBlob(String id, InputStream inputStream, int segmentSize) throws PropagationException;


  /**
   * Returns whether this repository supports segmented propagation.
   *
   * @return whether this repository supports segmented propagation
   * @throws PropagationException if there was a problem with the Blob manager
   */
  public boolean supportsSegmentedPropagation() throws PropagationException;
  
  
  /**
   * Returns the maximum length of a request content
   * @return positive integer value indicate maximum content else unlimited
   * @throws PropagationException if there was a problem
   */
  public int getMaxRequestContentLength() throws PropagationException;
  
  
  /**
   * This method is for internal purposes only and should not be used in any other context.
   * Retrieves a propagatable blob segment from the blob manager. It is up to the implementation whether
   * the input stream is buffered or not.
   */
  public InputStream getPropagatableBlobSegmentContents(String segmentID) throws PropagationException;


  /**
   * Returns whether the repository supports force workspace reopen. 
   *
   * @throws PropagationException if there was a problem opening the workspace
   */
  public boolean supportsForceWorkspaceReopen() throws PropagationException;
  
  
  /**
   * Returns whether the repository supports reopen workspace as an admin operation.
   *
   * @throws PropagationException if there was a problem opening the workspace
   */
  public boolean supportsReopenWorkspaceAsAdminOperation(boolean forceWorkspaceReopen) throws PropagationException;


  /**
   * Closes a workspace for the given workspace name
   *
   * @param workspaceName
   * @param initiator
   * @throws PropagationException if there was a problem closing the workspace
   */
  public void closeWorkspace(String workspaceName, String initiator) throws PropagationException;
  
  
  /**
   * Opens the given workspace in the repository.
   *
   * @param workspaceName
   * @param oldWorkspaceWillBeAlreadyClosed
   * @param initiator
   * @throws PropagationException if there was a problem opening the workspace
   */
  public void reopenWorkspace(String workspaceName, boolean oldWorkspaceWillBeAlreadyClosed, String initiator)
      throws PropagationException;


  /**
   * Returns whether all resources within the given propagatable are known in the repository
   *
   * @param propagatableName
   * @return whether the repository knows all resources within the given propagatable identified by the PropagationBlob
   *         id
   * @throws PropagationException if there was a problem with the Blob manager
   */
  public boolean isPropagatableKnownInRepository(String propagatableName) throws PropagationException;


  /**
   * Extracts header information of the content.
   *
   * @param inputStream
   * @return the extracted header information
   * @throws PropagationException if there was a problem reading in the input stream
   */
  public IPropagatableHeaderInfo extractHeaderInformation(InputStream inputStream) throws PropagationException;


  /**
   * Validates the content. If the propagatable is invalid an exception is thrown.
   *
   * @param inputStream contains the contents of the propagatable
   * @throws PropagationException if there was a problem reading in the input stream
   */
  public void validatePropagatableBlob(InputStream inputStream) throws PropagationException;
   
}
