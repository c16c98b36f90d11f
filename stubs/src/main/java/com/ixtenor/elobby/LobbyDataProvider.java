/* Stand-in for the suite server's com.ixtenor.elobby.LobbyDataProvider: the lobby data service registered with the service locator (tsutil host stand-in). */
package com.ixtenor.elobby;

import com.bridgeway.lobby.ILobbyDataProvider;

public class LobbyDataProvider implements ILobbyDataProvider {

	public LobbyDataProvider() {
	}
}
