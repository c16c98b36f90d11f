package com.ixtenor.techserv.tsutil.text;

	/**
	 * Updater rules for how incoming data changes are applied to the current 
	 * updater.
	 */
	public enum TextUpdateBehavior {
		
		/**
		 * Incoming text goes before the current text.
		 */
		Prepend,
		
		/**
		 * Incoming text goes after the current text.
		 */
		Append,
		
		/** Overwrites current text   */
		Replace;
	};
