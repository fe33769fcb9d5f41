package com.dranero.dtr.client.lib.deltavlib.xcm;

import com.dranero.dtr.client.lib.deltavlib.VcmFailure;

import java.util.Collection;

/**
 * Macro is just a container of CommandGroup objects.
 * Macro offers a convenience method not just for the creation of a CommandGroup object
 * but also for adding this CommandGroup to a macro.<br>
 * <b>Usage:</b>
 * A Macro database is associated with a Macro object's existence.
 * The necessary database actions are <code>ITransaction.beginTransaction()
 * </code> and <code>ITransaction.endTransaction()</code> that
 * encload your methods' executions that represent the macros body.
 * Within the body an arbitrary number of command group creations and
 * additions can take place.<br>The <code>execute()</code>-method
 * simply triggers the automatic issuing of all added CommandGroup
 * objects one-by-one followed by the issuing of each command's
 * execution. Macro - and its included CommandGroup objects
 * will automatically use a transactional database and provide methods that
 * simulate a transactional response.
 *
 * 
 */
public interface IMacro {

    /**
     * Create an empty transactional CommandGroup object.
     * Any command group that is created with the macro should be tansactional and may be aware that
     * the execution is done as specified here under 'Knowlege needed to use Macro.'
     *
     * @return  CommandGroup object which has been created
     */
    public ICommandGroup createTransactionalCommandGroup();

    /**
     * Start execution of a Macro's content.
     * Start execution of all included CommandGroup objects automatically. Their method calls
     * to ITransaction.endTransaction() are simulated. Once an exception occurs (the exception itself
     * is retrievable via CommandGroup.getAbortException/(getCommandExceptionAt(indexOfCommand),
     * no further execution can be done!
     * Macro.execute() may throw VcmFailure in various cases:
     *    - Unable to start the macro execution at all (most probable
     *        cause is missing state prerequisites)
     *    - Begin overlapped execution (macro execution in progress)
     *    - Provide either a newly created response or a simulated one.
     * @exception VcmFailure
     */
    public void execute() throws VcmFailure;

    /**
     * Returns <code>Collection<CommandGroup></code> all command groups
     * that were added to this macro.
     * @return <code>Collection<CommandGroup></code> containing CGs that
     *         have been added to this macro.
     */
    public Collection getCommandGroups();
}
