package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;

import java.io.OutputStream;

/** Defines methods for ACL assembler.
 *
 */
public interface IACLAssembler
{
    /** Sets ACL which is used for xml assembling.
        *
        * @param acl ACL to be assembled
        */
    void setACL (ACL acl);

    /** Sets output stream to which will be written assembled xml.
        *
        * @param ostr output stream for writing assembled xml
        */
    void setOutput (OutputStream ostr);

    /** Assemble xml from ACL and write it to output stream.
        *
        * @throws ACLException any exception
        */
    void assemble() throws ACLException;
}
