/*
 * Models one access control entry: a principal, grant type, privilege value and description, owned
 * by an ACL that may be null. Public setters skip unchanged values, validate where needed, store
 * through package-private Internal setters, then notify the owning ACL. Internal setters only
 * store, with no check and no event. When an ACL is attached, resource URL and path come from it
 * rather than from this entry's own fields. check() reports problems as one string, and
 * setInvalid() drops references.
 */
package com.dranero.dtr.client.lib.acl.impl;

import com.dranero.dtr.client.lib.acl.ACLException;
import com.dranero.dtr.client.lib.acl.GrantTypes;
import com.dranero.dtr.client.lib.acl.IACE;
import com.dranero.dtr.client.lib.acl.IACL;
import com.dranero.dtr.client.lib.acl.PrivilegeTypes;
import com.dranero.dtr.client.lib.um.IPrincipal;
import com.dranero.dtr.client.lib.um.PrincipalException;

class ACE extends ACLObject implements IACE {
    private ACL acl = null;
    private IPrincipal principal = null;
    private int grantType = GrantTypes.NONE;
    private int privilege = PrivilegeTypes.NO_PRIVILEGES;
    private String resourceURL = null;
    private String resourcePath = null;
    private String description = "";


    /**
     * The ACL may be null. Then setters fire no event, and resource getters fall back to this
     * entry's own fields.
     */
    ACE(ACL acl) {
        this.acl = acl;
    }

    public void setPrincipal(IPrincipal principal) throws ACLException {
        // If the current principal is null, the new one is stored and the event fires even when
        // the argument is also null. Setting null twice therefore fires twice.
        if (this.principal == null || !this.principal.equals(principal)) {
            setPrincipalInternal(principal);
            fireEventAceChanged();
        }
    }

    /**
     * The ACL is marked modified before the event goes out. The cast means a manager of any other
     * class fails with ClassCastException.
     */
    private void fireEventAceChanged() throws ACLException {
        if (acl != null) {
            acl.modify();
            ((ACLManager)acl.getACLManager()).fireEventACEChanged(acl, this);
        }
    }

    void setPrincipalInternal(IPrincipal principal) {
        this.principal = principal;
    }

    public IPrincipal getPrincipal() {
        return this.principal;
    }

    public void setPrivilege(int privilege) throws ACLException {
        if (this.privilege != privilege) {
            // An unchanged value returns before validation, so only new values are checked.
            if (!PrivilegeTypes.isAllowedType(privilege))
                throw new IllegalArgumentException("Privilege is not valid");

            setPrivilegeInternal(privilege);
            fireEventAceChanged();
        }
    }

    void setPrivilegeInternal(int privilege) {
        this.privilege = privilege;
    }

    public int getPrivilege() {
        return this.privilege;
    }

    public IACL getACL() {
        return this.acl;
    }

    public int getGrantType() {
        return this.grantType;
    }

    /**
     * Once attached, the URL given to setResource is ignored in favour of the ACL's.
     */
    public String getResourceURL() {
        if (this.acl == null)
            return this.resourceURL;
        else
            return this.acl.getResourceURL();
    }

    /**
     * Follows the same rule as getResourceURL: the ACL's value wins over the field.
     */
    public String getResourcePath() {
        if (this.acl == null)
            return resourcePath;
        else
            return acl.getResourcePath();
    }

    public boolean isInherited() {
        return false;
    }

    public void setGrantType(int grantType) throws ACLException{
        if (this.grantType != grantType) {
            if (!GrantTypes.isAllowedType(grantType))
                throw new IllegalArgumentException("GrantType is not valid");

            setGrantTypeInternal(grantType);
            fireEventAceChanged();
        }
    }

    void setGrantTypeInternal(int grantType) {
        this.grantType = grantType;
    }

    void setACL(ACL acl) {
        this.acl = acl;
    }

    void setResource(String resourceURL) {
        this.resourceURL = resourceURL;
    }

    /**
     * Description, grant type and privilege are kept. Afterwards the resource getters read the
     * nulled fields, because acl is null.
     */
    protected void setInvalid() {
        this.acl = null;
        this.principal = null;
        this.resourceURL = null;
        this.resourcePath = null;
        super.setInvalid();
    }

    void releaseACE() {
        this.setInvalid();
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) throws ACLException{
        // Normalising null to "" keeps the description field non-null. This lets the equals call
        // below never fail.
        if (description == null)
            description = "";

        if (!this.description.equals(description)) {
            setDescriptionInternal(description);
            fireEventAceChanged();
        }
    }
    
    void setDescriptionInternal(String description) {
        this.description = description;
    }

    public String check() {
        StringBuffer result = new StringBuffer();

        if (getPrincipal() == null)
            result.append("Principal missing");

        if (getPrincipal() != null && getPrincipal().getType() == 0)
            result.append("Principal type missing");

        try {
            // getURL is called only to see whether it throws PrincipalException. The URL itself is
            // discarded.
            if (getPrincipal() != null)
                getPrincipal().getURL();
        }
        catch(PrincipalException e) {
            result.append("Could not get URL for principal");
        }

        if (getGrantType() == GrantTypes.NONE)
            result.append("Grant type missing");

        // Messages are joined with no separator. With no principal and grant type NONE the result is
        // "Error: Principal missingGrant type missing in ACE <...>". It returns "" when nothing is
        // found.
        if (result.length() > 0) {
            result.insert(0, "Error: ");
            result.append(" in ACE " );
            result.append(this.toString());
        }

        return result.toString();
    }

    /**
     * Reads the resourcePath field directly, not getResourcePath. A null principal prints as
     * "null" in quotes, since StringBuffer appends null as that text.
     */
    public String toString() {
        final char SPACE = ' ';

        StringBuffer result = new StringBuffer("<");

        result.append("resource path = ");
        result.append(quote(resourcePath));
        result.append(", principal = ");
        result.append(quote(this.principal == null ? null : this.principal.getName()));
        result.append(", privilege = ");
        result.append(GrantTypes.getGrantTypeByInt(grantType));
        result.append(SPACE);
        result.append(PrivilegeTypes.getPrivilegeNamesByInt(privilege));
        result.append(">");
        return result.toString();
    }

    private String quote(String string) {
        return new StringBuffer().append('"').append(string).append('"').toString();
    }

    /**
     * Unlike the single setters, nothing is compared or validated here. The event fires on every
     * call, even when nothing changed.
     */
    public void setProperties(IPrincipal principal, String description, int grantType, int privileges) throws ACLException{
        setPropertiesInternal(principal, description, grantType, privileges);
        fireEventAceChanged();
    }

    void setPropertiesInternal(IPrincipal principal, String description, int grantType, int privileges) {
        setPrincipalInternal(principal);
        // Null description becomes "" here too, keeping the field non-null.
        setDescriptionInternal(description == null ? "" : description);
        setGrantTypeInternal(grantType);
        setPrivilegeInternal(privileges);
    }

    /**
     * An entry that is not inherited is its own source.
     */
    public IACE getSourceAce() {
        return this;
    }

}
