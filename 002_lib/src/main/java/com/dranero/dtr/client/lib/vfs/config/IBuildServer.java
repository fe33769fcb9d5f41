package com.dranero.dtr.client.lib.vfs.config;

/**
 * Marks build servers apart from repository servers and adds no members.
 */
public interface IBuildServer extends IServer 
{
  // nothing here so far
}
