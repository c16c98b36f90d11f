package com.ixtenor.techserv.tsutil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;

/**
 * This data is not synchronized and it is not thread-safe.  It is a <br/>
 * simple data loader.<br/>
 *
 * @see ConfigurationData
 */
public class MultiSectionPropertiesFile<T extends FileSectionIdentifier> extends ConfigurationData {

	private static final long serialVersionUID = 3603863686479228279L;
	protected String defaultSectionName = "__Default__";

	protected Map<T, Properties> propertiesMap;
	protected boolean useDefaultSection = true;
	protected boolean mergeDuplicateSections = true;
	protected Class<T> idClass;
	protected T defaultSectionId;

	public MultiSectionPropertiesFile(File file, Class<T> idClass) {
		super(file);
		this.idClass = idClass;
	}

	/**
	 * @param sectionIdentifier - the section this key lives in
	 * @param propertyName - the key this value is retrieved with<br/>
	 * @return the value for a key<br/>
	 * @throws RuleError on error retrieving value<br/>
	 */
	public String getProperty(T sectionIdentifier, String propertyName) throws RuleError {
		// Returns null when either the section or the key is absent. Reading never creates a
		// section.
		String retValue = null;

		Log.beginLibTrace();
		try {
			Util.check(propertyName, "Key is null");

			Properties props = this.getPropertiesForSection(sectionIdentifier, false);

			if (props != null) {
				retValue = this.getProperty(props, propertyName);
			}
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Every public read goes through this overload.
	 */
	protected String getProperty(Properties props, String propertyName) {
		return props.getProperty(propertyName);
	}

	/**
	 * @return the list of sections in this file
	 */
	public Collection<T> getSectionIdentifiers() {
		// Empty when loading failed. Otherwise this is the live key set of the map, not a
		// snapshot.
		Collection<T> retValue = new HashSet<>();
		if (this.getPropertiesMap() != null) {
			retValue = this.getPropertiesMap().keySet();
		}
		return retValue;
	}

	/**
	 * @param sectionIdentifier
	 * @return a copy of the properties
	 */
	public Properties getPropertiesForSection(T sectionIdentifier) {
		Properties retValue = null;

		Properties tmp = this.getPropertiesForSection(sectionIdentifier, false);
		if (tmp != null) {
			// Properties values are Strings, so the clone separates the caller's edits from the
			// stored section.
			retValue = (Properties) tmp.clone();
		}
		return retValue;
	}

	/**
	 * @param sectionIdentifier - the section you want properties for
	 * @param createIfNone - create the section if it does not exist
	 * @return - the section properties
	 */
	public Properties getPropertiesForSection(T sectionIdentifier, boolean createIfNone) {
		Properties retValue = null;

		// Any exception, including a failed identifier check, is logged and turns into a null
		// result rather than being thrown.
		Log.beginLibTrace(sectionIdentifier);
		try {
			Util.check(sectionIdentifier, "Section Identifier");

			// The first access may trigger loading the file.
			Map<T, Properties> propMap = this.getPropertiesMap();
			retValue = propMap.get(sectionIdentifier);

			if (retValue == null) {

				if (createIfNone == true) {
					retValue = new Properties();
					propMap.put(sectionIdentifier, retValue);
				}
			}
		} catch (Exception e) {
			Log.exception(e);
		} finally {
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * @param sectionIdentifier - the section key will go into
	 * @param propName - the key this value is retrieved with<br/>
	 * @param newValue - the value for this key<br/>
	 * @return The old value or null if none<br/>
	 * @throws RuleError on error retrieving value<br/>
	 */
	public String setProperty(T sectionIdentifier, String propName, String newValue) throws RuleError {
		String retValue = null;

		Log.beginLibTrace(new StringBuilder("Section: ").append(sectionIdentifier).append(", Key: ").append(propName).append(", Value: ").append(newValue).toString());
		try {
			Util.check(propName, "Key is null");
			// Properties is a Hashtable and rejects null values, so null is stored as an empty
			// string.
			if (newValue == null) {
				newValue = "";
			}

			Properties props = this.getPropertiesForSection(sectionIdentifier, true);
			Util.check((props != null), "Section properties unavailable");

			// Yields the previous value, or null if the key is new.
			retValue = (String) props.setProperty(propName, newValue);
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * Built once, with only the section name set; no header prefix or suffix is applied.
	 */
	protected T getDefaultSectionId() {
		try {
			if (this.defaultSectionId == null) {
				this.defaultSectionId = this.getIdentifierClass().newInstance();
				this.defaultSectionId.setSectionName(this.defaultSectionName);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		return this.defaultSectionId;
	}

	/**
	 * Load <br/>the file
	 *
	 * @throws Exception
	 */
	@Override
	protected void loadFromTextFile() throws Exception {
		InputStream inStream = null;

		Log.beginLibTrace();
		try {
			File textFile = this.getTextFilePath();
			Util.check((textFile != null), "File is null");

			if (Paths.isReadableFile(textFile)) {

				// Each load starts from an empty map, so a reload replaces all sections rather
				// than adding to them.
				this.propertiesMap = new HashMap<>();

				StringBuilder sb = new StringBuilder();

				// The default header is prepended so that lines before the first explicit header
				// are loaded instead of skipped.
				if (this.useDefaultSection()) {

					sb.append(new StringBuilder().append(this.getDefaultSectionId().getFormatted()).append(Util.newLine()).toString());
				}

				sb.append(FileUtils.readFileToString(textFile, "UTF-8"));

				String fileContent = sb.toString();

				// we have to use \n as newline for this regex
				fileContent = fileContent.replaceAll(new StringBuilder("\\s*").append(Util.newLineRegex()).toString(), "\n");

				// Runs after normalization, so overrides only ever see \n line endings.
				fileContent = this.preProcessFileContent(fileContent);

				T sectionId = this.getIdentifierClass().newInstance();
				Matcher matcher = sectionId.matcher(fileContent);

				int start = 0;
				int end = 0;
				boolean matchFound = matcher.find();
				while (matchFound) {

					String compositeName = matcher.group(1);
					T sectionIdentifier = this.getIdentifierClass().newInstance();

					sectionIdentifier.setCompositeName(compositeName);

					start = matcher.end();
					// The next find must happen before the body is cut, because its start bounds
					// this body.
					matchFound = matcher.find();

					if (matchFound) {
						end = matcher.start();
					} else {
						end = fileContent.length();
					}

					String sectionContent = fileContent.substring(start, end);
					sectionContent = this.preProcessSectionContent(sectionContent);
					// The section text is encoded as UTF-8 here, and the stream is then handed to
					// loadSectionProperties.
					byte[] bytes = sectionContent.getBytes("UTF-8");

					inStream = new ByteArrayInputStream(bytes);

					// A repeated header finds the earlier Properties below and loads into it, so
					// later keys overwrite earlier keys of the same name.
					Properties props = new Properties();

					Properties existingProps = this.propertiesMap.get(sectionIdentifier);

					if (existingProps != null) {

						if (this.mergeDuplicateSections() == false) {

							throw new RuleError(new StringBuilder().append("Multiple sections found for: \"").append(compositeName).append("\"").toString());
						}

						// if there already are props and we do want to merge duplicate sections
						// it is OK to use new props as the source of truth
						existingProps.putAll(props);
						props = existingProps;
					}

					this.propertiesMap.put(sectionIdentifier, props);

					this.loadSectionProperties(props, inStream);
				}
			} else {
				throw new RuleError(new StringBuilder("File cannot be read: ").append(textFile).toString());
			}
		} finally {
			if (inStream != null) {
				inStream.close();
			}
			Log.endLibTrace();
		}
	}

	/**
	 * allow subclasses to provide any custom/specific processing (encoding, etc.) when loading
	 *
	 * @param props
	 * @param inStream
	 * @throws Exception
	 */
	protected void loadSectionProperties(Properties props, InputStream inStream) throws Exception {
		// The stream holds the section's UTF-8 bytes. Override this method to read the stream
		// another way.
		if (props != null) {
			props.load(new InputStreamReader(inStream, "UTF-8"));
		}
	}

	/**
	 * allow subclasses to provide any custom/specific processing (encoding, etc.) before loading
	 *
	 * @param fileContent
	 * @return pre-processed file content
	 * @throws Exception
	 */
	protected String preProcessFileContent(String fileContent) throws Exception {
		return fileContent;
	}

	/**
	 * allow subclasses to provide any custom/specific processing (encoding, etc.) before loading
	 *
	 * @param sectionContent
	 * @return pre-processed section content
	 * @throws Exception
	 */
	protected String preProcessSectionContent(String sectionContent) throws Exception {
		return sectionContent;
	}

	/**
	 * @return The underlying map object
	 */
	protected Map<T, Properties> getPropertiesMap() {
		try {
			// A load failure is logged, not thrown, so this can return null and callers must allow
			// for that.
			if (this.propertiesMap == null) {
				this.loadFile();
			}
		} catch (Exception e) {
			Log.error(new StringBuilder().append("Loading file failed: ").append(this.getTextFilePath()).toString());
			Log.exception(e);
		}
		return this.propertiesMap;
	}

	/**
	 * Writes the properties map to the output stream.<br/>
	 *
	 * @param outputStream
	 * @throws IOException
	 * @see ConfigurationData#writeObjectData(java.io.OutputStream)
	 */
	@Override
	protected void writeObjectData(OutputStream outputStream) throws IOException {
		// Only the map is serialized. The default-section and merge settings are not written.
		new ObjectOutputStream(outputStream).writeObject(this.propertiesMap);
	}

	/**
	 * Reads the properties map written by writeObjectData.<br/>
	 *
	 * @param inputStream
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @see ConfigurationData#readObjectData(java.io.InputStream)
	 */
	@Override
	protected void readObjectData(InputStream inputStream) throws IOException, ClassNotFoundException {
		this.propertiesMap = (Map<T, Properties>) new ObjectInputStream(inputStream).readObject();
	}

	/**
	 * @return the useDefaultSection
	 */
	public boolean useDefaultSection() {
		return this.useDefaultSection;
	}

	/**
	 * @param useDefaultSection the useDefaultSection to set
	 */
	public void setUseDefaultSection(boolean useDefaultSection) {
		this.useDefaultSection = useDefaultSection;
	}

	/**
	 * @return the display name of the default section
	 */
	protected String defaultSectionName() {
		String retValue = null;

		try {
			T identifier = this.getIdentifierClass().newInstance();
			identifier.setSectionName(this.defaultSectionName);
			retValue = identifier.getDisplayName();
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * @return the defaultSectionName
	 */
	public String getDefaultSectionName() {
		return this.defaultSectionName;
	}

	/**
	 * @param defaultSectionName the defaultSectionName to set
	 */
	public void setDefaultSectionName(String defaultSectionName) {
		this.defaultSectionName = defaultSectionName;
	}

	/**
	 * @return the mergeDuplicateSections
	 */
	public boolean mergeDuplicateSections() {
		return this.mergeDuplicateSections;
	}

	/**
	 * @param mergeDuplicateSections the mergeDuplicateSections to set
	 */
	public void setMergeDuplicateSections(boolean mergeDuplicateSections) {
		this.mergeDuplicateSections = mergeDuplicateSections;
	}

	public Class<T> getIdentifierClass() {
		return this.idClass;
	}

	/**
	 * Lookup depends on the identifier's equals and hashCode matching the keys created while
	 * loading.
	 */
	public boolean sectionExists(FileSectionIdentifier id) {
		return this.getSectionIdentifiers().contains(id);
	}
}
