/*
 * Names one pooled connection setup by template ID, pool and principal, and resolves that ID to
 * its connection template.
 */
package com.dranero.dtr.client.lib.deltavlib.connection;

import com.dranero.dtr.client.lib.protocol.IConnectionTemplate;
import com.dranero.dtr.client.lib.protocol.templates.InvalidTemplateIDException;

public interface IConnectionIdentifier {
    int getConnectionTemplateId();
    DvConnectionPool getConnectionPool();
    IConnectionPrincipal getConnectionPrincipal();
    IConnectionTemplate getConnectionTemplate() throws InvalidTemplateIDException;
}
