/*
 * Defines a fixed set of authentication schemes, each constructor registering its instance by name
 * in a static table that getRelationType reads back; equality and hashing use the name only.
 */
package com.dranero.dtr.client.lib.deltavlib.connection;

import java.util.Hashtable;

public class AuthenticationScheme {

    private final String m_schemeName;
    /**
     * Declared above the constants below because static initializers run in text order and each
     * constructor adds itself here.
     */
    private static final Hashtable NAME_TO_TYPE = new Hashtable();


    private AuthenticationScheme( String name ){
        m_schemeName = name;
        NAME_TO_TYPE.put( m_schemeName, this );
    }

    public String toString(){
        return m_schemeName;
    }

    public boolean equals( Object object ){
        if( null == object || !( object instanceof AuthenticationScheme ) )
            return false;
        return ((AuthenticationScheme)object).m_schemeName.equals( m_schemeName );
    }

    public int hashCode() {
    	return m_schemeName.hashCode();
    }
    
    /**
     * Unknown names give null, and a null name makes Hashtable throw NullPointerException.
     */
    public static AuthenticationScheme getRelationType( String schemeName ){
        return (AuthenticationScheme)NAME_TO_TYPE.get( schemeName );
    }

    public static final AuthenticationScheme BASIC_AUTHENTICATION = new AuthenticationScheme( "basic" );
    public static final AuthenticationScheme DIGEST_AUTHENTICATION = new AuthenticationScheme( "digest" );
    public static final AuthenticationScheme SSO2_AUTHENTICATION = new AuthenticationScheme( "sso2" );
}
