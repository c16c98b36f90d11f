package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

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
 * This class provides a properties file encapsulation that supports a delineation of sections by a
 * file section identifier class, supporting sections.
 *
 *  @param <T> The generic Type of the class extending supporting section identification for the file.
 */
public class MultiSectionPropertiesFile<T extends FileSectionIdentifier> extends ConfigurationData
    {
    private static final long serialVersionUID = 3603863686479228279L;

    /**
     * The default section name. This is used for properties that appear prior to the first
     * section.&nbsp; For example first line of a file:
     * <p><code><pre>
     * key=value
     * </pre></code>
     */
    protected String defaultSectionName;

    /**
     * The properties map. The top level of the map is keyed on the section name, and the second level data is
     * a Properties (example: "key=value") map.
     */
    protected Map<T, Properties> propertiesMap;

    /**
     * The FileSectionIdentifier class to be used.
     */
    protected Class<T> idClass;

    /**
     * True (default) to use a "default" section for para properties not in any section.
     */
    protected boolean useDefaultSection = true;

    /**
     * True (default) to merge properties when duplicate sections are found, false will cause a
     * RuleError to be raised.
     */
    protected boolean mergeDuplicateSections = true;

    /**
     * Cached object for the default section.
     */
    protected T defaultSectionId;

    /**
     * Constructor that only sets the file path to be saved/restored.
     *
     *
     * @param file The path of the file containing the properties to be read from and written to. The
     * default section name of "__Default__" is used.
     * @param idClass The FileSectionIdentifier class to be used.
     */
    public MultiSectionPropertiesFile( File file, Class<T> idClass )
        {
        super( file );
        // This is also the name of the implicit section that holds lines appearing before the
        // first header.
        defaultSectionName = "__Default__";
        this.idClass = idClass;
        }

    /**
     * Get the specified property value for the specified section.&nbsp; Returns null if the section
     *  does not exist, or the section exists but the specified property key does not.
     * @param sectionIdentifier The section identifier.
     * @param propertyName The property name.
     * @return The property value in the specified section, or null if the section or property
     * key are not found.
     * @throws RuleError Thrown if the passed parameter(s) are invalid.
     */
    public String getProperty( T sectionIdentifier, String propertyName ) throws RuleError
        {
        String retValue = null;
        Log.beginLibTrace(  );
        try
            {
            // A null key is rejected before any section lookup or lazy load.
            Util.check( propertyName, "Key is null" );
            Properties props = getPropertiesForSection( sectionIdentifier,false );
            if( props != null )
                {
                retValue = getProperty( props, propertyName );
                }
            }
        finally
            {
            Log.endLibTrace( retValue );
            }
        return retValue;
        }

    /**
     * Get the property value for the specified key from the supplied properties object.
     * @param props The properties object.
     * @param propertyName The property key.
     * @return The property value for the specified key, or null if none.
     */
    protected String getProperty( Properties props , String propertyName )
        {
        return props.getProperty( propertyName );
        }

    /**
     * Get the collection of section identifiers read from the file.
     * @return The collection of section identifiers read from the file.
     */
    public Collection<T> getSectionIdentifiers(  )
        {
        Collection<T> retValue = new HashSet<T>(  );
        if( getPropertiesMap(  ) != null )
            {
            // This is the map's own key set, so removing from it removes sections. An empty set is
            // returned only when no map could be loaded.
            retValue = getPropertiesMap(  ).keySet(  );
            }
        return retValue;
        }

    /**
     * Get a copy of all properties for the specified section.
     * @param sectionIdentifier The name of the section to retrieve the property collection for.
     * @return A copy of the property collection for the specified section if it exists,
     * otherwise null.
     */
    public Properties getPropertiesForSection( T sectionIdentifier )
        {
        Properties retValue = null;
        Properties sectionProps = getPropertiesForSection( sectionIdentifier,false );
        if( sectionProps != null )
            {
            // The section is cloned so callers can change the copy without affecting the stored
            // section.
            retValue = (Properties)sectionProps.clone(  );
            }
        return retValue;
        }

    /**
     * Get all properties for the specified section.&nbsp;  Optionally creates the section and a
     * properties collection for the section if it does not already exist.
     * @param sectionIdentifier The name of the section to retrieve the property collection for, or
     * create if none.
     * @param createIfNone True to create an empty section if it does not already exist.
     * @return The property collection for the specified section if it exists, otherwise null.&nbsp; If
     * createIfNone is specified true, it creates a new set of properties and returns it.
     */
    public Properties getPropertiesForSection( T sectionIdentifier, boolean createIfNone )
        {
        Properties retValue = null;
        Log.beginLibTrace( sectionIdentifier );
        try
            {
            Util.check( sectionIdentifier, "Section Identifier" );

            Map<T, Properties> propMap = getPropertiesMap(  );
            retValue = propMap.get( sectionIdentifier );
            if( retValue == null && createIfNone )
                {
                retValue = new Properties(  );
                propMap.put( sectionIdentifier, retValue );
                }
            }
        catch( Exception e )
            {
            // Errors are logged, not thrown, so a bad identifier or a failed load reaches callers
            // only as a null result.
            Log.exception( e );
            }
        finally
            {
            Log.endLibTrace( retValue );
            }
        return retValue;
        }


    /**
     * Set a specified property value for the specified section.&nbsp; Creates the section if it
     * does not already exist.
     * @param sectionIdentifier The section identifier.
     * @param propName The property name.
     * @param newValue The new property value.
     * @return The previous value for the specified property key in the specified section, or null if
     * the key and/or section did not exist previously.
     * @throws RuleError Thrown if the passed parameter(s) are invalid.
     */
    public String setProperty( T sectionIdentifier, String propName, String newValue  ) throws RuleError
        {
        String retValue = null;
        Log.beginLibTrace( "Section: " + sectionIdentifier + ", Key: " + propName + ", Value: " + newValue  );
        try
            {
            Util.check( propName, "Key is null" );
            if( newValue == null )
                {
                // Properties rejects null values, so a null is stored as an empty string.
                newValue = "";
                }
            Properties props = getPropertiesForSection( sectionIdentifier, true );
            if( props == null )
                {
                throw new RuleError( "Section could not be obtained: " + sectionIdentifier );
                }
            // The previous value is returned, or null if the key was new.
            retValue= (String)props.setProperty( propName, newValue );
            }
        finally
            {
            Log.endLibTrace( retValue );
            }
        return retValue;
        }

    /**
     * Get the default file section identifier, caching it for future use.
     * @return The default file section identifier.
     */
    protected T getDefaultSectionId()
        {
        try
        {
        // The identifier is built once. Later calls to setDefaultSectionName do not change the
        // cached one.
        if( defaultSectionId == null )
            {
            // The identifier class needs an accessible no-argument constructor. On failure the
            // error is logged and null is returned.
            defaultSectionId = getIdentifierClass( ).newInstance( );
            defaultSectionId.setSectionName( defaultSectionName );
            }
        }
        catch( Exception e )
        {
        Log.exception( e );
        }
        return defaultSectionId;
        }



    /**
     * See {@link ConfigurationData#loadFromTextFile(  )}.
     */
    @Override
    protected void loadFromTextFile(  ) throws Exception
        {
        InputStream              inStream  = null;

        Log.beginLibTrace(  );
        try
            {
            File             textFile     = getTextFilePath(  );
            Util.check( textFile != null,"File is null" );

            if( !Paths.isReadableFile( textFile ) )
                {
                throw new RuleError(  "File cannot be read: " + textFile );
                }

            // The map is replaced on every load, so sections from an earlier load are discarded.
            propertiesMap = new HashMap<T, Properties>(  );
            StringBuilder sb = new StringBuilder(  );
            if( useDefaultSection(  ) )
                {
                // The prepended default header puts any lines before the first real header into
                // the default section. Without it, those lines are never read.
                sb.append( getDefaultSectionId().getFormatted() + Util.newLine(  ) );
                }
            sb.append( FileUtils.readFileToString( textFile, "UTF-8" ) );
            String fileContent = sb.toString(  );

            // Remove trailing white space from every line and normalize line endings
            fileContent = fileContent.replaceAll( "\\s*" + Util.newLineRegex(  ), "\n" );
            // This runs after whitespace normalisation, so overrides see only "\n" line endings.
            fileContent = preProcessFileContent( fileContent );
            final T idInstance = getIdentifierClass().newInstance();
            // Headers are found by the identifier's own pattern, and group 1 must hold the
            // composite name.
            Matcher matcher = idInstance.matcher( fileContent );
            boolean found = matcher.find(  );
            int start = 0;
            int end = 0;
            while( found )
            {
                String compositeName = matcher.group( 1 );
                final T sectionIdentifier = getIdentifierClass().newInstance();
                sectionIdentifier.setCompositeName( compositeName );
                // A section's text runs from the end of its header to the start of the next
                // header, or to the end of the content for the last section.
                start = matcher.end(  );
                found = matcher.find(  );
                if( found )
                    {
                    end = matcher.start(  );
                    }
                else
                    {
                    end = fileContent.length(  );
                    }
                final String sectionContent = preProcessSectionContent( fileContent.substring( start, end ) );
                byte[] bytes = sectionContent.getBytes( "UTF-8" );
                inStream = new ByteArrayInputStream( bytes );
                // Identifiers that compare equal share one Properties. A repeated section
                // therefore loads into the earlier one, and its values replace earlier ones for
                // the same key; with merging off it raises a RuleError.
                Properties props = new Properties(  );
                final Properties existingProps = propertiesMap.get( sectionIdentifier );
                if( existingProps != null )
                    {
                    if( !mergeDuplicateSections(  ) )
                        {
                        throw new RuleError(  "Multiple sections found for: \"" + compositeName + "\"" );
                        }
                    existingProps.putAll( props );
                    props = existingProps;
                    }
                propertiesMap.put( sectionIdentifier, props );
                // Each section is loaded from its own stream over its UTF-8 bytes.
                loadSectionProperties( props, inStream );
        }
            }
        finally
            {
            if( inStream != null )
                {
                inStream.close(  );
                }
            Log.endLibTrace(  );
            }
        }

    /**
     * Load the properties for a section.&nbsp; Default implementation calls Properties.load.&nbsp;  Override if
     * custom processing is required.
     * @param props The properties collection to be loaded.
     * @param inStream The input stream containing the properties text for the section.
     * @throws Exception Any error.
     */
    protected void loadSectionProperties( Properties props, InputStream inStream ) throws Exception
        {
        if( props != null )
            {
            props.load( new InputStreamReader( inStream, "UTF-8" ) );
            }
        }

    /**
     * Pre-process the file content string, default implementation does nothing.&nbsp; Override if custom processing
     * is required.
     * @param fileContent The file content to be processed.
     * @return The processed file content.
     * @throws Exception Any error.
     */
    protected String preProcessFileContent( String fileContent ) throws Exception
    {
    return fileContent;
    }

    /**
     * Pre-process a section content string, default implementation does nothing.&nbsp; Override if custom processing
     * is required.
     * @param sectionContent The section content to be processed.
     * @return The processed section content.
     * @throws Exception Any error.
     */
    protected String preProcessSectionContent( String sectionContent ) throws Exception
    {
    return sectionContent;
    }

    /**
     * Get the properties map, loading the file if it had not been loaded.
     * @return the properties map.
     */
    protected Map<T, Properties> getPropertiesMap(  )
        {
        try
            {
            // The file is loaded lazily on first access. A failed load is logged, not thrown, so
            // the result may be null.
            if( propertiesMap == null )
                {
                loadFile(  );
                }
            }
        catch( Exception e )
            {
            Log.error( "Loading file failed: " + getTextFilePath(  ) );
            Log.exception( e );
            }
        return propertiesMap;
        }

    /**
     * See {@link ConfigurationData#writeObjectData(OutputStream)}.
     */
    @Override
    protected void writeObjectData(OutputStream outputStream) throws IOException
        {
        ObjectOutputStream objOutStream = new ObjectOutputStream( outputStream );
        // Only the section map is written; the flags and the default section name are not.
        objOutStream.writeObject( propertiesMap );
        }
    /**
     * See {@link ConfigurationData#readObjectData(InputStream)}.
      */
    @Override
    protected void readObjectData(InputStream inputStream) throws IOException,ClassNotFoundException {
       ObjectInputStream objInpStream = new ObjectInputStream(inputStream);
       // This is an unchecked cast, so the stream must hold a map written by writeObjectData.
       propertiesMap = (Map<T, Properties>)objInpStream.readObject(  );
    }

    /**
     * True to use a default section, false not to.
     * @return True to use a default section, false not to.
     */
    public boolean useDefaultSection(  )
        {
        return useDefaultSection;
        }

    /**
     * Set whether to use a default section or not.
     * @param useDefaultSection True to use a default section, false not to.
     */
    public void setUseDefaultSection( boolean useDefaultSection )
        {
        this.useDefaultSection = useDefaultSection;
        }

    /**
     * Get the default section name as a text string.
     * @return The display name of the section identifier for the default section.
     */
    protected String defaultSectionName(  )
        {
        String retValue = null;
        try
        {
            // A fresh identifier is built on each call, independent of the cached default
            // identifier.
            T identifier = getIdentifierClass( ).newInstance();
            identifier.setSectionName( defaultSectionName );
            retValue = identifier.getDisplayName(  );
        }
        catch( Exception e )
        {
        Log.exception( e );
        }
        return retValue;
        }

    /**
    * Get the default properties section name.
    * @return The default properties section name.
     */
    public String getDefaultSectionName(  )
        {
        return defaultSectionName;
        }

    /**
     * Set the default properties section name.
     * @param defaultSectionName The default properties section name.
     */
    public void setDefaultSectionName( String defaultSectionName )
        {
        this.defaultSectionName = defaultSectionName;
        }

    /**
     * True to merge duplicate sections, false will cause a RuleError to be raised.
     * @return True to merge duplicate sections, false will cause a RuleError to be raised.
     */
    public boolean mergeDuplicateSections(  )
        {
        return mergeDuplicateSections;
        }

    /**
     * Set the flag controlling the merging of duplicate sections.&nbsp;  Setting a value of false will cause
     * a RuleError to be raised on duplicate sections, while true (default) will cause a merge of
     * the properties from the duplicate section into the previously existing section with the same name.
     * @param mergeDuplicateSections True to merge duplicate sections, false will cause a RuleError to be raised.
     */
    public void setMergeDuplicateSections( boolean mergeDuplicateSections )
        {
        this.mergeDuplicateSections = mergeDuplicateSections;
        }

    /**
     * Get the Class of the idenifier. Sub-classes must override this default implementation.
     * @return the Class of the identifier (default implementation returns the class passed to the
     * constructor, or FileSectionIdentifier.class if none).
     */
    @SuppressWarnings("unchecked")
    public Class<T> getIdentifierClass()
    {
    // Subclasses return their own class so that the instances created through newInstance are of
    // that type.
    return idClass != null ? idClass : (Class<T>)FileSectionIdentifier.class;
    }

    /**
     * Test if a identifier name exists.
     * @param id The identifier to test for.
     * @return True if the name exists.
     */
    public boolean sectionExists( FileSectionIdentifier id )
    {
    // This relies on the identifier's equals, and it loads the file on first use.
    return getSectionIdentifiers( ).contains( id );
    }
}
