package com.dranero.dtr.client.lib.deltavlib;

/**
 * Baseline version. compareTo treats this baseline as the left side and the argument as the right
 * side.
 */
public interface IBaseline extends IVersion {

	/**
	 * @return <code>ICollection</code> baseline version of that collection
	 */
	public ICollection getBaselineCollection() throws VcmFailure;

	/**
	 * @return <code>IBaseline[]</code> the subbaseline set of this baseline
	 */
	public IBaseline[] getSubbaselineSet() throws VcmFailure;

	/**
	 * Performs a comparison between this baseline and a target baseline
	 * @see IBaselineDiff
	 * @return a list of resource version pairs that are different between baselines right -> left
	 */
	public IBaselineDiff[] compareTo(IBaseline rightBaseline)
		throws VcmFailure;

}
