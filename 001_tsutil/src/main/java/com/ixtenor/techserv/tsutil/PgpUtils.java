package com.ixtenor.techserv.tsutil;

import cryptix.jce.provider.CryptixCrypto;
import cryptix.message.EncryptedMessage;
import cryptix.message.EncryptedMessageBuilder;
import cryptix.message.KeyBundleMessage;
import cryptix.message.LiteralMessage;
import cryptix.message.LiteralMessageBuilder;
import cryptix.message.Message;
import cryptix.message.MessageFactory;
import cryptix.openpgp.PGPArmouredMessage;
import cryptix.openpgp.PGPKeyBundle;
import cryptix.openpgp.provider.CryptixOpenPGP;
import cryptix.pki.KeyBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Utility class for file and message encryption/decryption (using PGP).
 */
public class PgpUtils
{
  /** Default secret that can be used internally as a pass phrase.
      Applications are not required to use this phrase. */
  public static final String secretBsiPassPhrase
    = "CHANGE_ME_PASS_PHRASE";

  /** Default file extension for PGP encrypted files. */
  public static final String defaultPgpEncryptedFileExtension = ".pgp";

  /** OpenPGP format name. */
  protected static final String formatName = "OpenPGP";

  /** Buffer size when reading in data. */
  protected static final int readBufferSize = 1024;

  // ------------------
  // Member variables.
  // ------------------

  /** Extension used when encrypted files are written. */
  protected String encryptedFileExtension =
    defaultPgpEncryptedFileExtension;


  // ------------------------------------
  // File manipulation methods (public).
  // ------------------------------------

  /**
   * Creates a file object for the decrypted form of the specified
   * encrypted file, which can then be used separately in reading/writing
   * the decrypted content.  The file object is <b>not</b> created
   * on disk.  The name of the returned file object will be the same as the
   * specified one with the PGP extension removed.
   * <p>
   * In an effort to be flexible, if the original file does not have the
   * PGP file extension then it is returned as-is; it's assumed that
   * the application generated it (or passed it in) so it knows what it's
   * dealing with.
   * </p>
   * @param efile Encrypted file.
   * @return Decrypted file.
   * @throws RuleError Required value missing.
   */
  public File getCleartextFileForEncryptedFile(File efile)
  throws RuleError {
    File retValue = null ;
    Log.beginLibTrace();
    try {
      Util.check( efile, "Encrypted File" );
      // The absolute path is used, so the returned file is absolute even when efile was relative.
      String fullfileName = efile.getAbsolutePath() ;
      String pgpExt = getEncryptedFileExtension();
      // The match ignores case, so with ".pgp" a name ending in ".PGP" is also stripped. For
      // example, "/data/in.txt.PGP" becomes "/data/in.txt".
      if ( fullfileName.toLowerCase().endsWith( pgpExt.toLowerCase() ) ) {
        String newFileName =
           fullfileName.substring( 0, fullfileName.length() - pgpExt.length() ) ;
        retValue = new File( newFileName ) ;
      }
      else {
        //Original file not an encrypted file ; Just return what was passed in
        retValue = efile ;
      }
    }
    finally {
      Log.endLibTrace( retValue );
    }
    return retValue ;
  }

  /**
   * Creates a file object for the encrypted form of the specified file.
   * The file object is <b>not</b> created
   * on disk.
   * <p>
   * In an effort to be flexible, if the original file already has the
   * PGP file extension then it is returned as-is; it's assumed that
   * the application generated it (or passed it in) so it knows what it's
   * dealing with.
   * </p>
   * @param cfile Cleartext file.
   * @return Encrypted file.
   * @throws RuleError Required value missing.
   */
  public File getEncryptedFileForCleartextFile(File cfile)
  throws RuleError {
    File retValue = null ;
    Log.beginLibTrace();
    try {
      Util.check( cfile, "Cleartext File" );
      String fullfileName = cfile.getAbsolutePath() ;
      String pgpExt = getEncryptedFileExtension();
      // The match ignores case, so a cleartext name already ending in ".PGP" is returned unchanged
      // rather than becoming "x.PGP.pgp".
      if ( fullfileName.toLowerCase().endsWith( pgpExt.toLowerCase() ) ) {
        //Original file already an encrypted file ; Just return what was passed in
        retValue = cfile ;
      }
      else {
        // The extension is appended. For example, "/data/in.txt" with ".pgp" gives
        // "/data/in.txt.pgp".
        String eFileName =  fullfileName + pgpExt ;
        retValue = new File( eFileName ) ;
      }
    }
    finally {
      Log.endLibTrace( retValue );
    }
    return retValue ;
  }

