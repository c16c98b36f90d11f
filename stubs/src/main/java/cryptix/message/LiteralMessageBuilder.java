/* Stand-in for the Cryptix library's cryptix.message.LiteralMessageBuilder: builds a LiteralMessage from bytes or
   text (UTF-8) (tsutil host stand-in). */
package cryptix.message;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

public class LiteralMessageBuilder
{
	private byte[] data;

	private LiteralMessageBuilder()
	{
	}

	public static LiteralMessageBuilder getInstance(String format) throws NoSuchAlgorithmException
	{
		MessageFactory.checkFormat(format);
		return new LiteralMessageBuilder();
	}

	public void init(byte[] contents)
	{
		data = contents.clone();
	}

	public void init(String contents)
	{
		data = contents.getBytes(StandardCharsets.UTF_8);
	}

	public Message build()
	{
		if (data == null)
		{
			throw new IllegalStateException("LiteralMessageBuilder not initialised");
		}
		return new LiteralMessage(data);
	}
}
