package com.dranero.dtr.client.lib.deltavlib;

/**
 * One difference between two baselines, with separate getters for added, deleted and changed
 * versions. None of these getters declares VcmFailure, unlike most IResource accessors.
 */
public interface IBaselineDiff {

	/**
	 * Gets the version of added resource
	 * @return the version that was added
	 */
	public IVersion getAddedVersion();
	/**
	 * Gets the version that was deleted
	 * @return a version that was deleted
	 */
	public IVersion getDeletedVersion();

	/**
	 * Gets the version that was changed
	 * @return a version that was changed
	 */
	public IVersion getChangedVersion();

	/**
	 * Interface providing access to the difference information for a changed version-controlled resource
	 */
	public interface IChangedVersionInfo {
		/**
		 * Gets a version which is a baseline/current one
		 * @return <code>IVersion</code>
		 */
		public IVersion getRequestBaselineVersion();

		/**
		 * Gets a version which is a subject of difference between request baseline and compare baseline
		 * @return <code>IVersion</code>
		 */
		public IVersion getCompareBaselineVersion();
	}
}
