/* Stand-in for the Cryptix library's cryptix.message.LiteralMessage: clear data, encoded as an OpenPGP literal
   data packet by BouncyCastle (tsutil host stand-in). */
package cryptix.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;

public class LiteralMessage extends Message
{
	private final byte[] data;

	LiteralMessage(byte[] data)
	{
		this.data = data.clone();
	}

	public byte[] getBinaryData()
	{
		return data.clone();
	}

	@Override
	public byte[] getEncoded() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PGPLiteralDataGenerator generator = new PGPLiteralDataGenerator();
		try (OutputStream out = generator.open(bytes, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE,
				data.length, new Date()))
		{
			out.write(data);
		}
		return bytes.toByteArray();
	}
}
