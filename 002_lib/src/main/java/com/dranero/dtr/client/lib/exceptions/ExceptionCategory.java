/*
 * Fixed message templates for client library exceptions, where %0 in the text is replaced by the
 * first detail argument when an exception message is built.
 */
package com.dranero.dtr.client.lib.exceptions;

public class ExceptionCategory {

    private final String name;

    /**
     * A template that is only the placeholder, so the message becomes the single detail itself.
     */
    public static final ExceptionCategory ONE_ARGUMENT_PLACEHOLDER = new ExceptionCategory("%0");

    public static ExceptionCategory FORBIDDEN = new ExceptionCategory(
            "Access to remote folder \"%0\" is denied.");

    public static ExceptionCategory NO_WORKSPACE_FOR_REMOTE_PATH = new ExceptionCategory(
            "No workspace existing for remote path \"%0\".");

    protected ExceptionCategory(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
