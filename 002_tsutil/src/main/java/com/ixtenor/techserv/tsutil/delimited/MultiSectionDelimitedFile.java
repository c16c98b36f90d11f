package com.ixtenor.techserv.tsutil.delimited;

import com.ixtenor.techserv.tsutil.ConfigurationData;
import com.ixtenor.techserv.tsutil.FileSectionIdentifier;
import com.ixtenor.techserv.tsutil.LoadableObject;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Paths;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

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
 * abstract class for reading messy delimited files that contain multiple sections, each with a
 * header and each of which contains a different data class.  Note that the data class must 
 * be a subclass of {@link com.ixtenor.techserv.tsutil.LoadableObject}.  The data class cannot be
 * specified at the time of object instantiation, but must be specified by overriding
 * the abstract method {@link #createDelimitedFileForSection(FileSectionIdentifier)}.  
 * The created object must be a subclass of class {@link DelimitedFile} that will be able to parse the section.
 * 
 * Note that the type of section names must be a subclass of class 
 * {@link com.ixtenor.techserv.tsutil.FileSectionIdentifier}, so that section
 * names can be compared and the {@link #getSectionContents(FileSectionIdentifier)} method can return
 * the collection of a single data type.  Section identifiers are created during loading
 * through the no-argument constructor of the identifier class.
 * 
 * 
 *
 * @param <SI> the FileSectionIdentifier type of section identifiers in files of this type
 */
public abstract class MultiSectionDelimitedFile<SI extends FileSectionIdentifier> extends ConfigurationData
{
	private static final long serialVersionUID = 2321668587530664602L;

	/**
	 * Default section headers look like [[[Name]]]. The constructor clears the cached regex and
	 * pattern built from these markers.
	 */
	protected String sectionHeaderPrefix = "[[[";
	protected String sectionHeaderSuffix = "]]]";
	protected String headerRegex;
	protected Pattern headerPattern;
	protected String defaultSectionName = "__Default__";
	protected boolean useDefaultSection = true;
	/**
	 * When true, records from repeated headers for the same section are appended to the first one.
	 * When false, a repeat throws a RuleError.
	 */
	protected boolean mergeDuplicateSections = true;
	protected String commentLeader = "#";
	protected char fieldDelimiter = '|';
	
	protected Map<SI, Collection<? extends LoadableObject>> sectionsMap;
	protected Class<SI> idClass;
	protected SI defaultSectionId;
	
	/**
	 * Constructor.
	 * @param textFile		{@link File} containing textual contents of file
	 * @param idClass the FileSectionIdentifier type of section identifiers in files of this type
	 */
	public MultiSectionDelimitedFile(File textFile, Class<SI> idClass)
	{
		super(textFile);
		if (idClass == null)
		{
			// A null class falls back to the base FileSectionIdentifier. The identifier class
			// needs an accessible no-arg constructor, because every identifier is built with
			// newInstance.
			idClass = (Class<SI>) (Class) FileSectionIdentifier.class;
		}
		this.idClass = idClass;
		// Calling the setters clears headerRegex and headerPattern, so they are rebuilt from the
		// current markers the first time they are used.
		setSectionHeaderPrefix(sectionHeaderPrefix);
		setSectionHeaderSuffix(sectionHeaderSuffix);
	}
	
	/**
	 * Constructor.
	 * @param file		{@link File} containing textual contents of file
	 */
	public MultiSectionDelimitedFile(File file)
	{
		this(file, null);
	}
	
	/**
	 * Load the data objects of a section from the passed reader.
	 * 
	 * @param sectionId	section name
	 * @param reader	{@link java.io.Reader} containing record data
	 * @return	Collection of objects derived from the section records
	 * @throws Exception	thrown if unhandled exception occurs
	 */
	protected Collection<? extends LoadableObject> loadSectionObjects(SI sectionId, Reader reader) throws Exception
	{
		Collection<? extends LoadableObject> retValue = new ArrayList<>();
		Log.beginLibTrace();
		try
		{
			Util.check(reader, "Reader");
			DelimitedFile<? extends LoadableObject> dl = createDelimitedFileForSection(sectionId);
			Util.check(dl, "Delimited File for Section");
			retValue = dl.loadObjects(reader);
		}
		finally
		{
			Log.endLibTrace(retValue);
		}
		return retValue;
	}

	/**
	 * This method must be overridden by subclasses to return a DelimitedFile subclass that will
	 * be able  to parse the contents of the referenced section.
	 * 
	 * @param sectionId	section name
	 * @return	object derived from {@link DelimitedFile} that can
	 * parse the file contents
	 */
	protected abstract DelimitedFile<? extends LoadableObject> createDelimitedFileForSection(SI sectionId);
	
	/**
	 * character that, if found at the start of non-white text in a line, causes the line to be ignored.
	 * @return	comment leader or null
	 */
	public String getCommentLeader()
	{
		return commentLeader;
	}

	/**
	 * set the character that, if found at the start of non-white text in a line, causes the line to be ignored.
	 * @param commentLeader comment leader or null
	 */
	public void setCommentLeader(String commentLeader)
	{
		if (Util.isEmpty(commentLeader))
		{
			this.commentLeader = null;
		}
		else
		{
			this.commentLeader = commentLeader;
		}
	}

	/**
	 * character used to delimit fields within records.
	 * @return field delimiter
	 */
	public char getFieldDelimiter()
	{
		return fieldDelimiter;
	}

	/**
	 * character used to delimit fields within records.
	 * @param fieldDelimiter field delimiter character
	 */
	public void setFieldDelimiter(char fieldDelimiter)
	{
		this.fieldDelimiter = fieldDelimiter;
	}

	/**
	 * Prefix string identifying beginning of section header.
	 * @return string value of header prefix
	 */
	protected String getSectionHeaderPrefix()
	{
		return sectionHeaderPrefix;
	}

	/**
	 * Prefix string identifying beginning of section header.
	 * @param sectionHeaderPrefix string value of header prefix
	 */
	protected void setSectionHeaderPrefix(String sectionHeaderPrefix)
	{
		this.sectionHeaderPrefix = sectionHeaderPrefix;
		// Clearing the cache forces getHeaderRegex and getHeaderPattern to rebuild with the new
		// prefix.
		headerRegex = null;
		headerPattern = null;
	}

	/**
	 * Suffix string identifying end of section header.
	 * @return string value of header suffix
	 */
	protected String getSectionHeaderSuffix()
	{
		return sectionHeaderSuffix;
	}

	/**
	 * Suffix string identifying end of section header.
	 * @param sectionHeaderSuffix string value of header suffix
	 */
	protected void setSectionHeaderSuffix(String sectionHeaderSuffix)
	{
		this.sectionHeaderSuffix = sectionHeaderSuffix;
		headerRegex = null;
		headerPattern = null;
	}

	/**
	 * regular expression that can be used to obtain the section header - the regex
	 * returns group 1 containing the section header text.
	 * 
	 * @return regular expression
	 */
	protected String getHeaderRegex()
	{
		if (headerRegex == null)
		{
			// Pattern.quote makes the bracket markers literal. Example: "  [[[Orders]]]  " gives
			// group 1 = "Orders". The greedy (.+) runs to the last suffix on the line.
			headerRegex =  "^\\s*" + Pattern.quote(getSectionHeaderPrefix()) 
				+ "(.+)" + Pattern.quote(getSectionHeaderSuffix()) + "\\s*$";
		}
		return headerRegex;
	}

	/**
	 * return a precompiled Pattern representing the header regex.
	 * @return regular expression
	 */
	protected Pattern getHeaderPattern()
	{
		if (headerPattern == null)
		{
			// MULTILINE makes ^ and $ match at every line, so a header can be found anywhere in
			// the file text.
			headerPattern = Pattern.compile(getHeaderRegex(), Pattern.MULTILINE);
		}
		return headerPattern;
	}

	/**
	 * return the names of all sections in the file.
	 * @return collection of FileSectionIdentifier objects of the same type used for contstruction of the object.
	 */
	protected Collection<SI> getSectionIdentifiers()
	{
		return getSectionsMap().keySet();
	}

	/**
	 * Map of section names and Lists containing corresponding objects.
	 * @return Map with FileSectionIdentifier keys of type SI and values of Collection<? extends LoadableObject>
	 */
	public Map<SI, Collection<? extends LoadableObject>> getSectionsMap()
	{
		if (sectionsMap == null)
		{
			// The identifiers compare by their normalized names, so section lookups ignore case.
			sectionsMap = new HashMap<SI, Collection<? extends LoadableObject>>();
		}
		return sectionsMap;
	}

	/**
	 * Get the objects contained within the specified section.
	 * 
	 * @param sectionId	section name
	 * @return A Collection with the objects or null if the section  does not exist.
	 */
	public Collection<? extends LoadableObject> getSectionContents(SI sectionId)
	{
		return getSectionsMap().get(sectionId);
	}

	/**
	 * indicator whether or not a default section is created to represent
	 * records that occur before the first explicit section in the file.
	 * 
	 * @return boolean indicator  true = add default section.
	 */
	public boolean useDefaultSection()
	{
		return useDefaultSection;
	}

	/**
	 * indicator whether or not a default section is created to represent
	 * records that occur before the first explicit section in the file.
	 * 
	 * @param useDefaultSection		true = add default section.
	 */
	public void setUseDefaultSection(boolean useDefaultSection)
	{
		this.useDefaultSection = useDefaultSection;
	}

	/**
	 * Get a string representing the default (unavailable) section name - 
	 * this is a string suitable
	 * for display or writing to a file.
	 * 
	 * @return	display section name contained in the brackets 
	 */
	protected String defaultSectionName()
	{
		String retValue = null;
		try
		{
			// Builds a fresh identifier for each call. If it cannot be built, the failure is
			// logged and null is returned.
			SI identifier = getIdentifierClass().newInstance();
			identifier.setSectionHeaderPrefix(sectionHeaderPrefix);
			identifier.setSectionHeaderSuffix(sectionHeaderSuffix);
			identifier.setSectionName(getDefaultSectionName());
			retValue = identifier.getDisplayName();
		}
		catch (Exception e)
		{
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * Get the internal, non-displayable representation of the unknown section name.
	 *
	 * @return section name use to internally represent the unknown section.
	 */
	public String getDefaultSectionName()
	{
		return defaultSectionName;
	}

	/**
	 * Specify the unknown section name (that used internally to represent the unknown section)
	 * that will be used to if useDefaultSection is set to true.
	 * 
	 * @param defaultSectionName	internal representation of unknown section name
	 */
	public void setDefaultSectionName(String defaultSectionName)
	{
		this.defaultSectionName = defaultSectionName;
	}

	/**
	 * Get the strongly typed Class object of section identifiers used by this file.
	 * @return Class object of type of the designated FileSectionIdentifier.
	 */
	public Class<SI> getIdentifierClass()
	{
		return idClass;
	}

	/**
	 * Return a FileSectionIdentifier for the default section - this
	 * provides a consistent identifier that can be used to refer to
	 * the default section.
	 * 
	 * @return FileSectionIdentifier for default section
	 */
	protected SI getDefaultSectionId()
	{
		try
		{
			// Created once and then cached. Later changes to the markers or to defaultSectionName
			// do not reach it.
			if (defaultSectionId == null)
			{
				defaultSectionId = getIdentifierClass().newInstance();
				defaultSectionId.setSectionHeaderPrefix(sectionHeaderPrefix);
				defaultSectionId.setSectionHeaderSuffix(sectionHeaderSuffix);
				defaultSectionId.setSectionName(getDefaultSectionName());
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
		}
		return defaultSectionId;
	}
	
	public boolean sectionExists(SI sectionId)
	{
		return getSectionIdentifiers().contains(sectionId);
	}

	/**
	 * write a serialized version of the data to the output stream.
	 * 
	 * @param	outputStream	stream to write to
	 * @throws Exception		thrown if an unhandled exception occurs.
	 */
	@Override
	protected void writeObjectData(OutputStream outputStream) throws Exception
	{
		(new ObjectOutputStream(outputStream)).writeObject(sectionsMap);
	}

	/**
	 * Deserialize an object from an input stream and assign its
	 * contents to the object loaded by this class.
	 * 
	 * @param inputStream		InputStream containing serialized contents
	 * @throws Exception		thrown if an unhandled exception occurs
	 */
	@Override
	protected void readObjectData(InputStream inputStream) throws Exception
	{
		sectionsMap = (Map<SI, Collection<? extends LoadableObject>>) (new ObjectInputStream(inputStream)).readObject();
	}
	
	/**
	 * Load the sections and their objects from the text file.  The file is split into
	 * sections at each section header.
	 * 
	 * @throws Exception throws any exceptions up the chain. 
	 */
	@Override
	protected void loadFromTextFile() throws Exception
	{
		Log.beginLibTrace();
		InputStream inStream = null;
		try
		{
			File textFile = getTextFilePath();
			Util.check(textFile != null, "File is null");
			if (!Paths.isReadableFile(textFile))
			{
				throw new RuleError("File cannot be read: " + textFile);
			}

			StringBuilder sb = new StringBuilder();
			if (useDefaultSection())
			{
				// A synthetic default header is placed first, so records before the first explicit
				// header form their own section. Without it, text before the first header lies
				// outside every section and is skipped.
				sb.append((getDefaultSectionId()).getFormatted() + Util.newLine());
			}
			sb.append(FileUtils.readFileToString(textFile, "UTF-8"));
			String fileContent = sb.toString();
			// \s also matches line breaks, so trailing blanks and runs of blank lines collapse
			// into a single "\n" before sections are split.
			fileContent = fileContent.replaceAll("\\s*" + Util.newLineRegex(), "\n");
			fileContent = preProcessFileContent(fileContent);
			SI sectionId = getIdentifierClass().newInstance();
			sectionId.setSectionHeaderPrefix(sectionHeaderPrefix);
			sectionId.setSectionHeaderSuffix(sectionHeaderSuffix);
			// Headers are found through the identifier's matcher, not through getHeaderPattern.
			Matcher matcher = sectionId.matcher(fileContent);

			int start = 0;
			int end = 0;

			boolean matchFound = matcher.find();
			while (matchFound)
			{
				String compositeName = matcher.group(1);
				SI sectionIdentifier = this.getIdentifierClass().newInstance();
				sectionIdentifier.setSectionHeaderPrefix(sectionHeaderPrefix);
				sectionIdentifier.setSectionHeaderSuffix(sectionHeaderSuffix);
				// Each header gets its own identifier with the file's markers. Two headers with
				// the same name therefore map to the same key.
				sectionIdentifier.setCompositeName(compositeName);

				// A section body runs from the end of its header to the start of the next header,
				// or to the end of the text for the last section.
				start = matcher.end();
				// Searching for the next header here also drives the loop, so no separate find is
				// needed at its end.
				matchFound = matcher.find();
				if (matchFound)
				{
					end = matcher.start();
				}
				else
				{
					end = fileContent.length();
				}
				String sectionContent = fileContent.substring(start, end);
				sectionContent = preProcessSectionContent(sectionContent);
				
				byte[] bytes = sectionContent.getBytes("UTF-8");
				inStream = new ByteArrayInputStream(bytes);

				// A repeated header either adds to the existing collection in file order or
				// throws, depending on mergeDuplicateSections.
				Collection<? extends LoadableObject> section = getSectionsMap().get(sectionIdentifier);
				if (section != null)
				{
					if (!mergeDuplicateSections())
					{
						throw new RuleError("Multiple sections found for: \"" + compositeName + "\"");
					}
				}
				else
				{
					// The section is registered before parsing. A section with no parser or no
					// records still exists, with an empty collection.
					section = new ArrayList<LoadableObject>();
					getSectionsMap().put(sectionIdentifier, section);
				}

				DelimitedFile df = this.createDelimitedFileForSection(sectionIdentifier);
				// A null parser leaves the section empty instead of failing, unlike
				// loadSectionObjects, which checks it.
				if (df != null)
				{
					Collection objects = df.loadObjects(new StringReader(sectionContent));
					section.addAll(objects);
				}	
			}
		}
		finally
		{
			if (inStream != null)
			{
				inStream.close();
			}
			Log.endLibTrace();
		}
	}

	/**
	 * Indicator telling whether or not duplicate sections are
	 * merged into a single section (using the first occurrence) or
	 * not (which causes an exception to be thrown if duplicates are
	 * found). 
	 * 
	 * @return boolean
	 */
	public boolean mergeDuplicateSections()
	{
		return mergeDuplicateSections;
	}

	/**
	 * Indicator telling whether or not duplicate sections are
	 * merged into a single section (using the first occurrence) or
	 * not (which causes an exception to be thrown if duplicates are
	 * found). 
	 * 
	 * @param mergeDuplicateSections indicator to merge duplicates
	 */
	public void setMergeDuplicateSections(boolean mergeDuplicateSections)
	{
		this.mergeDuplicateSections = mergeDuplicateSections;
	}

	/**
	 * This method can be overridden to pre-process the entire contents of the input
	 * file prior to breaking the file into individual sections.  The default implementation
	 * returns the contents unmodified.
	 * 
	 * @param fileContent String containing entire contents of file
	 * @return String containing preprocessed file content.
	 * @throws Exception
	 */
	protected String preProcessFileContent(String fileContent) throws Exception
	{
		return fileContent;
	}

	/**
	 * This method can be overridden to pre-process the contents of the input
	 * file section prior to translating it into objects.  The default implementation simply
	 * returns the parameter contents unmodified.
	 * 
	 * @param sectionContent	String containing contents of a single section.
	 * @return String containing preprocessed section content.
	 * @throws Exception
	 */
	protected String preProcessSectionContent(String sectionContent) throws Exception
	{
		return sectionContent;
	}
	
}
