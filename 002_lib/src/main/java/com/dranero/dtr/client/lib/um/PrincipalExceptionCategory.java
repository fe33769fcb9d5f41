package com.dranero.dtr.client.lib.um;

import com.dranero.dtr.client.lib.exceptions.ExceptionCategory;

/**
 * Exception category for principal errors.
 */
public class PrincipalExceptionCategory extends ExceptionCategory {

    /**
     * PrincipalExceptionCategory constructor.
     * @param description java.lang.String
     */
    private PrincipalExceptionCategory(String description) {
        // The constructor is private, so instances can only be created inside this class.
        super(description);
    }
}
