/*
 * Runs one PDF generation job for a single content node by driving the browser test toolkit. It
 * prepares the test folder and writes a one-test spec that logs in with the job's refresh token
 * and calls window.print. It then compiles the spec, runs nw-app-test-driver, records page count
 * and time in a results document, inserts a GeneratedContent record and attaches the PDF to it.
 * processGenerateRequest fixes the order of stages; genSpec must run first because it sets
 * fileNamePath, which genPDF, getPDFPageCount and uploadGeneratedFile all read. Progress messages
 * and cancellation checks go through GeneratePDFBatchService between stages, and NwExceptions are
 * appended to the results document before being rethrown.
 */
package net.sysaza.generatepdf;

import com.lowagie.text.pdf.PdfReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import net.sysaza.automation.ApplicationTestingProcessor;
import net.sysaza.automation.AutomationNateUtils;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.dataaccess.BdmType;
import net.sysaza.dataaccess.GeneratePDFBatchService;
import net.sysaza.dataaccess.attachment.AttachmentCrossReference;
import net.sysaza.dataaccess.attachment.AttachmentService;
import net.sysaza.dataaccess.nate.NateRecord;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.nwcontext.NwUserContextBuilder;
import net.sysaza.nwdb.NwDbConnection;
import net.sysaza.utilities.ConfigProperties;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.NwMessageUtils;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.NwUtilities;
import net.sysaza.utilities.exceptions.FormattedErrorMessage;
import net.sysaza.utilities.exceptions.NwException;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

public class GeneratedContentProcessor {

  /**
   * Job context; the constructor turns auditing off on it, and it supplies locale, zone data and
   * the session used for the record insert.
   */
  private final NwContext nwCtx;

  /**
   * Collects the job outcome; getResults returns its document, and logError and
   * generateRequestResults write into it.
   */
  private final GeneratePDFResults generatedContentResults;

  private final String contentNodeId;
  /**
   * Login data from the specification; only its refresh_token is read, when the spec is written.
   */
  private final Document nwToken;
  /**
   * Output PDF path, set by genSpec and null until then.
   */
  private String fileNamePath;
  /**
   * Test toolkit folder, chosen at the start of processGenerateRequest and used as the driver's
   * working directory.
   */
  private String nwAppTestPath;

  /**
   * The specification must hold contentNodeId and an NWToken sub-document; auditing is disabled on
   * the caller's own context object, so the change outlives this processor.
   */
  public GeneratedContentProcessor(NwContext nwCtx, Document generateSpecification, int jobNumber) {
    nwCtx.setDisableAudit(true);
    this.nwCtx = nwCtx;
    this.generatedContentResults = new GeneratePDFResults(nwCtx);
    this.generatedContentResults.setJobNumber(jobNumber);
    this.contentNodeId = generateSpecification.getString("contentNodeId");
    this.nwToken = generateSpecification.get("NWToken", Document.class);
  }

