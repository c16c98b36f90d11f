/* Stand-in for the suite server's com.ixtenor.common.AppLogger: an application logger writing to log4j, optionally also to its own file (tsutil host stand-in). */
package com.ixtenor.common;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import com.ixtenor.control.UserData;

public class AppLogger {

	private final Logger logger;
	private final String logFile;

	/**
	 * A logger of the given log4j name. When a log file is given, the lines also go to that
	 * file (appended; one appender per file and logger).
	 */
	public AppLogger(String name, String logFile) {
		this.logger = Logger.getLogger(name == null ? AppLogger.class.getName() : name);
		this.logFile = logFile;
		if (logFile != null)
			addFileAppender(logFile);
	}

	/** A logger for the user's session; see {@link #AppLogger(String, String)}. */
	public AppLogger(UserData userData, String name, String logFile) {
		this(name, logFile);
	}

	private void addFileAppender(String file) {
		String appenderName = "file:" + file;
		synchronized (logger) {
			if (logger.getAppender(appenderName) != null)
				return;
			try {
				Appender a = new FileAppender(new PatternLayout("%d{ISO8601} %-5p [%c] %m%n"), file, true);
				a.setName(appenderName);
				logger.addAppender(a);
			} catch (IOException e) {
				logger.error("Unable to open log file " + file + ": " + e);
			}
		}
	}

	/** The file this logger also writes to, or null. */
	public String getLogFile() {
		return logFile;
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warn(msg);
	}

	public void error(String msg) {
		logger.error(msg);
	}

	public void fatal(String msg) {
		logger.fatal(msg);
	}
}
