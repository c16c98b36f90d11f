package com.ixtenor.techserv.tsutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * RuleErrorList represents a set of one or more rule errors.
 *
 */
@SuppressWarnings("unchecked")
public class RuleErrorList extends RuleError
{

	private static final long serialVersionUID = -4581705976781051561L;
	protected final List<RuleError> errors = new ArrayList<RuleError>();
	private String lineTerminator = "\n";

	public RuleErrorList()
	{
		super();
	}

	/**
	 * Constructs this object using the contents of an existing collection.
	 *
	 * @param errorList
	 */
	@SuppressWarnings("rawtypes")
	public RuleErrorList(Collection errorList)
	{
		addErrors(errorList);
	}

	public void addErrors(Collection errorList)
	{
		for(Object error : errorList)
		{
			addError(error);
		}
	}

	public void addError(Object errorObj)
	{
		// Nested lists are flattened: their errors are copied in rather than the list itself. Null
		// input is ignored.
		if(errorObj instanceof RuleErrorList)
		{
			RuleErrorList errorList = (RuleErrorList)errorObj;
			if(!errorList.getErrors().isEmpty())
			{
				getErrors().addAll(errorList.getErrors());
			}
		}
		else if(errorObj instanceof RuleError)
		{
			getErrors().add((RuleError)errorObj);
		}
		else if(errorObj instanceof String)
		{
			getErrors().add(new RuleError((String)errorObj));
		}
		else if(errorObj instanceof Throwable)
		{
			// The throwable is passed through Util.unwrapException before its message is taken.
			Throwable e = Util.unwrapException((Throwable)errorObj);
			getErrors().add(new RuleError(Util.getMessage(e)));
		}
		else if(errorObj != null)
		{
			getErrors().add(new RuleError(errorObj.toString()));
		}
	}

	public boolean failed()
	{
		return !success();
	}

	public boolean success()
	{
		return getErrors().isEmpty();
	}

	public List<RuleError> messages()
	{
		return getErrors();
	}

	public void logErrors()
	{
		for(String msg : getUniqueMessages())
		{
			Log.error(msg);
		}
	}

	@Override
	public String toString()
	{
		return getMultiLineMessage();
	}

	/**
	 * Provides the same message as returned by {@link #toString()}.
	 *
	 * @see #toString()
	 */
	@Override
	public String getMessage()
	{
		return toString();
	}

	/**
	 * Provides all of the errors in this list in multi-line form.
	 *
	 * @return All errors in this list as a multi-line string
	 */
	public String getMultiLineMessage()
	{
		return getMessage(true);
	}

	/**
	 * Provides all of the errors in this list in a single line form.
	 *
	 * @return All errors in this list as a single line string
	 */
	public String getSingleLineMessage()
	{
		return getMessage(false);
	}

	/**
	 * Provides all of the errors in this list in either multi-line form or as a single line. The latter
	 * format has each error separated by a space.
	 *
	 * @param multiLine <tt>true</tt> for multi-line output, <tt>false</tt> for a single line
	 * @return All errors in this list as either a multi-line string or on a single line
	 */
	public String getMessage(boolean multiLine)
	{
		StringBuilder sb = new StringBuilder();

		for(String msg : getUniqueMessages())
		{
			if(sb.length() > 0)
			{
				if(multiLine)
				{
					sb.append(getLineTerminator());
				}
				else
				{
					// In single-line form each message ends with a period, unless it already has
					// one, and then a space. For example, "A" and "B." join as "A. B.".
					if(sb.charAt(sb.length() - 1) != '.')
					{
						sb.append('.');
					}
					sb.append(" ");
				}
			}
			sb.append(msg);
		}

		return sb.toString();
	}

	/**
	 * This is the live backing list; changes made through it alter this object.
	 */
	public List<RuleError> getErrors()
	{
		return errors;
	}

	/**
	 * Duplicate messages collapse to one and keep first-seen order. Both getMessage and logErrors
	 * rely on this.
	 */
	public Set<String> getUniqueMessages()
	{
		Set<String> retValue = new LinkedHashSet<String>();
		for(RuleError error : getErrors())
		{
			retValue.add(error.getMessage());
		}
		return retValue;
	}

	public void clear()
	{
		getErrors().clear();
	}

	public String getLineTerminator()
	{
		return lineTerminator;
	}

	public void setLineTerminator(String lineTerminator)
	{
		this.lineTerminator = lineTerminator;
	}

	public int size()
	{
		return getErrors().size();
	}
}
