/*
 * Lists a record's attachments and keeps those whose name ends in the extension and that pass the
 * caller's filter. Each kept attachment is copied into the folder, and the files are returned in
 * listing order. Both resolvers use this helper.
 */
package net.sysaza.reporting.composablereports;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.exceptions.ComposableReportErrorCode;
import net.sysaza.reporting.exceptions.NwComposableReportRuntimeException;

/**
 * Downloads the attachments of a record that have an extension.
 */
final class AttachmentDownloads {

    private AttachmentDownloads() {
    }

    static List<File> download(NwContext nwCtx, String table, String nwId, String extension, Predicate<AttachmentCrossReference> accept,
                               File folder) {
        List<File> files = new ArrayList<>();
        AttachmentService service = AttachmentService.getService();
        for (AttachmentCrossReference attachment : service.getDescriptorListing(nwCtx, table, nwId)) {
            // Only the name is lower-cased, so the extension must be passed in lower case: "PDF"
            // never matches.
            if (attachment.getAttachmentName().toLowerCase().endsWith("." + extension) && accept.test(attachment)) {
                // Names run 0_<nwId>.pdf, 1_<nwId>.pdf and so on; REPLACE_EXISTING overwrites a
                // file of the same name already in the folder.
                File file = new File(folder, files.size() + "_" + nwId + "." + extension);
                try (InputStream in = service.downloadAttachment(nwCtx, attachment)) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {
                    // An I/O failure stops the download and is rethrown unchecked; files copied
                    // before it stay in the folder.
                    throw new NwComposableReportRuntimeException(ex, ComposableReportErrorCode.COMPOSABLE_REPORT_FILE_OUTPUT_EMPTY);
                }
                files.add(file);
            }
        }
        return files;
    }
}
