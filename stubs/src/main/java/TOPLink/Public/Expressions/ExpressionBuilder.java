/* Stand-in for the TOPLink library's TOPLink.Public.Expressions.ExpressionBuilder: the root of a criteria expression, standing for the queried data class (tsutil host stand-in). */
package TOPLink.Public.Expressions;

import java.util.Collections;

public class ExpressionBuilder extends Expression {
	public ExpressionBuilder() {
		super("field", Collections.<String>emptyList());
	}

	/** Raw SQL (e.g. an IN list "(1,2,3)") used as it is. */
	public Expression appendSQL(String sql) {
		return Expression.sql(sql);
	}
}
