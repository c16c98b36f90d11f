/*
 * Drives the developer command-line tools and the rules engine as child processes through run(),
 * which hands back exit status and merged output for the assertions. All children share one
 * class-level temporary folder as working directory and one H2 file database, whose URL each child
 * receives as the tsutil.stub.dbUrl property; setUpData seeds two WorkflowProfile rows and a
 * setting before any test. sql() reaches that same database from this JVM to check what
 * ServiceTypeTweaker changed. Some tests chain tools, such as converting a rule with JavaToBsi and
 * then running it through RulesEngine and WorkflowExec.
 */
package com.ixtenor.techserv.tsutil.devtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.techserv.tsutil.ZipUtil;
import com.ixtenor.techserv.tsutil.crypt.EncryptionLevel;
import com.ixtenor.techserv.tsutil.crypt.EncryptionOperation;
import com.ixtenor.techserv.tsutil.crypt.StandardRuleEncrypter;
import com.ixtenor.techserv.tsutil.installer.InstallerUtil;
import com.ixtenor.util.DarUtil;
import com.ixtenor.util.DatabaseInfo;
import com.ixtenor.util.RequestLevelCache;

/**
 * The developer command-line programs, each started through its main in a JVM of its own, as a
 * developer starts it. WorkflowExec and ServiceTypeTweaker work on a file database of the suite
 * stand-in.
 */
public class DevToolsTest {

	/**
	 * A class rule, so the database file and deploy folder made in setUpData persist across tests;
	 * since the root is shared, each test must use folder names of its own.
	 */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	private static String dbUrl;
	/**
	 * Deploy root handed to WorkflowExec and ServiceTypeTweaker; the converted rule is copied into
	 * its scripts folder.
	 */
	private static File deploy;

	/** exit status, then the output (stdout and stderr) */
	private static Object[] run(Class<?> main, String... args) throws Exception {
		// Uses this JVM's java binary and class path so the child loads the same classes; the
		// database URL and a log folder under the temp root go in as system properties.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
			"-Dtsutil.stub.dbUrl=" + dbUrl, "-Dtsutil.stub.logFolder=" + temp.getRoot() + "/logs",
			"-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		// Error output is merged into standard output so one stream carries both, and the child
		// runs in the temp root.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(temp.getRoot()).redirectErrorStream(true);
		// RulePackager's source-folder template variable is set only in the child's environment,
		// rooted at the temp folder.
		pb.environment().put(RulePackager.srcFolderTemplateEnvVariable, temp.getRoot() + "/<ClientName>/<PackageName>");
		Process p = pb.start();
		// All output is read before waitFor, so the child never stalls on a full pipe; the result
		// is {exit code, output}.
		String out = new String(p.getInputStream().readAllBytes());
		return new Object[] { p.waitFor(), out };
	}

	/**
	 * For a query it returns the first row's first two columns joined by a bar, e.g.
	 * TweakRule.bsi|T; for an update, or a query with no rows, it returns null.
	 */
	private static Object sql(String sql, Object... params) throws Exception {
		// The property is set only around the connection request and then put back as it was, or
		// removed if it had no earlier value.
		String old = System.setProperty("tsutil.stub.dbUrl", dbUrl);
		try (Connection con = DarUtil.getConnectionFromCommonPool(new DatabaseInfo());
				PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			// execute returns false when the statement produced an update count rather than a
			// result set.
			if (!ps.execute())
				return null;
			try (ResultSet rs = ps.getResultSet()) {
				return rs.next() ? rs.getString(1) + "|" + rs.getString(2) : null;
			}
		} finally {
			if (old == null)
				System.clearProperty("tsutil.stub.dbUrl");
			else
				System.setProperty("tsutil.stub.dbUrl", old);
		}
	}

