/*
 * Holds a generation job's outcome (name, lifecycle, zone, error text and a NotificationStatus)
 * and turns it into localized notification details. The status enum is not a data field itself:
 * before serialization its name is copied into the "Status" string, and after deserialization that
 * string is parsed back. Both hooks depend on the status and notificationStatus fields, so the two
 * must change together.
 */
package net.sysaza.generation.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.data.NwDataPostDeserialization;
import net.sysaza.utilities.data.NwDataPreSerialization;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@NwDataEnabled
public class GenerationBatchJobResults implements BatchJobResults {

	@NwDataField(key = "Name")
	private String name;

	@NwDataField(key = "Lifecycle")
	private String lifecycle;

	@NwDataField(key = "Zone")
	private String zone;

	@NwDataField(key = "Status")
	private String status;

	/**
	 * Not stored directly; preSerialize and postDeserialize carry it through status.
	 */
	private NotificationStatus notificationStatus;

	@NwDataField(key = "Error")
	private String error;

	public GenerationBatchJobResults() {
	}

	@NwDataPreSerialization
	private void preSerialize() {
		this.status = this.notificationStatus == null ? null : this.notificationStatus.toString();
	}

	@NwDataPostDeserialization
	private void postDeserialize() {
		// valueOf throws IllegalArgumentException when the stored text names no NotificationStatus
		// constant.
		this.notificationStatus = (this.status == null ? null : NotificationStatus.valueOf(this.status));
	}

	public GenerationBatchJobResults(String zone) {
		this.zone = zone;
	}

	public GenerationBatchJobResults(String name, String lifecycle, String zone) {
		this.name = name;
		this.zone = zone;
		this.lifecycle = lifecycle;
	}

	public String getName() {
		return this.name;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getNotificationDetails(NwContext nwCtx) {
		// A non-empty error picks ERROR_NOTIFICATION_DETAILS filled with zone, lifecycle and
		// error; otherwise SUCCESS_NOTIFICATION_DETAILS with zone and lifecycle, both from
		// "generationmessages".
		if (!StringUtils.isEmpty(this.error)) {
			return NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "generationmessages",
							"ERROR_NOTIFICATION_DETAILS",
							this.zone, this.lifecycle, this.error);
		}

		return NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "generationmessages", "SUCCESS_NOTIFICATION_DETAILS",
						this.zone, this.lifecycle);
	}

	public void setNotificationStatus(NotificationStatus notificationStatus) {
		this.notificationStatus = notificationStatus;
	}

	public NotificationStatus getNotificationStatus() {
		return this.notificationStatus;
	}

	@Override
	public String toString() {
		// Lists the fields by reflection in JSON style, so new fields appear without changes here.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
	}
}
