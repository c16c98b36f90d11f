package com.ixtenor.techserv.tsutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Wraps a {@link BufferedReader} and uses the logic of {@link PositionalFile}
 * to read a fixed-width text file one record at a time.
 * 
 * @param <T> {@link PositionalRecord} implementation class.
 */
public class PositionalFileReader<T extends PositionalRecord> extends PositionalFile<T> {
	
	// Instance properties
	
	private BufferedReader reader;
	/**
	 * Comment lines start with "#" unless changed. setCommentStr stores null for an empty prefix,
	 * which turns comment skipping off.
	 */
	private String commentStr = "#";
	private Class<T> dataClass;
	
	public PositionalFileReader(Class<T> dataClass) { 
		this.dataClass = dataClass;
	}
	
	/**
	 * Any reader already open is closed first. currLineNum restarts at zero.
	 */
	public void open(File filePath) throws IOException {
		Log.beginLibTrace(filePath);
		
		try {
			if (reader != null) {
				close();
			}
			reader = new BufferedReader(new FileReader(filePath));
			currLineNum = 0;
		}
		finally {
			Log.endLibTrace();
		}
	}

	public void close() throws IOException {
		Log.beginLibTrace();
		
		try {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		}
		finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Returns null at end of input. Without an open reader, readRecord fails its reader check.
	 */
	public T read() throws Exception {
		T retValue = null;
		Log.beginLibTrace();
		
		try {
			Util.check(dataClass, "Data Class");

			String line;
			if ((line = readLine()) != null) {
				retValue = dataClass.newInstance();
				retValue.parseRecord(line);
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * @throws RuleError Reader not open.
	 */
	protected String readLine() throws IOException, RuleError {
		return readRecord(reader, commentStr, headerLinesToSkip, ignoreEmptyLines);
	}
	
	public String getCommentStr() {
		return commentStr;
	}
	
	public void setCommentStr(String commentStart) {
		if (Util.isEmpty(commentStart)) {
			this.commentStr = null;
		}
		else {
			this.commentStr = commentStart;
		}
	}
	
	public Class<T> getDataClass() {
		return dataClass;
	}
	
	public void setDataClass(Class<T> dataClass) {
		this.dataClass = dataClass;
	}
	
}
