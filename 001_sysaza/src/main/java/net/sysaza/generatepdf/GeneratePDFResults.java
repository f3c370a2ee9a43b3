/*
 * Builds the results document for one PDF generation job, keeping the context, job number and
 * start time alongside it.
 */
package net.sysaza.generatepdf;

import java.time.ZonedDateTime;
import java.util.ArrayList;

import net.sysaza.nwcontext.NwContext;

import org.bson.Document;

public class GeneratePDFResults {
	private final NwContext nwCtx;
	private int jobNumber;
	private Document resultsDoc;
	private ZonedDateTime startDate;

	/**
	 * Each instance starts with an NWATDebugDoc sub-document that holds an empty ResultErrors
	 * list. Code that records errors can therefore fetch the list without creating it first.
	 */
	public GeneratePDFResults(final NwContext nwContext) {
		this.nwCtx = nwContext;
		this.resultsDoc = new Document();
		final Document debugDoc = new Document();
		debugDoc.put(GeneratePDFKeys.RESULT_ERRORS, new ArrayList<String>());
		this.resultsDoc.put(GeneratePDFKeys.RESULT_DEBUG_DOC, debugDoc);
	}

	public void setJobNumber(final int jobNumber) {
		this.jobNumber = jobNumber;
	}

	Document getResultsDoc() {
		return this.resultsDoc;
	}

	public void setStartDate(final ZonedDateTime startDate) {
		this.startDate = startDate;
	}
}
