/*
 * A FileFilter that accepts a path when Paths.checkAttributes reports that its attributes match
 * the type flags, and then defers to an optional chained filter. With flags of zero no attribute
 * check runs, so acceptance rests on the chained filter alone, or is always true when there is
 * none.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.FileFilter;

public class FileTypeFileFilter implements FileFilter
{
	private FileFilter fileFilter;
	int typeFlags;

	public FileTypeFileFilter()
	{
	}

	public FileTypeFileFilter( FileFilter fileFilter, int typeFlags )
	{
		this.fileFilter = fileFilter;
		this.setTypeFlags( typeFlags );
	}

	public FileTypeFileFilter( FileFilter fileFilter )
	{
		this( fileFilter, 0 );
	}

	public FileTypeFileFilter( int typeFlags )
	{
		this( null, typeFlags );
	}
	
	public boolean accept( File pathName )
	{
		boolean ret = true;
		if ( Log.libTraceMax() )
		{
			Log.beginLibTrace( "Path: " + pathName );
		}
		try
		{
			// A RuleError from the attribute check is logged and counted as a rejection; it is not
			// passed to the caller.
			if (( this.typeFlags != 0 ))
			{
				final PathStatus status = Paths.checkAttributes( pathName, this.typeFlags );
				ret = status.attributesMatch();				
			}
			else
			{
				// no checks will be used; always get ret == true.
			}
		}
		catch ( RuleError e )
		{
			Log.exception( e );
			ret = false;
		}
		finally
		{
			if ( Log.libTraceMax() )
			{
				Log.endLibTrace( ret );
			}
		}
		// if step above succeeded (as indicated by ret == true), check 
		// remaining filters in chain
		if (( ret == true ) && ( this.fileFilter != null ))
		{
			ret = this.fileFilter.accept( pathName );
		}
		return ret;
	}

	public void setTypeFlags( int typeFlags )
	{
		this.typeFlags = typeFlags;
	}

	public int getTypeFlags()
	{
		return this.typeFlags;
	}

	@Override
	public String toString()
	{
		String ret = null;
		// Without a chained filter this returns null instead of describing the flags.
		if ( this.fileFilter != null )
		{
			ret = this.fileFilter.toString(); 
			ret += ", typeFlags=" + this.typeFlags;
		}
		return ret;
	}
}
