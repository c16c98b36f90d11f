package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;

/**
 * Adler-32 helpers that never throw: every error is logged, and the caller gets null (checksums)
 * or false (comparisons).
 */
public class ChecksumUtil {


	/**
	 * Calculates Adler-32 checksum for the given InputStream.
	 * 
	 * @param is
	 *            InputStream to check
	 * @return Returns Adler-32 checksum or null if error occurred
	 */
	public static Long getAdlerChecksum(InputStream is) {
		// Stays null for a null stream or for any read error.
		Long retValue = null;
		try {
			if (is != null) {
				// The caller keeps ownership of the stream; it is read to the end here but not
				// closed.
				CheckedInputStream cinStream = new CheckedInputStream(is,
						new Adler32());
				byte[] b = new byte[1024];
				// The checked stream updates the checksum as bytes pass through, so the buffer
				// contents are thrown away. read returns -1 at end of stream and never 0 here,
				// because the buffer is not empty.
				while (cinStream.read(b) >= 0) {
				}
				retValue = cinStream.getChecksum().getValue();
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		return retValue;
	}

	/**
	 * Calculates Adler-32 checksum for the given file.
	 * 
	 * @param file
	 *            File to check
	 * @return Returns Adler-32 checksum or null if error occurred
	 */
	public static Long getAdlerChecksum(File file) {
		Long retValue = null;
		InputStream inStream = null;
		try {
			// A null or unreadable file returns null without opening a stream.
			if (file != null && file.canRead()) {
				inStream = new FileInputStream(file);
				retValue = getAdlerChecksum(inStream);
			}
		} catch (FileNotFoundException e) {
			Log.exception(e);
		} finally {
			// The stream is closed even when the checksum fails, and close errors are ignored.
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException ignored) {
			}
		}
		return retValue;
	}

	/**
	 * Compares two InputStreams to see if they have the same content.
	 * 
	 * @param is1
	 *            InputStream #1
	 * @param is2
	 *            InputStream #2
	 * @return Returns true if the streams have identical content
	 */
	public static boolean areIdentical(InputStream is1, InputStream is2) {
		boolean retValue = false;

		try {
			// calculate sum for first stream
			Long checksum1 = getAdlerChecksum(is1);
			Log.debug("Checksum for stream 1: " + checksum1);

			// Stream 2 is read only if stream 1 gave a checksum. Equality is decided by checksum
			// alone, not by comparing bytes.
			if (checksum1 != null) {
				// calculate sum for second stream
				Long checksum2 = getAdlerChecksum(is2);
				Log.debug("Checksum for stream 2: " + checksum2);

				if (checksum2 != null) {
					// compare checksums
					if (checksum1.equals(checksum2)) {
						Log.debug("Checksums match; streams are identical");
						retValue = true;
					} else {
						Log.debug("Checksums do not match; streams are not identical");
					}
				} else {
					Log.debug("Checksum calculation failed for stream 2");
				}
			} else {
				Log.debug("Checksum calculation failed for stream 1");
			}
		} catch (Exception e) {
			Log.exception(e);
		}

		return retValue;
	}

	/**
	 * Compares two files to see if they have the same content.
	 * 
	 * @param file1
	 *            File #1
	 * @param file2
	 *            File #2
	 * @return Returns true if the files have identical content
	 */
	public static boolean areIdentical(File file1, File file2) {
		boolean retValue = false;

		// Unequal lengths, or a null file, return false before either file is read.
		try {
			// if the files are not the same size, no need to check further
			if ((file1 != null && file2 != null)
					&& (file1.length() == file2.length())) {
				// calculate sum for first file
				Long checksum1 = getAdlerChecksum(file1);
				Log.debug("Checksum for file 1: " + checksum1);

				if (checksum1 != null) {
					// calculate sum for second file
					Long checksum2 = getAdlerChecksum(file2);
					Log.debug("Checksum for file 2: " + checksum2);

					if (checksum2 != null) {
						// compare checksums
						if (checksum1.equals(checksum2)) {
							Log.debug("Checksums match; files are identical");
							retValue = true;
						} else {
							Log.debug("Checksums do not match; files are not identical");
						}
					} else {
						Log.debug("Checksum calculation failed for file: " + file2);
					}
				} else {
					Log.debug("Checksum calculation failed for file: " + file1);
				}
			} else {
				Log.debug("Files are not the same size; cannot be identical");
			}
		} catch (Exception e) {
			Log.exception(e);
		}

		return retValue;
	}

}
