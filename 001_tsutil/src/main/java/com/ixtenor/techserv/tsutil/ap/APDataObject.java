/*
 * Base for records moved by the AP stages: each object carries a lazily created error list that
 * decides isValid, and a reference to the processor handling it, which the exporter sets before
 * processing.
 */
package com.ixtenor.techserv.tsutil.ap;

import com.ixtenor.techserv.tsutil.BaseTokenReplacer;
import com.ixtenor.techserv.tsutil.RuleErrorList;

public abstract class APDataObject {
	
	protected abstract void validate();
	
	public abstract BaseTokenReplacer getTokenReplacer() throws Exception;
	
	private APBaseProcessor processor;
	private RuleErrorList errors;

	public boolean isValid(){
		return getErrors().success();
	}

	public void setProcessor(APBaseProcessor processor){
		this.processor = processor;
	}
	
	protected APBaseProcessor getProcessor(){
		return this.processor;
	}
	
	public RuleErrorList getErrors(){
		if (errors == null)
			errors = new RuleErrorList();
		return errors;
	}
	
	public void addError(Object o){
		if (o != null)
			getErrors().addError(o);
	}
}
