package com.ixtenor.techserv.tsutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A {@code DelimitedFileReader} acts as an intermediate Reader for
 * reading entire files of data objects from a delimited data file. In addition
 * to being able to read individual data objects from a file, it also provides
 * support for file-level processing and associated lifecycle methods such as:
 * {@link #preProcessFile(File)}, {@link #processFile(File)} and
 * {@link #postProcessFile()}.
 *
 * <p>A typical implementation of this class should provide an overridden
 * {@link #processRecord(LoadableObject)} method. This will be called every time a new
 * data object has been read from the file. The {@code DelimitedFileReader} will
 * abstract away the details of traversing the file, parsing each line of data,
 * creating the data objects and other support functionality so that it becomes
 * possible to simply process each data object as it is read from the file.</p>
 *
 * @param <T>   Type of data objects being read
 *
 * @see DelimitedFile
 */
public abstract class DelimitedFileReader<T extends LoadableObject> extends DelimitedFile<T> {
    private BufferedReader reader;
    private int dataLineNum;

    private boolean validateEntireFileFirst;
    private boolean stopOnFirstError;

    /**
     * Filled by the validation pass and read back by the processing pass in two-pass mode.
     */
    private Collection<T> dataObjectCache;
    private Iterator<T> cacheIterator;
    
    protected Integer totalLinesInFile;
    protected Integer totalDataLinesInFile;
    protected int readExceptions;
    protected int readObjects;
    
    private boolean totalLinesInFileRequired;

    public DelimitedFileReader(Class<T> dataClass) {
        super(dataClass);
    }

    public void preProcessFile(File dataFile) throws Exception {

    }

    /**
     * Runs one file through the lifecycle. Exceptions from the passes are logged through logError
     * and turn into a false result. postProcessFile always runs, and an exception it throws is
     * rethrown only after the trace is ended, replacing the boolean result.
     */
    public boolean processFile(File dataFile) throws Exception {
        boolean retValue = true;
        Log.beginLibTrace(dataFile);
        
        try {
            try {
                setFilePath(dataFile);
                setReadExceptions(0);
                setReadObjects(0);
                flushCache();
                
                preProcessFile(dataFile);
                Util.check(dataFile, "Data File");

                // Conditionally validate the entire file first, or perform
                // the main loop of processing on the file.
                if(validateEntireFileFirst()) {
                    Log.debug("Performing file validation...");
                    retValue = doValidationPass(dataFile);

                    if(!retValue) {
                        Log.debug("File validation failed");
                    }
                }

                // The processing pass runs whenever processing has not been stopped, even after a
                // failed validation pass, and its result replaces the validation result. In
                // two-pass mode, objects that failed validation were never cached, so they are not
                // processed.
                if(continueFileProcessing()) {
                    Log.debug("Performing file processing...");
                    retValue = doProcessingPass(dataFile);
                } else {
                    // No processing occurred, so the process returns false
                    retValue = false;
                }

                if(retValue) {
                    Log.debug("File processing passed");
                } else {
                    Log.debug("File processing failed");
                }                
            } catch(Exception e) {
                // Log the error
                logError(null, e);

                // Return false
                retValue = false;
            }

        } finally {
            // Run any postProcess activities that should occur when the
            // file is processed.
            Exception error = null;

            try {
                postProcessFile();
            } catch(Exception e) {
                error = e;
            }

            Log.endLibTrace(retValue);

            if(error != null) {
                throw error;
            }
        }

        return retValue;
    }

    public void postProcessFile() throws Exception {

    }

    public void open(File file) throws Exception {
        Log.beginLibTrace(file);
        try {
            setFilePath(file);
            initialize();
        } finally {
            Log.endLibTrace();
        }
    }

    public void close() {
        Log.beginLibTrace();
        try {
            if(reader != null) {
                reader.close();
                reader = null;
            }
        } catch(Exception e) {
            Log.exception(e);
        } finally {
            Log.endLibTrace();
        }
    }

    public T readNextDataObject() throws Exception {
        T retValue = null;
        String line;

        Log.beginLibTrace();

        try {
            Util.check(dataClass, "Data Class");

            // continueFileProcessing is checked after a line is read, so stopping still consumes
            // that line. Lines whose parse yields null fields are skipped, and only the first line
            // that produces fields is turned into an object.
            while(((line = readNextDataLine()) != null) && continueFileProcessing()) {
                incrementDataLineNum();
                // Log the raw line read from the file
                Log.debug("Raw Data [" + getDataLineNum() + "]: " + line);

                // Extract the fields from the line
                Collection<String> fields = parseRecord(line, getDataLineNum());
                Log.debug("Parsed Data [" + getDataLineNum() + "]: " + fields);
                if(!continueFileProcessing()) {
                    // Parsing failed while trying to read the line
                    Log.debug("Parsing failed or no fields found");
                    break;
                }

                if(fields == null) {
                    Log.debug("No fields found on this data line; moving to next...");
                } else {
                    Log.debug("Fields found; creating object");

                    // Create the data object from the fields
                    retValue = createObject(fields, dataClass);

                    // Notify on Error
                    if((retValue != null) && retValue.hasErrors() && stopOnFirstError()) {
                        setAbortFileProcessing(true);
                        throw retValue.getErrors();
                    }

                    break;
                }
            }

            return retValue;
        } finally {
            // The count includes an object whose errors were thrown above, because retValue is
            // already set when the throw happens.
            if(retValue != null) {
                readObjects++;
            }
            Log.endLibTrace(retValue);
        }
    }

    /**
     * Opens lazily on first use when a file path is known; returns null if no path has been set.
     */
    public BufferedReader getReader() throws Exception {
        if((reader == null) && (getFilePath() != null)) {
            open(getFilePath());
        }

        return reader;
    }

    public void setReader(BufferedReader reader) {
        this.reader = reader;
    }

    public int getDataLineNum() {
        return dataLineNum;
    }

    public void setDataLineNum(int dataLineNum) {
        this.dataLineNum = dataLineNum;
    }

    public void incrementDataLineNum() {
        dataLineNum++;
    }

    public boolean validateEntireFileFirst() {
        return validateEntireFileFirst;
    }

    public void setValidateEntireFileFirst(boolean validateEntireFileFirst) {
        this.validateEntireFileFirst = validateEntireFileFirst;
    }

    public boolean stopOnFirstError() {
        return stopOnFirstError;
    }

    public void setStopOnFirstError(boolean stopOnFirstError) {
        this.stopOnFirstError = stopOnFirstError;
    }

    /**
     * Exactly one of onePassProcessing and twoPassProcessing is true; both depend only on
     * validateEntireFileFirst.
     */
    public boolean onePassProcessing() {
        if(validateEntireFileFirst()) {
            return false;
        }

        return true;
    }

    public boolean twoPassProcessing() {
        return validateEntireFileFirst();
    }

    public Integer getTotalLinesInFile() {
        return totalLinesInFile;
    }

    protected void setTotalLinesInFile(Integer totalLinesInFile) {
        this.totalLinesInFile = totalLinesInFile;
    }

    public Integer getTotalDataLinesInFile() {
        return totalDataLinesInFile;
    }

    protected void setTotalDataLinesInFile(Integer totalDataLinesInFile) {
        this.totalDataLinesInFile = totalDataLinesInFile;
    }

    /**
     * First pass of two-pass mode. It reads every object, validates it, and caches only valid ones
     * in file order for doProcessingPass. The reader is always closed here, so the second pass
     * never touches the file.
     */
    protected boolean doValidationPass(File dataFile) {
        boolean retValue = true;
        Log.beginLibTrace(dataFile);

        T dataObject = null;
        try {
            try {
                // Validate the data file; no need to proceed if it is not
                // a valid file
                Util.check(dataFile, "Data File");

                Log.debug("Validating file: " + dataFile);

                open(dataFile);

                // Read all the data and perform the necessary validation
                for(;;) {
                    if(continueFileProcessing()) {
                        boolean objectIsValid = true;

                        try {
                            // Read the next object from the file
                            dataObject = null;
                            dataObject = readNextDataObject();
                            if(dataObject == null) {
                                // No more data objects to read
                                break;
                            }

                            if(continueFileProcessing()) {
                                objectIsValid = doValidateRecord(dataObject);
                            }
                        } catch(Throwable e) {
                            handleReadException(dataObject, e);
                            objectIsValid = false;
                        }

                        // Validation failed...
                        if(!objectIsValid) {
                            retValue = false;
                        }

                        // Notify that the record has been validated
                        recordValidated(dataObject, objectIsValid);

                        // Cache the data for a second pass
                        if(objectIsValid) {
                            cacheObject(dataObject);
                        }
                    } else {
                        break;
                    }
                }

                checkReadExceptions();

                // Ensure that 'retValue' is false if the process was
                // aborted for any reason rather than taking into account the
                // last object validated.
                if(abortFileProcessing()) {
                    retValue = false;
                }
            } catch(Throwable e) {
                // Unwrap the exception
                e = Util.unwrapException(e);

                // Log the error
                logError(dataObject, e);

                retValue = false;
            }

        } finally {
            close();

            try {
                // Do any final validation
                if(!doFinalValidation(retValue)) {
                    // Dropping the cache leaves cacheIterator() with nothing to iterate, so a
                    // later processing pass sees no objects when final validation rejects the
                    // file.
                    flushCache();
                    retValue = false;
                }
            } catch(Throwable e) {
                // Unwrap the exception
                e = Util.unwrapException(e);

                // Log the error
                logError(dataObject, e);

                retValue = false;
            }

            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    protected void flushCache() {
        dataObjectCache = null;
        cacheIterator = null;
    }

    protected boolean doFinalValidation(boolean validationPassed) throws Exception {

        return validationPassed;
    }

    protected boolean doProcessingPass(File dataFile) {
        boolean retValue = true;
        T dataObject = null;

        Log.beginLibTrace(dataFile);

        try {
            try {
                // Validate the data file; no need to proceed if it is not
                // a valid file
                Util.check(dataFile, "Data File");

                Log.debug("Processing file: " + dataFile);

                // Open the file for a 1 - pass read
                if(onePassProcessing()) {
                    open(dataFile);
                }

                // Read all the data and process it
                for(;;) {

                    if(continueFileProcessing()) {
                        boolean objectIsValid = true;

                        try {
                            dataObject = null;
                            if(onePassProcessing()) {
                                // Read the next object from the file
                                dataObject = readNextDataObject();
                            } else {
                                // Read the next object from the cache
                                dataObject = getNextDataObjectFromCache();
                            }

                            if(dataObject == null) {
                                // No more data objects to read
                                break;
                            }

                            // Validate the record
                            if(onePassProcessing() && continueFileProcessing()) {
                                objectIsValid = doValidateRecord(dataObject);
                            }

                            // Only process the record if it is valid
                            if(objectIsValid && continueFileProcessing()) {
                                objectIsValid = doProcessRecord(dataObject);
                            }
                        } catch(Throwable e) {
                            // Log the exception
                            handleReadException(dataObject, e);
                            objectIsValid = false;
                        }

                        // Processing failed...
                        if(!objectIsValid) {
                            retValue = false;
                        }

                        // Notify that the record has been processed
                        recordProcessed(dataObject, objectIsValid);
                    } else {
                        break;
                    }
                }

                checkReadExceptions();

                // Ensure that 'retValue' is false if the process was
                // aborted for any reason rather than taking into account the
                // last object processed.
                if(abortFileProcessing()) {
                    retValue = false;
                }
            } catch(Exception e) {
                // Log the error
                logError(dataObject, e);

                retValue = false;
            }
        } finally {
            // Close the file
            if(onePassProcessing()) {
                close();
            }

            try {
                // Do any final processing
                if(!doFinalProcessing(retValue)) {
                    retValue = false;
                }
            } catch(Throwable e) {
                // Unwrap the exception
                e = Util.unwrapException(e);

                // Log the error
                logError(dataObject, e);

                retValue = false;
            }

            Log.endLibTrace(retValue);
        }

        return retValue;
    }

    protected void handleReadException(T dataObject, Throwable e) {
        readExceptions++;
        
        // Unwrap the exception
        e = Util.unwrapException(e);

        // Log the error
        logError(dataObject, e);
    }

    /**
     * A file that produced read exceptions but no objects is abandoned. For example, 0 objects
     * with 3 exceptions aborts, while 1 object with 3 exceptions does not.
     */
    protected void checkReadExceptions() {
        // If data objects were not read AND an exception occurred, then
        // the file does not contain enough valid data to continue. Abort
        // the process for this file.
        if((getReadObjects() == 0) && (getReadExceptions() > 0)) {
            Log.debug("Unable to read object data from file: " + getFilePath());
            Log.debug("File will not be used");
            setAbortFileProcessing(true);
        }
    }

    protected T getNextDataObjectFromCache() {
        T retValue = null;

        if((cacheIterator() != null) &&
                cacheIterator().hasNext())
        {
            retValue = cacheIterator().next();
        }

        return retValue;
    }

    /**
     * The iterator is created once, on first use, from the cache as it stands then, and is reused
     * for the rest of the pass.
     */
    protected Iterator<T> cacheIterator() {
        
        if((cacheIterator == null) && (dataObjectCache != null)) {
            cacheIterator = dataObjectCache.iterator();
        }

        return cacheIterator;
    }

    protected boolean doFinalProcessing(boolean processingStatus) throws Exception {

        return processingStatus;
    }

    protected boolean validateRecord(T dataObject) {

        return true;
    }

    protected void recordValidated(T dataObject, boolean validationPassed) {

    }

    protected void cacheObject(T dataObject) {
        if(dataObjectCache == null) {
            dataObjectCache = new ArrayList<>();
        }
        
        dataObjectCache.add(dataObject);
    }

    protected void recordProcessed(T dataObject, boolean processedSuccessfully) throws Exception {

    }

    protected abstract boolean processRecord(T dataObject) throws Exception;

    protected abstract void logError(T dataObject, Object error);

    @Override
    protected void initialize() throws Exception {
        super.initialize();
        
        // Line counting runs before the main reader is created because countTotalLinesInFile goes
        // through createReader, which calls close(); counting after setReader would close the
        // reader just installed.
        if((getFilePath() != null) & totalLinesInFileRequired()) {
            countTotalLinesInFile();
        }
        
        setReader(createReader());
        // Line numbering restarts at 0 on each open, so the first data line read is numbered 1.
        setDataLineNum(0);
    }

    protected BufferedReader createReader() throws Exception {
        // Any reader already open on this instance is closed before a new one is built.
        close();
        
        return new BufferedReader(new FileReader(getFilePath()));
    }

    protected T createObject(Collection<String> fields, Class<T> dc) throws Exception {

        return LoadableObject.createObject(fields, dc);
    }

    protected String readNextDataLine() throws Exception {

        return readNextDataLine(getReader());
    }
    
    /**
     * Leaves both totals null if counting fails. Example: 10 lines with 2 comments, 1 blank line
     * (when empty lines are ignored) and 1 header line give a total of 10 and 6 data lines.
     */
    protected void countTotalLinesInFile() {
        Log.beginLibTrace();
        
        setTotalLinesInFile(null);
        setTotalDataLinesInFile(null);
        
        BufferedReader rdr = null;
        try {
            rdr = createReader();

            int totalLines = 0;
            int dataLines = 0;
            int headerLines = 0;
            
            String text;
            while((text = rdr.readLine()) != null) {
                totalLines++;
                
                String trimLine = text.trim();
                if(isCommentLine(trimLine)) {
                    continue;
                }
                
                if(ignoreEmptyLines()) {
                    // Delimiters are stripped, so a line made only of delimiters, such as ",,,,",
                    // counts as empty.
                    trimLine = trimLine.replace(String.valueOf(getFieldDelimiterChar()), "");

                    if(Util.isEmpty(trimLine)) {
                        continue;
                    }
                }

                // Header lines are the first lines that are neither comments nor skipped as empty,
                // so leading comments do not use up the header count.
                if(headerLines < getHeaderLinesToSkip()) {
                    headerLines++;
                    continue;
                }
                
                dataLines++;
            }
            
            setTotalLinesInFile(totalLines);
            setTotalDataLinesInFile(dataLines);
        } catch(Throwable e) {
            Log.exception(e);
        } finally {
            if(rdr != null) {
                try {
                    rdr.close();
                } catch (IOException ex) {
                    Log.exception(ex);
                }
            }
            
            Log.endLibTrace();
        }
    }
    
    /**
     * A failed validation stops the whole file only when stopOnFirstError is set. Otherwise it
     * only marks the pass as failed.
     */
    private boolean doValidateRecord(T dataObject) {
        boolean retValue = validateRecord(dataObject);

        if(!retValue && stopOnFirstError()) {
            setAbortFileProcessing(true);
        }

        return retValue;
    }

    private boolean doProcessRecord(T dataObject) throws Exception {
        boolean retValue = processRecord(dataObject);

        if(!retValue && stopOnFirstError()) {
            setAbortFileProcessing(true);
        }

        return retValue;
    }

    public boolean totalLinesInFileRequired() {
        return totalLinesInFileRequired;
    }

    public void setTotalLinesInFileRequired(boolean totalLinesInFileRequired) {
        this.totalLinesInFileRequired = totalLinesInFileRequired;
    }

    public int getReadExceptions() {
        return readExceptions;
    }

    public void setReadExceptions(int readExceptions) {
        this.readExceptions = readExceptions;
    }

    public int getReadObjects() {
        return readObjects;
    }

    public void setReadObjects(int readObjects) {
        this.readObjects = readObjects;
    }
}
