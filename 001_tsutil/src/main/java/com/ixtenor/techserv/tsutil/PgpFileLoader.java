/*
 * Supplies a Reader for the loader's file, PGP-decrypting it first when both a private key file
 * and a non-empty pass phrase are set, and otherwise reading the file unchanged through the base
 * loader. Both setters must be called before getReader for decryption to happen.
 */
package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.crypt.PgpUtils;
import java.io.File;
import java.io.Reader;
import java.io.StringReader;

/**
 * Class to load a file and decrypt it if so configured.
 */

//===========================================================================
public class PgpFileLoader extends FileLoader {

    /**
     * While null, getReader skips decryption and reads the file as is.
     */
    private File   privateKeyPath;
    /**
     * A pass phrase that Util.isEmpty rejects also disables decryption.
     */
    private String privateKeyPassPhrase;

    //--------------------------------------------------------------------------------
    public PgpFileLoader() {
        super();
    }

    //--------------------------------------------------------------------------------
    @Override
    public Reader getReader() throws Exception {

        Reader retValue = null;

        Log.beginLibTrace();

        try {
            // Decrypt only when a private key and pass phrase are configured
            if (   privateKeyPath != null
                && !Util.isEmpty(privateKeyPassPhrase)) {

                // The whole decrypted content is held in memory as one string before being wrapped
                // in a reader.
                String contents = new String(new PgpUtils().decryptFileContent(
                    getFilePath(),
                    privateKeyPath,
                    privateKeyPassPhrase
                ));

                retValue = new StringReader(contents);

            }
            else {
                retValue = FileLoader.getFileReader(getFilePath());
            }
        } finally {
            // Runs on failure too, when retValue is still null and the trace receives null.
            Log.endLibTrace(retValue);
        }

        return retValue;
    }



    //--------------------------------------------------------------------------------
    public File getPrivateKeyPath() {
        return privateKeyPath;
    }

    //--------------------------------------------------------------------------------
    public String getPrivateKeyPassPhrase() {
        return privateKeyPassPhrase;
    }

    //--------------------------------------------------------------------------------
    public void setPrivateKeyPath(File newvValue) {
        privateKeyPath = newvValue;
    }

    //--------------------------------------------------------------------------------
    public void setPrivateKeyPassPhrase(String newvValue) {
        privateKeyPassPhrase = newvValue;
    }

}
