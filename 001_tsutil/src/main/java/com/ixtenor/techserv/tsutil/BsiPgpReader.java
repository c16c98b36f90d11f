package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.InputStream;

/**
 * A subclass of PgpReader that defaults the pass phrase.
 * 
 */
public class BsiPgpReader extends PgpReader {

	/**
	 * Callers cannot choose the pass phrase; the fixed one below is always used.
	 */
	public BsiPgpReader(InputStream encryptedDataStream, File privateKeyFilePath) {
		super(encryptedDataStream,
				privateKeyFilePath,
				"PASSPHRASE_PLACEHOLDER");
	}

}
