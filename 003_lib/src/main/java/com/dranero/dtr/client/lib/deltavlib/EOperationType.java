package com.dranero.dtr.client.lib.deltavlib;

/**
 * The operarion type for <tt>IFusionMember</tt>:
 * <ul>
 * <li>none: there was no operation executed on the fusion member;
 * <li>edit: the fusion member was edited;
 * <li>create: the fusion member was created;
 * <li>delete: the fusion member was deleted;
 * </ul>
 * @see IFusionMember
 */
public class EOperationType {

	/**
	 * The fusion member was freshly created.
	 */
	public static final EOperationType CREATE = new EOperationType("create");
	
	/**
	 * The fusion member was edited.
	 */
	public static final EOperationType EDIT = new EOperationType("edit");
	
	/**
	 * The fusion member was deleted.
	 */
	public static final EOperationType DELETE = new EOperationType("delete");
	
	/**
	 * No changes were made to fusion member.
	 */
	public static final EOperationType NONE = new EOperationType("none");
		
	/**
	 * The operation type name.
	 */
	private String name = null;
	
	/**
	 * Private constructor.
	 * @param name The name.
	 */
	private EOperationType(String name) {
		// The constructor is private, so the four constants are the only instances and can be
		// compared with ==.
		super();
		this.name = name;
	}

	/**
	 * Gets the operation type name.
	 * @return The operation type name.
	 */
	public String getName() {
		return name;
	} 

	/**
	 * Gets the <code>String</code> representation
	 * of the operation type.
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * Return instance of this class based on <tt>operationType</tt>.
	 * 
	 * @param operationType the string value of operation type
	 * @return instance of this class based on <tt>operationType</tt>
	 * @throws VcmFailure generic exception 
	 */
	public static EOperationType parse(String operationType) throws VcmFailure
	{
		// A null input returns null rather than throwing. Any other unmatched string throws
		// VcmFailure.
		if(operationType != null)
		{
			// Matching ignores case, so "Edit" or "EDIT" both give EDIT.
			if(operationType.equalsIgnoreCase(NONE.toString()))
			{
				return NONE;
			}
			
			if(operationType.equalsIgnoreCase(EDIT.toString()))
			{
				return EDIT;
			}
			
			if(operationType.equalsIgnoreCase(CREATE.toString()))
			{
				return CREATE;
			}
			
			if(operationType.equalsIgnoreCase(DELETE.toString()))
			{
				return DELETE;
			}
			
			throw new VcmFailure("unknown operation type ["+operationType+"]");
		}	
		
		return null;
	}
}
