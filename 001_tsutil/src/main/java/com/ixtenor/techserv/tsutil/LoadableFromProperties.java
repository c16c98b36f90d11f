/*
 * Declares loading and storing an object's state through Properties or string readers and writers,
 * with boolean results, plus a separate validate step.
 */
package com.ixtenor.techserv.tsutil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

public interface LoadableFromProperties
{
  boolean load(Properties aProperties)
    throws Exception;

  boolean store(Properties aProperties)
    throws Exception;

  boolean load(StringReader reader)
    throws Exception;

  boolean store(StringWriter writer)
    throws Exception;

  void validate()
    throws Exception;
}
