package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IVersion;

import java.util.Date;

/**
 * Action entry of a populate propagation list command, selecting the versions
 * the action applies to.
 *
 * 
 */
public interface IPopulatePropagationListActionEntry {

 	/**
 	 * These versions having a path of this subtree are merged with the
 	 * workspace. Include the given versions.
 	 *
 	 * @param subtreePath only versions of this subtree will be merged into the workspace.
 	 */
 	public void selectPath(String subtreePath);

	/**
	 * These versions having a path of this subtree are merged with the
	 * workspace. Include the given versions.
 	 *
 	 * @param subTreePaths only versions of one of this subtrees will be merged into the workspace.
	 */
	public void selectPaths(String subTreePaths[]);

	/**
	 * Versions in this subtree should not be selected. Don't include this version.
	 *
	 * @param subtreePath versions of this subtree will not be merged into the workspace (overrides a previously set select path).
	 */
	public void selectExcludedPath(String subtreePath);

	/**
	 * Versions in this subtree should not be selected. Don't include this version.
	 *
	 * @param subTreePaths versions of one of these subtrees will not be merged into the workspace (overrides a previously set select path).
	 */
	public void selectExcludedPaths(String subTreePaths[]);

  /**
   * Add all those versions that have been moved in or out. This can be explicitly
   * applied when timeranges need to be specified.
   *
   * @param from Versions that have been moved in or out from this date on will always be included.
   */
  public void selectIntegrationDate(Date from);
	/**
	 * Add all those versions to a timerange that lie within a timeframe.
	 *
	 * @param from Versions that have been moved in or out from this date on will always be included.
	 * @param to   Versions that have been moved in or out up until this date on will always be included.
	 */
	public void selectIntegrationDate(Date from, Date to);

	/**
	 * Add all those versions of this timeframe to the workspace.
	 */
	public void selectIntegrationSequenceRange();

	/**
	 * Include all those versions of this timeframe. The versions lying within a timeframe
	 * whose end is determined by the given version will be added.
	 *
	 * @param lastSequenceNumber With regard to any version belonging to any timeframe, the
	 *                           lastSequenceNumber determines the last version of its predecessor
	 *                           timeframe, wrt which all versions should be filtered that have
	 *                           been added between the named timeframes.
	 *                           an existing value other than zero.
	 */
	public void selectIntegrationSequenceRange(int lastSequenceNumber);

	/**
	 * Add all those versions to a timerange whose position lies within the given range.
	 *
	 * @param firstSequenceNumber With regard to any version belonging to any timerange, the
	 *                            first integrationSequenceNumber determines the last integrationSequenceNumber
	 *                            of its predecessor timerange.
	 * @param lastSequenceNumber  With regard to any version belonging to any timerange, the
	 *                            last integrationSequenceNumber determines the last integrationSequenceNumber
	 *                            of a timerange that is part of the range.     
	 */
	public void selectIntegrationSequenceRange(int firstSequenceNumber, int lastSequenceNumber);

	/**
	 * Selects the given versions explicitly.
	 *
	 * @param list Versions that need to be selected.
	 */
	public void selectVersionSet(IVersion []list);

}
