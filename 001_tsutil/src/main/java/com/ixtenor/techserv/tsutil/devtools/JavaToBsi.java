/*
 * Converts Java rule sources into BeanShell scripts (.bsh) and then into encrypted .bsi files, as
 * a command-line build step. main hands the arguments to processArgs, which fills static option
 * fields and collects input paths, or deletes generated files for a Clean build. Each input then
 * goes through processFile: javaToBsh filters the source line by line, rejects constructs
 * BeanShell cannot run and injects bootstrap code, and bshToBsi optionally strips the script and
 * encrypts it at the chosen level. Per-file parse state lives in static fields that resetVariables
 * clears before each file, so files are handled strictly one after another. The exit status is 0
 * only when every file succeeds.
 */
package com.ixtenor.techserv.tsutil.devtools;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.EncryptUtil;
import com.ixtenor.techserv.tsutil.RequireLibrary;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.RuleTypeInfo;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.crypt.BaseEncrypter;
import com.ixtenor.techserv.tsutil.crypt.EncryptionOperation;
import com.ixtenor.techserv.tsutil.crypt.InvoiceAuditRuleEncrypter;
import com.ixtenor.techserv.tsutil.crypt.StandardRuleEncrypter;
import com.ixtenor.util.DarUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Every option and every piece of per-file parsing state is a static field, so one JVM run
 * converts files in sequence and any two callers would share the same state.
 */
public class JavaToBsi {
    private static final String progName            = "JavaToBsi";
    private static final String progVersion         = "4.1";

    /**
     * Gates info(); errors and warnings are printed whether or not this is set.
     */
    private static boolean              verbose     = false;
    /**
     * Set by -u, -s or -su. While null, determineEncryptionLevel falls back to the project's
     * .properties file and then to unlimited.
     */
    private static EncryptionLevel      forcedLevel = null;
    private static Boolean              noStrip     = false;
    /**
     * Set by -f; both conversion steps then regenerate their outputs even when the outputs are
     * newer than their sources.
     */
    private static Boolean              ignoreTimes = false;
    /**
     * With -encryptOnly, .java inputs are skipped entirely and only .bsh inputs are encrypted.
     */
    private static boolean              encryptOnly = false;
    /**
     * Folder searched by getLatestRslVersion when no usable -libVersion is given.
     */
    private static File                 libPath     = null;
    /**
     * Package prefix used to build the import pattern that decides whether a rule needs the
     * bootstrap code.
     */
    private static String               libPkg      = null;
    /**
     * Stays null when -libVersion is absent or contains "latest"; injectBootstrapCode then uses
     * the newest tsutil jar found in libPath.
     */
    private static String               libVersion  = null;
    /**
     * A set, so a file named twice, or reached both as an argument and through the project scan,
     * is processed once, in no set order.
     */
    private static Set<String>          inputFiles  = new HashSet<String>();
    /**
     * Root scanned for sources in project builds, and the folder whose .properties file supplies
     * the encryption level.
     */
    private static File                 buildProject;
    /**
     * Three states: null while no ConfigurationMgr class line has been seen in the current file;
     * otherwise whether that line contained "public".
     */
    private static Boolean              isConfigurationMgrPublic;

    /**
     * The value both produces two outputs, X.bsi.unl and X.bsi.std, instead of a single X.bsi.
     */
    private enum EncryptionLevel {unlimited, standard, both};
    
    /**
     * Group 1 captures the package name, so "package a.b;" yields "a.b" when javaToBsh runs
     * replaceAll with "$1".
     */
    private static final String pkgDefRegex = "^\\s*package\\s+([^;]+);.*$";
    
    private static final Pattern pkgDef            = Pattern.compile(pkgDefRegex);
    /**
     * Only a line that begins with "public class" counts as the rule class; a class declared
     * without public is reported as missing.
     */
    private static final Pattern clsDef            = Pattern.compile("^\\s*public\\s+class\\s+.*");
    /**
     * Matches a brace in column zero, such as the class's closing brace; javaToBsh drops these
     * lines because the class wrapper itself is removed.
     */
    private static final Pattern envDef            = Pattern.compile("^[{}].*");
    private static final Pattern emptyLine         = Pattern.compile("^\\s*$");
    /**
     * Requires whitespace before "this" and a dot or semicolon after it, so " this.x" and "return
     * this;" match, while "(this.x" does not.
     */
    private static final Pattern thisReference     = Pattern.compile("\\sthis[\\.;]");
    
    private static final String  REQUIRE_LIBRARY_ANNOTATION    = "@" + RequireLibrary.class.getSimpleName();
    private static final String  requireLibraryRegex           = "^\\s*" + REQUIRE_LIBRARY_ANNOTATION + "\\(([^)]+)\\)";
    private static final Pattern requireLibraryPattern         = Pattern.compile(requireLibraryRegex);
    
    private static final String  PREACTIVATION_VALIDATION_ANNOTATION  = 
        "@" + BaseConfigurationMgr.PreActivationValidationMethod.class.getSimpleName();
    private static final Pattern preActivationValidationRegex         = 
        Pattern.compile("^\\s*" + PREACTIVATION_VALIDATION_ANNOTATION);
    
    private static final String   POSTACTIVATION_VALIDATION_ANNOTATION  = 
        "@" + BaseConfigurationMgr.PostActivationValidationMethod.class.getSimpleName();
    private static final Pattern  postActivationValidationRegex         = 
        Pattern.compile("^\\s*" + POSTACTIVATION_VALIDATION_ANNOTATION);
    
    private static final String  REQUIRED_VALIDATION_ANNOTATION = "@" + BaseConfigurationMgr.Required.class.getSimpleName();
    private static final Pattern requiredAnnotationRegex        = Pattern.compile("^\\s*" + REQUIRED_VALIDATION_ANNOTATION);
    
    private static final String  OPTIONAL_VALIDATION_ANNOTATION = "@" + BaseConfigurationMgr.Optional.class.getSimpleName();
    private static final Pattern optionalAnnotationRegex        = Pattern.compile("^\\s*" + OPTIONAL_VALIDATION_ANNOTATION);
    
    /**
     * Plain Java identifier; it is spliced into the generic, method, field and array patterns
     * below.
     */
    private static final String  javaIdentifierRegex           = "[a-zA-Z_$][a-zA-Z_$0-9]*";
    /**
     * Group 1 is the type name and group 3 the type arguments. "Map<String, List<Integer>>" gives
     * group 1 "Map" and group 3 "String, List<Integer>"; "a < b" does not match, because an
     * identifier must follow '<' directly.
     */
    private static final String  javaGenericRegex              = "(" + javaIdentifierRegex + ")" + 
                                                                 "(<(" + javaIdentifierRegex + "([<,] *" + 
                                                                 javaIdentifierRegex + "[>]*)*)>)";
    
    private static final Pattern javaGenericPattern            = Pattern.compile(javaGenericRegex);
      
    /**
     * Group 1 is an optional access modifier and group 2 the identifier before '('. The greedy
     * ".*" picks the last such identifier, so "public boolean check() {" gives "public" and
     * "check".
     */
    private static final String  methodDeclarationRegex        = 
        "\\s*(public|private|protected)?.*\\s+(" + javaIdentifierRegex + ")\\s*\\(";
    private static Pattern       methodDeclarationPattern      = Pattern.compile(methodDeclarationRegex);
    
