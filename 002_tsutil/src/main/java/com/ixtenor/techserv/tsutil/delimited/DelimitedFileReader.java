package com.ixtenor.techserv.tsutil.delimited;

import com.ixtenor.techserv.tsutil.LoadableObject;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/***
 * This generic reader is used to read data from a delimited file.  This reader can process a delimited file
 * and load data into a list of type T, which is passed to this class upon creation.
 *
 * <p> In order to use this reader, a sub-class must be created, passing the intended target class to the super-class,
 * typically to the zero-argument constructor:
 * <pre><code>
 *  class TestReader extends DelimitedFileReader&lt;MyTestClass&gt;
 *  {
 *      public TestReader() { super(MyTestClass.class); }
 *      [...]
 *  }
 * </code></pre>
 *
 * <p>To use the reader:
 * <pre><code>
 * MyTestReader reader = new TestReader();
 * boolean result = reader.processFile(dataFile);
 * while (reader.continueFileProcessing())
 *  ...
 * </code></pre>
 */
public abstract class DelimitedFileReader<T extends LoadableObject>
                extends DelimitedFile<T>
{
/** the actual total number of physical lines that will be read from the input file */
    protected Integer               totalLinesInFile;

    /** the actual total number of data lines (after header lines are skipped) */
    protected Integer               totalDataLinesInFile;

    /**
     * Records whose reading or handling threw. Raised by handleReadException and compared with
     * readObjects in checkReadExceptions.
     */
    protected int                   readExceptions;

    /**
     * Objects returned by readNextDataObject.
     */
    protected int                   readObjects;

    //properties
    private Reader                  reader;
    private boolean                 validateEntireFileFirst;
    private boolean                 stopOnFirstError;

    /**
     * Objects that passed the validation pass, kept for the processing pass in two-pass mode. null
     * until the first cacheObject, and again after flushCache.
     */
    private List<T>                 dataObjectCache;
    private Iterator<T>             cacheIterator;
    /**
     * When true, each open counts the lines of the file first.
     */
    private boolean                 totalLinesInFileRequired;


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //Constructor(s)
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    public DelimitedFileReader(Class<T> dataClass)
    {
        // readNextDataObject checks dataClass before reading, so it must not be null.
        super(dataClass);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //Class Methods / Implementation
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //Pre / Process / Post
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * called before processing will begin on a data file.  classes may override this method to do any pre-processing
     * tasks.  super.preProcessFile() does nothing, and need not be invoked in the overriding method.
     *
     * @param dataFile
     * 		The file from which data will be read.
     * @throws Exception
     * 		Any exception that occurs.
     */
    public void preProcessFile(File dataFile) throws Exception { }

    /**
     * this method drives the primary file processing operations.  file processing can be either
     *<ul>
     *  <li>single-pass: processing occurs in one pass through the file
     *  <li>dual-pass: an initial pass is made to validate the contents and load data objects into memory,
     *           and then a second pass is made to process the data objects.
     *</ul>
     * the method will return a result indicating the overall success or failure of the processing operations
     * for the file.  please  see {@link #validateEntireFileFirst()} for more information.
     *
     * @param dataFile
     * 		the data file to process.  the data file must be a non-null, existing file.
     *
     * @return
     *      the result of the file processing operations:
     *      <ul>
     *          <li><b>true</b> - processing was successful;
     *          <li><b>false</b> - validation or processing failed.
     *      </ul>
     * @throws Exception
     * 		Any exception that occurs.
     */
    public boolean processFile(File dataFile) throws Exception
    {
        boolean result = true;
        Log.beginLibTrace(dataFile);
        try
        {
            // The path is set before preProcessFile so that overrides can use getFilePath. The
            // file check comes after, so preProcessFile also runs for a file that then fails the
            // check.
            setFilePath(dataFile);
            setReadExceptions(0);
            setReadObjects(0);
            preProcessFile(dataFile);
            Util.check(dataFile, "Data File");

            if (validateEntireFileFirst())
            {
                Log.debug("Performing file validation...");
                result = doValidationPass(dataFile);
                if (!result) { Log.debug("File validation failed"); }
            }
            // Validation may have set the abort flag. In that case no processing pass runs and the
            // result is false.
            if (continueFileProcessing())
            {
                Log.debug("Performing file processing...");
                // A failed validation pass keeps the result false.
                result = doProcessingPass(dataFile) && result;
            }
            else
            { result = false; }
            if (result)
            { Log.debug("File processing passed"); }
            else
            { Log.debug("File processing failed"); }
        }
        catch (Exception e)
        {
            // No data object is known at this level, so null is logged with the error.
            logError(null, e);
            result = false;
        }
        finally
        {
            // postProcessFile always runs, even after a failure. Its exception is held until the
            // trace is closed and is then thrown in place of the result. Exceptions from the steps
            // above are caught and only turn the result false.
            Exception error = null;
            try { postProcessFile(); } catch (Exception e) { error = e; }
            Log.endLibTrace(result);
            if (error != null) { throw error; }
        }
        return result;
    }

    /**
     ** called after processing completes on a data file.  classes may override this method to do any post-processing
     * tasks.  super.postProcessFile() does nothing, and need not be invoked in the overriding method.
     *
     * @throws Exception
     * 		Any exception that occurs.
     */
    public void postProcessFile() throws Exception { }


/////////////////////////////////////////////////////////////////////////////////////////////////////
//Reading
/////////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * opens a delimited file for reading.  calling {@link #close()} will close the reader, but further calls to
 * {@link #readNextDataObject()} will re-open the reader again if {@link #getFilePath()} is set.
 *
 * @param file
 *      the file to open for reading.
 * @throws Exception
 *      any exception that occurs.
 */
    public void open(File file) throws Exception
{
    Log.beginLibTrace(file);
    try
    {
        setFilePath(file);
        initialize();
    }
    finally
    { Log.endLibTrace(); }
}

/**
     * closes any open reader.
     */
    public void close()
    {
        Log.beginLibTrace();
        try
        {
            // The reader is set to null only after a successful close. A close error is logged,
            // not thrown.
            if (reader != null)
            {
                reader.close();
                reader = null;
            }
        }
        catch (Exception e) { Log.exception(e); }
        finally { Log.endLibTrace(); }
    }

    /**
     * reads the next delimited object from the reader, storing the fields in a list.  the raw data
     * from the reader is expected to match the structure of the fields of the object which will eventually be
     * populated while this method is executing.
     * @return
     *      the next data object found in the input file, or <b>null</b> if no more data objects can be read.
     * @throws Exception
     * 		Any exception that occurs.
     */
    public T readNextDataObject() throws Exception
    {
        // Loops past records whose object could not be created, or whose object carries errors,
        // and returns the first object without errors. Under stopOnFirstError the errors of the
        // first faulty object are thrown instead.
        T retValue = null;
        Log.beginLibTrace();
        try
        {
            List<String> fields;
            Util.check(dataClass, "Data Class");
            while ((fields = readNextDataRecord()) != null)
            {
                // Stops before the data line counter moves once processing has been aborted.
                if (!continueFileProcessing()) { break; }
                incrementCurrDataLineNum();
                Log.debug("Raw Data [" + getCurrDataLineNum() + "]: " + getCurrLineText());
                Log.debug("Parsed Data [" + getCurrDataLineNum() + "]: " + fields);
                if (!continueFileProcessing())
                {
                    //parse failed
                    Log.debug("Parsing failed or no fields found");
                    break;
                }
                else
                {
                    Log.debug("Fields found; creating object");
                    retValue = createObject(fields, dataClass);
                    if (retValue != null)
                    {
                        Log.debug("Object creation OK");
                        if (retValue.hasErrors())
                        {
                            Log.debug("Errors were encountered during object creation");
                            // When called from a validation or processing pass, these errors reach
                            // that pass's per-record catch and are counted as a read exception. The
                            // file is aborted first, so that pass stops there.
                            if (stopOnFirstError()) { setAbortFileProcessing(true); throw retValue.getErrors(); }
                            retValue = null;
                        }
                        else
                        { Log.debug("No errors during object creation"); break; }
                    }
                    else { Log.debug("Object creation failed");	}
                }
            }
        }
        finally
        {
            // Counted in the finally block, so an object whose errors are thrown under
            // stopOnFirstError still counts as read.
            if (retValue != null) { readObjects++; }
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

/**
 * Gets the current reader, or creates a new one if one has not been created.
 *
 * @return the reader.
 * @throws Exception
 *      if any exception occurs.
 */
    public Reader getReader() throws Exception
{
    // After close() the reader is null, so the next read reopens the file from its path, starting
    // again at the first line with data line numbering back at zero. With no path set this returns
    // null.
    if (reader == null && getFilePath() != null) { open(getFilePath()); }
    return reader;
}

/**
 * Sets the current reader.
 *
 * @param reader the reader to set.
 */
    public void setReader(Reader reader)
{
    // A reader set here is used as it is. The next open closes it through createReader before a
    // file reader is made.
    this.reader = reader;
}

/////////////////////////////////////////////////////////////////////////////////////////////////////
    //Processing
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * gets whether or not the entire file should be validated before processing occurs.  if this property
     * returns true, then a two-pass strategy will be used and the {@link #doValidationPass(File)} method will be invoked
     * prior to processing.
     *
     * <p>if this property returns false (default), then processing will proceed in a single-pass.  in this case,
     * all available validation will be conducted inline with processing, and {@link #doValidationPass(File)} will not
     * be invoked.
     *
     * @return
     *      <b>true</b> - the entire file should be validated before processing begins.
     *      <b>false</b> - validation and processing can occur inline.
     */
    public boolean validateEntireFileFirst() { return validateEntireFileFirst; }
    /**
     * sets whether or not the entire file should be validated before processing occurs.
     *
     * @param validateEntireFileFirst
     * 		<b>true</b> - the entire file should be validated before processing begins.  two-pass strategy.
     *      <b>false</b> - validation and processing can occur inline.  single-pass strategy.
     */
    public void setValidateEntireFileFirst(boolean validateEntireFileFirst) { this.validateEntireFileFirst = validateEntireFileFirst; }

    /**
     * gets whether or not to stop on the first error encountered during processing.
     * @return <b>true</b> if so, <b>false</b> otherwise.
     */
    public boolean stopOnFirstError() { return stopOnFirstError; }
    /**
     * sets whether or not to stop on the first error encountered during processing.
     * @param stopOnFirstError <b>true</b> to stop, <b>false</b> otherwise.
     */
    public void setStopOnFirstError(boolean stopOnFirstError) { this.stopOnFirstError = stopOnFirstError; }

    /**
     * Indicates that single-pass processing is in effect.
     *
     * @return <b>true</b> if single-pass processing is in effect, <b>false</b> otherwise.
     */
    public boolean onePassProcessing()
    {
        if (validateEntireFileFirst()) { return false; } else { return true; }
    }

    /**
     * Indicates that two-pass processing is in effect.
     *
     * @return <b>true</b> if two-pass processing is in effect, <b>false</b> otherwise.
     */
    public boolean twoPassProcessing() { return validateEntireFileFirst(); }

    /**
     * gets the actual total number of physical lines in the file being processed.  note that
     * this property is computed as the file is opened for processing, by counting the number of lines in the file,
     * so readers that are not being used to process a file will return
     * <b>null</b>.
     *
     * <p>see {@link #totalLinesInFileRequired} for more information on requiring the file reader to count the number
     * of lines in the file.
     *
     * @return the actual total number of physical lines in the file being processed.
     */
    public Integer getTotalLinesInFile() { return totalLinesInFile; }

    /**
     * gets the actual total number of data lines in the file being processed.  note that
     * this property is computed as the file is opened for processing, by counting the number of lines in the file,
     * so readers that are not being used to process a file will return
     * <b>null</b>.
     *
     * <p>see {@link #totalLinesInFileRequired} for more information on requiring the file reader to count the number
     * of lines in the file.
     *
     * @return the actual total number of data lines in the file, excluding header lines.
     */
    public Integer getTotalDataLinesInFile() { return totalDataLinesInFile; }


    /**
     * Sets the actual total number of physical lines in the file being processed.  note that
     * this property is computed as the file is opened for processing, by counting the number of lines in the file,
     * so readers that are not being used to process a file will return
     * <b>null</b>.
     *
     * @param totalLinesInFile the total number of lines in the file being processed.
     */
    protected void setTotalLinesInFile(Integer totalLinesInFile)
    {
        this.totalLinesInFile = totalLinesInFile;
    }

    /**
     * Sets the actual total number of data lines in the file being processed.  note that
     * this property is computed as the file is opened for processing, by counting the number of lines in the file,
     * so readers that are not being used to process a file will return
     * <b>null</b>.
     *
     * @param totalDataLinesInFile the total number of lines in the file being processed.
     */
    protected void setTotalDataLinesInFile(Integer totalDataLinesInFile)
    {
        this.totalDataLinesInFile = totalDataLinesInFile;
    }

    /**
     * performs validation of the entire file (first pass of two-pass strategy), returning the result of the validation.
     * this method is invoked only when the two-pass strategy is in effect.
     *
     * @param dataFile
     * 		The file to validate.
     *
     * @return result
     *     <b>true</b> validation was successful, <b>false</b> if otherwise.
     */
    protected boolean doValidationPass(File dataFile)
    {
        boolean result = true;
        Log.beginLibTrace(dataFile);
        T dataObject = null;
        try
        {
            Util.check(dataFile, "Data File");
            Log.debug("Validating file: " + dataFile);
            open(dataFile);
            flushCache();
            // Errors from each record are caught inside the loop. One bad record marks the pass
            // failed without ending it, unless the abort flag has been set.
            while (continueFileProcessing())
            {
                boolean currentResult = true;
                try
                {
                    dataObject = null;
                    dataObject = readNextDataObject();
                    // null means no further object could be read.
                    if (dataObject == null) { break; }
                    // Validation is skipped once the abort flag is set.
                    if ((continueFileProcessing())) { currentResult = doValidateRecord(dataObject); }
                }
                catch (Throwable e)
                {
                    handleReadException(dataObject, e);
                    currentResult = false;
                }
                if (!currentResult) { result = false;}
                // Called for every record, passed or failed, before any caching.
                recordValidated(dataObject, currentResult);
                // Only records that passed are cached. cacheObject drops a record equal to one
                // already cached.
                if (currentResult) { cacheObject(dataObject); }
            }
            // Runs after the loop, so a file where every read failed is marked aborted, which also
            // fails this pass.
            checkReadExceptions();
            if (abortFileProcessing()) { result = false; }
        }
        catch (Throwable e)
        {
            e = Util.unwrapException(e);
            logError(dataObject, e);
            result = false;
        }
        finally
        {
            // The file is closed before final validation, whatever the outcome of the loop.
            close();
            try
            {
                // A failed final validation empties the cache. In two-pass mode the processing
                // pass then finds no cached object and ends at once, with no record processed.
                if (!doFinalValidation(result))
                {
                    flushCache();
                    result = false;
                }
            }
            catch (Throwable e)
            {
                e = Util.unwrapException(e);
                logError(dataObject,e);
                result = false;
            }
            Log.endLibTrace(result);
        }
        return result;
    }

    /**
     * Flushes the current data-object cache.
     */
    protected void flushCache()
    {
        dataObjectCache = null;
        cacheIterator = null;
    }

    /**
     * called after all validation attempts have completed.  sub-classes can override to do any final validation.
     * super.doFinalValidation(result) needs to be invoked as well in the overriding method.
     *
     * @param result
     *      the result of the validation attempts.
     * @return
     *      the passed-in result.
     * @throws Exception
     * 		Any exception that occurs.
     */
    protected boolean doFinalValidation(boolean result) throws Exception { return result; }

    /**
     * handles file-processing (second pass of two-pass strategy), returning the result of the processing.
     *
     * @param dataFile
     * 		The file from which data will be read.
     * @return success
     *    An indicator of the overall success of the processing operation.
     *    <b>true</b> if processing was successful, <b>false</b> if processing failed.
     */
    protected boolean doProcessingPass(File dataFile)
    {
        // In two-pass mode the file is not reopened. Objects come from the cache filled by the
        // validation pass, and validateRecord is not run again.
        boolean result = true;
        Log.beginLibTrace(dataFile);
        T dataObject = null;
        try
        {
            Util.check(dataFile, "Data File");
            Log.debug("Processing file: " + dataFile);
            if (onePassProcessing()) { open(dataFile); }
            while (continueFileProcessing())
            {
                boolean currentResult = true;
                try
                {
                    dataObject = null;
                    if (onePassProcessing()) { dataObject = readNextDataObject(); }
                    else { dataObject = getNextDataObjectFromCache(); }
                    if (dataObject == null) { break; }
                    // Validation runs here only in one-pass mode. In two-pass mode cached objects
                    // have already passed it.
                    if ((onePassProcessing()) && continueFileProcessing()) { currentResult = doValidateRecord(dataObject); }
                    // A record is processed only if it validated and the file has not been
                    // aborted.
                    if ((currentResult) && continueFileProcessing()) { currentResult = doProcessRecord(dataObject); }
                }
                catch (Throwable e)
                {
                    handleReadException(dataObject, e);
                    currentResult = false;
                }
                if (!currentResult) { result = false;}
                // Called for every record, including ones that failed or were skipped after an
                // abort.
                recordProcessed(dataObject, currentResult);
            }
            checkReadExceptions();
            if (abortFileProcessing()) { result = false; }            
        }
        catch (Exception e)
        {
            logError(dataObject, e);
            result = false;
        }
        finally
        {
            // Only one-pass mode opened the file here. In two-pass mode the validation pass has
            // already closed it.
            if (onePassProcessing()) { close(); }
            try
            {
                if (!doFinalProcessing(result)) { result = false; }
            }
            catch (Throwable e)
            {
                e = Util.unwrapException(e);
                logError(dataObject, e);
                result = false;
            }
            Log.endLibTrace(result);
        }
        return result;
    }


    /**
     * The count is raised before logging, so it stands even if logError throws.
     */
    protected void handleReadException(T dataObject, Throwable e)
    {
        this.readExceptions++;
        e = Util.unwrapException(e);
        logError(dataObject, e);
    }

    /**
     * Aborts the file only when no object at all could be read and at least one read failed. For
     * example, 0 objects with 3 exceptions aborts, while 1 object with 3 exceptions lets
     * processing go on. The flag is set only once. processFile resets both counters for each file,
     * so in two-pass mode the processing pass also sees the totals left by the validation pass.
     */
    protected void checkReadExceptions()
    {
        if (this.getReadObjects() == 0 && this.getReadExceptions() > 0 && !this.abortFileProcessing())
        {
            Log.debug("Errors prevent loading object data from file: " + getFilePath());
            Log.debug("File will not be used");
            this.setAbortFileProcessing(true);
        }
    }

    /**
     * retrieves the next data object from the cache.  returns <b>null</b> if cache is empty, or if the enumerator is
     * exhausted.
     *
     * @return the next data object.
     */
    protected T getNextDataObjectFromCache()
    {
        // Returns null when the cache was never created, was flushed, or has been read to the end.
        T result = null;
        if ((cacheIterator() != null) && (cacheIterator().hasNext()))
        { result = cacheIterator().next(); }
        return result;
    }

    protected Iterator<T> cacheIterator()
    {
        // The iterator is made once, from the list that exists when it is first asked for. It is
        // set only here and cleared by flushCache.
        if ((cacheIterator == null) && (dataObjectCache != null)) { cacheIterator = dataObjectCache.iterator(); }
        return cacheIterator;
    }

    /**
     * called after all file processing attempts have completed.  sub-classes can override to do any final processing.
     * super.doFinalProcessing(result) needs to be invoked as well in the overriding method.
     *
     * @param result the result of the processing attempts.
     * @return the passed-in result.
     * @throws Exception
     *      any exception thrown by super-class.
     */
    protected boolean doFinalProcessing(boolean result) throws Exception { return result; }

    /**
     * validates a single record.  sub-classes may override this method to do any object-level
     * validation (ie validate object properties).
     *
     * @param dataObject
     * 		The data object to validate.
     * @return
     *      indication of success: <b>true</b> if success, <b>false</b> otherwise
     */
    protected boolean validateRecord(T dataObject) { return true; }

    /**
     * Records the validation status of a single record.
     *
     * @param dataObject the data object to record.
     * @param validationSuccessful the validation status of the object (<b>true</b> if object validated ok, <b>false</b> otherwise).
     */
    protected void recordValidated(T dataObject, boolean validationSuccessful) {  }

    /**
     * caches a data object.  useful when the two-pass strategy is in effect and objects should be cached for later
     * use in the processing step.
     *
     * @param dataObject the data object to cache.
     */
    protected void cacheObject(T dataObject)
    {
        // contains compares with equals by a linear scan, so caching n objects costs up to about
        // n²/2 comparisons; 10,000 records means roughly 50 million.
        if (!getDataObjectCache().contains(dataObject))
        { getDataObjectCache().add(dataObject); }
    }

    /**
     * gets the object cache.
     *
     * @return A list of all the cached objects.
     */
    protected List<T> getDataObjectCache()
    {
        // Created on demand, so a cacheObject after flushCache starts a new empty list.
        if (dataObjectCache == null) { dataObjectCache = new ArrayList<T>(); }
        return dataObjectCache;
    }

    /**
     * Records the processing status of a single record, and indication of processing status.
     *
     * @param dataObject the data object that has been processed.
     * @param processingSuccessful the processing status of the object (true if processing was successful, false otherwise)
     * @throws Exception
     * 		Any exception that occurs.
     */
    protected void recordProcessed(T dataObject, boolean processingSuccessful) throws Exception { }

    /**
     * processes a single record.
     *
     * @param dataObject the object to process.
     * @return indication of success: <b>true</b> if success, <b>false</b> otherwise.
     * @throws Exception if any exception occurs.
     */
    protected abstract boolean processRecord(T dataObject) throws Exception;

    /**
     * Logs an error that occurred during processing.
     *
     * @param dataObject the object that was being processed when the error occurred.
     * @param error the error that occurred.
     */
    protected abstract void logError(T dataObject, Object error);

    @Override
    protected void initialize() throws Exception
    {
        // The parent is initialized first, before lines are counted or the reader is made.
        super.initialize();
        // Counting reads the whole file through its own reader before the main reader is opened.
        // It happens only when a path is set and counting was asked for.
        if ((getFilePath() != null) & (totalLinesInFileRequired()))
        { countTotalLinesInFile(); }
        // createReader closes any earlier reader first.
        setReader(createReader());
        // Data line numbering restarts at zero on every open.
        setCurrDataLineNum(0);
    }

    /**
     * returns a newly-created reader instance.  note that only one reader instance is associated with a single
     * instance of the reader.
     *
     * @return
     *      The reader that will be used to read data.
     *
     * @throws Exception
     * 		Any exception that occurs.
     */
    protected Reader createReader() throws Exception
    {
        // Closing first keeps a reopen from leaving the earlier reader open. FileReader decodes
        // with the platform default charset.
        close();
        return new FileReader(getFilePath());
    }

    /**
     * creates an instance of the intended data object class.
     *
     * @param fields
     *      the fields that make up the object
     * @param dc
     * 		The expected class of the data object.
     * @return
     *      the newly created object, or <b>null</b> if the object could not be created.
     *
     * @throws Exception
     * 		Any exception that occurs.
     */
    protected T createObject(List<String> fields, Class<T> dc) throws Exception
    {
        return LoadableObject.createObject(fields, dc);
    }

    /**
     * reads the next record from the {@link #getReader() data reader}, splitting the raw data into separate columns
     * based on the supplied column delimiter.
     * @return
     *      a list of parsed column data elements, or <b>null</b> if no data can be read.
     * @throws Exception
     * 		Any exception that occurs.
     */
    protected List<String> readNextDataRecord() throws Exception
    {
        return readNextDataRecord(getReader());
    }

    /**
     * counts the total number of physical lines and data lines in the file, storing them in
     * {@link #getTotalLinesInFile()} and {@link #getTotalDataLinesInFile()}.
     * @return
     *      <b>true</b> if the count succeeded, <b>false</b> if the count operation fails.
     */
    public boolean countTotalLinesInFile()
    {
        boolean result = false;
        Log.beginLibTrace();
        // Both totals are cleared first, so a failed count leaves them null instead of holding
        // values from an earlier file.
        setTotalLinesInFile(null);
        setTotalDataLinesInFile(null);
        BufferedReader rdr = null;
        try
        {
            rdr = new BufferedReader(new FileReader(getFilePath()));
            String text;
            int totalLines = 0;
            int dataLines = 0;
            int headerLines = 0;
            while ((text = rdr.readLine()) != null)
            {
                totalLines++;
                String trimLine = text.trim();
                // Comment lines count toward totalLines but never as header or data lines. The
                // test runs on the trimmed text, so indented comments are caught too.
                if (isCommentLine(trimLine)) { continue; }
                if (ignoreEmptyLines())
                {
                    // Delimiters are stripped before the empty test, so with a comma delimiter a
                    // line such as ",,," counts as empty and is skipped.
                    trimLine = trimLine.replace(String.valueOf(getFieldDelimiterCharacter()), "");
                    if (Util.isEmpty(trimLine)) { continue; }
                }
                // Header lines are taken only from lines left after comments and, when ignored,
                // empty lines. For example, 10 lines with 1 comment, 1 blank and 2 headers give
                // totalLines 10 and dataLines 6.
                if (headerLines < getHeaderLinesToSkip()) { headerLines++; continue; }
                dataLines++;
            }
            setTotalLinesInFile(totalLines);
            setTotalDataLinesInFile(dataLines);
            result = true;
        }
        catch (Throwable e) { Log.exception(e); }
        finally
        {
            if (rdr != null)
            {
                try
                { rdr.close(); }
                catch (IOException e) { Log.exception(e); }
            }
            Log.endLibTrace();
        }
        return result;
    }

    /**
     * Performs {@link #validateRecord(LoadableObject)}, aborting file processing on failure when
     * {@link #stopOnFirstError()} is set.
     *
     * @param dataObject the data-object to validate.
     * @return the result of the {@link #validateRecord(LoadableObject)} call.
     */
    private boolean doValidateRecord(T dataObject)
    {
        // A failed record aborts the file only under stopOnFirstError. Otherwise false is returned
        // and the pass goes on.
        boolean result = validateRecord(dataObject);
        if (! result && stopOnFirstError())
        {
            this.setAbortFileProcessing(true);
        }
        return result;
    }

    /**
     * Performs {@link #processRecord(LoadableObject)}, aborting file processing on failure when
     * {@link #stopOnFirstError()} is set.
     *
     * @param dataObject the data-object to process.
     * @return the result of the {@link #processRecord(LoadableObject)} call.
     */
    private boolean doProcessRecord(T dataObject) throws Exception
    {
        // Same rule as doValidateRecord, applied to processRecord. An exception from processRecord
        // goes to the caller's per-record catch and sets no abort here.
        boolean result = processRecord(dataObject);
        if (! result && stopOnFirstError())
        {
            this.setAbortFileProcessing(true);
        }
        return result;
    }

    /**
     * Indicates whether or not the reader should determine the total number of lines in the file.
     * this property should be set only when needed, as it entails opening and reading the entire file.
     * Default value is false.
     *
     * @return
     *      <b>true</b> if the reader should determine the number of physical lines in the file, <b>false</b> otherwise.
     */
    public boolean totalLinesInFileRequired()
    {
        return totalLinesInFileRequired;
    }

    /**
     * Sets whether or not the reader should determine the total number of lines in the file.
     * this property should be only when needed, as it entails opening and reading the entire file.
     * Default value is false.
     *
     * @param totalLinesInFileRequired set to <b>true</b> if the reader should determine the number
     *                                 of physical lines in the file, <b>false</b> otherwise.
     */
    public void setTotalLinesInFileRequired(boolean totalLinesInFileRequired)
    {
        this.totalLinesInFileRequired = totalLinesInFileRequired;
    }

    public int getReadExceptions()
    {
        return readExceptions;
    }

    public void setReadExceptions(int readExceptions)
    {
        this.readExceptions = readExceptions;
    }

    public int getReadObjects()
    {
        return readObjects;
    }

    public void setReadObjects(int readObjects)
    {
        this.readObjects = readObjects;
    }
}
