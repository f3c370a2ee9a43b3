/*
 * Holds the inputs of a customization merge job: a stored merge id or an inline merger object,
 * plus summary text. The merger object has no data annotation of its own. Before serialization, a
 * hook copies it into the MergerDoc document field, and after deserialization, another hook turns
 * that document back into the object, so the running job gets the object the caller submitted.
 */
package net.sysaza.customization.batch;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.customization.mergeutility.object.MergerObject;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;
import net.sysaza.utilities.data.NwDataUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class CustomizationMergeBatchJobParameters implements SerialBatchJobParameters {
    /**
     * Set by the submit service and by CustomizationMergeBatchJob.updateSummary, and getSummary
     * returns it exactly as stored.
     */
    private String summary;
    private MergerObject mergerObject;
    @NwDataField(key = "nwId")
    private String nwId;
    @NwDataField(key = "MergerDoc")
    private Document mergerObjectDoc;

    @Override
    public @NonNull String getSummary(NwContext nwCtx) {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getId() {
        return nwId;
    }

    public MergerObject getMergerObject() {
        return mergerObject;
    }

    /**
     * Both setters return this so their calls can be chained.
     */
    public CustomizationMergeBatchJobParameters setId(String nwId) {
        this.nwId = nwId;
        return this;
    }

    public CustomizationMergeBatchJobParameters setMergerObject(MergerObject mergerObject) {
        this.mergerObject = mergerObject;
        return this;
    }

    @NwDataPostDeserialization
    private void postDeserialize() throws NwException {
        // When there is no stored document, the merger object is left as it is.
        if (this.mergerObjectDoc != null) {
            this.mergerObject = NwDataUtils.documentToObject(MergerObject.class, this.mergerObjectDoc);
        }
    }

    @NwDataPreSerialization
    private void preSerialize() throws NwException {
        // When no object is set, any existing document is left unchanged and is marshaled as it
        // is.
        if (this.mergerObject != null) {
            this.mergerObjectDoc = NwDataUtils.objectToDocument(this.mergerObject);
        }
    }

    @Override
    public String toString() {
        return "Class: " + this.getClass() + "\n" + "Id: " + this.nwId + "\n" + "Summary: " + this.summary + "\n";
    }

}
