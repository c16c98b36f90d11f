/*
 * Reads objects back from an XML file with XStream. openImportFile loads the whole file into
 * memory and decodes it with the chosen encoding. It then builds an XStreamUtil on an XppDriver
 * and wraps the reader in an XStream object input stream. Each readObject call returns the next
 * object from that stream, and closeImportFile closes the reader and drops the XStream instance.
 * Set the encoding before opening, because it is applied only then.
 */
package com.ixtenor.techserv.tsutil;

import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;

import org.apache.commons.io.FileUtils;

public class XStreamImportFile {

	protected File xmlFile;
	protected XStreamUtil xstream;
	protected BufferedReader reader;
	protected ObjectInputStream inStream;
	protected ClassLoader classLoader;
	private String encoding = "UTF-8";
	private HierarchicalStreamDriver driver;

	public XStreamImportFile() {
	}

	public XStreamImportFile(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public void openImportFile(File inputFilePath) throws Exception {
		Log.beginLibTrace(inputFilePath);
		try {
			Util.check(inputFilePath, "XML File path");
			xmlFile = inputFilePath;
			// Reading the file fully into a byte array means no file handle stays open while
			// objects are read.
			InputStream is = new ByteArrayInputStream(FileUtils.readFileToByteArray(inputFilePath));
			reader = new BufferedReader(new InputStreamReader(is, encoding));
			createXStream();
			// readObject pulls objects one at a time from the children of the document's root
			// element.
			inStream = xstream.createObjectInputStream(reader);
		} // end try
		finally {
			Log.endLibTrace();
		} // end finally
	}

	public Object readObject() throws IOException, ClassNotFoundException{
		// inStream is set only by openImportFile, so this must follow a successful open.
		return inStream.readObject();
	}

	public void closeImportFile() throws Exception {
		Log.beginLibTrace();
		try {
			if (reader != null) {
				reader.close();
			} // end if was open
			// Both fields are cleared even when reader was already null, so repeated close calls
			// are harmless.
			reader = null;
			xstream = null;
		} // end try
		finally {
			Log.endLibTrace();
		} // end finally
	}


	protected void createXStream() throws Exception {
		Log.beginLibTrace();
		try {
			// No encoding is given to the driver because the reader already decodes characters
			// with the configured encoding.
			driver = new XppDriver();
			if (classLoader != null) {
				xstream = new XStreamUtil(driver, classLoader);
			} else {
				xstream = new XStreamUtil(driver);
			}
			// Runs after xstream is assigned, so overrides can register classes before the object
			// stream is created.
			configure();
		} // end try
		finally {
			Log.endLibTrace();
		} // end finally
	}

	protected void configure() throws Exception {
		// override this in derrived classes
	}// end configure()

	public File getXmlFile() {
		return xmlFile;
	}

	public XStreamUtil getXStream() {
		return xstream;
	}

	public BufferedReader getReader() {
		return reader;
	}

	public ObjectInputStream getInStream() {
		return inStream;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public HierarchicalStreamDriver getDriver() {
		return driver;
	}

}//end class XStreamImportFile
