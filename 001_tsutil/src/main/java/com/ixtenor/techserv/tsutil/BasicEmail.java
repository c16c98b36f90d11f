/*
 * Builds and sends one email from a template that holds a subject section and a body section, each
 * enclosed between two copies of a delimited tag. Template text comes from a file or a string and
 * is split into a case-insensitive components map keyed by the raw tag names. Token replacers then
 * fill in each section. send() validates the addresses, generates the subject and body, builds a
 * SendEmail sender from the address sets and server settings, and sends HTML or plain text, with
 * attachments when any are held. generateSubject and generateBody load the template file lazily,
 * and only when no template text is held yet.
 */
package com.ixtenor.techserv.tsutil;

import com.ixtenor.util.DarException;
import com.ixtenor.util.email.EmailServerInfo;
import com.ixtenor.util.email.SendEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.io.FileUtils;

/**
 * The email template can contain the following sections which are parsed 
 * according to rawBodyTag and rawSubjectTag. The default tag values are:
 * <ul>
 * <li><b>@EmailSubject@<br>
 * @EmailSubject@</b><br>
 * The subject section. The whole section is converted to a single line 
 * replacing all LineTerminator sequences with a single-space before sending.
 * <li><b>@EmailBody@<br>
 * @EmailBody@</b><br>
 * The email body section. Sent as-is without any reformatting.
 * </ul>
 * <p>All other text in the template is ignored.</p>
 */
public class BasicEmail {    
    
    /**
     * Leaves every setting at its field default; isValidEmailTemplate uses this to test-parse a
     * file without any addresses.
     */
    public BasicEmail() {
    }

