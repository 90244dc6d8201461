/*
 * Callbacks for a received file and a received image, each given as a string.
 */
package callback;

public interface OnFileReceiveListener {
	public void onReceiveFile(String path);
	public void onImageReceiveFile(String fileName);
}
