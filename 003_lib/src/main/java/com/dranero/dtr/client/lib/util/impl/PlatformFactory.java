/*
 * Chooses an IPlatform implementation from the os.name and os.arch system properties by matching
 * lowercase substrings in a fixed order. Windows maps to Win32, and Linux on an architecture
 * containing "86" maps to LinuxIntel. Every other system, listed or not, gets GenericUnix after a
 * warning or an error is logged.
 */
package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.util.IPlatform;
import com.dranero.dtr.client.lib.util.Logbook;

/**
 * Creates a platform instance depending on the operating system.
 * <p>
 * Windows gets the <i>Win32</i> class and Linux on x86 the <i>LinuxIntel</i>
 * class; all other systems default to the generic <i>Unix</i> class.
 */
public class PlatformFactory {
    /** creates a platform instance */
    public static IPlatform createPlatform() {
        
        // Lowercased so that values such as "Windows 10" or "Linux" match the lowercase substrings
        // below; an unset os.name gives an empty string, which falls through to the
        // unknown-platform branch.
        String platform = whatOs().toLowerCase();

        if (platform.indexOf("windows") >= 0) {
            return new Win32();
        } else if (platform.indexOf("sunos") >= 0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        } else if (platform.indexOf("hp-ux")>=0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        } else if (platform.indexOf("os/400")>=0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        } else if (platform.indexOf("z/os")>=0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        } else if (platform.indexOf("osf1")>=0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        } else if (platform.indexOf("linux") >= 0) {
            // The substring test accepts values such as "x86", "i386" and "x86_64", but not
            // "amd64", which gets GenericUnix.
            if(whatArch().indexOf("86") >= 0) {
                return new LinuxIntel();
            } else {
                Logbook.getWarnChapter().println("Using generic UNIX platform support.");
                return new GenericUnix();
            }
        } else {
            Logbook.getErrorChapter().println(
                    "Unknown platform detected (OperatingSystem=\"" + whatOs()
                    + "\", Architecture=\"" + whatArch() + "\").");
            return new GenericUnix();
        }
    }

    /**
     * GenericUnix also calls this to report its operating system name.
     */
    static String whatOs() {
        return System.getProperty("os.name", "");
    }
    static String whatArch() {
        return System.getProperty("os.arch", "");
    }
}
