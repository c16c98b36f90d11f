package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.text.DateTimeTokenReplacer;

/**
This class adds a timestamp suffix capability to the file renamer with
no need to configure an external tool.
@see FileArchiver for detailed documentation.
*/
public class FileArchiverStandard extends FileArchiver
{
    public static final String defaultSuffix = "_@TIMESTAMP@";

    public FileArchiverStandard()
    {
        super();
        try {
            DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
            // Millisecond resolution, so archives of the same file made within one second still
            // get distinct names.
            tr.setTimeStampFormat("yyyyMMdd_HHmmssSSS");
            this.setTokenReplacer(tr);
            this.setFilenameSuffix(defaultSuffix);
        } catch (Exception e) {
            Log.exception(e);
        }
    }
}
