/*
 * Drives the rule installer through the suite's rules engine. A packaged rule is built, run
 * plainly, then run through the import command, after which the data root is checked file by file
 * and the install log is read. setUp() points the log folder at the class's temporary folder and
 * creates a fresh engine for an "Import" workflow; endRequest() clears the request cache after
 * each test. badScript() builds a minimal bundle by hand to check that a failing install line is
 * logged with its line number and leaves no temporary folder behind. The last tests cover the
 * file-name helpers and the package archiver.
 */
package com.ixtenor.techserv.tsutil.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ixtenor.common.RulesEngine;
import com.ixtenor.control.UserData;
import com.ixtenor.control.admin.ImportRuleScriptCommand;
import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;
import com.ixtenor.techserv.tsutil.ZipUtil;
import com.ixtenor.techserv.tsutil.devtools.RulePackager;
import com.ixtenor.util.RequestLevelCache;

/**
 * A packaged rule installs itself when the suite's import command runs it, and only then; the
 * package archiver keeps the newest package of each rule.
 */
public class RuleInstallerTest {

	/** One data root for the class: the installer keeps the suite's folders once it knows them. */
	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Read in each setUp(); every expected path below is resolved against it.
	 */
	private File dataRoot;
	private RulesEngine engine;

	@Before
	public void setUp() throws Exception {
		// The log folder is set both as a system property and in the request cache so both lookups
		// agree, and it must exist before the installer writes its log.
		System.setProperty("tsutil.stub.logFolder", new File(temp.getRoot(), "logs").getPath());
		RequestLevelCache.getInstance().put("logsFolder", System.getProperty("tsutil.stub.logFolder"));
		// mkdirs() does nothing when the folder already exists, so later tests can repeat it.
		InstallerUtil.logsFolder().mkdirs();
		dataRoot = InstallerUtil.dataRootFolder();
		WorkflowProfile profile = new WorkflowProfile();
		profile.setName("Import");
		// A fresh UserData and a workflow profile named "Import" give the engine that runs both
		// the plain scripts and the import commands.
		engine = RulesEngine.create(profile, new UserData());
	}

	/** The request ends: its cache (rule contexts, log folder) goes with it. */
	@After
	public void endRequest() {
		RequestLevelCache.getInstance().initMyCache();
	}

