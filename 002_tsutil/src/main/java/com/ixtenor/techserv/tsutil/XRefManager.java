package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.delimited.DelimitedFile;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Lazy example file: 
 * <pre> some content
 * [[[ table1 ]]]
 * key1|value1
 * key1-1|value1-1
 * key1|value11
 * [[[ table2 ]]] 
 * key2|value2
 * key2-2|value2-2
 * key2|value22
 * 
 * </pre>
 * Serializable so that Convert can keep its manager in the rule context.
 */
public class XRefManager implements Serializable {

	/*
	 * Utility Constants
	 */
	
	public static final String defaultDefaultTableName = "_!_TheDefaultLookupTable_!_";
		

	//Managing properties
	
	/**
	 * use this method to set the leader for comments within files that this
	 * object will know how to handle. the default leader is a hash mark
	 * (<code>#</code>).
	 * 
	 * @param commentLeader
	 */
	public void setCommentLeader(String commentLeader) {
		this.commentLeader = commentLeader;
	}

	/**
	 * use this method to set the regex for  
	 * recognizing the start of a table. the default start table regex is 
	 * defined to be:
	 * <code>^\s*\[\[\[\s*([^]]+?)\s*\]\]\].*$</code>
	 * 
	 * @param startTableRegex
	 */
	public void setStartTableRegex(String startTableRegex) {
		this.startTableRegex = startTableRegex;
		// Keeps the regex and the compiled pattern in step; setStartTablePattern alone leaves
		// startTableRegex unchanged.
		this.setStartTablePattern(Pattern.compile(startTableRegex));
	}

	/**
	 * returns the  expression for recognizing a start table statement. 
	 * 
	 * @see #setStartTableRegex(String)
	 * @see #getStartTablePattern()
	 * @return
	 */
	public String getStartTableRegex() {
		return startTableRegex;
	}

	/**
	 * returns the comment leader indicating a comment line
	 * @see #setCommentLeader(String)
	 * @return
	 */
	public String getCommentLeader() {
		return commentLeader;
	}

	
	/**
	 * @see #setStartTableRegex
	 * @param startTablePattern
	 */
	public void setStartTablePattern(Pattern startTablePattern) {
		this.startTablePattern = startTablePattern;
	}

	
	/**
	 * @see #setStartTablePattern
	 * @see #setStartTableRegex
	 * @return
	 */
	public Pattern getStartTablePattern() {
		if(startTablePattern == null) {
			// Compiled on first use from the current regex.
			startTablePattern = Pattern.compile(getStartTableRegex());
		}
		return startTablePattern;
	}

	/**
	 * a table to be used in situations where the table name has not yet been supplied
	 * @return
	 */
	public String getDefaultTableName() {
		return defaultTableName;
	}

	/**
	 * a table to be used in situations where the table name has not yet been supplied
	 * @param defaultTableName
	 */
	public void setDefaultTableName(String defaultTableName) {
		this.defaultTableName = defaultTableName;
	}

	/**
	 * An empty name becomes the default table. Names are checked case-insensitively against the
	 * tables already held; a table created only by a lookup or registration is accepted once.
	 */
	protected String checkTableName(String newTableName) throws RuleError {
		String retValue = newTableName;
		
		//use a default table name if none is present
		if(Util.isEmpty(newTableName)) {
			retValue = getDefaultTableName();
		}
		
		//don't allow for duplicate tables
		if(tableExists(retValue) && getPlaceholderTables().remove(retValue) == null) {
			throw new RuleError("Duplicate table name encountered: "+retValue);
		}
		return retValue;
	}

	/**
	 * The first accepted record fixes the style at 2 or 3 fields, and every later record of the
	 * same file must match.
	 */
	protected void checkFieldCount(int fieldCount) throws RuleError {
		// here make sure all field data records have the same number of fields
		//  except for the table name accepting a mix of 2 and 3 field records
		//  causes problems
		if(getExpectedFieldCount() != null) {
			if(!getExpectedFieldCount().equals(fieldCount)) {
				throw new RuleError("Incorrect number of fields; Mixed styles not supported");
			}
		}
		
		if(fieldCount == LegacyStyleFieldCount || fieldCount == NewStyleFieldCount) {
			setExpectedFieldCount(fieldCount);
		} else {
			throw new RuleError("Unsupported cross reference table field count: "+fieldCount);
		}
	}

	/**
	 * Rebuilds a record for error messages, e.g. {"k","v"} gives "k|v" with the default delimiter.
	 */
	protected String fieldsToLine(String[] fields) {
		StringBuilder sb = new StringBuilder();
		if(!Util.isEmpty(fields)) {
			int fieldNum = 0;
			for(String field : fields) {
				if(fieldNum++ > 0) {
					sb.append(getFieldDelimiter());
				}
				sb.append(field);
			}
		}
		return sb.toString();
	}

