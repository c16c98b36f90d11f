/* Stand-in for the suite server's com.ixtenor.util.SearchCondition: one selection criterion (an expression, or the OR of several conditions) (tsutil host stand-in). */
package com.ixtenor.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import TOPLink.Public.Expressions.Expression;

public class SearchCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final transient Expression expression;
	private final List<SearchCondition> orConditions;

	public SearchCondition(Expression expression) {
		this.expression = expression;
		this.orConditions = null;
	}

	/** The OR of the conditions. */
	public SearchCondition(Collection<SearchCondition> conditions) {
		this.expression = null;
		this.orConditions = new ArrayList<SearchCondition>(conditions);
	}

	/** The criterion as one expression. */
	public Expression getExpression() {
		if (expression != null)
			return expression;
		Expression e = null;
		for (SearchCondition c : orConditions)
			if (c != null)
				e = e == null ? c.getExpression() : e.or(c.getExpression());
		return e;
	}

	@Override
	public String toString() {
		return String.valueOf(getExpression());
	}
}
