/*
 * Callback that receives each preview frame as a byte array.
 */
package callback;

public interface OnPreviewListener {
	public void onPreview(byte[] frame);
}
