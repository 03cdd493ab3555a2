/*
 * Callback that receives the array of Listener objects whenever parts are updated.
 */
package unnamed;

public interface ArrayUpdateListener
{
    public void onPartsUpdated( final Listener[ ] listeners );
}
