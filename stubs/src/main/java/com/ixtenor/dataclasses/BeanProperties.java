/* Part of the stand-in for the suite server's data classes: reflection over a data bean's properties (getter/setter pairs), names case-insensitive, values converted to the property type (tsutil host stand-in). */
package com.ixtenor.dataclasses;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class BeanProperties {
	private static final Map<Class<?>, BeanProperties> cache = new ConcurrentHashMap<Class<?>, BeanProperties>();

	private final List<String> names = new ArrayList<String>();
	private final Map<String, Method> getters = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Method> setters = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);

	public static BeanProperties of(Class<?> c) {
		return cache.computeIfAbsent(c, BeanProperties::new);
	}

	private BeanProperties(Class<?> c) {
		Map<String, Method> g = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Method> s = new TreeMap<String, Method>(String.CASE_INSENSITIVE_ORDER);
		for (Method m : c.getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class)
				continue;
			String n = m.getName();
			if (m.getParameterCount() == 0 && n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class
					&& !n.equals("getClass") && !n.equals("getValue") && !n.equals("getPropertyValue"))
				g.put(n.substring(3), m);
			else if (m.getParameterCount() == 0 && n.startsWith("is") && n.length() > 2
					&& (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
				g.putIfAbsent(n.substring(2), m);
			else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3)
				s.put(n.substring(3), m);
		}
		// properties in field declaration order, the class's own fields before inherited ones (its first field is the key)
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
			chain.add(k);
		for (Class<?> k : chain)
			for (Field f : k.getDeclaredFields())
				addProperty(f.getName(), g, s);
		for (String n : new ArrayList<String>(g.keySet()))
			addProperty(n, g, s);
	}

	private void addProperty(String n, Map<String, Method> g, Map<String, Method> s) {
		Method gm = g.get(n), sm = s.get(n);
		if (gm == null || sm == null || getters.containsKey(n))
			return;
		String name = Character.toLowerCase(n.charAt(0)) + n.substring(1);
		names.add(name);
		getters.put(name, gm);
		setters.put(name, sm);
	}

	/** Property names, the key first. */
	public List<String> names() {
		return Collections.unmodifiableList(names);
	}

	/** The canonical spelling of a property name, or null. */
	public String canonical(String name) {
		if (name == null)
			return null;
		for (String n : names)
			if (n.equalsIgnoreCase(name))
				return n;
		return null;
	}

	public Method getter(String name) {
		return name == null ? null : getters.get(name);
	}

	public Method setter(String name) {
		return name == null ? null : setters.get(name);
	}

	public Class<?> type(String name) {
		Method g = getter(name);
		return g == null ? null : g.getReturnType();
	}

	public Object get(Object bean, String name) {
		Method m = getter(name);
		if (m == null)
			return null;
		try {
			return m.invoke(bean);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void set(Object bean, String name, Object value) {
		Method m = setter(name);
		if (m == null)
			throw new IllegalArgumentException("No property " + name + " in " + bean.getClass().getName());
		try {
			m.invoke(bean, convert(value, m.getParameterTypes()[0]));
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Converts a value (e.g. a parameter string, a JDBC value) to a property type. */
	public static Object convert(Object v, Class<?> t) {
		if (v instanceof String && ((String) v).isEmpty() && t != String.class)
			v = null;
		if (v == null)
			return t.isPrimitive() ? primitiveDefault(t) : null;
		if (t.isInstance(v))
			return v;
		String s = v.toString().trim();
		if (t == String.class)
			return v.toString();
		if (t == Integer.class || t == int.class)
			return v instanceof Number ? ((Number) v).intValue() : (int) Double.parseDouble(s);
		if (t == Long.class || t == long.class)
			return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(s).longValue();
		if (t == Short.class || t == short.class)
			return v instanceof Number ? ((Number) v).shortValue() : Short.valueOf(s);
		if (t == Double.class || t == double.class)
			return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
		if (t == Float.class || t == float.class)
			return v instanceof Number ? ((Number) v).floatValue() : Float.valueOf(s);
		if (t == BigDecimal.class)
			return v instanceof Number ? new BigDecimal(v.toString()) : new BigDecimal(s);
		if (t == Boolean.class || t == boolean.class)
			return s.equalsIgnoreCase("T") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equals("1");
		if (t == Character.class || t == char.class)
			return s.charAt(0);
		if (t == java.sql.Timestamp.class)
			return v instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : java.sql.Timestamp.valueOf(dateTimeText(s));
		if (t == java.sql.Date.class)
			return v instanceof java.util.Date ? new java.sql.Date(((java.util.Date) v).getTime()) : java.sql.Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
		if (t == java.sql.Time.class)
			return v instanceof java.util.Date ? new java.sql.Time(((java.util.Date) v).getTime()) : java.sql.Time.valueOf(s);
		if (t == java.util.Date.class)
			return java.sql.Timestamp.valueOf(dateTimeText(s));
		if (t == byte[].class && v instanceof String)
			return ((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		return v;
	}

	private static String dateTimeText(String s) {
		return s.length() == 10 ? s + " 00:00:00" : s;
	}

	private static Object primitiveDefault(Class<?> t) {
		if (t == boolean.class)
			return false;
		if (t == char.class)
			return '\0';
		return convert(0, t);
	}
}
