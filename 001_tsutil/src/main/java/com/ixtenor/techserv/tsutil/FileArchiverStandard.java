/*
 * Sets up an archiver whose file names get a "_@TIMESTAMP@" suffix expanded by a
 * DateTimeTokenReplacer; setup errors are only logged.
 */
package com.ixtenor.techserv.tsutil;

public class FileArchiverStandard extends FileArchiver
{
    public static final String defaultSuffix = "_@TIMESTAMP@";
    
    public FileArchiverStandard()
    {
        try
        {
            DateTimeTokenReplacer tr = new DateTimeTokenReplacer();
            tr.setTimeStampFormat("yyyyMMdd_HHmmssSSS");
            setTokenReplacer(tr);
            setFilenameSuffix(defaultSuffix);
        }
        catch (Exception e)
        {
            Log.exception(e);
        }
    }
}
