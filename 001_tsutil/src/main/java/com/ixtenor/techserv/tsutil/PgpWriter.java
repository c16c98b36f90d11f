package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Class for reading data from a stream and optionally
 * encrypting that data.
 */
public class PgpWriter   {

  private File publicKeyFilePath;
  private InputStream inputStream;

  /**
   * Constructor
   * @param stream Input stream to be read.
   * @param publicKeyFilePath path to public key file.
   */
  public PgpWriter( InputStream stream, File publicKeyFilePath ) {
    setInputStream( stream );
    setPublicKeyFilePath( publicKeyFilePath );
  }

  /**
   * When encryption is not possible, the raw stream bytes are returned unencrypted.
   */
  public byte[] encrypt( ) throws Exception {
    byte[] retValue = null;
    if ( canEncrypt() ) {
      PgpUtils pgpUtils = new PgpUtils();
      // The stream is consumed and closed by the encrypt call, so a second encrypt() call finds it
      // already read.
      retValue = pgpUtils.encrypt( getInputStream(), getPublicKeyFilePath() );
    }
    else {
      retValue = IOUtils.toByteArray( getInputStream() );
    }
    return retValue;
  }

  /**
   * This returns false when the key path is null or unreadable, or when there is no stream.
   */
  protected boolean canEncrypt() {
    boolean retValue = true;
    if ( getPublicKeyFilePath() == null ){
      retValue = false;
    }
    else if ( !Paths.isReadableFile( getPublicKeyFilePath() ) ){
      retValue = false;
    }
    else if ( getInputStream() == null ){
      retValue = false;
    }
    return retValue;
  }


  // -----------------
  // Property Access
  // -----------------

  public File getPublicKeyFilePath() {
    return publicKeyFilePath;
  }
  protected void setPublicKeyFilePath( File value ) {
    publicKeyFilePath = value;
  }


  protected InputStream getInputStream() {
    return inputStream;
  }
  protected void setInputStream( InputStream value ) {
    inputStream = value;
  }

} // End of PgpWriter class.
