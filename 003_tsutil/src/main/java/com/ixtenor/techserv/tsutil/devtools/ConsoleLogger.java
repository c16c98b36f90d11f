/*
 * Writes log messages to the standard streams: debug, info and warning go to System.out, while
 * error and exception go to System.err. Each level swaps a null message for the replacement text,
 * which the constructor sets to "Empty message".
 */
package com.ixtenor.techserv.tsutil.devtools;

import com.ixtenor.techserv.tsutil.RuleError;
import com.ixtenor.techserv.tsutil.Util;

public class ConsoleLogger implements DevToolLogger
{
	private String nullMessageReplacement;

	public ConsoleLogger()
	{
		this.setNullMessageReplacement( "Empty message" );
	}

	@Override
	public void debug( String msg )
	{
		if ( msg == null )
		{
			msg = this.nullMessageReplacement();
		}
		System.out.println( msg );
	}

	@Override
	public void info( String msg )
	{
		if ( msg == null )
		{
			msg = this.nullMessageReplacement();
		}
		System.out.println( msg );
	}

	@Override
	public void warning( String msg )
	{
		if ( msg == null )
		{
			msg = this.nullMessageReplacement();
		}
		// Only a non-empty message gets the prefix, so an empty message, or an empty replacement
		// text, prints as a bare blank line.
		if ( !Util.isEmpty( msg ) )
		{
			msg = "WARNING: " + msg;
		}
		System.out.println( msg );
	}

	@Override
	public void error( String msg )
	{
		if ( msg == null )
		{
			msg = this.nullMessageReplacement();
		}
		if ( !Util.isEmpty( msg ) )
		{
			msg = "ERROR: " + msg;
		}
		System.err.println( msg );
	}

	@Override
	public void exception( Throwable e )
	{
		String msg = "";
		if ( ( e != null ) && ( e.getMessage() != null ) )
		{
			msg = Util.getMessage( e );
		}
		else
		{
			msg = this.nullMessageReplacement();
		}
		System.err.println( msg );
		// RuleError prints its message only, and any other throwable also prints its stack trace.
		// A null throwable prints just the replacement text.
		if ( ( e != null ) && !( e instanceof RuleError ) )
		{
			e.printStackTrace( System.err );
		}
	}

	@Override
	public String nullMessageReplacement()
	{
		return nullMessageReplacement;
	}

	public void setNullMessageReplacement( String nullMessageReplacement )
	{
		this.nullMessageReplacement = nullMessageReplacement;
	}

}
