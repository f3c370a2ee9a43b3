/*
 * Runs a JasperReports fill through an asynchronous fill handle while the calling thread polls, so
 * a long report can be stopped when a supplied callback returns false. fill commits the context,
 * opens an uncached tenant connection with a statement timeout, starts the fill through startFill
 * and loops while the running flag is set. The anonymous listener clears that flag and records the
 * finished print, a cancellation or an error. After the loop, a recorded error is rethrown as
 * NwReportingRuntimeException, while a cancelled fill returns without throwing.
 */
package net.sysaza.reporting.executions;

import java.lang.module.ModuleDescriptor;
import java.lang.module.ModuleFinder;
import java.lang.module.ModuleReference;
import java.sql.Connection;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.sysaza.dataaccess.BdmType;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.nwdb.jdbc.NwDbJDBCConnection;
import net.sysaza.reporting.exceptions.NwReportingRuntimeException;
import net.sysaza.reporting.exceptions.ReportingErrorCode;
import net.sysaza.reporting.runner.NwReportRunner;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.AsynchronousFillHandle;
import net.sf.jasperreports.engine.fill.AsynchronousFilllListener;
import net.sf.jasperreports.engine.fill.FillListener;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * An asynchronous version of the report runner that cancels the fill
 * when the continue callback tells it to stop.
 */
class NwAsyncReportRunner extends NwReportRunner {

  /**
   * Asked between polls whether the report should keep going. Returning false makes the loop
   * request cancellation.
   */
  private final BooleanSupplier continueCallback;

  /**
   * These three flags are written by listener callbacks on the fill thread and read by the polling
   * thread, which is why they are volatile.
   */
  private volatile boolean cancelled = false;

  private volatile Throwable error = null;

  private volatile boolean running = false;

  /**
   * Each callback clears running, which is what ends the polling loop in fill. The finished print
   * is handed to the base class through setJasperPrint.
   */
  private final AsynchronousFilllListener asyncFillListener =
    new AsynchronousFilllListener() {
      public void reportFillError(Throwable t) {
        error = t;
        running = false;
      }

      public void reportCancelled() {
        cancelled = true;
        running = false;
      }

      public void reportFinished(JasperPrint jasperPrint) {
        setJasperPrint(jasperPrint);
        running = false;
      }
    };

  NwAsyncReportRunner(
    @NonNull NwContext nwContext, @NonNull String reportName,
    @NonNull BooleanSupplier continueCallback,
    @Nullable Supplier<JRVirtualizer> virtualizerSupplier) {
    super(nwContext, reportName, virtualizerSupplier);
    this.continueCallback = Objects.requireNonNull(continueCallback, "continueCallback is required");
  }

  private boolean isRunning() {
    return running;
  }

  /**
   * Picks the timeout by whether the parameters carry the __NW_CONTEXT key. With that key it uses
   * ReportingJaspersoftStatementTimeout, defaulting to 0. Without it, it uses
   * ReportingStatementTimeout, defaulting to 120000.
   */
  private static int getStatementTimeout(final Map<String, Object> reportParams) {
    if (reportParams.containsKey("__NW_CONTEXT")) {
      return ConfigProperties.getProperty(Integer.class, "ReportingJaspersoftStatementTimeout", 0);
    }
    return ConfigProperties.getProperty(Integer.class, "ReportingStatementTimeout", 120000);
  }

  protected void fill(JasperReport report, Map<String, Object> reportParams) {

    final NwContext nwContext = getNwContext();

    // Commit pending work before running the report.
    try {
      nwContext.commit();
    } catch (NwException ex) {
      throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_RUNNING_REPORT,
        new String[]{getReportName()});
    }

    // try-with-resources keeps the connection open until the polling loop ends. The connection
    // must be a NwDbJDBCConnection or the cast throws. A NwException from this block is wrapped as
    // ERROR_RUNNING_REPORT.
    try (final NwDbConnection dbConn = NwDbConnection.getUncachedConnection(nwContext, BdmType.TENANT)) {
      final Connection conn = ((NwDbJDBCConnection) dbConn).getDbConnection();
      dbConn.setStatementTimeout(getStatementTimeout(reportParams));
      AsynchronousFillHandle fillHandle = startFill(report, reportParams, conn);
      long startTime = System.currentTimeMillis();
      while (isRunning()) {
        ReportBatchJobUtilities
          .sleep(startTime, System.currentTimeMillis(), ReportBatchJob.REPORT_EXECUTION_TIMEOUT_MS);
        // cancelled is set only in the reportCancelled callback, so cancellFill may be requested
        // on several polls until that callback runs. A failed request ends fill with
        // FAILED_TO_TERMINATE.
        if (!cancelled && !continueCallback.getAsBoolean()) {
          try {
            fillHandle.cancellFill();
          } catch (JRException ex) {
            NwServerLogger.info(() -> "Error cancelling fill", ex);
            throw new NwReportingRuntimeException(
              ex, ReportingErrorCode.FAILED_TO_TERMINATE, new String[0]);
          }
        }
      }
    } catch (NwException ex) {
      NwServerLogger.info(() -> "Connection error", ex);
      throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_RUNNING_REPORT,
        new String[]{getReportName()});
    }

    // Reached after the loop whether the fill finished, was cancelled or failed, and only a
    // recorded error throws. UnsatisfiedLinkError is logged at error level together with the
    // system module list.
    if (error != null) {
      if (error instanceof UnsatisfiedLinkError) {
        NwServerLogger.error(() -> "Error running report: ", error);
        NwServerLogger.info(() -> "Java Modules:         " + ModuleFinder.ofSystem()
          .findAll()
          .stream()
          .map(ModuleReference::descriptor)
          .map(ModuleDescriptor::toNameAndVersion)
          .collect(Collectors.joining(",", "[", "]")));
      } else {
        NwServerLogger.info(() -> "Error running report: ", error);
      }
      throw new NwReportingRuntimeException(error, true, ReportingErrorCode.ERROR_RUNNING_REPORT,
        new String[]{getReportName()});
    }
  }

  private AsynchronousFillHandle startFill(
    JasperReport report, Map<String, Object> params, Connection conn) {
    // A runner allows one fill at a time, so starting one while the flag is still set is refused.
    if (isRunning()) {
      throw new IllegalStateException("Cannot startFill when a filler is already running!");
    }

    AsynchronousFillHandle fillHandle = null;
    try {
      fillHandle =
        AsynchronousFillHandle.createHandle(getJasperReportsContext(), report, params, conn);
    } catch (JRException ex) {
      NwServerLogger.error(() -> "Unable to create fillHandle", ex);
      throw new NwReportingRuntimeException(ex, true, ReportingErrorCode.ERROR_RUNNING_REPORT,
        new String[]{getReportName()});
    }

    // Listeners are attached before startFill so that no callback is missed, even from a fill that
    // ends immediately.
    fillHandle.addListener(asyncFillListener);
    final FillListener fillListener = getFillListener();
    if (fillListener != null) {
      fillHandle.addFillListener(fillListener);
    }
    // Set before the fill starts, so that a fill ending at once is not waited for.
    running = true;
    fillHandle.startFill();

    return fillHandle;
  }

}
