package com.ixtenor.techserv.tsutil.logging;

import com.ixtenor.techserv.tsutil.FileArchiver;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.io.File;
import java.util.Set;

/**
 * An Object to hold configuration parameters for a custom log.
 * 
 */
public class LogConfiguration
{
  /**
   * Plain holder for one custom log's settings. No setter checks its value or how it relates to
   * the other settings, so any combination can be stored, and whoever reads this object must apply
   * those rules.
   */
  private String           alias;
  private File             logFilePath;
  private boolean          useAppender;
  /**
   * deleteIfExists and createEmptyLog are Boolean, so they can be null when never set, which is
   * distinct from false. The primitive flags in this class start out false instead.
   */
  private Boolean          deleteIfExists;
  private Boolean          createEmptyLog;
  private FileArchiver     archiver;
  private Set<String>      toEmails;
  private String           fromEmail;
  private String           emailSubject;
  private String           emailBody;
  private File             emailTemplate;
  private BaseTokenReplacer emailTokenReplacer;
  private boolean          emailAsHtml;
  private boolean          emailAsAttachments;
  private boolean          emailIgnoreMissingOrEmptyLogs;

  /**
   * @return Returns the alias.
   */
  public String getAlias()
  {
    return alias;
  }

  /**
   * @param alias The alias to set.
   */
  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  /**
   * @return Returns the logFilepath.
   */
  public File getLogFilePath()
  {
    return logFilePath;
  }

  /**
   * @param logFilePath The logFilepath to set.
   */
  public void setLogFilePath(File logFilePath)
  {
    this.logFilePath = logFilePath;
  }

  /**
   * @return Returns the deleteIfExists.
   */
  public Boolean getDeleteIfExists()
  {
    return deleteIfExists;
  }

  /**
   * @param deleteIfExists The deleteIfExists to set.
   */
  public void setDeleteIfExists(Boolean deleteIfExists)
  {
    this.deleteIfExists = deleteIfExists;
  }

  /**
   * @return Returns the createEmptyLog.
   */
  public Boolean getCreateEmptyLog()
  {
    return createEmptyLog;
  }

  /**
   * @param createEmptyLog The createEmptyLog to set.
   */
  public void setCreateEmptyLog(Boolean createEmptyLog)
  {
    this.createEmptyLog = createEmptyLog;
  }

  /**
   * @return Returns the archiver.
   */
  public FileArchiver getArchiver()
  {
    return archiver;
  }

  /**
   * @param archiver The archiver to set.
   */
  public void setArchiver(FileArchiver archiver)
  {
    this.archiver = archiver;
  }

  /**
   * @return Returns the toEmails.
   */
  public Set<String> getToEmails()
  {
    // Returns the same set passed to setToEmails, not a copy, so a change made through either
    // reference shows here. It is null until a set is given.
    return toEmails;
  }

  /**
   * @param toEmails The toEmails to set.
   */
  public void setToEmails(Set<String> toEmails)
  {
    // Stores the caller's set as given. Null and an empty set are both accepted.
    this.toEmails = toEmails;
  }

  /**
   * @return Returns the fromEmail.
   */
  public String getFromEmail()
  {
    return fromEmail;
  }

  /**
   * @param fromEmail The fromEmail to set.
   */
  public void setFromEmail(String fromEmail)
  {
    this.fromEmail = fromEmail;
  }

  /**
   * @return Returns the useAppender.
   */
  public boolean isUseAppender()
  {
    return useAppender;
  }

  /**
   * @param useAppender The useAppender to set.
   */
  public void setUseAppender(boolean useAppender)
  {
    this.useAppender = useAppender;
  }

  /**
   * Gets the email subject.
   * 
   * @return Returns the emailSubject.
   */
  public String getEmailSubject()
  {
    return emailSubject;
  }

  /**
   * Sets the email subject.
   * 
   * @param emailSubject The emailSubject to set.
   */
  public void setEmailSubject(String emailSubject)
  {
    this.emailSubject = emailSubject;
  }

  /**
   * Gets the email body.
   * 
   * @return Returns the emailBody.
   */
  public String getEmailBody()
  {
    return emailBody;
  }

  /**
   * Sets the email body.
   * 
   * @param emailBody The emailBody to set.
   */
  public void setEmailBody(String emailBody)
  {
    this.emailBody = emailBody;
  }

  /**
   * Gets the email template file for preparing the email body.<br>
   * <br>
   * This only applies if {@link #isEmailAsHtml()} <code>== true</code>.
   * 
   * @return Returns the emailTemplate.
   */
  public File getEmailTemplate()
  {
    return emailTemplate;
  }

  /**
   * Sets the email template file for preparing the email body.<br>
   * <br>
   * This only applies if {@link #isEmailAsHtml()} <code>== true</code>.
   * 
   * @param emailTemplate The emailTemplate to set.
   */
  public void setEmailTemplate(File emailTemplate)
  {
    // The template is kept even while emailAsHtml is false, and is simply not applied until HTML
    // mode is on.
    this.emailTemplate = emailTemplate;
  }

  /**
   * Gets the email token replacer implementation for preparing the email body.<br>
   * <br>
   * This only applies if both {@link #isEmailAsHtml()} <code>== true</code> and
   * {@link #getEmailTemplate()} <code>!= null</code>.
   * 
   * @return Returns the emailTokenReplacer.
   */
  public BaseTokenReplacer getEmailTokenReplacer()
  {
    return emailTokenReplacer;
  }

  /**
   * Sets the email token replacer implementation for preparing the email body.<br>
   * <br>
   * This only applies if both {@link #isEmailAsHtml()} <code>== true</code> and
   * {@link #getEmailTemplate()} <code>!= null</code>.
   * 
   * @param emailTokenReplacer The emailTokenReplacer to set.
   */
  public void setEmailTokenReplacer(BaseTokenReplacer emailTokenReplacer)
  {
    // The replacer is kept likewise without a template or HTML mode. Nothing here checks that
    // these three settings agree.
    this.emailTokenReplacer = emailTokenReplacer;
  }

  /**
   * @return Returns the emailAsHtml.
   */
  public boolean isEmailAsHtml()
  {
    return emailAsHtml;
  }

  /**
   * @param emailAsHtml The emailAsHtml to set.
   */
  public void setEmailAsHtml(boolean emailAsHtml)
  {
    this.emailAsHtml = emailAsHtml;
  }

  /**
   * @return Returns the emailAsAttachments.
   */
  public boolean isEmailAsAttachments()
  {
    return emailAsAttachments;
  }

  /**
   * @param emailAsAttachments The emailAsAttachments to set.
   */
  public void setEmailAsAttachments(boolean emailAsAttachments)
  {
    this.emailAsAttachments = emailAsAttachments;
  }

  /**
   * @return Returns the emailIgnoreMissingOrEmptyLogs.
   */
  public boolean isEmailIgnoreMissingOrEmptyLogs()
  {
    return emailIgnoreMissingOrEmptyLogs;
  }

  /**
   * @param emailIgnoreMissingOrEmptyLogs The emailIgnoreMissingOrEmptyLogs to set.
   */
  public void setEmailIgnoreMissingOrEmptyLogs(boolean emailIgnoreMissingOrEmptyLogs)
  {
    this.emailIgnoreMissingOrEmptyLogs = emailIgnoreMissingOrEmptyLogs;
  }
}
