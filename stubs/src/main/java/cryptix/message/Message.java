/* Stand-in for the Cryptix library's cryptix.message.Message: the base of the OpenPGP messages built and read
   by the stand-in message classes (tsutil host stand-in). */
package cryptix.message;

import java.io.IOException;

public abstract class Message
{
	protected Message()
	{
	}

	/** Returns the message as binary OpenPGP packets. */
	public abstract byte[] getEncoded() throws IOException;
}
