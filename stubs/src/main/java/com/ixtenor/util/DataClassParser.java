/* Stand-in for the suite server's com.ixtenor.util.DataClassParser: the fields (bean properties) of a data object (tsutil host stand-in). */
package com.ixtenor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.dataclasses.BeanProperties;

public class DataClassParser {
	private final BaseDataClass object;
	private final BeanProperties props;
	private final List<FieldData> fields = new ArrayList<FieldData>();

	public DataClassParser(BaseDataClass object) {
		this.object = object;
		this.props = BeanProperties.of(object.getClass());
		for (String n : props.names())
			fields.add(new FieldData(n, props.type(n)));
	}

	public Collection<FieldData> getFieldsList() {
		return fields;
	}

	public String getFieldName(int index) {
		return fields.get(index).FieldName;
	}

	/** The canonical spelling of a field name; an exception when the class has no such field. */
	public String getFieldName(String name) throws DarException {
		String n = props.canonical(name);
		if (n == null)
			throw new DarException("No field " + name + " in " + object.getClass().getSimpleName(), null);
		return n;
	}

	public FieldData getFieldData(String name) throws DarException {
		String n = getFieldName(name);
		for (FieldData f : fields)
			if (f.FieldName.equals(n))
				return f;
		return null;
	}

	/** The value of a field of the parsed object as text, null when it is empty; an exception when the class has no such field. */
	public String getFieldValue(String name) throws DarException {
		Object v = props.get(object, getFieldName(name));
		return v == null ? null : v.toString();
	}
}
