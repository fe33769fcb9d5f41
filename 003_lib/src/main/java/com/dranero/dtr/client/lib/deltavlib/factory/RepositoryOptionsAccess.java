package com.dranero.dtr.client.lib.deltavlib.factory;

import com.dranero.dtr.client.lib.deltavlib.impl.RepositoryOptionsImpl;

/**
 * Access point to the repository options (the collection sets and functionality the server
 * reports in its OPTIONS answer) for code outside the DeltaV implementation package. There is one
 * instance, so that its cache of server answers is shared by all callers; callers use it as
 * IRepositoryOptions or through this type.
 */
public class RepositoryOptionsAccess extends RepositoryOptionsImpl
{
    private static final RepositoryOptionsAccess INSTANCE = new RepositoryOptionsAccess();

    private RepositoryOptionsAccess()
    {
    }

    public static RepositoryOptionsAccess getInstance()
    {
        return INSTANCE;
    }
}
