package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * Clients use MacroCommandListener objects to get informed of the various
 * command responses of a MacroEndListener.
 * This type of notification gets invoked in the case of management of
 * <code>IOperationsList</code> database databases so that each command
 * execution that induces an "implied commit" can be detected.
 *
 * 
 */
public interface IMacroCommandListener extends IMacroListener {

    /**
     * The method parameter indicates the response or the response exception.
     */
    public void onCommandResponse(ICommandResponse response);

}
