/*
 * Maps clear .map.xml files to encrypted .map.bsi files and inherits the encryption itself from
 * StandardRuleEncrypter.
 */
package com.ixtenor.techserv.tsutil.crypt;

import com.ixtenor.techserv.tsutil.error.RuleError;

public class ImportExportMapEncrypter extends StandardRuleEncrypter
{
	public ImportExportMapEncrypter() throws RuleError
	{
		super();
	}

	@Override
	public String defaultUnencryptedSuffix()
	{
		return ".map.xml";
	}

	@Override
	public String defaultEncryptionSuffix()
	{
		return ".map.bsi";
	}

	@Override
	public String fileType()
	{
		return "Import/Export Map";
	}
}
