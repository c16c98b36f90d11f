package com.ixtenor.techserv.tsutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.FileUtils;

/**
 * Base class that provides tools for manipulating log files.
 */
public class LogFileManagerBase {
    
    /**
     * Static, so setDefaultTimestampFormat and disableAllTimestamps change it for every manager
     * instance. It is read only when a LogInfo is built, so a change affects logs added
     * afterwards, not logs already added.
     */
    protected static String defaultTimestampFormat = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Pattern for timestamps placed in generated file names. It has no spaces or colons and always
     * formats to 18 characters: 8 digits, an underscore, then 9 digits.
     */
    protected static String defaultFilenameTimestampFormat = "yyyyMMdd_HHmmssSSS";
    public static final String ruleSupportLibraryErrorsLog = "RuleSupportLibraryErrors.log";
    /** the datetime used as the base for generating any timestamp in a log file */
    private static Date timestamp = Dates.now();
    
    /*
     * Common data placeholders
     */
    
    class LogInfo {
        
        /**
         * Constructor
         * @param logFilePath the path to the log file
         */
        LogInfo(File logFilePath) {
            this.logFilePath = logFilePath;
            // The formatter is fixed when the log is added. A null or empty default leaves
            // tsFormatter null, and then lines in this log get no timestamp prefix.
            if (!Util.isEmpty(defaultTimestampFormat)) {
                tsFormatter = new SimpleDateFormat(defaultTimestampFormat);
            }
        }
        
        /**
         * The path for the log file
         */
        public File logFilePath;
        /**
         * Date format mask when emitting timestamp into each line of log text (optional)
         */
        public SimpleDateFormat tsFormatter;
        /**
         * A string that should be added as the first line of the file
         */
        public String logFileHeader;
        /**
         * Internal flag that tracks whether the log header has been written
         */
        public boolean headerWritten;
    }
    
    /*
     * Public API
     */

    /**
     * Generates the path to a log file
     * @param folderPath full path to the folder in which the new log file will be created
     * @param baseName the desired base name for the log file. If the extension parameter is empty, an extension
     *   embedded in the name is used.
     * @param extension the desired extension for the name. It is optional. If nothing is supplied and the base name
     *   has no extension, the default extension for a log file (.log) will be automatically added.
     * @param tokenReplacer token replacer object to use to perform any token substitutions to create the final log name.
     *   If null, a date/time token replacer using the default filename timestamp format is used.
     *   Note: If the name does not contain a Timestamp token, the final path will also not contain
     *   a timestamp value. If you want to force a timestamp, use the other overload of this method.
     * @return the full path to the log file (does not guarantee that the file exists)
     * @throws Exception
     */
    public static File generateLogFilePath(File folderPath, String baseName, String extension, BaseTokenReplacer tokenReplacer) throws Exception {
        Util.check(folderPath, "Folder Path");
        Util.check(baseName, "Base Name");
        // An unusable folder is not treated as an error. The log is redirected to the system logs
        // folder and a rule error is recorded, so callers must use the returned path rather than
        // assume their own folder.
        if (!Paths.isWritableFolder(folderPath)) {
            Log.ruleError("Specified log file folder does not exist, cannot be written to, or is not a folder: " + folderPath + ". The system logs folder (" + Paths.logsFolder() + ") will be used instead. Please correct the rule configuration.");
            folderPath = Paths.logsFolder();
        }
        // An explicit extension takes precedence over one embedded in baseName. The ".log" default
        // applies only when neither is present.
        if (Util.isEmpty(extension)) {
            // no default extension was specified; try to see if one was embedded in the name
            extension = Paths.getFileExtension(baseName);
            if (Util.isEmpty(extension)) {
                // use the TechServ standard default for log files
                extension = ".log";
            }
        }
        // The default replacer uses the shared class-level timestamp. Every name generated without
        // a caller-supplied replacer therefore carries the same time value until setTimestampDate
        // changes it.
        if (tokenReplacer == null) {
            DateTimeTokenReplacer dateReplacer = new DateTimeTokenReplacer();
            dateReplacer.setTimeStampFormat(defaultFilenameTimestampFormat);
            dateReplacer.setDateTimeValue(timestamp);
            tokenReplacer = dateReplacer;
        }
        return FileNameGenerator.generateFilePath(folderPath, baseName, extension, tokenReplacer);
    }
    
