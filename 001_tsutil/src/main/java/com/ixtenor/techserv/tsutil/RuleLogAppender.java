/*
 * Log4j rolling file appender, named by its file path, whose close only resets it.
 */
package com.ixtenor.techserv.tsutil;

import java.io.IOException;

import org.apache.log4j.Layout;
import org.apache.log4j.RollingFileAppender;

public class RuleLogAppender extends RollingFileAppender {
    
    public RuleLogAppender(Layout layout, String filename, boolean append) throws IOException {
        super(layout, filename, append);
        setName(filename);
    }
    
    @Override
    public synchronized void close() {
        // Replaces the inherited close logic, so only reset runs here.
        reset();
    }
    
}
