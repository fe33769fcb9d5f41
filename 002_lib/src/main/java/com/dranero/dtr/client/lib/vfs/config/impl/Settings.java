package com.dranero.dtr.client.lib.vfs.config.impl;

import com.sap.tc.logging.Location;
import com.dranero.dtr.client.lib.protocol.util.LogUtil;
import com.dranero.dtr.client.lib.vfs.config.ISettings;
import com.dranero.dtr.client.lib.vfs.fileservice.IFileService;
import com.dranero.dtr.client.lib.vfs.fileservice.IVirtualFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The paths of the external diff, merge and edit tools of a configuration, kept in the file
 * SETTINGS_FILENAME of its configuration folder. The file is read when the settings are created
 * and written by saveSettings(); a path that was never set is null.
 */
final class Settings implements ISettings
{
  private static final Location LOCATION = Location.getLocation(Settings.class);

  private static final String DIFF_TOOL_PATH = "diffToolPath";
  private static final String MERGE_TOOL_PATH = "mergeToolPath";
  private static final String EDIT_TOOL_PATH = "editToolPath";

  private final Configuration m_configuration;

  private final Properties m_settings = new Properties();

  Settings(Configuration configuration)
  {
    m_configuration = configuration;
    IVirtualFile file = getSettingsFile();
    if (file.exists()) {
      try {
        InputStream inputStream = file.getFileService().constructFileInputStream(file);
        try {
          m_settings.loadFromXML(inputStream);
        } finally {
          inputStream.close();
        }
      } catch (IOException x) {
        // unreadable settings leave all tool paths unset
        LogUtil.logException(LOCATION, x);
      }
    }
  }

  public String getDiffToolPath()
  {
    return m_settings.getProperty(DIFF_TOOL_PATH);
  }

  public String getMergeToolPath()
  {
    return m_settings.getProperty(MERGE_TOOL_PATH);
  }

  public String getEditToolPath()
  {
    return m_settings.getProperty(EDIT_TOOL_PATH);
  }

  public void setDiffToolPath(String path)
  {
    setPath(DIFF_TOOL_PATH, path);
  }

  public void setMergeToolPath(String path)
  {
    setPath(MERGE_TOOL_PATH, path);
  }

  public void setEditToolPath(String path)
  {
    setPath(EDIT_TOOL_PATH, path);
  }

  /**
   * Writes the tool paths to the settings file; a failure is logged, the paths stay set in memory.
   */
  public void saveSettings()
  {
    IVirtualFile file = getSettingsFile();
    try {
      OutputStream outputStream = file.getFileService().constructFileOutputStream(file);
      try {
        m_settings.storeToXML(outputStream, null);
      } finally {
        outputStream.close();
      }
    } catch (IOException x) {
      LogUtil.logException(LOCATION, x);
    }
  }

  private void setPath(String key, String path)
  {
    // null removes the path
    if (path == null) {
      m_settings.remove(key);
    } else {
      m_settings.setProperty(key, path);
    }
  }

  private IVirtualFile getSettingsFile()
  {
    IVirtualFile configFolder = m_configuration.getConfigFolder();
    IFileService fileService = configFolder.getFileService();
    return fileService.constructFile(configFolder, SETTINGS_FILENAME);
  }
}
