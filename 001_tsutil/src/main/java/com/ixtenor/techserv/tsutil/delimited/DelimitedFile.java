package com.ixtenor.techserv.tsutil.delimited;


import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.LoadableObject;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Class for reading data from a delimited text file (e.g., CSV and TSV files), translating it into
 * a collection of <code>LoadableObject</code> instances upon completion. All of the data in the
 * file is read into memory.
 */
public class DelimitedFile<T extends LoadableObject> {
   //Class members

   /**
    * The path and name of the file to read.
    */
   protected File filePath;
   /**
    * The class of the objects that are loaded from the file.
    */
   protected Class<T> dataClass;
   /**
    * The quote character, which is a double-quote (") by default.
    */
   protected char quoteChar = '"';
   //OPTIONS

   /**
    * Set this to true to ignore empty lines.  Used to prevent classes from validating and
    * processing empty lines ("" or null).  This is set to true by default.
    */
   protected boolean ignoreEmptyLines = true;
   /**
    * Set this to true to ignore empty fields at the end of each record.  This is set to false by
    * default.  It should be used when records have varying numbers of _trailing_ empty fields--for
    * example, if some records have 5 fields and others have 4, but all have data in the first four
    * fields.
    */
   protected boolean ignoreEmptyTrailingFields = false;
   /**
    * The number of header records to skip at the beginning of file.
    */
   protected int headerLinesToSkip;
   /**
    * The current line number, which is incremented for each line read from the file (starting with
    * 1).
    */
   protected int currLineNum;
   /**
    * The number of the data record most recently read, as counted by the reader that reads the
    * file record by record (starting with 1).
    */
   protected int currDataLineNum;
   /**
    * The text of the line that was most recently read from the file.
    */
   protected String currLineText;
   /**
    * The filter object, which is responsible for validating records and determining whether each
    * record should be included in the collection that is returned by the
    * <code>processFile()</code> operation.
    */
   protected DelimitedFileRecordFilter filter;
   //OTHER CHARACTERS THAT MAY BE CUSTOMIZED

   /**
    * The field delimiter character, which is a comma (,) by default.
    */
   protected char fieldDelimiterChar = ',';
   /**
    * The string used to denote a comment--the default value is #.
    */
   protected String commentLeader = "#";
   /**
    * Current number of header lines read from the file.
    */
   protected int headerLinesSeen;
   /**
    * Set to <code>true</code> to abort reading data and processing records in the input file. The
    * default value is <code>false</code>.
    */
   protected boolean abortFileProcessing;

   /**
    * The reader given to the most recent {@link #readNextDataRecord(Reader)} call, and the buffered
    * reader that reads its lines.
    */
   private Reader lineSource;
   private BufferedReader lineReader;

   /**
    * Constructs a new <code>DelimitedFile</code> instance for objects of the given class.
    */
   public DelimitedFile(Class<T> dataClass) {
      this.dataClass = dataClass;
   }

   /**
    * Constructs a new <code>DelimitedFile</code> instance using the given file.
    */
   public DelimitedFile(File file, Class<T> dataClass) {
      this(dataClass);
      filePath = file;
   }

   /**
    * Loads objects of the data class from the given reader.
    *
    * @return a list of objects populated by default with the data read
    * @throws Exception
    */
   public List<T> loadObjects(Reader reader)
   throws Exception {
      List<T> retValue = null;
      // readAllRecords closes the given reader when it finishes, so the caller cannot read from
      // it afterwards.
      List<List<String>> records = readAllRecords(reader);
      retValue = LoadableObject.createObjects(records, dataClass);
      return retValue;
   }

