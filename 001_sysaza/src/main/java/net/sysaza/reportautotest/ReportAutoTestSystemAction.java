/*
 * Lists the system actions. An action can be parsed from a name or from a document's
 * NWATRSystemAction field.
 */
package net.sysaza.reportautotest;

import org.bson.Document;

public enum ReportAutoTestSystemAction
{
	/**
	 * Import .rui files
	 */
	IMPORT_RUI,
	
	GEN_GOLDEN,
	GEN_GOLDEN_ATTACHMENT,
	SAVE_SILVER,
	DISCARD_SILVER,
	
	/**
	 * run ReportAutoTestExecution(s)
	 */
	RUN
	;

	private static final String KEY = "NWATRSystemAction";

	/**
	 * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
	 * null.
	 */
	public static ReportAutoTestSystemAction getAction(String action)
	{
		return ReportAutoTestSystemAction.valueOf(action);
	}

	public static ReportAutoTestSystemAction getAction(Document doc)
	{
		return ReportAutoTestSystemAction.valueOf(doc.getString(KEY));
	}
}
