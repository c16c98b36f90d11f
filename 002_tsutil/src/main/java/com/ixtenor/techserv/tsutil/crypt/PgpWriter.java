/*
 * Pairs one input stream with one public key file and either encrypts the stream through PgpUtils
 * or, when the key file is unset or unreadable or there is no stream, returns its raw bytes.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.Paths;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Encrypts a stream with a PGP public key file; if encryption is not possible,
 * the stream content is returned unchanged.
 */
public class PgpWriter {
    
    public PgpWriter(InputStream stream, File publicKeyFilePath) {
        setInputStream(stream);
        setPublicKeyFilePath(publicKeyFilePath);
    }
    
    public byte[] encrypt() throws Exception {
        byte[] retValue = null;
        if (canEncrypt()) {
            // On this path PgpUtils reads the stream fully and closes it.
            retValue = new PgpUtils().encrypt(getInputStream(), getPublicKeyFilePath());
        }
        else {
            // Fallback copy reads the stream to its end without closing it, so closing it stays
            // with the caller.
            retValue = IOUtils.toByteArray(getInputStream());
        }
        return retValue;
    }
    
    /**
     * The checks run in this order and the first one that fails settles the result.
     */
    protected boolean canEncrypt() {
        boolean retValue = true;
        
        if (getPublicKeyFilePath() == null) {
            retValue = false;
        }
        else if (!Paths.isReadableFile(getPublicKeyFilePath())) {
            retValue = false;
        }
        else if (getInputStream() == null) {
            retValue = false;
        }
        
        return retValue;
    }
    
    public File getPublicKeyFilePath() {
        return publicKeyFilePath;
    }

    protected void setPublicKeyFilePath(File value) {
        publicKeyFilePath = value;
    }
    
    protected InputStream getInputStream() {
        return inputStream;
    }

    protected void setInputStream(InputStream value) {
        inputStream = value;
    }
    
    private File publicKeyFilePath = null;
    private InputStream inputStream = null;
    
}
