/*
 * Getters and setters for the external diff, merge and edit tool paths; saveSettings persists them
 * to disk.
 */
package com.dranero.dtr.client.lib.vfs.config;

public interface ISettings
{
  static public final String SETTINGS_FILENAME = "settings.xml";

	public String getDiffToolPath();
	public String getMergeToolPath();
  public String getEditToolPath();

	public void setDiffToolPath(String a_path);
	public void setMergeToolPath(String a_path);
  public void setEditToolPath(String a_path);

	public void saveSettings(); // saves the settings to disk
}
