package com.ixtenor.techserv.tsutil;

import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * This class contains static methods that can be used to log a classloader's classpath.
 */
public class ClasspathLogger {

	/**
	 * Logs the classpath used by the classloader that loaded this class.
	 */
	public static void logClasspath() {
		logClasspath(ClasspathLogger.class.getClassLoader());
	}

	/**
	 * Logs the classpath used by the given classloader and its parents.
	 * @param loader Classloader whose classpath will be logged
	 */
	public static void logClasspath(ClassLoader loader) {
		if (loader != null) {
			Log.debug("Classloader " + loader + ":");
			if (loader instanceof URLClassLoader) {
				URLClassLoader ucl = (URLClassLoader) loader;
				Log.debug("\t" + Arrays.toString(ucl.getURLs()));
			} else {
				Log.debug("\t(cannot display components as not a URLClassLoader)");
			}
			if (loader.getParent() != null) {
				logClasspath(loader.getParent());
			}
		} else {
			Log.debug("Classloader is null");
		}
	}

}
