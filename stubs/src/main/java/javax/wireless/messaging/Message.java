/*
 * Stand-in for the phone's messaging API (JSR-120, javax.wireless.messaging), which no registry
 * serves: a message to send.
 */
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
