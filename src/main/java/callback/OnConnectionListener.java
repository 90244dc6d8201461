/*
 * Callbacks for a connection closing, flagged by error, and for a waiting period's start and
 * finish.
 */
package callback;

public interface OnConnectionListener {
	public void onConnectionClose(boolean isError);
	public void onWaitingStart();
	public void onWaitingFinish();
}
