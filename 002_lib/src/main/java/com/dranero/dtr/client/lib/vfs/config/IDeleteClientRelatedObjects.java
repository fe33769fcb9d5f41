package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.util.IEventRelatedObjects;

/**
 * Objects attached to the (vetoable) deletion of a client. getClient gives the client to be
 * deleted.
 */
public interface IDeleteClientRelatedObjects
    extends IEventRelatedObjects
{
    public IClient getClient();
}
