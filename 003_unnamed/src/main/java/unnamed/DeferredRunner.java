/*
 * Runnable that runs the callback TextField.getCallback returns for its stored text field.
 */
package unnamed;

final public class DeferredRunner implements Runnable
{
	private final TextField textField ;
	
	public void run( )
	{
		TextField.getCallback( textField ).run( ) ;
	}

	public DeferredRunner( final TextField textField )
	{
		this.textField = textField ;
	}
}
