package com.dranero.dtr.client.lib.macro.operations;

import com.dranero.dtr.client.lib.macro.ITransactionGroup;
import com.dranero.dtr.client.lib.macro.impl.OperationType;

/**
 * One operation of a macro (add, edit, delete, revert, check-in, ...). It belongs to the
 * transaction group that registered it, and the operations group keys the statuses of its
 * folder items and activities by it (by identity).
 */
public abstract class Operation
{
    /** True if the operation is carried out even where the item state would normally prevent it. */
    private boolean m_forcedOperation;

    private OperationType m_operationType;

    /** The transaction group that registered this operation; null until then. */
    private ITransactionGroup m_transactionGroup = null;

    protected Operation(boolean forcedOperation, OperationType operationType)
    {
        m_forcedOperation = forcedOperation;
        m_operationType = operationType;
    }

    public ITransactionGroup getTransactionGroup()
    {
        return m_transactionGroup;
    }

    public void setTransactionGroup(ITransactionGroup transactionGroup)
    {
        m_transactionGroup = transactionGroup;
    }

    public boolean isForcedOperation()
    {
        return m_forcedOperation;
    }

    public OperationType getOperationType()
    {
        return m_operationType;
    }
}
