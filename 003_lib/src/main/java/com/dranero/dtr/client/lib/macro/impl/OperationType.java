/*
 * Provides a fixed set of operation kinds as shared static instances, each carrying a short label
 * returned by toString. Equality is by identity, because equals is not overridden, so code tests
 * for a kind by comparing with these constants.
 */
package com.dranero.dtr.client.lib.macro.impl;

public class OperationType
{
    
    private String m_name;
    
        /**
         * constructor of OperationType
         */
    public OperationType(String name)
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
    
//	Operations types
    public static final OperationType ADD_OPERATION 		        = new OperationType("ADD");
    public static final OperationType EDIT_OPERATION 		        = new OperationType("EDIT");
    /**
     * This is a separate constant of its own, not a combination of ADD_OPERATION and
     * EDIT_OPERATION, so it matches neither of them.
     */
    public static final OperationType ADD_EDIT_OPERATION 		= new OperationType("ADD EDIT");
    public static final OperationType DELETE_OPERATION 	 	        = new OperationType("DELETE");
    public static final OperationType REVERT_OPERATION	                = new OperationType("UNCHECKOUT");
    public static final OperationType CHECKIN_ACTIVITY_OPERATION	= new OperationType("CHECKIN");
    public static final OperationType REVERT_ACTIVITY_OPERATION	= new OperationType("UNCHECKOUT ACTIVITY");
    public static final OperationType UPLOAD_OPERATION                  = new OperationType("UPLOAD OPERATION");
    public static final OperationType UPLOAD_ACTIVITY_OPERATION         = new OperationType("UPLOAD ACTIVITY OPERATION");
}
