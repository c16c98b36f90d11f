/* Stand-in for the Cryptix library's cryptix.jce.provider.key.RawSecretKey: a SecretKey over raw key bytes
   (tsutil host stand-in). */
package cryptix.jce.provider.key;

import javax.crypto.SecretKey;

public class RawSecretKey implements SecretKey
{
	private static final long serialVersionUID = 1L;

	private final String algorithm;
	private final byte[] key;

	public RawSecretKey(String algorithm, byte[] key)
	{
		if (key == null)
		{
			throw new IllegalArgumentException("Key bytes must not be null");
		}
		this.algorithm = algorithm;
		this.key = key.clone();
	}

	@Override
	public String getAlgorithm()
	{
		return algorithm;
	}

	@Override
	public String getFormat()
	{
		return "RAW";
	}

	@Override
	public byte[] getEncoded()
	{
		return key.clone();
	}
}
