/*
 * Reads an installer script line by line, turns each non-blank, non-comment line into a command
 * object chosen by a case-insensitive prefix of its first word, and runs those commands in list
 * order, stopping at the first command error. The script's properties object holds rule names,
 * pattern lists and flags, and it is shared with the commands, which get a back-reference to the
 * script. A script built from a parent takes the parent's properties object itself and its source
 * folder. Filename filters for the ignore, install-if-missing and include-in-package pattern lists
 * are built on first use and cached in transient fields. The script can be serialized to Base64
 * bytes, and writeObjectData and readObjectData write and read the script file, commands and
 * properties in that fixed order.
 */
package com.ixtenor.techserv.tsutil.installer;

import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.text.StringUtil;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.WildcardFilenameFilter;
import com.ixtenor.techserv.tsutil.installer.commands.AddPropertyValues;
import com.ixtenor.techserv.tsutil.installer.commands.ArchiveFiles;
import com.ixtenor.techserv.tsutil.installer.commands.CopyFiles;
import com.ixtenor.techserv.tsutil.installer.commands.CreateFolders;
import com.ixtenor.techserv.tsutil.installer.commands.DeleteFiles;
import com.ixtenor.techserv.tsutil.installer.commands.DoStandardInstall;
import com.ixtenor.techserv.tsutil.installer.commands.InstallFiles;
import com.ixtenor.techserv.tsutil.installer.commands.InstallerCommand;
import com.ixtenor.techserv.tsutil.installer.commands.LogMessage;
import com.ixtenor.techserv.tsutil.installer.commands.RenameFileOrFolder;
import com.ixtenor.techserv.tsutil.installer.commands.SetPropertyValues;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.module.ModuleDescriptor;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;

public class InstallerScript implements Serializable {
    private static final long serialVersionUID = -1078990953261920333L;
    /**
     * Logged by execute after the error details whenever a command fails, just before the
     * remaining commands are skipped.
     */
    private static final String abortMessage = "Installation was not performed successfully. Please uninstall the rule and re-install it manually."; 

    private File scriptFile;
    private List<InstallerCommand> commands;
    private InstallerProperties properties;
    /**
     * Maps each command's token to its class. It uses case-insensitive ordering, and
     * registerCommands fills it once per instance.
     */
    private Map<String, Class<? extends InstallerCommand>> commandMap;
    
    /**
     * Matches a whole line whose first non-whitespace character is '#', so indented comments are
     * skipped too.
     */
    private static final Pattern commentPattern = Pattern.compile("^\\s*#.*");

    public InstallerScript() throws Exception {
        this(null);
    }

    /**
     * Commands are registered first, because nothing later depends on them. The parent's
     * properties are set before the token replacer is built, so the standard exclusion patterns
     * are expanded against the parent's values. Because the properties object is shared, the
     * ignore and include patterns added here are applied to that same object.
     */
    public InstallerScript(InstallerScript parent) throws Exception {
        registerCommands();
        if (parent != null) {
            setProperties(parent.getProperties());
            setSourceFolder(parent.getSourceFolder());
        }
        
        InstallerTokenReplacer tr = getTokenReplacer();
        for (String pattern : stdFileExclusionPatterns) {
            addFilesToIgnore(tr.replaceTokens(pattern));
        }
        
        if (isScheduledRule()) {
            String ruleXmlFile = getRuleFileName() + ".xml";
            addFilesToIncludeInPackage(ruleXmlFile);
        }
    }
    
    /**
     * Each command class is instantiated once here only to read its token. Since the map ignores
     * case, two tokens differing only in case would leave a single entry, the later one.
     */
    private void registerCommands() {
        commandMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        
        commandMap.put(new AddPropertyValues().cmdToken(), AddPropertyValues.class);
        commandMap.put(new ArchiveFiles().cmdToken(), ArchiveFiles.class);
        commandMap.put(new CopyFiles().cmdToken(), CopyFiles.class);
        commandMap.put(new CreateFolders().cmdToken(), CreateFolders.class);
        commandMap.put(new DeleteFiles().cmdToken(), DeleteFiles.class);
        commandMap.put(new DoStandardInstall().cmdToken(), DoStandardInstall.class);
        commandMap.put(new InstallFiles().cmdToken(), InstallFiles.class);
        commandMap.put(new LogMessage().cmdToken(), LogMessage.class);
        commandMap.put(new RenameFileOrFolder().cmdToken(), RenameFileOrFolder.class);
        commandMap.put(new SetPropertyValues().cmdToken(), SetPropertyValues.class);
    }
    
