/*
 * Static entry points that obtain and release principal managers by delegating to
 * PrincipalManager, exposing only the IPrincipalManager interface.
 */
package com.dranero.dtr.client.lib.um;

import com.dranero.dtr.client.lib.um.impl.PrincipalManager;
import com.dranero.dtr.client.lib.vfs.IVersionedFileSystemManager;

/**
 * Factory for principal managers.
 */
public class PrincipalFactory {

    public static IPrincipalManager getPrincipalManager(IVersionedFileSystemManager vfsManager)
    	throws PrincipalException {
    	// Any PrincipalException from the delegate propagates unchanged to the caller.
    	return PrincipalManager.getPrincipalManager(vfsManager);
    }

    public static void releasePrincipalManager(IPrincipalManager principalManager) {
        PrincipalManager.releasePrincipalManager(principalManager);
    }
}