    /**
     * Stores only the arguments that are present, and the same replacer serves both subject and
     * body. The template file is remembered but not read here; it is parsed later through
     * loadTemplate on the first generate call. An empty from address leaves the field null, so
     * validate() rejects the send unless the address is set later.
     */
    public BasicEmail(File template, BaseTokenReplacer tokenReplacer, 
                     String fromAddress, Set<String> toAddresses) {
        Log.beginLibTrace();
        
        try {
            
            if(template != null) {
                setTemplateFile(template);
            }
            else {
                Log.debug("Email template is null");
            }
            
            if(tokenReplacer != null) {
                setSubjectTokenReplacer(tokenReplacer);
                setBodyTokenReplacer(tokenReplacer);
            }
            else {
                Log.debug("No token replacer specified");
            }
            
            if(!Util.isEmpty(fromAddress)) {
                setFromAddress(fromAddress);
            }
            else {
                Log.debug("From address is null or empty");
            }
            
            if(toAddresses != null) {
                setToAddressList(toAddresses);
            }
            else {
                Log.debug("To address list is null");
            }
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * The string is parsed into a set before delegating; that parse may throw, which is why this
     * overload declares Exception while the Set overload does not.
     */
    public BasicEmail(File template, BaseTokenReplacer tokenReplacer, 
                     String fromAddress, String toAddressList) throws Exception {
        this(template, tokenReplacer, fromAddress, MailUtil.parseAddressListString(toAddressList));
    }
    
    /**
     * Character class matching a single comma, semicolon or pipe.
     */
    static protected final Pattern addressListDelimiter = Pattern.compile("[,;|]");

    final static protected String tagDelimiter = "@";
    
    public static String getFormattedTag(String tag) throws Exception {
        Util.check(tag, "Raw Tag value");
        return tagDelimiter + tag + tagDelimiter;
    }
    
    /**
     * Created on first access by getComponents; after parsing it holds the extracted subject and
     * body keyed by rawSubjectTag and rawBodyTag.
     */
    protected Map<String, String> components;
    
    /***
     * Email address lists
     */
    protected Set<String> toAddressList;
    /**
     * Like the To set, the CC and BCC sets start null and become an empty HashSet on first get.
     * The getters never return null unless a null set is assigned through a setter.
     */
    protected Set<String> ccAddressList;
    protected Set<String> bccAddressList;
    
    protected String fromAddress;
    
    /**
     * Chooses between sendHtmlEmail and sendTextEmail in sendEmail.
     */
    protected boolean useHtmlFormat;
    
    /**
     * Only takes effect when useHtmlFormat is also true; see
     * convertLineTerminatorsToHtmlLineBreaks().
     */
    protected boolean convertLineTerminatorsToHtmlLineBreaks = true;
    
    /**
     * Maps attachment name to file bytes read at the time the attachment is added. Hashtable
     * accepts no null key, and a second attachment under the same name replaces the first.
     */
    final protected Hashtable<String, byte[]> fileAttachments = new Hashtable<String, byte[]>();
    
    /**
     * When non-empty this text takes priority; templateFile is read only while the text is empty.
     */
    protected String templateText;
    protected File templateFile;
    
    /**
     * Results of generateSubject and generateBody, null until generated. sendHtmlEmail overwrites
     * emailBody in place with the converted text.
     */
    protected String emailSubject;
    protected String emailBody;
    
    protected BaseTokenReplacer subjectTokenReplacer;
    protected BaseTokenReplacer bodyTokenReplacer;
    
    /**
     * Each raw tag builds the delimiter searched for in the template and is also the key under
     * which the section is stored. Change it before loading a template, or the getters look up a
     * key that was never stored.
     */
    private String rawSubjectTag = "EmailSubject";
    private String rawBodyTag = "EmailBody";
    
    /**
     * Built once by createEmailServerInfo on the first getEmailServerInfo call, then reused.
     */
    private EmailServerInfo emailServerInfo;
    
    /**
     * Records the file first, so loadTemplate will not try to read it again once text is present.
     */
    public void loadEmailTemplateFile(File filePath) throws Exception {
        Log.beginLibTrace(filePath);
        
        try {
            Util.check(filePath, "File path");
            Log.debug("Loading template: " +filePath.getName());
            setTemplateFile(filePath);
            
            //Reads the file with the platform default encoding
            Reader rdr = new FileReader(filePath);
            // "#" marks lines to drop after trimming, and false keeps blank lines so the body's
            // spacing survives. readContents closes the BufferedReader, which also closes this
            // FileReader.
            loadEmailTemplateText(readContents(rdr, "#", false));
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Reads every line and re-joins them with Util.newLine(), so the result ends with a separator
     * even when the source's last line did not. An empty commentStr turns comment filtering off.
     * Lines are trimmed only for the two tests; kept lines are appended untrimmed.
     */
    protected String readContents(Reader reader, String commentStr,
                                  boolean ignoreEmptyLines) throws Exception {
        
        String retValue = "";
        Log.beginLibTrace();
        
        BufferedReader br = null;

        try {
            
            Util.check(reader, "Reader object");
            
            if(Util.isEmpty(commentStr)) {
                commentStr = null;
            }

            br = new BufferedReader(reader);

            StringBuilder buf = new StringBuilder();
            String curLine = null;
            while((curLine = br.readLine()) != null) {
                String trimLine = curLine;
                // Trimming is skipped when neither filter is on, since only the tests use the
                // trimmed copy.
                if(ignoreEmptyLines || commentStr != null) {
                    trimLine = curLine.trim();
                }
                // With commentStr "#", the line "   # note" trims to "# note" and is dropped,
                // while "a # b" is kept whole.
                if((ignoreEmptyLines && Util.isEmpty(trimLine)) ||
                   (commentStr != null && trimLine.startsWith(commentStr))) {
                    continue;
                }
                buf.append(curLine).append(Util.newLine());
            }
            retValue = buf.toString();
        }
        finally {
            // Runs even when reading throws, and closing the BufferedReader closes the wrapped
            // reader as well.
            if(br != null) {
                br.close();
            }
            Log.endLibTrace(retValue);
        }
        
        return retValue;
    }

    /**
     * The text is stored first because parseTemplateText reads it back through getTemplateText.
     */
    public void loadEmailTemplateText(String text) throws Exception {
        
        Log.beginLibTrace(text);
        
        try {
            
            setTemplateText(text);
            parseTemplateText();
            
        } finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Clears earlier sections first, so a reload never mixes old and new values. Empty text leaves
     * the map empty, and the subject and body getters then return null. Non-empty text missing
     * either tag pair makes extractSection throw RuleError. The subject is extracted first, so if
     * the body fails the new subject is already stored.
     */
    protected void parseTemplateText() throws Exception {
        
        Log.beginLibTrace();
        
        try {
            getComponents().clear();
            
            if(!Util.isEmpty(getTemplateText())) {
                setTemplateSubject(extractSection(getTemplateText(), subjectTag()));
                setTemplateBody(extractSection(getTemplateText(),  bodyTag()));
            }
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * @return Raw body text tag embedded in the email template
     * @throws Exception
     */
    public String bodyTag() throws Exception {
        return getFormattedTag(rawBodyTag);
    }
    
    /**
     * @return Raw subject line tag embedded in the email template
     * @throws Exception
     */
    public String subjectTag() throws Exception {
        return getFormattedTag(rawSubjectTag);
    }
    
    /**
     * Finds the first occurrence of the tag, skips one line terminator right after it, and returns
     * everything up to the next occurrence. Example: in "x@EmailBody@\nHi\n@EmailBody@", the start
     * is 1 plus 11, giving 12. Skipping the "\n" gives 13, the end tag is found at 16, and "Hi\n"
     * is returned.
     */
    protected static String extractSection(String text, String tag) throws Exception {
        
        String retValue = "";
        
        Log.beginLibTrace(new StringBuilder()
                            .append("Text: ").append(text)
                            .append(", Tag: ").append(tag).toString());
        
        try {
            Util.check(text, "Text value");
            Util.check(tag, "Tag value");
            
            int begPos = text.indexOf(tag);
            if(begPos == -1) {
                throw new RuleError("Section start tag not found in " +
                                    "email template file: " +tag);
            }
            
            begPos += tag.length();
            
            if(begPos > 0) {
                Matcher m = Util.newLinePattern().matcher(text.substring(begPos));
                // lookingAt anchors at the start of the remaining text, so only a terminator
                // directly after the tag is skipped; a second blank line stays in the section.
                if(m.lookingAt()) {
                    begPos += m.end();
                }
            }
            
            // The search resumes after the start tag, so the start occurrence can never serve as
            // the end; any third occurrence is ignored.
            int endPos = text.indexOf(tag, begPos);
            if(endPos == -1) {
                throw new RuleError("Matching section end tag not found in " +
                                    "email template file: " +tag);
            }
            
            retValue = text.substring(begPos, endPos);
            
        }
        finally {
            Log.endLibTrace(retValue);
        }
        
        return retValue;
    }
    
    /**
     * Order matters. validate() replaces the address values before createEmailSender reads them.
     * generateSubject runs first, so getFormattedSubject returns the fresh subject. generateBody
     * fills emailBody before sendEmail sends it.
     */
    public void send() throws Exception {
        
        Log.beginLibTrace();
        
        try {
            
            validate();
            generateSubject();
            generateBody();
            
            SendEmail sendEmail = createEmailSender();
            sendEmail(sendEmail);
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Text set through loadEmailTemplateText wins over the file. Once non-empty text is loaded,
     * later generate calls do not read the file again.
     */
    protected void loadTemplate() throws Exception {
        if(Util.isEmpty(getTemplateText()) && getTemplateFile() != null) {
            loadEmailTemplateFile(getTemplateFile());
        }
    }
    
    /**
     * A failure from the actual send is logged and rethrown, as are errors from validate() and
     * the generate calls.
     */
    protected void sendEmail(SendEmail sendEmail) throws Exception {
        
        Log.beginLibTrace();
        try {
            
            Util.check(sendEmail, "Sender object");
            
            // The success line is logged only when the chosen sender returns without throwing.
            if(useHtmlFormat()) {
                sendHtmlEmail(sendEmail);
            }
            else {
                sendTextEmail(sendEmail);
            }
            
            Log.debug(new StringBuilder().append("Email to ").append(getToAddressList()).append(", Success").toString());
        }
        catch(Exception e) {
            Log.debug(new StringBuilder().append("Email to ").append(getToAddressList())
                                                           .append(", FAILED: ")
                                                           .append(Util.getMessage(e))
                                                           .toString());
            throw e;
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Any Throwable, Errors included, is wrapped in RuleError. A DarException that has a cause is
     * unwrapped one level, so the RuleError carries the underlying failure.
     */
    protected void sendHtmlEmail(SendEmail sendEmail) throws RuleError {
        
        Log.beginLibTrace();
        
        try {
            
            Hashtable<String, byte[]> attachments = getFileAttachments();
            
            if(convertLineTerminatorsToHtmlLineBreaks()) {
                // Overwrites the emailBody field, so getFormattedBody afterwards returns the text
                // with <br/> tags.
                emailBody = emailBody.replaceAll(Util.newLineRegex(), "<br/>");
            }
            
            // An empty attachment table selects the plain HTML call; otherwise the whole table
            // goes to the attachment variant.
            if(Util.isEmpty(attachments)) {
                Log.debug("Attempting to send HTML format email");
                sendEmail.sendHtml(emailBody);
            }
            else {
                Log.debug("Attempting to send HTML format email with attachments");
                sendEmail.sendHtmlAttachments(emailBody, attachments);
            }
        }
        catch(Throwable e) {
            
            Throwable failure = e;
            
            //Unwrap a DarException to its cause
            if((failure instanceof DarException)
                && failure.getCause() != null) {
                failure = failure.getCause();
            }
            
            throw new RuleError(failure);
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Mirrors sendHtmlEmail, including the DarException unwrapping, but sends the body without any
     * line-break conversion.
     */
    protected void sendTextEmail(SendEmail sendEmail) throws RuleError {
        
        Log.beginLibTrace();
        
        try {
            
            Hashtable<String, byte[]> attachments = getFileAttachments();
            
            if(Util.isEmpty(attachments)) {
                Log.debug("Attempting to send plain text format email");
                sendEmail.sendText(emailBody);
            }
            else {
                Log.debug("Attempting to send plain text format email with attachments");
                sendEmail.sendAttachments(emailBody, getFileAttachments());
            }
        }
        catch(Throwable e) {
            
            Throwable failure = e;
            
            //Unwrap a DarException to its cause
            if((failure instanceof DarException)
                && failure.getCause() != null) {
                failure = failure.getCause();
            }
            
            throw new RuleError(failure);
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * A non-empty GlobalToAddressOverride property sends the mail only to that value and leaves CC
     * and BCC null, bypassing all three sets. Otherwise each non-empty set becomes a
     * comma-separated string, and an empty set gives null for that field.
     */
    protected SendEmail createEmailSender() throws Exception {
        
        SendEmail retValue = null;
        Log.beginLibTrace();
        
        try {
            
            String overrideAddr = RuleContext
                                    .getCurrent()
                                    .getPropertyMgr()
                                    .getStringProperty("GlobalToAddressOverride");
            
            String toAddressStr = null;
            String ccAddressStr = null;
            String bccAddressStr = null;
            
            if(Util.isEmpty(overrideAddr)) {
                Set<String> list = getToAddressList();
                if(!Util.isEmpty(list)) {
                   toAddressStr = Convert.toCommaSeparatedString(list); 
                }
                else {
                    Log.debug("To Address List is empty");
                }

                list = getCcAddressList();
                if(!Util.isEmpty(list)) {
                   ccAddressStr = Convert.toCommaSeparatedString(list); 
                }
                else {
                    Log.debug("CC Address List is empty");
                }
                
                list = getBccAddressList();
                if(!Util.isEmpty(list)) {
                   bccAddressStr = Convert.toCommaSeparatedString(list); 
                }
                else {
                    Log.debug("BCC Address List is empty");
                }
            }
            else {
                toAddressStr = overrideAddr;
            }
            
            // Within send() the subject was already generated, so this reuses it; server settings
            // come from the cache or are built now.
            retValue = new SendEmail(getFromAddress(), 
                                     toAddressStr, 
                                     getFormattedSubject(), 
                                     getEmailServerInfo());
            
            retValue.setCc(ccAddressStr);
            retValue.setBcc(bccAddressStr);
        }
        finally {
            Log.endLibTrace(retValue);
        }
        
        return retValue;
    }
    
    /**
     * Loads the template if needed, replaces tokens in the subject section, then turns each line
     * terminator into a space and trims. For example, a subject section "Hello\nWorld\n" becomes
     * "Hello World".
     */
    public String generateSubject() throws Exception {
        loadTemplate();
        emailSubject = replaceTokens(rawSubjectTag, getTemplateSubject()).replaceAll(Util.newLineRegex(), " ").trim();
        return emailSubject;
    }
    
    /**
     * The body is only token-replaced here; HTML line-break conversion happens later at send time.
     */
    public String generateBody() throws Exception {
        loadTemplate();
        emailBody = replaceTokens(rawBodyTag, getTemplateBody());
        return emailBody;
    }
    
    /**
     * All three checks run before any address is rewritten: server-side email must be enabled, at
     * least one of the three sets must be non-empty, and a from address must be present. The
     * validated results then replace the stored values, so later reads see whatever MailUtil
     * returns.
     */
    protected void validate() throws Exception {
        if (!MailUtil.isServerSideEmailingEnabled()) {
            throw new RuleError("Unable to send error notification. Server-side email not enabled in Suite Manager.");
        }
        if (Util.isEmpty(getToAddressList()) && Util.isEmpty(getCcAddressList()) && Util.isEmpty(getBccAddressList())) {
            throw new RuleError("At least one destination address is required");
        }
        if (Util.isEmpty(getFromAddress())) {
            throw new RuleError("From address must be set");
        }

        setFromAddress(MailUtil.validateAddress(getFromAddress()));

        setToAddressList(MailUtil.validateAddresses(getToAddressList()));
        setCcAddressList(MailUtil.validateAddresses(getCcAddressList()));
        setBccAddressList(MailUtil.validateAddresses(getBccAddressList()));

        Log.debug("Email settings validated successfully");
    }
    
    /**
     * Returns true when a fresh instance reads the file and finds both tag pairs. Any exception,
     * such as a missing file or a missing tag, gives false. A file whose text is empty also
     * passes, because empty text is not parsed.
     */
    public static boolean isValidEmailTemplate(File filePath) {
        
        boolean retValue = false;
        Log.beginLibTrace();
        
        try {
            new BasicEmail().loadEmailTemplateFile(filePath);
            retValue = true;
        }
        catch(Exception e) {
            //ignore.
        }
        finally {
            Log.endLibTrace(retValue);
        }
        
        return retValue;
    }
    
    /**
     * Picks a replacer by comparing sectionTag with the raw tags, ignoring case. If both raw tags
     * were equal, both replacers would run and the subject result would be kept. With no matching
     * replacer the section comes back unchanged, and null becomes "".
     */
    protected String replaceTokens(String sectionTag, String sectionText) throws Exception {
        
        String retValue = sectionText;
        if(retValue == null) {
            retValue = "";
        }
        
        Util.check(sectionTag, "Section Tag");
        
        if(bodyTokenReplacer != null
            && sectionTag.equalsIgnoreCase(rawBodyTag)) {
            retValue = bodyTokenReplacer.replaceTokens(sectionText);
        }
        
        if(subjectTokenReplacer != null
            && sectionTag.equalsIgnoreCase(rawSubjectTag)) {
            retValue = subjectTokenReplacer.replaceTokens(sectionText);
        }
        
        return retValue;
    }
    
    /***
     * Properties
     */
    
    public boolean useHtmlFormat() {
        return useHtmlFormat;
    }
    
    public void setUseHtmlFormat(boolean newValue) {
        useHtmlFormat = newValue;
    }

    /**
     * Returns true only if using HTML format and 
     * convertLineTerminatorsToHtmlLineBreaks is set to true (which it is by default)
     * @return
     */
    public boolean convertLineTerminatorsToHtmlLineBreaks() {
        if(useHtmlFormat && convertLineTerminatorsToHtmlLineBreaks) {
            return true;
        }
        else {
            return false;
        }
    }

    /**If useHtmlFormat is true, "\n" will be converted to "<br/>".
     * Note BasicEmail ships with this set to true.
     * @param convertLineTerminatorsToHtmlLineBreaks
     */
    public void setConvertLineTerminatorsToHtmlLineBreaks(
            boolean convertLineTerminatorsToHtmlLineBreaks) {
        this.convertLineTerminatorsToHtmlLineBreaks = convertLineTerminatorsToHtmlLineBreaks;
    }
    
    /**
     * Uses the file's own name as the attachment name; a null file is logged and skipped.
     */
    public void addFileAttachment(File file) {
        Log.beginLibTrace(file);
        try {
            if(file != null) {
                addFileAttachment(file, file.getName());
            }
            else {
                Log.debug("File is null");
            }
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * Reads the whole file into memory now. A null or unreadable file is logged as an error, and
     * an IOException is logged, rather than thrown, so callers get no signal beyond the log.
     */
    public void addFileAttachment(File file, String attachmentName) {
        Log.beginLibTrace(new StringBuilder().append("File: ").append(file)
                                             .append(", Name: ").append(attachmentName).toString());
        try {
            if(file != null && Paths.isReadableFile(file)) {
                fileAttachments.put(attachmentName, FileUtils.readFileToByteArray(file));
            }
            else {
                Log.error("File is null, doesn't exist, or is not readable: " +file);
            }
        }
        catch (IOException e) {
            Log.exception(e);
        }
        finally {
            Log.endLibTrace();
        }
    }
    
    /**
     * A null or empty array does nothing; each entry goes through the single-file method, which
     * skips nulls.
     */
    public void addFileAttachments(File[] files) {
        if(!Util.isEmpty(files)) {
            for(File file : files) {
                addFileAttachment(file);
            }
        }
    }
    
    /**
     * Copies the collection into an array and reuses the array path; a null collection does
     * nothing.
     */
    public void addFileAttachments(Collection<File> files) {
        if(files != null) {
            addFileAttachments(files.toArray(new File[]{}));
        }
    }
    
    /**
     * Returns the live table, so callers can add or remove attachments directly.
     */
    public Hashtable<String, byte[]> getFileAttachments() {
        return fileAttachments;
    }

    public Set<String> getToAddressList() {
        if(toAddressList == null) {
            setToAddressList(new HashSet<String>());
        }
        return toAddressList;
    }
    
    /**
     * The String overloads parse the string and replace the contents of the existing set. The Set
     * overload instead swaps in the caller's set object itself.
     */
    public void setToAddressList(String addrList) throws Exception {
        setAddressList(getToAddressList(), addrList, false);
    }

    public void setToAddressList(Set<String> newValue) {
        this.toAddressList = newValue;
    }
    
    /**
     * Appends the parsed addresses, and duplicates merge because the target is a set.
     */
    public void addToAddress(String addrList) throws Exception {
        setAddressList(getToAddressList(), addrList, true);
    }
    
    public Set<String> getCcAddressList() {
        if(ccAddressList == null) {
            setCcAddressList(new HashSet<String>());
        }
        return ccAddressList;
    }

    public void setCcAddressList(String addrList) throws Exception {
        setAddressList(getCcAddressList(), addrList, false);
    }

    public void setCcAddressList(Set<String> newValue) {
        this.ccAddressList = newValue;
    }
    
    public void addCcAddress(String addrList) throws Exception {
        setAddressList(getCcAddressList(), addrList, true);
    }
    
    public Set<String> getBccAddressList() {
        if(bccAddressList == null) {
            setBccAddressList(new HashSet<String>());
        }
        return bccAddressList;
    }

    public void setBccAddressList(String addrList) throws Exception {
        setAddressList(getBccAddressList(), addrList, false);
    }

    public void setBccAddressList(Set<String> newValue) {
        this.bccAddressList = newValue;
    }
    
    public void addBccAddress(String addr) throws Exception {
        setAddressList(getBccAddressList(), addr, true);
    }
    
    /**
     * When append is false the set is cleared first, even if addrList is empty, so an empty string
     * empties the list. Example: with {a} held and a string parsing to {b, c}, replacing gives {b,
     * c} and appending gives {a, b, c}. Empty parsed entries are skipped.
     */
    protected void setAddressList(Set<String> set, String addrList, boolean append) throws Exception {
        
        Log.beginLibTrace(
                new StringBuilder().append("Set: ").append(set)
                                   .append(", AddrList: ").append(addrList)
                                   .append(", Append: ").append(append)
                                   .toString()
                );

        try {
            if (set != null) {
                if (!append) set.clear();
                if (!Util.isEmpty(addrList)) {
                    Set<String> tmp = MailUtil.parseAddressListString(addrList);
                    for (String addr : tmp) {
                        if(!Util.isEmpty(addr)) {
                            set.add(addr);
                        }
                        else {
                            Log.debug("Empty email address ignored");
                        }
                    }
                }
            }
            else {
                Log.debug("Set is null");
            }
            
        } finally {
            Log.endLibTrace();
        }
    }
    
    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String newValue) {
        fromAddress = newValue;
    }
    
    /**
     * Commons CaseInsensitiveMap lowercases String keys, so section lookups match whatever the
     * case of the raw tag.
     */
    public Map<String, String> getComponents() {
        if(components == null) {
            components = new CaseInsensitiveMap();
        }
        return components;
    }

    public void setComponents(Map<String, String> newValue) {
        components = newValue;
    }
    
    public String getTemplateText() {
        return templateText;
    }

    public void setTemplateText(String newValue) {
        templateText = newValue;
    }
    
    
    public File getTemplateFile() {
        return templateFile;
    }

    public void setTemplateFile(File newValue) {
        templateFile = newValue;
    }
    
    /**
     * Null until a template with text has been parsed.
     */
    public String getTemplateSubject() {
        return getComponents().get(rawSubjectTag);
    }

    /**
     * The value passes through Util.trimToEmpty before storing, so whitespace around the section,
     * including the terminator before the end tag, is not kept.
     */
    public void setTemplateSubject(String newValue) {
        getComponents().put(rawSubjectTag, Util.trimToEmpty(newValue));
    }

    public String getTemplateBody() {
        return getComponents().get(rawBodyTag);
    }

    public void setTemplateBody(String newValue) {
        getComponents().put(rawBodyTag, Util.trimToEmpty(newValue));
    }    
    
    public BaseTokenReplacer getSubjectTokenReplacer() {
        return subjectTokenReplacer;
    }

    public void setSubjectTokenReplacer(BaseTokenReplacer newValue) {
        this.subjectTokenReplacer = newValue;
    }
    
    public BaseTokenReplacer getBodyTokenReplacer() {
        return bodyTokenReplacer;
    }

    public void setBodyTokenReplacer(BaseTokenReplacer newValue) {
        this.bodyTokenReplacer = newValue;
    }

    public String getRawSubjectTag() {
        return rawSubjectTag;
    }

    /**
     * Alters both the delimiter searched for and the components key, so set it before loading the
     * template.
     */
    public void setRawSubjectTag(String rawSubjectTag) {
        this.rawSubjectTag = rawSubjectTag;
    }

    public String getRawBodyTag() {
        return rawBodyTag;
    }

    public void setRawBodyTag(String rawBodyTag) {
        this.rawBodyTag = rawBodyTag;
    }
    
    /**
     * Generates the body only on the first call; later template or token changes show up only
     * after generateBody runs again.
     */
    public String getFormattedBody() throws Exception {
        if(emailBody == null) {
            generateBody();
        }
        return emailBody;
    }

    public String getFormattedSubject() throws Exception {
        if(emailSubject == null) {
            generateSubject();
        }
        return emailSubject;
    }

    public EmailServerInfo getEmailServerInfo() throws Exception {
        if(emailServerInfo == null) {
            emailServerInfo = createEmailServerInfo();
        }
        return emailServerInfo;
    }
    
    /**
     * Test-server properties take precedence: a non-empty TestEmailServer.Host builds the settings
     * directly. Authentication is switched on only when both the login and the password are
     * non-empty. Otherwise the settings come from EmailServerInfo.getEmailServerInfo with the user
     * data. Debug logging shows host, authentication flag and login, but not the password.
     */
    protected EmailServerInfo createEmailServerInfo() throws Exception {
        
        EmailServerInfo retValue = null;
        PropertyMgr propMgr = RuleContext.getCurrent().getPropertyMgr();
        
        // A null property manager skips the test-server settings and falls through to the
        // user-data lookup.
        if(propMgr != null) {
            
            String server = propMgr.getStringProperty("TestEmailServer.Host");
            if(!Util.isEmpty(server)) {
                retValue = new EmailServerInfo();
                retValue.setEmailServerAddress(server);
                
                String userLogin = propMgr.getStringProperty("TestEmailServer.UserLogin");
                String password = propMgr.getStringProperty("TestEmailServer.UserPassword");
                
                if(!Util.isEmpty(userLogin) && !Util.isEmpty(password)) {
                    retValue.setNeedAuthentication(true);
                    retValue.setEmailServerLogin(userLogin);
                    retValue.setEmailServerPassword(password);
                }
            }
        }
            
        if(retValue == null) {
            retValue = EmailServerInfo.getEmailServerInfo(Util.getUserData());
        }
        
        if(Log.mailDebug()){
            Log.debug(new StringBuilder().append("Email Server: ").append(retValue.getEmailServerAddress()).toString());
            Log.debug(new StringBuilder().append("Authentication: ").append(Boolean.toString(retValue.isNeedAuthentication())).toString());
            Log.debug(new StringBuilder().append("Server Login: ").append(retValue.getEmailServerLogin()).toString());
        }
        
        return retValue;
    }

    /**
     * Replaces the cached settings; setting null makes the next getEmailServerInfo build them
     * again.
     */
    public void setEmailServerInfo(EmailServerInfo emailServerInfo) {
        this.emailServerInfo = emailServerInfo;
    }
}
