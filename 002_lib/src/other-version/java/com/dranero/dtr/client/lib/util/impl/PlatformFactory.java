/*
 * Picks the IPlatform implementation for the running JVM from the os.name and os.arch system
 * properties. createPlatform lowercases the OS name and tests substrings in a fixed order, so the
 * first match wins, and Linux is further split by architecture. Unix-like systems without their
 * own class get GenericUnix with a warning; an unrecognised OS logs an error and yields null,
 * which callers must handle.
 */
package com.dranero.dtr.client.lib.util.impl;

import com.dranero.dtr.client.lib.util.IPlatform;
import com.dranero.dtr.client.lib.util.Logbook;

/**
 * Factory for IPlatform instances.
 */
public class PlatformFactory {
    /**
     * Factory method.
     *
     * @return IPlatform instance for the current operating system,
     *         or <code>null</code> if the platform is unknown
     */
    public static IPlatform createPlatform() {
        //detect the platform and instantiate a platform class
        String osname = whatOs().toLowerCase();
        // Substring match, so any os.name containing "windows" in any case, such as "Windows XP",
        // selects Win32.
        if (osname.indexOf("windows") >= 0)
            return new Win32();
        else if (osname.indexOf("sunos") >= 0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        }
        else if (osname.indexOf("hp-ux") >= 0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        }
        else if (osname.indexOf("os/400") >= 0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        }
        else if (osname.indexOf("z/os") >= 0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        }
        else if (osname.indexOf("osf1") >= 0) {
            Logbook.getWarnChapter().println("Using generic UNIX platform support.");
            return new GenericUnix();
        }
        else if (osname.indexOf("linux") >= 0) {
            String arch = whatArch();
            // "i386" and "x86_64" both contain "86" and select LinuxIntel, while "amd64" does not
            // and falls to GenericUnix.
            if (arch.indexOf("86") >= 0)
                return new LinuxIntel();
            else {
                Logbook.getWarnChapter().println("Using generic UNIX platform support.");
                return new GenericUnix();
            }
        }
        else
            Logbook.getErrorChapter().println("Unknown platform detected (OperatingSystem=\"" + whatOs() + "\", Architecture=\"" + whatArch() + "\").");
        // Reached only after the error branch, since every matching branch returns earlier.
        return null;
    }

    static String whatOs() {
        // The empty default keeps the toLowerCase call in createPlatform from failing when the
        // property is absent.
        return System.getProperty("os.name", "");
    }

    static String whatArch() {
        return System.getProperty("os.arch", "");
    }
}
