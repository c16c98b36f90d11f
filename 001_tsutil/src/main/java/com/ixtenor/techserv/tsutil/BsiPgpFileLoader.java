package com.ixtenor.techserv.tsutil;

/**
 * Sub class of {@link PgpFileLoader} that sets the private key
 * pass phrase to a fixed string.
 */
public class BsiPgpFileLoader extends PgpFileLoader {

    public BsiPgpFileLoader() {
        // Every instance starts with this pass phrase already set on the loader.
        this.setPrivateKeyPassPhrase("<PRIVATE_KEY_PASSPHRASE>");
    }
}
