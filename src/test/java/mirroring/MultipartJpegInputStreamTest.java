/*
 * Runs MultipartJpegInputStream against a PartServer on loopback. One stream carries a JPEG part,
 * a file part and a text part, and they must come back in that order as bytes, a saved File and a
 * String, with the listener called around the file write. The drained stream must then throw. A
 * port with nothing listening must make read return null.
 */
package mirroring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import callback.OnConnectionListener;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ui.Folders;

class MultipartJpegInputStreamTest {

    /**
     * Holds listener calls in the order they arrive, so the test can check which callbacks ran and
     * when.
     */
    private final List<String> mEvents = new ArrayList<>();

    private final OnConnectionListener mListener = new OnConnectionListener() {
        @Override
        public void onConnectionClose(boolean isError) {
            mEvents.add("close");
        }

        @Override
        public void onWaitingStart() {
            // Records whether the target file exists yet; since the test deletes it first,
            // "start:false" shows onWaitingStart runs before the file is created.
            mEvents.add("start:" + new File(Folders.ZIP_DIRECTORY_PATH, "kim_20261224_1010.zip").exists());
        }

        @Override
        public void onWaitingFinish() {
            mEvents.add("finish");
        }
    };

    @Test
    void readsFrameFileAndTextPartsThenFailsAtTheEnd() throws Exception {
        // Clears a file left by an earlier test run so the existence check in onWaitingStart
        // starts from false.
        new File(Folders.ZIP_DIRECTORY_PATH, "kim_20261224_1010.zip").delete();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // 20000 bytes is more than readFile's 8192-byte buffer, so the copy loop runs at least
        // three times (8192, 8192, then 3616 bytes), and more if reads come back short.
        byte[] zip = new byte[20000];
        for (int i = 0; i < zip.length; i++) {
            // The cast wraps i into a repeating byte pattern, so a dropped or misplaced chunk
            // fails the byte comparison.
            zip[i] = (byte) i;
        }
        try (PartServer server = new PartServer()) {
            // Every part and the end mark are queued before the client connects; the server writes
            // them only after it has read the request.
            server.send("Content-Type: image/jpeg\r\n", jpeg);
            server.send("Content-Type: application/zip\r\nContent-Disposition: attachment; filename=\"kim_20261224_1010.zip\"\r\n", zip);
            server.send("Content-Type: text/plain\r\n", "END".getBytes());
            server.finish();

            MultipartJpegInputStream in = MultipartJpegInputStream.read("http://127.0.0.1:" + server.getPort(), mListener);
            assertArrayEquals(jpeg, (byte[]) in.readMultipartJpegFrame());

            File file = (File) in.readMultipartJpegFrame();
            assertEquals(new File(Folders.ZIP_DIRECTORY_PATH, "kim_20261224_1010.zip"), file);
            assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
            assertEquals(List.of("start:false", "finish"), mEvents);

            assertEquals("END", in.readMultipartJpegFrame());
            // After the text part the server closes the socket, so readHeaderLine reaches end of
            // stream and throws EOFException, an IOException.
            assertThrows(IOException.class, in::readMultipartJpegFrame);
            in.close();
            MultipartJpegInputStream.closeConnection();
        }
    }

    @Test
    void readGivesNullWhenNothingListens() throws Exception {
        int port;
        // Binds an ephemeral port and releases it at once, so nothing listens there and the
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(MultipartJpegInputStream.read("http://127.0.0.1:" + port, mListener));
    }
}