    /**
     * The props argument only switches on per-line debug logging and is not stored. Line numbers
     * start at 1 and count blank and comment lines too, so they match the file. Trimming to null
     * turns blank lines into null so they are skipped. A parse error ends the load with the
     * commands already added still in the list. The reader is closed in the finally block, and a
     * failure to close is logged, not thrown.
     */
    public void loadFile(File file, InstallerProperties props) throws Exception {
        BufferedReader reader = null;
        try {
            if (!Paths.isReadableFile(file)) {
                throw new InstallerError("File does not exist or is not readable: " + file);
            }
            setScriptFile(file);
            reader = new BufferedReader(new FileReader(file));
            String line;
            boolean debugLogging = props != null && props.debugLogging();
            DecimalFormat formatter = new DecimalFormat("00");
            int lineNum = 1;
            while ((line = reader.readLine()) != null) {
                line = StringUtil.trimToNull(line);
                if (debugLogging) {
                    info("Line " + formatter.format(lineNum) + ": " + Util.trimToEmpty(line));
                }
                if ((line != null) && (!isCommentLine(line))) {
                    InstallerCommand cmd = createCommand(line, lineNum);
                    addCommand(cmd);
                }
                lineNum++;
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                exception(e);
            }
        }
    }
    
    /**
     * Returns the union of every command's required files, with duplicates removed by the HashSet.
     * Unlike requiredFiles, it does not add the script file itself.
     */
    public Collection<File> getRequiredFiles() throws Exception {
        Collection<File> retValue = new HashSet<>();
        for (InstallerCommand cmd : getCommands()) {
            retValue.addAll(cmd.getRequiredFiles());
        }

        return retValue;
    }
    
    private boolean isCommentLine(String line) {
        return commentPattern.matcher(line).matches();
    }
    
    /**
     * Splits the line at the first run of spaces into a token and the rest, so "copy  a  b" gives
     * the token "copy" and the argument text "a  b". Only spaces split, not tabs. Returns null for
     * an empty line. The line is expected to be trimmed. A leading space would give an empty
     * token, which is a prefix of every key and so is reported as ambiguous.
     */
    public InstallerCommand createCommand(String line, int lineNum) throws Exception {
        InstallerCommand retValue = null;
        if (!isEmpty(line)) {
            String[] parts = line.split(" +", 2);
            if (parts.length > 0) {
                String cmdToken = parts[0];
                Class<? extends InstallerCommand> cmdClass = null;
                try {
                    cmdClass = getCmdClassForToken(cmdToken);
                } catch (Exception e) {
                    // Rethrows the lookup failure, such as an ambiguous prefix, with the script
                    // file, the raw line and its number, so the message points at the offending
                    // line.
                    throw new InstallScriptError(e.getMessage(), getScriptFile(), line, lineNum);
                }
                
                if (cmdClass == null) {
                    String msg = "Unrecognized Rule Installer command: " + cmdToken;
                    throw new InstallScriptError(msg, getScriptFile(), line, lineNum);
                }
            
                // The command needs a no-argument constructor. Its script, line number and raw
                // text are set before parseArguments, so that parsing and init can refer to them.
                // It receives null when the line has no arguments.
                retValue = cmdClass.newInstance();
                retValue.setScript(this);
                retValue.setScriptLineNumber(lineNum);
                retValue.setRawCommandLine(line);
                retValue.parseArguments(parts.length > 1 ? parts[1] : null);
                retValue.init();
            }
        }
        return retValue;
    }
    
    /**
     * A token selects any command whose name starts with it, ignoring case. With names "CopyFiles"
     * and "CreateFolders", "c" would be ambiguous while "co" picks CopyFiles. A complete name that
     * is also the start of another name, such as "Copy" next to "CopyFiles", is ambiguous as well.
     * Returns null when nothing matches.
     */
    private Class<? extends InstallerCommand> getCmdClassForToken(String cmdToken) throws Exception {
        Class<? extends InstallerCommand> retValue = null;
        
        cmdToken = cmdToken.toLowerCase();
        for (Map.Entry<String, Class<? extends InstallerCommand>> en: commandMap.entrySet()) {
            if (en.getKey().toLowerCase().startsWith(cmdToken)) {
                if (retValue == null) {
                    retValue = en.getValue();
                } else {
                    String msg = "Ambiguous command: \"" + cmdToken + "\". Use complete command name.";
                    throw new InstallScriptError(msg);
                }
            }
        }
        return retValue;
    }    

