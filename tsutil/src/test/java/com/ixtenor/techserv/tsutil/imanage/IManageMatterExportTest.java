/*
 * Runs the matter export end to end inside a rule. A Factory defined here supplies a database
 * manager that reads the test matters, plus the two record types, and a Config points the export,
 * log and temporary folders at temporary directories. startExport() writes the properties, starts
 * the rule, creates the factory and validates the configuration, and only then does
 * IManageUtil.configMgr().matterExporter().run() produce the files. The tests read the matter and
 * workspace files, the UserField rows that mark exported matters, the run log and the mail
 * carrying it. A GreenMail server runs for each test.
 */
package com.ixtenor.techserv.tsutil.imanage;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.db.Sql;
import com.ixtenor.techserv.tsutil.imanage.delimited.IManageDelimitedConfigurationMgr;
import com.ixtenor.techserv.tsutil.imanage.delimited.IManageDelimitedObjectFactory;
import com.ixtenor.techserv.tsutil.imanage.delimited.IManageDelimitedRecord;
import com.ixtenor.util.DarUtil;

/** The iManage matter export as a rule runs it: rule-side factory, records and configuration. */
public class IManageMatterExportTest extends RuleTestCase {

	/**
	 * The user field profile that records the send time, and the first matter id; the export reads
	 * ids firstMatter through firstMatter + 9.
	 */
	static final int ufpId = 911100, firstMatter = 911001;
	/**
	 * Static so that Config's methods can return them; data() replaces both before each test.
	 */
	static File exportFolder, workFolder;

	public static class Factory extends IManageDelimitedObjectFactory {
		/**
		 * The constructor sets the inherited instance field to the new object, so creating a
		 * Factory is enough; startExport() discards the reference.
		 */
		public Factory() { instance = this; }
		public IManageDbMgr createDbMgr() {
			return new IManageDbMgr() {
				public Collection<? extends IManageMatterInfo> retrieveMattersForExport() throws Exception {
					// Selects the ten-id window ordered by id and maps the three columns onto
					// IManageMatterInfo; only 911001 and 911002 exist there.
					return Sql.select("SELECT matterNumber_id AS matterId, matterNumber, matterName FROM Matter"
							+ " WHERE matterNumber_id BETWEEN ? AND ? ORDER BY matterNumber_id",
							new Object[] {firstMatter, firstMatter + 9}, new String[] {"matterId", "matterNumber", "matterName"},
							IManageMatterInfo.class);
				}
			};
		}
		public IManageDelimitedRecord createMatterCreationRecord(IManageMatterInfo mi) throws Exception {
			return new MatterRec(mi);
		}
		public IManageDelimitedRecord createWorkspaceCreationRecord(IManageMatterInfo mi) throws Exception {
			return new WorkspaceRec(mi);
		}
	}

	static class MatterRec extends IManageDelimitedRecord {
		MatterRec(IManageMatterInfo mi) throws Exception {
			setStringField("Number", mi.getMatterNumber());
			setStringField("Name", mi.getMatterName());
			// A missing name adds an error to the record instead of throwing; IM-2 fails this way,
			// and its message opens the run log.
			if (Util.isEmpty(mi.getMatterName()))
				addError("Matter " + mi.getMatterNumber() + " has no name");
		}
		/**
		 * validate() does nothing, so the constructor is the only source of errors.
		 */
		public void validate() {}
		/**
		 * The order of this array is the column order of the file and of its header line.
		 */
		protected String[] fieldNames() { return new String[] {"Number", "Name"}; }
	}

	static class WorkspaceRec extends IManageDelimitedRecord {
		WorkspaceRec(IManageMatterInfo mi) throws Exception {
			setStringField("Number", mi.getMatterNumber());
			// Owner is derived from the matter id, so IM-1 gets owner-911001.
			setStringField("Owner", "owner-" + mi.getMatterId());
		}
		public void validate() {}
		protected String[] fieldNames() { return new String[] {"Number", "Owner"}; }
	}

	public static class Config extends IManageDelimitedConfigurationMgr {
		public Config() throws Exception {}
		/**
		 * The log goes to the export folder too, which is why read("run") finds it beside the data
		 * files.
		 */
		public File exportFolder() { return exportFolder; }
		public File logFolder() { return exportFolder; }
		public File temporaryFolder() { return workFolder; }
	}

	GreenMail mail;

	@Before
	public void data() throws Exception {
		// A separate server per test on the loopback address; its SMTP port goes into the system
		// property the library reads.
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		mail.start();
		System.setProperty("tsutil.stub.smtpHost", "127.0.0.1:" + mail.getSmtp().getPort());
		exportFolder = temp.newFolder("export");
		workFolder = temp.newFolder("work");
		// Inserts the emailing switch only when no row with that name exists, so a row left by
		// another test is kept rather than duplicated.
		sql("INSERT INTO SystemSetting SELECT 911100, 'Enable Server Side Emailing', 'true' FROM DUAL"
				+ " WHERE NOT EXISTS (SELECT 1 FROM SystemSetting WHERE SettingName = 'Enable Server Side Emailing')");
		sql("MERGE INTO Tabs (tab_id, description, module_id, allowMultipleRecords) KEY (tab_id) VALUES (911100, 'iManage', 1, 'F')");
		sql("MERGE INTO UserFieldProfile (userFieldProfile_id, tab_id, module_id, description, dataType) KEY (userFieldProfile_id)"
				+ " VALUES (911100, 911100, 1, 'Sent to iManage', 'Date/Time')");
		// Clears earlier marks for the profile so the test can expect exactly one UserField row.
		sql("DELETE FROM UserField WHERE userFieldProfile_id = 911100");
		// IM-1 has a name and exports; IM-2 has a null name and fails in MatterRec.
		sql("MERGE INTO Matter (matterNumber_id, matterNumber, matterName) KEY (matterNumber_id) VALUES"
				+ " (911001, 'IM-1', 'Acme v. Widget'), (911002, 'IM-2', NULL)");
	}

