/*
 * Encrypts or decrypts rule text as strings, in two levels that both call BSICryptRC4SHA1 but pass
 * it different digest names. It also reports the suffixes and label for rule files to the
 * BaseEncrypter side.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.util.BSICryptRC4SHA1;

public class StandardRuleEncrypter extends BaseEncrypter {

    public StandardRuleEncrypter() throws RuleError {
    }

    /**
     * Every argument is checked before any branch runs; a level other than UNLIMITED or STANDARD
     * passes through untouched and null is returned.
     */
    @Override
    public String encryptDecrypt(String dataIn, EncryptionOperation op, EncryptionLevel level) throws Exception {
        String retValue = null;
        
        Util.check(dataIn, "Crypt text/Clear text");
        Util.check(level, "Encryption Level");
        Util.check(op, "Encrypt/Decrypt Operation");

        if (level == EncryptionLevel.UNLIMITED) {
            // Runs before any data is processed, so if this check throws, nothing is encrypted or
            // decrypted.
            unlimitedEncryptionCheck();

            if (op == EncryptionOperation.Encrypt) {
                // UNLIMITED passes "SHA-1" as the third argument, while STANDARD passes "MD5".
                retValue = BSICryptRC4SHA1.EncryptString(dataIn,"<ENCRYPTION_KEY>","SHA-1"); 
            } else { 
                retValue = BSICryptRC4SHA1.DecryptString(dataIn,"<ENCRYPTION_KEY>","SHA-1");          
            }
        } else if (level == EncryptionLevel.STANDARD) {
            if (op == EncryptionOperation.Encrypt) {
                retValue = BSICryptRC4SHA1.EncryptString(dataIn,"<ENCRYPTION_KEY>","MD5"); 
            } else { 
                retValue = BSICryptRC4SHA1.DecryptString(dataIn,"<ENCRYPTION_KEY>","MD5");        
            }
        }
        return retValue;
    }

    @Override
    public String defaultUnencryptedSuffix() {
        // Rule files in plain form carry this suffix, and encrypted ones carry the suffix below.
        return ".bsh";
    }

    @Override
    public String defaultEncryptionSuffix() {
        return ".bsi";
    }

    @Override
    public String fileType() {
        return "Workflow/Validation/Alert Rule";
    }
    
}
