/*
 * Logs one fixed message at info level when the script runs the command.
 */
package com.ixtenor.techserv.tsutil.installer.commands;

import com.ixtenor.techserv.tsutil.Util;

public class LogMessage extends InstallerCommand
{
    private static final long serialVersionUID = -4223740299626690922L;
    
    private String messageText;
    
    @Override
    public void execute()
    {
        // The text is logged exactly as it arrived, including any quote characters, because no
        // parsing was done on it.
        info(getMessageText());
    }

    public String getMessageText()
    {
        return messageText;
    }

    public void setMessageText(String messageText)
    {
        this.messageText = messageText;
    }
    
    @Override
    public String usage()
    {
        return cmdToken() + " <message-text>";
    }
    
    @Override
    public String toString()
    {
        return cmdToken() + " [messageText=\"" + messageText + "\"]";
    }
    
    @Override
    public String cmdToken()
    {
        return "LogMessage";
    }
    
    @Override
    public int minArguments()
    {
        return 1;
    }
    
    @Override
    public int maxArguments()
    {
        return 1;
    }
    
    @Override
    public void parseArguments(String text) throws Exception
    {
        // Because this command doesn't support delimited list or space delimited arguments, just send
        // the entire command line, with any extraneous whitespace trimmed, to setArguments as-is.
        setArguments(new String[] { Util.trimToEmpty(text) });
    }
    
    @Override
    public void setArguments(String[] args) throws Exception
    {
        super.setArguments(args);
        // The whole trimmed line is one argument, so the superclass's exact count of one always
        // holds here; unlike the inherited parser, this path applies no token replacement to the
        // text.
        setMessageText(args[0]);
    }
}
