package com.ixtenor.techserv.tsutil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * A {@link FilenameFilter} that implements a flexible wildcarding system.  Accepts
 * a file if its name (and optionally its parent directory) matches one of the
 * registered wildcard patterns.
 */
public class WildcardFilenameFilter implements FilenameFilter {

	private boolean matchFilePaths;
	/**
	 * Duplicate patterns collapse here through Wildcard.equals and hashCode, so registering the
	 * same pattern twice adds one entry.
	 */
	protected Set<Wildcard> wildcardSet = new HashSet<>();

	public WildcardFilenameFilter(String wildcard, boolean matchFilePaths) throws RuleError, IOException {
		this.matchFilePaths = matchFilePaths;
		registerWildcard(wildcard);
	}

	public WildcardFilenameFilter(String wildcard) throws RuleError, IOException {
		this(wildcard, false);
	}

	public WildcardFilenameFilter(String[] wildcards, boolean matchFilePaths) throws RuleError, IOException {
		this.matchFilePaths = matchFilePaths;
		if (wildcards != null) {
			for (String wildcard : wildcards) {
				registerWildcard(wildcard);
			}
		}
	}

	public WildcardFilenameFilter(String[] wildcards) throws RuleError, IOException {
		this(wildcards, false);
	}

	public WildcardFilenameFilter(Set<String> wildcards, boolean matchFilePaths) throws RuleError, IOException {
		// Unlike the array constructors, a null set is not tolerated here, because toArray is
		// called on it directly.
		this(wildcards.toArray(new String[0]), matchFilePaths);
	}

	public WildcardFilenameFilter(Set<String> wildcards) throws RuleError, IOException {
		this(wildcards.toArray(new String[0]));
	}

	/**
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	@Override 
	public boolean accept(File dir, String name) {
		return accept(new File(dir, name));
	}

	/**
	 * Accepts the file if any registered wildcard matches it.
	 */
	public boolean accept(File file) {

		boolean retValue = false; // assume we don't accept a file unless there is a matching wildcard

		try {
			// A null file or an empty set rejects the file. Any exception while matching also
			// rejects it rather than propagating.
			if (file != null && !Util.isEmpty(wildcardSet)) {
				for (Wildcard wildcard : wildcardSet) {
					if (wildcard.matches(file)) {
						retValue = true;
						break;
					}
				}
			}
		}
		catch (Exception e) {
			// Any error leaves the file not accepted
		}

		return retValue;
	}

	/**
	 * Recommended method of registering a wildcard pattern with this class.  Allows
	 * subclasses to alter the behavior of this method in order to pre-process the wildcard pattern
	 * before using it.
	 * 
	 * @param wildcardPattern the wildcard pattern to register.  Can be an absolute file path or just
	 * a file name.
	 * 
	 * @throws IOException
	 */
	protected void registerWildcard(String wildcardPattern) throws RuleError, IOException {
		// Null patterns are skipped silently. Empty ones are rejected in the Wildcard constructor.
		if (wildcardPattern != null) {
			wildcardSet.add(new Wildcard(wildcardPattern));
		}
	}
	
	/**
	 * Whether the accept methods should make sure that the parent directory of each file matches
	 * the parent directory in the wildcard pattern or not
	 * 
	 * @return
	 */
	public boolean matchFilePaths() {
		return matchFilePaths;
	}

	/**
	 * Sets whether the accept methods should make sure that the parent directory of each file matches
	 * the parent directory in the wildcard pattern or not
	 * 
	 * @param finalValue
	 */
	public void setMatchFilePaths(boolean finalValue) {
		this.matchFilePaths = finalValue;
	}
	
	class Wildcard {

		private File path;
		private String name;

		public Wildcard(String pattern) throws IOException, RuleError {
			Util.check(pattern, "Pattern may not be empty");
			// The parent directory is always kept and made canonical once, so it compares equal to
			// the canonical parent computed in matches(), also if setMatchFilePaths(true) is called
			// later. The call can throw IOException.
			this.path = new File(pattern).getParentFile();
			if (this.path != null) this.path = this.path.getCanonicalFile();
			// Only the last path element is treated as a wildcard. The directory part is compared
			// literally, with no wildcard expansion.
			this.name = new File(pattern).getName();
		}

		public boolean matches(File file) {

			boolean retValue = false;

			try {
				// The name match follows system case rules, for example case-insensitive on
				// Windows and case-sensitive on Unix.
				if (FilenameUtils.wildcardMatchOnSystem(file.getName(), this.name)) {
					Log.debug("File names match");
					if (!matchFilePaths()) {
						retValue = true;
					}
					else {
						File filePath = file.getParentFile(); 
						// Both sides are canonical, so "a/../b/x.txt" and "b/x.txt" resolve to the
						// same parent.
						if (filePath != null) filePath = filePath.getCanonicalFile();
						if (Util.equals(filePath, this.path)) {
							Log.debug("File paths match");
							retValue = true;
						}
						else {
							Log.debug("File paths don't match: " + filePath + " doesn't match " + this.path);
						}
					}
				}
				else {
					Log.debug("File names don't match: " + file.getName() + " doesn't match " + this.name);
				}
			}
			catch (Exception e) {
				// Just keep it false if anything goes wrong
			}
			return retValue;
		}
		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The enclosing filter is part of the hash, so equal patterns held by different
			// filters stay distinct.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((name == null) ? 0 : new File(name).hashCode());
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			return result;
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Wildcard other = (Wildcard) obj;
			if (!getOuterType().equals(other.getOuterType())) return false;
			if (name == null) {
				if (other.name != null) return false;
			}
			else if (!new File(name).equals(new File(other.name))) return false;
			if (path == null) {
				if (other.path != null) return false;
			}
			else if (!path.equals(other.path)) return false;
			return true;
		}

		private WildcardFilenameFilter getOuterType() {
			return WildcardFilenameFilter.this;
		}
		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "Wildcard [path=" + path + ", name=" + name + "]";
		}
	}
}
