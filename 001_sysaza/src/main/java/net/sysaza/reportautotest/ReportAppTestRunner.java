/*
 * Serves one client socket by reading messages in a loop until nextMessage returns null. For each
 * message it looks up a report test definition by the name in the "message" field and runs it as
 * an external run. The run uses a context from the run environment for the test's role group and
 * lifecycle, and the runner replies with the resulting status. On a platform error the client is
 * sent "false", and the connection is closed in every case; IO errors are only logged at debug
 * level.
 */
package net.sysaza.reportautotest;

import java.io.IOException;
import java.net.Socket;

import net.sysaza.automation.AppTestClientConnection;
import net.sysaza.automation.NwSysAutomationException;
import net.sysaza.logicblocktestharness.TestTenantEnvironmentController;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

public class ReportAppTestRunner implements Runnable {
  private static final String MESSAGE = "message";

  private final AppTestClientConnection clientConnection;
  private final NwContext mainContext;
  private final TestTenantEnvironmentController runEnvironment;
  private final String lifecycle;

  ReportAppTestRunner(Socket socket, NwContext mainContext,
      TestTenantEnvironmentController runEnvironment, final String lifecycle) {
    clientConnection = new AppTestClientConnection(socket);
    this.mainContext = mainContext;
    this.runEnvironment = runEnvironment;
    this.lifecycle = lifecycle;
  }

  @Override
  public void run() {
    try {
      // The inner try catches NwException so that the client can be told of the failure while the
      // connection is still open; the outer catch takes IOExceptions, including any thrown while
      // sending that reply or closing.
      try {
        clientConnection.initializeStreams();

        Document message = clientConnection.nextMessage();
        while (message != null) {
          handleMessage(message);
          message = clientConnection.nextMessage();
        }
      } catch (NwException nwEx) {
        NwServerLogger.error("ReportAppTestRunner Error starting report test", nwEx);
        clientConnection.sendMessage(new Document(MESSAGE, String.valueOf(false)));
      } finally {
        clientConnection.close();
      }
    } catch (IOException ioE) {
      NwServerLogger.debug(() -> "ReportAppTestRunner IO Error", ioE);
    }
  }

  public void handleMessage(Document message) throws NwException, IOException {
    String reportTestName = message.getString(MESSAGE);
    NwServerLogger.trace(() -> "ReportAppTestRunner starting report test: " + reportTestName);
    ReportAutoTestDefinition testDefinition =
        ReportAutoTestDefinition.fromTestName(mainContext, reportTestName);
    ReportAutoTestExecution testExecution =
        new ReportAutoTestExecution(testDefinition, ReportAutoTestSystemAction.RUN);

    String roleGroup = testDefinition.getRoleGroup();
    // The run context is closed by try-with-resources only after the status reply has been sent
    // for this message.
    try (NwContext runContext = runEnvironment.getContext(roleGroup, lifecycle);) {

      final ReportAutoTestRunExternal reportTest =
          new ReportAutoTestRunExternal(mainContext, testExecution, runContext);

      try {
        reportTest.run();
      } catch (Exception ex) {
        reportTest.handleTopLevelNwException(
            new NwSysAutomationException(ex, NwSysAutomationException.ErrorCode.REPORT_TEST_EXCEPTION,
                ex.getMessage()));
      }

      ReportAutoTestStatus status = reportTest.getResult().getStatus();
      // The reply carries the status as text under the same "message" key that the request used.
      Document out = new Document(MESSAGE, status.toString());
      clientConnection.sendMessage(out);
      NwServerLogger.trace(() -> "ReportAppTestRunner finished report test: " + reportTestName);
    }
  }
}