  /**
   * Encrypts the specified input stream (closed on exit).
   * @param inputStream Input stream to be encrypted.
   * @param publicKeyFilePath Path to public key file.
   * @return Encrypted content.
   * @throws Exception Error encrypting.
   */
  public byte[] encrypt( InputStream inputStream, File publicKeyFilePath )
  throws Exception {
    byte[] retValue = null;
    Log.beginLibTrace();
    try {
      Util.check( inputStream, "Input Stream" );
      Util.check( publicKeyFilePath, "Public key file path" );
      Util.check( Paths.isReadableFile( publicKeyFilePath ),
                  "Public Key File not found" );
      // Register the OpenPGP provider with the security subsystem.
      registerProviders();
      // Load the KeyBundle from the key file.
      KeyBundle bundle = loadKeysFromFile(publicKeyFilePath);
      // Create a literal message for inputstream
      LiteralMessage litmsg = createLiteralMsg( inputStream );
      // Initialise an EncryptedMessageBuilder from the data provided.
      EncryptedMessageBuilder emb =
           EncryptedMessageBuilder.getInstance( formatName );
      // The builder is initialised with the literal message before the recipient is added and the
      // message built.
      emb.init( litmsg );
      // Add the appropriate recipient.
      emb.addRecipient( bundle );
      Message msg = emb.build() ;
      // ASCII-armour the encrypted message.
      PGPArmouredMessage armoured = new PGPArmouredMessage( msg );
      // The result is ASCII-armoured text, not binary OpenPGP packets; the decrypt side expects
      // the same armoured form.
      retValue = armoured.getEncoded();
    }
    finally {
      // No value is passed to the trace, so the encrypted bytes are not logged.
      Log.endLibTrace();
    }
    return retValue;
  }

  /**
   * Encrypts the contents of a cleartext file.
   * @param cleartextFilePath Path to cleartext file.
   * @param publicKeyFilePath Path to public key file.
   * @return Encrypted content.
   * @throws Exception Error encrypting.
   */
  public byte[] encryptFileContent( File cleartextFilePath,
                                    File publicKeyFilePath )
  throws Exception {
    byte[] retValue = null ;
    // The file is checked before any stream is opened, so a missing file fails with a RuleError
    // rather than an IOException.
    Util.check( Paths.isReadableFile(cleartextFilePath),
                "Cleartext file not found" );
    InputStream is = null;
    try {
      is = new FileInputStream( cleartextFilePath ) ;
      // encrypt already closes this stream through createLiteralMsg. The close in finally still
      // covers failures that happen before the stream is read.
      retValue = encrypt( is, publicKeyFilePath );
    }
    finally {
      if (is != null){
        is.close();
      }
    }
    return retValue;
  }

