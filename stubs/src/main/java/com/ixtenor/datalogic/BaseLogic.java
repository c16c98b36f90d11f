/* Stand-in for the suite server's com.ixtenor.datalogic.BaseLogic: a logic command over one data class, run with execute() on its input parameters (tsutil host stand-in). */
package com.ixtenor.datalogic;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.util.Hashtable;

import com.ixtenor.common.LogicCreator;
import com.ixtenor.control.UserData;
import com.ixtenor.util.DarUtil;

public abstract class BaseLogic<T> extends LogicCreator {
	private static final long serialVersionUID = 1L;

	/** The data class that the next generic logic object created on this thread serves (set from a data class's metadata). */
	public static final ThreadLocal<Class<?>> pendingDataClass = new ThreadLocal<Class<?>>();

	private Class<?> dataClass;
	private Hashtable<String, Object> inputParameters = new Hashtable<String, Object>();
	private boolean systemOp;
	private String ruleType;
	private boolean datasetIgnoreCustomizeData;
	private int moduleID = -1;
	private boolean ignoreDataNotAvailable;

	protected BaseLogic() {
		dataClass = typeArgument(getClass());
	}

	protected BaseLogic(UserData userData) {
		this();
		this.userData = userData;
	}

	/* the data class a concrete subclass names as its type argument, e.g. AddressList extends ListLogic<Address> */
	private static Class<?> typeArgument(Class<?> c) {
		for (; c != null && c != BaseLogic.class; c = c.getSuperclass()) {
			Type t = c.getGenericSuperclass();
			if (t instanceof ParameterizedType) {
				Type a = ((ParameterizedType) t).getActualTypeArguments()[0];
				if (a instanceof Class && com.ixtenor.dataclasses.BaseDataClass.class.isAssignableFrom((Class<?>) a)
						&& a != com.ixtenor.dataclasses.BaseDataClass.class)
					return (Class<?>) a;
			}
		}
		return null;
	}

	public Class<?> getDataClass() {
		return dataClass;
	}

	public void setDataClass(Class<?> dataClass) {
		this.dataClass = dataClass;
	}

	public Hashtable<String, Object> getEssentialInputParams() {
		Hashtable<String, Object> p = new Hashtable<String, Object>();
		if (userData != null) {
			if (userData.getUserID() != null)
				p.put("userID", userData.getUserID().toString());
			if (userData.getLoginName() != null)
				p.put("loginName", userData.getLoginName());
			if (userData.getAppName() != null)
				p.put("applicationName", userData.getAppName());
		}
		return p;
	}

	public Hashtable<String, Object> getInputParameters() {
		return inputParameters;
	}

	public void setInputParameters(Hashtable<String, Object> inputParameters) {
		this.inputParameters = inputParameters == null ? new Hashtable<String, Object>() : inputParameters;
	}

	public boolean isSystemOp() {
		return systemOp;
	}

	public void setSystemOp(boolean systemOp) {
		this.systemOp = systemOp;
	}

	public String getRuleType() {
		return ruleType;
	}

	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	public void setDatasetIgnoreCustomizeData(boolean b) {
		datasetIgnoreCustomizeData = b;
	}

	public boolean isDatasetIgnoreCustomizeData() {
		return datasetIgnoreCustomizeData;
	}

	public int getModuleID() {
		return moduleID;
	}

	public void setModuleID(int moduleID) {
		this.moduleID = moduleID;
	}

	public void setIgnoreDataNotAvailable(boolean b) {
		ignoreDataNotAvailable = b;
	}

	public boolean isIgnoreDataNotAvailable() {
		return ignoreDataNotAvailable;
	}

	public void execute() throws Exception {
		processLogic();
	}

	/** The work of the command. */
	protected void processLogic() throws Exception {
	}

	/** A connection for the command; closed by the caller through {@link #done(Connection)}. */
	protected Connection connection() throws Exception {
		return DarUtil.getConnectionFromCommonPool(userData);
	}

	protected void done(Connection con) throws Exception {
		if (con != null)
			con.close();
	}

	protected Class<?> requireDataClass() {
		if (dataClass == null)
			throw new IllegalStateException(getClass().getName() + " serves no data class");
		return dataClass;
	}

	/** The "idValue" input parameter as an integer, or null. */
	protected Integer idValue() {
		Object v = inputParameters.get("idValue");
		if (v == null || v.toString().trim().isEmpty())
			return null;
		return Integer.valueOf(v.toString().trim());
	}
}
