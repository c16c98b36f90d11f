package com.ixtenor.techserv.tsutil.positional;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.text.NewLine;

import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic object representation of a fixed-position record.
 */
public class PositionalRecord<T extends PositionalField> {
  
  protected NewLine.Type newLineType;
  
  /**
   * The list fixes field order and therefore each field's position. The map indexes the same
   * instances by lower-cased name, which makes names unique regardless of case.
   */
  protected List<T>       fieldDefinitions;
  protected Map<String,T> fieldDefinitionsMap;
  
  /**
   * Generates a formatted string representation of the record.
   * 
   * @return  Value of record.
   * @throws Exception  Throw if record creation fails, for validation or other reasons.
   */
  public String getFormattedValue() throws Exception {
    
    String retValue = null;
    
    Log.beginLibTrace();
    try {
      
      StringBuilder sb = new StringBuilder();
      
      if(getFieldDefinitions() != null) {
        
        // Add all fields using their formatted value:
        for(T pf : getFieldDefinitions()) {
          
          if(pf == null) continue;
          // Fields are concatenated with no separator, and the first field that fails to format
          // ends the whole record.
          sb.append(pf.getFormattedValue());
        }
      }
      
      retValue = sb.toString();
    } finally {
      
      Log.endLibTrace(retValue);
    }
    
    return retValue;
  }
  
  /**
   * Parses a fixed-position record into it's field values.
   * 
   * @param text              Text to parse into fields.
   * @throws Exception        Thrown if record reading / parsing fails.
   */
  public void parseRecord(String text) throws Exception {
    
    Log.beginLibTrace(text);
    
    try {
      
      // Null text leaves every field's value untouched.
      if(text != null) {
        int fldStart = 0;
        
        // Each field takes the next getFieldWidth() characters in list order. Short text yields
        // partial or empty values: widths 3 and 4 over "abcde" give "abc" and "de", and a third
        // field would get "". Characters past the record length are ignored.
        for(T pf : getFieldDefinitions()) {
          
          if(pf == null) continue;
          int fldEnd = fldStart + pf.getFieldWidth();
          
          // Get the value of the field:
          String value = "";
          
          if(fldStart < text.length()) {
            
            if(fldEnd <= text.length())
              value = text.substring(fldStart, fldEnd);
            else
              value = text.substring(fldStart, text.length());
          }
          
          // The value is passed untrimmed, and each field type decides how to treat padding. A
          // failure here stops parsing with the earlier fields already set.
          pf.setFieldValue(value);
          
          // Increment start of the next field:
          fldStart = fldEnd;
        }
      }
    } finally {
      
      Log.endLibTrace();
    }
  }
  
  /**
   * Gets the character length of the entire record as the sum of all field widths (new line characters are not included).
   * 
   * @return The total width of all fields in the record.
   * @throws Exception  Printable exception.
   */
  public int getRecordLength() throws Exception {
    
    int retValue = 0;
    
    Log.beginLibTrace();
    try {
      
      if(!Util.isEmpty(getFieldDefinitions())) {
        
        // Loop through all fields and determine total line length:
        for(T pf : getFieldDefinitions()) {
          
          if(pf == null) continue;
          retValue += pf.getFieldWidth();
        }
      }
    } finally {
      
      Log.endLibTrace(retValue);
    }
    
    return retValue;
  }
  
  /**
   * Gets a list of all field definitions that exist in the record.
   * 
   * @return Field definitions.
   */
  public List<T> getFieldDefinitions() {
    
    if(fieldDefinitions == null)
      fieldDefinitions = new ArrayList<T>();
    
    return fieldDefinitions;
  }
  
  /**
   * Sets all field definitions in the record.
   * 
   * @param fields New record field definitions.
   * @throws RuleError  Thrown if an invalid field is detected (duplicate field name).
   */
  public void setFieldDefinitions(List<T> fields) throws RuleError {
    
    // Clear existing field list:
    getFieldDefinitions().clear();
    // Both collections are cleared before adding, so a duplicate in the new list leaves only the
    // fields that preceded it.
    getFieldDefinitionsMap().clear();
    
    if(fields != null) {
      
      for(T field : fields)
        addFieldDefinition(field);
    }
  }
  
  /**
   * Adds a new field definition to the record.
   * 
   * @param field       Field to add.
   * @throws RuleError  Thrown if an invalid field is detected (duplicate field name).
   */
  public void addFieldDefinition(T field) throws RuleError {
    
    if(field != null) {
      
      // Names compare case-insensitively, so "Amount" and "AMOUNT" collide. Fields with a null or
      // empty name all share the null key, so only one such field can be added.
      if(fieldExists(field))
        throw new RuleError(new StringBuilder("Field already exists: ").append(field.getFieldName()).toString());
      
      getFieldDefinitions().add(field);
      getFieldDefinitionsMap().put(getKey(field), field);
    }
  }
  
  /**
   * Checks to see if a field exists in the record.
   * 
   * @param field Field to check.
   * @return True if the field exists.
   */
  public boolean fieldExists(T field) {
    
    return getFieldDefinitionsMap().containsKey(getKey(field));
  }
  
  public void writeRecord(Writer writer) throws Exception {
    
    String record = getFormattedValue();
    
    // An empty record writes nothing, not even the line terminator.
    if(!Util.isEmpty(record))
      writer.write(new StringBuilder().append(record).append(newLine()).toString());
  }
  
  public String newLine() {
    return NewLine.newLine(newLineType);
  }
  
  public NewLine.Type getNewLineType() {
    return newLineType;
  }
  
  public void setNewLineType(NewLine.Type newLineType) {
    this.newLineType = newLineType;
  }
  
  public T getField(String fieldName) {
    // Lookup is case-insensitive, and a null or empty name finds the unnamed field if one was
    // added.
    return getFieldDefinitionsMap().get(getKey(fieldName));
  }
  
  protected Map<String,T> getFieldDefinitionsMap() {
    
    if(fieldDefinitionsMap == null)
      fieldDefinitionsMap = new LinkedHashMap<String,T>();
    
    return fieldDefinitionsMap;
  }
  
  protected String getKey(T field) {
    
    return field != null ? getKey(field.getFieldName()) : null;
  }
  
  protected String getKey(String fieldName) {
    
    return !Util.isEmpty(fieldName) ? fieldName.toLowerCase() : null;
  }
  
  /**
   * Gets a formatted, printable representation of this record.
   * 
   * @return Record text representation.
   */
  @Override
  public String toString() {
    
    // This method never throws: a formatting failure is logged and this placeholder is returned.
    String retValue = "<formatting failed>";
    
    try {
      
      retValue = getFormattedValue();
    } catch(Exception e) {
      
      Log.exception(e);
    }
    
    return retValue;
  }
}
