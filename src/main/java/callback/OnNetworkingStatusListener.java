/*
 * Callback for the port query: the port the device reported, or an error.
 */
package callback;

public interface OnNetworkingStatusListener {
	public void onSuccess(int port);
	public void onError();
}
