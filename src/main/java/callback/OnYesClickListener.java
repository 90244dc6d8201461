/*
 * A single no-argument callback, named for a yes click.
 */
package callback;

public interface OnYesClickListener {
	public abstract void onYesClicked();
}
