/*
 * Collects RuleError objects in insertion order and renders them as text. addError turns nested
 * lists, errors, collections, strings, throwables or other objects into RuleError entries, so the
 * list holds only RuleError instances. Messages are reduced to unique ones and formatted by a
 * lazily created ListFormatter in single-line or multi-line form. An empty list counts as success.
 */
package com.ixtenor.techserv.tsutil.error;

import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.text.ListFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This exception acts as a container class for a list of stored errors.
 * Can be used to efficiently store a list of errors to monitor or to send out
 * with an email. Supports limited formatting options.
 * 
 */
public class RuleErrorList extends RuleError {
    private static final long serialVersionUID = -4581705976781051561L;
    /**
     * Duplicates are kept here; they are collapsed only when messages are read.
     */
    protected final List<RuleError> errors = new ArrayList<RuleError>();
    private ListFormatter formatter;
    
	public RuleErrorList() {
		super();
	}	
	
    /**
     * This constructor extracts the individual errors from the passed collection and stores them.
     * @param errorList
     */
    public RuleErrorList(Collection errorList) {
        addErrors(errorList);
    }

	public void addErrors(Collection errorList) {
		for (Object error : errorList) {
		    addError(error);
		}
	}
		
    /**
     * A RuleErrorList is tested before RuleError because a list is itself a RuleError; reversing
     * the order would store the list as one entry instead of flattening its children. A null
     * argument and null collection elements are ignored, and every collection element becomes a
     * new error built from its toString.
     */
    public void addError(Object errorObj) {
        if (errorObj instanceof RuleErrorList) {
            RuleErrorList errorList = (RuleErrorList)errorObj;
            if (!errorList.getErrors().isEmpty()) {
                getErrors().addAll(errorList.getErrors());
            }
        } else if (errorObj instanceof RuleError) {
            getErrors().add((RuleError)errorObj);
        } else if (errorObj instanceof Collection) {
            for (Object obj : (Collection)errorObj) {
                if (obj!=null) getErrors().add(new RuleError(obj.toString()));
            }
        } else if (errorObj instanceof String) {
            getErrors().add(new RuleError((String)errorObj));
        } else if (errorObj instanceof Throwable) {
            // Goes through RuleError(Throwable), so the stored message is the throwable's
            // toString.
            getErrors().add(new RuleError (((Throwable)errorObj)));
        } else {
            if (errorObj!=null) getErrors().add(new RuleError (errorObj.toString()));
        }
    }
		
    public boolean failed() {
        return !success();
    }
    
    public boolean success() {
        return getErrors().isEmpty();
    }
    
    public List<RuleError> messages() {
        return getErrors();
    }
    
    public void logErrors() {
        for (String msg : getUniqueMessages()) {
            Log.error(msg);
        }
    }
    
	@Override
	public String toString() {
	    return getMultiLineMessage();
	}

    /**
     * getMessage and toString both lead to the multi-line form. The formatting reads each child's
     * getMessage, not this list's, so the calls do not loop.
     */
    @Override
    public String getMessage() {
        return toString();
    }

    public String getMultiLineMessage() {
        return getMessage(true);
    }

    public String getSingleLineMessage() {
        return getMessage(false);
    }
    
    /**
     * Sets the line mode on the shared formatter on each call, so the mode from the last call
     * stays on it.
     */
    public String getMessage(boolean multiLine) {
        ListFormatter fmt = getFormatter();
	    fmt.setFormatMultiLine(multiLine);
        return fmt.format(getUniqueMessages());
    }

    public List<RuleError> getErrors() {
        return errors;
    }
    
    /**
     * The LinkedHashSet keeps first-seen order and drops repeats, so messages "A", "B", "A" give
     * "A", "B".
     */
    public Set<String> getUniqueMessages() {
        Set<String> retValue = new LinkedHashSet<String>();
        for (RuleError error : getErrors()) {
            retValue.add(error.getMessage());
        }        
        return retValue;
    }
    
    public void clear() {
        getErrors().clear();
    }
    
    public int size() {
        return getErrors().size();
    }

    /**
     * The formatter is created on first use. setFormatter replaces it, and setting null makes the
     * next call create a fresh one.
     */
    protected ListFormatter getFormatter() {
        if (formatter == null) {
            formatter = new ListFormatter();
        }
        return formatter;
    }

    public void setFormatter(ListFormatter formatter) {
        this.formatter = formatter;
    }

}