    /**
     * Needs a String or String[] field whose assignment ends on the same line. "public static
     * final String PROP_A = \"a\";" gives group 1 "public", group 2 "PROP_A" and group 3 "\"a\"".
     */
    private static final String  fieldInitializationRegex      = 
        "\\s*(public|private|protected)?.*\\s+String\\s*(?:\\[\\])? (?:.+\\s)?(" + javaIdentifierRegex + ")\\s*=\\s*(.*);.*";
    private static Pattern       fieldInitializationPattern    = 
        Pattern.compile(fieldInitializationRegex);
    
    /**
     * Found anywhere in a line; checkConfigurationMgrAccess uses it to record whether the class is
     * public and to reject a second definition.
     */
    private static Pattern       configurationMgrClassPattern  = 
        Pattern.compile("class\\s+ConfigurationMgr");

    /**
     * Group 1 is the identifier directly before one or more "[]" pairs: "String[] a" gives
     * "String", while "int a[]" gives the variable name "a".
     */
    private static final String  arrayDeclarationRegex        = "([a-zA-Z_$][a-zA-Z_$0-9]*)\\s*((\\[\\])+)";
    private static final Pattern arrayDeclarationPattern      = Pattern.compile(arrayDeclarationRegex,
                                                                                Pattern.CASE_INSENSITIVE);
    
    /**
     * isValidArrayDeclaration accepts a lowercase identifier before "[]" only when it appears in
     * this list.
     */
    private static final String [] javaPrimitives = { "boolean", "byte", "char", "short", 
                                                      "int", "long", "float", "double" };
    
    private static String bsPreCodeFragmentFile  = "JavaToBsi_OnBeginBootstrapCode.txt";
    private static String bsPostCodeFragmentFile = "JavaToBsi_OnEndBootstrapCode.txt";

    /**
     * Incremental, Full and Auto all add the project's .java and .bsh files, Clean deletes its
     * .bsh and .bsi files, and None adds nothing.
     */
    static enum BuildType {Incremental, Full, Auto, Clean, None};
    
    private static BuildType buildType = BuildType.None;
   
    private static List<String>  additionalJarNames;
    /**
     * Quoted, comma-separated jar list built by injectBootstrapCode. It is set only when begin
     * code is injected, and bshLineFilter copies it into the libsRequired declaration.
     */
    private static String        jarNameList;
    /**
     * Each pending flag is set on an annotation line and cleared by processAnnotations when the
     * following declaration line is handled; pendingAnnotation holds the simple name for messages.
     */
    private static boolean       preActivationAnnotationPending;
    private static boolean       postActivationAnnotationPending;
    private static boolean       requiredAnnotationPending;
    private static boolean       optionalAnnotationPending;
    private static String        pendingAnnotation;
    /**
     * Detected once per file in javaToBsh, then reused by bshToBsi to pick the encrypter and label
     * the output.
     */
    private static RuleTypeInfo  ruleTypeInfo;
    
    public static void main(String[] args) {
        boolean status = true;

        processArgs(args);

        try {
            for(String file : inputFiles) {
                // The non-short-circuit &= keeps processing the remaining files after a failure
                // while still recording it.
                status &= processFile(new File(file));
            }
        } catch(Exception e) {
            status = false;
            e.printStackTrace();
        }  // end catch

        if(status) info("All done!");
        
        // Exit code 0 only when every file succeeded; a non-zero code lets a calling build step
        // detect failure.
        System.exit(status ? 0 : 1);
    }

    private static void processArgs(String[] args) {
        String arg;
        String value;
        
        // Options may come in any order and are matched case-insensitively; any argument that does
        // not start with "-" is treated as an input path.
        for(int i = 0; i < args.length; i++) {
            arg = args[i];
            if(arg.equalsIgnoreCase("-u")) {
                forcedLevel = EncryptionLevel.unlimited;
            } else if(arg.equalsIgnoreCase("-s")) {
                forcedLevel = EncryptionLevel.standard;
            } else if(arg.equalsIgnoreCase("-su")) {
                forcedLevel = EncryptionLevel.both;
            } else if(arg.equalsIgnoreCase("-v")) {
                verbose = true;
            } else if(arg.equalsIgnoreCase("-noStrip")) {
                noStrip = true;
            } else if(arg.equalsIgnoreCase("-encryptOnly")) {
                encryptOnly = true;
            } else if(arg.equalsIgnoreCase("-f")) {
                ignoreTimes = true;
            } else if(arg.equalsIgnoreCase("-p")) {
                // getArgValue returns null when the next argument is missing or starts with "-",
                // so option values cannot begin with a dash; i++ skips the consumed value.
                value = getArgValue(args, i);
                if(!Util.isEmpty(value)) {
                    i++;
                    setBuildProject(value);
                } else {
                    System.err.println("Missing project path");
                    usage();
                }                
            } else if(arg.equalsIgnoreCase("-t")) {
                value = getArgValue(args, i);
                if(!Util.isEmpty(value)) {
                    i++;
                    setBuildType(value);
                } else {
                    System.err.println("Missing build type");
                    usage();
                }                
            } else if(arg.equalsIgnoreCase("-libPath")) {
                value = getArgValue(args, i);
                if(!Util.isEmpty(value)) {
                    i++;
                    libPath = new File(value);
                } else {
                    System.err.println("Missing library path");
                    usage();
                }
            } else if(arg.equalsIgnoreCase("-libPkg")) {
                value = getArgValue(args, i);
                if(!Util.isEmpty(value)) {
                    i++;
                    libPkg = value;
                } else {
                    System.err.println("Missing library package");
                    usage();
                }
            } else if(arg.equalsIgnoreCase("-libVersion")) {
                value = getArgValue(args, i);
                if(!Util.isEmpty(value)) {
                    i++;
                    // Any value containing "latest", in any case, leaves libVersion null, so the
                    // newest jar in libPath is picked later.
                    if(!value.toLowerCase().contains("latest")) {
                        libVersion = value;
                    }
                } else {
                    System.err.println("Missing library version");
                    usage();
                }
            } else if(arg.equalsIgnoreCase("-?")) {
                // Help exits with status 0, whereas usage() for bad input exits with 1.
                usage(0);
            } else if(arg.startsWith("-")) {
                // Any other dash argument is unknown and ends the run with status 1.
                usage();
            } else {
                addInputFile(arg);
            }
        }  // end for

        // Printed only with -v; since the loop has already run, the position of -v among the
        // arguments does not matter.
        info(progName + ", Version: " + progVersion);
                        
        switch(buildType) {
        case Incremental:
        case Full:
        case Auto:
            // Project sources are added after the explicit arguments; the set merges any paths
            // that appear twice.
            if(buildProject != null) {
                info("Adding project files...");
                String [] exts = new String [] { "java", "bsh" };
                // Recursive listing of files with these extensions below the project root, via
                // commons-io.
                Collection<File> files = FileUtils.listFiles(buildProject, exts, true);
                for(File file : files) {
                    addInputFile(file.getAbsolutePath());
                }
            }
            break;
        case Clean:
            if(buildProject != null) {
                info("Cleaning project files...");
                // Clean removes generated scripts and encrypted output under the project; explicit
                // input paths are still processed afterwards.
                String [] exts = new String [] { "bsh", "bsi" };
                Collection<File> files = FileUtils.listFiles(buildProject, exts, true);
                for(File file : files) {
                    file.delete();
                }
            }
            break;
        default:
            break;
        }
        
        if(verbose) {
            info("Input files: " + inputFiles);
            info("Forced Encryption Level: " + (forcedLevel != null ? forcedLevel.toString() : "None"));
            info("Encrypt Only: " + encryptOnly);
            info("NoStrip: " + noStrip);
            info("Project Path: " + (buildProject != null ? buildProject : "None"));
            info("Library Path: " + (libPath != null ? libPath : "None"));
            info("Library Package: " + (libPkg != null ? libPkg : "None"));
            info("Library Version: " + (libVersion != null ? libVersion : "None (will use latest)"));
            info("Build type: " + buildType.toString());
        }
    }

