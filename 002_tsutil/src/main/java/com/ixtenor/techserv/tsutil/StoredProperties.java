package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class StoredProperties {

  private File filePath;
  private Properties properties;
  private String comments;

  public StoredProperties() {
    super();
    this.setComments("This file is maintained by the " + Util.getRuleName() + " rule. Do not edit it manually.");
  }
  
  public StoredProperties(File filePath) {
    this();
    this.setFilePath(filePath);
  }
  
  /**
   * Load the properties contained in the file specified by this instance's filePath property.
   * It returns a java.util.Properties object containing the loaded data.
   */
  public Properties load() {
    File propFile = this.getFilePath();
    InputStream is = null;
    try {
      if (propFile != null && propFile.canRead()) {
        is = new FileInputStream(propFile);
        Log.debug("Loading stored properties file: " + propFile);
        this.getProperties().load(is);
      } else {
        Log.debug("Stored properties file not found: " + propFile);
      }
    } catch (Exception e) {
      Log.exception(e);
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (IOException e) {
        Log.exception(e);
      }
    }
    return this.getProperties();
  }
  
  /**
   * Saves the properties stored in properties object to the file specified by the filePath property on this instance.
   */
  public void save() {
    OutputStream os = null;
    try {
      String comment = this.getComments();
      os = new FileOutputStream(this.getFilePath());
      this.getProperties().store(os, comment);
    } catch (Exception e) {
      Log.exception(e);
    } finally {
      try {
        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
        Log.exception(e);
      }
    }
  }
  
  public File getFilePath() {
    if (this.filePath == null) {
      this.filePath = new File(Paths.configFolder(), Util.getRuleName() + ".stored.properties");
    }
    return filePath;
  }

  public void setFilePath(File value) {
    this.filePath = value;
  }

  public Properties getProperties() {
    if (properties == null) {
      properties = new Properties();
    }
    return properties;
  }
  
  /**
   * Get the value of the specified property.
   * 
   * @param propName The name the of the property to get.
   * @return The property's value or null if there's no setting found for the given name.
   */
  public String getProperty(String propName) {
    return this.getProperties().getProperty(propName);
  }
  
  /**
   * Add or set a property with the specified name to the given value. Call save()
   * to write it to the file.
   * 
   * @param propName The name the of the property to set.
   * @param propValue The value to set the property to. Null values 
   * are saved with an empty string value.
   * @return The previous value or null if one wasn't set.
   */
  public String setProperty(String propName, String propValue) {
    if (propValue == null) {
      propValue = "";
    }
    return (String)this.getProperties().setProperty(propName, propValue);
  }

  public String getComments() {
    return comments;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  @Override
  public String toString() {
    return "StoredProperties [filePath=" + filePath + ", properties=" + properties + "]";
  }
  
}
