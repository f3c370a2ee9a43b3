package net.sysaza.reportautotest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sysaza.automation.TestResultFormatter;
import net.sysaza.automation.TestResultTableFormatter;

/**
 * Collects mismatches between a golden report and a generated report, then renders them in one
 * pass. Content mismatches are grouped by page, then by band.
 */
public class ReportAutoTestResultFormatter
{
	private final Set<ReportAutoTestValidationOptions> validationOptions;
	/**
	 * Shared across calls, so each call to getFormattedResult adds its sections to this same
	 * formatter again.
	 */
	private final TestResultFormatter resultFormatter = new TestResultFormatter();
	
	/**
	* Creates a formatter that reports the fields selected by the given validation options
	*
	* @param validationOptions
	*/
	public ReportAutoTestResultFormatter(Set<ReportAutoTestValidationOptions> validationOptions)
	{
		this.validationOptions = validationOptions;
	}
	
	/**
	 * Keyed by page number alone. A page missing from several bands, or reported from both sides,
	 * keeps only the last entry, because put replaces it.
	 */
	Map<Integer, FailedResult> missingPages = new HashMap<>();
	/**
	 * Keyed by band name, so the last report for a band replaces any earlier one.
	 */
	Map<String, FailedResult> missingBands = new HashMap<>();
	/**
	 * Page -> band -> failures, with each list kept in the order items were added.
	 */
	Map<Integer, Map<String, List<FailedResult>>> failedContentItems = new HashMap<>();
	
	/**
	 * Adds a content item that does not match between the Golden Report and Generated Report
	 * @param expected Golden Report Content Item
	 * @param actual Generated Report Content Item
	 */
	public void addFailedContentItem(ContentItem expected, ContentItem actual)
	{
		int page = expected.getPage();
		String band = expected.getBand();
		
		Map<String, List<FailedResult>> bandMap = failedContentItems.computeIfAbsent(page, k -> new HashMap<>());
		List<FailedResult> failedResults = bandMap.computeIfAbsent(band, k -> new ArrayList<>());
		failedResults.add(new FailedResult(expected, actual, validationOptions));
	}
	
	/**
	 * Adds a Missing Content Item
	 * @param missingItem The Content Item which is present in One Report, but not the other. Use Golden Report content item if item is missing from Generated Report
	 * and Generated Report content item if missing from Golden Report
	 * @param missingFromActual True if missing from Generated Report, false if missing from Golden Report
	 */
	public void addMissingContentItem(ContentItem missingItem, boolean missingFromActual)
	{
		int page = missingItem.getPage();
		String band = missingItem.getBand();
		
		Map<String, List<FailedResult>> bandMap = failedContentItems.computeIfAbsent(page, k -> new HashMap<>());
		List<FailedResult> failedResults = bandMap.computeIfAbsent(band, k -> new ArrayList<>());
		failedResults.add(new FailedResult(missingItem, validationOptions, missingFromActual));
	}
	
	/**
	 * Adds a missing PAGE
	 * @param missingPageNumber The Page Number that is present in One Report, but not the other
	 * @param missingFromActual True if missing from Generated Report, false if missing from Golden Report
	 */
	public void addMissingPage(int missingPageNumber, boolean missingFromActual)
	{
		missingPages.put(missingPageNumber, new FailedResult(missingPageNumber, missingFromActual));
	}
	
	/**
	 * Adds a missing BAND
	 * @param missingBandName The BAND Name that is present in One Report, but not the other
	 * @param missingFromActual True if missing from Generated Report, false if missing from Golden Report
	 */
	public void addMissingBand(String missingBandName, boolean missingFromActual)
	{
		missingBands.put(missingBandName, new FailedResult(missingBandName, missingFromActual));
	}
	
	/**
	 * Returns a formatted String representing the results of the Report Auto Test Comparison.
	 * @return
	 */
	public String getFormattedResult()
	{
		// These are HashMaps, so pages and bands come out in hash order, not sorted order. Content
		// mismatches always print before missing bands and missing pages.
		for(var pageEntry : failedContentItems.entrySet())
		{
			TestResultFormatter.Section section = new TestResultFormatter.Section("Page " + pageEntry.getKey());
			
			for(var bandEntry : pageEntry.getValue().entrySet())
			{
				TestResultFormatter.SubSection subSection = new TestResultFormatter.SubSection("Section: " + bandEntry.getKey());
				
				for(FailedResult failedResult : bandEntry.getValue())
				{
					TestResultFormatter.ResultItem resultItem = new TestResultFormatter.ResultItem(failedResult.getSummary(), failedResult.getTable());
					subSection.addSubSection(resultItem);
				}
				
				section.addSubSection(subSection);
			}
			
			resultFormatter.addSection(section);
		}
		
		for(var missingBand : missingBands.entrySet())
		{
			TestResultFormatter.Section section = new TestResultFormatter.Section("Section: " + missingBand.getKey());			
			TestResultFormatter.SubSection subSection = new TestResultFormatter.SubSection(missingBand.getValue().getSummary());
			section.addSubSection(subSection);
			resultFormatter.addSection(section);
		}
		
		for(var missingPage : missingPages.entrySet())
		{
			TestResultFormatter.Section section = new TestResultFormatter.Section("Page " + missingPage.getKey());			
			TestResultFormatter.SubSection subSection = new TestResultFormatter.SubSection(missingPage.getValue().getSummary());
			section.addSubSection(subSection);
			resultFormatter.addSection(section);
		}
		
		return resultFormatter.build();
	}
	
