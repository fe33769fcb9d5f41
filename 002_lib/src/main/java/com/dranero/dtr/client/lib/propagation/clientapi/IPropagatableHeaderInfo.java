package com.dranero.dtr.client.lib.propagation.clientapi;

/**
 * A mediator to the propagatable's header information.
 */
public interface IPropagatableHeaderInfo {

	/**
	 * Returns the id of the propagatable.
	 * 
	 * @return propagatable id
	 */
	public String getPropagatableID();

	/**
	 * Returns the date this propagatable was created.
	 * 
	 * @return creation date
	 */
	public String getCreationDate();

	/**
	 * Returns the name for the repository on which the propagatable was created.
	 * 
	 * @return repository name
	 */
	public String getRepositoryName();

	/**
	 * Returns the ID of the repository on which the propagatable was created.
	 * 
	 * @return repository id
	 */
	public String getRepositoryID();

	/**
	 * Returns the export mode.
	 * 
	 * @return export mode
	 */
	public String getExportMode();

	/**
	 * Returns the format version.
	 * 
	 * @return format version
	 */
	public String getFormatVersion();

	/**
	 * Returns the Repository Partition Type of the Exporting Repository.
	 * 
	 * @return Repository Partition Type
	 */
	public String getRepositoryPartitionType();
}
