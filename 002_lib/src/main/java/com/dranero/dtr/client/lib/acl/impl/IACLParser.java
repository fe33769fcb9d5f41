package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;

import java.io.InputStream;

/** Defines methods for ACL parser.
 *
 */
public interface IACLParser
{
    /** Sets ACL which will be filled.
        *
        * @param acl ACL to be filled
        */
    void setACL (ACL acl);

    /** Sets input stream which contains xml to be parsed.
        *
        * @param is xml input stream
        */
    void setInput (InputStream is);

    /** Parses input stream and fills given ACL.
        *
        * @throws ACLException any exception
        */
    void parse() throws ACLException;
}
