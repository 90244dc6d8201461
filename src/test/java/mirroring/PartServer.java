/*
 * Test helper: a loopback HTTP server for one client that answers with a multipart
 * (x-mixed-replace) body and writes each part when the test sends it; finish() ends the stream.
 */
package mirroring;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PartServer implements AutoCloseable {
    /**
     * Compared by identity in serve, so it cannot clash with a real part: send always adds
     * boundary bytes, so a real part is never this array.
     */
    private static final byte[] END_OF_STREAM = new byte[0];

    private final ServerSocket mServer;
    private final BlockingQueue<byte[]> mParts = new LinkedBlockingQueue<>();

    public PartServer() throws IOException {
        // Port 0 picks a free port; a backlog of 1 and the loopback address keep it to one local
        // client.
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        // Daemon, so a test that never connects does not keep the JVM alive while accept blocks.
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public void send(String headers, byte[] body) {
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        // Each part gets the "--frame" boundary line, the caller's headers (each ending in CRLF),
        // a Content-Length taken from the body and the blank line that ends the headers.
        part.writeBytes(("--frame\r\n" + headers + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        part.writeBytes(body);
        // MultipartJpegInputStream reads this trailing CRLF as an empty line and skips it before
        // the next boundary.
        part.writeBytes("\r\n".getBytes(StandardCharsets.US_ASCII));
        mParts.add(part.toByteArray());
    }

    public void finish() {
        mParts.add(END_OF_STREAM);
    }

    private void serve() {
        try (Socket socket = mServer.accept()) {
            InputStream in = socket.getInputStream();
            // The request ends with an empty line.
            int matched = 0;
            while (matched < 4) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                // Counts consecutive bytes of CR LF CR LF: an even count expects CR, an odd one
                // LF, and any other byte resets to 0; "\r\n\r\n" goes 1, 2, 3, 4 and ends the
                // loop.
                matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : 0;
            }
            OutputStream out = socket.getOutputStream();
            // HTTP/1.0 with no length, so the body ends only when the socket closes.
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] part;
            // take blocks until the test sends; leaving the loop closes the socket through
            // try-with-resources, and the client sees that as end of stream.
            while ((part = mParts.take()) != END_OF_STREAM) {
                out.write(part);
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client left or the test ended.
        }
    }

    @Override
    public void close() throws IOException {
        // Queues the end mark first so a serving thread with a client leaves take; closing the
        // server socket ends an accept that is still waiting.
        finish();
        mServer.close();
    }
}
