/* Stand-in for the Cryptix library's cryptix.message.EncryptedMessage: OpenPGP public-key encrypted data,
   decrypted by BouncyCastle with a secret key bundle and its pass phrase; a wrong pass phrase, a missing key or a
   failed integrity check throws (tsutil host stand-in). */
package cryptix.message;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.pki.KeyBundle;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Iterator;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;

public class EncryptedMessage extends Message
{
	/** Binary OpenPGP packets holding the encrypted data list. */
	private final byte[] encoded;

	EncryptedMessage(byte[] encoded)
	{
		this.encoded = encoded;
	}

	@Override
	public byte[] getEncoded()
	{
		return encoded.clone();
	}

	public Message decrypt(KeyBundle bundle, char[] passPhrase) throws GeneralSecurityException, IOException
	{
		if (!(bundle instanceof PGPKeyBundle))
		{
			throw new GeneralSecurityException("Not an OpenPGP key bundle");
		}
		PGPKeyBundle keys = (PGPKeyBundle) bundle;
		try
		{
			PGPEncryptedDataList list = findEncryptedDataList(new BcPGPObjectFactory(encoded));
			PGPPublicKeyEncryptedData data = null;
			PGPSecretKey secretKey = null;
			Iterator<PGPEncryptedData> it = list.getEncryptedDataObjects();
			while (it.hasNext() && secretKey == null)
			{
				PGPEncryptedData candidate = it.next();
				if (candidate instanceof PGPPublicKeyEncryptedData)
				{
					data = (PGPPublicKeyEncryptedData) candidate;
					secretKey = keys.getSecretKey(data.getKeyID());
				}
			}
			if (secretKey == null)
			{
				throw new GeneralSecurityException("No secret key of the key bundle matches a recipient of the message");
			}
			PGPPrivateKey privateKey;
			try
			{
				privateKey = secretKey.extractPrivateKey(
						new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passPhrase));
			}
			catch (PGPException e)
			{
				throw new GeneralSecurityException("Cannot unlock the secret key (wrong pass phrase?): " +
						e.getMessage(), e);
			}
			if (privateKey == null)
			{
				throw new GeneralSecurityException("The secret key holds no private key material");
			}
			byte[] clear;
			try (InputStream in = data.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey)))
			{
				clear = readLiteralData(new BcPGPObjectFactory(in));
			}
			if (data.isIntegrityProtected() && !data.verify())
			{
				throw new GeneralSecurityException("Integrity check of the decrypted message failed");
			}
			// The result is always a LiteralMessage: compression is unwrapped and any signatures
			// after the literal data are read past and dropped, unlike Cryptix, whose decrypt can
			// hand back a signed message.
			return new LiteralMessage(clear);
		}
		catch (PGPException e)
		{
			throw new GeneralSecurityException("OpenPGP decryption failed: " + e.getMessage(), e);
		}
	}

	private static PGPEncryptedDataList findEncryptedDataList(PGPObjectFactory factory) throws IOException
	{
		Object obj;
		while ((obj = factory.nextObject()) != null)
		{
			if (obj instanceof PGPEncryptedDataList)
			{
				return (PGPEncryptedDataList) obj;
			}
		}
		throw new IOException("No OpenPGP encrypted data found");
	}

	private static byte[] readLiteralData(PGPObjectFactory factory) throws IOException, PGPException
	{
		Object obj;
		while ((obj = factory.nextObject()) != null)
		{
			if (obj instanceof PGPCompressedData)
			{
				return readLiteralData(new BcPGPObjectFactory(((PGPCompressedData) obj).getDataStream()));
			}
			if (obj instanceof PGPLiteralData)
			{
				try (InputStream in = ((PGPLiteralData) obj).getInputStream())
				{
					byte[] bytes = in.readAllBytes();
					// drain what follows (signatures) so that the integrity packet is reached
					while (factory.nextObject() != null)
					{
					}
					return bytes;
				}
			}
		}
		throw new IOException("Decrypted message holds no literal data");
	}
}