    /**
     * Writes three objects whose order readObjectData depends on. The command map and the cached
     * filters are not written.
     */
    public void writeObjectData(ObjectOutputStream outputStream) throws Exception {
        outputStream.writeObject(getScriptFile());
        outputStream.writeObject(getCommands());
        outputStream.writeObject(getProperties());
    }
    
    /**
     * The cast to the command list is unchecked and relies on the stream holding the order written
     * by writeObjectData.
     */
    public void readObjectData(ObjectInputStream inputStream) throws Exception {
        setScriptFile((File) inputStream.readObject());
        setCommands((List<InstallerCommand>) inputStream.readObject());
        setProperties((InstallerProperties) inputStream.readObject());
    }
    
    /**
     * The RSL version check runs before each command, ahead of that command's execution. Either
     * installer error type is logged along with the raw command line and the abort message, and
     * then the loop stops, leaving the later commands unrun. Any other exception propagates. An
     * empty command list returns true.
     */
    public boolean execute() throws Exception {
        boolean retValue = true;
        for (InstallerCommand cmd : getCommands()) {
            info("Processing command: " + cmd);
            try {
                validateRslVersion(getProperties());
                cmd.execute();
            } catch (InstallScriptError e) {
                retValue = false;
                error("Error while executing script command: " + cmd.getRawCommandLine());
                exception(e);
                error(abortMessage);
                break;
            } catch (InstallerError e) {
                retValue = false;
                error("Error while executing command: " + cmd.getRawCommandLine());
                exception(e);
                error(abortMessage);
                break;
            }
        }
        return retValue;
    }
    
    /**
     * Does nothing when no minimum version is set or the validated flag is already true. Only a
     * success stores the flag in the properties. So when the requirement is unmet or the jar list
     * is empty, the check and its messages repeat before every command. An unmet requirement only
     * produces a warning and does not stop execution.
     */
    private void validateRslVersion(InstallerProperties props) throws Exception {
        String minimumRslVersion = props.getMininumRSLVersion();
        boolean rslVersionValidated = props.rslVersionValidated();
        if (!Util.isEmpty(minimumRslVersion) && (!rslVersionValidated)) {
            rslVersionValidated = true;
            Set<String> registeredJars = props.getInstallerJarFiles();
            if (Util.isEmpty(registeredJars)) {
                info("List of Installer jar files is not available. Unable to validate RSL version.");
            } else {
                info("Validating minimum RSL version: " + minimumRslVersion);
                info("Registered Installer Jar Files: " + registeredJars);
                // Accepts an optional case-insensitive "tsutil-" prefix and ".jar" suffix and
                // captures major.minor. "tsutil-2.5.jar" and "2.5" both give "2.5".
                // "tsutil-2.5.1.jar" does not match, so jars with three-part versions are skipped.
                String rslVersionRegex = "(?i)(?:tsutil-)?([0-9]+\\.[0-9]+)(?:\\.jar)?";
                Pattern rslVersionPattern = Pattern.compile(rslVersionRegex);
                Matcher m = rslVersionPattern.matcher(minimumRslVersion);
                if (m.matches()) {
                    minimumRslVersion = m.group(1);
                    info("Minimum RSL Version Required: " + minimumRslVersion);
                    boolean found = false;
                    // The first matching jar at or above the minimum satisfies the check. With a
                    // minimum of "2.5" and jars "tsutil-2.4.jar" and "tsutil-2.10.jar", 2.4 is
                    // passed over and 2.10 is accepted.
                    for (String jarName : registeredJars) {
                        Matcher jarMatcher = rslVersionPattern.matcher(jarName);
                        if (!jarMatcher.matches()) {
                            continue;
                        }
                        String jarVersion = jarMatcher.group(1);
                        // Compared by their numbers: "1.10" is after "1.9".
                        if (ModuleDescriptor.Version.parse(jarVersion)
                                .compareTo(ModuleDescriptor.Version.parse(minimumRslVersion)) >= 0) {
                            info("Minimum RSL Requirement satisfied. Found Jar File: " + jarName);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        props.setProperty("RslVersionValidated", true);
                    } else {
                        warning("WARNING: Minimum RSL Requirement not satisfied. Minimum required version is "
                                        + minimumRslVersion + ".");
                    }
                } else {
                    // A minimum such as "2" or "2.5.1" does not fit the pattern and is ignored
                    // with an info message rather than failing.
                    info("Ignoring MinimumRSLVersion property because version cannot be determined: "
                                    + minimumRslVersion);
                }
            }
        }
    }

    /**
     * Uses Java serialization for the whole object, so the transient filters are left out. The
     * result is the Base64 encoding of the serialized bytes, not the raw stream.
     */
    public byte[] serializeToBytes() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(this);
        oos.close();
        return new Base64().encode(baos.toByteArray());
    }
    
