/*
 * Static shortcuts that cast the shared configuration manager to its iManage type and reach the
 * log and database managers through it, plus a helper that builds export file paths.
 */
package com.ixtenor.techserv.tsutil.imanage;

import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.FileNameGenerator;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;

import java.io.File;

public class IManageUtil extends Util {
	public static IManageConfigurationMgr configMgr() {
		return (IManageConfigurationMgr)Util.getConfigurationMgr();
	}
	
	public static IManageLogFileManager logFileMgr() throws Exception {
		return configMgr().logFileMgr();
	}
	
	public static IManageDbMgr dbMgr() throws Exception {
		return configMgr().dbMgr();
	}

    /**
     * Resolves the template against the export folder, not the log folder, using the configured
     * filename token replacer; the trace end records the path, or null if generation threw.
     */
    public static File generateFilePathForFilenameTemplate(String filenameTemplate) throws Exception {
        File retValue = null;
        Log.beginLibTrace();
        try {
            File folderPath = configMgr().exportFolder();
            BaseTokenReplacer tr = configMgr().getFilenameGeneratorTokenReplacer();
            retValue = FileNameGenerator.generateFilePath(folderPath, filenameTemplate, null, tr);
        }
        finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

}
