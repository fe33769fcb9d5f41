package com.dranero.dtr.client.lib.util;

import java.io.File;
import java.util.Date;

/**
 * Provides covers for certain operation system (platform) specific functionality.
 */
public interface IPlatform {
	
	public int GUID_LENGTH = 36;
	public int OPEN_NOT_SUPPORTED = -1;
	public int NO_SUCH_FILE = -2;
	public int EXCEPTION_WHILE_OPENING = -3;

	public String getPlatformName();

	public PlatformType getPlatformType();

	/**
	 * Returns the operating system name.
	 *
	 * @return operating system name.
	 */
	public String getOperatingSystemName();


	public boolean setWritable(File f);
	public boolean setReadOnly(File f);
	
	public boolean touch(File f, Date timestamp);


	public String createGuid();
	
	public String getDefaultCharacterEncoding();
	
	public Timer createTimer();
	
	public int openWithDefaultApplication(String pathToFile);

}
