/*
 * Parses a text file divided into header-marked sections and loads each section's body into a
 * collection of objects, using a parser that subclasses supply for each section. Loading reads the
 * file as UTF-8 and, if enabled, first prepends a default section header so text before the first
 * header has a section. It then normalizes line breaks, walks the header matches and slices out
 * the text between one header and the next. Results go into a lazily created map from identifier
 * to collection, which the accessors read and the object-data methods serialize whole.
 */
package com.ixtenor.techserv.tsutil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * @param <SI> - Section Identifier type
  */
public abstract class MultiSectionDelimitedFile<SI extends FileSectionIdentifier> extends ConfigurationData {

	private static final long serialVersionUID = 2321668587530664602L;

	/**
	 * Prefix and suffix together delimit a header; both are copied into each identifier this class
	 * creates.
	 */
	protected String sectionHeaderPrefix = "[[[";
	protected String sectionHeaderSuffix = "]]]";
	/**
	 * Cached header regex and compiled pattern; null means rebuild on next access, which the
	 * prefix and suffix setters force.
	 */
	protected String headerRegex;
	protected Pattern headerPattern;
	protected String defaultSectionName = "__Default__";
	/**
	 * When true, loading prepends the default section's header, so lines before the first explicit
	 * header belong to the default section.
	 */
	protected boolean useDefaultSection = true;
	/**
	 * When false, a second header for an already loaded section aborts loading with a RuleError;
	 * when true its objects are appended to the first one's collection.
	 */
	protected boolean mergeDuplicateSections = true;

	protected String commentLeader = "#";
	protected char fieldDelimiter = '|';

	protected Map<SI, Collection<? extends LoadableObject>> sectionsMap;

	protected Class<SI> idClass;
	protected SI defaultSectionId;

	public MultiSectionDelimitedFile(File textFile, Class<SI> idClass) {
		super(textFile);
		// A null class falls back to the base FileSectionIdentifier; whichever class is used needs
		// a no-argument constructor, since identifiers are made with newInstance.
		if (idClass == null) {
			idClass = (Class<SI>) (Class<?>) FileSectionIdentifier.class;
		}
		this.idClass = idClass;

		this.setSectionHeaderPrefix(this.sectionHeaderPrefix);
		this.setSectionHeaderSuffix(this.sectionHeaderSuffix);
	}

	public MultiSectionDelimitedFile(File file) {
		this(file, null);
	}

	/**
	 * Parses one section using the subclass's parser; a null reader or null parser is rejected by
	 * Util.check before any parsing.
	 */
	protected Collection<? extends LoadableObject> loadSectionObjects(SI sectionId, Reader reader) throws Exception {
		Collection<? extends LoadableObject> retValue = new ArrayList<>();

		Log.beginLibTrace();
		try {
			Util.check(reader, "Reader");

			DelimitedFile<? extends LoadableObject> dl = this.createDelimitedFileForSection(sectionId);
			Util.check(dl, "Delimited File for Section");
			retValue = dl.loadObjects(reader);
		} finally {
			Log.endLibTrace(retValue);
		}

		return retValue;
	}

	/**
	 * loadFromTextFile tolerates a null result and leaves that section empty, but
	 * loadSectionObjects does not.
	 */
	protected abstract DelimitedFile<? extends LoadableObject> createDelimitedFileForSection(SI sectionId);

	public String getCommentLeader() {
		return this.commentLeader;
	}

	public void setCommentLeader(String commentLeader) {
		// Empty input, as judged by Util.isEmpty, is stored as null, so callers need only a null
		// test.
		if (Util.isEmpty(commentLeader)) {
			this.commentLeader = null;
		} else {
			this.commentLeader = commentLeader;
		}
	}

	public char getFieldDelimiter() {
		return this.fieldDelimiter;
	}

