package com.dranero.dtr.client.lib.deltavlib;

/**
 * Shared collection holding activities. create returns the new activity, and listActivities
 * returns the activities currently in the collection.
 */
public interface IActivityCollection extends ICollection {

	/**
	 * Enables the creation of a new activity inside this shared activity collection and returns
	 * an activity resource object for the new activity
	 * 
	 * @param activityName <code>String</code> the name of the new activity
	 * @return <code>IActivity</code> the created activity
	 */
	public abstract IActivity create(final String activityName) throws VcmFailure;

	/**
	 * @return <code>IActivity[]</code> the list of activities inside this shared activity collection
	 */
	public abstract IActivity[] listActivities() throws VcmFailure;

}
