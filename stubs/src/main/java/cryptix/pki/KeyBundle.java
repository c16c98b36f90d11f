/* Stand-in for the Cryptix library's cryptix.pki.KeyBundle: the base of a bundle of keys read from a key file
   (tsutil host stand-in). */
package cryptix.pki;

public abstract class KeyBundle
{
	protected KeyBundle()
	{
	}
}
