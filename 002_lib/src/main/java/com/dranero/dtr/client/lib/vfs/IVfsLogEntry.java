package com.dranero.dtr.client.lib.vfs;

/**
 * One entry for the VfsLogService, created by the VfsLogEntryFactory.
 */
public interface IVfsLogEntry
{
	/**
	 * @return the message written to the log book
	 */
	public String getTraceMessage();

	/**
	 * @return the message shown by a registered log service
	 */
	public String getLocalizedMessage();

	public IVfsLogService.VfsSeverity getSeverity();
}
