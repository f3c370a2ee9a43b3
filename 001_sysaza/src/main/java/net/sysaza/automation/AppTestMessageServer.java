package net.sysaza.automation;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sysaza.automation.NwSysAutomationException.ErrorCode;
import net.sysaza.utilities.NamedThreadFactory;
import net.sysaza.utilities.NwServerLogger;

import org.bson.Document;

/** Server and queuing utility for the internal message server used to communicate between test
 * agents and the parent process. This server is a utility started by the parent process to serve
 * connections from test agents to communicate their results and other information. The server
 * creates threads to handle incoming connections and can pass off connections to other classes
 * to process the communication.
 *
 * Communication messages between the test agents and the parent process is subclassed from the
 * AppTestMessageHandler interface.
 */
public class AppTestMessageServer implements Runnable {

  /** Size of the handler thread pool and of the socket backlog. */
  private static final int MAX_CONNECTIONS = 2;
  /** Time to wait for handler threads when stopping the server. */
  private static final int TIMEOUT = 5;
  /** Unit of the stop timeout. */
  private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MINUTES;

  /**
   * Set only by startServer; 0 before then.
   */
  private int port;
  private ServerSocket serverSocket;

  /**
   * A concurrent map lets handlers be registered while the accept loop reads it.
   */
  private final Map<String, AppTestMessageHandler> handlers = new ConcurrentHashMap<>();

  private final NamedThreadFactory threadFactory = new NamedThreadFactory("AppTestMessage");
  private final ExecutorService threadExecutor =
      Executors.newFixedThreadPool(MAX_CONNECTIONS, threadFactory);
  private final AtomicBoolean running = new AtomicBoolean(false);

  /**
   * Holds the accept loop's failure under key "Error"; empty while none was reported.
   */
  private final Document errors = new Document();

  /**
   * A handler with an already registered identifier replaces the earlier one.
   */
  public AppTestMessageServer registerMessageHandler(AppTestMessageHandler handler) {
    handlers.put(handler.getIdentifier(), handler);
    return this;
  }

  /** Begins the message server, creates a thread to handle connections made to the server.
   *
   * @throws NwSysAutomationException errors with the connection server from non-safe test errors
   */
  public void startServer() throws NwSysAutomationException {
    try {
      // Port 0 takes any free port and loopback binding admits only local agents. The backlog is
      // MAX_CONNECTIONS.
      serverSocket = new ServerSocket(0, MAX_CONNECTIONS, InetAddress.getLoopbackAddress());
      port = serverSocket.getLocalPort();
      // The accept loop runs on its own thread, so both pool threads stay free for handlers.
      threadFactory.newThread(this).start();
      NwServerLogger.trace(() -> "AppTestMessageServer started socket server on port " + port + ".");
    } catch (IOException ioE) {
      NwServerLogger.error(() -> "AppTestMessageServer Error staring App Test Message Server", ioE);
      throw new NwSysAutomationException(ErrorCode.ERROR_STARTING_MESSAGE_SERVER);
    }
  }

  /**
   * Stops the message server. If communication is open when called, the server will stop the
   * appropriate interrupts or exceptions to close communication and then end gracefully.
   *
   * @throws NwSysAutomationException errors with the connection server from non-safe test errors
   */
  public void stopServer() throws NwSysAutomationException {
    // Cleared first so the loop exits. Closing the socket unblocks accept() with a "Socket closed"
    // SocketException, which is treated as a normal stop.
    running.set(false);
    try {
      serverSocket.close();
      NwServerLogger.debug(() -> "AppTestMessageServer socket closed (main thread).");
      // Running handlers get TIMEOUT to finish, then are interrupted and get TIMEOUT again, up to
      // 10 minutes in all.
      threadExecutor.shutdown();
      if (!threadExecutor.awaitTermination(TIMEOUT, TIMEOUT_UNIT)) {
        threadExecutor.shutdownNow();
        if (!threadExecutor.awaitTermination(TIMEOUT, TIMEOUT_UNIT)) {
          NwServerLogger.error(() -> "Error stopping App Test Message Server - thread pool not shut down.");
          throw new NwSysAutomationException(ErrorCode.ERROR_STOPPING_MESSAGE_SERVER);
        }
      }
      NwServerLogger.debug(() -> "AppTestMessageServer thread pool ended.");
    } catch (IOException ioE) {
      NwServerLogger.error(() -> "AppTestMessageServer Error stopping App Test Message Server", ioE);
      throw new NwSysAutomationException(ErrorCode.ERROR_STOPPING_MESSAGE_SERVER);
    } catch (InterruptedException interrupt) {
      threadExecutor.shutdownNow();
      NwServerLogger.error(
          () -> "AppTestMessageServer Timeout waiting for threads to terminate", interrupt
      );
      // Keeps the interrupt visible to the caller after the exception.
      Thread.currentThread().interrupt();
      throw new NwSysAutomationException(ErrorCode.MESSAGE_HANDLERS_DID_NOT_FINISH);
    }
  }

