package com.dranero.dtr.client.lib.um;

/**
 * A user principal.
 */
public interface IUser extends IPrincipal {

    /**
     * Gets the email of this user.
     * @return The email.
     */
    public String getEMail();

    /**
     * Sets the email of the user.
     * @param email The email to set.
     */
    public void setEMail(String email);

}
