package unnamed;

import java.io.IOException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the SMS form's text to its number through the phone's messaging API. The number and text
 * are taken when the thread is built, so the form may be cleared while it sends.
 */
public final class SmsSender extends Thread {

    private final String number;
    private final String text;

    public SmsSender(SmsForm form) {
        number = form.getNumber();
        text = form.getText();
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } catch (IOException e) {
            EventLog.logError("SMS", e);
        } catch (RuntimeException e) {
            EventLog.logError("SMS", e);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                    EventLog.logError("SMS", e);
                }
            }
        }
    }
}
