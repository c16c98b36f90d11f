/* Stand-in for the Cryptix library's cryptix.message.MessageFactory: reads OpenPGP data (armoured or binary) with
   BouncyCastle and returns its key bundles and encrypted messages (tsutil host stand-in). */
package cryptix.message;

import cryptix.openpgp.PGPKeyBundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;

public class MessageFactory
{
	private MessageFactory()
	{
	}

	public static MessageFactory getInstance(String format) throws NoSuchAlgorithmException
	{
		checkFormat(format);
		return new MessageFactory();
	}

	static void checkFormat(String format) throws NoSuchAlgorithmException
	{
		// Only the name is checked, ignoring case, and installed providers play no part, unlike
		// Cryptix, which looks the format up among them.
		if (!"OpenPGP".equalsIgnoreCase(format))
		{
			throw new NoSuchAlgorithmException("Unsupported message format: " + format);
		}
	}

	public Collection generateMessages(InputStream in) throws IOException
	{
		List<Message> messages = new ArrayList<Message>();
		byte[] binary;
		try (InputStream decoded = PGPUtil.getDecoderStream(in))
		{
			binary = decoded.readAllBytes();
		}
		BcPGPObjectFactory factory = new BcPGPObjectFactory(new ByteArrayInputStream(binary));
		Object obj;
		while ((obj = factory.nextObject()) != null)
		{
			if (obj instanceof PGPPublicKeyRing)
			{
				messages.add(new KeyBundleMessage(new PGPKeyBundle((PGPPublicKeyRing) obj)));
			}
			else if (obj instanceof PGPSecretKeyRing)
			{
				messages.add(new KeyBundleMessage(new PGPKeyBundle((PGPSecretKeyRing) obj)));
			}
			else if (obj instanceof PGPEncryptedDataList)
			{
				// the encrypted data runs to the end of the data
				messages.add(new EncryptedMessage(binary));
				break;
			}
		}
		return messages;
	}
}
