/* Stand-in for the Cryptix library's cryptix.openpgp.PGPKeyBundle: an OpenPGP public or secret key ring read by
   BouncyCastle from a key file (tsutil host stand-in). */
package cryptix.openpgp;

import cryptix.pki.KeyBundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;

public class PGPKeyBundle extends KeyBundle
{
	private final PGPPublicKeyRing publicKeyRing;
	private final PGPSecretKeyRing secretKeyRing;

	public PGPKeyBundle(PGPPublicKeyRing publicKeyRing)
	{
		this.publicKeyRing = publicKeyRing;
		this.secretKeyRing = null;
	}

	public PGPKeyBundle(PGPSecretKeyRing secretKeyRing)
	{
		this.publicKeyRing = null;
		this.secretKeyRing = secretKeyRing;
	}

	/** The public keys of the bundle (those of the secret keys for a secret key ring). */
	public List<PGPPublicKey> getPublicKeys()
	{
		List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
		Iterator<PGPPublicKey> it = (publicKeyRing != null) ? publicKeyRing.getPublicKeys() :
				secretKeyRing.getPublicKeys();
		while (it.hasNext())
		{
			keys.add(it.next());
		}
		return keys;
	}

	/** The secret key with the given key id, or null (always null for a public key ring). */
	public PGPSecretKey getSecretKey(long keyId)
	{
		return (secretKeyRing != null) ? secretKeyRing.getSecretKey(keyId) : null;
	}

	public byte[] getEncoded() throws IOException
	{
		return (publicKeyRing != null) ? publicKeyRing.getEncoded() : secretKeyRing.getEncoded();
	}
}
