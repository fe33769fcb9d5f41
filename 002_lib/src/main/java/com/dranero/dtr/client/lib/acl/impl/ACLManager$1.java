/*
 * Declares an empty package-private class with no members of its own.
 */
package com.dranero.dtr.client.lib.acl.impl;

class ACLManager$1
{
    
}
