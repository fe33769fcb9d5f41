/*
 * Wraps an existing ACE so it can be shown as inherited without being changed. Every read,
 * including the listener registration, equality, hashing and text form, is forwarded to the
 * wrapped entry, isInherited always returns true, and all five setters throw instead of changing
 * anything. The wrapped entry stays reachable through getSourceAce.
 */
package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;
import com.dranero.dtr.client.lib.acl.IACE;
import com.dranero.dtr.client.lib.acl.IACL;
import com.dranero.dtr.client.lib.acl.IACLListener;
import com.dranero.dtr.client.lib.um.IPrincipal;

class InheritedAce implements IACE
{

    /**
     * The wrapped entry that answers every forwarded call; it is set once in the constructor and
     * never replaced.
     */
    private IACE delegate;

    InheritedAce(IACE delegate)
    {
        this.delegate = delegate;
    }

    /** {@inheritDoc}
    *
    */
    public void addListener(IACLListener listener)
    {
        // Listeners are registered on the wrapped entry, so changes made to it directly still
        // reach them.
        delegate.addListener(listener);
    }

    /** {@inheritDoc}
    *
    */
    public String check()
    {
        return delegate.check();
    }

    /** {@inheritDoc}
    *
    */
    public boolean equals(Object obj)
    {
        // Equality is decided by the wrapped entry, so this wrapper gives the same answer for any
        // object that the wrapped entry itself would give.
        return delegate.equals(obj);
    }

    /** {@inheritDoc}
    *
    */
    public IACL getACL()
    {
        return delegate.getACL();
    }

    /** {@inheritDoc}
    *
    */
    public String getDescription()
    {
        return delegate.getDescription();
    }

    /** {@inheritDoc}
    *
    */
    public int getGrantType()
    {
        return delegate.getGrantType();
    }

    /** {@inheritDoc}
    *
    */
    public IPrincipal getPrincipal()
    {
        return delegate.getPrincipal();
    }

    /** {@inheritDoc}
    *
    */
    public int getPrivilege()
    {
        return delegate.getPrivilege();
    }

    /** {@inheritDoc}
    *
    */
    public String getResourcePath()
    {
        return delegate.getResourcePath();
    }

    /** {@inheritDoc}
    *
    */
    public String getResourceURL()
    {
        return delegate.getResourceURL();
    }

    /** {@inheritDoc}
    *
    */
    public int hashCode()
    {
        return delegate.hashCode();
    }

    /** {@inheritDoc}
    *
    */
    public boolean isInherited()
    {
        // Fixed true whatever the wrapped entry reports, which is what marks the entry as
        // inherited.
        return true;
    }

    /** {@inheritDoc}
    *
    */
    public boolean isReleased()
    {
        return delegate.isReleased();
    }

    /** {@inheritDoc}
    *
    */
    public void setDescription(String description) throws ACLException
    {
        // An unchecked IllegalStateException is thrown rather than the declared ACLException, so
        // callers catching only ACLException will not catch it.
        throw new IllegalStateException("Modification of inherited ACE not allowed");
    }

    /** {@inheritDoc}
    *
    */
    public void setGrantType(int grantType) throws ACLException
    {
        throw new IllegalStateException("Modification of inherited ACE not allowed");
    }

    /** {@inheritDoc}
    *
    */
    public void setPrincipal(IPrincipal newp) throws ACLException
    {
        throw new IllegalStateException("Modification of inherited ACE not allowed");
    }

    /** {@inheritDoc}
    *
    */
    public void setPrivilege(int permission) throws ACLException
    {
        throw new IllegalStateException("Modification of inherited ACE not allowed");
    }

    /** {@inheritDoc}
    *
    */
    public String toString()
    {
        return delegate.toString();
    }

    /** {@inheritDoc}
    *
    */
    public void setProperties(IPrincipal principal, String description,
                              int actionType, int permission) throws ACLException
    {
        // Rejected like the single setters, so no combination of properties can be changed through
        // the wrapper either.
        throw new IllegalStateException("Modification of inherited ACE not allowed");
    }

    /** Returns the wrapped ACE this inherited entry is based on. */
    public IACE getSourceAce()
    {
        // Gives callers the wrapped entry, whose own setters are not blocked.
        return this.delegate;
    }

}
