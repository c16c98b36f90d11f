package com.ixtenor.techserv.tsutil.email;

import com.ixtenor.techserv.tsutil.Convert;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.PathStatus;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.PropertyMgr;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.error.RuleErrorList;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.util.DarException;
import com.ixtenor.util.email.EmailServerInfo;
import com.ixtenor.util.email.SendEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
 * The Class BasicEmail.
 */
public class BasicEmail {

    /** The address list delimiter. */
    protected static final Pattern addressListDelimiter = Pattern.compile("[,;|]");
    /** The tag delimiter. */
    protected static final String tagDelimiter = "@";

    /** The components. */
    protected Map<String, String> components;
    /** The to address list. */
    protected Set<String> toAddressList;
    /** The cc address list. */
    protected Set<String> ccAddressList;
    /** The bcc address list. */
    protected Set<String> bccAddressList;
    /** The from address. */
    protected String fromAddress;
    /** The use html format. */
    protected boolean useHtmlFormat;
    
    /** line terminators are converted to &lt;br/&gt; */
    protected boolean convertLineTerminatorsToHtmlLineBreaks = true;

    /** The file attachments. */
    protected final Hashtable<String, byte[]> fileAttachments = new Hashtable<String, byte[]>();


    /** The template text. */
    protected String templateText;
    /** The template file. */
    protected File templateFile;

    /** The email subject. */
    protected String emailSubject;
    /** The email body. */
    protected String emailBody;

    /** The subject token replacer. */
    protected BaseTokenReplacer subjectTokenReplacer;
    /** The body token replacer. */
    protected BaseTokenReplacer bodyTokenReplacer;

    /** The raw subject tag. */
    private String rawSubjectTag = "EmailSubject";

    /** The raw body tag. */
    private String rawBodyTag = "EmailBody";

    /**
     * Created lazily by getEmailServerInfo.
     */
    private EmailServerInfo emailServerInfo;

    /**
     * No addresses, template or replacers are set. Callers must set them before send(), or
     * validate() rejects the message.
     */
    public BasicEmail() {
    }

    /** 
     * Email can be sent with only the essential settings with this constructor. 
     * @param template
     * @param tokenReplacer
     * @param fromAddress
     * @param toAddresses
     */
    public BasicEmail(File template, BaseTokenReplacer tokenReplacer, String fromAddress, Set<String> toAddresses) {
        Log.beginLibTrace();
        try {
            // The template file is only recorded here. Its contents are read on first generation
            // through loadTemplate.
            if(template !=null)
                setTemplateFile(template);
            else Log.debug("Email template is null");
            // One replacer serves both the subject and the body.
            if(tokenReplacer != null) {
                setSubjectTokenReplacer(tokenReplacer);
                setBodyTokenReplacer(tokenReplacer);
            }
            else {
                Log.debug("No token replacer specified");
            }
            if(!Util.isEmpty(fromAddress))
                setFromAddress(fromAddress);
            else Log.debug("From address is null or empty");
            if(toAddresses != null) 
                setToAddressList(toAddresses);
            else Log.debug("To address list is null");
        }
        finally { 
            Log.endLibTrace();
        }
    }

    public BasicEmail(File template, BaseTokenReplacer tokenReplacer, String fromAddress, String toAddressList) throws Exception {
        // The address string is parsed into a set before delegating, so the same null and empty
        // handling applies.
        this(template, tokenReplacer, fromAddress, MailUtil.parseAddressListString(toAddressList));
    }

    /** 
     * @param tag - Raw tag value
     * @return formatted tag ("@value@")
     * @throws Exception
     */
    public static String getFormattedTag(String tag) throws Exception {
        Util.check(tag, "Raw Tag value");
        // For example, "EmailBody" becomes "@EmailBody@".
        return tagDelimiter+tag+tagDelimiter;
    }