    /**
     * Example: for {"-p", "/x"} and i = 0 it returns "/x"; for {"-p", "-v"} it returns null, so
     * the caller reports the missing value.
     */
    private static String getArgValue(String [] args, int i) {
        String retValue = null;
        int valueIdx = i + 1;
        
        if(valueIdx < args.length && !args[valueIdx].startsWith("-")) {
            retValue = args[valueIdx];
        }
        return retValue;
    }

    private static boolean processFile(File file) {
        boolean retValue = true;
        
        // Clears the state left by the previous file before anything else reads it.
        resetVariables();
        
        // A path that is not a regular file is logged and counted as success.
        if(!file.isFile()) {
            info(">> Ignoring non-regular file: " + file); 
            return retValue;
        }

        try {
            // A converted .java file is replaced by its .bsh so the second step encrypts the fresh
            // script; a .bsh input goes straight to the second step. With -encryptOnly, a .java
            // input matches neither step and returns true.
            if(!encryptOnly && file.getName().endsWith(".java")) {
                retValue = javaToBsh(file);
                if(retValue) {
                    file = bshFile(file);
                }
            }
            
            if(retValue && file.getName().endsWith(".bsh")) {
                retValue = bshToBsi(file);
            }
        } catch(Exception e) {
            retValue = false;
            e.printStackTrace();
        }

        return retValue;
    }

    /**
     * isConfigurationMgrPublic is cleared here too, so it does not carry over from one input file
     * to the next.
     */
    private static void resetVariables() {
        isConfigurationMgrPublic       = null;
        // A new list per file keeps jars required by one rule out of the next rule's jar list.
        additionalJarNames = new ArrayList<String>();
        jarNameList                    = null;
        preActivationAnnotationPending = false;
        postActivationAnnotationPending= false;
        requiredAnnotationPending      = false;
        optionalAnnotationPending      = false;
        pendingAnnotation              = null;
        ruleTypeInfo                   = null;
    }

    private static boolean javaToBsh(File javaFile) throws Exception {
        boolean retValue = false;
        BufferedReader in = null;
        BufferedWriter out = null;

        // Both outputs sit beside the source: "/r/Rule.java" gives "/r/Rule.bsh" and
        // "/r/Rule.bsi".
        File bshFile = bshFile(javaFile);
        File bsiFile = bsiFile(javaFile);
        boolean errorSeen = false;
        
        try {
            info("JAVA >> BSH: " + javaFile);

            if(javaFile == null) {
                throw new Exception("File path is null or empty");
            }

            boolean classDefinitionFound = false;
            
            if(javaFile.isFile()) {
                // Regenerates when the .bsh is missing, -f is set, or the source is newer than it.
                if(!bshFile.exists() || ignoreTimes ||
                   javaFile.lastModified() > bshFile.lastModified()) {
                    info("Converting " + javaFile.getName() + " >>> " + bshFile(javaFile).getName());
                    
                    if(ruleTypeInfo == null) {
                        // ruleTypeInfo is always null here after resetVariables, so the rule type
                        // is detected from the Java source.
                        ruleTypeInfo = RuleTypeInfo.detectRuleInfo(javaFile);
                    }
                    
                    if(ruleTypeInfo == null) {
                        // Returns before any output is opened; errorSeen is still false, so an
                        // existing .bsh and .bsi are left as they are.
                        error("Java file is not a rule file: " + javaFile.getName());
                        return false;
                    }
                    
                    in = new BufferedReader(new FileReader(javaFile));
                    out = new BufferedWriter(new FileWriter(bshFile));

                    String line = null;
                    // Matches "import <libPkg>.X;" or "import <libPkg>.X.Y", capturing the first
                    // segment after the package. A non-zero count means the rule needs the
                    // bootstrap code.
                    Pattern impDef = 
                            Pattern.compile("^\\s*import\\s+" + Pattern.quote(libPkg) + "\\.([^.;]+)[.;].*");
                    // Imports from this package are counted as well, so a rule mixing them with
                    // libPkg imports can be rejected at the class line.
                    String oldLibPkg = "com.ixtenor.techserv.lib.Lib";
                    Pattern oldImpDef = 
                            Pattern.compile("^\\s*import\\s+" + Pattern.quote(oldLibPkg) + "\\.([^.;]+)[.;].*");
                    int libImportCount     = 0;
                    int oldLibImportCount  = 0;
                    boolean preCodeInserted = false;
                    Pattern rulePkgImport = null;
                    int lineNum = 0;
                    
                    while((line = in.readLine()) != null) {
                        lineNum++;
                        
                        // The package line is never written. Its name builds a pattern that
                        // rejects imports from the rule's own package; the name is not quoted, so
                        // its dots match any character.
                        if(pkgDef.matcher(line).find()) {
                            String rulePkg = line.replaceAll(pkgDefRegex, "$1");
                            String rulePkgImportRegex = "^\\s*import\\s+" + rulePkg + ".*$";
                            rulePkgImport = Pattern.compile(rulePkgImportRegex);
                            continue;
                        }
                        
                        if(rulePkgImport != null && rulePkgImport.matcher(line).find()) {
                            error("********************************************************************");
                            error("*** IMPORT FROM RULE PACKAGE DETECTED!! BSH FILE NOT GENERATED!! ***");
                            error("*** LINE NUMBER: " + lineNum);
                            error("*** " + line);
                            error("********************************************************************");
                            
                            errorSeen = true;
                            // Leaving the loop with errorSeen set makes the finally block delete
                            // the partly written .bsh and any existing .bsi.
                            break;
                        }
                        
                        Matcher m = impDef.matcher(line);
                        
                        if(m.find()) {
                            libImportCount++;
                        }
                        
                        m = oldImpDef.matcher(line);
                        if(m.find()) {
                            oldLibImportCount++;
                        }
                        
                        // Until begin code has been inserted, every line starting with "public
                        // class" lands here and is dropped; when there are no library imports,
                        // this holds for every such line. Only imports above the class line have
                        // been counted at this point.
                        if(!preCodeInserted && clsDef.matcher(line).find()) {
                            classDefinitionFound = true;
                            
                            if(libImportCount > 0 && oldLibImportCount > 0) {
                                error("*********************************************************************************************");
                                error("*** IMPORTS FROM INCOMPATIBLE FRAMEWORK VERSIONS DETECTED!! UNABLE TO GENERATE BSH FILE!! ***");
                                error("*** LINE NUMBER: " + lineNum);
                                error("*** " + line);
                                error("*********************************************************************************************");

                                errorSeen = true;
                                break;    
                            } else {
                                if(libImportCount > 0) {
                                    // The begin fragment takes the place of the class line, so the
                                    // bootstrap code precedes the rule body in the script.
                                    injectBootstrapCode(out, bsPreCodeFragmentFile, javaFile, true, ruleTypeInfo);
                                    preCodeInserted = true;
                                } else {
                                    info("No library imports found. TSUtil library not needed. No code injected.");
                                }
                            }
                            // The class declaration line itself is not written
                            continue;
                        } else if (envDef.matcher(line).find()) {
                            continue;
                        }
                        
                        try {
                            // Checks the line and rewrites it; ErrorList carries every problem
                            // found on that line.
                            line = bshLineFilter(javaFile, line);
                        } catch(ErrorList e) {
                            error("************************************************");
                            
                            for(String msg : e.getMessages()) {
                                error("*** " + msg);
                            }
                            
                            error("*** Line Number: " + lineNum);
                            error("*** " + line);
                            error("************************************************");
                            
                            errorSeen = true;
                            break;
                        }
                      
                        // Lines are always ended with "\n", whatever the platform separator.
                        out.write(line);
                        out.write("\n");
                    }  // end while
       
                    // Also reached after an early break, so a file stopped before its class line
                    // reports this error too.
                    if(!classDefinitionFound) {
                        error("************************************************");
                        error("No rule class found. Class must be defined as public.");
                        error("************************************************");
                        errorSeen = true;
                    }
                    
                    if(!errorSeen) {
                        // The end fragment is appended only when the begin fragment was, keeping
                        // the two halves paired.
                        if(libImportCount > 0) {
                            injectBootstrapCode(out, bsPostCodeFragmentFile, javaFile, false, ruleTypeInfo);
                        }

                        retValue = true;                        
                    }
                } else {
                    // Counts as success; bshToBsi then checks its own outputs' times.
                    info("Bsh file is up-to-date");
                    retValue = true;
                }
            } else {
                // The source is gone, so generated outputs are removed and false is returned.
                info("Deleting bsh and bsi file");
                bshFile.delete();
                bsiFile.delete();
            }
        } finally {
            // Closing errors are ignored so the cleanup below still runs.
            try {
                if(in != null) in.close();
                if(out != null) out.close();
            } catch(Exception e) {};

            if(errorSeen) {
                error("BSH / BSI file creation not successful!");
                error("Correct issues and run again");
                // Removes partial output and the older .bsi, so encrypted code from an earlier
                // successful run is not left behind.
                bshFile.delete();
                bsiFile.delete();
            }
        }
        
        return retValue;
    }

