/*
 * Contract for leveled developer logging, plus the text an implementation prints in place of a
 * null message.
 */
package com.ixtenor.techserv.tsutil.devtools;

public interface DevToolLogger
{
	public void debug( String message );
	
	public void info( String message );
	
	public void warning( String message );

	public void error( String message );
	
	public void exception( Throwable e );
	
	public String nullMessageReplacement();
}
