package com.ixtenor.techserv.tsutil.xstream;

import com.ixtenor.techserv.tsutil.ExportFileWriter;
import com.ixtenor.techserv.tsutil.error.RuleError;
import com.ixtenor.techserv.tsutil.Util;
import com.thoughtworks.xstream.converters.reflection.FieldKeySorter;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.IOException;

/**
 * XML Export File based on XStream
 * Subclass to create specific file formats and export logic
 *
 */
public class XStreamExportFile {

	//
	// Constants
	//

	public static final String newLine = "\n";

	//
	// Constructors
	//

	public XStreamExportFile() {
	}

	public XStreamExportFile(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public XStreamExportFile(ClassLoader classLoader, FieldKeySorter sorter) {
		this.classLoader = classLoader;
		this.sorter = sorter;
	}

	//
	// Public Methods
	//

	/**
	 *
	 * Opens/creates an export file.
	 *
	 * @param outputFilePath
	 * @throws Exception
	 */
	public void openExportFile(final File outputFilePath) throws Exception {
		Util.check(outputFilePath, "XML File path");
		getExportWriter().open(outputFilePath, /*appendToFile*/ false, encoding);
		setXmlFile(outputFilePath);
		createXStream();
		writeXmlDeclaration();
    	openRootElement();
	}
	
	/**
	 * Appends an object to the XML export file
	 *
	 * @param obj
	 * @throws Exception
	 */
	public void appendExportObject(Object obj) throws Exception {
		Util.check(obj, "Data object");
		Util.check(getXStream(), "XStream object");
		String xml = getXStream().toXML(obj);
		getExportWriter().write(xml);
		getExportWriter().write(newLine);
	}

	/**
	 * Closes the export file and resets state.
	 * 
	 * @throws Exception
	 */
	public void closeExportFile() throws Exception {
		if (getExportWriter().isOpen()) {
			closeRootElement();
			getExportWriter().close();
	    	reset();
		}
	}

	/**
	 * Resets the object to its original state
	 */
	protected void reset() {
    	setXStream(null);
	}

	//
	// Properties
	//

	protected File xmlFile;
	protected XStreamUtil xstream;
	private String encoding = "UTF-8";
	private boolean useExactNames = true;
	protected FieldKeySorter sorter;
	protected ClassLoader classLoader;
	private HierarchicalStreamDriver driver;
	private ExportFileWriter exportWriter;
	private Boolean writeEmptyElements;

	//
	// Property Methods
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

	protected void setXStream(XStreamUtil xstream) {
		this.xstream = xstream;
	}

	public boolean writeEmptyElementsForNullObjects() {
	    return XStreamExportObject.writeEmptyElementsForNullObjects();
    }

	public void setWriteEmptyElementsForNullObjects(boolean setWriteEmptyElementsForNullObjects) {
		writeEmptyElements = setWriteEmptyElementsForNullObjects;
		if (getXStream() != null)
			XStreamExportObject.setWriteEmptyElementsForNullObjects(getXStream(), setWriteEmptyElementsForNullObjects);
    }

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	//
	// controls whether the element names will
	// contain even invalid characters 
	//
	public boolean useExactNames() {
		return useExactNames;
	}

	public void setUseExactNames(boolean useExactNames) {
		this.useExactNames = useExactNames;
	}

	public void openElement(String elementTag) throws IOException {
		getExportWriter().write("<" + elementTag + ">");
	}

	public void closeElement(String elementTag) throws IOException {
		getExportWriter().write("</" + elementTag + ">");
	}

	public HierarchicalStreamDriver getDriver() {
		return driver;
	}

	//
	// Public interface
	//

	/**
	 * Configures the stream after it has been created.
	 *
	 * Subclasses can override methods on the stream object to customize the conversion.
	 *
	 * @throws Exception
	 */
	protected void configure() throws Exception {
	}

	/**
	 * Creates proper XStream and XML driver objects
	 *
	 * @throws Exception
	 */
	protected void createXStream() throws Exception {
		if (useExactNames) {
			driver = new DomDriver(encoding, new NoNameCoder());
		} else {
			driver = new DomDriver(encoding);
		}
		if (sorter != null)
			setXStream(classLoader != null ? new XStreamUtil(sorter, driver, classLoader) : new XStreamUtil(sorter, driver));
		else if (classLoader != null)
			setXStream(new XStreamUtil(driver, classLoader));
		else
			setXStream(new XStreamUtil(driver));
		boolean writeEmpty = writeEmptyElements != null ? writeEmptyElements : writeEmptyElementsForNullObjects();
		if (writeEmpty)
			XStreamExportObject.setWriteEmptyElementsForNullObjects(getXStream(), true);
		configure();
	}

	/**
	 * Writes the XML declaration statement
	 *
	 * @throws IOException
	 */
	protected void writeXmlDeclaration() throws IOException {
		getExportWriter().write("<?xml version=\"1.0\" encoding=\"" + encoding + "\" ?>" + newLine);
	}

	/**
	 * Write the root element start tag if one is specified.
	 *
	 * @throws Exception
	 */
	protected void openRootElement() throws Exception {
    	String rootElement = rootElementTag();
    	if (!Util.isEmpty(rootElement)) {
    		getExportWriter().write("<" + rootElementTag() + ">" + newLine);
    	}
	}

	/**
	 * Write the root element end tag if one is specified.
	 *
	 * @throws Exception
	 */
	protected void closeRootElement() throws Exception {
    	String rootElement = rootElementTag();
    	if (!Util.isEmpty(rootElement)) {
        	getExportWriter().write("</" + rootElement + ">" + newLine);
    	}
	}

	/**
	 * Override that provides the root element name to enclose the 
	 * list of objects written to the output file.
	 *
	 * @return root name, or empty string meaning no root will be written.
	 */
	protected String rootElementTag() {
	    return "";
    }

	protected ExportFileWriter getExportWriter() {
		if (exportWriter == null) {
			exportWriter = new ExportFileWriter();
		}
		return exportWriter;
	}

	public void setTempFolder(File tempFolderPath) throws RuleError {
		if (getExportWriter() != null) {
			getExportWriter().setTempFolderPath(tempFolderPath);
		}
	}

	public void deleteExportFile() {
		if (getExportWriter() != null) {
			getExportWriter().deleteExportFile();
		}
    }

}