    private static void injectBootstrapCode(BufferedWriter out, String bsFragFile, 
                                            File javaFile, boolean isBeginBlock,
                                            RuleTypeInfo ruleInfo) 
                                                    throws Exception {
        String rslVersion = "";
        // Reads the named fragment from the resources folder beside this class; an empty or
        // missing fragment aborts the conversion with an exception.
        String buf = Util.resourceToString(JavaToBsi.class, "resources/" + bsFragFile);
        
        if(Util.isEmpty(buf)) {
            throw new Exception("Unable to find bootstrap code fragment file: " + bsFragFile);
        }
        
        if(isBeginBlock) {
            // An explicit -libVersion wins; otherwise the newest jar file name found in libPath is
            // used.
            rslVersion = libVersion;
            if(isEmpty(rslVersion)) {
                rslVersion = getLatestRslVersion(libraryDirectory());
            }

            if(isEmpty(rslVersion)) {
                throw new Exception("Unable to determine current Rule Support Library version.");
            }

            // Example: "MyRule.java" gives the rule name "MyRule".
            String ruleName = javaFile.getName().replaceAll("\\.java$", "");
            RuleType ruleType = ruleInfo.getRuleType();
            String rslName = rslVersion;
            
            // Normalizes both input forms: "4.2" becomes "tsutil-4.2.jar", while a name from
            // getLatestRslVersion such as "tsutil-4.2.jar" is left unchanged.
            if(!rslName.startsWith("tsutil-")) {
                rslName = "tsutil-" + rslName;
            }
            if(!rslName.endsWith(".jar")) {
                rslName += ".jar";
            }
            
            // Example: with one @RequireLibrary jar "x.jar" the list reads "tsutil-4.2.jar",
            // "x.jar", each name in double quotes, the support library first.
            StringBuilder jarList = new StringBuilder("\"" + rslName + "\"");
            
            for(String jarName : additionalJarNames) {
                jarList.append(", \"" + jarName + "\"");
            }
            
            // Kept in a field so bshLineFilter can put the same list into a libsRequired
            // declaration later in the file.
            jarNameList = jarList.toString();
            buf = buf.replaceAll("@JAR_NAMES@", jarNameList);
            buf = buf.replaceAll("@RULE_NAME@", ruleName);
            buf = buf.replaceAll("@RULE_TYPE@", ruleType.toString());
            
            info("Tagging rule to use Rule Support Library version: " + rslVersion);
        }
        
        out.write(buf);
    }

