/*
 * Wraps the Document from the PDF processor, or the placeholder used when none was produced,
 * stored under TestResults. getName and getSummary read its Name and Summary strings, so
 * setGeneratedPDFInfo must run first.
 */
package net.sysaza.automation.genpdf;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public class GeneratePDFBatchJobResults implements BatchJobResults {

    @NwDataField(key = "TestResults")
    private Document generatedPDFInfo;

    public void setGeneratedPDFInfo(Document generatedPDFInfo) {
        this.generatedPDFInfo = generatedPDFInfo;
    }

    public String getName() {
        return generatedPDFInfo.getString("Name");
    }

    public String getSummary() {
        return generatedPDFInfo.getString("Summary");
    }

}
