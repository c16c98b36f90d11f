/*
 * Wraps the Cryptix OpenPGP library to encrypt data for the holder of a public key file, and to
 * decrypt it with a private key file and pass phrase. The stream methods do the work. encrypt
 * reads the whole input into a literal message, encrypts it to the key bundle loaded from the key
 * file and returns armoured bytes. decrypt parses the first encrypted message in the stream and
 * unwraps it through decryptMsg. The file methods open a stream and delegate to these. The shorter
 * overloads find the target path by adding or stripping the configurable extension.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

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

public class PgpUtils {

    /**
     * Initial value of encryptedFileExtension for every new instance.
     */
    public static final String defaultPgpEncryptedFileExtension     = ".pgp";
    public static final String secretBsiPassPhrase                  = "<PASS_PHRASE>";

    /**
     * Algorithm name passed to every Cryptix builder and factory lookup in this class; it must be
     * served by a provider added in registerProviders.
     */
    protected static final String formatName                        = "OpenPGP";
    protected static final int readBufferSize                       = 1024;


    /**
     * Per-instance suffix used both to build encrypted paths and to recognise them, so a value set
     * through the setter changes both directions at once.
     */
    protected String encryptedFileExtension = defaultPgpEncryptedFileExtension;

    public File getCleartextFileForEncryptedFile(File encryptedFile)
            throws RuleError {

        File retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(encryptedFile, "Encrypted File");
            String filePath = encryptedFile.getAbsolutePath();
            String pgpExtension = getEncryptedFileExtension();
            // The suffix is compared in lower case, so "data.csv.PGP" also matches; with ".pgp"
            // four characters are cut, giving "data.csv" in absolute form.
            if (filePath.toLowerCase().endsWith(pgpExtension.toLowerCase())) {
                String newPath = filePath.substring(0, filePath.length()-pgpExtension.length());
                retValue = new File(newPath);
            } else {
                // Not encrypted file path; just return original file object
                retValue =  encryptedFile;
            }
        } finally {
            // Closed in finally so it stays paired with beginLibTrace even when the check throws.
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    public File getEncryptedFileForCleartextFile(File cleartextFile)
            throws RuleError {

        File retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(cleartextFile, "Cleartext File");
            String filePath = cleartextFile.getAbsolutePath();
            String pgpExtension = getEncryptedFileExtension();
            // The suffix is added only when absent: "data.csv" becomes "data.csv.pgp", while
            // "data.CSV.Pgp" is returned as the same object.
            if (!filePath.toLowerCase().endsWith(pgpExtension.toLowerCase())) {
                retValue = new File(filePath + pgpExtension);
            } else {
                // Is encrypted file path; just return original file object
                retValue =  cleartextFile;
            }
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    public byte[] encrypt(InputStream inputStream, File publicKeyFile)
            throws Exception {
        byte[] retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(inputStream, "Input Stream");
            Util.check(publicKeyFile, "Public key file path");
            // Key file presence is checked before providers are registered or any input is read.
            Util.check(Paths.isReadableFile(publicKeyFile), "Public Key File not found");
            // Must run before the builder and key factory are looked up by formatName;
            // Security.addProvider skips a provider already installed, so repeated calls do not
            // stack entries.
            registerProviders();
            KeyBundle bundle = loadKeysFromFile(publicKeyFile);
            // Reads the entire stream into memory and closes it there.
            LiteralMessage litmsg = createLiteralMsg(inputStream);
            EncryptedMessageBuilder emb = EncryptedMessageBuilder.getInstance(formatName);
            emb.init(litmsg);
            emb.addRecipient(bundle);
            Message msg = emb.build();
            // Armouring turns the binary OpenPGP packets into ASCII text, so the returned bytes
            // are printable but larger than the raw ciphertext.
            PGPArmouredMessage armoured = new PGPArmouredMessage(msg);
            retValue = armoured.getEncoded();
        } finally {
            Log.endLibTrace();
        }
        return retValue;
    }

    public byte[] encryptFileContent(File cleartextFile, File publicKeyFile)
            throws Exception {
        byte[] retValue = null;
        Util.check(Paths.isReadableFile(cleartextFile), "Cleartext file not found");
        InputStream is = null;
        try {
            is = new FileInputStream(cleartextFile);
            retValue = encrypt(is, publicKeyFile);
        } finally {
            // encrypt already closes this stream through createLiteralMsg; this close covers
            // failures that happen before that point.
            if (is != null) {
                is.close();
            }
        }
        return retValue;
    }

    public void encryptFile(File cleartextFile, File encryptedFile, File publicKeyFile)
            throws Exception {
        Log.beginLibTrace("Cleartext File: " + cleartextFile + ", Encrypted File: " + encryptedFile +
                    ", Key: " + publicKeyFile);
        try {
            byte[] content = encryptFileContent(cleartextFile, publicKeyFile);
            // The whole armoured result is held in memory and then written; FileUtils creates
            // missing parent directories and replaces an existing target.
            FileUtils.writeByteArrayToFile(encryptedFile, content);
        } finally {
            Log.endLibTrace();
        }
    }


    public void encryptFile(File cleartextFile, File publicKeyFile)
            throws Exception {
        // Target is the cleartext path plus the extension, or the same file when the name already
        // carries it.
        File encryptedFile = getEncryptedFileForCleartextFile(cleartextFile);
        encryptFile(cleartextFile, encryptedFile, publicKeyFile);
    }

    public byte[] decrypt(InputStream in, File privateKeyFile, String passPhrase)
            throws Exception {
        byte[] retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(in, "Input Stream");
            Util.check(privateKeyFile, "Private key file path");
            // Required here because decryptMsg calls toCharArray on it.
            Util.check(passPhrase, "Pass phrase must be specified");
            Util.check(Paths.isReadableFile(privateKeyFile), "Private Key File not found");
            registerProviders();
            KeyBundle bundle = loadKeysFromFile(privateKeyFile);
            // Consumes and closes in, whether or not parsing succeeds.
            EncryptedMessage em = readEncryptedMsg(in);
            if ((bundle == null) || (em == null)) {
                throw new RuleError("KeyBundle and/or Encrypted message are null; Decryption cannot be completed.");
            }
            retValue = decryptMsg(bundle, em, passPhrase);
        } finally {
            Log.endLibTrace();
        }
        return retValue;
    }

    public byte[] decryptFileContent(File encryptedFile, File privateKeyFile, String passPhrase)
            throws Exception {
        byte[] retValue = null;
        Util.check(Paths.isReadableFile(encryptedFile), "Encrypted file not found");
        InputStream is = null;
        try {
            is = new FileInputStream(encryptedFile);
            retValue = decrypt(is, privateKeyFile, passPhrase);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return retValue;
    }


    public void decryptFile(File encryptedFile, File cleartextFile, File privateKeyFile, String passPhrase)
            throws Exception {
        Log.beginLibTrace();
        try {
            // For a message built from empty input, this content is a single space byte rather
            // than nothing (see createLiteralMsg).
            byte[] content = decryptFileContent(encryptedFile, privateKeyFile, passPhrase);
            FileUtils.writeByteArrayToFile(cleartextFile, content);
        } finally {
            Log.endLibTrace();
        }
    }

    public void decryptFile(File encryptedFile, File privateKeyFile, String passPhrase)
            throws Exception {
        // "data.csv.pgp" maps to "data.csv"; a path without the suffix maps to itself, so the
        // decrypted content is written to the same file that was read.
        File cleartextFile = getCleartextFileForEncryptedFile(encryptedFile);
        decryptFile(encryptedFile, cleartextFile, privateKeyFile, passPhrase);
    }

    public byte[] decryptMsg(KeyBundle keyBundle, EncryptedMessage em, String passPhrase)
            throws Exception {
        byte[] retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(keyBundle, "Key bundle");
            Util.check(em, "Encrypted message");
            // Only the OpenPGP bundle type is accepted, which is what loadKeysFromFile yields for
            // keys parsed with formatName.
            if (!(keyBundle instanceof PGPKeyBundle)) {
                throw new RuleError("Key bundle is not a PGP Key Bundle");
            }
            // The pass phrase unlocks the secret key inside the bundle.
            Message msg = em.decrypt(keyBundle, passPhrase.toCharArray());
            if (msg == null) {
                throw new RuleError("Returned message is null; Decryption failed");
            }
            // encrypt always wraps a LiteralMessage; a message of any other type would fail this
            // cast with ClassCastException.
            retValue = ((LiteralMessage) msg).getBinaryData();
        } finally {
            Log.endLibTrace();
        }
        return retValue;
    }

    public KeyBundle loadKeysFromFile(File keyFile)
            throws Exception {
        KeyBundle retValue = null;
        Log.beginLibTrace(keyFile);
        InputStream is = null;
        try {
            Util.check(keyFile, "Key file path");
            if (!Paths.isReadableFile(keyFile)) {
                throw new RuleError("File does not exist or is not a regular file: " + keyFile);
            }
            // The lookup depends on providers already being added; encrypt and decrypt call
            // registerProviders before reaching this method.
            MessageFactory mf = MessageFactory.getInstance(formatName);
            if (mf == null) {
                throw new RuleError("Unable to create Message Factory for " + formatName + " provider");
            }
            is = new FileInputStream(keyFile);
            Collection msgs = mf.generateMessages(is);
            if (Util.isEmpty(msgs)) {
                throw new RuleError("No messages found in keyfile");
            }
            // Only the first parsed message is used; further keys in the same file are ignored.
            Object obj = msgs.iterator().next();
            if (!(obj instanceof KeyBundleMessage)) {
                throw new RuleError("Not a KeyBundleMessage object");
            }
            KeyBundleMessage kbm = (KeyBundleMessage) obj;
            retValue = kbm.getKeyBundle();
        } finally {
            if (is != null) {
                is.close();
            }
            Log.endLibTrace();
        }
        return retValue;
    }

    public String getEncryptedFileExtension() {
        return encryptedFileExtension;
    }

    public void setEncryptedFileExtension(String value) {
        encryptedFileExtension = value;
    }

    /**
     * Opens the file and delegates to createLiteralMsg, which closes the stream itself; the
     * finally close then acts only as a fallback.
     */
    protected LiteralMessage createLiteralMsgFromFile(File filePath)
            throws Exception {

        LiteralMessage retValue = null;
        Log.beginLibTrace(filePath);
        InputStream is = null;
        try {
            Util.check(filePath, "File Path");
            if (!Paths.isReadableFile(filePath)) {
                throw new RuleError("File does not exist or is not a regular file: " + filePath);
            }
            is = new FileInputStream(filePath);
            retValue = createLiteralMsg(is);
        } finally {
            if (is != null) {
                is.close();
            }
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    protected LiteralMessage createLiteralMsg(InputStream inputStream)
            throws Exception {
        LiteralMessage retValue = null;
        Log.beginLibTrace(inputStream);
        try {
            Util.check(inputStream, "Input Stream");
            byte[] bytes = IOUtils.toByteArray(inputStream);
            // The caller's stream is closed here, so the caller must not read from it again.
            inputStream.close();
            LiteralMessageBuilder lmb = LiteralMessageBuilder.getInstance(formatName);
            // Empty input is replaced by a one-character string " ", so encrypting a zero-byte
            // file and decrypting it yields one byte.
            if (bytes.length > 0) {
                lmb.init(bytes);
            } else {
                lmb.init(" ");
            }
            retValue = (LiteralMessage) lmb.build();
        } finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    protected EncryptedMessage readEncryptedMsg(InputStream in)
            throws Exception {
        EncryptedMessage retValue = null;
        Log.beginLibTrace();
        try {
            Util.check(in, "Input Stream");
            MessageFactory mf = MessageFactory.getInstance(formatName);
            if (mf == null) {
                throw new RuleError("Unable to create Message Factory for " + formatName + " provider");
            }
            Collection msgs = mf.generateMessages(in);
            if (Util.isEmpty(msgs)) {
                throw new RuleError("No messages found in datafile");
            }
            // Only the first message in the stream is examined, as in loadKeysFromFile.
            Object obj = msgs.iterator().next();
            if (!(obj instanceof EncryptedMessage)) {
                throw new RuleError("Not an Encrypted Message object");
            }
            retValue = (EncryptedMessage) obj;
        } finally {
            // A failure on close is swallowed so it cannot hide the parsed result or an exception
            // already in flight.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
            }
            Log.endLibTrace();
        }
        return retValue;
    }

    protected void registerProviders() {
        // Both the base JCE provider and the OpenPGP provider are added; the OpenPGP lookups by
        // formatName are resolved through these.
        Security.addProvider(new CryptixCrypto());
        Security.addProvider(new CryptixOpenPGP());
    }


}
