package com.dranero.dtr.client.lib.deltavlib.xcm;

/**
 * In this interface you can set the various options of the Macro execution.
 *
 * 
 */
public interface IMacroOptions {

    /**
     * Sets the option of stopping macro execution on the first command group that generates either
     * a response with an error or does not generate a response at all.
     */
    public IMacroOptions stopOnFailure();

    /**
     * Sets the option to execute in preview mode. In this case, the macro is only validated but not executed.
     */
    public IMacroOptions preview();

    /**
     * Activates the option to include the execution times of the commands and the command groups in the Macro execution.
     * These times are reported back via onMacroEnd() via the IMacroStatus parameter
     */
    public IMacroOptions includeExecutionTimes();

}
