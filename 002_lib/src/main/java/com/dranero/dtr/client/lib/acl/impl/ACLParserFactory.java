package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;

/** Instance getters of {@link ACLAssembler} and {@link ACLParser}.
 *  All new instances of ACL assemblers and parsers should be created only
 *  through methods of this class to ensure that the most recently provided
 *  (i.e. customized) implementations are used.
 *
 */
public class ACLParserFactory
{

    /** Returns new instance of parser determined by settings of
        * this factory.
        *
        * @return new instance of parser
        */
    public static IACLParser getACLParser()
    {
        // Each call returns a new parser instance; nothing is cached or shared between callers.
        return new ACLParser();
    }

    /** Returns new instance of parser with given ACL and which is determined
        * by settings of this factory.
        *
        * @param acl ACL to be filled by the parser instance
        * @return new instance of parser
        * @throws ACLException ACL cannot be returned
        */
    public static IACLParser getACLParser(ACL acl) throws ACLException
    {
        // This constructor builds the XML reader at once, so reader setup failures show up here as
        // ACLException and not later during parse.
        return new ACLParser(acl);
    }

    /** Return new instance of assembler determined by settings of
        * this factory.
        *
        * @return new instance of assembler
        */
    public static IACLAssembler getACLAssembler()
    {
        return new ACLAssembler();
    }

    /** Return new instance of assembler with given ACL and which is determined
    * by settings of this factory.
    *
    * @param acl ACL to be assembled by the assembler instance
    * @return new instance of assembler
    */
    public static IACLAssembler getACLAssembler(ACL acl)
    {
        // Each call returns a new assembler bound to the given ACL.
        return new ACLAssembler(acl);
    }
}