	@Test
	public void packagedRuleInstallsOnlyWhenImported() throws Exception {
		File src = temp.newFolder("InstRule");
		// The script names tsutil-7.20.jar, which is also written into the source folder below and
		// later lands in scripts/lib.
		FileUtils.writeStringToFile(new File(src, "InstRule.bsh"), "import com.ixtenor.dataclasses.bsicommon.WorkflowProfile;\n"
			+ "String __ruleName__ = \"InstRule\";\n"
			+ "String __ruleType__ = \"WORKFLOW\";\nString[] __jarNames__ = { \"tsutil-7.20.jar\" };\n"
			+ "// AUTOINSTALLER-SETUP\nruleVersion = \"1.0\";\nboolean isScheduled = false;\n"
			+ "public void execute(WorkflowProfile profile) { }\n// AUTOINSTALLER-RUN\n", "UTF-8");
		// Encrypts the script, then deletes the plain copy, so only the encrypted form stays in
		// the source folder for packaging.
		InstallerUtil.encryptRule(new File(src, "InstRule.bsh"), null);
		new File(src, "InstRule.bsh").delete();
		FileUtils.writeStringToFile(new File(src, "InstRule.properties"), "Greeting=Hi\n", "UTF-8");
		FileUtils.writeStringToFile(new File(src, "lookup.csv"), "a,b\n", "UTF-8");
		FileUtils.writeStringToFile(new File(src, "tsutil-7.20.jar"), "jar", "UTF-8");
		// The install lines run in order, each seeing the folders and properties left by the ones
		// before it. Target becomes acme2 before the CopyFiles and RenameFileOrFolder lines use
		// @Target@, ArchiveFiles leaves one entry in config/acme/archive, and DeleteFiles removes
		// the properties file that InstallFiles placed just before.
		FileUtils.writeStringToFile(new File(src, "InstRule.install"), "# install\n"
			+ "SetPropertyValues MinimumRSLVersion 7.5\nLogMessage Installing InstRule\nCreateFolders @DataRoot@/config/acme\n"
			+ "InstallFiles InstRule.properties, lookup.csv config/acme\nSetPropertyValues Target acme2\n"
			+ "AddPropertyValues Extras x, y\nCopyFiles lookup.csv config/@Target@\n"
			+ "ArchiveFiles @DataRoot@/config/acme/lookup.csv\n"
			+ "RenameFileOrFolder config/@Target@/lookup.csv config/@Target@/renamed.csv\n"
			+ "DeleteFiles config/acme/InstRule.properties\nDoStandardInstall\nLogMessage Done\n", "UTF-8");
		// -selfInstall y asks for a self-installing package; the single .zip it writes into src is
		// picked up next.
		new RulePackager().run(new String[] { "-srcPath", src.getPath(), "-ruleVersion", "1.0", "-zipName",
			"InstRule", "-clientName", "Acme", "-selfInstall", "y" });
		File zip = src.listFiles((d, n) -> n.endsWith(".zip"))[0];
		// Only the entry matching InstRule.bsi is extracted, with the dot escaped so it matches
		// literally.
		File patched = ZipUtil.extractZipFile(zip, temp.newFolder("pkg"), "InstRule\\.bsi").iterator().next();

		// run outside an import command: nothing is installed
		File plain = InstallerUtil.decryptRule(patched, new com.ixtenor.techserv.tsutil.RuleTypeInfo());
		engine.runScript(plain);
		assertFalse(new File(dataRoot, "config/acme").exists());
		assertFalse(new File(dataRoot, "logs/InstRule-install.log").exists());
		// Planted so the checks below can see that the new log lacks this line and that one
		// timestamped InstRule-install_ file appears.
		FileUtils.writeStringToFile(new File(dataRoot, "logs/InstRule-install.log"), "the last install\n", "UTF-8");

		// the site registers the 7.20 library, past the install script's minimum 7.5
		FileUtils.writeStringToFile(new File(dataRoot, "config/RuleInstaller.properties"),
			"RuleInstaller.JarFiles=tsutil-7.20.jar\n", "UTF-8");
		// The same package run through the import command performs the install.
		new ImportRuleScriptCommand(engine).extProcessCommand(patched);
		File acme = new File(dataRoot, "config/acme");
		// Removed by the DeleteFiles line after InstallFiles had placed it.
		assertFalse(new File(acme, "InstRule.properties").exists());
		// One archived copy, made by the ArchiveFiles line.
		assertEquals(1, new File(acme, "archive").list().length);
		// CopyFiles expanded @Target@ to acme2, and the rename then took effect there.
		assertTrue(new File(dataRoot, "config/acme2/renamed.csv").isFile());
		assertTrue(new File(dataRoot, "config/InstRule.properties").isFile());
		// The jar carried in the package reaches scripts/lib.
		assertTrue(new File(dataRoot, "scripts/lib/tsutil-7.20.jar").isFile());
		String log = FileUtils.readFileToString(new File(dataRoot, "logs/InstRule-install.log"), "UTF-8");
		assertTrue(log, log.contains("Installing InstRule") && log.contains("Done")
			&& log.contains("\"Extras\"") && log.contains("Installation process complete")
			&& log.contains("Minimum RSL Requirement satisfied") && !log.contains("the last install"));
		// the last install's log is kept beside it, under a timestamped name
		assertEquals(1, new File(dataRoot, "logs").list((d, n) -> n.startsWith("InstRule-install_")).length);
	}

	@Test
	public void badScriptLineIsReportedWithItsLine() throws Exception {
		// a line that does not parse, and a command that fails when it runs: the install fails
		badScript("BadRule", "Bogus one", "Unrecognized Rule Installer command: Bogus");
		// A path leading out of the data root parses, then fails when the command runs.
		badScript("FailRule", "CreateFolders ../outside-the-dataroot", "Path must resolve to a child of");
		// a command written without its arguments
		badScript("NoArgRule", "CreateFolders", "Missing argument(s) for CreateFolders");
		// the standard install cannot create scripts/lib where a plain file stands: the install fails
		File lib = new File(dataRoot, "scripts/lib");
		// Replacing the scripts/lib folder with a plain file makes the standard install's folder
		// creation fail; the finally block deletes the file so later tests can create the folder
		// again.
		FileUtils.deleteDirectory(lib);
		FileUtils.touch(lib);
		try {
			badScript("StdRule", "DoStandardInstall", "Standard install script failed");
		} finally {
			lib.delete();
		}
	}

