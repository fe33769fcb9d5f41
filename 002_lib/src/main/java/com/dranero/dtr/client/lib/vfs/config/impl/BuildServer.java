/*
 * A build server entry that holds only its owning logical system and connection template id,
 * passing both unchanged to the shared Server base.
 */
package com.dranero.dtr.client.lib.vfs.config.impl;

import com.dranero.dtr.client.lib.vfs.config.IBuildServer;
import com.dranero.dtr.client.lib.vfs.config.ILogicalSystem;

class BuildServer extends Server implements IBuildServer {

    BuildServer(   ILogicalSystem logicalSystem,
                   int connectionTemplateId
                )
    {
        super(   logicalSystem,
                 connectionTemplateId
             );
    }
}
