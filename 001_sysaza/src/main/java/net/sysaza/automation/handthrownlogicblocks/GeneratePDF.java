/*
 * Hands the input record to the PDF batch service queue with a label built from
 * GENERATE_PDF_SUMMARY and the record's contentNodeId, then returns an empty output.
 */
package net.sysaza.automation.handthrownlogicblocks;

import net.sysaza.dataaccess.GeneratePDFBatchService;
import net.sysaza.dataaccess.logicblocks.executor.LogicBlockBase;
import net.sysaza.generatepdf.GeneratePDFKeys;
import net.sysaza.logicblocks.lbcaller.LogicBlockInput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutput;
import net.sysaza.logicblocks.lbcaller.LogicBlockOutputDefault;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

public class GeneratePDF extends LogicBlockBase {

	@Override public @NonNull LogicBlockOutput execute(LogicBlockInput logicBlockInput) throws NwException {

		final Document INDOC = logicBlockInput.getInputRecordData();
		final NwContext nwCtx = this.getNwContext();
		final GeneratePDFBatchService generatePDFBatchService = GeneratePDFBatchService.getService();

		// For example, a contentNodeId of "N1" gives the label "Generate PDF Summary N1". If the
		// field is absent, getString returns null and String.format writes "null".
		generatePDFBatchService.queueGenPDF(nwCtx, INDOC,
			String.format(GeneratePDFKeys.GENERATE_PDF_SUMMARY,
			INDOC.getString("contentNodeId")));

		// No output record data is set here, unlike blocks that pass the input on.
		return new LogicBlockOutputDefault.Builder().build();
	}
}
