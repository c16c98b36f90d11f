/* Stand-in for the suite server's com.ixtenor.common.LogicCreator: the session's logic object, which creates the other logic classes for the same user (tsutil host stand-in). */
package com.ixtenor.common;

import java.io.Serializable;
import java.lang.reflect.Constructor;

import com.ixtenor.control.UserData;
import com.ixtenor.datalogic.BaseLogic;

import TOPLink.Public.Sessions.Session;

@SuppressWarnings("rawtypes")
public abstract class LogicCreator implements Serializable {
	private static final long serialVersionUID = 1L;

	protected UserData userData;
	private transient Session clientSession;

	public UserData getUserData() {
		return userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	public Session getClientSession() {
		if (clientSession == null)
			clientSession = new Session(userData);
		return clientSession;
	}

	public void setClientSession(Session clientSession) {
		this.clientSession = clientSession;
	}

	public <L extends BaseLogic> L initLogicClass(Class<L> logicClass) throws Exception {
		return initLogicClass(logicClass, true);
	}

	/** A new logic object of the class for this session (user data, session, essential input parameters). */
	@SuppressWarnings("unchecked")
	public <L extends BaseLogic> L initLogicClass(Class<L> logicClass, boolean systemOp) throws Exception {
		Class<?> pending = BaseLogic.pendingDataClass.get();
		BaseLogic.pendingDataClass.remove();
		L logic;
		try {
			Constructor<L> c = logicClass.getConstructor(UserData.class);
			logic = c.newInstance(userData);
		} catch (NoSuchMethodException e) {
			logic = logicClass.getDeclaredConstructor().newInstance();
		}
		logic.setUserData(userData);
		logic.setClientSession(getClientSession());
		logic.setSystemOp(systemOp);
		logic.setInputParameters(logic.getEssentialInputParams());
		if (logic.getDataClass() == null && pending != null)
			logic.setDataClass(pending);
		return logic;
	}
}
