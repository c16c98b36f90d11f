package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Used to redirect console output to some file. If an instance for the same
 * file already exists, that single instance will be used rather than creating
 * a new one.
 */
final class ConsoleTee
{
   /**
    * This class is so we can dup the output stream
    */
   private class ConsoleTeeStream extends PrintStream
   {
      // Holds the original stdOut so that we
      // can also have the output appear on the screen
      protected PrintStream origStream;

      /**
       * @param orig Original console stream
       * @param os Additional stream the output is copied to
       */
      ConsoleTeeStream(PrintStream orig, OutputStream os)
      {
         // Want an auto flusher
         super(os, true);

         // This is whatever System.out or System.err was when the tee was built. If another tee
         // was already installed, that is the earlier tee's stream, so output passes through both.
         origStream = orig;
      }

      /**
       *
       * @see java.io.PrintStream#write(int)
       */
      @Override
      public void write(int i)
      {
         // Writes to the console first, then to the file. The second PrintStream argument turns on
         // auto flush, so each println reaches the file straight away.
         origStream.write(i);
         super.write(i);
      }

      /**
       *
       * @see java.io.PrintStream#write(byte[], int, int)
       */
      @Override
      public void write(byte[] bytes, int offset, int len)
      {
         origStream.write(bytes, offset, len);
         super.write(bytes, offset, len);
      }

      /**
       *
       * @see java.io.PrintStream#close()
       */
      @Override
      public void close()
      {
         // Closing a tee stream also closes the console stream it wraps.
         origStream.close();
         super.close();
      }

      /**
       *
       * @see java.io.PrintStream#flush()
       */
      @Override
      public void flush()
      {
         origStream.flush();
         super.flush();
      }

      /**
       *
       * @see java.io.PrintStream#checkError()
       */
      @Override
      public boolean checkError()
      {
         // Reports an error if either the console side or the file side has hit one.
         if(origStream.checkError() || super.checkError())
            return true;
         return false;
      }
   } // end ConsoleTeeStream class


   // Contains all the currently installed instances of console
   // tees.Tees are mapped by file names
   private static Map<File, ConsoleTee> installedTees = new HashMap<File, ConsoleTee>();


   // The new output stream to write to
   private OutputStream outputStream;

   // The old standard output stream
   private java.io.PrintStream oldStdOut;

   // The old standard error stream
   private java.io.PrintStream oldStdErr;

   // Remember the file we are writing to
   private File outputFile;

   /**
    * Creates a new console tee stream.
    *
    * @param filename File we should write our output to
    * @param append true if we should append the file, false if we should overwrite
    * @throws java.io.FileNotFoundException
    */
   private ConsoleTee(File filename, boolean append) throws FileNotFoundException
   {
      // With a null file nothing is opened and the console streams are left untouched.
      if( filename != null )
      {
         outputFile = filename;

         // The file is opened before System.out is replaced, so a FileNotFoundException leaves the
         // console as it was. Stdout and stderr share this one stream and write into the same
         // file.
         outputStream = new FileOutputStream(filename, append);
         // Tees for different files nest: a later tee wraps this one's stream. To restore the
         // console correctly, uninstall them in the reverse order of installing.
         oldStdOut = System.out;
         // Make sure we don't lose any stdOut output by
         // redirecting the stdout stream
         System.setOut(new ConsoleTeeStream(System.out, outputStream));

         oldStdErr = System.err;
         // Make sure we don't lose any stdErr output by
         // redirecting the stderr stream
         System.setErr(new ConsoleTeeStream(System.err, outputStream));
      }

   } // end constructor



   /**
    * Will get the tee associated with the specified file, or
    * create new tee instance for the specified file. NOTE: Instances created
    * through this method use append = true.
    *
    * @param logFile File to write console output to
    * @return Instance of consoleTee setup to dump all console output
    * to the log file. Will return null if there
    * was a problem creating a new instance.
    */
   public static ConsoleTee getInstance(File logFile)
   {
      return getInstance(logFile, true);
   }

   /**
    * Will get the tee associated with the specified file, or
    * create new tee instance for the specified file.
    *
    * @param filename File to write console output to
    * @param append true if a new tee should append to the file
    * @return Instance of consoleTee setup to dump all console output
    * to the log file. Will return null if there
    * was a problem creating a new instance.
    */
   public static ConsoleTee getInstance(File filename, boolean append)
   {
      ConsoleTee retValue = null;

      try
      {
         if( filename != null )
         {
            // Tees are keyed by File, and File equality compares path names. A relative path and
            // an absolute path to the same file therefore get two separate tees.
            retValue = installedTees.get(filename); // Have we already got this one?
            if( retValue == null )
            {
               retValue = new ConsoleTee(filename, append);
               installedTees.put(filename, retValue);
            }
         }
      } //end try
      catch(Exception e)
      {
         // Dump the stack trace so we see what is going on
         e.printStackTrace();
         if( retValue != null )
         {
            retValue.uninstall();
         }
      } // end catch

      // Null for a null file or when the file could not be opened. An existing tee is returned
      // even if append differs from the one it was created with.
      return retValue;

   } // end getInstance


   /**
    * Uninstalls a tee and closes it
    */
   public void uninstall()
   {
      try
      {
         // Each field is cleared once it is restored, so a second call does not close or reset
         // anything again.
         if( outputStream != null )
         {
            outputStream.close();
            outputStream = null;
         }

         if( oldStdOut != null )
         {
            System.setOut(oldStdOut);
            oldStdOut = null;
         }

         if( oldStdErr != null )
         {
            System.setErr(oldStdErr);
            oldStdErr = null;
         }

         // Remove the instance from the list of installed tees
         installedTees.remove(outputFile);

      } // end try
      catch(IOException e)
      {
         // Dump the stack trace, just in case
         e.printStackTrace();
      } // end catch

   } // end uninstall
} // end ConsoleTee class
