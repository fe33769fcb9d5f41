package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.io.InputStream;

/**
 * A propagation object that can be exported from the repository.
 *
 * 
 */
public interface IExportable {

	/**
	 * Once setIncludingHistory() is called, the propagation object contains repository
	 * specific information too.
	 */
	public void setIncludingHistory();

	/**
	 * Returns the IExportable object as a representation of an InputStream.
	 *
	 * @return InputStream that represents the actual IExportable object
	 */
	public InputStream getContents() throws VcmFailure;

	/**
	 * Each version of an existing file contains the username of its creator. When
	 * this version is exported, there is no proper mapping available between the
	 * existing user name and the newly created user name. This setAnonymizedUserName
	 * sets the user name of each version in the propagation to the given userName.
	 *
	 * @param userName the user name to which the username of every version in the propagation
	 *                 list should be changed before exporting.
	 */
	public void setAnonymizedUserName(String userName);

	/**
	 * The Ids of the different CMS repositories are known by the admin. The latter
	 * can decide to rename the repository id. Once this method called, the repository id
	 * will be replaced by the given anonymized repositoryId.
	 *
	 * @param repositoryId the repository id under which each version in the propagation
	 *                     list should be set before exporting.
	 */
	public void setAnonymizedRepositoryID(String repositoryId);
}
