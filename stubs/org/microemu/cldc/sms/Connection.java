/*
 * Stand-in for a JSR-120 (Wireless Messaging API) "sms://" connection in MicroEmulator, which has
 * no WMA (no registry serves one). MicroEmulator's Connector opens a "<scheme>://" URL with the class
 * org.microemu.cldc.<scheme>.Connection through its ConnectionImplementation interface, as its own
 * datagram connection does.
 * "sms://+number[:port]" is a client-mode connection: sent messages are kept in SmsRegistry.
 * "sms://:port" is a server-mode connection: it receives what SmsRegistry delivers to the port.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private static final String PROTOCOL = "sms://";

	/** The URL this connection was opened with, the default address of its messages in client mode. */
	private String url;

	private boolean server;

	private int port = -1;

	private boolean closed;

	private MessageListener listener;

	private final LinkedList<Message> inbox = new LinkedList<Message>();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		if (!name.startsWith(PROTOCOL)) {
			throw new IllegalArgumentException("Invalid protocol " + name);
		}
		String rest = name.substring(PROTOCOL.length());
		int colon = rest.indexOf(':');
		String number = colon == -1 ? rest : rest.substring(0, colon);
		if (colon != -1) {
			try {
				port = Integer.parseInt(rest.substring(colon + 1));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid port in " + name);
			}
		}
		url = name;
		if (number.length() == 0) {
			if (port == -1) {
				throw new IllegalArgumentException("Port missing in " + name);
			}
			server = true;
			SmsRegistry.openServer(port, this);
		}
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, server ? null : url);
	}

	public Message newMessage(String type, String address) {
		if (TEXT_MESSAGE.equals(type)) {
			return new MessageImpl.Text(address);
		}
		if (BINARY_MESSAGE.equals(type)) {
			return new MessageImpl.Binary(address);
		}
		throw new IllegalArgumentException("Unsupported message type " + type);
	}

	public void send(Message msg) throws IOException, InterruptedIOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		if (!(msg instanceof TextMessage) && !(msg instanceof BinaryMessage)) {
			throw new IllegalArgumentException("Unsupported message " + msg);
		}
		if (msg.getAddress() == null) {
			throw new IllegalArgumentException("Message has no address");
		}
		SmsRegistry.recordSent(msg);
	}

	public synchronized Message receive() throws IOException, InterruptedIOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		if (!server) {
			throw new IOException("Client mode connection " + url + " cannot receive");
		}
		while (inbox.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted");
			}
			if (closed) {
				throw new InterruptedIOException("Connection closed");
			}
		}
		return inbox.removeFirst();
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		if (!server) {
			throw new IOException("Client mode connection " + url + " cannot receive");
		}
		this.listener = listener;
	}

	public void close() throws IOException {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
			notifyAll();
		}
		if (server) {
			SmsRegistry.closeServer(port, this);
		}
	}

	/** Queues a message that arrived for this server-mode connection and notifies its listener. */
	void deliver(Message msg) {
		MessageListener l;
		synchronized (this) {
			if (closed) {
				return;
			}
			inbox.addLast(msg);
			notifyAll();
			l = listener;
		}
		if (l != null) {
			l.notifyIncomingMessage(this);
		}
	}
}
