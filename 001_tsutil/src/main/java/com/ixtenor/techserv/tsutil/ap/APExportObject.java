/*
 * Export record state read by APInvoiceExporter: processObject starts true and gates each later
 * step, and exportedOK, false by default, must be set true for the invoice id to be marked
 * exported.
 */
package com.ixtenor.techserv.tsutil.ap;

public abstract class APExportObject extends APDataObject {
	
	protected abstract Integer getInvoiceId();
		
	protected boolean exportedOK;
	public boolean exportedOK() {
		return this.exportedOK;
	}
	public void setExportedOK(boolean value){
		this.exportedOK = value;
	}
	
	protected boolean processObject;
	protected boolean processObject() {
		return this.processObject;
	}
	public void setProcessObject(boolean processObject){
		this.processObject = processObject;
	}
		
	public APExportObject(){
		super();
		this.setProcessObject(true);
	}
	
}
