/*
 * Provides the message handler identified as "REPORT_TEST", which creates one runner per incoming
 * socket connection. The run environment and lifecycle set through setRunEnvironment are handed to
 * each runner created after that call, and runners created earlier keep the values they were
 * given.
 */
package net.sysaza.reportautotest;

import java.net.Socket;

import net.sysaza.automation.AppTestMessageHandler;
import net.sysaza.logicblocktestharness.TestTenantEnvironmentController;
import net.sysaza.nwcontext.NwContext;

public class ReportAppTestHandler implements AppTestMessageHandler {
  private final NwContext nwCtx;
  private TestTenantEnvironmentController runEnvironment;
  private String lifecycle;

  public ReportAppTestHandler(NwContext nwCtx) {
    this.nwCtx = nwCtx;
  }

  @Override
  public String getIdentifier() {
    return "REPORT_TEST";
  }

  @Override
  public Runnable handleConnection(Socket socketConnection) {
    return new ReportAppTestRunner(socketConnection, nwCtx, runEnvironment, this.lifecycle);
  }

  public void setRunEnvironment(TestTenantEnvironmentController env, String lifecycle) {
    this.runEnvironment = env;
    this.lifecycle = lifecycle;
  }
}
