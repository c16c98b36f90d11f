/*
 * Loads pipe-delimited cross-reference data from a file, a classpath resource or a Reader into
 * named bidirectional tables, then answers key-to-value and value-to-key lookups. loadFile and
 * loadResource open a Reader and hand it to load, which reads records through DelimitedFile,
 * recognises table header lines, checks field counts and passes each row to addValue, which stores
 * it in the BidiMap from getXrefTable. Tables are created on first access and stored under
 * lower-cased names. The expected field count is instance state that is never reset, so every
 * source loaded into one manager must use the same style.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Manages an arbitrary number of Cross Reference Tables containing Key -&#62; Value mappings
 * as well as the Reverse Value -&#62; Key mapping.  Whichever is the "Key" value (and which is
 * the "Value"), depends on the Cross Reference Table itself.
 * 
 * The Cross Reference file loaded by this class is a simple pipe delimited text file with
 * three columns where the first column contains the 'table name', the second column contains
 * the 'key' and the third column contains the 'value'.  Alternatively, a table start header
 * line may name the table, followed by two column 'key' and 'value' lines.
 *  
 * Blank lines and lines that begin with a '#' are ignored as comments.
 * 
 */
public class XRefManager {

	private String commentLeader = "#";
	private char fieldDelimiter = '|';
	/**
	 * Group 1 is the table name. "[[[ Colors ]]]" yields "Colors" without the trailing space,
	 * because [^]]+? is reluctant. Text after "]]]" is ignored.
	 */
	private String startTableRegex = "^\\s*\\[\\[\\[\\s*([^]]+?)\\s*\\]\\]\\].*$";
	/**
	 * Compiled lazily by getStartTablePattern from startTableRegex, or at once by
	 * setStartTableRegex.
	 */
	private Pattern startTablePattern;

	/**
	 * A single instance is reused for every row in load; each row overwrites all three fields
	 * before they are validated and stored.
	 */
	public class TableEntry  {
		public String tableName;
		public String key;
		public String value;

		TableEntry() {}
	}

	/**
	 * A legacy row carries table, key and value, as in "Colors|R|Red".
	 */
	protected static final int LegacyStyleFieldCount = 3;
	/**
	 * A new-style row carries only key and value, as in "R|Red", and takes its table name from the
	 * last header line.
	 */
	protected static final int NewStyleFieldCount = 2;

	protected final Map<String, BidiMap> xrefTables = new CaseInsensitiveMap();
	/**
	 * Null until the first header or data row fixes the style to 2 or 3.
	 */
	private Integer expectedFieldCount;

	public  void loadFile(File inputFile) throws Exception {
		loadFile(inputFile, null);
	}
	
	public void loadFile(File inputFile, Set<String> tableNames) throws Exception {

		Log.beginLibTrace(inputFile);

		try {

			Util.check(inputFile, "Input File");

			// The file is resolved against the data root before the readability check; an
			// unreadable or missing file is only logged, and no tables change.
			inputFile = Paths.resolvePathToDataRoot(inputFile);

			if (Paths.isReadableFile(inputFile)) {
				Reader reader = new FileReader(inputFile);
				try {
					load(reader, inputFile.getName(), tableNames);
				}
				finally {
					reader.close();
				}
			}
			else {
				Log.debug("Cross Reference file not found: " + inputFile);
			}
		}
		finally {
			Log.endLibTrace();
		}
	}

	public  void loadResource(String resourcePath) throws Exception {
		Reader reader = null;
		Log.beginLibTrace(resourcePath);

		try {
			InputStream is = getClass().getResourceAsStream(resourcePath);
			if (is != null) {
				reader = new InputStreamReader(is);
				// A missing resource is only logged, like a missing file in loadFile.
				load(reader,resourcePath);
			}
			else {
				Log.debug("Resource not found: " + resourcePath);
			}
		}
		finally {
			if (reader != null) reader.close();
			Log.endLibTrace();
		}
	}

	public void load(Reader reader, String srcName)  throws Exception {
		load(reader, srcName, null);
	}

