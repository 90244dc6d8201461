/*
 * Asks the device host (system property device.host) for a port number on a Swing background thread and reports it
 * to an OnNetworkingStatusListener. doInBackground sends one JSON array line over TCP and returns
 * the PORT value from the JSON reply, or -1 on any exception; done then calls onSuccess or
 * onError.
 */
package mirroring;

import callback.OnNetworkingStatusListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.swing.SwingWorker;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Utils;

public class GetServerInfoWorker extends SwingWorker<Integer, Void> {
	private static final String DOMAIN = System.getProperty("device.host", "192.168.33.1");

	/**
	 * Milliseconds: 5000 caps both the connect and each blocking read.
	 */
	private final static int CONNECTION_TIMEOUT = 5000;
	private final static int SOCKET_TIMOUT = 5000;

	private OnNetworkingStatusListener mListener;

	public GetServerInfoWorker(OnNetworkingStatusListener listener) {
		mListener = listener;

	}

	@Override
	protected Integer doInBackground() {
		Socket socket = null;
		BufferedWriter networkWriter = null;
		PrintWriter outWriter = null;
		InputStream is = null;

		try {
			SocketAddress sockaddr = new InetSocketAddress(DOMAIN, 2000);
			socket = new Socket();
			// No linger lets close return at once; no-delay sends the small request without
			// batching it.
			socket.setSoLinger(false, 0);
			socket.setSoTimeout(SOCKET_TIMOUT);
			socket.setTcpNoDelay(true);
			socket.connect(sockaddr, CONNECTION_TIMEOUT);
			networkWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			outWriter = new PrintWriter(networkWriter, true);
			InetAddress address = InetAddress.getLocalHost();
			JSONArray array = new JSONArray();

			// Sends e.g. [{"IP":...},{"DEVICE":"PC"},"PORT","ORIENTATION"]; only PORT is read back
			// from the reply.
			array.put(new JSONObject().put("IP", address.getHostAddress()));
			array.put(new JSONObject().put("DEVICE", "PC"));
			array.put("PORT");
			array.put("ORIENTATION");
			outWriter.println(array.toString());
			outWriter.flush();
			is = socket.getInputStream();

			// The reply must parse as one JSON object, or the exception path returns -1.
			String result = new String(Utils.getBytesFromInputStream(is));
			JSONObject obj = new JSONObject(result);

			// 出力
			System.out.print(obj.toString());
			// A reply without PORT yields 0, which done still treats as success; {"PORT":8080}
			// returns 8080.
			int port = 0;

			if (obj.has("PORT")) {
				port = obj.getInt("PORT");
			}

			return port;

		} catch (Exception e) {
			e.printStackTrace();
			return -1;

		} finally {
			// Each resource closes in its own guard, so one failing close does not skip the rest.
			System.out.println("close connect get server info");
			if (networkWriter != null) {
				try {
					networkWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outWriter != null) {
				outWriter.close();
			}

			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs on the Swing event thread; with no listener set, nothing is reported.
	 */
	@Override
	protected void done() {
		super.done();
		System.out.println("GetServerInfo Done!!!");
		if (mListener != null) {
			try {

				// get() throws if the worker was cancelled or interrupted, and the catch turns
				// that into onError.
				int result = get();
				System.out.println("result:" + result);
				if (result >= 0) {
					mListener.onSuccess(get());
				} else {
					mListener.onError();
				}
			} catch (Exception e) {
				e.printStackTrace();
				mListener.onError();
			}
		}
	}

}
