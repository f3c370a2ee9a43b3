/*
 * Records the outcome of an indexing run. It copies zone, tenant, lifecycle and depth from the
 * parameters, starts as INCOMPLETE and becomes COMPLETE only through markComplete. The job also
 * sets a notification status on it, and the two notification methods build message and detail text
 * from these fields.
 */
package net.sysaza.index.batch;

import net.sysaza.batch.BatchJobResults;
import net.sysaza.batch.NotificationStatus;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

@NwDataEnabled
public class IndexBatchJobResults implements BatchJobResults {

  @NwDataField(key = "Environment")
  private String environment;
  @NwDataField(key = "Tenant")
  private String tenant;
  @NwDataField(key = "Lifecycle")
  private String lifecycle;
  @NwDataField(key = "Status")
  private INDEXING_STATUS status;

  @NwDataField(key = "Depth")
  private int depth;

  /**
   * Unlike the other fields, this one has no NwDataField key.
   */
  private NotificationStatus notificationStatus;

  /**
   * toString returns the display name, so the details text shows "Complete" or "Incomplete"; a
   * null status would print as "null".
   */
  public enum INDEXING_STATUS {
    COMPLETE("Complete"),
    INCOMPLETE("Incomplete");

    private final String name;

    INDEXING_STATUS(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  public IndexBatchJobResults() {
  }

  IndexBatchJobResults(String zone, String tenant, String lifecycle, int depth) {
    this.environment = zone;
    this.status = INDEXING_STATUS.INCOMPLETE;
    this.tenant = tenant;
    this.lifecycle = lifecycle;
    this.depth = depth;
  }

  /**
   * For environment "z1" with COMPLETE status this gives "z1 Indexing Complete"; any other status,
   * null included, gives "Incomplete".
   */
  public String getNotificationMessage() {
    String state = (status == INDEXING_STATUS.COMPLETE) ? "Complete" : "Incomplete";
    return String.format(
      "%1$s Indexing %2$s",
      this.environment,
      state);
  }

  public String getNotificationDetails() {
    String tenantString = (tenant == null) ? "All Tenants" : tenant;
    String lifecycleString = (lifecycle == null) ? "All Lifecycles" : lifecycle;

    return String.format(
      "Indexed Zone: %1$s, "
        + "Tenant: %2$s, "
        + "Lifecycle: %3$s, "
        + "Status: %4$s",
      environment,
      tenantString,
      lifecycleString,
      status);
  }

  public void setNotificationStatus(NotificationStatus notificationStatus) {
    this.notificationStatus = notificationStatus;
  }

  public NotificationStatus getNotificationStatus() {
    return notificationStatus;
  }

  public void markComplete() {
    this.status = INDEXING_STATUS.COMPLETE;
  }

  /**
   * Carries the parameters' filters over unchanged, so a null tenant or lifecycle stays null and
   * shows as "All Tenants" or "All Lifecycles" in the details.
   */
  public static IndexBatchJobResults fromParameters(
    IndexBatchJobParameters parameters) {
    return new IndexBatchJobResults(
      parameters.getEnvironment(),
      parameters.getTenant(),
      parameters.getLifecycle(),
      parameters.getDepth());
  }
}