	@After
	public void stopMail() {
		mail.stop();
	}

	/**
	 * A null autoHeaders or delimiter leaves that property out, so the configuration's default
	 * applies; the second test relies on this for the comma.
	 */
	void startExport(String autoHeaders, String delimiter) throws Exception {
		Map<String, String> p = new LinkedHashMap<String, String>();
		// @Timestamp@ becomes a yyyyMMdd stamp in the file names, which is why read() matches
		// files by prefix.
		p.put("DateTimeFormat.Filenames", "yyyyMMdd");
		p.put("MatterCreationFilenameTemplate", "matters_@Timestamp@.csv");
		p.put("WorkspaceCreationFilenameTemplate", "workspaces_@Timestamp@.csv");
		p.put("DateSentToIManageUfpId", String.valueOf(ufpId));
		if (delimiter != null)
			p.put("DelimitedFile.FieldDelimiter", delimiter);
		// With quoting off, the expected lines carry their values bare.
		p.put("DelimitedFile.QuoteBehavior", "NONE");
		if (autoHeaders != null)
			p.put("DelimitedFile.AutoHeaders", autoHeaders);
		p.put("Logging.FilenameTemplate", "run.log");
		// Each exported matter adds one detail line to the run log, such as "Exported IM-1".
		p.put("Logging.DetailContent", "Exported @MatterNumber@");
		p.put("Logging.EmailToAddresses", "admin@example.test");
		p.put("Logging.EmailFromAddress", "rule@example.test");
		p.put("Logging.EmailSubject", "iManage export");
		p.put("Message_ExportSuccess", "Exported: @SuccessCount@ matter(s), total @TotalMatterCount@");
		p.put("Message_ExportFailure", "Failed: @FailureCount@ matter(s)");
		p.put("Message_NoMattersToExport", "Nothing to export");
		writeProperties(p);
		startRule();
		new Factory();
		Config config = new Config();
		config.loadDefaultProperties();
		config.validate();
	}

	/**
	 * Returns the text of the first file in the export folder whose name starts with the prefix,
	 * or null if there is none; listFiles() has no set order, so each prefix must match a single
	 * file.
	 */
	static String read(String prefix) throws Exception {
		for (File f : exportFolder.listFiles())
			if (f.getName().startsWith(prefix))
				return FileUtils.readFileToString(f, "UTF-8");
		return null;
	}

	@Test
	public void exportWritesBothFilesMarksTheMatterAndMailsTheRunLog() throws Exception {
		// The tab delimiter is given as backslash and t, and the files show a real tab.
		startExport(null, "\\t");
		IManageUtil.configMgr().matterExporter().run();

		// An unset AutoHeaders writes the header line.
		assertEquals("Number\tName\nIM-1\tAcme v. Widget\n", read("matters_").replace("\r", ""));
		assertEquals("Number\tOwner\nIM-1\towner-911001\n", read("workspaces_").replace("\r", ""));
		// The exported matter gets exactly one UserField row under the profile, keyed by its
		// matter id and holding a non-empty value; the failed matter gets none.
		try (Connection c = DarUtil.getConnectionFromCommonPool(Util.getUserData());
				PreparedStatement ps = c.prepareStatement("SELECT row_id, userFieldValue FROM UserField WHERE userFieldProfile_id = ?")) {
			ps.setInt(1, ufpId);
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(911001, rs.getInt(1));
			assertFalse(Util.isEmpty(rs.getString(2)));
			assertFalse(rs.next());
		}
		String log = read("run");
		assertTrue(log, log.startsWith("Matter IM-2 has no name")); // no timestamps
		// One failure and one success, and TotalMatterCount comes out as 1 even though two matters
		// were read.
		assertTrue(log, log.contains("Failed: 1 matter(s)"));
		assertTrue(log, log.contains("Exported: 1 matter(s), total 1"));
		assertTrue(log, log.contains("Exported IM-1"));
		// The run log is mailed to the configured address under the configured subject.
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage m = mail.getReceivedMessages()[0];
		assertEquals("iManage export", m.getSubject());
		assertTrue(GreenMailUtil.getBody(m).contains("Exported: 1 matter(s)"));
	}

	@Test
	public void autoHeadersFalseWritesNoHeader() throws Exception {
		startExport("false", null); // and the file's default delimiter
		IManageUtil.configMgr().matterExporter().run();
		// Without a delimiter property the fields are separated by a comma, and no header line is
		// written.
		assertEquals("IM-1,Acme v. Widget\n", read("matters_").replace("\r", ""));
	}
}