    /**
     * Creates the list on demand, so callers never get null, even after setCommands(null).
     */
    public List<InstallerCommand> getCommands() {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        return commands;
    }
    
    public void setCommands(List<InstallerCommand> commands) {
        this.commands = commands;
    }

    /**
     * Unlike createCommand, this takes pre-split arguments. It sets no line number or raw line and
     * does not call init.
     */
    public void addCommand(InstallerCommand command, String[] args) throws Exception {
        command.setScript(this);
        command.setArguments(args);
        getCommands().add(command);
    }

    public void addCommand(InstallerCommand command) {
        command.setScript(this);
        getCommands().add(command);
    }
    
    public File getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(File scriptFile) {
        this.scriptFile = scriptFile;
    }
    
    /**
     * Created on demand, so a script without a parent starts from a fresh default properties
     * object.
     */
    public InstallerProperties getProperties() {
        if (properties == null) {
            properties = new InstallerProperties();
        }
        return properties;
    }
    
    public void setProperties(InstallerProperties properties) {
        this.properties = properties;
    }
    
    /**
     * Same union as getRequiredFiles, plus the script file once a file has been loaded.
     */
    public Set<File> requiredFiles() throws Exception {
        Set<File> retValue = new HashSet<>();
        for (InstallerCommand cmd : getCommands()) {
            retValue.addAll(cmd.getRequiredFiles());
        }
        if (getScriptFile()!= null) {
            retValue.add(getScriptFile());
        }
        return retValue;
    }
    
    public File getSourceFolder() {
        return getProperties().getSourceFolder();
    }
    
    public void setSourceFolder(File value) throws Exception {
        getProperties().setSourceFolder(value);
    }

    public RuleType getRuleType() throws RuleError {
        return getProperties().getRuleType();
    }
    
    public void setRuleType(RuleType value) throws Exception {
        getProperties().setRuleType(value);
    }
    
    public String getRuleName() {
        return getProperties().getRuleName();
    }
    
    public void setRuleName(String value) throws Exception {
        getProperties().setRuleName(value);
    }
    
    public String getRuleFileName() {
        return getProperties().getRuleFileName();
    }
    
    public void setRuleFileName(String value) throws Exception {
        getProperties().setRuleFileName(value);
    }
    
    public boolean isScheduledRule() {
        return getProperties().isScheduledRule();
    }

    public String getProperty(String propName) {
        return getProperties().getProperty(propName);
    }
    
    public void setProperty(String propName, String propValue) throws Exception {
        getProperties().setProperty(propName, propValue);
    }
    
    public void addProperties(InstallerProperties props) {
        getProperties().addProperties(props);
    }
    
    /**
     * Built on first use and then reused, so patterns added afterwards do not reach an
     * already-built filter. Being transient, the filter is rebuilt after deserialization.
     */
    public FilenameFilter getFilesToIgnoreFilter() throws Exception {
        if (filesToIgnoreFilter == null) {
            filesToIgnoreFilter = createFileFilter(getFilesToIgnore());
        }
        return filesToIgnoreFilter;
    }
    
    public FilenameFilter getFilesToInstallIfMissingFilter() throws Exception {
        if (filesToInstallIfMissingFilter == null) {
            filesToInstallIfMissingFilter = createFileFilter(getFilesToInstallIfMissing());
        }
        return filesToInstallIfMissingFilter;
    }
    
    public FilenameFilter getFilesToIncludeInPackageFilter() throws Exception {
        if (filesToIncludeInPackageFilter == null) {
            filesToIncludeInPackageFilter = createFileFilter(getFilesToIncludeInPackage());
        }
        return filesToIncludeInPackageFilter;
    }
    
    public FilenameFilter createFileFilter(String patternList) throws Exception {
        FilenameFilter retValue = null;
        if (!isEmpty(patternList)) {
            Set<String> wildcards = InstallerUtil.toStringSet(patternList);
            Set<String> pathedWildcards = new TreeSet<>();
            for (String wildcard : wildcards) {
                String path = new File(getSourceFolder(), wildcard).getPath();
                pathedWildcards.add(path);
            }
            retValue = new WildcardFilenameFilter(pathedWildcards, true);
        } else {
            retValue = matchNoneFilter;
        }
        return retValue;
    }
    
