/*
 * Script command that runs a fixed sub-script of standard install steps. getStdInstallScript
 * builds that InstallerScript on its first call, linked to the enclosing script, and caches it, so
 * execute and getRequiredFiles both work on the same command list. The steps create the config and
 * scripts/lib folders under the data root and install config-type files and jars. For Invoice
 * Audit rules they also install the bsibak backup file.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.RuleType;
import com.ixtenor.techserv.tsutil.installer.InstallScriptError;
import com.ixtenor.techserv.tsutil.installer.InstallerProperties;
import com.ixtenor.techserv.tsutil.installer.InstallerScript;
import com.ixtenor.techserv.tsutil.installer.InstallerUtil;

import java.io.File;
import java.util.Set;

public class DoStandardInstall extends InstallerCommand 
{
	private static final long serialVersionUID = 8434738139294980762L;

	// Groups up the installer commands used for standard installations.
	private InstallerScript stdInstallScript = null;

	public InstallerScript getStdInstallScript() throws Exception
	{
	    if (stdInstallScript == null)
	    {
	        InstallerProperties props = getProperties();
	        
    		// The sub-script is built only once, and the rule type and bsi file name are read at
    		// that moment. Properties must therefore be loaded before the first call to execute or
    		// getRequiredFiles, and later changes to them are not picked up.
    		stdInstallScript = new InstallerScript(getScript());

	    	// 1. CreateFolders
	        stdInstallScript.addCommand(new CreateFolders(), new String[] {"@DataRoot@/config, @DataRoot@/scripts/lib"});

	    	// 2. InstallFiles (*.txt, *.properties, *.asc, *.csv for the config folder)
	        stdInstallScript.addCommand(new InstallFiles(), new String[] {"*.txt, *.properties, *.asc, *.csv", "config"});

	    	// 3. InstallFiles(*.jar for the lib folder)
	        stdInstallScript.addCommand(new InstallFiles(), new String[] {"*.jar", "scripts/lib"});

	        // 4. For Invoice Audit rules, install the bsibak file.
	        if (props.getRuleType() == RuleType.INVOICEAUDIT)
	        {
	            File bsiFile = new File(props.getBsiFileName());
	            // Only the backup file's name is used below, so it is installed from the source
	            // folder into scripts/InvoiceAudit wherever the bsi path points.
	            File bsibakFile = InstallerUtil.bsiBackupForBsiFile(bsiFile);
	            
	            stdInstallScript.addCommand(new InstallFiles(), new String[] {bsibakFile.getName(), "scripts/InvoiceAudit"}); 
	        }
	    
	    }
	    
	    return stdInstallScript;
	}
	
	public DoStandardInstall() { super(); }
	
	@Override
	public void execute() throws Exception 
	{
		info("Running standard install script...");
		// The sub-script reports failure as false, which is turned into an InstallScriptError
		// naming this command.
		if (!getStdInstallScript().execute())
			throw new InstallScriptError("Standard install script failed", this);
        info("Completed standard install script");
	}

	@Override
	public Set<File> getRequiredFiles() throws Exception
	{
		return getStdInstallScript().requiredFiles();
	}

	@Override
	public String usage() {
		return cmdToken();
	}

	/**
	 * All steps are fixed, so no arguments are accepted.
	 */
	@Override
	public int minArguments() { return 0; }

	@Override
	public int maxArguments() { return 0; }

	@Override
	public String toString()
	{
		return cmdToken();
	}

	@Override
	public String cmdToken() { return "DoStandardInstall"; }

	@Override
	public void setArguments(String[] args) throws Exception 
	{
		super.setArguments(args);
	}


}
