package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 *
 * Loads and saves Java properties to/from a properties file. A header comment
 * is added when saving.
 *
 *
 */
public class StoredProperties {

	/**
	 * File containing the properties.
	 *
	 */
	private File filePath;

	/**
	 * Storage object for our properties; once {@code getProperties} is called for
	 * the first time, we will have properties loaded and available.
	 *
	 */
	private Properties properties;

	/**
	 * Creates a new properties storage object without loading it.
	 *
	 * @param filePath
	 *            File containing the stored properties.
	 */
	public StoredProperties(File filePath) {
		this.setFilePath(filePath);
	}

	/**
	 * Loads the properties from disk. This method is called automatically when the
	 * properties are first retrieved. Errors will be logged but are otherwise
	 * ignored.
	 *
	 * @returns Map of the properties that were loaded from disk.
	 */
	public Properties load() {
		InputStream inputStream = null;

		File propFile = this.getFilePath();

		try {
			// try to load the active file
			inputStream = new FileInputStream(propFile);

			if ((propFile != null) && (propFile.exists()) && (propFile.canRead())) {
				// file exists and we can read it; map its properties into our property object
				this.getProperties().load(inputStream);
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.exception(e);
				}
			}
		}

		// return properties loaded from the file
		return this.getProperties();
	}

	/**
	 * Stores current properties to disk. Errors will be logged but are otherwise
	 * ignored.
	 */
	public void save() {

		OutputStream outputStream = null;

		try {
			String comment = "This file is maintained by the " + Util.getRuleName() + " rule. Do not edit it manually.";
			outputStream = new FileOutputStream(this.getFilePath());

			this.getProperties().store(outputStream, comment);
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.exception(e);
				}
			}
		}
	}

	/**
	 * @return the filePath
	 */
	public File getFilePath() {
		return this.filePath;
	}

	/**
	 * @param value
	 *            the filePath to set
	 */
	public void setFilePath(File value) {
		this.filePath = value;
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		if (this.properties == null) {
			// create and initialize our property set
			this.properties = new Properties();

			// load properties from the file, if it exists
			File file = this.getFilePath();

			if ((file != null) && file.canRead() && file.isFile()) {
				Log.debug("Stored properties file exists and will be loaded: " + file);
				load();
			} else {
				Log.debug("Stored properties file not found: " + file);
			}
		}

		return this.properties;
	}

	@Override
	public String toString() {
		return "StoredProperties [filePath=" + this.filePath + ", properties=" + this.properties + "]";
	}
}