	/**
	 * Holds either a comparison table, or only a summary for a missing page or band. A summary
	 * that was never set reads as an empty string.
	 */
	private static class FailedResult
	{
		private final TestResultTableFormatter table = new TestResultTableFormatter();
		private String summary;
		
		/**
		 * Leaves summary null, so getSummary returns an empty string for a plain mismatch.
		 */
		public FailedResult(ContentItem expected, ContentItem actual, Set<ReportAutoTestValidationOptions> validationOptions)
		{
			table.addColumn("");
			table.addColumn("Expected");
			table.addColumn("Actual");
			
			addHighlightedNonMatchingRow("Type", expected.getContentType(), actual.getContentType());
			
			// The value row shows when either MODEL or LABEL is selected.
			if(validationOptions.contains(ReportAutoTestValidationOptions.MODEL) || validationOptions.contains(ReportAutoTestValidationOptions.LABEL))
			{
				addHighlightedNonMatchingRow("Value", expected.getValue(), actual.getValue());
			}
			
			if(validationOptions.contains(ReportAutoTestValidationOptions.POSITIONAL))
			{
				addHighlightedNonMatchingRow("X Position", String.valueOf(expected.getX()), String.valueOf(actual.getX()));
				addHighlightedNonMatchingRow("Y Position", String.valueOf(expected.getY()), String.valueOf(actual.getY()));
				addHighlightedNonMatchingRow("Width", String.valueOf(expected.getWidth()), String.valueOf(actual.getWidth()));
				addHighlightedNonMatchingRow("Height", String.valueOf(expected.getHeight()), String.valueOf(actual.getHeight()));
			}
		}
		
		public FailedResult(ContentItem missingItem, Set<ReportAutoTestValidationOptions> validationOptions, boolean missingFromActual)
		{
			if(missingFromActual)
			{
				summary = "Missing content item in report";
			}
			else
			{
				summary = "Extra content item in report";
			}
				
			table.addColumn("");
			table.addColumn("Content Item");
			
			table.addRow("Type", missingItem.getContentType());
			
			if(validationOptions.contains(ReportAutoTestValidationOptions.MODEL) || validationOptions.contains(ReportAutoTestValidationOptions.LABEL))
			{
				table.addRow("Value", missingItem.getValue());
			}
			
			if(validationOptions.contains(ReportAutoTestValidationOptions.POSITIONAL))
			{
				table.addRow("X Position", String.valueOf(missingItem.getX()));
				table.addRow("Y Position", String.valueOf(missingItem.getY()));
				table.addRow("Width", String.valueOf(missingItem.getWidth()));
				table.addRow("Height", String.valueOf(missingItem.getHeight()));
			}
		}
		
		/**
		 * The table stays empty here; only the summary is rendered for missing pages and bands.
		 */
		public FailedResult(int missingPageNumber, boolean missingFromActual)
		{
			if(missingFromActual)
			{
				summary = "Generated report does not contain page " + missingPageNumber;
			}
			else
			{
				summary = "Golden report does not contain page " + missingPageNumber;
			}
		}
		
		public FailedResult(String missingBand, boolean missingFromActual)
		{
			if(missingFromActual)
			{
				summary = "Generated report does not contain section " + missingBand;
			}
			else
			{
				summary = "Golden report does not contain section " + missingBand;
			}
		}
		
		public String getSummary()
		{
			if(summary == null)
			{
				return "";
			}
			else
			{
				return summary;
			}
		}
		
		public String getTable()
		{
			return table.build();
		}
		
		/**
		 * Highlights both cells when the values differ, and null counts as a value. For example,
		 * "10" vs "12" is highlighted, "10" vs null is highlighted, and null vs null is not.
		 */
		private void addHighlightedNonMatchingRow(String rowTitle, String expectedValue, String actualValue)
		{
			if(	(expectedValue != null && !expectedValue.equals(actualValue)) ||
				(expectedValue == null && actualValue != null)
			)
			{
				table.addRow(
						rowTitle,
						TestResultTableFormatter.highlight(expectedValue),
						TestResultTableFormatter.highlight(actualValue)
					);
			}
			else
			{
				table.addRow(
						rowTitle, 
						expectedValue,
						actualValue
					);
			}
		}
	}
}
