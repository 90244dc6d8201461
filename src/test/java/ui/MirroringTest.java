/*
 * Tests mirroring end to end from the main page's Start button. A socket on device.host port 2000
 * answers the port query with a PORT one below a PartServer's port, and that server then feeds
 * JPEG, text and file parts. The tests check the query sent, frame rotation and the stop cases.
 * The END text, a refused connection and a closed stream must each end with ConnectionClosed on
 * the main page, and the home button must stop quietly. A received archive raises a question, and
 * with no device ConnectionFail appears.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.layout.HBox;

import mirroring.PartServer;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MirroringTest {

    /**
     * Kept in a field so closeQueryServer can close it after each test, even one that fails.
     */
    private ServerSocket mQueryServer;

    @AfterEach
    void closeQueryServer() throws Exception {
        if (mQueryServer != null) {
            mQueryServer.close();
        }
    }

    /** Answers one port query on device.host:2000 with port, and gives the query line. */
    private CompletableFuture<String> answerPortQuery(int port) throws Exception {
        mQueryServer = new ServerSocket();
        // Address reuse lets the next test bind port 2000 again soon after this one closes it.
        mQueryServer.setReuseAddress(true);
        // The device address comes from the device.host system property.
        mQueryServer.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("device.host")), 2000));
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = mQueryServer.accept()) {
                // Reads the single query line, then writes the JSON reply without a newline; the
                // line is returned for the test to inspect.
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                socket.getOutputStream().write(("{\"PORT\":" + port + "}").getBytes(StandardCharsets.UTF_8));
                return line;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Starts mirroring from the Start button against server, as the device's port + 1. */
    private String startMirroring(PartServer server) throws Exception {
        // The reply is one below the PartServer's port, so a stream opened at the reply's port + 1
        // reaches the PartServer.
        CompletableFuture<String> query = answerPortQuery(server.getPort() - 1);
        FxApp.fire(() -> FxApp.button("Start"));
        // homeBtn marks the mirroring page, and the wait also needs every dialog gone.
        FxApp.waitUntil("mirroring page", () -> FxApp.node("homeBtn") != null && FxApp.dialogs().isEmpty());
        return query.get(10, TimeUnit.SECONDS);
    }

    private static double previewRotation() {
        HBox container = FxApp.node("previewContainer");
        // The rotation of the container's first child shows how the last frame was placed.
        return container.getChildren().get(0).getRotate();
    }

    private static boolean mainPageShown() {
        // The main page has productLabel but not the mirroring page's homeBtn.
        return FxApp.node("productLabel") != null && FxApp.node("homeBtn") == null;
    }

    @Test
    void startDrawsFramesUntilTheDeviceSendsEnd() throws Exception {
        FxApp.start();
        try (PartServer server = new PartServer()) {
            JSONArray query = new JSONArray(startMirroring(server));
            // The query is a JSON array: its second element is an object with DEVICE "PC", and the
            // plain string "PORT" is one of its elements.
            assertEquals("PC", query.getJSONObject(1).getString("DEVICE"));
            assertTrue(query.toList().contains("PORT"));

            server.send("Content-Type: image/jpeg\r\n", jpeg(64, 32));
            // A 64 by 32 frame is wider than tall and must be turned 90 degrees; the 32 by 64
            // frame after it must be back at 0.
            FxApp.waitUntil("landscape frame turned", () -> previewRotation() == 90);
            server.send("Content-Type: image/jpeg\r\n", jpeg(32, 64));
            FxApp.waitUntil("portrait frame upright", () -> previewRotation() == 0);

            // A text part reading END ends mirroring.
            server.send("Content-Type: text/plain\r\n", "END".getBytes());
            FxApp.waitUntil("ConnectionClosed and main page",
                    () -> FxApp.dialogTexts().contains(FxApp.text("ConnectionClosed")) && mainPageShown());
            // The next frame lets the cancelled worker leave without an error.
            server.send("Content-Type: image/jpeg\r\n", jpeg(32, 64));
        }
    }

    @Test
    void refusedOrDroppedStreamIsReportedAsAnErrorClose() throws Exception {
        FxApp.start();
        int refusedPort;
        // Binds a free port on the device address and releases it, so a connection there is
        // refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(System.getProperty("device.host")))) {
            refusedPort = free.getLocalPort();
        }
        // The reply points the stream straight at refusedPort.
        CompletableFuture<String> query = answerPortQuery(refusedPort - 1);
        FxApp.fire(() -> FxApp.button("Start"));
        query.get(10, TimeUnit.SECONDS);
        FxApp.waitUntil("ConnectionClosed and main page after a refused stream",
                () -> FxApp.dialogTexts().contains(FxApp.text("ConnectionClosed")) && mainPageShown());
        // Closed here so the second half can bind port 2000 again.
        mQueryServer.close();

        FxApp.start();
        try (PartServer server = new PartServer()) {
            startMirroring(server);
            // A stream that ends without END must also count as a closed connection.
            server.finish();
            FxApp.waitUntil("ConnectionClosed and main page",
                    () -> FxApp.dialogTexts().contains(FxApp.text("ConnectionClosed")) && mainPageShown());
        }
    }

    @Test
    void homeButtonStopsMirroring() throws Exception {
        FxApp.start();
        try (PartServer server = new PartServer()) {
            startMirroring(server);
            FxApp.fire(() -> FxApp.node("homeBtn"));
            FxApp.waitUntil("main page", MirroringTest::mainPageShown);
            // After home, a frame and the end of the stream still arrive; the pause gives any late
            // dialog time to appear, and none may.
            server.send("Content-Type: image/jpeg\r\n", jpeg(32, 64));
            server.finish();
            Thread.sleep(1500);
            assertEquals(true, FxApp.fx(() -> FxApp.dialogs().isEmpty() && mainPageShown()));
        }
    }

    @Test
    void receivedArchiveIsSavedAndYesOpensHistory() throws Exception {
        FxApp.start();
        File zip = new File(Folders.ZIP_DIRECTORY_PATH, "lee_20261224_0900.zip");
        zip.delete();
        try (PartServer server = new PartServer()) {
            startMirroring(server);
            String headers = "Content-Type: application/zip\r\nContent-Disposition: attachment; filename=\"" + zip.getName() + "\"\r\n";
            // A part with a filename must already be saved in the Zip folder by the time the
            // question shows.
            server.send(headers, new byte[] {1, 2, 3});
            FxApp.waitUntil("question", () -> FxApp.dialogTexts().contains(FxApp.text("ReceiveZipFileMessage_1")));
            assertTrue(zip.isFile());

            // No keeps mirroring going, which the next landscape frame being drawn proves.
            FxApp.fire(() -> FxApp.dialogButton("No"));
            FxApp.waitUntil("mirroring goes on", () -> FxApp.dialogs().isEmpty());
            server.send("Content-Type: image/jpeg\r\n", jpeg(64, 32));
            FxApp.waitUntil("frame drawn after No", () -> previewRotation() == 90);

            server.send(headers, new byte[] {1, 2, 3});
            FxApp.waitUntil("question again", () -> FxApp.dialogTexts().contains(FxApp.text("ReceiveZipFileMessage_1")));
            // Yes leaves mirroring for the history list.
            FxApp.fire(() -> FxApp.dialogButton("Yes"));
            FxApp.waitUntil("history page", () -> FxApp.node("listView") != null && FxApp.dialogs().isEmpty());
            // A trailing frame, for the same reason as in the END test.
            server.send("Content-Type: image/jpeg\r\n", jpeg(32, 64));
        }
        // Removes the saved archive so it does not stay in the Zip folder for later tests.
        zip.delete();
    }

    @Test
    void noDeviceShowsConnectionFail() throws Exception {
        FxApp.start();
        // Nothing is bound on port 2000 in this test, so the port query cannot succeed.
        FxApp.fire(() -> FxApp.button("Start"));
        FxApp.waitUntil("ConnectionFail on the main page",
                () -> FxApp.dialogTexts().contains(FxApp.text("ConnectionFail")) && mainPageShown());
    }
}
