/* Stand-in for the Cryptix library's cryptix.message.EncryptedMessageBuilder: encrypts a message to the public
   keys of its recipients' key bundles with BouncyCastle's OpenPGP (AES-256 with integrity packet)
   (tsutil host stand-in). */
package cryptix.message;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.pki.KeyBundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

public class EncryptedMessageBuilder
{
	private Message contents;
	private final List<PGPPublicKey> recipients = new ArrayList<PGPPublicKey>();

	private EncryptedMessageBuilder()
	{
	}

	public static EncryptedMessageBuilder getInstance(String format) throws NoSuchAlgorithmException
	{
		// The format name alone decides here and no installed provider is consulted, unlike
		// Cryptix, which looks the format up among the installed providers.
		MessageFactory.checkFormat(format);
		return new EncryptedMessageBuilder();
	}

	public void init(Message contents)
	{
		this.contents = contents;
	}

	/** Adds the bundle's encryption key (a subkey is preferred to the primary key) as a recipient. */
	public void addRecipient(KeyBundle bundle) throws GeneralSecurityException
	{
		if (!(bundle instanceof PGPKeyBundle))
		{
			throw new GeneralSecurityException("Not an OpenPGP key bundle");
		}
		PGPPublicKey chosen = null;
		for (PGPPublicKey key : ((PGPKeyBundle) bundle).getPublicKeys())
		{
			if (key.isEncryptionKey() && !key.hasRevocation())
			{
				if (chosen == null || chosen.isMasterKey())
				{
					chosen = key;
				}
			}
		}
		if (chosen == null)
		{
			throw new GeneralSecurityException("Key bundle holds no encryption key");
		}
		recipients.add(chosen);
	}

	public Message build() throws GeneralSecurityException, IOException
	{
		if (contents == null)
		{
			throw new IllegalStateException("EncryptedMessageBuilder not initialised");
		}
		if (recipients.isEmpty())
		{
			throw new IllegalStateException("No recipient added");
		}
		byte[] clear = contents.getEncoded();
		SecureRandom random = new SecureRandom();
		PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
				new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
						.setWithIntegrityPacket(true).setSecureRandom(random));
		for (PGPPublicKey key : recipients)
		{
			generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key).setSecureRandom(random));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (OutputStream out = generator.open(bytes, clear.length))
		{
			out.write(clear);
		}
		catch (PGPException e)
		{
			throw new GeneralSecurityException("OpenPGP encryption failed: " + e.getMessage(), e);
		}
		return new EncryptedMessage(bytes.toByteArray());
	}
}
