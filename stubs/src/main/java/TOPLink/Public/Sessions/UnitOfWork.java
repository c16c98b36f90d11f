/* Stand-in for the TOPLink library's TOPLink.Public.Sessions.UnitOfWork: one database transaction; registered objects are written on commit (tsutil host stand-in). */
package TOPLink.Public.Sessions;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.ixtenor.control.UserData;
import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.datalogic.DataMapper;
import com.ixtenor.util.DarUtil;

import TOPLink.Public.QueryFramework.ReadAllQuery;

public class UnitOfWork {
	private final UserData userData;
	private Connection connection;
	private final List<Object> registered = new ArrayList<Object>();

	public UnitOfWork(UserData userData) {
		this.userData = userData;
	}

	/** The transaction's connection (autocommit off), opened on first use. */
	public Connection getConnection() throws SQLException {
		if (connection == null) {
			connection = DarUtil.getConnectionFromCommonPool(userData);
			connection.setAutoCommit(false);
		}
		return connection;
	}

	/** Registers an object to be written (inserted when its key is empty, else updated) on commit. */
	public Object registerObject(Object obj) {
		if (obj != null && !registered.contains(obj))
			registered.add(obj);
		return obj;
	}

	/** Runs a read within this transaction, so its own uncommitted changes are seen. */
	public Object executeQuery(ReadAllQuery query) throws Exception {
		return DataMapper.select(getConnection(), query.getReferenceClass(), query.getSelectionCriteria(), null, null);
	}

	public void commit() throws Exception {
		Connection con = getConnection();
		try {
			for (Object o : registered)
				DataMapper.save(con, (BaseDataClass) o);
			registered.clear();
			con.commit();
		} catch (Exception e) {
			con.rollback();
			throw e;
		}
	}

	public void release() {
		registered.clear();
		if (connection != null) {
			try {
				connection.rollback();
				connection.close();
			} catch (SQLException e) {
				// already closed
			}
			connection = null;
		}
	}
}
