package com.dranero.dtr.client.lib.vfs;

import com.dranero.dtr.client.lib.protocol.util.Encoder;
import com.dranero.dtr.client.lib.vfs.config.Configuration;
import com.dranero.dtr.client.lib.vfs.config.IClient;

import java.util.Properties;

/**
 * Factory for creating IVfsLogEntry objects used in VfsLogService.
 */
public class VfsLogEntryFactory
{
	// domain constants
	private static final String	DTR_LOG_DOMAIN				= "DTR";
	private static final String	VFS_PROTOCOL				= "vfs";
	private static final String	START_AUTHORITY	= "://";
	private static final String	EMPTY_STRING			= "";
	/**
	 * A colon followed by a degree sign, placed between client name, object type and the
	 * Remote-URL key in the path before it is encoded.
	 */
	private static final String	COLON_SPEARATOR		= ":\u00B0";
	private static final char	  EQUALS						  = '=';

	// Prevent instantiation
	private VfsLogEntryFactory()
	{

	}

	/**
	 * Generates an IVfsLogEntry Object
	 * @param parent
	 *          the parent object, i.e. the sender of the message
	 * @param traceMessage
	 *          the trace message
	 * @param severity
	 *          the severity
	 * @param shortName
	 *          the short name of the entry, i.e. controller
	 * @param action
	 *          the action; the entry's action is taken from the Vfs-Action property only
	 * @param localizedMessage
	 *          the localized message
	 * @param properties
	 *          the properties, containin data as object type and remote url
	 * @return the created log entry
	 */
	public static IVfsLogEntry createLogEntry(Object parent, String traceMessage, IVfsLogService.VfsSeverity severity, String shortName, String action, String localizedMessage,
			Properties properties)
	{
		VfsLogEntry logEntry = new VfsLogEntry();
		logEntry.setParent(parent);
		logEntry.setTraceMessage(traceMessage);
		logEntry.setLocalizedMessage(localizedMessage);
		logEntry.setSeverity(severity);
		logEntry.setShortName(shortName);
		// With no properties the URL stays empty; setUrl would keep the empty default anyway.
		String url = EMPTY_STRING;
		if (null != properties)
		{
			url = createURL(properties);
			// The action argument is replaced here, and if properties is null it is never used. A
			// missing or blank Vfs-Action leaves the entry's empty default action.
			action = properties.getProperty(VfsLogPropertyKeys.VFS_ACTION);
			if (action != null && action.trim().length() != 0)
			{
				logEntry.setAction(action);
			}
		}
		logEntry.setUrl(url);
		return logEntry;
	}

	private static String createURL(Properties properties)
	{
		if (null == properties) return EMPTY_STRING;
		String objecttype = properties.getProperty(VfsLogPropertyKeys.OBJECT_TYPE);
		String remoteurl = properties.getProperty(VfsLogPropertyKeys.REMOTE_URL);
		if (null != objecttype && null != remoteurl && objecttype.trim().length() != 0 && remoteurl.trim().length() != 0)
		{
			// The active client is read from the global Configuration on every call. Without a
			// client the name part is empty, so the path starts with the separator.
			IClient client = Configuration.getConfiguration().getActiveClient();
			// For example, client "c1", object type "Vfs-File" and remote URL "/a/b" give
			// "c1:°Vfs-File:°Remote-URL=/a/b" before encoding.
			String url = (client != null ? client.getName() : EMPTY_STRING) + COLON_SPEARATOR + objecttype + COLON_SPEARATOR + VfsLogPropertyKeys.REMOTE_URL + EQUALS + remoteurl;
			url = VFS_PROTOCOL + START_AUTHORITY + Encoder.encodePath(url);
			return url;
		}
		return EMPTY_STRING;
	}

	/**
	 * This class is private, so instances come only from createLogEntry and callers see them
	 * through IVfsLogEntry.
	 */
	private static class VfsLogEntry implements IVfsLogEntry
	{
		private Object							m_parent				   = null;
		/**
		 * Every entry starts in the "DTR" domain; nothing in this factory calls setDomain.
		 */
		private String							m_domain				   = DTR_LOG_DOMAIN;
		private IVfsLogService.VfsSeverity  				m_severity			   = IVfsLogService.VfsSeverity.OK;
		private String							m_action				   = EMPTY_STRING;
		private String							m_shortName			   = EMPTY_STRING;
		private String							m_url					     = EMPTY_STRING;
		private String							m_message          = EMPTY_STRING;
		private String							m_localizedMessage = EMPTY_STRING;

		public Object getParent()
		{
			return m_parent;
		}

		public void setParent(Object parent)
		{
			m_parent = parent;
		}

		public String getDomain()
		{
			return m_domain;
		}

		public void setDomain(String domain)
		{
			m_domain = domain;
		}

		public IVfsLogService.VfsSeverity getSeverity()
		{
			return m_severity;
		}

		public void setSeverity(IVfsLogService.VfsSeverity severity)
		{
			// The null checks here and in the string setters keep the getters returning the
			// defaults rather than null.
			if (severity != null) m_severity = severity;
		}

		public void setAction(String action)
		{
			if (action != null) m_action = action;
		}

		public String getShortName()
		{
			return m_shortName;
		}

		public void setShortName(String shortName)
		{
			if (shortName != null) m_shortName = shortName;
		}

		public String getURL()
		{
			return m_url;
		}

		public void setUrl(String url)
		{
			if (url != null) m_url = url;
		}

		public String getLocalizedMessage()
		{
			return m_localizedMessage;
		}

		public void setLocalizedMessage(String message)
		{
			if (message != null) m_localizedMessage = message;
		}

		public String getAction()
		{
			return m_action;
		}

		public void setTraceMessage(String message)
		{
			if (message != null) m_message = message;
		}

		public String getTraceMessage()
		{
			return m_message;
		}
	}
}
