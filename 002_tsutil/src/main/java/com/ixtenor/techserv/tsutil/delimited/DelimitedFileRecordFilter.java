package com.ixtenor.techserv.tsutil.delimited;

/**
 * A filter that can be used to validate text records and to include or exclude records.
 */
public interface DelimitedFileRecordFilter
{
    /**
     * implement this method to validate a text-record request, using the text - data columns and the record number.
     * note that this method is passed a text-record only, not an instance of a data-object.
     *
     * @param record the text record being read.
     * @param lineText the line text being written or read.
     * @param recNum The record number of the text-record being validated.
     * @return true is the text-record is valid, false otherwise.
     * @throws Exception if any exception occurs.
     */
    boolean validate(String[] record, String lineText, int recNum) throws Exception;

    /**
     * Implement this method to exclude records, based on supplied data.
     *
     * @param fields the field used to populate
     * 				 the object read from the file.
     * @return true if the object should be included.  false if otherwise.
     * @throws Exception if any exception occurs.
     */
    boolean include(String[] fields) throws Exception;
}
