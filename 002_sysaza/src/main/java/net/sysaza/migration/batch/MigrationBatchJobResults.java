/*
 * Result object of a migration job: the migration name, the zone it ran from, a summary, the
 * migration's result document, an error text and a notification status. getNotificationDetails
 * chooses between the error text and a zone-plus-summary line.
 */
package net.sysaza.migration.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

@NwDataEnabled
public class MigrationBatchJobResults implements BatchJobResults {

	@NwDataField(key = "Name")
	private String name;

	@NwDataField(key = "RanFromZone")
	private String zoneRanFrom;
	
	@NwDataField(key = "Summary")
	private String summary;

	@NwDataField(key = "JobResults")
	private Document jobResults;
	
	@NwDataField(key = "Error")
	private String error;
	
	/**
	 * Unlike the other fields, this one has no NwDataField key; the job sets it for each outcome.
	 */
	private NotificationStatus notificationStatus;	

	private final static String UNKNOWN_NAME = "unkown";

	public MigrationBatchJobResults() {
		super();
	}

	public MigrationBatchJobResults(final String zone) {
		super();
		name = UNKNOWN_NAME;
		zoneRanFrom = zone;
	}

	public MigrationBatchJobResults(final String name, final String zone) {
		super();
		this.name = name;
		this.zoneRanFrom = zone;
	}

	public String getName() {
		return name;
	}
	
	public void setJobResults(Document jobResults) {
		this.jobResults = jobResults;
	}
	
	public void setError(String error) {
		this.error = error;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getNotificationDetails() {
		String msg;
		// With no error, zone eu and summary Done, the text is "Zone: eu, Done"; any non-empty
		// error replaces that line entirely.
		if(StringUtils.isEmpty(this.error)) {
			msg = "Zone: " + zoneRanFrom;
			msg =  msg + ", " + summary;
		} else {
			msg = this.error;
		}

		return msg;
	}
	
	public void setNotificationStatus(NotificationStatus notificationStatus) {
		this.notificationStatus = notificationStatus;
	}
	
	public NotificationStatus getNotificationStatus() {
		return this.notificationStatus; 
	}
}
