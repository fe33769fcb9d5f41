/*
 * Provides a fixed set of command kinds as shared static instances, each holding only a label that
 * toString returns. Because equals is not overridden, two CommandType objects match only when they
 * are the same instance, so callers should compare against these constants rather than build new
 * ones with the same label.
 */
package com.dranero.dtr.client.lib.macro.impl;

public class CommandType
{
    /**
     * The label is set once in the constructor and returned as is by toString, so a null name
     * makes toString return null.
     */
    private String m_name;
    
        /**
         * constructor of CommandType
         */
    public CommandType(String name)
    {
        m_name = name;
    }
    
        /**
         * returns the name of this
         */
        public String toString()
        {
            return m_name;
        }
    
//	Command types
    public static final CommandType ADD_OPERATION 		= new CommandType("Check out for add");
    public static final CommandType EDIT_OPERATION 		= new CommandType("Check out for edit");
    public static final CommandType DELETE_OPERATION 	= new CommandType("Check out for delete");
    public static final CommandType REVERT_OPERATION	= new CommandType("uncheck out");
    public static final CommandType CHECKIN_ACTIVITY	= new CommandType("Check in activity");
    public static final CommandType UPLOAD_RESOURCE		= new CommandType("Upload resource");
    public static final CommandType REVERT_ACTIVITY		= new CommandType("Revert activity");
    public static final CommandType ADD_FUSION_OPERATION	= new CommandType("Check out fusion for add");
}
