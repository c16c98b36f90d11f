/*
 * Static file helpers that write or append a string to a file and create temporary files
 * registered with Util. They also delete a collection of files, only logging any failure. The
 * private constructor prevents instantiation.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;

public class FileUtil
{
	public static void writeStringToFile( File outputFile, String content, boolean append ) throws IOException, RuleError
	{
		Log.beginLibTrace();
		OutputStream oStream = null;
		Writer writer = null;
		try
		{
			Util.check( outputFile, "Output File" );
			// A null content writes nothing, so with append false the file is still created or
			// truncated to empty.
			if (( content == null ))
			{
				content = "";
			}
			oStream = new FileOutputStream( outputFile, append );
			// OutputStreamWriter built without a charset encodes with the platform default
			// charset.
			writer = new BufferedWriter( new OutputStreamWriter( oStream ) );
			writer.write( content );
			writer.flush();
		}
		finally
		{
			try
			{
				if ( writer != null ) 
				{
					writer.close();
				}
				if ( oStream != null )
				{
					oStream.close();
				}
			}
			catch ( IOException e )
			{
				// Close errors are logged and not thrown to the caller. Content has already been
				// flushed in the try block, so a failed flush reaches the caller there.
				Log.exception( e );
			}
			Log.endLibTrace();
		}
	}
	public static void writeStringToFile( File outputFile, String content ) throws IOException, RuleError
	{
		FileUtil.writeStringToFile( outputFile, content, false );
	}
	public static void appendStringToFile( File outputFile, String content ) throws IOException, RuleError
	{
		FileUtil.writeStringToFile( outputFile, content, true );
	}
	public static File createTempFile( String prefix, String suffix, File directory ) throws IOException, Exception
	{
		final File ret = File.createTempFile( prefix, suffix, directory );
		// Registers the new file through Util.addTemporaryFile so it is tracked with the other
		// temporary files.
		Util.addTemporaryFile( ret );
		return ret;
	}
	public static void deleteFiles( Collection<File> files )
	{
		Log.beginLibTrace();
		try
		{
			// A null or empty collection does nothing.
			if ( !Util.isEmpty( files ) ) 
			{
				int i = 0;
				for ( final File file : files )
				{
					// Pre-increment makes the count 1-based, e.g. "Deleting file 1/3: ...".
					Log.debug( "Deleting file " + ++i + "/" + files.size() + ": " +  file );
					if ( file.exists() )
					{
						// A failed delete is only logged at debug level; the loop continues and
						// the caller gets no signal.
						if ( file.delete() )
						{
							Log.debug( "File exists and was deleted." );
						}
						else
						{
							Log.debug( "File exists but deletion failed." );
						}
					}
					else
					{
						Log.debug( "File does not exist." );
					}
				}
			}
		}
		finally
		{
			Log.endLibTrace();
		}
	}

	private FileUtil()
	{
	}
}
