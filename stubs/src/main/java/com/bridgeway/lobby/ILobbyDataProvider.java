/* Stand-in for the suite server's com.bridgeway.lobby.ILobbyDataProvider: the service interface for lobby data (tsutil host stand-in). */
package com.bridgeway.lobby;

public interface ILobbyDataProvider {
}