	public void setFieldDelimiter(char fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	protected String getSectionHeaderPrefix() {
		return this.sectionHeaderPrefix;
	}

	protected void setSectionHeaderPrefix(String sectionHeaderPrefix) {
		this.sectionHeaderPrefix = sectionHeaderPrefix;

		// clear any cached representation
		this.headerRegex = null;
		this.headerPattern = null;
	}

	protected String getSectionHeaderSuffix() {
		return this.sectionHeaderSuffix;
	}

	protected void setSectionHeaderSuffix(String sectionHeaderSuffix) {
		this.sectionHeaderSuffix = sectionHeaderSuffix;

		// clear any cached representation
		this.headerRegex = null;
		this.headerPattern = null;
	}

	protected String getHeaderRegex() {
		if (this.headerRegex == null) {

			// Example: with the defaults, '  [[[Main]]]  ' matches and group 1 captures 'Main';
			// quoting makes the brackets literal, and the greedy group makes '[[[a]]]b]]]' capture
			// 'a]]]b'.
			this.headerRegex = new StringBuilder("^\\s*").append(Pattern.quote(this.getSectionHeaderPrefix())).append("(.+)").append(Pattern.quote(this.getSectionHeaderSuffix())).append("\\s*$").toString();
		}
		return this.headerRegex;
	}

	protected Pattern getHeaderPattern() {
		if (this.headerPattern == null) {

			// MULTILINE lets ^ and $ match at each line boundary, so headers are found anywhere in
			// the full text.
			this.headerPattern = Pattern.compile(this.getHeaderRegex(), Pattern.MULTILINE);
		}
		return this.headerPattern;
	}

	protected Collection<SI> getSectionIdentifiers() {
		return this.getSectionsMap().keySet();
	}

	public Map<SI, Collection<? extends LoadableObject>> getSectionsMap() {
		if (this.sectionsMap == null) {
			// The identifiers compare by their normalized names, so identifiers differing only
			// in case address the same section.
			this.sectionsMap = new HashMap<SI, Collection<? extends LoadableObject>>();
		}
		return this.sectionsMap;
	}

	/**
	 * Null for a section that was never loaded.
	 */
	public Collection<? extends LoadableObject> getSectionContents(SI sectionId) {
		return this.getSectionsMap().get(sectionId);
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
			// Builds a throwaway identifier from the current prefix, suffix and name; returns null
			// after logging if instantiation fails.
			SI identifier = this.getIdentifierClass().newInstance();
			identifier.setSectionHeaderPrefix(this.sectionHeaderPrefix);
			identifier.setSectionHeaderSuffix(this.sectionHeaderSuffix);
			identifier.setSectionName(this.getDefaultSectionName());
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

	public Class<SI> getIdentifierClass() {
		return this.idClass;
	}

	protected SI getDefaultSectionId() {
		try {
			// Created once and cached, so later changes to the default name, prefix or suffix do
			// not reach it; stays null if instantiation fails.
			if (this.defaultSectionId == null) {
				this.defaultSectionId = this.getIdentifierClass().newInstance();
				this.defaultSectionId.setSectionHeaderPrefix(this.sectionHeaderPrefix);
				this.defaultSectionId.setSectionHeaderSuffix(this.sectionHeaderSuffix);
				this.defaultSectionId.setSectionName(this.getDefaultSectionName());
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		return this.defaultSectionId;
	}

	public boolean sectionExists(SI sectionId) {
		return this.getSectionIdentifiers().contains(sectionId);
	}

	@Override
	protected void writeObjectData(OutputStream outputStream) throws Exception {
		// Only the section map is written; its identifiers and collections must be Serializable or
		// ObjectOutputStream throws.
		new ObjectOutputStream(outputStream).writeObject(this.sectionsMap);
	}

	@Override
	protected void readObjectData(InputStream inputStream) throws Exception {
		// Replaces the whole map with what writeObjectData stored, discarding sections already
		// held.
		this.sectionsMap = (Map<SI, Collection<? extends LoadableObject>>) new ObjectInputStream(inputStream).readObject();
	}

	@Override
	protected void loadFromTextFile() throws Exception {
		InputStream inStream = null;

		Log.beginLibTrace();
		try {
			File textFile = this.getTextFilePath();
			Util.check((textFile != null), "File is null");

			if (Paths.isReadableFile(textFile)) {

				StringBuilder sb = new StringBuilder();

				if (this.useDefaultSection()) {

					sb.append(new StringBuilder().append(this.getDefaultSectionId().getFormatted()).append(Util.newLine()).toString());
				}

				sb.append(FileUtils.readFileToString(textFile, "UTF-8"));

				String fileContent = sb.toString();

				// we have to use \n as newline for this regex
				fileContent = fileContent.replaceAll(new StringBuilder("\\s*").append(Util.newLineRegex()).toString(), "\n");

				// Runs after the default header is prepended and line breaks become \n, so an
				// override sees the exact text that header matching scans.
				fileContent = this.preProcessFileContent(fileContent);

				SI sectionId = this.getIdentifierClass().newInstance();
				sectionId.setSectionHeaderPrefix(this.sectionHeaderPrefix);
				sectionId.setSectionHeaderSuffix(this.sectionHeaderSuffix);

				// The identifier's own matcher, not getHeaderPattern, decides what counts as a
				// header here; group 1 is taken as the composite section name.
				Matcher matcher = sectionId.matcher(fileContent);

				int start = 0;
				int end = 0;
				boolean matchFound = matcher.find();
				while (matchFound) {

					String compositeName = matcher.group(1);

					SI sectionIdentifier = this.getIdentifierClass().newInstance();
					sectionIdentifier.setSectionHeaderPrefix(this.sectionHeaderPrefix);
					sectionIdentifier.setSectionHeaderSuffix(this.sectionHeaderSuffix);
					sectionIdentifier.setCompositeName(compositeName);

					// A body runs from the end of its header to the start of the next header or
					// the end of the text; e.g. if both headers match in '[[[A]]]\nx\n[[[B]]]\ny',
					// A gets '\nx\n' and B gets '\ny'.
					start = matcher.end();
					matchFound = matcher.find();

					if (matchFound) {
						end = matcher.start();
					} else {
						end = fileContent.length();
					}

					String sectionContent = fileContent.substring(start, end);
					sectionContent = this.preProcessSectionContent(sectionContent);
					byte[] bytes = sectionContent.getBytes("UTF-8");

					inStream = new ByteArrayInputStream(bytes);

					// Lookup relies on the identifier's equals and hashCode, so repeated headers
					// naming one section share one collection.
					Collection<? extends LoadableObject> section = this.getSectionsMap().get(sectionIdentifier);

					if (section != null) {

						if (this.mergeDuplicateSections() == false) {

							throw new RuleError(new StringBuilder().append("Multiple sections found for: \"").append(compositeName).append("\"").toString());
						}
					} else {

						// Registered before parsing, so a section whose parser is null or yields
						// nothing still appears in the map.
						section = new ArrayList<>();
						this.getSectionsMap().put(sectionIdentifier, section);
					}

					DelimitedFile df = this.createDelimitedFileForSection(sectionIdentifier);
					if (df != null) {

						// Raw types let the parser's objects be added to a collection typed by
						// wildcard.
						Collection objects = df.loadObjects(new StringReader(sectionContent));
						((Collection) section).addAll(objects);
					}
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

	public boolean mergeDuplicateSections() {
		return this.mergeDuplicateSections;
	}

	public void setMergeDuplicateSections(boolean mergeDuplicateSections) {
		this.mergeDuplicateSections = mergeDuplicateSections;
	}

	/**
	 * Identity by default; overrides may rewrite the whole text before headers are located.
	 */
	protected String preProcessFileContent(String fileContent) throws Exception {
		return fileContent;
	}

	/**
	 * Identity by default; applied to each section body after slicing and before parsing.
	 */
	protected String preProcessSectionContent(String sectionContent) throws Exception {
		return sectionContent;
	}
}
