package net.sysaza.reporting.composablereports;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.bson.Document;

/**
 * A report run for each driver record; its inputs ({inputName, inputType, inputValue}) give the
 * report's parameters.
 */
@NwDataEnabled
public class ComposableSectionElementReport extends ComposableSectionElement {

    @NwDataField(key = "reportName", required = true)
    private String reportName;

    @NwDataField(key = "inputs")
    private List<Document> inputs;

    public String getReportName() {
        return reportName;
    }

    public List<Document> getInputs() {
        return inputs == null ? new ArrayList<>() : inputs;
    }
}
