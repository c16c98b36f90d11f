/*
 * Sends each level to the log file manager when one was given, and otherwise falls back to the
 * console output of the parent class. Debug and info go to addInfo, and warning and error go to
 * addError.
 */
package com.ixtenor.techserv.tsutil.devtools;

import com.ixtenor.techserv.tsutil.SimpleLogFileManager;

public class LogFileLogger extends ConsoleLogger
{
	private SimpleLogFileManager logFileMgr;

	public LogFileLogger( SimpleLogFileManager logFileMgr )
	{
		this.logFileMgr = logFileMgr;
	}

	@Override
	public void debug( String msg )
	{
		if ( this.logFileMgr != null )
		{
			this.logFileMgr.addInfo( msg );
		}
		else
		{
			super.debug( msg );
		}
	}

	@Override
	public void info( String msg )
	{
		if ( this.logFileMgr != null )
		{
			this.logFileMgr.addInfo( msg );
		}
		else
		{
			super.info( msg );
		}
	}

	@Override
	public void warning( String msg )
	{
		if ( this.logFileMgr != null )
		{
			// The message is passed on unchanged, without the console's WARNING prefix or null
			// replacement.
			this.logFileMgr.addError( msg );
		}
		else
		{
			super.warning( msg );
		}
	}

	@Override
	public void error( String msg )
	{
		if ( this.logFileMgr != null )
		{
			this.logFileMgr.addError( msg );
		}
		else
		{
			super.error( msg );
		}
	}

	@Override
	public void exception( Throwable e )
	{
		if ( this.logFileMgr != null )
		{
			this.logFileMgr.exception( e );
		}
		else
		{
			super.exception( e );
		}
	}

}