    public static boolean isEmpty(Object obj) {
        return InstallerUtil.isEmpty(obj);
    }

    public InstallerTokenReplacer getTokenReplacer() throws Exception {
        return new InstallerTokenReplacer(getProperties());
    }

    public static void info(String msg) {
        RuleInstaller.info(msg);
    }
    
    public static void debug(String msg) {
    	RuleInstaller.debug(msg);
    }
    
    public static void warning(String msg) {
        RuleInstaller.warning(msg);
    }
    
    /**
     * Exceptions are logged at warning level, not error level.
     */
    public static void exception(Throwable e) {
        RuleInstaller.warning(e);
    }

    public static void error(String msg) {
        RuleInstaller.error(msg);
    }
    
    public void setIsScheduledRule(boolean scheduledRule) throws Exception {
        getProperties().setIsScheduledRule(scheduledRule);
    }
    
    public String getRuleVersion() {
        return getProperties().getRuleVersion();
    }
    
    public void setRuleVersion(String value) throws Exception {
        getProperties().setRuleVersion(value);
    }
    
    public Set<String> getRuleJarFiles() throws Exception {
        return getProperties().getRuleJarFiles();
    }
    
    public void setRuleJarFiles(Collection<String> jarFileNames) throws Exception {
        getProperties().setRuleJarFiles(jarFileNames);
    }

    public Boolean debugLogging() {
        return getProperties().debugLogging();
    }
    
    public void setDebugLogging(boolean value) throws Exception {
        getProperties().setDebugLogging(value);
    }
    
    public String getFilesToIgnore() {
        return getProperties().getFilesToIgnore();
    }

    public void addFilesToIgnore(Object patterns) throws Exception {
        getProperties().addFilesToIgnore(patterns);
    }

    public String getFilesToInstallIfMissing() {
        return getProperties().getFilesToInstallIfMissing();
    }

    public void addFilesToInstallIfMissing(Object patterns) throws Exception {
        getProperties().addFilesToInstallIfMissing(patterns);
    }

    public String getFilesToIncludeInPackage() {
        return getProperties().getFilesToIncludeInPackage();
    }

    public void addFilesToIncludeInPackage(Object patterns) throws Exception {
        getProperties().addFilesToIncludeInPackage(patterns);
    }
    
    public String getMininumRSLVersion() {
        return getProperties().getMininumRSLVersion();
    }
    
    public void setMinimumRSLVersion(String value) throws Exception {
        getProperties().setMinimumRSLVersion(value);
    }

    public Set<String> getInstallerJarFiles() throws Exception {
        return getProperties().getInstallerJarFiles();
    }

    public void setInstallerJarFiles(String[] fileNames) throws Exception {
        getProperties().setInstallerJarFiles(fileNames);
    }

    public void setProperty(String propName, Object propValue) throws Exception {
        getProperties().setProperty(propName, propValue);
    }
    
    public String getBsiFileName() {
        return getProperties().getBsiFileName();
    }
    
    /**
     * Passes the file's parent folder and name separately so the filter can match against the
     * source-folder-prefixed patterns.
     */
    public boolean isFileToIgnore(File file) throws Exception {
        return getFilesToIgnoreFilter().accept(file.getParentFile(), file.getName());
    }
    
    public boolean isFileToInstallIfMissing(File file) throws Exception {
        return getFilesToInstallIfMissingFilter().accept(file.getParentFile(), file.getName());
    }

    public boolean isFileToIncludeInPackage(File file) throws Exception {
        return getFilesToIncludeInPackageFilter().accept(file.getParentFile(), file.getName());
    }

    /**
     * Each pattern is passed through token replacement in the constructor before being added to
     * the files to ignore.
     */
    public static final String[] stdFileExclusionPatterns = { 
        "*_Installation_Instructions.txt",
        "*_Release_Notes.txt",
        "RulePackager.properties",
        "*.bsh",
    };

    /**
     * Lazily built filter caches, skipped by serialization.
     */
    private transient FilenameFilter filesToIgnoreFilter;
    private transient FilenameFilter filesToInstallIfMissingFilter;
    private transient FilenameFilter filesToIncludeInPackageFilter;
    
    /**
     * Used for an empty pattern list: it rejects every file, so nothing is ignored, installed if
     * missing or included.
     */
    private static final FilenameFilter matchNoneFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return false;
        }
    };

} // end of class com.ixtenor.techserv.tsutil.installer.InstallerScript
