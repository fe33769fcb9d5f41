package com.dranero.dtr.client.lib.um;

/**
 * PrincipalManager can be used to get the <code>IPrincipal</code> entries.
 */
public interface IPrincipalManager {

	/**
	 * Returns whether this principal manager is already released.
	 * @return Whether the principal manager has been released.
	 */
	public boolean isReleased();

	/**
	 * Gets a <code>IUser</code> object for the given principal name.
	 * @param name The name of the <code>IUser</code> to return.
	 * @return A <code>IUser</code> object for the given principal name.
	 */
	public IUser getUser(String name);

	/**
	 * Gets a <code>IGroup</code> object for the given principal name.
	 * @param name The name of the <code>IGroup</code> to return.
	 * @return A <code>IGroup</code> object for the given principal name.
	 */
	public IGroup getGroup(String name);

	/**
	 * Gets a principal object without name.<br>
	 * @param type The type of the principal that will be returned.
	 * @return A principal object (<code>IUser</code> or
	 * <code>IGroup</code>) without name.
	 */
	public IPrincipal getPrincipal(short type);

	/**
	 * Gets any <code>IPrincipal</code> object for the given principal name.
	 * @param name The name of the principal.
	 * @return The principal as <code>IUser</code> or
	 * <code>IGroup</code>.
	 */
	public IPrincipal getPrincipal(String name);

	/**
	 * Gets a <code>IPrincipal</code> object for the given principal name and the given type.
	 * @param name The name of the user or group to return.
	 * @param type The principal type.
	 * @return A <code>IUser</code> object or <code>IGroup</code> object for the given principal name and
	 * type depending on the <code>type</code>.
	 */
	public IPrincipal getPrincipalForName(String name, short type);

}
