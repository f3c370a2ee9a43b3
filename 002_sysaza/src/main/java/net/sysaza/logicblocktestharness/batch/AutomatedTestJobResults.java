/*
 * Carries a test run's results document, under the TestResults key, as the results object of
 * automated test batch jobs.
 */
package net.sysaza.logicblocktestharness.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

@NwDataEnabled
public class AutomatedTestJobResults implements BatchJobResults {

    @NwDataField(key = "TestResults")
    private Document results;

    public void setResults(Document results) {
        this.results = results;
    }

    public Document getResults() {
        return results;
    }

}