  /**
   * Run server accepting connections and sending for processing.
   *
   * This method will return without exception on a server connection close.  If unexpected
   * error, the error is logged to the server log and reported to the main thread in the errors
   * Document.
   */
  @Override
  public void run() {
    try {
      handleConnections();
    } catch (NwSysAutomationException autoEx) {
      NwServerLogger.error(() -> "AppTestMessageServer error", autoEx);
      synchronized (errors) {
        errors.put("Error", autoEx.toDocument());
      }
    }
  }

  /**
   * Handle connections from the socket server when opened, creating threads to handle connections
   * with runnables which process messages.  The threads are served in a fixed pool ExecutorService.
   *
   * @throws NwSysAutomationException errors thrown to the main server thread
   */
  private void handleConnections() throws NwSysAutomationException {

    // Must be set before the loop test, otherwise the loop would never run.
    running.compareAndSet(false, true);

    try {
      while (running.get()) {
        NwServerLogger.trace(() -> "AppTestMessageServer waiting for connections.");
        Socket socket = serverSocket.accept();
        NwServerLogger.trace(() ->  "AppTestMessageServer accepted connection.");
        // Reads byte by byte so nothing past the first newline is consumed; the handler reads the
        // rest from the same socket.
        StringBuilder firstLine = new StringBuilder();
        try {
          socket.setSoTimeout((int) TIMEOUT_UNIT.toMillis(TIMEOUT));
          InputStream socketStream = socket.getInputStream();
          int nextInt;
          do {
            nextInt = socketStream.read();
            char nextChar = (char) nextInt;
            // Collecting stops once more than 64 chars are held. A stream ending before a newline
            // appends (char) -1, so its type never matches and the socket is closed.
            if (nextChar == '\n' || firstLine.length() > 64) {
              break;
            }
            firstLine.append(nextChar);
          } while (nextInt != -1);  // end of stream and shut down
          socket.setSoTimeout(0);
        } catch (IOException readE) {
          NwServerLogger.warning(() -> "AppTestMessageServer Error reading connection type", readE);
          try {
            socket.close();
          } catch (IOException closeE) {
            NwServerLogger.warning(() -> "AppTestMessageServer Error closing connection", closeE);
          }
          continue;
        }

        // now have the first line, find the appropriate connection handler
        String type = firstLine.toString();
        if (handlers.containsKey(type)) {
          AppTestMessageHandler handler = handlers.get(type);
          Runnable connectionHandler = handler.handleConnection(socket);
          // With a fixed pool of MAX_CONNECTIONS, further connections wait in the executor queue.
          threadExecutor.submit(connectionHandler);
          NwServerLogger.trace(() -> "AppTestMessageServer connection handled by " + type + ".");
        } else {
          NwServerLogger.debug(() -> "AppTestMessageServer invalid message type: " + type);
          try {
            socket.close();
          } catch (IOException ioE) {
            NwServerLogger.warning(
                () -> "AppTestMessageServer Error closing connection with invalid type", ioE
            );
          }
        }
      }
    } catch (SocketException sE) { // ok to be closed on shutdown
      String message = sE.getMessage();
      // Only the message text tells a shutdown close apart from other socket errors.
      if (!"Socket closed".equals(message)) {
        NwServerLogger.error(() -> "AppTestMessageServer socket error", sE);
        throw new NwSysAutomationException(ErrorCode.APP_TEST_MESSENGER_SOCKET_ERROR);
      }
      NwServerLogger.debug(
          () -> "AppTestMessageServer socket closed (connection thread)."
      );
    } catch (IOException ioE) {
      NwServerLogger.error(() -> "AppTestMessageServer IO error handling connection", ioE);
      throw new NwSysAutomationException(ErrorCode.APP_TEST_MESSENGER_DATA_RETRIEVAL_ERROR);
    }
  }

  /**
   * Agents connect here; valid only after startServer.
   */
  public int getPort() {
    return port;
  }

  /**
   * Returns the live document, not a copy.
   */
  public synchronized Document getErrors() {
    return errors;
  }

}
