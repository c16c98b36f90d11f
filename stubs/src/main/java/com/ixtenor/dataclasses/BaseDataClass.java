/* Stand-in for the suite server's com.ixtenor.dataclasses.BaseDataClass: common base of the data beans; a bean's properties are its table's columns (tsutil host stand-in). */
package com.ixtenor.dataclasses;

import java.io.Serializable;
import java.lang.reflect.Method;

public abstract class BaseDataClass implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** The value of a property (case-insensitive name) as text, null when empty or unknown. */
	public String getValue(String fieldName) {
		Object v = getPropertyValue(fieldName);
		return v == null ? null : v.toString();
	}

	/** The value of a property (case-insensitive name), null when unknown. */
	public Object getPropertyValue(String fieldName) {
		Method m = BeanProperties.of(getClass()).getter(fieldName);
		if (m == null)
			return null;
		try {
			return m.invoke(this);
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets a property (case-insensitive name), converting the value to the property's type. */
	public void setPropertyValue(String fieldName, Object value) {
		BeanProperties.of(getClass()).set(this, fieldName, value);
	}

	/** True when the object is of the same class with the same property values. */
	public boolean isTheSameAs(Object other) {
		if (other == this)
			return true;
		if (other == null || other.getClass() != getClass())
			return false;
		for (String p : BeanProperties.of(getClass()).names()) {
			Object a = getPropertyValue(p);
			Object b = ((BaseDataClass) other).getPropertyValue(p);
			if (a == null ? b != null : !a.equals(b))
				return false;
		}
		return true;
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{');
		boolean first = true;
		for (String p : BeanProperties.of(getClass()).names()) {
			Object v = getPropertyValue(p);
			if (v == null)
				continue;
			if (!first)
				sb.append(", ");
			sb.append(p).append('=').append(v);
			first = false;
		}
		return sb.append('}').toString();
	}
}
