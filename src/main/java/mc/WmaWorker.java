/*
 * Sends one SMS text through a JSR-120 message connection. It returns an empty string on success
 * or an error text on failure, and it closes the connection in every case.
 */
package mc;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Text messages for wma sms and smsm (JSR-120)
class WmaWorker extends ScriptError {

    String wmaSend(String address, String body) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address.startsWith("sms://") ? address
                    : new StringBuffer().append("sms://").append(address).toString());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(body);
            connection.send(message);
            return "";
        } catch (Exception e) {
            return new StringBuffer().append("Failed to send SMS, reason ").append(e).append(", message ")
                    .append(e.getMessage()).toString();
        } finally {
            // Close errors are swallowed so they cannot replace the result already chosen.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
