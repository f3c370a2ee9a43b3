package net.sysaza.reporting.executions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

/**
 * Ties a report run to a business record named by the report parameters BusinessDataTable and
 * BusinessDataNwId. When that record already holds an output in every locale of the run, those
 * outputs are the run's outputs and the report is not run again; else the run's outputs are
 * attached to the record afterwards. Without the two parameters nothing is done.
 */
@NwDataEnabled
public class ReportBusinessDataAttachmentHandler {

    @NwDataField(key = "BusinessDataTable")
    private String businessDataTable;

    @NwDataField(key = "BusinessDataNwId")
    private String businessDataNwId;

    @NwDataField(key = "ReportExecutionId")
    private String reportExecutionId;

    @NwDataField(key = "LanguageTags")
    private List<String> languageTags;

    @NwDataField(key = "PreExistingAttachments")
    private List<String> preExistingAttachments;

    public ReportBusinessDataAttachmentHandler() {
    }

    public ReportBusinessDataAttachmentHandler(Document reportParameters, String reportExecutionId, Set<Locale> locales) {
        this.businessDataTable = reportParameters.get("BusinessDataTable") instanceof String
                                 ? reportParameters.getString("BusinessDataTable") : null;
        this.businessDataNwId = reportParameters.get("BusinessDataNwId") instanceof String
                                ? reportParameters.getString("BusinessDataNwId") : null;
        this.reportExecutionId = reportExecutionId;
        this.languageTags = locales.stream().map(Locale::toLanguageTag).sorted().collect(Collectors.toList());
    }

    private boolean isBoundToRecord() {
        return StringUtils.isNoneEmpty(businessDataTable, businessDataNwId);
    }

    /**
     * True when the business record holds an output in every locale; those outputs are then
     * copied onto the execution.
     */
    public boolean processPreReportAttachment(NwContext nwCtx) {
        if (!isBoundToRecord() || languageTags.isEmpty()) {
            return false;
        }
        List<AttachmentCrossReference> existing = AttachmentService.getService()
                                                                   .getDescriptorListing(nwCtx, businessDataTable, businessDataNwId);
        List<String> found = new ArrayList<>();
        for (String tag : languageTags) {
            existing.stream().filter(att -> tag.equals(att.getLanguageTag())).forEach(att -> found.add(att.getAttachmentName()));
            if (existing.stream().noneMatch(att -> tag.equals(att.getLanguageTag()))) {
                return false;
            }
        }
        preExistingAttachments = found;
        populatePreExistingAttachments(nwCtx, AttachmentService.getService());
        return true;
    }

    /**
     * Copies the business record's outputs found before the run onto the execution, when there
     * are any.
     */
    public void populatePreExistingAttachments(NwContext nwCtx, AttachmentService attachmentService) {
        if (preExistingAttachments == null) {
            return;
        }
        for (String name : preExistingAttachments) {
            attachmentService.copyAttachment(nwCtx, new AttachmentCrossReference(businessDataTable, businessDataNwId, name),
                                             new AttachmentCrossReference(ReportDbConstants.REPORT_EXECUTIONS_TABLE,
                                                                          reportExecutionId, name));
        }
    }

    /**
     * Attaches the run's outputs to the business record, unless they came from it.
     */
    public void processPostReportAttachment(NwContext nwCtx) {
        if (!isBoundToRecord() || preExistingAttachments != null) {
            return;
        }
        AttachmentService service = AttachmentService.getService();
        for (AttachmentCrossReference output : service.getDescriptorListing(nwCtx, ReportDbConstants.REPORT_EXECUTIONS_TABLE,
                                                                            reportExecutionId)) {
            service.copyAttachment(nwCtx, output, new AttachmentCrossReference(businessDataTable, businessDataNwId,
                                                                               output.getAttachmentName()));
        }
    }
}
