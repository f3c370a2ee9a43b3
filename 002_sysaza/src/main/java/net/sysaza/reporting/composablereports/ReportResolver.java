/*
 * Fetches the attachments of one report execution record that have the requested extension,
 * keeping those in the set language or with no language.
 */
package net.sysaza.reporting.composablereports;

import java.io.File;
import java.util.List;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportDbConstants;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

/**
 * A part made by a dependent report execution: its output in the language.
 */
@NwDataEnabled
public class ReportResolver implements ComposableReportResolver {

    @NwDataField(key = "ReportExecutionId")
    private String reportExecutionId;

    @NwDataField(key = "LanguageTag")
    private String languageTag;

    public ReportResolver() {
    }

    public ReportResolver(String reportExecutionId, String languageTag) {
        this.reportExecutionId = reportExecutionId;
        this.languageTag = languageTag;
    }

    @Override
    public List<File> resolve(NwContext nwCtx, String extension, File folder) {
        // An attachment with no language tag is kept; a tagged one is kept only when its tag
        // equals languageTag exactly, so a null languageTag keeps only untagged ones.
        return AttachmentDownloads.download(nwCtx, ReportDbConstants.REPORT_EXECUTIONS_TABLE, reportExecutionId, extension,
                                            att -> att.getLanguageTag() == null || att.getLanguageTag().equals(languageTag), folder);
    }
}
