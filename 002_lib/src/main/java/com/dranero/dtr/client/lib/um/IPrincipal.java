package com.dranero.dtr.client.lib.um;

/**
 * A common interface for {@link IUser} and {@link IGroup}.
 */
public interface IPrincipal {

	/**
	 * Returns the back link to the {@link IPrincipalManager} that has been used to retrieve
	 * this principal.
	 * @return The back link to the {@link IPrincipalManager} that has been used to retrieve
	 * this principal.
	 */
	public IPrincipalManager getPrincipalManager();


	/**
	 * Gets the name of the Principal.
	 * @return The name of the principal.
	 */
	public String getName();

	/**
	 * Gets the type of the associated principal.
	 * @return The type of the principal.
	 * @see PrincipalTypes
	 */
	public short getType();

    /**
     * Gets the URL of the associated Principal.
     * @return The URL of the Principal.
     * @throws PrincipalException
     */
    public String getURL()
    	throws PrincipalException;

	/**
	 * Gets the status of the associated Principal.
	 * @see PrincipalStatus
	 * @return The status of the Principal.
	 */
	public short getStatus();

	/**
	 * Converts <code>this</code> to an <code>IUser</code>.
	 * @return <code>this</code> as <code>IUser</code>.
	 */
	public IUser asUser();

	/**
	 * Converts <code>this</code> to an <code>IGroup</code>.
	 * @return <code>this</code> as <code>IGroup</code>.
	 */
	public IGroup asGroup();

}
