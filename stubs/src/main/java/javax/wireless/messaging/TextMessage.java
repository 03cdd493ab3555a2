/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging): a text message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
