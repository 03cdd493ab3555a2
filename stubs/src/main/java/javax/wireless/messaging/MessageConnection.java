/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging): the connection that
 * Connector.open("sms://number") gives.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
