package net.sysaza.reporting.composablereports;

import java.util.ArrayList;
import java.util.List;

import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.sys.NwSysDataUtilsException;

import org.bson.Document;

/**
 * A section of a composable report: its elements, repeated for each driver record.
 */
@NwDataEnabled
public class ComposableReportSection {

    @NwDataField(key = "sectionElements")
    private List<Document> sectionElements;

    public ComposableReportSection() {
    }

    /**
     * The elements, each read as the class of its elementType; elements of other types are left
     * out.
     */
    public List<ComposableSectionElement> getSectionElements() throws NwSysDataUtilsException {
        List<ComposableSectionElement> elements = new ArrayList<>();
        if (sectionElements != null) {
            for (Document element : sectionElements) {
                if ("report".equals(element.getString("elementType"))) {
                    elements.add(NwDataUtils.documentToObject(ComposableSectionElementReport.class, element));
                } else if ("attachment".equals(element.getString("elementType"))) {
                    elements.add(NwDataUtils.documentToObject(ComposableSectionElementAttachment.class, element));
                }
            }
        }
        return elements;
    }
}
