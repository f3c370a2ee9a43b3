/*
 * Wraps the merge driver's result document as the job results, stored under the key Results.
 */
package net.sysaza.customization.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public class CustomizationMergeBatchJobResults implements BatchJobResults {
    @NwDataField(key = "Results")
    private Document results;

    public void setResults(Document results) {
        this.results = results;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if called before setResults has supplied a document.
        return "Results: " + this.results.toJson();
    }
}
