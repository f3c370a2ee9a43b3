/*
 * Builds HTML test-result fragments through TestResultFormatter. The fluent setters store the
 * action number, message mode, checked-message count and processed expression list, and
 * getFormattedHtml reads them to build one "Action N" section: a summary subsection holding one
 * result item per expression, each rendered by LogicBlockExpressionFormatter.
 * buildUncheckedMessageHtml is independent of that state and renders a single error message that
 * was not validated.
 */
package net.sysaza.logicblocktestharness;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.automation.TestResultFormatter;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * LogicBlockTestResultFormatter formats test results as HTML
 */
public class LogicBlockTestResultFormatter
{
	private int actionNumber = 0;
	private int numCheckedMessages = 0;
	/**
	 * Chooses the message-search summary wording, and is also passed to every expression
	 * formatter.
	 */
	private boolean messageResult = false;
	private List<Document> formattedPles;
	
	private final static String ERROR_MESSAGE_NOT_VALIDATED = "Error Message Not Validated";
	private final static String THROWN_FROM = "Set in ";
	
	public LogicBlockTestResultFormatter setAction(int actionNumber)
	{
		this.actionNumber = actionNumber;
		return this;
	}
	
	public LogicBlockTestResultFormatter setMessageResult(boolean isMessageResult)
	{
		messageResult = isMessageResult;
		return this;
	}
	
	public LogicBlockTestResultFormatter setNumMessagesChecked(int numMessages)
	{
		numCheckedMessages = numMessages;
		return this;
	}
	
	public LogicBlockTestResultFormatter setPleList(List<Document> ples)
	{
		formattedPles = ples;
		return this;
	}
	
	public String getFormattedHtml()
	{
		// A null list is treated as empty, so with message mode off the summary reads "0
		// expressions failed." and no items are added.
		if (formattedPles == null) formattedPles = new ArrayList<>();
		
		TestResultFormatter resultFormatter = new TestResultFormatter();
		String summary;
		
		if (messageResult)
		{
			summary = "No message found matching condition. ";
			// Only a count of exactly one takes the singular; zero gives "0 messages checked."
			if (numCheckedMessages == 1)
			{
				summary += numCheckedMessages + " message checked.";
			}else
			{
				summary += numCheckedMessages + " messages checked.";
			}
			
			// This extra line is added only in message mode, and only when no expressions were
			// supplied.
			if (formattedPles.isEmpty())
				summary += "<br>No partially matching message.";
		}else
		{
			if (formattedPles.size() == 1)
			{
				
				summary = formattedPles.size() + " expression failed.";
			}else
			{
				summary = formattedPles.size() + " expressions failed.";
			}
		}
		
		TestResultFormatter.Section actionSection = new TestResultFormatter.Section("Action " + actionNumber);
		TestResultFormatter.SubSection subSection = new TestResultFormatter.SubSection(summary);
		
		// Each expression becomes one result item, in list order, under the summary subsection.
		for (Document ple : formattedPles)
		{
			LogicBlockExpressionFormatter formattedExpression = 
					LogicBlockExpressionFormatter.buildFromProcessedLogicExpression(ple, messageResult);
			
			TestResultFormatter.ResultItem item = new TestResultFormatter.ResultItem(formattedExpression.getFormattedSummary(),
					formattedExpression.getFormattedTable());
			
			subSection.addSubSection(item);
		}
		
		actionSection.addSubSection(subSection);
		resultFormatter.addSection(actionSection);
		
		return resultFormatter.build();
	}
	
	public String buildUncheckedMessageHtml(FormattedErrorMessage uncheckedMessage)
	{
		String messageDataItemName;
		
		try 
		{
			// A missing DataItemName yields an empty heading; if the conversion throws, the
			// heading becomes "Set in " plus the logic block name.
			messageDataItemName = NwDataUtils.objectToDocument(uncheckedMessage).get("DataItemName", "");
		} catch (NwException nwEx) 
		{
			messageDataItemName = THROWN_FROM + uncheckedMessage.getLogicBlockName();
		}
		
		TestResultFormatter.Section messageSection = new TestResultFormatter.Section(ERROR_MESSAGE_NOT_VALIDATED);
		TestResultFormatter.SubSection subSection = new TestResultFormatter.SubSection(messageDataItemName);
		
		messageSection.addSubSection(subSection);
		// The detail table is left empty because only the message text is shown.
		subSection.addSubSection(new TestResultFormatter.ResultItem(uncheckedMessage.getErrorMessage(), ""));
		
		return new TestResultFormatter().addSection(messageSection).build();
	}
}
