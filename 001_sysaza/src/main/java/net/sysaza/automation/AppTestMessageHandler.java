package net.sysaza.automation;

import java.net.Socket;

/**
 * Handlers are keyed by getIdentifier in AppTestMessageServer; their runnables run on its thread
 * pool.
 */
public interface AppTestMessageHandler {

  /**
   * Identifies the type of message expected by the handler. Handlers respond to messages that
   * contain, on the first line of the message (before the first newline character), the handler
   * identifier.
   *
   * @return unique message type identifier
   */
  String getIdentifier();

  /**
   * Produces the handler for the message.
   *
   * @param connection socket connected with the message sender
   * @return a new runnable to handle the message
   */
  Runnable handleConnection(Socket connection);
}
