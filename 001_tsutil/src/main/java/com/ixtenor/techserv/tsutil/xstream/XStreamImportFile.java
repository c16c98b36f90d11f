package com.ixtenor.techserv.tsutil.xstream;

import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

/**
 * Import Task Base Class
 *
 */
public abstract class XStreamImportFile {

	//
	// Attributes
	//

	private File xmlFile;
	private XStreamUtil xstream;
	private BufferedReader reader;
	private ObjectInputStream inStream;
	private HierarchicalStreamDriver driver;
	private ReflectionProvider reflectionProvider;
	private ClassLoader classLoader;

	//
	// Constructors
	//

	public XStreamImportFile() {
	}

	public XStreamImportFile(ReflectionProvider reflectionProvider, ClassLoader classLoader) {
		setReflectionProvider(reflectionProvider);
		setClassLoader(classLoader);
	}

	public XStreamImportFile(ClassLoader classLoader) {
		this(null, classLoader);
	}

	public XStreamImportFile(ReflectionProvider reflectionProvider) {
		this(reflectionProvider, null);
	}

	//
	// Methods
	//

	/**
	 * Configures the stream after it has been created.
	 * Called internally; Subclasses typically override
	 * this method to register its converters.
	 *
	 * @throws Exception
	 */
	protected void configure() throws Exception {
		xstream.registerClasses(getXStreamClassList());
		// Read java.util.Date as XStreamExportFile writes it, or as yyyy-MM-dd (local time)
		getXStream().registerConverter(new DateConverter("yyyy-MM-dd HH:mm:ss.S z", new String[] { "yyyy-MM-dd" }, TimeZone.getDefault()));
	}


	/**
	 * Returns the list of classes to register with the underlying XStream.
	 *
	 * @return classes to register
	 */
	protected abstract Class[] getXStreamClassList();


	/**
	 * Register converters required for this class
	 *
	 * @param converter
	 */
	protected void registerConverter(Converter converter) {
		getXStream().registerConverter(converter);
	}

	/***
	 * This method registers a single value XStream converter for this class
	 *
	 * @param converter to register for this class
	 */
	protected void registerXStreamConverter(SingleValueConverter converter) {
		getXStream().registerConverter(converter);
	}

	/**
	 * Opens the specified XML file for import.
	 *
	 * @param inputFilePath
	 * @throws Exception
	 */
	public void openImportFile(File inputFilePath) throws Exception {
		Util.check(inputFilePath, "XML File path");
		setXmlFile(inputFilePath);
		InputStream is = new ByteArrayInputStream(FileUtils.readFileToByteArray(inputFilePath));
		setReader(new BufferedReader(new InputStreamReader(is, "UTF-8")));
		createXStream();
		setInStream(getXStream().createObjectInputStream(getReader()));
	}

	/**
	 * Read next object from XML file.
	 *
	 * @return XML file object.
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public Object readObject() throws IOException, ClassNotFoundException, RuleError {
		Object retValue = null;
		try {
			retValue = getInStream().readObject();
		} catch (CannotResolveClassException e) {
			throw new RuleError("XStream was unable to find a Java class to use for XML tag \"" + e.getMessage() + "\"");
		}
		return retValue;
	}

	/**
	 * Close the file and reset; Subclasses should override
	 * this to add additional clean-up and free resources 
	 * here and call super.closeImportFile().
	 *
	 * @throws Exception
	 */
	public void closeImportFile() throws Exception {
		if (getReader() != null) {
			getReader().close();
		}
		setReader(null);
		setXstream(null);
	}

	/**
	 * Creates proper XStream and XML driver objects
	 *
	 * @throws Exception
	 */
	protected void createXStream() throws Exception {
		setDriver(new XppDriver());
		// Without a class loader of its own, XStream's default one is used.
		ClassLoader loader = (getClassLoader() != null) ? getClassLoader() : new CompositeClassLoader();
		if (!ignoreUnknownElements()) {
			setXstream(new XStreamUtil(getReflectionProvider(), getDriver(), loader));
		} else {
			setXstream(new XStreamIgnoringUtil(getReflectionProvider(), getDriver(), loader));
		}
		configure();
	}

	//
	// Accessors
	//

	public File getXmlFile() {
		return xmlFile;
	}

	protected void setXmlFile(File xmlFile) {
		this.xmlFile = xmlFile;
	}

	public XStreamUtil getXStream() {
		return xstream;
	}

	protected void setXstream(XStreamUtil xstream) {
		this.xstream = xstream;
	}

	public BufferedReader getReader() {
		return reader;
	}

	protected void setReader(BufferedReader reader) {
		this.reader = reader;
	}

	public ObjectInputStream getInStream() {
		return inStream;
	}

	protected void setInStream(ObjectInputStream inStream) {
		this.inStream = inStream;
	}

	public HierarchicalStreamDriver getDriver() {
		return driver;
	}

	protected void setDriver(HierarchicalStreamDriver driver) {
		this.driver = driver;
	}

	public ReflectionProvider getReflectionProvider() {
		return reflectionProvider;
	}

	private void setReflectionProvider(ReflectionProvider reflectionProvider) {
		this.reflectionProvider = reflectionProvider;
	}

	protected ClassLoader getClassLoader() {
		return classLoader;
	}

	private void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	//
	// Overridable attributes
	//

	private boolean ignoreUnknownElements;

	/**
	 * Returns true if unknown elements should be ignored and skipped over
	 * in the import file when unmarshalling.
	 * 
	 * @return true if unknown elements should be ignored
	 */
	public boolean ignoreUnknownElements() {
		return ignoreUnknownElements;
	}

	/**
	 * Sets the ignore unknown elements flag.
	 * 
	 * @param ignoreUnknownElements if true unknown elements in the import file will be ignored
	 */
	public void setIgnoreUnknownElements(boolean ignoreUnknownElements) {
		this.ignoreUnknownElements = ignoreUnknownElements;
	}
}
