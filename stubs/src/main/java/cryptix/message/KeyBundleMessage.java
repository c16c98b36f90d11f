/* Stand-in for the Cryptix library's cryptix.message.KeyBundleMessage: a message read from a key file, holding
   its key bundle (tsutil host stand-in). */
package cryptix.message;

import cryptix.openpgp.PGPKeyBundle;
import cryptix.pki.KeyBundle;

import java.io.IOException;

public class KeyBundleMessage extends Message
{
	private final PGPKeyBundle bundle;

	KeyBundleMessage(PGPKeyBundle bundle)
	{
		this.bundle = bundle;
	}

	public KeyBundle getKeyBundle()
	{
		return bundle;
	}

	@Override
	public byte[] getEncoded() throws IOException
	{
		return bundle.getEncoded();
	}
}
