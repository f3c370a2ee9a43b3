/*
 * Holds what names one attachment: owning table, owning record id and file name, plus size,
 * description and language tag. The constructor sets only the three naming fields. The nested
 * Builder starts from an all-null instance and may set any field. build hands back that same
 * instance.
 */
package net.sysaza.dataaccess.attachment;

/**
 * Names one attachment: the record that owns it (table and nwId) and the file name, with its size,
 * description and language.
 */
public class AttachmentCrossReference {

    private String owningTable;
    private String owningId;
    private String attachmentName;
    /**
     * Zero unless set through the Builder.
     */
    private int fileSize;
    private String description;
    private String languageTag;

    public AttachmentCrossReference(String owningTable, String owningId, String attachmentName) {
        this.owningTable = owningTable;
        this.owningId = owningId;
        this.attachmentName = attachmentName;
    }

    public String getOwningTable() {
        return owningTable;
    }

    public String getOwningId() {
        return owningId;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public static class Builder {
        /**
         * Each Builder holds one instance and changes it in place.
         */
        private final AttachmentCrossReference reference = new AttachmentCrossReference(null, null, null);

        public Builder setOwningTable(String owningTable) {
            reference.owningTable = owningTable;
            return this;
        }

        public Builder setOwningId(String owningId) {
            reference.owningId = owningId;
            return this;
        }

        public Builder setAttachmentName(String attachmentName) {
            reference.attachmentName = attachmentName;
            return this;
        }

        public Builder setFileSize(int fileSize) {
            reference.fileSize = fileSize;
            return this;
        }

        public Builder setDescription(String description) {
            reference.description = description;
            return this;
        }

        public Builder setLanguageTag(String languageTag) {
            reference.languageTag = languageTag;
            return this;
        }

        public AttachmentCrossReference build() {
            // Returns the instance itself, not a copy, so setter calls made on the Builder after
            // build still change the object built.
            return reference;
        }
    }
}
