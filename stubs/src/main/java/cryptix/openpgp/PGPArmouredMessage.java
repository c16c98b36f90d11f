/* Stand-in for the Cryptix library's cryptix.openpgp.PGPArmouredMessage: ASCII armour of a message's OpenPGP
   packets, written by BouncyCastle (tsutil host stand-in). */
package cryptix.openpgp;

import cryptix.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.bcpg.ArmoredOutputStream;

public class PGPArmouredMessage
{
	private final Message message;

	public PGPArmouredMessage(Message message)
	{
		this.message = message;
	}

	public byte[] getEncoded() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ArmoredOutputStream armour = new ArmoredOutputStream(bytes))
		{
			armour.write(message.getEncoded());
		}
		return bytes.toByteArray();
	}
}
