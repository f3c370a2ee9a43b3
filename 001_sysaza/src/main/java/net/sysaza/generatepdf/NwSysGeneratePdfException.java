/*
 * Carries error codes for PDF generation failures and turns them into BSON documents for
 * reporting. Both constructors hand an ErrorCode with optional message arguments to
 * NwSysException; the second also passes a cause. Each ErrorCode supplies the resource bundle key
 * under which its message text is looked up.
 */
package net.sysaza.generatepdf;

import java.util.stream.Collectors;

import net.sysaza.utilities.NwConstants;
import net.sysaza.utilities.exceptions.ErrorCodeBase;
import net.sysaza.utilities.exceptions.ErrorLogSeverity;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.sys.NwSysException;

import org.bson.Document;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NwSysGeneratePdfException extends NwSysException {
  public NwSysGeneratePdfException(ErrorCode errorCode, @Nullable String... args) {
    super(errorCode, args);
  }

  public NwSysGeneratePdfException(Throwable cause, ErrorCode errorCode, @Nullable String... args) {
    super(cause, errorCode, args);
  }

  /**
   * Builds the report with messages in the default locale, not the job's. The stack trace is
   * stored as the element array, whereas the processor's logError stores it as text.
   */
  public Document toDocument() {
    Document errorDoc = new Document();
    errorDoc.put("ErrorType", "NwSysGeneratePdfException");
    errorDoc.put("ErrorCode", getErrorCode());
    errorDoc.put(
        "ErrorDescription",
        getMessageList(NwConstants.DEFAULT_LOCALE).stream()
            .map(FormattedErrorMessage::toEndpointContractDocument)
            .collect(Collectors.toUnmodifiableList()));
    errorDoc.put("StackTrace", getStackTrace());
    return errorDoc;
  }

  /**
   * Each constant's string is its resource bundle key, returned unchanged by getResourceBundleKey.
   */
  public enum ErrorCode implements ErrorCodeBase {
    JOB_TERMINATED("NWPG-00001"),
    INVALID_AWS_CONFIG("NWPG-01000"),
    FAILED_TO_LOCATE_GENPDF_PROJECT("NWPG-01001"),
    COMMAND_FAILED_WITH_EXCEPTION("NWPG-01002"),
    COMMAND_FAILED_WITH_NON_ZERO_EXIT_CODE("NWPG-01003"),
    FAILED_TO_INIT_TOP_LEVEL_FOLDER("NWPG-01004"),
    FAILED_TO_PREP_RELEASE_FOLDER("NWPG-01005"),
    FAILED_TO_UNCOMPRESS_JAR("NWPG-01006"),
    FAILED_TO_UPLOAD_PDF("NWPG-01007"),
    FAILURE_RUNNING_BUILD_ENVIRONMENT("NWPG-01008");

    private String value;
    private ErrorLogSeverity errorLogSeverity;

    ErrorCode(@NonNull String value) {
      this.value = value;
    }

    @Override
    public @NonNull String getResourceBundleKey() {
      return value;
    }

    @Override
    public @NonNull String getErrorType() {
      // Walks from the enum up to its enclosing class and lowercases that simple name, so every
      // code reports nwsysgeneratepdfexception.
      return this.getDeclaringClass().getDeclaringClass().getSimpleName().toLowerCase();
    }

    @Override
    public @Nullable ErrorLogSeverity getErrorLogSeverity() {
      // A severity set on the code wins; when it is null, the exception's class-wide
      // errorLogSeverity applies.
      return (this.errorLogSeverity == null) ? NwSysGeneratePdfException.errorLogSeverity : this.errorLogSeverity;
    }
  }
}
