package com.ixtenor.techserv.tsutil;

import com.ixtenor.techserv.tsutil.error.RuleError;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class WildcardFilenameFilter implements FilenameFilter {

	public WildcardFilenameFilter(String wildcard, boolean matchFilePaths) throws RuleError, IOException {
		this.matchFilePaths = matchFilePaths;
		registerWildcard(wildcard);
	}
	
	public WildcardFilenameFilter(String wildcard) throws RuleError, IOException {
		this(wildcard, false);
	}

	public WildcardFilenameFilter(String[] wildcards, boolean matchFilePaths) throws RuleError, IOException {
		// Set before the loop for the same reason as in the first constructor.
		this.matchFilePaths = matchFilePaths;
		if(wildcards != null) {
			for(String wildcard : wildcards) {
				registerWildcard(wildcard);
			}
		}
	}
	
	public WildcardFilenameFilter(String[] wildcards) throws RuleError, IOException {
		this(wildcards, false);
	}

	public WildcardFilenameFilter(Set<String> wildcards, boolean matchFilePaths) throws RuleError, IOException {
		this(wildcards.toArray(new String[]{}), matchFilePaths);
	}
	
	public WildcardFilenameFilter(Set<String> wildcards) throws RuleError, IOException {
		this(wildcards.toArray(new String[]{}));
	}

	/**
	 * Compares the name of the file that will be in the path of dir to see if it matches 
	 * any of the wildcards supplied in the constructor to this object, and returns the
	 * result of that test.
	 * 
	 * @param dir
	 * @param name
	 * @return
	 */
	public boolean accept(File dir, String name) {
		return accept(new File(dir, name));
	}

	/*
	 * Returns true if the file matches any of the registered wildcards.
	 */
	public boolean accept(File file) {
		boolean retValue = false;
		
		// Any exception, including I/O errors from canonicalizing, counts as a non-match.
		try {
			if(file == null || Util.isEmpty(wildcardSet)) {
				//no params to search with currently return false.
			} else {
				for(Wildcard wildcard : wildcardSet) {
					if(wildcard.matches(file)) {
						retValue = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			//errors are ignored and treated as a non-match
		}
		
		return retValue;
	}
	
	/**
	 * Register a wildcard to the set.
	 * 
	 * @param wildcard
	 * @throws RuleError
	 * @throws IOException 
	 */
	protected void registerWildcard(String wildcard) throws RuleError, IOException {
		// Null patterns are skipped without error.
		if(wildcard != null) {
			wildcardSet.add(new Wildcard(wildcard));
		} 
	}

	public boolean matchFilePaths() {
		return matchFilePaths;
	}

	/**
	 * Wildcards already registered keep the directory of their pattern, so switching this on
	 * afterwards compares files against that directory.
	 */
	public void setMatchFilePaths(boolean matchFilePaths) {
		this.matchFilePaths = matchFilePaths;
	}

	protected Set<Wildcard> wildcardSet = new HashSet<Wildcard>();
	private boolean matchFilePaths;

	@Override
	public String toString() {
		return "WildcardFilenameFilter [matchFilePaths=" + matchFilePaths
				+ ", wildcardSet=" + wildcardSet + "]";
	}
	
	class Wildcard  {
		
		public Wildcard(String pattern) throws IOException, RuleError {
			Util.check(pattern, "Pattern may not be empty");
			// The pattern's directory is made canonical once, so it compares with the canonical
			// directory of each file when path matching is on, also if it is switched on later.
			this.path = new File(pattern).getParentFile();
			if(this.path != null) {
				this.path = this.path.getCanonicalFile();
			}
			// Only the last segment is a wildcard; any directory part is compared as a literal
			// path.
			this.name = new File(pattern).getName();
		}
		
		public boolean matches(File file) {
			boolean retValue = false;
			try {
				// On a case-insensitive system such as Windows, the name match ignores case.
				if(FilenameUtils.wildcardMatchOnSystem(file.getName(), this.name)) {
					Log.debug("File names match");
					if(!matchFilePaths()) {
						retValue =true;
					} else {
						File filePath = file.getParentFile();
						if(filePath != null) {
							// Both sides are canonical, so relative and absolute spellings of one
							// directory compare equal.
							filePath = filePath.getCanonicalFile();
						}
						if(Util.equals(filePath, this.path)) {
							Log.debug("File paths match");
							retValue = true;
						} else {
							Log.debug("File paths don't match: "+filePath+" doesn't match "+this.path);
						}
					}
				} else {
					Log.debug("File names don't match: "+file.getName()+" doesn't match "+this.name);
				}
			} catch (Exception e) {
				//swallowing exceptions
			}
			
			return retValue;
		}
		
		private File path;
		private String name;
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The owning filter is part of the hash and equality, so equal patterns in one set
			// collapse to one entry, while patterns from two filters stay distinct.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((name == null) ? 0 : new File(name).hashCode());
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			return result;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Wildcard other = (Wildcard) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!new File(name).equals(new File(other.name)))
				return false;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			return true;
		}

		private WildcardFilenameFilter getOuterType() {
			return WildcardFilenameFilter.this;
		}
		/* (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "Wildcard [path=" + path + ", name=" + name + "]";
		}
		
		
	}
}
