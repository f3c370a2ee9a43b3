package net.sysaza.reporting.executions;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.sysaza.nwcontext.NwContext;
import net.sysaza.reporting.ReportUtilities;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportBuilderErrorCode;
import net.sysaza.reporting.runner.NwJrxmlUtils;
import net.sysaza.reporting.types.Report;
import net.sysaza.utilities.exceptions.NwException;

/**
 * {@code NwJrxmlSupplier} implementation which takes the main report JRXML as supplied and sources the
 * sub-report JRXML from the stored report objects.
 */
final class NwReportJrxmlSupplier extends BaseJrxmlSupplier {

  private final String mainReportJrxml;

  public NwReportJrxmlSupplier(final NwContext nwContext, final String name, final String jrxml) {
    super(nwContext, name);
    this.mainReportJrxml = Objects.requireNonNull(jrxml, "jrxml is required");
  }

  @Override
  protected String getMainReportJrxml() {
    return mainReportJrxml;
  }

  /**
   * Maps each sub-report name to its stored JRXML. Only the main JRXML is scanned for references
   * here.
   */
  @Override
  protected Map<String, String> getSubReportMap() {
    Map<String, String> jrxmls = new HashMap<>();
    // create a jrxml map for all necessary sub reports in this report
    Collection<String> subReportReferences =
      NwJrxmlUtils.getSubReportReferences(mainReportJrxml);
    // A name referenced more than once is queried again, and its entry is overwritten in the map.
    for (String subReportName : subReportReferences) {
      try {
        final Report report = ReportUtilities.queryReportByName(nwContext, subReportName);
        // A missing sub-report fails the whole supply instead of leaving a gap in the map.
        if (report == null) {
          throw new NwReportingRuntimeException(ReportBuilderErrorCode.SUBREPORT_NOT_FOUND,
            new String[]{subReportName});
        }
        final String subreportJrxml = report.getJrxml();
        jrxmls.put(subReportName, subreportJrxml);
      } catch (NwException ex) {
        // Rethrow as a runtime exception
        throw new NwReportingRuntimeException(ex, ReportBuilderErrorCode.ERROR_GENERATING_SUBREPORT,
          new String[]{subReportName});
      }
    }
    return jrxmls;
  }

}
