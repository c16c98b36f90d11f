/*
 * Stand-in for the suite server's com.ixtenor.util.scripting.ParameterCollection: the ordered
 * parameter definitions a rule script declares; also a read-only Collection of its ScriptParameters
 * (iteration and size follow getSize() and getParam(int)) (tsutil host stand-in).
 */
package com.ixtenor.util.scripting;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.List;

import com.bridgeway.api.scripting.ScriptParameter;

public class ParameterCollection extends AbstractCollection<ScriptParameter> {

	/** The parameters that the rule scripts run on this thread handed to the host. */
	private static final ThreadLocal<ParameterCollection> environment = new ThreadLocal<ParameterCollection>();

	private final List<ScriptParameter> params = new ArrayList<ScriptParameter>();

	public ParameterCollection() {
	}

	/** Adds a parameter whose description is its description name. */
	public void add(String name, String descName, String type) {
		add(name, descName, descName, type, null);
	}

	public void add(String name, String descName, String desc, String type, String lookups) {
		params.add(new ScriptParameter(name, descName, desc, type, lookups));
	}

	public int getSize() {
		return params.size();
	}

	public ScriptParameter getParam(int idx) {
		return params.get(idx);
	}

	/** The parameter of that name (in any case), or null. */
	public ScriptParameter getParam(String name) {
		for (ScriptParameter p : params) {
			if (p.getName() != null && p.getName().equalsIgnoreCase(name))
				return p;
		}
		return null;
	}

	@Override
	public int size() {
		return getSize();
	}

	@Override
	public Iterator<ScriptParameter> iterator() {
		return new Iterator<ScriptParameter>() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < getSize();
			}

			@Override
			public ScriptParameter next() {
				if (!hasNext())
					throw new NoSuchElementException();
				return getParam(next++);
			}
		};
	}

	public void freeList() {
		params.clear();
	}

	/**
	 * Hands these parameter definitions to the host: they are added to the parameters that the
	 * script being imported or run on this thread declares (see {@link #takeEnvironment()}).
	 */
	public void addToParmsToEnvironment() {
		ParameterCollection env = environment.get();
		if (env == null) {
			env = new ParameterCollection();
			environment.set(env);
		}
		for (ScriptParameter p : params) {
			if (env.getParam(p.getName()) == null)
				env.params.add(p);
		}
	}

	/** Returns and clears the parameters handed to the host on this thread (null when none). */
	public static ParameterCollection takeEnvironment() {
		ParameterCollection env = environment.get();
		environment.remove();
		return env;
	}
}
