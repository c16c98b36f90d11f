/*
 * Reads PGP data with a fixed built-in passphrase, so callers pass only the stream and key file.
 */
package com.ixtenor.techserv.tsutil.crypt;

import java.io.File;
import java.io.InputStream;

public class BsiPgpReader extends PgpReader
{
	public BsiPgpReader(InputStream stream, File privateKeyFilePath)
	{
		super(stream, privateKeyFilePath, "<PGP_PASSPHRASE>");
	}
}
