/* Stand-in for the suite server's com.ixtenor.datalogic.DataChangeLogic: a logic command that writes, in its own transaction or in a given unit of work (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.sql.Connection;

import TOPLink.Public.Sessions.UnitOfWork;

public abstract class DataChangeLogic<T> extends BaseLogic<T> implements ModuleLogic {
	private static final long serialVersionUID = 1L;

	private transient UnitOfWork uow;
	private boolean ownUow;
	private boolean invokeAlertEngine;
	private boolean invokeAuditRulesEngine;
	private boolean invokeWorkflowEngine;

	/** The unit of work the change is written in (a new one when none was set). */
	public UnitOfWork getUow() throws Exception {
		if (uow == null) {
			uow = getClientSession().acquireUnitOfWork();
			ownUow = true;
		}
		return uow;
	}

	/** Writes the change in the given unit of work; it is committed by its owner. */
	public void setUow(UnitOfWork uow) {
		this.uow = uow;
		this.ownUow = false;
	}

	public void setInvokeAlertEngine(boolean b) {
		invokeAlertEngine = b;
	}

	public boolean isInvokeAlertEngine() {
		return invokeAlertEngine;
	}

	public void setInvokeAuditRulesEngine(boolean b) {
		invokeAuditRulesEngine = b;
	}

	public boolean isInvokeAuditRulesEngine() {
		return invokeAuditRulesEngine;
	}

	public void setInvokeWorkflowEngine(boolean b) {
		invokeWorkflowEngine = b;
	}

	public boolean isInvokeWorkflowEngine() {
		return invokeWorkflowEngine;
	}

	/** Called after the change is committed. */
	public void finishChange() throws Exception {
	}

	@Override
	protected Connection connection() throws Exception {
		return uow != null ? uow.getConnection() : super.connection();
	}

	@Override
	protected void done(Connection con) throws Exception {
		if (uow == null)
			super.done(con);
	}

	@Override
	public void execute() throws Exception {
		super.execute();
		if (uow == null || ownUow) {
			if (uow != null) {
				uow.commit();
				uow.release();
				uow = null;
			}
			finishChange();
		}
	}
}
