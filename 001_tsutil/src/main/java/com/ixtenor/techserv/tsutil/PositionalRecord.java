package com.ixtenor.techserv.tsutil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generic container for a {@link PositionalField} list; encapsulates the logic to produce the
 * formatted representation of an entire record. Used by {@link PositionalFile} to read 
 * formatted data records.
 */
public class PositionalRecord {

	/**
	 * List order is column order. Null entries are skipped everywhere and take no width.
	 */
	protected List<PositionalField> fieldDefinitions = new ArrayList<PositionalField>();
	
	/**
	 * Concatenates each field's formatted text. The result has getRecordLength characters only if
	 * every field formats to exactly its width.
	 */
	public String getFormattedValue() throws Exception {
		String retValue = null;
		Log.beginLibTrace();
		try {
			StringBuilder sb = new StringBuilder();
			if (getFieldDefinitions() != null) {
				for (PositionalField pf : getFieldDefinitions()) {
					if (pf == null) continue;
					sb.append(pf.getFormattedValue());
				}
			}
			retValue = sb.toString();
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}
	
	/**
	 * Parses the specified fixed-width text and sets the current field values. This method
	 * is suitable for single-line records, as is found in most positional files.
	 * 
	 * <p>Each field receives the substring at its position, limited to the field width. 
	 * Fields that begin beyond the end of the text receive an empty value, and a field 
	 * that extends beyond the end of the text receives the remaining characters.</p>
	 * 
	 * @param text Record text to parse.
	 * @throws Exception
	 */
	public void parseRecord(String text) throws Exception {
		Log.beginLibTrace(text);
		try {
			if (text != null) {
				int fieldStart = 0;
				for (PositionalField pf: getFieldDefinitions()) {
					if (pf == null) continue;
					// Widths 3 and 5 over "ABCDEF": the first field gets "ABC", the second only
					// "DEF", and a third field would get "".
					int fieldEnd = fieldStart + pf.getFieldWidth();
					String value = "";
					
					if (fieldStart < text.length()) {
						if (fieldEnd <= text.length()) {
							value = text.substring(fieldStart, fieldEnd);
						}
						else {
							value = text.substring(fieldStart, text.length());
						}
					}
					// The substring is passed untrimmed; trimming happens when the text field
					// formats.
					pf.setFieldValue(value);
					
					// Advances by the full width even when the text ran out.
					fieldStart = fieldEnd;
				} // end-for
			}
		}
		finally {
			Log.endLibTrace();
		}
	}

	public int getRecordLength() throws Exception {
		int retValue = 0;
		Log.beginLibTrace();
		try {
			if (!Util.isEmpty(getFieldDefinitions())) {
				for (PositionalField pf : getFieldDefinitions()) {
					if (pf == null) continue;
					retValue += pf.getFieldWidth();
				}
			}
		}
		finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	public List<PositionalField> getFieldDefinitions() {
		return fieldDefinitions;
	}

	/**
	 * Stored as given. The add methods modify this list, so it must be mutable.
	 */
	public void setFieldDefinitions(List<PositionalField> fields) {
		this.fieldDefinitions = fields;
	}
	
	public void addFieldDefinition(PositionalField field) {
		fieldDefinitions.add(field);
	}
	
	public void addFieldDefinitions(List<PositionalField> fields) {
		fieldDefinitions.addAll(fields);
	}
	
	public void addFieldDefinitions(PositionalField[] fields) {
		addFieldDefinitions(Arrays.asList(fields));
	}

}
