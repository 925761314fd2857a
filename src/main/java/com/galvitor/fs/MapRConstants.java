package com.galvitor.fs;

/**
 * Constants and holders shared by the MapRFS classes.
 */
public interface MapRConstants {

	/**
	 * Carries an errno value out of a call whose result is something else.
	 */
	public static class ErrorValue {
		public int error;
	}
}