	@Test
	public void upperCaseBsiNamesAndDataRootSiblingAreTold() throws Exception {
		File bsi = new File(dataRoot, "scripts/Rule.BSI");
		// The upper-case .BSI extension is handled: the install script name drops it, and the
		// original-file name ends in lower-case .bsi.orig.
		assertEquals("Rule.install", InstallerUtil.installScriptForBsiFile(bsi).getName());
		assertEquals("Rule.bsi.orig", InstallerUtil.originalFileForBsiFile(bsi).getName());
		assertTrue(InstallerUtil.isUnderDataroot(new File(dataRoot, "config")));
		// A folder whose path only starts with the data root's text, such as dataRoot plus "2", is
		// not under it.
		assertFalse(InstallerUtil.isUnderDataroot(new File(dataRoot.getPath() + "2", "config")));
	}

	private void badScript(String rule, String line, String message) throws Exception {
		File bundleDir = temp.newFolder(rule);
		FileUtils.writeStringToFile(new File(bundleDir, rule + ".install"), "# bad\n" + line + "\n", "UTF-8");
		FileUtils.writeStringToFile(new File(bundleDir, "RulePackager.properties"), "RuleType=WORKFLOW\n", "UTF-8");
		new File(bundleDir, rule + ".bsi.orig").createNewFile();
		File zip = new File(temp.getRoot(), rule + ".zip");
		ZipUtil zu = new ZipUtil();
		// Entry paths are made relative to the bundle folder, so the files sit at the root of the
		// archive.
		zu.setZipEntryPathFilter(new ZipUtil.RelativePathFilter(bundleDir));
		try (FileOutputStream out = new FileOutputStream(zip)) {
			java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(out);
			zu.addFilesToZipFile(Arrays.asList(bundleDir.listFiles()), zos);
			// Closing the zip stream writes its directory before the outer stream closes, and the
			// bytes are read only after both are closed.
			zos.close();
		}
		String bundle = new String(InstallerUtil.getEncoder().encode(FileUtils.readFileToByteArray(zip)));
		File script = new File(temp.getRoot(), rule + ".bsh");
		FileUtils.writeStringToFile(script, "com.ixtenor.techserv.tsutil.installer.RuleInstaller.installRule("
			+ "\"" + rule + "\", \"WORKFLOW\", \"" + bundle + "\");\n", "UTF-8");
		new ImportRuleScriptCommand(engine).extProcessCommand(script);
		String log = FileUtils.readFileToString(new File(dataRoot, "logs/" + rule + "-install.log"), "UTF-8");
		assertTrue(log, log.contains(message) && log.contains("Line: 2") && log.contains("Installation process FAILED"));
		// A failed install must still remove its temporary folder.
		assertFalse(new InstallerUtil(rule).tempFolder().exists());
	}

	@Test
	public void packageArchiverKeepsNewestAndMovesOlderIntoArchive() throws Exception {
		File dir = temp.newFolder("zips");
		// The package kept in the end, Rule_1_10_..., sorts below Rule_1_1_... as plain text, so
		// the archiver does not choose the newest by comparing whole names as strings.
		for (String n : new String[] { "Rule_1_0_20240101.zip", "Rule_1_1_20240201.zip", "Rule_1_10_20240301.zip" })
			FileUtils.writeStringToFile(new File(dir, n), n, "UTF-8");
		// Two older packages move in while two files already sit there, yet the archive ends with
		// three entries, so one incoming file adds no entry.
		FileUtils.writeStringToFile(new File(dir, "Archive/Rule_1_0_20240101.zip"), "Rule_1_0_20240101.zip", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "Archive/Rule_1_1_20240201.zip"), "older copy", "UTF-8");
		PackageArchiver pa = new PackageArchiver(new com.ixtenor.techserv.tsutil.devtools.ConsoleLogger(), dir,
			new String[] { "zip" }, true, 1);
		// Preview mode changes nothing: the folder still holds the three packages and Archive.
		pa.setDoPreviewOnly(true);
		pa.run();
		assertEquals(4, dir.list().length);
		pa.setDoPreviewOnly(false);
		pa.run();
		// After the real run, only the newest package and the Archive folder remain at the top
		// level.
		assertEquals(Arrays.asList("Archive", "Rule_1_10_20240301.zip"), Arrays.asList(sorted(dir.list())));
		assertEquals(3, new File(dir, "Archive").list().length);
	}

	/**
	 * Sorts in place and returns the same array, so a directory listing can be compared with an
	 * ordered list.
	 */
	private static String[] sorted(String[] a) {
		Arrays.sort(a);
		return a;
	}
}
