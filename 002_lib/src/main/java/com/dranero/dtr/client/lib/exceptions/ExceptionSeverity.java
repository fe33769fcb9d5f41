/*
 * Two severity levels, ERROR and INFO, compared by identity; the private constructor stops any
 * other instance from being created.
 */
package com.dranero.dtr.client.lib.exceptions;

public class ExceptionSeverity {
    public static final ExceptionSeverity ERROR = new ExceptionSeverity("ERROR");

    public static final ExceptionSeverity INFO = new ExceptionSeverity("INFO");

    private final String name;

    private ExceptionSeverity(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
