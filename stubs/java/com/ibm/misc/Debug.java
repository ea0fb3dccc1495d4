/*
 * Stand-in for the Java install's debug switch: an instance when the
 * java.security.debug property names the option, else null.
 */
package com.ibm.misc;

public class Debug {

	public static Debug getInstance(String option) {
		String names = System.getProperty("java.security.debug");
		return names != null && names.contains(option) ? new Debug() : null;
	}
}