  /**
   * Both overloads read keys from the generatepdfmessage bundle in the job's locale; the second
   * fills placeholders from addons.
   */
  private String getMessage(String key) {
    return NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "generatepdfmessage", key);
  }

  private String getMessage(String key, String... addons) {
    return NwMessageUtils.getLocalizedMessage(nwCtx.getLocale(), "generatepdfmessage", key, addons);
  }

  /**
   * Runs the stages under the agent lock and reports each stage as batch progress. An NwException
   * from any stage is recorded through logError and rethrown. The lock is released in finally only
   * if agentLock was assigned, so a failure in the first progress update or path setup leaves
   * nothing to unlock.
   */
  public void processGenerateRequest() throws NwException {
    String clientPath = nwCtx.getZoneData().getClientPath();
    ReentrantLock agentLock = null;
    try {
      GeneratePDFBatchService.updateBatchProgressFromContext(
          nwCtx, getMessage("INSTALL_ENVIRONMENT"));
      // Without a configured local automation path the toolkit lives under the runtime path, e.g.
      // <runtime>/nw-app-test/<clientPath>, and is installed first; with one, that folder is used
      // as is and installation is skipped.
      if (ConfigProperties.getLocalAutomationPath() == null) {
        nwAppTestPath =
            NwUtilities.getRuntimePath()
                + File.separator
                + "nw-app-test"
                + File.separator
                + clientPath;
      } else {
        nwAppTestPath = ConfigProperties.getLocalAutomationPath();
      }
      // Every job writes the same spec in the test folder, so jobs and application tests take turns.
      agentLock = ApplicationTestingProcessor.getAgentLock(nwAppTestPath);
      agentLock.lock();
      if (ConfigProperties.getLocalAutomationPath() == null) {
        ApplicationTestingProcessor.installTestEnvironment(clientPath);
      }
      ApplicationTestingProcessor.buildLocalEnvironment(nwAppTestPath);
      // First cancellation point, before any spec is written; null means there is no process to
      // kill.
      checkTermination(null);

      GeneratePDFBatchService.updateBatchProgressFromContext(
          nwCtx, getMessage("GENERATE_PDF", contentNodeId));
      // genSpec must precede compileSpecFile and genPDF: it writes the spec they consume and sets
      // fileNamePath, which genPDF checks after the run.
      genSpec();
      ApplicationTestingProcessor.compileSpecFile(nwAppTestPath);
      genPDF();
      checkTermination(null);
      GeneratePDFBatchService.updateBatchProgressFromContext(nwCtx, getMessage("GEN_FINISHED"));
      GeneratePDFBatchService.updateBatchProgressFromContext(nwCtx, getMessage("UPLOAD_PDF"));
      generateRequestResults();
      GeneratePDFBatchService.updateBatchProgressFromContext(nwCtx, getMessage("UPLOAD_COMPLETED"));
    } catch (NwException nwEx) {
      logError(nwEx);
      throw nwEx;
    } finally {
      if (agentLock != null) {
        agentLock.unlock();
      }
    }
  }

  /**
   * Overwrites the shared spec file with one describe/it pair for this content node. Every
   * interpolated value passes through toJsStringContent because it lands inside quoted JavaScript
   * literals. An IOException, including from the path check below, is logged and turned into
   * FAILED_GENERATE_SPEC_FILE; by then the spec file may already be partly written.
   */
  private void genSpec() throws NwException {
    String specFileName =
        nwAppTestPath
            + File.separator
            + "dist"
            + File.separator
            + "e2e"
            + File.separator
            + "PrintPDF-GeneratedTest.e2e-spec.ts";
    try (PrintWriter pw = new PrintWriter(specFileName)) {
      pw.print(
          "import { LoginToken } from './login-token.po';\n"
              + "import { Util } from './action-functions/utility/util.po';\n");

      String contentIdLiteral = toJsStringContent(contentNodeId);
      pw.print(String.format("\ndescribe('Print Content Node %s ', () => {\n\n", contentIdLiteral));

      // Minute resolution in UTC with an underscore between hours and minutes, so the output path
      // is /tmp/<contentNodeId>_<yyyy-MM-dd>T<HH>_<mm>Z.pdf and two runs for one node within the
      // same minute share a path.
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH_mm'Z'");
      df.setTimeZone(TimeZone.getTimeZone("UTC"));
      String nowAsISO = df.format(new Date());
      fileNamePath = String.format("/tmp/%s_%s.pdf", contentNodeId, nowAsISO);
      // Rejects ids that leave /tmp after normalization: an id of ../etc/x gives
      // /tmp/../etc/x_...pdf, which normalizes to /etc/x_...pdf and fails startsWith.
      Path tmpDir = Paths.get("/tmp").toAbsolutePath().normalize();
      if (!Paths.get(fileNamePath).toAbsolutePath().normalize().startsWith(tmpDir)) {
        throw new IOException("Invalid content node id for output path: " + contentNodeId);
      }

      // Placeholder 1 is the escaped id, used both as the test name and as CONTENT_ID, 2 is the
      // escaped refresh token and 3 the escaped time stamp; inside the browser script the id and
      // time are re-quoted with JSON.stringify.
      pw.print(
          String.format(
              "\n"
                  + "  it('%1$s', async () => { \n"
                  + "\n"
                  + "    process.env.NWTOKEN = '%2$s'\n"
                  + "    process.env.CONTENT_ID = '%1$s'\n"
                  + "    const loginPage = new LoginToken();\n"
                  + "\n"
                  + "    try {\n"
                  + "      await loginPage.doLogin();\n"
                  + "      const timeStamp: string = '%3$s';\n"
                  + "      await Util.executeAsyncScript(`this.setPrintTitle(${JSON.stringify(process.env.CONTENT_ID)}, ${JSON.stringify(timeStamp)});`, true);\n"
                  + "      await browser.execute('return window.print()');\n"
                  + "    } catch (e) {\n"
                  + "      fail(e);\n"
                  + "    }\n"
                  + "  });",
              contentIdLiteral,
              toJsStringContent(nwToken.getString("refresh_token")),
              toJsStringContent(nowAsISO)));
      pw.println("});");
    } catch (IOException e) {
      NwServerLogger.error(e.getMessage(), e);
      throw (new NwSysAutomationException(e, NwSysAutomationException.ErrorCode.FAILED_GENERATE_SPEC_FILE));
    }

  }

  private static String toJsStringContent(String value) {
    if (value == null) {
      return String.valueOf(value);
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '`': sb.append("\\`"); break;
        case '$': sb.append("\\$"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default:
          if (c < 0x20 || c == 0x2028 || c == 0x2029) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /**
   * Runs node nw-app-test-driver --print in the toolkit folder and waits for it. Output and errors
   * are merged and read line by line; each line updates progress with elapsed seconds and checks
   * for cancellation, so a cancel is noticed only when the driver prints something. The full log
   * is saved under test-results/e2e-test-html/fullLog before success is judged.
   */
  private void genPDF() throws NwException {
    String nodeCommand = "node";
    if (ConfigProperties.getGenLocal() && !System.getProperty("os.name").equalsIgnoreCase("Linux")) {
      // Local runs outside Linux use the node installed under /usr/local/bin
      nodeCommand = "/usr/local/bin/node";
    }
    List<String> cmds = new ArrayList<>();
    cmds.add(nodeCommand);
    cmds.add("nw-app-test-driver");
    cmds.add("--print");

    Process process;
    try {
      ProcessBuilder processBuilder = new ProcessBuilder(cmds)
              .directory(new File(nwAppTestPath))
              .redirectErrorStream(true);
      // A fixed PATH replaces the inherited one, so node and anything the driver starts are looked
      // up only in the listed system directories.
      processBuilder.environment().put("PATH", "/usr/local/bin:/usr/bin:/bin:/usr/sbin:/sbin");

      process = processBuilder.start();
      BufferedReader reader =
              new BufferedReader(new InputStreamReader(process.getInputStream()));
      StringBuilder builder = new StringBuilder();
      String line;

      long startTime = System.currentTimeMillis();
      while ((line = reader.readLine()) != null) {
        builder.append(line);
        GeneratePDFBatchService.updateBatchProgressFromContext(nwCtx,
            "Completed: " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime) + " seconds");
        checkTermination(process);
        builder.append(System.getProperty("line.separator"));
      }
      process.waitFor();
      String result = builder.toString();
      Path logPath =
              Paths.get(nwAppTestPath, "test-results", "e2e-test-html", "fullLog", "fullLog.txt");
      FileUtils.writeStringToFile(new File(logPath.toString()), result, StandardCharsets.UTF_8);

      // Success needs both a zero exit code and a PDF at fileNamePath; if either is missing,
      // COMMAND_FAILED_WITH_NON_ZERO_EXIT_CODE is raised.
      if (process.exitValue() != 0 || !(new File(fileNamePath).exists())) {
        NwServerLogger.error("Failed to PDF print job in nw-app-test-driver");
        throw new NwSysGeneratePdfException(
                NwSysGeneratePdfException.ErrorCode.COMMAND_FAILED_WITH_NON_ZERO_EXIT_CODE,
                "nw-app-test-driver");
      }
      NwServerLogger.trace(() -> "Run PDF print successfully run");
    } catch (NwSysGeneratePdfException ex) {
      throw ex;
    } catch (IOException | NwException ex) {
      NwServerLogger.error(
              "Failed to build process nw-app-test-driver for PDF print " + ex.getMessage(), ex);
      throw new NwSysGeneratePdfException(
              ex,
              NwSysGeneratePdfException.ErrorCode.COMMAND_FAILED_WITH_EXCEPTION,
              "nw-app-test-driver");
    } catch (InterruptedException ex) {
      NwServerLogger.error(
              "Failed to build process nw-app-test-driver for PDF print- thread interrupted: "
                      + ex.getMessage(),
              ex);
      // Restores the interrupt flag so callers higher up can still see the interruption.
      Thread.currentThread().interrupt();
      throw new NwSysGeneratePdfException(
              ex,
              NwSysGeneratePdfException.ErrorCode.COMMAND_FAILED_WITH_EXCEPTION,
              "nw-app-test-driver");
    }
  }

  /**
   * Fills the results document, inserts the GeneratedContent record and uploads the PDF as its
   * attachment. An NwException from the upload is only logged into the results, so the job still
   * completes. The tenant connection is committed in finally whether or not the upload succeeded.
   */
  private void generateRequestResults() throws NwException {
    // Need to update the results DOC with the test output

    String genPDFName = "GENPDF";
    generatedContentResults
        .getResultsDoc()
        .put("GeneratedContentItemId", contentNodeId);
    generatedContentResults.getResultsDoc().put("NWATTestSuiteName", genPDFName);

    int pagecount;
    try {
      // A missing or unreadable PDF is reported as 0 pages rather than failing the job; the count
      // is stored as a string.
      pagecount = getPDFPageCount();
    } catch (IOException e) {
      pagecount = 0;
    }

    generatedContentResults
        .getResultsDoc()
        .put("GeneratedContentPageCount", String.valueOf(pagecount));

    ZonedDateTime dateTime = ZonedDateTime.now();
    // A Timestamp built from epoch milliseconds drops sub-millisecond precision, so the nanos are
    // set back from the ZonedDateTime before formatting.
    Timestamp currentTimestamp = new Timestamp(dateTime.toInstant().toEpochMilli());
    currentTimestamp.setNanos(dateTime.getNano());
    String currentTime = NwDateUtils.toISODateTime(currentTimestamp);
    generatedContentResults
        .getResultsDoc()
        .put("GeneratedContentDateTime", currentTime);

    try (NwDbConnection conn = NwDbConnection.getUncachedConnection(nwCtx, BdmType.TENANT)) {
      String nwId = doGeneratedContentInsert();
      // The upload runs in its own context, which carries only the user, zone, tenant and
      // lifecycle of the job context and is closed when the upload ends.
      try (NwContext postRunContext =
               new NwUserContextBuilder(nwCtx.getUser())
                   .setZone(nwCtx.getZone())
                   .setTenant(nwCtx.getTenant())
                   .setLifecycle(nwCtx.getLifecycle())
                   .build()) {
        uploadGeneratedFile(postRunContext, nwId);
      } catch (NwException e) {
        logError(e);
      } finally {
        conn.commit();
      }
    }
  }

  /**
   * Opens the PDF at fileNamePath only to count its pages.
   */
  private int getPDFPageCount() throws IOException {
    int ret;
    PdfReader reader = new PdfReader(fileNamePath);
    ret = reader.getNumberOfPages();
    reader.close();
    return ret;
  }

  /**
   * Builds a GeneratedContent record from the whole results document and commits through the job
   * context right after the insert, before the upload starts, so the record is kept even if the
   * upload fails.
   */
  private String doGeneratedContentInsert() throws NwException {
    NateRecord record =
        AutomationNateUtils.createNateRecord(
            "GeneratedContent", generatedContentResults.getResultsDoc());
    String nwId = AutomationNateUtils.insert(nwCtx, record).getNwId();
    nwCtx.commit();
    return nwId;
  }

  /**
   * Streams the PDF as an attachment owned by GeneratedContent record nwID. Name and description
   * are the part after the last separator, e.g. /tmp/ABC_x.pdf gives ABC_x.pdf. A read failure
   * becomes FAILED_TO_UPLOAD_PDF.
   */
  private void uploadGeneratedFile(NwContext nwContext, String nwID) throws NwException {
    File generatedFile = new File(fileNamePath);
    try (FileInputStream pdfStream = new FileInputStream(generatedFile)) {
      int size = (int) generatedFile.length();
      String fileName = fileNamePath.substring(fileNamePath.lastIndexOf(File.separator) + 1);
      AttachmentCrossReference attReq =
          new AttachmentCrossReference.Builder()
              .setAttachmentName(fileName)
              .setOwningTable("GeneratedContent")
              .setOwningId(nwID)
              .setFileSize(size)
              .setDescription(fileName)
              .build();
      AttachmentService.getService().uploadAttachment(nwContext, attReq, pdfStream);
    } catch (IOException ex) {
      throw new NwSysGeneratePdfException(
          ex, NwSysGeneratePdfException.ErrorCode.FAILED_TO_UPLOAD_PDF);
    }
  }

  /**
   * Throws JOB_TERMINATED when the batch job is marked terminated. It first destroys the process's
   * descendants and then the process, forcing it if it is still alive right after. Any exception
   * while checking, including from the status lookup, is also reported as JOB_TERMINATED.
   */
  private void checkTermination(Process proc) throws NwSysGeneratePdfException {
    try {
      if (GeneratePDFBatchService.isBatchJobTerminated(nwCtx)) {
        if (proc != null) {
          proc.descendants().forEach(ProcessHandle::destroy);
          proc.destroy();
          if (proc.isAlive()) {
            proc.toHandle().destroyForcibly();
          }
        }
        throw new NwSysGeneratePdfException(NwSysGeneratePdfException.ErrorCode.JOB_TERMINATED);
      }
    } catch (Exception ex) {
      throw new NwSysGeneratePdfException(NwSysGeneratePdfException.ErrorCode.JOB_TERMINATED);
    }
  }

  /**
   * Sets Name and Summary on each call, overwriting earlier values, then returns the results
   * document.
   */
  public Document getResults() {
    generatedContentResults
        .getResultsDoc()
        .put("Name", getMessage("GEN_DELIVERED", contentNodeId));
    generatedContentResults
        .getResultsDoc()
        .put("Summary", String.format("Generate PDF Summary %s", contentNodeId));
    return generatedContentResults.getResultsDoc();
  }

  /**
   * Appends the error messages in the job locale and the stack trace as text to
   * NWATDebugDoc.ResultErrors. It relies on the results document already holding that sub-document
   * with a modifiable list.
   */
  private void logError(NwException ex) {
    NwServerLogger.error("Generate PDF Error: ", ex);
    Document exInfo = new Document();
    exInfo.put(
        "Errors",
        ex.getMessageList(nwCtx.getLocale()).stream()
            .map(FormattedErrorMessage::toEndpointContractDocument)
            .collect(Collectors.toUnmodifiableList()));
    exInfo.put("StackTrace", Arrays.toString(ex.getStackTrace()));
    generatedContentResults
        .getResultsDoc()
        .get("NWATDebugDoc", Document.class)
        .getList("ResultErrors", Document.class)
        .add(exInfo);
  }
}
