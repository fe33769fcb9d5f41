package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.ICheckedOutResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * All next methods share one iteration pass. The first call of a pass returns the first element.
 * After the activity is traversed, call reset to iterate again. The count methods give totals,
 * independent of the pass position.
 */
public interface IActivityContent {

	/**
	 * per documentation: If this is the first invocation of these next methods in the
	 * iteration pass, then the first element of the activity content is returned.
	 * Thus, method next is equivalent to invoking a reset method and then using this method.
	 *
	 *
	 * @return the next checked out resource in the iteration.
	 * @throws VcmFailure
	 */
    ICheckedOutResource nextCheckOutResource() throws VcmFailure;

    /**
     * per documentation: If this is the first invocation of these next methods in the
     * iteration pass, then the first element of the activity content is returned.
     * Thus, method next is equivalent to invoking a reset method and then using this method.
     *
     *
     * @return the next created resource in the iteration.
     * @throws VcmFailure
     */
    ICreatedResource nextCreatedResource() throws VcmFailure;
  
    /**
     * per documentation: If this is the first invocation of these next methods in the
     * iteration pass, then the first element of the activity content is returned.
     * Thus, method next is equivalent to invoking a reset method and then using this method.
     *
     * @return the next closed resource in the iteration.
     * @throws VcmFailure
     */
    IClosedResource nextClosedResource() throws VcmFailure;

    /**
     * per documentation
     * @return the total number of objects that were created in the activity set.
     */
    int createdCount();

    /**
     * per documentation
     * @return the total number of objects that were checked out in the activity set.
     */
    int checkedOutCount();

    /**
     * per documentation
     * @return the total number of objects that were closed in the activity set.
     */
    int closedCount();

    /**
     * per documentation: After an entire activity has been traversed, the iteration pass is ended.
     * This method may be invoked to restart the iteration pass over an activity.
     * @see IActivityContent#createdCount()
     * @see IActivityContent#checkedOutCount()
     * @see IActivityContent#closedCount()
     */
    void reset();
}
