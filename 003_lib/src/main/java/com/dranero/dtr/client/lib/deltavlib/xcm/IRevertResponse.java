package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Adds nothing to ICommandResponse but gives revert results their own type.
 */
public interface IRevertResponse extends ICommandResponse {
    /*
     * No-op -- RevertResponse merely conveys the failure or success
     *  of the Revert.
     */
}