    /**
     * Overload of generateLogFilePath that is optimized for timestamping logs
     * @param folderPath full path to the folder in which the new log file will be created
     * @param baseName the desired base name for the log file. If the extension parameter is empty, an extension
     *   embedded in the name is used.
     * @param extension the desired extension for the name. It is optional. If nothing is supplied and the base name
     *   has no extension, the default extension for a log file (.log) will be automatically added.
     * @param timestampFormat the desired format for the timestamp that will be appended onto the file name to make it unique. If
     *   you don't supply a format the system's default format will be used (yyyyMMdd_HHmmssSSS).
     * @return the full path to the log file (does not guarantee that the file exists)
     * @throws Exception
     */
    public static File generateLogFilePath(File folderPath, String baseName, String extension, String timestampFormat) throws Exception {
        File result = null;
        Log.beginLibTrace("Folder: " + folderPath + ", Base: " + baseName + ", Ext:" + extension + ", tsPatt: " + timestampFormat);
        try {
            Util.check(baseName, "Base Name");
            // An empty pattern falls back to the file name default.
            if (Util.isEmpty(timestampFormat)) {
                timestampFormat = defaultFilenameTimestampFormat;
            }
            // create the token replacer that holds a timestamp token -- we have to use it this way to
            // guarantee that the timestamp will be forced into the file name even if it somehow was not
            // already part of the name. The bulk of the file name generator will honor the presence of
            // this timestamp value.
            DateTimeTokenReplacer dateReplacer = new DateTimeTokenReplacer();
            dateReplacer.setTimeStampFormat(timestampFormat);
            // Same shared timestamp as the other overload, so names produced by both overloads in
            // one run carry matching time values.
            dateReplacer.setDateTimeValue(LogFileManagerBase.timestamp);
            String tsToken = "Timestamp";
            /*
             Because the format of the final log name needs to guarantee the presence of a timestamp, we need to
             check to see if this is handled. However, because the user can also change the placement of the timestamp
             token name inside of the filename, we can't just blindly generate the name
             based on an assumed token location. Consequently we use the token replacer object to check
             for the timestamp token. The end result is that we will forcibly insert the timestamp before the
             extension of the filename if the named parameter does not already contain a timestamp.
             */
            if (!dateReplacer.containsToken(baseName, tsToken)) {
                // The name is split so the stamp lands before any embedded extension. With the
                // default pattern, "Errors.log" becomes "Errors_" plus the 18-character stamp plus
                // ".log".
                String base = Paths.getBaseFileName(baseName);
                String ext = Paths.getFileExtension(baseName);
                // A name with no embedded extension gets no trailing dot.
                if (!Util.isEmpty(ext)) {
                    ext = "." + ext;
                }
                baseName = base + "_" + dateReplacer.getFormattedToken(tsToken) + ext;
            }
            // The same replacer is passed on, so a Timestamp token the caller placed in the name
            // resolves to the same time value as a forced one.
            result = generateLogFilePath(folderPath, baseName, extension, dateReplacer);
        } finally {
            // Runs on success and on failure; result is still null if generation threw.
            Log.endLibTrace(result);
        }
        return result;
    }
    
    /**
     * Overload of generateLogFilePath that is optimized for timestamping logs
     * @param folderPath full path to the folder in which the new log file will be created
     * @param baseName the desired base name for the log file. If the extension parameter is empty, an extension
     *   embedded in the name is used.
     * @param extension the desired extension for the name. It is optional. If nothing is supplied and the base name
     *   has no extension, the default extension for a log file (.log) will be automatically added.
     * @return the full path to the log file (does not guarantee that the file exists)
     * @throws Exception
     */
    public static File generateLogFilePath(File folderPath, String baseName, String extension) throws Exception {
        // An empty pattern selects defaultFilenameTimestampFormat, so this overload always yields
        // a timestamped name.
        return generateLogFilePath(folderPath, baseName, extension, "");
    }
    
    /**
     * Overload of generateLogFilePath that is optimized for timestamping logs
     * @param folderPath full path to the folder in which the new log file will be created
     * @param baseName the desired base name for the log file. An extension embedded in the name is used; if there
     *   is none, the default extension for a log file (.log) is added.
     * @return the full path to the log file (does not guarantee that the file exists)
     * @throws Exception
     */
    public static File generateLogFilePath(File folderPath, String baseName) throws Exception {
        // Both the extension and the pattern are left to their defaults: the embedded extension or
        // ".log", and defaultFilenameTimestampFormat.
        return generateLogFilePath(folderPath, baseName, "", "");
    }

    /**
     * Adds a new log that you want to manage
     * @param alias the desired reference alias that you want to use to refer to this log in the other manager methods
     * @param pathToNewLog the full path to a file that you want to use for the log. The file does not
     *   have to actually exist yet. If the file already exists, however, it must be given write permissions.
     *   @param deleteIfExists if the pathToNewLog argument points to a file that already exists deleting the file
     *   will ensure that it does not get appended to again. It should be used with caution.
     *   @param createEmptyLog set this to true if you want to actually create a log file even if it never
     *   gets an entry written to it
     * @throws Exception
     */
    public void addLog(String alias, File pathToNewLog, boolean deleteIfExists, boolean createEmptyLog) throws Exception {
        // Deletion happens before the alias is checked in the other overload. The file is removed
        // even when the alias is already managed and the rest of the request is ignored.
        if (deleteIfExists && pathToNewLog.exists()) {
            if (!pathToNewLog.delete()) {
                throw new RuleError("Unable to delete existing file: " + pathToNewLog);
            }
        }
        // No archiver is passed, so a file that was not deleted here is appended to.
        addLog(alias, pathToNewLog, null, createEmptyLog);
    }
    
