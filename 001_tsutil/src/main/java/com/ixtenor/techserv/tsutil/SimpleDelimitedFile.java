/*
 * Reads a delimited file either into data objects or into raw string records. Each method opens a
 * FileReader on the configured path and hands it to the inherited loadObjects or readRecords; the
 * reader is closed and the library trace ended in every case.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Simplified delimited file using '|' as its field delimiter.
 *
 */
public class SimpleDelimitedFile<T extends LoadableObject> extends DelimitedFile<T>
{
	protected char delimiterChar = '|';

	public SimpleDelimitedFile(Class<T> dc)
	{
		super(dc);
	}

	public SimpleDelimitedFile(File file, Class<T> dc)
	{
		super(file, dc);
		// Field initializers run after super(), so delimiterChar already holds '|' here; the
		// class-only constructor does not apply it.
		setFieldDelimiterChar(delimiterChar);
	}

	public SimpleDelimitedFile(File file)
	{
		this(file, null);
	}

	public Collection<T> loadAllObjects() throws Exception
	{
		Collection<T> retValue = new ArrayList<T>();
		Log.beginLibTrace();
		Reader rdr = null;

		try
		{
			Util.check(dataClass, "Data class not initialized");
			rdr = new FileReader(getFilePath());
			retValue = loadObjects(rdr);
		}
		finally
		{
			if(rdr != null) rdr.close();
			// If loading throws, the trace receives the empty list created at the start.
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public Collection<Collection<String>> readAllRecords() throws Exception
	{
		Collection<Collection<String>> retValue = new ArrayList<Collection<String>>();
		Log.beginLibTrace();
		Reader rdr = null;

		try
		{
			rdr = new FileReader(getFilePath());
			retValue = readRecords(rdr);
		}
		finally
		{
			if(rdr != null) rdr.close();
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
}
