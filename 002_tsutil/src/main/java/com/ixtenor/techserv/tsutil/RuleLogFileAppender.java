package com.ixtenor.techserv.tsutil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

/**
 * Log appender class.
 * This class calls the RollingFileAppender constructor
 * and names the appender after the log file path.
 */
public class RuleLogFileAppender extends RollingFileAppender implements Closeable {
    public RuleLogFileAppender(Layout layout, File logFilePath, boolean append) throws IOException {

        // The parent constructor opens the log file, so an unwritable path fails here with
        // IOException.
        super(layout, logFilePath.toString(), append);
        // The appender is named after the path, so two appenders for the same file share one name.
        setName( logFilePath.toString() );
    }


}
