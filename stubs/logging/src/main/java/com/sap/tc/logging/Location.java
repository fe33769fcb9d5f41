/*
 * Stand-in for the outside logging package's Location (that package is not served by any registry).
 * A trace location named after a class or a dotted name; its xxxT calls write the message at that
 * severity, with an optional method name (subloc) and {0}-style arguments.
 */
package com.sap.tc.logging;

public class Location extends LogController {

    private Location(String name) {
        super(name);
    }

    public static Location getLocation(Class clazz) {
        return getLocation(clazz.getName());
    }

    public static Location getLocation(String name) {
        return new Location(name);
    }

    /** The location named after the class of obj. */
    public static Location getLocation(Object obj) {
        return getLocation(obj.getClass());
    }

    public void debugT(String msg) {
        log(Severity.DEBUG, null, msg, null, null);
    }

    public void debugT(String msg, Object[] args) {
        log(Severity.DEBUG, null, msg, args, null);
    }

    public void debugT(String subloc, String msg) {
        log(Severity.DEBUG, subloc, msg, null, null);
    }

    public void debugT(String subloc, String msg, Object[] args) {
        log(Severity.DEBUG, subloc, msg, args, null);
    }

    public void pathT(String msg) {
        log(Severity.PATH, null, msg, null, null);
    }

    public void pathT(String msg, Object[] args) {
        log(Severity.PATH, null, msg, args, null);
    }

    public void pathT(String subloc, String msg) {
        log(Severity.PATH, subloc, msg, null, null);
    }

    public void pathT(String subloc, String msg, Object[] args) {
        log(Severity.PATH, subloc, msg, args, null);
    }

    public void infoT(String msg) {
        log(Severity.INFO, null, msg, null, null);
    }

    public void infoT(String msg, Object[] args) {
        log(Severity.INFO, null, msg, args, null);
    }

    public void infoT(String subloc, String msg) {
        log(Severity.INFO, subloc, msg, null, null);
    }

    public void infoT(String subloc, String msg, Object[] args) {
        log(Severity.INFO, subloc, msg, args, null);
    }

    public void warningT(String msg) {
        log(Severity.WARNING, null, msg, null, null);
    }

    public void warningT(String msg, Object[] args) {
        log(Severity.WARNING, null, msg, args, null);
    }

    public void warningT(String subloc, String msg) {
        log(Severity.WARNING, subloc, msg, null, null);
    }

    public void warningT(String subloc, String msg, Object[] args) {
        log(Severity.WARNING, subloc, msg, args, null);
    }

    public void errorT(String msg) {
        log(Severity.ERROR, null, msg, null, null);
    }

    public void errorT(String msg, Object[] args) {
        log(Severity.ERROR, null, msg, args, null);
    }

    public void errorT(String subloc, String msg) {
        log(Severity.ERROR, subloc, msg, null, null);
    }

    public void errorT(String subloc, String msg, Object[] args) {
        log(Severity.ERROR, subloc, msg, args, null);
    }

    /** Path trace: the method subloc is entered. */
    public void entering(String subloc) {
        log(Severity.PATH, subloc, "Entering method", null, null);
    }

    /** Path trace: the method last entered is left. */
    public void exiting() {
        log(Severity.PATH, null, "Exiting method", null, null);
    }

    /** Path trace: an exception was caught and handled here. */
    public void catching(Throwable exc) {
        log(Severity.PATH, null, "Caught exception", null, exc);
    }
}
