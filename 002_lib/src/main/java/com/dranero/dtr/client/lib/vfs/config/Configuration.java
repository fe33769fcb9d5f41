/*
 * Static entry point that hands out one IConfiguration per config folder, creating it on first
 * request and caching it in a map. Without an argument, the folder comes from
 * EnvironmentVariables.VFS_CONFIGFOLDER when it is non-null, otherwise from a .dtr folder under
 * user.home. Every folder set as the default is created on disk with mkdirs. The static
 * initializer points the request log stream at the Logbook info chapter when the class loads.
 */
package com.dranero.dtr.client.lib.vfs.config;

import com.dranero.dtr.client.lib.protocol.requests.RequestBase;
import com.dranero.dtr.client.lib.util.EnvironmentVariables;
import com.dranero.dtr.client.lib.util.Logbook;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;
import com.dranero.dtr.client.lib.vfs.fileservice.LocalFileService;

import java.util.HashMap;
import java.util.Map;

public final class Configuration
{
  static {
    // reset the LogBook stream to Info chapter
    RequestBase.setLogStream(Logbook.getInfoChapter());
  }

  /**
   * Keyed by the folder object, so a cached configuration is reused only when IVirtualFile
   * equality matches.
   */
  private static Map g_configurationsByConfigFolder = new HashMap();


  public static IConfiguration getConfiguration ()
  {
    IVirtualFile configFolder = getConfigFolder();
    return getConfiguration(configFolder);
  }

  public static IConfiguration getConfiguration (IVirtualFile a_configFolder)
  {
    IConfiguration configuration =
      (IConfiguration)g_configurationsByConfigFolder.get(a_configFolder);
    if (configuration == null) {
      configuration = new com.dranero.dtr.client.lib.vfs.config.impl.Configuration (a_configFolder);
      g_configurationsByConfigFolder.put(a_configFolder, configuration);
    }
    return configuration;
  }

  private static final String NAME_OF_DEFAULT_CONFIG_FOLDER = ".dtr";

  private static IVirtualFile m_default_config_folder;

  private static IVirtualFile getConfigFolder ()
  {
    String configFolder = EnvironmentVariables.VFS_CONFIGFOLDER;
    // A configured folder is rebuilt and created on every call. The user.home default is computed
    // only while no default is set, so a default chosen earlier, for example by
    // setParentOfDefaultConfigFolder, is kept.
    if (configFolder != null)
      setDefaultConfigFolder(new LocalFileService().constructFile(configFolder));
    else if (m_default_config_folder == null)
      {
        String userHome = getUserHome();
        setDefaultConfigFolder(new LocalFileService().constructFile(userHome, NAME_OF_DEFAULT_CONFIG_FOLDER));
      }
    return m_default_config_folder;
  }

  private static String getUserHome()
  {
    String userHome = System.getProperty("user.home", null);

    // A missing or empty user.home throws IllegalArgumentException.
    if ( (userHome == null) || (userHome.length() == 0) )
      throw new IllegalArgumentException("system property <user.home> must be a non empty string");

    return userHome;
  }

  private static void setDefaultConfigFolder (IVirtualFile a_defaultConfigFolder)
  {
    m_default_config_folder = a_defaultConfigFolder;
    m_default_config_folder.mkdirs();
  }

  public static void setParentOfDefaultConfigFolder (IVirtualFile a_parentFolder)
  {
    setDefaultConfigFolder( a_parentFolder.getFileService().constructFile( a_parentFolder, Configuration.NAME_OF_DEFAULT_CONFIG_FOLDER) );
  }

  public static IVirtualFile getParentOfDefaultConfigFolder ()
  {
    // The default folder is null until getConfiguration() or setParentOfDefaultConfigFolder has
    // run, so an earlier call throws NullPointerException.
    return m_default_config_folder.getParentFile();
  }
}
