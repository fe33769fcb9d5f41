package com.dranero.dtr.client.lib.vfs;

/**
 * A log service that can be registered with the VfsLogService to receive the log entries of the
 * VFS (e.g. to show them to the user).
 */
public interface IVfsLogService
{
	/**
	 * Severity of a log entry.
	 */
	public static enum VfsSeverity
	{
		OK, INFO, WARNING, ERROR
	}

	/**
	 * Logs one entry.
	 * @return a result of the log service, or <code>null</code>
	 */
	public Object log(IVfsLogEntry logEntry);

	/**
	 * Logs a composite entry together with the entries nested in it.
	 * @return a result of the log service, or <code>null</code>
	 */
	public Object nestedLog(IVfsLogEntry logEntry, IVfsLogEntry[] nestedLogEntries);
}
