/*
 * Static helpers over the AttachmentService singleton that list, copy, move, rename and delete the
 * attachments of a record identified by table and id. They also build a request for the
 * results-header table and make file names fit for S3. A copy downloads from the source context
 * and uploads a new descriptor under the destination context, optionally swapping the base name
 * while keeping the source extension. A move copies each attachment and then deletes it from the
 * source. A rename copies within the same record under the new name and then deletes the old one.
 * The class cannot be instantiated.
 */
package net.sysaza.automation;

import java.io.InputStream;
import java.util.List;

import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.nwcontext.NwContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class AutomationAttachmentUtils {

    public static List<AttachmentCrossReference> getAttachments(NwContext nwCtx, String table, String id) {
        return AttachmentService.getService().getDescriptorListing(nwCtx, table, id);
    }

    public static void copyAttachments(NwContext sourceContext, NwContext destinationContext, String sourceTable,
            String destinationTable, String sourceNwId, String destinationNwId, String newName) {
        // Every listed attachment receives the same newName, so only their extensions tell the
        // resulting names apart.
        List<AttachmentCrossReference> attachments = getAttachments(sourceContext, sourceTable, sourceNwId);
        for (AttachmentCrossReference attachment : attachments) {
            copyAttachment(sourceContext, destinationContext, attachment, destinationTable,
                    destinationNwId, newName);
        }
    }
    
    public static void copyAttachment(NwContext sourceContext, NwContext destinationContext,
            AttachmentCrossReference sourceAttachment, String destinationTable, String destinationNwId) {
        copyAttachment(sourceContext, destinationContext, sourceAttachment, destinationTable, destinationNwId, null);
    }
    
    public static void copyAttachment(NwContext sourceContext, NwContext destinationContext,
            AttachmentCrossReference sourceAttachment, String destinationTable, String destinationNwId, String newName) {
    	
		String sourceAttachmentName = sourceAttachment.getAttachmentName();
		// The extension comes without its dot, e.g. "report.pdf" gives "pdf".
		String extension = FilenameUtils.getExtension(sourceAttachmentName);

        String attachmentName;
        // With newName "summary", "report.pdf" becomes "summary.pdf". A source with no extension
        // gives "summary." with a trailing dot. A null or empty newName keeps the source name.
        if (StringUtils.isNotEmpty(newName)) {
        	attachmentName = newName + '.' + extension;
        } else {
        	attachmentName = sourceAttachmentName;
        }
        
        // Table and id come from the destination. The file size is taken from the source
        // descriptor, not measured from the stream.
        AttachmentCrossReference attachmentRequest = new AttachmentCrossReference.Builder()
                .setAttachmentName(attachmentName)
                .setOwningTable(destinationTable)
                .setOwningId(destinationNwId)
                .setFileSize(sourceAttachment.getFileSize())
                .build();

        AttachmentService service = AttachmentService.getService();
        // The download uses the source context and the upload uses the destination context, so the
        // two sides may be different contexts.
        InputStream inputStream = service.downloadAttachment(sourceContext, sourceAttachment);
        service.uploadAttachment(destinationContext, attachmentRequest, inputStream);
    }
    
    public static void moveAttachments(NwContext sourceContext, NwContext destinationContext, String sourceTable,
            String destinationTable, String sourceNwId, String destinationNwId, String newName) {
        List<AttachmentCrossReference> attachments = getAttachments(sourceContext, sourceTable, sourceNwId);
        for (AttachmentCrossReference attachment : attachments) {
            copyAttachment(sourceContext, destinationContext, attachment, destinationTable,
                    destinationNwId, newName);
            // The delete runs only after that attachment's copy returns. If a copy throws, that
            // attachment and those after it stay on the source record.
            AttachmentService.getService().deleteAttachment(sourceContext, attachment, false);
        }
    }

    /**
     * Each attachment keeps its own extension. With newName "final", "a.pdf" and "b.png" become
     * "final.pdf" and "final.png".
     */
    public static void renameAllAttachments(NwContext nwCtx, String table, String nwId, String newName) {
        List<AttachmentCrossReference> attachments = getAttachments(nwCtx, table, nwId);
        for (AttachmentCrossReference attachment : attachments) {
            String sourceAttachmentName = attachment.getAttachmentName();
            renameAttachment(nwCtx, table, nwId, sourceAttachmentName, newName);
        }
    }

    public static void renameAttachment(NwContext nwCtx, String table, String nwId, String oldName, String newName) {
    	String extension = FilenameUtils.getExtension(oldName);

        String attachmentName;
        if (StringUtils.isNotEmpty(newName)) {
        	attachmentName = newName + '.' + extension;
        } else {
        	attachmentName = oldName;
        }

        // Nothing happens when the computed name equals the old one, e.g. an empty newName, or
        // "doc" applied to "doc.txt".
        if (StringUtils.equals(attachmentName, oldName)) {
            return;
        }
        AttachmentCrossReference source = new AttachmentCrossReference(table, nwId, oldName);
        AttachmentCrossReference destination = new AttachmentCrossReference(table, nwId, attachmentName);
        AttachmentService service = AttachmentService.getService();
        // Copy before delete, so the content exists under the new name before the old name is
        // removed.
        service.copyAttachment(nwCtx, source, destination);
        service.deleteAttachment(nwCtx, table, nwId, oldName, false);
    }

    public static void deleteAttachment(NwContext nwCtx, String table, String nwId, String attachmentName) {
        AttachmentService.getService().deleteAttachment(nwCtx, table, nwId, attachmentName, false);
    }
    
    /**
     * The owning table is always NWATTestResultsHeader. The file name doubles as the description.
     */
    public static AttachmentCrossReference buildAttachmentReq(String nwID,String nwFileName,int size) {
        return new AttachmentCrossReference
                .Builder()
                .setAttachmentName(nwFileName)
                .setOwningTable("NWATTestResultsHeader")
                .setOwningId(nwID)
                .setFileSize(size)
                .setDescription(nwFileName)
                .build();
    }

    public static String escapeFilenameForS3(String filename) {
        // Each character outside letters, digits and ! _ - . * ' ( ) becomes an underscore, e.g.
        // "my file#1.txt" becomes "my_file_1.txt".
        filename = filename.replaceAll("[^A-Za-z0-9!_\\-.*'()]", "_");
        
        // handel file name longer thean 200 chars.
        int extLoc = filename.lastIndexOf('.');
        if (extLoc >= 0) {
            // Guarantee extension is intact, shorten base name if needed
            String extension = filename.substring(extLoc);
            // Truncation keeps the extension: a 250-character base with ".log" is cut to 196
            // characters plus ".log", for 200 in total. Shorter names are left unchanged.
            filename = filename.substring(0, Math.min(extLoc, 200 - extension.length())) + extension;
        } else if (filename.length() > 200) {
            // With no dot, anything past 200 characters is dropped.
            filename = filename.substring(0, 200);
        }
        
        return filename;
    }
    
    private AutomationAttachmentUtils() {};

}
