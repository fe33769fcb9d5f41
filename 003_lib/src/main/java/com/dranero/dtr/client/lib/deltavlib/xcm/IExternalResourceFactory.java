package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICollection;
import com.dranero.dtr.client.lib.deltavlib.IFile;
import com.dranero.dtr.client.lib.deltavlib.IFusion;
import com.dranero.dtr.client.lib.deltavlib.IFusionMember;
import com.dranero.dtr.client.lib.deltavlib.IWorkspace;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;
import com.dranero.dtr.client.lib.deltavlib.connection.IConnectionIdentifier;

import java.io.InputStream;

/**
 * ExternalResourceFactory creates all object implementations that clients need
 * which are not part of the repository, i.e. they reside outside the repository.
 * They may in fact still have a representation inside the repository when they
 * are used together with a repository. When a client creates such an object
 * it's clear that this object will only be valid for the current session.
 *
 * 
 */
public interface IExternalResourceFactory {

	/**
	 * Create Importable with an InputStream without path information - used for
	 * repository-creating import.
	 *
	 * @param requestProtocol the protocol for the repositoy where the import shall happen into 
	 * 
	 * @param inputStream containing the contents of the Importable
	 *
	 * @return an Importable object representing an import request without target path information.
	 */
	public IImportable createImportable(int requestProtocol, InputStream inputStream);

	/**
	 * Create Importable with an InputStream without path information - used for
	 * repository-creating import.
	 *
	 * @param targetConnectionIdentifier the connection to the repositoy where the import shall happen into 
	 * 
	 * @param inputStream containing the contents of the Importable
	 *
	 * @return an Importable object representing an import request without target path information.
	 */
	public IImportable createImportable(IConnectionIdentifier targetConnectionIdentifier, InputStream inputStream);
	
	/**
	 * Create a PropagationListConstructor that constructs a populated PropagationList
	 * of a workspace.
	 *
	 * @param  commongProtocol With which connection does the list come from?
	 * @param  projectPath Path to the workspace the propagation list shall be
	 *                         populated for, i.e. the versions on the new list
	 *                         may not be integrated by any of the workspace's
	 *                         activities.
	 * @param  workspace workspace of which the versions in the propagation list should
	 *                         not be integrated (null: ignore workspace),
	 *                         e.g. new PropagationList will not contain versions
	 *                         that have been integrated by this workspace.
	 *
	 * @return PropagationListConstructor object that fully implemented the appropriate PropagationList
	 *         object or already filled in an implementation of an OnlineProtolException if
	 *         something went wrong in the process.
	 */
	public IPropagationListConstructor createPropagationListConstructor(int commongProtocol, String projectPath,
			IWorkspace workspace);

	/**
	 * Create a PropagationListConstructor that constructs a populated PropagationList
	 * of a workspace.
	 *
	 * @param  connectionIdentifier With which connection does the list come from?
	 * @param  projectPath Path to the workspace the propagation list shall be
	 *                         populated for, i.e. the versions on the new list
	 *                         may not be integrated by any of the workspace's
	 *                         activities.
	 * @param  workspace workspace of which the versions in the propagation list should
	 *                         not be integrated (null: ignore workspace),
	 *                         e.g. new PropagationList will not contain versions
	 *                         that have been integrated by this workspace.
	 *
	 * @return PropagationListConstructor object that fully implemented the appropriate PropagationList
	 *         object or already filled in an implementation of an OnlineProtolException if
	 *         something went wrong in the process.
	 */
	public IPropagationListConstructor createPropagationListConstructor(IConnectionIdentifier connectionIdentifier,
			String projectPath,IWorkspace workspace);

	/**
	 * Create IntegrateOptions to store information about integrate command options.
	 *
	 * @return IntegrateOptions object
	 */
	public IIntegrateOptions createIntegrateOptions();

	/**
	 * Create a local collection object, which is a local copy of the given
	 * collection - i.e. the local collection has no peer in the repository.
	 *
	 * @param collection a (sub)collection that is to be represented locally.
	 * @return Collection sharing the same characteristics of the passed collection
	 *			but without being associated with it.
	 * 
	 * @exception VcmFailure
	 */
	public ILocalResource createLocalCollection(ICollection collection) throws VcmFailure;

    /**
     * Create a local collection object, which is valid for this session.
     * The collection doesn't exist within the repository.
     *
     *
     * @return Collection object representing a collection
     *         that doesn't exist within the repository.
     */
	public ILocalResource createLocalCollection(String localFilePath) throws VcmFailure;

	/**
     * Create a local file object, which is a local exact copy of the given file
	 * - i.e. the local file has no peer in the repository.
	 *
     * @param file                 file to be copied
     * @param contentStream        source for contents
     * @param contentLength        number of bytes to use from contentStream
     * @return exclusive, local copy of file
     */
	public ILocalFile createLocalFile(IFile file,
			InputStream contentStream, long contentLength) throws VcmFailure;

    /**
     * Create a local file object, which is valid for this session.
     * The file doesn't exist within the repository.
     *
     *
     * @param localFilePath        decoded filePath
     * @param contentStream        source for contents
     * @param contentLength        number of bytes to use from contentStream
     * @param contentType          content type of the file
     * @return Local file object representing a file
     *         that doesn't exist within the repository.
     */
	public ILocalFile createLocalFile(String localFilePath,
			InputStream contentStream, long contentLength, String contentType)
			throws VcmFailure;

	/**
	 * Create a local fusion object, which is a local copy of the given
	 * fusion - i.e. the local fusion has no peer in the repository.
	 *
	 * @param fusion a fusion that is to be represented locally.
	 * @return a fusion sharing the same characteristics of the passed fusion
	 *			but without being associated with it.
	 * 
	 * @throws VcmFailure
	 */
	public ILocalResource createLocalFusion(IFusion fusion) throws VcmFailure;

	/**
     * Create a local fusion object, which is valid for this session.
     * The fusion doesn't exist within the repository.
	 * 
	 * @param localFilePath (must end with doublequoted membername)
	 * @return Local fusion object representing a fusion
     *         that doesn't exist within the repository.
	 * 
	 * @throws VcmFailure
	 */
	public ILocalResource createLocalFusion(String localFilePath) throws VcmFailure;

	/**
	 * Create a local fusion member object, which is a local exact copy of the given file
	 * - i.e. the local fusion has no peer in the repository.
     *
     * @param fusionMember         fusionMember to be copied
	 * @param  contentStream       source for contents
     * @param  contentLength       number of bytes to use from contentStream
	 * @return exclusive, local copy of fusionMember
	 * 
	 * @throws VcmFailure
	 */
	public ILocalFile createLocalFusionMember(IFusionMember fusionMember, InputStream contentStream, long contentLength) throws VcmFailure;

    /**
     * Create a local fusion member object, which is valid for this session.
     * The fusion member doesn't exist within the repository.
     *
     *
     * @param localFilePath        decoded filePath
     * @param contentStream        source for contents
     * @param contentLength        number of bytes to use from contentStream
     * @param contentType          content type of the fusion member
     * @return Local file object representing a fusion
     *         that doesn't exist within the repository.
	 * 
	 * @throws VcmFailure
     */
	public ILocalFile createLocalFusionMember(String localFilePath, InputStream contentStream, long contentLength, String contentType) throws VcmFailure;
}
