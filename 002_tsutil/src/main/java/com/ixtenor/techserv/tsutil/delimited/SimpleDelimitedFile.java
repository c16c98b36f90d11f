package com.ixtenor.techserv.tsutil.delimited;

import com.ixtenor.techserv.tsutil.LoadableObject;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Delimited file whose records are loaded into objects of type T.<br>
 * Instances of class T must subclass {@link LoadableObject}.
 * 
 *
 * @param <T>	type of Data object that can be handled by this class
 */
public class SimpleDelimitedFile<T extends LoadableObject> extends DelimitedFile<T>
{
	/**
	 * The default field delimiter is a pipe.
	 */
	protected char delimiterChar = '|';		// default delimiter character
	
	/**  
	 * Constructor
	 */
	public SimpleDelimitedFile(Class<T> dc)
	{
		// This constructor does not apply delimiterChar. Only the file constructor sets it.
		super(dc);
	}
	
	/**  
	 * Constructor
	 * @param file - {@link File}
	 */
	public SimpleDelimitedFile(File file, Class<T> dc)
	{
		super(file, dc);
		setFieldDelimiterCharacter(delimiterChar);
	}
	
	/**  
	 * Constructor
	 * @param file - {@link File}
	 */
	public SimpleDelimitedFile(File file)
	{
		// No data class is given here. loadAllObjects checks dataClass before reading.
		this(file, null);
	}
	
	/**
	 * get a list of all data objects from the file.
	 * 
	 * @return	List of T objects derived from all records in the file
	 * @throws Exception	thrown if unhandled exception occurs
	 */
	public List<T> loadAllObjects() throws Exception
	{
		List<T> retValue = new ArrayList<>();
		Log.beginLibTrace();
		Reader rdr = null;
		try
		{
			Util.check(dataClass, "Data class not initialized");
			// FileReader decodes with the platform default charset.
			rdr = new FileReader(getFilePath());
			retValue = loadObjects(rdr);
		}
		finally
		{
			// The reader is closed even when loading throws.
			if (rdr != null)
			{
				rdr.close();
			}
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * get a list of all records in the file.
	 * 
	 * @return	List of Lists of String objects derived from all records in the file
	 * @throws Exception	thrown if unhandled exception occurs
	 */
	public List<List<String>> readAllRecords() throws Exception
	{
		List<List<String>> retValue = new ArrayList<>();
		Log.beginLibTrace();
		Reader rdr = null;
		try
		{
			// Raw field strings are returned, so no data class is needed here.
			rdr = new FileReader(getFilePath());
			retValue = readAllRecords(rdr);
		}
		finally
		{
			if (rdr != null)
			{
				rdr.close();
			}
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
}
