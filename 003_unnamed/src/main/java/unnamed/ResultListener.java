/*
 * Callback that receives a finished ServerTask through onResult.
 */
package unnamed;

public interface ResultListener
{
	public abstract void onResult(final ServerTask r);
}
