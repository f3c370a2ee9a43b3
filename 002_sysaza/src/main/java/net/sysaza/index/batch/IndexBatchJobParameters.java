/*
 * Holds the settings for one indexing run as annotated fields mapped to named keys: the zone,
 * optional tenant and lifecycle filters, the metadata types to index, a depth and a clear flag. A
 * null tenant or lifecycle means no restriction, which getSummary shows as "All Tenants" or "All
 * Lifecycles".
 */
package net.sysaza.index.batch;

import java.util.List;

import net.sysaza.batch.SerialBatchJobParameters;
import net.sysaza.context.NwBasicContext;
import net.sysaza.metadata.catalog.MetadataTypeInfo;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

@NwDataEnabled
public class IndexBatchJobParameters implements SerialBatchJobParameters {

  @NwDataField(key = "Environment")
  private String environment;

  @NwDataField(key = "Tenant")
  private String tenant;

  @NwDataField(key = "Lifecycle")
  private String lifecycle;

  @NwDataField(key = "TypesIndexed")
  private List<MetadataTypeInfo> types;

  @NwDataField(key = "Depth")
  private Integer depth;

  @NwDataField(key = "clear")
  private Boolean clear;

  /**
   * Leaves every field null.
   */
  public IndexBatchJobParameters() {
  }

  /**
   * Derives the filters from a context: the tenant becomes null when it equals the base tenant,
   * and the lifecycle becomes null when it is "base", so both then mean all. Clear is always true
   * here, so the index is wiped first.
   */
  IndexBatchJobParameters(@NonNull NwBasicContext ctx, List<MetadataTypeInfo> types, int depth) {
    this.environment = ctx.getZone();
    this.tenant = StringUtils.equals(ctx.getTenant(), ctx.getBaseTenant()) ? null : ctx
        .getTenant();
    this.lifecycle = StringUtils.equals(ctx.getLifecycle(), "base") ? null : ctx.getLifecycle();
    this.types = types;
    this.depth = depth;
    this.clear = true;
  }

  /**
   * Takes every value unchanged, which lets the caller choose the filters and whether to clear.
   */
  IndexBatchJobParameters(@NonNull String environment, String tenant, String lifecycle,
      List<MetadataTypeInfo> types, int depth, boolean clear) {
    this.environment = environment;
    this.tenant = tenant;
    this.lifecycle = lifecycle;
    this.types = types;
    this.depth = depth;
    this.clear = clear;
  }

  /**
   * For environment "z1", no tenant and lifecycle "dev", this gives "Indexing metadata in: z1,
   * Tenant: All Tenants, Lifecycle: dev".
   */
  public @NonNull String getSummary(NwContext nwCtx) {
    String tenantMessage = (tenant == null) ? "All Tenants" : tenant;
    String lifecycleMessage = (lifecycle == null) ? "All Lifecycles" : lifecycle;

    return String.format(
        "Indexing metadata in: %1$s, " + "Tenant: %2$s, " + "Lifecycle: %3$s", this.environment,
        tenantMessage, lifecycleMessage);
  }

  public String getEnvironment() {
    return environment;
  }

  public String getLifecycle() {
    return lifecycle;
  }

  public Integer getDepth() {
    return depth;
  }

  public String getTenant() {
    return tenant;
  }


  public List<MetadataTypeInfo> getTypes() {
    return types;
  }

  public Boolean getClear() {
    return clear;
  }
}
