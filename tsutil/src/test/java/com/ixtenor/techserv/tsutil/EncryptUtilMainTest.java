/*
 * Drives EncryptUtil.main with the argument strings a user would type. For each flag combination
 * it checks that a clear file is encrypted to its expected name, that the encrypted file no longer
 * holds the clear text, and that decrypting restores the original name and content. Afterwards it
 * deletes both files. A second test runs standard-strength encryption while a security provider is
 * removed from the JVM for the length of the call.
 */
package com.ixtenor.techserv.tsutil;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** EncryptUtil's command line, run through its main as a user runs it. */
public class EncryptUtilMainTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void eachKindOfFileIsEncryptedAndDecryptedBackToItsOwnName() throws Exception {
		// folder names holding ".txt" and ".bsi" must stay as they are
		File dir = temp.newFolder("rules.txt.bsi");
		// Going by this table, standard strength (-s) of a script adds _std before .bsi and -u
		// does not. Map files keep .map before .bsi, and -db text files become .enc.
		String[][] runs = { // flags, clear file, encrypted file
				{ "-s", "a.bsh", "a_std.bsi" }, { "-u", "b.bsh", "b.bsi" },
				{ "-ia -s", "c.bsh", "c.bsi" }, { "-ia -u", "d.bsh", "d.bsi" },
				{ "-map -s", "e.map.xml", "e.map.bsi" }, { "-map -u", "f.map.xml", "f.map.bsi" },
				{ "-db -s", "g.txt", "g.enc" }, { "-db -u", "h.txt", "h.enc" } };
		for (String[] run : runs) {
			File clear = new File(dir, run[1]);
			File crypt = new File(dir, run[2]);
			String text = "content of " + run[1] + "\n";
			FileUtils.writeStringToFile(clear, text, "UTF-8");
			// Only -map and -db runs are given a single file. For example, "-ia -s" starts with
			// -ia, fails the regex, and so hands main the folder.
			boolean oneFile = run[0].matches("-(map|db) .*"); // scripts: the whole folder
			// The command line is split on single spaces, so the arguments line up only while the
			// temporary path holds no space.
			EncryptUtil.main((run[0] + " -e " + (oneFile ? clear : dir)).split(" "));
			assertTrue(run[0], crypt.isFile());
			assertFalse(FileUtils.readFileToString(crypt, "UTF-8").contains("content"));
			// The clear file is deleted first, so the decrypt run has to recreate it and the
			// content check proves decryption rather than a leftover file.
			assertTrue(clear.delete());
			EncryptUtil.main((run[0] + " -d " + (oneFile ? crypt : dir)).split(" "));
			assertEquals(run[0], text, FileUtils.readFileToString(clear, "UTF-8"));
			// Both files are removed, so the next folder-wide run finds only its own file.
			assertTrue(crypt.delete() && clear.delete());
		}
	}

	@Test
	public void standardStrengthRunsOnAJvmWithoutUnlimitedEncryption() throws Exception {
		File bsh = temp.newFile("s.bsh");
		FileUtils.writeStringToFile(bsh, "content of s\n", "UTF-8");
		java.security.Provider cryptix = java.security.Security.getProvider("CryptixCrypto");
		java.security.Security.removeProvider("CryptixCrypto"); // no unlimited strength here
		try {
			EncryptUtil.main(new String[] { "-s", "-e", bsh.getPath() });
		} finally {
			// Restored in finally, so a failing run does not leave the provider missing for later
			// tests in the same JVM.
			java.security.Security.addProvider(cryptix);
		}
		// The output lands beside its input in the temporary root and carries the _std suffix of
		// standard strength.
		assertTrue(new File(temp.getRoot(), "s_std.bsi").isFile());
	}
}
