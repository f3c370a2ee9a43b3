/*
 * Holds the parameters of a PDF generation job: a summary and the Document of generation data,
 * which is stored under the TestData key. queueGenPDF fills both through the setters, and
 * GeneratePDFBatchJob reads them back through getGenPDFData and getSummary.
 */
package net.sysaza.automation.genpdf;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class GeneratePDFBatchJobParameter implements SerialBatchJobParameters {
    @NwDataField(key = "Summary")
    private String summary;

    @NwDataField(key = "TestData")
    private Document genPDFData;

    public Document getGenPDFData() {
        return genPDFData;
    }

    public void setGenPDFData(Document genPDFData) {
        this.genPDFData = genPDFData;
    }

    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
