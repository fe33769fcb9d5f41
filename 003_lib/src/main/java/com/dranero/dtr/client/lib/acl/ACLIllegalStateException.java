/*
 * ACLException subtype built from a message alone.
 */
package com.dranero.dtr.client.lib.acl;

public class ACLIllegalStateException extends ACLException
{
  public ACLIllegalStateException(String message)
  {
    super(message);
  }
}
