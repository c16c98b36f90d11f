/* Stand-in for the TOPLink library's TOPLink.Public.QueryFramework.ReadAllQuery: a data class and selection criteria to read (tsutil host stand-in). */
package TOPLink.Public.QueryFramework;

import TOPLink.Public.Expressions.Expression;

public class ReadAllQuery {
	private Class<?> referenceClass;
	private Expression selectionCriteria;

	public void setReferenceClass(Class<?> c) {
		referenceClass = c;
	}

	public Class<?> getReferenceClass() {
		return referenceClass;
	}

	public void setSelectionCriteria(Expression e) {
		selectionCriteria = e;
	}

	public Expression getSelectionCriteria() {
		return selectionCriteria;
	}

	/** Reads see the unit of work's own changes (always so here). */
	public void conformResultsInUnitOfWork() {
	}
}
