/*
 * Exception for ACL operations. It carries either a severity and category, defaulting to ERROR
 * when only a category is given, or a message with an optional cause, and it can also hold the ACL
 * involved, which getACL returns.
 */
package com.dranero.dtr.client.lib.acl;

import com.dranero.dtr.client.lib.exceptions.ClientLibraryException;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;

public class ACLException extends ClientLibraryException
{
  /**
   * Transient, so it is not serialized with the exception; only the two constructors taking an
   * IACL set it, otherwise it stays null.
   */
  private transient IACL acl = null;

  public ACLException(ACLExceptionCategory category)
  {
    super(ExceptionSeverity.ERROR, category, null, null);
  }

  public ACLException(ExceptionSeverity severity, ACLExceptionCategory category)
  {
    super(severity, category, null, null);
  }

  public ACLException(String message)
  {
    super(message);
  }

  public ACLException(String message, Throwable cause, IACL acl)
  {
    super(message, cause);
    this.acl = acl;
  }
  
  public ACLException(String message, IACL acl)
  {
    super(message);
    this.acl = acl;
  }

  public ACLException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ACLException(ExceptionSeverity severity,
                      ExceptionCategory category,
                      Object[] categoryDetails,
                      Throwable[] throwables) {
    super(severity, category, categoryDetails, throwables);
  }

  public ACLException(Throwable cause) {
    this(cause.getMessage(), cause);
  }

  public IACL getACL() {
    return acl;
  }

}
