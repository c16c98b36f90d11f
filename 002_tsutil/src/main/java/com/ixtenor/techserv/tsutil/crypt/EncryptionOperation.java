package com.ixtenor.techserv.tsutil.crypt;

/**
 * What an encrypter does with its input.
 */
public enum EncryptionOperation {
	Encrypt,
	Decrypt
}