	@BeforeClass
	public static void setUpData() throws Exception {
		// H2 file under the temp root, in SQL Server mode with upper-cased identifiers and VALUE
		// usable as a name.
		dbUrl = "jdbc:h2:" + temp.getRoot() + "/suite;MODE=MSSQLServer;DATABASE_TO_UPPER=TRUE;NON_KEYWORDS=VALUE";
		deploy = temp.newFolder("deploy");
		// Profile 9101 is scheduled and carries Color=blue, which WorkflowExec later passes to the
		// rule; 9102 is unscheduled and is the row ServiceTypeTweaker switches.
		sql("INSERT INTO WorkflowProfile (workflowProfile_id, workflowService, program_id, name, parameters, isScript,"
			+ " isScheduled) VALUES (?, ?, 1, ?, ?, 'T', 'T')", 9101, "WfExecRule.bsi", "WfExec rule", "Color=blue");
		sql("INSERT INTO WorkflowProfile (workflowProfile_id, workflowService, program_id, name, isScript, isScheduled)"
			+ " VALUES (?, ?, 1, ?, 'T', 'F')", 9102, "TweakRule.bsi", "Tweak rule");
		sql("INSERT INTO SystemSetting (SystemSetting_ID, SettingName, SettingValue) VALUES (?, ?, ?)", 9101,
			"ENABLE WORKFLOW MODULE", "T");
	}

	@AfterClass
	public static void endRequest() {
		// Clears this JVM's request-level cache once all tests have run.
		RequestLevelCache.getInstance().initMyCache();
	}

	@Test
	public void javaToBsiWritesBshAndEncryptedBsi() throws Exception {
		// Creates the nested folder src/rules.java.
		File dir = temp.newFolder("src", "rules.java");
		File java = new File(dir, "MyRule.java");
		FileUtils.writeStringToFile(java, "package com.acme.rules;\n\nimport com.ixtenor.techserv.tsutil.Util;\n\n"
			+ "public class MyRule {\n    String ruleVersion = \"1.2\";\n"
			+ "    public void execute(WorkflowProfile profile) {\n        Util.isEmpty(\"\");\n    }\n}\n", "UTF-8");
		// An enum makes JavaToBsi fail this file: exit 1, an "Enum definition detected" message
		// and no EnumRule.bsh, while MyRule is still converted.
		FileUtils.writeStringToFile(new File(dir, "EnumRule.java"), "import com.ixtenor.techserv.tsutil.Util;\n"
			+ "public class EnumRule {\n    public void execute(WorkflowProfile p) { }\n    enum Color {\n    }\n}\n", "UTF-8");
		Object[] r = run(JavaToBsi.class, "-libPkg", "com.ixtenor.techserv.tsutil", "-libVersion", "7.20", "-s",
			java.getPath(), new File(dir, "EnumRule.java").getPath());
		assertEquals(1, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("Enum definition detected"));
		assertFalse(new File(dir, "EnumRule.bsh").exists());
		String bsh = FileUtils.readFileToString(new File(dir, "MyRule.bsh"), "UTF-8");
		// The .bsh drops the package line and class wrapper and gains the rule name, the jar name
		// built from -libPkg and -libVersion, tsutil-7.20.jar, and the AUTOINSTALLER markers.
		assertFalse(bsh, bsh.contains("package") || bsh.contains("class MyRule"));
		assertTrue(bsh, bsh.contains("__ruleName__ = \"MyRule\"") && bsh.contains("{ \"tsutil-7.20.jar\" }")
			&& bsh.contains("// AUTOINSTALLER-SETUP") && bsh.contains("// AUTOINSTALLER-RUN"));
		// Decrypting the .bsi at STANDARD level gives text declaring the WORKFLOW rule type.
		String clear = new StandardRuleEncrypter().encryptDecrypt(new File(dir, "MyRule.bsi"),
			EncryptionOperation.Decrypt, EncryptionLevel.STANDARD);
		assertTrue(clear, clear.contains("String __ruleType__ = \"WORKFLOW\";"));
		// the project's standard level is used as -s is: the up-to-date MyRule.bsi only
		FileUtils.writeStringToFile(new File(dir, ".properties"), "encryptionLevel=standard\n", "UTF-8");
		// -encryptOnly with -p on the folder holding .properties must exit 0 and leave no
		// MyRule.bsi.unl.
		r = run(JavaToBsi.class, "-encryptOnly", "-p", dir.getPath(), new File(dir, "MyRule.bsh").getPath());
		assertEquals((String) r[1], 0, r[0]);
		assertFalse(new File(dir, "MyRule.bsi.unl").exists());

		// An unknown option prints the usage text with exit status 1.
		r = run(JavaToBsi.class, "-bogus");
		assertEquals(1, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("Usage: javaToBsi"));
	}

