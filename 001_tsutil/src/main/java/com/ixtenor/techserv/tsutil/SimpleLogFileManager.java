package com.ixtenor.techserv.tsutil;

import java.io.File;

/**
 * Wraps LogFileManagerBase with two fixed aliases, error and success. Messages go to Log when an
 * alias is not registered.
 */
public class SimpleLogFileManager
{
	public static final String errorLogAlias = "error";
	public static final String successLogAlias = "success";

	protected LogFileManagerBase mgr = new LogFileManagerBase();

	protected int errorMsgCount;
	protected int successMsgCount;

	public void createErrorLog(File path, boolean deleteIfExists, boolean createEmptyLog)
			throws Exception
	{
		// The count resets even when path is null. A null path registers no log, so later messages
		// go to Log.
		errorMsgCount = 0;
		if(path != null)
		{
			mgr.addLog(errorLogAlias, path, deleteIfExists, createEmptyLog);
		}
	}

	public void createErrorLog(File path) throws Exception
	{
		// Defaults: delete an existing file and do not create an empty log.
		createErrorLog(path, true, false);
	}

	public void createSuccessLog(File path, boolean deleteIfExists, boolean createEmptyLog)
			throws Exception
	{
		successMsgCount = 0;
		if(path != null)
		{
			mgr.addLog(successLogAlias, path, deleteIfExists, createEmptyLog);
		}
	}

	public void createSuccessLog(File path) throws Exception
	{
		createSuccessLog(path, true, false);
	}

	/**
	 * Adds an error message to the error log.
	 * <p>
	 * If no error log has been configured, the message is sent to the system logger instead.
	 * </p>
	 *
	 * @param msg
	 *            Error message to log
	 */
	public void addError(String msg)
	{
		Log.beginLibTrace();
		try
		{
			if(useErrorLog())
			{
				mgr.appendToLog(errorLogAlias, msg);
				// The count rises only after a successful append. Messages routed to Log are not
				// counted, so mailing is skipped for them.
				++errorMsgCount;
			}
			else
			{
				Log.error(msg);
			}
		}
		catch(Exception e)
		{
			// Append failures are logged and swallowed, so addError never throws.
			Log.exception(e);
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	/**
	 * Adds an informational message to the success log.
	 * <p>
	 * If no success log has been configured, the message is sent to the system logger
	 * instead.
	 * </p>
	 *
	 * @param msg
	 */
	public void addInfo(String msg)
	{
		Log.beginLibTrace();
		try
		{
			if(useSuccessLog())
			{
				mgr.appendToLog(successLogAlias, msg);
				++successMsgCount;
			}
			else
			{
				Log.info(msg);
			}
		}
		catch(Exception e)
		{
			Log.exception(e);
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	/**
	 * Adds an exception to the error log.
	 * <p>
	 * If no error log has been configured, the exception is sent to the system logger
	 * instead.
	 * </p>
	 *
	 * @param e
	 */
	public void exception(Throwable e)
	{
		// With an error log in use, only the unwrapped message is written, not the stack trace.
		if(useErrorLog())
		{
			e = Util.unwrapException(e);
			this.addError(Util.getMessage(e));
		}
		else
		{
			Log.exception(e);
		}
	}

	/**
	 * Sets the default format for message timestamps that are not explicitly given a custom
	 * timestamp.
	 *
	 * @param timestampFormat
	 *            Default timestamp format
	 */
	public void setTimestampFormat(String timestampFormat)
	{
		mgr.setDefaultTimestampFormat(timestampFormat);
	}

	/**
	 * Suppresses timestamps on all messages added to the log.
	 */
	public void suppressLogTimestamps()
	{
		mgr.disableAllTimestamps();
	}

	/**
	 * Mail the error log using the template file.
	 *
	 * @param toAddress
	 * @param fromAddress
	 * @param emailTemplate
	 * @param tr
	 * @param asAttachment
	 * @throws Exception
	 */
	public void mailErrorLog(String toAddress, String fromAddress, File emailTemplate,
			BaseTokenReplacer tr, boolean asAttachment) throws Exception
	{
		// Mails only if the log is registered and holds at least one counted message. Otherwise it
		// just logs at debug level.
		if(useErrorLog() && this.errorMsgCount > 0)
		{
			// This setting stays on mgr and applies to later mailings as well.
			mgr.setMailLogsAsAttachments(asAttachment);

			mgr.mailLogUsingTemplate(errorLogAlias, toAddress, fromAddress, emailTemplate,
					tr);
		}
		else
		{
			Log.debug("Error log not in use or no errors logged");
		}
	}

	public void mailSuccessLog(String toAddress, String fromAddress, File emailTemplate,
			BaseTokenReplacer tr, boolean asAttachment) throws Exception
	{
		if(useSuccessLog() && this.successMsgCount > 0)
		{
			mgr.setMailLogsAsAttachments(asAttachment);

			mgr.mailLogUsingTemplate(successLogAlias, toAddress, fromAddress,
					emailTemplate, tr);
		}
		else
		{
			Log.debug("Success log not in use or no messages logged");
		}
	}

	public void mailSuccessLog(String toAddress, String fromAddress, String subject)
			throws Exception
	{
		if(useSuccessLog() && this.successMsgCount > 0)
		{
			mgr.mailLog(successLogAlias, toAddress, fromAddress, subject, null);
		}
		else
		{
			Log.debug("Success log not in use or no messages logged");
		}
	}

	public void mailErrorLog(String toAddress, String fromAddress, String subject)
			throws Exception
	{
		if(useErrorLog() && this.errorMsgCount > 0)
		{
			mgr.mailLog(errorLogAlias, toAddress, fromAddress, subject, null);
		}
		else
		{
			Log.debug("Error log not in use or no messages logged");
		}
	}

	public static File generateLogFilePath(File dirPath, String baseName,
			String extension, String timestampFormat) throws Exception
	{
		return LogFileManagerBase.generateLogFilePath(dirPath, baseName, extension,
				timestampFormat);
	}

	public static File generateLogFilePath(File dirPath, String baseName,
			BaseTokenReplacer tokenReplacer) throws Exception
	{
		return LogFileManagerBase.generateLogFilePath(dirPath, baseName, null,
				tokenReplacer);
	}

	public static File generateLogFilePath(File dirPath, String baseName,
			String extension) throws Exception
	{
		return LogFileManagerBase.generateLogFilePath(dirPath, baseName, extension);
	}

	public static File generateLogFilePath(File dirPath, String baseName) throws Exception
	{
		return LogFileManagerBase.generateLogFilePath(dirPath, baseName);
	}

	protected boolean useErrorLog()
	{
		return mgr.isManagedLog(errorLogAlias);
	}

	protected boolean useSuccessLog()
	{
		return mgr.isManagedLog(successLogAlias);
	}
}
