/*
 * Stores attachments as plain files under a root folder: the AttachmentFolder setting, else a
 * sysaza-attachments folder in the JVM temp directory. Each file sits at
 * root/tenant/owningTable/owningId/name, and every part passes through safe so it stays one path
 * element. Upload copies a stream into place, download reads a whole file into memory, copy chains
 * the two, listing walks one record's folder, and delete removes one file. File-system failures
 * become NwRuntimeException with ATTACHMENT_IO_ERROR, and a missing file on download gives
 * ATTACHMENT_NOT_FOUND.
 */
package net.sysaza.dataaccess.attachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.NwRuntimeException;

/**
 * Keeps the attachments of records as files in the folder named by the setting AttachmentFolder:
 * one folder a tenant, owning table and owning record, holding the attachments under their names.
 */
public class AttachmentService {

    /**
     * The class keeps no state, so one shared instance serves every caller.
     */
    private static final AttachmentService SERVICE = new AttachmentService();

    public enum ErrorCode implements ErrorCodeBase {
        ATTACHMENT_NOT_FOUND("NWAT-00001"),
        ATTACHMENT_IO_ERROR("NWAT-00002");

        private final String value;

        ErrorCode(String value) {
            this.value = value;
        }

        @Override
        public String getResourceBundleKey() {
            return value;
        }

        @Override
        public String getErrorType() {
            return "attachment";
        }

        @Override
        public ErrorLogSeverity getErrorLogSeverity() {
            return ErrorLogSeverity.ERROR;
        }
    }

    public static AttachmentService getService() {
        return SERVICE;
    }

    public void uploadAttachment(NwContext nwCtx, AttachmentCrossReference reference, InputStream content) {
        Path file = file(nwCtx, reference.getOwningTable(), reference.getOwningId(), reference.getAttachmentName());
        try {
            // The tenant, table and record folders are made on the first upload to a record.
            Files.createDirectories(file.getParent());
            // REPLACE_EXISTING lets a second upload of the same name overwrite the file instead of
            // failing; the content stream is left for the caller to close.
            Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new NwRuntimeException(ex, ErrorCode.ATTACHMENT_IO_ERROR, file.toString());
        }
    }

    /**
     * The attachments of the record, by name; none when it has none.
     */
    public List<AttachmentCrossReference> getDescriptorListing(NwContext nwCtx, String owningTable, String owningId) {
        List<AttachmentCrossReference> listing = new ArrayList<>();
        Path folder = folder(nwCtx, owningTable, owningId);
        // A record with no uploads has no folder, and then the listing is empty rather than an
        // error.
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                // Only regular files are listed, sorted by path and so by name; each entry carries
                // only table, id, name and size.
                for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                    listing.add(new AttachmentCrossReference.Builder().setOwningTable(owningTable).setOwningId(owningId)
                        .setAttachmentName(file.getFileName().toString()).setFileSize((int) Files.size(file)).build());
                }
            } catch (IOException ex) {
                throw new NwRuntimeException(ex, ErrorCode.ATTACHMENT_IO_ERROR, folder.toString());
            }
        }
        return listing;
    }

    public InputStream downloadAttachment(NwContext nwCtx, AttachmentCrossReference reference) {
        Path file = file(nwCtx, reference.getOwningTable(), reference.getOwningId(), reference.getAttachmentName());
        // Checking first gives a missing file its own error code instead of an IO error from the
        // read.
        if (!Files.isRegularFile(file)) {
            throw new NwRuntimeException(ErrorCode.ATTACHMENT_NOT_FOUND, reference.getAttachmentName());
        }
        try {
            // The whole file is read into memory, so the returned stream holds no open file.
            return new ByteArrayInputStream(Files.readAllBytes(file));
        } catch (IOException ex) {
            throw new NwRuntimeException(ex, ErrorCode.ATTACHMENT_IO_ERROR, file.toString());
        }
    }

    public void copyAttachment(NwContext nwCtx, AttachmentCrossReference source, AttachmentCrossReference destination) {
        // The source stream is closed here, and the destination is written like an upload,
        // overwriting any file of that name.
        try (InputStream content = downloadAttachment(nwCtx, source)) {
            uploadAttachment(nwCtx, destination, content);
        } catch (IOException ex) {
            throw new NwRuntimeException(ex, ErrorCode.ATTACHMENT_IO_ERROR, source.getAttachmentName());
        }
    }

    public void deleteAttachment(NwContext nwCtx, AttachmentCrossReference reference, boolean keepHistory) {
        deleteAttachment(nwCtx, reference.getOwningTable(), reference.getOwningId(), reference.getAttachmentName(), keepHistory);
    }

    /**
     * Removes the attachment, when there is one. The folder keeps no history, so keepHistory
     * changes nothing.
     */
    public void deleteAttachment(NwContext nwCtx, String owningTable, String owningId, String attachmentName, boolean keepHistory) {
        Path file = file(nwCtx, owningTable, owningId, attachmentName);
        try {
            Files.deleteIfExists(file);
        } catch (IOException ex) {
            throw new NwRuntimeException(ex, ErrorCode.ATTACHMENT_IO_ERROR, file.toString());
        }
    }

    private static Path folder(NwContext nwCtx, String owningTable, String owningId) {
        // For example, with java.io.tmpdir set to /tmp and no setting, the root is
        // /tmp/sysaza-attachments.
        String root = ConfigProperties.getProperty(String.class, "AttachmentFolder", System.getProperty("java.io.tmpdir") + "/sysaza-attachments");
        // The tenant comes from the context, so each tenant gets its own subtree.
        return Path.of(root, safe(nwCtx.getTenant()), safe(owningTable), safe(owningId));
    }

    private static Path file(NwContext nwCtx, String owningTable, String owningId, String attachmentName) {
        return folder(nwCtx, owningTable, owningId).resolve(safe(attachmentName));
    }

    /**
     * A name as one path element: separators and a leading dot cannot leave the folder.
     */
    private static String safe(String name) {
        // Slashes and backslashes become "_", and a run of leading dots becomes one "_". For
        // example, "../x" becomes ".._x" and then "__x". A null name becomes the text "null".
        return String.valueOf(name).replaceAll("[/\\\\]", "_").replaceAll("^\\.+", "_");
    }
}