	public class TableEntry {
		public String tableName;
		public String key;
		public String value;
		
		TableEntry() {}
	}
	
	/* content XRef Tables, keyed case-insensitively by table name
	 */
	private Map<String, BidiMap> xrefTables = new CaseInsensitiveMap();
	
	/* names of tables created empty by a lookup or registration, keyed case-insensitively
	 */
	private transient Map<String, Boolean> placeholderTables;
	
	private Map<String, Boolean> getPlaceholderTables() {
		if(placeholderTables == null) {
			placeholderTables = new CaseInsensitiveMap();
		}
		return placeholderTables;
	}
	

	
	/**
	 * load a cross reference file.
	 * 
	 * @param inputFile the cross reference file; if it is not found or is for
	 * some reason not readable it is ignored.
	 * 
	 * @throws Exception  
	 *
	 */
	public void loadFile(File inputFile) throws Exception {
		loadFile(inputFile, null);
	}

	/**
	 * load a cross reference file, keeping only the given tables.
	 * 
	 * @param inputFile the cross reference file; if it is not found or is for
	 * some reason not readable it is ignored.
	 * @param tableNames the tables to include, or null for all tables
	 * 
	 * @throws Exception  
	 *
	 */
	public void loadFile(File inputFile, Set<String> tableNames) throws Exception {
		Log.beginLibTrace(inputFile);
		try {
			Util.check(inputFile, "Input File");
			// Relative paths resolve against the data root. Missing or unreadable files are logged
			// and skipped, not reported.
			inputFile = Paths.resolvePathToDataRoot(inputFile);
			
			if(Paths.isReadableFile(inputFile)) {
				// FileReader decodes with the platform default charset, as does the
				// InputStreamReader used for resources.
				Reader reader = new FileReader(inputFile);
				try {
					load(reader, inputFile.getName(), tableNames);
				} finally {
					reader.close();
				}
			} else {
				//if the file isn't found, ignore and move on
				Log.debug("Cross Reference file not found: "+inputFile);
			}
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * supply a resource to load the xref from e.g. /tsutil/mappings.txt
	 * 
	 * @param resourcePath
	 * @throws Exception
	 */
	public void loadResource(String resourcePath) throws Exception {
		Reader reader = null;
		Log.beginLibTrace(resourcePath);
		try {
			InputStream is = this.getClass().getResourceAsStream(resourcePath);
			if(is != null) {
				reader = new InputStreamReader(is);
				load(reader, resourcePath);
			} else {
				Log.debug("Resource not found: "+resourcePath);
			}
		} finally {
			if(reader != null) {
				reader.close();
			}
			Log.endLibTrace();
		}
	}

	public void load(Reader reader, String srcName) throws Exception {
		load(reader, srcName, null);
	}

	public void load(Reader reader, String srcName, Set<String> tableNamesToInclude) throws RuleError {
		Log.beginLibTrace(srcName);
		int currLineNum = 0;
		// Declared outside the try so the catch can quote the record that failed.
		String[] fieldData = null;
		try {
			Util.check(reader, "Reader");
			Util.check(srcName, "Source Name");
			
			DelimitedFile df = new DelimitedFile(TableEntry.class);
			df.setCommentLeader(getCommentLeader());
			df.setFieldDelimiterCharacter(getFieldDelimiter());
			// The style is checked per file.
			setExpectedFieldCount(null);
			String currTableName = null;
			Matcher matcher = null;
			// One holder is reused; setTableEntryValues overwrites all three fields for every
			// record.
			TableEntry entry = new TableEntry();
			List<String> dataRecord;
			while((dataRecord = df.readNextDataRecord(reader)) != null) {
				//translate to array
				fieldData = dataRecord.toArray(new String[0]);
				// The file's line number, comment and blank lines counted.
				currLineNum = df.getCurrLineNum();
				if(fieldData.length == 0) {
					continue;
				}
				
				//Process the current line (record fields) as
				//
				// a) a new table start designator line (regex setting: startTablePattern ); or
				// 
				// b) as a key value line.
				//
				
				//first see if the line matches a table name line
				matcher = getStartTablePattern().matcher(fieldData[0]);
				// A header reserves a table name, which must be new, and fixes the two-field
				// style, so a file with headers cannot also hold three-field records. Records
				// before any header go to the default table, so once that table exists, another
				// headerless load into this instance fails as a duplicate.
				if(matcher.matches()) {
					
					//pull out the table name
					currTableName = matcher.group(1);
					
					//check the name for legitimacy
					currTableName = checkTableName(currTableName);
					
					// here make sure all field data records have the same number of fields
					checkFieldCount(NewStyleFieldCount);					
				} else {
					
					// there are two allowed styles of key value records
					
					// when no table name header has been provided yet,
					//  fall back to the default table
					if(Util.isEmpty(currTableName)) {
						//apply the default table name
						currTableName = getDefaultTableName();
						
						//check the name for legitimacy
						 currTableName = checkTableName(currTableName);
					}
					// here make sure all field data records have the same number of fields
					//  except for the table name accepting a mix of 2 and 3 field records
					//  causes problems
					checkFieldCount(fieldData.length);
					
					// In three-field style the table comes from the first column, and the current
					// table name is not used for the entry.
					setTableEntryValues(entry, currTableName, fieldData);
					// Excluded tables are filtered before the empty-field checks, so their records
					// are not validated and their tables are never created.
					if(isTableToInclude(tableNamesToInclude, entry.tableName) ) {
						//insure critical values don't violate policy
						if(Util.isEmpty(entry.tableName)) {
							throw new RuleError("Input: \""+srcName+"\" (Line "+currLineNum+", Col 1): " +
													"Cross Reference Table name is empty.");
						}
						if(Util.isEmpty(entry.key)) {
							throw new RuleError("Input: \""+srcName+"\" (Line "+currLineNum+", Col 2): " +
													"Key field is empty.");
						}
						if(Util.isEmpty(entry.value)) {
							throw new RuleError("Input: \""+srcName+"\" (Line "+currLineNum+", Col 3): " +
													"Value field is empty.");
						}
						
						
						addValue(entry.tableName, entry.key, entry.value);
					}
				}
			}
			
		} catch (Throwable e) {
			// Every failure, including the RuleErrors above, is rethrown as one RuleError naming
			// the source and the failing record. Only the message of the unwrapped cause is kept.
			Throwable e1 = Util.unwrapException(e);
			StringBuilder sb = 
				new StringBuilder();
			sb.append("Loading the file \""+srcName+"\" failed. ");
			if(fieldData != null) {
				sb.append("The error occurred at line "+currLineNum+" " +
						"with contents \""+fieldsToLine(fieldData)+"\" ");
			}
			sb.append(Util.getMessage(e1));
			throw new RuleError(sb.toString());
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * @param tableNamesToInclude
	 * @param tableName
	 * @return
	 */
	protected boolean isTableToInclude(Set<String> tableNamesToInclude, String tableName) {
		// A null set includes every table; names compare ignoring case, like the table map.
		if(tableNamesToInclude!= null && !Util.containsIgnoreCase(tableNamesToInclude, tableName)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The single method to add values to the xref table.  Such that the impl can
	 * ensure handling via all exposed interfaces consistently. 
	 * 
	 * @param tableName
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	public void addValue(String tableName, String key, String value) throws Exception {
		Log.beginLibTrace();
		try {
			Util.check(tableName, "Table Name");
			Util.check(key, "Key");
			BidiMap xref = getXrefTable(tableName);
			addValue(xref, key, value);
			getPlaceholderTables().remove(tableName);
		} catch (Throwable e) {
			Throwable e1 = Util.unwrapException(e);
			String msg = "An error occurred when adding a value to the Cross Reference table named \""+tableName+"\". " +
					"The key and value that were being added were \""+key+"\" and \""+value+"\". "+
					"The error message was: " +
					Util.getMessage(e1);
			throw new RuleError(msg);
		} finally {
			Log.endLibTrace();
		}
	}

	protected void addValue(BidiMap xref, String key, String value) throws Exception {
		Util.check(xref, "BidiMap");
		Util.check(key, "Key");
		
		
		//populate the map entry
		xref.put(key, value);
	}

	public BidiMap getXrefTable(String tableName) {
		BidiMap retValue = null;
		//if the table already exists, just get it, otherwise init it
		
//TODO:  really should review this populating of lazy get() when it hasn't been designed to
			// do so.  presumably gets should have since it didn't populate,
			// but when the value is null (indicating no content for the key) 
			// then a blank table is inserted for the key.
		
		if(getXrefTables() != null ) {
			// An unknown table name is created empty and stored, so lookups and the register and
			// query methods leave a table behind. A later load whose header names that table is
			// accepted while no value has been added to it.
			retValue = getXrefTables().get(tableName);
			if(retValue == null) {
				//add it to the list
				retValue = new BidiMap();
				getXrefTables().put(tableName, retValue);
				getPlaceholderTables().put(tableName, Boolean.TRUE);
			}
		}
		return retValue;
	}

	/**
	 * Looks up the key mapped to the given value in the named table.
	 * 
	 * @param tableName
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public String getKey(String tableName, String value) throws Exception {
		String retValue = null;
		Log.beginLibTrace("Table: "+tableName+", Value: "+value);
		try {
			Util.check(tableName, "Table Name");
			Util.check(value, "Value");

			BidiMap xref = getXrefTable(tableName);
			
			// getXrefTable returns null only when getXrefTables() does, so this branch runs only
			// then.
			if(xref != null) {
				retValue =  xref.getKeyForValue(value);
			} else {
				Log.debug("No values found for Cross Reference Table: "+tableName);
			}
		} finally {
			Log.endLibTrace(retValue);
		
		}
		return retValue;
	}

	/**
	 * Looks up the value mapped to the given key in the named table.
	 * 
	 * @param tableName
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String getValue(String tableName, String key) throws Exception {
		String retValue = null;
		Log.beginLibTrace("Table: "+tableName+", Key: "+key);
		try {
			Util.check(tableName, "Table Name");
			Util.check(key, "Key");
			
			BidiMap xref = getXrefTable(tableName);
			if(xref != null) {
				retValue = xref.getValueForKey(key);
			} else {
				Log.debug("No values for Cross Reference Table: "+tableName);
			}
		
		} finally {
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
	
	public void registerDuplicateKeyTable(String tableName) throws Exception {
		getXrefTable(tableName).setAllowDuplicateKeys(true);
	}
	
	public void registerCombinedKeyTable(String tableName) {
		getXrefTable(tableName).setSplitCombinedKeys(true);
	}

	public void registerDuplicateValueTable(String tableName) throws Exception {
		getXrefTable(tableName).setAllowDuplicateValues(true);
	}

	public void registerCombinedValueTable(String tableName) {
		getXrefTable(tableName).setSplitCombinedValues(true);
	}

	public void registerDuplicateKeyTables(String[] tableNames) throws Exception {
		if(!Util.isEmpty(tableNames)) {
			for(String tableName : tableNames) {
				registerDuplicateKeyTable(tableName);
			}
		}
	}
	
	public void registerDuplicateValueTables(String[] tableNames) throws Exception {
		if(!Util.isEmpty(tableNames)) {
			for(String tableName : tableNames) {
				registerDuplicateValueTable(tableName);
			}
		}
	}
	
	public boolean tableExists(String tableName) {
		return getXrefTables() == null ? false : getXrefTables().containsKey(tableName);
	}

	
	/**
	 * @return the names of the loaded tables
	 */
	public Set<String> getTableNames() {
		// Live key view of a CaseInsensitiveMap, which stores keys lower-cased, so names come back
		// in lower case.
		return getXrefTables() == null ? null : getXrefTables().keySet();
	}

	public char getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(char fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	protected void setTableEntryValues(TableEntry entry, String tableName, String[] fieldData) throws RuleError {
		// In load, checkFieldCount has already run, so the count is set here; a null count would
		// fail on unboxing.
		if(fieldData.length != getExpectedFieldCount()) {
			String msg = "Invalid cross reference table entry: Expected " +
				getExpectedFieldCount() + " fields but found "+fieldData.length;
			throw new RuleError(msg);
		}
		
		
		// Three fields are table, key and value; the tableName argument is not used.
		if(getExpectedFieldCount() == LegacyStyleFieldCount) {
				//XRef line has three fields
				entry.tableName = fieldData[0];
				entry.key = fieldData[1];
				entry.value = fieldData[2];
				
		} else if(getExpectedFieldCount() == NewStyleFieldCount) {
			//XRef line has two fields
			
			if(Util.isEmpty(tableName)) {
				throw new RuleError("Missing Cross Reference Table Start header");
			}
			
			entry.tableName = tableName;
			entry.key = fieldData[0];
			entry.value = fieldData[1];
		}	
	}

	protected Map<String, BidiMap> getXrefTables() {
		return xrefTables;
	}

	/**
	 * @see #getExpectedFieldCount()
	 * @param expectedFieldCount
	 */
	protected void setExpectedFieldCount(Integer expectedFieldCount) {
		this.expectedFieldCount = expectedFieldCount;
	}

	protected Integer getExpectedFieldCount() {
		return expectedFieldCount;
	}

	protected static final int LegacyStyleFieldCount = 3;
	protected static final int NewStyleFieldCount = 2;

	private String commentLeader = "#";
	private char fieldDelimiter = '|';
	/**
	 * "  [[[ Codes ]]] x" captures "Codes": the reluctant group leaves the blanks around the name
	 * out. Only the first delimited field is tested, so a header containing the field delimiter is
	 * not recognized.
	 */
	private String startTableRegex = 
		"^\\s*" +
		"\\[\\[\\[\\s*" +
		"([^]]+?)" +
		"\\s*\\]\\]\\]" +
		".*$";
	private Pattern startTablePattern;
	/**
	 * Null until the first record is checked.
	 */
	private Integer expectedFieldCount;
	private String defaultTableName = defaultDefaultTableName;

}
