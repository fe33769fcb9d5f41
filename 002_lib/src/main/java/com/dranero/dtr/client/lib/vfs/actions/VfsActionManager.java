/*
 * Lazily creates one process-wide IVfsActionManager, backed by VfsActionManagerImpl, and hands it
 * out under the class lock so that concurrent first calls all get the same instance.
 */
package com.dranero.dtr.client.lib.vfs.actions;

import com.dranero.dtr.client.lib.vfs.actions.impl.VfsActionManagerImpl;

public class VfsActionManager
{
    private static IVfsActionManager g_actionManager = null;

    private VfsActionManager()
    {
        super();
    }

    public static synchronized IVfsActionManager getInstance()
    {
        if (g_actionManager == null)
        {
            if (g_actionManager == null)
            {
                g_actionManager = new VfsActionManagerImpl();
            }
        }
        return g_actionManager;
    }
}
