package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Information that is available via the HTTP headers of a propagatable
 * object.
 *
 * 
 */
public interface IPropagatableHeaderInfo {

	/**
	 * After asking for the ContentLength, one can ask for the CMS object's
	 * header information, i.e. ID identifying the propagation request
	 * uniquely.
	 *
	 * @return Unique ID that identifies the propagation object.
	 */
	public String getPropagatableID();

	/**
	 * After asking for the ContentLength, one can ask for the CMS object's
	 * header information, i.e. when CMS version was created.
	 *
	 * @return Creation date of this propagation as String.
	 */
	public String getCreationDate();

	/**
	 * After asking for the ContentLength, one can ask for the CMS object's
	 * header information, i.e. which CMS repository was returning this object.
	 *
	 * @return The name of the repository as String.
	 */
	public String getRepositoryName();

	/**
	 * After asking for the ContentLength, one can ask for the CMS object's
	 * header information, i.e. which CMS repository was returning this object.
	 *
	 * @return The unique ID of the repository as String
	 */
	public String getRepositoryID();

	/**
	 * After asking for the ContentLength, one can ask for the CMS object's header
	 * information, i.e. in which mode the export was done. This depends on the
	 * underlying protocol. When importing there are two modes defined by HTTP:
	 * 'full' or 'diff'. For other protocols, new modes could be defined...
	 *
	 * @return The mode as a String.
	 */
	public String getExportMode();

	/**
	 * After asking for the ContentLength, one can ask for the CMS object's
	 * header information, i.e. which CMS version was used to export the
	 * propagatable object.
	 *
	 * @return Version information as a String.
	 */
	public String getFormatVersion();

	/**
	 * After asking for the ContentLength, one can ask for the CMS object's
	 * header information, i.e. which partition type the exported object was
	 * originated from.
	 *
	 * @return partition type as a String.
	 */
	public String getRepositoryPartitionType();
}
