package com.ixtenor.techserv.tsutil;


import com.ixtenor.techserv.tsutil.crypt.PgpReader;
import com.ixtenor.techserv.tsutil.crypt.PgpWriter;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.techserv.tsutil.error.RuleError;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Loads configuration from a text file and keeps an encrypted binary copy beside it. The copy
 * counts as current only while its modification time equals the text file's.
 */
public abstract class ConfigurationData implements Serializable {

	private static final long serialVersionUID = -6507348145989188809L;

	protected static final String DEFAULT_BINARY_FILE_EXTENSION = ".dat";

	/**
	 * Transient fields stay out of Java serialization of this object; lastModifiedTime is the only
	 * serialized field declared here.
	 */
	private transient File textFilePath;
	private transient String binaryFileExtension = DEFAULT_BINARY_FILE_EXTENSION;
	private transient boolean useSerialization = true;
	private transient File publicKeyFile;
	private transient File privateKeyFile;
	private transient String passphrase;

	private Long lastModifiedTime;

	public static final String disableSerializationPropertyPrefix = "DisableSerialization.";

	/**
	 * Initializes a newly created instance of this class.
	 */
	public ConfigurationData(File textFilePath) {
		setTextFilePath(textFilePath);
	}

	/**
	 * This method loads configuration data.
	 * 
	 * This abstract class uses the following rules:
	 * 
	 * 1. If serialization is enabled and a binary file with the same
	 * modification time as the text file exists, use the binary file
	 * 
	 * 2. Otherwise load the text file and, if serialization is enabled, save a
	 * binary copy of it
	 */
	public void loadFile() throws Exception {

		// Stays true unless deserialize completes, so any failure in the binary path leads to the
		// text load in finally.
		boolean loadTextFile = true;

		Log.beginLibTrace();
		try {

			// if the text file exists, store this copy's last mod date
			if (getTextFilePath().exists()) {
				// Recorded before either load path runs.
				setLastModifiedTime(getTextFilePath().lastModified());
			}

			// if binary serialization enabled for this class and binary file
			// exists...
			if (useSerialization() && useBinaryFile()) {
				// ...attempt to load from binary file
				Log.debug("Attempting to load binary file: "
						+ getBinaryFilePath());

				// read data from binary file
				deserialize();

				loadTextFile = false;

				Log.debug("Loading from binary file was successful.");

			} else {
				Log.debug("Binary serialization not enabled or no binary file found. Text file will be loaded.");
			}
		} catch (Exception ignored) {
			Log.debug("Exception occurred during binary file load. Text file will be loaded instead.");
		} finally {
			if (loadTextFile) {
				// log information about text file
				logTextFileInfo();

				Log.debug("Attempting to load text file: "
						+ getTextFilePath());

				loadFromTextFile();

				// if using binary serialization, make binary copy of file
				if (useSerialization()) {
					// Failing to write the binary copy is only logged; the data already loaded is
					// kept.
					try {
						Log.debug("Saving binary copy of file to " + getBinaryFilePath());

						serialize();

						Log.debug("Saving to binary file was successful.");
					} catch (Exception e) {

						Log.debug("Exception occurred during binary file save.");

						Log.exception(e);
					}
				}
			}
			Log.endLibTrace();
		}
	}

	/**
	 * Returns the File object of the text file used to load the configuration
	 * data.
	 * 
	 * @return File object
	 */
	public File getTextFilePath() {
		return textFilePath;
	}

	/**
	 * Sets the File object of the text file used to load the configuration
	 * data.
	 * 
	 * @param textFilePath
	 *            the File object of the text file used to load the
	 *            configuration data.
	 */
	public void setTextFilePath(File textFilePath) {
		this.textFilePath = textFilePath;
	}

	/**
	 * Returns the file extension used for the binary file created by
	 * serialization. The default value is ".dat"
	 */
	public String getBinaryFileExtension() {
		return binaryFileExtension;
	}

	/**
	 * Sets the file extension used for the binary file created by
	 * serialization. The default value is ".dat"
	 */
	public void setBinaryFileExtension(String binaryFileExtension) {
		this.binaryFileExtension = binaryFileExtension;
	}

	/**
	 * Returns true if binary serialization is enabled. Default value is true.
	 */
	public boolean useSerialization() {
		// A configuration property, when present, overrides the field.
		Boolean isDisabled = disableSerialization();
		if (isDisabled != null) {
			return !isDisabled;
		} else {
			return useSerialization;
		}
	}

	/**
	 * Sets whether binary serialization is enabled. Default value is true.
	 */
	public void setUseSerialization(boolean useSerialization) {
		this.useSerialization = useSerialization;
	}

	/**
	 * Returns public key file
	 */
	public File getPublicKeyFile() {
		return publicKeyFile;
	}

