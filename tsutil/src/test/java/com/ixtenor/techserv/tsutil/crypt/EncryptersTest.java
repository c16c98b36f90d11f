/*
 * Round-trips a short rule text through each encrypter at standard and unlimited strength,
 * checking the output file name, that the ciphertext does not show the text, and that decryption
 * recreates the original file. The second test does the same through EncryptUtil's entry points
 * chosen by rule type and by file type.
 */
package com.ixtenor.techserv.tsutil.crypt;

import static org.junit.Assert.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.EncryptUtil;
import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.RuleType;

public class EncryptersTest extends RuleTestCase {

	/**
	 * The é and the bar make the round trip cover non-ASCII UTF-8 and a separator character.
	 */
	private static final String text = "// rule \u00e9\nLog.info(\"x|y\");\n";

	@Test
	public void eachKindOfFileEncryptsAndDecryptsBackAtBothLevels() throws Exception {
		startRule();
		// names[i] holds the clear and the encrypted file name for encrypters[i].
		BaseEncrypter[] encrypters = { new StandardRuleEncrypter(), new InvoiceAuditRuleEncrypter(),
				new DatabaseListEncrypter(), new ImportExportMapEncrypter() };
		String[][] names = { { "rule.bsh", "rule.bsi" }, { "audit.bsh", "audit.bsi" }, { "dbs.txt", "dbs.enc" },
				{ "inv.map.xml", "inv.map.bsi" } };
		// The folder name has its own extensions, so the checks show that only the file's
		// extension changes: rule.bsh here becomes rule.bsi in the same folder.
		File dir = temp.newFolder("in.txt.bsh");
		for (int i = 0; i < encrypters.length; i++) {
			for (boolean unlimited : new boolean[] { false, true }) {
				File clear = new File(dir, names[i][0]);
				FileUtils.writeStringToFile(clear, text, "UTF-8");
				File crypt = unlimited ? encrypters[i].encryptUnlimited(clear) : encrypters[i].encryptStandard(clear);
				assertEquals(new File(dir, names[i][1]), crypt);
				// The word "rule" appears twice in the clear text and must not appear in the
				// encrypted file.
				assertFalse(FileUtils.readFileToString(crypt, "UTF-8").contains("rule"));
				// Deleting the clear file shows that decryption writes it again under its original
				// name.
				assertTrue(clear.delete());
				assertEquals(clear, unlimited ? encrypters[i].decryptUnlimited(crypt) : encrypters[i].decryptStandard(crypt));
				assertEquals(text, FileUtils.readFileToString(clear, "UTF-8"));
			}
		}
	}

	/** The installer's calls: EncryptUtil.encryptRule and encryptDecryptFile on the rule encrypters. */
	@Test
	public void encryptUtilEncryptsRulesByTypeAndDecryptsThemByFileType() throws Exception {
		startRule();
		File bsh = temp.newFile("audit_IAR1.bsh");
		FileUtils.writeStringToFile(bsh, text, "UTF-8");
		// An invoice audit rule encrypted with false gets a .bsi beside the .bsh and decrypts at
		// STANDARD with the invoice audit encrypter.
		File bsi = EncryptUtil.encryptRule(bsh, RuleType.INVOICEAUDIT, false);
		assertEquals(new File(bsh.getParentFile(), "audit_IAR1.bsi"), bsi);
		assertEquals(text, new InvoiceAuditRuleEncrypter().encryptDecrypt(bsi, EncryptionOperation.Decrypt, EncryptionLevel.STANDARD));
		assertTrue(bsh.delete());
		// Decryption by file type returns the recreated .bsh file.
		assertEquals(bsh, EncryptUtil.encryptDecryptFile(bsi, EncryptUtil.FileType.InvoiceAudit, EncryptionOperation.Decrypt, EncryptionLevel.STANDARD));
		assertEquals(text, FileUtils.readFileToString(bsh, "UTF-8"));
		// a workflow rule at unlimited strength uses the standard rule encrypter
		bsi = EncryptUtil.encryptRule(bsh, RuleType.WORKFLOW, true);
		assertEquals(text, new StandardRuleEncrypter().encryptDecrypt(bsi, EncryptionOperation.Decrypt, EncryptionLevel.UNLIMITED));
	}
}
