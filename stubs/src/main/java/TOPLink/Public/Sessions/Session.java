/* Stand-in for the TOPLink library's client session: hands out units of work on the suite database (tsutil host stand-in). */
package TOPLink.Public.Sessions;

import com.ixtenor.control.UserData;

public class Session {
	private final UserData userData;

	public Session(UserData userData) {
		this.userData = userData;
	}

	public UnitOfWork acquireUnitOfWork() throws Exception {
		return new UnitOfWork(userData);
	}
}
