/*
 * Base for one record in a matter budget import. It holds the matter the record applies to, an
 * import status that starts as NotProcessed, and a lazily created list of status messages.
 * Subclasses supply validation and the ignore decision. Messages added through addStatusMessage go
 * through a token replacer built from the matter id, so tokens resolve against the record's matter
 * once setMatter has been called; before that, messages are stored unchanged.
 */
package com.ixtenor.techserv.tsutil.budgetimport;

import com.ixtenor.dataclasses.matter.Matter;
import com.ixtenor.techserv.tsutil.LoadableBean;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.suite.MatterTokenReplacer;
import com.ixtenor.techserv.tsutil.text.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.text.TokenReplacerProvider;

import java.util.ArrayList;
import java.util.Collection;

abstract public class MatterBudgetRecord extends LoadableBean implements TokenReplacerProvider
{
	public enum Status
	{
		NotProcessed,
		Ignored,
		ImportFailed,
		ImportedWithWarnings,
		ImportedSuccessfully;
	}

	private Status status;
	private Collection<String> statusMessages;
	private Matter matter;

	public MatterBudgetRecord()
	{
		setStatus(Status.NotProcessed);
	}

	abstract public void validate() throws Exception;
	abstract public boolean ignore();

	/**
	 * Returns null while no matter is set, which also makes getTokenReplacer return null.
	 */
	public Integer getMatterId()
	{
		return getMatter() != null ? getMatter().getMatterNumber_id() : null;
	}

	public String getMatterName()
	{
		return getMatter() != null ? getMatter().getMatterName() : null;
	}

	public String getMatterNumber()
	{
		return getMatter() != null ? getMatter().getMatterNumber() : null;
	}

	public Matter getMatter()
	{
		return this.matter;
	}

	public void setMatter(Matter matter)
	{
		this.matter = matter;
	}

	public Status getStatus()
	{
		return this.status;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	/**
	 * ImportedSuccessfully and ImportedWithWarnings both count as success. NotProcessed, Ignored
	 * and ImportFailed do not, so a record can be neither a success nor a failure.
	 */
	public boolean isSuccess()
	{
		boolean retValue = false;
		if (this.status != null &&
				(this.status == Status.ImportedSuccessfully || this.status == Status.ImportedWithWarnings))
		{
			retValue = true;
		}
		return retValue;
	}

	public boolean isFailure()
	{
		boolean retValue = false;
		if (this.status != null && this.status == Status.ImportFailed)
		{
			retValue = true;
		}
		return retValue;
	}

	public Collection<String> getStatusMessages()
	{
		if (statusMessages == null)
		{
			statusMessages = new ArrayList<String>();
		}
		return statusMessages;
	}

	/**
	 * Null or empty messages are dropped; all others are stored after token replacement.
	 */
	public void addStatusMessage(String message)
	{
		if (!Util.isEmpty(message))
		{
			getStatusMessages().add(replaceTokens(message));
		}
	}

	/**
	 * A new token replacer is built on each call. Any exception is logged, and the message is then
	 * kept as given.
	 */
	protected String replaceTokens(String message)
	{
		String retValue = message;
		try
		{
			BaseTokenReplacer tr = getTokenReplacer();
			if (tr != null)
			{
				retValue = tr.replaceTokens(message);
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
		}
		return retValue;
	}

	protected MatterBudgetConfigurationMgr configMgr()
	{
		// Casts the global configuration manager, so this works only when the running application
		// installed a MatterBudgetConfigurationMgr; otherwise a ClassCastException is thrown.
		return (MatterBudgetConfigurationMgr)Util.getConfigurationMgr();
	}

	protected MatterBudgetLogFileMgr logFileMgr()
	{
		return configMgr().logFileMgr();
	}

	@Override
	public BaseTokenReplacer getTokenReplacer()
	{
		BaseTokenReplacer retValue = null;
		try
		{
			if (getMatterId() != null)
			{
				retValue = new MatterTokenReplacer(getMatterId());
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
		}
		return retValue;
	}

	@Override
	public String toString()
	{
		return new StringBuilder("MatterBudgetRecord [status=").append(status).append(", statusMessages=")
		        .append(statusMessages).append(", matter=").append(matter).append("]")
		        .toString();
	}
}
