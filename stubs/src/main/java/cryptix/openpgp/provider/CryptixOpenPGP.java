/* Stand-in for the Cryptix library's cryptix.openpgp.provider.CryptixOpenPGP: the provider the OpenPGP message
   classes are registered under; the OpenPGP work itself is done by BouncyCastle in cryptix.message and
   cryptix.openpgp (tsutil host stand-in). */
package cryptix.openpgp.provider;

import java.security.Provider;

public class CryptixOpenPGP extends Provider
{
	private static final long serialVersionUID = 1L;

	public CryptixOpenPGP()
	{
		super("CryptixOpenPGP", "1.0", "OpenPGP messages (tsutil host stand-in)");
	}
}
