/*
 * Stand-in for the JDK's com.ibm.misc.Debug switch: an instance when the
 * java.security.debug property names the option, else null.
 */
package com.ibm.misc;

public final class Debug {

    public static Debug getInstance(String option) {
	String names = System.getProperty("java.security.debug");
	return names != null && names.contains(option) ? new Debug() : null;
    }
}
