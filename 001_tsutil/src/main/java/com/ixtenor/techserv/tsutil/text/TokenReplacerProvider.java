package com.ixtenor.techserv.tsutil.text;

/**
 * Defines a class that has the ability to provide a token replacer instance
 * based on some internal properties.
 *
 */
public interface TokenReplacerProvider<T extends BaseTokenReplacer> {
	/**
	 * Each provider supplies its own replacer and may throw while creating it.
	 */
	public T getTokenReplacer() throws Exception;
}
