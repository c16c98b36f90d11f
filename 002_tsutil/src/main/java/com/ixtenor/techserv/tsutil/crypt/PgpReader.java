/*
 * Reads PGP-encrypted bytes from a stream using a private key file and a passphrase. When
 * decryption cannot be attempted, it returns the raw stream bytes instead.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class PgpReader
{
	private InputStream inputStream;
	private File privateKeyFilePath;
	private String passphrase;

	public PgpReader(InputStream stream, File privateKeyFilePath,
			String passphrase)
	{
		setInputStream(stream);
		setPrivateKeyFilePath(privateKeyFilePath);
		setPassphrase(passphrase);
	}

	/**
	 * The fallback path reads the stream to its end, so a second call gets no more data.
	 */
	public byte[] decrypt() throws Exception
	{
		byte[] retValue = null;
		if (canDecrypt())
		{
			retValue = new PgpUtils().decrypt(getInputStream(),
			         getPrivateKeyFilePath(), getPassphrase());
		}
		else
		{
			retValue = IOUtils.toByteArray(getInputStream());
		}
		return retValue;
	}

	/**
	 * Decryption is attempted only when a non-empty passphrase, a readable key file and a stream
	 * are all present. Otherwise decrypt returns the bytes exactly as read.
	 */
	protected boolean canDecrypt()
	{
		boolean retValue = true;
		if (Util.isEmpty(getPassphrase()))
		{
			retValue = false;
		}
		else if (getPrivateKeyFilePath() == null)
		{
			retValue = false;
		}
		else if (!Paths.isReadableFile(getPrivateKeyFilePath()))
		{
			retValue = false;
		}
		else if (getInputStream() == null)
		{
			retValue = false;
		}
		return retValue;
	}

	public File getPrivateKeyFilePath()
	{
		return this.privateKeyFilePath;
	}

	protected void setPrivateKeyFilePath(File value)
	{
		this.privateKeyFilePath = value;
	}

	public String getPassphrase()
	{
		return this.passphrase;
	}

	protected void setPassphrase(String value)
	{
		this.passphrase = value;
	}

	protected InputStream getInputStream()
	{
		return this.inputStream;
	}

	protected void setInputStream(InputStream value)
	{
		this.inputStream = value;
	}
}
