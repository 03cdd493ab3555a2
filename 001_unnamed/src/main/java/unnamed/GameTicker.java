/*
 * When run, looks up the request tied to its text field and performs it.
 */
package unnamed;

public final class GameTicker implements Runnable
{
  private final TextField textField;

  public void run()
  {
    TextField.getRequest(textField).doRequest();
  }

  public GameTicker(TextField textField)
  {
    this.textField=textField;
  }
}
