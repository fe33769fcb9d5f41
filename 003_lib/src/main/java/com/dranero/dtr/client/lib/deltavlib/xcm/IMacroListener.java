package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Clients use MacroListener objects to get informed of macro execution
 * events and of transaction responses issued in the natural execution of
 * commands.MacroListener objects that have been registered at macros get
 * informed through this notification mechanism. This takes place at two
 * points in time.
 * <ul>
 * <li>During a macro execution a TransactionResponse for each CommandGroup object
 * added to the macro is generated.</li>
 * <li>The state object is informed about the end token of a macro execution.</li>
 * </ul>
 * It need to invoke be invoked in a specific manner, depending on the
 * considered macro implementation.
 *
 * 
 */
public interface IMacroListener {

    /**
     * In the moment a TransacitonResponse gets available this method gets invoked.
     * This refers to all Command Groups that are added to macros independent of
     * the macros type.
     * @param tResponse The transaction response.
     */
    public void onTransactionResponse(ITransactionResponse tResponse);

    /**
     * When the execution of a macro has been ended, this method gets invoked.
     * @param status The status of the macro execution.
     */
    public void onMacroEnd(IMacroStatus status);
}