    /**
     * Save the file contents into a template.
     * 
     * @param filePath the file path
     * @throws Exception the exception
     */
    public void loadEmailTemplateFile(File filePath) throws Exception {
        Log.beginLibTrace(filePath);
        try {
            Util.check(filePath, "File path");
            Log.debug("Loading template: "+ filePath.getName());
            setTemplateFile(filePath);
            Reader rdr = new FileReader(filePath);
            // Lines beginning with "#" are dropped, but blank lines are kept because
            // ignoreEmptyLines is false.
            loadEmailTemplateText(readContents(rdr, "#", false));
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Reads the contents.
     * 
     * @param reader the reader
     * @param commentStr the comment str
     * @param ignoreEmptyLines the ignore empty lines
     * @return the string
     * @throws Exception the exception
     */
    protected String readContents(Reader reader, String commentStr, boolean ignoreEmptyLines) throws Exception {
        String retValue = "";
        Log.beginLibTrace();
        BufferedReader br = null;
        try {
            Util.check(reader, "Reader object");
            if(Util.isEmpty(commentStr)) 
                commentStr=null;
            br = new BufferedReader(reader);            
            StringBuilder buf = new StringBuilder();
            String curLine = null;
            // Comment detection uses the trimmed line, so indented "#" lines are dropped as well.
            // Kept lines are appended untrimmed, and every kept line, including the last, gets
            // Util.newLine().
            while((curLine = br.readLine()) != null) {
                String trimLine = curLine;
                if(ignoreEmptyLines || commentStr != null)
                    trimLine = curLine.trim();
                //check conditions and add line as necessary
                if ((ignoreEmptyLines && Util.isEmpty(trimLine)) 
                        || ((commentStr != null) && trimLine.startsWith(commentStr))) {
                    continue;
                }
                else {
                    buf.append(curLine + Util.newLine());
                }
            }
            retValue = buf.toString();
        }
        finally {
            if(br != null) br.close();
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /** Save text into a template. */
    public void loadEmailTemplateText(String text) throws Exception {
        Log.beginLibTrace(text);
        try {
            setTemplateText(text);
            parseTemplateText();
        }
        finally {
            Log.endLibTrace();
        }
    }

    /** If the template text is not empty, parse the text & update the components. */
    protected void parseTemplateText() throws Exception {
        Log.beginLibTrace();
        try {
            // Components are cleared first, so empty template text leaves the subject and body
            // unset. If the body section is missing, the subject stays stored and the RuleError
            // from extractSection propagates.
            getComponents().clear();
            if(!Util.isEmpty(getTemplateText())) {
                // The subject is extracted before the body, so a template missing the subject tag
                // fails before the body is looked at.
                setTemplateSubject(extractSection(getTemplateText(), subjectTag()));
                setTemplateBody(extractSection(getTemplateText(), bodyTag()));
            }
        }
        finally {
            Log.endLibTrace();
        }
    }

    /** @return the basic body tag ("@EmailBody@") */
    public String bodyTag() throws Exception {
        return getFormattedTag(rawBodyTag);
    }

    /** @return the basic subject tag ("@EmailSubject@") */
    public String subjectTag() throws Exception {
        return getFormattedTag(rawSubjectTag);
    }

    /**
     * Extracts a section of the template text.
     * 
     * @param text the text
     * @param tag the tag
     * @return the string
     * @throws Exception the exception
     */
    protected static String extractSection(String text, String tag) throws Exception {
        String retValue = "";
        Log.beginLibTrace("Text: "+text+", Tag: "+tag);
        try {
            Util.check(text, "Text value");
            Util.check(tag, "Tag value");
            // The same tag both opens and closes a section. With tag "@EmailSubject@" (14 chars)
            // and text "@EmailSubject@\nHello@EmailSubject@", begPos becomes 14 and then 15 past
            // the newline, the closing tag is found at 20, and the result is "Hello".
            int begPos = text.indexOf(tag);
            if(begPos == -1)
                throw new RuleError("Section start tag not found in email template file: "+tag);
            begPos+= tag.length();  
            if(begPos > 0) {
                // One line terminator directly after the opening tag is skipped, so a section
                // written on the line below its tag does not begin with a blank line.
                Matcher m = Util.newLinePattern().matcher(text.substring(begPos));
                if(m.lookingAt()) {
                    begPos+=m.end();
                }
            }
            // The search for the closing tag starts after the opening one, so the opening
            // occurrence is never matched as its own end.
            int endPos = text.indexOf(tag, begPos);
            if(endPos == -1)
                throw new RuleError("Matching section end tag not found in email template file: "+tag);
            retValue = text.substring(begPos, endPos);
        }
        finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Validates the settings, generates the subject and body, and sends the email.
     * 
     * @throws Exception the exception
     */
    public void send() throws Exception {
        Log.beginLibTrace();
        try {
            // Validation runs first so the addresses it rewrites are the ones the sender gets. The
            // subject and body must both be generated before delivery, because sendHtmlEmail and
            // sendTextEmail read the emailBody field directly and it is null until generateBody
            // runs.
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
     * Load template.
     * 
     * @throws Exception the exception
     */
    protected void loadTemplate() throws Exception {
        // The file is read only when no template text is present, so text loaded directly takes
        // precedence over a template file. Once loaded, repeated generate calls do not reread the
        // file.
        if(Util.isEmpty(getTemplateText()) && getTemplateFile() != null) {
            loadEmailTemplateFile(getTemplateFile());
        }
    }

    /**
     * Send email to the SendEmail object.
     * 
     * @param sendEmail the send email
     * @throws Exception a delivery failure, after it is logged
     */
    protected void sendEmail(SendEmail sendEmail) throws Exception {
        Log.beginLibTrace();
        try {
            Util.check(sendEmail, "Sender object");
            if (useHtmlFormat()) {
                sendHtmlEmail(sendEmail);
            }
            else {
                sendTextEmail(sendEmail);
            }
            // A failure during delivery is logged below and rethrown, so send() returns normally
            // only when the mail went out.
            Log.debug("Email to "+getToAddressList()+", Success");
        }
        catch (Exception e2) {
            Log.debug("Email to "+getToAddressList()+", FAILED: "+Util.getMessage(e2));
            throw e2;
        }
        finally {
            Log.endLibTrace();
        }
    }

    protected void sendHtmlEmail(SendEmail sendEmail) throws RuleError {
        Log.beginLibTrace();
        try {
            Hashtable<String, byte[]> attachments = getFileAttachments();
            // Conversion happens only when HTML format is on and conversion is enabled. Conversion
            // is enabled by default, but HTML is not.
            if(convertLineTerminatorsToHtmlLineBreaks())
            {
                // This overwrites the emailBody field itself, so getFormattedBody returns the
                // converted text after an HTML send. A second call finds no line terminators left
                // and changes nothing.
                emailBody = emailBody.replaceAll(Util.newLineRegex(), "<br/>");
            }
            if(Util.isEmpty(attachments)) {
                Log.debug("Attempting to send HTML format email");
                sendEmail.sendHtml(emailBody);
            }
            else {
                Log.debug("Attempting to send HTML format email with attachments");
                sendEmail.sendHtmlAttachments(emailBody, attachments);
            }
        }
        catch(Throwable ex) {
            // A DarException's cause is unwrapped one level, so the RuleError carries the
            // underlying failure. Any other Throwable, including Errors, is wrapped as it is.
            if(ex instanceof DarException && ex.getCause() != null) {
                ex = ex.getCause();
            }
            throw new RuleError(ex);
        }
        finally {
            Log.endLibTrace();
        }
    }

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
                // This is the same map that was checked above.
                sendEmail.sendAttachments(emailBody, getFileAttachments());
            }
        }
        catch(Throwable ex) {
            if(ex instanceof DarException && ex.getCause() != null) {
                ex = ex.getCause();
            }
            throw new RuleError(ex);
        }
        finally {
            Log.endLibTrace();
        }
    }


    /**
     * Try to load SendEmail object using the common email settings.
     * 
     * @return the generated sendEmail object
     * @throws Exception the exception
     */
    protected SendEmail createEmailSender() throws Exception {
        SendEmail retValue = null;
        Log.beginLibTrace();
        try {
            String overrideAddr = Util.globalToAddressOverride();
            String toAddressStr = null;
            String ccAddressStr = null;
            String bccAddressStr = null;
            if(Util.isEmpty(overrideAddr)) {
                Set<String> list = getToAddressList();
                if(!Util.isEmpty(list)) {
                    toAddressStr = Convert.toCommaSeparatedString(list);                    
                }
                else Log.debug("To Address List is empty");
                list = getCcAddressList();
                if(!Util.isEmpty(list)) {
                    ccAddressStr = Convert.toCommaSeparatedString(list);                    
                }
                else Log.debug("CC Address List is empty");
                list = getBccAddressList();
                if(!Util.isEmpty(list)) {
                    bccAddressStr = Convert.toCommaSeparatedString(list);  
                }
                else Log.debug("BCC Address List is empty");
            }
            else {
                // The override replaces every recipient. The cc and bcc strings stay null, so the
                // list contents are ignored. validate() still requires at least one list to be
                // non-empty.
                toAddressStr = overrideAddr;
            }
            // getFormattedSubject reuses the subject that send() already generated, and only
            // generates one when this is called on its own.
            retValue = new SendEmail(getFromAddress(), toAddressStr, getFormattedSubject(), getEmailServerInfo());   
            retValue.setCc(ccAddressStr);
            retValue.setBcc(bccAddressStr);
        }
        finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Generate a subject from the component fields by replacing the tokens with actual values
     * (ensuring that line-breaks are not present).
     * 
     * 
     */
    public String generateSubject() throws Exception {
        loadTemplate();
        // Line terminators become single spaces and the ends are trimmed, e.g. "Order
        // 12\nshipped\n" becomes "Order 12 shipped".
        emailSubject = replaceTokens(rawSubjectTag, getTemplateSubject()).replaceAll(Util.newLineRegex(), " ").trim();
        return emailSubject;
    }

    /**
     * Generate a body from the component fields by replacing the tokens with actual values.
     * 
     * 
     * @throws Exception the exception
     */
    public String generateBody() throws Exception {
        loadTemplate();
        emailBody = replaceTokens(rawBodyTag, getTemplateBody());
        return emailBody;
    }

    /**
     * Thorough validation of the basic email object. Checks that server-side email is enabled
     * and that the required addresses are set. Also re-formats the from and destination addresses.
     * 
     * @throws Exception the exception
     */
    protected void validate() throws Exception {
        //server-side setting:
        if(!MailUtil.isServerSideEmailingEnabled()) 
            throw new RuleError("Unable to send error notification. Server-side email not enabled in Suite Manager.");
        //addresses:
        if(Util.isEmpty(getToAddressList()) 
                && Util.isEmpty(getCcAddressList()) 
                && Util.isEmpty(getBccAddressList()))
            throw new RuleError("At least one destination address is required");
        // Checked here so that a null or empty from address never reaches
        // MailUtil.validateAddress.
        if(Util.isEmpty(getFromAddress()))
            throw new RuleError("From address must be set");
        // The values returned by MailUtil replace the stored address and sets, so later getters
        // return the validated forms.
        setFromAddress(MailUtil.validateAddress(getFromAddress()));
        setToAddressList(MailUtil.validateAddresses(getToAddressList()));
        setCcAddressList(MailUtil.validateAddresses(getCcAddressList()));
        setBccAddressList(MailUtil.validateAddresses(getBccAddressList()));
        Log.debug("Email settings validated successfully");
    }

    /**
     * Determine if the specified file is a valid email template by attempting to load it into an
     * email object.
     * 
     * @param filePath the file path
     * @return whether the file is a valid email template
     */
    public static boolean isValidEmailTemplate(File filePath) {
        boolean retValue = false;
        Log.beginLibTrace();
        try {
            // A bare instance is enough here because loading touches only the template and
            // components, not addresses or server settings.
            new BasicEmail().loadEmailTemplateFile(filePath);
            retValue = true;
        }
        catch(Exception e) {
            // The finally block still runs and logs false. A file passes only if it reads and
            // contains both the subject and body sections.
            return retValue;
        }
        finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * Replace tokens using the token replacer specified by the section tag. Does not trim the text.
     * 
     * @param sectionTag the section tag
     * @param sectionText the section text
     * @return the string
     * @throws Exception the exception
     */
    protected String replaceTokens(String sectionTag, String sectionText) throws Exception {
        String retValue = sectionText;
        // With no matching replacer, the section text is returned unchanged, with null turned into
        // an empty string.
        if(retValue == null) retValue = "";//default value
        Util.check(sectionTag, "Section Tag");
        // Both comparisons ignore case, matching the case-insensitive components map. If the
        // subject and body tags are equal ignoring case, both replacers run and the subject
        // replacer's result is kept.
        if(bodyTokenReplacer != null && sectionTag.equalsIgnoreCase(rawBodyTag)) {
            retValue = bodyTokenReplacer.replaceTokens(sectionText);
        }
        if(subjectTokenReplacer != null && sectionTag.equalsIgnoreCase(rawSubjectTag)) {
            retValue = subjectTokenReplacer.replaceTokens(sectionText);
        }
        return retValue;
    }

    //--------------------------------------------------------------------------
    // Getters and  Setters
    //--------------------------------------------------------------------------

    /**
     * Is the email in HTML format.
     * 
     * @return useHtmlFormat whether the email is in HTML format
     */
    public boolean useHtmlFormat() {return useHtmlFormat;}

    /** Sets the value for HTML format.
     * 
     * @param newValue */
    public void setUseHtmlFormat(boolean newValue) {useHtmlFormat=newValue;}


    /**
     * Whether new-line characters should be converted to &lt;br/&gt; prior to sending
     * email in HTML format.
     * @return true only if HTML format is used and conversion is enabled
     */
    public boolean convertLineTerminatorsToHtmlLineBreaks() {
        // Conversion applies only to HTML sends. For plain text this always returns false,
        // whatever the flag says.
        if(useHtmlFormat && convertLineTerminatorsToHtmlLineBreaks) {
            return true;
        }
        else {
            return false;
        }
    }

    public void setConvertLineTerminatorsToHtmlLineBreaks(boolean convertLineTerminatorsToHtmlLineBreaks) {
        this.convertLineTerminatorsToHtmlLineBreaks = convertLineTerminatorsToHtmlLineBreaks;
    }




    /**
     * Add the file using its name as the attachment name.
     * 
     * @param file the file
     * @throws RuleError the rule error
     */
    public void addFileAttachment(File file) throws RuleError {
        Log.beginLibTrace(file);
        try {
            if(file != null) {
                Log.trace("Adding attachment: "+file.getName());
                addFileAttachment(file, file.getName());
            }
            else Log.debug("File is null");

        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Add a file attachment using the specified file and name.
     * 
     * @param file the file
     * @param attachmentName the attachment name
     * @throws RuleError the rule error
     */
    public void addFileAttachment(File file, String attachmentName) throws RuleError {
        Log.beginLibTrace("File: "+file+", Name: "+attachmentName);
        try {
            // attribute bit mask checked by Paths (existence and readability)
            PathStatus status = Paths.checkAttributes(file, 5);
            String error = status.getErrorMessage();
            if(!Util.isEmpty(error)) {
                Log.info(error);
                throw new RuleError(error);
            }
            // An attachment with the same name replaces the earlier one. The whole file is held in
            // memory as bytes.
            fileAttachments.put(attachmentName, FileUtils.readFileToByteArray(file));//convert to byte[]
        }
        catch(Exception ex) {
            String msg = "Unable to attach file \""+ file +"\" to email.";
            // Every failure is wrapped here, including the RuleError thrown just above for a
            // failed attribute check.
            throw new RuleError(msg, ex); 
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Add multiple attachments using the names of the files.
     * 
     * @param files the files
     * @throws RuleErrorList the rule error list
     */
    public void addFileAttachments(File[] files) throws RuleErrorList {
        Log.beginLibTrace(files);
        RuleErrorList errors = new RuleErrorList();
        try {
            // A failing file does not stop the loop. Its error is collected, and files that
            // attached successfully stay attached.
            if(!Util.isEmpty(files)) {
                for(File file: files) {
                    try {
                        // A null file is logged and skipped rather than treated as an error.
                        addFileAttachment(file);                            
                    }
                    catch(RuleError e) {
                        errors.addError(e);
                    }
                }
            }
            else {
                Log.trace("File array is empty");
            }
        }
        finally {
            Log.endLibTrace();
            // Thrown from finally after the trace ends, and only when at least one file failed.
            if(errors.failed())
                throw errors;
        }
    }


    /**
     * Add multiple attachments using the names of the files.
     * 
     * @param files the files
     * @throws RuleErrorList the rule error list
     */
    public void addFileAttachments(Collection<File> files) throws RuleErrorList {
        Log.beginLibTrace(files);
        try {
            if(!Util.isEmpty(files)) {
                // Null elements are passed on and skipped by addFileAttachment(File) with a debug
                // message.
                addFileAttachments(files.toArray(new File[0]));
            }
            else {
                Log.trace("File collection is empty");
            }
        }
        finally {
            Log.endLibTrace();
        }
    }

    public Hashtable<String, byte[]> getFileAttachments() {
        return fileAttachments;
    }

    /**
     * @return the toAddressList
     */
    public Set<String> getToAddressList() {
        // Created lazily, so this getter never returns null unless a caller sets null explicitly
        // afterwards.
        if(toAddressList==null) setToAddressList(new HashSet<String>());
        return toAddressList;
    }
    /**
     * Replaces the contents of the existing set rather than the set object itself.
     */
    public void setToAddressList(String addrList) throws Exception {
        setAddressList(getToAddressList(), addrList, false);
    }
    public void setToAddressList(Set<String> newValue) {toAddressList=newValue;}
    /** Add the address(es) to the existing list. */
    public void addToAddress(String addrList) throws Exception {
        setAddressList(getToAddressList(), addrList, true);
    }

    /**
     * @return the ccAddressList
     */
    public Set<String> getCcAddressList() {
        if(ccAddressList==null) setCcAddressList(new HashSet<String>());
        return ccAddressList;
    }
    public void setCcAddressList(String addrList) throws Exception {
        setAddressList(getCcAddressList(), addrList, false);
    }
    public void setCcAddressList(Set<String> newValue) {ccAddressList=newValue;}
    /** Add the address(es) to the existing list. */
    public void addCcAddress(String addrList) throws Exception {
        setAddressList(getCcAddressList(), addrList, true);
    }

    /**
     * @return the bccAddressList
     */
    public Set<String> getBccAddressList() {
        if(bccAddressList==null) setBccAddressList(new HashSet<String>());
        return bccAddressList;
    }
    public void setBccAddressList(String addrList) throws Exception {
        setAddressList(getBccAddressList(), addrList, false);
    }
    public void setBccAddressList(Set<String> newValue) {bccAddressList=newValue;}
    /** Add the address(es) to the existing list. */
    public void addBccAddress(String addr) throws Exception {
        setAddressList(getBccAddressList(), addr, true);
    }

    /**
     * Sets the addresses from the addrList parameter. This value can be null
     * 
     * @param set the set
     * @param addrList the addr list
     * @param append the append
     */
    protected void setAddressList(Set<String> set, String addrList, boolean append) throws Exception {
        Log.beginLibTrace("Set: "+set+", AddrList: "+addrList+", Append: "+append);
        try {
            if(set != null) {
                // The set is cleared in place, so anyone holding the set from a getter sees the
                // change. A null or empty addrList with append false leaves the list empty.
                if(!append)
                    set.clear();
                if(!Util.isEmpty(addrList)) {
                    Set<String> tmp = MailUtil.parseAddressListString(addrList);
                    for(String addr: tmp) {
                        // Empty entries from parsing are dropped, and duplicates collapse because
                        // the target is a Set.
                        if(!Util.isEmpty(addr)) {
                            set.add(addr);
                        }
                        else {
                            Log.debug("Empty email address ignored");
                        }
                    }
                }
            }
            else Log.debug("Set is null");
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * @return the fromAddress
     */
    public String getFromAddress() {return fromAddress;}

    public void setFromAddress(String newValue) {fromAddress=newValue;}

    /**
     * @return the components
     */
    public Map<String, String> getComponents() {
        if(components==null) {
            // Lookups ignore case, so "emailsubject" finds the value stored under "EmailSubject".
            components=new CaseInsensitiveMap();            
        }
        return components;
    }

    /** Sets the components.
     */
    public void setComponents(Map<String, String> newValue) {
        components=newValue;
    }

    /** @return the templateText */
    public String getTemplateText() {return templateText;}
    public void setTemplateText(String newValue) {templateText=newValue;}

    /** @return the templateFile */
    public File getTemplateFile() {return templateFile;}
    public void setTemplateFile(File newValue) {templateFile=newValue;}

    /** @return the subject/component value. */
    public String getTemplateSubject() {
        return getComponents().get(rawSubjectTag);
    }
    public void setTemplateSubject(String newValue) {
        getComponents().put(rawSubjectTag, Util.trimToEmpty(newValue));
    }

    /** @return the body/component value. */
    public String getTemplateBody() {
        return getComponents().get(rawBodyTag);
    }
    public void setTemplateBody(String newValue) {
        getComponents().put(rawBodyTag, Util.trimToEmpty(newValue));
    }

    /** @return the subjectTokenReplacer*/
    public BaseTokenReplacer getSubjectTokenReplacer() {return subjectTokenReplacer;}
    public void setSubjectTokenReplacer(BaseTokenReplacer newValue) {subjectTokenReplacer=newValue;}

    /** @return the bodyTokenReplacer*/
    public BaseTokenReplacer getBodyTokenReplacer() {return bodyTokenReplacer;}
    public void setBodyTokenReplacer(BaseTokenReplacer newValue) {bodyTokenReplacer=newValue;}

    /**
     * This determines which template section will be used as the subject. The default value is
     * "EmailSubject".
     * 
     * @return the rawSubjectTag
     */
    public String getRawSubjectTag() {return rawSubjectTag;}

    /**
     * This determines which template section will be used as the subject. The default value is
     * "EmailSubject".
     * 
     * @param rawSubjectTag the rawSubjectTag to set
     */
    public void setRawSubjectTag(String rawSubjectTag) {this.rawSubjectTag = rawSubjectTag;}

    /**
     * This determines which template section will be used as the body. The default value is "EmailBody".
     * 
     * @return the rawBodyTag
     */
    public String getRawBodyTag() {return rawBodyTag;}

    /**
     * This determines which template section will be used as the body. The default value is "EmailBody".
     * 
     * @param rawBodyTag the rawBodyTag to set
     */
    public void setRawBodyTag(String rawBodyTag) {this.rawBodyTag = rawBodyTag;}

    /**
     * If the email body has already been generated, then it is returned. Otherwise it is generated
     * and returned.
     * 
     * @throws Exception the exception
     */
    public String getFormattedBody() throws Exception {
        // The body is cached after the first generation. Changing the template or replacers later
        // has no effect here until generateBody is called again.
        if(emailBody == null)
            generateBody();
        return emailBody;
    }

    /**
     * If the email subject has already been generated, then it is returned. Otherwise it is generated
     * and returned.
     * 
     * @throws Exception the exception
     */
    public String getFormattedSubject() throws Exception {
        // Cached like the body, so later template changes need an explicit generateSubject call.
        if(emailSubject == null)
            generateSubject();
        return emailSubject;
    }

    public EmailServerInfo getEmailServerInfo() throws Exception {
        // Built once and reused for every send from this object unless replaced through
        // setEmailServerInfo.
        if(emailServerInfo == null) {
            emailServerInfo = createEmailServerInfo();
        }
        return emailServerInfo;
    }


    /**
     * Creates the email server info.
     * 
     * @return the email server info
     * @throws Exception 
     */
    protected EmailServerInfo createEmailServerInfo() throws Exception {
        EmailServerInfo retValue = null;        
        PropertyMgr propMgr = Util.getPropertyMgr();
        if(propMgr != null) {
            String server = propMgr.getStringProperty("TestEmailServer.Host");
            if(!Util.isEmpty(server)) {     
                retValue = new EmailServerInfo();
                retValue.setEmailServerAddress(server);
                //both fields must be set to use authentication
                String userLogin = propMgr.getStringProperty("TestEmailServer.UserLogin");
                String password = propMgr.getStringProperty("TestEmailServer.UserPassword");
                // Authentication is enabled only when both login and password are non-empty.
                // Otherwise the host is used without credentials.
                if(!Util.isEmpty(userLogin)&& !Util.isEmpty(password)) {                 
                    retValue.setNeedAuthentication(true);
                    retValue.setEmailServerLogin(userLogin);
                    retValue.setEmailServerPassword(password);
                }
            }
        }
        //default:
        if(retValue == null) { 
            // Reached when there is no property manager or no host property is set. The server
            // settings then come from the user data.
            retValue = EmailServerInfo.getEmailServerInfo(Util.getUserData());
        }
        // Only the host, the authentication flag and the login are logged, never the password.
        if(Log.mailDebug()) {
            Log.debug("Email Server: "+retValue.getEmailServerAddress());
            Log.debug("Authentication: "+Boolean.toString(retValue.isNeedAuthentication()));
            Log.debug("Server Login: "+retValue.getEmailServerLogin() );
        }
        return retValue;
    }

    public void setEmailServerInfo(EmailServerInfo emailServerInfo) {
        this.emailServerInfo = emailServerInfo;
    }



}