	@Test
	public void javaToBsiConvertsTwoRulesWithConfigurationMgrTaggedWithTheNewestLibrary() throws Exception {
		File dir = temp.newFolder("two");
		File lib = temp.newFolder("twoLib");
		// With 2.9 and 2.10 present, 2.10 must be chosen: versions compare numerically, whereas as
		// text 2.9 would rank above 2.10.
		FileUtils.touch(new File(lib, "tsutil-2.9.jar"));
		FileUtils.touch(new File(lib, "tsutil-2.10.jar"));
		// Each rule declares an inner ConfigurationMgr class; both still convert with exit 0.
		for (String rule : new String[] { "RuleA", "RuleB" })
			FileUtils.writeStringToFile(new File(dir, rule + ".java"), "import com.ixtenor.techserv.tsutil.Util;\n\npublic class "
				+ rule + " {\n    public void execute(WorkflowProfile p) { }\n    public class ConfigurationMgr {\n    }\n}\n", "UTF-8");
		Object[] r = run(JavaToBsi.class, "-libPkg", "com.ixtenor.techserv.tsutil", "-libPath", lib.getPath(), "-s",
			new File(dir, "RuleA.java").getPath(), new File(dir, "RuleB.java").getPath());
		assertEquals((String) r[1], 0, r[0]);
		String bsh = FileUtils.readFileToString(new File(dir, "RuleB.bsh"), "UTF-8");
		assertTrue(bsh, bsh.contains("{ \"tsutil-2.10.jar\" }"));
	}

	/** A rule folder for RulePackager: the rule's encrypted script (needing lib.jar) and lib.jar. */
	private static File ruleFolder(String rule, String script) throws Exception {
		File src = temp.newFolder(rule);
		File bsh = new File(src, rule + ".bsh");
		FileUtils.writeStringToFile(bsh, "String[] __jarNames__ = { \"lib.jar\" };\n" + script, "UTF-8");
		InstallerUtil.encryptRule(bsh, null);
		// Deleting the clear script leaves only the encrypted form, which is what lands in the
		// package.
		bsh.delete();
		// Only this file's name and presence are checked; its text is not a real archive.
		FileUtils.writeStringToFile(new File(src, "lib.jar"), "jar", "UTF-8");
		return src;
	}

	@Test
	public void rulePackagerMakesAPlainPackageAndNeedsSrcPath() throws Exception {
		File src = ruleFolder("PlainRule", "ruleVersion = \"2.0\";\npublic void execute(WorkflowProfile p) { }\n");
		FileUtils.writeStringToFile(new File(src, "PlainRule.properties"), "A=1\n", "UTF-8");
		Object[] r = run(RulePackager.class, "-srcPath", src.getPath(), "-ruleVersion", "2.0", "-zipName", "Plain Rule",
			"-clientName", "Acme");
		assertEquals((String) r[1], 0, r[0]);
		File zip = src.listFiles((d, n) -> n.endsWith(".zip"))[0];
		// The zip is written into the source folder; its name takes -zipName and the version with
		// space and dot turned into underscores, so Plain Rule and 2.0 give Plain_Rule_2_0_.
		assertTrue(zip.getName(), zip.getName().startsWith("Plain_Rule_2_0_"));
		List<String> names = new ArrayList<String>();
		for (File f : ZipUtil.extractZipFile(zip, temp.newFolder("plainOut")))
			names.add(f.getName());
		// The package holds exactly the encrypted script, the properties file and the jar,
		// compared in sorted order.
		assertEquals(Arrays.asList("PlainRule.bsi", "PlainRule.properties", "lib.jar"), names.stream().sorted().toList());

		// Without -srcPath the packager prints its usage and exits with 1.
		r = run(RulePackager.class, "-ruleVersion", "2.0");
		assertEquals(1, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("Usage: RulePackager"));
	}

