/*
 * Exception for principal failures, built either from a plain message and optional cause or from a
 * severity, a category and details passed through to the client library base exception.
 */
package com.dranero.dtr.client.lib.um;

import com.dranero.dtr.client.lib.exceptions.ClientLibraryException;
import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;
import com.dranero.dtr.client.lib.exceptions.ExceptionSeverity;

public class PrincipalException extends ClientLibraryException {

  public PrincipalException(PrincipalExceptionCategory category) {
    // Severity defaults to ERROR, and the category details and nested throwables are passed as
    // null.
    super(ExceptionSeverity.ERROR, category, null, null);
  }

  public PrincipalException(ExceptionSeverity severity, PrincipalExceptionCategory category) {
    super(severity, category, null, null);
  }

  public PrincipalException(String message) {
    super(message);
  }

  public PrincipalException(String message, Throwable cause) {
    super(message, cause);
  }

  public PrincipalException(ExceptionSeverity severity, ExceptionCategory category, Object[] categoryDetails, Throwable[] throwables) {
    super(severity, category, categoryDetails, throwables);
  }

}
