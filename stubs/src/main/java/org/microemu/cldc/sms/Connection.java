/*
 * Stand-in for the phone's SMS sender, which the emulator lacks: MicroEmulator's Connector opens
 * "sms://" addresses through this class. A message sent is the phone handing it to the network;
 * here it is written, one file a message, to the folder the system property sms.outbox names
 * (default: the standard output). It contacts no address.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String address;
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        String to = message.getAddress();
        if (to != null && to.startsWith("sms://")) {
            to = to.substring("sms://".length());
        }
        if (to == null || to.length() == 0) {
            throw new IllegalArgumentException("no address");
        }
        String text = message instanceof TextMessage ? ((TextMessage) message).getPayloadText() : "";
        byte[] bytes = ("To: " + to + "\n\n" + text + "\n").getBytes("UTF-8");
        String outbox = System.getProperty("sms.outbox");
        if (outbox == null) {
            System.out.write(bytes);
            System.out.flush();
            return;
        }
        File folder = new File(outbox);
        folder.mkdirs();
        OutputStream out = new FileOutputStream(File.createTempFile("sms", ".txt", folder));
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    public void close() {
        closed = true;
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
