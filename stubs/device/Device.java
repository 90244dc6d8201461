/*
 * Stand-in for the measuring device, which is not here. It answers the port query on TCP 2000
 * (reads one JSON array line, replies {"PORT":p} and closes) and serves on p+1 the multipart
 * x-mixed-replace stream of the JPEG files in the given folder, in turn and on repeat. Commands
 * typed on stdin: "zip <file>" sends the file as a file part, "end" sends the text part END, and
 * "drop" closes the open stream. Parts use the reader's format: boundary line, headers with
 * Content-Length, an empty line, the body.
 *
 * Start: java stubs/device/Device.java <jpeg folder> [port]
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class Device {
    private static final String BOUNDARY = "frame";
    private static final LinkedBlockingQueue<String> mCommands = new LinkedBlockingQueue<>();
    private static volatile Socket mStream;

    public static void main(String[] args) throws Exception {
        File[] frames = new File(args[0]).listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        Arrays.sort(frames);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5000;
        InetAddress host = InetAddress.getByName(System.getProperty("device.host", "127.0.0.1"));

        ServerSocket query = new ServerSocket(2000, 5, host);
        new Thread(() -> answerQueries(query, port)).start();
        ServerSocket stream = new ServerSocket(port + 1, 5, host);
        new Thread(() -> readCommands()).start();
        System.out.println("device: query on 2000, stream on " + (port + 1) + ", " + frames.length + " frames");
        while (true) {
            try (Socket socket = stream.accept()) {
                mStream = socket;
                serve(socket, frames);
            } catch (IOException e) {
                System.out.println("device: stream closed (" + e.getMessage() + ")");
            }
        }
    }

    private static void answerQueries(ServerSocket server, int port) {
        while (true) {
            try (Socket socket = server.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                System.out.println("device: query " + line);
                socket.getOutputStream().write(("{\"PORT\":" + port + "}").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                System.out.println("device: query failed (" + e.getMessage() + ")");
            }
        }
    }

    private static void readCommands() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().equals("drop")) {
                    Socket socket = mStream;
                    if (socket != null) {
                        socket.close();
                    }
                } else {
                    mCommands.add(line.trim());
                }
            }
        } catch (IOException e) {
            System.out.println("device: stdin closed");
        }
    }

    private static void serve(Socket socket, File[] frames) throws IOException, InterruptedException {
        // The request line and headers are not needed; the stream starts at once.
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; ; i = (i + 1) % frames.length) {
            String command = mCommands.poll();
            if (command != null && command.startsWith("zip ")) {
                File zip = new File(command.substring(4).trim());
                writePart(out, "application/zip", "Content-Disposition: attachment; filename=\"" + zip.getName() + "\"\r\n", Files.readAllBytes(zip.toPath()));
            } else if (command != null && command.equals("end")) {
                writePart(out, "text/plain", "", "END".getBytes(StandardCharsets.US_ASCII));
            }
            writePart(out, "image/jpeg", "", Files.readAllBytes(frames[i].toPath()));
            Thread.sleep(100);
        }
    }

    private static void writePart(OutputStream out, String type, String extra, byte[] body) throws IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Type: " + type + "\r\n" + extra + "Content-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
