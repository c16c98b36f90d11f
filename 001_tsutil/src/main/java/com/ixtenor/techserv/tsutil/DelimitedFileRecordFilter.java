package com.ixtenor.techserv.tsutil;

/**
 * Interface for custom record filters to be used with DelimitedFile.
 */
public interface DelimitedFileRecordFilter {
   /**
    * Validates the fields found in a given line in the input file.  Returns <code>false</code> if
    * the record is invalid and should not be processed.  The original line of text from the input
    * file is given since it may be needed to use as an "audit" type of output.
    *
    * @param fields  the fields found on the line, listed in the order that they appeared in the line
    *                (left-to-right)
    * @param recText the text of the line read from the input file
    * @param recNum  the number of the record
    */
   boolean validate(String[] fields, String recText, int recNum)
   throws Exception;

   /**
    * Returns <code>true</code> if the given field values should not be filtered out and included in
    * the collection of data objects that is returned by <code>loadObjects()</code>.  Returns
    * <code>false</code> if the given field values should be excluded from the object collection.
    *
    * @param fields the fields found on the line read from the input file, in the order in which
    *               they appear on the line (left to right)
    */
   boolean include(String[] fields)
   throws Exception;
}
