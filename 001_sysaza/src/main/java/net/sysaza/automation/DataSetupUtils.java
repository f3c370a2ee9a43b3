/*
 * A final class with a private constructor and no members.
 */
package net.sysaza.automation;

public final class DataSetupUtils {
	private DataSetupUtils() {}
}
