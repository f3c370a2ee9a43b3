/*
 * Holds the record keys, table and field names and message texts shared by the PDF generation
 * code.
 */
package net.sysaza.generatepdf;

public class GeneratePDFKeys {
	/**
	 * These package-private constants can be read only inside this package, for example by
	 * GeneratePDFResults.
	 */
	static final String CONTENT_NODE_ID = "contentNodeId";
	static final String NWTOKEN = "NWToken";
	static final String GENERATED_CONTENT_TABLE = "GeneratedContent";
	static final String GENERATED_CONTENT_FIELD = "GeneratedContentItemId";
	static final String GENERATED_CONTENT_DATE = "GeneratedContentDateTime";
	static final String GENERATED_CONTENT_PAGE_COUNT = "GeneratedContentPageCount";
	static final String RESULT_DEBUG_DOC = "NWATDebugDoc";
	static final String RESULT_ERRORS = "ResultErrors";
	static final String GENERATED_CONTENT_KEY = "NWATTestSuiteName";
	static final String GEN_PDF_NAME = "GENPDF";
	static final String NAME = "Name";
	static final String SUMMARY = "Summary";
	static final String GEN_PDF_ERROR = "Generate PDF Error: ";

	/**
	 * Format pattern with one %s slot for a content node id, so "N1" becomes "Generate PDF Summary
	 * N1".
	 */
	public static final String GENERATE_PDF_SUMMARY = "Generate PDF Summary %s";
	public static final String GENERATE_PDF_MESSAGE = "generatepdfmessage";
	public static final String GENERATE_PDF_FAILED = "PDF Generation Failed: ";

	/**
	 * The private constructor keeps the class a pure holder of constants.
	 */
	private GeneratePDFKeys() {
		// This class is designed for the system, so there should be no need to instantiate.
	}
}
