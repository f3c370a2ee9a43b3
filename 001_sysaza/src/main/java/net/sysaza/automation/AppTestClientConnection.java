/*
 * Wraps one socket as a line-based channel of JSON messages, and initializeStreams must run before
 * nextMessage or sendMessage because both use the reader and writer it creates. Reading skips
 * blank lines and parses the next line into a Document. Writing turns a Document into JSON and
 * ends it with a newline. Both directions use UTF-8, and close shuts the socket itself.
 */
package net.sysaza.automation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;
import org.bson.json.JsonParseException;

/**
 * One test agent connection of the AppTestMessageServer, after its first line: messages both ways
 * are JSON documents, one a line.
 */
public class AppTestClientConnection {

    private final Socket socket;
    private BufferedReader reader;
    private Writer writer;

    public AppTestClientConnection(Socket socket) {
        this.socket = socket;
    }

    public void initializeStreams() throws IOException {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /**
     * The next message; null when the agent has closed its side.
     */
    public Document nextMessage() throws IOException, NwException {
        String line = reader.readLine();
        // Empty lines between messages are skipped, so they never reach Document.parse.
        while (line != null && line.isBlank()) {
            line = reader.readLine();
        }
        if (line == null) {
            return null;
        }
        try {
            return Document.parse(line);
        } catch (JsonParseException ex) {
            // Only malformed JSON becomes this exception; read failures still leave as
            // IOException.
            throw new NwSysAutomationException(ex, NwSysAutomationException.ErrorCode.APP_TEST_MESSENGER_DATA_RETRIEVAL_ERROR);
        }
    }

    public void sendMessage(Document message) throws IOException {
        writer.write(message.toJson());
        writer.write('\n');
        // Flushing after each message sends it at once instead of leaving it in the writer's
        // buffer.
        writer.flush();
    }

    public void close() throws IOException {
        socket.close();
    }
}
