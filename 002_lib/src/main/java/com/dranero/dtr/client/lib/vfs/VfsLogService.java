package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.util.Logbook;

/**
 * The implementation of the Vfs Log Service used by the VFS. It delegates calls to the
 * registered <code>IVfsLogService</code>, if available, and writes the entries to the log book.
 */
public class VfsLogService
{
	// Singleton implementation
	private static final VfsLogService	m_instance			= new VfsLogService();

	// Vfs Log Service
	private IVfsLogService						  m_logservice		= null;

	/**
	 * When false, logToLogBook writes nothing at all.
	 */
	private boolean                   logToLobBook    = true;

	/**
	 * Prevent instantiation
	 */
	private VfsLogService()
	{

	}

	/**
	 * Returns an instance of the singleton implementation
	 * @return the singleton
	 */
	public static VfsLogService getInstance()
	{
		return m_instance;
	}

	/**
	 * Logs an <code>IVfsLogEntry</code> to the configured log service
	 * @param logEntry
	 *          the log entry to log
	 * @param logChapter
	 *          the chapter the log entry belongs to
	 * @return the result of the registered log service, or <code>null</code>
	 */
	public Object log(IVfsLogEntry logEntry, int logChapter)
	{
		Object object = null;
		if (m_logservice != null)
		{
			String newMessage = logEntry.getLocalizedMessage();
			// The registered service sees an entry only when its localized message is non-blank
			// and the chapter is not 2.
			if (newMessage != null && newMessage.trim().length() != 0 && logChapter != 2)
			{
				object = m_logservice.log(logEntry);
			}
		}
		// The log book gets the entry whether or not a service is registered or called. logEntry
		// must be non-null here.
		logToLogBook(logEntry, logChapter);
		return object;
	}

	/**
	 * Logs a composite <code>IVfsLogEntry</code> to the configured log service
	 * @param logEntry
	 *          the <code>logEntry</code>
	 * @param nestedLogEntries
	 *          the nested <code>IVfsLogEntry</code>s
	 * @param logChapter
	 *          the chapter the log entry belongs to
	 * @return the result of the registered log service, or <code>null</code>
	 */
	public Object nestedLog(IVfsLogEntry logEntry, IVfsLogEntry[] nestedLogEntries, int logChapter)
	{

		Object object = null;
		// Unlike log, this does not check the localized message. The service receives the whole
		// composite.
		if (m_logservice != null && logChapter != 2)
		{
			object = m_logservice.nestedLog(logEntry, nestedLogEntries);
		}
		// Only the nested entries reach the log book, never logEntry itself. nestedLogEntries must
		// not be null.
		for (IVfsLogEntry nestedLogEntry : nestedLogEntries)
		{
			logToLogBook(nestedLogEntry, logChapter);
		}

		return object;
	}

	/**
	 * Severity selects the log book level, with OK going to the plain chapter. Any other severity
	 * writes nothing.
	 */
	private void logToLogBook(IVfsLogEntry logEntry, int logChapter)
	{
    if(logToLobBook){
  		if (logEntry.getSeverity() == IVfsLogService.VfsSeverity.OK)
  		{
  			debugLog(logEntry, logChapter);
  		}
  		else if (logEntry.getSeverity() == IVfsLogService.VfsSeverity.INFO)
  		{
  			infoLog(logEntry, logChapter);
  		}
  		else if (logEntry.getSeverity() == IVfsLogService.VfsSeverity.WARNING)
  		{
  			warnLog(logEntry, logChapter);
  		}
  		else if (logEntry.getSeverity() == IVfsLogService.VfsSeverity.ERROR)
  		{
  			errorLog(logEntry, logChapter);
  		}
    }
	}

	private void debugLog(IVfsLogEntry logEntry, int logChapter)
	{
		// Chapter 0 uses the default chapter. Only chapters 0 to 3 are handled, and any other
		// value is dropped silently; the same holds in the three methods below.
		if (logChapter == 0)
		{
			Logbook.getPlainChapter().println(logEntry.getTraceMessage());
		}
		else if (logChapter == 2)
		{
			Logbook.getPlainChapter(Logbook.LOG_ONLY).println(logEntry.getTraceMessage());
		}
		else if (logChapter == 1)
		{
			Logbook.getPlainChapter(Logbook.NO_LOG).println(logEntry.getTraceMessage());
		}
		else if (logChapter == 3)
		{
			Logbook.getPlainChapter(Logbook.BOTH).println(logEntry.getTraceMessage());
		}
	}

	private void infoLog(IVfsLogEntry logEntry, int logChapter)
	{
		if (logChapter == 0)
		{
			Logbook.getInfoChapter().println(logEntry.getTraceMessage());
		}
		else if (logChapter == 2)
		{
			Logbook.getInfoChapter(Logbook.LOG_ONLY).println(logEntry.getTraceMessage());
		}
		else if (logChapter == 1)
		{
			Logbook.getInfoChapter(Logbook.NO_LOG).println(logEntry.getTraceMessage());
		}
		else if (logChapter == 3)
		{
			Logbook.getInfoChapter(Logbook.BOTH).println(logEntry.getTraceMessage());
		}
	}

	private void warnLog(IVfsLogEntry logEntry, int logChapter)
	{
		if (logChapter == 0)
		{
			Logbook.getWarnChapter().println(logEntry.getTraceMessage());
		}
		else if (logChapter == 2)
		{
			Logbook.getWarnChapter(Logbook.LOG_ONLY).println(logEntry.getTraceMessage());
		}
		else if (logChapter == 1)
		{
			Logbook.getWarnChapter(Logbook.NO_LOG).println(logEntry.getTraceMessage());
		}
		else if (logChapter == 3)
		{
			Logbook.getWarnChapter(Logbook.BOTH).println(logEntry.getTraceMessage());
		}
	}

	private void errorLog(IVfsLogEntry logEntry, int logChapter)
	{
		if (logChapter == 0)
		{
			Logbook.getErrorChapter().println(logEntry.getTraceMessage());
		}
		else if (logChapter == 2)
		{
			Logbook.getErrorChapter(Logbook.LOG_ONLY).println(logEntry.getTraceMessage());
		}
		else if (logChapter == 1)
		{
			Logbook.getErrorChapter(Logbook.NO_LOG).println(logEntry.getTraceMessage());
		}
		else if (logChapter == 3)
		{
			Logbook.getErrorChapter(Logbook.BOTH).println(logEntry.getTraceMessage());
		}
	}

	/**
	 * Registers an <code>IVfsLogService</code> to use
	 * @param logService
	 *          the log service to user
	 */
	public void register(IVfsLogService logService)
	{
		// A null argument keeps the current service. Use unregister to remove it.
		if (logService != null) m_logservice = logService;
	}

	/**
	 * Unregisters an <code>IVfsLogService</code>
	 */
	public void unregister()
	{
		m_logservice = null;
	}
}
