package com.dranero.dtr.client.lib.util.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.util.Logbook;

import java.io.File;
import java.io.IOException;

/**
 * A simple class for unix-alike systems that implements a few platform
 * specific operations.
 */
class GenericUnix extends PlatformBase {
    
    private Location LOCATION = Location.getLocation(GenericUnix.class);

    public String getPlatformName() {
        return "UNIX";
    }

    public String getOperatingSystemName() {
        return PlatformFactory.whatOs();
    }

    /**
     * Uses <code>chmod +w</code> to write-enable a file.
     * <p>
     * Requires that the Java VM is run with the same user rights as the file
     * owner.
     */
    public boolean setWritable(File file) {
        try {
            String[] cmds = new String[3];
            cmds[0] = "chmod";
            cmds[1] = "+w";
            cmds[2] = file.getAbsolutePath();

            Process proc = Runtime.getRuntime().exec(cmds);
            try {
                proc.waitFor();
            } catch (InterruptedException ie) {
                // keep the interrupt status; the process has not finished, so report failure
                Thread.currentThread().interrupt();
                return false;
            } finally {
                proc.getInputStream().close();
                proc.getOutputStream().close();
                proc.getErrorStream().close();
            }
            Logbook.getInfoChapter().println("Process return value : exit code = " + proc.exitValue());
            return (proc.exitValue() == 0);
        } catch (IOException e) {
            final String METHOD = "setWritable";
            LOCATION.errorT(METHOD, "Exception occured at setting a file {0} writable: {1}", new Object[] {
                file.getAbsolutePath(), e.getMessage() });
            return false;
        }
    }
}
