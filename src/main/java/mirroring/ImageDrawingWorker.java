/*
 * Reads a stream of mixed items from an HTTP address built from the device host and the given port,
 * as a JavaFX Task, and routes each item to a listener until cancelled. Byte-array frames rotate
 * through three buffers and go to the preview listener, while files and ImageFileName items go to
 * the file listener. Errors go to the network status listener, and the finally block closes the
 * stream and reports a close.
 */
package mirroring;

import callback.OnConnectionListener;
import callback.OnFileReceiveListener;
import callback.OnNetworkingStatusListener;
import callback.OnPreviewListener;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import javafx.concurrent.Task;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.ImageFileName;
import util.Log;

public class ImageDrawingWorker extends Task<Object> {
	private final String TAG = this.getClass().getSimpleName();

	private static final String DOMAIN = System.getProperty("device.host", "192.168.33.1");

	/**
	 * mCurrentCount is the slot the next frame fills, cycling 0, 1, 2; mPrevCount is the slot last
	 * filled.
	 */
	private int mPrevCount = 0;
	private int mCurrentCount = 0;
	private int mPort = 0;
	//受信バッファ（3面）
	private final byte[][] mByteBuffer = new byte[3][204800];
	//受信バッファサイズ
	private final int[] mBufferLength = new int[3];

	private JDialog mDialog;
	private JPanel mMainPanel;
	private JLabel mLabel;

	private boolean mIsRotate = false;

	private static final int BOTTOM_MARGIN = 0;
	private int windowWidth = 0;
	private int windowHeight = 0;
	private OnNetworkingStatusListener mNetworkStatusListener;
	private OnPreviewListener mPreviewListener;
	private OnFileReceiveListener mFileReceiveListener;
	private OnConnectionListener mConnectionListener;

	private boolean isRequestRefresh = false;

	public ImageDrawingWorker(int port, //
			OnNetworkingStatusListener networkListener, //
			OnPreviewListener previewListener, //
			OnConnectionListener connectionListener, //
			OnFileReceiveListener fileReceiveListener, //
			boolean isRotate) {
		mPort = port;
		mNetworkStatusListener = networkListener;
		mPreviewListener = previewListener;
		mConnectionListener = connectionListener;
		mFileReceiveListener = fileReceiveListener;
		mIsRotate = isRotate;
	}

	public void setRotate(boolean isRotate) {
		mIsRotate = isRotate;
	}

	private int fps = 0;
	private int drawingFps = 0;
	private long drawingTime = 0;

	/**
	 * Always returns null, so results leave only through listeners; exceptions other than
	 * IOException kinds propagate and fail the task.
	 */
	@Override
	protected Object call() throws Exception {

		MultipartJpegInputStream mjis = null;

		boolean errorOccured = false;
		try {
			Log.e(TAG, "doInBackground-1");
			Log.e(TAG, "Connect Url:http://" + DOMAIN + ":" + mPort);
			mjis = MultipartJpegInputStream.read("http://" + DOMAIN + ":" + mPort, mConnectionListener); // ソケットを接続する
			// Returning here still passes through finally, which reports the close as an error.
			if (mjis == null) {
				Log.e(TAG, "mjis is null");
				errorOccured = true;
				return null;
			}
			Log.e(TAG, "doInBackground-2");

			int count = 0;
			long currentTime = System.currentTimeMillis();
			// Cancellation is only seen between items, since each read blocks.
			while (!isCancelled()) {
				Object obj = mjis.readMultipartJpegFrame();
				if (obj instanceof byte[]) {
					// 1秒あたりの受信フレーム数を数える（デバッグ用）
					mBufferLength[mCurrentCount] = ((byte[]) obj).length;
					if (((byte[]) obj).length > 0) {
						count++;
						// E.g. 30 non-empty frames before more than 1000 ms pass set drawingFps to
						// 30 and restart the window.
						if (System.currentTimeMillis() - currentTime > 1000) {
							Log.e(TAG, "read per sec:" + count);
							drawingFps = count;
							count = 0;
							currentTime = System.currentTimeMillis();
						}
					}
					// 大きくなる場合のみ領域を増やす
					if (mBufferLength[mCurrentCount] > mByteBuffer[mCurrentCount].length) {
						// Slots only grow: a 300000-byte frame replaces a 204800-byte slot, and
						// smaller later frames reuse it.
						mByteBuffer[mCurrentCount] = new byte[mBufferLength[mCurrentCount]];
					}

					// データコピー
					System.arraycopy(obj, 0, mByteBuffer[mCurrentCount], 0, mBufferLength[mCurrentCount]);
					// Advancing after the copy wraps 2 to 0, so the slot handed out is not
					// rewritten until two more frames arrive.
					mPrevCount = mCurrentCount;
					mCurrentCount++;
					if (mCurrentCount > 2) {
						mCurrentCount = 0;
					}

					// The array may be longer than the frame, and its real length is
					// mBufferLength[mPrevCount]. This listener has no null check, so it must be
					// set.
					mPreviewListener.onPreview(mByteBuffer[mPrevCount]);

				} else if (obj instanceof File) {
					Log.e(TAG, "Receive File");
					File file = (File) obj;
					if (mFileReceiveListener != null) {
						// Only the file's name, not its path, is passed.
						mFileReceiveListener.onReceiveFile(file.getName());
					}
				} else if (obj instanceof String) {
					Log.e(TAG, "Receive text:" + obj);
					// Other texts are only logged, and reading continues after END.
					if (((String) obj).equals("END")) {
						if (mConnectionListener != null) {
							mConnectionListener.onConnectionClose(true);
						}
					}
				} else if (obj instanceof ImageFileName) {
					if (mFileReceiveListener != null) {
						String fileName = ((ImageFileName) obj).getFileName();
						mFileReceiveListener.onImageReceiveFile(fileName);
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// Timeouts and malformed URLs subclass IOException, so they are caught first; only a
			// malformed URL skips the network status listener.
			Log.e(TAG, "exception-1");
			e.printStackTrace();
			errorOccured = true;
			if (mNetworkStatusListener != null) {
				mNetworkStatusListener.onError();
			}
			return null;
		} catch (MalformedURLException e) {
			Log.e(TAG, "exception-2");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Log.e(TAG, "exception-3");
			e.printStackTrace();
			errorOccured = true;
			if (mNetworkStatusListener != null) {
				mNetworkStatusListener.onError();
			}
			return null;
		} finally {
			Log.e(TAG, "close connect");
			if (mjis != null) {
				MultipartJpegInputStream.closeConnection();
				try {
					mjis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			MultipartJpegInputStream.closeConnection();

			if (mConnectionListener != null) {
				mConnectionListener.onConnectionClose(errorOccured);
			}
		}
		return null;
	}
}
