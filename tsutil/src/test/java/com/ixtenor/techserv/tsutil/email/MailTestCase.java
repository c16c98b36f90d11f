package com.ixtenor.techserv.tsutil.email;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Rule;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixtenor.techserv.tsutil.RuleTestCase;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

/** Tests that send mail: a GreenMail SMTP server on a free loopback port, server-side email enabled. */
public abstract class MailTestCase extends RuleTestCase {

	@Rule
	public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());

	@Before
	public void setUpMail() throws Exception {
		System.setProperty("tsutil.stub.smtpHost", "127.0.0.1:" + greenMail.getSmtp().getPort());
		sql("MERGE INTO SystemSetting (SystemSetting_ID, SettingName, SettingValue) KEY (SettingName) VALUES (?, ?, ?)",
				5001, "Enable Server Side Emailing", "true");
	}

	/** The messages received, waiting for the given number. */
	protected MimeMessage[] received(int count) {
		greenMail.waitForIncomingEmail(5000, count);
		return greenMail.getReceivedMessages();
	}

	/** The decoded text of a message or part, each attachment preceded by "[its file name]". */
	protected static String text(Part p) throws Exception {
		Object c = p.getContent();
		String name = p.getFileName() == null ? "" : "[" + p.getFileName() + "]";
		if (c instanceof Multipart) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ((Multipart) c).getCount(); i++)
				sb.append(text(((Multipart) c).getBodyPart(i)));
			return sb.toString();
		}
		return name + (c instanceof InputStream ? new String(((InputStream) c).readAllBytes(), "UTF-8") : c);
	}
}
