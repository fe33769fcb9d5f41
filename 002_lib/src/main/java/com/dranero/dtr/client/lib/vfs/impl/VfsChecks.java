/*
 * Validates an activity name through VfsActivity.checkActivityName, letting null or empty names
 * pass unchecked.
 */
package com.dranero.dtr.client.lib.vfs.impl;

import com.dranero.dtr.client.lib.vfs.VfsException;

public class VfsChecks
{
    static public void checkActivityName(String name, boolean loggingOn) throws VfsException{
        if(name==null || name.length()==0)
            return;
        VfsActivity.checkActivityName(name, loggingOn);
    }
}
