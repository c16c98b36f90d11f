package com.ixtenor.techserv.tsutil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;

/**
 * File related utility functions.
 *
 *
 */
public class FileUtil {
  /**
   * Null content is written as an empty string, so without append the file is truncated. Text is
   * encoded with the platform default charset. Errors while flushing and closing the writer are
   * thrown; errors from the cleanup close after a failure are logged, not thrown.
   */
  public static void writeStringToFile(
    final File outputFile,
    String content,
    boolean append) throws IOException, RuleError {
    Log.beginLibTrace();

    OutputStream outputStream = null;
    Writer writer = null;

    try {
      Util.check(outputFile, "Output File");

      if (content == null) {
        content = "";
      }

      outputStream = new FileOutputStream(outputFile, append);
      writer = new BufferedWriter(new OutputStreamWriter(outputStream));

      writer.write(content);
      writer.close();
    } finally {
      try {
        // The writer is closed first so its buffered text reaches the stream before the stream
        // itself is closed.
        if (writer != null) {
          writer.close();
        }
        if (outputStream != null) {
          outputStream.close();
        }
      } catch (final IOException e) {
        Log.exception(e);
      }

      Log.endLibTrace();
    }
  }

  public static void writeStringToFile(
    final File outputFile,
    String content) throws IOException, RuleError {
    writeStringToFile(outputFile, content, false);
  }

  public static void appendStringToFile(
    final File outputFile,
    String content) throws IOException, RuleError {
    writeStringToFile(outputFile, content, true);
  }

  /**
   * Creates a temporary file, and adds it to the currently registered temporary
   * file list. Same as {@link File#createTempFile(String, String, File)}.
   *
   * @param prefix
   *          The prefix string to be used in generating the file's name; must
   *          be at least three characters long
   * @param suffix
   *          The suffix string to be used in generating the file's name; may be
   *          <code>null</code>, in which case the suffix <tt>".tmp"</tt> will
   *          be used
   * @param directory
   *          The directory in which the file is to be created, or
   *          <code>null</code> if the default temporary-file directory is to be
   *          used
   * @return An abstract pathname denoting a newly-created empty file
   * @throws IllegalArgumentException
   *           If the <code>prefix</code> argument contains fewer than three
   *           characters
   * @throws IOException
   *           If a file could not be created
   * @throws Exception
   *           If the file could not be registered as a temporary file.
   */
  public static File createTempFile(String prefix, String suffix,
                                    final File directory)
      throws IOException, Exception {
    File retValue;
    
    retValue = File.createTempFile(prefix, suffix, directory);
    
    // Registered only after creation succeeds. If registration throws, the file still exists on
    // disk.
    Util.addTemporaryFile(retValue);
    
    return retValue;
  }

  /**
   * A null or empty collection does nothing. Missing files are skipped and failed deletions are
   * only logged, so one failure never stops the rest. The counter is 1-based, logging "1/3",
   * "2/3", "3/3".
   */
  public static void deleteFiles(final Collection<File> files) {
    Log.beginLibTrace();

    try {
      if (!Util.isEmpty(files)) {
        boolean deleted;
        int i = 0;

        for (final File file : files) {
          Log.debug("Deleting file " + ++i + "/" + files.size() + ": " + file);
          
          if (file.exists()) {
            deleted = file.delete();
            if (deleted) {
              Log.debug("File exists and was deleted.");
            } else {
              Log.debug("File exists but deletion failed.");
            }
          } else {
            Log.debug("File does not exist.");
          }
        }
      }
    } finally {
      Log.endLibTrace();
    }
  }

  /**
   * Static helpers only; not instantiable.
   */
  private FileUtil() {
    super();
  }
}