   /**
    * Returns a list of lists of strings representing field values found in the file.
    */
   public List<List<String>> readAllRecords(Reader reader) throws Exception {
      List<List<String>> retValue = new ArrayList<List<String>>();
      Log.beginLibTrace();
      try {
         initialize(); //Each read starts at the first line of the given reader
         Collection<String> lines = readAllDataLines(reader);

         // Counts the data lines handed to parseRecord, starting at 0. This is not currLineNum,
         // which counts every physical line from 1, including headers, comments and blanks.
         int lineNum = 0;
         for (String line : Convert.nullToEmptyList(lines)) {
            List<String> fields = parseRecord(line, lineNum++);
            // Checked after parseRecord so that validate or include can stop the load; the record
            // during which the flag was set is not added.
            if (abortFileProcessing) {
               break;
            }
            if (fields != null) {
               retValue.add(fields);
            }
         }

         Log.debug("Number of records validated and included: " + retValue.size());
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Validates and parses the given line of data read from the input file.  Returns a collection of
    * strings representing field values found in the file, or null if the record should be
    * considered empty, invalid, or excluded via a filter.
    */
   protected List<String> parseRecord(String line, Integer lineNum)
   throws Exception {
      Log.beginLibTrace(line);
      try {
         // Trimming happens before both the empty check and parsing, so a line of spaces is empty
         // and whitespace around the first and last fields is removed (but not a delimiter).
         line = (line == null) ? "" : trimToDelimiter(line); //Always ignore whitespace on both ends of data lines

         //Skip the line if it's empty (if set to do so)
         if (!(ignoreEmptyLines && Util.isEmpty(line))) {
            List<String> fields = parseLine(line); //Parse the line
            // A line made only of delimiters, such as ",,", parses to three empty strings and is
            // dropped here as empty.
            if (!(ignoreEmptyLines && isEmptyRecord(fields))) {
               String[] fldArray = fields.toArray(new String[0]);
               if (ignoreEmptyTrailingFields) {
                  fldArray = trimEmptyTrailingFields(fldArray);
               }
               // Arrays.asList gives a fixed-size list backed by the array, so callers cannot
               // add or remove fields.
               List<String> fldList = Arrays.asList(fldArray);
               //Validate the record
               if (validate(fldList, line, lineNum)) {
                  //Should the record be included in the collection?
                  if (include(fldArray)) {
                     return fldList;
                  }
               }
            }
         }
      } finally {
         Log.endLibTrace();
      }

      return null;
   }

   /**
    * Removes empty trailing fields from the given field array. Trailing fields are empty strings at
    * the end of the record. If no fields are empty, the original array is returned unmodified.
    *
    * @param fldArray the array of field values found in the line
    */
   protected String[] trimEmptyTrailingFields(String[] fldArray) {
      String[] retValue = fldArray;
      Log.beginLibTrace(fldArray);
      try {
         if (!Util.isEmpty(fldArray)) {
            // Start at the last field
            // If that field's value is empty, check the next field (etc.) until a non-blank field
            // is found
            int newLen = fldArray.length;
            // Walks back from the end: ["a", "", "b", "", ""] leaves newLen 3 and yields ["a", "",
            // "b"]. A record with no non-empty field yields a zero-length array.
            for (int i = fldArray.length - 1; i >= 0; i--) {
               if (Util.isEmpty(fldArray[i])) {
                  newLen--;
               } else {
                  break;
               }
            }

            // Are there trailing blanks to be removed?
            if (!(newLen == fldArray.length)) {
               retValue = new String[newLen];
               System.arraycopy(fldArray, 0, retValue, 0, newLen);
            }
         }
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Removes empty trailing fields from the given list of field values.
    *
    * @see #trimEmptyTrailingFields(String[])
    */
   protected List<String> trimEmptyTrailingFields(List<String> fldList) {
      List<String> retValue = fldList;
      Log.beginLibTrace(fldList);
      try {
         if (fldList != null) {
            String[] fldArray = fldList.toArray(new String[0]);
            fldArray = trimEmptyTrailingFields(fldArray);
            // The result is always a new fixed-size list, even when no field was removed.
            retValue = Arrays.asList(fldArray);
         }
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Returns <code>true</code> if every <code>String</code> in the given collection is empty.
    * <code>Nulls</code> are considered empty, so a collection that contains only empty strings or
    * nulls is considered empty itself.
    */
   protected boolean isEmptyRecord(Collection<String> fields) {
      boolean retValue = true;
      // A null or empty collection counts as empty, and so does one holding only nulls and empty
      // strings. A whitespace-only string is not empty here.
      if (!Util.isEmpty(fields)) {
         for (String fld : fields) {
            if (fld != null && fld.length() > 0) {
               retValue = false;
               break;
            }
         }
      }

      return retValue;
   }

   //PROCESSING FUNCTIONS

   /**
    * Reads all of the data lines from the file, skipping any header lines that should be skipped.
    * <p/>
    * Returns a collection of strings, where each string contains the data found on a data line in
    * the file.
    */
   protected Collection<String> readAllDataLines(Reader reader) throws Exception {
      Collection<String> retValue = Collections.emptyList();
      Log.beginLibTrace();

      BufferedReader br = null;
      try {
         Util.check(reader, "Reader object");

         br = new BufferedReader(reader);
         retValue = new ArrayList<String>();

         String currLine;
         while ((currLine = readNextDataLine(br)) != null && !abortFileProcessing) {
            retValue.add(currLine);
         }
      } finally {
         try {
            if (br != null) {
               // Closing the BufferedReader also closes the reader passed in. An error while
               // closing is ignored so it cannot replace the result or an earlier exception.
               br.close();
            }
         } catch (IOException e) {
            //Do nothing
         }
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Reads the next data record from the given BufferedReader and returns the record as a string.
    * <p/>
    * If the line should be skipped, then it continues reading until a data line is found. This
    * method skips over any header lines that should be skipped.
    * <p/>
    * If no record is found, <code>null</code> is returned.
    */
   protected String readNextDataLine(BufferedReader reader)
   throws Exception {
      String retValue = null;
      Log.beginLibTrace();
      try {
         Util.check(reader, "Reader");

         //Read data lines until a non-blank one is found
         currLineText = null;
         // Lines are read one at a time, so a quoted field cannot span more than one physical
         // line.
         while (!abortFileProcessing && ((currLineText = reader.readLine()) != null)) {
            // Counts every physical line from 1, including blanks, comments and headers; nothing
            // in this class resets it.
            currLineNum++;

            if (Log.logTrace()) {
               Log.trace("Line [" + currLineNum + "]: \"" + currLineText + "\"");
            }

            //Skip the line if it's blank or is a comment
            String trimLine = currLineText.trim();
            // The comment test uses the trimmed line, so indented "#" lines are comments too, and
            // a null commentLeader turns comment detection off. Blank lines are skipped only when
            // ignoreEmptyLines is set; otherwise they count as header or data lines.
            if ((ignoreEmptyLines && Util.isEmpty(trimLine)) || isCommentLine(trimLine)) {
               continue;
            } else {
               //Skip as many header lines (non-blank lines at the very beginning of the file) as 
               //requested by the user
               if (headerLinesSeen >= headerLinesToSkip) {
                  retValue = currLineText;
                  break;
               }

               // Header lines are parsed with trailing empty fields removed, whatever
               // ignoreEmptyTrailingFields says.
               headerLinesSeen++;
               //Process the column headers
               processColumnHeaders(trimEmptyTrailingFields(parseLine(currLineText)));
            }
         }
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Reads the next data record from the given reader and returns its fields, or
    * <code>null</code> when no more records can be read. Records that are empty, invalid or
    * excluded are passed over, as when the whole file is read.
    */
   public List<String> readNextDataRecord(Reader reader) throws Exception {
      List<String> retValue = null;
      // One BufferedReader is kept per reader, so that no data read ahead is lost between calls.
      if (reader != lineSource) {
         lineSource = reader;
         lineReader = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);
      }
      String line;
      while (retValue == null && continueFileProcessing() && (line = readNextDataLine(lineReader)) != null) {
         retValue = parseRecord(line, currLineNum);
      }
      return retValue;
   }

   /**
    * Returns <code>true</code> if the given (trimmed) line is a comment line.
    */
   public boolean isCommentLine(String line) {
      return commentLeader != null && line != null && line.startsWith(commentLeader);
   }

   /**
    * Resets the reading state, so that the file is read again from its first line.
    */
   protected void initialize() throws Exception {
      currLineNum = 0;
      currDataLineNum = 0;
      currLineText = null;
      headerLinesSeen = 0;
      abortFileProcessing = false;
      lineSource = null;
      lineReader = null;
   }

   /**
    * Returns <code>true</code> until file processing is aborted.
    */
   public boolean continueFileProcessing() {
      return !abortFileProcessing;
   }

   /**
    * Returns <code>true</code> if file processing was aborted.
    */
   public boolean abortFileProcessing() {
      return abortFileProcessing;
   }

   public void setAbortFileProcessing(boolean abortFileProcessing) {
      this.abortFileProcessing = abortFileProcessing;
   }

   /**
    * This can be implemented by subclasses to obtain a list of column headers and do something with
    * them. By default, this method doesn't do anything.
    */
   protected void processColumnHeaders(List<String> headers)
   throws Exception {
      //Do nothing (this operation may be overridden by subclasses)
   }

   /**
    * Validates the fields found in a given line in the input file.  Returns <code>true</code> if
    * the record is valid and should be processed, <code>false</code> if the record is invalid.  The
    * original line of text from the input file is given since it may be needed to use as an
    * "audit" type of output.
    * <p/>
    * By default, the record filter (if any) is consulted; without a filter, this always returns
    * <code>true</code> (valid). Subclasses may override this operation to perform specific
    * validation on the data.
    *
    * @param fields  the fields found on the line, listed in the order that they appeared in the line
    *                (left-to-right)
    * @param recText the text of the line read from the input file
    * @param recNum  the number of the record
    */
   protected boolean validate(List<String> fields, String recText, int recNum)
   throws Exception {
      boolean retValue = true;
      if (filter != null) {
         retValue = filter.validate(fields.toArray(new String[0]), recText, recNum);
      }
      return retValue;
   }

   /**
    * Returns <code>true</code> if the given field values should be included in the collection of
    * data objects that is returned by the <code>processFile()</code> operation. Returns
    * <code>false</code> if the given field values should be excluded from the object collection.
    * <p/>
    * By default, the record filter (if any) is consulted; without a filter, this always returns
    * <code>true</code>.
    *
    * @param fields the fields found on the line read from the input file, in the order in which
    *               they appear on the line (left to right)
    */
   protected boolean include(String[] fields)
   throws Exception {
      boolean retValue = true;
      if (filter != null) {
         retValue = filter.include(fields);
      }

      return retValue;
   }

   //PARSING METHODS

   /**
    * Returns the individual fields found on the given line read from the input file, which should
    * be delimited with commas.  Depending on how the file was set up, the fields may be delimited
    * with tabs or something else instead.
    */
   protected List<String> parseLine(String line) throws Exception {
      List<String> retValue = new ArrayList<String>();

      Log.beginLibTrace(line);
      try {
         // An empty line yields an empty list rather than a list holding one empty field.
         if (!Util.isEmpty(line)) {
            parseLine(line, retValue);
         }
      } finally {
         Log.endLibTrace(retValue);
      }

      return retValue;
   }

   /**
    * Recursively parses the given text, adding data from the individual fields to the given
    * Collection.  The general flow of how this method works is fairly straightforward:  a) If the
    * text contains one or more field delimiters, then it is broken into two pieces:  the first
    * field and the remainder of the line.  b) The first field (token) is added to the given
    * Collection. If there is a remainder of the line, then the method re-invokes itself with the
    * remainder of the line (the un-processed remainder of the input string) c) The method
    * terminates when there is no more data to process, which occurs when all of the tokens have
    * been parsed out.
    */
   protected void parseLine(String text, Collection<String> elements) throws Exception {
      String firstToken = null;
      String remainderOfLine = null;

      Util.check(elements, "Elements");

      //Find first delimiter and parse out the remainder of the line and first token
      int delimiterIdx = locateFirstDelimiter(text);
      // Both pieces are trimmed, so spaces around delimiters are dropped; a whitespace delimiter
      // (tab) is kept. A trailing delimiter leaves an empty remainder that is still parsed and
      // adds one empty field: "a, b," gives ["a", "b", ""].
      if (delimiterIdx > -1) {
         //First token is to left of delimiter location
         firstToken = text.substring(0, delimiterIdx).trim();

         //Remainder of line is everything to right of delimiter location
         remainderOfLine = trimToDelimiter(text.substring(delimiterIdx + 1));
      } else {
         // When the text has no delimiter it is kept as given, without trimming.
         firstToken = text;
      }

      //Clean up the quotes in the token, if any exist
      firstToken = cleanupQuotes(firstToken);

      //Add token to collection
      elements.add(firstToken);

      //Process remainder of line
      if (remainderOfLine != null) {
         // Recursion goes one level deeper per field, so stack depth grows with the number of
         // fields on the line.
         parseLine(remainderOfLine, elements);
      }
   }

   /**
    * Removes whitespace from both ends of the given text, stopping at the field delimiter, so that
    * a tab delimiter is not trimmed away with the blanks around it.
    */
   private String trimToDelimiter(String text) {
      int start = 0, end = text.length();
      while (start < end && text.charAt(start) <= ' ' && text.charAt(start) != fieldDelimiterChar) {
         start++;
      }
      while (end > start && text.charAt(end - 1) <= ' ' && text.charAt(end - 1) != fieldDelimiterChar) {
         end--;
      }
      return text.substring(start, end);
   }

   /**
    * Locates the first instance of the current field delimiter character and returns its index
    * within the given text.
    * <p/>
    * If the text starts with a quoted string, the index of the next delimiter found <i>outside</i>
    * of the quoted text is returned.
    * <p/>
    * If no delimiter of this type is found, returns -1.
    */
   protected int locateFirstDelimiter(String text) {
      int retValue = -1;

      if (!Util.isEmpty(text)) {
         // Quotes are honoured only when they open the text. In an unquoted field such as a"b,c
         // the comma at index 3 still splits it.
         if (text.charAt(0) == quoteChar) { //If the text starts with a quote char, special logic is required
            boolean inQuote = true; //Whether the algorithm is currently inside a quoted phrase

            int numChars = text.length();
            char curChar; //The character currently being processed
            for (int i = 1; i < numChars; i++) {
               curChar = text.charAt(i);
               if (curChar == quoteChar) { //A quote char was found
                  // A doubled quote inside a quoted field toggles the state twice and leaves it
                  // unchanged, so an escaped quote does not end the field. For "Smith, John",42
                  // the inner comma is passed over and 13 is returned. An unbalanced quote returns
                  // -1, making the rest of the line one field.
                  inQuote = !inQuote; //Switch the state of the inQuote variable to the opposite
               } else if (curChar == fieldDelimiterChar) {     //A delimiter char was found
                  //If current not quoted then the delimiter is the one we are looking for
                  if (!inQuote) {
                     retValue = i;
                     break;
                  }
               }
            }
         } else {
            //Find first occurrence of the delimiter character in the given string
            retValue = text.indexOf(fieldDelimiterChar);
         }
      }

      return retValue;
   }

   /**
    * Removes quote characters from the given text selectively.  If the text both starts and ends
    * with a quote character, those enclosing quotes are dropped.  Within the remaining text, each
    * pair of consecutive quote characters is collapsed into a single quote character; all other
    * characters are left as is.  For example:
    * <pre>
    *    "Smith, John"        => Smith, John
    *    "Say ""Hello"""      => Say "Hello"
    * </pre>
    */
   protected String cleanupQuotes(String text) {
      String retValue = text;
      if (!Util.isEmpty(text)) {
         StringBuffer buf = new StringBuffer();

         int length = text.length();
         char curChar;

         //Drop the enclosing quotes, if the text is quoted
         int curIndex = 0;
         // A lone quote character both starts and ends the text, so it becomes an empty string.
         if (text.charAt(0) == quoteChar && text.charAt(length - 1) == quoteChar) {
            curIndex++;    //Skip this char b/c it will be removed
            length--;     //ditto
         }

         boolean oneQuoteFound = false;
         boolean twoQuotesFound = false;

         //Copy each char into the buffer, skipping the second of two consecutive quotes
         while (curIndex < length) {
            curChar = text.charAt(curIndex);

            if (curChar == quoteChar) {
               // Only the second quote of each consecutive pair is dropped, and both flags reset
               // after it. A run of three quotes therefore keeps two: x"""y becomes x""y. Pairs
               // are collapsed in unquoted text too.
               twoQuotesFound = oneQuoteFound; //Orig one found becomes 2nd of 2 consec. ones
               oneQuoteFound = true; //Change current to 1st quote of 2
            } else { //Current char not a quote.  This can't be 2nd of 2 consec. quotes
               oneQuoteFound = false;
               twoQuotesFound = false;
            }

            if (twoQuotesFound) {
               twoQuotesFound = false; //Reset
               oneQuoteFound = false;

               curIndex++; //Go to next char
               continue; //Skip last dbl quote char
            } else {
               buf.append(curChar); //Add char to the buffer
            }
            curIndex++;
         }

         retValue = buf.toString();
      }

      return retValue;
   }

   // GETTERS AND SETTERS

   /**
    * Returns the delimited file's quote character.
    */
   public char getQuoteChar() {
      return quoteChar;
   }

   /**
    * Sets the delimited file's quote character.
    */
   public void setQuoteChar(char newValue) {
      quoteChar = newValue;
   }

   /**
    * Returns the flag indicating whether to ignore empty lines.
    */
   public boolean ignoreEmptyLines() {
      return ignoreEmptyLines;
   }

   /**
    * Enables or disables the option for ignoring empty lines.
    */
   public void setIgnoreEmptyLines(boolean ignoreEmptyLines) {
      this.ignoreEmptyLines = ignoreEmptyLines;
   }

   /**
    * Returns the flag indicating whether to remove trailing empty fields in each record.
    */
   public boolean ignoreEmptyTrailingFields() {
      return ignoreEmptyTrailingFields;
   }

   /**
    * Returns the flag indicating whether to remove trailing empty fields in each record.
    *
    * @deprecated Use {@link #ignoreEmptyTrailingFields()} instead.
    */
   @Deprecated
   public boolean trimEmptyTrailingFields() {
      return ignoreEmptyTrailingFields();
   }

   /**
    * Enables or disables the option for ignoring trailing empty fields in each record.
    */
   public void setIgnoreEmptyTrailingFields(boolean ignoreEmptyTrailingFields) {
      this.ignoreEmptyTrailingFields = ignoreEmptyTrailingFields;
   }

   /**
    * @deprecated Use {@link #setIgnoreEmptyTrailingFields(boolean)} instead.
    */
   @Deprecated
   public void setTrimEmptyTrailingFields(boolean trimEmptyTrailingFields) {
      setIgnoreEmptyTrailingFields(trimEmptyTrailingFields);
   }

   public File getFilePath() {
      return filePath;
   }

   public void setFilePath(File filePath) {
      this.filePath = filePath;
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

   public int getCurrDataLineNum() {
      return currDataLineNum;
   }

   public void setCurrDataLineNum(int currDataLineNum) {
      this.currDataLineNum = currDataLineNum;
   }

   public void incrementCurrDataLineNum() {
      currDataLineNum++;
   }

   public DelimitedFileRecordFilter getFilter() {
      return filter;
   }

   public void setFilter(DelimitedFileRecordFilter filter) {
      this.filter = filter;
   }

   public char getFieldDelimiterCharacter() {
      return fieldDelimiterChar;
   }

   /**
    * Sets the character used to delimit fields in the input file. This character should not also be
    * used as a quote or comment character. The default value is a comma.
    *
    * @see #setQuoteChar(char)
    * @see #setCommentLeader(String)
    */
   public void setFieldDelimiterCharacter(char fieldDelimiter) {
      this.fieldDelimiterChar = fieldDelimiter;
   }

   public String getCommentLeader() {
      return commentLeader;
   }

   /**
    * Sets the comment leader used when determining whether to ignore a line.
    */
   public void setCommentLeader(String commentLeader) {
      this.commentLeader = commentLeader;
   }
}