    /**
     * Adds a new log that you want to manage
     * @param alias the desired reference alias that you want to use to refer to this log in the other manager methods
     * @param pathToNewLog the full path to a file that you want to use for the log. The file does not
     *   have to actually exist yet. If the file already exists, however, it must be given write permissions.
     * @param archiver the desired archiver that you want to use to autimatically archive any file that already
     *  exists as pathToNewLog. If you do not supply an archiver then any existing file will be appended to
     *  and will likely contain extraneous data from a previous run of the rule instance.
     * @param createEmptyLog set this to true if you want to actually create a log file even if it never
     *   gets an entry written to it
     * @throws Exception
     */
    public void addLog(String alias, File pathToNewLog, FileArchiver archiver, boolean createEmptyLog) throws Exception {
        Log.beginLibTrace("Alias: " + alias + ", Path: " + pathToNewLog);
        try {
            Util.check(alias, "Alias is null or empty");
            Util.check(pathToNewLog, "File path is null");
            // The parent folder must already exist; this method does not create folders.
            Util.check(Paths.isWritableFolder(pathToNewLog.getParentFile()), "Folder does not exist or is not writable: " + pathToNewLog.getParent());
            // Creating the file happens before the duplicate-alias check. A redundant request for
            // an existing alias still creates the file at pathToNewLog, but does not archive it.
            if (pathToNewLog.exists()) {
                Log.debug("File with same name already exists...");
                if (archiver != null && !isManagedLog(alias)) {
                    Log.debug("The existing log file will be archived");
                    archiver.archiveFile(pathToNewLog);
                } else {
                    Log.debug("The existing log file will be appended to");
                }
            } else {
                Log.debug("Requested log file does not already exist...");
                if (createEmptyLog) {
                    Log.debug("Empty initial file will be created");
                    pathToNewLog.createNewFile();
                } else {
                    Log.debug("File will be created on first log entry");
                }
            }
            
            // the first mapping for an alias is kept; later requests for the same alias are ignored
            if (!isManagedLog(alias)) {
                // Lookups are case-insensitive, so "Errors" and "errors" name the same log.
                userLogs.put(alias, new LogInfo(pathToNewLog));
            } else {
                Log.debug("Ignoring redundant request to add log with alias \"" + alias + "\"");
            }
        } finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Appends a single message, or a collection of messages to an existing log. If you supply a collection, the
     * method will process the collection as if each item in it was passed to the method sequentially, one at a time.
     * Note that only the string representation of non-string objects (i.e. obj.toString()) will be written to the log.
     * If the log has a timestamp enabled, it will be written for each
     * message written. A line break is written after each message.
     * @param alias the alias that corresponds to the target log. This alias should have been configured previously
     *   using addLog
     * @param obj a message to write to the log, where programmatically added newlines in the message are honored
     * @throws Exception
     */
    public void appendToLog(String alias, Object obj) throws Exception {
        Log.beginLibTrace(alias);
        BufferedWriter bw = null;
        try {
            // When the message is empty, nothing is opened or written and the alias is not
            // validated. A bad alias therefore goes unnoticed for empty input.
            if (!Util.isEmpty(obj)) {
                Util.check(alias, "Invalid log alias");
                LogInfo logInfo = userLogs.get(alias);
                Util.check(logInfo, "No log found for alias: " + alias);
                File file = logInfo.logFilePath;
                // the file is opened in append mode and closed again on each call
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
                Object[] items;
                // Checked first so a RuleErrorList is written as its individual errors.
                if (obj instanceof RuleErrorList) {
                    RuleErrorList errorList = (RuleErrorList) obj;
                    items = errorList.getErrors().toArray();
                } else if (obj instanceof Collection) {
                    items = ((Collection) obj).toArray();
                } else if (obj instanceof Object[]) {
                    items = (Object[]) obj;
                } else if (obj instanceof Throwable) {
                    // A Throwable is reduced to its message text here, before filterMessages sees
                    // it.
                    items = new Object[] {Util.getMessage((Throwable) obj)};
                } else {
                    items = new Object[] {obj};
                }
                // Overridable hook. The default drops duplicates and keeps first-seen order.
                Object[] messages = filterMessages(items);
                for (Object msg : messages) {
                    if (msg != null) {
                        // The header is written once per LogInfo, before the first non-null
                        // message. The flag lives only in memory. Appending to a file that already
                        // has content from an earlier run therefore writes the header again
                        // partway through the file.
                        if (!logInfo.headerWritten && logInfo.logFileHeader != null) {
                            bw.write(logInfo.logFileHeader);
                            bw.newLine();
                            logInfo.headerWritten = true;
                        }
                        // Each line is stamped with the current time, not the shared file name
                        // timestamp.
                        if (logInfo.tsFormatter != null) {
                            msg = logInfo.tsFormatter.format(Dates.now()) + 
                                " " + msg;
                        }
                        // Newlines inside a message are written as they are, so one message may
                        // span several lines with only the first one timestamped.
                        bw.write(msg.toString());
                        bw.newLine();
                    }
                }
            }
        } finally {
            try {
                // Close failures are logged, not thrown, so they never replace an exception raised
                // while writing.
                if (bw != null) bw.close();
            } catch (Exception e) {
                Log.exception(e);
            }
            Log.endLibTrace();
        }
    }

    /**
     * Writes a blank line to an existing log. Unless you have optimized your log file for csv format, this
     * will result in a physical blank line in the log output in the log.
     * @param alias the alias that corresponds to the target log. This alias should have been configured previously
     *   using addLog
     * @throws Exception
     */
    public void appendBlankLineToLog(String alias) throws Exception {
        // A single space rather than an empty string, because an empty message is skipped
        // entirely. With a timestamp enabled, the line holds the timestamp followed by spaces.
        appendToLog(alias, " ");
    }
    
    /**
     * Gets the path to the specified managed log
     * @param alias alias supplied when log was defined with addLog 
     * @return the full path to the log file (does not guarantee that the file exists)
     * @throws RuleError if the alias does not correspond to a defined log
     */
    public File getPathToLog(String alias) throws RuleError {
        LogInfo logInfo = userLogs.get(alias);
        Util.check(logInfo, "Invalid log alias: " + alias);
        return logInfo.logFilePath;
    }
    
    /**
     * Sets the full path for the specified log alias
     * @param alias alias to the log to change
     * @param path the desired path to the log file
     * @throws RuleError if the alias does not correspond to a defined log
     */
    public void setLogPath(String alias, File path) throws RuleError {
        LogInfo logInfo = userLogs.get(alias);
        Util.check(logInfo, "Invalid log alias: " + alias);
        // Only the path changes. headerWritten keeps its value, so if the header was already
        // written, the new file gets none.
        logInfo.logFilePath = path;
    }
    
    /**
     * Returns the current header text that will be written before the first message appended to the log. 
     * @param alias alias of the log to query
     * @return the current value that is set, or null if nothing had been set yet
     * @throws RuleError if an invalid alias is specified
     */
    public String getLogHeader(String alias) throws RuleError {
        LogInfo logInfo = userLogs.get(alias);
        Util.check(logInfo, "Invalid log alias: " + alias);
        return logInfo.logFileHeader;
    }
    
    /**
     * Sets log header text that will be written once, before the first message this manager appends to the log.
     * This is a handy way to set a decription at the begining of a log file. Note that external tools that insert
     * their own header as they read the log file could be confused by this additional line.
     * @param alias alias of the log to update
     * @param header the desired values for the header
     * @throws RuleError if an invalid alias is specified
     */
    public void setLogPath(String alias, String header) throws RuleError {
        LogInfo logInfo = userLogs.get(alias);
        Util.check(logInfo, "Invalid log alias: " + alias);
        // headerWritten is not reset, so setting a header after the first write has no effect on
        // this file.
        logInfo.logFileHeader = header;
    }
    
    /**
     * Sends an email to the identified group of recipients with a message body that includes all logs specified.
     * Aliases that do not correspond to a managed log are skipped.
     * @param aliases the aliases (one or more) that represents the logs to include
     * @param toAddress the recipient(s). Use a comma separated list to send to multiple individuals.
     * @param fromAddress the sender (you can use anything here to make it meaningful to the recipients)
     * @param subject the subject line text
     * @param bodyIntro the first few lines of the email that describes what is in the log(s). The log
     *   content will be appended to the end of the message body.
     * @return a reference to the mail object that was sent
     * @throws Exception
     */
    public BasicEmail mailLogs(String[] aliases, Object toAddress, String fromAddress, String subject, String bodyIntro) throws Exception {
        // A TreeSet of canonical paths collapses aliases that resolve to the same file and sorts
        // by path. The mail order therefore follows path order, not alias order.
        Set<File> logFiles = new TreeSet<File>();
        for (String alias : aliases) {
            // Unmanaged aliases are skipped silently here, whereas getPathToLog would throw.
            if (isManagedLog(alias)) logFiles.add(getPathToLog(alias).getCanonicalFile());
        }
        return mailLogs(logFiles.toArray(new File[0]), toAddress, fromAddress, subject, bodyIntro);
    }
    
    /**
     * Overload of mailLogs that allows you to send a single log.
     */
    public BasicEmail mailLog(String alias, Object toAddress, String fromAddress, String subject, String bodyIntro) throws Exception {
        return mailLogs(new String[] {alias}, toAddress, fromAddress, subject, bodyIntro);
    }
    
    /**
     * Version of mailLogs which allows you to manually specify exactly which log files to attach (include).
     * This is typically used when the logs were created outside the context of a log manager object.
     * @param logFiles the log files (one or more) to include
     * @param toAddress the recipient(s)
     * @param fromAddress the sender (you can use anything here to make it meaningful to the recipients)
     * @param subject the subject line text
     * @param bodyIntro the first few lines of the email that describes what is in the log(s): The log
     *   content will be appended to the end of the message body.
     * @return a reference to the mail object that was sent
     * @throws Exception
     */
    public BasicEmail mailLogs(File[] logFiles, Object toAddress, String fromAddress, String subject, String bodyIntro) throws Exception {
        BasicEmail email = null;
        Log.beginLibTrace("Log Files: " + logFiles + ", To: " + toAddress + ", From: " + fromAddress + ", Subject: " + subject);
        try {
            Util.check(logFiles, "Log File Paths");
            Util.check(toAddress, "To Address");
            Util.check(fromAddress, "From Address");
            Util.check(subject, "Subject");
            email = new BasicEmail();
            email.setToAddressList(handleToAddress(toAddress));
            email.setFromAddress(fromAddress);
            email.setTemplateSubject(subject);
            email.setUseHtmlFormat(mailLogsAsHtml);
            // Log text is appended directly after the intro with no separator added between them.
            StringBuilder sb = new StringBuilder(Util.trimToEmpty(bodyIntro));
            // keep track of how many logs actually have content
            int logsWithContent = 0;
            for (File logFile : logFiles) {
                // length() returns 0 for a file that does not exist, so missing and empty files
                // take the same branch.
                if (logFile.length() > 0) {
                    // log has actual content
                    logsWithContent++;
                    if (mailLogsAsAttachments) {
                        email.addFileAttachment(logFile);
                    } else {
                        // Always read as UTF-8, regardless of how the log was written.
                        String logText = FileUtils.readFileToString(logFile, "UTF-8");
                        if (mailLogsAsHtml) logText = Convert.toHtmlAnchor(logText);
                        sb.append(logText);
                    }
                } else {
                    // log does not exist or is empty                    
                    if (!ignoreMissingOrEmptyLogs) {
                        sb.append(Util.newLine() + "The log file could not be found or was empty: " + logFile);
                    } else {
                        Log.debug("Missing/Empty log file ignored: " + logFile);
                    }
                }
            }
            // When missing logs are not ignored, the email is always sent, even if every log is
            // missing. When they are ignored, it is sent only if at least one log had content.
            if (!ignoreMissingOrEmptyLogs || logsWithContent > 0) {
                email.setTemplateBody(sb.toString());
                email.send();
            } else {
                Log.debug("No log(s) have content; Email not sent");
            }
            // The email object is returned even when it was not sent.
            return email;
        } finally {
            Log.endLibTrace(email);
        }
    }
    
    /**
     * Sends a log to the specified recipients using the supplied template
     * @param alias the alias that corresponds to the target log. This alias should have been configured previously
     *   using addLog
     * @param toAddress the recipient(s)
     * @param fromAddress the sender (you can use anything here to make it meaningful to the recipients)
     * @param emailTemplate the complete path to the template file you want to use for the email
     * @param tokenReplacer the token replacer which populates token data
     * @return a reference to the mail object that was sent
     * @throws Exception
     */
    public BasicEmail mailLogUsingTemplate(String alias, Object toAddress, String fromAddress, File emailTemplate, BaseTokenReplacer tokenReplacer) throws Exception {
        return mailLogsUsingTemplate(new String[] {alias}, toAddress, fromAddress, emailTemplate, tokenReplacer);
    }
    
    /**
     * Gets a value indicating whether the log for the specified alias corresponds to an existing disk file.
     * @param alias the alias name of the log to query
     * @return true if a new disk log has been created, or false if the file has not been created yet
     * @throws RuleError if no log has been defined for the passed alias.
     */
    public boolean logFileExists(String alias) throws RuleError {
        boolean result = false;
        Log.beginLibTrace(alias);
        try {
            Util.check(alias, "Log Alias");
            File path = getPathToLog(alias);
            if (path != null && path.isFile()) result = true;
        } finally {
            Log.endLibTrace(result);
        }
        return result;
    }
    
    /**
     * Gets a value indicating whether the log for the specified alias has had data successfully written to it
     * @param alias the alias name of the log to query
     * @return true if the log file is a valid file and it has content or false if the file is empty or does not exist
     * @throws RuleError if no log has been defined for the passed alias.
     */
    public boolean logHasContent(String alias) throws RuleError {
        boolean result = false;
        Log.beginLibTrace(alias);
        try {
            Util.check(alias, "Log Alias");
            File path = getPathToLog(alias);
            if (path != null && path.isFile() && path.length() > 0) result = true;
        } finally {
            Log.endLibTrace(result);
        }
        return result;
    }

    /**
     * Returns the default timestamp that is used if it is not explicitly set via setTimestampFormat()
     * @return the current default timestamp in use
     */
    public String getDefaultTimestampFormat() {
        return defaultTimestampFormat;
    }
    
    /**
     * Sets the default timestamp format that will be used if it is not explicitly overwritten by the setTimestampFormat() API.
     * The default value, if you don't explicitly set one, is yyyy-MM-dd HH:mm:ss.SSS. Set this to null or blank if you
     * want no timestamp being placed in the log file, unless you explicitly set a value using setTimestampFormat().
     * @param format the desired Java date format. 
     */
    public void setDefaultTimestampFormat(String format) {
        // Static, so this affects logs added later by every instance.
        defaultTimestampFormat = format;
    }
    
    /**
     * Sets the specified timestamp
     * @param alias alias of the log to affect
     * @param timestampFormat a standard Java date format pattern; null or empty disables the timestamp
     * @throws RuleError if there is no log defined for the provided alias
     */
    public void setTimestampFormat(String alias, String timestampFormat) throws RuleError {
        LogInfo logInfo = userLogs.get(alias);
        Util.check(logInfo, "Invalid log alias: " + alias);
        // SimpleDateFormat throws IllegalArgumentException for an invalid pattern, leaving the
        // previous formatter in place.
        if (!Util.isEmpty(timestampFormat)) {
            logInfo.tsFormatter = new SimpleDateFormat(timestampFormat);
        } else {
            logInfo.tsFormatter = null;
        }
    }
    
    /**
     * Disables the timestamp the specified log. You can re-enable a timestamp by calling
     * setTimestampFormat.
     * @param alias Corresponds to the alias passed when the log file was added.
     * @throws RuleError
     */
    public void disableTimestamp(String alias) throws RuleError {
        setTimestampFormat(alias, null);
    }
    
    /**
     * Disables the default timestamp and all currently defined log timestamps. If you
     * add new logs after calling disableAllTimestamps they will not have a timestamp,
     * unless you call setTimestampFormat() on the alias. If you want to re-enable log
     * timestamps, call setDefaultTimestampFormat() for new logs and setTimestampFormat()
     * for each existing log alias.
     */
    public void disableAllTimestamps() {
        // Clears the static default as well, so logs added later by any instance start without a
        // timestamp.
        setDefaultTimestampFormat(null);
        for (LogInfo logInfo : userLogs.values()) {
            logInfo.tsFormatter = null;
        }
    }
    
    /**
     * Gets a flag that indicates whether the specified alias corresponds to a log that is already managed by
     * this log manager instance. If you want to see if a log file exists, or is empty, use logFileExists and logHasContent
     * @param alias the alias you provided when the log was added using addLog
     * @return true if the passed alias is currently being managed by this instance, false if not
     */
    public boolean isManagedLog(String alias) {
        // An empty alias is never managed; the map is not consulted for it.
        if (!Util.isEmpty(alias) && userLogs.containsKey(alias)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Gets the flag that controls whether logs will be included in the body of an email message as html. Default
     * setting is false.
     * @return true if log content is inserted into the email message body as html
     */
    public boolean mailLogsAsHtml() {
        return mailLogsAsHtml;
    }
    
    /**
     * Sets the flag that controls whether logs will be included in the body of an email message as html. Default
     * setting is false.
     * @param mailLogsAsHtml set this to true if you want the log content to be converted to html before it is
     * inserted into the email body. If it is false, the log text is inserted as is.
     */
    public void setMailLogsAsHtml(boolean mailLogsAsHtml) {
        this.mailLogsAsHtml = mailLogsAsHtml;
    }
    
    /**
     * Gets the flag that controls whether logs will be included as email attachments. Default setting is false.
     * @return true if each log is to be attached to the email that will be sent, false if the log content is to be inserted into the
     * body of the email message.
     */
    public boolean mailLogsAsAttachments() {
        return mailLogsAsAttachments;
    }
    
    /**
     * Sets the flag that controls whether logs will be included as email attachments. Default setting is false.
     * @param mailLogsAsAttachments set this to true if you want each log to be attached to the email. Set it to false
     * if you want the log content inserted into the message body.
     */
    public void setMailLogsAsAttachments(boolean mailLogsAsAttachments) {
        this.mailLogsAsAttachments = mailLogsAsAttachments;
    }
    
    /**
     * Gets a flag that controls how empty/non-existent log files are represented when an email message
     * is generated. Defaults to false.
     * @return true if missing/empty logs are ignored, or false if
     *   an explicit message log as missing or empty should be added to the body
     */
    public boolean ignoreMissingOrEmptyLogs() {
        return ignoreMissingOrEmptyLogs;
    }

    /**
     * Sets a flag that controls how empty/non-existent log files are represented when an email message
     * is generated. Defaults to false.
     * @param ignoreMissingOrEmptyLogs set this to true to ignore any logs that are either missing (or have empty content)
     *   when the mailLogs/mailLog methods are used to send log messages. If they are ignored, no
     *   corresponding "missing log" message will be added to the body of the email, and if no log has
     *   content, no email is sent.
     */
    public void setIgnoreMissingOrEmptyLogs(boolean ignoreMissingOrEmptyLogs) {
        this.ignoreMissingOrEmptyLogs = ignoreMissingOrEmptyLogs;
    }
    
    /**
     * Gets the content of an existing log. Makes it easier to grab
     *   freshly written log data and forward it to other places
     *   that can use the data.
     * @param alias the alias of the log from which you want to retrieve content
     * @param deleteDiskFile set this true if you want to delete the log
     *   file from disk after you have extracted the content.
     * @return the text in the log if the log file exists, or null if it does not
     * @throws Exception
     */
    public String getLogContent(String alias, boolean deleteDiskFile) throws Exception {
        String result = null;
        // Throws RuleError for an alias that is not managed, rather than returning null.
        if (logFileExists(alias)) {
            File logFile = getPathToLog(alias);
            result = FileUtils.readFileToString(logFile, "UTF-8");
            if (deleteDiskFile) deleteLog(alias);
        }
        return result;
    }
    
    /**
     * Deletes the disk file for a defined log, if it exist.
     * @param alias the alias of the log to delete
     * @return true if the file was deleted or did not exist, or false if the deletion failed
     * @throws RuleError if no log has been defined for the passed alias
     */
    public boolean deleteLog(String alias) throws RuleError {
        boolean result = true;
        if (logFileExists(alias)) {
            // File.delete returns false if the file could not be removed.
            result = getPathToLog(alias).delete();
        }
        return result;
    }
    
    /**
     * Consolidates the content from one or more existing logs into a single file.
     * @param aliasList the list of log aliases you want to combine
     * @param outputFile the file into which the log content will be written. The aliasList order
     *   determines the order the content is written in.
     * @param deleteOriginals true removes the individual logs from disk after their content has been
     *   preserved in the new combined log.
     * @param separatorText the separator text that you want to insert between log content. This value is optional
     * @throws Exception
     */
    public void combineLogs(String[] aliasList, 
                            File outputFile, 
                            boolean deleteOriginals,
                            String separatorText) throws Exception {
        Log.beginLibTrace();
        try {
            // A null separator means logs are concatenated with nothing between them.
            if (separatorText == null) separatorText = "";
            StringBuilder sb = new StringBuilder();
            for (String alias : aliasList) {
                String content = getLogContent(alias, false);
                // The separator is added only once something has accumulated. Leading missing or
                // empty logs produce no separator, so logs A (missing), B and C give "B",
                // separator, "C".
                if (content != null && content.length() > 0 && sb.length() > 0) sb.append(separatorText);
                // a log without a disk file contributes no content
                if (content != null) sb.append(content);
            }
            // The output is written before any original is deleted. If writing throws, the
            // originals stay on disk.
            FileUtil.writeStringToFile(outputFile, sb.toString());
            if (deleteOriginals) {
                for (String alias : aliasList) {
                    deleteLog(alias);
                }
            }
        } finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Sets the datetime that will be used when a timestamp token value needs to be generated. Normally leave this alone
     * and the system will use the date at which this class was loaded. Use this method only if you want to force the log
     * filename to match something else. For example, if the log names needs to match a timestamp for a file that was passed
     * in as a context, you could set that time value here so that the timestamped log filename will match.
     * @param dateTimeToUse the date/time that should be used as the base timestamp
     */
    public static void setTimestampDate(Date dateTimeToUse) {
        // Static, so this affects every file name generated afterwards in the JVM. Lines are
        // stamped with the current time, so line timestamps are unaffected.
        timestamp = dateTimeToUse;
    }


    /**
     * Override used to change the behavior of messages that are being logged via
     * the appendToLog / appendBlankLineToLog methods while they are being
     * appended to the log. The default implementation looks for duplicate
     * messages when you supply a collection/array/etc and eliminates the
     * duplicates. You can completely override the behavior in your subclass. For
     * exceptions, the method will attempt to strip off the wrapper exception(s)
     * and give you only the inner most message.
     * 
     * @param items one or more messages to be appended to the log
     * @return the objects that should be written
     */
    protected Object[] filterMessages(Object[] items) {
        return removeDuplicateMessages(items);
    }
    
    /**
     * Classes that override filterMessages can use this method to remove
     * duplicated strings or exception messages before an object is written to
     * the log.
     *
     * @param items the objects to clean up
     * @return an array containing a list of objects that have no duplicates
     */
    protected Object[] removeDuplicateMessages(Object[] items) {
        // use a set to remove dupes
        Set<String> result = new LinkedHashSet<String>();
        // loop over what was passed
        for (Object obj : items) {
            // if it is an exception, get the core message from the exception
            if (obj instanceof Throwable) {
                // Unwrapped first so different wrappers around the same cause collapse into one
                // entry.
                obj = Util.unwrapException((Throwable) obj);
            }
            // use the messages as the dupe check if we have one
            if (obj instanceof Throwable) {
                Throwable error = (Throwable) obj;
                // A null message is stored as null, at most once. appendToLog then skips it.
                result.add(error.getMessage());
            } else {
                // Items are compared by their string form, so distinct objects with equal toString
                // values collapse to one.
                result.add(obj == null ? null : obj.toString());
            }
        }
        // Only strings are returned; the original objects are not passed on.
        return result.toArray(new String[0]);
    }
    
    /**
     * The main purpose of this method is to take an array of aliases and try to resolve them to constituent disk files
     * before trying to send an email. This method simply matches the passed aliases to corresponding disk files, and then
     * passes them to mailLogsUsingTemplate(File[], Object, String, File, BaseTokenReplacer)
     */
    protected BasicEmail mailLogsUsingTemplate(String[] aliases, Object toAddress, String fromAddress, File emailTemplate, BaseTokenReplacer tokenReplacer) throws Exception {
        Collection<File> logFiles = new ArrayList<File>();
        for (String alias : aliases) {
            // No deduplication is done and alias order is kept. An unmanaged alias throws here,
            // unlike mailLogs(String[]).
            logFiles.add(getPathToLog(alias));
        }
        return mailLogsUsingTemplate(logFiles.toArray(new File[0]), toAddress, fromAddress, emailTemplate, tokenReplacer);
    }
    
    /**
     * This is the version of mailLogsUsingTemplate that is called by all of the other mailLogsUsingTemplate methods. It loads the
     * template, sets the token replacer for subject and body, and then leverages mailLogs(File[], ...)
     */
    protected BasicEmail mailLogsUsingTemplate(File[] logFiles, Object toAddress, String fromAddress, File emailTemplate, BaseTokenReplacer tokenReplacer) throws Exception {
        BasicEmail email = null;
        Log.beginLibTrace();
        try {
            Util.check(emailTemplate, "Email Template");
            // create a temporary email object so we can leverage the token
            // substitution functionality already embedded into it. Obtaining the
            // full done message is then a two step process.
            BasicEmail temp = new BasicEmail();
            // A throwaway email is used only to run token substitution. The mail actually sent is
            // a separate BasicEmail built by mailLogs.
            temp.loadEmailTemplateFile(emailTemplate);
            temp.setSubjectTokenReplacer(tokenReplacer);
            temp.setBodyTokenReplacer(tokenReplacer);
            // The generated body becomes the intro text for mailLogs, so log content is appended
            // after the template body.
            String body = temp.generateBody();
            String subject = temp.generateSubject();
            email = mailLogs(logFiles, toAddress, fromAddress, subject, body);
        } finally {
            Log.endLibTrace(email);
        }
        return email;
    }
    
    /**
     * ensures that toAddr will always be converted to the appropriate comma separated list that can be
     * used to set the toAddressList field in a BasicEmail invocation.
     * @param toAddr either a comma separated String, or Collection of strings, representing individual
     * TO email addressees
     * @return the properly formatted TO address list String (may be empty, but will never be null)
     */
    protected String handleToAddress(Object toAddr) {
        String result;
        if (toAddr == null) {
            // Null becomes an empty string, so the result is never null.
            result = "";
        } else if (toAddr instanceof String) {
            result = (String) toAddr;
        } else if (toAddr instanceof Collection) {
            result = Convert.toCommaSeparatedString((Collection) toAddr);
        } else {
            result = toAddr.toString();
        }
        return result;
    }
    
    /*
     * Common internal variables
     */
    
    /**
     * internal map (case-insensitive) from the user provided alias to the log information
     */
    protected final Map<String, LogInfo> userLogs = new CaseInsensitiveMap();
    
    /**
     * Controls how mailLogs generates a message body inserting log content. If it is true, the log content
     * is converted to html before it is inserted into the body. If it is false, the log content will be
     * inserted as normal text.
     */
    protected boolean mailLogsAsHtml = false;
    
    /**
     * Flag that indicate whether each log will be sent as an email attachment (versus a body component). Defaults
     * to false.
     */
    protected boolean mailLogsAsAttachments = false;
    
    /**
     * Controls how empty/non-existent log files are represented when an email message
     * is generated. Defaults to false.
     */
    protected boolean ignoreMissingOrEmptyLogs = false;
    
}
