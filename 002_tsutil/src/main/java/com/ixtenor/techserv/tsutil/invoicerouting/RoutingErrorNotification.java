/*
 * Builds and mails an email about a routing problem from a template file. The constructor puts the
 * invoice, matter and approval ids into one token replacer, which serves both the subject and the
 * body, and send(String) adds the message just before mailing. Each static helper picks the
 * configuration manager's template for one kind of problem and passes it to the protected send.
 * That send falls back to the no-routing template and has the configuration manager create the
 * notification.
 */
package com.ixtenor.techserv.tsutil.invoicerouting;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.email.BasicEmail;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;

import java.io.File;

/**
 * Mails a routing problem to the configured To addresses from the configured From address, with
 * the email template configured for the problem. The template's tokens: @InvoiceId@, @MatterId@,
 * @ApprovalId@ and @Message@.
 */
public class RoutingErrorNotification extends BasicEmail {

	public static final String invoiceIdToken = "InvoiceId";
	public static final String matterIdToken = "MatterId";
	public static final String approvalIdToken = "ApprovalId";
	public static final String messageToken = "Message";

	/**
	 * One replacer serves both subject and body, so the message that send(String) adds after
	 * construction reaches both.
	 */
	private final BaseTokenReplacer tokenReplacer = new BaseTokenReplacer();

	public RoutingErrorNotification(File emailTemplate, Integer invoiceId, Integer matterId, Integer approvalId)
			throws Exception {
		// The From and To addresses come from the configuration manager. configMgr() casts it, so
		// this constructor fails unless the configured manager is a RoutingConfigurationMgr.
		super(emailTemplate, null, configMgr().fromAddress(), configMgr().toAddresses());
		tokenReplacer.setAutoRegisterTokens(true);
		tokenReplacer.putIntegerValue(invoiceIdToken, invoiceId);
		tokenReplacer.putIntegerValue(matterIdToken, matterId);
		tokenReplacer.putIntegerValue(approvalIdToken, approvalId);
		setSubjectTokenReplacer(tokenReplacer);
		setBodyTokenReplacer(tokenReplacer);
	}

	/**
	 * Sends the notification with the given message.
	 */
	public void send(String msg) throws Exception {
		// The message token is filled only here, not in the constructor, so it has to be set on
		// every send path before send() builds the mail.
		tokenReplacer.putStringValue(messageToken, msg);
		send();
	}

	public static void sendNoApproverNotification(Integer invoiceId, Integer matterId, Integer approvalId, String msg)
			throws Exception {
		send(configMgr().noApproverEmailTemplate(), invoiceId, matterId, approvalId, msg);
	}

	public static void sendNoRoutingNotification(Integer invoiceId, Integer matterId, Integer approvalId, String msg)
			throws Exception {
		send(configMgr().noRoutingEmailTemplate(), invoiceId, matterId, approvalId, msg);
	}

	public static void sendMultipleAssociatedUsersNotification(Integer invoiceId, Integer matterId, Integer approvalId,
			String msg) throws Exception {
		send(configMgr().multipleAssociatedUsersEmailTemplate(), invoiceId, matterId, approvalId, msg);
	}

	public static void sendNoAssociatedUserNotification(Integer invoiceId, Integer matterId, Integer approvalId,
			String msg) throws Exception {
		send(configMgr().noAssociatedUserEmailTemplate(), invoiceId, matterId, approvalId, msg);
	}

	public static void sendFinalApproverOverdueNotification(Integer invoiceId, Integer matterId, Integer approvalId,
			String msg) throws Exception {
		send(configMgr().finalApproverOverdueEmailTemplate(), invoiceId, matterId, approvalId, msg);
	}

	/**
	 * The two optional templates fall back to the no-routing template when not configured.
	 */
	protected static void send(File emailTemplate, Integer invoiceId, Integer matterId, Integer approvalId, String msg)
			throws Exception {
		// Only a null template is replaced. If the no-routing template is also null, getName below
		// throws a NullPointerException.
		if (emailTemplate == null)
			emailTemplate = configMgr().noRoutingEmailTemplate();
		Log.debug("Sending routing notification (" + emailTemplate.getName() + "): " + msg);
		// The notification object comes from the configuration manager's factory method, not from
		// this class's constructor directly.
		configMgr().createErrorNotification(emailTemplate, invoiceId, matterId, approvalId).send(msg);
	}

	private static RoutingConfigurationMgr configMgr() {
		return (RoutingConfigurationMgr) Util.getConfigurationMgr();
	}
}
