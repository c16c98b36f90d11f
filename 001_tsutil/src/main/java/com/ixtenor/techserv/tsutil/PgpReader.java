/*
 * Turns an input stream into bytes. decrypt() passes the stream, the private key file and the
 * passphrase to PgpUtils only when canDecrypt() accepts all three. Otherwise it reads the stream
 * as-is, so callers get bytes either way and cannot tell which path was taken.
 */
package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PgpReader {
	private File privateKeyFilePath;
	private String passphrase;
	private InputStream inputStream;

	public PgpReader(InputStream inputStream, File privateKeyFilePath, String passphrase) {
		this.setInputStream(inputStream);
		this.setPrivateKeyFilePath(privateKeyFilePath);
		this.setPassphrase(passphrase);
	}

	public byte[] decrypt() throws Exception {
		byte[] retValue = null;
		
		// A missing passphrase or an unreadable key throws no error. For example, an empty
		// passphrase returns the raw stream contents unchanged.
		if(this.canDecrypt()) {
			retValue = new PgpUtils().decrypt(this.getInputStream(), this.getPrivateKeyFilePath(), this.getPassphrase());
		}
		else {
			// Cannot decrypt; return the stream contents unchanged
			retValue = IOUtils.toByteArray(this.getInputStream());
		}
		
		return retValue;
	}
	
	/**
	 * The checks run in order and the first failure decides. They reject an empty passphrase, a
	 * null key path, a key that is not a readable plain file, and a null stream.
	 */
	protected boolean canDecrypt() {
		boolean retValue = true;
		
		if(Util.isEmpty(this.getPassphrase())) {
			retValue = false;
		}
		else if(this.getPrivateKeyFilePath() == null) {
			retValue = false;				
		}
		else if(!Paths.isReadableFile(this.getPrivateKeyFilePath())) {
			retValue = false;
		}
		else if(this.getInputStream()==null) {
			retValue = false;
		}
		
		return retValue;
	}

	public File getPrivateKeyFilePath() {
		return privateKeyFilePath;
	}

	protected void setPrivateKeyFilePath(File value) {
		this.privateKeyFilePath = value;
	}

	public String getPassphrase() {
		return passphrase;
	}

	protected void setPassphrase(String value) {
		this.passphrase = value;
	}

	protected InputStream getInputStream() {
		return inputStream;
	}

	protected void setInputStream(InputStream value) {
		this.inputStream = value;
	}
}