	@Test
	public void rulePackagerAcceptsATwoDigitMajorVersionInTheScheduledXml() throws Exception {
		File src = ruleFolder("Weekly", "ruleVersion = \"12.0\";\npublic void execute(WorkflowProfile p) { }\n");
		// The scheduled-task XML names version 12.0, and the packager must report it as matching
		// -ruleVersion despite the two-digit major part.
		FileUtils.writeStringToFile(new File(src, "Weekly.xml"), "<TASKPROFILE><NAME>Weekly 12.0</NAME></TASKPROFILE>\n", "UTF-8");
		Object[] r = run(RulePackager.class, "-srcPath", src.getPath(), "-ruleVersion", "12.0", "-zipName", "Weekly",
			"-clientName", "Acme");
		assertEquals((String) r[1], 0, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("matches rule version: 12.0"));
	}

	@Test
	public void rulePackagerKeepsPayloadPathsAndScheduledXmlOnTop() throws Exception {
		File src = ruleFolder("Nightly", "// AUTOINSTALLER-SETUP\nruleVersion = \"1.0\";\nboolean isScheduled = true;\n"
			+ "public void execute(WorkflowProfile p) { }\n// AUTOINSTALLER-RUN\n");
		FileUtils.writeStringToFile(new File(src, "Nightly.xml"), "<x/>\n", "UTF-8");
		FileUtils.writeStringToFile(new File(src, "data/rates.csv"), "a\n", "UTF-8");
		// The .install file lists payload files; with -selfInstall y they appear under Manual
		// Installation Files with their relative paths, and Nightly.xml also stays at the zip
		// root.
		FileUtils.writeStringToFile(new File(src, "Nightly.install"), "InstallFiles data/rates.csv, Nightly.xml config\n", "UTF-8");
		Object[] r = run(RulePackager.class, "-srcPath", src.getPath(), "-ruleVersion", "1.0", "-zipName", "Nightly",
			"-clientName", "Acme", "-selfInstall", "y");
		assertEquals((String) r[1], 0, r[0]);
		try (ZipFile zip = new ZipFile(src.listFiles((d, n) -> n.endsWith(".zip"))[0])) {
			List<String> names = zip.stream().map(ZipEntry::getName).toList();
			assertTrue(names.toString(), names.containsAll(Arrays.asList("Manual Installation Files/data/rates.csv",
				"Nightly.xml", "Manual Installation Files/Nightly.xml")));
		}
	}

