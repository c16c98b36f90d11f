package com.ixtenor.techserv.tsutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads and parses records from a {@link PositionalRecord} format file.
 * 
 * @param <PR> {@link PositionalRecord} implementation class.
 * @see #loadObjects(Reader, String, Class)
 */
public class PositionalFile<PR extends PositionalRecord> {
	
	protected File filePath;
	protected boolean ignoreEmptyLines = true;
	protected boolean trimEmptyTrailingFields;
	protected int headerLinesToSkip;
	/**
	 * Running count of lines read through this instance. It is only ever incremented, so header
	 * skipping and logged line numbers carry on across calls instead of restarting for each file.
	 */
	protected int currLineNum;
	protected String currLineText;
	
	public PositionalFile() { }
	
	public PositionalFile(File filePath) {
		this.filePath = filePath;
	}
	
	/**
	 * Creates one record per line that survives header, blank-line and comment filtering, in file
	 * order. Every line is read and the reader closed before any record is parsed. A parse
	 * exception stops the load and propagates.
	 */
	public Collection<PR> loadObjects(Reader fileReader, String commentPrefix, Class<PR> recordClass) throws Exception {
		Collection<PR> retValue = new ArrayList<PR>();
		Log.beginLibTrace();
		
		try {
			// Note: Placing this check in the try block instead of at the beginning of the method 
			// ensures that the error will be logged by the finally block.
			Util.check(fileReader, "Reader");
			Util.check(recordClass, "Data Class");
			
			for (String recText : readRecords(fileReader, commentPrefix)) {
				// The record class needs an accessible no-argument constructor.
				PR rec = recordClass.newInstance();
				retValue.add(rec);
				rec.parseRecord(recText);
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	public Collection<PR> loadObjects(String commentPrefix, Class<PR> recordClass) throws Exception {
		Util.check(filePath, "File not specified");
		// Not closed here: readRecords closes this reader when reading finishes or fails.
		Reader fileReader = new BufferedReader(new FileReader(filePath));
		
		return loadObjects(fileReader, commentPrefix, recordClass);
	}
	
	/**
	 * True for a null or empty collection, or when every value is null or zero-length. A value of
	 * only whitespace counts as content.
	 */
	protected boolean isEmptyRecord(Collection<String> fieldValues) {
		boolean retValue = true;
		if (!Util.isEmpty(fieldValues)) {
			for (String v : fieldValues) {
				if (v != null && v.length() > 0) {
					retValue = false;
					break;
				}
			}
		}
		return retValue;
	}
	
	protected Collection<String> readRecords(Reader source, String commentPrefix) throws Exception {
		Collection<String> retValue = new ArrayList<String>();
		Log.beginLibTrace();
		BufferedReader br = null;
		try {
			// Do input validations.
			Util.check(source, "Reader object");
			// Wrap the reader with a buffered reader.
			br = new BufferedReader(source);
			currLineNum = 0;
			
			// If comment prefix is blank, use null to simplify logic.
			if (Util.isEmpty(commentPrefix)) {
				// Left as an empty string, readRecord would treat every line as a comment, since
				// any string starts with the empty string.
				commentPrefix = null;
			}
			
			String currLine;
			while ((currLine = readRecord(br, commentPrefix)) != null) {
				retValue.add(currLine);
			}
		}
		finally {
			try {
				// Closing the BufferedReader also closes the reader the caller passed in.
				if (br != null) br.close();
			}
			catch (IOException ioe) {
				// Do nothing if unable to close file.
			}
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Reads a record from the specified input stream. The record is returned without having
	 * any character removed or substituted. The only exception is that trailing carriage 
	 * return - line feed characters are stripped from the record, as the {@link BufferedReader} 
	 * will have already removed them. The input stream position is positioned to the next
	 * record and the reader must not be modified by the client to avoid skipping or duplicating 
	 * text already read. 
	 * @param reader Source of the record text.
	 * @param commentPrefix Prefix marking comment lines, or null if there are none.
	 * @return The next record, or null at the end of the stream.
	 * @throws IOException
	 * @throws RuleError The reader is not specified.
	 */
	protected String readRecord(BufferedReader reader, String commentPrefix) 
			throws IOException, RuleError {
		return readRecord(reader, commentPrefix, headerLinesToSkip, ignoreEmptyLines);
	}
	
	/**
	 * The arguments shadow the fields of the same name so a subclass can pass its own settings.
	 */
	protected String readRecord(BufferedReader reader, String commentPrefix, int headerLinesToSkip, boolean ignoreEmptyLines) 
			throws IOException, RuleError {
		String retValue = null;
		Log.beginLibTrace();
		try {
			Util.check(reader, "Reader");
			currLineText = null;
				
			// On return, currLineText holds the returned line, or null at end of stream.
			while ((currLineText = reader.readLine()) != null) {
				++currLineNum;
				if (Log.logDebug()) Log.debug("Line ["+currLineNum+"]: \""+currLineText+"\"");
				// If still within the header section, skip to the next line.
				if (headerLinesToSkip > 0 && currLineNum <= headerLinesToSkip) {
					continue;
				}
				/*
				 * If ignoring empty lines, skip to the next line if the current line has no content.
				 * Trim any white space before checking, so a record that consists entirely of white
				 * space will be ignored.
				 */
				String trimText = currLineText.trim();
				if (ignoreEmptyLines && Util.isEmpty(trimText)) {
					continue;
				}
				/*
				 * If current line begins with the comment prefix, skip it. The trim is performed
				 * before testing for prefix so that leading whitespace does not hide a comment.
				 */
				if (commentPrefix != null && trimText.startsWith(commentPrefix)) {
					continue;
				}
				// We've passed the above checks, so this is a valid record. Break out of the loop.
				retValue = currLineText;
				break;
			} // end-while
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	protected boolean validate(String[] fields, String text, int lineNum) {
		boolean retValue = true;
		// Override to implement custom record validation.
		return retValue;
	}
	
	protected boolean include(String[] fields) {
		return true;
	}
	
	public boolean isIgnoreEmptyLines() {
		return ignoreEmptyLines;
	}
	
	public void setIgnoreEmptyLines(boolean ignoreEmptyLines) {
		this.ignoreEmptyLines = ignoreEmptyLines;
	}
	
	public boolean trimEmptyTrailingFields() {
		return trimEmptyTrailingFields;
	}
	
	public void setTrimEmptyTrailingFields(boolean trimEmptyTrailingFields) {
		this.trimEmptyTrailingFields = trimEmptyTrailingFields;
	}
	
	public File getFilePath() {
		return filePath;
	}
	
	public void setFilePath(File delimitedFilePath) {
		this.filePath = delimitedFilePath;
	}
	
	public int getHeaderLinesToSkip() {
		return headerLinesToSkip;
	}
	
	public void setHeaderLinesToSkip(int headerLinesToSkip) {
		this.headerLinesToSkip = headerLinesToSkip;
	}
	
	public int getCurrLineNum() {
		return currLineNum;
	}

	public String getCurrLineText() {
		return currLineText;
	}
	
}