    /**
     * Returns a full file name such as "tsutil-4.10.jar", or null when the folder cannot be listed
     * or holds no matching jar.
     */
    private static String getLatestRslVersion(File libFolder) {
        String retValue = null;
        
        File [] files = libFolder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Only exact two-part names are accepted: "tsutil-4.10.jar" matches,
                // "tsutil-4.2.1.jar" and "tsutil-latest.jar" do not.
                return pathname.getName().matches("tsutil-[0-9]+\\.[0-9]+\\.jar");
            }});
        
        if(files != null && files.length > 0) {
            // Files are ordered by their two version numbers, compared as numbers. The last entry
            // is returned as a full file name.
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File a, File b) {
                    // Stripping the prefix and suffix leaves "4.10", which splits into {"4",
                    // "10"}; the accept filter guarantees exactly two numeric parts.
                    String [] va = a.getName().replaceAll("^tsutil-|\\.jar$", "").split("\\.");
                    String [] vb = b.getName().replaceAll("^tsutil-|\\.jar$", "").split("\\.");
                    // Numeric comparison sorts 4.10 after 4.9, which a string comparison would
                    // reverse; BigInteger takes digit runs of any length without overflow.
                    int c = new BigInteger(va[0]).compareTo(new BigInteger(vb[0]));
                    return c != 0 ? c : new BigInteger(va[1]).compareTo(new BigInteger(vb[1]));
                }});
            retValue = files[files.length-1].getName();
        }
        
        return retValue;
    }
   
    private static boolean bshToBsi(File bshFile) {
        boolean retValue = false;
        File tmpFile = null;

        try {
            info("BSH >> BSI: " + bshFile);

            // Determined once per file, so the same level applies to every output created here.
            EncryptionLevel encLevel = determineEncryptionLevel();
            if(encLevel == EncryptionLevel.unlimited || encLevel == EncryptionLevel.both) {
                // Runs before any output is touched; if it throws, the error is caught below and
                // the method returns false.
                EncryptUtil.unlimitedEncryptionCheck();
            }
            // A .bsh path maps to the .bsi beside it, e.g. "/r/Rule.bsh" gives "/r/Rule.bsi".
            File unlBsiFile = bsiFile(bshFile);
            File stdBsiFile = unlBsiFile;
            
            if(encLevel == EncryptionLevel.both) {
                // With both levels, the two outputs get distinct suffixes: "Rule.bsi.unl" and
                // "Rule.bsi.std".
                unlBsiFile = new File(unlBsiFile.toString() + ".unl");
                stdBsiFile = new File(stdBsiFile.toString() + ".std");
            }
                
            if(!bshFile.isFile()) {
                info("Deleting bsi file(s)");
                unlBsiFile.delete();
                stdBsiFile.delete();
            } else {
                boolean genUnlFile = false;
                boolean genStdFile = false;
                
                // Freshness is judged separately for each output against the script's modification
                // time.
                if (!unlBsiFile.exists() || ignoreTimes || 
                     bshFile.lastModified() > unlBsiFile.lastModified()) {
                    genUnlFile = true;
                }

                if (!stdBsiFile.exists() || ignoreTimes || 
                    bshFile.lastModified() > stdBsiFile.lastModified()) {
                   genStdFile = true;
               }
                
               if(genUnlFile || genStdFile) {
                   // Unlimited output is refused when the ForceSmallDigest Darwin property is
                   // "true".
                   if((encLevel == EncryptionLevel.unlimited || encLevel == EncryptionLevel.both) && 
                      DarUtil.getDarwinProperty("ForceSmallDigest").equalsIgnoreCase("true")) {
                       String msg = "Error: ForceSmallDigest is set to true - only standard encryption is possible";
                       throw new Exception(msg);
                   }
                   
                   // Encryption reads either the script itself or, by default, its stripped
                   // temporary copy.
                   File fileToEncrypt = bshFile;
                   
                   if(!noStrip) {
                       // The temporary copy is deleted in the finally block whether or not
                       // encryption succeeds.
                       tmpFile = File.createTempFile(bshFile.getName(), ".bsh");
                       stripFile(bshFile, tmpFile);
                       fileToEncrypt = tmpFile;
                   }
                   
                   if(ruleTypeInfo == null) {
                       // Still null for .bsh inputs, for -encryptOnly runs and when the .bsh was
                       // up to date, so the type is detected from the script.
                       ruleTypeInfo = RuleTypeInfo.detectRuleInfo(bshFile);
                   }
                   
                   // Invoice-audit rules get their own encrypter in encrypt().
                   boolean isInvAudit = ruleTypeInfo.getRuleType() == RuleType.INVOICEAUDIT;
                   
                   // With a single level, only the matching output is written and only when it is
                   // stale. With both levels, both outputs are rewritten whenever either is stale:
                   // a missing .std beside a fresh .unl regenerates both.
                   if((genUnlFile 
                      && encLevel == EncryptionLevel.unlimited) || encLevel == EncryptionLevel.both) {
                       String type = "Unlimited, " + ruleTypeInfo.getRuleType();
                       info("Encrypting " + bshFile.getName() + " >>> " + unlBsiFile.getName() + " (" + type + ")");
                       encrypt(fileToEncrypt, unlBsiFile, true, isInvAudit);
                   }
                   
                   if((genStdFile 
                      && encLevel == EncryptionLevel.standard) || encLevel == EncryptionLevel.both) {
                       String type = "Standard, " + ruleTypeInfo.getRuleType();
                       info("Encrypting " + bshFile.getName() + " >>> " + stdBsiFile.getName() + " (" + type + ")");
                       encrypt(fileToEncrypt, stdBsiFile, false, isInvAudit);
                   }
               } else {
                   String msg = (encLevel != EncryptionLevel.both ? 
                                 "Bsi file is up-to-date" : "Bsi files are up-to-date");
                   info(msg);
               }
            }
            
            // Reached on success and when all outputs were already current.
            retValue = true;
        } catch(RuleError e) {
            // A RuleError prints just its message; other exceptions print a stack trace. Both
            // leave the result false.
            System.err.println(e.getMessage());
        } catch(Exception e) {
        	e.printStackTrace();
        } finally {
            if(tmpFile != null) {
                tmpFile.delete();
            }
        }

        return retValue;
    }

    /**
     * Precedence: a forced command-line level, then the "encryptionLevel" property, then
     * unlimited.
     */
    private static EncryptionLevel determineEncryptionLevel() {
        EncryptionLevel retValue = null;
        FileInputStream inStream = null;

        try {
            if(forcedLevel != null) {
                retValue = forcedLevel;
            } else {
                // With no -p, the parent is null and ".properties" resolves against the working
                // directory.
                File propFile = new File(buildProject, ".properties");
                if(propFile.isFile()) {
                    Properties props = new Properties();
                    inStream = new FileInputStream(propFile);
                    props.load(inStream);
                    
                    String levelStr = props.getProperty("encryptionLevel");
                    
                    if(!isEmpty(levelStr)) {
                        // Values are matched case-insensitively; an unrecognized value is logged
                        // and ends in the unlimited default below.
                        if(levelStr.equalsIgnoreCase("unlimited")) {
                            retValue = EncryptionLevel.unlimited;
                        } else if(levelStr.equalsIgnoreCase("standard")) {
                            retValue = EncryptionLevel.standard;
                        } else if(levelStr.equalsIgnoreCase("both")) {
                            retValue = EncryptionLevel.both;
                        } else {
                            info("Unrecognized encryption level in project properties file: " + levelStr);
                        }
                    } else {
                        info("Encryption level not set in project properties file.");
                    }
                } else {
                    info("Project properties file not found.");
                }
            }
        } catch(Exception e) {
            // A read failure is printed and also falls back to the default.
            e.printStackTrace();
        } finally {
            try {
                if(inStream != null)  inStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        if(retValue == null) {
            info("Encryption defaulting to \"unlimited\".");
            retValue = EncryptionLevel.unlimited;
        }
        
        return retValue;
    }
    
    private static String bshLineFilter(File javaFile, String line) throws ErrorList {
        // Blank lines skip all checks and rewrites and are returned as they are.
        if(!emptyLine.matcher(line).find()) {
            ErrorList errors = new ErrorList();
            
            // Each check only adds messages, so all problems on the line are gathered before the
            // single throw below.
            checkForThisReferences(line, errors);
            checkForInvalidArrayDeclarations(line, errors);
            checkForStaticImports(line, errors);
            checkForEnumDefinitions(line, errors);
            checkForGenerics(line, errors);
            checkConfigurationMgrAccess(line, errors);
                    
            if(!errors.isEmpty()) {
                throw errors;
            }
                
            String bsiFile = bsiFile(javaFile).getName();
            // Rewritten because the class wrapper is gone: in Foo.java, "return
            // getClass().getName();" becomes "return \"Foo.bsi\";".
            line = line.replaceAll("return +getClass\\(\\).getName\\(\\)",
                            "return \"" + bsiFile + "\"");
            // The "+=" becomes "=", so serviceName is set to the .bsi file name rather than
            // appended to.
            line = line.replaceAll("serviceName += +getClass\\(\\).getName\\(\\)",
                            "serviceName = \"" + bsiFile + "\"");
            
            // Annotations are removed from the text; processAnnotations then turns the validation
            // annotations into registration calls.
            line = line.replaceAll("@Override", "");
            line = line.replaceAll("@Deprecated", "");
            line = line.replaceAll("@SuppressWarnings\\([^)]*\\)", "");
            line = processAnnotations(line);
            // Example: "static String[] libsRequired;" becomes "static String[] libsRequired = new
            // String[] { \"tsutil-4.2.jar\" };", using the list built at the class line.
            line = line.replaceAll("static\\s+String\\s*\\[\\s*\\]\\s*libsRequired\\s*;", "static String[] libsRequired = new String[] { " + jarNameList + " };");
            // Clears a line declaring a ParameterCollection named parameters, leaving it empty.
            line = line.replaceAll("(?m)^\\s*ParameterCollection\\s+parameters .*$", "");
            // Drops "private" when a non-word character precedes it and a semicolon follows: "
            // private int x;" becomes "  int x;". A method line such as "private void f() {" has
            // no semicolon and keeps its modifier.
            line = line.replaceAll("(\\W)private\\s([^;]+);", "$1$2;");
        }
        
        return line;
    }

    private static void checkConfigurationMgrAccess(String line, ErrorList errors) {
        if(!Util.isEmpty(line)) {
            Matcher matcher = configurationMgrClassPattern.matcher(line);
            
            if(matcher.find()) {
                // The first match records whether the line contains "public" anywhere;
                // processAnnotations reads this for @Required and @Optional fields.
                if(isConfigurationMgrPublic == null) {
                    isConfigurationMgrPublic = line.contains("public");
                } else {
                    // Any later match in the same file is an error, since the flag is reset only
                    // per file.
                    errors.addMessage("ConfigurationMgr class definition seen more than once!");
                }
            }
        }
    }

    private static void checkForEnumDefinitions(String line, ErrorList errors) {
        // Matches an enum declaration after any number of leading words, e.g. "public enum Color
        // {" or "enum X".
        String regex = "^\\s*(\\w+\\s+)*enum\\s+\\w+.*";
        
        if(line.matches(regex)) {
            errors.addMessage("Enum definition detected. BeanShell does not support these!");
        }
    }

    private static void checkForStaticImports(String line, ErrorList errors) {
        // Only matches when "import" starts in column zero.
        String regex = "^import\\s+static\\s+.*";
        
        if(line.matches(regex)) {
            errors.addMessage("Static import detected. BeanShell does not support these!");
        }
    }

    private static void checkForThisReferences(String line, ErrorList errors) {
        // Mask the allowed special references before checking
        line = line.replaceAll("this\\.interpreter", "###TheInterpreter###");
        line = line.replaceAll("this\\.caller", "###TheCaller###");
        line = line.replaceAll("this\\.callstack", "###TheCallStack###");
        
        if(thisReference.matcher(line).find()) {
            errors.addMessage("REFERENCE TO \"this\" DETECTED!!! FIX AND TRY AGAIN!");
        }
        
        // Restore...
        
        line = line.replaceAll("###TheInterpreter###", "this.interpreter");
        line = line.replaceAll("###TheCaller###", "this.caller");
        line = line.replaceAll("###TheCallStack###", "this.callstack");
    }

    /**
     * Reports only the first invalid declaration in a line, then stops scanning.
     */
    private static void checkForInvalidArrayDeclarations(String line, ErrorList errors) {
        if(!Util.isEmpty(line)) {
            Matcher matcher = arrayDeclarationPattern.matcher(line);
            
            // Several arrays on one line are checked in turn, e.g. "int[] a; String b[];" flags
            // "b[]".
            while(matcher.find()) {
                String type = matcher.group(1);
                String match = line.substring(matcher.start(), matcher.end());
                
                if(!isValidArrayDeclaration(type)) {
                    errors.addMessage("Invalid array declaration: " + match);
                    errors.addMessage("BeanShell only accepts the \"Type[] variable;\" format,");
                    errors.addMessage("not the \"Type variable[];\" format.");
                    break;
                }
            }
        }
    }

    private static void checkForGenerics(String line, ErrorList errors) {
        if(!Util.isEmpty(line)) {
            Matcher matcher = javaGenericPattern.matcher(line);
            
            // Only the first generic on the line is reported.
            if(matcher.find()) {
                String match  = line.substring(matcher.start(), matcher.end());
                String group1 = matcher.group(1);
                String group3 = matcher.group(3);
                
                errors.addMessage("BeanShell does not support Java Generics: " + match);
                errors.addMessage("If this occurs in a comment, you can resolve");
                errors.addMessage("the error by putting a space after the '<' and before the '>', like this:");
                // Example message: "Change: List<String> to: List< String >"; the added spaces
                // stop the pattern from matching.
                errors.addMessage("Change: " + group1 + "<" + group3 + "> to: " + group1 + "< " + group3 + " >");
            }
        }
    }

    /**
     * The identifier before "[]" is taken as a type when it starts with an uppercase letter or is
     * a primitive. "String[] a" and "int[] a" pass, while "int a[]" yields "a", a lowercase
     * non-primitive, and fails. A null or empty identifier passes.
     */
    private static boolean isValidArrayDeclaration(String type) {
        boolean retValue = true;
 
        if(!Util.isEmpty(type)) {
            // Check to see if type is a primitive or variable
            char [] chars = type.toCharArray();

            if(Character.isLowerCase(chars[0]) && !Util.contains(javaPrimitives, type, false)) {
                retValue = false;
            }
            
        }
        
        return retValue;
    }

    private static String processAnnotations(String line) throws ErrorList {
        Matcher m;
        
        if(!Util.isEmpty(line)) {
            // The jar list inside the parentheses is parsed and the annotation text is cut from
            // the line.
            if((m = requireLibraryPattern.matcher(line)).find()) {
                String names = m.group(1).trim();
                
                // Both {"a", "b.jar"} and "a" are accepted; braces and quotes are removed before
                // splitting on commas.
                if(names.startsWith("{") && names.endsWith("}")) {
                    names = names.substring(1, names.length() - 1);
                }
                
                names = names.replace("\"", "");
                
                String [] jarNames = names.split(",");
                
                for(String jarName : jarNames) {
                    jarName = jarName.trim();
                    // A missing suffix is added, so "a" becomes "a.jar" and "b.jar" stays as it
                    // is.
                    if(!jarName.toLowerCase().endsWith(".jar")) {
                        jarName += ".jar";
                    }
                    info("Adding additional support jar: " + jarName);
                    additionalJarNames.add(jarName);
                }
                
                line = line.replace(m.group(0), "");
            } else if((m = preActivationValidationRegex.matcher(line)).find()) {
                // While this annotation is already pending, a repeated one is left in the line
                // unchanged.
                if(!preActivationAnnotationPending) {
                    preActivationAnnotationPending = true;
                    pendingAnnotation = BaseConfigurationMgr.PreActivationValidationMethod.class.getSimpleName();
                    line = line.replace(m.group(0), "");
                }
            } else if((m = postActivationValidationRegex.matcher(line)).find()) {
                if(!postActivationAnnotationPending) {
                    postActivationAnnotationPending = true;
                    pendingAnnotation = BaseConfigurationMgr.PostActivationValidationMethod.class.getSimpleName();
                    line = line.replace(m.group(0), "");
                }
            } else {
                // While a pre- or post-activation annotation is pending, the next line that is not
                // one of those annotations must be a method declaration with its name and '(' on
                // one line, or an ErrorList is thrown.
                if(preActivationAnnotationPending || postActivationAnnotationPending) {
                    m = methodDeclarationPattern.matcher(line);
                    
                    if(m.find()) {
                        String access = m.group(1);
                        String methodName = m.group(2);
                        
                        // A validation method must be declared public.
                        checkAccess(methodName, pendingAnnotation, access);
                        
                        if(preActivationAnnotationPending) {
                            info("Registering Pre-Activation Validation method: " + methodName);
                            // The registration block is placed on its own line directly before the
                            // method. If both flags are pending, the pre-activation one is
                            // consumed first.
                            line = "{addPreActivateValidationMethod(\"" + methodName + "\");}\n" + line;
                            preActivationAnnotationPending = false;
                        } else {
                            info("Registering Post-Activation Validation method: " + methodName);
                            line = "{addPostActivateValidationMethod(\"" + methodName + "\");}\n" + line;
                            postActivationAnnotationPending = false;
                        }
                    } else {
                        throw new ErrorList("Unable to process @" + pendingAnnotation 
                                          + " annotation because the initialization is split over multiple lines."
                                          + " Please refactor and try again.");
                    }
                } else if((m = requiredAnnotationRegex.matcher(line)).find()) {
                    if(!requiredAnnotationPending) {
                        requiredAnnotationPending = true;
                        pendingAnnotation = BaseConfigurationMgr.Required.class.getSimpleName();
                        line = line.replace(m.group(0), "");
                    }
                } else if((m = optionalAnnotationRegex.matcher(line)).find()) {
                    if(!optionalAnnotationPending) {
                        optionalAnnotationPending = true;
                        pendingAnnotation = BaseConfigurationMgr.Optional.class.getSimpleName();
                        line = line.replace(m.group(0), "");
                    }
                } else if(requiredAnnotationPending || optionalAnnotationPending) {
                    // While @Required or @Optional is pending, the next line that is not one of
                    // those annotations must be a one-line String field assignment.
                    m = fieldInitializationPattern.matcher(line);
                    
                    if(m.find()) {
                        // An unknown access level only warns; a ConfigurationMgr known to be
                        // non-public stops conversion.
                        if(isConfigurationMgrPublic == null) {
                            String msg = "Unable to detect ConfigurationMgr access modifier! "
                                       + "It needs to be public since the @" + pendingAnnotation + " annotation is used.";
                            warning(msg);
                        } else if(!isConfigurationMgrPublic) {
                            String msg = "The ConfigurationMgr class must be public since the @" 
                                       + pendingAnnotation + " annotation is used.";
                            throw new ErrorList(msg);
                        }
                        
                        String access    = m.group(1);
                        String fieldName = m.group(2);
                        String fieldValue = m.group(3);
                        
                        checkAccess(fieldName, pendingAnnotation, access);
                        
                        if(requiredAnnotationPending) {
                            // Fields are classified by BaseConfigurationMgr from the field name;
                            // the registration uses the initializer text as written, e.g.
                            // "{registerRequiredProperty(\"a\");}".
                            if(BaseConfigurationMgr.isPropertyField(fieldName)) {
                                info("Registering Required Property: " + fieldValue);
                                line = "{registerRequiredProperty(" + fieldValue + ");}\n" + line;
                            } else {
                                if(BaseConfigurationMgr.isParameterTagField(fieldName)) {
                                    // Parameter tag: nothing to register
                                } else if(BaseConfigurationMgr.isParameterField(fieldName)) {
                                    // Parameter collection: nothing to register
                                }
                            }
                            
                            requiredAnnotationPending = false;
                        } else {
                            if(BaseConfigurationMgr.isPropertyField(fieldName)) {
                                // Optional properties are not registered
                            } else {
                                if(BaseConfigurationMgr.isParameterTagField(fieldName)) {
                                    info("Registering Optional Parameter: " + fieldValue);
                                    line = "{registerOptionalParameter(" + fieldValue + ");}\n" + line;
                                } else if(BaseConfigurationMgr.isParameterField(fieldName)) {
                                    // Use the first element of the array initializer as the parameter name
                                    String [] parts = fieldValue.replaceAll("[{}]\\s*", "").split(",");
                                    fieldValue = parts[0];
                                    info("Registering Optional Parameter: " + fieldValue);
                                    line = "{registerOptionalParameter(" + fieldValue + ");}\n" + line;
                                }
                            }

                            optionalAnnotationPending = false;
                        }
                    } else {
                        throw new ErrorList("Unable to process @" + pendingAnnotation 
                                          + " annotation because the initialization is split over multiple lines."
                                          + " Please refactor and try again.");
                    }
                }
            }
        }

        return line;
    }

    /**
     * Only an explicit "public" modifier passes; a missing modifier is reported as "package".
     */
    private static void checkAccess(String fieldName, String annotationType, String access) throws ErrorList {
        if(access == null) {
            access = "package";
        }
        if(!access.equals("public")) {
            String msg = "The @" + annotationType 
                       + " annotation was added to the \"" + fieldName 
                       + "\" method or field, but the access modifier is \"" + access 
                       + "\" instead of \"public\".";
            throw new ErrorList(msg);
        }
    }

    private static void stripFile(File inFile, File outFile) {
        try {
            // Reads and writes with the platform default encoding, so the stripped copy keeps the
            // script's encoding.
            String encoding = System.getProperty("file.encoding");
            String buf = FileUtils.readFileToString(inFile, encoding);
    
            // Remove block comments, leading/trailing whitespace and blank lines
            buf = buf.replaceAll("(?s)/\\*.*?\\*/", "");
            // Removes leading and trailing whitespace on every line, which turns whitespace-only
            // lines into empty ones.
            buf = buf.replaceAll("(?m)^\\s+", "").replaceAll("(?m)\\s+$", "");
            // Removes the now-empty lines, so the encrypted file holds only code lines.
            buf = buf.replaceAll("(?m)^$[\\n\\r]+", "");
    
            FileUtils.writeStringToFile(outFile, buf, encoding);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the -libPath value, which is null when that option is absent.
     */
    private static File libraryDirectory() {
        return libPath; 
    }

    private static void addInputFile(String filePath) {
        File file = new File(filePath);
        
        // A path that is neither a file nor a directory is ignored.
        if (file.isFile()) {
            // Map class files, including inner class files, to their source file
            if(filePath.endsWith(".class")) {
                // Class files map back to their sources, including inner classes: "Rule$1.class"
                // and "Rule.class" both become "Rule.java".
                filePath = filePath.replaceFirst("(\\$[^.]+)?\\.class$", ".java");
            }
            // Example: "bin\\com\\x\\Rule.java" becomes "com\\x\\Rule.java". Only the backslash
            // form is rewritten, and the path is added only if that source file exists.
            filePath = filePath.replace("bin\\com", "com");
            File tmp = new File(filePath);
            if(tmp.isFile()) {
                inputFiles.add(filePath);
            }
        } else if(file.isDirectory()) {
            // Keeps subdirectories, for the recursion below, and .java and .bsh files in any case.
            File [] files = file.listFiles(new FilenameFilter(){
                public boolean accept(File dir, String name) {
                    boolean retValue = false;
                    File tmp = new File(dir, name);
                    name = name.toLowerCase();
                    if (tmp.isDirectory() || 
                        name.endsWith(".java") || name.endsWith(".bsh")) {
                        retValue = true;
                    }
                    return retValue;
                }
            });
            if(files != null && files.length > 0) {
                for(File child : files) {
                    addInputFile(child.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * Encrypts with the library's rule encrypter at the unlimited or standard level. Invoice-audit
     * rules use their own encrypter.
     */
    private static void encrypt(File bshFile, File bsiFile, boolean unlimited, boolean isInvAudit) throws Exception {
        // The tsutil crypt EncryptionLevel is fully qualified below because this class's own
        // EncryptionLevel enum shares its simple name.
        BaseEncrypter encrypter = isInvAudit ? new InvoiceAuditRuleEncrypter() : new StandardRuleEncrypter();
        encrypter.encryptDecryptFile(bshFile, bsiFile, EncryptionOperation.Encrypt, unlimited ?
                com.ixtenor.techserv.tsutil.crypt.EncryptionLevel.UNLIMITED : com.ixtenor.techserv.tsutil.crypt.EncryptionLevel.STANDARD);
    }

    /**
     * The extension test ignores case: "/r/Rule.JAVA" gives "/r/Rule.bsh". Any other extension
     * returns null.
     */
    private static File bshFile(File file) {
        File retValue = null;
        
        String name = file.getName().toLowerCase();
        String ext = null;

        if(name.endsWith(".java")) {
            ext = ".java";
        } else if(name.endsWith(".bsh")) {
            ext = ".bsh";
        }

        if(ext != null) {
            String path = file.getAbsolutePath();
            retValue = new File(path.substring(0, path.length() - ext.length()) + ".bsh");
        }

        return retValue;
    }

    /**
     * Same mapping with a .bsi suffix; "Rule.bsh" gives "Rule.bsi", and other extensions return
     * null.
     */
    private static File bsiFile(File file) {
        File retValue = null;
        
        String name = file.getName().toLowerCase();
        String ext = null;

        if(name.endsWith(".java")) {
            ext = ".java";
        } else if(name.endsWith(".bsh")) {
            ext = ".bsh";
        }

        if(ext != null) {
            String path = file.getAbsolutePath();
            retValue = new File(path.substring(0, path.length() - ext.length()) + ".bsi");
        }

        return retValue;
    }

    private static void info(String msg) {
        if(verbose) {
            System.out.println(msg);
        }
    }

    /**
     * Errors and warnings go to stderr whether or not -v is set.
     */
    private static void error(String msg) {
        System.err.println(msg);
    }

    private static void warning(String msg) {
        System.err.println(msg);
    }

    /**
     * Only null or zero length count as empty; a string of spaces does not.
     */
    private static boolean isEmpty(String value) {
        if(value == null || value.length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Ends the JVM with status 1, as it is reached because of a bad argument.
     */
    private static void usage() {
        usage(1);
    }

    /**
     * Always ends the JVM with the given status.
     */
    private static void usage(int exitStatus) {
        // The help text goes to stdout even when the exit status is 1.
        System.out.println(progName + " Version: " + progVersion);
        System.out.println();
        System.out.println("Usage: javaToBsi [option]... file...");
        System.out.println("  -v             Verbose output");
        System.out.println("  -f             Force creation of the output files (ignore source file times)");
        System.out.println("  -?             Display this help and exit");    
        System.out.println();
        System.out.println("BSH File Generation Options:");
        System.out.println("  -libPath path  Specify path to library for imports");
        System.out.println("  -libPkg pkg    Specify java package for imports");
        System.out.println("  -libVersion v  Specify version of TSUtil library to require");
        System.out.println("  -p proj        Absolute path to the project being built");
        System.out.println();
        System.out.println("BSI File Generation Options:");
        System.out.println("  -noStrip       Don't remove comments and whitespace before encryption");
        System.out.println("  -encryptOnly   No BeanShell file generation; Encrypt existing .bsh files only");
        System.out.println();
        System.out.println("Encryption Strength Options:");
        System.out.println("  -u             Use unlimited encryption strength");
        System.out.println("  -s             Use standard encryption strength");
        System.out.println("  -su            Create both encryption strengths");
        System.out.println("(If none of these are set, the project's .properties file setting will be used)");
        System.out.println();
        
        System.exit(exitStatus);
    }

    private static void setBuildProject(String value) {
        if(!isEmpty(value)) {
            buildProject = new File(value);
            // The project path must be an existing directory, or the run ends with status 1.
            if(!buildProject.isDirectory()) {
                System.err.println("Build project is not an existing directory: " + buildProject);
                usage();
            }
        }
    }

    private static void setBuildType(String value) {
        if(!isEmpty(value)) {
            // Build type names are matched case-insensitively; an unknown name ends the run with
            // status 1.
            if(value.equalsIgnoreCase("Incremental")) {
                buildType = BuildType.Incremental;
            } else if(value.equalsIgnoreCase("Full")) {
                buildType = BuildType.Full;
            } else if(value.equalsIgnoreCase("Auto")) {
                buildType = BuildType.Auto;
            } else if(value.equalsIgnoreCase("Clean")) {
                buildType = BuildType.Clean;
            } else if(value.equalsIgnoreCase("None")) {
                buildType = BuildType.None;
            } else {
                System.err.println("Unrecognized build type: " + value);
                usage();
            }
        }
    }

    /**
     * Carries several messages in one exception, so javaToBsh can print every problem found on a
     * line before stopping.
     */
    static class ErrorList extends Exception {
        private static final long serialVersionUID = -3198800233171202115L;
        /**
         * Backed by an ArrayList, so messages keep the order in which they were added.
         */
        private Collection<String> messages;
        
        public ErrorList() {
            messages = new ArrayList<String>();
        }
        
        public ErrorList(String message) {
            this();
            addMessage(message);
        }
        
        public void addMessage(String message) {
            messages.add(message);
        }
        
        /**
         * Returns the live collection rather than a copy.
         */
        public Collection<String> getMessages() {
            return messages;
        }
        
        public boolean isEmpty() {
            return messages.isEmpty();
        }
    }
}