	@Test
	public void aRuleClassConvertedByJavaToBsiRunsThroughTheEngineAndWorkflowExec() throws Exception {
		File java = new File(temp.newFolder("wf"), "WfExecRule.java");
		FileUtils.writeStringToFile(java, "import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;\n"
			+ "import com.ixtenor.workflow.WorkflowEngine;\n\npublic class WfExecRule {\n"
			+ "    public void execute(WorkflowProfile profile, WorkflowEngine engine) {\n        System.out.println(\"WfExecRule"
			+ " ran as \" + engine.getUserData().getLoginName() + \" with Color=\" + engine.getParameters().get(\"Color\"));\n"
			+ "    }\n}\n", "UTF-8");
		run(JavaToBsi.class, "-libPkg", "com.ixtenor.techserv.tsutil", "-libVersion", "7.20", "-s", java.getPath());
		// RulesEngine runs either the clear or the encrypted form directly, with Color=red as its
		// parameter; the login name comes out null in this mode.
		for (String script : new String[] { "WfExecRule.bsh", "WfExecRule.bsi" }) {
			Object[] r = run(RulesEngine.class, new File(java.getParentFile(), script).getPath(), "Color=red");
			assertTrue((String) r[1], ((String) r[1]).contains("WfExecRule ran as null with Color=red"));
		}
		// Copied into deploy/scripts so WorkflowExec can run it by -ruleName.
		FileUtils.copyFile(new File(java.getParentFile(), "WfExecRule.bsi"), new File(deploy, "scripts/WfExecRule.bsi"));
		// Runs through profile 9101 from setUpData: the output shows user system although -user
		// was given, and the profile's own Color=blue.
		Object[] r = run(WorkflowExec.class, "-deployPath", deploy.getPath(), "-ruleName", "WfExecRule", "-dbName",
			"suite", "-user", "jdoe");
		assertTrue((String) r[1], ((String) r[1]).contains("WfExecRule ran as system with Color=blue")
			&& ((String) r[1]).contains("Rule execution completed"));
		// -param Color=a=b splits at the first equals sign, so Color receives a=b.
		r = run(WorkflowExec.class, "-deployPath", deploy.getPath(), "-ruleName", "WfExecRule", "-dbName", "suite",
			"-param", "Color=a=b");
		assertTrue((String) r[1], ((String) r[1]).contains("WfExecRule ran as system with Color=a=b"));
		// A rule name with no scheduled profile gives the "does not contain" message and an
		// unsuccessful run.
		r = run(WorkflowExec.class, "-deployPath", deploy.getPath(), "-ruleName", "NoSuchRule", "-dbName", "1");
		assertTrue((String) r[1], ((String) r[1]).contains("does not contain a scheduled workflow rule with a service"
			+ " name containing \"NoSuchRule\"") && ((String) r[1]).contains("Rule execution unsuccessful"));
	}

	@Test
	public void serviceTypeTweakerSwitchesARuleAndBack() throws Exception {
		File proj = temp.newFolder("proj");
		File devProps = new File(proj, ".properties-dev");
		// The tweaker must leave this existing entry in the dev properties file intact.
		FileUtils.writeStringToFile(devProps, "buildUser=jdoe\n", "UTF-8");
		// In java mode profile 9102's service becomes the given class name and isScript F, read
		// back as that class name with F.
		run(ServiceTypeTweaker.class, "java", "-ruleClass", "com.acme.TweakRule", "-deployPath", deploy.getPath(),
			"-projPath", proj.getPath(), "-dbName", "1");
		String q = "SELECT workflowService, isScript FROM WorkflowProfile WHERE workflowProfile_id = ?";
		assertEquals("com.acme.TweakRule|F", sql(q, 9102));
		assertTrue(FileUtils.readFileToString(devProps, "UTF-8").contains("buildUser=jdoe"));
		// bsi mode restores TweakRule.bsi and T; it finds the database with no -dbName given,
		// while the empty noProps folder below cannot.
		run(ServiceTypeTweaker.class, "bsi", "-ruleClass", "com.acme.TweakRule", "-deployPath", deploy.getPath(),
			"-projPath", proj.getPath());
		assertEquals("TweakRule.bsi|T", sql(q, 9102));

		// With neither -dbName nor usable project properties, the tool exits with 1 and cannot
		// determine the database.
		Object[] r = run(ServiceTypeTweaker.class, "java", "-ruleClass", "com.acme.TweakRule", "-deployPath",
			deploy.getPath(), "-projPath", temp.newFolder("noProps").getPath());
		assertEquals(1, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("Unable to determine database to use."));
		// An unrecognized argument is named in the message and the exit status is 1.
		r = run(ServiceTypeTweaker.class, "-bogus");
		assertEquals(1, r[0]);
		assertTrue((String) r[1], ((String) r[1]).contains("Unrecognized command line argument: -bogus"));
	}
}
