/*
 * Stand-in for javax.wireless.messaging.MessageConnection of JSR-120 (Wireless Messaging API).
 * No registry serves the WMA API; this declares only what the project uses.
 * Connector.open("sms://...") returns org.microemu.cldc.sms.Connection, which implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

	String TEXT_MESSAGE = "text";

	String BINARY_MESSAGE = "binary";

	/** A new message of the given type, addressed to this connection's address in client mode. */
	Message newMessage(String type);

	Message newMessage(String type, String address);

	void send(Message msg) throws IOException, InterruptedIOException;

	/** Blocks until a message arrives on this server-mode connection. */
	Message receive() throws IOException, InterruptedIOException;

	void setMessageListener(MessageListener listener) throws IOException;
}