  /**
   * Encrypts the specified cleartext file and writes the result to another
   * file (overwritten if it exists).
   * @param cleartextFilePath Cleartext (unencrypted) file to be encrypted.
   * @param newEncryptedFilePath Will contain the encrypted form of the
   *          content from cleartextFilePath.
   * @param publicKeyFilePath Path to public key file.
   * @throws Exception Error encrypting.
   */
  public void encryptFile( File cleartextFilePath, File newEncryptedFilePath,
                           File publicKeyFilePath)
  throws Exception {
    Log.beginLibTrace( "Cleartext File: " + cleartextFilePath +
                       ", Encrypted File: " + newEncryptedFilePath +
                       ", Key: " + publicKeyFilePath );
    try {
      byte[] fileContent = encryptFileContent( cleartextFilePath,
                                               publicKeyFilePath );
      // The whole encrypted content is built in memory before this write, and any existing file is
      // replaced.
      FileUtils.writeByteArrayToFile( newEncryptedFilePath, fileContent ) ;
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * Encrypts the specified cleartext file using
   * the PGP extension to generate the name of the encrypted file.
   * @param cleartextFilePath Cleartext (unencrypted) file to be encrypted.
   * @param publicKeyFilePath Path to public key file.
   * @throws Exception Error encrypting.
   */
  public void encryptFile( File cleartextFilePath, File publicKeyFilePath)
  throws Exception {
    // If the cleartext name already ends with the extension, the same file comes back, and its
    // content is replaced by the encrypted output.
    File encryptedFilePath =
           getEncryptedFileForCleartextFile( cleartextFilePath );
    encryptFile( cleartextFilePath, encryptedFilePath, publicKeyFilePath);
  }

  /**
   * Decrypts the specified input stream.
   * @param inputStream Input stream of encrypted data.
   * @param privateKeyFilePath Path to ASCII private key file.
   * @param passPhrase Pass phrase for file.
   * @return Decrypted contents.
   * @throws Exception Error decrypting.
   */
  public byte[] decrypt( InputStream inputStream, File privateKeyFilePath,
                         String passPhrase)
  throws Exception {
    byte[] retValue = null;
    Log.beginLibTrace();
    try {
      Util.check( inputStream, "Input Stream" );
      Util.check( privateKeyFilePath, "Private key file path" );
      // A null pass phrase is rejected here, before any provider or key work starts.
      Util.check( passPhrase, "Pass phrase must be specified" );
      Util.check( Paths.isReadableFile(privateKeyFilePath),
                  "Private Key File not found" );
      // Register the OpenPGP provider with the security subsystem.
      registerProviders();
      // Now create the KeyBundle from the provided file.
      KeyBundle bundle = loadKeysFromFile(privateKeyFilePath);
      // Read data from EncryptedMessage
      EncryptedMessage em = readEncryptedMsg( inputStream );
      // Do we have any data?
      if (bundle == null || em == null){
        throw new RuleError( "KeyBundle and/or Encrypted message are null; " +
                             "Decryption cannot be completed.");
      }
      retValue = decryptMsg(bundle,em,passPhrase);
    }
    finally {
      Log.endLibTrace();
    }
    return retValue;
  }

  /**
   * Decrypts the contents of an encrypted file, returning
   * the cleartext content.
   * @param encryptedFilePath Path to ASCII PGP-encrypted file.
   * @param privateKeyFilePath Path to ASCII private key file.
   * @param passPhrase Pass phrase for file.
   * @return Decrypted contents.
   * @throws Exception Error decrypting.
   */
  public byte[] decryptFileContent( File encryptedFilePath,
                                    File privateKeyFilePath,
                                    String passPhrase)
  throws Exception {
    byte[] retValue = null ;
    Util.check( Paths.isReadableFile(encryptedFilePath),
                "Encrypted file not found" );
    InputStream is = null;
    try {
      is = new FileInputStream( encryptedFilePath ) ;
      retValue = decrypt( is, privateKeyFilePath, passPhrase );
    }
    finally {
      if (is != null){
        is.close();
      }
    }
    return retValue;
  }

  /**
   * Decrypts the specified encrypted file and writes the result to another
   * file (overwritten if it exists).
   * @param encryptedFilePath Encrypted file.
   * @param newCleartextFilePath Will contain the decrypted (cleartext)
   *          form of the content from encryptedFilePath.
   * @param privateKeyFilePath Path to ASCII private key file.
   * @param passPhrase Pass phrase for file.
   * @throws Exception Error decrypting.
   */
  public void decryptFile( File encryptedFilePath, File newCleartextFilePath,
                           File privateKeyFilePath, String passPhrase )
  throws Exception {
    Log.beginLibTrace();
    try {
      byte[] fileContent = decryptFileContent( encryptedFilePath,
                                               privateKeyFilePath,
                                               passPhrase );
      FileUtils.writeByteArrayToFile( newCleartextFilePath, fileContent ) ;
    }
    finally {
      Log.endLibTrace();
    }
  }

  /**
   * Decrypts the specified encrypted file, using
   * the PGP extension to generate the name of the cleartext file.
   * @param encryptedFilePath Encrypted file.
   * @param privateKeyFilePath Path to ASCII private key file.
   * @param passPhrase Pass phrase for file.
   * @throws Exception Error decrypting.
   */
  public void decryptFile( File encryptedFilePath, File privateKeyFilePath,
                           String passPhrase )
  throws Exception {
    // If the encrypted name lacks the extension, the same file comes back, and the decrypted
    // content replaces it. This works only because the content is fully read before writing.
    File cleartextFilePath =
           getCleartextFileForEncryptedFile( encryptedFilePath ) ;
    decryptFile( encryptedFilePath, cleartextFilePath, privateKeyFilePath,
                 passPhrase );
  }

  /**
   * Decrypt an encryptedmessage that was previously generated from
   * this utility.
   * @param keyBundle KeyBundle object generated when keys were loaded.
   * @param em Encrypted message.
   * @param passPhrase Pass phrase for file.
   * @return Decrypted content.
   * @throws Exception Error decrypting.
   */
   public byte[] decryptMsg(KeyBundle keyBundle, EncryptedMessage em,
                           String passPhrase)
   throws Exception {
     byte[] retValue = null;
     Log.beginLibTrace();
     try {
       Util.check( keyBundle, "Key bundle" );
       Util.check( em, "Encrypted message" );
       // em.decrypt is given only PGP key bundles; any other KeyBundle type is rejected with a
       // RuleError first.
       if ( !(keyBundle instanceof PGPKeyBundle) ){
         throw new RuleError( "Key bundle is not a PGP Key Bundle" );
       }
       // We have a valid keybundle, check our encryption and decrypt
       Message msg = em.decrypt(keyBundle, passPhrase.toCharArray() );
       // Did our decryption succeed?
       if (msg == null){
         throw new RuleError( "Returned message is null; Decryption failed" );
       }
       else {
         // The cast assumes the decrypted payload is a literal message, which is what encrypt
         // builds. Any other message type raises ClassCastException.
         LiteralMessage lm = (LiteralMessage)msg;
         // Content encrypted from an empty input comes back as a single space, because
         // createLiteralMsg substitutes " " for empty data.
         retValue = lm.getBinaryData();
       }
     }
     finally {
       Log.endLibTrace();
     }
     return retValue;
   }

  /**
   * Creates a key bundle for the specified file.
   * @param keyFile Path to file containing an ASCII armor-encoded key.
   * @return Loaded keys.
   * @throws Exception Cannot be found, or key cannot be loaded.
   */
  public KeyBundle loadKeysFromFile(File keyFile)
  throws Exception {
    KeyBundle retValue = null ;
    Log.beginLibTrace( keyFile );
    InputStream is = null;
    try {
      Util.check( keyFile, "Key file path" );
      if ( !Paths.isReadableFile(keyFile) ){
        throw new RuleError(
          "File does not exist or is not a regular file: " + keyFile);
      }
      // This relies on the OpenPGP provider already being registered; encrypt and decrypt call
      // registerProviders before reaching here.
      MessageFactory mf = MessageFactory.getInstance( formatName );
      if ( mf == null ){
        throw new RuleError( "Unable to create Message Factory for "+ formatName +
                             " provider" );
      }
      is = new FileInputStream( keyFile );
      Collection msgs = mf.generateMessages( is );
      if ( Util.isEmpty( msgs ) ){
        throw new RuleError( "No messages found in keyfile" );
      }
      // Only the first message is examined, so in a file with several armoured blocks the key must
      // come first.
      Object obj = msgs.iterator().next();
      if ( !(obj instanceof KeyBundleMessage) ){
        throw new RuleError( "Not a KeyBundleMessage object" ) ;
      }
      KeyBundleMessage kbm = (KeyBundleMessage)obj;
      retValue = kbm.getKeyBundle() ;
    }
    finally {
      // The stream is closed here on every path, including the RuleError throws above.
      if ( is != null ){
        is.close();
      }
      Log.endLibTrace();
    }
    return retValue ;
  }

    /**
   * Property format method.
   * @return File extension.
   */
  public String getEncryptedFileExtension() {
    return encryptedFileExtension ;
  }

  /**
   * Setter method.
   * @param val File extension.
   */
  public void setEncryptedFileExtension( String val ) {
    // The value is not checked. The file-name helpers call toLowerCase and length on it, so it
    // must be non-null there.
    encryptedFileExtension = val ;
  }


  // -------------------
  // Internal methods.
  // -------------------

  /**
   * Creates a LiteralMessage object from the specified file.
   * @param filePath File containing the data.
   * @return Literal message containing the data.
   * @throws Exception Error reading from file.
   */
  protected LiteralMessage createLiteralMsgFromFile(File filePath)
  throws Exception {
    LiteralMessage retValue = null ;
    Log.beginLibTrace( filePath );
    InputStream is = null;
    try {
      Util.check( filePath, "File Path" );
      if ( !Paths.isReadableFile(filePath) ){
        throw new RuleError(
           "File does not exist or is not a regular file: " + filePath);
      }
      // Get data from file
      is = new FileInputStream( filePath );
      //Create and return a LiteralMessage from
      //the input stream
      retValue = createLiteralMsg( is );
    }
    finally {
      if ( is != null ){
        is.close();
      }
      Log.endLibTrace( retValue );
    }
    return retValue;
  }

  /**
   * Creates a LiteralMesasge from the specified input stream,
   * and closes that input stream on exit.
   * @param inputStream Input stream to be read.
   * @return Message built from specified stream.
   * @throws Exception Reading from stream failed.
   */
  protected LiteralMessage createLiteralMsg( InputStream inputStream)
  throws Exception {
    LiteralMessage retValue = null ;
    Log.beginLibTrace( inputStream );
    try {
      Util.check( inputStream, "Input Stream" );
      // Read the input stream. This is the unencrypted data.
      byte[] message = null;
      // The entire input is buffered in memory; memory use grows with the input size.
      message = IOUtils.toByteArray( inputStream ) ;
      // The caller's stream is closed here, as the method contract states.
      inputStream.close();
      LiteralMessageBuilder lmb = LiteralMessageBuilder.getInstance( formatName );
      if ( message.length > 0 ) {
        lmb.init( message );
      }
      else {
        // Empty input is replaced by one space, so an empty file round-trips as " " and not as
        // zero bytes.
        lmb.init( " " ); //to prevent exception if blank file
      }
      // The build result is cast to LiteralMessage, since a literal message builder was used.
      retValue = (LiteralMessage)lmb.build();
    }
    finally {
      Log.endLibTrace( retValue );
    }
    return retValue ;
  }

  /**
   * Creates an EncryptedMessage from the input stream.
   * @param in Usually a FileInputStream that contains the ASCII encrypted
   *           data.
   * @return Encrypted message.
   * @throws Exception Reading encrypted message failed.
   */
  protected EncryptedMessage readEncryptedMsg( InputStream in)
  throws Exception {
     EncryptedMessage retValue = null ;
     Log.beginLibTrace() ;
    try {
      Util.check( in, "Input Stream" ) ;
      MessageFactory mf = MessageFactory.getInstance( formatName ) ;
      if ( mf == null ){
        throw new RuleError( "Unable to create Message Factory for " +
                            formatName + " provider" ) ;
      }
      Collection msgs = mf.generateMessages( in );
      if ( Util.isEmpty( msgs ) ){
        throw new RuleError( "No messages found in datafile" );
      }
      // Only the first message in the stream is used; any later messages are ignored.
      Object obj = msgs.iterator().next();
      if( !(obj instanceof EncryptedMessage) ){
        throw new RuleError( "Not an Encrypted Message object" );
      }
      retValue = (EncryptedMessage)obj;
    }
    finally {
      // Errors on close are suppressed so they cannot replace the result or an exception already
      // in flight.
      if ( in != null ){
        try {
          in.close() ;
        }
        catch ( IOException ex ){
          //Suppress.
        }
      }
      Log.endLibTrace() ;
    }
    return retValue;
  }

  /**
   * Register the use of the OpenPGP provider.
   */
  protected void registerProviders()
  {
    // Register the providers used to implement Message
    // functionality
    Security.addProvider( new CryptixCrypto() );
    // Security.addProvider leaves the list unchanged and returns -1 when a provider of the same
    // name is installed, so repeated calls do not add duplicates.
    Security.addProvider( new CryptixOpenPGP() );
  }


} // End of PgpUtils class.