	/**
	 * Sets public key file. Public key is used for encrypting data
	 * 
	 * @param publicKeyFile
	 */
	public void setPublicKeyFile(File publicKeyFile) {
		this.publicKeyFile = publicKeyFile;
	}

	/**
	 * Returns private key file
	 */
	public File getPrivateKeyFile() {
		return privateKeyFile;
	}

	/**
	 * Sets private key file. Private key is used for decrypting data
	 * 
	 * @param privateKeyFile
	 */
	public void setPrivateKeyFile(File privateKeyFile) {
		this.privateKeyFile = privateKeyFile;
	}

	/**
	 * Returns private key passphrase
	 */
	public String getPassphrase() {
		return passphrase;
	}

	/**
	 * Sets private key passphrase
	 * 
	 * @param passphrase
	 */
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	/**
	 * Writes the object data to the given stream.
	 * 
	 * @throws Exception
	 */
	protected abstract void writeObjectData(OutputStream os) throws Exception;

	/**
	 * Reads the object data from the given stream.
	 * 
	 * @throws Exception
	 */
	protected abstract void readObjectData(InputStream is) throws Exception;

	protected abstract void loadFromTextFile() throws Exception;

	/**
	 * Returns true if the binary file exists and can be used.
	 * 
	 * @return boolean
	 * @throws RuleError
	 */
	protected boolean useBinaryFile() throws RuleError {
		// Null text path: logged, false. Unreadable text file: RuleError. Missing binary file:
		// false. Modification times differ: binary deleted, false.
		boolean retValue = false;

		File textFile = getTextFilePath();
		if (textFile != null) {
			if (Paths.isReadableFile(textFile)) {
				File binaryFilePath = getBinaryFilePath();
				if (binaryFilePath != null) {
					if (Paths.isReadableFile(binaryFilePath)) {
						long textFileDate = textFile.lastModified();
						long binaryFileDate = binaryFilePath.lastModified();

						if (Log.logDebug()) {
							String fmt = "MM/dd/yyyy HH:mm:ss";
							Log.debug("Text file date/time: "
									+ Dates.formatDate(new Date(textFileDate),
											fmt));
							Log.debug("Binary file date/time: "
									+ Dates.formatDate(new Date(binaryFileDate),
											fmt));
						}

						// Exact equality works because serialize copies the text file's
						// modification time onto the binary file. Editing the text file changes
						// its time and so invalidates the copy.
						if (binaryFileDate == textFileDate) {
							retValue = true;
							Log.debug("Modification times match; Binary file will be used: "
									+ binaryFilePath);
						} else {
							Log.debug("Modification times don't match; Text file will be used: "
									+ textFile);
							// file is out-of-date; delete it
							binaryFilePath.delete();
						}
					} else {
						Log.debug("Binary file not found or is not readable: "
								+ binaryFilePath);
					}
				} else {
					Log.error("Binary file path not set");
				}
			} else {
				throw new RuleError("Text file not found or not readable: "
						+ textFile);
			}
		} else {
			Log.ruleError("Text file path is not set");
		}

		return retValue;
	}

