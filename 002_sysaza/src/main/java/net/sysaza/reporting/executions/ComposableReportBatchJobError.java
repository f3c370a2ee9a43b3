/*
 * Holds one failure of a composable report batch job as a data-enabled record, with each field
 * bound to a key named by the constants below: a required description, optional context documents,
 * an exception message and a pretty-printed stack trace list. The package-private constructor
 * derives the message and trace from a throwable, and toString renders every field as JSON.
 */
package net.sysaza.reporting.executions;

import java.util.List;

import net.sysaza.batch.BatchJobError;
import net.sysaza.utilities.data.NwDataEnabled;
import net.sysaza.utilities.data.NwDataField;
import net.sysaza.utilities.exceptions.NwExceptionUtils;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings({"squid:S115", "squid:ClassVariableVisibilityCheck"})
@NwDataEnabled
public class ComposableReportBatchJobError implements BatchJobError {

  // The same constants name both the stored keys in the annotations and the printed keys in
  // toString, so renaming one changes both.
  private static final String CTX_KEY = "Context";

  private static final String ERROR_DESC_KEY = "ErrorDescription";

  private static final String EXCEPTION_MSG_KEY = "ExceptionMessage";

  private static final String STACK_TRACE_KEY = "StackTrace";

  private static final String STACK_TRACE_LIST_KEY = "StackTraceList";

  /**
   * Description CANNOT be null
   */
  @NwDataField(key = ERROR_DESC_KEY, required = true)
  private String errorDescription;

  @NwDataField(key = CTX_KEY, nullable = true)
  private List<Document> errorContext;

  @NwDataField(key = EXCEPTION_MSG_KEY, nullable = true)
  private String exceptionMessage;

  /**
   * Not populated by this class; stack traces are gathered into {@code stackTraceList}.
   */
  @NwDataField(key = STACK_TRACE_KEY, nullable = true)
  private String stackTrace;

  @NwDataField(key = STACK_TRACE_LIST_KEY, nullable = true)
  private List<String> stackTraceList;

  public ComposableReportBatchJobError() {
    // Left blank on purpose
  }

  // This is a plain cast, so any other BatchJobError implementation, including
  // ReportBatchJobError, fails with ClassCastException, while null passes through as null.
  static ComposableReportBatchJobError apply(BatchJobError err) {
    return (ComposableReportBatchJobError) err;
  }

  ComposableReportBatchJobError(
    @NonNull final String errorDescription, @Nullable final Throwable t,
    @Nullable final List<Document> errorContext) {
    this.errorDescription = errorDescription;
    // The message is never left null. A missing throwable yields "Null throwable" and no stack
    // trace list. A throwable with a null message yields the fixed fallback text, and its trace is
    // still captured.
    if (t == null) {
      exceptionMessage = "Null throwable";
    } else {
      exceptionMessage = t.getMessage();
      if (exceptionMessage == null) {
        exceptionMessage = "Throwable had a null message";
      }
      stackTraceList = NwExceptionUtils.prettyStackTrace(t);
    }
    this.errorContext = errorContext;
  }

  @Override
  public String toString() {
    // Null fields are still appended, so every key appears in the JSON, with null for any absent
    // value.
    return new Document()
      .append(CTX_KEY, errorContext)
      .append(ERROR_DESC_KEY, errorDescription)
      .append(EXCEPTION_MSG_KEY, exceptionMessage)
      .append(STACK_TRACE_KEY, stackTrace)
      .append(STACK_TRACE_LIST_KEY, stackTraceList)
      .toJson();
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public List<Document> getErrorContext() {
    return errorContext;
  }

  public String getExceptionMessage() {
    return exceptionMessage;
  }

  public String getStackTrace() {
    return stackTrace;
  }
}
