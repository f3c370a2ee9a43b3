/*
 * Checks that a test action document carries each required header field and throws for the first
 * one that is absent, null or empty. validateTestAction is the public entry and delegates only to
 * the header check.
 */
package net.sysaza.automation.TestActionValidations;

import java.util.Arrays;
import java.util.List;

import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class TestActionValidator
{
	/**
	 * Fields are checked in list order, so when both are missing the error names ApplicationName.
	 */
	private final static List<String> REQUIRED_HEADER_FIELDS = Arrays.asList("ApplicationName",
			"NWATEnvironmentType");
	private Document testActionDoc;

	public TestActionValidator(Document testAction)
	{
		this.testActionDoc = testAction;
	}

	public void validateTestAction() throws NwException
	{
		validateTestActionHeader();
	}

	private void validateTestActionHeader() throws NwException
	{
		for (String requiredField : REQUIRED_HEADER_FIELDS)
		{
			if (fieldIsMissing(requiredField))
			{
				throw new NwSysAutomationException(NwSysAutomationException.ErrorCode.MISSING_REQUIRED_HEADER_FIELD,
						requiredField);
			}
		}
	}

	private boolean fieldIsMissing(String field)
	{
		// getString returns null for an absent key, and StringUtils.isEmpty treats null and ""
		// alike, so both count as missing. A non-string value makes getString throw a
		// ClassCastException instead.
		return StringUtils.isEmpty(testActionDoc.getString(field));
	}
}