	/**
	 * Returns binary file path object (for deserialization) for this object.
	 * 
	 * @return File object
	 */
	protected File getBinaryFilePath() {
		File retValue = null;

		Log.beginLibTrace();
		try {
			if (getTextFilePath() != null) {
				String filePathStr = getTextFilePath().getAbsolutePath();
				// Only the last extension is replaced. For example, conf/a.b.txt becomes
				// conf/a.b.dat, and a name with no extension gets ".dat" appended.
				String newFilePath = FilenameUtils.removeExtension(filePathStr)
						+ getBinaryFileExtension();
				retValue = new File(newFilePath);
			} else {
				Log.error("Text file path not set");
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Writes the object data of this class to the given output stream.
	 * 
	 * @throws Exception
	 */
	protected void serialize(OutputStream os) throws Exception {
		writeObjectData(os);
	}

	/**
	 * Reads the object data of this class from the given input stream.
	 * 
	 * @throws Exception
	 */
	protected void deserialize(InputStream is) throws Exception {
		readObjectData(is);
	}

	/**
	 * Executes binary serialization for this class. The data is encrypted and
	 * written to the binary file.
	 * 
	 * @throws Exception
	 */
	protected void serialize() throws Exception {
		Log.beginLibTrace();

		File binaryFile = getBinaryFilePath();
		OutputStream out = null;
		InputStream in = null;
		try {

			// write to a byte array
			out = new ByteArrayOutputStream();
			// Data is serialized and encrypted in memory first, so nothing is written to disk
			// until the encrypted bytes exist.
			serialize(out);
			byte[] bytes = ((ByteArrayOutputStream) out).toByteArray();

			// create an input stream from the byte array to encrypt
			in = new ByteArrayInputStream(bytes);
			PgpWriter writer = new PgpWriter(in, getPublicKeyFile());

			// encrypted bytes
			bytes = writer.encrypt();

			FileUtils.writeByteArrayToFile(binaryFile, bytes);

		} finally {
			close(out);
			close(in);

			// match the modification time on the binary file
			// to the modification time recorded when the text file was loaded - we use
			// this to detect if the text file has been recently modified
			if (binaryFile.exists()) {
				Long textFileDate = getLastModifiedTime();
				if (textFileDate == null) {
					textFileDate = getTextFilePath().lastModified();
				}
				binaryFile.setLastModified(textFileDate);
			}

			Log.endLibTrace();
		}
	}

	/**
	 * Executes binary de-serialization for this class. The binary file is read
	 * and decrypted before the data is retrieved.
	 * 
	 * @throws Exception
	 */
	protected void deserialize() throws Exception {
		Log.beginLibTrace();

		InputStream in = null;
		boolean deleteBinaryFile = false;
		File dataFile = getBinaryFilePath();
		try {

			if (dataFile != null) {
				byte[] bytes = FileUtils.readFileToByteArray(dataFile);

				in = new ByteArrayInputStream(bytes);

				// decrypt the file contents
				PgpReader rdr = new PgpReader(in, getPrivateKeyFile(),
						getPassphrase());
				bytes = rdr.decrypt();

				// create new input stream from the decrypted document
				in.close();
				in = new ByteArrayInputStream(bytes);
				deserialize(in);
			} else {
				Log.error("Binary file path not set");
			}

		} catch (Exception e) {
			Log.exception(e);
			deleteBinaryFile = true;
			throw e;
		} finally {
			close(in);

			// delete corrupt file
			if (deleteBinaryFile && dataFile != null) {
				dataFile.delete();
			}

			Log.endLibTrace();
		}
	}

	/**
	 * Returns a Boolean value that can be used to override the
	 * "useSerialization" flag. The "disableSerialization" flag is determined in
	 * the following order:
	 * <ul>
	 * <li>If application/environment configuration property
	 * "DisableSerialization.full-class-name" exists, its value is used</li>
	 * <li>Else if application/environment configuration property
	 * "DisableSerialization.simple-class-name" exists, its value is used</li>
	 * <li>Else null is returned which indicates the useSerialization flag
	 * should be used instead</li>
	 * </ul>
	 * 
	 * @return
	 */
	protected Boolean disableSerialization() {
		// The full class name is checked before the simple name. For example,
		// "DisableSerialization.com.x.Foo" is tried before "DisableSerialization.Foo".
		try {
			BaseConfigurationMgr configMgr = Util.getConfigurationMgr();
			String fullClassNameProperty = disableSerializationPropertyPrefix
					+ getClass().getName();

			if (configMgr.propertyExists(fullClassNameProperty)) {
				return configMgr.getBooleanProperty(fullClassNameProperty);
			} else {
				String simpleClassNameProperty = disableSerializationPropertyPrefix
						+ getClass().getSimpleName();

				if (configMgr.propertyExists(simpleClassNameProperty)) {
					return configMgr
							.getBooleanProperty(simpleClassNameProperty);
				}
			}
		} catch (RuleConfigurationError e) {
			// log but do not rethrow
			Log.exception(e);
		}
		// Null means no override; a configuration error also ends here after being logged.
		return null;
	}

	/**
	 * Closes the given stream, logging but ignoring any error.
	 * 
	 * @param closeable
	 */
	protected void close(Closeable closeable) {
		Log.beginLibTrace();
		try {
			// A null stream is skipped, so callers may pass streams that were never opened.
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// log but ignore error; binary file update shouldn't cause rule
			// failure
			Log.exception(e);
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Logs information about the text file.
	 * 
	 */
	private void logTextFileInfo() {
		Log.beginLibTrace();
		try {
			Log.debug("Rule will attempt to load configuration data from text file.");

			File file = getTextFilePath();

			Log.debug("Path: " + file);
			// getCanonicalFile can throw, and a null path fails here. Both are caught below so
			// that logging never stops the text load.
			Log.debug("Canonical Path: " + file.getCanonicalFile());
			Log.debug("Last Modified: " + file.lastModified());

			// expected attributes: an existing, readable file
			PathStatus status = Paths.checkAttributes(file, 5);

			if (!status.attributesMatch()) {
				Log.debug("File is not an existing, readable file. Loading will fail.");
			}
		} catch (Exception e) {
			// log but ignore logging error
			Log.exception(e);
		} finally {
			Log.endLibTrace();
		}
	}

	/**
	 * Returns the modification time of the text file when the data was loaded.
	 * 
	 */
	public Long getLastModifiedTime() {
		return lastModifiedTime;
	}

	/**
	 * Sets the modification time of the text file.
	 * 
	 */
	public void setLastModifiedTime(Long lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}
}
