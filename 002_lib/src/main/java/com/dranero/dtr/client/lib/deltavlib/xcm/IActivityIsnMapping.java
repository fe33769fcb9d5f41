package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.IActivity;

public interface IActivityIsnMapping {
    /**
     * A string containing the integrated sequence number for the Activity
     */
    String getIsn();

    IActivity getActivity();
}
