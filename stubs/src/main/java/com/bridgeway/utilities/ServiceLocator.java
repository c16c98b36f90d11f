/* Stand-in for the suite server's com.bridgeway.utilities.ServiceLocator: a registry of service implementations by interface name (tsutil host stand-in). */
package com.bridgeway.utilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceLocator {

	private static final ServiceLocator instance = new ServiceLocator();

	private final Map<String, Class<?>> services = new ConcurrentHashMap<String, Class<?>>();

	private ServiceLocator() {
	}

	public static ServiceLocator instance() {
		return instance;
	}

	/** Registers the implementation class for the service name (an interface's name). */
	public void register(String serviceName, Class<?> implementation) {
		if (serviceName == null || implementation == null)
			throw new IllegalArgumentException("Service name and implementation are required");
		services.put(serviceName, implementation);
	}
}
