/*
 * Writes objects to one XML file through XStream. openExportFile creates the parent directories,
 * opens a buffered writer in the chosen encoding, builds the XStreamUtil, then writes the XML
 * declaration and the optional root element. appendExportObject serializes each object and adds a
 * newline, and closeExportFile writes the closing root tag and flushes. Encoding and useExactNames
 * are read only while opening, so set them before openExportFile; subclasses customise the output
 * through configure() and rootElementTag().
 */
package com.ixtenor.techserv.tsutil;

import com.thoughtworks.xstream.converters.reflection.FieldKeySorter;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class XStreamExportFile
{
    public static final String newLine = "\n";
	protected File xmlFile;
	protected XStreamUtil xstream;
	protected BufferedWriter writer;	
	protected FieldKeySorter sorter;
	protected ClassLoader classLoader;
	/**
	 * One encoding value drives the output stream, the XML declaration and the DomDriver, so they
	 * always agree for a given open.
	 */
	private String encoding = "UTF-8";
	/**
	 * When true, the DomDriver is built with a NoNameCoder instead of its default coder.
	 */
	private boolean useExactNames = true;
	private HierarchicalStreamDriver driver;

	public XStreamExportFile()
	{
		
	}
	
	public XStreamExportFile(ClassLoader classLoader)
	{
		this.classLoader = classLoader;
	}


	public XStreamExportFile(ClassLoader classLoader, FieldKeySorter sorter)
	{
		this.classLoader = classLoader;
		this.sorter = sorter;
	}
	


	public void openExportFile(File outputFilePath) throws Exception
	{
		Log.beginLibTrace(outputFilePath);
		try
		{
			Util.check(outputFilePath, "XML File path");
			xmlFile = outputFilePath;
			File parentDir = xmlFile.getParentFile();
			// A bare file name such as "out.xml" has no parent, so mkdirs is skipped and the file
			// lands in the working directory.
			if (parentDir != null)
				parentDir.mkdirs();
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFilePath),encoding));
			// The writer must exist before the declaration and root tag are written, and the
			// declaration must come first in the file.
			createXStream();
			writeXmlDeclaration();
			openRootElement();
		}//end try
		finally
		{
			Log.endLibTrace();
		}//end finally
	}//end openExportFile(File)
	
	protected void writeXmlDeclaration() throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\""+encoding+"\" ?>"+newLine);
	}
	
	/**@deprecated Use openExportFile(File)*/
	@Deprecated
	public void createExportFile(File outputFilePath) throws Exception
	{
		openExportFile(outputFilePath);
	}//end createExportFile(File)
	
	protected void openRootElement() throws Exception {
		String rootElement = rootElementTag();
		// With the default empty tag no wrapper is written, so each appended object becomes its
		// own top-level element.
		if (!Util.isEmpty(rootElement))
			writer.write("<"+rootElementTag()+">"+newLine);
	}
	
	protected void closeRootElement() throws Exception {
		String rootElement = rootElementTag();
		if (!Util.isEmpty(rootElement))
			writer.write("</"+rootElement+">"+newLine);
	}
	/**
	 * override if you need to specify the root element tag. 
	 * This method defaults to an empty string, with no element being written.
	 */
	protected String rootElementTag() {
		return "";
	}
	
	public void appendExportObject(Object obj) throws Exception
	{
		Log.beginLibTrace(obj);
		try
		{
			Util.check(obj, "Data object");
			// Both xstream and writer are null before openExportFile and after closeExportFile, so
			// this guards against appends outside an open file.
			Util.check(xstream, "XStream object");
			Util.check(writer, "Writer object");
			xstream.toXML(obj, writer);
			// separate each exported object with a new line
			writer.write(newLine);
		}//end try
		finally
		{
			Log.endLibTrace();
		}//end finally
	}//end appendExportObject(Object)

	public void closeExportFile() throws Exception
	{
		Log.beginLibTrace();
		try
		{
			// A null writer means the file was never opened or is already closed, so calling this
			// again does nothing.
			if(writer != null)
			{
				closeRootElement();
				writer.flush();
				writer.close();
				writer = null;
				// Dropping xstream makes later appends fail the check until the file is reopened.
				xstream = null;
			}//end if was open
		}//end try
		finally
		{
			Log.endLibTrace();
		}//end finally
	}//end closeExportFile()

	protected void createXStream() throws Exception
	{
		Log.beginLibTrace();
		try
		{
			if (useExactNames)
				driver = new DomDriver(encoding, new NoNameCoder());
			else
				driver = new DomDriver(encoding);
			// Picks one of four XStreamUtil constructors: sorter with loader, sorter only, loader
			// only, or neither.
			if (sorter != null) {
				xstream = classLoader != null ? new XStreamUtil(sorter, driver, classLoader) : new XStreamUtil(sorter, driver);
			} else if (classLoader != null) {				
				xstream = new XStreamUtil(driver, classLoader);
			} else {
				xstream = new XStreamUtil(driver);
			}
			// Runs after xstream is assigned, so an override can register classes or aliases
			// through getXStream().
			configure();
		}//end try
		finally
		{
			Log.endLibTrace();
		}//end finally
	}//end createXStream()

	protected void configure() throws Exception
	{
		//override this in derrived classes
	}//end configure()

	public File getXmlFile() {
		return xmlFile;
	}

	public XStreamUtil getXStream() {
		return xstream;
	}

	public BufferedWriter getWriter() {
		return writer;
	}

	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean useExactNames() {
		return useExactNames;
	}

	public void setUseExactNames(boolean useExactNames) {
		this.useExactNames = useExactNames;
	}
	
	/**
	 * Writes the tag raw, with no newline or escaping; the caller must pair it with closeElement.
	 */
	public void openElement(String elementTag) throws IOException {
		getWriter().write("<" + elementTag + ">");
	}
	
	public void closeElement(String elementTag) throws IOException {
		getWriter().write("</" + elementTag + ">");
	}

	public HierarchicalStreamDriver getDriver() {
		return driver;
	}
	
	/**
	 * Builds a new stream writer around the same BufferedWriter on each call; driver is null until
	 * openExportFile has run.
	 */
	public HierarchicalStreamWriter getStreamWriter() {
		return getDriver().createWriter(writer);
	}

}//end class XStreamExportFile
