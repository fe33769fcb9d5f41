package com.dranero.dtr.client.lib.acl;

import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;

/**
 *  The sub-class inherits from the class <code>ExceptionCategory</code>
 *  and defines all possible exception categories for an exception
 *  thrown by the ACLManager. Since the constructor is private
 *  this class cannot be instantiated from outside.
 *
 */
public class ACLExceptionCategory extends ExceptionCategory {

  /**
   * The only constructor of this class simply calls the super class
   * constructor with the same parameters.
   * @param description Meaning this class, the description text contains the
   *        actual meaning of the exception 
   */
  private ACLExceptionCategory(String description) {
    // The constructor is private, so the only categories are the constants declared in this class.
    super(description);
  }

  /**
   * Used when an ACL cannot be created because the URL of its resource could not be determined.
   */
  public static ACLExceptionCategory
  		UNABLE_TO_CREATE_ACL_URL_FOR_RESOURCE_FAILED = new ACLExceptionCategory(
          "Cannot create ACL: getting URL for resource failed");  

 
}
