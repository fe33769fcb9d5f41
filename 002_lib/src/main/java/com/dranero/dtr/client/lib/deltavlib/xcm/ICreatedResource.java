package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IResource;
import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

/**
 * A resource created within an activity, as delivered by IActivityContent.nextCreatedResource.
 */
public interface ICreatedResource extends IResource {
    /**
     * @return the XCM path of this resource.
     * @throws VcmFailure
     */
    public java.lang.String getXCMPath() throws VcmFailure;

}
