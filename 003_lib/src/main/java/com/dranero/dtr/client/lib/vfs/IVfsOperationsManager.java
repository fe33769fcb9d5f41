package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.macro.IOperationsGroup;
import com.dranero.dtr.client.lib.macro.IOperationsManager;

/**
 * Extends IOperationsManager with group creation per repository. isMacroSupportedByRepository
 * tells whether a repository supports macro operations at all.
 */
public interface IVfsOperationsManager
    extends IOperationsManager
{
        /** Creates an operations group for specified repository.
         *  @return implementation specific operations group.
         */
    public IOperationsGroup createOperationsGroup(
        IVfsRepository repository,
        IVfsBasicProgressMonitor progressMonitor
    )
        throws VfsException;

        /** @return true, if the specified repository supports
         *  macro operations. Otherwise return false.
         */
    public boolean isMacroSupportedByRepository( IVfsRepository repository )
        throws VfsException;
}
