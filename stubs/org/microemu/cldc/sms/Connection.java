/*
 * Stand-in for the phone network behind sms:// connections. microemu-jsr-120 serves the WMA API but
 * its sms handler is empty; MicroEmulator opens the class of this name for sms://, and this one is
 * ahead of that jar on the class path. Sent text messages are kept in `sent` ("address: text") and
 * appended to ${user.home}/.microemulator/sms-outbox.txt. An address is digits with an optional
 * leading +; a message is at most 160 characters.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static final Vector sent = new Vector();
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        String number = name.substring(name.indexOf("//") + 2);
        int first = number.startsWith("+") ? 1 : 0;
        boolean valid = number.length() > first;
        for (int i = first; i < number.length(); i++) {
            valid &= Character.isDigit(number.charAt(i));
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid address " + name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            private String address = to;
            private String text = "";

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public Date getTimestamp() {
                return null;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    public void send(Message message) throws IOException {
        String text = ((TextMessage) message).getPayloadText();
        if (text.length() > 160) {
            throw new IOException("Message longer than 160 characters");
        }
        String line = message.getAddress().substring(6) + ": " + text;
        sent.addElement(line);
        Writer out = new FileWriter(System.getProperty("user.home") + "/.microemulator/sms-outbox.txt", true);
        out.write(line + "\n");
        out.close();
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("This network delivers no messages");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }
}
