/*
 * Before each test, generates a fresh RSA key pair whose secret key is protected by a pass phrase,
 * and writes both keys as armoured files. The first test encrypts a file to the public key with
 * PgpUtils, decrypts it back both to a file and through PgpFileLoader, and checks that a wrong
 * pass phrase is refused. The second checks that MultiSectionPropertiesFile keeps an armoured
 * encrypted copy and reads from it until the text file's modification time changes.
 */
package com.ixtenor.techserv.tsutil.crypt;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.Before;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.BaseConfigurationMgr;
import com.ixtenor.techserv.tsutil.FileSectionIdentifier;
import com.ixtenor.techserv.tsutil.MultiSectionPropertiesFile;
import com.ixtenor.techserv.tsutil.PgpFileLoader;
import com.ixtenor.techserv.tsutil.RuleTestCase;

public class PgpTest extends RuleTestCase {

	/**
	 * Protects the secret key and is needed again for every decryption.
	 */
	private static final String pass = "secret words";
	private File publicKey, secretKey;

	/** Makes an RSA key pair with BouncyCastle and writes its armoured public and secret key files. */
	@Before
	public void makeKeys() throws Exception {
		RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
		// Public exponent 65537, a 2048-bit modulus and a prime-test certainty of 12.
		gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
		PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
		// A self-certified key with no extra subpackets, SHA-256 signatures, and its secret part
		// encrypted with AES-256 under pass.
		PGPSecretKey key = new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION,
				new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, gen.generateKeyPair(), new Date()), "test <t@localhost>", sha1,
				null, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
				new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256, sha1).build(pass.toCharArray()));
		publicKey = temp.newFile("pub.asc");
		secretKey = temp.newFile("sec.asc");
		// Closing the armoured stream writes its closing lines, so each key file is complete
		// before it is read.
		try (OutputStream out = new ArmoredOutputStream(new FileOutputStream(publicKey))) {
			key.getPublicKey().encode(out);
		}
		try (OutputStream out = new ArmoredOutputStream(new FileOutputStream(secretKey))) {
			key.encode(out);
		}
	}

	@Test
	public void aFileEncryptedToThePublicKeyDecryptsWithThePrivateKeyAndPassPhraseOnly() throws Exception {
		startRule();
		File clear = temp.newFile("invoices.csv");
		FileUtils.writeStringToFile(clear, "A|1\nB|2\n", "UTF-8");
		PgpUtils pgp = new PgpUtils();
		pgp.encryptFile(clear, publicKey);
		// The encrypted file is the clear file's path plus .pgp, and it is ASCII-armoured.
		File encrypted = new File(clear.getPath() + ".pgp");
		assertTrue(FileUtils.readFileToString(encrypted, "UTF-8").startsWith("-----BEGIN PGP MESSAGE-----"));
		assertTrue(clear.delete());
		// Decryption writes the clear text back under the name without .pgp.
		pgp.decryptFile(encrypted, secretKey, pass);
		assertEquals("A|1\nB|2\n", FileUtils.readFileToString(clear, "UTF-8"));
		PgpFileLoader loader = new PgpFileLoader();
		loader.setFilePath(encrypted);
		loader.setPrivateKeyPath(secretKey);
		loader.setPrivateKeyPassPhrase(pass);
		// The loader yields the decrypted text through a Reader.
		assertEquals("A|1\nB|2\n", IOUtils.toString(loader.getReader()));
		try {
			pgp.decryptFileContent(encrypted, secretKey, "wrong words");
			fail("decrypted with a wrong pass phrase");
		} catch (Exception e) {
			// A wrong pass phrase raises an exception whose message mentions the pass phrase.
			assertTrue(e.getMessage(), e.getMessage().contains("pass phrase"));
		}
	}

	/** A multi-section properties file keeps an encrypted binary copy, used while the text file's time is unchanged. */
	@Test
	public void aPropertiesFileIsReadBackFromItsEncryptedCopy() throws Exception {
		startRule();
		new BaseConfigurationMgr() {};
		File text = new File(configFolder, "routes.properties");
		FileUtils.writeStringToFile(text, "[Main]\nlimit=10\n", "UTF-8");
		FileSectionIdentifier main = new FileSectionIdentifier("Main");
		assertEquals("10", load(text).getProperty(main, "limit"));
		// The first load leaves an armoured encrypted copy named routes.dat beside the text file.
		File copy = new File(configFolder, "routes.dat");
		assertTrue(FileUtils.readFileToString(copy, "UTF-8").startsWith("-----BEGIN PGP MESSAGE-----"));
		// The text now says 99, but its old modification time is restored, so the load still reads
		// 10 from the copy; once the time moves by 2000 ms, the text file is read again and 99 is
		// returned.
		long time = text.lastModified();
		FileUtils.writeStringToFile(text, "[Main]\nlimit=99\n", "UTF-8");
		text.setLastModified(time);
		assertEquals("10", load(text).getProperty(main, "limit"));
		text.setLastModified(time + 2000);
		assertEquals("99", load(text).getProperty(main, "limit"));
	}

	/**
	 * Each call builds a new file object with both key files and the pass phrase, so every load
	 * reflects what is on disk at that moment.
	 */
	private MultiSectionPropertiesFile<FileSectionIdentifier> load(File text) throws Exception {
		MultiSectionPropertiesFile<FileSectionIdentifier> file =
				new MultiSectionPropertiesFile<FileSectionIdentifier>(text, FileSectionIdentifier.class);
		file.setPublicKeyFile(publicKey);
		file.setPrivateKeyFile(secretKey);
		file.setPassphrase(pass);
		return file;
	}
}
