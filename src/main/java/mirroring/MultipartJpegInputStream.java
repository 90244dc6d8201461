/*
 * Reads the device's multipart (x-mixed-replace) HTTP stream part by part. Each part starts with
 * its boundary line and headers and carries Content-Length bytes: a part with a Content-Disposition
 * filename is a file that is saved into the brand's Zip folder, a text part is returned as a
 * String, and any other part (a JPEG frame) is returned as its bytes. The one open connection is
 * kept so that closeConnection can drop it from any thread.
 */
package mirroring;

import callback.OnConnectionListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ui.BuildOptions;
import ui.Folders;

import util.Log;

public class MultipartJpegInputStream extends DataInputStream {
	private static final String TAG = MultipartJpegInputStream.class.getSimpleName();

	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	private static HttpURLConnection mConnection;

	private final OnConnectionListener mListener;

	private MultipartJpegInputStream(InputStream in, OnConnectionListener listener) {
		super(new BufferedInputStream(in));
		mListener = listener;
	}

	/**
	 * Opens the stream at url, or returns null when no connection can be made.
	 */
	public static MultipartJpegInputStream read(String url, OnConnectionListener listener) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			InputStream in = connection.getInputStream();
			mConnection = connection;
			return new MultipartJpegInputStream(in, listener);
		} catch (IOException e) {
			Log.e(TAG, "connect fail:" + e.getMessage());
			return null;
		}
	}

	public static void closeConnection() {
		HttpURLConnection connection = mConnection;
		mConnection = null;
		if (connection != null) {
			connection.disconnect();
		}
	}

	/**
	 * Returns the next part as byte[] (frame), File (saved file) or String (text). The end of the
	 * stream throws EOFException.
	 */
	public Object readMultipartJpegFrame() throws IOException {
		String line = readHeaderLine();
		while (line.isEmpty()) {
			line = readHeaderLine();
		}
		// line is the boundary; the headers follow up to an empty line.
		Map<String, String> headers = new HashMap<>();
		while (!(line = readHeaderLine()).isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		String length = headers.get("content-length");
		if (length == null) {
			throw new IOException("part without Content-Length");
		}
		String disposition = headers.get("content-disposition");
		String contentType = headers.getOrDefault("content-type", "");
		if (disposition != null && disposition.contains("filename=")) {
			String name = disposition.substring(disposition.indexOf("filename=") + 9).replace("\"", "").trim();
			return readFile(new File(name).getName(), Long.parseLong(length));
		}
		byte[] data = new byte[Integer.parseInt(length)];
		readFully(data);
		if (contentType.startsWith("text/")) {
			return new String(data, StandardCharsets.UTF_8).trim();
		}
		return data;
	}

	private File readFile(String name, long length) throws IOException {
		if (mListener != null) {
			mListener.onWaitingStart();
		}
		File dir = new File(BuildOptions.BUILD_READM ? Folders.DERMAREADER_ZIP_DIRECTORY_PATH : Folders.ZIP_DIRECTORY_PATH);
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			while (length > 0) {
				int count = read(buffer, 0, (int) Math.min(buffer.length, length));
				if (count < 0) {
					throw new EOFException();
				}
				out.write(buffer, 0, count);
				length -= count;
			}
		} finally {
			if (mListener != null) {
				mListener.onWaitingFinish();
			}
		}
		return file;
	}

	private String readHeaderLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = read()) != '\n') {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}
}
