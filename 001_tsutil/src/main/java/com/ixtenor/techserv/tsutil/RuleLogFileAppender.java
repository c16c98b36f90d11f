/*
 * A log4j rolling file appender named after its file path, whose close() calls reset() in place of
 * the inherited close.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

public class RuleLogFileAppender extends RollingFileAppender
{

	public RuleLogFileAppender(Layout layout, File logFilePath, boolean append)
			throws IOException
	{
		super(layout, logFilePath.toString(), append);
		setName(logFilePath.toString());
	}

	@Override
	public synchronized void close()
	{
		reset();
	}

}
