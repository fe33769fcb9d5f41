package com.dranero.dtr.client.eclipse.util;

import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.vfs.config.Configuration;

import java.io.File;
import java.io.IOException;

/**
  <code>ConfigurationUtil</code> contains helpful methods for dealing with the <code>Configuration</code>.
  
  @see com.dranero.dtr.client.lib.vfs.config.Configuration
 */
public class ConfigurationUtil {

    private static final Location LOCATION
            = Location.getLocation(ConfigurationUtil.class);
    
    /**
     * Gets a file in the configuration folder with the given filename. If
     * the file does not exist it will be created. 
     * 
     * Note: 
     *  - This file is created in the folder where all config files are stored.
     * 
     * @param configFile    filename of the configuration file
     * @return              a File pointing to the config file, or null on an I/O error
     */
    public static File getConfigFile(String configFile) {
        
        // The file is resolved against the absolute path of the global configuration folder.
        File fn = new File(Configuration.getConfiguration().getConfigFolder().getAbsolutePath());

        try {
            
            File f = new File(fn, configFile);            
            // An existing file is returned as it is. Otherwise an empty file is created, and the
            // result of createNewFile is not checked.
            if(!f.exists())
                f.createNewFile();
            return f;
        } catch (IOException x) {
            LogUtil.logException(LOCATION, x); 
        }
        // Reached only after an IOException, such as a missing folder, so callers must handle
        // null.
        return null;
    }
}