	public void load(Reader reader, String srcName, Set<String> tableNamesToInclude) throws RuleError  {

		Log.beginLibTrace(srcName);

		int currLineNum = 0;
		String[] fieldData = null;

		try {

			Util.check(reader, "Reader");
			Util.check(srcName, "Source Name");

			DelimitedFile df = new DelimitedFile(TableEntry.class);
			df.setCommentLeader(getCommentLeader());
			df.setFieldDelimiterChar(getFieldDelimiter());

			Collection<Collection<String>> lines = df.readRecords(reader);

			String currTableName = null;
			TableEntry entry = new TableEntry();

			for (Collection<String> fields : lines) {

				fieldData = fields.toArray(new String[0]);
				// Counts every record returned by readRecords, including headers and empty
				// records, and is used only in error messages.
				currLineNum++;

				if (fieldData.length == 0) {
					continue;
				}

				Matcher matcher = getStartTablePattern().matcher(fieldData[0]);
				// A header fixes the style to two fields and sets the table for the following
				// rows; it is never treated as a data row.
				if (matcher.matches()) {
					currTableName = matcher.group(1);
					checkFieldCount(NewStyleFieldCount);
					continue;
				}

				checkFieldCount(fieldData.length);

				setTableEntryValues(entry, currTableName, fieldData);

				// Filtering happens before the emptiness checks, so rows of excluded tables are
				// skipped without being validated.
				if (!isTableToInclude(tableNamesToInclude, entry.tableName)) continue;

				if (Util.isEmpty(entry.tableName))
					throw new RuleError("Input: \"" + srcName + "\" (Line " + currLineNum + ", Col 1): Cross Reference Table name is empty");
				if (Util.isEmpty(entry.key))
					throw new RuleError("Input: \"" + srcName + "\" (Line " + currLineNum + ", Col 2): Key field is empty");
				if (Util.isEmpty(entry.value))
					throw new RuleError("Input: \"" + srcName + "\" (Line " + currLineNum + ", Col 3): Value field is empty");

				addValue(entry.tableName, entry.key, entry.value);
			}

		}
		catch (Throwable e) {
			Throwable e1 = Util.unwrapException(e);

			StringBuilder sb = new StringBuilder();
			sb.append("Loading the file \"" + srcName + "\" failed. ");
			if (fieldData != null) sb.append("The error occurred at line " + currLineNum + " with contents \"" + fieldsToLine(fieldData) + "\" ");
			sb.append(Util.getMessage(e1));

			throw new RuleError(sb.toString());
		}
		finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Rebuilds a record with the current delimiter for error messages, for example
	 * {"Colors","R","Red"} becomes "Colors|R|Red"; null or empty input gives "".
	 */
	protected String fieldsToLine(String[] fields) {

		StringBuilder sb = new StringBuilder();
		if (!Util.isEmpty(fields)) {
			int fieldNum = 0;
			for (String field : fields) {
				if (fieldNum++ > 0) sb.append(getFieldDelimiter());
				sb.append(field);
			}
		}
		return sb.toString();
	}

	/**
	 * Maps raw fields to entry according to the fixed style; a two-field row seen before any
	 * header fails here because tableName is still null.
	 */
	protected void setTableEntryValues(TableEntry entry, String tableName, String[] fieldData) throws RuleError {
		if (fieldData.length != this.expectedFieldCount) 
			throw new RuleError("Invalid cross reference table entry: Expected " + this.expectedFieldCount + " fields but found " + fieldData.length );

		if (this.expectedFieldCount == LegacyStyleFieldCount) {
			entry.tableName = fieldData[0];
			entry.key = fieldData[1];
			entry.value = fieldData[2];
		} 
		else if (this.expectedFieldCount == NewStyleFieldCount) {
			if (Util.isEmpty(tableName))
				throw new RuleError("Missing Cross Reference Table Start header");
			entry.tableName = tableName;
			entry.key = fieldData[0];
			entry.value = fieldData[1];
		}
	}

	/**
	 * A null set includes every table; otherwise the name is matched ignoring case, so "colors"
	 * selects rows of table "Colors".
	 */
	private boolean isTableToInclude(Set<String> tableNamesToInclude, String tableName) {

		if (tableNamesToInclude != null && !Util.containsIgnoreCase(tableNamesToInclude, tableName)) return false;

		return true;
	}

	/**
	 * The first call fixes the style, and later calls must match it. Example: a first row of 3
	 * fields sets 3, and a later header, which passes 2, then fails as mixed styles; a count of 4
	 * fails as unsupported.
	 */
	private void checkFieldCount(int fieldCount) throws RuleError {

		if (expectedFieldCount != null && !expectedFieldCount.equals(fieldCount)) {
			throw new RuleError ("Incorrect number of fields; Mixed styles not supported");
		}
		else {
			if (fieldCount != LegacyStyleFieldCount && fieldCount != NewStyleFieldCount) {
				throw new RuleError("Unsupported cross reference table field count: " + fieldCount);
			}
			else expectedFieldCount = fieldCount;
		}
	}

	/**
	 * Wraps any failure in a RuleError that names the table, key and value. The value is not
	 * checked here, so callers other than load may store an empty or null value.
	 */
	public void addValue(String tableName, String key, String value) throws Exception {

		Log.beginLibTrace();

		try {

			Util.check(tableName, "Table Name");
			Util.check(key, "Key");

			BidiMap xref = getXrefTable(tableName);

			addValue(xref, key, value);
		}
		catch (Throwable e) {
			Throwable e1 = Util.unwrapException(e);
			String msg = "An error occurred when adding a value to the Cross Reference table named \"" + tableName + 
					"\". The key and value that were being added were \"" + key + "\" and \"" + value + "\". " +
					"The error message was: " + Util.getMessage(e1);

			throw new RuleError(msg);
		}
		finally {
			Log.endLibTrace();
		}
	}

	protected void addValue(BidiMap xref, String key, String value) throws Exception {

		Util.check(xref, "BidiMap");
		Util.check(key, "Key");

		xref.put(key, value);
	}

	/**
	 * Creates and registers an empty table when none exists, so every lookup or register call
	 * leaves the table present and isValidTable true afterwards. A null name throws
	 * NullPointerException from toLowerCase.
	 */
	public BidiMap getXrefTable(String tableName) {

		BidiMap retValue = this.xrefTables.get(tableName.toLowerCase());
		if (retValue == null) {
			retValue = new BidiMap();
			this.xrefTables.put(tableName.toLowerCase(), retValue);
		}

		return retValue;
	}

	/**
	 * Reverse lookup: returns the key mapped to value, or null when the table has no such value.
	 */
	public String getKey(String tableName, String value) throws Exception {

		String retValue = null;

		Log.beginLibTrace("Table: " + tableName + ", Value: " + value);

		try {

			Util.check(tableName, "Table Name");
			Util.check(value, "Value");

			BidiMap xref = getXrefTable(tableName);
			if (xref != null) {
				retValue = xref.getKeyForValue(value);
			}
			else {
				Log.debug("No values found for Cross Reference Table: " + tableName);
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Forward lookup: returns the value mapped to key, or null when the table has no such key.
	 */
	public String getValue(String tableName, String key) throws Exception {

		String retValue = null;

		Log.beginLibTrace("Table: " + tableName + ", Key: " + key);

		try {

			Util.check(tableName, "Table Name");
			Util.check(key, "Key");

			BidiMap xref = getXrefTable(tableName);
			if (xref != null) {
				retValue = xref.getValueForKey(key);
			}
			else {
				Log.debug("No values for Cross Reference Table: " + tableName);
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	public boolean duplicateKeysAllowed(String tableName) {
		return getXrefTable(tableName).duplicateKeysAllowed();
	}

	public boolean splitCombinedKeys(String tableName) {
		return getXrefTable(tableName).splitCombinedKeys();
	}

	public boolean duplicateValuesAllowed(String tableName) {
		return getXrefTable(tableName).duplicateValuesAllowed();
	}

	public boolean splitCombinedValues(String tableName) {
		return getXrefTable(tableName).splitCombinedValues();
	}

	/**
	 * Each register method creates the table if needed and sets a flag on its BidiMap, so it may
	 * be called before the table is loaded.
	 */
	public void registerDuplicateKeyTable(String tableName) throws Exception {
		getXrefTable(tableName).setAllowDuplicateKeys(true);
	}

	public void registerCombinedKeyTable(String tableName)  {
		getXrefTable(tableName).setSplitCombinedKeys(true);
	}

	public void registerDuplicateValueTable(String tableName) throws Exception {
		getXrefTable(tableName).setAllowDuplicateValues(true);
	}

	public void registerCombinedValueTable(String tableName) {
		getXrefTable(tableName).setSplitCombinedValues(true);
	}

	/**
	 * A null or empty array registers nothing.
	 */
	public void registerDuplicateKeyTables(String[] tableNames) throws Exception {

		if (!Util.isEmpty(tableNames)) {
			for (String tableName : tableNames) {
				registerDuplicateKeyTable(tableName);
			}
		}
	}

	public void registerDuplicateValueTables(String[] tableNames) throws Exception {

		if (!Util.isEmpty(tableNames)) {
			for (String tableName : tableNames) {
				registerDuplicateValueTable(tableName);
			}
		}
	}

	/**
	 * Lower-cases the name before the lookup, matching how getXrefTable stores tables.
	 */
	public boolean isValidTable(String tableName) {
		return xrefTables.containsKey(tableName.toLowerCase());
	}

	/**
	 * Returns the map's own key set, holding the lower-cased names under which getXrefTable stored
	 * each table.
	 */
	public Set<String> getTableNames() {
		return xrefTables.keySet();
	}

	public char getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(char fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public String getCommentLeader() {
		return commentLeader;
	}

	public void setCommentLeader(String commentLeader) {
		this.commentLeader = commentLeader;
	}

	public String getStartTableRegex() {
		return this.startTableRegex;
	}

	/**
	 * Compiles at once, so an invalid expression throws PatternSyntaxException here rather than
	 * during a later load. Group 1 of a replacement must still capture the table name.
	 */
	public void setStartTableRegex(String regex) {
		this.startTableRegex = regex;
		this.startTablePattern = Pattern.compile(startTableRegex);
	}

	public Pattern getStartTablePattern() {
		if (this.startTablePattern == null) {
			this.startTablePattern = Pattern.compile(this.startTableRegex);
		}
		return this.startTablePattern;
	}

}
